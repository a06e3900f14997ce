/*
 * Hosts the game's fragments in android.R.id.content and gives them shared services through their
 * activity reference. onCreate sets up the Facebook UiLifecycleHelper, starts loading an
 * interstitial ad, reads three boolean settings into LoginData, arms the daily alarm if
 * notifications are on, and loads the stored login before placing FgLogin, whose view reads that
 * login. Each lifecycle callback forwards to uiHelper, which needs every one of them to track
 * sessions and pending share dialogs. The remaining methods are independent helpers for sharing,
 * grading, time, device name, ads and the keyboard.
 */
package com.cynovel.spellgame;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cynovel.spellgame.popup.master.menu.QuickAction;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher. It restores the stored login and settings, shows the login screen and hosts every
 * screen of the game; the screens call back into it for sharing, ads, the keyboard and the alarm.
 */
public class MainActivity extends FragmentActivity {

	private UiLifecycleHelper uiHelper;
	private InterstitialAd interstitial;
	/**
	 * Shared by uiHelper and by both openActiveSession calls; it only reports session errors as a
	 * toast.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception != null)
				Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.ad_id));
		// Ads are requested in test mode on the emulator; the ad loads in the background and is
		// shown only later, on request.
		interstitial.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());

		// Settings are saved under these keys by FgUserSetting; all default to on.
		SharedPreferences settings = getSharedPreferences("spellgamePref", Context.MODE_PRIVATE);
		LoginData.autoPost = settings.getBoolean("CheckAutoPost", true);
		LoginData.autoFbLogin = settings.getBoolean("CheckAutoFbLogin", true);
		// Re-armed on each launch while the setting is on; an alarm set with an equal
		// PendingIntent replaces the earlier one instead of adding another.
		if (settings.getBoolean("CheckNotifyOnOff", true))
			setNotificationAlarm();

		// Must run before FgLogin builds its view, which copies LoginData into the fields.
		LoginData.load();
		// After a recreation the fragment manager restores the shown screen; replacing it here
		// would send the player back to login.
		if (savedInstanceState == null)
			replaceScreen(new FgLogin());
		AppRater.app_launched(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, null);
	}

	public void replaceScreen(Fragment fragment) {
		// No back stack entry is added, so Back leaves the activity instead of returning to the
		// previous screen.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	/** A new menu for each screen, which sets its own listener: 1 Facebook post, 2 share, 3 invite. */
	public QuickAction createShareMenu() {
		QuickAction quickAction = new QuickAction(this);
		quickAction.addActionItem(1, "Post on Facebook");
		quickAction.addActionItem(2, "Share");
		quickAction.addActionItem(3, "Invite friends");
		return quickAction;
	}

	public void postToFb(String message, String caption, String link) {
		// With login allowed the call may show the Facebook login; if the session is not open yet,
		// nothing is posted on this call.
		Session session = Session.openActiveSession(this, true, callback);
		if (session != null && session.isOpened())
			uiHelper.trackPendingDialogCall(new FacebookDialog.ShareDialogBuilder(this)
					.setName(caption).setDescription(message).setLink(link).build().present());
	}

	public void shareTo(String text, String subject, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The link goes on its own line after the text.
		intent.putExtra(Intent.EXTRA_TEXT, text + "\r\n" + link);
		startActivity(Intent.createChooser(intent, "Share via"));
	}

	public void inviteFriends(String message) {
		Session session = Session.openActiveSession(this, true, callback);
		if (session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putString("message", message);
			new WebDialog.RequestsDialogBuilder(this, session, params).build().show();
		}
	}

	public String getCurrentTime() {
		// Locale.US keeps the month abbreviation in English whatever the device language.
		return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(new Date());
	}

	/** The grade of an average score; a player with fewer than 5 games is still "New". */
	public String getGrade(int totGames, int average) {
		// Thresholds are inclusive and games are checked first: 4 games averaging 900 give "New",
		// 10 games averaging 600 give "A", 10 averaging 199 give "D".
		if (totGames < 5) return "New";
		if (average >= 800) return "A+";
		if (average >= 600) return "A";
		if (average >= 400) return "B";
		if (average >= 200) return "C";
		return "D";
	}

	public String getDeviceName() {
		// Avoids repeating the maker: maker "Maker" with model "Maker 5" gives "Maker 5", with
		// model "Z5" gives "Maker Z5".
		return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
	}

	public void displayInterstitial() {
		// Nothing is shown if the ad has not finished loading.
		if (interstitial.isLoaded())
			interstitial.show();
	}

	public void hideKeyboard() {
		// With no focused view there is no window token, so nothing is done.
		View view = getCurrentFocus();
		if (view != null)
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Once a day RcvNotification starts SvNotification; FgUserSetting cancels the same PendingIntent. */
	public void setNotificationAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, RcvNotification.class), 0);
		// The first alarm fires one day after arming; inexact repeating lets the system batch it,
		// and RTC_WAKEUP wakes the device for it.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
	}
}
