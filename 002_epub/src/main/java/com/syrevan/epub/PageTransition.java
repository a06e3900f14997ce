package com.syrevan.epub;

/** How a reader turns its pages: at once, by sliding, or by curling (CurlView). */
public enum PageTransition {
	None,
	Slide,
	Curl
}
