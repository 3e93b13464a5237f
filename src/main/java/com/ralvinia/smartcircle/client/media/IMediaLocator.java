/*
 * Declares lookups that return a Media for each image or video variant.
 */
package com.ralvinia.smartcircle.client.media;

public interface IMediaLocator 
{
	Media findImageHorizontal();
	Media findImageVertical();
	Media findVideoHorizontal();
	Media findVideoVertical();
	Media findImageVersionOne();
	Media findVideoVersionOne();
}
