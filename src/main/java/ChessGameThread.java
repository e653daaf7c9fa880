/*
 * Runs one chess game on a canvas and, for AI and online games, as a background thread that makes
 * AI moves or talks to a game server through session. The board is 64 signed ints (positive white,
 * negative black, magnitude 1 to 6 in "PBNRQK" order). Moves are checked by validateMove and
 * applied by tryMove, which also keeps castling rights, en passant, clocks, repetition history, an
 * undo stack and a '*'-separated move history. startGame resets all fields and starts run. Key
 * handlers called from the canvas change the labels, menus and pendingAction, and updateDisplay,
 * called from outside each frame, repaints only dirty squares plus overlays. Three polled flags
 * (boardLocked, frameLocked, busy) order access between the run thread and the display path.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ChessGameThread extends Thread {
    /**
     * The soft-key handlers compare these strings with "OK", "YES", "VIEW", "MENU", "CANCEL",
     * "BACK" and "NO" to pick an action, so the text shown also decides what the key does; an
     * empty label does nothing.
     */
    public String leftLabel = "VIEW";
    public String rightLabel = "MENU";
    /**
     * Indexed by levelIndex - 1, where levelIndex is chess.difficulty + 1, so difficulty 0 names
     * the first entry; the chosen name is used as opponentName for AI and online games until a
     * server reply replaces it.
     */
    public String skillLevels[] = {"Beginner", "Intermediate", "Expert", "Master", "International Master", "Grandmaster"};
    private Chess chess;
    private GameCanvas canvas;
    private int screenWidth;
    private int screenHeight;
    private Graphics graphics;
    public boolean online = false;
    private boolean repaintNeeded = false;
    /**
     * Set by startGame. While it is true the key handlers ignore input and updateDisplay keeps
     * flushing and hiding the canvas, clearing the flag and restoring the labels once
     * canvas.visible turns false.
     */
    private boolean exiting = false;
    /**
     * Taken by acquireFrameLock around drawing and released by plain assignment; updateDisplay
     * clears it at its end whether or not it took it.
     */
    private boolean frameLocked = false;
    private Image boardImage = null, piecesImage = null;
    private Image statusImage = null, barImage = null, titleImage = null;
    /**
     * When true, direction and select keys move the cursor and pick pieces; both soft-key handlers
     * stop the title music when it is true and play it when it is false.
     */
    private boolean boardActive;
    /**
     * Result of the last session send or post, 0 for success. Any other value makes drawing show
     * an alert instead of the board and makes the main menu leave the game at once.
     */
    private int networkResult;
    public String statusMessage = "";
    private int dotAnimCounter = 0;
    /**
     * Game phase as this class uses it: 0 after teardown, 1 waiting for run to join, 2 while
     * joining, 3 playing, 4 after a failed reply, 5 asking to leave, 6 disconnecting, 7 showing a
     * server dialog.
     */
    private int state;
    private String gameId, gameKey;
    private int squareSize, boardX, boardY, boardPixels;
    private int pieceWidth, pieceHeight, pieceOffsetX, pieceOffsetY;
    private int cellImageWidth, cellImageHeight, cellOffsetX, cellOffsetY;
    /**
     * Both are screen indices, so board lookups use 63 - index when flipped; selectedSquare is -1
     * while no piece is picked.
     */
    private int cursorSquare, selectedSquare;
    /**
     * Pixel origin of each screen index, filled row by row in the constructor.
     */
    private int squareX[] = new int[64];
    private int squareY[] = new int[64];
    /**
     * Index 0 is a8 and 63 is h1, with row = index / 8 counted from rank 8. Values are signed
     * piece codes: positive white, negative black, magnitude 1..6 in "PBNRQK" order, 0 for an
     * empty square.
     */
    public int board[] = new int[64];
    /**
     * Indexed by board square: 1 marks a piece with a legal move, 4 a piece giving check, and
     * showHintsFor adds 2 to each legal target; drawSquare colours only the values 1, 2 and 4.
     */
    private int highlights[] = new int[64];
    /**
     * Indexed by screen square. drawFrame repaints and clears each set entry, so code that changes
     * how a square looks must set the mirrored index when the board is flipped.
     */
    private boolean dirty[] = new boolean[64];
    /**
     * One minute until the first integer of a server reply replaces it.
     */
    private int pollIntervalMs = 60 * 1000;
    /**
     * run sends a poll once the current time minus this reaches pollIntervalMs. Setting it to 0
     * makes the next pass poll at once, and adding intervals to it delays polling.
     */
    private long lastPollTime;
    /**
     * Set while applyServerState rewrites game fields from a reply and while tryMove records an
     * online move; drawFrame and tryMove wait on it for up to half a second through
     * waitForBusyFlag.
     */
    public boolean busy;
    private boolean gameOver;
    /**
     * waitingForServer is true from each send until applyServerState runs; it blocks new polls and
     * shows a status icon. imPrompting sends OK and CANCEL to the instant-message branches.
     */
    private boolean waitingForServer = false, imPrompting = false;
    /**
     * Log of received messages as "from:|text||", cut to about 1000 characters in
     * applyServerState.
     */
    private String messages = "";
    /**
     * Scroll state of the current text panel, counted in wrapped lines.
     */
    private int scrollOffset = 0, totalLines = 0, visibleLines = 0;
    private Form imForm = null;
    private TextField imText;
    private ChoiceGroup imRecipient;
    /**
     * Text attached to the next poll, followed by "~", and cleared once sent.
     */
    private String imOutgoing;
    private String infoText, panelTitle, panelBody;
    private boolean unreadMessages;
    /**
     * Counts 15-second request timeouts: updateDisplay restarts the request twice, then gives up;
     * a good reply resets it to 0.
     */
    private int timeoutRetries = 0;
    private ServerClient session;
    /**
     * The thread whose run loop is current. run stops once this names a different thread, so
     * assigning a new one retires the old loop after its blocking call returns.
     */
    private Thread pollThread = null;
    /**
     * Start time of the request in progress, 0 when none; updateDisplay treats a value more than
     * 15 seconds old as a timeout.
     */
    private long requestStartTime = 0;
    /**
     * Set before each request and cleared by updateDisplay on the final timeout, so joinGame and
     * sendMove do not apply a reply that arrives after the user was told it timed out.
     */
    private boolean waitingRequest = false;
    public String fen;
    private boolean flipped;
    /**
     * 1 for white, -1 for black, the same signs as the board values; humanSide uses the same
     * encoding.
     */
    public int sideToMove;
    /**
     * Bit 1 is K, 2 is Q, 4 is k and 8 is q, matching the FEN letters read by loadFen and written
     * by toFen.
     */
    public byte castlingRights;
    /**
     * Board index a pawn may capture onto en passant, or -1.
     */
    public int enPassantSquare;
    /**
     * Square a pawn passed on a double step. It is set during validation and copied into
     * enPassantSquare after the move; otherwise -1.
     */
    private int doubleStepSquare;
    public int halfmoveClock;
    /**
     * captureSquare is the board square whose piece a move removes: the target square except for
     * en passant, and -1 outside move handling. fullmoveNumber follows FEN and is written into the
     * move history.
     */
    private int fullmoveNumber, captureSquare;
    /**
     * King squares are kept by loadFen and tryMove so check tests need no search.
     * castlingRookSquare is the rook's start square while a validated castling is being applied,
     * otherwise -1.
     */
    private int whiteKingSquare, blackKingSquare, castlingRookSquare;
    private String opponentName;
    private String playerRating, opponentRating;
    public String moveHistory;
    /**
     * During a promotion choice promoteTo is the menu row 0..3; otherwise it is a piece code 1..6
     * in "PBNRQK" order, or 0 for none. panelIndex selects the view: 0 board, 1 details, 2
     * captured pieces, 3 move history, 4 messages.
     */
    private int promoteTo, panelIndex;
    /**
     * Letters of the pieces each colour has lost, rebuilt by loadFen from the pieces missing on
     * the board.
     */
    public String whiteCaptured, blackCaptured;
    /**
     * Holds a pawn move onto the last rank until the player picks a piece.
     */
    private boolean promotionPending;
    /**
     * Asks for a repaint of the whole area; drawFrame consumes it.
     */
    private boolean redrawRequested;
    private boolean hintsOn;
    /**
     * Move waiting to be reported by sendMove, with -1 and '-' when there is none; lastMoveSeconds
     * is the thinking time measured when the move was made.
     */
    private int lastFrom, lastTo, lastMoveSeconds;
    private char lastPromotion;
    /**
     * Reason the game ended, shown in the details panel; "Bad" marks an invalid AI move.
     */
    private String endReason = "";
    private boolean inCheck = false;
    /**
     * 1 means white won, -1 black won, 9 cancelled; any other value is shown as a draw.
     */
    private int resultCode;
    /**
     * Server counts, five per player in the order won, lost, drawn, cancelled, abandoned; entries
     * 0..4 belong to white and 5..9 to black.
     */
    private int[] statistics = new int[10];
    public int humanSide;
    public boolean localGame;
    /**
     * canRematch and observing come from server replies; aiMovePending tells run to ask the AI for
     * its move.
     */
    private boolean canRematch, observing, aiMovePending;
    /**
     * whiteClock and blackClock hold seconds left, or seconds used when clockMinutes is 0.
     * pendingAction is a dialog code set locally or by the server and answered by handleYesKey or
     * clearPendingAction.
     */
    public int whiteClock, blackClock, clockMinutes, levelIndex, pendingAction;
    /**
     * Time the current thinking period started; every elapsed-time figure is measured from here.
     */
    private long clockStart;
    /**
     * Code carried by the next sendMove, then reset to 0.
     */
    private int requestCode;
    /**
     * Board squares of the last move, blinked by the flash key.
     */
    public int lastFromSquare, lastToSquare;
    /**
     * Frames left in the last-move flash; squares are tinted only on even values, so the highlight
     * blinks.
     */
    private int flashCountdown;
    /**
     * Byte stack of undo records pushed by tryMove and popped by restoreUndoRecord; undoStackTop
     * is the next free slot.
     */
    public byte undoStack[] = new byte[3900];
    public int undoStackTop;
    /**
     * Piece placements since the last capture or pawn move. Each record is repetitionStride
     * (square, piece) byte pairs, and there are repetitionCount records.
     */
    public byte repetitionHistory[] = new byte[1600];
    public int repetitionStride, repetitionCount;
    /**
     * Indices of 16-pixel cells in status.png, drawn beside each side's clock.
     */
    private int whiteIcon, blackIcon;
    /**
     * Taken from the last reply and echoed in every move message.
     */
    private long serverStamp;
    /**
     * FEN of the position before a move made while a request was in flight; replies carrying this
     * same FEN are not loaded, so the local move is kept.
     */
    private String lastSentFen;
    /**
     * Taken by acquireBoardLock and released by assigning false.
     */
    private volatile boolean boardLocked;
    private boolean menuOpen;
    /**
     * Cursor and line count of the open main menu.
     */
    private int menuIndex, menuCount;
    /**
     * Action code for each line of menuText, run by handleMenuSelect.
     */
    private int menuActions[] = new int[8];
    private String menuText;
    /**
     * awaitingConfirm marks a yes/no question this player asked; disconnecting is set once leaving
     * has been sent or skipped.
     */
    private boolean awaitingConfirm, disconnecting;
    /**
     * running keeps the run loop alive, showingAlert marks the session form on screen, and
     * pendingSend asks run to post that form.
     */
    private boolean running = false, showingAlert = false, pendingSend = false;

    public ChessGameThread(Chess chess) {
        this.chess = chess;
        canvas = this.chess.gameCanvas;
        screenWidth = canvas.screenWidth;
        screenHeight = canvas.screenHeight;
        graphics = canvas.graphics;
        // Fits eight squares into the area under the 16-pixel status bar with 4 pixels of margin,
        // at least 8 pixels each; a 176 x 204 area gives min(176, 188) = 176, so (176 - 4) / 8 =
        // 21.
        squareSize = Math.max(8, ((Math.min(canvas.areaWidth, canvas.areaHeight - 16) - 4) / 8));
        // Screens at least 128 high and wider than 114 get at least 14-pixel squares; a 120 x 130
        // area gives min(120, 114) = 114, (114 - 4) / 8 = 13, raised to 14.
        if ((squareSize < 14) && (canvas.areaHeight >= 128) && (canvas.areaWidth > 114)) {
            squareSize = 14;
        }
        boardPixels = squareSize * 8;
        boardX = canvas.areaX + ((canvas.areaWidth - boardPixels) / 2);
        // Centred horizontally, and vertically in the height left under the bar, never above it.
        boardY = canvas.areaY + 16 + Math.max(0, ((canvas.areaHeight - 16 - boardPixels) / 2));
        int sy = 0, loc = 0;
        // Screen index = row * 8 + column, the same layout as the board when not flipped.
        for (int i = 0; i < 8; ++i) {
            int sx = 0;
            for (int j = 0; j < 8; ++j) {
                squareX[loc] = boardX + sx;
                squareY[loc] = boardY + sy;
                ++loc;
                sx = sx + squareSize;
            }
            sy = sy + squareSize;
        }
    }

    /**
     * Resets every per-game field, loads the images once, and sets up the position: empty for
     * online games until the server answers, otherwise a saved game or the start FEN. It then
     * chooses sides, starts the run thread for AI and online games, and paints the first frame.
     */
    public final void startGame(String id, String key) {
        System.gc();
        networkResult = 0;
        canvas.setSelection(-1, -1);
        canvas.textOffset = 0;
        statusMessage = "";
        busy = false;
        // Blocks input until updateDisplay has flushed the previous screen and hidden the canvas.
        exiting = true;
        gameId = id;
        gameKey = key;
        gameOver = false;
        messages = "";
        imOutgoing = "";
        unreadMessages = false;
        timeoutRetries = 0;
        flipped = false;
        whiteCaptured = "";
        blackCaptured = "";
        endReason = "";
        // Start position, parsed below for offline games; online games get theirs from the server.
        fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        sideToMove = 0;
        resultCode = 0;
        panelIndex = 0;
        moveHistory = "";
        selectedSquare = -1;
        captureSquare = -1;
        doubleStepSquare = -1;
        castlingRookSquare = -1;
        promoteTo = 0;
        promotionPending = false;
        redrawRequested = false;
        hintsOn = false;
        playerRating = "";
        opponentRating = "";
        humanSide = 1;
        aiMovePending = false;
        clockMinutes = 0;
        whiteClock = 0;
        blackClock = 0;
        opponentName = "?";
        infoText = "";
        pendingAction = 0;
        requestCode = 0;
        levelIndex = chess.difficulty + 1;
        localGame = chess.twoPlayers;
        flashCountdown = 0;
        lastFromSquare = -1;
        lastToSquare = -1;
        lastMoveSeconds = 0;
        observing = false;
        undoStackTop = 0;
        repetitionCount = 0;
        lastSentFen = "";
        lastPromotion = '-';
        lastFrom = -1;
        lastTo = -1;
        boardLocked = false;
        menuOpen = false;
        awaitingConfirm = false;
        disconnecting = false;
        try {
            // Images survive between games unless releaseResources drops them, so sizes are only
            // computed when an image is loaded.
            if (boardImage == null) {
                boardImage = Image.createImage("/board.png");
                // board.png holds a light and a dark cell side by side. Offsets use the unclamped
                // size and the size is clamped afterwards, so a 24-pixel cell on 21-pixel squares
                // gets offset (21 - 24) / 2 = -1 and is clipped to 21.
                cellImageWidth = boardImage.getWidth() / 2;
                cellImageHeight = boardImage.getHeight();
                cellOffsetX = (squareSize - cellImageWidth) / 2;
                cellOffsetY = (squareSize - cellImageHeight) / 2;
                cellImageWidth = Math.min(cellImageWidth, squareSize);
                cellImageHeight = Math.min(cellImageHeight, squareSize);
            }
            if (piecesImage == null) {
                // pieces.png has 6 columns x 2 rows of pieces
                piecesImage = Image.createImage("/pieces.png");
                pieceWidth = piecesImage.getWidth() / 6;
                pieceHeight = piecesImage.getHeight() / 2;
            }
            if (statusImage == null) {
                statusImage = Image.createImage("/status.png");
            }
            if (barImage == null) {
                barImage = Image.createImage("/bar.png");
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/splashTitle.png");
            }
        } catch (Exception e) {
        }
        // Centres a sprite in its square; the offset is negative when the sprite is larger than
        // the square.
        pieceOffsetX = (squareSize - pieceWidth) / 2;
        pieceOffsetY = (squareSize - pieceHeight) / 2;
        if (id.length() > 0) {
            // online game: wait for server to send initial FEN and player info
            online = true;
            // run sees state 1 and calls joinGame.
            state = 1;
            statusMessage = "Joining game|...";
            for (int j = 0; j < 64; ++j) {
                board[j] = 0;
                highlights[j] = 0;
            }
        }
        else {
            online = false;
            // pick the player's side: 1 keeps white, 2 plays black, anything else is random
            if (chess.gameSaved) {
                chess.loadGame();
            }
            else if ((chess.twoPlayers == false) && (chess.playerColour != 1)) {
                if (chess.playerColour != 2) {
                    if (Math.abs(Chess.random.nextInt()) % 2 == 0) {
                        humanSide = -1;
                    }
                }
                else {
                    humanSide = -1;
                }
            }
            loadFen(fen);

            // Offline games go straight to the playing state.
            state = 3;
            if (networkResult == 0) {
                boardActive = true;
            }
            // No trial move (-1, -1), so only the loaded position is tested.
            inCheck = leavesKingInCheck(-1, -1, sideToMove);
        }
        // redrawAllWithBackground below paints every square, so no per-square repaint is queued.
        for (int i = 0; i < 64; i++) {
            dirty[(i)] = false;
        }

        // flip the board if necessary
        if ((humanSide == -1) || ((online == false) && (localGame == true) && (sideToMove == -1))) {
            flipBoard();
        }
        clockStart = System.currentTimeMillis();

        // cursor starts on e1
        cursorSquare = 60;
        canvas.repaintAll();
        // AI and online games need the background loop; offline two-player games are driven by
        // keys alone.
        if (online || !localGame) {
            opponentName = skillLevels[levelIndex - 1];
            if (!online && !localGame) {
                chess.aiPlayer = new AiPlayer();
                // If the loaded position has the AI to move, run makes its move first.
                if (sideToMove != humanSide)
                    aiMovePending = true;
            }

            running = true;
            pollThread = new Thread(this);
            pollThread.start();
        }
        // Clock presets apply to new offline games and to every online game; a resumed offline
        // game skips this.
        if ((chess.clockIndex > 0) && ((chess.gameSaved == false) || online)) {
            whiteClock = chess.clockMinutes[chess.clockIndex] * 60;
            blackClock = chess.clockMinutes[chess.clockIndex] * 60;
            clockMinutes = chess.clockMinutes[chess.clockIndex];
        }
        // Online icons are set from the first server reply instead.
        if (!online) {
            updateStatusIcons();
        }
        redrawAllWithBackground();
        frameLocked = false;
        canvas.screenState = 2;
        canvas.setPointer(-1, 0);
    }

    /**
     * Background loop for AI and online games. Each pass does at most one job (AI move, join,
     * disconnect, poll or form post) and loops again; only an idle pass sleeps for 100 ms.
     */
    public final void run() {
        // With keepSession the existing session object is reused.
        if (!chess.keepSession && online) {
            session = new ServerClient();
        }

        // a thread replaced by a newer one (a retried request, a new game) stops here
        while (running && (pollThread == Thread.currentThread())) {
            // Nothing to drive: there is neither a server session nor an AI.
            if (session == null && chess.aiPlayer == null) {
                return;
            }
            if (!online && localGame == false) {
                // is it the AI's turn, while an AI game is in progress?
                if ((aiMovePending) && (gameOver == false) && (humanSide != sideToMove) && (state == 3) && chess.aiPlayer != null) {
                    aiMovePending = false;
                    // generate the AI move using the level and a random seed
                    String aiMove = chess.aiPlayer.getMove(this, levelIndex, Math.abs(Chess.random.nextInt()));

                    if (aiMove.length() >= 4) {
                        int fromSq = Integer.parseInt(aiMove.substring(0, 2));
                        int toSq = Integer.parseInt(aiMove.substring(2, 4));
                        if (aiMove.length() > 4) {
                            promoteTo = "PBNRQK".indexOf(aiMove.charAt(4)) + 1;
                        }
                        // If tryMove rejects the move, the side to move stays the same, so
                        // tryMove's last check sets aiMovePending again and the next pass asks the
                        // AI once more.
                        if (fromSq != toSq) {
                            // tryMove takes screen squares, so mirror them when the board is flipped
                            if (flipped) {
                                tryMove(63 - fromSq, 63 - toSq);
                            }
                            else {
                                tryMove(fromSq, toSq);
                            }
                        }
                        else {
                            endReason = "Bad";
                        }
                    }
                    else {
                        endReason = "Bad";
                    }
                    // A game-ending move also sets endReason, but it sets gameOver too and so does
                    // not show this dialog.
                    if ((endReason.length() > 0) && (gameOver == false)) {
                        pendingAction = 1;
                        infoText = "AI generated an invalid move.";
                        leftLabel = "OK";
                        rightLabel = "";
                    }
                    // Skips the sleep so the next pass runs at once.
                    continue;
                }
            }

            // state 1 comes from startGame; joinGame moves it to 2 and applies the reply.
            if ((state == 1) && (online) && (!exiting) && (session != null)) {
                waitingRequest = true;
                requestStartTime = System.currentTimeMillis();
                joinGame();
                continue;
            }
            if ((state == 6) && (online) && (disconnecting == false) && (session != null)) {
                // If a message is already on screen, such as a timeout, the game is closed without
                // telling the server.
                if (statusMessage.length() > 0) {
                    disconnecting = true;
                    exitGame();
                    continue;
                }
                waitingRequest = true;
                statusMessage = "Disconecting from server|...";
                requestStartTime = System.currentTimeMillis();
                // "4|" is the leave request. When the reply has more to show, a server dialog
                // opens first, and resumeGame later finishes the exit because disconnecting is
                // set.
                networkResult = session.send(gameId, gameKey, "4|");
                serverStamp = session.stamp;
                requestStartTime = 0;
                if (waitingRequest && (networkResult == 0)) {
                    disconnecting = true;
                    if (session.hasMore) {
                        state = 3;
                        showServerMessage();
                        continue;
                    }
                    exitGame();
                }
                continue;
            }
            // A poll is due only in the playing state, with no dialog pending, no request in
            // flight and a full interval since lastPollTime.
            if (online && (waitingForServer == false) && (pendingAction == 0) && (state == 3) &&
                         (System.currentTimeMillis() - lastPollTime >= pollIntervalMs) && (session != null)) {
                waitingRequest = true;
                requestStartTime = System.currentTimeMillis();
                sendMove();
                // If the reply still carries the position from before the local move held in
                // lastSentFen, a second exchange is made at once rather than after a full
                // interval.
                if ((lastSentFen.length() > 0) && (networkResult == 0) && (pendingAction == 0) && (lastSentFen.compareTo(fen) == 0)) {
                    sendMove();
                }
                continue;
            }
            // state 7 with pendingSend set posts the session's form request queued by
            // requestSendOrAlert.
            if (online && (waitingForServer == false) && (state == 7) && (pendingSend) && (session != null)) {
                pendingSend = false;
                showingAlert = false;
                panelBody = "|Sending request|...";
                totalLines = canvas.wrap(panelBody, 15, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6);
                redrawRequested = true;
                String parameters = session.requestKey;
                String parameters2 = session.buildRequest();
                canvas.flush();
                // Switches back from the form to the canvas so the progress text shows during the
                // post.
                chess.display.setCurrent(canvas.canvasForm);
                waitingRequest = true;
                requestStartTime = System.currentTimeMillis();
                networkResult = session.post(parameters, parameters2);
                serverStamp = session.stamp;
                requestStartTime = 0;
                // A further server dialog replaces this one; otherwise play resumes.
                if (waitingRequest && (networkResult == 0)) {
                    if (session.hasMore) {
                        showServerMessage();
                        continue;
                    }
                    resumeGame();
                    continue;
                }
                // On failure the dialog stays open and shows the error text.
                panelBody = session.errorText;
                if (panelBody.length() == 0) {
                    panelBody = "Invalid response from server.";
                }
                totalLines = canvas.wrap(panelBody, 15, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6);
                redrawRequested = true;
                continue;
            }
            // Nothing was due on this pass.
            pause(100);
        }
    }

    /**
     * Sleeps and ignores interruption.
     */
    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Picks an icon for the non-human side from observing, localGame, online and canRematch; the
     * human's own side shows 6 when playing white or 7 when playing black.
     */
    private void updateStatusIcons() {
        int statusIcon;
        if (observing) {
            statusIcon = 0;
        }
        else if ((localGame) && (online) && (!canRematch)) {
            statusIcon = 4;
        }
        else if ((localGame) && (online)) {
            statusIcon = 3;
        }
        else if ((localGame == false) && (online)) {
            statusIcon = 5;
        }
        else if (localGame) {
            statusIcon = 2;
        }
        else {
            statusIcon = 1;
        }
        if (humanSide == 1) {
            whiteIcon = 6;
            blackIcon = statusIcon;
        }
        else {
            whiteIcon = statusIcon;
            blackIcon = 7;
        }
    }

    /**
     * Parses a FEN into board, king squares, side to move, castling, en passant and both counters,
     * then rebuilds the captured-piece strings. Fields whose bounding spaces are missing keep the
     * defaults set here.
     */
    private void loadFen(String fenStr) {
        int sq = 0, fenPos = 0;

        // find spaces in the FEN string
        int spacePos = fenStr.indexOf(' ');
        // A missing space gives -1, and each field below is read only when both of its bounding
        // spaces were found.
        int sp2 = fenStr.indexOf(' ', spacePos + 1);
        int sp3 = fenStr.indexOf(' ', sp2 + 1);
        int sp4 = fenStr.indexOf(' ', sp3 + 1);
        int sp5 = fenStr.indexOf(' ', sp4 + 1);
        int fenLength = fenStr.length();

        // pieces of each type (pawn..queen) not found on the board, i.e. captured
        int[] whiteMissing =             {8, 2, 2, 2, 1};
        // Kings are not counted. Six white pawns leave whiteMissing[0] = 2, which adds "PP"; a
        // promoted second queen drives [4] to -1, which adds nothing.
        int[] blackMissing =             {8, 2, 2, 2, 1};

        // Held while the board is rewritten so that other lock holders wait for the whole board.
        acquireBoardLock();
        castlingRights = 0;
        enPassantSquare = -1;
        halfmoveClock = 0;
        fullmoveNumber = 0;
        // Only the placement field is scanned in this loop.
        String field = ((spacePos == -1) ? fenStr : fenStr.substring(0, spacePos));
        while (sq < 64) {
            char fenChar;

            // past the end of the placement field: pad with blank squares
            if (fenPos < field.length()) {
                fenChar = field.charAt(fenPos++);
            }
            else {
                // '?' is neither a digit nor a piece letter, so it falls to the last branch and
                // blanks one square per pass until all 64 are set.
                fenChar = '?';
            }

            // blank squares
            if ("123456789".indexOf(fenChar) != -1) {
                // '3' fills three squares.
                int length = "123456789".indexOf(fenChar) + 1;
                for (int i = 0; i < length; ++i) {
                    board[sq++] = 0;
                }
                continue;
            }
            // good piece characters
            else if ("kqrnbp PBNRQK".indexOf(fenChar) != -1) {
                // Index in "kqrnbp PBNRQK" minus 6: 'K' gives 6, 'P' 1, 'q' -5 and 'k' -6.
                board[sq] = "kqrnbp PBNRQK".indexOf(fenChar) - 6;
                if (Math.abs(board[sq]) == 6) {
                    if (sign(board[sq]) == 1) {
                        whiteKingSquare = sq;
                    }
                    else {
                        blackKingSquare = sq;
                    }
                }
                else {
                    if (sign(board[sq]) == 1) {
                        --whiteMissing[Math.abs(board[sq]) - 1];
                    }
                    else {
                        --blackMissing[Math.abs(board[sq]) - 1];
                    }
                }
                ++sq;
                continue;
            }
            // end of a rank
            else if (fenChar == '/') {
                // Pads a short rank to the next multiple of 8. At square 13 it blanks 13..15; at
                // 16, after a complete rank, (16 + 7) / 8 * 8 = 16 adds nothing.
                int endSq = (sq + 7) / 8 * 8;
                int startSq = sq;
                if (endSq > startSq) {
                    for (int i = startSq; i < endSq; ++i) {
                        board[sq++] = 0;
                    }
                }
                continue;
            }
            // bad characters: record them as blank squares
            else {
                board[sq++] = 0;
                continue;
            }
        }

        // figure out who is on the move
        if (sp2 < 1) {
            sideToMove = 1;
        }
        else if (fenStr.charAt(sp2 - 1) == 'w') {
            sideToMove = 1;
        }
        else {
            sideToMove = -1;
        }

        // parse the castling rights
        if ((sp3 > -1) && (sp2 > -1)) {
            String substring;

            substring = fenStr.substring(sp2 + 1, sp3);
            for (int i = 0; i < substring.length(); i++) {
                switch (substring.charAt(i)) {
                    case 'K':
                        if ((castlingRights & 0x1) == 0) {
                            ++castlingRights;
                        }
                        break;
                    case 'Q':
                        if ((castlingRights & 0x2) == 0) {
                            castlingRights += 2;
                        }
                        break;
                    case 'k':
                        if ((castlingRights & 0x4) == 0) {
                            castlingRights += 4;
                        }
                        break;
                    case 'q':
                        if ((castlingRights & 0x8) == 0) {
                            castlingRights += 8;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // parse the en passant square
        if ((sp4 > -1) && (sp3 > -1)) {
            // A one-character field such as "-" leaves -1; "e3" gives 44.
            String substring = fenStr.substring(sp3 + 1, sp4);
            if (substring.length() > 1) {
                enPassantSquare = parseSquare(substring);
            }
        }

        // parse the halfmove count
        if ((sp5 > -1) && (sp4 > -1)) {
            halfmoveClock = Integer.parseInt(fenStr.substring(sp4 + 1, sp5));
        }

        // parse the fullmove count
        if ((fenLength > -1) && (sp5 > -1)) {
            fullmoveNumber = Integer.parseInt(fenStr.substring(sp5 + 1, fenLength));
        }
        whiteCaptured = "";
        blackCaptured = "";
        // Queens first, down to pawns: one lost queen and two lost pawns give "QPP".
        for (int i = 4; i >= 0; --i) {
            for (int j = 0; j < whiteMissing[i]; ++j) {
                whiteCaptured = (whiteCaptured + "PBNRQK".charAt(i));
            }
        }
        for (int i = 4; i >= 0; --i) {
            for (int j = 0; j < blackMissing[i]; ++j) {
                blackCaptured = (blackCaptured + "PBNRQK".charAt(i));
            }
        }
        // Released by assignment, the same way every lock holder releases it.
        boardLocked = false;
    }

    /**
     * Writes the current fields back as a FEN string. loadFen(toFen()) is used elsewhere to
     * recompute king squares and captured pieces after direct board edits.
     */
    private String toFen() {
        String fenStr;

        fenStr = "";
        int blankCount = 0;
        acquireBoardLock();
        for (int sq = 0; sq < 64; ++sq) {
            // new rank: push it all out
            if ((sq % 8 == 0) && (sq > 0)) {
                // pending blank squares
                if (blankCount > 0) {
                    fenStr = fenStr + blankCount;
                }
                fenStr = fenStr + "/";
                blankCount = 0;
            }

            // empty square: count them up
            if (board[sq] == 0) {
                ++blankCount;
            }
            // something out of range: skip it
            else if ((board[sq] + 6 < 0) || (board[sq] + 6 >= "kqrnbp PBNRQK".length())) {
                continue;
            }
            // a valid piece: show it
            else {
                // pending blank squares
                if (blankCount > 0) {
                    fenStr = fenStr + blankCount;
                }
                fenStr = fenStr + "kqrnbp PBNRQK".charAt(board[sq] + 6);
                blankCount = 0;
            }
        }

        // trailing blank
        if (blankCount > 0) {
            fenStr = fenStr + blankCount;
        }

        // whose turn
        if (sideToMove == 1) {
            fenStr = fenStr + " w ";
        }
        else {
            fenStr = fenStr + " b ";
        }

        // castling rights
        if ((castlingRights & 0x1) == 0x1) {
            fenStr = fenStr + "K";
        }
        if ((castlingRights & 0x2) == 0x2) {
            fenStr = fenStr + "Q";
        }
        if ((castlingRights & 0x4) == 0x4) {
            fenStr = fenStr + "k";
        }
        if ((castlingRights & 0x8) == 0x8) {
            fenStr = fenStr + "q";
        }
        if (castlingRights == 0) {
            fenStr = fenStr + "-";
        }

        // enpassant square
        String result;
        if (enPassantSquare != -1) {
            result = fenStr + " " + squareName(enPassantSquare) + " ";
        }
        else {
            result = fenStr + " - ";
        }

        // fifty move half-move clock, and turn counter
        result = result + halfmoveClock + " " + fullmoveNumber;
        boardLocked = false;
        // With the start board, white to move, all rights, no en passant and counters 0 and 1,
        // this reproduces the FEN that startGame begins with.
        return result;
    }

    private void saveSettings() {
        chess.saveSettings();
    }

    /**
     * Saves or reports the game and tears it down. For an online game the first call copies
     * statistics, switches to state 6 and returns; the run loop's disconnect path calls it again
     * with disconnecting set to reach the teardown.
     */
    private void exitGame() {
        chess.resetIdleTimer();
        // An unfinished offline game is stored, and the flag makes the next startGame call
        // chess.loadGame.
        if ((gameOver == false) && (online == false)) {
            chess.gameSaved = true;
            fen = toFen();

            chess.saveGame();
        }
        if ((online) && (disconnecting == false)) {
            // copy the server's statistics into the local tables
            int first = 0;
            int table = 6;
            if (humanSide == -1) {
                first = 5;
            }
            if (!localGame) {
                table = levelIndex - 1;
            }
            chess.winStats[table][0] = statistics[first++];
            chess.lossStats[table][0] = statistics[first++];
            chess.drawStats[table][0] = statistics[first++];
            chess.resignStats[table][0] = statistics[first++];
            chess.timeoutStats[table][0] = statistics[first];
            chess.rating = playerRating;
            state = 6;
            return;
        }
        // state 0 and running false end the run loop.
        state = 0;
        running = false;
        saveSettings();
        releaseResources();
        // With keepSession, the AI and session objects are kept for the next game.
        if (chess.keepSession == false) {
            chess.aiPlayer = null;
            session = null;
        }
        chess.restartBoard();
    }

    /**
     * Builds the main menu as "|"-separated lines with a parallel list of action codes; which
     * items appear depends on game kind, turn and whether the game is over.
     */
    private void showMainMenu() {
        if (panelIndex != 0) {
            panelIndex = 0;
            redrawRequested = true;
        }
        if (networkResult != 0) {
            statusMessage = "";
            exitGame();
            return;
        }
        menuOpen = true;
        menuIndex = 0;
        menuCount = 0;
        menuText = "Main   Menu";
        // The title line carries action 0, leaving the game, and menuIndex starts on it.
        menuActions[(menuCount++)] = 0;
        // Codes: 0 leave, 1 send IM, 2 undo, 3 cancel, 4 draw, 5 resign, 6 play again, 7 force the
        // AI to move.
        if ((gameOver) && (online) && ((canRematch) || (!localGame))) {
            menuText = (menuText + "|Play  Again");
            menuActions[(menuCount++)] = 6;
        }
        // Undo is offered on the player's own turn against an opponent; offline it also needs an
        // undo record.
        if ((gameOver == false) && (localGame == false) && (sideToMove == humanSide) && ((undoStackTop > 0) || (online))) {
            menuText = (menuText + "|Undo   Move");
            menuActions[(menuCount++)] = 2;
        }
        // Force move is offered only while an offline AI is to move.
        if ((gameOver == false) && (localGame == false) && (online == false) && (sideToMove != humanSide)) {
            menuText = (menuText + "|Force  Move");
            menuActions[(menuCount++)] = 7;
        }
        if (gameOver == false) {
            menuText = (menuText + "|Resign Game");
            menuActions[(menuCount++)] = 5;
        }
        if ((online) && (gameOver == false) && (localGame)) {
            menuText = (menuText + "|Draw   Game");
            menuActions[(menuCount++)] = 4;
        }
        if ((online) && (gameOver == false)) {
            menuText = (menuText + "|Cancel Game");
            menuActions[(menuCount++)] = 3;
        }
        if ((online) && (localGame)) {
            menuText = (menuText + "|Send   IM");
            menuActions[(menuCount++)] = 1;
        }
        leftLabel = "OK";
        rightLabel = "CANCEL";
        boardActive = false;
    }

    /**
     * Finishes a game: plays a win or loss tune, updates the offline statistics for the level,
     * disables the board and repaints.
     */
    private void endGame() {
        // An offline resignation plays no tune.
        if ((online) || (endReason.compareTo("Resigned") != 0)) {
            if (resultCode == humanSide) {
                Chess.playSound("win.mid");
            }
            else if (resultCode == -humanSide) {
                Chess.playSound("lose.mid");
            }
        }
        if (online == false) {
            chess.gameSaved = false;

            // Offline counts go to win, then loss; otherwise requestCode 2 counts as resigned and
            // 7 as drawn, and any other undecided AI game counts as a draw.
            if (resultCode == humanSide) {
                ++chess.winStats[levelIndex - 1][0];
            }
            else if (resultCode == -humanSide) {
                ++chess.lossStats[levelIndex - 1][0];
            }
            else if (requestCode == 2) {
                ++chess.resignStats[levelIndex - 1][0];
            }
            else if (requestCode == 7) {
                ++chess.drawStats[levelIndex - 1][0];
            }
            else if ((!online) && (!localGame)) {
                ++chess.drawStats[levelIndex - 1][0];
            }
        }
        boardActive = false;
        gameOver = true;
        // -1 hides the cursor, since no screen square matches it.
        cursorSquare = -1;
        // Full repaint under the frame lock; updateDisplay then pushes the final frame.
        acquireFrameLock();
        redrawAllWithBackground();
        frameLocked = false;
        updateDisplay();
        saveSettings();
    }

    /**
     * Called after each offline move with the new side to move; ends the game on checkmate,
     * stalemate or the fifty-move rule.
     */
    private void checkGameEnd() {
        resultCode = 0;
        if (hasLegalMove(sideToMove) == false) {
            gameOver = true;
            if (inCheck) {
                // The side that just moved wins: black to move and mated gives resultCode 1 and "
                // 1-0".
                resultCode = -sideToMove;
            }
            if (resultCode == 1) {
                moveHistory += " 1-0";
                endReason = "Checkmate";
            }
            else if (resultCode == -1) {
                moveHistory += " 0-1";
                endReason = "Checkmate";
            }
            else {
                moveHistory = moveHistory + " 1/2-1/2";
                endReason = "Stalemate";
            }
        }
        else if (halfmoveClock >= 100) {
            gameOver = true;
            endReason = "50 non-pawn moves with no pieces captured.";
        }
        if (gameOver) {
            endGame();
        }
    }

    /**
     * Closes the menu and runs the chosen action. The labels are restored first so the action may
     * replace them.
     */
    private void handleMenuSelect() {
        leftLabel = "VIEW";
        rightLabel = "MENU";
        menuOpen = false;
        redrawRequested = true;
        if (gameOver == false) {
            boardActive = true;
        }
        switch (menuActions[menuIndex]) {
            case 0:
                // Leaving an online game that is still running asks first, using state 5: OK then
                // reaches exitGame through handleOkKey, and CANCEL returns to play.
                if ((online) && (!gameOver) && (statusMessage.length() <= 0)) {
                    leftLabel = "OK";
                    rightLabel = "CANCEL";
                    statusMessage = "Press OK to leave game and go back to main menu.";
                    state = 5;
                    boardActive = false;
                }
                else {
                    statusMessage = "";
                    exitGame();
                }
                break;
            case 1:
                openInstantMessage();
                break;
            case 2:
                undoMove();
                break;
            case 3:
                // With the menu already closed and no form or alert open, handleCancelKey falls
                // through to its last branch and asks to cancel the game.
                handleCancelKey();
                break;
            case 4:
                offerDraw();
                break;
            case 5:
                offerResign();
                break;
            case 6:
                abandonGame();
                break;
            case 7:
                chess.aiPlayer.thinking = false;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the session's form when it is ready and ok is false; otherwise it asks the run loop to
     * post it. Within this class it is called only with true.
     */
    private void requestSendOrAlert(boolean ok) {
        if ((session.formReady) && (ok == false)) {
            chess.display.setCurrent(session.form);
            leftLabel = "OK";
            rightLabel = "CANCEL";
            showingAlert = true;
        }
        else {
            pendingSend = true;
        }
    }

    /**
     * OK serves, in this order of priority, the IM form, the promotion menu, the main menu, an
     * info dialog and a session alert, and otherwise leaves the game.
     */
    private void handleOkKey() {
        if (imPrompting) {
            // A picked name replaces the typed text. The list starts with the typed-text entry, so
            // index i > 0 maps to highScoreNames[i - 1].
            imOutgoing = imText.getString();

            int recipient = imRecipient.getSelectedIndex();
            if (recipient > 0) {
                imOutgoing = chess.highScoreNames[(recipient - 1)];
            }
            // Closing the form leaves imOutgoing set, and sendMove attaches it to the next poll.
            handleCancelKey();
        }
        else if (promotionPending) {
            // Menu rows Queen, Rook, Knight and Bishop map to codes 5, 4, 3 and 2. The repeated
            // tryMove finds promotionPending already true, clears it and completes the move.
            promoteTo = 5 - promoteTo;
            tryMove(selectedSquare, cursorSquare);
        }
        else if (menuOpen) {
            handleMenuSelect();
        }
        else if ((pendingAction != 0) && (infoText.length() > 0)) {
            infoText = "";
            pendingAction = 0;
            leftLabel = "VIEW";
            rightLabel = "MENU";
            redrawRequested = true;
            if (gameOver == false) {
                boardActive = true;
            }
        }
        else if (showingAlert) {
            requestSendOrAlert(true);
            handleCancelKey();
        }
        else {
            statusMessage = "";
            exitGame();
        }
    }

    /**
     * Returns from a server dialog to play, or finishes leaving when a disconnect is under way; it
     * closes the session first.
     */
    private void resumeGame() {
        if (session != null) {
            session.abort();
            session.close();
        }
        if (disconnecting) {
            exitGame();
        }
        else {
            state = 3;
            // On the player's own turn the next poll waits one extra interval, or three when
            // localGame is false: with 60 s, polls come after 2 or 4 minutes.
            lastPollTime = System.currentTimeMillis();
            if ((sideToMove == humanSide) && (observing == false)) {
                lastPollTime += pollIntervalMs;
                if (localGame == false) {
                    lastPollTime += 2 * pollIntervalMs;
                }
            }
            if ((sideToMove == humanSide) && (observing == false)) {
                clockStart = System.currentTimeMillis();
            }
            leftLabel = "VIEW";
            rightLabel = "MENU";
            redrawRequested = true;
        }
    }

    /**
     * CANCEL closes, in order of priority, the IM form, the leave prompt, the main menu or a
     * session alert; with none of them open it asks whether to cancel the game.
     */
    private void handleCancelKey() {
        if (imPrompting) {
            imPrompting = false;
            leftLabel = "VIEW";
            rightLabel = "MENU";
            chess.display.setCurrent(imForm);
            chess.display.setCurrent(canvas.canvasForm);
            if ((chess.keepSession == true) || (chess.keepImages == true)) {
                canvas.flush();
            }
        }
        else if (state == 5) {
            statusMessage = "";
            leftLabel = "VIEW";
            rightLabel = "MENU";
            acquireFrameLock();
            redrawAllWithBackground();
            frameLocked = false;
            state = 3;
            if (gameOver == false) {
                boardActive = true;
            }
        }
        else if (menuOpen) {
            leftLabel = "VIEW";
            rightLabel = "MENU";
            menuOpen = false;
            redrawRequested = true;
            if (gameOver == false) {
                boardActive = true;
            }
        }
        else if (showingAlert) {
            showingAlert = false;
            chess.display.setCurrent(canvas.canvasForm);
            if ((chess.keepSession == true) || (chess.keepImages == true)) {
                canvas.flush();
            }
        }
        else {
            // YES goes to handleYesKey, which queues request 2; awaitingConfirm makes NO close
            // without sending anything.
            leftLabel = "YES";
            rightLabel = "NO";
            infoText = "Cancel this game?  (Your opponent must agree.)";
            boardActive = false;
            pendingAction = 7;
            awaitingConfirm = true;
            redrawRequested = true;
        }
    }

    /**
     * Turns the YES answer to the pending dialog into a request code for the next poll: 1 gives 1,
     * 7 gives 2, 12 gives 7, 14 gives 9 and 10 gives 4. lastPollTime = 0 makes run send it on its
     * next pass.
     */
    private void handleYesKey() {
        awaitingConfirm = false;
        if (pendingAction == 1) {
            if (online) {
                pendingAction = 0;
                requestCode = 1;
                lastPollTime = 0;
                // pendingAction is already 0, so clearPendingAction only restores the board view
                // and sends no decline code.
                clearPendingAction();
                return;
            }
            // An offline resignation ends the game at once as a loss and leaves to the main
            // screen.
            infoText = "";
            chess.gameSaved = false;
            endReason = "Resigned";
            resultCode = -humanSide;
            endGame();
            exitGame();
        }
        else if (pendingAction == 7) {
            pendingAction = 0;
            requestCode = 2;
            lastPollTime = 0;
            clearPendingAction();
        }
        else if (pendingAction == 12) {
            pendingAction = 0;
            requestCode = 7;
            lastPollTime = 0;
            clearPendingAction();
        }
        else if (pendingAction == 14) {
            pendingAction = 0;
            requestCode = 9;
            lastPollTime = 0;
            clearPendingAction();
        }
        else if (pendingAction == 10) {
            pendingAction = 0;
            requestCode = 4;
            lastPollTime = 0;
            clearPendingAction();
        }
    }

    /**
     * Dismisses a yes/no dialog and serves the NO key. A question from the server is declined with
     * its own code (7 gives 3, 12 gives 8, 14 gives 10, 10 gives 5); a question this player asked,
     * marked by awaitingConfirm, just closes.
     */
    private void clearPendingAction() {
        if (((pendingAction == 7) && (!awaitingConfirm))) {
            requestCode = 3;
            lastPollTime = 0;
        }
        else if (((pendingAction == 12) && (!awaitingConfirm))) {
            requestCode = 8;
            lastPollTime = 0;
        }
        else if (pendingAction == 14) {
            requestCode = 10;
            lastPollTime = 0;
        }
        else if (pendingAction == 10) {
            requestCode = 5;
            lastPollTime = 0;
        }
        pendingAction = 0;
        infoText = "";
        leftLabel = "VIEW";
        rightLabel = "MENU";
        redrawRequested = true;
        awaitingConfirm = false;
        if (gameOver == false) {
            boardActive = true;
        }
    }

    /**
     * The Play Again menu action: request 9 goes out at the next poll.
     */
    private void abandonGame() {
        pendingAction = 0;
        requestCode = 9;
        lastPollTime = 0;
    }

    /**
     * A local draw offer: YES queues request 7, and NO only closes because awaitingConfirm is set.
     */
    private void offerDraw() {
        leftLabel = "YES";
        rightLabel = "NO";
        infoText = "Draw this game?  (Your opponent must agree.)";
        boardActive = false;
        pendingAction = 12;
        awaitingConfirm = true;
        redrawRequested = true;
    }

    /**
     * YES resigns, with request 1 online or an immediate loss offline; NO closes, since
     * clearPendingAction has no code for 1.
     */
    private void offerResign() {
        leftLabel = "YES";
        rightLabel = "NO";
        infoText = "Resign this game?";
        boardActive = false;
        pendingAction = 1;
        redrawRequested = true;
    }

    /**
     * Pops one record in reverse of the push order in tryMove. Each write pops the square before
     * the value, because Java evaluates the array index before the right-hand side and the square
     * was pushed last.
     */
    private void restoreUndoRecord() {
        acquireBoardLock();
        // The top byte is the rook's start square for a castling record, or -1. The rook piece
        // follows, then the rook's target square and its old contents.
        byte sq1 = undoStack[(--undoStackTop)];
        if (sq1 != -1) {
            board[sq1] = undoStack[(--undoStackTop)];
            board[undoStack[(--undoStackTop)]] = undoStack[(--undoStackTop)];
        }
        // Next come the en passant capture square or -1, and the captured pawn.
        byte sq2 = undoStack[(--undoStackTop)];
        if (sq2 != -1) {
            board[sq2] = undoStack[(--undoStackTop)];
        }
        halfmoveClock = undoStack[(--undoStackTop)];
        enPassantSquare = undoStack[(--undoStackTop)];
        // Last come the counters and rights, then the from and to squares with their old pieces,
        // which undoes the move itself.
        castlingRights = undoStack[(--undoStackTop)];

        board[undoStack[(--undoStackTop)]] = undoStack[(--undoStackTop)];
        board[undoStack[(--undoStackTop)]] = undoStack[(--undoStackTop)];
        boardLocked = false;
    }

    /**
     * Online, it asks the server with request 6. Offline, it takes back the AI's reply and the
     * player's move so the player is to move again.
     */
    private void undoMove() {
        if (online) {
            requestCode = 6;
            lastPollTime = 0;
            return;
        }

        if (undoStackTop > 0) {
            if (sideToMove != humanSide) {
                pendingAction = 11;
                infoText = "Wait for AI to move before using UNDO.";
                redrawRequested = true;
                leftLabel = "OK";
                rightLabel = "";
            }
            else {
                // The first record is the AI reply, the second the player's own move. Side to move
                // is not stored; after both pops it is the player's again.
                restoreUndoRecord();
                if (undoStackTop > 0) {
                    restoreUndoRecord();
                }
                --fullmoveNumber;
                // Rebuilds king squares and captured lists from the restored board.
                loadFen(toFen());
                redrawRequested = true;
                if (sideToMove != humanSide) {
                    aiMovePending = true;
                }
                // A white move adds a '*' before its number and one after it, and a black move
                // adds one, so a full pair is three '*'-led pieces: "*1.*e4*e5" becomes "".
                int undoMoves = 3;
                if (sideToMove != humanSide) {
                    --undoMoves;
                }

                // adjust the history
                for (int i = 0; i < undoMoves; ++i) {
                    int loc = moveHistory.lastIndexOf('*');
                    if (loc != -1) {
                        moveHistory = moveHistory.substring(0, loc);
                    }
                }
            }
            inCheck = leavesKingInCheck(-1, -1, sideToMove);
        }
    }

    private void openInstantMessage() {
        if (imForm == null) {
            imText = new TextField("IM:", "", 50, TextField.ANY);
            imForm = new Form("Send IM");
            imForm.append(imText);
            if (imRecipient == null) {
                imRecipient = new ChoiceGroup("IM to Send:", ChoiceGroup.EXCLUSIVE);
                imRecipient.append("IM typed above", null);
            }
            for (int i = 0; i < 5; ++i) {
                if (chess.highScoreNames[i].compareTo("<none>") != 0) {
                    imRecipient.append(chess.highScoreNames[i], null);
                }
            }
            if (imRecipient != null) {
                imForm.append(imRecipient);
            }
            imForm.addCommand(canvas.okCommand);
            imForm.addCommand(canvas.cancelCommand);
            imForm.setCommandListener(canvas);
        }
        leftLabel = "OK";
        rightLabel = "CANCEL";
        imText.setString("");
        imRecipient.setSelectedIndex(0, true);
        imPrompting = true;
        chess.display.setCurrent(imForm);
    }

    /**
     * Turns the '*'-separated history (number, white move, black move, repeated) into lines. The
     * number column is 3 wide (4 from move 10), the white column takes half the rest, and '|'
     * starts a line before each new number.
     */
    private String formatMoveHistory(String moveString) {
        int sourceCol = 0;
        int columnWidths[] = new int[2];
        int totalMoves = moveString.length();
        int fullWidth = (canvas.areaWidth - 4 - 8) / canvas.charWidths[0];
        int moveIdx = 0;
        int outputPos = 0;
        StringBuffer output = new StringBuffer(fullmoveNumber * fullWidth);
        if (totalMoves > 0) {
            if (fullmoveNumber < 10) {
                columnWidths[0] = 3;
            }
            else {
                columnWidths[0] = 4;
            }
            columnWidths[1] = (fullWidth - columnWidths[0]) / 2;
            if (moveString.charAt(0) == '*') {
                ++moveIdx;
            }
            for (int pos = moveIdx; pos < totalMoves; ++pos) {
                char ch;
                if ((ch = moveString.charAt(pos)) != '*') {
                    output.append(ch);
                    ++outputPos;
                }
                else {
                    // The third separator comes before the next move number, so a line break goes
                    // there instead of padding.
                    if (++sourceCol == 3) {
                        output.append('|');
                        sourceCol = 0;
                    }
                    else {
                        // A width of 20 gives columns 3 and 8: "1." is padded by 1 and "e4" by 6,
                        // giving "1. e4      e5".
                        int padding = Math.max(1, columnWidths[sourceCol - 1] - outputPos);
                        for (int spacePos = 0; spacePos < padding; ++spacePos) {
                            output.append(' ');
                        }
                    }
                    outputPos = 0;
                }
            }
        }
        return output.toString();
    }

    /**
     * Builds the details text: opponent and clock, the winner once the game is over, then one
     * block per colour with name, rating, live clock and, online, the server counts.
     */
    private String buildGameDetails() {
        StringBuffer moveBuffer = new StringBuffer(512);
        StringBuffer playerBuffers[] = new StringBuffer[2];
        int firstPlayer = 0;
        int secondPlayer = 1;
        int lineWidth = (canvas.areaWidth - 4 - 8) / canvas.charWidths[0];
        playerBuffers[0] = new StringBuffer(256);
        playerBuffers[1] = new StringBuffer(256);
        playerBuffers[0].append("`White:|");
        playerBuffers[1].append("`Black:|");
        // The player's own name and rating go to the block of their colour.
        if (humanSide == -1) {
            firstPlayer = 1;
            secondPlayer = 0;
        }
        moveBuffer.append(GameCanvas.formatField("Playing:", (localGame ? "Yourself" : opponentName), lineWidth, ' ') + "|");
        moveBuffer.append(GameCanvas.formatField("Clock:", (clockMinutes <= 0) ? "None" : Integer.toString(clockMinutes), lineWidth, ' ') + "|");
        playerBuffers[firstPlayer].append(GameCanvas.formatField("Name:", chess.userName, lineWidth, ' ') + "|");
        playerBuffers[secondPlayer].append(GameCanvas.formatField("Name:", opponentName, lineWidth, ' ') + "|");
        if (playerRating.length() > 0) {
            playerBuffers[firstPlayer].append(GameCanvas.formatField("Rating:", playerRating, lineWidth, ' ') + "|");
        }
        if (opponentRating.length() > 0) {
            playerBuffers[secondPlayer].append(GameCanvas.formatField("Rating:", opponentRating, lineWidth, ' ') + "|");
        }
        int whiteTime = whiteClock;
        int blackTime = blackClock;
        // Only the side to move is adjusted, and not while the game is over, observing, or waiting
        // online for the opponent: whiteClock 300 with 20 s elapsed shows 280. Without a preset
        // the time is added, because the clocks count up.
        int elapsed = (int)(System.currentTimeMillis() - clockStart) / 1000;
        if ((gameOver) || (observing) || ((humanSide != sideToMove) && (online))) {
            elapsed = 0;
        }
        if (clockMinutes == 0) {
            elapsed = -elapsed;
        }
        if (sideToMove == 1) {
            whiteTime = Math.max(0, whiteTime - elapsed);
        }
        else {
            blackTime = Math.max(0, blackTime - elapsed);
        }
        playerBuffers[0].append(canvas.formatLine("Time:", whiteTime, lineWidth, ' ') + "|");
        playerBuffers[1].append(canvas.formatLine("Time:", blackTime, lineWidth, ' ') + "|");
        if (online) {
            for (int i = 0; i < 2; ++i) {
                // Played excludes abandoned games.
                playerBuffers[i].append(GameCanvas.formatField("Played:", Integer.toString(statistics[(i * 5 + 0)] + statistics[(i * 5 + 1)] + statistics[(i * 5 + 2)] + statistics[(i * 5 + 3)]), lineWidth, ' ') + "|");
                playerBuffers[i].append(GameCanvas.formatField("Won:", Integer.toString(statistics[(i * 5 + 0)]), lineWidth, ' ') + "|");
                playerBuffers[i].append(GameCanvas.formatField("Lost:", Integer.toString(statistics[(i * 5 + 1)]), lineWidth, ' ') + "|");
                playerBuffers[i].append(GameCanvas.formatField("Drawn:", Integer.toString(statistics[(i * 5 + 2)]), lineWidth, ' ') + "|");
                playerBuffers[i].append(GameCanvas.formatField("Cancelled:", Integer.toString(statistics[(i * 5 + 3)]), lineWidth, ' ') + "|");
                playerBuffers[i].append(GameCanvas.formatField("Abandoned:", Integer.toString(statistics[(i * 5 + 4)]), lineWidth, ' ') + "|");
            }
        }
        if (gameOver) {
            String winner = "None";
            if (resultCode == 1) {
                winner = "White";
            }
            else if (resultCode == -1) {
                winner = "Black";
            }
            moveBuffer.append(GameCanvas.formatField("Winner:", winner, lineWidth, ' ') + "||" + endReason + "|");
        }
        moveBuffer.append("|" + playerBuffers[0].toString() + "|" + playerBuffers[1].toString());
        return moveBuffer.toString();
    }

    /**
     * VIEW steps through panels 0..4 and back to the board. Unread online messages jump straight
     * to panel 4, and panel 4 is skipped unless the game is online and two-player, so offline
     * panel 3 goes to 0.
     */
    private void cycleInfoPanel() {
        if ((online) && (unreadMessages) && (panelIndex == 0)) {
            panelIndex = 4;
        }
        else {
            panelIndex = (panelIndex + 1) % 5;
        }
        if (((online == false) || (localGame == false)) && (panelIndex == 4)) {
            panelIndex = (panelIndex + 1) % 5;
        }
        scrollOffset = 0;
        totalLines = 0;
        if (panelIndex == 0) {
            if ((gameOver == false) && (observing == false)) {
                boardActive = true;
            }
            acquireFrameLock();
            redrawAllWithBackground();
            frameLocked = false;
            return;
        }
        String body = "";
        String title = "";
        boardActive = false;

        if (panelIndex == 1) {
            title = "Game Details";
            body = buildGameDetails();
        }
        else if (panelIndex == 2) {
            title = "Captured Pieces";
            body = "";
        }
        else if (panelIndex == 3) {
            title = "Move History";
            body = formatMoveHistory(moveHistory);
        }
        else if (panelIndex == 4) {
            title = "Messages";
            body = messages;
            unreadMessages = false;
        }
        // Long text opens scrolled to its end, except the details panel, which opens at the top.
        if (body.length() > 0) {
            visibleLines = (canvas.areaHeight - 12 - 6) / canvas.charHeights[0];
            totalLines = canvas.wrap(body, 15, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6);
            if ((totalLines > visibleLines) && (panelIndex != 1)) {
                scrollOffset = (totalLines - visibleLines);
            }
            else {
                scrollOffset = 0;
            }
        }
        panelTitle = title;
        panelBody = body;

        acquireFrameLock();
        drawPanel();

        // The captured panel has no text; its pieces are drawn over the cleared area.
        if (panelIndex == 2) {
            drawCapturedPieces(canvas.areaX + 3, canvas.areaY + 12 + 3, canvas.areaWidth - 4, canvas.areaHeight - 12 - 6);
        }

        frameLocked = false;
    }

    /**
     * Records the piece placement after a quiet offline move and ends the game as a draw when that
     * placement was stored twice before.
     */
    private void recordRepetition() {
        byte scratch[] = new byte[64];
        int occupiedCount = 0;
        int scratchPos = 0;

        acquireBoardLock();
        for (int sq = 0; sq < 64; ++sq) {
            if (board[sq] != 0) {
                scratch[scratchPos++] = (byte)sq;
                scratch[scratchPos++] = (byte)board[sq];
                ++occupiedCount;
            }
        }
        boardLocked = false;

        // Every record holds repetitionStride pairs. The history is cleared on any capture or pawn
        // move, so the piece count, and with it the record length, stays fixed. Side to move and
        // rights are not compared.
        if (repetitionCount > 0) {
            int hits = 0;
            for (int rec = 0; rec < repetitionCount; ++rec) {
                boolean equal = true;
                int src = rec * repetitionStride * 2;
                for (int i = 0; (i < occupiedCount * 2) && (equal); ++i) {
                    if (scratch[i] != repetitionHistory[(src++)]) {
                        equal = false;
                    }
                }
                if (equal) {
                    ++hits;
                }
            }
            // Two earlier matches make this the third occurrence.
            if (hits > 1) {
                resultCode = 0;
                endReason = "Board state repeated 3 times.";
                endGame();
            }
        }
        int destPos = repetitionStride * repetitionCount * 2;
        for (int i = 0; i < occupiedCount * 2; ++i) {
            repetitionHistory[(destPos++)] = scratch[i];
        }
        if (repetitionStride == 0) {
            repetitionStride = occupiedCount;
        }

        ++repetitionCount;
    }

    /**
     * Applies a move given as screen squares. It validates the move, may pause for a promotion
     * choice, records the move for the server or the undo stack, updates board, rights, clocks and
     * history, and checks for game end. With fromIn -1 it only runs the tail.
     */
    private void tryMove(int fromIn, int toIn) {
        boolean flip = false;
        if (fromIn != -1) {
            boolean capturePiece = false;
            int toSquare = toIn;
            int fromSquare = fromIn;
            if (flipped) {
                toSquare = 63 - toSquare;
                fromSquare = 63 - fromSquare;
            }
            // The capture square defaults to the target; validation replaces it with the passed
            // pawn's square for en passant.
            captureSquare = toSquare;

            // Kept for the undo record, because the rights change further down.
            byte prevCastling = castlingRights;
            if (validateMove(fromSquare, toSquare, sideToMove)) {
                int pieceID = Math.abs(board[fromSquare]);
                int mover = sideToMove;
                int promotionRank;
                // A white pawn reaching row 0 or a black pawn reaching row 7: a human's first call
                // opens the promotion menu and stops here. The second call from handleOkKey, or
                // any AI or remote call, clears the flag and goes on.
                if ((pieceID == 1) &&
                        (((((promotionRank = rankOf(toSquare)) == 0) && (sideToMove == 1)) || ((promotionRank == 7) && (sideToMove == -1))))) {
                    if (((localGame) || (sideToMove == humanSide)) && (promotionPending == false)) {
                        promotionPending = true;
                        leftLabel = "OK";
                        rightLabel = "";
                    }
                    else {
                        promotionPending = false;
                        leftLabel = "VIEW";
                        rightLabel = "MENU";
                        redrawRequested = true;
                    }
                }
                if (promotionPending == false) {
                    // toFen runs before the board changes, so lastSentFen is the position before
                    // this move. With no request in flight, lastPollTime = 0 sends the move at
                    // once.
                    if (online) {
                        waitForBusyFlag();
                        busy = true;
                        lastFrom = fromSquare;
                        lastTo = toSquare;
                        lastMoveSeconds = (int)((System.currentTimeMillis() - clockStart) / 1000L);
                        if (promoteTo != 0) {
                            lastPromotion = "PBNRQK".charAt(promoteTo - 1);
                        }
                        if (waitingForServer) {
                            lastSentFen = toFen();
                        }
                        else {
                            lastPollTime = 0L;
                        }
                        busy = false;
                    }
                    // Offline AI games only, with room for the largest 13-byte record. The AI's
                    // move is not recorded while the stack is empty, so the stack always starts
                    // with a player move.
                    if ((!online) && (!localGame) && ((undoStackTop + 6 * 2 + 1) < undoStack.length) && ((undoStackTop > 0) || (sideToMove == humanSide))) {
                        undoStack[(undoStackTop++)] = (byte)board[toSquare];
                        undoStack[(undoStackTop++)] = (byte)toSquare;
                        undoStack[(undoStackTop++)] = (byte)board[fromSquare];
                        undoStack[(undoStackTop++)] = (byte)fromSquare;

                        undoStack[(undoStackTop++)] = prevCastling;
                        undoStack[(undoStackTop++)] = (byte)enPassantSquare;
                        undoStack[(undoStackTop++)] = (byte)halfmoveClock;
                        // Each record is 9 to 13 bytes: 7 fixed, 1 or 2 for en passant, 1 or 4 for
                        // castling.
                        if (captureSquare != toSquare) {
                            undoStack[(undoStackTop++)] = (byte)board[captureSquare];
                            undoStack[(undoStackTop++)] = (byte)captureSquare;
                        }
                        else {
                            undoStack[(undoStackTop++)] = -1;
                        }

                        if (castlingRookSquare != -1) {
                            int rookTarget = castlingRookTarget();
                            undoStack[(undoStackTop++)] = (byte)board[rookTarget];
                            undoStack[(undoStackTop++)] = (byte)rookTarget;

                            undoStack[(undoStackTop++)] = (byte)board[castlingRookSquare];
                            undoStack[(undoStackTop++)] = (byte)castlingRookSquare;
                        }
                        else {
                            undoStack[(undoStackTop++)] = -1;
                        }
                    }
                    // Written before the board changes, because it reads the moving piece and
                    // whether the capture square is occupied.
                    appendSan(sideToMove, fromSquare, toSquare, captureSquare, castlingRookSquare, promoteTo);
                    lastFromSquare = fromSquare;
                    lastToSquare = toSquare;
                    acquireBoardLock();
                    // En passant: the passed pawn is removed separately and its screen square
                    // repainted.
                    if (captureSquare != toSquare) {
                        if (board[captureSquare] != 0) {
                            board[captureSquare] = 0;
                            capturePiece = true;
                        }
                        if (flipped) {
                            captureSquare = 63 - captureSquare;
                        }
                        dirty[(captureSquare)] = true;
                    }
                    if (board[toSquare] != 0) {
                        capturePiece = true;
                    }

                    board[toSquare] = board[fromSquare];
                    // promoteTo 5 for black stores -5.
                    if (promoteTo != 0) {
                        board[toSquare] = (promoteTo * sideToMove);
                    }
                    board[fromSquare] = 0;
                    // toIn is already a screen index.
                    dirty[toIn] = true;

                    sideToMove = -sideToMove;
                    boardLocked = false;
                    if (sideToMove == 1) {
                        ++fullmoveNumber;
                    }

                    // Any king move drops both of that side's rights; after a validated castling
                    // the rook also jumps to the d or f file.
                    if (pieceID == 6) {
                        if (mover == 1) {
                            whiteKingSquare = toSquare;
                            if ((castlingRights & 0x1) == 0x1) {
                                --castlingRights;
                            }
                            if ((castlingRights & 0x2) == 0x2) {
                                castlingRights -= 2;
                            }
                        }
                        else {
                            blackKingSquare = toSquare;
                            if ((castlingRights & 0x4) == 0x4) {
                                castlingRights -= 4;
                            }
                            if ((castlingRights & 0x8) == 0x8) {
                                castlingRights -= 8;
                            }
                        }

                        int rookDest;
                        if ((castlingRookSquare != -1) && ((rookDest = castlingRookTarget()) != -1)) {
                            acquireBoardLock();
                            board[rookDest] = board[castlingRookSquare];
                            board[castlingRookSquare] = 0;
                            boardLocked = false;

                            if (flipped) {
                                rookDest = 63 - rookDest;
                                castlingRookSquare = 63 - castlingRookSquare;
                            }
                            dirty[(rookDest)] = true;
                            dirty[(castlingRookSquare)] = true;
                            castlingRookSquare = -1;
                        }
                    }
                    if (pieceID == 4) {
                        // a rook leaving its corner loses that castling right
                        int rookFile = fileOf(fromSquare);
                        int rookRank;
                        if ((rookRank = rankOf(fromSquare)) == 0) {
                            if ((rookFile == 0) && ((castlingRights & 0x8) == 0x8)) {
                                castlingRights -= 8;
                            }
                            else if ((rookFile == 7) && ((castlingRights & 0x4) == 0x4)) {
                                castlingRights -= 4;
                            }
                        }
                        else if (rookRank == 7) {
                            if ((rookFile == 0) && ((castlingRights & 0x2) == 0x2)) {
                                castlingRights -= 2;
                            }
                            else if ((rookFile == 7) && ((castlingRights & 0x1) == 0x1)) {
                                --castlingRights;
                            }
                        }
                    }

                    // Online games always take the reset branch, so repetition and the fifty-move
                    // count are only tracked offline.
                    if ((!online) && (!capturePiece) && (pieceID != 1)) {
                        ++halfmoveClock;
                        recordRepetition();
                    }
                    else {
                        halfmoveClock = 0;
                        repetitionCount = 0;
                        repetitionStride = 0;
                    }

                    // The mover's clock loses the time since clockStart: white thinking 12 s on a
                    // 300 s clock leaves 288. Without a preset the time is negated and the clock
                    // grows.
                    long timeTaken = (System.currentTimeMillis() - clockStart) / 1000L;
                    if (clockMinutes == 0) {
                        timeTaken = -timeTaken;
                    }
                    if (sideToMove == 1) {
                        blackClock -= (int) timeTaken;
                    }
                    else {
                        whiteClock -= (int) timeTaken;
                    }
                    clockStart = System.currentTimeMillis();
                    // e2-e4 sets 44 (e3); any other move sets -1.
                    enPassantSquare = doubleStepSquare;
                    captureSquare = -1;
                    // Now tested for the side that must answer.
                    inCheck = leavesKingInCheck(-1, -1, sideToMove);
                    if ((!online) && (gameOver == false)) {
                        checkGameEnd();
                    }
                    // Offline two-player game: the board turns so the side to move sits at the
                    // bottom.
                    if ((!online) && (localGame)) {
                        if (((flipped) && (sideToMove == 1)) || ((flipped == false) && (sideToMove == -1))) {
                            flip = true;
                        }
                    }
                    if ((inCheck) && (gameOver == false)) {
                        moveHistory = (moveHistory + "+");
                    }
                    if ((inCheck) && (gameOver == false)) {
                        Chess.playSound("check.mid");
                    }
                }
            }
            // Rebuilds the captured-piece strings from the new board.
            if (capturePiece) {
                loadFen(toFen());
            }
        }
        // Skipped while a promotion choice is open, so the selection and trial squares survive
        // until OK.
        if (promotionPending == false) {
            dirty[(fromIn)] = true;
            selectedSquare = -1;
            captureSquare = -1;
            doubleStepSquare = -1;
            castlingRookSquare = -1;
            promoteTo = 0;
            promotionPending = false;

            if (hintsOn) {
                clearHints(false);
                setHints(hintsOn);
            }
            if (flip) {
                flipBoard();
            }
        }
        // Hands the turn to the AI after the player's move.
        if ((!online) && (localGame == false) && (sideToMove != humanSide) && (state == 3)) {
            aiMovePending = true;
        }
    }

    /**
     * A first press on a piece of the side to move selects it, and the next press tries the move.
     * tryMove clears the selection either way, so pressing the selected square again deselects it.
     */
    private void selectCursorSquare() {
        if (((sideToMove == humanSide) || ((online == false) && (localGame))) && (observing == false)) {
            int loc = cursorSquare;
            if (flipped) {
                loc = 63 - loc;
            }
            if (selectedSquare == -1) {
                if (isSideAt(loc, sideToMove)) {
                    selectedSquare = cursorSquare;
                    dirty[(cursorSquare)] = true;
                    endReason = "";
                }
            }
            else {
                tryMove(selectedSquare, cursorSquare);
            }
        }
    }

    /**
     * Moves the screen cursor with wrap-around inside a row and over the board: LEFT from 56 goes
     * to 63, RIGHT from 63 to 56, UP from 4 to 60.
     */
    private void moveCursor(int key) {
        int show = cursorSquare;
        if (key == Canvas.LEFT) {
            cursorSquare = (cursorSquare + 63) % 64;
            if (cursorSquare % 8 == 7) {
                cursorSquare = (cursorSquare + 8) % 64;
            }
        }
        else if (key == Canvas.RIGHT) {
            ++cursorSquare;
            if (cursorSquare % 8 == 0) {
                cursorSquare = (cursorSquare + 64 - 8) % 64;
            }
        }
        else if (key == Canvas.DOWN) {
            cursorSquare = (cursorSquare + 8) % 64;
        }
        else if (key == Canvas.UP) {
            cursorSquare = (cursorSquare + 64 - 8) % 64;
        }
        dirty[(show)] = true;
        dirty[(cursorSquare)] = true;
        // With hints on and nothing selected, target hints follow the cursor.
        if ((hintsOn) && (selectedSquare == -1) && (show != cursorSquare)) {
            clearHints(true);
            int loc = cursorSquare;
            if (flipped) {
                loc = 63 - loc;
            }
            if (isSideAt(loc, sideToMove)) {
                showHintsFor(loc);
            }
        }
    }

    /**
     * Dispatches on the current left label, then plays the title music when the board is inactive
     * or stops it when active.
     */
    public final void handleLeftSoftKey() {
        System.out.println("--------game left-----" + boardActive + "=" + pendingAction);
        if (exiting == false) {
            if (leftLabel.equals("OK")) {
                handleOkKey();
            }
            else if (leftLabel.equals("YES")) {
                handleYesKey();
            }
            else if (leftLabel.equals("VIEW")) {
                cycleInfoPanel();
            }
        }

        if (boardActive) {
            if (chess.soundEnabled) {
                Chess.stopTitleMusic();
            }
        }
        else {
            if (chess.soundEnabled) {
                Chess.playTitleMusic();
            }
        }
    }

    /**
     * Dispatches on the current right label, with the same music rule as the left key.
     */
    public final void handleRightSoftKey() {
        if (exiting == false) {
            if (rightLabel.equals("MENU")) {
                showMainMenu();
            }
            else if (rightLabel.equals("CANCEL")) {
                handleCancelKey();
            }
            else if (rightLabel.equals("BACK")) {
                resumeGame();
            }
            else if (rightLabel.equals("NO")) {
                clearPendingAction();
            }
        }

        if (boardActive) {
            if (chess.soundEnabled) {
                Chess.stopTitleMusic();
            }
        }
        else {
            if (chess.soundEnabled) {
                Chess.playTitleMusic();
            }
        }
    }

    /**
     * Keys go to scrolling while a panel, the promotion menu, the main menu or a server dialog is
     * up. Otherwise chess.keyMap slots 0..7 mean left, right, up, down, select, flip, hints and
     * flash last move, falling back to the standard game actions.
     */
    public final void handleKeyPress(int keyCode, int action) {
        if (((exiting == false) && ((panelIndex != 0) || (promotionPending) || (menuOpen) || (state == 7)))) {
            handleNavigationKey(keyCode, action);
            return;
        }
        if ((exiting == false) && (boardActive)) {
            if (keyCode == chess.keyMap[1]) {
                moveCursor(Canvas.RIGHT);
                return;
            }
            else if (keyCode == chess.keyMap[0]) {
                moveCursor(Canvas.LEFT);
                return;
            }
            else if (keyCode == chess.keyMap[2]) {
                moveCursor(Canvas.UP);
                return;
            }
            else if (keyCode == chess.keyMap[3]) {
                moveCursor(Canvas.DOWN);
                return;
            }
            else if (keyCode == chess.keyMap[4]) {
                selectCursorSquare();
                return;
            }
            else if (keyCode == chess.keyMap[6]) {
                setHints((hintsOn == false));
                return;
            }
            else if (keyCode == chess.keyMap[5]) {
                flipBoard();
                return;
            }
            else if (keyCode == chess.keyMap[7]) {
                if ((lastFromSquare != -1) && (lastToSquare != -1)) {
                    flashCountdown = 5;
                    return;
                }
            }
            else {
                switch (action) {
                    case Canvas.UP:
                        moveCursor(Canvas.UP);
                        return;
                    case Canvas.LEFT:
                        moveCursor(Canvas.LEFT);
                        return;
                    case Canvas.RIGHT:
                        moveCursor(Canvas.RIGHT);
                        return;
                    case Canvas.DOWN:
                        moveCursor(Canvas.DOWN);
                        return;
                    case Canvas.FIRE:
                        selectCursorSquare();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called from outside each frame: it checks for request timeouts, finishes hiding the canvas
     * on exit, and otherwise draws the frame and pushes it.
     */
    public final void updateDisplay() {
        if (acquireFrameLock()) {
            // a server request taking over 15 seconds is retried, at most twice
            if ((requestStartTime > 0) && (requestStartTime + 15000 < System.currentTimeMillis())) {
                ++timeoutRetries;
                // The first and second timeouts restart the request and the third shows the error;
                // a join in state 2 is not restarted.
                if ((timeoutRetries <= 2) && (state != 2)) {
                    // The stuck thread finishes on its own; the new one takes over because
                    // pollThread no longer names the old one.
                    pollThread = new Thread(this);
                    pollThread.start();
                }
                else {
                    networkResult = -1;
                    statusMessage = "Timed out talking to server. Go back to the main menu and rejoin the game.";
                    waitingRequest = false;
                    boardActive = false;
                }
                requestStartTime = 0;
            }
            if (exiting) {
                canvas.flush();
                canvas.hide();
                if (canvas.visible == false) {
                    exiting = false;
                    leftLabel = "VIEW";
                    rightLabel = "MENU";
                }
            }
            else {
                drawFrame();

                if (repaintNeeded) {
                    repaintNeeded = false;
                    canvas.flush();
                    canvas.hide();
                }
            }
        }

        frameLocked = false;
    }

    /**
     * Waits for applyServerState to finish, then draws a dialog, the full screen, or only the
     * dirty squares plus clock and overlays.
     */
    private void drawFrame() {
        waitForBusyFlag();

        if ((state == 7) && (redrawRequested)) {
            redrawRequested = false;
            drawDialogPanel(true);
        }
        if (statusMessage.length() > 0) {
            redrawAllWithBackground();
            return;
        }
        if ((state == 3) && (panelIndex == 0)) {
            if (redrawRequested) {
                redrawRequested = false;
                redrawAllWithBackground();
            }
            else if (state != 7) {
                // The clock is redrawn on every frame so it ticks.
                drawClockPanel();

                if (flashCountdown > 0) {
                    --flashCountdown;
                    dirty[(flipped ? 63 - lastFromSquare : lastFromSquare)] = true;
                    dirty[(flipped ? 63 - lastToSquare : lastToSquare)] = true;
                }
                for (int i = 0; i < 64; i++) {
                    if (dirty[(i)]) {
                        dirty[(i)] = false;
                        drawSquare(i);
                    }
                }
                if (promotionPending) {
                    drawPromotionMenu();
                }
                else {
                    drawMenuOverlay();
                }
            }
            repaintNeeded = true;
        }
    }

    /**
     * Drops the images unless chess.keepImages is set, and always drops the IM form, so the next
     * game rebuilds it.
     */
    private void releaseResources() {
        acquireFrameLock();
        if (chess.keepImages == false) {
            boardImage = null;
            piecesImage = null;
            statusImage = null;
            barImage = null;
            titleImage = null;
            canvas.releaseImages();
        }
        imRecipient = null;
        imText = null;
        imForm = null;
        System.gc();
    }

    /**
     * 2 and 8 move one line, 3 and 9 move a page, and 5 or FIRE acts as the left soft key while
     * the board is inactive. The delta moves the promotion choice (0..3), the menu cursor or the
     * scroll offset, clamped: 20 lines with 8 visible allow offsets 0..12.
     */
    private void handleNavigationKey(int keyCode, int action) {
        int delta = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                delta = -1;
                break;
            case Canvas.KEY_NUM3:
                delta = -visibleLines;
                break;
            case Canvas.KEY_NUM8:
                delta = 1;
                break;
            case Canvas.KEY_NUM9:
                delta = visibleLines;
                break;
            default:
                switch (action) {
                    case Canvas.UP:
                        delta = -1;
                        break;
                    case Canvas.DOWN:
                        delta = 1;
                        break;
                    default:
                        break;
                }
                break;
        }
        if ((keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) && !boardActive) {
            handleLeftSoftKey();
        }
        if (delta != 0) {
            if (promotionPending) {
                promoteTo = Math.min(3, Math.max(promoteTo + delta, 0));
                return;
            }
            if (menuOpen) {
                menuIndex = Math.min(menuCount - 1, Math.max(menuIndex + delta, 0));
                return;
            }
            int previous = scrollOffset;
            scrollOffset = Math.min(Math.max(0, scrollOffset + delta), Math.max(totalLines - visibleLines, 0));
            if (previous != scrollOffset) {
                acquireFrameLock();
                drawPanel();
                frameLocked = false;
            }
        }
    }

    /**
     * Mirrors the view: cursor and selection keep pointing at the same board squares, and every
     * square is repainted.
     */
    private void flipBoard() {
        flashCountdown = 0;
        flipped = !flipped;
        cursorSquare = 63 - cursorSquare;
        if (selectedSquare != -1) {
            selectedSquare = 63 - selectedSquare;
        }
        for (int i = 0; i < 64; ++i) {
            dirty[(i)] = true;
        }
    }

    /**
     * Paints screen square sq: the light or dark half of board.png by parity, then the flash,
     * highlight or cursor frame, then the piece sprite.
     */
    private void drawSquare(int sq) {
        int x = squareX[sq];
        int y = squareY[sq];
        int boardSq = sq;
        if (flipped) {
            boardSq = 63 - sq;
        }
        graphics.setClip(x, y, cellImageWidth, cellImageHeight);

        // When row and column parities match, the left cell is used: screen 0 uses the left cell,
        // screen 1 the right.
        if ((sq / 8 % 2 - sq % 2) == 0) {
            graphics.drawImage(boardImage, x + cellOffsetX, y + cellOffsetY, 20);
        }
        else {
            graphics.drawImage(boardImage, x + cellOffsetX - boardImage.getWidth() / 2, y + cellOffsetY, 20);
        }

        // The flash takes precedence over highlights and the cursor frame.
        if ((flashCountdown > 0) && (flashCountdown % 2 == 0) && ((lastFromSquare == boardSq) || (lastToSquare == boardSq))) {
            graphics.setColor(255, 145, 128);
            graphics.setClip(x + 1, y + 1, cellImageWidth - 2, cellImageHeight - 2);
            graphics.fillRect(x, y, cellImageWidth, cellImageHeight);
        }
        else {
            if (highlights[(boardSq)] != 0) {
                if (highlights[(boardSq)] == 1) {
                    graphics.setColor(8454016);
                }
                else if (highlights[(boardSq)] == 2) {
                    graphics.setColor(16777088);
                }
                else if (highlights[(boardSq)] == 4) {
                    graphics.setColor(255, 145, 128);
                }
                graphics.setClip(x + 1, y + 1, cellImageWidth - 2, cellImageHeight - 2);
                graphics.fillRect(x, y, cellImageWidth, cellImageHeight);
            }
            if ((cursorSquare == sq) || (selectedSquare == sq)) {
                graphics.setColor(8388608);
                graphics.setClip(x, y, cellImageWidth, cellImageHeight);

                graphics.drawRect(x, y, cellImageWidth - 1, cellImageHeight - 1);
                graphics.drawRect(x + 1, y + 1, cellImageWidth - 3, cellImageHeight - 3);
            }
        }

        if (board[(boardSq)] != 0) {
            graphics.setClip(x + pieceOffsetX, y + pieceOffsetY, pieceWidth, pieceHeight);

            // The sprite column is magnitude - 1 in "PBNRQK" order; black pieces use the second
            // row, shifted up by pieceHeight.
            if (board[(boardSq)] > 0) {
                graphics.drawImage(piecesImage, x + pieceOffsetX - (Math.abs(board[(boardSq)]) - 1) * pieceWidth, y + pieceOffsetY, 20);
            }
            else {
                graphics.drawImage(piecesImage, x + pieceOffsetX - (Math.abs(board[(boardSq)]) - 1) * pieceWidth, y + pieceOffsetY - pieceHeight, 20);
            }
        }
    }

    /**
     * Draws the status bar: an icon for each side with a frame on the side to move, the live
     * clock, the result once the game is over, and on the right the waiting, opponent-turn, check
     * and unread icons.
     */
    private void drawClockPanel() {
        int xOffset = Math.max(0, (screenWidth - 176) / 2), clockSeconds;
        int yOffset = Math.max(0, (screenHeight - 220) / 2);
        int barWidth = Math.min(176, screenWidth);
        canvas.setSelection(-1, -1);

        clockSeconds = whiteClock;
        if (sideToMove == -1) {
            clockSeconds = blackClock;
        }
        // The clock runs live only on a human's turn or on any offline turn; it counts down with a
        // preset and up without one.
        if ((gameOver == false) && (observing == false) && ((humanSide == sideToMove) || (online == false))) {
            if (clockMinutes > 0) {
                clockSeconds -= (int)(System.currentTimeMillis() - clockStart) / 1000;
            }
            else {
                clockSeconds += (int)(System.currentTimeMillis() - clockStart) / 1000;
            }
        }
        if (clockSeconds < 0) {
            clockSeconds = 0;
            // An offline clock running out makes the other side the winner.
            if ((gameOver == false) && (online == false) && (clockMinutes > 0)) {
                resultCode = -sideToMove;

                if (resultCode == 1) {
                    moveHistory = (moveHistory + " 1-0");
                    endReason = "Black clock expired.";
                }
                else if (resultCode == -1) {
                    moveHistory = (moveHistory + " 0-1");
                    endReason = "White clock expired.";
                }
                endGame();
            }
        }
        // 125 seconds shows as "2:05".
        int minutes = clockSeconds / 60;
        clockSeconds = clockSeconds - minutes * 60;
        String seconds;
        if (clockSeconds < 10) {
            seconds = ":0" + clockSeconds;
        }
        else {
            seconds = ":" + clockSeconds;
        }
        String clock = minutes + seconds;
        String resultString = "";
        if (gameOver) {
            if (resultCode == 9) {
                resultString = "Cancelled";
            }
            else if ((resultCode != 1) && (resultCode != -1)) {
                resultString = "Draw";
            }
            else {
                resultString = "Won";
            }
        }
        graphics.setClip(0, yOffset, barImage.getWidth(), barImage.getHeight());
        graphics.drawImage(barImage, 0, yOffset, 20);
        canvas.setFont(2, 0);
        // Alerts and status messages replace the whole bar.
        if (networkResult != 0) {
            canvas.drawText("GAME ALERT", xOffset, yOffset + 3, barWidth, 16, 0, 1);
            return;
        }
        if (statusMessage.length() > 0) {
            canvas.drawText("GAME MESSAGE", xOffset, yOffset + 3, barWidth, 16, 0, 1);
            return;
        }
        graphics.setColor(16774144);
        int x = xOffset + 4;
        if (gameOver == false) {
            graphics.setClip(x, yOffset, 16, 16);
            // status.png is a strip of 16-pixel cells; shifting the image left by index * 16
            // brings the wanted cell inside the clip.
            graphics.drawImage(statusImage, x - whiteIcon * 16, yOffset, 20);
            if ((gameOver == false) && (sideToMove == 1)) {
                graphics.drawRect(x, yOffset, 15, 15);
            }
            x = x + 16 + 1;

            graphics.setClip(x, yOffset, 9, 16);
            graphics.drawImage(statusImage, x - 176, yOffset, 20);
            x = x + 9 + 1;

            graphics.setClip(x, yOffset, 16, 16);
            graphics.drawImage(statusImage, x - blackIcon * 16, yOffset, 20);
            if ((gameOver == false) && (sideToMove == -1)) {
                graphics.drawRect(x, yOffset, 15, 15);
            }
            x = x + 16 + 2;

            if ((clock.length() > 0) && (observing == false)) {
                canvas.drawText(clock, x, yOffset + 4, canvas.charWidths[2] * 6, canvas.charHeights[2], 0, 0);
                x = x + canvas.charWidths[2] * 5 + 1;
            }
        }
        if ((gameOver) && (resultCode != 0)) {
            int resultIcon = 6;
            if (resultCode == -1) {
                resultIcon = 7;
            }
            graphics.setClip(x, yOffset, 16, 16);
            graphics.setClip(x, yOffset + (16 - pieceHeight) / 2, pieceWidth, pieceHeight);

            graphics.drawImage(statusImage, x - resultIcon * 16, yOffset, 20);
            x = x + 16 + 2;
        }
        if (resultString.length() > 0) {
            canvas.drawText(resultString, x, yOffset + 4, barWidth - x, canvas.charHeights[2], 0, 0);
        }
        // Right-hand icons are placed from right to left, each moving the next slot 16 pixels
        // left.
        int resultX = xOffset + barWidth - 4 - 16;

        if (waitingForServer) {
            graphics.setClip(resultX, yOffset, 16, 16);
            graphics.drawImage(statusImage, resultX - 160, yOffset, 20);
            resultX = resultX - 16;
        }
        else if ((((online == false) && (gameOver == false) && ((humanSide != sideToMove) && (localGame == false))) || ((online) && (gameOver == false) &&
                      (observing == false) && (humanSide != sideToMove)))) {
            graphics.setClip(resultX, yOffset, 16, 16);
            graphics.drawImage(statusImage, resultX - (144), yOffset, 20);
            resultX = resultX - 16;
        }
        else if (online) {
            resultX = resultX - 16;
        }
        if ((inCheck) && (gameOver == false)) {
            int checkIcon = 6;
            if (sideToMove == -1) {
                checkIcon = 7;
            }
            graphics.setClip(resultX, yOffset, 16, 16);
            graphics.setColor(16724736);

            graphics.fillRect(resultX, yOffset, 16, 16);
            graphics.drawImage(statusImage, resultX - checkIcon * 16, yOffset, 20);
            resultX = resultX - 16;
        }
        if (unreadMessages) {
            graphics.setClip(resultX, yOffset, 16, 16);
            graphics.drawImage(statusImage, resultX - (16 * 8), yOffset, 20);
        }
    }

    /**
     * Draws the border, a black fill, then all 64 squares.
     */
    private void drawBoardSquares() {
        graphics.setClip(boardX - 1, boardY - 1, boardPixels + 2, boardPixels + 2);

        graphics.setColor(0, 0, 0);
        graphics.drawRect(boardX - 1, boardY - 1, boardPixels + 1, boardPixels + 1);
        graphics.setClip(boardX, boardY, boardPixels, boardPixels);
        graphics.setColor(0, 0, 0);

        graphics.fillRect(boardX, boardY, boardPixels, boardPixels);
        for (int j = 0; j < 64; ++j) {
            drawSquare(j);
        }
    }

    /**
     * Draws piece letters perRow to a row, each row centred on what is left: 7 pieces with perRow
     * 5 give a row of 5, then a centred row of 2. A spriteYOffset of pieceHeight selects the black
     * sprites.
     */
    private void drawPieceString(String pieces, int numPieces, int perRow, int width, int x, int y, int cellWidth, int cellHeight, int spriteYOffset) {
        int length = pieces.length();
        int sx = x + (width - Math.min(numPieces, perRow) * cellWidth) / 2;
        for (int j = 0; j < length; ++j) {
            if (((j > 0) && (j % perRow == 0))) {
                y += cellHeight;
                numPieces = (numPieces - perRow);
                sx = x + (width - Math.min(numPieces, perRow) * cellWidth) / 2;
            }
            int spriteX = "PBNRQK".indexOf(pieces.charAt(j));
            graphics.setClip(sx, y, pieceWidth, pieceHeight);
            graphics.drawImage(piecesImage, sx - spriteX * pieceWidth, y - spriteYOffset, 20);
            sx = sx + cellWidth;
        }
    }

    /**
     * Lays out the two captured strings in cells 1.5 times a sprite, around one third and two
     * thirds of the panel height. Rows are squeezed when they do not fit, and both blocks move up
     * if black's would overflow.
     */
    private void drawCapturedPieces(int x, int y, int panelWidth, int panelHeight) {
        int iconWidth = 3 * pieceWidth / 2;
        int iconHeight = 3 * pieceHeight / 2;
        int perRow = panelWidth / iconWidth;
        int whiteCount = whiteCaptured.length();
        int blackCount = blackCaptured.length();
        int whiteRows = (whiteCount + perRow - 1) / perRow;
        int blackRows = (blackCount + perRow - 1) / perRow;
        if ((whiteRows + blackRows) * iconHeight > panelHeight) {
            iconHeight = panelHeight / (whiteRows + blackRows);
        }
        int whiteY = Math.max(y + 2, y + panelHeight / 3 - whiteRows * iconHeight / 2);
        int blackY = Math.max(whiteY + whiteRows * iconHeight, y + 2 * panelHeight / 3 - blackRows * iconHeight / 2);
        if (blackY + blackRows * iconHeight > y + panelHeight) {
            blackY = y + panelHeight - 2 - blackRows * iconHeight;
            whiteY = blackY - whiteRows * iconHeight;
        }

        drawPieceString(whiteCaptured, whiteCount, perRow, panelWidth, x, whiteY, iconWidth, iconHeight, 0);
        drawPieceString(blackCaptured, blackCount, perRow, panelWidth, x, blackY, iconWidth, iconHeight, pieceHeight);
    }

    /**
     * Draws a server dialog: when the session has a banner, a framed header holding it, then the
     * scrollable text below, with visibleLines reduced by the banner height.
     */
    private void drawDialogPanel(boolean clearArea) {
        Image image = session.bannerImage;
        int x = canvas.areaX;
        int y = canvas.areaY;
        int width = canvas.areaWidth;
        int height = canvas.areaHeight;
        if (image != null) {
            int tint = session.fillColor;
            int accent = session.borderColor;
            if (clearArea) {
                graphics.setClip(x - 1, y - 1, width + 8, image.getHeight() + 6);
                graphics.setColor(tint);
                graphics.fillRect(x, y, width + 8 - 2, image.getHeight() + 3);
                graphics.setColor(accent);
                graphics.drawRect(x, y, width - 1, image.getHeight() + 1);
                graphics.setColor(56, 48, 72);
                graphics.fillRect(x, y + image.getHeight() + 2, width + 8 - 1, 1);
                graphics.fillRect(x, y + image.getHeight() + 4, width + 8 - 1, 1);
                graphics.fillRect(x + width + 1, y - 1, 1, 1);
                graphics.fillRect(x + width + 8 - 2, y, 1, image.getHeight() + 1);
                graphics.setColor(144, 136, 136);
                graphics.fillRect(x - 1, y + image.getHeight() + 3, width + 8, 1);
                graphics.fillRect(x + width + 1, y + image.getHeight() + 4, 1, 1);
                graphics.setClip(x + (width + 8 - 1 - image.getWidth()) / 2, y + 1, image.getWidth(), image.getHeight());
                graphics.drawImage(image, x + (width + 8 - 1 - image.getWidth()) / 2, y + 1, 20);
            }
            y = y + image.getHeight() + 3;
            height = height - (image.getHeight() + 3);
            visibleLines = (height / canvas.charHeights[0]);
        }
        canvas.drawPanel(canvas.areaX, y, canvas.areaWidth, height, true);

        canvas.drawScroll(totalLines, visibleLines, scrollOffset, canvas.areaX + 3, y + 3, canvas.areaWidth - 4 - 8, height - 6);
        if (panelBody.length() > 0) {
            boolean dotsPending = false;
            // Text ending in "..." gains a dot on every fourth frame as a progress animation and
            // is re-wrapped as it grows.
            if (panelBody.endsWith("...")) {
                dotsPending = true;

                ++dotAnimCounter;
                if (dotAnimCounter > 3) {
                    panelBody = panelBody + ".";
                    dotAnimCounter = 0;
                    totalLines = canvas.wrap(panelBody, 15, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6);
                }
            }

            canvas.setFont(0, 0);
            canvas.drawText(panelBody, canvas.areaX + 3, y + 3, canvas.areaWidth - 4 - 8, height - 6, scrollOffset, dotsPending ? 1 : 0);
        }

        repaintNeeded = true;
    }

    /**
     * Draws a titled info panel, or the server dialog when in state 7; the captured-pieces panel
     * gets a cleared area instead of a scroll bar.
     */
    private void drawPanel() {
        if (state == 7) {
            drawDialogPanel(false);
            return;
        }
        boolean textMode = true;
        if (panelIndex == 2) {
            textMode = false;
        }
        canvas.drawHeader(canvas.areaX, canvas.areaY, canvas.areaWidth, 12, panelTitle);
        canvas.drawPanel(canvas.areaX, canvas.areaY + 12, canvas.areaWidth, canvas.areaHeight - 12, textMode);

        if (textMode) {
            canvas.drawScroll(totalLines, visibleLines, scrollOffset, canvas.areaX + 3, canvas.areaY + 12 + 3, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6);
        }
        else {
            fillArea(canvas.areaX + 3, canvas.areaY + 12 + 3, canvas.areaWidth - 6, canvas.areaHeight - 12 - 6);
        }
        if (panelBody.length() > 0) {
            canvas.setFont(0, 0);
            canvas.drawText(panelBody, canvas.areaX + 3, canvas.areaY + 12 + 3, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6, scrollOffset, 0);
        }

        repaintNeeded = true;
    }

    /**
     * Draws the four promotion choices beside their sprites. Row i uses sprite column 4 - i, so
     * queen, rook, knight and bishop line up with the labels and with the 5 - index mapping in
     * handleOkKey.
     */
    private void drawPromotionMenu() {
        int itemHeight = pieceHeight + 2;
        int menuWidth = canvas.charWidths[0] * 14;
        int left = canvas.areaX + (canvas.areaWidth - menuWidth) / 2;
        int menuHeight = itemHeight * 5 + canvas.charHeights[0] + 4;
        int top = Math.max(boardY, canvas.areaY + 8 + canvas.areaHeight / 2 - menuHeight / 2);
        int colorOffset = 0;
        graphics.setClip(left, top, menuWidth, menuHeight);

        graphics.setColor(3752524);
        graphics.fillRect(left, top, menuWidth, menuHeight);

        graphics.setColor(255, 255, 255);
        graphics.drawRect(left, top, menuWidth - 1, menuHeight - 1);

        canvas.setFont(0, 0);
        canvas.textOffset = Math.max(itemHeight - canvas.charHeights[0], 0);
        canvas.drawText("`Promote Pawn", left, top + 3, menuWidth, menuHeight, 0, 1);
        int itemsTop = top + (canvas.charHeights[0] + 4);
        int itemsLeft = left + (menuWidth - canvas.charWidths[0] * 8 - 2 * pieceWidth) / 2;

        canvas.setSelection(promoteTo, promoteTo);
        canvas.setFont(0, 1);
        canvas.drawText("Queen|Rook|Knight|Bishop", itemsLeft + 2 * canvas.charWidths[0] + pieceWidth, itemsTop + itemHeight / 2, menuWidth - 8, menuHeight, 0, 0);
        canvas.textOffset = 0;
        canvas.setSelection(-1, -1);

        if (sideToMove == -1) {
            colorOffset = pieceHeight;
        }
        for (int i = 0; i < 4; ++i) {
            graphics.setClip(itemsLeft + canvas.charWidths[0], itemsTop + itemHeight / 2 + (itemHeight * i), pieceWidth, pieceHeight);

            graphics.drawImage(piecesImage, itemsLeft + canvas.charWidths[0] - (4 - i) * pieceWidth, itemsTop + itemHeight / 2 + (itemHeight * i) - colorOffset, 20);
        }
    }

    /**
     * Draws the menu, a status message or an info dialog, in that order of priority, in a box
     * under the title image over the board; the menu gets pointer marks at both ends of the
     * selected line.
     */
    private void drawMenuOverlay() {
        if ((menuOpen) || (networkResult != 0) || (statusMessage.length() > 0) || ((infoText.length() > 0) && (pendingAction != 0))) {
            String overlayText = statusMessage;
            if (menuOpen) {
                overlayText = menuText;
            }
            if (overlayText.length() == 0) {
                overlayText = infoText;
            }
            int menuWidth = titleImage.getWidth();
            int left = (Chess.canvas.getWidth() - titleImage.getWidth()) / 2;
            // Height is the wrapped line count plus one, in text lines.
            int menuHeight = canvas.wrap(overlayText, boardY, menuWidth - 8, boardPixels) + 1;
            menuHeight *= canvas.charHeights[0];
            int top = barImage.getHeight() + boardImage.getHeight() / 2;
            graphics.setClip((Chess.canvas.getWidth() - titleImage.getWidth()) / 2, barImage.getHeight() + boardImage.getHeight() / 2, titleImage.getWidth(),
                                 titleImage.getHeight());
            graphics.drawImage(titleImage, (Chess.canvas.getWidth() - titleImage.getWidth()) / 2, barImage.getHeight() +
             boardImage.getHeight() / 2, 20);
            top = top + (titleImage.getHeight() - 2);

            graphics.setClip(left, top, menuWidth, menuHeight);
            graphics.setColor(96, 96, 96);
            graphics.fillRect(left, top, menuWidth, menuHeight);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(left + 2, top, menuWidth - 4, menuHeight - 2);
            canvas.setFont(0, 1);

            if (menuOpen) {
                int itemHeight = top + canvas.charHeights[0] / 2 + (menuIndex * canvas.charHeights[0]);
                PokerCanvas.drawClipped(graphics, Chess.canvas.pointerImage, left + 2, itemHeight, Chess.canvas.pointerImage.getWidth() / 2,
                                                 Chess.canvas.pointerImage.getHeight(), 0, 0);
                PokerCanvas.drawClipped(graphics, Chess.canvas.pointerImage, left + menuWidth - 2 - Chess.canvas.pointerImage.getWidth() /
                    2, itemHeight, Chess.canvas.pointerImage.getWidth() / 2, Chess.canvas.pointerImage.getHeight(),
                                                 Chess.canvas.pointerImage.getWidth() / 2, 0);
                canvas.setSelection(menuIndex, menuIndex);
            }
            canvas.drawText(overlayText, left + 4, top + canvas.charHeights[0] / 2, menuWidth - 8, menuHeight, 0, 1);

            drawClockPanel();

            if (statusMessage.endsWith("...")) {
                ++dotAnimCounter;
                if (dotAnimCounter > 3) {
                    statusMessage = statusMessage + ".";
                    dotAnimCounter = 0;
                }
            }
        }
    }

    private void fillArea(int x, int y, int w, int h) {
        graphics.setColor(0x000000);
        graphics.setClip(x, y, w, h);

        graphics.fillRect(x, y, w, h);
    }

    /**
     * Repaints the whole area. With an alert or status message the board is left black and only
     * the overlay shows.
     */
    private void redrawAllWithBackground() {
        graphics.setColor(12763842);
        graphics.setClip(canvas.areaX, canvas.areaY, canvas.areaWidth, canvas.areaHeight);

        graphics.fillRect(canvas.areaX, canvas.areaY, canvas.areaWidth, canvas.areaHeight);
        if (state == 7) {
            drawDialogPanel(true);
        }
        else {
            fillArea(canvas.areaX, canvas.areaY + 16, canvas.areaWidth, canvas.areaHeight - 16);
            if (networkResult == 0) {
                if (statusMessage.length() == 0) {
                    drawBoardSquares();
                    drawClockPanel();
                }
            }
            drawMenuOverlay();
        }
        repaintNeeded = true;
    }

    /**
     * Decodes a reply in fixed order: poll interval, both clocks, elapsed seconds, rematch state,
     * humanSide, clockMinutes, pendingAction, last move, ten statistics, then FEN, history,
     * rating, info, opponent name and rating, then messages. Every read is guarded, so a short
     * reply leaves the later fields as they were.
     */
    private void applyServerState() {
        boolean observed = observing;
        int prevSideToMove = sideToMove;
        int elapsedSeconds = 0;
        waitForBusyFlag();

        busy = true;
        if (networkResult != 0) {
            statusMessage = session.errorText;
            if (statusMessage.length() == 0) {
                statusMessage = "Invalid response from server.";
            }
            statusMessage = (statusMessage + "|Go back to the main menu and rejoin the game.");
        }
        else {
            timeoutRetries = 0;
            if (session.hasNextInt()) {
                pollIntervalMs = session.nextInt();
            }
            if (session.hasNextInt()) {
                whiteClock = session.nextInt();
            }
            if (session.hasNextInt()) {
                blackClock = session.nextInt();
            }
            if (session.hasNextInt()) {
                elapsedSeconds = session.nextInt();
            }
            if (session.hasNextInt()) {
                int rematchState;
                // 2 clears localGame, and 0 clears canRematch.
                if ((rematchState = session.nextInt()) == 2) {
                    localGame = false;
                }
                else {
                    localGame = true;
                }
                if (rematchState == 0) {
                    canRematch = false;
                }
                else {
                    canRematch = true;
                }
            }
            if (session.hasNextInt()) {
                humanSide = session.nextInt();
            }
            if (session.hasNextInt()) {
                clockMinutes = session.nextInt();
            }
            if (session.hasNextInt()) {
                pendingAction = session.nextInt();
            }
            if (session.hasNextInt()) {
                lastFromSquare = session.nextInt();
            }
            if (session.hasNextInt()) {
                lastToSquare = session.nextInt();
            }
            for (int sq = 0; sq < statistics.length; ++sq) {
                if (session.hasNextInt()) {
                    statistics[sq] = session.nextInt();
                }
            }
            if (session.hasNextString()) {
                fen = session.nextString();
                // A FEN equal to lastSentFen with nothing pending is the position before the
                // player's unsent move, so it is not loaded over that move.
                if ((lastSentFen.length() == 0) || (networkResult != 0) || (pendingAction != 0) || (lastSentFen.compareTo(fen) != 0)) {
                    whiteCaptured = "";
                    blackCaptured = "";
                    loadFen(fen);
                    redrawRequested = true;
                    if ((hintsOn) && (sideToMove != prevSideToMove)) {
                        clearHints(false);
                        setHints(hintsOn);
                    }
                }
            }
            if (session.hasNextString()) {
                moveHistory = session.nextString();
            }
            if (session.hasNextString()) {
                playerRating = session.nextString();
            }
            if (session.hasNextString()) {
                infoText = session.nextString();
            }
            if (session.hasNextString()) {
                opponentName = session.nextString();
            }
            if (session.hasNextString()) {
                opponentRating = session.nextString();
            }
            if (session.hasNextInt()) {
                String me = chess.userName.toLowerCase();
                int msgCount = session.nextInt();
                for (int i = 0; i < msgCount; ++i) {
                    if (session.hasNextString()) {
                        String from = session.nextString();
                        String fromLower;
                        // Messages from the player or from "game" do not set the unread flag.
                        if (((fromLower = from.toLowerCase()).compareTo(me) != 0) && (fromLower.compareTo("game") != 0)) {
                            unreadMessages = true;
                        }
                        messages = (messages + from + ":|" + session.nextString() + "||");
                    }
                }
                // keep roughly the last 1000 characters, cut at a line break
                if (messages.length() > 1000) {
                    // A 1200-character log is cut from index 200 forward to the next '|'.
                    int overflow = messages.length() - 1000, endMessages = messages.length();
                    while ((messages.charAt(overflow) != '|') && (overflow < endMessages)) {
                        ++overflow;
                    }
                    messages = messages.substring(overflow);
                }
            }
        }
        // The server's elapsed time is charged to the opponent's clock; it is zero when the reply
        // predates the player's move, and negated without a preset so the clock grows.
        if (sideToMove != humanSide) {
            if ((lastSentFen.length() > 0) && (networkResult == 0) && (pendingAction == 0) && (lastSentFen.compareTo(fen) == 0)) {
                elapsedSeconds = 0;
            }
            else if (clockMinutes == 0) {
                elapsedSeconds = -elapsedSeconds;
            }
            if (sideToMove == 1) {
                whiteClock -= elapsedSeconds;
            }
            else {
                blackClock -= elapsedSeconds;
            }
        }
        busy = false;
        waitingForServer = false;

        if (cursorSquare >= 0) {
            dirty[(cursorSquare)] = true;
        }
        if (networkResult != 0) {
            menuOpen = false;
            panelIndex = 0;
            state = 4;
            redrawRequested = true;
        }
        if ((networkResult == 0) && ((state == 2) || (state == 3))) {
            statusMessage = "";
            state = 3;
            if (gameOver == false) {
                boardActive = true;
            }
            if ((localGame) && (opponentName.compareTo("?") == 0)) {
                observing = true;
            }
            else {
                observing = false;
            }
            inCheck = false;

            // Dialog codes: 2 and 3 set inCheck; 4, 5 and 9 end the game as white win, black win
            // or cancelled, and 6 ends it keeping resultCode. 15 reopens play with the cursor
            // reset; 1, 8, 13 and 16 show an OK message; 7, 12, 10 and 14 ask YES or NO.
            if ((pendingAction == 2) || (pendingAction == 3)) {
                inCheck = true;
                pendingAction = 0;
                infoText = "";
            }
            else if ((pendingAction == 4) || (pendingAction == 5) || (pendingAction == 6) || (pendingAction == 9)) {
                if (pendingAction == 4) {
                    resultCode = 1;
                }
                else if (pendingAction == 5) {
                    resultCode = -1;
                }
                else if (pendingAction == 9) {
                    resultCode = 9;
                }
                endReason = infoText;

                pendingAction = 0;
                infoText = "";
                if (gameOver == false) {
                    gameOver = true;
                    endGame();
                }
            }
            if (pendingAction == 15) {
                cursorSquare = 60;
                gameOver = false;
                menuOpen = false;
                panelIndex = 0;
                leftLabel = "OK";
                rightLabel = "";
                clockStart = System.currentTimeMillis();
            }
            if ((pendingAction == 1) || (pendingAction == 8) || (pendingAction == 13) ||
                    (pendingAction == 16)) {
                menuOpen = false;
                panelIndex = 0;
                leftLabel = "OK";
                rightLabel = "";
            }
            if ((pendingAction == 7) || (pendingAction == 12) || (pendingAction == 10) ||
                    (pendingAction == 14)) {
                menuOpen = false;
                panelIndex = 0;
                leftLabel = "YES";
                rightLabel = "NO";
            }
            if (pendingAction != 0) {
                redrawRequested = true;
            }
            else if (session.hasMore) {
                showServerMessage();
            }
            lastPollTime = System.currentTimeMillis();
            // Same scheduling as resumeGame, except that a finished game always waits three extra
            // intervals.
            if ((gameOver) || ((sideToMove == humanSide) && (observing == false))) {
                lastPollTime += pollIntervalMs;
                if ((localGame == false) || (gameOver)) {
                    lastPollTime += 2 * pollIntervalMs;
                }
            }
            if ((observed) && (observing == false)) {
                clockStart = System.currentTimeMillis();
            }
            // A turn change restarts the thinking time.
            if (sideToMove != prevSideToMove) {
                clockStart = System.currentTimeMillis();
            }
            updateStatusIcons();
        }
    }

    /**
     * Shows the session's extra content as a state 7 dialog with BACK, unless a dialog code is
     * pending, in which case it is aborted. The session may also rename the user, set a message or
     * add a command, and the first two are saved.
     */
    private void showServerMessage() {
        if (pendingAction != 0) {
            session.abort();
        }
        else {
            panelIndex = 0;
            rightLabel = "BACK";
            if (session.statusText.length() > 0) {
                chess.userName = session.statusText;
            }
            if (session.newMessage.length() > 0) {
                chess.message = session.newMessage;
            }
            if (session.statusText.length() + session.newMessage.length() > 0) {
                chess.saveSettings();
            }
            if (session.commandLabel.length() > 0) {
                chess.gameCanvas.extraCommand = new Command(session.commandLabel, Command.OK, 1);
                rightLabel = "";
            }
            int height = canvas.areaHeight - 6;
            if (session.bannerImage != null) {
                height = height - (session.bannerImage.getHeight() + 3);
            }
            panelBody = session.bodyText;
            scrollOffset = 0;
            visibleLines = height / canvas.charHeights[0];
            totalLines = canvas.wrap(panelBody, 15, canvas.areaWidth - 4 - 8, canvas.areaHeight - 12 - 6);
            state = 7;
            redrawRequested = true;
        }
    }

    /**
     * Sends the join request "0|", applies the reply unless it arrived after a final timeout, and
     * flips the board when the player has black.
     */
    private void joinGame() {
        state = 2;
        statusMessage = "Joining game|...";
        waitingForServer = true;
        networkResult = session.send(gameId, gameKey, "0|");
        serverStamp = session.stamp;

        lastPollTime = System.currentTimeMillis();
        requestStartTime = 0L;
        if (waitingRequest) {
            applyServerState();
        }
        if ((humanSide == -1) && (flipped == false)) {
            flipBoard();
        }
    }

    /**
     * Waits up to 25 x 10 ms for the flag, then takes it if it is free and returns whether it did.
     * synchronized orders only the acquirers; release is a plain write.
     */
    private synchronized boolean acquireBoardLock() {
        int tries = 25;
        boolean acquired = false;
        while ((boardLocked) && (tries-- > 0)) {
            pause(10);
        }
        if (boardLocked == false) {
            boardLocked = true;
            acquired = true;
        }
        return acquired;
    }

    /**
     * Same scheme for the frame flag, waiting up to 500 ms.
     */
    private boolean acquireFrameLock() {
        int tries = 50;
        boolean acquired = false;
        while ((frameLocked) && (tries > 0)) {
            --tries;
            pause(10);
        }
        if (frameLocked == false) {
            frameLocked = true;
            acquired = true;
        }
        return acquired;
    }

    /**
     * Waits up to 500 ms for busy to clear and returns whether it is still set.
     */
    private boolean waitForBusyFlag() {
        int max = 50;
        while ((busy) && (max > 0)) {
            --max;
            pause(10);
        }
        return busy;
    }

    /**
     * Sends "2|" plus "from|to|promotion|seconds|requestCode|stamp|" and any IM text with "~":
     * e2-e4 after 14 s sends "2|52|36|-|14|0|" followed by the stamp. The one-shot fields are
     * cleared before sending, so a move made during the request waits for the next one.
     */
    private void sendMove() {
        int elapsed = (int)((System.currentTimeMillis() - clockStart) / 1000L);
        // A recorded move reports its own thinking time; with no move to report, the seconds since
        // clockStart are sent, or 0 while observing or waiting for the opponent.
        if (lastMoveSeconds != 0) {
            elapsed = lastMoveSeconds;
        }
        if ((observing) || ((sideToMove != humanSide) && (lastFrom == -1))) {
            elapsed = 0;
        }
        String message = lastFrom + "|" + lastTo + "|" + lastPromotion + "|" + elapsed + "|" + requestCode + "|" + serverStamp + "|";
        requestCode = 0;
        if (imOutgoing.length() > 0) {
            message = (message + imOutgoing + "~");
            imOutgoing = "";
        }
        waitingForServer = true;
        lastMoveSeconds = 0;
        lastFrom = -1;
        lastTo = -1;
        lastPromotion = '-';
        if (cursorSquare >= 0) {
            dirty[(cursorSquare)] = true;
        }
        networkResult = session.send(gameId, gameKey, "2|" + message);
        serverStamp = session.stamp;
        lastPollTime = System.currentTimeMillis();
        requestStartTime = 0L;
        if (waitingRequest) {
            applyServerState();
        }
        if (gameOver) {
            boardActive = false;
        }
    }

    public static int sign(int value) {
        if (value < 0) {
            return -1;
        }
        else if (value <= 0) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * "e3" gives 4 + (7 - 2) * 8 = 44; anything that is not a file letter followed by a rank digit
     * gives -1.
     */
    private static int parseSquare(String text) {
        int result = -1, len = text.length();
        if (len > 1) {
            char ch = text.charAt(0);
            int rank = "12345678".indexOf(text.charAt(1));
            int file = "abcdefgh".indexOf(ch);
            if (rank > -1 && file > -1) {
                result = file + ((7 - rank) << 3);
            }
        }
        return result;
    }

    /**
     * Inverse of parseSquare: 44 gives "e3", and a square outside 0..63 gives "".
     */
    private String squareName(int sq) {
        String name = "";
        if (sq >= 0 && sq < 64) {
            int r = 7 - rankOf(sq);
            int f = fileOf(sq);
            name += "abcdefgh".charAt(f);
            name += "12345678".charAt(r);
        }
        return name;
    }

    /**
     * Row counted from the top, 0 for rank 8.
     */
    private static int rankOf(int sq) {
        return (sq >> 3);
    }

    private static int fileOf(int sq) {
        return (sq & 7);
    }

    /**
     * A side of 0 matches empty squares.
     */
    private boolean isSideAt(int sq, int side) {
        boolean result = false;
        if (sign(board[(sq)]) == side) {
            result = true;
        }
        return result;
    }

    /**
     * Finds the first other identical piece that can also reach to, then adds the file letter when
     * the files differ and the rank digit when the ranks differ: knights on b1 and f3 going to d2
     * give "b1".
     */
    private String disambiguation(int from, int to) {
        String result = "";
        String squareName = squareName(from);
        int other = -1;
        for (int match = board[(from)], i = 0; (i < 64 && other == -1); ++i) {
            if (i != from && match == board[(i)]) {
                if (canPieceReach(i, to)) {
                    other = i;
                }
            }
        }
        if (other != -1) {
            int fromRank = rankOf(from), otherRank = rankOf(other);
            if ((fileOf(from) != fileOf(other)) && squareName.length() > 1) {
                result = result + squareName.charAt(0);
            }
            if (fromRank != otherRank && squareName.length() > 0) {
                result = result + squareName.charAt(1);
            }
        }
        return result;
    }

    /**
     * Appends the move in algebraic form with '*' separators: a white pawn on e7 capturing on d8
     * and promoting to a queen on move 30 adds "*30.*exd8=Q".
     */
    private void appendSan(int side, int from, int to, int captureSq, int castleRook, int promotion) {
        String sq = squareName(to);
        char pieceChar = "PBNRQK".charAt(Math.abs(board[(from)]) - 1);
        moveHistory += '*';
        if (side == 1) {
            moveHistory = moveHistory + fullmoveNumber + "." + '*';
        }
        if (castleRook != -1) {
            if (fileOf(castleRook) == 0) {
                moveHistory += "O-O-O";
            }
            else {
                moveHistory += "O-O";
            }
            return;
        }
        else if (pieceChar != 'P') {
            moveHistory += pieceChar;
        }
        String disambig = disambiguation(from, to);
        if (disambig.length() > 0) {
            moveHistory += disambig;
        }
        else if (board[(captureSq)] != 0 && pieceChar == 'P') {
            String fromSq = squareName(from);
            moveHistory += fromSq.charAt(0);
        }
        // The capture square is still occupied here because appendSan runs before the move; for en
        // passant it is the passed pawn's square.
        if (board[(captureSq)] != 0) {
            moveHistory += "x";
        }
        moveHistory += sq;
        if (promotion != 0) {
            moveHistory += "=";
            moveHistory += "PBNRQK".charAt(Math.abs(promotion) - 1);
        }
    }

    /**
     * Steps from one square toward the other, excluding both ends, and fails on any occupied
     * square; callers first check that the line is straight or diagonal. 56 to 60 checks 57, 58
     * and 59.
     */
    private boolean pathClear(int from, int to) {
        int counter = 64;
        boolean result = true;
        int startRank = rankOf(from), endRank = rankOf(to);
        int startFile = fileOf(from), endFile = fileOf(to);
        int rankSign = sign(endRank - startRank), fileSign = sign(endFile - startFile);
        int r = startRank + rankSign, f = startFile + fileSign;
        while ((r != endRank || f != endFile) && counter > 0) {
            int s = (r << 3) + f;
            if (board[(s)] != 0) {
                result = false;
                break;
            }
            r += rankSign;
            f += fileSign;
            --counter;
        }
        return result;
    }

    /**
     * An a-file rook goes to the d-file and an h-file rook to the f-file on the same row, so 63
     * gives 61; any other file gives -1.
     */
    private int castlingRookTarget() {
        int result = -1;
        int castleFile = fileOf(castlingRookSquare);
        int castleRank = rankOf(castlingRookSquare);
        int castleToFile = castleFile;
        if (castleFile == 0) {
            castleToFile = 3;
        }
        else if (castleFile == 7) {
            castleToFile = 5;
        }
        if (castleToFile != castleFile) {
            result = (castleRank << 3) + castleToFile;
        }
        return result;
    }

    /**
     * Allows castling when the side and king target match, the right is held, the path from rook
     * to king is empty, and no enemy piece attacks the king's square or the square it passes. The
     * landing square is left to the self-check test in validateMove, and success stores the rook
     * square for tryMove and leavesKingInCheck.
     */
    private boolean canCastle(int from, int to, int side, int sideToCheck, int kingTarget, boolean hasRight, int castleRook, int passedSquare) {
        boolean result = false;
        if ((side == sideToCheck) && (to == kingTarget)) {
            if (hasRight && pathClear(castleRook, from)) {
                result = true;
                for (int i = 0; i < 64; ++i) {
                    if (isSideAt(i, sideToCheck) == false) {
                        if (attacksFrom(i, from, sideToCheck)) {
                            result = false;
                        }
                        if (attacksFrom(i, passedSquare, sideToCheck)) {
                            result = false;
                        }
                    }
                }
                if (result == true) {
                    castlingRookSquare = castleRook;
                }
            }
        }
        return result;
    }

    /**
     * One step in any direction, or one of four castlings: white to 58 (c1) with rook 56 passing
     * 59, white to 62 (g1) with rook 63 passing 61, black to 2 (c8) with rook 0 passing 3, black
     * to 6 (g8) with rook 7 passing 5.
     */
    private boolean kingMoveOk(int from, int to, int side) {
        boolean result = false;
        if (Math.abs(rankOf(from) - rankOf(to)) <= 1 && Math.abs(fileOf(from) - fileOf(to)) <= 1) {
            result = true;
        }
        else if (canCastle(from, to, side, 1, 58, ((castlingRights & 0x2) == 0x2), 56, 59)) {
            result = true;
        }
        else if (canCastle(from, to, side, 1, 62, ((castlingRights & 0x1) == 0x1), 63, 61)) {
            result = true;
        }
        else if (canCastle(from, to, side, -1, 2, ((castlingRights & 0x8) == 0x8), 0, 3)) {
            result = true;
        }
        else if (canCastle(from, to, side, -1, 6, ((castlingRights & 0x4) == 0x4), 7, 5)) {
            result = true;
        }
        return result;
    }

    private boolean isQueenMove(int from, int to) {
        boolean result = false;
        if ((rankOf(from) == rankOf(to) || fileOf(from) == fileOf(to) || Math.abs(rankOf(from) - rankOf(to)) == Math.abs(fileOf(from) - fileOf(to))) && pathClear(from, to)) {
            result = true;
        }
        return result;
    }

    /**
     * Different rank and file with distances summing to 3 leaves only the 1+2 and 2+1 jumps.
     */
    private boolean isKnightMove(int from, int to) {
        boolean result = false;
        int fromRank = rankOf(from), toRank = rankOf(to), fromFile = fileOf(from), toFile = fileOf(to);
        if (fromRank != toRank && fromFile != toFile && Math.abs(fromRank - toRank) + Math.abs(fromFile - toFile) == 3) {
            result = true;
        }
        return result;
    }

    private boolean isRookMove(int from, int to) {
        boolean result = false;
        if ((rankOf(from) == rankOf(to) || fileOf(from) == fileOf(to)) && pathClear(from, to)) {
            result = true;
        }
        return result;
    }

    private boolean isBishopMove(int from, int to) {
        boolean result = false;
        if (Math.abs(rankOf(from) - rankOf(to)) == Math.abs(fileOf(from) - fileOf(to)) && pathClear(from, to)) {
            result = true;
        }
        return result;
    }

    /**
     * White moves toward row 0 and starts on row 6, black the reverse. Pushes need an empty target
     * and diagonals an enemy piece or the en passant square. A double step records
     * doubleStepSquare (52 to 36 gives 44), and en passant records captureSquare (white 28 to 19
     * gives 27, d5).
     */
    private boolean isPawnMoveFor(int from, int to, int side) {
        int sourceStartRank = 6;
        boolean result = false;
        int fromRank = rankOf(from), toRank = rankOf(to), fromFile = fileOf(from), toFile = fileOf(to);
        if (side == -1) {
            sourceStartRank = 1;
        }
        if ((toRank == fromRank - side) && (toFile == fromFile) && (board[(to)] == 0)) {
            result = true;
        }
        else if ((toRank == fromRank - side) && (Math.abs(toFile - fromFile) == 1) && (sign(board[(to)]) == -side)) {
            result = true;
        }
        else if (fromRank == sourceStartRank && Math.abs(fromRank - toRank) == 2 && fromFile == toFile && board[(to)] == 0 &&
                     board[((from + to) / 2)] == 0) {
            result = true;
            doubleStepSquare = to + side * 8;
        }
        else if (to == enPassantSquare && toRank == fromRank - side && Math.abs(toFile - fromFile) == 1) {
            result = true;
            captureSquare = to + side * 8;
        }
        return result;
    }

    /**
     * One step diagonally forward whatever stands there, which is what an attack test needs.
     */
    private boolean isPawnCapture(int from, int to, int side) {
        boolean result = false;
        if ((rankOf(to) == rankOf(from) - side) && (Math.abs(fileOf(to) - fileOf(from)) == 1)) {
            result = true;
        }
        return result;
    }

    private boolean isKingAdjacent(int from, int to) {
        boolean result = false;
        if (Math.abs(rankOf(from) - rankOf(to)) <= 1 && Math.abs(fileOf(from) - fileOf(to)) <= 1) {
            result = true;
        }
        return result;
    }

    /**
     * True when the piece on from belongs to the side other than side and could capture on to.
     * Pawns use their diagonal and kings only adjacency, so castling never counts as an attack.
     */
    private boolean attacksFrom(int from, int to, int side) {
        boolean result = false;
        int attackerSide;
        if ((board[(from)] != 0) && ((attackerSide = sign(board[(from)])) != side)) {
            switch ("pbnrqk".charAt(Math.abs(board[(from)]) - 1)) {
                case 'b':
                    result = isBishopMove(from, to);
                    break;
                case 'k':
                    result = isKingAdjacent(from, to);
                    break;
                case 'n':
                    result = isKnightMove(from, to);
                    break;
                case 'p':
                    result = isPawnCapture(from, to, attackerSide);
                    break;
                case 'q':
                    result = isQueenMove(from, to);
                    break;
                case 'r':
                    result = isRookMove(from, to);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Full move rules for the piece on from, including pushes, en passant and castling; the pawn
     * and king cases may set doubleStepSquare, captureSquare or castlingRookSquare.
     */
    private boolean canPieceReach(int from, int to) {
        boolean result = false;
        if (board[(from)] != 0) {
            int side = sign(board[(from)]);
            switch ("pbnrqk".charAt(Math.abs(board[(from)]) - 1)) {
                case 'b':
                    result = isBishopMove(from, to);
                    break;
                case 'k':
                    result = kingMoveOk(from, to, side);
                    break;
                case 'n':
                    result = isKnightMove(from, to);
                    break;
                case 'p':
                    result = isPawnMoveFor(from, to, side);
                    break;
                case 'q':
                    result = isQueenMove(from, to);
                    break;
                case 'r':
                    result = isRookMove(from, to);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Plays the move on the board for a moment (en passant pawn removed, castling rook moved,
     * piece moved), scans every enemy piece for an attack on the king's square, then restores the
     * board. With -1, -1 only a set captureSquare or castling rook is applied.
     */
    private boolean leavesKingInCheck(int from, int to, int side) {
        int kingSq;
        boolean result = false;
        int tempFrom = 0, tempTo = 0, tempCapture = 0, castleRookTo = -1;

        if (side == 1) {
            kingSq = whiteKingSquare;
        }
        else {
            kingSq = blackKingSquare;
        }
        if (kingSq == from) {
            kingSq = to;
        }
        // From tryMove the capture square is the target itself, so the target piece is saved in
        // tempCapture and emptied; tempTo below is then 0, and the later restore refills the
        // square from tempCapture.
        if (captureSquare != -1) {
            tempCapture = board[(captureSquare)];
            board[(captureSquare)] = 0;
        }
        if (castlingRookSquare != -1) {
            castleRookTo = castlingRookTarget();
            board[(castleRookTo)] = board[(castlingRookSquare)];
            board[(castlingRookSquare)] = 0;
        }
        if (from != -1 && to != -1) {
            tempFrom = board[(from)];
            tempTo = board[(to)];
            board[(to)] = board[(from)];
            board[(from)] = 0;
        }
        for (int i = 0; (i < 64 && !result); ++i) {
            if (!isSideAt(i, side)) {
                if (attacksFrom(i, kingSq, side)) {
                    result = true;
                }
            }
        }
        if (from != -1 && to != -1) {
            board[(from)] = tempFrom;
            board[(to)] = tempTo;
        }
        if (captureSquare != -1 && tempCapture != 0) {
            board[(captureSquare)] = tempCapture;
        }
        if (castlingRookSquare != -1) {
            board[(castlingRookSquare)] = board[(castleRookTo)];
            board[(castleRookTo)] = 0;
        }
        return result;
    }

    /**
     * With hintsOnly it removes only the target mark, from 2 or from the 6 formed by a target mark
     * on a check mark, and keeps piece and check marks; otherwise it clears everything.
     */
    private void clearHints(boolean hintsOnly) {
        for (int i = 0; i < 64; ++i) {
            if (highlights[(i)] != 0) {
                if ((!hintsOnly || highlights[(i)] == 2 || highlights[(i)] == 6)) {
                    if (hintsOnly) {
                        highlights[(i)] = (highlights[(i)] - 2);
                    }
                    else {
                        highlights[(i)] = 0;
                    }
                    int loc = i;
                    if (flipped) {
                        loc = 63 - loc;
                    }
                    dirty[(loc)] = true;
                }
            }
        }
    }

    /**
     * Adds the target mark to every square the piece on from can legally move to.
     */
    private void showHintsFor(int from) {
        acquireBoardLock();
        for (int to = 0; to < 64; ++to) {
            if (to != from) {
                if (isSideAt(to, sideToMove) == false) {
                    if (canPieceReach(from, to)) {
                        if (leavesKingInCheck(from, to, sideToMove) == false) {
                            highlights[(to)] = (highlights[(to)] + 2);
                            if (flipped) {
                                dirty[63 - to] = true;
                            }
                            else {
                                dirty[(to)] = true;
                            }
                        }
                    }
                }
            }
        }
        boardLocked = false;
    }

    /**
     * Clears all marks; when turning hints on it marks each piece with a legal move, then the
     * pieces giving check, then the targets of the piece under the cursor.
     */
    private void setHints(boolean on) {
        hintsOn = on;
        clearHints(false);
        if (hintsOn) {
            acquireBoardLock();
            // mark every piece of the side to move that has a legal move
            for (int from = 0; from < 64; from++) {
                if (isSideAt(from, sideToMove)) {
                    for (int to = 0; (to < 64) && (highlights[(from)] != 1); to++) {
                        if ((from != to) && (isSideAt(to, sideToMove) == false) && canPieceReach(from, to) &&
                                (leavesKingInCheck(from, to, sideToMove) == false)) {
                            highlights[(from)] = 1;
                            if (flipped) {
                                dirty[63 - from] = true;
                            }
                            else {
                                dirty[(from)] = true;
                            }
                        }
                    }
                }
            }
            // mark the pieces giving check
            if (inCheck) {
                int kingSq = whiteKingSquare;
                if (sideToMove == -1) {
                    kingSq = blackKingSquare;
                }
                for (int i = 0; i < 64; i++) {
                    if ((isSideAt(i, sideToMove) == false) && attacksFrom(i, kingSq, sideToMove)) {
                        highlights[(i)] = 4;
                        if (flipped) {
                            dirty[63 - i] = true;
                        }
                        else {
                            dirty[(i)] = true;
                        }
                    }
                }
            }
            boardLocked = false;
            if ((cursorSquare >= 0) && (cursorSquare < 64)) {
                int loc = cursorSquare;
                if (flipped) {
                    loc = 63 - loc;
                }
                if (isSideAt(loc, sideToMove)) {
                    showHintsFor(loc);
                }
            }
        }
    }

    /**
     * Stops at the first legal move; false means checkmate or stalemate.
     */
    private boolean hasLegalMove(int side) {
        boolean result = false;
        acquireBoardLock();
        for (int from = 0; (from < 64) && (!result); from++) {
            if (isSideAt(from, side)) {
                for (int to = 0; (to < 64) && (!result); to++) {
                    if ((from != to) && (isSideAt(to, side) == false) && canPieceReach(from, to) && (leavesKingInCheck(from, to, side) == false)) {
                        result = true;
                    }
                }
            }
        }
        boardLocked = false;
        return result;
    }

    /**
     * Rejects a null move, a capture of one's own piece, a move the piece cannot make and a move
     * that leaves the king in check. The trial squares set during canPieceReach are kept for
     * tryMove to use.
     */
    private boolean validateMove(int from, int to, int side) {
        boolean result = false;

        acquireBoardLock();
        // a hint scan may have left these set by another piece's move
        doubleStepSquare = -1;
        castlingRookSquare = -1;
        if (from == to) {
            endReason = "";
        }
        else if (isSideAt(to, side)) {
            endReason = "";
        }
        else if (canPieceReach(from, to) == false) {
            endReason = "";
        }
        else if (leavesKingInCheck(from, to, side)) {
            endReason = "";
        }
        else {
            result = true;
        }

        boardLocked = false;
        return result;
    }
}
