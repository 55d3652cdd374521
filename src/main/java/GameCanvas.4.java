import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private byte[] yMap = {-5, 80};
    private boolean hasKey = false;
    private byte imageCount = 36;
    private Image[] images = new Image[imageCount];
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();
    private Image backBuffer = Image.createImage(canvasWidth, canvasHeight);
    private int idleCounter = 0;
    private byte hintMode = 0;
    private byte selectedIndex = 0;
    private byte hintState = 0;
    private boolean needsRepaint = true;
    private byte holdFrames = 0;
    private byte chapter = 0;
    private byte area = 0;
    private byte loadPhase = 11;
    private static final byte SCENE_EVENT = 40;
    private static final byte SCENE_ENDING = 50;
    private byte scene;
    Image[] introImages = new Image[8];
    Random random;
    private int crossIdx = 0;
    private int loadAnimFrame = 0;
    private int loadBarCursor = 0;
    private int panelW;
    private int panelH;
    private int centerY;
    private int panelY;
    private int panelX;
    private int shadowStep;
    private int[] starX = new int[16];
    private int[] starY = new int[16];
    private int shineX = 0;
    private int itemCount = 15;
    /**
     * 10 rows, 9 columns and 4 layers per cell.
     */
    private byte[][][] tileData = new byte[10][9][4];
    private short[] playerPos = new short[2];
    private byte bannerIndex = 0;
    private byte facing = 0;
    private int[][] flags = new int[flagCount][7];
    private byte inventorySize = 20;
    private byte[] inventory = new byte[inventorySize];
    private byte doTarget = -1;

    /**
     * Touching edges count as overlap: a box at x 0 with width 10 overlaps one at x 10.
     */
    private boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return !(ax > bx + bw || ax + aw < bx || ay > by + bh || ay + ah < by);
    }

    private void advanceLoad() {
        switch (loadAnimFrame) {
            case 0:
                // crossIdx counts ticks down and each frame advances when it reaches 0. The first
                // call starts from 0, wraps to -1 and is reloaded with 5.
                if (--crossIdx < 0) { crossIdx = 5; break; }
                if (crossIdx == 0) {
                    crossIdx = 5;
                    loadAnimFrame++;
                }
                break;
            case 6:
                // Leaving frame 6 loads 10, so frame 7 lasts twice as long as the others.
                if (--crossIdx == 0) {
                    crossIdx = 10;
                    loadAnimFrame++;
                }
                break;
            default:
                if (--crossIdx == 0) {
                    // After frame 8 intro images 0 to 6 are released, image 7 is kept, and a fresh
                    // images array is allocated.
                    if (loadAnimFrame == 8) {
                        for (int j = 0; j < 7; j++) introImages[j] = null;
                        System.gc();
                        scene = 1;
                        images = new Image[imageCount];
                        break;
                    }
                    crossIdx = 5;
                    loadAnimFrame++;
                }
                break;
        }
    }

    private void loadImages() {
        // One image loads per call so the bar advances between loads. Calls 0 to 32 load images 0
        // to 32, and the next call loads 33 to 35 together and switches to scene 2.
        if (loadBarCursor > 32) {
            loadBarCursor = 0;
            introImages = null;
            System.gc();
            scene = 2;
            images[33] = loadImage(33);
            images[34] = loadImage(34);
            images[35] = loadImage(35);
        } else {
            if (loadBarCursor < imageCount) {
                images[loadBarCursor] = loadImage(loadBarCursor);
            }
            loadBarCursor++;
        }
    }

    private void paintLoad(Graphics g) {
        /* background */
        g.setColor(0x0000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (loadBarCursor < 10) {
            /* colour gradient, two lines per step */
            for (int i = 0; i < centerY; i++) {
                // i is used directly as red and green, so centerY must not exceed 256. Each step
                // paints two rows, covering 2*centerY rows from centerY down.
                g.setColor(i, i, Math.min(255, i * 5));
                g.drawLine(0, i * 2 + centerY, canvasWidth, i * 2 + centerY);
                g.drawLine(0, i * 2 + centerY + 1, canvasWidth, i * 2 + centerY + 1);
            }
            g.setClip(panelX, panelY, panelW, panelH);
            g.drawImage(introImages[1], panelX, panelY, 0);
            for (int i = 0; i < 2; i++) {
                g.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
                g.drawLine(shineX + i + panelX, panelY, shineX + i + panelX, panelY + panelH - 2 - 3);
                g.drawLine(shineX - i + panelX, panelY, shineX - i + panelX, panelY + panelH - 2 - 3);
            }
            g.drawImage(introImages[1], panelX, panelY - panelH, 0);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // The shine moves 7 px per frame and wraps at shadowStep, which must be non-zero.
            shineX = (shineX + 7) % shadowStep;
            /* stars */
            g.setColor(255, 255, 255);
            for (int i = 0; i < 16; i++) {
                drawStar(g, starX[i], starY[i], 1);
            }
            // One random star is drawn larger each frame.
            int u = randomBelow(16);
            drawStar(g, starX[u], starY[u], 2);

        } else {
            /* loading text */
            final int fillCol = 0xF209FF;
            final int outlineCol = 0xFFFFFF;
            drawOutlinedText(g, "载入中", canvasWidth / 2, canvasHeight - 50, fillCol, outlineCol, Graphics.HCENTER | Graphics.TOP);

        }

        /* progress bar outer frame */
        final int barColor = 0xE4DC04;
        g.setColor(barColor);
        // The frame is 101 px wide, centred, and sits itemCount pixels above the bottom.
        g.drawRoundRect((canvasWidth - 101) / 2, canvasHeight - itemCount, 101, 6, 2, 2);

        /* progress bar inner */
        for (int i = 0; i < loadBarCursor; i++) {
            int r = 250 - i * 7;
            int b = i * 3;
            int gg = 150 + i * 3;
            g.setColor(r, gg, b);
            g.fillRect((canvasWidth - 101) / 2 + 3 * i + 2, canvasHeight - itemCount + 2, 2, 3);
        }
    }

    private int randomBelow(int bound) {
        // Clearing the sign bit keeps the value non-negative, so the result is in 0..bound-1. A
        // bound of 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    private void drawStar(Graphics g, int x, int y, int size) {
        if (size == 1) {
            g.drawLine(x, y, x, y);
        } else if (size == 2) {
            g.drawLine(x - size, y, x + size, y);
            g.drawLine(x, y - size, x, y + size);
            // With size 2 the rectangle spans 3x3 pixels.
            g.drawRect(x - 1, y - 1, size, size);
        }
    }


    /**
     * On failure this logs the index and returns null, so the images slot stays null.
     */
    private final Image loadImage(int index) {
        Image im = null;

        try {
            im = Image.createImage("/" + index + ".png");
        } catch (Exception e) {
            System.out.println("image load error : " + index);
        }

        return im;
    }

    /**
     * The first colour is drawn at the eight neighbours as a one-pixel ring, and the second colour
     * is drawn last at the centre so it sits on top.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setColor(fillColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x, y, anchor);
    }

    private void drawTile(Graphics g, int image, int x, int y, int tilesInRow, int tilesInCol, int serial){
        // Serials past the last cell draw nothing.
        if (serial >= tilesInRow * tilesInCol){
            return;
        }

        // Serials run left to right, then top to bottom. With 4 columns, serial 6 is row 1, col 2.
        // The sheet is offset so that cell sits at (x,y), and the clip hides the rest.
        int row = (serial / tilesInRow);
        int col = serial % tilesInRow;
        int tileSizeW = images[image].getWidth() / tilesInRow;
        int tileSizeH = images[image].getHeight() / tilesInCol;
        // The clip is left narrowed, so callers must reset it before drawing whole images.
        g.setClip(x, y, tileSizeW, tileSizeH);
        g.drawImage(images[image], x - tileSizeW * col, y - (tileSizeH) * row, 0);
    }

    private void drawTileDirect(Graphics g, int image, int x, int y, int tilesInRow, int tilesInCol, int serial){
        int row = serial/tilesInCol;
        int col = serial%tilesInCol;
        int tileSizeW = images[image].getWidth() / tilesInRow;
        int tileSizeH = images[image].getHeight() / tilesInCol;
        if (serial > tilesInRow * tilesInCol){
            return;
        }
        g.setClip(x, y, tileSizeW, tileSizeH);
        // The sheet is mirrored, so a column c lands at tilesInRow-1-c. Shifting left by that many
        // tile widths brings it to x. With 4 columns, serial 1 shifts left by 2 widths.
        DirectUtils.getDirectGraphics(g).drawImage(images[image], x + tileSizeW * (serial % tilesInRow + 1 - tilesInRow), y - tileSizeH * (serial / tilesInRow), 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void loadMap() throws IOException {
        InputStream is = getClass().getResourceAsStream("/map.bin");
        DataInputStream in = new DataInputStream(is);
        // Each area is one block of 10*9*4 = 360 bytes, so area 2 starts at byte 720.
        int pos = area * 10 * 9 * 4;
        in.skip(pos);
        // The file stores each layer as a whole plane, rows then columns, while tileData is
        // indexed [row][col][layer]; the loop order must follow the file.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 9; k++) {
                    tileData[j][k][i] = in.readByte();
                }
            }
        }
        /* patch the loaded map with the current story state */
        if (chapter == 1 || chapter == 2){
            for (int i = 0; i < inventorySize; i++){
                if (inventory[i] == 16){
                    tileData[2][1][1] = -1;
                    tileData[2][1][3] = 0;
                    break;
                }
            }
            for (int i = 0; i < inventorySize; i++){
                if (inventory[i] == 20){
                    tileData[8][0][1] = -1;
                    tileData[9][0][1] = -1;
                    tileData[8][1][1] = -1;
                    tileData[9][1][1] = -1;
                    tileData[8][0][3] = 0;
                    tileData[9][0][3] = 0;
                    tileData[8][1][3] = 0;
                    tileData[9][1][3] = 0;
                    break;
                }
            }
        }else if (chapter == 3 || chapter == 4){
            if (area == 1){
                // Items 24 and 23 are counted. Holding neither places 24, holding one places 23,
                // and holding both places nothing.
                byte key = 0;
                for (int i = 0; i < inventorySize; i++){
                    if (inventory[i] == 2){
                        tileData[4][7][3] = 0;
                    }
                    if (inventory[i] == 24){
                        key++;
                    }
                    if (inventory[i] == 23){
                        key++;
                    }
                }
                if (flags[20][1] == 1 && !hasKey){
                    if (key == 0){
                        tileData[3][2][3] = 24;
                    }
                    if (key == 1){
                        tileData[3][2][3] = 23;
                    }
                }
                if (flags[3][1] == 1){
                    tileData[2][8][0] = 20;
                    tileData[3][8][0] = 21;
                    tileData[4][8][0] = 4;
                    tileData[2][8][2] = 3;
                    tileData[4][8][2] = 0;
                }
            }
        }else if (chapter == 7){
            if (area == 1){
                tileData[4][7][3] = 0;
                tileData[2][8][0] = 20;
                tileData[3][8][0] = 21;
                tileData[4][8][0] = 4;
                tileData[2][8][2] = 3;
                tileData[4][8][2] = 0;
            } else if (area == 2){
                tileData[4][4][1] = 79;
                tileData[5][4][1] = 77;
                tileData[4][4][3] = 30;
                tileData[5][4][3] = 31;
                // Loading this area sets hasKey, which stops the item from being placed again on
                // later loads.
                hasKey = true;
            } else if (area == 4) {
                tileData[5][1][1] = -1;
                tileData[5][2][1] = -1;
                tileData[6][1][1] = -1;
                tileData[5][1][3] = 0;
                tileData[6][1][3] = 0;
                tileData[5][8][1] = -1;
                tileData[5][8][3] = 0;
                tileData[0][8][1] = -1;
                tileData[0][8][3] = 0;
                tileData[2][1][1] = 48;
                tileData[2][1][3] = 22;
            } else if (area == 5) {
                tileData[4][4][1] = -1;
                tileData[4][4][2] = 0;
                if (flags[26][1] == 2) {
                    tileData[6][1][0] = 4;
                    tileData[7][1][0] = 40;
                    tileData[6][1][3] = 0;
                }
            } else if (area == 3) {
                if (flags[10][1] == 1){
                    flags[5][0] = 0;
                    flags[5][2] = 0;
                    flags[5][3] = 1680;
                    flags[5][4] = 49;
                    flags[5][5] = 0;
                    flags[5][6] = 88;
                    tileData[7][2][1] = 80;
                    tileData[7][2][3] = 5;
                }
            }
        } else if (chapter == 8 || chapter == 9){
            if (flags[6][1] > 0){
                tileData[9][1][1] = -1;
                tileData[9][1][3] = 0;
                tileData[1][5][0] = 4;
                tileData[4][6][1] = 80;
                tileData[4][6][3] = 11;
            }
        } else if (chapter == 10){
            if (flags[21][1] > 0){
                tileData[7][1][1] = -1;
            }
            if (flags[6][1] > 0){
                tileData[4][8][0] = 20;
                tileData[5][8][0] = 21;
                tileData[6][8][0] = 4;
                tileData[4][8][3] = 6;
                tileData[6][8][3] = 0;
            }
            for (int i = 0; i < inventorySize; i++){
                if (inventory[i] == 17){
                    break;
                }
                // Reaching the last slot without hitting the break means item 17 is not held.
                if (i == inventorySize - 1){
                    if (flags[3][1] > 0){
                        tileData[8][2][3] = 17;
                    }
                }
            }
            for (int i = 0; i < inventorySize; i++){
                if (inventory[i] == 11){
                    tileData[9][8][1] = -1;
                    tileData[9][8][3] = 0;
                    if (flags[11][1] == 1){
                        tileData[2][6][1] = 60;
                    }
                }
            }
            if (flags[2][1] == 1){
                tileData[0][6][1] = -1;
                tileData[0][6][3] = 0;
            }
            if (flags[4][1] == 2){
                tileData[0][5][1] = -1;
                tileData[0][5][3] = 0;
            }
        }

        // The whole background is rendered once per load into backBuffer.
        Graphics g = backBuffer.getGraphics();
        g.setColor(0x0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int image = 0;
        int x = 0;
        int y = 0;
        // x and y are the column and row counts of the chosen tile sheet.
        if (area == 0 || area == 1 || area == 4 || area == 5 || area == 6) {
            image = 4;
            x = 8;
            y = 5;
        } else if (area == 2) {
            image = 15;
            x = 7;
            y = 2;
        } else if (area == 3) {
            image = 9;
            x = 8;
            y = 2;
        }else if (area == 7){
            image = 18;
            x = 7;
            y = 1;
        }

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++) {
                // Layer 0 holds 1-based tile serials, so 0 becomes -1: row 0 and column -1 put the
                // sheet one tile right of the clip, which leaves the cell empty. The grid starts
                // at (16,16), leaving a one-tile border.
                drawTile(g, image, j * 16 + 16 * 1, i * 16 + 16, x, y, tileData[i][j][0] - 1);
            }
        }
        if (area == 0 || area == 1 || area == 4 || area == 6) {
            for (int i = 0; i < 11; i++) {
                drawTile(g, 29, i * 16, 0, 4, 4, 2);
            }

            drawTile(g, 4, 0, 16, 8, 5, 0);
            drawTile(g, 4, canvasWidth - 16, 16, 8, 5, 0);
            for (int i = 1; i < 10; i++) {
                drawTile(g, 29, 0, i*16 + 16, 4, 4, 0);
                drawTile(g, 29, canvasWidth - 16, i*16 + 16, 4, 4, 1);
            }
            drawTile(g, 30, 0, 16, 2, 1, 0);
            drawTile(g, 30, canvasWidth - 19, 16, 2, 1, 1);
        } else if (area == 2) {
            for (int i = 0; i < 11; i++) {
                drawTile(g, 29, i * 16, 0, 4, 4, 3);
            }
            drawTile(g, image, canvasWidth - 16, 16, x, y, 12);
            drawTile(g, image, canvasWidth - 16, 32, x, y, 11);
            drawTile(g, image, canvasWidth - 16, 48, x, y, 9);
            drawTile(g, 35, 0, 16, 4, 1, 0);
            drawTile(g, 35, 0, 32, 4, 1, 1);
            drawTile(g, 35, 0, 48, 4, 1, 3);
            for (int i = 0; i < 7; i++) {
                drawTile(g, image, canvasWidth - 16, i * 16 + 64, x, y, 10);
                drawTile(g, 35, 0, i*16 + 64, 4, 1, 2);
            }
        } else if (area == 5) {
            for (int i = 0; i < 9; i++) {
                drawTile(g, 29, i * 16 + 16, 32, 4, 4, 2);
            }
            drawTile(g, 4, 16, 48, 8, 5, 0);
            drawTile(g, 4, canvasWidth - 16 * 2, 48, 8, 5, 0);
            for (int i = 1; i < 6; i++) {
                drawTile(g, 29, 16, i*16 + 16 + 32, 4, 4, 0);
                drawTile(g, 29, canvasWidth - 16 - 16, i*16 + 16 + 32, 4, 4, 1);
            }
            drawTile(g, 30, 16, 48, 2, 1, 0);
            drawTile(g, 30, canvasWidth - 16 - 3 - 16, 48, 2, 1, 1);
        } else if (area == 3) {
            drawTile(g, 29, 0, 0, 4, 4, 12);
            for (int i = 0; i < 10; i++) {
                drawTile(g, 29, i * 16 + 16, 0, 4, 4, 13);
            }
            for (int i = 0; i < 10; i++) {
                drawTile(g, image, 0, 16 + i * 16, x, y, 13);
            }

            for (int i = 0; i < 6; i++) {
                drawTile(g, image, canvasWidth - 16, 80 + i * 16, x, y, 13);
            }
            drawTile(g, 29, 0, 16, 4, 4, 10);
            drawTile(g, 29, 0, 32, 4, 4, 14);
            drawTile(g, 29, 0, 48, 4, 4, 11);
            drawTile(g, 29, 0, 64, 4, 4, 11);
            drawTile(g, image, canvasWidth - 16, 16, x, y, 1);
            drawTile(g, image, canvasWidth - 16, 32, x, y, 3);
            drawTile(g, image, canvasWidth - 16, 48, x, y, 0);
            drawTile(g, image, canvasWidth - 16, 64, x, y, 0);

            for (int i = 0; i < 6; i++){
                drawTile(g, 29, i * 32, 16 *10, 4, 4, 15);
                drawTile(g, 29, i * 32 + 16, 16 *10, 4, 4, 8);
            }

            // The clip is reset because drawTile leaves it narrowed to one tile.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(images[11], 0, 64, 0);
            g.drawImage(images[11], 0, 96, 0);
            g.drawImage(images[11], 0, 128, 0);
        }else if (area == 7){
            for (int i = 0; i < 11; i++) {
                drawTile(g, 29, i * 16, 0, 4, 4, 9);
            }
            for (int i = 0; i < 10; i++) {
                drawTile(g, 29, 0, 16 + i*16, 4, 4, 6);
                drawTile(g, 29, canvasWidth - 16, 16 + i*16, 4, 4, 7);
            }
            drawTile(g, 30, 0, 16, 2, 1, 0);
            drawTile(g, 30, canvasWidth - 19, 16, 2, 1, 1);
        }
        // Every load puts the player at (64,64).
        playerPos[0] = 64;
        playerPos[1] = 64;
        // Facing is kept only in chapters 1, 2, 3, 4 and 7.
        if (!(chapter == 7) && !(chapter == 1) && !(chapter == 2) && !(chapter == 3) && !(chapter == 4)){
            facing = 0;
        }
        if (chapter == 1 || chapter == 2){
            tileData[2][5][3] = 0;
            tileData[3][5][3] = 0;
        }
        if (chapter == 7){
            if ((inventory[0] == 6 || inventory[0] == 8) && area == 3) {
                flags[4][1] = 1;
            }
        }
        if (chapter == 11) {
            tileData[7][2][1] = -1;
            tileData[7][2][3] = 0;
            tileData[2][7][2] = 0;
            tileData[3][7][2] = 0;
            tileData[2][8][2] = 0;
            tileData[3][8][2] = 0;
            tileData[4][4][3] = 0;
            tileData[5][4][3] = 0;
        }
    }

    private void reset() {
        // Sets scene to 10, then puts loadPhase back to 11.
        setLoadPhase((byte)10);
        loadPhase = 11;
    }

    /**
     * Every change clears the selection and forces a repaint. State 2 also restarts holdFrames.
     */
    private void setNextScene(int scene, int state) {
        needsRepaint = true;
        hintMode = (byte)scene;
        hintState = (byte)state;
        selectedIndex = 0;
        if (state == 2){
            holdFrames = 0;
        }
    }


    /**
     * dir 0 points up, 1 down and 2 right. Any other value draws nothing but still resets the
     * clip.
     */
    private void drawArrow(Graphics g, int x, int y, int dir) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // ARGB with full alpha, as DirectGraphics expects.
        final int color = 0xffff0000;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        switch (dir) {
            case 0:
                dg.fillTriangle(x, y, x + 2, y - 5, x + 4, y, color);
                break;
            case 1:
                dg.fillTriangle(x, y, x + 2, y + 5, x + 4, y, color);
                break;
            case 2:
                dg.fillTriangle(x, y, x + 4, y + 4, x, y + 8, color);
                break;
        }
    }


    private void setLoadPhase(byte tag) {
        scene = tag;
        switch (scene) {

        }
    }
    private void drawSmallArrow(Graphics g, int x, int y, int dir, int color) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        switch (dir) {
            case 0:
                dg.fillTriangle(x, y, x + 2, y - 5, x + 4, y, color);
                break;
            case 1:
                dg.fillTriangle(x, y, x + 2, y + 5, x + 4, y, color);
                break;
        }
    }
}
