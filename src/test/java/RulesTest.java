/*
 * Lays out cells in the paused game's own arrays, calls its grouping, merging, level, palette and
 * scoring methods by name through game.call, and checks what they wrote back. One game is booted
 * for the whole class. Cells are addressed as y * 7 + x. cellIndex[0] holds a cell's group slot
 * and cellIndex[1] the next cell in that slot's list, while cellState rows 0 to 2 hold each slot's
 * first cell, last cell and state. Tests that lay out cells begin with clearField because they all
 * share the same arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on the running game's canvas while its play is paused
 * (the pause menu leaves the field alone).
 */
public class RulesTest {

    private static Emulator game;
    /**
     * Layer 0 holds the kinds computeConnections reads, layer 1 the kinds the merge and regroup
     * tests set, and layer 2 link bits; in this data 1 links to x - 1, 4 to x + 1, 2 to y + 1 and
     * 8 to y - 1.
     */
    private static int[][][] cells;
    private static int[][] cellIndex;
    private static int[][] cellState;

    @BeforeClass
    public static void pausePlay() throws Exception {
        // FIRE takes the title to screen 15 and SOFT_LEFT takes that to screen 16, the paused play
        // of the class comment; each waitFor holds back the next step until its screen code shows.
        game = Emulator.boot().toTitle();
        game.key(Emulator.FIRE);
        game.waitFor(15, 5000);
        game.key(Emulator.SOFT_LEFT);
        game.waitFor(16, 2000);
        cells = (int[][][]) game.canvasField("cells");
        cellIndex = (int[][]) game.canvasField("cellIndex");
        cellState = (int[][]) game.canvasField("cellState");
    }

    /**
     * Empties the field: every kind and link bit becomes 0, no cell belongs to any slot or list,
     * and every slot's head, tail and state become -1.
     */
    private static void clearField() {
        for (int[][] layer : cells) {
            for (int[] column : layer) {
                Arrays.fill(column, 0);
            }
        }
        for (int[] row : cellIndex) {
            Arrays.fill(row, -1);
        }
        for (int[] row : cellState) {
            Arrays.fill(row, -1);
        }
    }

    /** One cell as a group of its own in the given slot. */
    private static void single(int x, int y, int kind, int slot, int groupState) {
        // The field is 7 wide, so (1, 5) gives index 36; the cell is both head and tail of its
        // slot and ends the list, and its link bits are left untouched.
        int index = y * 7 + x;
        cells[1][x][y] = kind;
        cellIndex[0][index] = slot;
        cellIndex[1][index] = -1;
        cellState[0][slot] = index;
        cellState[1][slot] = index;
        cellState[2][slot] = groupState;
    }

    /**
     * Compares images by the RGB of their top-left pixel, with alpha masked off.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void sameColoursLinkIntoOneGroupAndCapsulesStayAlone() throws Exception {
        // Kind 2 at (0,0), (1,0) and (1,1) must form one group of three, kind 3 at (2,0) stays
        // apart, the two kind 7 cells stay unlinked although alike, and rows 93 to 99 of kind 8
        // make one group.
        clearField();
        cells[0][0][0] = 2;
        cells[0][1][0] = 2;
        cells[0][1][1] = 2;
        cells[0][2][0] = 3;
        cells[0][3][0] = 7;
        cells[0][4][0] = 7;
        for (int y = 93; y < 100; y++) {
            for (int x = 0; x < 7; x++) {
                cells[0][x][y] = 8;
            }
        }
        game.call("computeConnections");
        game.call("buildGroups");
        assertEquals("right neighbour linked", 4, cells[2][0][0] & 4);
        assertEquals("left neighbour linked back", 1, cells[2][1][0] & 1);
        assertEquals(0, cells[2][3][0]);
        assertEquals(cellIndex[0][0], cellIndex[0][1]);
        assertEquals(cellIndex[0][0], cellIndex[0][8]);
        assertTrue(cellIndex[0][2] != cellIndex[0][1]);
        assertTrue("kind 7 never joins", cellIndex[0][3] != cellIndex[0][4]);
        int slot = cellIndex[0][0];
        int length = 0;
        for (int cell = cellState[0][slot]; cell != -1; cell = cellIndex[1][cell]) {
            length++;
        }
        assertEquals(3, length);
        assertEquals("the floor is one group", cellIndex[0][93 * 7], cellIndex[0][99 * 7 + 6]);
    }

    @Test
    public void aFallenGroupMergesWithItsColourUnlessThatOneBreaks() throws Exception {
        // Kind 2 cells sit at index 35 (slot 20, state -8) and index 36 (slot 21). Against state
        // -1, both end in slot 21 with state -5, slot 20 empties and the two link. Against state
        // -10 nothing moves, slot 20 gets -3 and slot 21 keeps -10.
        clearField();
        setInt("slotCount", 30);
        single(0, 5, 2, 20, -8);
        single(1, 5, 2, 21, -1);
        game.call("mergeGroups", 20, 21);
        assertEquals(21, cellIndex[0][35]);
        assertEquals(21, cellIndex[0][36]);
        assertEquals(-5, cellState[2][21]);
        assertEquals(-1, cellState[0][20]);
        assertEquals(4, cells[2][0][5] & 4);
        assertEquals(1, cells[2][1][5] & 1);

        clearField();
        single(0, 5, 2, 20, -8);
        single(1, 5, 2, 21, -10);
        game.call("mergeGroups", 20, 21);
        assertEquals(20, cellIndex[0][35]);
        assertEquals(-3, cellState[2][20]);
        assertEquals(-10, cellState[2][21]);
    }

    @Test
    public void aMergeThroughAShakingGroupKeepsItsTurn() throws Exception {
        // Slot 20 at (1,5) touches slot 21 at (0,5), whose kind has bit 0x100, and slot 22 at
        // (1,6). Merging from slot 20 moves cell 36 into slot 22, which ends with slot 21's state
        // of -6, and both (1,5) and (1,6) end with 0x100 set and 0x80 clear.
        clearField();
        setInt("slotCount", 30);
        single(1, 5, 2, 20, -8);
        single(0, 5, 2 | 0x100, 21, -6);
        single(1, 6, 2, 22, -7);
        game.call("mergeGroups", 20, 20);
        assertEquals(22, cellIndex[0][36]);
        assertEquals(-6, cellState[2][22]);
        assertEquals(0x100, cells[1][1][6] & 0x180);
        assertEquals(0x100, cells[1][1][5] & 0x180);
    }

    @Test
    public void regroupingJoinsACellLinkedTwiceIntoALowerGroup() throws Exception {
        // Six kind 2 cells sit in slot 15, listed out of position order with their link bits
        // preset; (1,1) links all four ways and (1,2), index 15, links only up to it.
        clearField();
        setInt("slotCount", 20);
        int[][] cellsInOrder = {{2, 1, 1}, {0, 0, 6}, {1, 0, 3}, {0, 1, 12}, {1, 1, 15}, {1, 2, 8}};
        int previous = -1;
        for (int[] c : cellsInOrder) {
            int index = c[1] * 7 + c[0];
            cells[1][c[0]][c[1]] = 2;
            cells[2][c[0]][c[1]] = c[2];
            cellIndex[0][index] = 15;
            if (previous == -1) {
                cellState[0][15] = index;
            } else {
                cellIndex[1][previous] = index;
            }
            previous = index;
        }
        cellState[1][15] = previous;
        cellState[2][15] = -1;
        // Regrouping cell 15 returns slot 15, and the five cells joined through (1,1) must form
        // one list of five, each naming that list's slot.
        assertEquals(15, game.call("regroupCell", 15, 15));
        int group = cellIndex[0][8];
        int length = 0;
        for (int cell = cellState[0][group]; cell != -1; cell = cellIndex[1][cell]) {
            assertEquals(group, cellIndex[0][cell]);
            length++;
        }
        assertEquals(5, length);
    }

    @Test
    public void regroupingTheMiddleCellSplitsALine() throws Exception {
        clearField();
        setInt("slotCount", 20);
        for (int x = 0; x < 3; x++) {
            cells[1][x][0] = 2;
            cellIndex[0][x] = 15;
            cellIndex[1][x] = x < 2 ? x + 1 : -1;
        }
        cells[2][0][0] = 4;
        cells[2][1][0] = 5;
        cells[2][2][0] = 1;
        cellState[0][15] = 0;
        cellState[1][15] = 2;
        cellState[2][15] = -1;
        assertEquals(15, game.call("regroupCell", 15, 1));
        assertEquals(1, cellState[0][15]);
        assertEquals(1, cellState[1][15]);
        int left = cellIndex[0][0];
        int right = cellIndex[0][2];
        assertTrue(left != 15 && right != 15 && left != right);
        assertEquals(-12, cellState[2][left]);
        assertEquals(-12, cellState[2][right]);
        assertEquals(0, cells[2][0][0]);
        assertEquals(0, cells[2][2][0]);
    }

    @Test
    public void eachModeReadsItsOwnLevelRecord() throws Exception {
        byte[] bin = (byte[]) game.canvasField("binData");
        Image[][] tiles = (Image[][]) game.canvasField("tileImages");
        int[] state = game.state();
        int[][] levelToRecord = {
            {0, 1, 1}, {0, 5, 5}, {1, 1, 6}, {1, 10, 15},
            {2, 1, 16}, {2, 10, 25}, {2, 11, 6}, {2, 20, 15}, {2, 21, 16}, {2, 25, 20}, {2, 26, 26}, {2, 30, 30},
            {2, 31, 21}, {2, 40, 30}, {2, 41, 21}, {2, 45, 25}, {2, 46, 31}, {2, 50, 35}, {2, 51, 26},
            {2, 60, 35}, {2, 61, 16}, {2, 80, 35}, {2, 81, 16}
        };
        int mode = state[65];
        int level = state[58];
        int limit = state[66];
        for (int[] pair : levelToRecord) {
            state[65] = pair[0];
            state[66] = pair[0] == 2 ? -1 : pair[0] == 1 ? 10 : 5;
            state[58] = pair[1];
            game.call("updateLevel");
            // For example, mode 2 level 45 gives record 24, so state[20] must equal byte 24 * 17 +
            // 3 = 411 and state[29] must equal byte 410.
            int record = pair[2] - 1;
            String at = "mode " + pair[0] + " level " + pair[1];
            assertEquals(at, bin[record * 17 + 3] & 0xFF, state[20]);
            assertEquals(at, (bin[record * 17 + 2] & 0xFF), state[29]);
            game.call("generateLevel");
            // Byte 16 picks the stage picture, and the first tile must share its top-left colour.
            Image stage = Image.createImage("/g1" + (1 + bin[record * 17 + 16]) + ".png");
            assertEquals(at, pixel(stage), pixel(tiles[0][0]));
        }
        state[65] = mode;
        state[58] = level;
        state[66] = limit;
    }

    @Test
    public void stagePalettesGiveFourColoursOfBlocks() throws Exception {
        Image[][] tiles = (Image[][]) game.canvasField("tileImages");
        // Tiles 1 to 3 of each stage take their RGB from palette entries 16 bytes apart, three per
        // stage; stage 2 tile 3, for example, reads from byte (6 + 3 - 1) * 16 = 128. All four
        // tiles must differ.
        for (int stage = 0; stage < 4; stage++) {
            game.call("loadStageImages", stage);
            int[] colours = new int[4];
            for (int kind = 0; kind < 4; kind++) {
                assertNotNull("stage " + stage + " kind " + (kind + 1), tiles[0][kind]);
                colours[kind] = pixel(tiles[0][kind]);
            }
            for (int kind = 1; kind < 4; kind++) {
                int at = (3 * stage + kind - 1) * 16;
                int expected = (driller.palettes[at] & 0xFF) << 16 | (driller.palettes[at + 1] & 0xFF) << 8 | (driller.palettes[at + 2] & 0xFF);
                assertEquals(expected, colours[kind]);
                for (int other = 0; other < kind; other++) {
                    assertTrue("distinct colours on stage " + stage, colours[kind] != colours[other]);
                }
            }
        }
    }

    @Test
    public void theCameraAndDepthFollowThePlayer() throws Exception {
        // With limit 5 and state[22] at 40, level 1 at state[23] -5 gives state[21] -113,
        // state[35] 40, state[36] 108 and depth 0. Level 2 at 270 gives depth 111, and level 6 at
        // 500 stops at 500 with state[55] 5. With limit -1, level 7 at 0 gives 601. Only the first
        // 80 entries are restored.
        int[] state = game.state();
        int[] saved = state.clone();
        state[22] = 40;
        state[58] = 1;
        state[66] = 5;
        state[23] = -5;
        game.call("updateScore");
        assertEquals(-113, state[21]);
        assertEquals(40, state[35]);
        assertEquals(108, state[36]);
        assertEquals("above row 0 counts no depth", 0, state[53]);
        state[58] = 2;
        state[23] = 270;
        game.call("updateScore");
        assertEquals(111, state[53]);
        assertEquals(2, state[55]);
        state[58] = 6;
        state[23] = 500;
        game.call("updateScore");
        assertEquals("depth stops at the goal", 500, state[53]);
        assertEquals(5, state[55]);
        state[66] = -1;
        state[58] = 7;
        state[23] = 0;
        game.call("updateScore");
        assertEquals(601, state[53]);
        assertEquals(7, state[55]);
        System.arraycopy(saved, 0, state, 0, 80);
    }

    @Test
    public void levelRecordsHoldWhatTheGeneratorNeeds() throws Exception {
        // binData must match the 595 bytes of /f.bin, which is 35 records of 17 bytes; a byte 16
        // of at most 3 keeps the stage pictures within /g11.png to /g14.png.
        byte[] bin = (byte[]) game.canvasField("binData");
        byte[] file = new byte[595];
        new java.io.DataInputStream(getClass().getResourceAsStream("/f.bin")).readFully(file);
        assertTrue(Arrays.equals(file, bin));
        for (int record = 0; record < 35; record++) {
            int at = record * 17;
            assertTrue("first capsule row is 1-based", (bin[at + 6] & 0xFF) >= 1);
            assertTrue("capsule rows move on", (bin[at + 7] & 0xFF) >= 1);
            assertTrue((bin[at + 5] & 0xFF) <= 4);
            assertTrue((bin[at + 16] & 0xFF) <= 3);
            assertTrue("blocks fall", (bin[at + 3] & 0xFF) > 0);
            int weights = 0;
            for (int i = 9; i <= 15; i++) {
                weights += bin[at + i] & 0xFF;
            }
            assertTrue(weights > 0);
        }
    }

    private static void setInt(String name, int value) throws Exception {
        java.lang.reflect.Field field = game.canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(game.canvas, value);
    }
}
