package com.ralvinia.smartcircle.client.constants;

import android.content.Context;

import java.io.File;

/**
 * Battery logs go to the Context's internal files directory, not external storage.
 */
public class BatteryLogConstants 
{
	// Like saving an image to the phone short term
	public static File LOG_DIR_INTERNAL_STORAGE(Context c) 
	{
		return c.getFilesDir();
	}
}
