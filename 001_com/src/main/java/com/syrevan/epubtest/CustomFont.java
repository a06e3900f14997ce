/*
 * Pairs a font face name with an optional font file. getFullName gives ("Serif", "a.ttf") →
 * "Serif!!!/fonts/a.ttf", and gives just "Serif" when the file name is null or empty.
 */
package com.syrevan.epubtest;

class CustomFont
{
	public String fontFaceName;
	public String fontFileName;
	CustomFont(String _fontFaceName, String _fontFileName)
	{
		fontFaceName = _fontFaceName;
		fontFileName = _fontFileName;
	}
	public String getFullName()
	{
		String fullName = fontFaceName;
		if(fontFileName!=null && !fontFileName.isEmpty())	
		{
			fullName = fontFaceName+"!!!/fonts/"+fontFileName;
		}
		return fullName;
	}
}
