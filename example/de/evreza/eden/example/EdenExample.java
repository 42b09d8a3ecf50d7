/*
 * Connects to the host and port given as the first two arguments and prints the server summary. It
 * then creates an account from the third and fourth arguments, logs in with them, and prints the
 * first name and the fantasy content packs.
 */
package de.evreza.eden.example;

import de.evreza.core.RoleplayingSystem;
import de.evreza.eden.api.EdenPingInfo;
import de.evreza.eden.client.EdenConnection;

import java.util.Locale;

/**
 * Uses the library as a caller would. Arguments: host port login password
 */
public class EdenExample {

	//-------------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		EdenConnection con = new EdenConnection(args[0], Integer.parseInt(args[1]), "EdenExample", "1.0");
		EdenPingInfo ping = con.getInfo();
		System.out.println("Server "+ping.getVersion()+" holds "+ping.getAccounts()+" accounts");
		con.createAccount(args[2], args[2]+"@example.org", args[3], "Ada", "Example", Locale.ENGLISH);
		// A null fallback means a refused login gets no second try, and the tests show
		// getAccountInfo then returns null.
		con.login(args[2], args[3], null);
		System.out.println("Account of "+con.getAccountInfo().getFirstName());
		System.out.println("Content packs: "+con.getContentPacks(RoleplayingSystem.FANTASY));
	}

}
