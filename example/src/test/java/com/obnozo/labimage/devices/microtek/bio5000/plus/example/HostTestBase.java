package com.obnozo.labimage.devices.microtek.bio5000.plus.example;

import static org.junit.Assert.assertTrue;

import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.devices.microtek.bio5000.plus.device.MicrotekBio5000Device;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.osgi.framework.launch.Framework;

/** Starts the host as the example does and answers its dialogs with a display timer. */
public abstract class HostTestBase {

	/**
	 * Started once per test class and shared by all its tests.
	 */
	protected static Framework framework;
	protected static Display display;
	/** The titles of the dialogs answered, in order. */
	protected static final List<String> dialogTitles = new ArrayList<>();
	/** The text of the first text field of each dialog answered, in order. */
	protected static final List<String> dialogTexts = new ArrayList<>();
	/**
	 * One answer per expected dialog, used first in, first out in the order the dialogs open.
	 * Unlike the dialog lists, these answers are not cleared between tests.
	 */
	private static final Deque<Object[]> answers = new ArrayDeque<>();

	protected DeviceInstance instance;
	protected MicrotekBio5000Device device;

	@BeforeClass
	public static void startHost() throws Exception {
		framework = ExampleHost.start(new File("target/test-host")); //$NON-NLS-1$
		display = Display.getDefault();
		// pressNext re-arms itself every 100 ms. It runs only while the UI thread dispatches
		// events, such as inside a dialog's open loop.
		display.timerExec(100, HostTestBase::pressNext);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		framework.stop();
		// A timeout of 0 waits until the framework has fully stopped.
		framework.waitForStop(0);
	}

	@Before
	public void createInstance() {
		instance = ExampleHost.createDeviceInstance();
		// The cast fails if the instance's device id maps to another device class.
		device = (MicrotekBio5000Device) LIHelperDevices.getDeviceClassFromDeviceId(instance.getDevice().getId());
		dialogTitles.clear();
		dialogTexts.clear();
	}

	/**
	 * Answers the next dialog: types the text, if any, into its first text field and presses the
	 * button with the id. A dialog without an answer is closed and its title noted as unexpected.
	 */
	protected static void answer(int buttonId, String text) {
		answers.add(new Object[] {buttonId, text});
	}

	protected static void assertAllAnswered() {
		assertTrue("dialogs not opened: " + answers.size(), answers.isEmpty()); //$NON-NLS-1$
	}

	private static void pressNext() {
		Shell dialog = null;
		// JFace stores the Window as its shell's data. When several dialogs are visible, the last
		// one found is answered.
		for (Shell shell : display.getShells()) {
			if (shell.isVisible() && shell.getData() instanceof Window) {
				dialog = shell;
			}
		}
		// The unexpected dialog is closed. Since no answer is queued, no button is pressed on this
		// tick.
		if (dialog != null && answers.isEmpty()) {
			dialogTitles.add("unexpected: " + dialog.getText()); //$NON-NLS-1$
			((Window) dialog.getData()).close();
		}
		// JFace dialog buttons carry their button id as data. If that button is not there yet, the
		// answer stays queued and is tried again on the next tick.
		Button button = dialog == null || answers.isEmpty() ? null : find(dialog, Button.class, null, answers.peek()[0]);
		if (button != null) {
			Object[] next = answers.poll();
			dialogTitles.add(dialog.getText());
			Text text = find(dialog, Text.class, null, null);
			// Records the field's text before the answer is typed in, or null when the dialog has
			// no text field. An answer with text for a dialog without a text field throws here.
			dialogTexts.add(text == null ? null : text.getText());
			if (next[1] != null) {
				text.setText((String) next[1]);
			}
			// Sends the selection directly, so the button needs neither focus nor a real click.
			button.notifyListeners(SWT.Selection, new Event());
		}
		display.timerExec(100, HostTestBase::pressNext);
	}

	/**
	 * @return the first control of the type under the composite whose data, under the name if one is
	 *         given, is the given data, if any
	 */
	protected static <T extends Control> T find(Composite composite, Class<T> type, String name, Object data) {
		// Each control is tested before its children, and the first match in depth-first order
		// wins. A null data matches any control of the type.
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control) && (data == null || data.equals(name == null ? control.getData() : control.getData(name)))) {
				return type.cast(control);
			}
			T found = control instanceof Composite ? find((Composite) control, type, name, data) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
