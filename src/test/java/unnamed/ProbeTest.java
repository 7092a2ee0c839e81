package unnamed;

import org.junit.Test;
import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

public class ProbeTest {
	static String[][] rows(String... r) { String[][] a = new String[r.length][]; for (int i = 0; i < r.length; i++) a[i] = r[i].split("\\|", -1); return a; }

	@Test
	public void probe() throws Exception {
		Contents contents = new Contents();
		contents.put("Res/pic.png", Contents.png(40, 40, 0xC81E1E));
		contents.put("Res/bg.png", Contents.png(20, 20, 0xDDDDFF));
		byte[][] t = {
			Contents.table("_V", "_V_I", rows("|v1|0|World", "|w|1|60")),
			Contents.table("_C", "_C_I", rows("Text|t1|LinePaint:FF0000;FontSize:SIZE_LARGE;FontStyle:STYLE_BOLD|Hello {$v1}",
				"Text|t2|LinePaint:0000FF;Wrap:true;Alignment:center|A long text that wraps over several lines in the box",
				"Image|i1|FileName:Res/pic.png", "Rectangle|r1|FillPaint:00FF00;LinePaint:0000FF",
				"RoundRectangle|r2|FillPaint:FFFF00;LinePaint:000000", "Ellipse|e1|FillPaint:FF00FF;LinePaint:000000",
				"Image|i2|FileName:Res/pic.png;fit:rescaling")),
			Contents.table("_S", "_S_I", rows("t1|5,5,170,30,1", "t2|5,35,100,60,1", "i1|5,100,60,60,1", "r1|70,100,$w,40,2", "r2|120,100,40,40,3", "e1|100,120,40,40,4", "i2|5,165,80,40,1")),
			Contents.table("_T", "_T_I", rows("par|0:indefinite:1|root|", "t1|0:indefinite:1|n1|root", "t2|0:indefinite:1|n2|root", "i1|0:indefinite:1|n3|root", "r1|0:indefinite:1|n4|root", "r2|0:indefinite:1|n5|root", "e1|0:indefinite:1|n6|root", "i2|0:indefinite:1|n7|root"))};
		contents.put("a.jmm", Contents.jmm(176, 220, 0, 0xFFFFEE, "Res/bg.png", t));
		contents.put("b.jmm", Contents.jmm(88, 110, 30, 0xFFFFEE, "", t));
		contents.put("c.jmm", Contents.jmm(100, 100, 8, 0x222222, "", t));
		Phone phone = Phone.start(false);
		for (String n : new String[] {"a", "b", "c"}) {
			phone.download(contents.url + n + ".jmm");
			Object canvas = phone.play(n);
			Thread.sleep(1000);
			Screens.save(canvas, "/tmp/p_" + n + ".png");
			phone.press(Phone.LEFT_SOFT);
			phone.press(Phone.FIRE);
			for (int i = 0; i < 10; i++) { System.err.println("CUR " + phone.current()); Thread.sleep(100); }
		}
		contents.stop();
	}
}
