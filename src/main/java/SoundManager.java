import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loader on MMAPI. Each sound id has one Player, made from its track by loadStep. Playing a
 * sound stops the other sounds of its group; flag 0 loops it, 1 plays it once, 2 plays it once
 * and stops the sounds of every group.
 */
public class SoundManager implements Loader {

    /** Types of the type table: 0 has no content, 1 is a MIDI track, 2 and 3 sampled sounds. */
    private static final String[] CONTENT_TYPES = {null, "audio/midi", "audio/x-wav", "audio/x-wav"};

    private String[] tracks = new String[0];
    private int[] types;
    private int[] groups;
    private int[] flags;
    private int[] extras;
    private Player[] players = new Player[0];
    private boolean[] paused = new boolean[0];
    private int next;
    private int current = -1;
    private int resumeOnEnable = -1;
    private boolean enabled = true;

    public void load(String[] tracks, int[] types, int[] groups, int[] flags, int[] extras) {
        this.tracks = tracks;
        this.types = types;
        this.groups = groups;
        this.flags = flags;
        this.extras = extras;
        players = new Player[tracks.length];
        paused = new boolean[tracks.length];
        next = 0;
    }

    public int loadStep() {
        if (next >= tracks.length) {
            return 0;
        }
        int id = next++;
        if (tracks[id] != null) {
            try {
                int type = types == null ? 1 : types[id];
                InputStream in = getClass().getResourceAsStream(tracks[id]);
                Player player = Manager.createPlayer(in, CONTENT_TYPES[type]);
                player.realize();
                player.prefetch();
                players[id] = player;
            } catch (Exception e) {
                players[id] = null;
            }
        }
        return 1;
    }

    /** 1: the host names no content type it plays; 4: it mixes sounds; 0: one sound at a time. */
    public int deviceType() {
        String[] supported = Manager.getSupportedContentTypes(null);
        if (supported == null || supported.length == 0) {
            return 1;
        }
        return "true".equals(System.getProperty("supports.mixing")) ? 4 : 0;
    }

    public void play(int id, boolean restart) {
        if (!enabled || id < 0 || id >= players.length || players[id] == null) {
            return;
        }
        for (int other = 0; other < players.length; other++) {
            if (other != id && (flags[id] == 2 || groups[other] == groups[id])) {
                stop(other);
            }
        }
        try {
            Player player = players[id];
            if (player.getState() == Player.STARTED) {
                if (!restart) {
                    return;
                }
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(flags[id] == 0 ? -1 : 1);
            player.start();
            current = id;
        } catch (Exception e) {
        }
    }

    /** Stops the sound and winds it back to its start, ready for its next play. */
    public void cue(int id) {
        stop(id);
        try {
            if (id >= 0 && id < players.length && players[id] != null) {
                players[id].setMediaTime(0);
            }
        } catch (Exception e) {
        }
    }

    public void stop(int id) {
        if (id < 0 || id >= players.length || players[id] == null) {
            return;
        }
        paused[id] = false;
        try {
            if (players[id].getState() == Player.STARTED) {
                players[id].stop();
            }
        } catch (Exception e) {
        }
    }

    /** Stops the sound started last. */
    public void stop() {
        stop(current);
    }

    public void stopAll() {
        for (int id = 0; id < players.length; id++) {
            stop(id);
        }
    }

    public void pause() {
        for (int id = 0; id < players.length; id++) {
            if (players[id] != null && players[id].getState() == Player.STARTED) {
                stop(id);
                paused[id] = true;
            }
        }
    }

    public void resume() {
        for (int id = 0; id < players.length; id++) {
            if (paused[id]) {
                paused[id] = false;
                try {
                    if (enabled) {
                        players[id].start();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /** Turns sound on or off. A looping sound stopped by turning sound off starts again when it is turned on. */
    public void setEnabled(boolean on, Object context) {
        if (!on && enabled) {
            resumeOnEnable = current >= 0 && players[current] != null && flags[current] == 0
                    && players[current].getState() == Player.STARTED ? current : -1;
            stopAll();
        }
        enabled = on;
        if (on && resumeOnEnable >= 0) {
            play(resumeOnEnable, true);
            resumeOnEnable = -1;
        }
    }
}
