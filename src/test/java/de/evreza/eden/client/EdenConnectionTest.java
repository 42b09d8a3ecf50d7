/*
 * Tests EdenConnection against an in-process AccountServer that is started once on a free port for
 * all tests and stopped after them. Accounts persist in that shared server across tests, so each
 * test uses its own login; creating a login twice is refused with 409. Helpers create accounts,
 * log in, and read the newest mailed code from the server's said list. nowhere() gives a
 * connection to a port with no listener.
 */
package de.evreza.eden.client;

import static org.junit.jupiter.api.Assertions.*;

import de.evreza.core.RoleplayingSystem;
import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.stub.AccountServer;
import de.evreza.reality.BoughtItem;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EdenConnectionTest {

	private static AccountServer server;

	//-------------------------------------------------------------------
	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, and getPort() reports the one taken.
		server = new AccountServer(0);
	}

	//-------------------------------------------------------------------
	@AfterAll
	static void stop() {
		server.stop();
	}

	//-------------------------------------------------------------------
	private static EdenConnection connect() {
		return new EdenConnection("localhost", server.getPort(), "test", "1.0");
	}

	//-------------------------------------------------------------------
	private static EdenAccountInfo create(String login) throws EdenAPIException {
		// Uses a fresh connection that is not logged in. The password is always pw and the first
		// name is "First " plus the login, which the assertions check.
		return connect().createAccount(login, login+"@example.org", "pw", "First "+login, "Last", Locale.GERMAN);
	}

	//-------------------------------------------------------------------
	/** A new account, logged in */
	private static EdenConnection account(String login) throws EdenAPIException {
		create(login);
		EdenConnection con = connect();
		con.login(login, "pw", null);
		return con;
	}

	//-------------------------------------------------------------------
	private static String mailedCode() {
		// Takes the newest printed line, so it must follow straight after the request that mailed.
		// The code is the text after the last space, e.g. "... is 004217" gives "004217".
		String line = server.said.get(server.said.size()-1);
		return line.substring(line.lastIndexOf(' ')+1);
	}

	//-------------------------------------------------------------------
	/** A connection to a port where no server listens */
	private static EdenConnection nowhere() throws IOException {
		// The socket closes when the try ends, so the returned connection points at a port that
		// was just free and now has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return new EdenConnection("localhost", socket.getLocalPort(), "test", "1.0");
		}
	}

	//-------------------------------------------------------------------
	@Test
	void pingGivesSummaryOrNullWithoutServer() throws IOException {
		assertNotNull(connect().getInfo().getVersion());
		// Without a server, getInfo returns null rather than throwing.
		assertNull(nowhere().getInfo());
	}

	//-------------------------------------------------------------------
	@Test
	void createAccountRefusesLoginInUseAndEmptyLogin() throws EdenAPIException {
		assertEquals("First carl", create("carl").getFirstName());
		EdenAPIException inUse = assertThrows(EdenAPIException.class, () -> create("carl"));
		assertEquals(409, inUse.getCode());
		assertEquals("Login in use", inUse.getMessage());
		// An empty login is refused with 400, not treated as a duplicate.
		assertEquals(400, assertThrows(EdenAPIException.class, () -> create("")).getCode());
	}

	//-------------------------------------------------------------------
	@Test
	void loginReadsAccountAndAsksFallbackOnWrongPassword() throws IOException {
		assertEquals("First lena", account("lena").getAccountInfo().getFirstName());
		EdenConnection con = connect();
		// After the wrong password is refused, the fallback supplies another login and password,
		// and the connection then holds the account.
		con.login("lena", "wrong", () -> new String[] {"lena", "pw"});
		assertEquals("First lena", con.getAccountInfo().getFirstName());
		EdenConnection without = connect();
		// With no fallback, a refused login throws nothing and leaves no account info; an
		// unreachable server gives the same result.
		without.login("lena", "wrong", null);
		assertNull(without.getAccountInfo());
		EdenConnection unreachable = nowhere();
		unreachable.login("lena", "pw", null);
		assertNull(unreachable.getAccountInfo());
	}

	//-------------------------------------------------------------------
	@Test
	void verifyAccountWithMailedCodeThenReadIt() throws EdenAPIException {
		account("vera").requestAccountVerification();
		String code = mailedCode();
		EdenConnection con = connect();
		con.login("vera", "pw", null);
		// A wrong code throws but does not use up the mailed one, because the server removes a
		// code only when it matches.
		assertThrows(EdenAPIException.class, () -> con.verifyAccount("wrong"));
		con.verifyAccount(code);
		assertEquals("First vera", con.getAccountInfo().getFirstName());
	}

	//-------------------------------------------------------------------
	@Test
	void recoverWithMailedCodeSetsNewPassword() throws EdenAPIException {
		create("rita");
		EdenConnection con = connect();
		assertEquals("Recovery code mailed", con.accountRecover("rita"));
		String code = mailedCode();
		// accountRecoverConfirm reports a wrong code as false instead of throwing, and the right
		// code still works after it.
		assertFalse(con.accountRecoverConfirm("rita", "wrong", "new"));
		assertTrue(con.accountRecoverConfirm("rita", code, "new"));
		con.login("rita", "new", null);
		assertEquals("First rita", con.getAccountInfo().getFirstName());
	}

	//-------------------------------------------------------------------
	@Test
	void contentPacksAreTheBoughtOnesForTheRules() throws EdenAPIException {
		EdenConnection con = account("pia");
		assertTrue(con.getContentPacks(RoleplayingSystem.FANTASY).isEmpty());
		// buy puts the pack straight into the server's store, with no shop call.
		server.buy("pia", "pack-1", RoleplayingSystem.FANTASY);
		List<BoughtItem> packs = con.getContentPacks(RoleplayingSystem.FANTASY);
		assertEquals(1, packs.size());
		assertEquals("pack-1", packs.get(0).getId());
		assertEquals(RoleplayingSystem.FANTASY, packs.get(0).getRules());
		// Packs are filtered by rule set, so the SCIFI list stays empty.
		assertTrue(con.getContentPacks(RoleplayingSystem.SCIFI).isEmpty());
		// the login still holds for the next call
		assertEquals("First pia", con.getAccountInfo().getFirstName());
	}

	//-------------------------------------------------------------------
	@Test
	void activationKeyReachesServerAndIsRefused() throws EdenAPIException {
		UUID key = UUID.randomUUID();
		account("kai").useActivationKey(key);
		// Every key is refused, but the server records it, so this line proves the key and login
		// reached it.
		assertTrue(server.said.contains("Refused activation key "+key+" for kai"));
	}

}
