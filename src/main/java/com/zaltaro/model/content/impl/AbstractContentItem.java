/*
 * Tracks whether a model object has been fetched and which operations are running on its behalf.
 * fetch cancels any pending fetch aimed at this object, gets a new operation from the subclass
 * through getFetchOperation, registers it in a shared synchronized set and starts it. The did*
 * callbacks take the operation out of that set again. A finished operation marks the object
 * FETCHED and stamps the fetch time, while invalidate returns it to INVALID.
 */
package com.zaltaro.model.content.impl;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.FetchState;
import com.zaltaro.model.content.ModelSource;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractContentItem extends ModelBase implements ModelSource
	{
	private FetchState _state;
	/**
	 * Subclasses add their own operations to this set too. Loops over it must lock the set itself,
	 * because Collections.synchronizedSet guards only single calls.
	 */
	private final Set<Operation> _pendingOperations;
	
	// --- public constructors ---
	
	public AbstractContentItem()
		{
		super();
		
		_state = FetchState.INVALID;
		_pendingOperations = Collections.synchronizedSet(new HashSet<Operation>());
		}
	
	// --- public methods ---
	
	public FetchState getState()
		{ return _state; }
	
	public void setState(final FetchState state)
		{ _state = state; }
	
	/**
	 * Returns the first fetch operation whose target is this very object. Operations aimed at
	 * other targets in the same set are ignored, and an empty set gives null.
	 */
	public Operation getPendingFetchOperation()
		{
		synchronized (_pendingOperations)
			{
			for (final Operation op : _pendingOperations)
				if ((op.isFetch()) && (this == op.getTarget()))
					return op;
			
			return null;
			}
		}
	
	// --- auto fetchable methods ---
	
	@Override
	public void fetch(final boolean fetchMore)
		{
		super.fetch(fetchMore);
		
		// The old fetch is cancelled before the new one is registered, so this lookup can never
		// return the operation created below.
		final Operation pendingOperation = this.getPendingFetchOperation();
		if (pendingOperation != null)
			pendingOperation.cancel();
		
		final Operation op = this.getFetchOperation(fetchMore);
		if (op != null)
			{
			this.addPendingOperation(op);
			op.start();
			}
		}
	
	@Override
	public boolean isInvalid()
		{ return (FetchState.INVALID == _state); }
	
	@Override
	public boolean isFetched()
		{ return (FetchState.FETCHED == _state); }
	
	@Override
	public boolean isFetching()
		{ return (this.getPendingFetchOperation() != null); }
	
	// --- invalidation ---
	
	@Override
	public void invalidate(final boolean full)
		{
		// Set before super.invalidate runs, so isInvalid() already reports true while it runs.
		_state = FetchState.INVALID;
		
		super.invalidate(full);
		}
	
	// --- pending operations ---
	
	public void addPendingOperation(final Operation operation)
		{ _pendingOperations.add(operation); }
	
	public void removePendingOperation(final Operation operation)
		{ _pendingOperations.remove(operation); }
	
	@Override
	public void didFinishOperation(final Operation op)
		{
		this.removePendingOperation(op);
		// Every finished operation, whatever its type, moves the state to FETCHED.
		_state = FetchState.FETCHED;
		this.setFetchTimestamp(new Date());
		
		super.didFinishOperation(op);
		}
	
	@Override
	public void didFailOperation(final Operation op, final Throwable throwable)
		{
		this.removePendingOperation(op);
		
		super.didFailOperation(op, throwable);
		}
	
	@Override
	public void didCancelOperation(final Operation op)
		{
		this.removePendingOperation(op);
		
		super.didCancelOperation(op);
		}
	
	// --- operation methods ---
	
	protected abstract Operation getFetchOperation(final boolean fetchMore);
	}
