package com.obnozo.labimage.devices.microtek.bio5000.plus.device;

import com.obnozo.labimage.core.diagram.external.device.LIDialogCalibrationTwainHistory;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * The twain calibration report dialog
 * 
 */
class CalibrationTwainReportDialog extends LIDialogCalibrationTwainHistory {
	
	//folder and file names
	private static final String reportFolderName;
	private static final String reportSubFolderName;
	private static final String reportFileName;

	static {
		String data = "reports"; //$NON-NLS-1$
		reportFolderName = new String(data.toCharArray()).intern();
		data = "microtek"; //$NON-NLS-1$
		reportSubFolderName = new String(data.toCharArray()).intern();
		data = "calibrationTwainHistory.txt"; //$NON-NLS-1$
		reportFileName = new String(data.toCharArray()).intern();
	}
	
	/**
	 * Instantiates a new calibration twain report dialog.
	 * 
	 * @param deviceInstance the device instance
	 * @param histogramCalibration the flag passed on to the history dialog
	 */
	public CalibrationTwainReportDialog(DeviceInstance deviceInstance, boolean histogramCalibration) {
		super(deviceInstance, histogramCalibration);
	}
	
	/**
	 * Instantiates a new calibration twain report dialog.
	 * 
	 * @param deviceInstance the device instance
	 */
	public CalibrationTwainReportDialog(DeviceInstance deviceInstance) {
		super(deviceInstance);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obnozo.labimage.core.diagram.external.device.LIDialogCalibrationTwainHistory#getReportDesignFile()
	 */
	@Override
	protected File getReportDesignFile() {
		Location location = Platform.getInstallLocation();
		URL url = location.getURL();
		File installLocation = new File(url.getFile());
		String filePathString = installLocation.getAbsolutePath() + File.separator + reportFolderName + File.separator + reportSubFolderName + File.separator + reportFileName;
		return new File(filePathString);
	}
}
