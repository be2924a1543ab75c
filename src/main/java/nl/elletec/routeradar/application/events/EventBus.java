/*
 * post() pushes any object to every current subscriber of getObservable(); a PublishSubject
 * replays nothing, so late subscribers miss earlier events.
 */
package nl.elletec.routeradar.application.events;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class EventBus {
    private static EventBus instance;
    private PublishSubject<Object> subject = PublishSubject.create();

    /**
     * Synchronized so two threads cannot each create a bus.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    public Observable<Object> getObservable() {
        return subject;
    }
}
