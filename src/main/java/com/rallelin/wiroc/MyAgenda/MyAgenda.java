/*
 * Lists events stored in the local database as one scrolling list of date headers, each followed
 * by its events, with a toolbar search that filters by title. loadEvents fills two lists: events,
 * which is the very list handed to MyAgendaDayAdapter and what it shows, and allEvents, a full
 * copy that the search rebuilds events from. Both lists are only cleared and refilled, never
 * replaced, so the adapter keeps seeing them, and updateView refreshes the adapter and toggles the
 * empty message. fragPosition comes from the intent, goes to the adapter for its click handling,
 * and decides whether a result is set on back.
 */
package com.rallelin.wiroc.MyAgenda;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.model.EventDataItems;

import java.util.ArrayList;
import java.util.Locale;

/**
 *Class Shows the Events that the user is attending
 */
public class MyAgenda extends AppCompatActivity {

    /**
     * Public and static, set in onCreate to the most recently created instance, and cleared when
     * that instance is destroyed.
     */
    public static MyAgenda instance;

    /**
     * Results menu item, kept in a field so the search click can hide it again.
     */
    private MenuItem addItem;

    private Toolbar toolbar;

    private SearchView searchView;

    // variable hold the position ID of the fragement which request the details
    int fragPosition = -1;

    // Arraylist to hold the event details
    public ArrayList<EventDataItems> events;

    public ArrayList<EventDataItems> allEvents;

    // Widgets to show the list of events
    public MyAgendaDayAdapter dayAdapter;

    RecyclerView recyclerView;

    ProgressBar progressBar;

    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_agenda);
        // Set before setupViews, so the field already points at this activity while the list is
        // loaded.
        instance = this;
        try {
            AppConstant.initialize(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // A missing extra gives -1, the value that later makes onBackPressed set a result.
            fragPosition = getIntent().getIntExtra("fragPosition", -1);
        }catch (Exception e){
            e.printStackTrace();
        }
        // setupViews must come after fragPosition is read, because it passes fragPosition into the
        // adapter constructor; in the other order the adapter would always get -1.
        setupViews();
        setupToolbar();
    }

    /**
     * Method to initailse the widgets
     */
    private void setupViews(){
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_includeme);
        emptyText = (TextView) findViewById(R.id.empty_text_include);
        emptyText.setText("You are not attending any Agenda");
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ((RelativeLayout)findViewById(R.id.main_container)).setVisibility(View.GONE);
        // events becomes the adapter's backing list, so later code must change it in place rather
        // than assign a new list.
        events = new ArrayList<>();
        allEvents = new ArrayList<>();
        dayAdapter = new MyAgendaDayAdapter(events, this, fragPosition);
        recyclerView.setAdapter(dayAdapter);
        // The database is read synchronously on the calling thread during onCreate.
        loadEvents();
    }

    /**
     * Method load all the events which are already saved from database
     */
    public void loadEvents(){
        // Both lists are cleared, not recreated, so a reload keeps the adapter bound to the same
        // events list.
        events.clear();
        allEvents.clear();
        final EventsDbAdapter dbAdapter = new EventsDbAdapter(this);
        try {
            // If open throws, the error is only logged and the queries below still run.
            dbAdapter.open();
        }catch (Exception e){
            e.printStackTrace();
        }
        Cursor cursor;
        // Each date returned becomes one header row, followed by the events for that date.
        ArrayList<Long> headers = dbAdapter.getNotAttendingEventDates();
        for( int j = 0; j < headers.size(); j++ ){
            cursor = dbAdapter.getNotAttendingEventsForDate( headers.get(j).longValue() );
            // Header row: type 0, the date, and the number of rows the cursor holds for it; the
            // adapter hides a header whose count is 0.
            events.add( new EventDataItems(0, headers.get(j).longValue(), cursor.getCount()) );
            cursor.moveToFirst();
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body is
            // skipped and only the header is added.
            while (!cursor.isAfterLast()) {
                // Get element from cursor
                EventDataItems item = new EventDataItems();
                // Type 1 marks an event row; the adapter uses the type as its view type, and
                // search skips type 0.
                item.setType(1);
                // Column indices 0 to 11 must match the column order of the cursor returned by
                // getNotAttendingEventsForDate(long).
                item.setConferenceId(cursor.getString(0));
                item.setId(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setAddress(cursor.getString(3));
                item.setDate(cursor.getLong(4));
                item.setStartTime(cursor.getLong(5));
                item.setEndTime(cursor.getLong(6));
                item.setNewStartTime(cursor.getInt(7));
                item.setNewEndTime(cursor.getLong(8));
                item.setAttending(cursor.getInt(9));
                item.setStatus(cursor.getInt(10));
                item.setBlocked(cursor.getInt(11));
                // slotPosition is the index of the date in headers, not the list position: every
                // event under the second date gets 1.
                item.setSlotPosition(j);
                events.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Snapshot of the full list taken after loading; search filters from it, and an empty
        // query restores it.
        allEvents.addAll(events);
        dbAdapter.close();
        updateView();
    }

    /**
     * Method to update the view as per the list size
     */
    protected void updateView(){
        dayAdapter.notifyDataSetChanged();
        // Runs after both reloads and searches, so a search with no match also hides the list and
        // shows the empty message.
        if( events.size() == 0 ){
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Method to set result and finish the activity when user pressed the back button
     */
    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes
        if( fragPosition == -1 ){
            // Only set when no fragPosition extra was passed in.
            setResult(AppConstant.myAgendaResultCode);
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps a newer instance, already stored by its own onCreate, from being cleared
        // when an older one is destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Method to create the option menu of the activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_agenda, menu);
        MenuItem report = menu.findItem(R.id.action_report);
        // Report and results items are hidden, leaving only search visible.
        report.setVisible(false);
        addItem =  menu.findItem(R.id.action_results);
        MenuItem search = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        addItem.setVisible(false);
        search.setVisible(true);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search hides the results item again.
                addItem.setVisible(false);
                searchView.requestFocus();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, since the list is already filtered on every text
                // change; returning true marks the event handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d("Search Called", "---------------> List Size" + events.size());
                // events is rebuilt from allEvents on each keystroke, so both narrowing and
                // widening the query work from the full list.
                events.clear();
                if (query.length() == 0) {
                    events.addAll(allEvents);
                    Log.d("Empty Called", "--------------->");
                } else {
                    // Both the query and each title are lower-cased with the default locale: "Key"
                    // becomes "key" and matches a title "Keynote".
                    String searchString = query.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allEvents.size(); i++) {
                        try {
                            // Date headers are skipped, so a filtered list holds only event rows.
                            if (allEvents.get(i).getType() != 0) {
                                if (allEvents.get(i).getTitle().toLowerCase(Locale.getDefault()).contains(searchString)) {
                                    events.add(allEvents.get(i));
                                    Log.d("Data Added", "--------------->" + allEvents.get(i).getTitle());
                                }
                            }
                        } catch (Exception e) {
                            // An item whose title throws, such as a null title, is left out and
                            // the search continues.
                            e.printStackTrace();
                        }
                    }
                }
                updateView();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Method handles the click listener of the task bar icons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow closes the activity; unlike back, no result is set here.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to set the data to Toolbar
     */
    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.custom_appbar);

        // Without the toolbar in the layout, no action bar is set up and the up arrow never
        // appears.
        if (toolbar != null) {

            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle(AppConstant.getLabel("My Agenda", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
}
