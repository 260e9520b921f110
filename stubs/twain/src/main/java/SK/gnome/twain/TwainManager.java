/*
 * Stand-in for the Morena TWAIN library's source manager (SK.gnome.twain.TwainManager). It lists
 * the stand-in scanner under the names given by the environment variable TWAIN_SOURCES (comma
 * separated, empty for none), by default the Microtek scanner's TWAIN name.
 */
package SK.gnome.twain;

public class TwainManager {

	private static final String DEFAULT_SOURCES = "Microtek ScanWizard Bio"; //$NON-NLS-1$

	/**
	 * Lists the TWAIN sources.
	 *
	 * @return one source for each configured name
	 * @throws TwainException never, in this stand-in
	 */
	public static TwainSource[] listSources() throws TwainException {
		String names = System.getenv().getOrDefault("TWAIN_SOURCES", DEFAULT_SOURCES); //$NON-NLS-1$
		return names.isEmpty() ? new TwainSource[0]
				: java.util.Arrays.stream(names.split(",")).map(TwainSource::new).toArray(TwainSource[]::new); //$NON-NLS-1$
	}
}
