/*
 * Tests the favourites section of the main screen, menu item 9, reusing the FeaturedTest helpers.
 * Favourites are set in the database before the screen opens. Rows are read as the compact codes
 * from rows(). Taps on rows must start the matching detail or item-list screen.
 */
package ch.ixvevan.ixvevan;

import static ch.ixvevan.ixvevan.FeaturedTest.list;
import static ch.ixvevan.ixvevan.FeaturedTest.open;
import static ch.ixvevan.ixvevan.FeaturedTest.opened;
import static ch.ixvevan.ixvevan.FeaturedTest.rows;
import static ch.ixvevan.ixvevan.FeaturedTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvevan.json.JSONParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoritesTest extends Harness {

    @Test
    public void favouriteItemsAndStoresOpenTheirScreens() throws Exception {
        loadSample();
        db.addOrRemoveFavoriteCoupon(1, true);
        db.addOrRemoveFavoriteContest(1, true);
        db.addOrRemoveFavoriteVenue(2, true);
        MainActivity a = open(9);
        ListView l = list(a);
        // Positions: 0 Items header, 1 coupon 1, 2 contest 1, 3 Stores header, 4 venue 2. The
        // clicks below rely on them.
        assertEquals("[Items] c1 k1 [Stores] v2", rows(l));
        assertEquals("Bar Limmat", view(l, 4, R.id.list_item_entry_title).getText().toString());
        // The store row's summary gives its item count.
        assertEquals("5 Items", view(l, 4, R.id.list_item_entry_summary).getText().toString());
        shadowOf(l).performItemClick(1);
        opened(a, CouponDetailActivity.class, "COUPON_ID", 1);
        shadowOf(l).performItemClick(4);
        // Tapping a store opens its item list, titled with the store name.
        assertEquals("Bar Limmat", opened(a, ItemsListActivity.class, "VENUE_ID", 2).getStringExtra("EXTRA_TITLE"));
        shadowOf(l).performItemClick(2);
        opened(a, ContestDetailActivity.class, "CONTEST_ID", 1);
    }

    @Test
    public void noFavouritesShowsTheEmptyTextAndAStoreStaysFavouriteAcrossSyncs() throws Exception {
        loadSample();
        MainActivity a = open(9);
        assertEquals("", rows(list(a)));
        TextView empty = (TextView) a.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No favorites yet", empty.getText().toString());
        db.addOrRemoveFavoriteVenue(2, true);
        // Venue 2 is synced again with changed data after being made a favourite, and must still
        // be listed.
        new JSONParser(RuntimeEnvironment.getApplication()).updateDB(json("venues", array(venue(2, 8, "Bar Limmat", 47.37, 8.54))));
        // Selecting the section again reloads the list; both headers show even when one group is
        // empty.
        shadowOf(a).clickMenuItem(9);
        idle();
        assertEquals("[Items] [Stores] v2", rows(list(a)));
    }
}
