/*
 * Keeps an off-screen image the size of the host canvas that the menu and game code draw into, and
 * sends keys, commands and a 100 ms timer tick to either the game thread or the menu thread. The
 * choice depends on screenState, where 2 means the game owns the screen. Each tick and each key
 * ends in flush, which asks the host canvas to repaint, and draw copies the image to a given
 * Graphics and adds the active side's soft-key labels. The text helpers share mutable state:
 * setFont and setSelection set the font and the highlighted line range that the next drawText
 * uses, so callers set them first and reset the selection afterwards.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The drawing surface of the chess game: menus and board are drawn into an
// off-screen image that PokerCanvas puts on the screen in its state 333.
public final class GameCanvas implements CommandListener
{
  /**
   * Static so that the static getScore can read the statistics; each new GameCanvas overwrites it.
   */
  private static Chess midlet;
  private PokerCanvas canvas;
  public int screenWidth;
  public int screenHeight;
  public Image buffer;
  public Graphics graphics;
  public int areaX;
  public int areaY;
  public int areaWidth;
  public int areaHeight;
  /**
   * Width of '0' and line height for each of the three fonts, indexed like fonts; index 0 also
   * sizes the soft-key strip.
   */
  public int[] charWidths = new int[3];
  public int[] charHeights = new int[3];
  /**
   * Monospace plain fonts indexed by the paramFont that setFont takes: small, medium, small.
   */
  private Font[] fonts = new Font[3];
  /**
   * Current font used by lines and drawText, replaced by setFont.
   */
  private Font font;
  /**
   * Extra pixels added between lines in drawText.
   */
  public int textOffset;
  /**
   * A value of -1 means no line is highlighted; drawText highlights wrapped lines whose index lies
   * from selectFirst to selectLast.
   */
  private int selectFirst = -1;
  private int selectLast = -1;
  public Timer timer;
  /**
   * When this is 2, ticks, keys, commands and soft-key labels go to gameThread; any other value
   * sends them to menuThread.
   */
  public int screenState;
  public boolean visible;
  public Displayable canvasForm;
  public Command extraCommand;
  public Command okCommand = new Command("OK", Command.OK, 1);
  public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  public int pointerItem = -1;
  public int pointerX;

  public GameCanvas(Chess paramChess, PokerCanvas paramPokerCanvas)
  {
    midlet = paramChess;
    this.canvas = paramPokerCanvas;
    this.canvasForm = paramPokerCanvas;
    this.screenWidth = paramPokerCanvas.getWidth();
    this.screenHeight = paramPokerCanvas.getHeight();
    // createImage with a width and height gives a mutable image, which is what lets getGraphics
    // work; draw copies it whole at the origin.
    this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
    this.graphics = this.buffer.getGraphics();
    // Index 1 is the medium size, used for titles through setFont(1, ...).
    int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
    for (int i = 0; i < 3; i++) {
      this.fonts[i] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, sizes[i]);
      this.charWidths[i] = this.fonts[i].charWidth('0');
      this.charHeights[i] = this.fonts[i].getHeight();
    }
    this.font = this.fonts[0];
    this.areaX = 0;
    this.areaY = 0;
    this.areaWidth = this.screenWidth;
    // The play area ends one small-font line plus 4 pixels above the bottom, leaving the strip
    // that draw fills with labels; e.g. a 320 pixel screen with a 15 pixel font gives 301.
    this.areaHeight = this.screenHeight - this.charHeights[0] - 4;
    this.timer = new Timer();
    // The timer thread calls tick every 100 ms after a 100 ms delay, so ticks run on a separate
    // thread from key handling.
    this.timer.schedule(new TimerTask() {
      public final void run() {
        tick();
      }
    }, 100L, 100L);
  }

  private void tick()
  {
    // The game is updated only when it owns the screen and gameThread exists; otherwise the menu
    // gets the tick, and with neither thread only the repaint happens.
    if ((this.screenState == 2) && (midlet.gameThread != null)) {
      midlet.gameThread.updateDisplay();
    } else if (midlet.menuThread != null) {
      midlet.menuThread.tick();
    }
    flush();
  }

  public final void flush()
  {
    this.canvas.repaint();
  }

  public final void hide()
  {
    this.visible = false;
  }

  public final void repaintAll()
  {
    // The clip is reset first because drawText, drawPanel and the other helpers leave a narrow
    // clip on the shared Graphics.
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    flush();
  }

  public final void setPointer(int paramItem, int paramX)
  {
    this.pointerItem = paramItem;
    this.pointerX = paramX;
  }

  public final void releaseImages()
  {
    // Dropping the reference to the splash image lets it be collected.
    if (midlet.menuThread != null) midlet.menuThread.splashImage = null;
  }

  // Puts the off-screen image on the screen, with the soft-key labels below the play area.
  public final void draw(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    // The menu labels are read first and replaced by the game's when screenState is 2, so
    // menuThread must exist even during a game.
    String left = midlet.menuThread.leftLabel;
    String right = midlet.menuThread.rightLabel;
    if (this.screenState == 2) {
      left = midlet.gameThread.leftLabel;
      right = midlet.gameThread.rightLabel;
    }
    // The strip starts where the play area ends and fills down to the bottom of the screen.
    int y = this.areaY + this.areaHeight;
    g.setColor(0x202030);
    g.fillRect(0, y, this.screenWidth, this.screenHeight - y);
    g.setColor(0xFFFFFF);
    g.setFont(this.fonts[0]);
    g.drawString(left, 2, y + 2, Graphics.LEFT | Graphics.TOP);
    g.drawString(right, this.screenWidth - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
  }

  public final void handleKey(int paramKeyCode)
  {
    // Code -6 goes to activate and -7 to cancel whatever the screen; other codes go to the active
    // thread together with their game action.
    if (paramKeyCode == -6) {
      activate();
    } else if (paramKeyCode == -7) {
      cancel();
    } else if (this.screenState == 2) {
      midlet.gameThread.handleKeyPress(paramKeyCode, getGameAction(paramKeyCode));
    } else {
      midlet.menuThread.handleKey(paramKeyCode, getGameAction(paramKeyCode));
    }
    flush();
  }

  private int getGameAction(int paramKeyCode)
  {
    // Returns 0 when the canvas throws for a key code, so the handlers still get the key with no
    // action.
    try {
      return this.canvas.getGameAction(paramKeyCode);
    } catch (Exception localException) {
      return 0;
    }
  }

  public final void activate()
  {
    if (this.screenState == 2) midlet.gameThread.handleLeftSoftKey();
    else midlet.menuThread.select();
  }

  public final void cancel()
  {
    if (this.screenState == 2) midlet.gameThread.handleRightSoftKey();
    else midlet.menuThread.back();
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    // Any command other than okCommand, including extraCommand, is handled as cancel.
    if (paramCommand == this.okCommand) activate();
    else cancel();
  }

  public static int getScore()
  {
    int i = 0;
    // Sums column 0 of the first six rows of winStats; e.g. rows holding 2, 0, 1, 0, 0, 3 give 6.
    for (int j = 0; j < 6; j++) i += midlet.winStats[j][0];
    return i;
  }

  public final void setFont(int paramFont, int paramStyle)
  {
    // Keeps the size of fonts[paramFont] and takes paramStyle as a Font style flag; MenuThread
    // passes 1, which is Font.STYLE_BOLD.
    this.font = Font.getFont(Font.FACE_MONOSPACE, paramStyle, this.fonts[paramFont].getSize());
  }

  public final void setSelection(int paramFirst, int paramLast)
  {
    this.selectFirst = paramFirst;
    this.selectLast = paramLast;
  }

  // Splits text into screen lines: '|' breaks a line, long lines wrap at spaces to the width.
  private String[] lines(String paramText, int paramWidth)
  {
    java.util.Vector localVector = new java.util.Vector();
    int i = 0;
    do {
      int j = paramText.indexOf('|', i);
      if (j == -1) j = paramText.length();
      String str = paramText.substring(i, j);
      // When a line starts with a backquote, every wrapped piece keeps it, so drawText draws all
      // of them bold and underlined.
      String head = str.startsWith("`") ? "`" : "";
      // Wrapping runs only while the piece is too wide and longer than the head plus one
      // character, so a single overlong character is kept as it is.
      while ((str.length() > head.length() + 1) && (this.font.stringWidth(str) > paramWidth)) {
        // Finds the longest prefix that fits, stopping at 1; e.g. if 'abc def' fits up to 5
        // characters, k is 5 and the break falls at the space at index 3, giving 'abc' and then
        // 'def'.
        int k = str.length() - 1;
        while ((k > 1) && (this.font.substringWidth(str, 0, k) > paramWidth)) k--;
        int m = str.lastIndexOf(' ', k);
        // With no space after the head, the piece is cut at k, but at least one character past the
        // head, so each round makes str shorter.
        if (m <= head.length()) m = Math.max(k, head.length() + 1);
        localVector.addElement(str.substring(0, m));
        str = head + str.substring(m).trim();
      }
      localVector.addElement(str);
      // Stepping past the separator and looping while i is at most the length turns a trailing '|'
      // into a final empty line; e.g. 'a|' gives 'a' and '', and empty text gives one empty line.
      i = j + 1;
    } while (i <= paramText.length());
    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);
    return arrayOfString;
  }

  public final int wrap(String paramText, int paramY, int paramWidth, int paramHeight)
  {
    // Counts the lines that drawText would produce with the current font.
    return lines(paramText, paramWidth).length;
  }

  public final void drawText(String paramText, int paramX, int paramY, int paramWidth, int paramHeight, int paramFirstLine, int paramAlign)
  {
    String[] arrayOfString = lines(paramText, paramWidth);
    int[] rgb = new int[1];
    // Samples one buffer pixel at the text origin, clamped inside the screen, because getRGB needs
    // coordinates within the image.
    this.buffer.getRGB(rgb, 0, 1, Math.min(Math.max(paramX, 0), this.screenWidth - 1), Math.min(Math.max(paramY, 0), this.screenHeight - 1), 1, 1);
    int back = rgb[0];
    // A channel sum above 384, an average above 128, counts as light and gets black text,
    // otherwise white; e.g. 0xF0F0E8 sums to 712 and gives black, and 0x283C28 sums to 140 and
    // gives white.
    int color = (((back >> 16) & 0xFF) + ((back >> 8) & 0xFF) + (back & 0xFF) > 384) ? 0 : 0xFFFFFF;
    this.graphics.setClip(paramX, paramY, paramWidth, paramHeight);
    int y = paramY;
    // The line step uses the current font even for lines drawn bold and underlined.
    int lineHeight = this.font.getHeight() + this.textOffset;
    // Starts at paramFirstLine for scrolling and stops before any line whose full height would
    // pass the bottom of the box.
    for (int i = paramFirstLine; (i < arrayOfString.length) && (y + this.font.getHeight() <= paramY + paramHeight); i++) {
      String str = arrayOfString[i];
      Font localFont = this.font;
      if (str.startsWith("`")) {
        str = str.substring(1);
        localFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, this.font.getSize());
      }
      this.graphics.setFont(localFont);
      int x = paramX;
      if (paramAlign == 1) x += (paramWidth - localFont.stringWidth(str)) / 2;
      this.graphics.setColor(color);
      // Selection indices count wrapped lines, not source items; the highlighted band gets black
      // text.
      if ((i >= this.selectFirst) && (i <= this.selectLast)) {
        this.graphics.setColor(0xFFD040);
        this.graphics.fillRect(paramX, y, paramWidth, localFont.getHeight());
        this.graphics.setColor(0);
      }
      this.graphics.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
      y += lineHeight;
    }
  }

  public final void drawPanel(int paramX, int paramY, int paramWidth, int paramHeight, boolean paramTextMode)
  {
    // Fills the box and then an inset rectangle, leaving a 2 pixel frame, light inside in text
    // mode and black otherwise; the clip stays set to the box.
    this.graphics.setClip(paramX, paramY, paramWidth, paramHeight);
    this.graphics.setColor(0x404050);
    this.graphics.fillRect(paramX, paramY, paramWidth, paramHeight);
    this.graphics.setColor(paramTextMode ? 0xF0F0E8 : 0);
    this.graphics.fillRect(paramX + 2, paramY + 2, paramWidth - 4, paramHeight - 4);
  }

  public final void drawHeader(int paramX, int paramY, int paramWidth, int paramHeight, String paramTitle)
  {
    this.graphics.setClip(paramX, paramY, paramWidth, paramHeight);
    this.graphics.setColor(0x203060);
    this.graphics.fillRect(paramX, paramY, paramWidth, paramHeight);
    this.graphics.setColor(0xFFFFFF);
    this.graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    this.graphics.drawString(paramTitle, paramX + paramWidth / 2, paramY, Graphics.HCENTER | Graphics.TOP);
  }

  public final void drawScroll(int paramTotal, int paramVisible, int paramFirst, int paramX, int paramY, int paramWidth, int paramHeight)
  {
    if (paramTotal <= paramVisible) return;
    int x = paramX + paramWidth + 2;
    this.graphics.setClip(x, paramY, 5, paramHeight);
    this.graphics.setColor(0xA0A0A0);
    this.graphics.fillRect(x, paramY, 5, paramHeight);
    this.graphics.setColor(0x203060);
    this.graphics.fillRect(x, paramY + paramHeight * paramFirst / paramTotal, 5, Math.max(3, paramHeight * paramVisible / paramTotal));
  }

  public static String formatField(String paramLabel, String paramValue, int paramWidth, char paramPad)
  {
    StringBuffer localStringBuffer = new StringBuffer(paramLabel);
    // Pads between label and value up to paramWidth; when they already fill it, one pad character
    // still separates them. E.g. ('Time', '5', 8, '.') gives 'Time...5'.
    for (int i = paramLabel.length() + paramValue.length(); i < paramWidth; i++) localStringBuffer.append(paramPad);
    if (paramLabel.length() + paramValue.length() >= paramWidth) localStringBuffer.append(paramPad);
    return localStringBuffer.append(paramValue).toString();
  }

  public static String formatLine(String paramLabel, long paramSeconds, int paramWidth, char paramPad)
  {
    // Formats seconds as minutes:seconds with two-digit seconds; e.g. 125 gives 2:05.
    long l = paramSeconds % 60L;
    return formatField(paramLabel, paramSeconds / 60L + (l < 10L ? ":0" : ":") + l, paramWidth, paramPad);
  }
}
