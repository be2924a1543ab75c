/*
 * Holds one OAuth2 token set and keeps it current through asynchronous network operations.
 * requestToken, revokeToken and fetch start operations whose finished results come back through
 * didFinishOperation. processOAuthToken then copies the result's fields into this instance and
 * turns the relative lifetime into an absolute expiry. hasAccessToken and refreshToken read that
 * expiry to decide whether a refresh is due. calculateMac signs requests with the MAC key and
 * algorithm from the last response.
 */
package nl.elletec.routeradar.net.oauth2;

import android.util.Base64;

import com.zaltaro.model.content.impl.AbstractContentItem;
import com.zaltaro.model.operation.Operation;
import com.google.gson.annotations.Expose;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.elletec.routeradar.RouteradarConstants;

public class OAuth2Token extends AbstractContentItem {

	private static final String TAG = "OAuth2Token";


	public static final String MAC_TYPE_HMAC_SHA_1   = "HmacSHA1";
	public static final String MAC_TYPE_HMAC_SHA_256 = "HmacSHA256";


	public static final String MAC_ALGORITHM_HMAC_SHA_1   = "hmac-sha-1";
	public static final String MAC_ALGORITHM_HMAC_SHA_256 = "hmac-sha-256";


	public static final String TOKEN_TYPE_MAC = "mac";


	/**
	 * Five minutes (1000 × 60 × 5 = 300000 ms), the margin before expiry at which a token already
	 * counts as stale.
	 */
	public static final long TOKEN_FRESHNESS_MILLIS = 1000L*60L*5L;


	@Expose
	private String accessToken;

	@Expose
	private String tokenType;

	/**
	 * Lifetime in seconds, as received; processOAuthToken turns it into expires.
	 */
	@Expose
	private Long expiresIn;

	@Expose
	private String refreshToken;

	@Expose
	private String kid;

	@Expose
	private String macKey;

	@Expose
	private String macAlgorithm;

	@Expose
	private Date expires;


	public String getKid() {
		return kid;
	}


	/**
	 * Builds the string "METHOD uri[?query] PROTOCOL\nhost[:port]\nextension\n" and returns its
	 * Base64 HMAC without line breaks, or null if no MAC can be set up. For example, with no path
	 * prefix match and no fixed host, ("get", "/x", "a=1", "http/1.1", "Srv", 8080, "") signs "GET
	 * /x?a=1 HTTP/1.1\nsrv:8080\n\n".
	 */
	public String calculateMac(String httpMethod, String requestUri, String query, String protocol, String host, int port, String extension) {
		Mac mac = getMacAlgorithm();
		if (null == mac) {
			return null;
		}

		StringBuilder res = new StringBuilder(httpMethod.toUpperCase(Locale.ENGLISH));
		res.append(' ');

		// When a path prefix is configured, it is stripped from the URI before signing.
		if (null == RouteradarConstants.API_PATH_PREFIX) {
			res.append(requestUri);
		}
		else {
			if (requestUri.startsWith(RouteradarConstants.API_PATH_PREFIX)) {
				res.append(requestUri, RouteradarConstants.API_PATH_PREFIX.length(), requestUri.length());
			}
			else {
				res.append(requestUri);
			}
		}

		if (null != query) {
			res.append('?');
			res.append(query);
		}

		res.append(' ');
		res.append(protocol.toUpperCase(Locale.ENGLISH));
		res.append('\n');

		// A configured API host replaces the request's host.
		if (null == RouteradarConstants.API_HOST) {
			res.append(host.toLowerCase(Locale.ENGLISH));
		}
		else {
			res.append(RouteradarConstants.API_HOST.toLowerCase(Locale.ENGLISH));
		}

		// default http and https ports are left out
		if ((80 != port) && (443 != port)) {
			res.append(':');
			res.append(port);
		}
		res.append('\n');

		res.append(extension);
		res.append('\n');


		byte[] macBytes = mac.doFinal(res.toString().getBytes());
		return Base64.encodeToString(macBytes, Base64.NO_WRAP);
	}


	/**
	 * Returns null when the algorithm name is not recognised or when the JCA rejects the type or
	 * key, so calculateMac then returns null.
	 */
	private Mac getMacAlgorithm() {
		String type = getMacType();
		if (null == type) {
			return null;
		}

		Mac mac;
		try {
			mac = Mac.getInstance(type);
			mac.init(getSecret(type));
		}
		catch(NoSuchAlgorithmException e) {
			return null;
		}
		catch(InvalidKeyException e) {
			return null;
		}

		return mac;
	}


	/**
	 * Maps the token's algorithm names to JCA names; any other value, including null, gives null.
	 */
	private String getMacType() {
		if (OAuth2Token.MAC_ALGORITHM_HMAC_SHA_1.equals(macAlgorithm)) {
			return OAuth2Token.MAC_TYPE_HMAC_SHA_1;
		}
		if (OAuth2Token.MAC_ALGORITHM_HMAC_SHA_256.equals(macAlgorithm)) {
			return OAuth2Token.MAC_TYPE_HMAC_SHA_256;
		}
		return null;
	}


	private SecretKeySpec getSecret(String macType) {
		if (null == macKey) {
			return null;
		}

		return new SecretKeySpec(macKey.getBytes(), macType);
	}


	public boolean hasRefreshToken() {
		return ((null != refreshToken) && ( ! refreshToken.isEmpty()));
	}


	public boolean hasAccessToken(boolean addGracePeriod) {
		return hasAccessToken(addGracePeriod ? TOKEN_FRESHNESS_MILLIS : 0L);
	}


	/**
	 * True only if expires is strictly after now plus gracePeriod. With a 300000 ms grace, a token
	 * expiring in four minutes gives false.
	 */
	public boolean hasAccessToken(long gracePeriod) {
		if (null == expires) {
			return false;
		}

		Date currentDate = new Date();
		Date checkDate   = new Date(currentDate.getTime() + gracePeriod);

		return (0 < expires.compareTo(checkDate));
	}


	/**
	 * Returns true while a refresh is running or was started; false for a fetched, still-valid
	 * token with no fetch in progress, or when no refresh could start (no refresh token).
	 */
	public boolean refreshToken(boolean addGracePeriod) {
		// Locks on this, as processOAuthToken does, so checking the token and starting a fetch
		// cannot interleave with storing a new result.
		synchronized(this) {
			if (isFetched() && hasAccessToken(addGracePeriod)) {
				return isFetching();
			}
			else if ( ! isFetching()) {
				fetch();
			}
			return isFetching();
		}
	}


	@Override
	protected Operation getFetchOperation(boolean force) {
		// Without a refresh token no fetch operation exists.
		if (null == refreshToken) {
			return null;
		}

		return new RefreshTokenOperation(this, refreshToken);
	}


	public void requestToken(String username, String password) {
		new RequestTokenOperation(this, username, password).start();
	}


	/**
	 * Clears the matching local fields and calls didChange before the server is told. An
	 * unrecognised hint changes nothing, and a token that was already null sends no request.
	 */
	public void revokeToken(String hint) {
		String tokenToRevoke = null;
		if (OAuth2Endpoint.TOKEN_TYPE_HINT_ACCESS_TOKEN.equals(hint)) {
			tokenToRevoke = accessToken;
			accessToken = null;
			tokenType   = null;
			expiresIn   = null;
			kid         = null;
			macKey      = null;
			macAlgorithm= null;
			expires     = null;
			didChange();
		}
		else if (OAuth2Endpoint.TOKEN_TYPE_HINT_REFRESH_TOKEN.equals(hint)) {
			tokenToRevoke = refreshToken;
			refreshToken = null;
			didChange();
		}


		if (null != tokenToRevoke) {
			new RevokeTokenOperation(this, tokenToRevoke, hint).start();
		}
	}


	/**
	 * Revokes the access token first and then the refresh token; each starts its own operation.
	 */
	public void revokeAll() {
		revokeToken(OAuth2Endpoint.TOKEN_TYPE_HINT_ACCESS_TOKEN);
		revokeToken(OAuth2Endpoint.TOKEN_TYPE_HINT_REFRESH_TOKEN);
	}


	@Override
	public void invalidate(boolean invalidateContents) {
		// Clearing also drops the refresh token, so getFetchOperation returns null until a new
		// token is requested.
		if (invalidateContents) {
			accessToken = null;
			tokenType   = null;
			expiresIn   = null;
			kid         = null;
			macKey      = null;
			macAlgorithm= null;
			refreshToken= null;
			expires     = null;
		}
		super.invalidate(invalidateContents);
	}


	@Override
	public void didFinishOperation(Operation operation) {
		if (operation instanceof RefreshTokenOperation) {
			didFinishRefreshOperation((RefreshTokenOperation)operation);
		}
		else if (operation instanceof RequestTokenOperation) {
			didFinishRequestOperation((RequestTokenOperation)operation);
		}
		super.didFinishOperation(operation);
	}


	private void didFinishRequestOperation(RequestTokenOperation op) {
		processOAuthToken((OAuth2Token)op.getResult());
	}


	private void didFinishRefreshOperation(RefreshTokenOperation op) {
		processOAuthToken((OAuth2Token)op.getResult());
	}


	private void processOAuthToken(OAuth2Token token) {
		synchronized(this) {
			setFetchTimestamp(token.getFetchTimestamp());

			accessToken   = token.accessToken;
			tokenType     = token.tokenType;
			expiresIn     = token.expiresIn;
			// Copied as received, so a response without a refresh token clears the stored one.
			refreshToken  = token.refreshToken;
			kid           = token.kid;
			macKey        = token.macKey;
			macAlgorithm  = token.macAlgorithm;
			Date currentDate = new Date();
			// Expiry is measured from the local clock at processing time. An expiresIn of 3600
			// gives now + 3600000 ms. Null, zero or a negative value sets expires to now, so
			// hasAccessToken returns false.
			if ((null != expiresIn) && (0L < expiresIn)) {
				expires = new Date(currentDate.getTime() + (1000L * expiresIn));
			}
			else {
				expires = currentDate;
			}
		}
	}


}
