/*
 * Starts the example host in its own folder and checks that the plugin's bundle is active, has the
 * plugin id and sits at the plugin folder, then stops the framework and checks that the bundle is
 * gone.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnozo.labimage.devices.microtek.bio5000.plus.Activator;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class LifecycleTest {

	@Test
	public void theFrameworkStartsAndStopsThePlugin() throws Exception {
		Framework framework = ExampleHost.start(new File("target/lifecycle")); //$NON-NLS-1$
		Bundle bundle = Activator.getDefault().getBundle();
		assertEquals(Activator.PLUGIN_ID, bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(ExampleHost.PLUGIN_DIR.toURI().toString(), bundle.getLocation().substring("reference:".length())); //$NON-NLS-1$
		framework.stop();
		// A timeout of 0 waits until the framework has fully stopped, so the checks below see its
		// final state.
		framework.waitForStop(0);
		assertNull(Activator.getDefault());
		assertEquals(Bundle.UNINSTALLED, bundle.getState());
	}
}
