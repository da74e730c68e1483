/*
 * Runs the app's start as a program and prints what a user would see. main hands the single test
 * to JUnit and turns the result into an exit status. The test starts the server, launches the
 * splash, follows it to the next screen, and lists that screen's visible texts and those of any
 * dialog that is showing.
 */
package com.rallelin.wiroc;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowDialog;

import conference.server.ConferenceServer;

/**
 * The start (README): runs the replacement server, launches the manifest's launcher activity under
 * Robolectric, lets the splash and version check run, and prints the screen it lands on and its visible texts.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore still honours @RunWith, so the Robolectric environment is set up as it is for
        // the tests.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Started without a reset, unlike in the tests.
        ConferenceServer.start();
        Activity splash = Screens.launch();
        System.out.println("Started " + splash.getClass().getSimpleName());
        Activity screen = Screens.next();
        // Runs the main looper once so the new screen's pending work is shown before its texts are
        // read.
        Screens.waitUntil(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Screens.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : Screens.texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
