/*
 * Shows a circular menu of eight items and opens a section when its center is clicked. Starting a
 * rotation fades out the center image and title and gives every item its plain image. Selecting an
 * item fades them back in, shows its name and gives it a highlighted image. A center click sends
 * an analytics event, opens the section for the selected position and saves that position.
 * Sections are added over this fragment on the back stack through mainActivity, which the attach
 * callbacks set and which must be non-null by then.
 */
package com.rallelin.wiroc.DashBoardData;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rallelin.wiroc.AccommodationAndMeal.MealFragment;
import com.rallelin.wiroc.Community.CommitteeFragment;
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.ContactUs.ContactUsFragment;
import com.rallelin.wiroc.Location.LocationFragment;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.MembersArea.MembersAreaFragment;
import com.rallelin.wiroc.QuetionAnswer.QAFrag;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Speakers.SpeakerFragment;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;
import com.quavifen.circlemenu.view.CircleImageView;
import com.quavifen.circlemenu.view.CircleLayout;

/**
 * Registers itself on circleLayout in onCreateView for center clicks, item clicks, selection,
 * rotation start and rotation finish.
 */
public class DashBoard extends Fragment implements View.OnClickListener, CircleLayout.OnCenterClickListener,
        CircleLayout.OnItemClickListener, CircleLayout.OnItemSelectedListener, CircleLayout.OnRotationFinishedListener,
        CircleLayout.OnRotationStartListener {
    CircleLayout circleLayout;
    TextView titleView, subtitleView;

    CircleImageView centerImage;

    MainActivity mainActivity;
    /**
     * The fade animations are built once per view and reused by hideMenu and showMenu.
     */
    AlphaAnimation fadeOutAnimation;
    AlphaAnimation fadeInAnimation;
    /**
     * Taken from the application in onCreateView and used only by onCenterClick to send one event
     * per center click.
     */
    Tracker tracker;

    /**
     * Both attach callbacks set mainActivity through attachActivity; repeating the assignment is
     * harmless because the value is the same.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below M the Activity overload does the assignment; from M on the Context overload covers
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachActivity(activity);
        }
    }

    /**
     * If the host is not a MainActivity, mainActivity stays null, and onCenterClick, showFragment
     * and resetActionBar would then throw.
     */
    protected void attachActivity(Context context) {
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the host's menu already holding menuLogout; this fragment only hides it.
        menu.findItem(R.id.menuLogout).setVisible(false);
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater androidLayoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = null;
        // Inflating through a cloned inflater on this wrapper applies AgendaTheme to the layout
        // without changing the activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AgendaTheme);
        // Inflate the layout for this fragment
        view = androidLayoutInflater.cloneInContext(ctw).inflate(R.layout.menu_list, viewGroup, false);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // Each fade goes between fully transparent and fully opaque over 300 ms.
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeOutAnimation = new AlphaAnimation(1f, 0f);

        fadeInAnimation.setDuration(300);
        fadeOutAnimation.setDuration(300);

        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        centerImage = (CircleImageView) view.findViewById(R.id.imageView);
        circleLayout = (CircleLayout) view.findViewById(R.id.circle_layout);
        circleLayout.setOnItemSelectedListener(this);
        circleLayout.setOnItemClickListener(this);
        circleLayout.setOnRotationFinishedListener(this);
        circleLayout.setOnRotationStartListener(this);
        circleLayout.setOnCenterClickListener(this);

        titleView = (TextView) view.findViewById(R.id.textView);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        // The subtitle starts hidden, and showMenu and hideMenu both keep it GONE.
        subtitleView.setVisibility(View.GONE);

        // The title starts as the name of whichever item the layout reports as selected.
        titleView.setText(((CircleImageView) circleLayout.getSelectedItem()).getName());

        // Child 0 starts with the same highlighted drawable that onItemSelected gives position 0.
        // Any failure, such as an empty layout or a child of another type, is only logged.
        try {
            ((CircleImageView) circleLayout.getChildAt(0)).setImageResource(R.drawable.circle_green);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * No action is taken here; opening a section happens only through onCenterClick.
     */
    @Override
    public void onItemClick(View view, String name) {

    }

    @Override
    public void onRotationFinished(View view, String name) {

    }

    // Shows the title of the newly selected item and highlights its image.
    @Override
    public void onItemSelected(View view, String name, int position) {
        // Reverses the hideMenu call made when the rotation started.
        showMenu();
        titleView.setText(name);

        // Scales the selected item from 0 to full size about its own center. Because of the
        // overshoot interpolator it briefly grows past full size before it settles, within 300 ms.
        ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnim.setDuration(300);
        scaleAnim.setInterpolator(new OvershootInterpolator());
        view.startAnimation(scaleAnim);

        // Each highlighted drawable here must pair with the plain one set for the same position in
        // onRotationStart(). Positions above 7 keep their current image.
        switch (position) {
            case 0:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_green);
                break;
            case 1:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_orange);
                break;
            case 2:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_gold);
                break;
            case 3:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_red);
                break;
            case 4:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_sky);
                break;
            case 5:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_sangria);
                break;
            case 6:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_chocolate8);
                break;
            case 7:
                ((CircleImageView) circleLayout.getChildAt(position)).setImageResource(R.drawable.circle_baby);
                break;
        }

    }

    // Opens the section belonging to the currently selected item.
    @Override
    public void onCenterClick() {
        circleLayout.getSelectedItem();
        // Positions 0 to 7 each open one section. Any other position opens nothing, but its
        // position is still saved below.
        switch (circleLayout.getSelectedItemPosition()) {
            case 0:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Agenda").setAction("Agenda").setLabel("submit").build());
                // The shared flag is set before the agenda is added, and this is the only case
                // that reuses an existing fragment instance, mainActivity.eventsFragment.
                AppConstant.agendaOpenedFromDashboard = true;
                showFragment(mainActivity.eventsFragment, "Agenda");
                resetActionBar();
                break;
            case 1:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Speaker Screen").setAction("Speakers").setLabel("submit").build());
                showFragment(new SpeakerFragment(), "Speakers");
                resetActionBar();
                break;

            case 2:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Members Area").setAction("E-Directory").setLabel("submit").build());
                // Positions 2 and 3 need an authenticated user. Otherwise UpdateProfileActivity
                // starts with isMemberArea set to true, and nothing is added to the back stack.
                if (!UserDataPreferences.isAuthenticated(getActivity())) {
                    Intent toUpdateProfile = new Intent(getActivity(), UpdateProfileActivity.class);
                    toUpdateProfile.putExtra("isMemberArea", true);
                    startActivity(toUpdateProfile);
                } else {
                    showFragment(new MembersAreaFragment(), "Delegate Directory");
                    // These two calls do the same as resetActionBar.
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                }
                break;
            case 3:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Q & A").setAction("Question And Answers").setLabel("submit").build());
                if (!UserDataPreferences.isAuthenticated(getActivity())) {
                    Intent toUpdateProfile = new Intent(getActivity(), UpdateProfileActivity.class);
                    toUpdateProfile.putExtra("isMemberArea", true);
                    startActivity(toUpdateProfile);
                } else {
                    showFragment(new QAFrag(), "Quiz & Polls");
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                }
                break;
            case 4:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Meals").setAction("Meals").setLabel("submit").build());
                showFragment(new MealFragment(), "Meal");
                mainActivity.setActionBarTitle("Meal");
                resetActionBar();
                break;

            case 5:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Executive Coimmittee").setAction("Community").setLabel("submit").build());
                showFragment(new CommitteeFragment(), "Committee");
                resetActionBar();
                break;
            case 6:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Venue Details").setAction("Near By Location").setLabel("submit").build());
                showFragment(new LocationFragment(), "Venue Details");
                resetActionBar();
                break;

            case 7:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Contact Us Screen").setAction("Contact Us").setLabel("submit").build());
                showFragment(new ContactUsFragment(), "Try SmartConsultant");
                resetActionBar();
                break;

        }

        // This runs after every center click, including the ones that redirect to the profile
        // screen.
        MainActivity.saveNavigationPosition(getActivity(), circleLayout.getSelectedItemPosition());
    }

    /**
     * Turns off the action bar's home/up affordance for the section that was just opened.
     */
    private void resetActionBar() {
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
    }

    // Hides the title and resets every item to its plain image while rotating.
    @Override
    public void onRotationStart() {
        // The log tag is "DashBoard" and the message is "onRotationStart".
        Log.d("DashBoard", "onRotationStart");
        hideMenu();
        // Each child is visited by index, so child i gets the plain drawable for position i.
        // Children past index 7 keep their current image.
        for (int i = 0; i < circleLayout.getChildCount(); i++) {
            switch (i) {
                case 0:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_green2);
                    break;
                case 1:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_orange2);
                    break;
                case 2:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_gold2);
                    break;
                case 3:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_red2);
                    break;
                case 4:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_sky2);
                    break;
                case 5:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_sangria2);
                    break;
                case 6:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_chocolate82);
                    break;
                case 7:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.circle_baby2);
                    break;
            }
        }
    }

    /**
     * Any running fade is cleared first so the fade-out is not mixed with an unfinished fade-in.
     * INVISIBLE keeps each view's space in the layout, so nothing shifts while the menu rotates.
     */
    private void hideMenu() {
        centerImage.clearAnimation();
        titleView.clearAnimation();
        subtitleView.clearAnimation();
        centerImage.startAnimation(fadeOutAnimation);
        titleView.startAnimation(fadeOutAnimation);
        centerImage.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        subtitleView.setVisibility(View.GONE);
    }

    /**
     * Uses the same fade-in instance for both views, then makes them visible again.
     */
    private void showMenu() {
        centerImage.startAnimation(fadeInAnimation);
        titleView.startAnimation(fadeInAnimation);
        centerImage.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageView) {
        }
    }

    /**
     * The tag serves three purposes: it is saved in preferences, used as the back-stack entry name
     * and set as the action bar title. For example, position 1 gives "Speakers" for all three.
     */
    private void showFragment(Fragment fragment, String tag) {
        UserDataPreferences.setBackStackTag(mainActivity, tag);

        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adding the section and hiding this fragment, rather than replacing it, keeps the
        // dashboard and its rotation state alive underneath.
        fragmentTransaction.add(R.id.container, fragment);
        fragmentTransaction.hide(DashBoard.this);
        // Pressing back pops this entry, which removes the added fragment and shows the dashboard
        // again.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
        mainActivity.setActionBarTitle(tag);
    }

}
