/*
 * Tests the map rules without key input. Stacks are built with addSkill and finish, merged by
 * canTake and shrunk by removeSkill, and strength comes from FontMenu.weights. The MAP sprite
 * sheet is hit-tested, findLinkedTiles gives neighbour lists and computeBestMoves picks targets.
 * Some tests set FontMenu statics, which stay set for later tests in the same run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the map rests on: army stacks, the region hit test and the links between cells. */
public class CampaignRulesTest {

    @Test
    public void stacksMergeUpToSevenKindsOfSevenUnits() {
        GameUnit stack = new GameUnit(20, 3, (byte) 1);
        stack.addSkill(15, 2);
        stack.addSkill(20, 1);
        stack.finish();
        assertEquals(6, stack.size);
        assertEquals(15, stack.type);
        assertEquals(2, stack.skills.length);

        GameUnit other = new GameUnit(20, 4, (byte) 1);
        assertEquals(2, stack.canTake(other, true));
        other.skillLevels[0] = 3;
        // A dry run changes nothing.
        assertEquals(0, stack.canTake(other, true));
        assertEquals(6, stack.size);
        // The real call returns 0 as the dry run did and merges the four units: 6 + 4 = 9.
        assertEquals(0, stack.canTake(other, false));
        assertEquals(9, stack.size);
        assertEquals(7, stack.skillLevels[0]);

        // A stack of kind 14 plus kinds 16 to 21 holds seven kinds: for an eighth kind, 23, the
        // dry run returns 1, while for 16, already held, it returns 0.
        GameUnit many = new GameUnit(14, 1, (byte) 1);
        for (int kind = 16; kind < 22; kind++) {
            many.addSkill(kind, 1);
        }
        many.finish();
        assertEquals(1, many.canTake(new GameUnit(23, 1, (byte) 1), true));
        assertEquals(0, many.canTake(new GameUnit(16, 1, (byte) 1), true));
    }

    @Test
    public void removingUnitsEmptiesAStackAndABeatenNeutralJoinsItsVictor() {
        GameUnit stack = new GameUnit(14, 2, (byte) 0);
        stack.addSkill(18, 1);
        stack.finish();
        // After both calls, kind 14's two units are gone: only 18 is left, and it becomes the
        // type.
        assertFalse(stack.removeSkill(14, null));
        assertFalse(stack.removeSkill(14, null));
        assertArrayEquals(new byte[] { 18 }, stack.skills);
        assertEquals(18, stack.type);
        GameUnit guardian = new GameUnit(7, 1, (byte) -1);
        // true means the neutral guardian is now empty; its unit of kind 7 joins the victor, which
        // takes type 7 and grows to 2.
        assertTrue(guardian.removeSkill(7, stack));
        assertEquals(0, guardian.size);
        assertEquals(7, stack.type);
        assertEquals(2, stack.size);
        // A beaten player's unit is lost, not taken.
        GameUnit enemy = new GameUnit(16, 1, (byte) 2);
        assertTrue(enemy.removeSkill(16, stack));
        assertEquals(2, stack.size);
    }

    @Test
    public void strengthWeighsEachUnitByItsKind() {
        // Three units at weight 10 plus two at weight 25 give 30 + 50 = 80.
        FontMenu.weights = new short[25];
        FontMenu.weights[14] = 10;
        FontMenu.weights[20] = 25;
        GameUnit stack = new GameUnit(14, 3, (byte) 0);
        stack.addSkill(20, 2);
        assertEquals(80, stack.strength());
    }

    @Test
    public void regionsAreHitInsideTheirOutlineAndLinksFollowTheMap() throws Exception {
        GameCanvas c = Harness.newGame();
        SpriteSheet map = new SpriteSheet(c);
        map.load("MAP", null);
        assertEquals(42, map.frameWidths.length);
        // Cell 8 covers the square from (65, 65) to (127, 127).
        assertTrue(map.containsPoint(8, FontMenu.xs[8], FontMenu.ys[8]));
        assertTrue(map.containsPoint(8, 66, 126));
        assertFalse(map.containsPoint(8, 64, 100));
        assertFalse(map.containsPoint(8, 140, 100));
        assertTrue(map.containsPoint(9, 140, 100));

        FontMenu.humanTurn = true;
        // With true the cell itself leads the list; with false only its neighbours come back.
        assertArrayEquals(new byte[] { 8, 1, 7, 9, 15 }, c.findLinkedTiles(8, true, null));
        assertArrayEquals(new byte[] { 33, 39 }, c.findLinkedTiles(40, false, null));
        // On an AI turn, an own neighbour that cannot take the mover is left out.
        FontMenu.humanTurn = false;
        GameUnit mover = new GameUnit(14, 7, FontMenu.activePlayer);
        // An own one-unit stack of kind 14 on cell 9 cannot take seven more of that kind (1 + 7 =
        // 8, past the cap of seven per kind), so cell 9 is dropped from the list.
        c.units[9] = new GameUnit(14, 1, FontMenu.activePlayer);
        assertArrayEquals(new byte[] { 1, 7, 15 }, c.findLinkedTiles(8, false, mover));
    }

    @Test
    public void theAiAimsAtTheNearestSiteThatIsStillGuarded() throws Exception {
        GameCanvas c = Harness.newGame();
        c.units[14] = new GameUnit(14, 1, FontMenu.activePlayer);
        // Cell 15 (site of flag 0) is guarded; cell 21 (flag 3) starts free.
        c.computeBestMoves((byte) 14);
        assertEquals(15, c.nearestCells[4]);
        // Clearing bit 0 of slots[12] frees cell 15's site, so the target moves on to cell 22.
        c.slots[12] &= ~1;
        c.computeBestMoves((byte) 14);
        assertEquals(22, c.nearestCells[4]);
    }
}
