/*
 * Declares the Retrofit calls for a user's destinations: list with GET, create with POST, replace
 * with PUT and remove with DELETE. The uid path value selects the user and fdid selects the
 * destination. Every call sends a fixed Authorization header reading MAC.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.List;

public interface FavoriteDestinationsEndpoint {
    @GET(value = "users/{uid}/destinations")
    @Headers(value = "Authorization: MAC")
    Call<List<FavoriteDestination>> fetch(
            @Path(value = "uid") final String uid);

    @POST(value = "users/{uid}/destinations")
    @Headers(value = "Authorization: MAC")
    Call<FavoriteDestination> create(
            @Path(value = "uid") final String uid,
            @Body final FavoriteDestination favoriteDestination);

    @PUT(value = "users/{uid}/destinations/{fdid}")
    @Headers(value = "Authorization: MAC")
    Call<FavoriteDestination> update(
            @Path(value = "uid") final String uid,
            @Path(value = "fdid") final String favoriteDestinationId,
            @Body final FavoriteDestination favoriteDestination);

    /**
     * Delete is typed to return a destination body, like the other single-item calls.
     */
    @DELETE(value = "users/{uid}/destinations/{fdid}")
    @Headers(value = "Authorization: MAC")
    Call<FavoriteDestination> delete(
            @Path(value = "uid") final String uid,
            @Path(value = "fdid") final String favoriteDestinationId);
}
