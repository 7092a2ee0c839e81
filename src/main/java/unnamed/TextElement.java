/*
 * Holds one grid cell's text, optional image and optional focus image, lays them out and paints
 * them. reload reads the cell text and image paths from the grid, turns a trailing "<br>" into
 * lineBreak, and then runs layoutText and alignContent. layoutText breaks the text into up to
 * grid.getTextLineNumber() lines and places it relative to the image by grid.textPosition;
 * alignContent shifts everything inside the cell by grid.textAlignment. The offsets in textY,
 * imageX, imageY and lineX are relative to the cell origin set by setPosition, and paint adds
 * them, with state 0 meaning focused. Static helpers let other package classes replace images and
 * rerun both layout steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid cell that shows wrapped text with an optional image and an optional focus image.
 */
public class TextElement  {

	/// 0 when focused
	protected int state = 1;
	
	/**
	 * Source the grid reads cell text and image paths from.
	 */
	protected MarkupBuffer node;
	
	private CellGridView grid;
    
    private String text = "";
    
    private Image image;
    
    private Image focusImage;
    
    protected int line;
    
    protected int offset;
    
    private int width;
    
    /**
     * True when the cell text ended with "<br>", which reload removes from text.
     */
    protected boolean lineBreak;
    
    /**
     * Top-left corner of the cell, used by contains and paint.
     */
    protected int x, y;
    
    /**
     * Content size computed by layoutText; alignContent uses it to centre or right-align.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    
    /**
     * Covers every allotted line, even when the text fills fewer.
     */
    private int textHeight;
    
    private int textX;
    private int textY;
    
    private int imageX;
    private int imageY;

    private int focusImageX;
    private int focusImageY;

    // loader for the focus image
    private OwnerImageCallback focusLoader = new OwnerImageCallback(this, true);
    // loader for the normal image
    private OwnerImageCallback imageLoader = new OwnerImageCallback(this, false);
    /**
     * True whenever a path was given, even before the image loads, so paint can draw a "..."
     * placeholder.
     */
    private boolean hasFocusImage = false;
    private boolean hasImage = false;
    
    /**
     * One slot per allowed line, with unused slots null. lineX first holds each line's pixel
     * width, then is turned into that line's x offset.
     */
    private String[] lines;
    private int[] lineX;
    

    
    protected TextElement(MarkupBuffer node, CellGridView grid) {
    	this.node = node;
        // The grid must be set before reload, which reads from it.
        setGrid(grid);
        lineBreak = false;
        width = this.grid.cellWidth;
        reload(null);
    }
    
    protected void setGrid(CellGridView grid) {
    	this.grid = grid;
    }
    
    /**
     * Text and image path joined by "-".
     */
    protected final String getCacheKey() {
    	String imageSrc = grid.getCellTextByKey(node, "imageSrc");
    	return text + "-" + imageSrc;
    }

    protected void reload(String key) {
    	text = grid.getCellText(node);
    	// Example: "Play<br>" becomes text "Play" with lineBreak true.
    	lineBreak = text.endsWith("<br>");
    	if(lineBreak) {
    		text = text.substring(0, text.length()-4);
    	}
    	    	
    	width = grid.cellWidth;
    	
    	String path = grid.getCellTextByKey(node, "imageSrc");
    	// An empty path means the cell has no image.
    	if(!path.equals("")) {
    		hasImage = true;
    		image = grid.loadImageWithCallback(path, imageLoader);
    	} else {
    		hasImage = false;
    		image = null;
    	}
    	String pathFocus = grid.getCellTextByKey(node, "focusedImageSrc");
    	if(!pathFocus.equals("")) {
    		hasFocusImage = true;
    		focusImage = grid.loadImageWithCallback(pathFocus, focusLoader);
    		if(focusImage != null) {
    			// the focus image is centered in the cell
    			focusImageX = (width - focusImage.getWidth()) / 2;
    			focusImageY = (grid.cellHeight - focusImage.getHeight()) / 2;
    		}
    	} else {
    		hasFocusImage = false;
    		focusImage = null;
    	}
    	// set layout, with no line left from the text before.
    	clearLines();
    	layoutText();
    	alignContent();
    	// done twice
    	layoutText();
    	alignContent();
    }
    
    /**
     * Empties each slot and drops both arrays, so the next layoutText allocates new ones.
     */
    private void clearLines() {
    	if(lines != null) {
    		for(int i=0;i<lines.length;i++) {
    			lines[i] = null;
    		}
    		lines = null;
    		lineX = null;
    	}
    }
    
    /**
     * Edges are inclusive, so a point on the right or bottom edge is inside.
     */
    protected final boolean contains(int x, int y) {
        return (x >= this.x) && (x <= this.x + width) &&
               (y >= this.y) && (y <= this.y + grid.cellHeight);
    }
    
    /**
     * Layout text into elements of width and height: cellWidth/cellHeight.
     */
    private void layoutText() {
    	// image size
    	int imageWidth = (image != null) ? image.getWidth() : 0;
    	int imageHeight = (image != null) ? image.getHeight() : 0;

    	// maximum space available for a line
    	int lineWidth = 0;
    	int maxWidth = width;
    	// positions where text and image share the width
    	if(grid.textPosition == 0 || grid.textPosition == 6 || grid.textPosition == 3 ||
    			    grid.textPosition == 2 || grid.textPosition == 8 || grid.textPosition == 5) {
    			maxWidth -= imageWidth;
    		}
    	int length = text.length();
    	if(length != 0) {
    		int size = 0;
        	// Leaves a margin the width of " M" on each line.
        	lineWidth = maxWidth - getTextWidth(" M");
        	
        	int lineCount = grid.getTextLineNumber();
        	// Reallocates when the grid's line count changed since the last layout.
        	if(lines != null && lines.length != lineCount) {
        		clearLines();
        	}
        	if(lines == null) {
        		lines = new String[lineCount];
        		lineX = new int[lineCount];
        	}
        	
        	// break the text character by character into lines
        	StringBuffer buffer = new StringBuffer();
        	for(int i=0,j=0;i<length;i++) {
        		// Each slot always holds the text so far on that line. The line ends once its
        		// width reaches lineWidth, keeping the character that crossed the limit: with
        		// lineWidth 50 and 6-pixel characters, the ninth character (54 pixels) ends the
        		// line. Text past the last allowed line is dropped.
        		lines[j] = buffer.append(text.charAt(i)).toString();
        		lineX[j] = getTextWidth(lines[j]);
        		
        		if(lineX[j] > size) {
        			size = lineX[j];
        		}
        		
        		if(lineX[j] >= lineWidth) {
        			j++;
        			buffer.delete(0, buffer.length());
        			if(j >= lineCount) { // we reached max line number
        				break;
        			}
        		}
        	}
        	// From here on, lineWidth is the widest line, not the limit.
        	lineWidth = size;
    	}
    	
    	int spaceWidth = getTextWidth(" ");
    	
    	textHeight = getFontHeight() * grid.getTextLineNumber();
    	
    	int x = 0;
    	int y = 0;
    	int imagex = 0;
    	int imagey = 0;
    	
    	// size of the content and text offset relative to the image
    	switch(grid.textPosition) {
    		case 0:
    	    	contentWidth = lineWidth + imageWidth;
    	    	contentHeight = (imageHeight > textHeight) ? imageHeight : textHeight;
    	    	x = -(lineWidth + spaceWidth);
    	    	y = 0;
    			break;
    		case 1:
    	    	contentWidth = (lineWidth > imageWidth) ? lineWidth : imageWidth;
    	    	contentHeight = imageHeight + textHeight;
    	    	x = (imageWidth - lineWidth) / 2;
    	    	y = 0;
    	    	imagey = textHeight;
    			break;
    		case 2:
    	    	contentWidth = lineWidth + imageWidth;
    	    	contentHeight = (imageHeight > textHeight) ? imageHeight : textHeight;
    	    	x = imageWidth + spaceWidth;
    	    	y = 0;
    			break;
    		case 3:
    	    	contentWidth = lineWidth + imageWidth;
    	    	contentHeight = (imageHeight > 0) ? imageHeight : textHeight;
    	    	x = -(lineWidth + spaceWidth);
    	    	y = (imageHeight - textHeight)/2;
    			break;
    		case 4:
    	    	contentWidth = (lineWidth > imageWidth) ? lineWidth : imageWidth;
    	    	contentHeight = (imageHeight > textHeight) ? imageHeight : textHeight;
    	    	x = (imageWidth - lineWidth) / 2;
    	    	y = (imageHeight - textHeight)/2;
    			break;
    		case 5:
    	    	contentWidth = lineWidth + imageWidth;
    	    	contentHeight = (imageHeight > 0) ? imageHeight : textHeight;
    	    	x = imageWidth + spaceWidth;
    	    	y = (imageHeight - textHeight)/2;
    			break;
    		case 6:
    	    	contentWidth = lineWidth + imageWidth;
    	    	contentHeight = (imageHeight > textHeight) ? imageHeight : textHeight;
    	    	x = -(lineWidth + spaceWidth);
    	    	y = imageHeight - textHeight;
    			break;
    		case 7:
    	    	contentWidth = (lineWidth > imageWidth) ? lineWidth : imageWidth;
    	    	contentHeight = imageHeight + textHeight;
    	    	x = (imageWidth - lineWidth) / 2;
    	    	y = imageHeight;
    			break;
    		case 8:
    	    	contentWidth = lineWidth + imageWidth;
    	    	contentHeight = (imageHeight > textHeight) ? imageHeight : textHeight;
    	    	x = imageWidth + spaceWidth;
    	    	y = imageHeight - textHeight;
    			break;
    	}
    	
    	// update coordinate of lines if necessary.
    	if(lines != null) {
    		for(int i=0;i<lines.length;i++) {
    			if(lines[i] != null) {
    	    		switch(grid.textPosition) {
    	    			case 0:
    	    				lineX[i] = -(lineX[i] + spaceWidth);
    	    				break;
    	    			case 1:
    	    				lineX[i] = (imageWidth - lineX[i]) / 2;
    	    				break;
    	    			case 2:
    	    				lineX[i] = imageWidth + spaceWidth;
    	    				break;
    	    			case 3:
    	    				lineX[i] = -(lineX[i] + spaceWidth);
    	    				break;
    	    			case 4:
    	    				lineX[i] = (imageWidth - lineX[i]) / 2;
    	    				break;
    	    			case 5:
    	    				lineX[i] = imageWidth + spaceWidth;
    	    				break;
    	    			case 6:
    	    				lineX[i] = -(lineX[i] + spaceWidth);
    	    				break;
    	    			case 7:
    	    				lineX[i] = (imageWidth - lineX[i]) / 2;
    	    				break;
    	    			case 8:
    	    				lineX[i] = imageWidth + spaceWidth;
    	    				break;
    	    		}
    			}
    		}
    	}
    	
    	textX = x;
    	textY = y;
    	imageX = imagex;
    	imageY = imagey;
    }

    /**
     * Shift text and image to the cell alignment.
     */
    private void alignContent() {
    	int x = 0;
    	int y = 0;
    	
    	switch(grid.textAlignment) {
    		case 0:
    			if(textX < 0) {
    				x = -textX;
    			}
    			break;
    		case 1:
    			x = (width - contentWidth) / 2;
    			break;
    		case 2:
    			x = width - contentWidth;
    			break;
    		case 3:
    			if(textX < 0) {
    				x = -textX;
    			}
    			y = (grid.cellHeight - contentHeight) / 2;
    			break;
    		case 4:
    			// Centres using whichever of text or image starts further left.
    			x = -((textX < imageX ? textX : imageX) - (width - contentWidth) / 2);
    			y = (grid.cellHeight - contentHeight) / 2;
    			break;
    		case 5:
    			x = width - contentWidth;
    			y = (grid.cellHeight - contentHeight) / 2;
    			break;
    		case 6:
    			if(textX < 0) {
    				x = -textX;
    			}
    			y = grid.cellHeight - contentHeight;
    			break;
    		case 7:
    			x = (width - contentWidth) / 2;
    			y = grid.cellHeight - contentHeight;
    			break;
    		case 8:
    			x = width - contentWidth;
    			y = grid.cellHeight - contentHeight;
    			break;
    	}
    	
    	// shift text, image, lineX[]
    	textX += x;
    	textY += y;
    	imageX += x;
    	imageY += y;
    	
    	if(lines != null) {
    		for(int i=0;i<lines.length;i++) {
    			if(lines[i] != null) {
        			lineX[i] += x;
    			}
    		}
    	}
    }
    
    
    /**
     * get font height
     *
     * @return int
     */
    private int getFontHeight() {
        return grid.font.getHeight();
    }
    
    /**
     * get string width
     *
     * @param s string
     * @return int
     */
    private int getTextWidth(String s) {
        return grid.font.stringWidth(s);
    }
    
    /**
     * Intersects the cell with the current clip and returns without drawing when they do not
     * overlap. Example: a cell at x 90, 40 wide, under a clip at x 100, 50 wide, is clipped to x
     * 100, 30 wide. The original clip is restored at the end.
     */
    protected void paint(Graphics g) {
    	boolean clipped = false;
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipWidth = g.getClipWidth();
    	int clipHeight = g.getClipHeight();
    	
    	int x = 0;
    	int y = 0;
    	int width = 0;
    	int height = 0;
    	
    	// intersect the cell with the current clip
    	if(this.x + this.width > clipX && this.x < clipX + clipWidth) {
    		
    		width = this.width;
    		if(this.x > clipX) {
    			x = this.x;
    		} else {
    			width -= (clipX - this.x);
    			x = clipX;
    		}
    		
    		if(x + width > clipX + clipWidth) {
    			width = clipX - x + clipWidth;
    		}
    	} else {
    		clipped = true;
    	}
    	if(this.y + grid.cellHeight > clipY && this.y < clipY + clipHeight) {
    		height = grid.cellHeight;
    		if(this.y > clipY) {
    			y = this.y;
    		} else {
    			height -= (clipY - this.y);
    			y = clipY;
    		}
    		
    		if(y + height > clipY + clipHeight) {
    			height = clipY - y + clipHeight;
    		}
    	} else {
    		clipped = true;
    	}
    	
    	if(!clipped) {
    		g.setClip(x, y, width, height);
    	}
    	
    	if(clipped) {
    		return;
    	}
    	
    	// draw cell bg.
    	boolean fill = false;
    	// A paint value of -1 means no colour is set.
    	if(state == 0 && grid.focusCellFillPaint != -1) {
    		g.setColor(grid.focusCellFillPaint);
    		fill = true;
    	} else if(grid.cellFillPaint != -1) {
    		g.setColor(grid.cellFillPaint);
    		fill = true;
    	}
    	if(fill) {
    		g.fillRoundRect(this.x, this.y, this.width - 1, grid.cellHeight - 1, grid.cellArcWidth, grid.cellArcHeight);
    	}
    	
    	// draw image, or a placeholder while it is not loaded
    	if(image != null) {
    		g.drawImage(image, this.x + imageX, this.y + imageY, Graphics.TOP | Graphics.LEFT);
    	} else if(hasImage) {
    		g.setColor(0xFF0000);
    		g.drawString("...", this.x + imageX, this.y + imageY, Graphics.TOP | Graphics.LEFT);
    	}
    	
    	if(state == 0) {
    		if(focusImage != null) {
    			g.drawImage(focusImage, this.x + focusImageX, this.y + focusImageY, Graphics.TOP | Graphics.LEFT);
    		} else if(hasFocusImage) {
        		g.setColor(0xFF0000);
        		g.drawString("...", this.x + focusImageX, this.y + focusImageY, Graphics.TOP | Graphics.LEFT);
    		}
    	}
    	
    	// Text colour: the focus colour when focused, else the line colour, else black.
    	if(state == 0 && grid.focusLinePaint != -1) {
    		g.setColor(grid.focusLinePaint);
    	} else if(grid.linePaint != -1) {
    		g.setColor(grid.linePaint);
    	} else {
    		g.setColor(0x000000);
    	}

    	if(lines != null) {
        	g.setFont(grid.font);
        	int lineHeight = getFontHeight();
        	for(int i=0;i<lines.length;i++) {
        		if(lines[i] != null) {
        			// Lines are stacked one font height apart below textY, moved by the grid's
        			// baselineOffset.
        			g.drawString(lines[i], this.x + lineX[i], this.y + textY + i * lineHeight + grid.baselineOffset, Graphics.TOP | Graphics.LEFT);
        		}
        	}
    	}
    	
    	// draw border
    	boolean draw = false;
    	int strokeWidth = 0;
    	if(state == 0 && grid.focusCellLinePaint != -1 && grid.focusCellBorder > 0) {
    		g.setColor(grid.focusCellLinePaint);
        	draw = true;
        	strokeWidth = grid.focusCellBorder;
    	} else if(grid.cellLinePaint != -1 && grid.cellBorder > 0) {
    		g.setColor(grid.cellLinePaint);
        	draw = true;
        	strokeWidth = grid.cellBorder;
    	}
    	if(draw) {
        	// Borders thicker than one pixel are drawn as nested rectangles, each inset one more
        	// pixel.
        	for(int i=0;i<strokeWidth;i++) {
            	g.drawRoundRect(this.x + i, this.y + i, this.width - (i*2 + 1), grid.cellHeight - (i*2 + 1), grid.cellArcWidth, grid.cellArcHeight);
        	}
    	}
    	g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    protected void setState(int state) {
    	this.state = state;
    	// Entering focus reports grid.selectedIndex + 1 to the grid's view, which must be a
    	// DynamicMenu.
    	if(state == 0) {
		((DynamicMenu) grid.view).fireIndexChanged(grid.selectedIndex + 1);
    	}
    }
    
    protected void setPosition(int x, int y) {
    	this.x = x;
    	this.y = y;
    }

    /**
     * Drops references; with grid null, the element can no longer be reloaded or painted.
     */
    protected void release() {
        image = null;
        focusImage = null;
        node = null;
        grid = null;
        text = null;
        clearLines();
    }
    
	protected final int getWidth() {
		return width;
	}

	/**
	 * Package helpers that expose private state and layout steps to other classes, such as image
	 * loaders completing after reload.
	 */
	static void setImage(TextElement element, Image image) {
		element.image = image;
	}

	static void setHasImage(TextElement element, boolean hasImage) {
		element.hasImage = hasImage;
	}

	static void setFocusImage(TextElement element, Image image) {
		element.focusImage = image;
	}

	static void setHasFocusImage(TextElement element, boolean hasFocusImage) {
		element.hasFocusImage = hasFocusImage;
	}

	static void layoutText(TextElement element) {
		element.layoutText();
	}

	static void alignContent(TextElement element) {
		element.alignContent();
	}

	static CellGridView getGrid(TextElement element) {
		return element.grid;
	}
    
}
