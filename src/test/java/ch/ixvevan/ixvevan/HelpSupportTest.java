/*
 * Checks the rows of the fragment in R.id.container on the screen reached by
 * FeaturedTest.open(10). Four rows start mail intents wrapped in a chooser, one starts a text
 * share, and one starts a plain VIEW. Two more start VIEW intents whose link depends on which
 * intents can be resolved. handles registers a fake activity for one exact VIEW intent in the
 * shadow package manager. clickView taps a row and returns the data of the VIEW intent it started.
 */
package ch.ixvevan.ixvevan;

import static ch.ixvevan.ixvevan.FeaturedTest.list;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class HelpSupportTest extends Harness {

    /**
     * Only an intent with this action and exactly this data resolves; the package name is built
     * from the scheme, e.g. "app.for.https".
     */
    static void handles(String uri) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "app.for." + Uri.parse(uri).getScheme();
        app.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), app);
    }

    static String clickView(MainActivity a, int position) {
        // getNextStartedActivity below takes the intent off the queue, so each call sees only what
        // this click started.
        shadowOf(list(a)).performItemClick(position);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void mailShareWebTwitterAndFacebookRowsStartTheirIntents() throws Exception {
        MainActivity a = FeaturedTest.open(10);
        Fragment help = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment is detached and attached again with commitNow, which applies each step at
        // once, so its view is rebuilt before the list is read.
        a.getSupportFragmentManager().beginTransaction().detach(help).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(help).commitNow();
        ListView l = list(a);
        // 11 rows: positions 1 to 4 send mail, 6 shares, 8 opens the web page, 9 and 10 open the
        // two social links; 0, 5 and 7 are not clicked.
        assertEquals(11, l.getAdapter().getCount());
        ShadowActivity s = shadowOf(a);
        String[] subjects = {"Feedback", "Bug Android", "Feature Android", "Become a partner request"};
        // Row p is expected to use subjects[p - 1]; only row 4 goes to the commercial address.
        for (int p = 1; p <= 4; p++) {
            shadowOf(l).performItemClick(p);
            Intent chooser = s.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The mail intent travels inside the chooser as EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("message/rfc822", mail.getType());
            assertEquals(subjects[p - 1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(p == 4 ? "commercial@mail.example" : "info@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
        shadowOf(l).performItemClick(6);
        Intent share = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Local deals near you: http://play.google.com/store/apps/details?id=ch.ixvevan.ixvevan",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://www.app.example", clickView(a, 8));

        // From here, starting an activity that nothing resolves throws, so the handles calls
        // decide which links rows 9 and 10 can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles("https://twitter.com/example_account");
        handles("https://www.facebook.com/example_page/100000000000000");
        // With only the https links resolvable, rows 9 and 10 open those.
        assertEquals("https://twitter.com/example_account", clickView(a, 9));
        assertEquals("https://www.facebook.com/example_page/100000000000000", clickView(a, 10));
        handles("twitter://user?id=1000000000");
        handles("fb://profile/100000000000000");
        // Once the app-scheme links resolve as well, the same rows are expected to open them
        // instead.
        assertEquals("twitter://user?id=1000000000", clickView(a, 9));
        assertEquals("fb://profile/100000000000000", clickView(a, 10));
    }
}
