/*
 * Runs a 5×5 poker-solitaire board on a MIDP canvas. newGame shuffles one 52-card deck into a
 * stock, and each key or pointer press either moves a cursor or, through placeCard, takes the
 * stock's last card onto the empty cell under the cursor. After each placement scoreHands
 * re-evaluates all five rows, five columns and two diagonals as poker hands, sets score to their
 * sum, and shows an image for each line that scores for the first time. initLayout builds card
 * size, origin and deck once, on the first newGame, and drawBoard renders from that layout plus
 * board, stock and cursor state. undoPlace reverses only the latest placement, and filling all 25
 * cells ends the game.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Canvas {
    /**
     * MIDlet whose Display is looked up in paint to test for colour support.
     */
    PokerSolitaire game;

    /**
     * Created on the first shuffle and reused for every later game.
     */
    private Random random;

    /**
     * Set by showGameOver once all 25 cells hold a card and cleared by newGame; while set,
     * keyPressed ignores every key and undoPlace does nothing.
     */
    boolean gameOver;

    boolean pttKey = false;
    boolean soundEnabled = false;

    /**
     * Pixels kept free below the board when centring it and the overlay; set to 1 in initLayout.
     */
    byte bottomMargin;

    /**
     * Cursor cell, kept within 0 to 4 by keyPressed and reset to the top-left cell by newGame.
     */
    byte cursorRow = 0;
    byte cursorCol = 0;

    // graphics objects
    Image background;
    /**
     * Loaded in initLayout; newGame also treats a null value as the sign that the layout has not
     * been built yet.
     */
    Image rankImage;
    Image suitImage;
    Image suitImageLarge;
    Image cardBack;
    /**
     * Image centred over the board by drawBoard while non-null; showOverlay sets it briefly, while
     * showGameOver leaves it set until newGame clears it.
     */
    Image overlay;
    Image scoreImage;
    /**
     * Strip of 6-pixel-wide digit glyphs, drawn through a clip window one digit at a time in
     * drawBoard.
     */
    Image digitImage;

    /**
     * Indexed [row][col]; a null entry is an empty cell, and a placed card stays until the next
     * game or an undo.
     */
    private Card[][] board;
    /**
     * All 52 cards, created once by initLayout and reshuffled in place by each newGame.
     */
    private Vector deck;
    /**
     * Draw pile whose last element is the top card; it starts with all 52 and loses one per
     * placement, so with at most 25 cells filled at least 27 remain and drawBoard can always read
     * its last two elements.
     */
    private Vector stock;

    /**
     * Height of the score image plus 3 pixels; the board is never placed above it.
     */
    int scoreBarHeight;

    /**
     * Top-left pixel of cell (0,0); every cell position is derived from it plus card size and
     * gaps.
     */
    int originX;
    int originY;

    /**
     * Sum of evaluateHand over all twelve lines as of the latest placement, less any gain taken
     * back by undoPlace.
     */
    int score;

    /**
     * With lastRow and lastCol, the most recent placement, kept so undoPlace can remove it; it
     * becomes null after an undo, so only one step can be undone.
     */
    private Card placedCard;
    /**
     * Non-null only during placeCard's animation, when drawBoard paints it at its own x and y
     * above everything but the overlay.
     */
    private Card animCard;

    private int lastRow;
    private int lastCol;

    /**
     * Vertical shift, zero or negative, recomputed by each drawBoard so the cursor row stays on
     * screen; placeCard and pointerPressed add the value from the latest paint to cell positions.
     */
    private int scrollOffset;

    private int columnGap = 3;
    private int rowGap = 3;

    /**
     * Score added by the latest placement, or 0 if it added none; undoPlace subtracts it.
     */
    private int lastGain = 0;

    // already done
    private Hashtable handsScored = new Hashtable();
    // need to display
    private Vector pendingHandImages = new Vector();

    /**
     * Only reads the key name and loads the background here; everything that depends on screen
     * size waits for initLayout. A missing image leaves its field null, which paint handles by
     * filling a plain colour.
     */
    public BoardCanvas(PokerSolitaire game) {
        this.game = game;

        try {
            // getKeyName may throw for a code the device does not define, so any Throwable is
            // swallowed and pttKey stays false.
            pttKey = "PTT".equals(this.getKeyName(-50));
        } catch (Throwable t) {
        }

        // load primary graphics
        // (other, smaller images are loaded in initLayout)
        try {
            background = Image.createImage("/bg.png");
        } catch (Throwable e) {
        }
    }

    /**
     * Loads the remaining images, picks card size from the screen size, then fixes originX and
     * originY and builds the deck; each failed image load leaves its field null and is otherwise
     * ignored.
     */
    private void initLayout() {
        try {
            cardBack = Image.createImage("/card_back.png");
        } catch (Throwable e) {
        }


        try {
            rankImage = Image.createImage("/ranks.png");
        } catch (Throwable e) {
        }

        try {
            suitImage = Image.createImage("/suits.png");
        } catch (Throwable e) {
        }

        try {
            scoreImage = Image.createImage("/score.png");
        } catch (Throwable e) {
        }

        try {
            digitImage = Image.createImage("/digits.png");
        } catch (Throwable e) {
        }

        // full-size cards for large screens (QVGA)
        if (this.getWidth() > 159 && this.getHeight() > 140) {
            // Only screens wider than 159 and taller than 140 pixels get 20×23 cards; otherwise
            // the sizes already in Card are kept unless the small-screen tests below shrink them.
            Card.CARD_WIDTH = 20;
            Card.CARD_HEIGHT = 23;

            try {
                suitImageLarge = Image.createImage("/suits_lg.png");
            } catch (Throwable e) {
            }
        }

        // smaller cards for small screens
        if (this.getHeight() < 105) {
            // A screen under 105 pixels in either dimension never meets the large-screen test, so
            // these only shrink the default size; for example a 101×80 screen gets 12×13 cards.
            Card.CARD_HEIGHT = 13;
        }

        if (this.getWidth() < 105) {
            Card.CARD_WIDTH = 12;
        }

        // Must follow the score image load because it reads that image's height.
        computeScoreBarHeight();

        bottomMargin = 1;

        if (this.getWidth() < 105) {
            // Narrow screens skip centring and start the board one card width plus 5 pixels in,
            // leaving room for the stock on the left.
            originX = Card.CARD_WIDTH + 5;
        } else {
            // center
            originX = this.getWidth() / 2 - (5 * Card.CARD_WIDTH + 4 * columnGap) / 2;
        }

        // stock pile on left - check width
        int stockWidth = 2 + Card.CARD_WIDTH;

        // On wide screens the stock column is a 3-pixel margin, a card, and 4 pixels for the
        // offset copies drawn behind the top card. With 20-pixel cards on a 176-pixel screen,
        // centring gives 88 - 112 / 2 = 32 for originX.
        if (this.getWidth() >= 105) {
            stockWidth = 3 + Card.CARD_WIDTH + 4;
        }

        // Keeps the board clear of the stock; e.g. with 20-px cards on a wide screen stockWidth is 27, so
        // originX is at least 28.
        originX = Math.max(originX, stockWidth + 1);

        // center
        this.originY = (this.getHeight() + scoreBarHeight - bottomMargin) / 2 - (5 * Card.CARD_HEIGHT + 4 * rowGap) / 2;

        // Centring can land above the score bar on short screens; clamping keeps the first row
        // below it, and drawBoard's scroll handles rows that overflow the bottom. For example,
        // with a 208-pixel screen, a 10-pixel score bar and 23-pixel cards, originY is (208 + 10 -
        // 1) / 2 - 127 / 2 = 108 - 63 = 45.
        if (originY < scoreBarHeight) {
            originY = scoreBarHeight;
        }

        // Thirteen ranks by four suits give the 52 cards; each Card receives this canvas.
        this.deck = new Vector(52);

        // ranks 2 to 14 (ace), suits 1 to 4
        for (byte value = 2; value < 15; value++) {
            for (byte suit = 1; suit < 5; suit++) {
                Card card = new Card(this, value, suit);
                deck.addElement(card);
            }
        }
    }

    /**
     * Requires scoreImage to be loaded; the 3 extra pixels leave room around the score row, which
     * is drawn 2 pixels from the top.
     */
    private void computeScoreBarHeight() {
        scoreBarHeight = scoreImage.getHeight() + 3;
    }

    /**
     * Resets every per-game field and deals a fresh order: the shared deck is reshuffled and its
     * 52 references copied to the stock, while board becomes a new empty grid. Must run before any
     * paint, since drawBoard reads board, stock and scoreImage.
     */
    public final void newGame() {
        // The layout is built on the first call; rankImage stays null until initLayout loads it.
        if (rankImage == null) {
            initLayout();
        }

        gameOver = false;
        overlay = null;

        score = 0;
        handsScored.clear();
        pendingHandImages.removeAllElements();

        if (stock == null) {
            stock = new Vector(52);
        } else {
            stock.removeAllElements();
        }

        board = new Card[5][5];

        shuffle(deck);

        for (int i = 0; i < deck.size(); i++) {
            stock.addElement(deck.elementAt(i));
        }

        // reset cursor
        cursorRow = 0;
        cursorCol = 0;

        // No undo is possible until the first placement of this game.
        placedCard = null;
        lastRow = 0;
        lastCol = 0;
    }

    /**
     * Colour screens get the background tiled to cover the canvas, or solid green if it failed to
     * load; monochrome screens get white. The board is then drawn over it.
     */
    public final void paint(Graphics g) {
        if (Display.getDisplay(game).isColor()) {
            // draw background, at least once
            if (background != null) {
                // draw background, tiled, if smaller
                for (int x = 0; x < this.getWidth(); x += background.getWidth()) {
                    // A 40×40 background on a 176×208 screen is drawn at x = 0, 40, ... 160 and y
                    // = 0, 40, ... 200, with the last tiles cut off at the edges.
                    for (int y = 0; y < this.getHeight(); y += background.getHeight()) {
                        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.setColor(0, 255, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
        } else { // black/white
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        drawBoard(g);
    }

    /**
     * Draws score, 25 cells, stock, moving card and overlay in that order, so later items sit on
     * top; every y position but the overlay's includes scrollOffset, so the scene shifts together.
     */
    private void drawBoard(Graphics g) {
        // reset
        scrollOffset = 0;

        // scroll the board up when the cursor row would fall below the screen
        int cursorBottom = originY + Card.CARD_HEIGHT * cursorRow + cursorRow * rowGap + Card.CARD_HEIGHT + 3;

        // With a 128-pixel screen, originY 20, 23-pixel cards and the cursor on row 4,
        // cursorBottom is 20 + 92 + 12 + 23 + 3 = 150, so everything is drawn 22 pixels higher.
        if (cursorBottom > this.getHeight()) {
            scrollOffset = this.getHeight() - cursorBottom;
        }

        // center the score image followed by two digits
        int scoreWidth = this.scoreImage.getWidth() + 5 + 6 + 6;
        int hOffset = this.getWidth() / 2 - scoreWidth / 2;
        g.drawImage(scoreImage, hOffset, 2 + scrollOffset, Graphics.TOP | Graphics.LEFT);

        String scoreStr = Integer.toString(score);

        for (int i = 0; i < scoreStr.length(); i++) {
            // Each digit's glyph sits at number × 6 in the strip; the strip is shifted left by
            // that amount under a 6×7 clip at the digit's slot, so for score 35 the 3 is drawn
            // with the strip 18 pixels left of the first slot and only that glyph shows.
            int number = scoreStr.charAt(i) - '0';

            g.setClip(hOffset + scoreImage.getWidth() + 5 + i * 6, 2 + scrollOffset, 6, 7);
            g.drawImage(digitImage, hOffset + scoreImage.getWidth() + 5 + i * 6 - number * 6, 2 + scrollOffset, Graphics.TOP | Graphics.LEFT);
        }

        // reset clipping region
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        for (byte row = 0; row < 5; row++) {
            for (byte col = 0; col < 5; col++) {

                Card card = board[row][col];
                int extraX = col * columnGap;
                int extraY = row * rowGap;

                // Reset on every cell because the highlight and cursor borders below leave yellow
                // or red set.
                g.setColor(0);

                // draw cards
                if (card != null) {
                    card.draw(g, originX + Card.CARD_WIDTH * col + extraX, originY + Card.CARD_HEIGHT * row + extraY + scrollOffset, true);
                } else {
                    g.drawRoundRect(originX + Card.CARD_WIDTH * col + extraX, originY + Card.CARD_HEIGHT * row + extraY + scrollOffset, Card.CARD_WIDTH, Card.CARD_HEIGHT, 4, 4);
                }

                // draw Card border
                if (card != null && card.highlighted) {
                    // A highlight from a newly scored line takes precedence over the cursor, so a
                    // highlighted cell under the cursor shows yellow, not red; each border is two
                    // rounded rectangles, the second one pixel larger on every side.
                    g.setColor(255, 255, 0);
                    g.drawRoundRect(originX + Card.CARD_WIDTH * col + extraX, originY + Card.CARD_HEIGHT * row + extraY + scrollOffset, Card.CARD_WIDTH, Card.CARD_HEIGHT, 4, 4);
                    g.drawRoundRect(originX + Card.CARD_WIDTH * col + extraX - 1, originY + Card.CARD_HEIGHT * row + extraY - 1 + scrollOffset, Card.CARD_WIDTH + 2, Card.CARD_HEIGHT + 2, 4, 4);
                } else if (row == cursorRow && col == cursorCol) {
                    g.setColor(255, 0, 0);
                    g.drawRoundRect(originX + Card.CARD_WIDTH * col + extraX, originY + Card.CARD_HEIGHT * row + extraY + scrollOffset, Card.CARD_WIDTH, Card.CARD_HEIGHT, 4, 4);
                    g.drawRoundRect(originX + Card.CARD_WIDTH * col + extraX - 1, originY + Card.CARD_HEIGHT * row + extraY - 1 + scrollOffset, Card.CARD_WIDTH + 2, Card.CARD_HEIGHT + 2, 4, 4);
                }

            }
        }
        // end Card draw loop

        if (this.getWidth() >= 105) {
            // two below top card
            Card card = ((Card) stock.elementAt(stock.size() - 2));
            // The stock sits at the left, level with board row 2; on wide screens the
            // second-from-top card is drawn twice, 4 and 2 pixels down and right of the top card,
            // to show a pile.
            card.draw(g, 3 + 4, originY + Card.CARD_HEIGHT * 2 + rowGap * 2 + 4 + scrollOffset, false);
            // one below top card
            card.draw(g, 3 + 2, originY + Card.CARD_HEIGHT * 2 + rowGap * 2 + 2 + scrollOffset, false);
            // top card
            card = ((Card) stock.elementAt(stock.size() - 1));
            card.draw(g, 3, originY + Card.CARD_HEIGHT * 2 + rowGap * 2 + scrollOffset, true);
        } else {
            // top card only
            Card card = ((Card) stock.elementAt(stock.size() - 1));
            card.draw(g, 2, originY + Card.CARD_HEIGHT * 2 + rowGap * 2 + scrollOffset, true);
        }

        if (animCard != null) {
            // Drawn after the board so the moving card passes over cells and the stock.
            animCard.draw(g, animCard.x, animCard.y, true);
        }

        if (overlay != null) {
            // Centred in the screen minus bottomMargin, without scrollOffset, so it stays in place
            // however the board is scrolled.
            g.drawImage(overlay, this.getWidth() / 2, (this.getHeight() - bottomMargin) / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Shows an image over the board for 2.5 seconds, blocking the calling thread; serviceRepaints
     * makes each paint finish before the sleep and after the image is cleared, so the image is
     * seen and then removed.
     */
    private void showOverlay(Image overlay) {
        this.overlay = overlay;
        repaint();
        this.serviceRepaints();

        try {
            Thread.sleep(2500);
        } catch (Throwable t) {
        }

        this.overlay = null;
        repaint();
        this.serviceRepaints();
    }

    /**
     * Maps a tap to a cell, moves the cursor there and tries a placement; an occupied cell is
     * hit-tested through Card.contains, and placeCard then returns without change because the cell
     * is taken.
     */
    protected final void pointerPressed(int x, int y) {
        for (byte row = 0; row < 5; row++) {
            for (byte col = 0; col < 5; col++) {
                Card card = board[row][col];
                if (card != null) {
                    if (card.contains(x, y)) {
                        cursorRow = row;
                        cursorCol = col;
                        placeCard();
                        break;
                    }
                } else {
                    // An empty cell holds no card to hit-test, so the rectangle it is drawn in is used.
                    int cellX = originX + Card.CARD_WIDTH * col + col * columnGap;
                    // Uses the scrollOffset from the latest paint so taps match what is on screen;
                    // with originX 32, 20-pixel cards and 3-pixel gaps, column 2 spans x from 78
                    // to 97.
                    int cellY = originY + Card.CARD_HEIGHT * row + row * rowGap + scrollOffset;
                    if (x >= cellX && x - cellX < Card.CARD_WIDTH && y >= cellY && y - cellY < Card.CARD_HEIGHT) {
                        cursorRow = row;
                        cursorCol = col;
                        placeCard();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Arrow game actions and the 2, 4, 6 and 8 keys move the cursor one cell, stopping at the
     * edges; FIRE, 5 or a key named OK places a card. Every key, even one that changes nothing,
     * triggers a repaint.
     */
    protected final void keyPressed(int keyCode) {
        if (gameOver) {
            return;
        }

        if (this.getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
            if (cursorCol > 0) {
                --cursorCol;
            }
        } else if (this.getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
            if (cursorCol < 4) {
                ++cursorCol;
            }
        } else if (this.getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
            if (cursorRow < 4) {
                ++cursorRow;
            }
        } else if (this.getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
            if (cursorRow > 0) {
                --cursorRow;
            }
        } else if (this.getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5 || "OK".equals(this.getKeyName(keyCode))) {
            placeCard();
        }

        repaint();
        this.serviceRepaints();
    }

    /**
     * Leaves the game-over image in overlay, so it stays on screen until newGame clears it; if the
     * image fails to load, only the gameOver flag changes.
     */
    private void showGameOver() {
        gameOver = true;

        try {
            overlay = Image.createImage("/gameover.png");
        } catch (Throwable t) {
        }

        repaint();
        this.serviceRepaints();
    }

    /**
     * Returns false at the first empty cell; placeCard calls it after every placement.
     */
    private boolean isBoardFull() {
        for (byte row = 0; row < 5; row++) {
            for (byte col = 0; col < 5; col++) {
                if (board[row][col] == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Re-scores all twelve lines from scratch and returns the total; a line with an empty cell
     * scores 0, so a line counts only once full. The first time a line scores, its key goes into
     * handsScored, its image path is queued in pendingHandImages and its five cards are
     * highlighted until placeCard clears them; later calls still add its value but queue nothing.
     */
    private int scoreHands() {
        int total = 0;
        int value = 0;

        // 5 rows
        Card[] hand = new Card[5];

        // Each line is copied into a fresh array because evaluateHand sorts its argument in place;
        // the board keeps its own order.
        hand[0] = board[0][0];
        hand[1] = board[0][1];
        hand[2] = board[0][2];
        hand[3] = board[0][3];
        hand[4] = board[0][4];

        value = evaluateHand(hand);
        total += value;

        // For example, completing row 0 as a flush gives 20 here; the first time, row0Hand is
        // stored and the flush image queued, and on every later placement the 20 is still added to
        // total with nothing queued.
        if (value > 0 && !handsScored.containsKey("row0Hand")) {
            // score the hand
            handsScored.put("row0Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[1][0];
        hand[1] = board[1][1];
        hand[2] = board[1][2];
        hand[3] = board[1][3];
        hand[4] = board[1][4];


        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("row1Hand")) {
            // score the hand
            handsScored.put("row1Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[2][0];
        hand[1] = board[2][1];
        hand[2] = board[2][2];
        hand[3] = board[2][3];
        hand[4] = board[2][4];


        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("row2Hand")) {
            // score the hand
            handsScored.put("row2Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[3][0];
        hand[1] = board[3][1];
        hand[2] = board[3][2];
        hand[3] = board[3][3];
        hand[4] = board[3][4];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("row3Hand")) {
            // score the hand
            handsScored.put("row3Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[4][0];
        hand[1] = board[4][1];
        hand[2] = board[4][2];
        hand[3] = board[4][3];
        hand[4] = board[4][4];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("row4Hand")) {
            // score the hand
            handsScored.put("row4Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // 5 columns

        hand = new Card[5];

        // Columns hold the column index fixed and read rows 0 to 4 from top to bottom.
        hand[0] = board[0][0];
        hand[1] = board[1][0];
        hand[2] = board[2][0];
        hand[3] = board[3][0];
        hand[4] = board[4][0];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("col0Hand")) {
            // score the hand
            handsScored.put("col0Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[0][1];
        hand[1] = board[1][1];
        hand[2] = board[2][1];
        hand[3] = board[3][1];
        hand[4] = board[4][1];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("col1Hand")) {
            // score the hand
            handsScored.put("col1Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[0][2];
        hand[1] = board[1][2];
        hand[2] = board[2][2];
        hand[3] = board[3][2];
        hand[4] = board[4][2];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("col2Hand")) {
            // score the hand
            handsScored.put("col2Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[0][3];
        hand[1] = board[1][3];
        hand[2] = board[2][3];
        hand[3] = board[3][3];
        hand[4] = board[4][3];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("col3Hand")) {
            // score the hand
            handsScored.put("col3Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[0][4];
        hand[1] = board[1][4];
        hand[2] = board[2][4];
        hand[3] = board[3][4];
        hand[4] = board[4][4];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("col4Hand")) {
            // score the hand
            handsScored.put("col4Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // 2 diagonal

        hand = new Card[5];

        // The main diagonal shares cell (2,2) with the anti-diagonal, so the card there counts
        // toward both.
        hand[0] = board[0][0];
        hand[1] = board[1][1];
        hand[2] = board[2][2];
        hand[3] = board[3][3];
        hand[4] = board[4][4];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("diagonal1Hand")) {
            // score the hand
            handsScored.put("diagonal1Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // ---

        hand = new Card[5];

        hand[0] = board[0][4];
        hand[1] = board[1][3];
        hand[2] = board[2][2];
        hand[3] = board[3][1];
        hand[4] = board[4][0];

        value = evaluateHand(hand);

        total += value;

        if (value > 0 && !handsScored.containsKey("diagonal2Hand")) {
            // score the hand
            handsScored.put("diagonal2Hand", new Integer(value));
            pendingHandImages.addElement(handImagePath(value));

            // outline "hand"
            for (int i = 0; i < hand.length; i++) {
                hand[i].highlighted = true;
            }
        }

        // placeCard assigns this total to score rather than adding it, so scores are never counted
        // twice.
        return total;
    }

    /**
     * Maps each value evaluateHand can return above zero to its image resource; any other value
     * gives null.
     */
    private static String handImagePath(int value) {
        if (value == 100) {
            return "/hand-royal_flush.png";
        } else if (value == 75) {
            return "/hand-straight_flush.png";
        } else if (value == 50) {
            return "/hand-four_of_a_kind.png";
        } else if (value == 25) {
            return "/hand-full_house.png";
        } else if (value == 20) {
            return "/hand-flush.png";
        } else if (value == 15) {
            return "/hand-straight.png";
        } else if (value == 10) {
            return "/hand-three_of_a_kind.png";
        } else if (value == 5) {
            return "/hand-two_pair.png";
        } else if (value == 2) {
            return "/hand-one_pair.png";
        }

        return null;
    }

    /**
     * Returns 0 if any cell is empty; otherwise sorts the array in place and tests hand types from
     * highest value to lowest, returning the first match, so a royal flush is never also scored as
     * a plain flush.
     */
    private int evaluateHand(Card[] hand) {
        // evaluate hand, by scoring its value
        // NOTE: "hand" is actually a diagonal, column or row

        // determine hand priority in decreasing order

        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == null) {
                return 0;
            }
        }

        sortHand(hand);

        // Royal flush: A, K, Q, J, 10 suited.  -- highest score value
        if (isFlush(hand) && hand[0].rank == 10 && hand[1].rank == 11 && hand[2].rank == 12 && hand[3].rank == 13 && hand[4].rank == 14) {
            // Matches only when the sorted order puts ranks 10 to 14 in positions 0 to 4 and all
            // suits agree.
            return 100;
        }

        // Straight Flush:  -- second-highest score value
        if (isFlush(hand) && isStraight(hand)) {
            return 75;
        }

        // Four of a kind:
        int pair = findRankWithCount(hand, 4, -1);

        // findRankWithCount matches counts exactly, so four cards of one rank are not also found
        // by the three- or two-count searches below.
        if (pair > -1) {
            return 50;
        }

        // Full house:
        pair = findRankWithCount(hand, 3, -1);

        if (pair > -1) {
            // The triple's rank is skipped so the search finds a separate pair; 7, 7, 7, 3, 3
            // finds 7 then 3 and scores 25, while 7, 7, 7, 3, 9 finds no pair and falls through to
            // score 10 at the three-of-a-kind test.
            int other = findRankWithCount(hand, 2, pair);

            if (other > -1) {
                return 25;
            }
        }

        // Flush:

        if (isFlush(hand)) {
            return 20;
        }

        // Straight:

        if (isStraight(hand)) {
            return 15;
        }

        // 3 of a kind:

        pair = findRankWithCount(hand, 3, -1);

        // Repeats the count-3 search because the full-house branch returns only when a pair is
        // also present.
        if (pair > -1) {
            return 10;
        }

        // Two pair or one pair
        pair = findRankWithCount(hand, 2, -1);

        if (pair > -1) {
            // The lowest paired rank is found first and skipping it finds a second pair, so 4, 4,
            // 9, 9, K gives 4 then 9 and scores 5, while 4, 4, 9, J, K scores 2.
            int other = findRankWithCount(hand, 2, pair);

            if (other > -1) { // two pair
                return 5;
            }

            return 2;
        }

        return 0;
    }

    /**
     * True when each card matches its neighbour's suit, hence all five share one suit.
     */
    private static boolean isFlush(Card[] hand) {
        for (int i = 1; i < hand.length; i++) {
            if (hand[i].suit != hand[i - 1].suit) {
                return false;
            }
        }

        return true;
    }

    /**
     * Expects the hand already sorted by evaluateHand and accepts it only if each rank is one
     * above the one before, apart from the ace-low case.
     */
    private static boolean isStraight(Card[] hand) {
        for (int i = 1; i < hand.length; i++) {
            // Duplicate ranks give a difference of 0, so a hand holding a pair is never a
            // straight.
            // An ace also counts low, so 2, 3, 4, 5 and ace, sorted with the ace last, is a straight.
            if (hand[i].rank - hand[i - 1].rank != 1 && !(hand[i].rank == 14 && hand[i - 1].rank == 5 && hand[0].rank == 2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tallies ranks 2 to 14 into slots 0 to 12, ignoring cards of rank skip (-1 counts all), and
     * returns the lowest rank whose tally equals count exactly, or -1 if none does.
     */
    private static int findRankWithCount(Card[] hand, int count, int skip) {
        int[] valueCounts = new int[13];

        for (int i = 0; i < hand.length; i++) {
            if (hand[i].rank != skip) {
                valueCounts[hand[i].rank - 2]++;
            }
        }

        // now see if any of the ranks occurs exactly count times

        for (int i = 0; i < valueCounts.length; i++) {
            if (valueCounts[i] == count) {
                return i + 2;
            }
        }

        return -1;
    }

    /**
     * Moves the stock's last card to the cursor cell, animates it there, rescores every line,
     * shows any newly made hands, then checks for the end of the game. An occupied cell leaves
     * everything unchanged.
     */
    private void placeCard() {
        // not allowed to place on top of another card
        if (board[cursorRow][cursorCol] != null) {
            return;
        }

        // take next card from end of stock
        Card card = (Card) stock.elementAt(stock.size() - 1);
        stock.removeElementAt(stock.size() - 1);

        // animate
        animCard = card;
        // target position
        int x = originX + Card.CARD_WIDTH * cursorCol + cursorCol * columnGap;
        // Target is the cell's top-left corner in screen coordinates, including the current
        // scroll.
        int y = originY + Card.CARD_HEIGHT * cursorRow + cursorRow * rowGap + scrollOffset;

        // Five steps, each moving the card a fifth of its remaining distance with integer
        // division, so it stops short of the cell; from x 3 toward 28 it goes 8, 12, 15, 17, 19.
        // Once stored in the board it is drawn at the cell's own position.
        for (int i = 0; i < 5; i++) {
            if (card.x < x) {
                card.x += (x - card.x) / 5;
            }
            if (card.y > y) {
                card.y -= (card.y - y) / 5;
            } else {
                card.y += (y - card.y) / 5;
            }

            repaint();
            this.serviceRepaints();
        }

        animCard = null;

        board[cursorRow][cursorCol] = card;
        placedCard = card;
        lastRow = cursorRow;
        lastCol = cursorCol;

        repaint();

        // adjust Score, and score hands; the gain is kept for undo
        lastGain = 0;

        int newScore = scoreHands();

        // A placement that completes no scoring line leaves the total unchanged, so lastGain stays
        // 0 and no image is shown.
        if (newScore > score) {
            lastGain = newScore - score;

            for (int i = 0; i < pendingHandImages.size(); i++) {
                try {
                    // Each queued image blocks for 2.5 seconds in turn, and one that fails to load
                    // is skipped; the cards of newly scored lines stay highlighted through these
                    // pauses and are cleared below.
                    showOverlay(Image.createImage((String) pendingHandImages.elementAt(i)));
                } catch (Throwable t) {
                }
            }

            pendingHandImages.removeAllElements();
        }

        score = newScore;

        // reset highlighted
        for (byte row = 0; row < 5; row++) {
            for (byte col = 0; col < 5; col++) {
                if (board[row][col] != null) {
                    board[row][col].highlighted = false;
                }
            }
        }

        repaint();

        // game ends when the board is full
        if (isBoardFull()) {
            showGameOver();
        }
    }

    /**
     * Insertion sort of a hand, ordered by Card.compareTo.
     *
     * @param objects cards to be sorted
     */
    private static void sortHand(Card[] objects) {
        for (int i = 1; i < objects.length; i++) {
            // Larger cards shift one place right until the slot for this card is found; equal
            // cards keep their relative order because only a strictly smaller result moves them.
            Card comparable = objects[i];
            int j;

            for (j = i; j > 0 && comparable.compareTo(objects[j - 1]) < 0; j--) {
                objects[j] = objects[j - 1];
            }

            objects[j] = comparable;
        }
    }

    /**
     * Shuffles the vector in place.
     *
     * @param vector Vector (of Object) to be shuffled
     */
    private void shuffle(Vector vector) {
        if (random == null) {
            random = new Random();
        }

        int i = vector.size();

        while (i > 1) {
            // swap the last unshuffled element with a randomly selected one before it
            int selected = Math.abs(random.nextInt()) % i--;
            // The modulus uses i before the decrement, so on a 52-card vector the first pass picks
            // an index from 0 to 51 and swaps it with element 51, and each later pass works on one
            // fewer element.
            Object element = vector.elementAt(i);
            vector.setElementAt(vector.elementAt(selected), i);
            vector.setElementAt(element, selected);
        }
    }

    /**
     * Puts the last placed card back on top of the stock so it is drawn next, empties its cell,
     * forgets the scored-hand keys of every line through that cell and subtracts lastGain. Ignored
     * once the game is over or when nothing has been placed since the last undo or new game.
     */
    public final void undoPlace() {
        if (gameOver || placedCard == null || lastRow < 0 || lastCol < 0) {
            return;
        }

        // re-add to stock
        stock.addElement(placedCard);

        board[lastRow][lastCol] = null;

        // the lines through the emptied cell are no longer full, so a hand made in them again shows once more
        handsScored.remove("row" + lastRow + "Hand");
        handsScored.remove("col" + lastCol + "Hand");
        // Cell (r, c) lies on the main diagonal when r equals c and on the anti-diagonal when r +
        // c is 4; (2,2) lies on both.
        if (lastRow == lastCol) {
            handsScored.remove("diagonal1Hand");
        }
        if (lastRow + lastCol == 4) {
            handsScored.remove("diagonal2Hand");
        }

        // only the last placement can be undone
        placedCard = null;

        // undo score
        score -= lastGain;

        repaint();
    }
}
