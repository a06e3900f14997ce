package com.syrevan.epub;

/** An option element of the iBooks display options, e.g. fixed-layout = true. */
class PlatformOption {
	String name = "";
	String value = "";
}
