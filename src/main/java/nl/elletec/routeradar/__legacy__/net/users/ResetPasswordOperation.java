/*
 * Completes a password reset by posting the user's item id, the new password currently set on the
 * user and a hash given by the caller.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class ResetPasswordOperation extends RecordResponseCallback<User> {

    private final String hash;

    public ResetPasswordOperation(User user, String hash) {
        super(user);
        this.hash = hash;
    }

    @Override
    protected void execute() {
        // The password is read when the operation runs, so it must be set on the user before then.
        User user = (User) getTargetItem();

        RouteradarApi.getInstance()
                .usersEndpoint.resetPassword(user.getItemId(),
                new UsersEndpoint.PasswordReset(user.getItemId(), user.getPassword(), hash)
        ).enqueue(this);
    }
}
