package nl.elletec.routeradar.net.oauth2;

import d.b.e;
import d.b.o;

public interface OAuth2Endpoint {

	static final String GRANT_TYPE_PASSWORD      = "password";
	static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";


	static final String TOKEN_TYPE_HINT_ACCESS_TOKEN  = "access_token";
	static final String TOKEN_TYPE_HINT_REFRESH_TOKEN = "refresh_token";


	/**
	 * Form-encoded POST; the token endpoint serves both password and refresh_token grants.
	 */
	@e
	@o(a="oauth2/token")
	d.b_2<OAuth2Token> refreshToken(@d.b.c_2(a="refresh_token") String refreshToken, @d.b.c_2(a="grant_type") String grantType);


	@e
	@o(a="oauth2/token")
	d.b_2<OAuth2Token> requestToken(@d.b.c_2(a="username") String username, @d.b.c_2(a="password") String password, @d.b.c_2(a="grant_type") String grantType);


	/**
	 * token_type_hint takes one of the TOKEN_TYPE_HINT values above.
	 */
	@e
	@o(a="oauth2/revoke")
	d.b_2<OAuth2Token> revokeToken(@d.b.c_2(a="token") String token, @d.b.c_2(a="token_type_hint") String typeHint);


}
