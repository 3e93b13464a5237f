/*
 * Supplies the file-name fragments a media locator searches for, by type and orientation.
 */
package com.ralvinia.smartcircle.client.media;

public interface IMediaHost 
{
	String getImageHorizontalLink();
	String getImageVerticalLink();
	String getVideoHorizontalLink();
	String getVideoVerticalLink();
	void setMediaBasedOnFoundMediaAndOrientattion(int orientationValue);
	
}
