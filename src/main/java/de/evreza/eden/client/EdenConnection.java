/*
 * Wraps the HTTP API of one server at a host and port, building each URL from hostPort and tagging
 * requests with a User-Agent made from the application name, version, OS and language.
 * Authenticated calls go through one HttpClient that carries the NonInteractiveAuthenticator and a
 * cookie store shared by all instances. After each response, sendGET and the other authenticated
 * calls record whether the status was 401, so the authenticator knows whether its cached
 * credentials may be offered again. login must run before calls that need credentials or the
 * stored user name, because it loads them into the authenticator and rebuilds the client. Ping and
 * recovery calls use a fresh HttpClient with neither authenticator nor cookies, and JSON bodies
 * are mapped with Gson.
 */
package de.evreza.eden.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.evreza.core.RoleplayingSystem;
import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.api.EdenPingInfo;
import de.evreza.reality.BoughtItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EdenConnection {

	private static final String SCHEME = "http";
	private static final String API_PATH = "api";
	/**
	 * Named by the package, so it logs under the same name as NonInteractiveAuthenticator.
	 */
	private final static Logger logger = System.getLogger(EdenConnection.class.getPackageName());

	/**
	 * Static, so every EdenConnection and every client built here reads and writes one cookie
	 * store.
	 */
	private static CookieManager cookieManager = new CookieManager();

	private String hostPort;
	/**
	 * Set only by login and sent by verifyAccount as the login being verified; null until login
	 * runs.
	 */
	private String user;
	private String pass;
	/**
	 * The same instance survives every client rebuild, so credentials and its success flag persist
	 * across login calls.
	 */
	private NonInteractiveAuthenticator authenticator;
	private HttpClient client;
	private Gson gson;
	private String userAgent;

	//-------------------------------------------------------------------
	public EdenConnection(String host, String appName, String appVersion) {
		// Defaults to port 80, so hostPort becomes e.g. "myhost:80".
		this(host, 80, appName, appVersion);
	}

	//-------------------------------------------------------------------
	public EdenConnection(String host, int port, String appName, String appVersion) {
		// Runs on the shared manager each time an instance is built, accepting cookies from any
		// server.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		this.hostPort = host+":"+port;
		gson = new Gson();
		authenticator = new NonInteractiveAuthenticator(null);
		// For app "App" version "1.0" on Linux amd64 with English locale this yields
		// "App/1.0/Linux/amd64/en".
		userAgent = appName +"/" + appVersion
				+"/"+System.getProperty("os.name") +"/"+System.getProperty("os.arch")
				+"/"+Locale.getDefault().getLanguage();
		// Until login, the authenticator has no credentials, no fallback and its flag is false, so
		// a 401 challenge gets null from it.
		client = HttpClient.newBuilder().authenticator(authenticator).cookieHandler(cookieManager).build();

		// Seeds the shared store with a cookie named "session", filed under the URI of 127.0.0.1.
		HttpCookie cookie = new HttpCookie("session", "Hello");
		cookieManager.getCookieStore().add(URI.create("http://127.0.0.1"), cookie);
	}

	//-------------------------------------------------------------------
	public String getHostPort() {
		return hostPort;
	}

	//-------------------------------------------------------------------
	public String getBaseURL() {
		return String.format("http://%s/%s", hostPort, API_PATH);
	}

	//-------------------------------------------------------------------
	public NonInteractiveAuthenticator getAuthenticator() {
		return authenticator;
	}

	//-------------------------------------------------------------------
	public HttpClient getClient() {
		return client;
	}

	//-------------------------------------------------------------------
	/**
	 * Login username and password
	 */
	public void login(String user, String pass, InteractiveAuthenticator fallback) {
		// setCredentials also marks the cache successful, so the first challenge after login uses
		// these credentials without prompting the fallback.
		authenticator.setInteractiveFallback(fallback);
		authenticator.setCredentials(user, pass);
		this.user = user;
		// Later requests use the new client; a client obtained earlier through getClient keeps
		// referring to the previous one.
		client = HttpClient.newBuilder().authenticator(authenticator).cookieHandler(cookieManager).build();
		logger.log(Level.INFO, "Set login data for {0}", user);
	}

	//-------------------------------------------------------------------
	public EdenCharacterProvider getCharacterProvider() {
		// Returns a new provider on each call, bound to this connection.
		return new EdenCharacterProvider(this);
	}

	//-------------------------------------------------------------------
	public ShopClient getShopClient() {
		return new ShopClient(this);
	}

	//-------------------------------------------------------------------
	public HttpResponse<String> sendGET(URL url) throws IOException {
		try {
			HttpRequest request = HttpRequest.newBuilder(url.toURI())
					.header("User-Agent", userAgent)
					.GET()
					.build();

			// The client consults the authenticator only when the server answers 401 with a
			// challenge.
			HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());

			// Any non-401 status, even 404 or 500, re-arms the cached credentials for the next
			// challenge; a 401 leaves them disarmed, so the next challenge goes to the fallback or
			// gets null.
			authenticator.setWasSuccessful(resp.statusCode()!=HttpURLConnection.HTTP_UNAUTHORIZED);
			return resp;
		} catch (URISyntaxException | InterruptedException e) {
			e.printStackTrace();
			// Callers see only IOException, with the URI or interrupt failure as its cause.
			throw new IOException(e);
		}
	}

	/**
	 * Retrieve summary information about the server
	 * @return the ping information, or null if the server could not be contacted
	 */
	public EdenPingInfo getInfo() {
		// Not under /api, and sent with a fresh default client, so no credentials or shared
		// cookies are involved.
		String url_s = "http://"+hostPort+"/anon/ping";

		try {
			logger.log(Level.INFO,"Try contacting server at {0}", hostPort);
			logger.log(Level.INFO,"User Agent is {0}", userAgent);
			HttpRequest request = HttpRequest.newBuilder(new URI(url_s))
					.header("User-Agent", userAgent)
					.GET()
					.build();
			HttpResponse<String> response = HttpClient.newBuilder()
					.build()
					.send(request, HttpResponse.BodyHandlers.ofString());
			int code = response.statusCode();
			// Any status of 400 or more yields null, just as a network failure does; the optional
			// "Reason" header is only logged.
			if (code>=400) {
				String reason = response.headers().firstValue("Reason").isPresent()?response.headers().firstValue("Reason").get():null;
				logger.log(Level.ERROR,"Failed contacting server at {0}: {1}  / reason={2}", url_s, code, reason);
				return null;
			}
			// Every status below 400 reaches the parser, redirects included, because a default
			// client does not follow them.
			return gson.fromJson(response.body(), EdenPingInfo.class);
		} catch (IOException | InterruptedException | URISyntaxException e) {
			logger.log(Level.ERROR,"Failed contacting server {0}: {1}", hostPort, e);
			return null;
		}
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo getAccountInfo() throws EdenAPIException {
		try {
			String url_s = "http://"+hostPort+"/api/account";
			logger.log(Level.DEBUG,"Contact "+url_s);

			// Goes through sendGET, so the authenticator's flag is updated from this response.
			HttpResponse<String> response = sendGET(new URL(url_s));
			int code = response.statusCode();
			if (code>=400) {
				logger.log(Level.WARNING,"Failed contacting server at {0}: {1} - {2}", url_s, code, response);
				// Both 4xx and 5xx become EdenAPIException carrying the status code.
				throw new EdenAPIException(code, "Received HTTP code "+code+" when accessing contact URL");
			}
			logger.log(Level.DEBUG, "Convert from JSON: "+response.body());
			EdenAccountInfo pdu = gson.fromJson(response.body(), EdenAccountInfo.class);
			logger.log(Level.INFO, "AccountInfo received successfully: "+pdu.getFirstName());
			return pdu;
		} catch (EdenAPIException e) {
			// Pass this one on
			throw e;
		} catch (IOException e) {
			logger.log(Level.WARNING,"Failed contacting server: ", e);
			// HttpClient gives up after repeated 401 challenges with an IOException whose message
			// contains this phrase. It is reported as a 401 EdenAPIException so callers can tell
			// rejected credentials from an unreachable server, which gives null.
			if (e.getMessage()!=null && e.getMessage().contains("too many authentication attempts")) {
				throw new EdenAPIException(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage());
			}
			return null;
		}
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo createAccount(String login, String email, String pass, String first, String last, Locale lang) throws EdenAPIException {
		// The password is sent in the JSON body through setSecret.
		EdenAccountInfo info = new EdenAccountInfo()
				.setLogin(login)
				.setEmail(email)
				.setSecret(pass)
				.setFirstName(first)
				.setLastName(last)
				.setLocale(lang)
				;

		String url_s = "http://"+hostPort+"/anon/account";
		try {
			String json= gson.toJson(info);
			// POST with a 3-second timeout on the shared client; unlike sendGET, this path does
			// not update the authenticator's flag.
			HttpRequest request = HttpRequest.newBuilder(new URI(url_s))
					.header("Content-Type", "application/json;charset=UTF-8")
					.header("User-Agent", userAgent)
					.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
					.timeout(Duration.ofSeconds(3))
					.build();
			logger.log(Level.INFO,"PUT "+url_s);
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			int code = response.statusCode();
			if (code>=400) {
				String reason = response.headers().firstValue("Reason").isPresent()?response.headers().firstValue("Reason").get():null;
				logger.log(Level.ERROR,"Failed creating account: {0}  / reason={1}", code, reason);
				// reason is null when the server sends no "Reason" header.
				throw new EdenAPIException(code, reason);
			}
			EdenAccountInfo pdu = gson.fromJson(response.body(), EdenAccountInfo.class);
			logger.log(Level.ERROR, "Received "+pdu);
			return pdu;
		} catch (IOException | InterruptedException | URISyntaxException e) {
			// A status-code exception that lands in this catch is rethrown as is, keeping the
			// server's code and reason instead of wrapping it again.
			if (e instanceof EdenAPIException) {
				throw (EdenAPIException)e;
			}
			logger.log(Level.ERROR,"Failed contacting server: "+e);
			throw new EdenAPIException(e);
		}
	}

	//-------------------------------------------------------------------
	public List<BoughtItem> getContentPacks(RoleplayingSystem rules) {
		try {
			// Uses HttpURLConnection rather than the HttpClient and sits outside /api; rules is
			// inserted through its toString.
			URL url = new URL("http://"+hostPort+"/account/license?rules="+rules);
			logger.log(Level.DEBUG,"Contact "+url);

			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.addRequestProperty("User-Agent", userAgent);
			con.setRequestMethod("GET");
			con.setReadTimeout(5000);
			// The authenticator is attached per connection here, because this path does not use
			// the client.
			con.setAuthenticator(authenticator);

			int code = con.getResponseCode();
			// Same flag bookkeeping as sendGET, so a 401 here also disarms the cached credentials.
			authenticator.setWasSuccessful(code!=HttpURLConnection.HTTP_UNAUTHORIZED);
			if (code>=400) {
				logger.log(Level.WARNING,"Failed contacting server at "+url+": "+con.getResponseCode()+" "+con.getResponseMessage());
				// Error statuses and network failures both yield an empty list, so callers never
				// receive null from these branches.
				return new ArrayList<BoughtItem>();
			}
			try (InputStreamReader reader = new InputStreamReader(con.getInputStream())) {
				// The TypeToken keeps the element type, so Gson builds BoughtItem objects rather
				// than generic maps.
				return gson.fromJson(reader, new TypeToken<ArrayList<BoughtItem>>(){}.getType());
			}
		} catch (IOException e) {
			logger.log(Level.WARNING,"Failed contacting server: "+e);
			return new ArrayList<BoughtItem>();
		}
	}

	//-------------------------------------------------------------------
	public void useActivationKey(UUID key) {
		// A UUID prints as hex digits and hyphens only, so the query needs no encoding.
		String url_s = "http://"+hostPort+"/api/account/activate?key="+key;
		try {
			HttpResponse<String> response = sendGET(new URL(url_s));
			int code = response.statusCode();
			if (code>=400) {
				String reason = response.headers().firstValue("Reason").orElse(null);
				logger.log(Level.WARNING,"Failed activating key {0}: {1}  / reason={2}", key, code, reason);
				// Failures are only logged; the caller cannot tell a rejected key from an
				// activated one.
				return;
			}
			logger.log(Level.INFO, "Activated key {0}", key);
		} catch (IOException e) {
			logger.log(Level.WARNING,"Failed contacting server: ", e);
		}
	}

	//-------------------------------------------------------------------
	public void requestAccountVerification() throws EdenAPIException {
		// A GET here starts verification; verifyAccount later PUTs the code to this same path.
		String url_s = "http://"+hostPort+"/api/account/verify";

		try {
			logger.log(Level.INFO,"initiated verification with  "+client.authenticator());
			HttpResponse<String> response = sendGET(new URL(url_s));
			int code = response.statusCode();
			if (code>=400) {
				logger.log(Level.WARNING,"Failed contacting server at {0}: {1} - {2}", url_s, code, response);
				throw new EdenAPIException(code, "Received HTTP code "+code+" when accessing contact URL");
			}
			return;
		} catch (EdenAPIException e) {
			// Pass this one on
			throw e;
		} catch (IOException e) {
			logger.log(Level.WARNING,"Failed contacting server: ", e);
			// Unlike getAccountInfo, a network failure here throws instead of returning null.
			throw new EdenAPIException(e);
		}
	}

	//-------------------------------------------------------------------
	public void verifyAccount(String vcode) throws EdenAPIException {
		logger.log(Level.DEBUG,"ENTER verifyAccount");
		// Uses the login stored by login; if login never ran, the login sent is null.
		EdenAccountInfo info = new EdenAccountInfo()
				.setLogin(user)
				.setVerificationCode(vcode)
				;

		String url_s = "http://"+hostPort+"/api/account/verify";
		try {
			String json= gson.toJson(info);
			HttpRequest request = HttpRequest.newBuilder(new URI(url_s))
					.header("Content-Type", "application/json;charset=UTF-8")
					.header("User-Agent", userAgent)
					.PUT(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
					.timeout(Duration.ofSeconds(3))
					.build();
			logger.log(Level.INFO, "verify with  "+client.authenticator());
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// This request bypasses sendGET, so it updates the authenticator's flag itself.
			authenticator.setWasSuccessful(response.statusCode()!=HttpURLConnection.HTTP_UNAUTHORIZED);

			int code = response.statusCode();
			if (code>=400) {
				String reason = response.headers().firstValue("Reason").isPresent()?response.headers().firstValue("Reason").get():null;
				logger.log(Level.ERROR,"Failed verifying account: {0}  / reason={1}", code, reason);
				if (reason==null)
					reason = "Verification failed. Server replied with "+code;
				throw new EdenAPIException(code, reason);
			}
			logger.log(Level.INFO, "Successfully verified");
		} catch (IOException | InterruptedException | URISyntaxException e) {
			if (e instanceof EdenAPIException) {
				throw (EdenAPIException)e;
			}
			logger.log(Level.ERROR,"Failed contacting server: "+e);
			throw new EdenAPIException(e);
		} finally {
			// Runs on success and on every exception path alike.
			logger.log(Level.DEBUG,"LEAVE verifyAccount");
		}
	}

	//-------------------------------------------------------------------
	/**
	 * Request recovery of an account.
	 * @return the response body, or "Failed" if the server did not reply with 200
	 */
	public String accountRecover(String user) throws EdenAPIException {
		// String.valueOf turns a null user into "null"; the value is form-encoded, so "a b"
		// becomes "a+b".
		String url_s = "http://"+hostPort+"/api/account/recover?player="+URLEncoder.encode(String.valueOf(user), StandardCharsets.UTF_8);
		try {
			HttpRequest request = HttpRequest.newBuilder(new URI(url_s))
					.header("Content-Type", "application/json;charset=UTF-8")
					.header("User-Agent", userAgent)
					.GET()
					.timeout(Duration.ofSeconds(5))
					.build();
			logger.log(Level.INFO,"recover account for {0}" ,user);
			// A fresh default client sends neither the authenticator's credentials nor the shared
			// cookies.
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			int code = response.statusCode();
			// Only exactly 200 returns the body; any other code, 204 included, gives "Failed".
			if (code!=HttpURLConnection.HTTP_OK) {
				return "Failed";
			}
			return response.body();
		} catch (IOException | InterruptedException | URISyntaxException e) {
			if (e instanceof EdenAPIException) {
				throw (EdenAPIException)e;
			}
			logger.log(Level.ERROR,"Failed contacting server: "+e);
			throw new EdenAPIException(e);
		}
	}

	//-------------------------------------------------------------------
	public boolean accountRecoverConfirm(String user, String vcode, String password) throws EdenAPIException {
		// Carries the login, the received code and the new password as secret.
		EdenAccountInfo info = new EdenAccountInfo()
				.setLogin(user)
				.setVerificationCode(vcode)
				.setSecret(password)
				;

		String url_s = "http://"+hostPort+"/api/account/recover";
		try {
			String json= gson.toJson(info);
			HttpRequest request = HttpRequest.newBuilder(new URI(url_s))
					.header("Content-Type", "application/json;charset=UTF-8")
					.header("User-Agent", userAgent)
					.PUT(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
					.timeout(Duration.ofSeconds(5))
					.build();
			logger.log(Level.INFO,"recover account confirm for {0}" ,user);
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			int code = response.statusCode();
			// Any status other than 200 gives false; only network and URI failures throw.
			if (code!=HttpURLConnection.HTTP_OK) {
				return false;
			}
			return true;
		} catch (IOException | InterruptedException | URISyntaxException e) {
			if (e instanceof EdenAPIException) {
				throw (EdenAPIException)e;
			}
			logger.log(Level.ERROR,"Failed contacting server: "+e);
			throw new EdenAPIException(e);
		}
	}


}
