import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void selectSoftKeyOpensHelpAndExitSoftKeyAsksFirst() throws Exception {
        Phone phone = new Phone();
        phone.choose("Help");
        phone.press("OK");
        phone.midlet.menu.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM6);
        phone.midlet.menu.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM4);
        phone.press("Select");
        Displayable help = phone.shows("Help");
        assertTrue(Phone.text(help).contains("100\nStraight flush 75\n"));

        phone.press("OK");
        phone.press("Exit");
        assertEquals("Do you really want to exit?", Phone.text(phone.shows("Exit")));
    }
}
