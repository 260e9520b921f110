/*
 * Capture tests drive the settings page and captureDataFromDeviceInstance through the device.
 * scanSettings gives the instance a frame that runs past the bed, and the checks show the values
 * the scanner reported written back into the page or the instance. When the current calibration
 * was made with other settings, the capture asks once: the answer decides whether an image comes
 * back and whether an integer setting is stored. widget finds page controls by their setting key.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import static com.obnozo.labimage.devices.microtek.bio5000.plus.device.MicrotekBio5000Device.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.model.datamodelBasics.Img;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueInteger;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueList;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import ij.ImagePlus;
import ij.gui.Roi;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The Scan button and the capture, through the real helper. */
public class CaptureTest extends HostTestBase {

	private static Control widget(Composite composite, String key) {
		// Looks up the control tagged with the setting key through SETTING_KEY_DATA.
		return find(composite, Control.class, com.obnozo.labimage.core.diagram.external.device.LIHelperDevices.SETTING_KEY_DATA, key);
	}

	/** Gives the instance the scan settings: path, frame 1,11,3,20 (beyond the bed), 150 dpi, gray 8 bit, transmissive. */
	private void scanSettings() {
		// Top 11.00 plus height 20.00 runs past the bed, so capture reports a height of 11.70.
		String[][] strings = {{pathKey, defaultPath}, {frameLeftKey, "1.00"}, {frameTopKey, "11.00"}, {frameWidthKey, "3.00"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{frameHeightKey, "20.00"}, {resolutionKey, "150"}, {brightnessKey, "2"}, {contrastKey, "0"}, {gammaKey, "1.0"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (String[] setting : strings) {
			instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(setting[0], setting[1]));
		}
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(twainGray8bitKey, true));
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(lightTransmissiveKey, true));
	}

	@Test
	public void scanFillsThePageWithWhatTheScannerReported() {
		Composite page = device.getSettingsComposite(new Shell(display), instance);
		String[][] texts = {{frameLeftKey, "1.00"}, {frameTopKey, "11.00"}, {frameWidthKey, "3.00"}, {frameHeightKey, "20.00"}, {gammaKey, "1.46"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (String[] text : texts) {
			((Text) widget(page, text[0])).setText(text[1]);
		}
		((Combo) widget(page, resolutionKey)).select(0);
		((Button) widget(page, twainGrayKey)).setSelection(false);
		((Button) widget(page, twainColorKey)).setSelection(true);
		((Button) widget(page, lightReflectiveKey)).setSelection(false);
		((Button) widget(page, lightTransmissiveKey)).setSelection(true);
		// Fires a selection on the second child of the composite that holds the
		// calibration-enabled control. The values below show that this scans and refills the page.
		widget(page, calibrateEnabledKey).getParent().getChildren()[1].notifyListeners(SWT.Selection, new Event());
		// Height 20.00 is cut to 11.70, combo item 0 reads 150, and gamma 1.46 comes back as 1.5.
		String[] expected = {"1.00", "11.00", "3.00", "11.70", "150", "1.5"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String[] keys = {frameLeftKey, frameTopKey, frameWidthKey, frameHeightKey, resolutionKey, gammaKey};
		for (int i = 0; i < keys.length; i++) {
			Control control = widget(page, keys[i]);
			assertEquals(keys[i], expected[i], control instanceof Text ? ((Text) control).getText() : ((Combo) control).getText());
		}
		assertTrue(((Button) widget(page, twainColorKey)).getSelection() && !((Button) widget(page, twainGrayKey)).getSelection());
		assertTrue(((Button) widget(page, lightTransmissiveKey)).getSelection() && !((Button) widget(page, lightReflectiveKey)).getSelection());
		// The whole scan runs without any dialog.
		assertTrue(dialogTitles.isEmpty());
	}

	@Test
	public void captureReturnsTheImageAndWritesTheScannerValuesBack() {
		scanSettings();
		ImagePlus image = image(device.captureDataFromDeviceInstance(instance));
		// The height of 105 is (11.70 - 11.00) * 150 dpi.
		assertArrayEquals(new int[] {300, 105, 8}, new int[] {image.getWidth(), image.getHeight(), image.getBitDepth()});
		assertEquals("11.70", LIHelperBasics.getStringValueFromSettingValueString(instance.getSettings(), frameHeightKey)); //$NON-NLS-1$
		assertEquals("2", LIHelperBasics.getStringValueFromSettingValueString(instance.getSettings(), brightnessKey)); //$NON-NLS-1$
		assertTrue(LIHelperBasics.getBooleanValueFromSettingValueBoolean(instance.getSettings(), twainGray8bitKey));
		assertTrue(LIHelperBasics.getBooleanValueFromSettingValueBoolean(instance.getSettings(), lightTransmissiveKey));
		assertTrue(dialogTitles.isEmpty());
	}

	private static ImagePlus image(Object captured) {
		return LIImageBlobConverter.convertToImagePlus(((Img) ((ExtendedImage) captured).getImages().get(0)).getBytes());
	}

	/**
	 * Returns the value of the first setting whose value has the given type. A list type yields
	 * the list of rows; any other type is read as an integer value.
	 */
	private static Object valueOf(List<Setting> settings, Class<?> type) {
		for (Setting setting : settings) {
			if (type.isInstance(setting.getValue())) {
				return type == SettingValueList.class ? ((SettingValueList) setting.getValue()).getValueList()
						: ((SettingValueInteger) setting.getValue()).getValueInteger();
			}
		}
		return null;
	}

	@Test
	public void aChangedCalibrationSettingAsksAndTheAnswerDecides() {
		// 0 and 1 are plain choices; 256 and 257 are each stored as an integer setting.
		int[] answers = {0, 256, 257, 1};
		for (int answer : answers) {
			createInstance();
			scanSettings();
			Function function = new Function();
			function.setName("Straight Line"); //$NON-NLS-1$
			// The calibration is made at 300 dpi with 16 bit gray, while scanSettings gives 150
			// dpi and 8 bit gray, so both settings differ.
			CalibrationDevice calibration = LIHelperCalibration.createCalibrationDevice(new double[0], new double[0], function, "", new Roi[0], new byte[0][]); //$NON-NLS-1$
			calibration.getSettings().add(LIHelperBasics.createSettingAndSettingValue(resolutionKey, "300")); //$NON-NLS-1$
			calibration.getSettings().add(LIHelperBasics.createSettingAndSettingValue(twainGrayKey, true));
			instance.setCurrentCalibration(calibration);
			answer(answer, null);
			Object captured = device.captureDataFromDeviceInstance(instance);
			assertAllAnswered();
			@SuppressWarnings("unchecked")
			List<String[]> rows = (List<String[]>) valueOf(instance.getSettings(), SettingValueList.class);
			// Each row holds a label, the instance's value and the calibration's value.
			assertTrue(rows.stream().anyMatch(row -> String.join("|", row).equals("Resolution:|150|300"))); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(rows.stream().anyMatch(row -> String.join("|", row).equals("Color mode:|Gray 8 bit|Gray 16 bit"))); //$NON-NLS-1$ //$NON-NLS-2$
			// Answer 1 gives no image; the other answers give an image 300 pixels wide.
			assertEquals(answer == 1 ? null : 300, answer == 1 ? captured : image((ExtendedImage) captured).getWidth());
			// Only 256 and 257 leave an integer setting with that number; answers 0 and 1 leave
			// none.
			assertEquals(answer == 256 || answer == 257 ? answer : null, valueOf(instance.getSettings(), SettingValueInteger.class));
		}
	}

	@Test
	public void withoutAPathTheErrorAndNoImage() {
		// With no path set, the single Scanner dialog is answered and no image is returned.
		answer(0, null);
		assertNull(device.captureDataFromDeviceInstance(instance));
		assertEquals(List.of("Scanner"), dialogTitles); //$NON-NLS-1$
	}
}
