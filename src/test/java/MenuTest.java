/*
 * Drives the start menu of a freshly started MIDlet: soft keys, the exit confirmation, the About
 * screen across pause and resume, and the sound setting kept from one start to the next. Each test
 * starts its own Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void softKeysSelectAndExitThenExitNoAndYes() throws Exception {
        Phone phone = new Phone();
        // Three steps left from New Game wrap to Exit, then About, then Help at index 4.
        phone.midlet.menu.keyPressed(Canvas.KEY_NUM4);
        phone.midlet.menu.keyPressed(Canvas.KEY_NUM4);
        phone.midlet.menu.keyPressed(Canvas.KEY_NUM4);
        phone.press("Select");
        // the help text's \n sequences are line breaks
        assertTrue(Phone.text(phone.shows("Help")).contains("Royal flush 100\nStraight flush 75\n"));

        phone.press("OK");
        phone.press("Exit");
        assertEquals("Do you really want to exit?", Phone.text(phone.shows("Exit")));
        phone.press("No");
        Phone.waitFor(() -> phone.current() == phone.midlet.menu);

        phone.choose("Exit");
        // Yes ends the MIDlet, so the emulator stops naming it as current.
        phone.press("Yes");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void aboutShowsTheVersionAndComesBackAfterPauseAndResume() throws Exception {
        Phone phone = new Phone();
        phone.choose("About");
        Displayable about = phone.shows("About");
        assertTrue(Phone.text(about).endsWith("\nversion 1.0.0"));

        // After the pause the menu is put on screen, and startApp must bring back About, the
        // screen shown when paused.
        phone.midlet.pauseApp();
        Display.getDisplay(phone.midlet).setCurrent(phone.midlet.menu);
        Phone.waitFor(() -> phone.current() == phone.midlet.menu);
        phone.midlet.startApp();
        Phone.waitFor(() -> phone.current() == about);
    }

    @Test
    public void soundChoiceFlipsTheLabelAndIsReadAtTheNextStart() throws Exception {
        Phone phone = new Phone();
        phone.choose("Sound On");
        assertEquals("Sound Off", phone.midlet.menu.getMessage(3));
        // A second MIDlet in the same JVM reads the stored choice, so its label is already Sound
        // Off.
        Phone next = new Phone();
        assertNotSame(phone.midlet, next.midlet);
        assertEquals("Sound Off", next.midlet.menu.getMessage(3));
        next.choose("Sound Off");
        assertEquals("Sound On", next.midlet.menu.getMessage(3));
    }
}
