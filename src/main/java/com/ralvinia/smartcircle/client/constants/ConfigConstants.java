package com.ralvinia.smartcircle.client.constants;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ConfigConstants 
{
    /**
     * LOG-free polling period of 120000; metrics use their own, with a shorter debug value.
     */
    public static final int POLLING_INTERVAL = 120000;

    /**
     * Flags 1 and 2 must stay distinct so the two cases can be told apart.
     */
    public static final int CURRENT_CONFIG_FLAG = 1;
    public static final int CURRENT_JSON_FLAG = 2;

    public static final int METRICS_UPLOAD_INTERVAL = 600000;
    public static final int METRICS_UPLOAD_INTERVAL_DEBUG = 300000;
    
    /**
     * MAN and NO_MAN are byte codes 1 and 2.
     */
    public static final byte MAN = 1;
    public static final byte NO_MAN = 2;
	
    // TO BE USED WITH CAUTION!
    // Like saving an image to the phone long term
    public static File CONFIG_DIR = Environment.getExternalStorageDirectory(); 

	// Like saving an image to the phone short term
	public static File CONFIG_DIR_INTERNAL_STORAGE(Context c) 
	{
		return c.getFilesDir();
	}
	
    public static final String CONFIG_SERVICE_TAG = "ConfigService";
}
