/*
 * Deletes a user on the server by its item id, with this operation acting as the Retrofit callback
 * for the reply.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.request.ItemResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class DeleteUserOperation extends ItemResponseCallback<User> {
    /**
     * Without an argument it targets a fresh User.self() record.
     */
    public DeleteUserOperation() {
        this(User.self());
    }

    public DeleteUserOperation(User user) {
        super(user);
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().usersEndpoint.delete(getTargetItem().getItemId()).enqueue(this);
    }
}
