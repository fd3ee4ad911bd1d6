// Stand-in for the maker's Processor (media derivative renderer for one file), written from its callers.
package com.lunaimaging.util.lasdocbuilder.processors;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.client.personalcollections.mediacreation.SourceMediaItem;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;
import com.talrabex.insight.server.util.metadata.Tag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Processes one file. An image is decoded with javax.imageio and written as four JPEG sizes
 * (longest side 96, 256, 768 and the original capped at 2048, never upscaled) under
 * baseMediaDir/collectionId/batchId/SizeN/jpeg/, plus an optional copy of the original under
 * .../SOURCE/. Any other file is copied as is under .../AUDIO/, .../VIDEO/ or .../MISC/.
 */
public class Processor {

	private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(
			Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff"));
	private static final int[] LONGEST_SIDES = { 96, 256, 768, 2048 };
	private static final int MEDIA_TYPE_IMAGE = 1;

	private final String baseMediaURL;
	private final String baseMediaDir;
	private final String collectionId;
	private final File file;
	private final int batchId;

	private Map<String, String> mediaDetails = new LinkedHashMap<String, String>();
	private ProcessedMediaResults generatedMediaResults;

	Processor(String baseMediaURL, String baseMediaDir, String collectionId, File file, int batchId) {
		this.baseMediaURL = baseMediaURL;
		this.baseMediaDir = baseMediaDir;
		this.collectionId = collectionId;
		this.file = file;
		this.batchId = batchId;
	}

	/**
	 * Writes the derivatives (images) or the placed copy (other files). False when the file is
	 * missing, cannot be read or decoded, or nothing could be written.
	 */
	public boolean processFile(boolean isUploadSource) {
		mediaDetails = new LinkedHashMap<String, String>();
		generatedMediaResults = null;
		if (file == null || !file.isFile() || !file.canRead()) {
			return false;
		}
		List<File> written = new ArrayList<File>();
		try {
			boolean ok = IMAGE_EXTENSIONS.contains(extension(file.getName()))
					? processImage(isUploadSource, written)
					: processOther(written);
			if (!ok) {
				mediaDetails = new LinkedHashMap<String, String>();
				generatedMediaResults = null;
			}
			return ok;
		} catch (Exception e) {
			for (File f : written) {
				f.delete();
			}
			mediaDetails = new LinkedHashMap<String, String>();
			generatedMediaResults = null;
			return false;
		}
	}

	/**
	 * For an image: "title", "type" ("Image"), "format" ("JPEG") and "url0".."url3". For other
	 * files: "title", "type", "format" ("AUDIO", "VIDEO" or "MISC") and "url3". A url is
	 * baseMediaURL followed by the file's path below baseMediaDir, so that baseMediaDir +
	 * url.substring(baseMediaURL.length()) is the written file's path.
	 */
	public Map<String, String> getMediaDetails() {
		return mediaDetails;
	}

	/** The written images and the source's metadata; null for non-image files or before processing. */
	public ProcessedMediaResults getGeneratedMediaResults() {
		return generatedMediaResults;
	}

	private boolean processImage(boolean isUploadSource, List<File> written) throws IOException {
		String[] readerFormat = new String[1];
		BufferedImage source = readImage(file, readerFormat);
		if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
			return false;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		int longest = Math.max(width, height);
		BufferedImage rgb = toRgb(source);
		source = null;

		int jpeg = ImageFile.getFormatTypeToInt("JPEG");
		String base = baseName(file.getName());
		List<ProcessedMediaResolutionResults> results = new ArrayList<ProcessedMediaResolutionResults>();
		Map<String, String> details = new LinkedHashMap<String, String>();
		details.put("title", file.getName());
		details.put("type", ImageFile.getMediaTypeToString(MEDIA_TYPE_IMAGE));
		details.put("format", ImageFile.getFormatTypeToString(jpeg));

		for (int j = 0; j < LONGEST_SIDES.length; j++) {
			int side = Math.min(LONGEST_SIDES[j], longest);
			int w = Math.max(1, (int) Math.round((double) width * side / longest));
			int h = Math.max(1, (int) Math.round((double) height * side / longest));
			String tail = tail(batchPath() + "/" + new MediaBatchProfileResolution(j, jpeg).getRelativeDirectoryPath()
					+ "/" + base + ".jpg");
			File out = new File(baseMediaDir + tail);
			makeParent(out);
			written.add(out);
			if (!ImageIO.write(draw(rgb, w, h), "jpeg", out)) {
				throw new IOException("No JPEG writer");
			}
			results.add(result(out.getName(), jpeg, w, h, out));
			details.put("url" + j, baseMediaURL + tail);
		}

		if (isUploadSource) {
			File out = new File(baseMediaDir + tail(batchPath() + "/" + ImageFile.getFormatTypeToString(7) + "/" + file.getName()));
			makeParent(out);
			written.add(out);
			Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			results.add(result(file.getName(), 7, width, height, out));
		}

		List<Tag> summary = new ArrayList<Tag>();
		summary.add(summaryTag("fileName", file.getName()));
		summary.add(summaryTag("format", readerFormat[0] == null ? "" : readerFormat[0].toUpperCase(Locale.ROOT)));
		summary.add(summaryTag("width", String.valueOf(width)));
		summary.add(summaryTag("height", String.valueOf(height)));
		summary.add(summaryTag("fileSize", String.valueOf(file.length())));
		summary.add(summaryTag("mediaType", ImageFile.getMediaTypeToString(MEDIA_TYPE_IMAGE)));

		List<Tag> tags = new ArrayList<Tag>();
		tags.add(exifTag("PixelXDimension", String.valueOf(width)));
		tags.add(exifTag("PixelYDimension", String.valueOf(height)));
		tags.add(exifTag("FileSize", String.valueOf(file.length())));

		generatedMediaResults = new ProcessedMediaResults(results.toArray(new ProcessedMediaResolutionResults[0]),
				new SourceMediaItem(summary, tags));
		mediaDetails = details;
		return true;
	}

	private boolean processOther(List<File> written) throws IOException {
		int mediaType = new MediaFileMetadata(file.getPath()).getMediaType();
		String format = mediaType == 2 ? "AUDIO" : mediaType == 3 ? "VIDEO" : "MISC";
		String tail = tail(batchPath() + "/" + format + "/" + file.getName());
		File out = new File(baseMediaDir + tail);
		makeParent(out);
		written.add(out);
		Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);

		Map<String, String> details = new LinkedHashMap<String, String>();
		details.put("title", file.getName());
		details.put("type", ImageFile.getMediaTypeToString(mediaType));
		details.put("format", format);
		details.put("url3", baseMediaURL + tail);
		mediaDetails = details;
		generatedMediaResults = null;
		return true;
	}

	/** collectionId/batchId, or just batchId without a collection id. */
	private String batchPath() {
		String c = collectionId == null ? "" : collectionId.trim();
		return c.isEmpty() ? String.valueOf(batchId) : c + "/" + batchId;
	}

	/** What follows baseMediaDir (and baseMediaURL) for a path below baseMediaDir, with one separator. */
	private String tail(String relativePath) {
		boolean endsWithSeparator = baseMediaDir != null && (baseMediaDir.endsWith("/") || baseMediaDir.endsWith("\\"));
		return (endsWithSeparator ? "" : "/") + relativePath;
	}

	private static void makeParent(File out) throws IOException {
		File dir = out.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Cannot create directory " + dir);
		}
	}

	private static ProcessedMediaResolutionResults result(String filename, int format, int w, int h, File out) {
		ProcessedMediaResolutionResults r = new ProcessedMediaResolutionResults();
		r.filename = filename;
		r.format = format;
		r.mediaType = MEDIA_TYPE_IMAGE;
		r.generatedDimensions = new Dimension(w, h);
		r.generatedFilepath = out.getAbsolutePath();
		return r;
	}

	private static Tag summaryTag(String name, String value) {
		return new Tag(name, value, "SUMMARY", name);
	}

	private static Tag exifTag(String name, String value) {
		return new Tag(name, value, "EXIF", name);
	}

	/** Decodes the first image of the file; null when no reader knows it. The reader's format name goes to format[0]. */
	private static BufferedImage readImage(File f, String[] format) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			if (in == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in, true, false);
				format[0] = reader.getFormatName();
				return reader.read(0);
			} finally {
				reader.dispose();
			}
		}
	}

	/** An opaque RGB copy; transparent parts become white. */
	private static BufferedImage toRgb(BufferedImage src) {
		if (src.getType() == BufferedImage.TYPE_INT_RGB) {
			return src;
		}
		BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, src.getWidth(), src.getHeight());
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return rgb;
	}

	/** Scales an RGB image to w x h in one draw. */
	private static BufferedImage draw(BufferedImage src, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(src, 0, 0, w, h, null);
		} finally {
			g.dispose();
		}
		return out;
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
