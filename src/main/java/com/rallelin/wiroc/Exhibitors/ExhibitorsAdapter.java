/*
 * Binds a list of ExhibitorsData objects to RecyclerView rows that show each item's name and
 * description. updateList replaces the list the adapter reads from and redraws every row, so a
 * caller shows new results by passing a new list.
 */
package com.rallelin.wiroc.Exhibitors;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.model.ExhibitorsData;

import java.util.ArrayList;

/**
 * Exhibitor products: name and description per row.
 */
public class ExhibitorsAdapter extends RecyclerView.Adapter<ExhibitorsAdapter.RecyclerViewHolder> {

    private ArrayList<ExhibitorsData> items;
    MainActivity activity;
    ExhibitorsFragment fragment;

    public ExhibitorsAdapter(ArrayList<ExhibitorsData> items, MainActivity activity, ExhibitorsFragment fragment) {
        this.items = items;
        this.activity = activity;
        this.fragment = fragment;
    }

    public void updateList(ArrayList<ExhibitorsData> items) {
        // The list is held by reference, and getItemCount reads its size, so it must not be null.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_exhibitor, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // position indexes straight into the current list, which stays in range because the row
        // count comes from the same list.
        ExhibitorsData item = items.get(position);
        holder.nameText.setText(item.getName());
        holder.descriptionText.setText(item.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, descriptionText;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.exhibitor_name_text);
            descriptionText = (TextView) itemView.findViewById(R.id.exhibitor_description_text);
        }
    }
}
