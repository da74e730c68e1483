/*
 * Shows a searchable, pull-to-refresh list of conference members, kept in a local members table
 * and fetched as JSON from the server. When the view is created, the table's row count picks the
 * first source: a non-empty table is shown at once, and an empty one starts the GetMembers task.
 * GetMembers posts the conference id, turns the data array into MemberListItem objects and, when
 * the response flag is true, saves them to the table and reloads the list from it. Two lists are
 * kept: allItems holds every loaded member, and items holds what the adapter shows, so the search
 * box rebuilds items from allItems on every keystroke. A shared-preferences boolean records that a
 * fetch has succeeded at least once, and onCreateView checks it to decide between fetching again
 * and reading the table.
 */
package com.rallelin.wiroc.MembersArea;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.rallelin.wiroc.db.MembersDbAdapter;
import com.rallelin.wiroc.model.MemberListItem;
import com.rallelin.wiroc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MembersAreaFragment extends Fragment {
    /**
     * The visible list. This same instance is handed to MemberslistAdapter, so it is always
     * cleared and refilled in place; assigning a new list would leave the adapter drawing the old
     * one.
     */
    ArrayList<MemberListItem> items;
    /**
     * Full, unfiltered set read from the table; the search filter copies matching entries from
     * here into items.
     */
    ArrayList<MemberListItem> allItems;
    public MemberslistAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    View rootView;
    TextView emptyView;

    /**
     * True while a GetMembers background step is running; pull-to-refresh starts nothing while it
     * is set. It is written on the worker thread and in onPostExecute, and read on the main
     * thread.
     */
    private boolean loading;
    Menu menu;

    MainActivity activity;
    SearchView searchView;
    private Tracker tracker;

    /**
     * Both attach overloads lead to bindActivity; on API 23 and later the Activity overload skips
     * the call, so only this Context overload binds there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    /**
     * Keeps a typed reference only when the host is MainActivity; otherwise activity stays null,
     * and the calls below that pass activity get null.
     */
    protected void bindActivity(Context activity) {
        if (activity instanceof MainActivity) {
            this.activity = (MainActivity) activity;
        }
    }

    /**
     * Shows the notification, search and refresh actions, and wires the search box so that the
     * list filters as the user types.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;

        menu.findItem(R.id.action_notification).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_refresh).setVisible(true);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Rebuilds items from allItems on each change, using a case-insensitive substring
                // match on the name in the default locale. For example, typing "an" keeps both
                // "Anita" and "Dylan". Every string contains "", so clearing the box restores the
                // full list.
                items.clear();
                if (newText == null) {
                    items.addAll(allItems);
                } else {
                    newText = newText.toLowerCase(Locale.getDefault());
                    for (MemberListItem item : allItems) {
                        try {
                            // A null name throws a NullPointerException, which is caught below, so
                            // that member is left out and the loop goes on.
                            Log.d("Delegate Directory", item.getName());
                            if (item.getName().toLowerCase(Locale.getDefault()).contains(newText) )
                               items.add(item);
                        } catch (NullPointerException e) {
                            // Only logged; the member just does not appear in the filtered result.
                            Log.e("Adapter Filter", e.toString());
                        }
                    }
                }
                // An empty result shows the empty view, whose text showEmptyState changes to "No
                // Data Found".
                if (items.size() == 0)
                    showEmptyState(true);
                else
                    showEmptyState(false);

                // Redraws the list from the rebuilt items, which is the same list object the
                // adapter holds.
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a wrapper with the app theme, so the layout is styled by AppTheme
        // whatever theme the host activity uses.
        LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
        rootView = contextInflater.inflate(R.layout.fragment_members, container, false);
        // Without this, onCreateOptionsMenu is not called for this fragment, and the search filter
        // is never wired.
        setHasOptionsMenu(true);
        initViews();
        ConferenceApplication application = (ConferenceApplication) getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Delegate Directory");
        // Runs after initViews has already chosen a source by row count. If no fetch has ever
        // succeeded, it starts another non-replacing fetch when online; otherwise it reloads the
        // list from the table.
        if (!isFirstMemberLoad(getActivity())) {
            if (AppConstant.isNetworkAvailable(activity))
                new GetMembers(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadMembersFromDb();
        }

        return rootView;
    }

    /**
     * Binds the views, builds the adapter over the shared items list and sets up pull-to-refresh,
     * then picks the first data source from the table's row count.
     */
    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(activity).build());
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        adapter = new MemberslistAdapter(getActivity(), items, this);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts a replacing GetMembers and a last-sync task, but only when
                // online and no fetch is running. The spinner is turned off straight away because
                // GetMembers shows its own progress dialog; when offline, a no-internet message is
                // shown instead.
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    if (!loading) {
                        new GetMembers(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetLastSyncTask(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    AppConstant.showNoInternetMessage(activity);
                }
            }
        });
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        emptyView.setText("No Members Found");
        recyclerView.setAdapter(adapter);
        // A count above zero loads the list from the table; a count of zero starts a fetch that
        // keeps existing rows (replaceExisting false).
        MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int count = dbAdapter.getMemberCount();
        dbAdapter.close();
        if (count > 0)
            loadMembersFromDb();
        else if (count == 0)
            new GetMembers(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the member list off the main thread and, on success, stores it and refreshes the
     * screen. The constructor argument decides whether the delegates table is emptied before
     * saving: true from pull-to-refresh, false for first loads.
     */
    private class GetMembers extends AsyncTask<Void, Void, Void> {
        int statusCode;
        /**
         * flag mirrors the response's "flag" field and starts false, so a non-200 status or an
         * exception before it is read leaves it false.
         */
        boolean flag, replaceExisting = false;
        ArrayList<MemberListItem> fetchedItems = new ArrayList<>();
        String message = "";
        ProgressDialog dialog;

        public GetMembers(boolean reload) {
            replaceExisting = reload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MembersAreaFragment.this.getActivity(),
                    ProgressDialog.THEME_HOLO_LIGHT);
            // loading is only set in doInBackground, so for a task that is not yet running this
            // disables swipe only if another fetch is already marked as busy.
            if (loading) {
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(false);
            }

            dialog.setMessage("Please wait...");
            dialog.setIndeterminate(true);
            // The user can dismiss the dialog, but that does not cancel the task, which still runs
            // to onPostExecute.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser parser = new JSONParser(getActivity());
            loading = true;
            try {
                // The body is {"conference_id": <stored id>}. The code reads element 0 of the
                // result as the HTTP status and element 1 as the response body.
                String[] response = parser.postJson("https://api.members.example:1344/api/edirectory-list",
                        new JSONStringer().object().key("conference_id").value(UserDataPreferences.getConferenceId(getActivity())).endObject().toString());
                statusCode = Integer.parseInt(response[0]);

                // Only a 200 body is parsed; any other status leaves fetchedItems empty and flag
                // false.
                if (statusCode == 200) {
                    JSONObject mainObject = new JSONObject(response[1]);
                    if (mainObject.has("flag")) {
                        flag = mainObject.getBoolean("flag");
                    } else
                        flag = false;
                    if (mainObject.has("message")) {
                        message = mainObject.getString("message");
                    } else
                        message = "";
                    JSONArray array = mainObject.getJSONArray("data");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // Each field becomes "" when it is missing or JSON null. The whole element
                        // is also kept as JSON text, which the adapter later reads for extra
                        // fields such as reg_id and city.
                        fetchedItems.add(new MemberListItem(
                                item.has("name") ? (item.isNull("name") ? "" : item.getString("name")) : "",
                                item.has("cell") ? (item.isNull("cell") ? "" : item.getString("cell")) : "",
                                item.has("cell2") ? (item.isNull("cell2") ? "" : item.getString("cell2")) : "",
                                item.has("email") ? (item.isNull("email") ? "" : item.getString("email")) : "",
                                item.toString(),
                                item.has("image") ? (item.isNull("image") ? "" : item.getString("image")) : "",
                                item.has("id") ? (item.isNull("id") ? "" : item.getString("id")) : ""
                        ));
                    }
                }
            } catch (JSONException e) {
                // Every failure is only logged. The method still returns normally, and
                // onPostExecute acts on whatever flag and fetchedItems hold at that point.
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog.isShowing())
                    dialog.dismiss();

                // Clears the busy flag and turns pull-to-refresh back on, whatever the outcome.
                loading = false;
                swipeRefresh.setEnabled(true);
                swipeRefresh.setRefreshing(false);
                // With flag true, the preference is set, the table is emptied first when this is a
                // refresh, the fetched members are saved and the list is reloaded from the table.
                // With flag false, the current items are kept and only the list and empty views
                // are switched.
                if (flag) {
                    setFirstMemberLoad(getActivity(), true);
                    MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
                    if (replaceExisting) {
                        dbAdapter.open();
                        dbAdapter.resetTable("delegates");
                        dbAdapter.close();
                    }
                    dbAdapter.saveMembers(fetchedItems);
                    loadMembersFromDb();
                } else if (!flag) {
                    if (items.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    AppConstant.showAlert(getActivity(), "Error", "Unable to connect Server.\nPlease try after some time.");
                    if (items.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Any exception while updating the screen is logged and swallowed, so a late
                // callback cannot crash the app.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills both lists from the delegates table. getMembers is called once for each list, then the
     * adapter is notified and the list or empty view is shown.
     */
    private void loadMembersFromDb() {
        try {
            MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
            try {
                dbAdapter.open();
            } catch (Exception e) {
                e.printStackTrace();
            }
            allItems.clear();
            items.clear();
            items.addAll(dbAdapter.getMembers());
            // An empty table starts a non-replacing fetch when online; if that fetch succeeds, its
            // onPostExecute calls this method again with the saved rows.
            if (items.size() == 0) {
                if (AppConstant.isNetworkAvailable(activity))
                    new GetMembers(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            allItems.addAll(dbAdapter.getMembers());
            dbAdapter.close();
            // Must come after items is refilled, because the adapter reads the same list object.
            this.adapter.notifyDataSetChanged();
            if (items.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used by the search filter. This is the only path that changes the empty text, so it stays
     * "No Data Found" until the view is created again.
     */
    public  void showEmptyState(boolean isEmpty) {
        if (isEmpty) {
            emptyView.setText("No Data Found");
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores, in a private preferences file, whether a fetch has succeeded; commit writes
     * synchronously on the calling thread.
     */
    public static void setFirstMemberLoad(Context context, boolean status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("firstmember", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("fMemTime", status);
        editor.commit();
    }

    /**
     * Returns false when the value was never written, so a fresh install counts as having had no
     * successful fetch.
     */
    public static boolean isFirstMemberLoad(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("firstmember", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("fMemTime", false);
    }
}
