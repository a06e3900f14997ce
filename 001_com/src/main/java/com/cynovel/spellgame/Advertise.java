/*
 * Holds four ad slots, each a row of image, link and ON/OFF state, along with their bitmaps and
 * the current slot. add switches a slot ON, and getNextAdv rotates through the slots that are ON.
 */
package com.cynovel.spellgame;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Advertise {
    static public String adData[][] = new String[4][3];
    static public ArrayList<Bitmap> advImg = new ArrayList<Bitmap>();
    static public int curAdvNo=-1;
    
    public static void init(){
        // The loop starts at 1, so slot 0 keeps a null state until add is called for it.
        for( int i=1; i<4; i++ ){
            adData[i][2] = "OFF";
        }
    }
    
    public static void add(int advNo, String strImg, String strAdLink){
        adData[advNo][0] = strImg;
        adData[advNo][1] = strAdLink;
        adData[advNo][2] = "ON";
    }
    
    /**
     * The next slot that is ON after cur_adv, or -1 when no slot is ON.
     */
    public static int getNextAdv( int cur_adv ){
        boolean anyOn = false;
        for( int i=0; i<4; i++ ) if( adData[i][2]=="ON" ) anyOn = true;
        if( !anyOn ) return -1;
        int next_adv = cur_adv+1;
        // Index 3 wraps back to 0. For example, with cur_adv 3, slot 0 off and slot 1 on, the
        // method recurses once and returns 1.
        if( next_adv >= 4) next_adv = 0;
        if( adData[next_adv][2]!="ON")
            next_adv = getNextAdv( next_adv );
        
        return next_adv;
    }
}
