/*
 * Drives fights end to end through a GameCanvas built by the Harness helpers. Each test places
 * stacks, moves one onto a defended cell, then steps the canvas and presses keys until a given
 * screen shows. It then checks the board's players, its tile grid or the map left behind. Every
 * wait loop has an upper bound, so a stalled fight fails the next assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights on the match board, from the map and back to it. */
public class BattleTest {

    @Test
    public void movingOntoAnEnemyPicksAUnitLoadsAndStartsTheBoard() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        // A one-unit stack of kind 14 on cell 10 gets two of kind 16 added, so it holds two kinds:
        // the two rows that itemCount counts below.
        GameUnit stack = Harness.place(c, 10, 14, 1, FontMenu.activePlayer);
        stack.addSkill(16, 2);
        stack.finish();
        Harness.place(c, 17, 15, 1, Harness.player(0));
        Harness.move(c, 10, 17);
        Harness.until(c, 42, 100);
        assertEquals(2, Harness.get(c, "itemCount"));
        // RIGHT then FIRE picks the second row, kind 16, and forced then pairs that kind with 15,
        // the kind of the defender on cell 17.
        Harness.press(c, Harness.RIGHT);
        Harness.step(c, 10);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 64, 100);
        assertEquals(16, c.forced[0]);
        assertEquals(15, c.forced[1]);
        Harness.step(c, 10);
        Harness.press(c, Harness.UP);
        assertEquals(64, c.screen);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 11, 50);
        Harness.boardInput(c);
        assertEquals(16, c.gameBoard.players[0].typeId);
        assertEquals(15, c.gameBoard.players[1].typeId);
        assertTrue(c.gameBoard.players[1].isComputer);
    }

    /**
     * Flattens the private 8 by 8 grid column by column into 64 values: entry i is column i % 8,
     * row i / 8, so entry 10 is column 2, row 1. Only value is read, so two snapshots are equal
     * whenever every tile holds the same value.
     */
    private static int[] values(GameBoard b) {
        Tile[][] tiles = (Tile[][]) Harness.object(b, "tiles");
        int[] values = new int[64];
        for (int i = 0; i < 64; i++) {
            values[i] = tiles[i % 8][i / 8].value;
        }
        return values;
    }

    @Test
    public void aSwapThatMatchesClearsAndRefillsThenTheComputerPlaysItsTurn() throws Exception {
        GameCanvas c = Harness.battle();
        GameBoard b = c.gameBoard;
        ChoiceResult human = b.players[0];
        int[] before = values(b);
        Harness.playMove(c);
        // A move puts the board in a non-zero mode, and the loop steps until mode is 0 again, so
        // clearing and refilling finish before the grids are compared.
        assertTrue(b.mode != 0);
        for (int i = 0; i < 500 && b.mode != 0; i++) {
            c.step();
        }
        assertFalse(java.util.Arrays.equals(before, values(b)));
        // The computer's turn plays itself: it picks a move and swaps.
        for (int i = 0; i < 3000 && Harness.object(b, "currentPlayer") == human; i++) {
            c.step();
        }
        ChoiceResult computer = Harness.computer(c);
        assertTrue(Harness.object(b, "currentPlayer") == computer);
        before = values(b);
        // The computer's choice is filled some steps into its turn and the swap follows later;
        // each wait is capped at 100 steps and checked by its own assertion.
        for (int i = 0; i < 100 && computer.choice == null; i++) {
            c.step();
        }
        assertNotNull(computer.choice);
        for (int i = 0; i < 100 && java.util.Arrays.equals(before, values(b)); i++) {
            c.step();
        }
        assertFalse(java.util.Arrays.equals(before, values(b)));
    }

    @Test
    public void aLostDuelCostsAUnitAndRematchesThenAWonGuardianJoinsAndTheSiteIsTaken() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        byte me = FontMenu.activePlayer;
        GameUnit other = Harness.place(c, 10, 20, 3, me);
        other.target = 17;
        // With cell 15's unit removed, the move there meets the site's guard and raises message
        // 106, the same arrival message the last test shows for a computer mover.
        c.units[15] = null;
        Harness.place(c, 14, 14, 2, me);
        Harness.move(c, 14, 15);
        assertEquals(106, c.messageType);
        Harness.press(c, Harness.FIRE);
        Harness.board(c);
        Harness.defeat(c, c.gameBoard.players[0]);
        // The human lost one unit and fights again at once, with the assets kept.
        Harness.until(c, 64, 50);
        assertEquals(1, c.options[0].size);
        Harness.board(c);
        ChoiceResult guardian = Harness.computer(c);
        assertEquals(6, guardian.typeId);
        Harness.defeat(c, guardian);
        String title = c.messagePanel.lines[0];
        assertTrue(title, title.endsWith(c.getString(121)));
        Harness.until(c, 44, 100);
        // The guardian of kind 6 has joined the winner: the stack on cell 15 holds two kinds with
        // type 6, and bit 0 of slots[12], the bit CampaignRulesTest clears to leave cell 15's site
        // unguarded, is now 0.
        GameUnit winner = c.units[15];
        assertEquals(me, c.owners[15]);
        assertEquals(2, winner.skills.length);
        assertEquals(6, winner.type);
        assertEquals(0, c.slots[12] & 1);
        // The map came back from the save: the other stack is as it was.
        assertEquals(3, c.units[10].size);
        assertEquals(20, c.units[10].type);
        assertEquals(me, c.units[10].owner);
        assertEquals(17, c.units[10].target);
    }

    @Test
    public void pauseInAFightResumesOrSurrendersTheFight() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        Harness.place(c, 10, 14, 1, FontMenu.activePlayer);
        GameUnit neutral = Harness.place(c, 17, 12, 1, (byte) -1);
        Harness.move(c, 10, 17);
        Harness.until(c, 64, 100);
        Harness.step(c, 10);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 11, 50);
        // No pause while the board is revealed.
        assertEquals(20, c.gameBoard.mode);
        Harness.press(c, Harness.SOFT_RIGHT);
        assertEquals(11, c.screen);
        Harness.boardInput(c);
        Harness.press(c, Harness.SOFT_RIGHT);
        assertEquals(19, c.screen);
        assertEquals(5, c.items.length);
        Harness.press(c, Harness.FIRE);
        assertEquals(11, c.screen);

        Harness.press(c, Harness.SOFT_RIGHT);
        // Row 51 leads to screen 30 and SOFT_LEFT confirms the surrender: the attacking stack
        // leaves cell 10, and the neutral on cell 17 keeps its owner and kind.
        Harness.choose(c, 51);
        assertEquals(30, c.screen);
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.until(c, 44, 100);
        assertNull(c.units[10]);
        assertEquals(-1, c.units[17].owner);
        assertEquals(neutral.type, c.units[17].type);
    }

    @Test
    public void aFightWithNoHumanSideIsResolvedOnTheMap() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.aiTurn(c);
        byte ai = FontMenu.activePlayer;
        c.units[15] = null;
        c.owners[15] = -1;
        GameUnit attacker = new GameUnit(24, 7, ai);
        c.movingUnit = attacker;
        c.toCell = 15;
        // The AI's unit arrived on the guarded site: its message is answered without keys.
        c.showMessage(106, null, "", false);
        // No key is pressed: stepping alone has to clear movingUnit within 20 steps and return to
        // screen 44.
        for (int i = 0; i < 20 && c.movingUnit != null; i++) {
            c.step();
        }
        assertEquals(44, c.screen);
        assertNull(c.movingUnit);
        // The test accepts either result: a win puts the attacker on the cell with the guardian's
        // type 6 and clears the guard bit, while a loss empties the cell and the attacker and
        // leaves the bit set.
        if (c.owners[15] == ai) {
            assertTrue(c.units[15] == attacker);
            assertEquals(6, attacker.type);
            assertEquals(0, c.slots[12] & 1);
        } else {
            assertNull(c.units[15]);
            assertEquals(0, attacker.size);
            assertEquals(1, c.slots[12] & 1);
        }
    }
}
