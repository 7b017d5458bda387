/*
 * Checks the base a canvas from Harness.menu stands on: glyph widths and line wrapping, string
 * table entries, how ScreenBase holds and clears key flags, and whether slots round-trip through
 * the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** What the screens rest on: the font and string table, the key flags and the saved slots. */
public class BaseRulesTest {

    @Test
    public void fontMetricsComeFromTheWidthTable() throws Exception {
        GameCanvas c = Harness.menu();
        // Space and tab share the first width, icon codes are 11 wide, unknown codes 0.
        assertEquals(4, c.measureText(" ", 0));
        assertEquals(c.measureText(" ", 0), c.measureText("\t", 0));
        assertEquals(11, c.measureText("\u00f7", 0));
        assertEquals(0, c.measureText("\u0080", 0));
        // Spacing goes between characters only.
        assertEquals(c.measureText("A", 0) + c.measureText("B", 0) + 3, c.measureText("AB", 3));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndAtMarkers() throws Exception {
        GameCanvas c = Harness.menu();
        // The two-character marker backslash N forces a break even though the box is far wider
        // than the text.
        assertArrayEquals(new String[] { "AB CD", "EF" }, c.wrapText("AB CD\\NEF", 1000, 0));
        int two = c.measureText("AB CD", 0);
        // The box is exactly as wide as "AB CD", so wrapping splits at the space after it and "EF
        // GH" fits the second line.
        assertArrayEquals(new String[] { "AB CD", "EF GH" }, c.wrapText("AB CD EF GH", two, 0));
        assertEquals(0, c.wrapText("", 100, 0).length);
    }

    @Test
    public void stringTableHoldsAllEntriesWithTheirSeparators() throws Exception {
        GameCanvas c = Harness.menu();
        assertEquals("YES", c.getString(1));
        assertEquals('*', c.getString(83).charAt(0));
        assertTrue(c.getString(22).indexOf('*') < c.getString(22).indexOf('#'));
        // At a width nothing could overflow, four lines can only come from three break markers
        // inside entry 98.
        assertEquals(4, c.wrapText(c.getString(98), 8000000, 0).length);
        assertTrue(c.getString(122).indexOf('*') > 0);
    }

    @Test
    public void keyFlagsAreHeldUntilReleasedAndClearedOnDemand() throws Exception {
        GameCanvas c = Harness.menu();
        // The about screen acts on the right soft key alone.
        Harness.choose(c, 13);
        Harness.until(c, 13, 50);
        c.keyPressed(Harness.LEFT);
        c.keyPressed(Harness.SOFT_LEFT);
        c.keyPressed(Canvas.KEY_NUM1);
        assertTrue(c.keyLeft && c.keySoftLeft && c.keyUpLeft && c.keyAny);
        // Ticks alone never clear a flag; only a queued release does.
        Harness.step(c, 3);
        assertTrue(c.keyLeft);
        // A release counts only after the next tick has seen the key.
        c.keyReleased(Harness.LEFT);
        assertTrue(c.keyLeft);
        // step drains the queue filled by keyReleased after tick, so LEFT drops while SOFT_LEFT,
        // never released, stays set.
        c.step();
        assertFalse(c.keyLeft);
        assertTrue(c.keySoftLeft);
        c.keyPressed(Harness.FIRE);
        assertTrue(c.keyFire);
        c.clearInput();
        assertFalse(c.keySoftLeft || c.keyFire || c.keyUpLeft || c.keyAny);
    }

    @Test
    public void slotsSurviveInTheRecordStore() throws Exception {
        GameCanvas c = Harness.menu();
        // With no record the constructor reads nothing, leaving every slot zero.
        RecordStore.deleteRecordStore("save");
        assertEquals(0, new GameCanvas().slots[10]);
        c.slots[10] = 7;
        // Slot 165 is the last of the 166, so the whole array must be written and read back in
        // order.
        c.slots[165] = -5;
        c.saveProgress();
        GameCanvas loaded = new GameCanvas();
        assertEquals(166, loaded.slots.length);
        assertEquals(7, loaded.slots[10]);
        assertEquals(-5, loaded.slots[165]);
    }
}
