/*
 * Plays one indexed sound at a time through Mobile Media API players. A player is created from a
 * resource on demand and, unless preloadAll has set keepLoaded, released when it stops or when
 * another sound starts. play stops the current sound, prepares the new player through realize and
 * prefetch as its type needs, sets the loop count and starts it. The index and loop count are kept
 * so toggleEnabled can resume them. Player calls sit in try blocks that swallow failures.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends FootballGame {
    private static final String[] audioTypes = {"x-wav", "midi", "mpeg", "amr", "gen"};
    int soundCount;
    Player[] players;
    VolumeControl[] volumeControls;
    int currentIndex;
    int currentLoops;
    boolean keepLoaded;
    Vector soundQueue = new Vector();
    private int currentType = -1;
    private int volume = 0;
    public boolean enabled = true;
    private static long lastStartTime;

    // Picks the audio type from the file extension and creates the player if missing
    private void ensurePlayer(int index) {
        try {
            if (index >= 0 && index < this.soundCount && soundNames[index] != null) {
                String extension;
                // Only mid or midi sets type 1 and only amr sets type 3; the creation switch below
                // handles just those two types.
                if ((extension = soundNames[index].toLowerCase().substring(soundNames[index].lastIndexOf(46) + 1)).compareTo("mid") == 0 || extension.compareTo("midi") == 0) {
                    this.currentType = 1;
                }
                if (extension.compareTo("amr") == 0) {
                    this.currentType = 3;
                }
                if (this.players[index] == null) {
                    String mimeType = "audio/" + audioTypes[this.currentType];
                    InputStream stream = openResource(soundNames[index]);
                    switch (this.currentType) {
                        case 1:
                            this.players[index] = Manager.createPlayer(stream, mimeType);
                            return;
                        case 3:
                            this.players[index] = Manager.createPlayer(stream, mimeType);
                            return;
                    }
                }
            }
        } catch (Exception e) {}
    }

    private void releasePlayer(int index) {
        if (index >= 0 && index < this.soundCount && this.players[index] != null) {
            try {
                // deallocate and close each have their own try, so a failing deallocate still lets
                // close run; nulling both slots makes the next ensurePlayer and play create the
                // player and fetch its volume control again.
                this.players[index].deallocate();
            } catch (Exception e) {}
            try {
                this.players[index].close();
            } catch (Exception e) {}
            this.players[index] = null;
            this.volumeControls[index] = null;
        }
    }

    public final void play(int index, int loops) {
        if (this.enabled && index >= 0 && index < this.soundCount) {
            // A loop count of 0 becomes -1, which the media API treats as looping forever.
            if (loops == 0) loops = -1;
            // A start within 250 ms of the previous start is dropped, and returning here also
            // leaves currentIndex and currentLoops unchanged.
            if (System.currentTimeMillis() - lastStartTime < 250L) return;
            this.stop(this.currentIndex);
            // Unless players are kept loaded, the previous sound's player is released before loading another one.
            if (this.currentIndex != index && !this.keepsLoaded()) this.releasePlayer(this.currentIndex);
            this.ensurePlayer(index);
            int state = 0;
            try {
                // A missing player leaves state at 0, which matches no case below, so nothing is
                // prepared and the start fails quietly.
                state = this.players[index].getState();
            } catch (Exception e) {}
            switch (this.currentType) {
                case 0:
                case 1:
                    // UNREALIZED falls through to REALIZED, so a new player is realized, given the
                    // current volume and prefetched; types 2 and 3 stop after realizing.
                    switch (state) {
                        case Player.UNREALIZED:
                            try {
                                this.players[index].realize();
                            } catch (Exception e) {}
                            try {
                                if (this.volumeControls[index] == null) this.volumeControls[index] = (VolumeControl) this.players[index].getControl("VolumeControl");
                                this.volumeControls[index].setLevel(this.volume);
                            } catch (Exception e) {}
                        case Player.REALIZED:
                            try {
                                this.players[index].prefetch();
                            } catch (Exception e) {}
                    }
                    break;
                case 2:
                case 3:
                    switch (state) {
                        case Player.UNREALIZED:
                            try {
                                this.players[index].realize();
                            } catch (Exception e) {}
                            try {
                                if (this.volumeControls[index] == null) this.volumeControls[index] = (VolumeControl) this.players[index].getControl("VolumeControl");
                                this.volumeControls[index].setLevel(this.volume);
                            } catch (Exception e) {}
                    }
                    break;
                default:
                    break;
            }
            try {
                if (this.currentType != 4) this.players[index].setLoopCount(loops);
            } catch (Exception e) {}
            switch (this.currentType) {
                case 1:
                    try {
                        this.players[index].setMediaTime(-1L);
                    } catch (Exception e) {}
            }
            try {
                this.players[index].start();
                lastStartTime = System.currentTimeMillis();
            } catch (Exception e) {}
        }
        // These are recorded even when sound is disabled, so toggleEnabled can later play the last
        // requested sound.
        this.currentIndex = index;
        this.currentLoops = loops;
    }

    final void stop(int index) {
        try {
            // Nothing is stopped while sound is disabled, which is why toggleEnabled stops the
            // sound before clearing enabled.
            if (this.enabled && index >= 0 && index < this.soundCount && this.players[index] != null) {
                this.players[index].stop();
                // Stopping also frees the player unless players are kept loaded.
                if (!this.keepsLoaded()) this.releasePlayer(index);
            }
        } catch (Exception e) {}
    }

    public final void setVolume(int level) {
        this.volume = level;
        // Levels clamp to 0..100. Only the current player's control is updated now; other players
        // get the level when play realizes them.
        if (this.volume < 0) this.volume = 0;
        if (this.volume > 100) this.volume = 100;
        if (this.currentIndex >= 0 && this.currentIndex < this.soundCount && this.volumeControls[this.currentIndex] != null) try {
            this.volumeControls[this.currentIndex].setLevel(this.volume);
        } catch (Exception e) {}
    }

    public final void preloadAll() {
        this.keepLoaded = true;
        // Keeping players loaded preloads every one, since stopping no longer releases them.
        for (byte index = 0; index < this.soundCount; ++index) this.ensurePlayer(index);
    }

    private boolean keepsLoaded() {
        return this.keepLoaded;
    }

    /**
     * Out-of-range indexes are ignored; delay is counted from the current tick.
     */
    public final void queueSound(int index, int loops, int delay) {
        if (index >= 0 && index < this.soundCount) {
            // Each queued sound takes three entries in a row: due tick, sound index, loop count.
            this.soundQueue.addElement(new Integer(tick + delay));
            this.soundQueue.addElement(new Integer(index));
            this.soundQueue.addElement(new Integer(loops));
        }
    }

    public final void stopAndClearQueue() {
        this.stop(this.currentIndex);
        this.soundQueue.removeAllElements();
    }

    public final void toggleEnabled() {
        if (this.enabled) this.stop(this.currentIndex);
        this.enabled = !this.enabled;
        // Turning sound back on replays the last requested index with its stored loop count.
        if (this.enabled) this.play(this.currentIndex, this.currentLoops);
    }
}
