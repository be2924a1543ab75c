package nl.elletec.routeradar.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;
import android.util.Patterns;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.FetchState;
import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.ModelItemState;
import com.zaltaro.model.content.NoOpCollectionObserver;
import com.zaltaro.model.content.NoOpFetchObserver;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.JsonSyntaxException;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestination;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationCollection;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationCollectionImpl;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationCreateTask;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationDeleteTask;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationFetchTask;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationUpdateTask;
import nl.elletec.routeradar.__legacy__.net.locations.Address;
import nl.elletec.routeradar.__legacy__.net.purchases.IabPurchase;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseCollection;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseCreateOperation;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseFetchOperation;
import nl.elletec.routeradar.__legacy__.net.users.CreateUserOperation;
import nl.elletec.routeradar.__legacy__.net.users.DeleteUserOperation;
import nl.elletec.routeradar.__legacy__.net.users.FetchUserOperation;
import nl.elletec.routeradar.__legacy__.net.users.RequestPasswordOperation;
import nl.elletec.routeradar.__legacy__.net.users.ResetPasswordOperation;
import nl.elletec.routeradar.__legacy__.net.users.UpdateUserOperation;
import nl.elletec.routeradar.__legacy__.net.users.User;
import nl.elletec.routeradar.__legacy__.net.users.UserItemFactory;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.oauth2.OAuth2Token;
import nl.elletec.routeradar.net.oauth2.RefreshTokenOperation;
import nl.elletec.routeradar.net.oauth2.RequestTokenOperation;

/**
 * Main facade for authentication code.
 */
public class AccountManager {
	
	private final OAuth2Token oauthToken;
	private final User currentUser;
	private final UserItemFactory userStore;
	private final PurchaseCollection purchaseStore;
	private final FavoriteDestinationCollection destinationStore;
	/**
	 * Matches only when the trimmed password has at least six characters, with at least one digit
	 * and at least one ASCII letter anywhere in it; for example "abc123" passes, while "abcdef"
	 * and "12345" fail.
	 */
	private static final Pattern passwordPattern = Pattern.compile("(?=^.*\\d.*$)(?=^.*[a-zA-Z].*$)^(.{6,})$"); // at least 6 characters, including a letter and a digit
	private String password;
	private boolean sessionExpired;
	private final Set<AccountListener> accountListeners = Collections.synchronizedSet(new HashSet<AccountListener>());
	private final Set<SessionExpiryListener> sessionListeners = Collections.synchronizedSet(new HashSet<SessionExpiryListener>());
	
	/**
	 * Operations that can be reported to be started, succeeded, failed or cancelled
	 */
	public static enum AccountOperation {
		
		TokenRequest,
		TokenRefresh,
		UserCreate,
		UserRead,
		UserUpdate,
		UserDestroy,
		UserPasswordRequest,
		UserPasswordReset,
		DestinationsRead,
		DestinationCreate,
		DestinationUpdate,
		DestinationDestroy,
		PurchasesRead,
		PurchaseCreate;
	}
	
	/**
	 * Listener specific to Account operations.
	 */
	public static interface AccountListener {
		
		void onStarted(AccountOperation what);
		
		void onFailed(AccountOperation what, Throwable error);
		
		void onSucceeded(AccountOperation what);
		
		void onCancelled(AccountOperation what);
	}
	
	/**
	 * Listener for session expiry
	 */
	public static interface SessionExpiryListener {
		
		void onSessionExpired();
	}
	
	/**
	 * Listener for authentication token events.
	 */
	private final NoOpFetchObserver tokenObserver = new NoOpFetchObserver() {
		
		@Override
		public void notifyStarted(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationStarted(what);
			}
		}
		
		@Override
		public long getFetchEventMask() {
			return 541L;
		}
		
		@Override
		public void notifyChanged(final AutoFetchable collection) {
			saveToken(oauthToken);
		}
		
		@Override
		public void notifyFinished(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationSucceeded(what);
			}
		}
		
		@Override
		public void notifyFailed(final AutoFetchable collection, final Operation operation, final Throwable error) {
			final AccountOperation what = toOperation(operation);
			if ( null == what ) {
				// do nothing...
			} else if ( AccountOperation.TokenRefresh == what ) {
				// if operation cannot refresh the token
				final retrofit2.Response response = (retrofit2.Response)operation.getResponse();
				// Only an HTTP 400 on refresh ends the session: the stored user and token are
				// wiped and session listeners are told, then account listeners get the failure, so
				// a call that waits for the refresh goes on. Other refresh failures, or a missing
				// response, are reported as ordinary failures only.
				if ( null != response && 400 == response.code() ) {
					// invalidate the user and token
					currentUser.invalidate(true);
					// The user is persisted right after invalidation so a restart cannot reload
					// the stale profile from preferences.
					saveUser(currentUser);
					oauthToken.invalidate(true);
					saveToken(oauthToken);
					// then mark the session as expired
					markSessionExpired();
					notifyOperationFailed(what, error);
				} else {
					notifyOperationFailed(what, error);
				}
			} else {
				notifyOperationFailed(what, error);
			}
		}
		
		@Override
		public void notifyCancelled(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationCancelled(what);
			}
		}
	};
	
	/**
	 * Listener for user events
	 */
	private final NoOpCollectionObserver userObserver = new NoOpCollectionObserver() {
		
		@Override
		public void notifyStarted(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationStarted(what);
			}
		}
		
		@Override
		public long getItemEventMask() {
			return 29;
		}
		
		@Override
		public void notifyFailed(final ModelCollection collection, final ModelEntity model, final Operation operation, final Throwable error) {
			// map error to AuthException on known errors
			AccountOperation what = toOperation(operation);
			// Operations that toOperation does not recognise are dropped silently, so no listener
			// hears about them.
			if ( null != what ) {
				Throwable exception = error;
				switch ( what ) {
					case UserCreate :
					case UserUpdate : {
						// Only create and update failures are parsed for a server error id; 40010
						// becomes an email-exists error and 40020 a nickname-exists error, and any
						// other id keeps the original error.
						final ServerInfo info = RouteradarApi.getInstance().parseError((retrofit2.Response)operation.getResponse());
						if ( null != info ) {
							switch ( info.getId() ) {
								case 40010 :
									exception = AuthException.createEmailExistsError();
									break;
								case 40020 :
									exception = AuthException.createNicknameExistsError();
									break;
							}
						}
						break;
					}
				}
				notifyOperationFailed(what, exception);
			}
		}
		
		@Override
		public void notifyFinished(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationSucceeded(what);
			}
		}
		
		@Override
		public void notifyCancelled(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationCancelled(what);
			}
		}
	};
	
	/**
	 * Listener for purchase events
	 */
	private final NoOpCollectionObserver purchaseObserver = new NoOpCollectionObserver() {
		
		@Override
		public void notifyFinished(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationSucceeded(what);
			}
		}
		
		@Override
		public long getFetchEventMask() { // similar to the users
			return 29;
		}
		
		@Override
		public void notifyStarted(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationStarted(what);
			}
		}
		
		@Override
		public void notifyFinished(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationSucceeded(what);
			}
		}
		
		@Override
		public long getItemEventMask() { // similar to the users
			return 29;
		}
		
		@Override
		public void notifyStarted(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationStarted(what);
			}
		}
		
		@Override
		public void notifyFailed(final ModelCollection collection, final ModelEntity model, final Operation operation, final Throwable error) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationFailed(what, error);
			}
		}
		
		@Override
		public void notifyFailed(final AutoFetchable collection, final Operation operation, final Throwable error) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationFailed(what, error);
			}
		}
		
		@Override
		public void notifyCancelled(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationCancelled(what);
			}
		}
		
		@Override
		public void notifyCancelled(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationCancelled(what);
			}
		}
	};
	
	/**
	 * Listener for favorite destination events
	 */
	private final NoOpCollectionObserver favoriteObserver = new NoOpCollectionObserver() {
		
		@Override
		public void notifyStarted(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationStarted(what);
			}
		}
		
		@Override
		public long getFetchEventMask() { // similar to the users
			return 29;
		}
		
		@Override
		public void notifyStarted(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationStarted(what);
			}
		}
		
		@Override
		public long getItemEventMask() { // similar to the users
			return 29;
		}
		
		@Override
		public void notifyFinished(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				// The cast assumes every item in the destination collection is a
				// FavoriteDestination.
				final FavoriteDestination destination = (FavoriteDestination)model;
				// save the changes separately, e.g. in local preferences
				switch ( what ) {
					case DestinationCreate :
					case DestinationUpdate : {
						// Home and work are mirrored to preferences so that the constructor can
						// rebuild them offline; destinations of any other type are not persisted
						// locally.
						if ( destination.isHomeDestination() ) {
							saveHomeDestination(destination);
						} else if ( destination.isWorkDestination() ) {
							saveWorkDestination(destination);
						}
						break;
					}
					case DestinationDestroy : {
						if ( destination.isHomeDestination() ) {
							saveHomeDestination(null);
						} else if ( destination.isWorkDestination() ) {
							saveWorkDestination(null);
						}
						break;
					}
				}
				notifyOperationSucceeded(what);
			}
		}
		
		@Override
		public void notifyFinished(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				final FavoriteDestinationCollection fav = (FavoriteDestinationCollection)collection;
				// save the changes separately, e.g. in local preferences
				switch ( what ) {
					case DestinationsRead : {
						// save and persist the current home and work destinations, retrieved while fetching the collection
						saveHomeDestination(fav.getHomeDestination());
						saveWorkDestination(fav.getWorkDestination());
						break;
					}
				}
				notifyOperationSucceeded(what);
			}
		}
		
		@Override
		public void notifyFailed(final ModelCollection collection, final ModelEntity model, final Operation operation, final Throwable error) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationFailed(what, error);
			}
		}
		
		@Override
		public void notifyFailed(final AutoFetchable collection, final Operation operation, final Throwable error) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationFailed(what, error);
			}
		}
		
		@Override
		public void notifyCancelled(final ModelCollection collection, final ModelEntity model, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationCancelled(what);
			}
		}
		
		@Override
		public void notifyCancelled(final AutoFetchable collection, final Operation operation) {
			final AccountOperation what = toOperation(operation);
			if ( null != what ) {
				notifyOperationCancelled(what);
			}
		}
	};
	
	/**
	 * Creates a new Account manager.
	 */
	public AccountManager() {
		// create and start listening to the authentication token
		oauthToken = loadToken();
		oauthToken.addObserver(tokenObserver);
		// create and start listening to the user
		userStore = new UserItemFactory();
		// The stored user must be attached to the user store before observing, so its operations
		// report through userObserver.
		currentUser = loadUser();
		userStore.addItem(currentUser);
		userStore.addObserver(userObserver);
		// notify the main application of the current user ID
		MainApplication.getInstance().setUserId(currentUser.getServerId());
		// create and start listening to the purchases
		purchaseStore = new PurchaseCollection();
		purchaseStore.addObserver(purchaseObserver);
		// create and start listening to two favorite destinations, home and work
		destinationStore = new FavoriteDestinationCollectionImpl();
		final FavoriteDestination home = loadHomeDestination();
		if ( null != home ) {
			// Stored home and work destinations are added before the observer is attached, so
			// rebuilding the collection does not emit destination events.
			destinationStore.add(home);
		}
		final FavoriteDestination work = loadWorkDestination();
		if ( null != work ) {
			destinationStore.add(work);
		}
		destinationStore.addObserver(favoriteObserver);
	}
	
	/**
	 * Retrieves the current authentication token
	 */
	public OAuth2Token getToken() {
		return oauthToken;
	}
	
	/**
	 * Registers an operation listener
	 * @param listener The listener
	 */
	public void addListener(final AccountListener listener) {
		accountListeners.add(listener);
	}
	
	/**
	 * Removes an operation listener
	 * @param listener The listener
	 */
	public void removeListener(final AccountListener listener) {
		accountListeners.remove(listener);
	}
	
	/**
	 * Registers a session listener
	 * @param listener The listener
	 */
	public void addSessionListener(final SessionExpiryListener listener) {
		sessionListeners.add(listener);
	}
	
	/**
	 * Removes a session listener
	 * @param listener The listener
	 */
	public void removeSessionListener(final SessionExpiryListener listener) {
		sessionListeners.remove(listener);
	}
	
	/**
	 * Returns the trimmed address, or null when it is null, blank or does not match the platform
	 * email pattern; callers treat null as invalid input.
	 */
	private String normalizeEmail(final String email) {
		if ( null == email ) {
			return null;
		} else {
			final String trimmed = email.trim();
			if ( trimmed.isEmpty() ) {
				return null;
			} else {
				// check if the email contains an "@domain.extension" part
				if ( !Patterns.EMAIL_ADDRESS.matcher(trimmed).matches() ) {
					return null;
				} else {
					return trimmed;
				}
			}
		}
	}
	
	/**
	 * Returns the trimmed password, or null when it is null or blank. When verify is true it also
	 * returns null unless the pattern rule is met; login passes false so older passwords are still
	 * accepted.
	 */
	private String normalizePassword(final String password, final boolean verify) {
		if ( null == password ) {
			return null;
		} else {
			final String trimmed = password.trim();
			if ( trimmed.isEmpty() ) {
				return null;
			} else if ( verify && !passwordPattern.matcher(trimmed).matches() ) {
				return null;
			} else {
				return trimmed;
			}
		}
	}
	
	/**
	 * Returns the trimmed nickname, or null when it is null or blank; null here means no nickname
	 * and is not an error.
	 */
	private String normalizeNickname(final String nickname) {
		if ( null == nickname ) {
			return null;
		} else {
			final String trimmed = nickname.trim();
			if ( trimmed.isEmpty() ) {
				return null;
			} else {
				return trimmed;
			}
		}
	}
	
	public Date getAgreementTimestamp() {
		// returns the last agreement timestamp recorded to local preferences
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("a65920973382265a6debe00d6622d433", Context.MODE_PRIVATE);
		final long time = preferences.getLong("9ea0be78c3f5aefd666d272510aad402", 0L);
		// Zero, which is also the value when nothing is stored, is read as no agreement recorded
		// and gives null.
		return time > 0L ? new Date(time) : null;
	}
	
	public void storeAgreementTimestamp(final Date timestamp) {
		// saves the last agreement timestamp to local preferences
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("a65920973382265a6debe00d6622d433", Context.MODE_PRIVATE);
		final Editor editor = preferences.edit();
		// A null timestamp is stored as 0, which getAgreementTimestamp reads back as null.
		editor.putLong("9ea0be78c3f5aefd666d272510aad402", timestamp != null ? timestamp.getTime() : 0L);
		editor.commit();
		// The new local value is pushed to the profile only when it is not older than the one the
		// user already holds.
		syncAgreementTimestamp();
	}
	
	/**
	 * Replaces the current user with a new anonymous one. The generated password stays in the
	 * password field until the create succeeds, fails or is cancelled.
	 */
	public void createAnonymousUser() {
		// generates a random uid and MAC password, other than defined for regular users
		final String uid = UUID.randomUUID().toString();
		// The password must be set before save(), because notifyOperationSucceeded for UserCreate
		// requests a token with this.password.
		password = createAnonymousKey(uid);
		currentUser.invalidate(true);
		currentUser.setState(ModelItemState.NEW);
		currentUser.setEmail(String.format("%s@anonymous.example", uid)); // set a dummy email
		currentUser.setPassword(password);
		currentUser.setIsAnonymous(true);
		currentUser.setNickname(uid);
		currentUser.setAcceptedAgreementTimestamp(getAgreementTimestamp());
		currentUser.save();
	}
	
	/**
	 * Attempts to sign up a new user with the specified email and password.
	 * @param email The user's email address, e.g. "my.email@domain.ext"
	 * @param password The user's password
	 * @param nickname Optional nickname
	 */
	public void signUp(final String email, final String password, final String nickname) {
		// perform a bit of validation
		final String normalizedEmail = normalizeEmail(email);
		if ( null == normalizedEmail ) { // then notify the user that the email address is invalid
			notifyOperationFailed(AccountOperation.UserCreate, AuthException.createEmailInvalidError());
		} else {
			final String normalizedPassword = normalizePassword(password, true);
			if ( null == normalizedPassword ) { // then notify the user that the password is invalid
				notifyOperationFailed(AccountOperation.UserCreate, AuthException.createPasswordInvalidError());
			} else {
				final String normalizedNickname = normalizeNickname(nickname);
				// This branch can only be taken if normalizeNickname rejects a non-blank value;
				// with the current normalizer any non-blank nickname is accepted.
				if ( null == normalizedNickname && null != nickname && !nickname.trim().isEmpty() ) { // then we have the problem that a non-null, non-whitespace nickname could not be normalized
					notifyOperationFailed(AccountOperation.UserCreate, AuthException.createNicknameInvalidError());
				} else {
					// The plain password is kept only until the create operation ends, since the
					// success path needs it to request a token.
					this.password = normalizedPassword;
					// first invalidate the current user
					currentUser.invalidate(true);
					currentUser.setIsAnonymous(false);
					currentUser.setState(ModelItemState.NEW);
					currentUser.setEmail(normalizedEmail);
					currentUser.setPassword(this.password);
					currentUser.setNickname(normalizedNickname);
					// also clear out the purchases
					purchaseStore.invalidate(true);
					// and remove the favorite destinations
					destinationStore.invalidate(true);
					saveHomeDestination(null);
					saveWorkDestination(null);
					currentUser.save();
				}
			}
		}
	}
	
	/**
	 * Attempts to login with Facebook
	 * @param activity The activity to attach to
	 */
	public void loginWithFacebook(final Activity activity) {
		openFacebookSession(activity, AccountOperation.TokenRequest);
	}
	
	/**
	 * Attempts to sign up with Facebook
	 * @param activity The activity to attach to
	 */
	public void signUpWithFacebook(final Activity activity) {
		openFacebookSession(activity, AccountOperation.UserCreate);
	}
	
	/**
	 * Opens a Facebook session, and logs in with the Facebook user's details
	 * @param activity The activity to attach to
	 * @param operation The operation to initiate.
	 */
	public void openFacebookSession(final Activity activity, final AccountOperation operation) {
		// Any earlier session is closed and its token cleared first, so the login always uses a
		// newly authorised Facebook account.
		final Session previousSession = Session.getActiveSession();
		if ( null != previousSession ) {
			previousSession.closeAndClearTokenInformation();
		}
		final List<String> permissions = Arrays.asList("email");
		final StatusCallback callback = new StatusCallback() {
			
			@Override
			public void call(final Session session, final SessionState state, final Exception exception) {
				// Callbacks for states that are neither open nor failed, such as opening, are
				// ignored.
				if ( session.isOpened() ) {
					final Request request = Request.newMeRequest(session, new GraphUserCallback() {
						
						@Override
						public void onCompleted(final GraphUser graphUser, final Response response) {
							final FacebookRequestError error = response.getError();
							if ( null == error ) {
								if ( null != graphUser ) {
									// This goes through the application's network store rather
									// than this instance; on success it leads on to
									// loginWithFacebookUser.
									RouteradarApplication.getNetworkStore().loginWithFacebookUser(session, graphUser);
								} else {
									notifyOperationFailed(operation, AuthException.createFacebookError());
								}
							} else {
								notifyOperationFailed(operation, error.getException());
							}
						}
					});
					// The Me request runs asynchronously, so the result arrives in a later
					// callback.
					request.executeAsync();
				} else if ( null != exception ) {
					if ( exception instanceof FacebookOperationCanceledException) {
						notifyOperationCancelled(operation);
					} else {
						notifyOperationFailed(operation, exception);
					}
				}
			}
		};
		Session.openActiveSession(activity, true, permissions, callback);
	}
	
	/**
	 * Attempts to login with a Facebook user's details
	 * @param session The Facebook session
	 * @param graphUser The Facebook user details, including the Facebook ID
	 */
	public void loginWithFacebookUser(final Session session, final GraphUser graphUser) {
		// use the Facebook-provided ID as username, with a prefix
		final String username = String.format(UiUtils.getDutchLocale(), "FB-%s", graphUser.getId());
		// The Facebook access token is used as the password for the token request.
		final String password = session.getAccessToken();
		// note that when trying to authenticate with Facebook data, the previous credentials are as good an invalid
		currentUser.invalidate(true);
		saveUser(currentUser);
		oauthToken.invalidate(true);
		saveToken(oauthToken);
		// also clear out the purchases
		purchaseStore.invalidate(true);
		// and remove the favorite destinations
		destinationStore.invalidate(true);
		saveHomeDestination(null);
		saveWorkDestination(null);
		// throw an authentication request right away
		oauthToken.requestToken(username, password);
	}
	
	/**
	 * Called in response to a request to delete the currently logged-in user's account.
	 * Does nothing for an anonymous user.
	 */
	public void deleteUser() {
		if ( !currentUser.isAnonymous() ) {
			currentUser.destroy();
		}
	}
	
	/**
	 * Attempts to update an account's details, i.e. including the email address, password, nickname.
	 * @param email The email address, e.g. "my.email@domain.ext"
	 * @param password The password, optional
	 * @param nickname The nickname, optional
	 */
	public void updateAccount(final String email, final String password, final String nickname) {
		// perform a bit of validation
		final String normalizedEmail = normalizeEmail(email);
		if ( null == normalizedEmail ) { // then notify the user that the email address is invalid
			notifyOperationFailed(AccountOperation.UserUpdate, AuthException.createEmailInvalidError());
		} else {
			// A null password means the password is not changed; a non-null one must meet the
			// pattern rule or the update stops here.
			String normalizedPassword = null;
			if ( null != password ) {
				normalizedPassword = normalizePassword(password, true);
				if ( null == normalizedPassword ) { // then notify the user that the password is invalid
					notifyOperationFailed(AccountOperation.UserUpdate, AuthException.createPasswordInvalidError());
					return;
				}
			}
			final String normalizedNickname = normalizeNickname(nickname);
			if ( null == normalizedNickname && null != nickname && !nickname.trim().isEmpty() ) { // then we have the problem that a non-null, non-whitespace nickname could not be normalized
				notifyOperationFailed(AccountOperation.UserUpdate, AuthException.createNicknameInvalidError());
			} else {
				// update the account details
				currentUser.setState(ModelItemState.DIRTY);
				currentUser.setEmail(normalizedEmail);
				// A null password is passed through when none was given; a null nickname clears
				// the nickname.
				currentUser.setPassword(normalizedPassword);
				currentUser.setNickname(normalizedNickname);
				currentUser.save();
			}
		}
	}
	
	/**
	 * Attempts to log in with the specified email and password.
	 * @param username The username or email address, e.g. "my.email@domain.ext"
	 * @param password The user's password
	 */
	public void logIn(final String username, final String password) {
		// perform a bit of validation
		final String normalizedUsername = normalizeEmail(username);
		if ( null == normalizedUsername ) { // then notify the user that the login parameters are invalid
			notifyOperationFailed(AccountOperation.TokenRequest, AuthException.createEmailInvalidError());
		} else {
			final String normalizedPassword = normalizePassword(password, false);
			if ( null == normalizedPassword ) { // then notify the user that the login parameters are invalid
				notifyOperationFailed(AccountOperation.TokenRequest, AuthException.createPasswordInvalidError());
			} else {
				// note that when trying to authenticate with different user data, the previous credentials are as good an invalid
				oauthToken.invalidate(true);
				saveToken(oauthToken);
				currentUser.invalidate(true);
				saveUser(currentUser);
				// also clear out the purchases
				purchaseStore.invalidate(true);
				// and remove the favorite destinations
				destinationStore.invalidate(true);
				saveHomeDestination(null);
				saveWorkDestination(null);
				// throw an authentication request right away
				oauthToken.requestToken(normalizedUsername, normalizedPassword);
			}
		}
	}
	
	/**
	 * Log out
	 */
	public void logOut() {
		// Local state is cleared before the token is revoked. The agreement timestamp is also
		// reset, so the next user starts without an accepted agreement.
		currentUser.invalidate(true);
		purchaseStore.invalidate(true);
		destinationStore.invalidate(true);
		saveHomeDestination(null);
		saveWorkDestination(null);
		storeAgreementTimestamp(null);
		saveUser(currentUser);
		oauthToken.revokeAll();
	}
	
	/**
	 * Request a password reset by the system
	 * @param email The email address to request a password reset for.
	 */
	public void requestPasswordReset(final String email) {
		// perform a bit of validation
		final String normalizedEmail = normalizeEmail(email);
		if ( null == normalizedEmail ) { // then notify the user that the email address is invalid
			notifyOperationFailed(AccountOperation.UserPasswordRequest, AuthException.createEmailInvalidError());
		} else {
			// The user is reset and persisted, and only the email is set, so the password request
			// carries just that address.
			currentUser.invalidate(true);
			saveUser(currentUser);
			currentUser.setEmail(normalizedEmail);
			currentUser.requestPassword();
		}
	}
	
	/**
	 * Reset the password for a user to a new value
	 * @param userId The user ID
	 * @param token The password reset token to validate the request with
	 * @param password The new password for the user
	 * @param verification The new password's verification for the user
	 */
	public void resetPassword(final String userId, final String token, final String password, final String verification) {
		// perform a bit of validation
		if ( null == userId || null == token ) {
			// do nothing
		} else {
			final String normalizedPassword = normalizePassword(password, true);
			if ( null == normalizedPassword ) {
				notifyOperationFailed(AccountOperation.UserPasswordReset, AuthException.createPasswordInvalidError());
			} else {
				// The verification is not checked against the pattern itself; it only has to equal
				// the validated password after trimming.
				final String normalizedVerification = normalizePassword(verification, false);
				if ( null == normalizedVerification || !normalizedPassword.equals(normalizedVerification) ) {
					notifyOperationFailed(AccountOperation.UserPasswordReset, AuthException.createPasswordVerificationError());
				} else {
					this.password = normalizedPassword;
					currentUser.invalidate(true);
					saveUser(currentUser);
					currentUser.setUid(userId);
					currentUser.setPassword(normalizedPassword);
					currentUser.resetPassword(token);
				}
			}
		}
	}
	
	public void fetchAccountData() {
		// fetches the current user, purchases and favorite destinations
		currentUser.fetchIfNeeded();
		// Purchases and destinations are fetched only for a logged-in, non-anonymous user; the
		// user itself is fetched in every case.
		if ( isLoggedIn() ) { // if and only if we are logged in
			purchaseStore.fetchIfNeeded();
			destinationStore.fetchIfNeeded();
		}
	}
	
	/**
	 * Attempts to refresh an access token
	 * @param synchronous Whether to refresh the token synchronously or not
	 */
	public boolean refreshToken(final boolean synchronous) {
		return oauthToken.refreshToken(synchronous);
	}
	
	/**
	 * The current "logged in" user
	 * @return The user (or an empty one, if not logged in)
	 */
	public User getUser() {
		return currentUser;
	}
	
	/**
	 * Check if we are currently logged-out
	 * @return True, if logged out
	 */
	public boolean isLoggedOut() {
		return !isLoggedIn();
	}
	
	/**
	 * Check if we are currently logged-in
	 * @return True, if logged in
	 */
	public boolean isLoggedIn() {
		// Being logged in needs a refresh token and a non-anonymous user, so an anonymous account
		// that holds a token still counts as logged out.
		return oauthToken.hasRefreshToken() && !currentUser.isAnonymous();
	}
	
	/**
	 * Creates a key used to identify anonymous clients/users with the API
	 * @param passkey The pass key 
	 * @return The anonymous key
	 */
	private static String createAnonymousKey(final String passkey) {
		// The key is an HMAC over a fresh random UUID, keyed by the given passkey and
		// Base64-encoded without line breaks. If the algorithm is missing or the key is rejected,
		// the raw random UUID is used instead.
		Mac mac = null;
		try {
			mac = Mac.getInstance("hmac-sha-1");
			final SecretKeySpec signingKey = new SecretKeySpec(passkey.getBytes(), "hmac-sha-1");
			mac.init(signingKey);
		} catch ( final InvalidKeyException e) {
			// fall back to a plain random key
			mac = null;
		} catch ( final NoSuchAlgorithmException e) {
			// fall back to a plain random key
		}
		final String postfix = UUID.randomUUID().toString();
		if ( null == mac ) {
			return postfix;
		} else {
			final byte[] key = mac.doFinal(postfix.getBytes());
			return Base64.encodeToString(key, Base64.NO_WRAP);
		}
	}
	
	/**
	 * Retrieves a hashed version of the current user's ID
	 * @return The hashed ID
	 */
	public String getHashedItemId() {
		if ( null == currentUser ) {
			return null;
		} else {
			final String id = currentUser.getItemId();
			// Returns null for a missing id and for the placeholder "self", so no hash is made
			// from those.
			if ( null == id || id.equals("self") ) {
				return null;
			} else {
				String encodedId = null;
				// hash the ID with SHA-256
				try {
					final MessageDigest digester = MessageDigest.getInstance("SHA-256");
					digester.update(id.getBytes());
					final byte[] hashedId = digester.digest();
					encodedId = Base64.encodeToString(hashedId, Base64.NO_WRAP);
				} catch ( final NoSuchAlgorithmException e ) {
					// Fatal error: no alternative algorithms available... 
					e.printStackTrace();
				}
				// This is null if SHA-256 is not available.
				return encodedId;
			}
		}
	}
	
	/**
	 * Retrieves the i.e. home or work destination for the current user if any.
	 * @param type The "home" or "work" type
	 * @return The destination, if any
	 */
	public FavoriteDestination getDestinationByType(final String type) {
		FavoriteDestination result = null;
		// A null type throws a NullPointerException from the string switch; any type other than
		// "home" or "work" gives null.
		switch ( type ) {
			case "home": {
				result = getHomeDestination();
				break;
			}
			case "work": {
				result = getWorkDestination();
				break;
			}
		}
		return result;
	}
	
	/**
	 * The current home destination will be returned if one has been stored. 
	 * @return The home destination if any was retrieved at a previous time, otherwise null
	 */
	public FavoriteDestination getHomeDestination() {
		return destinationStore.getHomeDestination();
	}
	
	/**
	 * The current work destination will be returned if one has been stored. 
	 * @return The work destination if any was retrieved at a previous time, otherwise null
	 */
	public FavoriteDestination getWorkDestination() {
		return destinationStore.getWorkDestination();
	}
	
	/**
	 * Try to set a home destination.
	 * @param address The address
	 * @param latitude The latitude
	 * @param longitude The longitude
	 */
	public void setHomeDestination(final Address address, final double latitude, final double longitude) {
		FavoriteDestination destination = getHomeDestination();
		// When there is no existing home destination a new one is added to the store before
		// save(), so the observer's create path persists it.
		if ( null == destination ) {
			destination = new FavoriteDestination();
			destination.setType("home");
			destination.setState(ModelItemState.NEW);
			destinationStore.add(destination);
		} else {
			destination.setState(ModelItemState.DIRTY);
		}
		destination.setAddress(address);
		destination.setGeoPoint(new GeoPoint(latitude, longitude));
		destination.save();
	}
	
	/**
	 * Try to set a work destination.
	 * @param address The address
	 * @param latitude The latitude
	 * @param longitude The longitude
	 */
	public void setWorkDestination(final Address address, final double latitude, final double longitude) {
		FavoriteDestination destination = getWorkDestination();
		// This follows the same pattern as the home destination, keyed on the "work" type.
		if ( null == destination ) {
			destination = new FavoriteDestination();
			destination.setType("work");
			destination.setState(ModelItemState.NEW);
			destinationStore.add(destination);
		} else {
			destination.setState(ModelItemState.DIRTY);
		}
		destination.setAddress(address);
		destination.setGeoPoint(new GeoPoint(latitude, longitude));
		destination.save();
	}
	
	/**
	 * Returns true if the current user is authorized to use any premium data
	 * @return True, if using premium features is allowed
	 */
	public boolean isPremiumUnlocked() {
		// Features are checked only for a logged-in, non-anonymous user.
		if ( isLoggedOut() ) {
			return false;
		} else {
			return RouteradarApplication.isAnyFeatureEnabled();
		}
	}
	
	private AccountOperation toOperation(final Operation operation) {
		// RefreshTokenOperation is tested before RequestTokenOperation. If one extends the other,
		// putting the request check first would report refreshes as token requests.
		if ( operation instanceof RefreshTokenOperation ) {
			return AccountOperation.TokenRefresh;
		} else if ( operation instanceof RequestTokenOperation ) {
			return AccountOperation.TokenRequest;
		} else if ( operation instanceof CreateUserOperation ) {
			return AccountOperation.UserCreate;
		} else if ( operation instanceof FetchUserOperation ) {
			return AccountOperation.UserRead;
		} else if ( operation instanceof UpdateUserOperation ) {
			return AccountOperation.UserUpdate;
		} else if ( operation instanceof DeleteUserOperation ) {
			return AccountOperation.UserDestroy;
		} else if ( operation instanceof RequestPasswordOperation ) {
			return AccountOperation.UserPasswordRequest;
		} else if ( operation instanceof ResetPasswordOperation ) {
			return AccountOperation.UserPasswordReset;
		} else if ( operation instanceof PurchaseFetchOperation ) {
			return AccountOperation.PurchasesRead;
		} else if ( operation instanceof PurchaseCreateOperation ) {
			return AccountOperation.PurchaseCreate;
		} else if ( operation instanceof FavoriteDestinationFetchTask ) {
			return AccountOperation.DestinationsRead;
		} else if ( operation instanceof FavoriteDestinationCreateTask ) {
			return AccountOperation.DestinationCreate;
		} else if ( operation instanceof FavoriteDestinationUpdateTask ) {
			return AccountOperation.DestinationUpdate;
		} else if ( operation instanceof FavoriteDestinationDeleteTask ) {
			return AccountOperation.DestinationDestroy;
		} else {
			return null; // unknown operation
		}
	}
	
	/**
	 * Thrown when authentication fails
	 */
	public static class AuthException extends Exception {
		
		public enum AuthErrorCode {
			
			ERROR_CODE_EMAIL_INVALID,
			ERROR_CODE_EMAIL_EXISTS,
			ERROR_CODE_PASSWORD_INVALID,
			ERROR_CODE_PASSWORD_VERIFICATION,
			ERROR_CODE_NICKNAME_INVALID,
			ERROR_CODE_NICKNAME_EXISTS,
			ERROR_CODE_CONDITIONS_DECLINED
		}
		
		private final AuthErrorCode errorCode;
		private final String detail;
		
		public static AuthException createEmailInvalidError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_title_email_invalid);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_email_invalid);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_EMAIL_INVALID);
		}
		
		public static AuthException createEmailExistsError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_title_email_exists);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_email_exists);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_EMAIL_EXISTS);
		}
		
		public static AuthException createPasswordInvalidError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_title_password_invalid);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_password_invalid);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_PASSWORD_INVALID);
		}
		
		public static AuthException createPasswordVerificationError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_title_password_verification);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_password_verification);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_PASSWORD_VERIFICATION);
		}
		
		public static AuthException createNicknameInvalidError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_title_nickname_invalid);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_nickname_invalid);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_NICKNAME_INVALID);
		}
		
		public static AuthException createNicknameExistsError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_title_nickname_exists);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_nickname_exists);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_NICKNAME_EXISTS);
		}
		
		/**
		 * The Facebook error uses the CONDITIONS_DECLINED code, because no code exists for
		 * Facebook errors.
		 */
		public static Exception createFacebookError() {
			final String title = RouteradarApplication.context.getString(R.string.routeradar_authenticator_heading_facebook_error);
			final String detail = RouteradarApplication.context.getString(R.string.routeradar_authenticator_detail_facebook_error);
			return new AuthException(title, detail, AuthErrorCode.ERROR_CODE_CONDITIONS_DECLINED);
		}
		
		private AuthException(final String title, final String detail, final AuthErrorCode errorCode) {
			super(title);
			this.detail = detail;
			this.errorCode = errorCode;
		}
		
		public String getDetail() {
			return detail;
		}
	}
	
	private static OAuth2Token loadToken() {
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("3363560416702e5bf72eaa577bc5c988", Context.MODE_PRIVATE);
		OAuth2Token token = null;
		String json = preferences.getString("e149314d875579e24692994fec4f9739", null);
		if ( null != json ) {
			try {
				// Any JSON that cannot be parsed leaves the token null, and a new empty token is
				// used instead.
				token = RouteradarApi.getInstance().getGson().fromJson(json, OAuth2Token.class);
				try {
					// Reset persisted state to fetched
					token.setState(FetchState.FETCHED);
				} catch ( final JsonSyntaxException e ) { /* don't care */ }
			} catch ( final JsonSyntaxException e ) { /* don't care */ }
		}
		return token == null ? new OAuth2Token() : token;
	}
	
	private void saveToken(final OAuth2Token token) {
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("3363560416702e5bf72eaa577bc5c988", Context.MODE_PRIVATE);
		final String json = RouteradarApi.getInstance().getGson().toJson(token);
		preferences.edit().putString("e149314d875579e24692994fec4f9739", json).commit();
	}
	
	private static User loadUser() {
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("b34f960fd2b820cc27802b15a0adc94a", Context.MODE_PRIVATE);
		User user = null;
		String json = preferences.getString("3c2e72355bc4b6c47f5ac7f53b8b6b47", null);
		if ( null != json ) {
			try {
				user = RouteradarApi.getInstance().getGson().fromJson(json, User.class);
				try {
					final String date = preferences.getString("7d2999f15af522fd3e4fcd2fa9ea7f55", null);
					if ( null != date ) {
						// The fetch timestamp is stored under its own key and put back after
						// parsing the user JSON.
						user.setFetchTimestamp(RouteradarApi.getInstance().parseDate(date));
					}
				} catch ( final JsonSyntaxException e ) { /* don't care */ }
			} catch ( final JsonSyntaxException e ) { /* don't care */ }
		}
		return user == null ? new User() : user;
	}
	
	private void saveUser(final User user) {
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("b34f960fd2b820cc27802b15a0adc94a", Context.MODE_PRIVATE);
		final String previousId = preferences.getString("54fbc95e902f1660fa39f1c9a1c9d8f9", null);
		final Editor editor = preferences.edit();
		editor.putString("3c2e72355bc4b6c47f5ac7f53b8b6b47", RouteradarApi.getInstance().getGson().toJson(user));
		final Date fetchTimestamp = user.getFetchTimestamp();
		if ( null != fetchTimestamp ) {
			editor.putString("7d2999f15af522fd3e4fcd2fa9ea7f55", RouteradarApi.getInstance().formatDate(fetchTimestamp));
		} else {
			editor.remove("7d2999f15af522fd3e4fcd2fa9ea7f55");
		}
		final String nextId = user.getServerId();
		if ( null != nextId ) {
			// A change of server id clears the application preferences, so settings from one
			// account do not carry over to the next. A null id, as after invalidation, keeps the
			// stored id.
			if ( !nextId.equals(previousId) ) {
				// remember the new user ID
				editor.putString("54fbc95e902f1660fa39f1c9a1c9d8f9", nextId);
				// then clear out some application preferences
				RouteradarApplication.clearPreferences();
			}
		}
		// The new id and the cleared preferences are committed together, after the user JSON has
		// been written.
		editor.commit();
	}
	
	/**
	 * Notifies the main application about a particular user ID. Preferences attached to that user are put into context.
	 */
	protected void syncMainApplication() {
		final String userId = currentUser.getServerId();
		MainApplication.getInstance().setUserId(userId);
		MainApplication.getInstance().applyUserPreferences();
	}
	
	public void syncAgreementTimestamp() {
		// the timestamp the user accepted last
		final Date userTimestamp = currentUser.getAcceptedAgreementTimestamp();
		// retrieve the last agreement timestamp recorded
		final Date savedTimestamp = getAgreementTimestamp();
		// only continue if a timestamp exists and the user has a profile
		if ( null != savedTimestamp && currentUser.isProfile() ) {
			// check if the user's timestamp should be replaced by the recorded one
			if ( null == userTimestamp || !userTimestamp.after(savedTimestamp) ) {
				currentUser.setState(ModelItemState.DIRTY);
				currentUser.setAcceptedAgreementTimestamp(savedTimestamp);
				currentUser.save();
			}
		}
	}
	
	private static FavoriteDestination loadHomeDestination() {
		final FavoriteDestination home = loadDestination("c178a36c26c9a9fc3e635ab5a5547971");
		if ( null != home ) {
			home.setType("home");
		}
		return home;
	}
	
	private static FavoriteDestination loadWorkDestination() {
		final FavoriteDestination work = loadDestination("118767782f6bfcdc4751a73814fc3cea");
		if ( null != work ) {
			work.setType("work");
		}
		return work;
	}
	
	private static FavoriteDestination loadDestination(final String key) {
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("b34f960fd2b820cc27802b15a0adc94a", Context.MODE_PRIVATE);
		FavoriteDestination destination = null;
		final String json = preferences.getString(key, null);
		if ( null != json ) {
			try {
				destination = RouteradarApi.getInstance().getGson().fromJson(json, FavoriteDestination.class);
				try {
					// clear state of retrieved destination, so it does not attempt to write straight away
					destination.setState(ModelItemState.CLEAN);
				} catch ( final JsonSyntaxException e ) { /* don't care */ }
			} catch ( final JsonSyntaxException e ) { /* don't care */ }
		}
		return destination;
	}
	
	private void saveHomeDestination(final FavoriteDestination destination) {
		saveDestination("c178a36c26c9a9fc3e635ab5a5547971", destination);
	}
	
	private void saveWorkDestination(final FavoriteDestination destination) {
		saveDestination("118767782f6bfcdc4751a73814fc3cea", destination);
	}
	
	private void saveDestination(final String key, final FavoriteDestination destination) {
		final SharedPreferences preferences = RouteradarApplication.context.getSharedPreferences("b34f960fd2b820cc27802b15a0adc94a", Context.MODE_PRIVATE);
		final Editor editor = preferences.edit();
		if ( null != destination ) {
			editor.putString(key, RouteradarApi.getInstance().getGson().toJson(destination));
		} else {
			// A null destination removes the entry, so the next start has no destination of that
			// type.
			editor.remove(key);
		}
		editor.commit();
	}
	
	/**
	 * Notifies the purchase collection about a new purchase.
	 * @param purchase The new purchase
	 */
	public void addPurchase(final IabPurchase purchase) {
		// The purchase is attached before save(), so purchaseObserver reports its create
		// operation.
		purchaseStore.addItem(purchase);
		purchase.save();
	}
	
	/**
	 * Whether the current session is marked as expired
	 * @return True, if the current session is expired
	 */
	public boolean isSessionExpired() {
		return sessionExpired;
	}
	
	/**
	 * Marks this session (and current login) as expired, i.e. by a revoked token or otherwise.
	 */
	private void markSessionExpired() {
		sessionExpired = true;
		notifySessionExpired();
	}
	
	/**
	 * Notifies session listeners about a session expiry
	 */
	private void notifySessionExpired() {
		// The listener set is locked while iterating, as a synchronized set requires; a listener
		// that adds or removes listeners from inside the callback would cause a concurrent
		// modification error.
		synchronized ( sessionListeners ) {
			for ( final SessionExpiryListener listener : sessionListeners ) {
				listener.onSessionExpired();
			}
		}
	}
	
	/**
	 * Notifies this manager's listeners that an operation has started.
	 * @param what The operation that started.
	 */
	private void notifyOperationStarted(final AccountOperation what) {
		synchronized ( accountListeners ) {
			for ( final AccountListener listener : accountListeners ) {
				listener.onStarted(what);
			}
		}
	}
	
	/**
	 * Notifies this manager's listeners that an operation was successful.
	 * @param what The operation that succeeded.
	 */
	private void notifyOperationSucceeded(final AccountOperation what) {
		// do some additional work if needed
		switch ( what ) {
			case UserUpdate: {
				saveUser(currentUser);
				break;
			}
			case UserCreate: {
				saveUser(currentUser);
				// The token request uses the password kept from sign-up, which is then cleared.
				// The email comes from the saved user.
				oauthToken.requestToken(currentUser.getEmail(), password);
				password = null; // remove the unprotected password
				syncMainApplication();
				break;
			}
			case UserRead: {
				saveUser(currentUser);
				syncAgreementTimestamp();
				syncMainApplication();
				fetchAccountData();
				break;
			}
			case UserDestroy: {
				currentUser.invalidate(true);
				saveUser(currentUser);
				oauthToken.invalidate(true);
				saveToken(oauthToken);
				purchaseStore.invalidate(true);
				destinationStore.invalidate(true);
				saveHomeDestination(null);
				saveWorkDestination(null);
				syncMainApplication();
				break;
			}
			case UserPasswordReset: {
				currentUser.invalidate(true);
				saveUser(currentUser);
				password = null;
				break;
			}
			case TokenRequest :
			case TokenRefresh: {
				saveToken(oauthToken);
				// A successful token request or refresh clears the expired flag set by
				// markSessionExpired.
				sessionExpired = false;
				break;
			}
			case PurchasesRead: {
				// based on the new set of purchases, determine whether to enable or disable a number of features
				RouteradarApplication.setFeatureOne(purchaseStore.hasProPurchase());
				break;
			}
		}
		// do this last, after the work done above
		synchronized ( accountListeners ) {
			for ( final AccountListener listener : accountListeners ) {
				listener.onSucceeded(what);
			}
		}
	}
	
	/**
	 * Notifies this manager's listeners that an operation has failed.
	 * @param what The operation that failed.
	 * @param error The error that occurred.
	 */
	private void notifyOperationFailed(final AccountOperation what, final Throwable error) {
		// do some additional work if needed
		switch ( what ) {
			case UserCreate: {
				// On failure the kept plain password is cleared, as it is on success.
				password = null;
				break;
			}
			case UserPasswordReset: {
				password = null;
				break;
			}
		}
		// do this last, after the work done above
		synchronized ( accountListeners ) {
			for ( final AccountListener listener : accountListeners ) {
				listener.onFailed(what, error);
			}
		}
	}
	
	/**
	 * Notifies this manager's listeners that an operation has been cancelled.
	 * @param what The operation that was cancelled.
	 */
	private void notifyOperationCancelled(final AccountOperation what) {
		// do some additional work if needed
		switch ( what ) {
			case UserCreate: {
				password = null;
				break;
			}
			case UserUpdate: {
				// i.e. rollback any changes, by reading them from persistent storage
				final User lastKnownUser = loadUser();
				currentUser.setNickname(lastKnownUser.getNickname());
				currentUser.setEmail(lastKnownUser.getEmail());
				break;
			}
			case UserPasswordReset: {
				password = null;
				break;
			}
		}
		// do this last, after the work done above
		synchronized ( accountListeners ) {
			for ( final AccountListener listener : accountListeners ) {
				listener.onCancelled(what);
			}
		}
	}
}
