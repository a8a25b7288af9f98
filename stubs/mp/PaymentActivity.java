// Stand-in for the billing library's payment activity: hands each payment to the MpUtils stand-in.
package mp;

import android.app.Activity;

public class PaymentActivity extends Activity {

	protected void makePayment(PaymentRequest request) {
		MpUtils.pay(this, request);
	}
}
