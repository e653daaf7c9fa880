/*
 * Starts the MIDlet while a second thread repaints the canvas every 20 ms until its screenState
 * reaches 333, recording the most threads named Timer- seen at once; java.util.Timer gives its
 * threads such names. The test then checks that no more than two timers ran together during the
 * splash and logo, that the state stays at 333, and that choosing Exit leaves the game canvas
 * without a timer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  static int timers()
  {
    int count = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Timer-")) count++;
    return count;
  }

  @Test
  public void splashLeadsToTheMainMenuAndExitEndsTheMidlet() throws Exception
  {
    // the screen is repainted all through the splash and the logo
    int[] most = new int[1];
    Thread painter = new Thread(() -> {
      while ((Chess.canvas == null) || (Chess.canvas.screenState != 333)) {
        if (Chess.canvas != null) Chess.canvas.repaint();
        most[0] = Math.max(most[0], timers());
        try { Thread.sleep(20); } catch (InterruptedException e) { }
      }
    });
    painter.start();
    Chess chess = Harness.start();
    painter.join();
    assertTrue("timers at once: " + most[0], most[0] <= 2);
    Thread.sleep(3000);
    assertEquals(333, Chess.canvas.screenState);
    assertEquals(0, chess.gameCanvas.screenState);
    // up from the first item wraps to Exit
    Harness.key('2', -6);
    assertNull(chess.gameCanvas.timer);
  }
}
