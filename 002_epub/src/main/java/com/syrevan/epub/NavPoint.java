package com.syrevan.epub;

/** One entry of the table of contents (NCX navPoint or an a element of the nav document). */
public class NavPoint {
	public String text = "";
	public String sourcePath = "";
	public String sourcePathWithHashLocation = "";
	public String hashLocation = "";
	public int depth = 0;
	public int index = 0;
	public int chapterIndex = 0;
}
