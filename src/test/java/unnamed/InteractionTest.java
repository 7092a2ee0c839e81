/*
 * Drives played contents through the emulated phone as a user would, with key presses, pointer
 * events and soft-key menus, then checks the results through variable values, pixels of the
 * rendered canvas and the displayed screens. Each test builds a document from `_V`, `_C`, `_S` and
 * `_T` tables and hands it to `play`. It then polls with `expect`, `shown` or `text`, because the
 * player reacts on its own threads. Before a second `play` in the same test, LEFT_SOFT then FIRE
 * leaves the running content through its menu. The static `rows` turns screen rows into a `#`/`.`
 * picture that other tests reuse to compare drawn text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** Keys, pointer, navigation, scenes, text input, panels and menus, as a user drives them. */
public class InteractionTest extends ContentTest {
	/**
	 * Reads the variable straight from the running player, with null as the default, so a variable
	 * that is not set compares unequal to any expected string.
	 */
	private String value(String variable) {
		return canvas.app.getValue(variable, null);
	}

	/** Waits until the variable has the value. */
	private void expect(String variable, String expected) throws InterruptedException {
		// Polls for up to 100 × 20 ms, about two seconds. The final assert names the variable in
		// its message, so a timeout shows which variable was wrong and its last value.
		for (int i = 0; i < 100 && !expected.equals(value(variable)); i++) {
			Thread.sleep(20);
		}
		assertEquals(variable, expected, value(variable));
	}

	/**
	 * The events go to the MIDlet's display directly rather than through key mapping. The 100 ms
	 * pauses let each event be handled before the next one. A drag moves 5 pixels right and down,
	 * but the release is back at the pressed point.
	 */
	private void tap(int x, int y, boolean drag) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		display.pointerPressed(x, y);
		Thread.sleep(100);
		if (drag) {
			display.pointerDragged(x + 5, y + 5);
			Thread.sleep(100);
		}
		display.pointerReleased(x, y);
		Thread.sleep(100);
	}

	@Test
	public void directivesRunActionsOnKeysPointerAndTime() throws Exception {
		// Variable k is numeric and starts at 0. The expected values below trace as sums: FIRE
		// adds 1, the key '5' adds 10 and LEFT_SOFT adds 100, giving 1, 11 and 111.
		play("keys", Contents.jmm(176, 220, 0, 0xFFFFFF, "",
				Contents.table("_V", "_V_I", rows("|k|1|0", "|s|0|", "|p|0|", "|r|0|")),
				Contents.table("_C", "_C_I", rows("Rectangle|R|FillPaint:FF0000")),
				Contents.table("_S", "_S_I", rows("R|0,100,40,40,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|",
						"|0:indefinite:1|keys|root|11:8$k>>11%1|11:-100$k>>11%10|11:-6$k>>11%100",
						"|0:500:1|once|root|6:200$s>>0%S|6:201$s>>0%E",
						"R|0:indefinite:1|pen|root|6:202$p>>0%P|6:203$p>>0%R|6:204$p>>0%D|6:205$p>>0%C",
						"|0:indefinite:1|tick|root|6:206$0,200$r>>0%x"))));
		// The row that lives for 500 ms appends one letter at its start and another at its end, so
		// the two letters arrive in that order without any key.
		expect("s", "SE");
		phone.press(Phone.FIRE);
		expect("k", "1");
		phone.press('5');
		expect("k", "11");
		phone.press(Phone.LEFT_SOFT);
		expect("k", "111");
		// a key pressed while the one before is still handled runs too
		DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		display.keyPressed(Phone.FIRE);
		display.keyPressed('5');
		expect("k", "122");
		// A plain tap on the rectangle adds three letters. The dragged tap below appends a
		// different three, with no final click letter, hence PRC followed by PDR.
		tap(20, 120, false);
		expect("p", "PRC");
		tap(20, 120, true);
		expect("p", "PRCPDR");
		// The repeating row keeps appending to r while the test runs, so by now it holds at least
		// three characters.
		assertTrue(value("r").length() >= 3);
	}

	@Test
	public void arrowsCycleTheFocusableActionsAndFireRunsThem() throws Exception {
		play("focus", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|f|0|")),
				Contents.table("_C", "_C_I", rows("Text|A|LinePaint:000000|one", "Text|B|LinePaint:000000|two")),
				Contents.table("_S", "_S_I", rows("A|0,0,40,40,1", "B|50,0,40,40,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "A|0:indefinite:1|a|root|6:f>>1%one",
						"B|0:indefinite:1|b|root|6:f>>1%two"))));
		// The first DOWN focuses A, so FIRE runs A's action. The next DOWN moves the focus on to
		// B.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		expect("f", "one");
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		expect("f", "two");
		// Only the focused item is marked red: B's area at x 50 is red while A's area at x 0 stays
		// white.
		assertEquals(0xFF0000, Screens.render(canvas).getRGB(50, 20) & 0xFFFFFF);
		assertEquals(0xFFFFFF, Screens.render(canvas).getRGB(0, 20) & 0xFFFFFF);
		// UP moves the focus back from B to A.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		expect("f", "one");
	}

	@Test
	public void navigationGroupsMoveTheFocusAndRunTheItems() throws Exception {
		String[][] actions = rows("Text|A|LinePaint:000000|one", "Text|B|LinePaint:000000|two",
				"Text|C|LinePaint:000000|three", "Rectangle|D|FillPaint:FF0000", "Rectangle|E|FillPaint:00FF00");
		String[][] layers = rows("pa|LAYER:SCROLL:0,0,176,40,1", "A|0,0,40,20,1", "B|50,0,40,20,1", "C|100,0,40,20,1", "pa|END",
				"D|0,100,40,40,1", "E|50,100,40,40,1");
		play("nav", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|f|0|")),
				Contents.table("_C", "_C_I", actions), Contents.table("_S", "_S_I", layers),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|",
						"NAV_par|0:indefinite:1|nav|root|VK_LEFT;VK_RIGHT;VK_ENTER",
						"A|0:indefinite:1|a|nav|@6:f>>1%one", "B|0:indefinite:1|b|nav|@6:f>>1%two",
						"C|0:indefinite:1|c|nav|@6:f>>1%three",
						"NAV_seq|0:indefinite:1|carousel|root|VK_DOWN;VK_UP", "D|0:indefinite:1|x0|carousel", "E|0:indefinite:1|x1|carousel"))));
		// At first the carousel shows D, the red rectangle at x 0.
		assertEquals(0xFF0000, Screens.render(canvas).getRGB(10, 110) & 0xFFFFFF);
		// DOWN advances the carousel, so D's spot turns white and E shows green at x 50.
		phone.press(Phone.DOWN);
		assertEquals(0xFFFFFF, Screens.render(canvas).getRGB(10, 110) & 0xFFFFFF);
		assertEquals(0x00FF00, Screens.render(canvas).getRGB(60, 110) & 0xFFFFFF);
		// RIGHT moves the nav group's focus to B, which is drawn red.
		phone.press(Phone.RIGHT);
		assertEquals(0xFF0000, Screens.render(canvas).getRGB(50, 10) & 0xFFFFFF);
		phone.press(Phone.FIRE);
		expect("f", "two");
		// Two LEFT presses from B reach C, so the focus wraps past A to the other end of the
		// group.
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		expect("f", "three");
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);

		// four direction keys follow the [up,right,down,left] neighbours; without items the group is a carousel
		play("grid", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|f|0|")),
				Contents.table("_C", "_C_I", actions), Contents.table("_S", "_S_I", layers),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|",
						"NAV_par|0:indefinite:1|grid|root|VK_LEFT;VK_RIGHT;VK_UP;VK_DOWN;VK_ENTER&horizontal:0:pa",
						"A|0:indefinite:1|a|grid|@6:f>>1%one[a,c,b,a]", "B|0:indefinite:1|b|grid|@6:f>>1%two[a,a,a,a]",
						"C|0:indefinite:1|c|grid|@6:f>>1%three[a,a,a,a]"))));
		// Going by A's list [a,c,b,a] in the order [up,right,down,left], DOWN from A leads to b.
		// UP from b leads back to a, and RIGHT from a leads to c.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		expect("f", "two");
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		expect("f", "three");
		// A tap at (10,10) lands on A and runs its item directly.
		tap(10, 10, false);
		expect("f", "one");
	}

	@Test
	public void scenesKeepABackStackAndOpcodesStartStopAndFocus() throws Exception {
		play("scenes", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|f|0|")),
				Contents.table("_C", "_C_I", rows("Text|A|LinePaint:000000|one", "Text|B|LinePaint:000000|two",
						"Rectangle|D|FillPaint:00FF00", "Rectangle|X|FillPaint:0000FF")),
				Contents.table("_S", "_S_I", rows("A|0,0,40,20,1", "B|50,0,40,20,1", "D|0,50,40,40,1", "X|100,50,40,40,1")),
				Contents.table("_T", "_T_I", rows("excl|0:indefinite:1|root|", "par|0:indefinite:1|home|root",
						"par|indefinite:indefinite:1|detail|root")),
				Contents.table("_T", "_T_I", rows("home", "NAV_par|0:indefinite:1|menu|home|VK_LEFT;VK_RIGHT;VK_ENTER",
						"A|0:indefinite:1|a|menu|@0:detail", "B|0:indefinite:1|b|menu|@0:detail")),
				Contents.table("_T", "_T_I", rows("detail", "D|0:indefinite:1|d|detail",
						"X|0:indefinite:1|x|detail", "NAV_par|0:indefinite:1|group|detail|VK_ENTER", "A|0:indefinite:1|g|group|@6:f>>1%g",
						"|0:indefinite:1|keys|detail|3:1$x|4:6$x|10:2$group|9:5$group"))));
		// RIGHT focuses B, and FIRE runs its item, which switches the exclusive root to the detail
		// scene. The sleep gives the switch time to paint.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(0x00FF00, Screens.render(canvas).getRGB(10, 60) & 0xFFFFFF);
		assertEquals(0xFF0000, Screens.render(canvas).getRGB(0, 10) & 0xFFFFFF);

		// UP stops X, leaving its square white, and DOWN starts it again in blue. LEFT takes the
		// focus away from A, so FIRE then runs nothing and f stays empty until RIGHT refocuses the
		// group.
		phone.press(Phone.UP);
		assertEquals(0xFFFFFF, Screens.render(canvas).getRGB(110, 60) & 0xFFFFFF);
		phone.press(Phone.DOWN);
		assertEquals(0x0000FF, Screens.render(canvas).getRGB(110, 60) & 0xFFFFFF);
		phone.press(Phone.LEFT);
		assertEquals(0xFFFFFF, Screens.render(canvas).getRGB(0, 10) & 0xFFFFFF);
		phone.press(Phone.FIRE);
		assertEquals("", value("f"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		expect("f", "g");

		// The first RIGHT_SOFT goes back to the home scene: D is gone and B shows red again, so
		// the focus it had before is restored.
		phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(300);
		assertEquals(0xFFFFFF, Screens.render(canvas).getRGB(10, 60) & 0xFFFFFF);
		assertEquals(0xFF0000, Screens.render(canvas).getRGB(50, 10) & 0xFFFFFF);
		// With the back stack now empty, another RIGHT_SOFT raises an alert instead of switching
		// scene.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("Back Screen Empty", ((Alert) phone.waitFor("Jm-Mobile Content")).getString());
	}

	/** Waits until the content canvas is shown again. */
	private void shown() throws InterruptedException {
		// Polls for up to about two seconds while a text box or form is still the current screen.
		for (int i = 0; i < 100 && phone.current() != canvas; i++) {
			Thread.sleep(20);
		}
		assertTrue(phone.current() == canvas);
	}

	@Test
	public void variableActorsEditTheirVariableInATextBox() throws Exception {
		play("input", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|name|0|Bob", "|pin|2|1234")),
				Contents.table("_C", "_C_I", rows("Variable|N|LinePaint:000000||name", "Variable|P|LinePaint:000000||pin",
						"Text|T|LinePaint:000000|Hello {$name}")),
				Contents.table("_S", "_S_I", rows("N|0,0,80,20,1", "P|0,30,80,20,1", "T|0,60,170,20,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "NAV_par|0:indefinite:1|form|root|VK_UP;VK_DOWN",
						"N|0:indefinite:1|n|form|@6:x>>1%", "P|0:indefinite:1|p|form|@6:x>>1%", "T|0:indefinite:1|t|root"))));
		// The pin variable is drawn as brackets around asterisks, never as its digits.
		assertTrue(Screens.text(canvas, "P").matches("\\[\\*+\\]"));
		phone.press(Phone.FIRE);
		// FIRE on the focused N opens a text box holding the current value. Ok writes the new
		// value, and T's `{$name}` text is redrawn with it.
		TextBox box = (TextBox) phone.waitFor("Text Input Box");
		assertEquals("Bob", box.getString());
		box.setString("Ann");
		phone.command("Ok");
		shown();
		expect("name", "Ann");
		assertEquals("[Hello Ann]", Screens.text(canvas, "T"));
		// DOWN focuses P, and Cancel leaves pin at 1234 whatever was typed.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		box = (TextBox) phone.waitFor("Text Input Box");
		box.setString("9999");
		phone.command("Cancel");
		shown();
		assertEquals("1234", value("pin"));
		// The point (10,40) lies inside P's layer, which spans rows 30 to 49, so a tap opens P's
		// text box directly.
		tap(10, 40, false);
		assertEquals("1234", ((TextBox) phone.waitFor("Text Input Box")).getString());
	}

	@Test
	public void panelsLayOutTheirChildrenAndScrollTheFocusedOneIntoView() throws Exception {
		contents.put("Res/bg.png", Contents.png(10, 10, 0xDDDDFF));
		play("panel", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|a|0|A", "|b|0|B", "|c|0|C", "|d|0|D")),
				Contents.table("_C", "_C_I", rows("Variable|A|LinePaint:000000||a", "Variable|B|LinePaint:000000||b",
						"Variable|C|LinePaint:000000||c", "Variable|D|LinePaint:000000||d", "Image|G|FileName:Res/bg.png")),
				Contents.table("_S", "_S_I", rows("vp|LAYER:SCROLL:0,0,100,50,1", "A|0,0,80,20,1", "B|0,0,80,20,1",
						"C|0,0,80,20,1", "D|0,0,80,20,1", "vp|END")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "SCROLL_par|0:indefinite:1|panel|root|vertical:4:vp,bgi:G",
						"A|0:indefinite:1|a|panel|6:x>>1%", "B|0:indefinite:1|b|panel|6:x>>1%", "C|0:indefinite:1|c|panel|6:x>>1%",
						"D|0:indefinite:1|d|panel|6:x>>1%"))));
		BufferedImage before = Screens.render(canvas);
		// The point (90,45) is inside the 100×50 viewport but right of the 80-wide children, so it
		// shows the background image.
		assertEquals(0xDDDDFF, before.getRGB(90, 45) & 0xFFFFFF);
		// Four DOWN presses step the focus to D, the fourth child. D lies outside the 50-pixel
		// viewport until the panel scrolls it into view.
		for (int i = 0; i < 4; i++) {
			phone.press(Phone.DOWN);
		}
		BufferedImage after = Screens.render(canvas);
		assertTrue(movedUp(before, after, 20, 27));
		phone.press(Phone.FIRE);
		assertEquals("D", ((TextBox) phone.waitFor("Text Input Box")).getString());
		phone.command("Cancel");
		shown();
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);

		// A 30-pixel-high box cannot show five lines, so DOWN scrolls the text, and the rows at 14
		// to 22 reappear higher up.
		play("scroll", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", rows("Text|L|LinePaint:000000;VScroll:true|one\ntwo\nthree\nfour\nfive")),
				Contents.table("_S", "_S_I", rows("L|0,0,60,30,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "L|0:indefinite:1|l|root"))));
		before = Screens.render(canvas);
		phone.press(Phone.DOWN);
		after = Screens.render(canvas);
		assertTrue(movedUp(before, after, 14, 22));
	}

	@Test
	public void dynamicMenusListAnXmlNodeSetAndPublishTheSelection() throws Exception {
		String xml = "XmlData|doc|content:<list><item>Apple</item><item>Pear</item><item>Plum</item></list>";
		play("menu", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", rows(xml, "DynamicMenu|m|name:fruit;nodeSet:/list/item;cellTextValue:{$XPath:text()};"
						+ "layoutType:Vertical;cellHeight:20;cellWidth:100;FcellFillPaint:FFAAAA;cellFillPaint:EEEEEE;LinePaint:000000",
						"DynamicMenu|n|name:none;nodeSet:/list/nothing;cellTextValue:{$XPath:text()};layoutType:Vertical;cellHeight:20",
						"Text|T|LinePaint:000000|Selected index(fruit)")),
				Contents.table("_S", "_S_I", rows("m|0,0,100,60,1", "n|0,70,100,20,1", "T|0,100,170,20,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "n|0:indefinite:1|ni|root", "m|0:indefinite:1|mi|root",
						"T|0:indefinite:1|t|root"))));
		// The selection index counts from 1, so the first cell is selected from the start. The
		// point (90,5) inside that 20-high cell shows the focused fill colour.
		assertEquals("[Selected 1]", Screens.text(canvas, "T"));
		assertEquals(0xFFAAAA, Screens.render(canvas).getRGB(90, 5) & 0xFFFFFF);
		// The menu whose node set matches nothing still leaves something drawn in its area at rows
		// 70 to 90.
		assertTrue(PlayerTest.drawn(Screens.render(canvas), 0, 70, 100, 90));
		phone.press(Phone.DOWN);
		assertEquals("[Selected 2]", text("T", "[Selected 2]"));
		assertEquals(0xFFAAAA, Screens.render(canvas).getRGB(90, 25) & 0xFFFFFF);
		// With 20-pixel cells, y 45 falls in the third cell, covering rows 40 to 59, so the tap
		// selects index 3.
		tap(50, 45, false);
		assertEquals("[Selected 3]", text("T", "[Selected 3]"));
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);

		// a complex menu draws its template actions in each cell, the focused one with its own templates
		play("complex", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", rows(xml, "DynamicMenu|c|Player:complexdynamicmenu;name:cx;nodeSet:/list/item;"
						+ "layoutType:Vertical;cellHeight:30;cellWidth:100;mediaIDs:rx;FmediaIDs:fx;cellLeft:0;cellTop:0",
						"Rectangle|rx|FillPaint:00FF00", "Rectangle|fx|FillPaint:FF0000", "Text|T|LinePaint:000000|Selected index(cx)")),
				Contents.table("_S", "_S_I", rows("c|0,0,100,100,1", "rx|85,5,10,10,1", "fx|85,5,10,10,1", "T|0,180,170,20,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "c|0:indefinite:1|ci|root", "T|0:indefinite:1|t|root"))));
		// Cells are 30 high, so (90,10) sits in cell 1 and (90,40) in cell 2. Each lies at offset
		// (5,5) to (15,15) of its cell, where the templates are placed. The unfocused cell shows
		// the green template and the focused cell shows the red one.
		phone.press(Phone.DOWN);
		assertEquals("[Selected 2]", text("T", "[Selected 2]"));
		BufferedImage screen = Screens.render(canvas);
		assertEquals(0x00FF00, screen.getRGB(90, 10) & 0xFFFFFF);
		assertEquals(0xFF0000, screen.getRGB(90, 40) & 0xFFFFFF);
	}

	@Test
	public void menusAndGroupsWithoutCellsOrItemsLeaveTheRestWorking() throws Exception {
		// a table without visibleCols lays out three columns; once it has ended, the arrows go to the group
		play("table", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|v|0|")),
				Contents.table("_C", "_C_I", rows("XmlData|doc|content:<list><item>Apple</item><item>Pear</item><item>Plum</item></list>",
						"DynamicMenu|t|name:table;nodeSet:/list/item;cellTextValue:{$XPath:text()};layoutType:Table;cellHeight:20;"
								+ "cellWidth:50;cellFillPaint:EEEEEE", "Rectangle|D|FillPaint:FF0000", "Rectangle|E|FillPaint:00FF00")),
				Contents.table("_S", "_S_I", rows("t|0,0,150,40,1", "D|0,100,40,40,1", "E|50,100,40,40,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "NAV_seq|0:indefinite:1|carousel|root|VK_DOWN;VK_UP",
						"D|0:indefinite:1|x0|carousel", "E|0:indefinite:1|x1|carousel", "t|0:1000:1|ti|root"))));
		// Columns are 50 wide, so x 75 falls in the second column and shows the cell fill.
		assertEquals(0xEEEEEE, Screens.render(canvas).getRGB(75, 10) & 0xFFFFFF);
		// Waiting past the table's 1000 ms lifetime means DOWN reaches the carousel, which then
		// shows E.
		Thread.sleep(1000);
		phone.press(Phone.DOWN);
		assertEquals(0x00FF00, Screens.render(canvas).getRGB(60, 110) & 0xFFFFFF);
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);
		phone.waitFor("My Contents");

		// a menu with no cells loaded leaves a tap to the group under it; a group of four direction keys and no items
		// is released with the content, and the persistent variable is saved
		play("empty", Contents.jmm(176, 220, 0, 0xFFFFFF, "", Contents.table("_V", "_V_I", rows("|f|0|", "|kept|0|no|persistent")),
				Contents.table("_C", "_C_I", rows("DynamicMenu|e|name:none;nodeSet:/list/item;cellTextValue:{$XPath:text()};"
						+ "layoutType:Vertical;cellHeight:20", "Text|A|LinePaint:000000|one", "Text|B|LinePaint:000000|two",
						"Rectangle|D|FillPaint:FF0000")),
				Contents.table("_S", "_S_I", rows("e|0,100,176,40,1", "pa|LAYER:SCROLL:0,100,176,40,1", "A|0,0,40,20,1",
						"B|50,0,40,20,1", "pa|END", "D|0,0,40,40,1")),
				Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|",
						"NAV_par|0:indefinite:1|nav|root|VK_LEFT;VK_RIGHT;VK_ENTER&horizontal:0:pa",
						"A|0:indefinite:1|a|nav|@6:f>>1%one", "B|0:indefinite:1|b|nav|@6:f>>1%two", "e|0:indefinite:1|ei|root",
						"NAV_par|0:indefinite:1|g|root|VK_LEFT;VK_RIGHT;VK_UP;VK_DOWN", "D|0:indefinite:1|d|g",
						"|0:50:1|o|root|6:200$kept>>1%yes"))));
		// The short-lived row sets the persistent variable at 200 ms.
		expect("kept", "yes");
		// The empty menu covers (60,110), but with no cells the tap passes to B. B sits at x 50
		// inside the layer placed at y 100.
		tap(60, 110, false);
		expect("f", "two");
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.FIRE);
		phone.waitFor("My Contents");
		// Persistent variables are saved when the content is left. Each record reads as name,
		// `::=` and value, and the loop joins all records with `;`.
		RecordStore store = RecordStore.openRecordStore("Persistent_vars_rs_name", false);
		String records = "";
		for (RecordEnumeration all = store.enumerateRecords(null, null, false); all.hasNextElement();) {
			records += new String(all.nextRecord()) + ";";
		}
		store.closeRecordStore();
		assertTrue(records, records.contains("kept::=yes;"));
	}

	/** Whether the text drawn in rows y0 to y1 before is drawn higher up after. */
	private static boolean movedUp(BufferedImage before, BufferedImage after, int y0, int y1) {
		// The before rows must contain some dark pixel, or an empty match would pass trivially.
		// Each row string is 51 characters ending in a newline, so a match can only start at a row
		// boundary. Searching rows 0 to y1-2 leaves out the original position: for y0 = 20 and y1
		// = 27, seven rows must match starting at row 19 or higher.
		String text = rows(before, y0, y1);
		return text.indexOf('#') != -1 && rows(after, 0, y1 - 1).indexOf(text) != -1;
	}

	/** The dark pixels (text) of the given rows of the left part of the screen, as text. */
	static String rows(BufferedImage screen, int from, int to) {
		// Only x 0 to 49 is sampled. A pixel is `#` when its red, green and blue sum to less than
		// 0x180 (384): black (0) gives `#`, while white (765) and mid grey (128 × 3 = 384) give
		// `.`.
		StringBuffer text = new StringBuffer();
		for (int y = from; y < to; y++) {
			for (int x = 0; x < 50; x++) {
				int rgb = screen.getRGB(x, y);
				text.append(((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 0x180 ? '#' : '.');
			}
			text.append('\n');
		}
		return text.toString();
	}
}
