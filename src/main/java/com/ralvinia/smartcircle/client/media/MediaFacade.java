/*
 * File helpers for media lookup: locating the media folder on external storage and picking the
 * most recently modified file from an array.
 */
package com.ralvinia.smartcircle.client.media;

import android.os.Environment;

import com.ralvinia.smartcircle.client.constants.MediaConstants;

import java.io.File;

public class MediaFacade 
{

	public static File getMainMediaFolder() 
	{
		  String path = Environment.getExternalStorageDirectory().getPath();
		  if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		             path += MediaConstants.MEDIA_FOLDER;
		  else path = "";
		 
		  File mainScreenMediaFolder = new File(path);
		  
		  
		  // Returns null when storage is unmounted (the empty path does not exist), or when the
		  // folder is missing or is a plain file, so callers must null-check.
		  if(!mainScreenMediaFolder.exists() || !mainScreenMediaFolder.isDirectory())
			  mainScreenMediaFolder = null; 

		  
		  return mainScreenMediaFolder;
	}

	public static File getLatestFile(final File[] files) 
	{
		File lastFile = null;
	 
		if(files==null || files.length==0)
			return lastFile;
		
		if(files.length==1)
			return files [0];
		
		long lastDate =0;
		
		for (final File file : files)
		{
		  final long dt = file.lastModified();
		  // With >=, ties go to the later array entry: modification times 100, 300, 300 select the
		  // third file. A file reporting 0 can still be picked because lastDate starts at 0.
		  if(dt>=lastDate) 
		  {
			  lastDate = dt;
			  lastFile = file;
		  }
			  
		}
		
		return lastFile;
	}

}
