package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayerTest.rows;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** Hosted XML, HTTP requests from a content and documents opened from a content. */
public class HostedDataTest extends ContentTest {
	/** A document of texts T0, T1, ... shown from 0 ms (or from "begin@"), extra timeline rows and scene tables. */
	private static byte[] texts(String[][] variables, String[] actors, String[] texts, String[] timeline, byte[]... scenes) throws Exception {
		// One action per actor and per text, actors first, so text Ti is action actors.length + i.
		String[] actions = new String[actors.length + texts.length], layers = new String[texts.length];
		// One slot more than the rows copied in, for the root "par" row at index 0.
		String[] times = new String[texts.length + timeline.length + 1];
		System.arraycopy(actors, 0, actions, 0, actors.length);
		times[0] = "par|0:indefinite:1|root|";
		for (int i = 0; i < texts.length; i++) {
			// "1500@text" begins at 1500 ms, and the split limit of 2 keeps any later "@" in the
			// text; anything else begins at 0.
			String[] text = texts[i].matches("\\d+@.*") ? texts[i].split("@", 2) : new String[] {"0", texts[i]};
			actions[actors.length + i] = "Text|T" + i + "|LinePaint:000000|" + text[1];
			// Each text gets one 20-row band, 176 wide: T0 at y 0, T1 at y 20, T2 at y 40.
			layers[i] = "T" + i + "|0," + (i * 20) + ",176,20,1";
			times[i + 1] = "T" + i + "|" + text[0] + ":indefinite:1|n" + i + "|root";
		}
		// Extra timeline rows follow the text rows, so they can hang under root like the texts do.
		System.arraycopy(timeline, 0, times, texts.length + 1, timeline.length);
		byte[][] tables = new byte[4 + scenes.length][];
		tables[0] = Contents.table("_V", "_V_I", variables);
		tables[1] = Contents.table("_C", "_C_I", rows(actions));
		tables[2] = Contents.table("_S", "_S_I", rows(layers));
		tables[3] = Contents.table("_T", "_T_I", rows(times));
		// Scene tables go after the four fixed tables, in the order given.
		System.arraycopy(scenes, 0, tables, 4, scenes.length);
		return Contents.jmm(176, 220, 0, 0xFFFFFF, "", tables);
	}

	@Test
	public void hostedXmlIsQueriedWrittenAndFreed() throws Exception {
		contents.put("Res/stored.xml", "<d v='stored'/>".getBytes());
		contents.put("Res/remote.xml", "<d>res path</d>".getBytes());
		contents.put("feed.xml", "<d>http</d>".getBytes());
		// T4 holds an unclosed predicate, and the later checks still pass, so a bad path must not
		// stop the document playing.
		play("xml", texts(rows("|k|0|b", "|f|0|remote.xml", "|x|0|<v>variable</v>"),
				new String[] {"XmlData|inline|content:<r><i n='a'>one</i><i n='b'>two</i><e/></r>;memoryManager:free",
						"XmlData|stored|FileName:Res/stored.xml", "XmlData|res|FileName:Res/{$f}",
						"XmlData|web|FileName:" + contents.url + "feed.xml", "XmlData|var|FileName:Res/$x"},
				new String[] {"{$XPath:/r/i[1]};{$XPath:/r/i[@n='$k']/@n};count(//i);count(document(inline)/r/i[@n='a'])",
						"{$XPath:document(stored)/d/@v};{$XPath:document(res)/d};{$XPath:document(web)/d};{$XPath:document(var)/v}",
						"{$XPath:/r/e}", "1500@{$XPath:/r/i[1]}{$XPath:/r/e}", "{$XPath:/r/i[}"},
				new String[] {"|600:50:1|w|root|6&6:200$document(inline)/r/i[1]>>1%uno&avdocument(inline)/r/e>>0%new",
						"par|0:1200:1|sc|root"}, Contents.table("_T", "_T_I", rows("sc", "|0:indefinite:1|s|sc"))));
		// /r/i[1] is "one", $k becomes b so the predicate matches @n='b', there are two i elements
		// and one is named a.
		assertEquals("[one;b;2;1]", text("T0", "[one;b;2;1]"));
		// Res/{$f} becomes Res/remote.xml, and "web" is fetched from the test server.
		assertEquals("[stored;res path;http;variable]", text("T1", "[stored;res path;http;variable]"));
		// written at 600 ms, after the bad path of T4; the scene ends at 1200 ms and frees the parsed document, so it is parsed again
		assertEquals("[uno;b;2;1]", text("T0", "[uno;b;2;1]"));
		// /r/e is empty at first and reads "new" once the 600 ms row has written it.
		assertEquals("[new]", text("T2", "[new]"));
		// T3 begins at 1500 ms, after the scene's end at 1200 ms freed the document, so it reads
		// the original "one" and an empty /r/e.
		assertEquals("[one]", text("T3", "[one]"));
	}

	@Test
	public void expressionsSubstitutionsAndPathsGiveTheirValues() throws Exception {
		// sub-string(1,9,...) of "abc" gives "bc" and sub-string(5,9,...) an empty value, as
		// checked below.
		play("expr", texts(rows("|t|0|abc", "|s|0|pizza", "|l|0|lemon", "|p|0|individual", "|e|0|", "|a|1|1 and 2", "|b|1|$s=pizza",
				"|c|1|1=1 and $l=lemon", "|d|1|$p=individual", "|f|1|$e=''"),
				new String[] {"XmlData|x|content:<r>a<i n='one'>x</i>b<p:i>y</p:i></r>"},
				new String[] {"{$a};{$b};{$c};{$d};{$f}", "sub-string(1,9,{$t});sub-string(5,9,{$t})",
						"{$XPath:/r};{$XPath:/r/p:i};{$XPath:/r/i[substring(@n,2,5)='ne']}", "{$t} {$t"}, new String[0]));
		// numeric variables hold their values: "and" of 1 and 2, words ending in a or n, a word holding "div", an empty value
		assertEquals("[1;1;1;1;1]", text("T0", "[1;1;1;1;1]"));
		// sub-string clamped to the value
		assertEquals("[bc;]", text("T1", "[bc;]"));
		// an element's own text, a prefixed element, substring( ) past the end in a predicate
		assertEquals("[ab;y;x]", text("T2", "[ab;y;x]"));
		// an unclosed "{$" is left as written
		assertEquals("[abc {$t]", text("T3", "[abc {$t]"));
	}

	/** As MicroEmulator loads the MIDlet jar, from the built classes alone: XML from a server is parsed and shown on the screen. */
	@Test
	public void theMidletsOwnClassesShowHostedXmlOnTheScreen() throws Exception {
		// The strict class loader takes the MIDlet classes from target/classes only, so the path
		// from download to screen runs on the built classes alone.
		phone = Phone.start(false, "--appclassloader", "strict", "--appclasspath", new File("target/classes").getAbsolutePath());
		contents.put("feed.xml", "<d>from http</d>".getBytes());
		// T0 shows the XPath value and T1 the literal it should equal, so when it works the two
		// bands paint the same pixels.
		contents.put("own.jmm", texts(rows("|v|0|"), new String[] {"XmlData|web|FileName:" + contents.url + "feed.xml"},
				new String[] {"{$XPath:/d}", "from http"}, new String[0]));
		phone.download(contents.url + "own.jmm");
		phone.play("own");
		// the last frame painted shows the value (T0, rows 0-19) as the same text written out (T1, rows 20-39)
		String value = null, written = null;
		// Up to 100 polls 30 ms apart, about 3 s, stopping once both bands match.
		for (int i = 0; i < 100 && (written == null || !written.equals(value)); i++) {
			Thread.sleep(30);
			// This is the emulator's own display image, so it holds what was last painted rather
			// than a fresh render.
			BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
			value = InteractionTest.rows(screen, 0, 20);
			written = InteractionTest.rows(screen, 20, 40);
		}
		// Two blank bands would also be equal; a '#' proves text was drawn.
		assertTrue(written.indexOf('#') != -1);
		assertEquals(written, value);
	}

	@Test
	public void httpRequestsFillVariablesAndNodesAndSetTheStatus() throws Exception {
		// A one-element array lets the handler lambda hand the body back.
		String[] posted = new String[1];
		contents.server.createContext("/post", exchange -> {
			// readUTF expects a two-byte length before the bytes, so the posted body of b must
			// come in that form to read "hello".
			posted[0] = new DataInputStream(exchange.getRequestBody()).readUTF();
			// Length 4 matches the single int written below.
			exchange.sendResponseHeaders(200, 4);
			new DataOutputStream(exchange.getResponseBody()).writeInt(7);
			exchange.close();
		});
		// The spaces and newline around the text are gone in the expected values.
		contents.put("text.txt", " got it \n".getBytes());
		contents.put("number.txt", "42".getBytes());
		// Three GETs in one directive: the text into t, the number into n, and the text into the
		// node /d/x of doc.
		String get = "15&15&15:200$" + contents.url + "text.txt#VarName:t&av" + contents.url + "number.txt#VarName:n&av"
				+ contents.url + "text.txt#VarName:document(doc)/d/x";
		// The rows begin at 300, 1000 and 1600 ms, so the status reads 200, then 7, then 404, in
		// that order.
		play("http", texts(rows("|t|0|", "|n|1|0", "|b|0|hello"), new String[] {"XmlData|doc|content:<d><x/></d>"},
				new String[] {"{$t};{$n};{$XPath:/d/x}", "{$SysHttpCnxStatus}"},
				new String[] {"|300:50:1|g|root|" + get, "|1000:50:1|p|root|14:200$" + contents.url + "post#BODY:b",
						"|1600:50:1|m|root|15:200$" + contents.url + "missing.txt#VarName:t"}));
		assertEquals("[got it;42;got it]", text("T0", "[got it;42;got it]"));
		assertEquals("[200]", text("T1", "[200]"));
		// After the post the status is 7, the int in the reply body, not the HTTP code.
		assertEquals("[7]", text("T1", "[7]"));
		assertEquals("hello", posted[0]);
		// missing.txt is never put, so that request gets 404.
		assertEquals("[404]", text("T1", "[404]"));
	}

	/** A document showing its name (from its hosted XML) in T0 and a picture, with directives bound to keys. */
	private byte[] page(String name, int rgb, String... keys) throws Exception {
		// The picture layer is 20 by 20 at (0, 100), so picture() samples (10, 110) inside it.
		contents.put("Res/" + name + ".png", Contents.png(20, 20, rgb));
		String[] timeline = new String[keys.length + 3];
		System.arraycopy(new String[] {"par|0:indefinite:1|root|", "T0|0:indefinite:1|t|root", "i|0:indefinite:1|im|root"}, 0, timeline, 0, 3);
		System.arraycopy(keys, 0, timeline, 3, keys.length);
		return Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", rows("XmlData|x|content:<p>" + name + "</p>", "Text|T0|LinePaint:000000|{$XPath:/p}",
						"Image|i|FileName:Res/" + name + ".png")),
				Contents.table("_S", "_S_I", rows("T0|0,0,176,20,1", "i|0,100,20,20,1")), Contents.table("_T", "_T_I", rows(timeline)));
	}

	@Test
	public void openedDocumentsPlayAndTheHistoryReturns() throws Exception {
		Vector<String> requests = new Vector<String>();
		// Collects the emulator's messages; the LEFT key below raises two, one per platform
		// request.
		Message.addListener((level, title, text, thrown) -> requests.add(text));
		contents.server.createContext("/missing.jmm", exchange -> {
			try {
				Thread.sleep(300); // a slow "not found", long enough to see the form
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// As the presses below show, 8:5 runs on RIGHT and 8:6 on DOWN; in the first document 8:1
		// runs on UP and 8&1:2 on LEFT.
		contents.put("second.jmm", page("second", 0x00FF00, "|0:indefinite:1|k|root|8:5$" + contents.url + "third.jmm",
				"|0:indefinite:1|m|root|8:6$" + contents.url + "missing.jmm"));
		contents.put("third.jmm", page("third", 0x0000FF));
		contents.put("slow.jmm", page("slow", 0xFFFF00));
		play("first", page("first", 0xFF0000, "|0:indefinite:1|k|root|8:5$" + contents.url + "second.jmm",
				"|0:indefinite:1|l|root|8&1:2$http://example.com/page.html&av555", "|0:indefinite:1|c|root|8:1$" + contents.url + "slow.jmm",
				"|0:indefinite:1|m|root|8:6$" + contents.url + "missing.jmm"));
		assertEquals("[first]", text("T0", "[first]"));
		picture(0xFF0000);

		// Slows the download so the "Go to" form and its gauge can be seen; it is reset once the
		// gauge moves.
		contents.delay = 300;
		phone.press(Phone.RIGHT);
		Form form = (Form) phone.waitFor("Go to");
		assertEquals("Cancel", phone.commands()[0]);
		assertEquals(contents.url + "second.jmm", ((StringItem) form.get(0)).getText());
		Gauge gauge = (Gauge) form.get(1);
		// Up to 100 polls 20 ms apart for the gauge to leave 0.
		for (int i = 0; i < 100 && gauge.getValue() == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(gauge.getValue() > 0);
		contents.delay = 0;
		assertEquals("[second]", text("T0", "[second]"));
		picture(0x00FF00);
		// an address that isn't found: the form closes on the document as it was
		goTo(Phone.DOWN, false);
		assertEquals("[second]", text("T0", "[second]"));
		picture(0x00FF00);
		goTo(Phone.RIGHT, false);
		assertEquals("[third]", text("T0", "[third]"));
		picture(0x0000FF);

		// the menu holds Exit and Previous: back to the second document, then to the first
		for (String shown : new String[] {"[second]", "[first]"}) {
			// The left soft key opens the menu, DOWN picks Previous and FIRE runs it.
			phone.press(Phone.LEFT_SOFT);
			phone.press(Phone.DOWN);
			phone.press(Phone.FIRE);
			assertEquals(shown, text("T0", shown));
		}
		picture(0xFF0000);

		// UP opens slow.jmm, and the cancel keeps the first document.
		goTo(Phone.UP, true);
		assertEquals("[first]", text("T0", "[first]"));
		goTo(Phone.DOWN, false);
		assertEquals("[first]", text("T0", "[first]"));
		picture(0xFF0000);

		// The LEFT directive makes two platform requests: the page address, and 555 as tel:555.
		phone.press(Phone.LEFT);
		for (int i = 0; i < 100 && requests.size() < 2; i++) {
			Thread.sleep(20);
		}
		// A TreeSet sorts and merges the texts, so the order the requests arrive in doesn't
		// matter.
		assertEquals("[http://example.com/page.html, tel:555]", new TreeSet<String>(requests).toString().replace("MIDlet requests that the device handle the following URL: ", ""));
		// the history is back at the first document: the menu holds Exit alone
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("My Contents");
	}

	/** Opens an address with the key, cancels if asked, and waits until the "Go to" form has closed. */
	private void goTo(int key, boolean cancel) throws Exception {
		// 2000 ms keeps the download running when Cancel is pressed.
		contents.delay = cancel ? 2000 : 300; // long enough to see the form
		phone.press(key);
		phone.waitFor("Go to");
		// Reset once the form shows, so later loads are not slowed.
		contents.delay = 0;
		if (cancel) {
			phone.command("Cancel");
		}
		// Up to 200 polls 20 ms apart, about 4 s, for the canvas to return.
		for (int i = 0; i < 200 && phone.current() != canvas; i++) {
			Thread.sleep(20);
		}
		assertTrue(phone.current() == canvas);
	}

	/** Waits until the picture shows the colour. */
	private void picture(int rgb) throws Exception {
		int shown = 0;
		for (int i = 0; i < 100 && shown != rgb; i++) {
			Thread.sleep(30);
			// The mask drops the alpha byte so only the colour is compared.
			shown = Screens.render(canvas).getRGB(10, 110) & 0xFFFFFF;
		}
		assertEquals(rgb, shown);
	}
}
