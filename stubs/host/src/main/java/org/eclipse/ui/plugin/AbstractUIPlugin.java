/*
 * Stand-in for the Eclipse workbench's plug-in base (org.eclipse.ui.plugin.AbstractUIPlugin): a
 * plain org.eclipse.core.runtime.Plugin.
 */
package org.eclipse.ui.plugin;

import org.eclipse.core.runtime.Plugin;

public abstract class AbstractUIPlugin extends Plugin {
}
