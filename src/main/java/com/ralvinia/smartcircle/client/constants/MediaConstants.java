/*
 * Media type and orientation codes, folder and file name values, and the file extensions
 * recognized for screen media.
 */
package com.ralvinia.smartcircle.client.constants;

public class MediaConstants 
{
	/**
	 * Type codes 0 and 1 and orientation codes 2 and 3 never overlap, so one int value cannot
	 * stand for both.
	 */
	public static final int MEDIA_TYPE_VIDEO = 0;
	public static final int MEDIA_TYPE_IMAGE = 1;
	
	public static final int MEDIA_ORIENTATION_HORIZONTAL = 2;
	public static final int MEDIA_ORIENTATION_VERTICAL = 3;
	
	public static final String MEDIA_FOLDER = "/Download";
	public static final String MEDIA_VERSION_ONE = "smartcircle-screen-video";
	
	public static final String[] MEDIA_IMAGE_EXTENSIONS = { ".png", ".jpg" };
	public static final String[] MEDIA_VIDEO_EXTENSIONS = { ".mp4" };
}
