package com.syrevan.epub;

/** A book could not be opened. */
public class BookException extends Exception {
	public BookException(String message){
		super(message);
	}
}
