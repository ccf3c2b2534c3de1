/*
 * Runs a first launch with AsyncTask background work queued instead of run inline, then drains the
 * queue. It checks the sync requests, what the database keeps and the rows shown afterwards. A
 * second launch then checks which requests repeat.
 */
package ch.ixvevan.ixvevan;

import static ch.ixvevan.ixvevan.FeaturedTest.list;
import static ch.ixvevan.ixvevan.FeaturedTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainActivityTest extends Harness {

    @Test
    public void launchSyncsAndShowsFeatured() throws Exception {
        List<Runnable> background = new ArrayList<Runnable>();
        // Replaces Harness's inline executor, so the first screen is read before any sync has run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The payload keeps offer 1 and adds offer 3, which expired an hour ago; after the sync
        // the database has no offer 3.
        replies.put("index/lastupdate/", sampleData().put("offers", array(offer(1, 1, date(3 * DAY), 20, 15, 1),
                offer(3, 1, date(-HOUR), 9, 9, 1))).toString());
        replies.put("statistics/app_id/", "{\"coupons\":[{\"coupon_id\":2,\"total\":9}]}");
        replies.put("statistic/", "{}");
        // A usage recorded a day ago; the drain is expected to POST it with type Coupon and idType
        // 1.
        db.addStatisticUsage("Coupon", 1, date(-DAY), 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("EmptyItem", rows(list(activity)));
        // A task may queue another from its result, so each run is followed by idle to deliver
        // onPostExecute, until nothing is left.
        while (!background.isEmpty()) {
            background.remove(0).run();
            idle();
        }
        assertEquals(1, requested("GET /w-s5/index/lastupdate/0/app_id/1").size());
        assertEquals(1, requested("GET /w-s5/statistics/app_id/1").size());
        assertEquals(1, requested("POST /w-s5/statistic/ {\"data\":[{\"type\":\"Coupon\",\"idType\":1").size());
        assertEquals(5, db.getAllCoupons().size());
        assertNull(db.getOffer(3));
        String r = rows(list(activity));
        assertTrue(r, r.startsWith("[Best deals] c1 k1 o1 [Users' favorites] c2 "));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the first queued task of the second launch runs: it makes the second lastupdate
        // request, which no longer ends in 0, and statistics is not asked again.
        background.remove(0).run();
        assertEquals(2, requested("GET /w-s5/index/lastupdate/").size());
        assertEquals(1, requested("GET /w-s5/index/lastupdate/0/").size());
        assertEquals(1, requested("statistics/app_id/").size());
    }
}
