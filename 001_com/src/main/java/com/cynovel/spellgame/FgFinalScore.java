/*
 * Shows the end-of-game screen. It reads the score and the right-answer count from its arguments,
 * posts them with the login data to the score server in a background task, and fills the player's
 * statistics and a ranking list from the JSON reply. The stored score is divided by three wherever
 * it is shown or sent. The task fills the highscore, rank, games and average fields that
 * handleSharing turns into share text, so Share stays disabled until a reply parses fully.
 * dataLoaded stops a recreated view from posting the same score again.
 */
package com.cynovel.spellgame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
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

public class FgFinalScore extends Fragment {
	
	private MainActivity activity;
	
	private Button btnMenu;
	private Button btnShare;
	ListView list;
	TextView tvHeader;
	TextView tvPlayed;
	TextView tvScore;
	private TextView tvName;
	private TextView tvHighscore;
	private TextView tvTotGames;
	private TextView tvTotScore;
	private TextView tvAvg;
	private TextView tvRank;
	
	private int totScore;
	private int totGames;
	int rank;
	int avg;
	int highscore;
	int userid = 0;
	int gameScore = -1;
	private int rightAns;
	JSONArray highscores = null;
	/**
	 * Rows are appended for each ranking entry and the list is never cleared.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();
	public JSONArray ranking;
	/**
	 * Becomes true only after a whole reply parses. onCreateView then skips the post and enables
	 * both buttons at once.
	 */
	private boolean dataLoaded = false;
	
	private QuickAction quickAction;
	private ScorePOST mScorePOST;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means this fragment works only inside MainActivity; any other host throws
        // ClassCastException.
        activity = (MainActivity)this.getActivity();
        
        // The share menu is built once per fragment instance; a picked item closes the menu, then
        // its id goes to handleSharing.
        quickAction = activity.createShareMenu();
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Dismiss the popup menu first
				quickAction.dismiss();
				handleSharing(actionId);
			}

		});

    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from touching views of a destroyed fragment; the progress
		// dialog it would have closed is closed here.
		if(mScorePOST != null) {
			mScorePOST.cancel(true);
			mScorePOST.pDialog.dismiss();
		}
	}
	protected void handleSharing(int actionId) {
		
		// Integer division applies, so a stored score of 10 is shared as 3. The other figures stay
		// 0 until the task has filled them.
		String strShare = LoginData.name + " has scored " + Integer.toString(gameScore/3) + " at " + activity.getCurrentTime() + " \r\n";
		strShare += "[Highscore: " + Integer.toString(highscore) + "] \r\n";
		strShare += "[Rank: " + Integer.toString(rank) + "] \r\n";
		strShare += "[Games: " + Integer.toString(totGames) + "] \r\n";
		strShare += "[Average: " + Integer.toString(avg) + "] \r\n";
		String invitation = "I just scored " + Integer.toString(gameScore/3);
		invitation += " My Highscore is " + Integer.toString(highscore);
		invitation +=  " and Ranked: " + Integer.toString(rank) + ". What is yours?";
		
		// 1: post to Facebook, 2: share, 3: invite friends
		if(actionId == 1) {
			activity.postToFb(strShare, activity.getResources().getString(R.string.app_name) + " - Android ", "");
		} else if (actionId == 2) {
			activity.shareTo(strShare, activity.getResources().getString(R.string.app_name) + " - Android ", "https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		} else if(actionId == 3) {
			activity.inviteFriends(invitation);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.finalscore, container, false);
		
		// The interstitial is requested every time this view is created, including recreations
		// after the score was posted.
		activity.displayInterstitial();
		
		///////////////////////// Score Header ///////////////////////
		tvHeader = (TextView)view.findViewById(R.id.tvRow_rank);
		tvHeader.setText("Highscores");
		///////////////////////// Played row ////////////////////////
		tvPlayed = (TextView)view.findViewById(R.id.tvPlayed_fs);
		/////////////////////// Current Score ///////////////////////
		tvScore = (TextView)view.findViewById(R.id.tvScore_fs);
		tvName = (TextView)view.findViewById(R.id.tvFs_Nm);
		tvHighscore = (TextView)view.findViewById(R.id.tvFs_highscore);
		tvTotGames = (TextView)view.findViewById(R.id.tvFs_TotalGames);
		tvTotScore = (TextView)view.findViewById(R.id.tvFs_TotalScore);
		
		tvRank = (TextView)view.findViewById(R.id.tvFs_rank);
		tvAvg = (TextView)view.findViewById(R.id.tvFs_avg);
		
		Bundle bundle = this.getArguments();
        // The arguments must be set with "Score" and "RightAns" before the fragment is shown; a
        // missing key reads as 0.
        gameScore = bundle.getInt("Score");
        rightAns = bundle.getInt("RightAns");
		tvScore.setText("Current Score: " + Integer.toString(gameScore/3));
		
		list = (ListView)view.findViewById(R.id.scoreList);
		///////////////////////// Buttons //////////////////////////
		btnMenu = (Button)view.findViewById(R.id.btnMenu);
		
		btnShare = (Button)view.findViewById(R.id.btnShare);
		// Both stay off until the server answers. Menu comes back on any outcome, Share only after
		// a full successful parse; a view made again after that starts with both on.
		btnShare.setEnabled(dataLoaded);
		btnMenu.setEnabled(dataLoaded);
		///////////////////////// Listeners //////////////////////////
		btnMenu.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgMenu());
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
			public void onClick(View v) {
				// Show the share menu
				quickAction.show(v);
			}
		});
		
		if(!dataLoaded) {
			///////////////////////// SCORE POST ///////////////////////
			mScorePOST = new ScorePOST(this.activity, LoginData.email, LoginData.name, LoginData.userid, gameScore, rightAns);
			// The string parameter is ignored by doInBackground.
			mScorePOST.execute("");
		}
		
		return view;
	}
	private String getVersion(){
		// "XX" is returned when the package lookup fails.
		String strVer = "XX";
		try {
		    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		    strVer = pInfo.versionName;
		    
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		return strVer;
	}
	/////////////////////////// Submit Score ///////////////////////////////
    public class ScorePOST extends AsyncTask<String, Void, JSONObject> {
		private ProgressDialog pDialog;
		   
		int intUID;
		 private JSONObject jsonObject;
		 private JSONArray statistics;
		 private double successRate;
		 String result;
		 Context mContext = null;
		 String strEmail = "";
		 String strName;
		 String strUsername = "";
		 int correct_ans = -1;
		 String errMsg = "";
		 Exception exception = null;
		 int cur_score;
		 ScorePOST(Context context, String email, String username, int userId, int nScore, int nAns){
			 mContext = context;
			 strEmail = email;
			 strUsername = username;
			 // The task declares no userid of its own, so this assignment writes the enclosing
			 // fragment's field, and doInBackground reads it from there.
			 userid = userId;
			 cur_score = nScore;
			 correct_ans = nAns;
		 }
		@Override
	     protected void onPreExecute() {

		     super.onPreExecute();
		     // Showing progress dialog before sending http request
		     pDialog = new ProgressDialog(mContext);
		     pDialog.setMessage("Submitting Score ...");
		     pDialog.setIndeterminate(false);
		     // Back dismisses the dialog, but the request keeps running.
		     pDialog.setCancelable(true);
		     pDialog.show();
		    }
		  
		@Override
	    protected JSONObject doInBackground(String... params) {
	    	
		    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		  
		    try{
		        nameValuePairs.add(new BasicNameValuePair("userid", Integer.toString(userid)));
		        nameValuePairs.add(new BasicNameValuePair("username", strUsername));
		        nameValuePairs.add(new BasicNameValuePair("email", strEmail));
		        // The score is divided by three, as it is on screen: 10 is sent as 3.
		        nameValuePairs.add(new BasicNameValuePair("score", Integer.toString(cur_score/3)));
		        nameValuePairs.add(new BasicNameValuePair("right_ans", Integer.toString(correct_ans)));
		        String gametype =  activity.getDeviceName() + " (v:"+ getVersion()+ " "+ LoginData.language + ")";
		        nameValuePairs.add(new BasicNameValuePair("gametype", gametype));
		        // Connection and socket timeouts
		        HttpParams httpParameters = new BasicHttpParams();
		        // The same 60000 ms limit is used for connecting and for waiting on socket data.
		        int timeoutConnection = 60000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
		        
		        HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_SUBMIT_SCORE));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		  
		        HttpResponse response = httpclient.execute(httppost); 
		        HttpEntity entity = response.getEntity();
		        result = EntityUtils.toString(entity);
		        
		    }catch(Exception exp){
		        Log.e("ClientServerDemo", "Error:", exp);
		        // On any request failure result stays null and the exception is kept for
		        // onPostExecute to show.
		        exception = exp;
		    }
		    
		    try{
		        	jsonObject = new JSONObject(result);
		    }catch(JSONException e){
		            Log.e("ClientServerDemo", "JSONException:", e);
		            // A body that is not JSON becomes the error text shown to the user, and
		            // jsonObject stays null.
		            errMsg = result;
		    }catch(Exception ee) {
		    	Log.e("SSQuiz", "Error:", ee);
		    	errMsg = "";
		    }
	        // This is null whenever parsing failed, so onPostExecute must check errMsg and
	        // exception before using it.
	        return jsonObject;
	    }
	  
		@Override
	    protected void onPostExecute(JSONObject result) {
			pDialog.dismiss();
			// Menu is re-enabled whatever the outcome, so the user can always leave the screen.
			btnMenu.setEnabled(true);
			// For example, a network failure leaves errMsg empty and exception set, so the toast
			// shows the exception's message.
			if(exception != null || !errMsg.contentEquals("")) {
				 if(exception != null) {
					 errMsg += exception.getMessage();
				 }
				 Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
				 
			} else {
				
				try {
			    	
			    	// Each key read here must be present; a missing key throws JSONException,
			    	// which the catch below reports in a toast.
			    	int played = result.getInt("Played");
			    	int totalQue = result.getInt("TotalQue");
			    	
			    	tvPlayed.setText("[ Players: " + Integer.toString(LoginData.players) + " ] & [ Played: " + Integer.toString(played) + " times ]");
			    	LoginData.totQue = totalQue;
			    	LoginData.played = played;
			    	statistics = result.getJSONArray("Statistics");
			    	
		            // Only the first Statistics entry is read, and it is taken as this player's
		            // figures.
		            JSONObject c = statistics.getJSONObject(0);
		            
		            highscore = c.getInt("HighScore");
		            totGames = c.getInt("TotGame");
		            totScore = c.getInt("TotScore");
		            successRate = c.getDouble("Success");
		            rank = c.getInt("Rank");
		            avg = 0; 
		            // Integer division, guarded for zero games: a total score of 250 over 8 games
		            // gives an average of 31.
		            if(totGames != 0 ) avg = totScore/totGames;
		            
		            String strNm = c.getString("Name");
		            tvName.setText(strNm);
		            tvRank.setText(Integer.toString(rank));
		            tvHighscore.setText(Integer.toString(highscore));
		            tvTotGames.setText(Integer.toString(totGames));
		            //it shows n% for pass que
		            tvTotScore.setText(Double.toString(successRate) + " %");
		            tvAvg.setText(Integer.toString(avg) + " [" + activity.getGrade(totGames, avg) + "]");
		            
		            /////////// GETTING LISTS ///////////////
		            ranking = result.getJSONArray("Ranking");
		            
		            for(int i = 0; i < ranking.length(); i++){
			            JSONObject cc = ranking.getJSONObject(i);
			             
			            // Storing each json item in variable
			            String strHS = cc.getString("HighScore");
			            String strName = cc.getString("Name");
			            String strRank = cc.getString("Rank");
			            String strTGames = cc.getString("TotGame");
			            int intAvg = cc.getInt("Average");
			            int intGames = cc.getInt("TotGame");
			            // Average is read as an int to compute the grade and as a string for
			            // display.
			            String strAvg = cc.getString("Average") + " [" + activity.getGrade(intGames, intAvg) + "]";  
			            
			            // creating new HashMap
			            HashMap<String, String> map = new HashMap<String, String>();
			             
			            // adding each child node to HashMap key => value
			            map.put("HighScore", strHS); 
			            map.put("Name", strName);
			            map.put("Rank", strRank);
			            map.put("Games", "Games: " + strTGames);
			            map.put("Average", "Average: " + strAvg);
			 
			            // adding HashList to ArrayList
			            scorelist.add(map);
		            }
		             
		            // Adding menuItems to ListView
		            ListAdapter adapter = new SimpleAdapter(activity, scorelist,
		                    R.layout.score_row, new String[] { 
		            			"Rank", "Name", "HighScore", "Games", "Average"}, 
		            			new int[] { R.id.tvRow_rank, R.id.name, R.id.highscore, R.id.tvRank02Avg, R.id.tvRank02Name});
		             
		            list.setAdapter(adapter); 
		            
					// The finished game is marked as not resumable in the same preferences file
					// AppRater uses, and its state is reset to START.
					SharedPreferences appPrefs=activity.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEdit =appPrefs.edit();
					prefEdit.putBoolean("IsGameResumable", false);
					prefEdit.putString("GameState", "START");
					prefEdit.commit();
					
					// Share is enabled and dataLoaded set only after every step above has
					// succeeded.
					btnShare.setEnabled(true);
					dataLoaded = true;
					Session session = Session.getActiveSession();
					boolean sessionOpen = (session != null && session.isOpened());
					
					// The result is posted to Facebook automatically only when a session is open
					// and the user has turned on auto-posting; this uses share action 1.
					if(sessionOpen && LoginData.autoPost) {
						handleSharing(1);
					}
		        } catch (JSONException e) {
		            // On a JSON failure Share stays disabled and dataLoaded stays false, so a
		            // recreated view posts the score again.
		            e.printStackTrace();
		            errMsg += e.getMessage();
		            Toast.makeText(activity.getApplicationContext(),
		                "Could not retrieve data from server. " + errMsg, Toast.LENGTH_SHORT).show();
		        }catch(Exception ee) {
			    	// Other failures are only logged and stored, with no message shown to the
			    	// user.
			    	Log.e("ClientServerDemo", "Error:", ee);
			    	exception = ee;
		    	}
			}
			
	    } // onPostExecute
	    
    } // ScorePOST

}
