/*
 * Hosts the main screen with its dashboard and toolbar. onCreate first uploads answers and
 * attendance still pending, then starts a sync and shows the dashboard. When the network is up it
 * also starts push registration and a rating sync, and onResume starts a further sync each time.
 * Registration runs through a permission chain: GET_ACCOUNTS on Android M and later, then
 * READ_PHONE_STATE, then registerGcm, with request codes 6 and 5 linking the steps through
 * onRequestPermissionsResult. Sections opened over the dashboard are pushed on the fragment back
 * stack under a tag kept in UserDataPreferences, which onBackPressed pops back to.
 */
package com.rallelin.wiroc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.wiroc.AsyncTask.GetLastSyncTask;
import com.rallelin.wiroc.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.wiroc.AsyncTask.SyncRattingComment;
import com.rallelin.wiroc.DashBoardData.DashBoard;
import com.rallelin.wiroc.DashBoardData.DashBoardAttachment;
import com.rallelin.wiroc.Events.EventsFragment;
import com.rallelin.wiroc.Events.WillAttendTask;
import com.rallelin.wiroc.Exhibitors.ExhibitorsFragment;
import com.rallelin.wiroc.Notification.NotificationActivity;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.PermissionUtil;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import java.sql.SQLException;

public class MainActivity extends AppCompatActivity  {
    /**
     * Static, so it holds the toolbar of the latest MainActivity created. setupToolbar sets it and
     * the permission snackbars anchor on it, so setupToolbar must run before registerGcmIfNeeded,
     * as onCreate does.
     */
    public static Toolbar toolbar;
    /**
     * Set each time the options menu is built, and visible only while the stored notification
     * count is above 0.
     */
    public static TextView notificationBadge;

    /**
     * Stores the position in the "conferenceAppPref" file; apply updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    public static void saveNavigationPosition(Context context, int position) {
        SharedPreferences sp = context.getSharedPreferences("conferenceAppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("selected_navigation_drawer_position", position);
        editor.apply();
    }


    /**
     * Created fresh in each onCreate; only dashBoard is shown by this class.
     */
    public DashBoard dashBoard;
    public EventsFragment eventsFragment;

    private FrameLayout fragmentContainer;
    public SearchView searchView;
    public MenuItem notificationMenuItem;
    private RelativeLayout notificationActionView;

    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppConstant.exitRequested=false;
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        // The cast requires the manifest to name ConferenceApplication as the application class,
        // or it throws on launch.
        ConferenceApplication application = (ConferenceApplication) getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Main Activity Screen");
        dashBoard = new DashBoard();
        eventsFragment = new EventsFragment();
        // Pending answers and attendance are sent before the sync starts, because the sync resets
        // the local answers of categories the server has no answers for, and attendance to the
        // server's.
        if (AppConstant.isNetworkAvailable(MainActivity.this)) {
            sendPendingAnswers();
            sendPendingAttendance();
        }
        // Sync mode 1 passes true to the task started here. onResume, which runs right after
        // onCreate, starts another with false, so each launch starts two.
        if (UserDataPreferences.getSyncMode(this) == 1) {
            new GetLastSyncTask(MainActivity.this, true).execute();
        } else
            new GetLastSyncTask(MainActivity.this, false).execute();

        setupToolbar();

        // Only on a fresh start: after recreation the fragment manager restores the dashboard and
        // its back-stack entry, and adding it again would stack a second copy. The dashboard title
        // is set only here.
        if (savedInstanceState == null) {
            showFragment(dashBoard, "DashBoard");
            setActionBarTitle(UserDataPreferences.getDashboardTitle(this));
        }
        // Registration and the rating sync are skipped offline and tried again on the next
        // creation, since nothing else in this activity starts them.
        if (AppConstant.isNetworkAvailable(MainActivity.this)) {
            registerGcmIfNeeded();
            new SyncRattingComment(this).execute();
        }
        // The count is raised before the check, so the prompt first appears on the fourth launch
        // (times 4 > 3). It returns on every later launch until a button sets ratingPrompted to 1;
        // dismissing with back sets nothing, so it shows again.
        int times = UserDataPreferences.getLaunchCount(this);
        times++;
        UserDataPreferences.setLaunchCount(this, times);
        if (UserDataPreferences.getRatingPrompted(this) == 0 && times > 3) {
            showRatingDialog();

        }

    }

    /**
     * Both buttons set ratingPrompted to 1, so a choice by either button stops later prompts.
     */
    private void showRatingDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Like" + getString(R.string.app_name) + "App?")
                        .setMessage("How about a rating on the Play Store, then?")
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UserDataPreferences.setRatingPrompted(MainActivity.this, 1);
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                UserDataPreferences.setRatingPrompted(MainActivity.this, 1);
                                String packageName = getPackageName();
                                try {
                                    // The market scheme opens the store app; if no activity
                                    // handles it, the web page for the same package opens instead.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                    startActivity(intent);
                                }
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true);

        builder.show();

    }

    private void registerGcmIfNeeded() {
        // The permission chain runs only while the stored registration id is empty; once an id is
        // stored, later launches skip it.
        if (UserDataPreferences.getGcmRegistrationId(MainActivity.this).equals("")) {
            //for android M requested accounts
            checkAccountsPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 5 answers the READ_PHONE_STATE request and leads to registerGcm; code 6 answers
        // GET_ACCOUNTS and leads to the phone-state check, so both grants are needed before
        // registration. A denial only shows a snackbar, and the chain starts over on the next
        // launch while no id is stored.
        if (requestCode == 5) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                registerGcm();
            } else {
                Snackbar.make(fragmentContainer, "You will not be able to receive notification.", Snackbar.LENGTH_LONG)
                        .show();

            }
        }
        if (requestCode == 6) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                checkPhoneStatePermission();
            } else {
                Snackbar.make(fragmentContainer, "You will not be able to receive notification.", Snackbar.LENGTH_LONG)
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkAccountsPermission() {
        // Before Android M permissions are granted at install, so the accounts step is skipped.
        if (AppConstant.isMarshmallowOrLater()) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // After an earlier denial, an indefinite snackbar explains the need and its "ok"
                // action requests again with code 6; otherwise the system dialog is shown at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.GET_ACCOUNTS)) {
                    Snackbar.make(toolbar, "Permission required to receive Notification.",
                            Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission again.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.GET_ACCOUNTS},
                                    6);
                        }
                    }).show();

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                            6);


                }
            } else {
                checkPhoneStatePermission();
            }
        } else {
            checkPhoneStatePermission();

        }


    }

    private void checkPhoneStatePermission() {
        // Same pattern as the accounts step, with code 5; when already granted, as before Android
        // M, registration starts at once.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                Snackbar.make(toolbar, "Permission required to receive Notification.",
                        Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request the permission again.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                5);
                    }
                }).show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                        5);

            }
        } else {
            registerGcm();
        }
    }

    private void registerGcm() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Runs on an AsyncTask worker thread instead of the main thread; nothing is
                // returned to the activity.
                new GCMIntentService(MainActivity.this).getRegistrationId();
                return null;

            }


        }.execute();
    }

    /**
     * Goes over every category row and starts one SendQuetionAnswerResultTask for each row whose
     * column 2 is 1 and column 3 is 0, passing column 6 and column 4. A failed open is only
     * printed and the query still runs. The network check repeats per row, so rows met after a
     * connection drop wait for a later launch.
     */
    public void sendPendingAnswers() {
        CommonTables commonTables = new CommonTables(MainActivity.this);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = commonTables.getCategories();

        // moveToFirst is false on an empty cursor, so no categories means no tasks.
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(2) == 1 && cursor.getInt(3) == 0) {
                    if (AppConstant.isNetworkAvailable(MainActivity.this)) {
                        new SendQuetionAnswerResultTask(cursor.getInt(6), MainActivity.this, cursor.getString(4)).execute();
                    }
                }
            } while (cursor.moveToNext());
        }
        // The tasks were handed plain values read from the cursor, so closing it here leaves them
        // unaffected.
        cursor.close();
        commonTables.close();


    }

    /**
     * Starts one attend task per event whose attendance was changed offline (isSynced 1). The row
     * is marked sent first; the task marks it pending again when the upload fails.
     */
    public void sendPendingAttendance() {
        EventsDbAdapter events = new EventsDbAdapter(MainActivity.this);
        try {
            events.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = events.getSyncedEvents();
        // moveToNext from the start position visits each row once, and an empty result starts
        // nothing. Column 0 serves as both the setSynced key and the task's id argument, and
        // column 1 equal to 0 becomes the task's boolean.
        while (cursor.moveToNext()) {
            events.setSynced(cursor.getString(0), 0);
            new WillAttendTask(MainActivity.this, cursor.getInt(1) == 0, cursor.getString(0)).execute();
        }
        cursor.close();
        events.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every return to the foreground, including right after onCreate; an exception
            // from starting the task is only printed.
            new GetLastSyncTask(MainActivity.this, false).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            // The home button shows the navigation icon set in setupToolbar and opens the profile
            // screen.
            case android.R.id.home: {
                startActivity(new Intent(MainActivity.this, UpdateProfileActivity.class));
                break;
            }
            case R.id.action_exhibitors: {
                // Opened the way DashBoard opens a section: over the hidden dashboard, under its tag.
                UserDataPreferences.setBackStackTag(this, "Exhibitors");
                // The section goes into R.id.container while the dashboard in fragment_container
                // is only hidden, so popping this entry shows the dashboard again with its state.
                getSupportFragmentManager().beginTransaction().add(R.id.container, new ExhibitorsFragment())
                        .hide(getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                        .addToBackStack("Exhibitors").commit();
                setActionBarTitle("Exhibitors");
                break;
            }

            default:
                // Any other item goes to the default handling, which reports whether it consumed
                // the click.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_main, menu);
        // Search and attachment items start visible and are toggled together with the notification
        // item by the search listeners below.
        MenuItem item = menu.findItem(R.id.action_search);
        final MenuItem menuItemDownload = menu.findItem(R.id.action_dashboard_attachment);
        menuItemDownload.setVisible(true);
        item.setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        notificationMenuItem = menu.findItem(R.id.action_notification);
        notificationActionView = (RelativeLayout) MenuItemCompat.getActionView(notificationMenuItem);
        // The badge reflects the stored count when the menu is built: hidden at 0, otherwise
        // showing the number.
        notificationBadge = (TextView) menu.findItem(R.id.action_notification).getActionView().findViewById(R.id.cart_badge);
        if (UserDataPreferences.getNotificationCount(this) == 0) {
            notificationBadge.setVisibility(View.GONE);
        } else {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText("" + UserDataPreferences.getNotificationCount(this));
        }
        // A custom action view takes its own clicks, so the notification screen opens from this
        // listener, not from onOptionsItemSelected.
        notificationActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        menuItemDownload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(MainActivity.this, DashBoardAttachment.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);

                // Returning false leaves the click unconsumed, so it is also offered to
                // onOptionsItemSelected, whose default case handles it.
                return false;
            }
        });

        // While the search field is expanded the notification and attachment items are hidden;
        // closing it shows them again, and returning false lets the SearchView collapse as usual.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                notificationMenuItem.setVisible(true);
                menuItemDownload.setVisible(true);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationMenuItem.setVisible(false);
                menuItemDownload.setVisible(false);
                searchView.requestFocus();
            }
        });
        return true;
    }


    /**
     * Replaces whatever is in fragment_container and records the change under tag; with the
     * dashboard as the first entry, the back-stack count is 1 on the dashboard, which
     * onBackPressed relies on.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(tag)
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        if (toolbar != null) {


            setSupportActionBar(toolbar);

            // The up arrow is swapped for the navigation icon; its clicks arrive as
            // android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_icon);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // More than one entry means a section sits over the dashboard. Everything down to and
        // including the entry under the stored tag is popped, leaving the dashboard, and the title
        // falls back to the app name. With only the dashboard entry left, back exits the app
        // instead of emptying the container.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            searchView.setVisibility(View.GONE);
            fragmentManager.popBackStack(UserDataPreferences.getBackStackTag(this), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setActionBarTitle(getResources().getString(R.string.app_name));
        } else {
            AppConstant.exitApp(MainActivity.this);
        }


    }


    /**
     * Works on the support action bar, so setupToolbar must have installed the toolbar first.
     */
    public void setActionBarTitle(String name) {
        // Every title passes through getLabel, including the dashboard title from preferences.
        getSupportActionBar().setTitle(AppConstant.getLabel(name, this));
    }




}
