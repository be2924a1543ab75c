/*
 * Tests the account actions on the settings page and in My Routeradar. Each test launches
 * MainActivity through Backend.start and keeps its controller in launched, so that close() can end
 * it after the test. dialogHeading reads the heading of the latest dialog that is still showing.
 * This lets awaits wait for the email-in-use dialog and the delete confirmation. The tests check
 * both the test server and the local account manager.
 */
package nl.elletec.routeradar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.ui.profile.ProfileEditActivity;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.start.StartFragment;

/**
 * The account on the settings page and in My Routeradar: edit the profile, log out, delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyRouteradarTest {

    /**
     * Every test reaches settings(), directly or through myRouteradar(), so close always has a
     * controller to end.
     */
    private ActivityController<MainActivity> launched;

    /** Ends the main screen, so that it leaves the event bus. */
    @After
    public void close() {
        // Pause, stop and destroy in lifecycle order, so the activity is fully ended and leaves
        // the event bus.
        launched.pause().stop().destroy();
    }

    /** The settings page of the main screen, as the bottom navigation shows it. */
    private MainActivity settings() {
        launched = Backend.start(Intent.ACTION_MAIN);
        MainActivity main = launched.get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_settings);
        // The leave row being present means the settings page is shown.
        Backend.await(() -> main.findViewById(R.id.settings_leave) != null);
        return main;
    }

    private MainActivity myRouteradar() {
        MainActivity main = settings();
        main.findViewById(R.id.settings_my_routeradar).performClick();
        Backend.await(() -> Backend.screen(main) instanceof MyRouteradarFragment);
        return main;
    }

    private static String dialogHeading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or it is hidden, so a heading comparison stays false until
        // the right dialog is up.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.routeradarDialogHeadingTextView)).getText().toString() : null;
    }

    @Test
    public void profileEditShowsAnEmailInUseThenSavesTheNickname() {
        // The first user's email becomes the taken one; the second sign-up is the user who is
        // signed in.
        String taken = Backend.signUp();
        String email = Backend.signUp();
        MainActivity main = myRouteradar();
        Backend.screen(main).getView().findViewById(R.id.settings_my_routeradar_profile_edit).performClick();
        // the map page asks for permissions first
        ComponentName profileEdit = new ComponentName(main, ProfileEditActivity.class);
        // One-element array, so the lambda can keep the intent it dequeues for use after the wait.
        Intent[] started = new Intent[1];
        // Each loop dequeues one started activity, skipping others such as the permission request,
        // until the profile edit one appears.
        Backend.await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && profileEdit.equals(started[0].getComponent()));
        // The edit activity is built from the intent that MainActivity started.
        Activity edit = Robolectric.buildActivity(ProfileEditActivity.class, started[0]).setup().get();
        EditText emailField = edit.findViewById(R.id.profileEditProfileEmailEditText);
        assertEquals(email, emailField.getText().toString());

        emailField.setText(taken);
        // Saving with another user's email must bring up the email-exists dialog.
        edit.findViewById(R.id.registerScreenRegisterButton).performClick();
        Backend.await(() -> RuntimeEnvironment.getApplication().getString(R.string.routeradar_authenticator_title_email_exists)
                .equals(dialogHeading()));

        // A random suffix makes sure the nickname checked below was written by this run.
        String nickname = "Klaas " + UUID.randomUUID();
        emailField.setText(email);
        ((EditText) edit.findViewById(R.id.profileEditProfileNicknameEditText)).setText(nickname);
        edit.findViewById(R.id.registerScreenRegisterButton).performClick();
        // The edit screen finishing marks a successful save; then both the server and the local
        // user must carry the new nickname.
        Backend.await(() -> edit.isFinishing());
        assertEquals(nickname, Backend.server().getUser(email).get("nickname").getAsString());
        assertEquals(nickname, MainApplication.getAccountManager().getUser().getNickname());
    }

    @Test
    public void leavingFromTheSettingsLogsOutAtTheServer() {
        String email = Backend.signUp();
        MainActivity main = settings();
        main.findViewById(R.id.settings_leave).performClick();
        // The start screen appears and the local account is logged out; the server's tokens for
        // the user may be removed a little later, hence the wait.
        Backend.await(() -> Backend.screen(main) instanceof StartFragment);
        assertTrue(MainApplication.getAccountManager().isLoggedOut());
        Backend.await(() -> !Backend.server().hasTokens(email));
    }

    @Test
    public void aConfirmedDeleteRemovesTheUserAtTheServerAndRestartsTheApp() {
        String email = Backend.signUp();
        MainActivity main = myRouteradar();
        Backend.screen(main).getView().findViewById(R.id.settings_my_routeradar_profile_delete).performClick();
        // Waits for the confirmation dialog by its heading.
        Backend.await(() -> main.getString(R.string.routeradar_dialog_destroy_profile_heading).equals(dialogHeading()));
        // forgets the map page's permission request
        Backend.started(Intent.ACTION_MAIN);
        // The right button of the dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.routeradarDialogRightButton).performClick();

        // the app is restarted once the account is gone (checked as soon as it is asked for),
        // and opens on the start screen
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Peeking first avoids waiting when the restart has already been started;
        // getNextStartedActivity then consumes it.
        if (app.peekNextStartedActivity() == null) {
            Backend.await(() -> app.peekNextStartedActivity() != null);
        }
        Intent restart = app.getNextStartedActivity();
        // The restart is a launcher intent.
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(MainApplication.getAccountManager().isLoggedOut());
        // Locally logged out with no server id, and the user is gone on the server.
        assertNull(MainApplication.getAccountManager().getUser().getServerId());
        assertNull(Backend.server().getUser(email));
        // The restarted activity must open on the start screen; it is ended here because close()
        // only ends launched.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, restart).setup();
        Backend.await(() -> Backend.screen(restarted.get()) != null);
        assertTrue(Backend.screen(restarted.get()) instanceof StartFragment);
        restarted.pause().stop().destroy();
    }
}
