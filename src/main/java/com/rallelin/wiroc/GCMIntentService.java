/*
 * Returns the push registration id, caching it in UserDataPreferences so that network registration
 * happens only when no id is stored.
 */
package com.rallelin.wiroc;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.io.IOException;

/**
 * Registers the app for push messages and keeps the registration id in UserDataPreferences.
 * getRegistrationId does network work, so callers run it off the main thread.
 */
public class GCMIntentService {

    public static final String SENDER_ID = "1234567890";

    private Context context;

    public GCMIntentService(Context context) {
        this.context = context;
    }

    /** Returns the stored registration id, registering first when there is none; "" on failure. */
    public String getRegistrationId() {
        String registrationId = UserDataPreferences.getGcmRegistrationId(context);
        // An empty stored value means there is no registration yet; any other value is reused
        // without contacting the server.
        if (!registrationId.equals("")) {
            return registrationId;
        }
        try {
            registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
            // The id is stored only after register succeeds, so a failure saves nothing and the
            // next call tries again.
            UserDataPreferences.setGcmRegistrationId(context, registrationId);
            Log.d("GCMIntentService", "Registered: " + registrationId);
            return registrationId;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
