package com.syrevan.epub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/** A response of EpubHttpServer: status line, MIME type, extra headers and body. */
class HttpResponse {
	String status;
	String mimeType;
	InputStream data;
	/** Bytes of data to send: the server's streamLength when the response is made (buildResponse holds the server meanwhile). */
	long length;
	Properties header = new Properties();

	HttpResponse(EpubHttpServer server, String status, String mimeType, String text){
		this.status = status;
		this.mimeType = mimeType;
		byte[] bytes;
		try{
			bytes = text.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			bytes = text.getBytes();
		}
		this.data = new ByteArrayInputStream(bytes);
		this.length = bytes.length;
	}
	HttpResponse(EpubHttpServer server, String status, String mimeType, InputStream data){
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
		this.length = server.streamLength;
	}
	void addHeader(String name, String value){
		header.put(name, value);
	}
}
