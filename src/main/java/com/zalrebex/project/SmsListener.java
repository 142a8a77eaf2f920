/*
 * Watches incoming SMS broadcasts and re-broadcasts their text only to receivers in this app's own
 * package. Each non-null message body goes out on the generic SMS action. A body that mentions one
 * of two fixed number strings also has its first standalone four-digit code sent on the pin
 * action. Exceptions while parsing are caught and dropped.
 */
package com.zalrebex.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.project.core.utils.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {

    private SharedPreferences preferences;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            if (bundle != null) {
                try {
                    // Each pdus element is one raw PDU and is handled on its own, so the text of a
                    // multi-part SMS is never joined before matching.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String sender = msgs[i].getOriginatingAddress();

                        String message = msgs[i].getMessageBody();
                        // Only messages mentioning one of these number strings are searched for a
                        // code.
                        if ((message != null) && (message.toLowerCase().contains("12345678905") || message.toLowerCase().contains("+12345678905"))) {
                            // Extract the first standalone 4-digit code from the message
                            Pattern p = Pattern.compile("\\b\\d{4}\\b");
                            Matcher m = p.matcher(message);
                            if (m.find()) {
                                int passCodeStart = m.start();
                                // The word boundaries allow exactly four digits, so the end is
                                // start + 4. For example, "Your code 4821." gives start 10 and
                                // code 4821. An 11-digit run such as the number itself cannot
                                // match.
                                int passCodeEnd = passCodeStart + 4;
                                String otpCode = message.substring(passCodeStart, passCodeEnd);
                                Intent generalIntent = new Intent("com.voltamovement.org.voltasecurecommunications.pin_from_sms_receiver");
                                generalIntent.putExtra(Constants.PINE_CODE_FROM_SMS, otpCode);
                                // setPackage limits delivery to receivers in this app.
                                generalIntent.setPackage(context.getPackageName());
                                context.sendBroadcast(generalIntent);
                            }
                        }

                        // Every non-null body is also sent generically, so a message carrying a
                        // code produces both broadcasts.
                        if (message != null) {
                            Intent generalIntent = new Intent("com.voltamovement.org.voltasecurecommunications.generic_sms_receiver");
                            generalIntent.putExtra("com.voltamovement.org.voltasecurecommunications.generic_sms_text",message);
                            generalIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(generalIntent);
                        }
                    }
                } catch (Exception ex) {}
            }
        }
    }
}
