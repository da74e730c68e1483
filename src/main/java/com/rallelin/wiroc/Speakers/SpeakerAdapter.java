/*
 * Shows speaker cards in a RecyclerView, each built from a JSON string with a name, location,
 * designation and image path. The list passed in is used directly as the displayed list, while
 * setItems keeps a separate full copy that filterItems rebuilds the displayed list from by name.
 * Images load through Universal Image Loader with an avatar placeholder. Tapping a card opens
 * SpeakerProfile with that card's JSON and a shared-element image transition.
 */
package com.rallelin.wiroc.Speakers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.RecyclerViewHolder> {

    public SpeakerAdapter(ArrayList<String> items, MainActivity activity, int layoutId){
        this.items = items;
        this.activity = activity;
        this.layoutResId = layoutId;
        // 8 dp converted to pixels for the current screen density, used for every card margin.
        margin = AppConstant.dpToPx(8, activity);
        // Shows the avatar while loading, caches in memory and on disk, follows EXIF orientation,
        // and decodes as RGB_565, which takes 2 bytes per pixel instead of 4.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_big)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
    /**
     * Template for card layout params: full width, with height fitted to the content;
     * onBindViewHolder builds a fresh copy from these sizes.
     */
    FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    private JSONObject currentObject;
    int layoutResId;
    DisplayImageOptions imageOptions;
    /**
     * Full set read by filterItems; it stays empty until setItems runs, so any filter applied
     * before that finds nothing.
     */
    ArrayList<String> allItems = new ArrayList<>();
    /**
     * The displayed list, which is the same list object the caller passed in; filterItems clears
     * and refills it.
     */
    private ArrayList<String> items;
    MainActivity activity;
    int margin;

    public void setItems(ArrayList<String> items){
        allItems.clear();
        allItems.addAll(items);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Every card gets top and side margins, and only the last one also gets a bottom margin.
        // This keeps the gap between cards at one margin and leaves the same space after the final
        // card. Each card gets its own params, so one card's margins don't move the others.
        itemParams = new FrameLayout.LayoutParams(itemParams.width, itemParams.height);
        if (position == getItemCount() - 1) {
            itemParams.setMargins(margin, margin, margin, margin);
        } else {
            itemParams.setMargins(margin, margin, margin, 0);
        }
        holder.cardView.setLayoutParams(itemParams);

        // A row whose text is not valid JSON gets its margins but no new text or image.
        currentObject = getItemJson(position);
        if (currentObject != null) {
            try {
                // Each missing key gives an empty string; for the image, that makes loadImage set
                // the placeholder avatar.
                String text = currentObject.has("name") ? currentObject.getString("name") : "";
                holder.nameText.setText(text);
                text = currentObject.has("location") ? currentObject.getString("location") : "";
                holder.locationText.setText(text);
                text = currentObject.has("designation") ? currentObject.getString("designation") : "";
                holder.designationText.setText(text);
                text = currentObject.has("image") ? currentObject.getString("image") : "";
                loadImage(text, holder.speakerImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView cardView;
        TextView nameText, locationText, designationText;
        public ImageView speakerImage;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.card_view);
            this.nameText = (TextView) itemView.findViewById(R.id.speaker_name_text);
            this.locationText = (TextView) itemView.findViewById(R.id.speaker_location_text);
            this.designationText = (TextView) itemView.findViewById(R.id.speaker_designation_text);
            this.speakerImage = (ImageView) itemView.findViewById(R.id.speaker_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SpeakerProfile.class);
            // Finds the image inside the tapped card so the transition starts from it; the
            // transition pairs it with a view carrying the same name, "speakerImg", in the started
            // activity.
            ImageView currentImg = (ImageView) v.findViewById(R.id.speaker_image);
            currentObject = getItemJson(getLayoutPosition());
            if (currentObject != null) {
                // The whole JSON is passed as text; when parsing fails, the activity starts
                // without this extra.
                intent.putExtra("profile", currentObject.toString());
            }
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, currentImg, "speakerImg");
            // Scene transitions run only from Lollipop on; older versions start the activity
            // without animation options.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                activity.startActivity(intent, options.toBundle());
            } else {
                activity.startActivity(intent);
            }
        }
    }

    public JSONObject getItemJson(int position) {
        JSONObject json = null;
        try {
            json = new JSONObject(items.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void loadImage(String imageUrl, ImageView imageView) {
        // The stored value is a path relative to a fixed server base, which is prepended here.
        if (!imageUrl.equals("")) {
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + imageUrl, imageView, imageOptions);
        } else {
            imageView.setImageResource(R.drawable.avatar_big);
        }
    }

    public void filterItems(String filter) {
        items.clear();
        // A null or empty filter shows everything; otherwise the name gets a case-insensitive
        // substring match, and entries that fail to parse are skipped.
        if (filter == null || filter.length() == 0) {
            items.addAll(allItems);
        } else {
            filter = filter.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allItems.size(); i++) {
                try {
                    JSONObject jsonObject = new JSONObject(allItems.get(i));
                    String name = jsonObject.has("name") ? (jsonObject.isNull("name") ? "" : jsonObject.getString("name")) : "";

                    if (name.toLowerCase(Locale.getDefault()).contains(filter)) {
                        items.add(allItems.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the fragment's static empty message is toggled; the list view stays visible.
        if (items.size() == 0) {
            SpeakerFragment.emptyText.setVisibility(View.VISIBLE);
        } else {
            SpeakerFragment.emptyText.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }
}
