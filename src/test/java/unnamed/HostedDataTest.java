package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PlayerTest.rows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** Hosted XML, HTTP requests from a content and documents opened from a content. */
public class HostedDataTest {
	private Contents contents;
	private Phone phone;
	private GameCanvas canvas;

	@Before
	public void start() throws Exception {
		contents = new Contents();
		phone = Phone.start(false);
	}

	@After
	public void stop() {
		contents.stop();
	}

	private void play(String name, byte[] document) throws Exception {
		contents.put(name + ".jmm", document);
		phone.download(contents.url + name + ".jmm");
		canvas = (GameCanvas) phone.play(name);
	}

	/** A document of texts T0, T1, ... shown from 0 ms (or from "begin@"), extra timeline rows and scene tables. */
	private static byte[] texts(String[][] variables, String[] actors, String[] texts, String[] timeline, byte[]... scenes) throws Exception {
		String[] actions = new String[actors.length + texts.length], layers = new String[texts.length];
		String[] times = new String[texts.length + timeline.length + 1];
		System.arraycopy(actors, 0, actions, 0, actors.length);
		times[0] = "par|0:indefinite:1|root|";
		for (int i = 0; i < texts.length; i++) {
			String[] text = texts[i].matches("\\d+@.*") ? texts[i].split("@", 2) : new String[] {"0", texts[i]};
			actions[actors.length + i] = "Text|T" + i + "|LinePaint:000000|" + text[1];
			layers[i] = "T" + i + "|0," + (i * 20) + ",176,20,1";
			times[i + 1] = "T" + i + "|" + text[0] + ":indefinite:1|n" + i + "|root";
		}
		System.arraycopy(timeline, 0, times, texts.length + 1, timeline.length);
		byte[][] tables = new byte[4 + scenes.length][];
		tables[0] = Contents.table("_V", "_V_I", variables);
		tables[1] = Contents.table("_C", "_C_I", rows(actions));
		tables[2] = Contents.table("_S", "_S_I", rows(layers));
		tables[3] = Contents.table("_T", "_T_I", rows(times));
		System.arraycopy(scenes, 0, tables, 4, scenes.length);
		return Contents.jmm(176, 220, 0, 0xFFFFFF, "", tables);
	}

	/** Waits until the text actor shows the expected lines and returns what it shows. */
	private String text(String actor, String expected) throws Exception {
		Field lines = TextItem.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String shown = null;
		for (int i = 0; i < 150 && !expected.equals(shown); i++) {
			Object player = canvas.app.findExecAction(actor).player;
			Object value = player == null ? null : lines.get(player);
			shown = value == null ? null : value.toString();
			Thread.sleep(20);
		}
		return shown;
	}

	@Test
	public void hostedXmlIsQueriedWrittenAndFreed() throws Exception {
		contents.put("Res/stored.xml", "<d v='stored'/>".getBytes());
		contents.put("Res/remote.xml", "<d>res path</d>".getBytes());
		contents.put("feed.xml", "<d>http</d>".getBytes());
		play("xml", texts(rows("|k|0|b", "|f|0|remote.xml", "|x|0|<v>variable</v>"),
				new String[] {"XmlData|inline|content:<r><i n='a'>one</i><i n='b'>two</i><e/></r>;memoryManager:free",
						"XmlData|stored|FileName:Res/stored.xml", "XmlData|res|FileName:Res/{$f}",
						"XmlData|web|FileName:" + contents.url + "feed.xml", "XmlData|var|FileName:Res/$x"},
				new String[] {"{$XPath:/r/i[1]};{$XPath:/r/i[@n='$k']/@n};count(//i);count(document(inline)/r/i[@n='a'])",
						"{$XPath:document(stored)/d/@v};{$XPath:document(res)/d};{$XPath:document(web)/d};{$XPath:document(var)/v}",
						"{$XPath:/r/e}", "1500@{$XPath:/r/i[1]}{$XPath:/r/e}"},
				new String[] {"|600:50:1|w|root|6&6:200$document(inline)/r/i[1]>>1%uno&avdocument(inline)/r/e>>0%new",
						"par|0:1200:1|sc|root"}, Contents.table("_T", "_T_I", rows("sc", "|0:indefinite:1|s|sc"))));
		assertEquals("[one;b;2;1]", text("T0", "[one;b;2;1]"));
		assertEquals("[stored;res path;http;variable]", text("T1", "[stored;res path;http;variable]"));
		// written at 600 ms; the scene ends at 1200 ms and frees the parsed document, so it is parsed again
		assertEquals("[uno;b;2;1]", text("T0", "[uno;b;2;1]"));
		assertEquals("[new]", text("T2", "[new]"));
		assertEquals("[one]", text("T3", "[one]"));
	}

	@Test
	public void httpRequestsFillVariablesAndNodesAndSetTheStatus() throws Exception {
		String[] posted = new String[1];
		contents.server.createContext("/post", exchange -> {
			posted[0] = new DataInputStream(exchange.getRequestBody()).readUTF();
			exchange.sendResponseHeaders(200, 4);
			new DataOutputStream(exchange.getResponseBody()).writeInt(7);
			exchange.close();
		});
		contents.put("text.txt", " got it \n".getBytes());
		contents.put("number.txt", "42".getBytes());
		String get = "15&15&15:200$" + contents.url + "text.txt#VarName:t&av" + contents.url + "number.txt#VarName:n&av"
				+ contents.url + "text.txt#VarName:document(doc)/d/x";
		play("http", texts(rows("|t|0|", "|n|1|0", "|b|0|hello"), new String[] {"XmlData|doc|content:<d><x/></d>"},
				new String[] {"{$t};{$n};{$XPath:/d/x}", "{$SysHttpCnxStatus}"},
				new String[] {"|300:50:1|g|root|" + get, "|1000:50:1|p|root|14:200$" + contents.url + "post#BODY:b",
						"|1600:50:1|m|root|15:200$" + contents.url + "missing.txt#VarName:t"}));
		assertEquals("[got it;42;got it]", text("T0", "[got it;42;got it]"));
		assertEquals("[200]", text("T1", "[200]"));
		assertEquals("[7]", text("T1", "[7]"));
		assertEquals("hello", posted[0]);
		assertEquals("[404]", text("T1", "[404]"));
	}
}
