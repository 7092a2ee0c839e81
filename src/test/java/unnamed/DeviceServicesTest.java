package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PlayerTest.rows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** Contents that use the phone's services: text messages, location, media and plug-in scenes. */
public class DeviceServicesTest {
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

	private GameCanvas play(String name, String[][] variables, String[][] actions, String[][] layers, String[][] timeline) throws Exception {
		contents.put(name + ".jmm", Contents.jmm(variables, actions, layers, timeline));
		phone.download(contents.url + name + ".jmm");
		return canvas = (GameCanvas) phone.play(name);
	}

	/** Polls until the file holds the given number of lines, and returns them sorted. */
	private static String lines(File file, int count) throws Exception {
		String[] lines = {};
		for (int i = 0; i < 100 && lines.length < count; i++) {
			Thread.sleep(50);
			lines = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n") : lines;
		}
		Arrays.sort(lines);
		return Arrays.asList(lines).toString();
	}

	@Test
	public void textMessagesAreSentWithTheirNumberAndText() throws Exception {
		File out = File.createTempFile("sms", ".txt");
		out.delete();
		System.setProperty("jmmobile.sms.out", out.getPath());
		try {
			play("sms", rows("|name|0|Ann", "|n|1|42"), rows("Rectangle|r|FillPaint:FF0000"), rows("r|0,0,10,10,1"),
					rows("par|0:indefinite:1|root|", "r|0:indefinite:1|a|root",
							"|300:50:1|s|root|2&2:200$555{$n}>>Hi {$name}, see you&av556>>second"));
			// two messages of one list go out each with its own number and text
			assertEquals("[sms://55542\tHi Ann, see you, sms://556\tsecond]", lines(out, 2));
		} finally {
			System.clearProperty("jmmobile.sms.out");
			out.delete();
		}
	}

	/** Polls until the text actor shows the expected lines. */
	private String shown(String actor, String expected) throws Exception {
		String text = null;
		for (int i = 0; i < 60 && !expected.equals(text); i++) {
			text = PlayerTest.text(canvas, actor);
			Thread.sleep(100);
		}
		return text;
	}

	@Test
	public void locationVariablesFollowTheFixes() throws Exception {
		String[][] actions = rows("Text|T|LinePaint:000000|{$SysLastGPS.L};{$SysLastGPS.G};{$SysLastGPS.Speed};{$SysLastGPS.Course}");
		String[][] timeline = rows("par|0:indefinite:1|root|", "T|0:indefinite:1|a|root");
		System.setProperty("microedition.location.version", "1.0");
		System.setProperty("jmmobile.location", "40.5,-3.25,650,2.5,90");
		try {
			play("gps", rows("|v|0|"), actions, rows("T|0,0,176,20,1"), timeline);
			assertEquals("[-3.25;40.5;2.5;90.0]", shown("T", "[-3.25;40.5;2.5;90.0]"));
			System.setProperty("jmmobile.location", "41.0,2.0,10,0,180");
			assertEquals("[2.0;41.0;0.0;180.0]", shown("T", "[2.0;41.0;0.0;180.0]"));
			phone.press(Phone.LEFT_SOFT);
			phone.press(Phone.FIRE);

			System.clearProperty("jmmobile.location");
			// the text starts once the canvas is shown: MicroEmulator shows an alert at once but a canvas later
			play("nogps", rows("|v|0|"), actions, rows("T|0,0,176,20,1"), rows("par|0:indefinite:1|root|", "T|500:indefinite:1|a|root"));
			assertEquals("Sorry!  This device doesn't support the Java Location API JSR-179.",
					((Alert) phone.waitFor("Location API Error")).getString());
		} finally {
			System.clearProperty("microedition.location.version");
			System.clearProperty("jmmobile.location");
		}
	}
}
