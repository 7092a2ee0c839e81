/*
 * Lays out and paints a list of child widgets over an optionally tiled background, and serves as
 * the view host those children attach to. addItem keeps the children in a Vector sorted by a
 * coordinate chosen by mode. paintOverlay draws them in that order, measures how far the content
 * extends and draws the scroll bar when the content is larger than the panel. setApp must run
 * before the first paint because it allocates the childArea scratch rectangle. Repaint, scroll and
 * canvas requests from children are forwarded to the panel's own host, and onShow scrolls that
 * host to bring the panel into view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContainerPanel extends Widget implements ViewHost {
    /**
     * Layout kind: 0 places children at their own positions, 1 stacks them top to bottom, 2 lines
     * them up left to right. Any other value gets no scroll bar, and paintOverlay leaves childArea
     * unchanged between children.
     */
    private int mode;

    public ContainerPanel(ScreenProvider app, int mode, int gap, String style, String bg) {
        super(app);

        scrollStep = 20;
        this.mode = mode;
        spacing = gap;

        // A style of "INACTIVATED" leaves out the scroll bar entirely. In mode 0 a null style also
        // leaves it out, while modes 1 and 2 create one and pass even a null style to applyStyle.
        if (style == null || !style.equals("INACTIVATED")) {
            switch (mode) {
                default:
                    break;
                case 0:
                    if (style != null) {
                        scrollBar = new ScrollBar(this);
                        ScrollBar sb = scrollBar;
                        sb.setVerticalDraggable(true);
                        sb.setHorizontalDraggable(true);
                    }
                    break;
                case 1:
                    scrollBar = new ScrollBar(this);
                    scrollBar.setVerticalDraggable(true);
                    break;
                case 2:
                    scrollBar = new ScrollBar(this);
                    scrollBar.setHorizontalDraggable(true);
                    break;
            }
            if (scrollBar != null) {
                scrollBar.applyStyle(style);
            }
        }
        // Without a background image, paintOverlay skips the tiling.
        if (bg != null) {
            background = loadImage(bg);
        } else {
            background = null;
        }
    }

    /**
     * Forwards to the scroll bar's enabled flag; a panel without a scroll bar ignores the call.
     */
    public final void onVisibilityChanged(boolean visible) {
        if (scrollBar != null) {
            scrollBar.setEnabled(visible);
        }
    }

    /**
     * Also allocates childArea, which paintOverlay writes into, so this must be called before the
     * first paint.
     */
    public final void setApp(ScreenProvider app) {
        this.app = app;
        childArea = new int[5];
    }

    protected final void paintOverlay(Graphics graphics, int[] area) {
        // Starting the running width and height at -spacing makes the first "+= size + spacing" in
        // modes 1 and 2 add zero, so the first child gets no gap before it.
        childArea[3] = -spacing;
        childArea[2] = -spacing;

        // offX and offY translate child bounds, which are compared with appBounds, into the
        // coordinates of the painted area.
        int[] appBounds = app.getBounds().getValues();
        int offX = area[0] - appBounds[0];
        int offY = area[1] - appBounds[1];
        int maxBottom = 0;
        int maxRight = 0;
        int minTop = Integer.MAX_VALUE;
        int minLeft = Integer.MAX_VALUE;
        // Free layout tracks the true extremes of the children, so its maxima start at the
        // smallest int; the stacked modes only sum sizes from zero.
        if (mode == 0) {
            maxBottom = Integer.MIN_VALUE;
            maxRight = Integer.MIN_VALUE;
        }
        // The area origin shifted by the scroll origin; background tiles start here, and so do
        // stacked children.
        childArea[0] = area[0] - originX;
        childArea[1] = area[1] - originY;

        // Clip to this panel's painted position and size unless the host is the root; the host's
        // clip is restored at the end of the method.
        if (!host.isRoot()) {
            savedBounds[0] = area[0];
            savedBounds[1] = area[1];
            savedBounds[2] = appBounds[2];
            savedBounds[3] = appBounds[3];
            setClip(graphics, savedBounds);
        }

        // Tiles cover from the shifted origin to the panel size plus the origin. A negative origin
        // shifts the content right or down, so the extra loops tile backwards from the origin,
        // with bottom or right anchors, to fill the uncovered strip above, the strip to the left
        // and the top-left corner.
        if (background != null) {
            int bgW = background.getWidth();
            int bgH = background.getHeight();
            int right = appBounds[2] + originX;
            int bottom = appBounds[3] + originY;

            for (int dx = 0; dx < right; dx += bgW) {
                for (int dy = 0; dy < bottom; dy += bgH) {
                    graphics.drawImage(background, childArea[0] + dx, childArea[1] + dy, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (originY < 0) {
                int top = childArea[1];
                for (int dx = 0; dx < right; dx += bgW) {
                    for (int dy = top; dy > area[1]; dy -= bgH) {
                        graphics.drawImage(background, childArea[0] + dx, dy, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }

            if (originX < 0) {
                int left = childArea[0];
                for (int dx = left; dx > area[0]; dx -= bgW) {
                    for (int dy = 0; dy < bottom; dy += bgH) {
                        graphics.drawImage(background, dx, childArea[1] + dy, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }

            if (originX < 0 && originY < 0) {
                int left = childArea[0];
                int top = childArea[1];
                for (int dx = left; dx > area[0]; dx -= bgW) {
                    for (int dy = top; dy > area[1]; dy -= bgH) {
                        graphics.drawImage(background, dx, dy, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
        }

        // Holding the Vector's lock keeps addItem and removeItem on other threads from changing
        // the list during the loop.
        synchronized (children) {
            int count = children.size();

            for (int i = 0; i < count; ++i) {
                Widget child = (Widget) children.elementAt(i);
                int[] cb = child.getApp().getBounds().getValues();

                // Mode 0 paints each child at its own bounds. Mode 1 keeps the child's x but
                // advances y by the previous height plus spacing, starting from the first child's
                // own offset; mode 2 does the same along x.
                switch (mode) {
                    case 0:
                        childArea[0] = cb[0] + offX - originX;
                        childArea[1] = cb[1] + offY - originY;
                        childArea[2] = cb[2];
                        childArea[3] = cb[3];
                        break;
                    case 1:
                        if (i == 0) {
                            childArea[1] += cb[1] - area[1];
                        }
                        childArea[0] = cb[0] + offX - originX;
                        childArea[1] += childArea[3] + spacing;
                        childArea[2] = cb[2];
                        // Height is cleared here and read back after painting. This relies on the
                        // child's paintOverlay storing its painted height in childArea[3], as this
                        // class does with area[3] further down.
                        childArea[3] = 0;
                        break;
                    case 2:
                        if (i == 0) {
                            childArea[0] += cb[0] - area[0];
                        }
                        childArea[0] += childArea[2] + spacing;
                        childArea[1] = cb[1] + offY - originY;
                        childArea[2] = cb[2];
                        childArea[3] = cb[3];
                        break;
                }

                child.paintOverlay(graphics, childArea);

                // Mode 0 records the bounding box of all children; modes 1 and 2 add up each
                // extent plus spacing. For example, heights 10 and 20 with spacing 4 give 38 here,
                // and 34 once the trailing spacing is removed below.
                switch (mode) {
                    case 0:
                        if (minTop > cb[1]) {
                            minTop = cb[1];
                        }
                        if (maxBottom < cb[1] + cb[3]) {
                            maxBottom = cb[1] + cb[3];
                        }
                        if (minLeft > cb[0]) {
                            minLeft = cb[0];
                        }
                        if (maxRight < cb[0] + cb[2]) {
                            maxRight = cb[0] + cb[2];
                        }
                        break;
                    case 1:
                        maxBottom += childArea[3] + spacing;
                        break;
                    case 2:
                        maxRight += childArea[2] + spacing;
                        break;
                }
            }
        }

        // In mode 0 the extent is measured from whichever top or left comes first, the panel's or
        // the children's. minTop and minLeft then become offsets from the panel, negative when
        // content lies above or to the left. Example: panel top 100 and children from 80 to 250
        // give maxBottom 170 and minTop -20.
        switch (mode) {
            case 0:
                maxBottom -= appBounds[1] < minTop ? appBounds[1] : minTop;
                maxRight -= appBounds[0] < minLeft ? appBounds[0] : minLeft;
                minLeft -= appBounds[0];
                minTop -= appBounds[1];
                break;
            case 1:
                maxBottom -= spacing;
                break;
            case 2:
                maxRight -= spacing;
                break;
        }

        int h = appBounds[3];
        int w = appBounds[2];
        // Reports this panel's height back through the caller's array, the value a parent in mode
        // 1 reads from childArea[3]. bounds keeps the painted rectangle for onShow and getBounds.
        area[3] = appBounds[3];

        bounds[0] = area[0];
        bounds[1] = area[1];
        bounds[2] = area[2];
        bounds[3] = area[3];

        // A bar is drawn only along an axis the mode scrolls, and only when the content is larger
        // than the panel. When free-layout content sticks out above and nothing has scrolled yet,
        // the thumb starts at a proportional offset: minTop -20, h 100 and maxBottom 170 give
        // 20*100/170 = 11.
        if (scrollBar != null) {
            if (maxBottom > h && (mode == 1 || mode == 0)) {
                if (minTop < 0 && originY == 0 && mode == 0) {
                    scrollBar.verticalOffset = -minTop * h / maxBottom;
                }
                scrollBar.paintScrollBar(maxBottom, area, graphics, true);
            }
            if (maxRight > w && (mode == 2 || mode == 0)) {
                if (minLeft < 0 && originX == 0 && mode == 0) {
                    scrollBar.horizontalOffset = -minLeft * w / maxRight;
                }
                scrollBar.paintScrollBar(maxRight, area, graphics, false);
            }
        }

        if (!host.isRoot()) {
            int[] hb = host.getBounds();
            savedBounds[0] = hb[0];
            savedBounds[1] = hb[1];
            savedBounds[2] = hb[2];
            savedBounds[3] = hb[3];
            host.setClip(graphics, savedBounds);
        }
    }

    /**
     * Scrolls the host so this panel becomes visible, then marks it selected and repaints the host
     * area. Both axes are handled alike. If the panel starts before the host's edge, the host
     * scrolls by the larger of the centering offset and minus its current scroll. If the panel's
     * far edge passes the host's far edge, the host scrolls by the overflow: host width 100, panel
     * at 80 with width 40 gives 80-100+40 = 20.
     */
    public final void onShow() {
        if (host == null) return;
        int[] hb = host.getBounds();
        int diffX = bounds[0] - hb[0];
        int diffXClamped = -host.getScrollX();
        int diffXCentered = diffX + (bounds[2] - hb[2]) / 2;

        if (diffX < 0) {
            host.scrollHorizontal(diffXClamped < diffXCentered ? diffXCentered : diffXClamped);
        } else {
            int diffXAfter = diffX - hb[2];
            if (diffXAfter > 0 || diffXAfter + bounds[2] > 0) {
                host.scrollHorizontal(diffXAfter + bounds[2]);
            } else if (diffXCentered < 0) {
                host.scrollHorizontal(diffXClamped < diffXCentered ? diffXCentered : diffXClamped);
            }
        }

        int diffY = bounds[1] - hb[1];
        int diffYClamped = -host.getScrollY();
        int diffYCentered = diffY + (bounds[3] - hb[3]) / 2;

        if (diffY < 0) {
            host.scrollVertical(diffYClamped < diffYCentered ? diffYCentered : diffYClamped);
        } else {
            int diffYAfter = diffY - hb[3];
            if (diffYAfter > 0 || diffYAfter + bounds[3] > 0) {
                host.scrollVertical(diffYAfter + bounds[3]);
            } else if (diffYCentered < 0) {
                host.scrollVertical(diffYClamped < diffYCentered ? diffYCentered : diffYClamped);
            }
        }

        selected = true;
        repaintArea(hb[0], hb[1], hb[2] + 1, hb[3] + 1);
    }

    /**
     * Drops the child list and the scratch arrays, so the panel must not be painted or given
     * children afterwards.
     */
    public final void reset() {
        super.reset();
        children.removeAllElements();
        children = null;
        savedBounds = null;
        childArea = null;
    }

    public final int toScreenX(int x) {
        return 0;
    }

    public final int toScreenY(int y) {
        return 0;
    }

    /**
     * Repaints the rectangle the caller passes in, even when the child was not in the list; like
     * every repaint here, it is widened by one pixel.
     */
    public final void removeItem(Screen child, int x, int y, int w, int h) {
        children.removeElement(child);
        repaintArea(x, y, w + 1, h + 1);
    }

    /**
     * Keeps the list sorted by a bounds value chosen by mode: y in mode 1, x in mode 2, element 4
     * otherwise. The scan runs back from the end, so equal keys go after existing ones. Keys 10,
     * 30, 50 and a new 30 insert at index 2, and because that is before the end the whole panel is
     * repainted.
     */
    public final void addItem(Widget child, int time) {
        if (child == null) {
            return;
        }

        // The child's visibility flag follows whether the scroll bar drags vertically.
        if (scrollBar != null) {
            child.onVisibilityChanged(scrollBar.getVerticalDraggable());
        }

        int currentCount = children.size();
        boolean positionChanged = false;

        if (currentCount == 0) {
            children.addElement(child);
        } else {
            int orderIndex;
            switch (mode) {
                default:
                    orderIndex = 4;
                    break;
                case 1:
                    orderIndex = 1;
                    break;
                case 2:
                    orderIndex = 0;
                    break;
            }

            int[] childBounds = child.getApp().getBounds().getValues();
            int targetVal = childBounds[orderIndex];
            int insertIndex = currentCount - 1;

            while (insertIndex >= 0 && targetVal < ((Screen) children.elementAt(insertIndex)).getApp().getBounds().getValues()[orderIndex]) {
                --insertIndex;
            }

            children.insertElementAt(child, insertIndex + 1);
            positionChanged = insertIndex + 1 < currentCount;
        }

        child.attachTo(this, time);

        if (positionChanged) {
            int[] b = getBounds();
            host.repaintArea(b[0], b[1], b[2] + 1, b[3] + 1);
        }
    }

    public final boolean hasItem(Screen target) {
        return children.contains(target);
    }

    public final GameCanvas getCanvas() {
        return host.getCanvas();
    }

    /**
     * Tile image drawn behind the children; null when no background was given.
     */
    private Image background;

    public final void repaintArea(int x, int y, int w, int h) {
        if (host != null) {
            host.getCanvas().repaintArea(x, y, w, h);
        }
    }

    /**
     * Children in paint order, kept sorted by addItem; also the lock held while painting.
     */
    private Vector children = new Vector(5);
    private int spacing;
    /**
     * Scratch rectangle of x, y, width and height passed to each child while painting; allocated
     * by setApp.
     */
    private int[] childArea;

    public final boolean isRoot() {
        return false;
    }

    /**
     * Prefers savedBounds, which paintOverlay last filled with the host's bounds when the host is
     * not the root; bounds holds the rectangle from the last paint.
     */
    public final int[] getBounds() {
        if (savedBounds != null) {
            return savedBounds;
        }
        return bounds;
    }

    public final void scrollHorizontal(int dx) {
        if (scrollBar != null) {
            scrollBar.scrollHorizontal(dx);
        }
    }

    public final void scrollVertical(int dy) {
        if (scrollBar != null) {
            scrollBar.scrollVertical(dy);
        }
    }

    /**
     * Scroll positions add up along the host chain: the host's scroll plus this panel's own
     * origin.
     */
    public final int getScrollX() {
        return host.getScrollX() + originX;
    }

    public final int getScrollY() {
        return host.getScrollY() + originY;
    }
}
