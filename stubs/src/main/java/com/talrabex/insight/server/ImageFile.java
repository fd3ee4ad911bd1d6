// Stand-in for the maker's ImageFile (media type and format name/number tables), written from its callers.
package com.talrabex.insight.server;

/**
 * Static maps between media type / file format names and their numbers. Media types: 1 Image,
 * 2 Audio, 3 Video, 4 Document. Formats: 1 JPEG, 2 PNG, 3 GIF, 4 TIFF, 5 BMP, 6 JP2, 7 SOURCE,
 * 8 AUDIO, 9 VIDEO, 10 MISC.
 */
public class ImageFile {

	private static final String[] MEDIA_TYPES = { null, "Image", "Audio", "Video", "Document" };
	private static final int MEDIA_TYPE_DEFAULT = 4;

	private static final String[] FORMATS = { null, "JPEG", "PNG", "GIF", "TIFF", "BMP", "JP2", "SOURCE", "AUDIO",
			"VIDEO", "MISC" };
	private static final int FORMAT_DEFAULT = 10;

	private ImageFile() {
	}

	/** The number of a media type name, ignoring case; unknown names give 4 (Document). */
	public static int getMediaTypeToInt(String mediaType) {
		int i = indexOf(MEDIA_TYPES, mediaType);
		return i > 0 ? i : MEDIA_TYPE_DEFAULT;
	}

	/** The name of a media type number; unknown numbers give "Document". */
	public static String getMediaTypeToString(int mediaType) {
		return mediaType > 0 && mediaType < MEDIA_TYPES.length ? MEDIA_TYPES[mediaType] : MEDIA_TYPES[MEDIA_TYPE_DEFAULT];
	}

	/** The name of a format number; unknown numbers give "MISC". */
	public static String getFormatTypeToString(int format) {
		return format > 0 && format < FORMATS.length ? FORMATS[format] : FORMATS[FORMAT_DEFAULT];
	}

	/** The number of a format name, ignoring case; unknown names give 10 (MISC). */
	public static int getFormatTypeToInt(String format) {
		int i = indexOf(FORMATS, format);
		return i > 0 ? i : FORMAT_DEFAULT;
	}

	private static int indexOf(String[] names, String name) {
		if (name == null) {
			return -1;
		}
		String n = name.trim();
		for (int i = 1; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(n)) {
				return i;
			}
		}
		return -1;
	}
}
