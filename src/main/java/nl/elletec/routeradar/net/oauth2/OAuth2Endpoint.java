/*
 * Retrofit declarations for the OAuth2 token service, each a form-encoded POST. A token is
 * obtained by the password or refresh grant at the token path, and revoked at the revoke path with
 * a type hint. The constants are the grant types and hints sent as form fields.
 */
package nl.elletec.routeradar.net.oauth2;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OAuth2Endpoint {

	static final String GRANT_TYPE_PASSWORD      = "password";
	static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";


	static final String TOKEN_TYPE_HINT_ACCESS_TOKEN  = "access_token";
	static final String TOKEN_TYPE_HINT_REFRESH_TOKEN = "refresh_token";


	@FormUrlEncoded
	@POST(value="oauth2/token")
	Call<OAuth2Token> refreshToken(@Field(value="refresh_token") String refreshToken, @Field(value="grant_type") String grantType);


	@FormUrlEncoded
	@POST(value="oauth2/token")
	Call<OAuth2Token> requestToken(@Field(value="username") String username, @Field(value="password") String password, @Field(value="grant_type") String grantType);


	@FormUrlEncoded
	@POST(value="oauth2/revoke")
	Call<OAuth2Token> revokeToken(@Field(value="token") String token, @Field(value="token_type_hint") String typeHint);


}
