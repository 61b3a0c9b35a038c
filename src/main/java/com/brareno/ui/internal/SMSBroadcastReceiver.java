/*
 * Receives incoming SMS broadcasts and copies a six-character verification code from the message
 * body into the static verificationCode field, where other code can read it. Only SMS_RECEIVED
 * intents are handled. The field changes only when the prefix is found and six characters follow
 * it; otherwise it keeps its earlier value, which starts as the empty string.
 */
package com.brareno.ui.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Date;

public class SMSBroadcastReceiver extends BroadcastReceiver
{
	public static String verificationCode = "";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction() != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			// Each element of the pdus extra is one raw PDU byte array; the loop turns each into
			// an SmsMessage.
			Object[] objs = (Object[]) bundle.get("pdus");
			byte[] pdus;
			SmsMessage[] smss = new SmsMessage[objs.length];
			for (int i = 0, len = objs.length; i < len; i++) 
			{
				pdus = (byte[]) objs[i];
				smss[i] = SmsMessage.createFromPdu(pdus);
			}
	
			Date now = new Date(smss[0].getTimestampMillis());
			String from = smss[0].getOriginatingAddress();
			StringBuilder bodyText = new StringBuilder();
			
			// Only the body of the first message in the broadcast is searched.
			bodyText.append(smss[0].getMessageBody().toString());
	
			try
			{
				// the 6-digit code follows this prefix in the message body
				int start = bodyText.indexOf("본인인증번호는 ");
				if (-1 != start)
				{
					int off = start + "본인인증번호는 ".length();
					// The code is the six characters right after the prefix: with the prefix found
					// at index s and of length p, off = s + p and the code is characters off to
					// off + 5. If fewer than six characters follow, substring throws, the catch
					// returns, and verificationCode stays unchanged.
					verificationCode = bodyText.substring(off, off + 6);
				}
			}
			catch (Exception ex)
			{
				return;
			}
		}
	}
}
