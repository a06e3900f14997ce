/*
 * Main menu screen. It greets the user, loads a banner ad, and on each resume shows counts read
 * from LoginData. Each button replaces the screen through activity.replaceScreen; the two play
 * buttons first set LoginData.language. checkVersion compares the installed package version with
 * the version held in LoginData. When the stored version is newer, it enables the update button,
 * and it shows the install prompt only when the fragment was given arguments.
 */
package com.cynovel.spellgame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FgMenu extends Fragment {
	
	private MainActivity activity;
	private ImageButton btnPlay;
	private ImageButton btnPlayHindi;
	private ImageButton btnLB;
	private ImageButton btnStat;
	private ImageButton btnSet;
	private ImageButton btnRec;
	private Button btnRate;
	private Button btnUpdate;
	TextView tvUser;
	TextView tvMsg;
	TextView tvPlayed;
	private AdView adView;
	ImageView banner;
	/**
	 * Row index into Advertise.adData; onAdClick reads column 1 of that row as the URL.
	 */
	int adId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    activity = (MainActivity) getActivity();	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gamemenu, container, false);		
		tvUser = (TextView) view.findViewById(R.id.tvWelcome);
		tvUser.setText("Welcome, "+LoginData.name);
		tvMsg = (TextView) view.findViewById(R.id.tvMsg2);
		tvPlayed = (TextView) view.findViewById(R.id.tvPlayed);
		adView = (AdView)view.findViewById(R.id.adBanner);
		AdRequest adRequest = new AdRequest.Builder()
		  .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		  .addTestDevice("YOUR_TEST_DEVICE_ID")
		  .build();
		adView.loadAd(adRequest);
		btnStat = (ImageButton) view.findViewById(R.id.btStat);
		btnStat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgStatistics());
			}
		});
		
		btnPlay = (ImageButton) view.findViewById(R.id.btPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The language code is set before the game screen is created; "GU" here and "HI"
				// for the Hindi button.
				LoginData.language = "GU";
				activity.replaceScreen(new FgGamePlay());
			}
		});
		
		btnPlayHindi = (ImageButton) view.findViewById(R.id.btPlayHindi);
		btnPlayHindi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginData.language = "HI";
				activity.replaceScreen(new FgGamePlay());
			}
		});
		
		btnLB = (ImageButton) view.findViewById(R.id.btLeaderbord);
		btnLB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgLeaderboardDay());
			}
		});
		
		btnRec = (ImageButton) view.findViewById(R.id.btRecords);
		btnRec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordHS());
			}
		});
		
		btnSet = (ImageButton) view.findViewById(R.id.btSetting);
		btnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.replaceScreen(new FgUserSetting());
			}
		});
		
		btnRate = (Button) view.findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppRater.openStorePage(activity);
			}
		});
		
		btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				AppRater.openStorePage(activity);
			}
		});
		
		// When arguments are present, their "Msg" is shown and the version prompt is allowed.
		// Without arguments, only the update button state is set.
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			String msg = bundle.getString("Msg");
			tvMsg.setText(msg);
			checkVersion(true);
		}else{	
			checkVersion(false);
		}
		
	return view;
	}
	
	/**
	 * Opens the ad URL through a chooser, so the user picks which app handles it.
	 */
	public void onAdClick(){
		String url = Advertise.adData[adId][1];		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(Intent.createChooser(i,"Choose an application"));
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();	    
	    // The ad view follows the fragment's lifecycle: it resumes after super, pauses before
	    // super, and is destroyed before super.
	    if (adView != null) {
	      adView.resume();
	    }
	    // Refreshed on every resume, so coming back to the menu shows the current LoginData
	    // counts.
	    tvPlayed.setText("[ Spellings(HI): "+Integer.toString(LoginData.totQueHindi)+" ]      [ Spellings(GU): "+Integer.toString(LoginData.totQue)+" ] \n\r [ Players: "+Integer.toString(LoginData.players)+" ]     [ Played: "+Integer.toString(LoginData.played)+" times ]");
	  }

	  @Override
	  public void onPause() {
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
	  }

	  /** Called before the fragment is destroyed. */
	  @Override
	  public void onDestroy() {
	    if (adView != null) {
	      adView.destroy();
	    }
	    super.onDestroy();
	  }
	  
	  /**
	   * Asks in Hindi whether to install the given version. Install opens the store page; Later
	   * just closes the dialog.
	   */
	  public void versionAlert(String version){
		  AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	      ad.setTitle(activity.getResources().getString(R.string.app_name))
	      .setMessage("इस गेम की नई आवृत्ति '"+version+"' उपलब्ध है.\nक्या आप इसे इन्स्टोल करना चाहते है???")
	      .setIcon(android.R.drawable.ic_dialog_alert)
	      .setPositiveButton("Install", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int i) {
	        	AppRater.openStorePage(activity);
	          dialog.dismiss();
	        }
	      });
	      ad.setNegativeButton("Later", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          dialog.dismiss();
	        }
	      });
	      AlertDialog alert = ad.create();
	      alert.show();	
	      // The message view exists only after show(), so the font from assets is applied after
	      // the dialog is shown.
	      TextView textView = (TextView) alert.findViewById(android.R.id.message);
	      Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GARGI.TTF");
	      textView.setTypeface(typeface);
	      textView.setTextSize(18);
	  }
	  

	private void checkVersion(boolean showAlert){
		String version = LoginData.versionName;
		int code = LoginData.versionCode;
		try {
		    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		        String installedVersion = pInfo.versionName;
		        int installedVersionCode = pInfo.versionCode;
		        Log.d("installedVersion",installedVersion);
		        // Both conditions must hold: the names differ and the stored code is higher. For
		        // example, installed code 5 "1.4" against stored code 6 "1.5" enables the button,
		        // while equal codes with different names disable it.
		        if ((!installedVersion.equals(version))&&(code>installedVersionCode)) {
		        	if (showAlert) {
		        		versionAlert(version);
					}
		        	btnUpdate.setEnabled(true);
		        }else{
		        	btnUpdate.setEnabled(false);
		        }
		 } catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		 } 
	}
}
