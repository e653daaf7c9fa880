/*
 * Checks what the game keeps between sessions, using one Chess instance shared by the class: a
 * two-player game, a resumed unfinished game, resuming when the record store holds no game, and
 * options and statistics saved and loaded. Menu items are reached by key presses, so each test
 * sets gameSaved or allows for it, because a saved game adds Resume Game as the first item and
 * moves the others down by one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest
{
  static Chess chess;

  @BeforeClass
  public static void start() throws Exception
  {
    chess = Harness.start();
  }

  static String firstItem() throws Exception
  {
    return ((String[]) Harness.get(chess.menuThread, "items"))[0];
  }

  @Test
  public void twoPlayersMoveBothSidesWithoutUndoOrForceMove() throws Exception
  {
    chess.gameSaved = false;
    chess.menuThread.restart(true);
    // With no saved game, one step down selects the second item, which starts a game with both
    // sides played locally.
    Harness.key('8', '5');
    ChessGameThread game = Harness.inGame();
    assertTrue(game.localGame);
    Harness.play("e2", "e4");
    Harness.play("e7", "e5");
    Harness.play("g1", "f3");
    assertEquals(-1, game.sideToMove);
    assertEquals(-1, game.board[Harness.square("e5")]);
    Harness.key(-7);
    // The two-player game's menu offers only Main Menu and Resign Game, with no Undo or Force
    // Move.
    assertEquals("Main   Menu|Resign Game", Harness.get(game, "menuText"));
    Harness.key(-7);
    Harness.toMenu();
  }

  @Test
  public void anUnfinishedGameIsResumedWhereItWasWithUndo() throws Exception
  {
    chess.playerColour = 1;
    // Fixed so the new game has the player on White against the computer, with a known clock
    // setting.
    chess.clockIndex = 2;
    chess.gameSaved = false;
    chess.menuThread.restart(true);
    Harness.key('5');
    ChessGameThread game = Harness.inGame();
    Harness.play("e2", "e4");
    Harness.waitFor(() -> game.sideToMove == 1);
    Harness.play("d2", "d4");
    Harness.waitFor(() -> game.sideToMove == 1);
    int[] board = game.board.clone();
    String history = game.moveHistory;
    int undo = game.undoStackTop;
    // A clock value the resumed game must bring back.
    game.whiteClock = 123;
    Harness.toMenu();
    // Leaving the game marks it saved and puts Resume Game first in the menu.
    assertTrue(chess.gameSaved);
    assertEquals("Resume Game", firstItem());
    // The in-memory game is wiped so the asserts below can pass only if resuming restores these
    // fields.
    Arrays.fill(game.board, 0);
    game.moveHistory = "";
    game.undoStackTop = 0;
    game.humanSide = 0;
    Harness.key('5');
    Harness.inGame();
    assertArrayEquals(board, game.board);
    assertEquals(history, game.moveHistory);
    assertEquals(undo, game.undoStackTop);
    assertEquals(1, game.humanSide);
    assertEquals(1, game.sideToMove);
    assertEquals(123, game.whiteClock);
    // MENU: Main Menu, Undo Move
    Harness.key(-7, '8', -6);
    // Undo works on the restored stack: d2-d4 and the computer's answer are taken back while e2-e4
    // stays.
    assertEquals(1, game.board[Harness.square("d2")]);
    assertEquals(1, game.board[Harness.square("e4")]);
    Harness.toMenu();
  }

  @Test
  public void aStoreWithNoGameResumesTheOpeningPosition() throws Exception
  {
    // With the store deleted but gameSaved still true, the menu keeps Resume Game, and resuming
    // falls back to the opening position.
    RecordStore.deleteRecordStore("ChessGame");
    chess.gameSaved = true;
    chess.menuThread.restart(true);
    assertEquals("Resume Game", firstItem());
    Harness.key('5');
    ChessGameThread game = Harness.inGame();
    assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", game.fen);
    // Index 0 is a8, so -4 there is Black's a8 rook.
    assertEquals(-4, game.board[0]);
    assertEquals("", game.moveHistory);
    Harness.toMenu();
  }

  @Test
  public void optionsAndStatisticsAreKeptAcrossRuns() throws Exception
  {
    chess.menuThread.restart(true);
    chess.winStats[2][0] = 7;
    // Options is one item lower when Resume Game is listed.
    int options = chess.gameSaved ? 4 : 3;
    for (int i = 0; i < options; i++) Harness.key('8');
    // level to Intermediate, sound off, back saves them
    Harness.key('5', '5', '8', '8', '8', '5', -7);
    assertEquals(1, chess.difficulty);
    assertFalse(chess.soundEnabled);
    chess.difficulty = 0;
    chess.soundEnabled = true;
    chess.winStats[2][0] = 0;
    // Flipped so that loadSettings has to set the flag from storage instead of leaving it.
    chess.gameSaved = !chess.gameSaved;
    assertTrue(chess.loadSettings());
    assertEquals(1, chess.difficulty);
    assertFalse(chess.soundEnabled);
    assertEquals(7, chess.winStats[2][0]);
    assertEquals(options == 4, chess.gameSaved);
  }
}
