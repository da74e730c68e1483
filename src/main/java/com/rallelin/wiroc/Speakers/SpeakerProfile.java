/*
 * Fills a speaker screen from the JSON in the "profile" extra. It shows the text fields, loads the
 * photo through the shared ImageLoader, and lists the speaker's sessions read from the events
 * database by the speaker's id. When the extra is missing or not valid JSON, only the placeholder
 * avatar and the no-sessions message are shown. Every field is read through optText, so any absent
 * or null value becomes an empty string and each later check compares with "".
 */
package com.rallelin.wiroc.Speakers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.model.EventDataItems;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One speaker's details, from the speaker JSON in the "profile" extra, and the sessions whose
 * speakers array holds this speaker's id. The photo is the shared element "speakerImg".
 */
public class SpeakerProfile extends AppCompatActivity {

    private ImageView speakerImage;
    private TextView nameText, designationText, locationText, aboutText, noSessionsText;
    private LinearLayout sessionsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Speaker");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        speakerImage = (ImageView) findViewById(R.id.profile_speaker_image);
        // Setting the transition name in code ties this view to the shared element "speakerImg",
        // so the photo animates in from the screen that opened this one.
        ViewCompat.setTransitionName(speakerImage, "speakerImg");
        nameText = (TextView) findViewById(R.id.profile_name_text);
        designationText = (TextView) findViewById(R.id.profile_designation_text);
        locationText = (TextView) findViewById(R.id.profile_location_text);
        aboutText = (TextView) findViewById(R.id.profile_about_text);
        sessionsLayout = (LinearLayout) findViewById(R.id.profile_sessions_layout);
        noSessionsText = (TextView) findViewById(R.id.profile_no_sessions_text);

        JSONObject profile = null;
        try {
            // Caught as Exception, so a missing extra and bad JSON both leave profile null and
            // take the fallback below.
            profile = new JSONObject(getIntent().getStringExtra("profile"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (profile != null) {
            showProfile(profile);
            showSessions(optText(profile, "id"));
        } else {
            speakerImage.setImageResource(R.drawable.avatar_big);
            noSessionsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing after the transition lets the shared photo animate back instead of the
            // screen closing at once.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProfile(JSONObject profile) {
        nameText.setText(optText(profile, "name"));
        // Empty optional fields are hidden instead of leaving blank lines in the layout.
        setOptionalText(designationText, optText(profile, "designation"));
        setOptionalText(locationText, optText(profile, "location"));
        setOptionalText(aboutText, optText(profile, "bio"));

        String image = optText(profile, "image");
        // The image field holds a path that is appended to the server's base address; with no path
        // the placeholder is set at once and no load starts.
        if (!image.equals("")) {
            // The placeholder covers both the wait and a failed download. RGB_565 uses two bytes
            // per pixel instead of four, and the memory and disk caches let a later visit skip the
            // network.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar_big)
                    .showImageOnFail(R.drawable.avatar_big)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + image, speakerImage, options);
        } else {
            speakerImage.setImageResource(R.drawable.avatar_big);
        }
    }

    /**
     * The events' speakers column holds speaker ids, so the lookup is by id.
     */
    private void showSessions(String speakerId) {
        ArrayList<EventDataItems> sessions = new ArrayList<>();
        // An empty id skips the database, so the list stays empty and the no-sessions text is
        // shown.
        if (!speakerId.equals("")) {
            EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(this);
            try {
                eventsDbAdapter.open();
                sessions = eventsDbAdapter.getEventsBySpeaker(speakerId);
                // The adapter's result replaces the empty list; if open throws, the list stays
                // empty and the no-sessions text is shown.
                eventsDbAdapter.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (sessions.size() == 0) {
            noSessionsText.setVisibility(View.VISIBLE);
            return;
        }
        // Each session adds two lines: the title, then the date followed by the start and end
        // times in AppConstant's formats.
        for (EventDataItems session : sessions) {
            TextView title = new TextView(this);
            title.setText(session.getTitle());
            title.setTextSize(16);
            title.setTextColor(0xFF212121);
            title.setPadding(0, 16, 0, 0);
            sessionsLayout.addView(title);

            TextView time = new TextView(this);
            time.setText(AppConstant.formatDate(session.getDate()) + "  "
                    + AppConstant.formatTime(session.getStartTime()) + " - " + AppConstant.formatTime(session.getEndTime()));
            time.setTextSize(14);
            time.setTextColor(0xFF757575);
            sessionsLayout.addView(time);
        }
    }

    /**
     * An empty string hides the view and leaves its existing text in place.
     */
    private void setOptionalText(TextView view, String text) {
        if (text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private String optText(JSONObject json, String key) {
        try {
            // has and isNull are both checked, so a JSON null gives "" rather than the text
            // "null". getString also turns numbers into text, so an id of 7 becomes "7".
            return json.has(key) && !json.isNull(key) ? json.getString(key) : "";
        } catch (JSONException e) {
            return "";
        }
    }
}
