package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends Widget {
	
	private Font	font;
	
	private Vector		lines;
	
	private int	color, alignment;
	
	private Image		image;
	
	private int		spaceWidth		= 0, baselineOffset;
	
	private boolean	wrap;
	
	private boolean autoScroll		= false;
	
	private int		scrollOffset;
	
	private int		contentWidth;
	
	
	public TextItem(ExecActor element) {
		super(element);
	}
	
	
	public final void reset() {
		super.reset();
		lines.removeAllElements();
		lines = null;
		font = null;
		image = null;
	}
	
	
	protected static int parseFace(String str) {
		int i = Font.FACE_MONOSPACE;
		if (str.equals("FACE_SYSTEM")) {
			i = Font.FACE_SYSTEM;
		} else if (str.equals("FACE_PROPORTIONAL")) {
			i = Font.FACE_PROPORTIONAL;
		}
		return i;
	}
	
	
	protected static int parseSize(String str) {
		int i = Font.SIZE_SMALL;
		if (str.equals("MEDIUM")) {
			i = Font.SIZE_MEDIUM;
		} else if (str.equals("LARGE")) {
			i = Font.SIZE_LARGE;
		}
		return i;
	}
	
	
	protected static int parseStyle(String str) {
		int i = Font.STYLE_PLAIN;
		str = str.toLowerCase();
		if (str.equals("bold")) {
			i = Font.STYLE_BOLD;
		} else if (str.equals("italic")) {
			i = Font.STYLE_ITALIC;
		} else if (str.equals("bold italic")) {
			i = 3;
		}
		return i;
	}
	
	
	public final boolean isReady() {
		finished = false;
		if (lines != null) {
			lines.removeAllElements();
			lines = null;
			onTitle(null);
			requestRepaint();
		}
		return true;
	}
	
	
	protected void onTitle(String title) {
		super.onTitle(title);
		if (title == null || title.equals("AutoScroll")) {
			if (!view.getString("AutoScroll").equals("true")) {
				autoScroll = false;
			} else {
				if (scrollBar != null && scrollBar.getEnabled()) {
					scrollBar.setEnabled(false);
				} else {
					if (scrollBar != null) {
						scrollBar.dispose();
					}
					scrollBar = null;
				}
				autoScroll = true;
			}
		}
		if (title == null || title.equals("Wrap")) {
			if (view.getString("Wrap").equals("false")) {
				wrap = false;
			} else {
				wrap = true;
			}
		}
		if (title == null && lines == null) {
			String paint = getText();
			String s2;
			if ((s2 = view.getString("ListImage").trim()) != null
					&& !s2.equals("")) {
				image = loadImage(s2);
			}
			font = Font.getFont(
					parseFace(view.getString("FontFamily")),
					parseStyle(view.getString("FontStyle")),
					parseSize(view.getString("FontSize")));
			baselineOffset = 0;
			int i1 = font.getBaselinePosition() * 10 / font.getHeight();
			if (i1 < 7) {
				baselineOffset = (font.getHeight() << 3) / 10
						- font.getBaselinePosition();
			}
			lastSize = font.getHeight();
			spaceWidth = font.charWidth(' ');
			Vector line = new Vector(3);
			int i3;
			while ((i3 = paint.indexOf("\n")) != -1) {
				line.addElement(paint.substring(0, i3));
				paint = paint.substring(i3 + 1);
			}
			line.addElement(paint);
			int i4 = app.getBounds().getValues()[2];
			int i5 = line.size();
			lines = new Vector(3);
			int i6;
			boolean bLimit = (i6 = view.getIndex("LineNumber")) > 0
					&& i6 != Integer.MAX_VALUE;
			if (wrap) {
				int i9 = 0;
				int i10 = 0;
				int i11 = 0;
				if (image != null) {
					i9 = image.getWidth() + spaceWidth;
					i11 = image.getHeight();
				}
				StringBuffer buf = new StringBuffer();
				for (int b2 = 0; b2 < i5; b2++) {
					if (i10 > i11 || i4 - i9 < 0) {
						i9 = 0;
					}
					String s5 = (String) line.elementAt(b2);
					i10 = wrapLine(buf, lines, s5, i4, i9, i11, i10);
					buf.delete(0, buf.length());
				}
				if (bLimit && lines.size() > i6) {
					for (int i13 = lines.size() - 1; i13 >= i6; i13--) {
						lines.removeElementAt(i13);
					}
				}
				contentWidth = lines.size() * lastSize;
			} else {
				contentWidth = 0;
				if (bLimit && i5 > i6) {
					i5 = i6;
				}
				for (int b1 = 0; b1 < i5; b1++) {
					String s4 = (String) line.elementAt(b1);
					contentWidth = Math.max(contentWidth, font.stringWidth(s4));
					lines.addElement(s4);
				}
			}
			color = view.getIntValue("LinePaint");
			if (color == -1) {
				color = 0;
			}
			String s8;
			alignment = (s8 = view.getString("Alignment")
					.toLowerCase())
					.equals("right") ? Graphics.RIGHT
					: s8
					.equals("left") ? Graphics.LEFT
					: s8
					.equals("center") ? Graphics.HCENTER
					: s8
					.equals("left-center") ? (Graphics.LEFT |
					Graphics.HCENTER)
					: s8
					.equals("right-center") ? (Graphics.RIGHT |
					Graphics.HCENTER)
					: s8
					.equals("top-center") ? (Graphics.TOP |
					Graphics.HCENTER)
					: defaultAlignment();
			line.removeAllElements();
		}
	}
	
	
	private int wrapLine(StringBuffer lineSb, Vector mLines, String lineStr,
			int paintableWidth, int startX, int imageH, int paintedH) {
		Vector lineToks = new Vector();
		int i1;
		while ((i1 = indexOfSpace(lineStr)) != -1) {
			lineToks.addElement(lineStr.substring(0, i1));
			lineStr = lineStr.substring(i1 + 1, lineStr.length());
		}
		lineToks.addElement(lineStr);
		short s1 = (short) lineToks.size();
		for (short i2 = 0; i2 < s1; i2++) {
			if (paintedH > imageH || paintableWidth - startX < 0) {
				startX = 0;
			}
			String s2 = (String) lineToks.elementAt(i2);
			if (lineSb.length() == 0) {
				lineSb.append(s2);
			} else if (font.stringWidth(s2)
					+ spaceWidth
					+ font.stringWidth(lineSb.toString()) < paintableWidth
					- startX) {
				lineSb.append(" ").append(s2);
			} else {
				mLines.addElement(lineSb.toString());
				lineSb.delete(0, lineSb.length());
				paintedH += lastSize;
				lineSb.append(s2);
			}
		}
		mLines.addElement(lineSb.toString());
		paintedH += lastSize;
		return paintedH;
	}
	
	protected final void setLinePaint(int color) {
		this.color = color;
	}
	
	
	protected void paintOverlay(Graphics g, int[] b) {
		g.setFont(font);
		g.setColor(color);
		if (finished || lines == null) {
			drawLabel(g, b[0] + 2, b[1] + 2, loadingText);
			return;
		}
		int i1 = lines.size();
		int totalTextHeight = lastSize * i1;
		if (b[3] == 0) {
			b[3] = totalTextHeight;
		}
		int startY = b[1];
		int w = b[2];
		int h = b[3];
		int currentStartY = b[1];
		int i4 = 0;
		int myAlign = this.alignment;
		int startX;
		if (wrap || (scrollBar != null && scrollBar.verticalDraggable) || b[2] >= contentWidth) {
			switch (myAlign) {
			case Graphics.RIGHT:
				startX = b[0] + w;
				break;
			case (Graphics.LEFT | Graphics.HCENTER):
				startX = b[0];
				myAlign = Graphics.LEFT;
				break;
			case (Graphics.RIGHT | Graphics.HCENTER):
				startX = b[0] + w;
				myAlign = Graphics.RIGHT;
				break;
			case (Graphics.TOP | Graphics.HCENTER):
				startX = b[0] + w / 2;
				myAlign = Graphics.HCENTER;
				break;
			case Graphics.HCENTER:
				startX = b[0] + w / 2;
				break;
			default:
				startX = b[0];
				break;
			}
		} else {
			myAlign = Graphics.LEFT;
			startX = b[0];
		}
		if ((alignment == Graphics.HCENTER || alignment == (Graphics.LEFT | Graphics.HCENTER) || alignment == (Graphics.RIGHT | Graphics.HCENTER))
				&& totalTextHeight < h) {
			i4 = (h - totalTextHeight) / 2;
		}
		int i6 = 0;
		int i7 = 0;
		if (image != null) {
			i6 = image.getWidth() + spaceWidth;
			i7 = image.getHeight();
			if (originY <= i7) {
				if (wrap) {
					g.drawImage(image, startX, ((startY - originY) - scrollOffset),
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(image, startX - scrollOffset, startY - originY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		for (int i10 = 0; i10 < i1; i10++) {
			if (startY - b[1] > i7) {
				i6 = 0;
			} else if (w - i6 < 0) {
				i6 = 0;
				while (startY - b[1] < i7) {
					startY += lastSize;
				}
				currentStartY = startY;
			}
			if (scrollOffset != 0
					|| (startY - b[1] >= originY && currentStartY - b[1] < h)) {
				try {
					if (wrap) {
						g.drawString((String) lines.elementAt(i10), startX + i6,
								currentStartY + baselineOffset + i4 - scrollOffset,
								Graphics.TOP | myAlign);
					} else {
						g.drawString((String) lines.elementAt(i10), startX + i6
								- scrollOffset, currentStartY + baselineOffset + i4,
								Graphics.TOP | myAlign);
					}
					currentStartY += lastSize;
				} catch (Exception exception) {
				}
			}
			startY += lastSize;
		}
		if (scrollBar != null && startY - b[1] > h) {
			scrollBar.paintScrollBar(startY, b, g, true);
			if (!host.isVisible()) {
				bounds[0] = b[0];
				bounds[1] = b[1];
				bounds[2] = b[2];
				bounds[3] = b[3];
			}
		}
	}
	
	protected final void setDefaultPaint(Graphics gc) {
	}
	
	
	private static int indexOfSpace(String lineStr) {
		int length = lineStr.length();
		int spaceIndex = lineStr.indexOf(" ");
		int i4 = 0;
		while (spaceIndex == i4 && i4 < length - 1) {
			spaceIndex = lineStr.indexOf(" ", ++i4);
		}
		return spaceIndex;
	}
	
	
	protected String getText() {
		String text;
		try {
			String str = view.getAttribute("TextValue").trim();
			text = view.resolveText(str, this, null);
		} catch (Exception e) {
			e.printStackTrace();
			text = "";
		}
		return text;
	}
	
	
	public final void attachTo(ViewHost owner, long timeStamp) {
		super.attachTo(owner, timeStamp);
		int[] area = app.getBounds().getValues();
		int w = wrap ? area[3] : area[2];
		if (autoScroll && (scrollBar == null || !scrollBar.verticalDraggable) && w < contentWidth) {
			new Thread(new AnimationLoop(this)).start();
		}
	}
	
	
	public final void setIdle() {
		super.setIdle();
	}
	
	
	protected int defaultAlignment() {
		return Graphics.LEFT;
	}
	
	static int getScrollOffset(TextItem item) {
		return item.scrollOffset;
	}
	
	static int getContentWidth(TextItem item) {
		return item.contentWidth;
	}
	
	// the second argument is ignored; the offset always grows by one
	static int incrementScrollOffset(TextItem item, int increment) {
		return ++item.scrollOffset;
	}
	
	static boolean isWrap(TextItem item) {
		return item.wrap;
	}
	
	
	static int setScrollOffset(TextItem item, int offset) {
		item.scrollOffset = offset;
		return offset;
	}
}
