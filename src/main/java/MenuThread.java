/*
 * Runs the menus as a small state machine held in screen: 0 is the splash, 1 the main menu and 2
 * the options list. GameCanvas forwards ticks, keys and soft keys here while no game owns the
 * screen, and each handler changes settings on the shared chess object and redraws into
 * GameCanvas's buffer through draw. Main-menu entries map through actions to fixed codes, so the
 * list can drop its first entry when no game is saved. The online form is built on first use and
 * kept, and its OK starts a game with the entered id and key.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// The chess menus: a splash, the main menu and the options, drawn on GameCanvas.
public final class MenuThread implements CommandListener
{
  private Chess chess;
  private GameCanvas canvas;
  public String leftLabel = "";
  public String rightLabel = "";
  public Image splashImage;
  /**
   * Timer ticks left on the splash; 15 ticks at GameCanvas's 100 ms period come to about 1.5
   * seconds.
   */
  private int splashTicks;
  private int screen;
  /**
   * Index into items, which handleKey wraps at both ends.
   */
  private int menuIndex;
  private String[] items;
  /**
   * For each shown item, its index in mainItems; the array is sized to the eight entries of
   * mainItems.
   */
  private int[] actions = new int[8];
  private Form onlineForm;
  private TextField gameIdField;
  private TextField gameKeyField;
  private Command okCommand = new Command("OK", Command.OK, 1);
  private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  /**
   * Indexed by playerColour, and any value other than 1 or 2 is shown as Random.
   */
  private static final String[] colours = { "Random", "White", "Black" };
  private static final String[] mainItems = { "Resume Game", "New Game", "Two Players", "Play Online", "Options", "Submit Score", "Scorecard", "Exit" };

  public MenuThread(Chess paramChess)
  {
    this.chess = paramChess;
    this.canvas = paramChess.gameCanvas;
  }

  public final void showScreen(boolean paramVisible)
  {
    this.canvas.visible = paramVisible;
    // Setting screenState to 0 makes GameCanvas send input back to this menu.
    this.canvas.screenState = 0;
    draw();
  }

  public final void startSplash()
  {
    // A missing splash image is ignored, and draw then shows only the title.
    try {
      this.splashImage = Image.createImage("/splash.png");
    } catch (Exception localException) {
    }
    if (this.chess.soundEnabled) Chess.playTitleMusic();
    this.screen = 0;
    this.splashTicks = 15;
    draw();
  }

  // Called by GameCanvas's timer while no game is shown.
  public final void tick()
  {
    // Counts down only on the splash; at zero it frees the image and opens the main menu.
    if ((this.screen == 0) && (--this.splashTicks == 0)) {
      this.splashImage = null;
      showMainMenu();
    }
  }

  public final void restart(boolean paramVisible)
  {
    this.chess.display.setCurrent(this.canvas.canvasForm);
    showScreen(paramVisible);
    showMainMenu();
  }

  public final void returnToMenu()
  {
    this.chess.display.setCurrent(this.canvas.canvasForm);
    showMainMenu();
  }

  private void showMainMenu()
  {
    this.screen = 1;
    this.menuIndex = 0;
    // With no saved game, Resume Game is skipped: items start at mainItems[1] while actions keep
    // the original codes, e.g. actions[0] is then 1, New Game.
    int i = this.chess.gameSaved ? 0 : 1;
    this.items = new String[mainItems.length - i];
    for (int j = 0; j < this.items.length; j++) {
      this.items[j] = mainItems[i + j];
      this.actions[j] = i + j;
    }
    draw();
  }

  private void showOptions()
  {
    this.screen = 2;
    // Labels are rebuilt from the current settings on each call, so changeOption only edits chess
    // and calls this again.
    this.items = new String[] {
      "Level: " + this.chess.gameThread.skillLevels[this.chess.difficulty],
      "Colour: " + colours[(this.chess.playerColour == 1) || (this.chess.playerColour == 2) ? this.chess.playerColour : 0],
      "Clock: " + (this.chess.clockIndex == 0 ? "None" : this.chess.clockMinutes[this.chess.clockIndex] + " min"),
      "Sound: " + (this.chess.soundEnabled ? "On" : "Off") };
    draw();
  }

  private void draw()
  {
    Graphics g = this.canvas.graphics;
    // The clip is reset because drawText leaves it set to its last box.
    g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    g.setColor(0x283C28);
    g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    if (this.screen == 0) {
      this.leftLabel = "";
      this.rightLabel = "";
      if (this.splashImage != null) g.drawImage(this.splashImage, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      this.canvas.setFont(1, 1);
      this.canvas.drawText("Grandmaster Chess", 0, this.canvas.screenHeight / 2 - 8, this.canvas.screenWidth, 20, 0, 1);
    } else {
      this.leftLabel = "SELECT";
      this.rightLabel = this.screen == 2 ? "BACK" : "";
      this.canvas.setFont(1, 1);
      this.canvas.drawText(this.screen == 2 ? "Options" : "Grandmaster Chess", 0, 8, this.canvas.screenWidth, 20, 0, 1);
      g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
      g.setColor(0xF0F0E8);
      // Box height allows one small-font line per item plus 8 pixels of margin.
      int h = this.items.length * this.canvas.charHeights[0] + 8;
      g.fillRect(8, 30, this.canvas.screenWidth - 16, h);
      this.canvas.setFont(0, 1);
      // Highlights the line at menuIndex; items joined with '|' give one line per item when none
      // wraps. drawText takes its colour from the pixel at 12,34, inside the light box just
      // filled, so the box must be drawn first. The selection is then reset so later drawText
      // calls draw no highlight.
      this.canvas.setSelection(this.menuIndex, this.menuIndex);
      StringBuffer localStringBuffer = new StringBuffer(this.items[0]);
      for (int i = 1; i < this.items.length; i++) localStringBuffer.append('|').append(this.items[i]);
      this.canvas.drawText(localStringBuffer.toString(), 12, 34, this.canvas.screenWidth - 24, h, 0, 1);
      this.canvas.setSelection(-1, -1);
    }
    this.canvas.flush();
  }

  public final void handleKey(int paramKeyCode, int paramAction)
  {
    if (this.screen == 0) return;
    if ((paramKeyCode == Canvas.KEY_NUM2) || (paramAction == Canvas.UP)) {
      // Adding length minus one before the modulo moves up without going negative; e.g. with 7
      // items, index 0 becomes 6.
      this.menuIndex = (this.menuIndex + this.items.length - 1) % this.items.length;
    } else if ((paramKeyCode == Canvas.KEY_NUM8) || (paramAction == Canvas.DOWN)) {
      this.menuIndex = (this.menuIndex + 1) % this.items.length;
    } else if ((paramKeyCode == Canvas.KEY_NUM5) || (paramAction == Canvas.FIRE)) {
      select();
      return;
    } else if ((this.screen == 2) && ((paramKeyCode == Canvas.KEY_NUM6) || (paramAction == Canvas.RIGHT) || (paramKeyCode == Canvas.KEY_NUM4) || (paramAction == Canvas.LEFT))) {
      select();
      return;
    }
    draw();
  }

  public final void select()
  {
    if (this.screen == 2) {
      changeOption();
      return;
    }
    if (this.screen != 1) return;
    // Switches on the action code rather than menuIndex, so the codes hold whether or not Resume
    // Game is shown.
    switch (this.actions[this.menuIndex]) {
    case 0:
    case 1:
    case 2:
      // Codes 0 to 2 all start a game with an empty id and key: two players only for code 2, and
      // every code except Resume clears gameSaved.
      this.chess.twoPlayers = this.actions[this.menuIndex] == 2;
      if (this.actions[this.menuIndex] != 0) this.chess.gameSaved = false;
      Chess.stopTitleMusic();
      this.chess.startGame("", "");
      break;
    case 3:
      if (this.onlineForm == null) {
        this.onlineForm = new Form("Play Online");
        this.gameIdField = new TextField("*Game id:", "", 20, TextField.ANY);
        this.gameKeyField = new TextField("*Key:", "", 20, TextField.ANY);
        this.onlineForm.append(this.gameIdField);
        this.onlineForm.append(this.gameKeyField);
        this.onlineForm.addCommand(this.okCommand);
        this.onlineForm.addCommand(this.cancelCommand);
        this.onlineForm.setCommandListener(this);
      }
      this.chess.display.setCurrent(this.onlineForm);
      break;
    case 4:
      this.menuIndex = 0;
      showOptions();
      break;
    case 5:
      this.chess.display.setCurrent(this.chess.scoreForm);
      break;
    case 6:
      this.chess.mainMenu.screen = 10;
      this.chess.display.setCurrent(this.chess.mainMenu);
      this.chess.mainMenu.show();
      break;
    case 7:
      Chess.quit();
      break;
    }
  }

  private void changeOption()
  {
    switch (this.menuIndex) {
    case 0:
      // Each option steps forward and wraps; e.g. with three skill levels, difficulty 2 returns to
      // 0.
      this.chess.difficulty = (this.chess.difficulty + 1) % this.chess.gameThread.skillLevels.length;
      break;
    case 1:
      // Steps Random to White to Black and back to Random: 1 becomes 2, 2 becomes 3 % 3 = 0, and
      // any other value becomes 1.
      this.chess.playerColour = ((this.chess.playerColour == 1) || (this.chess.playerColour == 2) ? this.chess.playerColour + 1 : 1) % 3;
      break;
    case 2:
      this.chess.clockIndex = (this.chess.clockIndex + 1) % this.chess.clockMinutes.length;
      break;
    case 3:
      this.chess.soundEnabled = !this.chess.soundEnabled;
      if (this.chess.soundEnabled) Chess.playTitleMusic();
      else Chess.stopTitleMusic();
      break;
    }
    showOptions();
  }

  public final void back()
  {
    if (this.screen == 2) {
      this.chess.saveSettings();
      showMainMenu();
      // Must follow showMainMenu, which zeroes menuIndex: the cursor goes back onto Options, which
      // is at index 4 with Resume Game shown and 3 without.
      this.menuIndex = this.chess.gameSaved ? 4 : 3;
      draw();
    }
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == this.okCommand) {
      String id = this.gameIdField.getString().trim();
      String key = this.gameKeyField.getString().trim();
      // Both trimmed fields must be non-empty; otherwise an alert that stays until dismissed is
      // shown and no game starts.
      if ((id.length() == 0) || (key.length() == 0)) {
        Alert alert = new Alert("");
        alert.setString("Please fill the fields marked with '*'");
        alert.setType(AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        this.chess.display.setCurrent(alert);
        return;
      }
      this.chess.display.setCurrent(this.canvas.canvasForm);
      this.chess.startGame(id, key);
      return;
    }
    // Any other command, the form's Cancel, returns to the main menu without starting a game.
    returnToMenu();
  }
}
