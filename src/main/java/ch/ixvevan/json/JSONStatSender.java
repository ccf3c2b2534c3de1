/*
 * Posts a statistics JSON object to the server's statistic endpoint off the UI thread and parses
 * the reply. In dump mode a parsed reply clears all stored statistics; in single-event mode a
 * failure writes the event back into the database for a later dump upload.
 */
package ch.ixvevan.json;

import android.os.AsyncTask;
import android.util.Log;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.global.Global;
import ch.ixvevan.global.PreferenceConstant;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONStatSender extends AsyncTask<JSONObject, Void, JSONObject> {
	private DatabaseHelper db;
	/**
	 * True when the payload is the full stored dump rather than one live event.
	 */
	private boolean dbStatisticsDump;
	/**
	 * Kept from doInBackground so onPostExecute can re-store the event on failure.
	 */
	private JSONObject statisticParam;

	public JSONStatSender(DatabaseHelper db) {
		this.db = db;			
		dbStatisticsDump = false;
	}

	public JSONStatSender(DatabaseHelper db, boolean dbStatisticsDump) {
		this.db = db;			
		this.dbStatisticsDump = dbStatisticsDump;
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		HttpURLConnection urlConnection = null;
		StringBuilder content = new StringBuilder();

		try {
			URL url = new URL(Global.HTTP_SERVER + PreferenceConstant.WEB_SERVER_VERSION + "statistic/");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(20000);
			// Only the first argument is sent; any others are ignored.
			statisticParam = params[0];

			System.out.println(params[0].toString());

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty(HTTP.CONTENT_TYPE, "text/html");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-type", "application/json");
			urlConnection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream ());    	    	

			wr.writeBytes(params[0].toString());	         
			wr.flush ();
			wr.close ();

			// getInputStream throws for error status codes, which the catch turns into a null
			// result.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				content.append(line + "\n"); 
			}

			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();	
			// Null stands for any network failure, which onPostExecute treats as not sent.
			return null;
		} finally {
			// Also closes the streams that an exception left open.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		JSONObject jObj = null;
		try {
			// An empty or non-JSON body also yields null, so a delivered request whose reply fails
			// to parse counts as failed.
			jObj = new JSONObject(content.toString());
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		return jObj;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(JSONObject result){
		System.out.println("onPostExecute");

		if(result != null){
			System.out.println("onPostExecute not null");
			System.out.println("statisics result: " + result.toString());

			// Removing only after a parsed reply leaves the dump in place for the next upload if
			// sending fails.
			if(dbStatisticsDump){
				//delete from db
				db.removeAllStatisticData();
			}
		}else{
			System.out.println("onPostExecute null");

			//add data to database if failed to send
			if(db != null & !dbStatisticsDump){				
				try {
					JSONArray dataArray = statisticParam.getJSONArray("data");

					// Only the first entry is re-stored: its type, idType, date and action become
					// one addStatisticUsage call.
					if(dataArray != null && dataArray.length() > 0){
						JSONObject data = dataArray.getJSONObject(0);
						db.addStatisticUsage(data.getString("type"), data.getInt("idType"), data.getString("date"), data.getInt("action"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}		
}
