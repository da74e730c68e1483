/*
 * Downloads the events for the stored user and conference, caches each one in the local events
 * database, then marks cached events that overlap an attended event as not attendable.
 * onPreExecute opens the EventsDbAdapter and shows a progress dialog. doInBackground parses and
 * saves every event while collecting the ids the user attends in attendingIds. onPostExecute
 * reopens the database to run the conflict pass, then broadcasts "syncBroadcast". On failure it
 * shows a no-internet message and asks the fragment to set up its tabs.
 */
package com.rallelin.wiroc.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.rallelin.wiroc.Events.EventsFragment;
import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.model.EventDataItems;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GetEvents extends AsyncTask<Void, Void, Void> {

    Context context;
    ProgressDialog progressDialog;
    EventsDbAdapter dbAdapter;
    ArrayList<EventDataItems> events;
    boolean showProgress = true;
    boolean forceLoad = false;

    EventsFragment fragment;
    SessionActivity sessionActivity;

    private boolean success = false;
    private int statusCode;
    private boolean hasError = false;
    /**
     * Ids of events the server reports as attended; filled on the background thread and read only
     * in onPostExecute, after that thread has finished.
     */
    private ArrayList<String> attendingIds;

    public GetEvents(Context context, EventsFragment fragment,
                     boolean forceLoad) {

        this.context = context;
        this.fragment = fragment;
        this.forceLoad = forceLoad;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading Data");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        attendingIds = new ArrayList<>();

        if (showProgress)
            progressDialog.show();
        // The adapter opened here is the one doInBackground writes to; a failed open is only
        // logged.
        dbAdapter = new EventsDbAdapter(context);
        try {
            dbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            JSONParser jsonParser = new JSONParser(context);
            String[] data = jsonParser
                    .postJson("https://api.conference-service.example:1344/events-by-users",
                            new JSONStringer()
                                    .object()
                                    .key("user_id")
                                    .value(UserDataPreferences.getUserId(context))
                                    .key("conference_id")
                                    .value(UserDataPreferences.getConferenceId(context))
                                    .endObject().toString());

            // Slot 0 of the reply holds the HTTP status and slot 1 holds the body.
            statusCode = Integer.valueOf(data[0]);
            if (statusCode == HttpURLConnection.HTTP_OK) {

                JSONObject response = new JSONObject(data[1]);
                success = response.has("flag") ? response.getBoolean("flag") : false;
                if (success) {
                    Log.d("Json", response.toString());
                    JSONArray jsonArray = response.getJSONArray("data");
                    // events mirrors the saved rows in memory and is sized to the length of the
                    // reply array.
                    events = new ArrayList<>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject item = jsonArray.getJSONObject(i);
                        String conferenceId = item.has("conference") ? item.getString("conference") : "";
                        String id = item.has("id") ? item.getString("id") : "";
                        String title = item.has("title") ? item.getString("title") : "";
                        long date = item.has("date") ? item.getLong("date") : 0;
                        long startTime = item.has("start_time") ? item.getLong("start_time") : 0;
                        long endTime = item.has("end_time") ? item.getLong("end_time") : 0;
                        long newStartTime = item.has("new_start_time") ? item.getLong("new_start_time") : 0;
                        long newEndTime = item.has("new_end_time") ? item.getLong("new_end_time") : 0;
                        // Unlike the other fields, address_detail is required: if it is missing,
                        // getJSONObject throws, the outer catch sets hasError and the loop stops,
                        // leaving earlier events saved and later ones skipped.
                        JSONObject address_details = item.getJSONObject("address_detail");
                        String location = address_details.has("name") ? address_details.getString("name") : "";
                        String hall = item.has("hall") ? item.getString("hall") : "";
                        // When present, the hall is put in front of the address name with a space,
                        // e.g. hall "B" and name "Annex" give "B Annex".
                        if (!hall.equals("")) {
                            location = hall + " " + location;
                        }
                        String desc = item.has("desc") ? item.getString("desc") : "";
                        String note = item.has("note") ? item.getString("note") : "";
                        String website = item.has("link") ? item.getString("link") : "";
                        String addressId = item.has("address_id") ? item.getString("address_id") : "";
                        // Both stored flags invert the JSON booleans: true becomes 0, and false or
                        // a missing key becomes 1.
                        int isAttending = 1; // not attending

                        boolean attending = item.has("is_attend") ? item.getBoolean("is_attend") : false;
                        if (attending) {
                            isAttending = 0; // attending
                            attendingIds.add(id);
                        }
                        int isUpcoming = 1; // up-coming;
                        boolean cancelled = item.has("is_cancelled") ? item.getBoolean("is_cancelled") : false;
                        if (cancelled) {
                            isUpcoming = 0; // cancelled
                        }
                        // Speakers and images are stored as the JSON array text, or as an empty
                        // string when the key is absent.
                        String speakerList = "";
                        String imageList = "";
                        if (item.has("speakers")) {
                            speakerList = item.getJSONArray("speakers").toString();
                        }
                        if (item.has("images")) {
                            imageList = item.getJSONArray("images").toString();
                        }
                        events.add(new EventDataItems(conferenceId, id, title, date, startTime, endTime,
                                location, desc, imageList, speakerList, newStartTime, newEndTime, note, isUpcoming, 0, isAttending, website));

                        // Each save is caught on its own, so one failed row does not stop the rest
                        // of the list.
                        try {

                            dbAdapter.saveEvent(id, title, location, date,
                                    startTime, endTime, newStartTime, newEndTime, isAttending, isUpcoming,
                                    speakerList, imageList, desc, note, website, conferenceId, addressId);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                    dbAdapter.close();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // Closes the connection opened in onPreExecute on the paths that did not close it.
        dbAdapter.close();

        // hasError is not checked: if parsing threw after flag was read as true, this success path
        // still runs on whatever events were saved.
        if (statusCode == HttpURLConnection.HTTP_OK && success) {
            ArrayList<String> conflictIds = new ArrayList<>();
            try {
                dbAdapter.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Update events whose time overlaps an attended event
            for (int i = 0; i < attendingIds.size(); i++) {
                // Reads the attended event back from the database and passes its columns 4, 5, 3
                // (parsed as a long) and 1 to findConflictingEvents; each id returned is set to
                // not attendable, and a null result is skipped.
                Cursor cursor = dbAdapter.getEventById(attendingIds.get(i));
                if (cursor.moveToFirst()) {
                    conflictIds = dbAdapter.findConflictingEvents(cursor.getLong(4), cursor.getLong(5), Long.parseLong(cursor.getString(3)), cursor.getString(1));
                    if (conflictIds != null) {
                        for (int j = 0; j < conflictIds.size(); j++) {
                            dbAdapter.adjustCanAttend(conflictIds.get(j), false);
                        }
                    }

                }
                // Closed whether or not a row was found, so a missing id does not leave a cursor
                // open.
                cursor.close();
            }
            dbAdapter.close();
            if (sessionActivity != null) {
                sessionActivity.loadEventDetails();
            }

            context.sendBroadcast(new Intent("syncBroadcast"));

        } else {

            // Reached for a non-200 status, a failed request, or a reply whose flag is false or
            // missing; errors from setupTabs are only logged.
            AppConstant.showNoInternetMessage(context);
            try {
                if (this.fragment != null)
                    this.fragment.setupTabs();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The dialog is dismissed only after the database work and the broadcast or error message,
        // so it stays up for the whole task.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
