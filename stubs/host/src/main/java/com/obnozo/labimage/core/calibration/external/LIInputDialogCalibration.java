/*
 * Stand-in for the host application's calibration validity dialog: a validity period
 * (days) and a "force calibration" check box.
 */
package com.obnozo.labimage.core.calibration.external;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class LIInputDialogCalibration extends InputDialog {

	private Button forceButton;
	private boolean forceCalibration;

	public LIInputDialogCalibration(String title, String initialValue, IInputValidator validator) {
		super(Display.getDefault().getActiveShell(), title, title, initialValue, validator);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		forceButton = new Button(composite, SWT.CHECK);
		forceButton.setText("Force calibration"); //$NON-NLS-1$
		return composite;
	}

	@Override
	protected void okPressed() {
		forceCalibration = forceButton.getSelection();
		super.okPressed();
	}

	public boolean isForceCalibration() {
		return forceCalibration;
	}
}
