/*
 * Starts JMMobile on an empty store, writes one content record straight into its list store,
 * exits, and restarts while keeping stores. It then checks that the record is listed with an image
 * and that the screen offers exactly five commands.
 */
package tellazo.mobile.jmmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void startShowsStoredContentsAndExitEndsTheMidlet() throws Exception {
		Phone phone = Phone.start(false);
		assertArrayEquals(new String[0], Phone.entries(phone.waitFor("My Contents")));

		// Builds the record as a UTF name followed by an int; after the restart the entry is
		// expected to show as that name.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("demo");
		out.writeInt(0);
		RecordStore store = RecordStore.openRecordStore("JMMobile Mag List", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		phone.command("Exit");
		// The MIDlet must end here, because Phone.start only returns a MIDlet that differs from
		// the current one.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Cjmmobile);

		// Passing true skips deleting the home folder, so the record written above survives the
		// restart.
		phone = Phone.start(true);
		Displayable list = phone.waitFor("My Contents");
		assertArrayEquals(new String[] {"demo"}, Phone.entries(list));
		assertNotNull(((List) list).getImage(0));
		String[] commands = phone.commands();
		// Sorting makes the check independent of the order in which the commands were added.
		Arrays.sort(commands);
		assertArrayEquals(new String[] {"Bluetooth", "Exit", "Get new", "Remove", "Update"}, commands);
	}
}
