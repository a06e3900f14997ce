package com.syrevan.epub;

import java.util.ArrayList;

/** A platform element of the iBooks display options: its name and a list of PlatformOption. */
class Platform {
	String name = "";
	ArrayList options = new ArrayList();
}
