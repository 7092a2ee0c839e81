/*
 * Plays generated JMM documents from the local content server and checks how they use phone
 * services: text messages written to a file named by a system property, location fixes taken from
 * a property, audio and video rows, and a plug-in scene that edits variables and moves between
 * scenes. Each test sets its properties before play and clears them in finally, so later tests in
 * the same JVM see none. SoundCard is a silent Java Sound mixer whose clips report STOP after
 * their length, and au and wav build short sound files in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayerTest.rows;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;
import tellazo.mobile.plugin.JMMPluginScene;
import tellazo.mobile.plugin.JMMPluginSceneMgr;

/** Contents that use the phone's services: text messages, location, media and plug-in scenes. */
public class DeviceServicesTest extends ContentTest {
	/**
	 * Wraps the four tables into a document with Contents.jmm's defaults; the inherited play also
	 * sets canvas.
	 */
	private GameCanvas play(String name, String[][] variables, String[][] actions, String[][] layers, String[][] timeline) throws Exception {
		return play(name, Contents.jmm(variables, actions, layers, timeline));
	}

	/** Polls until the file holds the given number of lines, and returns them sorted. */
	private static String lines(File file, int count) throws Exception {
		// Starts empty so a missing file counts as zero lines; sorting makes the result
		// independent of the order the messages were written in.
		String[] lines = {};
		// Gives up after about 5 s (100 × 50 ms) and returns what was read, so a failing assertion
		// shows the partial list.
		for (int i = 0; i < 100 && lines.length < count; i++) {
			Thread.sleep(50);
			lines = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n") : lines;
		}
		Arrays.sort(lines);
		return Arrays.asList(lines).toString();
	}

	@Test
	public void textMessagesAreSentWithTheirNumberAndText() throws Exception {
		// Only the path is used: deleting the file at once means lines() sees no file until a
		// message is written.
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
			// Cleared in finally so a failing assertion does not leave the output path set for
			// later tests.
			System.clearProperty("jmmobile.sms.out");
			out.delete();
		}
	}

	/** Polls until the text actor shows the expected lines. */
	private String shown(String actor, String expected) throws Exception {
		// Up to 60 polls of 100 ms; the last text is returned even when it never matched, so
		// assertEquals can report it.
		String text = null;
		for (int i = 0; i < 60 && !expected.equals(text); i++) {
			text = Screens.text(canvas, actor);
			Thread.sleep(100);
		}
		return text;
	}

	@Test
	public void locationVariablesFollowTheFixes() throws Exception {
		String[][] actions = rows("Text|T|LinePaint:000000|{$SysLastGPS.L};{$SysLastGPS.G};{$SysLastGPS.Speed};{$SysLastGPS.Course}");
		String[][] timeline = rows("par|0:indefinite:1|root|", "T|0:indefinite:1|a|root");
		System.setProperty("microedition.location.version", "1.0");
		// From 40.5,-3.25,650,2.5,90 the text expects -3.25;40.5;2.5;90.0, so the third value is
		// never shown.
		System.setProperty("jmmobile.location", "40.5,-3.25,650,2.5,90");
		try {
			play("gps", rows("|v|0|"), actions, rows("T|0,0,176,20,1"), timeline);
			assertEquals("[-3.25;40.5;2.5;90.0]", shown("T", "[-3.25;40.5;2.5;90.0]"));
			// Changing the property while the content plays must change the shown values, so each
			// new fix is picked up.
			System.setProperty("jmmobile.location", "41.0,2.0,10,0,180");
			assertEquals("[2.0;41.0;0.0;180.0]", shown("T", "[2.0;41.0;0.0;180.0]"));
			// These keys are expected to lead back to My Contents, which the next play waits for.
			phone.press(Phone.LEFT_SOFT);
			phone.press(Phone.FIRE);

			System.clearProperty("jmmobile.location");
			// the text starts once the canvas is shown: MicroEmulator shows an alert at once but a canvas later
			play("nogps", rows("|v|0|"), actions, rows("T|0,0,176,20,1"), rows("par|0:indefinite:1|root|", "T|500:indefinite:1|a|root"));
			// Without a fix property the location service is expected to fail with this exact
			// alert text.
			assertEquals("Sorry!  This device doesn't support the Java Location API JSR-179.",
					((Alert) phone.waitFor("Location API Error")).getString());
		} finally {
			System.clearProperty("microedition.location.version");
			System.clearProperty("jmmobile.location");
		}
	}

	/** A sound card that plays in silence, for machines without one: Java Sound finds it as a provider. */
	public static class SoundCard extends MixerProvider implements InvocationHandler {
		private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "plays nothing", "1") {};
		/**
		 * Each proxy, mixer or clip, has its own SoundCard, so these listeners and the fields
		 * below belong to one line.
		 */
		private final Vector<LineListener> listeners = new Vector<LineListener>();
		/**
		 * The opened stream's length in milliseconds, set by open and used when start is called.
		 */
		private long ms;
		/**
		 * Makes STOP fire only once per line, even if start is called again.
		 */
		private boolean started;

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {INFO};
		}

		public Mixer getMixer(Mixer.Info info) {
			// The mixer is a dynamic proxy backed by a fresh SoundCard, so invoke answers the
			// Mixer methods.
			return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class}, new SoundCard());
		}

		public Object invoke(Object line, Method m, Object[] a) throws Exception {
			String name = m.getName();
			if (name.equals("isLineSupported")) {
				// Only Clip lines are claimed as supported.
				return ((Line.Info) a[0]).getLineClass() == Clip.class;
			} else if (name.equals("getLine")) {
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Clip.class}, new SoundCard());
			} else if (name.equals("getMixerInfo")) {
				return INFO;
			} else if (name.equals("getMaxLines")) {
				return AudioSystem.NOT_SPECIFIED;
			} else if (name.equals("open") && a != null && a.length == 1) {
				AudioInputStream in = (AudioInputStream) a[0];
				// Frames divided by frame rate: a 600 ms file from wav has 4800 frames at 8000 per
				// second, giving 600.
				ms = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
			} else if (name.equals("addLineListener")) {
				listeners.add((LineListener) a[0]);
			} else if (name.equals("start") && !started) {
				started = true;
				// Imitates playback by sleeping for the clip's length and then telling every
				// listener the line stopped.
				new Thread(() -> {
					try {
						Thread.sleep(ms);
					} catch (InterruptedException e) {
					}
					for (LineListener l : listeners) {
						l.update(new LineEvent((Line) line, LineEvent.Type.STOP, 0));
					}
				}).start();
			}
			// Any call not handled above, and any handled call that falls through, gets a neutral
			// value by return type: false, zero, an empty array, or null.
			Class<?> type = m.getReturnType();
			return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : type == float.class ? 0f
					: type.isArray() ? Array.newInstance(type.getComponentType(), 0) : null;
		}
	}

	/** An AU file: 8 kHz, 8-bit mono PCM of the given length. */
	static byte[] au(int ms) throws Exception {
		// 24 header bytes plus one byte per sample at 8 samples per ms, so 600 ms gives 4824
		// bytes.
		ByteBuffer b = ByteBuffer.allocate(24 + ms * 8);
		// Big-endian fields, ByteBuffer's default: a magic number, data offset 24, data size,
		// encoding 2, rate 8000, one channel; the samples stay zero.
		b.putInt(0x2e736e64).putInt(24).putInt(ms * 8).putInt(2).putInt(8000).putInt(1);
		return b.array();
	}

	/** A WAV file: 8 kHz, 8-bit mono PCM of the given length. */
	static byte[] wav(int ms) throws Exception {
		int n = ms * 8;
		// A 44-byte header, little-endian as RIFF requires.
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// A RIFF size of 36 + n, a 16-byte format chunk for one PCM channel at 8000 samples and
		// 8000 bytes per second, block align 1, 8 bits, then a data chunk of n bytes.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) {
			// Unsigned 8-bit samples centred on 128 with amplitude 100; the sine repeats about
			// every 25 samples.
			b.put((byte) (128 + 100 * Math.sin(i / 4.0)));
		}
		return b.array();
	}

	@Test
	public void audioIntervalsLastUntilTheMediaEndsAndVideoRowsGetAVideoScreen() throws Exception {
		contents.put("Res/beep.wav", wav(600));
		contents.put("Res/clip.3gp", new byte[100]);
		// Written beside the test classes for the resource:/beep.au file name, and deleted in
		// finally.
		File au = new File("target/test-classes/beep.au");
		Files.write(au.toPath(), au(600));
		try {
			long start = System.currentTimeMillis();
			play("media", rows("|v|0|"), rows("Audio|wav|FileName:Res/beep.wav", "Audio|au|FileName:resource:/beep.au",
					"Rectangle|r|FillPaint:FF0000;LinePaint:FF0000", "Video|vid|FileName:Res/clip.3gp"),
					rows("r|0,0,20,20,1", "vid|20,20,80,60,1"), rows("par|0:indefinite:1|root|", "seq|0:indefinite:1|s|root",
							"wav|0:indefinite:1|a|s", "au|0:indefinite:1|b|s", "r|0:indefinite:1|c|s", "vid|0:indefinite:1|d|root"));
			// the rectangle follows the two sounds in the seq
			while (System.currentTimeMillis() - start < 5000 && (Screens.render(canvas).getRGB(10, 10) & 0xFFFFFF) != 0xFF0000) {
				Thread.sleep(20);
			}
			long took = System.currentTimeMillis() - start;
			// The two 600 ms sounds play one after the other before the rectangle shows, so at
			// least 1200 ms must pass.
			assertTrue("the sounds took " + took + " ms", took >= 1200 && took < 5000);
			// nothing plays video here: the row gets its video player, started and waiting for its media
			Screen video = canvas.app.findExecAction("vid").player;
			assertTrue(video instanceof VideoScreen && video.isRunning() && video.isModal());
		} finally {
			au.delete();
		}
	}

	/** A content author's plug-in: logs its life; when started, appends the number n to the text variable name and sets n to 7. */
	public static class Plugin implements JMMPluginScene {
		/**
		 * Static so the test can read what the instance created by the content logged; the test
		 * empties it first.
		 */
		static final StringBuffer log = new StringBuffer();
		/**
		 * Kept so the test can change scenes as the plug-in itself would.
		 */
		static JMMPluginSceneMgr mgr;

		public void setJMMPluginMgr(JMMPluginSceneMgr mgr) {
			Plugin.mgr = mgr;
			log.append("set ");
		}

		public void setArgs(String args) {
			log.append(args + " ");
		}

		public void startJMMPlg() {
			log.append("start ");
			// With name Ann and n 5 this sets name to Ann5; n then becomes 7, so the text shows
			// Ann5;7.
			mgr.setStrPropertyValue("name", mgr.getStrPropertyValue("name") + mgr.getIntPropertyValue("n"), 1);
			mgr.setIntPropertyValue("n", 7, 12);
		}

		public void unreleaseJMMPlg() {
			log.append("reset ");
		}

		public void closeJMMPlg() {
			log.append("close");
		}
	}

	/** Polls until the pixel has the colour. */
	private boolean shows(int x, int y, int rgb) throws Exception {
		for (int i = 0; i < 100 && (Screens.render(canvas).getRGB(x, y) & 0xFFFFFF) != rgb; i++) {
			Thread.sleep(20);
		}
		return (Screens.render(canvas).getRGB(x, y) & 0xFFFFFF) == rgb;
	}

	@Test
	public void pluginScenesLiveWithTheirSceneAndNavigate() throws Exception {
		Plugin.log.setLength(0);
		// Scene x is an excl holding scene other and a PGSCENE row naming this Plugin class with
		// argument hello; the second _T table fills other with the green rectangle and a row
		// referring to plg.
		contents.put("plugin.jmm", Contents.jmm(176, 208, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|name|0|Ann", "|n|1|5")),
				Contents.table("_C", "_C_I", rows("Rectangle|g|FillPaint:00FF00;LinePaint:00FF00", "Text|T|LinePaint:000000|{$name};{$n}")),
				Contents.table("_S", "_S_I", rows("g|0,0,20,20,1", "T|0,40,176,20,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "T|0:indefinite:1|t|root", "excl|0:indefinite:1|x|root",
						"par|0:indefinite:1|other|x", "PGSCENE_p|indefinite:indefinite:1|plg|x|unnamed.DeviceServicesTest$Plugin?hello")),
				Contents.table("_T", "_T_I", rows("other", "g|0:indefinite:1|a|other", "|0:indefinite:1|k|other|0:8$plg"))));
		phone.download(contents.url + "plugin.jmm");
		canvas = (GameCanvas) phone.play("plugin");
		assertTrue(shows(10, 10, 0x00FF00));
		// FIRE moves to the plug-in scene: the green square goes, and the plug-in is set up and
		// started.
		phone.press(Phone.FIRE);
		assertTrue(shows(10, 10, 0xFFFFFF));
		assertEquals("set hello start ", Plugin.log.toString());
		assertEquals("[Ann5;7]", shown("T", "[Ann5;7]"));
		Plugin.mgr.returnToPrevScene();
		assertTrue(shows(10, 10, 0x00FF00));
		// nothing more to go back to: the content goes on taking keys
		Plugin.mgr.returnToPrevScene();
		phone.press(Phone.FIRE);
		assertTrue(shows(10, 10, 0xFFFFFF));
		Plugin.mgr.goToScene("other");
		assertTrue(shows(10, 10, 0x00FF00));
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);
		phone.waitFor("My Contents");
		// Each entry into the plug-in scene adds start, each leave adds reset, and leaving the
		// content closes the plug-in once.
		assertEquals("set hello start reset start reset close", Plugin.log.toString());
	}
}
