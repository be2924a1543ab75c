/*
 * Tests, run under Robolectric, check that a list fetch reports start, finish and failure to its
 * fetch observers and sets the list's fetch state, with finish seen on the main looper even though
 * the work ends on a background thread. They also check that a plain fetch replaces the items
 * while fetch more appends, that item events reach an observer only through its event mask, and
 * that a sequential operation group runs its children one at a time and stops at the first
 * failure. TestList stands in for the server with a thread that uses a prepared answer, and
 * awaitMain pumps the main looper until the list stops fetching.
 */
package com.zaltaro.model.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.FetchState;
import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.NoOpCollectionObserver;
import com.zaltaro.model.content.NoOpFetchObserver;
import com.zaltaro.model.content.impl.AbstractContentItem;
import com.zaltaro.model.content.impl.AbstractContentList;
import com.zaltaro.model.content.impl.ModelItemImpl;
import com.zaltaro.model.sync.ListOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {

    static class Entry extends ModelItemImpl {
        /**
         * The test later expects getItemId to give back this same string.
         */
        final String id;

        Entry(String id) {
            this.id = id;
        }

        @Override
        public String getServerId() {
            return id;
        }
    }

    /** A list whose fetch delivers the next prepared answer from a background thread. */
    static class TestList extends AbstractContentList {
        /**
         * Both prepared answers are read by the background thread when the operation executes, so
         * they must be set before fetch is called.
         */
        List<ModelEntity> nextItems;
        RuntimeException nextError;

        @Override
        public ListFetchOperation createSyncer(final boolean fetchMore) {
            return new ListOperation(this, fetchMore) {
                @Override
                protected void execute() {
                    // The answer arrives on a new thread, so the test can show that observer calls
                    // still end up on the main looper once awaitMain runs it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A prepared error wins over prepared items, which is why the second
                            // fetch of the first test sets nextError back to null.
                            if (null != nextError) {
                                fail(nextError);
                            } else {
                                setItems(nextItems);
                                finish();
                            }
                        }
                    }).start();
                }
            };
        }

        @Override
        public FetchOperation createFetchOperation(ModelEntity entity) {
            return null;
        }

        @Override
        public SaveOperation createSaveOperation(ModelEntity entity) {
            return null;
        }

        @Override
        public DestroyOperation createDestroyOperation(ModelEntity entity) {
            return null;
        }
    }

    static class Recorder extends NoOpFetchObserver {
        /**
         * Each callback is stored as text so the tests can assert both which calls came and their
         * order.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public void notifyStarted(AutoFetchable fetchable, Operation operation) {
            events.add("started");
        }

        @Override
        public void notifyFinished(AutoFetchable fetchable, Operation operation) {
            // Records true only when the finish callback runs on the main looper, which is what
            // the first test asserts.
            events.add("finished on main " + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void notifyFailed(AutoFetchable fetchable, Operation operation, Throwable error) {
            events.add("failed " + error.getMessage());
        }

        @Override
        public long getFetchEventMask() {
            // The first test expects started, failed and finished events, so these bits must cover
            // them; an observer without the matching bit would not be called.
            return 1L | 4L | 8L;
        }
    }

    private static void awaitMain(TestList list) throws InterruptedException {
        // Polls at most 200 times with a 10 ms sleep, about two seconds in all; each pass idles
        // the main looper so work posted there runs and isFetching can turn false, and a list that
        // is not fetching returns at once.
        for (int i = 0; i < 200 && list.isFetching(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<ModelEntity> entries(String... ids) {
        List<ModelEntity> items = new ArrayList<ModelEntity>();
        for (String id : ids) {
            items.add(new Entry(id));
        }
        return items;
    }

    @Test
    public void successAndFailureReachObserversAndFetchStateOnTheMainThread() throws Exception {
        TestList list = new TestList();
        Recorder recorder = new Recorder();
        list.addObserver(recorder);

        // The first fetch fails: the expected trace is started then the error message, and the
        // state ends INVALID.
        list.nextError = new RuntimeException("offline");
        list.fetch();
        awaitMain(list);
        assertEquals(Arrays.asList("started", "failed offline"), recorder.events);
        assertEquals(FetchState.INVALID, list.getState());

        recorder.events.clear();
        list.nextError = null;
        list.nextItems = entries("a");
        list.fetch();
        awaitMain(list);
        assertEquals(Arrays.asList("started", "finished on main true"), recorder.events);
        assertEquals(FetchState.FETCHED, list.getState());
    }

    @Test
    public void listFetchReplacesAndFetchMoreAppends() throws Exception {
        TestList list = new TestList();
        list.nextItems = entries("a", "b");
        list.fetch();
        awaitMain(list);
        list.nextItems = entries("c");
        // Fetch more appends: the two items from the first fetch plus one gives 3, and the
        // appended item's container is the list itself.
        list.fetch(true);
        awaitMain(list);
        assertEquals(3, list.size());
        assertSame(list, ((ModelItemImpl) list.get(2)).getContainer());

        list.nextItems = entries("d");
        // A plain fetch replaces everything, so the size drops from 3 to 1 and the only item is d.
        list.fetch();
        awaitMain(list);
        assertEquals(1, list.size());
        assertEquals("d", list.get(0).getItemId());
    }

    @Test
    public void itemEventsReachOnlyTheObserversWhoseMaskHasTheirBit() {
        TestList list = new TestList();
        final List<String> events = new ArrayList<String>();
        NoOpCollectionObserver observer = new NoOpCollectionObserver() {
            @Override
            public void notifyFailed(ModelCollection c, ModelEntity item, Operation op, Throwable error) {
                events.add("failed");
            }

            @Override
            public void notifyCancelled(ModelCollection c, ModelEntity item, Operation op) {
                events.add("cancelled");
            }

            @Override
            public void notifyBeginUpdates(ModelCollection c, ModelEntity item) {
                events.add("removed");
            }

            @Override
            public void notifyEndUpdates(ModelCollection c, ModelEntity item) {
                events.add("changed");
            }

            @Override
            public long getItemEventMask() {
                // The expected trace holds only cancelled and changed, so these two bits select
                // the cancel and end-updates events and leave out failure and begin-updates.
                return 0x10L | 0x800L;
            }
        };
        list.addObserver(observer);
        Entry a = new Entry("a");
        list.add(a);
        // The item is in the list, so each of these calls should pass through the list's observers
        // and be filtered by the mask above.
        a.didFailOperation(null, new RuntimeException("offline"));
        a.didCancelOperation(null);
        a.didBeginUpdates();
        a.didEndUpdates();
        assertEquals(Arrays.asList("cancelled", "changed"), events);
    }

    /** A child that ends only when the test says so. */
    static class Step extends AsyncOperation {
        final List<String> log;
        final String name;

        Step(AbstractContentItem target, List<String> log, String name) {
            super(target, false);
            this.log = log;
            this.name = name;
        }

        @Override
        protected void execute() {
            log.add("start " + name);
        }

        void end(Throwable error) {
            if (null == error) {
                finish();
            } else {
                fail(error);
            }
        }
    }

    static class Target extends AbstractContentItem {
        final List<String> log = new ArrayList<String>();

        @Override
        protected Operation getFetchOperation(boolean fetchMore) {
            return null;
        }

        /**
         * Target logs the callbacks the group makes on it, so the order of child and group events
         * can be asserted.
         */
        @Override
        public void didFinishPartialOperation(Operation source, Operation child) {
            log.add("partial " + ((Step) child).name);
        }

        @Override
        public void didFinishOperation(Operation op) {
            log.add("group finished");
        }

        @Override
        public void didFailOperation(Operation op, Throwable error) {
            log.add("group failed " + error.getMessage());
        }
    }

    static class Group extends OperationGroup {
        Group(Target target, Step... steps) {
            super(target, false);
            // Sequential mode starts the next child only after the previous one has finished.
            setSequential(true);
            for (Step step : steps) {
                addOperation(step);
            }
        }
    }

    @Test
    public void groupRunsChildrenInOrderAndFailsOnTheFirstFailure() {
        Target target = new Target();
        Step one = new Step(target, target.log, "one");
        Step two = new Step(target, target.log, "two");
        Group group = new Group(target, one, two);
        group.start();
        // Right after start only the first child has begun; the second waits for it.
        assertEquals(Arrays.asList("start one"), target.log);
        one.end(null);
        two.end(null);
        // Trace: one starts, one ends and is reported as partial, two starts, two ends and is
        // reported as partial, then the whole group finishes.
        assertEquals(Arrays.asList("start one", "partial one", "start two", "partial two", "group finished"), target.log);
        assertTrue(group.isSuccessful());

        Target other = new Target();
        Step first = new Step(other, other.log, "first");
        Step second = new Step(other, other.log, "second");
        Step third = new Step(other, other.log, "third");
        Group failing = new Group(other, first, second, third);
        failing.start();
        first.end(null);
        // The second child fails, so the group fails with that error at once and the third never
        // logs a start.
        second.end(new RuntimeException("no store"));
        assertEquals(Arrays.asList("start first", "partial first", "start second", "group failed no store"), other.log);
        assertTrue(failing.isFailed());
        // The unstarted child is cancelled instead of run, and a cancelled operation does not
        // count as successful.
        assertTrue(third.isCancelled());
        assertFalse(third.isSuccessful());
    }
}
