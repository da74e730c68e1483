/*
 * Shows the notification list stored in user preferences, and marks every notification as read on
 * opening by setting the unread count to zero and hiding the main screen's badge. The empty text
 * and the list are shown in turn: a null or empty list shows only the empty text and attaches no
 * adapter. Both the toolbar home button and back leave through closeActivity, so they share the
 * same exit animation.
 */
package com.rallelin.wiroc.Notification;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.util.ArrayList;

public class NotificationActivity extends ActionBarActivity {

    private static int currentPage = 1;
    RecyclerView notificationList;
    TextView emptyText;
    ArrayList<String> notifications;
    private NotificationAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        try {
            AppConstant.initialize(NotificationActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupToolbar();
        // Must run before the list is read, because it looks up the list and empty-text views that
        // the branch below shows or hides.
        initViews();
        // Marking all notifications as read on display of this activity
        UserDataPreferences.setNotificationCount(this, 0);
        // The badge is reached as a static member of MainActivity, without any instance of it.
        MainActivity.notificationBadge.setVisibility(View.GONE);
        // Replaces the empty list created in initViews; the result may be null, which the check
        // below treats the same as an empty list.
        notifications = UserDataPreferences.getNotificationList(this);

        if (notifications != null && notifications.size() > 0) {
            emptyText.setVisibility(View.GONE);
            notificationList.setVisibility(View.VISIBLE);
            adapter = new NotificationAdapter(notifications, this);
            notificationList.setAdapter(adapter);
        } else {
            notificationList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Gives the list a vertical linear layout and starts the empty text hidden, so neither view
     * shows until onCreate picks one.
     */
    public void initViews() {
        notifications = new ArrayList<String>();
        notificationList = (RecyclerView) findViewById(R.id.notificationList);
        emptyText = (TextView) findViewById(R.id.txtEmpty);
        emptyText.setVisibility(View.GONE);
        emptyText.setText("No notification found");
        notificationList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        notificationList.setLayoutManager(layoutManager);
    }

    /**
     * A private method to setup the toolbar for this activity
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.getLabel("Notification", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Method called when an item in the toolbar menu is selected
     *
     * @param item The item selected from the menu
     * @return True for a home button press or the respective parent's result of the event handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionResult;
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                selectionResult = true;
                break;
            default:
                selectionResult = super.onOptionsItemSelected(item);
                break;
        }
        return selectionResult;
    }

    /**
     * Back presses also go through closeActivity so they get the same slide-out as the home
     * button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    /**
     * Finishes and swaps the exit animation: the screen underneath does not animate while this one
     * slides out to the right.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
    }
}
