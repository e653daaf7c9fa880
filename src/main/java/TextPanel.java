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

  public TextPanel(PokerCanvas paramPokerCanvas, BitmapFont paramBitmapFont, String paramString)
  {
    this.canvas = paramPokerCanvas;
    this.text = paramString;

    this.lineHeight = paramBitmapFont.lineHeight;
    this.font = paramBitmapFont;

    this.firstVisible = 0;
    this.visibleLines = 0;
    this.lastVisible = 0;

    this.lineCount = 0;

    this.visibleLines = ((paramPokerCanvas.getHeight() - paramPokerCanvas.getHeight() / 2) / this.lineHeight - 2);

    this.margin = paramBitmapFont.padding;
    wrapText();
  }

  public final String[] getLines()
  {
    String[] arrayOfString = new String[this.lastVisible];
    for (int i1 = 0; i1 < this.lastVisible; i1++)
      arrayOfString[i1] = this.lines[i1].trim();
    return arrayOfString;
  }

  // Splits the text into lines that fit the screen width.
  private void wrapText()
  {
    int i1 = 0;
    int i2 = -1;
    this.lines = new String[200];

    this.text += " ";
    this.textLength = this.text.length();

    this.currentLine = -1;

    this.lineBuffer = this.text;

    this.textLength = this.lineBuffer.length();

    this.lineBuffer = "";

    this.currentLine += 1;
    this.lines[this.currentLine] = "";

    for (int i3 = 0; i3 < this.textLength; i3++) {
      i2++;

      if ((this.text.charAt(i3) != ' ') && (this.text.charAt(i3) != ',') && (this.text.charAt(i3) != '.') && (this.text.charAt(i3) != '\n') && (this.text.charAt(i3) != '?') && (i2 - i1 <= 25)) {
        continue;
      }
      if (BitmapFont.stringWidth(this.lineBuffer + this.text.substring(i1, i2 + 1)) > this.canvas.getWidth() - this.margin)
      {
        this.lines[this.currentLine] = this.lineBuffer;

        this.lineBuffer = this.text.substring(i1, i2 + 1);

        this.currentLine += 1;
        if (this.text.charAt(i3) == '\n')
        {
          this.lines[this.currentLine] = this.lineBuffer;
          this.lineBuffer = "";
          this.currentLine += 1;
        }
      }
      else if (this.text.charAt(i3) == '\n')
      {
        this.lines[this.currentLine] = (this.lineBuffer + this.text.substring(i1, i2 + 1));

        this.lineBuffer = "";

        this.currentLine += 1;
      }
      else
      {
        this.lineBuffer += this.text.substring(i1, i2 + 1);
      }

      i1 = i2 + 1;
    }

    this.lines[this.currentLine] = this.lineBuffer;

    this.lineCount = (this.currentLine + 1);
    if (this.lineCount <= this.visibleLines)
      this.lastVisible = this.lineCount;
    else
      this.lastVisible = this.visibleLines;
  }

  private int lineIndent(String paramString)
  {
    BitmapFont.stringWidth(paramString);

    return 3;
  }

  public final void draw(Graphics paramGraphics)
  {
    int i1 = PokerCanvas.topMargin + this.canvas.redFont.lineHeight;
    this.arrowY = (i1 - 7);
    for (int i2 = this.firstVisible; i2 < this.lastVisible; i2++) {
      this.font.drawString(paramGraphics, this.lines[i2], lineIndent(this.lines[i2].trim()) + 2, i1);

      if (this.lines[i2].equals("\n"))
        i1 += this.font.lineHeight / 2;
      else {
        i1 = i1 + this.font.lineHeight + 2;
      }
    }

    if (this.lineCount > this.visibleLines) {
      if (this.lastVisible == this.visibleLines)
        paramGraphics.drawImage(this.canvas.downArrow, (this.canvas.getWidth() - this.canvas.downArrow.getWidth()) / 2, this.canvas.getHeight() - this.canvas.downArrow.getHeight(), 20);
      else if (this.lastVisible == this.lineCount)
        paramGraphics.drawImage(this.canvas.upArrow, (this.canvas.getWidth() - this.canvas.upArrow.getWidth()) / 2, this.arrowY, 20);
      else {
        paramGraphics.drawImage(this.canvas.upArrow, (this.canvas.getWidth() - this.canvas.upArrow.getWidth()) / 2, this.arrowY, 20);

        paramGraphics.drawImage(this.canvas.downArrow, (this.canvas.getWidth() - this.canvas.downArrow.getWidth()) / 2, this.canvas.getHeight() - this.canvas.downArrow.getHeight(), 20);
      }
    }
  }

  public final void scrollDown()
  {
    if ((this.lineCount > this.visibleLines) && 
      (this.lastVisible != this.lineCount)) {
      this.firstVisible += 1;
      this.lastVisible += 1;
      this.canvas.repaint();
    }
  }

  public final void scrollUp()
  {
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
