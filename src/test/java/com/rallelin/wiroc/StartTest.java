/*
 * Checks where launching the app leads. Before each test the replacement server is reset, and
 * after it the background tasks are settled. A new install reaches login, a stored login reaches
 * the dashboard fragment inside the main activity, and an update the server marks as required
 * keeps the user on the splash behind an update dialog.
 */
package com.rallelin.wiroc;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.rallelin.wiroc.DashBoardData.DashBoard;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Before
    public void server() {
        ConferenceServer.start().reset();
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void newInstallOpensLogin() {
        Screens.launch();
        assertEquals(LoginActivity.class, Screens.next().getClass());
    }

    @Test
    public void loggedInUserLandsOnDashboard() {
        // Written before launch, so the splash already sees a logged-in user.
        UserDataPreferences.setLoggedIn(RuntimeEnvironment.getApplication(), true);
        Screens.launch();
        MainActivity main = (MainActivity) Screens.next();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof DashBoard);
    }

    @Test
    public void newerHardUpdateShowsUpdateDialog() {
        // Set before launch so the splash's version check receives it.
        ConferenceServer.get().setVersion(2, true);
        Activity splash = Screens.launch();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("Update"));
        // No activity was started, so the dialog keeps the user on the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
