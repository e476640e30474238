import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class driller extends MIDlet {
    public static byte[] data;
    String[][] labels = new String[5][];
    String[][] menuTitles = new String[5][];
    private int scrollPos = 0;
    private int scrollSpeed = 0;
    private byte[] buffer;
    int[][][] grid;
    private GameCanvas canvas;

    class GameCanvas extends Canvas implements Runnable {
        private int[] state;
        private Command backCommand;
        private Command okCommand;
        private Command exitCommand;
        private Command okCommand2;
        private Command backCommand2;
        private Command okCommand3;
        private Command helpCommand;
        private Command command;
        Image[][] tileImages;
        private final long startTime;
        private final int tileSize;
        private final int gridSize;
        Image[] images;
        int strokeTile;
        int cursor;
        int firstRow;
        int[] effectValues;
        protected Loader audio;
        long downLeftTime;
        long frameCounter;
        long downRightTime;
        long rightReleaseTime;
        boolean active;
        int[] itemX;
        int[] counts;
        int[] itemKinds;
        int[] levelCounts;
        int hudTimer;
        int flashStart;
        boolean paused;
        private final int[] palette;
        int fontHeight;
        public int canvasWidth;
        public int canvasHeight;
        protected TextResources level;
        private String[] languageCodes;
        Graphics graphics;
        private final driller owner;

        public void finishRound() {
            // State 110 makes this call a no-op, so the score is not added twice.
            if (this.state[75] == 110) {
                return;
            }
            setCommands(null, null);
            if (this.state[77] == 2) {
                // Example: state[56] = 2 adds 3 * 30000 = 90000. Another 50000 is added when
                // state[61] has reached state[60].
                this.state[57] += (this.state[56] + 1) * 30000;
                if (this.state[61] >= this.state[60]) {
                    this.state[57] += 50000;
                }
                switch (this.state[65]) {
                    case 0:
                        {
                            // The bonus shrinks as flashStart - hudTimer grows. Example: a
                            // difference of 1000 gives 3000 - 1000 = 2000, and 2000 * 10 / 10 * 10
                            // = 20000 points. A difference of 3000 or more gives nothing.
                            int bonusSpeed = 3000 - (this.flashStart - this.hudTimer);
                            if (bonusSpeed > 0) {
                                this.state[57] += bonusSpeed * 10 / 10 * 10;
                            }
                            // The flag state[62] and the extra 50000 are awarded when paused is
                            // set or the score has reached 400000.
                            if (!this.paused && this.state[57] < 400000) {
                                break;
                            }
                            this.state[62] = 1;
                            this.state[57] += 50000;
                            break;
                        }
                    case 1:
                        {
                            // Same rule with a 6000 base and a factor of 50. A difference of 1000
                            // gives 5000 * 50 = 250000, and the threshold for state[62] is 700000.
                            int bonusSpeed2 = 6000 - (this.flashStart - this.hudTimer);
                            if (bonusSpeed2 > 0) {
                                this.state[57] += bonusSpeed2 * 10 / 10 * 50;
                            }
                            if (!this.paused && this.state[57] < 700000) {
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
            // The finish frame is stored so isTimedOut can measure the delay. The counter keeps
            // running in state 21 because 21 is outside the frozen range 16 to 20.
            this.state[38] = this.state[73];
            this.state[75] = 21;
        }

        public int isTimedOut() {
            int i = 0;
            switch (this.state[77]) {
                case 1:
                    // 180 / 6 = 30 frames, at least 3 s at 100 ms per frame. The case 2 limit of
                    // 540 / 6 = 90 frames is at least 9 s. Any other state[77] never times out.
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
            // The references are dropped before requesting collection so the image memory can be
            // reclaimed before the next screen loads.
            System.gc();
        }

        /**
         * Only play (state 15) can be paused. The pause menu opens with selection 0 and the resume
         * soft key.
         */
        public void pauseGame() {
            if (this.state[75] == 15) {
                this.state[68] = 0;
                this.state[75] = 16;
                this.audio.pause();
                setCommands(this.backCommand2, null);
            }
        }

        /**
         * Hiding the canvas pauses play.
         */
        public void hideNotify() {
            pauseGame();
        }

        public void showNotify() {
            repaint();
        }

        public void loadPlayImages() {
            // The score is updated and entered into the grid before the result images load.
            updateScore();
            insertGridEntry(this.state[65], this.state[53], this.state[57], this.state[62]);
            this.images[12] = loadImage(27);
            this.images[14] = loadImage(39);
            if (this.state[65] == 0) {
                this.images[13] = loadImage(7);
            } else if (this.state[65] == 1) {
                this.images[13] = loadImage(8);
            }
            this.images[15] = loadImage(2);
            if (this.images[15] != null) {
                // The digit strip holds 10 glyphs side by side, so one digit is a tenth of the
                // width. Example: 150 px wide gives 15 px digits.
                this.state[8] = this.images[15].getWidth() / 10;
                this.state[9] = this.images[15].getHeight();
            }
            this.images[16] = loadImage(3);
            if (this.images[16] != null) {
                this.state[10] = this.images[16].getWidth() / 10;
                this.state[11] = this.images[16].getHeight();
            }
            // Mode 2 never loads images[17], and paintPlay skips drawing it when null.
            if (this.state[65] != 2) {
                this.images[17] = loadImage(25);
            }
            setCommands(this.command, null);
            this.audio.play(11, true);
        }

        public void unloadPlayImages() {
            this.images[12] = null;
            this.images[13] = null;
            this.images[14] = null;
            this.images[15] = null;
            this.images[16] = null;
            this.images[17] = null;
            audio.stop(11);
            System.gc();
        }

        public void paintPlay(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            if (this.images[12] != null) {
                g.drawImage(this.images[12], this.state[0], this.state[1], 0x10 | 4);
            }
            if (this.images[13] != null) {
                g.drawImage(this.images[13], this.state[0], this.state[1], 0x10 | 4);
            }
            int progX = this.state[0] + (176 - this.images[14].getWidth());
            int progY = this.state[1] + 17;
            // Row 80 of the strip is drawn first as a frame. Row 20 * state[65] is then drawn over
            // it, one 20 px row per mode.
            drawRegionAt(g, this.images[14], progX, progY, 0, 80, 120, 20);
            drawRegionAt(g, this.images[14], progX, progY, 0, 20 * this.state[65], 120, 20);
            drawNumber(this.state[53], 5, g, this.images[15], 156, 60, this.state[8], this.state[9], 0);
            drawNumber(this.state[57], 8, g, this.images[16], 156, 116, this.state[10], this.state[11], 0);
            if (this.state[65] != 2) {
                // (state[73] / 5) % 2 flips every 5 frames, so the star alternates between red
                // (0xFF0000) and white.
                if ((this.state[73] / 5) % 2 == 0) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                // The star's y offset is state[53] * 120 / (state[66] * 100). Example: state[53] =
                // 50 and state[66] = 1 give 60 px. state[66] must not be zero here.
                g.drawString("*", this.state[0] + 34, this.state[1] + (((this.state[53] * 24) * 5) / (this.state[66] * 100)) + 12 + (this.fontHeight / 2), 4 | 0x20);
            }
            if (this.state[62] == 1 && this.images[17] != null) {
                int busX = this.state[0] + 107;
                int busY = this.state[1] + 152;
                g.drawImage(this.images[17], busX, busY, 0x10 | 4);
            }
        }

        public void loadSelectImages() {
            this.images[18] = loadImage(26);
            this.images[14] = loadImage(39);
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

        public void unloadSelectImages() {
            this.images[18] = null;
            this.images[14] = null;
            this.images[15] = null;
            this.images[16] = null;
            this.images[17] = null;
        }

        public void paintSelect(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            int left = 0;
            int top = 0;
            g.drawImage(this.images[18], this.state[0], this.state[1], 0x10 | 4);
            int right = this.state[0] + (176 - this.images[14].getWidth()) - 16;
            int bottom = this.state[1] + 18;
            drawRegionAt(g, this.images[14], right, bottom, 0, 80, 120, 20);
            drawRegionAt(g, this.images[14], right, bottom, 0, 20 * this.state[67], 120, 20);
            g.setColor(16776960);
            int caretWidth = 12;
            int caretGap = 12;
            int caretX = right - 12;
            int caretY = bottom + 10;
            // The two arrows blink alternately
            if ((this.state[73] / 5) % 2 == 1) {
                drawMarker(g, caretX, caretY, 6, -4);
            }
            // The right caret is 12 + 120 + 12 px right of the left one, placing the arrows around
            // the 120 px label. Each arrow shows only on alternate 5-frame phases.
            int caretX2 = caretX + caretWidth + 120 + caretGap;
            if ((this.state[73] / 5) % 2 == 0) {
                drawMarker(g, caretX2, caretY, -6, 4);
            }
            // Each mode shows three grid rows 40 px apart: value 0 with the small digits, value 1
            // with the large digits, and the mark image when value 2 is 1.
            for (int i = 0; i < 3; i++) {
                drawNumber(owner.grid[this.state[67]][i][0], 5, g, this.images[15], 144, 41 + (i * 40), this.state[8], this.state[9], 0);
                drawNumber(owner.grid[this.state[67]][i][1], 8, g, this.images[16], 144, 64 + (i * 40), this.state[10], this.state[11], 0);
                if (owner.grid[this.state[67]][i][2] == 1) {
                    int markX = this.state[0] + 34;
                    int markY = this.state[1] + 41 + (i * 40);
                    g.drawImage(this.images[17], markX, markY, 0x10 | 4);
                }
            }
        }

        public void run() {
            // Waits until the reported size differs from the stored one
            while (getHeight() == this.canvasHeight && getWidth() == this.canvasWidth) {
            }
            // The bottom fontHeight + 1 pixels are kept for the soft-key bar, and a 176 x 176 area
            // is centred in the rest. Example: 240 x 320 with fontHeight 15 leaves 304 px of
            // height and offsets (32, 64).
            this.canvasWidth = getWidth();
            this.canvasHeight = getHeight();
            sizeChanged(this.canvasWidth, this.canvasHeight);
            this.canvasHeight -= this.fontHeight + 1;
            this.state[0] = (this.canvasWidth - 176) / 2;
            this.state[1] = (this.canvasHeight - 176) / 2;
            try {
                while (true) {
                    // Presses gathered by keyPressed since the last frame become this frame's
                    // input in state[69]. Releases are kept in keyStateOld before both latches are
                    // cleared, so every key event is seen in exactly one frame.
                    this.state[69] = this.state[71];
                    int keyStateOld = this.state[70];
                    this.state[71] = 0;
                    this.state[70] = 0;
                    // While hidden the loop yields without pacing or advancing the frame counter,
                    // and presses latched in that time are cleared unread.
                    if (!isShown()) {
                        Thread.yield();
                        continue;
                    }
                    // The frame counter state[73] is frozen on the pause, help and confirm screens
                    // (16 to 20), so timed waits and blinking stop there. state[74] keeps the
                    // previous count and state[72] a copy of the new one.
                    if (this.state[75] < 16 || this.state[75] > 20) {
                        this.state[74] = this.state[73];
                        this.state[73] = this.state[73] + 1;
                        this.state[72] = this.state[73];
                    }
                    // state[75] holds the current screen of the state machine
                    switch (this.state[75]) {
                        case 0:
                            {
                                loadRecord();
                                String language = resolveLanguage();
                                if (language == null) {
                                    this.state[75] = 4;
                                    break;
                                }
                                this.level = new TextResources(language);
                                this.state[75] = 5;
                                break;
                            }
                        case 4:
                            // Up and down wrap around the list. Fire stores the chosen index in
                            // buffer[1] and saves it, so case 0 can pick it up on a later start.
                            switch (this.state[69]) {
                                case 2:
                                    if (--this.state[68] < 0) {
                                        this.state[68] = owner.labels[0].length - 1;
                                    }
                                    break;
                                case 64:
                                    if (++this.state[68] >= owner.labels[0].length) {
                                        this.state[68] = 0;
                                    }
                                    break;
                                case 256:
                                    this.level = new TextResources(this.languageCodes[this.state[68]]);
                                    owner.buffer[1] = (byte) this.state[68];
                                    saveRecord();
                                    this.state[68] = 0;
                                    this.languageCodes = null;
                                    this.state[75] = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Cases 5 to 8 fall through on purpose. Zeroing the counters here makes
                        // the wait in case 6 last 20 frames (at least 2 s at the 100 ms pacing
                        // below) unless fire ends it sooner.
                        case 5:
                            initResources();
                            runIntro();
                            this.state[75] = 6;
                            this.state[72] = 0;
                            this.state[73] = 0;
                            this.state[74] = 0;
                        case 6:
                            if ((this.state[69] & 0x100) == 0 && this.state[72] < 20) {
                                break;
                            }
                            this.state[75] = 7;
                        case 7:
                            this.state[75] = 8;
                            loadStageImages();
                        case 8:
                            this.audio.play(12, true);
                            setCommands(this.exitCommand, this.helpCommand);
                            this.state[75] = 9;
                            break;
                        case 9:
                            if ((this.state[69] & 0x100) != 0) {
                                switch (this.state[65]) {
                                    case 0:
                                        owner.menuTitles[1][0] = this.level.firstModeName;
                                        this.state[75] = 50;
                                        break;
                                    case 1:
                                        owner.menuTitles[1][0] = this.level.secondModeName;
                                        this.state[75] = 50;
                                        break;
                                    case 2:
                                        owner.menuTitles[1][0] = this.level.thirdModeName;
                                        this.state[75] = 50;
                                        break;
                                    case 3:
                                        // Mode 3 opens the score table in state 30 instead of
                                        // starting a game.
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
                                        // Left and right cycle state[12] through 0 to 5, loading
                                        // image ids 29 to 34. They do nothing on the fourth entry
                                        // (mode 3).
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
                        case 10:
                            if ((this.state[69] & 0x100) != 0) {
                                // state[76] records which menu opened the help page, so okCommand3
                                // can return there.
                                this.state[76] = 10;
                                switch (this.state[68]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        owner.scrollSpeed = owner.scrollPos = 0;
                                        setCommands(this.okCommand3, null);
                                        this.state[75] = 20;
                                        break;
                                    // The last entry asks for exit confirmation in state 17 rather
                                    // than opening a help page.
                                    case 4:
                                        this.state[68] = 0;
                                        setCommands(null, null);
                                        this.state[75] = 17;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.state[69] == 2) {
                                if (--this.state[68] < 0) {
                                    this.state[68] = owner.labels[0].length - 1;
                                }
                            } else if (this.state[69] == 64 && ++this.state[68] >= owner.labels[0].length) {
                                this.state[68] = 0;
                            }
                            break;
                        // Cases 11 to 14 also fall through, so a new game runs difficulty, reset,
                        // level and start in one frame. The restart confirm in case 18 enters at
                        // 12 and keeps the current difficulty.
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
                        case 16:
                            if ((this.state[69] & 0x100) != 0) {
                                this.state[76] = 16;
                                switch (this.state[68]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        owner.scrollSpeed = owner.scrollPos = 0;
                                        setCommands(this.okCommand3, null);
                                        this.state[75] = 20;
                                        break;
                                    case 4:
                                        this.state[68] = 0;
                                        setCommands(null, null);
                                        this.state[75] = 18;
                                        break;
                                    // From the pause menu, entry 4 asks to restart (18) and entry
                                    // 5 asks to return to the title (19).
                                    case 5:
                                        this.state[68] = 0;
                                        setCommands(null, null);
                                        this.state[75] = 19;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.state[69] == 2) {
                                if (--this.state[68] < 0) {
                                    this.state[68] = owner.labels[1].length - 1;
                                }
                            } else if (this.state[69] == 64 && ++this.state[68] >= owner.labels[1].length) {
                                this.state[68] = 0;
                            }
                            break;
                        case 17:
                            if ((this.state[69] & 0x100) != 0) {
                                if (this.state[68] == 0) {
                                    owner.notifyDestroyed();
                                } else {
                                    this.state[68] = 0;
                                    setCommands(this.okCommand3, null);
                                    this.state[75] = 10;
                                }
                            } else if (this.state[69] == 2 || this.state[69] == 64) {
                                // In the confirm screens selection 0 means yes, and up or down
                                // toggles between 0 and 1.
                                this.state[68] ^= 1;
                            }
                            break;
                        case 18:
                            if ((this.state[69] & 0x100) != 0) {
                                if (this.state[68] == 0) {
                                    // Audio is resumed before stopAll, presumably so the paused
                                    // playback is stopped properly. state[58] is cleared before
                                    // the restart.
                                    this.audio.resume();
                                    this.audio.stopAll();
                                    this.state[58] = 0;
                                    this.state[75] = 12;
                                } else {
                                    this.state[68] = 0;
                                    setCommands(this.backCommand2, null);
                                    this.state[75] = 16;
                                }
                            } else if (this.state[69] == 2 || this.state[69] == 64) {
                                this.state[68] ^= 1;
                            }
                            break;
                        case 19:
                            if ((this.state[69] & 0x100) != 0) {
                                if (this.state[68] == 0) {
                                    this.audio.resume();
                                    this.audio.stopAll();
                                    this.state[75] = 51;
                                } else {
                                    this.state[68] = 0;
                                    setCommands(this.backCommand2, null);
                                    this.state[75] = 16;
                                }
                            } else if (this.state[69] == 2 || this.state[69] == 64) {
                                this.state[68] ^= 1;
                            }
                            break;
                        case 20:
                            if (this.state[69] != 0) {
                                if ((this.state[69] & 2) != 0) {
                                    if (owner.scrollPos > 0) {
                                        // The scroll step is half of a tenth of the height.
                                        // Example: 300 px moves 15 px per frame.
                                        owner.scrollSpeed = -this.canvasHeight / 10 / 2;
                                    }
                                } else if ((this.state[69] & 0x40) != 0
                                        && owner.scrollPos < (this.level.helpPages[this.state[68]].length + 1) * this.fontHeight - this.canvasHeight) {
                                    owner.scrollSpeed = this.canvasHeight / 10 / 2;
                                }
                            }
                            // Releasing up or down (mask 0x42) stops scrolling in the frame after
                            // the release.
                            if ((keyStateOld & 0x42) != 0) {
                                owner.scrollSpeed = 0;
                            }
                            if (owner.scrollSpeed != 0) {
                                owner.scrollPos += owner.scrollSpeed;
                                // The lower bound is checked first, so a page shorter than the
                                // screen stays at 0. Otherwise the position is clamped to (lines +
                                // 1) * fontHeight - canvasHeight.
                                if (owner.scrollPos <= 0) {
                                    owner.scrollSpeed = 0;
                                    owner.scrollPos = 0;
                                    break;
                                }
                                if (owner.scrollPos >= (this.level.helpPages[this.state[68]].length + 1) * this.fontHeight - this.canvasHeight) {
                                    owner.scrollSpeed = 0;
                                    owner.scrollPos = (this.level.helpPages[this.state[68]].length + 1) * this.fontHeight - this.canvasHeight;
                                }
                            }
                            break;
                        case 21:
                            if (isTimedOut() > 0) {
                                this.state[75] = 52;
                            }
                            break;
                        case 22:
                            this.state[75] = 23;
                        case 23:
                            loadPlayImages();
                            this.state[75] = 24;
                        case 24:
                            if ((this.state[69] & 0x100) != 0) {
                                this.state[75] = 53;
                            }
                            break;
                        case 30:
                            loadSelectImages();
                            setCommands(this.command, null);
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
                        // States 50 to 53 only free images and pick the next screen. The next
                        // screen's images load on the following frame, after the old ones have
                        // been released.
                        case 50:
                            this.state[75] = 11;
                            releaseStageImages();
                            unloadSelectImages();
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
                            unloadPlayImages();
                            break;
                        default:
                            this.state[75] = 0;
                            break;
                    }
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
         * backCommand and okCommand hold whatever is on the left and right soft keys, not a fixed
         * meaning. Passing null clears that side.
         */
        private void setCommands(Command left, Command right) {
            removeCommand(this.backCommand);
            removeCommand(this.okCommand);
            this.okCommand = null;
            this.backCommand = null;
            if (left != null) {
                addCommand(left);
                this.backCommand = left;
            }
            if (right != null) {
                addCommand(right);
                this.okCommand = right;
            }
        }

        /**
         * Synchronized because it is called both from key events and as a command handler.
         */
        public synchronized void onCommand(Command c, Displayable d) {
            if (c == this.exitCommand) {
                if (this.audio != null) {
                    this.audio.stopAll();
                }
                // Before state 7 the program quits at once. After that an exit confirmation is
                // shown first.
                if (this.state[75] < 7) {
                    this.owner.notifyDestroyed();
                } else {
                    this.state[68] = 0;
                    setCommands(null, null);
                    this.state[75] = 17;
                }
            } else if (c == this.okCommand2) {
                pauseGame();
            } else if (c == this.backCommand2) {
                // Resuming resets the fire repeat count and all left and right timing fields to
                // -1, so a press made before the pause is not continued.
                this.state[37] = 0;
                this.downLeftTime = -1L;
                this.frameCounter = -1L;
                this.downRightTime = -1L;
                this.rightReleaseTime = -1L;
                this.state[75] = 15;
                this.audio.resume();
                setCommands(this.okCommand2, null);
            } else if (c == this.helpCommand) {
                this.audio.stopAll();
                this.state[68] = 0;
                setCommands(this.okCommand3, null);
                this.state[75] = 10;
            } else if (c == this.okCommand3) {
                // From the help menu this returns to the title screen. From a help page it returns
                // to the menu saved in state[76] with that menu's soft key.
                if (this.state[75] == 10) {
                    this.state[75] = 8;
                } else {
                    if (this.state[76] == 16) {
                        setCommands(this.backCommand2, null);
                    } else {
                        setCommands(this.okCommand3, null);
                    }
                    this.state[75] = this.state[76];
                }
            } else if (c == this.command) {
                if (this.state[75] == 24) {
                    this.state[75] = 53;
                } else if (this.state[75] == 31) {
                    this.state[75] = 8;
                }
            }
        }

        public void keyPressed(int keyCode) {
            if (keyCode == -6 && this.backCommand != null) {
                onCommand(this.backCommand, null);
                return;
            }
            if (keyCode == -7 && this.okCommand != null) {
                onCommand(this.okCommand, null);
                return;
            }
            int j;
            switch (keyCode) {
                case 42:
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
                // The digit keys '0' and '5' act as fire, '2' as up, '4' as left, '6' as right and
                // '8' as down. Other keys go through getGameAction.
                case 48:
                case 53:
                    j = 8;
                    break;
                case 50:
                    j = 1;
                    break;
                case 52:
                    j = 2;
                    break;
                case 54:
                    j = 5;
                    break;
                case 56:
                    j = 6;
                    break;
                default:
                    j = getGameAction(keyCode);
                    break;
            }
            // During play, state[37] counts consecutive fire presses, and any other key resets it
            // to 0. The press times for left and right are recorded, and their release fields are
            // set back to -1.
            if (this.state[75] == 15) {
                if (j == 8) {
                    this.state[37]++;
                } else {
                    this.state[37] = 0;
                }
                if (j == 2) {
                    this.downLeftTime = System.currentTimeMillis();
                    this.frameCounter = -1L;
                } else if (j == 5) {
                    this.downRightTime = System.currentTimeMillis();
                    this.rightReleaseTime = -1L;
                }
            }
            if (j != 0) {
                // Only one direction bit survives per frame: a new press keeps a pending fire bit
                // (256) and replaces any earlier direction. This is why menus can test state[69]
                // == 2 or == 64 exactly. Bits are 1 << game action: 2 up, 4 left, 32 right, 64
                // down, 256 fire.
                this.state[71] = (this.state[71] & 256) | (1 << j);
            }
        }

        public void keyReleased(int keyCode) {
            int j;
            int j2 = getGameAction(keyCode);
            switch (keyCode) {
                case 50:
                    j = 1;
                    break;
                case 52:
                    j = 2;
                    break;
                case 54:
                    j = 5;
                    break;
                case 56:
                    j = 6;
                    break;
                default:
                    j = j2;
                    break;
            }
            if (this.state[75] == 15) {
                if (j == 2) {
                    // A release field of -2 makes the release clear that key's pair back to -1.
                    // Otherwise the release time is stored.
                    if (this.frameCounter == -2) {
                        this.downLeftTime = -1L;
                        this.frameCounter = -1L;
                    } else {
                        this.frameCounter = System.currentTimeMillis();
                    }
                } else if (j == 5) {
                    if (this.rightReleaseTime == -2) {
                        this.downRightTime = -1L;
                        this.rightReleaseTime = -1L;
                    } else {
                        this.rightReleaseTime = System.currentTimeMillis();
                    }
                }
            }
            this.state[70] |= 1 << j;
        }

        /**
         * Left empty so the platform shows no commands. paintSoftKeys draws the labels, and
         * keyPressed routes key codes -6 and -7 to them.
         */
        public void addCommand(Command c) {
        }

        public void removeCommand(Command c) {
        }

        private void paintSoftKeys(Graphics g) {
            g.setColor(8947848);
            // The clip and fill cover only the bar below canvasHeight, which run() reduced by the
            // bar height.
            g.setClip(0, this.canvasHeight, this.canvasWidth, this.fontHeight + 1);
            g.fillRect(0, this.canvasHeight, this.canvasWidth, this.fontHeight + 1);
            if (this.backCommand != null || this.okCommand != null) {
                int labelY = this.canvasHeight + 1;
                g.setColor(0);
                if (this.backCommand != null) {
                    g.drawString(this.backCommand.getLabel(), 1, labelY, 0 | 4 | 16);
                }
                if (this.okCommand != null) {
                    g.drawString(this.okCommand.getLabel(), this.canvasWidth - 1, labelY, 0 | 8 | 16);
                }
            }
        }
    }
}
