/*
 * Shows one image centred over a tiled background, or over a solid colour when no background is
 * given, until a key press, a pointer press or an optional timer dismisses it. Dismissal waits
 * until the game reports it is initialized, then shows returnScreen and calls game.startTrial. The
 * delay field holds the timer length and, once set to -1, marks the screen as dismissed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageCanvas extends Canvas implements Runnable {

    private Displayable returnScreen;

    private Image background;
    private Image messageImage;

    /**
     * With showForMs of 0 no timer runs but a key still dismisses; with -1 even key and pointer
     * presses are ignored.
     */
    private int delay = -1;
    private int color;

    private PokerSolitaire game;

    public MessageCanvas(Displayable returnScreen, Image background, Image messageImage, int showForMs, int color, PokerSolitaire game) {
        this.returnScreen = returnScreen;

        this.background = background;
        this.messageImage = messageImage;
        this.delay = showForMs;
        this.game = game;
        this.color = color;
    }

    protected final void paint(Graphics g) {
        // draw background, at least once
        if (background != null) {
            // draw background, tiled, if smaller
            for (int x = 0; x < this.getWidth(); x += background.getWidth()) {
                for (int y = 0; y < this.getHeight(); y += background.getHeight()) {
                    g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setColor(color);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        g.drawImage(messageImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Starts a new timer thread each time the canvas becomes visible, as long as delay is still
     * positive.
     */
    protected final void showNotify() {
        if (delay > 0) {
            Thread t = new Thread(this);
            t.start();
        }
    }

    private void dismiss() {
        // Lets only the first of a key press, pointer press or timer run the transition; they come
        // from different threads, so the test and the set share one lock.
        synchronized (this) {
            if (delay == -1) return;
            delay = -1;
        }

        // Polls every 250 ms, blocking the calling thread, which is the event thread when a key or
        // pointer press dismissed it.
        while (!game.initialized) {
            try {
                Thread.sleep(250);
            } catch (Throwable e) {
            }
        }

        Display.getDisplay(game).setCurrent(returnScreen);

        game.startTrial();
    }

    protected final void keyPressed(int keyCode) {
        dismiss();
    }

    protected final void pointerPressed(int x, int y) {
        dismiss();
    }

    // delay before transitioning
    public final void run() {
        if (delay > 0) {

            try {
                Thread.sleep(delay);
            } catch (Throwable t) {
            }
        }
        else return;

        // Rechecked after sleeping: a press during the wait has already set delay to -1, so the
        // timer ends quietly.
        if (delay > 0) {
            dismiss();
        }
    }

}
