/*
 * Shows the high-score leaderboard. When the view is created, it posts the logged-in email to a
 * server address taken from resources. The inner AsyncTask turns the JSON reply into the player's
 * rank and a list of ranked rows. It writes the player's statistics into this fragment's fields
 * and fills scorelist on the UI thread. scorelist then feeds both the ListView adapter and the
 * share text from getLeadersDataString. The menu and share buttons stay disabled until the task
 * finishes, and share is enabled only after a successful parse.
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgRecordHS extends Fragment {
	private MainActivity activity;
	private QuickAction quickAction;
	private LeadPOST mLeadPOST;
	private TextView tvRank;
	private TextView tvMsg;
	private Button btnMenu;
	private Button btnShare;
	private ImageButton btnLBWeek;
	private ImageButton btnLBMonth;
	private ImageButton btnLBAll;
	/**
	 * Holds one map per ranked player with keys HighScore, Name, Rank, Games and Average. Games
	 * and Average carry display prefixes, while HighScore is the bare value.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();

	public ListView list;
	/**
	 * These player statistics are written by the task's onPostExecute from the first Statistics
	 * row. Only rank is shown on screen.
	 */
	int score;
	int totGames;
	int totScore;
	int rank;
	/**
	 * The integer average score per game, or 0 when the player has no games.
	 */
	int avgs;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The cast requires the host to be MainActivity, because the share menu and all later
		// callbacks use its helpers.
		this.activity = (MainActivity) getActivity();
		quickAction = this.activity.createShareMenu();

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
				// The popup is closed first, and the action id it reports picks the share target.
				quickAction.dismiss();
				handleSharing(actionId);
			}
		});		
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling means the AsyncTask framework skips onPostExecute, so no views are touched
		// after the fragment is destroyed; the progress dialog it would have closed is closed here.
		if (this.mLeadPOST != null) {
			this.mLeadPOST.cancel(true);
			this.mLeadPOST.pDialog.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Set view
		View view = inflater.inflate(R.layout.records_hs, container, false);

		// Get handlers on Controls
		this.tvRank 	= (TextView) view.findViewById(R.id.tvLead_player_rank);
		this.tvMsg 		= (TextView) view.findViewById(R.id.tvLeadList_msg);
		this.list	= (ListView) view.findViewById(R.id.scoreList_lead);
		this.btnMenu = (Button) view.findViewById(R.id.btnMenu);
		// onPostExecute enables the menu button whether the request succeeded or not.
		this.btnMenu.setEnabled(false);

		this.btnShare = (Button) view.findViewById(R.id.btnShare);
		// Share waits until scorelist has been filled from a parsed reply.
		this.btnShare.setEnabled(false);

		this.btnLBWeek = (ImageButton) view.findViewById(R.id.btnLBWeek);
		this.btnLBMonth = (ImageButton) view.findViewById(R.id.btnLBMonth);
		this.btnLBAll = (ImageButton) view.findViewById(R.id.btnLBAll);

		this.btnMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				activity.replaceScreen(new FgMenu());
			}
		});
		
		this.btnShare.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				quickAction.show(view);
			}
		});	

		this.btnLBWeek.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordTS());
			}
		});
		
		this.btnLBMonth.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordTG());
			}
		});
		
		this.btnLBAll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordAS());
			}
		});

		//Request records
		mLeadPOST = new LeadPOST(this.activity, LoginData.email);
		// Each view creation starts a fresh request. The empty argument is never read by
		// doInBackground.
		mLeadPOST.execute("");

		return view;
	}	
	
	/**
	 * Action id 1 goes to postToFb, 2 to shareTo with the store link, and 3 to inviteFriends with
	 * the invitation string. Other ids are ignored.
	 */
	protected void handleSharing(int actionId)
	{
		String invitation = activity.getResources().getString(R.string.invitation);
		String strShare = this.getLeadersDataString();
		if(actionId == 1)
		{
			activity.postToFb(
					strShare, 
					activity.getResources().getString(R.string.app_name) + " - Android ", 
					""
					);
		}
		else if(actionId == 2)
		{
			activity.shareTo(
					strShare,  
					"", 
					"https://play.google.com/store/apps/details?id=com.cynovel.spellgame"
					);
		}
		else if(actionId == 3)
		{			
			activity.inviteFriends(invitation);
		}
	}	
	
	private String getLeadersDataString()
	{
		// For example, rank 3 with high score 900 appends "3\t[Highscore: 900]\t" then the name
		// and CRLF. HighScore is stored bare, so the label is added only here.
		String strLbData = "Top 100 Highscores (" + activity.getCurrentTime() + ") \r\n";
		
		for(int i = 0; i < scorelist.size(); i++)
		{
			HashMap<String, String> map = scorelist.get(i);
			strLbData += map.get("Rank");
			strLbData += "\t[";
			strLbData += "Highscore: " + map.get("HighScore");
			strLbData += "]\t";
			strLbData += map.get("Name");
			strLbData +="\r\n";
		}
		
		return strLbData;
	}

	/**
	 * Does the network work in doInBackground and the UI updates in onPostExecute. AsyncTask makes
	 * the fields set on the worker thread visible to the UI callback.
	 */
	public class LeadPOST extends AsyncTask<String, Void, JSONObject> { 

		/**
		 * Created in onPreExecute. The outer onDestroy dismisses it through this field.
		 */
		private ProgressDialog pDialog;
		Context mContext = null;
		private JSONArray ranking;
		private JSONArray statistics;
		private JSONObject jsonObject;
		String strEmail = "";
		String strName;
		String strUsername = "";
		String result;  
		/**
		 * Success requires this to still hold its initial literal when onPostExecute runs.
		 */
		String errMsg = "";
		int intUID;
		/**
		 * Non-null only when the request itself threw. Its message is appended to the error toast.
		 */
		Exception exception = null;

		LeadPOST(Context c, String email){
			this.mContext = c;
			this.strEmail = email;		
		}  

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Retrieving Data ...");
			pDialog.setIndeterminate(false);
			// Closing the dialog by the user does not stop the request.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... arg0){
			try {

				// Prepare parameters
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email", strEmail));

				// Set timeout for post request to 15 seconds
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				// Both the connect and the read limit are 15000 ms. Exceeding either throws into
				// the catch below.
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_REC_HS));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//Execute post request
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// If any earlier step throws, result is left null.
				result=EntityUtils.toString(entity);

			} catch(Exception e){
				Log.e("ClientServerDemo", "Error:", e);
				exception = e;
			}

			// Parsing runs even when the request threw. A body that is not JSON is copied into
			// errMsg, which sends onPostExecute to the error branch.
			try	{
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				Log.e("ClientServerDemo", "JSONException:", e);
				errMsg = result;
			} catch (Exception e) {
				Log.e("SSQuiz", "Error:", e);
				// Any other parse failure resets errMsg. A recorded request exception still
				// selects the error branch.
				errMsg = "";
			}

			return jsonObject;
		}
		
		
		@Override
		protected void onPostExecute(JSONObject json) 
		{
			pDialog.dismiss();
			// The menu is enabled on every outcome so the screen can always be left.
			btnMenu.setEnabled(true);
			
			if(exception == null && errMsg == "")
			{
				try 
				{
					this.statistics = json.getJSONArray("Statistics");
					// The first Statistics element is the player's own record. A missing key or an
					// empty array throws into the catch below.
					JSONObject c = this.statistics.getJSONObject(0);

					score    = c.getInt("HighScore");
					totGames = c.getInt("TotGame");
					totScore = c.getInt("TotScore");
					rank     = c.getInt("Rank");
					// Integer division truncates: 250 points over 3 games gives 83. The zero check
					// avoids dividing by zero for a player with no games.
					avgs = (totGames == 0) ? 0 : totScore / totGames;

					tvRank.setText("Your Rank: " + Integer.toString(rank));

					//Read ranking

					this.ranking = json.getJSONArray("Ranking");				
					// The list is cleared so that reloading does not append rows twice.
					scorelist.clear();

					for(int i = 0; i < ranking.length(); i++)
					{
						c = ranking.getJSONObject(i);
						
						// Fetch items
						String score = c.getString("HighScore");
						String name = c.getString("Name");
						String rank = c.getString("Rank");

						String games = c.getString("TotGame");
						int intAvg = c.getInt("Average");	
						int intGames = c.getInt("TotGame");
						// The average gets the grade appended, such as "85 [x]", where x is what
						// getGrade returns for that game count and average.
						String avg = c.getString("Average") + " [" + activity.getGrade(intGames, intAvg) + "]";

						// put in hashmap
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("HighScore", score);
						map.put("Name", name);
						map.put("Rank", rank);
						map.put("Games", "Games: " + games);
						map.put("Average", "Average: " + avg);

						// add hashlist to arraylist
						scorelist.add(map);
					}

					// Key order must match the id order, because SimpleAdapter pairs them by
					// position.
					ListAdapter adapter = new SimpleAdapter(activity, scorelist,                    
							R.layout.score_row,                
							new String[] { "Rank", "Name", "HighScore", "Games", "Average"}, 
							new int[] { R.id.tvRow_rank, R.id.name, R.id.highscore , R.id.tvRank02Avg, R.id.tvRank02Name  });

					list.setAdapter(adapter);
					btnShare.setEnabled(true);

				} catch (JSONException e) {
					e.printStackTrace();
					// The detail goes into errMsg, while the user sees a fixed message.
					errMsg += e.getMessage();
					Toast.makeText(activity.getApplicationContext(), "Could not retrieve data from server", Toast.LENGTH_SHORT).show();
				}                				
			}
			else
			{
				if(exception != null)
					errMsg += "Exception: " +  exception.getMessage();
				
				Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				errMsg = "";
			}
		}
	}
}
