/*
 * Fetches the active app version for the stored conference while the splash screen is showing, and
 * decides whether to show an update prompt or move on. doInBackground only stores the parsed
 * reply. onPostExecute saves the version info to UserDataPreferences, compares it with the
 * installed version code and calls back into the SplashScreenActivity, which the context must be.
 * Failures in onPostExecute fall back to launchNextScreen.
 */
package com.rallelin.wiroc.AsyncTask;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.rallelin.wiroc.SplashScreenActivity;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersion extends AsyncTask<Void, Void, Void> {

    Context context;
    private static long splashDelay = 1000;
    JSONObject response;

    public CheckVersion(Context context) {

        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        JSONParser jsonParser = new JSONParser(context);
        try {

            // Any of the listed exceptions is only logged and leaves response null, which the
            // catch in onPostExecute turns into launchNextScreen.
            String[] data = jsonParser.getJson("https://api.conference-service.example:1344/active-version/1/" + UserDataPreferences.getConferenceId(context));
            response = new JSONObject(data[1]);

        } catch (JSONException e) {

            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);


        try {
            boolean flag = response.getBoolean("flag");
            if (flag) {
                JSONObject dataobject = response.getJSONObject("data");

                // The version name must be an integer string: a missing name becomes 0, and a
                // non-numeric one throws NumberFormatException into the catch below.
                String name = dataobject.has("name") ? dataobject.getString("name") : "0";
                boolean isHardUpdate = dataobject.has("is_hard_update") ? dataobject.getBoolean("is_hard_update") : false;
                UserDataPreferences.saveVersionInfo(context, isHardUpdate, Integer.parseInt(name));

                // A newer version exists on the server
                if (UserDataPreferences.getLatestVersion(context) > AppConstant.getAppVersionCode(context)) {
                    // A hard update always prompts; a soft one prompts only when no user is logged
                    // in. For example, server version 5, installed version 4, a soft update and a
                    // logged-in user skip the dialog and launch the next screen.
                    if (UserDataPreferences.isHardUpdate(context)) {
                        ((SplashScreenActivity) context).showUpdateDialog(isHardUpdate);
                    } else if (!UserDataPreferences.isHardUpdate(context) && !UserDataPreferences.isLoggedIn(context)) {
                        ((SplashScreenActivity) context).showUpdateDialog(isHardUpdate);
                    } else {
                        ((SplashScreenActivity) context).launchNextScreen(splashDelay);
                    }
                } else {
                    ((SplashScreenActivity) context).launchNextScreen(splashDelay);
                }
            } else {
                ((SplashScreenActivity) context).launchNextScreen(splashDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((SplashScreenActivity) context).launchNextScreen(splashDelay);
        }

    }
}
