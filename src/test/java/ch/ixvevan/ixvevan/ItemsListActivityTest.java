/*
 * Opens the item list of sample venue 1 from the screen reached by FeaturedTest.open(9), then
 * checks its title and row order. It also checks that taps and the two context actions start the
 * expected screens with the expected extras.
 */
package ch.ixvevan.ixvevan;

import static ch.ixvevan.ixvevan.FeaturedTest.list;
import static ch.ixvevan.ixvevan.FeaturedTest.longPress;
import static ch.ixvevan.ixvevan.FeaturedTest.opened;
import static ch.ixvevan.ixvevan.FeaturedTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ItemsListActivityTest extends Harness {

    @Test
    public void aVenuesItemsOpenOnTapAndLongPress() throws Exception {
        loadSample();
        // Venue 1 is made a favourite before the main screen is built; the tap at position 2 is
        // expected to open it.
        db.addOrRemoveFavoriteVenue(1, true);
        MainActivity main = FeaturedTest.open(9);
        shadowOf(list(main)).performItemClick(2);
        Intent venueRow = opened(main, ItemsListActivity.class, "VENUE_ID", 1);
        ItemsListActivity a = Robolectric.buildActivity(ItemsListActivity.class, venueRow).setup().get();
        assertEquals("Caffe Lago", a.getTitle().toString());
        ListView l = list(a);
        // All sample items with venue_id 1, so positions 0 to 6 are c1, c2, c3, o1, e1, e3, k1:
        // tap 1 is c2, 3 is o1, 5 is e3 and 6 is k1.
        assertEquals("c1 c2 c3 o1 e1 e3 k1", rows(l));
        shadowOf(l).performItemClick(1);
        opened(a, CouponDetailActivity.class, "COUPON_ID", 2);
        shadowOf(l).performItemClick(3);
        opened(a, OfferDetailActivity.class, "OFFER_ID", 1);
        shadowOf(l).performItemClick(5);
        opened(a, EventDetailActivity.class, "EVENT_ID", 3);
        shadowOf(l).performItemClick(6);
        opened(a, ContestDetailActivity.class, "CONTEST_ID", 1);
        ItemsListActivityFragment f = (ItemsListActivityFragment) a.getFragmentManager().findFragmentById(R.id.container);
        // Position 4 is event 1, so the detail action opens EVENT_ID 1.
        f.onContextItemSelected(longPress(R.id.action_detail, 4));
        opened(a, EventDetailActivity.class, "EVENT_ID", 1);
        // Position 6 is contest 1, whose venue is 1.
        f.onContextItemSelected(longPress(R.id.action_venue, 6));
        opened(a, VenueProfile.class, "VENUE_ID", 1);
    }
}
