/*
 * Hosts the day tabs: a ViewPager with one EventDayFragment per event date from EventsDbAdapter,
 * titled "Day N" plus the date and opened on today's tab when one matches. If the database holds
 * no events at creation, it starts GetEvents instead of building tabs. A "syncBroadcast" receiver
 * registered in onResume detaches and reattaches this fragment, so onCreateView and setupTabs run
 * again. The agenda bar opens MyAgenda and is visible while getNotAttendingEventCount is above
 * zero. The pager adapter records each day fragment it instantiates in AppConstant.dayFragments,
 * indexed by page.
 */
package com.rallelin.wiroc.Events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.wiroc.AsyncTask.GetEvents;
import com.rallelin.wiroc.ConferenceApplication;
import com.rallelin.wiroc.MyAgenda.MyAgenda;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.db.EventsDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment implements View.OnClickListener {

    public ViewPager viewPager;
    public ViewPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    TextView emptyText;
    RelativeLayout agendaLayout;
    Tracker tracker;
    /**
     * A new receiver is created in each onResume, and onPause unregisters that instance, so the
     * two calls must stay paired.
     */
    private BroadcastReceiver syncReceiver;

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until onCreateView has bound the views.
        if(agendaLayout!=null){
            updateAgendaVisibility();
        }
        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        // The priority only affects ordered broadcasts, where it places this receiver early.
        intentFilter.setPriority(1000);
        syncReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                reloadFragment();
            }
        };
        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        bindViews(view);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("My Agenda Screen");
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The count is read, and the adapter closed, before choosing between fetching and building
        // tabs.
        int eventCount = dbAdapter.getEventCount();
        dbAdapter.close();
        if (eventCount == 0) {
            // No tabs are built on this path, so the pager keeps its layout state until a later
            // rebuild.
            new GetEvents(getActivity(), null, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupTabs();
        }
        return view;
    }

    private void bindViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.fragment_events_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.fragment_events_tab);
        // Recreated on every onCreateView, so the titles never pile up across reloads. The child
        // manager is used because the pages are nested fragments.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        emptyText = (TextView) view.findViewById(R.id.empty_view);
        emptyText.setText("No events Found.\nTap here to retry");
        agendaLayout = (RelativeLayout) view.findViewById(R.id.fragment_events_agenda_layout);
        agendaLayout.setOnClickListener(this);
        emptyText.setOnClickListener(this);
    }

    // re-creates the view so the tabs are rebuilt after a sync
    public void reloadFragment() {
        // Detach and attach destroy and recreate the view, which runs onCreateView again. The
        // commit is applied asynchronously.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void setupTabs() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<Long> dates = dbAdapter.getEventDates();
        dbAdapter.close();
        // With no dates, the retry text is shown instead of the pager.
        if (dates.size() > 0) {
            emptyText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // Keeps every day page alive; with 3 dates, all 3 stay created.
            viewPager.setOffscreenPageLimit(dates.size());
            // Dates are compared by formatted date key. The last match wins, and with no match the
            // first tab is opened.
            String today = AppConstant.formatDateKey(System.currentTimeMillis());
            int setTab = 0;
            for (int i = 0; i < dates.size(); i++) {
                // Html.fromHtml turns the br into a line break, and toString drops the font sizes.
                // For i = 0 the title is "Day 1", then the formatted date on the next line.
                String titleString = "<font size='1'> Day " + (i + 1) + " </font> <br> " +
                        "<font size='5'> " + AppConstant.formatTabDate(dates.get(i)) +
                        " </font>";
                pagerAdapter.addTitle(Html.fromHtml(titleString).toString());
                if (today.equals(AppConstant.formatDateKey(dates.get(i)))) {
                    setTab = i;
                }
            }
            // Cleared before setAdapter because instantiateItem registers every day fragment the
            // pager shows, new or kept from before a reload.
            AppConstant.dayFragments.clear();
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(setTab);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Moves the pager to the index of the chosen tab.
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } else {
            emptyText.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_events_agenda_layout) {
            getActivity().startActivity(new Intent(getActivity(), MyAgenda.class));
            getActivity().overridePendingTransition(R.anim.slide_from_right, android.R.anim.fade_out);
        } else if (v.getId() == R.id.empty_view) {
            // Unlike the fetch in onCreateView, this passes the fragment itself and false, and
            // runs on the default serial executor.
            new GetEvents(getActivity(), this, false).execute();
        }
    }

    /**
     * Called from onResume and by the adapter after each attend toggle.
     */
    public void updateAgendaVisibility() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dbAdapter.getNotAttendingEventCount() > 0) {
            Log.d("Agenda", "visible");
            agendaLayout.setVisibility(View.VISIBLE);
        } else {
            Log.d("Agenda", "Gone");
            agendaLayout.setVisibility(View.GONE);
        }
        dbAdapter.close();
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions that have no fragment yet; after a
     * reload it reuses the fragments it kept. instantiateItem registers both kinds in dayFragments,
     * each at its page position.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Its size is the page count, so addTitle must be called before setAdapter.
         */
        private final List<String> titles;

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
            titles = new ArrayList<>();

        }

        @Override
        public Fragment getItem(int position) {
            EventDayFragment fragment = new EventDayFragment();
            Bundle b = new Bundle();
            // The page index doubles as the index into the getEventDates list that the day
            // fragment reads.
            b.putInt("fragmentNo", position);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EventDayFragment fragment = (EventDayFragment) super.instantiateItem(container, position);
            // Pads with nulls up to the position. For example, with an empty list and position 2,
            // three nulls are added and index 2 is set; pages not yet instantiated stay null.
            while (AppConstant.dayFragments.size() <= position) {
                AppConstant.dayFragments.add(null);
            }
            AppConstant.dayFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        public void addTitle(String title) {
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Throws if the position has no title; getCount keeps the pager within range.
            return titles.get(position);
        }

    }
}
