/*
 * Handles push messages by reading three string extras, parsing the custom one with the API's
 * Gson, and posting a notification only when it carries a report. The notification opens the
 * traffic list in MainActivity and uses the sound and stream type that RouteradarApplication
 * supplies. All such notifications share one tag and id.
 */
package nl.elletec.routeradar.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.reports.ReportImpl;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.net.api.RouteradarApi;

/**
 * Shows a notification for incoming push messages that carry a report.
 *
 * @see nl.elletec.routeradar.receivers.RouteradarGcmReceiver
 */
public class RouteradarGcmListenerService extends GcmListenerService {


	/**
	 * Mirrors a custom payload of the form {"a":{"report":{...}}}.
	 */
	private static class CustomData {
		@SerializedName("a")
		@Expose
		public CustomDataBody body;


		private static class CustomDataBody {
			@SerializedName("report")
			@Expose
			public ReportImpl report;
		}
	}


	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);

		if (null == data) {
			return;
		}

		String title  = data.getString("title");
		String alert  = data.getString("alert");
		String custom = data.getString("custom");

		// A message missing any of title, alert or custom is ignored.
		if ((null == title) || (null == alert) || (null == custom)) {
			return;
		}

		CustomData customData = null;
		try {
			customData = RouteradarApi.getInstance().getGson().fromJson(custom, CustomData.class);
		}
		catch (Exception e) {
			// malformed payload, no notification
		}

		ReportImpl report = null;
		if ((null != customData) && (null != customData.body)) {
			report = customData.body.report;
		}

		// The report only has to be present; the notification's text comes from title and alert.
		if (null == report) {
			return;
		}

		// Tag plus id 4 stays the same for every message, so a new notification replaces the one
		// still shown.
		showNotification(4, title, alert, null);
	}


	private void showNotification(int appNotificationId, String title, String text, String subText) {
		Intent trafficListIntent = new Intent("nl.elletec.routeradar.main.trafficlist", null, this, MainActivity.class);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.legacy_ic_logo_routeradar).setAutoCancel(true);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

		Uri pushSoundUri = RouteradarApplication.getPushSoundUri();
		if (null != pushSoundUri) {
			notificationBuilder.setSound(pushSoundUri, RouteradarApplication.getStreamType());
		}


		if ( ! TextUtils.isEmpty(title)) {
			notificationBuilder.setContentTitle(title);
		}

		if ( ! TextUtils.isEmpty(text)) {
			notificationBuilder.setContentText(text);
		}

		if (! TextUtils.isEmpty(subText)) {
			notificationBuilder.setSubText(subText);
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, each notification reuses the same
		// PendingIntent and refreshes its intent.
		PendingIntent actionIntent = PendingIntent.getActivity(this, 0, trafficListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(actionIntent);


		postNotification(appNotificationId, notificationBuilder.build());
	}


	private void postNotification(int appNotificationId, Notification notification) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// getSystemService may return null; the notification is then skipped.
		if (null == notificationManager) {
			return;
		}

		notificationManager.notify(RouteradarGcmListenerService.class.getSimpleName(), appNotificationId, notification);
	}


}
