/*
 * Shows the weekly leaderboard. onCreateView blanks the three podium slots, wires the navigation
 * buttons and starts a LeadPOST task. The task posts an empty form to the weekly URL and parses
 * the JSON reply. Its onPostExecute fills the first three entries into fixed text views and puts
 * the rest into scorelist, which backs the ListView. Sharing builds its text from those same views
 * and scorelist, so the share button stays disabled until a reply has been parsed. onDestroy
 * cancels the task if it is still running.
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

public class FgLeaderboardWeek extends Fragment {  
	
	private TextView tvName01, tvName02, tvName03;
	private TextView tvScore01, tvScore02, tvScore03;
	private TextView tvGames01, tvGames02, tvGames03;
	private TextView tvAvg01, tvAvg02, tvAvg03;	
	private TextView tvRank, tvMsg;
	public ListView list;
	private MainActivity activity;
	private QuickAction quickAction;
	private Button btnMenu, btnShare;
	private ImageButton btnLBDay, btnLBMonth, btnLBAll;
	/**
	 * Holds ranks four and onward as maps keyed Rank, Name, HighScore, Games and Average. The
	 * ListView adapter and the share text both read it, and it is cleared before each refill.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();
	/**
	 * Kept as a field so that onDestroy can cancel the task and close its dialog.
	 */
	private LeadPOST mLeadPOST;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The host activity must be a MainActivity, or this cast throws ClassCastException.
	    activity = (MainActivity) getActivity();
	    quickAction = activity.createShareMenu();
	    // The popup is dismissed before the chosen action id is passed on to handleSharing.
	    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	        public void onItemClick(final QuickAction source, int pos, int actionId) {
	        	quickAction.dismiss();
	        	handleSharing(actionId);	        	
	        	
	        }
	    });
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption means onPostExecute is not called, so a late response never
		// touches the views of a destroyed fragment; the progress dialog it would have closed is
		// closed here.
		if (mLeadPOST!=null) {
			mLeadPOST.cancel(true);
			mLeadPOST.pDialog.dismiss();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.leaderboard_week, container, false);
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
		
		// The slots stay empty until a reply arrives; if the reply has fewer than three entries,
		// the unused slots stay blank.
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
		// Both buttons start disabled. Menu is re-enabled when the task finishes, even on error;
		// Share is re-enabled only after a successful parse.
		btnMenu.setEnabled(false);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setEnabled(false);
		btnLBDay = (ImageButton) view.findViewById(R.id.btnLBDay);
		btnLBMonth = (ImageButton) view.findViewById(R.id.btnLBMonth);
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
		
		btnLBDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardDay());
			}
		});
		btnLBMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardMonth());
			}
		});
		btnLBAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardAll());
			}
		});
		// A new task starts each time the view is created, so returning to this screen fetches the
		// data again.
		mLeadPOST = new LeadPOST(activity, LoginData.email);
		mLeadPOST.execute("");
		

		return view;
	}
	
	/**
	 * Action id 1 posts the leaders text, 2 shares it with the store link, and 3 sends the
	 * invitation string; any other id does nothing.
	 */
	protected void handleSharing(int actionId) {
		String invitation = activity.getResources().getString(R.string.invitation);
		String strShare = getLeadersDataString();
		if (actionId == 1) {
			activity.postToFb(strShare,(activity.getResources().getString(R.string.app_name)+" - Android "), "");
		}else if (actionId == 2){
			activity.shareTo(strShare, "", "https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		} else if (actionId == 3){
			activity.inviteFriends(invitation);
		}
		
	}
	
	/**
	 * Each line has the form rank, tab, score in brackets, tab, name, CRLF. For example, score 120
	 * with name X gives "1\t[120]\tX". The rows taken from scorelist use their stored Rank, which
	 * starts at 4.
	 */
	private String getLeadersDataString() {
		String strLbData = "This Week's Leaders (till " + activity.getCurrentTime() + ") - "
				+ activity.getResources().getString(R.string.app_name) + " - Android \r\n";
		
		strLbData += ("1");
		strLbData += ("\t[");
		strLbData += (tvScore01.getText());
		strLbData += ("]\t");
		strLbData += (tvName01.getText());
		strLbData += ("\r\n");
		
		strLbData += ("2");
		strLbData += ("\t[");
		strLbData += (tvScore02.getText());
		strLbData += ("]\t");
		strLbData += (tvName02.getText());
		strLbData += ("\r\n");
		
		strLbData += ("3");
		strLbData += ("\t[");
		strLbData += (tvScore03.getText());
		strLbData += ("]\t");
		strLbData += (tvName03.getText());
		strLbData += ("\r\n");
		
		for (int i = 0; i < scorelist.size(); i++) {
			HashMap<String, String> map = scorelist.get(i);
			strLbData += (map.get("Rank"));
			strLbData += ("\t[");
			strLbData += (map.get("HighScore"));
			strLbData += ("]\t");
			strLbData += (map.get("Name"));
			strLbData += ("\r\n");						
		}
		return strLbData;
	}
	/**
	 * Shows a progress dialog, fetches and parses the reply off the UI thread, then fills the
	 * views on the UI thread.
	 */
	public class LeadPOST extends AsyncTask<String, Void, JSONObject> {

		private ProgressDialog pDialog;
		private JSONArray ranking;
		private JSONArray statistics;
		private JSONObject jsonObject;
		String result;

		Context mContext = null;
		String strEmail = "";
		String strUsername = "";
		String errMsg = "";
		Exception exception = null;
		int totScore, score, totGames, intUID, rank;
		String strName;

		LeadPOST(Context c, String strEmail) {
			mContext = c;
			this.strEmail = strEmail;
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
		protected JSONObject doInBackground(String... args) {

			// A network or HTTP failure is stored in exception, and result stays null.
			try {

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				// The default value is zero, that means the timeout is not
				// used.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_LB_WEEK));

				// The posted form has no fields.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response;
				response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);

			} catch (Exception e) {
				Log.e("ClientServerDemo", "Error:", e);
				exception = e;
			}
			// A null result makes this constructor throw, which the generic catch below handles;
			// the stored exception then supplies the message. A body that is not JSON ends up in
			// errMsg and is later shown as the toast text.
			try {
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				Log.e("ClientServerDemo", "JSONException:", e);
				errMsg = result;
			} catch (Exception e) {
				Log.e("SSQuiz", "Error:", e);
				errMsg = "";
			}
			// Returns null whenever parsing failed. In that case onPostExecute takes the error
			// branch and never reads json.
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// dismiss the dialog
			pDialog.dismiss();
			btnMenu.setEnabled(true);

			// A failure shows a toast and is then reset, so the list and podium keep whatever they
			// showed before.
			if (exception != null || errMsg != "") {
				// set error message;
				if (exception != null) {
					errMsg = errMsg + "Exception: " + exception.getMessage();
				}
				Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				errMsg = "";
			} else {
				try {
					
					// Only the "Statistics" array is read from the reply.
					ranking = json.getJSONArray("Statistics");
					scorelist.clear();

					for (int i = 0; i < ranking.length(); i++) {
						JSONObject c = ranking.getJSONObject(i);

						String score = c.getString("HighScore");
						String name = c.getString("Name");
						// The rank comes from the position in the array, not from the server; for
						// example, index 3 gives "4".
						String rank = Integer.toString(i + 1);
						String strGames = c.getString("TotGame");
						// Average and TotGame must be numeric. Otherwise getInt throws a
						// JSONException, and the entries already handled stay on screen.
						int intAvg = c.getInt("Average");
						int intGames = c.getInt("TotGame");
						// For example, Average 7 gives "7 [g]", where g is what activity.getGrade
						// returns for the games count and the average.
						String strAvg = c.getString("Average") + " ["
								+ activity.getGrade(intGames, intAvg) + "]";
						
						// Indexes 0 to 2 fill the podium views; every later entry becomes a list
						// row.
						switch (i) {
						case 0:
							tvName01.setText(name);
							tvScore01.setText(score);
							tvGames01.setText("Games: " + strGames);
							tvAvg01.setText("Average: " + strAvg);
							break;
						case 1:
							tvName02.setText(name);
							tvScore02.setText(score);
							tvGames02.setText("Games: " + strGames);
							tvAvg02.setText("Average: " + strAvg);
							break;
						case 2:
							tvName03.setText(name);
							tvScore03.setText(score);
							tvGames03.setText("Games: " + strGames);
							tvAvg03.setText("Average: " + strAvg);
							break;
						default:
							HashMap<String, String> map = new HashMap<String, String>();

							map.put("HighScore", score);
							map.put("Name", name);
							map.put("Rank", rank);
							map.put("Games", "Games: "+strGames);
							map.put("Average", "Average: "+strAvg);
							scorelist.add(map);
							break;
						}

					}
					// The keys map to the row view ids in order, so Games goes into tvRank02Avg
					// and Average into tvRank02Name.
					ListAdapter adapter = new SimpleAdapter(activity, scorelist, R.layout.score_row, new String[] {
							"Rank", "Name", "HighScore", "Games", "Average" }, new int[] { R.id.tvRow_rank,
							R.id.name, R.id.highscore, R.id.tvRank02Avg, R.id.tvRank02Name });
							list.setAdapter(adapter); 					
					btnShare.setEnabled(true);
				} catch (JSONException e) {
					e.printStackTrace();
					errMsg = errMsg + e.getMessage();
					Toast.makeText(activity.getApplicationContext(), "Could not retrieve data from server",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}	

}
