/*
 * Holds one user's account fields as a model item; the fields marked for Gson exposure are what
 * the users endpoint sends and receives. The factory picks create, update, fetch or delete
 * operations for it, and when a create, update or fetch finishes, didFinishOperation copies the
 * returned fields into this same instance before the base class runs. Password requests and resets
 * start straight from the instance and use its email or password at that moment.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.ModelItemState;
import com.google.gson.annotations.Expose;

import java.util.Date;

import nl.elletec.routeradar.net.api.model.RouteradarModelItemImpl;

public class User extends RouteradarModelItemImpl {

    /**
     * Two hours in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000, which fits in int arithmetic
     * before widening to long.
     */
    public final static long EXPIRATION_TIME = 1000 * 60 * 60 * 2; // 2 hours
    public final static String UID_SELF = "self";

    /**
     * Marked CLEAN, so the factory turns a save of this placeholder into null but a destroy into
     * DeleteUserOperation.
     */
    public static User self() {
        User user = new User();
        user.uid = UID_SELF;
        user.setState(ModelItemState.CLEAN);
        return user;
    }

    @Expose
    private String uid;

    @Expose
    private String email;
    @Expose
    private String password;
    @Expose
    private Date acceptedAgreementTimestamp;
    @Expose
    private String nickname;
    @Expose
    private Boolean isAnonymous;
    @Expose
    private String status;

    @Override
    public void invalidate(boolean clearData) {
        // Clearing sets every field to null, so isAnonymous() then returns true and isProfile()
        // false until new data arrives.
        if (clearData) {
            this.uid = null;
            this.email = null;
            this.password = null;
            this.nickname = null;
            this.isAnonymous = null;
            this.status = null;
            this.acceptedAgreementTimestamp = null;
        }

        super.invalidate(clearData);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String getServerId() {
        return uid;
    }

    /**
     * The client id is always "self", whatever uid the server assigned.
     */
    @Override
    public String getClientId() {
        return UID_SELF;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getAcceptedAgreementTimestamp() {
        return acceptedAgreementTimestamp;
    }

    public void setAcceptedAgreementTimestamp(Date acceptedAgreementTimestamp) {
        this.acceptedAgreementTimestamp = acceptedAgreementTimestamp;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Needs both a known anonymous flag and a uid; a self() placeholder has the uid but no flag,
     * so it is not yet a profile.
     */
    public boolean isProfile() {
        return this.isAnonymous != null && this.uid != null;
    }

    public boolean isAnonymous() {
        // An unknown state counts as anonymous
        return isAnonymous != null ? isAnonymous.booleanValue() : true;
    }

    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public long getExpirationTime() {
        return EXPIRATION_TIME;
    }

    @Override
    public void didFinishOperation(Operation operation) {
        // Only these three operations return a full user; password operations skip the copy and go
        // straight to the base class.
        if (operation instanceof CreateUserOperation || operation instanceof UpdateUserOperation ||
                operation instanceof FetchUserOperation) {

            User result = (User) operation.getResult();

            uid = result.uid;
            email = result.email;
            password = result.password;
            nickname = result.nickname;
            isAnonymous = result.isAnonymous;
            status = result.status;
        }

        super.didFinishOperation(operation);
    }

    public void requestPassword() {
        new RequestPasswordOperation(this, email).start();
    }

    public void resetPassword(String hash) {
        new ResetPasswordOperation(this, hash).start();
    }
}
