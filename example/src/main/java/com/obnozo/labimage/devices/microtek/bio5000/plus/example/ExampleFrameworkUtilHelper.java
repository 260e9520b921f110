package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Answers FrameworkUtil.getBundle(Class) for classes of the class path: the installed bundle
 * whose location is the class's code source.
 */
public class ExampleFrameworkUtilHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		// The context is null until ExampleHost.start has run. Until then, and for classes without
		// a code source, no bundle is found.
		BundleContext context = ExampleHost.context;
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		if (context == null || source == null) {
			return Optional.empty();
		}
		try {
			// The location must equal the "reference:" string ExampleHost used to install the jar,
			// or getBundle returns null and the result is empty.
			return Optional.ofNullable(context.getBundle("reference:" + source.getLocation().toURI())); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
	}
}
