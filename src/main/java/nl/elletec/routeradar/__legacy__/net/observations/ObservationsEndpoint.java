/*
 * Retrofit interface for listing and creating a user's observations, where {uid} is filled from
 * the uid argument, such as "self". Both calls send the fixed Authorization header value MAC.
 */
package nl.elletec.routeradar.__legacy__.net.observations;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.List;

public interface ObservationsEndpoint {

	@GET(value = "users/{uid}/observations")
	@Headers(value = "Authorization: MAC")
	Call<List<Observation>> fetch(@Path(value = "uid") String uid);
	
	@Headers(value = "Authorization: MAC")
	@POST(value = "users/{uid}/observations")
	Call<Observation> create(@Path(value = "uid") String uid, @Body Observation observation);

}
