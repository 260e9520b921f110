package com.obnozo.labimage.devices.microtek.bio5000.plus;

import com.obnozo.labimage.devices.microtek.bio5000.plus.device.CalibrationDialog;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obnozo.labimage.devices.microtek.bio5000.plus".intern();

	// The shared instance
	private static Activator plugin;

	public static int startCount = 0;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		if (CalibrationDialog.enabled) {
			startCount++;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		int start = startCount;
		plugin = null;
		super.stop(context);
		if (start != 0) {
			CalibrationDialog.enabled = !CalibrationDialog.enabled; 
		}
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
