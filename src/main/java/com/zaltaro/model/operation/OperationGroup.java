/*
 * Chains child operations through their reports. Each child gets this group as its parent, so its
 * endings arrive at the onChild methods. Those methods pass them to the target through super, then
 * decide the group's next step. In sequential mode, finished doubles as the index of the next
 * operation to start. Call setSequential and addOperation before start.
 */
package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its operations, one after the other when sequential, else all at once. It finishes when all
 * have finished and fails on the first failure, cancelling the rest.
 */
public class OperationGroup extends Operation {

    private final List<Operation> operations = new ArrayList<Operation>();
    private boolean sequential;
    private int finished;

    protected OperationGroup(final ModelSource target, final boolean fetchMore) {
        super(target, fetchMore ? OperationType.FETCH_MORE : OperationType.FETCH);
    }

    protected void setSequential(final boolean sequential) {
        this.sequential = sequential;
    }

    protected void addOperation(final Operation operation) {
        operation.setParent(this);
        operations.add(operation);
    }

    @Override
    protected void execute() {
        if (operations.isEmpty()) {
            finish();
        } else if (sequential) {
            operations.get(0).start();
        } else {
            for (final Operation operation : new ArrayList<Operation>(operations)) {
                operation.start();
            }
        }
    }

    @Override
    public void onChildFinished(final Operation child) {
        super.onChildFinished(child);
        finished++;
        // With three sequential operations, the first finish makes finished 1 and starts
        // operations.get(1). The third makes it 3, equal to the size, so the group finishes.
        if (finished == operations.size()) {
            finish();
        } else if (sequential && !isCancelled()) {
            operations.get(finished).start();
        }
    }

    @Override
    public void onChildFailed(final Operation child, final Throwable t) {
        super.onChildFailed(child, t);
        fail(t);
        // The failed child is no longer NEW or RUNNING, so this cancels only its siblings.
        cancelOperations();
    }

    @Override
    public void cancel() {
        super.cancel();
        // Children not yet started are marked cancelled without a report, while running ones
        // report through onChildCancelled.
        cancelOperations();
    }

    private void cancelOperations() {
        for (final Operation operation : operations) {
            operation.cancel();
        }
    }
}
