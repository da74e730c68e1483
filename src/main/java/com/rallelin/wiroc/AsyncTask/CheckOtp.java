/*
 * Verifies a one-time code for a user in a background task and, on success, records the login
 * state and moves the user to the main screen. onPreExecute shows a blocking progress dialog.
 * doInBackground posts the user id, the stored conference id and the code, and keeps the parsed
 * reply in fields. onPostExecute, back on the UI thread, reads those fields to update
 * UserDataPreferences, start MainActivity and finish the calling screen, or shows an error alert.
 */
package com.rallelin.wiroc.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.rallelin.wiroc.MainActivity;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.LoginActivity;
import com.rallelin.wiroc.loginandupdate.RegisterActivity;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CheckOtp extends AsyncTask<Void, Void, Void> {

    String userId;
    String code;
    Context context;
    ProgressDialog progressDialog;

    /**
     * Set when the request or its parsing throws; onPostExecute then shows the connection alert
     * without looking at the other fields.
     */
    boolean hasError;
    private boolean flag = false;
    String message;
    JSONObject response;
    int statusCode;

    public CheckOtp(Context context, String code, String userId) {
        this.userId = userId;
        this.code = code;
        this.context = context;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        JSONParser parser = new JSONParser(context);
        try {
            String[] data = parser.postJson("https://api.conference-service.example:1344/user/check-otp", new JSONStringer().object()
                    .key("user_id").value(userId)
                    .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                    .key("code").value(code)
                    .endObject().toString());


            // postJson hands back the HTTP status as text in slot 0 and the body in slot 1; a
            // non-numeric status throws and lands in the catch below.
            statusCode = Integer.parseInt(data[0]);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                response = new JSONObject(data[1]);
                // Absent keys default to a failed check with a generic message, so a 200 reply
                // without "flag" is treated as a rejected code.
                flag = response.has("flag") ? response.getBoolean("flag") : false;
                message = response.has("message") ? response.getString("message") : "Unable to connect to server";
            }

        } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A reply other than 200 leaves flag false but is caught here first, giving the generic
        // connection alert rather than the server's message.
        if (!hasError && statusCode == HttpURLConnection.HTTP_OK) {
            try {
                if (flag) {
                    boolean isAuthenticated = false;
                    // getJSONObject throws JSONException when "data" is missing; that path only
                    // logs, so the user sees no alert after the dialog has closed.
                    JSONObject item = response.getJSONObject("data");
                    if (item.has("is_authenticated")) {
                        isAuthenticated = item.getBoolean("is_authenticated");
                    }

                    UserDataPreferences.setAuthenticated(context, isAuthenticated);
                    UserDataPreferences.setLoggedIn(context, true);
                    // An authenticated user is always stored as a member; otherwise membership
                    // comes from "is_member", defaulting to false.
                    if (isAuthenticated) {

                        UserDataPreferences.setMember(context, true);
                    } else {
                        boolean isMember = item.has("is_member") ? item.getBoolean("is_member") : false;
                        UserDataPreferences.setMember(context, isMember);
                    }
                    UserDataPreferences.saveUserData(context, item);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                    // Only these three screens are finished; any other context starts MainActivity
                    // but stays open behind it.
                    if (context instanceof LoginActivity) {
                        ((LoginActivity) context).finish();
                    } else if (context instanceof RegisterActivity) {
                        ((RegisterActivity) context).finish();
                    } else if (context instanceof UpdateProfileActivity) {
                        ((UpdateProfileActivity) context).finish();
                    }

                } else if (!flag) {
                    // For example, a 200 reply of {"flag":false,"message":"Invalid code"} shows an
                    // alert reading Invalid code.
                    AppConstant.showAlert(context, "Error", message);
                }
            } catch (NullPointerException exception) {
                AppConstant.showAlert(context, "Error", "Unable to connect server.\nPlease try again.");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else {
            AppConstant.showAlert(context, "Error", "Unable to connect server.");
        }
    }
}
