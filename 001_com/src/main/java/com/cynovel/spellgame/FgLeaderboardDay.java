/*
 * Shows the daily leaderboard. Creating the view starts a LeadPOST task, which posts to the server
 * URL in resources and parses the JSON reply. Its "Statistics" array fills three fixed top-rank
 * text views, and entries from the fourth on go into scorelist, which a SimpleAdapter shows in the
 * ListView. The share popup turns those same views and scorelist into plain text, and the Share
 * button is enabled only after a successful parse. The other buttons swap screens through
 * MainActivity, and onDestroy cancels a pending task.
 */
package com.cynovel.spellgame;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovel.spellgame.popup.master.menu.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgLeaderboardDay extends Fragment {

	/**
	 * Holds ranks four and up only, as maps keyed Rank, Name, HighScore, Games and Average;
	 * cleared at the start of each successful parse and read by getLeadersDataString.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();
	public ListView list;
	private MainActivity activity;

	private Button btnMenu, btnShare;
	private ImageButton btnLBWeek, btnLBMonth, btnLBAll;
	private TextView tvName01, tvName02, tvName03;
	private TextView tvScore01, tvScore02, tvScore03;
	private TextView tvGames01, tvGames02, tvGames03;
	private TextView tvAvg01, tvAvg02, tvAvg03;
	private TextView tvRank, tvMsg;
	/**
	 * The task started in onCreateView; kept so onDestroy can cancel it and close its dialog.
	 */
	private LeadPOST mLeadPOST;
	private QuickAction quickAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a MainActivity, or this cast throws; the listeners and the task all
		// call back into it.
		activity = (MainActivity) getActivity();
		quickAction = activity.createShareMenu();
		// The popup is dismissed before the chosen share action runs.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				quickAction.dismiss();
				handleSharing(actionId);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from touching views after the fragment is gone; the
		// progress dialog it would have closed is closed here.
		if (mLeadPOST != null) {
			mLeadPOST.cancel(true);
			mLeadPOST.pDialog.dismiss();
		}
	}

	/**
	 * Action ids 1 and 2 share the text from getLeadersDataString, and 3 sends the invitation
	 * string; any other id does nothing, though both strings are still built.
	 */
	protected void handleSharing(int actionId) {

		String invitation = activity.getResources().getString(R.string.invitation);
		String strShare = getLeadersDataString();

		if (actionId == 1) {
			activity.postToFb(strShare, activity.getResources().getString(R.string.app_name) + " - Android ", "");
		} else if (actionId == 2) {
			activity.shareTo(strShare, "", "https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		} else if (actionId == 3) {
			activity.inviteFriends(invitation);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.leaderboard_day, container, false);

		tvName01 = (TextView) view.findViewById(R.id.tvLB01Name);
		tvName02 = (TextView) view.findViewById(R.id.tvLB02Name);
		tvName03 = (TextView) view.findViewById(R.id.tvLB03Name);
		tvScore01 = (TextView) view.findViewById(R.id.tvLB01Score);
		tvScore02 = (TextView) view.findViewById(R.id.tvLB02Score);
		tvScore03 = (TextView) view.findViewById(R.id.tvLB03Score);
		tvGames01 = (TextView) view.findViewById(R.id.tvLB01Games);
		tvGames02 = (TextView) view.findViewById(R.id.tvLB02Games);
		tvGames03 = (TextView) view.findViewById(R.id.tvLB03Games);
		tvAvg01 = (TextView) view.findViewById(R.id.tvLB01Avg);
		tvAvg02 = (TextView) view.findViewById(R.id.tvLB02Avg);
		tvAvg03 = (TextView) view.findViewById(R.id.tvLB03Avg);
		// Cleared so the top three slots show nothing until results arrive; with fewer than three
		// entries the unused slots stay blank, and the share text then has empty brackets for
		// them.
		tvName01.setText("");
		tvScore01.setText("");
		tvGames01.setText("");
		tvAvg01.setText("");
		tvName02.setText("");
		tvScore02.setText("");
		tvGames02.setText("");
		tvAvg02.setText("");
		tvName03.setText("");
		tvScore03.setText("");
		tvGames03.setText("");
		tvAvg03.setText("");

		tvRank = (TextView) view.findViewById(R.id.tvLead_player_rank);
		tvMsg = (TextView) view.findViewById(R.id.tvLeadList_msg);
		list = (ListView) view.findViewById(R.id.scoreList_lead);
		btnMenu = (Button) view.findViewById(R.id.btnMenu);
		// Both buttons start disabled; onPostExecute always re-enables Menu, but enables Share
		// only after a successful parse.
		btnMenu.setEnabled(false);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setEnabled(false);

		btnLBWeek = (ImageButton) view.findViewById(R.id.btnLBWeek);
		btnLBMonth = (ImageButton) view.findViewById(R.id.btnLBMonth);
		btnLBAll = (ImageButton) view.findViewById(R.id.btnLBAll);

		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.replaceScreen(new FgMenu());
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				quickAction.show(view);
			}
		});

		btnLBWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.replaceScreen(new FgLeaderboardWeek());
			}
		});

		btnLBMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.replaceScreen(new FgLeaderboardMonth());
			}
		});

		btnLBAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.replaceScreen(new FgLeaderboardAll());
			}
		});

		// Post to server and get feed from server
		mLeadPOST = new LeadPOST(activity, LoginData.email);
		// Runs each time the view is created, so coming back to this screen fetches again; the
		// string argument is not read by doInBackground.
		mLeadPOST.execute("");

		return view;
	}

	/**
	 * Builds a header line with the activity's current time and then one line per rank as
	 * "rank\t[score]\tname\r\n"; for example, a top score of 120 for name X gives
	 * "1\t[120]\tX\r\n". Ranks 1 to 3 come from the text views, and later ones from scorelist in
	 * list order.
	 */
	private String getLeadersDataString() {
		String strLbData = "Today's Leaders (till " + activity.getCurrentTime() + ") - "
				+ activity.getResources().getString(R.string.app_name) + " - Android \r\n";
		strLbData += "1";
		strLbData += "\t[";
		strLbData += tvScore01.getText();
		strLbData += "]\t";
		strLbData += tvName01.getText();
		strLbData += "\r\n";
		strLbData += "2";
		strLbData += "\t[";
		strLbData += tvScore02.getText();
		strLbData += "]\t";
		strLbData += tvName02.getText();
		strLbData += "\r\n";
		strLbData += "3";
		strLbData += "\t[";
		strLbData += tvScore03.getText();
		strLbData += "]\t";
		strLbData += tvName03.getText();
		strLbData += "\r\n";

		for (int i = 0; i < scorelist.size(); i++) {
			HashMap<String, String> map = scorelist.get(i);
			strLbData += map.get("Rank");
			strLbData += "\t[";
			strLbData += map.get("HighScore");
			strLbData += "]\t";
			strLbData += map.get("Name");
			strLbData += "\r\n";
		}
		return strLbData;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground on a worker
	 * thread; exception and errMsg carry any failure from the background step to onPostExecute.
	 */
	public class LeadPOST extends AsyncTask<String, Void, JSONObject> {

		Context mContext = null;
		String strEmail = "";
		String strUsername = "";
		String errMsg = "";
		int rank;
		int score;
		int totGames;
		int totScore;
		int intUID;
		String strName;
		Exception exception = null;
		String result;
		/**
		 * Created in onPreExecute, which runs on execute; onDestroy relies on that when it
		 * dismisses it.
		 */
		private ProgressDialog pDialog;
		private JSONArray statistics;
		private JSONArray ranking;
		private JSONObject jsonObject;

		LeadPOST(Context context, String email) {
			mContext = context;
			strEmail = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Retrieving Data ...");
			pDialog.setIndeterminate(false);
			// The user can dismiss the dialog, but the task keeps running and still updates the
			// views.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... arg0) {

			try {
				// Left empty, so the request body is an empty form and strEmail is not sent.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				// Set the default socket timeout (SO_TIMEOUT) in milliseconds which
				// is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);

				// Both the connect and the read timeout are 15000 ms, so a stalled server fails
				// after about 15 seconds per phase.
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_LB_DAY));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// If any step above throws, result stays null and exception records the cause.
				result = EntityUtils.toString(entity);

			} catch (Exception e) {
				Log.e("ClientServerDemo", "Error:", e);
				exception = e;
			}

			// Runs even after a network failure; the parse of a null result then fails into one of
			// the catches, while exception still carries the network error.
			try {
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				Log.e("ClientServerDemo", "JSONException:", e);
				// A reply that is not JSON, such as plain error text, becomes the message shown in
				// the toast.
				errMsg = result;
			} catch (Exception e) {
				Log.e("SSQuiz", "Error:", e);
				errMsg = "";
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// The dialog closes first, so an error toast is not shown behind it.
			pDialog.dismiss();
			btnMenu.setEnabled(true);

			// The results are used only when the request raised no exception and parsing set no
			// error message.
			if ((exception == null) && (errMsg == "")) {

				try {
					ranking = json.getJSONArray("Statistics");
					scorelist.clear();
					for (int i = 0; i < ranking.length(); i++) {

						JSONObject c = ranking.getJSONObject(i);

						String score = c.getString("HighScore");
						String name = c.getString("Name");
						// Rank comes from the array position, so the server's order alone defines
						// the ranking: index 0 is rank 1.
						String rank = Integer.toString(i + 1);
						String games = c.getString("TotGame");
						// getInt throws JSONException if Average or TotGame is not numeric, which
						// ends the loop and goes to the catch below.
						int intAvg = c.getInt("Average");
						int intGames = c.getInt("TotGame");
						// Shows the server's average followed by the getGrade result, computed
						// from games and average, in brackets.
						String avg = c.getString("Average") + " [" + activity.getGrade(intGames, intAvg) + "]";

						// Indices 0 to 2 fill the fixed slots; from index 3 (rank "4") rows go to
						// scorelist.
						switch (i) {
						case 0:
							tvName01.setText(name);
							tvScore01.setText(score);
							tvGames01.setText("Games: " + games);
							tvAvg01.setText("Average: " + avg);
							break;
						case 1:
							tvName02.setText(name);
							tvScore02.setText(score);
							tvGames02.setText("Games: " + games);
							tvAvg02.setText("Average: " + avg);
							break;
						case 2:
							tvName03.setText(name);
							tvScore03.setText(score);
							tvGames03.setText("Games: " + games);
							tvAvg03.setText("Average: " + avg);
							break;
						default:
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("HighScore", score);
							map.put("Name", name);
							map.put("Rank", rank);
							map.put("Games", "Games: " + games);
							map.put("Average", "Average: " + avg);
							scorelist.add(map);
							break;
						}
					}
					// SimpleAdapter pairs each key with the view id at the same position in the
					// two arrays.
					ListAdapter adapter = new SimpleAdapter(activity, scorelist, R.layout.score_row, new String[] { "Rank", "Name", "HighScore",
							"Games", "Average" }, new int[] { R.id.tvRow_rank, R.id.name, R.id.highscore, R.id.tvRank02Avg, R.id.tvRank02Name });
					list.setAdapter(adapter);
					btnShare.setEnabled(true);

				} catch (JSONException e) {
					// Share stays disabled here, and scorelist may already be cleared or half
					// filled when the loop stops.
					e.printStackTrace();
					errMsg += e.getMessage();
					Toast.makeText(activity.getApplicationContext(), "Could not retrieve data from server", Toast.LENGTH_SHORT).show();
				}
			} else {
				// A network exception's message is appended to errMsg, which is shown and then
				// reset to empty.
				if (exception != null)
					errMsg += "Exception: " + exception.getMessage();
				Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				errMsg = "";
			}
		}
	}
}
