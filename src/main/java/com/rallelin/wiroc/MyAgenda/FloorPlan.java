/*
 * Shows the floor plan images of one location as swipeable, zoomable pages. onCreate reads the
 * location id from the launching intent, scans the stored locations JSON for entries with that id,
 * and collects their layout paths into layoutUrls. Only after that does it attach ImageAdapter,
 * which reads its page count and images from that list. Each page is a TouchImageView created on
 * demand, filled by loadImage, and added to or removed from the pager. A dot indicator tied to the
 * pager shows the current page.
 */
package com.rallelin.wiroc.MyAgenda;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cepheuen.progresspageindicator.ProgressPageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.customcontroll.TouchImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class presents the floor plan of the location
 */
public class FloorPlan extends AppCompatActivity {

    ViewPager pager;

    // Json array to hold address item
    JSONArray addressList;

    // Address Id
    String addressId;

    // Arraylist to store the floor images
    private ArrayList<String> layoutUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floor_plan);

        // Get the ADdress Id and get the floor plan images
        addressId = getIntent().getStringExtra("address_id");


        try {
            // A locations string that is not a JSON array throws here and lands in the catch
            // below, leaving layoutUrls empty so no pager is set up.
            addressList = new JSONArray(UserDataPreferences.getLocations(this));
            if( addressList != null ){

                for( int i = 0; i < addressList.length(); i++ ){
                    JSONObject object = addressList.getJSONObject(i);

                    // The loop does not stop at the first match, so the layouts of every entry
                    // with this id are appended in order. If the intent carried no address_id,
                    // addressId is null and this call throws; the generic catch then leaves the
                    // list as it was.
                    if( addressId.equals(object.getString("id")) ){

                        // An entry with the matching id but no "layouts" array throws here, and
                        // any layouts already collected stay in the list.
                        JSONArray array = object.getJSONArray("layouts");
                        Log.d("Location Array", array.toString());

                        for( int j = 0; j < array.length(); j++ ){
                            Log.d("Image", array.getString(j));
                            layoutUrls.add(array.getString(j));
                        }

                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no layouts the pager gets no adapter and the indicator is left untouched.
        if( layoutUrls.size() > 0 ) {
            // Set up the view pager
            pager = (ViewPager) findViewById(R.id.view_pager);
            pager.setClipToPadding(false);
            pager.setPageMargin(10);
            pager.setAdapter(new ImageAdapter());
            // A limit equal to the page count keeps every page alive once created: with 3 layouts,
            // all 3 stay attached while swiping instead of being destroyed and reloaded.
            pager.setOffscreenPageLimit(layoutUrls.size());
            pager.setCurrentItem(0);

            ProgressPageIndicator progressPageIndicator = (ProgressPageIndicator) findViewById(R.id.progressPageIndicator);
            progressPageIndicator.setViewPager(pager);
            progressPageIndicator.setRadius(18);
            progressPageIndicator.setDotGap(6);
            progressPageIndicator.setFillColor( getResources().getColor(android.R.color.black) );
        }
    }

    /**
     * Method to check the key press events to finish the activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the activity here, and the event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) finish();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method to load image into the imageview
     */
    private void loadImage(String filePath, ImageView imageView){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.floor_plan_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        Log.d("ImageUrl", filePath);
        // A path of "false" loads nothing, so the page stays blank on its transparent background.
        if(!filePath.equals("false")) {
            // No separator is added between the server base and the path.
            ImageLoader.getInstance().displayImage("https://api.agenda.example:1344" + filePath, imageView, options);
        }
    }

    /**
     * Image Adapter for the view pager
     */
    public class ImageAdapter extends PagerAdapter{

        /**
         * Constructor of the Adapter
         */
        ImageAdapter(){

        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public int getCount() {
            return layoutUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so an identity comparison with the object returned
            // by instantiateItem is enough.
            return view == (ImageView) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView image = new TouchImageView(FloorPlan.this);
            image.setBackgroundColor( getResources().getColor( android.R.color.transparent ) );
            loadImage( layoutUrls.get(position), image);
            // The insertion index is clamped to the current child count: position 3 with 2
            // children appends at index 2, while position 1 with 2 children inserts at index 1.
            container.addView(image, ((container.getChildCount() <= position) ? container.getChildCount() : position));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned for this page.
            container.removeView((ImageView) object);
        }
    }
}
