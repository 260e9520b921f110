/*
 * Stand-in for the host application's model class CalibrationDevice (a device calibration).
 */
package com.obnozo.labimage.core.model.datamodelCalibration;

public class CalibrationDevice extends Calibration {

	public long getValidityPeriod() {
		return (Long) get("validityPeriod"); //$NON-NLS-1$
	}

	public void setValidityPeriod(long validityPeriod) {
		set("validityPeriod", validityPeriod); //$NON-NLS-1$
	}

	public boolean isForceCalibration() {
		return (Boolean) get("forceCalibration"); //$NON-NLS-1$
	}

	public void setForceCalibration(boolean forceCalibration) {
		set("forceCalibration", forceCalibration); //$NON-NLS-1$
	}
}
