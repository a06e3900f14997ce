// Stand-in for the spelling game's server (its PHP scripts under /QuizAPI/): a small HTTP server in
// plain Java that keeps accounts in memory and answers from what it has been sent.
// Start it alone with: java -cp stubs/target/classes gameserver.GameServer 18511
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

	/** An account as URL_REGISTER creates it. */
	static class Account {
		int id;
		String name, email, password;
	}

	/** A question of the word list. */
	static class Word {
		String id, language, spelling, pron, mean, hint;
	}

	/** The app's current version, as the login reply tells it (the app offers an update when it is newer). */
	public volatile String versionName = "1.0";
	public volatile int versionCode = 1;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final List<Word> words = new ArrayList<Word>();
	private final HttpServer server;

	public GameServer(int port) throws IOException {
		readWords();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/QuizAPI/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Starts a stand-in on the port unless something answers there already; returns the new one or null. */
	public static GameServer startIfNone(int port) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return null;
		} catch (IOException none) {
			return new GameServer(port);
		}
	}

	public static void main(String[] args) throws IOException {
		GameServer s = new GameServer(Integer.parseInt(args[0]));
		if (args.length > 2) {
			s.versionName = args[1];
			s.versionCode = Integer.parseInt(args[2]);
		}
		System.out.println("Game server stand-in at http://127.0.0.1:" + s.getPort() + "/QuizAPI/");
	}

	private void readWords() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				GameServer.class.getResourceAsStream("words.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			Word w = new Word();
			w.id = Integer.toString(words.size() + 1);
			w.language = f[0];
			w.spelling = f[1];
			w.pron = f[2];
			w.mean = f[3];
			w.hint = f[4];
			words.add(w);
		}
		in.close();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		Object reply;
		synchronized (this) {
			reply = answer(script, form);
		}
		byte[] body = (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (reply instanceof String ? "text/plain" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The reply to one script: a String is sent as plain text, anything else as JSON. */
	public Object answer(String script, Map<String, String> f) {
		switch (script) {
		case "Register":
			return register(f.get("email"), f.get("password"), f.get("displayname"));
		case "Login":
			return login(f.get("email"), f.get("password"));
		default:
			return "Unknown script: " + script;
		}
	}

	String register(String email, String password, String name) {
		if (isEmpty(email) || isEmpty(password) || isEmpty(name)) return "Name, e-mail and password are needed";
		if (accounts.containsKey(email.toLowerCase())) return "This e-mail is already registered";
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.email = email;
		a.name = name;
		a.password = password;
		accounts.put(email.toLowerCase(), a);
		return "SUCCESS";
	}

	Object login(String email, String password) {
		Account a = isEmpty(email) ? null : accounts.get(email.toLowerCase());
		if (a == null) return error("No account for this e-mail");
		if (!a.password.equals(password)) return error("Wrong password");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("UserID", a.id);
		m.put("Name", a.name);
		m.put("Email", a.email);
		m.put("VersionName", versionName);
		m.put("VersionCode", versionCode);
		m.put("TotalQue", countWords("GU"));
		m.put("TotalQueHindi", countWords("HI"));
		m.put("Players", accounts.size());
		m.put("Played", 0);
		return m;
	}

	int countWords(String language) {
		int n = 0;
		for (Word w : words) if (w.language.equals(language)) n++;
		return n;
	}

	static Map<String, Object> error(String message) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("Error", message);
		return m;
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The form as the app sends it: urlencoded, with HttpClient's default charset ISO-8859-1. */
	static Map<String, String> parseForm(String body) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return m;
	}
}
