/*
 * Shows one agenda session read from the local events database: its details, speakers, floor-plan
 * entry, attend toggle, a Q&A entry, rating and comment dialogs, and the attendees who also appear
 * in the phone's contacts. onCreate reads the intent extras, sets up the toolbar and the optional
 * reveal animation, and binds the views; loadEventDetails then fills them from the event row and
 * starts the background rating and attendee tasks. Attendance changes are written through
 * EventsDbAdapter, conflicting sessions are re-flagged, and the shared day fragments or MyAgenda
 * list are reloaded. While the activity is resumed, a broadcast receiver re-checks Q&A visibility.
 * Comments are fetched page by page into commentList, which the comments dialog, its scroll
 * listener and GetCommentListTask all share.
 */
package com.rallelin.wiroc.MyAgenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.AsyncTask.GetRatingSpeakerDetail;
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.Events.WillAttendTask;
import com.rallelin.wiroc.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Speakers.SpeakerProfile;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.customcontroll.RevealBackgroundView;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;
import com.rallelin.wiroc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One onClick switch serves every clickable view registered in setupViews and bindEventDetails;
 * the reveal listener tells the activity when the entry animation has finished so the content can
 * fade in.
 */
public class SessionActivity extends AppCompatActivity implements View.OnClickListener,
        RevealBackgroundView.OnStateChangeListener {

    /**
     * Covers the content while the entry reveal runs, and is set to GONE once it finishes or when
     * no reveal is used.
     */
    private RevealBackgroundView revealBackground;

    /**
     * Taken from the application in onCreate; each handled click in onClick sends an analytics
     * event through it before acting.
     */
    private Tracker tracker;

    private Toolbar toolbar;
    /**
     * Bound in setupViews; bindEventDetails and the attendee code fill them. attendingText carries
     * the attendee summary that both showAttendees and updateAttendButton rewrite.
     */
    private TextView eventTitle, subtitleText, statusText, venueText, dateText, timeText, attendText,
            viewAllButton, hostText, capacityText, headerText, descriptionShort, descriptionFull,
            websiteLink, attendingText, attendingHeading, noAttendeesText;

    private Button descriptionToggle;

    private RelativeLayout attendingSection;

    /**
     * questionLayout is the Q&A entry whose visibility refreshEventState controls; attendLayout is
     * hidden when the event row does not allow attending.
     */
    private LinearLayout attendLayout, floorPlanLayout, detailsLayout, commentLayout, attendeesLayout,questionLayout;
    private ImageView attendIcon, infoIcon, calendarIcon, rateIcon;
    /**
     * loadingBar belongs to the attendee section; commentLoadingBar is bound only when the
     * comments dialog is first built.
     */
    private ProgressBar loadingBar,commentLoadingBar;
    private CardView speakersCard, attendingCard, descriptionCard, websiteCard;
    /**
     * speakers holds the speaker ids parsed from the event row; speakersLayout receives one
     * inflated cell per id that resolves in CommonTables.
     */
    private JSONArray speakers; LinearLayout speakersLayout;
    /**
     * Key for the event row, the rating and comment requests, the attendee list URL and the Q&A
     * category match.
     */
    private String eventId;
    private ImageButton ratingButton;

    private Dialog ratingDialog, commentsDialog;
    private RatingBar ratingBar, avgRatingBar;
    /**
     * Number of listed attendees other than the current user, as worked out by showAttendees;
     * updateAttendButton uses it to word the summary after a toggle.
     */
    private int attendingCount;
    private RecyclerView commentsRecycler;
    private RecyclerView.LayoutManager commentsLayoutManager;
    private CommentReviewAdapter commentsAdapter;
    /**
     * Comment JSON strings backing commentsAdapter. It is created once with the comments dialog
     * and cleared before page 1 is reloaded, so the same list object stays attached to the
     * adapter.
     */
    private ArrayList<String> commentList;
    private ImageView closeIcon;
    /**
     * Parsed body of the last attendee-list response, written on the background thread of
     * getAttendingPeople.
     */
    private JSONObject attendingResponse;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Set before a scroll-triggered page load and cleared in onPostExecute, so repeated scroll
     * events do not start overlapping loads of the same page.
     */
    private boolean isLoadingComments;
    private TextView emptyCommentsText, avgRatingText;
    private FrameLayout commentsFrame;
    /**
     * Venue address id from the event row; countLayoutsForAddress matches it against the stored
     * locations, and FloorPlan receives it as an extra.
     */
    private String addressId;
    private String websiteUrl;

	/**
	 * A new receiver is made in every onResume and unregistered in onPause, so it only receives
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver receiver;
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; since onPause always follows onResume, the
		// receiver being removed is the one registered last.
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Matches the "qaBroadcast" action; the priority only orders delivery when the broadcast
		// is sent as an ordered broadcast.
		IntentFilter filter = new IntentFilter("qaBroadcast" );
		filter.setPriority(1000);
 		 
		receiver = new BroadcastReceiver() {
			 @Override
			 public void onReceive(Context context, Intent intent) 
			 {
				 // Re-runs the category scan so the Q&A entry appears or disappears while the
				 // screen stays open.
				 refreshEventState();
			 }
		
	    };
	    
	    this.registerReceiver(receiver, filter);
	}
	
    /**
     * Packs the extras onCreate reads back. A null revealStartLocation makes onCreate hide the
     * reveal view; isMyAgenda and fragPosition choose which list is reloaded after an attend
     * toggle in onClick.
     */
    public static void launch(int[] revealStartLocation, Activity activity, String eventId, int position, int fragPosition, boolean isMyAgenda) {
        Intent intent = new Intent(activity, SessionActivity.class);
        intent.putExtra("reveal_start_location", revealStartLocation);
        intent.putExtra("eventId", eventId);
        intent.putExtra("position", position);
        intent.putExtra("fragPosition", fragPosition);
        intent.putExtra("isMyAgenda", isMyAgenda);
        activity.startActivity(intent);
    }

    /**
     * On a fresh start the reveal waits for the first pre-draw, when the view has its size, and
     * starts from the given point. After recreation (non-null saved state) it jumps to its
     * finished state so the animation does not replay.
     */
    private void setupRevealAnimation(Bundle savedInstanceState) {
        revealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            final int[] location = getIntent().getIntArrayExtra("reveal_start_location");
            revealBackground.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener first makes the reveal start only once;
                            // returning true lets this frame draw.
                            revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            revealBackground.startFromLocation(location);
                            return true;
                        }
                    });
        } else {
            revealBackground.showFinished();
        }
    }

    /**
     * Called by the reveal view; on STATE_FINISHED the reveal is taken out of the layout and the
     * content overlay gets the fade-in animation loaded in setupViews.
     */
    @Override
    public void onStateChange(int state) {
        if (RevealBackgroundView.STATE_FINISHED == state) {
            revealBackground.setVisibility(View.GONE);
            overlayLayout.setAnimation(fadeAnimation);
        }
    }

    /**
     * position and fragPosition come from the launch extras. startTime, endTime and eventDate come
     * from the event row and feed both the status text and the conflict lookup in attendEvent.
     */
    int position, fragPosition;
    long startTime, endTime, eventDate;
    ViewTreeObserver layoutObserver;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The order matters: setupViews must bind every view before loadEventDetails writes into them,
     * and isMyAgenda is read before any click can reach onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        eventId = getIntent().getStringExtra("eventId");
        Log.d("Event Id","--->"+ eventId);
        position = getIntent().getIntExtra("position", 0);
        fragPosition = getIntent().getIntExtra("fragPosition", 0);
        setupToolbar();

        revealBackground = (RevealBackgroundView) findViewById(R.id.revealBackgroundView);
        // The reveal is used only on Lollipop or later and only when a start location was passed;
        // otherwise its view is hidden so the content shows at once.
        if (AppConstant.isLollipopOrLater()) {
            if (getIntent().getIntArrayExtra("reveal_start_location") != null) {
                setupRevealAnimation(savedInstanceState);
            }
            else{
                revealBackground.setVisibility(View.GONE);
            }
        }
        else {
            revealBackground.setVisibility(View.GONE);
        }
		// A failure in AppConstant.initialize is logged, and setup carries on.
		try {
			AppConstant.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
        setupViews();

        try {
            isMyAgenda = getIntent().getBooleanExtra("isMyAgenda", false);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

       // Reads the event row synchronously, then starts the rating and attendee network tasks.
       loadEventDetails();

        viewAllButton.setOnClickListener(this);


		tracker = ((ConferenceApplication) this.getApplication())
				.getTracker();
		tracker.setScreenName("Event Detail");

    }

    /**
     * The home (up) arrow finishes this activity and returns to whichever screen launched it,
     * instead of navigating to a declared parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);

    }

    private FrameLayout overlayLayout;
    private Animation fadeAnimation;
    /**
     * Looks up every view, routes their clicks to this activity's onClick, and ends with one
     * refreshEventState call so the Q&A entry is correct before the first broadcast arrives.
     */
    private void setupViews(){
        Log.d("Session Activity", "" + AppConstant.dayFragments.size());
        ratingButton = (ImageButton) findViewById(R.id.rateButton);
        questionLayout= (LinearLayout) findViewById(R.id.qaLayout);
        speakersCard = (CardView) findViewById(R.id.speakersCard);
        attendingCard = (CardView) findViewById(R.id.attendingCard);
        descriptionCard = (CardView) findViewById(R.id.descriptionCard);
        websiteCard = (CardView) findViewById(R.id.websiteCard);
        descriptionToggle = (Button) findViewById(R.id.descriptionToggle);
        descriptionFull = (TextView) findViewById(R.id.descriptionFull);
        descriptionShort = (TextView) findViewById(R.id.descriptionShort);
        websiteLink = (TextView) findViewById(R.id.websiteLink);
        speakersLayout = (LinearLayout) findViewById(R.id.speakersLayout);
        eventTitle = (TextView) findViewById(R.id.eventTitle);
        subtitleText = (TextView) findViewById(R.id.subtitleText);
        statusText = (TextView) findViewById(R.id.statusText);
        venueText = (TextView) findViewById(R.id.venueText);
        dateText = (TextView) findViewById(R.id.dateText);
        timeText = (TextView) findViewById(R.id.timeText);
        attendingHeading = (TextView) findViewById(R.id.attendingHeading);
        viewAllButton = (TextView) findViewById(R.id.viewAllButton);
        attendText = (TextView) findViewById(R.id.attendText);
        hostText = (TextView) findViewById(R.id.hostText);
        capacityText = (TextView) findViewById(R.id.cpText);
        headerText = (TextView) findViewById(R.id.headertext);
        attendingText = (TextView) findViewById(R.id.attendingText);
        divider = findViewById(R.id.divider);
        attendeesLayout = (LinearLayout) findViewById(R.id.attendeesLayout);


        attendLayout = (LinearLayout) findViewById(R.id.attendLayout);
        floorPlanLayout = (LinearLayout) findViewById(R.id.floorPlanLayout);
        detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
        commentLayout = (LinearLayout) findViewById(R.id.commentLayout);


        attendIcon = (ImageView) findViewById(R.id.attendIcon);
        infoIcon = (ImageView) findViewById(R.id.infoIcon);
        calendarIcon = (ImageView) findViewById(R.id.calendarIcon);
        rateIcon = (ImageView) findViewById(R.id.rateIcon);
        loadingBar = (ProgressBar) findViewById(R.id.loadingbar);
        noAttendeesText = (TextView) findViewById(R.id.noAvailableText);
        attendingSection = (RelativeLayout) findViewById(R.id.attendingSection);

        calendarIcon.setOnClickListener(this);
        attendLayout.setOnClickListener(this);
        floorPlanLayout.setOnClickListener(this);
        detailsLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        ratingButton.setOnClickListener(this);
        descriptionToggle.setOnClickListener(this);
        ratingButton.setImageResource(R.drawable.ic_rating_white);

        // Loaded here but applied to the overlay only in onStateChange, once the reveal has
        // finished.
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        overlayLayout = (FrameLayout) findViewById(R.id.container1);

        questionLayout.setOnClickListener(this);
        refreshEventState();
    }

    /**
     * Category id (column 4 of the categories row) of the last active category matched for this
     * event; the Q&A click passes it to QuestionAnswerActivity. It stays empty until a match is
     * found.
     */
    private String questionCategoryId = "";

    // Shows the Q&A entry when a question category for this event is currently active.
    private void refreshEventState() {
        // If opening fails the exception is only logged, and the query below still runs.
        CommonTables commonTables = new CommonTables(SessionActivity.this);

        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Column 0 of each row holds the category as JSON, column 2 the flag tested below, and
        // column 4 the category id kept for the Q&A screen.
        Cursor cursor = commonTables.getCategories();
        // With no rows at all the entry is hidden. With rows present, only rows for this event
        // change visibility, and the last matching row in cursor order decides.
        if(cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // A row whose JSON does not parse is logged and skipped.
                    JSONObject questionObj = null;
                    try {

                        questionObj = new JSONObject(cursor.getString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (questionObj != null) {

                        try {

                            // An answered category hides the entry of its own session only.
                            if(cursor.getInt(2) == 1 && questionObj.optString("event_id").equals(eventId)){
                                setQuestionVisible(false);
                                // Inside a do-while, continue jumps to the loop condition, so
                                // moveToNext still runs and the scan goes on with the next row.
                                continue;
                            }

                            // Rows without an event_id cannot belong to any session and are
                            // skipped.
                            if (!questionObj.has("event_id")) {
                                continue;
                            }

                            if (questionObj.getString("event_id").equals(eventId)) {

                                // allow_date_time counts as false when the key is missing or null,
                                // and only a true value turns on the time-window check.
                                boolean allow_date_time = false;

                                if (questionObj.has("allow_date_time")) {
                                    if (questionObj.isNull("allow_date_time")) {
                                        allow_date_time = false;
                                    } else {
                                        allow_date_time = questionObj.getBoolean("allow_date_time");
                                    }
                                } else {
                                    allow_date_time = false;
                                }

                                // Three modes follow. With neither custom flag set, the scheduled
                                // start_time/end_time window applies (or, without allow_date_time,
                                // the entry always shows). is_custom_deactive hides it. Otherwise
                                // is_custom_active holds and the activation_time/deactivation_time
                                // window applies. A missing flag makes getBoolean throw, and the
                                // catch below skips the row.
                                if (!questionObj.getBoolean("is_custom_active") && !questionObj.getBoolean("is_custom_deactive")) {

                                    if(allow_date_time ){

                                        long startTime = 0;

                                        try{
                                            // Times arrive as strings and are compared with
                                            // System.currentTimeMillis, so they must be epoch
                                            // milliseconds. A missing or unparseable value becomes
                                            // 0.
                                            startTime = questionObj.has("start_time") ? Long.valueOf(questionObj.getString("start_time"))  : 0;
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }

                                        long endTime = 0;

                                        try{
                                            endTime =  questionObj.has("end_time") ? Long.valueOf(questionObj.getString("end_time")) : 0;
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }

                                        // Both ends are inclusive. For example start 1000, end
                                        // 5000: now 5000 shows the entry, now 5001 does not. A
                                        // defaulted end of 0 never passes, since now is always
                                        // greater than 0.
                                        if(startTime <=System.currentTimeMillis() && endTime>=System.currentTimeMillis()){
                                            setQuestionVisible(true);
                                            questionCategoryId =  cursor.getString(4);
                                        }

                                    }
                                    else{
                                        setQuestionVisible(true);
                                        questionCategoryId =  cursor.getString(4);
                                    }

                                }
                                else if (questionObj.getBoolean("is_custom_deactive")){
                                    setQuestionVisible(false);
                                }
                                else{

                                    if(allow_date_time ){

                                        long startTime = 0;

                                        try{
                                            // Same window test as the scheduled branch, but with
                                            // the custom activation and deactivation keys.
                                            startTime = questionObj.has("activation_time") ? Long.valueOf(questionObj.getString("activation_time"))  : 0;
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }

                                        long endTime = 0;

                                        try{
                                            endTime =  questionObj.has("deactivation_time") ? Long.valueOf(questionObj.getString("deactivation_time")) : 0;
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                        Log.d("Start Time ", "--->"+startTime);
                                        Log.d("End Time","---> "+endTime);
                                        // Inclusive on both ends; with start 0 and end 0 the test
                                        // is 0 <= now (true) and 0 >= now (false), so the entry is
                                        // not shown.
                                        if(startTime <=System.currentTimeMillis() && endTime>=System.currentTimeMillis()){
                                            setQuestionVisible(true);
                                            questionCategoryId =  cursor.getString(4) ;
                                        }

                                    }
                                    else{
                                        setQuestionVisible(true);
                                        questionCategoryId =  cursor.getString(4);
                                    }

                                }

                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }

                while (cursor.moveToNext());

                // The cursor and the tables are closed here only when moveToFirst succeeded.
                cursor.close();

                commonTables.close();

            }
        } else {
            setQuestionVisible(false);
            cursor.close();
            commonTables.close();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden entry takes no space in the action row.
     */
    private void setQuestionVisible(boolean state){
        if (state){
            questionLayout.setVisibility(View.VISIBLE);
        }
        else{
            questionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For each speaker id, the full speaker JSON is read from CommonTables, a speaker_cell is
     * inflated and filled, and the cell is appended to speakersLayout. An empty array leaves the
     * card as bindEventDetails set it.
     */
    private void showSpeakers(JSONArray speakers) {
        if (speakers.length() > 0) {
            final CommonTables commonTables = new CommonTables(SessionActivity.this);
            try {
                commonTables.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < speakers.length(); i++) {
                try {
                    speakersCard.setVisibility(View.VISIBLE);
                    // getSpeakerData returns a JSON string; if it is null or malformed the
                    // constructor throws, and that speaker is skipped while the loop continues.
                    final JSONObject speaker = new JSONObject(commonTables.getSpeakerData(speakers.getString(i)));
                    Log.d("item Data------------->", "" + speaker.toString());
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final LinearLayout speakerCell = (LinearLayout) inflater.inflate(R.layout.speaker_cell, null);
                    // The id and the image tag are the loop index, so each cell in the layout has
                    // a distinct id.
                    speakerCell.setId(i);
                    final ImageView imageView = (ImageView) speakerCell.findViewById(R.id.speakerImage);
                    final TextView speakerName = (TextView) speakerCell.findViewById(R.id.speakerName);
                    TextView designation = (TextView) speakerCell.findViewById(R.id.speakerDirection);
                    View divider = speakerCell.findViewById(R.id.divider);
                    String name = (speaker.has("name")) ? speaker.getString("name") : "";
                    speakerName.setText(name);
                    String designationName = (speaker.has("designation")) ? speaker.getString("designation") : "";
                    designation.setText(designationName);
                    String image = speaker.has("image") ? speaker.getString("image") : "";
                    loadImage(image, imageView);
                    imageView.setTag(i);
                    speakersLayout.addView(speakerCell);
                    // Opens SpeakerProfile with this speaker's JSON. On Lollipop or later it is a
                    // shared-element transition from the image, named "speakerImg", which the
                    // target layout must use for the animation to match.
                    speakerCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent speakerDetail = new Intent(SessionActivity.this, SpeakerProfile.class);
                            speakerDetail.putExtra("profile", speaker.toString());
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(SessionActivity.this, imageView, "speakerImg");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                startActivity(speakerDetail, options.toBundle());
                            else
                                startActivity(speakerDetail);
                        }
                    });
                    // The last cell drops its divider so the list does not end on a separator
                    // line.
                    if (i == speakers.length() - 1) {
                        divider.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            commonTables.close();
        }
    }

    /**
     * Receives the attendee list already filtered to the phone's contacts; it sets the summary
     * wording and attendingCount, then adds a cell for each attendee other than the current user
     * until the row is full.
     */
    private void showAttendees(JSONArray attendingPeople) {
        if (attendingPeople != null) {
            try {
        if(attendingPeople.length() > 0) {
			// How many 120dp cells fit across the screen after a 10dp margin, using integer
			// division. For example 1080px at density 3: (1080 - 30) / 360 = 2.
			int displayLimit = (AppConstant.getScreenWidth(this) - AppConstant.dpToPx(10)) / AppConstant.dpToPx(120);
            attendingText.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the heading's space so the summary text does not shift the layout.
            attendingHeading.setVisibility(View.INVISIBLE);
                // A one-entry list holding the current user gives the "only you" wording and a
                // count of 0.
                if (attendingPeople.length() == 1 && attendingPeople.getJSONObject(0).getString("id").equals(UserDataPreferences.getUserId(SessionActivity.this))) {
                    attendingText.setText("Only you are attending.");
                    attendingCount = 0;
                } else {
					if (attendingPeople.length() == 1) {
						attendingText.setText("1 attending.");
						attendingCount = 1;
					} else {
						attendingText.setText(attendingPeople.length()
								+ " attending.");
						attendingCount = attendingPeople.length();
                        attendingCount = attendingPeople.length();
					}
                    attendingSection.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < attendingPeople.length(); i++) {
                        try {
                            JSONObject jsonObject = attendingPeople.getJSONObject(i);
                            // The current user gets no cell; their presence only changes the
                            // summary. For example [me, A, B] gives "You and 2 other attending."
                            // and a count of 2.
                            if (!UserDataPreferences.getUserId(SessionActivity.this).equals(jsonObject.getString("id"))) {
                                // The loop index also counts the current user's entry. With
                                // displayLimit 2, cells are added for indices up to 2; the first
                                // other attendee at index 3 shows "view all" and the divider and
                                // ends the method.
                                if (i > displayLimit) {
                                    viewAllButton.setVisibility(View.VISIBLE);
                                    divider.setVisibility(View.VISIBLE);
                                    Log.d("i", "" + i);
                                    return;
                                } else {
                                    LinearLayout attendeeCell = (LinearLayout) inflater.inflate(R.layout.attendee_cell, null);
                                    attendeeCell.setId(i);
                                    ImageView attendeeImage = (ImageView) attendeeCell.findViewById(R.id.attendeeImage);
                                    TextView attendeeName = (TextView) attendeeCell.findViewById(R.id.attendeeName);
                                    String image = (jsonObject.has("image")) ? jsonObject.getString("image") : "";
                                    String name = (jsonObject.has("name")) ? jsonObject.getString("name") : "";
                                    attendeeName.setText(name);
                                    loadImage(image, attendeeImage);
                                    attendeeImage.setTag(i);
                                    attendeesLayout.addView(attendeeCell);
                                }
                            } else {
                                attendingText.setText("You and " + (attendingPeople.length() - 1) + " other attending.");
                                attendingCount = attendingPeople.length() - 1;
                            }
                        } catch (JSONException e) {
                            // A malformed entry hides the whole attendee card and shows the
                            // no-attendees text, while the loop goes on.
                            e.printStackTrace();
                            noAttendeesText.setVisibility(View.VISIBLE);
                            attendingCard.setVisibility(View.GONE);
                        }
                    }
                }
        }
        else {
            // An empty filtered list shows the no-attendees text instead of the card.
            noAttendeesText.setVisibility(View.VISIBLE);
            attendingCard.setVisibility(View.GONE);
        }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // A null list hides the card but keeps the section visible so the no-attendees text
            // can show.
            attendingCard.setVisibility(View.GONE);
            attendingSection.setVisibility(View.VISIBLE);
            noAttendeesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toolbar is optional in the layout; when present it becomes the action bar, with a label
     * from AppConstant and an up arrow handled in onOptionsItemSelected.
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

    /**
     * Fills the views from the first row. Columns used: 2 title, 3 date, 4 start, 5 end, 6
     * description, 8 venue, 9 speaker ids as JSON, 13 active flag, 14 attend permission, 15 attend
     * flag, 18 website, 19 address id. It closes the cursor when done.
     */
    private void bindEventDetails(Cursor cursor) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            eventTitle.setText(cursor.getString(2));
            subtitleText.setVisibility(View.GONE);
            venueText.setText(cursor.getString(8));

            eventDate = cursor.getLong(3);
            startTime = cursor.getLong(4);
            endTime = cursor.getLong(5);
            // Column 13 equal to 0 shows "Canceled"; otherwise the status comes from comparing the
            // current time with the start and end times.
            if(cursor.getInt(13)==0){
            	statusText.setText("Canceled");
			}
			else{
            // For example start 10:00, end 11:00: at 9:30 it reads "Not yet Started", at 10:30
            // "Started" in the accent colour, and at 11:30 "Completed".
            if (AppConstant.getCurrentTime() < startTime) {
                statusText.setText("Not yet Started");
            } else if (AppConstant.getCurrentTime() > startTime && AppConstant.getCurrentTime() < endTime) {
                statusText.setText("Started");
                statusText.setTextColor(getResources().getColor(R.color.accent_light));
            } else if (AppConstant.getCurrentTime() > endTime) {
                statusText.setText("Completed");
            }
			}
            dateText.setText(AppConstant.formatDate(eventDate));
            timeText.setText(AppConstant.formatTime(startTime) + " - " + AppConstant.formatTime(endTime));
            String description;
            // The full text is rendered as HTML unchanged. The short copy turns raw newlines into
            // <br> first, because HTML rendering treats a newline as ordinary whitespace.
            if (cursor.getString(6) != null && !cursor.getString(6).equals("")) {
                descriptionCard.setVisibility(View.VISIBLE);
                description = cursor.getString(6);
                descriptionFull.setText(Html.fromHtml(description));
                if (description.contains("\n")) {
                    description = description.replace("\n", "<br>");
                }
                descriptionShort.setText(Html.fromHtml(description));
            } else {
                descriptionCard.setVisibility(View.GONE);
            }
            // The website card shows only for a non-empty URL, and the link becomes clickable only
            // then, so onClick never opens a null websiteUrl from this path.
            if (cursor.getString(18) != null && !cursor.getString(18).equals("")) {
                websiteCard.setVisibility(View.VISIBLE);
                websiteUrl = cursor.getString(18);
                websiteLink.setOnClickListener(this);
            } else {
                websiteCard.setVisibility(View.GONE);
            }
            // attendingStatus 0 lets the user toggle attendance; any other value hides the attend
            // controls, and onClick ignores attend taps. attendFlag 0 means the user is attending,
            // and updateAttendButton keeps it in step.
            attendingStatus = cursor.getInt(14);
            attendFlag = cursor.getInt(15);
            updateAttendButton(cursor.getInt(15));
            if(cursor.getInt(14)==0) {
                attendIcon.setEnabled(true);
                attendIcon.setVisibility(View.VISIBLE);
                attendLayout.setVisibility(View.VISIBLE);
            } else{
                attendIcon.setVisibility(View.GONE);
                attendIcon.setEnabled(false);
                attendLayout.setVisibility(View.GONE);
            }
            addressId = cursor.getString(19);
            // The floor-plan entry shows only when the stored locations list at least one layout
            // for this address.
            if (countLayoutsForAddress() > 0) {
                floorPlanLayout.setVisibility(View.VISIBLE);
            }
            else {
                floorPlanLayout.setVisibility(View.GONE);
            }
            // If the column does not parse, speakers keeps its previous value, which is null on
            // the first bind, so no speaker card appears.
            try {
                speakers = new JSONArray(cursor.getString(9));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (speakers != null && speakers.length() > 0) {
            	try{
					speakersCard.setVisibility(View.VISIBLE);
					showSpeakers(speakers);
				} catch(Exception ex){
            		
            	}
            }
        }
        // Closed whether or not a row was found; an unknown eventId leaves the views as the layout
        // defined them.
        cursor.close();
        try {
            layoutObserver = descriptionFull.getViewTreeObserver();
            // Hide the toggle when the collapsed description is not ellipsized.
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout layout = descriptionFull.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        if (lines > 0) {
                            // An ellipsis count above 0 on the last line means the text was cut
                            // off; a count of 0 means the whole description fits. The listener
                            // stays registered and runs on every layout pass.
                            int ellipsisCount = layout.getEllipsisCount(lines - 1);
                            if (ellipsisCount <= 0) {
                                descriptionShort.setVisibility(View.GONE);
                                descriptionToggle.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            };
            // Kept in fields so onDestroy can detach this exact listener from the view tree.
            layoutObserver.addOnGlobalLayoutListener(layoutListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the description listener so it no longer runs after the activity is destroyed.
        descriptionFull.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    /**
     * attendFlag is 0 while the user attends and 1 otherwise; it is set from column 15 and then by
     * updateAttendButton.
     */
    int attendingStatus, attendFlag;
    private boolean isMyAgenda;
    /**
     * Each branch sends an analytics event first and then acts. Rating and comments require an
     * authenticated user; otherwise the authentication dialog is shown.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.websiteLink:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Open Url of event to see details from Website")
                        .setLabel("submit")
                        .build());
                AppConstant.openUrl(SessionActivity.this, websiteUrl);
                break;
            case R.id.rateButton:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Comment And Rating")
                        .setLabel("submit")
                        .build());
                if (UserDataPreferences.isAuthenticated(this)) {
                    showRatingDialog();
                } else {
                    showAuthDialog("You are not Authenticated. Please Authenticate now to use this feature.");
                }
                break;
            case R.id.descriptionToggle:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Description")
                        .setLabel("submit")
                        .build());
                // Selected means the short copy is showing with the label "Hide"; a tap flips
                // between the short and full copies and swaps the label.
                if (descriptionToggle.isSelected()) {
                    descriptionToggle.setSelected(false);
                    descriptionToggle.setText("More");
                    descriptionShort.setVisibility(View.GONE);
                    descriptionFull.setVisibility(View.VISIBLE);
                } else {
                    descriptionToggle.setSelected(true);
                    descriptionToggle.setText("Hide");
                    descriptionShort.setVisibility(View.VISIBLE);
                    descriptionFull.setVisibility(View.GONE);
                }
                break;
            case R.id.commentLayout:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Comment View")
                        .setLabel("submit")
                        .build());
                if (UserDataPreferences.isAuthenticated(this)) {
                    showCommentsDialog();
                } else {
                    showAuthDialog("You are not Authenticated. Please Authenticate now to use this feature.");
                }
                break;
           case R.id.attendLayout:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Attend")
                        .setLabel("submit")
                        .build());
                EventsDbAdapter adapter = new EventsDbAdapter(this);
                // Attend taps do nothing unless the event row allowed attending (column 14 equal
                // to 0).
                if (attendingStatus == 0) {
                    boolean attend = true;
                    // Toggling: when attendFlag is 0 (attending), the server gets attend=false and
                    // the local status becomes 1; when not attending, the server gets attend=true
                    // and the status becomes 0.
                    if (attendFlag == 0) {
                        attend = false;
                    }
                    try {
                        adapter.open();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try{
                    if (attendFlag != 0) {
                        // From My Agenda, the change is written, then the MyAgenda list and every
                        // day fragment are reloaded so all open lists agree.
                        if (isMyAgenda) {
                            attendEvent(0, attend);
                            MyAgenda.instance.loadEvents();
                            try{
	                            for(int i=0;i<AppConstant.dayFragments.size();i++){
	                            	AppConstant.dayFragments.get(i).loadData();
	                            }
                            }
                            catch(Exception ex){
                            	ex.printStackTrace();
                            }
                        } else
                        if (AppConstant.dayFragments.size()>0){
                        	// On this path a fragPosition of -1 leaves attendance untouched; any
                        	// other value writes the change and reloads just that day fragment.
                        	if(fragPosition!=-1){
		                        attendEvent(0, attend);
		                        AppConstant.dayFragments.get(fragPosition).loadData();
                        	}
                        }
                        else {
                            // With no day fragments registered, the change is only written, and no
                            // list is reloaded.
                            attendEvent(0, attend);
                        }
                    } else {
                        if (isMyAgenda) {
                            attendEvent(1, attend);
                            MyAgenda.instance.loadEvents();
                            try{
	                            for(int i=0;i<AppConstant.dayFragments.size();i++){
	                            	AppConstant.dayFragments.get(i).loadData();
	                            }
                            }
                            catch(Exception ex){
                            	ex.printStackTrace();
                            }
                        } else
                        if (AppConstant.dayFragments.size()>0){
                        	if(fragPosition!=-1){
		                        attendEvent(1, attend);
		                        AppConstant.dayFragments.get(fragPosition).loadData();
                        	}
                        }
                        else {
                            attendEvent(1, attend);
                        }
                    }
                    }
                    catch(Exception ex){
                    	ex.printStackTrace();
                    }
                    adapter.close();
                }
                break;
            case R.id.floorPlanLayout:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Floor Plan")
                        .setLabel("submit")
                        .build());
                // Checked again at tap time, so an address with no stored layouts gives a toast
                // instead of opening FloorPlan.
                if (countLayoutsForAddress() > 0) {
                    Intent intent = new Intent(this, FloorPlan.class);
                    intent.putExtra("address_id", addressId);
                    startActivity(intent);
                } else {
                    AppConstant.showToast(this, "Floor plan not available");
                }
                break;
            case R.id.viewAllButton:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("View All Attending Friends")
                        .setLabel("submit")
                        .build());
                Intent intent = new Intent(this, SessionDisplayAttendingPeople.class);
                // Passes the contact-filtered attendee list as a JSON string. The button only
                // becomes visible after showAttendees has run on a non-null list.
                intent.putExtra("data", attendingPeople.toString());
                startActivity(intent);
                break;
            case R.id.qaLayout:
                Toast.makeText(this,questionCategoryId, Toast.LENGTH_SHORT).show();
                Log.d("QuestionAnswerActivity", questionCategoryId);
                // Opens the Q&A screen for the category refreshEventState last matched; the entry
                // is only visible once such a match has set the id.
                Intent i = new Intent(this, QuestionAnswerActivity.class);
                i.putExtra("categoryId", questionCategoryId);
                startActivity(i);
                break;

            }
    }

    /**
     * Sets the shared attendanceChanged flag, then asks the database for sessions that clash with
     * this one's time slot. A null answer means the change is refused with a toast. Any list, even
     * an empty one, lets the change go ahead.
     */
    private void attendEvent(int status, boolean attend) {
		AppConstant.attendanceChanged = true;
        EventsDbAdapter adapter = new EventsDbAdapter(this);
        try {
            adapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ArrayList<String> conflictingEvents = adapter.findConflictingEvents(startTime, endTime, eventDate, eventId);
        if (conflictingEvents != null) {
            // The button and summary are updated before the database write, using the status that
            // was requested.
            updateAttendButton(status);
            int sync;
            // Online, the server request starts now and the row is written with sync 0; offline,
            // no request is made and the row is written with sync 1.
            if (AppConstant.isNetworkAvailable(this)) {
                sync = 0;
                new WillAttendTask(SessionActivity.this, attend, eventId).execute();
            } else {
                sync = 1;
            }
            adapter.setAttendingAndSynced(eventId, status, sync);
            // Attending (status 0) marks each clashing session as not attendable; leaving (status
            // 1) marks them attendable again. For example, joining a 10:00–11:00 session marks an
            // overlapping 10:30–11:30 session false.
            for (int i = 0; i < conflictingEvents.size(); i++) {
                if (status == 0) {
                    adapter.adjustCanAttend(conflictingEvents.get(i), false);
                } else {
                    adapter.adjustCanAttend(conflictingEvents.get(i), true);
                }
            }
        } else {
            AppConstant.showToast(SessionActivity.this, "Cannot Attend");
        }
        adapter.close();
    }

    /**
     * Status 0 shows the ticked icon, green "Attending" and a summary that includes the user. Any
     * other status shows the empty icon, grey "Attend" and a plain count. For example
     * attendingCount 2 with status 0 gives "You and 2  other attending.".
     */
    private void updateAttendButton(int status) {
        if (status == 0) {
            attendFlag = 0;
            attendIcon.setImageResource(R.drawable.ic_checkbox_marked_circle_outline_grey600_24dp);
            attendText.setTextColor(getResources().getColor(R.color.green_checkmark));
            attendText.setText("Attending");
            if (attendingCount == 1) {
                attendingText.setText("You and " + attendingCount + "  other attending.");
            } else if (attendingCount >= 1) {
                attendingText.setText("You and " + attendingCount + "  other attending.");
            } else {
                attendingText.setText("Only you are attending.");
            }
        } else {
            attendFlag = 1;
            attendIcon.setImageResource(R.drawable.ic_checkbox_blank_circle_outline_grey600_24dp);
            attendText.setTextColor(getResources().getColor(R.color.dark_grey));
            attendText.setText("Attend");
            if (attendingCount == 1) {
                attendingText.setText(attendingCount + " attending.");
            } else {
                attendingText.setText(attendingCount + " attending.");
            }
        }
    }

    /**
     * Relative image paths are joined to the API base and loaded asynchronously, with a
     * placeholder shown while loading, memory and disk caching, EXIF rotation, and RGB_565 bitmaps
     * that use 2 bytes per pixel instead of 4. An empty path loads nothing, and the view keeps its
     * layout image.
     */
    private void loadImage(String url, ImageView holder) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_account_circle_grey600_48dp)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        if (!url.equals("")) {
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + url, holder, options);
        }
    }

    /**
     * The event row is read and bound on the calling thread; the rating fetch and the attendee
     * list then run as background tasks.
     */
    public void loadEventDetails() {
        EventsDbAdapter adapter = new EventsDbAdapter(this);
        try {
            adapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor eventCursor = adapter.getEventById(eventId);
        bindEventDetails(eventCursor);
        adapter.close();
        new GetRatingSpeakerDetail(this, eventId).execute();
        new getAttendingPeople().execute();
    }

    /**
     * Builds a new dialog on each call, prefilled with the rating stored for this event.
     * Submitting needs a comment, a rating above 0, or both; the rating is cast to int, so 3.5
     * stars becomes 3.
     */
    private void showRatingDialog() {
        ratingDialog = new Dialog(SessionActivity.this);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setContentView(R.layout.session_rate_dialog);
        TextView ratingHeading = (TextView) ratingDialog.findViewById(R.id.ratingHeading);
        ratingBar = (RatingBar) ratingDialog.findViewById(R.id.ratingBar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Tints the third layer of the star drawable, which the standard RatingBar uses for filled
        // stars.
        stars.getDrawable(2).setColorFilter(Color.parseColor("#f58631"), PorterDuff.Mode.SRC_ATOP);
        EventsDbAdapter adapter = new EventsDbAdapter(this);
        try {
            adapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        int ratingValue = adapter.getEventRating(eventId);
        adapter.close();
        ratingBar.setRating(Float.valueOf(ratingValue));
        ratingHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.question_answer_item_text));
        final EditText commentInput = (EditText) ratingDialog.findViewById(R.id.edtTextComment);
        Button cancel = (Button) ratingDialog.findViewById(R.id.cancelButton);
        Button submit = (Button) ratingDialog.findViewById(R.id.submitButton);
        final CheckBox privateOnly = (CheckBox) ratingDialog.findViewById(R.id.privateOnly);
        privateOnly.setText(AppConstant.getLabel("Private comment",this));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: no text and 0 stars gives the toast and keeps the dialog open; no text
                // and 4 stars sends a rating-only submission with an empty privacy key.
                if (commentInput.getText().toString().isEmpty() && (int) ratingBar.getRating() <=0) {
                    AppConstant.showToast(SessionActivity.this, " Either comment or raiting can not be empty");
                } else if (commentInput.getText().toString().isEmpty()) {

                    submitComment(commentInput.getText().toString(), "", false, (int) ratingBar.getRating());
                    ratingDialog.dismiss();
                } else {
                    // With text, the checkbox picks the key sent with the value true: "is_private"
                    // or "is_public".
                    if (privateOnly.isChecked()) {

                        submitComment(commentInput.getText().toString(), "is_private", true, (int) ratingBar.getRating());
                    } else {

                        submitComment(commentInput.getText().toString(), "is_public", true, (int) ratingBar.getRating());
                    }
                    ratingDialog.dismiss();
                }
                // After a text submission, an already built comments dialog reloads from page 1
                // when online; this request starts right away, without waiting for the submit
                // task.
                if (!commentInput.getText().toString().isEmpty()) {
                    if (commentsDialog != null) {
                        if (AppConstant.isNetworkAvailable(SessionActivity.this)) {
                            commentList.clear();
                            commentPage = 1;
                            new GetCommentListTask().execute();
                        }
                    }
                }
            }
        });
        ratingDialog.show();
    }

    /**
     * Online, the submission goes to the server in a background task; offline, it is stored
     * through saveRatingAndComment for a later sync. privacyKey is empty for rating-only
     * submissions.
     */
    private void submitComment(String comment, String privacyKey, boolean hasComment, int rating) {
        if (AppConstant.isNetworkAvailable(SessionActivity.this)) {
            new SendCommentAndRatingTask(comment, privacyKey, hasComment, rating).execute();
        } else {
            // save in database
            EventsDbAdapter dbAdapter = new EventsDbAdapter(SessionActivity.this);
            try {
                dbAdapter.open();
                dbAdapter.saveRatingAndComment(eventId, rating, comment, privacyKey, hasComment);
                dbAdapter.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the given rating for this event and refreshes any dialogs that exist. value must be
     * an integer string: Integer.valueOf throws on anything else, and only JSONException is caught
     * here.
     */
    public void updateRating(String value) {
        String userRating = UserDataPreferences.getUserRating(SessionActivity.this);
        EventsDbAdapter adapter = new EventsDbAdapter(SessionActivity.this);
        try {
            adapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            adapter.setRating(eventId, Integer.valueOf(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.close();
        // The rating bar exists only once a rating dialog has been built, and it is updated only
        // when a user rating is stored in preferences.
        if (ratingDialog != null) {
            if(userRating != null){
                ratingBar.setRating(Float.valueOf(value));
            }
        }
        // The average figures come from preferences rather than from value, so they show whatever
        // was last saved there.
        if (commentsDialog != null) {
            if (UserDataPreferences.getAverageRating(SessionActivity.this) != null) {
                avgRatingBar.setRating(Float.valueOf(UserDataPreferences.getAverageRating(SessionActivity.this)));
            }
            if (UserDataPreferences.getAverageRatingLabel(SessionActivity.this) != null) {
                avgRatingText.setText("Avg rating by user : " + UserDataPreferences.getAverageRatingLabel(SessionActivity.this) + " ");
            }
        }
    }

    /**
     * Builds the dialog and its list once and reuses them, but every call resets to page 1 and,
     * when online, clears the list and reloads. Offline, the previously loaded comments stay on
     * screen.
     */
    private void showCommentsDialog() {
        commentPage = 1;
        if (commentsDialog == null) {
            commentsDialog = new Dialog(SessionActivity.this);
            commentsDialog.getWindow().setBackgroundDrawableResource(R.color.transparent_list_background);
            commentsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            commentsDialog.setContentView(R.layout.session_comment_dialog);
            avgRatingText = (TextView) commentsDialog.findViewById(R.id.avgRatingText);
            avgRatingBar = (RatingBar) commentsDialog.findViewById(R.id.avgRatingStar);
            LayerDrawable stars = (LayerDrawable) avgRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#f58631"), PorterDuff.Mode.SRC_ATOP);
            if (UserDataPreferences.getAverageRating(SessionActivity.this) != null) {
                avgRatingBar.setRating(Float.valueOf(UserDataPreferences.getAverageRating(SessionActivity.this)));
            }
            if (UserDataPreferences.getAverageRatingLabel(SessionActivity.this) != null) {
                avgRatingText.setText("Avg rating by user : " + UserDataPreferences.getAverageRatingLabel(SessionActivity.this) + " ");
            }
            ((TextView) commentsDialog.findViewById(R.id.rateNowText)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRatingDialog();
                }
            });
            RelativeLayout commentsContainer = (RelativeLayout) commentsDialog.findViewById(R.id.session_dialog_container);
            // Forces the dialog content to the full screen width, since a Dialog window is
            // narrower by default.
            commentsContainer.setLayoutParams(new FrameLayout.LayoutParams(AppConstant.getScreenWidth(this), FrameLayout.LayoutParams.MATCH_PARENT));
            emptyCommentsText = (TextView) commentsDialog.findViewById(R.id.noAvailableText);
            commentLoadingBar = (ProgressBar) commentsDialog.findViewById(R.id.loadingbar);
            commentsRecycler = (RecyclerView) commentsDialog.findViewById(R.id.session_comments_recycler_view);
            commentsRecycler.setHasFixedSize(true);
            commentsLayoutManager = new LinearLayoutManager(SessionActivity.this);
            commentsRecycler.setLayoutManager(commentsLayoutManager);
            // Items go into commentList, the same list instance the adapter holds, so
            // notifyDataSetChanged is enough to show new pages.
            commentsRecycler.addItemDecoration(new HorizontalDividerItemDecoration.Builder(SessionActivity.this).build());
            commentList = new ArrayList<>();
            commentsAdapter = new CommentReviewAdapter(SessionActivity.this, commentList);
            commentsRecycler.setAdapter(commentsAdapter);
            closeIcon = (ImageView) commentsDialog.findViewById(R.id.closeIcon);
            commentsFrame = (FrameLayout) commentsDialog.findViewById(R.id.commentsFrame);
            // Load the next page when the list is scrolled to its end.
            commentsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    visibleItemCount = commentsLayoutManager.getChildCount();
                    totalItemCount = commentsLayoutManager.getItemCount();
                    firstVisibleItem = ((LinearLayoutManager) commentsLayoutManager).findFirstVisibleItemPosition();
                    // Loads the next page when the last item is visible, comments remain and no
                    // load is running. For example count 25 and limit 10: with commentPage 3, 25 >
                    // 20 loads page 3; afterwards commentPage is 4, and 25 > 30 stops further
                    // loads.
                    if ((visibleItemCount + firstVisibleItem >= totalItemCount) && commentCount > (commentPage - 1) * commentPageLimit && !isLoadingComments) {
                        if (AppConstant.isNetworkAvailable(SessionActivity.this)) {
                            isLoadingComments = true;
                            new GetCommentListTask().execute();
                        }
                        else {
                            AppConstant.showNoInternetMessage(SessionActivity.this);
                        }
                    }
                }
            });
        }
        else {
            // A dialog that is already showing is hidden first and then shown again below.
            if (commentsDialog.isShowing()){
                commentsDialog.hide();
            }
        }
        commentsDialog.show();

        if (AppConstant.isNetworkAvailable(SessionActivity.this)) {
            commentList.clear();
            new GetCommentListTask().execute();
        }
        // The close icon hides rather than dismisses, so the dialog and its bound views stay
        // available for the next open.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsDialog.hide();
            }
        });
    }

    /**
     * Separator shown together with the "view all" button when more attendees exist than fit in a
     * row.
     */
    private View divider;

    /**
     * The AUTHENTICATE button opens UpdateProfileActivity with isMemberArea set to true; cancel
     * only closes the dialog.
     */
    private void showAuthDialog(String msg) {
        new AlertDialog.Builder(this).setTitle("Authentication").setMessage(msg).setPositiveButton("AUTHENTICATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SessionActivity.this, UpdateProfileActivity.class);
                intent.putExtra("isMemberArea", true);
                startActivity(intent);
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setCancelable(true).show();
    }

    /**
     * Posts one rating or comment for this event and reports the result on the main thread. On
     * failure the same submission is saved locally, as submitComment does when offline.
     */
    public class SendCommentAndRatingTask extends AsyncTask<Void, Void, Void> {
        private String privacyKey;
        String comment;
        private boolean hasComment;
        private int rating;
        private int statusCode;
        private boolean success;

        public SendCommentAndRatingTask(String comment, String privacyKey, boolean hasComment, int rating) {
            this.comment = comment;
            this.privacyKey = privacyKey;
            this.hasComment = hasComment;
            this.rating = rating;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONParser jsonParser = new JSONParser(SessionActivity.this);
            try {
                JSONStringer stringer;
                // Picks one of three bodies. For example comment "Great", 4 stars, private gives
                // conference, event, rating 4, user, comment "Great" and "is_private": true. A
                // comment with 0 stars omits the rating key, and a rating alone omits comment and
                // privacy.
                if (hasComment && rating > 0) {
                    stringer = new JSONStringer()
                            .object()
                            .key("conference")
                            .value(UserDataPreferences.getConferenceId(SessionActivity.this))
                            .key("event").value(eventId)
                            .key("rating").value(rating)
                            .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                            .key("comment").value(comment)
                            .key(privacyKey).value(true)
                            .endObject();
                } else if (hasComment) {
                    stringer = new JSONStringer()
                            .object()
                            .key("conference")
                            .value(UserDataPreferences.getConferenceId(SessionActivity.this))
                            .key("event").value(eventId)
                            .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                            .key("comment").value(comment)
                            .key(privacyKey).value(true)
                            .endObject();
                } else {
                    // Send rating Only
                    stringer = new JSONStringer()
                            .object()
                            .key("conference")
                            .value(UserDataPreferences.getConferenceId(SessionActivity.this))
                            .key("event").value(eventId)
                            .key("rating").value(rating)
                            .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                            .endObject();
                }
                // postJson returns the status code at index 0 and the body at index 1; the request
                // counts as successful only with status 200 and a true "flag" in the body.
                String[] response = jsonParser.postJson("https://api.conference.example:1344/" +
                        "event/rating-comment/add", stringer.toString());
                // A non-numeric status or any exception leaves success false, which sends
                // onPostExecute down the save-locally branch.
                statusCode = Integer.valueOf(response[0]);
                if (statusCode == 200) {
                    JSONObject jsonObject = new JSONObject(response[1]);
                    success = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (success) {
                AppConstant.showToast(SessionActivity.this, "Successfully submitted");
                // After a successful submit, the rating details are fetched again so the shown
                // averages include the new rating.
                new GetRatingSpeakerDetail(SessionActivity.this,eventId).execute();
                needsRefresh = false;
            } else {
                // Not sent: kept for the next start's sync, as an offline submission is.
                EventsDbAdapter dbAdapter = new EventsDbAdapter(SessionActivity.this);
                try {
                    dbAdapter.open();
                    dbAdapter.saveRatingAndComment(eventId, rating, comment, privacyKey, hasComment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dbAdapter.close();
                AppConstant.showToast(SessionActivity.this, "Could not submit now; it will be sent later");
            }
        }
    }
    private boolean needsRefresh = true;
    /**
     * commentPage is the next 1-based page to fetch, commentPageLimit the page size sent to the
     * server, and commentCount the total the server reports with page 1.
     */
    int commentPage = 1, commentPageLimit = 10, commentCount;


    /**
     * Fetches one page of public comments for this event and appends it to commentList. The first
     * page shows a spinner and hides the list until results arrive.
     */
    public class GetCommentListTask extends AsyncTask<Void, Void, Void> {
        private boolean success;
        private int statusCode;
        // The page read in the background; the shown list takes it on the main thread.
        private ArrayList<String> page = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (commentPage == 1) {
                commentsFrame.setVisibility(View.VISIBLE);
                commentLoadingBar.setVisibility(View.VISIBLE);
                emptyCommentsText.setVisibility(View.GONE);
                commentsRecycler.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONParser parser = new JSONParser(SessionActivity.this);
            try {
                String[] strings = parser.postJson("https://api.conference.example:1344/" +
                        "event/comment/list", new JSONStringer()
                        .object()
                        .key("event").value(eventId)
                        .key("page").value(commentPage)
                        .key("limit").value(commentPageLimit)
                        .key("is_public").value(true)
                        .endObject()
                        .toString());
                // The total count is read only with page 1, so later pages cannot change the limit
                // the scroll listener checks against.
                statusCode = Integer.valueOf(strings[0]);
                if (statusCode == 200) {
                    JSONObject jsonObject = new JSONObject(strings[1]);
                    success = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;
                    if (success) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        if (commentPage == 1) {
                            commentCount = Integer.parseInt(dataObject.getString("count"));
                        }
                        JSONArray dataArray = dataObject.getJSONArray("comments");
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Each comment stays as a raw JSON string, which CommentReviewAdapter
                            // receives through commentList.
                            page.add(dataArray.getJSONObject(i).toString());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loading flag is cleared even after a failure, so another scroll can retry the
            // same page.
            isLoadingComments = false;
            if (statusCode == 200 && success) {
                // The page only advances after a successful response; for example page 1 with 10
                // comments moves commentPage to 2.
                commentPage++;
            }
            commentList.addAll(page);
            commentLoadingBar.setVisibility(View.GONE);
            // An empty result on an empty list shows the no-comments text inside the frame; any
            // comments replace the frame with the list.
            if (commentList.size() > 0) {
                commentsFrame.setVisibility(View.GONE);
                commentsRecycler.setVisibility(View.VISIBLE);
                commentsAdapter.notifyDataSetChanged();
            } else {
                commentsFrame.setVisibility(View.VISIBLE);
                emptyCommentsText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Written on the background thread of getAttendingPeople and read later on the main thread by
     * showAttendees and the "view all" click.
     */
    private JSONArray attendingPeople;

    /**
     * Fetches the attendees of this event, keeps only those whose phone number is in the device
     * contacts, and shows the result in the attendee card.
     */
    private class getAttendingPeople extends AsyncTask<Void, Void, Void> {
        private int statusCode;
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous summary and controls and shows the spinner until the list
            // arrives.
            attendingText.setVisibility(View.GONE);
            attendingHeading.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            noAttendeesText.setVisibility(View.GONE);
            viewAllButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONParser parser = new JSONParser(SessionActivity.this);
            try {
                // getJson returns the status code at index 0 and the body at index 1; the event id
                // is appended to the list path.
                String[] results = parser.getJson("https://api.conference.example:1344/" + "attend-event-user-list/" + eventId);
                statusCode = Integer.valueOf(results[0]);
                if (statusCode == 200) {
                    attendingResponse = new JSONObject(results[1]);
                    success =  attendingResponse.has("flag") ? attendingResponse.getBoolean("flag") : false;
                    if (success) {
                        attendingPeople = attendingResponse.getJSONArray("data");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (statusCode == 200 && success) {

                // Keep only attendees whose cell number matches a phone contact (last 10 digits of each).
                JSONArray array = new JSONArray();
                // With no attendees, or no contacts read, the filtered array stays empty, so the
                // card is hidden later.
                if (attendingPeople != null && attendingPeople.length()>0){

                    // Contact reading needs the READ_CONTACTS permission; getContactPhoneNumbers
                    // logs any failure and returns what it collected so far, often an empty list.
                    ArrayList<String> myContacts = getContactPhoneNumbers();

                    if (myContacts.size()>0){

                        for (int i = 0; i < attendingPeople.length(); i++) {

                            try {
                                JSONObject obj = attendingPeople.getJSONObject(i);
                                // Non-digits are stripped and the last 10 digits kept. For example
                                // "+1 (555) 123-4567" becomes "5551234567", which matches a
                                // contact stored as "555-123-4567". Numbers shorter than 10 digits
                                // are compared whole.
                                String cell = obj.has("cell") ? obj.getString("cell").replaceAll("\\D", "") : "";
                                if (cell.length() > 10) {
                                    cell = cell.substring(cell.length() - 10);
                                }

                                for (int j = 0;j<myContacts.size();j++){
                                    String contactNumber = myContacts.get(j).replaceAll("\\D", "");


                                    if(cell!=null && contactNumber.length()>=10)
                                    {
                                        contactNumber = contactNumber.substring(contactNumber.length() - 10);
                                    }

                                    if (contactNumber.equals(cell)) {
                                        try {

                                            array.put(obj);
                                            // Stopping at the first matching contact adds each
                                            // attendee at most once.
                                            break;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }

                if(array!=null)
                {
                    // On success, the full server list is always replaced by the filtered one,
                    // even when the filtered array is empty.
                    attendingPeople = array;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingBar.setVisibility(View.GONE);
            if (statusCode == 200 && success) {
                // On success, attendingPeople was just replaced by the filtered array, so it is
                // non-null here.
                if (attendingPeople.length() > 0 && attendingPeople != null) {
                    attendingCard.setVisibility(View.VISIBLE);
                    showAttendees(attendingPeople);
                } else {
                    attendingCard.setVisibility(View.GONE);
                }
            } else {
                attendingCard.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Counts the layouts listed under stored locations whose id equals addressId. For example
     * locations [{id "7", two layouts}, {id "9", one layout}] with addressId "7" give 2.
     * Unparseable locations or a null addressId are caught and give 0.
     */
    private int countLayoutsForAddress() {
        int count = 0;
        try {
            JSONArray addressJSON = new JSONArray(UserDataPreferences.getLocations(this));
            if (addressJSON != null) {
                for (int i = 0; i < addressJSON.length(); i++) {
                    JSONObject addressItem = addressJSON.getJSONObject(i);
                    Log.d("json", "" + addressItem.has("layouts"));
                    if (addressItem.has("layouts")) {
                        JSONArray layouts = addressItem.getJSONArray("layouts");
                        for (int j = 0; j < layouts.length(); j++) {
                            Log.d("Layout ID", addressItem.getString("id"));
                            if (addressId.equals(addressItem.getString("id"))) {
                                count++;
                            }
                        }
                    }
                }
            } else {
                count = 0;
            }
        } catch (JSONException jx) {
            jx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }


   
    /**
     * Walks every contact and, for each that reports a phone number, queries its phone rows and
     * collects the raw NUMBER strings; the caller normalises them. It runs one query per contact,
     * and getAttendingPeople calls it on its background thread.
     */
    public ArrayList<String> getContactPhoneNumbers() {

        ArrayList<String> phones = new ArrayList<String>();
        try{
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // HAS_PHONE_NUMBER is read as a string and parsed, and contacts without a number
                // are skipped without a second query.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phones.add(phoneNo);
                    }
                    pCur.close();
                }
            }
        }
        cur.close();
         }catch (Exception ex){
            ex.printStackTrace();
        }
        return phones;
    }

}
