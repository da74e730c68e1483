// Stand-in for Google Cloud Messaging (GoogleCloudMessaging): a device stand-in that hands out
// registration ids and tells the type of a received message intent; no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private final Map<String, String> registrationIds = new HashMap<>();

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /** Registers this app with the given senders; the same senders get the same id again. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String senders = TextUtils.join(",", senderIds);
        String registrationId = registrationIds.get(senders);
        if (registrationId == null) {
            registrationId = senders + ":" + packageName + ":" + UUID.randomUUID();
            registrationIds.put(senders, registrationId);
        }
        return registrationId;
    }

    /** The type of a received message: its "message_type" extra, or a plain message when absent. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
