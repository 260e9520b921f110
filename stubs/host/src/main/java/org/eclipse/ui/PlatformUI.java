/*
 * Stand-in for the Eclipse workbench's entry (org.eclipse.ui.PlatformUI): the active workbench
 * window's shell is the host window, the first top-level shell of the display.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PlatformUI {

	public static IWorkbench getWorkbench() {
		// Never throws, unlike Eclipse, which throws when no workbench is running.
		return () -> () -> {
			Shell[] shells = Display.getDefault().getShells();
			return shells.length > 0 ? shells[0] : null;
		};
	}
}
