/*
 * Shows committee members as a searchable list that is read from a local database and filled from
 * the server when that database is empty. onCreateView calls initViews, which wires the list, the
 * adapter and swipe-to-refresh, then calls loadData. loadData wipes the table unless an earlier
 * fetch stored the "updated" preference, then shows cached rows or starts GetCommunity.
 * GetCommunity posts the conference id, parses the members, saves them, sets the flag and
 * redisplays the cache. Search text refilters members into displayedMembers, the list the adapter
 * shows, and a "syncBroadcast" received while resumed reruns loadData.
 */
package com.rallelin.wiroc.Community;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommitteeDbAdapter;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.model.MemberListItem;
import com.rallelin.wiroc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CommitteeFragment extends Fragment {
    private RecyclerView recyclerView;
    private CommiitteelistAdapter adapter;
    /**
     * displayedMembers is the list handed to the adapter, and members is the full cached copy that
     * search filters from. Both are only cleared and refilled, never reassigned, because the
     * adapter keeps the displayedMembers reference from initViews.
     */
    ArrayList<MemberListItem> displayedMembers, members;
    public static TextView emptyText;
    private ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    MainActivity mainActivity;
    private RecyclerView.LayoutManager layoutManager;
    private Menu optionsMenu;
    private Tracker tracker;
    CommonTables commonTables;
    SearchView searchView;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so the two calls
     * must stay paired or unregisterReceiver gets an object that was never registered.
     */
    private BroadcastReceiver syncReceiver;

    /**
     * On API 23 and later this overload records the host. The Activity overload below does so only
     * on older releases.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setMainActivity(context);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setMainActivity(activity);
        }
    }

    /**
     * Only a MainActivity host is stored. Under any other host mainActivity stays null, and
     * initViews and GetCommunity still pass it as a context.
     */
    protected void setMainActivity(Context context) {
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action string must match the one the sync code broadcasts. Priority 1000 only
        // affects ordering when the broadcast is sent as ordered.
        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        intentFilter.setPriority(1000);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a successful fetch the flag is set, so this normally redisplays the cache;
                // if the table is empty, it fetches again.
                loadData();
            }
        };

        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * commit() writes synchronously, so isCommitteeUpdated sees the new value as soon as this
     * returns.
     */
    public static void setCommitteeUpdated(Context context, boolean booleanValue) {
        SharedPreferences settings = context.getSharedPreferences("updateCommitte", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updated", booleanValue);

        editor.commit();
    }

    /**
     * Defaults to false, so before any successful fetch loadData always clears the table and
     * fetches.
     */
    public static boolean isCommitteeUpdated(Context context) {

        SharedPreferences settings = context.getSharedPreferences("updateCommitte", Context.MODE_PRIVATE);
        return settings.getBoolean("updated", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.optionsMenu = menu;
        // The update, search and rate items must already exist in the menu passed in, because
        // findItem returns null for absent ids.
        optionsMenu.findItem(R.id.update_interests).setVisible(true);
        optionsMenu.findItem(R.id.action_search).setVisible(true);
        MenuItem item = optionsMenu.findItem(R.id.action_search);
        optionsMenu.findItem(R.id.action_rate).setVisible(true);

        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The filter rebuilds displayedMembers in place so the adapter, which holds this
                // same list, sees the result on notifyDataSetChanged.
                displayedMembers.clear();

                // A null query restores every member. An empty string also matches everyone,
                // because contains("") is true.
                if (query == null) {
                    displayedMembers.addAll(members);

                } else {
                    // The query and all four fields are lowercased with the default locale. For
                    // example, "SEC" becomes "sec" and matches the designation "Secretary".
                    query = query.toLowerCase(Locale.getDefault());
                    for (MemberListItem item : members) {
                        // A member whose tested field is null throws here; it is logged and left
                        // out of the results rather than ending the loop.
                        try {
                            if (item.getName().toLowerCase(Locale.getDefault()).contains(query) || item.getCell().toLowerCase(Locale.getDefault()).contains(query) || item.getEmail().toLowerCase(Locale.getDefault()).contains(query) || item.getDesignation().toLowerCase(Locale.getDefault()).contains(query)
                                    ) {
                                displayedMembers.add(item);
                            }
                        } catch (NullPointerException npe) {
                            Log.e("Adapter Filter", npe.toString());
                        }
                    }
                }
                if (displayedMembers.size() == 0) {
                    showEmptyState(true);
                } else {
                    showEmptyState(false);
                }
                adapter.notifyDataSetChanged();
                return true;
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and search is never wired.
        setHasOptionsMenu(true);
        // Inflates through a FilterTheme wrapper so the layout's views take that theme instead of
        // the activity's.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.FilterTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = localInflater.inflate(R.layout.fragment_main, container, false);

        // Assumes the application object is a ConferenceApplication; any other class makes this
        // cast throw.
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("My Agenda Screen");
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
        // The lists must exist before the adapter is built with displayedMembers and before the
        // search listener touches them.
        displayedMembers = new ArrayList<MemberListItem>();
        members = new ArrayList<MemberListItem>();
        commonTables = new CommonTables(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.notification_list);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.emptyTextView);
        // Initial retry hint. showEmptyState later replaces it with "No Data Found", and
        // showNoDataView leaves whatever text is current.
        emptyText.setText("No Data Found.\nTap refresh to retry");
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(mainActivity).build());
        adapter = new CommiitteelistAdapter(mainActivity, displayedMembers);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Online, the spinner is switched off right after GetLastSyncTask starts, not when
                // it finishes.
                swipeRefreshLayout.setRefreshing(true);

                if (AppConstant.isNetworkAvailable(getActivity())) {


                    new GetLastSyncTask(mainActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Offline: the list is hidden and the no-data view is shown even if cached
                    // rows were on screen.
                    swipeRefreshLayout.setRefreshing(false);
                    showNoDataView();
                    AppConstant.showNoInternetMessage(mainActivity);
                }
            }
        });

        loadData();
    }

    private void loadData() {
        CommitteeDbAdapter dbAdapter = new CommitteeDbAdapter(getActivity());
        try {
            // A failed open is only printed, and the following calls still run on the adapter.
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Until a fetch has succeeded and set the flag, leftover rows are wiped, so the count
        // becomes 0 and the server fetch runs.
        if (!isCommitteeUpdated(getActivity())) {
            dbAdapter.clearTable();
        }

        int committeeCount = dbAdapter.getCommitteeCount();
        dbAdapter.close();
        // Any positive count shows the cache, and zero fetches. A negative count does neither.
        if (committeeCount > 0) {
            showCachedMembers();
        } else if (committeeCount == 0) {
            new GetCommunity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Toggles between the empty text and the list. The progress bar is left as it is.
     */
    public void showEmptyState(boolean state) {
        if (state) {
            emptyText.setText("No Data Found");
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refills both lists from the database and picks list or empty view by the result size. It
     * runs after every fetch outcome, so the screen always ends on the cached state.
     */
    private void showCachedMembers() {
        CommitteeDbAdapter dbAdapter = new CommitteeDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both lists are cleared before refilling, so repeated loads do not duplicate rows.
        members.clear();
        displayedMembers.clear();
        displayedMembers.addAll(dbAdapter.getMembers());
        members.addAll(dbAdapter.getMembers());
        // With no rows, the spinner is still hidden and the empty text shown, whatever text it
        // holds.
        if (displayedMembers.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

        dbAdapter.close();
    }

    /**
     * Hides the list and spinner without changing the empty text, so the retry hint from
     * initViews, or later text, shows.
     */
    private void showNoDataView() {
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground on a pool thread.
     * The fields below carry results between them.
     */
    private class GetCommunity extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask publishes them to the main
         * thread, and they keep their defaults (false, 0) if the request fails early.
         */
        private boolean serverFlag;
        private int responseCode;
        private ArrayList<MemberListItem> fetchedMembers = new ArrayList<MemberListItem>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            try {
                // Opened here on the main thread because doInBackground uses commonTables to reset
                // the committee table.
                commonTables.open();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(mainActivity);

            try {

                //request body
                JSONStringer jsonStringer = new JSONStringer().object()
                        .key("conference_id").value(
                                UserDataPreferences.getConferenceId(mainActivity))
                        .endObject();

                String response[] = jsonParser.postJson(
                        "https://api.conference-app.example:1344/admin/community/list", jsonStringer.toString());

                // response[0] is the HTTP status as text and response[1] the body. A non-numeric
                // status throws, is caught below, and leaves responseCode at 0.
                responseCode = Integer.valueOf(response[0]);

                //response body
                if (responseCode == 200) {
                    JSONObject jsonObject = new JSONObject(response[1]);
                    // A body without "flag" counts as false, so nothing is parsed or saved and
                    // onPostExecute shows the cache.
                    serverFlag = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;

                    if (serverFlag) {
                        fetchedMembers.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        // The stored committee table is reset before parsing starts, once the
                        // server has answered with flag true.
                        commonTables.resetTable("committee");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject member = jsonArray.getJSONObject(i);


                            // Each field that is missing or JSON null becomes "". Fields are
                            // passed in constructor order: name, cell, cell1, email, designation,
                            // image, id.
                            fetchedMembers.add(new MemberListItem(
                                    member.has("name") ? (member
                                            .isNull("name") ? "" : member
                                            .getString("name"))
                                            : "",
                                    member.has("cell") ? (member
                                            .isNull("cell") ? "" : member
                                            .getString("cell"))
                                            : "",
                                    member.has("cell1") ? (member
                                            .isNull("cell1") ? "" : member
                                            .getString("cell1"))
                                            : "",
                                    member.has("email") ? (member
                                            .isNull("email") ? "" : member
                                            .getString("email"))
                                            : "",
                                    member.has("designation") ? (member
                                            .isNull("designation") ? "" : member
                                            .getString("designation"))
                                            : "",
                                    member.has("image") ? (member
                                            .isNull("image") ? "" : member
                                            .getString("image"))
                                            : "",
                                    member.has("id") ? (member
                                            .isNull("id") ? "" : member
                                            .getString("id"))
                                            : "")

                            );

                        }
                    }


                }

            } catch (Exception e) {
                // Any network or parse error ends up here, and onPostExecute then decides from
                // whatever responseCode and serverFlag were set.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {


                progressBar.setVisibility(View.GONE);
                // Only a 200 response with flag true saves rows and sets the updated flag. Every
                // other outcome just redisplays what the database holds.
                if (responseCode == 200) {
                    if (serverFlag) {

                        CommitteeDbAdapter dbAdapter = new CommitteeDbAdapter(getActivity());
                        // Members are saved before showCachedMembers reads them back. The flag is
                        // set last so the next loadData keeps the rows.
                        dbAdapter.saveMembers(fetchedMembers);
                        dbAdapter.close();
                        showCachedMembers();
                        setCommitteeUpdated(getActivity(), true);
                    } else {
                        showCachedMembers();
                    }


                } else {
                    showCachedMembers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
