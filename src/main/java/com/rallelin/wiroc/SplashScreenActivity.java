/*
 * Entry screen that either waits one second and moves on (offline), or passes itself to
 * CheckVersion (online) and schedules nothing itself. On the online path the app moves on only
 * when launchNextScreen is called or a choice is made in the update dialog. Every move goes
 * through one Handler and one Runnable. launchNextScreen replaces any run that is still pending,
 * and onDestroy drops it, so at most one run is pending and none fires after the splash is
 * destroyed.
 */
package com.rallelin.wiroc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.rallelin.wiroc.AsyncTask.CheckVersion;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.LoginActivity;

/**
 * Launcher: shows the splash, checks for a newer app version when online and then opens the
 * dashboard (logged in) or the login screen.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * In milliseconds, as postDelayed takes them, so the offline splash stays up for one second.
     */
    private static final long OFFLINE_DELAY = 1000;

    private final Handler handler = new Handler();
    /**
     * The destination is chosen when the runnable runs, not when it is posted, from the stored
     * logged_in flag; an unset or false flag opens the login screen. finish() removes the splash
     * so Back from the next screen does not return to it.
     */
    private final Runnable nextScreen = new Runnable() {
        @Override
        public void run() {
            Intent intent;
            if (UserDataPreferences.isLoggedIn(SplashScreenActivity.this)) {
                intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            } else {
                intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Offline there is no version check, so the next screen is scheduled at once; on the
        // online branch this method posts nothing.
        if (AppConstant.isNetworkAvailable(this)) {
            new CheckVersion(this).execute();
        } else {
            launchNextScreen(OFFLINE_DELAY);
        }
    }

    /** Opens the next screen after the delay and closes the splash. */
    public void launchNextScreen(long delay) {
        // Removing first keeps only one pending run, so a second call replaces the earlier delay
        // instead of starting the next screen twice.
        handler.removeCallbacks(nextScreen);
        handler.postDelayed(nextScreen, delay);
    }

    /**
     * Tells the user a newer version is available. A hard update can only go to the store, and
     * leaving the dialog closes the app; a soft one can be put off with "Later".
     */
    public void showUpdateDialog(final boolean isHardUpdate) {
        // A dialog cannot be shown for an activity that is already closing; returning here also
        // schedules no next screen.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage(isHardUpdate
                        ? "A newer version of " + getString(R.string.app_name) + " is available. Please update to continue."
                        : "A newer version of " + getString(R.string.app_name) + " is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Update goes to the store and closes the splash without posting
                        // nextScreen, for hard and soft updates alike, so the app does not go on
                        // to the dashboard or login.
                        dialog.dismiss();
                        openStore();
                        finish();
                    }
                });
        if (isHardUpdate) {
            // Because the dialog is not cancelable, Back and outside touches do not dismiss it,
            // but Back still reaches this key listener. Acting only on ACTION_UP makes one press
            // close the app once rather than on both key-down and key-up, and returning true
            // consumes the press.
            builder.setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                dialog.dismiss();
                                finish();
                                return true;
                            }
                            return false;
                        }
                    });
        } else {
            // Back or an outside touch cancels the dialog, and the cancel listener then continues
            // at once like Later. Dismissing through Later does not fire the cancel listener, so
            // each path posts once.
            builder.setCancelable(true)
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            launchNextScreen(0);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            launchNextScreen(0);
                        }
                    });
        }
        builder.show();
    }

    /**
     * The market: scheme opens the store app; when no app handles it, the same details page is
     * opened in a browser by its web address.
     */
    private void openStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a still pending run so the next screen is not started after the splash has been
        // destroyed, for example when it closes during the one-second wait.
        handler.removeCallbacks(nextScreen);
        super.onDestroy();
    }
}
