import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it and runs its loop. A system pause interrupts
 * the game, a resume brings it back, and destroying the MIDlet ends the loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            canvas.resumeGame();
            return;
        }
        canvas = new GameCanvas();
        canvas.setMidlet(this);
        canvas.start();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    protected void pauseApp() {
        synchronized (canvas) {
            canvas.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopLoop();
    }
}
