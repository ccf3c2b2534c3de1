/*
 * Tests the event detail screen. It covers the date, the discount type and description, the
 * use-discount button, the share text, the favourite, map and venue menu, and the one-time use of
 * a discount. event() opens a screen by id. Events 4 to 6 are synced in with unusual discount type
 * strings to check how raw types become labels.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import ch.ixvevan.listview.EventItem;

import org.json.JSONObject;
import org.junit.Test;

public class EventDetailActivityTest extends ScreenTest {

    static EventDetailActivity event(int id) {
        return open(EventDetailActivity.class, "EVENT_ID", id);
    }

    @Test
    public void eventFromListShowsDateDiscountShareAndMenu() throws Exception {
        JSONObject data = sampleData();
        // Reached by tapping event 1 in list section 3.
        EventDetailActivity a = fromList(data, 3, EventDetailActivity.class, row -> row instanceof EventItem && ((EventItem) row).idEvent == 1);
        String when = data.getJSONArray("events").getJSONObject(0).getString("event_datetime");
        assertEquals(when, text(a, R.id.text_date_event));
        assertEquals("Happy Hour", text(a, R.id.text_discount_type));
        assertEquals("on drinks", text(a, R.id.text_discount_description));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_use_discount).getVisibility());
        assertEquals("Event at Caffe Lago " + when + ": Event 1, discount: Happy Hour 10%, on drinks", share(a));
        favouriteMapVenue(a, "event", 1, () -> db.getEvent(1).isFavorite(), 1, LUGANO);
    }

    @Test
    public void discountTypeRules() throws Exception {
        loadSample();
        // Event 2 has no discount, so the description says so, the button is gone and the share
        // text ends with that phrase.
        EventDetailActivity none = event(2);
        assertEquals("No discount available", text(none, R.id.text_discount_description));
        assertEquals(View.GONE, none.findViewById(R.id.button_use_discount).getVisibility());
        assertTrue(share(none).endsWith(", discount: No discount available"));
        EventDetailActivity free = event(3);
        assertEquals("Free Drink", text(free, R.id.text_discount_type));
        assertEquals(View.VISIBLE, free.findViewById(R.id.button_use_discount).getVisibility());
        assertTrue(share(free).endsWith(", discount: Free Drink on drinks"));
        // Pairs of raw type and expected label. An empty type gives an empty label, "happy__hour"
        // gives "Happy Hour" despite the double underscore, and "_free" gives "Free" despite the
        // leading underscore.
        String[][] empty = {{"", ""}, {"happy__hour", "Happy Hour"}, {"_free", "Free"}};
        for (int i = 0; i < 3; i++) {
            // Each round syncs one new event, 4 + i, with the raw type, then opens it.
            sync(json("events", array(event(4 + i, 1, date(DAY), date(2 * DAY), empty[i][0], 0))));
            assertEquals(empty[i][1], text(event(4 + i), R.id.text_discount_type));
        }
    }

    @Test
    public void useEventDiscountOnceThenUsedNotice() throws Exception {
        loadSample();
        // Indexed by id - 1. The loop visits only ids 1 and 3, so the middle entry is never read.
        String[] descriptions = {"Happy Hour 10%, on drinks", "", "Free Drink on drinks"};
        for (int id = 1; id <= 3; id += 2) {
            EventDetailActivity a = event(id);
            Intent code = useDiscount(a);
            assertEquals("Caffe Lago", code.getStringExtra("EXTRA_TITLE"));
            assertEquals(descriptions[id - 1], code.getStringExtra("EXTRA_DESCRIPTION"));
            assertTrue(db.getEvent(id).isDiscountUsed());
            // The first argument is id / 2: 0 for event 1 and 1 for event 3, where event 3's use
            // is the second one recorded.
            assertTrue(stat(id / 2, "event", id, 3));
            assertUsedNotice(a);
            assertUsedNotice(event(id));
        }
    }
}
