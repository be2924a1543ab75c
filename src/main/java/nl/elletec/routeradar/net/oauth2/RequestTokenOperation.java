/*
 * Sends one password-grant token request, with this operation as the Retrofit callback. The
 * credentials are held only until the request is enqueued.
 */
package nl.elletec.routeradar.net.oauth2;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class RequestTokenOperation extends ValueResponseCallback<OAuth2Token> {

	private String username;
	private String password;


	public RequestTokenOperation(ModelSource source, String username, String password) {
		super(source, false);
		this.username = username;
		this.password = password;
	}


	@Override
	protected void execute() {
		RouteradarApi.getInstance().oAuth2Endpoint.requestToken(username, password, OAuth2Endpoint.GRANT_TYPE_PASSWORD).enqueue(this);
		// Credentials are cleared once the call is queued.
		username = null;
		password = null;
	}


}
