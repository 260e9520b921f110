/*
 * Stand-in for the host application's helper texts (English).
 */
package com.obnozo.labimage.core.helper.external;

public class Messages {
	public static String Additional_Information = "Additional information:"; //$NON-NLS-1$
	public static String Function = "Function"; //$NON-NLS-1$
	public static String Range = "Range"; //$NON-NLS-1$
	public static String Unit_dpi = "dpi"; //$NON-NLS-1$
	public static String Warning = "Warning"; //$NON-NLS-1$
	public static String X = "x:"; //$NON-NLS-1$
	public static String Y = "y:"; //$NON-NLS-1$
}
