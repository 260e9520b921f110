/*
 * Stand-in for the Morena TWAIN library's entry class (SK.gnome.morena.Morena): no TWAIN here,
 * closing only ends the stand-in scanner's session.
 */
package SK.gnome.morena;

public class Morena {

	/**
	 * Closes the TWAIN session.
	 *
	 * @throws MorenaException never, in this stand-in
	 */
	public static void close() throws MorenaException {
	}
}
