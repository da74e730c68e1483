/*
 * Pulls incremental conference data from the sync endpoint and writes it into the local databases
 * and preferences. On the UI thread, onPreExecute optionally shows a blocking progress dialog and
 * opens three database adapters. doInBackground posts the conference id, user id and last sync
 * time; on HTTP 200 with a true "flag" it stores the conference, events, meals, quiz categories,
 * quiz answers, community members and speakers, then applies the server's deletions. onPostExecute
 * closes the adapters, moves the last sync time forward only if every section succeeded, and
 * always broadcasts "syncBroadcast". The adapters are shared across all three phases, so the task
 * must be started through execute rather than by calling the methods directly.
 */
package com.rallelin.wiroc.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.db.CommitteeDbAdapter;
import com.rallelin.wiroc.db.CommonTables;
import com.rallelin.wiroc.db.EventsDbAdapter;

import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GetLastSyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * HTTP status parsed from the post; it stays 0 when the request throws before parsing, and
     * onPostExecute then never saves a sync time.
     */
    private int responseCode;
    /**
     * Starts as the server's "flag" and is cleared by every failing section; only a value still
     * true at the end lets onPostExecute record the sync time.
     */
    private boolean syncFlag = false;
    /**
     * Only showProgress is read here: the two-argument constructor sets it, and it controls both
     * showing and dismissing the dialog.
     */
    private boolean syncStarted = false, syncPaused = false, syncCancelled = false , showProgress =  false;

    /**
     * Opened in onPreExecute, written from the background thread in doInBackground, and closed in
     * onPostExecute.
     */
    EventsDbAdapter eventsDbAdapter;
    CommonTables commonTables;
    CommitteeDbAdapter committeeDbAdapter;
    ProgressDialog progressDialog;
    /**
     * Filled from the "conference" object, where a missing key and a JSON null both become "".
     */
    String conferenceTitle,conferenceSubTitle,startDate,endDate,address,latitude,longitude,cell,phone,email,link;


    /**
     * Runs without a dialog and leaves AppConstant.isManualSync unchanged.
     */
    public GetLastSyncTask(Context context) {
        this.context = context;
    }

    /**
     * Sets the shared static AppConstant.isManualSync when the task is built, not when it runs;
     * this class never resets it.
     */
    public GetLastSyncTask(Context context  , boolean showProgress){
        this.context = context;
        this.showProgress  =  showProgress;
        AppConstant.isManualSync = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        if(showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        eventsDbAdapter = new EventsDbAdapter(this.context);
        committeeDbAdapter = new CommitteeDbAdapter(this.context);
        commonTables = new CommonTables(this.context);
        // A failed open is only logged, and the task still goes on into doInBackground with the
        // same adapters.
        try{
            eventsDbAdapter.open();
            commonTables.open();
            committeeDbAdapter.open();
        }catch (SQLException exception){
            exception.printStackTrace();
        }


    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            JSONParser jsonParser = new JSONParser(context);
            String url = "https://api.conference-app.example:1344/sync-data";
            JSONStringer jsonStringer = new JSONStringer();
            // Builds a body such as {"conference_id":…,"user_id":…,"last_sync":"12345"};
            // concatenating with "" sends the time as a JSON string, not a number.
            jsonStringer.object().key("conference_id").value(UserDataPreferences.getConferenceId(context)).key("user_id").
                    value(UserDataPreferences.getUserId(context)).key("last_sync").value(""+UserDataPreferences.getLastSyncTime(context)).endObject();

            // Element 0 is read as the status code text and element 1 as the body; a non-numeric
            // code throws and is caught by the outer catch.
            String[] response = jsonParser.postJson(url,jsonStringer.toString());
            responseCode = Integer.valueOf(response[0]);
            // Returning here leaves syncFlag false, but onPostExecute still closes the adapters
            // and broadcasts.
            if(responseCode != HttpURLConnection.HTTP_OK)
                return null;

            JSONObject responseObject = new JSONObject(response[1]);
            // A reply without "flag" is treated as false, so nothing is stored.
            if(responseObject.has("flag"))
                syncFlag = responseObject.getBoolean("flag");
            else
                syncFlag = false;

            if(syncFlag){

                // Every later section reads from this object, and each has its own try, so one
                // failing section does not stop the others. A missing top-level array such as
                // "meal" still throws inside its section, clears syncFlag, and keeps the old sync
                // time.
                JSONObject dataObject = responseObject.getJSONObject("data");

                try{
                    JSONObject jsonObject = dataObject.getJSONObject("conference");

                    // The conference object must contain "locations". If it does not, this throws
                    // before saveConference runs, so neither the conference nor its locations are
                    // saved.
                    JSONArray locationArr = jsonObject.getJSONArray("locations");
                    String conferenceId   = jsonObject.has("id")?jsonObject.getString("id") :"";
                    conferenceTitle = jsonObject.has("title")?jsonObject.isNull("title")?"":jsonObject.getString("title") : "";
                    conferenceSubTitle = jsonObject.has("sub_title")?jsonObject.isNull("sub_title")?"":jsonObject.getString("sub_title") : "";
                    startDate = jsonObject.has("start_date")?jsonObject.isNull("start_date")?"":jsonObject.getString("start_date") : "";
                    endDate = jsonObject.has("end_date")?jsonObject.isNull("end_date")?"":jsonObject.getString("end_date") : "";
                    address = jsonObject.has("address")?jsonObject.isNull("address")?"":jsonObject.getString("address") : "";
                    latitude = jsonObject.has("lat")?jsonObject.isNull("lat")?"":jsonObject.getString("lat") : "";
                    longitude = jsonObject.has("lng")?jsonObject.isNull("lng")?"": jsonObject.getString("lng"): "";
                    cell = jsonObject.has("cell")?jsonObject.isNull("cell")?"": jsonObject.getString("cell") : "";
                    phone = jsonObject.has("phone")?jsonObject.isNull("phone")?"" : jsonObject.getString("phone") : "";
                    email = jsonObject.has("email")?jsonObject.isNull("email")?"" : jsonObject.getString("email") : "";
                    link = jsonObject.has("link")?jsonObject.isNull("link")?"" : jsonObject.getString("link") : "";

                    UserDataPreferences.saveConference(context, conferenceId, conferenceTitle,conferenceSubTitle,startDate,endDate, address,
                            latitude,longitude,cell,phone,email, link);


                    // Locations are kept as the raw JSON array text.
                    UserDataPreferences.saveLocations(context, locationArr.toString());
                    SharedPreferences sharedPreferencesLoc = context.getSharedPreferences(UserDataPreferences.LOCATION_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editorLoc = sharedPreferencesLoc.edit();
                    editorLoc.clear();
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

                try{
                    JSONArray eventArray = dataObject.getJSONArray("event");
                    // A failed saveEvent is caught per event, so later events still load. A
                    // malformed event, for example one without "address_detail", throws to the
                    // outer catch and ends the loop there.
                    for(int i = 0; i < eventArray.length(); i++){
                        JSONObject obj = eventArray.getJSONObject(i);
                        String conferenceID,id,title,desc,note,eventLink,geoAddressId,venueName = "";
                        long date,startTime,endTime, newStartTime, newEndTime;
                        int isAttend , isCancelled;

                        conferenceID = obj.has("conference")?obj.getString("conference"):"";
                        id = obj.has("id")?obj.getString("id"):"";
                        title = obj.has("title")?obj.getString("title"):"";
                        date = obj.has("date") ? obj.getLong("date") : 0;
                        startTime = obj.has("start_time")?obj.getLong("start_time") : 0;
                        endTime = obj.has("end_time")?obj.getLong("end_time"):0;
                        newStartTime = obj.has("new_start_time")?obj.getLong("new_start_time"):0;
                        newEndTime = obj.has("new_end_time")?obj.getLong("new_end_time"):0;

                        JSONObject jsonAddress = obj.getJSONObject("address_detail");
                        if (jsonAddress.has("name"))
                            venueName = jsonAddress.getString("name");

                        String hall = "";
                        if (obj.has("hall"))
                            hall = obj.getString("hall");

                        // For example, hall "Hall A" with name "Main" gives "Hall A Main"; with no
                        // hall it is just "Main"; with a hall but no name it becomes "Hall A "
                        // with a trailing space.
                        if (!hall.equals(""))
                            venueName = hall + " " + venueName ;

                        desc = obj.has("desc")?obj.getString("desc"):"";;
                        note = obj.has("note")?obj.getString("note"):"";
                        eventLink = obj.has("link")?obj.getString("link"):"";
                        geoAddressId = obj.has("address_id")?obj.isNull("address_id")?"":obj.getString("address_id"):"";
                        // stored as 0 when the flag is true, 1 otherwise (also when missing)
                        isAttend = (obj.has("is_attend") ? obj.getBoolean("is_attend") : false) ? 0 : 1;
                        // The same inverted 0/1 encoding is used for is_cancelled.
                        isCancelled = (obj.has("is_cancelled") ? obj.getBoolean("is_cancelled") : false) ? 0 : 1;
                        String speaker = "", images = "";

                        // Speakers and images are stored as JSON array text, or "" when the key is
                        // absent.
                        if (obj.has("speakers"))
                            speaker = obj.getJSONArray("speakers").toString();

                        if (obj.has("images"))
                            images = obj.getJSONArray("images").toString();
                        try {
                            eventsDbAdapter.saveEvent(id, title, venueName, date, startTime, endTime, newStartTime, newEndTime, isAttend, isCancelled, speaker, images, desc, note, eventLink, conferenceID, geoAddressId);
                        }catch(Exception exception){
                            exception.printStackTrace();
                            syncFlag = false;
                        }
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

                try{
                    JSONArray mealArray = dataObject.getJSONArray("meal");
                    for(int i = 0; i < mealArray.length(); i++){
                        JSONObject mealObj = mealArray.getJSONObject(i);
                        long date,startTime,endTime;
                        String  type,conferenceID,mealID;

                        date = mealObj.has("date")?mealObj.getLong("date"):0;
                        type = mealObj.has("type")?mealObj.getString("type"):"";
                        startTime = mealObj.has("start_time")?mealObj.getLong("start_time"):0;
                        endTime = mealObj.has("end_time")?mealObj.getLong("end_time") : 0;
                        conferenceID = mealObj.has("conference")?mealObj.getString("conference") : "";
                        mealID = mealObj.has("id")?mealObj.getString("id") : "";

                        // "items" is required; a meal without it throws and skips that meal and
                        // all later meals.
                        JSONArray mealCourses = mealObj.getJSONArray("items");
                        // Any existing row with the same id is deleted before the insert, so a
                        // meal sent again replaces the old one instead of adding a second row.
                        Cursor meal =  commonTables.findMeal(mealID);
                        if(meal.moveToFirst())
                            commonTables.deleteMeal(mealID);
                        meal.close();

                        commonTables.insertMeal(date, mealCourses.toString(), type, mealID, conferenceID, startTime, endTime);
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }


                try{
                    JSONArray categoryArray = dataObject.getJSONArray("category");
                    for(int i = 0; i < categoryArray.length(); i++){
                        JSONObject catObj = categoryArray.getJSONObject(i);
                        // Builds a copy of the category with fixed defaults: "" for text fields,
                        // "0" for start_time and end_time, and false for the three booleans. The
                        // server key "event" is renamed to "event_id". The copy is stored as one
                        // JSON string.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id",catObj.has("id")?catObj.isNull("id")?"":catObj.getString("id") :"");
                        jsonObject.put("name",catObj.has("name")?catObj.isNull("name")?"":catObj.getString("name") :"");
                        jsonObject.put("date", catObj.has("date")?catObj.isNull("date")?"":catObj.getString("date") :"");

                        jsonObject.put("start_time",catObj.has("start_time")?catObj.isNull("start_time")?"0":catObj.getString("start_time") :"0");
                        jsonObject.put("end_time", catObj.has("end_time")?catObj.isNull("end_time")?"0":catObj.getString("end_time") :"0");
                        jsonObject.put("allow_date_time",catObj.has("allow_date_time")?catObj.isNull("allow_date_time")?false:catObj.getBoolean("allow_date_time") :false);
                        jsonObject.put("activation_time",catObj.has("activation_time")?catObj.isNull("activation_time")?"":catObj.getString("activation_time") :"");
                        jsonObject.put("deactivation_time",catObj.has("deactivation_time")?catObj.isNull("deactivation_time")?"":catObj.getString("deactivation_time") :"");

                        jsonObject.put("is_custom_active",catObj.has("is_custom_active")?catObj.isNull("is_custom_active") ? false : catObj.getBoolean("is_custom_active") : false );
                        jsonObject.put("is_custom_deactive",catObj.has("is_custom_deactive") ?catObj.isNull("is_custom_deactive")?false:catObj.getBoolean("is_custom_deactive") : false);

                        jsonObject.put("event_id",catObj.has("event")?catObj.isNull("event")?"":catObj.getString("event"):"");

                        // Here "id" is read without a default, so a category without an id throws
                        // and ends the category loop.
                        commonTables.saveCategory(UserDataPreferences.getConferenceId(context), catObj.getString("id"), jsonObject.toString(),0,0,0,0,0);
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

                try{
                    JSONArray quesAnsArray = dataObject.getJSONArray("queAns");
                    for(int i = 0; i < quesAnsArray.length(); i++){
                        JSONObject quesAns = quesAnsArray.getJSONObject(i);
                        JSONObject category = quesAns.getJSONObject("category");
                        JSONArray questArray = quesAns.getJSONArray("questions");

                        // A category that has questions is first set to attended 0. It returns to
                        // 1 only if one of its questions has an "attend" object with an "ans", so
                        // a category with no answered questions ends at 0.
                        if(questArray.length() > 0){
                            commonTables.updateAttendedQuiz(category.has("id")?category.isNull("id")?"":category.getString("id") : "", 0);
                        }

                        for(int j = 0; j < questArray.length(); j++){
                            JSONObject questObj = questArray.getJSONObject(j);
                            JSONObject attendObj = null;
                            String userAns = "0";
                            // A missing "attend" object is normal for an unanswered question. It
                            // is only logged, userAns stays "0", and syncFlag is not cleared.
                            try {
                                attendObj = questObj.getJSONObject("attend");
                                userAns = attendObj.getString("ans");
                                commonTables.updateAttendedQuiz(category.getString("id"), 1);
                            }catch (Exception exception){
                                exception.printStackTrace();
                            }

                            // The stored result is reset to "0","0" before the answer row is
                            // saved. "option" is required, and a question without it throws to the
                            // outer queAns catch.
                            commonTables.updateAnswerResult(questObj.has("id")?questObj.isNull("id")?"" : questObj.getString("id") : "", "0", "0");
                            commonTables.saveAnswer(questObj.has("category_id")?questObj.isNull("category_id")?"" : questObj.getString("category_id") : "",
                                    questObj.has("id")?questObj.isNull("id")?"" : questObj.getString("id") : "",
                                    questObj.has("que")?questObj.isNull("que")?"" : questObj.getString("que") : "",
                                    questObj.has("ans")?questObj.isNull("ans")?"0":questObj.getString("ans") : "0",
                                    questObj.getJSONObject("option").toString(),
                                    userAns, "0");

                        }
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

                try{
                    JSONArray memberArray = dataObject.getJSONArray("community");
                    for (int i = 0; i < memberArray.length(); i++) {
                        JSONObject memberObject = memberArray.getJSONObject(i);
                        // Every member field, including id, falls back to "" when missing or null.
                        String committeeMemberName = memberObject.has("name")?memberObject.isNull("name")?"" : memberObject.getString("name") : "";
                        String committeeMemberCell = memberObject.has("cell")?memberObject.isNull("cell")?"" : memberObject.getString("cell") : "";
                        String committeeMemberCell2 = memberObject.has("cell1")?memberObject.isNull("cell1")?"" : memberObject.getString("cell1") : "";
                        String committeeMemberEmail = memberObject.has("email")?memberObject.isNull("email")?"" : memberObject.getString("email") : "";
                        String committeeMemberDesignation = memberObject.has("designation")?memberObject.isNull("designation")?"" : memberObject.getString("designation") : "";
                        String committeeMemberImage = memberObject.has("image")?memberObject.isNull("image")?"" : memberObject.getString("image") : "";
                        String committeeMemberId = memberObject.has("id")?memberObject.isNull("id")?"" : memberObject.getString("id") : "";
                        committeeDbAdapter.saveMember(committeeMemberName, committeeMemberCell, committeeMemberCell2, committeeMemberEmail, committeeMemberDesignation, committeeMemberImage, committeeMemberId);

                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

                try{
                    JSONArray speakerArray = dataObject.getJSONArray("speaker");
                    for (int i = 0; i < speakerArray.length(); i++) {
                        JSONObject speakerObject = speakerArray.getJSONObject(i);
                        // Each speaker is stored as its full JSON text keyed by conference and id;
                        // a missing "conference" or "id" ends the loop.
                        commonTables.saveSpeaker(speakerObject.getString("conference"), speakerObject.getString("id"), speakerObject.toString());
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

                try{
                    // Deletions run after all inserts and updates, so an id that appears in both
                    // lists ends up deleted. Each kind has its own try, but a missing sub-array
                    // such as "meal" still counts as a failure and clears syncFlag.
                    JSONObject jsonObject = dataObject.getJSONObject("deleted");

                    try{
                        JSONArray evenDeleteArray = jsonObject.getJSONArray("event");
                        for (int i = 0; i < evenDeleteArray.length(); i++) {
                            eventsDbAdapter.deleteEvent(evenDeleteArray.getString(i));
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                        syncFlag = false;
                    }

                    try{
                        JSONArray mealDeletedArray = jsonObject.getJSONArray("meal");
                        for (int i = 0; i < mealDeletedArray.length(); i++) {
                            commonTables.deleteMeal(mealDeletedArray.getString(i));
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                        syncFlag = false;
                    }

                    try{
                        JSONArray answerDeleted = jsonObject.getJSONArray("queAns");
                        for(int i = 0; i < answerDeleted.length(); i++){
                            commonTables.deleteAnswer(answerDeleted.getString(i));
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                        syncFlag = false;
                    }

                    try{
                        JSONArray categDeleted = jsonObject.getJSONArray("queCategory");
                        for(int i = 0; i < categDeleted.length(); i++){

                            commonTables.deleteCategory(categDeleted.getString(i));
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                        syncFlag = false;
                    }

                    try{
                        JSONArray speakerArray = jsonObject.getJSONArray("speaker");
                        for(int i = 0; i < speakerArray.length(); i++){
                            commonTables.deleteSpeaker(speakerArray.getString(i));
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                        syncFlag = false;
                    }

                    try{
                        JSONArray communityArray = jsonObject.getJSONArray("community");
                        for (int i = 0; i < communityArray.length(); i++) {
                            committeeDbAdapter.deleteMember(communityArray.getString(i));
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                        syncFlag = false;
                    }

                }catch (Exception exception){
                    exception.printStackTrace();
                    syncFlag = false;
                }

            }

        }catch (Exception e){
            // This catches errors in building the request, in the network call, and in reading
            // "data". responseCode may already be 200 at this point, which is why onPostExecute
            // also checks syncFlag.
            e.printStackTrace();
            syncFlag = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The dialog exists only when showProgress was set, so it is dismissed under the same
        // condition.
        if (showProgress)
            progressDialog.dismiss();
        // Closes the adapters opened in onPreExecute, whatever the outcome of doInBackground.
        eventsDbAdapter.close();
        commonTables.close();
        committeeDbAdapter.close();

        if(responseCode == HttpURLConnection.HTTP_OK){
            // syncFlag was cleared if any part failed to be stored, so the next sync asks again from the same time
            if(syncFlag){
                // The stored time is taken as the task finishes, not when the request was sent.
                UserDataPreferences.setLastSyncTime(context , AppConstant.getCurrentTime());
            }
        }

        // The broadcast is sent on success and on failure alike, so receivers cannot tell from it
        // whether new data arrived.
        context.sendBroadcast(new Intent("syncBroadcast"));
    }
}
