/*
 * Rebuilds a calibration for a device instance from its current stored calibration. It opens a
 * Hibernate session, reloads that calibration and takes its stored calibration text. It then asks
 * the user to confirm in the calibration dialog, captures a fresh image, and computes new values
 * and a new function from the text and the image. Descriptive properties are copied over from the
 * stored calibration. The shared static MicrotekBio5000Device.modeFlag changes how the stored text
 * is chosen, and the session is closed on every path once opened.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.device;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.db.external.utility.LIPersistenceUtilityRegistry;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevicesTwain;
import com.obnozo.labimage.core.helper.external.LIHelperPlatform;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.model.datamodelBasics.Img;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelCalibration.Function;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import ij.ImagePlus;
import ij.gui.Roi;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.window.Window;
import org.hibernate.Session;

/**
 * The microtek calibration recapture class
 * 
 */
public class CalibrationDeviceRecapture {
	
	/**
	 *  The lookup names.
	 *  Keys used for the persistence unit and the device and calibration settings.
	 */
	private static final String[] lookupNames;

	/** The Constant lookupNames. */
	static {
		// Keys are read by index later: 0 twainCalibrationHistogram, 1 calibrationMedia, 2
		// twainCalibration, 3 calibrationFile, 4 datamodelDevices.
		String[] values = new String[5];
		int i = 0;
		String name = "twainCalibrationHistogram"; //$NON-NLS-1$
		char[] chars = name.toCharArray();
		// With i at 0 and no breaks, control falls through every case, and each case stores the
		// prepared name before preparing the next, so all five slots are filled in order.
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
			name = "calibrationFile"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 3:
			values[i] = new String(chars).intern();
			name = "datamodelDevices"; //$NON-NLS-1$
			chars = name.toCharArray();
			i++;
		case 4:
			values[i] = new String(chars).intern();
		}
		lookupNames = values;
	}
	
	/**
	 * Recaptures the current calibration of the given device instance.
	 * 
	 * @param deviceInstance the device instance
	 * 
	 * @return the calibration device 
	 * @throws LIExceptionCalibration the lI exception calibration
	 */
	public CalibrationDevice recaptureCalibrationDevice(DeviceInstance deviceInstance) throws LIExceptionCalibration {		
		// The shared flag is read once here, so a change during the dialog does not affect this
		// call.
		boolean mode = MicrotekBio5000Device.modeFlag;
		CalibrationDevice calibrationDevice;
		// Only a CalibrationDevice is recaptured; any other calibration, or none, ends in the null
		// return at the bottom.
		Calibration calibrationOld = deviceInstance.getCurrentCalibration();
		if (calibrationOld instanceof CalibrationDevice) {
			// The session comes from the persistence utility registered under the datamodelDevices
			// key.
			Session session = LIPersistenceUtilityRegistry.getInstance().getPersistenceUtility(lookupNames[4]).createSession();
			try {				
				// Stays empty if no calibrationFile setting holds a SettingValueStringLarge, so
				// the buffer below is then empty.
				String calibrationString = new String();	
					// Looks the calibration up by the old one's id in this session; its settings
					// and properties are the source for the copy below.
					Calibration calibration = LIHelperCalibration.getCalibration(session, calibrationOld.getId());		
					for (Setting setting : calibration.getSettings()) {
						if (setting.getKey().equals(lookupNames[3])) {
							Object value = setting.getValue();
							if(value instanceof SettingValueStringLarge) {	
								SettingValueStringLarge sVSL = (SettingValueStringLarge) value;	
								calibrationString = sVSL.getValueStringLarge();		
								// With mode false the first matching setting wins; with mode true
								// the loop goes on and the last match wins.
								if (!mode) break;
							}
						}
					}
					
					// Both flags come from the device instance's settings, not from the stored
					// calibration.
					boolean twainCalibration = LIHelperBasics.getBooleanValueFromSettingValueBoolean(deviceInstance.getSettings(), lookupNames[2]);
					boolean twainCalibrationHistogram = LIHelperBasics.getBooleanValueFromSettingValueBoolean(deviceInstance.getSettings(), lookupNames[0]);
					
					StringBuffer buffer = new StringBuffer(calibrationString);
					Roi[] rois = LIHelperCalibration.getRoisFromStringBuffer(buffer); 
	
					//open calibration dialog, let user set values for calibration
					CalibrationDialog dialog = new CalibrationDialog(LIHelperPlatform.getDisplay().getActiveShell(),twainCalibration);
					// Cancelling returns null instead of throwing; the finally block still closes
					// the session.
					if (dialog.open()!=Window.OK) return null; //return null if calibration was not confirmed		
	
					// The device class for the instance's device id does the capture; only an
					// ExtendedImage result is used.
					Object capturedData = LIHelperDevices.getDeviceClassFromDeviceId(deviceInstance.getDevice().getId()).captureDataFromDeviceInstance(deviceInstance);
					if (capturedData instanceof ExtendedImage) { 
						ExtendedImage extendedImage = (ExtendedImage) capturedData;
						// Only the first image of the capture is used.
						byte[] blob = ((Img) extendedImage.getImages().get(0)).getBytes();
							
						//convert the picture (blob) to ImagePlus
						ImagePlus imagePlus = LIImageBlobConverter.convertToImagePlus(blob);
						
						//return null if the picture does not exist
						if (imagePlus==null) return null;
						
						//check which calibration type has been chosen
						double[] twainValues =null;
						// If both flags are set, the second assignment overwrites this one; if
						// neither is set, twainValues stays null and is passed on as null.
						if (twainCalibration)	twainValues = LIHelperDevicesTwain.getValuesFromStringBuffer(buffer);
						if (twainCalibrationHistogram) twainValues = LIHelperCalibration.getGrayValuesFromStringBuffer(buffer, imagePlus.getProcessor());

						//get gray values
						double[] grayValues = LIHelperCalibration.getGrayValues(imagePlus, rois);
						
						//read the calibration data (coefficients) from the string buffer
						Function function = LIHelperCalibration.readFunction(buffer,twainCalibration);

						//read properties and settings from old calibration
						Setting calibrationMediaSetting = LIHelperBasics.getSetting(calibration.getSettings(), lookupNames[1]);
						Setting calibrationMedia = null;
						// A copy is added so the old calibration's setting object itself is not
						// put into the new calibration.
						if (calibrationMediaSetting!=null) calibrationMedia = EcoreUtil.copy(calibrationMediaSetting);
						
						//create the calibration
						calibrationDevice = LIHelperCalibration.createCalibrationDevice(twainValues, grayValues, function, buffer.toString(), rois, new byte[][]{LIImageBlobConverter.convertToBlob(imagePlus)});
						
						//copy relevant properties from old calibration
						calibrationDevice.setComment(calibration.getComment());	
						calibrationDevice.setMeasurementX(calibration.getMeasurementX());
						calibrationDevice.setMeasurementY(calibration.getMeasurementY());
						// This cast assumes the reloaded calibration is a CalibrationDevice like
						// calibrationOld.
						calibrationDevice.setValidityPeriod(((CalibrationDevice) calibration).getValidityPeriod());
						calibrationDevice.setType(calibration.getType());
						calibrationDevice.setUnitY(calibration.getUnitY());
						if (calibrationMedia != null) calibrationDevice.getSettings().add(calibrationMedia);				
						// Runs after all properties and the media setting are in place, as the
						// last step before returning.
						LIHelperCalibration.updateCoefficients(calibrationDevice);
						return calibrationDevice;	
					}
				} finally {
					if (session != null) session.close();
				}
			}
		// Reached when the current calibration is no CalibrationDevice or the capture is no
		// ExtendedImage.
		return null;	
	}
}
