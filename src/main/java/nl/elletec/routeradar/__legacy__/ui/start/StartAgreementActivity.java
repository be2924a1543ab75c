/*
 * Shows the agreement page in a web view and reports the user's choice back to the activity that
 * started it. Links tapped inside the page never load in place: the custom client intercepts them
 * and opens the privacy or conditions page as a separate web view screen. Pressing the agreement
 * button stores the current time as the agreement timestamp and finishes with RESULT_OK. The home
 * button finishes with RESULT_CANCELED, so the caller can tell acceptance from backing out.
 */
package nl.elletec.routeradar.__legacy__.ui.start;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Date;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.RouteradarWebViewActivity;

public class StartAgreementActivity extends RouteradarWebViewActivity
{
	/*
	 * Lifecycle
	 */
	@Override
	protected void setupContentView()
	{
		setContentView(R.layout.legacy_start_agreement_activity);
		// Replacing the client routes every link click through shouldOverrideUrlLoading below
		// instead of navigating the agreement page away.
		getWebView().setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Matching is by substring, so a URL such as ".../privacy.html#top" still opens
				// the privacy screen; privacy is checked first if a URL contains both names.
				if (url.contains("privacy.html"))
				{
					openPrivacy();
				}
				else if (url.contains("conditions.html"))
				{
					openConditions();
				}
				// Returning true for every URL, including ones matching neither page, keeps the
				// web view on the agreement page, so unmatched links are simply dropped.
				return true;
			}
		});
		((Button)findViewById(R.id.agreementButton)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The timestamp is written before the result is set; the caller receives only
				// RESULT_OK, with no data intent.
				RouteradarApplication.getNetworkStore().storeAgreementTimestamp(new Date());
				setResult(RESULT_OK);
				finish();
			}
		});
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
	public void openConditions()
	{
		Intent intent;
		// Opens the base web view activity with the localized title, the page file and a second
		// name under fixed extra keys; the slide animation is applied right after startActivity so
		// it covers this transition.
		intent = new Intent(this, RouteradarWebViewActivity.class);
		intent.putExtra("7915159d4899483edd7d0b657a10b005", getString(R.string.title_conditions));
		intent.putExtra("9da111932d9f283c3bc87949a2ff4dc3", "conditions.html");
		intent.putExtra("5e663d22dd69e90b66ed5b3d8fb767d9", "gebruiksvoorwaarden");
		startActivity(intent);
		overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
	}
	
	public void openPrivacy()
	{
		Intent intent;
		intent = new Intent(this, RouteradarWebViewActivity.class);
		intent.putExtra("7915159d4899483edd7d0b657a10b005", getString(R.string.title_privacy));
		intent.putExtra("9da111932d9f283c3bc87949a2ff4dc3", "privacy.html");
		intent.putExtra("5e663d22dd69e90b66ed5b3d8fb767d9", "privacystatement");
		startActivity(intent);
		overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
	}
}
