import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, the language menu and the save record, on one running game and its restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_languageMenuWrapsAndSavesTheChoice() throws Exception {
        // Screen 4 holds the two-entry language menu and state[68] is its cursor, so UP from 0
        // wraps to 1, and FIRE on entry 1 stores 1 in saveRecord()[1].
        Emulator game = Emulator.boot().waitFor(4, 20000);
        driller app = game.midlet;
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais"}, app.labels[0]);
        assertEquals("", game.paintChecked());
        assertEquals(0, game.state()[68]);
        game.key(Emulator.UP);
        assertEquals(1, game.state()[68]);
        game.key(Emulator.DOWN);
        assertEquals(0, game.state()[68]);
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        assertEquals(1, game.saveRecord()[1]);
        TextResources words = (TextResources) game.canvasField("resources");
        assertEquals("Oui", words.firstChoice);
    }

    @Test
    public void b_startRunsLoadingIntroAndSplashToTheTitle() throws Exception {
        Emulator game = Emulator.boot();
        boolean intro = false;
        boolean splash = false;
        int lastTick = 0;
        long limit = System.currentTimeMillis() + 120000;
        // Polls every 5 ms for up to 120 s until screen 9; the loading tick may only grow, screens
        // 110 and 6 must each be seen, and the game thread must stay alive.
        while (game.screen() != 9 && System.currentTimeMillis() < limit) {
            int tick = driller.getTick(game.midlet);
            assertTrue("the loading bar never goes back", tick >= lastTick);
            lastTick = tick;
            intro |= game.screen() == 110;
            if (game.screen() == 6) {
                splash = true;
                assertEquals("", game.paintChecked());
            }
            assertTrue(game.gameThread.isAlive());
            Thread.sleep(5);
        }
        game.waitFor(9, 1000);
        assertTrue("the intro ran", intro);
        assertTrue("the splash showed", splash);
        // By the time the title shows, the tick has reached 54 or more, player 12 is started and
        // the left command reads Quitter.
        assertTrue("the bar filled: " + lastTick, driller.getTick(game.midlet) >= 54);
        assertEquals("", game.paintChecked());
        assertEquals(Player.STARTED, game.playerState(12));
        assertEquals("Quitter", ((Command) game.canvasField("leftCommand")).getLabel());
    }

    @Test
    public void c_restartKeepsLanguageSoundAndScores() throws Exception {
        Emulator game = Emulator.boot();
        // STAR sets saveRecord()[0] to 1, a grid entry is inserted, and SOFT_LEFT then FIRE on
        // screen 17 exits. The restarted game must preselect the saved language, keep the entry at
        // grid[1][0] and leave player 12 stopped.
        game.key(Emulator.STAR);
        assertEquals(1, game.saveRecord()[0]);
        game.call("insertGridEntry", 1, 250, 12345, 1);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(17, 2000).key(Emulator.FIRE);

        Emulator again = Emulator.restart().waitFor(4, 20000);
        assertEquals("the saved language is preselected", 1, again.state()[68]);
        again.key(Emulator.FIRE);
        again.waitFor(9, 120000);
        assertEquals(1, again.saveRecord()[0]);
        assertEquals("Retour", ((TextResources) again.canvasField("resources")).backLabel);
        assertArrayEquals(new int[] {250, 12345, 1}, again.midlet.grid[1][0]);
        assertNotNull(again.canvasField("audio"));
        assertTrue(again.playerState(12) != Player.STARTED);
    }
}
