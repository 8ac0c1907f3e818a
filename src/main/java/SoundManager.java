/*
 * A single shared helper for MIDI playback: loadPlayer builds and realizes a player from a
 * resource, and play and pause start and stop it. Every method tolerates failure: errors are
 * printed, loadPlayer then returns null, and play and pause do nothing with a null player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    private static SoundManager instance;

    private SoundManager() {
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // a realized player of the MIDI resource at path; loopCount -1 loops for ever
    public final Player loadPlayer(String path, int loopCount) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            Player player = Manager.createPlayer(in, "audio/midi");
            // Realizing it here gets the media ready at load time rather than when play() first
            // starts it.
            player.realize();
            player.setLoopCount(loopCount);
            return player;
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    public static void play(Player player) {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public static void pause(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}
