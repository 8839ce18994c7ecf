import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenTrialNoticeThenTheMenuWithItsSevenItems() throws Exception {
        List<Displayable> seen = new ArrayList<>();
        Phone phone = new Phone() {
            @Override
            Displayable current() {
                Displayable d = super.current();
                if (d != null && (seen.isEmpty() || seen.get(seen.size() - 1) != d))
                    seen.add(d);
                return d;
            }
        };
        assertTrue(seen.get(0) instanceof MessageCanvas);
        assertEquals("Trial version: 30 days left.", ((Alert) seen.get(1)).getString());
        assertEquals(phone.midlet.menu, seen.get(2));
        MessageCarousel menu = phone.midlet.menu;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            items.add(menu.getMessage(i));
        assertEquals(Arrays.asList("New Game", "High Scores", "Chat", "Sound On", "Help", "About", "Exit"), items);

        // left from the first item wraps to the last, right from the last wraps to the first
        menu.keyPressed(menu.getKeyCode(Canvas.LEFT));
        assertEquals(6, menu.getIndex());
        menu.keyPressed(Canvas.KEY_NUM6);
        assertEquals(0, menu.getIndex());
        menu.keyPressed(menu.getKeyCode(Canvas.RIGHT));
        menu.keyPressed(Canvas.KEY_NUM4);
        assertEquals(0, menu.getIndex());
    }
}
