/*
 * Shows the conference's exhibitors as a searchable list in a RecyclerView hosted by MainActivity.
 * onCreateView first fills the list from the local CommonTables store. Only when that store is
 * empty and the network is up does GetExhibitorsTask post the conference id to the server, parse
 * the returned array, rewrite the "exhibitors" table and reload both lists from it. Two lists are
 * shared: allExhibitors holds the full set, and exhibitors holds the filtered subset given to the
 * adapter. The search listener rebuilds exhibitors from allExhibitors on every query. mainActivity
 * must be bound in onAttach before onCreateView, because the adapter, database and network checks
 * all use it.
 */
package com.rallelin.wiroc.Exhibitors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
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
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.model.ExhibitorsData;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ExhibitorsFragment extends Fragment {
    public RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Tracker tracker;
    /**
     * Static, so it is shared across instances and replaced each time initViews runs.
     */
    public static ExhibitorsAdapter adapter;
    /**
     * Cleared and refilled in place, never reassigned, so it stays the same list object that
     * initViews passed to the adapter.
     */
    public ArrayList<ExhibitorsData> exhibitors;
    /**
     * Full unfiltered set, refilled only from the database; searching never changes it.
     */
    ArrayList<ExhibitorsData> allExhibitors;
    SearchView searchView;
    Menu menu;
    public static TextView emptyText;
    MainActivity mainActivity;
    SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;

    /**
     * Opened and closed around each use, both in onCreateView and in the task's onPostExecute.
     */
    CommonTables commonTables;

    /**
     * Binds on every call; the Activity overload below binds again only on versions before M.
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
     * Keeps the context only when it is a MainActivity; otherwise mainActivity keeps its previous
     * value, which is null on a fresh fragment.
     */
    protected void bindActivity(Context context) {
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Store the menu to use it later
        this.menu = menu;

        // Shows the search items and hides the refresh item; on this screen a refresh comes from
        // the swipe gesture set up in initViews.
        menu.findItem(R.id.search_menu).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_refresh).setVisible(false);

        // The listener is attached each time the options menu is created.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Case-insensitive substring match on the name in the default locale: the query
                // "Med" becomes "med", which matches "Acme Medical" but not "Pharma". Unlike
                // onQueryTextChange, this path does not call updateEmptyState.
                exhibitors.clear();

                // A null query restores the full list; an empty string does too, because
                // contains("") is true for every name.
                if (query == null) {
                    exhibitors.addAll(allExhibitors);
                } else {
                    query = query.toLowerCase(Locale.getDefault());

                    for (int i = 0; i < allExhibitors.size(); i++) {
                        if (allExhibitors.get(i).getName().toLowerCase(Locale.getDefault()).contains(query)) {
                            exhibitors.add(allExhibitors.get(i));
                        }
                    }
                }

                showList();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Runs on every keystroke with the same filter as submit.
                exhibitors.clear();

                if (query == null) {
                    exhibitors.addAll(allExhibitors);
                } else {
                    query = query.toLowerCase(Locale.getDefault());

                    for (int i = 0; i < allExhibitors.size(); i++) {
                        if (allExhibitors.get(i).getName().toLowerCase(Locale.getDefault()).contains(query)) {
                            exhibitors.add(allExhibitors.get(i));
                        }
                    }
                }

                // Sets the visibility of the list and the empty message from the filtered size
                // before the adapter is refreshed.
                updateEmptyState();

                showList();

                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        // Inflates through a themed clone of the inflater, so the layout uses AppTheme_NoActionBar
        // whatever the activity's theme is.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_NoActionBar));
        View layout = localInflater.inflate(R.layout.fragment_exhibitors, container, false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Exhibitors");
        // Must run before the lists are filled, because it creates both lists and the adapter.
        initViews(layout);


        // A failure to open is only logged, and the read below still runs.
        commonTables = new CommonTables(mainActivity);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        exhibitors.addAll(commonTables.getExhibitors());
        // Copies the loaded rows so that later searches can rebuild from the full set.
        allExhibitors.addAll(exhibitors);
        commonTables.close();

        // The server is contacted here only when the cache is empty; after that, swipe-to-refresh
        // is the only way to fetch again.
        if (exhibitors.size() > 0) {
            showList();
        } else {
            if (AppConstant.isNetworkAvailable(mainActivity)) {
                // THREAD_POOL_EXECUTOR lets both tasks run in parallel instead of queuing on
                // AsyncTask's serial default executor.
                new GetExhibitorsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new GetLastSyncTask(mainActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                AppConstant.showNoInternetMessage(mainActivity);
            }
        }

        return layout;
    }

    /**
     * Initialize Views
     */
    private void initViews(View v) {
        // Both lists are created here, which onCreateView depends on.
        exhibitors = new ArrayList<>();
        allExhibitors = new ArrayList<>();
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        emptyText = (TextView) v.findViewById(R.id.error_msg);
        emptyText.setText("No Data Found.\nTap refresh to retry");
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(layoutManager);

        // Receives the same exhibitors list object that the filters and the fetch refill.
        adapter = new ExhibitorsAdapter(exhibitors, mainActivity, ExhibitorsFragment.this);
        recyclerView.setAdapter(adapter);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swager_lay);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,
                Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    new GetExhibitorsTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // The spinner is cleared as soon as the task starts; loading then shows
                    // through progressBar in the task's onPreExecute.
                    swipeRefresh.setRefreshing(false);

                    // Uses the two-argument constructor with plain execute, so it runs on the
                    // serial default executor.
                    new GetLastSyncTask(getActivity(), false).execute();
                } else {
                    swipeRefresh.setRefreshing(false);
                    AppConstant.showNoInternetMessage(mainActivity);
                }

            }
        });
    }


    /**
     * Hides the list and shows the empty message
     */
    public void showEmptyState() {
        // Also hides progressBar, because it is called when a fetch ends with no rows.
        recyclerView.setVisibility(View.GONE);

        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hands the current exhibitors to the adapter
     */
    public void showList() {
        // Changes only the list's visibility; the empty message is toggled by updateEmptyState or
        // showEmptyState.
        recyclerView.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();
        adapter.updateList(exhibitors);

    }

    /**
     * Shows either the list or the empty message, depending on the filtered exhibitors
     */
    public void updateEmptyState() {
        // Checks the filtered list, so a search with no match shows the message even when
        // allExhibitors has rows.
        if (exhibitors.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the exhibitors from the server and stores them in the local table
     */
    private class GetExhibitorsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false unless the response carries "flag" true, so a 200 response without that key
         * yields no rows.
         */
        private boolean success;
        private int responseCode;
        /**
         * Shadows the fragment's field. It is filled on the background thread and read only in
         * onPostExecute, so the fragment's own lists are changed only on the UI thread.
         */
        ArrayList<ExhibitorsData> exhibitors = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and the empty message while the request runs.
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            JSONParser jsonParser = new JSONParser(mainActivity);

            String url = "https://api.conference-backend.example:1344/admin/product/list";
            try {
                // The request body is a single object, {"conference_id": <stored id>}.
                JSONStringer request = new JSONStringer().object().key("conference_id")
                        .value(UserDataPreferences.getConferenceId(mainActivity)).endObject();

                // result[0] is the response code, result[1] the response body
                String[] result = jsonParser.postJson(url, request.toString());

                // A missing or non-numeric code throws here and is caught below, leaving the list
                // empty.
                responseCode = Integer.valueOf(result[0]);

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    JSONObject jobj = new JSONObject(result[1]);

                    if (jobj.has("flag")) {

                        success = jobj.getBoolean("flag");
                    }

                    if (success) {

                        JSONArray jArray = jobj.getJSONArray("data");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject productJson = jArray.getJSONObject(i);
                            // Each field defaults to an empty string when its key is absent; id
                            // and product_id are both read from "id".
                            String productname ="", description="",url_link="",product_id="",id="", images="";
                            if (productJson.has("name"))
                                productname = productJson.getString("name");
                            if (productJson.has("desc"))
                                description = productJson.getString("desc");
                            if (productJson.has("url"))
                                url_link = productJson.getString("url");
                            if (productJson.has("id"))
                                product_id = productJson.getString("id");
                            if (productJson.has("id"))
                                id = productJson.getString("id");
                            try
                            {
                                // Images are kept as the JSON array's text; if reading fails, for
                                // example when "images" is not an array, the value falls back to
                                // an empty string.
                                if (productJson.has("images"))
                                    images = productJson.getJSONArray("images").toString();
                                else
                                    images = "";
                            }catch (Exception e){
                                e.printStackTrace();
                                images = "";
                            }

                            exhibitors.add(new ExhibitorsData(id, productname, description, images, product_id, url_link));
                        }
                    }

                }


            } catch (Exception e) {
                // Items parsed before the exception stay in the list, and onPostExecute still
                // stores them.
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread after doInBackground.
            progressBar.setVisibility(View.GONE);

            try {
                commonTables.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // An empty result leaves the stored table untouched and only shows the empty message.
            if (exhibitors.size() == 0) {
                showEmptyState();
            } else {
                // The table is cleared before inserting, so a repeat fetch does not duplicate
                // rows; the parsed id is not passed to insertExhibitor.
                commonTables.resetTable("exhibitors");
                for (int i = 0; i < exhibitors.size(); i++) {
                    commonTables.insertExhibitor(
                            exhibitors.get(i).getName(),
                            exhibitors.get(i).getDescription(),
                            exhibitors.get(i).getImages(),
                            exhibitors.get(i).getProductId(),
                            exhibitors.get(i).getUrl()
                    );
                }

                // Reloads from the database rather than using the parsed objects, so the display
                // matches the stored rows; any active search filter is dropped.
                ExhibitorsFragment.this.exhibitors.clear();
                ExhibitorsFragment.this.exhibitors.addAll(commonTables.getExhibitors());
                allExhibitors.clear();
                allExhibitors.addAll(ExhibitorsFragment.this.exhibitors);

                showList();
            }

            // Closed on both branches, after the table has been read.
            commonTables.close();
        }
    }
}
