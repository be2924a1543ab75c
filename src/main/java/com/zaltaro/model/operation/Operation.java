package com.zaltaro.model.operation;

import android.os.Handler;
import android.os.Looper;

import com.zaltaro.model.content.AutoFetchable;

/**
 * A unit of work on a target. It starts once, ends once (finished, failed or cancelled) and reports
 * each step to its parent operation when it has one, otherwise to its target. Reports are made on
 * the main thread: at once when already on it, else posted to it.
 */
public abstract class Operation {

    /**
     * FETCH replaces fetched contents and FETCH_MORE appends to them; SAVE and DESTROY act on an
     * item.
     */
    public enum OperationType {
        FETCH, FETCH_MORE, SAVE, DESTROY
    }

    private enum State {
        NEW, RUNNING, SUCCEEDED, FAILED, CANCELLED
    }

    /**
     * Made on the first report from a background thread and shared by all operations.
     */
    private static Handler mainHandler;

    private final AutoFetchable target;
    private final OperationType type;
    private Operation parent;
    private State state = State.NEW;
    private Object result;
    private Object response;
    private Throwable error;

    protected Operation(final AutoFetchable target, final OperationType type) {
        this.target = target;
        this.type = type;
    }

    public OperationType getType() {
        return type;
    }

    public boolean isFetch() {
        return OperationType.FETCH == type || OperationType.FETCH_MORE == type;
    }

    public boolean isSave() {
        return OperationType.SAVE == type;
    }

    public boolean isDestroy() {
        return OperationType.DESTROY == type;
    }

    public AutoFetchable getTarget() {
        return target;
    }

    void setParent(final Operation parent) {
        this.parent = parent;
    }

    /**
     * Runs the operation; only the first call does anything. An exception thrown by execute fails
     * the operation.
     */
    public void start() {
        // Only NEW moves to RUNNING, so a second start, or a start after cancel, does nothing.
        if (!moveTo(State.RUNNING, State.NEW)) {
            return;
        }
        // The start report is made before execute runs. On the main thread it is made at once;
        // elsewhere it is posted before any end report.
        deliver(new Runnable() {
            @Override
            public void run() {
                if (null != parent) {
                    parent.onChildStarted(Operation.this);
                } else if (null != target) {
                    target.didStartOperation(Operation.this);
                }
            }
        });
        try {
            execute();
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Does the work. It ends, at once or later, with finish() or fail(Throwable).
     */
    protected abstract void execute();

    /**
     * Cancels the operation; a running one reports it. Work already under way is not stopped, but
     * its late result is dropped.
     */
    public void cancel() {
        final boolean wasRunning;
        // The check and the change happen under one lock, so a cancel racing a finish or fail ends
        // the operation only once.
        synchronized (this) {
            if (State.NEW != state && State.RUNNING != state) {
                return;
            }
            wasRunning = (State.RUNNING == state);
            state = State.CANCELLED;
        }
        // A NEW operation is cancelled without a report, since it never reported a start.
        if (wasRunning) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    if (null != parent) {
                        parent.onChildCancelled(Operation.this);
                    } else if (null != target) {
                        target.didCancelOperation(Operation.this);
                    }
                }
            });
        }
    }

    protected void finish() {
        // After cancel the state is no longer RUNNING, so a late result is dropped here.
        if (isRunning()) {
            onSucceeded();
        }
    }

    protected void fail(final Throwable t) {
        if (isRunning()) {
            onErrored(t);
        }
    }

    /**
     * Success hook: overrides do their work, then call super, which ends the operation.
     */
    protected void onSucceeded() {
        // Guards overrides that call super directly, so the operation still ends only once.
        if (!moveTo(State.SUCCEEDED, State.RUNNING)) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (null != parent) {
                    parent.onChildFinished(Operation.this);
                } else if (null != target) {
                    target.didFinishOperation(Operation.this);
                }
            }
        });
    }

    /**
     * Failure hook: overrides do their work, then call super, which ends the operation.
     */
    protected void onErrored(final Throwable t) {
        if (!moveTo(State.FAILED, State.RUNNING)) {
            return;
        }
        // Stored before the report is posted, because the report reads it.
        error = t;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (null != parent) {
                    parent.onChildFailed(Operation.this, error);
                } else if (null != target) {
                    target.didFailOperation(Operation.this, error);
                }
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return State.SUCCEEDED == state;
    }

    public synchronized boolean isFailed() {
        return State.FAILED == state;
    }

    public synchronized boolean isCancelled() {
        return State.CANCELLED == state;
    }

    private synchronized boolean isRunning() {
        return State.RUNNING == state;
    }

    private synchronized boolean moveTo(final State next, final State from) {
        if (from != state) {
            return false;
        }
        state = next;
        return true;
    }

    public Object getResult() {
        return result;
    }

    protected void setResult(final Object result) {
        this.result = result;
    }

    public Object getResponse() {
        return response;
    }

    protected void setResponse(final Object response) {
        this.response = response;
    }

    // --- child operations report here; by default a parent passes them on to its target ---

    public void onChildStarted(final Operation child) {
        if (null != target) {
            target.didStartPartialOperation(this, child);
        }
    }

    public void onChildFinished(final Operation child) {
        if (null != target) {
            target.didFinishPartialOperation(this, child);
        }
    }

    public void onChildFailed(final Operation child, final Throwable t) {
        if (null != target) {
            target.didFailPartialOperation(this, child, t);
        }
    }

    public void onChildCancelled(final Operation child) {
        if (null != target) {
            target.didCancelPartialOperation(this, child);
        }
    }

    private static void deliver(final Runnable report) {
        // On the main thread the report runs before deliver returns. From any other thread it runs
        // later, in the order it was posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
            return;
        }
        // The lock keeps two background threads from each making a handler.
        synchronized (Operation.class) {
            if (null == mainHandler) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(report);
    }
}
