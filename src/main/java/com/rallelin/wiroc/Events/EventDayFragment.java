/*
 * Shows one conference day's events as a list grouped under start-time headers, read from
 * EventsDbAdapter, with speaker ids resolved to names through CommonTables. loadData fills two
 * lists: allEvents is the full set, and visibleEvents is what the adapter shows. The search box
 * rebuilds visibleEvents from allEvents by title or speaker name. The shared flag
 * AppConstant.reloadOnResume decides whether data loads in onCreateView (false) or on every
 * onResume (true); search, pull-to-refresh and the adapter's row tap set it. Pull-to-refresh
 * starts a GetLastSyncTask when the network is available.
 */
package com.rallelin.wiroc.Events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallelin.wiroc.AsyncTask.GetLastSyncTask;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.model.EventDataItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDayFragment extends Fragment {


    CommonTables commonTables;
    /**
     * Holds the same event objects as visibleEvents, so toggling attendance on a shown row also
     * updates this list. Each list gets its own header objects.
     */
    public ArrayList<EventDataItems> allEvents;
    public ArrayList<EventDataItems> visibleEvents;
    TextView emptyView;
    SearchView searchView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    public EventDayAdapter adapter;
    ProgressBar progressBar;
    /**
     * Page index, also used as the index into getEventDates; read from the arguments in
     * onCreateView.
     */
    int fragmentNo;
    Menu optionsMenu;
    /**
     * Set only when the host is a MainActivity; otherwise it stays null and the adapter receives
     * null.
     */
    private MainActivity mainActivity;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) only exists from API 23. The SDK check keeps this overload from
        // repeating the assignment on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachContext(activity);
        }
    }

    protected void attachContext(Context context) {
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When true, every resume rebuilds both lists from the database.
        if (AppConstant.reloadOnResume) {
            loadData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        optionsMenu.findItem(R.id.action_refresh).setVisible(true);
        optionsMenu.findItem(R.id.action_search).setVisible(true);
        optionsMenu.findItem(R.id.action_reload).setVisible(false);
        searchView = (SearchView) MenuItemCompat.getActionView(optionsMenu
                .findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String queryText) {
                visibleEvents.clear();
                // An empty query restores every row, headers included, and turns reload-on-resume
                // back on. A non-empty query turns it off, so the filtered list survives a return
                // to this screen.
                if (queryText.length() == 0) {
                    visibleEvents.addAll(allEvents);
                    AppConstant.reloadOnResume = true;
                } else {
                    AppConstant.reloadOnResume = false;
                    // Query and title are lowercased in the default locale, so the match ignores
                    // case.
                    queryText = queryText.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allEvents.size(); i++) {
                        // Each item is tried separately: an item that throws (for example, with a
                        // null title) is logged and skipped.
                        try {
                            // Headers are never added, so search results hold only event rows.
                            if (allEvents.get(i).getType() != 0) {
                                if (allEvents.get(i).getTitle().toLowerCase(Locale.getDefault())
                                        .contains(queryText) ||
                                        matchesSearch(i, queryText)) {
                                    visibleEvents.add(allEvents.get(i));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                refreshAdapter();
                // Switches between the list and the empty view after each filter.
                if (visibleEvents.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    /**
     * Speakers hold a JSON array of names built by loadData. For '["Speaker One"]', the query
     * "one" returns true. Unparsable JSON is logged and returns false.
     */
    private boolean matchesSearch(int i, String queryText) {
        JSONArray speakerNames;
        try {
            speakerNames = new JSONArray(allEvents.get(i).getSpeakers());
            if (speakerNames.length() > 0) {
                for (int j = 0; j < speakerNames.length(); j++) {
                    if (speakerNames.getString(j).toLowerCase().contains(queryText)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_day, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_event_day_progress);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_event_day_recycler);
        // Requires the "fragmentNo" argument that ViewPagerAdapter.getItem sets; without arguments
        // this throws.
        fragmentNo = getArguments().getInt("fragmentNo");

        visibleEvents = new ArrayList<>();
        allEvents = new ArrayList<>();
        commonTables = new CommonTables(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares visibleEvents by reference, so later clear and add calls only need
        // refreshAdapter.
        adapter = new EventDayAdapter(visibleEvents, mainActivity,
                EventDayFragment.this, fragmentNo);
        recyclerView.setAdapter(adapter);
        setHasOptionsMenu(true);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_event_day_swipe);
        swipeRefresh.setColorSchemeColors(
                Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // Off at start; the scroll listener turns it on when the list is at the top.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    // Runs on the thread pool, so it is not queued behind other AsyncTasks. The
                    // flag makes the next onResume reload, and the spinner is hidden at once
                    // without waiting for the task.
                    new GetLastSyncTask(mainActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    AppConstant.reloadOnResume = true;
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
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

                // pull-to-refresh only while the list is scrolled to the top
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();
                // A first visible child scrolled up, for example with its top at -30, disables the
                // gesture. A top of 0 or more enables it.
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
            }
        });
        // When the flag is true, onResume (which follows onCreateView) loads instead, so loadData
        // runs only once.
        if (!AppConstant.reloadOnResume) {
            loadData();
        }
        return view;
    }

    /**
     * Rebuilds both lists for this page's date. It reads the start times, removes duplicates, and
     * then adds one header plus that slot's events for each time.
     */
    public void loadData() {
        try {
            Log.d("Called", "SetData for position" + fragmentNo);
            visibleEvents.clear();
            allEvents.clear();
            EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
            try {
                dbAdapter.open();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<Long> dates = dbAdapter.getEventDates();
            ArrayList<Long> times = new ArrayList<>();
            // Throws when there are fewer dates than fragmentNo + 1. The outer catch logs the
            // error, and the empty-view check below still runs.
            Cursor cursor = dbAdapter.getStartTimesForDate(dates.get(fragmentNo));
            // On an empty cursor, moveToFirst leaves isAfterLast true and the loop is skipped.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                times.add(cursor.getLong(0));
                cursor.moveToNext();
            }
            cursor.close();
            // LinkedHashSet drops repeats and keeps first-seen order, for example [900, 900, 1000]
            // becomes [900, 1000], so each slot gets one header.
            if(times.size()>0){
                Set<Long> setTimes = new LinkedHashSet<>(times);
                times.clear();
                times.addAll(setTimes);
            }
            for (int i = 0; i < times.size(); i++) {
                // Separate header objects for each list, each with type 0 and the slot time.
                visibleEvents.add(new EventDataItems(0, times.get(i)));
                allEvents.add(new EventDataItems(0, times.get(i)));
                Cursor eventCursor = dbAdapter.getEventsByStartTimeAndDate(times.get(i), dates.get(fragmentNo));
                eventCursor.moveToFirst();
                while (eventCursor.isAfterLast() == false) {
                    // Columns 0 to 12 are read by position and must match the column order of
                    // getEventsByStartTimeAndDate.
                    EventDataItems item = new EventDataItems();
                    item.setType(1);
                    item.setConferenceId(eventCursor.getString(0));
                    item.setId(eventCursor.getString(1));
                    item.setTitle(eventCursor.getString(2));
                    item.setAddress(eventCursor.getString(3));
                    item.setDate(eventCursor.getLong(4));
                    item.setStartTime(eventCursor.getLong(5));
                    item.setEndTime(eventCursor.getLong(6));
                    item.setNewStartTime(eventCursor.getInt(7));
                    item.setNewEndTime(eventCursor.getLong(8));
                    item.setAttending(eventCursor.getInt(9));
                    item.setStatus(eventCursor.getInt(10));
                    item.setBlocked(eventCursor.getInt(11));
                    JSONArray speakerNames = new JSONArray();
                    JSONArray speakerIds = null;
                    // "[]" means no speakers. Ids that fail to parse leave speakerIds null, and
                    // the event keeps an empty name list.
                    if (!eventCursor.getString(12).equals("[]")) {
                        try {
                            speakerIds = new JSONArray(eventCursor.getString(12));
                        } catch (Exception e) {
                        }
                        if (speakerIds != null && speakerIds.length() > 0) {
                            try {
                                for (int k = 0; k < speakerIds.length(); k++) {
                                    // Opened and closed for each id. A failure on one id stops the
                                    // remaining ids, but names already added are kept.
                                    commonTables.open();
                                    String speakerData = commonTables
                                            .getSpeakerData(speakerIds.getString(k));
                                    commonTables.close();
                                    speakerNames.put(new JSONObject(speakerData).getString("name"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Saved as a JSON string of names, for example ["A","B"], which matchesSearch
                    // parses again.
                    item.setSpeakers(speakerNames.toString());
                    // The same object goes into both lists.
                    visibleEvents.add(item);
                    allEvents.add(item);
                    eventCursor.moveToNext();
                }
                eventCursor.close();
            }
            dbAdapter.close();
            refreshAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so a partly loaded list is still shown, or the empty view
        // if nothing was added.
        if (visibleEvents.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
}
