import java.util.Vector;

/**
 * One fighter of a duel on the match board. stats: 0 health, 1 and 2 the two spell pools, 3 the
 * charge for the big spell, 4 and 5 spell power, 6 to 8 the offence percent of the three spells,
 * 9 to 11 the percent of each spell's damage this fighter takes, 12 the chance to keep the turn,
 * 13 the chance to hand it back, 14 the percent by which spell damage is cut, 15 to 18 the gain
 * factors of stats 0 to 3 and 19 to 22 their maxima.
 */
public final class ChoiceResult {
    /** The spell of pool 1 or 2 spends this much of it. */
    private static final int SPELL_COST = 4;
    /** Snapshot of the board for the computer's move search. */
    public static Tile[][] board;
    /** The moves found on board, each {col, row, direction}. */
    public static Vector moves;
    /** true when the computer plays this fighter. */
    public boolean isComputer;
    public int typeId;
    /** The owner's hero kind shown under the name, or -1. */
    public byte secondaryId;
    public int[] stats;
    public GameBoard gameBoard;
    /** The computer's move for this turn; null until pollChoice picks it. */
    public int[] choice;
    public int[] previousChoice;

    public ChoiceResult(boolean isComputer, int typeId, int[] stats, byte secondaryId) {
        this.isComputer = isComputer;
        this.typeId = typeId;
        this.stats = stats;
        this.secondaryId = secondaryId;
    }

    public final int getStat(int index) {
        return stats[index];
    }

    /** Stats 0 to 3 stay at or under their maxima 19 to 22; lowering a maximum lowers its stat. */
    public final void setStat(int index, int value) {
        stats[index] = value;
        if (index < 4 && value > stats[index + 19]) {
            stats[index] = stats[index + 19];
        } else if (index >= 19 && stats[index - 19] > value) {
            stats[index - 19] = value;
        }
    }

    /**
     * A spell from pool (1, 2, or 3 for the big spell) of caster hits this fighter. The damage grows
     * with the tier of the match, the caster's power and offence percent in slot (6 to 8), and
     * shrinks with this fighter's percent in slot + 3 and its cut in stat 14. Pools 1 and 2 pay
     * for it.
     */
    public final void applySpell(int pool, int slot, int tier, ChoiceResult caster) {
        int power = pool == 1 ? caster.stats[4] : pool == 2 ? caster.stats[5] : caster.stats[4] + caster.stats[5];
        int damage = tier * power * caster.stats[slot] / 100 * stats[slot + 3] / 100 * (100 - stats[14]) / 500;
        stats[0] -= damage;
        if (pool != 3) {
            caster.setStat(pool, caster.stats[pool] - SPELL_COST);
        }
    }

    /** Kind 10 drains one point of each spell pool from its opponent when it gets the turn. */
    public final void linkTo(ChoiceResult opponent) {
        for (int pool = 1; pool <= 2; pool++) {
            if (opponent.stats[pool] > 0) {
                opponent.setStat(pool, opponent.stats[pool] - 1);
                setStat(pool, stats[pool] + 1);
            }
        }
    }

    /**
     * The computer's move {col, row, direction}: each move found is played on a copy of board and
     * scored by what it does to copies of both fighters. The same move is returned until the board
     * takes a new snapshot.
     */
    public final int[] pollChoice() {
        if (choice != null || moves == null) {
            return choice;
        }
        ChoiceResult[] players = gameBoard.players;
        int self = players[0] == this ? 0 : 1;
        int best = -1000000;
        for (int m = 0; m < moves.size(); m++) {
            int[] move = (int[]) moves.elementAt(m);
            Tile[][] grid = new Tile[8][8];
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    grid[col][row] = new Tile();
                    grid[col][row].copyFrom(board[col][row]);
                }
            }
            GameBoard.clearTileFlags(grid);
            int col = move[0] + (move[2] == 0 ? 1 : 0);
            int row = move[1] + (move[2] == 0 ? 0 : 1);
            Tile swap = new Tile();
            swap.copyFrom(grid[move[0]][move[1]]);
            grid[move[0]][move[1]].copyFrom(grid[col][row]);
            grid[col][row].copyFrom(swap);
            GameBoard.applyTileValue(grid, move[0], move[1], grid[col][row].value);
            GameBoard.applyTileValue(grid, col, row, grid[move[0]][move[1]].value);
            gameBoard.markMatches(grid);
            int[] counts = new int[8];
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    if (grid[c][r].flags != 0) {
                        gameBoard.collectCell(grid, c, r, counts);
                    }
                }
            }
            ChoiceResult[] trial = { players[0].copy(), players[1].copy() };
            int extraTurn = gameBoard.scorePlayers(trial, self, counts) >= 4 ? 20 : 0;
            int score = extraTurn + 3 * (players[1 - self].stats[0] - trial[1 - self].stats[0]);
            for (int stat = 0; stat <= 3; stat++) {
                score += trial[self].stats[stat] - stats[stat];
            }
            if (score > best || score == best && gameBoard.game.randomInt(2) == 0) {
                best = score;
                choice = move;
            }
        }
        return choice;
    }

    private ChoiceResult copy() {
        int[] values = new int[stats.length];
        System.arraycopy(stats, 0, values, 0, stats.length);
        return new ChoiceResult(isComputer, typeId, values, secondaryId);
    }
}
