package com.syrevan.epub;

import android.os.AsyncTask;

/**
 * Parses a BookInformation's book off the calling thread, with the core parse (no Looper needed).
 * A failure is flagged so that BookInformation stops waiting.
 */
class LoadBookTask extends AsyncTask<Void, Void, Void> {
	BookInformation info;
	PageView view;

	LoadBookTask(BookInformation info){
		this.info = info;
	}
	/** PageView's book is parsed already: this one sends the statistics, off the main thread. */
	LoadBookTask(PageView view){
		this.view = view;
	}
	@Override
	protected Void doInBackground(Void... args){
		if (view!=null){
			PageView.sendStatistics(view.getContext(), view.licenseKey, view.book.title);
			return null;
		}
		try{
			info.loadCoreXML();
		}catch(Exception e){
			info.parseFailed = true;
		}
		return null;
	}
}
