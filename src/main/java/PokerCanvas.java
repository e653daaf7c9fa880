/*
 * A full-screen canvas that runs the game's whole front end as a state machine keyed on the
 * integer screenState. The run method loads the fonts and images, then loops and repaints about
 * every 70 ms. paint switches on screenState to draw the splash, logo, loading bars, menus, text
 * panels and yes/no prompts. In state 333 it hands drawing to midlet.gameCanvas. keyPressed and
 * the two action methods move screenState between those states, and in state 333 they forward keys
 * to the game canvas. One-shot timers chain the startup screens 111, 112 and 333, and input stays
 * ignored until one of those timers clears inputDisabled. The text-drawing states need run to have
 * built the fonts first, and textPanel must be set before states 23, 24, 26 and 27 are shown.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that this same object can serve as the body of the repaint thread that
 * drives its own animation.
 */
public final class PokerCanvas extends Canvas implements Runnable {
    public int tick = 0;

    /**
     * run keeps looping only while this refers to the thread running it, so clearing it or
     * pointing it at another thread ends the loop after the current frame.
     */
    public static Thread gameThread;
    /**
     * All four fonts stay null until run has loaded their glyph sheets. smallRedFont and redFont
     * are built from the same red sheet.
     */
    public BitmapFont smallRedFont;
    public BitmapFont blackFont;
    public BitmapFont redFont;
    public BitmapFont whiteFont;

    /**
     * Cleared when the loading bar finishes. While it is still set, the secondary key in state 12
     * leads to state 14 instead of the main menu.
     */
    private boolean loadPending = false;
    /**
     * Holds the wrapped and scrollable body text for states 23, 24, 26 and 27. onPrimaryAction
     * builds it on the way into each of those states, and UP/DOWN scroll it.
     */
    private TextPanel textPanel;
    /**
     * Scratch array for wrapped prompt lines, reused by several paint states.
     */
    private String[] lines = null;

    /**
     * Drawn under the prompt in state 16 and as the timed display in state 13.
     */
    public GameCanvas scoreBoard;

    public Image menuBackground;
    private Image splashImage;
    private Image dialogBackground;
    public Image pointerImage;
    public Image upArrow, downArrow;
    public Image arrowImage = null;
    /**
     * Current screen. Values 0 to 6 are the highlighted main-menu item, 111 is the splash with a
     * progress bar, 112 is the logo, 333 is gameplay handled by midlet.gameCanvas, 10 is idle, 20
     * is the loading bar, and 12, 16, 25 and 27 are yes/no prompts.
     */
    public int screenState = 10;
    private int subState;
    /**
     * Per-state frame counter, reset to 0 on most transitions. State 112 sets it to -1 to record
     * that its timer has already been scheduled.
     */
    public int frameCounter = 0;
    /**
     * When true, arrow keys stop changing state or scrolling but still repaint. The fire and
     * soft-key handlers ignore this flag.
     */
    public boolean inputLocked = false;
    private int[] holdFlags = null;

    /**
     * Starts true, so keyPressed drops every key until a mode 2 or mode 3 splash timer clears it.
     */
    private boolean inputDisabled = true;
    private int barHeight = 20;
    public static int topMargin = 13;
    private int buttonY = 130;
    private int bottomY = 136;
    private int centerX;
    private int centerY;

    public Image cursorImage;
    public Image logoImage;

    /**
     * Set by the constructor. loadMenuImage and paint read the screen size through it, so it must
     * be constructed before either runs.
     */
    public static PokerCanvas instance = null;
    public Chess midlet = null;
    /**
     * Starts at 15 and is replaced by redFont.lineHeight once run has loaded the fonts. It feeds
     * the bottom and loading-bar geometry.
     */
    private int margin = 15;

    /**
     * Turns on full-screen mode and starts in state 111, so the first paint shows the splash
     * screen.
     */
    public PokerCanvas(Chess m) {
        super();
        super.setFullScreenMode(true);

        midlet = m;
        screenState = 111;
        instance = this;

        // Java already zero-fills a new int array, so the loop writes the values it already holds.
        holdFlags = new int[13];
        for (int i = 0; i < holdFlags.length; i++) {
            holdFlags[i] = 0;
        }
    }

    private Image blackTextImage = null;
    private Image redTextImage = null;
    private Image whiteTextImage = null;

    /**
     * If menu.png cannot be read, menuBackground stays null and the getWidth/getHeight overrides
     * fall back to the real canvas size. Otherwise screenWidth and screenHeight become the image's
     * size, not the display's.
     */
    public final void loadMenuImage() {
        try {
            menuBackground = Image.createImage("/menu.png");
        } catch (Exception e) {
        }
        screenHeight = instance.getHeight();
        screenWidth = instance.getWidth();

        centerY = screenHeight >> 1;
        centerX = screenWidth >> 1;
    }

    /**
     * Clearing the shared reference makes run's loop condition false, so the repaint thread exits
     * on its next check.
     */
    private static void stopGameThread() {
        gameThread = null;
    }

    /**
     * Runs in two phases: a one-time resource load, then a frame loop. An IOException from any
     * image skips the loads after it, leaving those fields null, but the loop still starts.
     */
    public final void run() {
        try {
            final int[] smallRedWidths =
            {
                7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 6, 8,
                8, 7, 7, 7, 7, 7, 6, 7, 7, 9, 7, 7, 7,
                7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4,
                4, 4, 4, 4, 9, 7, 9, 5, 5, 9, 6, 4, 4,
                6, 7, 5, 7, 7, 12
            };

            final int[] blackWidths =
            {
                7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 6, 8,
                8, 7, 7, 7, 7, 7, 6, 7, 7, 9, 7, 7, 7
            };

            final int[] regularWidths =
            {
                5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7,
                6, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 4,
                5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3,
                3, 3, 3, 4, 5, 7, 7, 4, 4, 7, 5, 4, 4,
                5, 7, 5, 5, 5, 10, 5, 5, 5, 6
            };

            // Requests a frame before the slow image loads, so the splash state can draw while
            // they are in progress.
            repaint();

            blackTextImage = Image.createImage("/txt_black.png");
            redTextImage = Image.createImage("/txt_red.png");
            whiteTextImage = Image.createImage("/txt_white.png");

            smallRedFont = new BitmapFont(6, 8, null, redTextImage);
            blackFont = new BitmapFont(6, 8, null, blackTextImage);
            redFont = new BitmapFont(6, 8, null, redTextImage);
            whiteFont = new BitmapFont(6, 8, null, whiteTextImage);

            pointerImage = Image.createImage("/pointer.png");
            upArrow = Image.createImage("/up.png");
            downArrow = Image.createImage("/down.png");
            dialogBackground = Image.createImage("/dialog.png");
            arrowImage = Image.createImage("/arrows.png");
            // Line spacing from the loaded font replaces the default margin, so later layout
            // follows the font size.
            margin = redFont.lineHeight;

        } catch (IOException localIOException) {
            System.out.println("Unable to locate or read the png file" + localIOException);
        }

        try {
            Thread myThread = Thread.currentThread();
            while (gameThread == myThread) {
                long millis = System.currentTimeMillis();

                // Re-checked at the top of each frame, so a stop request made during the previous
                // wait takes effect before another repaint.
                if (gameThread != myThread) {
                    return;
                }
                repaint();
                // Blocks until paint has finished, so the 70 ms budget includes drawing time. For
                // example, a 30 ms paint leaves a 40 ms wait, while a 90 ms paint gives -20 and
                // the thread only yields.
                serviceRepaints();
                millis += 70;
                long timeleft;
                if ((timeleft = millis - System.currentTimeMillis()) > 0) {
                    // wait needs this object's monitor. It returns after timeleft milliseconds
                    // unless it is notified first.
                    synchronized (this) {
                        wait(timeleft);
                    }
                } else {
                    Thread.yield();
                }
            }
            // Any exception in the loop, including an interrupted wait, ends the thread silently.
            return;
        } catch (Exception localException1) {
        }
    }

    /**
     * Geometry is recomputed on every frame, so a size change shows up at once. For a 320-pixel
     * height, headerY is 640/7 = 91, plus 9, giving 100.
     */
    public final void paint(Graphics g) {

        screenHeight = instance.getHeight();
        screenWidth = instance.getWidth();

        centerY = screenHeight >> 1;
        centerX = screenWidth >> 1;

        PokerCanvas.headerY = ((screenHeight * 2) / 7);
        PokerCanvas.headerY += 9;

        // With height 320, margin 15 and barHeight 20, this gives 320 - 30 - 10 = 280.
        bottomY = screenHeight - margin * 2 - barHeight / 2;

        buttonY = bottomY - barHeight / 5;

        // The shared Graphics gets its translation undone and its clip reset to the full canvas.
        // Clips left by drawClipped in the previous frame would otherwise cut this frame's
        // drawing.
        Chess.graphics = g;
        Chess.graphics.translate(-Chess.graphics.getTranslateX(),
                                       -Chess.graphics.getTranslateY());
        Chess.graphics.setClip(0, 0, getWidth(), getHeight());

        switch (screenState) {
        // Idle state: draws nothing. The secondary key from here opens the main menu.
        case 10:
            break;

        // Quit confirmation over the menu background. The wrapped lines start at mid-screen,
        // spaced lineHeight + 2 apart. The primary action (YES, left) resets and moves to score
        // submission, and the secondary action (NO, right) returns to the menu.
        case 12:
            clearScreen(g);
            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

            // Rebuilt on every paint, so the wrapping always follows the current screen width.
            TextPanel quitPanel = new TextPanel(this, redFont, "DO YOU WANT TO QUIT THE GAME?");
            lines = quitPanel.getLines();
            for (int count = 0; count < lines.length; count++) {

                drawTextWithFont(4, g, lines[count],
                                 (screenWidth -
                                  (BitmapFont.stringWidth(lines[count]))) / 2,
                                 ((screenHeight / 2)) +
                                 ((redFont.lineHeight + 2) * count));
            }
            drawTextWithFont(4, g, "YES", edgeMargin, screenHeight - redFont.lineHeight);
            drawTextWithFont(4, g, "NO",
                             screenWidth - BitmapFont.stringWidth("NO") - edgeMargin,
                             screenHeight - redFont.lineHeight);
            break;

        // Shows the scoreboard for 20 paints, then switches to state 14, where only the primary
        // action does anything.
        case 13:

            if (frameCounter < 20) {
                scoreBoard.draw(g);
                frameCounter++;
                repaint();
            } else {
                screenState = 14;
                frameCounter = 0;
                repaint();
            }
            break;
        case 14:
            break;
        // Scrolling info dialog. subState is forced to 1 on every paint, so the inner switch
        // always draws MenuStrings.infoLines. Input is unlocked here so UP/DOWN can scroll.
        case 15:
            clearScreen(g);

            subState = 1;
            inputLocked = false;

            // The text origin is the dialog's left edge plus an eighth of its width plus 3. For a
            // 240-wide screen and a 200-wide dialog that is 20 + 25 + 3 = 48. Each line is then
            // centered within the dialog width relative to that origin.
            int textX = (screenWidth - dialogBackground.getWidth()) / 2 + (dialogBackground.getWidth() / 8) + 3;
            int textY = ((screenHeight - dialogBackground.getHeight() / 2) / 2) + redFont.lineHeight - 5;

            g.drawImage(dialogBackground, (screenWidth - dialogBackground.getWidth()) / 2,
                        (screenHeight - dialogBackground.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

            int iScrollY1 = textY;
            int iScrollY2 = textY;

            switch (subState) {
            case 1:
                lines = MenuStrings.infoLines;

                // Draws only the window from scrollOffset up to, but not including, visibleEnd.
                // advanceScroll and retreatScroll move it.
                for (int idx = scrollOffset; idx < visibleEnd; idx++) {
                    drawTextWithFont(5, g, lines[idx],
                                     textX + ((dialogBackground.getWidth() - BitmapFont.stringWidth(
                                                   lines[idx])) / 2) + 2, textY);
                    textY = textY + redFont.lineHeight;
                }
                break;
            }

            // The up arrow sits above the first line, the down arrow below the last one drawn.
            iScrollY1 = iScrollY1 + 3;
            iScrollY2 = textY - 4;

            // Arrows appear only when there are more lines than fit. At the top window only the
            // down arrow shows, at the bottom only the up arrow, and between them both. Each is a
            // 7x4 cut from arrows.png: source offset (0,4) below the last line, (7,0) above the
            // first.
            if (optionCount > visibleLimit) {
                if (visibleEnd == visibleLimit) {
                    drawClipped(g, arrowImage, getWidth() -
                                (screenWidth - dialogBackground.getWidth()) / 2 - 8,
                                iScrollY2, 7, 4, 0, 4);
                } else if (visibleEnd == optionCount) {
                    drawClipped(g, arrowImage, getWidth() -
                                (screenWidth - dialogBackground.getWidth()) / 2 - 8,
                                iScrollY1, 7, 4, 7, 0);
                } else {
                    drawClipped(g, arrowImage, getWidth() -
                                (screenWidth - dialogBackground.getWidth()) / 2 - 8,
                                iScrollY1, 7, 4, 7, 0);
                    drawClipped(g, arrowImage, getWidth() -
                                (screenWidth - dialogBackground.getWidth()) / 2 - 8,
                                iScrollY2, 7, 4, 0, 4);
                }
            }
            // The continue prompt is anchored so that its last wrapped line sits 10 pixels above
            // the bottom, whatever the number of lines.
            TextPanel tp1 = new TextPanel(this, redFont, "PRESS 5/JOYSTICK TO CONTINUE");
            String[] lines1 = tp1.getLines();
            for (int count = 0; count < lines1.length; count++) {

                drawTextWithFont(5, g, lines1[count],
                                 (getWidth() -
                                  BitmapFont.stringWidth(lines1[count])) /
                                 2,
                                 getHeight() -
                                 (lines1.length * redFont.lineHeight) -
                                 10 + (redFont.lineHeight * count));
            }

            break;

        // New-game prompt over the scoreboard. The line width is estimated as character count
        // times charWidth instead of using stringWidth. The primary action starts loading (state
        // 20), and the secondary action goes idle with input locked.
        case 16:
            scoreBoard.draw(g);

            TextPanel tp2 = new TextPanel(this, redFont, "DO YOU WANT TO CREATE NEW GAME?");
            lines = tp2.getLines();
            for (int count = 0; count < lines.length; count++) {

                drawTextWithFont(4, g, lines[count],
                                 (screenWidth -
                                  (lines[count].length() *
                                   redFont.charWidth)) / 2,
                                 ((screenHeight * 2) / 3) +
                                 ((redFont.lineHeight + 2) * count));
            }
            drawTextWithFont(5, g, "YES", 1, screenHeight - whiteFont.lineHeight);
            drawTextWithFont(5, g, "NO",
                             screenWidth - BitmapFont.stringWidth("NO") - 1,
                             screenHeight - whiteFont.lineHeight);

            break;

        // Blank black screen. The primary action returns to menu item 3.
        case 22:
            clearScreen(g);
            break;

        // textPanel was filled with the instructions when the primary action on item 1 entered
        // this state.
        case 23:
            clearScreen(g);

            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawTextWithFont(2, g, "INSTRUCTIONS",
                             (screenWidth - BitmapFont.stringWidth("INSTRUCTIONS")) / 2,
                             (PokerCanvas.headerY - 4));
            textPanel.draw(g);
            break;

        case 24:
            clearScreen(g);

            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawTextWithFont(2, g, "ABOUT",
                             (screenWidth - BitmapFont.stringWidth("ABOUT")) / 2,
                             (PokerCanvas.headerY - 4));
            textPanel.draw(g);
            break;

        // Exit prompt. The primary action destroys the app, and the secondary action returns to
        // menu item 0.
        case 25:
            clearScreen(g);
            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            TextPanel tp3 = new TextPanel(this, redFont, "WANNA TO QUIT?");
            lines = tp3.getLines();
            for (int count = 0; count < lines.length; count++) {

                drawTextWithFont(4, g, lines[count],
                                 (screenWidth -
                                  (BitmapFont.stringWidth(lines[count]))) / 2,
                                 ((screenHeight / 2)) +
                                 ((redFont.lineHeight + 2) * count));
            }
            drawTextWithFont(4, g, "YES", edgeMargin, screenHeight - redFont.lineHeight);
            drawTextWithFont(4, g, "NO",
                             screenWidth - BitmapFont.stringWidth("NO") - edgeMargin,
                             screenHeight - redFont.lineHeight);
            break;
        // Scorecard notice. CONTINUE (primary) switches the display to midlet.mainMenu, and BACK
        // (secondary) returns to menu item 4.
        case 26:
            clearScreen(g);

            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            String score = "GLOBAL SCORECARD";
            drawTextWithFont(2, g, score,
                             (screenWidth - BitmapFont.stringWidth(score)) / 2,
                             (PokerCanvas.headerY - 4));
            textPanel.draw(g);
            drawTextWithFont(4, g, "CONTINUE", edgeMargin, screenHeight - redFont.lineHeight);
            drawTextWithFont(4, g, "BACK",
                             screenWidth - BitmapFont.stringWidth("BACK") - edgeMargin,
                             screenHeight - redFont.lineHeight);
            break;

        // Score-submission prompt. YES (primary) shows the score form, and NO (secondary) saves
        // the score through saveScore and returns to the menu.
        case 27:
            clearScreen(g);
            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            textPanel.draw(g);

            drawTextWithFont(4, g, "YES", edgeMargin, screenHeight - redFont.lineHeight);
            drawTextWithFont(4, g, "NO",
                             screenWidth - BitmapFont.stringWidth("NO") - edgeMargin,
                             screenHeight - redFont.lineHeight);
            break;

        // Animated loading bar that takes 11 paints. The fill width is (barWidth - 8) *
        // frameCounter / 10. On a 240-wide screen the bar is 120 wide, so the fill goes 0, 56 and
        // 112 at frames 0, 5 and 10.
        case 20:

            final int LOADING_BAR_WIDTH = screenWidth / 2;
            final int LOADING_BAR_HEIGHT = ((screenHeight - margin) / 3);

            int startX = (screenWidth - LOADING_BAR_WIDTH) / 2;
            int startY = ((screenHeight - margin) / 2) - LOADING_BAR_HEIGHT / 2;

            if (frameCounter < 11) {

                g.setColor(0, 0, 0);
                g.fillRect(startX - 2, startY - 2, LOADING_BAR_WIDTH + 4, LOADING_BAR_HEIGHT + 4);

                g.setColor(68, 180, 119);
                g.fillRect(startX, startY, LOADING_BAR_WIDTH, LOADING_BAR_HEIGHT);

                g.setColor(255, 255, 200);
                g.drawRect(startX + 3, startY + LOADING_BAR_HEIGHT / 2, LOADING_BAR_WIDTH - 6, 8);

                g.setColor(255, 0, 0);
                g.fillRect(startX + 4, startY + LOADING_BAR_HEIGHT / 2 + 2,
                           ((LOADING_BAR_WIDTH - 8) * frameCounter / 10), 6);

                drawTextWithFont(4, g, "LOADING...", startX + 5, startY + LOADING_BAR_HEIGHT / 4);

                frameCounter++;
                repaint();
            } else {

                g.setColor(255, 0, 0);
                g.fillRect(startX + 4, startY + LOADING_BAR_HEIGHT / 2 + 2, LOADING_BAR_WIDTH - 8, 6);

                if (loadPending) {
                    loadPending = false;
                }

                screenState = 10;
                frameCounter = 0;
                repaint();
            }
            break;
        // Mode selection. menuSelection is 1 or 2 and picks MenuStrings.modeNames[menuSelection -
        // 1]. The secondary action toggles it, and the primary action starts loading.
        case 21:
            clearScreen(g);
            g.drawImage(menuBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

            String modH = "SELECT MODE";
            String cont = "CONTINUE";
            String change = "CHANGE";

            drawTextWithFont(2, g, modH,
                             (screenWidth - BitmapFont.stringWidth(modH)) / 2,
                             (PokerCanvas.headerY - 4));
            drawTextWithFont(4, g, MenuStrings.modeNames[menuSelection - 1],
                             (screenWidth -
                              (BitmapFont.stringWidth(
                                   MenuStrings.modeNames[
                                           menuSelection - 1]))) / 2,
                             (screenHeight) >> 1);

            drawTextWithFont(4, g, cont, edgeMargin, screenHeight - redFont.lineHeight);
            drawTextWithFont(4, g, change,
                             screenWidth - BitmapFont.stringWidth(change) - edgeMargin,
                             screenHeight - redFont.lineHeight);
            break;
        // Startup splash. The image is reloaded on every paint, and a failed load only skips the
        // image, so the progress bar below still draws.
        case 111:
            try {

                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setClip(0, 0, screenWidth, screenHeight);

                    splashImage = Image.createImage("/loading.png");
                    g.drawImage(splashImage, centerX, centerY,
                                Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception splashe) {
            }

            // frameCounter is 0 only on the first splash paint, so the 2.5 s mode 1 timer that
            // moves to the logo is scheduled once.
            if ((frameCounter == 0) && (screenState == 111)) {
                startSplashTimer(1, 1);
            }

            // The bar sits two thirds of the way down, plus a third of that again. With height 320
            // and margin 15, yPos is 305 * 2 / 3 = 203 and the bar top is 203 + 67 = 270.
            final int OUTER_BAR_WIDTH = screenWidth / 2;
            final int OUTER_BAR_HEIGHT = (((screenHeight - margin) * 2) / 3);

            int xPos = (screenWidth - OUTER_BAR_WIDTH) / 2;
            int yPos = (((screenHeight - margin) * 2) / 3);

            g.setColor(0, 0, 0);
            g.drawRect(xPos + 3, yPos + OUTER_BAR_HEIGHT / 3, OUTER_BAR_WIDTH - 6, 8);

            g.setColor(255, 0, 0);
            // The fill grows by one twentieth per paint and stops at full width once frameCounter
            // reaches 20.
            g.fillRect(xPos + 4, yPos + OUTER_BAR_HEIGHT / 3 + 2,
                       ((OUTER_BAR_WIDTH - 8) * frameCounter / 20), 6);

            if (frameCounter < 20) {
                frameCounter++;
            }

            repaint();

            break;

        // Logo screen. The mode 1 timer resets frameCounter to 0 on entry, which lets the first
        // paint here schedule the mode 2 timer.
        case 112:

            clearScreen(g);
            Image loadingImage = null;
            try {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setClip(0, 0, screenWidth, screenHeight);

                loadingImage = Image.createImage("/logo.png");
                g.drawImage(loadingImage, (instance.getWidth()) >> 1, (instance.getHeight()) >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception splashe) {
            }

            // one timer for the logo: -1 marks it started
            if (frameCounter >= 0) {
                frameCounter = -1;
                startSplashTimer(1, 2);
            }

            break;
        // Static splash. Each paint schedules a mode 3 timer, whose only effect is to re-enable
        // input.
        case 99:

            try {
                splashImage = Image.createImage("/splash.png");

            } catch (Exception splashe) {
            }

            g.setClip(0, 0, screenWidth, splashImage.getHeight());
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            startSplashTimer(1, 3);

            break;
        // Gameplay. The whole frame is drawn by the game canvas after a black clear.
        case 333:
            clearScreen(g);
            midlet.gameCanvas.draw(g);
            break;
        }
    }

    /**
     * Left empty so that holding a key does not repeat its action.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * The inputDisabled gate comes first, then the gameplay check, so in state 333 the game canvas
     * receives every raw key code before any menu mapping. Menu items 0 to 6 wrap around: UP or
     * LEFT from 0 gives 6, and RIGHT or DOWN from 6 gives 0.
     */
    public final void keyPressed(int keyCode) {
        if (inputDisabled) {
            return;
        }

        if (screenState == 333) {
            midlet.gameCanvas.handleKey(keyCode);
            return;
        }

        if ((keyCode == KEY_NUM2) || (getGameAction(keyCode) == Canvas.UP)) {
            if (!inputLocked) {
                // In the text-panel states UP scrolls the panel instead of moving through the
                // menu.
                if (screenState == 23 || screenState == 24 || screenState == 27 || screenState == 26) {
                    textPanel.scrollUp();
                    repaint();

                } else if ((screenState >= 0) && (screenState <= 6)) {
                    if (screenState != -1) {
                        screenState--;
                    }
                    // Decrementing from 0 yields -1, which wraps to the last menu item, 6.
                    if (screenState == -1) {
                        screenState = 6;
                    }
                } else if (screenState == 15) {

                    retreatScroll();
                    repaint();
                }
            }

            // Repaints even when input is locked, so the frame is refreshed on every UP press.
            repaint();

        } else if ((keyCode == KEY_NUM4) || (getGameAction(keyCode) == Canvas.LEFT)) {
            if (!inputLocked) {
                if (screenState >= 0 && screenState <= 6) {

                    if (screenState != -1) {
                        screenState--;
                    }
                    if (screenState == -1) {
                        screenState = 6;
                    }
                }
            }
            repaint();

        } else if ((keyCode == KEY_NUM6) || (getGameAction(keyCode) == Canvas.RIGHT)) {
            if (!inputLocked) {
                if (screenState >= 0 && screenState <= 6) {

                    if (screenState != 7) {
                        screenState++;
                    }
                    // Incrementing from 6 yields 7, which wraps back to the first item, 0.
                    if (screenState == 7) {
                        screenState = 0;
                    }
                }
            }
            repaint();

        } else if ((keyCode == KEY_NUM8) || (getGameAction(keyCode) == Canvas.DOWN)) {
            if (!inputLocked) {
                if (screenState == 23 || screenState == 24 || screenState == 27 || screenState == 26) {
                    textPanel.scrollDown();

                } else if ((screenState >= 0) && (screenState <= 6)) {

                    if (screenState != 7) {
                        screenState++;
                    }
                    if (screenState == 7) {
                        screenState = 0;
                    }
                } else if (screenState == 15) {

                    advanceScroll();
                    repaint();
                }
            }

            repaint();

        } else if ((keyCode == KEY_NUM5) || (getGameAction(keyCode) == Canvas.FIRE)) {
            // Fire, the 5 key and key code -6 all trigger the same primary action, and key code -7
            // triggers the secondary one.
            onPrimaryAction();

        } else if (keyCode == -6) {
            onPrimaryAction();

        } else if (keyCode == -7) {
            onSecondaryAction();
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Performs the confirm action for the current state. Menu items 0 to 6 open their screens,
     * prompts take their YES branch, and in gameplay the game canvas is activated. resumeFromPause
     * changes the meaning of items 0, 5 and 6.
     */
    private void onPrimaryAction() {
        if (screenState == 0) {

            // After a pause, item 0 resumes (it replays the music if sound is on and goes idle)
            // instead of starting a fresh load through state 20.
            if (resumeFromPause) {
                if (soundOn) {
                    Chess.playTitleMusic();
                }

                resumeFromPause = false;
                inputLocked = true;
                screenState = 10;
            } else {
                inputLocked = true;
                screenState = 20;
                repaint();
            }
            repaint();
        } else if (screenState == 1) {

            screenState = 23;
            // The instructions panel is rebuilt on each entry, so its scroll position starts over.
            textPanel = new TextPanel(this, redFont, "VIDEO POKER IS PLAYED BY DEALING 5 CARDS FACE UP TO THE PLAYER. THE PLAYER THEN CHOOSES WHICH CARDS TO KEEP. THE PLAYER CAN CHOOSE TO KEEP FROM NONE TO ALL OF THE CARDS. THE DISCARDED CARDS ARE REPLACED AND THE FINAL HAND IS RANKED. IF THERE IS A WINNING HAND, OTHERWISE THE PLAYER LOOSES THEIR BET.\n-------------------\n-ARROW KEYS- \nMOVE POINTER \n \n-1,2,3,4,5- \nSELECT CARDS TO HOLD \n \n-7- \nDEAL OR DRAW \n \n-9- \nCHANGE BET");

            repaint();
        } else if (screenState == 2) {

            // Only flips the flag. Music calls elsewhere check it.
            if (soundOn) {
                soundOn = false;
            } else {
                soundOn = true;
            }
            repaint();
        } else if (screenState == 3) {

            screenState = 22;
            repaint();
        } else if (screenState == 4) {

            screenState = 26;
            textPanel = new TextPanel(this, redFont, "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility.");
            repaint();
        } else if (screenState == 26) {

            // The main menu's screen field is set before the display switches to it and show is
            // called.
            midlet.mainMenu.screen = 10;
            Chess.mainDisplay.setCurrent(midlet.mainMenu);
            midlet.mainMenu.show();
            repaint();
        } else if (screenState == 27) {

            Chess.mainDisplay.setCurrent(midlet.scoreForm);
            repaint();
        } else if (screenState == 5) {

            // During a paused game, item 5 leads to the quit-game confirmation. Otherwise it opens
            // the about text.
            if (resumeFromPause) {
                screenState = 12;
            } else {

                textPanel = new TextPanel(this, redFont, "Did you know that Pebblecrest is a fatal delicacy? Now experience the same heart pounding yet deliciously prepared menu of games at www.pebblecrest.example. What r u waiting for? Get hooked! |------------------|\nDeveloped by Quillbrook Studio, Springvale. All Rigths Reserved. Nov, 2007.\nCredits:\nDevelopment House: Quillbrook Studio\nPorting House: Quillbrook Studio \nDesigned & Published by - Pebblecrest Ltd.\nVisit: www.quillbrook.example");

                screenState = 24;
            }
            repaint();

        } else if (screenState == 6) {

            // During a paused game, item 6 resets state and offers score submission, as a YES in
            // state 12 does. Otherwise it stops the repaint thread and ends the MIDlet.
            if (resumeFromPause) {
                resetGameState();
                textPanel = new TextPanel(this, redFont, "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)");
                screenState = 27;
                inputLocked = false;
                repaint();
            } else {
                stopGameThread();

                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
        } else if (screenState == 10) {

        } else if (screenState == 25) {
            stopGameThread();

            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (screenState == 21) {

            inputLocked = true;
            screenState = 20;
            repaint();
        } else if (screenState == 12) {
            resetGameState();
            textPanel = new TextPanel(this, redFont, "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)");
            screenState = 27;
            inputLocked = false;
            repaint();
        } else if (screenState == 22) {

            // Leaving each information screen returns the highlight to the menu item that opened
            // it: 22 to 3, 23 to 1 and 24 to 5.
            screenState = 3;
            repaint();
        } else if (screenState == 23) {

            screenState = 1;
            repaint();
        } else if (screenState == 24) {

            screenState = 5;
            repaint();
        } else if (screenState == 16) {

            inputLocked = true;
            screenState = 20;
            repaint();
        } else if (screenState == 14) {

            // Music is stopped before the reset, because the reset also clears resumeFromPause,
            // and item 0 would then start a fresh load.
            if (soundOn) {
                Chess.stopTitleMusic();
            }

            resetGameState();
            screenState = 0;
            inputLocked = false;
            repaint();
        } else if (screenState == 15) {

            screenState = 10;
            inputLocked = true;
            repaint();
        } else if (screenState == 333) {

            midlet.gameCanvas.activate();
        }

    }

    /**
     * Performs the back/cancel action for the current state. Every branch, including states with
     * no action, ends with a repaint.
     */
    private void onSecondaryAction() {
        if (screenState == 10) {

            showMainMenu();

        } else if (screenState == 12) {

            // loadPending decides whether NO in the quit-game prompt goes to state 14 or straight
            // back to the main menu.
            if (loadPending) {
                loadPending = false;
                screenState = 14;
            } else {
                screenState = 0;
            }
            repaint();
        } else if (screenState == 21) {

            if (menuSelection == 1) {
                menuSelection = 2;
            } else {
                menuSelection = 1;
            }
            repaint();
        } else if (screenState == 25) {

            screenState = 0;
            repaint();
        } else if (screenState == 26) {

            screenState = 4;
            repaint();
        } else if (screenState == 27) {

            // Declining submission still records the score locally before returning to the menu.
            saveScore();
            screenState = 0;
            repaint();
        } else if (screenState == 16) {

            screenState = 10;
            inputLocked = true;
            repaint();
        } else if (screenState == 333) {
            midlet.gameCanvas.cancel();
        }
        repaint();

    }

    /**
     * Called when the canvas is hidden. A hide while idle (state 10) is remembered so that
     * showNotify can bring up the menu in resume mode.
     */
    public final void hideNotify() {
        if (soundOn) {
            Chess.stopTitleMusic();
        }

        if (screenState == 10) {
            pausedInMenu = true;
        }
    }

    /**
     * Only a hide from the idle state leads back to menu item 0 with resumeFromPause set. In every
     * other state the canvas just repaints.
     */
    public final void showNotify() {
        if (pausedInMenu) {
            resumeFromPause = true;
            pausedInMenu = false;
            inputLocked = false;
            screenState = 0;
        }
        repaint();
    }

    /**
     * Returns the menu flags to their start values: no resume, input unlocked and mode selection
     * 1.
     */
    private void resetGameState() {
        try {
            resumeFromPause = false;
            inputLocked = false;
            menuSelection = 1;
        } catch (Exception exception) {
        }
    }

    /**
     * Font codes: 0 draws nothing, 1 uses the small red font, 2 the black font, 3 the red font,
     * and 4 and 5 the white font. Any other code draws nothing. Codes 1 to 5 need the fonts loaded
     * by run.
     */
    public final void drawTextWithFont(int fontType, Graphics g, String text, int x, int y) {
        switch (fontType) {
        case 0:
            break;
        case 1:
            smallRedFont.drawString(g, text, x, y);
            break;

        case 2:
            blackFont.drawString(g, text, x, y);
            break;

        case 3:
            redFont.drawString(g, text, x, y);
            break;

        case 4:
        case 5:
            whiteFont.drawString(g, text, x, y);
            break;
        }

    }

    /**
     * Schedules a transition 2500 ms from now. type becomes the task's run counter and val its
     * mode, so the calls here, (1, 1), (1, 2) and (1, 3), each act on their first run.
     */
    private void startSplashTimer(int type, int val) {

        long dueTime = System.currentTimeMillis() + 2500;
        scheduleTransition(dueTime, type, val);
    }

    // Schedules a one-shot task that advances the splash sequence once the given time is reached.
    private void scheduleTransition(long dueTime, final int param, final int transitionMode) {
        // Timer.schedule with a Date runs the task once at that time.
        Date date = new Date(dueTime);

        // Each call creates its own Timer thread, which the task cancels once its counter reaches
        // zero.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            private Timer activeTimer = timer;
            private int mode = transitionMode;
            // Decremented on each run, and the task acts only when it reaches zero. Callers here
            // pass 1, so the single run brings it to zero and acts.
            public int remaining = param;

            // Runs on the Timer's thread, not the UI thread, and writes screenState, frameCounter
            // and inputDisabled from there.
            public final void run() {
                System.out.println("------SPLASH_HOME-11--" + this.mode);

                if (this.mode == 1) {
                    this.remaining -= 1;

                    // Mode 1 moves from the splash to the logo and zeroes frameCounter so that the
                    // logo state can schedule its own timer.
                    if (this.remaining == 0) {
                        PokerCanvas.this.repaint();
                        this.activeTimer.cancel();

                        PokerCanvas.this.screenState = 112;
                        PokerCanvas.this.frameCounter = 0;
                    }
                } else if (this.mode == 2) {
                    this.remaining -= 1;

                    // Mode 2 enters gameplay and calls initGame before enabling input, so no key
                    // reaches the game canvas before initialization.
                    if (this.remaining == 0) {
                        PokerCanvas.this.repaint();
                        this.activeTimer.cancel();

                        PokerCanvas.this.frameCounter = 0;
                        PokerCanvas.this.screenState = 333;
                        PokerCanvas.this.midlet.initGame();
                        PokerCanvas.this.repaint();

                        PokerCanvas.this.inputDisabled = false;
                    }
                } else if (this.mode == 3) {
                    this.remaining -= 1;
                    System.out.println("------SPLASH_HOME---");

                    // Mode 3 only re-enables input and leaves the current screen as it is.
                    if (this.remaining == 0) {
                        this.activeTimer.cancel();
                        PokerCanvas.this.inputDisabled = false;
                    }
                }
            }
        }, date);
    }

    /**
     * Uses the superclass size instead of the overridden getWidth/getHeight, so the whole display
     * is blacked out even when the menu image is smaller.
     */
    private void clearScreen(Graphics g) {
        g.setClip(0, 0, super.getWidth(), super.getHeight());
        g.setColor(0x000000);
        g.fillRect(0, 0, super.getWidth(), super.getHeight());
    }

    /**
     * Draws one sub-rectangle of an image: the clip is set to the target box and the image is
     * shifted so that source pixel (dx, dy) lands at (ax, ay). For example, dx = 7, dy = 0, aw =
     * 7, ah = 4 shows columns 7 to 13 and rows 0 to 3. The clip is left in place until paint
     * resets it.
     */
    public static void drawClipped(Graphics g, Image image, int ax, int ay, int aw, int ah, int dx, int dy) {
        g.setClip(ax, ay, aw, ah);
        g.drawImage(image, ax - dx, ay - dy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Setting resumeFromPause means item 0 resumes instead of reloading, and items 5 and 6 take
     * their in-game branches.
     */
    private void showMainMenu() {
        if (soundOn) {
            Chess.stopTitleMusic();
        }

        screenState = 0;
        inputLocked = false;
        resumeFromPause = true;
        repaint();
    }

    /**
     * Once menu.png has loaded, the canvas reports that image's size instead of the display's. All
     * layout derived from getWidth/getHeight follows the image. For example, a 176-wide menu image
     * on a 240-wide display gives screenWidth 176.
     */
    public final int getWidth() {
        if (menuBackground != null) {
            return menuBackground.getWidth();
        } else {
            return super.getWidth();
        }
    }

    public final int getHeight() {
        if (menuBackground != null) {
            return menuBackground.getHeight();
        } else {
            return super.getHeight();
        }
    }

    /**
     * Scrolls the info list down by one line.
     */
    private void advanceScroll() {

        // Slides the window by one line while more lines remain below. If infoLines had 7 entries
        // and the limit were 4, the window would go [0,4), [1,5), [2,6), [3,7) and then stop.
        if (optionCount > visibleLimit && visibleEnd != optionCount) {
            scrollOffset++;
            visibleEnd++;
        }
    }

    /**
     * Scrolls the info list up by one line.
     */
    private void retreatScroll() {
        if (optionCount > visibleLimit && scrollOffset > 0) {
            scrollOffset--;
            visibleEnd--;
        }
    }

    /**
     * Adds the current score directly while fewer than 5 entries are stored. With 5 or more, it
     * adds the score only if it beats the number in score[0][1], passing that value along. A parse
     * or store failure is printed and the score is not saved.
     */
    private void saveScore() {
        String[][] score = new ScoreStore().loadScores();
        try {
            if (score == null || score.length == 0) {
                new ScoreStore().addScore(GameCanvas.getScore() + "", null,
                                          midlet.scoreForm.name);
            } else {
                if (score.length < 5) {
                    new ScoreStore().addScore(GameCanvas.getScore() + "", null,
                                              midlet.scoreForm.name);
                } else {
                    if (GameCanvas.getScore() > Integer.parseInt(score[0][1])) {
                        new ScoreStore().addScore(GameCanvas.getScore() + "",
                                                  score[0][1],
                                                  midlet.scoreForm.name);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Either 1 or 2, an index into MenuStrings.modeNames offset by one. resetGameState sets it
     * back to 1.
     */
    private int menuSelection = 1;

    /**
     * Refreshed by loadMenuImage and on every paint, from the possibly overridden
     * getHeight/getWidth.
     */
    public int screenHeight;
    public int screenWidth;

    /**
     * Lays out MenuStrings.menuItems as a centered vertical list. selectedOption is 1-based, and
     * the selected item gets font 1 and pointer halves on either side. With lineHeight 8 and
     * startY 100, item i is drawn at 92 + 8 + 11 * i, giving 100, 111 and 122 for the first three
     * items.
     */
    public final void drawMenuOptions(Graphics g, int startY, int selectedOption) {
        PokerCanvas.headerY = ((screenHeight * 2) / 7);
        PokerCanvas.headerY += 9;

        int iScrollY = startY - 8;

        for (int i = 0; i < MenuStrings.menuItems.length; i++) {

            int marginY = 8;
            int itemY = (i * (smallRedFont.lineHeight + 3)) + marginY;

            int font = 2;

            if (i == selectedOption - 1) {
                font = 1;

                // The selected item's text sets the horizontal position of both pointer halves.
                hoverText = MenuStrings.menuItems[i];

                // The left half of the pointer image goes just left of the text. The next call
                // shows the right half, at source offset width/2, 2 pixels right of the text.
                drawClipped(g, pointerImage, (screenWidth - BitmapFont.stringWidth(hoverText)) / 2 -
                            (pointerImage.getWidth() / 2) - 2, iScrollY + itemY +
                            ((smallRedFont.lineHeight - pointerImage.getHeight()) / 2) - 2,
                            (pointerImage.getWidth() / 2), pointerImage.getHeight(), 0, 0);
                drawClipped(g, pointerImage, (screenWidth - BitmapFont.stringWidth(hoverText)) / 2 +
                            BitmapFont.stringWidth(hoverText) + 2, iScrollY + itemY +
                            ((smallRedFont.lineHeight - pointerImage.getHeight()) / 2) - 2,
                            (pointerImage.getWidth() / 2), pointerImage.getHeight(),
                            (pointerImage.getWidth() / 2), 0);

            }

            // Each case from 0 to 6 draws the item the same way, centered in its own font. Only
            // those seven indices have a case.
            switch (i) {
            case 0:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;

            case 1:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;

            case 2:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;

            case 3:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;

            case 4:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;

            case 5:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;

            case 6:
                drawTextWithFont(font, g, MenuStrings.menuItems[i],
                                 (screenWidth - BitmapFont.stringWidth(MenuStrings.menuItems[i])) / 2,
                                 iScrollY + itemY);
                break;
            }
        }
    }

    /**
     * Shared vertical anchor for screen titles, recomputed by paint and drawMenuOptions as two
     * sevenths of the height plus 9.
     */
    public static int headerY = 20;

    /**
     * Set by showNotify and showMainMenu and cleared by resetGameState. It switches items 0, 5 and
     * 6 to their in-game behavior.
     */
    private boolean resumeFromPause = false;
    /**
     * Set only when the canvas is hidden while idle, and consumed by the next showNotify.
     */
    private boolean pausedInMenu = false;
    /**
     * The scroll window over the info lines starts at scrollOffset and ends before visibleEnd. Its
     * length stays at visibleLimit because both ends always move together.
     */
    private int optionCount = MenuStrings.infoLines.length;
    private int visibleLimit = 4;
    private int visibleEnd = 4;
    private int scrollOffset = 0;
    private String hoverText = "";

    /**
     * Gates every start and stop of the title music. Menu item 2 toggles it.
     */
    public boolean soundOn = false;
    /**
     * Horizontal inset for the left and right action labels along the bottom edge.
     */
    public int edgeMargin = 1;

}
