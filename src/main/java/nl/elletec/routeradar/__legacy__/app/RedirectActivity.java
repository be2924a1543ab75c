/*
 * Activity that stays open only while the session is valid: onResume finishes at once if the
 * session already expired, otherwise it listens for expiry, which opens MainActivity and finishes.
 * The listener is removed in onPause, so an expiry while paused is only noticed at the next
 * resume, which finishes without starting MainActivity.
 */
package nl.elletec.routeradar.__legacy__.app;

import android.content.Intent;

import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.net.auth.AccountManager;

public class RedirectActivity extends BaseActivity implements AccountManager.SessionExpiryListener {

	@Override
	protected void onResume() {
		super.onResume();

		if (!RouteradarApplication.getNetworkStore().isSessionExpired()) {
			RouteradarApplication.getNetworkStore().addSessionListener(this);
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		RouteradarApplication.getNetworkStore().removeSessionListener(this);
		super.onPause();
	}

	@Override
	public void onSessionExpired() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

}
