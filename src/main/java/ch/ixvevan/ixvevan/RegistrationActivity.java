/*
 * Fills the registration form from the preferences and, when the user taps register, validates it,
 * posts it in the background and records the outcome. onCreate reads the extras into coupon, id
 * and code, which sendRegistration and the SendRegistration task both read later. sendRegistration
 * stores every field, stops at the first empty one and otherwise builds the JSON body and starts
 * the task. The task shows pDialog in onPreExecute, turns the server answer into a result code and
 * writes the database in doInBackground, then dismisses the dialog in onPostExecute and either
 * finishes the activity or shows an alert.
 */
package ch.ixvevan.ixvevan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.global.Global;
import ch.ixvevan.global.PreferenceConstant;
import ch.ixvevan.json.JSONDownloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user for the coupon (COUPON_ID, COUPON_SOLDOUT_VALUE, COUPON_NAME) or the contest
 * (CONTEST_ID, CONTEST_NAME) of the extras, with the CODE extra when one was checked. The form is
 * kept in the preferences. On success the result is stored and RESULT_OK returned to the caller.
 */
public class RegistrationActivity extends ActionBarActivity {

    // Form fields, their preference keys and their names in the request, in the same order.
    private static final int[] FIELDS = {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_email, R.id.edit_birth_date,
            R.id.edit_phone, R.id.edit_address, R.id.edit_city, R.id.edit_zip, R.id.edit_country};
    /**
     * PREFERENCES and KEYS must follow FIELDS index by index, because the loops read all three
     * arrays with the same i; a shorter array would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] PREFERENCES = {PreferenceConstant.PREF_USER_FIRST_NAME, PreferenceConstant.PREF_USER_LAST_NAME,
            PreferenceConstant.PREF_USER_EMAIL, PreferenceConstant.PREF_USER_BIRTH_DATE, PreferenceConstant.PREF_USER_PHONE,
            PreferenceConstant.PREF_USER_ADDRESS, PreferenceConstant.PREF_USER_CITY, PreferenceConstant.PREF_USER_ZIP,
            PreferenceConstant.PREF_USER_COUNTRY};
    private static final String[] KEYS = {"first_name", "last_name", "email", "birth_date", "phone", "address", "city", "zip", "country"};

    /**
     * True when the extras hold COUPON_ID; it selects which id extra is read, the "type" sent and
     * which database update follows a success.
     */
    private boolean coupon;
    private int id;
    /**
     * Null without a CODE extra; then no "code" is sent, and a contest success marks the contest
     * used instead of incrementing its registration count.
     */
    private String code;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // With only CONTEST_ID present, coupon is false, so id comes from CONTEST_ID and the title
        // from CONTEST_NAME.
        coupon = extras.containsKey("COUPON_ID");
        id = coupon ? extras.getInt("COUPON_ID") : extras.getInt("CONTEST_ID");
        code = extras.getString("CODE");
        setTitle(extras.getString(coupon ? "COUPON_NAME" : "CONTEST_NAME", ""));

        SharedPreferences pref = getSharedPreferences(Global.PREFERENCES_NAME, 0);
        // A field with no stored preference starts empty, because the default is "".
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) findViewById(FIELDS[i])).setText(pref.getString(PREFERENCES[i], ""));
    }

    /**
     * Click handler of the register button: keeps the form, refuses an empty field and sends the
     * registration.
     */
    public void sendRegistration(View v) {
        SharedPreferences.Editor editor = getSharedPreferences(Global.PREFERENCES_NAME, 0).edit();
        JSONObject registration = new JSONObject();
        EditText empty = null;
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                EditText field = (EditText) findViewById(FIELDS[i]);
                String value = field.getText().toString().trim();
                // Each value is stored before the empty check, so what the user typed survives
                // even when the form is refused.
                editor.putString(PREFERENCES[i], value);
                // The empty == null test keeps only the first blank field in form order: with
                // email and phone both blank, only email gets the error and the focus.
                if (value.isEmpty() && empty == null)
                    empty = field;
                registration.put(KEYS[i], value);
            }
            // commit writes synchronously, before either return path below.
            editor.commit();
            if (empty != null) {
                // The error text is built from the field's own hint.
                empty.setError(getString(R.string.field_required, empty.getHint()));
                empty.requestFocus();
                return;
            }
            registration.put("app_id", Global.APP_ID);
            // The device's ANDROID_ID is sent as "uuid".
            registration.put("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            registration.put("type", coupon ? "coupon" : "contest");
            registration.put("id", id);
            if (code != null)
                registration.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Reached only when no field was empty and every put succeeded.
        new SendRegistration().execute(registration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAlert(int title, int message, DialogInterface.OnClickListener onClose) {
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.close, onClose)
        .setIcon(R.drawable.ic_launcher)
        .show();
    }

    /**
     * Posts the registration. The result codes are 0 for registered, -1 for sold out, -2 for no
     * connection, -3 for an error answer, -4 for no response and -5 for a wrong code.
     */
    private class SendRegistration extends AsyncTask<JSONObject, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
            pDialog = new ProgressDialog(RegistrationActivity.this);
            pDialog.setMessage(getString(R.string.registering));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // No usable network gives -2 before any request is made.
            if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected())
                return -2;
            JSONObject json = new JSONDownloader().getJSONFromUrl(Global.HTTP_SERVER + PreferenceConstant.WEB_SERVER_VERSION + "registration/", params[0]);
            if (json == null)
                return -4;
            // optString yields "" when "result" is missing, which falls through to -3.
            String result = json.optString("result");
            DatabaseHelper db = DatabaseHelper.getInstance(RegistrationActivity.this);
            if (result.equalsIgnoreCase("soldout")) {
                // The sold-out value comes from the COUPON_SOLDOUT_VALUE extra; getInt gives 0
                // when it is absent.
                db.setLimitedCouponSoldout(id, getIntent().getExtras().getInt("COUPON_SOLDOUT_VALUE"));
                return -1;
            } else if (result.equalsIgnoreCase("wrong_code")) {
                return -5;
            } else if (!result.equalsIgnoreCase("ok")) {
                return -3;
            }
            if (coupon) {
                // optInt gives 0 when "limit" is missing or not a number, and 0 is treated as an
                // error answer, so nothing is stored.
                int pCNumber = json.optInt("limit");
                if (pCNumber == 0)
                    return -3;
                db.setPersonalCouponNumber(id, pCNumber);
            } else if (code != null) {
                db.incrementContestRegistrationCount(id);
            } else {
                db.setContestUsed(id);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();
            // RESULT_OK tells the caller to reload the coupon or contest it showed.
            if (result == 0) {
                setResult(RESULT_OK);
                finish();
            } else if (result == -1) {
                // The caller reloads the coupon and shows it sold out.
                setResult(RESULT_OK);
                showAlert(R.string.sold_out, R.string.sorry_coupon_soldout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else if (result == -2) {
                // A null listener only closes the dialog, so the form stays open and the user can
                // try again.
                showAlert(R.string.no_internet_connection, R.string.no_internet_connection_description, null);
            } else if (result == -5) {
                showAlert(R.string.wrong_code, R.string.wrong_code_description, null);
            } else {
                // Reached for -3 and -4, which share the unknown error alert.
                showAlert(R.string.unknown_error, R.string.unknown_error_description, null);
            }
        }
    }
}
