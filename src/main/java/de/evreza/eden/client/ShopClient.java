/*
 * Stores the EdenConnection passed to its constructor in a private field.
 */
package de.evreza.eden.client;

public class ShopClient {

	private EdenConnection connection;

	//-------------------------------------------------------------------
	public ShopClient(EdenConnection connection) {
		this.connection = connection;
	}

}
