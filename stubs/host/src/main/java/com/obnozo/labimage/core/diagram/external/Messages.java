/*
 * Stand-in for the host application's diagram texts (English).
 */
package com.obnozo.labimage.core.diagram.external;

public class Messages {
	public static String CreateProjectCommandHandler_4 = "Device type:"; //$NON-NLS-1$
	public static String DialogCalibrationDefaultRoutine_0 = "Please choose another mode for the calibration."; //$NON-NLS-1$
	public static String DialogCalibrationTwainDefaultRoutine_0 = "Reference value"; //$NON-NLS-1$
	public static String DialogCalibrationTwainHistory_0 = "R\u00b2"; //$NON-NLS-1$
	public static String DialogTwainCalibration_9 = "Gray value"; //$NON-NLS-1$
	public static String Information = "Information"; //$NON-NLS-1$
	public static String PreferencePageDevices_0 = "Device"; //$NON-NLS-1$
	public static String PreferencePageDevices_1 = "Instance"; //$NON-NLS-1$
	public static String PreferencePageDevices_2 = "Project type"; //$NON-NLS-1$
	public static String PreferencePageDevices_15 = "the device instance"; //$NON-NLS-1$
	public static String ProjectDetailsView_NoInput = "no input"; //$NON-NLS-1$
	public static String SerialNumber = "Serial number:"; //$NON-NLS-1$
}
