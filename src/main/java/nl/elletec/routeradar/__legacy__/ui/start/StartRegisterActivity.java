/*
 * Registers a new account by nickname, e-mail and password, or via Facebook, behind the same
 * agreement gate as the login screen but with request codes 3 and 4. The first press calls
 * startAgreement; an OK result sets hasResult and pendingAction, and onResume consumes the pending
 * action and starts the registration. When the inherited flow calls onLoginFinished, the screen
 * closes with RESULT_OK. As an account listener it handles the start and failure of UserCreate
 * itself and passes every other operation to the base class.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import nl.elletec.routeradar.net.auth.AccountManager.AccountListener;
import nl.elletec.routeradar.net.auth.AccountManager.AccountOperation;
import nl.elletec.routeradar.net.auth.AccountManager.AuthException;
import com.zaltaro.model.request.RequestException;

public class StartRegisterActivity extends LoginActivity implements AccountListener
{
	private EditText nicknameField;
	private EditText emailField;
	private EditText passwordField;

	/**
	 * Becomes true after an agreement result with code 3 or 4 comes back OK and is never reset, so
	 * from then on presses register directly.
	 */
	private boolean hasResult;
	// 0 = none, 3 = e-mail registration, 4 = Facebook registration
	private int pendingAction;
	
	/*
	 * Lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legacy_start_register_activity);
		
		/*
		 * EditTexts
		 */
		pendingAction = 0;
		nicknameField = (EditText)findViewById(R.id.registerScreenNicknameEditText);
		emailField = (EditText)findViewById(R.id.registerScreenEmailEditText);
		passwordField = (EditText)findViewById(R.id.registerScreenPasswordEditText);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the keyboard Done action is handled; other actions return false to keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (hasResult)
					{
						registerWithEmail();						
					}
					else
					{
						// Code 3 is the e-mail value of pendingAction, so onActivityResult can
						// store it unchanged and onResume resumes the e-mail registration.
						startAgreement(3, "overeenkomst.maakprofielaan.email", null);
					}
					return true;
				}
				return false;
			}
		});
		
		/*
		 * Buttons
		 */
		Button button;
		
		button = (Button)findViewById(R.id.registerScreenRegisterButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasResult)
				{
					registerWithEmail();
				}
				else
				{
					startAgreement(3, "overeenkomst.maakprofielaan.email", null);
				}
			}
		});
		
		button = (Button)findViewById(R.id.registerFacebookButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasResult)
				{
					registerWithFacebook();
				}
				else
				{
					startAgreement(4, "overeenkomst.maakprofielaan.facebook", null);
				}
			}
		});
		
		/*
		 * Title
		 */
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setTitleWithFont(this, actionBar, getString(R.string.title_register));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Crashlytics.getInstance();
		Crashlytics.log("StartRegisterA");
		
		int action = pendingAction;
		// Cleared before acting, so a later onResume does not start a second registration.
		pendingAction = 0;
		switch(action)
		{
			case 3:
			{
				registerWithEmail();
				break;
			}
			case 4:
			{
				registerWithFacebook();
				break;				
			}
			default:
			{
				// Tracked only when nothing is pending, so returning from the agreement into an
				// automatic registration is not counted as a view.
				AnalyticsManager.getInstance().trackScreen(PageView.createIndex("maakprofielaan"));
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
		// The base handling runs first, then RESULT_OK is returned to the caller and the screen
		// closes.
		super.onLoginFinished();
		setResult(RESULT_OK);
		finish();
	}

	/*
	 * Actions
	 */
	private void registerWithEmail()
	{
		showProgress();
		// A separate article view is tracked on each e-mail attempt, apart from the screen view in
		// onResume.
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle("maakprofielaan.email", null));
		String nickname = nicknameField.getText().toString();
		String email = emailField.getText().toString();
		// None of the fields are trimmed, so surrounding spaces are sent exactly as typed.
		String password = passwordField.getText().toString();
		// The store takes e-mail, password, then nickname, which differs from the order of the
		// fields on screen.
		RouteradarApplication.getNetworkStore().signUp(email, password, nickname);
	}

	protected void registerWithFacebook()
	{
		showProgress();
		// A separate article view is tracked on each Facebook attempt.
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle("maakprofielaan.facebook", null));
		RouteradarApplication.getNetworkStore().signUpWithFacebook(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than OK leaves hasResult false, so the next press opens the agreement
		// screen again.
		if (RESULT_OK == resultCode)
		{
			switch(requestCode)
			{
				case 4:
				// Codes 3 and 4 share their numbering with pendingAction and are stored as-is.
				case 3:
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

	/*
	 * AccountListener
	 */
	@Override
	public void onStarted(AccountOperation operation)
	{
		// Progress is shown when the store reports that account creation has started; other
		// operations go to the base class.
		switch (operation)
		{
			case UserCreate:
			{
				Log.d("StartRegisterA", "authorizationDidStart");
				showProgress();
				break;
			}
			default:
			{
				// Delegating keeps the base class's handling for operations such as login.
				super.onStarted(operation);
				break;
			}
		}
	}
	
	@Override
	public void onFailed(AccountOperation operation, Throwable throwable)
	{
		switch (operation)
		{
			case UserCreate:
			{
				Log.d("StartRegisterA", "authorizationDidFail");
				hideProgress();
				
				Bundle bundle = new Bundle();
				// An autoDuration of 5 is added here, which the dialogs on the password screens do
				// not set.
				bundle.putInt("autoDuration", 5);
				bundle.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));
				
				// The same choice as on the reset screen: AuthException texts first, then a
				// no-network dialog or generic texts for a RequestException, and generic texts for
				// anything else, including a null throwable.
				if (throwable instanceof AuthException)
				{
					bundle.putString("headingText", throwable.getMessage());
					bundle.putString("detailText", ((AuthException)throwable).getDetail());
				}
				else
				if (throwable instanceof RequestException)
				{
					if (((RequestException) throwable).getKind() == RequestException.ErrorKind.NETWORK)
					{
						bundle.putInt("headingIcon", R.drawable.legacy_ic_message_no_network);
						bundle.putString("headingText", getString(R.string.routeradar_dialog_heading_no_network));
						bundle.putString("detailText", getString(R.string.routeradar_dialog_detail_no_network_retry));
					}
					else
					{
						bundle.putString("headingText", getString(R.string.routeradar_dialog_heading_register_problem));
						bundle.putString("detailText", getString(R.string.routeradar_dialog_detail_register_problem));
					}
				}
				else
				{
					bundle.putString("headingText", getString(R.string.routeradar_dialog_heading_register_problem));
					bundle.putString("detailText", getString(R.string.routeradar_dialog_detail_register_problem));
				}
				
				presentDialog(bundle);
				break;
			}
			default:
			{
				// Failures of other operations keep the base class's handling.
				super.onFailed(operation, throwable);
				break;
			}
		}
	}
}
