package com.rallelin.wiroc.MyAgenda;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.rallelin.wiroc.Community.CommunityAdapter;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.PermissionUtil;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class that defines the activity that displays, in a three column grid,
 * the people who intend to attend a particular session
 */
public class SessionDisplayAttendingPeople extends AppCompatActivity {

	private RecyclerView recyclerView;
	private CommunityAdapter adapter;
	private GridLayoutManager layoutManager;
	private Toolbar toolbar;
	/**
	 * The list is handed to the adapter in setupRecyclerView and filled afterwards in place,
	 * holding each attendee as a JSON string.
	 */
	private ArrayList<String> attendees = new ArrayList<>();

	/*
     * onCreate() method to perform initializations that needs to be carried out
     * as soon as the activity is created
     *
     * @param savedInstanceState Stores the state of the activity in the case that
     *                           it needs to be recreated
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_display);

		try {
			// The toolbar label comes from AppConstant, so it is initialised first. A failure is
			// only logged.
			AppConstant.initialize(SessionDisplayAttendingPeople.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupToolbar();
		// The adapter must exist before parsing, since the loop notifies it.
		setupRecyclerView();
		try {
			// Parsing the required data from the intent
			JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("data"));

			// retrieving all attendees excluding the current user
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element must be an object with an "id". A bad element throws JSONException,
				// which ends the loop and keeps the attendees already added.
				JSONObject jb = jsonArray.getJSONObject(i);
				// The current user is left out by comparing ids as strings.
				if (!UserDataPreferences.getUserId(this).equals(jb.getString("id")))
					attendees.add(jb.toString());

				// The adapter is notified once per element, not once at the end.
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method called when an item in the toolbar menu is selected
	 *
	 * @param item The item selected from the menu
	 * @return True for a home button press or the respective parent's result of the event handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selectionResult;
		switch (item.getItemId()) {
			case android.R.id.home:
				supportFinishAfterTransition();
				selectionResult = true;
				break;
			default:
				selectionResult = super.onOptionsItemSelected(item);
				break;
		}
		return selectionResult;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 5 must match the code used when the permission was requested. Other codes go to the
		// parent.
		if (requestCode == 5) {
			// Check if the only required permission has been granted
			if (PermissionUtil.verifyPermissions(grantResults)) {
				Snackbar.make(recyclerView, "You are now able to save contact.", Snackbar.LENGTH_SHORT).show();
			} else {
				Snackbar.make(recyclerView, "You are not able to save contact.", Snackbar.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Method to setup the recycler view in this activity
	 * that displays all the required information in the
	 * activity
	 */
	private void setupRecyclerView() {
		recyclerView = (RecyclerView) findViewById(R.id.list_session_display);
		recyclerView.setHasFixedSize(true);
		// Attendees are laid out three per row.
		layoutManager = new GridLayoutManager(this, 3);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new CommunityAdapter(attendees, this, true);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * A private method to setup the toolbar for this activity
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(AppConstant.getLabel("Session", this));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}


}
