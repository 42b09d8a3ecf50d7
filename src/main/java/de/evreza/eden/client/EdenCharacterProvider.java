/*
 * Keeps the EdenConnection given to its constructor in a private field.
 */
package de.evreza.eden.client;

public class EdenCharacterProvider {

	private EdenConnection connection;

	//-------------------------------------------------------------------
	public EdenCharacterProvider(EdenConnection connection) {
		this.connection = connection;
	}

}
