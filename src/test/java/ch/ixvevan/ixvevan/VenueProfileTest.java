/*
 * Tests VenueProfile: opening it from a coupon screen, the rows and the intents they start,
 * toggling the venue as a favourite store with its toast, icon and statistic posts, and opening a
 * venue that is not stored yet.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.VenueItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VenueProfileTest extends Harness {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds the profile with an empty title and the given venue id, then idles so any fetch it
     * starts completes.
     */
    VenueProfile open(int venue) {
        Intent intent = new Intent(app, VenueProfile.class).putExtra("EXTRA_TITLE", "").putExtra("VENUE_ID", venue);
        VenueProfile profile = buildActivity(VenueProfile.class, intent).setup().get();
        idle();
        return profile;
    }

    static MenuItem favorite(VenueProfile profile) {
        return ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_favorite);
    }

    /**
     * Title and subtitle of each favourite venue, joined with no separator, so "" means no
     * favourite store.
     */
    String favoriteStores() {
        String stores = "";
        for (ILItem item : db.getFavorites())
            if (item instanceof VenueItem)
                stores += ((VenueItem) item).title + " " + ((VenueItem) item).subtitle;
        return stores;
    }

    @Test
    public void profileFromCouponScreenActsAndTogglesFavoriteStore() throws Exception {
        loadSample();
        CouponDetailActivity coupon = buildActivity(CouponDetailActivity.class,
                new Intent(app, CouponDetailActivity.class).putExtra("COUPON_ID", 1)).setup().get();
        shadowOf(coupon).clickMenuItem(R.id.action_venue_profile);
        // The profile is built from the exact intent the coupon screen started.
        VenueProfile profile = buildActivity(VenueProfile.class, shadowOf(coupon).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Caffe Lago", profile.getTitle().toString());
        assertEquals("About Caffe Lago", ((TextView) profile.findViewById(R.id.text_description)).getText().toString());

        ListView list = (ListView) profile.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Via Nassa 1\n6900 Lugano\nSwitzerland", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.list_item_entry_title)).getText().toString());
        // Clicking rows 0 to 4 must start these actions and URIs in order, the address row opening
        // the map; each entry is compared with the action and data joined by a space.
        String[] acts = {"VIEW geo:46.0,8.95?q=46.0%2C8.95", "DIAL tel:+41 91 000 00 01", "SENDTO mailto:info1@example.com",
                "VIEW http://www.venue1.example", "VIEW https://facebook.example/1"};
        for (int i = 0; i < acts.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(profile).getNextStartedActivity();
            assertEquals("android.intent.action." + acts[i], started.getAction() + " " + started.getData());
        }
        // The last row opens the items list for venue 1, checked by joining the class name and
        // VENUE_ID.
        shadowOf(list).performItemClick(5);
        Intent items = shadowOf(profile).getNextStartedActivity();
        assertEquals(ItemsListActivity.class.getName() + 1, items.getComponent().getClassName() + items.getIntExtra("VENUE_ID", 0));

        // Adding sends a statistic post with action 1 for venue 1; removing sends one with action
        // 2.
        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        idle();
        assertEquals("Store added to your favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorites, shadowOf(favorite(profile).getIcon()).getCreatedFromResId());
        assertEquals("Caffe Lago 7 Items", favoriteStores());
        assertEquals(1, requested("POST /w-s5/statistic/ {\"data\":[{\"type\":\"venue\",\"idType\":1,").size());
        assertEquals(1, requested("\"action\":1}]}").size());

        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        idle();
        assertEquals("Store removed from your favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_no, shadowOf(favorite(profile).getIcon()).getCreatedFromResId());
        assertEquals("", favoriteStores());
        assertEquals(1, requested("\"action\":2}]}").size());
    }

    @Test
    public void missingVenueIsFetchedOrTheScreenCloses() throws Exception {
        // Nothing is loaded beforehand, so opening venue 2 makes the screen sync from time 0 and
        // then show the fetched venue with the favourite item enabled.
        replies.put("index/lastupdate/", sampleData().toString());
        VenueProfile profile = open(2);
        assertEquals(1, requested("GET /w-s5/index/lastupdate/0/app_id/1").size());
        assertEquals("Bar Limmat", profile.getTitle().toString());
        assertEquals(6, ((ListView) profile.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(favorite(profile).isEnabled());

        // Venue 9 is in neither the database nor the reply, so the screen finishes.
        assertTrue(open(9).isFinishing());
    }
}
