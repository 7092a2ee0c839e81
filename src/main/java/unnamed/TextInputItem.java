/*
 * Shows a view's value as a framed text item and edits it in one shared full-screen TextBox.
 * Releasing FIRE loads the "value" attribute into the box, with constraints chosen by the input
 * type, and switches the display to it. Ok writes the text back to the view and re-lays out the
 * item through dataChanged, while Cancel keeps the view's value; both then return to the host
 * canvas. onShow scrolls the host so the item is in view and marks it selected, which changes how
 * paintOverlay frames it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class TextInputItem extends TextItem implements CommandListener {
	/**
	 * Static, so every input item shares one box; on each FIRE release its listener is pointed at
	 * the item being edited, and commandAction clears it again.
	 */
	private static final TextBox	textBox;
	// input type: 1 numeric, 2 password, anything else free text
	private int						inputMode;
	
	static {
		
		(textBox = new TextBox("Text Input Box", "", 120, TextField.ANY)).addCommand(new Command("Ok", Command.OK, 1));
		textBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
	}
	
	public TextInputItem(ExecActor element) {
		super(element);
	}
	
	
	protected final void paintOverlay(Graphics g, int[] b) {
		if (selected) {
			paintSelectionBorder(g, b);
		} else {
			paintContent(g, b);
		}
		super.paintOverlay(g, b);
		bounds[0] = b[0];
		bounds[1] = b[1];
		bounds[2] = b[2];
		bounds[3] = b[3];
	}
	
	
	public final void onShow() {
		int[] pb = host.getBounds();
		int[] cb = bounds;
		// Example: host x=0, w=100 and item x=90, w=30 give relativeStartX 90 and relativeEndX
		// -10; since -10+30=20>0, 20 is passed to scrollHorizontal because the item's right edge
		// overflows by 20.
		int relativeStartX = cb[0] - pb[0];
		int startXSoFar = -host.getScrollX();
		int halfMoveDeltaX = (cb[2] - pb[2]) / 2;
		int candidateX = relativeStartX + halfMoveDeltaX;
		if (relativeStartX < 0) {
			host.scrollHorizontal((startXSoFar < candidateX) ? candidateX : startXSoFar);
		} else {
			int relativeEndX = relativeStartX - pb[2];
			if (relativeEndX > 0 || relativeEndX + cb[2] > 0) {
				host.scrollHorizontal(relativeEndX + cb[2]);
			} else if (candidateX < 0) {
				if (startXSoFar < candidateX) {
					host.scrollHorizontal(candidateX);
				} else {
					host.scrollHorizontal(startXSoFar);
				}
			}
		}
		// The vertical pass repeats the horizontal logic with y and height.
		int relativeStartY = cb[1] - pb[1];
		int startYField = -host.getScrollY();
		int halfMoveDeltaY = (cb[3] - pb[3]) / 2;
		int candidateY = halfMoveDeltaY + relativeStartY;
		if (relativeStartY < 0) {
			host.scrollVertical((startYField < candidateY) ? candidateY : startYField);
		} else {
			int relativeEndY = relativeStartY - pb[3];
			if (relativeEndY > 0 || relativeEndY + cb[3] > 0) {
				host.scrollVertical(relativeEndY + cb[3]);
			} else if (candidateY < 0) {
				if (startYField < candidateY) {
					host.scrollVertical(candidateY);
				} else {
					host.scrollVertical(startYField);
				}
			}
		}
		selected = true;
		// Width and height grow by one so the right and bottom edges that drawRect covers are
		// repainted too.
		host.getCanvas().repaintArea(pb[0], pb[1], pb[2] + 1, pb[3] + 1);
	}
	
	
	protected final String getText() {
		String str = view.getAttribute("value").trim();
		str = view.resolveText(" " + str, this, null);
		// Masking runs after resolveText, so the number of asterisks matches the resolved string,
		// not the stored value.
		if (inputMode == 2) {
			int length = str.length();
			StringBuffer sb = new StringBuffer(length);
			for (int i = 0; i < length; ++i) {
				sb.append('*');
			}
			str = sb.toString();
		}
		return str;
	}
	
	
	public final boolean onKeyPressed(int code) {
		// Returns true only for FIRE; the editor itself opens on the release.
		if (code == Canvas.FIRE) {
			return true;
		}
		return false;
	}
	
	
	public final void onKeyReleased(int code) {
		try {
			if (code == Canvas.FIRE) {
				try {
					if (inputMode == 1) {
						textBox.setConstraints(TextField.NUMERIC);
					} else if (inputMode == 2) {
						textBox.setConstraints(TextField.PASSWORD);
					} else {
						textBox.setConstraints(TextField.ANY);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					textBox.setString(view.getAttribute("value").trim());
				} catch (Exception e) {
					e.printStackTrace();
					textBox.setString("");
				}
				// The context host must be the running MIDlet; otherwise the cast throws and the
				// outer catch only logs it.
				Display.getDisplay((MIDlet)view.context.host).setCurrent(textBox);
				textBox.setCommandListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public final void commandAction(Command cmd, Displayable disp) {
		if (disp == textBox) {
			String label;
			if ((label = cmd.getLabel()).equals("Ok")) {
				((PersistentVariable)view).applyOperation((inputMode == 1) ? 12 : 1, textBox.getString(), 0);
				dataChanged();
			} else if (label.equals("Cancel")) {
				// Cancel reloads the untrimmed stored value into the box and leaves the view
				// unchanged.
				textBox.setString(view.getAttribute("value"));
			}
			textBox.setCommandListener(null);
			Display.getDisplay((MIDlet)view.context.host).setCurrent(host.getCanvas());
		}
		// Runs for every command, including commands from other displayables.
		finished = false;
	}
	
	
	protected final void readProperties(String title) {
		// Read before the superclass call because TextItem.readProperties calls getText during
		// layout, and the password mask depends on inputMode.
		inputMode = view.getIntAttribute("type");
		super.readProperties(title);
	}
	
	protected final int defaultAlignment() {
		// TextItem.paintOverlay draws this pair left-anchored and centres the text vertically when
		// it is shorter than the box.
		return Graphics.LEFT | Graphics.HCENTER;
	}
	
	
	protected final void paintContent(Graphics g, int[] b) {
		g.setColor(8947712);
		g.drawRect(b[0], b[1], b[2], b[3]);
	}
}
