import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless host, once per test class (each class has a
 * JVM of its own), then stops its loop so that each test drives the frames itself, one
 * ScreenBase.step at a time.
 */
public final class Harness {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private static GameCanvas canvas;

    private Harness() {
    }

    public static synchronized GameCanvas canvas() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                    "game.jad", "GameMIDlet" });
            for (int i = 0; i < 200 && GameCanvas.instance == null; i++) {
                Thread.sleep(50);
            }
            canvas = GameCanvas.instance;
            canvas.stopLoop();
        }
        return canvas;
    }

    /** Boots the game again and answers the boot screens, sound off, up to the main menu. */
    public static GameCanvas menu() throws InterruptedException {
        GameCanvas c = canvas();
        c.slots = new int[166];
        c.start();
        until(c, 6, 400);
        press(c, SOFT_RIGHT);
        until(c, 5, 100);
        press(c, FIRE);
        until(c, 8, 100);
        return c;
    }

    public static void step(GameCanvas c, int frames) {
        for (int i = 0; i < frames; i++) {
            c.step();
        }
    }

    /** Steps until the screen is reached; fails after max frames. */
    public static void until(GameCanvas c, int screen, int max) {
        for (int i = 0; i < max && c.screen != screen; i++) {
            c.step();
        }
        if (c.screen != screen) {
            throw new AssertionError("screen " + c.screen + " instead of " + screen);
        }
    }

    /** A key pressed and released within one frame. */
    public static void press(GameCanvas c, int key) {
        c.keyPressed(key);
        c.keyReleased(key);
        c.step();
    }

    /** Picks the main menu row with the given action id. */
    public static void choose(GameCanvas c, int action) {
        for (int i = 0; i < 10 && c.itemIds[c.focusIndex] != action; i++) {
            press(c, DOWN);
        }
        press(c, FIRE);
    }

    /** Starts a new game from the main menu: story skipped, the first faction picked. */
    public static GameCanvas newGame() throws InterruptedException {
        GameCanvas c = menu();
        choose(c, 33);
        until(c, 46, 100);
        press(c, SOFT_LEFT);
        until(c, 32, 100);
        step(c, 5);
        press(c, FIRE);
        until(c, 44, 200);
        return c;
    }

    /** Steps until the human may act on the map, closing the human's messages on the way. */
    public static void humanTurn(GameCanvas c) {
        for (int i = 0; i < 3000; i++) {
            if (c.screen == 44 && FontMenu.humanTurn && c.state == 0 && c.flagBits == 0 && c.messageType == -1) {
                return;
            }
            if (c.screen == 44 && c.state == 3 && FontMenu.humanTurn) {
                press(c, FIRE);
            } else {
                c.step();
            }
        }
        throw new AssertionError("no human turn, screen " + c.screen);
    }

    /** Holds the keys that move the map cursor until it rests on the cell's anchor. */
    public static void cursorTo(GameCanvas c, int cell) {
        for (int i = 0; i < 400; i++) {
            int dx = FontMenu.xs[cell] + c.offsetX - get(c, "focusX");
            int dy = FontMenu.ys[cell] - 4 + c.offsetY - get(c, "focusY");
            c.keyLeft = dx < -1;
            c.keyRight = dx > 1;
            c.keyUp = dy < -1;
            c.keyDown = dy > 1;
            if (!(c.keyLeft | c.keyRight | c.keyUp | c.keyDown)) {
                c.step();
                return;
            }
            c.step();
        }
        throw new AssertionError("cursor did not reach cell " + cell);
    }

    /** The first player of the given level: 1 the human, 0 an AI. */
    public static byte player(int level) {
        for (byte p = 0; p < 4; p++) {
            if (FontMenu.levels[p] == level) {
                return p;
            }
        }
        throw new AssertionError("no player of level " + level);
    }

    /** A stack of count units of kind on cell, owned by owner. */
    public static GameUnit place(GameCanvas c, int cell, int kind, int count, byte owner) {
        GameUnit unit = new GameUnit(kind, count, owner);
        c.units[cell] = unit;
        c.owners[cell] = owner;
        return unit;
    }

    /** Moves the own unit on cell from to cell to and steps until it has arrived. */
    public static void move(GameCanvas c, int from, int to) {
        cursorTo(c, from);
        press(c, FIRE);
        cursorTo(c, to);
        press(c, FIRE);
        for (int i = 0; i < 200 && c.state == 2; i++) {
            c.step();
        }
    }

    /** From the battle load screen, any key starts the board; steps until the human may play. */
    public static void board(GameCanvas c) {
        until(c, 64, 100);
        step(c, 10);
        press(c, FIRE);
        until(c, 11, 50);
        boardInput(c);
    }

    /** Steps until the board takes the human's keys. */
    public static void boardInput(GameCanvas c) {
        GameBoard b = c.gameBoard;
        for (int i = 0; i < 3000; i++) {
            ChoiceResult current = (ChoiceResult) object(b, "currentPlayer");
            if (b.mode == 0 && b.state == 0 && !current.isComputer && get(b, "moveTimer") < 0) {
                return;
            }
            c.step();
        }
        throw new AssertionError("the board takes no keys, mode " + b.mode);
    }

    /** Plays the first move that matches. */
    public static void playMove(GameCanvas c) {
        playMove(c, (int[]) c.gameBoard.findMoves(true).elementAt(0));
    }

    /** Plays move {col, row, direction}: the cursor goes to it, fire selects, the arrow swaps. */
    public static void playMove(GameCanvas c, int[] move) {
        GameBoard b = c.gameBoard;
        while (get(b, "cursorCol") != move[0] || get(b, "cursorRow") != move[1]) {
            int col = get(b, "cursorCol");
            int row = get(b, "cursorRow");
            press(c, col < move[0] ? RIGHT : col > move[0] ? LEFT : row < move[1] ? DOWN : UP);
            boardInput(c);
        }
        press(c, FIRE);
        boardInput(c);
        press(c, move[2] == 0 ? RIGHT : DOWN);
    }

    /** A human fight on the board against a neutral unit next to a fresh human stack. */
    public static GameCanvas battle() throws InterruptedException {
        GameCanvas c = newGame();
        humanTurn(c);
        place(c, 10, 24, 2, FontMenu.activePlayer);
        place(c, 17, 12, 1, (byte) -1);
        move(c, 10, 17);
        board(c);
        return c;
    }

    /** Ends the duel with the given side out of health, then takes the result panel. */
    public static void defeat(GameCanvas c, ChoiceResult loser) {
        GameBoard b = c.gameBoard;
        boardInput(c);
        loser.stats[0] = 0;
        for (int i = 0; i < 500 && b.mode != 19; i++) {
            c.step();
        }
        if (b.mode != 19) {
            throw new AssertionError("no result panel, mode " + b.mode);
        }
        step(c, 5);
        press(c, FIRE);
    }

    /** Steps until the AI plays on the map. */
    public static void aiTurn(GameCanvas c) {
        for (int i = 0; i < 3000 && !(c.screen == 44 && !FontMenu.humanTurn && c.state <= 1); i++) {
            if (c.screen == 44 && c.state == 3 && FontMenu.humanTurn) {
                press(c, FIRE);
            } else if (c.screen == 44 && FontMenu.humanTurn && c.state == 0 && c.flagBits == 0) {
                press(c, SOFT_LEFT);
                press(c, FIRE);
            } else {
                c.step();
            }
        }
        if (FontMenu.humanTurn) {
            throw new AssertionError("no AI turn");
        }
    }

    /** The side of the board the computer plays. */
    public static ChoiceResult computer(GameCanvas c) {
        return c.gameBoard.players[c.gameBoard.players[0].isComputer ? 0 : 1];
    }

    /** A private number field of the canvas or the board. */
    public static int get(Object owner, String name) {
        return ((Number) object(owner, name)).intValue();
    }

    /** A private field of the canvas or the board. */
    public static Object object(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
