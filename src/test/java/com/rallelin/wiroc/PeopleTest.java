/*
 * Runs the dashboard's people sections against the local conference server. Each test resets the
 * server, signs in a seed user, launches the app and taps a circle-menu position: 1 is speakers, 2
 * is delegates, 5 is committee and 7 is contact us. It then reads rows or toasts from the screen.
 * The helpers work as a chain: dashboard returns the MainActivity, open taps a position and
 * returns the fragment in the container, and row, names and text read visible text out of
 * RecyclerView children. Every section's filter is driven through the activity's single
 * searchView, so search works the same way for all of them.
 */
package com.rallelin.wiroc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavifen.circlemenu.view.CircleLayout;
import com.rallelin.wiroc.Community.CommitteeFragment;
import com.rallelin.wiroc.ContactUs.ContactUsFragment;
import com.rallelin.wiroc.MembersArea.MembersAreaFragment;
import com.rallelin.wiroc.Speakers.SpeakerFragment;
import com.rallelin.wiroc.Speakers.SpeakerProfile;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Speakers and profile, delegate directory, committee and contact us, opened from the dashboard. */
@RunWith(AppTestRunner.class)
public class PeopleTest {

    @Before
    public void server() {
        // Resetting before every test gives each test the same seed data, so expected names such
        // as "Sara Thomas" and the count of four delegates hold no matter what an earlier test
        // added or removed.
        ConferenceServer.start().reset();
    }

    @After
    public void settle() {
        // Settling after each test drains the work the test left pending, so it does not carry
        // over into the next test.
        Screens.settle();
    }

    @Test
    public void speakerListOpensProfile() {
        MainActivity main = dashboard("1");
        RecyclerView list = open(main, 1, SpeakerFragment.class).getView().findViewById(R.id.speakers_recycler_view);
        // The rows arrive after the fragment appears, so the test waits for one known seed row
        // before it asserts on the list.
        Screens.waitUntil(() -> row(list, "Sara Thomas") != null);
        // Screens.texts over the whole list collects the name, designation and city of every row,
        // so containsAll checks two speakers at once without depending on their order.
        assertTrue(Screens.texts(list).containsAll(Arrays.asList("Dr. Kavita Menon", "Director, Institute of Urban Studies",
                "Seaside City", "Arjun Nair", "Founder, GreenGrid", "Hill Town")));

        // Clicking the row starts a new activity, and Screens.next hands it back so its class and
        // window text can be checked.
        row(list, "Arjun Nair").performClick();
        Activity profile = Screens.next();
        assertEquals(SpeakerProfile.class, profile.getClass());
        assertTrue(Screens.texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Arjun Nair", "Founder, GreenGrid", "Hill Town", "Builds energy networks for small towns.")));
    }

    @Test
    public void speakerSearchFiltersByNameAndShowsEmptyText() {
        MainActivity main = dashboard("1");
        View screen = open(main, 1, SpeakerFragment.class).getView();
        RecyclerView list = screen.findViewById(R.id.speakers_recycler_view);
        Screens.waitUntil(() -> row(list, "Sara Thomas") != null);

        // The lowercase "arjun" still keeps "Arjun Nair", so this also checks that the filter
        // ignores case.
        search(main, "arjun");
        // names reads the name field of every remaining child, so a one-element list shows the
        // other speakers were removed as rows, not just left behind.
        assertEquals(Arrays.asList("Arjun Nair"), names(list, R.id.speaker_name_text));
        search(main, "nobody");
        // With no match the adapter holds zero items, and the empty-state text appears in the same
        // screen.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(screen).contains("No Data Found.\nTap refresh to retry"));
    }

    @Test
    public void speakerPullToRefreshShowsProgressUntilTheSyncIsIn() {
        MainActivity main = dashboard("1");
        View screen = open(main, 1, SpeakerFragment.class).getView();
        // The pull is not followed by any settling, so the ProgressDialog must already be showing
        // when it is read right after.
        Screens.pullToRefresh(screen.findViewById(R.id.swipe_refresh_layout));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(Screens.texts(progress.getWindow().getDecorView()).contains("Please wait"));
        // Once the refresh's sync has run, the same dialog must be dismissed.
        Screens.settle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void speakersShowEmptyTextWhenTheConferenceHasNone() {
        // Speakers are removed before launch, so the very first sync brings none and the empty
        // text must appear without any refresh.
        ConferenceServer.get().removeSpeakers();
        MainActivity main = dashboard("1");
        View screen = open(main, 1, SpeakerFragment.class).getView();
        Screens.waitUntil(() -> Screens.texts(screen).contains("No Data Found.\nTap refresh to retry"));
    }

    @Test
    public void speakersHiddenByAnOfflineRefreshShowAgainAfterTheNextSync() {
        MainActivity main = dashboard("1");
        View screen = open(main, 1, SpeakerFragment.class).getView();
        RecyclerView list = screen.findViewById(R.id.speakers_recycler_view);
        Screens.waitUntil(() -> row(list, "Sara Thomas") != null);
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be put back after the offline part.
        NetworkInfo online = network.getActiveNetworkInfo();

        // A null active network makes the app see itself as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        Screens.pullToRefresh(screen.findViewById(R.id.swipe_refresh_layout));
        // This is checked straight after the pull with no wait: the offline refresh clears the
        // list to the empty text at once.
        assertTrue(Screens.texts(screen).contains("No Data Found.\nTap refresh to retry"));
        // Putting the saved network back and pulling again must make the list visible again with
        // both speakers.
        shadowOf(network).setActiveNetworkInfo(online);
        Screens.pullToRefresh(screen.findViewById(R.id.swipe_refresh_layout));
        Screens.waitUntil(list::isShown);
        assertTrue(Screens.texts(list).containsAll(Arrays.asList("Sara Thomas", "Arjun Nair")));
    }

    @Test
    public void delegateDirectoryListsDelegatesForAuthenticatedUser() {
        // Seed user "3" is let into the delegate directory, while user "1" in the next test is
        // sent to the profile screen instead.
        MainActivity main = dashboard("3");
        View screen = open(main, 2, MembersAreaFragment.class).getView();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        // The wait needs both the full count of four delegates and the Asha Rao row on screen
        // before that row's text is read.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 4 && row(list, "Asha Rao") != null);
        assertTrue(Screens.texts(row(list, "Asha Rao")).contains("(Reg-id : M-1001)"));

        search(main, "meera");
        assertEquals(Arrays.asList("Meera Iyer"), names(list, R.id.tv_name));
        search(main, "nobody");
        // The delegate empty text is plain "No Data Found", without the refresh hint the speaker
        // list adds.
        assertTrue(Screens.texts(screen).contains("No Data Found"));
    }

    @Test
    public void delegateDirectoryAsksUnauthenticatedUserForProfile() {
        MainActivity main = dashboard("1");
        // The tap is done directly rather than through open, because open would wait for a
        // MembersAreaFragment that never arrives for this user.
        circle(main).getChildAt(2).performClick();
        assertEquals(UpdateProfileActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The container must also not switch to the directory.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MembersAreaFragment);
    }

    @Test
    public void committeeShowsNameDesignationEmailAndPhone() {
        MainActivity main = dashboard("1");
        // The committee list is found by the id notification_list.
        RecyclerView list = open(main, 5, CommitteeFragment.class).getView().findViewById(R.id.notification_list);
        Screens.waitUntil(() -> row(list, "Prakash Kulkarni") != null);
        View chair = row(list, "Prakash Kulkarni");
        // text returns null for a hidden field, so these equality checks also prove each field is
        // visible.
        assertEquals("Chairperson", text(chair, R.id.committee_user_designation));
        assertEquals("chair@conference.example", text(chair, R.id.email_text));
        assertEquals("9811111111", text(chair, R.id.mobile_text));
    }

    @Test
    public void committeeSearchMatchesDesignationAndShowsEmptyText() {
        MainActivity main = dashboard("1");
        View screen = open(main, 5, CommitteeFragment.class).getView();
        RecyclerView list = screen.findViewById(R.id.notification_list);
        Screens.waitUntil(() -> row(list, "Nisha Pillai") != null);

        // "secretary" does not appear in Nisha Pillai's name, so finding that row shows the
        // committee filter also searches designations.
        search(main, "secretary");
        assertEquals(Arrays.asList("Nisha Pillai"), names(list, R.id.committee_user_name));
        search(main, "nobody");
        assertTrue(Screens.texts(screen).contains("No Data Found"));
    }

    @Test
    public void committeeSearchedWhileItLoadsIsStoredWhole() throws Exception {
        MainActivity main = dashboard("1");
        // Settling first keeps the dashboard's startup syncs out of the locked window below.
        Screens.settle();
        // The server answers one request at a time under its own lock: the committee's download waits while it is held.
        synchronized (ConferenceServer.get()) {
            // Tapping and running the main looper while the server is held opens the section but
            // stops its download from completing.
            circle(main).getChildAt(5).performClick();
            ShadowLooper.idleMainLooper();
        }
        Screens.backgroundDone();
        // This query is typed right after the lock is released, while the committee data may still
        // be arriving.
        search(main, "secretary");
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView list = screen.findViewById(R.id.notification_list);
        Screens.waitUntil(() -> row(list, "Prakash Kulkarni") != null);
        // After the rows arrive, a second query, "chair", must still find Prakash Kulkarni. That
        // shows the stored list kept every member and not only the "secretary" match.
        search(main, "chair");
        assertEquals(Arrays.asList("Prakash Kulkarni"), names(list, R.id.committee_user_name));
    }

    @Test
    public void contactUsSendsQueryAndThanks() throws Exception {
        MainActivity main = dashboard("1");
        View form = open(main, 7, ContactUsFragment.class).getView();
        ((EditText) form.findViewById(R.id.QueryField)).setText("Is there parking at the venue?");
        form.findViewById(R.id.SubmitButton).performClick();
        // The thank-you toast is the sign that the send finished, so the server checks come after
        // it.
        Screens.waitUntil(() -> "Thank you for Contacting Us!".equals(ShadowToast.getTextOfLatestToast()));

        // The server must hold exactly one query, tagged with the signed-in user id "1".
        assertEquals(1, ConferenceServer.get().contactQueries().length());
        JSONObject stored = ConferenceServer.get().contactQueries().getJSONObject(0);
        assertEquals("Is there parking at the venue?", stored.getString("query"));
        assertEquals("1", stored.getString("user_id"));
    }

    @Test
    public void contactUsQueryNotSentIsKeptAndSaysSo() {
        MainActivity main = dashboard("1");
        View form = open(main, 7, ContactUsFragment.class).getView();
        EditText query = form.findViewById(R.id.QueryField);
        query.setText("Is there parking at the venue?");
        // Stopping the server makes the send fail. The finally block starts it again even if the
        // click throws, so later tests still have a server to reset.
        ConferenceServer.stop();
        try {
            form.findViewById(R.id.SubmitButton).performClick();
            Screens.settle();
        } finally {
            ConferenceServer.start();
        }
        assertEquals("Your query could not be sent.\nPlease try again.", ShadowToast.getTextOfLatestToast());
        // After the failure the typed text must still be in the field.
        assertEquals("Is there parking at the venue?", query.getText().toString());
    }

    @Test
    public void contactUsWithEmptyQueryAsksForDetails() {
        MainActivity main = dashboard("1");
        View form = open(main, 7, ContactUsFragment.class).getView();
        // Submitting an empty field must show "Please fill details" right away, and nothing must
        // reach the server.
        form.findViewById(R.id.SubmitButton).performClick();
        assertEquals("Please fill details", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ConferenceServer.get().contactQueries().length());
    }

    // ---- helpers

    /** The server's user stored as CheckOtp stores it, then the app started from its launcher. */
    private MainActivity dashboard(String userId) {
        Screens.loginAs(userId);
        Screens.launch();
        return (MainActivity) Screens.next();
    }

    private CircleLayout circle(MainActivity main) {
        // The circle menu lives in the view of main.dashBoard, and a child's index is the menu
        // position the tests pass in.
        return (CircleLayout) main.dashBoard.getView().findViewById(R.id.circle_layout);
    }

    /** Taps a circle menu item and waits for its section, and for the syncs in flight that would reload it. */
    private <T extends Fragment> T open(MainActivity main, int position, Class<T> type) {
        circle(main).getChildAt(position).performClick();
        Screens.waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        // Settling after the section appears lets syncs already in flight finish, so a later
        // reload cannot replace the rows the test is reading.
        Screens.settle();
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private void search(MainActivity main, String query) {
        // setQuery with false changes only the text and does not submit, so filtering must come
        // from reacting to text changes.
        main.searchView.setQuery(query, false);
        // The main looper is advanced 300 ms so that any delayed filtering has run before the list
        // is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Only laid-out children are searched, not adapter items off screen. It returns null when no
     * row matches, and the wait conditions read null as "not yet".
     */
    private View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private List<String> names(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), nameId));
        }
        return names;
    }

    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden field gives null instead of its text, so a row with a hidden name shows up as
        // null in names.
        return view.isShown() ? view.getText().toString() : null;
    }
}
