package com.syrevan.epub;

/** Told of each request to an EpubHttpServer; supplies the built-in pages and scripts. */
interface ConnectionListener {
	void connectionRequested(String uri);
	String getBuiltInContent(String uri);
}
