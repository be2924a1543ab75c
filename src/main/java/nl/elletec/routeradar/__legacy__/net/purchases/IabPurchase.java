/*
 * Server-side record of an in-app purchase, serialized through its @Expose fields. The Purchase
 * constructor copies the store's product id, time, receipt, signature and token, sets platform to
 * android and marks the item NEW so that PurchaseCollection will post it. pid, status and
 * expirationTimestamp are left null by that constructor.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import com.zaltaro.model.content.ModelItemState;
import com.zaltaro.model.content.impl.ModelItemImpl;
import com.google.gson.annotations.Expose;

import java.util.Date;

import nl.elletec.routeradar.__legacy__.net.purchases.util.Purchase;

public class IabPurchase extends ModelItemImpl {
	
	@Expose
	private String pid;
	@Expose
	private String platform;
	@Expose
	private String token;
	@Expose
	private String prid;
	@Expose
	private String receipt;
	@Expose
	private String receiptSignature;
	@Expose
	private String status;
	@Expose
	private Date purchaseTimestamp;
	@Expose
	private Date expirationTimestamp;
	
	public IabPurchase() {
		
	}
	
	public IabPurchase(Purchase purchase) {
		this.platform = "android";
		this.prid = purchase.getSku();
		// Date(long) takes milliseconds since the epoch, so getPurchaseTime is expected in that
		// unit.
		this.purchaseTimestamp = new Date(purchase.getPurchaseTime());
		this.receipt = purchase.getReceipt();
		this.receiptSignature = purchase.getSignature();
		this.token = purchase.getToken();
        setState(ModelItemState.NEW);
	}

	@Override
	public String getServerId() {
		return pid;
	}
	
	public String getProductId() {
		return prid;
	}
	
	public String getReceipt() {
		return receipt;
	}

	public String getReceiptSignature() {
		return receiptSignature;
	}

}
