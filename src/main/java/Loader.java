/**
 * The game's sound: its tracks are loaded once, step by step, and then played, cued, stopped,
 * paused and resumed by id.
 */
public interface Loader {

    void load(String[] tracks, int[] types, int[] groups, int[] flags, int[] extras);

    /** Prepares the next sound; returns the progress step it made, 0 when all are ready. */
    int loadStep();

    int deviceType();

    void play(int id, boolean restart);

    void cue(int id);

    void stop(int id);

    void stop();

    void stopAll();

    void pause();

    void resume();

    void setEnabled(boolean on, Object context);
}
