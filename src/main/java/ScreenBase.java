import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas the game draws on: a fixed-rate loop that ticks and repaints, key flags,
 * resources, random numbers and the saved slots in the record store.
 */
public abstract class ScreenBase extends Canvas implements Runnable {
    /** Milliseconds per frame. */
    private static final int PERIOD = 50;
    private static final String STORE = "save";
    protected static final String version = "1.0.0";

    protected int screen;
    protected int width;
    protected int height;
    protected int margin;
    /** The saved game, written to the record store by saveProgress. */
    protected int[] slots;
    /** The current screen is set up; the loop ticks and paints only while this holds. */
    protected volatile boolean ready;
    /** Frames since the loop started. */
    public long clock;

    protected boolean keyUp;
    protected boolean keyDown;
    protected boolean keyLeft;
    protected boolean keyRight;
    protected boolean keyUpLeft;
    protected boolean keyUpRight;
    protected boolean keyDownLeft;
    protected boolean keyDownRight;
    protected boolean keyFire;
    protected boolean keySelect;
    protected boolean keySoftLeft;
    protected boolean keySoftRight;
    protected boolean keyAny;

    private final Random random = new Random();
    private volatile boolean running;
    private Thread loop;
    /** Keys released since the last tick; a tap shorter than a frame is still seen once. */
    private final int[] released = new int[8];
    private int releasedCount;

    protected ScreenBase() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        slots = new int[166];
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < slots.length && in.available() >= 4; i++) {
                    slots[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public abstract void tick();

    /** The system interrupted the game. */
    public abstract void pauseGame();

    /** The game comes back after an interruption. */
    public abstract void resumeGame();

    public final void startLoop() {
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    /** Ends the loop; the game neither ticks nor paints until it is set up again. */
    public final void stopLoop() {
        running = false;
        ready = false;
        if (loop != null && loop != Thread.currentThread()) {
            try {
                loop.join();
            } catch (InterruptedException e) {
            }
        }
        loop = null;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            step();
            long wait = PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the clock advances, the game ticks and the screen is painted. */
    protected final void step() {
        clock++;
        synchronized (this) {
            if (ready) {
                tick();
            }
        }
        if (ready) {
            repaint();
            serviceRepaints();
        }
        synchronized (released) {
            while (releasedCount > 0) {
                setKey(released[--releasedCount], false);
            }
        }
    }

    protected void keyPressed(int code) {
        setKey(code, true);
    }

    protected void keyRepeated(int code) {
        setKey(code, true);
    }

    protected void keyReleased(int code) {
        synchronized (released) {
            if (releasedCount < released.length) {
                released[releasedCount++] = code;
            }
        }
    }

    private void setKey(int code, boolean down) {
        switch (code) {
            case -6:
            case -21:
                keySoftLeft = down;
                break;
            case -7:
            case -22:
                keySoftRight = down;
                break;
            case KEY_NUM1:
                keyUpLeft = down;
                break;
            case KEY_NUM3:
                keyUpRight = down;
                break;
            case KEY_NUM7:
                keyDownLeft = down;
                break;
            case KEY_NUM9:
                keyDownRight = down;
                break;
            case KEY_NUM5:
                keySelect = down;
                break;
            default:
                int action = 0;
                try {
                    action = getGameAction(code);
                } catch (Exception e) {
                }
                if (action == UP) {
                    keyUp = down;
                } else if (action == DOWN) {
                    keyDown = down;
                } else if (action == LEFT) {
                    keyLeft = down;
                } else if (action == RIGHT) {
                    keyRight = down;
                } else if (action == FIRE) {
                    keyFire = down;
                }
                break;
        }
        keyAny = down;
    }

    protected void clearInput() {
        keyUp = keyDown = keyLeft = keyRight = false;
        keyUpLeft = keyUpRight = keyDownLeft = keyDownRight = false;
        keyFire = keySelect = keySoftLeft = keySoftRight = keyAny = false;
    }

    /** The image resource, or null when it is missing. */
    protected Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** The image alt; base when alt is missing. */
    protected Image loadImageVariant(String base, String alt, int index, Object extra) {
        Image image = loadImage(alt);
        return image != null ? image : loadImage(base);
    }

    /** The whole data resource; empty when it is missing. */
    protected DataReader openData(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".dat");
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (Exception e) {
        }
        return new DataReader(out.toByteArray());
    }

    protected MenuItem loadMenuItem(String name) {
        return new MenuItem("/" + name + ".mid");
    }

    /** Uniform in [0, n); 0 when n is not positive. */
    public int randomInt(int n) {
        return n > 0 ? (random.nextInt() >>> 1) % n : 0;
    }

    /** Writes the slots to the record store. */
    protected void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < slots.length; i++) {
                out.writeInt(slots[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
