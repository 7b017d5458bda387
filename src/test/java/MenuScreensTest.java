/*
 * Tests the boot screens and the main menu's sound, help and about rows by stepping the shared
 * headless canvas frame by frame through Harness. The first test boots with canvas() and start()
 * itself so it can watch each boot screen, while the others start from Harness.menu(), which
 * leaves sound off. Results are checked against the canvas's screen, row and sound fields and
 * against strings from getString.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boot screens and the main menu's rows: sound, help and about. */
public class MenuScreensTest {

    /**
     * Joins the panel's lines with a space after each, so lines "A" and "B" give "A B " and a test
     * can match text across line breaks.
     */
    private static String text(TextPanel panel) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < panel.lines.length; i++) {
            all.append(panel.lines[i]).append(' ');
        }
        return all.toString();
    }

    @Test
    public void bootShowsLogosAsksForSoundAndOpensTheDemoMenu() throws Exception {
        GameCanvas c = Harness.canvas();
        // A zeroed 166-slot array replaces the stored data before start, so every run boots from
        // the same values.
        c.slots = new int[166];
        // A saved game in progress: the demo still offers no Continue row.
        c.slots[6] = 1;
        c.start();
        assertEquals(1, c.screen);
        // The boot screens must appear in the order 4, 3, 6, and each wait fails if its screen is
        // not reached within its frame limit.
        Harness.until(c, 4, 200);
        Harness.until(c, 3, 100);
        Harness.until(c, 6, 100);
        assertEquals(1, c.slots[0]);
        assertEquals(10, c.fontHeight);
        // Soft left answers yes to sound here, while Harness.menu answers soft right and leaves
        // sound off.
        Harness.press(c, Harness.SOFT_LEFT);
        assertTrue(c.soundOn);
        Harness.until(c, 5, 50);
        assertEquals(0, c.playingChannel);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 8, 50);
        assertTrue(c.ownFlag);
        assertEquals(5, c.items.length);
        assertArrayEquals(new int[] { 33, 6, 14, 13, 22 }, new int[] { c.itemIds[0], c.itemIds[1], c.itemIds[2],
                c.itemIds[3], c.itemIds[4] });
        assertEquals(c.getString(19), c.items[0]);
        assertEquals(c.getString(9) + ": " + c.getString(10), c.items[1]);
    }

    @Test
    public void soundRowTogglesTheMusicAndItsLabel() throws Exception {
        GameCanvas c = Harness.menu();
        assertFalse(c.soundOn);
        // Each choose presses fire on the sound row, so two picks switch the music on and then off
        // again.
        Harness.choose(c, 6);
        assertTrue(c.soundOn);
        assertEquals(0, c.playingChannel);
        assertEquals(c.getString(9) + ": " + c.getString(10), c.items[c.focusIndex]);
        Harness.choose(c, 6);
        assertFalse(c.soundOn);
        assertEquals(-1, c.playingChannel);
        assertEquals(c.getString(9) + ": " + c.getString(11), c.items[c.focusIndex]);
    }

    @Test
    public void helpOpensEachTopicScrollsALongTextAndGoesBack() throws Exception {
        GameCanvas c = Harness.menu();
        Harness.choose(c, 14);
        Harness.until(c, 14, 50);
        assertEquals(6, c.items.length);
        TextPanel panel = (TextPanel) Harness.object(c, "textPanel");
        for (int topic = 0; topic < 6; topic++) {
            while (c.focusIndex != topic) {
                Harness.press(c, Harness.DOWN);
            }
            Harness.press(c, Harness.FIRE);
            // Topic i opens screen 70 + i, so topic 2 shows screen 72.
            Harness.until(c, 70 + topic, 50);
            assertTrue(text(panel).startsWith("HELP TEXT " + (topic + 1)));
            if (topic == 0) {
                int top = panel.measure(true);
                c.keyPressed(Harness.DOWN);
                Harness.step(c, 10);
                c.keyReleased(Harness.DOWN);
                Harness.step(c, 1);
                assertTrue(panel.measure(true) < top);
                c.keyPressed(Harness.UP);
                // Up is held for 40 frames, more than the 10 frames down, so the panel must stop
                // at its first position rather than scroll past it.
                Harness.step(c, 40);
                c.keyReleased(Harness.UP);
                Harness.step(c, 1);
                assertEquals(top, panel.measure(true));
            }
            Harness.press(c, Harness.SOFT_RIGHT);
            Harness.until(c, 14, 50);
            // Back keeps the focus on the topic just read, so the next loop's down presses
            // continue from that row.
            assertEquals(topic, c.focusIndex);
        }
        Harness.press(c, Harness.SOFT_RIGHT);
        Harness.until(c, 8, 50);
    }

    @Test
    public void aboutNamesTheGameVersionAndVendor() throws Exception {
        GameCanvas c = Harness.menu();
        Harness.choose(c, 13);
        Harness.until(c, 13, 50);
        String about = text((TextPanel) Harness.object(c, "textPanel"));
        assertTrue(about, about.startsWith("MATCH3 STRATEGY " + c.getString(108) + " 1.0.0"));
        assertTrue(about, about.indexOf("NORTHWIND INTERACTIVE") > 0);
        Harness.press(c, Harness.SOFT_RIGHT);
        Harness.until(c, 8, 50);
    }
}
