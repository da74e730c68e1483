package com.rallelin.wiroc.MyAgenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for presenting the comments details
 */
public class CommentReviewAdapter extends RecyclerView.Adapter<CommentReviewAdapter.RecyclerViewHolder> {

    // Context
    private Context context;

    // Arraylist to hold the comment details
    private ArrayList<String> comments;

    // Json object to hold user details and commennt details
    private JSONObject comment;
    /**
     * Overwritten on every bind, so it only ever holds the user of the most recently bound
     * comment.
     */
    JSONObject user;

    // Display options for the Universal Image Loader
    DisplayImageOptions imageOptions;

    /**
     * Delegates to bindHolder, which does all the binding for this list.
     */
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Constructor of the Adpater
     */
    public CommentReviewAdapter(Context context, ArrayList<String> comments){
        this.context = context;
        this.comments = comments;
        // Built once and shared by every row. RGB_565 uses 2 bytes per pixel instead of 4, so a
        // 100x100 avatar takes 20,000 bytes rather than 40,000.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_account_circle_grey600_48dp)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Method to create viewholder view for the listview
     */
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent , false);
        return new RecyclerViewHolder(view);
    }

    /**
     * Method to bind the value to widget
     */
    public void bindHolder(RecyclerViewHolder holder, int position){
        // Nothing is bound when the list is empty.
        if(comments.size()>0) {
            // Get the comment object
            comment = getComment(position);
            // A string that is not JSON binds nothing.
            if (comment == null) {
                return;
            }

            try {
                // A comment with no "user" object is bound with an empty user: no name, no image.
                user = comment.has("user") ? comment.getJSONObject("user") : new JSONObject();

                if (comment != null) {
                    try {
                        // Missing keys fall back to empty text rather than throwing.
                        holder.name.setText( user.has("name") ? user.getString("name"):"");
                        holder.comment.setText( comment.has("comment") ? comment.getString("comment"):"");
                        // A missing "image" key passes an empty path, which still differs from
                        // "false" and so is still requested.
                        loadImage( user.has("image") ? user.getString("image"):"" , holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The creation time is either a timestamp or a date string
            try {
                // When both keys are present, "created_on" is read as a long and wins. With
                // neither key, an empty string is passed to the formatters.
                if (comment.has("created_on")) {
                    holder.createdOn.setText(AppConstant.formatDate(comment.getLong("created_on")));
                    holder.createdTime.setText(AppConstant.formatTime(comment.getLong("created_on")));
                } else {
                    holder.createdOn.setText(AppConstant.formatServerDate(comment.has("createdAt") ? comment.getString("createdAt") : ""));
                    holder.createdTime.setText(AppConstant.formatServerTime(comment.has("createdAt") ? comment.getString("createdAt") : ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method returns the count of arraylist items
     */
    @Override
    public int getItemCount() {
        // Counts every stored string, including ones that fail to parse as JSON.
        return comments.size();
    }

    /**
     * Class holds comment details
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView name, comment, createdOn, createdTime;
        public ImageView image;
        RatingBar ratingBar;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            comment = (TextView) itemView.findViewById(R.id.comment);
            createdOn = (TextView) itemView.findViewById(R.id.created_on);
            createdTime = (TextView) itemView.findViewById(R.id.created_time);
            image = (ImageView) itemView.findViewById(R.id.image);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            // Ratings are never shown in this list.
            ratingBar.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Method to gt the comment details
     */
    public JSONObject getComment(int position) {
        // Returns null when the stored string is not valid JSON.
        JSONObject object = null;
        try {
            // Each bind parses the string again; nothing is cached between binds.
            object = new JSONObject( comments.get(position) );
        }catch (JSONException e){
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Method to load image into the imageview
     */
    private void loadImage(String filePath, ImageView imageView){
        // The literal string "false" means there is no image, and nothing is requested for it.
        if(!filePath.equals("false")) {
            // The base already ends with a slash, so the path is appended without one.
            ImageLoader.getInstance().displayImage("https://api.agenda.example:1344/" + filePath, imageView, imageOptions);
        } else {
            // No uri: clears the row's image and any load still running for it.
            ImageLoader.getInstance().displayImage(null, imageView, imageOptions);
        }
    }
}
