/*
 * Loads the current user's profile by GET and updates the stored login state. A cancellable dialog
 * is shown while the request runs. onPostExecute saves the "data" object, sets the authenticated
 * and member flags, and refreshes the view when the task was started from UpdateProfileActivity.
 */
package com.rallelin.wiroc.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetuserDetails extends AsyncTask<Void, Void, Void> {

    Context context;
    String[] response;
    int statusCode = 0;
    private ProgressDialog progressDialog;
    private boolean refresh;

    public GetuserDetails(Context context ,  boolean refresh) {
        this.context = context;
        this.refresh = refresh;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        // The user can dismiss the dialog, but that does not stop the task; the results are still
        // applied afterwards.
        progressDialog.setCancelable(true);
        progressDialog.show();

    }

    @Override
    protected Void doInBackground(Void... params) {

        JSONParser jsonParser = new JSONParser(context);
        String url = "https://api.conference-app.example:1344/user/view/"+ UserDataPreferences.getUserId(context);
        try{
            response = jsonParser.getJson(url);
            // statusCode stays 0 if the request throws, so onPostExecute skips everything except
            // closing the dialog.
            statusCode = Integer.parseInt(response[0]);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The dialog may already be gone because it is cancellable.
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        try{
            if(statusCode == HttpURLConnection.HTTP_OK){
                JSONObject jsonObject = new JSONObject(response[1]);
                // A body without "flag" throws here and is only logged.
                if(jsonObject.getBoolean("flag")){

                    JSONObject  object = jsonObject.getJSONObject("data");
                    UserDataPreferences.saveUserData(context, object);

                    boolean isAuthenticated = object.has("is_authenticated")?object.getBoolean("is_authenticated"): false;
                    UserDataPreferences.setAuthenticated(context, isAuthenticated);

                    // An authenticated user is always stored as a member; otherwise "is_member" is
                    // used, defaulting to false.
                    if( isAuthenticated )
                         UserDataPreferences.setMember(context  , true);
                      else
                         UserDataPreferences.setMember(context  , object.has("is_member")?object.getBoolean("is_member") : false);

                    // Only an UpdateProfileActivity context gets its authentication view
                    // refreshed; other callers get just the saved preferences.
                    if(context instanceof  UpdateProfileActivity)
                         ((UpdateProfileActivity)context).refreshAuthView();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
