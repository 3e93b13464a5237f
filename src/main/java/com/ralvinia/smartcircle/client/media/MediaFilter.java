/*
 * Accepts file names that contain a given fragment and, when a suffix is set, also end with it.
 */
package com.ralvinia.smartcircle.client.media;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FilenameFilter;

public class MediaFilter implements FilenameFilter 
{
	private String name=null;
	private String suffix=null;
	
	public MediaFilter(String name,String suffix)
	{
		this.name = name;
		this.suffix = suffix;
		
		
	}

	@SuppressLint("DefaultLocale")
	@Override
	public boolean accept(File dir, String filename) 
	{
		boolean result = true;
		
		// Only the file name is lower-cased, so name and suffix match only when given in lower
		// case; for example, name "abc" and suffix ".jpg" accept "ABC_1.JPG".
		filename = filename.toLowerCase();
		
		if(suffix==null || suffix.isEmpty())
		{
			result = filename.contains(name);
			
		}
		else
		{	
			 result = filename.contains(name) && filename.endsWith(suffix);
			 
			 
		}
		
		return result;
	}

}
