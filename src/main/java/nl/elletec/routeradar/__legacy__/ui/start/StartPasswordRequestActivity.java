/*
 * Requests a password reset for the e-mail address the user enters. The send button reads the
 * trimmed address, shows progress and calls requestPasswordReset on the network store. The
 * activity is registered as an account listener between onResume and onPause and reacts only to
 * UserPasswordRequest results. Both success and failure hide progress and present a dialog built
 * from a bundle of texts. On success it also finishes, and onCancelled hides progress for any
 * operation.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.BaseActivity;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.auth.AccountManager.AccountListener;
import nl.elletec.routeradar.net.auth.AccountManager.AccountOperation;

public class StartPasswordRequestActivity extends BaseActivity implements AccountListener
{
	private EditText emailField;
	
	/*
	 * Lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legacy_start_password_request_activity);

		/*
		 * Edit fields
		 */
		emailField = (EditText)findViewById(R.id.requestPasswordResetScreenEmailEditText);
		
		/*
		 * Buttons
		 */
		Button button = (Button)findViewById(R.id.requestPasswordResetScreenSendButton);
		registerButton(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The address is read at click time, so edits made after the screen opened are
				// included.
				requestPassword(StartPasswordRequestActivity.this.getEmail());
			}
		});
		
		/*
		 * Title
		 */
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setTitleWithFont(this, actionBar, getString(R.string.title_password_request));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Crashlytics.getInstance();
		Crashlytics.log("StartPasswordRequestA");
		// The formatted screen name is "inloggen.wachtwoordvergeten".
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle(String.format("%s.%s", "inloggen", "wachtwoordvergeten"), null));
		// Paired with removeListener in onPause, so this activity is registered with the store
		// only while it is resumed.
		RouteradarApplication.getNetworkStore().addListener(this);
	}
	
	@Override
	protected void onPause()
	{
		// The listener is removed before super.onPause.
		RouteradarApplication.getNetworkStore().removeListener(this);
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/*
	 * Actions
	 */
	protected String getEmail()
	{
		return emailField.getText().toString().trim();
	}

	protected void requestPassword(String email)
	{
		showProgress();
		// No check on the address happens here; even an empty string is passed to the store.
		RouteradarApplication.getNetworkStore().requestPasswordReset(email);
	}

	/*
	 * AccountListener
	 */
	@Override
	public void onStarted(AccountOperation operation)
	{
		
	}

	@Override
	public void onSucceeded(AccountOperation operation)
	{
		// The store can report other operations to this listener; only the password request result
		// is acted on.
		if (operation == AccountOperation.UserPasswordRequest)
		{
			hideProgress();

			Bundle bundle = new Bundle();
			bundle.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
			bundle.putString("headingText", getString(R.string.request_password_reset_title));
			bundle.putString("detailText", getString(R.string.request_password_reset_success));
			presentDialog(bundle);
			
			// The activity finishes right after presenting the dialog, without waiting for a click
			// on it.
			finish();
		}		
	}
	
	@Override
	public void onFailed(AccountOperation operation, Throwable throwable)
	{
		// On failure the screen stays open, so the user can correct the address and send again.
		if (operation == AccountOperation.UserPasswordRequest)
		{
			hideProgress();
			
			Bundle bundle = new Bundle();
			bundle.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
			bundle.putString("headingText", getString(R.string.request_password_reset_title));
			bundle.putString("detailText", getString(R.string.request_password_reset_failed));

			presentDialog(bundle);
		}		
	}

	@Override
	public void onCancelled(AccountOperation operation)
	{
		// Hides progress whatever the cancelled operation is.
		hideProgress();
	}
}
