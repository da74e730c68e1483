/*
 * Forwards each incoming push intent to GCMNotificationIntentService by retargeting the intent at
 * it. The service is started through startWakefulService so the device stays awake while the
 * message is handled.
 */
package com.rallelin.wiroc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GCMNotificationIntentService, holding a wake lock until
 * the service has handled the intent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(),
                GCMNotificationIntentService.class.getName());
        startWakefulService(context, intent.setComponent(component));
        // Sets the result for ordered delivery of this broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
