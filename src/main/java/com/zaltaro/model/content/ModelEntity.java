/*
 * Extends AutoFetchable with server and item identifiers, a new-item check, saving, state
 * assignment and container assignment.
 */
package com.zaltaro.model.content;

import com.zaltaro.model.content.impl.ModelItemImpl;

/**
 * Root interface for model entities.
 */
public interface ModelEntity extends AutoFetchable {

    String getServerId();

    String getItemId();

    boolean isNew();

    void save();

    void setState(ModelItemState state);

    void setContainer(ModelItemImpl.Container container);
}
