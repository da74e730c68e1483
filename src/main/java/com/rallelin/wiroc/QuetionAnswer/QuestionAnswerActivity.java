/*
 * Shows every question of one quiz or poll category from the local database as numbered text above
 * a radio group, then stores the user's choices and score. loadQuestions fills three parallel
 * lists (questionIds, rightAnswers, optionGroups) in question order through addQuestion, and
 * submitAnswers and showSubmitted walk them by the same index, so the three must always grow
 * together. submitAnswers writes each answer and the category score, starts an upload when the
 * network is available, and locks the form through showSubmitted. While the screen is resumed, a
 * "qaBroadcast" for this category closes it.
 */
package com.rallelin.wiroc.QuetionAnswer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallelin.wiroc.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one quiz or poll category (extra "categoryId"). Each question shows its options
 * (answer_data, an object of option key to text) as radio buttons. A question whose stored answer
 * is "0" has no right option, which makes it a poll question; its results are shown by ViewGraph.
 */
public class QuestionAnswerActivity extends AppCompatActivity implements View.OnClickListener {

    private String categoryId;
    private LinearLayout questionContainer;
    private TextView emptyText;
    private TextView resultText;
    private Button submitButton;
    private Button resultsButton;
    private BroadcastReceiver qaReceiver;

    /**
     * Index i in these three lists always refers to the same question, in the order its block was
     * added to questionContainer.
     */
    private ArrayList<String> questionIds = new ArrayList<>();
    private ArrayList<String> rightAnswers = new ArrayList<>();
    private ArrayList<RadioGroup> optionGroups = new ArrayList<>();
    /**
     * Index of the first question whose stored answer is "0", or -1 when every question is a quiz
     * question; it also decides whether the results button ever appears.
     */
    private int firstPollPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_answer);
        categoryId = getIntent().getStringExtra("categoryId");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Quiz & Polls");

        questionContainer = (LinearLayout) findViewById(R.id.question_container);
        emptyText = (TextView) findViewById(R.id.qa_empty_text);
        resultText = (TextView) findViewById(R.id.qa_result_text);
        submitButton = (Button) findViewById(R.id.qa_submit_button);
        resultsButton = (Button) findViewById(R.id.qa_results_button);
        submitButton.setOnClickListener(this);
        resultsButton.setOnClickListener(this);

        loadQuestions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A push that deactivates this category closes the screen.
        IntentFilter filter = new IntentFilter("qaBroadcast");
        filter.setPriority(1000);
        // A new receiver is created on every resume and removed in onPause, so the close only
        // happens while the screen is in front; a broadcast for any other category is ignored.
        qaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("is_custom_deactive", false) && categoryId != null
                        && categoryId.equals(intent.getStringExtra("categoryId"))) {
                    AppConstant.showToast(QuestionAnswerActivity.this, "This quiz has been closed.");
                    finish();
                }
            }
        };
        registerReceiver(qaReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(qaReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one question block per answer row. An attended category shows the stored answers
     * without allowing a new submission.
     */
    private void loadQuestions() {
        CommonTables commonTables = new CommonTables(this);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        boolean attended = false;
        // A null category id is replaced by "" so the query still runs; it finds nothing and the
        // title stays "Quiz & Polls".
        Cursor category = commonTables.getCategoryDetails(categoryId == null ? "" : categoryId);
        if (category.moveToFirst()) {
            // Column 2 of the category row is its attended flag and column 0 its JSON; the title
            // changes only when that JSON has a non-null "name".
            attended = category.getInt(2) == 1;
            try {
                JSONObject categoryJson = new JSONObject(category.getString(0));
                if (categoryJson.has("name") && !categoryJson.isNull("name")) {
                    getSupportActionBar().setTitle(categoryJson.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        category.close();

        Cursor answers = commonTables.getAnswerDetails(categoryId == null ? "" : categoryId);
        if (answers.moveToFirst()) {
            do {
                // Answer columns 1 to 5 are passed as question id, question text, right answer,
                // options JSON and the user's stored answer.
                addQuestion(answers.getString(1), answers.getString(2), answers.getString(3),
                        answers.getString(4), answers.getString(5));
            } while (answers.moveToNext());
        }
        answers.close();
        commonTables.close();

        if (questionIds.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        } else if (attended) {
            // A category that was already attended opens locked, with the stored choices checked;
            // -1 makes showSubmitted print the generic thanks instead of a score.
            showSubmitted(-1);
        }
    }

    private void addQuestion(String questionId, String question, String rightAnswer, String optionsJson, String userAnswer) {
        // The new question's index is the current list size, e.g. 0 for the first, which numbers
        // it "1." and gives it no top padding.
        int position = questionIds.size();
        if ("0".equals(rightAnswer) && firstPollPosition == -1) {
            firstPollPosition = position;
        }

        TextView questionText = new TextView(this);
        questionText.setText((position + 1) + ". " + question);
        questionText.setTextSize(16);
        questionText.setTextColor(0xFF212121);
        questionText.setPadding(0, position == 0 ? 0 : 32, 0, 8);
        questionContainer.addView(questionText);

        RadioGroup group = new RadioGroup(this);
        try {
            JSONObject options = new JSONObject(optionsJson);
            Iterator<String> keys = options.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                RadioButton option = new RadioButton(this);
                option.setText(options.getString(key));
                // The option key is kept as the tag so submitAnswers can read the chosen key back;
                // the text is only for display.
                option.setTag(key);
                group.addView(option);
                // Checking the stored answer restores an earlier submission. If the options JSON
                // fails to parse, the group is still added, but it has no options and so no
                // checked button.
                if (key.equals(userAnswer)) {
                    option.setChecked(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        questionContainer.addView(group);

        questionIds.add(questionId);
        rightAnswers.add(rightAnswer);
        optionGroups.add(group);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.qa_submit_button:
                submitAnswers();
                break;
            case R.id.qa_results_button:
                Intent intent = new Intent(this, ViewGraph.class);
                // ViewGraph receives the category id under the key "categotyId" and the first poll
                // index as "position".
                intent.putExtra("categotyId", categoryId);
                intent.putExtra("position", firstPollPosition);
                startActivity(intent);
                break;
        }
    }

    /**
     * Stores each chosen option with its is_right flag, marks the category attended with
     * answer_submit 0 (pending upload), then uploads at once when online.
     */
    private void submitAnswers() {
        ArrayList<String> chosen = new ArrayList<>();
        for (RadioGroup group : optionGroups) {
            // When nothing is checked the group reports -1 and no view is found, so a single
            // unanswered question stops the whole submission before anything is stored.
            View checked = group.findViewById(group.getCheckedRadioButtonId());
            if (checked == null) {
                AppConstant.showToast(this, "Please answer all the questions.");
                return;
            }
            chosen.add((String) checked.getTag());
        }

        CommonTables commonTables = new CommonTables(this);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        int rightCount = 0;
        for (int i = 0; i < questionIds.size(); i++) {
            // A poll question is never counted right. For example, right answers 2, 0, 1 with
            // choices 2, 3, 4 give right, not right (poll) and not right, so rightCount is 1.
            boolean right = !"0".equals(rightAnswers.get(i)) && rightAnswers.get(i).equals(chosen.get(i));
            if (right) {
                rightCount++;
            }
            commonTables.updateAnswerResult(questionIds.get(i), chosen.get(i), right ? "1" : "0");
        }
        // Written after every answer row, so the stored score matches the answers just saved.
        commonTables.updateCategoryScore(categoryId, rightCount, 1, 0);
        commonTables.close();

        // Without a network nothing is sent here; only the local rows change.
        if (AppConstant.isNetworkAvailable(this)) {
            new SendQuetionAnswerResultTask(rightCount, this, categoryId).execute();
        }
        showSubmitted(rightCount);
    }

    /**
     * Locks the options. rightCount is shown for quiz questions; -1 means it is not known here.
     */
    private void showSubmitted(int rightCount) {
        for (RadioGroup group : optionGroups) {
            for (int i = 0; i < group.getChildCount(); i++) {
                // Disabling every option blocks changes after submission while keeping the checked
                // choices visible.
                group.getChildAt(i).setEnabled(false);
            }
        }
        submitButton.setVisibility(View.GONE);

        // Counts quiz questions only. With the example above quizCount is 2, giving "You answered
        // 1 of 2 correctly.", while an all-poll category or a rightCount of -1 gets the generic
        // message.
        int quizCount = 0;
        for (String answer : rightAnswers) {
            if (!"0".equals(answer)) {
                quizCount++;
            }
        }
        resultText.setVisibility(View.VISIBLE);
        if (quizCount > 0 && rightCount >= 0) {
            resultText.setText("Thank you! You answered " + rightCount + " of " + quizCount + " correctly.");
        } else {
            resultText.setText("Thank you! Your answers have been submitted.");
        }
        // The results button appears only when the category has at least one poll question.
        if (firstPollPosition != -1) {
            resultsButton.setVisibility(View.VISIBLE);
        }
    }
}
