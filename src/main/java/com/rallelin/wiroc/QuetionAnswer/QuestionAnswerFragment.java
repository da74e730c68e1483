/*
 * Lists quiz and poll categories read from a local table, filters them by flags and time windows
 * in the stored JSON, and shows them in a RecyclerView or an empty-state message. loadQuestions
 * rebuilds the list when the view is created, on every resume, and whenever a "qaBroadcast" or
 * "SmsBroadcast" intent arrives. The two receivers are registered in onResume and unregistered in
 * onPause, so those calls must stay paired. initViews must run before loadQuestions because it
 * creates the list and adapter that loadQuestions fills. Pull-to-refresh queues pending answers
 * for sending and starts a sync task.
 */
package com.rallelin.wiroc.QuetionAnswer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.wiroc.AsyncTask.GetLastSyncTask;
import com.rallelin.wiroc.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.QuetionAnswer.adapter.QuestionAnswerAdapter;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.model.QuetionAnswerData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswerFragment extends Fragment {

    MainActivity mainActivity;
    /**
     * Static, so they belong to the class rather than one fragment instance; initViews rebinds
     * them to the newest view each time a view is created, and the scroll listener reads
     * recyclerView through the class name.
     */
    public static RecyclerView recyclerView;
    public ProgressBar progressBar;
    public static TextView noDataText;
    public static QuestionAnswerAdapter adapter;
    public static ArrayList<QuetionAnswerData> questionList;
    private RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout swipeRefreshLayout;


    Tracker tracker;
    Menu menu;
    SearchView searchView;
    /**
     * Created anew in each onResume and unregistered in onPause; unregistering a receiver that is
     * not registered throws IllegalArgumentException, so onPause depends on onResume having run
     * first.
     */
    private BroadcastReceiver qaReceiver;
    private BroadcastReceiver smsReceiver;
    /**
     * Reassigned by every loadQuestions call; addQuestion counts answers through this field, so it
     * must be open while rows are read.
     */
    CommonTables commonTables;


    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(qaReceiver);
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter qaFilter = new IntentFilter("qaBroadcast");
        // Priority only orders delivery of ordered broadcasts; both receivers do the same reload.
        qaFilter.setPriority(1000);
        qaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Caught so that a failed reload is only logged and does not escape onReceive.
                    loadQuestions();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        getActivity().registerReceiver(qaReceiver, qaFilter);

        IntentFilter smsFilter = new IntentFilter("SmsBroadcast");
        smsFilter.setPriority(1000);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    loadQuestions();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        getActivity().registerReceiver(smsReceiver, smsFilter);

        try {
            // Rebuilds the list from the database each time the fragment becomes visible.
            loadQuestions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setMainActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // On API 23+ onAttach(Context) already handles this
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setMainActivity(context);
        }
    }

    /**
     * Leaves mainActivity unchanged when the host is not a MainActivity; loadQuestions and
     * initViews pass it to CommonTables, the layout manager and the adapter.
     */
    protected void setMainActivity(Context context) {
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        // Assumes the host menu already contains action_sync, action_search and action_refresh;
        // findItem returns null for a missing id, and the calls that follow would then throw.
        MenuItem menuItemSync = menu.findItem(R.id.action_sync);
        menuItemSync.setVisible(true);

        MenuItem menuItemSearch = menu.findItem(R.id.action_search);

        // The search item is hidden, but its listener is still attached below and filters the
        // static adapter as text changes.
        menuItemSearch.setVisible(false);

        MenuItem menuItemRefresh = menu.findItem(R.id.action_refresh);
        menuItemRefresh.setVisible(true);

        searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filterItems(newText);
                return true;
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is themed with AppThemeDark so this fragment's views use that theme
        // whatever the activity's theme is.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppThemeDark));
        View v = inflater.inflate(R.layout.fragment_mcq, container, false);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Quiz & Polls");
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // Must run first: it creates questionList and adapter, which loadQuestions and the list
        // display use.
        initViews(v);
        loadQuestions();

        return v;
    }

    /**
     * Opens a new CommonTables, reads every category row, rebuilds questionList through
     * addQuestion, then shows either the list or the empty view. A SQLException from open is only
     * logged, and the query is still attempted.
     */
    private void loadQuestions() {
        commonTables = new CommonTables(mainActivity);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = commonTables.getCategories();

        // With no rows the old list is not cleared; it is only hidden behind the empty view.
        if (cursor.getCount() > 0) {
            questionList.clear();
            if (cursor.moveToFirst()) {
                do {
                    addQuestion(cursor);
                } while (cursor.moveToNext());
                cursor.close();
                commonTables.close();

            }

            // addQuestion can skip every row, so the list may be empty even though the cursor had
            // rows.
            if (questionList.size() == 0) {
                showEmptyView();
            } else {
                noDataText.setVisibility(View.GONE);
                showQuestionList();
            }
        } else {
            cursor.close();
            commonTables.close();
            showEmptyView();
        }
    }

    /**
     * Column 0 holds the category JSON. A row is added only if column 2 is not 1 and its flags and
     * time window allow it; the item is built from column 4, column 0, the answer count, and
     * columns 2, 3 and 5.
     */
    private void addQuestion(Cursor cursor) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(cursor.getString(0));
            Log.d("Json Obj", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            // Any error here, such as a missing is_custom_active key or a non-numeric time string,
            // lands in the catch below and the row is dropped without a log.
            try {
                Log.d("Data", jsonObject.toString());

                // Rows with 1 in column 2 never appear in the list; sendPendingAnswers picks its
                // rows by this same column.
                if (cursor.getInt(2) != 1) {
                    int count = commonTables.countAnswersForCategory(jsonObject.getString("id"));

                    boolean allow_date_time = false;
                    if (jsonObject.has("allow_date_time")) {
                        if (jsonObject.isNull("allow_date_time")) {
                            allow_date_time = false;
                        } else {
                            allow_date_time = jsonObject.getBoolean("allow_date_time");
                        }
                    }

                    // is_custom_deactive hides the category outright. If only is_custom_active is
                    // set, the window comes from activation_time and deactivation_time; with
                    // neither flag it comes from start_time and end_time. Without allow_date_time
                    // the row is added whatever the times.
                    if (jsonObject.getBoolean("is_custom_active") || jsonObject.getBoolean("is_custom_deactive")) {
                        if (jsonObject.getBoolean("is_custom_deactive")) {
                        } else {
                            if (allow_date_time) {

                                // A missing key leaves 0, so a missing end time makes the window
                                // fail for any current time. Times are compared with
                                // System.currentTimeMillis and so must be epoch milliseconds.
                                long startTime = 0, endTime = 0;
                                if (jsonObject.has("activation_time")) {
                                    startTime = Long.valueOf(jsonObject.getString("activation_time"));
                                }
                                if (jsonObject.has("deactivation_time")) {
                                    endTime = Long.valueOf(jsonObject.getString("deactivation_time"));
                                }
                                Log.d("Start Time ", "--->" + startTime);
                                Log.d("End Time", "---> " + endTime);

                                // Both ends are inclusive: start 1000 and end 5000 add the row
                                // when now is 3000 or exactly 5000, but not when now is 6000.
                                if (startTime <= System.currentTimeMillis() && endTime >= System.currentTimeMillis()) {
                                    questionList.add(new QuetionAnswerData(cursor.getString(4), cursor.getString(0), count, cursor.getInt(2), cursor.getInt(3), cursor.getInt(5)));
                                }

                            } else {
                                questionList.add(new QuetionAnswerData(cursor.getString(4), cursor.getString(0), count, cursor.getInt(2), cursor.getInt(3), cursor.getInt(5)));
                            }
                        }
                    } else {
                        if (allow_date_time) {
                            long startTime = 0, endTime = 0;
                            if (jsonObject.has("start_time")) {
                                startTime = Long.valueOf(jsonObject.getString("start_time"));
                            }
                            if (jsonObject.has("end_time")) {
                                endTime = Long.valueOf(jsonObject.getString("end_time"));
                            }
                            if (startTime <= System.currentTimeMillis() && endTime >= System.currentTimeMillis()) {
                                questionList.add(new QuetionAnswerData(cursor.getString(4), cursor.getString(0), count, cursor.getInt(2), cursor.getInt(3), cursor.getInt(5)));
                            }

                        } else {
                            questionList.add(new QuetionAnswerData(cursor.getString(4), cursor.getString(0), count, cursor.getInt(2), cursor.getInt(3), cursor.getInt(5)));
                        }
                    }
                }

            } catch (Exception e) {
                //Ignore exceptions.
            }
        }
    }

    /**
     * Creates a new questionList and adapter on each view creation and wires pull-to-refresh
     * together with the scroll listener that gates it.
     */
    private void initViews(View v) {
        questionList = new ArrayList<>();
        recyclerView = (RecyclerView) v.findViewById(R.id.recyler_survey);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        noDataText = (TextView) v.findViewById(R.id.no_data_text);
        noDataText.setText("Currently no Data Available for you");
        progressBar.setVisibility(View.GONE);
        noDataText.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new QuestionAnswerAdapter(questionList, mainActivity);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);

        // Stays disabled until the scroll listener sees the list at its top.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);

                if (AppConstant.isNetworkAvailable(getActivity())) {
                    sendPendingAnswers(getActivity());
                    // The spinner is stopped right after the task is queued, without waiting for
                    // the sync to finish.
                    new GetLastSyncTask(mainActivity).execute();
                    AppConstant.syncRequested = true;
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    AppConstant.showNoInternetMessage(mainActivity);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The top of the first visible child decides it: a list scrolled so that child is
                // at -40 disables refresh, while a top of 0, or an empty list, enables it.
                int topRowVerticalPosition =
                        (QuestionAnswerFragment.recyclerView == null || QuestionAnswerFragment.recyclerView.getChildCount() == 0) ?
                                0 : QuestionAnswerFragment.recyclerView.getChildAt(0).getTop();

                // Pull-to-refresh is only allowed while the list is at the top
                swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

    }

    public void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        noDataText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does not hide noDataText; loadQuestions does that before calling it.
     */
    public void showQuestionList() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        adapter.setItems(questionList);
    }

    /**
     * Queues one SendQuetionAnswerResultTask for each row with 1 in column 2 and 0 in column 3,
     * passing the stored right_answer (column 6). The network is checked again before each row.
     */
    public void sendPendingAnswers(final Context context) {
        // A separate CommonTables opened on the given context, so the field used by loadQuestions
        // is left untouched.
        CommonTables commonTables = new CommonTables(context);

        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor cursor = commonTables.getCategories();

        if (cursor.moveToFirst()) {
            do {
                // The flags are only read here and not changed, so each call queues every row that
                // currently matches.
                if (cursor.getInt(2) == 1 && cursor.getInt(3) == 0) {
                    if (AppConstant.isNetworkAvailable(context)) {
                        // Only copied values are passed to the task, because it runs after the
                        // cursor below is closed.
                        new SendQuetionAnswerResultTask(cursor.getInt(6), context, cursor.getString(4)).execute();

                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        commonTables.close();
    }
}
