/*
 * Checks the phone's content list against documents served over HTTP. It covers adding contents by
 * address or from an index, the record stores a download leaves behind, error alerts, the address
 * history, update, remove and cancel. Each test serves a demo document with a text, a picture and
 * a menu with two images, plus its icon. It then starts a phone and waits for My Contents before
 * the test itself begins.
 */
package tellazo.mobile.jmmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContentListTest {
	private Contents contents;
	private Phone phone;

	@Before
	public void serve() throws Exception {
		contents = new Contents();
		contents.put("demo.jmm", Contents.jmm(new String[][] {{"", "v1", "0", "x"}},
				new String[][] {{"Text", "t1", "LinePaint:000000", "Hello"}, {"Image", "i1", "FileName:Res/pic.png"},
						{"DynamicMenu", "m1", "imageSrc:Res/a.png;focusedImageSrc:Res/b.png"}},
				new String[][] {{"t1", "10,10,150,30,1"}, {"i1", "10,50,100,100,1"}},
				new String[][] {{"seq", "0:indefinite:1", "root", ""}, {"t1", "0:3000:1", "n1", "root"}, {"i1", "0:3000:1", "n2", "root"}}));
		contents.put("Res/pic.png", Contents.png(40, 40, 0xC81E1E));
		contents.put("Res/a.png", Contents.png(8, 8, 0xFF));
		contents.put("Res/b.png", Contents.png(8, 8, 0xFF00));
		contents.put("Res/demo_icon.png", Contents.png(20, 20, 0xFAC800));
		phone = Phone.start(false);
		phone.waitFor("My Contents");
	}

	@After
	public void stop() {
		contents.stop();
	}

	private void open(String address) throws Exception {
		phone.command("Get new");
		enter(address);
	}

	private void enter(String address) throws Exception {
		// The address form's first item is its text field, and FIRE submits what was typed.
		TextField field = (TextField) ((Form) phone.waitFor("Address(*.ijm|*.jmm)")).get(0);
		field.setString(address);
		phone.press(Phone.FIRE);
	}

	/** The message of the alert shown, which is then dismissed. */
	private String alert() throws Exception {
		// Polls up to 200 times, 50 ms apart; if no alert appears, the cast below fails the test.
		for (int i = 0; i < 200 && !(phone.current() instanceof Alert); i++) {
			Thread.sleep(50);
		}
		String message = ((Alert) phone.current()).getString();
		phone.command("OK");
		return message;
	}

	@Test
	public void okOnADocumentAddressStoresItWithItsIconAndHistory() throws Exception {
		phone.command("Get new");
		TextField field = (TextField) ((Form) phone.waitFor("Address(*.ijm|*.jmm)")).get(0);
		assertEquals("http://localhost:8000/index.ijm", field.getString());
		phone.command("Back");
		phone.waitFor("My Contents");

		open(contents.url + "demo.jmm");
		List list = (List) phone.waitFor("My Contents");
		assertArrayEquals(new String[] {"demo"}, Phone.entries(list));
		// A width of 20 matches demo_icon.png, so the list shows the served icon.
		assertEquals(20, list.getImage(0).getWidth());
		RecordStore tables = RecordStore.openRecordStore("demo_RS", false);
		// Five records: one header and one for each of the four tables (variables, actions,
		// layers, timeline).
		assertEquals(5, tables.getNumRecords());
		tables.closeRecordStore();
		RecordStore resources = RecordStore.openRecordStore("demo_RES_RS", false);
		// Three resources, pic.png, a.png and b.png; the icon is not among them, and record 3
		// starts with b.png's name, the last image the actions name.
		assertEquals(3, resources.getNumRecords());
		assertEquals("Res/b.png", new DataInputStream(new ByteArrayInputStream(resources.getRecord(3))).readUTF());
		resources.closeRecordStore();

		open(contents.url + "demo.jmm");
		phone.waitFor("My Contents");
		// Downloading the same address again adds a second entry; one is renamed with a demo_
		// prefix and listed first, and plain demo stays.
		for (int i = 0; i < 100 && list.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertTrue(list.getString(0).startsWith("demo_"));
		assertEquals("demo", list.getString(1));
	}

	@Test
	public void badAddressesAreReported() throws Exception {
		open("ftp://localhost/demo.jmm");
		// An ftp address is refused with an alert, after which the address form is shown again for
		// the next try.
		assertEquals("The address must be started with http:// or https:// ", alert());
		enter(contents.url + "missing.jmm");
		// The missing file gets a 404 from the server, reported with the address that was entered.
		assertEquals("Cannot get data from connection. Review your URL: " + contents.url + "missing.jmm", alert());
	}

	private void serveIndex() throws Exception {
		contents.put("other.jmm", Files.readAllBytes(new File(contents.folder, "demo.jmm").toPath()));
		contents.put("index.ijm", Contents.ijm("Index", contents.url + "index.ijm", "demo", contents.url + "demo.jmm",
				"other", contents.url + "other.jmm"));
	}

	@Test
	public void anIndexListsTheNewContentsToDownload() throws Exception {
		serveIndex();
		open(contents.url + "index.ijm");
		assertArrayEquals(new String[] {"demo", "other"}, Phone.entries(phone.waitFor("New Contents")));
		phone.select("demo");
		assertArrayEquals(new String[] {"demo"}, Phone.entries(phone.waitFor("My Contents")));

		phone.command("Get new");
		// Contents already stored are left out of the index list, so only other remains.
		assertArrayEquals(new String[] {"other"}, Phone.entries(phone.waitFor("New Contents")));
		phone.command("More");
		enter(contents.url + "index.ijm");
		// Entering the index's own address again asks for confirmation: No keeps the list, Yes
		// reloads it.
		assertEquals("The URL isn't changed. Would you like to continue?", ((Alert) phone.waitFor("Warning...")).getString());
		phone.command("No");
		phone.waitFor("New Contents");
		phone.command("More");
		enter(contents.url + "index.ijm");
		phone.waitFor("Warning...");
		phone.command("Yes");
		assertArrayEquals(new String[] {"other"}, Phone.entries(phone.waitFor("New Contents")));
	}

	@Test
	public void documentAddressesWithAShortLastSegmentAreStored() throws Exception {
		byte[] demo = Files.readAllBytes(new File(contents.folder, "demo.jmm").toPath());
		// Both addresses end in a two-character segment; one is added from the index under its
		// listed name, the other by address under the segment itself.
		contents.put("ab", demo);
		contents.put("cd", demo);
		contents.put("index.ijm", Contents.ijm("Index", contents.url + "index.ijm", "short", contents.url + "ab"));
		open(contents.url + "index.ijm");
		phone.waitFor("New Contents");
		phone.select("short");
		assertArrayEquals(new String[] {"short"}, Phone.entries(phone.waitFor("My Contents")));
		phone.download(contents.url + "cd");
		// The newest content is listed first, so cd comes before short.
		assertArrayEquals(new String[] {"cd", "short"}, Phone.entries(phone.waitFor("My Contents")));
	}

	@Test
	public void aSceneImageAddressKeepsItsPath() throws Exception {
		// The scene image starts with the {URI} prefix; the stored header must hold it resolved
		// against the document's folder address.
		contents.put("scene.jmm", Contents.jmm(176, 208, 0, 0xFFFFFF, "{URI}bg.png", Contents.table("_V", "_V_I", new String[] {"", "v1", "0", "x"})));
		phone.download(contents.url + "scene.jmm");
		RecordStore tables = RecordStore.openRecordStore("scene_RS", false);
		DataInputStream header = new DataInputStream(new ByteArrayInputStream(tables.getRecord(1)));
		tables.closeRecordStore();
		// The ten bytes skipped are the stored header's fields before the scene name.
		header.skipBytes(10);
		assertEquals(contents.url + "bg.png", header.readUTF());
	}

	/** Waits until the given number of documents opened by address are recorded. */
	private void storedDocuments(int count) throws Exception {
		// Gives up without failing after about 10 seconds, leaving the next assertion to show the
		// mismatch.
		for (int i = 0; i < 200; i++) {
			try {
				RecordStore store = RecordStore.openRecordStore("JMMobile_Doc_RS", true);
				int n = store.getNumRecords();
				store.closeRecordStore();
				if (n == count) {
					return;
				}
			} catch (NullPointerException e) {
				// MicroEmulator read the store's file while the player was writing it
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void historyKeepsTheLastTenAddressesNewestFirst() throws Exception {
		// Each of d0 to d10 is waited for before the next is opened, so the history order does not
		// depend on timing.
		for (int i = 0; i < 11; i++) {
			contents.put("d" + i + ".jmm", Files.readAllBytes(new File(contents.folder, "demo.jmm").toPath()));
			open(contents.url + "d" + i + ".jmm");
			storedDocuments(i + 1);
		}
		// Reopening d5 brings the record count to 12, but the history moves d5 to the front
		// instead of listing it twice. Ten entries remain, and the oldest, d0, falls off: 5, 10,
		// 9, 8, 7, 6, 4, 3, 2, 1.
		open(contents.url + "d5.jmm");
		storedDocuments(12);
		phone.command("Get new");
		TextField field = (TextField) ((Form) phone.waitFor("Address(*.ijm|*.jmm)")).get(0);
		Phone.itemCommand(field, "History");
		String[] expected = new String[10];
		int[] order = {5, 10, 9, 8, 7, 6, 4, 3, 2, 1};
		for (int i = 0; i < 10; i++) {
			expected[i] = contents.url + "d" + order[i] + ".jmm";
		}
		assertArrayEquals(expected, Phone.entries(phone.waitFor("Address history")));
		phone.select(contents.url + "d9.jmm");
		phone.waitFor("Address(*.ijm|*.jmm)");
		assertEquals(contents.url + "d9.jmm", field.getString());

		// A restarted phone must read the same history back from storage.
		phone = Phone.start(true);
		phone.waitFor("My Contents");
		phone.command("Get new");
		Phone.itemCommand((TextField) ((Form) phone.waitFor("Address(*.ijm|*.jmm)")).get(0), "History");
		assertArrayEquals(expected, Phone.entries(phone.waitFor("Address history")));
	}

	/** The actions table of a stored content, or "" while it is rewritten. */
	private String text(String store) throws Exception {
		try {
			RecordStore tables = RecordStore.openRecordStore(store, false);
			// Record 3 of a content's store is its actions table, the one that holds the Text
			// action's string.
			String text = new String(tables.getRecord(3), "UTF-8");
			tables.closeRecordStore();
			return text;
		} catch (RuntimeException | javax.microedition.rms.RecordStoreException e) {
			return "";
		}
	}

	@Test
	public void updateDownloadsTheContentAgainAndRemoveDeletesIt() throws Exception {
		serveIndex();
		open(contents.url + "index.ijm");
		phone.waitFor("New Contents");
		phone.select("demo");
		List list = (List) phone.waitFor("My Contents");
		update(list, "demo");
		assertArrayEquals(new String[] {"demo"}, Phone.entries(list));

		phone.command("Remove");
		assertArrayEquals(new String[0], Phone.entries(list));
		// Only the player's four shared stores remain, so both of demo's stores were deleted.
		assertArrayEquals(new String[] {"JMMobile Mag List", "JMMobile_Config", "JMMobile_Doc_RS", "JMMobile_IndexDoc_RS"},
				sorted(RecordStore.listRecordStores()));
		phone = Phone.start(true);
		assertArrayEquals(new String[0], Phone.entries(phone.waitFor("My Contents")));

		// a content opened by address, which no index lists, is updated in the same session
		contents.put("solo.jmm", Files.readAllBytes(new File(contents.folder, "other.jmm").toPath()));
		phone.command("Get new");
		phone.waitFor("New Contents");
		phone.command("More");
		enter(contents.url + "solo.jmm");
		list = (List) phone.waitFor("My Contents");
		for (int i = 0; i < 100 && list.size() == 0; i++) {
			Thread.sleep(50);
		}
		update(list, "solo");
	}

	/** Serves a new version of the first content listed, updates it and waits until its store holds the new version. */
	private void update(List list, String name) throws Exception {
		// The new version differs only in its text, "Updated", which the loop below looks for in
		// the stored actions table.
		contents.put(name + ".jmm", Contents.jmm(new String[][] {{"", "v1", "0", "x"}},
				new String[][] {{"Text", "t1", "LinePaint:000000", "Updated"}},
				new String[][] {{"t1", "10,10,150,30,1"}}, new String[][] {{"seq", "0:indefinite:1", "root", ""}}));
		list.setSelectedIndex(0, true);
		phone.command("Update");
		boolean updated = false;
		// Polls up to 100 times, 50 ms apart, since the store is rewritten in the background.
		for (int i = 0; i < 100 && !(updated = text(name + "_RS").contains("Updated")); i++) {
			Thread.sleep(50);
		}
		assertTrue(updated);
		phone.waitFor("My Contents");
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		serveIndex();
		open(contents.url + "index.ijm");
		phone.waitFor("New Contents");
		byte[] demo = Files.readAllBytes(new File(contents.folder, "demo.jmm").toPath());
		// Padding demo by 100 KB at 100 ms per KB would take over 10 seconds to serve. Cancelling
		// after 300 ms and finishing within 5 seconds shows the download really stopped.
		contents.put("demo.jmm", Arrays.copyOf(demo, demo.length + 100 * 1024));
		contents.delay = 100;
		long start = System.currentTimeMillis();
		phone.select("demo");
		phone.waitFor("Loading...");
		Thread.sleep(300);
		phone.command("Cancel");
		assertEquals("Cannot get data from connection. Review your URL: " + contents.url + "demo.jmm", alert());
		phone.waitFor("New Contents");
		phone.command("Back");
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertArrayEquals(new String[0], Phone.entries(phone.waitFor("My Contents")));
	}
}
