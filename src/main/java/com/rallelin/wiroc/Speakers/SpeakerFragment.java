/*
 * Shows the speaker list, loading speaker JSON rows from the local database. When none are stored
 * and the device is online, it starts SpeakerListTask to fetch them. The speakers list is handed
 * to SpeakerAdapter as its displayed list, and showList copies it into the adapter's full set so
 * that search from the options menu can filter it. A broadcast receiver, registered in onResume
 * and removed in onPause, reloads the list when a sync broadcast arrives, and swipe-to-refresh
 * starts a sync through GetLastSyncTask.
 */
package com.rallelin.wiroc.Speakers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.wiroc.AsyncTask.GetLastSyncTask;
import com.rallelin.wiroc.AsyncTask.SpeakerListTask;
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;

public class SpeakerFragment extends Fragment {

    public RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SpeakerAdapter adapter;
    public ArrayList<String> speakers;
    /**
     * Static so that SpeakerAdapter.filterItems can reach it; it points at the view set by the
     * most recent initViews.
     */
    public static TextView emptyText;
    public ProgressBar progressBar;
    private CommonTables tables;
    Menu menu;
    MainActivity activity;
    SearchView searchView;
    SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver receiver;
    private Tracker tracker;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching binds through bindActivity, which keeps the host only if it is a MainActivity.
        bindActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binds here only below API 23; on newer levels, onAttach(Context) handles it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    protected void bindActivity(Context context) {
        // For any other host, activity stays null, and the adapter, the database helper and the
        // network checks below all receive null.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume creates a new receiver, so each one
        // is unregistered here before the next one replaces the field.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Register for broadcast to receive sync Broadcast
        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        // Priority 1000 puts this receiver early when this action is sent as an ordered broadcast.
        intentFilter.setPriority(1000);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rereads the database so that rows written by a sync show up.
                loadSpeakers();
            }
        };
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        menu.findItem(R.id.action_refresh).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(true);
        // Filtering runs as the user types; submitting is consumed with no further action.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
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
    public View onCreateView(LayoutInflater baseInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the Custom style applied over the activity theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Custom);
        LayoutInflater inflater = baseInflater.cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.fragment_speakers, container, false);
        setHasOptionsMenu(true);
        // initViews must run first, because it creates the speakers list and the adapter that
        // loadSpeakers fills.
        initViews(view);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Speakers");
        loadSpeakers();
        new GetLastSyncTask(getActivity(), false).execute();
        return view;
    }

    private void loadSpeakers() {
        // A fresh database helper is opened for each load and closed on both paths below.
        tables = new CommonTables(activity);
        // Clearing first makes a reload replace the list rather than append to it; this same list
        // is the adapter's displayed list.
        speakers.clear();
        try {
            tables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor cursor = tables.getSpeakers();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 0 of each row holds one speaker's JSON text, which the adapter parses
                // when binding.
                speakers.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
            tables.close();
            // Shows the list again, also after an offline refresh hid it, and refreshes the copy
            // that filtering reads from.
            showList();
        } else {
            cursor.close();
            tables.close();
            // With nothing stored, an online device fetches speakers in the background; offline,
            // it shows the message and the empty state.
            if (AppConstant.isNetworkAvailable(activity)) {
                new SpeakerListTask(this, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                AppConstant.showNoInternetMessage(activity);
                showEmptyState();
            }
        }
    }

    private void initViews(View view) {
        // Created before the adapter so that both hold the same list object.
        speakers = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.speakers_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setText("No Data Found.\nTap refresh to retry");
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // Item changes do not alter the RecyclerView's own size, so it can skip relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SpeakerAdapter(speakers, activity, R.layout.speaker_view);
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    // Marks the sync as user-requested before starting it; the spinner is stopped
                    // at once rather than waiting for the task.
                    AppConstant.syncRequested = true;
                    new GetLastSyncTask(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    refreshLayout.setRefreshing(false);
                } else {
                    refreshLayout.setRefreshing(false);
                    // A refresh while offline hides the list even when speakers were already
                    // loaded.
                    showEmptyState();
                    AppConstant.showNoInternetMessage(activity);
                }
            }
        });
    }

    public void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showList() {
        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Copies the current speakers into the adapter's full set; without this, search finds
        // nothing, because filtering rebuilds from that set.
        adapter.setItems(speakers);
        adapter.notifyDataSetChanged();
    }
}
