package com.syrevan.epub;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** A stream that supports mark and reset, as BitmapFactory.decodeStream wants. */
class RewindableStream extends BufferedInputStream {
	RewindableStream(InputStream in){
		super(in);
	}
}
