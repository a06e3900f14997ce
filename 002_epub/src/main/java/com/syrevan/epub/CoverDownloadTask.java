package com.syrevan.epub;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileOutputStream;

/** Fetches the cover from the book's server, writes it as PNG to the destination file, then stops the server. */
class CoverDownloadTask extends AsyncTask<String, Void, Void> {
	final BookInformation owner;

	CoverDownloadTask(BookInformation owner){
		this.owner = owner;
	}
	@Override
	protected Void doInBackground(String... args){
		try{
			Bitmap bitmap = BookInformation.getBitmapFromURL(args[0]);
			if(bitmap!=null){
				FileOutputStream out = new FileOutputStream(args[1]);
				try{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}finally{
					out.close();
				}
			}
		}catch(Exception e){
			owner.log("error in CoverDownloadTask " + e.getMessage());
		}finally{
			owner.stopServer();
		}
		return null;
	}
}
