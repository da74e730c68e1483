/*
 * Static helpers and process-wide state shared across screens. The public static fields are plain
 * mutable flags that any class may set and read; they last only as long as the process and restart
 * from their initial values. Labels get the app font through a span whose typeface is loaded
 * lazily on first use. Times are epoch milliseconds formatted in the device's locale and time
 * zone, while server date strings are parsed as UTC. The intent helpers all go through one
 * launcher that turns a missing handler into a toast.
 */
package com.rallelin.wiroc.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.rallelin.wiroc.Events.EventDayFragment;
import com.rallelin.wiroc.customcontroll.TypefaceCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide flags and helpers: formatting of epoch-millisecond times, messages, intents and
 * SDK checks.
 */
public class AppConstant {

	/** Result code MyAgenda returns on back. */
	public static int myAgendaResultCode = 10;

	/** Set when the Agenda is opened from the dashboard. */
	public static boolean agendaOpenedFromDashboard = false;

	/** The Agenda day pages load their data in onResume instead of onCreateView. */
	public static boolean reloadOnResume = false;

	/**
	 * Like the flags around it, this is static and shared by every screen until the process ends;
	 * nothing in this class resets it.
	 */
	public static boolean syncRequested = false;

	public static boolean attendanceChanged = false;

	public static boolean exitRequested = false;

	public static boolean isManualSync = false;

	/** The Agenda day pages, filled by EventsFragment. */
	public static List<EventDayFragment> dayFragments = new ArrayList<EventDayFragment>();

	private static final String NO_INTERNET_MESSAGE = "No internet connection.";

	/**
	 * Must match the file name InternalStorageContentProvider serves, so an image copied to
	 * internal storage here is the same file the provider opens.
	 */
	private static final String TEMP_PHOTO_FILE_NAME = "profilePic.jpg";

	/**
	 * Null until initialize runs; getLabel loads it on demand.
	 */
	private static Typeface labelTypeface;

	// ---- screen setup and labels ----

	/** Loads the font the screen labels are shown in. */
	public static void initialize(Context context) {
		labelTypeface = TypefaceCache.getTypeface(context.getAssets(), 0);
	}

	/** The text in the app's regular font, for titles and labels. */
	public static CharSequence getLabel(String text, Context context) {
		// Loads the font on first use. If loading throws, the text comes back unstyled and the
		// field keeps its old value, so the next call tries again.
		if (labelTypeface == null) {
			try {
				initialize(context);
			} catch (RuntimeException e) {
				Log.e("AppConstant", "font not loaded", e);
				return text;
			}
		}
		SpannableString label = new SpannableString(text);
		// One span covers the whole text, and its exclusive ends mean characters later inserted at
		// either edge are not styled.
		label.setSpan(new TypefaceSpan(labelTypeface), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return label;
	}

	/**
	 * Affects metrics as well as drawing, so text is measured in the same typeface it is drawn in
	 * and line widths come out right.
	 */
	private static class TypefaceSpan extends MetricAffectingSpan {
		private final Typeface typeface;

		TypefaceSpan(Typeface typeface) {
			this.typeface = typeface;
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			paint.setTypeface(typeface);
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setTypeface(typeface);
		}
	}

	// ---- time and date (epoch milliseconds) ----

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/** Now in epoch milliseconds, as text. */
	public static String getCurrentDateTime() {
		return String.valueOf(getCurrentTime());
	}

	/**
	 * A new formatter is made on each call because SimpleDateFormat keeps mutable state. The
	 * default locale and time zone apply, so month names and hours follow the device.
	 */
	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** Clock time, e.g. "09:30 AM". */
	public static String formatTime(long time) {
		return format("hh:mm a", time);
	}

	/** Date, e.g. "05 Mar 2017". */
	public static String formatDate(long time) {
		return format("dd MMM yyyy", time);
	}

	/** Short date for an Agenda day tab, e.g. "05 Mar". */
	public static String formatTabDate(long time) {
		return format("dd MMM", time);
	}

	/** The same key for every time of one calendar day. */
	public static String formatDateKey(long time) {
		// Zero-padded year-month-day. Every time within one local day, for example 00:05 and 23:59
		// on 5 March 2017, gives "2017-03-05", and the keys sort in date order as text.
		return format("yyyy-MM-dd", time);
	}

	/**
	 * Parses a server date string: ISO-8601 in UTC ("2017-03-05T09:30:00.000Z", with or without
	 * the milliseconds) or epoch milliseconds. Null when it is neither.
	 */
	private static Date parseServerDate(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		// The pattern with milliseconds is tried first. On "2017-03-05T09:30:00Z" it fails at 'Z'
		// where it expects '.', and the second pattern then reads it. Locale.US keeps parsing
		// independent of the device language, and the zone is set to UTC because the quoted 'Z' is
		// matched as a plain letter rather than read as a zone.
		String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
		for (String pattern : patterns) {
			SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return parser.parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		try {
			// As a last resort, text made only of digits is read as epoch milliseconds; anything
			// else, such as "tomorrow", gives null.
			return new Date(Long.parseLong(text));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Minutes from the server date to now (negative when it lies ahead); 0 when unreadable. */
	public static long getMinutesSince(String serverDate) {
		Date date = parseServerDate(serverDate);
		if (date == null) {
			return 0;
		}
		// Integer division truncates toward zero: 90 seconds ago gives 1, 30 seconds ahead gives
		// 0, and 61 seconds ahead gives -1.
		return (getCurrentTime() - date.getTime()) / 60000;
	}

	/** Date of a server date string; "" when unreadable. */
	public static String formatServerDate(String serverDate) {
		Date date = parseServerDate(serverDate);
		return date == null ? "" : formatDate(date.getTime());
	}

	/** Clock time of a server date string; "" when unreadable. */
	public static String formatServerTime(String serverDate) {
		Date date = parseServerDate(serverDate);
		return date == null ? "" : formatTime(date.getTime());
	}

	// ---- device ----

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as offline, and so does a network that is
		// still connecting.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when the package cannot be found.
			return 0;
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dpToPx(int dp, Context context) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 is 15 px, and at density 2.625 it is
		// 26.25, so 26 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int dpToPx(int dp) {
		// Uses the system display metrics, so no Context is needed.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing without the manager or a view, because the keyboard is hidden through the
		// view's window token.
		if (manager != null && view != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Copies a picked image into the file the profile picture is cropped from: profilePic.jpg
	 * on external storage when mounted, else in getFilesDir().
	 */
	public static void saveToTempFile(Context context, InputStream in) throws IOException {
		File file;
		// Uses external storage only when it is mounted with write access; otherwise it uses
		// internal files, the same location InternalStorageContentProvider serves.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
		} else {
			file = new File(context.getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
		// Opening the stream replaces any earlier contents of the file.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed, including the caller's input stream, even when a copy step
			// throws.
			out.close();
			in.close();
		}
	}

	public static void exitApp(Activity activity) {
		// Only the given activity is finished; no other activity is touched here.
		activity.finish();
	}

	// ---- SDK checks ----

	public static boolean isMarshmallowOrLater() {
		// True on API 23 and higher; the check below is true on API 21 and higher.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// ---- messages ----

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showAlert(Context context, String title, String message) {
		// OK has no listener, so it only dismisses the dialog. Showing a dialog needs a context
		// that can host a window, such as an activity.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showError(Context context) {
		showAlert(context, "Error", "Something went wrong.\nPlease try again.");
	}

	public static void showServerErrorDialog(Context context) {
		showAlert(context, "Error", "Unable to connect server.\nPlease try again.");
	}

	public static void showRequestFailedMessage(Context context) {
		showAlert(context, "Error", "Request failed.\nPlease try again.");
	}

	public static void showNoInternetMessage(Context context) {
		showToast(context, NO_INTERNET_MESSAGE);
	}

	// ---- intents ----

	public static void callNumber(Context context, String number) {
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to start the
		// call.
		startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void sendEmail(Context context, String email) {
		// SENDTO with a mailto: address limits the choice to apps that handle email.
		startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
	}

	public static void openUrl(Context context, String url) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static void startActivity(Context context, Intent intent) {
		// When no app on the device matches, the user gets a toast instead of the exception; other
		// failures still propagate.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(context, "No application can handle this request.");
		}
	}
}
