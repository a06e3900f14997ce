/*
 * Static settings and debug helpers: a version string, a log tag, warning-level debug logging, and
 * up to three random ports. getPort0 and getPort1 choose their port once and reuse it until
 * resetPorts; getPort2 chooses again on every call. Call getPort0 first so that later picks are
 * compared with it.
 */
package com.syrevan.epub;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class Setting {
	
	public static String getVersion(){
		return "4.4.7";
	}
	
	public static int getRandomPort(){
		// Math.random() stays below 1, so the offset runs from 0 to 16379 and the ports from 49152
		// to 65531.
		return 49152  + (int)(Math.random()*16380); 
	}
	
	public static boolean isDebug(){
		return true;
	}
	
	public static String getTag(){
		return "EPub";
	}
	
	public static void prepare(){
		// new Handler() binds to the calling thread's Looper, so prepare must run on a thread that
		// has one, and PreparationTask runs later on that same thread.
		Handler handler = new Handler();
		handler.post(new PreparationTask());
	}
	
	
	/**
	 * -1 marks a port as not chosen yet; resetPorts sets all three back to it.
	 */
	static int firstPort = -1;
	static int secondPort = -1;
	static int thirdPort = -1;
	
	
	public static int getPort0(){
		if(firstPort==-1){
			firstPort = getRandomPort();	
		}
		return firstPort;
	}

	public static int getPort1(){
		if(secondPort==-1){
			secondPort = getRandomPort();	
			// Picks again until the port differs from firstPort; if firstPort is still -1, the
			// first pick always passes.
			while(firstPort == secondPort){
				secondPort = getRandomPort();
			}
		}
		return secondPort;
	}

	public static int getPort2(){
		// Unlike the other two, this port is chosen again on every call, so repeated calls can
		// return different ports.
		thirdPort = getRandomPort();
		while(firstPort == thirdPort || secondPort == thirdPort){
			thirdPort = getRandomPort();
		}
		return thirdPort;
	}
	
	public static void resetPorts(){
		firstPort = -1;
		secondPort = -1;
		thirdPort = -1;
 	}
	
	public static void debug(String msg){
		// isDebug always returns true, so every debug and dump call logs at warning level under
		// the EPub tag.
		if(isDebug()==true){
			Log.w(getTag(),msg);
		}
	}
	
	public static void dump(String message ){
		if(isDebug()==true){
			Log.w(getTag(),message);
		}
	}

	/**
	 * The rect must not be null, since its fields are read to build the message.
	 */
	public static void dumpRect( Rect r ){
		if(Setting.isDebug()==true){
			Log.w(getTag(),"Rect" + " left:" + r.left + " top:" + r.top + " right:" + r.right + " bottom:" + r.bottom);
		}
	}

	public static void dumpRect( Rect r, String title){
		if(Setting.isDebug()==true){
			Log.w(getTag(),title+ " left:" + r.left + " top:" + r.top + " right:" + r.right + " bottom:" + r.bottom);
		}
	}

	public static void dumpView( View v ){
		if(Setting.isDebug()==true){
			Log.w(getTag(),"View" + " left:" + v.getLeft() + " top:" + v.getTop() + " right:" + v.getRight() + " bottom:" + v.getBottom() + " width:" + v.getWidth() + " height:" + v.getHeight());
		}
	}

	public static void dumpView( View v , String name){
		if(Setting.isDebug()==true){
			Log.w(getTag(),name + " left:" + v.getLeft() + " top:" + v.getTop() + " right:" + v.getRight() + " bottom:" + v.getBottom() + " width:" + v.getWidth() + " height:" + v.getHeight());
		}
	}
	
	
}
