/*
 * Serves as the MIDlet entry point and the shared hub that the canvases, forms and game thread
 * reach through its public and static fields. startApp builds the display and PokerCanvas once and
 * sets the static midlet reference that the static sound methods rely on. initGame then lazily
 * builds the game objects, applies defaults and overlays any stored settings. Settings and the
 * current game persist in two separate record stores, "Chess" and "ChessGame". Each save deletes
 * its store and writes one record beginning with 38, and each load reads the fields back in
 * exactly the order the matching save wrote them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Chess extends MIDlet implements PlayerListener
{
  /**
   * Set to the most recently constructed Chess; quit() reaches the MIDlet through it and clears it
   * afterwards.
   */
  private static Chess instance;

  public GameCanvas gameCanvas;
  public MenuThread menuThread;
  public ChessGameThread gameThread;
  public AiPlayer aiPlayer;
  /**
   * Shared by all code through Chess.random; the constructor reseeds it from the current time, so
   * each new Chess restarts the sequence.
   */
  public static final Random random = new Random();

  public boolean soundEnabled;

  public Display display;

  public String lastGame;
  public String lastWhite;
  public String lastBlack;
  public long gamesWon;
  public long gamesLost;
  public long gamesDrawn;
  public long installTime;
  public boolean registered;
  public String rating;
  public int[] keyMap;
  public String userName;
  public String userEmail;
  public String userCountry;
  public String[] highScoreNames;
  public boolean vibrationOn;
  public boolean hintsOn;
  public int difficulty;
  public int boardStyle;
  public int playerColour;
  public boolean gameSaved;
  public boolean savedGameInProgress;
  public int savedGameLevel;
  /**
   * Four entries; the constructor derives the initial clockIndex from this array's length.
   */
  public int[] thinkTimes = { 100, 200, 300, 400 };
  public int[] clockMinutes = { 0, 5, 10, 15, 30, 40, 60 };

  public int clockIndex;
  /**
   * Each stats table is 7 by 2, and the constructor, resetStats, loadSettings and saveSettings all
   * use exactly these bounds, so a size change must be made in all of them.
   */
  public int[][] winStats;
  public int[][] lossStats;
  public int[][] drawStats;
  public int[][] resignStats;
  public int[][] timeoutStats;
  public String lastPlayed;
  private long idleStart;
  /**
   * A value of -1 turns the idle check in checkIdle off; after a timeout fires, checkIdle sets it
   * to 0.
   */
  private long idleTimeout;
  private String pendingSound;
  private int pendingSoundCount;

  public boolean twoPlayers;
  public String message = "";
  public boolean keepSession;
  public boolean keepImages;

  public boolean menuVisible;

  public boolean soundSupported;
  /**
   * Assigned in startApp and used by the static sound methods to load resources and as the player
   * listener, so those methods depend on startApp having run first.
   */
  private static Chess midlet;
  /**
   * Non-null after the first startApp, which keeps later startApp calls from rebuilding the
   * canvas.
   */
  public static Display mainDisplay;
  public static PokerCanvas canvas;
  public static Graphics graphics;
  public MainMenu mainMenu;
  public ScoreForm scoreForm;
  public ResultScreen resultScreen;
  public String userDetails;
  public String clientVersion = "0";
  public String gameId = "grandmasterchess";
  public String handsetId = "N40_128_160";
  private static Player titlePlayer;
  private static Player soundPlayer;
  /**
   * Name of the resource currently loaded into soundPlayer; null forces playSound to build a new
   * player.
   */
  private static String currentSound = null;

  public Chess()
  {
    this.mainMenu = new MainMenu(this);
    this.scoreForm = new ScoreForm(this);
    this.resultScreen = new ResultScreen(this);
    // Assigned after ScoreForm has been built above, so that form's constructor sees null here and
    // leaves its fields empty.
    this.userDetails = "::::::";
    this.gameCanvas = null;
    this.soundEnabled = true;
    this.lastGame = "";
    this.lastWhite = "-";
    this.lastBlack = "-";

    this.gamesWon = 0L;

    this.gamesLost = 0L;
    this.gamesDrawn = 0L;
    this.installTime = System.currentTimeMillis();
    this.registered = false;
    this.rating = "-";
    this.keyMap = new int[8];
    this.userName = "";
    this.userEmail = "";
    this.userCountry = "";
    this.highScoreNames = new String[5];
    this.vibrationOn = false;
    this.hintsOn = true;
    this.difficulty = 0;
    this.boardStyle = 0;
    this.playerColour = 0;
    this.gameSaved = false;
    this.savedGameInProgress = false;
    this.savedGameLevel = 0;

    // Evaluates to max(0, 4 - 2) = 2 with the four thinkTimes entries; loadSettings overwrites it
    // when a stored record exists.
    this.clockIndex = Math.max(0, this.thinkTimes.length - 2);
    this.winStats = new int[7][2];
    this.lossStats = new int[7][2];
    this.drawStats = new int[7][2];
    this.resignStats = new int[7][2];
    this.timeoutStats = new int[7][2];
    this.lastPlayed = "n/a";

    this.idleStart = 0L;

    this.idleTimeout = -1L;

    this.pendingSound = "";
    this.pendingSoundCount = 0;

    this.twoPlayers = false;
    this.menuVisible = false;

    this.soundSupported = true;
    instance = this;
    // Seeding from the clock gives each run a different random sequence.
    random.setSeed(new Date().getTime());
  }

  public final void startApp() {
    try {
      midlet = this;
      // Only the first start builds the canvas; a resume after pauseApp leaves the existing screen
      // in place.
      if (mainDisplay == null) {
        mainDisplay = Display.getDisplay(this);
        canvas = new PokerCanvas(this);
        canvas.setFullScreenMode(true);
        canvas.loadMenuImage();
        canvas.run();
        mainDisplay.setCurrent(canvas);
      }
    } catch (Exception localException) {
      // Start-up failures are only printed, so if setCurrent was not reached, no screen is shown.
      System.out.println("start up exception." + localException);
    }
  }

  public final void initGame() {
    // The body runs only once, because gameCanvas stays non-null afterwards.
    if (this.gameCanvas == null) {
      // Sound is forced off before GameCanvas is built on devices without support; loadSettings
      // below can still set soundEnabled from a stored record.
      if (!this.soundSupported) this.soundEnabled = false;
      this.gameCanvas = new GameCanvas(this, canvas);

      this.menuThread = new MenuThread(this);
      this.menuThread.showScreen(true);

      this.display = Display.getDisplay(this);
      this.gameThread = new ChessGameThread(this);

      // These defaults are applied before loadSettings, so a stored record replaces them and a
      // missing or unmarked record leaves them in place.
      this.userName = "?";
      this.userEmail = "";
      this.userCountry = "-";
      // default key codes for the eight directions
      this.keyMap[0] = Canvas.KEY_NUM4;
      this.keyMap[1] = Canvas.KEY_NUM6;
      this.keyMap[2] = Canvas.KEY_NUM2;
      this.keyMap[3] = Canvas.KEY_NUM8;
      this.keyMap[5] = Canvas.KEY_NUM0;
      this.keyMap[4] = Canvas.KEY_NUM5;
      this.keyMap[6] = Canvas.KEY_NUM1;
      this.keyMap[7] = Canvas.KEY_NUM3;
      // saveSettings calls length() on every name, so all five slots are filled here.
      for (int i = 0; i < 5; i++) this.highScoreNames[i] = "<none>";

      resetStats();
      loadSettings();

      // The splash starts only after the stored settings have been applied.
      this.menuThread.startSplash();
    }
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    resetIdleTimer();
    // gameCanvas is null until initGame runs, so the timer is cancelled only when it exists.
    if (this.gameCanvas == null) return;
    this.gameCanvas.timer.cancel();
    this.gameCanvas.timer = null;
  }

  /**
   * Runs the destroyApp cleanup, tells the application manager the MIDlet has ended, then drops
   * the static reference.
   */
  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public final void startGame(String id, String key)
  {
    this.gameThread.startGame(id, key);
  }

  public final void restartBoard()
  {
    this.menuThread.restart(true);
  }

  public final void resetStats()
  {
    for (int i = 0; i < 7; i++)
      for (int j = 0; j < 2; j++)
      {
        this.winStats[i][j] = 0;
        this.lossStats[i][j] = 0;
        this.drawStats[i][j] = 0;
        this.resignStats[i][j] = 0;
        this.timeoutStats[i][j] = 0;
      }
  }

  // Reads a string stored as a length followed by that many chars.
  public static String readString(DataInputStream in)
  {
    // Pairs with the writeInt(length) and writeChars calls in saveGame and saveSettings, each char
    // taking two bytes; any exception ends reading and returns the chars read so far, so a
    // truncated record yields a short or empty string instead of an error.
    String result = "";
    try {
      int length = in.readInt();
      for (int j = 0; j < length; j++) {
        result += in.readChar();
      }
    } catch (Exception localException) {
    }
    return result;
  }

  /**
   * Restores gameThread from the "ChessGame" store in exactly the field order saveGame writes.
   * Records whose first int is not 38 are skipped, and if several match, the last one enumerated
   * wins. Any exception silently abandons the rest, and fields read before it keep their new
   * values.
   */
  public final void loadGame() {
    try {
      // Passing true creates an empty store when none exists, so a first run simply finds no
      // records.
      RecordStore localRecordStore = RecordStore.openRecordStore("ChessGame", true);

      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      while (localRecordEnumeration.hasNextElement()) {
        int i = localRecordEnumeration.nextRecordId();
        byte[] arrayOfByte = new byte[localRecordStore.getRecordSize(i)];
        // The stream wraps the array before getRecord fills it; ByteArrayInputStream reads
        // straight from that array, and reset() returns to position 0.
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        localRecordStore.getRecord(i, arrayOfByte, 0);
        localDataInputStream.reset();

        // 38 marks a record in the expected format
        int j = localDataInputStream.readInt();
        if (j == 38)
        {
          this.gameThread.fen = readString(localDataInputStream);

          this.gameThread.moveHistory = readString(localDataInputStream);

          this.gameThread.undoStackTop = localDataInputStream.readInt();

          // Reads undoStackTop bytes, the same count saveGame wrote for the undo stack.
          localDataInputStream.read(this.gameThread.undoStack, 0, this.gameThread.undoStackTop);

          this.gameThread.repetitionStride = localDataInputStream.readInt();

          this.gameThread.repetitionCount = localDataInputStream.readInt();

          // The byte count is stride × count × 2; for example, stride 4 and count 10 read 80
          // bytes, matching saveGame's write.
          localDataInputStream.read(this.gameThread.repetitionHistory, 0, this.gameThread.repetitionStride * this.gameThread.repetitionCount * 2);

          this.gameThread.lastFromSquare = localDataInputStream.readInt();

          this.gameThread.lastToSquare = localDataInputStream.readInt();

          this.gameThread.localGame = localDataInputStream.readBoolean();

          this.gameThread.humanSide = localDataInputStream.readInt();

          this.gameThread.clockMinutes = localDataInputStream.readInt();

          this.gameThread.levelIndex = localDataInputStream.readInt();

          this.gameThread.whiteClock = localDataInputStream.readInt();

          this.gameThread.blackClock = localDataInputStream.readInt();
        }
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Returns true once any record carries the 38 marker, even if reading its later fields then
   * fails; with no such record, every field keeps its default.
   */
  public final boolean loadSettings() {
    boolean bool = false;
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("Chess", true);

      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      while (localRecordEnumeration.hasNextElement()) {
        int i = localRecordEnumeration.nextRecordId();
        byte[] arrayOfByte = new byte[localRecordStore.getRecordSize(i)];
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        localRecordStore.getRecord(i, arrayOfByte, 0);
        localDataInputStream.reset();

        int j = localDataInputStream.readInt();
        if (j == 38)
        {
          bool = true;

          this.soundEnabled = localDataInputStream.readBoolean();

          // Eight key codes, read in slot order.
          for (int k = 0; k < 8; k++) {
            this.keyMap[k] = localDataInputStream.readInt();
          }

          this.userName = readString(localDataInputStream);

          this.userEmail = readString(localDataInputStream);

          this.userCountry = readString(localDataInputStream);

          this.rating = readString(localDataInputStream);

          for (int k = 0; k < 5; k++) {
            this.highScoreNames[k] = readString(localDataInputStream);
            // Empty stored names are shown with the same placeholder that initGame uses.
            if (this.highScoreNames[k].length() == 0) {
              this.highScoreNames[k] = "<none>";
            }
          }

          this.installTime = localDataInputStream.readLong();

          this.gamesWon = localDataInputStream.readLong();

          this.gamesLost = localDataInputStream.readLong();

          this.gamesDrawn = localDataInputStream.readLong();

          this.lastGame = readString(localDataInputStream);

          this.lastWhite = readString(localDataInputStream);

          this.lastBlack = readString(localDataInputStream);

          this.registered = localDataInputStream.readBoolean();

          // Stats are interleaved: each of the 7×2 cells holds five ints in the order win, loss,
          // draw, resign, timeout, 70 ints in all, and saveSettings writes the same order.
          for (int k = 0; k < 7; k++) {
            for (int m = 0; m < 2; m++) {
              this.winStats[k][m] = localDataInputStream.readInt();

              this.lossStats[k][m] = localDataInputStream.readInt();

              this.drawStats[k][m] = localDataInputStream.readInt();

              this.resignStats[k][m] = localDataInputStream.readInt();

              this.timeoutStats[k][m] = localDataInputStream.readInt();
            }
          }

          this.lastPlayed = readString(localDataInputStream);

          this.vibrationOn = localDataInputStream.readBoolean();

          this.hintsOn = localDataInputStream.readBoolean();

          this.playerColour = localDataInputStream.readInt();

          this.boardStyle = localDataInputStream.readInt();

          this.clockIndex = localDataInputStream.readInt();

          this.difficulty = localDataInputStream.readInt();

          this.gameSaved = localDataInputStream.readBoolean();

          this.savedGameInProgress = localDataInputStream.readBoolean();

          this.savedGameLevel = localDataInputStream.readInt();
        }
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
    }

    return bool;
  }

  /**
   * Replaces the stored game with gameThread's current state. The store is deleted first so that
   * it holds only this one record, which means a failure after the delete leaves no saved game.
   */
  public final void saveGame()
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      RecordStore.deleteRecordStore("ChessGame");
    }
    catch (Exception localException1)
    {
    }
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("ChessGame", true);

      // The marker goes first because both loaders skip any record without it.
      localDataOutputStream.writeInt(38);

      // Writes the length in chars and then two bytes per char; a 56-char string takes 4 + 112
      // bytes, which readString reads back.
      localDataOutputStream.writeInt(this.gameThread.fen.length());
      localDataOutputStream.writeChars(this.gameThread.fen);

      localDataOutputStream.writeInt(this.gameThread.moveHistory.length());
      localDataOutputStream.writeChars(this.gameThread.moveHistory);

      localDataOutputStream.writeInt(this.gameThread.undoStackTop);

      localDataOutputStream.write(this.gameThread.undoStack, 0, this.gameThread.undoStackTop);

      localDataOutputStream.writeInt(this.gameThread.repetitionStride);

      localDataOutputStream.writeInt(this.gameThread.repetitionCount);

      localDataOutputStream.write(this.gameThread.repetitionHistory, 0, this.gameThread.repetitionStride * this.gameThread.repetitionCount * 2);

      localDataOutputStream.writeInt(this.gameThread.lastFromSquare);

      localDataOutputStream.writeInt(this.gameThread.lastToSquare);

      localDataOutputStream.writeBoolean(this.gameThread.localGame);

      localDataOutputStream.writeInt(this.gameThread.humanSide);

      localDataOutputStream.writeInt(this.gameThread.clockMinutes);

      localDataOutputStream.writeInt(this.gameThread.levelIndex);

      localDataOutputStream.writeInt(this.gameThread.whiteClock);

      localDataOutputStream.writeInt(this.gameThread.blackClock);

      localDataOutputStream.flush();

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);

      localRecordStore.closeRecordStore();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
    }
    catch (Exception localException2)
    {
      try
      {
        // The record has not been added at this point; closing is attempted, and a null store from
        // a failed open just lands in the inner catch.
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException3)
      {
      }
    }

    // These flags are set even if the write failed, and they live in the settings store, so they
    // persist only when saveSettings next runs.
    this.savedGameInProgress = this.gameThread.localGame;
    this.savedGameLevel = this.gameThread.levelIndex;
  }

  /**
   * Writes every setting into a single record of the "Chess" store after deleting the old store;
   * the field order here must stay identical to loadSettings, or values are read back into the
   * wrong fields.
   */
  public final void saveSettings()
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      RecordStore.deleteRecordStore("Chess");
    }
    catch (Exception localException1)
    {
    }
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("Chess", true);

      localDataOutputStream.writeInt(38);

      localDataOutputStream.writeBoolean(this.soundEnabled);

      for (int i = 0; i < 8; i++) {
        localDataOutputStream.writeInt(this.keyMap[i]);
      }

      localDataOutputStream.writeInt(this.userName.length());
      localDataOutputStream.writeChars(this.userName);

      localDataOutputStream.writeInt(this.userEmail.length());
      localDataOutputStream.writeChars(this.userEmail);

      localDataOutputStream.writeInt(this.userCountry.length());
      localDataOutputStream.writeChars(this.userCountry);

      localDataOutputStream.writeInt(this.rating.length());
      localDataOutputStream.writeChars(this.rating);

      for (int i = 0; i < 5; i++) {
        // A null name throws here, and the catch then closes the store without adding the record.
        localDataOutputStream.writeInt(this.highScoreNames[i].length());
        localDataOutputStream.writeChars(this.highScoreNames[i]);
      }

      localDataOutputStream.writeLong(this.installTime);

      localDataOutputStream.writeLong(this.gamesWon);

      localDataOutputStream.writeLong(this.gamesLost);

      localDataOutputStream.writeLong(this.gamesDrawn);

      localDataOutputStream.writeInt(this.lastGame.length());
      localDataOutputStream.writeChars(this.lastGame);

      localDataOutputStream.writeInt(this.lastWhite.length());
      localDataOutputStream.writeChars(this.lastWhite);

      localDataOutputStream.writeInt(this.lastBlack.length());
      localDataOutputStream.writeChars(this.lastBlack);

      localDataOutputStream.writeBoolean(this.registered);

      // Same interleaved win, loss, draw, resign, timeout order per cell that loadSettings reads.
      for (int i = 0; i < 7; i++) {
        for (int j = 0; j < 2; j++) {
          localDataOutputStream.writeInt(this.winStats[i][j]);

          localDataOutputStream.writeInt(this.lossStats[i][j]);

          localDataOutputStream.writeInt(this.drawStats[i][j]);

          localDataOutputStream.writeInt(this.resignStats[i][j]);

          localDataOutputStream.writeInt(this.timeoutStats[i][j]);
        }
      }

      localDataOutputStream.writeInt(this.lastPlayed.length());
      localDataOutputStream.writeChars(this.lastPlayed);

      localDataOutputStream.writeBoolean(this.vibrationOn);

      localDataOutputStream.writeBoolean(this.hintsOn);

      localDataOutputStream.writeInt(this.playerColour);

      localDataOutputStream.writeInt(this.boardStyle);

      localDataOutputStream.writeInt(this.clockIndex);

      localDataOutputStream.writeInt(this.difficulty);

      localDataOutputStream.writeBoolean(this.gameSaved);

      localDataOutputStream.writeBoolean(this.savedGameInProgress);

      localDataOutputStream.writeInt(this.savedGameLevel);

      localDataOutputStream.flush();

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);

      localRecordStore.closeRecordStore();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
    }
    catch (Exception localException2)
    {
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException3)
      {
      }
    }
  }

  /**
   * Writes only to the console.
   */
  public static void logSound(String sound, int count, long timeout) {
    System.out.println("-----------Sound-----" + sound + "=" + count + "=" + timeout);
  }

  /**
   * With idleStart at 0, checkIdle treats the timer as off until idleStart is set positive again.
   */
  public final void resetIdleTimer()
  {
    this.idleStart = 0L;
  }

  /**
   * While the timer is off (idleStart not positive or idleTimeout -1), this only logs a pending
   * sound. Otherwise, once more than idleTimeout ms have passed since idleStart, it clears
   * idleStart and sets idleTimeout to 0; for example, idleStart 1000 with timeout 5000 fires at
   * any call after time 6000.
   */
  public final void checkIdle() {
    if ((this.idleStart <= 0L) || (this.idleTimeout == -1L)) {
      if (this.pendingSound.length() > 0) logSound(this.pendingSound, this.pendingSoundCount, this.idleTimeout); return; }
    if (System.currentTimeMillis() - this.idleStart > this.idleTimeout) {
      resetIdleTimer();
      this.idleTimeout = 0L;
    }
  }

  public static void playTitleMusic()
  {
    try
    {
      // A player that is already playing is left alone, so repeated calls don't restart the tune.
      if ((titlePlayer != null) && (titlePlayer.getState() == Player.STARTED))
      {
        return;
      }
      // The previous player is released before a new one is created from the resource.
      if (titlePlayer != null) titlePlayer.close();
      titlePlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/Titlemusic.mid.mid"), "audio/midi");

      titlePlayer.realize();

      titlePlayer.prefetch();

      titlePlayer.addPlayerListener(midlet);

      // -1 loops the tune until it is stopped.
      titlePlayer.setLoopCount(-1);

      VolumeControl localVolumeControl = (VolumeControl)titlePlayer.getControl("VolumeControl");
      // Volume is set only where the device offers a VolumeControl.
      if (localVolumeControl != null) {
        localVolumeControl.setLevel(100);
      }
      titlePlayer.start();
    }
    catch (Exception localException)
    {
      try
      {
        // Closing after a failure is attempted, and any error from it is ignored.
        titlePlayer.close();
      }
      catch (Exception localException1)
      {
      }
    }
  }

  public static void stopTitleMusic()
  {
    // Each step has its own try, so a failure in stop or deallocate still lets the later steps
    // run; clearing titlePlayer makes the next playTitleMusic build a fresh player.
    if (titlePlayer != null) {
      try {
        titlePlayer.stop();
      }
      catch (Exception localException)
      {
      }
      try {
        titlePlayer.deallocate();
      }
      catch (Exception localException)
      {
      }
      try {
        titlePlayer.close();
      }
      catch (Exception localException)
      {
      }
      titlePlayer = null;
    }
  }

  /**
   * Required by PlayerListener; every player event is ignored.
   */
  public final void playerUpdate(Player player, String event, Object eventData)
  {
  }

  public static void playSound(String sound)
  {
    try
    {
      // A player is built only when the requested name differs from the last one; two calls with
      // the same name create one player, and the second call just starts it again.
      if ((currentSound == null) || (!currentSound.equals(sound)))
      {
        currentSound = sound;
        if (soundPlayer != null) soundPlayer.close();

        // The name is used as a root resource path and always played as MIDI.
        soundPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + sound), "audio/midi");

        soundPlayer.realize();

        soundPlayer.prefetch();

        soundPlayer.addPlayerListener(midlet);

        VolumeControl localVolumeControl = (VolumeControl)soundPlayer.getControl("VolumeControl");
        if (localVolumeControl != null) {
          localVolumeControl.setLevel(100);
        }
      }
      soundPlayer.start();
    }
    catch (Exception localException)
    {
      // Clearing currentSound makes the next call rebuild the player instead of reusing the failed
      // one.
      currentSound = null;
      try
      {
        soundPlayer.close();
      }
      catch (Exception localException1)
      {
      }
    }
  }
}
