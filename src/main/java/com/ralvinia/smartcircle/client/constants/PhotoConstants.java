/*
 * Settings for alarm photos: the capture interval, a local photo limit, file name prefixes and
 * suffix, the directory, the broadcast action and log tags.
 */
package com.ralvinia.smartcircle.client.constants;

public class PhotoConstants 
{
    public static final int PHOTO_INTERVAL = 10000;
    /**
     * Upper bound on the number of photos taken locally.
     */
    public static final int MAXIMUM_NUMBER_LOCAL_PHOTOS_TAKEN = 100;

    public static final String PREFIX = "PicAlarm_";
    public static final String SUFFIX = ".jpg";

    /**
     * Second file name prefix, distinct from PREFIX, marking photos as uploaded.
     */
    public static final String PREFIX_UPLOADED = "PicUp_";

    public static final String PHOTO_DIR = "SmartCircleDisplay";

    public static final String BROADCAST_ACTION = "com.ralvinia.smartcircle.client.alarmed.services.PhotoServiceBroadcast";
    
    public static final String PHOTO_HELPER_TAG = "PhotoHelper";
    public static final String PHOTO_SERVICE_TAG = "PhotoService";
}
