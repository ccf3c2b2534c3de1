/*
 * Gives each Robolectric test a local HTTP server, a database helper rebuilt for that test, and
 * builders for sync-shaped JSON. startServer resets the helper's static instance, swaps the
 * AsyncTask executor, binds the server to a free loopback port, points Global.HTTP_SERVER at it
 * and only then takes a new helper; stopServer stops the server and resets the helper again. Tests
 * fill replies before the code under test calls out, and read requests afterwards through
 * requested. Both collections are touched by the server's handler thread and by the test thread.
 * sampleData builds a whole payload whose expiration times follow the current clock, and
 * loadSample writes it through JSONParser.updateDB.
 */
package ch.ixvevan.ixvevan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.global.Global;
import ch.ixvevan.json.JSONParser;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What every test shares: a server on 127.0.0.1 that Global.HTTP_SERVER points at, answering each
 * path that contains a key of replies with its JSON and logging "METHOD path body"; a fresh
 * database; AsyncTasks whose background part runs at once, so idling the main looper finishes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Uses the default time zone, so date(...) strings are local wall-clock times; the English
     * locale keeps the digits ASCII.
     */
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Milliseconds; HOUR is 3,600,000 and DAY 86,400,000, and both are computed as long because
     * HOUR carries the 1000L.
     */
    static final long HOUR = 3600 * 1000L;
    static final long DAY = 24 * HOUR;

    /**
     * Key is a substring to look for in the request path, value is the body returned with status
     * 200; concurrent because the handler thread reads while the test writes.
     */
    final Map<String, String> replies = new ConcurrentHashMap<String, String>();
    /**
     * One "METHOD rawPath body" line per request, appended on the server's thread.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server;
    DatabaseHelper db;

    @Before
    public void startServer() throws Exception {
        // Runs before getInstance below, so the helper created there belongs to this test's
        // application.
        resetDatabase();
        // The background part of an AsyncTask runs synchronously inside execute; MainActivityTest
        // replaces this with a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back when Global.HTTP_SERVER is set;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on "/" receives every path.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before replying; ByteArrayOutputStream.toString later decodes
            // it with the platform charset.
            in.transferTo(body);
            // The raw path has no query string and keeps percent-encoding, so reply keys must
            // match that form.
            String path = exchange.getRequestURI().getRawPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + body);
            String reply = null;
            // All entries are checked, and when several keys match, the last one in the map's
            // unspecified iteration order wins, so keys should not overlap on any path a test
            // uses.
            for (Map.Entry<String, String> e : replies.entrySet())
                if (path.contains(e.getKey()))
                    reply = e.getValue();
            // No matching key gives a 404 whose body is the text "not found".
            byte[] bytes = (reply == null ? "not found" : reply).getBytes("UTF-8");
            // The exact byte count is sent as the content length; an empty reply gives 0, which
            // HttpServer treats as chunked, and closing the stream then ends an empty body.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            // Closing the response body completes the exchange.
            out.close();
        });
        server.start();
        // Set after start so the bound port is known; every URL the app builds from this static
        // then reaches this server.
        Global.HTTP_SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        // Zero delay: the server stops without waiting for open exchanges.
        server.stop(0);
        // Closes and drops this test's helper so the next test cannot reach a database tied to
        // this application.
        resetDatabase();
    }

    /** The helper is a singleton: each test gets its own, on its own application. */
    static void resetDatabase() throws Exception {
        // Reads the private static field by name; if that field is renamed, this throws
        // NoSuchFieldException and every test fails in setup.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The helper is closed only if one exists; clearing the field afterwards makes the next
        // getInstance build a new one.
        if (instance.get(null) != null)
            ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
    }

    static void idle() {
        // Runs everything queued on the paused main looper, including onPostExecute of tasks whose
        // background already ran inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests whose line contains text. */
    List<String> requested(String text) {
        List<String> found = new ArrayList<String>();
        // Iterating a synchronized list needs its lock held by hand, because the server thread may
        // append during the loop.
        synchronized (requests) {
            for (String r : requests)
                if (r.contains(text))
                    found.add(r);
        }
        return found;
    }

    static String date(long fromNow) {
        // A negative offset gives a past time, e.g. date(-HOUR) for an offer that expired an hour
        // ago.
        return FORMAT.format(new Date(System.currentTimeMillis() + fromNow));
    }

    static JSONObject json(Object... keysAndValues) throws Exception {
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException.
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        return o;
    }

    static JSONArray array(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items)
            a.put(item);
        return a;
    }

    /**
     * Every field except the coordinates and name is derived from id, e.g. venue 2 gets category 2
     * and icon "icon2.png"; twitter is always JSON null.
     */
    static JSONObject venue(int id, int user, String name, double lat, double lng) throws Exception {
        return json("venue_id", id, "user_id", user, "address", "Via Nassa " + id, "venue_category_id", id, "description",
                "About " + name, "email", "info" + id + "@example.com", "facebook", "https://facebook.example/" + id, "icon",
                "icon" + id + ".png", "lat", lat, "lng", lng, "name", name, "phone", "+41 91 000 00 0" + id, "twitter", null,
                "type", "bar", "website", "www.venue" + id + ".example", "zip", "6900", "city_id", 1, "disabled", 0);
    }

    /**
     * percentage is an Integer so null can become JSON null; amount is always 5 and currency CHF.
     */
    static JSONObject coupon(int id, int venue, String expires, Integer percentage, int limit, int electronic, int code, int deal) throws Exception {
        return json("coupon_id", id, "venue_id", venue, "expiration_datetime", expires, "description", "Coupon " + id + " text",
                "deal", deal, "image", "c" + id + ".png", "limit", limit, "electronic", electronic, "name", "Coupon " + id,
                "request_code", code, "currency", "CHF", "amount", 5, "percentage", percentage, "location", null,
                "location_description", null);
    }

    /**
     * Equal price and discounted values describe an offer with no reduction, as offer 2 in
     * sampleData.
     */
    static JSONObject offer(int id, int venue, String expires, double price, double discounted, int deal) throws Exception {
        return json("offer_id", id, "venue_id", venue, "name", "Offer " + id, "expiration_datetime", expires, "description",
                "Offer " + id + " text", "deal", deal, "currency", "EUR", "price", price, "discounted_price", discounted,
                "image", "o" + id + ".png", "location", null, "location_description", null);
    }

    /**
     * date is when the event happens and expires when it ends; discount percentage is fixed at 10.
     */
    static JSONObject event(int id, int venue, String date, String expires, String discountType, int deal) throws Exception {
        return json("event_id", id, "venue_id", venue, "name", "Event " + id, "event_datetime", date, "category_id", 1,
                "expiration_datetime", expires, "description", "Event " + id + " text", "deal", deal, "flyer", "e" + id + ".png",
                "discount_type", discountType, "discount_description", "on drinks", "discount_percentage", 10, "website",
                "www.event.example", "special_guest", "DJ " + id, "location", null, "location_description", null);
    }

    /**
     * Unlike the other builders, a contest always carries a location and location description.
     */
    static JSONObject contest(int id, int venue, String expires, int code, int deal) throws Exception {
        return json("contest_id", id, "venue_id", venue, "expiration_datetime", expires, "name", "Contest " + id,
                "description", "Contest " + id + " text", "deal", deal, "image", "k" + id + ".png", "sponsor", "Sponsor " + id,
                "prize", "Prize " + id, "url", "www.contest.example", "request_code", code, "location", "46.01 8.96",
                "location_description", "On the lake");
    }

    /**
     * Two venues, Lugano (1) and Zurich (2), far apart, with one item of each kind or more:
     * coupon 1 a 20% best deal, 2 a CHF 5 one ending in two hours, 3 a free limited electronic one,
     * 4 a limited one needing registration, 5 a limited electronic one with a code; offer 1
     * reduced, 2 not; event 1 a percentage, 2 none, 3 a free drink; contest 1 without a code, 2
     * with one.
     */
    static JSONObject sampleData() throws Exception {
        // The deal flag is 1 only for coupon 1, offer 1 and contest 1; limitedCoupons gives coupon
        // 3, with a limit of 5, a counter of 2.
        return json("country", array(json("country_id", 1, "name", "Switzerland")),
                "city", array(json("city_id", 1, "country_id", 1, "name", "Lugano")),
                "venues", array(venue(1, 7, "Caffe Lago", 46.0, 8.95), venue(2, 8, "Bar Limmat", 47.37, 8.54)),
                "coupons", array(coupon(1, 1, date(5 * DAY), 20, 0, 0, 0, 1), coupon(2, 1, date(2 * HOUR), null, 0, 0, 0, 0),
                        coupon(3, 1, date(10 * DAY), 100, 5, 1, 0, 0), coupon(4, 2, date(8 * DAY), 50, 3, 0, 0, 0),
                        coupon(5, 2, date(12 * DAY), 30, 4, 1, 1, 0)),
                "limitedCoupons", array(json("coupon_id", 3, "limit_counter", 2)),
                "offers", array(offer(1, 1, date(3 * DAY), 20, 15, 1), offer(2, 2, date(20 * DAY), 10, 10, 0)),
                "events", array(event(1, 1, date(2 * DAY), date(3 * DAY), "happy_hour", 0),
                        event(2, 2, date(4 * DAY), date(5 * DAY), "no_discount", 0),
                        event(3, 1, date(6 * DAY), date(7 * DAY), "free_drink", 0)),
                "contests", array(contest(1, 1, date(9 * DAY), 0, 1), contest(2, 2, date(15 * DAY), 1, 0)));
    }

    /** Loads sampleData into the database as a sync does. */
    void loadSample() throws Exception {
        // Needs the helper reset done in startServer, so it is called from tests only.
        new JSONParser(RuntimeEnvironment.getApplication()).updateDB(sampleData());
    }
}
