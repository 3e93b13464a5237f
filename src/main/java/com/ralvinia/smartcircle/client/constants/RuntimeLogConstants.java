package com.ralvinia.smartcircle.client.constants;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Fields here are not final, so any code can reassign the file names or LOG_DIR at runtime.
 */
public class RuntimeLogConstants 
{
	public static String LOG_FILE_NAME = "RalviNiaSmartCircleClientLog.txt";
	public static String LOG_FILE_NAME_NOFILEEXT = "RalviNiaSmartCircleClientLog_";
	public static String FILEEXT = ".txt";

	// TO BE USED WITH CAUTION!
	// Like saving an image to the phone
	public static File LOG_DIR = Environment.getExternalStorageDirectory();
	
	// This is what we'll use instead
	public static File LOG_DIR_INTERNAL_STORAGE(Context c) 
	{
		return c.getFilesDir();
	}
	
}
