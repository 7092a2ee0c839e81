/*
 * One grid cell that owns its own copies of the grid's two template lists: fmediaItems is active
 * in state 0 and mediaItems in any other state. reload builds the copies, and setPosition offsets
 * them by the cell's position. attachItems hands the view host to widget players, and paint draws
 * the overlays of running widgets clipped to both the cell and the grid. release disposes the
 * copies and drops every reference, so the layer cannot be painted or positioned afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class MediaGridLayer extends TextElement
{
    private ExecActor[] mediaItems;
    private ExecActor[] fmediaItems;
    /**
     * Holds either fmediaItems or mediaItems, chosen by state; paint draws only this list.
     */
    private ExecActor[] activeItems;

    /**
     * The same grid passed to setGrid, cast so the layer can reach its template arrays and cell
     * size.
     */
    private MediaGridWidget mediaGrid;

    /**
     * Reused scratch rectangle (x, y, width, height) for paint, so no array is allocated per item.
     */
    private int[] clipRect = new int[4];
    /**
     * Set once attachItems has run; setState consults it only when the active list changes.
     */
    private boolean attached = false;

    protected MediaGridLayer(MarkupBuffer markup, CellGridView gridView)
    {
        super(markup, gridView);
    }

    protected final void setGrid(CellGridView gridView)
    {
        super.setGrid(gridView);

        this.mediaGrid = ((MediaGridWidget) gridView);
    }

    protected final void reload(String text)
    {
        // Rebuilds both lists from the grid's current templates, then picks the active list from
        // the state the same way setState does.
        this.mediaItems = createItems(this.mediaGrid.mediaItems);
        this.fmediaItems = createItems(this.mediaGrid.fmediaItems);
        if (this.state == 0)
        {
            this.activeItems = this.fmediaItems;
        }
        else
        {
            this.activeItems = this.mediaItems;
        }
    }

    // Creates a copy of each template item for this cell
    private ExecActor[] createItems(ExecActor[] templates)
    {
        ExecActor[] items = null;
        if (templates != null)
        {
            int count = templates.length;
            items = new ExecActor[count];
            for (int k = 0; k < count; k++)
            {
                ExecActor template = templates[k];
                // Each copy gets a fresh action and a copied parameter element, so values resolved
                // for this cell do not touch the template.
                items[k] = new ExecActor(this.mediaGrid.view.context);
                items[k].setFocusable(true);
                ExpressionElement source;
                String tag = (source = template.getView()).name.toLowerCase();
                String attribute = null;
                // Only tags starting with text, bitmaptext or image get an attribute re-resolved
                // against this cell's node; shape tags, var tags and any other tag keep the copied
                // values.
                if (tag.startsWith("text"))
                {
                    attribute = "TextValue";
                }
                else if (tag.startsWith("bitmaptext"))
                {
                    attribute = "TextValue";
                }
                else if (tag.startsWith("image"))
                {
                    attribute = "FileName";
                }
                else if ("rectangle|roundrectangle|ellipse".indexOf(tag) != -1)
                {
                }
                else if (tag.startsWith("var"))
                {
                }
                ExpressionElement copy = source.copy();
                items[k].setParameters(copy);
                if (attribute != null)
                {
                    // Resolving the template's expression against this.node gives the text or file
                    // name for this particular cell.
                    copy.setAttribute(attribute, source.resolveText(source.getAttribute(attribute), this.mediaGrid, this.node));
                }
                // Bounds are copied because syncPositions rewrites x and y for each cell; a shared
                // bounds object would put every cell's item at the same place.
                Bounds bounds = template.getBounds().copy();
                items[k].setAttachment(bounds);
                items[k].initPlayer();
                items[k].getPlayer().release();
            }
        }
        return items;
    }

    protected final void setPosition(int x, int y)
    {
        super.setPosition(x, y);

        // Each copy's x and y become the cell origin plus the template's cell-relative offset;
        // width and height stay as copied.
        syncPositions(this.mediaItems, this.mediaGrid.mediaItems);
        syncPositions(this.fmediaItems, this.mediaGrid.fmediaItems);
    }

    /**
     * Indexes templates by each item's position in items, so both arrays must come from the same
     * template list, as createItems builds them.
     */
    private void syncPositions(ExecActor[] items, ExecActor[] templates)
    {
        if (items != null)
        {
            int count = items.length;
            for (int k = 0; k < count; k++)
            {
                int[] itemValues = items[k].getBounds().getValues();
                int[] templateValues = templates[k].getBounds().getValues();
                // Example: a cell at (40, 80) with a template offset of (10, 5) places the item at
                // (50, 85).
                itemValues[0] = this.x + templateValues[0];
                itemValues[1] = this.y + templateValues[1];
            }
        }
    }

    protected final void setState(int state)
    {
        super.setState(state);

        ExecActor[] previous = this.activeItems;
        ExecActor[] next;
        if (this.state == 0)
        {
            next = this.fmediaItems;
        }
        else
        {
            next = this.mediaItems;
        }
        if ((this.attached) && (next != previous))
        {
            this.activeItems = null;
        }
        this.activeItems = next;
    }

    protected final void paint(Graphics graphics)
    {
        if (this.activeItems != null)
        {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int[] gridBounds = this.mediaGrid.app.getBounds().getValues();
            for (int n = 0; n < this.activeItems.length; n++)
            {
                Widget widget;
                // Only players that are widgets and are currently running get painted; all others
                // are skipped.
                if ((this.activeItems[n].getPlayer().isWidget()) && ((widget = (Widget) this.activeItems[n].getPlayer()).isRunning()))
                {
                    int[] itemBounds = this.activeItems[n].getBounds().getValues();
                    // The bounds are copied into clipRect so that clipping leaves the item's own
                    // bounds intact, because paintOverlay still receives those.
                    this.clipRect[0] = itemBounds[0];
                    this.clipRect[1] = itemBounds[1];
                    this.clipRect[2] = itemBounds[2];
                    this.clipRect[3] = itemBounds[3];

                    clipToRect(this.x, this.y, this.mediaGrid.cellWidth, this.mediaGrid.cellHeight);
                    // The rectangle is intersected first with the cell, then with the grid's
                    // bounds, using the grid height less two pixels.
                    clipToRect(gridBounds[0], gridBounds[1], gridBounds[2], gridBounds[3] - 2);
                    this.mediaGrid.host.getCanvas().setClip(graphics, this.clipRect);

                    widget.paintOverlay(graphics, itemBounds);
                }
            }
            // The caller's clip is restored once, after every item has been drawn.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Intersects clipRect in place with the given rectangle. Example: clipRect (5, 0, 30, 10)
     * against (10, 0, 20, 10) first becomes (10, 0, 25, 10); its right edge, 35, past 30 then
     * trims the width to 20.
     */
    private void clipToRect(int x, int y, int width, int height)
        {
        if (this.clipRect[0] < x)
        {
            this.clipRect[2] -= x - this.clipRect[0];
            this.clipRect[0] = x;
        }
        if (this.clipRect[1] < y)
        {
            this.clipRect[3] -= y - this.clipRect[1];
            this.clipRect[1] = y;
        }
        if (x + width < this.clipRect[0] + this.clipRect[2]) {
          this.clipRect[2] -= this.clipRect[0] + this.clipRect[2] - (x + width);
        }
        if (y + height < this.clipRect[1] + this.clipRect[3]) {
          this.clipRect[3] -= this.clipRect[1] + this.clipRect[3] - (y + height);
        }
    }
    
    protected final void attachItems(ViewHost viewHost, long time)
    {
        // Marks the layer attached, then hands the host to the widget players of both lists,
        // including the inactive one.
        this.attached = true;
        
        attachAll(this.mediaItems, viewHost, time);
        attachAll(this.fmediaItems, viewHost, time);
    }
    
    private static void attachAll(ExecActor[] items, ViewHost viewHost, long time)
    {
        if (items != null)
        {
            int count = items.length;
            for (int k = 0; k < count; k++) {
              if (items[k].getPlayer().isWidget())
              {
                ((Widget)items[k].getPlayer()).attachTo(viewHost, time);
              }
            }
        }
    }
    
    /**
     * Disposes each copy; a null array, as left by an earlier release, is skipped.
     */
    private static void releaseAll(ExecActor[] items)
        {
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                items[i].dispose();
            }
        }
    }

    protected final void release()
    {
        super.release();

        releaseAll(this.fmediaItems);
        releaseAll(this.mediaItems);

        this.fmediaItems = null;
        this.mediaItems = null;
        this.activeItems = null;
        // clipRect is dropped as well, so paint must not run after release.
        this.clipRect = null;

        this.mediaGrid = null;
    }
}
