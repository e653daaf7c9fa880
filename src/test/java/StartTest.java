import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void splashLeadsToTheMainMenuAndExitEndsTheMidlet() throws Exception
  {
    Chess chess = Harness.start();
    assertEquals(333, Chess.canvas.screenState);
    assertEquals(0, chess.gameCanvas.screenState);
    // up from the first item wraps to Exit
    Harness.key('2', -6);
    assertNull(chess.gameCanvas.timer);
  }
}
