/*
 * Plays the real game through one Phone shared by all tests, each starting a new game with chosen
 * cards stacked on top of the stock, then drives the board with keys, taps and soft keys. Private
 * board state (cells, stock, origin, scroll offset) is read by reflection through Phone.field.
 * Scores are checked after every placement, which shows that a hand counts only when its row,
 * column or diagonal fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cards are written rank * 10 + suit: 141 is the ace of suit 1, 103 the ten of suit 3. */
public class GameTest {

    /**
     * Created once in start(), so the MIDlet and its record stores carry over from test to test,
     * and each test begins with newGame.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    static Card[][] cells(BoardCanvas board) throws Exception {
        return Phone.field(board, "board");
    }

    static Vector<Card> stock(BoardCanvas board) throws Exception {
        return Phone.field(board, "stock");
    }

    @Test
    public void cursorHeldAtTheEdgesAndFireOrATapPlacesTheTopCardOnEmptyCellsOnly() throws Exception {
        BoardCanvas board = phone.newGame();
        for (int key : new int[]{board.getKeyCode(Canvas.LEFT), board.getKeyCode(Canvas.UP), Canvas.KEY_NUM4, Canvas.KEY_NUM2})
            board.keyPressed(key);
        // Left, up, 4 and 2 at the top-left corner move nothing, so row and column both stay 0 and
        // their sum is 0.
        assertEquals(0, board.cursorRow + board.cursorCol);
        // Three rounds of two right and two down moves ask for six steps each way, but the 5 by 5
        // grid stops the cursor at 4, 4.
        for (int i = 0; i < 3; i++) {
            board.keyPressed(board.getKeyCode(Canvas.RIGHT));
            board.keyPressed(Canvas.KEY_NUM6);
            board.keyPressed(board.getKeyCode(Canvas.DOWN));
            board.keyPressed(Canvas.KEY_NUM8);
        }
        assertEquals(4, board.cursorRow);
        assertEquals(4, board.cursorCol);

        Card top = stock(board).lastElement();
        board.keyPressed(board.getKeyCode(Canvas.FIRE));
        assertSame(top, cells(board)[4][4]);
        // One card left the stock for the cell, and pressing 5 on the now filled cell leaves the
        // count at 51.
        assertEquals(51, stock(board).size());
        board.keyPressed(Canvas.KEY_NUM5);
        assertEquals(51, stock(board).size());

        // a tap on an empty cell places the top card there
        int x = Phone.<Integer>field(board, "originX") + 2 * (Card.CARD_WIDTH + 3);
        // The left and top edges of column 2 and row 3, with cells spaced by their size plus 3
        // pixels and scrollOffset added to y; the +1 below lands inside the cell rather than on
        // its edge.
        int y = Phone.<Integer>field(board, "originY") + 3 * (Card.CARD_HEIGHT + 3) + Phone.<Integer>field(board, "scrollOffset");
        top = stock(board).lastElement();
        board.pointerPressed(x + 1, y + 1);
        assertSame(top, cells(board)[3][2]);
    }

    static void placeRow(int row, int... expectedScores) throws Exception {
        for (int col = 0; col < 5; col++) {
            phone.place(row, col);
            assertEquals("after " + row + "," + col, expectedScores[col], phone.board().score);
        }
    }

    @Test
    public void royalFlushStraightFlushFourOfAKindAndFullHouse() throws Exception {
        // Rows are ten to ace of suit 1 (royal flush, 100), 5 to 9 of suit 2 (straight flush, +75
        // = 175), four 2s (+50 = 225), and three 4s with two 3s (full house, +25 = 250); the score
        // only rises when the fifth card of a row lands.
        phone.newGame(101, 111, 121, 131, 141, 52, 62, 72, 82, 92, 21, 22, 23, 24, 31, 41, 42, 43, 32, 33);
        placeRow(0, 0, 0, 0, 0, 100);
        placeRow(1, 100, 100, 100, 100, 175);
        placeRow(2, 175, 175, 175, 175, 225);
        placeRow(3, 225, 225, 225, 225, 250);
    }

    @Test
    public void flushStraightThreeOfAKindTwoPairPairAndTheTotalOfAFullBoard() throws Exception {
        // Rows score a flush 20, a straight 15 (35), three 9s 10 (45) and two pair 5 (50); no
        // column or diagonal is full until row 4 is placed.
        BoardCanvas board = phone.newGame(23, 43, 63, 83, 103, 34, 42, 51, 64, 72, 91, 92, 94, 133, 22,
                111, 112, 121, 122, 31, 141, 142, 53, 74, 81);
        placeRow(0, 0, 0, 0, 0, 20);
        placeRow(1, 20, 20, 20, 20, 35);
        placeRow(2, 35, 35, 35, 35, 45);
        placeRow(3, 45, 45, 45, 45, 50);
        // row 4 completes the columns (nothing, pair, pair, nothing, nothing), the diagonals (nothing) and a pair
        placeRow(4, 50, 52, 54, 54, 56);

        assertTrue(board.gameOver);
        // Once gameOver is set, keys no longer move the cursor: 4 leaves it on column 4, where the
        // last card went.
        board.keyPressed(Canvas.KEY_NUM4);
        assertEquals(4, board.cursorCol);
        // a finished game goes to the submit form without asking
        phone.press("Quit");
        phone.shows("Submit Score");
    }

    @Test
    public void undoTakesBackTheLastCardAndItsGainOnce() throws Exception {
        BoardCanvas board = phone.newGame(23, 43, 63, 83, 103);
        placeRow(0, 0, 0, 0, 0, 20);
        Card last = cells(board)[0][4];
        phone.press("Undo");
        assertNull(cells(board)[0][4]);
        assertSame(last, stock(board).lastElement());
        assertEquals(0, board.score);
        // A second Undo does nothing, since the card at 0, 3 stays, so only the last placement can
        // be taken back.
        phone.press("Undo");
        assertTrue(cells(board)[0][3] != null);
    }

    @Test
    public void quitAsksWhileTheGameRunsAndAScoreOfZeroGoesToTheMenu() throws Exception {
        BoardCanvas board = phone.newGame();
        // While the game runs, Quit shows a confirmation titled Quit; No returns to this board,
        // and Yes with a score of 0 skips the submit form.
        phone.press("Quit");
        phone.shows("Quit");
        phone.press("No");
        Phone.waitFor(() -> phone.current() == board);
        phone.press("Quit");
        phone.press("Yes");
        Phone.waitFor(() -> phone.current() == phone.midlet.menu);
    }
}
