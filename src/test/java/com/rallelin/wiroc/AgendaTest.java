/*
 * Drives the real app under Robolectric against a local conference server to check the agenda's
 * day tabs, attending sessions by heart or from the session screen, offline attends sent on the
 * next online start, and the My Agenda list. Each test resets the server, logs in a seed user,
 * then calls openAgenda, which stores the shown EventsFragment in a static field. The day, row and
 * heart helpers read that field and search view trees by exact text. openAgenda must therefore run
 * before any of them. SessionTest reuses these helpers.
 */
package com.rallelin.wiroc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelin.wiroc.Events.EventDayFragment;
import com.rallelin.wiroc.Events.EventsFragment;
import com.rallelin.wiroc.MyAgenda.MyAgenda;
import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.UserDataPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agenda (J9), will-attend (J10) and My Agenda (J11), driven from the dashboard's Agenda item. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AgendaTest {

    /**
     * Set only by openAgenda and read by day(); until an agenda has been opened, day() throws a
     * NullPointerException on it.
     */
    private static EventsFragment shown;

    @Before
    public void server() {
        // Starts the server and resets it before every test, so attendances from one test never
        // leak into the next.
        ConferenceServer.start().reset();
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void agendaShowsOneTabPerDayWithTheServersSessions() throws Exception {
        loginAs("3");
        EventsFragment agenda = openAgenda();
        TabLayout tabs = (TabLayout) agenda.getView().findViewById(R.id.fragment_events_tab);
        // The seed holds two conference days, so exactly two tabs are expected.
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().contains("Day 1"));
        assertTrue(tabs.getTabAt(1).getText().toString().contains("Day 2"));
        // The seed's first day is today, so the first tab is the one selected.
        assertTrue(tabs.getTabAt(agenda.viewPager.getCurrentItem()).getText().toString()
                .contains(AppConstant.formatTabDate(System.currentTimeMillis())));
        // Day pages list speaker names as well as titles, so "Sara Thomas" is found among the same
        // texts.
        List<String> today = Screens.texts(day(0).getView());
        assertTrue(today.containsAll(List.of("Opening Keynote", "Building Resilient Cities", "Hands-on Workshop: Data for Good", "Sara Thomas")));
        assertTrue(Screens.texts(day(1).getView()).containsAll(List.of("Startup Showcase", "Closing Ceremony")));

        row(day(0).getView(), "Building Resilient Cities").performClick();
        SessionActivity session = (SessionActivity) Screens.next();
        // Tapping a row must open SessionActivity carrying that session's id as the "eventId"
        // extra, here 102.
        assertEquals("102", session.getIntent().getStringExtra("eventId"));
    }

    @Test
    public void heartAttendsTheSessionAndTheServerKeepsIt() throws Exception {
        loginAs("3");
        openAgenda();
        heart(day(0).getView(), "Building Resilient Cities").performClick();
        // Polls the server rather than the screen, so the attendance must have reached the server.
        // The substring includes the closing quote, so an attendee "30" would not match "3".
        Screens.waitUntil(() -> attendeeIds("102").contains("\"id\":\"3\""));
        ImageView heart = (ImageView) heart(day(0).getView(), "Building Resilient Cities");
        // After the server has the attendance, the row's heart must have been redrawn from this
        // drawable resource.
        assertEquals(R.drawable.event_heart_unscheduled, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void heartTappedOfflineIsSentWhenTheAppNextStartsOnline() throws Exception {
        loginAs("3");
        openAgenda();
        SessionTest.setOnline(false);
        heart(day(0).getView(), "Building Resilient Cities").performClick();
        // The condition holds at once, so this wait runs no longer than one check. The next
        // assertion then requires that the offline tap did not reach the server.
        Screens.waitUntil(() -> true);
        assertFalse(attendeeIds("102").contains("\"id\":\"3\""));
        SessionTest.setOnline(true);
        // The attendance only appears on the server after this fresh start while online.
        SessionTest.startAgain();
        Screens.waitUntil(() -> attendeeIds("102").contains("\"id\":\"3\""));
    }

    @Test
    public void attendingFromTheSessionScreenAfterASyncShowsOnTheDayPage() throws Exception {
        loginAs("3");
        openAgenda();
        // A sync (here a pushed session update's) rebuilds the agenda while it is shown.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("syncBroadcast"));
        Screens.waitUntil(() -> day(0) != null && day(0).getView() != null
                && Screens.texts(day(0).getView()).contains("Building Resilient Cities"));
        row(day(0).getView(), "Building Resilient Cities").performClick();
        SessionActivity session = (SessionActivity) Screens.next();
        session.findViewById(R.id.attendLayout).performClick();
        Screens.waitUntil(() -> true);
        ImageView heart = (ImageView) heart(day(0).getView(), "Building Resilient Cities");
        // The page rebuilt by the sync must still reflect an attend made on the detail screen, not
        // a stale copy.
        assertEquals(R.drawable.event_heart_unscheduled, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sessionOverlappingAnAttendedOneCannotBeAttended() throws Exception {
        loginAs("3");
        openAgenda();
        // Attending 11:00-12:00 first is what hides the overlapping session's heart checked below.
        heart(day(0).getView(), "Building Resilient Cities").performClick();
        Screens.waitUntil(() -> true);
        // 11:30-12:30 overlaps the attended 11:00-12:00: its heart is gone, and so is the detail's Attend.
        assertEquals(View.GONE, heart(day(0).getView(), "Hands-on Workshop: Data for Good").getVisibility());
        row(day(0).getView(), "Hands-on Workshop: Data for Good").performClick();
        SessionActivity session = (SessionActivity) Screens.next();
        assertFalse(session.findViewById(R.id.attendLayout).isShown());
    }

    @Test
    public void myAgendaListsTheAttendedSessionsByDate() throws Exception {
        loginAs("3");
        EventsFragment agenda = openAgenda();
        agenda.getView().findViewById(R.id.fragment_events_agenda_layout).performClick();
        MyAgenda myAgenda = (MyAgenda) Screens.next();
        // This local list shadows the static field of the same name; only this method's screen
        // texts are meant here.
        List<String> shown = Screens.texts(myAgenda.getWindow().getDecorView());
        LocalDate today = LocalDate.now();
        List<String> byDate = List.of(AppConstant.formatDate(midnight(today)), "Opening Keynote",
                AppConstant.formatDate(midnight(today.plusDays(1))), "Startup Showcase");
        // Filtering the screen texts down to the expected ones keeps their on-screen order. The
        // equality therefore checks that each date header comes right before its session, and also
        // that nothing is missing.
        assertEquals(byDate, shown.stream().filter(byDate::contains).collect(Collectors.toList()));
        // The server was reset, and this test attends nothing itself, so only seed attendances may
        // appear.
        assertFalse(shown.contains("Building Resilient Cities"));
        View title = find(myAgenda.getWindow().getDecorView(), "Startup Showcase");
        // Climbs from the title text to the enclosing list item, which is the view that takes the
        // click.
        while (title.getId() != R.id.container) {
            title = (View) title.getParent();
        }
        title.performClick();
        SessionActivity session = (SessionActivity) Screens.next();
        assertEquals("Startup Showcase", ((TextView) session.findViewById(R.id.eventTitle)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers (SessionTest uses them too)

    /** A logged-in user as CheckOtp leaves it, with the conference locations the login stored. */
    static void loginAs(String userId) throws Exception {
        Screens.loginAs(userId);
        // Reads the seed from a path relative to the working directory, so tests must run from the
        // project root.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        // Stores only the first conference's locations array, as JSON text.
        UserDataPreferences.saveLocations(RuntimeEnvironment.getApplication(), seed.getJSONArray("conferences").getJSONObject(0).getJSONArray("locations").toString());
    }

    /** Launches the app, lets the start's two syncs land, taps the dashboard's Agenda item; returns once both day tabs show sessions. */
    static EventsFragment openAgenda() {
        // A one-element array lets the anonymous receiver count broadcasts, because a captured
        // local must be effectively final.
        int[] syncs = new int[1];
        // Registered before the launch so neither of the start's sync broadcasts can be missed.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs[0]++;
            }
        }, new IntentFilter("syncBroadcast"));
        Screens.launch();
        MainActivity main = (MainActivity) Screens.next();
        // Opens the dashboard only after both syncs have landed, so the agenda is built from
        // synced data.
        Screens.waitUntil(() -> syncs[0] == 2);
        ((ViewGroup) main.findViewById(R.id.circle_layout)).getChildAt(0).performClick();
        // Assigns the static field as well, because day() reads it inside the wait below.
        EventsFragment agenda = shown = main.eventsFragment;
        // Finding "Closing Ceremony" on the second page shows that both pages have been created
        // and filled.
        Screens.waitUntil(() -> agenda.viewPager != null && agenda.viewPager.getAdapter() != null
                && agenda.viewPager.getAdapter().getCount() == 2 && day(0) != null && day(1) != null
                && day(0).getView() != null && day(1).getView() != null
                && Screens.texts(day(1).getView()).contains("Closing Ceremony"));
        return agenda;
    }

    private static long midnight(LocalDate day) {
        // Gives local midnight in epoch milliseconds for the system time zone. In UTC, for
        // example, 1970-01-02 gives 86400000.
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The agenda's page for a day, as its view pager holds it. */
    static EventDayFragment day(int no) {
        // Looks up the page by its "fragmentNo" argument rather than its list position, because
        // the pager may hold or create pages in any order. Returns null while that page does not
        // exist yet.
        for (Fragment f : shown.getChildFragmentManager().getFragments()) {
            if (f instanceof EventDayFragment && f.getArguments().getInt("fragmentNo") == no) {
                return (EventDayFragment) f;
            }
        }
        return null;
    }

    /** The agenda row showing the title. */
    static View row(View root, String title) {
        View v = find(root, title);
        // Climbs parents until the list item container. It throws if the title is not shown or has
        // no such ancestor.
        while (v.getId() != R.id.item_events_container) {
            v = (View) v.getParent();
        }
        return v;
    }

    static View heart(View root, String title) {
        return row(root, title).findViewById(R.id.item_events_attend_icon);
    }

    static View find(View v, String text) {
        // Depth-first search in child order that needs exact text equality. It returns the first
        // match, or null if there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The server's attendee list of a session, as text. */
    private static String attendeeIds(String eventId) {
        try {
            // Any connection or read failure becomes an AssertionError, so the test fails with the
            // cause instead of needing checked exceptions in callers.
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:1344/attend-event-user-list/" + eventId).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
