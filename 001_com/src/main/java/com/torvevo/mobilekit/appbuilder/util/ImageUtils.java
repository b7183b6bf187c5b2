package com.torvevo.mobilekit.appbuilder.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Returns the image itself when it already is a BufferedImage, otherwise draws it into a new
	 * ARGB image of the same size.
	 */
	public static BufferedImage createBufferedImage(Image image) {
		if(image instanceof BufferedImage) {
			return (BufferedImage)image;
		}

		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

}
