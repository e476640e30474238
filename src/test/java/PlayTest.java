/*
 * JUnit tests that play the game in the shared emulator. Each test takes the one booted game,
 * waits for screens, sends keys, and writes into the live state array while play is paused to jump
 * ahead. Methods run in name order; tests b to e start from whatever screen the previous test
 * left, expecting play on screen 15, so their order matters. Level data is compared with f.bin
 * read straight from the classpath, and every frame painted on screens 15 and 21 while waiting
 * must draw no faulty image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Play in the three modes: digging, pausing, the next level, the goal and the game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static int record(int number, int index) throws Exception {
        byte[] bin = new byte[595];
        new DataInputStream(PlayTest.class.getResourceAsStream("/f.bin")).readFully(bin);
        // f.bin is read as 35 records of 17 bytes, numbered from 1. For example, record(2, 3)
        // reads byte 17 + 3 = 20, and & 0xFF turns the signed byte into 0 to 255.
        return bin[(number - 1) * 17 + index] & 0xFF;
    }

    /** Waits for the condition while play runs, painting each frame as the host would. */
    private static void playUntil(Emulator game, String what, Condition condition) throws Exception {
        // Thirty seconds in all. The game thread is checked first on each pass, so a crash fails
        // with its own message.
        long limit = System.currentTimeMillis() + 30000;
        while (!condition.met(game.state())) {
            assertTrue(what + ": game thread alive", game.gameThread.isAlive());
            assertTrue(what + ": not reached in time", System.currentTimeMillis() < limit);
            // Only screens 15 and 21 are painted here; frames on any other screen pass unchecked.
            if (game.screen() == 15 || game.screen() == 21) {
                assertEquals(what, "", game.paintChecked());
            }
            Thread.sleep(30);
        }
    }

    interface Condition {
        boolean met(int[] state);
    }

    /** Pauses play, lets the test set the scene, and resumes with the left soft key. */
    private static void whilePaused(Emulator game, Runnable scene) throws Exception {
        // Edits are made on screen 16, where the frame counter stands still, so the scene is in
        // place before play moves again.
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(16, 2000);
        scene.run();
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(15, 2000);
    }

    private static Emulator startMode(int mode) throws Exception {
        Emulator game = Emulator.boot().toTitle();
        // Entry 65 is the mode selected on the title; DOWN steps it until it matches the requested
        // mode.
        while (game.state()[65] != mode) {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        return game.waitFor(15, 5000);
    }

    @Test
    public void a_digsDownWithTheCameraOnThePlayer() throws Exception {
        Emulator game = startMode(0);
        // Player 16 runs once mode 0 starts; mode 2 checks player 17 and the mode 1 test's title
        // checks player 12.
        assertEquals(Player.STARTED, game.playerState(16));
        // Entry 20 must equal byte 3 of record 1, the first level of mode 0.
        assertEquals(record(1, 3), game.state()[20]);
        playUntil(game, "landing", new Condition() {
            public boolean met(int[] s) {
                return s[30] == 0;
            }
        });
        int score = game.state()[57];
        int depth = game.state()[53];
        // DOWN first, so FIRE digs below. Digging stops after 40 presses or once depth (entry 53)
        // has grown by three, and each press is followed by a fault-free paint.
        game.key(Emulator.DOWN);
        for (int press = 0; press < 40 && game.state()[53] < depth + 3; press++) {
            game.key(Emulator.FIRE);
            assertEquals("", game.paintChecked());
        }
        int[] state = game.state();
        assertTrue("dug deeper", state[53] >= depth + 3);
        assertTrue("scored", state[57] > score);
        assertEquals("the camera follows", state[23] - 108, state[21]);
        assertEquals(state[22], state[35]);
        Image[][] tiles = (Image[][]) game.canvasField("tileImages");
        // All four block kinds of the first stage must have tile images.
        for (int kind = 0; kind < 4; kind++) {
            assertNotNull("blocks of kind " + (kind + 1) + " are drawn", tiles[0][kind]);
        }
    }

    @Test
    public void b_pauseMenuHelpRestartAndResume() throws Exception {
        // Relies on a_ leaving play on screen 15; no new game is started.
        Emulator game = Emulator.boot().waitFor(15, 1000);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(16, 2000);
        TextResources words = (TextResources) game.canvasField("resources");
        // On the pause screen, the first menu title names the mode being played, here mode 0.
        assertEquals(words.firstModeName, game.midlet.menuTitles[1][0]);
        assertTrue("music paused", game.playerState(16) != Player.STARTED);
        assertEquals("", game.paintChecked());
        // The frame counter is noted on pausing. After visiting screen 20, then confirm screen 18,
        // and returning, it must be unchanged, which shows play stayed frozen.
        int frame = game.state()[73];
        game.key(Emulator.FIRE);
        game.waitFor(20, 2000);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(16, 2000);
        for (int entry = 0; entry < 4; entry++) {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        game.waitFor(18, 2000);
        assertEquals("", game.paintChecked());
        // DOWN selects the second choice, which goes back to the pause screen without restarting.
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        game.waitFor(16, 2000);
        assertEquals("play stood still", frame, game.state()[73]);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(15, 2000);
        assertEquals(Player.STARTED, game.playerState(16));
        game.frames(3);
        assertTrue(game.state()[73] > frame);

        // STAR toggles sound: byte 0 of the save record reads 1 with sound off and 0 with it on,
        // and the looping music plays again when sound returns.
        game.key(Emulator.STAR);
        assertEquals(1, game.saveRecord()[0]);
        assertTrue("sound off", game.playerState(16) != Player.STARTED);
        game.key(Emulator.STAR);
        assertEquals(0, game.saveRecord()[0]);
        assertEquals("the music comes back", Player.STARTED, game.playerState(16));

        // A pause from the host must also land on screen 16; SOFT_LEFT then resumes play, which
        // the next test expects.
        MIDletBridge.getMIDletAccess().pauseApp();
        game.waitFor(16, 2000);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(15, 2000);
    }

    @Test
    public void c_livesRespawnWithFullAir() throws Exception {
        final Emulator game = Emulator.boot().waitFor(15, 1000);
        final int lives = game.state()[56];
        whilePaused(game, new Runnable() {
            public void run() {
                // Air (entry 54) is emptied while paused, so losing a life follows once play
                // resumes.
                game.state()[54] = 0;
            }
        });
        playUntil(game, "respawn", new Condition() {
            public boolean met(int[] s) {
                // Respawn counts as one life fewer (entry 56) with entry 30 back at 0, the same
                // landing test a_ uses.
                return s[56] == lives - 1 && s[30] == 0;
            }
        });
        assertEquals(100, game.state()[54]);
    }

    @Test
    public void d_nextLevelComesInBelowTheLastRows() throws Exception {
        final Emulator game = Emulator.boot().waitFor(15, 1000);
        whilePaused(game, new Runnable() {
            public void run() {
                // The written value is the test's shortcut to the next level; the wait below
                // checks that level 2 arrived.
                game.state()[23] = 2511;
            }
        });
        playUntil(game, "level 2", new Condition() {
            public boolean met(int[] s) {
                return s[58] == 2 && s[23] + 13 >= 0 && s[16] >= 3;
            }
        });
        assertFalse((Boolean) game.canvasField("dirty"));
        // Level 2 of mode 0 reads record 2, so byte 3 of it is byte 20 of f.bin.
        assertEquals("level 2 reads record 2", record(2, 3), game.state()[20]);
        assertTrue("depth counts on: " + game.state()[53], game.state()[53] >= 100);
        assertEquals(2, game.state()[55]);
        int[][][] cells = (int[][][]) game.canvasField("cells");
        for (int x = 0; x < 7; x++) {
            // Row 99 of every column in cells[0] holds 8, and rows 60 to 85 of the two cell layers
            // agree in their low four bits.
            assertEquals(8, cells[0][x][99]);
            for (int y = 60; y < 86; y++) {
                assertEquals("row " + y + " of level 2 staged", cells[0][x][y] & 0xF, cells[1][x][y] & 0xF);
            }
        }
        Image[][] tiles = (Image[][]) game.canvasField("tileImages");
        assertNotNull(tiles[0][3]);
        int[] stage = new int[1];
        int[] shown = new int[1];
        // Only the top-left pixel is compared, between the stage image named from byte 16 of
        // record 2 and the first tile shown.
        Image.createImage("/g1" + (1 + record(2, 16)) + ".png").getRGB(stage, 0, 1, 0, 0, 1, 1);
        tiles[0][0].getRGB(shown, 0, 1, 0, 0, 1, 1);
        assertEquals("the blocks of level 2's stage", stage[0], shown[0]);
    }

    @Test
    public void e_goalEndsModeZeroWithTheResult() throws Exception {
        final Emulator game = Emulator.boot().waitFor(15, 1000);
        whilePaused(game, new Runnable() {
            public void run() {
                // Starting from level 4 makes the shortcut land on level 5, the last one of mode
                // 0; a second shortcut then reaches screen 21.
                game.state()[58] = 4;
                game.state()[23] = 2511;
            }
        });
        playUntil(game, "level 5", new Condition() {
            public boolean met(int[] s) {
                return s[58] == 5 && s[23] + 13 >= 0;
            }
        });
        whilePaused(game, new Runnable() {
            public void run() {
                game.state()[23] = 2511;
            }
        });
        playUntil(game, "goal", new Condition() {
            public boolean met(int[] s) {
                return s[75] == 21;
            }
        });
        // Entry 77 reads 2 at mode 0's goal, against 1 after the game over in f_; 500 is five
        // levels of 100 rows.
        assertEquals(2, game.state()[77]);
        assertEquals(500, game.state()[53]);
        // Screen 24 follows the goal. By then player 11 is running, and the first entry of mode
        // 0's table holds the depth and score.
        game.waitFor(24, 20000);
        assertEquals("", game.paintChecked());
        assertEquals(Player.STARTED, game.playerState(11));
        assertEquals(500, game.midlet.grid[0][0][0]);
        assertEquals(game.state()[57], game.midlet.grid[0][0][1]);
        game.key(Emulator.FIRE);
        game.waitFor(9, 5000);
    }

    @Test
    public void f_modeTwoGoesPastLevelFiveUntilGameOver() throws Exception {
        final Emulator game = startMode(2);
        assertEquals(Player.STARTED, game.playerState(17));
        // Mode 2 reads record 16 for level 1 and record 21 for level 6, so level n of mode 2 reads
        // record 15 + n.
        assertEquals("mode 2 level 1 reads record 16", record(16, 3), game.state()[20]);
        whilePaused(game, new Runnable() {
            public void run() {
                // Level 5 plus the shortcut reaches level 6, past the point where mode 0 ends.
                game.state()[58] = 5;
                game.state()[23] = 2511;
            }
        });
        playUntil(game, "level 6", new Condition() {
            public boolean met(int[] s) {
                return s[58] == 6 && s[23] + 13 >= 0;
            }
        });
        assertEquals("mode 2 level 6 reads record 21", record(21, 3), game.state()[20]);
        whilePaused(game, new Runnable() {
            public void run() {
                // With no lives and no air set while paused, the game ends after resume; the first
                // entry of mode 2's table then records the depth reached.
                game.state()[56] = 0;
                game.state()[54] = 0;
            }
        });
        game.waitFor(24, 30000);
        assertEquals(1, game.state()[77]);
        assertEquals(game.state()[53], game.midlet.grid[2][0][0]);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(9, 5000);
    }

    @Test
    public void g_modeOneRestartsAndGoesBackToTheTitle() throws Exception {
        Emulator game = startMode(1);
        // Mode 1's first level reads record 6.
        assertEquals("mode 1 level 1 reads record 6", record(6, 3), game.state()[20]);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(16, 2000);
        assertEquals(((TextResources) game.canvasField("resources")).secondModeName, game.midlet.menuTitles[1][0]);
        // Level and score are written directly on the pause screen, without whilePaused, because
        // the test stays paused until the restart is confirmed.
        game.state()[58] = 3;
        game.state()[57] = 1234;
        // Four DOWN presses reach the fifth pause entry, Restart. FIRE on confirm screen 18
        // accepts it, and play returns at level 1 with a score of 0.
        for (int entry = 0; entry < 4; entry++) {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        game.waitFor(18, 2000);
        game.key(Emulator.FIRE);
        game.waitFor(15, 2000);
        assertEquals(1, game.state()[58]);
        assertEquals(0, game.state()[57]);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(16, 2000);
        // UP then FIRE opens confirm screen 19; FIRE there ends on the title, where player 12
        // runs.
        game.key(Emulator.UP);
        game.key(Emulator.FIRE);
        game.waitFor(19, 2000);
        game.key(Emulator.FIRE);
        game.waitFor(9, 5000);
        assertEquals(Player.STARTED, game.playerState(12));
    }
}
