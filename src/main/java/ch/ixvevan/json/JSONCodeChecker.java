/*
 * Checks a code in the background and reports the outcome both to the user and to the caller. The
 * constructor stores the context, listener, code, type and id. onPreExecute shows pDialog,
 * doInBackground checks connectivity and GETs the check URL, and onPostExecute dismisses the
 * dialog, alerts on any failure and then calls the listener.
 */
package ch.ixvevan.json;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import ch.ixvevan.global.Global;
import ch.ixvevan.global.PreferenceConstant;
import ch.ixvevan.ixvevan.R;

import org.json.JSONObject;

/**
 * Asks the server whether code belongs to the coupon or contest (type "Coupon" or "Contest"). The
 * result codes are 0 for a right code, -1 for a wrong one, -2 for no connection, -3 for an
 * unexpected answer and -4 for no response. Any result but 0 is told to the user; every result is
 * handed on to the listener.
 */
public class JSONCodeChecker extends AsyncTask<Void, Void, Integer> {
	private Context context;
	private CodeAsyncTaskCompleteListener callback;
	private String code;
	private String type;
	private int id;
	private ProgressDialog pDialog;

	public JSONCodeChecker(Context context, CodeAsyncTaskCompleteListener cb, String code, String type, int id) {
		this.context = context;
		this.callback = cb;
		this.code = code;
		this.type = type;
		this.id = id;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(context.getString(R.string.checking_code));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isAvailable() && ni.isConnected();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (!isOnline())
			return -2;
		// The code is passed through Uri.encode, so "AB 12" goes into the path as "AB%2012"; type
		// and id are inserted unencoded.
		JSONObject json = new JSONDownloader().getJSONFromUrl(Global.HTTP_SERVER + PreferenceConstant.WEB_SERVER_VERSION + "check-code/type/" + type
				+ "/id/" + id + "/app_id/" + Global.APP_ID + "/code/" + Uri.encode(code));
		if (json == null)
			return -4;
		// A missing "result" reads as "", which gives -3.
		String result = json.optString("result");
		if (result.equalsIgnoreCase("ok"))
			return 0;
		if (result.equalsIgnoreCase("wrong_code"))
			return -1;
		return -3;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (pDialog.isShowing())
			pDialog.dismiss();
		if (result == -1)
			showAlert(R.string.wrong_code, R.string.wrong_code_description);
		else if (result == -2)
			showAlert(R.string.no_internet_connection, R.string.no_internet_connection_description);
		else if (result != 0)
			showAlert(R.string.unknown_error, R.string.unknown_error_description);
		// The listener is called for every result, right after any alert is shown, without waiting
		// for it to be closed.
		callback.onCodeTaskComplete(result, code);
	}

	private void showAlert(int title, int message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			// The close button only dismisses the dialog.
			public void onClick(DialogInterface dialog, int which) {}
		})
		.setIcon(R.drawable.ic_launcher)
		.show();
	}
}
