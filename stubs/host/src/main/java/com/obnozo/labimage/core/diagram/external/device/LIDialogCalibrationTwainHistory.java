/*
 * Stand-in for the host application's TWAIN calibration report dialog. The report design
 * is a text in which ${device}, ${instance}, ${serialNumber}, ${date}, ${user}, ${function},
 * ${values}, ${validityPeriod} and ${comment} stand for the instance's current calibration.
 */
package com.obnozo.labimage.core.diagram.external.device;

import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class LIDialogCalibrationTwainHistory extends Dialog {

	private final DeviceInstance deviceInstance;
	private final boolean newCalibration;
	private String report;

	public LIDialogCalibrationTwainHistory(DeviceInstance deviceInstance, boolean newCalibration) {
		super(Display.getDefault().getActiveShell());
		this.deviceInstance = deviceInstance;
		this.newCalibration = newCalibration;
	}

	public LIDialogCalibrationTwainHistory(DeviceInstance deviceInstance) {
		this(deviceInstance, false);
	}

	/** @return the report design file */
	protected abstract File getReportDesignFile();

	/** Shows the report of the instance's calibration, or an error when the design is missing. */
	@Override
	public int open() {
		File design = getReportDesignFile();
		try {
			report = fill(new String(Files.readAllBytes(design.toPath())));
		} catch (IOException e) {
			MessageDialog.openError(getParentShell(), "Calibration report", "The report design is missing: " + design); //$NON-NLS-1$ //$NON-NLS-2$
			return CANCEL;
		}
		return super.open();
	}

	private String fill(String design) {
		Calibration calibration = deviceInstance.getCurrentCalibration();
		Map<String, Object> values = new HashMap<>();
		values.put("device", deviceInstance.getDevice() == null ? null : deviceInstance.getDevice().getName()); //$NON-NLS-1$
		values.put("instance", deviceInstance.getName()); //$NON-NLS-1$
		values.put("serialNumber", deviceInstance.getSerialNumber()); //$NON-NLS-1$
		if (calibration != null) {
			values.put("date", calibration.getDate()); //$NON-NLS-1$
			values.put("user", calibration.getUser()); //$NON-NLS-1$
			values.put("function", calibration.getFunction() == null ? null : calibration.getFunction().getName()); //$NON-NLS-1$
			values.put("values", calibration.getValues()); //$NON-NLS-1$
			values.put("comment", calibration.getComment()); //$NON-NLS-1$
			if (calibration instanceof CalibrationDevice) {
				values.put("validityPeriod", ((CalibrationDevice) calibration).getValidityPeriod()); //$NON-NLS-1$
			}
		}
		Matcher matcher = Pattern.compile("\\$\\{(\\w+)\\}").matcher(design); //$NON-NLS-1$
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			Object value = values.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value))); //$NON-NLS-1$
		}
		return matcher.appendTail(result).toString();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(newCalibration ? "New calibration" : "Calibration history"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Text text = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText(report);
		return composite;
	}
}
