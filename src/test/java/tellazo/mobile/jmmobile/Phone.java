package tellazo.mobile.jmmobile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** JMMobile started in MicroEmulator's headless mode, driven as a user would. */
public final class Phone {
	/**
	 * Absolute so that the path set as user.home and the path start(false) deletes stay the same
	 * whatever the working directory is. The "phone.home" property overrides the default.
	 */
	public static final File HOME = new File(System.getProperty("phone.home", "target/me-home")).getAbsoluteFile();

	static {
		// Set in the static block so it is in place before any emulator class is used through this
		// class. Whatever the emulator keeps under the user's home then lands in HOME.
		System.setProperty("user.home", HOME.getPath());
	}

	public final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts JMMobile; with keepStores false, on an empty record store. */
	public static Phone start(boolean keepStores) throws Exception {
		return start(keepStores, "--usesystemclassloader");
	}

	/** Starts JMMobile with the given class loading ("--appclassloader", "strict", "--appclasspath", folder: as from a MIDlet jar). */
	public static Phone start(boolean keepStores, String... loading) throws Exception {
		// Remembered so that the wait below does not take the MIDlet of an earlier start for the
		// new one.
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		if (!keepStores) {
			// let the tasks of the phone before finish their record stores
			Thread.sleep(old == null ? 0 : 500);
			delete(HOME);
		}
		// The loading options go first and the MIDlet class last. For example, start(false) gives
		// "--usesystemclassloader", "--rms", "file", "--propertiesjad", the jad path, then the
		// Cjmmobile class name.
		String[] args = {"--rms", "file", "--propertiesjad", new File("JMMobile.jad").getAbsolutePath(), Cjmmobile.class.getName()};
		String[] all = new String[loading.length + args.length];
		System.arraycopy(loading, 0, all, 0, loading.length);
		System.arraycopy(args, 0, all, loading.length, args.length);
		Headless.main(all);
		// Polls up to 100 times at 50 ms, about 5 s. The class is compared by name because under
		// an application class loader the MIDlet's class is not the Cjmmobile.class of this
		// loader.
		for (int i = 0; i < 100; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != old && m != null && m.getClass().getName().equals(Cjmmobile.class.getName()) && Display.getDisplay(m).getCurrent() != null) {
				return new Phone(m);
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("JMMobile did not start");
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the screen with the given title is shown. */
	public Displayable waitFor(String title) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 s. The AssertionError makes a test fail and
		// names the title that was shown instead.
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle())) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected screen " + title + " but was " + (current() == null ? null : current().getTitle()));
	}

	/** The labels of the commands of the current screen. */
	public String[] commands() throws Exception {
		// Displayable has no public getter for its commands, so MicroEmulator's own getCommands is
		// called through reflection.
		Vector commands = (Vector) call(Displayable.class, current(), "getCommands");
		String[] labels = new String[commands.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((Command) commands.elementAt(i)).getLabel();
		}
		return labels;
	}

	/** Presses the command with the given label on the current screen. */
	public void command(String label) throws Exception {
		Displayable d = current();
		Vector commands = (Vector) call(Displayable.class, d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// Only the first command with the label is used. Its listener runs at once on the
			// calling thread, not through the emulator's event queue.
			if (c.getLabel().equals(label)) {
				((CommandListener) call(Displayable.class, d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Opens an address from the address form, as Get new and Ok do, and waits until the content is listed. */
	public void download(String address) throws Exception {
		// The size before the download lets the wait below see the new entry arrive.
		List list = (List) waitFor("My Contents");
		int count = list.size();
		command("Get new");
		((TextField) ((Form) waitFor("Address(*.ijm|*.jmm)")).get(0)).setString(address);
		// FIRE on the address form does what Ok does.
		press(FIRE);
		// Ends as soon as the list size changes. If it never does, it waits the full 10 s without
		// failing, and only the screen title is checked afterwards.
		for (int i = 0; i < 200 && list.size() == count; i++) {
			Thread.sleep(50);
		}
		waitFor("My Contents");
	}

	/** Plays a content of My Contents and returns the canvas that shows it. */
	public Displayable play(String name) throws Exception {
		waitFor("My Contents");
		select(name);
		// Waits up to 10 s for a Canvas. If an Alert is shown instead, its text goes into the
		// failure message.
		for (int i = 0; i < 200; i++) {
			if (current() instanceof javax.microedition.lcdui.Canvas) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no canvas but " + current().getTitle() + " " + (current() instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) current()).getString() : ""));
	}

	/** Key codes of MicroEmulator's default phone. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Presses a key for a moment, as a thumb does. */
	public void press(int keyCode) throws InterruptedException {
		// Keys go through the emulator's display like a real keypad, unlike command and select.
		// The 100 ms pauses let the MIDlet see the key held and then handle the release.
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(100);
		display.keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Selects an entry of the current list, as FIRE does. */
	public void select(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				// The selection is set first so that a listener reading the selected index sees
				// this entry.
				list.setSelectedIndex(i, true);
				((CommandListener) call(Displayable.class, list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	/** Presses a command of a form item. */
	public static void itemCommand(Item item, String label) throws Exception {
		// Item keeps its commands in a private field with no getter, so the field is read through
		// reflection. A different field name ends in NoSuchFieldException.
		java.lang.reflect.Field field = Item.class.getDeclaredField("commands");
		field.setAccessible(true);
		Vector commands = (Vector) field.get(item);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((ItemCommandListener) call(Item.class, item, "getItemCommandListener")).commandAction(c, item);
				return;
			}
		}
		throw new AssertionError("no item command " + label);
	}

	public static String[] entries(Displayable list) {
		List l = (List) list;
		String[] names = new String[l.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = l.getString(i);
		}
		return names;
	}

	private static Object call(Class type, Object target, String name) throws Exception {
		// getDeclaredMethod finds only methods declared on type itself that take no arguments, so
		// callers pass the class that declares the method.
		Method m = type.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. Failed deletes are
	 * ignored, and a missing f or a plain file lists no children.
	 */
	public static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}
}
