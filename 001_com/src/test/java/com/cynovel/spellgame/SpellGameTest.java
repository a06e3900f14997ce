/*
 * Robolectric tests that drive MainActivity through helpers inherited from AppTest and read the
 * outcome from LoginData's static fields, shown views, toasts, dialogs, shared preferences,
 * scheduled alarms and started intents. An account is seeded with register before launch, so a
 * later login with the same credentials succeeds. Between steps a test swaps screens with
 * activity.replaceScreen followed by idle, so the new fragment's views exist before view or click
 * looks them up. Answers expected after the click are checked through waitFor, while toasts are
 * read right after it.
 */
package com.cynovel.spellgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cynovel.spellgame.popup.master.menu.QuickAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering, the menu, the settings and the share menu, through MainActivity against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpellGameTest extends AppTest {

	@Test
	public void logIn() throws Exception {
		// Seeding the account before launch is what lets the correct-password login further down
		// succeed; the wrong-password attempt uses the same email.
		register("ravi@example.com", "pw1", "Ravi");
		launch();
		click(R.id.login_button);
		// With both fields empty the click only yields this toast, so the email is checked before
		// the password.
		assertEquals("Email field empty", ShadowToast.getTextOfLatestToast());
		((TextView) view(R.id.etRegEmail)).setText("ravi@example.com");
		((TextView) view(R.id.etPass2)).setText("wrong");
		click(R.id.login_button);
		// The wrong-password message lands in loginErrorMsg rather than in a toast, and not at
		// once, so it is polled with waitFor.
		waitFor(() -> text(R.id.loginErrorMsg).equals("Wrong password"));

		((CheckBox) view(R.id.chkRemember)).setChecked(true);
		// Remember is ticked before this login so that a successful login leaves the stored-login
		// file that is checked just below.
		login("ravi@example.com", "pw1");
		assertEquals("Ravi", LoginData.name);
		assertEquals(1, LoginData.userid);
		assertEquals("1.0", LoginData.versionName);
		assertEquals(8, LoginData.totQue);
		assertEquals(8, LoginData.totQueHindi);
		assertEquals(1, LoginData.players);
		assertEquals(0, LoginData.played);
		assertEquals("Welcome, Ravi", text(R.id.tvWelcome));
		assertEquals("Logged in as ravi@example.com", text(R.id.tvMsg2));
		// contains rather than equals, since tvPlayed holds this count among other text.
		assertTrue(text(R.id.tvPlayed).contains("[ Spellings(GU): 8 ]"));
		File stored = new File(LoginData.storagePath + ".sslgn");
		assertTrue(stored.exists());

		// A fresh FgLogin, idled in, lets the same account log in again, this time with Remember
		// cleared.
		activity.replaceScreen(new FgLogin());
		idle();
		((CheckBox) view(R.id.chkRemember)).setChecked(false);
		login("ravi@example.com", "pw1");
		// A login with Remember off removes the file the first login wrote.
		assertFalse(stored.exists());
	}

	@Test
	public void register() throws Exception {
		launch();
		click(R.id.btRegister);
		assertTrue(screen() instanceof FgRegister);
		// Each row is name, email, password, confirmation and the expected toast; each row fails
		// one check while the fields before it are filled, so every check is reached in turn.
		String[][] forms = {{"", "a@x.in", "p", "p", "Name field empty"}, {"Mira", "", "p", "p", "Email field empty"},
				{"Mira", "mira@x.in", "", "", "Password field empty"}, {"Mira", "mira@x.in", "p", "q", "Password mismatched"}};
		for (String[] f : forms) {
			fill(f[0], f[1], f[2], f[3]);
			click(R.id.btnSubmit);
			assertEquals(f[4], ShadowToast.getTextOfLatestToast());
		}
		fill("Mira", "mira@x.in", "pw", "pw");
		click(R.id.btnSubmit);
		// A good submit swaps the form for pnlMsg; waitFor holds until it shows, and then the form
		// panel must be INVISIBLE.
		waitFor(() -> view(R.id.pnlMsg).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, view(R.id.regPanel).getVisibility());

		// A second FgRegister with the same email must be refused with the duplicate message in
		// regErrorMsg.
		activity.replaceScreen(new FgRegister());
		idle();
		fill("Mira", "mira@x.in", "pw", "pw");
		click(R.id.btnSubmit);
		waitFor(() -> text(R.id.regErrorMsg).equals("This e-mail is already registered"));
		click(R.id.btnBack);
		assertTrue(screen() instanceof FgLogin);
		// The account registered above logs in from the login screen that btnBack led to.
		login("mira@x.in", "pw");
		assertEquals("Mira", LoginData.name);
	}

	@Test
	public void menu() throws Exception {
		register("ann@x.in", "pw", "Ann");
		launch();
		login("ann@x.in", "pw");
		// Before any newer version is reported, btnUpdate stays disabled and the latest alert
		// dialog is still a ProgressDialog.
		assertFalse(view(R.id.btnUpdate).isEnabled());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		// Three parallel arrays: the i-th button must open the i-th screen class and leave
		// LoginData.language at the i-th code; btPlay sets GU, and from btPlayHindi on the code
		// stays HI.
		int[] buttons = {R.id.btPlay, R.id.btPlayHindi, R.id.btLeaderbord, R.id.btRecords, R.id.btStat, R.id.btSetting};
		Class<?>[] screens = {FgGamePlay.class, FgGamePlay.class, FgLeaderboardDay.class, FgRecordHS.class, FgStatistics.class, FgUserSetting.class};
		String[] languages = {"GU", "HI", "HI", "HI", "HI", "HI"};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(screens[i], screen().getClass());
			assertEquals(languages[i], LoginData.language);
			// Back to FgMenu after each click so the next button is there to press.
			activity.replaceScreen(new FgMenu());
			idle();
		}
		click(R.id.btnRate);
		// Without activity checks the store intent is simply recorded as started.
		assertEquals("market://details?id=com.cynovel.spellgame", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);	// a device with no app store
		click(R.id.btnRate);
		// With no activity able to take the store intent, the rate dialog is opened directly and
		// the child at index 2 of its layout is clicked, which has to dismiss it.
		AppRater.showRateDialog(activity, null);
		Dialog rate = ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		assertFalse(rate.isShowing());
		// Activity checks are turned off again so later intents are recorded as before.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		Advertise.init();
		assertEquals(-1, Advertise.getNextAdv(0));	// no ad slot is on

		// A version above the app's 1.0, with code 2, makes the next login show a non-progress
		// alert and enable btnUpdate, which opens the same store page.
		server.versionName = "1.1";
		server.versionCode = 2;
		activity.replaceScreen(new FgLogin());
		idle();
		login("ann@x.in", "pw");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(view(R.id.btnUpdate).isEnabled());
		click(R.id.btnUpdate);
		assertEquals("market://details?id=com.cynovel.spellgame", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void settings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Written before launch, so launch loads autoPost as false; CheckAutoFbLogin has no stored
		// value and autoFbLogin comes out true.
		app.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE).edit().putBoolean("CheckAutoPost", false).commit();
		register("dev@x.in", "pw", "Dev");
		launch();
		assertFalse(LoginData.autoPost);
		assertTrue(LoginData.autoFbLogin);
		login("dev@x.in", "pw");
		click(R.id.btSetting);
		assertFalse(((CheckBox) view(R.id.chkAutoPost)).isChecked());
		assertTrue(((CheckBox) view(R.id.chkNotifyOnOff)).isChecked());

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the RcvNotification alarm first means the alarm found after Save is one that
		// Save scheduled; an equal PendingIntent built the same way identifies it.
		am.cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, RcvNotification.class), 0));
		((CheckBox) view(R.id.chkAutoFbLogin)).setChecked(false);
		click(R.id.btnSave);
		assertFalse(LoginData.autoFbLogin);
		// Save must write the unticked box both to LoginData and to the preference.
		assertFalse(app.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE).getBoolean("CheckAutoFbLogin", true));
		PendingIntent alarm = shadowOf(am).getNextScheduledAlarm().operation;
		assertEquals(PendingIntent.getBroadcast(app, 0, new Intent(app, RcvNotification.class), 0), alarm);

		// Firing the alarm's broadcast has to start SvNotification.
		alarm.send();
		idle();
		assertEquals(SvNotification.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		((CheckBox) view(R.id.chkNotifyOnOff)).setChecked(false);
		// With notifications ticked off, Save leaves no scheduled alarm at all.
		click(R.id.btnSave);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void shareMenu() throws Exception {
		launch();
		final List<Integer> ids = new ArrayList<Integer>();
		// The listener records action ids; clicking each child of the shown popup's content view
		// in turn must give the ids 1, 2 and 3 in that order.
		QuickAction menu = activity.createShareMenu();
		menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ids.add(actionId);
			}
		});
		menu.show(view(R.id.login_button));
		// menu.show puts the items in a popup window, and the latest popup window is that one.
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getChildCount(); i++) items.getChildAt(i).performClick();
		assertEquals(List.of(1, 2, 3), ids);

		// shareTo must start a chooser wrapping an ACTION_SEND whose text begins with the message.
		activity.shareTo("I scored 500", "Spelling Puzzle - Android ", "https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I scored 500"));

		// Without a sign-in both calls only show the same toast; reset makes the second check see
		// a new toast rather than the first one.
		activity.postToFb("I scored 500", "Spelling Puzzle - Android ", "");
		assertEquals("Facebook is not available: not signed in", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.inviteFriends("Play with me");
		assertEquals("Facebook is not available: not signed in", ShadowToast.getTextOfLatestToast());
	}
}
