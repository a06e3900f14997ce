package com.syrevan.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamUtils {
	/** Reads the stream to its end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16*1024];
			int n;
			while((n = in.read(buf)) != -1){
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}finally{
			in.close();
		}
	}
}
