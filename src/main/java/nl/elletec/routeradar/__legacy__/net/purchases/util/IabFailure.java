package nl.elletec.routeradar.__legacy__.net.purchases.util;

/**
 * A billing call that did not succeed, with its result.
 */
public class IabFailure extends Exception {

	private final IabResult result;

	public IabFailure(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
