/*
 * Runs the device plug-in outside a full host application. start boots an OSGi framework, installs
 * the class path's bundle jars and the plug-in folder, and keeps the bundle context that
 * ExampleFrameworkUtilHelper reads. main calls start first, then builds a device instance, looks
 * up the device by the instance's device id, and opens an SWT window with the device's settings
 * page, a row of job buttons and a read-only output box. Each button copies the page into the
 * instance, runs its job and shows the text the job returns, which describe builds for settings
 * descriptions.
 */
package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import com.obnozo.labimage.core.diagram.external.device.LIAbstractDevice;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.model.datamodelBasics.Img;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.Device;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;
import com.obnozo.labimage.devices.microtek.bio5000.plus.device.MicrotekBio5000Device;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The host application's part: starts the plug-in in an Equinox framework, holds a device
 * instance, shows the device's settings page and calls the device's jobs.
 */
public class ExampleHost {

	/** The plug-in's folder, which is installed as its bundle. */
	public static final File PLUGIN_DIR = new File(System.getProperty("plugin.dir", "../com.obnozo.labimage.devices.microtek.bio5000.plus")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Null until start has run, and ExampleFrameworkUtilHelper answers with no bundle while it is
	 * null.
	 */
	static BundleContext context;

	/**
	 * Prepares the install area under the folder and starts the framework with the plug-in.
	 *
	 * @param folder the folder for the install area and the framework's storage
	 * @return the started framework
	 */
	public static Framework start(File folder) throws Exception {
		// The install area sits under the given folder, so main, which passes target, gets
		// target/install.
		Path install = new File(folder, "install").getAbsoluteFile().toPath(); //$NON-NLS-1$
		Path java = install.resolve("jre/bin/java"); //$NON-NLS-1$
		// The install area gets a jre/bin/java link to the running JVM's launcher. NOFOLLOW_LINKS
		// makes an existing link count even when its target is gone, so a rerun does not call
		// createSymbolicLink on a path that exists, which would throw.
		if (!Files.exists(java, LinkOption.NOFOLLOW_LINKS)) {
			Files.createDirectories(java.getParent());
			Files.createSymbolicLink(java, Paths.get(System.getProperty("java.home"), "bin", "java")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// No directories are created for this link; it relies on the install folder made for the
		// java link on the first run.
		Path reports = install.resolve("reports"); //$NON-NLS-1$
		if (!Files.exists(reports, LinkOption.NOFOLLOW_LINKS)) {
			Files.createSymbolicLink(reports, PLUGIN_DIR.toPath().resolve("reports")); //$NON-NLS-1$
		}
		Map<String, String> config = new HashMap<>();
		// Boot delegation of all packages, with Equinox's parent class loader set to the
		// framework's own loader, lets bundles load classes visible to the loader that loaded the
		// framework.
		config.put("org.osgi.framework.bootdelegation", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.parentClassloader", "fwk"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.install.area", install.toUri().toString()); //$NON-NLS-1$
		config.put("org.osgi.framework.storage", new File(folder, "osgi").getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		// onFirstInit wipes the osgi storage folder when this framework first initialises, so
		// bundles installed by an earlier run do not remain.
		config.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		// Takes the first FrameworkFactory found by ServiceLoader; with none on the class path,
		// next() throws NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		// Set before any install, so the framework util helper can find bundles from here on.
		context = framework.getBundleContext();
		// The framework's own jar is located so the loop below skips it rather than installing it
		// as a bundle.
		String frameworkJar = new File(Framework.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			if (entry.endsWith(".jar") && !new File(entry).getAbsolutePath().equals(frameworkJar)) { //$NON-NLS-1$
				try {
					// Each other jar is installed by reference, in place; a jar that is not a
					// bundle throws BundleException and is skipped.
					context.installBundle("reference:" + new File(entry).toURI()); //$NON-NLS-1$
				} catch (BundleException e) {
					// not a bundle
				}
			}
		}
		// The outer loop fixes the order, common before runtime. Each bundle whose symbolic name
		// matches is started, and a name with no installed bundle starts nothing.
		for (String name : new String[] {"org.eclipse.equinox.common", "org.eclipse.core.runtime"}) { //$NON-NLS-1$ //$NON-NLS-2$
			for (Bundle bundle : context.getBundles()) {
				if (name.equals(bundle.getSymbolicName())) {
					bundle.start();
				}
			}
		}
		// The plug-in folder is installed last, after the class path jars, and is started at once.
		context.installBundle("reference:" + PLUGIN_DIR.toURI()).start(); //$NON-NLS-1$
		return framework;
	}

	/** @return an instance of the Microtek device, held by its device, with the settings a host gives it */
	public static DeviceInstance createDeviceInstance() {
		// The device id is the device class's name, which main later hands to
		// getDeviceClassFromDeviceId.
		Device device = new Device();
		device.setId(MicrotekBio5000Device.class.getName());
		device.setName("Microtek Bio-5000 Plus"); //$NON-NLS-1$
		DeviceInstance instance = new DeviceInstance();
		instance.setName("Scanner 1"); //$NON-NLS-1$
		instance.setSerialNumber("MT-5000-0001"); //$NON-NLS-1$
		instance.setApp("1D"); //$NON-NLS-1$
		instance.setDevice(device);
		// The link runs both ways: the instance points to its device and the device's instance
		// list holds the instance.
		device.getInstances().add(instance);
		// The instance starts with twainCalibration on and twainCalibrationHistogram off.
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue("twainCalibration", true)); //$NON-NLS-1$
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue("twainCalibrationHistogram", false)); //$NON-NLS-1$
		return instance;
	}

	/** @return the rows of a settings description, one "label value" line each */
	public static String describe(Map<Integer, String[]> rows) {
		StringBuilder text = new StringBuilder();
		// Lines follow the map's iteration order, and only the first two entries of a row are
		// used. A row of Brightness: and 5 gives "Brightness: 5" and a newline, and an empty map
		// gives an empty string.
		rows.values().forEach(row -> text.append(row[0]).append(' ').append(row[1]).append('\n'));
		return text.toString();
	}

	public static void main(String[] args) throws Exception {
		// Install area and storage are placed under target, relative to the working directory.
		Framework framework = start(new File("target")); //$NON-NLS-1$
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("Host: Microtek Bio-5000 Plus"); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		DeviceInstance instance = createDeviceInstance();
		// This lookup comes after start.
		LIAbstractDevice device = LIHelperDevices.getDeviceClassFromDeviceId(instance.getDevice().getId());
		// The page is built once and read back on every click.
		Composite page = device.getSettingsComposite(shell, instance);
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		Text output = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A LinkedHashMap keeps the buttons in the order the jobs are put.
		Map<String, Supplier<String>> jobs = new LinkedHashMap<>();
		jobs.put("Capture", () -> { //$NON-NLS-1$
			Object image = device.captureDataFromDeviceInstance(instance);
			// A null result, or any result that is not an ExtendedImage, gives No image.
			if (!(image instanceof ExtendedImage)) {
				return "No image"; //$NON-NLS-1$
			}
			// Only the first image is decoded, and it is used just for its size and bit depth.
			ImagePlus imagePlus = LIImageBlobConverter.convertToImagePlus(((Img) ((ExtendedImage) image).getImages().get(0)).getBytes());
			return "Image " + imagePlus.getWidth() + " x " + imagePlus.getHeight() + ", " + imagePlus.getBitDepth() + " bit\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ describe(device.getDeviceSettingsWithDescription(instance.getSettings()));
		});
		jobs.put("Calibrate", () -> { //$NON-NLS-1$
			CalibrationDevice calibration = device.calibrate(instance);
			// calibrate can return null, as CalibrationTest shows for a cancelled or refused
			// calibration.
			return calibration == null ? "No calibration" : device.getCalibrationDetails(instance, calibration); //$NON-NLS-1$
		});
		jobs.put("Calibration history", () -> { //$NON-NLS-1$
			device.showCalibrationHistory(instance);
			// The history appears in the device's own dialog, so the job returns an empty string,
			// which clears the output box.
			return ""; //$NON-NLS-1$
		});
		// The current calibration may be null; for null, getCalibrationDetails returns an empty
		// string.
		jobs.put("Calibration details", () -> device.getCalibrationDetails(instance, instance.getCurrentCalibration())); //$NON-NLS-1$
		jobs.put("Settings description", () -> describe(device.getDeviceSettingsWithDescription(instance.getSettings()))); //$NON-NLS-1$
		jobs.forEach((name, job) -> {
			Button button = new Button(buttons, SWT.PUSH);
			button.setText(name);
			button.addListener(SWT.Selection, event -> {
				// Copying on every click lets the job see what is on the page now rather than
				// earlier instance values.
				LIHelperDevices.setDeviceSettingsFromCompositeToDeviceInstance(instance, page);
				output.setText(job.get());
			});
		});
		shell.setSize(1000, 750);
		shell.open();
		// The usual SWT loop dispatches events until the window is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		framework.stop();
		// A timeout of 0 waits without limit until the framework has stopped.
		framework.waitForStop(0);
	}
}
