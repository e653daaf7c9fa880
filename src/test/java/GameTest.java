import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest
{
  @Test
  public void aGameAgainstTheComputerIsPlayedWithKeysAndItsResultCounted() throws Exception
  {
    Chess chess = Harness.start();
    // Options (fourth item): colour from Random to White, back saves; then New Game
    Harness.key('8', '8', '8', '5', '8', '5', -7);
    assertEquals(1, chess.playerColour);
    // Back left the cursor on Options, row 3 with no saved game, so three ups reach New Game.
    Harness.key('2', '2', '2', '5');
    ChessGameThread game = Harness.inGame();
    assertEquals(1, game.humanSide);
    Harness.play("e2", "e4");
    assertEquals(1, game.board[Harness.square("e4")]);
    // the computer answers
    Harness.waitFor(() -> game.sideToMove == 1);
    assertTrue(game.moveHistory, game.moveHistory.startsWith("*1.*e4*"));
    // MENU: Main Menu, Undo Move, Resign Game; then YES
    Harness.key(-7, '8', '8', -6, -6);
    Harness.waitFor(() -> chess.gameCanvas.screenState == 0);
    assertEquals(1, chess.lossStats[0][0]);
    assertFalse(chess.gameSaved);
  }
}
