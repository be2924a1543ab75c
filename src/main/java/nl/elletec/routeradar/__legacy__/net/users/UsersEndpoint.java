/*
 * Retrofit interface for the users resource, where every call returns a User body and uid fills
 * the {uid} path segment. The nested classes are the JSON bodies for password requests and resets.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.google.gson.annotations.Expose;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UsersEndpoint {

    static class PasswordRequest {

        public PasswordRequest(String email) {
            this.email = email;
        }

        @Expose
        String email;
    }

    /**
     * ResetPasswordOperation sends the uid both in the path and in this body.
     */
    static class PasswordReset {

        public PasswordReset(String uid, String password, String hash) {
            this.uid = uid;
            this.password = password;
            this.hash = hash;
        }

        @Expose
        String uid;
        @Expose
        String password;
        @Expose
        String hash;

    }

    /**
     * fetch, update and delete carry the fixed MAC Authorization header; create and the two
     * password calls go without it.
     */
    @GET(value = "users/{uid}")
    @Headers(value = "Authorization: MAC")
    Call<User> fetch(@Path(value = "uid") String uid);

    @POST(value = "users")
    Call<User> create(@Body User user);
    /**
     * This header annotation applies to the update method below, not to create above.
     */
    @Headers(value = "Authorization: MAC")

    @PUT(value = "users/{uid}")
    Call<User> update(@Path(value = "uid") String uid, @Body User user);
    @DELETE(value = "users/{uid}")

    @Headers(value = "Authorization: MAC")
    Call<User> delete(@Path(value = "uid") String uid);

    @POST(value = "users/{uid}/request-password")
    Call<User> requestPassword(@Path(value = "uid") String uid, @Body PasswordRequest request);

    @POST(value = "users/{uid}/reset-password")
    Call<User> resetPassword(@Path(value = "uid") String uid, @Body PasswordReset reset);
}
