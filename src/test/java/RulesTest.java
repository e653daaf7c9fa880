/*
 * Drives one shared Chess instance through Harness, setting positions from FEN strings and playing
 * moves to check the rules the game keeps: refused moves, castling, en passant, promotion, check,
 * mate, stalemate, the fifty-move and repetition draws, the clock, undo, forced moves and the
 * computer's own special moves. A refused move shows as an unchanged board and side to move, which
 * is how most asserts detect it. After each test the game goes back to the menu, and win, draw and
 * loss counters are compared with values read at the start of the test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  /**
   * Started once for the class and shared by every test, so counters such as drawStats carry over
   * from one test to the next.
   */
  static Chess chess;

  @BeforeClass
  public static void start() throws Exception
  {
    chess = Harness.start();
  }

  @After
  public void leave() throws Exception
  {
    Harness.toMenu();
  }

  static int at(ChessGameThread game, String square)
  {
    // Returns the piece code on the named square; the codes used here are 1 pawn, 4 rook and 6
    // king, positive for White, negative for Black, and 0 for an empty square.
    return game.board[Harness.square(square)];
  }

  @Test
  public void illegalMovesAreRefusedAndTheBoardTurnsToTheSideToMove() throws Exception
  {
    ChessGameThread game = Harness.position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", true, 1);
    // Three refused tries: a pawn three squares ahead, a pawn moving diagonally onto an empty
    // square, and a knight to a square it can't reach, so neither the side to move nor e2 may
    // change.
    Harness.play("e2", "e5");
    Harness.play("e2", "d3");
    Harness.play("g1", "g3");
    assertEquals(1, game.sideToMove);
    assertEquals(1, at(game, "e2"));
    Harness.play("e2", "e4");
    assertEquals(-1, game.sideToMove);
    // The board is shown flipped while Black is to move and turned back once White is to move
    // again.
    assertTrue((Boolean) Harness.get(game, "flipped"));
    Harness.play("e7", "e5");
    // Black's pawn now stands on e5, so this straight pawn move is blocked and refused, and White
    // stays to move.
    Harness.play("e4", "e5");
    assertEquals(1, game.sideToMove);
    assertFalse((Boolean) Harness.get(game, "flipped"));
  }

  @Test
  public void castlingMovesTheRookAndIsRefusedThroughCheck() throws Exception
  {
    ChessGameThread game = Harness.position("r3k2r/8/8/8/8/8/6r1/R3K2R w KQkq - 0 1", true, 1);
    // g2 rook covers g1
    Harness.play("e1", "g1");
    // The short castle was refused, so the king is still on e1; the long castle next crosses only
    // squares the g2 rook doesn't attack.
    assertEquals(6, at(game, "e1"));
    Harness.play("e1", "c1");
    assertEquals(6, at(game, "c1"));
    assertEquals(4, at(game, "d1"));
    assertEquals(0, at(game, "a1"));
    Harness.play("e8", "g8");
    assertEquals(-6, at(game, "g8"));
    assertEquals(-4, at(game, "f8"));
    // Both sides have castled, so no rights are left, and the history ends with the two castles
    // joined by its * separator.
    assertEquals(0, game.castlingRights);
    assertTrue(game.moveHistory, game.moveHistory.endsWith("O-O-O*O-O"));
  }

  @Test
  public void hintsLeaveNoCastlingOrDoubleStepBehindForTheNextMove() throws Exception
  {
    // 1: hints on; the cursor starts on the king, whose hints include castling
    ChessGameThread game = Harness.position("4k3/8/8/8/8/8/8/4K2R w K - 0 1", true, 1);
    Harness.key('1');
    Harness.play("e1", "f1");
    // The king goes one square only: the castling hint shown before must not turn e1-f1 into a
    // castle, so the h1 rook stays put.
    assertEquals(6, at(game, "f1"));
    assertEquals(4, at(game, "h1"));
    Harness.toMenu();
    // the cursor rests on the pawn, whose hints include e2-e4, then the knight moves
    ChessGameThread game2 = Harness.position("4k3/8/8/8/8/8/4P3/4K1N1 w - - 0 1", true, 1);
    Harness.key('1', '2');
    Harness.play("g1", "f3");
    // -1 means no en passant square: the pawn's double-step hint must not leave one behind after a
    // knight move.
    assertEquals(-1, game2.enPassantSquare);
  }

  @Test
  public void fiftyMovesEachWithoutCaptureOrPawnMoveDraw() throws Exception
  {
    // With the halfmove clock at 98, a1-a2 makes it 99 and play goes on; Black's king move makes
    // it 100, fifty moves by each side, and ends the game.
    ChessGameThread game = Harness.position("4k3/8/8/8/8/8/8/R3K3 w - - 98 60", true, 1);
    Harness.play("a1", "a2");
    assertFalse((Boolean) Harness.get(game, "gameOver"));
    Harness.play("e8", "d8");
    assertEquals("50 non-pawn moves with no pieces captured.", Harness.get(game, "endReason"));
  }

  @Test
  public void enPassantOnlyRightAfterTheDoubleStep() throws Exception
  {
    ChessGameThread game = Harness.position("4k3/2p5/8/3P4/8/8/8/4K3 b - - 0 1", true, 1);
    // The double step takes Black's pawn past the d5 pawn, so White may capture it on c6 at once,
    // clearing c5.
    Harness.play("c7", "c5");
    Harness.play("d5", "c6");
    assertEquals(1, at(game, "c6"));
    assertEquals(0, at(game, "c5"));
    // The same pawns, but the FEN gives no en passant square, as if the double step were not the
    // last move, so the capture is refused and White stays to move.
    game = Harness.position("4k3/8/8/2pP4/8/8/8/4K3 w - - 0 1", true, 1);
    Harness.play("d5", "c6");
    assertEquals(1, game.sideToMove);
  }

  @Test
  public void aPawnPromotesToTheChosenPiece() throws Exception
  {
    ChessGameThread game = Harness.position("4k3/P7/8/8/8/8/8/4K3 w - - 0 1", true, 1);
    Harness.play("a7", "a8");
    // The move is held until a piece is chosen, with leftLabel reading OK meanwhile.
    assertEquals("OK", game.leftLabel);
    // Queen, Rook: the second one
    Harness.key('8', -6);
    assertEquals(4, at(game, "a8"));
    // The new rook on a8 checks the e8 king along the empty eighth rank, hence the + after =R.
    assertTrue(game.moveHistory, game.moveHistory.endsWith("a8=R+"));
  }

  @Test
  public void aKingInCheckMustLeaveIt() throws Exception
  {
    ChessGameThread game = Harness.position("4k3/8/8/8/8/8/8/R3K3 w - - 0 1", true, 1);
    Harness.play("a1", "a8");
    assertTrue(game.moveHistory.endsWith("+"));
    // d8 is still on the a8 rook's rank, so the king would stay in check and the move is refused.
    Harness.play("e8", "d8");
    assertEquals(-1, game.sideToMove);
    Harness.play("e8", "e7");
    assertEquals(1, game.sideToMove);
  }

  @Test
  public void checkmateEndsTheGame() throws Exception
  {
    ChessGameThread game = Harness.position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", true, 1);
    // Fool's mate: after f3 and g4 the diagonal from h4 to e1 is open and nothing can block or
    // cover it.
    Harness.play("f2", "f3");
    Harness.play("e7", "e5");
    Harness.play("g2", "g4");
    Harness.play("d8", "h4");
    // The result 0-1 follows the mating move in the history.
    assertTrue(game.moveHistory, game.moveHistory.endsWith("Qh4 0-1"));
    assertEquals("Checkmate", Harness.get(game, "endReason"));
  }

  @Test
  public void stalemateIsADrawTheStatisticsCountOnce() throws Exception
  {
    // Read before the game starts because the shared instance may already hold draws from earlier
    // tests.
    int drawn = chess.drawStats[0][0];
    ChessGameThread game = Harness.position("7k/8/6Q1/8/8/8/8/K7 w - - 0 1", false, 1);
    // Qf7 leaves g8, g7 and h7 all attacked and Black has no other piece, so Black has no legal
    // move but isn't in check.
    Harness.play("g6", "f7");
    assertEquals("Stalemate", Harness.get(game, "endReason"));
    // The ended game adds exactly one draw.
    assertEquals(drawn + 1, chess.drawStats[0][0]);
  }

  @Test
  public void threefoldRepetitionEndsTheGameAsOneDraw() throws Exception
  {
    int drawn = chess.drawStats[0][0];
    // the computer's king can only shuffle between h8 and g8
    ChessGameThread game = Harness.position("7k/1R6/4N3/8/8/8/8/K7 w - - 0 1", false, 1);
    for (int i = 0; i < 5; i++) {
      Harness.play(i % 2 == 0 ? "b7" : "c7", i % 2 == 0 ? "c7" : "b7");
      // Waits for the computer's answer or for the end of the game, since no answer follows once
      // the game is over.
      Harness.waitFor(() -> (game.sideToMove == 1) || (Boolean) Harness.get(game, "gameOver"));
    }
    assertEquals("Board state repeated 3 times.", Harness.get(game, "endReason"));
    assertEquals(drawn + 1, chess.drawStats[0][0]);
  }

  @Test
  public void theClockRunningOutLosesTheGame() throws Exception
  {
    int lost = chess.lossStats[0][0];
    ChessGameThread game = Harness.position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", false, 1);
    game.clockMinutes = 5;
    // White's clock is set to 1, so it runs out while White is to move and without any move being
    // played.
    game.whiteClock = 1;
    Harness.waitFor(() -> (Boolean) Harness.get(game, "gameOver"));
    assertEquals("White clock expired.", Harness.get(game, "endReason"));
    assertEquals(lost + 1, chess.lossStats[0][0]);
  }

  @Test
  public void undoTakesBackTheMoveAndTheComputersAnswer() throws Exception
  {
    ChessGameThread game = Harness.position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", false, 1);
    Harness.play("e2", "e4");
    // Waiting for the computer's reply gives undo two moves to take back.
    Harness.waitFor(() -> game.sideToMove == 1);
    // MENU: Main Menu, Undo Move
    Harness.key(-7, '8', -6);
    assertEquals(1, at(game, "e2"));
    assertEquals(0, at(game, "e4"));
    // White's move and the computer's answer are both gone, leaving the undo stack empty and the
    // history blank.
    assertEquals(0, game.undoStackTop);
    assertEquals("", game.moveHistory);
  }

  @Test
  public void forceMoveMakesTheComputerAnswerAtOnce() throws Exception
  {
    ChessGameThread game = Harness.position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", false, 1);
    // Raised so the computer is still thinking after the 300 ms sleep below, as the next assert
    // requires.
    game.levelIndex = 6;
    Harness.play("e2", "e4");
    Thread.sleep(300);
    assertTrue(chess.aiPlayer.thinking);
    // MENU: Main Menu, Force Move
    Harness.key(-7, '8', -6);
    long forced = System.currentTimeMillis();
    Harness.waitFor(() -> game.sideToMove == 1);
    // Force Move must bring the answer within one second of the key presses.
    assertTrue(System.currentTimeMillis() - forced < 1000);
  }

  @Test
  public void theComputerPlaysEnPassantPromotionAndCastlingTheThreadAccepts() throws Exception
  {
    ChessGameThread game = Harness.position("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1", false, 1);
    Harness.waitFor(() -> game.sideToMove == 1);
    // The FEN gives e3 as the en passant square, and the computer is expected to take d4xe3,
    // leaving its pawn on e3 and e4 empty.
    assertEquals(game.moveHistory, -1, at(game, "e3"));
    assertEquals(0, at(game, "e4"));
    Harness.toMenu();
    // the b2 rook takes the pawn unless it promotes now
    ChessGameThread game2 = Harness.position("7k/8/8/8/8/8/pR6/7K b - - 0 1", false, 1);
    Harness.waitFor(() -> game2.sideToMove == 1);
    // -5 on a1 is the piece the pawn promoted to.
    assertEquals(-5, at(game2, "a1"));
    Harness.toMenu();
    // castling gives mate
    ChessGameThread game3 = Harness.position("r3k3/8/8/8/8/8/2P1P3/2RKR3 b q - 0 1", false, 1);
    Harness.waitFor(() -> (Boolean) Harness.get(game3, "gameOver"));
    // After O-O-O the d8 rook checks the d1 king: d2 lies on the rook's file and c1, e1, c2 and e2
    // hold White's own pieces, none of which can block or capture.
    assertEquals(-4, at(game3, "d8"));
    assertEquals("Checkmate", Harness.get(game3, "endReason"));
  }
}
