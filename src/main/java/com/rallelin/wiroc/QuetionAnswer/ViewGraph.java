/*
 * Shows a bar chart of answer results for one question of a category at a time, with previous and
 * next buttons to step through the questions. onCreate reads question ids and texts for the
 * category from the local database, then GetGraphDetails fetches the results from the server in
 * the background. Each entry of the response's "data" array is stored as a JSON string in
 * resultJsonList, and showChart pairs entry i with local question i by index. A failed fetch, or a
 * response with a false flag, shows a toast and closes the activity.
 */
package com.rallelin.wiroc.QuetionAnswer;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGraph extends AppCompatActivity implements View.OnClickListener {

    private BarChart chart;
    private String[] labels;
    private float[] values;
    ArrayList<String> resultJsonList;
    TextView questionText;
    ImageView nextButton;
    ImageView previousButton;
    /**
     * Index into questionTexts and resultJsonList, starting from the "position" extra (default 0);
     * lastPosition is the local question count minus 1, so it is -1 for a category with no
     * questions.
     */
    int currentPosition;
    int lastPosition = 0;
    ArrayList<String> ids;
    ArrayList<String> questionTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_charts);
        ids = new ArrayList<>();
        questionTexts = new ArrayList<>();
        resultJsonList = new ArrayList<>();
        questionText = (TextView) findViewById(R.id.question_text);

        previousButton = (ImageView) findViewById(R.id.previous_button);
        nextButton = (ImageView) findViewById(R.id.next_button);

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);


        chart = (BarChart) findViewById(R.id.bar_chart);

        chart.setDescription("Results in %");

        // Bar value labels are drawn only while no more than 60 entries are visible.
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(true);

        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        chart.getAxisLeft().setDrawGridLines(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        chart.animateY(2500);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);
        // Not range-checked here; an out-of-range start shows no question text and no bars until a
        // button clamps it.
        currentPosition = getIntent().getIntExtra("position", 0);

        CommonTables commonTables = new CommonTables(this);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = commonTables.getAnswers(getIntent().getStringExtra("categotyId"));
        // Counted from the local answers cursor, so navigation is bounded by local questions, not
        // by how many results the server returns.
        lastPosition = cursor.getCount() - 1;
        if (cursor.moveToFirst()) {
            while (!(cursor.isAfterLast())) {
                ids.add(cursor.getString(0));
                questionTexts.add(cursor.getString(1));
                cursor.moveToNext();
            }
        }
        // The chart is first drawn when this task finishes, since resultJsonList is empty until
        // then.
        new GetGraphDetails().execute();

    }

    /**
     * Sets the question text, then parses the stored result at currentPosition into one bar per
     * "results" entry: option as the x label and result as the height. For example,
     * [{option:A,result:"60"},{option:B,result:"40"}] gives a bar of 60 at index 0 and one of 40
     * at index 1.
     */
    private void showChart() {

        try {
            questionText.setText("Question : " + questionTexts.get(currentPosition));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No result for this question yet (still loading, or the server has fewer): no bars.
        if (currentPosition >= resultJsonList.size()) {
            chart.clear();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(resultJsonList.get(currentPosition));
            JSONArray jsonArray = jsonObject.getJSONArray("results");
            labels = new String[jsonArray.length()];
            values = new float[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject entry = jsonArray.getJSONObject(i);
                labels[i] = entry.getString("option");
                values[i] = Float.valueOf(entry.getString("result"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            chart.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> xData = new ArrayList<String>();
        for (int i = 0; i < labels.length; i++)
            xData.add(labels[i]);
        ArrayList<BarEntry> yData = new ArrayList<BarEntry>();
        for (int index = 0; index < values.length; index++) {
            yData.add(new BarEntry(values[index], index));
        }
        // Add bar chart data

        BarDataSet dataset = new BarDataSet(yData, "DataSet");
        dataset.setBarSpacePercent(4f);
        dataset.setValueTextSize(10f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(dataset);
        // BarData matches each BarEntry to the x label at the same index; both lists are built
        // from the same array, so their lengths agree.
        BarData data = new BarData(xData, dataSets);
        data.setValueTextSize(10f);

        // Setting data

        chart.setData(data);
    }

    @Override
    public void onClick(View v) {
        // Previous stops at 0. Next stops at lastPosition, or at 0 when there are no questions:
        // with lastPosition 2, pressing next at 2 gives 3, which is clamped back to 2.
        if (v.getId() == R.id.previous_button) {
            currentPosition--;
            if (currentPosition <= 0) {
                currentPosition = 0;
            }
            showChart();
        } else if (v.getId() == R.id.next_button) {
            currentPosition++;
            Log.d("ViewGraph", "total:" + lastPosition);
            if (currentPosition > lastPosition) {
                currentPosition = Math.max(lastPosition, 0);
            }
            showChart();
        }
        Log.d("ViewGraph", "position:" + currentPosition);
    }


    private class GetGraphDetails extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ViewGraph.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            // Cancelling only dismisses the dialog; the task keeps running and onPostExecute still
            // draws or closes.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            JSONParser parser = new JSONParser(ViewGraph.this);
            String[] data = null;
            try {
                // Uri.encode keeps characters such as "/" or spaces in the category id inside one
                // path segment.
                data = parser.getJson("https://api.service.example:1344/question-result-by-cat/graph/" + Uri.encode(getIntent().getStringExtra("categotyId")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null when the request threw, which onPostExecute turns into showError.
            return data;

        }

        @Override
        protected void onPostExecute(String[] data) {
            super.onPostExecute(data);
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // onPostExecute reads element 0 as the HTTP status and element 1 as the body. Only
                // 200 goes on; a non-numeric status throws NumberFormatException, which the outer
                // catch turns into showError.
                if (data != null && Integer.parseInt(data[0]) == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(data[1]);
                        // A JSONException in this block is only logged, leaving the dialog
                        // dismissed with no chart and no error toast.
                        if (jsonObject.getBoolean("flag")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int index = 0; index < jsonArray.length(); index++) {
                                resultJsonList.add(jsonArray.getJSONObject(index).toString());

                            }

                            showChart();
                        } else {
                            showError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
            }


        }
    }

    /**
     * Closes the activity after the toast, so the user returns to the previous screen.
     */
    private void showError() {
        Toast.makeText(this, "An error occured.Please try again", Toast.LENGTH_SHORT).show();
        finish();
    }
}
