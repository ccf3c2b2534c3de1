/*
 * Checks that a statistic whose send fails stays in the database and is resent by later syncs
 * until the server answers.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StatisticsTest extends Harness {

    /**
     * Statistics still stored in the database, as the array under "data".
     */
    JSONArray stored() throws Exception {
        return db.getAllStatisticUsage(null).toJsonObject().getJSONArray("data");
    }

    void launch() {
        buildActivity(MainActivity.class).setup();
        idle();
    }

    @Test
    public void failedSendIsStoredAndGoesWithTheNextSyncs() throws Exception {
        loadSample();
        VenueProfile profile = buildActivity(VenueProfile.class, new Intent(RuntimeEnvironment.getApplication(),
                VenueProfile.class).putExtra("EXTRA_TITLE", "").putExtra("VENUE_ID", 1)).setup().get();
        idle();
        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        idle();
        assertEquals(1, requested("POST /w-s5/statistic/").size());
        assertEquals(1, stored().length());
        assertEquals("venue 1 1", stored().getJSONObject(0).getString("type") + " " + stored().getJSONObject(0).getInt("idType")
                + " " + stored().getJSONObject(0).getInt("action"));

        // Only the sync reply is served, so the launch resends the stored row, the post gets no
        // reply and the row stays.
        replies.put("index/lastupdate/", "{}");
        launch();
        assertEquals(2, requested("POST /w-s5/statistic/").size());
        assertEquals(1, stored().length());

        // With a statistic reply, the third post carries the stored venue row and the store
        // empties; a further launch posts nothing.
        replies.put("statistic/", "{}");
        launch();
        assertEquals(3, requested("POST /w-s5/statistic/ {\"data\":[{\"type\":\"venue\",\"idType\":1,").size());
        assertEquals(0, stored().length());
        launch();
        assertEquals(3, requested("POST /w-s5/statistic/").size());
    }
}
