// Stand-in for the maker's VideoProcessor (grabs a video frame as an image), written from its callers.
package com.lunaimaging.util.lasdocbuilder.processors;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/** Grabs single frames of a video with jcodec. */
public class VideoProcessor {

	private VideoProcessor() {
	}

	/**
	 * Decodes frame number frame (0-based) and writes it next to the video as
	 * &lt;base name&gt;.&lt;format&gt; (an ImageIO format name such as "bmp", "jpg" or "png").
	 * Throws when the frame cannot be decoded or written.
	 */
	public static File extractFrame(File video, int frame, String format) throws Exception {
		String fmt = format == null || format.trim().isEmpty() ? "bmp" : format.trim();
		Picture picture = FrameGrab.getFrameFromFile(video, frame);
		if (picture == null) {
			throw new IOException("No frame " + frame + " in " + video);
		}
		BufferedImage image = toBgr(AWTUtil.toBufferedImage(picture));
		String name = video.getName();
		int dot = name.lastIndexOf('.');
		File out = new File(video.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "." + fmt);
		if (!ImageIO.write(image, fmt, out)) {
			throw new IOException("No image writer for format " + fmt);
		}
		return out;
	}

	/** A 3-byte BGR image, which every ImageIO writer (BMP and JPEG included) accepts. */
	private static BufferedImage toBgr(BufferedImage src) {
		if (src.getType() == BufferedImage.TYPE_3BYTE_BGR || src.getType() == BufferedImage.TYPE_INT_RGB) {
			return src;
		}
		BufferedImage bgr = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bgr.createGraphics();
		try {
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return bgr;
	}
}
