/*
 * Serves content files by resolving each content path under its base directory and refusing any
 * path whose canonical form falls outside it. The length, existence, last-modified and stream
 * methods all go through resolveContent. A rejected or missing file gives 0, false or null instead
 * of an exception.
 */
package com.syrevan.epubtest;

import android.util.Log;

import com.syrevan.epub.ContentListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class ContentHandler implements ContentListener
{
	/**
	 * Canonical paths resolve ".." and symlinks, so base "/book" with "../etc/x" yields "/etc/x"
	 * and is refused with null. Adding the separator to the prefix stops "/bookX/a" from counting
	 * as inside "/book". An IOException from canonicalisation is also treated as refusal.
	 */
	private static File resolveContent(String baseDirectory, String contentPath)
	{
		File base = new File(baseDirectory + "/");
		File file = new File(baseDirectory + "/" + contentPath);
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (filePath.equals(basePath) || filePath.startsWith(prefix))
			{
				return file;
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}
	@Override
	public long getLength(String baseDirectory, String contentPath) 
	{
		File f = resolveContent(baseDirectory, contentPath);
		if (f != null && f.exists()) 
		{
			return f.length();
		} 
		else 
		{
			return 0;
		}
	}
	@Override
	public boolean isExists(String baseDirectory, String contentPath) 
	{
		File file = resolveContent(baseDirectory, contentPath);
		boolean res = false;
		Log.w("EPub",contentPath);
		if (file != null && file.exists()) 
		{
			res = true;
		}
		return res;
	}
	@Override
	public long getLastModified(String baseDirectory, String contentPath) 
	{
		File file = resolveContent(baseDirectory, contentPath);
		if (file != null && file.exists()) 
		{
			return file.lastModified();
		} 
		else 
		{
			return 0;
		}
	}
	@Override
	public InputStream getInputStream(String baseDirectory, String contentPath) 
	{
		FileInputStream fis = null;
		try 
		{
			File file = resolveContent(baseDirectory, contentPath);
			if (file == null)
			{
				// Resolved files that fail to open are caught below and also return null; the
				// caller owns any returned stream and must close it.
				return null;
			}
			fis = new FileInputStream(file);
		}
		catch (Exception ex) 
		{
			
		}
		return fis;
	}
}
