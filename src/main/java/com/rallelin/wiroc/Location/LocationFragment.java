/*
 * Reads the stored places from UserDataPreferences as a JSON array, drops a marker for each one
 * with usable coordinates, and animates the map camera between them. A marker click finds the
 * place with the same name, redraws every marker through selectPlace, and opens a contact dialog
 * whose text views send taps back to onClick. Below the map, a list of accommodation JSON strings
 * is filled either from the cached preference value or, when nothing is cached and the network is
 * up, by GetAccommodationListTask, which posts the user id and caches the reply. The latitude and
 * longitude fields are scratch values reused by every loop, while the selected and initial fields
 * hold camera targets for the navigate image. mainActivity must be bound in onAttach before
 * onCreateView runs, since preference reads, the adapter and the dialog all take it.
 */
package com.rallelin.wiroc.Location;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallelin.wiroc.AccommodationAndMeal.AccommodationAdapter;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * LocationFragment class.
 *
 * Shows the stored places on a map and lists the user's allocated accommodations.
 *
 *  @see     Fragment
 */
public class LocationFragment extends Fragment implements View.OnClickListener
{

    //global variables
    GoogleMap googleMap; //google map object
    /**
     * Coordinates stay as the strings read from JSON, and "0" or "" means the place has no
     * location. The first and initial values come only from index 0; the selected values come only
     * from a place chosen by a marker click.
     */
    private String latitude,longitude,firstLatitude,firstLongitude,firstName, selectedLatitude, selectedLongitude,selectedName,initialLatitude,initialLongitude;

    //reference to the main activity
    MainActivity mainActivity;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AccommodationAdapter accommodationAdapter;
    private ProgressBar progressBar;
    private TextView emptyTextView, nearbyTitle;
    private ImageView navigateImage;
    /**
     * Each accommodation is held as one serialized JSON object string. initViews gives this list
     * to the adapter, and the same list is passed again through setItems after loading.
     */
    private ArrayList<String> accommodations;
    /**
     * Parsed from preferences in onCreateView and parsed again in selectPlace; the marker click
     * listener reads it to match a marker title back to a place.
     */
    private JSONArray placesArray;
    private Button firstButton, secondButton, thirdButton;
    Menu menu;

    /**
     * Default constructor
     */
    public LocationFragment()
    {
        // Required empty public constructor
    }

    String defaultText="";

    /**
     * Binds the host as mainActivity when it is a MainActivity; the other overload leaves binding
     * to this one on API 23 and above.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context)
    {
        super.onAttach(context);
        bindActivity(context);

    }

    // API < 23
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity)
    {
        // The SDK check means that on API 23 and above only the Context overload binds, so the
        // reference is set once per attach.
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    protected void bindActivity(Context context)
    {
        // If the host is not a MainActivity, mainActivity stays null, and every later preference
        // read and view helper gets null.
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }



    public View onCreateView(LayoutInflater baseInflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The inflater is cloned with an AppThemeDark wrapper, so this fragment's views take that
        // theme whatever the host theme is.
        LayoutInflater inflater = baseInflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppThemeDark));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_location,container,false);
        // Without this, onCreateOptionsMenu is not called and the menu items are not toggled.
        setHasOptionsMenu(true);
        // Must run before the loading below, because it creates googleMap, the accommodations list
        // and the adapter that the loading uses.
        initViews(view);

        try
        {
            // A malformed locations string throws here, and the catch skips all markers, but the
            // accommodation loading below still runs.
            placesArray = new JSONArray(UserDataPreferences.getLocations(mainActivity));

            if (placesArray != null)
            {
                for (int i = 0; i < placesArray.length(); i++)
                {
                    JSONObject jsonObject = placesArray.getJSONObject(i);

                    // Missing key or JSON null gives "", otherwise the value as a string, so a
                    // number 59.3 becomes "59.3", matching the "0" and "" checks that follow.
                    latitude = jsonObject.has("lat") ? jsonObject.isNull("lat") ? "" : jsonObject.getString("lat") : "";
                    longitude = jsonObject.has("lng") ? jsonObject.isNull("lng") ? "" : jsonObject.getString("lng") : "";

                    // Places with "0" or empty coordinates get no marker. If that is the place at
                    // index 0, the first and initial fields stay unset.
                    if (!latitude.equals("0") && !longitude.equals("0") && !latitude.equals("") && !longitude.equals(""))
                    {
                        showLocationMarker(latitude, longitude, jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "");
                        // Only index 0 feeds the first and initial fields; initial ones become the
                        // fallback target of moveCamera.
                        if (i == 0)
                        {
                            firstLatitude = latitude;
                            firstLongitude = longitude;
                            initialLatitude = latitude;
                            initialLongitude = longitude;
                            firstName = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                        }
                    }

                    Log.d("Conference====>",""+i);
                }

                // Each showLocationMarker call moves the camera to its own place, so this last
                // call makes the first place the final view and adds a second marker there. If
                // firstLatitude is null, equals throws a NullPointerException that
                // showLocationMarker catches.
                showLocationMarker(firstLatitude,firstLongitude,firstName);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }



        // Cached accommodations win; the network is used only when nothing is cached. For example,
        // a cache of {"data":[{…},{…}]} yields two list entries.
        if(UserDataPreferences.getAccommodations(mainActivity)!=null)
        {

            try {
                JSONObject jsonObj = new JSONObject(UserDataPreferences.getAccommodations(mainActivity));
                // A missing "data" key throws, the catch leaves the list empty, and the size check
                // then shows the empty state.
                JSONArray jsonArray = jsonObj.getJSONArray("data");

                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {

                    jsonObject = jsonArray.getJSONObject(i);
                    accommodations.add(jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (accommodations.size() == 0)
                showEmptyState();
            else {
                recyclerView.setVisibility(View.VISIBLE);
                accommodationAdapter.notifyDataSetChanged();
                accommodationAdapter.setItems(accommodations);
            }
        }else {
            // With no cache and no network, the user gets the no-internet message and the empty
            // text instead of a list.
            if(AppConstant.isNetworkAvailable(mainActivity))
            {  new GetAccommodationListTask().execute();
            }else {
                AppConstant.showNoInternetMessage(mainActivity);
                showEmptyState();
            }
        }


        return view;
    }





    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu,menuInflater);
        // Kept so the fragment can reach the menu later. The meal and PDF actions are shown here
        // and the image action is hidden.
        this.menu=menu;
        MenuItem menuMeal = menu.findItem(R.id.action_meal);
        menuMeal.setVisible(true);
        MenuItem menuPdf = menu.findItem(R.id.action_pdf);
        menuPdf.setVisible(true);
        MenuItem menuImage= menu.findItem(R.id.action_image);
        menuImage.setVisible(false);

    }

    /**
     * Finds the views, takes the map from the child SupportMapFragment in fragment_location, and
     * wires the list and the click listeners; it runs once per onCreateView.
     */
    public void initViews(View view)
    {
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyTextView = (TextView) view.findViewById(R.id.empty_text_view);
        navigateImage = (ImageView) view.findViewById(R.id.navigate_image_view);
        googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();//get object from map fragment
        accommodations = new ArrayList<>();

        /* Initialize recycler view and set the adapter */

        recyclerView = (RecyclerView) view.findViewById(R.id.member_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyTextView = (TextView) view.findViewById(R.id.empty_text_view);
        // The empty text is set here but stays hidden until showEmptyState makes it visible.
        emptyTextView.setText("No Accommodation details found.");
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        // Setting the layout Manager to recycler view
        layoutManager = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(layoutManager);

        // Providing RecyclerView with a divider
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mainActivity).build());

        //Initialize Adapter class and set to the recyclerview
        accommodationAdapter=new AccommodationAdapter(accommodations, mainActivity);
        recyclerView.setAdapter(accommodationAdapter);
        // The three place buttons send clicks to onClick, which has no case for their ids, so
        // those clicks reach the default branch.
        firstButton = (Button) view.findViewById(R.id.first_place_button);
        secondButton = (Button) view.findViewById(R.id.second_place_button);
        thirdButton = (Button) view.findViewById(R.id.third_place_button);
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
        thirdButton.setOnClickListener(this);
        navigateImage.setOnClickListener(this);
        nearbyTitle = (TextView) view.findViewById(R.id.nearby_title_text_view);
    }



    /**
     * method is used for showing marker and handling marker clicks in map
     * @param latitude location latitude
     * @param longitude location longitude
     * @param name marker title
     *
     *
     * @return void
     *
     */
    public void showLocationMarker(String latitude,String longitude,String name)
    {
        try
        {
            // Only "0" is rejected here; callers filter out empty strings before calling, since
            // Double.valueOf("") throws a NumberFormatException, which this catch does not handle.
            if(!latitude.equals("0") && !longitude.equals("0"))
            {
                LatLng latLng = new LatLng(Double.valueOf(latitude),Double.valueOf(longitude));

                // Zoom 13 with tilt and bearing 0; animateCamera below moves to it over 1000 ms.
                CameraPosition cameraPosition = new CameraPosition(latLng,13,0,0);
                //positioning the camera for better view
                //Animate the change in camera view over 1 second
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1000,null);

                //adding marker on the map
                MarkerOptions marker = new MarkerOptions();

                marker.title(name);
                marker.position(latLng);
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_grey_restaurant));

                // Each call replaces the map's single click listener, so only the latest one is
                // active, but every one runs the same lookup over placesArray. Returning false
                // keeps the map's default click behaviour.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        //Find the clicked location in conference list
                        for (int i = 0; i < placesArray.length(); i++) {
                            try {
                                JSONObject jsonObject = placesArray.getJSONObject(i);
                                String placeName = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";

                                // Matching is by title, so places with duplicate names each
                                // trigger selectPlace and a dialog.
                                if (placeName.equals(marker.getTitle())) {
                                    // selectPlace clears and redraws all markers and records the
                                    // selected coordinates before the dialog opens.
                                    selectPlace(i);
                                    showPlaceDialog(jsonObject);
                                    // These write the fragment's scratch fields, which the next
                                    // selectPlace or onCreateView pass overwrites.
                                    LocationFragment.this.latitude = jsonObject.has("lat") ? jsonObject.isNull("lat") ? "" : jsonObject.getString("lat") : "";
                                    LocationFragment.this.longitude = jsonObject.has("lng") ? jsonObject.isNull("lng") ? "" : jsonObject.getString("lng") : "";

                                    if (!LocationFragment.this.latitude.equals("") && !LocationFragment.this.longitude.equals("")) {
                                    }
                                }
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
                // The marker is added after the listener is set; the listener covers every marker
                // on the map, not just this one.
                googleMap.addMarker(marker);
            }
        }catch(NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dialog text views dispatch by id to AppConstant helpers with the text they show, for
        // example the cell number passed to callNumber.
        switch (view.getId())
        {
            case R.id.navigate_image_view:
                // Moves to the selected place, or to the initial place when no marker has been
                // clicked yet, because the selected fields are still null then.
                moveCamera(selectedLatitude, selectedLongitude);
                break;
            case R.id.cell_text_view:
                AppConstant.callNumber(mainActivity, ((TextView) view).getText().toString());
                break;
            case R.id.phone_text_view:
                AppConstant.callNumber(mainActivity, ((TextView) view).getText().toString());
                break;
            case R.id.email_text_view:
                AppConstant.sendEmail(mainActivity, ((TextView) view).getText().toString());
                break;
            case R.id.location_link_text_view:
                AppConstant.openUrl(mainActivity, ((TextView) view).getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * A latitude of "0" returns without moving the camera, and parse errors are caught, so a bad
     * value leaves the camera where it is.
     */
    private void moveCamera(String latitudeString, String longitudeString) {
        //Animate the change in camera view over 1 second
        if(longitudeString !=null && longitudeString !=null ) {
            if (latitudeString.equals("0") || latitudeString.equals("0"))
                return;
            try {
                LatLng latLng = new LatLng(Double.valueOf(latitudeString), Double.valueOf(longitudeString));
                CameraPosition cameraPosition = new CameraPosition(latLng,13,0,0);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1000,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // No place selected yet: go back to the initial place
            try {
                // If the initial fields are null because place 0 had no coordinates,
                // Double.valueOf throws and the catch leaves the camera unmoved.
                LatLng latLng = new LatLng(Double.valueOf(initialLatitude), Double.valueOf(initialLongitude));
                CameraPosition cameraPosition = new CameraPosition(latLng,13,0,0);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1000,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. responseCode and success pass the worker's result to updateView.
     */
    public class GetAccommodationListTask extends AsyncTask<Void, Void, Void>
    {
        private int responseCode;
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner replaces the list only when there is nothing to show yet; otherwise the
            // existing items stay visible.
            if (accommodations.size() == 0)
            {
                recyclerView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadAccommodations(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateView(result);
        }

        protected void updateView(Void result) {
            super.onPostExecute(result);

            try {
                // The spinner is always hidden. The list is shown only for HTTP 200 with a true
                // flag and at least one item.
                progressBar.setVisibility(View.GONE);

                if (responseCode == HttpURLConnection.HTTP_OK && success) {
                    if (accommodations.size() == 0)
                        showEmptyState();
                    else {
                        recyclerView.setVisibility(View.VISIBLE);
                        accommodationAdapter.notifyDataSetChanged();
                        accommodationAdapter.setItems(accommodations);
                    }
                }else
                {
                    // On failure, items already in the list stay visible; only an empty list falls
                    // back to the empty text.
                    if (accommodations.size() == 0)
                        showEmptyState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts {"user_id": …}. Used here, result[0] is the status code as text and result[1] is
         * the response body.
         */
        protected Void loadAccommodations(Void... params) {
            JSONParser parser = new JSONParser (mainActivity);
            try {

                String result[] = parser.postJson
                        ( "https://api.example:1344/user-allocated-accommodation/list",(new JSONStringer().object()
                                        .key("user_id").value(UserDataPreferences.getUserId(mainActivity))


                                        .endObject()
                        ).toString()
                        );


                // A non-numeric status throws, the catch below handles it, and responseCode stays
                // 0, so updateView takes the failure branch.
                responseCode = Integer.valueOf (result[0]);

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    JSONObject jsonObj = new JSONObject (result[1]);

                    // A missing "flag" counts as failure, so no items are read and nothing is
                    // cached.
                    success = jsonObj.has("flag")?jsonObj.getBoolean("flag"):false;

                    if (success)
                    {


                        JSONArray jsonArray = jsonObj.getJSONArray("data");

                        // The whole reply is cached before the items are read, so the next
                        // onCreateView takes the cache path instead of the network.
                        UserDataPreferences.setAccommodations(mainActivity, jsonObj.toString());


                        JSONObject jsonObject;

                        for (int i = 0; i < jsonArray.length(); i++) {

                            jsonObject = jsonArray.getJSONObject(i);
                            // The list is filled on the worker thread; the adapter is told to
                            // refresh only later, in updateView on the UI thread.
                            accommodations.add(jsonObject.toString());
                        }
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * To show place dialog
     *
     * @return void
     */
    public void showPlaceDialog(final JSONObject jsonObject)
    {
        final Dialog dialog = new Dialog(mainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_place_dialog);
        // The width is the screen width minus 100 pixels, for example 1080 gives 980, and the
        // height wraps the content.
        dialog.getWindow().setLayout(AppConstant.getScreenWidth(mainActivity)-100, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // The views exist once setContentView has run, so the lookups work after show().
        TextView addressTextView = (TextView) dialog.findViewById(R.id.address_text_view);
        TextView cellTextView = (TextView) dialog.findViewById(R.id.cell_text_view);
        TextView phoneTextView = (TextView) dialog.findViewById(R.id.phone_text_view);
        TextView emailTextView = (TextView) dialog.findViewById(R.id.email_text_view);
        TextView locationLinkTextView = (TextView) dialog.findViewById(R.id.location_link_text_view);


        try
        {
            // Each missing or null field shows as empty text, so the dialog still opens for a
            // place with partial details.
            String address = jsonObject.has("address") ? jsonObject.isNull("address") ? "" : jsonObject.getString("address") : "";
            String cell = jsonObject.has("cell") ? jsonObject.isNull("cell") ? "" : jsonObject.getString("cell") : "";
            String phone = jsonObject.has("phone") ? jsonObject.isNull("phone") ? "" : jsonObject.getString("phone") : "";
            String email = jsonObject.has("email") ? jsonObject.isNull("email") ? "" : jsonObject.getString("email") : "";
            String link = jsonObject.has("link") ? jsonObject.isNull("link") ? "" : jsonObject.getString("link") : "";

            addressTextView.setText(address);

            cellTextView.setText(cell);

            phoneTextView.setText(phone);

            emailTextView.setText(email);

            locationLinkTextView.setText(link);

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // The fragment is the listener, so taps reach onClick, where the view id picks call, email
        // or open URL.
        cellTextView.setOnClickListener(this);
        phoneTextView.setOnClickListener(this);
        emailTextView.setOnClickListener(this);
        locationLinkTextView.setOnClickListener(this);
    }

    /**
     * To show empty state message
     *
     *
     * @return void
     */
    public void showEmptyState()
    {
        try
        {
            // Hides the list and the spinner and shows the empty message. The catch covers a call
            // made before initViews has set the views.
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }






    /**
     * Clears all markers, parses the stored places again, and redraws them. The final call moves
     * the camera to the chosen place. For example, after a click on place 2, all valid places get
     * markers, the selected fields take place 2's coordinates, and the view ends on place 2.
     */
    private void selectPlace(int place) {
        try
        {
            googleMap.clear();
            placesArray = new JSONArray(UserDataPreferences.getLocations(mainActivity));

            if (placesArray != null)
            {
                for (int i = 0; i < placesArray.length(); i++)
                {
                    JSONObject jsonObject = placesArray.getJSONObject(i);

                    latitude = jsonObject.has("lat") ? jsonObject.isNull("lat") ? "" : jsonObject.getString("lat") : "";
                    longitude = jsonObject.has("lng") ? jsonObject.isNull("lng") ? "" : jsonObject.getString("lng") : "";

                    if (!latitude.equals("0") && !longitude.equals("0") && !latitude.equals("") && !longitude.equals(""))
                    {
                        showLocationMarker(latitude, longitude, jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "");

                        // Only an index with valid coordinates can become selected; if the clicked
                        // place has none, the earlier selection stays.
                        if (i == place)
                        {
                            selectedLatitude = latitude;
                            selectedLongitude = longitude;
                            selectedName = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                            // firstName is also overwritten with the selected name; the first
                            // coordinates keep the values from onCreateView.
                            firstName = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                            // The nearby heading names the selected place, for example "Near by
                            // places of " followed by that place's name.
                            nearbyTitle.setText("Near by places of " + (jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : ""));
                        }
                    }
                }

                showLocationMarker(selectedLatitude,selectedLongitude,selectedName);
            }
        }catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
}
