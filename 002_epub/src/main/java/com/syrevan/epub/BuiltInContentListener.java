package com.syrevan.epub;

/**
 * The ConnectionListener of PageView's left server: it serves the generated page, blank.html
 * (PageView's htmlContent), and fixedScript.js, the script blank.html adds to each page frame:
 * startPage plays the page's autoplay media when its slot comes to the front, stopPage pauses
 * all its media when the slot goes back.
 */
class BuiltInContentListener implements ConnectionListener {
	static final String FIXED_SCRIPT =
		"window.startPage = function() {\n" +
		"\tvar media = document.querySelectorAll('audio[autoplay],video[autoplay]');\n" +
		"\tfor (var i = 0; i < media.length; i++) { try { media[i].play(); } catch (e) {} }\n" +
		"};\n" +
		"window.stopPage = function() {\n" +
		"\tvar media = document.querySelectorAll('audio,video');\n" +
		"\tfor (var i = 0; i < media.length; i++) media[i].pause();\n" +
		"};\n";
	final PageView owner;

	BuiltInContentListener(PageView v){
		this.owner = v;
	}

	@Override
	public void connectionRequested(String uri){
		Setting.debug("requested "+uri);
	}

	@Override
	public String getBuiltInContent(String uri){
		if (uri.endsWith("blank.html") && owner.htmlContent!=null)return owner.htmlContent;
		if (uri.endsWith("fixedScript.js"))return FIXED_SCRIPT;
		return "";
	}
}
