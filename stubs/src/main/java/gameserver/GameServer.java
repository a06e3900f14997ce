// Stand-in for the spelling game's server (its PHP scripts under /QuizAPI/): a small HTTP server in
// plain Java that keeps accounts, question results and games in memory and answers every URL of the
// game from what it has been sent.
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
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {

	/** An account as URL_REGISTER creates it. */
	static class Account {
		int id;
		String name, email, password;
	}

	/** A question of the word list, with the results URL_SUBMIT_STATES[_HINDI] recorded for it. */
	static class Word {
		String id, language, spelling, pron, mean, hint;
		int asked, success;
	}

	/** A game as URL_SUBMIT_SCORE records it. */
	static class Game {
		String email, name, gametype;
		int userid, score, rightAns;
		long time;
	}

	/** One player's totals over a set of games. */
	static class Totals {
		String email, name;
		int highScore, games, totScore, rightAns;

		int average() {
			return games == 0 ? 0 : totScore / games;
		}

		double success() {
			return games == 0 ? 0 : Math.round(rightAns * 1000.0 / (games * 5)) / 10.0;
		}
	}

	/** The app's current version, as the login reply tells it (the app offers an update when it is newer). */
	public volatile String versionName = "1.0";
	public volatile int versionCode = 1;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final List<Word> words = new ArrayList<Word>();
	final List<Game> games = new ArrayList<Game>();
	private final Random random = new Random();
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
		Object reply = answer(script, form);
		byte[] body = (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (reply instanceof String ? "text/plain" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The reply to one script: a String is sent as plain text, anything else as JSON. */
	public synchronized Object answer(String script, Map<String, String> f) {
		switch (script) {
		case "Register":
			return register(f.get("email"), f.get("password"), f.get("displayname"));
		case "Login":
			return login(f.get("email"), f.get("password"));
		case "QueGuj":
			return questions("GU");
		case "QueHindi":
			return questions("HI");
		case "SubmitStates":
			return submitState("GU", f.get("ID1"), f.get("Result1"));
		case "SubmitStatesHindi":
			return submitState("HI", f.get("ID1"), f.get("Result1"));
		case "SubmitScore":
			return submitScore(f);
		case "LbDay":
			return leaderboard(LocalDate.now());
		case "LbWeek":
			return leaderboard(LocalDate.now().with(DayOfWeek.MONDAY));
		case "LbMonth":
			return leaderboard(LocalDate.now().withDayOfMonth(1));
		case "LbAll":
			return leaderboard(null);
		case "RecHS":
			return record(f.get("email"), BY_HIGHSCORE);
		case "RecTS":
			return record(f.get("email"), BY_TOTAL_SCORE);
		case "RecTG":
			return record(f.get("email"), BY_GAMES);
		case "RecAS":
			return record(f.get("email"), BY_AVERAGE);
		case "Performance":
			return performance(f.get("email"));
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
		m.put("Played", totals(a.email, null).games);
		return m;
	}

	/** Every question of the language (at least five), shuffled, with what was recorded for it. */
	Object questions(String language) {
		List<Object> list = new ArrayList<Object>();
		for (Word w : words) {
			if (!w.language.equals(language)) continue;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("Spelling", w.spelling);
			m.put("Pron", w.pron);
			m.put("Mean", w.mean);
			m.put("ID", w.id);
			m.put("Hint", w.hint);
			m.put("Asked", w.asked);
			m.put("Success", w.success);
			m.put("Success_Rate", (w.asked == 0 ? 0 : w.success * 100 / w.asked) + "%");
			list.add(m);
		}
		Collections.shuffle(list, random);
		return map("Spellings", list);
	}

	String submitState(String language, String id, String result) {
		for (Word w : words) {
			if (w.language.equals(language) && w.id.equals(id)) {
				w.asked++;
				if ("1".equals(result)) w.success++;
				return "OK";
			}
		}
		return "Unknown question: " + id;
	}

	Object submitScore(Map<String, String> f) {
		Game g = new Game();
		try {
			g.userid = Integer.parseInt(f.get("userid"));
			g.score = Integer.parseInt(f.get("score"));
			g.rightAns = Integer.parseInt(f.get("right_ans"));
		} catch (NumberFormatException e) {
			return "Bad number: " + e.getMessage();
		}
		g.email = f.get("email");
		g.name = f.get("username");
		g.gametype = f.get("gametype");
		g.time = System.currentTimeMillis();
		if (isEmpty(g.email)) return "Missing e-mail";
		games.add(g);
		Map<String, Object> m = playerReply(g.email, BY_HIGHSCORE);
		m.put("Ranking", rows(ranked(null, BY_HIGHSCORE)));
		return m;
	}

	/** The players ranked by high score over the games since the day given (all games with null). */
	Object leaderboard(LocalDate since) {
		return map("Statistics", rows(ranked(since, BY_HIGHSCORE)));
	}

	/** The player's own figures and rank, and the top 100 in that order. */
	Object record(String email, Comparator<Totals> order) {
		Map<String, Object> m = playerReply(email, order);
		m.put("Ranking", rows(ranked(null, order)));
		return m;
	}

	/** The player's figures and one row per game: its score and the average up to it. */
	Object performance(String email) {
		Map<String, Object> m = playerReply(email, BY_HIGHSCORE);
		List<Object> data = new ArrayList<Object>();
		int n = 0, sum = 0;
		for (Game g : games) {
			if (!g.email.equalsIgnoreCase(String.valueOf(email))) continue;
			n++;
			sum += g.score;
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("Score", g.score);
			row.put("TotGame", n);
			row.put("Average", sum / n);
			data.add(row);
		}
		m.put("ScoreData", data);
		return m;
	}

	static final Comparator<Totals> BY_HIGHSCORE = Comparator.comparingInt((Totals t) -> -t.highScore);
	static final Comparator<Totals> BY_TOTAL_SCORE = Comparator.comparingInt((Totals t) -> -t.totScore);
	static final Comparator<Totals> BY_GAMES = Comparator.comparingInt((Totals t) -> -t.games);
	static final Comparator<Totals> BY_AVERAGE = Comparator.comparingInt((Totals t) -> -t.average());

	/** Played, TotalQue and Statistics: the player's totals with the rank in the order given (none for an unknown player). */
	Map<String, Object> playerReply(String email, Comparator<Totals> order) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Totals t = totals(email, null);
		m.put("Played", t.games);
		m.put("TotalQue", countWords("GU"));
		List<Object> stats = new ArrayList<Object>();
		Account a = email == null ? null : accounts.get(email.toLowerCase());
		if (a != null || t.games > 0) {
			List<Totals> ranked = ranked(null, order);
			int rank = ranked.size() + 1;
			for (int i = 0; i < ranked.size(); i++) {
				if (ranked.get(i).email.equalsIgnoreCase(email)) rank = i + 1;
			}
			Map<String, Object> s = row(t, rank);
			if (a != null) s.put("Name", a.name);
			stats.add(s);
		}
		m.put("Statistics", stats);
		return m;
	}

	Totals totals(String email, LocalDate since) {
		Totals t = new Totals();
		t.email = email;
		t.name = "";
		for (Game g : games) {
			if (g.email.equalsIgnoreCase(String.valueOf(email)) && since(g, since)) {
				add(t, g);
			}
		}
		return t;
	}

	/** Every player with a game since the day given, best first, at most 100. */
	List<Totals> ranked(LocalDate since, Comparator<Totals> order) {
		Map<String, Totals> players = new LinkedHashMap<String, Totals>();
		for (Game g : games) {
			if (!since(g, since)) continue;
			String key = g.email.toLowerCase();
			Totals t = players.get(key);
			if (t == null) {
				t = new Totals();
				t.email = g.email;
				Account a = accounts.get(key);
				t.name = a != null ? a.name : g.name;
				players.put(key, t);
			}
			add(t, g);
		}
		List<Totals> list = new ArrayList<Totals>(players.values());
		list.sort(order);
		return list.size() > 100 ? list.subList(0, 100) : list;
	}

	private static void add(Totals t, Game g) {
		t.games++;
		t.totScore += g.score;
		t.rightAns += g.rightAns;
		t.highScore = Math.max(t.highScore, g.score);
	}

	private static boolean since(Game g, LocalDate day) {
		return day == null || g.time >= day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static List<Object> rows(List<Totals> ranked) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < ranked.size(); i++) rows.add(row(ranked.get(i), i + 1));
		return rows;
	}

	static Map<String, Object> row(Totals t, int rank) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Rank", rank);
		m.put("Name", t.name);
		m.put("HighScore", t.highScore);
		m.put("TotGame", t.games);
		m.put("TotScore", t.totScore);
		m.put("Average", t.average());
		m.put("Success", t.success());
		return m;
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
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
