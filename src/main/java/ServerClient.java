/*
 * Talks to the score and game server. post opens one HTTP POST to address()/key, sends the body as
 * UTF-8, reads the whole reply and splits it into lines kept in values. The first line decides the
 * result: 0 is success, 1 a server error, -1 no address or a transport failure. On success it may
 * carry a seven-line page, which post reads into the public fields. Callers then read the
 * remaining lines in order with nextString and nextInt, which share the next index; each post
 * discards the previous reply.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// The online game's client: one HTTP POST a request to the server named by the JAD
// attribute Chess-Server (or the system property chess.server).
// A reply is lines: "0|stamp|more" or "1|error text"; when more is 1 a page of seven
// lines follows (status, message, command, banner, fill, border, body); then one value a line.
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
  public String requestKey = "game";
  public Form form;
  public boolean formReady;
  private Vector values = new Vector();
  private int next;
  private HttpConnection connection;

  public static String address()
  {
    String str = null;
    // The JAD attribute is read only when the canvas exists; otherwise the system property is
    // used, and null means no server is configured.
    if (Chess.canvas != null) str = Chess.canvas.midlet.getAppProperty("Chess-Server");
    if (str == null) str = System.getProperty("chess.server");
    return str;
  }

  public final int send(String paramGameId, String paramGameKey, String paramCommand)
  {
    return post(this.requestKey, paramGameId + "|" + paramGameKey + "|" + paramCommand);
  }

  public final int post(String paramKey, String paramBody)
  {
    // Clears the previous reply so values hold only this one.
    close();
    this.hasMore = false;
    this.errorText = "";
    String str = address();
    if (str == null) {
      this.errorText = "No server address is set.";
      return -1;
    }
    StringBuffer localStringBuffer = new StringBuffer();
    try {
      this.connection = (HttpConnection)Connector.open(str + "/" + paramKey);
      this.connection.setRequestMethod(HttpConnection.POST);
      this.connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      byte[] arrayOfByte = paramBody.getBytes("UTF-8");
      OutputStream localOutputStream = this.connection.openOutputStream();
      localOutputStream.write(arrayOfByte);
      localOutputStream.close();
      InputStream localInputStream = this.connection.openInputStream();
      byte[] buffer = new byte[512];
      java.io.ByteArrayOutputStream localByteArrayOutputStream = new java.io.ByteArrayOutputStream();
      // Reads 512-byte chunks until read returns 0 or -1.
      for (int i; (i = localInputStream.read(buffer)) > 0; ) localByteArrayOutputStream.write(buffer, 0, i);
      localInputStream.close();
      localStringBuffer.append(new String(localByteArrayOutputStream.toByteArray(), "UTF-8"));
    } catch (Exception localException) {
      this.errorText = "Cannot reach the server.";
      abort();
      return -1;
    }
    abort();
    String reply = localStringBuffer.toString();
    // Splits on '\n'. A trailing newline adds no empty line, but a blank line in the middle
    // becomes an empty value.
    for (int i = 0, j; i < reply.length(); i = j + 1) {
      j = reply.indexOf('\n', i);
      if (j == -1) j = reply.length();
      this.values.addElement(reply.substring(i, j));
    }
    String head = this.values.isEmpty() ? "" : (String)this.values.elementAt(0);
    this.next = 1;
    // Anything not starting with "0|" returns 1; errorText gets the text after "1|" or stays
    // empty, and the reply is dropped.
    if (!head.startsWith("0|")) {
      this.errorText = head.startsWith("1|") ? head.substring(2) : "";
      close();
      return 1;
    }
    // The stamp lies between the first and second '|', e.g. "0|1234|1" gives 1234 and hasMore
    // true.
    int i = head.indexOf('|', 2);
    this.stamp = Long.parseLong(head.substring(2, i));
    this.hasMore = head.endsWith("|1");
    if (this.hasMore) {
      this.statusText = nextString();
      this.newMessage = nextString();
      this.commandLabel = nextString();
      String banner = nextString();
      try {
        // The banner line names an image resource; an empty or unloadable name leaves no image.
        this.bannerImage = banner.length() > 0 ? Image.createImage(banner) : null;
      } catch (Exception localException) {
        this.bannerImage = null;
      }
      this.fillColor = nextInt();
      this.borderColor = nextInt();
      this.bodyText = nextString();
    }
    // Values after the head and any page remain for the caller.
    return 0;
  }

  // The values of the form's text fields, one a line, for post().
  public final String buildRequest()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    for (int i = 0; (this.form != null) && (i < this.form.size()); i++) {
      if (this.form.get(i) instanceof TextField) localStringBuffer.append(((TextField)this.form.get(i)).getString()).append('\n');
    }
    return localStringBuffer.toString();
  }

  public final boolean hasNextString()
  {
    return this.next < this.values.size();
  }

  public final boolean hasNextInt()
  {
    // Tests the next value without consuming it; it is false when none is left or the value is not
    // a decimal integer.
    try {
      Integer.parseInt((String)this.values.elementAt(this.next));
      return true;
    } catch (Exception localException) {
      return false;
    }
  }

  public final String nextString()
  {
    // Returns "" when no values remain, and next does not move past the end.
    return hasNextString() ? (String)this.values.elementAt(this.next++) : "";
  }

  public final int nextInt()
  {
    // Consumes the next value; an exhausted or non-numeric value throws NumberFormatException.
    return Integer.parseInt(nextString());
  }

  // Ends the connection under way, if any.
  public final void abort()
  {
    try {
      if (this.connection != null) this.connection.close();
    } catch (Exception localException) {
    }
    this.connection = null;
  }

  // Drops the reply read.
  public final void close()
  {
    this.values.removeAllElements();
    this.next = 0;
  }
}
