/*
 * Stand-in for the host application's calibration functions (LIHelperFunction): a
 * function is one of ImageJ's curve fits, named as ImageJ names it.
 */
package com.obnozo.labimage.core.calibration.external;

import com.obnozo.labimage.core.model.datamodelCalibration.Function;

import ij.measure.CurveFitter;

import java.util.Arrays;

public class LIHelperFunction {

	/** A calibration function. */
	public static class LIFunction {
		private final int fitCode;

		LIFunction(int fitCode) {
			this.fitCode = fitCode;
		}

		public String getName() {
			return CurveFitter.fitList[fitCode];
		}

		/** @return the formula, followed by the coefficients when they are given */
		public String getFormula(double[] coefficients) {
			return CurveFitter.fList[fitCode] + (coefficients == null ? "" : " " + Arrays.toString(coefficients)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		int getFitCode() {
			return fitCode;
		}
	}

	public static LIFunction getFunction(Function function) {
		return new LIFunction(CurveFitter.getFitCode(function.getName()));
	}
}
