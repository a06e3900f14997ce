/*
 * Runs a five-puzzle letter-guessing spelling game as a fragment. onCreateView picks fonts and
 * server URLs by language and starts a QuePOST request for the question list; its onPostExecute
 * fills queList and calls startGame. startGame restores saved progress from preferences. After
 * that, taps on Next move the state string through LEVEL, QUESTION, ANSWERED, SCORE and GAMEOVER.
 * Letter taps reveal letters or cost lives, and onWin and onFail score the puzzle and report the
 * result through StatesPOST. onPause writes state, level and score back to preferences, and
 * onResume reloads sounds and music and restarts a running countdown.
 */
package com.cynovel.spellgame;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynovel.spellgame.popup.master.menu.QuickAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick handles every letter tile and the Next button by
 * view id; the menu, share and report buttons get their own anonymous listeners in onCreateView.
 */
public class FgGamePlay extends Fragment implements OnClickListener {

	/**
	 * Question endpoint, chosen in onCreateView by language and read later by QuePOST on its
	 * background thread, so it must be set before the task runs.
	 */
	String queURL;

	private UiLifecycleHelper uiHelper;
	private MainActivity activity;

	/**
	 * Forwards each session state change to onSessionStateChange, which does nothing here.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Holds at most one live countdown, because startTimer cancels the previous timer before it
	 * creates a new one.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Seconds left on the current question, rewritten on every tick; onWin multiplies it into the
	 * bonus, and onResume restarts the timer from it.
	 */
	int counter = 0;
	int remainingTime = 0;

	Typeface languageTypeface;
	Typeface digiTypeface;
	Animation anim_slide_up;
	Animation anim_slide_down;

	SharedPreferences preferences;
	/**
	 * One map per fetched question, keyed by the JSON field names; gameNo indexes it, so puzzle N
	 * uses entry N - 1.
	 */
	ArrayList<HashMap<String, String>> queList = new ArrayList<HashMap<String, String>>();
	private AdView adView;

	/**
	 * Kept at three times the displayed value: every place that shows a score divides by 3, and
	 * the bonus formulas multiply by 3 to match.
	 */
	private int score = 0;
	private int level = 1;
	private int attempts = 0;
	private int success = 0;
	private int totTime = 0;
	private int gameNo = 0;
	/**
	 * Number of puzzles finished so far, shown as the denominator of the correct-answers counter.
	 */
	private int totGame = 0;

	/**
	 * Per-level tables indexed by level - 1; the five entries cover levels 1 to 5, which is also
	 * the number of puzzles in a game.
	 */
	private int pointRates[] = { 1500, 1500, 1500, 1500, 1500 };
	private int bonusRates[] = { 6, 15, 30, 60, 150 };
	private int timeLimits[] = { 90, 90, 90, 90, 90 };
	private int winPoints = 0;
	private int bonusPoints = 0;
	/**
	 * These initializers run while level is still 1, so they always take index 0; resumeGame
	 * reassigns them from the current level.
	 */
	private int bonus = bonusRates[level - 1];
	private int points = pointRates[level - 1];
	private int timeLimit = timeLimits[level - 1];

	/**
	 * Game phase: START before any play, LEVEL on the puzzle intro, QUESTION while guessing,
	 * ANSWERED after a win or loss, SCORE on the result screen and GAMEOVER after puzzle 5.
	 * onPause saves it and resumeGame branches on it.
	 */
	String state = "START";

	TextView tvQuestion;
	TextView tvPron;
	TextView tvMean;
	TextView tvSpell;
	TextView tvQueNo;
	TextView tvGameScore;
	TextView tvCorAns;
	TextView tvD;
	TextView tvTimer;

	private TextView tvHint;
	private Button btnMenu;
	private Button btnShare;
	private Button btnReport;
	private JSONObject jsonObject;
	private JSONArray questions;
	private QuePOST quePOST;
	private StatesPOST statesPOST;
	private String stateURL;

	/**
	 * Outcome of the last answered puzzle; onClickNext reads it to choose the win or loss title.
	 */
	private boolean isRight = false;
	private boolean paused;

	private boolean queRetrieved;

	LinearLayout scoreView;
	LinearLayout puzzleView;
	LinearLayout spellAnsView;
	LinearLayout spellDisplayView;
	LinearLayout lettersView;

	TextView btnA;
	TextView btnB;
	TextView btnC;
	TextView btnD;
	TextView btnE;
	TextView btnF;
	TextView btnG;
	TextView btnH;
	TextView btnI;
	TextView btnJ;
	TextView btnK;
	TextView btnL;
	TextView btnM;
	TextView btnN;
	TextView btnO;
	TextView btnP;
	TextView btnQ;
	TextView btnR;
	TextView btnS;
	TextView btnT;
	TextView btnU;
	TextView btnV;
	TextView btnW;
	TextView btnX;
	TextView btnY;
	TextView btnZ;
	Button btnNext;

	TextView scoreDisplayTitle;
	TextView tvLabel1;
	TextView tvLabel2;
	TextView tvLabel3;
	TextView tvLabel4;

	TextView tvVal1;
	TextView tvVal2;
	TextView tvVal3;
	TextView tvVal4;

	MediaPlayer player;
	AssetFileDescriptor afd;

	String ansA, ansB, ansC, ansD;
	String que, queBy, rightAns;
	private String hint;
	private CharSequence mean;
	private CharSequence pron;

	/**
	 * Share popup obtained from the activity in onCreate; its item ids 1 to 3 are handled by
	 * handleSharing.
	 */
	private QuickAction quickAction;

	/**
	 * Requires the host activity to be a MainActivity, since the cast runs before anything else
	 * and every later step uses activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (MainActivity) getActivity();
		quickAction = activity.createShareMenu();
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						quickAction.dismiss();
						handleSharing(actionId);
					}
				});
		// Replaces the process-wide handler. Exceptions from threads whose names start with
		// AdWorker are only logged and do not reach the earlier handler; all others go to the
		// handler captured in defaultHandler, or are rethrown wrapped when there was none.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread thread, Throwable ex) {
						if (thread.getName().startsWith("AdWorker")) {
							// just log it
							Log.w("ADMOB",
									"AdWorker thread thrown an exception.", ex);
						} else if (defaultHandler == null) {
							throw new RuntimeException(
									"No default uncaught exception handler.",
									ex);
						} else {
							// delegate to the original handler
							defaultHandler.uncaughtException(thread, ex);
						}
					}
				});
	}

	/**
	 * Captured when the instance is constructed, before onCreate installs the replacement below.
	 * It therefore holds the default that was installed earlier, possibly by a previous instance
	 * of this fragment, since the default is process-wide; onDestroy installs it again.
	 */
	final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	/**
	 * Only action ids 1, 2 and 3 match a branch; each builds its message from the invitation
	 * string and hands it to a different activity method.
	 */
	protected void handleSharing(int actionId) {
		String strShare = activity.getResources().getString(R.string.invitation);
		if (actionId == 1) {
			activity.postToFb(
					strShare,
					activity.getResources()
							.getString(R.string.app_name) + " - Android ",
					"");
		} else if (actionId == 2) {
			activity.shareTo(
					strShare,
					"",
					"https://play.google.com/store/apps/details?id=com.cynovel.spellgame");

		} else if (actionId == 3) {
			activity.inviteFriends(strShare);
		}

	}

	/**
	 * Builds the screen but leaves the play panels hidden and the menu disabled; the game becomes
	 * usable only after QuePOST succeeds and its onPostExecute calls startGame.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.spellgameplay, container, false);
		// The language code picks a matching pair of font and URLs: GU gets one set, and any other
		// value falls back to the second set.
		if (LoginData.language.equals("GU")) {
			languageTypeface = Typeface.createFromAsset(activity.getAssets(),
					"fonts/SHRUTI.TTF");
			queURL = activity.getResources().getString(R.string.URL_QUE_GUJ);
			stateURL = activity.getResources().getString(
					R.string.URL_SUBMIT_STATES);
		} else {
			languageTypeface = Typeface.createFromAsset(activity.getAssets(),
					"fonts/GARGI.TTF");
			queURL = activity.getResources().getString(R.string.URL_QUE_HINDI);
			stateURL = activity.getResources().getString(
					R.string.URL_SUBMIT_STATES_HINDI);
		}
		digiTypeface = Typeface.createFromAsset(activity.getAssets(),
				"fonts/DIGIFAW.TTF");

		preferences = activity.getSharedPreferences("spellgamePref",
				Context.MODE_PRIVATE);

		adView = (AdView) view.findViewById(R.id.imgRank01);
		// Marks the emulator and one fixed device as test devices, so ad requests from them are
		// served as test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("7E40C9B2319E47BC4FCF02341662F579").build();
		adView.loadAd(adRequest);

		puzzleView = (LinearLayout) view.findViewById(R.id.quePanel_play);
		scoreView = (LinearLayout) view.findViewById(R.id.scorePanel_play);
		spellAnsView = (LinearLayout) view.findViewById(R.id.spell_Panel);
		spellDisplayView = (LinearLayout) view.findViewById(R.id.queDisplay);
		lettersView = (LinearLayout) view.findViewById(R.id.ansDisplay);
		tvSpell = (TextView) view.findViewById(R.id.tvSpell);
		tvPron = (TextView) view.findViewById(R.id.tvPron);
		tvMean = (TextView) view.findViewById(R.id.tvMean);
		tvQueNo = (TextView) view.findViewById(R.id.tvLevel);
		tvCorAns = (TextView) view.findViewById(R.id.tvCorAns);
		tvGameScore = (TextView) view.findViewById(R.id.tvGameScore);
		tvTimer = (TextView) view.findViewById(R.id.tvTimer);
		tvQuestion = (TextView) view.findViewById(R.id.tvQue_gameplay);
		tvHint = (TextView) view.findViewById(R.id.tvHint);
		btnA = (TextView) view.findViewById(R.id.btn_A);
		btnB = (TextView) view.findViewById(R.id.btn_B);
		btnC = (TextView) view.findViewById(R.id.btn_C);
		btnD = (TextView) view.findViewById(R.id.btn_D);
		btnE = (TextView) view.findViewById(R.id.btn_E);
		btnF = (TextView) view.findViewById(R.id.btn_F);
		btnG = (TextView) view.findViewById(R.id.btn_G);
		btnH = (TextView) view.findViewById(R.id.btn_H);
		btnI = (TextView) view.findViewById(R.id.btn_I);
		btnJ = (TextView) view.findViewById(R.id.btn_J);
		btnK = (TextView) view.findViewById(R.id.btn_K);
		btnL = (TextView) view.findViewById(R.id.btn_L);
		btnM = (TextView) view.findViewById(R.id.btn_M);
		btnN = (TextView) view.findViewById(R.id.btn_N);
		btnO = (TextView) view.findViewById(R.id.btn_O);
		btnP = (TextView) view.findViewById(R.id.btn_P);
		btnQ = (TextView) view.findViewById(R.id.btn_Q);
		btnR = (TextView) view.findViewById(R.id.btn_R);
		btnS = (TextView) view.findViewById(R.id.btn_S);
		btnT = (TextView) view.findViewById(R.id.btn_T);
		btnU = (TextView) view.findViewById(R.id.btn_U);
		btnV = (TextView) view.findViewById(R.id.btn_V);
		btnW = (TextView) view.findViewById(R.id.btn_W);
		btnX = (TextView) view.findViewById(R.id.btn_X);
		btnY = (TextView) view.findViewById(R.id.btn_Y);
		btnZ = (TextView) view.findViewById(R.id.btn_Z);
		btnNext = (Button) view.findViewById(R.id.btNext);
		scoreDisplayTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvLabel1 = (TextView) view.findViewById(R.id.tvLabel1);
		tvLabel2 = (TextView) view.findViewById(R.id.tvLabel2);
		tvLabel3 = (TextView) view.findViewById(R.id.tvLabel3);
		tvLabel4 = (TextView) view.findViewById(R.id.tvLabel4);
		tvVal1 = (TextView) view.findViewById(R.id.tvVal1);
		tvVal2 = (TextView) view.findViewById(R.id.tvVal2);
		tvVal3 = (TextView) view.findViewById(R.id.tvVal3);
		tvVal4 = (TextView) view.findViewById(R.id.tvVal4);
		// ======================SET FONTS=================
		tvQueNo.setTypeface(languageTypeface);
		tvTimer.setTypeface(digiTypeface);
		tvPron.setTypeface(languageTypeface);
		tvMean.setTypeface(languageTypeface);
		tvHint.setTypeface(languageTypeface);
		scoreDisplayTitle.setTypeface(languageTypeface);
		tvLabel1.setTypeface(languageTypeface);
		tvLabel2.setTypeface(languageTypeface);
		tvLabel3.setTypeface(languageTypeface);
		tvLabel4.setTypeface(languageTypeface);
		tvVal1.setTypeface(languageTypeface);
		tvVal2.setTypeface(languageTypeface);
		tvVal3.setTypeface(languageTypeface);
		tvVal4.setTypeface(languageTypeface);

		btnMenu = (Button) view.findViewById(R.id.btnMenu);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnReport = (Button) view.findViewById(R.id.tvScore);

		btnMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FgMenu fm = new FgMenu();
				activity.replaceScreen(fm);
			}
		});
		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

		btnReport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSharing(4);
			}
		});
		// Everything stays hidden until startGame or showQuestion decides which panel the current
		// state needs.
		btnNext.setVisibility(Button.INVISIBLE);
		puzzleView.setVisibility(LinearLayout.INVISIBLE);
		scoreView.setVisibility(LinearLayout.INVISIBLE);
		spellAnsView.setVisibility(LinearLayout.INVISIBLE);
		btnReport.setVisibility(TextView.INVISIBLE);
		btnShare.setEnabled(false);
		btnMenu.setEnabled(false);

		// Started last, after all views are bound, because its onPostExecute touches btnMenu and,
		// through startGame, most of the views.
		quePOST = new QuePOST(activity, LoginData.email);
		quePOST.execute("");

		return view;
	}

	/**
	 * Restores progress from preferences and shows the screen for the saved state. Example: saved
	 * GameLevel 3 with GameScore 3000 restores score 3000, shown as 1000, and sets totGame 2,
	 * meaning two puzzles are done.
	 */
	private void startGame() {
		// Read with a default of true, so a first run with empty preferences also takes the resume
		// path, with level 1 and state START.
		pendingGame = preferences.getBoolean("IsGameResumable", true);
		if (pendingGame) {
			level = preferences.getInt("GameLevel", 1);
			state = preferences.getString("GameState", "START");
			// Level 1 means nothing has been finished yet, so any stored score and success count
			// from an earlier game are ignored.
			if (level == 1) {
				score = 0;
				success = 0;
				totGame = 0;
			} else {
				score = preferences.getInt("GameScore", 0);
				success = preferences.getInt("CorrectAns", 0);
				totGame = level - 1;
			}
			resumeGame(state);
			tvQueNo.setText("Puzzle: " + Integer.toString(level) + " Lives: "
					+ Integer.toString(6 - attempts) + " / 6");
			tvQueNo.postInvalidate();
		} else {
			showLevelDetails();
			btnNext.setText("Start");
		}
		// Reset here, so the value onPause saves is true after any start.
		pendingGame = true;
		tvGameScore.setText(Integer.toString(score / 3));
		tvCorAns.setText(Integer.toString(success) + " / "
				+ Integer.toString(totGame));
		setViewOnClick();
	}

	private void setVariableId() {
	}

	private void setViewOnClick() {
		this.btnA.setOnClickListener(this);
		this.btnB.setOnClickListener(this);
		this.btnC.setOnClickListener(this);
		this.btnD.setOnClickListener(this);
		this.btnE.setOnClickListener(this);
		this.btnF.setOnClickListener(this);
		this.btnG.setOnClickListener(this);
		this.btnH.setOnClickListener(this);
		this.btnI.setOnClickListener(this);
		this.btnJ.setOnClickListener(this);
		this.btnK.setOnClickListener(this);
		this.btnL.setOnClickListener(this);
		this.btnM.setOnClickListener(this);
		this.btnN.setOnClickListener(this);
		this.btnO.setOnClickListener(this);
		this.btnP.setOnClickListener(this);
		this.btnQ.setOnClickListener(this);
		this.btnR.setOnClickListener(this);
		this.btnS.setOnClickListener(this);
		this.btnT.setOnClickListener(this);
		this.btnU.setOnClickListener(this);
		this.btnV.setOnClickListener(this);
		this.btnW.setOnClickListener(this);
		this.btnX.setOnClickListener(this);
		this.btnY.setOnClickListener(this);
		this.btnZ.setOnClickListener(this);
		this.btnNext.setOnClickListener(this);
	}

	/**
	 * Tests the field state rather than gameState; startGame assigns the field just before the
	 * call, so both hold the same value.
	 */
	private void resumeGame(String gameState) {
		if (state.contentEquals("START")) {
			level = 1;
			attempts = 0;
			score = 0;
			totGame = 0;
			success = 0;
			points = pointRates[level - 1];
			bonus = bonusRates[level - 1];
			timeLimit = timeLimits[level - 1];
			showLevelDetails();
		} else if (state.contentEquals("SCORE")
				|| state.contentEquals("QUESTION")
				|| state.contentEquals("ANSWERED")) {
			// level here is the next puzzle to play, because onPause saved level + 1; so level - 1
			// puzzles are finished, and gameNo indexes that puzzle's entry.
			totGame = level - 1;
			gameNo = level - 1;
			// A saved level of 6 means all five puzzles were finished before the pause, so the
			// final summary is shown instead of a sixth puzzle intro.
			if (level > 5) {
				showDisplay("Game Complete", "Puzzles:", "5", "Solved:",
						Integer.toString(success), "", "", "Score:",
						Integer.toString(score / 3));
				state = "GAMEOVER";
				btnNext.setVisibility(Button.VISIBLE);
				btnNext.setText("Submit Score");
			} else {
				points = pointRates[level - 1];
				bonus = bonusRates[level - 1];
				timeLimit = timeLimits[level - 1];
				showLevelDetails();
			}
		} else if (state.contentEquals("GAMEOVER")) {
			showDisplay("Game Complete", "Puzzles:", "5", "Solved:",
					Integer.toString(success), "", "", "Score:",
					Integer.toString(score / 3));
			state = "GAMEOVER";
			btnNext.setVisibility(Button.VISIBLE);
			btnNext.setText("Submit Score");
		} else {
			// Covers LEVEL and any other saved value: only the queList index is realigned before
			// the intro is shown.
			gameNo = level - 1;
			showLevelDetails();
		}
	}

	/**
	 * Rebuilds the media that onPause and onStop release: the sound pool is always recreated, and
	 * the music player is recreated when onStop has nulled it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		loadSounds();
		if (player != null) {
			player.start();
		} else {
			playBackMusic();
		}
		// A pause in mid-question leaves state at QUESTION in memory, so guessing continues with
		// the seconds that were left when the timer was stopped.
		if (state.contentEquals("QUESTION")) {
			startTimer(counter);
		}
	}

	/**
	 * Releases the music player and nulls it, which is how onResume knows to build a new one
	 * through playBackMusic.
	 */
	@Override
	public void onStop() {
		super.onStop();
		paused = true;
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
		// Cancels the question request if it is still running, and closes the progress dialog
		// that its skipped onPostExecute would have closed.
		if (quePOST != null) {
			quePOST.cancel(true);
			quePOST.pDialog.dismiss();
		}
		// The handler installed in onCreate holds this fragment: the earlier one is put back.
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/**
	 * Saved as IsGameResumable; startGame resets it to true.
	 */
	private boolean pendingGame = true;
	/**
	 * Created in loadSounds and released in onPause, so it is null between pause and resume, and
	 * playSound checks for that.
	 */
	SoundPool soundPool = null;
	private int sndCorrect;
	private int sndScore;
	private int sndTick;
	private int sndWrong;
	private int sndQue;

	/**
	 * Saves progress so startGame can resume after the fragment or process is recreated. In
	 * QUESTION the unfinished puzzle is saved as if it had failed: its partial-reveal bonus is
	 * added to the saved score and the saved level moves on one. Example: at level 2 with half the
	 * letters shown, GameLevel becomes 3 and GameScore grows by 150.
	 */
	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
		int scoreOffSet = 0;
		int levelOffSet = level;
		paused = true;
		if (state.contentEquals("QUESTION")) {
			stopTimer();
			remainingTime = counter;
			scoreOffSet = countBonusOnFail();
			levelOffSet = level + 1;
		} else if (state.contentEquals("ANSWERED") || state.contentEquals("SCORE")) {
			// This puzzle is already counted in score and success: resume at the next one.
			levelOffSet = level + 1;
		}
		// The pool is released on every pause, which is why onResume calls loadSounds each time.
		player.pause();
		soundPool.release();
		soundPool = null;

		// These keys are the ones startGame reads back; committing synchronously makes them
		// durable before the fragment stops.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("IsGameResumable", pendingGame);
		editor.putString("GameState", state);
		editor.putInt("GameLevel", levelOffSet);
		editor.putInt("GameScore", score + scoreOffSet);
		editor.putInt("CorrectAns", success);
		editor.commit();
	}

	/**
	 * Fetches the question list: it posts the email as a form field, parses the reply as JSON and
	 * turns the Spellings array into queList entries on the UI thread.
	 */
	public class QuePOST extends AsyncTask<String, Void, JSONObject> {

		Context mContext = null;
		String strEmail = "";
		String errMsg = "";
		private ProgressDialog pDialog;
		String result;
		Exception exception = null;
		private JSONObject jsonObject;
		private JSONArray ranking;
		private JSONArray statistics;

		QuePOST(Context context, String email) {
			mContext = context;
			strEmail = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelable, so the user can dismiss it; the request keeps running and onPostExecute
			// still dismisses the dialog and handles the reply.
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Retrieving Data ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email", strEmail));
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect timeout and the read timeout are 15 seconds, so a dead server
				// fails in about 15 to 30 seconds and leads to the retry dialog.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				// create an instance of the DefaultHttpClient, passing in the
				// timeout params.
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(queURL);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
			} catch (Exception e) {
				Log.e("ClientServerDemo", "Error:", e);
				exception = e;
			}
			// Parsing runs even after a network failure, when result is still null. The failure is
			// then kept in exception for onPostExecute, and errMsg stays empty.
			try {
				jsonObject = new JSONObject(result);

			} catch (JSONException e) {
				Log.e("ClientServerDemo", "JSONException:", e);
				errMsg = result;
			} catch (Exception e) {
				Log.e("SSQuiz", "Error:", e);
				errMsg = "";
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			pDialog.dismiss();
			btnMenu.setEnabled(true);
			// Proceeds only when neither the request nor the JSON parse recorded a problem.
			if (exception == null && errMsg == "") {
				try {
					questions = json.getJSONArray("Spellings");
					for (int i = 0; i < questions.length(); i++) {
						JSONObject que = questions.getJSONObject(i);
						// The regex replaces newline-then-carriage-return pairs, and the next line
						// replaces remaining lone newlines, so multi-line text fits on one display
						// line.
						String s = que.getString("Spelling").replaceAll(
								"\n\r", " ");
						s = s.replace("\n", " ");
						String p = que.getString("Pron");
						String m = que.getString("Mean").replaceAll("\n\r", " ");
						m = m.replace("\n", " ");
						String id = que.getString("ID");
						String h = que.getString("Hint");
						String a = que.getString("Asked");
						String w = que.getString("Success");
						String sr = que.getString("Success_Rate");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Spelling", s);
						map.put("Pron", p);
						map.put("Mean", m);
						map.put("ID", id);
						map.put("Hint", h);
						map.put("Asked", a);
						map.put("Success", w);
						map.put("Success_Rate", sr);
						queList.add(map);
					}
					// Called only after every entry has been added, because startGame and
					// showLevelDetails index queList straight away.
					startGame();
				} catch (JSONException e) {
					e.printStackTrace();
					errMsg += e.getMessage();
					Toast.makeText(
							activity.getApplicationContext(),
							"Could not retrieve data from server. "
									+ errMsg, Toast.LENGTH_SHORT)
							.show();
					showRetryDialog();
				}
			} else {
				// A network failure leaves errMsg empty, so the toast shows the exception message;
				// a parse failure shows the raw server reply kept in errMsg.
				if (exception != null) {
					errMsg += "Exception: " + exception.getMessage();
				}
				Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
				errMsg = "";
				showRetryDialog();
			}
		}
	}

	/**
	 * Reports one puzzle result to the server: the question ID with Result1 set to 1 for a win or
	 * 0 for a loss. The reply is ignored.
	 */
	public class StatesPOST extends AsyncTask<String, Void, JSONObject> {
		Context mContext = null;
		private String questionId;
		private String result;

		StatesPOST(Context context, String id, String res) {
			mContext = context;
			questionId = id;
			result = res;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("ID1", questionId));
				nameValuePairs.add(new BasicNameValuePair("Result1", result));
				HttpParams httpParameters = new BasicHttpParams();
				// 600000 ms is ten minutes for each timeout; the task runs in the background, so a
				// slow server does not block play.
				int timeoutConnection = 600000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 600000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				// create an instance of the DefaultHttpClient, passing in the
				// timeout params.
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(stateURL);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httpclient.execute(httppost);
			} catch (Exception e) {
				Log.e("ClientServerDemo", "Error:", e);
			}
			// No onPostExecute is defined, so failures are only logged and the game never waits on
			// this call.
			return null;
		}
	}

	/**
	 * Loads the puzzle at gameNo into the views, resets lives and letter tiles, and starts the
	 * countdown with the level's time limit, for example 90 seconds.
	 */
	private void showQuestion() {

		HashMap<String, String> question = queList.get(gameNo);
		guessedSpelling = "";
		// Upper-cased so that contains checks match the uppercase letters passed by onClickLetter.
		spelling = question.get("Spelling").toUpperCase();
		spellID = question.get("ID");
		hint = question.get("Hint");
		// guessedSpelling was just cleared, so this builds a fresh mask with every letter hidden.
		guessedSpelling = getGuessedSpelling("");
		attempts = 0;
		tvQuestion.setText(guessedSpelling);
		tvQuestion.postInvalidate();
		tvSpell.setText(spelling);
		tvSpell.postInvalidate();
		// tvPron shows the Pron field in brackets, or nothing if it is empty; tvHint shows the
		// Hint field.
		String s = question.get("Pron").isEmpty() ? "" : "["
				+ question.get("Pron") + "]";
		tvPron.setText(s);
		tvPron.postInvalidate();
		tvMean.setText(question.get("Mean"));
		tvMean.postInvalidate();
		tvHint.setText("Hint: " + question.get("Hint"));
		tvHint.postInvalidate();

		tvQueNo.setText("Puzzle: " + Integer.toString(level) + " Lives: "
				+ Integer.toString(6 - attempts) + " / 6");
		tvQueNo.postInvalidate();
		spellDisplayView.setBackgroundResource(R.drawable.panel_back);
		btnNext.setVisibility(Button.INVISIBLE);
		puzzleView.setVisibility(LinearLayout.VISIBLE);
		lettersView.setVisibility(LinearLayout.VISIBLE);
		btnShare.setEnabled(true);
		scoreView.setVisibility(LinearLayout.INVISIBLE);
		spellAnsView.setVisibility(LinearLayout.INVISIBLE);
		btnReport.setVisibility(TextView.INVISIBLE);
		// Plays only when the sound pool exists; see playSound.
		playSound(sndQue);
		setLettersDefBg();
		setLettersClickable(true);
		state = "QUESTION";
		// Timer starts last, after the state becomes QUESTION, so its onFinish can only fail a
		// puzzle that is actually on screen.
		startTimer(timeLimit);
	}

	/**
	 * Restores the neutral background on all 26 tiles, undoing the green and red marks from the
	 * previous puzzle.
	 */
	private void setLettersDefBg() {
		btnA.setBackgroundResource(R.drawable.btnbg_black);
		btnB.setBackgroundResource(R.drawable.btnbg_black);
		btnC.setBackgroundResource(R.drawable.btnbg_black);
		btnD.setBackgroundResource(R.drawable.btnbg_black);
		btnE.setBackgroundResource(R.drawable.btnbg_black);
		btnF.setBackgroundResource(R.drawable.btnbg_black);
		btnG.setBackgroundResource(R.drawable.btnbg_black);
		btnH.setBackgroundResource(R.drawable.btnbg_black);
		btnI.setBackgroundResource(R.drawable.btnbg_black);
		btnJ.setBackgroundResource(R.drawable.btnbg_black);
		btnK.setBackgroundResource(R.drawable.btnbg_black);
		btnL.setBackgroundResource(R.drawable.btnbg_black);
		btnM.setBackgroundResource(R.drawable.btnbg_black);
		btnN.setBackgroundResource(R.drawable.btnbg_black);
		btnO.setBackgroundResource(R.drawable.btnbg_black);
		btnP.setBackgroundResource(R.drawable.btnbg_black);
		btnQ.setBackgroundResource(R.drawable.btnbg_black);
		btnR.setBackgroundResource(R.drawable.btnbg_black);
		btnS.setBackgroundResource(R.drawable.btnbg_black);
		btnT.setBackgroundResource(R.drawable.btnbg_black);
		btnU.setBackgroundResource(R.drawable.btnbg_black);
		btnV.setBackgroundResource(R.drawable.btnbg_black);
		btnW.setBackgroundResource(R.drawable.btnbg_black);
		btnX.setBackgroundResource(R.drawable.btnbg_black);
		btnY.setBackgroundResource(R.drawable.btnbg_black);
		btnZ.setBackgroundResource(R.drawable.btnbg_black);
	}

	private String spelling;
	private String spellID;
	private String guessedSpelling = "";

	/**
	 * With an empty letter it returns the current mask, or builds a new one when none exists:
	 * letters become '-' and other characters stay. For example, NEW YORK becomes --- ----. With a
	 * letter it returns the mask with every position of that letter revealed.
	 */
	private String getGuessedSpelling(String letter) {
		String retString = "";
		if (letter.isEmpty()) {
			// Character.isLetter decides what is hidden, so spaces, digits and punctuation appear
			// from the start and never need guessing.
			if (guessedSpelling.isEmpty()) {
				char c;
				for (int i = 0; i < spelling.length(); i++) {
					c = spelling.charAt(i);
					if (!Character.isLetter(c)) {
						retString += c;
					} else {
						retString += "-";
					}
				}
			} else {
				retString = guessedSpelling;
			}
		} else {
			// Guessing a letter that is not in the spelling returns the mask unchanged;
			// onClickLetter handles that case itself before calling here.
			if (spelling.contains(letter)) {
				char[] c = guessedSpelling.toCharArray();
				char[] s = spelling.toCharArray();
				String origLetter = "";
				for (int i = 0; i < spelling.length(); i++) {
					origLetter = String.valueOf(s[i]);
					// Compares position by position, so repeated letters are all revealed by one
					// tap. Example: P in APPLE turns ----- into -PP--.
					if (origLetter.equalsIgnoreCase(letter)) {
						c[i] = letter.charAt(0);
					}
				}
				retString = String.valueOf(c);
			} else {
				retString = guessedSpelling;
			}
		}
		return retString;
	}

	/**
	 * Resets counter to the given seconds, cancels any running timer and starts a new one with
	 * 1-second ticks; when it expires, the puzzle counts as failed.
	 */
	private void startTimer(int seconds) {
		counter = seconds;
		long miliSeconds = seconds * 1000;
		// Formats minutes and zero-padded seconds: 90 seconds shows as 1:30 and 65 as 1:05.
		tvTimer.setText(Integer.toString(counter / 60) + ":" + String.format("%02d", counter % 60));
		tvTimer.postInvalidate();
		if (countDownTimer != null)
			countDownTimer.cancel();
		countDownTimer = new CountDownTimer(miliSeconds, 1000) {

			public void onTick(long leftTimeInMilliseconds) {

				// The cast applies to the long before division, so 8999 ms left gives counter 8.
				counter = (int) leftTimeInMilliseconds / 1000;
				// Under ten seconds, each tick also plays the tick sound and uses the fixed 0:0N
				// form.
				if (counter < 10) {
					playSound(sndTick);
					tvTimer.setText("0" + ":" + "0"
							+ Integer.toString(counter));
				} else {
					tvTimer.setText(Integer.toString(counter / 60) + ":" + String.format("%02d", counter % 60));
				}
				tvTimer.postInvalidate();
			}

			// Time running out is handled exactly like losing all six lives.
			public void onFinish() {
				tvTimer.setText("0" + ":00");
				tvTimer.postInvalidate();
				onFail();
			}
		}.start();
	}

	private void stopTimer() {
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	/**
	 * View ids map to handlers; each letter tile passes its uppercase letter to onClickLetter.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShare:
			onClickShare();
			break;
		case R.id.btnMenu:
			onClickMenu();
			break;
		case R.id.btNext:
			onClickNext();
			break;
		case R.id.btn_A:
			onClickLetter("A");
			break;
		case R.id.btn_B:
			onClickLetter("B");
			break;
		case R.id.btn_C:
			onClickLetter("C");
			break;
		case R.id.btn_D:
			onClickLetter("D");
			break;
		case R.id.btn_E:
			onClickLetter("E");
			break;
		case R.id.btn_F:
			onClickLetter("F");
			break;
		case R.id.btn_G:
			onClickLetter("G");
			break;
		case R.id.btn_H:
			onClickLetter("H");
			break;
		case R.id.btn_I:
			onClickLetter("I");
			break;
		case R.id.btn_J:
			onClickLetter("J");
			break;
		case R.id.btn_K:
			onClickLetter("K");
			break;
		case R.id.btn_L:
			onClickLetter("L");
			break;
		case R.id.btn_M:
			onClickLetter("M");
			break;
		case R.id.btn_N:
			onClickLetter("N");
			break;
		case R.id.btn_O:
			onClickLetter("O");
			break;
		case R.id.btn_P:
			onClickLetter("P");
			break;
		case R.id.btn_Q:
			onClickLetter("Q");
			break;
		case R.id.btn_R:
			onClickLetter("R");
			break;
		case R.id.btn_S:
			onClickLetter("S");
			break;
		case R.id.btn_T:
			onClickLetter("T");
			break;
		case R.id.btn_U:
			onClickLetter("U");
			break;
		case R.id.btn_V:
			onClickLetter("V");
			break;
		case R.id.btn_W:
			onClickLetter("W");
			break;
		case R.id.btn_X:
			onClickLetter("X");
			break;
		case R.id.btn_Y:
			onClickLetter("Y");
			break;
		case R.id.btn_Z:
			onClickLetter("Z");
			break;
		}
	}

	private void onClickShare() {

	}

	private void onClickMenu() {
		FgMenu fm = new FgMenu();
		activity.replaceScreen(fm);
	}

	/**
	 * Advances the phase machine one step per tap: ANSWERED goes to SCORE, SCORE goes to LEVEL or
	 * GAMEOVER, LEVEL goes to QUESTION, and GAMEOVER opens the final-score screen.
	 */
	private void onClickNext() {
		String res;
		// Shows the puzzle's breakdown in display units. Example: a win worth 1500 points plus 480
		// bonus shows 500, 160, a total of 660 and the running score divided by 3.
		if (state.contentEquals("ANSWERED")) {
			if (isRight) {
				res = "You win!!!";
			} else {
				isRight = true;
				res = "You lost!!!";
			}
			updateScoreBar();
			showDisplay(res, "Points:   ",
					Integer.toString(winPoints / 3), "Bonus:   ",
					Integer.toString(bonusPoints / 3), "Total: ",
					Integer.toString((winPoints + bonusPoints) / 3),
					"Game Score: ", Integer.toString(score / 3));
			state = "SCORE";
		} else if (state.contentEquals("SCORE")) {
			gameNo++;
			level++;
			if (level <= 5) {
				showLevelDetails();
				state = "LEVEL";
			} else {
				showDisplay("Game Complete", "Spellings:", "5", "Success:",
						Integer.toString(success), "", "", "Score:",
						Integer.toString(score / 3));
				state = "GAMEOVER";
				btnNext.setText("Submit Score");
			}
		} else if (state.contentEquals("LEVEL")) {
			tvTimer.setVisibility(TextView.VISIBLE);
			showQuestion();
			state = "QUESTION";
		} else if (state.contentEquals("GAMEOVER")) {
			FgFinalScore fm = new FgFinalScore();
			Bundle bundle = new Bundle();
			// Passes the tripled internal score; the receiving screen gets the raw value, not the
			// displayed one.
			bundle.putInt("Score", score);
			bundle.putInt("RightAns", success);
			fm.setArguments(bundle);
			activity.replaceScreen(fm);
		}
	}

	/**
	 * Shows the intro for the puzzle at gameNo: its spelling length and its server-side counts of
	 * times asked and solved, plus its success rate. It also clears the timer text and arms Next
	 * as Start.
	 */
	private void showLevelDetails() {
		showDisplay("Puzzle: " + Integer.toString(level) + " starts",
				"Speling Lenth: ", queList.get(gameNo).get("Spelling")
						.length()
						+ " letters", "Attempted:",
				queList.get(gameNo).get("Asked") + " times",
				"Solved: ", queList.get(gameNo).get("Success")
						+ " times", "Success Rate",
				queList.get(gameNo).get("Success_Rate"));
		btnNext.setText("Start");
		btnNext.setVisibility(Button.VISIBLE);
		spellAnsView.setVisibility(LinearLayout.INVISIBLE);
		tvTimer.setText("");
		state = "LEVEL";
	}

	/**
	 * Right letters reveal their positions and lock their tile green; wrong letters cost one of
	 * six lives and lock their tile red. The puzzle ends at a full reveal or at the sixth wrong
	 * letter.
	 */
	private void onClickLetter(String ans) {
		if (spelling.contains(ans)) {
			playSound(sndCorrect);
			guessedSpelling = getGuessedSpelling(ans);
			tvQuestion.setText(guessedSpelling);
			tvQuestion.postInvalidate();
			// The tile is found by building its resource name from the letter, for example btn_Q,
			// so tile ids must follow that pattern.
			TextView tv = (TextView) getView().findViewById(
					getResources().getIdentifier(
							"btn_" + ans,
							"id", activity.getPackageName()));
			if (tv != null) {
				tv.setBackgroundResource(R.drawable.btnbg_green);
				tv.setClickable(false);
			}
			// The mask uses '-' for hidden letters, so when no dash remains, every letter has been
			// found.
			if (!guessedSpelling.contains("-")) {
				onWin();
			}
		} else {
			playSound(sndWrong);
			attempts++;
			tvQueNo.setText("Puzzle: " + Integer.toString(level) + "   Lives: "
					+ Integer.toString(6 - attempts) + " / 6");
			tvQueNo.postInvalidate();
			TextView tv = (TextView) getView().findViewById(
					getResources().getIdentifier(
							"btn_" + ans,
							"id", activity.getPackageName()));
			if (tv != null) {
				tv.setBackgroundResource(R.drawable.btnbg_red);
				tv.setClickable(false);
			}
			// Six wrong letters in one puzzle end it, matching the six lives shown.
			if (attempts == 6) {
				onFail();
			}
		}
	}

	/**
	 * Stops the timer and locks the tiles before scoring, so no tick or tap can change the result.
	 * The score is updated at once; the display catches up when Next is tapped.
	 */
	private void onWin() {
		state = "ANSWERED";
		stopTimer();
		setLettersClickable(false);
		spellDisplayView.setBackgroundResource(R.drawable.panel_back_green);
		spellAnsView.setBackgroundResource(R.drawable.panel_back_green);
		btnNext.setText("Get Score");
		btnNext.setVisibility(Button.VISIBLE);
		btnReport.setVisibility(TextView.INVISIBLE);
		spellAnsView.setVisibility(LinearLayout.VISIBLE);
		lettersView.setVisibility(LinearLayout.INVISIBLE);
		isRight = true;
		winPoints = points;
		// The bonus grows with lives and seconds left. Example: 2 wrong guesses with 40 seconds
		// left gives 4 * 40 * 3 = 480, shown as 160.
		bonusPoints = (6 - attempts) * counter * 3;
		success = success + 1;
		score = score + winPoints + bonusPoints;
		// Reports a solved puzzle as 1 for the question's ID.
		statesPOST = new StatesPOST(activity, spellID, "1");
		statesPOST.execute("");
	}

	/**
	 * Mirrors onWin with red panels and no base points; partial progress still earns the reveal
	 * bonus, and the result is reported as 0.
	 */
	private void onFail() {
		state = "ANSWERED";
		stopTimer();
		setLettersClickable(false);
		spellDisplayView.setBackgroundResource(R.drawable.panel_back_red);
		spellAnsView.setBackgroundResource(R.drawable.panel_back_red);
		btnNext.setText("Get Score");
		btnNext.setVisibility(Button.VISIBLE);
		btnReport.setVisibility(TextView.INVISIBLE);
		spellAnsView.setVisibility(LinearLayout.VISIBLE);
		lettersView.setVisibility(LinearLayout.INVISIBLE);
		isRight = false;
		winPoints = 0;
		bonusPoints = countBonusOnFail();
		score = score + winPoints + bonusPoints;
		statesPOST = new StatesPOST(activity, spellID, "0");
		statesPOST.execute("");
	}

	/**
	 * Bonus for a failed or interrupted puzzle: the share of revealed characters as a whole
	 * percentage, times 3. Characters shown from the start, such as spaces, count as revealed.
	 */
	private int countBonusOnFail() {
		int bonus = 0;
		String s = guessedSpelling;
		int counter = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '-') {
				counter++;
			}
		}
		// Integer division happens before Math.round, so the percentage is truncated. Example:
		// APP-- gives 3 * 100 / 5 = 60, then 180, shown as 60.
		bonus = Math.round((counter * 100) / guessedSpelling.length()) * 3;
		return bonus;
	}

	private void setLettersClickable(boolean state) {
		btnA.setClickable(state);
		btnB.setClickable(state);
		btnC.setClickable(state);
		btnD.setClickable(state);
		btnE.setClickable(state);
		btnF.setClickable(state);
		btnG.setClickable(state);
		btnH.setClickable(state);
		btnI.setClickable(state);
		btnJ.setClickable(state);
		btnK.setClickable(state);
		btnL.setClickable(state);
		btnM.setClickable(state);
		btnN.setClickable(state);
		btnO.setClickable(state);
		btnP.setClickable(state);
		btnQ.setClickable(state);
		btnR.setClickable(state);
		btnS.setClickable(state);
		btnT.setClickable(state);
		btnU.setClickable(state);
		btnV.setClickable(state);
		btnW.setClickable(state);
		btnX.setClickable(state);
		btnY.setClickable(state);
		btnZ.setClickable(state);
	}

	/**
	 * Counts the current puzzle as finished by setting totGame to level, then refreshes the
	 * displayed score and the success counter.
	 */
	private void updateScoreBar() {

		totGame = level;

		tvGameScore.setText(Integer.toString(score / 3));
		tvGameScore.postInvalidate();
		tvCorAns.setText(Integer.toString(success) + " / "
				+ Integer.toString(totGame));
	}

	// ================================== Display Screen
	// ===============================================
	private void showDisplay(String ttl, String l1, String v1, String l2,
			String v2, String l3, String v3, String l4, String v4) {
		// Switches from the puzzle panel to the four-row score panel and resets Next to the text
		// Next; callers that need another label set it after this call.
		playSound(sndScore);
		scoreDisplayTitle.setText(ttl);
		tvLabel1.setText(l1);
		tvLabel2.setText(l2);
		tvLabel3.setText(l3);
		tvLabel4.setText(l4);
		tvVal1.setText(v1);
		tvVal2.setText(v2);
		tvVal3.setText(v3);
		tvVal4.setText(v4);
		puzzleView.setVisibility(LinearLayout.INVISIBLE);
		btnShare.setEnabled(false);
		scoreView.setVisibility(LinearLayout.VISIBLE);
		btnReport.setVisibility(TextView.INVISIBLE);
		spellAnsView.setVisibility(LinearLayout.INVISIBLE);
		btnNext.setText("Next");

	}

	// ================================== Sounds Section
	// ===============================================
	private void loadSounds() {
		// Up to five sounds can play at once on the music stream; the returned ids are what
		// playSound expects.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		sndCorrect = soundPool.load(activity, R.raw.correct, 1);
		sndScore = soundPool.load(activity, R.raw.score, 1);
		sndTick = soundPool.load(activity, R.raw.tick, 1);
		sndWrong = soundPool.load(activity, R.raw.wrong, 1);
		sndQue = soundPool.load(activity, R.raw.question, 1);
	}

	/**
	 * Skipped silently while the pool is null, so a sound requested between onPause and onResume
	 * is simply lost.
	 */
	private void playSound(int sound) {
		if (soundPool != null) {

			float volume = 1f;
			soundPool.play(sound, volume, volume, 0, 0, 1f);
		}
	}

	// ================================== Background Music Section
	// ===============================================

	private void playBackMusic() {
		// Streams the looping track from the app's assets. The descriptor is closed once
		// setDataSource has it, and an I/O failure only leaves player null, so onResume tries
		// again next time.
		try {
			afd = activity.getAssets().openFd("background.ogg");
			player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			player.setLooping(true); // setting looping play to true
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ================================== Social Media Section
	// ===============================================
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
	}

	// ================================== Online game play Section
	// ===============================================
	public void showRetryDialog() {
		// Posts to the UI thread so it can be called from any thread. Retry starts a new QuePOST;
		// No only closes the dialog, which leaves the player on an empty game screen with the menu
		// enabled.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Spelling Puzzle")
						.setMessage(
								"Failed to retrieve questions.\n Do you want to retry???")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("Retry",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// A fresh task is needed because an AsyncTask instance can
										// execute only once.
										quePOST = new QuePOST(activity,
												LoginData.email);
										quePOST.execute("");
									}
								});

				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// create doesn't show the dialog
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
}
