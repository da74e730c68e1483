/*
 * Sends the user's stored answers for one question category to the server, then records the
 * category score locally. onPreExecute opens the CommonTables database on the UI thread.
 * doInBackground reads the category's answer rows, builds a JSON body with conference, user,
 * category, answers and right-answer count, and posts it. The HTTP status and the server's flag
 * are kept in fields that handleResult reads on the UI thread to pick the last argument of
 * updateCategoryScore.
 */
package com.rallelin.wiroc.AsyncTask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;

import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SendQuetionAnswerResultTask extends AsyncTask<Void, Void, Void> {

    /**
     * HTTP status parsed from the first element of postJson's result; stays 0 if anything throws
     * before it is assigned.
     */
    int statusCode;
    Context context;
    /**
     * True only when the server replied 200 with a "flag" field that is true; false in every other
     * case.
     */
    boolean success;
    int rightAnswer;
    String categoryId;
    CommonTables commonTables;

    public SendQuetionAnswerResultTask(int rightAnswer, Context context, String categoryId) {
        this.rightAnswer = rightAnswer;
        this.context = context;
        this.categoryId = categoryId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Opened before doInBackground so the background query has an open database; an
        // SQLException is only printed and execution continues.
        commonTables = new CommonTables(context);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The switch has only a default branch, so the body runs whatever number of params is
        // passed.
        switch (params.length) {

            default:
                Cursor answersCursor;
                try {

                    answersCursor = commonTables.getAnswerDetails(categoryId);
                    JSONStringer postDataJSON;
                    JSONObject object;
                    JSONArray answersArray = new JSONArray();

                    // Rows are mapped by column position: column 1 becomes "que", column 5 "ans",
                    // and column 6, parsed as an int, decides "is_right".
                    if (answersCursor.moveToFirst()) {
                        do {

                            object = new JSONObject();
                            // Unanswered questions are stored with answer "0" and are not sent
                            if (!answersCursor.getString(5).equals("0"))
                            try {
                                object.put("que", answersCursor.getString(1));
                                object.put("ans", answersCursor.getString(5));
                                // A value of 1 gives is_right true and any other integer gives
                                // false; a non-numeric value throws NumberFormatException, which
                                // the inner JSONException catch does not take, so it ends the
                                // whole outer try.
                                if (Integer.parseInt(answersCursor.getString(6)) == 1){
                                    object.put("is_right", true);
                                }
                                else {
                                    object.put("is_right", false);
                                }

                                answersArray.put(object);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } while (answersCursor.moveToNext());
                    }
                    answersCursor.close();

                    // rightAnswer is sent as a string, e.g. 3 becomes "3", while answers is
                    // embedded as a nested JSON array.
                    postDataJSON = new JSONStringer().object()
                            .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                            .key("user_id").value(UserDataPreferences.getUserId(context))
                            .key("category_id").value(categoryId)
                            .key("answers").value(answersArray)
                            .key("right_ans").value(rightAnswer + "")
                            .endObject();
                    JSONParser jsonParser = new JSONParser(context);
                    String[] result = jsonParser.postJson("https://api.conference.example:1344/question-answer-result", postDataJSON.toString());
                    statusCode = Integer.valueOf(result[0]);

                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonObject = new JSONObject(result[1]);
                        // A response without a "flag" key counts as failure.
                        success = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
        }
    }


    @Override
    protected void onPostExecute(Void response) {

        handleResult(response);
    }

    /**
     * Runs on the UI thread after doInBackground. The score is stored whether or not the post
     * succeeded; only the fourth argument changes, e.g. rightAnswer 4 with a failed post calls
     * updateCategoryScore(categoryId, 4, 1, 0).
     */
    protected void handleResult(Void result) {
        super.onPostExecute(result);

        if (success) {
            commonTables.updateCategoryScore(categoryId, rightAnswer, 1, 1);
        } else {
            commonTables.updateCategoryScore(categoryId, rightAnswer, 1, 0);
        }
    }
}
