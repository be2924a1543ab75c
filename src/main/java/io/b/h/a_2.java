package io.b.h;

import io.b.d_2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subject that passes the items, the error and the completion it receives to the observers
 * that are subscribed at that moment. Nothing is replayed to later observers; an observer that
 * subscribes after termination only gets the terminal event.
 * <p>
 * <p>Null items and null errors are replaced by a {@link NullPointerException}.
 */
public final class a_2<T> extends b_2<T> {

    /**
     * Creates a new instance.
     *
     * @param <T> the value type
     * @return the new instance
     */
    public static <T> a_2<T> b() {
        return new a_2<T>();
    }

    // the current observers
    final AtomicReference<a_3<T>[]> c;

    // marks the terminated state
    @SuppressWarnings("rawtypes")
    static final a_3[] a = new a_3[0];

    // no observers yet
    @SuppressWarnings("rawtypes")
    static final a_3[] b = new a_3[0];

    // the error received, if any
    Throwable d;

    @SuppressWarnings("unchecked")
    a_2() {
        this.c = new AtomicReference<a_3<T>[]>(b);
    }


    /**
     * A new observer is handed its disposable before it is added, so it may dispose while being
     * added; the recheck after adding covers that race.
     */
    @Override
    public void b(d_2<? super T> t) {
        a_3<T> ps = new a_3<T>(t, this);
        t.a(ps);
        // If adding fails the subject has already terminated, so the stored error or completion is
        // delivered directly instead.
        if (a(ps)) {
            // if cancellation happened while a successful add, the removal didn't work
            // so we need to do it again
            if (ps.c()) {
                b(ps);
            }
        } else {
            Throwable ex = d;
            if (ex != null) {
                t.a(ex);
            } else {
                t.n_();
            }
        }
    }

    // adds an observer unless terminated
    boolean a(a_3<T> ps) {
        // Copy-on-write: the array is never mutated in place, so emitters can iterate a snapshot
        // without locking; retry until the CAS wins.
        for (; ; ) {
            a_3<T>[] current = c.get();
            // The terminated marker is compared by identity, not by length, since the empty marker
            // has the same length.
            if (current == a) {
                return false;
            }

            int n = current.length;
            @SuppressWarnings("unchecked") a_3<T>[] next = new a_3[n + 1];
            System.arraycopy(current, 0, next, 0, n);
            next[n] = ps;

            if (c.compareAndSet(current, next)) {
                return true;
            }
        }
    }

    // removes an observer
    @SuppressWarnings("unchecked")
    void b(a_3<T> ps) {
        for (; ; ) {
            a_3<T>[] current = c.get();
            // Nothing to remove when terminated or empty; a missing observer also returns without
            // change.
            if (current == a || current == b) {
                return;
            }

            int n = current.length;
            int j = -1;

            for (int i = 0; i < n; i++) {
                if (current[i] == ps) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }

            a_3<T>[] next;

            // Removing the last observer goes back to the shared empty marker rather than a new
            // zero-length array.
            if (n == 1) {
                next = b;
            } else {
                next = new a_3[n - 1];
                System.arraycopy(current, 0, next, 0, j);
                System.arraycopy(current, j + 1, next, j, n - j - 1);
            }
            if (c.compareAndSet(current, next)) {
                return;
            }
        }
    }

    @Override
    public void a(io.b.b.b_2 s) {
        // Upstream disposables are only cancelled once terminated; otherwise they are kept
        // running.
        if (c.get() == a) {
            s.a();
        }
    }

    @Override
    public void a_(T t) {
        if (c.get() == a) {
            return;
        }

        // A null item is turned into an error, which terminates the subject.
        if (t == null) {
            a(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }

        for (a_3<T> s : c.get()) {
            s.a(t);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void a(Throwable t) {
        // A second error after termination goes to the global error handler rather than being
        // dropped silently.
        if (c.get() == a) {
            io.b.f.a_2.a(t);
            return;
        }

        if (t == null) {
            t = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        }

        // The error is stored before the terminated marker is set, so an observer that fails to
        // add afterwards finds it.
        d = t;

        // getAndSet both terminates and takes the last snapshot, so each current observer gets
        // exactly one terminal event.
        for (a_3<T> s : c.getAndSet(a)) {
            s.a(t);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void n_() {
        if (c.get() == a) {
            return;
        }

        for (a_3<T> s : c.getAndSet(a)) {
            s.b();
        }
    }

    /**
     * Wraps the actual observer and removes itself from the current observers
     * when disposed.
     *
     * @param <T> the value type
     */
    static final class a_3<T> extends AtomicBoolean implements io.b.b.b_2 {
        /**
         * Extends AtomicBoolean so the disposed flag can be set once by CAS; true means disposed.
         */
        final d_2<? super T> a;
        final a_2<T> b;

        a_3(d_2<? super T> downstream, a_2<T> parent) {
            this.a = downstream;
            this.b = parent;
        }


        public void a(T t) {
            if (!get()) {
                a.a_(t);
            }
        }

        public void a(Throwable t) {
            // An error arriving after disposal is routed to the global handler instead of the
            // observer.
            if (get()) {
                io.b.f.a_2.a(t);
            } else {
                a.a(t);
            }
        }

        public void b() {
            if (!get()) {
                a.n_();
            }
        }

        @Override
        public void a() {
            // Only the first dispose removes the observer from the parent.
            if (compareAndSet(false, true)) {
                b.b(this);
            }
        }

        public boolean c() {
            return get();
        }
    }
}
