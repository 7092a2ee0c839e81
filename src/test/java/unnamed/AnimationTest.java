package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static unnamed.PlayerTest.rows;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** Animation rows nested under a shape's interval, seen on the screen while the content plays. */
public class AnimationTest {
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

	/** Plays a 176x220 document (white background) of actions, layers and a timeline. */
	private void play(String name, String[][] actions, String[][] layers, String[][] timeline) throws Exception {
		contents.put(name + ".jmm", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", actions), Contents.table("_S", "_S_I", layers), Contents.table("_T", "_T_I", timeline)));
		phone.download(contents.url + name + ".jmm");
		canvas = (GameCanvas) phone.play(name);
	}

	/** The colours at the given points, as "RRGGBB ..." */
	private String colours(int... points) throws Exception {
		BufferedImage screen = Screens.render(canvas);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < points.length; i += 2) {
			s.append(i == 0 ? "" : " ").append(String.format("%06X", screen.getRGB(points[i], points[i + 1]) & 0xFFFFFF));
		}
		return s.toString();
	}

	/** Waits until the points show the expected colours. */
	private void await(String expected, int... points) throws Exception {
		String seen = null;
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
		String[][] actions = new String[10][], layers = new String[5][], timeline = new String[11][];
		String[] sets = {"Width;to:60", "Height;to:60", "Position;to:100,160", "FillPaint;to:00FF00", "LinePaint;to:0000FF"};
		String[] places = {"0,0", "100,0", "0,100", "40,100", "70,100"};
		timeline[0] = new String[] {"par", "0:2500:1", "root", ""};
		for (int i = 0; i < 5; i++) {
			actions[i] = new String[] {"Rectangle", shapes[i], "FillPaint:FF0000;LinePaint:" + (i == 4 ? "000000" : "FF0000")};
			actions[5 + i] = new String[] {"Set", "s" + shapes[i], "attributeName:" + sets[i] + ";fill:remove"};
			layers[i] = new String[] {shapes[i], places[i] + ",20,20,1"};
			timeline[1 + 2 * i] = new String[] {shapes[i], "0:indefinite:1", "n" + i, "root"};
			timeline[2 + 2 * i] = new String[] {"s" + shapes[i], "800:800:1", "a" + i, "n" + i};
		}
		play("set", actions, layers, timeline);
		// width, height, old and new position, fill, line
		int[] points = {40, 10, 110, 50, 10, 110, 110, 170, 50, 110, 70, 110};
		for (int round = 0; round < 2; round++) {
			await("FFFFFF FFFFFF FF0000 FFFFFF FF0000 000000", points);
			await("FF0000 FF0000 FFFFFF FF0000 00FF00 0000FF", points);
		}
		await("FFFFFF FFFFFF FF0000 FFFFFF FF0000 000000", points);
	}
}
