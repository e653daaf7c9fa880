import javax.microedition.lcdui.Form;

public final class MainMenu extends Form
{
  private Chess midlet;
  public int screen;

  public MainMenu(Chess paramChess)
  {
    super("Global Scorecard");
    this.midlet = paramChess;
  }

  public final void show()
  {
  }
}
