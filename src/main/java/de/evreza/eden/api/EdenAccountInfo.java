/*
 * Holds an account's login, e-mail, password, names, locale and verification code. Every setter
 * returns the same object so calls can be chained, and only the first name can be read back.
 */
package de.evreza.eden.api;

import java.util.Locale;

/**
 * An account as sent to and read from the server
 */
public class EdenAccountInfo {

	private String login;
	private String email;
	/**
	 * The password. The test server compares it with the Basic login and removes it from every
	 * account it sends back.
	 */
	private String secret;
	private String firstName;
	private String lastName;
	private Locale locale;
	/**
	 * The test server reads a property of this name from request bodies to check a mailed code
	 * during verification or recovery.
	 */
	private String verificationCode;

	//-------------------------------------------------------------------
	public EdenAccountInfo setLogin(String login) {
		this.login = login;
		return this;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo setEmail(String email) {
		this.email = email;
		return this;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo setSecret(String secret) {
		this.secret = secret;
		return this;
	}

	//-------------------------------------------------------------------
	public String getFirstName() {
		return firstName;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo setLocale(Locale locale) {
		this.locale = locale;
		return this;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
		return this;
	}

}
