/*
 * Callback that supplies fresh credentials as login then password in an array.
 */
package de.evreza.eden.client;

public interface InteractiveAuthenticator {

	public String[] requestCredentials();

}
