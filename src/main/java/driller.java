/*
 * Runs a MIDP block-drilling game: the MIDlet creates one GameCanvas, whose thread advances a
 * screen state machine in state[75] at frames at least 100 ms apart, and paint draws whichever
 * screen that value selects. Most shared data lives in the int array state, indexed by number, and
 * in the cell tables cells, cellKind, cellIndex and cellState, which hold blocks, per-cell
 * timestamps, group membership lists and group states. A play tick runs through update, which
 * moves shaking and falling blocks, merges and breaks groups of four or more, moves the player,
 * and handles drilling, oxygen and lives. renderFrame draws the same data, scaled from 27-unit
 * cells to 20-pixel tiles. Key events arrive on another thread and are latched into state[71] and
 * state[70] under the canvas lock, then copied into state[69] once per frame, while settings and
 * the score table share one record-store record.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. It owns the save buffer, the loading and help-scroll counters, the menu
 * label tables and the score grid. GameCanvas reaches the private ones through the static
 * accessors at the bottom and reaches the rest through its owner field.
 */
public final class driller extends MIDlet {

    /**
     * Created once by startApp and kept across pauses.
     */
    private GameCanvas canvas;
    /**
     * Save record bytes. Byte 0 is the sound switch, where 0 means on. Byte 1 is the chosen
     * language row. Bytes 2 to 109 hold the 27 big-endian score-table ints. loadRecord replaces
     * the array, and saveRecord writes all of it back as record 1.
     */
    private byte[] buffer;
    /**
     * 192 bytes read from /blk.pal in initResources. loadStageImages copies 16-byte slices
     * numbered variant + 3 * stage, so the 12 slices cover stages 0 to 3 with three variants each.
     */
    public static byte[] palettes;
    /**
     * Pixels added to scrollPos each frame on the help page (screen 20). The sign sets the
     * direction, and 0 stops scrolling.
     */
    private int scrollSpeed = 0;
    /**
     * Loading counter. drawProgress turns it into a bar width of 100 * tick / 56, capped at 100.
     */
    private int tick = 0;
    /**
     * Pixel offset of the help text. Screen 20 keeps it between 0 and (lines + 1) * fontHeight -
     * canvasHeight.
     */
    private int scrollPos = 0;
    /**
     * Menu row strings per menu, indexed by the LABEL_ constants. While the language menu is up,
     * the main-menu slot holds language names instead. The restart and quit menus share one array.
     */
    String[][] labels = new String[5][];
    /**
     * Title lines per menu. The option menu's first line is filled in with the chosen mode's name
     * when a game starts.
     */
    String[][] menuTitles = new String[5][];
    /**
     * Score table indexed as [mode][rank][field]. Field 0 is the depth count (state[53]), field 1
     * the score (state[57]), and field 2 the state[62] flag that draws a mark.
     */
    int[][][] grid;

    /**
     * The first call builds the canvas, records its size, switches to full screen and starts its
     * thread. run waits for the size to differ from the values recorded here before it lays out
     * the play area. Later calls, after a pause, only repaint.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.canvasHeight = canvas.getHeight();
            canvas.canvasWidth = canvas.getWidth();
            canvas.setFullScreenMode(true);
            new Thread(canvas).start();
            return;
        }
        canvas.repaint();
    }

    /**
     * pauseGame acts only during play (screen 15), so pausing from a menu changes nothing.
     */
    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Canvas and game thread. run owns the frame loop. The key callbacks, onCommand and paint are
     * synchronized on the canvas, so the key latches cannot change while run copies them.
     */
    class GameCanvas extends Canvas implements Runnable {

        /**
         * Shared game state by index. For example: 0/1 origin of the 176x176 play area, 22/23
         * player position in units, 24 facing, 30/31 movement and animation state, 53 depth count,
         * 54 oxygen 0..100, 56 lives, 57 score, 58 level counter, 65 mode, 68 menu row, 69 this
         * frame's keys, 72 to 74 tick counters, 75 the current screen.
         */
        private int[] state = new int[80];
        /**
         * Commands shown on the soft-key strip. setCommands replaces both, and keyPressed maps key
         * codes -6 and -7 onto them.
         */
        private Command leftCommand = null;
        private Command rightCommand = null;
        private Command exitCommand;
        private Command pauseCommand;
        private Command resumeCommand;
        private Command helpBackCommand;
        private Command helpCommand;
        private Command backCommand;
        private Image[][] tileImages;
        /**
         * Sixteen packed 4-bit frame numbers. renderFrame picks entry attr & 0xf, which is a
         * cell's link mask, so each pattern of same-kind neighbours draws its own tile frame.
         */
        private final long surfaceFrames = 7325519018313200880L;
        private final int baseStep = 4;
        private final int doubleStep = 8;
        /**
         * Tile size in pixels. Game coordinates use 27 units per cell and drawScaledRegion scales
         * them by 20/27, so the 189-unit width of 7 columns becomes 140 pixels.
         */
        private static final int MAP_CELL_SIZE = 20;
        /**
         * Menu rows are placed canvasHeight / 9 pixels apart.
         */
        private static final int MENU_HEIGHT_DIVISOR = 9;
        private static final int IMG_SPLASH = 11;
        private static final int IMG_TITLE = 14;

        private static final int LABEL_MAIN_MENU = 0;
        private static final int LABEL_OPTION_MENU = 1;
        private static final int LABEL_BACK_TO_TITLE_MENU = 2;
        private static final int LABEL_RESTART_MENU = 3;
        private static final int LABEL_QUIT_MENU = 4;
        private static final int TITLE_MAIN_MENU = 0;
        private static final int TITLE_OPTION_MENU = 1;
        private static final int TITLE_BACK_TO_TITLE_MENU = 2;
        private static final int TITLE_RESTART_MENU = 3;
        private static final int TITLE_QUIT_MENU = 4;

        /**
         * Image slots by number. They are filled by loadImage and cleared in groups by the release
         * methods. Slots 3, 4 and 5 are digit strips whose glyph sizes go into state[2] to
         * state[7].
         */
        private Image[] images = new Image[19];
        /**
         * Strip of 18x15 warning icons. renderFrame draws column state[50] above the player.
         */
        Image iconImage;
        /**
         * One row per character (state[12]). Entry 0 scales walking speed as value * 100 / 256, so
         * 224 gives 87. Entry 1 scales the oxygen rate in updateLevel the same way.
         */
        private final int[][] levelParams = {
                {256, 256}, {264, 264}, {224, 248}, {208, 248}, {224, 288}, {280, 272}, {208, 248}
        };

        /**
         * dropped is set when the bonus threshold in state[43] is reached, and cleared then stays
         * false until a broken block spawns the kind-1 faller. Only dropped && !cleared lets that
         * spawn happen.
         */
        boolean dropped;
        /**
         * cells[layer][x][y] on a 7x100 grid. Layer 0 is the generated map. Layer 1 is the live
         * blocks: kind in the low 4 bits, crack level in 0x70, shake phase in 0x180. Layer 2 holds
         * attributes: link mask in the low 4 bits and flags 0x10, 0x20, 0x40 and 0x80.
         */
        int[][][] cells;
        /**
         * cellKind[0][y * 7 + x] is the tick at which a cell's current flag started, read by the
         * break, fall and shake timers. -1 means no timer.
         */
        int[][] cellKind;
        /**
         * cellIndex[0] is each cell's group slot. cellIndex[1] is the next cell in that group's
         * list, and -1 ends the list.
         */
        int[][] cellIndex;
        /**
         * Per slot: [0] the first cell, [1] the last cell, [2] the group state. A slot is free
         * when [0] is -1.
         */
        int[][] cellState;
        /**
         * One past the highest slot that buildGroups handed out. findFreeSlot searches only below
         * it.
         */
        int slotCount;
        /**
         * minIndex and maxIndex bound the slots with breaking or just-removed groups, which update
         * loops over. slotCount - 1 and -1 mean the range is empty.
         */
        int minIndex;
        int maxIndex;
        /**
         * lowSlot and highSlot bound the slots of the groups on screen, widened to include
         * minIndex..maxIndex.
         */
        int lowSlot;
        int highSlot;
        /**
         * Scratch list of up to four neighbour slots, used by buildGroups and regroupCell.
         */
        int[] neighborGroups;
        /**
         * Index 0 is left, 1 down, 2 right and 3 up, with y growing downward. Link bit 1 << i
         * refers to directions[i], and its opposite is 1 << ((i + 2) % 4).
         */
        private final int[][] directions = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
        /**
         * Direction index sets used by generateLevel to put kind-9 cells around a kind-7 cell when
         * a level record asks for 2 or 3 of them. Each table has four patterns.
         */
        private final int[][] neighborPairs = {{3, 1}, {3, 2}, {3, 0}, {2, 0}};
        private final int[][] neighborTriples = {{3, 2, 0}, {3, 2, 1}, {3, 0, 1}, {2, 0, 1}};
        protected Loader audio;
        /**
         * System.currentTimeMillis of the last left and right presses and releases. -1 means none.
         * A release time of -2 means the hold already became a walk, so the release only clears
         * both values.
         */
        long rightReleaseTime;
        long downRightTime;
        long leftReleaseTime;
        long downLeftTime;
        boolean cleared;
        /**
         * Set when the map shifts to the next level. update then calls updateScore and updateLevel
         * once the player's bottom edge is back at y 0 or below.
         */
        boolean dirty;
        /**
         * Mode 2 bonus thresholds on the depth count, used one after another through state[46].
         * After the last one, state[43] becomes -1.
         */
        private final int[] scoreThresholds = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000,
                12000, 14000, 16000, 18000, 20000, 24000, 28000};
        /**
         * Four-slot ring of falling objects: start tick (-1 means free), kind, cell column and
         * cell row. state[47] is the next slot to use.
         */
        int[] fallerTimes;
        int[] fallerKinds;
        int[] fallerX;
        int[] fallerY;
        /**
         * Eight-slot ring of score popups: last update tick (-1 means free), value (-1 draws a
         * fixed glyph sequence), and position. state[48] is the next slot to use.
         */
        int[] effectTimes;
        int[] itemValues;
        int[] itemX;
        int[] itemY;
        /**
         * Tick at which the level was cleared. The clear banner animates from it, and finishRound
         * measures play time as flashStart - hudTimer.
         */
        int flashStart;
        /**
         * Tick at which resetGame started the game.
         */
        int hudTimer;
        /**
         * True until a life is lost. finishRound grants the extra bonus and the flag while it is
         * still true.
         */
        boolean ready;
        /**
         * Image numbers for images[8] per mode. The first table is drawn above level 1, the second
         * below the final level. Mode 2 has no final level because its limit is -1, so -1 is never
         * loaded.
         */
        private final int[] primaryFrames = {20, 21, 22};
        private final int[] secondaryFrames = {23, 24, -1};
        /**
         * 35 level records of 17 bytes each, read from /f.bin by initResources.
         */
        private byte[] binData = new byte[595];
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontHeight;
        Random random = new Random();
        public int canvasWidth;
        /**
         * After run starts, canvasHeight excludes the soft-key strip painted by paintSoftKeys.
         */
        public int canvasHeight;
        /**
         * Text for the chosen language. It is created in screen 0 or 4 and read by initResources,
         * the menus and the help pages.
         */
        protected TextResources resources;
        /**
         * Two-letter codes offered by the language menu. null outside that menu.
         */
        private String[] languageCodes;
        public driller app;
        /**
         * 1x1 off-screen target used only while runIntro runs. paint compares against it to draw
         * the game frame rather than the progress screen.
         */
        Graphics screenGraphics;
        private final driller owner;

        /**
         * Clears the tick counters and the screen state, so run starts at screen 0.
         */
        public GameCanvas(driller app) {
            owner = driller.this;
            this.app = app;
            state[75] = 0;
            state[72] = 0;
            state[73] = 0;
            state[74] = 0;
            fontHeight = font.getHeight();
            // Tighten the line height when the font has a small descent
            int descent = fontHeight - font.getBaselinePosition();
            // Example: height 16 with baseline 13 gives descent 3, which is under 8, so the line
            // height becomes 16 - 1 = 15.
            if (descent > 0 && descent < fontHeight / 2) {
                fontHeight -= descent / 2;
            }
        }

        protected void sizeChanged(int i, int j) {
        }

        // The score table is stored as big-endian ints after the first two bytes of the save buffer
        public void loadGridFromSave() {
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 3; j++) {
                    for(int k = 0; k < 3; k++) {
                        // Flat index 0 to 26. For example, grid[1][2][0] is index 15 and reads
                        // buffer bytes 62 to 65.
                        int index = (i * 3 + j) * 3 + k;
                        int val = 0;
                        for(int t = 0; t < 4; t++) {
                            // Each step shifts the running value up 8 bits before adding the next
                            // byte, so the first byte is the highest.
                            val = val * 256 + (buffer[index * 4 + t + 2] & 0xFF);
                        }
                        grid[i][j][k] = val;
                    }
                }
            }
        }

        /**
         * Writes the 27 ints back in the layout loadGridFromSave reads, then stores the whole
         * record.
         */
        public void saveGridToSave() {
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 3; j++) {
                    for(int k = 0; k < 3; k++) {
                        int index = (i * 3 + j) * 3 + k;
                        int val = grid[i][j][k];
                        for(int t = 3; t >= 0; t--) {
                            // The low byte goes to t = 3 and the value is shifted down, so the
                            // high byte ends up first, matching the reader.
                            buffer[index * 4 + t + 2] = (byte)(val % 256);
                            val /= 256;
                        }
                    }
                }
            }
            saveRecord();
        }

        // Inserts an entry into the sorted table of the given map; returns its rank, 4 if it did not place
        public int insertGridEntry(int map, int time, int score, int sum) {
            int pos = 0;
            // Skips rows that beat the new entry: a larger first field, or an equal one with a
            // score at least as large. A tie therefore keeps the older entry above. Example: first
            // fields {50, 30, 10} and a new 30 with a lower score stop at pos 2 and return 3.
            while(pos < 3 && (grid[map][pos][0] > time || (grid[map][pos][0] == time && grid[map][pos][1] >= score)))
                pos++;
            if(pos < 3) {
                // Shifts lower rows down by one, dropping the old third row. The table is saved
                // only when the entry places.
                for(int i = 2; i > pos; i--) {
                    grid[map][i][0] = grid[map][i - 1][0];
                    grid[map][i][1] = grid[map][i - 1][1];
                    grid[map][i][2] = grid[map][i - 1][2];
                }
                grid[map][pos][0] = time;
                grid[map][pos][1] = score;
                grid[map][pos][2] = sum;
                saveGridToSave();
            }
            return pos + 1;
        }

        /**
         * Opens the store, creating it if needed. On first run it writes a 110-byte zero record
         * (sound on, language row 0, empty table). Otherwise record 1 becomes buffer. Returns
         * whether an existing record was read, and false on any exception.
         */
        private boolean loadRecord()
        {
            RecordStore recordstore = null;
            boolean flag = false;
            try
            {
                recordstore = RecordStore.openRecordStore("Driller", true);
                if(0 == recordstore.getNumRecords())
                {
                    buffer = new byte[110];
                    recordstore.addRecord(buffer, 0, buffer.length);
                    flag = false;
                } else
                {
                    buffer = recordstore.getRecord(1);
                    flag = true;
                }

            } catch(Exception exception)
            {
                flag = false;
            } finally
            {
                if(null != recordstore)
                {
                    try
                    {
                        recordstore.closeRecordStore();
                    } catch(Exception exception1) { }
                }
            }
            return flag;
        }

        /**
         * Overwrites record 1 with the whole buffer. Exceptions are ignored, so a failed write
         * leaves no trace.
         */
        private void saveRecord()
        {

            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("Driller", false);
                recordstore.setRecord(1, buffer, 0, buffer.length);
                recordstore.closeRecordStore();
            } catch(Exception exception)
            {
            }
        }

        /**
         * Advances the loading counter and paints at once. This keeps the progress bar moving
         * while initResources runs on the game thread.
         */
        private void tickAndRepaint(int increment)
        {
            addTick(driller.this, increment);
            repaint();
            serviceRepaints();

        }

        // Loads the stage image, then patches its PLTE chunk with each of the stage's three palettes
        private void loadStageImages(int stageIndex)
        {
            // The whole PNG must fit in 2000 bytes. Reading stops at end of stream or when the
            // buffer is full.
            final int BUFFER_SIZE = 2000;
            try
            {
                byte[] pngBytes = new byte[BUFFER_SIZE];

                // Stage 0 is /g11.png, stage 1 /g12.png, and so on.
                InputStream is = getClass().getResourceAsStream("/g" + (11 + stageIndex) + ".png");
                if(null == is)
                {
                    return;
                }
                int bytesRead = 0;
                int subRead;
                // read may return fewer bytes than asked for, so it loops until -1 or a full
                // buffer.
                do {
                    subRead = is.read(pngBytes, bytesRead, pngBytes.length - bytesRead);
                    if (subRead != -1) {
                        bytesRead += subRead;
                    }
                } while (subRead != -1 && bytesRead < pngBytes.length);
                is.close();
                int fileLength = bytesRead;
                // Slot 0 keeps the unmodified image.
                tileImages[0][0] =
                        Image.createImage(pngBytes, 0, fileLength);
                int i;
                // Chunk walk. i points at a chunk type, starting at 12, just after the 8-byte
                // signature and the first 4-byte length. Each step reads the big-endian length in
                // the 4 bytes before i into bytesRead, then jumps 12 + length bytes (length, type,
                // data, CRC).
                for (i = 12; i + 4 < fileLength; i += 12 + bytesRead) {
                    if (pngBytes[i] == 'P'
                            && pngBytes[i + 1] == 'L'
                            && pngBytes[i + 2] == 'T'
                            && pngBytes[i + 3] == 'E')
                        break;
                    for (bytesRead = 0, subRead = 3; subRead >= 0; subRead--) {
                        bytesRead =
                            bytesRead | (pngBytes[i - subRead - 1] & 0xFF) << (subRead * 8);
                    }
                }
                // Without a PLTE chunk only slot 0 is set.
                if (i >= fileLength)
                    return;
                // i now points at the first palette data byte.
                i += 4;

                for (subRead = 0; subRead < 3; subRead++) {
                    int palette = subRead + (3 * stageIndex);
                    // Only the first 16 bytes of palette data are overwritten. The rest of the
                    // chunk and file stay, so the variants differ only in those bytes.
                    System.arraycopy(palettes, palette * 16, pngBytes, i, 16);
                    // The chunk's CRC-32 (over its type and data) is written anew after the data.
                    int plteLength = (pngBytes[i - 6] & 0xFF) << 8 | (pngBytes[i - 5] & 0xFF), crc = ~0;
                    // The length comes from the two low bytes of the 4-byte field at i - 8, which
                    // covers any chunk under 64 KB. The CRC runs from the type at i - 4 to the end
                    // of the data.
                    for (int k = i - 4; k < i + plteLength; k++) {
                        crc ^= pngBytes[k] & 0xFF;
                        // Bitwise CRC-32 with the reflected polynomial used by PNG: each bit
                        // shifts right and XORs in the polynomial when the low bit is 1.
                        for (int bit = 0; bit < 8; bit++)
                            crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
                    }
                    // The inverted CRC is stored big-endian right after the data, where PNG
                    // expects it.
                    for (int k = 0; k < 4; k++)
                        pngBytes[i + plteLength + k] = (byte) (~crc >>> (24 - 8 * k));
                    // Palette variants 0 to 2 go to tile slots 1 to 3.
                    tileImages[0][1+subRead] =
                            Image.createImage(pngBytes, 0, fileLength);
                }
            } catch (Exception e)
            {
                // An exception stops the loop and leaves the remaining slots as they were.
                System.gc();
            }
            System.gc();
        }


        /**
         * Maps a number to a resource name such as /g05.png or /g29.png. Returns null when the
         * image cannot be created, and callers that test for null skip drawing it.
         */
        private Image loadImage(int resID)
        {
            String fileName = resID >= 10 ? "/g" + resID + ".png" :
                    "/g0" + resID + ".png";

            Image img = null;
            try
            {
                img = Image.createImage(fileName);
            } catch (Exception e_)
            {
            }
            System.gc();
            return img;
        }

        public void drawBackground(Graphics g)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }


        /**
         * Centres the splash image on a white band 2 pixels taller than the image on each side.
         */
        public void drawSplash(Graphics g)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            int xOffset = (canvasWidth - images[IMG_SPLASH].getWidth()) / 2;
            int yOffset = (canvasHeight - images[IMG_SPLASH].getHeight()) / 2;

            g.setColor(0xffffff);
            g.fillRect(0, yOffset - 2, canvasWidth, images[IMG_SPLASH].getHeight() + 4);

            g.drawImage(images[IMG_SPLASH], xOffset, yOffset,
                    Graphics.TOP | Graphics.LEFT);
        }

        private final static int MAX_TICK = 56;

        public void drawProgress(Graphics g)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            // Example: tick 28 gives 50. The cap at 100 covers ticks above 56.
            int barWidth = (100 * driller.getTick(owner)) / MAX_TICK;
            if(barWidth > 100)
            {
                barWidth = 100;
            }
            g.setColor(0xffffff);
            // The text baseline sits two lines above the bar, which is 75 pixels below the top of
            // the play area.
            int yPos = state[1] + 75 - fontHeight - fontHeight;
            g.drawString(resources.loadingText, canvasWidth >> 1, yPos, Graphics.HCENTER |
                         Graphics.BASELINE);
            g.setColor(0xFFFF00);
            // The bar starts 38 pixels in, so 38 + 100 + 38 = 176 centres a full bar. The outline
            // below is 2 pixels larger on each side.
            g.fillRect(state[0] + 38, state[1] + 75,
            barWidth, 10);
            g.setColor(0xffffff);
            g.drawRect(state[0] + 38 - 2, state[1] + 75 - 2,
            103, 13);
        }

        /**
         * Chooses the language. The device locale is used only when the runtime-localize property
         * starts with 'Y' and its first two letters appear in the available list. Otherwise the
         * default-language property is used, and a blank value counts as none. With none, a
         * non-empty available list becomes the language menu and null is returned; with no list
         * the result is "en".
         */
        private String resolveLanguage()
        {
            String language = null;

            String value = owner.getAppProperty("NAMCO-RUNTIME-LOCALIZE");
            if(null != value &&
               'Y' == value.charAt(0))
            {
                language = System.getProperty("microedition.locale");
            }
            if(null == language || owner.
               getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(
                        language.substring(0, 2)) == -1)
            {
                language = owner.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
            }
            if(null != language && 0 >= language.trim().length())
            {
                language = null;
            }

            if(null == language)
            {
                // No usable language: offer the available ones as a menu
                value = owner.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
                if(null != value && value.length() > 0)
                {
                    // Codes are two letters plus one separator each, so n codes take 3n - 1
                    // characters. For example, "en,fr,de" has 8 characters and gives (8 + 1) / 3 =
                    // 3.
                    languageCodes = new String[(value.length() + 1) / 3];
                    labels[LABEL_MAIN_MENU] = new String[languageCodes.length];
                    for(int row = 0; row < languageCodes.length; row++)
                    {
                        languageCodes[row] = value.substring(row * 3, 2 + row * 3);
                        labels[LABEL_MAIN_MENU][row] = TextResources.languageName(languageCodes[row]);
                    }
                    // Save byte 1 preselects the last choice. An out-of-range value falls back to
                    // row 0.
                    state[STATE_MENU_ROW] = buffer[1];
                    if(state[STATE_MENU_ROW] >= languageCodes.length)
                    {
                        state[STATE_MENU_ROW] = 0;
                    }
                } else
                {
                    language = "en";
                }
            }
            return language;
        }

        /**
         * Loads what the title and the game need, ticking the progress bar as it goes: commands,
         * level data and palettes, menu texts, digit images, audio tracks, then the game arrays
         * and the score table. It needs resources set and buffer loaded, which run's screens 0 and
         * 4 do first.
         */
        public void initResources() {
            exitCommand = new Command(resources.exitLabel, Command.SCREEN, 10);
            pauseCommand = new Command(resources.pauseLabel, Command.SCREEN, 10);
            resumeCommand = new Command(resources.resumeLabel, Command.SCREEN, 10);
            backCommand = new Command(resources.backLabel, Command.SCREEN, 10);
            helpBackCommand = new Command(resources.helpBackLabel, Command.SCREEN, 10);
            helpCommand = new Command(resources.helpLabel, Command.SCREEN, 10);
            setCommands(exitCommand, null);
            sizeChanged(getWidth(), getHeight());
            resources.fitToWidth(font, canvasWidth);
            tickAndRepaint(1);

            state[69] = 0;
            state[77] = 0;

            try {
                // /f.bin must supply all 595 bytes. readFully throws otherwise, and the shared
                // catch then skips the palette load too.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/f.bin"));
                in.readFully(binData, 0, binData.length);
                in.close();
                tickAndRepaint(1);

                palettes = new byte[192];
                in = new DataInputStream(getClass().getResourceAsStream("/blk.pal"));
                in.readFully(palettes, 0, palettes.length);
                in.close();
                tickAndRepaint(1);
            } catch(Exception exception) { }

            // tileImages[0] holds the stage sheet and its three palette variants. tileImages[1]
            // holds the five fixed sheets that applyDifficulty loads.
            tileImages = new Image[2][];
            tileImages[0] = new Image[4];
            tileImages[1] = new Image[5];
            labels[LABEL_MAIN_MENU] = new String[] {
                resources.firstMenuItem, resources.secondMenuItem, resources.thirdMenuItem,
                resources.fourthMenuItem, resources.lastMainMenuItem
            };
            labels[LABEL_OPTION_MENU] = new String[] {
                resources.firstMenuItem, resources.secondMenuItem, resources.thirdMenuItem,
                resources.fourthMenuItem, resources.fifthOptionItem, resources.lastOptionItem
            };
            labels[LABEL_BACK_TO_TITLE_MENU] = new String[] {
                resources.firstChoice, resources.secondChoice
            };
            // The restart and quit prompts reuse the two-choice array of the back-to-title prompt.
            labels[LABEL_QUIT_MENU] = labels[LABEL_RESTART_MENU] = labels[LABEL_BACK_TO_TITLE_MENU];
            menuTitles[TITLE_MAIN_MENU] = new String[] {
                resources.mainMenuTitle
            };
            menuTitles[TITLE_OPTION_MENU] = new String[] {
                null, resources.optionMenuTitle
            };
            menuTitles[TITLE_BACK_TO_TITLE_MENU] = resources.backToTitleQuestion;
            menuTitles[TITLE_RESTART_MENU] = resources.restartQuestion;
            menuTitles[TITLE_QUIT_MENU] = resources.quitQuestion;
            images[3] = loadImage(0);
            // Each strip holds 10 digit glyphs side by side, so the glyph width is the image width
            // / 10.
            state[2] = images[3].getWidth() / 10;
            state[3] = images[3].getHeight();
            tickAndRepaint(1);
            images[4] = loadImage(1);
            // This strip holds 12 glyphs: 10 digits plus the two extra glyphs (10 and 11) that the
            // -1 popup draws.
            state[4] = images[4].getWidth() / 12;
            state[5] = images[4].getHeight();
            tickAndRepaint(1);

            images[5] = loadImage(4);
            state[6] = images[5].getWidth() / 10;
            state[7] = images[5].getHeight();
            tickAndRepaint(1);

            iconImage = loadImage(19);

            tickAndRepaint(1);
            images[6] = loadImage(5);
            images[7] = loadImage(6);
            tickAndRepaint(2);
            System.gc();
            images[18] = null;

            audio = new SoundManager();

            // The sound tables have 18 entries, one per sound id, matching the 18 trackFiles
            // slots. The numbers passed to audio.play, stop and cue index them.
            int[] soundFlags = {
                1, 1, 1, 1, 1,
                1, 1, 1, 1, 1,
                1, 0, 1, 1, 1,
                2, 0, 0
            };
            int[] soundGroups = {
                1, 3, 2, 1, 0,
                1, 3, 3, 3, 3,
                1, 4, 4, 4, 4,
                4, 4, 4
            };
            int[] soundExtras = null;
            int[] soundTypes = {
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 1, 1, 1, 1,
                1, 1, 1
            };
            // Device type 1 passes no type table, and type 4 gets three changed entries. Other
            // device types keep the table above.
            if(audio.deviceType() == 1)
            {
                soundTypes = null;
            } else if(audio.deviceType() == 4)
            {
                soundTypes[2] = 3;
                soundTypes[10] = 2;
                soundTypes[4] = 2;
            }

            // Track numbers are taken from the file names, e.g. "s11.mid" is track 11
            String tracks = "s11.mid"+",s12.mid"+",s13.mid"+",s14.mid"+",s15.mid"+",s16.mid,s17.mid";
            String[] trackFiles = new String[18];
            int start = 0;
            if(tracks.length() > 0) {
                do {
                    int end = tracks.indexOf(',', start);
                    if(end < 0) {
                        end = tracks.length();
                    }
                    String name = tracks.substring(start, end);
                    int track = name.charAt(1) - '0';
                    if(name.charAt(2) != '.') {
                        track = track * 10 + (name.charAt(2) - '0');
                    }
                    // Track numbers must be below 18, the size of trackFiles, and slots for tracks
                    // not named stay null. A one-digit name such as "s7.mid" gives track 7.
                    trackFiles[track] = "/" + name;
                    start = end + 1;
                } while(start < tracks.length());
            }
            try {
                audio.load(trackFiles, soundTypes, soundGroups, soundFlags, soundExtras);
            }
            catch(Exception exception) { }
            int step;
            // Loading steps repeat until loadStep returns 0, and each nonzero return advances the
            // progress counter by that amount. An exception in one step is caught and the loop
            // calls loadStep again.
            do {
                try {
                    step = audio.loadStep();
                    if(step == 0) {
                        break;
                    }
                    tickAndRepaint(step);
                } catch(Exception exception) { }
            } while(true);
            // Save byte 0 equal to 0 turns sound on.
            audio.setEnabled(0 == driller.getSaveBuffer(owner)[0], null);
            System.gc();
            // Three layers of 7 columns by 100 rows. The flat tables have 700 entries, one per
            // cell index y * 7 + x.
            cells = new int[3][7][100];
            cellKind = new int[1][700];
            cellIndex = new int[2][700];
            cellState = new int[3][700];
            neighborGroups = new int[4];
            System.gc();
            slotCount = 0;
            state[16] = 0;
            // Ring sizes 4 and 8 match the wrap points in spawnFaller and spawnItem.
            fallerTimes = new int[4];
            fallerKinds = new int[4];
            fallerX = new int[4];
            fallerY = new int[4];
            effectTimes = new int[8];
            itemValues = new int[8];
            itemX = new int[8];
            itemY = new int[8];

            // The table must exist before loadGridFromSave fills it from the buffer read in screen
            // 0.
            grid = new int[3][3][3];
            loadGridFromSave();

            state[65] = 0;
            state[67] = state[65];
            System.gc();
        }


        public void drawNumber(
           int value,
            int digits,
            Graphics g,
            Image img,
            int x,
            int y,
            int digitWidth,
            int digitHeight,
            int gap)
        {
            if(img == null)
            {
                return;
            }
            int rest = value;
            int max = 1;
            for(int n = 0; n < digits; n++)
            {
                max *= 10;
            }

            // Caps the value at the largest number of that many digits. Example: 1234 with 3
            // digits draws 999.
            max--;
            if(rest > max)
            {
                rest = max;
            }
            // Draws right to left from x. Each digit is digitWidth wide with an extra gap.
            // Drawing stops after the highest nonzero digit, so there are no leading zeros, and 0
            // still draws one "0". Example: 42 draws "2" at x - digitWidth and "4" at
            // x - 2*digitWidth - gap.
            for(int pos = 0; pos < digits; pos++)
            {
                int digit = rest % 10;
                rest /= 10;
                // Positions are relative to the play-area origin in state[0] and state[1]. The
                // source x selects the digit's glyph in the strip.
                drawRegionAt(g, img, state[0] + x - (pos + 1) * digitWidth - pos * gap, state[1] + y, digit * digitWidth, 0, digitWidth, digitHeight);
                if(rest == 0)
                {
                    break;
                }
            }

        }

        /**
         * Loads the title images. Also resets the character to 0 together with its sheet, because
         * character sheets are images 29 + state[12].
         */
        public void loadTitleImages()
        {
            images[0] = loadImage(29);
            state[12] = 0;
            images[10] = loadImage(37);

            if(images[IMG_SPLASH] == null)
            {
                images[IMG_SPLASH] = loadImage(38);
            }
            tileImages[0][0] =
            loadImage(14);
            images[IMG_TITLE] = loadImage(39);
        }

        /**
         * Frees the title images and stops sound 12, which screen 8 starts.
         */
        public void releaseTitleImages()
        {
            images[10] = null;
            images[IMG_SPLASH] = null;
            tileImages[0][0] = null;
            images[IMG_TITLE] = null;
            audio.stop(12);
            System.gc();
        }

        /**
         * Centres the title lines and the rows vertically. Rows are canvasHeight / 9 apart, with
         * half a step between the last title and the first row.
         */
        public void drawMenu(Graphics g, int menuID) {
            int labelHeight = 0;
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // menuID indexes both labels and menuTitles, since the TITLE_ and LABEL_ constants
            // share numbers.
            String[] labelList = labels[menuID];

            String[] titles = menuTitles[menuID];
            if(titles != null) {

                g.setColor(0xffffff);

                int offset = canvasHeight / MENU_HEIGHT_DIVISOR;

                // Example: height 180 gives a step of 20. Two titles, six rows and fontHeight 12
                // start at (180 - 7 * 20 - 10 - 12) / 2 = 9.
                int titleY = (canvasHeight -
                (titles.length + labelList.length - 1) * offset
                - offset / 2 - fontHeight) / 2;
                for(int row = 0; row < titles.length; row++) {
                    g.drawString(titles[row],
                            canvasWidth >> 1,
                            titleY,
                            Graphics.HCENTER
                                    | Graphics.TOP
                    );
                    titleY += offset;
                }

                // Half a step of extra space separates the titles from the first row.
                titleY += offset / 2;
                labelHeight = titleY;
            } else
            {
                labelHeight = (canvasHeight -
                (labelList.length - 1)
                        * (canvasHeight / MENU_HEIGHT_DIVISOR)
                - fontHeight) / 2;
            }
            for(int row = 0; row < labelList.length; row++) {
                // The row equal to state[STATE_MENU_ROW] is drawn green.
                g.setColor(state[STATE_MENU_ROW] == row ?
                0x00FF00 : 0xffffff);
                g.drawString(labelList[row], canvasWidth >> 1,
                        labelHeight,
                        Graphics.HCENTER | Graphics.TOP);
                labelHeight += canvasHeight / MENU_HEIGHT_DIVISOR;
            }
        }

        public void drawScrollingText(Graphics g) {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xffffff);
            // scrollPos is a pixel offset. Example: with fontHeight 12 and offset 30, two
            // lines are skipped and the first baseline is 12 + 6 - 6 = 12.
            int skippedLines = scrollPos / fontHeight;
            // Lines starting with this marker are drawn centered
            final String CENTER_MARK = "%C%";
            final int firstBaseline = fontHeight + (fontHeight >> 1) - scrollPos % fontHeight;
            // Draws one more line than fits, so a partly scrolled bottom line is filled. Stops
            // after the text's last line.
            for(int skippedLine = 0; skippedLine <= canvasHeight / fontHeight; skippedLine++)
            {
                // The page shown is the menu row that opened it.
                String disp = resources.scrollLines[state[STATE_MENU_ROW]][skippedLines + skippedLine];
                if(disp.indexOf(CENTER_MARK) == 0) {
                    g.drawString(disp.substring(CENTER_MARK.length()), canvasWidth >> 1,
                    firstBaseline + skippedLine * fontHeight,
                    Graphics.HCENTER | Graphics.BOTTOM);
                }
                else {
                    g.drawString(disp, 1, firstBaseline +
                    skippedLine * fontHeight, Graphics.LEFT |
                    Graphics.BOTTOM);
                }
                if(skippedLines + skippedLine >= resources.scrollLines[state[STATE_MENU_ROW]].length - 1)
                    break;
            }
        }

        /**
         * Draws the mode and character choice. The logo is at the top and the splash with the
         * notice string at the bottom. Between them are a row of six stage tiles under the
         * mode-name strip, the chosen character between blinking side arrows (hidden on mode row
         * 3), and up and down arrows that blink in turn.
         */
        public void drawTitleScreen(Graphics g) {
            int sx, sy;
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            if(images[10] != null) {
                sx = (canvasWidth - images[10].getWidth()) / 2;
                sy = 6;
                g.drawImage(images[10], sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            if(images[IMG_SPLASH] != null)
            {
                int x2 = canvasWidth >> 1;
                int y2 = canvasHeight - fontHeight;
                g.setColor(0xffffff);
                g.drawString("\u00a91999-2006 Example Games", x2, y2,
                        Graphics.HCENTER |
                Graphics.TOP);
                sy = y2 - images[IMG_SPLASH].getHeight();
                sx = (canvasWidth - images[IMG_SPLASH].getWidth()) / 2;
                g.drawImage(images[IMG_SPLASH], sx, sy,
                Graphics.TOP | Graphics.LEFT);
                y2 = (((sy + 115 + 13) + fontHeight) / 2);
                x2 = canvasWidth >> 1;
                // The prompt text depends on the sound switch in save byte 0.
                g.drawString(driller.getSaveBuffer(driller.this)[0] == 0 ?
                             resources.defaultPrompt : resources.alternatePrompt, x2, y2,
                Graphics.HCENTER | Graphics.BOTTOM);
            }

            sx = (canvasWidth - images[IMG_TITLE].getWidth()) / 2;
            sy = 70;

            for (int row = 0; row < 6; row++) {
                // Source column 20 * ((7 + row) / 4) gives 1, 2, 2, 2, 2 and 3 tile widths for
                // rows 0 to 5. All are taken from tile row 4 (y 80) of the stage sheet.
                drawRegionAt(g, tileImages
                [0][0], sx, sy,
                        MAP_CELL_SIZE *
                        ((7 + row) / 4),
                        4 * MAP_CELL_SIZE, MAP_CELL_SIZE,
                        MAP_CELL_SIZE);
                sx += MAP_CELL_SIZE;
            }

            // Moves sx back by the strip's width, so the 120-pixel-wide mode-name row state[65] is
            // drawn over the tiles.
            sx -= images[IMG_TITLE].getWidth();
            try
            {
                drawRegionAt(g, images[IMG_TITLE], sx, sy, 0,
                        MAP_CELL_SIZE * state[65]
                        , MAP_CELL_SIZE * 6, MAP_CELL_SIZE);
            } catch(Exception e)
            {
                // On an exception the clip is reset, and the part of the exception text from its
                // last '.' is drawn in the corner.
                g.setClip(0, 0, getWidth(), getHeight());
                String s = e.toString();
                s = s.substring(s.lastIndexOf('.'));
                g.drawString(s, 0, 0, Graphics.TOP
                | Graphics.LEFT);
            }

            int bombFrame;
            if(state[65] != 3)
            {
                // Alternates frames 4 and 6 every 5 ticks. Character 3 uses 2 * frame - 1, giving
                // 7 and 11. Frames are 27x27, four per row.
                bombFrame = (state[73] / 5) % 2 == 1 ? 4 : 6;
                sx = (canvasWidth - 27) / 2;
                sy = 102;
                if(state[12] == 3)
                {
                    bombFrame =
                    2 * bombFrame
                            - 1;
                }
                drawRegionAt(g, images[0], sx, sy,
                        (bombFrame & 3) * 27,
                        (bombFrame >> 2) * 27,
                        27,
                        27);
                g.setColor(0xFFFF00);
                sy += 13;
                // The side arrow alternates between 39 pixels right of the sprite's left edge and
                // 12 pixels left of it, in step with the frame.
                if((state[73] / 5) % 2 == 1)
                {
                    sx += 39;
                    drawTriangle(g, sx, sy, -6, 3);
                } else
                {
                    sx -= 12;
                    drawTriangle(g, sx, sy, 6, -3);
                }
            }
            sx = canvasWidth / 2;
            sy = 58;
            g.setColor(0xFFFF00);
            // The arrow above the tiles and the one below blink in alternate 5-tick phases.
            if((state[73] / 5) % 2 == 1) {
                drawTriangle(g, sx, sy, 3, 6);
            }

            sy = 102;
            if((state[73] / 5) % 2 == 0) {
                drawTriangle(g, sx, sy, -3, -6);
            }
        }

        // Recomputes the view offset, the depth count and the stage derived from it
        public void updateScore()
        {
            // x is used as is and the view y is fixed at 108. state[21] therefore scrolls the map
            // so the player stays 108 units below the view top.
            state[35] = state[22];
            state[36] = 108;
            state[21] = state[23] - state[36];
            // Each level adds 100 to the count and each 27-unit row adds 1. Example: level 2 at y
            // 270 gives 100 + 10 + 1 = 111, and state[55] becomes 111 / 100 + 1 = 2.
            state[53] =
                    (state[58] - 1) * 100
                    + state[23]
                            / 27;
            // Division truncates toward zero for negative y, so one is taken off. The start y of
            // -121 on level 1 gives -4 - 1 + 1, which is clamped to 0.
            if(state[23] < 0)
            {
                state[53]--;
            }
            state[53]++;
            if(state[53] < 0)
            {
                state[53] = 0;
            }
            // With a level limit in state[66], the count stops at limit * 100 and the stage stops
            // at the limit.
            if(state[66] > 0 && state[53] > state[66] * 100)
            {
                state[53] = state[66] * 100;
            }
            state[55] = (state[53] / 100) +1;
            if(state[55] < 1)
            {
                state[55] = 1;
            }
            if(state[66] > 0 && state[55] > state[66])
            {
                state[55] = state[66];
            }
        }

		/**
		 * Draws the play screen inside the 176x176 area. It draws the images above the first level
		 * and below the last, the visible rows, the oxygen gauge and counters, fallers, flashes,
		 * popups, the player, the bomb, the warning icon and the clear banner, then blacks out the
		 * margins. Any exception ends the frame silently.
		 */
		public void renderFrame(Graphics g) {
			try {
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);

				// 一番上にいる敵を画面上に描画
				if (state[58] == 1 && state[21] < 0) {
					Image image = images[8];
					// The image above level 1 scrolls with the map: -state[21] * 20 / 27 converts
					// the negative view offset to pixels, and the image is drawn 160 pixels above
					// that.
					int y = state[1] + -state[21] * 20 / 27 - 160;
					g.drawImage(image, state[0], y, Graphics.TOP | Graphics.LEFT);
				}
				if (state[66] > 0 && state[58] > state[66]) {
					Image image = images[8];
					int y = state[1] + -state[21] * 20 / 27 + 20;
					g.drawImage(image, state[0], y, Graphics.TOP | Graphics.LEFT);
				}

				// フィールドを描画(プレイ画面) ------------------
				int row;
				int offsetY;
				// First visible row and its y offset in units. For negative offsets the row above
				// is used, so offsetY stays between -27 and 0. Example: state[21] = -40 gives row
				// -2 at offset -14.
				if (state[21] < 0) {
					row = state[21] / 27 - 1;
					offsetY = -(state[21] % 27) - 27;
				} else {
					row = state[21] / 27;
					offsetY = -(state[21] % 27);
				}
				int drawX = 0;
				int drawY = 0;
				int level = state[58];
				// From level 2 on, rows above row 0 wrap to rows 93 to 99 of the live layer. Those
				// rows still hold the previous level's floor until stageBottomRows replaces them.
				if (row < 0 && state[58] > 1) {
					row += 100;
					level--;
				}
				int layer = 1;
				// Stops once a row's top passes 216 units, which scales to the 160-pixel field
				// height.
				for (; offsetY <= 216; offsetY += 27) {
					if (0 <= row && row < 100) {
						int cellX = 0;
						for (int col = 0; col < 7; col++) {
							if (cells != null) {
								Image image = null;
								// Only the live layer is drawn; layer stays 1.
								int kind = cells[layer][col][row] & 0xf;
								int shakeX = 0;
								int fallY = 0;
								if (kind != 0) {
									int attr = cells[2][col][row];
									int index = row * 7 + col;
									int sheet;
									int tile;
									// Kinds 5 to 9 use the fixed sheets. Other kinds use the stage
									// sheet slot kind - 1, so kinds 1 to 4 map to the stage image
									// and its three palette variants.
									if (kind == 7) {
										sheet = 1;
										tile = 2;
									} else if (kind == 9) {
										sheet = 1;
										tile = 0;
									} else if (kind == 8) {
										sheet = 1;
										tile = 1;
									} else if (kind == 5) {
										sheet = 1;
										tile = 3;
									} else if (kind == 6) {
										sheet = 1;
										tile = 4;
									} else {
										tile = kind - 1;
										sheet = 0;
									}
									if (0 <= sheet && sheet < tileImages.length && 0 <= tile && tile < tileImages[sheet].length) {
										image = tileImages[sheet][tile];
									}
									// Frame selection: kind 7 loops 4 frames, a plain cell takes
									// the 4-bit entry of surfaceFrames chosen by the low 4 bits
									// of attr (plus 4), and a cell with 0x30 set plays frames 0–3
									// from its start tick in cellKind[0], then disappears.
									int frame;
									if (kind == 7) {
										frame = ((state[73] / 4 + col + row) & 3) + 8;
									} else if ((attr & 0x30) == 0) {
										// 表面の向き
										frame = (int) (0xfL & (surfaceFrames >> ((attr & 0xf) << 2))) + 4;
									} else {
										frame = (state[73] - cellKind[0][index]) / 1;
										if (frame < 0) {
											frame = 0;
										}
										if (frame > 3) {
											image = null;
										}
									}
									// A shaking cell offsets x by -1, 0 or 1, using its phase bits
									// 0x180 so neighbouring groups shake out of step. A falling
									// cell slides down elapsed * state[20] / 10 units, capped at
									// one cell.
									if ((attr & 0x80) != 0) {
										// 揺れ
										int phase = (cells[layer][col][row] & 0x180) >> 7;
										shakeX = (state[73] - cellKind[0][index] + phase) % 4 - 1;
										if (shakeX > 1) {
											shakeX = 0;
										}
									} else if ((attr & 0x40) != 0) {
										// 落下
										fallY = (state[73] - cellKind[0][index]) * state[20] / 10;
										if (fallY > 27) {
											fallY = 27;
										}
									}
									// Frames are 20x20 tiles, four per sheet row. For example,
									// frame 9 is read from x 20, y 40.
									if (image != null && 0 <= frame && frame < 20) {
										drawScaledRegion(g, image, cellX, offsetY + fallY, state[0] + shakeX, state[1], (frame & 3) * MAP_CELL_SIZE,
												(frame >> 2) * MAP_CELL_SIZE, MAP_CELL_SIZE, MAP_CELL_SIZE);
									}
								}
								cellX += 27;
							}
						}
					}
					// Passing row 99 wraps to row 0 of the next level.
					if (++row >= 100) {
						row = 0;
						level++;
					}
				}

				// ゲージ(プレイ画面) ---------------------
				int progress;
				int range;
				int blueTo;
				int blueFrom;
				int greenTo;
				int greenFrom;
				int redTo;
				int redFrom;
				// The gauge colour blends across four 25-point oxygen bands. Example: oxygen 60 is
				// in band 50..75 with progress 10, giving red 120 + 10 * -104 / 25 = 79, green 224
				// and blue 16 + 10 * 176 / 25 = 86.
				if (state[54] > 75) {
					progress = state[54] - 75;
					range = 25;
					blueTo = 240;
					blueFrom = 192;
					greenTo = 160;
					greenFrom = 224;
					redTo = 16;
					redFrom = 16;
				} else if (state[54] > 50) {
					progress = state[54] - 50;
					range = 25;
					blueTo = 192;
					blueFrom = 16;
					greenTo = 224;
					greenFrom = 224;
					redTo = 16;
					redFrom = 120;
				} else if (state[54] > 25) {
					progress = state[54] - 25;
					range = 25;
					blueTo = 16;
					blueFrom = 16;
					greenTo = 208;
					greenFrom = 208;
					redTo = 120;
					redFrom = 208;
				} else {
					progress = state[54];
					range = 25;
					blueTo = 16;
					blueFrom = 16;
					greenTo = 208;
					greenFrom = -16;
					redTo = 208;
					redFrom = 240;
				}
				int blue = progress * (blueTo - blueFrom) / range + blueFrom;
				int green = progress * (greenTo - greenFrom) / range + greenFrom;
				// Green is clamped at 16 because the lowest band starts from -16.
				if (green < 16) {
					green = 16;
				}
				g.setColor(progress * (redTo - redFrom) / range + redFrom, green, blue);
				// The bar is 40 * oxygen / 100 pixels tall and ends at y 97. Oxygen 60 gives a
				// 24-pixel bar that starts 16 pixels below the top.
				int gaugeGap = 40 - 40 * state[54] / 100;
				g.fillRect(state[0] + 149, state[1] + 57 + gaugeGap, 10, 40 - gaugeGap);
				// The side panel sits at x 140, where the 189-unit field ends after scaling. The
				// bottom panel sits at y 160.
				g.drawImage(images[1], state[0] + 140, state[1], Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[2], state[0], state[1] + 160, Graphics.TOP | Graphics.LEFT);
				// The side panel shows the depth count (5 digits), oxygen and stage (3 digits
				// each) and lives as one digit clamped to 0..9. The score (8 digits) goes under
				// the field.
				drawNumber(state[53], 5, g, images[3], 163, 15, state[2], state[3], 1);
				drawNumber(state[54], 3, g, images[3], 163, 44, state[2], state[3], 1);
				drawNumber(state[55], 3, g, images[3], 163, 117, state[2], state[3], 1);
				int lives = state[56];
				if (lives < 0) {
					lives = 0;
				}
				if (lives > 9) {
					lives = 9;
				}
				drawNumber(lives, 1, g, images[3], 171, 143, state[2], state[3], 0);
				drawNumber(state[57], 8, g, images[5], 129, 161, state[6], state[7], 0);
				// A two-pixel-wide X is drawn over the sound icon when save byte 0 says sound is
				// off.
				if (driller.getSaveBuffer(owner)[0] != 0) {
					g.setColor(0);
					int crossX = state[0] + 160;
					int crossY = state[1] + 163;
					g.drawLine(crossX, crossY, crossX + 12, crossY + 12);
					g.drawLine(crossX, crossY + 12, crossX + 12, crossY);
					crossX++;
					g.drawLine(crossX, crossY, crossX + 12, crossY + 12);
					g.drawLine(crossX, crossY + 12, crossX + 12, crossY);
				}

				// 落下物を描画
				for (int obj = 0; obj < 4; obj++) {
					if (fallerTimes[obj] != -1) {
						int objY = fallerY[obj] * 27 - state[21];
						int objX = fallerX[obj] * 27;
						int shiftX = 0;
						int dropY = 0;
						Image image = tileImages[1][2];
						int elapsed = state[73] - fallerTimes[obj];
						int frame;
						if (fallerKinds[obj] == 1) {
							frame = 5 + elapsed / 10 % 2;
							dropY = elapsed * 20;
						} else {
							if (elapsed < 20) {
								// 回転がはじまるまで
								frame = 0 + elapsed / 10 % 2;
							} else if (elapsed < 30) {
								// 真っ直ぐ
								frame = 2;
							} else {
								// 回転しはじめてから
								frame = 3 + elapsed / 10 % 2;
							}
							// Apart from kind 1, the object waits 30 ticks before
							// falling 20 px per tick.
							if (elapsed > 30) {
								dropY = (elapsed - 30) * 20;
							}
						}
						// drawScaledRegion takes the map position minus the view offset, so
						// fallers move with the map.
						if (dropY < 432) {
							drawScaledRegion(g, image, objX + shiftX, objY + dropY, state[0], state[1], (frame & 3) * MAP_CELL_SIZE,
									(frame >> 2) * MAP_CELL_SIZE, MAP_CELL_SIZE, MAP_CELL_SIZE);
						} else {
							fallerTimes[obj] = -1;
						}
					}
				}
				// state[40] and state[41] hold the start ticks of two flashing images, set by
				// pickups and by broken hard blocks. They show 4 ticks on and 4 off, and update
				// clears them after 20 ticks.
				if (state[40] != -1 && (state[73] - state[40]) / 4 % 2 == 0) {
					int centerX = (140 - images[6].getWidth()) / 2;
					g.drawImage(images[6], state[0] + centerX, state[1] + 20, Graphics.TOP | Graphics.LEFT);
				}
				if (state[41] != -1 && (state[73] - state[41]) / 4 % 2 == 0) {
					int centerX = (140 - images[7].getWidth()) / 2;
					g.drawImage(images[7], state[0] + centerX, state[1] + 100, Graphics.TOP | Graphics.LEFT);
				}

				// 得点表示処理(プレイ画面で得点取得時に一時的に表示する得点)
				for (int effect = 0; effect < 8; effect++) {
					// A -1 popup draws glyphs 1, 10 and 11 in a row. Other popups draw the value's
					// digits with the most significant on the left. Example: 765 puts 7 in the
					// first position, 6 in the second and 5 in the third.
					if (effectTimes[effect] != -1) {
						if (itemValues[effect] == -1) {
							int popX = itemX[effect];
							int popY = itemY[effect];
							int glyphCount = 3;
							for (int pos = 0; pos < glyphCount; pos++) {
								int glyph;
								switch (pos) {
									case 0:
										glyph = 1;
										break;
									case 1:
										glyph = 10;
										break;
									case 2:
										glyph = 11;
										break;
									default:
										glyph = 0;
										break;
								}
								if (images[4] != null) {
									drawScaledRegion(g, images[4], popX, popY, state[0] + state[4] * pos, state[1], glyph * state[4], 0,
											state[4], state[5]);
								}
							}
						} else {
							int value = itemValues[effect];
							int digits = 0;
							// Counts the digits, and a value of 0 still draws one digit.
							for (; value > 0; value /= 10) {
								digits++;
							}
							if (digits == 0) {
								digits = 1;
							}
							int rest = itemValues[effect];
							int popX = itemX[effect];
							int popY = itemY[effect];
							for (int pos = 0; pos < digits; pos++) {
								int digit = rest % 10;
								rest /= 10;
								if (images[4] != null) {
									drawScaledRegion(g, images[4], popX, popY, state[0] + (digits - 1 - pos) * state[4], state[1],
											digit * state[4], 0, state[4], state[5]);
								}
							}
						}
					}
				}

				// プレイヤーを描画
				int frame = 0;
				int offsetX = 0;
				int playerOffsetY = 0;
				int tick = state[73];
				boolean mirrored = false;
				// Animation states 2, 3, 4, 6, 7 and 9 leave through the label and skip the facing
				// offsets below. The others, including 0 and 1, add them.
				playerFrame: {
					switch (state[31]) {
						case 1:
							// Shooting uses the ticks since state[34]: elapsed 0, 1 and 2 give
							// frames 1, 2 and 1, and later ticks give 0, before the facing offset
							// is added.
							frame = (state[73] - state[34]) / 1 + 1;
							// 3が来たら1にして繰り返す
							if (frame == 3) {
								frame = 1;
								break;
							}
							if (frame > 3) {
								frame = 0;
							}
							break;
						case 2:
							frame = tick % 2;
							frame += 0;
							break playerFrame;
						case 3:
							frame = tick % 4;
							frame += 20;
							if (state[24] == 2) {
								mirrored = true;
							}
							break playerFrame;
						case 4:
							frame = 22;
							if (state[24] == 2) {
								mirrored = true;
							}
							break playerFrame;
						case 6:
							frame = (state[73] - state[33]) / 10;
							if (frame > 1 || state[30] == 8) {
								frame = 1;
							}
							frame += 18;
							if (state[24] != 2 && state[24] != 3) {
								break playerFrame;
							}
							mirrored = true;
							break playerFrame;
						case 7:
							frame = (state[73] - state[33]) / 10;
							if (frame > 1 || state[30] == 8) {
								frame = 1;
							}
							if (state[24] == 2 || state[24] == 3) {
								mirrored = true;
							}
							frame += 16;
							break playerFrame;
						case 9:
							{
								if (state[12] == 3) {
									frame = 7;
								} else {
									frame = 1;
								}
								int elapsed = state[73] - state[33];
								if (elapsed < 5) {
									int swing = elapsed / 2 % 13;
									if (swing / 13 % 2 == 1) {
										swing = 13 - swing;
									}
									playerOffsetY = -swing;
									break playerFrame;
								}
								playerOffsetY = 0;
								break playerFrame;
							}
						default:
							break;
					}
					// The facing offsets pick the sheet row: +4 down, +8 up, +12 left. Right
					// reuses the left frames, mirrored.
					switch (state[24]) {
						case 0:
							frame += 12;
							break;
						case 1:
							frame += 4;
							break;
						case 2:
							mirrored = true;
							frame += 12;
							break;
						case 3:
							frame += 8;
							break;
						default:
							break;
					}
				}
				Image playerImage = images[0];
				if (playerImage != null && 0 <= frame && frame < 24) {
					int srcX = (frame & 3) * 27;
					int srcY = (frame >> 2) * 27;
					// Character 5 has its own right-facing frames three rows (81 pixels) lower, so
					// they are drawn without mirroring.
					if (mirrored && state[12] == 5) {
						mirrored = false;
						srcY += 81;
					}
					// The 27-pixel frame is centred on the scaled view position (state[35], 108)
					// by the -13 offsets.
					drawMirroredRegion(g, playerImage, mirrored, state[35], state[36], state[0] + offsetX - 13,
							state[1] + 0 + playerOffsetY - 13, srcX, srcY, 27, 27);
				}

				// ボムを描画
				if (state[30] == 8) {
					// The bomb climbs 5 units per tick and zigzags across a 54-unit span. Example:
					// after 8 ticks travel is 40 and distance 67. Since 67 / 54 is odd, x is 54 -
					// 13 = 41, minus 27 gives 14, and y is -40 from the player.
					int travel = (state[73] - state[33]) * 50 / 10;
					if (travel < 0) {
						travel = 0;
					}
					int bombFrame = tick % 2;
					bombFrame += 2;
					int distance = travel + 27;
					int bombY = -distance + 27;
					int bombX = distance % 54;
					if (distance / 54 % 2 == 1) {
						bombX = 54 - bombX;
					}
					bombX -= 27;
					Image bombImage = images[0];
					if (bombImage != null) {
						drawScaledRegion(g, bombImage, bombX + state[35], bombY + state[36], state[0] - 13, state[1] + 0 - 13,
								(bombFrame & 3) * 27, (bombFrame >> 2) * 27, 27, 27);
					}
				}
				if (state[50] != -1) {
					int icon = state[50];
					// The icon bobs one pixel on alternate ticks counted from state[49].
					int iconY = -13 - iconImage.getHeight() - (state[73] - state[49]) / 1 % 2;
					drawScaledRegion(g, iconImage, state[35], state[36], state[0], state[1] + iconY, icon * 18, 0, 18, 15);
				}

				// スペシャル!
				if (state[77] == 2) {
					// The clear banner cycles every 45 ticks. Steps 0 to 19 reveal images[9] 22
					// pixels per 4 ticks behind a sweeping tile, steps 20 to 24 show it whole, and
					// steps 25 to 44 sweep it away. Example: step 9 reveals 44 pixels, with tile
					// frame 1.
					int step = state[72] - flashStart;
					if (step >= 45) {
						step -= 45;
					}
					if (step < 20) {
						int width = 22 * (step / 4);
						drawRegionAt(g, tileImages[1][4], state[0] + 21 + width, state[1] + 110, step % 4 * MAP_CELL_SIZE, 0, MAP_CELL_SIZE, MAP_CELL_SIZE);
						if (width > 0) {
							drawRegionAt(g, images[9], state[0] + 21, state[1] + 110, 0, 0, width, 22);
						}
					} else if (step < 25) {
						g.drawImage(images[9], state[0] + 21, state[1] + 110, Graphics.TOP | Graphics.LEFT);
					} else if (step < 45) {
						step -= 25;
						int width = 22 * (step / 4);
						drawRegionAt(g, tileImages[1][4], state[0] + 21 + width, state[1] + 110, (3 - step % 4) * MAP_CELL_SIZE, 0, MAP_CELL_SIZE, MAP_CELL_SIZE);
						width += 22;
						if (width / 22 < 5) {
							drawRegionAt(g, images[9], state[0] + 21 + width, state[1] + 110, width, 0,
									images[9].getWidth() - width, 22);
						}
					}
				}

				// 画面の外側を黒で塗りつぶす
				g.setColor(0);
				// Blacks out everything outside the 176x176 play area, hiding tiles drawn past its
				// edges.
				if (0 < state[1]) {
					g.fillRect(0, 0, canvasWidth, state[1]);
					g.fillRect(0, state[1] + 176, canvasWidth, canvasHeight - state[1] - 176);
				}
				if (0 < state[0]) {
					g.fillRect(0, state[1], state[0], 176);
					g.fillRect(state[0] + 176, state[1], canvasWidth - state[0] - 176, 176);
				}
			} catch (Exception e) {
			}
		}

		// Fills the first 7 rows with a fixed pattern around the center column
		public void buildDemoField() {
			int center = 3;
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 7; col++) {
					int kind;
					// Centre column 3 forms a funnel of kinds 1 to 4, one cell wide in rows 0 and
					// 1, three in rows 2 and 3 and five in row 4, with kind 9 at the sides. Row 5
					// holds one kind-7 cell in the middle, and row 6 is all kind 2.
					switch (row) {
						case 0:
							if (col == center) {
								kind = 1;
								break;
							}
							kind = 9;
							break;
						case 1:
							if (col == center) {
								kind = 2;
								break;
							}
							kind = 9;
							break;
						case 2:
							if (center - 1 <= col && col <= center + 1) {
								kind = 3;
								break;
							}
							kind = 9;
							break;
						case 3:
							if (center - 1 <= col && col <= center + 1) {
								kind = 4;
								break;
							}
							kind = 9;
							break;
						case 4:
							if (center - 2 <= col && col <= center + 2) {
								kind = 1;
								break;
							}
							kind = 9;
							break;
						case 5:
							if (col == center) {
								kind = 7;
								break;
							}
							kind = 1;
							break;
						case 6:
							kind = 2;
							break;
						default:
							kind = 9;
							break;
					}
					cells[0][col][row] = kind;
				}
			}
		}

		// Builds the block field of the current level from its 17-byte record in binData
		public void generateLevel() {
			int[] weights = new int[7];
			int levelIndex;
			// The record depends on the mode. Mode 0 uses the level counter, mode 1 the counter +
			// 5, and mode 2 maps blocks of levels to records. Example: level 47 gives 47 - 30 + 15
			// = 32, and level 65 gives (65 - 61) % 20 + 16 = 20. updateLevel repeats this mapping,
			// and the two must agree.
			switch (state[65]) {
				case 1:
					levelIndex = state[58] + 5;
					break;
				case 2:
					{
						int level = state[58];
						if (level <= 60) {
							if (50 < level) {
								levelIndex = level - 40 + 15;
								break;
							}
							if (45 < level) {
								levelIndex = level - 30 + 15;
								break;
							}
							if (40 < level) {
								levelIndex = level - 35 + 15;
								break;
							}
							if (30 < level) {
								levelIndex = level - 25 + 15;
								break;
							}
							if (25 < level) {
								levelIndex = level - 15 + 15;
								break;
							}
							if (20 < level) {
								levelIndex = level - 20 + 15;
								break;
							}
							if (10 < level) {
								levelIndex = level - 5;
								break;
							}
							levelIndex = level + 15;
							break;
						}
						levelIndex = (level - 61) % 20 + 1 + 15;
						break;
					}
				default:
					levelIndex = state[58];
					break;
			}
			// Records are 1-based up to here; each takes 17 bytes of binData.
			levelIndex--;
			// The stage tiles and the top and bottom images are released before the new set is
			// loaded.
			tileImages[0][0] = null;
			tileImages[0][1] = null;
			tileImages[0][2] = null;
			tileImages[0][3] = null;
			images[8] = null;
			if (1 == state[58]) {
				images[8] = loadImage(primaryFrames[state[65]]);
			}
			if (state[66] == state[58]) {
				images[8] = loadImage(secondaryFrames[state[65]]);
			}
			// Byte 16 names the stage sheet. Bytes 9 to 12 weight kinds 1 to 4, bytes 14 and 15
			// kinds 5 and 6, and byte 13 kind 9, which is stored last in weights[6].
			loadStageImages(0xff & binData[levelIndex * 17 + 16]);
			weights[0] = 0xff & binData[levelIndex * 17 + 9];
			weights[1] = 0xff & binData[levelIndex * 17 + 10];
			weights[2] = 0xff & binData[levelIndex * 17 + 11];
			weights[3] = 0xff & binData[levelIndex * 17 + 12];
			weights[4] = 0xff & binData[levelIndex * 17 + 14];
			weights[5] = 0xff & binData[levelIndex * 17 + 15];
			weights[6] = 0xff & binData[levelIndex * 17 + 13];
			// Byte 6 is the 1-based first row for kind-7 cells, byte 7 the row step, byte 8 the
			// most to place, and byte 5 how many kind-9 cells surround each one.
			int firstRow = (0xff & binData[levelIndex * 17 + 6]) - 1;
			int rowStep = 0xff & binData[levelIndex * 17 + 7];
			int maxPlaced = 0xff & binData[levelIndex * 17 + 8];
			int clusterSize = 0xff & binData[levelIndex * 17 + 5];
			int empty = 0;
			// Rows 0 to 92 are cleared. setupStage fills rows 93 to 99.
			for (int row = 0; row < 93; row++) {
				for (int col = 0; col < 7; col++) {
					cells[0][col][row] = empty;
				}
			}
			int placed = 0;
			int extra = 0;
			// Places one kind-7 cell per chosen row in a random column. Its neighbours in the
			// cluster directions become kind 9, overwriting whatever is there, and extra counts
			// them.
			for (int row = firstRow; row < 93 && placed < maxPlaced; row += rowStep) {
				int col = Math.abs(random.nextInt()) % 7;
				cells[0][col][row] = 7;
				placed++;
				int fill = 9;
				int pattern;
				// Sizes 2 and 3 pick one of four patterns. Size 1 uses only up, and size 4 all
				// four directions.
				if (clusterSize == 2) {
					pattern = Math.abs(random.nextInt()) % 4;
				} else if (clusterSize == 3) {
					pattern = Math.abs(random.nextInt()) % 4;
				} else {
					pattern = -1;
				}
				for (int n = 0; n < clusterSize; n++) {
					int dir;
					switch (clusterSize) {
						case 1:
							dir = 3;
							break;
						case 2:
							dir = neighborPairs[pattern][n];
							break;
						case 3:
							dir = neighborTriples[pattern][n];
							break;
						case 4:
							dir = n;
							break;
						default:
							dir = -1;
							break;
					}
					if (dir >= 0) {
						int x = col + directions[dir][0];
						int y = row + directions[dir][1];
						if (0 <= x && x < 7 && 0 <= y && y < 100) {
							cells[0][x][y] = fill;
							extra++;
						}
					}
				}
			}
			// state[60] counts the kind-7 cells placed this game. finishRound pays 50000 when the
			// pickups in state[61] reach it.
			state[60] += placed;
			int weightSum = weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5] + weights[6];
			int freeCells = 651 - placed;
			// Rescales so kind 9 keeps its intended share of the 651 cells (93 rows by 7) despite
			// the cluster cells. With F free cells, E cluster cells and weight sum S, kind 9 gets
			// F * w6 - E * S against F * w for the others, so the expected kind-9 total is F * w6
			// / S. Example: all weights 10, F 641 and E 20 give 5010 against 6410 each.
			int lastWeight = freeCells * weights[6] - extra * weightSum;
			// When the clusters already meet or pass the share, no further kind 9 is drawn.
			if (lastWeight <= 0) {
				weights[6] = 0;
			} else {
				weights[0] *= freeCells;
				weights[1] *= freeCells;
				weights[2] *= freeCells;
				weights[3] *= freeCells;
				weights[4] *= freeCells;
				weights[5] *= freeCells;
				weights[6] = lastWeight;
			}
			int total = weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5] + weights[6];
			for (int row = 0; row < 93; row++) {
				for (int col = 0; col < 7; col++) {
					if (cells[0][col][row] == 0) {
						// Subtracts weights in order until pick goes negative. Index 6 becomes
						// kind 9, and the other indices become kind index + 1.
						int pick = Math.abs(random.nextInt()) % total;
						int kindIndex;
						for (kindIndex = 0; kindIndex < 7; kindIndex++) {
							pick -= weights[kindIndex];
							if (pick < 0) {
								break;
							}
						}
						int kind = kindIndex + 1;
						if (6 == kindIndex) {
							kind = 9;
						}
						cells[0][col][row] = kind;
					}
				}
			}
			System.gc();
		}

		/**
		 * Builds cells[0] for the level in state[58]. Past the level limit it builds a fixed end
		 * map with kind 9 in rows 9 to 19. Otherwise it generates a map with a kind-8 floor in
		 * rows 93 to 99, and on level 1 lays the demo field over rows 0 to 6, counting its one
		 * kind-7 cell. Sets staging phase 1.
		 */
		public void setupStage() {
			if (this.state[66] > 0 && this.state[58] > this.state[66]) {
				for (int y = 0; y < 100; y++) {
					for (int x = 0; x < 7; x++) {
						int kind;
						if (y < 9) {
							kind = 0;
						} else if (y < 20) {
							kind = 9;
						} else {
							kind = 0;
						}
						this.cells[0][x][y] = kind;
					}
				}
			} else {
				this.generateLevel();
				for (int y = 93; y < 100; y++) {
					for (int x = 0; x < 7; x++) {
						this.cells[0][x][y] = 8;
					}
				}
				if (this.state[58] == 1) {
					this.buildDemoField();
					this.state[60]++;
				}
			}
			this.state[16] = 1;
		}

		/**
		 * The live layer is copied from cells[0] in three bands, with state[16] recording progress
		 * (2, 3, 4). This keeps the floor of the previous level on show above row 0. This band,
		 * rows 0 to 85, runs in resetState.
		 */
		public void stageUpperRows() {
			for (int y = 0; y < 86; ++y) {
				for (int x = 0; x < 7; x++) {
					this.cells[1][x][y] = this.cells[0][x][y];
					this.cells[2][x][y] &= 0xf;
					this.cellKind[0][y * 7 + x] = -1;
				}
			}
			this.state[16] = 2;
		}

		/**
		 * Rows 86 to 92. Run by update once the player reaches the new map's top, or by markArea,
		 * while the phase is 2.
		 */
		public void stageMiddleRows() {
			for (int y = 86; y < 93; ++y) {
				for (int x = 0; x < 7; x++) {
					this.cells[1][x][y] = this.cells[0][x][y];
					this.cells[2][x][y] &= 0xf;
					this.cellKind[0][y * 7 + x] = -1;
				}
			}
			this.state[16] = 3;
		}

		/**
		 * Rows 93 to 99, the floor. Run only after the player passes y 810, because until then
		 * these rows are drawn above row 0 as the old floor.
		 */
		public void stageBottomRows() {
			for (int y = 93; y < 100; ++y) {
				for (int x = 0; x < 7; x++) {
					this.cells[1][x][y] = this.cells[0][x][y];
					this.cells[2][x][y] &= 0xf;
					this.cellKind[0][y * 7 + x] = -1;
				}
			}
			this.state[16] = 4;
		}

		/**
		 * Stamps the floor rows with the current tick so their timers count from the level change.
		 */
		public void setBottomOwners() {
			int index = this.state[44 + 28];
			for (int k = 93; k < 100; ++k) {
				for (int x = 0; x < 7; x++) {
					this.cellKind[0][k * 7 + x] = index;
				}
			}
		}

		/**
		 * Builds link masks from the generated layer into cells[2]. Empty cells and kinds 5, 6 and
		 * 7 get no links. Rows above 93 keep their flag bits. Floor rows are written only when
		 * their attributes are still 0.
		 */
		public void computeConnections() {
			int x0 = 0;
			int x1 = 7 - 1;
			int y0 = 0;
			int y1 = 100 - 1;

			// 所有接触的格子组合到一起
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					int bit = 0;
					int key = this.cells[0][x][y] & 0xf;
					if (this.cells[0][x][y] == 0 || key == 7 || key == 5
							|| key == 6) {
						// 空格子及类型5、6、7的格子不连接
					} else {
						// Bit i is set when the neighbour at directions[i] lies in the grid and
						// has the same low four bits.
						int mask = 1;
						for (int i = 0; i < 4; ++i) {
							int xx = x + this.directions[i][0];
							int yy = y + this.directions[i][1];
							if (0 <= xx && xx < 7 && 0 <= yy && yy < 100) {
								if ((this.cells[0][x][y] & 0xf) == (this.cells[0][xx][yy] & 0xf)) {
									bit |= mask;
								}
							}
							mask <<= 1;
						}
					}
					// Example: a kind-2 cell with kind 2 below and to the right gets mask 2 | 4 =
					// 6.
					if (y < 93) {
						this.cells[2][x][y] = (this.cells[2][x][y] & 0xf0) | bit;
					} else {
						if (this.cells[2][x][y] == 0) {
							this.cells[2][x][y] = bit;
						}
					}
				}
			}
		}

		/**
		 * Rebuilds link masks from the live layer for rows 0 to 92 and from cells[0] for the
		 * floor. A link needs both cells free of flag 0x10, except in the floor rows, so cells
		 * marked by markArea split from their neighbours.
		 */
		public void recomputeConnections() {
			int x0 = 0;
			int x1 = 7 - 1;
			int y0 = 0;
			int y1 = 100 - 1;
			int layer = 1;

			for (int y = y0; y <= y1; y++) {
				// 最下面的行使用层0
				if (y >= 93) {
					// layer stays 0 for every later row, since y only grows.
					layer = 0;
				}
				for (int x = x0; x <= x1; x++) {
					int bit = 0;
					int key = this.cells[layer][x][y] & 0xf;
					if (this.cells[layer][x][y] != 0 && key != 7 && key != 5
							&& key != 6) {
						int mask = 1;
						for (int i = 0; i < 4; ++i) {
							int xx = x + this.directions[i][0];
							int yy = y + this.directions[i][1];
							if (0 <= xx && xx < 7 && 0 <= yy && yy < 100
									&& (this.cells[layer][x][y] & 0xf) == (this.cells[layer][xx][yy] & 0xf)) {
								if ((this.cells[2][x][y] & 0x10) == 0
										&& (this.cells[2][xx][yy] & 0x10) == 0) {
									bit |= mask;
								} else if (y >= 93) {
									bit |= mask;
								}
							}
							mask <<= 1;
						}
					}
					this.cells[2][x][y] = (this.cells[2][x][y] & 0xf0) | bit;
				}
			}
		}

		/**
		 * 找到接触的格子一起放到一个群组去
		 */
		public void buildGroups() {
			// 缓冲区的处理
			for (int i = 0; i < 700; i++) {
				// Every cell starts unlabelled and every slot empty.
				this.cellIndex[0][i] = -1;
				this.cellIndex[1][i] = -1;
			}
			for (int i = 0; i < 700; i++) {
				this.cellState[0][i] = -1;
				this.cellState[1][i] = -1;
				this.cellState[2][i] = -1;
			}
			int group = 0;

			// One row-major pass. Slots start at 10, leaving 0 to 9 free for findFreeSlot. A cell
			// joins the highest-numbered group among its linked, already-labelled neighbours and
			// merges the others into it; otherwise it opens a new slot. Empty cells and cells
			// without links each get a slot too.
			this.slotCount = 10;
			int x0 = 0;
			int x1 = 7 - 1;
			int y0 = 0;
			int y1 = 100 - 1;

			// 所有接触的格子组合到一起
			for (int v = y0; v <= y1; v++) {
				for (int u = x0; u <= x1; u++) {
					int bits = this.cells[2][u][v];
					int index = v * 7 + u;
					int maxGroup = -1;

					// 四向扫描
					int count = 0;
					for (int d = 0; d < 4; ++d) {
						// Neighbours to the right and below are still -1 here, so in practice only
						// left and up links join groups. Link bits only point inside the grid.
						if ((bits & 1) != 0) {
							int xx = u + this.directions[d][0];
							int yy = v + this.directions[d][1];
							int index2 = xx + yy * 7;

							if (this.cellIndex[0][index2] != -1) {
								this.neighborGroups[count] = this.cellIndex[0][index2];
								++count;
								if (maxGroup == -1)
									maxGroup = this.cellIndex[0][index2];
								else if (maxGroup < this.cellIndex[0][index2])
									maxGroup = this.cellIndex[0][index2];
							}
						}
						bits >>= 1;
					}

					// 新群组的情况
					if (maxGroup == -1) {
						// Example: two same-kind cells side by side in row 0. The first opens slot
						// 10, and the second follows its left link and is appended to slot 10.
						group = this.slotCount;
						this.cellState[0][group] = index;
						this.cellState[1][group] = index;
						this.cellIndex[0][index] = group;
						this.cellIndex[1][index] = -1;
						++this.slotCount;
					}

					// 其他群组的情况
					else {
						// 把相邻的群组合并到序号最大的群组
						if (count > 1) {
							// A group is a list: cellState[0] is the head, cellState[1] the tail,
							// cellIndex[1] the next cell, and -1 ends it. The other groups are
							// relabelled and appended to maxGroup's tail.
							for (int k = 0; k < count; k++) {
								group = this.neighborGroups[k];
								if (group == maxGroup)
									continue;
								for (int i = this.cellState[0][group]; i != -1; i = this.cellIndex[1][i]) {
									this.cellIndex[0][i] = maxGroup;
								}
								this.cellIndex[1][this.cellState[1][maxGroup]] = this.cellState[0][group];
								this.cellState[1][maxGroup] = this.cellState[1][group];
								this.cellState[0][group] = -1;
								this.cellState[1][group] = -1;
							}
						}
						group = maxGroup;
						this.cellIndex[1][this.cellState[1][group]] = index;
						this.cellState[1][group] = index;
						this.cellIndex[0][index] = group;
						this.cellIndex[1][index] = -1;

						// Each kind 9 cell that joins a group raises slotCount once more, so
						// slotCount can exceed the number of groups.
						if ((this.cells[0][u][v] & 0xf) == 9) {
							++this.slotCount;
						}
					}
				}
			}
		}

		/**
		 * 从指定群组的前后找出空闲的群组序号
		 */
		public int findFreeSlot(int group) {
			// Searches below group first, nearest first, then above it up to slotCount. Returns -1
			// when every slot in [0, slotCount) is in use.
			int index = -1;
			// Example: with slotCount 15 and slots 7 and 12 free, group 9 gets 7 and group 5 gets
			// 12.
			for (int i = group - 1; i >= 0; --i) {
				if (this.cellState[0][i] == -1) {
					index = i;
					break;
				}
			}
			if (index != -1)
				return index;

			for (int i = group + 1; i < this.slotCount; ++i) {
				if (this.cellState[0][i] == -1)
					return i;
			}
			return index;
		}

		/**
		 * 对状态为-8的群组，与相邻的同色群组按各自的状态进行连锁合并
		 */
		public void mergeGroups(int first, int last) {

			// For each slot in first..last marked -8 (moved down a row this tick), re-links its
			// cells to same-kind neighbours and may join the group to a neighbouring one. A group
			// whose first cell is kind 5, 6 or 7 just becomes -3.
			for (int group = first; group <= last; ++group) {
				if (this.cellState[2][group] != -8) {
					continue;
				}

				int index = this.cellState[0][group];
				int x = index % 7;
				int y = index / 7;
				int key = this.cells[1][x][y] & 0xf;
				if (key == 7 || key == 5 || key == 6) {
					this.cellState[2][group] = -3;
					continue;
				}

				int index2 = -1;
				int otherGroup = -1;
				int cellGroup = -1;
				int prevState = 0;
				int prevCellState2 = 0;
				int prevCellBits = 0;
				int prevCellKind = -1;

				// The group starts as -3. group2 tracks the slot its cells belong to as merges
				// move them.
				this.cellState[2][group] = -3;
				int group2 = group;
				for (int i = this.cellState[0][group]; i != -1; i = this.cellIndex[1][i]) {
					int x2 = i % 7;
					int y2 = i / 7;

					int mask = 1;
					for (int u = 0; u < 4; u++, mask <<= 1) {
						int cond = 0;
						int xx = x2 + this.directions[u][0];
						int yy = y2 + this.directions[u][1];
						if (0 <= xx && xx < 7 && 0 <= yy && yy < 100) {
							if (this.cells[1][xx][yy] == 0) {
								continue;
							}
							index2 = yy * 7 + xx;
							// After any merge, cell i has already been relabelled, so cellGroup equals
							// group2.
							cellGroup = this.cellIndex[0][i];
							otherGroup = this.cellIndex[0][index2];
							if ((this.cells[1][x2][y2] & 0xf) == (this.cells[1][xx][yy] & 0xf)) {
								cond = mask;
								// 位于相同群内时只补上连接方向
								if (cellGroup == otherGroup) {
									if ((this.cells[2][x2][y2] & cond) == 0) {
										this.cells[2][x2][y2] |= cond;
										this.cells[2][xx][yy] |= (cond & 0x03) != 0 ? cond << 2
												: cond >> 2;
									}
									cond = 0;
								}
							}
						}

						if (cond != 0) {
							// The states of group2 and otherGroup decide whether the merge happens (cond
							// reset to 0 means it does not), and what state, kind and high bits
							// the merged group gets.
							switch (this.cellState[2][group2]) {
							case -20:
								switch (this.cellState[2][otherGroup]) {
								case -20:
								case -10:
								case -8:
									cond = 0;
									break;

								case -7:
								case -6:
								case -5:
								case -4:
								case -3:
								case -2:
								case -1:
									prevState = this.cellState[2][cellGroup];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									break;
								}
								break;

							case -10:
								switch (this.cellState[2][otherGroup]) {
								case -20:
								case -10:
								case -8:
								case -3:
									cond = 0;
									break;

								case -7:
								case -6:
								case -5:
								case -4:
								case -2:
								case -1:
									prevState = this.cellState[2][cellGroup];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									break;
								}
								break;

							case -7:
							case -4:
								switch (this.cellState[2][otherGroup]) {
								case -20:
								case -10:
									prevState = this.cellState[2][otherGroup];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -8:
									cond = 0;
									break;

								case -7:
								case -4:
								case -3:
									prevState = -7;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;

								case -6:
								case -2:
									prevState = -6;
									prevCellKind = this.cellKind[0][index2];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									prevCellBits = this.cells[1][xx][yy] & 0x180;
									break;

								case -5:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;
								}
								break;

							case -6:
							case -2:
								switch (this.cellState[2][otherGroup]) {
								case -20:
								case -10:
									prevState = this.cellState[2][otherGroup];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -8:
									cond = 0;
									break;

								case -7:
								case -4:
								case -3:
									prevState = -6;
									prevCellKind = this.cellKind[0][i];
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									prevCellBits = this.cells[1][x2][y2] & 0x180;
									break;

								case -6:
								case -2:
									prevState = -6;
									if (this.cellKind[0][i] > this.cellKind[0][index2]) {
										prevCellKind = this.cellKind[0][i];
										prevCellBits = this.cells[1][x2][y2] & 0x180;
									} else {
										prevCellKind = this.cellKind[0][index2];
										prevCellBits = this.cells[1][xx][yy] & 0x180;
									}
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									break;

								case -5:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;
								}
								break;

							case -5:
							case -1:
								switch (this.cellState[2][otherGroup]) {
								case -20:
								case -10:
									prevState = this.cellState[2][otherGroup];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -8:
									cond = 0;
									break;

								case -7:
								case -6:
								case -5:
								case -4:
								case -3:
								case -2:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;
								}
								break;

							case -3:
								switch (this.cellState[2][otherGroup]) {
								case -20:
									prevState = this.cellState[2][otherGroup];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -10:
								case -8:
									cond = 0;
									break;

								case -7:
								case -4:
									prevState = -7;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;

								case -6:
								case -2:
									prevState = -6;
									prevCellKind = this.cellKind[0][index2];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									prevCellBits = this.cells[1][xx][yy] & 0x180;
									break;

								case -5:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;

								case -3:
									if (this.cellKind[0][i] == this.cellKind[0][index2]) {
										prevState = -3;
										prevCellKind = this.cellKind[0][i];
										prevCellState2 = this.cells[2][x2][y2] & 0xf0;
										break;
									}
									cond = 0;
									break;
								}
								break;
							}
						}
						// 合并相同类型的群组
						if (cond != 0) {
							// Links both cells. The neighbour gets the opposite bit: mask 2 (down)
							// here sets mask 8 (up) on the cell below.
							this.cells[2][x2][y2] |= cond;
							this.cells[2][xx][yy] |= (cond & 0x03) != 0 ? cond << 2
									: cond >> 2;
							{
								// The absorbed group's list is appended after otherGroup's tail and its
								// own next links are left as they are, so the outer walk over cell
								// i still visits only the original group's cells.
								int nextGroup = otherGroup;
								this.cellIndex[1][this.cellState[1][nextGroup]] = this.cellState[0][group2];
								this.cellState[1][nextGroup] = this.cellState[1][group2];
								// -9 in the tail marks the emptied slot for the compaction pass
								// below.
								this.cellState[1][group2] = -9;
								group2 = nextGroup;

								for (int k = this.cellState[0][group2]; k != -1; k = this.cellIndex[1][k]) {
									int x3 = k % 7;
									int y3 = k / 7;
									this.cellIndex[0][k] = nextGroup;
									// Every cell of the merged group takes the chosen flag bits,
									// the timestamp and, for -6, the phase bits, so the group
									// animates as one.
									this.cells[2][x3][y3] &= 0xf;
									this.cells[2][x3][y3] |= prevCellState2;
									this.cellKind[0][k] = prevCellKind;
									if (prevState == -6) {
										this.cells[1][x3][y3] = (this.cells[1][x3][y3] & ~0x180) | prevCellBits;
									}
								}
								this.cellState[2][group2] = prevState;
							}
						}
					}
				}
				// 合并
				if (group2 != group) {
					// 把合并掉的群组清空，结果移到序号最大的位置
					for (int i = 0; i < this.slotCount; ++i) {
						// Compaction in ascending order over the emptied (-9) slots and the
						// current one. Lower ones are freed, and the result moves into each higher
						// one in turn, ending in the highest.
						if (this.cellState[1][i] != -9 && i != group2)
							continue;

						if (i < group2) {
							this.cellState[0][i] = -1;
							this.cellState[1][i] = -1;
							this.cellState[2][i] = -1;
						} else if (i > group2) {
							this.cellState[0][i] = this.cellState[0][group2];
							this.cellState[1][i] = this.cellState[1][group2];
							this.cellState[2][i] = this.cellState[2][group2];
							this.cellState[0][group2] = -1;
							this.cellState[1][group2] = -1;
							this.cellState[2][group2] = -1;
							group2 = i;
						}
					}
					// 记录状态为-10或-20的群组序号范围
					if (this.cellState[2][group2] == -10
							|| this.cellState[2][group2] == -20) {
						int slot = group2;
						if (this.minIndex > slot)
							this.minIndex = slot;
						if (this.maxIndex < slot)
							this.maxIndex = slot;
					}
					// 需要修改相同群集的群号
					for (int k = this.cellState[0][group2]; k != -1; k = this.cellIndex[1][k]) {
						this.cellIndex[0][k] = group2;
					}
				} else
					this.cellState[2][group] = -3;
			}
		}

		/**
		 * 把格子index从群组sourceGroup分离，并把群组内其余的格子重新分组
		 */
		public int regroupCell(int sourceGroup, int index) {
			// Returns sourceGroup, which afterwards holds only the removed cell; callers then give
			// it a breaking state. The other cells are rebuilt in list order. Each joins an
			// already rebuilt linked neighbour (the highest slot, merging the rest) or opens a
			// free slot near sourceGroup marked -12, which update treats as loosened.
			int groupResult = -1;
			if (this.cellState[0][sourceGroup] == this.cellState[1][sourceGroup]) {
				groupResult = sourceGroup;
			} else {
				// 据当前格子的位置把相应的4个方向的联结去除
				int bits;
				int xx, yy, bits2;
				int x, y, x2, y2;
				int mask;
				x = x2 = index % 7;
				y = y2 = index / 7;
				bits = this.cells[2][x][y];
				// Clears the opposite bit on each linked neighbour, so a link to the right (mask
				// 4) clears mask 1 on that neighbour. The cell's own mask is then dropped while
				// its flags are kept.
				for (int i = 0; i < 4; i++, bits >>= 1) {
					if ((bits & 1) == 0)
						continue;

					xx = x2 + this.directions[i][0];
					yy = y2 + this.directions[i][1];

					// 当前的去处
					bits2 = 1 << i;

					mask = (bits2 & 0x03) != 0 ? bits2 << 2 : bits2 >> 2;
					this.cells[2][xx][yy] &= ~mask;
				}
				this.cells[2][x][y] &= 0xf0;

				// 再扫描
				for (int k = this.cellState[0][sourceGroup], u; k != -1; k = u) {
					// u is read before k is appended elsewhere, because appending changes
					// cellIndex[1][k].
					u = this.cellIndex[1][k];
					x2 = k % 7;
					y2 = k / 7;
					if (x2 == x && y2 == y)
						continue;

					int linkBits = this.cells[2][x2][y2];
					// 四向扫描
					int neighborCount = 0;
					int link2 = -1;

					for (int d = 0; d < 4; ++d) {
						if ((linkBits & 1) != 0) {
							xx = x2 + this.directions[d][0];
							yy = y2 + this.directions[d][1];
							int index2 = xx + yy * 7;
							// 仍属于群组sourceGroup的格子不计
							if (this.cellIndex[0][index2] != sourceGroup) {
								this.neighborGroups[neighborCount] = this.cellIndex[0][index2];
								++neighborCount;
								if (link2 == -1) {
									link2 = this.cellIndex[0][index2];
								} else {
									// 最大值连接
									if (link2 < this.cellIndex[0][index2])
										link2 = this.cellIndex[0][index2];
								}
							}
						}
						linkBits >>= 1;
					}

					// 独立的处理
					if (link2 == -1) {
						// A cell with no such neighbour opens a new group in a free slot near
						// sourceGroup.
						link2 = this.findFreeSlot(sourceGroup);
						this.cellState[0][link2] = k;
						this.cellState[1][link2] = k;
						// 虽是切断但是暂设为-12
						this.cellState[2][link2] = -12;
						this.cellIndex[0][k] = link2;
						this.cellIndex[1][k] = -1;
					}
					// 结合的处理
					else {
						// 把相邻的群组合并到序号最大的群组
						if (neighborCount > 1) {
							for (int i = 0; i < neighborCount; i++) {
								int group = this.neighborGroups[i];
								// Two links into one group list it twice; it is merged once.
								if (group == link2 || this.cellState[0][group] == -1)
									continue;
								for (int j = this.cellState[0][group]; j != -1; j = this.cellIndex[1][j]) {
									this.cellIndex[0][j] = link2;
								}
								this.cellIndex[1][this.cellState[1][link2]] = this.cellState[0][group];
								this.cellState[1][link2] = this.cellState[1][group];
								this.cellState[0][group] = -1;
								this.cellState[1][group] = -1;
								this.cellState[2][group] = -1;
							}
						}

						this.cellIndex[1][this.cellState[1][link2]] = k;
						this.cellState[1][link2] = k;
						this.cellIndex[0][k] = link2;
						this.cellIndex[1][k] = -1;
					}
				}

				// sourceGroup is left holding only the removed cell. cellState[2][sourceGroup] is not changed.
				this.cellState[0][sourceGroup] = index;
				this.cellState[1][sourceGroup] = index;
				this.cellIndex[0][index] = sourceGroup;
				this.cellIndex[1][index] = -1;
				groupResult = sourceGroup;
			}
			return groupResult;
		}

        public void markArea(int x, int y) {
            // Breaks an area after a lost life. Every live cell except kind 7 in columns x - 1 to
            // x + 1 is marked, from 16 rows above the tracked top (state[18] - 16, at least 0)
            // down to row y. The marked cells are regrouped apart and their groups set to -10.
            // Groups just outside with an empty cell beneath get -12 so update lets them settle.
            int left = x - 1;
            int right = x + 1;
            int startRow = state[18] - 16;
            if (startRow < 0) {
                startRow = 0;
            }
            int endRow = y;
            for (int row = startRow; row <= endRow; row++) {
                for (int col = left; col <= right; col++) {
                    if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && (cells[1][col][row] & 15) != 7) {
                        int index = (row * 7) + col;
                        cells[2][col][row] &= 15;
                        cells[2][col][row] |= 16;
                        cellKind[0][index] = state[73];
                    }
                }
            }
            if (state[16] == 2) {
                stageMiddleRows();
            }
            // recomputeConnections leaves the 0x10 cells unlinked from the rest, so buildGroups
            // keeps the area apart. buildGroups renumbers every group, which is why the slot
            // ranges are reset.
            recomputeConnections();
            buildGroups();
            minIndex = slotCount - 1;
            maxIndex = -1;
            lowSlot = slotCount - 1;
            highSlot = -1;
            int fillValue = state[72];
            for (int row = startRow; row <= endRow; row++) {
                for (int col = left; col <= right; col++) {
                    if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && (cells[1][col][row] & 15) != 7) {
                        int index = (row * 7) + col;
                        int cell = cellIndex[0][index];
                        // Timestamps are rewritten with state[72], equal to state[73] during play,
                        // so the 4-tick removal delay starts now.
                        cellKind[0][index] = fillValue;
                        cellState[2][cell] = -10;
                        if (minIndex > cell) {
                            minIndex = cell;
                        }
                        if (maxIndex < cell) {
                            maxIndex = cell;
                        }
                    }
                }
            }
            // Checks columns x - 2 and x + 2 and, below, the row under the area. A cell with an
            // empty cell beneath it marks its group -12.
            for (int row = startRow; row <= endRow; row++) {
                int col = left - 1;
                if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && 0 <= col && col < 7 && 0 <= row + 1 && row + 1 < 100 && cells[1][col][row + 1] == 0) {
                    int cell = cellIndex[0][(row * 7) + col];
                    cellState[2][cell] = -12;
                }
            }
            for (int row = startRow; row <= endRow; row++) {
                int col = right + 1;
                if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && 0 <= col && col < 7 && 0 <= row + 1 && row + 1 < 100 && cells[1][col][row + 1] == 0) {
                    int cell = cellIndex[0][(row * 7) + col];
                    cellState[2][cell] = -12;
                }
            }
            int row = endRow + 1;
            for (int col = left - 1; col <= right + 1; col++) {
                if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && 0 <= col && col < 7 && 0 <= row + 1 && row + 1 < 100 && cells[1][col][row + 1] == 0) {
                    int cell = cellIndex[0][(row * 7) + col];
                    cellState[2][cell] = -12;
                }
            }
        }

        /**
         * Takes the next of 8 popup slots (state[48] wraps from 7 to 0), overwriting an active
         * one. x is the column in units. y starts 13 above the player's fixed view height, so
         * popups follow the screen rather than the map.
         */
        public void spawnItem(int x, int y, int value) {
            int slot = state[48];
            state[48] = slot + 1;
            if (state[48] > 7) {
                state[48] = 0;
            }
            effectTimes[slot] = state[73];
            itemValues[slot] = value;
            itemX[slot] = x * 27;
            itemY[slot] = state[36] - 13;
            // The -1 popup is shifted 4 right and one glyph height plus 2 down.
            if (itemValues[slot] == -1) {
                itemX[slot] = itemX[slot] + 4;
                itemY[slot] = itemY[slot] + state[5] + 2;
            }
        }

        /**
         * Collects the kind-7 cell at (x, y) unless the player is in state 6, 7, 8 or 9. It pays
         * the current value (100 first, then 200, 300 and so on), counts the pickup, restores 20
         * oxygen up to 100 and starts oxygen use. It then clears the cell and marks its group -11
         * so update frees what rests on it. Returns whether it did.
         */
        public boolean placeBlock(int x, int y) {
            boolean placed = false;
            if (state[31] != 6 && state[31] != 7 && state[30] != 8 && state[30] != 9) {
                audio.play(2, true);
                spawnItem(x, y, state[39]);
                state[57] = state[57] + state[39];
                state[39] = state[39] + 100;
                state[61] = state[61] + 1;
                state[54] = state[54] + 20;
                if (state[54] > 100) {
                    state[54] = 100;
                }
                state[63] = state[73];
                int col = x;
                int row = y;
                int index = (row * 7) + col;
                cells[1][col][row] = 0;
                cells[2][col][row] = 0;
                cellKind[0][index] = -1;
                // state[17] tracks the lowest row touched, where update's block scan starts.
                if (row > state[17]) {
                    state[17] = row;
                }
                int cell = cellIndex[0][index];
                cellState[2][cell] = -11;
                int cellCopy = cell;
                if (minIndex > cellCopy) {
                    minIndex = cellCopy;
                }
                if (maxIndex < cellCopy) {
                    maxIndex = cellCopy;
                }
                state[40] = state[73];
                placed = true;
            }
            return placed;
        }

        /**
         * Kind 1 is the bonus drop: it ends the pending bonus, adds a life and shows the -1 popup,
         * starting 6 rows above the block. Other kinds add 765 points and take 20 from the
         * state[42] count that allowed them. Both take the next of 4 ring slots.
         */
        public void spawnFaller(int x, int y, int kind) {
            if (kind == 1) {
                dropped = false;
                cleared = true;
                state[56] = state[56] + 1;
                spawnItem(x, y, -1);
            } else {
                state[57] = state[57] + 765;
                state[42] = state[42] - 20;
                spawnItem(x, y, 765);
            }
            int slot = state[47];
            state[47] = slot + 1;
            if (state[47] > 3) {
                state[47] = 0;
            }
            fallerTimes[slot] = state[73];
            fallerKinds[slot] = kind;
            fallerX[slot] = x;
            if (kind == 1) {
                fallerY[slot] = y - 6;
            } else {
                fallerY[slot] = y;
            }
        }

        /**
         * Sets the per-mode rules: the level limit (5, 10, or -1 for none), the plant burst period
         * in ticks and the percent chance. Loads the play images. Called once per game from screen
         * 11.
         */
        void applyDifficulty() {
            switch (state[65]) {
                case 0:
                    state[66] = 5;
                    state[79] = 3;
                    state[78] = 23;
                    break;
                case 1:
                    state[66] = 10;
                    state[79] = 3;
                    state[78] = 35;
                    break;
                case 2:
                    state[66] = -1;
                    state[79] = 2;
                    state[78] = 30;
                    break;
            }
            images[1] = loadImage(9);
            images[2] = loadImage(10);
            tileImages[1][0] = loadImage(17);
            tileImages[1][1] = loadImage(18);
            tileImages[1][2] = loadImage(36);
            tileImages[1][3] = loadImage(16);
            tileImages[1][4] = loadImage(15);
            // The walking range 13..176 covers the centres of columns 0 and 6 (176 = 7 * 27 - 13).
            state[27] = 13;
            state[28] = 176;
            // Character 6 is a form character 3 takes during play (see update), so a new game
            // reverts it to 3.
            if (state[12] == 6) {
                state[12] = 3;
                images[0] = loadImage(state[12] + 29);
            }
            // Walking speed in tenths of a unit per tick. For example, levelParams 224 gives 87.
            state[25] = ((levelParams[state[12]][0] * 100) / 256);
            state[67] = state[65];
        }

        /**
         * Starts a new game at level 1. Sets full oxygen, 2 spare lives, score 0, the first bonus
         * threshold (score 100000 or 200000 in modes 0 and 1, depth count 1000 in mode 2) and item
         * value 100, then builds the first map.
         */
        void resetGame() {
            state[54] = 100;
            state[56] = 2;
            state[57] = 0;
            state[58] = 0;
            state[60] = 0;
            state[61] = 0;
            ready = true;
            state[62] = 0;
            state[42] = 0;
            state[77] = 0;
            state[46] = 0;
            switch (state[65]) {
                case 0:
                    state[43] = 100000;
                    break;
                case 1:
                    state[43] = 200000;
                    break;
                case 2:
                    // state[46] was zeroed just above, so this always reads scoreThresholds[0] and
                    // leaves state[46] at 1.
                    state[43] = scoreThresholds[state[46]];
                    state[46] = state[46] + 1;
                    break;
            }
            state[39] = 100;
            // The start x of 94 is the centre of column 3 (3 * 27 + 13). y -121 is about four and
            // a half rows above row 0.
            state[22] = 94;
            state[23] = -121;
            state[24] = 1;
            state[58] = state[58] + 1;
            setupStage();
            dropped = false;
            cleared = true;
            clearSlots();
            // During the intro (screen 110) no pause command is shown.
            if (state[75] != 110) {
                setCommands(pauseCommand, null);
            }
            hudTimer = state[72];
        }

        /**
         * Loads per-level speeds from the level record, except past the limit, where the last
         * values stay. It then refreshes the counts and clears dirty.
         */
        void updateLevel() {
            if (state[66] <= 0 || state[58] <= state[66]) {
                int level;
                switch (state[65]) {
                    case 1:
                        level = state[58] + 5;
                        break;
                    case 2:
                        int stageNo = state[58];
                        if (stageNo <= 60) {
                            level = 50 < stageNo ? (stageNo - 40) + 15 : 45 < stageNo ? (stageNo - 30) + 15 : 40 < stageNo ? (stageNo - 35) + 15 : 30 < stageNo ? (stageNo - 25) + 15 : 25 < stageNo ? (stageNo - 15) + 15 : 20 < stageNo ? (stageNo - 20) + 15 : 10 < stageNo ? stageNo - 5 : stageNo + 15;
                        } else {
                            level = (((stageNo - 61) % 20) + 1) + 15;
                        }
                        break;
                    default:
                        level = state[58];
                        break;
                }
                int level2 = level - 1;
                // Shake delay is byte 1 * 10 / 50 ticks (25 gives 5). Block fall speed is byte 3,
                // the oxygen rate byte 4 scaled by the character, and the player fall speed byte
                // 2. Vertical step speed is fixed at 80.
                state[19] = ((binData[(level2 * 17) + 1] & 255) * 10) / 50;
                state[20] = binData[(level2 * 17) + 3] & 255;
                state[64] = (((binData[(level2 * 17) + 4] & 255) * levelParams[state[12]][1]) / 256);
                state[26] = 80;
                state[29] = binData[(level2 * 17) + 2] & 255;
            }
            updateScore();
            dirty = false;
        }

        /**
         * Prepares the groups for a new map: link masks, groups (skipped past the level limit),
         * empty slot ranges and the first band of live rows. Must follow setupStage, which fills
         * cells[0].
         */
        public void resetState() {
            computeConnections();
            if (state[66] <= 0 || state[58] <= state[66]) {
                buildGroups();
            }
            minIndex = slotCount - 1;
            maxIndex = -1;
            lowSlot = slotCount - 1;
            highSlot = -1;
            stageUpperRows();
            // -1 means no rows are tracked yet, so update's block scan does nothing until a row is
            // touched.
            state[17] = -1;
            state[18] = -1;
        }

        public void clearSlots() {
            // Clears both flash timers, every faller and popup, and the warning icon.
            state[40] = -1;
            state[41] = -1;
            // -1 marks a free slot. The 4 and 8 sizes match the spawnFaller and spawnItem rings.
            for (int i = 0; i < 4; i++) {
                fallerTimes[i] = -1;
            }
            state[47] = 0;
            for (int i2 = 0; i2 < 8; i2++) {
                effectTimes[i2] = -1;
            }
            state[48] = 0;
            state[49] = -1;
            state[50] = -1;
        }

        /**
         * Puts the player into a fall (state 2) at the start position and clears key holds.
         * Rebuilds the groups and aligns the three tick counters. Plays sound 16, or 17 in mode 2.
         */
        public void startGame() {
            state[30] = 2;
            state[31] = 2;
            state[33] = -1;
            state[34] = -1;
            state[37] = 0;
            downLeftTime = -1L;
            leftReleaseTime = -1L;
            downRightTime = -1L;
            rightReleaseTime = -1L;
            resetState();
            state[63] = -1;
            clearSlots();
            updateScore();
            // With state[74] equal to state[73], the difference-based moves in the first tick
            // start from zero.
            state[73] = state[72];
            state[74] = state[72];
            state[32] = state[73];
            audio.play(state[65] == 2 ? 17 : 16, true);
        }

        /**
         * 1000 points per full 100 of the depth count. For example, 1234 gives 12000.
         */
        public void awardBonus() {
            updateScore();
            int bonus = (state[53] / 100) * 1000;
            state[57] = state[57] + bonus;
        }

		/**
		 * One play tick, in order: drop rows far above the player, check the bonus threshold,
		 * advance shaking and falling blocks, merge and break moved groups, move the player,
		 * collect items, drill, burst plants, remove broken groups, loosen and settle the groups
		 * above, then handle falling, crushing, oxygen, lives and the level shift. Flags gathered
		 * on the way decide which later passes run.
		 */
		public void update()
		{
			boolean didMove = false;
			boolean wantShoot = false;
			boolean blocksUpdated = false;
			boolean itemsRemoved = false;
			boolean groupsBroken = false;
			boolean groupsChanged = false;
			boolean itemsActive = false;
			int baseY = state[17];
			int baseRow = state[18];
			// Player cell. For negative y it is the truncated quotient minus one, so y -13 gives
			// row -1.
			int topCellX = state[22] / 27;
			int topCellY;

			if (state[23] < 0)
			{
				topCellY = state[23] / 27 - 1;
			}
			else
			{
				topCellY = state[23] / 27;
			}

			// forget the cells that scrolled far above the player
			if (state[18] < topCellY)
			{
				state[18] = topCellY;

				// Rows from 16 above the old tracked row to 16 above the new one are removed from
				// the live layer and from their groups' lists.
				int scanLowY = baseRow - 16;
				if (scanLowY < 0)
					scanLowY = 0;

				int scanHighY = state[18] - 16;
				if (scanHighY < 0)
					scanHighY = -1;

				for (int scanY = scanLowY; scanY <= scanHighY; scanY++)
				{
					for (int scanX = 0; scanX <= 6; scanX++)
					{
						if (cells[1][scanX][scanY] != 0)
						{
							int cellIndex = (scanY * 7) + scanX;
							int slotIndex = this.cellIndex[0][cellIndex];

							// If the cell heads its list, the head moves to the next cell and an
							// emptied group is freed. Otherwise the list is walked to its
							// predecessor, which takes over its next link and, if the cell was the
							// tail, becomes the tail.
							if (cellState[0][slotIndex] == cellIndex)
							{
								cellState[0][slotIndex] = this.cellIndex[1][cellIndex];

								if (cellState[0][slotIndex] == -1)
								{
									cellState[1][slotIndex] = -1;
									cellState[2][slotIndex] = -1;
								}
							}
							else
							{
								int prevIndex = cellState[0][slotIndex];

								while ((prevIndex != -1) && (this.cellIndex[1][prevIndex] != cellIndex))
								{
									prevIndex = this.cellIndex[1][prevIndex];
								}

								this.cellIndex[1][prevIndex] = this.cellIndex[1][cellIndex];

								if (cellState[1][slotIndex] == cellIndex)
								{
									cellState[1][slotIndex] = prevIndex;
								}
							}

							cells[1][scanX][scanY] = 0;
							cells[2][scanX][scanY] = 0;
							cellKind[0][cellIndex] = -1;
							this.cellIndex[0][cellIndex] = -1;
							this.cellIndex[1][cellIndex] = -1;
						}
					}
				}

				// the new top row loses its link flag
				int topRowY = scanHighY + 1;

				for (int scanX = 0; scanX <= 6; scanX++)
				{
					if (cells[1][scanX][topRowY] != 0)
					{
						// Clears mask 8, the up link, because the row above is gone.
						int cellDepth = cells[2][scanX][topRowY];

						if ((cellDepth & 8) != 0)
						{
							cells[2][scanX][topRowY] = cellDepth & ~8;
						}
					}
				}
			}

			// Once the compared counter (state[53] in mode 2, else state[57]) reaches the
			// threshold, the bonus is dropped once. Mode 2 then takes the next threshold from
			// scoreThresholds; -1 disables further drops.
			if (state[43] > 0)
			{
				if (state[65] == 2)
				{
					// dropped && !cleared is what lets block breaks call spawnFaller(…, 1).
					if ((state[53] >= state[43]) && (!dropped))
					{
						dropped = true;
						cleared = false;

						if (state[46] < scoreThresholds.length)
						{
							state[43] = scoreThresholds[state[46]];
							state[46]++;
						}
						else
						{
							state[43] = -1;
						}
					}
				}
				else if ((state[57] >= state[43]) && (!dropped))
				{
					dropped = true;
					cleared = false;
					state[43] = -1;
				}
			}

			int screenCheckLowX = 0;
			int screenCheckHighX = 6;
			int screenFloorY = state[18] - 16;
			if (screenFloorY < 0) screenFloorY = 0;

			// shaking blocks start to fall, falling blocks move down one cell
			for (int scanY = state[17]; scanY >= screenFloorY; scanY--)
			{
				// Rows are visited from the bottom (state[17]) upward. A block moved into row
				// y+1 lands in a row already scanned and cannot fall twice in one update.
				for (int scanX = screenCheckLowX; scanX <= screenCheckHighX; scanX++)
				{
					if (cells[1][scanX][scanY] != 0)
					{
						int cellIndex = (scanY * 7) + scanX;
						int slotIndex = this.cellIndex[0][cellIndex];

						// The scan also collects the slot range of the groups it sees, for the
						// merge pass.
						if (lowSlot > slotIndex)
							lowSlot = slotIndex;
						if (highSlot < slotIndex)
							highSlot = slotIndex;

						if ((cells[2][scanX][scanY] & 0x80) != 0)
						{
							itemsActive = true;

							// A shaking cell (0x80) starts falling (0x40) after state[19] ticks.
							// Its low nibble is kept, its timestamp restarts and its slot becomes
							// -3.
							if ((state[73] - cellKind[0][cellIndex]) >= state[19])
							{
								cells[2][scanX][scanY] &= 0xf;
								cells[2][scanX][scanY] |= 0x40;
								cellKind[0][cellIndex] = state[73];
								cellState[2][slotIndex] = -3;
								groupsChanged = true;
							}
						}
						else if ((cells[2][scanX][scanY] & 0x40) != 0)
						{
							itemsActive = true;

							// Distance fallen is elapsed ticks times state[20] / 10, and the
							// block drops a whole cell once that reaches 27. Example: state[20]
							// = 45 needs 6 ticks, since 6 * 45 / 10 = 27.
							if (((state[73] - cellKind[0][cellIndex]) * state[20] / 10) >= 27)
							{
								int newScanX = scanX;
								int newScanY = scanY + 1;

								if ((0 <= newScanX) && (newScanX < 7) && (0 <= newScanY) && (newScanY < 100) &&
										(cells[1][newScanX][newScanY] == 0))
								{
									int newCellIndex = (newScanY * 7) + newScanX;

									cells[1][newScanX][newScanY] = cells[1][scanX][scanY];
									cells[2][newScanX][newScanY] = cells[2][scanX][scanY];
									cellKind[0][newCellIndex] = state[73];

									cells[1][scanX][scanY] = 0;
									cells[2][scanX][scanY] = 0;
									cellKind[0][cellIndex] = -1;

									// The stored next index moves down one row (+7), matching the
									// +7 shift applied below to the head and tail of every -8
									// group.
									if (this.cellIndex[1][cellIndex] != -1)
									{
										this.cellIndex[1][newCellIndex] = this.cellIndex[1][cellIndex] + 7;
										this.cellIndex[1][cellIndex] = -1;
									}

									this.cellIndex[0][newCellIndex] = slotIndex;
									this.cellIndex[0][cellIndex] = -1;
									cellState[2][slotIndex] = -8;

									blocksUpdated = true;
								}
							}
						}
					}
				}
			}

			// The merge range covers both the scanned groups and the pending break range.
			if (lowSlot > minIndex)
				lowSlot = minIndex;
			if (highSlot < maxIndex)
				highSlot = maxIndex;

			int firstSlot = lowSlot;
			int lastSlot = highSlot;

			// groups that fell one cell move their first and last cell with them
			if (blocksUpdated)
			{
				// Head and tail indices move down one row with the group's cells.
				for (int gemIndex = firstSlot; gemIndex <= lastSlot; gemIndex++)
				{
					if (cellState[2][gemIndex] == -8)
					{
						cellState[0][gemIndex] += 7;
						cellState[1][gemIndex] += 7;
					}
				}
			}

			// if blocks fell, figure out new groups then break the big ones
			if (blocksUpdated)
			{
				int gemIndex;
				mergeGroups(firstSlot, lastSlot);

				for (gemIndex = firstSlot; gemIndex <= lastSlot; gemIndex++)
				{
					// After merging, a resting group (-5, -6, -7) of four or more cells starts
					// breaking: flag 0x20, current tick, state -20, and it joins the removal
					// range.
					if ((cellState[2][gemIndex] == -5) || (cellState[2][gemIndex] == -6) ||
							(cellState[2][gemIndex] == -7))
					{
						int rowCount = 0;
						int currentCell;

						for (currentCell = cellState[0][gemIndex]; currentCell != -1; currentCell = cellIndex[1][currentCell])
						{
							rowCount++;
						}

						if (rowCount >= 4)
						{
							int rowFirstCell = gemIndex;

							for (currentCell = cellState[0][rowFirstCell]; currentCell != -1; currentCell = cellIndex[1][currentCell])
							{
								int cellX = currentCell % 7;
								int cellY = currentCell / 7;

								cells[2][cellX][cellY] &= 0xf;
								cells[2][cellX][cellY] |= 0x20;
								cellKind[0][currentCell] = state[73];
							}

							cellState[2][rowFirstCell] = -20;
							if (minIndex > rowFirstCell)
								minIndex = rowFirstCell;
							if (maxIndex < rowFirstCell)
								maxIndex = rowFirstCell;

							audio.play(4, true);
						}
					}
				}
				groupsChanged = true;
			}

			// move
			int currentX = state[22];
			int currentY = state[23];

			int oldTopCellX = state[22] / 27;
			int oldTopCellY;
			if (state[23] < 0)
			{
				oldTopCellY = state[23] / 27 - 1;
			}
			else
			{
				oldTopCellY = state[23] / 27;
			}

			// Idle (state 0). Queued fire presses in state[37] cause a shot later in this tick.
			// Left and right taps of 100 ms or less only turn the player, while longer holds start
			// walking (state 3).
			if (state[30] == 0)
			{
				if (state[31] != 1)
				{
					state[31] = 0;
				}

				if (state[37] > 0)
				{
					wantShoot = true;
				}

				// if both left & right are down, release both
				if ((downLeftTime > 0L) && (downRightTime > 0L))
				{
					downLeftTime = -1L;
					leftReleaseTime = -1L;
					downRightTime = -1L;
					rightReleaseTime = -1L;
				}

				// Down (0x40) faces down and up (2) faces up without moving. Turning resets the
				// animation and climb timers.
				if ((state[69] & 0x40) != 0)
				{
					if (state[24] != 1)
					{
						state[24] = 1;
						state[32] = -1;
						state[33] = -1;
					}
				}
				// a short press only turns, a long press starts moving
				else if (downLeftTime > 0L)
				{
					if (leftReleaseTime > 0L)
					{
						// Example: facing right, a release 80 ms after the press turns left. The
						// same tap while already facing left starts a walk.
						if (((leftReleaseTime - downLeftTime) <= 100L) && (state[24] != 0))
						{
							state[24] = 0;
							state[32] = -1;
							state[33] = -1;
						}
						else
						{
							state[24] = 0;
							state[30] = 3;
							state[31] = 3;
						}

						downLeftTime = -1L;
						leftReleaseTime = -1L;
					}
					else if ((System.currentTimeMillis() - downLeftTime) > 100L)
					{
						state[24] = 0;
						state[30] = 3;
						state[31] = 3;
						// -2 tells keyReleased that the hold already became a walk.
						leftReleaseTime = -2L;
					}
				}
				else if (downRightTime > 0L)
				{
					if (rightReleaseTime > 0L)
					{
						if (((rightReleaseTime - downRightTime) <= 100L) && (state[24] != 2))
						{
							state[24] = 2;
							state[32] = -1;
							state[33] = -1;
						}
						else
						{
							state[24] = 2;
							state[30] = 3;
							state[31] = 3;
						}

						downRightTime = -1L;
						rightReleaseTime = -1L;
					}
					else if ((System.currentTimeMillis() - downRightTime) > 100L)
					{
						state[24] = 2;
						state[30] = 3;
						state[31] = 3;
						rightReleaseTime = -2L;
					}
				}
				else if (((state[69] & 2) != 0) && (state[24] != 3))
				{
					state[24] = 3;
					state[32] = -1;
					state[33] = -1;
				}

				// 0x66 covers up, left, right and down. With none of them held, the animation
				// start is cleared.
				if ((state[69] & 0x66) == 0)
				{
					state[33] = -1;
				}
			}

			// Walking (state 3). Keys may turn the player, then it moves by its speed, is clamped
			// to the range, and stops on entering a new cell.
			if (state[30] == 3)
			{
				// 0x24 is left (4) plus right (32).
				int keyDown = state[69] & 0x24;

				if ((state[69] & 0x40) == 0)
				{
					if (keyDown != 0)
					{
						if ((keyDown == 4) && (state[24] != 0))
						{
							state[24] = 0;
							state[33] = -1;
						}

						if ((keyDown == 32) && (state[24] != 2))
						{
							state[24] = 2;
							state[33] = -1;
						}
					}
					else if ((state[69] & 2) != 0)
					{
					}
				}

				// see if there is something to walk on in the direction we wish to travel
				int checkX = currentX - (directions[state[24]][0] * 12);
				// The probe point is 12 units behind the player along its facing. Comparing its
				// cell before and after the step detects entering a new cell.
				int checkY = currentY - (directions[state[24]][1] * 12);
				int checkCellX = checkX / 27;
				int checkCellY;

				if (checkY < 0)
				{
					checkCellY = checkY / 27 - 1;
				}
				else
				{
					checkCellY = checkY / 27;
				}

				switch (state[24])
				{
					case 0:
						// Taking the difference of the two rounded totals keeps fractional steps
						// from being lost. Example: state[25] = 15 over ticks 3→4→5 gives 6-4 =
						// 2, then 7-6 = 1, so 1.5 units per tick on average.
						currentX -= (((state[73] * state[25]) / 10) - ((state[74] * state[25]) / 10));
						break;
					// Vertical facings move a fixed state[26] / 10 = 8 units per tick.
					case 1:
						currentY += (state[26] / 10);
						break;
					case 2:
						currentX += (((state[73] * state[25]) / 10) - ((state[74] * state[25]) / 10));
						break;
					case 3:
						currentY -= (state[26] / 10);
						break;
					default:
						break;
				}
				didMove = true;
				state[33] = state[73];

				// min/max left/right
				if (currentX <= state[27])
				{
					currentX = state[27];
					state[30] = 0;
					state[31] = 0;
					state[33] = -1;
				}

				if (currentX >= state[28])
				{
					currentX = state[28];
					state[30] = 0;
					state[31] = 0;
					state[33] = -1;
				}

				int newCheckX = currentX - (directions[state[24]][0] * 12);
				int newCheckY = currentY - (directions[state[24]][1] * 12);
				int newCheckCellX = newCheckX / 27;
				int newCheckCellY;

				if (newCheckY < 0)
				{
					newCheckCellY = newCheckY / 27 - 1;
				}
				else
				{
					newCheckCellY = newCheckY / 27;
				}

				// crossed into another cell
				if (newCheckCellX != checkCellX)
				{
					// Entering a new column ends the walk after this step. The animation keeps
					// running until the ray check below.
					state[30] = 0;
					state[33] = -1;
				}

				if (newCheckCellY != checkCellY)
				{
					// A row change snaps y into the row entered and ends the walk.
					currentY = (checkCellY + directions[state[24]][1] + 1) * 27 - 13;

					state[30] = 0;
					state[31] = 0;
					state[33] = -1;
				}

				state[22] = currentX;
				state[23] = currentY;
			}

			// After a step, casts a ray through the cells from the old cell toward the new leading
			// edge. The player stops before a solid cell or before a cell under a falling block,
			// and kind-7 cells crossed are collected.
			if (didMove)
			{
				// The leading edge is half a cell ahead along the facing, one unit less when
				// moving left or up, because (d - 1) / 2 is -1 only for d = -1.
				int newCenterX = currentX + ((directions[state[24]][0] * 27) / 2) +
						((directions[state[24]][0] - 1) / 2);
				int newCenterY = currentY + ((directions[state[24]][1] * 27) / 2)
						+ ((directions[state[24]][1] - 1) / 2);

				int newCenterCellX = newCenterX / 27;
				int newCenterCellY;

				if (newCenterY < 0)
				{
					newCenterCellY = newCenterY / 27 - 1;
				}
				else
				{
					newCenterCellY = newCenterY / 27;
				}

				int topLeftCellX = currentX / 27;
				int topLeftCellY;

				if (currentY < 0)
				{
					topLeftCellY = currentY / 27 - 1;
				}
				else
				{
					topLeftCellY = currentY / 27;
				}

				int rayCellX = oldTopCellX;
				int rayCellY = oldTopCellY;
				switch (state[24])
				{
					// walk along the path of travel finding the last cell we can reach
					case 0:
						rayCellX--;

						for (; rayCellX >= newCenterCellX; rayCellX--)
						{
							// stop at a solid cell or below a falling block
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									(isWalkable(rayCellX, rayCellY) || (0 < rayCellY) &&
											(cells[1][rayCellX][rayCellY - 1] != 0) &&
											((cells[1][rayCellX][rayCellY - 1] & 0xf) != 7) &&
											((cells[2][rayCellX][rayCellY - 1] & 0x40) != 0)))
							{
								rayCellX++;
								currentX = rayCellX * 27 + 13;
								break;
							}

							// For cells the body has entered: when the cell below is not solid,
							// the player is placed just inside that cell so the fall check below
							// triggers, and a kind-7 cell is collected.
							if (rayCellX >= topLeftCellX)
							{
								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY + 1) && (rayCellY + 1 < 100) &&
										!isClear(rayCellX, rayCellY + 1))
								{
									currentX = (rayCellX + 1) * 27 - 1;
									break;
								}

								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
										((cells[1][rayCellX][rayCellY] & 0xf) == 7) && placeBlock(rayCellX, rayCellY))
								{
									itemsRemoved = true;
								}
							}
						}

						state[33] = state[73];

						// No progress means the way is blocked. The player stops and may start a
						// climb onto the cell ahead.
						if (oldTopCellX == rayCellX)
						{
							state[30] = 0;
							state[31] = 0;
							state[33] = -1;

							// Below row 0, no climb starts at the grid edge or when the cell above
							// the player is solid; kind 7 counts as open.
							if ((oldTopCellY != 0) && ((0 > oldTopCellX) || (oldTopCellX >= 7) ||
									(0 > oldTopCellY - 1) || (oldTopCellY - 1 >= 100) ||
									(0 > oldTopCellX - 1) || (oldTopCellX - 1 >= 7) ||
									(cells[1][oldTopCellX][oldTopCellY - 1] != 0) &&
											((cells[1][oldTopCellX][oldTopCellY - 1] & 0xf) != 7)))
							{
								state[32] = -1;
								break;
							}

							// With the diagonal above blocked, only state[12] == 2 can climb
							// (state 11). It needs the two rows above clear and waits more than 3
							// ticks.
							if ((oldTopCellY != 0) && (cells[1][oldTopCellX - 1][oldTopCellY - 1] != 0) &&
									((cells[1][oldTopCellX - 1][oldTopCellY - 1] & 0xf) != 7))
							{
								if ((state[12] == 2) && ((oldTopCellY == 1) || (0 <= oldTopCellY - 2) &&
										((cells[1][oldTopCellX][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX][oldTopCellY - 2] & 0xf) == 7)) &&
										((cells[1][oldTopCellX - 1][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX - 1][oldTopCellY - 2] & 0xf) == 7))))
								{
									state[31] = 4;

									if (state[32] == -1)
									{
										state[32] = state[73];
										break;
									}

									if ((state[73] - state[32]) > 3)
									{
										state[30] = 11;
										state[31] = 3;
										state[32] = state[73];
									}
								}
								break;
							}

							// start a countdown before climbing
							state[31] = 4;

							// state[32] = -1 means no countdown is running. The first blocked
							// tick records the time, and a climb (state 5) starts after more than
							// 2 ticks.
							if (state[32] == -1)
							{
								state[32] = state[73];
								break;
							}

							if ((state[73] - state[32]) > 2)
							{
								state[30] = 5;
								state[31] = 3;
								state[32] = state[73];
							}
							break;
						}

						state[32] = -1;
						break;
					// Moving down stops above the first walkable cell along the ray.
					case 1:
						rayCellY++;

						for (; rayCellY <= newCenterCellY; rayCellY++)
						{
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									isWalkable(rayCellX, rayCellY))
							{
								rayCellY--;
								currentY = (rayCellY + 1) * 27 - 13;
								break;
							}
						}

						state[33] = state[73];

						if (oldTopCellY == rayCellY)
						{
							state[30] = 0;
							state[31] = 0;
							state[33] = -1;
						}
						break;
					// Mirror of the left case, with x growing.
					case 2:
						rayCellX++;

						for (; rayCellX <= newCenterCellX; rayCellX++)
						{
							// stop at a solid cell or below a falling block
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									(isWalkable(rayCellX, rayCellY) || (0 < rayCellY) &&
											(cells[1][rayCellX][rayCellY - 1] != 0) &&
											((cells[1][rayCellX][rayCellY - 1] & 0xf) != 7) &&
											((cells[2][rayCellX][rayCellY - 1] & 0x40) != 0)))
							{
								rayCellX--;
								currentX = (rayCellX + 1) * 27 - 13;
								break;
							}

							if (rayCellX <= topLeftCellX)
							{
								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY + 1) && (rayCellY + 1 < 100) &&
										!isClear(rayCellX, rayCellY + 1))
								{
									currentX = (rayCellX - 1 + 1) * 27 + 1;
									break;
								}

								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
										((cells[1][rayCellX][rayCellY] & 0xf) == 7) && placeBlock(rayCellX, rayCellY))
								{
									itemsRemoved = true;
								}
							}
						}

						state[33] = state[73];

						if (oldTopCellX == rayCellX)
						{
							state[30] = 0;
							state[31] = 0;
							state[33] = -1;

							if ((oldTopCellY != 0) && ((0 > oldTopCellX) || (oldTopCellX >= 7) ||
									(0 > oldTopCellY - 1) || (oldTopCellY - 1 >= 100) ||
									(0 > oldTopCellX + 1) || (oldTopCellX + 1 >= 7) ||
									(cells[1][oldTopCellX][oldTopCellY - 1] != 0) &&
											((cells[1][oldTopCellX][oldTopCellY - 1] & 0xf) != 7)))
							{
								state[32] = -1;
								break;
							}

							if ((oldTopCellY != 0) && (cells[1][oldTopCellX + 1][oldTopCellY - 1] != 0) &&
									((cells[1][oldTopCellX + 1][oldTopCellY - 1] & 0xf) != 7))
							{
								if ((state[12] == 2) && ((oldTopCellY == 1) || (0 <= oldTopCellY - 2) &&
										((cells[1][oldTopCellX][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX][oldTopCellY - 2] & 0xf) == 7)) &&
										((cells[1][oldTopCellX + 1][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX + 1][oldTopCellY - 2] & 0xf) == 7))))
								{
									state[31] = 4;

									if (state[32] == -1)
									{
										state[32] = state[73];
										break;
									}

									if ((state[73] - state[32]) > 3)
									{
										state[30] = 11;
										state[31] = 3;
										state[32] = state[73];
									}
								}
								break;
							}

							// start a countdown before climbing
							state[31] = 4;

							if (state[32] == -1)
							{
								state[32] = state[73];
								break;
							}

							if ((state[73] - state[32]) > 2)
							{
								state[30] = 5;
								state[31] = 3;
								state[32] = state[73];
							}
							break;
						}

						state[32] = -1;
						break;
					// Moving up stops below the first walkable cell along the ray.
					case 3:
						rayCellY--;

						for (; rayCellY >= newCenterCellY; rayCellY--)
						{
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									isWalkable(rayCellX, rayCellY))
							{
								rayCellY++;
								currentY = rayCellY * 27 + 13;
								break;
							}
						}

						state[33] = state[73];

						if (oldTopCellY == rayCellY)
						{
							state[30] = 0;
							state[31] = 0;
							state[33] = -1;
						}
						break;
					default:
						break;
				}

				state[22] = currentX;
				state[23] = currentY;
			}
			else if (state[31] == 4)
			{
				// Animation 4 (waiting to climb) ends when the player does not move.
				state[31] = 0;
			}

			// fall
			if (state[30] == 2)
			{
				if ((state[69] & 0x40) != 0)
				{
					state[24] = 1;
				}

				// Falls state[29] / 10 units per tick. Each row between the old cell and the new
				// top edge is checked, and the player lands 13 units above the first walkable cell
				// found.
				currentY += (state[29] / 10);

				int fallCellX = currentX / 27;
				int fallTopCellY;
				int topY = currentY - 13;

				if (topY < 0)
				{
					fallTopCellY = topY / 27 - 1;
				}
				else
				{
					fallTopCellY = topY / 27;
				}

				int fallBottomCellY;
				if (currentY < 0)
				{
					fallBottomCellY = currentY / 27 - 1;
				}
				else
				{
					fallBottomCellY = currentY / 27;
				}

				int transitionCellX = fallCellX;

				for (int transitionCellY = oldTopCellY + 1; transitionCellY <= (fallTopCellY + 1);
				     transitionCellY++)
				{
					if ((0 <= transitionCellX) && (transitionCellX < 7) &&
							(0 <= transitionCellY) && (transitionCellY < 100))
					{
						if (isWalkable(transitionCellX, transitionCellY))
						{
							// landed
							if ((state[31] == 2) || (state[31] == 1) || (state[31] == 3))
							{
								state[31] = 0;
							}

							// Landing moves into the state the animation now holds: 0, or 6 and 7
							// while crushed or out of oxygen.
							state[30] = state[31];
							if ((state[31] != 6) && (state[31] != 7))
							{
								state[33] = -1;
							}
							state[32] = -1;
							currentY = (transitionCellY - 1 + 1) * 27 - 13;

							// Oxygen use starts at the first landing if it was not already
							// running.
							if (state[63] <= 0)
							{
								state[63] = state[73];
							}
							audio.cue(5);
							break;
						}

						// The fall sound plays only on the tick that is exactly 7 after the fall
						// began (state[32]).
						if (state[73] - state[32] == 7)
						{
							audio.play(5, true);
						}
					}

					// Kind-7 cells that the player's bottom passes during the fall are collected.
					if ((transitionCellY <= fallBottomCellY) &&
							(0 <= transitionCellX) && (transitionCellX < 7) &&
							(0 <= transitionCellY) && (transitionCellY < 100) &&
							((cells[1][transitionCellX][transitionCellY] & 0xf) == 7) &&
							placeBlock(transitionCellX, transitionCellY))
					{
						itemsRemoved = true;
					}
				}

				int botY = currentY + 13 - 1;
				int botCellY;

				if (botY < 0)
				{
					botCellY = botY / 27 - 1;
				}
				else
				{
					botCellY = botY / 27;
				}

				// slide away from solid cells on either side
				int leftCellX = (state[22] - 13) / 27;

				// Side checks use state[22], the x before this fall step, with 13 units to each
				// side. A walkable cell beside the player's lower edge pushes them back toward
				// their own column, but never past that column's edge.
				if ((0 <= leftCellX) && (leftCellX < 7) && (0 <= botCellY) && (botCellY < 100) &&
						isWalkable(leftCellX, botCellY))
				{
					currentX += (((state[73] * state[25]) / 10) - ((state[74] * state[25]) / 10));

					if (currentX > ((leftCellX + 1) * 27) + 13)
					{
						currentX = ((leftCellX + 1) * 27) + 13;
					}
				}

				int rightCellX = (state[22] + 13) / 27;

				if ((0 <= rightCellX) && (rightCellX < 7) && (0 <= botCellY) && (botCellY < 100) &&
						isWalkable(rightCellX, botCellY))
				{
					currentX -= (((state[73] * state[25]) / 10) - ((state[74] * state[25]) / 10));

					if (currentX < ((rightCellX - 1 + 1) * 27) - 13)
					{
						currentX = ((rightCellX - 1 + 1) * 27) - 13;
					}
				}

				if (currentX < state[27])
				{
					currentX = state[27];
				}

				if (currentX > state[28])
				{
					currentX = state[28];
				}

				state[22] = currentX;
				state[23] = currentY;
			}

			// climb
			if ((state[30] == 5) || (state[30] == 11))
			{
				// Climbing (state 5, or 11 for the straight climb available only to character 2).
				// The climb runs until the player's bottom crosses into a new row.
				int oldBottomY = currentY + 13 - 1;
				int oldBottomCellY;

				if (oldBottomY < 0)
				{
					oldBottomCellY = oldBottomY / 27 - 1;
				}
				else
				{
					oldBottomCellY = oldBottomY / 27;
				}

				int digCellX = currentX / 27;

				// The first tick of a climb (time equal to its start) moves 0. Later ticks move
				// 2*state[26]/10 up, and plain climbs (state 5) also move half that sideways.
				int targetMoveY = (state[73] == state[32]) ? 0 : (state[26] * 2) / 10;

				int newTopY = currentY - targetMoveY;

				if (state[30] != 11)
				{
					int sideMove = targetMoveY / 2;

					if (state[24] == 0)
					{
						currentX -= sideMove;
					}
					else if (state[24] == 2)
					{
						currentX += sideMove;
					}
				}

				if (currentX < state[27])
				{
					currentX = state[27];
				}

				if (currentX > state[28])
				{
					currentX = state[28];
				}

				int newBottomY = newTopY + 13 - 1;
				int newBottomCellY;

				if (newBottomY < 0)
				{
					newBottomCellY = newBottomY / 27 - 1;
				}
				else
				{
					newBottomCellY = newBottomY / 27;
				}

				int newBottomCellX = currentX / 27;

				// State 11 climbs one row straight up and then continues as an ordinary climb.
				// State 5 snaps onto the row and steps one unit past the cell edge toward its
				// facing.
				if (oldBottomCellY != newBottomCellY)
				{
					if (state[30] == 11)
					{
						state[30] = 5;
					}
					else
					{
						newTopY = (newBottomCellY + 1) * 27 - 13;

						if (digCellX == newBottomCellX)
						{
							if (state[24] == 0)
							{
								// Example: column 3 gives x 80 facing left and 108 facing right,
								// the first unit outside the column on that side.
								currentX = digCellX * 27 + 13 - 13 - 1;
							}
							else if (state[24] == 2)
							{
								currentX = digCellX * 27 + 13 + 13 + 1;
							}
						}

						state[30] = 0;
						state[31] = 0;
						state[33] = -1;
						state[32] = -1;
					}
				}

				state[22] = currentX;
				state[23] = newTopY;

				// Restamped each tick, so only the tick a climb starts on moves 0. -1 after
				// landing stays -1.
				if (state[32] != -1)
				{
					state[32] = state[73];
				}
			}

			int curCellX = state[22] / 27;
			int curCellY;

			if (state[23] < 0)
			{
				curCellY = state[23] / 27 - 1;
			}
			else
			{
				curCellY = state[23] / 27;
			}

			// Collects a kind-7 cell the player stands in.
			if ((0 <= curCellX) && (curCellX < 7) && (0 <= curCellY) && (curCellY < 100) &&
					((cells[1][curCellX][curCellY] & 0xf) == 7) && placeBlock(curCellX, curCellY))
			{
				itemsRemoved = true;
			}

			// Shooting starts animation 1 and hits the adjacent cell in the facing direction, if
			// that cell is solid, not kind 7, and has none of the flags 0x10, 0x20 or 0x40.
			if (wantShoot)
			{
				state[31] = 1;
				state[34] = state[73];
				int gemCellX = state[22] / 27;
				int gemCellY;
				if (state[23] < 0)
				{
					gemCellY = state[23] / 27 - 1;
				}
				else
				{
					gemCellY = state[23] / 27;
				}

				int targetCellX = gemCellX + directions[state[24]][0];
				int targetCellY = gemCellY + directions[state[24]][1];

				if ((0 <= targetCellX) && (targetCellX < 7) && (0 <= targetCellY) && (targetCellY < 100))
				{
					// Any other target spends the queued presses without effect.
					if ((cells[1][targetCellX][targetCellY] != 0) &&
							((cells[1][targetCellX][targetCellY] & 0xf) != 7) &&
							((cells[2][targetCellX][targetCellY] & 0x70) == 0))
					{
						if ((cells[1][targetCellX][targetCellY] & 0xf) == 9)
						{
							// hard blocks crack a few times before they break
							int crackState = (cells[1][targetCellX][targetCellY] & 0x70) >> 4;

							// Crack level is bits 0x70 of the type (0..7). A stored charge in
							// state[37] is added all at once and spent, otherwise it rises by 1.
							// Past 4 the block breaks. Example: level 3 plus charge 2 gives 5,
							// which breaks it.
							if (state[37] > 0)
							{
								crackState += state[37];
								state[37] = 0;
							}
							else
							{
								crackState++;
							}

							if (crackState <= 4)
							{
								cells[1][targetCellX][targetCellY] = (cells[1][targetCellX][targetCellY] & ~0x70) |
										(crackState << 4);
								audio.play(3, true);
							}
							else
							{
								// state[42] above 20 releases a kind-0 faller, and a pending bonus
								// releases the kind-1 faller.
								if (state[42] > 20)
								{
									spawnFaller(targetCellX, targetCellY, 0);
								}

								if (dropped && !cleared)
								{
									spawnFaller(targetCellX, targetCellY, 1);
								}

								int singleCellIndex = (targetCellY * 7) + targetCellX;

								cells[2][targetCellX][targetCellY] &= 0xf;
								cells[2][targetCellX][targetCellY] |= 0x10;
								// The timestamp is set 4 ticks back so the 4-tick removal delay
								// further down is already met. The hard block is removed in this
								// same update. For state[12] == 4 at 1198 only 2 ticks remain.
								cellKind[0][singleCellIndex] = state[73] - 4;
								// The hard block is split from its group so that it breaks alone.
								int rowFirstCell = regroupCell(cellIndex[0][singleCellIndex], singleCellIndex);
								cellState[2][rowFirstCell] = -10;
								if (minIndex > rowFirstCell)
									minIndex = rowFirstCell;
								if (maxIndex < rowFirstCell)
									maxIndex = rowFirstCell;
								groupsBroken = true;
								groupsChanged = true;
								// A broken hard block scores 10 but costs 20 oxygen.
								state[57] += 10;
								state[54] -= 20;
								if (state[54] < 0)
								{
									state[54] = 0;
								}
								state[41] = state[73];
								audio.play(7, true);
							}
						}
						else
						{
							// Ordinary blocks: the whole group under the target breaks, for 10
							// points per cell. Character 4 starts the timer 2 ticks back, so its
							// breaks finish sooner.
							state[37] = 0;

							if (state[42] > 20)
							{
								spawnFaller(targetCellX, targetCellY, 0);
							}

							if (dropped && !cleared)
							{
								spawnFaller(targetCellX, targetCellY, 1);
							}

							int targetIndex = cellIndex[0][(targetCellY * 7) + targetCellX];

							for (int currentCell = cellState[0][targetIndex]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int cellX = currentCell % 7;
								int cellY = currentCell / 7;

								cells[2][cellX][cellY] &= 0xf;
								cells[2][cellX][cellY] |= 0x10;
								cellKind[0][currentCell] = state[12] == 4 ? state[73] - 2 : state[73];

								state[57] += 10;
							}

							cellState[2][targetIndex] = -10;
							if (minIndex > targetIndex)
								minIndex = targetIndex;
							if (maxIndex < targetIndex)
								maxIndex = targetIndex;

							// No sound plays for floor rows 93 to 99.
							if (targetCellY < 93)
							{
								audio.play(0, true);
							}
						}
					}
					else
					{
						state[37] = 0;
					}
				}
				else
				{
					state[37] = 0;
				}
			}

			// plants on the visible rows may burst at random
			int rowShiftY;
			int rowShiftY2;

			// rowShiftY is the first row touched by state[21]. rowShiftY2 is that row's offset
			// (0..-26), and the loop runs while it is at most 189. Example: state[21] = 100
			// gives row 3 at -19, so rows 3..10 are checked.
			if (state[21] < 0)
			{
				rowShiftY = state[21] / 27 - 1;
				rowShiftY2 = -(state[21] % 27) - 27;
			}
			else
			{
				rowShiftY = state[21] / 27;
				rowShiftY2 = -(state[21] % 27);
			}

			for (; rowShiftY2 <= 189; rowShiftY2 += 27)
			{
				if ((0 <= rowShiftY) && (rowShiftY < 100))
				{
					for (int scanX = 0; scanX < 7; scanX++)
					{
						// Only kind-6 cells on the visible rows are checked.
						if ((cells[1][scanX][rowShiftY] & 0xf) == 6)
						{
							int cellIndex = (rowShiftY * 7) + scanX;

							// Fires only on ticks that cross a multiple of state[79], which must
							// be nonzero. Each plant then has a state[78] percent chance, and
							// only plants not already breaking (bits 0x70 clear) can burst.
							if (((state[74] / state[79]) < (state[73] / state[79])) &&
									(Math.abs(random.nextInt()) % 100 < state[78]) &&
									(0 == (cells[2][scanX][rowShiftY] & 0x70)))
							{
								cells[2][scanX][rowShiftY] &= 0xf;
								cells[2][scanX][rowShiftY] |= 0x10;
								cellKind[0][cellIndex] = state[73];
								int rowFirstCell = this.cellIndex[0][cellIndex];
								cellState[2][rowFirstCell] = -20;
								if (minIndex > rowFirstCell)
									minIndex = rowFirstCell;
								if (maxIndex < rowFirstCell)
									maxIndex = rowFirstCell;
								groupsBroken = true;
								groupsChanged = true;
								audio.play(10, true);
							}
						}
					}
				}

				rowShiftY++;
			}

			// remove breaking groups once their delay has passed
			for (int i = minIndex; i <= maxIndex; i++)
			{
				// Only slots marked -10 or -20 are handled, and they wait until 4 ticks have
				// passed since the first cell's timestamp. 0x10 removals become -11. 0x20 removals
				// become -21; these score 30 per cell and count type-9 cells in state[42], which
				// gates spawnFaller(…, 0) once above 20.
				if ((cellState[2][i] == -10) || (cellState[2][i] == -20))
				{
					// Keeps the crush and oxygen timer held while anything is breaking.
					itemsActive = true;
					int firstCell = cellState[0][i];

					if (firstCell != -1)
					{
						int firstCellX = firstCell % 7;
						int firstCellY = firstCell / 7;

						if ((cells[2][firstCellX][firstCellY] & 0x30) != 0)
						{
							int newType;
							int simpleCount;
							if ((cells[2][firstCellX][firstCellY] & 0x10) != 0)
							{
								newType = -11;
								simpleCount = 4;
							}
							else
							{
								newType = -21;
								simpleCount = 4;
							}

							if (state[73] - cellKind[0][firstCell] >= simpleCount)
							{
								for (int currentCell = cellState[0][i]; currentCell != -1;
								     currentCell = cellIndex[1][currentCell])
								{
									int cellX = currentCell % 7;
									int cellY = currentCell / 7;

									if (newType == -21)
									{
										state[57] += 30;

										if ((cells[1][cellX][cellY] & 0xf) == 9)
										{
											state[42]++;
										}
									}

									cells[1][cellX][cellY] = 0;
									cells[2][cellX][cellY] = 0;
									cellKind[0][currentCell] = -1;

									if (state[17] < cellY)
									{
										state[17] = cellY;
									}
								}
								cellState[2][i] = newType;
								itemsRemoved = true;
							}
						}
					}
				}
			}

			// Crushed (6) or out of oxygen (7). While blocks still move, the timer is held at 11
			// ticks. Once things are still and 30 ticks pass, a crushed character 3 survives by
			// breaking its cell and becoming character 6; otherwise the bomb phase (state 8)
			// starts.
			if ((state[30] == 6) || (state[30] == 7))
			{
				if (itemsActive)
				{
					// Holds the elapsed count at 11, so the 30-tick wait starts over once things
					// are still.
					if ((state[73] - state[33]) > 10)
					{
						state[33] = state[73] - 11;
					}
				}
				else
				{
					if (state[33] == -1)
					{
						state[33] = state[73];
					}

					if ((state[73] - state[33]) > 30)
					{
						// Character 3 when crushed: after the wait it switches to sheet 6, breaks
						// the block at its own cell and goes to the respawn state 9 without losing
						// a life.
						if ((state[12] == 3) && (state[30] != 7))
						{
							if ((state[73] - state[33]) > 20)
							{
								state[12] = 6;
								images[0] = loadImage(29 + state[12]);

								// break the block the player stands in
								if (state[23] >= 0)
								{
									int singleCellX = state[22] / 27;
									int singleCellY = state[23] / 27;
									if ((0 <= singleCellX) && (singleCellX < 7) && (singleCellY < 100) &&
											(cells[1][singleCellX][singleCellY] != 0))
									{
										cells[2][singleCellX][singleCellY] &= 0xf;
										cells[2][singleCellX][singleCellY] |= 0x10;
										int singleCellIndex = (singleCellY * 7) + singleCellX;
										cellKind[0][singleCellIndex] = state[73];
										int rowFirstCell = regroupCell(cellIndex[0][singleCellIndex],
												singleCellIndex);
										cellState[2][rowFirstCell] = -20;
										if (minIndex > rowFirstCell)
											minIndex = rowFirstCell;
										if (maxIndex < rowFirstCell)
											maxIndex = rowFirstCell;
										groupsBroken = true;
										groupsChanged = true;
									}
								}

								state[30] = 9;
								state[31] = 9;
								audio.play(9, true);
							}
						}
						else
						{
							// The bomb phase clears an area above the player when a life remains;
							// otherwise only a different sound plays. update subtracts the life 40
							// ticks later.
							state[30] = 8;

							if (state[56] > 0)
							{
								audio.play(8, true);

								// The area is marked only when there is no limit (state[66] <=
								// 0) or the counter has not passed it.
								if ((state[66] <= 0) || (state[58] <= state[66]))
								{
									int singleCellX = state[22] / 27;
									int singleCellY;

									if (state[23] < 0)
									{
										singleCellY = state[23] / 27 - 1;
									}
									else
									{
										singleCellY = state[23] / 27;
									}

									markArea(singleCellX, singleCellY);
									groupsBroken = true;
									groupsChanged = true;
								}
							}
							else
							{
								audio.play(13, true);
							}

							state[33] = state[72];
						}
					}
				}
			}

			// recalculate the range of group slots in view
			screenCheckLowX = 0;
			screenCheckHighX = 6;
			screenFloorY = state[18] - 16;
			if (screenFloorY < 0)
				screenFloorY = 0;

			// The rescan reaches one row below the lowest touched row, capped at 99.
			int screenCeilY = state[17] + 1;
			if (screenCeilY > 99)
				screenCeilY = 99;

			// slotCount - 1 and -1 mark an empty range before the rescan, and the lowest row
			// scanned is capped at 99.
			lowSlot = slotCount - 1;
			highSlot = -1;

			for (int scanY = screenCeilY; scanY >= screenFloorY; scanY--)
			{
				for (int scanX = screenCheckLowX; scanX <= screenCheckHighX; scanX++)
				{
					if (cells[1][scanX][scanY] != 0)
					{
						int slotIndex = cellIndex[0][(scanY * 7) + scanX];

						if (lowSlot > slotIndex)
							lowSlot = slotIndex;
						if (highSlot < slotIndex)
							highSlot = slotIndex;
					}
				}
			}

			if (lowSlot > minIndex)
				lowSlot = minIndex;
			if (highSlot < maxIndex)
				highSlot = maxIndex;

			int rangeLow = lowSlot;
			int rangeHigh = highSlot;

			// removed groups free the groups resting on them
			if (itemsRemoved)
			{
				// For each group removed this tick (-11 from drilling, -21 from a break of four),
				// the groups directly above that rest as -1 or -5 become -12 or -22, and -4 or -7
				// groups above become -22. The removed group's cells are unlinked and its slot
				// freed. Groups still waiting as -10 or -20 rebuild the range.
				int remItemLow = minIndex;
				int remItemHigh = maxIndex;
				minIndex = slotCount - 1;
				maxIndex = -1;

				for (int slot = remItemLow; slot <= remItemHigh; slot++)
				{
					if ((cellState[2][slot] != -11) && (cellState[2][slot] != -21))
					{
						if ((cellState[2][slot] == -10) || (cellState[2][slot] == -20))
						{
							if (minIndex > slot)
								minIndex = slot;
							if (maxIndex < slot)
								maxIndex = slot;
						}
					}
					else
					{
						int checkType;
						if (cellState[2][slot] == -11)
						{
							checkType = -12;
						}
						else
						{
							checkType = -22;
						}

						for (int currentCell = cellState[0][slot]; currentCell != -1;
						     currentCell = cellIndex[1][currentCell])
						{
							int aboveX = currentCell % 7;
							int aboveY = currentCell / 7 - 1;

							if ((0 <= aboveX) && (aboveX < 7) && (0 <= aboveY) && (aboveY < 100))
							{
								int aboveSlot = cellIndex[0][(aboveY * 7) + aboveX];

								// Only groups in the visible slot range count, and never the
								// cell's own group.
								if ((rangeLow <= aboveSlot) && (aboveSlot <= rangeHigh) &&
										(cells[1][aboveX][aboveY] != 0) && (aboveSlot != cellIndex[0][currentCell]))
								{
									if ((cellState[2][aboveSlot] != -1) && (cellState[2][aboveSlot] != -5))
									{
										if ((cellState[2][aboveSlot] == -4) || (cellState[2][aboveSlot] == -7))
										{
											cellState[2][aboveSlot] = -22;
											groupsBroken = true;
											groupsChanged = true;
										}
									}
									else
									{
										cellState[2][aboveSlot] = checkType;
										groupsBroken = true;
										groupsChanged = true;
									}
								}
							}
						}

						int nextCell;
						// nextCell is read before the link is cleared.
						for (int currentCell = cellState[0][slot]; currentCell != -1; currentCell = nextCell)
						{
							nextCell = cellIndex[1][currentCell];
							cellIndex[0][currentCell] = -1;
							cellIndex[1][currentCell] = -1;
						}

						cellState[0][slot] = -1;
						cellState[1][slot] = -1;
						cellState[2][slot] = -1;
					}
				}
			}

			// pass the loosened state on to the groups stacked above
			if (groupsBroken)
			{
				while (groupsBroken)
				{
					groupsBroken = false;

					// Passes run top-down until nothing changes. Each -12 or -22 group passes its
					// state to resting (-1, -5) groups directly above it and then becomes -13 or
					// -23, so a whole stack over a hole is loosened.
					for (int slot = rangeHigh; slot >= rangeLow; slot--)
					{
						if ((cellState[2][slot] == -12) || (cellState[2][slot] == -22))
						{
							for (int currentCell = cellState[0][slot]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int aboveX = currentCell % 7;
								int aboveY = currentCell / 7 - 1;

								if ((0 <= aboveX) && (aboveX < 7) && (0 <= aboveY) && (aboveY < 100))
								{
									int aboveSlot = cellIndex[0][(aboveY * 7) + aboveX];

									if ((rangeLow <= aboveSlot) && (aboveSlot <= rangeHigh) &&
											(cells[1][aboveX][aboveY] != 0) && (aboveSlot != cellIndex[0][currentCell]) &&
											((cellState[2][aboveSlot] == -1) || (cellState[2][aboveSlot] == -5)))
									{
										cellState[2][aboveSlot] = cellState[2][slot];
										groupsBroken = true;
									}
								}
							}

							if (cellState[2][slot] == -12)
							{
								cellState[2][slot] = -13;
							}
							else
							{
								cellState[2][slot] = -23;
							}
						}
					}
				}
			}

			// settle the group states against the groups below them
			if (groupsChanged)
			{
				boolean changed = true;

				// Passes run top-down until no state changes. For every loosened or moving group,
				// the groups under its cells decide whether it is held. Roughly, it rests (-1 or
				// -5) on the grid bottom or on a still group, shakes (-6, keeping the later start
				// tick) over a shaking or newly loosened group, and a falling -3 over a breaking
				// group becomes -7.
				while (changed)
				{
					changed = false;

					for (int slot = rangeHigh; slot >= rangeLow; slot--)
					{
						// A -13 group returns to -1 when any cell rests on the bottom or on a
						// resting or breaking group. Over another -13 group it stays -13 and takes
						// a shake phase one past that group's.
						if (cellState[2][slot] == -13)
						{
							int newState = 0;
							boolean rotated = false;

							for (int currentCell = cellState[0][slot]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -1;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex[0][currentCell] != cellIndex[0][belowCell]))
								{
									if ((cellState[2][belowSlot] == -1) || (cellState[2][belowSlot] == -5) ||
											(cellState[2][belowSlot] == -10) || (cellState[2][belowSlot] == -20))
									{
										newState = -1;
										break;
									}

									if ((cellState[2][belowSlot] == -13) && !rotated)
									{
										int otherFirstCell = cellState[0][belowSlot];
										// Phases cycle 0, 1, 2, one more than the group below, so
										// stacked groups shake out of step.
										int rotation = (cells[1][otherFirstCell % 7][otherFirstCell / 7] & 0x180) >> 7;
										if (++rotation >= 3)
										{
											rotation = 0;
										}

										int ownFirstCell = cellState[0][slot];
										int ownX = ownFirstCell % 7;
										int ownY = ownFirstCell / 7;
										cells[1][ownX][ownY] = (cells[1][ownX][ownY] & ~0x180) | (rotation << 7);
										rotated = true;
									}
								}
							}

							if (newState != 0)
							{
								cellState[2][slot] = newState;
								changed = true;
							}
						}

						// -4 and -7 groups: a resting group or the bottom below gives -5. A -13
						// group below gives -6 started now, once per tick. A -2 or -6 group below
						// passes on its later start tick.
						if ((cellState[2][slot] == -4) || (cellState[2][slot] == -7))
						{
							int newState = 0;

							for (int currentCell = cellState[0][slot]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -5;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex[0][currentCell] != cellIndex[0][belowCell]))
								{
									if ((cellState[2][belowSlot] != -2) && (cellState[2][belowSlot] != -6))
									{
										if (cellState[2][belowSlot] == -13)
										{
											if (cellKind[0][cellState[0][slot]] < state[73])
											{
												newState = -6;
												cellKind[0][cellState[0][slot]] = state[73];
											}
										}
										else if ((cellState[2][belowSlot] == -1) || (cellState[2][belowSlot] == -5))
										{
											newState = -5;
											break;
										}
									}
									else if (cellKind[0][cellState[0][slot]] <
											cellKind[0][cellState[0][belowSlot]])
									{
										newState = -6;
										cellKind[0][cellState[0][slot]] = cellKind[0][cellState[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cellState[2][slot] = newState;
								changed = true;
							}
						}

						// -2 and -6 groups follow the same rules, and a breaking group below also
						// stops them as -5.
						if ((cellState[2][slot] == -2) || (cellState[2][slot] == -6))
						{
							int newState = 0;

							for (int currentCell = cellState[0][slot]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -5;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex[0][currentCell] != cellIndex[0][belowCell]))
								{
									if ((cellState[2][belowSlot] != -2) && (cellState[2][belowSlot] != -6))
									{
										if (cellState[2][belowSlot] == -13)
										{
											if (cellKind[0][cellState[0][slot]] < state[73])
											{
												newState = -6;
												cellKind[0][cellState[0][slot]] = state[73];
											}
										}
										else if ((cellState[2][belowSlot] == -1) || (cellState[2][belowSlot] == -5) ||
												(cellState[2][belowSlot] == -10) || (cellState[2][belowSlot] == -20))
										{
											newState = -5;
											break;
										}
									}
									else if (cellKind[0][cellState[0][slot]] <
											cellKind[0][cellState[0][belowSlot]])
									{
										newState = -6;
										cellKind[0][cellState[0][slot]] = cellKind[0][cellState[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cellState[2][slot] = newState;
								changed = true;
							}
						}

						// -23 groups: they stop as -1 on the bottom or on resting, -4/-7 or
						// breaking groups. Over -13 or shaking groups they shake (-6).
						if (cellState[2][slot] == -23)
						{
							int newState = 0;

							for (int currentCell = cellState[0][slot]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -1;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex[0][currentCell] != cellIndex[0][belowCell]))
								{
									if ((cellState[2][belowSlot] != -2) && (cellState[2][belowSlot] != -6))
									{
										if (cellState[2][belowSlot] == -13)
										{
											newState = -6;
											cellKind[0][cellState[0][slot]] = state[73];
										}
										else
										{
											if ((cellState[2][belowSlot] == -1) || (cellState[2][belowSlot] == -5) ||
													(cellState[2][belowSlot] == -4) || (cellState[2][belowSlot] == -7) ||
													(cellState[2][belowSlot] == -10) || (cellState[2][belowSlot] == -20))
											{
												newState = -1;
												break;
											}

											if (cellState[2][belowSlot] == -3)
											{
												if (cellKind[0][cellState[0][belowSlot]] < state[73])
												{
												}
											}
											else if (cellState[2][belowSlot] == -23)
											{
											}
										}
									}
									else if (newState == 0)
									{
										newState = -6;
										cellKind[0][cellState[0][slot]] = cellKind[0][cellState[0][belowSlot]];
									}
									else if (cellKind[0][cellState[0][slot]] <
											cellKind[0][cellState[0][belowSlot]])
									{
										cellKind[0][cellState[0][slot]] = cellKind[0][cellState[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cellState[2][slot] = newState;
								changed = true;
							}
						}

						// -3 groups: they stop as -5 on the bottom or on -1, -5, -4 or -7 groups.
						// They become -6 over -13 or shaking groups, and -7 over a breaking group
						// when nothing else has decided.
						if (cellState[2][slot] == -3)
						{
							int newState = 0;

							for (int currentCell = cellState[0][slot]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -5;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex[0][currentCell] != cellIndex[0][belowCell]))
								{
									if ((cellState[2][belowSlot] != -2) && (cellState[2][belowSlot] != -6))
									{
										if (cellState[2][belowSlot] == -13)
										{
											newState = -6;
											cellKind[0][cellState[0][slot]] = state[73];
										}
										else
										{
											if ((cellState[2][belowSlot] == -1) || (cellState[2][belowSlot] == -5))
											{
												newState = -5;
												break;
											}

											if ((cellState[2][belowSlot] == -4) || (cellState[2][belowSlot] == -7))
											{
												newState = -5;
												break;
											}

											if ((cellState[2][belowSlot] != -10) && (cellState[2][belowSlot] != -20))
											{
												if (cellState[2][belowSlot] == -3)
												{
													if ((newState == 0) || (newState == -3))
													{
														if (cellKind[0][cellState[0][slot]] < cellKind[0][belowCell])
														{
														}
														if (cellKind[0][cellState[0][slot]] <
																cellKind[0][cellState[0][belowSlot]])
														{
														}
													}
												}
												else if (cellState[2][belowSlot] == -23)
												{
												}
											}
											else if (newState == 0)
											{
												newState = -7;
											}
										}
									}
									else if ((newState != 0) && (newState != -7))
									{
										if (cellKind[0][cellState[0][slot]] <
												cellKind[0][cellState[0][belowSlot]])
										{
											cellKind[0][cellState[0][slot]] = cellKind[0][cellState[0][belowSlot]];
										}
									}
									else
									{
										newState = -6;
										cellKind[0][cellState[0][slot]] = cellKind[0][cellState[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cellState[2][slot] = newState;
								changed = true;
							}
						}
					}
				}

				// write the settled states back into the cell flags
				for (int slot = rangeLow; slot <= rangeHigh; slot++)
				{
					// -5 and -7 groups lose their flags. -13 groups start shaking (0x80) now, with
					// their phase copied to every cell, and become -2. -6 groups shake from their
					// shared start tick. -23 groups start falling (0x40) now and become -3.
					if (cellState[2][slot] == -5)
					{
						for (int currentCell = cellState[0][slot]; currentCell != -1;
						     currentCell = cellIndex[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
						}
					}
					else if (cellState[2][slot] == -7)
					{
						for (int currentCell = cellState[0][slot]; currentCell != -1;
						     currentCell = cellIndex[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
						}
					}
					else if (cellState[2][slot] == -13)
					{
						// The phase is taken from the first cell, where the settle pass wrote it.
						int currentCell = cellState[0][slot];
						int rotation = cells[1][currentCell % 7][currentCell / 7] & 0x180;

						for (; currentCell != -1; currentCell = cellIndex[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
							cells[2][cellX][cellY] |= 0x80;
							cellKind[0][currentCell] = state[73];
							cells[1][cellX][cellY] = (cells[1][cellX][cellY] & ~0x180) | rotation;
						}
						cellState[2][slot] = -2;
					}
					else if (cellState[2][slot] == -6)
					{
						int shakeStart = cellKind[0][cellState[0][slot]];

						for (int currentCell = cellState[0][slot]; currentCell != -1;
						     currentCell = cellIndex[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
							cells[2][cellX][cellY] |= 0x80;
							cellKind[0][currentCell] = shakeStart;
						}
					}
					else if (cellState[2][slot] == -23)
					{
						for (int currentCell = cellState[0][slot]; currentCell != -1;
						     currentCell = cellIndex[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
							cells[2][cellX][cellY] |= 0x40;
							cellKind[0][currentCell] = state[73];
						}
						cellState[2][slot] = -3;
					}
				}

				// groups of four or more that came to rest break
				for (int slot = rangeLow; slot <= rangeHigh; slot++)
				{
					if ((cellState[2][slot] == -5) || (cellState[2][slot] == -6) || (cellState[2][slot] == -7))
					{
						int rowCount = 0;

						for (int currentCell = cellState[0][slot]; currentCell != -1;
						     currentCell = cellIndex[1][currentCell])
						{
							rowCount++;
						}

						// Fewer than four cells: -6 becomes -2, -7 becomes -4, and -5 becomes -1.
						// Four or more start a break as -20.
						if (rowCount < 4)
						{
							if (cellState[2][slot] == -6)
							{
								cellState[2][slot] = -2;
							}
							else if (cellState[2][slot] == -7)
							{
								cellState[2][slot] = -4;
							}
							else
							{
								cellState[2][slot] = -1;
							}
						}
						else
						{
							int rowFirstCell = slot;

							for (int currentCell = cellState[0][rowFirstCell]; currentCell != -1;
							     currentCell = cellIndex[1][currentCell])
							{
								int cellX = currentCell % 7;
								int cellY = currentCell / 7;
								cells[2][cellX][cellY] &= 0xf;
								cells[2][cellX][cellY] |= 0x20;
								cellKind[0][currentCell] = state[73];
							}

							cellState[2][rowFirstCell] = -20;
							if (minIndex > rowFirstCell)
								minIndex = rowFirstCell;
							if (maxIndex < rowFirstCell)
								maxIndex = rowFirstCell;

							audio.play(4, true);
						}
					}
				}
			}

			// start falling when there is nothing below the player
			if ((state[30] != 5) && (state[30] != 11) && (state[30] != 2))
			{
				int standCellX = state[22] / 27;
				int standCellY;

				if (state[23] < 0)
				{
					standCellY = state[23] / 27 - 1;
				}
				else
				{
					standCellY = state[23] / 27;
				}

				int belowX = standCellX;
				int belowY = standCellY + 1;

				// A cell below that is outside the grid, such as above row 0, also starts a fall.
				if ((0 <= belowX) && (belowX < 7) && (0 <= belowY) && (belowY < 100))
				{
					if (!isWalkable(belowX, belowY))
					{
						state[30] = 2;
						if ((state[31] != 6) && (state[31] != 7) && (state[31] != 1))
						{
							state[31] = 2;
							state[33] = -1;
						}
						state[32] = state[73];
					}
				}
				else
				{
					state[30] = 2;
					if ((state[31] != 6) && (state[31] != 7) && (state[31] != 1))
					{
						state[31] = 2;
					}
					state[32] = state[73];
				}
			}

			// The shot animation ends 4 ticks after it started, and the fire queue is cleared.
			if ((state[31] == 1) && ((state[73] - state[34]) / 1 >= 4))
			{
				state[31] = state[30];
				state[34] = -1;
				state[37] = 0;
			}

			// oxygen use
			if ((state[31] != 6) && (state[31] != 7) && (state[30] != 8) && (state[30] != 9) &&
					(state[54] > 0) && (state[63] > 0))
			{
				// Difference of rounded totals again. Rate 250 uses one point every 4 ticks; for
				// example, ticks 3 to 4 give 1 - 0.
				int oxygenUsed = state[73] * state[64] / 1000 - state[74] * state[64] / 1000;
				state[54] = state[54] - oxygenUsed;
				if (state[54] < 0)
				{
					state[54] = 0;
				}
				if (state[54] > 100)
				{
					state[54] = 100;
				}
			}

			if ((state[31] != 6) && (state[31] != 7) && (state[30] != 8) && (state[30] != 9))
			{
				// Oxygen at 0 starts animation 7, and state 7 too unless the player is falling.
				if (state[54] <= 0)
				{
					if (state[30] != 2)
					{
						state[30] = 7;
					}
					state[31] = 7;
					state[33] = state[73];
					audio.play(6, true);
				}
				else
				{
					// crushed by a block above
					int standCellX = state[22] / 27;
					int standCellY;

					if (state[23] < 0)
					{
						standCellY = state[23] / 27 - 1;
					}
					else
					{
						standCellY = state[23] / 27;
					}

					int aboveX = standCellX;
					int aboveY = standCellY - 1;

					if ((0 <= aboveX) && (aboveX < 7) && (0 <= aboveY) && (aboveY < 100))
					{
						int aboveCell = (aboveY * 7) + aboveX;

						if ((cells[1][aboveX][aboveY] != 0) && ((cells[1][aboveX][aboveY] & 0xf) != 7) &&
								((cells[2][aboveX][aboveY] & 0x40) != 0))
						{
							// Bottom edge of the falling block above, in units: its row's bottom
							// plus how far it has slid. The player is crushed when y is above that
							// edge.
							int blockBottomY = (aboveY + 1) * 27 + (state[73] - cellKind[0][aboveCell]) * state[20] / 10;

							if (state[23] < blockBottomY)
							{
								if (state[30] != 2)
								{
									state[30] = 6;
								}
								state[31] = 6;
								state[33] = state[73];
								audio.play(6, true);
							}
						}
						else if ((cells[1][aboveX][standCellY] != 0) && ((cells[1][aboveX][standCellY] & 0xf) != 7) &&
								(((cells[2][aboveX][standCellY] & 0xf0) == 0) || ((cells[2][aboveX][standCellY] & 0x20) != 0)))
						{
							// Also crushed when a live block occupies the player's own cell
							// without the 0x10, 0x40 or 0x80 flags, or while it breaks as a group
							// (0x20).
							if (state[30] != 2)
							{
								state[30] = 6;
							}
							state[31] = 6;
							state[33] = state[73];
							audio.play(6, true);
						}
					}
				}
			}

			for (int k = 0; k < 4; k++)
			{
				if (fallerTimes[k] != -1)
				{
				}
			}

			// The flash images show for 20 ticks.
			if ((state[40] != -1) && (state[73] - state[40] >= 20))
			{
				state[40] = -1;
			}

			if ((state[41] != -1) && (state[73] - state[41] >= 20))
			{
				state[41] = -1;
			}

			// Popups rise 5 units per tick elapsed since their last update. A popup not updated
			// for 30 ticks is freed.
			for (int k = 0; k < 8; k++)
			{
				if (effectTimes[k] != -1)
				{
					if (state[73] - effectTimes[k] >= 30)
					{
						effectTimes[k] = -1;
					}
					else
					{
						itemY[k] -= (state[73] - effectTimes[k]) * 5;
						effectTimes[k] = state[73];
					}
				}
			}

			// low oxygen warning
			if ((state[31] != 6) && (state[31] != 7) && (state[30] != 8) && (state[30] != 9) &&
					(state[54] < 30))
			{
				// Below 30 oxygen the warning level is half the oxygen, capped at 6, and
				// state[49] records when it began.
				state[50] = state[54] / 2;
				if (state[50] > 6)
				{
					state[50] = 6;
				}
				if (state[49] == -1)
				{
					state[49] = state[73];
				}
			}
			else
			{
				state[50] = -1;
				state[49] = -1;
			}

			// lose a life
			if ((state[30] == 8) && (state[73] - state[33] > 40))
			{
				// Lives fall below zero only after the last one is lost, which ends the game with
				// state[77] = 1. Otherwise the player respawns with full oxygen.
				state[56]--;
				ready = false;

				if (state[56] < 0)
				{
					state[77] = 1;
					finishRound();
				}
				else
				{
					if (state[12] == 6)
					{
						state[12] = 3;
						images[0] = loadImage(29 + state[12]);
					}
					state[54] = 100;
					state[30] = 9;
					state[31] = 9;
					state[33] = state[73];
					audio.play(9, true);
				}
			}

			// Respawn (state 9) lasts 10 ticks. The player then goes idle with oxygen use
			// restarted and key holds cleared.
			if ((state[30] == 9) && (state[73] - state[33] > 10))
			{
				state[30] = 0;
				state[31] = 0;
				state[33] = -1;
				state[63] = state[73];
				state[37] = 0;
				downLeftTime = -1L;
				leftReleaseTime = -1L;
				downRightTime = -1L;
				rightReleaseTime = -1L;
			}

			// At row 30 (810 units) the view no longer reaches above row 0, so the old floor can
			// be replaced.
			if ((state[23] > 810) && (state[16] == 3))
			{
				stageBottomRows();
			}

			// reached the bottom of the map: shift everything up
			if (state[23] >= 2511)
			{
				// 2511 is row 93 (93 * 27), the top of the kind-8 floor. The level counter
				// advances. Past the limit, a different sound plays, oxygen use stops, and the
				// clear banner image is loaded.
				state[58]++;

				if ((state[66] > 0) && (state[58] > state[66]))
				{
					state[63] = -1;
					audio.play(14, true);
					images[9] = loadImage(28);
				}
				else
				{
					audio.play(1, true);
				}

				// Cells in rows 88 to 92 of the old map are flagged 0x10 with the current tick,
				// and their groups are set to -20.
				for (int scanY = 88; scanY < 93; scanY++)
				{
					for (int scanX = 0; scanX < 7; scanX++)
					{
						if ((cells[1][scanX][scanY] != 0) && ((cells[1][scanX][scanY] & 0xf) != 7))
						{
							int cellIndex = (scanY * 7) + scanX;
							cells[2][scanX][scanY] &= 0xf;
							cells[2][scanX][scanY] |= 0x10;
							cellKind[0][cellIndex] = state[73];
							int slotIndex = this.cellIndex[0][cellIndex];
							cellState[2][slotIndex] = -20;
							if (minIndex > slotIndex)
								minIndex = slotIndex;
							if (maxIndex < slotIndex)
								maxIndex = slotIndex;
						}
					}
				}

				System.gc();
				setupStage();
				System.gc();
				resetState();
				System.gc();
				setBottomOwners();
				System.gc();
				// Shifts the player up by a whole map (100 rows of 27). From row 93 the player
				// lands at about -189, above row 0, where renderFrame shows rows 93 to 99 of the
				// old map.
				state[23] -= 2700;
				dirty = true;
			}

			// Once the player's bottom reaches the new map's top, the level parameters are loaded
			// and the middle band is copied.
			if (state[23] + 13 >= 0)
			{
				if (dirty)
				{
					updateScore();
					updateLevel();
				}

				if (state[16] == 2)
				{
					stageMiddleRows();
				}
			}

			// 243 is 9 rows down (9 * 27). The level ends once the counter in state[58] has
			// passed a positive limit in state[66].
			if ((state[23] + 13 >= 243) && (state[66] > 0) && (state[58] > state[66]))
			{
				audio.play(15, true);
				state[30] = 0;
				state[31] = 0;
				state[33] = -1;
				updateScore();
				awardBonus();
				flashStart = state[72];
				state[77] = 2;
				finishRound();
			}

			updateScore();
		}

        /**
         * Ends a round as game over (state[77] 1) or clear (2). A clear pays 30000 per life plus
         * one, and 50000 when every kind-7 cell was collected. Modes 0 and 1 add a time bonus, and
         * the flag with extra points when no life was lost or the score is high enough. Records
         * the end tick and shows screen 21. Does nothing during the intro.
         */
        public void finishRound() {
            if (this.state[75] == 110) {
                return;
            }
            setCommands(null, null);
            if (this.state[77] == 2) {
                // Lives count the spares, so 2 spares pay 90000.
                this.state[57] += (this.state[56] + 1) * 30000;
                if (this.state[61] >= this.state[60]) {
                    this.state[57] += 50000;
                }
                switch (this.state[65]) {
                    case 0:
                        {
                            // 10 points per tick under 3000. Example: a clear after 1000 ticks
                            // gives 2000 * 10 = 20000.
                            int bonusSpeed = 3000 - (this.flashStart - this.hudTimer);
                            if (bonusSpeed > 0) {
                                this.state[57] += bonusSpeed * 10 / 10 * 10;
                            }
                            if (!this.ready && this.state[57] < 400000) {
                                break;
                            }
                            this.state[62] = 1;
                            this.state[57] += 50000;
                            break;
                        }
                    case 1:
                        {
                            // Mode 1 allows 6000 ticks at 50 points each.
                            int bonusSpeed2 = 6000 - (this.flashStart - this.hudTimer);
                            if (bonusSpeed2 > 0) {
                                this.state[57] += bonusSpeed2 * 10 / 10 * 50;
                            }
                            if (!this.ready && this.state[57] < 700000) {
                                break;
                            }
                            this.state[62] = 1;
                            this.state[57] += 300000;
                            break;
                        }
                    default:
                        break;
                }
            }
            this.state[38] = this.state[73];
            this.state[75] = 21;
        }

        /**
         * Returns 1 once the end screen has shown long enough, counted from state[38]: 30 ticks
         * after game over and 90 after a clear. Returns 0 otherwise.
         */
        public int isTimedOut() {
            int i = 0;
            switch (this.state[77]) {
                case 1:
                    if (this.state[73] - this.state[38] > 180 / 6) {
                        i = 1;
                        break;
                    }
                    break;
                case 2:
                    if (this.state[73] - this.state[38] > 540 / 6) {
                        i = 1;
                        break;
                    }
                    break;
                default:
                    i = 0;
                    break;
            }
            return i;
        }

        /**
         * Frees everything applyDifficulty and generateLevel loaded. Screens 51 and 52, which
         * leave play, call it.
         */
        public void releaseLevelImages() {
            this.images[8] = null;
            this.images[2] = null;
            this.images[1] = null;
            this.images[0] = null;
            this.images[9] = null;
            this.tileImages[0][0] = null;
            this.tileImages[0][1] = null;
            this.tileImages[0][2] = null;
            this.tileImages[0][3] = null;
            this.tileImages[1][0] = null;
            this.tileImages[1][1] = null;
            this.tileImages[1][2] = null;
            this.tileImages[1][3] = null;
            this.tileImages[1][4] = null;
            System.gc();
        }

        /**
         * Acts only during play. Opens the option menu (screen 16) on row 0, pauses audio and
         * offers resume. Reached from pauseApp, hideNotify and the pause command.
         */
        public void pauseGame() {
            if (this.state[75] == 15) {
                this.state[STATE_MENU_ROW] = 0;
                this.state[75] = 16;
                this.audio.pause();
                setCommands(this.resumeCommand, null);
            }
        }

        public void hideNotify() {
            pauseGame();
        }

        public void showNotify() {
            repaint();
        }

        /**
         * Enters the results screen. Records the round in the score table, loads the result images
         * and digit strips, and plays sound 11.
         */
        public void loadResultImages() {
            updateScore();
            // The table is saved only when the entry places.
            insertGridEntry(this.state[65], this.state[53], this.state[57], this.state[62]);
            this.images[12] = loadImage(27);
            this.images[IMG_TITLE] = loadImage(39);
            if (this.state[65] == 0) {
                this.images[13] = loadImage(7);
            } else if (this.state[65] == 1) {
                this.images[13] = loadImage(8);
            }
            this.images[15] = loadImage(2);
            if (this.images[15] != null) {
                this.state[8] = this.images[15].getWidth() / 10;
                this.state[9] = this.images[15].getHeight();
            }
            this.images[16] = loadImage(3);
            if (this.images[16] != null) {
                this.state[10] = this.images[16].getWidth() / 10;
                this.state[11] = this.images[16].getHeight();
            }
            // Mode 2 never loads images[17], and paintResults skips drawing it when null.
            if (this.state[65] != 2) {
                this.images[17] = loadImage(25);
            }
            setCommands(this.backCommand, null);
            this.audio.play(11, true);
        }

        public void unloadResultImages() {
            this.images[12] = null;
            this.images[13] = null;
            this.images[IMG_TITLE] = null;
            this.images[15] = null;
            this.images[16] = null;
            this.images[17] = null;
            audio.stop(11);
            System.gc();
        }

        /**
         * Draws the result screen: backgrounds, the mode name over a base strip, the depth count
         * and score, a blinking depth marker in modes 0 and 1, and the flag mark.
         */
        public void paintResults(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            if (this.images[12] != null) {
                g.drawImage(this.images[12], this.state[0], this.state[1], Graphics.TOP | Graphics.LEFT);
            }
            if (this.images[13] != null) {
                g.drawImage(this.images[13], this.state[0], this.state[1], Graphics.TOP | Graphics.LEFT);
            }
            // The mode-name strip is right-aligned in the play area.
            int progX = this.state[0] + (176 - this.images[IMG_TITLE].getWidth());
            int progY = this.state[1] + 17;
            drawRegionAt(g, this.images[IMG_TITLE], progX, progY, 0, 4 * MAP_CELL_SIZE, MAP_CELL_SIZE * 6, MAP_CELL_SIZE);
            drawRegionAt(g, this.images[IMG_TITLE], progX, progY, 0, MAP_CELL_SIZE * this.state[65], MAP_CELL_SIZE * 6, MAP_CELL_SIZE);
            drawNumber(this.state[53], 5, g, this.images[15], 156, 60, this.state[8], this.state[9], 0);
            drawNumber(this.state[57], 8, g, this.images[16], 156, 116, this.state[10], this.state[11], 0);
            if (this.state[65] != 2) {
                if ((this.state[73] / 5) % 2 == 0) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                // The star marks the depth on a scale: y is 12 + depth * 120 / (limit * 100), plus
                // half a line. Only modes 0 and 1 have a limit to divide by. Example: limit 5 and
                // depth 250 give 12 + 60.
                g.drawString("*", this.state[0] + 34, this.state[1] + (((this.state[53] * 24) * 5) / (this.state[66] * 100)) + 12 + (this.fontHeight / 2), Graphics.LEFT | Graphics.BOTTOM);
            }
            if (this.state[62] == 1 && this.images[17] != null) {
                int markX = this.state[0] + 107;
                int markY = this.state[1] + 152;
                g.drawImage(this.images[17], markX, markY, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Loads the score-table background, the mode-name strip and the two digit strips, storing
         * their glyph sizes in state[8] to state[11].
         */
        public void loadScoreTableImages() {
            this.images[18] = loadImage(26);
            this.images[IMG_TITLE] = loadImage(39);
            this.images[15] = loadImage(2);
            if (this.images[15] != null) {
                this.state[8] = this.images[15].getWidth() / 10;
                this.state[9] = this.images[15].getHeight();
            }
            this.images[16] = loadImage(3);
            if (this.images[16] != null) {
                this.state[10] = this.images[16].getWidth() / 10;
                this.state[11] = this.images[16].getHeight();
            }
            this.images[17] = loadImage(25);
        }

        public void unloadScoreTableImages() {
            this.images[18] = null;
            this.images[IMG_TITLE] = null;
            this.images[15] = null;
            this.images[16] = null;
            this.images[17] = null;
        }

        /**
         * Draws one mode's page of the score table, chosen by state[67].
         */
        public void paintScoreTable(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            g.drawImage(this.images[18], this.state[0], this.state[1], Graphics.TOP | Graphics.LEFT);
            // The mode-name strip is 16 pixels left of right-aligned, with blinking arrows 12
            // pixels out on each side.
            int right = this.state[0] + (176 - this.images[IMG_TITLE].getWidth()) - 16;
            int bottom = this.state[1] + 18;
            drawRegionAt(g, this.images[IMG_TITLE], right, bottom, 0, 4 * MAP_CELL_SIZE, MAP_CELL_SIZE * 6, MAP_CELL_SIZE);
            drawRegionAt(g, this.images[IMG_TITLE], right, bottom, 0, MAP_CELL_SIZE * this.state[67], MAP_CELL_SIZE * 6, MAP_CELL_SIZE);
            g.setColor(16776960);
            int caretWidth = 12;
            int caretGap = 12;
            int caretX = right - 12;
            int caretY = bottom + 10;
            // The two arrows blink alternately
            if ((this.state[73] / 5) % 2 == 1) {
                drawTriangle(g, caretX, caretY, 6, -4);
            }
            int caretX2 = caretX + caretWidth + 120 + caretGap;
            if ((this.state[73] / 5) % 2 == 0) {
                drawTriangle(g, caretX2, caretY, -6, 4);
            }
            // Three ranks per mode page, 40 pixels apart: the depth count (5 digits), the score (8
            // digits), and the mark when the flag field is 1.
            for (int i = 0; i < 3; i++) {
                drawNumber(owner.grid[this.state[67]][i][0], 5, g, this.images[15], 144, 41 + (i * 40), this.state[8], this.state[9], 0);
                drawNumber(owner.grid[this.state[67]][i][1], 8, g, this.images[16], 144, 64 + (i * 40), this.state[10], this.state[11], 0);
                if (owner.grid[this.state[67]][i][2] == 1) {
                    int markX = this.state[0] + 34;
                    int markY = this.state[1] + 41 + (i * 40);
                    g.drawImage(this.images[17], markX, markY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        public void run() {
            // Waits until the reported size differs from the stored one
            while (getHeight() == this.canvasHeight && getWidth() == this.canvasWidth) {
            }
            this.canvasWidth = getWidth();
            this.canvasHeight = getHeight();
            sizeChanged(this.canvasWidth, this.canvasHeight);
            // Reserves one font line plus one pixel at the bottom for the soft keys, then centres
            // the 176x176 play area. Example: a 240x320 screen with a 15-pixel font gives
            // canvasHeight 304, state[0] 32 and state[1] 64.
            this.canvasHeight -= this.fontHeight + 1;
            this.state[0] = (this.canvasWidth - 176) / 2;
            this.state[1] = (this.canvasHeight - 176) / 2;
            try {
                while (true) {
                    // Presses gathered by keyPressed since the last frame become this frame's
                    // input in state[69]. Releases are kept in releases before both latches are
                    // cleared, so every key event is seen in exactly one frame.
                    int releases;
                    synchronized (this) {
                        this.state[69] = this.state[71];
                        releases = this.state[70];
                        this.state[71] = 0;
                        this.state[70] = 0;
                    }
                    // While hidden, the frame's input is dropped and nothing advances.
                    if (!isShown()) {
                        Thread.yield();
                        continue;
                    }
                    // Tick counters stop on screens 16 to 20 (pause, help and prompts), so game
                    // timers freeze there.
                    if (this.state[75] < 16 || this.state[75] > 20) {
                        this.state[74] = this.state[73];
                        this.state[73] = this.state[73] + 1;
                        this.state[72] = this.state[73];
                    }
                    // state[75] holds the current screen of the state machine
                    switch (this.state[75]) {
                        // Screen 0 loads the save record and chooses a language. When none is
                        // settled it opens the language menu (screen 4).
                        case 0:
                            {
                                loadRecord();
                                String language = resolveLanguage();
                                if (language == null) {
                                    this.state[75] = 4;
                                    break;
                                }
                                this.resources = new TextResources(language);
                                this.state[75] = 5;
                                break;
                            }
                        // Language menu: up and down move with wrap-around. Fire loads the choice
                        // and stores its row in save byte 1. Key values are compared exactly, so
                        // combined keys are ignored.
                        case 4:
                            switch (this.state[69]) {
                                case 2:
                                    if (--this.state[STATE_MENU_ROW] < 0) {
                                        this.state[STATE_MENU_ROW] = owner.labels[LABEL_MAIN_MENU].length - 1;
                                    }
                                    break;
                                case 64:
                                    if (++this.state[STATE_MENU_ROW] >= owner.labels[LABEL_MAIN_MENU].length) {
                                        this.state[STATE_MENU_ROW] = 0;
                                    }
                                    break;
                                case 256:
                                    this.resources = new TextResources(this.languageCodes[this.state[STATE_MENU_ROW]]);
                                    owner.buffer[1] = (byte) this.state[STATE_MENU_ROW];
                                    saveRecord();
                                    this.state[STATE_MENU_ROW] = 0;
                                    this.languageCodes = null;
                                    this.state[75] = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Screens 5 to 8 fall through: load resources and run the intro, show the
                        // splash until fire or 20 ticks, load the title images, then start sound
                        // 12.
                        case 5:
                            initResources();
                            runIntro();
                            this.state[75] = 6;
                            this.state[72] = 0;
                            this.state[73] = 0;
                            this.state[74] = 0;
                        case 6:
                            // state[72] was reset to 0 in screen 5, so this counts frames since
                            // the splash appeared.
                            if ((this.state[69] & 0x100) == 0 && this.state[72] < 20) {
                                break;
                            }
                            this.state[75] = 7;
                        case 7:
                            this.state[75] = 8;
                            loadTitleImages();
                        case 8:
                            this.audio.play(12, true);
                            setCommands(this.exitCommand, this.helpCommand);
                            this.state[75] = 9;
                            break;
                        // Title (screen 9): fire starts the chosen mode through screen 50, or
                        // opens the score table on mode row 3. Up and down change the mode row (0
                        // to 3, wrapping). Left and right change the character (0 to 5) except on
                        // row 3.
                        case 9:
                            if ((this.state[69] & 0x100) != 0) {
                                switch (this.state[65]) {
                                    case 0:
                                        owner.menuTitles[TITLE_OPTION_MENU][0] = this.resources.firstModeName;
                                        this.state[75] = 50;
                                        break;
                                    case 1:
                                        owner.menuTitles[TITLE_OPTION_MENU][0] = this.resources.secondModeName;
                                        this.state[75] = 50;
                                        break;
                                    case 2:
                                        owner.menuTitles[TITLE_OPTION_MENU][0] = this.resources.thirdModeName;
                                        this.state[75] = 50;
                                        break;
                                    case 3:
                                        this.audio.stopAll();
                                        this.state[75] = 30;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (this.state[69]) {
                                    case 2:
                                        this.state[65]--;
                                        if (this.state[65] < 0) {
                                            this.state[65] = 3;
                                        }
                                        break;
                                    case 4:
                                        if (this.state[65] == 3) {
                                            break;
                                        }
                                        if (--this.state[12] < 0) {
                                            this.state[12] = 5;
                                        }
                                        this.images[0] = loadImage(29 + this.state[12]);
                                        break;
                                    case 32:
                                        if (this.state[65] == 3) {
                                            break;
                                        }
                                        if (++this.state[12] >= 6) {
                                            this.state[12] = 0;
                                        }
                                        this.images[0] = loadImage(29 + this.state[12]);
                                        break;
                                    case 64:
                                        this.state[65]++;
                                        if (this.state[65] > 3) {
                                            this.state[65] = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Help menu (screen 10): rows 0 to 3 open a help page at the top, and row
                        // 4 opens the quit prompt.
                        case 10:
                            if ((this.state[69] & 0x100) != 0) {
                                // state[76] records which menu opened the help page, so helpBackCommand
                                // can return there.
                                this.state[76] = 10;
                                switch (this.state[STATE_MENU_ROW]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        driller.setScrollSpeed(owner, driller.setScrollPos(owner, 0));
                                        setCommands(this.helpBackCommand, null);
                                        this.state[75] = 20;
                                        break;
                                    case 4:
                                        this.state[STATE_MENU_ROW] = 0;
                                        setCommands(null, null);
                                        this.state[75] = 17;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.state[69] == 2) {
                                if (--this.state[STATE_MENU_ROW] < 0) {
                                    this.state[STATE_MENU_ROW] = owner.labels[LABEL_MAIN_MENU].length - 1;
                                }
                            } else if (this.state[69] == 64 && ++this.state[STATE_MENU_ROW] >= owner.labels[LABEL_MAIN_MENU].length) {
                                this.state[STATE_MENU_ROW] = 0;
                            }
                            break;
                        // Screens 11 to 14 fall through to start a game: rules, reset, level
                        // parameters, player start. The restart prompt re-enters at 12.
                        case 11:
                            applyDifficulty();
                            this.state[75] = 12;
                        case 12:
                            resetGame();
                            this.state[75] = 13;
                        case 13:
                            updateLevel();
                            this.state[75] = 14;
                        case 14:
                            startGame();
                            this.state[75] = 15;
                            break;
                        case 15:
                            update();
                            break;
                        // Option menu while paused (screen 16): rows 0 to 3 open help, row 4 the
                        // restart prompt, and row 5 the back-to-title prompt.
                        case 16:
                            if ((this.state[69] & 0x100) != 0) {
                                this.state[76] = 16;
                                switch (this.state[STATE_MENU_ROW]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        driller.setScrollSpeed(owner, driller.setScrollPos(owner, 0));
                                        setCommands(this.helpBackCommand, null);
                                        this.state[75] = 20;
                                        break;
                                    case 4:
                                        this.state[STATE_MENU_ROW] = 0;
                                        setCommands(null, null);
                                        this.state[75] = 18;
                                        break;
                                    case 5:
                                        this.state[STATE_MENU_ROW] = 0;
                                        setCommands(null, null);
                                        this.state[75] = 19;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.state[69] == 2) {
                                if (--this.state[STATE_MENU_ROW] < 0) {
                                    this.state[STATE_MENU_ROW] = owner.labels[LABEL_OPTION_MENU].length - 1;
                                }
                            } else if (this.state[69] == 64 && ++this.state[STATE_MENU_ROW] >= owner.labels[LABEL_OPTION_MENU].length) {
                                this.state[STATE_MENU_ROW] = 0;
                            }
                            break;
                        // Yes/no prompts: row 0 is yes. Up or down flips the row with XOR 1.
                        case 17:
                            if ((this.state[69] & 0x100) != 0) {
                                if (this.state[STATE_MENU_ROW] == 0) {
                                    owner.notifyDestroyed();
                                } else {
                                    this.state[STATE_MENU_ROW] = 0;
                                    setCommands(this.helpBackCommand, null);
                                    this.state[75] = 10;
                                }
                            } else if (this.state[69] == 2 || this.state[69] == 64) {
                                this.state[STATE_MENU_ROW] ^= 1;
                            }
                            break;
                        // Yes restarts from level 1 through screen 12. No returns to the paused
                        // menu.
                        case 18:
                            if ((this.state[69] & 0x100) != 0) {
                                if (this.state[STATE_MENU_ROW] == 0) {
                                    this.audio.resume();
                                    this.audio.stopAll();
                                    this.state[58] = 0;
                                    this.state[75] = 12;
                                } else {
                                    this.state[STATE_MENU_ROW] = 0;
                                    setCommands(this.resumeCommand, null);
                                    this.state[75] = 16;
                                }
                            } else if (this.state[69] == 2 || this.state[69] == 64) {
                                this.state[STATE_MENU_ROW] ^= 1;
                            }
                            break;
                        // Yes leaves through screen 51, which frees the level images and returns
                        // to the title.
                        case 19:
                            if ((this.state[69] & 0x100) != 0) {
                                if (this.state[STATE_MENU_ROW] == 0) {
                                    this.audio.resume();
                                    this.audio.stopAll();
                                    this.state[75] = 51;
                                } else {
                                    this.state[STATE_MENU_ROW] = 0;
                                    setCommands(this.resumeCommand, null);
                                    this.state[75] = 16;
                                }
                            } else if (this.state[69] == 2 || this.state[69] == 64) {
                                this.state[STATE_MENU_ROW] ^= 1;
                            }
                            break;
                        // Help page: up or down sets a speed of a twentieth of the screen height
                        // per frame. Releasing either key stops it, and the position is clamped
                        // between 0 and the end of the text.
                        case 20:
                            if (this.state[69] != 0) {
                                if ((this.state[69] & 2) != 0) {
                                    if (driller.getScrollPos(owner) > 0) {
                                        driller.setScrollSpeed(owner, -this.canvasHeight / 10 / 2);
                                    }
                                } else if ((this.state[69] & 0x40) != 0
                                        && driller.getScrollPos(owner) < (this.resources.scrollLines[this.state[STATE_MENU_ROW]].length + 1) * this.fontHeight - this.canvasHeight) {
                                    driller.setScrollSpeed(owner, this.canvasHeight / 10 / 2);
                                }
                            }
                            // releases holds this frame's key releases; 0x42 is up plus down.
                            if ((releases & 0x42) != 0) {
                                driller.setScrollSpeed(owner, 0);
                            }
                            if (driller.getScrollSpeed(owner) != 0) {
                                driller.addScrollPos(owner, driller.getScrollSpeed(owner));
                                if (driller.getScrollPos(owner) <= 0) {
                                    driller.setScrollSpeed(owner, 0);
                                    driller.setScrollPos(owner, 0);
                                    break;
                                }
                                if (driller.getScrollPos(owner) >= (this.resources.scrollLines[this.state[STATE_MENU_ROW]].length + 1) * this.fontHeight - this.canvasHeight) {
                                    driller.setScrollSpeed(owner, 0);
                                    driller.setScrollPos(owner, (this.resources.scrollLines[this.state[STATE_MENU_ROW]].length + 1) * this.fontHeight - this.canvasHeight);
                                }
                            }
                            break;
                        // Screen 21 waits for isTimedOut. Screen 52 then frees the level images,
                        // and screens 22 and 23 load the results.
                        case 21:
                            if (isTimedOut() > 0) {
                                this.state[75] = 52;
                            }
                            break;
                        case 22:
                            this.state[75] = 23;
                        case 23:
                            loadResultImages();
                            this.state[75] = 24;
                        case 24:
                            if ((this.state[69] & 0x100) != 0) {
                                this.state[75] = 53;
                            }
                            break;
                        // Score table: fire or back returns to the title. Left or up and right or
                        // down page through the three modes.
                        case 30:
                            loadScoreTableImages();
                            setCommands(this.backCommand, null);
                            this.state[75] = 31;
                        case 31:
                            if ((this.state[69] & 0x100) != 0) {
                                this.state[75] = 8;
                            } else if (this.state[69] == 2 || this.state[69] == 4) {
                                this.state[67]--;
                                if (this.state[67] < 0) {
                                    this.state[67] = 2;
                                }
                            } else if (this.state[69] == 32 || this.state[69] == 64) {
                                this.state[67]++;
                                if (this.state[67] > 2) {
                                    this.state[67] = 0;
                                }
                            }
                            break;
                        // Screens 50 to 53 free one image set and move to the next screen, taking
                        // one frame each.
                        case 50:
                            this.state[75] = 11;
                            releaseTitleImages();
                            unloadScoreTableImages();
                            System.gc();
                            break;
                        case 51:
                            this.state[75] = 7;
                            releaseLevelImages();
                            break;
                        case 52:
                            this.state[75] = 22;
                            releaseLevelImages();
                            break;
                        case 53:
                            this.state[75] = 7;
                            unloadResultImages();
                            break;
                        // Any other value restarts at screen 0.
                        default:
                            this.state[75] = 0;
                            break;
                    }
                    // t is taken before serviceRepaints, so painting counts toward the 100 ms
                    // frame.
                    repaint();
                    long t = System.currentTimeMillis();
                    serviceRepaints();
                    // Keeps each frame at least 100 ms long, restarting if the clock goes back
                    while (System.currentTimeMillis() < t + 100L) {
                        if (System.currentTimeMillis() < t) {
                            t = System.currentTimeMillis();
                        }
                        Thread.yield();
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }

        /**
         * Sets the left and right soft keys. Passing null clears that side.
         */
        private void setCommands(Command left, Command right) {
            // addCommand and removeCommand are overridden to do nothing. The commands exist only
            // in these fields and are drawn by paintSoftKeys.
            removeCommand(this.leftCommand);
            removeCommand(this.rightCommand);
            this.rightCommand = null;
            this.leftCommand = null;
            if (left != null) {
                addCommand(left);
                this.leftCommand = left;
            }
            if (right != null) {
                addCommand(right);
                this.rightCommand = right;
            }
        }

        /**
         * Handles soft-key commands coming from keyPressed. Exit before the title (screen under 7)
         * quits at once, and later opens the quit prompt. Resume clears queued input and returns
         * to play. Help opens the help menu. Back leaves the results or the score table.
         */
        public synchronized void onCommand(Command c, Displayable d) {
            if (c == this.exitCommand) {
                if (this.audio != null) {
                    this.audio.stopAll();
                }
                if (this.state[75] < 7) {
                    this.owner.notifyDestroyed();
                } else {
                    this.state[STATE_MENU_ROW] = 0;
                    setCommands(null, null);
                    this.state[75] = 17;
                }
            } else if (c == this.pauseCommand) {
                pauseGame();
            } else if (c == this.resumeCommand) {
                this.state[37] = 0;
                this.downLeftTime = -1L;
                this.leftReleaseTime = -1L;
                this.downRightTime = -1L;
                this.rightReleaseTime = -1L;
                this.state[75] = 15;
                this.audio.resume();
                setCommands(this.pauseCommand, null);
            } else if (c == this.helpCommand) {
                this.audio.stopAll();
                this.state[STATE_MENU_ROW] = 0;
                setCommands(this.helpBackCommand, null);
                this.state[75] = 10;
            } else if (c == this.helpBackCommand) {
                // From the help menu, help-back returns to the title. From a help page it returns
                // to the menu recorded in state[76], restoring that menu's command.
                if (this.state[75] == 10) {
                    this.state[75] = 8;
                } else {
                    if (this.state[76] == 16) {
                        setCommands(this.resumeCommand, null);
                    } else {
                        setCommands(this.helpBackCommand, null);
                    }
                    this.state[75] = this.state[76];
                }
            } else if (c == this.backCommand) {
                if (this.state[75] == 24) {
                    this.state[75] = 53;
                } else if (this.state[75] == 31) {
                    this.state[75] = 8;
                }
            }
        }

        /**
         * Key codes -6 and -7 fire the left and right soft commands. '*' toggles sound on the
         * title, play, end and results screens and saves the change. Keys 0/5, 2, 4, 6 and 8 map
         * to fire, up, left, right and down; other keys use getGameAction.
         */
        public synchronized void keyPressed(int keyCode) {
            if (keyCode == -6 && this.leftCommand != null) {
                onCommand(this.leftCommand, null);
                return;
            }
            if (keyCode == -7 && this.rightCommand != null) {
                onCommand(this.rightCommand, null);
                return;
            }
            int action;
            switch (keyCode) {
                case KEY_STAR:
                    // '*' toggles the sound on the screens that allow it
                    switch (this.state[75]) {
                        case 9:
                        case 15:
                        case 21:
                        case 24:
                            owner.buffer[0] ^= 1;
                            this.audio.setEnabled(owner.buffer[0] == 0, null);
                            saveRecord();
                            break;
                        default:
                            break;
                    }
                    return;
                case KEY_NUM0:
                case KEY_NUM5:
                    action = FIRE;
                    break;
                case KEY_NUM2:
                    action = UP;
                    break;
                case KEY_NUM4:
                    action = LEFT;
                    break;
                case KEY_NUM6:
                    action = RIGHT;
                    break;
                case KEY_NUM8:
                    action = DOWN;
                    break;
                default:
                    action = getGameAction(keyCode);
                    break;
            }
            // During play, fire presses queue in state[37] and any other key resets the queue.
            // Left and right press times drive the tap-or-hold logic in update.
            if (this.state[75] == 15) {
                if (action == FIRE) {
                    this.state[37]++;
                } else {
                    this.state[37] = 0;
                }
                if (action == LEFT) {
                    this.downLeftTime = System.currentTimeMillis();
                    this.leftReleaseTime = -1L;
                } else if (action == RIGHT) {
                    this.downRightTime = System.currentTimeMillis();
                    this.rightReleaseTime = -1L;
                }
            }
            if (action != 0) {
                // Each press replaces the direction bit in state[71] but keeps a pending fire bit
                // (256), so only the last direction in a frame survives. Example: fire then left
                // gives 256 | 4.
                this.state[71] = (this.state[71] & 256) | (1 << action);
            }
        }

        /**
         * Releases are ORed into state[70], which run passes to the help page to stop scrolling.
         */
        public synchronized void keyReleased(int keyCode) {
            int action;
            switch (keyCode) {
                case KEY_NUM2:
                    action = UP;
                    break;
                case KEY_NUM4:
                    action = LEFT;
                    break;
                case KEY_NUM6:
                    action = RIGHT;
                    break;
                case KEY_NUM8:
                    action = DOWN;
                    break;
                default:
                    action = getGameAction(keyCode);
                    break;
            }
            if (this.state[75] == 15) {
                if (action == LEFT) {
                    // -2 means the hold already became a walk, so the release only clears the
                    // hold.
                    if (this.leftReleaseTime == -2) {
                        this.downLeftTime = -1L;
                        this.leftReleaseTime = -1L;
                    } else {
                        this.leftReleaseTime = System.currentTimeMillis();
                    }
                } else if (action == RIGHT) {
                    if (this.rightReleaseTime == -2) {
                        this.downRightTime = -1L;
                        this.rightReleaseTime = -1L;
                    } else {
                        this.rightReleaseTime = System.currentTimeMillis();
                    }
                }
            }
            this.state[70] |= 1 << action;
        }

        public void addCommand(Command c) {
        }

        public void removeCommand(Command c) {
        }

        /**
         * Fills the strip below canvasHeight in grey and writes the left and right command labels.
         * paint calls it last, leaving the clip on that strip.
         */
        private void paintSoftKeys(Graphics g) {
            g.setColor(8947848);
            g.setClip(0, this.canvasHeight, this.canvasWidth, this.fontHeight + 1);
            g.fillRect(0, this.canvasHeight, this.canvasWidth, this.fontHeight + 1);
            if (this.leftCommand != null || this.rightCommand != null) {
                int labelY = this.canvasHeight + 1;
                g.setColor(0);
                if (this.leftCommand != null) {
                    g.drawString(this.leftCommand.getLabel(), 1, labelY, Graphics.LEFT | Graphics.TOP);
                }
                if (this.rightCommand != null) {
                    g.drawString(this.rightCommand.getLabel(), this.canvasWidth - 1, labelY, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }

        // Draws a filled right triangle with its outline; the sign of x2 * y2 picks the third corner.
        private void drawTriangle(Graphics gfx, int x, int y, int x2, int y2) {
            int dx = x + x2;
            int dy = y + y2;
            int xt, yt;
            // Example: (6, -3) gives corners (x, y), (x + 6, y - 3) and (x + 6, y + 3), a triangle
            // pointing left with its tip at (x, y). (3, 6) points up.
            if (x2 * y2 > 0) {
                xt = x - x2;
                yt = dy;
            }
            else {
                xt = dx;
                yt = y - y2;
            }
            gfx.fillTriangle(x, y, dx, dy, xt, yt);
            gfx.drawLine(x, y, dx, dy);
            gfx.drawLine(x, y, xt, yt);
            gfx.drawLine(dx, dy, xt, yt);
        }

        /**
         * A cell can be stood on when it is live, not kind 7, and not flagged 0x10. A cell flagged
         * on this very tick also counts, for every character but 4.
         */
        private final boolean isWalkable(int x, int y) {
            return this.cells[1][x][y] != 0 &&
                    (this.cells[1][x][y] & 0xf) != 7 &&
                    ((this.cells[2][x][y] & 0x10) == 0 ||
                            (state[12] != 4
                            && (state[73] - this.cellKind[0][y * 7 + x]) < 1));

        }

        /**
         * Same as isWalkable, except that a cell breaking as a group (0x20) does not count as
         * solid.
         */
        private final boolean isClear(int x, int y) {
            return this.cells[1][x][y] != 0 &&
                    (this.cells[1][x][y] & 0xf) != 7 &&
                    (this.cells[2][x][y] & 0x20) == 0 &&
                    ((this.cells[2][x][y] & 0x10) == 0 ||
                            (state[12] != 4
                            && (state[73] - this.cellKind[0][y * 7 + x]) < 1));

        }

        /**
         * Converts unit coordinates to pixels by 20/27 and adds a pixel offset. For example, 54
         * units become 40 pixels.
         */
        private final void drawScaledRegion(Graphics graphics, Image image, int cellX,
                        int cellY, int destX, int destY, int srcX, int srcY, int srcW, int srcH) {

            drawRegionAt(graphics, image, cellX * MAP_CELL_SIZE / 27 + destX, cellY * MAP_CELL_SIZE / 27 + destY,
                            srcX, srcY, srcW, srcH);
        }

        private final void drawRegionAt(Graphics graphics, Image image, int x, int y,
                        int srcX, int srcY, int srcW, int srcH) {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, Sprite.TRANS_NONE,
                            x, y, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Like drawScaledRegion, but the region can be drawn mirrored, which the player's
         * right-facing frames use.
         */
        private final void drawMirroredRegion(Graphics graphics, Image image,
                        boolean right, int cellX, int cellY, int destX, int destY,
                        int srcX, int srcY, int srcW, int srcH) {
            // true flips the region horizontally.
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, right ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                        cellX * MAP_CELL_SIZE / 27 + destX, cellY * MAP_CELL_SIZE / 27 + destY,
                        Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Plays the game unattended with sound off and fire queued every tick, drawing into a 1x1
         * image while the real screen shows the progress bar (screen 110). Afterwards it frees the
         * level images, restores the sound switch and loads the splash.
         */
        public void runIntro() {
            screenGraphics = Image.createImage(1, 1).getGraphics();

            boolean soundOn = owner.buffer[0] == 0;
            audio.setEnabled(false, null);
            state[75] = 110;
            releaseTitleImages();
            unloadScoreTableImages();
            applyDifficulty();
            resetGame();
            updateLevel();
            startGame();
            long elapsed = 0;
            long start = 0;

            boolean needRedraw = false;
            // Runs the game off-screen for 27 simulated seconds, showing progress meanwhile.
            do {
                start = System.currentTimeMillis();

                if (needRedraw) {
                    // Maps 0 to 27000 ms onto loading counter values 27 to 54, repainted once per
                    // simulated second.
                    driller.setTick(owner, 27 + (((int) elapsed * 27) / 27000));
                    repaint();
                    needRedraw = false;
                }

                // Queues one shot per tick, so an idle player keeps drilling.
                state[37] = 1;
                update();
                paint(screenGraphics);
                state[74] = state[73];
                state[72] = state[73] = state[73] + 1;

                Thread.yield();
                long delta = System.currentTimeMillis() - start;
                // A step of 0 ms or over 1000 ms counts as 16 ms.
                if (delta == 0 || delta > 1000) {
                    delta = 16;
                }
                if ((elapsed / 1000) != ((elapsed + delta) / 1000)) {
                    needRedraw = true;
                }
                elapsed += delta;

            } while (elapsed < 27000);

            releaseLevelImages();

            state[69] = 0;
            audio.stop();
            audio.setEnabled(soundOn, null);
            screenGraphics = null;
            System.gc();
            // The splash image is needed by screen 6.
            images[IMG_SPLASH] = loadImage(38);

            tickAndRepaint(1);
        }

        /**
         * Draws the screen selected by state[75], then the soft-key strip. Screens 5 and 110 draw
         * the progress bar on the device graphics and the game frame on the intro's off-screen
         * graphics. The end screen 21 keeps drawing the play field.
         */
        public synchronized void paint(Graphics graphics) {
            graphics.setFont(font);
            if (state[75] != 15) {
                System.gc();
            }
            switch (state[75]) {
                case 21:
                    renderFrame(graphics);
                    break;
                case 6:
                    drawSplash(graphics);
                    break;
                case 9:
                    drawTitleScreen(graphics);
                    break;
                case 0:
                    drawBackground(graphics);
                    break;
                case 15:
                    renderFrame(graphics);
                    break;
                case 110:
                    if (graphics != this.screenGraphics) {
                        drawProgress(graphics);
                    }
                    else {
                        renderFrame(graphics);
                    }
                    break;
                case 5:
                    if (graphics != this.screenGraphics) {
                        drawProgress(graphics);
                    }
                    else {
                        renderFrame(graphics);
                    }
                    break;
                case 18:
                    drawMenu(graphics, TITLE_RESTART_MENU);
                    break;
                case 19:
                    drawMenu(graphics, TITLE_BACK_TO_TITLE_MENU);
                    break;
                case 16:
                    drawMenu(graphics, TITLE_OPTION_MENU);
                    break;
                case 20:
                    drawScrollingText(graphics);
                    break;
                case 17:
                    drawMenu(graphics, TITLE_QUIT_MENU);
                    break;
                case 10:
                case 4:
                    drawMenu(graphics, TITLE_MAIN_MENU);
                    break;
                case 31:
                    paintScoreTable(graphics);
                    break;
                case 24:
                    paintResults(graphics);
                    break;
            }
            paintSoftKeys(graphics);
        }

    }

    /**
     * Index of the selected menu row in GameCanvas.state, shared by every menu and prompt.
     */
    private static final int STATE_MENU_ROW = 68;

    /**
     * Static accessors let the inner canvas read and write the MIDlet's private fields.
     */
    static byte[] getSaveBuffer(driller driller) {
        return driller.buffer;
    }

    static byte[] setSaveBuffer(driller driller, byte[] p) {
        return driller.buffer = p;
    }

    /**
     * tick is the loading counter that drawProgress reads through getTick.
     */
    static int addTick(driller driller, int value) {
        driller.tick += value;
        return driller.tick;
    }


    static int getTick(driller driller) {
        return driller.tick;
    }

    static int getScrollPos(driller driller) {
        return driller.scrollPos;
    }

    static int getScrollSpeed(driller driller) {
        return driller.scrollSpeed;
    }

    static int setScrollPos(driller driller, int p) {
        return driller.scrollPos = p;
    }

    /**
     * scrollPos is the pixel scroll offset used by drawScrollingText.
     */
    static int addScrollPos(driller driller, int p) {
        return driller.scrollPos += p;

    }

    static int setTick(driller driller, int p) {
        return driller.tick = p;
    }

    static int setScrollSpeed(driller driller, int p) {
        return driller.scrollSpeed = p;
    }
}
