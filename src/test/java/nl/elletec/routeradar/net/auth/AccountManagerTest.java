/*
 * Exercises AccountManager's sign-up, log-in, log-out, anonymous profile and token handling
 * against the Backend test server, plus AuthInterceptor's signing of plain OkHttp calls. Before
 * each test, signUp bootstraps the app, registers a listener that records every succeeded and
 * failed AccountOperation, and signs up a fresh random address, waiting for its token and then
 * clearing the record. Each test then starts an operation and waits on the succeeded set, the
 * failed map or the expired flag. forgetPurchases clears a static RouteradarApplication flag after
 * every test, since static state outlives the test's application.
 */
package nl.elletec.routeradar.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltaro.model.request.RequestException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseManager;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.auth.AccountManager.AccountOperation;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    private AccountManager accounts;
    /**
     * Each operation that reported success since the last clear; as an EnumSet it records a
     * repeated success once.
     */
    private final Set<AccountOperation> succeeded = EnumSet.noneOf(AccountOperation.class);
    /**
     * The last error per operation; a later failure of the same operation replaces the earlier
     * one.
     */
    private final Map<AccountOperation, Throwable> failed = new EnumMap<>(AccountOperation.class);
    /**
     * Set once the session listener registered in signUp is called.
     */
    private boolean expired;
    /**
     * A new address for every test, so the server does not know it before signUp.
     */
    private final String email = UUID.randomUUID() + "@example.nl";

    private final AccountManager.AccountListener listener = new AccountManager.AccountListener() {
        @Override
        public void onStarted(AccountOperation what) {
        }

        @Override
        public void onFailed(AccountOperation what, Throwable error) {
            failed.put(what, error);
        }

        @Override
        public void onSucceeded(AccountOperation what) {
            succeeded.add(what);
        }

        @Override
        public void onCancelled(AccountOperation what) {
        }
    };

    @Before
    public void signUp() {
        Backend.bootstrap();
        accounts = MainApplication.getAccountManager();
        accounts.addListener(listener);
        accounts.addSessionListener(() -> expired = true);
        accounts.signUp(email, "geheim12", null);
        // Sign-up counts as done once a TokenRequest has succeeded; clearing afterwards leaves
        // each test only its own operations.
        Backend.await(() -> succeeded.contains(AccountOperation.TokenRequest));
        succeeded.clear();
    }

    @After
    public void forgetPurchases() {
        RouteradarApplication.setFeatureOne(false);
    }

    @Test
    public void logInGetsTheTokenThenTheAccountData() throws Exception {
        // Added before logIn so the purchases read after it already holds the pro product.
        Backend.server().addPurchase(email, PurchaseManager.PRO_PRODUCT_ID);
        accounts.logIn(email, "geheim12");
        Backend.await(() -> succeeded.contains(AccountOperation.TokenRequest));
        // the log in screen then reads the user, which brings its purchases and destinations
        accounts.getUser().fetch();
        // Waits for all three reads, since the pro check below depends on the purchases read.
        Backend.await(() -> succeeded.containsAll(EnumSet.of(AccountOperation.UserRead,
                AccountOperation.PurchasesRead, AccountOperation.DestinationsRead)));
        assertEquals(email, accounts.getUser().getEmail());
        assertTrue(accounts.isLoggedIn());
        assertTrue(MainApplication.isRouteradarPro());

        // a query with an escape is signed as sent, as the server checks it; the API's Accept header
        // is sent with it
        final String[] accept = new String[1];
        // The network interceptor runs after AuthInterceptor, so it sees the Accept header as the
        // request goes out.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor("application/json"))
                .addNetworkInterceptor(chain -> {
                    accept[0] = chain.request().header("Accept");
                    return chain.proceed(chain.request());
                }).build();
        Request request = new Request.Builder().url(Backend.server().getBaseUrl() + "users/self/purchases?status=a%20b")
                .header("Authorization", "MAC").build();
        // A 200 means the server accepted the signature over the escaped query; try-with-resources
        // closes the response.
        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
        assertEquals("application/json", accept[0]);
    }

    /** Makes a MAC-signed call to the user's profile; its outcome is a status code or an exception. */
    private static Object[] signedCall() {
        // The call is enqueued, so this returns at once with slot 0 still null; the callback fills
        // it later on an OkHttp thread, with the status code (body closed) or the IOException, and
        // callers wait for it to turn non-null.
        final Object[] outcome = new Object[1];
        Request request = new Request.Builder().url(Backend.server().getBaseUrl() + "users/self")
                .header("Authorization", "MAC").build();
        new OkHttpClient.Builder().addInterceptor(new AuthInterceptor()).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                outcome[0] = e;
            }

            @Override
            public void onResponse(Call call, Response response) {
                outcome[0] = response.code();
                response.close();
            }
        });
        return outcome;
    }

    @Test
    public void aSignedCallAfterLogOutIsAnsweredUnsigned() {
        accounts.logOut();
        final Object[] outcome = signedCall();
        Backend.await(() -> outcome[0] != null);
        // After logOut there is no token to sign with, so the server refuses the call with 401.
        assertEquals(401, outcome[0]);
    }

    @Test
    public void aNewStartOfALoggedInUserReadsItsPurchasesAgain() {
        Backend.server().addPurchase(email, PurchaseManager.PRO_PRODUCT_ID);
        // a new process: the app's static state is rebuilt from what the app stored
        new Backend().onSetupApplicationState();
        RuntimeEnvironment.getApplication().onCreate();
        // Pro status comes back only once the restarted app has read the purchase added before the
        // restart.
        Backend.await(MainApplication::isRouteradarPro);
    }

    @Test
    public void logInWithAWrongPasswordFails() {
        accounts.logIn(email, "verkeerd1");
        Backend.await(() -> failed.containsKey(AccountOperation.TokenRequest));
        RequestException error = (RequestException) failed.get(AccountOperation.TokenRequest);
        assertEquals(RequestException.ErrorKind.HTTP, error.getKind());
        // The error is an HTTP kind whose message begins with the status, here 400, and the
        // account stays logged out.
        assertTrue(error.getMessage().startsWith("400"));
        assertFalse(accounts.isLoggedIn());
    }

    @Test
    public void anUnknownRefreshTokenEndsTheSession() throws InterruptedException {
        Backend.server().revokeTokens(email);
        // the server refuses the access token it forgot, also when asked again
        accounts.getUser().fetch();
        Backend.await(() -> failed.containsKey(AccountOperation.UserRead));
        assertTrue(failed.get(AccountOperation.UserRead).getMessage().startsWith("401"));
        // then comes the refresh that a token near its end gets, and a signed call refused meanwhile
        // waits for it (the paused main looper holds back the refresh's end)
        accounts.getToken().fetch();
        // Started right after the refresh, so it is refused while that refresh is still pending.
        final Object[] outcome = signedCall();
        // Sleeps on the test thread without running the main looper, so background work goes on
        // while main-thread callbacks stay queued until the waits below.
        Thread.sleep(1000L);
        Backend.await(() -> expired);
        Backend.await(() -> outcome[0] != null);
        assertEquals(401, outcome[0]);
        // The end of the session clears the login, the user's server id and the refresh token.
        assertTrue(accounts.isLoggedOut());
        assertNull(accounts.getUser().getServerId());
        assertFalse(accounts.getToken().hasRefreshToken());
    }

    @Test
    public void anAnonymousProfileIsCreatedAndLoggedIn() {
        accounts.createAnonymousUser();
        Backend.await(() -> succeeded.contains(AccountOperation.TokenRequest));
        // Creating an anonymous user also ends in a TokenRequest, after which the user is both a
        // profile and anonymous.
        assertTrue(accounts.getUser().isProfile());
        assertTrue(accounts.getUser().isAnonymous());
        assertTrue(accounts.getToken().hasAccessToken(true));
    }

    @Test
    public void anEmailInUseIsReported() {
        accounts.signUp(email, "anders12", null);
        Backend.await(() -> failed.containsKey(AccountOperation.UserCreate));
        Throwable error = failed.get(AccountOperation.UserCreate);
        // The same address signed up a second time fails at UserCreate, with an AuthException
        // carrying the app's email-exists message.
        assertTrue(error instanceof AccountManager.AuthException);
        assertEquals(MainApplication.context.getString(R.string.routeradar_authenticator_title_email_exists), error.getMessage());
    }
}
