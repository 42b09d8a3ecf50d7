/*
 * Stand-in for the Eden account server, which can't be had here. It keeps its accounts in memory and
 * serves the paths that EdenConnection calls. It has no mail: what it mails, it prints on standard
 * output and keeps in said. It stands in for the shop too and answers unpaid: only buy(), called by a
 * test, adds a content pack. For the licence server it stands in for, it refuses every activation key.
 */
package de.evreza.eden.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.evreza.core.RoleplayingSystem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountServer {

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, JsonArray> bought = new ConcurrentHashMap<>();
	/** Every line the server printed: its mails and refused keys */
	public final List<String> said = new CopyOnWriteArrayList<>();

	//-------------------------------------------------------------------
	public static void main(String[] args) throws IOException {
		AccountServer server = new AccountServer(Integer.parseInt(args[0]));
		System.out.println("Account server stand-in listening on localhost:"+server.getPort());
	}

	//-------------------------------------------------------------------
	public AccountServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	//-------------------------------------------------------------------
	public int getPort() {
		return server.getAddress().getPort();
	}

	//-------------------------------------------------------------------
	public void stop() {
		server.stop(0);
	}

	//-------------------------------------------------------------------
	/**
	 * What the shop would do after a payment: the account owns the content pack
	 */
	public void buy(String login, String id, RoleplayingSystem rules) {
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("rules", rules.name());
		bought.computeIfAbsent(login, l -> new JsonArray()).add(item);
	}

	//-------------------------------------------------------------------
	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String query = x.getRequestURI().getQuery();
		String param = (query==null) ? "" : query.substring(query.indexOf('=')+1);
		JsonObject in = gson.fromJson(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
		String login = text(in, "login");
		switch (x.getRequestMethod()+" "+path) {
		case "GET /anon/ping":
			JsonObject ping = new JsonObject();
			ping.addProperty("version", "stand-in 1.0");
			ping.addProperty("accounts", accounts.size());
			answer(x, 200, ping);
			return;
		case "POST /anon/account":
			if (login.isEmpty() || text(in, "secret").isEmpty())
				refuse(x, 400, "Login and password are required");
			else if (accounts.putIfAbsent(login, in)!=null)
				refuse(x, 409, "Login in use");
			else
				answer(x, 200, shown(in));
			return;
		case "GET /api/account/recover":
			if (!accounts.containsKey(param)) {
				refuse(x, 404, "Unknown account");
			} else {
				mail(param, path);
				answer(x, 200, "Recovery code mailed");
			}
			return;
		case "PUT /api/account/recover":
			if (!codes.remove(path+" "+login, text(in, "verificationCode"))) {
				refuse(x, 403, "Wrong code");
			} else {
				accounts.get(login).addProperty("secret", text(in, "secret"));
				answer(x, 200, "Password changed");
			}
			return;
		}

		// Everything else is for a logged-in account
		JsonObject account = authenticate(x);
		if (account==null)
			return;
		String user = text(account, "login");
		switch (x.getRequestMethod()+" "+path) {
		case "GET /api/account":
			answer(x, 200, shown(account));
			break;
		case "GET /api/account/verify":
			mail(user, path);
			answer(x, 200, "Verification code mailed");
			break;
		case "PUT /api/account/verify":
			if (!user.equals(login) || !codes.remove(path+" "+user, text(in, "verificationCode"))) {
				refuse(x, 403, "Wrong login or code");
			} else {
				account.addProperty("verified", true);
				answer(x, 200, "Verified");
			}
			break;
		case "GET /api/account/activate":
			say("Refused activation key "+param+" for "+user);
			refuse(x, 403, "Activation key refused");
			break;
		case "GET /account/license":
			JsonArray packs = new JsonArray();
			for (JsonElement item : bought.getOrDefault(user, new JsonArray()))
				if (text(item.getAsJsonObject(), "rules").equals(param))
					packs.add(item);
			answer(x, 200, packs);
			break;
		default:
			refuse(x, 404, "Not found");
		}
	}

	//-------------------------------------------------------------------
	/**
	 * @return the account of the Basic login, or null after answering 401
	 */
	private JsonObject authenticate(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth!=null && auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			JsonObject account = accounts.get(pair[0]);
			if (account!=null && pair.length==2 && pair[1].equals(text(account, "secret")))
				return account;
		}
		x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"eden\"");
		refuse(x, 401, "Login required");
		return null;
	}

	//-------------------------------------------------------------------
	private void mail(String login, String path) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(path+" "+login, code);
		say("Mail to "+login+": your code for "+path+" is "+code);
	}

	//-------------------------------------------------------------------
	private void say(String line) {
		System.out.println(line);
		said.add(line);
	}

	//-------------------------------------------------------------------
	private static String text(JsonObject json, String name) {
		JsonElement value = (json==null) ? null : json.get(name);
		return (value==null) ? "" : value.getAsString();
	}

	//-------------------------------------------------------------------
	private static JsonObject shown(JsonObject account) {
		JsonObject copy = account.deepCopy();
		copy.remove("secret");
		return copy;
	}

	//-------------------------------------------------------------------
	private void refuse(HttpExchange x, int code, String reason) throws IOException {
		x.getResponseHeaders().set("Reason", reason);
		answer(x, code, reason);
	}

	//-------------------------------------------------------------------
	private void answer(HttpExchange x, int code, Object body) throws IOException {
		byte[] bytes = ((body instanceof String) ? (String)body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

}
