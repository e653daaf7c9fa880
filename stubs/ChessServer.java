// STAND-IN: a plain stand-in for the chess game server and the score server, which can't be had.
// It keeps everything in memory and speaks ServerClient's protocol over HTTP on this machine:
//   java stubs/ChessServer.java PORT
// POST /game   "gameId|key|0|" join, "gameId|key|2|from|to|promotion|seconds|request|stamp|im~" move and poll,
//              "gameId|key|4|" leave; POST /score "name|email|country|score|gameId|handsetId|version";
// POST /scores lists the scores, best first.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChessServer
{
  static final Map<String, Game> games = new HashMap<>();
  static final Map<String, int[]> stats = new HashMap<>();
  static final List<String[]> scores = new ArrayList<>();
  static int stamp;

  static class Game
  {
    String id;
    String[] keys = new String[2];
    boolean[] welcomed = new boolean[2];
    char[] board = "rnbqkbnrpppppppp................................PPPPPPPPRNBQKBNR".toCharArray();
    int side;
    String castling = "KQkq";
    int enPassant = -1, halfmoves, fullmoves = 1, lastFrom = -1, lastTo = -1;
    String history = "";
    long moveStart = System.currentTimeMillis();
    int[] used = new int[2];
    int[] pending = new int[2];
    String[] info = { "", "" };
    List<List<String>> inbox = List.of(new ArrayList<>(), new ArrayList<>());
    int drawOffer = -1, cancelOffer = -1;
    boolean over;
  }

  public static void main(String[] args) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", ChessServer::handle);
    server.start();
    System.out.println("chess stand-in server on 127.0.0.1:" + args[0]);
  }

  static synchronized void handle(HttpExchange exchange) throws IOException
  {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String reply;
    try {
      String path = exchange.getRequestURI().getPath();
      reply = path.equals("/game") ? game(body.split("\\|", -1)) : path.equals("/score") ? score(body.split("\\|", -1))
        : path.equals("/scores") ? scores() : "1|Unknown request.";
    } catch (RuntimeException e) {
      reply = "1|Bad request.";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  static String game(String[] f)
  {
    Game g = games.computeIfAbsent(f[0], id -> new Game());
    g.id = f[0];
    int seat = f[1].equals(g.keys[0]) ? 0 : f[1].equals(g.keys[1]) ? 1 : -1;
    if (seat == -1) {
      if (!f[2].equals("0")) return "1|You have not joined this game.";
      seat = g.keys[0] == null ? 0 : g.keys[1] == null ? 1 : -1;
      if (seat == -1) return "1|This game has two players already.";
      g.keys[seat] = f[1];
    }
    int other = 1 - seat;
    if (f[2].equals("2")) {
      int from = Integer.parseInt(f[3]), to = Integer.parseInt(f[4]);
      if ((from >= 0) && (seat == g.side) && !g.over && (g.keys[other] != null)) {
        g.used[seat] += Integer.parseInt(f[6]);
        move(g, from, to, f[5].charAt(0));
      }
      request(g, seat, Integer.parseInt(f[7]));
      String im = f.length > 9 ? f[9] : "";
      if (im.endsWith("~")) im = im.substring(0, im.length() - 1);
      if (im.length() > 0) for (List<String> box : g.inbox) { box.add(f[1]); box.add(im); }
    }
    StringBuilder r = new StringBuilder("0|" + (++stamp) + "|" + (g.welcomed[seat] ? "0" : "1") + "\n");
    if (!g.welcomed[seat]) {
      g.welcomed[seat] = true;
      r.append(f[1]).append("\n\n\n\n16777215\n0\n`Welcome, " + f[1] + "|You play " + (seat == 0 ? "White" : "Black")
        + " in game " + g.id + ".||Press BACK to go to the board.\n");
    }
    String opponent = g.keys[other] == null ? "?" : g.keys[other];
    line(r, 1000, g.used[0], g.used[1], (int) ((System.currentTimeMillis() - g.moveStart) / 1000), 1, seat == 0 ? 1 : -1, 0,
      g.pending[seat], g.lastFrom, g.lastTo);
    for (int s = 0; s < 2; s++) for (int v : stats.getOrDefault(String.valueOf(g.keys[s]), new int[5])) line(r, v);
    r.append(fen(g)).append('\n').append(g.history).append("\n\n").append(g.info[seat]).append('\n').append(opponent).append("\n\n");
    List<String> box = g.inbox.get(seat);
    line(r, box.size() / 2);
    for (String s : box) r.append(s).append('\n');
    box.clear();
    g.pending[seat] = 0;
    g.info[seat] = "";
    return r.toString();
  }

  static void line(StringBuilder r, int... values)
  {
    for (int v : values) r.append(v).append('\n');
  }

  // Resign (1), cancel (2 offer or agree, 3 refuse), draw (7 offer or agree, 8 refuse).
  static void request(Game g, int seat, int code)
  {
    int other = 1 - seat;
    if (code == 0 || g.over) return;
    if (code == 1) end(g, seat == 0 ? 5 : 4, (seat == 0 ? "White" : "Black") + " resigned.");
    else if ((code == 2) && (g.cancelOffer == other)) end(g, 9, "Game cancelled by agreement.");
    else if ((code == 7) && (g.drawOffer == other)) end(g, 6, "Drawn by agreement.");
    else if ((code == 2) || (code == 7)) {
      if (code == 2) g.cancelOffer = seat; else g.drawOffer = seat;
      tell(g, other, code == 2 ? 7 : 12, code == 2 ? "Your opponent asks to cancel this game. Agree?" : "Your opponent offers a draw. Accept?");
    } else if ((code == 3) || (code == 8)) {
      if (code == 3) g.cancelOffer = -1; else g.drawOffer = -1;
      tell(g, other, code == 3 ? 13 : 8, code == 3 ? "Your opponent refused to cancel the game." : "Your opponent refused the draw.");
    } else {
      tell(g, seat, 16, "This server does not offer that.");
    }
  }

  static void tell(Game g, int seat, int code, String text)
  {
    g.pending[seat] = code;
    g.info[seat] = text;
  }

  // 4 White won, 5 Black won, 6 drawn, 9 cancelled; the statistics are won, lost, drawn, cancelled, abandoned.
  static void end(Game g, int result, String reason)
  {
    g.over = true;
    for (int s = 0; s < 2; s++) {
      tell(g, s, result, reason);
      int[] st = stats.computeIfAbsent(g.keys[s], k -> new int[5]);
      st[result == 6 ? 2 : result == 9 ? 3 : (result == 4) == (s == 0) ? 0 : 1]++;
    }
  }

  // Applies a move the client has checked, with castling, en passant and promotion.
  static void move(Game g, int from, int to, char promotion)
  {
    char p = g.board[from], captured = g.board[to];
    boolean white = Character.isUpperCase(p);
    char kind = Character.toLowerCase(p);
    String name = square(from) + (captured != '.' ? "x" : "-") + square(to);
    if ((kind == 'p') && (from % 8 != to % 8) && (captured == '.')) {
      g.board[to + (white ? 8 : -8)] = '.';
      name = square(from) + "x" + square(to);
    }
    if ((kind == 'k') && (Math.abs(from - to) == 2)) {
      int rook = to > from ? from + 3 : from - 4;
      g.board[(from + to) / 2] = g.board[rook];
      g.board[rook] = '.';
      name = to > from ? "O-O" : "O-O-O";
    }
    g.board[to] = "QRBN".indexOf(promotion) >= 0 ? (white ? promotion : Character.toLowerCase(promotion)) : p;
    g.board[from] = '.';
    if (g.board[to] != p) name += "=" + promotion;
    g.enPassant = (kind == 'p') && (Math.abs(from - to) == 16) ? (from + to) / 2 : -1;
    for (int sq : new int[] { from, to }) {
      String lost = sq == 60 ? "KQ" : sq == 63 ? "K" : sq == 56 ? "Q" : sq == 4 ? "kq" : sq == 7 ? "k" : sq == 0 ? "q" : "";
      for (char c : lost.toCharArray()) g.castling = g.castling.replace(String.valueOf(c), "");
    }
    g.halfmoves = (kind == 'p') || (captured != '.') ? 0 : g.halfmoves + 1;
    g.history += white ? "*" + g.fullmoves + ".*" + name : "*" + name;
    if (!white) g.fullmoves++;
    g.side = 1 - g.side;
    g.lastFrom = from;
    g.lastTo = to;
    g.moveStart = System.currentTimeMillis();
    g.drawOffer = -1;
  }

  static String square(int sq)
  {
    return "" + "abcdefgh".charAt(sq % 8) + (8 - sq / 8);
  }

  static String fen(Game g)
  {
    StringBuilder s = new StringBuilder();
    for (int rank = 0; rank < 8; rank++) {
      int blanks = 0;
      for (int file = 0; file < 8; file++) {
        char c = g.board[rank * 8 + file];
        if (c == '.') { blanks++; continue; }
        if (blanks > 0) s.append(blanks);
        blanks = 0;
        s.append(c);
      }
      if (blanks > 0) s.append(blanks);
      if (rank < 7) s.append('/');
    }
    return s + (g.side == 0 ? " w " : " b ") + (g.castling.isEmpty() ? "-" : g.castling) + " "
      + (g.enPassant < 0 ? "-" : square(g.enPassant)) + " " + g.halfmoves + " " + g.fullmoves;
  }

  // Takes a score; answers the player's place and how many scores there are.
  static String score(String[] f)
  {
    if (f[0].isEmpty() || f[3].isEmpty()) return "1|A score needs a name.";
    Integer.parseInt(f[3]);
    scores.add(f);
    scores.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
    return "0|" + (++stamp) + "|0\n" + (scores.indexOf(f) + 1) + "\n" + scores.size() + "\n";
  }

  static String scores()
  {
    StringBuilder r = new StringBuilder("0|" + (++stamp) + "|0\n" + scores.size() + "\n");
    for (String[] s : scores) r.append(s[0]).append('\n').append(s[3]).append('\n');
    return r.toString();
  }
}
