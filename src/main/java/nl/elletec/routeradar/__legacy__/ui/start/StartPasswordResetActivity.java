/*
 * Sets a new password for the account identified by the "uid" and "hash" extras of the intent that
 * started this screen. The change button reads both password fields trimmed, shows progress and
 * passes them with the stored id and hash to resetPassword on the network store. The activity
 * listens to the store only while resumed and reacts to UserPasswordReset results. Success shows a
 * dialog whose close button finishes the screen. On failure the exception type chooses the dialog
 * texts.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import android.app.ActionBar;
import android.content.Intent;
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
import nl.elletec.routeradar.net.auth.AccountManager.AuthException;
import com.zaltaro.model.request.RequestException;

public class StartPasswordResetActivity extends BaseActivity implements AccountListener
{	
	private EditText password1Field;
	private EditText password2Field;
	
	private String userId;
	private String resetHash;
	
	/*
	 * Lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legacy_start_password_reset_activity);

		/*
		 * Get uid and hash from intent
		 */
        Intent intent = getIntent();
        // Without an intent, or without the extras, userId and resetHash stay null and are passed
        // to the store as null.
        if (intent != null)
        {
        	userId = intent.getStringExtra("uid");
        	resetHash = intent.getStringExtra("hash");
        }

		/*
		 * Edit fields
		 */
		password1Field = (EditText)findViewById(R.id.passwordResetScreenPassword1EditText);
		password2Field = (EditText)findViewById(R.id.passwordResetScreenPassword2EditText);
		
		/*
		 * Buttons
		 */
		Button button = (Button)findViewById(R.id.passwordResetScreenChangeButton);
		registerButton(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both entries are passed on; this activity does not compare them itself.
				resetPassword(StartPasswordResetActivity.this.getPassword(), StartPasswordResetActivity.this.getConfirmPassword());
			}
		});
		
		/*
		 * Title
		 */
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setTitleWithFont(this, actionBar, getString(R.string.title_password_reset));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Crashlytics.getInstance();
		Crashlytics.log("StartPasswordResetA");
		// The formatted screen name is "inloggen.wachtwoordwijzigen".
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle(String.format("%s.%s", "inloggen", "wachtwoordwijzigen"), null));
		RouteradarApplication.getNetworkStore().addListener(this);
	}
	
	@Override
	protected void onPause()
	{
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
	protected String getPassword()
	{
		// Both fields are trimmed the same way, so "abc " and "abc" reach the store as equal
		// values.
		return password1Field.getText().toString().trim();
	}

	protected String getConfirmPassword()
	{
		return password2Field.getText().toString().trim();
	}
	
	protected void resetPassword(String password, String confirmPassword)
	{
		showProgress();
		// Uses the id and hash captured in onCreate; they are not re-read from the intent.
		RouteradarApplication.getNetworkStore().resetPassword(userId, resetHash, password, confirmPassword);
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
		// Only the reset operation's result is handled; other operations reported by the shared
		// store are ignored.
		if (operation == AccountOperation.UserPasswordReset)
		{
			hideProgress();
			
			Bundle bundle = new Bundle();
			bundle.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
			bundle.putString("headingText", getString(R.string.password_reset_title));
			bundle.putString("detailText", getString(R.string.password_reset_success));
			
			// The activity finishes only when the dialog's close button is clicked, so the success
			// message stays visible until then.
			presentDialog(bundle, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}
	
	@Override
	public void onFailed(AccountOperation operation, Throwable throwable)
	{
		if (operation == AccountOperation.UserPasswordReset)
		{
			hideProgress();
			
			Bundle bundle = new Bundle();
			bundle.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
			
			// For an AuthException, the exception message becomes the heading and getDetail
			// becomes the body.
			if (throwable instanceof AuthException)
			{
				bundle.putString("headingText", throwable.getMessage());
				bundle.putString("detailText", ((AuthException)throwable).getDetail());
			}
			else
			if (throwable instanceof RequestException)
			{
				// A network-kind RequestException gets the no-network icon and retry text; any
				// other kind falls back to the generic failure texts.
				if (((RequestException) throwable).getKind() == RequestException.ErrorKind.NETWORK)
				{
					bundle.putInt("headingIcon", R.drawable.legacy_ic_message_no_network);
					bundle.putString("headingText", getString(R.string.routeradar_dialog_heading_no_network));
					bundle.putString("detailText", getString(R.string.routeradar_dialog_detail_no_network_retry));
				}
				else
				{
					bundle.putString("headingText", getString(R.string.password_reset_title));
					bundle.putString("detailText", getString(R.string.password_reset_failed));
				}
			}
			else
			{
				// A null throwable also lands here, because instanceof is false for null.
				bundle.putString("headingText", getString(R.string.password_reset_title));
				bundle.putString("detailText", getString(R.string.password_reset_failed));
			}
			
			presentDialog(bundle);
		}
	}

	@Override
	public void onCancelled(AccountOperation operation)
	{
		// Hides progress for any cancelled operation, not only the reset.
		hideProgress();
	}
}
