import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class driller extends MIDlet {
    public static byte[] bytes;
    String[][] labels = new String[5][];
    String[][] menuTitles = new String[5][];
    private int pendingSelection = 0;
    private byte[] buffer;
    int[][][] grid;
    private GameCanvas canvas;

    class GameCanvas extends Canvas implements Runnable {
        private int[] state;
        private Command okCommand2;
        private Command command;
        private Image[][] tileImages;
        private final int tileSize;
        private Image[] images;
        private final int[][] levelParams;
        boolean dirty;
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
        protected Loader audio;
        long downLeftTime;
        long frameCounter;
        long downRightTime;
        long rightReleaseTime;
        boolean dropped;
        boolean cleared;
        private final int[] bonusTable;
        int[] counts;
        int[] cooldowns;
        int[] counts3;
        int[] counts4;
        int[] effectTimes;
        int[] itemKinds;
        int[] itemX;
        int[] effectValues;
        int hudTimer;
        int flashStart;
        boolean paused;
        private final int[] palette;
        private byte[] levelData;
        public int canvasWidth;
        public int canvasHeight;
        private final driller owner;

        /**
         * Marks the 3-column strip around column x, from up to 16 rows above state[18] down to row
         * y. Empty cells and cells whose low nibble is 7 are skipped in every pass.
         */
        public void markArea(int x, int y) {
            int left = x - 1;
            int right = x + 1;
            // state[18] is -1 after resetState, which clamps to row 0 here.
            int startRow = state[18] - 16;
            if (startRow < 0) {
                startRow = 0;
            }
            int endRow = y;
            for (int row = startRow; row <= endRow; row++) {
                for (int col = left; col <= right; col++) {
                    if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && (cells[1][col][row] & 15) != 7) {
                        int index = (row * 7) + col;
                        // Keeps the low nibble of cells[2] and sets bit 16; higher bits are
                        // dropped.
                        cells[2][col][row] &= 15;
                        cells[2][col][row] |= 16;
                        cellKind[0][index] = state[73];
                    }
                }
            }
            if (state[16] == 2) {
                stageMiddleRows();
            }
            // Connections and groups are rebuilt from the first pass's marks before the second
            // pass reads cellIndex.
            computeConnectionsWithBarrier();
            buildGroups();
            // Reset so that any marked cell narrows the range; if nothing is marked, minIndex
            // stays above maxIndex.
            minIndex = bottomRow - 1;
            maxIndex = -1;
            firstRow = bottomRow - 1;
            cursor = -1;
            int fillValue = state[72];
            for (int row = startRow; row <= endRow; row++) {
                for (int col = left; col <= right; col++) {
                    if (0 <= col && col < 7 && 0 <= row && row < 100 && cells[1][col][row] != 0 && (cells[1][col][row] & 15) != 7) {
                        int index = (row * 7) + col;
                        int cell = cellIndex[0][index];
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
            // Cells just outside the strip on the left, right and below get -12, but only where
            // the cell beneath them is empty.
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
         * The y parameter is not read.
         */
        public void spawnItem(int x, int y, int kind) {
            // state[48] is the next free slot in an 8-entry ring; after slot 7 it wraps to 0.
            int slot = state[48];
            state[48] = slot + 1;
            if (state[48] > 7) {
                state[48] = 0;
            }
            effectTimes[slot] = state[73];
            itemKinds[slot] = kind;
            // Column scaled by 27, e.g. column 3 gives 81.
            itemX[slot] = x * 27;
            effectValues[slot] = state[36] - 13;
            // Kind -1 is shifted 4 to the right and lowered by state[5] + 2.
            if (itemKinds[slot] == -1) {
                itemX[slot] = itemX[slot] + 4;
                effectValues[slot] = effectValues[slot] + state[5] + 2;
            }
        }

        /**
         * No bounds check: x must be 0..6 and y 0..99. Nothing happens while state[31] is 6 or 7
         * or state[30] is 8 or 9.
         */
        public boolean placeBlock(int x, int y) {
            boolean placed = false;
            if (state[31] != 6 && state[31] != 7 && state[30] != 8 && state[30] != 9) {
                audio.play(2, true);
                spawnItem(x, y, state[39]);
                // Each placement scores state[39] and then raises it by 100, so after resetGame
                // the series is 100, 200, 300...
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
                // state[17] tracks the deepest cleared row.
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

        public void spawnShot(int x, int y, int dir) {
            if (dir == 1) {
                dropped = false;
                cleared = true;
                state[56] = state[56] + 1;
                spawnItem(x, y, -1);
            } else {
                state[57] = state[57] + 765;
                state[42] = state[42] - 20;
                spawnItem(x, y, 765);
            }
            // state[47] is the next free slot in a 4-entry ring.
            int slot = state[47];
            state[47] = slot + 1;
            if (state[47] > 3) {
                state[47] = 0;
            }
            counts[slot] = state[73];
            cooldowns[slot] = dir;
            counts3[slot] = x;
            if (dir == 1) {
                counts4[slot] = y - 6;
            } else {
                counts4[slot] = y;
            }
        }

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
                    // A limit of -1 makes updateLevel load level data on every stage.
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
            state[27] = 13;
            state[28] = 176;
            if (state[12] == 6) {
                state[12] = 3;
                images[0] = loadImage(state[12] + 29);
            }
            // levelParams values are out of 256, so 128 gives 50.
            state[25] = ((levelParams[state[12]][0] * 100) / 256);
            state[67] = state[65];
        }

        void resetGame() {
            state[54] = 100;
            state[56] = 2;
            state[57] = 0;
            state[58] = 0;
            state[60] = 0;
            state[61] = 0;
            paused = true;
            state[62] = 0;
            state[42] = 0;
            state[77] = 0;
            state[46] = 0;
            // If state[65] is outside 0..2, state[43] keeps its old value.
            switch (state[65]) {
                case 0:
                    state[43] = 100000;
                    break;
                case 1:
                    state[43] = 200000;
                    break;
                case 2:
                    // state[46] was zeroed just above, so this always reads bonusTable[0] and
                    // leaves state[46] at 1.
                    state[43] = bonusTable[state[46]];
                    state[46] = state[46] + 1;
                    break;
            }
            state[39] = 100;
            state[22] = 94;
            state[23] = -121;
            state[24] = 1;
            // The stage counter is zeroed above, so play starts at stage 1, which updateLevel
            // needs to avoid a negative record offset.
            state[58] = state[58] + 1;
            fillBaseRows();
            dropped = false;
            cleared = true;
            clearSlots();
            if (state[75] != 110) {
                setCommands(okCommand2, (Command) null);
            }
            hudTimer = state[72];
        }

        void updateLevel() {
            // Past the stage limit in state[66], the previous level values stay in force.
            if (state[66] <= 0 || state[58] <= state[66]) {
                int level;
                switch (state[65]) {
                    case 1:
                        level = state[58] + 5;
                        break;
                    case 2:
                        int stageNo = state[58];
                        if (stageNo <= 60) {
                            // Mode 2 stage to level: 1-10 gives 16-25, 11-20 gives 6-15, 21-25
                            // gives 16-20, 26-30 stays 26-30, 31-40 gives 21-30, 41-45 gives
                            // 21-25, 46-50 gives 31-35 and 51-60 gives 26-35.
                            level = 50 < stageNo ? (stageNo - 40) + 15 : 45 < stageNo ? (stageNo - 30) + 15 : 40 < stageNo ? (stageNo - 35) + 15 : 30 < stageNo ? (stageNo - 25) + 15 : 25 < stageNo ? (stageNo - 15) + 15 : 20 < stageNo ? (stageNo - 20) + 15 : 10 < stageNo ? stageNo - 5 : stageNo + 15;
                        } else {
                            // After stage 60, levels 16-35 repeat: stage 61 gives 16, 80 gives 35
                            // and 81 gives 16.
                            level = (((stageNo - 61) % 20) + 1) + 15;
                        }
                        break;
                    default:
                        level = state[58];
                        break;
                }
                int level2 = level - 1;
                // Each record is 17 bytes and level is 1-based. Bytes are read unsigned, and byte
                // 1 is divided by 5, so 200 gives 40.
                state[19] = ((levelData[(level2 * 17) + 1] & 255) * 10) / 50;
                state[20] = levelData[(level2 * 17) + 3] & 255;
                state[64] = (((levelData[(level2 * 17) + 4] & 255) * levelParams[state[12]][1]) / 256);
                state[26] = 80;
                state[29] = levelData[(level2 * 17) + 2] & 255;
            }
            updateScore();
            dirty = false;
        }

        public void resetState() {
            computeConnections();
            if (state[66] <= 0 || state[58] <= state[66]) {
                buildGroups();
            }
            minIndex = bottomRow - 1;
            maxIndex = -1;
            firstRow = bottomRow - 1;
            cursor = -1;
            stageTopRows();
            state[17] = -1;
            state[18] = -1;
        }

        public void clearSlots() {
            state[40] = -1;
            state[41] = -1;
            // -1 marks a free slot. The 4 and 8 sizes match the spawnShot and spawnItem rings.
            for (int i = 0; i < 4; i++) {
                counts[i] = -1;
            }
            state[47] = 0;
            for (int i2 = 0; i2 < 8; i2++) {
                effectTimes[i2] = -1;
            }
            state[48] = 0;
            state[49] = -1;
            state[50] = -1;
        }

        public void startGame() {
            state[30] = 2;
            state[31] = 2;
            state[33] = -1;
            state[34] = -1;
            state[37] = 0;
            // -1 means no press or release is pending.
            downLeftTime = -1L;
            frameCounter = -1L;
            downRightTime = -1L;
            rightReleaseTime = -1L;
            resetState();
            state[63] = -1;
            clearSlots();
            updateScore();
            state[73] = state[72];
            state[74] = state[72];
            state[32] = state[73];
            audio.play(state[65] == 2 ? 17 : 16, true);
        }

        public void awardBonus() {
            updateScore();
            // Truncated to whole hundreds first, so 250 gives 2000.
            int bonus = (state[53] / 100) * 1000;
            state[57] = state[57] + bonus;
        }

    }

}
