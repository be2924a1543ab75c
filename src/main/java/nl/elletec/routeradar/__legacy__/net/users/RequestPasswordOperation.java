/*
 * Asks the server to start a password request for an email address; the path always uses "self"
 * and only the email goes in the body.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class RequestPasswordOperation extends RecordResponseCallback<User> {

    private final String email;

    /**
     * The email is fixed here, so a later change to the user's email does not alter this request.
     */
    public RequestPasswordOperation(User user, String email) {
        super(user);
        this.email = email;
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance()
                .usersEndpoint.requestPassword(User.UID_SELF, new UsersEndpoint.PasswordRequest(email)).enqueue(this);
    }
}
