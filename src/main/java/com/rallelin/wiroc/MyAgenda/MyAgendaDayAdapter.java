/*
 * Binds the combined list built by MyAgenda, in which type 0 items are date headers and all other
 * items are event rows. The item type doubles as the view type, so createHolder picks the header
 * or event layout and bindHolder fills whichever widgets that layout has. The color field is
 * shared between binds: it is set when a header is bound and read when an event row is bound, so
 * an event row gets the colour of the header bound most recently. Clicking an event row opens
 * SessionActivity for that event, passing the row position and fragPosition along.
 */
package com.rallelin.wiroc.MyAgenda;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.ColorGenerator;
import com.rallelin.wiroc.model.EventDataItems;

import java.util.ArrayList;

/**
 * Adapter for presenting the events details
 */
public class MyAgendaDayAdapter extends RecyclerView.Adapter<MyAgendaDayAdapter.RecyclerViewHolder> {

    // Activity Context
    private MyAgenda activity;

    // Arraylist to hold the events details
    ArrayList<EventDataItems> items;

    // Color generator
    private ColorGenerator colorGenerator = ColorGenerator.PALETTE;

    // integer to hold the color generated to set the color bar
    int color = 0;

    // variable hold the position ID of the fragement which request the details
    int fragPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Constructor of the Adapter
     */
    public MyAgendaDayAdapter(ArrayList<EventDataItems> items, MyAgenda activity, int fragPosition){
        // The list is kept by reference; the activity changes it in place and then calls
        // notifyDataSetChanged.
        this.items = items;
        this.activity = activity;
        this.fragPosition = fragPosition;
    }

    /**
     * Method to create viewholder view for the listview
     */
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType){
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerViewHolder holder;
        // View type 0 is a day header, any other type is an event row
        if( viewType == 0 ){
            holder = new RecyclerViewHolder(layoutInflater.inflate(R.layout.item_my_agenda_header, parent , false));
        } else {
            holder = new RecyclerViewHolder(layoutInflater.inflate(R.layout.item_my_agenda_event, parent, false));
        }
        return holder;
    }

    /**
     * Method get the type of current view for getting the view type
     */
    @Override
    public int getItemViewType(int position) {
        // MyAgenda fills in 0 for headers and 1 for events, and any non-zero type gets the event
        // layout.
        return items.get(position).getType();
    }

    /**
     * Method to bind the value to widget
     */
    public void bindHolder(RecyclerViewHolder holder, int position){
        if( items.get(position).getType() == 0 ){
            // A header with no events under its date is hidden rather than removed, so it still
            // takes a list position.
            if( items.get( position ).getCount() == 0 ){
                holder.header.setVisibility(View.GONE);
            } else {
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setText( AppConstant.formatDate( items.get(position).getSlotTime() ) );
                // Colour is taken from the palette, keyed by the header's adapter position.
                color = colorGenerator.getColor(position);
            }
        } else {
            // Rows with attending equal to 1 are hidden but keep their list position.
            if( items.get(position).getAttending() == 1 ){
                holder.container.setVisibility(View.GONE);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.title.setText(items.get(position).getTitle());
                holder.speaker.setText(items.get(position).getSubtitle());
                holder.time.setText("Time : " + AppConstant.formatTime(items.get(position).getStartTime()) + " - " + AppConstant.formatTime(items.get(position).getEndTime()));
                // Exactly one status text is set: Canceled when status is 0, otherwise by where
                // the current time falls. With start 10:00 and end 11:00, 9:59 gives Not Started,
                // 10:00 up to just before 11:00 gives Started, and 11:00 or later gives Completed.
                if (items.get(position).getStatus() == 0) {
                    holder.status.setText("Canceled");
                } else if (AppConstant.getCurrentTime() < items.get(position).getStartTime()) {
                    holder.status.setText("Not Started");
                } else if (AppConstant.getCurrentTime() >= items.get(position).getStartTime() && AppConstant.getCurrentTime() < items.get(position).getEndTime()) {
                    holder.status.setText("Started");
                } else if (AppConstant.getCurrentTime() >= items.get(position).getEndTime()) {
                    holder.status.setText("Completed");
                }
                // Within this branch attending is never 1, so any value other than 0 shows the
                // scheduled icon.
                if( items.get(position).getAttending() == 0 ){
                    holder.bookmarkIcon.setImageResource(R.drawable.event_heart_unscheduled);
                } else {
                    holder.bookmarkIcon.setImageResource(R.drawable.event_heart_scheduled);
                }
                // The icon's tag carries the adapter position of its row.
                holder.bookmarkIcon.setTag(position);
                // Uses the colour set by the last bound header; until any header is bound it is 0.
                holder.colorBar.setBackgroundColor(color);
            }
        }
    }

    /**
     * Method returns the count of arraylist items
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Class holds session details
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout container;
        TextView title, subtitle, speaker, time, status, header;
        ImageView bookmarkIcon, secondaryIcon;
        View colorBar;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            // Header and event layouts share this holder, so views a layout lacks come back as
            // null from findViewById.
            try {
                header = (TextView) itemView.findViewById(R.id.header);
            }catch (Exception e){

            }
            try {
                container = (LinearLayout) itemView.findViewById(R.id.container);
                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                speaker = (TextView) itemView.findViewById(R.id.speaker);
                time = (TextView) itemView.findViewById(R.id.time);
                status = (TextView) itemView.findViewById(R.id.status);
                bookmarkIcon = (ImageView) itemView.findViewById(R.id.bookmark);
                secondaryIcon = (ImageView) itemView.findViewById(R.id.secondaryIcon);
                colorBar = itemView.findViewById(R.id.color_bar);
                // If the layout has no container view, container is null and this call throws; the
                // empty catch absorbs it, and that holder gets no click listener.
                container.setOnClickListener(this);
            }catch (Exception e){

            }
        }

        @Override
        public void onClick(View v) {
            // Only clicks on the container open the session.
            if( v.getId() == R.id.container ) {
                if( AppConstant.isLollipopOrLater() ){
                    int location[] = new int[2];
                    // These are screen coordinates of the row's top-left corner; x is moved to the
                    // horizontal centre, so a row at x 100 with width 400 gives 300, while y stays
                    // at the top edge.
                    v.getLocationOnScreen(location);
                    location[0] += v.getWidth() / 2;
                    // The position is read at click time with getLayoutPosition, so it matches the
                    // row as currently laid out; it is used both to look up the event id and as
                    // the position sent on.
                    SessionActivity.launch(location, activity, items.get(getLayoutPosition()).getId(), getLayoutPosition(), fragPosition, true );
                    // Turns off the default window transition for this launch.
                    activity.overridePendingTransition(0, 0);
                } else {
                    // On older versions the same values are sent as intent extras, with isMyAgenda
                    // set to true.
                    Intent intent = new Intent(activity, SessionActivity.class);
                    intent.putExtra("eventId", items.get(getLayoutPosition()).getId());
                    intent.putExtra("position", getLayoutPosition());
                    intent.putExtra("fragPosition", fragPosition);
                    intent.putExtra("isMyAgenda", true);
                    activity.startActivity(intent);
                }
            }
        }
    }
}
