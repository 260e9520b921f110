package com.obnozo.labimage.devices.microtek.bio5000.plus.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The Class ProcessRunner.
 * Runs an external process via ProcessBuilder and captures its standard output.
 */
class ProcessRunner implements Runnable {

	private final List parameters;
	private final String[] result;
	/** The device for which the process is being run */
	final MicrotekBio5000Device device;

	/**
	 * Instantiates a new process runner.
	 * 
	 * @param device
	 *            the device that this process is running for
	 * @param parameters
	 *            the command followed by its arguments
	 * @param result
	 *            an array whose first element receives the output lines,
	 *            each followed by ";", if the process exits with 0
	 */
	ProcessRunner(final MicrotekBio5000Device device, final List parameters, final String[] result) {
		this.device = device;
		this.parameters = parameters;
		this.result = result;
	}

	@Override
	public void run() {
		try {
			Process process = new ProcessBuilder(this.parameters).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader reader = null;
			StringBuilder resultBuilder = new StringBuilder();
			try {
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					System.err.println(line);
					resultBuilder.append(line).append(";"); //$NON-NLS-1$
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
			if (process.waitFor() == 0) {
				result[0] = resultBuilder.toString();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
