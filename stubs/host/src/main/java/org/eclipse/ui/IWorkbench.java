/*
 * Stand-in for the Eclipse workbench (org.eclipse.ui.IWorkbench).
 */
package org.eclipse.ui;

/**
 * Declares only getActiveWorkbenchWindow, unlike Eclipse's IWorkbench, which has many more
 * methods.
 */
public interface IWorkbench {
	IWorkbenchWindow getActiveWorkbenchWindow();
}
