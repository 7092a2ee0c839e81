package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.PlayerTest.rows;

import java.awt.image.BufferedImage;

import org.junit.Test;

import tellazo.mobile.jmmobile.Contents;

/** Animation rows nested under a shape's interval, seen on the screen while the content plays. */
public class AnimationTest extends ContentTest {
	/** Plays a 176x220 document (white background) of actions, layers and a timeline; waits for its red shape at (5,5). */
	private void play(String name, String[][] actions, String[][] layers, String[][] timeline) throws Exception {
		play(name, Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", actions), Contents.table("_S", "_S_I", layers), Contents.table("_T", "_T_I", timeline)));
		// Every document here puts a red shape over (5,5). Waiting for it makes the timed checks
		// start only once the content is drawn.
		await("FF0000", 5, 5);
	}

	/** The colours at the given points, as "RRGGBB ..." */
	private String colours(int... points) throws Exception {
		BufferedImage screen = Screens.render(canvas);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < points.length; i += 2) {
			// The mask drops alpha and %06X keeps six digits; for example, 0xFF00FF00 gives
			// "00FF00".
			s.append(i == 0 ? "" : " ").append(String.format("%06X", screen.getRGB(points[i], points[i + 1]) & 0xFFFFFF));
		}
		return s.toString();
	}

	/** Waits until the points show the expected colours. */
	private void await(String expected, int... points) throws Exception {
		String seen = null;
		// Polls up to 200 times 20 ms apart, plus render time. The last colours seen go into the
		// failure message.
		for (int i = 0; i < 200; i++) {
			if (expected.equals(seen = colours(points))) {
				return;
			}
			Thread.sleep(20);
		}
		fail("expected " + expected + " but saw " + seen);
	}

	@Test
	public void setChangesItsTargetsWhileItsIntervalRuns() throws Exception {
		String[] shapes = {"w", "h", "p", "f", "l"};
		// Five rectangles and five sets make 10 actions. The root plus two rows per shape make 11
		// timeline rows.
		String[][] actions = new String[10][], layers = new String[5][], timeline = new String[11][];
		String[] sets = {"Width;to:60", "Height;to:60", "Position;to:100,160", "FillPaint;to:00FF00", "LinePaint;to:0000FF"};
		String[] places = {"0,0", "100,0", "0,100", "40,100", "70,100"};
		timeline[0] = new String[] {"par", "0:2500:1", "root", ""};
		for (int i = 0; i < 5; i++) {
			// Only the last shape gets a black line, so its LinePaint set shows as black turning
			// blue at its edge.
			actions[i] = new String[] {"Rectangle", shapes[i], "FillPaint:FF0000;LinePaint:" + (i == 4 ? "000000" : "FF0000")};
			actions[5 + i] = new String[] {"Set", "s" + shapes[i], "attributeName:" + sets[i] + ";fill:remove"};
			layers[i] = new String[] {shapes[i], places[i] + ",20,20,1"};
			timeline[1 + 2 * i] = new String[] {shapes[i], "0:indefinite:1", "n" + i, "root"};
			// Each set begins 800 ms into its shape's interval and lasts 800 ms.
			timeline[2 + 2 * i] = new String[] {"s" + shapes[i], "800:800:1", "a" + i, "n" + i};
		}
		play("set", actions, layers, timeline);
		// width, height, old and new position, fill, line
		int[] points = {40, 10, 110, 50, 10, 110, 110, 170, 50, 110, 70, 110};
		// The set must apply and be removed (fill:remove) twice, and the shapes must end
		// unchanged.
		for (int round = 0; round < 2; round++) {
			await("FFFFFF FFFFFF FF0000 FFFFFF FF0000 000000", points);
			await("FF0000 FF0000 FFFFFF FF0000 00FF00 0000FF", points);
		}
		await("FFFFFF FFFFFF FF0000 FFFFFF FF0000 000000", points);
	}

	@Test
	public void animationsOfSeveralTargetsStartEachFromItsOwnValue() throws Exception {
		// w2 and m2 are DEPENDENT rows under the nodes of w1 and m1, so one animation drives two
		// shapes. At the end, (30,10) is white because w1 is back to 20 wide, while (90,10) is
		// still inside w2 (60 + 40). m1, moved by (20,-20) from (0,150), covers (25,135); m2,
		// moved from (100,150), covers (125,135). h, held at width 60, covers (50,50).
		play("targets", rows("Rectangle|w1|FillPaint:FF0000;LinePaint:FF0000", "Rectangle|w2|FillPaint:FF0000;LinePaint:FF0000",
				"Rectangle|m1|FillPaint:00FF00;LinePaint:00FF00", "Rectangle|m2|FillPaint:0000FF;LinePaint:0000FF",
				"Rectangle|h|FillPaint:FFFF00;LinePaint:FFFF00", "Set|sw|attributeName:Width;to:50;fill:remove",
				"AnimateMotion|mm|values:0,0 20,-20;calcMode:discrete;accumulate:sum", "Animate|ah|attributeName:Width;values:60"),
				rows("w1|0,0,20,20,1", "w2|60,0,40,20,1", "m1|0,150,10,10,1", "m2|100,150,10,10,1", "h|0,40,20,20,1"),
				rows("par|0:indefinite:1|root|", "w1|0:indefinite:1|nw|root", "w2|DEPENDENT||nw", "sw|300:400:1|aw|nw",
						"m1|0:indefinite:1|nm|root", "m2|DEPENDENT||nm", "mm|300:800:1|am|nm",
						"h|0:indefinite:1|nh|root", "ah|300:800:1|ah|nh"));
		// each width back to its own, each shape moved from its own place, one value held
		await("FFFFFF FF0000 00FF00 0000FF FFFF00", 30, 10, 90, 10, 25, 135, 125, 135, 50, 50);
	}

	/** Counts the pixels that are not white on n steps from (x,y). */
	static int count(BufferedImage screen, int x, int y, int dx, int dy, int n) {
		int c = 0;
		for (int i = 0; i < n; i++) {
			// The outline adds a pixel, so a 20 px shape counts 21. That is why the checks below
			// expect 21, 41 and 61.
			c += (screen.getRGB(x + i * dx, y + i * dy) & 0xFFFFFF) == 0xFFFFFF ? 0 : 1;
		}
		return c;
	}

	/** Index of the first sample from 'from' on whose value v satisfies lo <= v <= hi, or -1. */
	static int first(int[] values, int from, int lo, int hi) {
		// A start at or past the end gives -1.
		for (int i = from; i < values.length; i++) {
			if (values[i] >= lo && values[i] <= hi) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void animateChangesItsTargetsOverTime() throws Exception {
		play("animate", rows("Rectangle|w|FillPaint:FF0000;LinePaint:FF0000", "Rectangle|h|FillPaint:FF0000;LinePaint:FF0000",
				"Rectangle|s|FillPaint:FF0000;LinePaint:FF0000", "Rectangle|f|FillPaint:FF0000;LinePaint:FF0000",
				"Rectangle|l|FillPaint:FFFFFF;LinePaint:000000",
				"Animate|aw|attributeName:Width;values:20 100 60;keyTimes:0 0.25 1",
				"Animate|ah|attributeName:Height;from:20;to:100;fill:remove",
				"Animate|as|attributeName:Scale;values:1 2 3;keyTimes:0 0.4 0.8;calcMode:discrete",
				"Animate|af|attributeName:FillPaint;values:16711680 65280;keyTimes:0 0.5;calcMode:discrete",
				"Animate|al|attributeName:LinePaint;from:0;to:255"),
				rows("w|0,0,20,20,1", "h|0,40,20,20,1", "s|60,40,20,20,1", "f|130,40,20,20,1", "l|130,100,20,20,1"),
				rows("par|0:6000:1|root|", "w|0:indefinite:1|nw|root", "h|0:indefinite:1|nh|root", "s|0:indefinite:1|ns|root",
						"f|0:indefinite:1|nf|root", "l|0:indefinite:1|nl|root", "aw|500:2000:1|a1|nw", "ah|500:2000:1|a2|nh",
						"as|500:2000:1|a3|ns", "af|500:2000:1|a4|nf", "al|500:2000:1|a5|nl"));
		// every 20 ms for 3.2 s: width, height, scaled width, fill, line
		int n = 160;
		int[][] seen = new int[5][n];
		for (int i = 0; i < n; i++) {
			// The deadline is taken before rendering so that samples stay 20 ms apart unless a
			// render takes longer.
			long next = System.currentTimeMillis() + 20;
			BufferedImage screen = Screens.render(canvas);
			// Row y=10 across the screen crosses only w.
			seen[0][i] = count(screen, 0, 10, 1, 0, 176);
			// Column x=10 from y=30 skips w (0 to 20) and crosses h from y=40 down.
			seen[1][i] = count(screen, 10, 30, 0, 1, 150);
			// Row y=45 from x=30 skips h (0 to 20) and crosses s, which starts at x=60.
			seen[2][i] = count(screen, 30, 45, 1, 0, 100);
			// (140,50) is inside f, and the next point, (130,110), is on l's left edge, so it
			// shows the line colour.
			seen[3][i] = screen.getRGB(140, 50) & 0xFFFFFF;
			seen[4][i] = screen.getRGB(130, 110) & 0xFFFFFF;
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
		// Width: 20 up to 100 in a quarter of the time, down to 60, kept there (freeze)
		int start = first(seen[0], 0, 23, 200), peak = first(seen[0], 0, 99, 103), end = first(seen[0], peak, 59, 63);
		// This is the fraction of the animation spent rising. keyTimes puts 100 at 0.25, so it
		// should be about 0.25; for example, start 20, peak 45 and end 120 give 0.25. The range
		// 0.1 to 0.4 allows for sampling jitter.
		float share = (float) (peak - start) / (end - start);
		// start > 0 means the first sample came before the animation began. A width of 40 to 80
		// before the peak shows the growth was gradual.
		assertTrue(share + " " + java.util.Arrays.toString(seen[0]), start > 0 && first(seen[0], start, 40, 80) < peak && share > 0.1 && share < 0.4);
		// 60 plus the outline, held after the interval ends (freeze).
		assertEquals(61, seen[0][n - 1]);
		// Height: from 20 towards 100, back to 20 at the end (remove)
		int high = first(seen[1], 0, 90, 101);
		// A middle height comes before the high one, and 21 returns after it.
		assertTrue(java.util.Arrays.toString(seen[1]), first(seen[1], 0, 40, 80) < high && first(seen[1], high, 21, 21) > high);
		assertEquals(21, seen[1][n - 1]);
		// Scale: discrete steps 1, 2, 3 and nothing between
		for (int i = 0; i < n; i++) {
			assertTrue(java.util.Arrays.toString(seen[2]), seen[2][i] == 21 || seen[2][i] == 41 || seen[2][i] == 61);
		}
		// 41 comes before 61, and the scale stays at 3 at the end.
		assertTrue(first(seen[2], 0, 41, 41) < first(seen[2], 0, 61, 61) && seen[2][n - 1] == 61);
		// Fill: red, then green from half the time on; line: black through dark blues to blue at the end
		int green = first(seen[3], 0, 0x00FF00, 0x00FF00), blue = first(seen[4], 0, 0xFF, 0xFF);
		// The fill is red first, never red again once green, and turns green at least 5 samples
		// (100 ms) before the line reaches full blue.
		assertTrue(green > 0 && first(seen[3], green, 0xFF0000, 0xFF0000) == -1 && green < blue - 5);
		// A mid blue between 0x40 and 0xC0 shows that the line changes gradually.
		assertTrue(first(seen[4], 0, 0x40, 0xC0) > 0 && seen[4][n - 1] == 0x0000FF);
	}

	@Test
	public void animateColorFadesEachChannel() throws Exception {
		play("colour", rows("Rectangle|f|FillPaint:FF0000;LinePaint:FF0000", "Rectangle|l|FillPaint:FFFFFF;LinePaint:000000",
				"AnimateColor|af|attributeName:FillPaint;values:FF0000 0000FF",
				"AnimateColor|al|attributeName:LinePaint;from:00FF00;to:0000FF;fill:remove"),
				rows("f|0,0,20,20,1", "l|40,0,20,20,1"),
				rows("par|0:6000:1|root|", "f|0:indefinite:1|nf|root", "l|0:indefinite:1|nl|root",
						"af|500:2000:1|a1|nf", "al|500:2000:1|a2|nl"));
		// every 20 ms for 3.2 s: fill, line
		StringBuffer fills = new StringBuffer(), lines = new StringBuffer();
		for (int i = 0; i < 160; i++) {
			long next = System.currentTimeMillis() + 20;
			// (10,10) is inside f and (40,10) is on l's left edge. The two six-digit colours are
			// split at the space.
			String seen = colours(10, 10, 40, 10);
			fills.append(seen.substring(0, 6)).append(' ');
			lines.append(seen.substring(7)).append(' ');
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
		// red to blue with no green; green to blue with no red, then black again (remove)
		assertTrue(fills.toString(), fills.toString().matches("(FF0000 )+(([0-9A-F]{2})00([0-9A-F]{2}) )*(0000FF )+")
				&& fills.toString().matches(".*(7|8)[0-9A-F]00(7|8)[0-9A-F] .*"));
		// The line is black before the interval, then green, then colours with no red, then black
		// again. Among them must be a sample with green and blue both near 0x80.
		assertTrue(lines.toString(), lines.toString().matches("(000000 )+(00FF00 )*(00([0-9A-F]{4}) )*(000000 )+")
				&& lines.toString().matches(".*00(7|8)[0-9A-F](7|8)[0-9A-F] .*"));
	}

	/** Whether a point is within 1.5 pixels of the curve from (0,80) to (100,80) with control points (0,160) and (100,160). */
	static boolean onCurve(int x, int y) {
		// x = 100·t²(3−2t) and y = 80 + 240·t(1−t) form the cubic Bézier with those points,
		// sampled in steps of 0.001. The 0.5 offset is for the pixel centre. The top of the curve
		// is y = 140 at t = 0.5.
		for (double t = 0; t <= 1; t += 0.001) {
			if (Math.abs(100 * t * t * (3 - 2 * t) - x - 0.5) <= 1.5 && Math.abs(80 + 240 * t * (1 - t) - y - 0.5) <= 1.5) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void animateMotionMovesItsTargetsAlongPoints() throws Exception {
		int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF, 0x00FFFF};
		play("motion", rows("Rectangle|d|FillPaint:FF0000;LinePaint:FF0000", "Rectangle|l|FillPaint:00FF00;LinePaint:00FF00",
				"Rectangle|b|FillPaint:0000FF;LinePaint:0000FF", "Rectangle|s|FillPaint:FF00FF;LinePaint:FF00FF",
				"Rectangle|e|FillPaint:00FFFF;LinePaint:00FFFF",
				"AnimateMotion|md|values:0,0 100,0 100,100;keyTimes:0 0.5 0.8;calcMode:discrete",
				"AnimateMotion|ml|values:0,40 100,40", "AnimateMotion|mb|values:0,80 100,80;keySplines:0 160 100 160",
				"AnimateMotion|ms|values:0,0 50,-40;accumulate:sum;fill:remove",
				"AnimateMotion|me|values:0,0 50,-40 60,-40;calcMode:discrete;accumulate:sum;fill:remove"),
				rows("d|0,0,10,10,1", "l|0,40,10,10,1", "b|0,80,10,10,1", "s|0,180,10,10,1", "e|100,180,10,10,1"),
				rows("par|0:6000:1|root|", "d|0:indefinite:1|nd|root", "l|0:indefinite:1|nl|root", "b|0:indefinite:1|nb|root",
						"s|0:indefinite:1|ns|root", "md|500:2000:1|a1|nd", "ml|500:2000:1|a2|nl", "mb|500:2000:1|a3|nb",
						"e|0:indefinite:1|ne|root", "ms|500:2000:1|a4|ns", "me|500:2000:1|a5|ne"));
		// every 20 ms for 3.2 s: the top left corner of each shape
		int n = 160;
		int[][] x = new int[5][n], y = new int[5][n];
		for (int i = 0; i < n; i++) {
			long next = System.currentTimeMillis() + 20;
			BufferedImage screen = Screens.render(canvas);
			for (int c = 0; c < 5; c++) {
				// 999 remains when a colour is not found in this frame.
				x[c][i] = y[c][i] = 999;
				for (int px = 0; px < 176; px++) {
					for (int py = 0; py < 200; py++) {
						// Each shape is found by its own fill colour. The least x and the least y
						// give its top left corner.
						if ((screen.getRGB(px, py) & 0xFFFFFF) == colours[c]) {
							x[c][i] = Math.min(x[c][i], px);
							y[c][i] = Math.min(y[c][i], py);
						}
					}
				}
			}
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
		StringBuffer discrete = new StringBuffer(), relative = new StringBuffer();
		for (int i = 0; i < n; i++) {
			String at = x[0][i] + "," + y[0][i] + " ", to = x[4][i] + "," + y[4][i] + " ";
			// A position equal to the last one is not added again, so the string lists each stop
			// once, with a double space between entries.
			if (discrete.length() == 0 || !discrete.toString().endsWith(" " + at)) {
				discrete.append(' ').append(at);
			}
			if (relative.length() == 0 || !relative.toString().endsWith(" " + to)) {
				relative.append(' ').append(to);
			}
			// linear: along y = 40 to the right; Bezier: on the curve; sum: from (0,180) along (+5,-4)
			assertTrue(java.util.Arrays.toString(x[1]), y[1][i] == 40 && (i == 0 || x[1][i] >= x[1][i - 1]));
			assertTrue(x[2][i] + "," + y[2][i], onCurve(x[2][i], y[2][i]));
			assertTrue(x[3][i] + "," + y[3][i], Math.abs(y[3][i] - 180 + x[3][i] * 4 / 5) <= 3);
		}
		// discrete jumps, ending on the last point (freeze); relative jumps, back at the start (remove)
		assertEquals(" 0,0  100,0  100,100 ", discrete.toString());
		assertEquals(" 100,180  150,140  100,180 ", relative.toString());
		// The linear shape passes x 40 to 60 and ends at 100. The Bézier one ends at x 100 after
		// reaching y 135 to 145 near the curve's top.
		assertTrue(first(x[1], 0, 40, 60) > 0 && x[1][n - 1] == 100 && x[2][n - 1] == 100 && first(y[2], 0, 135, 145) > 0);
		// The sum shape passes x 40 to 50 and ends back at 0 (remove).
		assertTrue(first(x[3], 0, 40, 50) > 0 && x[3][n - 1] == 0);
	}
}
