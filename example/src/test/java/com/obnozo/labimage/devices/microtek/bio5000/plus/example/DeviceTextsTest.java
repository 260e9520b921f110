/*
 * Text tests check what the device shows or returns. They cover the settings page's keys and
 * defaults, the calibration details, the settings description rows as joined by
 * ExampleHost.describe, and the image source message. The settings page test collects keys from
 * the page's control tree, copies the page into the instance, and compares the instance's values
 * for those keys only.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import static com.obnozo.labimage.devices.microtek.bio5000.plus.device.MicrotekBio5000Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import ij.gui.Roi;
import ij.measure.CurveFitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The settings page, the calibration details, the settings description and the image source message. */
public class DeviceTextsTest extends HostTestBase {

	/**
	 * Depth first, parent before children, so keys come in the order the page lays out its
	 * controls.
	 */
	private static void collectKeys(Composite composite, List<Object> keys) {
		for (Control control : composite.getChildren()) {
			if (control.getData(LIHelperDevices.SETTING_KEY_DATA) != null) {
				keys.add(control.getData(LIHelperDevices.SETTING_KEY_DATA));
			}
			if (control instanceof Composite) {
				collectKeys((Composite) control, keys);
			}
		}
	}

	private Map<String, String> settings() {
		// A key that appears twice keeps its first position but takes the later value.
		Map<String, String> values = new LinkedHashMap<>();
		for (Setting setting : instance.getSettings()) {
			values.put(setting.getKey(), LIHelperBasics.getSettingsValueAsString(setting.getValue()));
		}
		return values;
	}

	@Test
	public void theSettingsPageHoldsEverySettingWithItsDefault() {
		Composite page = device.getSettingsComposite(new Shell(display), instance);
		List<Object> keys = new ArrayList<>();
		collectKeys(page, keys);
		assertEquals(List.of(calibrateEnabledKey, pathKey, frameLeftKey, frameTopKey, frameWidthKey, frameHeightKey, resolutionKey,
				twainColorKey, twainGrayKey, twainGray8bitKey, lightReflectiveKey, lightTransmissiveKey, brightnessKey, contrastKey, gammaKey), keys);
		LIHelperDevices.setDeviceSettingsFromCompositeToDeviceInstance(instance, page);
		Map<String, String> expected = new LinkedHashMap<>();
		// Resolution's default is item 1 of the first Combo on the page; the frame fields start
		// empty.
		String[] values = {"false", defaultPath, "", "", "", "", ((Combo) find(page, Combo.class, null, null)).getItem(1), "false", "true", "false", "true", "false", "0", "0", "1.0"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
		for (int i = 0; i < values.length; i++) {
			expected.put((String) keys.get(i), values[i]);
		}
		Map<String, String> settings = settings();
		// Instance settings that have no control on the page are left out of the comparison.
		settings.keySet().retainAll(expected.keySet());
		assertEquals(expected, settings);
	}

	private CalibrationDevice calibration(String... booleanKeys) {
		Function function = new Function();
		function.setName("Straight Line"); //$NON-NLS-1$
		// y is 0.1, 0.5 and 0.9 at x 20, 120 and 220, which lies on 0.02 + 0.004x, so R² is
		// exactly 1.
		CalibrationDevice calibration = LIHelperCalibration.createCalibrationDevice(new double[] {0.1, 0.5, 0.9},
				new double[] {20, 120, 220}, function, "", new Roi[0], new byte[0][]); //$NON-NLS-1$
		// The coefficients are computed before the details print the function and R².
		LIHelperCalibration.updateCoefficients(calibration);
		for (String key : booleanKeys) {
			calibration.getSettings().add(LIHelperBasics.createSettingAndSettingValue(key, true));
		}
		calibration.getSettings().add(LIHelperBasics.createSettingAndSettingValue(resolutionKey, "600")); //$NON-NLS-1$
		return calibration;
	}

	@Test
	public void calibrationDetailsDescribeTheCalibration() {
		CalibrationDevice calibration = calibration(lightTransmissiveKey, twainGray8bitKey);
		calibration.getSettings().add(LIHelperBasics.createSettingAndSettingValue(additionalInfoKey, "wedge A")); //$NON-NLS-1$
		String details = device.getCalibrationDetails(instance, calibration);
		for (String line : new String[] {"Device: Microtek Bio-5000 Plus\n", "Instance: Scanner 1\n", "Serial number: MT-5000-0001\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Project type: 1D gel analysis\n\nDate: ", "\nUser: " + System.getProperty("user.name") + "\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"Light path: Transmissive\nColor mode: Gray 8 bit\nResolution: 600 dpi\nFunction: " + CurveFitter.fList[0] + " (Straight Line)\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "Range: 20.00 - 220.00\nR\u00b2: 1.0000\nx: 20, 120, 220, \ny: 0.1, 0.5, 0.9, \nAdditional information: wedge A"}) { //$NON-NLS-1$
			assertTrue(details, details.contains(line));
		}
		// Reflective light with 16 bit gray is named as such.
		assertTrue(device.getCalibrationDetails(instance, calibration(lightReflectiveKey, twainGrayKey)).contains("Light path: Reflective\nColor mode: Gray 16 bit\n")); //$NON-NLS-1$
		// A colour calibration with no light key reads no input.
		assertTrue(device.getCalibrationDetails(instance, calibration(twainColorKey)).contains("Light path: no input\nColor mode: Color\n")); //$NON-NLS-1$
		// A null calibration gives an empty string.
		assertEquals("", device.getCalibrationDetails(instance, null)); //$NON-NLS-1$
	}

	@Test
	public void settingsDescriptionRowsComeInOrderWithTheFrameOnlyWhenComplete() {
		List<Setting> settings = new ArrayList<>();
		// The input order is mixed, yet rows come out in a fixed order: path, calibration,
		// resolution, colour, light, frame, then the adjustments.
		String[][] values = {{gammaKey, "1.2"}, {contrastKey, "-3"}, {brightnessKey, "5"}, {additionalInfoKey, "note"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{resolutionKey, "300"}, {pathKey, defaultPath}, {frameLeftKey, "1.00"}, {frameTopKey, "2.00"}, {frameWidthKey, "3.00"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String[] value : values) {
			settings.add(LIHelperBasics.createSettingAndSettingValue(value[0], value[1]));
		}
		for (String key : new String[] {twainGray8bitKey, lightTransmissiveKey, calibrateEnabledKey}) {
			settings.add(LIHelperBasics.createSettingAndSettingValue(key, true));
		}
		// A false colour key does not override the 8 bit gray mode.
		settings.add(LIHelperBasics.createSettingAndSettingValue(twainColorKey, false));
		String rows = "Path: " + defaultPath + "\nCalibration enabled: yes\nResolution: 300 dpi\nColor mode: Gray 8 bit\nLight path: Transmissive\n"; //$NON-NLS-1$ //$NON-NLS-2$
		String adjustments = "Brightness: 5\nContrast: -3\nGamma: 1.2\nAdditional information: note\n"; //$NON-NLS-1$
		// Only three frame values are present, so no Frame row appears.
		assertEquals(rows + adjustments, ExampleHost.describe(device.getDeviceSettingsWithDescription(settings)));
		settings.add(LIHelperBasics.createSettingAndSettingValue(frameHeightKey, "4.00")); //$NON-NLS-1$
		// With the fourth value, one Frame row joins all four and sits between the light path and
		// the adjustments.
		assertEquals(rows + "Frame: Left: 1.00, Top: 2.00, Width: 3.00, Height: 4.00\n" + adjustments, //$NON-NLS-1$
				ExampleHost.describe(device.getDeviceSettingsWithDescription(settings)));
	}

	@Test
	public void imageSourceMessageAddsTheScanSettings() {
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(resolutionKey, "600")); //$NON-NLS-1$
		// An empty signature is enough for the message.
		String message = device.getImageSourceMessage(instance, new ImageSignature());
		assertTrue(message, message.startsWith("Image source: Scanner 1 (Microtek Bio-5000 Plus)\n")); //$NON-NLS-1$
		// The resolution line uses the raw setting key, not a label.
		assertTrue(message, message.contains("\n" + resolutionKey + ": 600")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
