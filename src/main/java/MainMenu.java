/*
 * Shows the global scorecard. show puts up a waiting text and starts a thread that posts a
 * "scores" request through ServerClient. The reply gives a count followed by two values per entry,
 * and each entry is appended as a numbered line. On failure, the server's error text or a generic
 * message appears instead. The Back command returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Screen 10: the global scorecard, fetched from the score server, best first.
public final class MainMenu extends Form
  implements CommandListener, Runnable
{
  private Chess midlet;
  public int screen;
  private Command backCommand = new Command("Back", Command.BACK, 1);

  public MainMenu(Chess paramChess)
  {
    super("Global Scorecard");
    this.midlet = paramChess;
    addCommand(this.backCommand);
    setCommandListener(this);
  }

  public final void show()
  {
    // Does nothing unless screen is 10.
    if (this.screen != 10) return;
    deleteAll();
    append(new StringItem(null, "Fetching the scorecard..."));
    new Thread(this).start();
  }

  public final void run()
  {
    ServerClient localServerClient = new ServerClient();
    int i = localServerClient.post("scores", "");
    deleteAll();
    if (i != 0) {
      append(new StringItem(null, localServerClient.errorText.length() > 0 ? localServerClient.errorText : "Invalid response from server."));
      return;
    }
    int j = localServerClient.nextInt();
    for (int k = 1; k <= j; k++) {
      append(new StringItem(null, k + ". " + localServerClient.nextString() + "  " + localServerClient.nextString() + "\n"));
    }
    if (j == 0) append(new StringItem(null, "No scores yet."));
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    this.midlet.menuThread.returnToMenu();
  }
}
