/*
 * Calls the owner's sendStatistics on a background thread; the task reports no progress and
 * returns no result.
 */
package com.syrevan.epub;

import android.os.AsyncTask;

// AsyncTask<Param, Progress, Result> 
class PagingAsyncTask extends AsyncTask<Void, String, Void>{
	BookView owner;
	PagingAsyncTask(BookView owner){
		this.owner = owner;
	}
	@Override
	protected Void doInBackground(Void... args){
		owner.sendStatistics();
		return null;
	}
}
