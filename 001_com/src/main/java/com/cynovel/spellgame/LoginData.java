/*
 * Holds the current user's data and app-wide values in static fields shared across the app. Four
 * of these fields (userid, name, email, password) are saved to the file ".sslgn" in the app's data
 * directory, one per line. load reads them back in the order save writes them, and deleteFile
 * removes the file.
 */
package com.cynovel.spellgame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LoginData {
	
	/**
	 * -1 and empty strings are the values held until load or setData runs.
	 */
	public static int userid = -1;
	public static String name = "";
	public static String email = "";
	public static String password = "";
	public static String versionName = "";
	public static String language = "";
	public static int totQue = -1;
	public static int totQueHindi = -1;
	public static int players = -1;
	public static int played = -1;
	public static boolean autoFbLogin, autoPost;

	static String storagePath = "/data/data/com.cynovel.spellgame" + File.separator;
	
	public static int versionCode = -1;
	
    public static void load() {
    	
    	try (BufferedReader in = new BufferedReader(
			        new InputStreamReader(
			                new FileInputStream(storagePath + ".sslgn")))) {
			// A missing, short or malformed file throws and is silently caught, so fields read
			// before the failure keep their new values and the rest keep their old ones.
			userid = Integer.parseInt(in.readLine());
			name = in.readLine().toString();
			email = in.readLine().toString();
			password = in.readLine().toString();
    	} catch(IOException io) {
    		
    	} catch(Exception ex) {
    		
    	}
    }
    
    public static void save() {
    	
    	BufferedWriter out = null;
    	try {
    	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(storagePath + ".sslgn")));
    	// For userid 42 the file begins "42\n"; the password is written last without a newline,
    	// and readLine still returns it.
    	out.write(Integer.toString(userid) + "\n");
    	out.write(name + "\n");
    	out.write(email + "\n");
    	out.write(password);
    	} catch(IOException io) {
    		
    	} finally {
    		// Closing flushes the buffered writer; without it the written lines may never reach
    		// the file.
    		if(out != null) {
    			try {
    				out.close();
    			} catch (IOException e) {
    				
    			}
    		
    	}
    }
    }

	public static void setData(int uid, String nm, String em, String pw) {
		userid = uid;
		name = nm;
		email = em;
		password = pw;
	}
	
	public static void deleteFile() {
		
		File file = new File(storagePath + ".sslgn");
		if(file.exists())
			file.delete();
	}
   }
