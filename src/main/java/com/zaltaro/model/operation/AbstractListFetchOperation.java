/*
 * Fans a list fetch out to child operations and folds their endings into one. addChild makes this
 * operation each child's parent, so each child's reports arrive at the onChild methods here. Those
 * methods first pass the report to the target through super, then count it in childEnded. Children
 * must be added before start, since execute starts only those listed then.
 */
package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its child operations all at once. Subclasses gather the children's items. It ends when every
 * child has ended: failed when all of them failed, else finished.
 */
public abstract class AbstractListFetchOperation extends ListFetchOperation {

    private final List<Operation> children = new ArrayList<Operation>();
    /**
     * ended counts finished, failed and cancelled children alike, while failed counts only
     * failures.
     */
    private int ended;
    private int failed;
    /**
     * This holds the most recent child failure, and it is the error reported when every child
     * failed.
     */
    private Throwable lastError;

    protected AbstractListFetchOperation(final ModelCollection target, final boolean fetchMore) {
        super(target, fetchMore);
    }

    protected void addChild(final Operation child) {
        child.setParent(this);
        children.add(child);
    }

    protected List<Operation> getChildren() {
        return children;
    }

    @Override
    protected void execute() {
        // With no children no report would ever come, so the operation finishes at once.
        if (children.isEmpty()) {
            finish();
            return;
        }
        // Iterating a copy keeps the loop valid even if a child's start adds children to the list.
        for (final Operation child : new ArrayList<Operation>(children)) {
            child.start();
        }
    }

    @Override
    public void onChildFinished(final Operation child) {
        super.onChildFinished(child);
        childEnded();
    }

    @Override
    public void onChildFailed(final Operation child, final Throwable t) {
        super.onChildFailed(child, t);
        failed++;
        lastError = t;
        childEnded();
    }

    @Override
    public void onChildCancelled(final Operation child) {
        super.onChildCancelled(child);
        childEnded();
    }

    @Override
    public void cancel() {
        super.cancel();
        for (final Operation child : children) {
            child.cancel();
        }
    }

    private void childEnded() {
        ended++;
        if (ended < children.size()) {
            return;
        }
        // A cancelled child ends without failing. With 3 children, 2 failed and 1 cancelled,
        // failed is 2, not 3, so finish() runs.
        if (failed == children.size()) {
            fail(lastError);
        } else {
            finish();
        }
    }
}
