/*
 * Collects device, OS and app version strings and builds an intent that opens an app's store page.
 */
package nl.elletec.routeradar.__legacy__.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class AppInfo {
	private final Context context;

	public AppInfo(Context context) {
		this.context = context;
	}

	public static String getDeviceName() {
		return Build.MODEL + "(" + Build.MANUFACTURER + ")";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME + " (build " + Build.VERSION.INCREMENTAL + ")";
	}

	/**
	 * The package manager looks up this app's own package, and a failed lookup gives "(unknown)"
	 * instead of throwing.
	 */
	public String getVersionName(boolean addVersionCode) {
		PackageInfo packageInfo;
		String versionName;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;

			if (addVersionCode) {
				// For example, a version name of 2.1 with code 21 gives "2.1 (21)".
				versionName = versionName + " (" + packageInfo.versionCode + ")";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "(unknown)";
		}
		return versionName;
	}

	public static Intent createMarketIntent(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageName));
		// NO_HISTORY keeps the store screen out of the activity history once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}
}
