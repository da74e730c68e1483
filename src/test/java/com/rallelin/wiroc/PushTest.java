/*
 * Drives the app's push handling without a real GCM connection. push sends the manifest's receive
 * broadcast and runs the main looper so the receiver starts GCMNotificationIntentService. It then
 * builds that service, calls onHandleIntent directly, and reads the last notification from the
 * shadow NotificationManager. Tests check what the message's updated_module led to: notification
 * text and tap intent, rows in EventsDbAdapter or CommonTables, the stored notification count and
 * list, and broadcasts such as syncBroadcast or qaBroadcast. The registration tests instead launch
 * the home screen through startHomeScreen.
 */
package com.rallelin.wiroc;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.Notification.NotificationMessageView;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void server() throws Exception {
        ConferenceServer.start().reset();
        app = RuntimeEnvironment.getApplication();
        // Every test begins with user "3" saved, so the service and the screens it opens find a
        // current user.
        UserDataPreferences.saveUserData(app, new JSONObject("{\"id\":\"3\",\"name\":\"Guest\"}"));
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void firstStartOnlineRegistersForPush() {
        startHomeScreen();
        // The test passes once the registration id in preferences changes from the empty string.
        Screens.waitUntil(() -> !UserDataPreferences.getGcmRegistrationId(app).equals(""));
    }

    @Test
    public void storedRegistrationIdIsNotRegisteredAgain() {
        UserDataPreferences.setGcmRegistrationId(app, "stored-id");
        startHomeScreen();
        // A marker task is queued on AsyncTask.SERIAL_EXECUTOR and the test waits for it to run.
        // This means every task queued before it has finished, so the check below sees any
        // registration the startup queued.
        boolean[] queued = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued[0] = true);
        Screens.waitUntil(() -> queued[0]);
        assertEquals("stored-id", UserDataPreferences.getGcmRegistrationId(app));
    }

    @Test
    public void plainMessageOpensIt() {
        // updated_module 0 is a plain message whose text becomes the notification text.
        Notification notification = push("{\"message\":\"Lunch moves to Hall B\",\"updated_module\":0}");
        assertEquals("Lunch moves to Hall B", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent unwraps the PendingIntent, and Screens.start launches it, so the screen
        // the tap opens must show the message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(Screens.texts(Screens.start(tap).getWindow().getDecorView()).contains("Lunch moves to Hall B"));
    }

    @Test
    public void sessionUpdateIsStoredListedAndOpened() throws Exception {
        // updated_module 2 carries a full session record in data, which must end up in the events
        // table under id 101.
        Notification notification = push("{\"message\":\"Keynote moved\",\"updated_module\":2,\"data\":{\"id\":\"101\","
                + "\"conference\":\"1\",\"title\":\"Opening Keynote (moved)\",\"date\":1000,\"start_time\":2000,"
                + "\"end_time\":3000,\"hall\":\"Hall B\",\"address_detail\":{\"name\":\"Main Convention Centre\"},"
                + "\"address_id\":\"301\",\"is_attend\":true,\"is_cancelled\":false,\"speakers\":[\"201\"],"
                + "\"images\":[],\"updatedAt\":\"1000\",\"address\":\"Hall B\"}}");
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        Cursor row = events.getEventById("101");
        assertTrue(row.moveToFirst());
        assertEquals("Opening Keynote (moved)", row.getString(row.getColumnIndex("title")));
        // The stored address is the hall and the venue name joined by a space: "Hall B" plus "Main
        // Convention Centre".
        assertEquals("Hall B Main Convention Centre", row.getString(row.getColumnIndex("address")));
        assertEquals("1", row.getString(row.getColumnIndex("conferenceId")));
        assertEquals(0, row.getInt(row.getColumnIndex("isAttending")));
        events.close();
        // Besides storing the row, the push adds exactly one entry to the notification count and
        // to the stored list.
        assertEquals(1, UserDataPreferences.getNotificationCount(app));
        assertEquals(1, UserDataPreferences.getNotificationList(app).size());
        assertTrue(broadcast("syncBroadcast"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens SessionActivity for the updated event, passed as the
        // "eventId" extra.
        assertEquals(SessionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("101", tap.getStringExtra("eventId"));
    }

    @Test
    public void newQuestionsAreStored() throws Exception {
        // updated_module 4 carries an array of questions, each filed under its category_id.
        push("{\"message\":\"New questions\",\"updated_module\":4,\"data\":[{\"category_id\":\"501\",\"id\":\"604\","
                + "\"que\":\"Which hall hosts the keynote?\",\"ans\":\"a\",\"option\":{\"a\":\"Hall A\",\"b\":\"Hall B\"}}]}");
        CommonTables tables = new CommonTables(app);
        tables.open();
        // Columns are read by position: 1 is the question id, 2 the question text and 3 the answer
        // letter.
        Cursor row = tables.getAnswerDetails("501");
        assertTrue(row.moveToFirst());
        assertEquals("604", row.getString(1));
        assertEquals("Which hall hosts the keynote?", row.getString(2));
        assertEquals("a", row.getString(3));
        tables.close();
        assertTrue(broadcast("syncBroadcast"));
    }

    @Test
    public void startedQuizIsStoredAndAnnounced() throws Exception {
        // updated_module 5 starts a quiz: data holds the category, with its event, and the
        // questions for it.
        Notification notification = push("{\"message\":\"Quiz\",\"updated_module\":5,\"data\":{\"category\":{\"id\":\"503\","
                + "\"conference\":\"1\",\"name\":\"Keynote Quiz\",\"is_custom_active\":true,\"is_custom_deactive\":false,"
                + "\"event\":{\"id\":\"101\"}},\"questions\":[{\"category\":\"503\",\"id\":\"605\",\"que\":\"Who opened?\","
                + "\"ans\":\"b\",\"option\":{\"a\":\"Nobody\",\"b\":\"The director\"}}]}}");
        // The notification text is the category name followed by " Started please attempt it."
        assertEquals("Keynote Quiz Started please attempt it.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SessionActivity.class.getName(), tap.getComponent().getClassName());
        // The tap goes to the session of the category's event, 101, not to the quiz itself.
        assertEquals("101", tap.getStringExtra("eventId"));
        assertTrue(broadcast("qaBroadcast"));

        CommonTables tables = new CommonTables(app);
        // open returns the adapter, whose database field lets these raw queries read tables the
        // tests have no getter for.
        SQLiteDatabase db = tables.open().database;
        Cursor category = db.rawQuery("SELECT conference, category_data FROM category WHERE category_id = ?", new String[]{"503"});
        assertTrue(category.moveToFirst());
        assertEquals("1", category.getString(0));
        // category_data is stored as JSON, and its event_id comes from the payload's event.id.
        assertEquals("101", new JSONObject(category.getString(1)).getString("event_id"));
        // The table and column names are spelled as the schema spells them, "quetion" included.
        Cursor question = db.rawQuery("SELECT quetion FROM answer WHERE category_id = ? AND quetion_id = ?", new String[]{"503", "605"});
        assertTrue(question.moveToFirst());
        assertEquals("Who opened?", question.getString(0));
        tables.close();
    }

    @Test
    public void memberPushOpensMemberAuthentication() {
        Notification notification = push("{\"message\":\"You are now a member\",\"is_member\":true,\"updated_module\":0}");
        // is_member true sets the member_updated flag in the conferenceAppPref preferences.
        assertTrue(app.getSharedPreferences("conferenceAppPref", Context.MODE_PRIVATE).getBoolean("member_updated", false));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UpdateProfileActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens UpdateProfileActivity with isMemberArea set, the same screen the delegate
        // directory sends non-members to.
        assertTrue(tap.getBooleanExtra("isMemberArea", false));
    }

    /** A logged-in user with the accounts and phone-state permissions granted starts the app. */
    private void startHomeScreen() {
        // With both permissions granted and the logged-in flag set, the launch must lead to
        // MainActivity, which the assertion checks.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        UserDataPreferences.setLoggedIn(app, true);
        Screens.launch();
        assertEquals(MainActivity.class, Screens.next().getClass());
    }

    /** Delivers a push as GCM would: the manifest's receive broadcast, then the service it starts; returns the last notification. */
    private Notification push(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The package-name category matches the filter the app's GCM receiver declares for this
        // action.
        intent.addCategory(app.getPackageName());
        intent.putExtra("message", message);
        app.sendBroadcast(intent);
        // Idling delivers the broadcast. The receiver's startService is only recorded by the
        // shadow and does not run the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        // The service is built and its onHandleIntent called on the test thread, so all of its
        // work is done before push reads the notifications.
        GCMNotificationIntentService service = Robolectric.buildService(GCMNotificationIntentService.class, started).create().get();
        service.onHandleIntent(started);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // This returns null when nothing was posted; otherwise the last posted notification is the
        // one this push produced.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    private boolean broadcast(String action) {
        // The shadow application records every broadcast sent during the test, so this checks
        // whether any of them had the action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
