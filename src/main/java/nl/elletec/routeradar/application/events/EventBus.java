package nl.elletec.routeradar.application.events;

public class EventBus {
    private static EventBus instance;
    /**
     * One subject is created per bus; every post is sent to whoever subscribes through
     * getObservable.
     */
    private io.b.h.a_2<Object> subject = io.b.h.a_2.b();

    /**
     * Synchronized so that concurrent first calls cannot create two buses.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void post(Object o) {
        subject.a_(o);
    }

    public io.b.b_2<Object> getObservable() {
        return subject;
    }
}
