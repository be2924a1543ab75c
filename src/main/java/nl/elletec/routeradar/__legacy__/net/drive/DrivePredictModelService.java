/*
 * Android service that turns the shared drive prediction model into notifications. On creation it
 * registers as the model's processor; the model then calls it to go into the foreground with an
 * ongoing notification when auto fetch starts, to leave the foreground when it stops, and to
 * evaluate predictions after each change. Evaluation picks reports within the configured
 * notification distance whose type is in the sound or vibration sets and splits them into reports
 * not seen in the previous pass, shown on an alerting notification, and ones already seen, shown
 * on a silent one. Destroying the service detaches it and removes both report notifications.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zaltaro.model.content.impl.AbstractContentItem;
import com.zaltaro.model.service.ContentItemService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportTextFormatter;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.config.Config;

public class DrivePredictModelService extends ContentItemService implements DrivePredictModelImpl.DrivePredictModelProcessor {

	/**
	 * Android vibration pattern in milliseconds, alternating wait and vibrate: start at once,
	 * vibrate 300, pause 50, vibrate 200, pause 50, vibrate 100.
	 */
	public static final long[] vibrationPattern = { 0, 300, 50, 200, 50, 100 };
	
	/**
	 * Item ids of the reports in range at the previous evaluation; they decide whether a report
	 * counts as new or old.
	 */
	private List<String> notifiedItemIds;
	/**
	 * Posting time of the last alerting notification; null once that notification has been
	 * cancelled.
	 */
	private Date lastNotificationTime;
	private ReportTextFormatter reportTextFormatter;

	public DrivePredictModelImpl getDrivePredictModel() {
		return MainApplication.getDrivePredictModel();
	}

	@Override
	public AbstractContentItem createContentItem() {
		return getDrivePredictModel();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Registers this service as the processor, so the model's enable, disable and process
		// calls reach it.
		this.notifiedItemIds = new ArrayList<String>();
		this.reportTextFormatter = new ReportTextFormatter( this );
		( (DrivePredictModelImpl)getContentItem() ).setProcessor( this );
	}
	
	@Override
	public void onDestroy() {
		// Detaches from the model so no callbacks arrive after destruction.
		DrivePredictModelImpl drivePredictModel = (DrivePredictModelImpl)getContentItem();
		if( drivePredictModel != null ) {
			drivePredictModel.setProcessor( null );
		}
		// The alert goes with the service, even within its first two seconds.
		this.lastNotificationTime = new Date( 0 );
		cancelNotification( 3 );
		cancelNotification( 2 );
		RouteradarApplication.getCurrentUser().save();
		super.onDestroy();
	}
	
	private Report.ReportTypeSet getPrimaryReports() {
		return ((RouteradarApplication)getApplication()).getSoundReports();
	}
	
	private Report.ReportTypeSet getSecondaryReports() {
		return ((RouteradarApplication)getApplication()).getVibrationReports();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	// DrivePredictModelProcessor implementation

	@Override
	public void enableDrivePredictModelProcessing( DrivePredictModel drivePredictModel ) {
		// Notification id 1 is the ongoing driving notification; startForeground ties the service
		// to it while auto fetch runs, and tapping it opens MainActivity with the drive action.
		Intent intent = new Intent( "nl.elletec.routeradar.root.drive", null, this, MainActivity.class );
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this ).setSmallIcon( R.drawable.legacy_ic_logo_routeradar ).setOngoing( true );
		builder.setPriority( Notification.PRIORITY_MAX );
		builder.setContentTitle( getString( R.string.drive_notification_title_active ) );
		builder.setContentText( getString( R.string.drive_notification_text_active ) );
		builder.setSubText( getString( R.string.drive_notification_info_active ) );
		builder.setContentIntent( PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
		startForeground( 1, builder.build() );
	}
	
	@Override
	public void disableDrivePredictModelProcessing( DrivePredictModel drivePredictModel ) {
		// Saves the current user and removes the foreground notification.
		RouteradarApplication.getCurrentUser().save();
		stopForeground( true );
	}
	
	@Override
	public void processDrivePredictModel( DrivePredictModel drivePredictModel ) {
		List<DrivePrediction> newPredictions = new ArrayList<DrivePrediction>();
		List<DrivePrediction> oldPredictions = new ArrayList<DrivePrediction>();
		Report.ReportTypeSet primary = getPrimaryReports();
		Report.ReportTypeSet secondary = getSecondaryReports();
		Report.ReportTypeSet bothLevels = new Report.ReportTypeSet();
		bothLevels.addAll( primary );
		bothLevels.addAll( secondary );
		// With no report types selected the seen ids are cleared and both lists stay empty, so the
		// report notifications are cancelled below.
		if( !bothLevels.isEmpty() ) {
			Config config = RouteradarApi.getInstance().config;
			// Road type A's notification distance bounds the scan; the loop stops at the first
			// prediction beyond it, treating the list as ordered by distance.
			float maximumLookAhead = config.getReportNotificationDistanceRoadTypeA();
			List<String> newNotifiedItemIds = new ArrayList<String>();
			List<DrivePrediction> predictions = drivePredictModel.getPredictions();
			// Returning here leaves both notifications and the seen ids unchanged.
			if( predictions == null ) {
				return;
			}
			for( DrivePrediction prediction : predictions ) {
				Float distance = prediction.getDistance();
				if( distance == null ) {
					continue;
				}
				if( distance > maximumLookAhead ) {
					break; // no need looking any further
				}
				Report report = prediction.getReport();
				if( report == null ) {
					continue;
				}
				// Each report must also be within the distance configured for its own road type.
				if( distance > config.getReportNotificationDistance( report.getRoadType() ) ) {
					continue;
				}
				String itemId = report.getItemId();
				// Ids are recorded even when the report type is not selected, so a type enabled
				// later treats a report already in range as old.
				newNotifiedItemIds.add( itemId );
				if( bothLevels.containsCompatible( report.getReportType() ) ) {
					if( this.notifiedItemIds.contains( itemId ) ) {
						oldPredictions.add( prediction );
					} else {
						newPredictions.add( prediction );
					}
				}
			}
			// The seen set is replaced, not added to, so a report that leaves range and comes back
			// alerts again.
			this.notifiedItemIds.clear();
			this.notifiedItemIds.addAll( newNotifiedItemIds );
		} else {
			this.notifiedItemIds.clear();
		}
		// Example: report X enters range unseen and goes to notification 3 with sound; on the next
		// pass it is seen and goes to the silent notification 2, while notification 3 is cancelled
		// only once it has been shown for two seconds.
		if( oldPredictions.isEmpty() ) {
			cancelNotification( 2 );
		} else {
			showReportNotification( 2, oldPredictions, primary, secondary );
		}
		if( newPredictions.isEmpty() ) {
			cancelNotification( 3 );
		} else {
			showReportNotification( 3, newPredictions, primary, secondary );
		}
	}
	
	private void showReportNotification( int notificationId, List<DrivePrediction> predictions, Report.ReportTypeSet primary, Report.ReportTypeSet secondary ) {
		// Only the first prediction in the list is shown.
		DrivePrediction prediction = predictions.get( 0 );
		Report report = prediction.getReport();
		if( report == null ) {
			return;
		}
		Intent intent = new Intent( "nl.elletec.routeradar.root.drive.report", null, this, MainActivity.class );
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this ).setSmallIcon( R.drawable.legacy_ic_logo_routeradar ).setAutoCancel( true ).setOngoing( true );
		Report.ReportType reportType = report.getReportType();
		builder.setContentTitle( this.reportTextFormatter.getTypeLabel( reportType ) );
		switch( notificationId ) {
			// The alerting notification plays the report type's sound when the type is in the
			// sound set and a sound exists, vibrates when it is in the vibration set, and records
			// its posting time.
			case 3:
				builder.setPriority( Notification.PRIORITY_MAX );
				if( primary.containsCompatible( reportType ) ) {
					Uri soundUri = ((RouteradarApplication)getApplication()).getSoundUri( reportType );
					if( soundUri != null ) {
						builder.setSound( soundUri, ((RouteradarApplication)getApplication()).getStreamType() );
					}
				}
				if( secondary.containsCompatible( reportType ) ) {
					builder.setVibrate( vibrationPattern );
				}
				this.lastNotificationTime = new Date();
				break;
			case 2:
				builder.setPriority( Notification.PRIORITY_MAX );
				break;
		}
		// The report item id travels with the intent under the key rid.
		intent.putExtra( "rid", report.getItemId() );
		String text = this.reportTextFormatter.getReportText( report, null );
		if( !TextUtils.isEmpty( text ) ) {
			builder.setContentText( text );
		}
		text = this.reportTextFormatter.formatDistance( prediction.getDistance() );
		if( !TextUtils.isEmpty( text ) ) {
			builder.setSubText( text );
		}
		// One request code per notification, so each keeps the report id of its own intent.
		builder.setContentIntent( PendingIntent.getActivity( this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
		postNotification( notificationId, builder.build() );
	}

	private void postNotification( int notificationId, Notification notification ) {
		NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		if( notificationManager != null ) {
			// Posting with a fixed tag and id replaces the previous notification with that id and
			// matches the cancel call.
			notificationManager.notify( "DrivePredictModelService", notificationId, notification );
		}
	}
	
	private void cancelNotification( int notificationId ) {
		boolean shouldCancel = true;
		// The alerting notification is cancelled only after it has been shown for more than two
		// seconds; otherwise it stays, and a later evaluation tries again.
		if( notificationId == 3 ) {
			shouldCancel = hasAlertBeenShownLongEnough();
			if( shouldCancel ) {
				this.lastNotificationTime = null;
			}
		}
		if( shouldCancel ) {
			NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
			if( notificationManager != null ) {
				notificationManager.cancel( "DrivePredictModelService", notificationId );
			}
		}
	}

	// true when the last alerting notification was posted more than two seconds ago
	private boolean hasAlertBeenShownLongEnough() {
		// With no recorded time the alert is treated as not shown long enough, so it is not
		// cancelled.
		if( this.lastNotificationTime == null ) {
			return false;
		}
		
		Date now = new Date();
		return (now.getTime() - this.lastNotificationTime.getTime() > 2000); 
	}

}
