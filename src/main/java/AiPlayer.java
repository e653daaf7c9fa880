/*
 * Picks a move for the side to move by copying the game's 64-square board into a 120-cell padded
 * array and running an iterative-deepening alpha-beta search, with check extensions and a
 * capture-only quiescence stage. getMove fills the shared fields board, side, castling, enPassant
 * and kings, and every later step reads and changes them in place. generate lists pseudo-legal
 * moves, and make and unmake play and take back one move. attacked drops moves that leave the
 * mover's king in check, and evaluate scores material plus simple placement terms. Moves are
 * packed into ints, so make and unmake decode them without objects.
 */
import java.util.Random;

// The computer opponent: an alpha-beta search over a 10x12 mailbox board.
// Pieces as in ChessGameThread.board: 1..6 = P,B,N,R,Q,K, negative for black.
public final class AiPlayer
{
  /**
   * Set while getMove runs; clearing it from another thread makes search stop at its next clock
   * check and ends the deepening loop.
   */
  public boolean thinking;

  /**
   * Value of the border cells; it differs from every piece code, so scans stop on it. Two border
   * rows above and below keep knight jumps of up to 21 cells from an edge square inside the array.
   */
  private static final int OFF = 7;
  private static final int MATE = 100000;
  /**
   * Indexed by piece code; the king has no material value, since losing it is scored by MATE
   * instead.
   */
  private static final int[] VALUES = { 0, 100, 330, 320, 500, 900, 0 };
  private static final int[] KNIGHT = { -21, -19, -12, -8, 8, 12, 19, 21 };
  /**
   * Also serves as the queen's eight ray directions in generate and as the ray directions in
   * attacked.
   */
  private static final int[] KING = { -11, -10, -9, -1, 1, 9, 10, 11 };
  private static final int[] DIAGONAL = { -11, -9, 9, 11 };
  private static final int[] STRAIGHT = { -10, -1, 1, 10 };
  /**
   * Search time in milliseconds for levels 1..6; level is clamped to at least 1, so index 0 is
   * never read.
   */
  private static final int[] LIMITS = { 0, 300, 700, 1500, 3000, 6000, 10000 };

  private int[] board = new int[120];
  private int side;
  private int castling;
  private int enPassant;
  /**
   * Cell of each king, white in slot 0 and black in slot 1, kept current by make and unmake so
   * check tests need no board scan.
   */
  private int[] kings = new int[2];
  private long deadline;
  private int maxDepth;
  private int nodes;
  private boolean stopped;
  /**
   * One move buffer per ply, so a deeper call never overwrites a list its caller is still looping
   * over; search stops descending at ply 63 to stay inside it.
   */
  private int[][] moveLists = new int[64][256];

  /**
   * Maps 0..63 (a8..h1) to the padded index as row+2 tens and file+1 units, so a8 becomes 21 and
   * h1 becomes 98.
   */
  private static int box(int paramSquare)
  {
    return (paramSquare / 8 + 2) * 10 + paramSquare % 8 + 1;
  }

  /**
   * Inverse of box, e.g. 98 gives (9-2)*8+8-1 = 63.
   */
  private static int square(int paramBox)
  {
    return (paramBox / 10 - 2) * 8 + paramBox % 10 - 1;
  }

  // Returns from and to (two digits each, 0 = a8 .. 63 = h1) and the promotion letter.
  public final String getMove(ChessGameThread paramGame, int paramLevel, int paramSeed)
  {
    this.thinking = true;
    // Every cell is set to OFF first, so the border rows and columns stay blocked once the 64
    // squares are copied in.
    for (int i = 0; i < 120; i++) this.board[i] = OFF;
    for (int i = 0; i < 64; i++) {
      this.board[box(i)] = paramGame.board[i];
      if (Math.abs(paramGame.board[i]) == 6) this.kings[paramGame.board[i] > 0 ? 0 : 1] = box(i);
    }
    this.side = paramGame.sideToMove;
    this.castling = paramGame.castlingRights;
    // 0 stands for no en passant target; no pawn move lands on cell 0, so it never matches.
    this.enPassant = paramGame.enPassantSquare == -1 ? 0 : box(paramGame.enPassantSquare);
    // Level 3, for example, searches at most 4 plies within 1500 ms.
    int level = Math.max(1, Math.min(6, paramLevel));
    this.maxDepth = level + 1;
    this.deadline = System.currentTimeMillis() + LIMITS[level];
    this.stopped = false;
    this.nodes = 0;
    // Seeded, so the same seed and level give the same noise for the root moves.
    Random localRandom = new Random(paramSeed);

    int[] moves = this.moveLists[0];
    int count = generate(moves, false);
    int[] scores = new int[count];
    int legal = 0;
    for (int i = 0; i < count; i++) {
      int m = make(moves[i]);
      // After make, side is the opponent, so the mover's king is kings[1] when the opponent is
      // white; the move is kept only if the opponent cannot attack that king.
      if (!attacked(this.kings[this.side > 0 ? 1 : 0], this.side)) {
        moves[legal] = moves[i];
        // Random bonus added to this move at every depth: nextInt(1+(6-level)*12) gives 0..60 at
        // level 1 and always 0 at level 6.
        scores[legal++] = localRandom.nextInt(1 + (6 - level) * 12);
      }
      unmake(moves[i], m);
    }
    // No legal move, mate or stalemate, gives an empty string.
    if (legal == 0) {
      this.thinking = false;
      return "";
    }
    int[] rootMoves = new int[legal];
    System.arraycopy(moves, 0, rootMoves, 0, legal);
    int best = rootMoves[0];
    // Each pass searches all root moves one ply deeper; the best move of the last finished pass is
    // kept.
    for (int depth = 1; depth <= this.maxDepth; depth++) {
      int alpha = -MATE - 1;
      int bestAt = -1;
      for (int i = 0; i < legal; i++) {
        int m = make(rootMoves[i]);
        // Negamax with the noise folded in: the root needs -child+noise > alpha, so the child's
        // beta is noise-alpha, while its lower bound stays fully open.
        int score = -search(depth - 1, -MATE - 1, scores[i] - alpha, 1) + scores[i];
        unmake(rootMoves[i], m);
        // From depth 2 on, a pass cut short by the time limit is discarded. The first pass runs to
        // its end even when stopped, because search then returns 0, so it still picks a move.
        if (this.stopped && (depth > 1)) break;
        if (score > alpha) {
          alpha = score;
          bestAt = i;
        }
      }
      if (this.stopped && (depth > 1)) break;
      best = rootMoves[bestAt];
      // search the best move first next time
      rootMoves[bestAt] = rootMoves[0];
      rootMoves[0] = best;
      // The noise values are swapped with the moves so each bonus stays with its move.
      int s = scores[bestAt];
      scores[bestAt] = scores[0];
      scores[0] = s;
      // Deepening stops once a forced mate is found (a score within 100 of MATE) or thinking was
      // cleared.
      if ((alpha > MATE - 100) || !this.thinking) break;
    }
    this.thinking = false;
    // Decodes bits 0-6 (from), 7-13 (to) and 14-16 (promotion); e.g. e2-e4 is cells 85 and 65,
    // squares 52 and 36, giving "5236".
    int from = square(best & 0x7F);
    int to = square((best >> 7) & 0x7F);
    int promote = (best >> 14) & 7;
    // A queen promotion, code 5, appends "PBNRQK".charAt(4), which is 'Q'.
    return (from < 10 ? "0" : "") + from + (to < 10 ? "0" : "") + to + (promote != 0 ? "" + "PBNRQK".charAt(promote - 1) : "");
  }

  /**
   * Negamax alpha-beta returning the score for the side to move; on a cutoff it returns the score
   * that reached beta. Depth at or below 0 switches to quiescence.
   */
  private int search(int paramDepth, int paramAlpha, int paramBeta, int paramPly)
  {
    // The clock is read only once every 1024 nodes; once stopped, every call returns 0 and the
    // caller discards the pass.
    if ((++this.nodes & 0x3FF) == 0) {
      if ((System.currentTimeMillis() > this.deadline) || !this.thinking) this.stopped = true;
    }
    if (this.stopped) return 0;
    boolean check = attacked(this.kings[this.side > 0 ? 0 : 1], -this.side);
    // In check, depth grows by one, only below ply 40, so chains of checks cannot push the tree to
    // the ply cap.
    if (check && (paramDepth > 0) && (paramPly < 40)) paramDepth++;
    boolean quiet = paramDepth <= 0;
    // Stand pat: in quiescence the side may decline every capture, so the static score is a lower
    // bound.
    if (quiet) {
      int stand = evaluate();
      if (stand >= paramBeta) return stand;
      if (stand > paramAlpha) paramAlpha = stand;
    }
    // Ply 63 uses the last row of moveLists, so lines this deep are only evaluated.
    if (paramPly >= 63) return evaluate();
    int[] moves = this.moveLists[paramPly];
    int count = generate(moves, quiet);
    boolean any = false;
    for (int i = 0; i < count; i++) {
      int m = make(moves[i]);
      // Same legality test as at the root: the mover's king must not be attacked after the move.
      if (!attacked(this.kings[this.side > 0 ? 1 : 0], this.side)) {
        any = true;
        int score = -search(paramDepth - 1, -paramBeta, -paramAlpha, paramPly + 1);
        unmake(moves[i], m);
        if (score >= paramBeta) return score;
        if (score > paramAlpha) paramAlpha = score;
      } else {
        unmake(moves[i], m);
      }
    }
    // With no legal move at full depth, being in check is mate, scored -MATE+ply so quicker mates
    // rank higher; otherwise it is stalemate, scored 0. Quiescence nodes only saw captures, so no
    // result is drawn there.
    if (!any && !quiet) return check ? -MATE + paramPly : 0;
    return paramAlpha;
  }

  /**
   * Sums white minus black and multiplies by side, so the score is from the view of the side to
   * move.
   */
  private int evaluate()
  {
    int score = 0;
    for (int i = 21; i < 99; i++) {
      int p = this.board[i];
      if ((p == 0) || (p == OFF)) continue;
      int a = Math.abs(p);
      int file = i % 10 - 1;
      // rank counts from the piece's own back rank: a white piece on row 9 and a black piece on
      // row 2 both have rank 0.
      int rank = p > 0 ? 9 - i / 10 : i / 10 - 2;
      int v = VALUES[a];
      // Pawns gain 2*rank*rank, e.g. 50 at rank 5, minus 10 on the a- or h-file. Bishops and
      // knights get 12 minus 4 per step from the centre by file and row, so d5 gives 12 and a
      // corner -12, and lose 10 on their back rank. Kings get 20 on the back rank on files a-c or
      // g-h, and lose 10 per rank when off it.
      if (a == 1) v += rank * rank * 2 - ((file == 0) || (file == 7) ? 10 : 0);
      else if ((a == 2) || (a == 3)) v += 12 - 4 * (Math.abs(2 * file - 7) / 2 + Math.abs(2 * (i / 10 - 2) - 7) / 2) + (rank == 0 ? -10 : 0);
      else if (a == 6) v += rank == 0 ? ((file <= 2) || (file >= 6) ? 20 : 0) : -10 * rank;
      score += p > 0 ? v : -v;
    }
    return score * this.side;
  }

  /**
   * Packs a move: from in bits 0-6, to in 7-13, promotion piece in 14-16, flags in 17-18 (1 double
   * pawn step, 2 en passant, 3 castling), sort key from bit 20. The key is 8*victim-attacker for
   * captures and 0 otherwise, e.g. pawn takes queen is 39 and queen takes pawn is 3.
   */
  private int add(int[] paramMoves, int paramCount, int paramFrom, int paramTo, int paramFlags)
  {
    int p = Math.abs(this.board[paramFrom]);
    int order = this.board[paramTo] == 0 ? 0 : 8 * Math.abs(this.board[paramTo]) - p;
    int rank = paramTo / 10;
    // A pawn reaching row 2 or 9 yields four moves, queen down to bishop, each key raised by the
    // piece code.
    if ((p == 1) && ((rank == 2) || (rank == 9))) {
      for (int promote = 5; promote >= 2; promote--) paramMoves[paramCount++] = paramFrom | (paramTo << 7) | (promote << 14) | (paramFlags << 17) | ((order + promote) << 20);
      return paramCount;
    }
    paramMoves[paramCount++] = paramFrom | (paramTo << 7) | (paramFlags << 17) | (order << 20);
    return paramCount;
  }

  // Pseudo-legal moves of the side to move, captures first; only captures and promotions when paramCaptures.
  private int generate(int[] paramMoves, boolean paramCaptures)
  {
    int count = 0;
    for (int from = 21; from < 99; from++) {
      int p = this.board[from];
      // Skips border cells, empty cells and enemy pieces; p*side is positive only for the mover's
      // pieces.
      if ((p == OFF) || (p * this.side <= 0)) continue;
      int a = Math.abs(p);
      if (a == 1) {
        // White pawns move toward lower cells (-10) and black pawns toward higher ones.
        int step = -10 * this.side;
        int rank = from / 10;
        // step/10 is -side, so in capture mode a quiet push is still kept when it lands on a
        // promotion row.
        if ((this.board[from + step] == 0) && (!paramCaptures || (rank + step / 10 == 2) || (rank + step / 10 == 9))) {
          count = add(paramMoves, count, from, from + step, 0);
          // The double step needs the start row (8 for white, 3 for black) and both cells empty;
          // flag 1 makes make set the en passant cell.
          if ((!paramCaptures) && ((rank == (this.side > 0 ? 8 : 3))) && (this.board[from + 2 * step] == 0)) count = add(paramMoves, count, from, from + 2 * step, 1);
        }
        for (int d = -1; d <= 1; d += 2) {
          int to = from + step + d;
          int q = this.board[to];
          // A diagonal step onto an enemy piece is a capture; onto the empty en passant cell it
          // gets flag 2. Both are generated in either mode.
          if ((q != OFF) && (q * this.side < 0)) count = add(paramMoves, count, from, to, 0);
          else if ((to == this.enPassant) && (q == 0)) count = add(paramMoves, count, from, to, 2);
        }
      } else if ((a == 3) || (a == 6)) {
        int[] offsets = a == 3 ? KNIGHT : KING;
        for (int i = 0; i < 8; i++) {
          int to = from + offsets[i];
          int q = this.board[to];
          // q*side <= 0 admits empty or enemy cells, and capture mode requires an occupied one.
          if ((q != OFF) && (q * this.side <= 0) && (!paramCaptures || (q != 0))) count = add(paramMoves, count, from, to, 0);
        }
        if ((a == 6) && !paramCaptures) count = castles(paramMoves, count, from);
      } else {
        // Only a bishop, rook or queen reaches here; the queen uses all eight KING offsets as
        // rays.
        int[] directions = a == 2 ? DIAGONAL : a == 4 ? STRAIGHT : KING;
        for (int i = 0; i < directions.length; i++) {
          for (int to = from + directions[i]; ; to += directions[i]) {
            int q = this.board[to];
            // A ray ends at the border, at an own piece, or just after its first capture.
            if ((q == OFF) || (q * this.side > 0)) break;
            if (!paramCaptures || (q != 0)) count = add(paramMoves, count, from, to, 0);
            if (q != 0) break;
          }
        }
      }
    }
    // captures first, the most valuable victim by the least valuable attacker
    for (int i = 1; i < count; i++) {
      int m = paramMoves[i];
      int j = i;
      // Insertion sort, descending by the key from bit 20 up; equal keys keep their generation
      // order.
      for (; (j > 0) && ((paramMoves[j - 1] >>> 20) < (m >>> 20)); j--) paramMoves[j] = paramMoves[j - 1];
      paramMoves[j] = m;
    }
    return count;
  }

  /**
   * Adds castling for a king on e1 (95) or e8 (25). rights gives the mover two bits: bit 0 king
   * side and bit 1 queen side; black's are bits 2-3 of castling. The king must not be in check,
   * the cells between must be empty and the rook must be in its corner. Only the square the king
   * passes is tested here; the landing square is covered by the legality test after make.
   */
  private int castles(int[] paramMoves, int paramCount, int paramFrom)
  {
    int home = this.side > 0 ? 95 : 25;
    int rights = this.side > 0 ? this.castling : this.castling >> 2;
    if ((paramFrom != home) || attacked(home, -this.side)) return paramCount;
    if (((rights & 1) != 0) && (this.board[home + 1] == 0) && (this.board[home + 2] == 0) && (this.board[home + 3] == 4 * this.side)
        && !attacked(home + 1, -this.side)) paramCount = add(paramMoves, paramCount, home, home + 2, 3);
    if (((rights & 2) != 0) && (this.board[home - 1] == 0) && (this.board[home - 2] == 0) && (this.board[home - 3] == 0) && (this.board[home - 4] == 4 * this.side)
        && !attacked(home - 1, -this.side)) paramCount = add(paramMoves, paramCount, home, home - 2, 3);
    return paramCount;
  }

  // Is paramSquare attacked by paramBy (1 white, -1 black)?
  private boolean attacked(int paramSquare, int paramBy)
  {
    // A pawn attacking this square stands one row further (+10*paramBy) on an adjacent file; code
    // 1*paramBy is that side's pawn.
    int pawn = paramSquare + 10 * paramBy;
    if ((this.board[pawn - 1] == paramBy) || (this.board[pawn + 1] == paramBy)) return true;
    for (int i = 0; i < 8; i++) {
      if (this.board[paramSquare + KNIGHT[i]] == 3 * paramBy) return true;
      if (this.board[paramSquare + KING[i]] == 6 * paramBy) return true;
      // Orthogonal offsets (±1, ±10) can hold a rook and diagonal ones a bishop; queens match
      // both.
      int slider = (Math.abs(KING[i]) % 10 == 0) || (Math.abs(KING[i]) == 1) ? 4 : 2;
      for (int to = paramSquare + KING[i]; ; to += KING[i]) {
        int q = this.board[to];
        // Empty cells continue the ray; the first occupied cell, border included, ends it.
        if (q == 0) continue;
        if ((q == slider * paramBy) || (q == 5 * paramBy)) return true;
        break;
      }
    }
    return false;
  }

  // Plays a move; returns what unmake needs: the captured piece, castling rights and en passant square.
  private int make(int paramMove)
  {
    int from = paramMove & 0x7F;
    int to = (paramMove >> 7) & 0x7F;
    int promote = (paramMove >> 14) & 7;
    int flags = (paramMove >> 17) & 3;
    int captured = this.board[to];
    // Undo word: captured piece plus 8 in bits 0-3 (codes -6..6 become 2..14), castling rights in
    // bits 4-7, and the en passant cell from bit 8.
    int undo = (captured + 8) | (this.castling << 4) | (this.enPassant << 8);
    int p = this.board[from];
    // A promotion writes the new piece in the mover's colour instead of the pawn.
    this.board[to] = promote != 0 ? promote * this.side : p;
    this.board[from] = 0;
    this.enPassant = 0;
    // A double step makes the skipped cell the en passant target, e.g. 85 to 65 sets 75. Flag 2
    // removes the pawn one row behind the target cell.
    if (flags == 1) this.enPassant = (from + to) / 2;
    else if (flags == 2) this.board[to + 10 * this.side] = 0;
    else if (flags == 3) {
      // The rook starts 3 cells to the right (king side) or 4 to the left, and lands on the cell
      // the king passed.
      int rook = to > from ? from + 3 : from - 4;
      this.board[(from + to) / 2] = this.board[rook];
      this.board[rook] = 0;
    }
    if (Math.abs(p) == 6) this.kings[this.side > 0 ? 0 : 1] = to;
    // Moving from, or capturing on, a king or rook home cell clears the rights tied to it.
    this.castling &= rightsKept(from) & rightsKept(to);
    this.side = -this.side;
    return undo;
  }

  /**
   * Mask of the castling bits that survive a move touching this cell. e1 clears both white bits,
   * while h1 and a1 clear one each; e8, h8 and a8 do the same for bits 2-3. Any other cell keeps
   * all four bits.
   */
  private static int rightsKept(int paramSquare)
  {
    switch (paramSquare) {
    case 95: return ~3;
    case 98: return ~1;
    case 91: return ~2;
    case 25: return ~12;
    case 28: return ~4;
    case 21: return ~8;
    }
    return 15;
  }

  private void unmake(int paramMove, int paramUndo)
  {
    // Side is flipped back first, so it is again the mover when the restored pieces are coloured.
    this.side = -this.side;
    int from = paramMove & 0x7F;
    int to = (paramMove >> 7) & 0x7F;
    int promote = (paramMove >> 14) & 7;
    int flags = (paramMove >> 17) & 3;
    // A promoted piece turns back into a pawn of the mover's colour.
    int p = promote != 0 ? this.side : this.board[to];
    this.board[from] = p;
    this.board[to] = (paramUndo & 0xF) - 8;
    this.castling = (paramUndo >> 4) & 0xF;
    this.enPassant = paramUndo >> 8;
    // For en passant the target cell was empty, so the captured pawn of the other colour is put
    // back one row behind it.
    if (flags == 2) this.board[to + 10 * this.side] = -this.side;
    else if (flags == 3) {
      int rook = to > from ? from + 3 : from - 4;
      this.board[rook] = this.board[(from + to) / 2];
      this.board[(from + to) / 2] = 0;
    }
    if (Math.abs(p) == 6) this.kings[this.side > 0 ? 0 : 1] = from;
  }
}
