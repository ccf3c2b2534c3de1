/*
 * Tests the coupon detail screen. It covers the badge drawn on the coupon image, the
 * limited-coupon line with its button, using a discount, requesting numbered limited coupons over
 * the network, code checks, registration for non-electronic coupons and the share prompt. The
 * Drawn shadow replaces Canvas.drawText, so every text the badge draws is collected instead of
 * painted. coupon() empties that collection before opening a screen, so each test reads only that
 * screen's drawing. limited() joins the limit text with the button label, and server replies are
 * queued per path before each click.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.net.*;
import android.view.View;

import ch.ixvevan.listview.CouponItem;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Registers the drawing shadow for every test in this class.
 */
@Config(shadows = CouponDetailActivityTest.Drawn.class)
public class CouponDetailActivityTest extends ScreenTest {

    @Implements(Canvas.class)
    public static class Drawn extends ShadowLegacyCanvas {
        /**
         * Static, so it collects text from every Canvas drawn during a test and must be cleared
         * before the screen whose badge is checked.
         */
        static final List<String> TEXTS = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            TEXTS.add(text);
        }
    }

    static CouponDetailActivity coupon(int id) {
        Drawn.TEXTS.clear();
        return open(CouponDetailActivity.class, "COUPON_ID", id);
    }

    static String limited(CouponDetailActivity a) {
        View button = a.findViewById(R.id.button_use_discount);
        // Yields "no button" whenever the button is anything but VISIBLE, whether invisible or
        // gone.
        return text(a, R.id.text_coupon_limited) + " | " + (button.getVisibility() == View.VISIBLE ? text(a, R.id.button_use_discount) : "no button");
    }

    @Test
    public void couponFromListShowsBadgeLimitShareAndMenu() throws Exception {
        JSONObject data = sampleData();
        // Cleared here by hand because this screen is reached through the list and not through
        // coupon().
        Drawn.TEXTS.clear();
        CouponDetailActivity a = fromList(data, 1, CouponDetailActivity.class, row -> row instanceof CouponItem && ((CouponItem) row).idCoupon == 3);
        assertEquals("Coupon 3", text(a, R.id.text_title_coupon));
        assertEquals("[Free]", Drawn.TEXTS.toString());
        assertEquals("Limited coupon, only 3 available | Request coupon", limited(a));
        String expires = data.getJSONArray("coupons").getJSONObject(2).getString("expiration_datetime");
        assertEquals("Coupon at Caffe Lago: Free until " + shortDate(expires), share(a));
        favouriteMapVenue(a, "coupon", 3, () -> db.getCoupon(3).isFavorite(), 1, LUGANO);
    }

    @Test
    public void badgeAndLimitFollowTheCoupon() throws Exception {
        loadSample();
        // Coupon 6 is priced at 20 USD, so its badge must come out as "$20" rather than the CHF
        // form used by the sample coupons.
        JSONObject dollars = coupon(6, 1, date(DAY), null, 0, 0, 0, 0).put("currency", "USD").put("amount", 20);
        sync(json("coupons", array(dollars)));
        // Coupon 3 is marked sold out and coupon 4 gets personal number 2, so their limit lines
        // differ from the sample.
        db.setLimitedCouponSoldout(3, 5);
        db.setPersonalCouponNumber(4, 2);
        // Both arrays are indexed by id - 1. The loop skips id 5, so badges[4] is never read, and
        // states covers only ids 1 to 4. Coupons 1 and 2 have no limit, so their line starts with
        // " | ".
        String[] badges = {"20%", "CHF 5", "Free", "50%", "", "$20"};
        String[] states = {" | Use coupon", " | Use coupon", "Limited coupon, sold out | no button", "Your coupon number is 2 | Use coupon"};
        for (int id : new int[] {1, 2, 3, 4, 6}) {
            CouponDetailActivity a = coupon(id);
            // Joins all drawn pieces and turns non-breaking spaces into plain ones, so "CHF 5"
            // matches whichever space the badge uses.
            assertEquals(badges[id - 1], String.join("", Drawn.TEXTS).replace('\u00a0', ' '));
            if (id < 5)
                assertEquals(states[id - 1], limited(a));
        }
    }

    @Test
    public void useCouponOnceThenUsedNotice() throws Exception {
        loadSample();
        CouponDetailActivity a = coupon(1);
        // The intent handed back for the code screen carries title and description. It has no
        // personal-number extra because coupon 1 has no number.
        Intent code = useDiscount(a);
        assertEquals("Caffe Lago", code.getStringExtra("EXTRA_TITLE"));
        assertEquals("20%", code.getStringExtra("EXTRA_DESCRIPTION"));
        assertFalse(code.hasExtra("EXTRA_PERSONAL_C_NUMBER"));
        assertTrue(db.getCoupon(1).isDiscountUsed());
        assertTrue(stat(0, "coupon", 1, 3));
        // Checked on the same screen and on a freshly opened one, so the used flag must be stored.
        assertUsedNotice(a);
        assertUsedNotice(coupon(1));
    }

    @Test
    public void electronicLimitedCouponIsRequestedAndItsNumberKept() throws Exception {
        loadSample();
        // The reply's limit value 3 becomes the personal number shown and passed on to the code
        // screen.
        replies.put("request-limited-coupon/", "{\"result\":\"ok\",\"limit\":3}");
        CouponDetailActivity a = coupon(3);
        click(a, R.id.button_use_discount);
        assertEquals(1, requested("GET /w-s5/request-limited-coupon/id/3/app_id/1 ").size());
        assertEquals("Your coupon number is 3 | Use coupon", limited(a));
        assertEquals("Registration completed, Your coupon number is 3", ShadowToast.getTextOfLatestToast());
        // A successful request also marks the coupon as a favourite.
        assertEquals(R.drawable.ic_favorites, favouriteIcon(a));
        assertTrue(stat(0, "coupon", 3, 1));
        assertEquals(3, db.getCoupon(3).getPersonalCNumber());
        assertEquals(3, useDiscount(a).getIntExtra("EXTRA_PERSONAL_C_NUMBER", 0));
        assertEquals("Your coupon number is 3 | Use coupon", limited(coupon(3)));
    }

    @Test
    public void limitedCouponRequestFailures() throws Exception {
        loadSample();
        CouponDetailActivity a = coupon(3);
        // Kept so the connection can be restored after the offline round.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Round 0 is offline, so no request is sent. Round 1 has no reply and round 2 has a reply
        // without "result", so both give "Unknown error". Round 3 reports soldout and hides the
        // button. The request count equals i because round 0 sent nothing.
        String[] answers = {null, null, "{\"status\":\"ok\"}", "{\"result\":\"soldout\"}"};
        String[] titles = {"No internet connection", "Unknown error", "Unknown error", "Sold out"};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != null)
                replies.put("request-limited-coupon/", answers[i]);
            click(a, R.id.button_use_discount);
            assertEquals(titles[i], dialog());
            assertEquals(i, requested("request-limited-coupon").size());
            assertEquals(i < 3 ? "Limited coupon, only 3 available | Request coupon" : "Limited coupon, sold out | no button", limited(a));
            // Restored at the end of each round, so only round 0 runs without a connection.
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        // No failed request stores a number, and the sold-out state survives reopening the screen.
        assertEquals(0, db.getCoupon(3).getPersonalCNumber());
        assertEquals("Limited coupon, sold out | no button", limited(coupon(3)));
    }

    @Test
    public void couponNeedingCodeChecksItFirst() throws Exception {
        loadSample();
        // Coupon 5 needs a code, so the limited request may go out only after the check accepts
        // it.
        replies.put("request-limited-coupon/", "{\"result\":\"ok\",\"limit\":1}");
        CouponDetailActivity a = coupon(5);
        for (String answer : new String[] {"wrong_code", "ok"}) {
            replies.put("check-code/", "{\"result\":\"" + answer + "\"}");
            click(a, R.id.button_use_discount);
            enterCode("A B");
            if (answer.equals("wrong_code"))
                assertEquals("Wrong code", dialog());
            // No request after wrong_code and one after ok; the code is appended to that request's
            // path.
            assertEquals(answer.equals("ok") ? 1 : 0, requested("request-limited-coupon").size());
        }
        assertEquals(2, requested("GET /w-s5/check-code/type/Coupon/id/5/app_id/1/code/A%20B ").size());
        assertEquals(1, requested("GET /w-s5/request-limited-coupon/id/5/app_id/1/code/A%20B ").size());
        assertEquals("Your coupon number is 1 | Use coupon", limited(a));
    }

    @Test
    public void nonElectronicCouponGoesThroughRegistration() throws Exception {
        loadSample();
        // Coupon 4 is not requested directly; its button leads through the registration form, and
        // the reply's limit 2 becomes its personal number.
        replies.put("registration/", "{\"result\":\"ok\",\"limit\":2}");
        CouponDetailActivity a = coupon(4);
        click(a, R.id.button_use_discount);
        Intent form = register(a);
        // The form receives COUPON_SOLDOUT_VALUE 3 for this coupon.
        assertEquals(3, form.getIntExtra("COUPON_SOLDOUT_VALUE", 0));
        assertTrue(requested("POST /w-s5/registration/ ").get(0).contains("\"type\":\"coupon\",\"id\":4"));
        assertTrue(stat(0, "coupon", 4, 1));
        assertEquals("Your coupon number is 2 | Use coupon", limited(a));
        assertEquals(2, useDiscount(a).getIntExtra("EXTRA_PERSONAL_C_NUMBER", 0));
    }

    @Test
    public void sharePromptSharesTheCoupon() throws Exception {
        loadSample();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.unattimograffiti.graffiti", 0).edit()
                .putBoolean("LikeAppFacebook", true).putBoolean("RateAppStore", true).commit();
        CouponDetailActivity a = coupon(1);
        // Calls askForShare repeatedly until a dialog appears, so the test does not depend on how
        // many calls that takes.
        while (ShadowAlertDialog.getLatestAlertDialog() == null)
            a.askForShare();
        // The negative button starts a chooser whose wrapped intent carries the same text that
        // share() reads.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(share(a), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
