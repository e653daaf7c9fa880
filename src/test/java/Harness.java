import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Starts the MIDlet headless in MicroEmulator, once per test JVM, and plays it with keys.
public class Harness
{
  /**
   * The MIDlet is started once and shared, so each test must leave it at the main menu.
   */
  static Chess chess;

  static Chess start() throws Exception
  {
    if (chess == null) {
      // Headless.main blocks, so it runs on its own thread. The in-memory record store keeps
      // nothing between runs.
      new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Chess" })).start();
      // The left label reads SELECT only once the splash is over and the main menu is shown.
      waitFor(() -> (Chess.canvas != null) && (Chess.canvas.midlet.menuThread != null) && "SELECT".equals(Chess.canvas.midlet.menuThread.leftLabel));
      chess = Chess.canvas.midlet;
    }
    return chess;
  }

  // Starts the stand-in server from stubs/ and points the setting chess.server at it.
  static Process server() throws Exception
  {
    int port = 20000 + (int) (System.nanoTime() % 20000);
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChessServer.java", "" + port).redirectErrorStream(true).start();
    // Blocks until the server prints its first line, which is taken as ready.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    System.setProperty("chess.server", "http://127.0.0.1:" + port);
    return server;
  }

  interface Condition { boolean holds() throws Exception; }

  static void waitFor(Condition condition) throws Exception
  {
    // Gives up after 30 seconds, polling every 20 ms.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  static void key(int... codes)
  {
    for (int code : codes) Chess.canvas.keyPressed(code);
  }

  static Object get(Object object, String name) throws Exception
  {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  static int square(String name)
  {
    // a8 is 0 and h1 is 63, so e2 is 4 + 8 * 6 = 52.
    return name.charAt(0) - 'a' + 8 * ('8' - name.charAt(1));
  }

  // Moves the board cursor to a square with the arrow digits and presses 5.
  static void select(String name) throws Exception
  {
    ChessGameThread game = chess.gameThread;
    int target = square(name);
    // On a flipped board the cursor's square index is mirrored.
    if ((Boolean) get(game, "flipped")) target = 63 - target;
    int cursor = (Integer) get(game, "cursorSquare");
    // '8' raises the row index, '2' lowers it, '6' raises the column and '4' lowers it.
    for (int i = cursor / 8; i < target / 8; i++) key('8');
    for (int i = cursor / 8; i > target / 8; i--) key('2');
    for (int i = cursor % 8; i < target % 8; i++) key('6');
    for (int i = cursor % 8; i > target % 8; i--) key('4');
    key('5');
  }

  static void play(String from, String to) throws Exception
  {
    select(from);
    select(to);
  }

  // Starts a game from a position through the program's own save and resume.
  static ChessGameThread position(String fen, boolean twoPlayers, int humanSide) throws Exception
  {
    ChessGameThread game = chess.gameThread;
    game.fen = fen;
    game.moveHistory = "";
    game.undoStackTop = 0;
    game.repetitionStride = 0;
    game.repetitionCount = 0;
    game.lastFromSquare = -1;
    game.lastToSquare = -1;
    game.localGame = twoPlayers;
    game.humanSide = humanSide;
    // No clock. The game is then saved and resumed through startGame, as a player would resume it.
    game.clockMinutes = 0;
    game.levelIndex = 1;
    game.whiteClock = 0;
    game.blackClock = 0;
    chess.saveGame();
    chess.gameSaved = true;
    chess.clockIndex = 0;
    chess.startGame("", "");
    return inGame();
  }

  // Waits until the game has taken the screen from the menu.
  static ChessGameThread inGame() throws Exception
  {
    ChessGameThread game = chess.gameThread;
    // Also waits for exiting to clear, so a game still closing is not taken for the new one.
    waitFor(() -> (chess.gameCanvas.screenState == 2) && !(Boolean) get(game, "exiting"));
    return game;
  }

  // Leaves the game through its own menu: MENU, Main Menu, OK.
  static void toMenu() throws Exception
  {
    waitFor(() -> "MENU".equals(chess.gameThread.rightLabel));
    key(-7, -6);
    waitFor(() -> chess.gameCanvas.screenState == 0);
    // Joins the poll thread, so its requests cannot spill into the next test.
    Thread poll = (Thread) get(chess.gameThread, "pollThread");
    if (poll != null) poll.join();
  }
}
