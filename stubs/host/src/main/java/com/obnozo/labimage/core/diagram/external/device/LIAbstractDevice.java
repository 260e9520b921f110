/*
 * Stand-in for the host application's device base class.
 */
package com.obnozo.labimage.core.diagram.external.device;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public abstract class LIAbstractDevice {

	public abstract Object captureDataFromDeviceInstance(DeviceInstance deviceInstance);

	public abstract String[] getCommands();

	public abstract Composite getSettingsComposite(Composite parent, DeviceInstance deviceInstance);

	public abstract CalibrationDevice calibrate(DeviceInstance deviceInstance);

	public abstract void showCalibrationHistory(DeviceInstance deviceInstance);

	public abstract String getCalibrationDetails(DeviceInstance instance, Calibration calibration);

	public abstract Map<Integer, String[]> getDeviceSettingsWithDescription(List<Setting> settings);

	protected abstract int getFeatureId();

	/** @return the text naming the image's source: the instance and its device */
	public String getImageSourceMessage(DeviceInstance deviceInstance, ImageSignature imageSignature) {
		String device = deviceInstance.getDevice() == null ? "" : deviceInstance.getDevice().getName(); //$NON-NLS-1$
		return "Image source: " + deviceInstance.getName() + " (" + device + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
