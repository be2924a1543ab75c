/*
 * Keeps an ordered, synchronized list of model entities and ties each entity's container link to
 * its membership. The List add and remove methods point an entity at this list or clear that link,
 * then report the change through didChange. Fetching the list runs the subclass's syncer
 * operation. When it finishes, its items either replace the contents (FETCH) or are appended to
 * them (FETCH_MORE). Per-item fetch, save and destroy operations are built by factory methods,
 * registered as pending on this list and started. Item events arrive through the AutoFetchable
 * observer methods, are dropped for entities not in the list, and are relayed to collection
 * observers filtered by each observer's item event mask.
 */
package com.zaltaro.model.content.impl;

import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.FetchOperation;
import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.operation.Operation.OperationType;
import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.AutoFetchable.FetchObserver;
import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelCollection.CollectionObserver;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.ModelItemState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map.Entry;

public abstract class AbstractContentList extends AbstractContentItem implements ModelCollection
	{
	/**
	 * Backs every List method here. The synchronized wrapper locks single calls, while loops that
	 * must not interleave with other threads lock the list object itself.
	 */
	private final List<ModelEntity> items;
	
	// --- public constructors ---
	
	public AbstractContentList()
		{
		super();
		items = Collections.synchronizedList(new ArrayList<ModelEntity>());
		}
	
	// --- overrides list ---
	
	@Override
	public void add(final int index, final ModelEntity element)
		{
		this.insertItem(index, element);
		}
	
	@Override
	public boolean add(final ModelEntity element)
		{
		// Always true, because addItem never rejects an element.
		return this.addItem(element);
		}
	
	@Override
	public ModelEntity get(final int index)
		{
		return this.getItem(index);
		}
	
	@Override
	public ModelEntity remove(final int index)
		{
		// Goes through removeItem, so the removed entity is detached and didChange fires.
		return this.removeItem(index);
		}
	
	@Override
	public ModelEntity set(final int index, final ModelEntity element)
		{
		// Goes through replaceItem, which moves the container link from the old entity to the new
		// one.
		return this.replaceItem(index, element);
		}
	
	// --- public methods ---
	
	public ModelEntity findById(final String itemId)
		{
		// A null id matches nothing. Otherwise the first entity whose id equals itemId wins,
		// scanning in list order under the list lock.
		if (itemId == null)
			return null;
		
		synchronized (items)
			{
			for (final ModelEntity item : items)
				if (itemId.equals(item.getItemId()))
					return item;
			
			return null;
			}
		}
	
	// --- overrides ---
	
	@Override
	protected Operation getFetchOperation(final boolean fetchMore)
		{
		// fetchMore is passed straight to createSyncer. The type of the operation it returns later
		// decides between replace and append in didFinishOperation.
		return this.createSyncer(fetchMore);
		}
	
	@Override
	public void invalidate(final boolean full)
		{
		// A full invalidation empties the list first. That clears every container link and fires
		// didChange before the superclass drops the state to INVALID.
		if (full)
			this.clear();
		
		super.invalidate(full);
		}
	
	// --- item operation methods ---
	
	@Override
	public void fetchItem(final ModelEntity item)
		{
		// The operation is registered on this list before it starts, so a callback raised while
		// starting can already find and remove it. A null from the factory means nothing is
		// started.
		final FetchOperation op = this.createFetchOperation(item);
		if (op != null)
			{
			this.addPendingOperation(op);
			op.start();
			}
		}
	
	@Override
	public void saveItem(final ModelEntity item)
		{
		// Uses the same register-then-start order as fetchItem.
		final SaveOperation op = this.createSaveOperation(item);
		if (op != null)
			{
			this.addPendingOperation(op);
			op.start();
			}
		}
	
	@Override
	public void destroyItem(final ModelEntity item)
		{
		// Uses the same register-then-start order as fetchItem.
		final DestroyOperation op = this.createDestroyOperation(item);
		if (op != null)
			{
			this.addPendingOperation(op);
			op.start();
			}
		}
	
	// --- model operation methods ---
	
	@Override
	public void didFinishOperation(final Operation op)
		{
		// The casts assume every FETCH or FETCH_MORE operation reaching here is a
		// ListFetchOperation. Other types, such as saves, go straight on to the superclass.
		final OperationType type = op.getType();
		switch (type)
			{
			case FETCH:
				this.applyFetchResult((ListFetchOperation)op, false);
				break;
				
			case FETCH_MORE:
				this.applyFetchResult((ListFetchOperation)op, true);
				break;
				
			default:
				break;
			}
		
		// Runs after the items are applied, so the list already holds the new contents when the
		// state turns FETCHED.
		super.didFinishOperation(op);
		}
	
	protected void applyFetchResult(final ListFetchOperation op, final boolean append)
		{
		// Example: with 3 items held, a FETCH_MORE returning 2 leaves 5, while a FETCH returning 2
		// leaves exactly those 2. A null result empties the list on FETCH and leaves it unchanged
		// on FETCH_MORE.
		final List<ModelEntity> newItems = op.getItems();
		
		// --- remove items ---
		
		if (!append)
			{
			// Old entities are detached before the clear, so none keeps pointing at this list.
			for (final ModelEntity item : items)
				item.setContainer(null);
			items.clear();
			}
		
		// --- apply new items ---
		
		if (newItems != null)
			{
			// One Date is shared, so every entity from this result carries the same fetch
			// timestamp. Each entity is also marked CLEAN.
			final Date date = new Date();
			for (final ModelEntity newItem : newItems)
				{
				newItem.setContainer(this);
				newItem.setFetchTimestamp(date);
				newItem.setState(ModelItemState.CLEAN);
				}
			// The new items are added in bulk straight to the backing list, and this method makes
			// no didChange call.
			items.addAll(newItems);
			}
		}
	
	// --- observer methods ---
	
	@Override
	public void notifyStarted(final AutoFetchable item, final Operation op)
		{
		// The event is forwarded only when the list holds an element equal to item, since
		// List.contains uses equals. The same filter guards each relay method below.
		if (this.contains(item))
			this.notifyStarted((ModelEntity)item, op);
		}
	
	@Override
	public void notifyFinished(final AutoFetchable item, final Operation op)
		{
		if (this.contains(item))
			this.notifyFinished((ModelEntity)item, op);
		}
	
	@Override
	public void notifyFailed(final AutoFetchable item, final Operation op, final Throwable throwable)
		{
		if (this.contains(item))
			this.notifyFailed((ModelEntity)item, op, throwable);
		}
	
	@Override
	public void notifyCancelled(final AutoFetchable item, final Operation op)
		{
		if (this.contains(item))
			this.notifyCancelled((ModelEntity)item, op);
		}
	
	@Override
	public void notifyStarted(final AutoFetchable item, final Operation sourceOperation, final Operation subOperation)
		{
		if (this.contains(item))
			this.notifyStarted((ModelEntity)item, sourceOperation, subOperation);
		}
	
	@Override
	public void notifyFinished(final AutoFetchable item, final Operation sourceOperation, final Operation subOperation)
		{
		if (this.contains(item))
			this.notifyFinished((ModelEntity)item, sourceOperation, subOperation);
		}
	
	@Override
	public void notifyFailed(final AutoFetchable item, final Operation sourceOperation, final Operation subOperation,
			final Throwable throwable)
		{
		if (this.contains(item))
			this.notifyFailed((ModelEntity)item, sourceOperation, subOperation, throwable);
		}
	
	@Override
	public void notifyCancelled(final AutoFetchable item, final Operation sourceOperation, final Operation subOperation)
		{
		if (this.contains(item))
			this.notifyCancelled((ModelEntity)item, sourceOperation, subOperation);
		}
	
	@Override
	public void notifyChanged(final AutoFetchable item)
		{
		if (this.contains(item))
			this.notifyChanged((ModelEntity)item);
		}
	
	@Override
	public void notifyBeginUpdates(final AutoFetchable item)
		{
		if (this.contains(item))
			this.notifyBeginUpdates((ModelEntity)item);
		}
	
	@Override
	public void notifyEndUpdates(final AutoFetchable item)
		{
		if (this.contains(item))
			this.notifyEndUpdates((ModelEntity)item);
		}
	
	// --- list operation methods ---
	
	public boolean addItem(final ModelEntity element)
		{
		// The container link is set before the entity joins the list. This path always reports
		// success.
		element.setContainer(this);
		items.add(element);
		this.didChange();
		return true;
		}
	
	public void insertItem(final int index, final ModelEntity element)
		{
		element.setContainer(this);
		// index may range from 0 to size() inclusive, as List.add requires.
		items.add(index, element);
		this.didChange();
		}
	
	@Override
	public boolean addAll(final Collection<? extends ModelEntity> c)
		{
		for (final ModelEntity item : c)
			item.setContainer(this);
		
		// didChange fires only when the backing list reports a change, so an empty collection
		// produces no notification.
		final boolean match = items.addAll(c);
		if (match)
			this.didChange();
		
		return match;
		}
	
	@Override
	public boolean addAll(final int index, final Collection<? extends ModelEntity> c)
		{
		for (final ModelEntity item : c)
			item.setContainer(this);
		
		final boolean match = items.addAll(index, c);
		if (match)
			this.didChange();
		
		return match;
		}
	
	@Override
	public void clear()
		{
		// As in the remove paths, the entries' container reference is reset to null.
		for (final ModelEntity item : items)
			item.setContainer(null);
		items.clear();
		this.didChange();
		}
	
	@Override
	public boolean contains(final Object o)
		{ return items.contains(o); }
	
	@Override
	public boolean containsAll(final Collection<?> c)
		{ return items.containsAll(c); }
	
	public ModelEntity getItem(final int location)
		{ return items.get(location); }
	
	@Override
	public int indexOf(final Object o)
		{ return items.indexOf(o); }
	
	@Override
	public boolean isEmpty()
		{ return items.isEmpty(); }
	
	/**
	 * Changes made through the returned iterator, or through listIterator and subList, reach the
	 * backing list directly and skip setContainer and didChange.
	 */
	@Override
	public Iterator<ModelEntity> iterator()
		{ return items.iterator(); }
	
	@Override
	public int lastIndexOf(final Object o)
		{ return items.lastIndexOf(o); }
	
	@Override
	public ListIterator<ModelEntity> listIterator()
		{ return items.listIterator(); }
	
	@Override
	public ListIterator<ModelEntity> listIterator(final int location)
		{ return items.listIterator(location); }
	
	public ModelEntity removeItem(final int location)
		{
		// Out-of-range locations throw from the backing list. didChange fires only when a non-null
		// entity came out.
		final ModelEntity entity = items.remove(location);
		if (entity != null)
			{
			entity.setContainer(null);
			this.didChange();
			}
		return entity;
		}
	
	@Override
	public boolean remove(final Object element)
		{
		// Only the first equal occurrence is removed. An argument that is not a ModelEntity fails
		// the cast and yields false without touching the list.
		try
			{
			final ModelEntity entity = (ModelEntity)element;
			if (items.remove(entity))
				{
				entity.setContainer(null);
				this.didChange();
				return true;
				}
			}
		catch (final ClassCastException e)
			{
			;
			}
		return false;
		}
	
	@Override
	public boolean removeAll(final Collection<?> c)
		{
		// Example: the list [a, b, a] with c = {a} ends as [b]. Both removals clear a's container,
		// and didChange fires once, after the lock is released.
		boolean changed = false;
		
		// Every occurrence of each entity in c is removed, as Collection.removeAll requires.
		synchronized (items)
			{
			for (final Object o : c)
				{
				// elements of another type are skipped
				try
					{
					final ModelEntity entity = (ModelEntity)o;
					while (items.remove(entity))
						{
						entity.setContainer(null);
						changed = true;
						}
					}
				catch (final ClassCastException e)
					{
					;
					}
				}
			}
		
		if (changed)
			this.didChange();
		
		return changed;
		}
	
	@Override
	public boolean retainAll(final Collection<?> c)
		{
		boolean changed = false;
		
		synchronized (items)
			{
			// Removal goes through the iterator so the walk stays valid while the list shrinks.
			// Example: [a, b, c] with an argument of {b} leaves [b] and detaches a and c.
			for (final ListIterator<ModelEntity> i = items.listIterator(); i.hasNext();)
				{
				final ModelEntity entity = i.next();
				if (!c.contains(entity))
					{
					entity.setContainer(null);
					i.remove();
					changed = true;
					}
				}
			}
		
		if (changed)
			this.didChange();
		
		return changed;
		}
	
	public ModelEntity replaceItem(final int location, final ModelEntity object)
		{
		// The old entity is detached before the new one is attached, so setting an entity over
		// itself leaves its container pointing at this list. didChange fires even then.
		final ModelEntity previousEntity = items.set(location, object);
		if (previousEntity != null)
			previousEntity.setContainer(null);
		if (object != null)
			object.setContainer(this);
		
		this.didChange();
		return previousEntity;
		}
	
	@Override
	public int size()
		{ return items.size(); }
	
	@Override
	public List<ModelEntity> subList(final int start, final int end)
		{ return items.subList(start, end); }
	
	@Override
	public Object[] toArray()
		{ return items.toArray(); }
	
	@Override
	public <T> T[] toArray(final T[] a)
		{ return items.toArray(a); }
	
	// --- observer methods ---
	
	public void notifyStarted(final ModelEntity item, final Operation op)
		{
		// The same pattern is used in each notify method: cleared weak references are pruned, and
		// only CollectionObserver instances whose getItemEventMask value has the matching bit
		// set are called. Here that bit is 1.
		synchronized (_observers)
			{
			// Walking the entry set needs the map's own lock, and iter.remove is what lets dead
			// entries be pruned without breaking the walk.
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					// Example: a mask of 0x5 gets started (1) and finished (4) events but not
					// failed (8).
					if (0l != (cObserver.getItemEventMask() & 1l))
						cObserver.notifyStarted(AbstractContentList.this, item, op);
					}
				}
			}
		}
	
	public void notifyFinished(final ModelEntity item, final Operation op)
		{
		// The item operation leaves this list's pending set before observers hear of it, as in the
		// failed and cancelled paths. The sub-operation relays below leave the pending set alone.
		this.removePendingOperation(op);
		
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 4l))
						cObserver.notifyFinished(AbstractContentList.this, item, op);
					}
				}
			}
		}
	
	public void notifyFailed(final ModelEntity item, final Operation op, final Throwable throwable)
		{
		this.removePendingOperation(op);
		
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 8l))
						cObserver.notifyFailed(AbstractContentList.this, item, op, throwable);
					}
				}
			}
		}
	
	/**
	 * Cancellation tests bit 0x10, as ModelBase does for the collection's own operations.
	 */
	public void notifyCancelled(final ModelEntity item, final Operation op)
		{
		this.removePendingOperation(op);
		
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x10l))
						cObserver.notifyCancelled(AbstractContentList.this, item, op);
					}
				}
			}
		}
	
	public void notifyStarted(final ModelEntity item, final Operation sourceOperation, final Operation subOperation)
		{
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					// Sub-operation events use their own bits, 0x20 to 0x100, separate from the
					// plain item events at 1 to 0x10.
					if (0l != (cObserver.getItemEventMask() & 0x20l))
						cObserver.notifyStarted(AbstractContentList.this, item, sourceOperation, subOperation);
					}
				}
			}
		}
	
	public void notifyFinished(final ModelEntity item, final Operation sourceOperation, final Operation subOperation)
		{
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x40l))
						cObserver.notifyFinished(AbstractContentList.this, item, sourceOperation, subOperation);
					}
				}
			}
		}
	
	public void notifyFailed(final ModelEntity item, final Operation sourceOperation, final Operation subOperation,
			final Throwable throwable)
		{
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x80l))
						cObserver.notifyFailed(AbstractContentList.this, item, sourceOperation, subOperation, throwable);
					}
				}
			}
		}
	
	public void notifyCancelled(final ModelEntity item, final Operation sourceOperation, final Operation subOperation)
		{
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x100l))
						cObserver.notifyCancelled(AbstractContentList.this, item, sourceOperation, subOperation);
					}
				}
			}
		}
	
	public void notifyChanged(final ModelEntity item)
		{
		// Observers that are not CollectionObserver instances stay registered but never receive
		// these item events.
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x200l))
						cObserver.notifyChanged(AbstractContentList.this, item);
					}
				}
			}
		}
	
	public void notifyBeginUpdates(final ModelEntity item)
		{
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x400l))
						cObserver.notifyBeginUpdates(AbstractContentList.this, item);
					}
				}
			}
		}
	
	/**
	 * This tests bit 0x800, apart from notifyBeginUpdates's 0x400, so each can be enabled alone.
	 */
	public void notifyEndUpdates(final ModelEntity item)
		{
		synchronized (_observers)
			{
			for (final Iterator<Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator(); iter.hasNext();)
				{
				final Entry<String, WeakReference<FetchObserver>> entry = iter.next();
				final FetchObserver observer = entry.getValue().get();
				
				if (observer == null)
					iter.remove();
				else if (observer instanceof CollectionObserver)
					{
					final CollectionObserver cObserver = (CollectionObserver)observer;
					if (0l != (cObserver.getItemEventMask() & 0x800l))
						cObserver.notifyEndUpdates(AbstractContentList.this, item);
					}
				}
			}
		}
	
	// --- auto fetch methods ---
	
	@Override
	public long getFetchEventMask()
		{
		// -1 has all 64 bits set, so every fetch event bit tested against this mask passes.
		return -1l;
		}
	}
