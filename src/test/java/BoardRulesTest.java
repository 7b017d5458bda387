/*
 * Tests the match-board rules on a GameBoard from Harness.battle(). swap() overwrites the private
 * tile grid with a run-free pattern plus chosen cells, plays one move by keys and steps until mode
 * is 0, after which tests read tile values and the current player. Tile values hold the colour in
 * the low three bits and specials above them, as 8 | 1, 64 | 3 and the 0xfff8 mask show. Score,
 * spell and stat tests call ChoiceResult methods directly on fighters from fighter(), whose fixed
 * stats make the numbers predictable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** What the match board rests on: runs and the specials they leave, refills, scores and spells. */
public class BoardRulesTest {

    /**
     * Deals a board with no run (colour (col + 2 * row) % 6) and the given cells, then plays the
     * swap of {col, row, direction} by keys and waits for the board to settle.
     */
    private static GameBoard swap(GameCanvas c, int[][] cells, int[] move) {
        GameBoard b = c.gameBoard;
        Tile[][] tiles = (Tile[][]) Harness.object(b, "tiles");
        // (col + 2 * row) % 6 never repeats a colour three times in a line, since neighbours in a
        // row differ by 1 and in a column by 2: column 0 reads 0, 2, 4, 0, 2, 4, 0, 2.
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                tiles[col][row].reset();
                tiles[col][row].value = (short) ((col + 2 * row) % 6);
            }
        }
        // Each cell entry is {col, row, colour} and overrides the pattern at that cell.
        for (int i = 0; i < cells.length; i++) {
            tiles[cells[i][0]][cells[i][1]].value = (short) cells[i][2];
        }
        Harness.playMove(c, move);
        for (int i = 0; i < 500 && b.mode != 0; i++) {
            c.step();
        }
        return b;
    }

    private static Tile tile(GameBoard b, int col, int row) {
        return ((Tile[][]) Harness.object(b, "tiles"))[col][row];
    }

    /**
     * Every fighter gets the same stats so the tests' arithmetic holds: index 0 starts at 60,
     * indices 1 and 2 at 10 and index 3 at 0. The last four entries, 60, 10, 10 and 20, match the
     * caps the tests observe for indices 0 to 3.
     */
    private static ChoiceResult fighter(int typeId) {
        int[] stats = { 60, 10, 10, 0, 10, 10, 100, 100, 100, 100, 100, 100, 0, 0, 0, 200, 300, 300, 400, 60, 10,
                10, 20 };
        return new ChoiceResult(false, typeId, stats, (byte) -1);
    }

    @Test
    public void runsOfFourAndFiveAndCrossingsLeaveTheirSpecials() throws Exception {
        GameCanvas c = Harness.battle();
        ChoiceResult human = c.gameBoard.players[0];
        // Green comes down into row 7: four greens leave a flashing green (8 | 1), and a turn more.
        GameBoard b = swap(c, new int[][] { { 0, 7, 1 }, { 1, 7, 1 }, { 2, 7, 2 }, { 3, 7, 1 }, { 2, 6, 1 } },
                new int[] { 2, 6, 1 });
        // The move {2, 6, 1} swaps (2, 6) with the cell below it, bringing its green into row 7
        // between the greens at columns 0, 1 and 3.
        assertEquals(9, tile(b, 2, 7).value);
        assertTrue(Harness.object(b, "currentPlayer") == human);

        Harness.boardInput(c);
        b = swap(c, new int[][] { { 0, 7, 3 }, { 1, 7, 3 }, { 2, 7, 2 }, { 3, 7, 3 }, { 4, 7, 3 }, { 2, 6, 3 } },
                new int[] { 2, 6, 1 });
        assertEquals(64 | 3, tile(b, 2, 7).value);

        Harness.boardInput(c);
        // Direction 0 swaps with the right neighbour: colour 5 from (3, 7) lands on (2, 7), where
        // a row run with columns 0 and 1 crosses a column run with rows 5 and 6.
        b = swap(c, new int[][] { { 0, 7, 5 }, { 1, 7, 5 }, { 2, 7, 2 }, { 3, 7, 5 }, { 2, 6, 5 }, { 2, 5, 5 } },
                new int[] { 2, 7, 0 });
        // Masking with 0xfff8 drops the colour, and any multiple of 8 from 72 to 96 is accepted
        // for the crossing.
        int special = tile(b, 2, 7).value & 0xfff8;
        assertTrue("special " + special, special >= 72 && special <= 96 && special % 8 == 0);
    }

    @Test
    public void aSwapWithoutARunGoesBackAndEndsTheTurn() throws Exception {
        GameCanvas c = Harness.battle();
        ChoiceResult human = c.gameBoard.players[0];
        // {0, 0, 0} swaps the 0 at (0, 0) with the 1 at (1, 0); neither forms a run, so both
        // values are back and the turn has passed.
        GameBoard b = swap(c, new int[0][], new int[] { 0, 0, 0 });
        assertEquals(0, tile(b, 0, 0).value);
        assertEquals(1, tile(b, 1, 0).value);
        assertTrue(Harness.object(b, "currentPlayer") != human);
    }

    @Test
    public void clearedCellsAreRefilledAndCascadesRunUntilNoRunIsLeft() throws Exception {
        GameCanvas c = Harness.battle();
        GameBoard b = swap(c, new int[][] { { 0, 7, 1 }, { 1, 7, 1 }, { 2, 7, 2 }, { 2, 6, 1 } },
                new int[] { 2, 6, 1 });
        // markMatches runs on a copy so the board's own tiles stay untouched; a result of 0 means
        // no run is left after the cascades.
        Tile[][] copy = new Tile[8][8];
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                assertTrue(tile(b, col, row).value >= 0);
                copy[col][row] = new Tile();
                copy[col][row].copyFrom(tile(b, col, row));
            }
        }
        GameBoard.clearTileFlags(copy);
        assertEquals(0, b.markMatches(copy));
        // What fell into row 7 came from the rows above the cleared run.
        assertEquals(0, tile(b, 0, 7).value);
        assertEquals(1, tile(b, 1, 7).value);
        assertEquals(2, tile(b, 2, 7).value);
    }

    @Test
    public void coloursFillTheStatsAndFullPoolsCastSpells() throws Exception {
        GameCanvas c = Harness.battle();
        GameBoard b = c.gameBoard;
        ChoiceResult[] pair = { fighter(14), fighter(15) };
        // Four of colour 2 fill health, three of colour 4 pool 1, and a green match casts spell 1.
        int most = b.scorePlayers(pair, 0, new int[] { 0, 3, 4, 0, 3, 0, 0, 0 });
        // scorePlayers returns the largest colour count, here 4 for colour 2, and health was
        // already at its cap of 60.
        assertEquals(4, most);
        assertEquals(60, pair[0].stats[0]);
        // Pool 1 was full, gains nothing past its maximum and pays 4 for the spell.
        assertEquals(10 - 4, pair[0].stats[1]);
        // Tier 5 at power 10 with full offence and no resistance: 10 damage.
        assertEquals(50, pair[1].stats[0]);

        // A full charge with both pools at 7 casts the big spell on power 10 + 10.
        pair[0].stats[3] = 20;
        pair[0].stats[1] = 7;
        pair[0].stats[2] = 7;
        // One count of colour 5 with the charge at 20 takes 4 more health and empties the charge.
        b.scorePlayers(pair, 0, new int[] { 0, 0, 0, 0, 0, 1, 0, 0 });
        assertEquals(50 - 4, pair[1].stats[0]);
        assertEquals(0, pair[0].stats[3]);
    }

    @Test
    public void spellsHitByOffenceResistanceAndCutAndKindTenDrains() {
        ChoiceResult caster = fighter(14);
        ChoiceResult target = fighter(15);
        caster.stats[7] = 150;
        target.stats[10] = 50;
        target.stats[14] = 20;
        target.applySpell(2, 7, 10, caster);
        // 10 * 10 * 150% * 50% * 80% / 5
        assertEquals(60 - 12, target.stats[0]);
        assertEquals(6, caster.stats[2]);
        target.stats[10] = 0;
        target.applySpell(1, 7, 15, caster);
        assertEquals(48, target.stats[0]);

        ChoiceResult mimic = fighter(10);
        mimic.stats[1] = 5;
        target.stats[2] = 0;
        // Linking a fighter of type 10 moves one from the target's index 1 (10 to 9) to its own (5
        // to 6), and leaves the target's empty index 2 at 0.
        mimic.linkTo(target);
        assertEquals(6, mimic.stats[1]);
        assertEquals(9, target.stats[1]);
        assertEquals(0, target.stats[2]);
    }

    @Test
    public void statsStayUnderTheirMaximaButHealthHasNoFloor() {
        ChoiceResult fighter = fighter(14);
        fighter.setStat(1, 99);
        assertEquals(10, fighter.getStat(1));
        fighter.setStat(3, 25);
        assertEquals(20, fighter.getStat(3));
        fighter.setStat(19, 30);
        assertEquals(30, fighter.getStat(0));
        fighter.setStat(0, -5);
        assertEquals(-5, fighter.getStat(0));
    }

    @Test
    public void theComputerPicksAMoveThatScoresAndKeepsItForTheTurn() throws Exception {
        GameCanvas c = Harness.battle();
        GameBoard b = c.gameBoard;
        ChoiceResult computer = Harness.computer(c);
        Tile[][] tiles = (Tile[][]) Harness.object(b, "tiles");
        ChoiceResult.board = new Tile[8][8];
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                ChoiceResult.board[col][row] = new Tile();
                ChoiceResult.board[col][row].copyFrom(tiles[col][row]);
            }
        }
        Vector moves = b.findMoves(true);
        ChoiceResult.moves = moves;
        computer.choice = null;
        int[] move = computer.pollChoice();
        assertNotNull(move);
        assertTrue(moves.contains(move));
        assertTrue(move == computer.pollChoice());
        Tile[][] grid = ChoiceResult.board;
        // Direction 0 pairs the cell with its right neighbour and any other direction with the
        // cell below, so {2, 6, 1} swaps (2, 6) and (2, 7).
        int col = move[0] + (move[2] == 0 ? 1 : 0);
        int row = move[1] + (move[2] == 0 ? 0 : 1);
        Tile held = new Tile();
        held.copyFrom(grid[move[0]][move[1]]);
        grid[move[0]][move[1]].copyFrom(grid[col][row]);
        grid[col][row].copyFrom(held);
        GameBoard.clearTileFlags(grid);
        // The chosen swap must make a run on the copied grid unless one of the two tiles is an
        // obstacle.
        assertTrue(b.markMatches(grid) > 0 || GameBoard.isObstacle(held.value)
                || GameBoard.isObstacle(grid[move[0]][move[1]].value));
    }
}
