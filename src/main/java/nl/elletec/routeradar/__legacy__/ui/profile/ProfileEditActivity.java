/*
 * Edits the current user's nickname, email and password. Fields are prefilled from the network
 * store's user, and submit sends all three to updateAccount while a progress indicator shows. The
 * result comes back through the AccountListener callbacks. The activity registers as listener in
 * onResume and unregisters in onPause, so results reach it only in that window. A successful
 * UserUpdate finishes the activity; a failed one hides progress and presents a dialog whose texts
 * depend on the exception type.
 */
package nl.elletec.routeradar.__legacy__.ui.profile;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RedirectActivity;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.net.users.User;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.auth.AccountManager.AccountListener;
import nl.elletec.routeradar.net.auth.AccountManager.AccountOperation;
import nl.elletec.routeradar.net.auth.AccountManager.AuthException;
import com.zaltaro.model.request.RequestException;

public class ProfileEditActivity extends RedirectActivity implements AccountListener {

    private EditText nicknameField;
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legacy_profile_edit_profile_activity);
        // The user is dereferenced straight away, so a user must already be present in the network
        // store when this screen opens.
        User user = RouteradarApplication.getNetworkStore().getUser();

        user.setNickname(user.getNickname());
        user.setEmail(user.getEmail());

        nicknameField = (EditText)findViewById(R.id.profileEditProfileNicknameEditText);
        nicknameField.setText(user.getNickname());

        emailField = (EditText)findViewById(R.id.profileEditProfileEmailEditText);
        emailField.setText(user.getEmail());

        // The password field is not prefilled; submitProfile turns a blank password into null.
        passwordField = (EditText)findViewById(R.id.profileEditProfilePasswordEditText);
        Button submitButton = (Button) findViewById(R.id.registerScreenRegisterButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });

        // The up arrow enabled here is handled in onOptionsItemSelected by finishing the activity.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        UiUtils.setTitleWithFont(this, actionBar, getString(R.string.title_edit_profile));

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Crashlytics.getInstance();
        Crashlytics.log("ProfileEditA");
        AnalyticsManager.getInstance().trackScreen(PageView.createArticle("instellingen.mijnrouteradar.mijnprofiel", null));
        // Registered on each resume and removed in onPause, so updateAccount results are received
        // only while this activity is in the foreground.
        RouteradarApplication.getNetworkStore().addListener(this);

    }

    @Override
    protected void onPause()
    {
        // Removing the listener before super.onPause keeps the store from calling back into this
        // activity once it is paused.
        RouteradarApplication.getNetworkStore().removeListener(this);
        super.onPause();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar just closes the screen, without submitting anything.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submitProfile() {
        String nickname = nicknameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        if (password.isEmpty()) {
            // Pass null instead of empty if password field is not filled in.
            password = null;
        }
        // Progress is shown before the request; onSucceeded finishes the activity, while onFailed
        // and onCancelled hide it again.
        showProgress();
        // Arguments go in the order email, password, nickname, which differs from the field order;
        // nickname and email are sent even when unchanged.
        RouteradarApplication.getNetworkStore().updateAccount(email, password, nickname);
    }

    // Implementation of AccountListener
    @Override
    public void onSucceeded(AccountOperation operation)
    {
        // Only UserUpdate is acted on; other operations reported to this listener fall through the
        // switch.
        switch (operation) {
            case UserUpdate:
                finish();
            break;
        }
    }

    @Override
    public void onFailed(AccountOperation operation, Throwable t)
    {
        Bundle args;
        switch (operation) {
            case UserUpdate:
                hideProgress();
                args = new Bundle();
                // The bundle keys are the ones presentDialog reads: an auto duration of 5 and a
                // single centered close button.
                args.putInt("autoDuration", 5);
                args.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
                // An AuthException supplies its own message and detail, a network RequestException
                // gets the no-network icon and retry text, and any other RequestException or
                // throwable falls back to the generic edit-profile problem texts.
                if (t instanceof AuthException) {
                    args.putString("headingText", t.getMessage());
                    args.putString("detailText", ((AuthException) t).getDetail());
                }
                else if (t instanceof RequestException) {
                    RequestException exception = (RequestException) t;
                    if (exception.getKind() == RequestException.ErrorKind.NETWORK) {
                        args.putInt("headingIcon", R.drawable.legacy_ic_message_no_network);
                        args.putString("headingText", getString(R.string.routeradar_dialog_heading_no_network));
                        args.putString("detailText", getString(R.string.routeradar_dialog_detail_no_network_retry));
                    }
                    else {
                        args.putString("headingText", getString(R.string.routeradar_dialog_heading_edit_profile_problem));
                        args.putString("detailText", getString(R.string.routeradar_dialog_detail_edit_profile_problem));
                    }
                }
                else {
                    args.putString("headingText", getString(R.string.routeradar_dialog_heading_edit_profile_problem));
                    args.putString("detailText", getString(R.string.routeradar_dialog_detail_edit_profile_problem));
                }
                presentDialog(args);
            break;
        }
    }

    @Override
    public void onCancelled(AccountOperation operation)
    {
        // Cancelling only hides the progress; the form keeps what the user typed, so it can be
        // submitted again.
        hideProgress();
    }

    /**
     * Nothing to do here, because submitProfile already shows progress before the request starts.
     */
    @Override
    public void onStarted(AccountOperation operation)
    {

    }
}
