/*
 * Typed getters and setters over one private SharedPreferences file, grouped into user profile,
 * conference details, app state and session rating. Every write goes through apply(), so reads see
 * it at once while the disk write happens in the background. Missing values fall back to fixed
 * defaults: "" or null for text, false for flags and 0 for numbers, apart from the special
 * defaults noted where they apply. Values saved together, such as the user object or the
 * conference details, go through one editor and so change as one set.
 */
package com.rallelin.wiroc.Util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's stored user, conference and state values, all in the "conferenceAppPref" file.
 */
public class UserDataPreferences {

	/**
	 * This is the only file the class reads and writes; MODE_PRIVATE keeps it to this app.
	 */
	private static final String PREF_NAME = "conferenceAppPref";

	/**
	 * Names a separate preferences file, which this class never opens.
	 */
	public static final String LOCATION_PREF_NAME = "locationPref";

	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String USER_CELL = "user_cell";
	private static final String USER_CELL2 = "user_cell2";
	private static final String USER_EMAIL = "user_email";
	private static final String USER_REG_ID = "user_reg_id";
	private static final String USER_CITY = "user_city";
	private static final String USER_IMAGE = "user_image";
	private static final String IS_AUTHENTICATED = "is_authenticated";
	private static final String IS_MEMBER = "is_member";
	private static final String REQ_AS_MEMBER = "req_as_member";
	private static final String MEMBER_UPDATED = "member_updated";
	private static final String LOGGED_IN = "logged_in";

	private static final String CONFERENCE_ID = "conference_id";
	private static final String CONFERENCE_TITLE = "conference_title";
	private static final String CONFERENCE_SUB_TITLE = "conference_sub_title";
	private static final String CONFERENCE_START_DATE = "conference_start_date";
	private static final String CONFERENCE_END_DATE = "conference_end_date";
	private static final String CONFERENCE_ADDRESS = "conference_address";
	private static final String CONFERENCE_LAT = "conference_lat";
	private static final String CONFERENCE_LNG = "conference_lng";
	private static final String CONFERENCE_CELL = "conference_cell";
	private static final String CONFERENCE_PHONE = "conference_phone";
	private static final String CONFERENCE_EMAIL = "conference_email";
	private static final String CONFERENCE_LINK = "conference_link";
	private static final String LOCATIONS = "locations";
	private static final String ACCOMMODATIONS = "accommodations";

	private static final String LATEST_VERSION = "latest_version";
	private static final String HARD_UPDATE = "hard_update";
	private static final String LAST_SYNC_TIME = "last_sync_time";
	private static final String SYNC_MODE = "sync_mode";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String RATING_PROMPTED = "rating_prompted";
	private static final String GCM_REGISTRATION_ID = "gcm_registration_id";
	private static final String NOTIFICATION_COUNT = "notification_count";
	private static final String NOTIFICATION_LIST = "notification_list";
	private static final String BACK_STACK_TAG = "back_stack_tag";
	private static final String USER_RATING = "user_rating";
	private static final String RATING_TOTAL = "rating_total";
	private static final String RATING_AVERAGE = "rating_average";

	/**
	 * Opened on every call; the platform returns the same cached instance for a given name, so
	 * repeated calls are cheap.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	private static void putString(Context context, String key, String value) {
		// apply() updates memory at once and writes to disk asynchronously, so a read straight
		// after already sees the value.
		prefs(context).edit().putString(key, value).apply();
	}

	/**
	 * An unset flag reads as false.
	 */
	private static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * An unset number reads as 0.
	 */
	private static int getInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	// ---- user ----

	/**
	 * Stores the server's user object. The authentication and member flags are set by the
	 * callers through setAuthenticated/setMember; req_as_member is taken when present.
	 */
	public static void saveUserData(Context context, JSONObject user) {
		// An empty or missing image is stored as the text "false", which is also getProfileImage's
		// default, so callers test for that one value.
		String image = user.optString("image", "");
		SharedPreferences.Editor editor = prefs(context).edit()
				.putString(USER_ID, user.optString("id", ""))
				.putString(USER_NAME, user.optString("name", ""))
				.putString(USER_CELL, user.optString("cell", ""))
				.putString(USER_CELL2, user.optString("cell2", ""))
				.putString(USER_EMAIL, user.optString("email", ""))
				.putString(USER_REG_ID, user.optString("reg_id", ""))
				.putString(USER_CITY, user.optString("city", ""))
				.putString(USER_IMAGE, image.length() == 0 ? "false" : image);
		// Written only when the key is present, so a user object without it keeps the stored
		// request flag instead of resetting it to false.
		if (user.has("req_as_member")) {
			editor.putBoolean(REQ_AS_MEMBER, user.optBoolean("req_as_member", false));
		}
		editor.apply();
	}

	/**
	 * The user getters return "" when nothing has been saved, for example before the first login.
	 */
	public static String getUserId(Context context) {
		return getString(context, USER_ID, "");
	}

	public static String getUserName(Context context) {
		return getString(context, USER_NAME, "");
	}

	public static String getMobileNumber(Context context) {
		return getString(context, USER_CELL, "");
	}

	public static String getCell2(Context context) {
		return getString(context, USER_CELL2, "");
	}

	public static String getEmail(Context context) {
		return getString(context, USER_EMAIL, "");
	}

	public static String getRegId(Context context) {
		return getString(context, USER_REG_ID, "");
	}

	public static String getCity(Context context) {
		return getString(context, USER_CITY, "");
	}

	/** Profile image path, or "false" when there is none. */
	public static String getProfileImage(Context context) {
		return getString(context, USER_IMAGE, "false");
	}

	/**
	 * Kept apart from the member flag; isMemberNotAuthenticated combines the two.
	 */
	public static void setAuthenticated(Context context, boolean authenticated) {
		putBoolean(context, IS_AUTHENTICATED, authenticated);
	}

	public static boolean isAuthenticated(Context context) {
		return getBoolean(context, IS_AUTHENTICATED);
	}

	public static void setMember(Context context, boolean member) {
		putBoolean(context, IS_MEMBER, member);
	}

	/**
	 * A member who is not authenticated yet, i.e. one OTP away from authentication
	 * (authenticated users are stored as members too).
	 */
	public static boolean isMemberNotAuthenticated(Context context) {
		// For example, member true and authenticated false gives true, both true gives false, and
		// an unset member flag gives false.
		return getBoolean(context, IS_MEMBER) && !isAuthenticated(context);
	}

	/** Membership requested and not yet approved. */
	public static void setRequestedAsMember(Context context, boolean requested) {
		putBoolean(context, REQ_AS_MEMBER, requested);
	}

	public static boolean isRequestedAsMember(Context context) {
		return getBoolean(context, REQ_AS_MEMBER);
	}

	public static void setMemberUpdated(Context context, boolean updated) {
		putBoolean(context, MEMBER_UPDATED, updated);
	}

	/**
	 * The splash screen reads this flag to choose between the dashboard and login.
	 */
	public static void setLoggedIn(Context context, boolean loggedIn) {
		putBoolean(context, LOGGED_IN, loggedIn);
	}

	public static boolean isLoggedIn(Context context) {
		return getBoolean(context, LOGGED_IN);
	}

	// ---- conference ----

	public static void saveConference(Context context, String id, String title, String subTitle,
			String startDate, String endDate, String address, String lat, String lng,
			String cell, String phone, String email, String link) {
		// One editor holds all twelve values. A null argument removes that key, so its getter
		// falls back to its default.
		prefs(context).edit()
				.putString(CONFERENCE_ID, id)
				.putString(CONFERENCE_TITLE, title)
				.putString(CONFERENCE_SUB_TITLE, subTitle)
				.putString(CONFERENCE_START_DATE, startDate)
				.putString(CONFERENCE_END_DATE, endDate)
				.putString(CONFERENCE_ADDRESS, address)
				.putString(CONFERENCE_LAT, lat)
				.putString(CONFERENCE_LNG, lng)
				.putString(CONFERENCE_CELL, cell)
				.putString(CONFERENCE_PHONE, phone)
				.putString(CONFERENCE_EMAIL, email)
				.putString(CONFERENCE_LINK, link)
				.apply();
	}

	public static String getConferenceId(Context context) {
		// Before any conference is saved, this falls back to Constants.CONFERENCE_ID.
		return getString(context, CONFERENCE_ID, Constants.CONFERENCE_ID);
	}

	public static String getDashboardTitle(Context context) {
		return getString(context, CONFERENCE_TITLE, "");
	}

	/** The conference's locations as JSON array text. */
	public static void saveLocations(Context context, String locations) {
		putString(context, LOCATIONS, locations);
	}

	public static String getLocations(Context context) {
		// Defaults to empty JSON array text, so the result can be parsed without a null check,
		// unlike getAccommodations, which returns null when unset.
		return getString(context, LOCATIONS, "[]");
	}

	public static void setAccommodations(Context context, String accommodations) {
		putString(context, ACCOMMODATIONS, accommodations);
	}

	public static String getAccommodations(Context context) {
		return getString(context, ACCOMMODATIONS, null);
	}

	// ---- app state ----

	public static void saveVersionInfo(Context context, boolean isHardUpdate, int latestVersion) {
		// The update flag and the version change together in one editor; when unset, the latest
		// version reads as 0.
		prefs(context).edit()
				.putBoolean(HARD_UPDATE, isHardUpdate)
				.putInt(LATEST_VERSION, latestVersion)
				.apply();
	}

	public static int getLatestVersion(Context context) {
		return getInt(context, LATEST_VERSION);
	}

	public static boolean isHardUpdate(Context context) {
		return getBoolean(context, HARD_UPDATE);
	}

	/**
	 * Stored as a long, so values beyond the int range fit.
	 */
	public static void setLastSyncTime(Context context, long time) {
		prefs(context).edit().putLong(LAST_SYNC_TIME, time).apply();
	}

	public static long getLastSyncTime(Context context) {
		// Returns 0 when no sync time has been stored.
		return prefs(context).getLong(LAST_SYNC_TIME, 0);
	}

	public static int getSyncMode(Context context) {
		return getInt(context, SYNC_MODE);
	}

	public static void setLaunchCount(Context context, int count) {
		putInt(context, LAUNCH_COUNT, count);
	}

	public static int getLaunchCount(Context context) {
		return getInt(context, LAUNCH_COUNT);
	}

	/**
	 * Stored as a number rather than a flag, and reads as 0 when unset.
	 */
	public static void setRatingPrompted(Context context, int prompted) {
		putInt(context, RATING_PROMPTED, prompted);
	}

	public static int getRatingPrompted(Context context) {
		return getInt(context, RATING_PROMPTED);
	}

	public static void setGcmRegistrationId(Context context, String registrationId) {
		putString(context, GCM_REGISTRATION_ID, registrationId);
	}

	public static String getGcmRegistrationId(Context context) {
		return getString(context, GCM_REGISTRATION_ID, "");
	}

	public static void setNotificationCount(Context context, int count) {
		putInt(context, NOTIFICATION_COUNT, count);
	}

	public static int getNotificationCount(Context context) {
		return getInt(context, NOTIFICATION_COUNT);
	}

	/** The received notifications (JSON texts), stored as a JSON array. */
	public static void setNotificationList(Context context, ArrayList<String> notifications) {
		// Each string becomes one array element; for example, two notifications "a" and "b" are
		// stored as the text ["a","b"].
		putString(context, NOTIFICATION_LIST, new JSONArray(notifications).toString());
	}

	/** The stored notifications, or null when none were ever stored. */
	public static ArrayList<String> getNotificationList(Context context) {
		// Unreadable text gives an empty list rather than null, and if parsing fails after some
		// entries, the entries already read are kept.
		String stored = getString(context, NOTIFICATION_LIST, null);
		if (stored == null) {
			return null;
		}
		ArrayList<String> notifications = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				notifications.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notifications;
	}

	/** Name of the back-stack entry of the fragment shown last from the dashboard. */
	public static void setBackStackTag(Context context, String tag) {
		putString(context, BACK_STACK_TAG, tag);
	}

	public static String getBackStackTag(Context context) {
		// Returns null when no tag has been stored.
		return getString(context, BACK_STACK_TAG, null);
	}

	// ---- rating of the open session ----

	public static void saveRatingDetails(Context context, String userRating, String total, String rating) {
		// Three values go into one editor, and null values remove their keys.
		prefs(context).edit()
				.putString(USER_RATING, userRating)
				.putString(RATING_TOTAL, total)
				.putString(RATING_AVERAGE, rating)
				.apply();
	}

	/** {user rating, number of ratings, average rating}; absent values are null. */
	public static String[] getRatingDetails(Context context) {
		// The middle element is the number of ratings, because getAverageRatingLabel reads
		// rating_total rather than the average.
		return new String[]{getUserRating(context), getAverageRatingLabel(context), getAverageRating(context)};
	}

	public static String getUserRating(Context context) {
		return getString(context, USER_RATING, null);
	}

	public static String getAverageRating(Context context) {
		return getString(context, RATING_AVERAGE, null);
	}

	public static String getAverageRatingLabel(Context context) {
		return getString(context, RATING_TOTAL, null);
	}
}
