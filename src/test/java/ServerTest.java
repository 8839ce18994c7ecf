import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ServerTest {

    /**
     * Shared by every test; only quitSubmitAndHighScores submits a score to it, so its empty
     * high-score list holds in any test order.
     */
    static HttpServer server;
    static String url;
    /**
     * Set by each test before the helper methods, which read it, are called.
     */
    Phone phone;

    static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/servlet/J2MEMultiplayerServlet";
    }

    @BeforeClass
    public static void start() throws Exception {
        server = J2MEMultiplayerServlet.start(0);
        url = url(server);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Types the text into the name field of the form with the title. */
    void type(String title, String text) throws Exception {
        Form form = (Form) phone.shows(title);
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField)
                ((TextField) form.get(i)).setString(text);
    }

    /** Another player, through the game's own client. */
    static Vector<?> other(String command, String... data) throws Exception {
        // One attempt, so a refused request throws at once instead of retrying.
        return HttpUtil.requestWithRetry(url, command, data, 1);
    }

    /** Plays a game whose first row is a pair, quits it and answers Yes, which opens the submit form. */
    void quitAGameScoringTwo() throws Exception {
        // Ranks 2, 2, 3, 4, 5 give a single pair worth 2, and the nonzero score makes Yes open the
        // submit form instead of the menu.
        phone.newGame(21, 22, 31, 41, 51);
        for (int col = 0; col < 5; col++)
            phone.place(0, col);
        assertEquals(2, phone.board().score);
        phone.press("Quit");
        phone.press("Yes");
    }

    /** Waits for the unable-to-connect alert, dismisses it and waits for the menu. */
    void errorAlertThenMenu() throws Exception {
        Phone.waitFor(() -> phone.current() instanceof Alert);
        assertTrue(((Alert) phone.current()).getString().startsWith("Unable to connect to the server"));
        phone.press("OK");
        Phone.waitFor(() -> phone.current() == phone.midlet.menu);
    }

    @Test
    public void quitSubmitAndHighScores() throws Exception {
        phone = new Phone(url);
        phone.choose("High Scores");
        assertEquals("No scores yet.", Phone.text(phone.shows("High Scores")));

        quitAGameScoringTwo();
        type("Submit Score", "a");
        phone.press("OK");
        assertEquals("The name must be 2 to 12 characters long.", Phone.text(phone.shows("Error")));
        phone.press("OK");
        type("Submit Score", "ann");
        phone.press("OK");
        Phone.waitFor(() -> phone.current() == phone.midlet.menu);

        // The submission completes after the menu shows, so the test polls until the server's
        // score list has one entry, treating a failing request as not yet.
        Phone.waitFor(() -> {
            try {
                return other("c=s", "1.0.0", "", "Poker Solitaire").size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        phone.choose("High Scores");
        assertEquals("1) ann 2\n", Phone.text(phone.shows("High Scores")));
    }

    @Test
    public void chat() throws Exception {
        phone = new Phone(url);
        // bob logs in and posts one message, id 1, with lastId 0.
        other("c=l", "1.0.0", "bob", "Poker Solitaire");
        other("c=c", "1.0.0", "bob", "Poker Solitaire", "0", "hi all");
        phone.choose("Chat");
        type("Chat Login", "b");
        phone.press("OK");
        phone.shows("Error");
        phone.press("OK");
        type("Chat Login", "bob");
        phone.press("OK");
        // The server returned bob2 because bob was already logged in, and the game reports the new
        // name.
        assertEquals("The name bob is taken; you are bob2.", Phone.text(phone.shows("Error")));
        phone.press("OK");
        Form chat = (Form) phone.shows("Chat");
        // Each message adds one item to the form, which holds two other items, so a size of 3
        // means the first message has arrived.
        Phone.waitFor(() -> chat.size() == 3);
        assertEquals("bob: hi all\n", Phone.text(chat));

        ((TextField) chat.get(0)).setString("hello");
        phone.press("Send");
        Phone.waitFor(() -> chat.size() == 4);
        assertEquals("bob2: hello\nbob: hi all\n", Phone.text(chat));
        ((TextField) chat.get(0)).setString("  ");
        phone.press("Send");
        // A message of only spaces is not posted: after the pause the server's reply for lastId 0
        // is still ok plus two messages, 3 lines.
        Thread.sleep(500);
        assertEquals(3, other("c=c", "1.0.0", "bob", "Poker Solitaire", "0").size());

        // Posted with lastId 2, since bob has seen both earlier messages; Refresh fetches it and
        // lists it first, newest on top.
        other("c=c", "1.0.0", "bob", "Poker Solitaire", "2", "welcome");
        phone.press("Refresh");
        Phone.waitFor(() -> chat.size() == 5);
        assertEquals("bob: welcome\nbob2: hello\nbob: hi all\n", Phone.text(chat));

        phone.press("Back");
        Phone.waitFor(() -> phone.current() == phone.midlet.menu);
        // Leaving chat logs bob2 out in the background, so an outside login as bob2 eventually
        // gets that plain name back instead of bob22.
        Phone.waitFor(() -> {
            try {
                return other("c=l", "1.0.0", "bob2", "Poker Solitaire").elementAt(0).equals("bob2");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void serverDownGivesTheErrorAlertForScoresChatAndSubmit() throws Exception {
        // Starting and then stopping a server leaves a port that refuses connections, so every
        // request from this phone fails.
        HttpServer stopped = J2MEMultiplayerServlet.start(0);
        stopped.stop(0);
        phone = new Phone(url(stopped));
        phone.choose("High Scores");
        errorAlertThenMenu();

        phone.choose("Chat");
        type("Chat Login", "ann");
        phone.press("OK");
        errorAlertThenMenu();

        quitAGameScoringTwo();
        type("Submit Score", "ann");
        phone.press("OK");
        errorAlertThenMenu();
    }
}
