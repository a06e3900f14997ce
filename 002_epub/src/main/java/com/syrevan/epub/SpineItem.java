package com.syrevan.epub;

/** One itemref of the OPF spine. */
public class SpineItem {
	public String idref = "";
	public String linear = "";
	public String path = "";
	public String href = "";
	public String mediaOverlayPath = "";
	public boolean hasMediaOverlay = false;
	public String chapterTitle = "";
}
