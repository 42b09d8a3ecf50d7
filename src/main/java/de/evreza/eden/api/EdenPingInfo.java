/*
 * A read-only ping summary with the server's version text and account count, matching the version
 * and accounts properties the test server sends.
 */
package de.evreza.eden.api;

/**
 * Summary information about the server
 */
public class EdenPingInfo {

	private String version;
	private int accounts;

	//-------------------------------------------------------------------
	public String getVersion() {
		return version;
	}

	//-------------------------------------------------------------------
	public int getAccounts() {
		return accounts;
	}

}
