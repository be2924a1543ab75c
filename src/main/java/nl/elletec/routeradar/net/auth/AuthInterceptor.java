/*
 * OkHttp interceptor that adds an optional Accept header and then picks how to authorize each
 * request. Requests to the API host always get Basic credentials. Elsewhere, a bare Authorization
 * value of Basic or MAC is replaced with Basic credentials built from the user's server ID or with
 * a MAC signature over the OAuth2 token. Any other value, or no header, passes unchanged. On the
 * MAC path, a missing token or a 401 or 403 reply blocks the calling thread in awaitToken until
 * the account store's listener callbacks report that the token operation has ended.
 */
package nl.elletec.routeradar.net.auth;

import android.util.Base64;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.net.oauth2.OAuth2Token;

public class AuthInterceptor implements Interceptor, AccountManager.AccountListener {

    private final Object lock = new Object();
    private volatile boolean waiting;

    private String acceptHeader;

    public AuthInterceptor(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }

    public AuthInterceptor() {
        this(null);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request;
        if (acceptHeader != null) {
            // The Accept header is added to a rebuilt copy, which every scheme below sends; the
            // chain's original request is left as it was.
            request = chain.request().newBuilder().header("Accept", acceptHeader).build();
        } else {
            request = chain.request();
        }
        Response response;

        // The API-host check comes first, so any Basic or MAC value on such a request is ignored
        // and overwritten.
        if (isApiHost(request.url())) {
            response = authorizeDefault(chain, request);
        } else {
            String authMethod = request.headers().get("Authorization");
            if (authMethod != null) {
                if (authMethod.equals("Basic")) {
                    response = authorizeBasic(chain, request);
                } else if (authMethod.equals("MAC")) {
                    response = authorizeMac(chain, request);
                } else {
                    response = chain.proceed(request);
                }
            } else {
                response = chain.proceed(request);
            }
        }
        return response;
    }

    private Response authorizeBasic(Interceptor.Chain chain, Request request) throws IOException {
        String serverId = RouteradarApplication.getNetworkStore().getUser().getServerId();
        // The server ID is both user name and password, so ID abc puts abc:abc into the header.
        return chain.proceed(new BasicAuthHeader(serverId, serverId, request).getRequest());
    }

    private Response authorizeMac(Interceptor.Chain chain, Request request) throws IOException {
        OAuth2Token token = RouteradarApplication.getNetworkStore().getToken();
        // Without a token, the thread first waits for a refresh, then signs with whatever token
        // the store holds; if it has no MAC the request goes out without Authorization.
        if (!token.hasAccessToken(true)) {
            token = awaitToken(true);
        }
        Response result = chain.proceed(new MacAuthHeader(token, request).getRequest());
        int code = result.code();
        // On 401 or 403 the first response is closed and the request resent once, but only when
        // the new token has an access token; otherwise the rejected response is returned.
        if (code == 401 || code == 403) {
            token = awaitToken(false);
            if (token.hasAccessToken(false)) {
                result.close();
                result = chain.proceed(new MacAuthHeader(token, request).getRequest());
            }
        }
        return result;
    }

    private Response authorizeDefault(Interceptor.Chain chain, Request request) throws IOException {
        return chain.proceed(new BasicAuthHeader("API_USERNAME", "API_PASSWORD", request).getRequest());
    }

    /** Blocks until the token request or refresh has finished */
    private OAuth2Token awaitToken(boolean refreshOnly) {
        // Registers as listener before starting so the callbacks can end the wait; the listener is
        // removed afterwards, and the store's current token is returned whether the operation
        // succeeded or not.
        RouteradarApplication.getNetworkStore().addListener(this);
        // Set before the refresh starts, so an end reported before the wait below is not missed.
        waiting = true;
        // If the store reports nothing was started, the loop is skipped.
        boolean started = RouteradarApplication.getNetworkStore().refreshToken(refreshOnly);
        // Checked under the lock the callbacks take, and again after every wakeup, so spurious or
        // interrupted wakeups keep waiting; there is no timeout.
        synchronized (lock) {
            while (started && waiting) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        RouteradarApplication.getNetworkStore().removeListener(this);

        return RouteradarApplication.getNetworkStore().getToken();
    }

    private boolean isApiHost(HttpUrl url) {
        String host = url.host();
        // Only the host is compared, case-insensitively; scheme and port play no part.
        return host.toLowerCase(Locale.ENGLISH).equals("api.backend.example");
    }

    @Override
    public void onSucceeded(AccountManager.AccountOperation op) {
        // Success, failure and cancellation of a token request or refresh all end the wait in the
        // same way; other operations are ignored.
        switch (op) {
            case TokenRequest:
            case TokenRefresh:
                // The volatile flag can be read outside the lock; it is cleared and notifyAll
                // called under the lock, so the waiting loop in awaitToken sees the change.
                if (waiting) {
                    synchronized (lock) {
                        waiting = false;
                        lock.notifyAll();
                    }
                }
                break;
        }
    }

    @Override
    public void onFailed(AccountManager.AccountOperation op, Throwable t) {
        switch (op) {
            case TokenRequest:
            case TokenRefresh:
                if (waiting) {
                    synchronized (lock) {
                        waiting = false;
                        lock.notifyAll();
                    }
                }
                break;
        }
    }

    @Override
    public void onCancelled(AccountManager.AccountOperation op) {
        switch (op) {
            case TokenRequest:
            case TokenRefresh:
                if (waiting) {
                    synchronized (lock) {
                        waiting = false;
                        lock.notifyAll();
                    }
                }
                break;
        }
    }

    @Override
    public void onStarted(AccountManager.AccountOperation op) {
    }

    /**
     * Builds a signed copy of the request once at construction, so the MAC and its timestamp are
     * fixed from then on.
     */
    private static class MacAuthHeader {
        private final Request request;

        public MacAuthHeader(OAuth2Token token, Request original) {
            // Any existing Authorization header is removed first so only the MAC value is sent;
            // without a MAC the request goes out with no Authorization header.
            String mac = buildMacValue(token, original.method(), original.url());
            Request.Builder builder = original.newBuilder().removeHeader("Authorization");
            request = (mac != null ? builder.header("Authorization", mac) : builder).build();
        }

        public Request getRequest() {
            return request;
        }

        private static String buildMacValue(OAuth2Token token, String method, HttpUrl url) {
            // Milliseconds since the epoch; the same string goes into the MAC and into the header,
            // so the two match.
            String timestamp = String.valueOf(new Date().getTime());
            // The MAC covers the method, encoded path and query, the fixed protocol HTTP/1.1, the
            // host and the port.
            String mac = token.calculateMac(method, url.encodedPath(), url.encodedQuery(), "HTTP/1.1", url.host(), url.port(), timestamp);
            String result;
            if (mac != null) {
                StringBuilder builder = new StringBuilder("MAC");
                builder.append(' ');
                appendParam(builder, "kid", token.getKid());
                builder.append(',');
                appendParam(builder, "ts", timestamp);
                builder.append(',');
                appendParam(builder, "mac", mac);
                // With kid k1, timestamp 1000 and MAC m, the value is MAC
                // kid="k1",ts="1000",mac="m".
                result = builder.toString();
            } else {
                result = null;
            }
            return result;
        }

        private static void appendParam(StringBuilder builder, String key, String value) {
            builder.append(key);
            builder.append("=\"");
            builder.append(value);
            builder.append('\"');
        }
    }

    private static class BasicAuthHeader {
        private final Request request;

        /**
         * Any earlier Authorization header, including a bare Basic value, is replaced.
         */
        public BasicAuthHeader(String username, String password, Request original) {
            request = original.newBuilder().removeHeader("Authorization").header("Authorization", basicValue(username,
                    password)).build();
        }

        public Request getRequest() {
            return request;
        }

        private static String basicValue(String username, String password) {
            // NO_WRAP keeps the Base64 text on one line for the header; user a with password b
            // encodes a:b as YTpi, giving Basic YTpi.
            return "Basic" + ' ' + Base64.encodeToString((username + ':' + password).getBytes(), Base64.NO_WRAP);
        }
    }
}
