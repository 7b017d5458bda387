import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's exit row. It ends the MIDlet, so it has a test class (and a JVM) of its own. */
public class ExitTest {

    @Test
    public void exitAsksFirstThenShowsTheDemoEndAndCreditsAndEndsTheMidlet() throws Exception {
        GameCanvas c = Harness.menu();
        Harness.choose(c, 22);
        assertEquals(30, c.screen);
        Harness.press(c, Harness.SOFT_RIGHT);
        assertEquals(8, c.screen);

        Harness.choose(c, 22);
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.until(c, 67, 50);
        Harness.press(c, Harness.SOFT_RIGHT);
        Harness.until(c, 66, 50);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        Harness.step(c, 60);
        // destroyApp stopped the game, and the host went back to its launcher.
        assertFalse(c.ready);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
