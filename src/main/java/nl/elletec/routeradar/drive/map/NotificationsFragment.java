package nl.elletec.routeradar.drive.map;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.NoOpCollectionObserver;
import com.zaltaro.model.content.NoOpFetchObserver;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.net.devices.DeviceModel;
import nl.elletec.routeradar.net.devices.notifications.Notification;
import nl.elletec.routeradar.net.devices.notifications.NotificationList;
import nl.elletec.routeradar.notifications.list.NotificationItem;
import nl.elletec.routeradar.notifications.list.NotificationsAdapter;

/**
 * Notifications page of the main screen; lists the road notifications of the attached device and
 * redraws on every fetch result of the device model or its notification list.
 */
public class NotificationsFragment extends BaseFragment {

    protected NotificationsAdapter adapter;

    protected RecyclerView recyclerView;

    protected SwipeRefreshLayout refreshLayout;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    /*
     * Observers for the device model and its notifications.
     * They are registered in onResume and removed in onPause.
     */
    AutoFetchable.FetchObserver listObserver = new NoOpFetchObserver() {
        // A started device refresh only redraws the list, so it shows the loading text.
        @Override
        public void notifyStarted(AutoFetchable source, Operation operation) {
            updateNotificationList();
        }

        // A finished device refresh stops the spinner and redraws the list for the new device.
        @Override
        public void notifyFinished(AutoFetchable source, Operation operation) {
            refreshLayout.setRefreshing(false);

            updateNotificationList();
        }

        // Failure with an error stops the spinner, redraws the list so its loading text is
        // replaced, then shows a short toast.
        @Override
        public void notifyFailed(AutoFetchable source, Operation operation, Throwable error) {
            refreshLayout.setRefreshing(false);

            updateNotificationList();

            Toast.makeText(getContext(), R.string.notification_toast_fetch_list_fail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public long getFetchEventMask() {
            // Started (1), finished (4) and failed (8).
            return 1L | 4L | 8L;
        }
    };

    /**
     * Observer for the notification list itself; finishing a fetch only stops the spinner and does
     * not redraw the list here.
     */
    AutoFetchable.FetchObserver fetchObserver = new NoOpCollectionObserver() {
        @Override
        public void notifyChanged(AutoFetchable source) {
            updateNotificationList();
        }

        @Override
        public void notifyStarted(AutoFetchable source, Operation operation) {
            updateNotificationList();
        }

        @Override
        public void notifyFinished(AutoFetchable source, Operation operation) {
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void notifyFailed(AutoFetchable source, Operation operation, Throwable error) {
            refreshLayout.setRefreshing(false);

            updateNotificationList();

            Toast.makeText(getContext(), R.string.notification_toast_fetch_list_fail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public long getFetchEventMask() {
            // Started (1), finished (4), failed (8) and changed (512).
            return 525L;
        }
    };

    /*
     * Life cycle methods for fragment.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.app_v4_fragment_main_page_notifications, container,
                false);

        Typeface title = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");

        ((TextView) fragmentLayout.findViewById(R.id.title)).setTypeface(title);

        /**
         * Create adapter.
         */
        adapter = new NotificationsAdapter();

        /**
         * Set up the recycler view with a vertical layout manager.
         */
        recyclerView = fragmentLayout.findViewById(R.id.notification_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        /**
         * Attach on refresh listener to layout.
         */
        refreshLayout = fragmentLayout.findViewById(R.id.refresh_notification_list);
        // The spinner started by a swipe is stopped by the observers' notifyFinished or
        // notifyFailed with an error, or here when nothing is fetched.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // First try to refresh the device.
                DeviceModel model = MainApplication.getDeviceModel();
                // refreshDevice() returning true means a device refresh was started, so the list
                // fetch is skipped; the list is fetched only when no device refresh started and a
                // device is attached.
                if (!model.refreshDevice() && model.hasDevice()) {
                    // Otherwise fetch the notification list of the attached device.
                    MainApplication.getDeviceModel().getNotifications().fetch();
                } else if (!model.isFetching()) {
                    // Nothing was fetched, so no observer will stop the spinner.
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        // The list is rebuilt before the observers are attached, so it reflects the state at
        // resume even when no fetch event follows.
        super.onResume();

        // Update list when we enter resume.
        updateNotificationList();
        // Attach observers when we enter resume.
        MainApplication.getDeviceModel().addObserver(listObserver);
        MainApplication.getDeviceModel().getNotifications().addObserver(fetchObserver);
    }

    @Override
    public void onPause() {
        // Detach observers when we pause.
        MainApplication.getDeviceModel().removeObserver(listObserver);
        // Observers are detached before super.onPause so no callback reaches refreshLayout or the
        // adapter while the fragment is paused.
        MainApplication.getDeviceModel().getNotifications().removeObserver(fetchObserver);

        super.onPause();
    }

    /**
     * Update the notification list with notifications from device.
     */
    protected void updateNotificationList() {
        // Create the notifications list
        List<NotificationItem> items = new ArrayList<>();

        // Get a reference to the model and notifications
        DeviceModel model = MainApplication.getDeviceModel();
        // Rebuilds the whole list on every call; the adapter receives a new list each time, never
        // an appended one.
        NotificationList notifications = model.getNotifications();

		/*
         * Notifications are only listed when a device is attached.
		 */
        if (model.hasDevice()) {
            // If we have updated notifications.
            if (notifications.isFetched()) {

                /*
                 * If the notifications are updated, list all road notifications.
                 */
                List<Notification> roadNotifications = notifications.getRoadNotifications();

                // Fetched state yields: road header, one road-less notification, every road
                // notification in order, then help text. A null road list still gives header,
                // road-less item and help text.
                items.add(NotificationItem.createHeader(getString(R.string.notification_list_header_road), true));

                // Always insert first notification without a road.
                items.add(NotificationItem.createNotification(Notification.newRoadNotification(null), false));

                if (roadNotifications != null) {
                    // Insert all notifications which have an associated road
                    for (Notification notification : roadNotifications) {
                        items.add(NotificationItem.createNotification(notification, true));
                    }
                }

                items.add(NotificationItem.createHelpText(getString(R.string.notification_list_help_text_road), true));
            }
            // if the notifications are being fetched, show loading.
            else if (notifications.isFetching()) {
                // Fetching state is checked only after fetched, so a list that is fetched and
                // refetching keeps showing its items.
                items.add(NotificationItem.createHelpText(getString(R.string.notification_list_help_text_loading), true));
            }
            /*
             * Otherwise add a text to ask the user to update.
             */
            else {
                items.add(NotificationItem.createHelpText(getString(R.string.notification_list_help_text_not_loaded), false));
            }
        }
		/*
		 * If there is no device attached, show a help text.
		 */
        else {
            // If the target is being fetched show loading.
            if (model.isFetching()) {
                items.add(NotificationItem.createHelpText(getString(R.string.notification_list_help_text_loading), true));
            }
            /*
             * Otherwise add a text to ask the user to update.
             */
            else {
                items.add(NotificationItem.createHelpText(getString(R.string.notification_list_help_text_not_loaded), false));
            }
        }

        // Exactly one help text is shown in every state other than fetched.
        adapter.setItems(items);
    }

}
