/*
 * Binds one day's flat row list to a RecyclerView, where type-0 rows are time-slot headers and
 * other rows are events. getItemViewType returns each row's type, so onCreateViewHolder inflates
 * the header or the event layout. onBindViewHolder fills each event row with its text, a status
 * worked out from the current time and the attend icon, and tints it with the colour the most
 * recently bound header chose. Tapping the attend icon toggles the attending flag in the database
 * and in the list, updates the blocked flags of overlapping rows, and may start a WillAttendTask.
 * Tapping the row opens SessionActivity. The row list is the fragment's visibleEvents instance, so
 * the fragment refills it and the adapter only changes its elements.
 */
package com.rallelin.wiroc.Events;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.ColorGenerator;
import com.rallelin.wiroc.db.EventsDbAdapter;
import com.rallelin.wiroc.model.EventDataItems;

import java.util.ArrayList;

public class EventDayAdapter extends RecyclerView.Adapter<EventDayAdapter.RecyclerViewHolder> {

    /**
     * Same list instance the fragment clears and refills, so filtering there shows here after
     * notifyDataSetChanged.
     */
    ArrayList<EventDataItems> items;
    MainActivity activity;
    /**
     * Index of this day's page, forwarded to SessionActivity.launch.
     */
    int fragmentNo = 0;
    /**
     * Carries state between bind calls: a header sets it and the event rows bound afterwards read
     * it. An event bound before any header gets the last value set, or 0 (transparent) at first.
     */
    int color = 0;
    private ColorGenerator colorGenerator = ColorGenerator.PALETTE;
    /**
     * Created once, then opened and closed around each attend toggle in onClick.
     */
    EventsDbAdapter dbAdapter;

    public EventDayAdapter(ArrayList<EventDataItems> items, MainActivity activity, EventDayFragment fragment, int fragmentNo) {
        this.items = items;
        this.activity = activity;
        this.fragmentNo = fragmentNo;
        dbAdapter = new EventsDbAdapter(activity);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerViewHolder viewHolder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView;
        // viewType comes from getItemViewType: 0 inflates the header layout, and any other value
        // inflates the event layout.
        if (viewType == 0) {
            itemView = layoutInflater.inflate(R.layout.item_event_header, parent, false);
            viewHolder = new RecyclerViewHolder(itemView);
        } else {
            itemView = layoutInflater.inflate(R.layout.item_events, parent, false);
            viewHolder = new RecyclerViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, final int position) {
        if (items.get(position).getType() == 0) {
            holder.dateLabel.setText(AppConstant.formatTime(items.get(position).getSlotTime()));
            // the header picks the colour used by the events bound after it
            color = colorGenerator.getColor(position);
        } else {
            holder.titleText.setText(items.get(position).getTitle());
            // The venue is hidden on every event row, whatever the item holds.
            holder.venueText.setVisibility(View.GONE);
            holder.speakerText.setText(items.get(position).getSubtitle());
            holder.endTimeText.setText("End Time " + AppConstant.formatTime(items.get(position).getEndTime()));
            // A status of 0 overrides the time checks. Otherwise the current time is compared with
            // start and end, and the end is exclusive. With start 1000 and end 2000: now 900 gives
            // Not yet Started, now 1500 gives Started, and now 2000 gives Completed. Every case
            // sets the text, which matters because holders are recycled.
            if (items.get(position).getStatus() == 0) {
                holder.statusText.setText("Canceled");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.red));
            } else if (AppConstant.getCurrentTime() < items.get(position).getStartTime()) {
                holder.statusText.setText("Not yet Started");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.red));
            } else if (AppConstant.getCurrentTime() >= items.get(position).getStartTime() && AppConstant.getCurrentTime() < items.get(position).getEndTime()) {
                holder.statusText.setText("Started");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.green));
            } else if (AppConstant.getCurrentTime() >= items.get(position).getEndTime()) {
                holder.statusText.setText("Completed");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (items.get(position).getAttending() == 0) {
                holder.attendIcon.setImageResource(R.drawable.event_heart_unscheduled);
            } else {
                holder.attendIcon.setImageResource(R.drawable.event_heart_scheduled);
            }
            // Reset on every bind because a recycled holder may have held another row.
            holder.container.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
            // A non-zero blocked value hides the attend icon, so that row cannot be toggled by a
            // tap.
            if (items.get(position).getBlocked() == 0) {
                holder.attendIcon.setVisibility(View.VISIBLE);
            } else {
                holder.attendIcon.setVisibility(View.GONE);
            }
            holder.attendIcon.setTag(position);
            holder.highlightView.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One holder class serves both layouts. Views missing from the inflated layout stay null.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View highlightView;
        TextView dateLabel, titleText, venueText, speakerText, statusText, endTimeText;
        ImageView attendIcon, shareIcon;
        LinearLayout container;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            // In an event layout the header id is not found and dateLabel stays null. In a header
            // layout the event ids are not found, so container.setOnClickListener throws. That
            // exception is swallowed, and header holders get no click listeners.
            try {
                dateLabel = (TextView) itemView.findViewById(R.id.item_event_header_date);
            } catch (Exception e) {
            }
            try {
                container = (LinearLayout) itemView.findViewById(R.id.item_events_container);
                titleText = (TextView) itemView.findViewById(R.id.item_events_title);
                venueText = (TextView) itemView.findViewById(R.id.item_events_venue);
                speakerText = (TextView) itemView.findViewById(R.id.item_events_speaker);
                endTimeText = (TextView) itemView.findViewById(R.id.item_events_end_time);
                statusText = (TextView) itemView.findViewById(R.id.item_event_status);
                attendIcon = (ImageView) itemView.findViewById(R.id.item_events_attend_icon);
                shareIcon = (ImageView) itemView.findViewById(R.id.item_events_share_icon);
                highlightView = itemView.findViewById(R.id.item_events_sub_container);
                // Both listeners route to onClick, which branches on the clicked view's id.
                container.setOnClickListener(this);
                attendIcon.setOnClickListener(this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item_events_attend_icon) {
                int position = getAdapterPosition();
                long startTime, endTime;
                int isAttend;
                startTime = items.get(getAdapterPosition()).getStartTime();
                endTime = items.get(getAdapterPosition()).getEndTime();
                // isAttend is the toggled value: attending 0 becomes 1, and anything else becomes
                // 0.
                if (items.get(getAdapterPosition()).getAttending() == 0) {
                    isAttend = 1;
                } else {
                    isAttend = 0;
                }
                // Blocked rows skip the database work, but the agenda bar below is still
                // refreshed.
                if (items.get(position).getBlocked() == 0) {
                    // True when not attending yet (isAttending 1), so WillAttendTask receives the
                    // new state.
                    boolean attend = items.get(getAdapterPosition()).getAttending() != 0;
                    try {
                        // A failure to open is only logged; the queries below run anyway.
                        dbAdapter.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sends the event's start, end, date and id. A null result is treated as a
                    // refusal: the toast is shown and nothing is changed.
                    ArrayList<String> conflictingEvents =
                            dbAdapter.findConflictingEvents(startTime, endTime
                                    , items.get(position).getDate()
                                    , items.get(position).getId());
                    if (conflictingEvents != null) {
                        int isSynced;
                        // When online, isSynced is 0 and WillAttendTask is given attend, the row's
                        // attending state from before this tap. When offline, isSynced is 1.
                        if (AppConstant.isNetworkAvailable(activity)) {
                            isSynced = 0;
                            new WillAttendTask(activity, attend, items.get(position).getId()).execute();
                        } else {
                            isSynced = 1;
                        }
                        // The database is written before the in-memory row, so the stored value
                        // and the shown value match.
                        dbAdapter.setAttendingAndSynced(items.get(position).getId()
                                , isAttend
                                , isSynced);

                        items.get(position).setAttending(isAttend);

                        // overlapping events are blocked or freed again depending on the new state
                        for (int i = 0; i < items.size(); i++) {
                            for (int j = 0; j < conflictingEvents.size(); j++) {
                                // Only event rows are compared by id against each conflicting id.
                                // The cost is rows times conflicts.
                                if (items.get(i).getType() == 1 &&
                                        items.get(i).getId().equals(conflictingEvents.get(j))) {
                                    // After un-attending, a non-zero adjustCanAttend(id, false)
                                    // marks the row blocked. After attending, a zero
                                    // adjustCanAttend(id, true) unblocks it.
                                    if (isAttend == 0) {
                                        if (dbAdapter.adjustCanAttend(conflictingEvents.get(j), false) != 0) {
                                            items.get(i).setBlocked(1);
                                        }
                                    } else {
                                        if (dbAdapter.adjustCanAttend(conflictingEvents.get(j), true) == 0) {
                                            items.get(i).setBlocked(0);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        AppConstant.showToast(activity, "Cannot attend");
                    }
                    dbAdapter.close();
                    // Rebinds every row, because the blocked flags of several rows may have
                    // changed.
                    notifyDataSetChanged();
                }
                activity.eventsFragment.updateAgendaVisibility();
            } else if (v.getId() == R.id.item_events_container) {
                // Keeps the day fragment's onResume from reloading when the user returns from
                // SessionActivity.
                AppConstant.reloadOnResume = false;
                int coOrdinates[] = new int[2];
                v.getLocationOnScreen(coOrdinates);
                // Moves x to the row's horizontal centre and leaves y at its top edge. For
                // example, a row at x 0 that is 1080 wide gives 540.
                coOrdinates[0] += v.getWidth() / 2;
                SessionActivity.launch(coOrdinates, activity, items.get(getLayoutPosition()).getId(),
                        getLayoutPosition(), fragmentNo, false);
                // Turns off the default transition for SessionActivity.
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
