/*
 * Checks the home screen end to end against the local conference server: dashboard navigation and
 * back, the sign-up gate, the rate prompt, sync into the database, pushes, attachment downloads
 * with search and failure, and exhibitor search. loggedIn stores a seed user and starts
 * MainActivity, then choose and toolbarAction drive its circle menu and toolbar. Download state is
 * read straight from the app's attachments table by downloaded(). Each test resets the server
 * first.
 */
package com.rallelin.wiroc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quavifen.circlemenu.view.CircleLayout;
import com.rallelin.wiroc.AccommodationAndMeal.MealFragment;
import com.rallelin.wiroc.Community.CommitteeFragment;
import com.rallelin.wiroc.ContactUs.ContactUsFragment;
import com.rallelin.wiroc.DashBoardData.DashBoardAttachment;
import com.rallelin.wiroc.Events.EventsFragment;
import com.rallelin.wiroc.Exhibitors.ExhibitorsFragment;
import com.rallelin.wiroc.Location.LocationFragment;
import com.rallelin.wiroc.MembersArea.MembersAreaFragment;
import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.Notification.NotificationActivity;
import com.rallelin.wiroc.QuetionAnswer.QAFrag;
import com.rallelin.wiroc.Speakers.SpeakerFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HomeTest {

    /**
     * The Robolectric application for this test, used for shadows, preferences and the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        ConferenceServer.start().reset();
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void eachDashboardItemOpensItsSectionAndBackReturns() {
        // The order must match the circle menu's children, since item i is expected to open
        // sections[i].
        Class<?>[] sections = {EventsFragment.class, SpeakerFragment.class, MembersAreaFragment.class, QAFrag.class,
                MealFragment.class, CommitteeFragment.class, LocationFragment.class, ContactUsFragment.class};
        MainActivity main = loggedIn("3");
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment dashboard = fragments.findFragmentById(R.id.fragment_container);
        for (int i = 0; i < sections.length; i++) {
            choose(main, i);
            assertTrue("item " + i, sections[i].isInstance(fragments.findFragmentById(R.id.container)));
            // A section is shown over the dashboard, which is hidden, not replaced.
            assertTrue(dashboard.isHidden());
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertNull(fragments.findFragmentById(R.id.container));
            assertFalse(dashboard.isHidden());
        }
        // With no section open, back leaves the home screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unauthenticatedUserGetsAuthenticationForDirectoryAndQuiz() {
        // Seed user "4" is one that items 2 and 3 do not let through; they send it to
        // UpdateProfileActivity with "isMemberArea" set instead of opening a section.
        MainActivity main = loggedIn("4");
        for (int i = 2; i <= 3; i++) {
            choose(main, i);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(UpdateProfileActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("isMemberArea", false));
            assertNull(main.getSupportFragmentManager().findFragmentById(R.id.container));
        }
    }

    @Test
    public void ratePromptFromFourthLaunchUntilAnswered() {
        // From a stored count of 2, the first start shows no prompt and the second shows it.
        UserDataPreferences.setLaunchCount(app, 2);
        loggedIn("3");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        loggedIn("3");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clears the recorded dialogs so the last check sees only what the third start shows.
        ShadowAlertDialog.reset();
        loggedIn("3");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void syncStoresEventsAndListeningScreenShowsThem() throws Exception {
        MainActivity main;
        // The server answers one request at a time under its own lock: holding it keeps the start's
        // sync waiting until the Meal screen is open and listening.
        synchronized (ConferenceServer.get()) {
            main = loggedIn("3");
            choose(main, 4);
            // Lunch must be missing while the sync is held, so its later appearance proves the
            // open screen refreshed on the sync.
            assertFalse(Screens.texts(main.findViewById(R.id.container)).contains("Lunch"));
        }
        View meals = main.findViewById(R.id.container);
        Screens.waitUntil(() -> Screens.texts(meals).contains("Lunch"));
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        Cursor keynote = events.getEventById("101");
        assertTrue(keynote.moveToFirst());
        // Column 2 of the event row holds the title.
        assertEquals("Opening Keynote", keynote.getString(2));
        keynote.close();
    }

    @Test
    public void storedPushAppearsInListAndOpensItsSession() throws Exception {
        JSONObject session = new JSONObject().put("id", "102").put("conference", "1").put("title", "Building Resilient Cities")
                .put("address_detail", new JSONObject().put("name", "Main Convention Centre")).put("address", "Hall A")
                .put("updatedAt", "2020-01-01 10:00:00");
        Intent push = new Intent().putExtra("message",
                new JSONObject().put("message", "Session moved").put("updated_module", 2).put("data", session).toString());
        // Runs the push handler directly on a created service, storing the notification before the
        // app starts.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, push).create().get().onHandleIntent(push);

        MainActivity main = loggedIn("3");
        // The stored push must show as a badge count of 1 on the home screen.
        assertEquals("1", MainActivity.notificationBadge.getText().toString());
        assertEquals(View.VISIBLE, MainActivity.notificationBadge.getVisibility());
        ((View) MainActivity.notificationBadge.getParent()).performClick();
        NotificationActivity list = (NotificationActivity) Screens.next();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.notificationList);
        Screens.waitUntil(() -> rows.getChildCount() == 1);
        assertTrue(Screens.texts(rows).contains("Building Resilient Cities"));
        // Opening the list resets the unread count to zero.
        assertEquals(0, UserDataPreferences.getNotificationCount(app));
        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra("eventId"));
    }

    @Test
    public void attachmentDownloadsIsMarkedAndOpens() {
        DashBoardAttachment screen = attachments(loggedIn("3"));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Rows are reached by child index, which matches list position only while every row is
        // laid out.
        rows.getChildAt(0).findViewById(R.id.download_icon).performClick();
        Screens.waitUntil(() -> downloaded("0"));
        // A finished download leaves its attachment's progress at 100.
        assertEquals(100, screen.attachments.get(0).getProgress());
        File file = new File(Environment.getExternalStorageDirectory(), "Conference/agenda.pdf");
        assertTrue(file.length() > 0);
        View open = rows.getChildAt(0).findViewById(R.id.open_button);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(file.getAbsolutePath(), view.getData().getPath());

        // A type the app does not know opens in any app that takes a file.
        rows.getChildAt(2).findViewById(R.id.download_icon).performClick();
        Screens.waitUntil(() -> downloaded("2"));
        rows.getChildAt(2).findViewById(R.id.open_button).performClick();
        view = shadowOf(app).getNextStartedActivity();
        assertEquals("*/*", view.getType());
        // Both files are saved in the same directory under external storage.
        assertEquals(new File(file.getParentFile(), "photos.zip").getAbsolutePath(), view.getData().getPath());
    }

    @Test
    public void attachmentSearchFiltersByNameWhileADownloadRuns() {
        DashBoardAttachment screen = attachments(loggedIn("3"));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        rows.getChildAt(0).findViewById(R.id.download_icon).performClick();
        search(screen, "minutes");
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(Screens.texts(screen.getWindow().getDecorView()).contains("No attachments found."));
        search(screen, "notes");
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(Screens.texts(rows).contains("Speaker Notes"));

        // The download started before the search marks the agenda, not the row now in its place.
        Screens.waitUntil(() -> downloaded("0"));
        assertFalse(downloaded("1"));
    }

    @Test
    public void attachmentDownloadCutOffSaysSoAndStaysUndownloaded() {
        // The server cuts off this file's download partway, so the app gets a failed request.
        ConferenceServer.get().dropDownloads("/uploads/attachments/agenda.pdf");
        DashBoardAttachment screen = attachments(loggedIn("3"));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        rows.getChildAt(0).findViewById(R.id.download_icon).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Request failed.\nPlease try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The next sync of the list finds no part of the file to take for a download.
        RecyclerView.Adapter<?> shown = rows.getAdapter();
        Screens.pullToRefresh((SwipeRefreshLayout) screen.findViewById(R.id.refresh_layout));
        // A new adapter instance marks that the refreshed list has been applied.
        Screens.waitUntil(() -> rows.getAdapter() != shown);
        assertFalse(downloaded("0"));
    }

    @Test
    public void exhibitorsListAndSearchByName() {
        MainActivity main = loggedIn("3");
        toolbarAction(main, R.id.action_exhibitors);
        ShadowLooper.idleMainLooper();
        Fragment exhibitors = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(exhibitors instanceof ExhibitorsFragment);
        Screens.waitUntil(() -> Screens.texts(exhibitors.getView()).contains("Open Data Kit"));
        assertTrue(Screens.texts(exhibitors.getView()).contains("Solar Street Light"));
        // The lowercase query still matches "Solar Street Light", so the filter does not depend on
        // case.
        main.searchView.setQuery("solar", false);
        Screens.waitUntil(() -> !Screens.texts(exhibitors.getView()).contains("Open Data Kit"));
        assertTrue(Screens.texts(exhibitors.getView()).contains("Solar Street Light"));
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** Stores the seed user as CheckOtp does after login, and starts the home screen. */
    private MainActivity loggedIn(String userId) {
        Screens.loginAs(userId);
        MainActivity main = (MainActivity) Screens.start(new Intent(app, MainActivity.class));
        // Runs work posted during start-up before the activity is handed back.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void choose(MainActivity main, int item) {
        ((CircleLayout) main.findViewById(R.id.circle_layout)).getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void toolbarAction(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Opens the attachments from the toolbar and waits for the list the server sends. */
    private static DashBoardAttachment attachments(MainActivity main) {
        toolbarAction(main, R.id.action_dashboard_attachment);
        DashBoardAttachment screen = (DashBoardAttachment) Screens.next();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Waiting for the first seed attachment ensures the server's list is shown before rows are
        // used.
        Screens.waitUntil(() -> Screens.texts(rows).contains("Conference Agenda"));
        return screen;
    }

    private static void search(DashBoardAttachment screen, String query) {
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
        ShadowLooper.idleMainLooper();
    }

    private boolean downloaded(String attachmentId) {
        CommonTables tables = new CommonTables(app);
        try {
            tables.open();
            Cursor rows = tables.getAttachments();
            boolean done = false;
            while (rows.moveToNext()) {
                // Scans every row, and |= keeps the result true once any row matches. Column 0
                // must be the id and column 7 must equal 1.
                done |= rows.getString(0).equals(attachmentId) && rows.getInt(7) == 1;
            }
            rows.close();
            return done;
        } catch (java.sql.SQLException e) {
            // A database failure fails the test, and finally closes the tables on every path.
            throw new AssertionError(e);
        } finally {
            tables.close();
        }
    }
}
