/*
 * Plays the MIDI track at Collision.musicPath plus ".mid" through MMAPI, looping without end. play
 * always stops and closes any current player first, then creates, realizes, prefetches, rewinds
 * and starts a new one; stop releases it and clears the field. Both public methods are
 * synchronized, so a stop cannot interleave with a start.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    private Player player = null;

    public final synchronized void play() {
        this.startPlayer(Collision.musicPath + ".mid", "audio/midi");
    }

    public final synchronized void stop() {
        try {
            this.player.deallocate();
        } catch (Exception ignored) {
        }
        try {
            this.player.close();
        } catch (Exception ignored) {
        }
        this.player = null;
    }

    private void startPlayer(String resource, String format) {
        this.stop();
        try {
            // If creation fails, player stays null and each later step fails inside its own try.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), format);
        } catch (Exception ignored) {
        }
        try {
            this.player.realize();
        } catch (Exception ignored) {
        }
        try {
            this.player.prefetch();
            this.player.setMediaTime(0L);
        } catch (Exception ignored) {
        }
        try {
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception ignored) {
        }
    }
}
