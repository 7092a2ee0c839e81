/*
 * Widget that shows multi-line text from its view's TextValue in a bitmap font. readProperties
 * splits the text at newlines, then either word-wraps each paragraph to the widget width or keeps
 * one line per paragraph, and converts every line to glyph indices once. paintOverlay draws those
 * cached glyphs with alignment, vertical centering, a scroll offset and an optional list image
 * beside the first lines. dataChanged discards the lines and lays them out again. attachTo starts
 * a ScrollAnimator thread when AutoScroll is on and the content exceeds the widget.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedTextItem extends Widget {
  private BitmapFont font;
  private Vector lines;
  /**
   * One glyph-index array per entry of lines, in the same order.
   */
  private int[][] glyphs;
  private int alignment;
  private Image listImage;
  private int spaceWidth = 0;

  protected boolean wrap;
  /**
   * Subtracted from the y position when wrapping and from the x position otherwise.
   */
  protected int scrollOffset = 0;
  /**
   * Total line height when wrapping, widest line width when not, compared against the widget
   * height or width respectively.
   */
  protected int contentLength;
  private boolean autoScroll = false;

  public WrappedTextItem(ExecActor actor) {
    super(actor);
  }

  /**
   * Drops the layout, font and image; lines must be non-null here.
   */
  public final void reset()
  {
    super.reset();

    lines.removeAllElements();

    lines = null;
    glyphs = null;
    font = null;
    listImage = null;
  }

  /**
   * Re-lays out only if a layout exists. Returns true so a data source keeps this widget as a
   * dependent.
   */
  public final boolean dataChanged()
  {
    if (lines != null) {
      lines.removeAllElements();

      lines = null;

      readProperties(null);

      requestRepaint();
    }

    finished = false;

    return true;
  }

  protected final void readProperties(String title)
  {
    String text = null;

    super.readProperties(title);

    // AutoScroll is re-read on a full read (null title) or when that property alone changes.
    if ((title == null) || (title.equals("AutoScroll")))
    {
      String isScrollingEnabled = view.getString("AutoScroll");

      if (!isScrollingEnabled.equals("true")) {
        autoScroll = false;
      }
      else
      {
        // An enabled scroll bar is only disabled. One that is already disabled is disposed and
        // dropped.
        if ((scrollBar != null) && (scrollBar.getEnabled()))
          scrollBar.setEnabled(false);
        else {
          if (scrollBar != null) {
            scrollBar.dispose();
          }

          scrollBar = null;
        }

        autoScroll = true;
      }
    }

    // Layout is rebuilt only on a full read with no cached lines, so a single-property update
    // keeps the current layout.
    if ((title == null) && (lines == null))
    {
      text = getTextValue();

      if (view.getString("Wrap").equals("false")) {
        wrap = false;
      }
      else
      {
        wrap = true;
      }

      String imageSource = view.getString("ListImage").trim();

      if ((imageSource != null) && (!imageSource.equals("")))
        listImage = loadImage(imageSource);

      String fontName = view.getString("FontFamily");

      font = SceneRegistry.getInstance().getFont(fontName);

      // The font height is the line height used for layout, painting and scrolling.
      scrollStep = font.getHeight();

      spaceWidth = font.measureWidth(" ");

      Vector paragraphs = new Vector(3);
      int pos;
      // Example "a\nb\n" gives the paragraphs "a", "b" and "", so a trailing newline yields an
      // empty last line.
      for (; (pos = text.indexOf("\n")) != -1; text = text.substring(pos + 1)) {
        paragraphs.addElement(text.substring(0, pos));
      }
      paragraphs.addElement(text);

      int width = app.getBounds().getValues()[2];
      int length = paragraphs.size();

      lines = new Vector(3);
      int maxLineWidth;
      if (wrap) {
        int imageWidth = 0;
        int imageHeight = 0;
        int paintedHeight = 0;
        if (listImage != null) {
          imageWidth = listImage.getWidth() + spaceWidth;
          imageHeight = listImage.getHeight();
        }

        StringBuffer accumulator = new StringBuffer();

        for (int p = 0; p < length; p++) {
          // the list image only indents lines beside it
          if ((paintedHeight > imageHeight) || (width - imageWidth < 0)) {
            imageWidth = 0;
          }

          text = (String)paragraphs.elementAt(p);

          // paintedHeight carries across paragraphs so the image indent stops once the lines have
          // passed the image height.
          paintedHeight = wrapWords(accumulator, lines, text, width, imageWidth, imageHeight, paintedHeight);

          accumulator.delete(0, accumulator.length());
        }
        // Example: 5 lines with a 12-pixel font give 60.
        contentLength = (lines.size() * scrollStep);
      }
      else {
        maxLineWidth = 0;
        int lineWidth = 0;

        for (int p = 0; p < length; p++) {
          text = (String)paragraphs.elementAt(p);

          lineWidth = font.measureWidth(text);

          maxLineWidth = Math.max(maxLineWidth, lineWidth);

          lines.addElement(text);
        }

        contentLength = maxLineWidth;
      }

      glyphs = new int[lines.size()][];
      String alignValueString;
      int alignValue;
      for (int i = 0; i < lines.size(); i++) {
        // Converting once here keeps paintOverlay from mapping characters on every paint.
        glyphs[i] = font.toIndices((String)lines.elementAt(i));
      }

      alignValue = Graphics.LEFT;

      // left-center and right-center get the raw values 5 and 9, which paintOverlay treats as left
      // and right with vertical centering. Any unknown value falls back to left.
      if ((alignValueString = view.getString("Alignment").toLowerCase()).equals("right"))
        alignValue = Graphics.RIGHT;
      else if (!alignValueString.equals("left"))
        if (alignValueString.equals("center"))
          alignValue = Graphics.HCENTER;
        else if (alignValueString.equals("left-center"))
          alignValue = 5;
        else if (alignValueString.equals("right-center"))
          alignValue = 9;
        else if (alignValueString.equals("top-center"))
          alignValue = Graphics.TOP | Graphics.HCENTER;
        else {
          alignValue = Graphics.LEFT;
        }
      alignment = alignValue;

      paragraphs.removeAllElements();
    }
  }

  // index of the first space after any leading spaces, or -1
  private static int indexOfSpace(String tokens) {
    int spaceIndexPosition = 0;
    int tokenlength = tokens.length();
    int spaceIndex = tokens.indexOf(" ");

    // Skips leading spaces. Example "  ab cd": index 0 matches i=0 and index 1 matches i=1, then
    // index 4 stops the loop, so the first word is "  ab".
    for (int i = spaceIndexPosition; (spaceIndex == i) && (i < tokenlength - 1); i++, spaceIndex = tokens.indexOf(" ", i)) {
    }
    return spaceIndex;
  }

  /**
   * Greedy wrap: fills the buffer word by word and emits a line when the next word would exceed
   * the width left after the image indent. It returns paintedHeight advanced by each emitted line.
   * Example: width 50, space 4, three words 20 wide, step 10, start 0: "w1 w2" is 44, then 44+4+20
   * > 50 flushes, giving two lines and a return of 20.
   */
  private int wrapWords(StringBuffer buffer, Vector lines, String text, int width, int imageWidth, int imageHeight, int paintedHeight)
  {
    int spaceIndex = -1;

    int lineLength = 0;

    Vector words = new Vector();

    while ((spaceIndex = indexOfSpace(text)) != -1) {
      words.addElement(text.substring(0, spaceIndex));

      text = text.substring(spaceIndex + 1, text.length());
    }

    words.addElement(text);

    short wordCount = (short)words.size();

    for (short i = 0; i < wordCount; i++) {
      if ((paintedHeight > imageHeight) || (width - imageWidth < 0)) {
        imageWidth = 0;
      }

      String word = (String)words.elementAt(i);

      int wordLength = font.measureWidth(word);

      // A line's first word is always placed, so a word wider than the width stays whole and
      // overflows.
      if (lineLength == 0) {
        buffer.append(word);
        lineLength = wordLength;

      }
      else if (lineLength + spaceWidth + wordLength <= width - imageWidth) {
        buffer.append(" ").append(word);

        lineLength = lineLength + spaceWidth + wordLength;

      }
      else
      {
        lines.addElement(buffer.toString());

        paintedHeight += scrollStep;

        buffer.delete(0, buffer.length());

        buffer.append(word);

        lineLength = wordLength;
      }
    }

    // The last partial line is always added, so an empty paragraph still yields one empty line.
    lines.addElement(buffer.toString());

    return paintedHeight + scrollStep;
  }

  protected final void paintOverlay(Graphics g, int[] bounds)
  {
    // Until a layout exists, or while finished is set, only the loading label is drawn.
    if ((finished) || (lines == null)) {
      drawLabel(g, bounds[0] + 2, bounds[1] + 2, loadingText);

      return;
    }

    int allLines = lines.size();

    int allLinesHeight = allLines * scrollStep;

    // A zero height means "fit the content": the height becomes all lines times the line height.
    if (bounds[3] == 0) {
      bounds[3] = allLinesHeight;
    }

    int x = bounds[0];
    int y = bounds[1];
    int widgetWidth = bounds[2];
    int widgetHeight = bounds[3];

    int lineHeight = scrollStep;
    int extraSpace;
    int alignment = this.alignment;

    // Alignment is honoured only when wrapping, when vertical dragging is on, or when the text
    // fits the width. Otherwise unwrapped text is drawn left-aligned from the left edge.
    if (((wrap) || ((scrollBar != null) && (scrollBar.verticalDraggable)) || (bounds[2] >= contentLength)))
      switch (this.alignment) {
      case Graphics.LEFT:
        x = bounds[0];

        alignment = Graphics.LEFT;

        break;

      case Graphics.HCENTER:
        x = bounds[0] + widgetWidth / 2;

        alignment = Graphics.HCENTER;

        break;

      case Graphics.RIGHT:
        x = bounds[0] + widgetWidth;

        alignment = Graphics.RIGHT;

        break;

      case 5:
        x = bounds[0];

        alignment = Graphics.LEFT;

        break;

      case 9:
        alignment = Graphics.RIGHT;

        x = bounds[0] + widgetWidth;

        break;

      case Graphics.TOP | Graphics.HCENTER:
        alignment = Graphics.HCENTER;

        x = bounds[0] + widgetWidth / 2;
      }

    else
    {
      x = bounds[0];
      alignment = Graphics.LEFT;
    }
    // Centred variants also centre vertically when the text is shorter. Example: widget 100, text
    // 60, so extraSpace is 20.
    if (((this.alignment == Graphics.HCENTER) || (this.alignment == 5) || (this.alignment == 9)) && (allLinesHeight < widgetHeight))
    {
      extraSpace = (widgetHeight - allLinesHeight) / 2;
    }
    else
      extraSpace = 0;
    int nextY = bounds[1];
    int spaceTaken = 0;
    int imageHeight = 0;
    if (listImage != null) {
      spaceTaken = listImage.getWidth() + spaceWidth;
      imageHeight = listImage.getHeight();

      // The image is drawn only while the origin is within its height, shifted by scrollOffset
      // along the axis that scrolls.
      if (originY <= imageHeight)
      {
        if (wrap) {
          g.drawImage(listImage, x, y - originY - scrollOffset, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(listImage, x - scrollOffset, y - originY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    for (int i = 0; i < allLines; i++)
    {
      // y tracks the logical line position. Past the image height the indent stops. If the widget
      // is narrower than the image, lines jump below it unindented.
      if (y - bounds[1] > imageHeight)
        spaceTaken = 0;
      else if (widgetWidth - spaceTaken < 0) {
        spaceTaken = 0;
        while (y - bounds[1] < imageHeight) {
          y += scrollStep;
        }
        nextY = y;
      }
      // With no scroll offset, lines above originY or below the widget bottom only advance y.
      // nextY stays put, so the first drawn line lands at the top.
      if ((scrollOffset == 0) && ((y - bounds[1] < originY) || (nextY - bounds[1] >= widgetHeight)))
      {
        y += lineHeight;
      }
      else
      {
        int lineWidth = font.measureWidth((String)lines.elementAt(i));
        int lineX;
        switch (alignment) {
        case Graphics.RIGHT:
          lineX = bounds[0] + (widgetWidth - spaceTaken) - lineWidth;

          break;

        case Graphics.HCENTER:
          lineX = bounds[0] + spaceTaken + (widgetWidth - spaceTaken - lineWidth) / 2;

          break;

        default:
          lineX = bounds[0] + spaceTaken;
        }

        if (wrap) {
          font.drawGlyphs(g, glyphs[i], lineX, nextY + extraSpace - scrollOffset);
        }
        else {
          font.drawGlyphs(g, glyphs[i], lineX - scrollOffset, nextY + extraSpace);
        }

        nextY += lineHeight;

        y += lineHeight;
      }
    }
    // The scroll bar is drawn only when the lines ran past the widget height. Non-root hosts also
    // get the painted bounds copied into this widget.
    if ((scrollBar != null) && (y - bounds[1] > widgetHeight)) {
      scrollBar.paintScrollBar(y, bounds, g, true);

      if (!host.isRoot()) {
        this.bounds[0] = bounds[0];
        this.bounds[1] = bounds[1];

        this.bounds[2] = bounds[2];
        this.bounds[3] = bounds[3];
      }
    }
  }

  /**
   * Returns "" when reading or resolving the attribute throws.
   */
  private String getTextValue() {
    String textValue = "";
    try {
      textValue = view.getAttribute("TextValue").trim();

      textValue = view.resolveText(textValue, this, null);
    }
    catch (Exception e) {
      e.printStackTrace();

      textValue = "";
    }

    return textValue;
  }

  public final void attachTo(ViewHost parent, long time) {
    super.attachTo(parent, time);

    int[] bounds = app.getBounds().getValues();

    // Height is compared when wrapping and width otherwise, matching what contentLength measures.
    int widgetSize = wrap ? bounds[3] : bounds[2];

    if ((!autoScroll) || ((scrollBar != null) && (scrollBar.verticalDraggable)) || (widgetSize >= contentLength))
    {
      return;
    }

    // A new animator thread is started on each attach that passes the checks.
    ScrollAnimator animator = new ScrollAnimator(this);

    Thread thread = new Thread(animator);

    thread.start();
  }
}
