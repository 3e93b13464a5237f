/*
 * Supplies the directory for action logs, which is the app's private internal files directory.
 */
package com.ralvinia.smartcircle.client.constants;

import android.content.Context;

import java.io.File;

public class ActionLogConstants
{
	public static File LOG_DIR_INTERNAL_STORAGE(Context c) 
	{
		return 
			c.getFilesDir();
	}
}
