// Stand-in for the maker's PDFProcessor (renders a PDF page to an image), written from its callers.
package com.lunaimaging.util.lasdocbuilder.processors;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Renders one page of a PDF with Apache PDFBox. */
public class PDFProcessor {

	private static final float DPI = 100f;

	private PDFProcessor() {
	}

	/**
	 * Renders page pageIndex (0-based) of the PDF at 100 dpi in RGB and writes it as
	 * dir/&lt;pdf base name&gt;.jpg (dir null: next to the PDF). False when the page does not exist.
	 */
	public static boolean extractPage(File pdf, int pageIndex, File dir) throws Exception {
		File outDir = dir != null ? dir : pdf.getAbsoluteFile().getParentFile();
		try (PDDocument document = PDDocument.load(pdf)) {
			if (pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
				return false;
			}
			BufferedImage image = new PDFRenderer(document).renderImageWithDPI(pageIndex, DPI, ImageType.RGB);
			if (!outDir.isDirectory() && !outDir.mkdirs() && !outDir.isDirectory()) {
				throw new IOException("Cannot create directory " + outDir);
			}
			String name = pdf.getName();
			int dot = name.lastIndexOf('.');
			File out = new File(outDir, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
			if (!ImageIO.write(image, "jpg", out)) {
				throw new IOException("No JPEG writer");
			}
			return true;
		}
	}
}
