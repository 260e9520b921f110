/*
 * Stand-in for the host application's model class Function (a calibration function: its name and coefficients).
 */
package com.obnozo.labimage.core.model.datamodelCalibration;

import com.obnozo.labimage.core.model.LIModelObject;

import org.eclipse.emf.common.util.EList;

public class Function extends LIModelObject {

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public EList<Double> getCoefficients() {
		return list("coefficients"); //$NON-NLS-1$
	}
}
