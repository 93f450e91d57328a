/*
 * Handles the SMS Retriever broadcast. After a successful retrieval it takes the first 6- or
 * 9-digit code in the message text. It rebroadcasts that code as step 2 of the check-phone-number
 * flow, with a success result and the code in the message extra.
 */
package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import evnedor.android.core.EvneDorUtils;
import evnedor.core.net.OperationResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsRetrieverBroadcastReceiver extends BroadcastReceiver {

	// a 6- or 9-digit run that is not part of a longer one
	private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{9}|\\d{6})(?!\\d)");

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
		Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
		// A null or non-success status, such as a timeout, ends here.
		if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;
		String sms = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
		// A missing SMS text is matched as empty, which finds no code.
		Matcher m = CODE.matcher(sms == null ? "" : sms);
		if (!m.find()) return;
		Intent step = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(context));
		step.putExtra("step", 2);
		step.putExtra("result", OperationResult.SUCCESS.getValue());
		// group(1) is the whole 6- or 9-digit run.
		step.putExtra("message", m.group(1));
		context.sendBroadcast(step);
	}
}
