// Stand-in for the maker's MediaFileMetadata (media type and basic facts of a local file), written from its callers.
package com.talrabex.insight.client.media;

import com.talrabex.insight.server.ImageFile;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Basic facts of one local file. The media type (as numbered in ImageFile: 1 image, 2 audio,
 * 3 video, 4 document) is decided by the file extension.
 */
public class MediaFileMetadata {

	private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(
			Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff"));
	private static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>(
			Arrays.asList("mp3", "wav", "ogg", "flac", "aac", "m4a"));
	private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(
			Arrays.asList("mp4", "mov", "avi", "mkv", "webm", "m4v", "mpg", "mpeg"));

	private final String path;

	public MediaFileMetadata(String path) {
		this.path = path;
	}

	/**
	 * Reads what is known of the file: "fileName", "extension", "mediaType" (number),
	 * "mediaTypeName", and when the file exists "fileSize" (bytes) and "lastModified" (ms).
	 */
	public Map<String, String> getMetadata() {
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		File file = path == null ? null : new File(path);
		int mediaType = getMediaType();
		metadata.put("fileName", file == null ? "" : file.getName());
		metadata.put("extension", extension());
		metadata.put("mediaType", String.valueOf(mediaType));
		metadata.put("mediaTypeName", ImageFile.getMediaTypeToString(mediaType));
		if (file != null && file.isFile()) {
			metadata.put("fileSize", String.valueOf(file.length()));
			metadata.put("lastModified", String.valueOf(file.lastModified()));
		}
		return metadata;
	}

	/** 1 image, 2 audio, 3 video, 4 anything else, by the file extension. */
	public int getMediaType() {
		String ext = extension();
		if (IMAGE_EXTENSIONS.contains(ext)) {
			return 1;
		}
		if (AUDIO_EXTENSIONS.contains(ext)) {
			return 2;
		}
		if (VIDEO_EXTENSIONS.contains(ext)) {
			return 3;
		}
		return 4;
	}

	private String extension() {
		if (path == null) {
			return "";
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
