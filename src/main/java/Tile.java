/**
 * One cell of the match board. value is -1 when empty; its low three bits are the colour and
 * the bits above the special type. flags carry the run marks GameBoard sets while matching.
 */
public final class Tile {
    public short value;
    public short flags;
    /** Rolled in during a refill. */
    public boolean marked;
    /** Already walked by collectCell on a grid other than the live board. */
    public boolean visited;

    public Tile() {
        reset();
    }

    public final void reset() {
        value = -1;
        flags = 0;
        marked = false;
        visited = false;
    }

    public final void copyFrom(Tile tile) {
        value = tile.value;
        flags = tile.flags;
        marked = tile.marked;
        visited = tile.visited;
    }
}
