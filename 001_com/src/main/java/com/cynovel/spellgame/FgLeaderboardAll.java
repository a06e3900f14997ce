/*
 * Shows the all-time leaderboard. Creating the view starts a background HTTP POST that fetches a
 * JSON ranking. The first three entries fill fixed views, later entries fill a list, and then
 * sharing is enabled. The menu and period buttons switch screens through the host activity, and
 * the share menu builds a text summary from what is on screen. The fragment and its task share the
 * view fields and the score list. The task's onPostExecute writes to views bound in onCreateView,
 * and onDestroy cancels the task and closes its dialog.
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

public class FgLeaderboardAll extends Fragment {
	public ListView list;
	private Button btnMenu, btnShare;
	/**
	 * Set in onCreate by casting the host, so the fragment must be hosted by a MainActivity or a
	 * ClassCastException is thrown there.
	 */
	private MainActivity activity;
	/**
	 * Kept so onDestroy can cancel the request that is still running; each call to onCreateView
	 * replaces it with a new task.
	 */
	private LeadPOST mLeadPOST;
	private TextView tvName01, tvScore01, tvGames01, tvAvg01,
			tvName02, tvScore02, tvGames02, tvAvg02,
			tvName03, tvScore03, tvGames03, tvAvg03, tvRank, tvMsg;
	private ImageButton btnLBWeek, btnLBMonth, btnLBDay;
	private QuickAction quickAction ;
	
	/**
	 * Holds ranks four and below, feeding both the list adapter and the share text; each
	 * successful load clears it before refilling.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) this.getActivity();
		
		// The share menu is built once per fragment instance; its listener dismisses the popup
		// before dispatching, so the popup is closed whichever action runs.
		quickAction = activity.createShareMenu();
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
			// Cancelling means onPostExecute is not delivered, so the views are not touched after
			// the fragment is gone; the progress dialog it would have closed is closed here.
			if(mLeadPOST != null) {
				mLeadPOST.cancel(true);
				mLeadPOST.pDialog.dismiss();
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.leaderboard_all, container,
				false);
		
		// Top three leaders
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
		

		// Cleared so that when the server returns fewer than three entries, the unused top slots
		// show nothing and share as empty fields.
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
		
		tvRank = (TextView) view
				.findViewById(R.id.tvLead_player_rank);
		tvMsg = (TextView) view.findViewById(R.id.tvLeadList_msg);

		list = (ListView) view.findViewById(R.id.scoreList_lead);
		btnMenu = (Button) view.findViewById(R.id.btnMenu);
		// Menu is enabled in onPostExecute whether the load fails or succeeds, but Share only
		// after a successful parse, so getLeadersDataString reads filled views.
		btnMenu.setEnabled(false);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setEnabled(false);
		
		btnLBWeek = (ImageButton) view.findViewById(R.id.btnLBWeek);
		btnLBMonth = (ImageButton) view.findViewById(R.id.btnLBMonth);
		btnLBDay = (ImageButton) view.findViewById(R.id.btnLBDay);
				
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
		btnLBDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.replaceScreen(new FgLeaderboardDay());
			}
		});

		// Runs after every view field is bound, because onPostExecute writes to these views.
		mLeadPOST = new LeadPOST(activity, LoginData.email);
		mLeadPOST.execute("");

		return view;
	}
	
	/**
	 * Action ids 1, 2 and 3 select Facebook, generic share and invite; any other id does nothing.
	 */
	protected void handleSharing(final int actionId) {
		final String invitation = activity.getResources()
				.getString(R.string.invitation);

		String strMsg = getLeadersDataString();

		if (actionId == 1) {
			// Facebook Sharing
			String strTitle = activity.getResources().getString(
					R.string.app_name)
					+ " - Android ";
			activity.postToFb(strMsg, strTitle, "");
		} else if (actionId == 2) {
			// Other methods Sharing
			final String message = strMsg;
			activity.shareTo(message, "",
					"https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		} else if (actionId == 3) {
			// Invite Friends
			activity.inviteFriends(invitation);
		}
	}

	/**
	 * Builds a header line, then one CRLF-terminated line per rank in the form rank, tab,
	 * bracketed score, tab, name. For example, a third slot with score 250 gives "3\t[250]\t"
	 * followed by the name.
	 */
	private String getLeadersDataString() {
		String strLbData = "This AllTime Leaders (till " + activity.getCurrentTime() + ") - "
				+ activity.getResources().getString(
						R.string.app_name)
				+ " - Android \r\n";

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

		// List rows keep server order, and their "Rank" values come from the position in the
		// response, so the text continues at 4 after the top three.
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

	// LeadPOST AsyncTask
	public class LeadPOST extends AsyncTask<String, Void, JSONObject> {
		String result, strName;
		int intUID, score, rank, totGames, totScore;
		Context mContext = null;
		String strEmail = "";
		String strUsername = "";
		String errMsg = "";
		Exception exception = null;

		/**
		 * Created in onPreExecute, which execute runs on the calling thread before returning, so
		 * it exists by the time onDestroy can dismiss it.
		 */
		private ProgressDialog pDialog;
		private JSONObject jsonObject;
		private JSONArray statistics;
		private JSONArray ranking;

		// constructor
		LeadPOST(Context context, String email) {
			this.mContext = context;
			this.strEmail = email;
		}

		// Before starting background thread Show Progress Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Retrieving Data ...");
			pDialog.setIndeterminate(false);
			// The user can dismiss the dialog with Back; this does not stop the request, which
			// still finishes in onPostExecute.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			try {
				// No request parameters are sent
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// Connection and socket timeouts
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect and the read timeouts are 15000 ms, so a stalled server ends in
				// an exception after at most that long per phase.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
								
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_LB_ALL));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				// On any failure above, result stays null and the exception is kept for
				// onPostExecute to report.
				result = EntityUtils.toString(entity);
			} catch (Exception e) {
				Log.e("ClientServerDemo", "Error:", e);
				exception = e;
			}

			// A body that is not a JSON object leaves jsonObject null and stores the raw body in
			// errMsg, so the server's text is what the toast shows; other failures clear errMsg.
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

		// After completing background task Dismiss the progress dialog
		@Override
		protected void onPostExecute(JSONObject json) {
			// Runs on the UI thread only if the task was not cancelled, so the views it touches
			// still belong to a live fragment.
			pDialog.dismiss();
			btnMenu.setEnabled(true);

			// On error, a network exception's message is appended after any text already in
			// errMsg, shown as a short toast, and errMsg is then reset.
			if (exception != null || errMsg != "") {
				if (exception != null) {
					errMsg += "Exception: ";
					errMsg += exception.getMessage();
				}
				Toast.makeText(activity.getApplicationContext(),
						errMsg, Toast.LENGTH_SHORT).show();
				errMsg = "";
			}

			else {

				try {

					// The response must hold an array under "Statistics"; a missing key jumps to
					// the JSONException handler before any view changes.
					ranking = json.getJSONArray("Statistics");
					scorelist.clear();

					for (int i = 0; i < ranking.length(); i++) {
						JSONObject c = ranking.getJSONObject(i);

						String score = c.getString("HighScore");
						String name = c.getString("Name");
						// Rank comes from the array position, not from the server; for example, i
						// = 3 gives "4", the first row of the list.
						String rank = Integer.toString(i + 1);
						String games = c.getString("TotGame");
						String avg = c.getString("Average");
						
						int intAvg = c.getInt("Average");						
						int intGames = c.getInt("TotGame");

						// The grade is looked up from the integer game count and average, giving
						// text such as "37 [grade]".
						avg += " [" + activity.getGrade(intGames, intAvg) + "]";

						// Indices 0 to 2 go to the fixed top-three views; every later index
						// becomes a map row for the list.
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
						}
					}

					// Keys and view ids are paired by position, so reordering one array without
					// the other moves text into different row views.
					ListAdapter adapter = new SimpleAdapter(activity,
							scorelist, R.layout.score_row, new String[] {
									"Rank", "Name", "HighScore",
									"Games", "Average" }, new int[] {
									R.id.tvRow_rank,
									R.id.name,
									R.id.highscore,
									R.id.tvRank02Avg,
									R.id.tvRank02Name });
					list.setAdapter(adapter);
					// Enabled only after every entry has parsed, so sharing is never offered for a
					// partial or failed load.
					btnShare.setEnabled(true);

				} catch (JSONException e) {
					e.printStackTrace();
					errMsg += e.getMessage();
					Toast.makeText(activity.getApplicationContext(),
							"Could not retrieve data from server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
