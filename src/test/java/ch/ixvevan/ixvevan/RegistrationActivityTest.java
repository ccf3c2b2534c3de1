/*
 * Fills the nine registration fields, sends the form, and then checks the POSTed JSON, the
 * database and how the screen ends for each server result. send builds the activity from an
 * intent, fills the fields, clicks send and idles the main looper so the request's result is
 * handled. body parses the index-th registration POST from the shared request log. coupon4 opens
 * registration directly for sample coupon 4, whose limit is 3.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import ch.ixvevan.global.Global;
import ch.ixvevan.global.PreferenceConstant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrationActivityTest extends Harness {
    /**
     * FIELDS, KEYS and VALUES are parallel: field i is filled with VALUES[i] and must reach the
     * body under KEYS[i].
     */
    static final int[] FIELDS = {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_email, R.id.edit_birth_date,
            R.id.edit_phone, R.id.edit_address, R.id.edit_city, R.id.edit_zip, R.id.edit_country};
    static final String[] KEYS = {"first_name", "last_name", "email", "birth_date", "phone", "address", "city", "zip", "country"};
    static final String[] VALUES = {"Anna", "Rossi", "a@b.ch", "1990-02-03", "079", "Via Roma 1", "Lugano", "6900", "CH"};
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The sold-out value 3 equals coupon 4's limit in sampleData.
     */
    final Intent coupon4 = new Intent(app, RegistrationActivity.class).putExtra("COUPON_ID", 4)
            .putExtra("COUPON_SOLDOUT_VALUE", 3).putExtra("COUPON_NAME", "Coupon 4");

    RegistrationActivity send(Intent intent, String... values) {
        RegistrationActivity a = buildActivity(RegistrationActivity.class, intent).setup().get();
        // values is indexed up to FIELDS.length, so fewer than nine values throw.
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
        a.findViewById(R.id.button_send_registration).performClick();
        idle();
        return a;
    }

    JSONObject body(int index) throws Exception {
        String r = requested("POST /w-s5/registration/").get(index);
        // The JSON starts at the first brace of "POST path body", since the path holds none.
        return new JSONObject(r.substring(r.indexOf('{')));
    }

    @Test
    public void couponRegistrationFromCouponScreen() throws Exception {
        loadSample();
        // An ok result carrying a limit is expected to be stored as the coupon's personal number,
        // here 2.
        replies.put("registration/", "{\"result\":\"ok\",\"limit\":2}");
        CouponDetailActivity coupon = buildActivity(CouponDetailActivity.class,
                new Intent(app, CouponDetailActivity.class).putExtra("COUPON_ID", 4)).setup().get();
        coupon.findViewById(R.id.button_use_discount).performClick();
        // The coupon screen starts registration for a result; its intent is reused below both for
        // the form and for the returned result.
        ShadowActivity.IntentForResult started = shadowOf(coupon).getNextStartedActivityForResult();
        RegistrationActivity reg = send(started.intent, VALUES);

        JSONObject body = body(0);
        assertEquals("1 coupon 4", body.getInt("app_id") + " " + body.getString("type") + " " + body.getInt("id"));
        for (int i = 0; i < KEYS.length; i++)
            assertEquals(VALUES[i], body.getString(KEYS[i]));
        // No CODE extra was given, so the body has no code key.
        assertFalse(body.has("code"));
        assertEquals(2, db.getCoupon(4).getPersonalCNumber());
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // Delivering RESULT_OK back makes the coupon screen show the new limit 2.
        shadowOf(coupon).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(((TextView) coupon.findViewById(R.id.text_coupon_limited)).getText().toString().endsWith("is 2"));
        // A new registration screen from the same intent shows the values sent before.
        RegistrationActivity again = buildActivity(RegistrationActivity.class, started.intent).setup().get();
        for (int i = 0; i < FIELDS.length; i++)
            assertEquals(VALUES[i], ((EditText) again.findViewById(FIELDS[i])).getText().toString());
    }

    @Test
    public void emptyFieldIsRefusedAndFormKept() throws Exception {
        loadSample();
        // The copy keeps the shared VALUES intact; an email of only spaces counts as empty.
        String[] values = VALUES.clone();
        values[2] = "  ";
        RegistrationActivity a = send(coupon4, values);
        assertEquals("E-mail is required", ((EditText) a.findViewById(R.id.edit_email)).getError().toString());
        assertTrue(requested("registration/").isEmpty());
        assertFalse(a.isFinishing());
        // The first name is saved to preferences even though the form was refused and nothing was
        // sent.
        assertEquals("Anna", app.getSharedPreferences(Global.PREFERENCES_NAME, 0).getString(PreferenceConstant.PREF_USER_FIRST_NAME, null));
    }

    @Test
    public void contestRegistrationWithAndWithoutCode() throws Exception {
        loadSample();
        // No limit here: an ok result for a contest is accepted without one.
        replies.put("registration/", "{\"result\":\"ok\"}");
        ContestDetailActivity contest = buildActivity(ContestDetailActivity.class,
                new Intent(app, ContestDetailActivity.class).putExtra("CONTEST_ID", 1)).setup().get();
        contest.findViewById(R.id.button_register).performClick();
        send(shadowOf(contest).getNextStartedActivityForResult().intent, VALUES);
        assertEquals("contest 1 false", body(0).getString("type") + " " + body(0).getInt("id") + " " + body(0).has("code"));
        assertEquals(1, db.getContest(1).getDiscountUsed());

        // Opens registration for contest 2 directly, with a code; it is sent twice.
        Intent withCode = new Intent(app, RegistrationActivity.class).putExtra("CONTEST_ID", 2)
                .putExtra("CONTEST_NAME", "Contest 2").putExtra("CODE", "AB 12");
        send(withCode, VALUES);
        send(withCode, VALUES);
        // Index 2 is the third registration POST overall, after contest 1's.
        assertEquals("AB 12", body(2).getString("code"));
        // Each successful send counts once, so two sends give 2.
        assertEquals(2, db.getContest(2).getDiscountUsed());
    }

    @Test
    public void soldOutStoresCounterAndClosesOnDialog() throws Exception {
        loadSample();
        replies.put("registration/", "{\"result\":\"soldout\"}");
        RegistrationActivity a = send(coupon4, VALUES);
        // The sold-out value 3 from the intent is stored as coupon 4's limit counter.
        assertEquals(3, db.getCoupon(4).getLimitCounter());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sold out", shadowOf(dialog).getTitle());
        assertFalse(a.isFinishing());
        // The screen stays open until the dialog's positive button is pressed, then finishes with
        // RESULT_OK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void failuresShowTheirDialogAndStay() throws Exception {
        loadSample();
        // Pairs of reply and expected dialog title. An ok result without a limit fails for a
        // coupon. A null reply removes the key so the server answers 404. The offline case also
        // clears the active network.
        String[][] cases = {{"{\"result\":\"wrong_code\"}", "Wrong code"}, {"{\"result\":\"error\"}", "Unknown error"},
                {"{\"result\":\"ok\"}", "Unknown error"}, {null, "Unknown error"}, {"offline", "No internet connection"}};
        for (String[] c : cases) {
            if (c[0] == null)
                replies.remove("registration/");
            else
                replies.put("registration/", c[0]);
            if ("offline".equals(c[0]))
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            RegistrationActivity a = send(coupon4, VALUES);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(c[1], shadowOf(dialog).getTitle());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(c[1], a.isFinishing());
            // Every failure leaves the screen open with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        }
        // Only 4 requests arrive for 5 cases: with no active network, nothing is sent.
        assertEquals(4, requested("registration/").size());
        // No case succeeded, so coupon 4's personal number stays 0.
        assertEquals(0, db.getCoupon(4).getPersonalCNumber());
    }
}
