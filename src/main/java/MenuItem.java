import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music track. A machine that cannot play it stays silent: every failure is swallowed.
 */
public final class MenuItem {
    private final String resource;
    private Player player;

    public MenuItem(String resource) {
        this.resource = resource;
    }

    /** Plays the track from its start; loops -1 repeats it until release. */
    public final void play(int loops) {
        release();
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Stops the track; play starts it again. */
    public final void release() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
