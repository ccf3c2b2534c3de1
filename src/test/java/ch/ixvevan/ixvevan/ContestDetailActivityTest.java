/*
 * Drives the contest detail screen under Robolectric for two contests: contest 1, which needs no
 * code, and contest 2, which needs one. Before each click, the server answer for a path is placed
 * in replies. The tests then read the rules text, the register button, toasts, dialogs, the
 * database and the recorded requests. state() folds the rules text and whether registering is
 * still possible into one string, so each screen state is checked with a single assertion.
 */
package ch.ixvevan.ixvevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.ixvevan.listview.ContestItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContestDetailActivityTest extends ScreenTest {
    /**
     * Footer that every expected rules text ends with, whichever contest or registration state is
     * shown.
     */
    static final String INFO = "\nFor more information: www.promoter.example/contest-rules";

    /**
     * Gives the rules text and appends " | closed" only when the register button is disabled. For
     * example, "Registered" + INFO + " | closed" means the registration went through and cannot be
     * repeated.
     */
    static String state(ContestDetailActivity a) {
        return text(a, R.id.text_contest_rules_description) + (a.findViewById(R.id.button_register).isEnabled() ? "" : " | closed");
    }

    @Test
    public void contestFromListShowsRulesShareAndMenu() throws Exception {
        JSONObject data = sampleData();
        // Reaches the screen by tapping the contest 1 row of list section 2, so the list's tap
        // wiring is exercised too.
        ContestDetailActivity a = fromList(data, 2, ContestDetailActivity.class, row -> row instanceof ContestItem && ((ContestItem) row).idContest == 1);
        String expires = data.getJSONArray("contests").getJSONObject(0).getString("expiration_datetime");
        assertEquals(expires, text(a, R.id.text_date_contest));
        assertEquals("This contest needs no code.\nYou are not registered yet.\nYou can register only once." + INFO, state(a));
        assertEquals("Contest by Sponsor 1 Prize 1 until " + shortDate(expires), share(a));
        favouriteMapVenue(a, "contest", 1, () -> db.getContest(1).isFavorite(), 1, "geo:46.01,8.96?q=46.01%2C8.96");
    }

    @Test
    public void registeringWithoutACodeClosesTheContest() throws Exception {
        loadSample();
        replies.put("registration/", "{\"result\":\"ok\"}");
        // Contest 1 is opened directly by id with the registration reply already set, so the
        // form's submission succeeds.
        ContestDetailActivity a = open(ContestDetailActivity.class, "CONTEST_ID", 1);
        click(a, R.id.button_register);
        Intent form = register(a);
        assertEquals(1, form.getIntExtra("CONTEST_ID", 0));
        // No CODE extra is passed because contest 1 needs no code; the form goes straight to
        // registration.
        assertFalse(form.hasExtra("CODE"));
        assertEquals("Registered" + INFO + " | closed", state(a));
        assertEquals("Registration completed", ShadowToast.getTextOfLatestToast());
        // A successful registration also makes the contest a favourite.
        assertTrue(db.getContest(1).isFavorite());
        assertTrue(stat(0, "contest", 1, 1));
        // A freshly opened screen shows the same closed state, so it is read back from stored data
        // and not only kept in the first screen's views.
        assertEquals("Registered" + INFO + " | closed", state(open(ContestDetailActivity.class, "CONTEST_ID", 1)));
    }

    @Test
    public void registeringWithACodeChecksItAndCountsEachTime() throws Exception {
        loadSample();
        replies.put("registration/", "{\"result\":\"ok\"}");
        ContestDetailActivity a = open(ContestDetailActivity.class, "CONTEST_ID", 2);
        // The %s slot takes the registration line, which changes from "not registered" to a count
        // of sign-ups.
        String rules = "This contest is activated by a code.\n%s\nEvery new code increases your chance of winning." + INFO;
        assertEquals(String.format(rules, "You are not registered yet."), state(a));
        // The check must answer wrong_code before the click, so no registration form may start.
        replies.put("check-code/", "{\"result\":\"wrong_code\"}");
        click(a, R.id.button_register);
        enterCode("K 1");
        assertEquals("Wrong code", dialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        replies.put("check-code/", "{\"result\":\"ok\"}");
        // Two accepted rounds with the same code: the line changes from "1 time" to "2 times", so
        // the code can be reused and each registration counts.
        for (int n = 1; n <= 2; n++) {
            click(a, R.id.button_register);
            enterCode("K 1");
            assertEquals("K 1", register(a).getStringExtra("CODE"));
            assertEquals(String.format(rules, "You signed up " + n + (n == 1 ? " time" : " times")), state(a));
        }
        // Three checks are expected: one rejected and two accepted. The space in "K 1" is sent as
        // %20 in the path.
        assertEquals(3, requested("GET /w-s5/check-code/type/Contest/id/2/app_id/1/code/K%201 ").size());
        // Index 1 is the second registration POST; its body carries the lower-case type, the id
        // and the code.
        assertTrue(requested("POST /w-s5/registration/ ").get(1).contains("\"type\":\"contest\",\"id\":2,\"code\":\"K 1\""));
    }
}
