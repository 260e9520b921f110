/*
 * Calibration tests drive calibrate and showCalibrationHistory through the device. Each test gives
 * one answer per dialog it expects, runs the call, then checks assertAllAnswered and the recorded
 * dialog titles and texts. prepare writes a calibration file whose deviceName line decides whether
 * an import is taken, and wedge gives the gray each ROI is expected to measure.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import static com.obnozo.labimage.devices.microtek.bio5000.plus.device.MicrotekBio5000Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Calibration: import, recapture, the default routine, refusals and the history, through the real helper. */
public class CalibrationTest extends HostTestBase {

	/**
	 * Three 50 pixel wide ROIs at x 100, 500 and 900, with their values, grays, function name and
	 * media.
	 */
	private static final String FILE_TEXT = "rois=100,100,50,50;500,100,50,50;900,100,50,50\nvalues=0.2,0.8,1.4\ngrays=50,100,150\n" //$NON-NLS-1$
			+ "function=Straight Line\nmedia=Gray wedge T1\n"; //$NON-NLS-1$

	/** Gives the instance a path, calibration mode, 150 dpi and 8 bit gray, and writes a calibration file named for the device. */
	private String prepare(String deviceName) throws Exception {
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(pathKey, defaultPath));
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(resolutionKey, "150")); //$NON-NLS-1$
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(calibrateEnabledKey, true));
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(twainGray8bitKey, true));
		File file = new File("target/calibration.txt"); //$NON-NLS-1$
		// The deviceName line comes first; the rest of the file is the same for every test.
		Files.write(file.toPath(), ("deviceName=" + deviceName + "\n" + FILE_TEXT).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
		return file.getAbsolutePath();
	}

	/** @return the gray the stand-in scanner's wedge gives at the centre of a 50 pixel ROI at that x (150 dpi, 8 bit) */
	private static double wedge(int x) {
		// The gray at the centre of pixels x to x + 49. For x = 100: 255 * (124.5 / 150) / 8.5
		// gives about 24.9.
		return 255 * ((x + 24.5) / 150) / 8.5;
	}

	/**
	 * Returns the key of the first calibration setting whose value is the file's media name, or
	 * null. This lets the keys of two calibrations be compared.
	 */
	private static String media(CalibrationDevice calibration) {
		for (Setting setting : calibration.getSettings()) {
			if ("Gray wedge T1".equals(LIHelperBasics.getSettingsValueAsString(setting.getValue()))) { //$NON-NLS-1$
				return setting.getKey();
			}
		}
		return null;
	}

	@Test
	public void importThenRecapture() throws Exception {
		String path = prepare(defaultPath);
		// The six answers match the six dialog titles checked below; the file path and the
		// validity of 45 days are the typed answers.
		for (Object[] answer : new Object[][] {{0, null}, {0, path}, {0, null}, {0, "45"}, {0, null}, {0, null}}) { //$NON-NLS-1$
			answer((Integer) answer[0], (String) answer[1]);
		}
		CalibrationDevice imported = device.calibrate(instance);
		assertAllAnswered();
		assertEquals(List.of("Calibration", "Calibration file", "Insert the gray wedge", "Validity period of the calibration (days)", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"New calibration", "Calibration"), dialogTitles); //$NON-NLS-1$ //$NON-NLS-2$
		// Index 4 is the New calibration dialog, which names the instance.
		assertTrue(dialogTexts.get(4), dialogTexts.get(4).contains("Instance: Scanner 1\n")); //$NON-NLS-1$
		assertEquals(imported, instance.getCurrentCalibration());
		List<Double> values = imported.getValues();
		for (int i = 0; i < 3; i++) {
			// Even entries are measured grays and match wedge within 1; odd entries are exactly
			// 50, 100 and 150.
			assertEquals(wedge(new int[] {100, 500, 900}[i]), values.get(2 * i), 1);
			assertEquals(50.0 * (i + 1), values.get(2 * i + 1), 0);
		}
		assertEquals(45, imported.getValidityPeriod());
		assertEquals("Gray value", imported.getMeasurementX()); //$NON-NLS-1$
		assertNull(imported.getType());
		assertEquals("150", LIHelperBasics.getStringValueFromSettingValueString(imported.getSettings(), resolutionKey)); //$NON-NLS-1$
		assertTrue(LIHelperBasics.getBooleanValueFromSettingValueBoolean(imported.getSettings(), twainGray8bitKey));
		assertTrue(media(imported) != null);

		imported.setComment("first"); //$NON-NLS-1$
		// The 8 bit setting is switched off in place and 16 bit gray is switched on, so the
		// recapture runs in another colour mode.
		LIHelperBasics.getSetting(instance.getSettings(), twainGray8bitKey).setValue(LIHelperBasics.createSettingAndSettingValue("", false).getValue()); //$NON-NLS-1$
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(twainGrayKey, true));
		// Five dialogs this time; the second answer, 1, takes a different choice from the import
		// run.
		for (int answer : new int[] {0, 1, 0, 0, 0}) {
			answer(answer, null);
		}
		CalibrationDevice recaptured = device.calibrate(instance);
		assertAllAnswered();
		assertNotSame(imported, recaptured);
		assertEquals(recaptured, instance.getCurrentCalibration());
		// Comment, validity, measurement name and media carry over from the imported calibration.
		assertEquals("first", recaptured.getComment()); //$NON-NLS-1$
		assertEquals(45, recaptured.getValidityPeriod());
		assertEquals("Gray value", recaptured.getMeasurementX()); //$NON-NLS-1$
		assertEquals(media(imported), media(recaptured));
		// The 16 bit gray is the 8 bit gray times 257, and the tolerance is one 8 bit step. For
		// example, wedge(500), about 104.9, becomes about 26959.
		assertEquals(wedge(500) * 257, recaptured.getValues().get(2), 257);
		assertEquals(0.8, recaptured.getValues().get(3), 0);
		assertTrue(LIHelperBasics.getBooleanValueFromSettingValueBoolean(recaptured.getSettings(), twainGrayKey));
	}

	@Test
	public void theDefaultRoutineMeasuresTheWedge() throws Exception {
		prepare(defaultPath);
		for (int answer : new int[] {1, 0, 0}) {
			answer(answer, null);
		}
		CalibrationDevice calibration = device.calibrate(instance);
		assertAllAnswered();
		assertEquals(calibration, instance.getCurrentCalibration());
		// Sixteen values, with the first about 255 / 16 (15.9) and the second exactly 0.0625.
		assertEquals(16, calibration.getValues().size());
		assertEquals(255 / 16.0, calibration.getValues().get(0), 1);
		assertEquals(1 / 16.0, calibration.getValues().get(1), 0);
	}

	@Test
	public void colourModeCancelAndAnotherDevicesFileGiveNoCalibration() throws Exception {
		// The file names another device, so import answers end at a Warning and give null.
		String path = prepare("Another Scanner"); //$NON-NLS-1$
		answer(0, null);
		answer(0, path);
		answer(0, null);
		assertNull(device.calibrate(instance));
		// Answer 2 on the first Calibration dialog gives null, and no other dialog follows.
		answer(2, null);
		assertNull(device.calibrate(instance));
		// With colour mode on, the only dialog is an Information one, and no calibration follows.
		instance.getSettings().add(0, LIHelperBasics.createSettingAndSettingValue(twainColorKey, true));
		answer(0, null);
		assertNull(device.calibrate(instance));
		assertAllAnswered();
		assertEquals(List.of("Calibration", "Calibration file", "Warning", "Calibration", "Information"), dialogTitles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// None of the three refusals leaves a current calibration on the instance.
		assertNull(instance.getCurrentCalibration());
	}

	@Test
	public void historyShowsTheReportDesignOrItsAbsence() throws Exception {
		answer(0, null);
		device.showCalibrationHistory(instance);
		// This is the same layout of install/reports that ExampleHost.start creates under its
		// folder.
		Path reports = Paths.get("target/test-host/install/reports"); //$NON-NLS-1$
		Path moved = Paths.get("target/test-host/install/reports.moved"); //$NON-NLS-1$
		// Moving a symbolic link moves the link itself; the finally block puts it back so other
		// tests still find the reports.
		Files.move(reports, moved);
		try {
			answer(0, null);
			device.showCalibrationHistory(instance);
		} finally {
			Files.move(moved, reports);
		}
		assertAllAnswered();
		// With the reports the history dialog opens; without them a Calibration report dialog
		// opens instead.
		assertEquals(List.of("Calibration history", "Calibration report"), dialogTitles); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(dialogTexts.get(0).startsWith("Calibration report\nDevice: Microtek Bio-5000 Plus\nInstance: Scanner 1\n")); //$NON-NLS-1$
	}
}
