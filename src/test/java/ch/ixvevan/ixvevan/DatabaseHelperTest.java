/*
 * Checks DatabaseHelper queries over synced data and its upgrade from older schema versions. The
 * first test adds cities, venues and coupons through JSONParser.updateDB on top of the sample. It
 * then compares the best-partner list, the per-city venue counts and the per-category venue and
 * item counts. The second test rebuilds each old schema from the current one by dropping columns,
 * stores one stats row and sets SQLite's user_version. It then reopens through getInstance, so the
 * upgrade must keep the row and restore every dropped column.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.ixvevan.database.City;
import ch.ixvevan.database.Coupon;
import ch.ixvevan.database.DatabaseHelper;
import ch.ixvevan.json.JSONParser;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.VenueItem;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseHelperTest extends Harness {
    /**
     * Application context used for the parser and for locating the database file.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bestPartnersCitiesAndCategoryCounts() throws Exception {
        loadSample();
        // Venue 3 lies in city 2 and category 1 with two new coupons. Venue 4 gets one coupon and
        // no city. City 3 gets no venue.
        new JSONParser(app).updateDB(json("city", array(json("city_id", 2, "country_id", 1, "name", "Bern"),
                        json("city_id", 3, "country_id", 1, "name", "Aarau")),
                "venues", array(venue(3, 9, "Osteria", 46.1, 8.9).put("city_id", 2).put("venue_category_id", 1),
                        venue(4, 9, "Kiosk", 46.2, 8.9)),
                "coupons", array(coupon(6, 3, date(4 * DAY), 10, 0, 0, 0, 0), coupon(7, 3, date(4 * DAY), 10, 0, 0, 0, 0),
                        coupon(8, 4, date(4 * DAY), 10, 0, 0, 0, 0))));

        String partners = "";
        for (ILItem item : db.getBestPartners())
            partners += ((VenueItem) item).title + " " + ((VenueItem) item).subtitle + ", ";
        // Expected partners in falling item count: 7, 5, then 2.
        assertEquals("Caffe Lago 7 Items, Bar Limmat 5 Items, Osteria 2 Items, ", partners);
        String cities = "";
        for (City city : db.getAllCities())
            cities += city.name + " " + city.numberOfVenues + ", ";
        // City 3, which has no venue, does not appear.
        assertEquals("Bern 1, Lugano 3, ", cities);
        // Keys are category ids; values are counts for that category.
        assertEquals(Map.of(1, 2, 2, 1, 4, 1), db.getNumberOfVenueForCategories());
        assertEquals(Map.of(1, 9, 2, 5, 4, 1), db.getNumberOfItemsForCategories());
    }

    @Test
    public void upgradesVersionOneTwoAndThree() throws Exception {
        // Each entry is "table column". v3 columns are dropped for every version, v2 columns also
        // for versions below 3, and v1 columns only for version 1.
        String v3 = "coupon amount,coupon currency,coupon viewed,event viewed,offer viewed,contest viewed";
        String v2 = ",coupon name,coupon code_required,contest code_required";
        String v1 = ",event latitude,event longitude,event location_description,coupon latitude,coupon longitude,"
                + "coupon location_description,coupon electronic,offer latitude,offer longitude,offer location_description";
        for (int version = 1; version <= 3; version++) {
            resetDatabase();
            File file = app.getDatabasePath("ixvevan.db");
            SQLiteDatabase.deleteDatabase(file);
            // The databases directory may not exist yet in a fresh Robolectric sandbox.
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // The old schema is the current one without the columns each later version added.
            db.onCreate(old);
            for (String column : (v3 + (version < 3 ? v2 : "") + (version < 2 ? v1 : "")).split(","))
                if (version > 1 || !column.startsWith("contest"))
                    old.execSQL("ALTER TABLE " + column.replace(" ", " DROP COLUMN "));
            if (version == 1)
                old.execSQL("DROP TABLE contest");
            // A stats row that must still be readable after the upgrade.
            old.execSQL("INSERT INTO stats(action, date, type_id, type) VALUES (3, '2020-01-02 10:00:00', 4, 'coupon')");
            // SQLiteOpenHelper compares user_version with the current version to decide whether to
            // run onUpgrade.
            old.execSQL("PRAGMA user_version = " + version);
            old.close();

            db = DatabaseHelper.getInstance(app);
            String v = "version " + version;
            // The version string prefixes each failure message, so a failure names the schema it
            // came from.
            assertEquals(v, 1, db.getAllStatisticUsage(null).toJsonObject().getJSONArray("data").length());
            loadSample();
            Coupon coupon = db.getCoupon(5);
            // Name, currency, amount and latitude live in columns that older versions lacked, so
            // these values prove the columns were added back and filled by the sync.
            assertEquals(v, "Coupon 5 CHF 5.0 47.37", coupon.getName() + " " + coupon.getCurrency() + " " + coupon.getAmount() + " " + coupon.getLatitude());
            assertTrue(v, coupon.getElectronic() && coupon.getCodeRequired() && db.getContest(2).getCodeRequired());
            assertEquals(v, "46.0 46.0", db.getEvent(1).getLatitude() + " " + db.getOffer(1).getLatitude());
            db.setCouponViewed(5);
            db.setOfferViewed(1);
            db.setEventViewed(1);
            db.setContestViewed(2);
            // The viewed flags use columns added in the newest step, so setting and reading them
            // checks that step for each start version.
            assertTrue(v, db.getCoupon(5).isViewed() && db.getOffer(1).isViewed() && db.getEvent(1).isViewed() && db.getContest(2).isViewed());
        }
    }
}
