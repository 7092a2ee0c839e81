/*
 * A grid view whose cells each show copies of media actions named by id. loadStyleAttributes
 * scales the cell offset, makes it absolute with the widget's bounds, then resolves the mediaIDs
 * and FmediaIDs lists into template actions. Those templates get bounds relative to the cell, and
 * each MediaGridLayer cell copies them. When attachTo runs before the cell items exist, attaching
 * the cells is put off until layoutCells.
 */
package unnamed;

import java.util.Vector;

public final class MediaGridWidget extends CellGridView
{
  protected ExecActor[] mediaItems;
  protected ExecActor[] fmediaItems;
  private int cellX;
  private int cellY;
  private boolean childrenReady = true;
  
  public MediaGridWidget(ExecActor actor)
  {
    super(actor);
  }
  
  protected final void loadStyleAttributes()
  {
    this.cellX = getCellInt("cellLeft");
    // Example: cellLeft 20 with originX 240 and screenWidth 480 gives 20 * 240 / 480 = 10;
    // multiplying before dividing keeps integer division from losing small values.
    this.cellX = this.cellX * this.view.context.originX / this.view.context.screenWidth;
    this.cellY = getCellInt("cellTop");
    this.cellY = this.cellY * this.view.context.originY / this.view.context.screenHeight;
    int[] values = this.app.getBounds().getValues();
    this.cellX = values[0] + this.cellX;
    this.cellY = values[1] + this.cellY;
    this.mediaItems = parseMediaIds(this.view.getString("mediaIDs"));
    this.fmediaItems = parseMediaIds(this.view.getString("FmediaIDs"));
  }
  
  // Looks up the comma separated media ids and makes their bounds relative to the cell
  private ExecActor[] parseMediaIds(String ids)
  {
    Vector parts = new Vector();
    int comma;
    // Splits at every comma, and the text after the last comma is always added, so a string
    // without commas gives a single id.
    for (; (comma = ids.indexOf(',')) != -1; ids = ids.substring(comma + 1))
    {
      parts.addElement(ids.substring(0, comma));
    }
    parts.addElement(ids);
    ExecActor[] items = null;
    int count;
    if ((count = parts.size()) > 0)
    {
      items = new ExecActor[count];
      for (int j = 0; j < count; j++)
      {
        String id = (String) parts.elementAt(j);
        items[j] = this.view.context.findExecAction(id);
        Bounds bounds;
        // The dirty flag marks bounds that were already rebased, so a template reached again is
        // not shifted or scaled a second time.
        if (!(bounds = items[j].getBounds()).isDirty())
        {
          // Example: a template at x 110 with cellX 100 becomes 10; with horizontal adaptation,
          // originX 240 and screenWidth 480, it becomes 20 and its width doubles.
          int[] values;
          (values = bounds.getValues())[0] = values[0] - this.cellX;
          values[1] -= this.cellY;
          if (this.horizontalAdaptable)
          {
            values[0] = values[0] * this.view.context.screenWidth / this.view.context.originX;
            values[2] = values[2] * this.view.context.screenWidth / this.view.context.originX;
          }
          if (this.verticalAdaptable)
          {
            values[1] = values[1] * this.view.context.screenHeight / this.view.context.originY;
            values[3] = values[3] * this.view.context.screenHeight / this.view.context.originY;
          }
          bounds.markDirty(true);
        }
      }
      parts.removeAllElements();
    }
    return items;
  }
  
  protected final TextElement createCellItem(MarkupBuffer markup)
  {
    return new MediaGridLayer(markup, this);
  }
  
  protected final void layoutCells()
  {
    super.layoutCells();
    
    // Completes an attach that attachTo could not do because cellItems was still null, using time
    // 0; childrenReady then stops it from happening again.
    if ((this.cellItems != null) && (!this.childrenReady))
    {
      int count = this.cellItems.size();
      for (int j = 0; j < count; j++)
      {
        ((MediaGridLayer) this.cellItems.elementAt(j)).attachItems(this.host, 0L);
      }
      this.childrenReady = true;
    }
  }
  
  public final void attachTo(ViewHost viewHost, long time)
  {
    super.attachTo(viewHost, time);
    
    if (this.cellItems != null)
    {
      int count = this.cellItems.size();
      for (int j = 0; j < count; j++)
      {
        ((MediaGridLayer) this.cellItems.elementAt(j)).attachItems(viewHost, time);
      }
      this.childrenReady = true;
    }
    else
    {
      this.childrenReady = false;
    }
  }
  
  public final void reset()
  {
    try
    {
      super.reset();
      this.fmediaItems = null;
      this.mediaItems = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
