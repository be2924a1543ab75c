/*
 * Drives the start screen and the legacy log-in, register, agreement and password screens as a
 * user would, checking the results against Backend's server and the application's AccountManager.
 * Each test launches MainActivity through launch(), which records the controller so close() can
 * end it afterwards. tapStart and started read what an activity started for a result. agree and
 * returnResult build the started activity from that same intent and deliver its result code and
 * intent back to the paused caller. After a result reaches MainActivity, showPendingAction must
 * run before the test asserts on the map screen or the logged-in state.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.screens.map.MapFragment;

/**
 * The start screen and the legacy start activities, driven as a user does: MainActivity starts
 * them for a result, the test builds each with the intent it was started with and hands its result
 * back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivitiesTest {

    /**
     * Fetched once per test instance from MainApplication; the tests read log-in state and tokens
     * from it and log users out through it.
     */
    private final AccountManager accounts = MainApplication.getAccountManager();
    /**
     * Every MainActivity launched in a test, so close() can end each one; a test that destroys one
     * itself removes it from here so it is not ended twice.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /**
     * Starts MainActivity with ACTION_MAIN through Backend and records its controller for close().
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main = Backend.start(Intent.ACTION_MAIN);
        launched.add(main);
        return main;
    }

    /** Ends the main screens, so that they leave the event bus. */
    @After
    public void close() {
        for (ActivityController<MainActivity> main : launched) {
            // Lifecycle order is pause, stop, destroy, as the activity would go through it on a
            // device.
            main.pause().stop().destroy();
        }
    }

    /** Clicks a button of the start screen and returns what MainActivity started for a result. */
    private static ShadowActivity.IntentForResult tapStart(MainActivity main, int button) {
        // The button is looked up in the view of the screen that Backend.screen returns for this
        // activity.
        Backend.screen(main).getView().findViewById(button).performClick();
        return started(main);
    }

    private static ShadowActivity.IntentForResult started(Activity activity) {
        // A one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult takes the next start off the shadow's queue, so
        // successive calls return successive starts; the wait keeps polling while nothing has been
        // started yet.
        Backend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Hands the result of a finished activity to its caller, which was paused meanwhile. */
    private static void returnResult(ActivityController<?> caller, Activity callee, ShadowActivity.IntentForResult started) {
        // A result is only handed back from an activity that has called finish(), as Android does.
        assertTrue(callee.isFinishing());
        // receiveResult calls the caller's onActivityResult; pausing before and resuming after
        // mirrors the caller being covered by the callee and coming back, so onResume runs after
        // the result as on a device.
        caller.pause();
        shadowOf(caller.get()).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        caller.resume();
    }

    /** Accepts the agreement that the caller started and hands the result back to it. */
    private static void agree(ActivityController<?> caller, ShadowActivity.IntentForResult started) {
        // Fails early if the caller started anything other than the agreement screen.
        assertEquals(StartAgreementActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built with the very intent that was started, so the agreement sees the same extras and
        // component.
        Activity agreement = Robolectric.buildActivity(StartAgreementActivity.class, started.intent).setup().get();
        agreement.findViewById(R.id.agreementButton).performClick();
        // The agree button must finish the screen with RESULT_OK before that result is handed
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        returnResult(caller, agreement, started);
    }

    /**
     * MainActivity posts a pending action 100 ms after it resumes, by when it has subscribed to
     * the bus again (on an io thread).
     */
    private static void showPendingAction(MainActivity main) throws InterruptedException {
        // A real sleep, because idling the main looper does not move the io thread on; this gives
        // it time to subscribe to the bus again.
        Thread.sleep(500L);
        // Running the main looper 100 ms forward fires the action that MainActivity posted on
        // resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
        // The pending action must end on the map screen.
        Backend.await(() -> Backend.screen(main) instanceof MapFragment);
    }

    private static String dialogText(int view) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or it is no longer showing, so the waits that compare this
        // text with a string simply keep polling.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(view)).getText().toString() : null;
    }

    private static String string(int id) {
        // Resource strings are read from the application so the assertions match the text the
        // screens show.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A user with an account who logged out; returns the e-mail. */
    private String loggedOutUser() {
        String email = Backend.signUp();
        // Only the local session is ended; the tests later look the same e-mail up on the server.
        accounts.logOut();
        return email;
    }

    @Test
    public void theStartScreenOpensLogInRegisterAndTheAgreement() {
        // Each tap queues one start for a result on this one activity; they are read in turn.
        MainActivity main = launch().get();
        ShadowActivity.IntentForResult login = tapStart(main, R.id.login_button);
        assertEquals(StartLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Request codes 10, 11 and 5 are how MainActivity tells which screen a returning result
        // comes from.
        assertEquals(10, login.requestCode);
        ShadowActivity.IntentForResult register = tapStart(main, R.id.register_button);
        assertEquals(StartRegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        assertEquals(11, register.requestCode);
        ShadowActivity.IntentForResult agreement = tapStart(main, R.id.continue_button);
        assertEquals(StartAgreementActivity.class.getName(), agreement.intent.getComponent().getClassName());
        assertEquals(5, agreement.requestCode);
    }

    @Test
    public void continuingAfterTheAgreementCreatesAnAnonymousProfileThatContinuesLater() throws Exception {
        Backend.bootstrap();
        ActivityController<MainActivity> main = launch();
        // Continue goes through the agreement; handing its OK back is what leads to the anonymous
        // profile.
        agree(main, tapStart(main.get(), R.id.continue_button));
        showPendingAction(main.get());

        // The profile is made in the background, so the test waits for an access token before
        // reading the user from the server.
        Backend.await(() -> accounts.getToken().hasAccessToken(false));
        JsonObject user = Backend.server().getUser(accounts.getUser().getEmail());
        // The server must hold the profile as anonymous with an agreement time, and its uid must
        // equal the server id kept locally.
        assertTrue(user.get("is_anonymous").getAsBoolean());
        assertNotNull(user.get("accepted_agreement_timestamp"));
        assertEquals(user.get("uid").getAsString(), accounts.getUser().getServerId());

        // the anonymous profile starts at the start screen again, where continue goes to the map
        main.pause().stop().destroy();
        // Removed from launched so close() does not destroy it a second time.
        launched.remove(main);
        MainActivity again = launch().get();
        // On this launch continue is followed straight to the map, with no agreement handed back.
        Backend.screen(again).getView().findViewById(R.id.continue_button).performClick();
        Backend.await(() -> Backend.screen(again) instanceof MapFragment);
    }

    @Test
    public void logInShowsAWrongPasswordThenLogsIn() throws Exception {
        String email = loggedOutUser();
        ActivityController<MainActivity> main = launch();
        ShadowActivity.IntentForResult started = tapStart(main.get(), R.id.login_button);
        ActivityController<StartLoginActivity> login = Robolectric.buildActivity(StartLoginActivity.class, started.intent).setup();
        type(login.get(), R.id.loginScreenEmailEditText, email);
        type(login.get(), R.id.loginScreenPasswordEditText, "verkeerd1");
        // With the e-mail and a wrong password entered, the click first starts the agreement,
        // which is accepted before the log-in result appears.
        login.get().findViewById(R.id.LoginScreenLoginButton).performClick();
        agree(login, started(login.get()));
        // The failure shows as a dialog heading, polled until it equals the invalid-credentials
        // string.
        Backend.await(() -> string(R.string.routeradar_dialog_heading_login_invalid_credentials)
                .equals(dialogText(R.id.routeradarDialogHeadingTextView)));
        // A failed log-in must leave the account logged out.
        assertFalse(accounts.isLoggedIn());

        // The log-in screen is still open after the failure, so the same activity is retried with
        // the right password.
        type(login.get(), R.id.loginScreenPasswordEditText, "geheim12");
        login.get().findViewById(R.id.LoginScreenLoginButton).performClick();
        // A successful log-in finishes the screen, whose result then goes back to MainActivity.
        Backend.await(() -> login.get().isFinishing());
        returnResult(main, login.get(), started);
        showPendingAction(main.get());
        assertTrue(accounts.isLoggedIn());
        // The local user must be the server's user for that e-mail.
        assertEquals(Backend.server().getUser(email).get("uid").getAsString(), accounts.getUser().getServerId());
    }

    @Test
    public void registerShowsAnEmailInUseAndAWeakPasswordThenCreatesTheAccount() throws Exception {
        String taken = loggedOutUser();
        ActivityController<MainActivity> main = launch();
        ShadowActivity.IntentForResult started = tapStart(main.get(), R.id.register_button);
        ActivityController<StartRegisterActivity> register = Robolectric.buildActivity(StartRegisterActivity.class, started.intent).setup();
        // A random suffix makes the nickname unique to this run, so the final server lookup proves
        // it was this account's.
        String nickname = "Piet " + UUID.randomUUID();
        type(register.get(), R.id.registerScreenNicknameEditText, nickname);
        type(register.get(), R.id.registerScreenEmailEditText, taken);
        type(register.get(), R.id.registerScreenPasswordEditText, "geheim12");
        register.get().findViewById(R.id.registerScreenRegisterButton).performClick();
        // As on log-in, the first register click starts the agreement first.
        agree(register, started(register.get()));
        // An e-mail that already has an account is refused with the email-exists heading.
        Backend.await(() -> string(R.string.routeradar_authenticator_title_email_exists)
                .equals(dialogText(R.id.routeradarDialogHeadingTextView)));

        // A random address that the server cannot already hold.
        String email = UUID.randomUUID() + "@example.nl";
        type(register.get(), R.id.registerScreenEmailEditText, email);
        // This password is refused with the password-invalid heading; the one typed after it is
        // accepted.
        type(register.get(), R.id.registerScreenPasswordEditText, "geheimpje");
        register.get().findViewById(R.id.registerScreenRegisterButton).performClick();
        Backend.await(() -> string(R.string.routeradar_authenticator_title_password_invalid)
                .equals(dialogText(R.id.routeradarDialogHeadingTextView)));

        type(register.get(), R.id.registerScreenPasswordEditText, "geheim12");
        register.get().findViewById(R.id.registerScreenRegisterButton).performClick();
        Backend.await(() -> register.get().isFinishing());
        // Only the third try finishes the register screen, whose result then goes to MainActivity.
        returnResult(main, register.get(), started);
        showPendingAction(main.get());
        assertTrue(accounts.isLoggedIn());
        // The nickname typed before the first try was kept through both retries.
        assertEquals(nickname, Backend.server().getUser(email).get("nickname").getAsString());
    }

    @Test
    public void aRequestedPasswordResetSetsTheNewPassword() throws URISyntaxException {
        String email = loggedOutUser();
        ActivityController<MainActivity> main = launch();
        ActivityController<StartLoginActivity> login = Robolectric.buildActivity(StartLoginActivity.class,
                tapStart(main.get(), R.id.login_button).intent).setup();
        // Forgot password starts its screen plainly, not for a result, so it is read with
        // getNextStartedActivity.
        login.get().findViewById(R.id.LoginScreenForgotPasswordButton).performClick();
        Intent requestIntent = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(StartPasswordRequestActivity.class.getName(), requestIntent.getComponent().getClassName());
        Activity request = Robolectric.buildActivity(StartPasswordRequestActivity.class, requestIntent).setup().get();
        type(request, R.id.requestPasswordResetScreenEmailEditText, email);
        request.findViewById(R.id.requestPasswordResetScreenSendButton).performClick();
        // The request screen finishes on success while its confirmation dialog is the latest one
        // shown.
        Backend.await(() -> request.isFinishing());
        assertEquals(string(R.string.request_password_reset_success), dialogText(R.id.routeradarDialogDetailTextView));
        // A reset hash for the address now exists on the server.
        String hash = Backend.server().getResetHash(email);
        assertNotNull(hash);

        // the link in the mail opens the reset screen with the user's id and the hash, as a browser opens it
        Intent link = Intent.parseUri("intent:#Intent;action=android.intent.action.VIEW;package="
                + RuntimeEnvironment.getApplication().getPackageName()
                + ";S.uid=" + Backend.server().getUser(email).get("uid").getAsString() + ";S.hash=" + hash + ";end",
                Intent.URI_INTENT_SCHEME);
        // Any component is cleared and BROWSABLE added, so that resolving with MATCH_DEFAULT_ONLY
        // asks the package manager what a browser link would open; the manifest's filter is what
        // gets checked.
        link.setComponent(null);
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        // The manifest must route that link to the password reset screen.
        assertEquals(StartPasswordResetActivity.class.getName(), resolved.activityInfo.name);
        // The uid and hash travel as the S. string extras that parseUri put on the link.
        Activity reset = Robolectric.buildActivity(StartPasswordResetActivity.class, link).setup().get();
        type(reset, R.id.passwordResetScreenPassword1EditText, "nieuw123");
        type(reset, R.id.passwordResetScreenPassword2EditText, "nieuw123");
        reset.findViewById(R.id.passwordResetScreenChangeButton).performClick();
        Backend.await(() -> string(R.string.password_reset_success).equals(dialogText(R.id.routeradarDialogDetailTextView)));
        // Closing the success dialog finishes the reset screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.routeradarDialogCenterButton).performClick();
        assertTrue(reset.isFinishing());
        // A used hash is gone from the server.
        assertNull(Backend.server().getResetHash(email));

        // Logging in with the new password must yield an access token.
        accounts.logIn(email, "nieuw123");
        Backend.await(() -> accounts.getToken().hasAccessToken(false));
    }

    @Test
    public void facebookLogInOpensFacebooksSignInAndACancelGivesTheScreenBack() {
        ActivityController<MainActivity> main = launch();
        ActivityController<StartLoginActivity> login = Robolectric.buildActivity(StartLoginActivity.class,
                tapStart(main.get(), R.id.login_button).intent).setup();
        login.get().findViewById(R.id.LoginScreenFacebookButton).performClick();
        // The Facebook button also goes through the agreement first; after it, the next start for
        // a result is Facebook's sign-in.
        agree(login, started(login.get()));
        ShadowActivity.IntentForResult facebook = started(login.get());
        assertEquals("com.facebook.LoginActivity", facebook.intent.getComponent().getClassName());
        // The log-in button stays disabled while that sign-in is pending.
        assertFalse(login.get().findViewById(R.id.LoginScreenLoginButton).isEnabled());
        // A cancel with no data is delivered between pause and resume, as returnResult does for
        // finished screens.
        login.pause();
        shadowOf(login.get()).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        login.resume();
        // After the cancel the log-in button is enabled again.
        Backend.await(() -> login.get().findViewById(R.id.LoginScreenLoginButton).isEnabled());
    }
}
