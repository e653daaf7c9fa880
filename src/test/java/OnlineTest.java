import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet plays White against a second client, the program's own ServerClient, on the stand-in server.
public class OnlineTest
{
  static Chess chess;
  static Process server;
  static String address;

  @BeforeClass
  public static void start() throws Exception
  {
    server = Harness.server();
    // Saved so that tests which redirect chess.server can restore it.
    address = System.getProperty("chess.server");
    chess = Harness.start();
  }

  @AfterClass
  public static void stop()
  {
    server.destroy();
  }

  // Play Online: the form's fields filled and OK pressed.
  static ChessGameThread join(String id, String key) throws Exception
  {
    // Clearing gameSaved hides Resume Game, so two presses of 8 land on Play Online at index 2.
    chess.gameSaved = false;
    chess.menuThread.restart(true);
    Harness.key('8', '8', '5');
    ((TextField) Harness.get(chess.menuThread, "gameIdField")).setString(id);
    ((TextField) Harness.get(chess.menuThread, "gameKeyField")).setString(key);
    // Calls commandAction with the form's own OK command, the same path as pressing it.
    chess.menuThread.commandAction((Command) Harness.get(chess.menuThread, "okCommand"), null);
    return Harness.inGame();
  }

  // The other player's client: sends a command and returns the reply's FEN, pending action and info.
  static String[] other(String id, String command) throws Exception
  {
    ServerClient client = new ServerClient();
    // Fails with the client's error text when send returns nonzero.
    assertEquals(client.errorText, 0, client.send(id, "bob", command));
    int pending = 0;
    // Reads the reply's twenty leading integers, keeping the one at index 7 as the pending action.
    for (int i = 0; i < 20; i++) {
      int value = client.nextInt();
      if (i == 7) pending = value;
    }
    // Then come the FEN, two skipped strings, the info text, two more skipped strings, and a count
    // of message pairs, with each pair appended as two strings.
    String fen = client.nextString();
    client.nextString();
    client.nextString();
    String info = client.nextString();
    client.nextString();
    client.nextString();
    StringBuffer messages = new StringBuffer();
    for (int i = client.nextInt() * 2; i > 0; i--) messages.append(client.nextString()).append(' ');
    return new String[] { fen, "" + pending, info, messages.toString() };
  }

  static void menu(int item) throws Exception
  {
    // Opens the game menu with key -7 once the right label reads MENU, moves down item times, and
    // confirms with -6.
    Harness.waitFor(() -> "MENU".equals(chess.gameThread.rightLabel));
    Harness.key(-7);
    for (int i = 0; i < item; i++) Harness.key('8');
    Harness.key(-6);
  }

  static void pageBack(ChessGameThread game) throws Exception
  {
    Harness.waitFor(() -> "BACK".equals(game.rightLabel));
    Harness.key(-7);
  }

  @Test
  public void twoPlayersMoveBothWaysTalkRefuseADrawAndSeeAResignation() throws Exception
  {
    ChessGameThread game = join("g1", "alice");
    pageBack(game);
    assertEquals("alice", chess.userName);
    // Bob joins with '0|', and the test then waits until the game is no longer observing.
    other("g1", "0|");
    Harness.waitFor(() -> !(Boolean) Harness.get(game, "observing"));
    String[][] moves = { { "e2", "e4", "d7", "d5" }, { "e4", "d5", "g8", "f6" }, { "g1", "f3", "e7", "e6" }, { "f1", "e2", "f8", "e7" } };
    for (String[] m : moves) {
      Harness.play(m[0], m[1]);
      // Polls until the server's FEN shows Black to move, which means the MIDlet's move arrived;
      // bob's reply then uses square indices from Harness.square, and a negative value at the
      // target shows it was applied.
      Harness.waitFor(() -> other("g1", "2|-1|-1|-|0|0|0|")[0].contains(" b "));
      int from = Harness.square(m[2]), to = Harness.square(m[3]);
      other("g1", "2|" + from + "|" + to + "|-|1|0|0|");
      Harness.waitFor(() -> game.board[to] < 0);
    }
    assertTrue(other("g1", "2|-1|-1|-|0|0|0|")[0].startsWith("rnbqk2r/ppp1bppp/4pn2/3P4/8/5N2/PPPPBPPP/RNBQK2R w KQkq"));
    // e1 to g1 is castling, and the FEN must then show the king and rook as RK1.
    Harness.play("e1", "g1");
    Harness.waitFor(() -> other("g1", "2|-1|-1|-|0|0|0|")[0].contains("/RNBQ1RK1 b kq"));
    // instant messages both ways
    other("g1", "2|-1|-1|-|0|0|0|hi alice~");
    Harness.waitFor(() -> ((String) Harness.get(game, "messages")).contains("bob:|hi alice"));
    menu(4);
    ((TextField) Harness.get(game, "imText")).setString("hello bob");
    chess.gameCanvas.commandAction(chess.gameCanvas.okCommand, null);
    assertEquals("MENU", game.rightLabel);
    Harness.waitFor(() -> other("g1", "2|-1|-1|-|0|0|0|")[3].contains("alice hello bob"));
    // a draw offer refused
    menu(2);
    Harness.key(-6);
    // Waits for the pending action to read 12, then sends bob's reply with 8 in its sixth field,
    // which the MIDlet must show as a refused draw.
    Harness.waitFor(() -> other("g1", "2|-1|-1|-|0|0|0|")[1].equals("12"));
    other("g1", "2|-1|-1|-|0|8|0|");
    Harness.waitFor(() -> "Your opponent refused the draw.".equals(Harness.get(game, "infoText")));
    Harness.key(-6);
    // Black resigns, both see it
    assertEquals("Black resigned.", other("g1", "2|-1|-1|-|0|1|0|")[2]);
    Harness.waitFor(() -> (Boolean) Harness.get(game, "gameOver"));
    assertEquals("Black resigned.", Harness.get(game, "endReason"));
    Harness.toMenu();
  }

  @Test
  public void aCancelOfferAgreedEndsTheGame() throws Exception
  {
    ChessGameThread game = join("g2", "alice");
    pageBack(game);
    other("g2", "0|");
    menu(3);
    Harness.key(-6);
    Harness.waitFor(() -> other("g2", "2|-1|-1|-|0|0|0|")[1].equals("7"));
    // The reply with 2 in the sixth field must come back with pending action 9, and the game must
    // end by agreement.
    assertEquals("9", other("g2", "2|-1|-1|-|0|2|0|")[1]);
    Harness.waitFor(() -> (Boolean) Harness.get(game, "gameOver"));
    assertEquals("Game cancelled by agreement.", Harness.get(game, "endReason"));
    Harness.toMenu();
  }

  @Test
  public void aFullGameIsRefusedWithTheServersText() throws Exception
  {
    // Two other players take g3 first, so dave's join must be turned away with the server's text.
    other("g3", "0|");
    new ServerClient().send("g3", "carol", "0|");
    ChessGameThread game = join("g3", "dave");
    Harness.waitFor(() -> game.statusMessage.startsWith("This game has two players already.|"));
    Harness.toMenu();
  }

  static int pollingThreads()
  {
    // Counts threads whose stack is inside ChessGameThread.run, so that a retry leaving a second
    // poller is caught.
    int count = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement frame : stack) if (frame.getClassName().equals("ChessGameThread") && frame.getMethodName().equals("run")) count++;
    return count;
  }

  @Test
  public void aRequestRetriedAfterFifteenSecondsLeavesOnePollingThread() throws Exception
  {
    ChessGameThread game = join("g5", "alice");
    pageBack(game);
    // a server that hangs up only once the game has retried the request
    ServerSocket slow = new ServerSocket(0);
    // Accepts connections and holds each one open until the game reports a retry, then closes it.
    new Thread(() -> {
      try {
        while (true) {
          Socket socket = slow.accept();
          new Thread(() -> {
            try {
              Harness.waitFor(() -> (Integer) Harness.get(game, "timeoutRetries") > 0);
              socket.close();
            } catch (Exception e) { }
          }).start();
        }
      } catch (Exception e) { }
    }).start();
    System.setProperty("chess.server", "http://127.0.0.1:" + slow.getLocalPort());
    try {
      Harness.waitFor(() -> game.statusMessage.length() > 0);
      // Half a second gives a leftover poller time to appear before the count.
      Thread.sleep(500);
      assertEquals(1, pollingThreads());
      Harness.toMenu();
    } finally {
      System.setProperty("chess.server", address);
      slow.close();
    }
  }

  @Test
  public void aStoppedServerShowsTheThreadsError() throws Exception
  {
    // Port 1 on loopback stands as an address where the connection is expected to fail.
    System.setProperty("chess.server", "http://127.0.0.1:1");
    try {
      ChessGameThread game = join("g4", "alice");
      Harness.waitFor(() -> game.statusMessage.equals("Cannot reach the server.|Go back to the main menu and rejoin the game."));
      Harness.toMenu();
    } finally {
      System.setProperty("chess.server", address);
    }
  }
}
