/*
 * Media name prefix for quick media and the video activity's log tag.
 */
package com.ralvinia.smartcircle.client.constants;

public class VideoConstants {
    public static final String QUICKMEDIA_NAME = "sc-quickmedia-";
    public static final String VIDEO_ACTIVITY_TAG = "VideoActivity";
}
