// Stand-in for the billing library: no payment service is reached. Every payment answers unpaid,
// unless a test's own call to setPaidForTesting(true) makes it answer paid.
package mp;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class MpUtils {

	public static final String PAYMENT_BROADCAST_ACTION = "mp.info.PAYMENT_STATUS_CHANGED";
	public static final String EXTRA_BILLING_STATUS = "billing_status";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_PRODUCT_NAME = "product_name";
	public static final String EXTRA_SERVICE_ID = "service_id";
	public static final int MESSAGE_STATUS_BILLED = 2;
	public static final int MESSAGE_STATUS_FAILED = 3;

	private static String broadcastPermission;
	private static boolean paid = false;

	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}

	public static void setPaidForTesting(boolean answerPaid) {
		paid = answerPaid;
	}

	/*
	 * Reports the payment's status to the app as the billing service would
	 */
	static void pay(Context context, PaymentRequest request) {
		Intent status = new Intent(PAYMENT_BROADCAST_ACTION);
		status.setPackage(context.getPackageName());
		status.putExtra(EXTRA_BILLING_STATUS, paid ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_FAILED);
		status.putExtra(EXTRA_USER_ID, paid ? UUID.randomUUID().toString() : "");
		status.putExtra(EXTRA_PRODUCT_NAME, request.getProductName());
		status.putExtra(EXTRA_SERVICE_ID, request.getServiceId());
		context.sendBroadcast(status, broadcastPermission);
	}
}
