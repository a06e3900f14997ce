package com.syrevan.epub;

/** One item of the OPF manifest. */
public class ManifestItem {
	public String id = "";
	public String href = "";
	public String mediaType = "";
	public String mediaOverlayId = "";
	public boolean hasMediaOverlay = false;
}
