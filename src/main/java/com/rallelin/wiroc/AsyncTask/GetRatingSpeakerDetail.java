/*
 * Fetches the rating figures for one event and passes the user's own rating back to
 * SessionActivity. doInBackground posts event_id and user_id and, on HTTP 200, parses the body and
 * reads "flag" into success. onPostExecute, on the UI thread, saves user_rating, total and rating
 * to preferences and calls updateRating. Every failure is only logged, and the activity is not
 * called.
 */
package com.rallelin.wiroc.AsyncTask;

import android.os.AsyncTask;

import com.rallelin.wiroc.MyAgenda.SessionActivity;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.json.JSONStringer;

public class GetRatingSpeakerDetail extends AsyncTask<Void, Void, Void> {


    SessionActivity activity;
    JSONObject response;
    String eventId;
    private int statusCode;
    /**
     * Stays false unless the reply was HTTP 200 and carried a true "flag", so onPostExecute
     * touches response only after a successful parse.
     */
    boolean success;


    public GetRatingSpeakerDetail(SessionActivity activity , String eventId) {
        this.activity  = activity;
        this.eventId = eventId;
        UserDataPreferences.getRatingDetails(activity);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();



    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONParser jsonParser = new JSONParser(activity);
        String url = "https://api.conference-app.example:1344/admin/event/view/";
        JSONStringer jsonStringer;
        try {
            jsonStringer = new JSONStringer().object().key("event_id").value(eventId).key("user_id").value(UserDataPreferences.getUserId(activity)).endObject();
            String jsonStr = jsonStringer.toString();
            String[] res = jsonParser.postJson(url,jsonStr);
            // statusCode stays 0 if the call or the parse throws, which skips all work in
            // onPostExecute.
            statusCode = Integer.valueOf(res[0]);

            if(statusCode == HttpURLConnection.HTTP_OK){
                response = new JSONObject(res[1]);
                success = response.has("flag") ? response.getBoolean("flag") : false ;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        try{
            if(statusCode == HttpURLConnection.HTTP_OK){
                if(success){
                    JSONObject data = response.getJSONObject("data");
                    // Missing values default to "0". A missing "data" or "rating" object throws
                    // and is only logged.
                    String userRating = data.has("user_rating")?data.getString("user_rating") : "0";

                    JSONObject ratingObj = data.getJSONObject("rating");
                    String total = ratingObj.has("total")?ratingObj.getString("total"):"0";
                    String rating = ratingObj.has("rating")?ratingObj.getString("rating") : "0";

                    UserDataPreferences.saveRatingDetails(activity, userRating, total, rating);
                    // The activity is updated only after the preferences are saved, and only with
                    // the user's own rating.
                    activity.updateRating(userRating);

                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
