/*
 * Keys for SharedPreferences entries, plus the versioned path segment placed between the server
 * base and each endpoint; DownloaderData reads and writes the two sync timestamps.
 */
package ch.ixvevan.global;

public class PreferenceConstant {
	/**
	 * Leading and trailing slashes let callers join server + this + "statistic/" with no extra
	 * separators.
	 */
	public static final String WEB_SERVER_VERSION = "/w-s5/";
	
	public static final String PREF_RATE_APP_STORE = "RateAppStore";
	public static final String PREF_SHARED_APP_ONE_SOCIAL_CHANNEL = "sharedApp";
	public static final String PREF_LIKE_APP_FACEBOOK  = "LikeAppFacebook";
	public static final String PREF_FOLLOW_APP_TWITTER = "FollowAppTwitter";
	
	/**
	 * Epoch milliseconds of the last data sync; when it is missing, 0 is sent as the lastupdate
	 * value.
	 */
	public static final String PREF_LAST_DB_UPDATE_DATA_DATE  = "lastDBUpdateDate";
	/**
	 * Epoch milliseconds of the last statistics fetch, compared against the one-day threshold.
	 */
	public static final String PREF_LAST_DB_UPDATE_STATS_DATE = "lastStatUpdateDate";
	public static final String PREF_LAST_APP_RUN_DATE_LONG = "runDateLong";
	public static final String PREF_NUMBER_OF_APP_RUN = "numRun";
	
	public static final String PREF_USER_FIRST_NAME = "UFirstName";
	public static final String PREF_USER_LAST_NAME = "ULastName";
	public static final String PREF_USER_EMAIL = "UEMail";
	public static final String PREF_USER_BIRTH_DATE = "UBirthDate";
	public static final String PREF_USER_PHONE = "UPhone";
	public static final String PREF_USER_ADDRESS = "UAddress";
	public static final String PREF_USER_CITY = "UCity";
	public static final String PREF_USER_ZIP = "UZIP";
	public static final String PREF_USER_COUNTRY = "Country";
	
	
	
}
