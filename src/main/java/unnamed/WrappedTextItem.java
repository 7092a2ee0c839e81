package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedTextItem extends Widget {
  private BitmapFont font;
  private Vector lines;
  private int[][] glyphs;
  private int alignment;
  private Image listImage;
  private int spaceWidth = 0;

  protected boolean wrap;
  protected int scrollOffset = 0;
  protected int contentHeight;
  private boolean autoScroll = false;

  public WrappedTextItem(ExecActor host) {
    super(host);
  }

  public final void reset()
  {
    super.reset();

    lines.removeAllElements();

    lines = null;
    glyphs = null;
    font = null;
    listImage = null;
  }

  public final boolean isReady()
  {
    if (lines != null) {
      lines.removeAllElements();

      lines = null;

      onTitle(null);

      requestRepaint();
    }

    finished = false;

    return true;
  }

  protected final void onTitle(String title)
  {
    String text = null;

    super.onTitle(title);

    if ((title == null) || (title.equals("AutoScroll")))
    {
      String isScrollingEnabled = view.getString("AutoScroll");

      if (!isScrollingEnabled.equals("true")) {
        autoScroll = false;
      }
      else
      {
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

      font = SceneRegistry.getInstance().getScene(fontName);

      lastSize = font.getHeight();

      spaceWidth = font.measureWidth(" ");

      Vector paragraphs = new Vector(3);
      int pos;
      for (; (pos = text.indexOf("\n")) != -1; text = text.substring(pos + 1)) {
        paragraphs.addElement(text.substring(0, pos));
      }
      paragraphs.addElement(text);

      int width = app.getBounds().getValues()[2];
      int length = paragraphs.size();

      lines = new Vector(3);
      int positioningHeight;
      if (wrap) {
        int imageWidth = 0;
        int imageHeight = 0;
        int allLinesProcessed = 0;
        if (listImage != null) {
          imageWidth = listImage.getWidth() + spaceWidth;
          imageHeight = listImage.getHeight();
        }

        StringBuffer accumulator = new StringBuffer();

        for (int p = 0; p < length; p++) {
          // the list image only indents lines beside it
          if ((allLinesProcessed > imageHeight) || (width - imageWidth < 0)) {
            imageWidth = 0;
          }

          text = (String)paragraphs.elementAt(p);

          allLinesProcessed = wrapWords(accumulator, lines, text, width, imageWidth, imageHeight, allLinesProcessed);

          accumulator.delete(0, accumulator.length());
        }
        contentHeight = (lines.size() * lastSize);
      }
      else {
        positioningHeight = 0;
        int highestLengthWord = 0;

        for (int p = 0; p < length; p++) {
          text = (String)paragraphs.elementAt(p);

          highestLengthWord = font.measureWidth(text);

          positioningHeight = Math.max(positioningHeight, highestLengthWord);

          lines.addElement(text);
        }

        contentHeight = positioningHeight;
      }

      glyphs = new int[lines.size()][];
      String alignValueString;
      int alignValue;
      for (int i = 0; i < lines.size(); i++) {
        glyphs[i] = font.toIndices((String)lines.elementAt(i));
      }

      alignValue = 4;

      if ((alignValueString = (alignValueString = view.getString("Alignment")).toLowerCase()).equals("right"))
        alignValue = 8;
      else if (!alignValueString.equals("left"))
        if (alignValueString.equals("center"))
          alignValue = 1;
        else if (alignValueString.equals("left-center"))
          alignValue = 5;
        else if (alignValueString.equals("right-center"))
          alignValue = 9;
        else if (alignValueString.equals("top-center"))
          alignValue = 17;
        else {
          alignValue = 4;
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

    for (int i = spaceIndexPosition; (spaceIndex == i) && (i < tokenlength - 1); i++, spaceIndex = tokens.indexOf(" ", i)) {
    }
    return spaceIndex;
  }

  private int wrapWords(StringBuffer buffer, Vector lines, String text, int width, int imageWidth, int iHeight, int cHeight)
  {
    int spaceIndex = -1;

    int lineLength = 0;

    Vector words = new Vector();

    while ((spaceIndex = indexOfSpace(text)) != -1) {
      words.addElement(text.substring(0, spaceIndex));

      text = text.substring(spaceIndex + 1, text.length());
    }

    words.addElement(text);

    short wlength = (short)words.size();

    for (short i = 0; i < wlength; i++) {
      if ((cHeight > iHeight) || (width - imageWidth < 0)) {
        imageWidth = 0;
      }

      String word = (String)words.elementAt(i);

      int wordLength = font.measureWidth(word);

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

        cHeight += lastSize;

        buffer.delete(0, buffer.length());

        buffer.append(word);

        lineLength = wordLength;
      }
    }

    lines.addElement(buffer.toString());

    return cHeight + lastSize;
  }

  protected final void paintOverlay(Graphics g, int[] bounds)
  {
    if ((finished) || (lines == null)) {
      drawLabel(g, bounds[0] + 2, bounds[1] + 2, loadingText);

      return;
    }

    int allLines = lines.size();

    int allLinesHeight = allLines * lastSize;

    if (bounds[3] == 0) {
      bounds[3] = allLinesHeight;
    }

    int x = bounds[0];
    int y = bounds[1];
    int widgetWidth = bounds[2];
    int widgetHeight = bounds[3];

    int lineHeight = lastSize;
    int extraSpace;
    int alignment = this.alignment;

    if (((wrap) || ((scrollBar != null) && (scrollBar.verticalDraggable)) || (bounds[2] >= contentHeight)))
      switch (this.alignment) {
      case 4:
        x = bounds[0];

        alignment = 4;

        break;

      case 1:
        x = bounds[0] + widgetWidth / 2;

        alignment = 1;

        break;

      case 8:
        x = bounds[0] + widgetWidth;

        alignment = 8;

        break;

      case 5:
        x = bounds[0];

        alignment = 4;

        break;

      case 9:
        alignment = 8;

        x = bounds[0] + widgetWidth;

        break;

      case 17:
        alignment = 1;

        x = bounds[0] + widgetWidth / 2;
      }

    else
    {
      x = bounds[0];
      alignment = 4;
    }
    if (((this.alignment == 1) || (this.alignment == 5) || (this.alignment == 9)) && (allLinesHeight < widgetHeight))
    {
      extraSpace = (widgetHeight - allLinesHeight) / 2;
    }
    else
      extraSpace = 0;
    int nextY = bounds[1];
    int spaceTaken = 0;
    int startX = 0;
    if (listImage != null) {
      spaceTaken = listImage.getWidth() + spaceWidth;
      startX = listImage.getHeight();

      if (originY <= startX)
      {
        if (wrap) {
          g.drawImage(listImage, x, y - originY - scrollOffset, 20);
        } else {
          g.drawImage(listImage, x - scrollOffset, y - originY, 20);
        }
      }
    }
    for (int i = 0; i < allLines; i++)
    {
      if (y - bounds[1] > startX)
        spaceTaken = 0;
      else if (widgetWidth - spaceTaken < 0) {
        spaceTaken = 0;
        while (y - bounds[1] < startX) {
          y += lastSize;
        }
        nextY = y;
      }
      if ((scrollOffset == 0) && ((y - bounds[1] < originY) || (nextY - bounds[1] >= widgetHeight)))
      {
        y += lineHeight;
      }
      else
      {
        int lineWidth = font.measureWidth((String)lines.elementAt(i));
        int startX2;
        switch (alignment) {
        case 8:
          startX2 = bounds[0] + (widgetWidth - spaceTaken) - lineWidth;

          break;

        case 1:
          startX2 = bounds[0] + spaceTaken + (widgetWidth - spaceTaken - lineWidth) / 2;

          break;

        default:
          startX2 = bounds[0] + spaceTaken;
        }

        if (wrap) {
          font.drawGlyphs(g, glyphs[i], startX2, nextY + extraSpace - scrollOffset);
        }
        else {
          font.drawGlyphs(g, glyphs[i], startX2 - scrollOffset, nextY + extraSpace);
        }

        nextY += lineHeight;

        y += lineHeight;
      }
    }
    if ((scrollBar != null) && (y - bounds[1] > widgetHeight)) {
      scrollBar.paintScrollBar(y, bounds, g, true);

      if (!host.isVisible()) {
        this.bounds[0] = bounds[0];
        this.bounds[1] = bounds[1];

        this.bounds[2] = bounds[2];
        this.bounds[3] = bounds[3];
      }
    }
  }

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

  public final void attachTo(ViewHost parent, long modifier) {
    super.attachTo(parent, modifier);

    int[] bounds = app.getBounds().getValues();

    int widgetSize = wrap ? bounds[3] : bounds[2];

    if ((!autoScroll) || ((scrollBar != null) && (scrollBar.verticalDraggable)) || (widgetSize >= contentHeight))
    {
      return;
    }

    ScrollAnimator animator = new ScrollAnimator(this);

    Thread thread = new Thread(animator);

    thread.start();
  }
}
