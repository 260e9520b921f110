/*
 * Stand-in for the host application's calibration texts (English).
 */
package com.obnozo.labimage.core.calibration.external;

public class Messages {
	public static String Calibrate = "Calibrate"; //$NON-NLS-1$
	public static String CalibrationProcessFirstLabImageTr_4 = "The calibration file was made for another device."; //$NON-NLS-1$
	public static String CalibrationProcessFirstLabImageTr_12 = "The calibration could not be created."; //$NON-NLS-1$
	public static String DialogCalibrationLabImagerTrInsertGrayWedge_1 = "Insert the gray wedge"; //$NON-NLS-1$
	public static String HelperCalibration_0 = "Validity period of the calibration (days)"; //$NON-NLS-1$
}
