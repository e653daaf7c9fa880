import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

// The online game's client.
public final class ServerClient
{
  public long stamp;
  public String errorText = "";
  public boolean hasMore;
  public String statusText = "";
  public String newMessage = "";
  public String commandLabel = "";
  public Image bannerImage;
  public int fillColor;
  public int borderColor;
  public String bodyText = "";
  public String requestKey = "";
  public Form form;
  public boolean formReady;

  public final int send(String paramGameId, String paramGameKey, String paramCommand) { errorText = "No server."; return -1; }
  public final int post(String paramKey, String paramBody) { return -1; }
  public final String buildRequest() { return ""; }
  public final boolean hasNextInt() { return false; }
  public final int nextInt() { return 0; }
  public final boolean hasNextString() { return false; }
  public final String nextString() { return ""; }
  public final void abort() { }
  public final void close() { }
}
