/*
 * Fetches one user by the uid in the request path and receives the reply as its own Retrofit
 * callback; the target user is held apart from that uid.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.request.StateResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class FetchUserOperation extends StateResponseCallback<User> {
    private final String uid;

    /**
     * Defaults the uid to "self", so the request goes to users/self.
     */
    public FetchUserOperation(User user) {
        this(user, User.UID_SELF);
    }

    public FetchUserOperation(User user, String uid) {
        super(user);
        this.uid = uid;
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().usersEndpoint.fetch(uid).enqueue(this);
    }
}
