/*
 * Base activity that gives screens a shared progress indicator tied to registered buttons, banner
 * ad creation, one tracked dialog at a time, and a one-time start of the map SDK. showProgress and
 * hideProgress switch the lazily found progress bar and disable or enable every registered button
 * together. All presentDialog overloads funnel into the AutoCloseDialog variant, which dismisses
 * the tracked dialog before showing and tracking the new one. initSKMaps returns at once when the
 * SDK is already initialized, otherwise it configures storage, style and Dutch voice guidance
 * before starting it.
 */
package nl.elletec.routeradar.__legacy__.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.util.SKLogging;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;
import nl.elletec.routeradar.__legacy__.ui.dialog.AutoCloseDialog;
import nl.elletec.routeradar.__legacy__.ui.dialog.BaseDialog;
import nl.elletec.routeradar.net.analytics.AnalyticsDimensions;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

public class BaseActivity extends FragmentActivity implements AdViewProvider {
	/**
	 * The dialog currently shown through presentDialog; null when none is tracked, cleared on
	 * dismissal.
	 */
	private AutoCloseDialog dialog;
	/**
	 * Cached after the first successful lookup; if the layout has no progress_bar view it stays
	 * null and is looked up again on each call.
	 */
	private ProgressBar progressBar;
	/**
	 * Created by the first registerButton call; null means no button was ever registered.
	 */
	private List<Button> buttons;

	/**
	 * Finds the view once, swaps in the indeterminate drawable and caches it; returns null when
	 * the current content view lacks that id.
	 */
	private ProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			if (progressBar != null) {
				progressBar.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.legacy_progress_indeterminate_horizontal));
			}
		}
		return progressBar;
	}

	/**
	 * Buttons are disabled even when no progress bar exists, so screens without the view still
	 * block input while busy.
	 */
	public void showProgress() {
		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		setButtonsEnabled(false);
	}

	/**
	 * Re-enables every registered button, including ones that were disabled before showProgress
	 * was called.
	 */
	public void hideProgress() {
		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		setButtonsEnabled(true);
	}

	/**
	 * Buttons are kept for the activity's lifetime; registering the same button twice adds it
	 * twice.
	 */
	public void registerButton(Button btn) {
		if (buttons == null) {
			buttons = new ArrayList<>();
		}
		buttons.add(btn);
	}

	public void setButtonsEnabled(boolean enabled) {
		if (buttons == null) {
			return;
		}
		for (Button btn : buttons) {
			btn.setEnabled(enabled);
		}
	}

	@Override
	public PublisherAdView createAdView(PageView pageView, LinearLayout panel) {
		if (panel == null) {
			return null;
		}

		// In ad-free mode a RelativeLayout parent of the panel is hidden as well, so the empty ad
		// area takes no space; other parent types stay visible.
		if (RouteradarApplication.isAdFree()) {
			// Don't show ads when this feature is activated
			// Hide the relative parent view too, if available
			ViewParent parent = panel.getParent();
			if (parent instanceof RelativeLayout) {
				((RelativeLayout) parent).setVisibility(View.GONE);
			}
			return null;
		}

		Bundle extras = AnalyticsManager.getInstance().buildBundle(pageView);
		AnalyticsDimensions params = AnalyticsManager.getInstance().getParams();
		// The unit id follows "/%s/%s.%s/%s"; for page type "home" and app name "Radar" the tail
		// reads "/routeradarapp.home/Radar".
		String adUnitId = String.format("/%s/%s.%s/%s", "YOUR_NETWORK_CODE", "routeradarapp", pageView.getType(),
				params.getAppName());
		PublisherAdView adView = new PublisherAdView(this);
		adView.setAdSizes(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);
		panel.addView(adView);
		// The page-view analytics bundle travels with the request as network extras for the AdMob
		// adapter; one fixed test device is also registered.
		PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(
				AdMobAdapter.class, extras);
		adView.loadAd(adBuilder.build());

		return adView;
	}

	/**
	 * The shorter overloads default to cancelable true and no click listener, and build a
	 * BaseDialog from the argument bundle.
	 */
	public void presentDialog(Bundle args) {
		presentDialog(args, true);
	}

	public void presentDialog(final Bundle args, final View.OnClickListener clickListener) {
		presentDialog(args, true, clickListener);
	}

	public void presentDialog(final Bundle args, boolean cancelable) {
		presentDialog(args, cancelable, null);
	}

	public void presentDialog(final Bundle args, boolean cancelable, final View.OnClickListener clickListener) {
		BaseDialog dialog = new BaseDialog();
		dialog.setCancelable(cancelable);
		dialog.setArguments(args);
		// A null listener leaves the dialog's own centre click handling untouched.
		if (clickListener != null) {
			dialog.setCenterClickListener(clickListener);
		}
		presentDialog(dialog);
	}

	public void presentDialog(AutoCloseDialog dialog) {
		presentDialog(dialog, null);
	}

	public void presentDialog(AutoCloseDialog dialog, final AutoCloseDialog.DismissListener listener) {
		// Dismissing first keeps at most one dialog tracked at any time.
		dismissCurrentDialog();
		// Only dismiss our previous dialog, not the onDismiss call of a new
		// one!
		dialog.setDismissListener(new AutoCloseDialog.DismissListener() {
			@Override
			public void onDismissed(AutoCloseDialog dialog) {
				// The identity check lets only the tracked dialog clear the field and reach the
				// caller's listener; a replaced or already dismissed dialog cannot clear its
				// successor.
				if (BaseActivity.this.dialog == dialog) {
					BaseActivity.this.dialog = null;
					if (listener != null) {
						listener.onDismissed(dialog);
					}
				}
			}
		});
		this.dialog = dialog;
		this.dialog.show(getFragmentManager(), null);
	}

	/**
	 * Does nothing when no dialog is tracked.
	 */
	public void dismissCurrentDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Returns whatever isSKMapsInitialized reports right after setup; the listener is passed to
	 * the SDK for the outcome of the initialization.
	 */
	public boolean initSKMaps(SKMapsInitializationListener listener) {
		if (SKMaps.getInstance().isSKMapsInitialized()) {
			return true;
		}

		SKLogging.enableLogs(false);
		SKMaps.getInstance().setApiKey("YOUR_SKMAPS_API_KEY");
		Log.d("RouteradarActivity", String.format("Initializing SKMaps: type=%s, version=%s, traffic=%s", SKMaps.getInstance()
				.getLibraryType(), SKMaps.getInstance().getSDKVersion(), SKMaps.getInstance().isTrafficUsed()));
		SKMapsInitSettings initSettings = new SKMapsInitSettings();

		// Without a storage path nothing is configured or started, and the still-false flag is
		// returned.
		String storageLocation = RouteradarBaseMapView.getStoragePath();
		if (storageLocation != null) {
			// For storage "/sdcard/app" this gives "/sdcard/app/SKMaps/", with the day style read
			// from "/sdcard/app/SKMaps/daystyle/daystyle.json".
			String resourcesPath = storageLocation + "/SKMaps/";
			initSettings.setMapResourcesPath(resourcesPath);
			SKMapViewStyle mapStyle = new SKMapViewStyle(resourcesPath + "daystyle/", "daystyle.json");
			initSettings.setCurrentMapViewStyle(mapStyle);
			initSettings.setMapResourcesZipFileName("SKMaps.zip"); // For unzipping
			SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
			advisorSettings.setAdvisorConfigPath(resourcesPath + "/Advisor");
			advisorSettings.setResourcePath(resourcesPath + "/Advisor/Languages");
			advisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_NL);
			advisorSettings.setAdvisorVoice("nl");
			initSettings.setAdvisorSettings(advisorSettings);
			SKMaps.getInstance().initializeSKMaps(getApplication(), listener, initSettings);
			// Mode 2 in offline mode, otherwise 1; this is applied right after the init
			// call, whatever its outcome.
			SKMaps.getInstance().setConnectivityMode(
					RouteradarApplication.isNavigationActive() ? (byte) 2 : (byte) 1);
			SKMapSurfaceView.preserveGLContext = false;
		}

		return SKMaps.getInstance().isSKMapsInitialized();
	}

}
