/*
 * Stand-in for the Morena TWAIN library's exception (SK.gnome.morena.MorenaException).
 */
package SK.gnome.morena;

public class MorenaException extends Exception {

	private static final long serialVersionUID = 1L;

	public MorenaException(String message) {
		super(message);
	}
}
