package com.talrabex.uploader.util;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;

/**
 * This class contains convenience methods for the web layer to access and determine the relation between files and their on disk locations.
 */
public class MediaFileUtil
{

	/**
	 * Gets the relative path to the given format type and resolution size.
	 * 
	 * @param resolutionSize The resolution size of the relative path required.
	 * @param format The format (e.g. "tiff", "png", etc.) of the relative path required.
	 * 
	 * @return The relative path to the given format type and resolution size.
	 */
	public static String getRelativeDirectoryPath(int resolutionSize, String format)
	{
		// The format name is mapped to the integer format type that the resolution profile
		// expects.
		int nformat = ImageFile.getFormatTypeToInt(format);
		MediaBatchProfileResolution mbpr = new MediaBatchProfileResolution(resolutionSize, nformat);
		return mbpr.getRelativeDirectoryPath();
	}


	/**
	 * Returns a URL to an icon that represents the given media type integer.
	 */
	public static String getDefaultMediaTypeIconUrl(int mediaType)
	{
		// The media type name is lowercased to form the icon file name, so a name such as "Video"
		// gives "video-thumbnail.gif".
		return "/resources/images/luna-media-icons/" + ImageFile.getMediaTypeToString(mediaType).toLowerCase() + "-thumbnail.gif";
	}
	
	/**
	 * Returns a URL to an icon that represents the given extension string.
	 */
	public static String getDefaultMediaExtIconUrl(String ext)
	{
		// The extension is used exactly as given, with no lowercasing, so "PNG" and "png" lead to
		// different icon URLs.
		return "/resources/images/luna-media-icons/" + ext + "-thumbnail.gif";
	}
	

}
