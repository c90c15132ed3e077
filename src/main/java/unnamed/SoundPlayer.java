package unnamed;

import javax.microedition.media.Player;

/**
 * Plays one sound at a time; the players belong to Resources, so they are stopped, never closed.
 */
final class SoundPlayer {
    private Player cur = null;

    SoundPlayer(Player p) {
        setNextPlayer(p);
    }

    boolean isPlaying() {
        return cur != null && cur.getState() == Player.STARTED;
    }

    void setNextPlayer(Player p) {
        stopCurrent();
        cur = p;
        if (cur != null) {
            try {
                cur.setMediaTime(0);
                cur.start();
            } catch (Exception e) {
            }
        }
    }

    void stopCurrent() {
        if (cur != null) {
            try {
                cur.stop();
            } catch (Exception e) {
            }
        }
    }

    void shutdown() {
        stopCurrent();
        cur = null;
    }
}
