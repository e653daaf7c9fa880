/*
 * Starts the score server as a separate process for the whole class and submits scores through the
 * main menu's form, reading the answers from the result screen and the Scorecard listing. The
 * server runs for the class, so scores sent earlier are still counted and listed later, which the
 * expected places rely on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest
{
  static Chess chess;
  static Process server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = Harness.server();
    chess = Harness.start();
  }

  @AfterClass
  public static void stop()
  {
    server.destroy();
  }

  static String text(Form form)
  {
    StringBuffer text = new StringBuffer();
    // Each item is cast to StringItem, so the forms read here must hold nothing else.
    for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
    return text.toString();
  }

  // Submit Score from the main menu, the form filled and OK pressed; Back returns to the menu.
  static String submit(int won, String name, String email) throws Exception
  {
    // The win count is what is sent as the score: 3 and 5 come back as the listed scores.
    chess.winStats[0][0] = won;
    // With no saved game, four steps down reach Submit Score.
    chess.gameSaved = false;
    chess.menuThread.restart(true);
    Harness.key('8', '8', '8', '8', '5');
    ScoreForm form = chess.scoreForm;
    Harness.waitFor(() -> Chess.mainDisplay.getCurrent() == form);
    form.nameField.setString(name);
    form.emailField.setString(email);
    form.countryField.setString("UK");
    form.commandAction(form.okCommand, form);
    Harness.waitFor(() -> Chess.mainDisplay.getCurrent() != form);
    // An Alert means the form refused the entry without sending it.
    if (Chess.mainDisplay.getCurrent() instanceof Alert) return "refused";
    // The result screen starts with Sending until the server's answer replaces it.
    Harness.waitFor(() -> !text(chess.resultScreen).startsWith("Sending"));
    String answer = text(chess.resultScreen);
    chess.resultScreen.commandAction(null, null);
    Harness.waitFor(() -> Chess.mainDisplay.getCurrent() == Chess.canvas);
    return answer;
  }

  @Test
  public void scoresAreRefusedWithAnEmptyFieldThenSubmittedAndListedBestFirst() throws Exception
  {
    assertEquals("refused", submit(3, "ann", ""));
    // Only one score is counted, so the earlier try with an empty email never reached the server.
    assertEquals("Your score is in place 1 of 1.", submit(3, "ann", "ann@example.org"));
    assertEquals("Your score is in place 1 of 2.", submit(5, "bob", "bob@example.org"));
    // Scorecard
    chess.menuThread.restart(true);
    Harness.key('2', '2', '5');
    Harness.waitFor(() -> Chess.mainDisplay.getCurrent() == chess.mainMenu);
    Harness.waitFor(() -> !text(chess.mainMenu).startsWith("Fetching"));
    assertEquals("1. bob  5\n2. ann  3\n", text(chess.mainMenu));
  }

  @Test
  public void aStoppedScoreServerIsReported() throws Exception
  {
    String address = System.getProperty("chess.server");
    // Nothing is expected to listen on port 1 of this machine, so the connection fails.
    System.setProperty("chess.server", "http://127.0.0.1:1");
    try {
      assertEquals("Cannot reach the server.", submit(1, "cy", "cy@example.org"));
    } finally {
      // Restored so later tests in the same JVM reach the running server again.
      System.setProperty("chess.server", address);
    }
  }
}
