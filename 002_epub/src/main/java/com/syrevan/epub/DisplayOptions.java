package com.syrevan.epub;

import java.util.ArrayList;

/** META-INF/com.apple.ibooks.display-options.xml: a list of Platform. */
class DisplayOptions {
	ArrayList platforms = new ArrayList();
}
