/*
 * Shows a scrollable set of selectable text cells built from the node set that the view's
 * "nodeSet" expression returns, laid out as a vertical list, a horizontal strip, a table or
 * flowing rows. readProperties builds the cells, restores the selection from the context's temp
 * cache and calls layoutCells, which sets each cell's line, its position from the cellBounds
 * origin, the scroll step and the centring offsets. Key presses and pointer drags change
 * selectedIndex or scrollOffset, then selectCell and updateCellPositions move the cells.
 * paintOverlay draws the cells shifted by offsetX/offsetY, plus a one-pixel scroll bar. reset
 * saves the selection back under the same key shape, and paintOverlay holds layoutLock while
 * drawing, the lock readProperties takes to clear or create the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CellGridView extends Widget implements InputHandler {
    protected int textAlignment;
    protected int textPosition;
    protected int cellBorder;
    protected int focusCellBorder;
    protected int cellLinePaint;
    protected int focusCellLinePaint;
    protected int cellFillPaint;
    protected int focusCellFillPaint;
    protected int linePaint;
    protected int focusLinePaint;
    protected Font font;
    protected int cellArcWidth;
    protected int cellArcHeight;
    /**
     * Layout read from the "layoutType" string: 0 for Vertical and for any unknown value, 1
     * Horizontal, 2 Table, 3 Flow.
     */
    private int layoutType;
    /**
     * Widget bounds as x, y, width, height; cells are placed from its origin, and indexes 2 and 3
     * serve as the viewport width and height.
     */
    private int[] cellBounds;
    protected Vector cellItems;
    /**
     * Index into cellItems of the focused cell; -1 until the first load, which then takes a cached
     * value or 0.
     */
    int selectedIndex;
    /**
     * Cells per line across the scroll direction; for Flow it is how many cells fit on the first
     * row, and handleKey uses it for up and down moves.
     */
    private int columnCount;
    /**
     * 0 scrolls vertically and 1 horizontally; it decides which bound is the viewport and which
     * pointer coordinate drags.
     */
    private int layoutDirection;
    /**
     * Length of all content along the scroll axis in pixels; the scroll bar is drawn only when it
     * exceeds viewLength.
     */
    private int totalLength;
    private int viewLength;
    /**
     * Pixel length of one line along the scroll axis, cell size plus spacing; cellStep * line
     * gives the far edge of a cell's line before scrolling.
     */
    private int cellStep;
    /**
     * Pixels the content is scrolled, kept between 0 and totalLength - viewLength by dragging and
     * moved by selectCell.
     */
    private int scrollOffset = 0;
    /**
     * Translation that centres the cells in the bounds; cells keep untranslated positions, so
     * painting, hit tests and repaint requests each add or subtract it.
     */
    private int offsetX;
    private int offsetY;
    int cellWidth;
    int cellHeight;
    protected boolean horizontalAdaptable;
    protected boolean verticalAdaptable;
    private int cellSpacing;
    private int visibleRows;
    private int visibleCols;
    protected int baselineOffset;
    /**
     * Static, so one lock is shared by every grid instance.
     */
    private static final Object layoutLock = new Object();
    private int textLineNumber = 1;
    private int lastX;
    private int lastY;
    private boolean dragging = false;
	/**
	 * Scroll bar thumb length in pixels: the viewport's share of the content, scaled to the
	 * viewport.
	 */
	private int thumbLength;

    /**
     * Starts with no selection so the first readProperties looks the selection up in the cache.
     */
    public CellGridView(ExecActor item) {
        super(item);
        selectedIndex = -1;
    }

    /**
     * Releases every cell and saves selectedIndex in the context's temp cache under the widget ID,
     * the cell count and the cache keys of the first and last cells, the key readProperties
     * builds, so a grid rebuilt with the same content gets its selection back. With one cell that
     * cell's key is appended twice, in both places.
     */
    public void reset() {
        String storageId = ((ExecActor) app).getAttribute("ID");

        if (cellItems != null) {
        	int size = cellItems.size();
        	String cacheKey = storageId + "-" + size;
            for (int i = 0; i < size; i++) {
                TextElement cell = (TextElement) cellItems.elementAt(i);
                if (i == 0 || i == size - 1) {	// Add first cell and last cell key
                	cacheKey += "-" + cell.getCacheKey();
                }
                cell.release();
            }

            cellItems.removeAllElements();

            view.context.tempCache.put(cacheKey, new Integer(selectedIndex));
        }

        // A null list makes paintOverlay show the loading text until cells are loaded again.
        cellItems = null;
        font = null;
        super.reset();
    }

    /**
     * Registers arrow keys: LEFT and RIGHT for Horizontal, Table and Flow, and UP and DOWN for
     * every layout but Horizontal. setSuspended removes the same set, so the two switches must
     * change together.
     */
    public final void onTimer(int id, long clock) {
        super.onTimer(id, clock);
        GameCanvas window = host.getCanvas();
        switch (layoutType) {
        case 1:
            // Horizontal layout only listens to left/right
            window.addStringListener(String.valueOf(Canvas.LEFT), this);
            window.addStringListener(String.valueOf(Canvas.RIGHT), this);
            return;

        case 2:
        case 3:
            window.addStringListener(String.valueOf(Canvas.LEFT), this);
            window.addStringListener(String.valueOf(Canvas.RIGHT), this);
            break;
        }
        window.addStringListener(String.valueOf(Canvas.UP), this);
        window.addStringListener(String.valueOf(Canvas.DOWN), this);
    }

    /**
     * Unregisters the keys onTimer adds for the current layout type; if layoutType changed in
     * between, a different set is removed than was added.
     */
    public final void setSuspended() {
        super.setSuspended();
        GameCanvas window = host.getCanvas();
        switch (layoutType) {
        case 1:
            window.removeStringListener(String.valueOf(Canvas.LEFT), this);
            window.removeStringListener(String.valueOf(Canvas.RIGHT), this);
            return;

        case 2:
        case 3:
            window.removeStringListener(String.valueOf(Canvas.LEFT), this);
            window.removeStringListener(String.valueOf(Canvas.RIGHT), this);
            break;
        }
        window.removeStringListener(String.valueOf(Canvas.UP), this);
        window.removeStringListener(String.valueOf(Canvas.DOWN), this);
    }

    // an ended grid stops listening too, until it starts again
    public final void setIdle() {
        setSuspended();
        super.setIdle();
    }


    protected TextElement createCellItem(MarkupBuffer buffer) {
        return new TextElement(buffer, this);
    }

    /**
     * Cell coordinates leave out the centring offset, so it is added before asking the host to
     * repaint.
     */
    protected final void repaintRegion(int x, int y, int w, int h) {
        if (host != null)
            host.repaintArea(offsetX + x, offsetY + y, w, h);
    }

    protected final int getTextLineNumber() {
        return textLineNumber;
    }

    /**
     * Reads a cell size, using 20 when the property is missing (-1 or Integer.MAX_VALUE). Index 2
     * scales a width by screenWidth / originX when horizontally adaptable, index 3 a height by
     * screenHeight / originY; width 40 with screen 240 and origin 176 gives 9600 / 176 = 54 after
     * integer division.
     */
    private int getCellDimension(String name, int boundsIndex) {
        int value = view.getInt(name);
        if (value == -1 || value == Integer.MAX_VALUE)
            value = 20;
        switch (boundsIndex) {
        case 2:
            if (horizontalAdaptable)
                value = (value * view.context.screenWidth) / view.context.originX;
            break;

        case 3:
            if (verticalAdaptable)
                value = (value * view.context.screenHeight) / view.context.originY;
            break;
        }
        return value;
    }

    /**
     * Like getCellDimension, but a missing value becomes 0 and nothing is scaled.
     */
    protected final int getCellInt(String name) {
        int value = view.getInt(name);
        if (value == Integer.MAX_VALUE || value == -1)
            value = 0;
        return value;
    }

    /**
     * Maps the nine position names to 0..8 in row order from top-left; any other string gives 0,
     * the same as Left-Top.
     */
    private static int parseTextPosition(String position) {
        int i = 0;
        if (position.equals("Left-Top"))
            i = 0;
        else if (position.equals("Center-Top"))
            i = 1;
        else if (position.equals("Right-Top"))
            i = 2;
        else if (position.equals("Left-Center"))
            i = 3;
        else if (position.equals("Center"))
            i = 4;
        else if (position.equals("Right-Center"))
            i = 5;
        else if (position.equals("Left-Bottom"))
            i = 6;
        else if (position.equals("Center-Bottom"))
            i = 7;
        else if (position.equals("Right-Bottom"))
            i = 8;
        return i;
    }

    /**
     * Resolves the "nodeSet" text against this widget and queries the nodes; a failure is printed
     * and gives null, so readProperties leaves the current cells as they are.
     */
    private Vector loadNodeSet() {
        Vector nodeSet = null;
        String nodeSetXpath = null;
        try {
            nodeSetXpath = view.getString("nodeSet");
            nodeSetXpath = view.resolveText(nodeSetXpath, this, null);
            nodeSet = view.queryNodes(nodeSetXpath, this, null);
        } catch (Exception e) {
            System.out.println("v_NodeSetXpath " + nodeSetXpath);
            e.printStackTrace();
        }
        return nodeSet;
    }

    /**
     * Reloads properties and repaints only when the widget is shown or its state is 6, and returns
     * whether it did.
     */
    public final boolean dataChanged() {
        boolean ready = isShown() || state == 6;
        if (ready) {
		    readProperties(null);
		    requestRepaint();
		    finished = false;
        }
        return ready;
    }

    /**
     * A null title also rebuilds the grid: layout type, bounds, cell sizes, the cells themselves
     * and the thumb length; other titles go only to the superclass.
     */
    protected final void readProperties(String title) {
        super.readProperties(title);

        if (title == null) {
            String layoutTypeStr = view.getString("layoutType");
            int index = 0;
            if (layoutTypeStr.equals("Vertical")) {
                index = 0;
            } else if (layoutTypeStr.equals("Horizontal")) {
                index = 1;
            } else if (layoutTypeStr.equals("Table")) {
                index = 2;
            } else if (layoutTypeStr.equals("Flow")) {
                index = 3;
            }
            layoutType = index;

            cellBounds = app.getBounds().getValues();

            horizontalAdaptable = false;
            verticalAdaptable = false;
            String adaptableType = view.getString("cellAdaptable");
            if (adaptableType != null && !adaptableType.equals("")
                    && !adaptableType.equals("none")) {
                if (adaptableType.equals("horizontal")) {
                    horizontalAdaptable = true;
                    verticalAdaptable = false;
                } else if (adaptableType.equals("vertical")) {
                    horizontalAdaptable = false;
                    verticalAdaptable = true;
                } else if (adaptableType.equals("both")) {
                    horizontalAdaptable = true;
                    verticalAdaptable = true;
                }
            } else {
                horizontalAdaptable = false;
                verticalAdaptable = false;
            }
            cellWidth = getCellDimension("cellWidth", 2);
            cellHeight = getCellDimension("cellHeight", 3);
            // Missing spacing, row and column counts become 0; with 0 visible columns layoutCells
            // picks the table shape from visibleRows or a default.
            cellSpacing = view.getInt("cellSpacing");
            if (cellSpacing == -1 || cellSpacing == Integer.MAX_VALUE)
                cellSpacing = 0;
            visibleRows = view.getInt("visibleRows");
            if (visibleRows == -1 || visibleRows == Integer.MAX_VALUE)
                visibleRows = 0;
            visibleCols = view.getInt("visibleCols");
            if (visibleCols == -1 || visibleCols == Integer.MAX_VALUE)
                visibleCols = 0;
            textLineNumber = view.getInt("textLineNumber");
            if (textLineNumber <= 0)
                textLineNumber = 1;
            loadStyleAttributes();

            Vector nodeSet = loadNodeSet();
            if (nodeSet != null) {
                Vector newCellItems = nodeSet;

                // Only clearing or creating the list happens under the lock; the new cells are
                // added after it is released.
                synchronized (layoutLock) {
                    if (cellItems != null) {
                        cellItems.removeAllElements();
                    } else {
                        cellItems = new Vector(3);
                    }
                }

                if (newCellItems != null) {
                    int size;
                    if ((size = newCellItems.size()) > 0) {
                    	// Same key shape as reset: ID, cell count, then the first and last cells'
                    	// cache keys.
                    	String cacheKey = ((ExecActor) app).getAttribute("ID") + "-" + size;
                        for (int i = 0; i < size; i++) {
                            TextElement cellItem = createCellItem((MarkupBuffer) newCellItems
                                    .elementAt(i));
                            if (i == 0 || i == size - 1) {	// Add first cell and last cell key
                            	cacheKey += "-" + cellItem.getCacheKey();
                            }
                            cellItems.addElement(cellItem);
                        }

                        // Only a grid with no selection yet takes the cached index; a reload keeps
                        // the current one.
                        if (selectedIndex == -1) {
                            Object cacheIndex = view.context.tempCache.get(cacheKey);
                            if (cacheIndex != null) {
                                selectedIndex = ((Integer) cacheIndex).intValue();
                            } else {
                                selectedIndex = 0;
                            }
                        }

                        // layoutCells must run before selectCell, which needs each cell's line and
                        // cellStep to scroll to it.
                        layoutCells();

                        // The list may have shrunk or the cached index may be stale, so an index
                        // past the end falls back to the first cell; selectCell reads the old
                        // selectedIndex first, so it must be in range here.
                        if (selectedIndex >= size) {
                            selectedIndex = 0;
                        }

                        selectCell(selectedIndex);
                    }

                    // newCellItems and nodeSet are the same Vector, so the node buffers are
                    // dropped once the cells exist.
                    newCellItems.removeAllElements();
                }

                // The viewport is the bounds width when scrolling horizontally, otherwise its
                // height.
                viewLength = layoutDirection == 1 ? cellBounds[2] : cellBounds[3];

                nodeSet.removeAllElements();
                
                // The thumb is viewLength squared over totalLength, e.g. 100 * 100 / 400 = 25;
                // with no content it spans the whole viewport.
                if (totalLength > 0) {
                	thumbLength = viewLength * viewLength / totalLength;
                } else {
                	thumbLength = viewLength; 
                }
            }
        }
    }

    /**
     * Reads border, arc, fill and line colours for normal and focused cells, the text placement
     * and the font.
     */
    protected void loadStyleAttributes() {
        cellArcHeight = getCellInt("cellArcHeight");
        cellArcWidth = getCellInt("cellArcWidth");
        cellBorder = getCellInt("cellBorder");
        cellFillPaint = view.getHexInt("cellFillPaint");
        cellLinePaint = view.getHexInt("cellLinePaint");
        focusCellBorder = getCellInt("FcellBorder");
        focusCellFillPaint = view.getHexInt("FcellFillPaint");
        focusCellLinePaint = view.getHexInt("FcellLinePaint");
        String useBitmapFont = view.getString("useBitmapFont");
        useBitmapFont.equals("true");
        textPosition = parseTextPosition(view.getString("textPosition"));
        textAlignment = parseTextPosition(view.getString("Alignment"));
        font = Font.getFont(TextItem.parseFace(view.getString("FontFamily")), TextItem.parseStyle(view.getString("FontStyle")), TextItem.parseSize(view.getString("FontSize")));

        // When the baseline lies less than 70% of the font height from the top, baselineOffset
        // becomes the distance from it to 80%; height 20 and baseline 12 give ratio 6 and an
        // offset of 16 - 12 = 4.
        baselineOffset = 0;
        int baselineR = (font.getBaselinePosition() * 10) / font.getHeight();
        if (baselineR < 7) {
            baselineOffset = (font.getHeight() * 8) / 10
                    - font.getBaselinePosition();
        }
        focusLinePaint = view.getHexInt("FocusedLinePaint");
        linePaint = view.getHexInt("LinePaint");
    }

    /**
     * Places every cell at scroll offset 0 and sets line, cellStep, columnCount, totalLength and
     * the centring offsets. Flow and Vertical scroll vertically, Horizontal horizontally, and
     * Table horizontally only when visibleCols is 0 and visibleRows is not; with both 0 it uses 3
     * columns.
     */
    protected void layoutCells() {
        if (layoutType == 3) {
            layoutDirection = 0;

            int x;
            int y = x = 0;
            int line = 1;
            int maxWidth = 0;

            scrollOffset = 0;
            cellStep = cellHeight + cellSpacing;
            columnCount = 0;

            int size = cellItems.size();
            // Flow packs cells left to right and starts a new row when the next cell would pass
            // the width less 2 pixels; columnCount counts the cells placed on row 1.
            for (int i = 0; i < size; i++) {
                TextElement item = (TextElement) cellItems.elementAt(i);

                int width = item.getWidth();
                if (x + width > cellBounds[2] - 2) {
                    // maxWidth only grows when a row wraps, so the last row's width does not count
                    // toward centring.
                    if (maxWidth < x) {
                        maxWidth = x;
                    }
                    x = 0;
                    y += cellStep;
                    line++;
                } else {
                    if (line == 1) {
                        columnCount++;
                    }
                }
                // The 1-based row and the x offset are kept so updateCellPositions can rebuild the
                // position after scrolling.
                item.line = line;
                item.offset = cellBounds[0] + x + cellSpacing;

                item.setPosition(item.offset, cellBounds[1] + y + cellSpacing);
                x += width + cellSpacing;

                // A cell flagged lineBreak ends its row and skips one more, leaving an empty row;
                // line grows by 2 to match.
                if (item.lineBreak) {
                    x = 0;
                    y += 2 * cellStep;
                    line += 2;
                }
            }

            // y is the top of the last row, so one more step gives the full content height.
            totalLength = y + cellStep;
            
            offsetX = (cellBounds[2] - maxWidth) / 2;
            if (offsetX < 0)
                offsetX = 0;
            offsetY = 0;
        } else {
            columnCount = visibleCols;
            scrollOffset = 0;
            layoutDirection = 0;
            if (layoutType == 1) {
        		layoutDirection = 1;
                columnCount = 1;
            } else if (layoutType == 0) {
        		layoutDirection = 0;
                columnCount = 1;
            } else if (columnCount == 0) {
                if (visibleRows != 0) {
                    columnCount = visibleRows;
                    layoutDirection = 1;
                } else {
                    columnCount = 3;
                }
            }

            int size = cellItems.size();

            if (layoutDirection == 1) {
                cellStep = cellWidth + cellSpacing;
            } else {
                cellStep = cellHeight + cellSpacing;
            }
            // One cellStep per line, rounding up: 7 cells in 3 columns with a 30-pixel step give
            // 30 * 3 = 90.
            totalLength = cellStep * ((size + columnCount - 1) / columnCount);

            for (int i = 0; i < size; i++) {
                TextElement item = (TextElement) cellItems.elementAt(i);
                // Lines are 1-based so that cellStep * line is the far edge of the cell's line.
                item.line = i / columnCount + 1;
                switch (layoutType) {
                case 1:
                    item.setPosition(cellBounds[0] + (cellWidth + cellSpacing)
                            * i, cellBounds[1]);
                    break;

                case 2:
                    // With direction 1 line is the column and slot the row; otherwise line is the
                    // row and slot the column.
                    int line = i / columnCount;
                    int slot = i % columnCount;
                    if (layoutDirection == 1) {
                        item.setPosition(cellBounds[0] + (cellWidth + cellSpacing) * line - scrollOffset, cellBounds[1] + (cellHeight + cellSpacing) * slot);
                    } else {
                        item.setPosition(cellBounds[0] + (cellWidth + cellSpacing) * slot, cellBounds[1] + (cellHeight + cellSpacing) * line - scrollOffset);
                    }
                    break;

                default:
                    item.setPosition(cellBounds[0], cellBounds[1]
                            + (cellHeight + cellSpacing) * i);
                    break;
                }
            }
            // Centres the cells across the scroll axis: the strip vertically, a table on the axis
            // its lines run along, the list horizontally; a negative result is clamped to 0.
            switch (layoutType) {
            case 1:
                offsetX = 0;
                offsetY = (cellBounds[3] - cellHeight) / 2;
                if (offsetY < 0)
                    offsetY = 0;
                break;

            case 2:
                if (layoutDirection == 1) {
                    offsetX = 0;
                    offsetY = (cellBounds[3] - (cellHeight * columnCount + cellSpacing
                            * (columnCount - 1))) / 2;
                    if (offsetY < 0)
                        offsetY = 0;
                } else {
                	offsetY = 0;
                	offsetX = (cellBounds[2] - (cellWidth * columnCount + cellSpacing
                                    * (columnCount - 1))) / 2;

                    if (offsetX < 0)
                        offsetX = 0;
                }
                break;

            default:
                offsetY = 0;
                offsetX = (cellBounds[2] - cellWidth) / 2;
                if (offsetX < 0)
                    offsetX = 0;
                break;
            }
        }
    }

    /**
     * Wraps from the first cell to the last.
     */
    private int previousIndex() {
        int index = selectedIndex - 1;
        if (index < 0)
            index = cellItems.size() - 1;
        return index;
    }

    /**
     * Wraps from the last cell to the first.
     */
    private int nextIndex() {
        int index = selectedIndex + 1;

        if (index >= cellItems.size())
            index = 0;
        return index;
    }

	/**
	 * Type 0 starts a drag when the point is inside the widget and selects the hit cell, type 2
	 * scrolls, 3 does nothing and any other type ends the drag; the point is stored for the next
	 * move, and the return value says whether a drag is in progress.
	 */
	public final boolean handlePointer(int type, int x, int y) {
    	if (type == 0) {
    		dragging = cellItems != null && containsPoint(x, y);
    		if (dragging) {
    	        int size = cellItems.size();
    	        for (int i = 0; i < size; i++) {
    	            TextElement cellItem = (TextElement) cellItems.elementAt(i);
    	            
    	            // Cells are hit-tested in their untranslated coordinates, so the centring
    	            // offset is taken off the point first.
    	            if (cellItem.contains(x - offsetX, y - offsetY)) {
    	        		if (selectedIndex != i) {
    	        			selectCell(i);
    	        		}
    	        		break;
    	        	}
    	        }
    		}
    	} else if (type == 3) {
    	} else if (type == 2) {
        	if (dragging && totalLength > viewLength) {
        		// Scroll window
        		int oldOffset = scrollOffset;
	            if (layoutDirection == 1) {
	        		// Content follows the pointer: moving from y 100 to y 80 raises scrollOffset
	        		// by 20.
	        		scrollOffset += (lastX - x);
	            } else {
	        		scrollOffset += (lastY - y);
	            }
	            
	            // Clamped so the content end never scrolls past the viewport end.
	            if (scrollOffset < 0) {
	            	scrollOffset = 0;
	            } else if (scrollOffset > totalLength - viewLength) {
	            	scrollOffset = totalLength - viewLength;
	            }
	            
	            if (oldOffset != scrollOffset) {
	                updateCellPositions();
	            }
        	}
    	} else {
    		dragging = false;
    	}
    	
    	lastX = x;
    	lastY = y;
    	return dragging;
    }
    
    /**
     * Turns the key code into a game action and moves the selection; returns false when an arrow
     * was handled, and true for any other key or when the grid has no cells.
     */
    public final boolean handleKey(int key) {
        boolean done = false;
        if (cellItems != null && cellItems.size() != 0) {
            int newIndex = selectedIndex;

	    	key = host.getCanvas().getGameAction(key);
            switch (layoutType) {
            case 2:
            case 3:
                switch (key) {
                case Canvas.UP:
                    // Same column, one line up: with 3 columns index 4 goes to 1; from the top
                    // line the result is negative and wraps to the last cell.
                    newIndex = (selectedIndex / columnCount - 1) * columnCount + selectedIndex % columnCount;
                    if (newIndex < 0) {
                        newIndex = cellItems.size() - 1;
                    }
                    break;

                case Canvas.LEFT:
                    newIndex = previousIndex();
                    break;

                case Canvas.RIGHT:
                    newIndex = nextIndex();
                    break;

                case Canvas.DOWN:
                    // Same column, one line down; past the end it goes to the last cell, or wraps
                    // to 0 if the last cell is already selected. With 7 cells and 3 columns, 5
                    // gives 8, so 6 is chosen.
                    newIndex = (selectedIndex / columnCount + 1) * columnCount + selectedIndex % columnCount;
                    if (newIndex >= cellItems.size()) {
                        if (selectedIndex == cellItems.size() - 1) {
                            newIndex = 0;
                        } else {
                            newIndex = cellItems.size() - 1;
                        }
                    }
                    break;

                default:
                    done = true;
                    break;
                }
                break;

            default:
                switch (key) {
                case Canvas.UP:
                case Canvas.LEFT:
                    newIndex = previousIndex();
                    break;

                case Canvas.RIGHT:
                case Canvas.DOWN:
                    newIndex = nextIndex();
                    break;

                default:
                    done = true;
                    break;
                }
                break;
            }

            if (!done) {
                selectCell(newIndex);
                }

            return done;
        }
        return true;
    }

    /**
     * Gives the old cell state 1 and the new one state 0, then scrolls so the new cell's line lies
     * inside the viewport; selectedIndex must be a valid index on entry.
     */
    private void selectCell(int index) {
        TextElement focus = (TextElement) cellItems.elementAt(selectedIndex);
        focus.setState(1);
        selectedIndex = index;
        focus = (TextElement) cellItems.elementAt(selectedIndex);
        focus.setState(0);

        int position = cellStep * focus.line;
        int oldOffset = scrollOffset;
        
        if (layoutDirection == 1) {
        	if (position - scrollOffset > cellBounds[2]) {
	            scrollOffset = position - cellBounds[2];
	        } else if (position - scrollOffset <= cellStep) {
	            scrollOffset = position - cellStep;
	        }
        } else {
        	if (position - scrollOffset > cellBounds[3]) {
	            scrollOffset = position - cellBounds[3];
	        } else if (position - scrollOffset <= cellStep) {
	            scrollOffset = position - cellStep;
	        }
        }
        // Moved cells are repainted through updateCellPositions; otherwise only the focus changed
        // and the whole canvas is repainted.
        if (oldOffset != scrollOffset) {
            updateCellPositions();
        } else {
        	if (host != null) {
        		host.getCanvas().repaint();
        	}
        }
    }

    /**
     * Re-places every cell after scrollOffset changed, from its index, or for Flow from the saved
     * line and x; errors are printed, not thrown.
     */
    private void updateCellPositions() {
        try {
            int size = cellItems.size();
            for (int index = 0; index < size; index++) {
                TextElement cell = (TextElement) cellItems.elementAt(index);

                switch (layoutType) {
                case 1:
                    cell.setPosition(cellBounds[0] + (cellWidth + cellSpacing)
                            * index - scrollOffset, cellBounds[1]);
                    break;

                case 2:
                    int line = index / columnCount;
                    int slot = index % columnCount;

                    if (layoutDirection == 1) {
                        cell.setPosition(cellBounds[0] + (cellWidth + cellSpacing) * line - scrollOffset, cellBounds[1] + (cellHeight + cellSpacing) * slot);
                    } else {
                        cell.setPosition(cellBounds[0] + (cellWidth + cellSpacing) * slot, cellBounds[1] + (cellHeight + cellSpacing) * line
                                        - scrollOffset);
                    }
                    break;

                case 3:
                    cell.setPosition(cell.offset, cellBounds[1]
                            + (cell.line - 1) * (cellHeight + cellSpacing) - scrollOffset);
                    break;

                default:
                    cell.setPosition(cellBounds[0], cellBounds[1]
                            + (cellHeight + cellSpacing) * index
                            - scrollOffset);
                    break;
                }
            }

            // Only a shown widget asks for a repaint.
            if (isShown()) {
                requestRepaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds layoutLock so the list is not cleared mid-paint. Cells are drawn translated by the
     * centring offset, then the translation is undone so the scroll bar is drawn in bounds
     * coordinates.
     */
    protected final void paintOverlay(Graphics canvas, int[] clip) {
        synchronized (layoutLock) {
            if (cellItems != null) {
                int size;
                if ((size = cellItems.size()) > 0) {
                    canvas.translate(offsetX, offsetY);

                    for (int index = 0; index < size; index++) {
                        ((TextElement) cellItems.elementAt(index)).paint(canvas);
                    }

                    canvas.translate(-offsetX, -offsetY);

                    // A light track along the bottom edge (horizontal) or right edge (vertical),
                    // with the thumb at scrollOffset scaled to the viewport: 150 * 100 / 400 = 37.
                    if (totalLength > viewLength) {
                    	canvas.setColor(0xCCCCCC);
                    	int thumbOffset = scrollOffset * viewLength / totalLength;
                    	
                    	if (layoutDirection == 1) {
                    		canvas.drawRect(cellBounds[0], cellBounds[1] + cellBounds[3] - 1,
                    				viewLength, 1);
                    		canvas.setColor(0xFF663300);
                    		canvas.drawRect(cellBounds[0] + thumbOffset, cellBounds[1] + cellBounds[3] - 1,
                    				thumbLength, 1);
                    	} else {
                    		canvas.drawRect(cellBounds[0] + cellBounds[2] - 1, cellBounds[1],
                    				1, viewLength);
                    		canvas.setColor(0xFF663300);
                    		canvas.drawRect(cellBounds[0] + cellBounds[2] - 1, cellBounds[1] + thumbOffset,
                    				1, thumbLength);
                    	}
                    	
                        // When the host is not the root, the widget's bounds are overwritten with
                        // the clip rectangle.
                        if (!host.isRoot()) {
                            bounds[0] = clip[0];
                            bounds[1] = clip[1];
                            bounds[2] = clip[2];
                            bounds[3] = clip[3];
                        }
                    }
                } else {
                    // An empty node set shows "Not Found"; a null list, before loading or after
                    // reset, shows the loading text.
                    drawLabel(canvas, cellBounds[0] + 2, cellBounds[1] + 2, "Not Found");
                }
            } else {
                drawLabel(canvas, cellBounds[0] + 2, cellBounds[1] + 2, loadingText);
            }
        }
    }

    /**
     * Resolves the "cellTextValue" template against one node to get that cell's text.
     */
    protected final String getCellText(MarkupBuffer node) {
        String xpathstr = view.getString("cellTextValue");
        xpathstr = view.resolveText(xpathstr, this, node);
        return xpathstr;
    }

    /**
     * Same as getCellText, but the template comes from the given property name.
     */
    protected final String getCellTextByKey(MarkupBuffer node,
            String key) {
        String xpathstr = view.getString(key);
        xpathstr = view.resolveText(xpathstr, this, node);
        return xpathstr;
    }
}
