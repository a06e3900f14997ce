/*
 * Implements ClickListener with no behaviour: each click callback returns without doing anything,
 * and ignoreLink always answers false.
 */
package com.syrevan.epubtest;

import com.syrevan.epub.ClickListener;

class ClickDelegate implements ClickListener 
{
	public void onClick(int x, int y)
	{
		
	}
	public void onLinkClicked(int page, int index, String src)
	{
	}
	public boolean ignoreLink(int page, int index, String src)
	{
		return false;
	}
	public void onImageClicked(int page, int index, String src)
	{
		
	}
	
	public void onLinkForLinearNoClicked(int page, int index, String src)
	{
		
	}
	public void onAudioClicked(int page, int index, String src)
	{
		
	}
	public void onIFrameClicked(int page, int index, String src)
	{
		
	}
	public void onVideoClicked(int page, int index, String src)
	{
		
	}
}
