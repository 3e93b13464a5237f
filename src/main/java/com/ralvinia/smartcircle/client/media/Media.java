/*
 * Holds one found media file's path with its type and orientation codes.
 */
package com.ralvinia.smartcircle.client.media;

public class Media 
{
	public String mFile;
	public int mType;
	public int mOrientation;
	
	Media(String file,int type,int orientation)
	{
		mFile=file;
		mType=type;
		mOrientation=orientation;
	}
}
