import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class driller extends MIDlet {

    private GameCanvas canvas;
    private byte[] buffer;
    public static byte[] bytes;
    private int level = 0;
    private int currentLevel = 0;
    private int pendingSelection = 0;
    String[][] labels = new String[5][];
    String[][] menuTitles = new String[5][];
    int[][][] grid;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The size is read before full-screen mode is set, and sizeChanged ignores later
            // changes, so canvasWidth and canvasHeight keep these values.
            canvas.canvasHeight = canvas.getHeight();
            canvas.canvasWidth = canvas.getWidth();
            canvas.setFullScreenMode(true);
            new Thread(canvas).start();
            // Only the first call builds the canvas and starts its thread. Later calls, after a
            // pause, only repaint.
            return;
        }
        canvas.repaint();
    }

    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    class GameCanvas extends Canvas implements Runnable {

        private int[] state = new int[80];
        private Command backCommand = null;
        private Command okCommand = null;
        private Command exitCommand;
        private Command okCommand2;
        private Command backCommand2;
        private Command okCommand3;
        private Command helpCommand;
        private Command command;
        private Image[][] tileImages;
        private final long magicNumber = 7325519018313200880L;
        private final int baseStep = 4;
        private final int doubleStep = 8;
        private static final int MAP_CELL_SIZE = 20;
        private static final int MENU_HEIGHT_DIVISOR = 9;
        private static final int IMG_SPLASH = 11;
        private static final int IMG_TITLE = 14;

        private static final int LABEL_MAIN_MENU = 0;
        private static final int LABEL_OPTION_MENU = 1;
        private static final int LABEL_CONTROL_SETTING_MENU_0 = 2;
        private static final int LABEL_CONTROL_SETTING_MENU_1 = 3;
        private static final int LABEL_DEVELOPMENT_MENU = 4;
        private static final int TITLE_MAIN_MENU = 0;
        private static final int TITLE_OPTION_MENU = 1;
        private static final int TITLE_CONTROL_SETTING_MENU = 2;
        private static final int TITLE_CONTROL_RESETTING_MENU = 3;
        private static final int TITLE_DEVELOPMENT_MENU = 4;

        private Image[] images = new Image[19];
        Image iconImage;
        private final int[][] levelParams = {
                {256, 256}, {264, 264}, {224, 248}, {208, 248}, {224, 288}, {280, 272}, {208, 248}
        };

        boolean dropped;
        int[][][] cells;
        int[][] cellKind;
        int[][] cellIndex;
        int[][] cellState;
        int bottomRow;
        int minIndex;
        int maxIndex;
        int firstRow;
        int cursor;
        int[] levelCounts;
        private final int[][] directions = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
        private final int[][] neighborPairs = {{3, 1}, {3, 2}, {3, 0}, {2, 0}};
        private final int[][] neighborTriples = {{3, 2, 0}, {3, 2, 1}, {3, 0, 1}, {2, 0, 1}};
        protected Loader audio;
        long rightReleaseTime;
        long downRightTime;
        long frameCounter;
        long downLeftTime;
        boolean cleared;
        boolean dirty;
        private final int[] scoreThresholds = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000,
                12000, 14000, 16000, 18000, 20000, 24000, 28000};
        int[] counts;
        int[] cooldowns;
        int[] counts3;
        int[] counts4;
        int[] effectTimes;
        int[] itemKinds;
        int[] itemX;
        int[] effectValues;
        int flashStart;
        int hudTimer;
        boolean ready;
        private final int[] primaryFrames = {20, 21, 22};
        private final int[] secondaryFrames = {23, 24, -1};
        private byte[] binData = new byte[595];
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontHeight;
        Random random = new Random();
        public int canvasWidth;
        public int canvasHeight;
        protected TextResources resources;
        private String[] languageCodes;
        public driller app;
        Graphics screenGraphics;
        private final driller owner;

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
            if (descent > 0 && descent < fontHeight / 2) {
                // Example: height 14 with baseline 11 gives a descent of 3, which is below 7, so
                // the line height becomes 13.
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
                        int index = (i * 3 + j) * 3 + k;
                        int val = 0;
                        for(int t = 0; t < 4; t++) {
                            // index runs 0 to 26, so bytes 2 to 109 are used, which is the whole
                            // 110-byte record loadRecord creates. The buffer must be at least that
                            // long. Example: bytes 00 00 01 2C give 300.
                            val = val * 256 + (buffer[index * 4 + t + 2] & 0xFF);
                        }
                        grid[i][j][k] = val;
                    }
                }
            }
        }

        public void saveGridToSave() {
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 3; j++) {
                    for(int k = 0; k < 3; k++) {
                        int index = (i * 3 + j) * 3 + k;
                        int val = grid[i][j][k];
                        // Example for 300: t=3 gets 44, t=2 gets 1, t=1 and t=0 get 0. Because %
                        // and / truncate, only values from 0 to 2^31-1 read back unchanged through
                        // loadGridFromSave.
                        for(int t = 3; t >= 0; t--) {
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
            // Rows are ordered by time descending, then by score descending, and an entry equal to
            // an existing row goes below it. Example: with times 50, 40 and 30, an entry of time
            // 40 with the same score as row 1 stops at pos 2, replaces the time-30 row and returns
            // 3.
            while(pos < 3 && (grid[map][pos][0] > time || (grid[map][pos][0] == time && grid[map][pos][1] >= score)))
                pos++;
            if(pos < 3) {
                // Copies from the bottom up so each source row is read before it is overwritten.
                // The old row 2 is dropped.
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

        private boolean loadRecord()
        {
            RecordStore recordstore = null;
            boolean flag = false;
            try
            {
                recordstore = RecordStore.openRecordStore("Driller", true);
                // On the first run a zeroed 110-byte record becomes record 1 and false is
                // returned, the same as a failed open. true comes back only when an existing
                // record was read.
                if(0 == recordstore.getNumRecords())
                {
                    buffer = new byte[110];
                    byte [] data = buffer;
                    recordstore.addRecord(data, 0, buffer.length);
                    flag = false;
                } else
                {
                    // Only record 1 is used, and its length is not checked here.
                    buffer = recordstore.getRecord(1);
                    flag = true;
                }

            } catch(Exception exception)
            {
                // On failure buffer keeps its previous value, which may be null.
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

        private void saveRecord()
        {

            try
            {
                RecordStore recordstore = null;
                // Opens without creating, so this depends on loadRecord having made the store. Any
                // failure leaves the stored record as it was.
                recordstore = RecordStore.openRecordStore("Driller", false);
                byte [] data = buffer;
                recordstore.setRecord(1, data, 0, buffer.length);
                recordstore.closeRecordStore();
            } catch(Exception exception)
            {
            }
        }

        private void tickAndRepaint(int increment)
        {
            addTick(driller.this, increment);
            repaint();
            // serviceRepaints waits for the pending paint, so each loading step is shown before
            // the next one starts.
            serviceRepaints();

        }

        // Loads the stage image, then patches its PLTE chunk with each of the stage's three palettes
        private void loadStageImages(int stageIndex)
        {
            // A file longer than 2000 bytes is cut to its first 2000, and both the base image and
            // the chunk walk see only that part.
            final int BUFFER_SIZE = 2000;
            try
            {
                byte[] bStages = new byte[BUFFER_SIZE];

                InputStream is = getClass().getResourceAsStream("/g" + (11 + stageIndex) + ".png");
                if(null == is)
                {
                    return;
                }
                DataInputStream is2 = new DataInputStream(is);
                int bytesRead = 0;
                int subRead;
                do {
                    subRead = is2.read(bStages, bytesRead, bStages.length - bytesRead);
                    if (subRead != -1) {
                        bytesRead += subRead;
                    }
                } while (subRead != -1 && bytesRead < bStages.length);
                is2.close();
                int fileLength = bytesRead;
                tileImages[0][0] =
                        Image.createImage(bStages, 0, fileLength);
                int i;
                // Walks the PNG chunks. i starts at 12, past the 8-byte signature and the first
                // chunk's 4-byte length, so it points at a chunk type. Each step reads the
                // big-endian length from the 4 bytes before the type into bytesRead, then jumps 12
                // + length (type, data, CRC, next length). Example: IHDR has length 13, so the
                // next type after offset 12 is at 37.
                for (i = 12; i + 4 < fileLength; i += 12 + bytesRead) {
                    if (bStages[i] == (byte) ('P')
                            && bStages[i + 1] == (byte) ('L')
                            && bStages[i + 2] == (byte) ('T')
                            && bStages[i + 3] == (byte) ('E'))
                        break;
                    for (bytesRead = 0, subRead = 3; subRead >= 0; subRead--) {
                        bytesRead =
                            bytesRead | (bStages[i - subRead - 1] & 0xFF) << (subRead * 8);
                    }
                }
                // With no PLTE chunk only tileImages[0][0] is set, and slots 1 to 3 keep their
                // previous images.
                if (i >= fileLength)
                    return;
                // Skips the 4-byte type so i is the first palette byte.
                i += 4;

                // Each of the stage's three palettes is 16 bytes of blk.pal written over the start
                // of the PLTE data. Stage s uses palettes 3s to 3s+2; stage 1, for example, copies
                // from offsets 48, 64 and 80. blk.pal is read as 192 bytes, which is 12 palettes,
                // so stageIndex must stay 0 to 3.
                for (subRead = 0; subRead < 3; subRead++) {
                    int iStage = subRead + (3 * stageIndex);
                    System.arraycopy(bytes, iStage * 16, bStages, i, 16);
                    tileImages[0][1+subRead] =
                            Image.createImage(bStages, 0, fileLength);
                }
            } catch (Exception e)
            {
                System.gc();
            }
            System.gc();
        }


        private Image loadImage(int resID)
        {
            // Numbers below 10 get a leading zero, so 5 loads "/g05.png" and 29 loads "/g29.png".
            // null is returned if loading fails.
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


        public void drawSplash(Graphics g)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            int xOffset = (canvasWidth - images[IMG_SPLASH].getWidth()) / 2;
            int yOffset = (canvasHeight - images[IMG_SPLASH].getHeight()) / 2;

            g.setColor(0xffffff);
            // The white band is 2 px taller than the splash image on each side.
            g.fillRect(0, yOffset - 2, canvasWidth, images[IMG_SPLASH].getHeight() + 4);

            g.drawImage(images[IMG_SPLASH], xOffset, yOffset,
                    Graphics.TOP | Graphics.LEFT);
        }

        private final static int MAX_TICK = 56;

        public void drawProgress(Graphics g)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            // The bar reaches 100 px at MAX_TICK. Example: tick 28 gives 50 px, and any tick above
            // 56 stays at 100.
            int CANCEL_WIDTH = (100 * driller.getTick(owner)) / MAX_TICK;
            if(CANCEL_WIDTH > 100)
            {
                CANCEL_WIDTH = 100;
            }
            g.setColor(0xffffff);
            int yPos = state[1] + 75 - fontHeight - fontHeight;
            g.drawString(resources.loadingText, canvasWidth >> 1, yPos, Graphics.HCENTER |
                         Graphics.BASELINE);
            g.setColor(0xFFFF00);
            g.fillRect(state[0] + 38, state[1] + 75,
            CANCEL_WIDTH, 10);
            g.setColor(0xffffff);
            // The outline sits 2 px outside the 100 x 10 bar.
            g.drawRect(state[0] + 38 - 2, state[1] + 75 - 2,
            103, 13);
        }

        private String resolveLanguage()
        {
            String language = null;

            String value = owner.getAppProperty("NAMCO-RUNTIME-LOCALIZE");
            if(null != value &&
               'Y' == value.charAt(0))
            {
                language = System.getProperty("microedition.locale");
            }
            // Only the first two characters of the locale are matched, so "fr-FR" matches "fr".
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
                    // The list holds 2-letter codes at every third character with one separator
                    // between them. Example: "en,fr,de" is 8 characters and gives (8+1)/3 = 3
                    // codes.
                    languageCodes = new String[(value.length() + 1) / 3];
                    // The language list borrows the main-menu label slot, and initResources later
                    // overwrites labels[LABEL_MAIN_MENU] with the regular items.
                    labels[LABEL_MAIN_MENU] = new String[languageCodes.length];
                    for(int row = 0; row < languageCodes.length; row++)
                    {
                        languageCodes[row] = value.substring(row * 3, 2 + row * 3);
                        labels[LABEL_MAIN_MENU][row] = TextResources.languageName(languageCodes[row]);
                    }
                    // Byte 1 of the save buffer holds the chosen language index. An index past the
                    // end of the list falls back to the first language.
                    state[STATE_OPTION_MENU_ITEM_LANGUAGE] = buffer[1];
                    if(state[STATE_OPTION_MENU_ITEM_LANGUAGE] >= languageCodes.length)
                    {
                        state[STATE_OPTION_MENU_ITEM_LANGUAGE] = 0;
                    }
                } else
                {
                    language = "en";
                }
            }
            // null means the player must pick from the menu. "en" is returned only when no
            // language list is available.
            return language;
        }

        public void initResources() {
            exitCommand = new Command(resources.exitLabel, Command.SCREEN, 10);
            okCommand2 = new Command(resources.okLabel, Command.SCREEN, 10);
            backCommand2 = new Command(resources.backLabel, Command.SCREEN, 10);
            command = new Command(resources.commandLabel, Command.SCREEN, 10);
            okCommand3 = new Command(resources.confirmLabel, Command.SCREEN, 10);
            helpCommand = new Command(resources.helpLabel, Command.SCREEN, 10);
            setCommands(exitCommand, null);
            sizeChanged(getWidth(), getHeight());
            resources.fitToWidth(font, canvasWidth);
            // Every tickAndRepaint adds to the counter that drawProgress scales against MAX_TICK,
            // so the steps here decide how far the bar moves.
            tickAndRepaint(1);

            state[69] = 0;
            state[77] = 0;

            try {
                getClass().getResourceAsStream("/f.bin").read(binData, 0, binData.length);
                tickAndRepaint(1);

                bytes = new byte[192];
                getClass().getResourceAsStream("/blk.pal").read(bytes, 0, bytes.length);
                tickAndRepaint(1);
            } catch(Exception exception) { }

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
            labels[LABEL_CONTROL_SETTING_MENU_0] = new String[] {
                resources.firstChoice, resources.secondChoice
            };
            labels[LABEL_DEVELOPMENT_MENU] = labels[LABEL_CONTROL_SETTING_MENU_1] = labels[LABEL_CONTROL_SETTING_MENU_0];
            menuTitles[TITLE_MAIN_MENU] = new String[] {
                resources.mainMenuTitle
            };
            menuTitles[TITLE_OPTION_MENU] = new String[] {
                null, resources.optionMenuTitle
            };
            menuTitles[TITLE_CONTROL_SETTING_MENU] = resources.controlSettingTitle;
            menuTitles[TITLE_CONTROL_RESETTING_MENU] = resources.controlResettingTitle;
            menuTitles[TITLE_DEVELOPMENT_MENU] = resources.developmentTitle;
            images[3] = loadImage(0);
            // Each frame is the strip's width divided by its frame count (10, 12 and 10 below) and
            // the strip's full height.
            state[2] = images[3].getWidth() / 10;
            state[3] = images[3].getHeight();
            tickAndRepaint(1);
            images[4] = loadImage(1);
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
            String[] atracks = new String[18];
            int ix = 0;
            if(tracks.length() > 0) {
                do {
                    int xx = tracks.indexOf(',', ix);
                    if(xx < 0) {
                        xx = tracks.length();
                    }
                    String xxx = tracks.substring(ix, xx);
                    int track = xxx.charAt(1) - '0';
                    if(xxx.charAt(2) != '.') {
                        track = track * 10 + (xxx.charAt(2) - '0');
                    }
                    // Track numbers must be below 18, the size of atracks, and slots for tracks
                    // not named stay null. A one-digit name such as "s7.mid" gives track 7.
                    atracks[track] = "/" + xxx;
                    ix = xx + 1;
                } while(ix < tracks.length());
            }
            try {
                audio.load(atracks, soundTypes, soundGroups, soundFlags, soundExtras);
            }
            catch(Exception exception) { }
            int step;
            do {
                do {
                    try {
                        // Polls until loadStep returns 0, moving the progress bar by each returned
                        // step. An exception just retries the step.
                        step = audio.loadStep();
                        if(step == 0) {
                            break;
                        }
                        tickAndRepaint(step);
                    } catch(Exception exception) { }
                } while(true);
                break;
            } while(true);
            // Sound is enabled when byte 0 of the save buffer is 0. drawTitleScreen uses the same
            // byte to choose its prompt.
            audio.enable(0 == driller.getSaveBuffer(owner)[0], null);
            System.gc();
            // 7 x 100 = 700 cells per layer, the same count as the flat per-cell arrays below.
            cells = new int[3][7][100];
            cellKind = new int[1][700];
            cellIndex = new int[2][700];
            cellState = new int[3][700];
            levelCounts = new int[4];
            System.gc();
            bottomRow = 0;
            state[16] = 0;
            counts = new int[4];
            cooldowns = new int[4];
            counts3 = new int[4];
            counts4 = new int[4];
            effectTimes = new int[8];
            itemKinds = new int[8];
            itemX = new int[8];
            effectValues = new int[8];

            // Must run after the save buffer is loaded, since loadGridFromSave reads bytes 2 to
            // 109 of it.
            grid = new int[3][3][3];
            loadGridFromSave();

            state[65] = 0;
            state[67] = state[65];
            System.gc();
        }


        public void drawNumber(
           int i,
            int j,
            Graphics g,
            Image img,
            int k,
            int l,
            int k1,
            int l1,
            int i2)
        {
            if(img == null)
            {
                return;
            }
            int j2 = i;
            int k2 = 1;
            for(int l2 = 0; l2 < j; l2++)
            {
                k2 *= 10;
            }

            // Caps the value at the largest j-digit number. Example: 1234 with j = 3 draws 999.
            k2--;
            if(j2 > k2)
            {
                j2 = k2;
            }
            // Draws right to left from x = k. Each digit is k1 wide with an extra gap of i2.
            // Drawing stops after the highest nonzero digit, so there are no leading zeros, and 0
            // still draws one "0". Example: 42 draws "2" at k - k1 and "4" at k - 2*k1 - i2.
            for(int i3 = 0; i3 < j; i3++)
            {
                int j3 = j2 % 10;
                j2 /= 10;
                drawRegionAt(g, img, state[0] + k - (i3 + 1) * k1 - i3 * i2, state[1] + l, j3 * k1, 0, k1, l1);
                if(j2 == 0)
                {
                    break;
                }
            }

        }

        public void loadTitleImages()
        {
            images[0] = loadImage(29);
            state[12] = 0;
            images[10] = loadImage(37);

            if(images[IMG_SPLASH] == null)
            {
                images[IMG_SPLASH] = loadImage(38);
            }
            // This is the same file that loadStageImages(3) uses as its base image.
            tileImages[0][0] =
            loadImage(14);
            images[IMG_TITLE] = loadImage(39);
        }

        public void releaseStageImages()
        {
            // Frees what loadTitleImages loaded, except images[0].
            images[10] = null;
            images[IMG_SPLASH] = null;
            tileImages[0][0] = null;
            images[IMG_TITLE] = null;
            audio.stop(12);
            System.gc();
        }

        public void drawMenu(Graphics g, int menuID) {
            int labelHeight = 0;
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            String[] labelList = labels[menuID];

            String[] titles = menuTitles[menuID];
            if(titles != null) {

                g.setColor(0xffffff);

                int offset = canvasHeight / MENU_HEIGHT_DIVISOR;

                // Centers the titles, a half-row gap and the labels as one block. Example: a
                // height of 180 gives 20 px rows.
                int MENU_OFFSET = (canvasHeight -
                (titles.length + labelList.length - 1) * offset
                - offset / 2 - fontHeight) / 2;
                for(int row = 0; row < titles.length; row++) {
                    g.drawString(titles[row],
                            canvasWidth >> 1,
                            MENU_OFFSET,
                            Graphics.HCENTER
                                    | Graphics.TOP
                    );
                    MENU_OFFSET += offset;
                }

                MENU_OFFSET += offset / 2;
                labelHeight = MENU_OFFSET;
            } else
            {
                labelHeight = (canvasHeight -
                (labelList.length - 1)
                        * (canvasHeight / MENU_HEIGHT_DIVISOR)
                - fontHeight) / 2;
            }
            for(int row = 0; row < labelList.length; row++) {
                // The row equal to state[68] is drawn green.
                g.setColor(state[STATE_OPTION_MENU_ITEM_LANGUAGE] == row ?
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
            final int FONT_HEIGHT = fontHeight;
            // pendingSelection is a pixel offset. Example: with fontHeight 12 and offset 30, two
            // lines are skipped and the first baseline is 12 + 6 - 6 = 12.
            int skippedLines = pendingSelection / FONT_HEIGHT;
            // Lines starting with this marker are drawn centered
            final String CENTER_MARK = "%C%";
            final int INITIAL_OFFSET = FONT_HEIGHT + (FONT_HEIGHT >> 1) - pendingSelection % FONT_HEIGHT;
            for(int skippedLine = 0; skippedLine <= canvasHeight / FONT_HEIGHT; skippedLine++)
            {
                String disp = resources.scrollLines[state[68]][skippedLines + skippedLine];
                if(disp.indexOf(CENTER_MARK) == 0) {
                    g.drawString(disp.substring(CENTER_MARK.length()), canvasWidth >> 1,
                    INITIAL_OFFSET + skippedLine * FONT_HEIGHT,
                    Graphics.HCENTER | Graphics.BOTTOM);
                }
                else {
                    g.drawString(disp, 1, INITIAL_OFFSET +
                    skippedLine * FONT_HEIGHT, Graphics.LEFT |
                    Graphics.BOTTOM);
                }
                // Stops after the page's last line. The offset must stay at most (lines - 1) *
                // fontHeight, or the first index runs past the page.
                if(skippedLines + skippedLine >= resources.scrollLines[state[68]].length - 1)
                    break;
            }
        }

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
                g.drawString(driller.getSaveBuffer(driller.this)[0] == 0 ?
                             resources.defaultPrompt : resources.alternatePrompt, x2, y2,
                Graphics.HCENTER | Graphics.BOTTOM);
            }

            sx = (canvasWidth - images[IMG_TITLE].getWidth()) / 2;
            sy = 70;

            for (int row = 0; row < 6; row++) {
                drawRegionAt(g, tileImages
                [0][0], sx, sy,
                        MAP_CELL_SIZE *
                        ((7 + row) / 4),
                        4 * MAP_CELL_SIZE, MAP_CELL_SIZE,
                        MAP_CELL_SIZE);
                sx += MAP_CELL_SIZE;
            }

            sx -= images[IMG_TITLE].getWidth();
            try
            {
                drawRegionAt(g, images[IMG_TITLE], sx, sy, 0,
                        MAP_CELL_SIZE * state[65]
                        , MAP_CELL_SIZE * 6, MAP_CELL_SIZE);
            } catch(Exception e)
            {
                g.setClip(0, 0, getWidth(), getHeight());
                String s = e.toString();
                s = s.substring(s.lastIndexOf('.'));
                g.drawString(s, 0, 0, Graphics.TOP
                | Graphics.LEFT);
            }

            int bomb_no;
            if(state[65] != 3)
            {
                // state[73] / 5 changes parity every 5 counts, which alternates frames 4 and 6.
                // When state[12] == 3 these become 7 and 11.
                bomb_no = (state[73] / 5) % 2 == 1 ? 4 : 6;
                sx = (canvasWidth - 27) / 2;
                sy = 102;
                if(state[12] == 3)
                {
                    bomb_no =
                    2 * bomb_no
                            - 1;
                }
                // Frames are 27 x 27 in rows of four. Frame 6 is column 2, row 1, and frame 11 is
                // column 3, row 2.
                drawRegionAt(g, images[0], sx, sy,
                        (bomb_no & 3) * 27,
                        (bomb_no >> 2) * 27,
                        27,
                        27);
                g.setColor(0xFFFF00);
                sy += 13;
                if((state[73] / 5) % 2 == 1)
                {
                    sx += 39;
                    drawMarker(g, sx, sy, -6, 3);
                } else
                {
                    sx -= 12;
                    drawMarker(g, sx, sy, 6, -3);
                }
            }
            sx = canvasWidth / 2;
            sy = 58;
            g.setColor(0xFFFF00);
            if((state[73] / 5) % 2 == 1) {
                drawMarker(g, sx, sy, 3, 6);
            }

            sy = 102;
            if((state[73] / 5) % 2 == 0) {
                drawMarker(g, sx, sy, -3, -6);
            }
        }

        // Recomputes the view offset, the depth count and the stage derived from it
        public void updateScore()
        {
            state[35] = state[22];
            state[36] = 108;
            state[21] = state[23] - state[36];
            // Example: state[58] = 2 and state[23] = 270 give 100 + 10 = 110, then 111 after the
            // increment, and state[55] becomes 2.
            state[53] =
                    (state[58] - 1) * 100
                    + state[23]
                            / 27;
            // Division truncates toward zero, so without this a position from -26 to -1 would
            // count the same as 0.
            if(state[23] < 0)
            {
                state[53]--;
            }
            state[53]++;
            if(state[53] < 0)
            {
                state[53] = 0;
            }
            // A state[66] above 0 caps both values, and 0 or less means there is no cap.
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

    }

    /**
     * State slot 68 is shared. drawMenu highlights this row, resolveLanguage stores the saved
     * language index here, and drawScrollingText uses it to pick the text page.
     */
    private static final int STATE_OPTION_MENU_ITEM_LANGUAGE = 68;

    static byte[] getSaveBuffer(driller driller) {
        return driller.buffer;
    }

    static byte[] setSaveBuffer(driller driller, byte[] p) {
        return driller.buffer = p;
    }

    /**
     * currentLevel is the loading counter that drawProgress reads through getTick.
     */
    static int addTick(driller driller, int value) {
        driller.currentLevel += value;
        return driller.currentLevel;
    }


    static int getTick(driller driller) {
        return driller.currentLevel;
    }

    static int getScrollPos(driller driller) {
        return driller.pendingSelection;
    }

    static int getPendingInput(driller driller) {
        return driller.level;
    }

    static int setScrollPos(driller driller, int p) {
        return driller.pendingSelection = p;
    }

    /**
     * pendingSelection is the pixel scroll offset used by drawScrollingText.
     */
    static int addScrollPos(driller driller, int p) {
        return driller.pendingSelection += p;

    }

    static int setTick(driller driller, int p) {
        return driller.currentLevel = p;
    }

    static int setPendingInput(driller driller, int p) {
        return driller.level = p;
    }
}
