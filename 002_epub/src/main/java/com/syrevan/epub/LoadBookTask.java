package com.syrevan.epub;

import android.os.AsyncTask;

/**
 * Parses a BookInformation's book off the calling thread, with the core parse (no Looper needed).
 * A failure is flagged so that BookInformation stops waiting.
 */
class LoadBookTask extends AsyncTask<Void, Void, Void> {
	BookInformation info;

	LoadBookTask(BookInformation info){
		this.info = info;
	}
	@Override
	protected Void doInBackground(Void... args){
		try{
			info.loadCoreXML();
		}catch(Exception e){
			info.parseFailed = true;
		}
		return null;
	}
}
