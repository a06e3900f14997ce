package com.syrevan.epub;

/** The text element of a SMIL par: its id and src (chapter file with #fragment). */
class ParallelInfo {
	String textId = "";
	String textSrc = "";

	public String describe(){
		return "Text id:" + textId + "   src:" + textSrc;
	}
}
