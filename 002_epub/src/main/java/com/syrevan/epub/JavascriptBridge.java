package com.syrevan.epub;

/** The object PageView's web view shows to the scripts of its page, under getInterfaceName(). */
class JavascriptBridge {
	final PageView owner;

	JavascriptBridge(PageView v){
		this.owner = v;
	}

	String getInterfaceName(){
		return "PageBridge";
	}
}
