/*
 * Downloads the conference's speaker list, replaces the local speaker table with it, and refreshes
 * SpeakerFragment from that table. onPreExecute hides the list and empty text and shows the
 * progress bar. doInBackground opens CommonTables, posts the conference id, and on a true flag
 * clears the "speaker" table and inserts every entry. handleResult reads speakers back from the
 * database rather than from the response, then shows the list, the empty state or a no-internet
 * message, and finally closes the database opened in the background.
 */
package com.rallelin.wiroc.AsyncTask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.Speakers.SpeakerFragment;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;

import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SpeakerListTask extends AsyncTask<Void, Void, Void> {

    private int statusCode;
    private boolean success;
    private MainActivity activity;
    private SpeakerFragment fragment;
    private CommonTables commonTables;
    public SpeakerListTask(SpeakerFragment fragment, MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The fragment may be null, in which case no views are touched before or after the
        // request.
        if (this.fragment != null) {
            this.fragment.recyclerView.setVisibility(View.GONE);
            SpeakerFragment.emptyText.setVisibility(View.GONE);
            this.fragment.progressBar.setVisibility(View.VISIBLE);

        }
    }
    @Override
    protected Void doInBackground(Void... params) {
        switch (params.length) {
            default:
                try {

                    // Opened on the background thread; the same instance is read in handleResult
                    // and closed there.
                    commonTables = new CommonTables(activity);
                    try {
                        commonTables.open();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    JSONStringer postDataJSON = new JSONStringer().object()
                            .key("conference_id").value(UserDataPreferences.getConferenceId(activity))
                            .endObject();
                    JSONParser jsonParser = new JSONParser(activity);
                    String[] result = jsonParser.postJson("https://api.conference.example:1344/admin/speaker/list", postDataJSON.toString());
                    statusCode = Integer.valueOf(result[0]);
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonObject = new JSONObject(result[1]);

                        success = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;
                        if (success) {

                            JSONArray speakerarray = jsonObject.getJSONArray("data");
                            // The table is cleared only after a successful response, so a failed
                            // request leaves previously stored speakers in place.
                            commonTables.resetTable("speaker");
                            for (int i = 0; i < speakerarray.length(); i++) {
                                JSONObject object = speakerarray.getJSONObject(i);
                                // Each row stores the "conference" and "id" fields plus the whole
                                // object as a JSON string; a missing field throws JSONException,
                                // caught by the outer catch, leaving only the entries inserted so
                                // far.
                                commonTables.insertSpeaker(object.getString("conference"), object.getString("id"), object.toString());


                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
        }
    }
    @Override
    protected void onPostExecute(Void result) {
        handleResult(result);
    }
    protected void handleResult(Void result) {
        super.onPostExecute(result);
        try {

            if (this.fragment != null) {
                this.fragment.progressBar.setVisibility(View.GONE);
                // On success the in-memory list is rebuilt from column 0 of every stored speaker
                // row, replacing whatever it held.
                if (statusCode == HttpURLConnection.HTTP_OK && success) {
                    this.fragment.speakers.clear();
                    Cursor cursor = commonTables.getSpeakers();
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            fragment.speakers.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                        if (this.fragment != null) {
                            this.fragment.showList();
                        }
                    } else {
                        this.fragment.showEmptyState();
                    }
                    cursor.close();
                } else {
                    // On a non-200 status the current list is kept and the empty state appears
                    // only if nothing had been loaded; a 200 with a false flag is handled the same
                    // way without the no-internet message.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        AppConstant.showNoInternetMessage(activity);
                        if (this.fragment.speakers.size() == 0) {
                            this.fragment.showEmptyState();
                        }
                    } else {
                        if (!success) {
                            if (this.fragment.speakers.size() == 0)
                                this.fragment.showEmptyState();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the fragment is null, so the database opened in doInBackground is closed
        // in every outcome that reaches here.
        commonTables.close();
    }
}
