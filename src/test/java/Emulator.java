/*
 * Test harness that runs the game inside a headless MicroEmulator host, once per JVM, and then
 * drives and inspects it by reflection. boot starts the host thread and waits until a driller
 * MIDlet exists and has built its canvas; restart relaunches the MIDlet in the same host. Tests
 * then send key events through the host display, poll the canvas's int state array for the screen
 * and frame counter, call canvas methods by name, and paint into CheckingGraphics to collect image
 * faults and drawn text. The state array is the live one, so writes from a test change the running
 * game.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does (MicroEmulator headless, in-memory RMS, the shipped JAD)
 * and reaches into the running MIDlet and its GameCanvas. Keys go through the host's display.
 */
final class Emulator {

    /**
     * Key codes are sent to the display unchanged; STAR is 42, the character code of "*" and the
     * value MIDP gives Canvas.KEY_STAR.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    /**
     * The single booted game shared by every test in the JVM: boot creates it once, and restart
     * replaces it.
     */
    private static Emulator running;

    final driller midlet;
    final Canvas canvas;
    final Thread gameThread;

    private Emulator(driller midlet) throws Exception {
        this.midlet = midlet;
        // Polls every 20 ms for up to 20 seconds, because the canvas field can still be null for a
        // while after the MIDlet appears.
        long limit = System.currentTimeMillis() + 20000;
        while (get(midlet, "canvas") == null) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("the MIDlet made no canvas");
            }
            Thread.sleep(20);
        }
        canvas = (Canvas) get(midlet, "canvas");
        // The game thread is looked up only after the canvas exists, so that waitFor can later
        // tell a dead game from a slow one.
        gameThread = findGameThread();
    }

    /** The game started once for this test JVM, through the language menu to the given screen. */
    static synchronized Emulator boot() throws Exception {
        if (running == null) {
            // The host runs on its own thread so that boot can return and poll while the emulator
            // keeps running.
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/main/jad/driller.jad",
                            "--appclassloader", "system", "driller"});
                }
            };
            host.start();
            // Passing null accepts the first driller MIDlet the host reports.
            running = new Emulator(waitForMidlet(null));
        }
        return running;
    }

    /** Starts the MIDlet anew in the same host, as its launcher does; the record store stays. */
    static synchronized Emulator restart() throws Exception {
        // Remembering the current MIDlet lets waitForMidlet skip it and wait for the relaunched
        // instance. running still holds the old Emulator while the new one is built, so
        // findGameThread can skip the old game thread.
        Object old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        running = new Emulator(waitForMidlet(old));
        return running;
    }

    private static driller waitForMidlet(Object old) throws InterruptedException {
        long limit = System.currentTimeMillis() + 20000;
        // Waiting continues until the host reports a driller that is not the instance passed in.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof driller) || MIDletBridge.getCurrentMIDlet() == old) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("the host started no MIDlet");
            }
            Thread.sleep(20);
        }
        return (driller) MIDletBridge.getCurrentMIDlet();
    }

    private Thread findGameThread() throws InterruptedException {
        // Up to 100 scans, 20 ms apart (about two seconds plus scan time), before failing.
        for (int tries = 0; tries < 100; tries++) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : e.getValue()) {
                    // A thread counts as the game thread when any of its frames is
                    // driller$GameCanvas.run. The previous Emulator's thread is skipped, so a
                    // restart returns the new MIDlet's thread.
                    if (frame.getMethodName().equals("run") && frame.getClassName().equals("driller$GameCanvas")
                            && (running == null || e.getKey() != running.gameThread)) {
                        return e.getKey();
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no game thread");
    }

    int[] state() {
        // Returns the canvas's own array, not a copy, so tests that write into it change the
        // running game.
        return (int[]) get(canvas, "state");
    }

    int screen() {
        // Entry 75 holds the screen number the tests wait on, such as 9 for the title reached by
        // toTitle.
        return state()[75];
    }

    /** Waits until the state machine shows the screen; fails when the game thread died on the way. */
    Emulator waitFor(int screen, long millis) throws InterruptedException {
        long limit = System.currentTimeMillis() + millis;
        while (screen() != screen) {
            // The thread check comes before the timeout check, so a crash is reported as a dead
            // game thread rather than as a slow screen.
            if (!gameThread.isAlive()) {
                throw new AssertionError("the game thread ended before screen " + screen);
            }
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("screen " + screen + " not reached, still on " + screen());
            }
            Thread.sleep(10);
        }
        return this;
    }

    /** Waits for the frame counter to move n frames (it stands still on screens 16 to 20). */
    void frames(int n) throws InterruptedException {
        int start = state()[73];
        // Allows one second per frame plus two seconds, for example 5 seconds for n = 3. On
        // timeout it returns without failing, so callers must check the counter themselves.
        long limit = System.currentTimeMillis() + 1000L * n + 2000;
        while (state()[73] - start < n && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    /** A key press and release through the host's display, held for two frames. */
    void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // The sleeps after the press and after the release give the game thread time to see each
        // event before the next key arrives.
        Thread.sleep(220);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(220);
    }

    /** From a fresh start: picks the first language and waits for the title. */
    Emulator toTitle() throws InterruptedException {
        while (screen() == 0) {
            Thread.sleep(10);
        }
        // Screen 4 is taken as the language menu, where FIRE accepts the first entry; on any other
        // screen no key is pressed.
        if (screen() == 4) {
            key(FIRE);
        }
        // The two-minute limit covers the whole start-up path from the language menu to screen 9.
        return waitFor(9, 120000);
    }

    Object canvasField(String name) {
        return get(canvas, name);
    }

    Object call(String name, Object... args) throws Exception {
        // Only methods declared on the canvas's own class are searched, and the first one with a
        // matching name and argument count is invoked, so overloads with the same count are not
        // told apart.
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    byte[] saveRecord() {
        return driller.getSaveBuffer(midlet);
    }

    int playerState(int id) {
        Player[] players = (Player[]) get(canvasField("audio"), "players");
        // -1 stands for an id whose player is null, so it never equals one of the Player state
        // constants tests compare against.
        return players[id] == null ? -1 : players[id].getState();
    }

    /** Paints the current screen into a checking Graphics; returns what went wrong, or "". */
    String paintChecked() throws Exception {
        return paint().faults.toString();
    }

    /** The texts that the current screen draws, a line each. */
    String paintedText() throws Exception {
        return paint().texts.toString();
    }

    private CheckingGraphics paint() throws Exception {
        // Paints into a fresh off-screen image the size of the canvas, so checking never touches
        // what the host shows.
        CheckingGraphics g = new CheckingGraphics(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        call("paint", g);
        return g;
    }

    static Object get(Object owner, String name) {
        // Walks up the class chain, so private fields declared in a superclass are found too; when
        // a name repeats, the nearest declaration wins.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Passes every call on, and notes each image drawn past its edge or missing. */
    static final class CheckingGraphics extends Graphics {
        /**
         * Only the methods overridden here reach target; any other Graphics call runs the
         * inherited code on this object itself.
         */
        final Graphics target;
        final StringBuffer faults = new StringBuffer();
        final StringBuffer texts = new StringBuffer();

        CheckingGraphics(Graphics target) {
            this.target = target;
        }

        public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
            if (img == null) {
                // Frame 1 of a new Throwable's trace is the caller of drawRegion, so the fault
                // names the paint code that passed no image.
                faults.append("missing image at " + new Throwable().getStackTrace()[1] + "; ");
            } else if (x < 0 || y < 0 || x + w > img.getWidth() || y + h > img.getHeight()) {
                faults.append("region " + x + "," + y + " " + w + "x" + h + " past " + img.getWidth() + "x"
                        + img.getHeight() + "; ");
            } else {
                target.drawRegion(img, x, y, w, h, t, dx, dy, anchor);
            }
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            if (img == null) {
                faults.append("missing image at " + new Throwable().getStackTrace()[1] + "; ");
            } else {
                target.drawImage(img, x, y, anchor);
            }
        }

        public void setColor(int rgb) {
            target.setColor(rgb);
        }

        public void setColor(int r, int g, int b) {
            target.setColor(r, g, b);
        }

        public void fillRect(int x, int y, int w, int h) {
            target.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            target.drawRect(x, y, w, h);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            target.drawLine(x1, y1, x2, y2);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            target.fillTriangle(x1, y1, x2, y2, x3, y3);
        }

        public void setClip(int x, int y, int w, int h) {
            target.setClip(x, y, w, h);
        }

        public void setFont(Font font) {
            target.setFont(font);
        }

        public void drawString(String s, int x, int y, int anchor) {
            if (s == null) {
                faults.append("missing text; ");
            } else {
                // Each string is kept with a newline after it, so paintedText gives one line per
                // drawString call, in paint order.
                texts.append(s).append('\n');
                target.drawString(s, x, y, anchor);
            }
        }
    }
}
