package com.syrevan.epub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Makes a text safe for a URL query (UTF-8 percent-encoding). */
class ScriptCodec {
	private static final ScriptCodec instance = new ScriptCodec();

	static ScriptCodec getInstance(){
		return instance;
	}

	String encode(String text){
		try{
			return URLEncoder.encode(text, "UTF-8");
		}catch(UnsupportedEncodingException e){
			return text;
		}
	}
}
