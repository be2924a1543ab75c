/*
 * Logs a user in by e-mail and password or via Facebook, but only after the agreement screen has
 * been accepted once in this activity instance. The first press of a login control calls
 * startAgreement with request code 1 or 2 instead of logging in. onActivityResult records an
 * accepted agreement in hasResult and pendingAction, and onResume, which runs after the result is
 * delivered, consumes pendingAction and starts the chosen login. Later presses log in directly.
 * When the inherited login flow calls onLoginFinished, the activity closes with RESULT_OK.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

public class StartLoginActivity extends LoginActivity
{
	private EditText emailField;
	private EditText passwordField;
	
	/**
	 * Set once an agreement result with code 1 or 2 comes back OK and never reset, so from then on
	 * presses skip the agreement screen.
	 */
	private boolean hasResult;
	// 0 = none, 1 = e-mail login, 2 = Facebook login
	private int pendingAction;
	
	/*
	 * Lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legacy_start_login_activity);
		
		/*
		 * EditTexts
		 */
		pendingAction = 0;
		emailField = (EditText)findViewById(R.id.loginScreenEmailEditText);
		passwordField = (EditText)findViewById(R.id.loginScreenPasswordEditText);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the keyboard Done action is handled; returning false for other actions
				// leaves them to the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (hasResult)
					{
						loginWithEmail();						
					}
					else
					{
						// Request code 1 equals pendingAction's e-mail value, so onActivityResult
						// can store the code as-is and onResume resumes the e-mail login.
						startAgreement(1, "overeenkomst.inloggen.email", null);
					}
					return true;
				}
				return false;
			}
		});
		
		/*
		 * Registered buttons
		 */
		Button button;
		
		button = (Button)findViewById(R.id.LoginScreenLoginButton);
		registerButton(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasResult)
				{
					loginWithEmail();
				}
				else
				{
					startAgreement(1, "overeenkomst.inloggen.email", null);
				}
			}
		});
		
		button = (Button)findViewById(R.id.LoginScreenForgotPasswordButton);
		registerButton(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(StartLoginActivity.this, StartPasswordRequestActivity.class);
				startActivity(intent);
			}
		});
		
		button = (Button)findViewById(R.id.LoginScreenFacebookButton);
		registerButton(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasResult)
				{
					loginWithFacebook();				
				}
				else
				{
					startAgreement(2, "overeenkomst.inloggen.facebook", null);
				}
			}
		});
		
        /*
         * Forgot password
         */
        String html = getString(R.string.login_forgot_password_button_text);
        SpannableString spanned = new SpannableString(html);
        // Spans the whole label: for a 20-character text the underline covers indices 0 to 20.
        spanned.setSpan(new UnderlineSpan(), 0, html.length(), 0);
    	((Button)findViewById(R.id.LoginScreenForgotPasswordButton)).setText(spanned);

		/*
		 * Title
		 */
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setTitleWithFont(this, actionBar, getString(R.string.title_login));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Crashlytics.getInstance();
		Crashlytics.log("StartLoginA");
		
		// The value is copied and cleared before acting, so a later onResume, such as on return
		// from the forgot-password screen, does not repeat the login.
		int action = pendingAction;
		pendingAction = 0;
		switch(action)
		{
			case 1:
			{
				loginWithEmail();
				break;
			}
			case 2:
			{
				loginWithFacebook();
				break;				
			}
			default:
			{
				// The screen view is tracked only when no login is pending, so coming back from
				// the agreement screen into an automatic login is not counted as a new view.
				AnalyticsManager.getInstance().trackScreen(PageView.createIndex("inloggen"));
				break;
			}
		}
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
	
	@Override
	public void onLoginFinished()
	{
		// Runs the base class handling first, then hands RESULT_OK to the caller and closes.
		super.onLoginFinished();
		setResult(RESULT_OK);
		finish();
	}
	
	/*
	 * Actions
	 */
	private void loginWithEmail()
	{
		showProgress();
		// The e-mail is trimmed but the password is not, so spaces around the password are sent as
		// typed.
		String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();
		RouteradarApplication.getNetworkStore().logIn(email, password);
	}

	protected void loginWithFacebook()
	{
		showProgress();
		RouteradarApplication.getNetworkStore().loginWithFacebook(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or other result leaves hasResult and pendingAction untouched, so the next
		// press shows the agreement screen again.
		if (RESULT_OK == resultCode)
		{
			switch(requestCode)
			{
				// Codes 1 and 2 share their numbering with pendingAction, which is why the request
				// code is stored directly.
				case 2:
				case 1:
				{
					pendingAction = requestCode;
					hasResult = true;
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
}
