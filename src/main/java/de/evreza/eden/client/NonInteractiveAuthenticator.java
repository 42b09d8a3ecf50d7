/*
 * Supplies HTTP credentials when a server challenges a request, offering the cached login once
 * after each success report and otherwise asking an optional interactive fallback. EdenConnection
 * loads credentials through setCredentials and, after each response, calls setWasSuccessful with
 * whether the status was not 401. That call re-arms the cache; without it, a second challenge in a
 * row goes to the fallback or gets null, so wrong cached credentials are not retried endlessly.
 */
package de.evreza.eden.client;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class NonInteractiveAuthenticator extends Authenticator {

	private final static Logger logger = System.getLogger(NonInteractiveAuthenticator.class.getPackageName());

	private String cachedUser;
	private String cachedPass;
	/**
	 * One-shot flag: true means the cached pair may be offered at the next challenge.
	 */
	private boolean cacheSuccessful;

	private InteractiveAuthenticator interactiveAuth;

	//-------------------------------------------------------------------
	public NonInteractiveAuthenticator(InteractiveAuthenticator interactiveAuth) {
		this.interactiveAuth = interactiveAuth;
	}

	//-------------------------------------------------------------------
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		logger.log(Level.ERROR, "getPasswordAuthentication");
		if (cacheSuccessful) {
			// Cleared before returning, so a repeated challenge for the same request does not get
			// the same pair again.
			cacheSuccessful=false;
			return new PasswordAuthentication(cachedUser, cachedPass.toCharArray());
		} else {
			if (interactiveAuth!=null) {
				logger.log(Level.WARNING, "Cached credentials for {0} not successful - ask interactively", cachedUser);
				// Expects at least two entries, login then password; the answer replaces the cache
				// but leaves the flag false, so a later challenge asks again unless a non-401
				// response re-arms it.
				String[] credentials = interactiveAuth.requestCredentials();
				cachedUser = credentials[0];
				cachedPass = credentials[1];
				return new PasswordAuthentication(cachedUser, cachedPass.toCharArray());
			} else {
				logger.log(Level.ERROR, "Cached credentials for {0} not successful - but no interactive fallback configured", cachedUser);
				// Null tells the HTTP stack that no credentials are available, so the 401 response
				// reaches the caller.
				return null;
			}

		}
	}

	//-------------------------------------------------------------------
	public void setWasSuccessful(boolean successful) {
		this.cacheSuccessful = successful;
	}

	//-------------------------------------------------------------------
	public void setCredentials(String login, String pass) {
		this.cachedUser = login;
		this.cachedPass = pass;
		this.cacheSuccessful = true;
	}

	//-------------------------------------------------------------------
	public void setInteractiveFallback(InteractiveAuthenticator fallback) {
		this.interactiveAuth = fallback;
	}

}
