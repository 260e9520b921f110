/*
 * Stand-in for the host application's calibration exception.
 */
package com.obnozo.labimage.core.calibration.external;

public class LIExceptionCalibration extends Exception {

	private static final long serialVersionUID = 1L;

	public LIExceptionCalibration() {
	}

	public LIExceptionCalibration(String message) {
		super(message);
	}
}
