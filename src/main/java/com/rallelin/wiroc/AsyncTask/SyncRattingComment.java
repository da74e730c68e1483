/*
 * Uploads locally stored event ratings and comments for the current user and conference, then
 * clears the stored comments once the server accepts them. The constructor opens EventsDbAdapter.
 * syncRatings runs on the background thread to collect event ids, build the payload and post it.
 * handleResult runs on the UI thread, uses the eventIds, statusCode and success set there, and
 * closes the database. No request is sent when the query returns no events.
 */
package com.rallelin.wiroc.AsyncTask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.EventsDbAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRattingComment extends AsyncTask<Void, Void, Void> {
    Context context;
    EventsDbAdapter eventsDb;
    /**
     * Filled in syncRatings and read in handleResult to know which events' comments to clear.
     */
    ArrayList<String> eventIds;
    boolean success = false;
    int statusCode=0;

    /**
     * Filled in syncRatings with user, conference, comments and ratings keys before being posted.
     */
    JSONObject payload =new JSONObject();

    public SyncRattingComment(Context context) {
        this.context = context;
        // Opened at construction rather than in onPreExecute, so the adapter stays open from
        // creation until handleResult closes it.
        eventsDb = new EventsDbAdapter(context);
        try {
            eventsDb.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (params.length) {
            default:
                syncRatings();
                return null;
        }
    }

    private void syncRatings() {

        eventIds = new ArrayList<>();

        // Column 0 of each returned row is an event id; every id found gets a rating entry and its
        // comments sent.
        Cursor cursor = eventsDb.getRatingSyncedEventIds();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                eventIds.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();

        JSONArray ratingsArray = new JSONArray();
        JSONArray commentsArray = new JSONArray();
        String comment;
        if (eventIds.size() > 0) {

            try {
                payload.put("user", UserDataPreferences.getUserId(context));
                payload.put("conference", UserDataPreferences.getConferenceId(context));

                for (int i = 0; i < eventIds.size(); i++) {

                    JSONObject obj = new JSONObject();
                    obj.put("event", eventIds.get(i));
                    // One object per event, e.g. {"event": id, "rating": stored value}.
                    obj.put("rating", eventsDb.getEventRating(eventIds.get(i)));
                    ratingsArray.put(obj);
                    comment= eventsDb.getEventComment(eventIds.get(i));

                    Log.d("Sync Comment", "-------->"+comment);

                    // Stored comments are a JSON array; each entry is added to the combined list
                    try{
                        // A null or empty comment adds nothing. A value that is not a JSON array
                        // of objects is skipped by the inner catch without stopping the other
                        // events. A stored "[{...},{...}]" adds two objects.
                        if (comment != null && !comment.equals("")) {

                            JSONArray eventComments = new JSONArray(comment);
                            for(int k =0;k<eventComments.length();k++) {

                                commentsArray.put(eventComments.getJSONObject(k));
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
                // Comments from all events go into one flat array, not grouped per event.
                payload.put("comments", commentsArray);
                payload.put("ratings", ratingsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (eventIds.size() > 0) {

            JSONParser parser = new JSONParser(context);
            try {

                String result[] = parser.postJson("https://api.conference.example:1344/event/rating/sync", payload.toString());

                statusCode = Integer.parseInt(result[0]);
                if(statusCode == HttpURLConnection.HTTP_OK){
                    JSONObject jObject = new JSONObject(result[1]);
                    success = jObject.has("flag") ? jObject.getBoolean("flag") : false;
                }

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        handleResult(result);
    }

    protected void handleResult(Void result) {

        super.onPostExecute(result);

        // Comments are cleared only on HTTP 200 with a true flag; otherwise they stay stored in
        // the database.
        if(statusCode == HttpURLConnection.HTTP_OK && success){

            if (eventIds.size() > 0) {
                for (int i = 0; i < eventIds.size(); i++) {
                    try {

                        eventsDb.clearComment(eventIds.get(i));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Closes the adapter opened in the constructor, whatever the outcome.
        eventsDb.close();
    }
}
