package nl.elletec.routeradar.__legacy__.net.users;

import com.google.gson.annotations.Expose;

import d.b.k;
import d.b.o;
import d.b.p;
import d.b.s;

public interface UsersEndpoint {

    /**
     * Request body holding only the email a password request is sent for.
     */
    static class PasswordRequest {

        public PasswordRequest(String email) {
            this.email = email;
        }

        @Expose
        String email;
    }

    /**
     * Request body carrying the uid, the new password and the hash that authorizes the reset.
     */
    static class PasswordReset {

        public PasswordReset(String uid, String password, String hash) {
            this.uid = uid;
            this.password = password;
            this.hash = hash;
        }

        @Expose
        String uid;
        @Expose
        String password;
        @Expose
        String hash;

    }

    /**
     * Calls marked with the MAC authorization header need a signed request; create,
     * request-password and reset-password do not carry it.
     */
    @d.b.f(a = "users/{uid}")
    @k(a = "Authorization: MAC")
    d.b_2<User> fetch(@s(a = "uid") String uid);

    @o(a = "users")
    d.b_2<User> create(@d.b.a_2 User user);
    @k(a = "Authorization: MAC")

    @p(a = "users/{uid}")
    d.b_2<User> update(@s(a = "uid") String uid, @d.b.a_2 User user);
    @d.b.b_2(a = "users/{uid}")

    @k(a = "Authorization: MAC")
    d.b_2<User> delete(@s(a = "uid") String uid);

    @o(a = "users/{uid}/request-password")
    d.b_2<User> requestPassword(@s(a = "uid") String uid, @d.b.a_2 PasswordRequest request);

    @o(a = "users/{uid}/reset-password")
    d.b_2<User> resetPassword(@s(a = "uid") String uid, @d.b.a_2 PasswordReset reset);
}
