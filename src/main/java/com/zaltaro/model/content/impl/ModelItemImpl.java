package com.zaltaro.model.content.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.ModelItemState;
import com.zaltaro.model.operation.Operation;

import java.util.Date;
import java.util.UUID;

/**
 * Model item provides default implementation of a single entry in some
 * collection. Application specific items, which retrieve their data
 * through {@link Operation}s, can be derived from this class. Instances
 * ask their container to {@link #fetch()}, {@link #save()} or
 * {@link #destroy()} them.
 */
public abstract class ModelItemImpl extends ModelBase implements Parcelable, ModelEntity {
    
    /**
     * Must be implemented by container-clients to provide operations to
     * fetch, save or destroy items. These methods are called if
     * {@link #fetch()}, {@link #save()} or {@link #destroy()} is called.
     */
    public static interface Container extends FetchObserver {
        /**
         * Called when contained item requests fetch.
         * 
         * @param item
         */
        void fetchItem(ModelEntity item);
        
        /**
         * Called when contained item requests save.
         * 
         * @param item
         */
        void saveItem(ModelEntity item);
        
        /**
         * Called when contained item requests destroy.
         * 
         * @param item
         */
        void destroyItem(ModelEntity item);
    }
    
    /**
     * Client side generated item id, used while the item has no
     * server id.
     */
    private String _clientId;
    
    /**
     * Current state
     */
    private ModelItemState _state;
    
    /**
     * Container that provides operations for fetching, saving and
     * destroying this item
     */
    private Container _container;

    /**
     * Default constructor
     */
    public ModelItemImpl() {
        super();
        // New items start invalid, so isFetched() is false and fetchIfNeeded() starts a fetch.
        _state = ModelItemState.INVALID;
    }

    /**
     * All fields come from the parcel, so the state is whatever was written rather than INVALID.
     */
    public ModelItemImpl(final Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * Returns current item state.
     * 
     * @return Current state
     */
    public ModelItemState getState() {
        return _state;
    }
    
    /**
     * Sets item state.
     */
    @Override
    public void setState(final ModelItemState state) {
        _state = state;
    }
    
    /**
     * Checks if the item state is {@link ModelItemState#INVALID}.
     * 
     * @return True if the item is invalid.
     */
    @Override
    public boolean isInvalid() {
        return ModelItemState.INVALID == _state;
    }
    
    /**
     * Checks if the item state is {@link ModelItemState#CLEAN}.
     * 
     * @return True if the item is clean.
     */
    public boolean isClean() {
        return ModelItemState.CLEAN == _state;
    }
    
    /**
     * Checks if the item state is {@link ModelItemState#NEW}.
     * 
     * @return True if the item is new.
     */
    @Override
    public boolean isNew() {
        return ModelItemState.NEW == _state;
    }
    
    /**
     * Checks if the item state is {@link ModelItemState#DIRTY}.
     * 
     * @return True if the item is dirty.
     */
    public boolean isDirty() {
        return ModelItemState.DIRTY == _state;
    }

    /**
     * Invalidates current item and optionally clears it's id.
     * 
     * @param clearItemId
     */
    @Override
    public void invalidate(final boolean clearItemId) {
        _state = ModelItemState.INVALID;
        if (clearItemId) {
            _clientId = null;
        }
    }
    
    /**
     * Returns the client side id, generating a random one on first use.
     * Counterpart method is {@link #getItemId()}.
     * 
     * @see #getItemId()
     * @return Client id
     */
    public String getClientId() {
        if (null == _clientId) {
            // The id is created once and kept, so repeated calls return the same value until
            // invalidate(true) clears it and a new one is generated.
            _clientId = UUID.randomUUID().toString(); 
        }
        return _clientId;
    }
    
    /**
     * Returns the server side item id, or the id from
     * {@link #getClientId()} if there is none.
     * 
     * @return Item id
     */
    @Override
    public String getItemId() {
        String id = getServerId();
        if (null == id) {
            // Falls back to the client id while getServerId() returns null. Because getClientId()
            // never returns null, this method never does either.
            id = getClientId();
        }
        return id;
    }

    /**
     * Assigns an item container
     */
    @Override
    public void setContainer(final Container container) {
        // The previous container is unregistered as an observer before it is replaced, so it stops
        // receiving this item's callbacks. Passing null only detaches.
        if (null != _container) {
            removeObserver(_container);
        }
        _container = container;
        if (null != _container) {
            addObserver(_container);
        }
    }
    
    public Container getContainer() {
        return _container;
    }

    /**
     * Tells the container to fetch this object.
     */
    @Override
    public void fetch(final boolean fetchMore) {
        // Without a container the request is dropped silently. The fetchMore flag is not passed on.
        if (null != _container) {
            _container.fetchItem(this);
        }
    }

    /**
     * Tells the container to save this object.
     */
    @Override
    public void save() {
        if (null != _container) {
            _container.saveItem(this);
        }
    }

    /**
     * Tells the container to destroy this object.
     */
    public void destroy() {
        if (null != _container) {
            _container.destroyItem(this);
        }
    }

    /**
     * Called when the operation finishes.
     */
    @Override
    public void didFinishOperation(final Operation originalOperation) {
        // Operation types other than FETCH, SAVE and DESTROY leave the state and timestamp
        // unchanged and only notify observers.
        switch (originalOperation.getType()) {
            case FETCH:
            case SAVE:
                setState(ModelItemState.CLEAN);
                // FETCH and SAVE both mark the item clean and stamp the current time, so
                // isOutdated() measures expiration from the last successful fetch or save.
                setFetchTimestamp(new Date());
                break;
            case DESTROY:
                setState(ModelItemState.INVALID);
                // After DESTROY the timestamp is cleared, so with a positive expiration time
                // isOutdated() reports true until a later fetch or save finishes.
                setFetchTimestamp(null);
                break;
            default:
        }
        // The base call runs after the state change, so observers told about the finish already
        // see the new state. It also schedules the next auto-fetch.
        super.didFinishOperation(originalOperation);
    }
    
    @Override
    public String toString() {
        String id = getItemId();
        if (null == id) {
            id = "<null>";
        }
        return this.getClass().getSimpleName() + "("+id+")";
    }

    /**
     * Writes the client id and state. Inheriting objects should also
     * write their own data.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match readFromParcel: client id first, then state. Subclasses
        // append their own fields after calling this.
        dest.writeValue(_clientId);
        dest.writeParcelable(_state, flags);
    }

    public void readFromParcel(final Parcel source) {
        _clientId = (String) source.readValue(String.class.getClassLoader());
        _state = source.readParcelable(ModelItemState.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
