/*
 * Media-overlay entry that pairs an audio clip's timing with ParallelInfo and the page it belongs
 * to. print logs the id, type, timing, info and page index under the tag EPub.
 */
package com.syrevan.epub;

import android.util.Log;

public class Parallel extends ParallelNode
{
	String parallelId = new String();
	String parallelType = new String();
	public int pageIndex;
	public int parallelIndex;
	
	AudioClip timing = new AudioClip();
	ParallelInfo info = new ParallelInfo();
	public String hash;
			
	@Override
	boolean isSkippable(){
		return false;
	}
	
	/**
	 * Compares only the timing's begin, end and src. Id, type and pageIndex are ignored.
	 */
	public boolean isEqual(Parallel p){
		if(this.timing.msBegin==p.timing.msBegin && 
			this.timing.msEnd==p.timing.msEnd &&
			this.timing.src.equals(p.timing.src)
		){
			return true;
		}
		return false;
	}
	
	public void print(){
		Log.w("EPub", "Parallel id:" + parallelId +  "    type:" + parallelType + this.timing.describe() + "   " + info.describe() + "    pageIndex:" + pageIndex );
	}
}
