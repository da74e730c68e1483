/*
 * Helpers that drive the app's activities under Robolectric as a user would. launch starts the
 * launcher activity, next waits for each activity the app asks for and starts it, and texts reads
 * what is on screen. All waiting goes through waitUntil, which idles the main looper over and over
 * while AsyncTask work runs on its real thread pool; settle and backgroundDone poll that pool.
 * Started intents sit in one application-wide queue, so next takes them in order and drain throws
 * away leftovers. loginAs writes preferences directly, so it must run before the screen that reads
 * them starts.
 */
package com.rallelin.wiroc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.rallelin.wiroc.Util.UserDataPreferences;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import conference.server.ConferenceServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens under Robolectric as a user would: launch, wait for the back end, follow, read. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper (delayed posts included) until the condition holds; background tasks run meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is on the wall clock rather than Robolectric's clock, because the
        // background tasks run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs main-looper work that falls due within the next 100 ms of looper time, so
            // delayed posts fire without real waiting.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // The short real sleep gives background threads time to finish and post their
                // results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle delivers what was posted while the condition became true; with a condition
        // already true, as in waitUntil(() -> true), this is all the call does.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's background tasks finish and deliver their results before the test's app goes away. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A serial task handed on to a starting worker shows neither as active nor as queued for a
        // moment, so the pool has to look idle on several polls in a row.
        int[] idlePolls = {0};
        // The counter rises by one on each poll that sees no active thread and an empty queue, and
        // drops to 0 on any other poll. For example, idle, idle, busy, then five idle polls ends
        // only on the last of those five.
        waitUntil(() -> (idlePolls[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idlePolls[0] + 1 : 0) >= 5);
    }

    /** Waits until the background tasks are done without running the main looper, so their results are not yet delivered. */
    public static void backgroundDone() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Sleeps 20 ms between checks and never idles the main looper, so results posted by the
        // tasks stay queued until the test runs the looper itself.
        for (long end = System.currentTimeMillis() + 15000; pool.getActiveCount() > 0 || !pool.getQueue().isEmpty(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
        }
    }

    /** Stores the replacement server's user as CheckOtp does after a login. */
    public static void loginAs(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = ConferenceServer.get().user(userId);
        boolean authenticated = user.optBoolean("is_authenticated");
        UserDataPreferences.setAuthenticated(app, authenticated);
        UserDataPreferences.setLoggedIn(app, true);
        // An authenticated user counts as a member even when is_member is false.
        UserDataPreferences.setMember(app, authenticated || user.optBoolean("is_member"));
        UserDataPreferences.saveUserData(app, user);
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            // The intent must be explicit, because its component gives the class to load; an
            // unknown class fails the test.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist when this returns.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Forgets intents started for a result (photo pick, crop, permission requests) that the app-wide list also holds. */
    public static void drain() {
        // Each call removes one intent from the application's queue, and the empty loop ends at
        // the first null, which leaves the queue empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The manifest's launcher activity, started. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Waits until the app starts another activity, and starts it. */
    public static Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The intent is caught in the array slot because a lambda cannot assign a local. The
        // looper runs while waiting, so a start made from a delayed post or a task result is
        // reached.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    /** Pulls a list down as a finger would. Robolectric draws no frames, so the spinner's last frame, which starts the refresh, is played here. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        int[] path = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < path.length; i++) {
            // Down at the top edge, a move to 40 px, a move to the full height, then up there,
            // each event 10 ms after the previous one, with x fixed at the middle.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, path[i], x, i == 0 ? 0 : i == 1 ? 40 : layout.getHeight(), 0));
        }
        try {
            // The listener is read from a private field of SwipeRefreshLayout and its
            // onAnimationEnd is called with no animation.
            Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            spinnerEnd.setAccessible(true);
            ((Animation.AnimationListener) spinnerEnd.get(layout)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the user can see in a view tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. Buttons and edit fields are TextViews too, so their texts are
        // collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth first, with a parent's text before its children's texts, which come in child-index
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
