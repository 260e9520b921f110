package com.obnozo.labimage.devices.microtek.bio5000.plus.twain;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TwainMorena6MicrotekHelperTest {

	/** Runs the helper and returns its result lines by key, deleting the scanned image. */
	private static Map<String, String> scan(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped only while main runs and is restored in finally, even if main
		// throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			TwainMorena6MicrotekHelper.main(args);
		} finally {
			System.setOut(out);
		}
		Map<String, String> result = new LinkedHashMap<>();
		// Every output line must have the form "key value", or the split fails with
		// ArrayIndexOutOfBoundsException. LinkedHashMap keeps the printed order, which the first
		// test checks.
		for (String line : buffer.toString().split("\n")) { //$NON-NLS-1$
			String[] keyValue = line.split(" "); //$NON-NLS-1$
			result.put(keyValue[0], keyValue[1]);
		}
		return result;
	}

	@Test
	public void scanPrintsTheSourceValuesAndWritesTheImage() throws Exception {
		Map<String, String> result = scan("--roi", "1,2,3,4.5", "--resolution", "50", "--bitPerPixel", "16", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"--lightPath", "1", "--brightness", "20", "--contrast", "-10", "--gamma", "1.8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(Arrays.asList("--image", "--roi", "--resolution", "--bitPerPixel", "--lightPath", "--brightness", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"--contrast", "--gamma"), Arrays.asList(result.keySet().toArray())); //$NON-NLS-1$ //$NON-NLS-2$
		// subList(1, 8) leaves out the image path, which changes on every run.
		assertEquals(Arrays.asList("1.0,2.0,3.0,4.5", "50.0", "16", "1", "20.0", "-10.0", "1.8"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				Arrays.asList(result.values().toArray()).subList(1, 8));
		File image = new File(result.get("--image")); //$NON-NLS-1$
		BufferedImage tiff = ImageIO.read(image);
		image.delete();
		// The size follows from the roi and the resolution: (3 - 1) x 50 = 100 and (4.5 - 2) x 50
		// = 125 pixels.
		assertEquals(100, tiff.getWidth());
		assertEquals(125, tiff.getHeight());
		assertEquals(16, tiff.getColorModel().getPixelSize());
	}

	@Test
	public void calibrationModeAndUnusableRoisScanTheFullBed() throws Exception {
		String fullBed = "0.0,0.0,8.5,11.7"; //$NON-NLS-1$
		// Calibration mode overrides both the roi and "--silent false", so the scan covers the
		// full bed without the source's user interface.
		assertEquals(fullBed, scan("--calibrationMode", "true", "--silent", "false", "--roi", "1,1,2,2", "--resolution", "10").get("--roi")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		// A negative left edge, or a bottom edge of 0 in the next line, counts as no roi.
		assertEquals(fullBed, scan("--roi", "-1,1,2,2", "--resolution", "10").get("--roi")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(fullBed, scan("--roi", "1,1,2,0", "--resolution", "10").get("--roi")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// This scan only removes its image file; its roi is not checked.
		new File(scan("--roi", "1,1,2,2", "--resolution", "10").get("--image")).delete(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void otherBitDepthsAndNoResolutionKeepTheSourceOwn() throws Exception {
		Map<String, String> result = scan("--roi", "1,1,1.1,1.1", "--bitPerPixel", "12"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		new File(result.get("--image")).delete(); //$NON-NLS-1$
		// 12 is not 8, 16 or 24, so the source keeps its own 8 bits. Without --resolution it also
		// keeps its own 300 dpi.
		assertEquals("8", result.get("--bitPerPixel")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("300.0", result.get("--resolution")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void withoutTheScannerNothingIsPrinted() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				System.getProperty("java.class.path"), TwainMorena6MicrotekHelper.class.getName(), "--roi", "1,1,2,2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The source list holds only another name, so no source matches. Standard error is merged
		// into the output, so the empty check also rules out a printed stack trace, and the exit
		// code stays 0.
		builder.environment().put("TWAIN_SOURCES", "Another Scanner"); //$NON-NLS-1$ //$NON-NLS-2$
		Process process = builder.redirectErrorStream(true).start();
		assertEquals("", new String(process.getInputStream().readAllBytes())); //$NON-NLS-1$
		assertEquals(0, process.waitFor());
	}
}
