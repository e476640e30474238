/*
 * Boots a fresh game to the title in each test and drives it with key presses, checking state
 * entries, the save record and the painted output after each step. Help-page scrolling presses and
 * releases keys separately through MIDletBridge's display access, so a key stays held while the
 * scroll position is polled. The tests run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title's choices, its sound toggle, the help pages, the score table and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void a_titleChoosesModeAndCharacter() throws Exception {
        Emulator game = Emulator.boot().toTitle();
        int[] state = game.state();
        // state[65] is the title choice: UP from 0 wraps to 3, DOWN then goes to 0 and then 1, and
        // UP returns to 0.
        game.key(Emulator.UP);
        assertEquals("up wraps to the score table", 3, state[65]);
        game.key(Emulator.DOWN);
        assertEquals(0, state[65]);
        game.key(Emulator.DOWN);
        assertEquals(1, state[65]);
        game.key(Emulator.UP);
        Image before = ((Image[]) game.canvasField("images"))[0];
        // state[12] is the character: LEFT from 0 wraps to 5 and must load a new images[0], and
        // RIGHT brings it back to 0.
        game.key(Emulator.LEFT);
        assertEquals("left wraps to the last character", 5, state[12]);
        assertNotSame(before, ((Image[]) game.canvasField("images"))[0]);
        game.key(Emulator.RIGHT);
        assertEquals(0, state[12]);
        assertEquals("", game.paintChecked());
    }

    @Test
    public void b_starTurnsSoundOffAndOn() throws Exception {
        Emulator game = Emulator.boot().toTitle();
        TextResources words = (TextResources) game.canvasField("resources");
        assertEquals(Player.STARTED, game.playerState(12));
        // Each STAR flips saveRecord()[0] and the painted prompt line: 1 stops player 12 and shows
        // alternatePrompt, and 0 shows defaultPrompt again.
        game.key(Emulator.STAR);
        assertEquals(1, game.saveRecord()[0]);
        assertTrue(game.playerState(12) != Player.STARTED);
        assertTrue(game.paintedText().contains(words.alternatePrompt + "\n"));
        game.key(Emulator.STAR);
        assertEquals(0, game.saveRecord()[0]);
        assertTrue(game.paintedText().contains(words.defaultPrompt + "\n"));
    }

    @Test
    public void c_helpPagesScrollToTheirEndsAndBack() throws Exception {
        Emulator game = Emulator.boot().toTitle();
        game.key(Emulator.SOFT_RIGHT);
        game.waitFor(10, 2000);
        assertEquals("", game.paintChecked());
        TextResources words = (TextResources) game.canvasField("resources");
        int width = game.canvas.getWidth();
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) game.canvasField("font");
        for (int page = 0; page < 4; page++) {
            for (int line = 0; line < words.scrollLines[page].length; line++) {
                String text = words.scrollLines[page][line];
                // Every line of the four help pages must fit the canvas width, measured without a
                // leading %C% prefix.
                assertTrue("wrapped: " + text, font.stringWidth(text.startsWith("%C%") ? text.substring(3) : text) <= width);
            }
        }
        game.key(Emulator.FIRE);
        game.waitFor(20, 2000);
        int page = game.state()[68];
        // The last scroll position is one more than the page's line count, times the font height,
        // less the canvas height; for example, 30 lines at height 12 on a canvas 200 high give 31
        // * 12 - 200 = 172.
        int end = (words.scrollLines[page].length + 1) * (Integer) game.canvasField("fontHeight") - (Integer) game.canvasField("canvasHeight");
        assertTrue("the first page is longer than the screen", end > 0);
        // DOWN stays held until the scroll reaches that end or 20 s pass. 300 ms after release it
        // must sit exactly at the end, and holding UP then brings it back to 0.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.DOWN);
        long limit = System.currentTimeMillis() + 20000;
        while (driller.getScrollPos(game.midlet) < end && System.currentTimeMillis() < limit) {
            assertEquals("", game.paintChecked());
            Thread.sleep(50);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.DOWN);
        Thread.sleep(300);
        assertEquals("scrolled to the last line", end, driller.getScrollPos(game.midlet));
        assertEquals("", game.paintChecked());
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.UP);
        limit = System.currentTimeMillis() + 20000;
        while (driller.getScrollPos(game.midlet) > 0 && System.currentTimeMillis() < limit) {
            Thread.sleep(50);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.UP);
        assertEquals(0, driller.getScrollPos(game.midlet));
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(10, 2000);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(9, 2000);
    }

    @Test
    public void d_scoreTableShowsEachModeAndGoesBack() throws Exception {
        Emulator game = Emulator.boot().toTitle();
        game.key(Emulator.UP);
        game.key(Emulator.FIRE);
        game.waitFor(31, 2000);
        assertEquals("", game.paintChecked());
        int shown = game.state()[67];
        // state[67] cycles through the three modes: RIGHT gives shown + 1, and two LEFTs give
        // shown - 1, which is (shown + 2) % 3.
        game.key(Emulator.RIGHT);
        assertEquals((shown + 1) % 3, game.state()[67]);
        game.key(Emulator.LEFT);
        game.key(Emulator.LEFT);
        assertEquals((shown + 2) % 3, game.state()[67]);
        assertEquals("", game.paintChecked());
        game.key(Emulator.FIRE);
        game.waitFor(9, 2000);
        assertEquals("", game.paintChecked());
    }

    @Test
    public void e_exitAsksAndNoGoesBack() throws Exception {
        Emulator game = Emulator.boot().toTitle();
        // SOFT_LEFT opens screen 17. DOWN and FIRE lead to screen 10, and UP and FIRE lead back to
        // 17 with state[68] at 0. FIRE there must end the MIDlet within 500 ms.
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(17, 2000);
        assertEquals("", game.paintChecked());
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        game.waitFor(10, 2000);
        game.key(Emulator.UP);
        game.key(Emulator.FIRE);
        game.waitFor(17, 2000);
        assertEquals(0, game.state()[68]);
        game.key(Emulator.FIRE);
        Thread.sleep(500);
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof driller);
    }
}
