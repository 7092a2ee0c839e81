/*
 * Base class for drawable elements shown in a ViewHost. It keeps a copy of its bounds from
 * construction, receives the host in attachTo, and paints through paint. paint clips to the host,
 * draws either the content or a selection border, then the overlay. onValue and onValues edit the
 * live bounds through applyProperty and ask the host to repaint the old and new areas. setIdle
 * removes the widget from the host and writes the construction bounds back. Images come from URLs,
 * packaged resources or local paths through ImageCache.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget extends Screen
{
    /**
     * Set by attachTo and cleared by reset. paint, setClip, containsPoint and setIdle use it
     * without a null check, so they need attachTo first.
     */
    protected ViewHost host;
    protected int originX = 0, originY = 0;
    protected int scrollStep = 0;

    protected ScrollBar scrollBar;
    /**
     * Bounds used for hit testing: under a root host this is the array from getValues, and under
     * any other host it is a five-value copy taken in attachTo.
     */
    protected int[] bounds;
    protected int[] savedBounds;
    /**
     * Copy of the bounds at construction: Scale multiplies its width and height, and setIdle
     * writes it back.
     */
    private int[] initialBounds;
    protected boolean selected = false;

    /**
     * Chooses which corner or side stays fixed when applyProperty resizes or moves the widget;
     * read from the view's anchor value.
     */
    private int anchor = 0;

    public Widget(ScreenProvider provider)
    {
        super(provider);

        // Copied element by element, so later edits to the bounds array leave this snapshot
        // unchanged.
        int[] values = this.app.getBounds().getValues();
        this.initialBounds = new int[values.length];
        for (int i = 0; i < values.length; i++)
        {
            this.initialBounds[i] = values[i];
        }
    }

    public final ScrollBar getScrollBar()
    {
        return scrollBar;
    }

    /**
     * True only while attached to a host that still lists this widget.
     */
    public final boolean isShown()
    {
        if ((this.host != null) && (this.host.hasItem(this)))
        {
            return true;
        }
        return false;
    }

    public final boolean isWidget()
    {
        return true;
    }

    public void reset()
    {
        super.reset();

        if (this.scrollBar != null)
        {
            this.scrollBar.dispose();
            this.scrollBar = null;
        }
        this.host = null;
        this.bounds = null;
        this.savedBounds = null;
        this.initialBounds = null;
    }

    public void onVisibilityChanged(boolean visible)
    {
    }

    public void attachTo(ViewHost viewHost, long time)
    {
        // Under a root host the widget keeps the array from getValues directly. A nested host gets
        // a five-value copy, and savedBounds is allocated for it.
        int[] values = this.app.getBounds().getValues();
        if (viewHost.isRoot())
        {
            this.bounds = values;
        }
        else
        {
            this.bounds = new int[5];
            this.bounds[0] = values[0];
            this.bounds[1] = values[1];
            this.bounds[2] = values[2];
            this.bounds[3] = values[3];
            this.bounds[4] = values[4];
            this.savedBounds = new int[5];
        }
        super.setReady();
        this.host = viewHost;

        // The repaint area extends one pixel right and two pixels down past the bounds.
        this.host.repaintArea(values[0], values[1], values[2] + 1, values[3] + 2);
    }

    /**
     * Hit test against bounds shifted by the host's scroll offset, with inclusive edges. Example:
     * bounds (10, 20, 30, 40) with scroll (0, 5) accept x from 10 to 40 and y from 15 to 55.
     */
    public final boolean containsPoint(int x, int y)
    {
        int offsetX = this.host.getScrollX();
        int offsetY = this.host.getScrollY();
        boolean inside;
        if ((x < this.bounds[0] - offsetX) || (x > this.bounds[0] + this.bounds[2] - offsetX) || (y < this.bounds[1] - offsetY) || (y > this.bounds[1] + this.bounds[3] - offsetY))
        {
            inside = false;
        }
        else
        {
            inside = true;
        }
        return inside;
    }

    // Resizes or moves the rectangle while keeping the side given by the anchor in place
    // (0 top-left, 1 right, 2 bottom, 3 bottom-right, 4 centre).
    private void applyProperty(String property, int[] rect, int oldWidth, int oldHeight, float value1, float value2)
    {
        if (property.equals("Width"))
        {
            // Width keeps x for anchors 0 and 2. Anchors 1 and 3 shift x by the width change so
            // the right edge stays put; example: with anchor 1, a width going from 100 to 80 moves
            // x right by 20.
            rect[2] = ((int) value1);
            switch (this.anchor)
            {
                case 0:
                case 2:
                    break;
                case 1:
                case 3:
                    rect[0] += oldWidth - rect[2];
                    break;
                case 4:
                    // With the centre anchor an odd change cannot split evenly, so the truncated
                    // width is rounded by one using the fraction of value1. Example: old 100 and
                    // value1 91.7 give 91, the .7 rounds up to 92, and x moves by 4.
                    if ((oldWidth - rect[2]) % 2 != 0)
                    {
                        if (value1 - rect[2] >= 0.5F)
                        {
                            rect[2] += 1;
                        }
                        else
                        {
                            rect[2] -= 1;
                        }
                    }
                    rect[0] += (oldWidth - rect[2]) / 2;
                    break;
            }
            return;
        }
        if (property.equals("Height"))
        {
            // Height mirrors Width on the y axis; the oldWidth parameter carries the old height
            // here, as onValue passes it.
            rect[3] = ((int) value1);
            switch (this.anchor)
            {
                case 0:
                case 1:
                    break;
                case 2:
                case 3:
                    rect[1] += oldWidth - rect[3];
                    break;
                case 4:
                    if ((oldWidth - rect[3]) % 2 != 0)
                    {
                        if (value1 - rect[3] >= 0.5F)
                        {
                            rect[3] += 1;
                        }
                        else
                        {
                            rect[3] -= 1;
                        }
                    }
                    rect[1] += (oldWidth - rect[3]) / 2;
                    break;
            }
            return;
        }
        if (property.equals("Scale"))
        {
            // Scale sets both sizes and keeps the corner named by the anchor fixed, using the same
            // centre rounding on each axis.
            rect[2] = ((int) value1);
            rect[3] = ((int) value2);
            switch (this.anchor)
            {
                case 0:
                    break;
                case 1:
                    rect[0] += oldWidth - rect[2];
                    break;
                case 2:
                    rect[1] += oldHeight - rect[3];
                    break;
                case 3:
                    rect[0] += oldWidth - rect[2];
                    rect[1] += oldHeight - rect[3];
                    break;
                case 4:
                    if ((oldWidth - rect[2]) % 2 != 0)
                    {
                        if (value1 - rect[2] >= 0.5F)
                        {
                            rect[2] += 1;
                        }
                        else
                        {
                            rect[2] -= 1;
                        }
                    }
                    if ((oldHeight - rect[3]) % 2 != 0)
                    {
                        if (value2 - rect[3] >= 0.5F)
                        {
                            rect[3] += 1;
                        }
                        else
                        {
                            rect[3] -= 1;
                        }
                    }
                    rect[0] += (oldWidth - rect[2]) / 2;
                    rect[1] += (oldHeight - rect[3]) / 2;
                    break;
            }
            return;
        }
        if (property.equals("Position"))
        {
            // Position treats value1 and value2 as the anchored point, such as the bottom-right
            // corner for anchor 3 or the centre for anchor 4. Example: centre (50, 50) with size
            // 20 by 10 gives a top-left of (40, 45).
            rect[0] = ((int) value1);
            rect[1] = ((int) value2);
            switch (this.anchor)
            {
                case 0:
                    break;
                case 1:
                    rect[0] = ((int) (value1 - rect[2]));
                    break;
                case 2:
                    rect[1] = ((int) (value2 - rect[3]));
                    break;
                case 3:
                    rect[0] = ((int) (value1 - rect[2]));
                    rect[1] = ((int) (value2 - rect[3]));
                    break;
                case 4:
                    rect[0] = ((int) ((value1 * 2.0F - rect[2]) / 2.0F));
                    rect[1] = ((int) ((value2 * 2.0F - rect[3]) / 2.0F));
                    break;
            }
        }
    }

    protected final void requestRepaint()
    {
        if (this.host != null)
        {
            this.host.getCanvas().repaint();
        }
    }

    public final void paint(Graphics graphics)
    {
        // The caller's clip is saved first and restored at the end, because setClip replaces it
        // with the widget's area.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int[] values = this.app.getBounds().getValues();

        setClip(graphics, values);
        // A selected widget shows the border in place of its content; paintOverlay runs in both
        // cases.
        if (this.selected)
        {
            paintSelectionBorder(graphics, values);
        }
        else
        {
            paintContent(graphics, values);
        }
        paintOverlay(graphics, values);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void setClip(Graphics graphics, int[] rect)
    {
        // Under a non-root host the rectangle is first intersected with the host's bounds, editing
        // the passed array in place; under a root host it is used as given.
        if (!this.host.isRoot())
        {
            // clip the rectangle to the host's visible area
            int[] hostBounds = this.host.getBounds();
            if (rect[0] < hostBounds[0])
            {
                rect[2] -= (hostBounds[0] - rect[0]);
                rect[0] = hostBounds[0];
            }
            if (rect[1] < hostBounds[1])
            {
                rect[3] -= (hostBounds[1] - rect[1]);
                rect[1] = hostBounds[1];
            }
            if (hostBounds[0] + hostBounds[2] < rect[0] + rect[2])
            {
                rect[2] -= rect[0] + rect[2] - (hostBounds[0] + hostBounds[2]);
            }
            if (hostBounds[1] + hostBounds[3] < rect[1] + rect[3])
            {
                rect[3] -= rect[1] + rect[3] - (hostBounds[1] + hostBounds[3]);
            }
        }
        this.host.getCanvas().setClip(graphics, rect);
    }

    /**
     * Two nested outlines, the inner one inset by one pixel on each side, form a two-pixel border.
     */
    protected static void paintSelectionBorder(Graphics graphics, int[] rect)
    {
        graphics.setColor(16711680);
        graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
        graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
    }

    protected void paintContent(Graphics graphics, int[] rect)
    {
    }

    protected void paintOverlay(Graphics graphics, int[] rect)
    {
    }

    protected final void drawLabel(Graphics graphics, int x, int y, String text)
    {
        setDefaultPaint(graphics);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Subclasses may override this to change the colour drawLabel uses; by default it is the same
     * as the selection border colour.
     */
    protected void setDefaultPaint(Graphics graphics)
    {
        graphics.setColor(16711680);
    }

    public void setIdle()
    {
        super.setIdle();

        int[] values = this.app.getBounds().getValues();
        // The host is told to remove this widget together with its current area before the bounds
        // are reset.
        this.host.removeItem(this, values[0], values[1], values[2], values[3]);

        if (scrollBar != null)
        {
            scrollBar.releaseKeys();
        }
        // restore the bounds captured at construction
        int[] current = this.app.getBounds().getValues();
        // Writes each value of initialBounds back into the array fetched above, undoing earlier
        // Width, Height, Scale or Position changes.
        for (int i = 0; i < current.length; i++)
        {
            values[i] = this.initialBounds[i];
        }
    }

    /**
     * Moves the widget to the point given in position, read through the anchor, and repaints an
     * area that covers both the old and the new place; it does nothing unless the widget is
     * running.
     */
    protected final void onValues(float[] position)
    {
        if (!isRunning())
        {
            return;
        }
        int[] values = this.app.getBounds().getValues();
        int oldX = values[0];
        int oldY = values[1];

        applyProperty("Position", values, 0, 0, position[0], position[1]);

        // The dirty area starts at the smaller of the old and requested coordinates and grows by
        // twice the distance moved. Example: x going from 10 to 25 with width 20 gives x 10 and
        // width 50, before the one-pixel margin.
        int dirtyWidth = (int) (values[2] + (Math.abs(position[0] - oldX) * 2.0F));
        int dirtyHeight = (int) (values[3] + (Math.abs(position[1] - oldY) * 2.0F));
        int dirtyX = (int) (oldX < position[0] ? oldX : position[0]);
        int dirtyY = (int) (oldY < position[1] ? oldY : position[1]);

        if (this.host != null)
        {
            this.host.repaintArea(dirtyX - 1, dirtyY - 1, dirtyWidth + 2, dirtyHeight + 2);
        }
    }

    protected final void onValue(String property, String mode, float value)
    {
        if (!isRunning())
        {
            return;
        }
        // 1: the widget shrinks and its old area is repainted, 2: its new area is repainted
        int change = 0;

        int[] values = this.app.getBounds().getValues();
        if (property.equals("Width"))
        {
            int oldWidth = values[2];
            // The sum mode adds value to the current width; replace and any other mode take value
            // as the new width.
            if (mode.equals("sum"))
            {
                value = values[2] + value;
            }
            else if (mode.equals("replace"))
            {
            }
            // A shrinking width repaints the old, wider area now, before applyProperty edits it; a
            // growing width is repainted with the new bounds at the end.
            if (oldWidth > value)
            {
                change = 1;
            }
            else
            {
                change = 2;
            }
            if ((change == 1) && (this.host != null))
            {
                this.host.repaintArea(values[0] - 1, values[1] - 1, 2 + oldWidth, values[3] + 2);
            }
            applyProperty(property, values, oldWidth, 0, value, 0.0F);
        }
        else if (property.equals("Height"))
        {
            int oldHeight = values[3];
            if (mode.equals("sum"))
            {
                value = (int) (values[3] + value);
            }
            else if (mode.equals("replace"))
            {
            }
            if (oldHeight > value)
            {
                change = 1;
            }
            else
            {
                change = 2;
            }
            if ((change == 1) && (this.host != null))
            {
                this.host.repaintArea(values[0] - 1, values[1] - 1, values[2] + 2, 2 + oldHeight);
            }
            applyProperty(property, values, oldHeight, 0, value, 0.0F);
        }
        else if (property.equals("Scale"))
        {
            int oldWidth = values[2];
            int oldHeight = values[3];
            // Scale multiplies the construction size, not the current size, so repeated values do
            // not compound. Example: an initial 40 by 30 with value 1.5 gives 60 by 45.
            float newWidth = (int) (this.initialBounds[2] * value);
            float newHeight = (int) (this.initialBounds[3] * value);
            if (oldWidth > newWidth)
            {
                change = 1;
            }
            else
            {
                change = 2;
            }
            // -1 means no repaint is needed before the change. On a shrinking axis the dirty area
            // uses the old size plus two, and on the other axis the new size plus two. These
            // values are set only when a host exists, so the repaint below never runs without one.
            int dirtyWidth = -1;
            int dirtyHeight = -1;
            if ((change == 1) && (this.host != null))
            {
                dirtyWidth = oldWidth + 2;
                dirtyHeight = (int) newHeight + 2;
            }
            if (oldHeight > newHeight)
            {
                change = 1;
            }
            else
            {
                change = 2;
            }
            if ((change == 1) && (this.host != null))
            {
                if (dirtyWidth == -1)
                {
                    dirtyWidth = (int) newWidth + 2;
                }
                dirtyHeight = oldHeight + 2;
            }
            if (dirtyWidth != -1)
            {
                this.host.repaintArea(values[0] - 1, values[1] - 1, dirtyWidth, dirtyHeight);
            }
            applyProperty(property, values, oldWidth, oldHeight, newWidth, newHeight);
        }
        else if (property.equals("FillPaint"))
        {
            // A colour change only requests a repaint of the current area; the subclass hooks
            // apply the colour itself.
            change = 2;
            setFillPaint((int) value);
        }
        else if (property.equals("LinePaint"))
        {
            change = 2;
            setLinePaint((int) value);
        }
        // A change of 2 repaints the area after the new bounds apply; for Scale, change holds the
        // result of the height comparison.
        if ((change == 2) && (this.host != null))
        {
            this.host.repaintArea(values[0] - 1, values[1] - 1, 2 + values[2], 2 + values[3]);
        }
    }

    /**
     * A null property re-reads all three settings, and any other value re-reads only the named
     * one. One ScrollBar serves both axes: it is created when either axis is enabled and disposed
     * only when the other axis is not draggable either.
     */
    protected void readProperties(String property)
    {
        if ((property == null) || (property.equals("VScroll")))
        {
            if (view.getString("VScroll").equals("true"))
            {
                if (this.scrollBar == null)
                {
                    this.scrollBar = new ScrollBar(this);
                }
                this.scrollBar.setVerticalDraggable(true);
            }
            else if ((this.scrollBar != null) && (this.scrollBar.getHorizontalDraggable()))
            {
                this.scrollBar.setVerticalDraggable(false);
            }
            else
            {
                if (this.scrollBar != null)
                {
                    this.scrollBar.dispose();
                }
                this.scrollBar = null;
            }
        }
        if ((property == null) || (property.equals("HScroll")))
        {
            if (view.getString("HScroll").equals("true"))
            {
                if (this.scrollBar == null)
                {
                    this.scrollBar = new ScrollBar(this);
                }
                this.scrollBar.setHorizontalDraggable(true);
            }
            else if ((this.scrollBar != null) && (this.scrollBar.getVerticalDraggable()))
            {
                this.scrollBar.setHorizontalDraggable(false);
            }
            else
            {
                if (this.scrollBar != null)
                {
                    this.scrollBar.dispose();
                }
                this.scrollBar = null;
            }
        }
        if ((property == null) || (property.equals("anchor")))
        {
            // Any value other than 1 to 4 makes applyProperty behave as anchor 0, keeping the
            // top-left corner in place.
            this.anchor = view.getInt("anchor");
        }
    }

    protected void setFillPaint(int color)
    {
    }

    protected void setLinePaint(int color)
    {
    }

    /**
     * Selection follows show and hide, and both repaint through the canvas when the widget is
     * attached.
     */
    public void onShow()
    {
        this.selected = true;

        requestRepaint();
    }

    public final void onHide()
    {
        this.selected = false;

        requestRepaint();
    }

    public boolean onKeyPressed(int keyCode)
    {
        return false;
    }

    public void onKeyReleased(int keyCode)
    {
    }

    /**
     * The widget itself receives the results of asynchronous loads.
     */
    protected final Image loadImage(String path)
    {
        return loadImageWithCallback(path, this);
    }

    /**
     * Resolves path through the view's text expressions, then picks a source. http and https URLs
     * are queued in ImageCache and return a cached image or null at once. While loading is set, a
     * resource id or a Res/ path is used instead. Otherwise the image is decoded synchronously
     * through the cache.
     */
    protected final Image loadImageWithCallback(String path, ImageCallback callback)
    {
        Image image = null;

        String resolved = path;
        if (this.view != null)
        {
            // Trimming removes surrounding spaces so that they cannot defeat the URL prefix checks
            // below.
            resolved = this.view.resolveText(resolved, this, null).trim();
        }
        if ((resolved.startsWith("http://")) || (resolved.startsWith("https://")))
        {
            // finished is set whenever the image is queued for later delivery instead of being
            // decoded here.
            this.finished = true;
            image = ImageCache.loadImageAsync(resolved, callback);
        }
        else if (this.loading)
        {
            // a panel has no view of its own: it loads through its background image action
            ExpressionElement source = this.view != null ? this.view : this.app.getView();
            int resourceId;
            // resolveInt gets the unresolved path; -1 means there is no resource id, and then only
            // a resolved Res/ path is tried, through its URL.
            if ((resourceId = source.resolveInt(path, this)) != -1)
            {
                byte[] content;
                if ((content = source.context.getResourceBytes(resourceId, false)) != null)
                {
                    try
                    {
                        ByteArrayInputStream stream;
                        // Decode failures are swallowed, leaving image null.
                        image = javax.microedition.lcdui.Image.createImage(stream = new ByteArrayInputStream(content));
                        stream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else if (resolved.startsWith("Res/"))
            {
                this.finished = true;
                image = ImageCache.loadImageAsync(source.context.getResourceUrl(resolved), callback);
            }
        }
        else
        {
            // When loading is not set and the path is not a URL, the image comes from the static
            // cache keyed by the resolved path.
            image = ImageCache.loadImage(resolved);
        }
        return image;
    }
}
