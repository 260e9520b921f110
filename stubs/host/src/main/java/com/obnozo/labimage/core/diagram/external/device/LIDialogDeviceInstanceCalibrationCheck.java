/*
 * Stand-in for the host application's calibration check dialog: it lists the settings
 * that differ from the current calibration and answers with the button pressed: OK, 256
 * (recalibrate), 257 (go on without a calibration) or Cancel.
 */
package com.obnozo.labimage.core.diagram.external.device;

import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class LIDialogDeviceInstanceCalibrationCheck extends Dialog {

	private final List<String[]> rows;
	private final DeviceInstance deviceInstance;

	public LIDialogDeviceInstanceCalibrationCheck(List<String[]> rows, DeviceInstance deviceInstance) {
		super(Display.getDefault().getActiveShell());
		this.rows = rows;
		this.deviceInstance = deviceInstance;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Settings differ from the calibration of " + deviceInstance.getName()); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Table table = new Table(composite, SWT.BORDER);
		table.setHeaderVisible(true);
		for (String title : new String[] {"Setting", "Now", "At calibration"}) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new TableColumn(table, SWT.NONE).setText(title);
		}
		for (String[] row : rows) {
			new TableItem(table, SWT.NONE).setText(row);
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, 256, "Recalibrate", false); //$NON-NLS-1$
		createButton(parent, 257, "Continue without calibration", false); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}
}
