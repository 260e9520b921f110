/*
 * Stand-in for the host application's model class Calibration (a calibration: settings, function and x,y value pairs).
 */
package com.obnozo.labimage.core.model.datamodelCalibration;

import com.obnozo.labimage.core.model.LIModelObject;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;

import java.util.Date;

import org.eclipse.emf.common.util.EList;

public class Calibration extends LIModelObject {

	public long getId() {
		return (Long) get("id"); //$NON-NLS-1$
	}

	public void setId(long id) {
		set("id", id); //$NON-NLS-1$
	}

	public String getComment() {
		return (String) get("comment"); //$NON-NLS-1$
	}

	public void setComment(String comment) {
		set("comment", comment); //$NON-NLS-1$
	}

	public String getMeasurementX() {
		return (String) get("measurementX"); //$NON-NLS-1$
	}

	public void setMeasurementX(String measurementX) {
		set("measurementX", measurementX); //$NON-NLS-1$
	}

	public String getMeasurementY() {
		return (String) get("measurementY"); //$NON-NLS-1$
	}

	public void setMeasurementY(String measurementY) {
		set("measurementY", measurementY); //$NON-NLS-1$
	}

	public String getType() {
		return (String) get("type"); //$NON-NLS-1$
	}

	public void setType(String type) {
		set("type", type); //$NON-NLS-1$
	}

	public String getUnitY() {
		return (String) get("unitY"); //$NON-NLS-1$
	}

	public void setUnitY(String unitY) {
		set("unitY", unitY); //$NON-NLS-1$
	}

	public Function getFunction() {
		return (Function) get("function"); //$NON-NLS-1$
	}

	public void setFunction(Function function) {
		set("function", function); //$NON-NLS-1$
	}

	public Date getDate() {
		return (Date) get("date"); //$NON-NLS-1$
	}

	public void setDate(Date date) {
		set("date", date); //$NON-NLS-1$
	}

	public String getUser() {
		return (String) get("user"); //$NON-NLS-1$
	}

	public void setUser(String user) {
		set("user", user); //$NON-NLS-1$
	}

	public EList<Setting> getSettings() {
		return list("settings"); //$NON-NLS-1$
	}

	public EList<Double> getValues() {
		return list("values"); //$NON-NLS-1$
	}
}
