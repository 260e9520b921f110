/*
 * Runs one scan from the command line: it reads option/value pairs, applies them to the TWAIN
 * source whose name matches a fixed id, acquires one image into a temporary TIFF file, and prints
 * the file path and the settings read back from the source. main turns the arguments into local
 * values, using -1 as "not given", and passes them to scan. scan finds the source through
 * getTwainSource, sets it up, acquires the image and reports the results. Morena is closed at the
 * end of every scan call.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.twain;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import java.io.File;

public class TwainMorena6MicrotekHelper {

	/**
	 * Output lines are built in the same form that main parses: a key, a space, then values joined
	 * by commas.
	 */
	private static final String SPACE = " "; //$NON-NLS-1$
	private static final String VALUE_SEP = ","; //$NON-NLS-1$

	/**
	 * Must equal a listed source's toString() exactly; otherwise nothing is scanned.
	 */
	private static final String MICROTEK_BIO_5000_PLUS_ID = "Microtek ScanWizard Bio"; //$NON-NLS-1$

	// Parameter
	private static final String KEY_IMAGE = "--image"; //$NON-NLS-1$
	private static final String KEY_CALIBRATION_MODE = "--calibrationMode"; //$NON-NLS-1$
	private static final String KEY_SILENT = "--silent";  //$NON-NLS-1$
	private static final String KEY_ROI = "--roi";  //$NON-NLS-1$
	private static final String KEY_RESOLUTION = "--resolution";  //$NON-NLS-1$
	private static final String KEY_LIGHT_PATH = "--lightPath";  //$NON-NLS-1$
	private static final String KEY_BIT_DEPTH = "--bitPerPixel";  //$NON-NLS-1$

	private static final String KEY_BRIGHTNESS = "--brightness";  //$NON-NLS-1$
	private static final String KEY_CONTRAST = "--contrast";  //$NON-NLS-1$
	private static final String KEY_GAMMA = "--gamma";  //$NON-NLS-1$

	/**
	 * i steps by two because each key is followed by its value; an unknown key skips its value as
	 * well. If the last argument is a known key with no value, args[i+1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {

		boolean silentMode = false;
		// -1 means "not given"; scan falls back to the full frame or the source's own setting.
		float roiLeft = -1;
		float roiTop = -1;
		float roiRight = -1;
		float roiBottom = -1;

		double resolution = -1;

		int lightPath = -1;

		int bitPerPixel = -1;

		boolean calibrationMode = false;

		// These defaults are still sent to the source, because scan sets brightness, contrast and
		// gamma unconditionally.
		double brightness = 0;
		double contrast = 0;
		double gamma = 1;

		for(int i=0;i<args.length; i+=2) {
			switch (args[i]) {
			case KEY_CALIBRATION_MODE:
				calibrationMode = Boolean.parseBoolean(args[i+1]);
				break;
			case KEY_SILENT:
				silentMode = Boolean.parseBoolean(args[i+1]);
				break;
			case KEY_ROI:
				// "10,20,200,300" gives left 10, top 20, right 200, bottom 300; fewer than four
				// values throws here.
				String[] split = args[i+1].split(VALUE_SEP);
				roiLeft = Float.parseFloat(split[0]);
				roiTop = Float.parseFloat(split[1]);
				roiRight = Float.parseFloat(split[2]);
				roiBottom = Float.parseFloat(split[3]);
				break;
			case KEY_RESOLUTION:
				resolution = Double.parseDouble(args[i+1]);
				break;
			case KEY_BIT_DEPTH:
				bitPerPixel = Integer.parseInt(args[i+1]);
				break;
			case KEY_LIGHT_PATH:
				lightPath = Integer.parseInt(args[i+1]);
				break;
			case KEY_BRIGHTNESS:
				brightness = Double.parseDouble(args[i+1]);
				break;
			case KEY_CONTRAST:
				contrast = Double.parseDouble(args[i+1]);
				break;
			case KEY_GAMMA:
				gamma = Double.parseDouble(args[i+1]);
				break;
			default:
				break;
			}
		}

		scan(silentMode, roiLeft, roiTop, roiRight, roiBottom, resolution, bitPerPixel, lightPath, calibrationMode, brightness, contrast, gamma);
	}

	private static void scan(boolean silentMode, float roiLeft, float roiTop,
			float roiRight, float roiBottom, double resolution, int bitPerPixel, int lightPath, boolean calibrationMode, double brightness, double contrast, double gamma) {

		try {

			// Calibration forces silentMode, so acquireImage always receives false as its first
			// argument.
			if(calibrationMode) {
				silentMode = calibrationMode;
			}

			// Null when no source matches or listing fails; nothing is printed then, but Morena is
			// still closed.
			TwainSource source = getTwainSource(MICROTEK_BIO_5000_PLUS_ID);

			if(source != null) {
				// Only 0 and 1 are passed on; any other value leaves the source's light path
				// unchanged.
				switch (lightPath) {
				case 0:
					source.setLightPath(0);
					break;
				case 1:
					source.setLightPath(1);
					break;
				default:
					break;
				}

				// 24 sets only the pixel type; values other than 8, 16 and 24 keep the source's
				// settings.
				switch (bitPerPixel) {
				case 8:
					source.setPixelType(1);
					source.setBitDepth(8);
					break;
				case 16:
					source.setPixelType(1);
					source.setBitDepth(16);
					break;
				case 24:
					source.setPixelType(2);
					break;
				default:
					break;
				}

				source.setUnits(0);

				// without a usable ROI (or in calibration mode) the full area is scanned
				if(calibrationMode || roiLeft < 0 || roiTop < 0 || roiRight <= 0 || roiBottom <= 0) {
					source.setFrame(0.0, 0.0, 1000.0, 1000.0);
				} else {
					// "0,0,500,500" passes the check because left and top may be 0; "0,0,0,500"
					// falls back to the full frame.
					source.setFrame(roiLeft, roiTop, roiRight, roiBottom);
				}

				// without a given resolution (-1) the source keeps its own
				if(resolution > 0) {
					source.setResolution(resolution);
				}

				source.setBrightness(brightness);
				source.setContrast(contrast);
				source.setGamma(gamma);

				source.setTransferMech(3);

				// The file is not deleted here; the caller reads it through the --image line.
				File fileScanImageTemp = File.createTempFile("xyz", ".tif"); //$NON-NLS-1$ //$NON-NLS-2$
				source.acquireImage(!silentMode, fileScanImageTemp.getAbsolutePath(), 0);

				// Values are read back after acquiring, so the output reports what the source
				// actually used, not what was requested.
				System.out.println(KEY_IMAGE + SPACE + fileScanImageTemp.getAbsolutePath());
				TwainSource.Frame frame = source.getFrame();
				System.out.println(KEY_ROI + SPACE + frame.left + VALUE_SEP + frame.top + VALUE_SEP + frame.right + VALUE_SEP + frame.bottom);
				System.out.println(KEY_RESOLUTION + SPACE + source.getResolution());
				System.out.println(KEY_BIT_DEPTH + SPACE + source.getActualBitsPerPixel());
				System.out.println(KEY_LIGHT_PATH + SPACE + source.getLightPath());

				System.out.println(KEY_BRIGHTNESS + SPACE + source.getBrightness());
				System.out.println(KEY_CONTRAST + SPACE + source.getContrast());
				System.out.println(KEY_GAMMA + SPACE + source.getGamma());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				Morena.close();
			} catch (MorenaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty id returns null without listing; otherwise the first source whose toString() equals
	 * twainId is returned, and a TwainException is printed and yields null.
	 */
	private static TwainSource getTwainSource(String twainId) {
		if(!twainId.isEmpty()) {
			try {
				for (TwainSource source : TwainManager.listSources()) {
					if(source.toString().equals(twainId)) {
						return source;
					}
				}
			} catch (TwainException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

}
