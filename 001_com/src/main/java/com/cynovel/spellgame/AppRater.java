/*
 * Decides at each launch whether to ask for a rating, keeping the launch count and the
 * first-launch time in the "spellgamePref" preferences. app_launched updates those values through
 * one editor and hands that uncommitted editor to showRateDialog. The dialog's never button later
 * writes the opt-out flag through the same editor, and its rate button calls openStorePage to open
 * the store listing.
 */
package com.cynovel.spellgame;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater 
{

	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
	private static final String APP_TITLE = "Spelling Puzzle";//App Name
    private static final String APP_PNAME = "com.cynovel.spellgame";//Package Name
	
	public static void app_launched(Context mContext) 
	{
		SharedPreferences prefs = mContext.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE); 
		// Once the user has opted out, launches are no longer counted and the dialog never shows
		// again.
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit(); 
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch has been stored yet, so the current time is recorded only on
		// that first run.
		if (date_firstLaunch == 0) 
		{
		    date_firstLaunch = System.currentTimeMillis();
		    editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		
		// Prompt after enough launches or enough days since the first launch
		if (launch_count >= LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() >= date_firstLaunch + 
		        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) 
		{
		    // With a limit of 3, the dialog appears from the third launch on and again at every
		    // later launch until never is pressed, because later only dismisses it. Three days is
		    // 259,200,000 ms, which still fits in an int.
		    showRateDialog(mContext, editor);
		}
		
		// This commit runs as soon as the dialog is shown, before any button is pressed, so the
		// counters are saved either way. A never press commits a second time with the flag.
		editor.commit();
	}   
	
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) 
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate " + APP_TITLE);
		
		// adding Font
		String fontPath = "fonts/GARGI.TTF";
		// The same typeface is applied to the message and to all three buttons so the Hindi text
		// renders in it.
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), fontPath);
		
	    LinearLayout ll = new LinearLayout(mContext);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    
	    TextView tv = new TextView(mContext);
	    //Hindi - If you like the App " Spelling Puzzle " please support it with 5 Star. Thanks 
	    tv.setText("अगर आप को Spelling Puzzle एप पसंद आया है, तो 5 स्टार देकर अपना प्रतिभाव दिजिए।. आभार!");
	    tv.setTextSize(16);
		tv.setTypeface(tf);
	    tv.setPadding(4, 0, 4, 20);
	    ll.addView(tv);
	    
	    LinearLayout buttonRow = new LinearLayout(mContext);
	    buttonRow.setOrientation(LinearLayout.HORIZONTAL);

	    Button laterButton = new Button(mContext);
	    //Hindi - फिर कभी
	    laterButton.setText("फिर कभी");
	    laterButton.setTypeface(tf);
	    // Both buttons get weight 1.0, so they split the horizontal row evenly.
	    laterButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	    laterButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            dialog.dismiss();
	        }
	    });        
	    buttonRow.addView(laterButton);

	    Button neverButton = new Button(mContext);
	    neverButton.setText("जी नहि");
	    neverButton.setTypeface(tf);
	    neverButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	    neverButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // showRateDialog is public and may be given a null editor. In that case never only
	            // closes the dialog and the prompt can return.
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.commit();
	            }
	            dialog.dismiss();
	        }
	    });
	    buttonRow.addView(neverButton);
	    
	    ll.addView(buttonRow);
	    
	    Button rateButton = new Button(mContext);
	    rateButton.setText("अभी 5 स्टार दिजिए");
	    rateButton.setTypeface(tf);
	    rateButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            openStorePage(mContext);
	            dialog.dismiss();
	        }
	    });        
	    ll.addView(rateButton);
	    
	    dialog.setContentView(ll);        
	    dialog.show();        
	}

	/** Opens the app's page in the store; on a device with no app store there is nothing to open. */
	public static void openStorePage(Context mContext)
	{
	    try {
	        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
	    } catch (ActivityNotFoundException e) {
	    }
	}
}
