package com.fenbevan.getapp.utils;

import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;

public class SmsUtils {
    private final static String TAG = SmsUtils.class.getSimpleName();

    /**
     * Returns the match from the first message whose sender is exactly "Example Sender", or null
     * if that message has no match. Codes from other senders are ignored. Returns null when no
     * sender matches.
     */
    public static String extractVerificationCode(Intent intent) {
        SmsMessage[] messages = getSmsMessages(intent);
        for (SmsMessage msg : messages) {
            String verificationCode = null;
            String sender = msg.getOriginatingAddress();
            String body = msg.getMessageBody().toString();
            Matcher matcher = ValidationUtils.CodePatterns.VERIFICATION_CODE.matcher(body);
            if (matcher.find()) {
                verificationCode = matcher.group();
            }
            Log.d(TAG, "onReceive(): sender=" + sender);
            if (sender.equals("Example Sender")) {
                return verificationCode;
            }
        }
        return null;
    }

    /**
     * Returns the SmsMessages found in the given intent.
     *
     * @param intent the SMS intent to get the messages from.
     * @return a list of all SmsMessages found.
     */
    private static SmsMessage[] getSmsMessages(Intent intent) {
        // From KitKat the platform helper parses the intent. Older versions read the raw "pdus"
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } else {
            // Get the message bundle and create an array of messages
            Object pdus[] = (Object [])intent.getExtras().get("pdus");
            // One SmsMessage is created per PDU, in the order received.
            SmsMessage messages[] = new SmsMessage[pdus.length];
            for (int n = 0; n < messages.length; n++) {
                messages[n] = SmsMessage.createFromPdu((byte[])pdus[n]);
            }
            return messages;
        }
    }
}
