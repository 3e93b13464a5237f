package com.ralvinia.smartcircle.client.constants;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * LOG_DIR is resolved once when the class loads; the internal directory is resolved per call from
 * a Context.
 */
public class LogCatConstants 
{
	public static final String PREFIX = "LogCatDump_";
	public static final String PREFIX_UPLOADED = "LogCatDone_";
	public static final String FILEEXT = ".txt";

	// TO BE USED WITH CAUTION!
	// Like saving an image to the phone
	public static File LOG_DIR = Environment.getExternalStorageDirectory();
	
	// This is what we'll use instead
	public static File LOG_DIR_INTERNAL_STORAGE(Context c) 
	{
		return c.getFilesDir();
	}
	
	public static final String LOG_CAT_TAG = "LogCat2File";
}
