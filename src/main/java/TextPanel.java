/*
 * Word-wraps a string into lines that fit the screen width, measured with BitmapFont, and draws a
 * scrolling window of those lines. The constructor sizes the window from the screen and line
 * heights and wraps the text once. draw paints lines firstVisible up to lastVisible and adds up or
 * down arrows when the text overflows. scrollDown and scrollUp move the window by one line and
 * repaint.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
  private PokerCanvas canvas;
  private int lineCount;
  private int visibleLines;
  private int lastVisible;
  private int currentLine = -1;

  private int firstVisible;

  private int textLength;

  private String text;

  private String lineBuffer;
  private String[] lines;
  private int margin;
  private BitmapFont font;
  private int lineHeight;
  private int arrowY;

  public TextPanel(PokerCanvas canvas, BitmapFont font, String text)
  {
    this.canvas = canvas;
    this.text = text;

    this.lineHeight = font.lineHeight;
    this.font = font;

    this.firstVisible = 0;
    this.visibleLines = 0;
    this.lastVisible = 0;

    this.lineCount = 0;

    // Half the screen height in lines, minus two; a 160-pixel screen with 10-pixel lines gives 80
    // / 10 - 2 = 6 lines.
    this.visibleLines = ((canvas.getHeight() - canvas.getHeight() / 2) / this.lineHeight - 2);

    this.margin = font.padding;
    wrapText();
  }

  public final String[] getLines()
  {
    String[] result = new String[this.lastVisible];
    for (int i = 0; i < this.lastVisible; i++)
      result[i] = this.lines[i].trim();
    return result;
  }

  // Splits the text into lines that fit the screen width.
  private void wrapText()
  {
    int wordStart = 0;
    this.lines = new String[200];

    // The trailing space makes the last word end in a break character, so the loop flushes it.
    this.text += " ";
    this.textLength = this.text.length();

    this.currentLine = -1;

    this.lineBuffer = this.text;

    this.textLength = this.lineBuffer.length();

    this.lineBuffer = "";

    this.currentLine += 1;
    this.lines[this.currentLine] = "";

    for (int i = 0; i < this.textLength; i++) {
      // A chunk ends at a space, comma, period, newline or question mark, or once it runs past 25
      // chars from its start, which cuts an unbroken run into 27-char pieces; each chunk keeps its
      // delimiter.
      if ((this.text.charAt(i) != ' ') && (this.text.charAt(i) != ',') && (this.text.charAt(i) != '.') && (this.text.charAt(i) != '\n') && (this.text.charAt(i) != '?') && (i - wordStart <= 25)) {
        continue;
      }
      // If the chunk does not fit beside the buffered text, the buffer becomes a line and the
      // chunk starts the next one; a chunk ending in a newline is then closed as its own line at
      // once.
      if (BitmapFont.stringWidth(this.lineBuffer + this.text.substring(wordStart, i + 1)) > this.canvas.getWidth() - this.margin)
      {
        this.lines[this.currentLine] = this.lineBuffer;

        this.lineBuffer = this.text.substring(wordStart, i + 1);

        this.currentLine += 1;
        if (this.text.charAt(i) == '\n')
        {
          this.lines[this.currentLine] = this.lineBuffer;
          this.lineBuffer = "";
          this.currentLine += 1;
        }
      }
      else if (this.text.charAt(i) == '\n')
      {
        // A newline that fits ends the current line with the chunk included.
        this.lines[this.currentLine] = (this.lineBuffer + this.text.substring(wordStart, i + 1));

        this.lineBuffer = "";

        this.currentLine += 1;
      }
      else
      {
        this.lineBuffer += this.text.substring(wordStart, i + 1);
      }

      wordStart = i + 1;
    }

    // Whatever is still buffered becomes the last line; the array has room for 200 lines.
    this.lines[this.currentLine] = this.lineBuffer;

    this.lineCount = (this.currentLine + 1);
    // The window starts at the top and shows all lines or visibleLines of them, whichever is
    // fewer.
    if (this.lineCount <= this.visibleLines)
      this.lastVisible = this.lineCount;
    else
      this.lastVisible = this.visibleLines;
  }

  /**
   * Measures the line but always returns 3, so every line is drawn at x = 5.
   */
  private int lineIndent(String line)
  {
    BitmapFont.stringWidth(line);

    return 3;
  }

  public final void draw(Graphics g)
  {
    int y = PokerCanvas.topMargin + this.canvas.redFont.lineHeight;
    this.arrowY = (y - 7);
    for (int i = this.firstVisible; i < this.lastVisible; i++) {
      this.font.drawString(g, this.lines[i], lineIndent(this.lines[i].trim()) + 2, y);

      // A line holding only a newline comes from consecutive newlines and advances by half a line
      // height as a paragraph gap.
      if (this.lines[i].equals("\n"))
        y += this.font.lineHeight / 2;
      else {
        y = y + this.font.lineHeight + 2;
      }
    }

    if (this.lineCount > this.visibleLines) {
      // Shows only the down arrow at the top of the text, only the up arrow at the bottom, and
      // both in between; anchor 20 is Graphics.TOP | Graphics.LEFT.
      if (this.lastVisible == this.visibleLines)
        g.drawImage(this.canvas.downArrow, (this.canvas.getWidth() - this.canvas.downArrow.getWidth()) / 2, this.canvas.getHeight() - this.canvas.downArrow.getHeight(), 20);
      else if (this.lastVisible == this.lineCount)
        g.drawImage(this.canvas.upArrow, (this.canvas.getWidth() - this.canvas.upArrow.getWidth()) / 2, this.arrowY, 20);
      else {
        g.drawImage(this.canvas.upArrow, (this.canvas.getWidth() - this.canvas.upArrow.getWidth()) / 2, this.arrowY, 20);

        g.drawImage(this.canvas.downArrow, (this.canvas.getWidth() - this.canvas.downArrow.getWidth()) / 2, this.canvas.getHeight() - this.canvas.downArrow.getHeight(), 20);
      }
    }
  }

  public final void scrollDown()
  {
    // Moves only while the last line is not yet shown.
    if ((this.lineCount > this.visibleLines) && 
      (this.lastVisible != this.lineCount)) {
      this.firstVisible += 1;
      this.lastVisible += 1;
      this.canvas.repaint();
    }
  }

  public final void scrollUp()
  {
    // Repaints whenever the text overflows, even when the window is already at the top.
    if (this.lineCount > this.visibleLines)
    {
      if (this.firstVisible > 0) {
        this.firstVisible -= 1;
        this.lastVisible -= 1;
      }
      this.canvas.repaint();
    }
  }
}
