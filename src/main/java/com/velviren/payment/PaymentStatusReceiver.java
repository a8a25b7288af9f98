/*
 * Receives the billing service's status broadcast and, only when its status extra reports the
 * message as billed, passes the intent's user id, product name and service id to
 * Model.onFORPaymentOK.
 */
package com.velviren.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velviren.model.Model;

import mp.MpUtils;

/*
 * Hands a paid status from the billing service to Model
 */
public class PaymentStatusReceiver extends BroadcastReceiver {

	public static final int PAYMENT_OK = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the status extra counts as failed and is ignored, as is every status
		// other than billed.
		if (intent.getIntExtra(MpUtils.EXTRA_BILLING_STATUS, MpUtils.MESSAGE_STATUS_FAILED) == MpUtils.MESSAGE_STATUS_BILLED)
			Model.getInstance().onFORPaymentOK(intent.getStringExtra(MpUtils.EXTRA_USER_ID),
					intent.getStringExtra(MpUtils.EXTRA_PRODUCT_NAME),
					intent.getStringExtra(MpUtils.EXTRA_SERVICE_ID));
	}
}
