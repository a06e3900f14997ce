/*
 * Shows this month's leaderboard: onCreateView binds the views, wires the navigation buttons to
 * the other leaderboard screens and the menu, and starts a LeadPOST request. LeadPOST posts to a
 * URL read from resources and turns the reply into JSON in the background. Back on the UI thread
 * it puts the first three entries into fixed header views and the rest into scorelist for the
 * ListView. Menu stays disabled until the request ends and Share until parsing succeeds; sharing
 * then builds its text from the header views and scorelist, and onDestroy cancels a pending
 * request.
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

public class FgLeaderboardMonth extends Fragment {

	// JSON Node names
	private static final String TAG_LIST = "Statistics";

	// Hashmap for ListView
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();

	public ListView list;
	private LeadPOST mLeadPOST;
	private MainActivity activity;
	
	private TextView tvName01;
	private TextView tvName02;
	private TextView tvName03;
	private TextView tvScore01;
	private TextView tvScore02;
	private TextView tvScore03;
	private TextView tvGames01;
	private TextView tvGames02;
	private TextView tvGames03;
	private TextView tvAvg01;
	private TextView tvAvg02;
	private TextView tvAvg03;
	
	private TextView tvRank;
	private TextView tvMsg;
	
	private Button btnMenu;
	private Button btnShare;
	
	private ImageButton btnLBWeek;
	private ImageButton btnLBDay;
	private ImageButton btnLBAll;
	
	private QuickAction quickAction;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The host must be MainActivity; any other activity makes this cast throw
		// ClassCastException.
		activity = (MainActivity) getActivity();
		 
		// The activity builds the share menu; a picked item closes the menu, then its actionId
		// goes to handleSharing.
		quickAction = activity.createShareMenu();
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				quickAction.dismiss();
				handleSharing(actionId); 
			}
			
		});
	}

	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not run onPostExecute, so views are not updated after the
		// fragment is gone; the progress dialog it would have closed is closed here.
		if (mLeadPOST != null) {
			mLeadPOST.cancel(true);
			mLeadPOST.pDialog.dismiss();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.leaderboard_month, container, false);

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
		
		// Header fields start blank, so with fewer than three entries the unused places stay empty
		// and the share text shows "[]" for them.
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

		// Get listview
		list = (ListView) view.findViewById(R.id.scoreList_lead);

		// Buttons
		btnMenu = (Button) view.findViewById(R.id.btnMenu);
		// Re-enabled in onPostExecute once the request has finished, whether or not it succeeded.
		btnMenu.setEnabled(false);
		
		btnShare = (Button) view.findViewById(R.id.btnShare);
		// Enabled only after a successful parse, so shared text never comes from a half-empty
		// screen.
		btnShare.setEnabled(false);
		
		btnLBWeek = (ImageButton) view.findViewById(R.id.btnLBWeek);
		btnLBDay = (ImageButton) view.findViewById(R.id.btnLBDay);
		btnLBAll = (ImageButton) view.findViewById(R.id.btnLBAll);
		
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgMenu());
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
			}
		});
		
		btnLBWeek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardWeek());
			}
		});

		btnLBDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardDay());
			}
		});

		btnLBAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardAll());
			}
		});
		
		// A new request starts each time the view is created; the email is stored in the task but
		// no form field is sent with it.
		mLeadPOST = new LeadPOST(activity, LoginData.email);
		mLeadPOST.execute("");

		return view;
	}

	/**
	 * Id 1 posts the leaders text with the app name as title, 2 shares it with the store link, and
	 * 3 sends the invitation string; any other id does nothing.
	 */
	protected void handleSharing(int actionId) {
		String invitation = activity.getResources().getString(R.string.invitation);
		String strMsg = getLeadersDataString();
		
		switch (actionId) {
		case 1:
			String strApp = activity.getResources().getString(R.string.app_name);
			activity.postToFb(strMsg, strApp + " - Android ", "");
			break;

		case 2:
			activity.shareTo(strMsg, "","https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
			break;

		case 3:
			activity.inviteFriends(invitation);
			break;
		}
	}
	
	/**
	 * Builds a header line with the current time, then one "rank\t[score]\tname" line per entry,
	 * e.g. "1\t[250]\t<name>" for the top header row.
	 */
	private String getLeadersDataString() {
		String strReport = "This Month's Leaders (till " + activity.getCurrentTime() + ") -" + activity.getResources().getString(R.string.app_name) + " - Android \r\n";
		final String breakRow = "\r\n";
		final String RANK = "Rank";
		final String NAME = "Name";
		final String HIGHSCORE = "HighScore";
		
		strReport += "1";
		strReport += "\t[";
		strReport += tvScore01.getText();
		strReport += "]\t";
		strReport += tvName01.getText();
		strReport += breakRow;
		
		strReport += "2";
		strReport += "\t[";
		strReport += tvScore02.getText();
		strReport += "]\t";
		strReport += tvName02.getText();
		strReport += breakRow;
		
		strReport += "3";
		strReport += "\t[";
		strReport += tvScore03.getText();
		strReport += "]\t";
		strReport += tvName03.getText();
		strReport += breakRow;
	
		// Ranks here start at "4", because onPostExecute only adds entries at index 3 or above and
		// sets their rank to index + 1.
		for(int idx=0; idx <scorelist.size(); idx++) {
			HashMap<String, String> map = scorelist.get(idx);
			strReport += map.get(RANK);
			strReport += "\t[";
			strReport += map.get(HIGHSCORE);
			strReport += "]\t";
			strReport += map.get(NAME);
			strReport += breakRow;
		}
		
		return strReport;
	}

	/**
	 * One-shot task; AsyncTask allows execute only once, so onCreateView makes a new instance each
	 * time.
	 */
	public class LeadPOST extends AsyncTask<String, Void, JSONObject> {

		private ProgressDialog pDialog;
		Context mContext = null;
		String strEmail = "";
		String strUsername = "";
		int totScore;
		int totGames;
		int rank;
		int score;
		int intUID;
		String strName;
		String errMsg = "";
		String result;
		private JSONObject jsonObject;
		/**
		 * Set when the network step throws; onPostExecute then shows its message instead of
		 * parsing.
		 */
		Exception exception = null;

		// Leaderboard entries from the server
		private JSONArray ranking = null;
		private JSONArray statistics = null;

		/**
		 * The context is the host activity, which the progress dialog needs to display.
		 */
		LeadPOST(Context context, String theEmail) {
			mContext = context;
			strEmail = theEmail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Retrieving Data ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Create a new HttpClient and Post Header
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				HttpParams httpParams = new BasicHttpParams();
				// Both the connect and the read wait end after 15 seconds; the timeout exception
				// is stored in exception.
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				// The request body is an empty form, because nameValuePairs gets no entries.
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_LB_MONTH));

				// Add data
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity responseEntity = response.getEntity();
				// Convert the http entity into a string.
				result = EntityUtils.toString(responseEntity);

			} catch (Exception e) {
				// show error
				Log.e("ClientServerDemo", "Error:", e);
				exception = e;
			}

			// try parse the string to a JSON object
			try {
				// A reply that is not valid JSON is kept in errMsg, so the user sees the raw
				// server text as a toast; jsonObject then stays null.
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
		protected void onPostExecute(JSONObject jObject) {
			// Closed first, so the dialog goes away on the error path and on the success path
			// alike.
			pDialog.dismiss();
			btnMenu.setEnabled(true);

			// On error the method returns before jObject is read, which keeps a null result from
			// being used.
			if (exception != null || errMsg != "") {
				if (exception != null)
					errMsg += "Exception: " + exception.getMessage();

				Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				// Cleared so the error text does not carry into a later check.
				errMsg = "";
				return;
			}

			try {
				// Get the data array node
				ranking = jObject.getJSONArray(TAG_LIST);
				// Emptied before filling, so rows from an earlier fill are not kept twice.
				scorelist.clear();

				// top three go to the header views, the rest to the scorelist
				for (int i = 0; i < ranking.length(); i++) {
					JSONObject c = ranking.getJSONObject(i);

					String highscore = c.getString("HighScore");
					String user = c.getString("Name");
					// Rank comes from the entry's place in the array, not from a server field, so
					// the server's order sets the ranking.
					String rank = Integer.toString(i + 1);
					
					String games = c.getString("TotGame");
							
					// Average and TotGame are read as ints for getGrade; a non-numeric value
					// throws JSONException and ends the loop in the catch below.
					int intAvg = c.getInt("Average"); 
					int intGames =  c.getInt("TotGame");
					// The average text reads "<Average> [<result of getGrade(games, average)>]".
					// Both values are read again as ints, so a non-numeric field throws
					// JSONException and lands in the catch below.
					String avg = c.getString("Average") + " [" + activity.getGrade(intGames, intAvg) + "]";

					// With five entries, indices 0 to 2 fill the three header rows and indices 3
					// and 4 become list rows with ranks "4" and "5".
					switch (i) {
					case 0:
						tvName01.setText(user);
						tvScore01.setText(highscore);
						tvGames01.setText("Games: " + games);
						tvAvg01.setText("Average: " + avg);
						break;
						

					case 1:
						tvName02.setText(user);
						tvScore02.setText(highscore);
						tvGames02.setText("Games: " + games);
						tvAvg02.setText("Average: " + avg);
						break;
						

					case 2:
						tvName03.setText(user);
						tvScore03.setText(highscore);
						tvGames03.setText("Games: " + games);
						tvAvg03.setText("Average: " + avg);
						break;

					default:
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("HighScore", highscore);
						map.put("Name", user);
						map.put("Rank", rank);
						map.put("Games", "Games: " + games);
						map.put("Average", "Average: " + avg);

						// adding HashList to ArrayList
						scorelist.add(map);
						break;
					}
				}

				// Adding entries to list view
				ListAdapter adapter = new SimpleAdapter(activity, scorelist, R.layout.score_row,
					new String[] { "Rank", "Name", "HighScore", "Games", "Average" }, 
					new int[] { R.id.tvRow_rank, R.id.name, R.id.highscore, R.id.tvRank02Avg, R.id.tvRank02Name });
				list.setAdapter(adapter);

				// Reached only when every entry parsed, so sharing needs a complete fill.
				btnShare.setEnabled(true);
			} catch (JSONException e) {
				e.printStackTrace();
				errMsg += e.getMessage();
				// A failure partway through leaves the header rows already set, the adapter unset
				// and Share disabled.
				Toast.makeText(activity.getApplicationContext(),"Could not retrieve data from server", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
