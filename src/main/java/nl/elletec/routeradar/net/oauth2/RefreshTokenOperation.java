package nl.elletec.routeradar.net.oauth2;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class RefreshTokenOperation extends ValueResponseCallback<OAuth2Token> {

	private String refreshToken;


	public RefreshTokenOperation(ModelSource source, String refreshToken) {
		super(source, false);
		this.refreshToken = refreshToken;
	}


	@Override
	protected void execute() {
		RouteradarApi.getInstance().oAuth2Endpoint.refreshToken(refreshToken, OAuth2Endpoint.GRANT_TYPE_REFRESH_TOKEN).enqueue(this);
		// Reference dropped after the request is issued, so a second execute would send
		// null.
		refreshToken = null;
	}


}
