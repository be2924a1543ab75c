/*
 * Sends one revocation request for a token with its type hint, using this operation as the
 * Retrofit callback.
 */
package nl.elletec.routeradar.net.oauth2;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class RevokeTokenOperation extends ValueResponseCallback<OAuth2Token> {

	private String token;
	private final String tokenTypeHint;


	public RevokeTokenOperation(ModelSource source, String token, String tokenTypeHint) {
		super(source, false);
		this.token = token;
		this.tokenTypeHint = tokenTypeHint;
	}


	@Override
	protected void execute() {
		RouteradarApi.getInstance().oAuth2Endpoint.revokeToken(token, tokenTypeHint).enqueue(this);
		// The token is dropped once queued; the hint stays final.
		token = null;
	}


}
