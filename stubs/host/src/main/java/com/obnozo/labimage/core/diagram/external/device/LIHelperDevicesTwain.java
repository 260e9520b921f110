/*
 * Stand-in for the host application's TWAIN device helpers (LIHelperDevicesTwain).
 */
package com.obnozo.labimage.core.diagram.external.device;

import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

public class LIHelperDevicesTwain {

	/** @return the reference values of a calibration file */
	public static double[] getValuesFromStringBuffer(StringBuffer buffer) {
		return LIHelperCalibration.readValues(buffer, "values"); //$NON-NLS-1$
	}

	/** @return the message followed by the instance's scan settings, one "key: value" line each */
	public static String getImageSourceMessageTwain(DeviceInstance deviceInstance, String message) {
		StringBuilder result = new StringBuilder(message);
		for (Setting setting : deviceInstance.getSettings()) {
			result.append('\n').append(setting.getKey()).append(": ").append(LIHelperBasics.getSettingsValueAsString(setting.getValue())); //$NON-NLS-1$
		}
		return result.toString();
	}
}
