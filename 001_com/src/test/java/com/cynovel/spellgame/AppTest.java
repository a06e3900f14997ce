package com.cynovel.spellgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared by the game's tests: the server stand-in on the port strings.xml names (started unless one
 * answers there; the tests that call it directly need their own), the app started as the launcher does.
 */
public abstract class AppTest {
	static final int PORT = 18511;
	GameServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = GameServer.startIfNone(PORT);
		LoginData.storagePath = Files.createTempDirectory("spell").toString() + File.separator;
		LoginData.setData(-1, "", "", "");
		// The host's media player needs to be told how long the background music is.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	MainActivity launch() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s (requests run on background threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.call()) return;
		}
		throw new AssertionError("timed out");
	}

	Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		return (T) screen().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	void register(String email, String password, String name) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("email", email);
		form.put("password", password);
		form.put("displayname", name);
		server.answer("Register", form);
	}

	/** A new user: registers on the register screen, logs in and lands on the menu. */
	void newUser(String email, String name) throws Exception {
		launch();
		click(R.id.btRegister);
		fill(name, email, "pw", "pw");
		click(R.id.btnSubmit);
		waitFor(() -> view(R.id.pnlMsg).getVisibility() == View.VISIBLE);
		click(R.id.btnBack);
		login(email, "pw");
	}

	/** Fills the register screen's form. */
	void fill(String name, String email, String pass1, String pass2) {
		((TextView) view(R.id.etName)).setText(name);
		((TextView) view(R.id.etRegEmail)).setText(email);
		((TextView) view(R.id.etPass1)).setText(pass1);
		((TextView) view(R.id.etPass2)).setText(pass2);
	}

	View letter(char c) throws Exception {
		return view(R.id.class.getField("btn_" + c).getInt(null));
	}

	/** Taps each letter of the word shown once: the puzzle is won. */
	void solve() throws Exception {
		for (char c : new LinkedHashSet<Character>(chars(text(R.id.tvSpell)))) {
			letter(c).performClick();
		}
		idle();
	}

	static List<Character> chars(String s) {
		List<Character> l = new ArrayList<Character>();
		for (char c : s.toCharArray()) l.add(c);
		return l;
	}

	/** From the menu, plays a whole game with the given button, solving each word, and waits for its final score. */
	void play(int button) throws Exception {
		click(button);
		waitFor(() -> view(R.id.btNext).getVisibility() == View.VISIBLE);
		while (screen() instanceof FgGamePlay) {
			boolean start = text(R.id.btNext).equals("Start");
			click(R.id.btNext);
			if (start) solve();
		}
		waitFor(() -> view(R.id.btnShare).isEnabled());
	}

	/** Logs in through the login screen and waits for the menu. */
	void login(String email, String password) throws Exception {
		((TextView) view(R.id.etRegEmail)).setText(email);
		((TextView) view(R.id.etPass2)).setText(password);
		click(R.id.login_button);
		waitFor(() -> screen() instanceof FgMenu);
	}
}
