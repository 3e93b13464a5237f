/*
 * Searches the main media folder for image or video files whose names contain a fragment from the
 * host, or the fixed version-one fragment, and wraps the newest hit in a Media. Each find call
 * rescans the folder and tries the extensions in their listed order, stopping at the first
 * extension with any match. It returns null when the folder is missing or nothing matches. The
 * host is held from construction and asked for its link on every loop pass.
 */
package com.ralvinia.smartcircle.client.media;

import com.ralvinia.smartcircle.client.constants.MediaConstants;

import java.io.File;

// Media type: 0 = video, 1 = image. Orientation: 2 = horizontal, 3 = vertical.
public class MediaLocator implements IMediaLocator 
{
	/**
	 * Only the host's link getters are used here; setMediaBasedOnFoundMediaAndOrientattion is not
	 * called by this class.
	 */
	private IMediaHost host;
		
	public MediaLocator(IMediaHost host)
	{
		this.host = host;
	}

	
	@Override
	public Media findImageHorizontal() 
	{
		File mainMediaFolder = MediaFacade.getMainMediaFolder();
		
		if(mainMediaFolder!=null)
		for(int i=0;i<MediaConstants.MEDIA_IMAGE_EXTENSIONS.length;i++)
		{
			// The newest file is chosen within one extension only: if the first extension matches
			// an older file and a later extension matches a newer one, the older file is returned.
			File []imagesHorizontal = mainMediaFolder.listFiles(new MediaFilter(host.getImageHorizontalLink(),MediaConstants.MEDIA_IMAGE_EXTENSIONS[i]));
			
		
			// listFiles can return null on an I/O error; getLatestFile treats null and empty
			// arrays alike as no match.
			File fileHorizontal = MediaFacade.getLatestFile(imagesHorizontal);
			
			
			// Returning inside the loop means later extensions are never listed once one of them
			// has a match.
			if(fileHorizontal!=null)
				return new Media(fileHorizontal.getPath(),MediaConstants.MEDIA_TYPE_IMAGE,MediaConstants.MEDIA_ORIENTATION_HORIZONTAL);
		}
		
		return null;
	}

	@Override
	public Media findImageVertical() 
	{
		File mainMediaFolder = MediaFacade.getMainMediaFolder();
		
		if(mainMediaFolder!=null)
		for(int i=0;i<MediaConstants.MEDIA_IMAGE_EXTENSIONS.length;i++)
		{
			// Same search as findImageHorizontal, but using the host's vertical image fragment and
			// tagging the result vertical.
			File []imagesVertical = mainMediaFolder.listFiles(new MediaFilter(host.getImageVerticalLink(),MediaConstants.MEDIA_IMAGE_EXTENSIONS[i]));
			
			
			File fileVertical = MediaFacade.getLatestFile(imagesVertical);
			
			
			if(fileVertical!=null)
				return new Media(fileVertical.getPath(),MediaConstants.MEDIA_TYPE_IMAGE,MediaConstants.MEDIA_ORIENTATION_VERTICAL);
		}
		
		return null;
	}

	@Override
	public Media findVideoHorizontal() 
	{
		File mainMediaFolder = MediaFacade.getMainMediaFolder();
		
		if(mainMediaFolder!=null)
		for(int i=0;i<MediaConstants.MEDIA_VIDEO_EXTENSIONS.length;i++)
		{
			// Same search over the video extension list, using the host's horizontal video
			// fragment.
			File []videosHorizontal = mainMediaFolder.listFiles(new MediaFilter(host.getVideoHorizontalLink(),MediaConstants.MEDIA_VIDEO_EXTENSIONS[i]));
			
			
			File fileHorizontal = MediaFacade.getLatestFile(videosHorizontal);
			
		
			if(fileHorizontal!=null)
				return new Media(fileHorizontal.getPath(),MediaConstants.MEDIA_TYPE_VIDEO,MediaConstants.MEDIA_ORIENTATION_HORIZONTAL);
		}
		
		return null;

	}

	@Override
	public Media findVideoVertical() 
	{
		File mainMediaFolder = MediaFacade.getMainMediaFolder();
		
		if(mainMediaFolder!=null)
		for(int i=0;i<MediaConstants.MEDIA_VIDEO_EXTENSIONS.length;i++)
		{
			// Same video search, using the host's vertical video fragment and tagging the result
			// vertical.
			File []videosVertical = mainMediaFolder.listFiles(new MediaFilter(host.getVideoVerticalLink(),MediaConstants.MEDIA_VIDEO_EXTENSIONS[i]));
			
			
			File fileVertical = MediaFacade.getLatestFile(videosVertical);
			
			
			if(fileVertical!=null)
				return new Media(fileVertical.getPath(),MediaConstants.MEDIA_TYPE_VIDEO,MediaConstants.MEDIA_ORIENTATION_VERTICAL);
		}
		
		return null;

	}

	@Override
	public Media findVideoVersionOne() 
	{
		File mainMediaFolder = MediaFacade.getMainMediaFolder();
		
		if(mainMediaFolder!=null)
		for(int i=0;i<MediaConstants.MEDIA_VIDEO_EXTENSIONS.length;i++)
		{
			// The fragment here is the fixed version-one constant rather than a host link, and a
			// match is tagged with the vertical orientation code.
			File []videosVersionOne = mainMediaFolder.listFiles(new MediaFilter(MediaConstants.MEDIA_VERSION_ONE,MediaConstants.MEDIA_VIDEO_EXTENSIONS[i]));
			
			
			File fileVersionOne = MediaFacade.getLatestFile(videosVersionOne);
			
			
			if(fileVersionOne!=null)
				return new Media(fileVersionOne.getPath(),MediaConstants.MEDIA_TYPE_VIDEO,MediaConstants.MEDIA_ORIENTATION_VERTICAL);
		}
		
		return null;

	}

	@Override
	public Media findImageVersionOne() 
	{
		File mainMediaFolder = MediaFacade.getMainMediaFolder();
		
		if(mainMediaFolder!=null)
		for(int i=0;i<MediaConstants.MEDIA_IMAGE_EXTENSIONS.length;i++)
		{
			// Image counterpart of findVideoVersionOne: it uses the image extensions and the same
			// fixed fragment, and also tags a match as vertical.
			File []imagesVersionOne = mainMediaFolder.listFiles(new MediaFilter(MediaConstants.MEDIA_VERSION_ONE,MediaConstants.MEDIA_IMAGE_EXTENSIONS[i]));
			
			
			File fileVersionOne = MediaFacade.getLatestFile(imagesVersionOne);
			
			
			if(fileVersionOne!=null)
				return new Media(fileVersionOne.getPath(),MediaConstants.MEDIA_TYPE_IMAGE,MediaConstants.MEDIA_ORIENTATION_VERTICAL);
		}
		
		return null;
	}

}
