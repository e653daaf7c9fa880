/*
 * Draws text from one image strip in which character j of CHARS occupies the cell starting at x =
 * j*charWidth. drawString upper-cases the text, draws each known character clipped to its width,
 * and advances by that width. Characters missing from CHARS, such as space, only advance by
 * charWidth. stringWidth is static and uses the charWidth of the most recently constructed font,
 * ignoring per-character widths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font cut from an image strip: one cell per character, in the order of CHARS.
public final class BitmapFont
{
  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'-/()&%$*+=<>\"@#_|";
  private static int defaultWidth = 6;

  public int charWidth;
  public int lineHeight;
  public int padding;
  private int[] widths;
  private Image strip;

  public BitmapFont(int paramCharWidth, int paramLineHeight, int[] paramWidths, Image paramStrip)
  {
    this.charWidth = paramCharWidth;
    this.lineHeight = paramLineHeight;
    this.widths = paramWidths;
    this.strip = paramStrip;
    this.padding = paramCharWidth;
    defaultWidth = paramCharWidth;
  }

  /**
   * Uses the per-character width when a table is given and covers the index; otherwise it uses
   * charWidth.
   */
  private int width(int paramIndex)
  {
    if ((this.widths != null) && (paramIndex >= 0) && (paramIndex < this.widths.length))
      return this.widths[paramIndex];
    return this.charWidth;
  }

  public static int stringWidth(String paramString)
  {
    return paramString.length() * defaultWidth;
  }

  public final void drawString(Graphics paramGraphics, String paramString, int paramX, int paramY)
  {
    String str = paramString.toUpperCase();
    for (int i = 0; i < str.length(); i++) {
      int j = CHARS.indexOf(str.charAt(i));
      if (j >= 0) {
        PokerCanvas.drawClipped(paramGraphics, this.strip, paramX, paramY, width(j), this.lineHeight, j * this.charWidth, 0);
      }
      paramX += (j >= 0) ? width(j) : this.charWidth;
    }
  }
}
