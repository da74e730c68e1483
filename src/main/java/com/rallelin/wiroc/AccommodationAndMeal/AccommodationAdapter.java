/*
 * Shows a list of accommodation bookings in a RecyclerView, where each list entry is a raw JSON
 * string that is parsed again every time a row is bound. onBindViewHolder reads fields through
 * getText, which turns a missing or null value into an empty string. Time fields go through
 * getDateTime, which formats numeric values with AppConstant. setItems swaps the whole list and
 * redraws every row.
 */
package com.rallelin.wiroc.AccommodationAndMeal;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's allocated accommodations. Each item is one JSON object text with name, address,
 * room, check_in and check_out (epoch ms).
 */
public class AccommodationAdapter extends RecyclerView.Adapter<AccommodationAdapter.RecyclerViewHolder> {

    private ArrayList<String> items;
    MainActivity activity;

    public AccommodationAdapter(ArrayList<String> items, MainActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * The given list itself is kept, not a copy, so later changes the caller makes to it appear at
     * the next redraw; notifyDataSetChanged rebinds every visible row.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_accommodation, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        JSONObject item;
        try {
            // A row that is not valid JSON is skipped with no text set, so a recycled holder keeps
            // the text of the row it showed before.
            item = new JSONObject(items.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        holder.nameText.setText(getText(item, "name"));
        holder.addressText.setText(getText(item, "address"));
        String room = getText(item, "room");
        // An empty room also drops the "Room : " label, so the line is blank rather than a label
        // with nothing after it.
        holder.roomText.setText(room.equals("") ? "" : "Room : " + room);
        holder.checkInText.setText("Check-in : " + getDateTime(item, "check_in"));
        holder.checkOutText.setText("Check-out : " + getDateTime(item, "check_out"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String getText(JSONObject item, String key) {
        // isNull is true both for a missing key and for a JSON null, so either gives "" instead of
        // the literal text "null" that optString returns for a JSON null.
        return item.isNull(key) ? "" : item.optString(key);
    }

    /**
     * A value that is not a number is shown as it is.
     */
    private String getDateTime(JSONObject item, String key) {
        // For example "1500000000000" parses and is shown as a formatted date and then a time,
        // while "TBA" or an empty value fails parseLong and is returned unchanged.
        String value = getText(item, key);
        try {
            long time = Long.parseLong(value);
            return AppConstant.formatDate(time) + " " + AppConstant.formatTime(time);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, addressText, roomText, checkInText, checkOutText;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.accommodation_name_text);
            addressText = (TextView) itemView.findViewById(R.id.accommodation_address_text);
            roomText = (TextView) itemView.findViewById(R.id.accommodation_room_text);
            checkInText = (TextView) itemView.findViewById(R.id.accommodation_check_in_text);
            checkOutText = (TextView) itemView.findViewById(R.id.accommodation_check_out_text);
        }
    }
}
