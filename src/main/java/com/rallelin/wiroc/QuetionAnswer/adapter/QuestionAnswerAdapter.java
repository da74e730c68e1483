/*
 * Binds question-and-answer category rows into a RecyclerView and lets the user search them by
 * name. Each row's data is a JSON string held by a QuetionAnswerData item. onBindViewHolder parses
 * it to fill the name, a date, an optional time range and an attended icon, and asks the database
 * helper opened in the constructor for the row's question count. setItems keeps a full copy in
 * allItems, while visibleItems is the caller's own list, which filterItems clears and refills from
 * that copy, so setItems must run before any filtering. Tapping a row opens QuestionAnswerActivity
 * for that row's category id.
 */
package com.rallelin.wiroc.QuetionAnswer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.wiroc.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.wiroc.QuetionAnswer.QuestionAnswerFragment;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.model.QuetionAnswerData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswerAdapter extends RecyclerView.Adapter<QuestionAnswerAdapter.RecyclerViewHolder> {

    public QuestionAnswerAdapter(ArrayList<QuetionAnswerData> items, Context context){
        // The caller's list is kept as it is, not copied, so filterItems below changes the
        // caller's list too.
        this.visibleItems = items;
        this.context = context;
        tables = new CommonTables(context);
        try {
            // If opening fails, the stack trace is printed and the adapter is still built; later
            // count queries go through this same helper.
            tables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Full, unfiltered set that filterItems reads from; it stays empty until setItems is called.
     */
    ArrayList<QuetionAnswerData> allItems = new ArrayList<>();
    ArrayList<QuetionAnswerData> visibleItems;
    CommonTables tables;
    Context context;
    /**
     * Parsed JSON of the last row bound or tapped; binding and click handling share it, and each
     * overwrites it.
     */
    private JSONObject currentObject;

    /**
     * Copies the entries, so clearing visibleItems during filtering does not empty this backing
     * set.
     */
    public void setItems(ArrayList<QuetionAnswerData> items){
        allItems.clear();
        allItems.addAll(items);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_answer_view, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        if (visibleItems.size() > 0 ) {
            // Null when the stored text is not valid JSON; such a row keeps whatever its reused
            // holder last showed.
            currentObject = getItemJson(position);
            if (currentObject != null) {
                Log.d("Data", currentObject.toString());

                try {

                    //Loading activation and deactivation time
                    long activationTime = 0;
                    long deactivationTime = 0;

                    // The custom flags choose which pair of keys holds the times: activation_time
                    // and deactivation_time when either flag is true, otherwise start_time and
                    // end_time. A missing flag makes getBoolean throw, and the outer catch then
                    // skips the rest of this row.
                    if (currentObject.getBoolean("is_custom_active") || currentObject.getBoolean("is_custom_deactive")) {
                        try {
                            // Each time is stored as a string of digits; a missing key or text
                            // that is not a number, such as "abc", leaves the value at 0, and a 0
                            // later hides the time line.
                            activationTime = currentObject.has("activation_time") ? Long.valueOf(currentObject.getString("activation_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            deactivationTime = currentObject.has("deactivation_time") ? Long.valueOf(currentObject.getString("deactivation_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        try {
                            activationTime = currentObject.has("start_time") ? Long.valueOf(currentObject.getString("start_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            deactivationTime = currentObject.has("end_time") ? Long.valueOf(currentObject.getString("end_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //loading Category Name
                    String text = currentObject.has("name") ? (currentObject.isNull("name") ? "" : currentObject.getString("name")) : "";
                    holder.nameText.setText(text);
                    // The count comes from the database helper, not from the JSON, keyed by the
                    // item's category id.
                    int questionCount = tables.countAnswersForCategory(visibleItems.get(position).getCategoryId());
                    holder.questionsText.setText("Questions :  "+questionCount);

                    //Show date
                    try {
                        holder.dateText.setVisibility(View.VISIBLE);
                        // A missing or null date gives "", and Long.parseLong("") throws, so the
                        // catch hides the date view instead of showing a bad value; the view is
                        // made visible first because holders are reused.
                        String date = currentObject.has("date") ? (currentObject.isNull("date") ? "" : currentObject.getString("date")) : "";
                        holder.dateText.setText("Date : " + AppConstant.formatDate(Long.parseLong(date)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.dateText.setVisibility(View.GONE);
                    }

                    holder.timeText.setVisibility(View.GONE);
                    // The range is shown only when both times are nonzero and allow_date_time is
                    // true; for example, an activation time of 0 hides it even when the flag is
                    // set.
                    if (activationTime != 0 && deactivationTime != 0 && currentObject.getBoolean("allow_date_time")) {
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText("Starts From : " + AppConstant.formatTime(activationTime) + "-" + AppConstant.formatTime(deactivationTime));
                    } else {
                        holder.timeText.setVisibility(View.GONE);
                    }

                    Log.d("QuestionAnswerAdapter","IsAttended():"+visibleItems.get(position).getAttended());
                    // Both branches set visibility and clickability because RecyclerView reuses
                    // holders; an attended row's layout is made non-clickable, and every other row
                    // is made clickable again.
                    if (visibleItems.get(position).getAttended() == 1) {
                        holder.attendedImage.setVisibility(View.VISIBLE);
                        holder.itemLayout.setClickable(false);
                    } else {
                        holder.attendedImage.setVisibility(View.GONE);
                        holder.itemLayout.setClickable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the number of rows follows filterItems.
        return visibleItems.size();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView nameText;
        TextView questionsText;
        TextView timeText;
        RelativeLayout itemLayout;
        ImageView attendedImage;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            this.dateText = (TextView) itemView.findViewById(R.id.q_a_date_text);
            this.nameText = (TextView) itemView.findViewById(R.id.q_a_cat_name_text);
            this.questionsText = (TextView) itemView.findViewById(R.id.q_a_question_count_text);
            this.timeText = (TextView) itemView.findViewById(R.id.q_a_time_text);
            this.itemLayout = (RelativeLayout) itemView.findViewById(R.id.q_a_item_layout);
            this.attendedImage = (ImageView) itemView.findViewById(R.id.attended_iv);

            // The listener is set once per holder and finds its row at tap time through
            // getLayoutPosition, so it still points at the right item after the holder is rebound.
            this.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        currentObject = getItemJson(getLayoutPosition());
                        // A row whose JSON cannot be parsed does not open the activity.
                        if (currentObject != null) {
                            Intent intent = new Intent(context, QuestionAnswerActivity.class);
                            intent.putExtra("categoryId", visibleItems.get(getLayoutPosition()).getCategoryId());
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Parses the row's stored text on every call and returns null when it is not valid JSON.
     */
    public JSONObject getItemJson(int position) {
        JSONObject json = null;
        try {
            json = new JSONObject(visibleItems.get(position).getJsonData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void filterItems(String filter) {
        // Clears the caller's shared list first, then refills it from allItems.
        visibleItems.clear();
        if (filter == null) {
            visibleItems.addAll(allItems);
        } else {
            // Matching is a case-insensitive substring test on the name. An empty filter matches
            // every row, because any string contains "", and a row whose JSON fails to parse is
            // left out.
            filter = filter.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allItems.size(); i++) {
                try {
                    JSONObject jsonObject = new JSONObject(allItems.get(i).getJsonData());
                    String name = jsonObject.has("name") ? (jsonObject.isNull("name") ? "" : jsonObject.getString("name")) : "";

                    if (name.toLowerCase(Locale.getDefault()).contains(filter)) {
                        visibleItems.add(allItems.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Swaps the fragment's static list view and no-data text, so those views must already be
        // set when filtering runs.
        if (visibleItems.size()==0){
            QuestionAnswerFragment.recyclerView.setVisibility(View.GONE);
            QuestionAnswerFragment.noDataText.setVisibility(View.VISIBLE);
        }else {
            QuestionAnswerFragment.recyclerView.setVisibility(View.VISIBLE);
            QuestionAnswerFragment.noDataText.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }
}
