/*
 * Handles incoming push messages. onHandleIntent checks that a delivery is a regular GCM message,
 * passes its "message" extra (itself a JSON string) to showNotification, and always releases the
 * receiver's wake lock at the end. showNotification parses the JSON and records event pushes in
 * the stored notification list. It then acts on "is_member" or "updated_module": it flags the
 * profile as updated, stores an event through saveEvent, or writes category and question rows
 * through CommonTables. Each branch with a screen to open leaves an intent, which is wrapped in a
 * PendingIntent and posted as a system notification after a "NotificationUpdated" broadcast.
 */
package com.rallelin.wiroc;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.Notification.NotificationMessageView;
import com.rallelin.wiroc.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService {

    /**
     * IntentService runs onHandleIntent on one worker thread, one intent at a time; the string
     * given to super names that thread.
     */
    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The extras carry the push payload; their "message" entry is a JSON string that
        // showNotification parses.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling but still reaches the wake-lock release below.
        if (!extras.isEmpty()) // has effect of unparcelling Bundle
        {
            // Only regular GCM messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    // Any exception escaping showNotification is only printed, so control still
                    // reaches the wake-lock release.
                    showNotification(extras.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds at most one notification from a JSON push. "is_member" true takes priority over every
     * module. Otherwise "updated_module" (0 when absent) picks branch 0, 2, 4 or 5, and any other
     * number opens nothing. For example {"message":"Hi"} has module 0 and opens
     * NotificationMessageView with the text "Hi".
     */
    private void showNotification(String msg) {
        Log.d("Push Notificatio", msg);
        Log.d("Got", "------>");
        PendingIntent contentIntent;
        Intent notificationIntent = null;
        String message = "";

        // Declared before the try so the catch block can reach it; nothing is opened here.
        CommonTables commonTables = new CommonTables(GCMNotificationIntentService.this);
        try {
            JSONObject json = new JSONObject(msg);
            if (json.has("message"))
                message = json.getString("message");
            // A missing "is_member" counts as false and a missing "updated_module" as 0;
            // getBoolean and getInt throw on values they cannot convert, which lands in the outer
            // catch.
            boolean isMember = (json.has("is_member")) ? json.getBoolean("is_member") : false;
            int moduleType = (json.has("updated_module")) ? json.getInt("updated_module") : 0;

            // Only module 2 pushes are kept. The whole JSON is inserted at index 0, so the stored
            // list runs newest first, and a fresh list is made when none is stored yet. This runs
            // before the module branch, so the push stays listed even if saving its event fails
            // later.
            ArrayList<String> notificationList = UserDataPreferences.getNotificationList(GCMNotificationIntentService.this);
            if (notificationList == null) {
                notificationList = new ArrayList<>();
                if (moduleType == 2) {
                    notificationList.add(0, json.toString());
                    UserDataPreferences.setNotificationList(GCMNotificationIntentService.this, notificationList);
                }
            } else {
                if (moduleType == 2) {
                    notificationList.add(0, json.toString());
                    UserDataPreferences.setNotificationList(GCMNotificationIntentService.this, notificationList);
                }
            }

            // Sets the member-updated flag and opens the profile screen with the push text and the
            // member-area extra set.
            if (isMember) {
                UserDataPreferences.setMemberUpdated(GCMNotificationIntentService.this, true);
                notificationIntent = new Intent(this, UpdateProfileActivity.class);
                notificationIntent.putExtra("message", message);
                notificationIntent.putExtra("isMemberArea",true);
            } else if (moduleType == 0) {
                notificationIntent = new Intent(this, NotificationMessageView.class);
                notificationIntent.putExtra("message", message);

            } else if (moduleType == 2) {
                // Raises the stored count that MainActivity reads for its notification badge when
                // it builds its menu.
                UserDataPreferences.setNotificationCount(GCMNotificationIntentService.this, UserDataPreferences.getNotificationCount(GCMNotificationIntentService.this) + 1);
                JSONObject dataObject = json.getJSONObject("data");
                String eventDetailJson = dataObject.toString();
                // saveEvent catches its own JSON errors, so a bad event body still yields a
                // notification that opens SessionActivity; the id is read again from the same
                // data, with "" when absent.
                saveEvent(eventDetailJson);
                dataObject = new JSONObject(eventDetailJson);
                String eventId = (dataObject.has("id")) ? dataObject.getString("id") : "";
                notificationIntent = new Intent(this, SessionActivity.class);
                notificationIntent.putExtra("eventId", eventId);
                // Sent after saveEvent returns, so a receiver of "syncBroadcast" finds the new row
                // in place.
                sendBroadcast(new Intent("syncBroadcast"));

            } else if (moduleType == 4) {
                // A failed open is only printed; the loop still runs.
                try {
                    commonTables.open();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Module 4 carries an array of questions under "data"; each becomes one answer row
                // with the two trailing "0" arguments, and an empty array writes nothing.
                JSONArray jsonArray = json.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Missing or JSON-null fields fall back to "" for ids and text and to "0" for
                    // the answer. "option" has no fallback, so a question without it throws:
                    // earlier questions stay saved, and the outer catch closes the tables.
                    String category_id = (jsonObject.has("category_id")) ? (jsonObject.isNull("category_id")) ? "" : jsonObject.getString("category_id") : "";
                    String id = (jsonObject.has("id")) ? (jsonObject.isNull("id")) ? "" : jsonObject.getString("id") : "";
                    String question = (jsonObject.has("que")) ? (jsonObject.isNull("que")) ? "" : jsonObject.getString("que") : "";
                    String answer = (jsonObject.has("ans")) ? (jsonObject.isNull("ans")) ? "0" : jsonObject.getString("ans") : "0";

                    String options = jsonObject.getJSONObject("option").toString();

                    commonTables.saveAnswerWithLog(category_id, id, question, answer, options,
                            "0", "0");
                }
                // Closed here only on the success path; on an exception the outer catch does it.
                commonTables.close();
                sendBroadcast(new Intent("syncBroadcast"));
                notificationIntent=null;
            } else if (moduleType == 5) {
                // Replaces the instance made before the try. Here open is not wrapped, so a
                // SQLException goes to the outer catch, skipping the rest of the branch and any
                // notification.
                commonTables = new CommonTables(GCMNotificationIntentService.this);
                commonTables.open();
                JSONObject dataJson = json.getJSONObject("data");
                JSONObject jsonObject = dataJson.getJSONObject("category");

                // A normalised copy of the category: missing or JSON-null text fields become "",
                // times become "0" and flags false, so the stored JSON carries every key.
                JSONObject categoryJson = new JSONObject();

                categoryJson.put("id", (jsonObject.has("id")) ? (jsonObject.isNull("id")) ? "" : jsonObject.getString("id") : "");
                categoryJson.put("name", (jsonObject.has("name")) ? (jsonObject.isNull("name")) ? "" : jsonObject.getString("name") : "");
                categoryJson.put("date", (jsonObject.has("date")) ? (jsonObject.isNull("date")) ? "" : jsonObject.getString("date") : "");
                categoryJson.put("start_time", (jsonObject.has("start_time")) ? (jsonObject.isNull("start_time")) ? "0" : jsonObject.getString("start_time") : "0");
                categoryJson.put("end_time", (jsonObject.has("end_time")) ? (jsonObject.isNull("end_time")) ? "0" : jsonObject.getString("end_time") : "0");
                categoryJson.put("allow_date_time", (jsonObject.has("allow_date_time")) ? (jsonObject.isNull("allow_date_time")) ? false : jsonObject.getBoolean("allow_date_time") : false);
                categoryJson.put("activation_time", (jsonObject.has("activation_time")) ? (jsonObject.isNull("activation_time")) ? "" : jsonObject.getString("activation_time") : "");
                categoryJson.put("deactivation_time", (jsonObject.has("deactivation_time")) ? (jsonObject.isNull("deactivation_time")) ? "" : jsonObject.getString("deactivation_time") : "");
                categoryJson.put("is_custom_active", (jsonObject.has("is_custom_active")) ? (jsonObject.isNull("is_custom_active")) ? false : jsonObject.getBoolean("is_custom_active") : false);
                categoryJson.put("is_custom_deactive", (jsonObject.has("is_custom_deactive")) ? (jsonObject.isNull("is_custom_deactive")) ? false : jsonObject.getBoolean("is_custom_deactive") : false);

                // "event_id" is the nested event object's "id"; with no "event" key it is "",
                // which later sends the user to the question screen instead of the session.
                if (jsonObject.has("event"))
                    categoryJson.put("event_id", jsonObject.getJSONObject("event").getString("id"));
                else categoryJson.put("event_id", "");

                // Stored under the current conference id and the raw "id", which, unlike the
                // normalised copy, must be present or getString throws.
                commonTables.saveCategory(
                        UserDataPreferences.getConferenceId(GCMNotificationIntentService.this), jsonObject.getString("id"),
                        categoryJson.toString(),
                        0, 0, 0, 0, 0);

                // Questions here take their category from "category", not "category_id" as in
                // module 4; "option" is required in both.
                JSONArray jsonArray = dataJson.getJSONArray("questions");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject questionJsonObject = jsonArray.getJSONObject(i);
                    String category_id = (questionJsonObject.has("category")) ? (questionJsonObject.isNull("category")) ? "" : questionJsonObject.getString("category") : "";
                    String id = (questionJsonObject.has("id")) ? (questionJsonObject.isNull("id")) ? "" : questionJsonObject.getString("id") : "";
                    String question = (questionJsonObject.has("que")) ? (questionJsonObject.isNull("que")) ? "" : questionJsonObject.getString("que") : "";
                    String answer = (questionJsonObject.has("ans")) ? (questionJsonObject.isNull("ans")) ? "0" : questionJsonObject.getString("ans") : "0";

                    String options = questionJsonObject.getJSONObject("option").toString();

                    commonTables.saveAnswerWithLog(category_id, id, question, answer, options,
                            "0", "0");
                }

                // Reads "is_custom_deactive" from the raw object, so that key must exist; without
                // it the rows are already saved but no broadcast or notification follows.
                Intent intent = new Intent("qaBroadcast");
                intent.putExtra("categoryId", jsonObject.getString("id"));
                intent.putExtra("is_custom_deactive", jsonObject.getBoolean("is_custom_deactive"));
                sendBroadcast(intent);

                // An activation builds the text from the category name, e.g. name "Quiz" gives
                // "Quiz Started please attempt it.", and opens the session when an event id is
                // set, else the question screen for this category.
                if (!jsonObject.getBoolean("is_custom_deactive")) {
                    message = jsonObject.getString("name") + " Started please attempt it.";
                    if (!categoryJson.getString("event_id").equals("")) {
                        notificationIntent = new Intent(GCMNotificationIntentService.this, SessionActivity.class);
                        notificationIntent.putExtra("eventId", categoryJson.getString("event_id"));
                        notificationIntent.putExtra("position", -1);
                        notificationIntent.putExtra("fragPosition", -1);
                        notificationIntent.putExtra("isMyAgenda", false);
                    } else {
                        notificationIntent = new Intent(GCMNotificationIntentService.this, QuestionAnswerActivity.class);
                        notificationIntent.putExtra("categoryId", jsonObject.getString("id"));
                    }
                } else {
                    notificationIntent = null;
                }
                commonTables.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Module 4 or 5 may have opened the tables before failing.
            if (commonTables.dbHelper != null)
                commonTables.close();
        }

        // Sent on every path that gets this far, including failed parses, and before any
        // notification is posted.
        sendBroadcast(new Intent("NotificationUpdated"));
        // Module 4, a module 5 deactivation, other modules and failed pushes have no screen to open
        // and post no notification.
        if (notificationIntent == null)
            return;
        // Intents that differ only in extras match for PendingIntent purposes. A data URI built
        // from the truncated clock keeps each notification's intent distinct, so
        // FLAG_CANCEL_CURRENT with request code 0 does not cancel the intent of an earlier
        // notification still shown.
        notificationIntent.setData(Uri.parse("" + (int) System.currentTimeMillis()));

        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.mipmap.logo)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.logo))
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        Notification notification = mBuilder.build();
        // DEFAULT_ALL asks for the default sound, vibration and lights on top of the builder's
        // settings.
        notification.defaults = Notification.DEFAULT_ALL;

        // The millisecond clock cast to int is the id, so pushes arriving at different moments get
        // separate notifications instead of replacing one another; the cast may give a negative
        // id.
        mNotificationManager.notify((int) System.currentTimeMillis(), notification);
    }

    /**
     * Writes one event row from the push's "data" JSON. Optional fields default to "" or 0, but
     * "address_detail" must be an object. Any JSONException, including a missing address object,
     * is printed and nothing is saved.
     */
    private void saveEvent(String eventJson) {

        try {
            JSONObject jsonObject = new JSONObject(eventJson);
            // The "conference" value goes into the conferenceId argument.
            String conferenceId = jsonObject.has("conference") ? jsonObject.getString("conference") : "";
            String id = jsonObject.has("id") ? jsonObject.getString("id") : "";
            String title = jsonObject.has("title") ? jsonObject.getString("title") : "";
            long date = jsonObject.has("date") ? jsonObject.getLong("date") : 0;
            long startTime = jsonObject.has("start_time") ? jsonObject.getLong("start_time") : 0;
            long endTime = jsonObject.has("end_time") ? jsonObject.getLong("end_time") : 0;
            long newStartTime = jsonObject.has("new_start_time") ? jsonObject.getLong("new_start_time") : 0;
            long newEndTime = jsonObject.has("new_end_time") ? jsonObject.getLong("new_end_time") : 0;

            String desc = jsonObject.has("desc") ? jsonObject.getString("desc") : "";
            String note = jsonObject.has("note") ? jsonObject.getString("note") : "";
            String link = jsonObject.has("link") ? jsonObject.getString("link") : "";
            String addressStr = "";
            String addressId = "";
            JSONObject addressJsonObject = jsonObject.getJSONObject("address_detail");
            if (addressJsonObject.has("name"))
                addressStr = addressJsonObject.getString("name");
            // A non-empty hall goes before the address name with a space: hall "B2" and name
            // "Centre" give "B2 Centre"; with no hall the name stands alone.
            String hall = jsonObject.has("hall") ? jsonObject.getString("hall") : "";

            if (!hall.equals("")) {
                addressStr = hall + " " + addressStr;
            }

            addressId = jsonObject.has("address_id") ? (jsonObject.isNull("address_id")) ? "" : jsonObject.getString("address_id") : "";
            // Both flags are stored inverted: true becomes 0, and false or absent becomes 1.
            int isAttend = (jsonObject.has("is_attend") ? jsonObject.getBoolean("is_attend") : false) ? 0 : 1;
            int isCancelled = (jsonObject.has("is_cancelled") ? jsonObject.getBoolean("is_cancelled") : false) ? 0 : 1;
            String speakers = "";
            String images = "";
            // Speakers and images are kept as the text of their JSON arrays, or "" when absent.
            if (jsonObject.has("speakers"))
                speakers = jsonObject.getJSONArray("speakers").toString();
            if (jsonObject.has("images"))
                images = jsonObject.getJSONArray("images").toString();

            EventsDbAdapter eventsDbAdapter= new EventsDbAdapter(this);
            // A failed open is only printed, and saveEvent is still called on the adapter.
            try {
                eventsDbAdapter.open();

            } catch (Exception e) {
                e.printStackTrace();
            }
            eventsDbAdapter.saveEvent(id, title, addressStr,
                    date, startTime, endTime, newStartTime, newEndTime, isAttend, isCancelled,
                   speakers, images, desc, note, link,
                    conferenceId, addressId);
            eventsDbAdapter.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
