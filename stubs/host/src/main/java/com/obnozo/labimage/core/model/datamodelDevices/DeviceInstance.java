/*
 * Stand-in for the host application's model class DeviceInstance (one device of a kind, with its settings and current calibration).
 */
package com.obnozo.labimage.core.model.datamodelDevices;

import com.obnozo.labimage.core.model.LIModelObject;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;

import org.eclipse.emf.common.util.EList;

public class DeviceInstance extends LIModelObject {

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public String getSerialNumber() {
		return (String) get("serialNumber"); //$NON-NLS-1$
	}

	public void setSerialNumber(String serialNumber) {
		set("serialNumber", serialNumber); //$NON-NLS-1$
	}

	public String getApp() {
		return (String) get("app"); //$NON-NLS-1$
	}

	public void setApp(String app) {
		set("app", app); //$NON-NLS-1$
	}

	public Device getDevice() {
		return (Device) get("device"); //$NON-NLS-1$
	}

	public void setDevice(Device device) {
		set("device", device); //$NON-NLS-1$
	}

	public Calibration getCurrentCalibration() {
		return (Calibration) get("currentCalibration"); //$NON-NLS-1$
	}

	public void setCurrentCalibration(Calibration currentCalibration) {
		set("currentCalibration", currentCalibration); //$NON-NLS-1$
	}

	public EList<Setting> getSettings() {
		return list("settings"); //$NON-NLS-1$
	}
}
