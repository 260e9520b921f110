/*
 * Stand-in for the host application's device helpers (LIHelperDevices). A device's id is
 * the name of the device class declared for it.
 */
package com.obnozo.labimage.core.diagram.external.device;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.model.datamodelBasics.Img;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.CurveFitter;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LIHelperDevices {

	/** The widget data name under which a settings widget carries its setting key. */
	public static final String SETTING_KEY_DATA = "settingKey"; //$NON-NLS-1$

	/** Steps of the gray wedge that the default calibration routine measures. */
	private static final int DEFAULT_ROUTINE_STEPS = 8;

	private static final Map<String, LIAbstractDevice> devices = new HashMap<>();

	/** @return the device class declared for the device id */
	public static synchronized LIAbstractDevice getDeviceClassFromDeviceId(String deviceId) {
		return devices.computeIfAbsent(deviceId, id -> {
			try {
				return (LIAbstractDevice) Class.forName(id).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(id, e);
			}
		});
	}

	public static Setting getSettingFromDeviceInstance(DeviceInstance deviceInstance, String key) {
		return LIHelperBasics.getSetting(deviceInstance.getSettings(), key);
	}

	/** Writes the value of every widget under the composite that carries a setting key into the instance. */
	public static void setDeviceSettingsFromCompositeToDeviceInstance(DeviceInstance deviceInstance, Composite composite) {
		for (Control control : composite.getChildren()) {
			Object key = control.getData(SETTING_KEY_DATA);
			Setting setting = null;
			if (key != null && (control instanceof Text || control instanceof Combo)) {
				setting = LIHelperBasics.createSettingAndSettingValue((String) key,
						control instanceof Text ? ((Text) control).getText() : ((Combo) control).getText());
			} else if (key != null && control instanceof Button && (control.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				setting = LIHelperBasics.createSettingAndSettingValue((String) key, ((Button) control).getSelection());
			} else if (control instanceof Composite) {
				setDeviceSettingsFromCompositeToDeviceInstance(deviceInstance, (Composite) control);
			}
			if (setting != null) {
				Setting existing = getSettingFromDeviceInstance(deviceInstance, setting.getKey());
				if (existing != null) {
					existing.setValue(setting.getValue());
				} else {
					deviceInstance.getSettings().add(setting);
				}
			}
		}
	}

	/** @return an extended image holding the image as TIFF bytes, null without an image */
	public static ExtendedImage createAndCheckExtendedImage(DeviceInstance deviceInstance, ImagePlus imagePlus, Logger logger,
			ImageSignature imageSignature) {
		if (imagePlus == null) {
			logger.warning("no image captured"); //$NON-NLS-1$
			return null;
		}
		Img img = new Img();
		img.setBytes(LIImageBlobConverter.convertToBlob(imagePlus));
		ExtendedImage extendedImage = new ExtendedImage();
		extendedImage.getImages().add(img);
		return extendedImage;
	}

	/**
	 * The host's own calibration routine: captures the gray wedge through the device class and pairs
	 * the mean gray of each of its steps, equal columns across the image, with the step's position.
	 */
	public static CalibrationDevice createCalibrationWithDefaultRoutine(DeviceInstance deviceInstance, Shell shell)
			throws LIExceptionCalibration {
		Object captured = getDeviceClassFromDeviceId(deviceInstance.getDevice().getId()).captureDataFromDeviceInstance(deviceInstance);
		if (!(captured instanceof ExtendedImage)) {
			throw new LIExceptionCalibration();
		}
		byte[] blob = ((Img) ((ExtendedImage) captured).getImages().get(0)).getBytes();
		ImagePlus imagePlus = LIImageBlobConverter.convertToImagePlus(blob);
		Roi[] rois = new Roi[DEFAULT_ROUTINE_STEPS];
		double[] positions = new double[DEFAULT_ROUTINE_STEPS];
		double step = imagePlus.getWidth() / (double) DEFAULT_ROUTINE_STEPS;
		for (int i = 0; i < DEFAULT_ROUTINE_STEPS; i++) {
			rois[i] = new Roi(i * step, 0, step, imagePlus.getHeight());
			positions[i] = (i + 0.5) / DEFAULT_ROUTINE_STEPS;
		}
		Function function = new Function();
		function.setName(CurveFitter.fitList[CurveFitter.STRAIGHT_LINE]);
		CalibrationDevice calibration = LIHelperCalibration.createCalibrationDevice(positions,
				LIHelperCalibration.getGrayValues(imagePlus, rois), function, "", rois, new byte[][] {blob}); //$NON-NLS-1$
		LIHelperCalibration.updateCoefficients(calibration);
		return calibration;
	}
}
