/*
 * Lays out and paints a view's text as a block of lines, using font, colour, alignment, leading
 * image, line limit and auto-scroll read from the view's attributes. readProperties(null) builds
 * the cached line list once: it splits the text on newlines, then either word-wraps each paragraph
 * to the app width or keeps each paragraph whole, and records contentLength. paintOverlay draws
 * from that cache, and dataChanged discards it so that the next readProperties rebuilds it. When
 * auto-scroll is on and the content exceeds the area, attachTo starts an AnimationLoop that moves
 * scrollOffset through the package-level static accessors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends Widget {
	
	private Font	font;
	
	/**
	 * Laid-out lines. Null means not built yet: paintOverlay then shows the loading label, and
	 * readProperties(null) rebuilds the list.
	 */
	private Vector		lines;
	
	private int	color, alignment;
	
	private Image		image;
	
	/**
	 * spaceWidth is the font's width of one space; baselineOffset is added to the y position of
	 * each line.
	 */
	private int		spaceWidth		= 0, baselineOffset;
	
	private boolean	wrap;
	
	private boolean autoScroll		= false;
	
	/**
	 * Scroll in pixels applied to the painted text: vertical when wrapping, horizontal otherwise.
	 */
	private int		scrollOffset;
	
	/**
	 * Total text height (lines times scrollStep) when wrapping; otherwise the pixel width of the
	 * widest paragraph. attachTo compares it with the area to decide whether to auto-scroll.
	 */
	private int		contentLength;
	
	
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
		// Any other name, including a differently cased one, gives monospace; parseSize likewise
		// falls back to small.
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
		// Lowercased first, so style names match in any case, unlike face and size names.
		str = str.toLowerCase();
		if (str.equals("bold")) {
			i = Font.STYLE_BOLD;
		} else if (str.equals("italic")) {
			i = Font.STYLE_ITALIC;
		} else if (str.equals("bold italic")) {
			i = Font.STYLE_BOLD | Font.STYLE_ITALIC;
		}
		return i;
	}
	
	
	public final boolean dataChanged() {
		finished = false;
		// Rebuilds only when lines were already laid out; otherwise only the finished flag is
		// cleared.
		if (lines != null) {
			lines.removeAllElements();
			lines = null;
			readProperties(null);
			requestRepaint();
		}
		return true;
	}
	
	
	protected void readProperties(String title) {
		super.readProperties(title);
		if (title == null || title.equals("AutoScroll")) {
			if (!view.getString("AutoScroll").equals("true")) {
				autoScroll = false;
			} else {
				// Auto-scroll replaces manual scrolling: an enabled scroll bar is disabled, and
				// any other scroll bar is disposed and dropped.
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
			// Wrapping stays on unless the attribute is exactly "false".
			if (view.getString("Wrap").equals("false")) {
				wrap = false;
			} else {
				wrap = true;
			}
		}
		if (title == null && lines == null) {
			String text = getText();
			String listImage;
			if ((listImage = view.getString("ListImage").trim()) != null
					&& !listImage.equals("")) {
				image = loadImage(listImage);
			}
			font = Font.getFont(
					parseFace(view.getString("FontFamily")),
					parseStyle(view.getString("FontStyle")),
					parseSize(view.getString("FontSize")));
			baselineOffset = 0;
			// Example: font height 20 and baseline 12 give ratio 6, below 7, so the offset is
			// 160/10 - 12 = 4 pixels, which puts the baseline at 80% of the height.
			int baselineRatio = font.getBaselinePosition() * 10 / font.getHeight();
			if (baselineRatio < 7) {
				baselineOffset = (font.getHeight() << 3) / 10
						- font.getBaselinePosition();
			}
			scrollStep = font.getHeight();
			spaceWidth = font.charWidth(' ');
			Vector paragraphs = new Vector(3);
			int pos;
			// Each newline ends a paragraph, so a trailing newline leaves an empty last paragraph.
			while ((pos = text.indexOf("\n")) != -1) {
				paragraphs.addElement(text.substring(0, pos));
				text = text.substring(pos + 1);
			}
			paragraphs.addElement(text);
			int width = app.getBounds().getValues()[2];
			int count = paragraphs.size();
			lines = new Vector(3);
			int maxLines;
			// A limit applies only to a positive value other than Integer.MAX_VALUE.
			boolean bLimit = (maxLines = view.getInt("LineNumber")) > 0
					&& maxLines != Integer.MAX_VALUE;
			if (wrap) {
				int imageWidth = 0;
				int paintedHeight = 0;
				int imageHeight = 0;
				if (image != null) {
					imageWidth = image.getWidth() + spaceWidth;
					imageHeight = image.getHeight();
				}
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < count; i++) {
					// The image indent is kept only while the lines so far are no taller than the
					// image and the indent fits within the width.
					if (paintedHeight > imageHeight || width - imageWidth < 0) {
						imageWidth = 0;
					}
					String paragraph = (String) paragraphs.elementAt(i);
					paintedHeight = wrapLine(buf, lines, paragraph, width, imageWidth, imageHeight, paintedHeight);
					buf.delete(0, buf.length());
				}
				// Truncation runs after wrapping, so maxLines counts wrapped lines, not
				// paragraphs.
				if (bLimit && lines.size() > maxLines) {
					for (int i = lines.size() - 1; i >= maxLines; i--) {
						lines.removeElementAt(i);
					}
				}
				contentLength = lines.size() * scrollStep;
			} else {
				contentLength = 0;
				// Without wrapping each paragraph is one line, so the limit cuts whole paragraphs.
				if (bLimit && count > maxLines) {
					count = maxLines;
				}
				for (int i = 0; i < count; i++) {
					String paragraph = (String) paragraphs.elementAt(i);
					contentLength = Math.max(contentLength, font.stringWidth(paragraph));
					lines.addElement(paragraph);
				}
			}
			color = view.getHexInt("LinePaint");
			// A result of -1 is replaced by 0, which is black.
			if (color == -1) {
				color = 0;
			}
			String align;
			// Unrecognised or missing names fall back to defaultAlignment, which subclasses
			// override.
			alignment = (align = view.getString("Alignment")
					.toLowerCase())
					.equals("right") ? Graphics.RIGHT
					: align
					.equals("left") ? Graphics.LEFT
					: align
					.equals("center") ? Graphics.HCENTER
					: align
					.equals("left-center") ? (Graphics.LEFT |
					Graphics.HCENTER)
					: align
					.equals("right-center") ? (Graphics.RIGHT |
					Graphics.HCENTER)
					: align
					.equals("top-center") ? (Graphics.TOP |
					Graphics.HCENTER)
					: defaultAlignment();
			paragraphs.removeAllElements();
		}
	}
	
	
	private int wrapLine(StringBuffer lineSb, Vector mLines, String lineStr,
			int paintableWidth, int startX, int imageH, int paintedH) {
		Vector lineToks = new Vector();
		int spaceIndex;
		// indexOfSpace skips spaces at the start of the remainder, so leading spaces stay attached
		// to the word that follows them.
		while ((spaceIndex = indexOfSpace(lineStr)) != -1) {
			lineToks.addElement(lineStr.substring(0, spaceIndex));
			lineStr = lineStr.substring(spaceIndex + 1, lineStr.length());
		}
		lineToks.addElement(lineStr);
		short count = (short) lineToks.size();
		for (short i = 0; i < count; i++) {
			if (paintedH > imageH || paintableWidth - startX < 0) {
				startX = 0;
			}
			String word = (String) lineToks.elementAt(i);
			// Greedy fill: a word joins the line only if line, space and word together stay
			// strictly narrower than the width minus the image indent. A word wider than the whole
			// line still starts a line of its own.
			if (lineSb.length() == 0) {
				lineSb.append(word);
			} else if (font.stringWidth(word)
					+ spaceWidth
					+ font.stringWidth(lineSb.toString()) < paintableWidth
					- startX) {
				lineSb.append(" ").append(word);
			} else {
				mLines.addElement(lineSb.toString());
				lineSb.delete(0, lineSb.length());
				paintedH += scrollStep;
				lineSb.append(word);
			}
		}
		// The last partial line is flushed on every call, so an empty paragraph yields one empty
		// line, and the returned height counts that line.
		mLines.addElement(lineSb.toString());
		paintedH += scrollStep;
		return paintedH;
	}
	
	protected final void setLinePaint(int color) {
		this.color = color;
	}
	
	
	protected void paintOverlay(Graphics g, int[] b) {
		g.setFont(font);
		g.setColor(color);
		// While finished is set or no layout exists yet, only the loading label is drawn.
		if (finished || lines == null) {
			drawLabel(g, b[0] + 2, b[1] + 2, loadingText);
			return;
		}
		int lineCount = lines.size();
		int totalTextHeight = scrollStep * lineCount;
		// A zero height is replaced with the full text height, written back into the caller's
		// array.
		if (b[3] == 0) {
			b[3] = totalTextHeight;
		}
		int startY = b[1];
		int w = b[2];
		int h = b[3];
		int currentStartY = b[1];
		int extraSpace = 0;
		int myAlign = this.alignment;
		int startX;
		// Alignment is honoured when the text fits or scrolls vertically. A non-wrapped line wider
		// than the box is forced left, so horizontal scrolling starts from its left edge.
		if (wrap || (scrollBar != null && scrollBar.verticalDraggable) || b[2] >= contentLength) {
			switch (myAlign) {
			case Graphics.RIGHT:
				startX = b[0] + w;
				break;
			// The combined values are reduced to a single anchor that drawString accepts.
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
		// Example: height 100 and two 20-pixel lines give extraSpace (100 - 40) / 2 = 30 for the
		// centred variants.
		if ((alignment == Graphics.HCENTER || alignment == (Graphics.LEFT | Graphics.HCENTER) || alignment == (Graphics.RIGHT | Graphics.HCENTER))
				&& totalTextHeight < h) {
			extraSpace = (h - totalTextHeight) / 2;
		}
		int indent = 0;
		int imageHeight = 0;
		if (image != null) {
			indent = image.getWidth() + spaceWidth;
			imageHeight = image.getHeight();
			if (originY <= imageHeight) {
				if (wrap) {
					g.drawImage(image, startX, ((startY - originY) - scrollOffset),
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(image, startX - scrollOffset, startY - originY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		for (int i = 0; i < lineCount; i++) {
			// Lines beside the image are indented by its width plus a space, and once below it the
			// indent drops to zero. If the indent leaves no room, lines move down past the image
			// instead.
			if (startY - b[1] > imageHeight) {
				indent = 0;
			} else if (w - indent < 0) {
				indent = 0;
				while (startY - b[1] < imageHeight) {
					startY += scrollStep;
				}
				currentStartY = startY;
			}
			// startY advances for every line but currentStartY only for drawn lines, so lines
			// above originY are skipped without leaving a gap. With a nonzero scrollOffset, every
			// line is drawn.
			if (scrollOffset != 0
					|| (startY - b[1] >= originY && currentStartY - b[1] < h)) {
				try {
					if (wrap) {
						g.drawString((String) lines.elementAt(i), startX + indent,
								currentStartY + baselineOffset + extraSpace - scrollOffset,
								Graphics.TOP | myAlign);
					} else {
						g.drawString((String) lines.elementAt(i), startX + indent
								- scrollOffset, currentStartY + baselineOffset + extraSpace,
								Graphics.TOP | myAlign);
					}
					currentStartY += scrollStep;
				} catch (Exception exception) {
				}
			}
			startY += scrollStep;
		}
		// The scroll bar is painted only when the laid-out lines run past the box height.
		if (scrollBar != null && startY - b[1] > h) {
			scrollBar.paintScrollBar(startY, b, g, true);
			if (!host.isRoot()) {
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
		int start = 0;
		// Example: for "  ab c" the search moves past the spaces at 0 and 1 and returns 4, so the
		// first token is "  ab".
		while (spaceIndex == start && start < length - 1) {
			spaceIndex = lineStr.indexOf(" ", ++start);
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
		// Height is compared for wrapped text and width otherwise, matching what contentLength
		// measures.
		int w = wrap ? area[3] : area[2];
		if (autoScroll && (scrollBar == null || !scrollBar.verticalDraggable) && w < contentLength) {
			new Thread(new AnimationLoop(this)).start();
		}
	}
	
	
	public final void setIdle() {
		super.setIdle();
	}
	
	
	protected int defaultAlignment() {
		return Graphics.LEFT;
	}
	
	/**
	 * These package-level accessors let the animation code read and change the private scroll
	 * state.
	 */
	static int getScrollOffset(TextItem item) {
		return item.scrollOffset;
	}
	
	static int getContentLength(TextItem item) {
		return item.contentLength;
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
