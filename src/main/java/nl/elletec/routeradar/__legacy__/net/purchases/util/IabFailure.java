package nl.elletec.routeradar.__legacy__.net.purchases.util;

/**
 * A failed billing result, as the error of the operation that got it.
 */
public class IabFailure extends Exception {

	private final IabResult result;

	public IabFailure(IabResult result) {
		// The message is the billing result's own, and the full result stays readable through
		// getResult.
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}

}
