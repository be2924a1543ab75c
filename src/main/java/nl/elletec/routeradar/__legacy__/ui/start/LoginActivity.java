/*
 * Login screen that shows progress, errors and the agreement screen while account operations run.
 * From resume to pause it is registered as an account listener on the application's network store.
 * A TokenRequest shows progress, and on success either fetches an invalid user or goes straight to
 * onLoginFinished. A later UserRead success also ends in onLoginFinished. A failure or cancel of
 * either operation hides progress, and a failure also opens a dialog whose text depends on the
 * exception type.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import android.content.Intent;
import android.os.Bundle;

import com.zaltaro.model.request.RequestException;
import com.facebook.FacebookException;
import com.facebook.Session;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.BaseActivity;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.users.User;
import nl.elletec.routeradar.net.auth.AccountManager;

public class LoginActivity
        extends BaseActivity
        implements AccountManager.AccountListener {

    @Override
    protected void onResume() {

        super.onResume();
        // Paired with removeListener in onPause, so this activity is registered from resume to
        // pause.
        RouteradarApplication.getNetworkStore().addListener(this);
    }

    @Override
    protected void onPause() {

        RouteradarApplication.getNetworkStore().removeListener(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook SDK session needs the activity result to finish its login flow. If no
        // session is active, the result is only passed to the base class.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Opens the agreement screen for a result, handing over the title, page file, analytics page
     * name and password hash; the caller's requestCode identifies the result on return.
     */
    protected void startAgreement(
            int requestCode,
            String analyticsName,
            String passwordHash) {

        // The four extras below use fixed keys that StartAgreementActivity must read with the same
        // strings. The page file is always agreement.html.
        Intent agreementIntent = new Intent(
                this,
                StartAgreementActivity.class);

        agreementIntent.putExtra(
                "7915159d4899483edd7d0b657a10b005",
                getString(R.string.title_agreement));

        agreementIntent.putExtra(
                "9da111932d9f283c3bc87949a2ff4dc3",
                "agreement.html");

        agreementIntent.putExtra(
                "5e663d22dd69e90b66ed5b3d8fb767d9",
                analyticsName);

        agreementIntent.putExtra(
                "6268792408569ada9a3e31e764aea63d",
                passwordHash);

        // requestCode comes back unchanged in onActivityResult, so the caller can tell which
        // agreement returned.
        startActivityForResult(agreementIntent, requestCode);

        // Indicate that the agreement activity should slide in from the right.
        overridePendingTransition(
                R.anim.legacy_slide_in_right,
                R.anim.legacy_slide_out_left);
    }

    @Override
    public void onStarted(
            AccountManager.AccountOperation operation) {

        // Only TokenRequest shows progress. UserRead does not call showProgress again, so the
        // indicator from the token request stays up while the user is fetched.
        if (operation != AccountManager.AccountOperation.TokenRequest) {
            return;
        }
        showProgress();
    }

    @Override
    public void onSucceeded(
            AccountManager.AccountOperation operation) {

        switch (operation) {

            case TokenRequest:
                User user = RouteradarApplication.getNetworkStore().getUser();
                // If the stored user is invalid, fetch() is called and login waits for the
                // UserRead case. Otherwise the token alone is enough and login ends here.
                if (user.isInvalid()) {
                    user.fetch();
                } else {
                    onLoginFinished();
                }
                break;

            case UserRead:
                onLoginFinished();
                break;
        }
    }

    @Override
    public void onFailed(
            AccountManager.AccountOperation operation,
            Throwable exception) {

        // Operations other than TokenRequest and UserRead fall through without effect. These two
        // share one error dialog.
        switch (operation) {

            case TokenRequest:
            case UserRead:

                hideProgress();

                Bundle dialogArguments = new Bundle();
                // Passed to presentDialog as the autoDuration argument, with value 5.
                dialogArguments.putInt(
                        "autoDuration",
                        5);
                dialogArguments.putString(
                        "buttonCenterText",
                        getString(R.string.routeradar_dialog_close_button_text));

                // The first matching branch wins. A null exception matches no instanceof test and
                // ends in the final invalid-credentials branch.
                if (exception instanceof AccountManager.AuthException) {

                    // AuthException supplies its own heading and detail text, from getMessage and
                    // getDetail.
                    dialogArguments.putString(
                            "headingText",
                            exception.getMessage());
                    dialogArguments.putString(
                            "detailText",
                            ((AccountManager.AuthException) exception).getDetail());

                } else if (exception instanceof FacebookException) {

                    dialogArguments.putString(
                            "headingText",
                            getString(R.string.routeradar_authenticator_heading_facebook_error));
                    dialogArguments.putString(
                            "detailText",
                            getString(R.string.routeradar_authenticator_detail_facebook_error));

                } else if (exception instanceof RequestException) {

                    RequestException requestException = (RequestException) exception;
                    // Only a NETWORK kind gets the no-network icon and retry text. Every other
                    // RequestException kind is shown as invalid credentials.
                    if (requestException.getKind() == RequestException.ErrorKind.NETWORK) {

                        dialogArguments.putInt(
                                "headingIcon",
                                R.drawable.legacy_ic_message_no_network);
                        dialogArguments.putString(
                                "headingText",
                                getString(R.string.routeradar_dialog_heading_no_network));
                        dialogArguments.putString(
                                "detailText",
                                getString(R.string.routeradar_dialog_detail_no_network_retry));

                    } else {

                        dialogArguments.putString(
                                "headingText",
                                getString(R.string.routeradar_dialog_heading_login_invalid_credentials));
                        dialogArguments.putString(
                                "detailText",
                                getString(R.string.routeradar_dialog_detail_login_invalid_credentials));
                    }

                } else {

                    dialogArguments.putString(
                            "headingText",
                            getString(R.string.routeradar_dialog_heading_login_invalid_credentials));
                    dialogArguments.putString(
                            "detailText",
                            getString(R.string.routeradar_dialog_detail_login_invalid_credentials));
                }

                presentDialog(dialogArguments);
                break;
        }
    }

    @Override
    public void onCancelled(AccountManager.AccountOperation operation) {

        switch (operation) {

            // Cancel only hides progress and shows no dialog.
            case TokenRequest:
            case UserRead:
                hideProgress();
                break;
        }
    }

    /**
     * Empty here. It is reached after a TokenRequest success with a valid user, or after a
     * UserRead success. It is package-private, so only subclasses in this package can override it.
     */
    void onLoginFinished() {
    }
}
