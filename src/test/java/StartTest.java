import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenTrialNoticeThenTheMenuWithItsSevenItems() throws Exception {
        // Phone waits for the splash, then the notice, then the menu
        Phone phone = new Phone();
        assertEquals("Trial version: 30 days left.", phone.notice);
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
