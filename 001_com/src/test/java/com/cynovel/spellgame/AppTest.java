package com.cynovel.spellgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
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

	/** Logs in through the login screen and waits for the menu. */
	void login(String email, String password) throws Exception {
		((TextView) view(R.id.etRegEmail)).setText(email);
		((TextView) view(R.id.etPass2)).setText(password);
		click(R.id.login_button);
		waitFor(() -> screen() instanceof FgMenu);
	}
}
