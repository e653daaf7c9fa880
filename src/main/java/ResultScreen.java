/*
 * Submits a score. showScore joins the name, the ScoreForm's email and country, the score, and the
 * midlet's game, handset and client-version ids into one request, then a thread posts it as
 * "score". A successful reply supplies two values, shown as place and total. Otherwise the
 * server's error text or a generic message replaces the sending notice. Back returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Sends the player's score to the score server and shows its answer.
public final class ResultScreen extends Form
  implements CommandListener, Runnable
{
  private Chess midlet;
  private Command backCommand = new Command("Back", Command.BACK, 1);
  private String request;

  public ResultScreen(Chess paramChess)
  {
    super("Your Score");
    this.midlet = paramChess;
    addCommand(this.backCommand);
    setCommandListener(this);
  }

  public final void showScore(int paramScore, String paramName)
  {
    ScoreForm localScoreForm = this.midlet.scoreForm;
    // Fields are separated by '|', so a value containing '|' would add a field.
    this.request = paramName + "|" + localScoreForm.email + "|" + localScoreForm.country + "|" + paramScore + "|" + this.midlet.gameId + "|" + this.midlet.handsetId + "|" + this.midlet.clientVersion;
    deleteAll();
    append(new StringItem(null, "Sending your score " + paramScore + "..."));
    new Thread(this).start();
  }

  public final void run()
  {
    ServerClient localServerClient = new ServerClient();
    String str;
    if (localServerClient.post("score", this.request) == 0) {
      str = "Your score is in place " + localServerClient.nextString() + " of " + localServerClient.nextString() + ".";
    } else {
      str = localServerClient.errorText.length() > 0 ? localServerClient.errorText : "Invalid response from server.";
    }
    deleteAll();
    append(new StringItem(null, str));
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    this.midlet.menuThread.returnToMenu();
  }
}
