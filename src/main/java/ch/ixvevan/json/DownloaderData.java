/*
 * Runs a background sync under a non-cancelable progress dialog: it fetches data changed since the
 * stored mark, applies it through JSONParser, refreshes statistics at most once a day, and purges
 * expired rows even when offline. Back on the UI thread it closes the dialog, notifies the
 * listener and, if online, uploads stored usage statistics through JSONStatSender in dump mode.
 */
package ch.ixvevan.json;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings.Secure;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.global.Global;
import ch.ixvevan.global.PreferenceConstant;
import ch.ixvevan.ixvevan.R;

import java.util.Date;

import org.json.JSONObject;

public class DownloaderData extends AsyncTask<Void, Void, Void>  {
	private DownloaderAsyncTaskCompleteListener callback;
	private Context context;
	private ProgressDialog pDialog;

	public DownloaderData(Context context,DownloaderAsyncTaskCompleteListener cb) {
		this.context = context;
		this.callback = cb;		
	} 

	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(context.getString(R.string.downloading));
		pDialog.setCancelable(false);
		pDialog.show();		
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null && ni.isAvailable() && ni.isConnected()){
			return true;
		}else{
			return false;
		}	
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if(isOnline()){
			//----------------------Update Database-----------------------------------
			JSONDownloader json = new JSONDownloader();
			SharedPreferences pref = context.getApplicationContext().getSharedPreferences(Global.PREFERENCES_NAME, 0);			
			
			// Captured before the request; this same instant becomes the stored mark for both data
			// and statistics.
			Date date = new Date();			 
			// Sends the last mark as epoch milliseconds, or 0 on first run, e.g.
			// .../index/lastupdate/0/app_id/1.
			JSONObject jObject = json.getJSONFromUrl(Global.HTTP_SERVER + PreferenceConstant.WEB_SERVER_VERSION + "index/lastupdate/" + pref.getLong(PreferenceConstant.PREF_LAST_DB_UPDATE_DATA_DATE, 0) + "/app_id/" + Global.APP_ID);


			// A null result leaves the database and both marks untouched, so the next run asks for
			// the same interval again.
			if(jObject != null){				
				JSONParser parser = new JSONParser(context.getApplicationContext());
				parser.updateDB(jObject);
				Editor edit = pref.edit();
				edit.putLong(PreferenceConstant.PREF_LAST_DB_UPDATE_DATA_DATE, date.getTime());
				edit.commit();

				long lastStatUpdate = pref.getLong(PreferenceConstant.PREF_LAST_DB_UPDATE_STATS_DATE, 0);			
				Date sysDate = new Date();
				// Whole minutes since the last statistics fetch; with no stored mark this equals
				// minutes since the epoch, so the first run qualifies.
				long diff = (sysDate.getTime() - lastStatUpdate)/(1000*60);

				
				// 1440 minutes; e.g. a fetch 23 hours ago gives 1380 and is skipped.
				if(diff >= (24 *60) /* at least one day, in minutes */ ){
					//update Statistics
					jObject = json.getJSONFromUrl(Global.HTTP_SERVER + PreferenceConstant.WEB_SERVER_VERSION + "statistics/app_id/" + Global.APP_ID);

					if(jObject != null){
						//update all Statistics
						parser.updateStatistics(jObject);
						// Written only after a non-null response, so a failed fetch is retried on
						// the next run.
						edit.putLong(PreferenceConstant.PREF_LAST_DB_UPDATE_STATS_DATE, date.getTime());
						edit.commit();
					}else{
						System.out.println("Problem with JSON Statistics");
					}
				}
			}
		}

		DatabaseHelper db = DatabaseHelper.getInstance(context.getApplicationContext());
		db.removeExpiredItems();

		return null;
	}

	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);
		if (pDialog.isShowing())
			pDialog.dismiss();
		// Fires whether or not the sync succeeded; the listener receives no status.
		callback.onDownloaderTaskComplete();

		//upload statistic data
		if(isOnline()){
			final DatabaseHelper db = DatabaseHelper.getInstance(context.getApplicationContext());
			final String android_id = Secure.getString(context.getApplicationContext().getContentResolver(),Secure.ANDROID_ID); 

			JStatObject jStatObject = db.getAllStatisticUsage(android_id);  

			// The dump flag makes JSONStatSender delete all stored statistics after a parsed reply
			// and write nothing back on failure.
			if(jStatObject.hasStatistics()){
				//Send Statistics
				new JSONStatSender(db,true).execute(jStatObject.toJsonObject());
				System.out.println("send dump statistics data");
			}else{
				System.out.println("no dump statistics data");
			}
		}

	}


}
