/*
 * POSTs the given user to create an account; the operation is passed to enqueue, so it also acts
 * as the Retrofit callback for the returned User.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class CreateUserOperation extends RecordResponseCallback<User> {

    public CreateUserOperation(User user) {
        super(user);
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().usersEndpoint.create((User) getTargetItem()).enqueue(this);
    }
}
