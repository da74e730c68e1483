package com.rallelin.wiroc.Notification;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are JSON strings, parsed again by getItem on every bind and click.
 */
public class NotificationAdapter extends RecyclerView.Adapter {
    ArrayList<String> items;
    Context context;
    /**
     * timeAgo and currentData are fields kept between rows, so a row whose values are not computed
     * shows those of the row bound before it.
     */
    String timeAgo;
    private JSONObject currentItem;
    private JSONObject currentData;

    /**
     * Constructs a new NotificationAdapter object
     */
    public NotificationAdapter(ArrayList<String> items, final Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Callback for when this adapter has provided an instance of its View as
     * requested by the host RecyclerView
     *
     * @param holder   Instance of the view holder for the view passed to the
     *                 added item range
     * @param position The position of the ViewHolder in the list
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RecyclerViewHolder) holder, position);
    }

    /**
     * Method to create a view to display and initialize under
     * a particular data set
     *
     * @param parent   The ViewGroup in which the view is to be created
     * @param viewType The view type of the new view
     * @return The view holder instance corresponding to the added view in the
     * host view group
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Inflates a notification row and wraps it in a view holder
     *
     * @param parent   The ViewGroup in which the view is to be created
     * @param viewType The view type of the new view
     * @return The view holder representing the created view item
     */
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new RecyclerViewHolder(view);
    }

    /**
     * updated_module picks the row layout: 0 with a non-empty message is a plain message, 2 a
     * session, 3 an exhibitor and 4 questions and answers. Any other value leaves the recycled
     * views as they were.
     */
    public void bindHolder(RecyclerViewHolder recyclerViewHolder, int position) {
        currentItem = getItem(position);
        try {
            if (currentItem != null) {
                // check for condition that message's length is greater than 0 and its updated module is 0
                if ((currentItem.has("message") ? currentItem.getString("message").length() : 0) > 0
                        && (currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0) == 0) {
                    if ((currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0) == 0) {
                        recyclerViewHolder.messageText.setText(currentItem.has("message") ? currentItem.getString("message") : "");
                        // Holders are recycled, so each branch sets the visibility of price and
                        // address itself.
                        recyclerViewHolder.priceText.setVisibility(View.GONE);
                        recyclerViewHolder.addressText.setVisibility(View.GONE);
                        // A message has no update time.
                        recyclerViewHolder.timeText.setText("");
                    }
                } else {
                    // on failure the previous data and time text are kept
                    try {
                        // A missing "data" object makes this throw, which the inner catch
                        // swallows, leaving currentData from the previous row.
                        currentData = new JSONObject(currentItem.optJSONObject("data").toString());
                        // The elapsed time is computed for every module except 1.
                        if ((currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0) != 1) {
                            Log.d("date", currentData.has("updatedAt") ? currentData.getString("updatedAt") : "");
                            long minutes = AppConstant.getMinutesSince(currentData.has("updatedAt") ? currentData.getString("updatedAt") : "");
                            // The bounds are 60 minutes, 1440 a day and 43200 thirty days. For
                            // example 125 gives "2 Hours ago", 3000 gives "2 Days ago" and 90000
                            // gives "2 Months ago"; a year and more counts on in months.
                            if (minutes < 60) {

                                if (minutes >= 0) {

                                    timeAgo = minutes + " Minutes ago";
                                } else {

                                    // A negative count, an update time in the future, shows as
                                    // zero minutes.
                                    timeAgo = "0 Minutes ago";
                                }

                            } else if (minutes < 1440) {

                                timeAgo = minutes / 60 + " Hours ago";
                            } else if (minutes < 43200) {
                                timeAgo = minutes / 1440 + " Days ago";
                            } else {
                                timeAgo = minutes / 43200 + " Months ago";
                            }
                        }
                    } catch (Exception e) {
                    }

                    // session updated
                    if ((currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0) == 2) {
                        recyclerViewHolder.messageText.setText(currentData.has("title") ? currentData.getString("title") : "");
                        recyclerViewHolder.addressText.setText(currentData.has("address") ? currentData.getString("address") : "");
                        recyclerViewHolder.addressText.setVisibility(View.VISIBLE);
                        recyclerViewHolder.priceText.setVisibility(View.GONE);
                        recyclerViewHolder.priceText.setText("");
                        recyclerViewHolder.timeText.setText("" + timeAgo);
                        recyclerViewHolder.timeText.setVisibility(View.VISIBLE);
                    }
                    // exhibitor updated
                    else if ((currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0) == 3) {
                        // A missing "data" object throws here into the outer catch, and the rest
                        // of the row keeps its recycled values.
                        currentData = new JSONObject(currentItem.optJSONObject("data").toString());
                        recyclerViewHolder.priceText.setVisibility(View.VISIBLE);
                        recyclerViewHolder.addressText.setVisibility(View.VISIBLE);
                        recyclerViewHolder.messageText.setText(currentItem.has("message") ? currentItem.getString("message") : "");
                        recyclerViewHolder.addressText.setText("");
                        recyclerViewHolder.priceText.setText(context.getString(R.string.txt_exhibitordetails)+(currentData.has("price") ? currentData.getString("price") : ""));
                        recyclerViewHolder.timeText.setText("" + timeAgo);
                        recyclerViewHolder.timeText.setVisibility(View.VISIBLE);
                    }
                    // questions and answers updated
                    else if ((currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0) == 4) {
                        recyclerViewHolder.priceText.setVisibility(View.VISIBLE);
                        recyclerViewHolder.addressText.setVisibility(View.VISIBLE);
                        recyclerViewHolder.messageText.setText(currentItem.has("message") ? currentItem.getString("message") : "");
                        recyclerViewHolder.addressText.setText("");
                        recyclerViewHolder.priceText.setText("Quetions and answer updated please check it out");
                        recyclerViewHolder.timeText.setText("" + timeAgo);
                        // The questions and answers row hides its time text.
                        recyclerViewHolder.timeText.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to retrieve the number of elements
     * in the adapter
     *
     * @return The number of elements in the adapter
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Method to get the corresponding item at a particular
     * index in a array list
     *
     * @param position The position of the index at which information is to fetched
     * @return Object at the index
     */
    public JSONObject getItem(int position) {
        // Returns null for an unparsable string, and callers check for that.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(items.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // inner class to hold a reference to each item of RecyclerView
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView messageText;
        TextView addressText;
        TextView priceText;
        TextView timeText;

        public RecyclerViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            messageText = (TextView) itemLayoutView.findViewById(R.id.notificationMessage);
            addressText = (TextView) itemLayoutView.findViewById(R.id.txtAddress);
            priceText = (TextView) itemLayoutView.findViewById(R.id.txtPrice);
            timeText = (TextView) itemLayoutView.findViewById(R.id.txtTime);

            itemLayoutView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows the row as it is now laid out.
            currentItem = getItem(getLayoutPosition());
            try {
                if (currentItem != null) {
                    int module = 0;
                    int updatedModule = 0;
                    updatedModule = currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0;
                    // Module 0 opens the full message text and module 2 opens the session named by
                    // data.id. Other modules do nothing on click.
                    if (module == updatedModule) {
                        String message = currentItem.has("message") ? currentItem.getString("message") : "";
                        Intent intent = new Intent(context, NotificationMessageView.class);
                        intent.putExtra("message", message);
                        context.startActivity(intent);

                    } else {
                        module = 2;
                        updatedModule = currentItem.has("updated_module") ? currentItem.getInt("updated_module") : 0;
                        if (module == updatedModule) {
                            currentData = new JSONObject(currentItem.optJSONObject("data").toString());
                            // getString throws when "id" is missing, and the catch below then
                            // skips opening the session.
                            String eventId = currentData.getString("id");
                            Intent intent = new Intent(context, SessionActivity.class);
                            intent.putExtra("eventId", eventId);
                            intent.putExtra("position", getLayoutPosition());
                            intent.putExtra("fragPosition", -1);
                            intent.putExtra("isMyAgenda", false);

                            context.startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
