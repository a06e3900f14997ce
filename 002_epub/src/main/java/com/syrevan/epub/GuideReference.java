package com.syrevan.epub;

/** One reference of the OPF guide. */
public class GuideReference {
	public String type = "";
	public String title = "";
	public String href = "";
}
