package com.fenbevan.getapp.utils;

import android.content.Intent;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The registration code is read from an incoming SMS of the expected sender only. */
@RunWith(RobolectricTestRunner.class)
public class SmsUtilsTest {

    /** Packs text of plain letters, digits and spaces (the same codes in the GSM alphabet) 7 bits a char. */
    private static byte[] pack(String text) {
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int c = text.charAt(i) & 0x7f;
            out[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }

    /** An SMS-DELIVER PDU from an alphanumeric sender. */
    private static Intent smsIntent(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                          // no service centre
        pdu.write(0x04);                          // SMS-DELIVER
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0);                          // alphanumeric address
        byte[] address = pack(sender);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                          // protocol id
        pdu.write(0x00);                          // GSM 7-bit
        byte[] time = {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        pdu.write(body.length());
        byte[] text = pack(body);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    @Test
    public void codeIsTakenFromTheExpectedSender() {
        assertEquals("482913", SmsUtils.extractVerificationCode(smsIntent("Example Sender", "Your code is 482913")));
    }

    @Test
    public void otherSendersAndMessagesWithoutCodeGiveNothing() {
        assertNull(SmsUtils.extractVerificationCode(smsIntent("Someone", "Your code is 482913")));
        assertNull(SmsUtils.extractVerificationCode(smsIntent("Example Sender", "Welcome 12 times")));
    }
}
