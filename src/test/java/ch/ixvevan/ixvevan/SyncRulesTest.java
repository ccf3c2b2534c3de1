/*
 * Tests the sync run by DownloaderData against faked replies: which sections survive a malformed
 * reply, which times are sent and kept in preferences, when statistics are fetched, how deletions
 * and disabled venues apply, how expired items are pruned offline, and that viewed and favourite
 * flags outlast a sync.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static ch.ixvevan.global.PreferenceConstant.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvevan.global.Global;
import ch.ixvevan.json.DownloaderData;
import ch.ixvevan.json.JSONParser;
import ch.ixvevan.listview.CouponItem;
import ch.ixvevan.listview.ILItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SyncRulesTest extends Harness {
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences pref = app.getSharedPreferences(Global.PREFERENCES_NAME, 0);
    /**
     * Times the completion callback ran during the latest sync.
     */
    int completed;

    /**
     * Runs one sync on a bare activity and idles until it ends; the callback must run exactly
     * once, whether the sync succeeds, fails or runs offline.
     */
    void sync() {
        completed = 0;
        new DownloaderData(buildActivity(Activity.class).setup().get(), () -> completed++).execute();
        idle();
        assertEquals(1, completed);
    }

    @Test
    public void malformedSectionsFailAlone() throws Exception {
        // Offers become a string instead of an array, coupon 2 is deleted and coupon 9 arrives
        // with only its id. Coupon 9 and every offer must then be missing, while events, contests
        // and coupon 3's limit counter of 2 are still written.
        JSONObject data = sampleData().put("offers", "broken").put("deletedCoupons", array(2));
        data.getJSONArray("coupons").put(json("coupon_id", 9));
        replies.put("index/lastupdate/", data.toString());
        sync();
        assertEquals("[null, null, null]", Arrays.asList(db.getCoupon(2), db.getCoupon(9), db.getOffer(1)).toString());
        assertNotNull(db.getEvent(3));
        assertNotNull(db.getContest(2));
        assertEquals(2, db.getCoupon(3).getLimitCounter());
    }

    @Test
    public void syncSendsTheLastTimeAndFetchesStatisticsOnceADay() throws Exception {
        replies.put("index/lastupdate/", sampleData().toString());
        replies.put("statistics/app_id/", "{\"coupons\":[{\"coupon_id\":1,\"total\":4}]}");
        long before = System.currentTimeMillis();
        sync();
        // The stored data time must fall between the start of the sync and now.
        long last = pref.getLong(PREF_LAST_DB_UPDATE_DATA_DATE, 0);
        assertTrue(before <= last && last <= System.currentTimeMillis());
        assertEquals(1, requested("GET /w-s5/index/lastupdate/0/app_id/1").size());
        assertEquals(1, requested("GET /w-s5/statistics/app_id/1").size());

        // The second sync sends that stored time instead of 0.
        sync();
        assertEquals(1, requested("lastupdate/" + last + "/app_id/1").size());
        // 23 hours since the last statistics fetch is under a day, so no fetch follows; 25 hours
        // is over it, so the count goes from 1 to 2.
        pref.edit().putLong(PREF_LAST_DB_UPDATE_STATS_DATE, System.currentTimeMillis() - 23 * HOUR).commit();
        sync();
        assertEquals(1, requested("statistics/").size());
        pref.edit().putLong(PREF_LAST_DB_UPDATE_STATS_DATE, System.currentTimeMillis() - 25 * HOUR).commit();
        sync();
        assertEquals(2, requested("statistics/").size());

        // A failed sync keeps the time, so the next one asks again from there.
        replies.remove("index/lastupdate/");
        // The statistics time is reset to 0, yet the count stays 2: while the data request fails,
        // statistics are not fetched either.
        pref.edit().putLong(PREF_LAST_DB_UPDATE_STATS_DATE, 0).commit();
        last = pref.getLong(PREF_LAST_DB_UPDATE_DATA_DATE, 0);
        sync();
        sync();
        assertEquals(2, requested("lastupdate/" + last + "/app_id/1").size());
        assertEquals(2, requested("statistics/").size());
    }

    @Test
    public void deletionsDisabledVenueAndLimitCounters() throws Exception {
        loadSample();
        // Venue 2 comes back disabled, coupon 6 arrives and is deleted in the same reply, coupon 3
        // gets a limit counter of 5, and event 3's deletion id is given as a string.
        replies.put("index/lastupdate/", json("venues", array(venue(2, 8, "Bar Limmat", 47.37, 8.54).put("disabled", 1)),
                "coupons", array(coupon(6, 1, date(3 * DAY), 10, 0, 0, 0, 0)), "limitedCoupons", array(json("coupon_id", 3, "limit_counter", 5)),
                "deletedCoupons", array(1, 6), "deletedEvents", array("3"), "deletedOffers", array(1), "deletedContests", array(1)).toString());
        sync();
        assertEquals("[null, null, null, null, null, null]", Arrays.asList(db.getCoupon(1), db.getCoupon(6), db.getEvent(3),
                db.getOffer(1), db.getContest(1), db.getVenue(2)).toString());
        assertNotNull(db.getEvent(1));
        for (ILItem item : db.getAllCoupons())
            assertEquals(1, ((CouponItem) item).idVenue);
        assertEquals(5, db.getCoupon(3).getLimitCounter());
    }

    @Test
    public void expiredItemsArePrunedOffline() throws Exception {
        loadSample();
        // Items that expired or ended two days ago are written straight into the database, which
        // accepts them.
        new JSONParser(app).updateDB(json("coupons", array(coupon(7, 1, date(-2 * DAY), 10, 0, 0, 0, 0)),
                "offers", array(offer(3, 1, date(-2 * DAY), 5, 4, 0)),
                "events", array(event(4, 1, date(-3 * DAY), date(-2 * DAY), "no_discount", 0)),
                "contests", array(contest(3, 1, date(-2 * DAY), 0, 0))));
        assertNotNull(db.getCoupon(7));
        // With no active network the sync sends no request, yet still deletes the expired items
        // and keeps current coupon 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sync();
        assertTrue(requests.isEmpty());
        assertEquals("[null, null, null, null]", Arrays.asList(db.getCoupon(7), db.getOffer(3), db.getEvent(4), db.getContest(3)).toString());
        assertNotNull(db.getCoupon(1));
    }

    @Test
    public void viewedAndFavoriteFlagsShowInRowsAndOutlastTheSync() throws Exception {
        loadSample();
        db.setCouponViewed(1);
        db.setContestViewed(1);
        db.setEventViewed(1);
        db.setOfferViewed(1);
        db.addOrRemoveFavoriteCoupon(3, true);
        db.addOrRemoveFavoriteContest(2, true);
        db.addOrRemoveFavoriteEvent(2, true);
        db.addOrRemoveFavoriteOffer(2, true);
        db.addOrRemoveFavoriteVenue(1, true);
        replies.put("index/lastupdate/", sampleData().toString());
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        idle();
        // Menu ids 1 to 4 open the four sections; in each, the only grey row must be the one whose
        // title ends in " 1", the item marked viewed.
        for (int section = 1; section <= 4; section++) {
            shadowOf(main).clickMenuItem(section);
            idle();
            String rows = rows(main).toString();
            assertTrue(rows, rows.matches("[^(]* 1 \\(grey\\)[^(]*"));
        }
        // Menu id 9 shows the favourites, set before the sync, grouped under the Items and Stores
        // headers.
        shadowOf(main).clickMenuItem(9);
        idle();
        assertEquals("[Items, Coupon 3, Contest 2, Event 2, Offer 2, Stores, Caffe Lago]", rows(main).toString());
    }

    /**
     * Title of each adapter row, taking the section header text when a row has no entry title,
     * with " (grey)" appended when its colour is Color.GRAY.
     */
    static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.list_item_entry_title);
            if (title == null)
                title = (TextView) row.findViewById(R.id.list_item_section_text);
            rows.add(title.getText() + (title.getCurrentTextColor() == Color.GRAY ? " (grey)" : ""));
        }
        return rows;
    }
}
