package com.obnozo.labimage.devices.microtek.bio5000.plus.device;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.calibration.external.Messages;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevicesTwain;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.model.datamodelBasics.Img;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import ij.ImagePlus;
import ij.gui.Roi;

import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * The Microtek calibration importer class reads original calibration
 * files (LRCal) and creates a device calibration from them.
 * 
 */
public class CalibrationDeviceImporter {
	
	public static boolean importFlag = false; 
	/**
	 *  The lookup names.
	 *  Keys used for the device settings, the calibration settings and
	 *  the entries of the calibration file.
	 */
	private static final String[] lookupNames;

	/** The Constant lookupNames. */
	static {
		String[] values = new String[6];
		int i = 0;
		String name = "histogram"; //$NON-NLS-1$
		char[] chars = name.toCharArray();
		switch (i) {
		case 0:
			values[i] = new String(chars).intern();
			name = "calibrationMedia"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 1:
			values[i] = new String(chars).intern();
			name = "twainCalibration"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 2:
			values[i] = new String(chars).intern();
			name = "twainCalibrationHistogram"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 3:
			values[i] = new String(chars).intern();
			name = "OD"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 4:
			values[i] = new String(chars).intern();
			name = "deviceName"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 5:
			values[i] = new String(chars).intern();
		}
		lookupNames = values;
	}

	/**
	 * Imports the calibration file (LRCal file) for the given device instance.
	 * 
	 * @param projectName
	 *            the name the calibration file must contain, or null to skip this check
	 * @param deviceInstance
	 *            the device instance
	 * 
	 * @return the calibration device
	 * @throws LIExceptionCalibration
	 *             the original calibration exception
	 */
	public CalibrationDevice importCalibration(String projectName, DeviceInstance deviceInstance)
			throws LIExceptionCalibration {
		boolean mode = MicrotekBio5000Device.modeFlag;

		//import LRCal file and read StringBuffer from it
		String path = LIHelperCalibration.openDialogCalibrationLrcal();
		if (path == null) throw new LIExceptionCalibration(Messages.CalibrationProcessFirstLabImageTr_12); 
		StringBuffer buffer = LIHelperCalibration.readStringBufferFromOriginal(path);

		//read the name from the StringBuffer and check it against the given one
		String labImageName = extractLabImageName(buffer);
		if (projectName!=null && !labImageName.equals(projectName)) {
			throw new LIExceptionCalibration (Messages.CalibrationProcessFirstLabImageTr_4);
		}

		//read calibration ROIs from the file
		Roi[] rois = LIHelperCalibration.getRoisFromStringBuffer(buffer);

		boolean twainCalibrationHistogram = LIHelperBasics.getBooleanValueFromSettingValueBoolean(deviceInstance.getSettings(), lookupNames[3]);
		boolean twainCalibration = LIHelperBasics.getBooleanValueFromSettingValueBoolean(deviceInstance.getSettings(), lookupNames[2]);

		//open calibration dialog, let user set values for calibration
		CalibrationDialog dialog = new CalibrationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),twainCalibrationHistogram);
		if (dialog.open()!=Window.OK) throw new LIExceptionCalibration(); //throw exception if dialog is canceled

		Object capturedData = LIHelperDevices.getDeviceClassFromDeviceId(deviceInstance.getDevice().getId()).captureDataFromDeviceInstance(deviceInstance);
		if (capturedData instanceof ExtendedImage) { 
			ExtendedImage extendedImage = (ExtendedImage) capturedData;
			byte[] blob = ((Img) extendedImage.getImages().get(0)).getBytes();

			//convert the picture (blob) to ImagePlus
			ImagePlus imagePlus = LIImageBlobConverter.convertToImagePlus(blob);

			//return null if the picture does not exist
			if (imagePlus==null) return null;

			//get gray values
			double[] twainValues =null;
			if (twainCalibrationHistogram)	twainValues = LIHelperDevicesTwain.getValuesFromStringBuffer(buffer);
			if (twainCalibration) twainValues = LIHelperCalibration.getGrayValuesFromStringBuffer(buffer, imagePlus.getProcessor());
			double[] grayValues = LIHelperCalibration.getGrayValues(imagePlus, rois);

			//read the calibration data (coefficients) from the string buffer
			Function function = LIHelperCalibration.readFunction(buffer,twainCalibrationHistogram);

			String calibrationMedia = LIHelperCalibration.getCalibrationMediaInformation(buffer);

			//create the calibration
			if (twainValues!=null) { 
				CalibrationDevice calibrationDevice = LIHelperCalibration.createCalibrationDevice(twainValues, grayValues, function, buffer.toString(), rois, new byte[][]{LIImageBlobConverter.convertToBlob(imagePlus)});
				if (calibrationMedia != null) {
					calibrationDevice.getSettings().add(LIHelperBasics.createSettingAndSettingValue(lookupNames[1], calibrationMedia));
				}
				//write standard measurements
				calibrationDevice.setMeasurementX(com.obnozo.labimage.core.diagram.external.Messages.DialogTwainCalibration_9);
				calibrationDevice.setMeasurementY(com.obnozo.labimage.core.diagram.external.Messages.DialogCalibrationTwainDefaultRoutine_0);
				LIHelperCalibration.updateCoefficients(calibrationDevice);
				//set a calibration type
				if (twainCalibrationHistogram) {
					calibrationDevice.setType(lookupNames[0]);
					calibrationDevice.setUnitY(lookupNames[4]);
				}
				if (twainCalibration && (!twainCalibrationHistogram || mode)) {
					calibrationDevice.setType(null);
				}
				if(CalibrationDialog.enabled){
					MicrotekBio5000Device.modeFlag = !mode;
				}
				return calibrationDevice;
			}	
		}
		throw new LIExceptionCalibration(Messages.CalibrationProcessFirstLabImageTr_12);
	}

	/**
	 * Returns the second part of the first line that starts with the name key.
	 * 
	 * @param buffer
	 *            the buffer
	 * @return the string, empty if no line matches
	 */
	private String extractLabImageName(StringBuffer buffer){	
		String labImageName = new String();	
		String[] lines = buffer.toString().split("\n"); //$NON-NLS-1$
		for (String line : lines) {
			if (line.startsWith(lookupNames[5])) {
				labImageName = line.split("=")[1]; //$NON-NLS-1$
				break;
			}
		}
		return labImageName;
	}
}
