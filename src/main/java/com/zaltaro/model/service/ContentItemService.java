/*
 * Keeps one content item per service instance: onCreate builds it through the subclass's
 * createContentItem, and onDestroy drops it. onBind returns null, so clients cannot bind.
 */
package com.zaltaro.model.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zaltaro.model.content.impl.AbstractContentItem;

/**
 * A service that holds a content item from its creation to its destruction.
 */
public abstract class ContentItemService extends Service {

    private AbstractContentItem contentItem;

    public abstract AbstractContentItem createContentItem();

    public AbstractContentItem getContentItem() {
        return contentItem;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contentItem = createContentItem();
    }

    @Override
    public void onDestroy() {
        // Before onCreate and after onDestroy, getContentItem returns null.
        contentItem = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
