/*
 * Plays generated contents on the emulated phone and checks what the canvas shows. Each test
 * builds a content from variable, action, layer and timeline tables with the Contents helpers,
 * starts it with play, then samples rendered pixels or a text actor's lines. Timed checks sleep
 * against the wall clock, so they pass only while the player keeps to its schedule within these
 * margins. Some tests leave through the player's menu back to My Contents and then replay a stored
 * content.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** Stored contents played as a user plays them: downloaded, then selected in My Contents. */
public class PlayerTest extends ContentTest {
	/**
	 * Renders the whole canvas on every call and masks off alpha, so results compare directly with
	 * 0xRRGGBB constants.
	 */
	private int pixel(int x, int y) throws Exception {
		return Screens.render(canvas).getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void headerLayoutPlacesAndScalesTheContent() throws Exception {
		// One red rectangle at (10,10), 10 pixels wide and high.
		String[][] actions = rows("Rectangle|r|FillPaint:FF0000;LinePaint:FF0000");
		String[][] layers = rows("r|10,10,10,10,1");
		String[][] timeline = rows("par|0:indefinite:1|root|", "r|0:indefinite:1|n|root");
		byte[][] tables = {Contents.table("_V", "_V_I", rows("|v|0|")), Contents.table("_C", "_C_I", actions),
				Contents.table("_S", "_S_I", layers), Contents.table("_T", "_T_I", timeline)};

		play("centred", Contents.jmm(100, 100, 8, 0x222222, "", tables));
		// (1,1) lies outside the content area, so the background colour fills the whole screen.
		assertEquals(0x222222, pixel(1, 1));
		// The 100x100 content is centred on the 176x220 screen, offset (176-100)/2 = 38 and
		// (220-100)/2 = 60, so the rectangle's centre (15,15) lands at (53,75).
		assertEquals(0xFF0000, pixel(38 + 15, 60 + 15));
		// Leaves the first content through the menu as exit does, but without waiting for My
		// Contents.
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);

		contents.put("Res/tile.png", Contents.png(20, 20, 0x00FF00));
		// 88x110 is half the screen, so everything doubles: the rectangle spans 20..40 on both
		// axes, (25,25) is red and (45,45) shows the green tile.
		play("scaled", Contents.jmm(88, 110, 30, 0x222222, "Res/tile.png", tables));
		assertEquals(0x00FF00, pixel(1, 1));
		assertEquals(0xFF0000, pixel(25, 25));
		assertEquals(0x00FF00, pixel(45, 45));
	}

	/** A bitmap font: two glyphs, 'A' and 'B', 4 pixels wide, drawn from a one-colour strip. */
	static byte[] font(int rgb) throws Exception {
		// 8 pixels wide: the sum of the two 4-pixel glyph widths written below.
		byte[] strip = Contents.png(8, 8, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: glyph count, then a char and a width byte per glyph, then the PNG's length and
		// bytes.
		out.writeInt(2);
		out.writeChar('A');
		out.writeByte(4);
		out.writeChar('B');
		out.writeByte(4);
		out.writeInt(strip.length);
		out.write(strip);
		return bytes.toByteArray();
	}

	@Test
	public void actorsAreDrawnWhereTheLayersPlaceThem() throws Exception {
		contents.put("Res/tile.png", Contents.png(20, 20, 0xFFFFFF));
		contents.put("Res/f1.jmf", font(0x00FFFF));
		contents.put("Res/pic.png", Contents.png(20, 20, 0xFF0000));
		contents.put("remote.png", Contents.png(20, 20, 0x00FF00));
		StringBuffer many = new StringBuffer("0"), shown = new StringBuffer("[0");
		for (int i = 1; i < 130; i++) {
			many.append('\n').append(i);
			shown.append(", ").append(i);
		}
		// Variable x starts at 100, so r is placed at x 100 and e at 120.
		play("actors", Contents.jmm(176, 220, 0, 0xFFFFFF, "Res/tile.png",
				Contents.table("_FNT", "_FNT_I", rows("f1")),
				Contents.table("_V", "_V_I", rows("|x|1|100")),
				Contents.table("_C", "_C_I", rows("Text|t|LinePaint:0000FF;FontSize:LARGE;Alignment:right|IIIIII",
						"Text|w|LinePaint:0000FF;Wrap:true|WWW WWW WWW WWW",
						"BitmapText|b|FontFamily:f1|ABAB",
						"Image|i|FileName:Res/pic.png", "Image|j|FileName:Res/pic.png;fit:rescaling", "Image|h|FileName:" + contents.url + "remote.png;fit:rescaling",
						"Rectangle|r|FillPaint:FFFF00;LinePaint:000000", "RoundRectangle|q|FillPaint:FF00FF;LinePaint:000000",
						"Ellipse|e|FillPaint:0000FF;LinePaint:000000", "Text|k|LinePaint:000000|" + many,
						"Text|l|LinePaint:000000;Wrap:false|" + many)),
				Contents.table("_S", "_S_I", rows("t|0,0,176,20,1", "w|0,20,40,60,1", "b|0,90,60,10,1", "i|0,110,40,40,1",
						"h|50,110,40,40,1", "r|$x,110,40,40,1", "e|$x+20,130,40,40,2", "q|0,160,40,40,1", "j|50,160,40,40,1",
						"k|100,160,30,20,1", "l|140,160,30,20,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "t|0:indefinite:1|n1|root", "w|0:indefinite:1|n2|root",
						"b|0:indefinite:1|n3|root", "i|0:indefinite:1|n4|root", "h|0:indefinite:1|n5|root",
						"r|0:indefinite:1|n6|root", "e|0:indefinite:1|n7|root", "q|0:indefinite:1|n8|root", "j|800:indefinite:1|n9|root",
						"k|0:indefinite:1|n10|root", "l|0:indefinite:1|n11|root"))));
		// Waits past 800 ms, when j begins, so every actor is on screen.
		Thread.sleep(1000);
		BufferedImage screen = Screens.render(canvas);
		// The right-aligned line shows only near the right edge.
		assertTrue(drawn(screen, 150, 0, 176, 20) && !drawn(screen, 0, 0, 100, 20));
		// The wrapped text fills more than one line inside its 40-pixel width and nothing to its
		// right.
		assertTrue(drawn(screen, 0, 20, 40, 30) && drawn(screen, 0, 34, 40, 44) && !drawn(screen, 40, 20, 100, 60));
		// The bitmap glyphs are drawn from the cyan strip.
		assertEquals(0x00FFFF, screen.getRGB(2, 92) & 0xFFFFFF);
		// The unscaled 20x20 picture covers the middle (20,130) of its 40x40 box but not the
		// corner (2,112), which keeps the white tile.
		assertEquals(0xFF0000, screen.getRGB(20, 130) & 0xFFFFFF);
		assertEquals(0xFFFFFF, screen.getRGB(2, 112) & 0xFFFFFF);
		// The remote image, rescaled, fills the box at 50..90.
		assertEquals(0x00FF00, screen.getRGB(70, 130) & 0xFFFFFF);
		assertEquals(0xFFFF00, screen.getRGB(105, 115) & 0xFFFFFF);
		// (137,147) lies inside both r and e; e has depth 2 and is drawn over r, giving blue.
		assertEquals(0x0000FF, screen.getRGB(137, 147) & 0xFFFFFF);
		assertEquals(0xFF00FF, screen.getRGB(20, 180) & 0xFFFFFF);
		// j starts at 800 ms and is rescaled to fill 50..90 by 160..200.
		assertEquals(0xFF0000, screen.getRGB(70, 180) & 0xFFFFFF);
		// texts of more than 127 lines, wrapped or not
		assertEquals(shown + "]", text("k", shown + "]"));
		assertEquals(shown + "]", text("l", shown + "]"));
	}

	/** Whether anything but the white background is drawn in the rectangle. */
	static boolean drawn(BufferedImage screen, int x0, int y0, int x1, int y1) {
		// Scans the half-open box [x0,x1) by [y0,y1) and stops at the first non-white pixel; an
		// empty box gives false.
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if ((screen.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void timelinePlaysItsIntervalsInTime() throws Exception {
		String colours[] = {"FF0000", "00FF00", "0000FF", "FFFF00", "FF00FF", "00FFFF", "FF8000"};
		// Actor Ai is a 20x20 square of colours[i] at x = i*20, so the seven fill 0..140 of the
		// top row.
		String[][] actions = new String[7][], layers = new String[7][];
		for (int i = 0; i < 7; i++) {
			actions[i] = new String[] {"Rectangle", "A" + i, "FillPaint:" + colours[i] + ";LinePaint:" + colours[i]};
			layers[i] = new String[] {"A" + i, (i * 20) + ",0,20,20,1"};
		}
		play("timeline", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|flag|1|0")),
				Contents.table("_C", "_C_I", actions), Contents.table("_S", "_S_I", layers),
				Contents.table("_T", "_T_I", rows("par|0:2500:1|root|", "seq|0:indefinite:1|s|root",
						"A0|0:1000:1|a|s", "A1|500:1000:1|b|s", "excl|0:indefinite:1|x|root", "A2|0:indefinite:1|c|x",
						"A3|1500:indefinite:1|d|x", "A4|0:indefinite:1:$flag>0|k|root", "|500:100:1|z|root|11:200$flag>>12%1",
						"A5|DEPENDENT||a", "par|0:indefinite:1|sc|root")),
				Contents.table("_T", "_T_I", rows("sc", "A6|0:indefinite:1|f|sc"))));
		// Sample times count from 300 ms before play returned.
		long start = System.currentTimeMillis() - 300;
		// which of A0..A6 is shown: seq, excl, a condition set at 500, a dependent actor, a scene; the root restarts at 2500
		int[] times = {400, 750, 1250, 1750, 2750};
		// At 400 ms, 1010011: A0 is first in the seq, A1 not yet, A2 holds the excl, A3 waits for
		// 1500, A4 needs flag, A5 follows a, A6 is in the scene.
		String[] shown = {"1010011", "1010111", "0010101", "0101101", "1010111"};
		for (int i = 0; i < times.length; i++) {
			// Sleeps until the next sample time, or not at all once it has passed.
			Thread.sleep(Math.max(0, start + times[i] - System.currentTimeMillis()));
			BufferedImage screen = Screens.render(canvas);
			StringBuffer actual = new StringBuffer();
			for (int a = 0; a < 7; a++) {
				// Samples the centre of column a, e.g. (70,10) for A3, and writes 1 when it shows
				// that actor's colour.
				actual.append((screen.getRGB(a * 20 + 10, 10) & 0xFFFFFF) == Integer.parseInt(colours[a], 16) ? '1' : '0');
			}
			assertEquals("at " + times[i] + " ms", shown[i], actual.toString());
		}
	}

	/** Ends the content with the player's menu. */
	private void exit() throws Exception {
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);
		// The caller continues only after My Contents is shown again.
		phone.waitFor("My Contents");
	}

	@Test
	public void variablesChangeAndRefreshTheirTexts() throws Exception {
		byte[] document = Contents.jmm(176, 220, 0, 0xFFFFFF, "",
				Contents.table("_V", "_V_I", rows("|t|0|ab", "|n|1|2", "|m|1|$n-1-1", "|p|0|none|persistent")),
				Contents.table("_C", "_C_I", rows("Text|T|LinePaint:000000|{$t};{$n};{$m};{$p};{$SysScreenWidth}x{$SysScreenHeight};{$SysTime.year}")),
				Contents.table("_S", "_S_I", rows("T|0,0,176,20,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "T|0:indefinite:1|n0|root",
						"|600:50:1|o1|root|6:200$t>>0%cd", "|700:50:1|o2|root|6:200$t>>2%", "|800:50:1|o3|root|11:200$n>>11%3",
						"|1300:50:1|o4|root|11:200$n>>10%1", "|1400:50:1|o5|root|11:200$n>>12%$n*10",
						"|1500:50:1|o6|root|6:200$p>>1%saved")));
		play("variables", document);
		// m is defined from n: 2-1-1 = 0 here, then 3 when n is 5 and 38 when n is 40.
		assertEquals("[ab;2;0;none;176x220;" + Calendar.getInstance().get(Calendar.YEAR) + "]", Screens.text(canvas, "T"));
		// Expected after the events at 600 to 800 ms ran and before the one at 1300.
		Thread.sleep(700);
		assertEquals("[abc;5;3;none;176x220;" + Calendar.getInstance().get(Calendar.YEAR) + "]", Screens.text(canvas, "T"));
		// By now the events up to 1500 ms have run, including the one that sets p to saved.
		Thread.sleep(800);
		assertEquals("[abc;40;38;saved;176x220;" + Calendar.getInstance().get(Calendar.YEAR) + "]", Screens.text(canvas, "T"));
		exit();
		// The persistent p is stored as record 1 in name::=value form.
		RecordStore store = RecordStore.openRecordStore("Persistent_vars_rs_name", false);
		assertEquals("p::=saved", new String(store.getRecord(1)));
		store.closeRecordStore();
		// Replayed, the content reads p back from the store instead of its initial none.
		canvas = (GameCanvas) phone.play("variables");
		assertTrue(Screens.text(canvas, "T").contains(";saved;"));
	}

	@Test
	public void textAlertsExitAndTheMenuWithItsLabels() throws Exception {
		// A strings file of UTF key and value pairs ending with _EOD; its APP_EXIT_CMD_NAME entry
		// is checked below as the exit command's name.
		File strings = new File("target/test-classes/jmm_appString.jmc");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(strings));
		out.writeUTF("APP_EXIT_CMD_NAME");
		out.writeUTF("Quit");
		out.writeUTF("_EOD");
		out.close();
		// The finally block deletes the file so later tests run without it.
		try {
			play("alerts", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|World")),
					Contents.table("_C", "_C_I", rows("Rectangle|r|FillPaint:FF0000")), Contents.table("_S", "_S_I", rows("r|0,0,10,10,1")),
					Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "r|0:indefinite:1|n|root",
							"|600:50:1|a|root|13:200$Hello {$v}", "|700:50:1|c|root|13:200$Again", "|2000:50:1|b|root|7:200$"))));
			// {$v} is replaced by the value World.
			assertEquals("Hello World", ((Alert) phone.waitFor("Jm-Mobile Content")).getString());
			// a second text while the first is shown: OK returns to the content
			for (int i = 0; i < 100 && !((Alert) phone.current()).getString().equals("Again"); i++) {
				Thread.sleep(20);
			}
			phone.command("OK");
			// Waits up to 1 s for the canvas to come back.
			for (int i = 0; i < 50 && phone.current() != canvas; i++) {
				Thread.sleep(20);
			}
			assertTrue(phone.current() == canvas);
			// No key is pressed here, so reaching My Contents relies on the content's own event at
			// 2000 ms.
			phone.waitFor("My Contents");

			// Played again, the player's exit command takes its label from the strings file.
			canvas = (GameCanvas) phone.play("alerts");
			assertEquals("Quit", canvas.app.commandSet.exitCmdName);
			exit();
		} finally {
			strings.delete();
		}
	}
}
