/*
 * Posts an attend or unattend request for one event in the background and then, on the main
 * thread, writes the event row's sync flag when the request did not succeed. doInBackground builds
 * the JSON body from the stored user and conference ids. Its boolean result decides whether
 * onPostExecute touches the database at all.
 */
package com.rallelin.wiroc.Events;

import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.EventsDbAdapter;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Tells the server that the user now attends (attend = true) or no longer attends the event. The
 * caller has already stored the change as synced; when the request fails the row is marked as
 * pending (isSynced = 1) again, as an offline change would be.
 */
public class WillAttendTask extends AsyncTask<Void, Void, Boolean> {

    private static final String ATTEND_URL = "https://api.conference.example:1344/event/attend";

    private Context context;
    private boolean attend;
    private String eventId;

    public WillAttendTask(Context context, boolean attend, String eventId) {
        // Only the application context is kept, so the running request does not hold on to the
        // screen that started it.
        this.context = context.getApplicationContext();
        this.attend = attend;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String body = new JSONStringer().object()
                    .key("user_id").value(UserDataPreferences.getUserId(context))
                    .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                    .key("event_id").value(eventId)
                    .key("is_attend").value(attend)
                    .endObject().toString();
            String[] result = new JSONParser(context).postJson(ATTEND_URL, body);
            // postJson returns the status code as text in slot 0 and the body in slot 1; any
            // status other than 200 is a failure.
            if (Integer.parseInt(result[0]) != 200) {
                return false;
            }
            JSONObject response = new JSONObject(result[1]);
            // Success needs both a 200 status and a response "flag" that is true. A missing flag,
            // a body that is not JSON, or any exception all count as failure.
            return response.has("flag") && response.getBoolean("flag");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            EventsDbAdapter dbAdapter = new EventsDbAdapter(context);
            try {
                dbAdapter.open();
                // close is in finally so the database is released even when open or setSynced
                // throws.
                dbAdapter.setSynced(eventId, 1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbAdapter.close();
            }
        }
    }
}
