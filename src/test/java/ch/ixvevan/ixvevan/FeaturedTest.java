/*
 * Tests the main screen's list sections. These are featured (0), the type lists 1 to 5 grouped
 * under day headers, this week (6) and next week (7). The tests also cover tap and long-press
 * navigation and reloading after a detail screen returns RESULT_OK. The static helpers open
 * MainActivity at a section, render rows as short codes, read row views, fake a long-press menu
 * item and check the next started activity; FavoritesTest reuses them. Server data is placed in
 * replies under index/lastupdate/ before the screen opens. Dates are built relative to now, so the
 * groupings follow the clock when the tests run.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvevan.listview.ContestItem;
import ch.ixvevan.listview.CouponItem;
import ch.ixvevan.listview.EventItem;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.OfferItem;
import ch.ixvevan.listview.SectionItem;
import ch.ixvevan.listview.VenueItem;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class FeaturedTest extends Harness {

    static MainActivity open(int section) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains whatever activities the screen started while launching, so opened() later sees
        // only those started by the test.
        while (shadowOf(a).getNextStartedActivity() != null)
            ;
        // The section number is used as the menu item id.
        shadowOf(a).clickMenuItem(section);
        // Lets queued work finish so the list is filled before it is read.
        idle();
        return a;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** [header], c/o/e/k/v + id, or the row's class. */
    static String rows(ListView l) {
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < l.getAdapter().getCount(); p++) {
            ILItem i = (ILItem) l.getAdapter().getItem(p);
            s.append(' ').append(i instanceof SectionItem ? "[" + ((SectionItem) i).getTitle() + "]"
                    : i instanceof CouponItem ? "c" + ((CouponItem) i).idCoupon
                    : i instanceof OfferItem ? "o" + ((OfferItem) i).idOffer
                    : i instanceof EventItem ? "e" + ((EventItem) i).idEvent
                    : i instanceof ContestItem ? "k" + ((ContestItem) i).idContest
                    : i instanceof VenueItem ? "v" + ((VenueItem) i).idVenue : i.getClass().getSimpleName());
        }
        // Drops the leading space added before the first row; an empty adapter gives "".
        return s.toString().trim();
    }

    static TextView view(ListView l, int position, int id) {
        // Builds the row view fresh with no recycled view, so it reflects the current item state.
        return (TextView) l.getAdapter().getView(position, null, l).findViewById(id);
    }

    static MenuItem longPress(int id, int position) {
        // Only the position matters to callers here; the target view is null and the id 0.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    static Intent opened(Activity a, Class<?> screen, String key, int id) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Reports "nothing" when no activity was started, so the assertion fails with a message
        // before the extra is read.
        assertEquals(screen.getName(), i == null ? "nothing" : i.getComponent().getClassName());
        assertEquals(id, i.getIntExtra(key, -1));
        return i;
    }

    static String day(Date d) {
        // Medium date in the default locale, in brackets, as the day headers are expected to
        // render.
        return "[" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(d) + "]";
    }

    static Date at(int days, int hour) {
        // Today plus days, at hour:00:00 in the default time zone.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    static String f(Date d) {
        return FORMAT.format(d);
    }

    @Test
    public void featuredGroupsUnderHeadersOrTheEmptyRow() throws Exception {
        MainActivity a = open(0);
        assertEquals("EmptyItem", rows(list(a)));
        assertEquals("Nothing to show here yet", view(list(a), 0, R.id.list_item_entry_title).getText().toString());
        // The first open had no data and showed the empty row. Sample data and a statistics reply
        // ranking coupon 4 are now queued for the next open.
        replies.put("index/lastupdate/", sampleData().toString());
        replies.put("statistics/app_id/", "{\"coupons\":[{\"coupon_id\":4,\"total\":9}]}");
        String r = rows(list(open(0)));
        assertTrue(r, r.startsWith("[Best deals] c1 k1 o1 [Users' favorites] c4 "));
        assertTrue(r, r.contains(" [Ending today] c2 [Just created] "));
        // Splitting on spaces turns the "[Just created]" header into two pieces, so subtracting 2
        // leaves the 12 rows under it.
        assertEquals(r, 12, r.substring(r.indexOf("[Just created]")).split(" ").length - 2);
    }

    @Test
    public void typeListsUnderDayHeadersAndEndingTodayByType() throws Exception {
        // c9, k9, e9 and o9 fall within a few hours of now, so each type list starts with today's
        // header. Section 5, ending today, shows exactly these four.
        Date c9 = new Date(System.currentTimeMillis() + 2 * HOUR), k9 = new Date(c9.getTime() + HOUR);
        Date e9 = new Date(c9.getTime() - HOUR), o9 = new Date(c9.getTime() + 3 * HOUR);
        Date d2 = at(2, 10), d3 = at(3, 9), d4 = at(4, 12);
        replies.put("index/lastupdate/", json("venues", array(venue(1, 7, "Caffe Lago", 46.0, 8.95)),
                "coupons", array(coupon(1, 1, f(at(2, 18)), 20, 0, 0, 0, 0), coupon(2, 1, f(d2), 20, 0, 0, 0, 0),
                        coupon(3, 1, f(d3), 20, 0, 0, 0, 0), coupon(9, 1, f(c9), 20, 0, 0, 0, 0)),
                "contests", array(contest(1, 1, f(d4), 0, 0), contest(2, 1, f(at(2, 12)), 0, 0), contest(9, 1, f(k9), 0, 0)),
                "events", array(event(1, 1, f(at(3, 20)), f(d4), "no_discount", 0), event(2, 1, f(d3), f(d4), "no_discount", 0),
                        event(9, 1, f(e9), f(new Date(e9.getTime() + 3 * HOUR)), "no_discount", 0)),
                "offers", array(offer(1, 1, f(d4), 9, 9, 0), offer(9, 1, f(o9), 9, 9, 0))).toString());
        // Rows of one day are in time order, so c2 at 10:00 comes before c1 at 18:00. The five
        // strings match sections 1 to 5 in turn.
        String[] expected = {day(c9) + " c9 " + day(d2) + " c2 c1 " + day(d3) + " c3",
                day(k9) + " k9 " + day(d2) + " k2 " + day(d4) + " k1",
                day(e9) + " e9 " + day(d3) + " e2 e1", day(o9) + " o9 " + day(d4) + " o1",
                "[Coupons] c9 [Contests] k9 [Events] e9 [Offers] o9"};
        MainActivity a = open(1);
        for (int section = 1; section <= 5; section++) {
            shadowOf(a).clickMenuItem(section);
            idle();
            assertEquals(expected[section - 1], rows(list(a)));
        }
    }

    /** Week bounds by the locale's first day; an item on the last second or first instant of a week is in it. */
    @Test
    public void thisWeekAndNextWeek() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Steps back to the locale's first weekday at midnight, then seven days on to the start of
        // next week.
        while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek())
            c.add(Calendar.DATE, -1);
        c.add(Calendar.DATE, 7);
        // lastOfThis is one second before next week begins, so it must still count in this week.
        Date next = c.getTime(), lastOfThis = new Date(next.getTime() - 1000);
        c.add(Calendar.DATE, 2);
        // k1 is midday two days into next week. after is the start of the week following, which
        // must fall outside next week, one second after lastOfNext.
        Date k1 = new Date(c.getTimeInMillis() + 12 * HOUR);
        c.add(Calendar.DATE, 5);
        Date after = c.getTime(), lastOfNext = new Date(after.getTime() - 1000);
        replies.put("index/lastupdate/", json("venues", array(venue(1, 7, "Caffe Lago", 46.0, 8.95)),
                "coupons", array(coupon(1, 1, f(lastOfThis), 20, 0, 0, 0, 0)),
                "offers", array(offer(1, 1, f(next), 9, 9, 0), offer(2, 1, f(lastOfNext), 9, 9, 0)),
                "contests", array(contest(1, 1, f(k1), 0, 0)),
                "events", array(event(1, 1, f(after), f(new Date(after.getTime() + DAY)), "no_discount", 0))).toString());
        MainActivity a = open(6);
        assertEquals(day(lastOfThis) + " c1", rows(list(a)));
        shadowOf(a).clickMenuItem(7);
        idle();
        assertEquals(day(next) + " o1 " + day(k1) + " k1 " + day(lastOfNext) + " o2", rows(list(a)));
    }

    /** Monday-first weeks in Zurich: a clock change's Sunday is in its week, the Monday after is not. */
    @Test
    @SuppressWarnings("unchecked")
    public void weekBoundsHoldAcrossClockChanges() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            Method week = FeaturedFragment.class.getDeclaredMethod("getDatesForWeek", Date.class);
            week.setAccessible(true);
            SimpleDateFormat p = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Each triple is a midweek moment, 23:30 on that week's Sunday, and 00:30 on the
            // following Monday, in a week where the clocks change.
            for (String[] w : new String[][] {{"2026-03-25 12:00", "2026-03-29 23:30", "2026-03-30 00:30"},
                    {"2026-10-21 12:00", "2026-10-25 23:30", "2026-10-26 00:30"}}) {
                // getDatesForWeek is private, so it is reached by reflection; element 1 is the end
                // of the week holding the given date.
                Date end = ((List<Date>) week.invoke(new FeaturedFragment(), p.parse(w[0]))).get(1);
                assertTrue(w[1], p.parse(w[1]).before(end));
                assertTrue(w[2], !p.parse(w[2]).before(end));
            }
        } finally {
            // Defaults are restored even on failure, so later tests keep the original locale and
            // zone.
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tapLongPressAndReloadOnResultOk() throws Exception {
        loadSample();
        // Sections 2 to 4 are contests, events and offers. Row 1 sits just below the first day
        // header and holds item 1.
        Class<?>[] screens = {ContestDetailActivity.class, EventDetailActivity.class, OfferDetailActivity.class};
        MainActivity a = open(2);
        for (int section = 2; section <= 4; section++) {
            shadowOf(a).clickMenuItem(section);
            idle();
            shadowOf(list(a)).performItemClick(1);
            opened(a, screens[section - 2], new String[] {"CONTEST_ID", "EVENT_ID", "OFFER_ID"}[section - 2], 1);
        }
        shadowOf(a).clickMenuItem(1);
        idle();
        ListView l = list(a);
        // In the coupon section, row 1 is coupon 2 and row 3 is coupon 1.
        assertEquals("Coupon 2", view(l, 1, R.id.list_item_entry_title).getText().toString());
        FeaturedFragment f = (FeaturedFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        // Long-press on row 3: the detail action opens coupon 1 and the venue action opens its
        // venue with an empty title.
        f.onContextItemSelected(longPress(R.id.action_detail, 3));
        opened(a, CouponDetailActivity.class, "COUPON_ID", 1);
        f.onContextItemSelected(longPress(R.id.action_venue, 3));
        assertEquals("", opened(a, VenueProfile.class, "VENUE_ID", 1).getStringExtra("EXTRA_TITLE"));
        // With the first fragment marked not visible and an offers fragment added, the activity's
        // context menu selection at position 1 opens offer 1. The offers fragment is then removed.
        f.setUserVisibleHint(false);
        FeaturedFragment offers = FeaturedFragment.newInstance(4);
        a.getSupportFragmentManager().beginTransaction().add(R.id.container, offers).commitNow();
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, longPress(R.id.action_detail, 1));
        opened(a, OfferDetailActivity.class, "OFFER_ID", 1);
        a.getSupportFragmentManager().beginTransaction().remove(offers).commitNow();

        shadowOf(l).performItemClick(1);
        Intent i = opened(a, CouponDetailActivity.class, "COUPON_ID", 2);
        // Title is black before the visit. Finishing the detail yields RESULT_OK, and feeding that
        // back reloads the list: coupon 2 turns grey while unvisited coupon 1 stays black.
        assertEquals(Color.BLACK, view(l, 1, R.id.list_item_entry_title).getCurrentTextColor());
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, i).setup().get();
        detail.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        idle();
        assertEquals(Color.GRAY, view(l, 1, R.id.list_item_entry_title).getCurrentTextColor());
        assertEquals(Color.BLACK, view(l, 3, R.id.list_item_entry_title).getCurrentTextColor());
    }
}
