/*
 * Stand-in for the Morena TWAIN library's source (SK.gnome.twain.TwainSource), behaving as the
 * Microtek scanner: acquireImage writes a TIFF holding a gray wedge across the scanner bed, cut to
 * the frame (inches, clipped to the bed) times the resolution, in 8 or 16 bit gray or 24 bit RGB.
 */
package SK.gnome.twain;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TwainSource {

	/** Width and height of the scanner bed in inches. */
	private static final double BED_WIDTH = 8.5, BED_HEIGHT = 11.7;

	/** A frame in inches. */
	public static class Frame {
		public final double left, top, right, bottom;

		Frame(double left, double top, double right, double bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	private final String name;
	private Frame frame = new Frame(0, 0, BED_WIDTH, BED_HEIGHT);
	private double resolution = 300;
	private int pixelType = 1, bitDepth = 8, lightPath = 0;
	private double brightness = 0, contrast = 0, gamma = 1;

	TwainSource(String name) {
		this.name = name;
	}

	public void setLightPath(int lightPath) {
		this.lightPath = lightPath;
	}

	public void setPixelType(int pixelType) {
		this.pixelType = pixelType;
	}

	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}

	/** Inches (0) are the only unit here. */
	public void setUnits(int units) {
	}

	/** A file transfer is the only mechanism here. */
	public void setTransferMech(int transferMech) {
	}

	public void setFrame(double left, double top, double right, double bottom) {
		frame = new Frame(Math.max(0, left), Math.max(0, top), Math.min(BED_WIDTH, right), Math.min(BED_HEIGHT, bottom));
	}

	/** The scanner refuses a resolution that isn't positive. */
	public void setResolution(double resolution) throws TwainException {
		if (resolution <= 0) {
			throw new TwainException("resolution out of range"); //$NON-NLS-1$
		}
		this.resolution = resolution;
	}

	public void setBrightness(double brightness) {
		this.brightness = brightness;
	}

	public void setContrast(double contrast) {
		this.contrast = contrast;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	public Frame getFrame() {
		return frame;
	}

	public double getResolution() {
		return resolution;
	}

	public int getActualBitsPerPixel() {
		return pixelType == 2 ? 24 : bitDepth;
	}

	public int getLightPath() {
		return lightPath;
	}

	public double getBrightness() {
		return brightness;
	}

	public double getContrast() {
		return contrast;
	}

	public double getGamma() {
		return gamma;
	}

	/**
	 * Scans the frame into a TIFF file.
	 *
	 * @param showUI whether the scanner's own dialog would be shown (there is none here)
	 * @param path the TIFF file to write
	 * @param format the file format, 0 for TIFF
	 * @throws TwainException when the frame is empty or the file can't be written
	 */
	public void acquireImage(boolean showUI, String path, int format) throws TwainException {
		int width = (int) Math.round((frame.right - frame.left) * resolution);
		int height = (int) Math.round((frame.bottom - frame.top) * resolution);
		if (width <= 0 || height <= 0) {
			throw new TwainException("empty frame"); //$NON-NLS-1$
		}
		int bits = getActualBitsPerPixel();
		BufferedImage image = new BufferedImage(width, height, bits == 24 ? BufferedImage.TYPE_INT_RGB
				: bits == 16 ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = image.getRaster();
		int max = bits == 16 ? 65535 : 255;
		for (int x = 0; x < width; x++) {
			// the wedge runs across the bed, so a position on the bed always gives the same gray
			int gray = (int) Math.round(max * (frame.left + x / resolution) / BED_WIDTH);
			for (int y = 0; y < height; y++) {
				for (int band = 0; band < raster.getNumBands(); band++) {
					raster.setSample(x, y, band, gray);
				}
			}
		}
		try {
			if (!ImageIO.write(image, "tiff", new File(path))) { //$NON-NLS-1$
				throw new TwainException("no TIFF writer"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new TwainException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
