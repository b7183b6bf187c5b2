/*
 * Encodes an image as PNG to a file or stream through the first ImageIO writer registered for the
 * png suffix. The file overloads and the two-argument overloads all lead into the stream variant,
 * and passing null for progressive keeps the writer's default mode.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class PNGWriter {

	public static void write(Image image, File file) throws IOException {
		write(image, file, null);
	}

	public static void write(Image image, File file, Boolean progressive) throws IOException {
		// If the image conversion throws before the inner try, only this finally closes the file
		// stream.
		FileOutputStream out = new FileOutputStream(file);
		try {
			write(image, out, progressive);
		} finally {
			IOUtils.closeSilent(out);
		}
	}

	public static void write(Image image, OutputStream out) throws IOException {
		write(image, out, null);
	}

	/**
	 * Uses the first registered PNG writer. The image stream is closed, and the given stream
	 * flushed and closed, always, even on failure, so callers must not reuse it.
	 */
	public static void write(Image image, OutputStream out, Boolean progressive) throws IOException {
		BufferedImage bi = ImageUtils.createBufferedImage(image);
		// next() throws NoSuchElementException when no PNG writer is registered.
		ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("png").next();
		ImageOutputStream ios = null;
		try {
			ios = ImageIO.createImageOutputStream(out);
			imageWriter.setOutput(ios);
			ImageWriteParam param = imageWriter.getDefaultWriteParam();
			// Only a non-null flag overrides the mode: true selects MODE_DEFAULT, false selects
			// MODE_DISABLED.
			if(progressive != null) {
				param.setProgressiveMode(progressive ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
			}
			imageWriter.write(null, new IIOImage(bi, null, null), param);
		} finally {
			imageWriter.dispose();
			if(ios != null) {
				ios.close();
			}
			out.flush();
			out.close();
		}
	}

}
