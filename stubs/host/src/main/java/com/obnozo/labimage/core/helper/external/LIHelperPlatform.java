/*
 * Stand-in for the host application's platform helpers (LIHelperPlatform).
 */
package com.obnozo.labimage.core.helper.external;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class LIHelperPlatform {

	public static Display getDisplay() {
		return Display.getDefault();
	}

	/** Opens a message dialog of the given kind (a MessageDialog constant) and waits for it. */
	public static void openMessageInDisplaySync(int kind, String title, String message) {
		getDisplay().syncExec(() -> MessageDialog.open(kind, getDisplay().getActiveShell(), title, message, SWT.NONE));
	}

	public static DecimalFormat getDecimalFormat() {
		return new DecimalFormat("0.00"); //$NON-NLS-1$
	}

	public static NumberFormat getIntegerFormat() {
		return NumberFormat.getIntegerInstance();
	}
}
