// Stand-in for the billing library's payment request.
package mp;

public final class PaymentRequest {

	private String serviceId;
	private String appSecret;
	private String displayString;
	private String productName;
	private int type;
	private int icon;

	public String getServiceId() {
		return serviceId;
	}

	public String getProductName() {
		return productName;
	}

	public static class PaymentRequestBuilder {

		private final PaymentRequest request = new PaymentRequest();

		public void setService(String serviceId, String appSecret) {
			request.serviceId = serviceId;
			request.appSecret = appSecret;
		}

		public void setDisplayString(String displayString) {
			request.displayString = displayString;
		}

		public void setProductName(String productName) {
			request.productName = productName;
		}

		public void setType(int type) {
			request.type = type;
		}

		public void setIcon(int icon) {
			request.icon = icon;
		}

		public PaymentRequest build() {
			return request;
		}
	}
}
