/*
 * Drives two phones through Bluetooth content sharing on BlueCove's emulator stack. Class setup
 * picks a free port for the emulator's RMI registry and starts the local device so that registry
 * exists. It then launches the second phone as a child JVM and talks to it in lines over its
 * standard input and output. Each test serves fresh contents over HTTP, starts the local phone and
 * sends "start" to the remote one, then steps both through menus. Screens are compared as
 * descriptions of the form "title|entry|entry", and after each test both MIDlets are destroyed and
 * the served folder removed.
 */
package tellazo.mobile.jmmobile;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Screens;

/**
 * Two phones over BlueCove's emulated Bluetooth: this JVM hosts the emulator and runs the first phone; the second
 * phone runs in its own JVM (RemotePhone).
 */
public class BluetoothTest {
	private static int port;
	private static Process remote;
	private static BufferedReader remoteOut;
	private static PrintStream remoteIn;
	private static String remoteName;
	private Contents contents;
	private Phone phone;

	@BeforeClass
	public static void emulator() throws Exception {
		// Binding port 0 makes the system choose a free port; the socket is closed at once so the
		// emulator's registry can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// These properties must be set before the first LocalDevice call below, which brings up
		// the emulated stack and its registry in this JVM.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
		LocalDevice.getLocalDevice();
		// The second phone is given its own phone.home folder, so its stored data stays apart from
		// this phone's.
		remote = java("-Dphone.home=target/me-home-2", RemotePhone.class.getName());
		remoteOut = new BufferedReader(new InputStreamReader(remote.getInputStream()));
		remoteIn = new PrintStream(remote.getOutputStream(), true);
		// The first answer arrives only once the child JVM is running; its reply is the name the
		// tests later expect the second phone to be listed under in searches.
		remoteName = remote("current");
	}

	/** Starts a JVM on this class path, as a device of the emulated Bluetooth: options, main class, arguments. */
	static Process java(String... line) throws Exception {
		// The child gets the emulator stack, the registry port and this JVM's class path, so it
		// joins the same emulated Bluetooth; its error output goes to this process's.
		ArrayList<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(line));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	@AfterClass
	public static void stopRemote() throws Exception {
		// Waiting after destroy ensures the child JVM has ended before this class's run is over.
		remote.destroy();
		remote.waitFor();
	}

	@Before
	public void start() throws Exception {
		contents = new Contents();
		// The picture's colour is what getContentsFromAnotherPhone later reads back at pixel
		// 30,30, inside the 40x40 image placed at 10,10.
		contents.put("demo.jmm", Contents.jmm(new String[][] {{"", "v1", "0", "x"}},
				new String[][] {{"Image", "i1", "FileName:Res/pic.png"}}, new String[][] {{"i1", "10,10,40,40,1"}},
				new String[][] {{"par", "0:indefinite:1", "root", ""}, {"i1", "0:indefinite:1", "n1", "root"}}));
		contents.put("Res/pic.png", Contents.png(40, 40, 0xC81E1E));
		contents.put("Res/demo_icon.png", Contents.png(20, 20, 0xFAC800));
		contents.put("Res/other_icon.png", Contents.png(20, 20, 0xFAC800));
		contents.put("other.jmm", Contents.jmm(new String[][] {{"", "v1", "0", "x"}}, new String[][] {{"Text", "t1", "", "Hi"}},
				new String[][] {{"t1", "10,10,40,40,1"}}, new String[][] {{"t1", "0:indefinite:1", "root", ""}}));
		phone = Phone.start(false);
		remote("start");
	}

	@After
	public void stop() throws Exception {
		MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
		remote("destroy");
		contents.stop();
	}

	/** Sends a line to the second phone and returns the screen it shows. */
	private static String remote(String line) throws Exception {
		remoteIn.println(line);
		// Lines without the "@@ " prefix are skipped as other output of the child; "@@ ! " carries
		// a failure that becomes an AssertionError naming the command, and a null line means the
		// child's output ended.
		for (String answer; (answer = remoteOut.readLine()) != null;) {
			if (answer.startsWith("@@ ! ")) {
				throw new AssertionError(line + ": " + answer.substring(5));
			} else if (answer.startsWith("@@ ")) {
				return answer.substring(3);
			}
		}
		throw new AssertionError("the second phone ended");
	}

	/** Waits until the screen is the expected one. */
	private static void await(Callable<String> screen, String expected) throws Exception {
		String shown = null;
		// Polls up to 300 times, 100 ms apart, or about 30 seconds, then asserts, so a failure
		// reports the last screen seen.
		for (int i = 0; i < 300 && !expected.equals(shown = screen.call()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, shown);
	}

	private void awaitLocal(String expected) throws Exception {
		await(() -> RemotePhone.describe(phone.current()), expected);
	}

	private void awaitRemote(String expected) throws Exception {
		await(() -> remote("current"), expected);
	}

	/** On the second phone, from Bluetooth Services: finds this phone and lists its shared demo. */
	private String remoteFindsThisPhone() throws Exception {
		remote("waitFor Bluetooth Services");
		remote("select Get contents");
		remote("waitFor Potential servers");
		remote("command Find Servers");
		String name = LocalDevice.getLocalDevice().getFriendlyName();
		// The chooser lists this phone only once the search has finished, so the screen is polled
		// rather than read once.
		awaitRemote("Potential servers|" + name);
		remote("select " + name);
		awaitRemote(name + " Remote Contents|demo");
		return name;
	}

	/** Presses a command of the list with one entry selected. */
	private void mark(int index, String command) throws Exception {
		((List) phone.current()).setSelectedIndex(index, true);
		phone.command(command);
	}

	@Test
	public void shareContentsServesTheMarkedOnes() throws Exception {
		phone.download(contents.url + "demo.jmm");
		phone.download(contents.url + "other.jmm");
		phone.command("Bluetooth");
		phone.waitFor("Bluetooth Services");
		phone.select("Share contents");
		// The newest download is listed first, other then demo, so index 1 below is demo.
		awaitLocal("Shared Contents|other|demo");
		mark(1, "Share content");

		remote("command Bluetooth");
		String name = remoteFindsThisPhone();

		// Hiding demo and sharing other only shows on the second phone after it goes back and
		// selects this phone again, which lists the contents anew.
		mark(1, "Hide content");
		mark(0, "Share content");
		remote("command Back");
		remote("waitFor Potential servers");
		remote("select " + name);
		awaitRemote(name + " Remote Contents|other");
		// After Share all, both contents are listed in the same order as this phone's list: other,
		// then demo.
		phone.command("Share all");
		remote("command Back");
		remote("waitFor Potential servers");
		remote("select " + name);
		awaitRemote(name + " Remote Contents|other|demo");

		// Hiding demo after the second phone has listed it makes its download fail with an error;
		// sharing it again lets the same selection succeed and store demo there.
		mark(1, "Hide content");
		remote("select demo");
		awaitRemote("Bluetooth Error|Can't download demo");
		remote("command OK");
		remote("waitFor " + name + " Remote Contents");
		mark(1, "Share content");
		remote("select demo");
		awaitRemote("My Contents|demo");
	}

	@Test
	public void getContentsFromAnotherPhone() throws Exception {
		remote("download " + contents.url + "demo.jmm");
		remote("command Bluetooth");
		remote("waitFor Bluetooth Services");
		remote("select Share contents");
		awaitRemote("Shared Contents|demo");

		phone.download(contents.url + "other.jmm");
		phone.command("Bluetooth");
		phone.waitFor("Bluetooth Services");
		phone.select("Share contents");
		awaitLocal("Shared Contents|other");
		phone.command("Back");
		phone.waitFor("Bluetooth Services");
		phone.select("Get contents");
		phone.waitFor("Potential servers");
		// a search that cannot start, the radio being busy with another inquiry, lets the next one run
		CountDownLatch done = new CountDownLatch(1);
		LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice device, DeviceClass cls) {}
			public void servicesDiscovered(int transID, ServiceRecord[] records) {}
			public void serviceSearchCompleted(int transID, int respCode) {}
			public void inquiryCompleted(int discType) {
				done.countDown();
			}
		});
		phone.command("Find Servers");
		// The latch holds the test until the extra inquiry has ended, so the phone's own search,
		// started while it ran, has already met the busy radio.
		done.await();
		// the host shows the error alert at once and the searching form, queued before it, after it
		phone.command(phone.current().getTitle().equals("Searching...") ? "Cancel" : "OK");
		phone.waitFor("Potential servers");
		phone.command("Find Servers");
		// A search that does start shows the searching form, and cancelling it must return to an
		// empty chooser.
		phone.waitFor("Searching...");
		phone.command("Cancel");
		awaitLocal("Potential servers");
		phone.command("Find Servers");
		awaitLocal("Potential servers|" + remoteName);
		phone.select(remoteName);
		// The second phone lists demo but has not marked it shared, so selecting it gives this
		// error until Share all below.
		awaitLocal("Bluetooth Error|No shared contents");
		phone.command("OK");
		phone.waitFor("Potential servers");

		remote("command Share all");
		phone.select(remoteName);
		awaitLocal(remoteName + " Remote Contents|demo");
		phone.command("Back");
		// After Back, the chooser still lists the device found earlier, so it can be chosen again
		// without a new search.
		awaitLocal("Potential servers|" + remoteName);
		phone.select(remoteName);
		awaitLocal(remoteName + " Remote Contents|demo");
		phone.select("demo");
		awaitLocal("My Contents|other|demo");
		Displayable canvas = phone.play("demo");
		// The pixel is masked to 24 bits because getRGB includes alpha; polling waits until the
		// player has drawn the picture.
		await(() -> Integer.toHexString(Screens.render(canvas).getRGB(30, 30) & 0xFFFFFF), "c81e1e");
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);

		phone.command("Bluetooth");
		phone.waitFor("Bluetooth Services");
		phone.select("Share contents");
		// demo, received over Bluetooth, now follows other in the list; sharing it lets the second
		// phone find this phone listing demo, so received contents can be passed on.
		awaitLocal("Shared Contents|other|demo");
		mark(1, "Share content");
		remote("command Back");
		remoteFindsThisPhone();
	}

	@Test
	public void aDownloadThatIsNoBackupIsReported() throws Exception {
		byte[] jmm = Files.readAllBytes(new File(contents.folder, "demo.jmm").toPath());
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		// The second phone must find this service as this phone's shared contents, so it is
		// registered under the UUID that phone's search finds.
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID("1101", true));
		// a server that lists demo and sends the document itself, not a backup of its stores
		new Thread(() -> {
			try {
				while (true) {
					StreamConnection c = notifier.acceptAndOpen();
					DataInputStream in = c.openDataInputStream();
					DataOutputStream out = c.openDataOutputStream();
					// A first byte 'L' asks for the list, answered with a count and the names;
					// anything else is followed by a UTF name and answered with the raw document
					// and its length. After flushing, the server reads one more byte from the
					// client before closing.
					if (in.read() == 'L') {
						out.writeInt(1);
						out.writeUTF("demo");
					} else {
						in.readUTF();
						out.writeInt(jmm.length);
						out.write(jmm);
					}
					out.flush();
					in.read();
					in.close();
					out.close();
					c.close();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		try {
			remote("command Bluetooth");
			remoteFindsThisPhone();
			remote("select demo");
			awaitRemote("Bluetooth Error|Can't download demo");
		} finally {
			// Closing the notifier makes acceptAndOpen throw, which ends the server thread through
			// its catch.
			notifier.close();
		}
	}

	@Test
	public void contentRequestsReachAStandInServer() throws Exception {
		File folder = new File(contents.folder, "server");
		folder.mkdir();
		contents.put("server/reply.xml", "<reply>hello</reply>".getBytes());
		// The server's first output line holds its Bluetooth address and, after one space, its
		// name; the split keeps any further spaces inside the name.
		Process server = java("standin.BluetoothServer", folder.getPath());
		try {
			String[] standIn = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ", 2);
			String[][] timeline = {{"par", "0:indefinite:1", "root", ""}, {"T0", "0:indefinite:1", "n0", "root"},
					{"", "0:indefinite:1", "k", "root", "12:5$" + standIn[0] + ">>1101>>Ann>>7"},
					{"", "0:indefinite:1", "c", "root", "12:2$000000000000>>1101>>Bob>>8"},
					{"", "0:indefinite:1", "u", "root", "12:6$" + standIn[0] + ">>1102>>Cy>>9"}};
			// The XmlData action reads from the server over btspp and the text shows the reply's
			// /reply node, so the canvas showing hello proves the first connection worked.
			contents.put("ask.jmm", Contents.jmm(new String[][] {{"", "v", "0", "x"}},
					new String[][] {{"XmlData", "bt", "FileName:btspp://" + standIn[0]}, {"Text", "T0", "LinePaint:000000", "{$XPath:/reply}"}},
					new String[][] {{"T0", "0,0,176,20,1"}}, timeline));
			phone.download(contents.url + "ask.jmm");
			Displayable canvas = phone.play("ask");
			await(() -> Screens.text(canvas, "T0"), "[hello]");
			phone.press(Phone.RIGHT);
			File log = new File(folder, "requests.txt");
			// The server logs each request as a tab-separated line of name, number and the
			// caller's Bluetooth address and friendly name; while no file exists the log counts as
			// empty.
			Callable<String> requests = () -> log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
			String local = "\t" + LocalDevice.getLocalDevice().getBluetoothAddress() + "\t" + LocalDevice.getLocalDevice().getFriendlyName() + "\n";
			await(requests, "Ann\t7" + local);
			// The player must be back on the same canvas before the next key press, or that press
			// would land on another screen.
			await(() -> "" + (phone.current() == canvas), "true");
			phone.press(Phone.LEFT);
			// Entries after the title are sorted, since devices may be found in any order.
			await(() -> {
				String[] chooser = RemotePhone.describe(phone.current()).split("\\|");
				Arrays.sort(chooser, 1, chooser.length);
				return String.join("|", chooser);
			}, "Potential servers|" + remoteName + "|" + standIn[1]);
			// Choosing the server from the chooser completes the second request, which is logged
			// the same way as the first.
			phone.select(standIn[1]);
			await(requests, "Ann\t7" + local + "Bob\t8" + local);
			// a service the device does not offer is not stood in for by another
			await(() -> "" + (phone.current() == canvas), "true");
			phone.press(Phone.DOWN);
			awaitLocal("Service decovery error|No proper services were found");
			// The log still holds two lines, so the third request reached no service.
			assertEquals("Ann\t7" + local + "Bob\t8" + local, requests.call());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
