/*
 * Checks the venue section's map, place dialog and accommodation list, and the meal section,
 * against the reset server. dashboard first waits until the stored locations are no longer "[]",
 * so the map has places to draw. open then taps position 6 for the venue or 4 for meals and
 * returns the container's fragment, without the settling PeopleTest adds. Map checks read marker
 * titles and the camera target from the GoogleMap held by the child SupportMapFragment.
 */
package com.rallelin.wiroc;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.quavifen.circlemenu.view.CircleLayout;
import com.rallelin.wiroc.AccommodationAndMeal.MealFragment;
import com.rallelin.wiroc.Location.LocationFragment;
import com.rallelin.wiroc.Util.UserDataPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Venue map and places, accommodation and meals, opened from the dashboard. */
@RunWith(AppTestRunner.class)
public class PlacesTest {

    @Before
    public void server() {
        // Each test starts from the same seed places, accommodation and meals.
        ConferenceServer.start().reset();
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void venueMapShowsPlacesAndMarkerOpensPlaceDialog() {
        MainActivity main = dashboard("1");
        LocationFragment venue = open(main, 6, LocationFragment.class);
        // The map is taken from the venue fragment's own child fragment manager, because that is
        // where the SupportMapFragment is kept.
        GoogleMap map = ((SupportMapFragment) venue.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        List<String> places = Arrays.asList("Main Convention Centre", "Lake View Annexe", "Harbour View Hotel");
        assertTrue(titles(map).containsAll(places));
        // Online Stream must get no marker, while the other three places do.
        assertFalse(titles(map).contains("Online Stream"));
        // The camera latitude is checked to within 1e-6 before the click so it can be compared
        // with the target after the click.
        assertEquals(18.9220, map.getCameraPosition().target.latitude, 1e-6);

        // The click redraws the places with coordinates, past the one that has none.
        map.clickMarker(marker(map, "Lake View Annexe"));
        // After the click redraws the markers, all three places must still be present.
        assertTrue(titles(map).containsAll(places));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Lake Street 4, Seaside City",
                "9800000012", "02212345612", "annexe@conference.example", "http://annexe.conference.example")));
        // The nearby-places title names the clicked place, and the camera has moved to a different
        // latitude.
        assertEquals("Near by places of Lake View Annexe", text(venue.getView(), R.id.nearby_title_text_view));
        assertEquals(18.9301, map.getCameraPosition().target.latitude, 1e-6);

        // Tapping the phone field starts an activity whose data is a tel: URI of the same number
        // the dialog shows.
        dialog.findViewById(R.id.cell_text_view).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:9800000012", call.getDataString());
    }

    @Test
    public void venueListsUserAccommodationBelowMap() {
        MainActivity main = dashboard("1");
        RecyclerView list = open(main, 6, LocationFragment.class).getView().findViewById(R.id.member_recycler_view);
        // User 1 has exactly one accommodation row.
        Screens.waitUntil(() -> list.getChildCount() == 1);
        List<String> row = Screens.texts(list.getChildAt(0));
        assertTrue(row.containsAll(Arrays.asList("Harbour View Hotel", "Marine Drive 88, Seaside City", "Room : 305")));
        // The check-in text is built from today's date in the dd MMM yyyy pattern followed by "
        // 12:00 PM", so the expected string changes from day to day rather than being fixed.
        assertTrue(row.contains("Check-in : " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy")) + " 12:00 PM"));
    }

    @Test
    public void venueWithoutAccommodationShowsEmptyText() {
        // User 4 is used because this test needs a delegate with no accommodation.
        MainActivity main = dashboard("4");
        View screen = open(main, 6, LocationFragment.class).getView();
        Screens.waitUntil(() -> screen.findViewById(R.id.empty_text_view).isShown());
        assertEquals("No Accommodation details found.", text(screen, R.id.empty_text_view));
    }

    @Test
    public void mealShowsSyncedMealsByDateAndType() {
        MainActivity main = dashboard("1");
        View screen = open(main, 4, MealFragment.class).getView();
        // The wait is on "Breakfast", which is in the last day's group, so the whole meal list is
        // on screen before the exact comparison.
        Screens.waitUntil(() -> Screens.texts(screen).contains("Breakfast"));
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd MMM yyyy");
        // The comparison covers the screen's full text in order: a date header, then each meal
        // type followed by its dishes as bullet lines. Lunch and Dinner fall today and Breakfast
        // tomorrow. Because the list must match exactly, no other text may appear either.
        assertEquals(Arrays.asList(
                LocalDate.now().format(day), "Lunch", "\u2022 Vegetable Biryani\n\u2022 Dal Tadka\n\u2022 Gulab Jamun",
                "Dinner", "\u2022 Paneer Tikka\n\u2022 Butter Naan",
                LocalDate.now().plusDays(1).format(day), "Breakfast", "\u2022 Idli Sambar\n\u2022 Filter Coffee"),
                Screens.texts(screen));
    }

    // ---- helpers

    /**
     * The server's user stored as CheckOtp stores it, then the app started from its launcher; waits
     * for the dashboard's sync to bring the conference's places, as the login would have.
     */
    private MainActivity dashboard(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        Screens.loginAs(userId);
        Screens.launch();
        MainActivity main = (MainActivity) Screens.next();
        // The locations are kept as a JSON string, and "[]" is the empty array that stays until
        // the dashboard's sync stores the places.
        Screens.waitUntil(() -> !UserDataPreferences.getLocations(app).equals("[]"));
        return main;
    }

    /** Taps a circle menu item and waits for its section. */
    private <T extends Fragment> T open(MainActivity main, int position, Class<T> type) {
        ((CircleLayout) main.dashBoard.getView().findViewById(R.id.circle_layout)).getChildAt(position).performClick();
        // Unlike PeopleTest, nothing settles after the section appears, so the tests below do
        // their own waiting on rows or views.
        Screens.waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // A missing title fails with that title, instead of passing a null marker to clickMarker.
        throw new AssertionError("no marker " + title);
    }

    private String text(View screen, int id) {
        // This version has no visibility check and always returns the view's text.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
