/*
 * Holds one device's notifications as a content list and keeps views derived from them: the nearby
 * notification, the road notifications sorted by ROAD_COMPARATOR, and their road names. Adding,
 * removing, invalidating and finishing an operation all rebuild these views through
 * refreshRoadLists, which then calls didChange. A device id must be set before the syncer, save or
 * destroy operations are built, since each one of them returns null without it. A failure records
 * the error and clears the items, and a success posts a background-processing command when a
 * nearby notification exists.
 */
package nl.elletec.routeradar.net.devices.notifications;

import android.text.TextUtils;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.impl.AbstractContentList;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.operation.FetchOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.elletec.routeradar.application.events.Command;
import nl.elletec.routeradar.application.events.EventBus;

public class NotificationList extends AbstractContentList {

    private String deviceId;
    private List<String> roadNames = new ArrayList<>();
    private List<Notification> roadNotifications = new ArrayList<>();
    private Notification nearbyNotification;
    private Throwable lastError;

    public List<Notification> getRoadNotifications() {
        return roadNotifications;
    }

    // LIST

    @Override
    public FetchOperation createFetchOperation(ModelEntity item) {
        return null;
    }

    @Override
    public boolean add(ModelEntity object) {
        // Goes through addItem so that the road views are rebuilt.
        return addItem(object);
    }

    // DEVICE ID

    public void setDeviceId(String newDeviceId) {
        // The same id, or null twice, does nothing. A new id clears the items through
        // invalidate(true).
        if (TextUtils.equals(this.deviceId, newDeviceId))
            return;

        this.deviceId = newDeviceId;

        invalidate(true);
    }

    // ITEMS

    @Override
    public boolean addItem(ModelEntity item) {
        boolean added = super.addItem(item);
        refreshRoadLists();
        return added;
    }

    @Override
    public boolean remove(Object object) {
        boolean removed = super.remove(object);
        refreshRoadLists();
        return removed;
    }

    @Override
    public void invalidate(boolean clearItems) {
        super.invalidate(clearItems);

        refreshRoadLists();
    }

    /**
     * Replaces any item with the same item id through the base methods, which leave the road views
     * alone, so they are rebuilt once before the save starts; the finished save then rebuilds them
     * again from notifyFinished.
     */
    public void saveNotification(ModelEntity newItem) {
        ModelEntity oldItem = findById(newItem.getItemId());
        if (oldItem != null)
            super.remove(oldItem);

        super.addItem(newItem);

        refreshRoadLists();

        newItem.save();
    }

    /**
     * Puts the item in place of any item with the same item id, like saveNotification, then
     * destroys it on the server; the finished delete removes it from the list.
     */
    public void deleteNotification(ModelEntity item) {
        ModelEntity oldItem = findById(item.getItemId());
        if (oldItem != null)
            super.remove(oldItem);

        super.addItem(item);

        destroyItem(item);
    }

    // SYNCER

    @Override
    public ListFetchOperation createSyncer(boolean clearItems) {
        if (deviceId == null)
            return null;

        return new FetchNotificationsTask(this, deviceId);
    }

    // ITEM SYNCER

    @Override
    public SaveOperation createSaveOperation(ModelEntity item) {
        if (deviceId == null)
            return null;

        // New items are created on the server; all others are updated by item id.
        if (item.isNew())
            return new CreateNotificationTask(deviceId, (Notification)item);
        else
            return new UpdateNotificationTask(deviceId, (Notification)item);
    }

    @Override
    public DestroyOperation createDestroyOperation(ModelEntity item) {
        if (deviceId == null)
            return null;

        return new DeleteNotificationTask(deviceId, (Notification)item);
    }

    // OPERATIONS

    @Override
    public void didFinishOperation(Operation operation) {
        lastError = null;

        super.didFinishOperation(operation);

        refreshRoadLists();
        scheduleBackgroundProcessing();
    }

    @Override
    public void didFailOperation(Operation operation, Throwable error) {
        // The error is stored before invalidate clears the items and rebuilds the now empty views.
        lastError = error;

        invalidate(true);

        super.didFailOperation(operation, error);
    }

    @Override
    public void notifyFailed(ModelEntity item, Operation operation, Throwable throwable) {
        super.notifyFailed(item, operation, throwable);
    }

    @Override
    public void notifyFinished(ModelEntity item, Operation operation) {
        // A finished delete goes through remove, which already rebuilds the views; other
        // operations rebuild them here and may schedule background work.
        if (operation instanceof DeleteNotificationTask) {
            remove(item);
        } else {
            refreshRoadLists();
            scheduleBackgroundProcessing();
        }

        super.notifyFinished(item, operation);
    }

    // NOTIFICATIONS

    protected void refreshRoadLists() {
        // The views are built into locals and swapped in together, so the fields never hold
        // half-built lists. Every item must have a non-null type, because a switch on a null
        // String throws. Types other than the two known ones are skipped, and if several nearby
        // items exist, the last one wins.
        List<Notification> roadNotifications = new ArrayList<>();
        List<String> roadNames = new ArrayList<>();
        Notification nearbyNotification = null;

        for (ModelEntity entity : this) {
            Notification notification = (Notification)entity;

            switch (notification.getType()) {
                case Notification.TYPE_NEARBY:
                    nearbyNotification = notification;
                    break;

                case Notification.TYPE_ROAD:
                    roadNotifications.add(notification);
                    roadNames.add(notification.getRoadName());
                    break;
            }
        }

        Collections.sort(roadNotifications, Notification.ROAD_COMPARATOR);

        this.nearbyNotification = nearbyNotification;
        this.roadNotifications = roadNotifications;
        this.roadNames = roadNames;

        didChange();
    }

    protected void scheduleBackgroundProcessing() {
        if (nearbyNotification != null) {
            // Posted after each finished operation while a nearby notification exists, so the
            // command can arrive more than once.
            EventBus.getInstance().post(new Command(Command.CommandType.SETUP_LOCATION_INTELLIGENCE_BACKGROUND_PROCESSING));
        }
    }
}
