import javax.microedition.lcdui.Form;

public final class ResultScreen extends Form
{
  private Chess midlet;

  public ResultScreen(Chess paramChess)
  {
    super("Your Score");
    this.midlet = paramChess;
  }

  public final void showScore(int paramScore, String paramName)
  {
  }
}
