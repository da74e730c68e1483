package com.rallelin.wiroc.MyAgenda;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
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

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.model.EventDataItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/*
 * The fragment listing the events of one agenda day,
 * grouped under their start times
 */
public class MyAgendaDayFragment extends Fragment {

	/**
	 * displayedEvents is the list the adapter was built with, so it is only cleared and refilled,
	 * never reassigned. allEvents keeps the unfiltered rows that a search filters from.
	 */
	public ArrayList<EventDataItems> displayedEvents;
	public ArrayList<EventDataItems> allEvents;
	public MyAgendaDayAdapter adapter;
	RecyclerView recyclerView;
	Menu menu;
	ProgressBar progressBar;
	TextView emptyView;
	private MyAgenda agenda;
	private SearchView searchView;
	int fragmentNumber = 0;

	/**
	 * Both onAttach overloads can run for one attach. The SDK check in onAttach(Activity) leaves
	 * the work to this overload on API 23 and above, so attachToAgenda runs once.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachToAgenda(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// From API 23 onAttach(Context) has already attached the agenda.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return;
		}

		attachToAgenda(activity);
	}

	/**
	 * Method to keep the context as the agenda
	 * when it is the main activity
	 * @param context The context in which the agenda is to be set
	 */
	protected void attachToAgenda(Context context) {
		// The cast relies on MainActivity being a MyAgenda. Any other host leaves agenda null, and
		// that null is passed on to the adapter.
		if (context instanceof MainActivity) {
			agenda = (MyAgenda) context;
		}
	}

	/**
	 * Method to display a search button on the
	 * toolbar menu displayed at the top
	 * @param menu The menu shown in the toolbar
	 * @param inflater The MenuInflater instance
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		this.menu = menu;

		// The toolbar menu is shared with the host, so this fragment hides the items it does not
		// use and shows only search.
		menu.findItem(R.id.action_toggle_fontsize).setVisible(false);
		menu.findItem(R.id.action_search).setVisible(true);
		menu.findItem(R.id.action_refresh).setVisible(false);

		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String text) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String text) {
				Log.d("Search Called", "---------------> List Size" + displayedEvents.size());
				// Filtering rebuilds the adapter's own list in place from allEvents.
				displayedEvents.clear();

				// An empty query restores every row, time headers included.
				if (text.length() == 0) {
					displayedEvents.addAll(allEvents);
					Log.d("Empty Called", "--------------->");
				} else {
					// Titles and query are lowercased with the same default locale, so matching
					// ignores case.
					String query = text.toLowerCase(Locale.getDefault());
					for (int j = 0; j < allEvents.size(); j++) {
						try {
                            // Only event rows are matched, so a filtered list has no time headers.
                            // A row whose check throws, for example one with a null title, is
                            // logged and skipped.
                            if (allEvents.get(j).getType() != 0) {
                                if (allEvents.get(j).getTitle().toLowerCase(Locale.getDefault()).contains(query)) {
                                    displayedEvents.add(allEvents.get(j));
                                    Log.d("Data Added", "--------------->" + allEvents.get(j).getTitle());
                                }
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

				updateEmptyState();
				return true;
			}
		});
	}

	/**
	 * Method called when the list has changed to refresh it
	 * and to show the empty view when no event is left
	 */
	protected void updateEmptyState() {
		// The adapter is refreshed before the choice between the list and the empty text.
		adapter.notifyDataSetChanged();

		if (displayedEvents.size() == 0) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Method to perform initializations for
	 * the view of the fragment
	 * @return The view which is already inflated from an
	 * xml resource file
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_myagenda_day, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		emptyView = (TextView) rootView.findViewById(R.id.txtEmpty);
		progressBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.list_myagenda);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		rootView.findViewById(R.id.list_view_first).setVisibility(View.GONE);

		// The arguments must carry "fragmentNo". It indexes the dates list, so fragment 2 shows
		// the third date.
		fragmentNumber = getArguments().getInt("fragmentNo");

		displayedEvents = new ArrayList<>();
		allEvents = new ArrayList<>();

		adapter = new MyAgendaDayAdapter(displayedEvents, agenda, fragmentNumber);
		recyclerView.setAdapter(adapter);

		// loadEvents fills the adapter's list and toggles the views, so it must run after both are
		// created.
		loadEvents();

		// The menu is requested last, so the search listener never sees the lists before they
		// exist.
		setHasOptionsMenu(true);

		return rootView;
	}

	/**
	 * Method to load the event data into this fragment
	 * from the events database
	 */
	public void loadEvents() {
		displayedEvents.clear();
		allEvents.clear();
		EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());

        // A failed open is only logged, and the queries below still run on the helper.
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

		final ArrayList<Long> dates = dbAdapter.getNotAttendingEventDates();

		ArrayList<Long> timeList = new ArrayList<Long>();
		try {
			// A failed query or a fragmentNumber outside the dates list is caught here. timeList
			// then stays empty and the day shows the empty text.
			Cursor filteredInfoCursor = dbAdapter.getNotAttendingStartTimesForDate(dates.get(fragmentNumber));
			filteredInfoCursor.moveToFirst();
			while (!filteredInfoCursor.isAfterLast()) {
				timeList.add(filteredInfoCursor.getLong(0));
				filteredInfoCursor.moveToNext();
			}
			filteredInfoCursor.close();

		} catch (Exception e) {
			Log.e("Error", "---------------------------->" + fragmentNumber);
		}

		// drop duplicate times, keeping their order
		if (timeList.size() > 0) {
			// LinkedHashSet keeps the first occurrence of each time in order, e.g. [540, 540, 600]
			// becomes [540, 600].
			Set<Long> set = new LinkedHashSet<Long>(timeList);
			timeList.clear();
			timeList.addAll(set);
		}

		for (int i = 0; i < timeList.size(); i++) {
			int totalPos = 0;
			Cursor cursor = dbAdapter.getNotAttendingEventsForDate(dates.get(fragmentNumber));
			// totalPos is the number of rows fetchEvents returns for the day, and it is stored on
			// the header.
			totalPos = cursor.getCount();
			// type 0 marks the time header, type 1 an event row
			displayedEvents.add(new EventDataItems(0, timeList.get(i), totalPos));
			// Headers are separate objects in each list, while the event rows below are the same
			// objects in both.
			allEvents.add(new EventDataItems(0, timeList.get(i), totalPos));
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Only the events starting at this header's time (column 5) go under it.
				if (cursor.getLong(5) != timeList.get(i)) {
					cursor.moveToNext();
					continue;
				}
				EventDataItems eventDataItems = new EventDataItems();
				eventDataItems.setType(1);
				// Column indexes 0 to 11 must match the column order of the fetchEvents cursor.
				eventDataItems.setId(cursor.getString(0));
				eventDataItems.setCode(cursor.getString(1));
				eventDataItems.setTitle(cursor.getString(2));
				eventDataItems.setAddress(cursor.getString(3));
				eventDataItems.setStartTime(cursor.getLong(4));
				eventDataItems.setEndTime(cursor.getLong(5));
				eventDataItems.setDate(cursor.getLong(6));
				eventDataItems.setNewStartTime(cursor.getInt(7));
				eventDataItems.setNewEndTime(cursor.getLong(8));
				eventDataItems.setAttending(cursor.getInt(9));
				eventDataItems.setStatus(cursor.getInt(10));
				eventDataItems.setBlocked(cursor.getInt(11));
				// slotPosition is the index of the deduplicated start time whose header this row
				// follows.
				eventDataItems.setSlotPosition(i);
				displayedEvents.add(eventDataItems);
				allEvents.add(eventDataItems);
				cursor.moveToNext();
			}
			cursor.close();
		}
		// The helper is closed only after every cursor is closed.
		dbAdapter.close();
		updateEmptyState();
	}

}
