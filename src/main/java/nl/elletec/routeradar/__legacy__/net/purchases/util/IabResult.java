package nl.elletec.routeradar.__legacy__.net.purchases.util;

/**
 * The outcome of a billing call: the store's response code (0 is success) or one of the helper's
 * own negative codes, with a message.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The code is appended here, so getMessage() and toString() both carry it, e.g. "Purchase
		// failed (response: 3)".
		this.message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}

}
