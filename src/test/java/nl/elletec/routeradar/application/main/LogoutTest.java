/*
 * Starts the application from a stored logged-in session and checks that MainApplication.logout
 * clears it, both in the live AccountManager and in what a newly built AccountManager reads from
 * storage.
 */
package nl.elletec.routeradar.application.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.elletec.routeradar.net.auth.AccountManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = LogoutTest.SignedInApplication.class)
public class LogoutTest {

    /** Starts with the stored session of a logged-in user who accepted the agreement. */
    public static class SignedInApplication extends MainApplication {
        /**
         * Each preference file is written with commit, which writes at once, before
         * super.onCreate, so the application finds the session already stored when it creates.
         */
        @Override
        public void onCreate() {
            getSharedPreferences("3363560416702e5bf72eaa577bc5c988", MODE_PRIVATE).edit()
                    .putString("e11abd23efaee862fbe9f2f27cabc829", "{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}")
                    .commit();
            getSharedPreferences("b34f960fd2b820cc27802b15a0adc94a", MODE_PRIVATE).edit()
                    .putString("3c2e72355bc4b6c47f5ac7f53b8b6b47", "{\"uid\":\"u1\",\"email\":\"jan@example.nl\",\"is_anonymous\":false}")
                    .putString("54fbc95e902f1660fa39f1c9a1c9d8f9", "u1")
                    .putString("c178a36c26c9a9fc3e635ab5a5547971", "{\"fdid\":\"f1\",\"type\":\"home\"}")
                    .commit();
            getSharedPreferences("a65920973382265a6debe00d6622d433", MODE_PRIVATE).edit()
                    .putLong("9ea0be78c3f5aefd666d272510aad402", 1000L)
                    .commit();
            super.onCreate();
        }
    }

    @Test
    public void logOutClearsTheAccountState() {
        AccountManager accounts = MainApplication.getAccountManager();
        assertTrue(accounts.isLoggedIn());
        // A newly built AccountManager reads from storage, so this shows the home destination was
        // stored.
        assertNotNull(new AccountManager().getHomeDestination());

        MainApplication.logout();
        // Idling the main looper runs whatever logout posted there before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(accounts.isLoggedOut());
        assertNull(accounts.getUser().getServerId());
        assertNull(accounts.getAgreementTimestamp());
        // what is stored is logged out too
        assertTrue(new AccountManager().isLoggedOut());
        assertNull(new AccountManager().getHomeDestination());
    }
}
