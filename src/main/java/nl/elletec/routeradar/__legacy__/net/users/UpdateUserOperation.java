/*
 * PUTs the target user's current fields to the path built from its item id, receiving the reply as
 * its own Retrofit callback.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class UpdateUserOperation extends RecordResponseCallback<User> {
    public UpdateUserOperation(User user) {
        super(user);
    }

    @Override
    protected void execute() {
        User user = (User) getTargetItem();
        RouteradarApi.getInstance().usersEndpoint.update(user.getItemId(), user).enqueue(this);
    }
}
