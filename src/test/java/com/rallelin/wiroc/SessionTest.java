/*
 * Robolectric tests that go from the agenda into a session screen and check both what it shows and
 * what reaches the replacement server. Each test starts from a reset server with user 3 logged in,
 * and ends by letting background tasks finish. openSession is the common path, and rate, viewAll
 * and attendedKeynote build on it. userRating, comments and post query the server over HTTP, so
 * results are checked without going through the app. PhoneBook is registered as the contacts
 * provider so a saved contact can be read back, and setOnline changes the connectivity the app
 * sees.
 */
package com.rallelin.wiroc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rallelin.wiroc.MyAgenda.FloorPlan;
import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.MyAgenda.SessionDisplayAttendingPeople;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session detail (J12), rating and comments (J13, J14), attendees and saving one as a contact (J15) and floor plan (J16), opened from the agenda. */
@RunWith(AppTestRunner.class)
public class SessionTest {

    @Before
    public void server() throws Exception {
        // The reset gives every test the same server data, and the login is written before any
        // screen starts.
        ConferenceServer.start().reset();
        AgendaTest.loginAs("3");
    }

    @After
    public void settle() {
        // Otherwise a task still running from this test could deliver its result into the next
        // test's app.
        Screens.settle();
    }

    @Test
    public void sessionDetailShowsTheSession() {
        SessionActivity session = openSession("Opening Keynote");
        assertEquals("Opening Keynote", text(session, R.id.eventTitle));
        assertEquals("Hall A Main Convention Centre", text(session, R.id.venueText));
        assertEquals("09:00 AM - 10:00 AM", text(session, R.id.timeText));
        assertTrue(text(session, R.id.descriptionFull).contains("Welcome address and the state of innovation in the region."));
        // Reads every visible text in the window, so the speaker's name and role are found
        // wherever they are laid out.
        List<String> shown = Screens.texts(session.getWindow().getDecorView());
        assertTrue(shown.containsAll(List.of("Dr. Kavita Menon", "Director, Institute of Urban Studies")));
        for (int id : new int[]{R.id.websiteCard, R.id.floorPlanLayout, R.id.qaLayout, R.id.attendLayout}) {
            assertTrue(session.findViewById(id).isShown());
        }
    }

    @Test
    public void authenticatedUserRatesAndComments() throws Exception {
        rate(openSession("Opening Keynote"), 4, "Great start");
        // The server is read back only after the success toast has appeared.
        Screens.waitUntil(() -> "Successfully submitted".equals(ShadowToast.getTextOfLatestToast()));
        // userRating asks as user 3, the user that server() logged in.
        assertEquals(4, userRating("101"));
        assertTrue(comments("101").contains("Great start"));
    }

    @Test
    public void emptyRatingAndCommentShowsItsMessage() {
        SessionActivity session = openSession("Opening Keynote");
        session.findViewById(R.id.rateButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With neither stars nor text, submit is refused on the spot: a toast appears and the
        // dialog stays open.
        dialog.findViewById(R.id.submitButton).performClick();
        assertEquals(" Either comment or raiting can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void offlineRatingIsKeptAndSentByTheNextSync() throws Exception {
        SessionActivity session = openSession("Opening Keynote");
        // Connectivity is turned off before the dialog opens, so the submit sees no network.
        setOnline(false);
        rate(session, 5, "Written offline");
        // Runs the main looper once, so whatever the submit posted is handled before the server is
        // checked.
        Screens.waitUntil(() -> true);
        // 0 means the server holds no rating from user 3 for event 101.
        assertEquals(0, userRating("101"));

        setOnline(true);
        // The rating kept on the device is sent by the next start's sync, so the check polls until
        // it arrives or the timeout is reached.
        startAgain();
        Screens.waitUntil(() -> userRating("101") == 5);
        assertTrue(comments("101").contains("Written offline"));
    }

    @Test
    public void ratingTheServerDidNotTakeIsKeptAndSentByTheNextSync() throws Exception {
        SessionActivity session = openSession("Opening Keynote");
        // Background work from opening the session finishes first, so only the rating post meets
        // the stopped server.
        Screens.settle();
        ConferenceServer.stop(); // the post meets a network error
        try {
            rate(session, 3, "Sent while the server was down");
            Screens.waitUntil(() -> "Could not submit now; it will be sent later".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ConferenceServer.start();
        }
        startAgain();
        Screens.waitUntil(() -> userRating("101") == 3);
        assertTrue(comments("101").contains("Sent while the server was down"));
    }

    @Test
    public void commentsAreReadPageByPage() throws Exception {
        // Eleven comments from user 4, one more than the first page holds, as the count of 10
        // below expects.
        for (int i = 1; i <= 11; i++) {
            post("/event/rating-comment/add", new JSONObject().put("event", "101").put("user", "4")
                    .put("comment", "Comment " + i).put("is_public", true));
        }
        SessionActivity session = openSession("Opening Keynote");
        session.findViewById(R.id.commentLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.session_comments_recycler_view);
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        // The first page is expected to hold the commenter's name and the last comment posted.
        assertTrue(Screens.texts(list).containsAll(List.of("Rahul Verma", "Comment 11")));
        // Scrolling to the last loaded item loads the next page, which adds the one remaining
        // comment for a total of 11.
        list.smoothScrollToPosition(9);
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void attendingContactsAreShownAndAllInAGrid() throws Exception {
        SessionActivity session = attendedKeynote();
        // Three is expected after attendedKeynote adds users 1 and 2 as attendees.
        assertEquals("3 attending.", text(session, R.id.attendingText));
        // The attendees strip on the session screen already shows a contact before View all is
        // tapped.
        assertTrue(Screens.texts(session.findViewById(R.id.attendeesLayout)).contains("Rahul Verma"));
        SessionDisplayAttendingPeople grid = viewAll(session);
        List<String> names = Screens.texts(grid.findViewById(R.id.list_session_display));
        assertTrue(names.containsAll(List.of("Rahul Verma", "Asha Rao", "Vikram Shah")));
        assertFalse(names.contains("Meera Iyer"));
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void authenticatedUserTapsAPersonAndSavesTheContact() throws Exception {
        SessionDisplayAttendingPeople grid = viewAll(attendedKeynote());
        // Granted before the tap so that saving can write to the contacts provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        AgendaTest.find(grid.findViewById(R.id.list_session_display), "Rahul Verma").performClick();
        // The tap opens a popup window, and its save entry writes the contact.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.saveContactTV).performClick();
        assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
        // written holds each inserted DATA1 value, so this list gives the name, the number and the
        // email in the order the app inserted them.
        assertEquals("[Rahul Verma, 9000000004, rahul.verma@mail.example]", PhoneBook.written.toString());
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void unauthenticatedUserTapsAPersonAndIsSentToAuthenticate() throws Exception {
        // Replaces the login made in server() with user 1, before any screen opens.
        AgendaTest.loginAs("1");
        SessionDisplayAttendingPeople grid = viewAll(attendedKeynote());
        AgendaTest.find(grid.findViewById(R.id.list_session_display), "Rahul Verma").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Authentication", shadowOf(dialog).getTitle().toString());
        Screens.drain(); // the session screen's request for the contacts permission
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, so the start of the next activity is recorded.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), started.getComponent().getClassName());
        // Expects the profile update screen opened in its member area.
        assertTrue(started.getBooleanExtra("isMemberArea", false));
        // Nothing may be written to the contacts for a user who is not authenticated.
        assertTrue(PhoneBook.written.isEmpty());
    }

    @Test
    public void floorPlanShowsTheVenuesPlans() {
        SessionActivity session = openSession("Opening Keynote");
        session.findViewById(R.id.floorPlanLayout).performClick();
        FloorPlan plan = (FloorPlan) Screens.next();
        ViewPager pager = (ViewPager) plan.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // A positive width shows that the page indicator was laid out.
        assertTrue(plan.findViewById(R.id.progressPageIndicator).getWidth() > 0);
        // Polls because the plan images arrive later. Both pages must exist with a bitmap in their
        // image views.
        Screens.waitUntil(() -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) pager.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the agenda from the dashboard once the start's sync is in, taps the session's row; returns once its attendees are loaded. */
    private static SessionActivity openSession(String title) {
        AgendaTest.openAgenda();
        // The agenda is read only after the start's sync has stored categories in the local
        // database.
        Screens.waitUntil(SessionTest::categoriesSynced);
        // The session is found by its title on the first day's page.
        AgendaTest.row(AgendaTest.day(0).getView(), title).performClick();
        SessionActivity session = (SessionActivity) Screens.next();
        // The loading bar goes away once the attendees are loaded, so callers get a complete
        // screen.
        Screens.waitUntil(() -> session.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
        return session;
    }

    /** Rates the session in its rating dialog, with a comment, and submits. */
    private static void rate(SessionActivity session, int stars, String comment) {
        session.findViewById(R.id.rateButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.edtTextComment)).setText(comment);
        dialog.findViewById(R.id.submitButton).performClick();
    }

    /** The next start of the app (the first start's permission request is dropped from the queue). */
    static void startAgain() {
        Screens.drain();
        Screens.launch();
        Screens.next();
    }

    /** With users 1 and 2 also attending and the phone's contacts in place, opens the Opening Keynote. */
    private static SessionActivity attendedKeynote() throws Exception {
        // Registers PhoneBook under the contacts authority, so the app's contact queries and
        // inserts reach it. written is cleared because it is static and would otherwise keep
        // values from earlier tests.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.written.clear();
        for (String user : new String[]{"1", "2"}) {
            // Marks users 1 and 2 as attending event 101 through the server's own endpoint, before
            // the session opens.
            post("/event/attend", new JSONObject().put("user_id", user).put("conference_id", "1").put("event_id", "101").put("is_attend", true));
        }
        return openSession("Opening Keynote");
    }

    /** Taps the session's "View all": the grid of attending contacts. */
    private static SessionDisplayAttendingPeople viewAll(SessionActivity session) {
        session.findViewById(R.id.viewAllButton).performClick();
        return (SessionDisplayAttendingPeople) Screens.next();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean categoriesSynced() {
        // A new database helper is opened on each poll and closed in finally.
        CommonTables tables = new CommonTables(RuntimeEnvironment.getApplication());
        try {
            tables.open();
            Cursor cursor = tables.getCategories();
            boolean synced = cursor.getCount() > 0;
            cursor.close();
            return synced;
        } catch (Exception e) {
            // Any failure counts as not synced, so waitUntil keeps polling.
            return false;
        } finally {
            tables.close();
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both states report an available Wi-Fi network; only the connection state differs.
        shadowOf(manager).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The user's rating of the session as the server keeps it. */
    private static int userRating(String eventId) {
        try {
            // Asks as user 3. Checked exceptions are rethrown as AssertionError so the call can be
            // used inside a BooleanSupplier.
            return post("/admin/event/view/", new JSONObject().put("event_id", eventId).put("user_id", "3")).getJSONObject("data").getInt("user_rating");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String comments(String eventId) throws Exception {
        // Returns the whole response as text, so a contains check finds a comment anywhere in it.
        return post("/event/comment/list", new JSONObject().put("event", eventId).put("page", 1).put("limit", 50)).toString();
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:1344" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, which fails the calling test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The phone's contacts: three attendees (two with a country code, one written with a space and a dash) and a stranger; keeps the data values saved. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so values stay across tests until attendedKeynote clears them.
         */
        static final List<Object> written = new ArrayList<>();
        /**
         * Each row holds an id, a display name and a phone number; the id joins the phone query to
         * its contact.
         */
        private static final String[][] PEOPLE = {
                {"1", "Rahul", "9000000004"}, {"2", "Asha", "+919876543210"}, {"3", "Vikram", "+91 91234-56780"}, {"4", "Stranger", "9999999999"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone rows are returned for one contact, whose id must come as the first selection
            // argument.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                for (String[] p : PEOPLE) {
                    if (p[0].equals(args[0])) {
                        phones.addRow(new Object[]{p[2]});
                    }
                }
                return phones;
            }
            // Any other query lists all contacts, each marked as having a phone number.
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] p : PEOPLE) {
                contacts.addRow(new Object[]{p[0], p[1], "1"});
            }
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only values carrying DATA1 are recorded; other inserts add nothing to written.
            if (values.containsKey(ContactsContract.Data.DATA1)) {
                written.add(values.get(ContactsContract.Data.DATA1));
            }
            // The row id returned is the list size plus one, for example 2 after the first
            // recorded value.
            return ContentUris.withAppendedId(uri, written.size() + 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
