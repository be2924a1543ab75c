package nl.elletec.routeradar.__legacy__.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

/**
 * Shows a local html page from the assets, with the title and analytics page name it was
 * started with.
 */
public class RouteradarWebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupContentView();
		// The extra holds a path under the assets folder.
		getWebView().loadUrl("file:///android_asset/" + getIntent().getStringExtra("9da111932d9f283c3bc87949a2ff4dc3"));

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setTitleWithFont(this, actionBar, getIntent().getStringExtra("7915159d4899483edd7d0b657a10b005"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tracked on every resume, so coming back to the page counts again.
		AnalyticsManager.getInstance().trackScreen(PageView.createArticle(getIntent().getStringExtra("5e663d22dd69e90b66ed5b3d8fb767d9"), null));
	}

	/**
	 * Sets the content view; a subclass with its own layout needs a web view with id webView in it.
	 */
	protected void setupContentView() {
		setContentView(R.layout.legacy_webview_activity);
	}

	protected WebView getWebView() {
		// Null when the layout set in setupContentView has no view with this id.
		return (WebView) findViewById(R.id.webView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this screen.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
