package tellazo.mobile.jmmobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * A second phone in its own JVM (MicroEmulator runs one MIDlet per JVM), driven over standard input: each line
 * "method argument" calls that Phone method (start, download, command, select, current), then "@@ " and the screen
 * shown is printed (see describe). "destroy" ends the MIDlet as the phone does when it quits; without a MIDlet the answer is the Bluetooth name.
 */
public final class RemotePhone {
	public static void main(String[] args) throws Exception {
		Phone phone = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// Splits at the first space only, so "select My item" passes "My item" as one
			// argument.
			String[] call = line.split(" ", 2);
			String answer;
			try {
				if (call[0].equals("start")) {
					phone = Phone.start(false);
				} else if (call[0].equals("destroy")) {
					// Without a started phone this throws NullPointerException, which is answered
					// as "! java.lang.NullPointerException".
					MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
					phone = null;
				} else if (phone != null && call.length == 1) {
					Phone.class.getMethod(call[0]).invoke(phone);
				} else if (phone != null) {
					Phone.class.getMethod(call[0], String.class).invoke(phone, call[1]);
				}
				answer = phone == null ? LocalDevice.getLocalDevice().getFriendlyName() : describe(phone.current());
			} catch (Throwable e) {
				answer = "! " + e;
			}
			// The "@@ " prefix lets the driver tell answers apart from anything else this JVM
			// prints.
			System.out.println("@@ " + answer);
		}
	}

	/** The title of a screen, then the entries of a list or the text of an alert, separated by '|'. */
	public static String describe(Displayable d) {
		// With no screen shown, the answer is "null".
		StringBuilder s = new StringBuilder().append(d == null ? null : d.getTitle());
		if (d instanceof Alert) {
			s.append('|').append(((Alert) d).getString());
		} else if (d instanceof List) {
			for (String entry : Phone.entries(d)) {
				s.append('|').append(entry);
			}
		}
		return s.toString();
	}
}
