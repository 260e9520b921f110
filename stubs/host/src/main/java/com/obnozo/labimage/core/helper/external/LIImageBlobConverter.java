/*
 * Stand-in for the host application's image converter (LIImageBlobConverter): TIFF bytes
 * to ImageJ images and back.
 */
package com.obnozo.labimage.core.helper.external;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;

public class LIImageBlobConverter {

	/** @return the image of the TIFF bytes, null when they hold none */
	public static ImagePlus convertToImagePlus(byte[] blob) {
		return new Opener().deserialize(blob);
	}

	/** @return the image as TIFF bytes */
	public static byte[] convertToBlob(ImagePlus imagePlus) {
		return new FileSaver(imagePlus).serialize();
	}
}
