/*
 * Tests the dashboard's "Quiz & Polls" section for seed user 3: listing open categories, answering
 * and uploading results, queueing answers made offline, and drawing poll bar charts. Each test
 * registers a receiver that counts syncBroadcast intents. launchMain waits for two of them so the
 * category data is in place, and later waits compare the counter against higher values. Results
 * are read back with quizResult(user, category), where 501 is Opening Quiz and 503 is Lunch Poll.
 * setOnline switches the network through the ConnectivityManager shadow.
 */
package com.rallelin.wiroc;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.rallelin.wiroc.QuetionAnswer.QAFrag;
import com.rallelin.wiroc.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.wiroc.QuetionAnswer.ViewGraph;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import conference.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class QuizTest {

    /**
     * JUnit creates a new instance for every test, so these fields, and the sync count with them,
     * start fresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger syncs = new AtomicInteger();

    @Before
    public void server() {
        ConferenceServer.start().reset();
        // The receiver is registered on the application, so it counts syncBroadcast intents from
        // any component for the whole test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.incrementAndGet();
            }
        }, new IntentFilter("syncBroadcast"));
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void quizListShowsOpenCategoriesWithQuestionCounts() {
        View list = openQuizList(dashboard());
        // The count label has two spaces after the colon, exactly as rendered.
        assertTrue(Screens.texts(row(list, "Opening Quiz")).contains("Questions :  2"));
        assertTrue(Screens.texts(row(list, "Lunch Poll")).contains("Questions :  1"));
    }

    @Test
    public void categoryOutsideItsWindowOrDeactivatedIsNotListed() {
        List<String> texts = Screens.texts(openQuizList(dashboard()));
        assertTrue(texts.contains("Opening Quiz"));
        // Closing Poll and Withdrawn Quiz must be missing from the list while Opening Quiz is
        // shown.
        assertFalse(texts.contains("Closing Poll"));
        assertFalse(texts.contains("Withdrawn Quiz"));
    }

    @Test
    public void answeringAQuizStoresAndUploadsTheAnswers() throws Exception {
        View list = openQuizList(dashboard());
        QuestionAnswerActivity quiz = openCategory(list, "Opening Quiz");
        List<String> texts = Screens.texts(quiz.getWindow().getDecorView());
        // Passing the whole screen text as the message shows everything on screen if the question
        // is missing.
        assertTrue(texts.toString(), texts.contains("1. Which city hosts this conference?"));
        assertTrue(texts.contains("Seaside City"));
        // Seaside City is the right answer and Five a wrong one, which gives "1 of 2".
        choose(quiz, "Seaside City");
        choose(quiz, "Five");
        quiz.findViewById(R.id.qa_submit_button).performClick();
        assertTrue(Screens.texts(quiz.getWindow().getDecorView()).contains("Thank you! You answered 1 of 2 correctly."));
        Screens.waitUntil(() -> ConferenceServer.get().quizResult("3", "501") != null);
        JSONObject result = ConferenceServer.get().quizResult("3", "501");
        // Uploaded answers are keyed by question id and hold option letters, and right_ans is sent
        // as the string "1".
        assertEquals("b", result.getJSONObject("answers").getString("601"));
        assertEquals("c", result.getJSONObject("answers").getString("602"));
        assertEquals("1", result.getString("right_ans"));
    }

    @Test
    public void attendedCategoryIsNotOfferedAgain() {
        ActivityController<MainActivity> main = launchMain();
        View list = openQuizList(main.get());
        // The main activity is paused before the quiz opens, so resuming it later goes through its
        // resume path with the list still attached.
        main.pause();
        QuestionAnswerActivity quiz = openCategory(list, "Opening Quiz");
        choose(quiz, "Seaside City");
        choose(quiz, "Two");
        quiz.findViewById(R.id.qa_submit_button).performClick();
        Screens.waitUntil(() -> ConferenceServer.get().quizResult("3", "501") != null);
        quiz.finish();
        main.resume();
        // The test waits for a third syncBroadcast, one more than the two launchMain waited for,
        // before it reads the list again.
        Screens.waitUntil(() -> syncs.get() >= 3);
        List<String> texts = Screens.texts(list);
        // The answered Opening Quiz must be gone, while the unanswered Lunch Poll stays.
        assertFalse(texts.toString(), texts.contains("Opening Quiz"));
        assertTrue(texts.contains("Lunch Poll"));
    }

    @Test
    public void answerGivenOfflineIsUploadedWhenTheAppNextStartsOnline() throws Exception {
        View list = openQuizList(dashboard());
        QuestionAnswerActivity quiz = openCategory(list, "Opening Quiz");
        // The network is cut only after the quiz screen has its questions, so only the upload
        // happens offline.
        setOnline(false);
        choose(quiz, "Seaside City");
        choose(quiz, "Two");
        quiz.findViewById(R.id.qa_submit_button).performClick();
        // After the main looper runs, the server still has no result, so the answer was held back
        // rather than sent.
        ShadowLooper.idleMainLooper();
        assertNull(ConferenceServer.get().quizResult("3", "501"));

        setOnline(true);
        // Starting MainActivity again while online must upload the held answer: both questions,
        // with 2 right.
        Screens.start(new Intent(app, MainActivity.class));
        Screens.waitUntil(() -> ConferenceServer.get().quizResult("3", "501") != null);
        JSONObject result = ConferenceServer.get().quizResult("3", "501");
        assertEquals(2, result.getJSONObject("answers").length());
        assertEquals("2", result.getString("right_ans"));
    }

    @Test
    public void pollResultsShowAsBarsComputedByTheServer() {
        QuestionAnswerActivity poll = answerLunchPoll("Pasta");
        poll.findViewById(R.id.qa_results_button).performClick();
        // The results button opens ViewGraph, which loads the percentages from the server.
        ViewGraph graph = (ViewGraph) Screens.next();
        BarChart chart = (BarChart) graph.findViewById(R.id.bar_chart);
        Screens.waitUntil(() -> chart.getData() != null);
        assertTrue(Screens.texts(graph.getWindow().getDecorView()).contains("Question : Which lunch did you like best?"));
        // The x labels are the poll options in order. With Pasta the only answer, its bar is 100
        // and Curry's is 0.
        assertEquals(Arrays.asList("Curry", "Pasta", "Salad"), chart.getData().getXVals());
        List<BarEntry> bars = chart.getData().getDataSets().get(0).getEntries();
        assertEquals(0f, bars.get(0).getVal(), 0.01f);
        assertEquals(100f, bars.get(1).getVal(), 0.01f);
    }

    @Test
    public void nextPressedWhileThePollResultsLoadDrawsThemOnceIn() {
        QuestionAnswerActivity poll = answerLunchPoll("Salad");
        ViewGraph graph;
        // The server answers no request while the test holds it, as on a slow network.
        synchronized (ConferenceServer.get()) {
            // Pressing results and next while the server is held means next is handled before any
            // data has come back.
            poll.findViewById(R.id.qa_results_button).performClick();
            graph = (ViewGraph) Screens.next();
            graph.findViewById(R.id.next_button).performClick();
        }
        BarChart chart = (BarChart) graph.findViewById(R.id.bar_chart);
        Screens.waitUntil(() -> chart.getData() != null);
        // Once the data is in, the chart must show the chosen Salad, the third bar, at 100.
        assertEquals(100f, chart.getData().getDataSets().get(0).getEntries().get(2).getVal(), 0.01f);
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity dashboard() {
        // Tests that do not pause or resume the activity need only the activity, not its
        // controller.
        return launchMain().get();
    }

    /** An authenticated delegate (seed user 3) starts the app and lands on the dashboard after both syncs. */
    private ActivityController<MainActivity> launchMain() {
        Screens.loginAs("3");
        Screens.launch();
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent the moment it appears, because
        // getNextStartedActivity removes it from the shadow's queue.
        Screens.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The started intent is rebuilt through Robolectric with setup, so the test holds a
        // controller it can pause and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        // Two syncBroadcasts must arrive before the dashboard is handed back.
        Screens.waitUntil(() -> syncs.get() >= 2);
        return main;
    }

    /** Taps "Quiz & Polls" on the dashboard's circle menu and returns the list's view. */
    private View openQuizList(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.circle_layout)).getChildAt(3).performClick();
        // The fragment can exist before its view does, so the wait needs both.
        Screens.waitUntil(() -> quizFragment(main) != null && quizFragment(main).getView() != null);
        return quizFragment(main).getView();
    }

    private Fragment quizFragment(MainActivity main) {
        // The QAFrag is found by type among all fragments, not by container id.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof QAFrag) {
                return f;
            }
        }
        return null;
    }

    /** The list row showing this category name. */
    private View row(View list, String name) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyler_survey);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Screens.texts(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i);
            }
        }
        // The failure message lists everything on screen, to show what was listed instead.
        throw new AssertionError(name + " not listed: " + Screens.texts(list));
    }

    /** Answers the Lunch Poll from the dashboard; returns its screen once the server has the answer. */
    private QuestionAnswerActivity answerLunchPoll(String option) {
        QuestionAnswerActivity poll = openCategory(openQuizList(dashboard()), "Lunch Poll");
        choose(poll, option);
        poll.findViewById(R.id.qa_submit_button).performClick();
        Screens.waitUntil(() -> ConferenceServer.get().quizResult("3", "503") != null);
        return poll;
    }

    /** Taps the list row showing the category name and starts the screen it opens. */
    private QuestionAnswerActivity openCategory(View list, String name) {
        // The click goes to the q_a_item_layout inside the row, not to the row itself.
        row(list, name).findViewById(R.id.q_a_item_layout).performClick();
        return (QuestionAnswerActivity) Screens.next();
    }

    /** Checks the radio option showing this text. */
    private void choose(Activity screen, String option) {
        ViewGroup questions = (ViewGroup) screen.findViewById(R.id.question_container);
        for (int i = 0; i < questions.getChildCount(); i++) {
            // Only RadioGroup children are scanned, and the first button with matching text wins,
            // so option texts must differ across the questions on screen.
            if (questions.getChildAt(i) instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) questions.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    RadioButton button = (RadioButton) group.getChildAt(j);
                    if (button.getText().toString().equals(option)) {
                        button.performClick();
                        return;
                    }
                }
            }
        }
        // An option that is not offered fails the test rather than leaving the question
        // unanswered.
        throw new AssertionError(option + " not offered");
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            // Online means a connected Wi-Fi network; offline means no active network at all.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }
}
