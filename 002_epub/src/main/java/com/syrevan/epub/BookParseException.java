package com.syrevan.epub;

/** A book's files could not be parsed. */
public class BookParseException extends BookException {
	public BookParseException(String message){
		super(message);
	}
}
