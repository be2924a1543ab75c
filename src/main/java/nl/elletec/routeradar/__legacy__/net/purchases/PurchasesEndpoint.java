/*
 * Retrofit interface for a user's purchase records: fetch lists only active Android purchases
 * through fixed query parameters, and create posts one IabPurchase. Both calls send the fixed
 * Authorization header value MAC.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.List;

public interface PurchasesEndpoint {

	@GET(value = "users/{uid}/purchases?platform=android&status=active")
	@Headers(value = "Authorization: MAC")
	Call<List<IabPurchase>> fetch(@Path(value = "uid") String uid);
	
	@Headers(value = "Authorization: MAC")
	@POST(value = "users/{uid}/purchases")
	Call<IabPurchase> create(@Path(value = "uid") String uid, @Body IabPurchase purchase);

}
