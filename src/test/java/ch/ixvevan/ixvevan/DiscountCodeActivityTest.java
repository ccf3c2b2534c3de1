/*
 * Tests the screen that shows a discount after "use". The screen is built from the intent a detail
 * screen hands over through useDiscount. It checks title, description, the personal number and the
 * limited badge. It then advances the main looper to show the screen closes after sixty seconds,
 * counted only while it is in the foreground.
 */
package ch.ixvevan.ixvevan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DiscountCodeActivityTest extends ScreenTest {

    @Test
    public void showsTheHeldCouponAndClosesAfterAMinute() throws Exception {
        loadSample();
        // With personal number 4, the coupon screen passes a number, so "Coupon number: 4" and the
        // limited image appear.
        db.setPersonalCouponNumber(3, 4);
        DiscountCodeActivity a = Robolectric.buildActivity(DiscountCodeActivity.class,
                useDiscount(open(CouponDetailActivity.class, "COUPON_ID", 3))).setup().get();
        assertEquals("Caffe Lago", text(a, R.id.text_title_discount));
        assertEquals("Free", text(a, R.id.text_description_discount));
        assertEquals("Coupon number: 4", text(a, R.id.text_personal_discount_number));
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_coupon_limited).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 seconds the countdown may read 29 or 30, depending on when the tick lands.
        assertTrue(text(a, R.id.text_count_down).matches("Seconds remaining: (29|30)"));
        // At 59 seconds the screen is still open; one more second reaches 60 and finishes it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(a.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutANumberHidesItAndCountsOnlyWhileShown() throws Exception {
        loadSample();
        ActivityController<DiscountCodeActivity> c = Robolectric.buildActivity(DiscountCodeActivity.class,
                useDiscount(open(OfferDetailActivity.class, "OFFER_ID", 1))).setup();
        assertEquals("Caffe Lago", text(c.get(), R.id.text_title_discount));
        assertEquals(View.GONE, c.get().findViewById(R.id.text_personal_discount_number).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.image_coupon_limited).getVisibility());
        // Stopped for 61 seconds, longer than the limit, the screen must not finish. After
        // resuming, another 60 seconds finish it.
        c.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(c.get().isFinishing());
        c.restart().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(c.get().isFinishing());
    }
}
