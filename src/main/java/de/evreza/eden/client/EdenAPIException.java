/*
 * Reports a failed server call as an IOException. When the server answered, it carries the HTTP
 * code and reason; when the server could not be reached, it wraps the cause and keeps code 0.
 */
package de.evreza.eden.client;

import java.io.IOException;

public class EdenAPIException extends IOException {

	private static final long serialVersionUID = 1L;

	private int code;

	//-------------------------------------------------------------------
	public EdenAPIException(int code, String reason) {
		super(reason);
		this.code = code;
	}

	//-------------------------------------------------------------------
	public EdenAPIException(Exception cause) {
		super(cause);
	}

	//-------------------------------------------------------------------
	/**
	 * @return the HTTP code the server replied with, or 0 if it could not be contacted
	 */
	public int getCode() {
		return code;
	}

}
