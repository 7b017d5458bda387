import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights on the match board, from the map and back to it. */
public class BattleTest {

    /** The first AI player. */
    private static byte ai() {
        for (byte p = 0; p < 4; p++) {
            if (FontMenu.levels[p] == 0) {
                return p;
            }
        }
        throw new AssertionError("no AI player");
    }

    private static GameUnit place(GameCanvas c, int cell, int kind, int count, byte owner) {
        GameUnit unit = new GameUnit(kind, count, owner);
        c.units[cell] = unit;
        c.owners[cell] = owner;
        return unit;
    }

    @Test
    public void movingOntoAnEnemyPicksAUnitLoadsAndStartsTheBoard() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        GameUnit stack = place(c, 10, 14, 1, FontMenu.playerType);
        stack.addSkill(16, 2);
        stack.finish();
        place(c, 17, 15, 1, ai());
        Harness.move(c, 10, 17);
        Harness.until(c, 42, 100);
        assertEquals(2, Harness.get(c, "itemCount"));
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
        assertEquals(16, c.callback.players[0].typeId);
        assertEquals(15, c.callback.players[1].typeId);
        assertTrue(c.callback.players[1].isHuman);
    }

    /** A human fight against a neutral unit next to one of the human's stacks, on the board. */
    private static GameCanvas fight() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        place(c, 10, 14, 2, FontMenu.playerType);
        place(c, 17, 12, 1, (byte) -1);
        Harness.move(c, 10, 17);
        Harness.board(c);
        return c;
    }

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
        GameCanvas c = fight();
        GameBoard b = c.callback;
        ChoiceResult human = b.players[0];
        int[] before = values(b);
        Harness.playMove(c);
        assertTrue(b.mode != 0);
        for (int i = 0; i < 500 && b.mode != 0; i++) {
            c.step();
        }
        assertFalse(java.util.Arrays.equals(before, values(b)));
        int gained = 0;
        for (int stat = 0; stat <= 3; stat++) {
            gained += human.stats[stat];
        }
        assertTrue(gained > 0);
        // The computer's turn plays itself and hands the board back.
        for (int i = 0; i < 3000 && Harness.object(b, "currentPlayer") == human; i++) {
            c.step();
        }
        ChoiceResult computer = Harness.computer(c);
        assertTrue(Harness.object(b, "currentPlayer") == computer);
        Harness.boardInput(c);
        assertNotNull(computer.choice);
    }
}
