/*
 * Collects a name, email and country so that a score can be shown on the result screen. The
 * constructor prefills name and email from the MIDlet's "::"-separated userDetails and routes OK
 * and Cancel to commandAction. OK requires all three fields to be non-empty, stores their values
 * and hands the score and name to resultScreen. Cancel returns to the menu canvas without keeping
 * anything.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ScoreForm extends Form
  implements CommandListener
{
  public Command okCommand;
  public Command cancelCommand;
  public Chess midlet;
  public String name = "-";

  public String email;

  public String country;
  public String details;
  /**
   * Fields split out of userDetails, in order: name first, email second.
   */
  private String[] parts = new String[4];

  public TextField nameField;
  public TextField emailField;
  public TextField countryField;

  public ScoreForm(Chess chess)
  {
    super("Submit Your Score");

    this.midlet = chess;

    this.okCommand = new Command("OK", Command.SCREEN, 1);

    this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    this.nameField = new TextField("*Your name:", "", 15, TextField.ANY);

    this.emailField = new TextField("*Email:", "", 30, TextField.ANY);

    this.countryField = new TextField("*Country:", "", 15, TextField.ANY);

    // stored details are separated by "::"
    if ((chess.userDetails != null) && (chess.userDetails != "")) {
      this.details = chess.userDetails;
      int part = 0;
      // Each pass stores the text before the next "::" as one part and then drops it together with
      // its separator; text after the last separator is not stored. For "ab::cd::x", the parts
      // become "ab" and "cd", and details ends as "x".
      while (this.details.indexOf("::") != -1) {
        this.parts[part] = this.details.substring(0, this.details.indexOf("::"));
        this.details = this.details.substring(this.details.indexOf("::") + 2);
        part++;
      }
      this.nameField.setString(this.parts[0]);
      this.emailField.setString(this.parts[1]);
    }

    addCommand(this.okCommand);
    addCommand(this.cancelCommand);
    append(this.nameField);
    append(this.emailField);
    append(this.countryField);

    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.okCommand) {
      // Any empty field stops here with an alert that waits for the user; once dismissed, the
      // display returns to the screen that was current before it.
      if ((this.nameField.getString().length() == 0) || (this.emailField.getString().length() == 0) || (this.countryField.getString().length() == 0))
      {
        Alert alert = new Alert("");
        alert.setString("Please fill the fields marked with '*'");

        alert.setType(AlertType.INFO);

        alert.setTimeout(Alert.FOREVER);

        Chess.mainDisplay.setCurrent(alert);

        return;
      }
      this.name = this.nameField.getString();

      this.email = this.emailField.getString();

      this.country = this.countryField.getString();

      // The result screen is made current before showScore fills it with the game's score and the
      // name just entered.
      Chess.mainDisplay.setCurrent(this.midlet.resultScreen);

      this.midlet.resultScreen.showScore(GameCanvas.getScore(), this.midlet.scoreForm.name);

      return;
    }

    if (command == this.cancelCommand) {
      // Cancel goes back to the menu and shows the main canvas again.
      this.midlet.menuThread.returnToMenu();

      Chess.mainDisplay.setCurrent(Chess.canvas);
    }
  }
}
