/*
 * Reads the parts of an incoming SMS, joins their bodies, and broadcasts the first six-digit code
 * found in the joined text.
 */
package com.rallelin.wiroc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.rallelin.wiroc.Util.AppConstant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives incoming SMS and, when a message holds the 6-digit one-time code, hands the code to the
 * screen whose code dialog is open through the app broadcast "SmsBroadcast" (extra "code").
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The lookarounds require exactly six digits with no digit on either side, so "code 123456."
     * matches while a run of seven digits does not.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        // Parts are appended in order, so a code split across two parts of a long message is still
        // found. From Marshmallow on, the "format" extra tells createFromPdu how to decode each
        // part.
        for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
            SmsMessage message = AppConstant.isMarshmallowOrLater()
                    ? SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
                    : SmsMessage.createFromPdu((byte[]) pdu);
            text.append(message.getMessageBody());
        }
        Matcher code = CODE.matcher(text);
        if (code.find())
            context.sendBroadcast(new Intent("SmsBroadcast").putExtra("code", code.group()));
    }
}
