/*
 * Builds a JFace dialog whose body is one label and whose button bar holds a single OK button
 * labelled with the shared calibrate text. The constructor picks a device-mode text from the
 * transmissive flag. createDialogArea then binds that text and the button text into one localized
 * message, so the message names the same label the button shows.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.device;

import com.obnozo.labimage.core.calibration.external.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog asking the user to start the calibration.
 */
public class CalibrationDialog extends Dialog {

  /**
   * This is used both for the button and inside the message, so changing it keeps the two in step.
   */
  private String buttonText = Messages.Calibrate;
  private final String deviceModeText;
  
  public static boolean enabled;

  public CalibrationDialog(Shell parentShell, boolean transmissive) {
      super(parentShell);
      // A true flag selects PreferencePageMicrotekBio5000Plus_6 and a false flag selects _5.
      this.deviceModeText = transmissive ? com.obnozo.labimage.devices.microtek.bio5000.plus.external.Messages.PreferencePageMicrotekBio5000Plus_6 : com.obnozo.labimage.devices.microtek.bio5000.plus.external.Messages.PreferencePageMicrotekBio5000Plus_5;
  }

  @Override
  protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(Messages.DialogCalibrationLabImagerTrInsertGrayWedge_1);
  }

  @Override
  protected Control createDialogArea(Composite parent) {

      Composite composite = (Composite)super.createDialogArea(parent);

      Label label = new Label(composite, SWT.NONE);
      // NLS.bind puts deviceModeText at {0} and buttonText at {1} of the message pattern.
      label.setText(NLS.bind(com.obnozo.labimage.devices.microtek.bio5000.plus.external.Messages.DeviceMicrotekBio5000Plus_24, new Object[]{deviceModeText, buttonText}));
      label.setLayoutData(new GridData(GridData.FILL_BOTH));
      label.pack();
      
      return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
      // No Cancel button is added, and true makes OK the default button, so Enter triggers it.
      createButton(parent, OK, buttonText, true);
  }

}
