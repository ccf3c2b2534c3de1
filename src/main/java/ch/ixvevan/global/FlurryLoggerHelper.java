package ch.ixvevan.global;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the social actions that several screens offer, each as a timed Flurry event with the link
 * that was opened.
 */
public class FlurryLoggerHelper {

    public static void logFollowTwitterApp(String link) {
        logLink("Follow_Twitter_App", link);
    }

    public static void logLikeFacebookApp(String link) {
        logLink("Like_Facebook_App", link);
    }

    public static void logRateApp(String link) {
        logLink("Rate_App", link);
    }

    private static void logLink(String event, String link) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("link", link);
        FlurryAgent.logEvent(event, articleParams, true);
    }
}
