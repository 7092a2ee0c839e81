package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scroll bar of a screen, scrolling its content by keys and by pen dragging.
 */
public final class ScrollBar implements Runnable, InputHandler {
	private final static String UP_KEY_ALT = String.valueOf(Canvas.KEY_NUM2);
	private final static String DOWN_KEY_ALT = String.valueOf(Canvas.KEY_NUM8);
	private final static String LEFT_KEY_ALT = String.valueOf(Canvas.KEY_NUM4);
	private final static String RIGHT_KEY_ALT = String.valueOf(Canvas.KEY_NUM6);

	private final static String UP_ACTION = String.valueOf(Canvas.UP);
	private final static String DOWN_ACTION = String.valueOf(Canvas.DOWN);
	private final static String LEFT_ACTION = String.valueOf(Canvas.LEFT);
	private final static String RIGHT_ACTION = String.valueOf(Canvas.RIGHT);

	/**
	 * Has a reference to the screen it belongs to in order to access variables like its origin.
	 */
	private Widget screen;

	/**
	 * True if the document can be scrolled down, false otherwise.
	 */
	private boolean canMoveDown = false;

	/**
	 * True if the document can be scrolled up, false otherwise.
	 */
	private boolean canMoveUp = false;

	/**
	 * True if the document can be scrolled right, false otherwise.
	 */
	private boolean canMoveRight = false;

	/**
	 * True if the document can be scrolled left, false otherwise.
	 */
	private boolean canMoveLeft = false;

	/**
	 * True if the scrolling is performed by dragging the vertical thumb.
	 */
	boolean verticalDraggable = false;

	/**
	 * True if the scrolling is performed by dragging the horizontal thumb.
	 */
	private boolean horizontalDraggable = false;

	/**
	 * Offset added to the position of the vertical thumb.
	 */
	protected int verticalOffset = 0;

	/**
	 * Offset added to the position of the horizontal thumb.
	 */
	protected int horizontalOffset = 0;

	/**
	 * Length of the vertical thumb.
	 */
	private int verticalThumbLength;

	/**
	 * Length of the horizontal thumb.
	 */
	private int horizontalThumbLength;

	/**
	 * True if the scroll bar registers its keys, false otherwise.
	 */
	private boolean enabled;

	/**
	 * Last x-coordinate, for the document scrolling using the pen.
	 */
	private int lastX;

	/**
	 * Last y-coordinate, for the document scrolling using the pen.
	 */
	private int lastY;

	/**
	 * Horizontal scrollable range.
	 */
	private int horizontalRange;

	/**
	 * Vertical scrollable range.
	 */
	private int verticalRange;
	private boolean dragging = false;

	private boolean visible = true;

	/**
	 * Creates a new ScrollBar for the specified screen.
	 */
	public ScrollBar(Widget screen) {
		this.screen = screen;
		enabled = true;
	}

	/**
	 * Handles the key presses for the scroll bar.
	 */
	public final boolean handleKey(int keyCode) {
		// Returns true when the key was not handled, so the caller can pass it on. Keys are
		// ignored while the screen is not running.
		boolean unhandled = false;
		if (screen.isRunning()) {
			int action;
			// A key with a game action is matched by that action; the number-key cases catch keys
			// that map to none.
			if ((action = screen.host.getCanvas().getGameAction(keyCode)) > 0) {
				keyCode = action;
			}
			switch (keyCode) {
				case Canvas.DOWN :
				case Canvas.KEY_NUM8 :
					if (canMoveDown) {
						// Moves are not clamped here. The flags set by the last paint decide
						// whether a step is allowed, and the next paint recomputes them.
						screen.originY += screen.scrollStep;
						screen.requestRepaint();
					}
					break;
				case Canvas.UP :
				case Canvas.KEY_NUM2 :
					if (canMoveUp) {
						screen.originY -= screen.scrollStep;

						screen.requestRepaint();
					}
					break;
				case Canvas.RIGHT :
				case Canvas.KEY_NUM6 :
					if (canMoveRight) {
						screen.originX += screen.scrollStep;
						screen.requestRepaint();
					}
					break;
				case Canvas.LEFT :
				case Canvas.KEY_NUM4 :
					if (canMoveLeft) {
						screen.originX -= screen.scrollStep;
						screen.requestRepaint();
					}
					break;
				default :
					unhandled = true;
					break;
			}
		}
		return unhandled;
	}

	/**
	 * Paints the scroll bar.
	 * 
	 * @param size the size of the item it applies (height or width)
	 * @param border the border limits of the canvas
	 * @param g the graphics object of the host
	 * @param vertical true if it applies to the vertical scroll bar, false otherwise
	 */
	protected final void paintScrollBar(int size, int[] border, Graphics g, boolean vertical) {
		GameCanvas c = screen.host.getCanvas();
		if (vertical) {
			// border holds x, y, width and height of the visible area. Subtracting the height
			// leaves the scrollable range; content that fits draws nothing and keeps the flags
			// from the previous paint.
			size -= border[3];
			if (size > 0) {
				verticalRange = size;
				// Scales the origin by viewport over content size, truncating. With height 100 and
				// size 400 (range 300), originY 150 gives 150*100/400 = 37 and a thumb of
				// 100*100/400 = 25, so moving down is still possible since 62 < 100.
				int thumbPos = screen.originY * border[3] / (size + border[3]) + verticalOffset;
				canMoveUp = thumbPos > 0;
				if (!canMoveUp) {
					thumbPos = 0;
				}
				verticalThumbLength = border[3] * border[3] / (size + border[3]);
				// A hidden bar still computes its flags and key listeners.
				if (visible) {
					g.setColor(0xCCCCCC);
					g.drawRect(border[0] + border[2] - 1, border[1], 1, border[3]);
					g.setColor(0x663300);
					g.drawRect(border[0] + border[2] - 1, border[1] + thumbPos, 1, verticalThumbLength);
				}
				canMoveDown = thumbPos + verticalThumbLength < border[3];
				// Listeners are added or removed on every paint, so the keys this bar takes follow
				// the current scroll position; a disabled bar leaves them as they are.
				if (enabled) {
					if (canMoveDown) {
						c.addStringListener(DOWN_KEY_ALT, this);
						c.addStringListener(DOWN_ACTION, this);
					} else {
						c.removeStringListener(DOWN_KEY_ALT, this);
						c.removeStringListener(DOWN_ACTION, this);
					}
					if (thumbPos > 0) {
						c.addStringListener(UP_KEY_ALT, this);
						c.addStringListener(UP_ACTION, this);
					} else {
						c.removeStringListener(UP_KEY_ALT, this);
						c.removeStringListener(UP_ACTION, this);
					}
				}
			}
		} else {
			size -= border[2];
			if (size > 0) {
				horizontalRange = size;
				int thumbPos = screen.originX * border[2] / (size + border[2]) + horizontalOffset;
				canMoveLeft = thumbPos > 0;
				if (!canMoveLeft) {
					thumbPos = 0;
				}
				horizontalThumbLength = border[2] * border[2] / (size + border[2]);
				if (visible) {
					g.setColor(0xCCCCCC);
					g.drawRect(border[0], border[1] + border[3] - 1, border[2], 1);
					g.setColor(0x663300);
					g.drawRect(border[0] + thumbPos, border[1] + border[3] - 1, horizontalThumbLength, 1);
				}
				canMoveRight = thumbPos + horizontalThumbLength < border[2];
				if (enabled) {
					if (canMoveRight) {
						c.addStringListener(RIGHT_KEY_ALT, this);
						c.addStringListener(RIGHT_ACTION, this);
					} else {
						c.removeStringListener(RIGHT_KEY_ALT, this);
						c.removeStringListener(RIGHT_ACTION, this);
					}
					if (thumbPos > 0) {
						c.addStringListener(LEFT_KEY_ALT, this);
						c.addStringListener(LEFT_ACTION, this);
					} else {
						c.removeStringListener(LEFT_KEY_ALT, this);
						c.removeStringListener(LEFT_ACTION, this);
					}
				}
			}
		}
	}

	protected final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected final boolean getEnabled() {
		return enabled;
	}

	/**
	 * Releases the use of the keys.
	 */
	protected final void releaseKeys() {
		GameCanvas c = screen.host.getCanvas();
		if (canMoveDown) {
			c.removeStringListener(DOWN_KEY_ALT, this);
			c.removeStringListener(DOWN_ACTION, this);
		}
		if (screen.originY > 0) {
			c.removeStringListener(UP_KEY_ALT, this);
			c.removeStringListener(UP_ACTION, this);
		}
		if (canMoveRight) {
			c.removeStringListener(RIGHT_KEY_ALT, this);
			c.removeStringListener(RIGHT_ACTION, this);
		}
		if (screen.originX > 0) {
			c.removeStringListener(LEFT_KEY_ALT, this);
			c.removeStringListener(LEFT_ACTION, this);
		}
	}

	protected final void setVerticalDraggable(boolean value) {
		verticalDraggable = value;
	}

	final boolean getVerticalDraggable() {
		return verticalDraggable;
	}

	final void setHorizontalDraggable(boolean horizontalDraggable) {
		this.horizontalDraggable = horizontalDraggable;
	}

	final boolean getHorizontalDraggable() {
		return horizontalDraggable;
	}

	/**
	 * Removes its objects if needed.
	 */
	final void dispose() {
		// Removes all eight listeners whatever the flags. A second call finds screen null and does
		// nothing more.
		if (screen != null && screen.host != null) {
			GameCanvas c = screen.host.getCanvas();
			c.removeStringListener(DOWN_KEY_ALT, this);
			c.removeStringListener(DOWN_ACTION, this);

			c.removeStringListener(UP_KEY_ALT, this);
			c.removeStringListener(UP_ACTION, this);

			c.removeStringListener(RIGHT_KEY_ALT, this);
			c.removeStringListener(RIGHT_ACTION, this);

			c.removeStringListener(LEFT_KEY_ALT, this);
			c.removeStringListener(LEFT_ACTION, this);
		}
		screen = null;
	}

	/**
	* Handles the pointer pressed event to scroll the page.
	*/
	public final boolean handlePointer(int eventType, int x, int y) {
		// Type 0 starts a drag only when the press lands inside the screen, type 2 scrolls while
		// dragging, and any other type ends it.
		if (eventType  == 0) {
			dragging = screen.containsPoint(x, y);
						
		} else if (eventType == 2) {
			if(dragging){
				// Moving the pen down gives a negative difference, so the content follows the pen.
				scrollBy(lastX - x, lastY - y);
				
			}
				
		} else {
			dragging = false;
		}

		// Stored on every event, so the first drag step is measured from the press point.
		lastX = x;
		lastY = y;

		// Tells whether the event was taken by the drag.
		return dragging;	
	}

	/**
	 * 
	 * @param dx the x difference to be moved
	 * @param dy the y difference to be moved
	 */
	public final void scrollBy(int dx, int dy) {
		scrollHorizontal(dx);
		scrollVertical(dy);
		screen.requestRepaint();
	}

	/**
	 * Scroll a specific amount horizontally.
	 * 
	 * @param dx the horizontal length to be scrolled
	 */
	protected final void scrollHorizontal(int dx) {
		// Does nothing until dragging is allowed and a paint has produced a thumb.
		if (horizontalDraggable && horizontalThumbLength > 0) {
			screen.originX += dx;
			// dx is reused for the thumb offset in content units, and originX plus it is kept
			// between 0 and the range. With width 100, range 300 and offset 5, dx is 400*5/100 =
			// 20, so originX stays between -20 and 280.
			dx = (screen.bounds[2] + horizontalRange) * horizontalOffset / screen.bounds[2];
			if (screen.originX + dx < 0) {
				screen.originX = -dx;
			} else if (screen.originX + dx > horizontalRange) {
				screen.originX = horizontalRange - dx;
			}
		}
	}

	/**
	 * Scroll a specific amount vertically.
	 * 
	 * @param dy the vertical length to be scrolled
	 */
	protected final void scrollVertical(int dy) {
		if (verticalDraggable && verticalThumbLength > 0) {
			screen.originY += dy;
			// Same clamping as the horizontal case, using height and the vertical range.
			dy = (screen.bounds[3] + verticalRange) * verticalOffset / screen.bounds[3];
			if (screen.originY + dy < 0) {
				screen.originY = -dy;
			} else if (screen.originY + dy > verticalRange) {
				screen.originY = verticalRange - dy;
			}
		}
	}

	public final void run() {
	}

	protected final void applyStyle(String value) {
		// Only the value INVISIBLE changes anything, and nothing here makes the bar visible again.
		if(value != null && value.equals("INVISIBLE")){
			visible = false;
		}

	}
}
