package com.syrevan.epub;

import java.io.InputStream;

/**
 * The host's source of book files. baseDirectory is the server root; contentPath is the request
 * path with its leading "/", e.g. "/book/OEBPS/chapter1.xhtml".
 */
public interface ContentListener {
	long getLength(String baseDirectory, String contentPath);
	boolean isExists(String baseDirectory, String contentPath);
	long getLastModified(String baseDirectory, String contentPath);
	InputStream getInputStream(String baseDirectory, String contentPath);
}
