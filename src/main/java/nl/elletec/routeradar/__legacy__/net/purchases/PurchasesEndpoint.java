package nl.elletec.routeradar.__legacy__.net.purchases;

import d.b.f;
import d.b.k;
import d.b.o;
import d.b.s;

import java.util.List;

public interface PurchasesEndpoint {

	/**
	 * The query fixes platform=android and status=active, so only active android purchases are
	 * returned.
	 */
	@f(a = "users/{uid}/purchases?platform=android&status=active")
	@k(a = "Authorization: MAC")
	d.b_2<List<IabPurchase>> fetch(@s(a = "uid") String uid);
	
	@k(a = "Authorization: MAC")
	@o(a = "users/{uid}/purchases")
	d.b_2<IabPurchase> create(@s(a = "uid") String uid, @d.b.a_2 IabPurchase purchase);

}
