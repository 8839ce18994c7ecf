import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in MicroEmulator from the JAD's properties and plays it as a user would. */
class Phone {

    static {
        // record stores are kept in files under a home of this test JVM's own, so that a new start reads them back
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every MIDlet started in this JVM: for a moment the emulator may still name an older one as current. */
    static final Set<MIDlet> STARTED = new HashSet<>();

    final PokerSolitaire midlet;
    /** The trial notice shown at the start. */
    final String notice;

    /** Starts the MIDlet with the JAD's properties, Server-URL replaced when serverUrl is given, and waits for the menu. */
    Phone(String serverUrl) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/PokerSolitaire.jad")), "UTF-8");
        if (serverUrl != null)
            jad = jad.replaceAll("Server-URL: .*", "Server-URL: " + serverUrl);
        Path file = Files.createTempFile("PokerSolitaire", ".jad");
        Files.write(file, jad.getBytes("UTF-8"));
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "file", "--appclassloader", "system",
                "--propertiesjad", file.toString(), "PokerSolitaire"}));
        host.setDaemon(true);
        host.start();
        MIDlet[] found = new MIDlet[1];
        // Display.getDisplay makes a display when the MIDlet has none, so the test asks only once the MIDlet made its own
        waitFor(() -> (found[0] = MIDletBridge.getCurrentMIDlet()) instanceof PokerSolitaire && !STARTED.contains(found[0])
                && MIDletBridge.getMIDletAccess(found[0]).getDisplayAccess() != null);
        midlet = (PokerSolitaire) found[0];
        STARTED.add(midlet);
        // a key skips the splash, and OK the trial notice
        waitFor(() -> current() instanceof MessageCanvas);
        ((MessageCanvas) current()).keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> current() instanceof Alert);
        notice = ((Alert) current()).getString();
        press("OK");
        waitFor(() -> current() == midlet.menu);
    }

    Phone() throws Exception {
        this(null);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on " + (MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()));
            Thread.sleep(50);
        }
    }

    /** Waits for the screen with the title, and returns it. */
    Displayable shows(String title) throws InterruptedException {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Cycles the menu to the item and selects it with FIRE. */
    void choose(String item) throws InterruptedException {
        // the menu is only set when another screen shows: a pending change to it would hide an alert that the item shows
        if (current() != midlet.menu)
            Display.getDisplay(midlet).setCurrent(midlet.menu);
        waitFor(() -> current() == midlet.menu);
        while (!midlet.menu.getMessage(midlet.menu.getIndex()).equals(item))
            midlet.menu.keyPressed(Canvas.KEY_NUM6);
        midlet.menu.keyPressed(midlet.menu.getKeyCode(Canvas.FIRE));
    }

    /** Waits for a soft key with the label on the screen that shows, and presses it. */
    void press(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Displayable d = current();
            if (d != null)
                for (Object c : (Vector<?>) commands.invoke(d))
                    if (((Command) c).getLabel().equals(label)) {
                        ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                        return;
                    }
            assertTrue("no soft key " + label + " on " + d, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    BoardCanvas board() throws Exception {
        return field(midlet, "game");
    }

    /** Starts a new game from the menu and puts the cards, each rank * 10 + suit, on top of the stock, the first to be placed first. */
    BoardCanvas newGame(int... cards) throws Exception {
        BoardCanvas board = board();
        choose("New Game");
        waitFor(() -> current() == board);
        Vector<Card> stock = field(board, "stock");
        for (int i = cards.length - 1; i >= 0; i--)
            for (Card card : new ArrayList<>(stock))
                if (card.rank * 10 + card.suit == cards[i]) {
                    stock.removeElement(card);
                    stock.addElement(card);
                }
        return board;
    }

    /** Moves the cursor with 2, 4, 6 and 8 and places the stock's top card with 5. */
    void place(int row, int col) throws Exception {
        BoardCanvas board = board();
        while (board.cursorRow != row)
            board.keyPressed(board.cursorRow < row ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        while (board.cursorCol != col)
            board.keyPressed(board.cursorCol < col ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        board.keyPressed(Canvas.KEY_NUM5);
    }

    /** The text of a form's string items, one after another. */
    static String text(Displayable d) {
        StringBuilder text = new StringBuilder();
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem)
                text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
