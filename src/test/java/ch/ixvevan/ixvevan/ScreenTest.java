/*
 * Helpers shared by screen tests, built on the harness's faked server replies and idling. They
 * open a screen either from a list section of MainActivity or directly with one int extra, then
 * read views, click buttons, answer alert dialogs and inspect the intents the screen starts.
 * Several checks pop intents from Robolectric's started-activity queues, so callers must read them
 * in the order the screen starts them.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;

import ch.ixvevan.json.JSONParser;
import ch.ixvevan.listview.ILItem;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.function.*;

import org.json.JSONObject;
import org.robolectric.*;
import org.robolectric.shadows.*;

abstract class ScreenTest extends Harness {

    /**
     * Geo URI expected for the map intent of a venue at latitude 46.0, longitude 8.95; the query
     * repeats the coordinates with the comma percent-encoded.
     */
    static final String LUGANO = "geo:46.0,8.95?q=46.0%2C8.95";

    <T extends Activity> T fromList(JSONObject data, int section, Class<T> screen, Predicate<ILItem> row) {
        replies.put("index/lastupdate/", data.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(section);
        idle();
        FeaturedFragment list = (FeaturedFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The click relies on item index i being list position i.
        for (int i = 0; i < list.items.size(); i++)
            if (row.test(list.items.get(i)))
                shadowOf(list.getListView()).performItemClick(i);
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Reading it here also pops it from the plain queue, so later checks of started activities
        // see only newer intents.
        assertEquals(sent, shadowOf(main).getNextStartedActivity());
        return Robolectric.buildActivity(screen, sent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, String key, int id) {
        return Robolectric.buildActivity(screen, new Intent().putExtra(key, id)).setup().get();
    }

    /**
     * Writes data into the database through the app's parser, with no request to the faked server.
     */
    static void sync(JSONObject data) {
        new JSONParser(RuntimeEnvironment.getApplication()).updateDB(data);
    }

    /**
     * Parses a date in the harness's FORMAT and renders it as the default locale's short date, as
     * screens show it.
     */
    static String shortDate(String stored) throws Exception {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(FORMAT.parse(stored));
    }

    /**
     * True when the n-th recorded statistic POST, counted from zero, carries this type, idType and
     * action, with action as the last field of its object.
     */
    boolean stat(int n, String type, int id, int action) {
        return requested("POST /w-s5/statistic/ ").get(n).matches(".*\"type\":\"" + type + "\",\"idType\":" + id + ",.*\"action\":" + action + "}.*");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int button) {
        a.findViewById(button).performClick();
        idle();
    }

    static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * ShareActionProvider keeps its share intent in the support library's ActivityChooserModel,
     * keyed by the history file name, so the text is read through that class's non-public get and
     * getIntent methods.
     */
    static String share(Activity a) throws Exception {
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class), intent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        return ((Intent) intent.invoke(get.invoke(null, a, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME))).getStringExtra(Intent.EXTRA_TEXT);
    }

    static int favouriteIcon(Activity a) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar);
        return shadowOf(bar.getMenu().findItem(R.id.action_favorite).getIcon()).getCreatedFromResId();
    }

    /**
     * Toggles the favourite twice, pass 1 adding and pass 2 removing, checking the stored flag,
     * icon, toast and one new statistic post per pass; type "venue" gives "Venue added to your
     * favorites". Then the position and profile menu items must start the map for geo and the
     * profile of venue.
     */
    void favouriteMapVenue(Activity a, String type, int id, BooleanSupplier stored, int venue, String geo) {
        String word = Character.toUpperCase(type.charAt(0)) + type.substring(1);
        for (int action = 1; action <= 2; action++) {
            shadowOf(a).clickMenuItem(R.id.action_favorite);
            idle();
            assertEquals(action == 1, stored.getAsBoolean());
            assertEquals(action == 1 ? R.drawable.ic_favorites : R.drawable.ic_favorite_no, favouriteIcon(a));
            assertEquals(word + (action == 1 ? " added to" : " removed from") + " your favorites", ShadowToast.getTextOfLatestToast());
            // Posts are counted from the start, so the screen must have sent no statistic before
            // this call.
            assertEquals(action, requested("POST /w-s5/statistic/ ").size());
            assertTrue(stat(action - 1, type, id, action));
        }
        shadowOf(a).clickMenuItem(R.id.action_position);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(geo, map.getDataString());
        shadowOf(a).clickMenuItem(R.id.action_venue_profile);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(VenueProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(venue, profile.getIntExtra("VENUE_ID", 0));
    }

    /**
     * Confirms the discount dialog once and declines it once; exactly one DiscountCodeActivity
     * intent must result, showing that declining starts nothing.
     */
    static Intent useDiscount(Activity a) {
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            click(a, R.id.button_use_discount);
            assertEquals("Show the discount", dialog());
            press(button);
        }
        Intent code = shadowOf(a).getNextStartedActivity();
        assertEquals(DiscountCodeActivity.class.getName(), code.getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        return code;
    }

    static void assertUsedNotice(Activity a) {
        click(a, R.id.button_use_discount);
        assertEquals("Discount already used", dialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * The latest dialog must be the code prompt, whose custom view is the EditText that receives
     * the code.
     */
    static void enterCode(String code) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Code required", dialog());
        ((EditText) shadowOf(d).getView()).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The caller must have just started RegistrationActivity for result. Fills each focusable
     * EditText with "x", sends, requires RESULT_OK and hands the result back to the caller as the
     * answer to that request.
     */
    static Intent register(Activity caller) {
        Intent form = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(form, shadowOf(caller).getNextStartedActivity());
        assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
        RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
        for (View field : r.getWindow().getDecorView().getFocusables(View.FOCUS_DOWN))
            if (field instanceof EditText)
                ((EditText) field).setText("x");
        click(r, R.id.button_send_registration);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        shadowOf(caller).receiveResult(form, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        return form;
    }
}
