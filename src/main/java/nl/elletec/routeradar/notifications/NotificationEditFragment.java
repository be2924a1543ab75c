/*
 * Edits one notification of type "nearby" or "road" and asks the device manager's notification
 * collection to save or delete it. The notification arrives as a parcelable under key "N" in the
 * arguments and is stored under the same key when state is saved. The switch listeners and
 * onResult change that object directly. onCreateView builds a layout for the type and wires its
 * listeners, and onResume redraws through updateViews and registers an observer. The observer
 * reacts to a finished or failed save or delete with a toast and then leaves the screen. onPause
 * unregisters the observer again.
 */
package nl.elletec.routeradar.notifications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.NoOpCollectionObserver;
import com.zaltaro.model.operation.Operation;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.controls.views.TimeWindowItem;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.devices.notifications.Notification;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.ui.ResultCallback;
import nl.elletec.routeradar.ui.RoadSearchFragment;
import nl.elletec.routeradar.font.FontLoader;

public class NotificationEditFragment extends Fragment implements ResultCallback, AnalyticsScreen {
	/**
	 * Edited in place: the status switch and onResult write into this object, and the same
	 * instance is handed to save and delete, so the request carries every edit made on screen.
	 */
	protected Notification notification;

	protected TextView roadNameView;
	protected SwitchCompat statusSwitch;
	protected View timeWindows;
	protected TimeWindowItem weekdaysTimeWindow;
	protected TimeWindowItem weekendTimeWindow;
	protected SwitchCompat weekendStatusSwitch;
	protected View weekendSeparator;
	protected AppCompatButton saveButton;
	protected View deleteButton;
	/**
	 * Bound to the looper of the thread that constructs the fragment; goBack posts through it.
	 */
	protected Handler handler = new Handler();

	/**
	 * Key "N" must match the key read in onCreate and written in onSaveInstanceState.
	 */
	public static Bundle buildArguments(Notification notification) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("N", notification);
		return arguments;
	}

	public static NotificationEditFragment newInstance(Bundle arguments) {
		NotificationEditFragment fragment = new NotificationEditFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the value comes from the arguments; after recreation the saved state
		// holds the edited copy, so reading the arguments again would drop the user's changes.
		if (savedInstanceState == null) {
			notification = getArguments().getParcelable("N");
		}
		else {
			notification = savedInstanceState.getParcelable("N");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		Context applicationContext = getContext().getApplicationContext();
		Typeface typefaceSemibold = FontLoader.loadTypeface(applicationContext, "font/rtl_graphiktt_semibold.ttf");
		Typeface typefaceRegular = FontLoader.loadTypeface(applicationContext, "font/rtl_graphiktt_regular.ttf");
		// An unknown type returns null with no views. onResume checks getView for that case, and
		// trackScreen then records nothing.
		switch (notification.getType()) {
			case "nearby": {
				view = inflater.inflate(R.layout.app_v4_fragment_notification_nearby_edit, container, false);
				((TextView) view.findViewById(R.id.notification_status_help_text)).setTypeface(typefaceRegular);
			}
				break;
			case "road": {
				view = inflater.inflate(R.layout.app_v4_fragment_notification_road_edit, container, false);
				((TextView) view.findViewById(R.id.notification_road_caption)).setTypeface(typefaceSemibold);
				((TextView) view.findViewById(R.id.notification_road_name_caption)).setTypeface(typefaceRegular);
				roadNameView = view.findViewById(R.id.notification_road_name_value);
				roadNameView.setTypeface(typefaceRegular);
				// The posted event carries the row id and the current road name for the road
				// search screen; the chosen name comes back through onResult.
				view.findViewById(R.id.notification_road_name).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getInstance().post(new AppEvent(
								AppEvent.EventType.PUSH_ROAD_SEARCH_FRAGMENT,
								RoadSearchFragment.createArgs(R.id.notification_road_name, notification.getRoadName()),
								R.id.notification_road_name));
					}
				});
				((TextView) view.findViewById(R.id.notification_delete_caption)).setTypeface(typefaceRegular);
				deleteButton = view.findViewById(R.id.notification_delete);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The outcome is reported to the observer, which shows a toast and goes
						// back.
						MainApplication.getDeviceManager().getNotifications().deleteNotification(notification);
					}
				});
			}
				break;
			default: {
				// Unknown notification type: no view to show
				return null;
			}
		}

		((TextView) view.findViewById(R.id.title)).setTypeface(typefaceSemibold);
		((TextView) view.findViewById(R.id.notification_type_caption)).setTypeface(typefaceSemibold);

		((TextView) view.findViewById(R.id.notification_status_caption)).setTypeface(typefaceRegular);
		// Tapping anywhere on the row flips the switch, which then runs the listener below;
		// statusSwitch is assigned a few lines later but is read only when the row is tapped.
		view.findViewById(R.id.notification_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusSwitch.setChecked(!statusSwitch.isChecked());
			}
		});
		statusSwitch = view.findViewById(R.id.notification_status_switch);
		statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The notification is changed immediately, and the time windows are hidden while
				// it is inactive.
				notification.setIsActive(isChecked);
				timeWindows.setVisibility(notification.isActive() ? View.VISIBLE : View.GONE);
			}
		});
		timeWindows = view.findViewById(R.id.notification_time_windows);
		((TextView) timeWindows.findViewById(R.id.notification_weekdays_caption)).setTypeface(typefaceSemibold);
		((TextView) timeWindows.findViewById(R.id.notification_weekend_caption)).setTypeface(typefaceSemibold);
		((TextView) timeWindows.findViewById(R.id.notification_weekend_status_caption)).setTypeface(typefaceRegular);
		// Wrappers around the weekday and weekend rows; updateViews binds the notification's time
		// frames to them.
		weekdaysTimeWindow = new TimeWindowItem(timeWindows.findViewById(R.id.notification_weekdays_time_window));
		weekendTimeWindow = new TimeWindowItem(timeWindows.findViewById(R.id.notification_weekend_time_window));
		weekendSeparator = timeWindows.findViewById(R.id.notification_weekend_time_window_separator);
		view.findViewById(R.id.notification_weekend_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weekendStatusSwitch.setChecked(!weekendStatusSwitch.isChecked());
			}
		});
		weekendStatusSwitch = view.findViewById(R.id.notification_weekend_status_switch);
		weekendStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the weekend window's own active flag changes; the separator follows it.
				weekendTimeWindow.setActive(isChecked);
				weekendSeparator.setVisibility(weekendTimeWindow.isActive() ? View.VISIBLE : View.GONE);
			}
		});
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		saveButton = view.findViewById(R.id.notification_save);
		saveButton.setTypeface(typefaceSemibold);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the notification as it stands, including switch changes; the result
				// arrives at the observer, not here.
				MainApplication.getDeviceManager().getNotifications().saveNotification(notification);
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("N", notification);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the views are refreshed from the notification again,
		// including after returning from road search. An unknown type has no views to refresh.
		if (getView() != null) {
			updateViews(notification);
		}
		// Registered only while resumed, so toasts and the automatic back step happen only while
		// this screen is in front.
		MainApplication.getDeviceManager().getNotifications().addObserver(observer);
	}

	@Override
	public void onPause() {
		MainApplication.getDeviceManager().getNotifications().removeObserver(observer);
		super.onPause();
	}

	/**
	 * Assumes onCreateView built the views for the same type. roadNameView and deleteButton exist
	 * only for "road", which is why they are touched only in that case.
	 */
	protected void updateViews(Notification notification) {
		Notification.TimeFrame weekdaysTiming = notification.getWeekdays();
		Notification.TimeFrame weekendTiming = notification.getWeekend();
		weekdaysTimeWindow.bind(weekdaysTiming);
		weekendTimeWindow.bind(weekendTiming);
		// Visibility is set directly because setChecked below runs the listener only when the
		// checked state actually changes.
		timeWindows.setVisibility(notification.isActive() ? View.VISIBLE : View.GONE);
		switch (notification.getType()) {
			case "nearby": {
			}
				break;
			case "road": {
				String roadName = notification.getRoadName();
				// A null or empty name shows the hint and hides Save, so a road notification
				// cannot be saved without a road.
				if (TextUtils.isEmpty(roadName)) {
					roadNameView.setText(R.string.notification_road_name_hint);
					saveButton.setVisibility(View.GONE);
				}
				else {
					roadNameView.setText(roadName);
					saveButton.setVisibility(View.VISIBLE);
				}
				// Delete is offered only for a notification that is not new.
				deleteButton.setVisibility(notification.isNew() ? View.GONE : View.VISIBLE);
			}
				break;
		}
		statusSwitch.setChecked(notification.isActive());
		weekendStatusSwitch.setChecked(weekendTiming.isActive());
		// Set here for the same reason as the time windows above: an unchanged switch does not run
		// its listener.
		weekendSeparator.setVisibility(weekendTiming.isActive() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResult(int callbackId, Object result) {
		// The callbackId is not checked; every result is cast to String and stored as the road
		// name. For example, choosing a name after starting with none shows the Save button on the
		// redraw.
		notification.setRoadName((String) result);
		updateViews(notification);
	}

	protected void goBack() {
		// Posting defers the back step until after the current observer callback has returned; by
		// then the fragment may be detached, so a null activity is skipped.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
	}

	AutoFetchable.FetchObserver observer = new NoOpCollectionObserver() {
		@Override
		public void notifyFinished(ModelCollection collection, ModelEntity content, Operation operation) {
			if (operation.isSave()) {
				Toast.makeText(getContext(), R.string.notification_toast_save_finish, Toast.LENGTH_SHORT).show();
			}
			else if (operation.isDestroy()) {
				Toast.makeText(getContext(), R.string.notification_toast_destroy_finish, Toast.LENGTH_SHORT).show();
			}
			// The screen is left after any finished operation, and an operation that is neither
			// save nor destroy gets no toast.
			goBack();
		}

		@Override
		public void notifyFailed(ModelCollection collection, ModelEntity content, Operation operation, Throwable reason) {
			if (operation.isSave()) {
				Toast.makeText(getContext(), R.string.notification_toast_save_fail, Toast.LENGTH_SHORT).show();
			}
			else if (operation.isDestroy()) {
				Toast.makeText(getContext(), R.string.notification_toast_destroy_fail, Toast.LENGTH_SHORT).show();
			}
			// On failure the screen is also left, so the user returns to the previous screen after
			// the toast.
			goBack();
		}

		@Override
		public long getItemEventMask() {
			return 12L;
		}
	};

	@Override
	public void trackScreen() {
		PageView pageView;
		// Each known type maps to its own index page name; an unknown type leaves pageView null
		// and nothing is tracked.
		switch (notification.getType()) {
			case "nearby": {
				pageView = PageView.createIndex("meldingen.automatisch");
			}
				break;
			case "road": {
				pageView = PageView.createIndex("meldingen.wegspecifiek");
			}
				break;
			default: {
				pageView = null;
			}
				break;
		}
		if (pageView != null) {
			AnalyticsManager.getInstance().trackScreen(pageView);
		}
	}
}
