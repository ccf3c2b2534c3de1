/*
 * Application-wide settings: the server base and app id that build every request URL, push and
 * analytics keys, contact and social links, and preference names.
 */
package ch.ixvevan.global;

public class Global {
	/**
	 * Not final, so it can be reassigned; it prefixes every sync, statistics and upload URL,
	 * followed by PreferenceConstant.WEB_SERVER_VERSION.
	 */
	public static String HTTP_SERVER = "https://admin.sample-app.example";
	/**
	 * Sent as the app_id path value in both sync URLs.
	 */
	public static int APP_ID = 1;
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	
	
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	

	public static final String EMAIL_ADDRESS = "info@sample-app.example";
	public static final String EMAIL_ADDRESS_COMMERCIAL = "commercial@sample-app.example";

	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
	public static final String PROPERTY_REG_ID = "registration_id";

	public static final String FACEBOOK_APP = "fb://profile/100000000000000";
	public static final String FACEBOOK_LINK = "https://www.facebook.com/sampleapp/100000000000000";
	
	public static final String TWITTER_APP = "twitter://user?id=1000000000";
	public static final String TWITTER_LINK = "https://twitter.com/sampleapp";


	/**
	 * preferences
	 */
	public static final String PREFERENCES_NAME = "com.unattimograffiti.graffiti";
	
	
	
	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String EXTRA_MESSAGE = "message";	   
}
