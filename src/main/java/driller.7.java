import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class driller extends MIDlet {
    public static byte[] data;
    String[][] labels = new String[5][];
    String[][] menuTitles = new String[5][];
    private int pendingSelection = 0;
    private int level = 0;
    private byte[] buffer;
    int[][][] grid;
    private GameCanvas canvas;

    class GameCanvas extends Canvas implements Runnable {

        private int[] state;
        private Command backCommand;
        private Command backCommand2;
        private Command command;
        private final int tileSize;
        private Image[] images;
        int[][][] cells;
        int[][] cellKind;
        int bottomRow;
        int firstRow;
        int cursor;
        protected Loader audio;
        long frameCounter;
        boolean dropped;
        int[] counts;
        int[] itemKinds;
        boolean paused;
        private final int[] COLORS_INT;
        Font font;
        public int canvasWidth;
        public int canvasHeight;
        Graphics graphics;
        private final driller owner;

        // Draws a filled right triangle with its outline; the sign of x2 * y2 picks the third corner.
        private void drawTriangle(Graphics gfx, int x, int y, int x2, int y2) {
            int dx = x + x2;
            int dy = y + y2;
            int xt, yt;
            // When x2 * y2 > 0 the third corner is (x - x2, y + y2), else (x + x2, y - y2); x=10,
            // y=10, x2=4, y2=4 gives corners (10,10), (14,14), (6,14).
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

        private final boolean isWalkable(int x, int y) {
            // A cell flagged 0x10 in layer 2 is passable only while state[12] is not 4 and
            // state[73] has not passed cellKind[0][y * 7 + x]; that index is unique only while x
            // stays below 7.
            return this.cells[1][x][y] != 0 &&
                    (this.cells[1][x][y] & 0xf) != 7 &&
                    ((this.cells[2][x][y] & 0x10) == 0 ||
                            (state[12] != 4
                            && (state[73] - this.cellKind[0][y * 7 + x]) < 1));

        }

        private final boolean isClear(int x, int y) {
            // Same test as isWalkable, but a cell flagged 0x20 in layer 2 is also rejected.
            return this.cells[1][x][y] != 0 &&
                    (this.cells[1][x][y] & 0xf) != 7 &&
                    (this.cells[2][x][y] & 0x20) == 0 &&
                    ((this.cells[2][x][y] & 0x10) == 0 ||
                            (state[12] != 4
                            && (state[73] - this.cellKind[0][y * 7 + x]) < 1));

        }

        private final void drawScaledRegion(Graphics graphics, Image image, int cellX,
                        int cellY, int destX, int destY, int srcX, int srcY, int srcW, int srcH) {

            // Multiplying before dividing keeps precision: 27 maps to 20, 10 maps to 7.
            drawRegionAt(graphics, image, cellX * 20 / 27 + destX, cellY * 20 / 27 + destY,
                            srcX, srcY, srcW, srcH);
        }

        private final void drawRegionAt(Graphics graphics, Image image, int x, int y,
                        int srcX, int srcY, int srcW, int srcH) {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0,
                            x, y, Graphics.TOP | Graphics.LEFT);
        }

        private final void drawMirroredRegion(Graphics graphics, Image image,
                        boolean right, int cellX, int cellY, int destX, int destY,
                        int srcX, int srcY, int srcW, int srcH) {
            // Transform 2 is the MIDP mirror transform, so true flips the region horizontally.
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, right ? 2 : 0,
                        cellX * 20 / 27 + destX, cellY * 20 / 27 + destY,
                        Graphics.TOP | Graphics.LEFT);
        }

        public void runIntro() {
            // A 1x1 off-screen target; paint tells it apart from the display by identity, so loop
            // frames render the game while repaints show progress.
            graphics = Image.createImage(1, 1).getGraphics();

            byte[] fileBytes = owner.buffer;
            // The stored sound setting is read before audio is muted for the run, and it is
            // restored afterwards.
            boolean soundOn = fileBytes[0] == 0;
            audio.setEnabled(false, null);
            state[75] = 110;
            releaseStageImages();
            unloadSelectImages();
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
                    // This equals 27 plus whole seconds elapsed, so the tick runs from 27 up to
                    // 53; 13500 ms gives 40.
                    owner.setTick(27 + (((int) elapsed * 27) / 27000));
                    repaint();
                    needRedraw = false;
                }

                state[37] = 1;
                update();
                paint(graphics);
                // state[74] keeps the previous frame number, while state[72] and state[73] both
                // advance by one.
                state[74] = state[73];
                state[72] = state[73] = state[73] + 1;

                Thread.yield();
                long delta = System.currentTimeMillis() - start;
                // A zero or over-one-second delta is replaced by 16 ms, so the loop always
                // advances and a stall cannot skip simulated time.
                if (delta == 0 || delta > 1000) {
                    delta = 16;
                }
                if ((elapsed / 1000) != ((elapsed + delta) / 500)) {
                    needRedraw = true;
                }
                elapsed += delta;

            } while (elapsed < 27000);

            releaseLevelImages();

            state[69] = 0;
            audio.stop();
            audio.setEnabled(soundOn, null);
            // Dropping the off-screen target makes later paints in states 110 and 5 show progress,
            // and frees it before image 11 is loaded.
            graphics = null;
            System.gc();
            images[11] = loadImage(38);

            tickAndRepaint(1);
        }

        public synchronized void paint(Graphics graphics) {
            graphics.setFont(font);
            // Every paint except in state 15 requests a collection.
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
                    if (graphics != this.graphics) {
                        drawProgress(graphics);
                    }
                    else {
                        renderFrame(graphics);
                    }
                    break;
                case 5:
                    if (graphics != this.graphics) {
                        drawProgress(graphics);
                    }
                    else {
                        renderFrame(graphics);
                    }
                    break;
                case 18:
                    drawMenu(graphics, 3);
                    break;
                case 19:
                    drawMenu(graphics, 2);
                    break;
                case 16:
                    drawMenu(graphics, 1);
                    break;
                case 20:
                    drawScrollingText(graphics);
                    break;
                case 17:
                    drawMenu(graphics, 4);
                    break;
                case 10:
                case 4:
                    drawMenu(graphics, 0);
                    break;
                case 31:
                    paintSelect(graphics);
                    break;
                case 24:
                    paintPlay(graphics);
                    break;
            }
            // Soft keys are drawn on top in every state.
            paintSoftKeys(graphics);
        }
    }
}
