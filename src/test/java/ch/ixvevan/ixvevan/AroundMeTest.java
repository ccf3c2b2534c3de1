/*
 * Tests the around me section in three location states: providers off, network on with no fix, and
 * a simulated fix at venue 1's coordinates. It stubs the "index/lastupdate/" reply with two venues
 * and items, some with a location of their own, and expects only coupon 1, offer 1, event 1 and
 * contest 1 to be listed. It then checks a row click, two context menu actions and a returned
 * detail result.
 */
package ch.ixvevan.ixvevan;

import static ch.ixvevan.ixvevan.FeaturedTest.list;
import static ch.ixvevan.ixvevan.FeaturedTest.longPress;
import static ch.ixvevan.ixvevan.FeaturedTest.opened;
import static ch.ixvevan.ixvevan.FeaturedTest.rows;
import static ch.ixvevan.ixvevan.FeaturedTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class AroundMeTest extends Harness {

    /**
     * location is "latitude longitude" separated by a space, as the items below use it.
     */
    static JSONObject at(JSONObject item, String location) throws Exception {
        return item.put("location", location).put("location_description", "here");
    }

    /**
     * GPS is always off; the network provider is on or off according to network, with last as its
     * last known fix.
     */
    static void locations(boolean network, Location last) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
    }

    static String emptyText(Activity a) {
        return ((TextView) a.findViewById(android.R.id.empty)).getText().toString();
    }

    @Test
    public void itemsWithin30kmNearestFirstOrTheLocationText() throws Exception {
        // Seen from 46.0 8.95, coupon 1 lies 0.25° of latitude north, about 28 km, and coupon 2
        // lies 0.28°, about 31 km, so only coupon 1 is within 30 km; offer 2 and the contest carry
        // no location of their own.
        replies.put("index/lastupdate/", json("venues", array(venue(1, 7, "Caffe Lago", 46.0, 8.95), venue(2, 8, "Bar Limmat", 47.37, 8.54)),
                "coupons", array(at(coupon(1, 1, date(5 * DAY), 20, 0, 0, 0, 0), "46.25 8.95"),
                        at(coupon(2, 1, date(5 * DAY), 20, 0, 0, 0, 0), "46.28 8.95")),
                "offers", array(at(offer(1, 1, date(3 * DAY), 9, 9, 0), "46.0 9.0"), offer(2, 2, date(3 * DAY), 9, 9, 0)),
                "events", array(at(event(1, 1, date(DAY), date(2 * DAY), "no_discount", 0), "46.1 8.95")),
                "contests", array(contest(1, 1, date(9 * DAY), 0, 0))).toString());
        // With no enabled provider, the section is expected to show no rows and the services-off
        // text.
        locations(false, null);
        // Index 8 is the around me section in MainActivity.
        MainActivity a = FeaturedTest.open(8);
        assertEquals("", rows(list(a)));
        assertEquals("Location services are off: turn them on to see what is around you", emptyText(a));
        // Network on but no last known fix, so the section is expected to wait for an update.
        locations(true, null);
        shadowOf(a).clickMenuItem(8);
        idle();
        assertEquals("Acquiring your location…", emptyText(a));
        Location lugano = new Location(LocationManager.NETWORK_PROVIDER);
        lugano.setLatitude(46.0);
        lugano.setLongitude(8.95);
        // The simulated fix is at venue 1's coordinates.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lugano);
        idle();
        assertEquals("k1 o1 e1 c1", rows(list(a)));
        // With the fix now known as the last location, reopening the section is expected to list
        // the same rows without another update.
        locations(true, lugano);
        shadowOf(a).clickMenuItem(8);
        idle();
        assertEquals("k1 o1 e1 c1", rows(list(a)));

        shadowOf(list(a)).performItemClick(3);
        Intent i = opened(a, CouponDetailActivity.class, "COUPON_ID", 1);
        // The first child fragment of the container's fragment receives the context menu actions
        // directly.
        Fragment page = a.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments().get(0);
        page.onContextItemSelected(longPress(R.id.action_detail, 0));
        opened(a, ContestDetailActivity.class, "CONTEST_ID", 1);
        page.onContextItemSelected(longPress(R.id.action_venue, 1));
        opened(a, VenueProfile.class, "VENUE_ID", 1);
        // Runs the detail activity with the same intent and hands its result back, as a finished
        // registration would.
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, i).setup().get();
        detail.finish();
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        idle();
        // After RESULT_OK, the coupon row's title is expected in gray.
        assertEquals(Color.GRAY, view(list(a), 3, R.id.list_item_entry_title).getCurrentTextColor());
    }
}
