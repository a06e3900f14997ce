/*
 * Robolectric tests that drive the app screen by screen against the GameServer on AppTest's port
 * and check what each screen shows. Helpers talk to that server directly: game submits a finished
 * game for another player, question reads one word's counters back, and fiveOnBoard builds a board
 * of five players before the board, record, statistics and notification tests. Some tests replace
 * the server with a plain HttpServer on the same port that fails or never answers, to check error
 * messages and that progress dialogs close.
 */
package com.cynovel.spellgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** Play, final score, boards, records, statistics, notification, a failing server and screens left while loading. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTest {

	@Test
	public void playBothLanguages() throws Exception {
		newUser("gita@x.in", "Gita");
		// Saved here so the test can check that the game screen puts the same handler back when it
		// is left.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		click(R.id.btPlay);
		waitFor(() -> "Start".equals(text(R.id.btNext)));
		assertEquals("Puzzle: 1 starts", text(R.id.tvTitle));
		click(R.id.btNext);
		// A puzzle starts with a 1:30 timer and every letter hidden as "-".
		assertEquals("1:30", text(R.id.tvTimer));
		String word = text(R.id.tvSpell);
		assertEquals(word.replaceAll(".", "-"), text(R.id.tvQue_gameplay));
		// One wrong letter costs one of six lives and makes that letter's button unclickable.
		char wrong = notIn(word, 0);
		letter(wrong).performClick();
		assertTrue(text(R.id.tvLevel).endsWith("Lives: 5 / 6"));
		assertFalse(letter(wrong).isClickable());
		solve();
		assertEquals(word, text(R.id.tvQue_gameplay));
		click(R.id.btNext);
		assertEquals("You win!!!", text(R.id.tvTitle));
		assertEquals("450", text(R.id.tvVal2));
		assertEquals("950", text(R.id.tvGameScore));
		assertEquals("1 / 1", text(R.id.tvCorAns));
		// The server records the result from a background request, so the test polls until the
		// word's Success count is 1.
		waitFor(() -> "1".equals(question("QueGuj", word).get("Success").toString()));
		click(R.id.btnMenu);
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());	// the game screen gave it back
		click(R.id.btPlay);
		waitFor(() -> "Start".equals(text(R.id.btNext)));
		assertEquals("Puzzle: 2 starts", text(R.id.tvTitle));
		assertEquals("1 / 1", text(R.id.tvCorAns));
		click(R.id.btnMenu);	// left on the level screen: the new list's second puzzle comes next
		click(R.id.btPlay);
		waitFor(() -> "Start".equals(text(R.id.btNext)));
		assertEquals("Puzzle: 2 starts", text(R.id.tvTitle));

		click(R.id.btNext);
		String word2 = text(R.id.tvSpell);
		// The shown word is the fragment's second list entry, uppercased.
		assertEquals(((FgGamePlay) screen()).queList.get(1).get("Spelling").toUpperCase(), word2);
		// The stand-in may ask a word again: its counts go on from where they stand.
		Map<String, Object> before = question("QueGuj", word2);
		// After a loss, Asked must go up by one while Success stays as it was.
		String asked = Integer.toString(Integer.parseInt(before.get("Asked").toString()) + 1), success = before.get("Success").toString();
		// One right letter, then six distinct wrong letters use up all six lives.
		letter(word2.charAt(0)).performClick();
		for (int i = 0; i < 6; i++) letter(notIn(word2, i)).performClick();
		idle();
		click(R.id.btNext);
		assertEquals("You lost!!!", text(R.id.tvTitle));
		// The share of positions holding the first letter, in whole percent: for "APPLE" that is 1
		// * 100 / 5 = 20.
		int revealed = word2.replaceAll("[^" + word2.charAt(0) + "]", "").length() * 100 / word2.length();
		assertEquals(Integer.toString(revealed), text(R.id.tvVal2));
		waitFor(() -> success.equals(question("QueGuj", word2).get("Success").toString()) && asked.equals(question("QueGuj", word2).get("Asked").toString()));

		click(R.id.btNext);
		click(R.id.btNext);
		click(R.id.btnMenu);
		assertTrue(screen() instanceof FgMenu);
		click(R.id.btPlay);
		waitFor(() -> "Start".equals(text(R.id.btNext)));
		// After three puzzles, one right and one lost, the running score is 950 plus the lost
		// puzzle's value.
		assertEquals("Puzzle: 4 starts", text(R.id.tvTitle));
		assertEquals("1 / 3", text(R.id.tvCorAns));
		assertEquals(Integer.toString(950 + revealed), text(R.id.tvGameScore));
		// Each round: Start, solve, then two Next taps to reach the following puzzle's Start.
		for (int i = 0; i < 2; i++) {
			click(R.id.btNext);
			solve();
			click(R.id.btNext);
			click(R.id.btNext);
		}
		assertEquals("Submit Score", text(R.id.btNext));
		click(R.id.btNext);
		assertEquals(3, screen().getArguments().getInt("RightAns"));
		// The submitted score is the right-answer count 3 times the sum of the five puzzle scores,
		// with the two later wins counted as 1040 each.
		assertEquals(3 * (950 + revealed + 2 * 1040), screen().getArguments().getInt("Score"));

		waitFor(() -> view(R.id.btnMenu).isEnabled());
		click(R.id.btnMenu);
		click(R.id.btPlayHindi);
		waitFor(() -> "Start".equals(text(R.id.btNext)));
		click(R.id.btNext);
		String hindi = text(R.id.tvSpell);
		Map<String, Object> q = question("QueHindi", hindi);
		assertEquals(q.get("Mean"), text(R.id.tvMean));
		assertEquals("[" + q.get("Pron") + "]", text(R.id.tvPron));
		assertEquals("Hint: " + q.get("Hint"), text(R.id.tvHint));
		// The meaning must begin in the Devanagari block, U+0900 to U+097F.
		assertTrue(text(R.id.tvMean).codePointAt(0) >= 0x900 && text(R.id.tvMean).codePointAt(0) < 0x980);
		solve();
		waitFor(() -> "1".equals(question("QueHindi", hindi).get("Success").toString()));
		// Leaves the Hindi game unfinished by placing a new menu directly.
		activity.replaceScreen(new FgMenu());
		idle();
		play(R.id.btPlayHindi);
		// A whole Hindi game with every word solved ends with five right answers.
		assertEquals(5, screen().getArguments().getInt("RightAns"));
	}

	/** The i-th letter that is not in the word. */
	static char notIn(String word, int i) {
		// i counts down only on letters missing from the word: for "CAB" and i = 1, D is skipped
		// as the 0th and E is returned.
		for (char c = 'A'; c <= 'Z'; c++) if (word.indexOf(c) < 0 && i-- == 0) return c;
		throw new AssertionError();
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> question(String script, String spelling) {
		// Asks the server for the script's full list with an empty form and picks the entry whose
		// Spelling matches exactly; the spelling is the failure message.
		for (Object q : (List<Object>) ((Map<String, Object>) server.answer(script, new HashMap<String, String>())).get("Spellings"))
			if (((Map<String, Object>) q).get("Spelling").equals(spelling)) return (Map<String, Object>) q;
		throw new AssertionError(spelling);
	}

	/**
	 * Submits a finished game directly to the server, without the app, under userid "0" and
	 * gametype "test".
	 */
	void game(String email, String name, int score, int right) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("userid", "0");
		f.put("username", name);
		f.put("email", email);
		f.put("score", Integer.toString(score));
		f.put("right_ans", Integer.toString(right));
		f.put("gametype", "test");
		server.answer("SubmitScore", f);
	}

	@SuppressWarnings("unchecked")
	String row(int list, int i, String key) {
		// The list adapters hold one string map per row.
		return ((Map<String, String>) ((ListView) view(list)).getAdapter().getItem(i)).get(key);
	}

	@Test
	public void finalScore() throws Exception {
		// Omar's 9000 is on the server before Lata's first game, so Lata's rank is 2.
		game("omar@x.in", "Omar", 9000, 5);
		newUser("lata@x.in", "Lata");
		play(R.id.btPlay);
		assertEquals("Current Score: 5200", text(R.id.tvScore_fs));
		assertEquals("[ Players: 1 ] & [ Played: 1 times ]", text(R.id.tvPlayed_fs));
		assertEquals("Lata", text(R.id.tvFs_Nm));
		assertEquals("5200", text(R.id.tvFs_highscore));
		assertEquals("1", text(R.id.tvFs_TotalGames));
		assertEquals("100.0 %", text(R.id.tvFs_TotalScore));
		assertEquals("2", text(R.id.tvFs_rank));
		assertEquals("5200 [New]", text(R.id.tvFs_avg));
		assertEquals("Omar", row(R.id.scoreList, 0, "Name"));
		assertEquals("Lata", row(R.id.scoreList, 1, "Name"));
		assertEquals("Games: 1", row(R.id.scoreList, 1, "Games"));
		assertEquals(1, LoginData.played);
		// Once the final score is shown, the saved game can no longer be resumed.
		assertFalse(activity.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE).getBoolean("IsGameResumable", true));
		remakeView();	// the same screen's view made again: the score is not posted twice
		assertTrue(view(R.id.btnMenu).isEnabled());
		// No progress dialog is left open after the view is rebuilt.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Detaches and attaches the shown screen, which makes its view again. */
	void remakeView() {
		android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
		// executePendingTransactions makes each step take effect at once, so the view is destroyed
		// before it is created again.
		fm.beginTransaction().detach(screen()).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fm.getFragments().get(0)).commit();
		fm.executePendingTransactions();
	}

	/** A new player plays both languages; four others have one game each. */
	void fiveOnBoard() throws Exception {
		String[] names = {"Omar", "Ria", "Sam", "Tom"};
		// Scores 9000, 6000, 3000 and 1000 with 4, 3, 2 and 1 right answers.
		for (int i = 0; i < names.length; i++) game(names[i] + "@x.in", names[i], new int[] {9000, 6000, 3000, 1000}[i], 4 - i);
		newUser("neha@x.in", "Neha");
		play(R.id.btPlay);
		click(R.id.btnMenu);
		play(R.id.btPlayHindi);
		click(R.id.btnMenu);
	}

	@Test
	public void leaderboards() throws Exception {
		fiveOnBoard();
		click(R.id.btLeaderbord);
		// 0 marks the first board, which is shown when the screen opens without a tab tap.
		int[] tabs = {0, R.id.btnLBWeek, R.id.btnLBMonth, R.id.btnLBAll};
		Class<?>[] boards = {FgLeaderboardDay.class, FgLeaderboardWeek.class, FgLeaderboardMonth.class, FgLeaderboardAll.class};
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] != 0) click(tabs[i]);
			assertEquals(boards[i], screen().getClass());
			// Share is enabled only after the board has loaded.
			waitFor(() -> view(R.id.btnShare).isEnabled());
			assertEquals("Omar", text(R.id.tvLB01Name));
			assertEquals("9000", text(R.id.tvLB01Score));
			assertEquals("Neha", text(R.id.tvLB03Name));
			assertEquals("Games: 2", text(R.id.tvLB03Games));
			assertEquals("Average: 5200 [New]", text(R.id.tvLB03Avg));
			// The top three have their own views, so the list holds the other two players,
			// starting at rank 4.
			assertEquals("4", row(R.id.scoreList_lead, 0, "Rank"));
			assertEquals("Sam", row(R.id.scoreList_lead, 0, "Name"));
			assertEquals(2, ((ListView) view(R.id.scoreList_lead)).getAdapter().getCount());
			remakeView();	// loads again: the rows are not added twice
			waitFor(() -> view(R.id.btnShare).isEnabled());
			// Loading again replaces the rows instead of appending to them.
			assertEquals(2, ((ListView) view(R.id.scoreList_lead)).getAdapter().getCount());
		}
		click(R.id.btnLBDay);
		assertTrue(screen() instanceof FgLeaderboardDay);
	}

	@Test
	public void records() throws Exception {
		fiveOnBoard();
		click(R.id.btRecords);
		int[] tabs = {0, R.id.btnLBWeek, R.id.btnLBMonth, R.id.btnLBAll};
		Class<?>[] screens = {FgRecordHS.class, FgRecordTS.class, FgRecordTG.class, FgRecordAS.class};
		int[] lists = {R.id.scoreList_lead, R.id.scoreList_lead_ts, R.id.scoreList_lead_tg, R.id.scoreList_lead_as};
		// The expected rank of Neha and the leader differ per board: Neha leads the second and
		// third boards and is third on the other two.
		String[] ranks = {"3", "1", "1", "3"};
		String[] first = {"Omar", "Neha", "Neha", "Omar"};
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] != 0) click(tabs[i]);
			assertEquals(screens[i], screen().getClass());
			waitFor(() -> view(R.id.btnShare).isEnabled());
			assertEquals("Your Rank: " + ranks[i], text(R.id.tvLead_player_rank));
			assertEquals(first[i], row(lists[i], 0, "Name"));
			assertEquals(5, ((ListView) view(lists[i])).getAdapter().getCount());
			remakeView();
			waitFor(() -> view(R.id.btnShare).isEnabled());
			assertEquals(5, ((ListView) view(lists[i])).getAdapter().getCount());
		}
		activity.replaceScreen(new FgRecordTS());
		waitFor(() -> view(R.id.btnShare).isEnabled());
		click(R.id.btnShare);
		// The second child of the latest pop-up's content view is taken as the Share item.
		View share = ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1);
		share.performClick();
		// The chooser wraps the send intent in EXTRA_INTENT; the shared text is read from that
		// inner intent.
		String text = shadowOf(activity).getNextStartedActivity().<android.content.Intent>getParcelableExtra("android.intent.extra.INTENT").getStringExtra("android.intent.extra.TEXT");
		// Neha's two games of 5200 each make the total of 10400.
		assertTrue(text, text.contains("1\t[Total Score: 10400]\tNeha"));
	}

	@Test
	public void statistics() throws Exception {
		fiveOnBoard();
		click(R.id.btStat);
		waitFor(() -> view(R.id.btnShare).isEnabled());
		assertEquals("[ Players: 1 ] & [ Played: 2 times ]", text(R.id.tvPlayed_state));
		assertEquals("Neha", text(R.id.tvState_Nm));
		assertEquals("3", text(R.id.tvState_rank));
		assertEquals("5200", text(R.id.tvState_highscore));
		assertEquals("2", text(R.id.tvState_TotalGames));
		assertEquals("100.0 %", text(R.id.tvState_TotalScore));
		android.view.ViewGroup chart = view(R.id.stat_chart);
		// The chart container's first child must be the achartengine view.
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);
	}

	@Test
	public void notification() throws Exception {
		fiveOnBoard();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service is started directly instead of through the alarm.
		Robolectric.buildService(SvNotification.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// One line per board player, written as rank.[score]-name.
		assertEquals(5, lines.length);
		assertEquals("1.[9000]-Omar", lines[0].toString());
		assertEquals("3.[5200]-Neha", lines[2].toString());

		nm.cancelAll();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both network types removed the service sees no connection and posts its fixed text
		// without a request.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ServiceController<SvNotification> service = Robolectric.buildService(SvNotification.class).create().startCommand(0, 2);
		assertEquals("Improve your vocabulary", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 3);	// started again before it stopped: no wake lock is left held
		service.destroy();
		assertFalse(first.isHeld());
	}

	@Test
	public void failingServer() throws Exception {
		register("ivy@x.in", "pw", "Ivy");
		launch();
		login("ivy@x.in", "pw");
		// With nothing listening, the request fails, the toast starts with "Exception: " and Share
		// stays disabled.
		server.stop();
		click(R.id.btLeaderbord);
		waitFor(() -> view(R.id.btnMenu).isEnabled());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Exception: "));
		assertFalse(view(R.id.btnShare).isEnabled());
		click(R.id.btnMenu);

		// Answers every path with status 500 and an HTML body, which is not JSON and so is shown
		// as the message itself.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		broken.createContext("/", ex -> {
			byte[] body = "<b>Fatal error</b>".getBytes();
			ex.sendResponseHeaders(500, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		broken.start();
		try {
			click(R.id.btRecords);
			waitFor(() -> view(R.id.btnMenu).isEnabled());
			assertEquals("<b>Fatal error</b>", ShadowToast.getTextOfLatestToast());
			click(R.id.btnMenu);
			click(R.id.btPlay);
			// ProgressDialog extends AlertDialog, so the progress dialog is excluded to wait for
			// the error dialog.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		} finally {
			broken.stop(0);
		}
		// A working server is started before the positive button is tapped, so the retry it starts
		// can load the game.
		server = new GameServer(PORT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Start".equals(text(R.id.btNext)));
	}

	/** Each screen left while its request still runs closes its progress dialog. */
	@Test
	public void leavingWhileLoading() throws Exception {
		register("uma@x.in", "pw", "Uma");
		launch();
		login("uma@x.in", "pw");
		server.stop();
		// The latch keeps every request open until the finally block, so each screen is left while
		// still loading.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		slow.createContext("/", ex -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the headers with no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		slow.start();
		try {
			// The leaderboard and records screens start another request on each tab tap.
			for (int button : new int[] {R.id.btPlay, R.id.btStat, R.id.btLeaderbord, R.id.btRecords}) {
				click(button);
				if (button == R.id.btLeaderbord || button == R.id.btRecords)
					for (int tab : new int[] {R.id.btnLBWeek, R.id.btnLBMonth, R.id.btnLBAll}) click(tab);
				activity.replaceScreen(new FgMenu());
				idle();
			}
			// A final score screen sends its score as soon as it is shown.
			FgFinalScore score = new FgFinalScore();
			android.os.Bundle args = new android.os.Bundle();
			args.putInt("Score", 300);
			score.setArguments(args);
			activity.replaceScreen(score);
			idle();
			activity.replaceScreen(new FgLogin());
			idle();
			((TextView) view(R.id.etRegEmail)).setText("uma@x.in");
			((TextView) view(R.id.etPass2)).setText("pw");
			click(R.id.login_button);
			activity.replaceScreen(new FgRegister());
			idle();
		} finally {
			answer.countDown();
			slow.stop(0);
		}
		int loading = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.ProgressDialog) loading++;
			// Every dialog shown during the test, progress dialog or not, must be closed by now.
			assertFalse(d.isShowing());
		}
		assertEquals(13, loading);
	}
}
