package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.LoginHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * <p>
 * The <code>HSSAccountManager</code> is a facade class to help the application developer manage the user's account.
 * </p>
 * 
 */
public class HSSAccountManager {
	public static final int LOGIN_ERROR_OTHER = 1;
	public static final int LOGIN_ERROR_HSS = 2;
	public static final int LOGIN_WRONG_CREDENTIALS = 10;
	/**
	 * Created lazily on the first getInstance call; the null check is not synchronized.
	 */
	private static HSSAccountManager instance = null;

	private HSSRequestManager requestManager = null;
	private LoginRequestListener requestListener = new LoginRequestListener();
	/**
	 * -1 means no login pending; otherwise the id from addServiceRequest, used to ignore responses
	 * to other requests.
	 */
	private int pendingRequestId = -1;

	private String externalId = null;	// will contain the external id if logged in, or null else
	private HashMap<String, String>keys = null; // will contain keys if any
	/**
	 * Used as a set: registering the same listener twice keeps one entry.
	 */
	private HashMap<HSSAccountListener, HSSAccountListener> listeners = new HashMap<HSSAccountListener, HSSAccountListener>();
	
	private HSSAccountManager() {
		this.requestManager=HSSRequestManager.getInstance();
	}
	
	static HSSAccountManager getInstance (){
		if(instance==null){
			instance = new HSSAccountManager();
		}
		return instance;
	}
	
	/**
	 * <p>
	 * Triggers login without credentials.<br></br>
	 * When the process is over (success or error) the {@link HSSAccountListener#onHSSUserLoggedIn(String, String, HashMap)}
	 * or {@link HSSAccountListener#onHSSUserLoggedInError(int, HSSError)} callback is called on the current HSSAccountListener(s).
	 * </p>
	 */
	public void requestLogin() {
		requestLogin(null, null);
	}
	
	/**
	 * Logout the previously logged in user.
	 */
	public void logout() {
		// Clears the identifier, externalId and keys; no onHSSUserLoggedOut is sent from here.
		HSSAuthentManager.getInstance().clearIdentifier();
		externalId = null;
		keys = null;
	}
	
	/**
	 * Returns the internal identifier of the logged in user. This identifier is unique, internal to HSS and not to be confused with
	 * the external identifier provided to HSS by any external identity provider.
	 * @return The internal identifier of logged in user, null if no user logged in
	 */
	public String getI() {
        return HSSAuthentManager.getInstance().getIdentifier();
	}

	/**
	 * Returns the external identifier given by an external identity provider. Return null if no external identity used.
	 * To retrieve the HSS internal identifier use getI method.
	 * @return The external identifier, or null if not set.
	 */
	public String getExternalId() {
		return externalId;
	}

	/**
	 * Returns the set of keys if any, mapped by their item name.
	 */
	public HashMap<String, String> getKeys() {
		return keys;
	}
	
	/**
	 * Registers the given {@link HSSAccountListener}.
	 * <i>NOTE: Never forget to unregister it to prevent memory leaks.</i>
	 */
	public void registerListener(HSSAccountListener listener) {
		listeners.put(listener, listener);
	}
	
	/**
	 * Unregisters the given {@link HSSAccountListener}.
	 */
	public void unregisterListener(HSSAccountListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Many callbacks used when dealing with the service's user.
	 *
	 */
	public interface HSSAccountListener {
		/**
		 * Called when a user successfully logged in.
		 * @param i Unique internal HSS user identifier.
		 * @param externalId External identifier, if any.
		 * @param keys Key value pairs if any
		 */
		public void onHSSUserLoggedIn(String i, String externalId, HashMap<String, String> keys);
		/**
		 * Called when an error occured during the login. There can of course be no logged in
		 * user.
		 * @param errorCode Error code reflecting the different possible errors 
		 * (i.e. {@link HSSAccountManager#LOGIN_ERROR_HSS} or {@link HSSAccountManager#LOGIN_WRONG_CREDENTIALS})
		 * @param error Optional error object
		 */
		public void onHSSUserLoggedInError(int errorCode, HSSError error);
		/**
		 * Called when a user logged out from service.
		 * @param error An optional error object detailing the error, or null if the logout is requested by user
		 */
		public void onHSSUserLoggedOut(HSSError error);
	}
	
	/**
	 * Sends a login request with the given credentials. The result is published to the
	 * registered {@link HSSAccountListener}s.
	 * @throws IllegalStateException if a login request is already in progress
	 */
	public void requestLogin(String login, String password) {
		// Only one login runs at a time; the id is cleared once the matching response or error is
		// handled.
		if (pendingRequestId >= 0) {
			throw new IllegalStateException("A login request is already in progress");
		}
		// Registered per request and unregistered when the matching response or error arrives.
		requestManager.registerListener(requestListener);
		// login and password may be null, as requestLogin() passes them.
		pendingRequestId = requestManager.addServiceRequest("login", null, XmlRequestBuilder.loginRequest(login, password), null);		
	}
	
	/**
	 * Used to publish login callbacks
	 *
	 */
	private final class LoginRequestListener implements HSSRequestListener {
		@Override
		public final void onHSSRequestComplete(int requestId, byte[] data, String path) {
			// Responses for other ids are ignored and the listener stays registered.
			if (pendingRequestId == requestId) {
				requestManager.unregisterListener(this);
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					InputStream is = new ByteArrayInputStream(data);
					
					LoginHandler h = new LoginHandler();
					sp.parse(is, h);
					
					// Any nonzero status is reported as LOGIN_WRONG_CREDENTIALS.
					if (h.getResponseStatus() == 0) {
						// user logged
						// set keys and external Id
						keys = h.getKeys();
						externalId = h.getExternalId();
						// Iterates a copy so a listener may unregister itself inside the callback.
						for (HSSAccountListener listener : new ArrayList<HSSAccountListener>(listeners.values())) {
							// The internal identifier comes from HSSAuthentManager, not from this
							// response.
							listener.onHSSUserLoggedIn(getI(), externalId, keys);
						}
					} else {
						// failed to login for whatever reason
						for (HSSAccountListener listener : new ArrayList<HSSAccountListener>(listeners.values())) {
							listener.onHSSUserLoggedInError(HSSAccountManager.LOGIN_WRONG_CREDENTIALS, null);
						}
					}
				} catch (Exception e) {
					// The id is still pending here, so the error path runs: it unregisters, clears
					// the id and reports LOGIN_ERROR_HSS.
					requestListener.onHSSRequestError(requestId, new HSSError(8, 0, e.getMessage()));	
				}
				// Cleared after the callbacks, so calling requestLogin from onHSSUserLoggedIn
				// throws IllegalStateException. A login retried from the error path above keeps
				// its new id.
				if (pendingRequestId == requestId) {
					pendingRequestId = -1;
				}
			}
		}
		@Override
		public final void onHSSRequestError(int requestId, HSSError err) {
			if (pendingRequestId == requestId) {
				requestManager.unregisterListener(this);
				// Cleared before the callbacks, so a listener may retry the login from
				// onHSSUserLoggedInError.
				pendingRequestId = -1;
				for (HSSAccountListener listener : new ArrayList<HSSAccountListener>(listeners.values())) {
					listener.onHSSUserLoggedInError(HSSAccountManager.LOGIN_ERROR_HSS, err);
				}
			}
		}
	};

}
