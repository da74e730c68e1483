package com.rallelin.wiroc.Notification;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;

/**
 * Shows the full text of a plain notification, passed as the "message" extra.
 */
public class NotificationMessageView extends AppCompatActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // AppConstant is initialised before the layout is set. A failure is only logged.
            AppConstant.initialize(NotificationMessageView.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_notification_message_view);
        // The layout must contain messageToolbar, since the action bar below is used without a
        // null check.
        setSupportActionBar((Toolbar) findViewById(R.id.messageToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView txtMessage = (TextView) findViewById(R.id.txtNotificationMessage);
        try {

            // A missing extra leaves the text view empty.
            txtMessage.setText(getIntent().getStringExtra("message"));
        } catch (Exception e) {
            e.printStackTrace();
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
                // Up simply finishes, with no custom exit animation.
                finish();

                selectionResult = true;
                break;
            default:
                selectionResult = super.onOptionsItemSelected(item);
                break;
        }
        return selectionResult;
    }

}
