import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One full-screen canvas holds the whole game state. scene selects what paint draws, and chapter
 * and area select the room and its extras.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private byte pendingAction = -1;
    private byte introFrame = 0;
    private byte endingStage = 0;
    /**
     * This is the start position of the chapter 8 cutscene sprite. It is changed in place during
     * that scene, so it holds only for the first run.
     */
    private byte[] bounds = {-5, 80};
    private byte[] flyOffset = {25, 64};
    private byte delay = 0;
    private byte fadeStep = 0;
    private boolean hasKey = false;
    private byte cutsceneFlag = 0;
    private boolean byteFlag = false;

    private byte hintMode = 0;
    private byte hintState = 0;

    private Image[] images = new Image[imageCount];
    /**
     * The canvas size is read once at construction, and the back buffer is created at that size.
     */
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();
    private Image backBuffer = Image.createImage(canvasWidth, canvasHeight);

    /**
     * 0, 0 are the MIDP face and style constants for the system face in plain style.
     */
    private static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    private boolean musicOn = true;

    private short tick = 0;
    private byte chapter = 0;
    private byte area = 0;
    private byte phase = 11;

    private static final byte SCENE_EVENT = 40;
    private byte scene;

    Image[] introImages = new Image[8];
    private String[] menuItems = {
            "开始游戏", "继续游戏", "帮助信息", "", "退出游戏"
    };
    private String[] menuItemsReturn = {
            "返回游戏", "保存游戏", "帮助信息", "", "系统菜单"
    };
    private int menuIndex = 0;
    private boolean canExit = false;
    private byte fadeValue = 0;

    /**
     * The map is [row][col][layer], 10 rows by 9 columns of 16-pixel cells. Layer 1 is the drawn
     * tile value, and layers 2 and 3 decide the character's pose.
     */
    private byte[][][] tileData = new byte[10][9][4];
    /**
     * These are [x, y] pixel positions relative to the map origin, which is drawn at (16,16).
     */
    private short[] roleMapCoord = new short[2];

    private byte inputStart = 0;
    private byte frameCount = 0;
    private StringBuffer textBuffer = new StringBuffer();
    private boolean finished = false;
    private boolean choiceOpen = false;
    private boolean actionPending = false;
    private boolean actionMode = false;
    private boolean dialogOpen = false;
    private byte areaPartFlag = 0;
    private byte choice = 0;
    private boolean dialogBold = false;

    private int[][] flags = new int[flagCount][7];
    private byte inventorySize = 20;
    private byte[] inventory = new byte[inventorySize];
    private byte keyHeld = 0;
    private short actionTimer = 0;
    private byte actionType = 0;

    /**
     * Entries 0–9 are drifting particles and entry 10 is a single moving sprite.
     */
    private short[][] enemyPos = new short[11][2];
    private byte[] columnState = new byte[11];
    private boolean cutsceneActive = false;
    private byte health = 0;

    /**
     * paint does more than draw. It advances introFrame, delay, cutsceneFlag and the random
     * particle state, and it switches scene, chapter and actionType. How often repaint runs
     * therefore sets the pace of the game.
     */
    protected void paint(Graphics g) {
        g.setFont(font);

        switch (scene) {
            case 0:  // 动画片头
            {
                try {
                    // t0 is shown for frames 0–9 and t1 from 10. At 20 the image is released and
                    // scene 1 begins. Load failures are ignored here.
                    if (introFrame == 0) {
                        introImages[0] = Image.createImage("/t0.png");
                    } else if (introFrame == 10) {
                        introImages[0] = Image.createImage("/t1.png");
                    }
                } catch (Exception e) {
                }
                g.setColor(16777215);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.drawImage(introImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                introFrame++;
                if (introFrame >= 20) {
                    introImages[0] = null;
                    scene = 1;
                }
                break;
            }
            case 1:
                paintLoad(g);
                break;
            case 4:
            case 60: {
                {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(6737049);
                    g.fillRect(canvasWidth / 2 - 40, 32, 80, 138);
                    g.setColor(0);
                    g.drawRect(canvasWidth / 2 - 40 + 1, 34, 77, 134);
                    g.setColor(16777062);
                    g.fillRect(canvasWidth / 2 - 40, 68 + 102, 80, 1);
                    // Two clip windows draw slices of the same image. The top band shows its first
                    // 33 rows at y = 23. The bottom band draws the image at y = 145, so the 8-row
                    // window at y = 178 shows rows 33–40.
                    g.setClip(31, 23, 114, 33);
                    g.drawImage(images[1], 31, 23, 0);
                    g.setClip(31, 178, 114, 8);
                    g.drawImage(images[1], 31, 145, 0);

                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(images[2], canvasWidth / 2, 45, Graphics.HCENTER | Graphics.TOP);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    String optionText = new String();
                    for (int i = 0; i < menuItems.length; i++) {
                        // Row 3 holds an empty string in both arrays and is always replaced by the
                        // sound state. Scene 4 uses menuItems and scene 60 uses menuItemsReturn.
                        if (i == 3) {
                            if (musicOn) optionText = "声音开启";
                            else optionText = "声音关闭";
                        } else if (scene == 4) {
                            optionText = menuItems[i];
                        } else if (scene == 60) {
                            optionText = menuItemsReturn[i];
                        }
                        if (i == menuIndex)
                            g.setColor(13260);
                        else
                            g.setColor(16777215);

                        // Rows are 20 pixels apart from y = 68; for example, menuIndex 2 draws at
                        // y = 108.
                        g.drawString(optionText, canvasWidth / 2, 68 + i * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setColor(0);
                    // Six black dots on even offsets and six on odd offsets mark a 12-pixel edge
                    // on both sides of the selected row.
                    for (int i = 0; i < 6; i++) {
                        g.fillRect(canvasWidth / 2 - 40, 68 + menuIndex * 20 + (i * 2), 1, 1);
                        g.fillRect(canvasWidth / 2 + 39, 68 + menuIndex * 20 + (i * 2), 1, 1);
                    }
                    g.setColor(16777062);
                    for (int i = 0; i < 6; i++) {
                        g.fillRect(canvasWidth / 2 - 40, 68 + menuIndex * 20 + (i * 2) + 1, 1, 1);
                        g.fillRect(canvasWidth / 2 + 39, 68 + menuIndex * 20 + (i * 2) + 1, 1, 1);
                    }
                    g.setColor(10079436);
                    g.fillRect(25, 68 + 1 + 4 + 20 * menuIndex, 8, 1);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.fillTriangle(25, 68 + 1 + menuIndex * 20, 25, 68 + 5 + 20 * menuIndex, 31, 68 + 5 + 20 * menuIndex, -1);
                    dg.fillTriangle(25, 68 + 6 + menuIndex * 20, 25, 68 + 10 + 20 * menuIndex, 31, 68 + 6 + 20 * menuIndex, -4144960);
                    break;
                }
            }
            case 2: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.drawImage(images[31], 0, 0, 0);
                g.drawImage(images[33], canvasWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(images[32], canvasWidth / 2, 102 + 18, Graphics.HCENTER | Graphics.TOP);

                for (int column = 0; column < 11; column++) {
                    // Each column cycles 0→3. State 3 is drawn as two pieces with random vertical
                    // offsets, and on the next frame it restarts at 0 or 1.
                    if (columnState[column] == 3) {
                        columnState[column] = (byte) randomBelow(2);
                    }
                    if (randomBelow(4) == 0) {
                        columnState[column]++;
                    }
                    if (columnState[column] == 3) {
                        int topOffset = randomBelow(2);
                        drawTile(g, 17, 16 * column, 60 + 90, 4, 1, topOffset);
                        int bottomOffset = randomBelow(10);
                        drawTile(g, 17, 16 * column, 70 + 90 + bottomOffset, 4, 1, 3);
                    } else {
                        drawTile(g, 17, 16 * column, 60 + 90, 4, 1, columnState[column]);
                    }
                }
                break;
            }
            case 3: {
                if (actionType == 0 || actionType == 7 || actionType == 9) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(1185095);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(16777215);
                    if (actionType == 0) {
                        // Each line is 8 characters and the block rises 2 pixels per actionTimer
                        // step. This branch reads characters 0–93 (11 lines plus a 6-character
                        // tail), so textBuffer must hold at least 94 characters or substring
                        // throws. Type 7 needs at least 28 and type 9 at least 80.
                        for (int s7 = 0; s7 < 11; s7++)
                            g.drawString(textBuffer.toString().substring(8 * s7, 8 + 8 * s7), 18 * 2, 96 + 20 * s7 - actionTimer * 2, 0);
                        g.drawString(textBuffer.toString().substring(88, 88 + 6), 18 * 2, 316 - actionTimer * 2, 0);
                    } else if (actionType == 7) {
                        for (int s7 = 0; s7 < 3; s7++)
                            g.drawString(textBuffer.toString().substring(8 * s7, 8 + 8 * s7), 18 * 2, 96 + 25 * s7 - actionTimer * 2, 0);
                        g.drawString(textBuffer.toString().substring(24, 24 + 4), 18 * 2, 98 + 73 - actionTimer * 2, 0);
                    }
                    if (actionType == 9) {
                        for (int s7 = 0; s7 < 10; s7++)
                            g.drawString(textBuffer.toString().substring(8 * s7, 8 + 8 * s7), 18 * 2, 96 + 20 * s7 - actionTimer * 2, 0);
                    }

                    // The bars are drawn after the text so that lines scrolled past the top or
                    // bottom are covered. Moving them before the text would leave the text visible
                    // over the bars.
                    g.setColor(1185095);
                    g.fillRect(0, 0, canvasWidth, 30);
                    g.fillRect(0, canvasHeight - 30, canvasWidth, 30);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    int[] tx = {0, canvasWidth, canvasWidth, 0};
                    int[] ty1 = {30, 30, 30 + 10, 30 + 10};
                    int[] ty2 = {30 + 10, 30 + 10, 30 + 20, 30 + 20};
                    int[] ty3 = {canvasHeight - 50, canvasHeight - 50, canvasHeight - 40, canvasHeight - 40};
                    int[] ty4 = {canvasHeight - 40, canvasHeight - 40, canvasHeight - 30, canvasHeight - 30};
                    // DirectGraphics takes ARGB. The low 24 bits of both values equal the fill
                    // colour 1185095. Alpha is 0xA0 for the band next to each bar and 0x90 for the
                    // band further in, so the scrolling text fades under the bars.
                    dg.fillPolygon(tx, 0, ty1, 0, 4, -1609427641);
                    dg.fillPolygon(tx, 0, ty2, 0, 4, -1877863097);
                    dg.fillPolygon(tx, 0, ty3, 0, 4, -1877863097);
                    dg.fillPolygon(tx, 0, ty4, 0, 4, -1609427641);
                    if (actionType == 0)
                        g.drawImage(images[21], 10, 50 + ((tick / 5) % 2) * 2, 0);

                    if (actionType == 0) {
                        // Once the crawl has scrolled past 125, play moves to type 1 on area 3's
                        // map. The 10 particles are scattered over the upper half of the screen,
                        // and entry 10 is placed at (70,48).
                        if (actionTimer > 125) {
                            actionTimer = 0;
                            actionType = 1;
                            area = 3;
                            try { loadMap(); } catch (IOException e) { }
                            for (int s7 = 0; s7 < 10; s7++) {
                                enemyPos[s7][0] = (short) randomBelow(canvasWidth);
                                enemyPos[s7][1] = (short) randomBelow(canvasHeight / 2);
                            }
                            enemyPos[10][0] = 70;
                            enemyPos[10][1] = 48;
                            loadDialog(1, false, choice, dialogBold);
                        }
                    } else if (actionType == 7) {
                        if (actionTimer > 50) {
                            cutsceneActive = true;
                            loadDialog(80, false, 8, false);
                            chapter = 9;
                            scene = 10;
                        }
                    } else if (actionType == 9) {
                        if (actionTimer > 110) {
                            startScene(8, true);
                        }
                    }
                } else if (actionType == 1) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                    g.drawImage(images[11], 64, 80, 0);
                    for (int s7 = 0; s7 < 10; s7++) {
                        g.setColor(16777215);
                        g.fillRect(enemyPos[s7][0], enemyPos[s7][1], 2, 2);
                        // Particles wrap around horizontally and vertically within the upper half
                        // of the screen. Entry 10 rises and wraps by 88.
                        enemyPos[s7][0] += randomBelow(5) - 2;
                        if (enemyPos[s7][0] < 0) enemyPos[s7][0] += canvasWidth;
                        if (enemyPos[s7][0] > canvasWidth) enemyPos[s7][0] -= canvasWidth;
                        enemyPos[s7][1] += randomBelow(5);
                        if (enemyPos[s7][1] > canvasHeight / 2) enemyPos[s7][1] -= canvasHeight / 2;
                    }
                    drawTile(g, 10, enemyPos[10][0], enemyPos[10][1], 3, 1, tick % 3);
                    enemyPos[10][0] += randomBelow(9) - 4;
                    enemyPos[10][1] -= randomBelow(2) + 3;
                    if (enemyPos[10][0] < 0) enemyPos[10][0] += canvasWidth;
                    if (enemyPos[10][0] > canvasWidth) enemyPos[10][0] -= canvasWidth;
                    if (enemyPos[10][1] < 0) enemyPos[10][1] += 88;

                    // The command box is visible for timer values 21–49, its text start advances
                    // 16 at 35, and the scene ends after 60.
                    if (actionTimer > 20 && actionTimer < 50) drawCommandBox(g);
                    if (actionTimer == 35) inputStart += 16;
                    if (actionTimer > 60) startScene(0, true);

                    // The bottom bar at y = 176 is drawn after the scene so that it stays on top.
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(images[34], 0, 176, 0);
                    if (chapter == 0) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.drawImage(images[21], 8, 183 + (tick / 5 % 2), 0);
                    }
                } else if (actionType == 2) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                    drawTile(g, 5, 103, 22, 8, 4, 27);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(images[11], 64, 64, 0);

                    // Every animation frame is held for two timer values. From 28 the last frame
                    // stays.
                    if (actionTimer == 2 || actionTimer == 3)
                        drawTile(g, 7, 112, 32, 8, 4, 3);
                    if (actionTimer == 4 || actionTimer == 5) {
                        drawTile(g, 7, 111, 32, 8, 8, 3);
                        drawTile(g, 7, 111, 32 + 8, 8, 8, 3);
                        drawTile(g, 7, 111, 32 + 16, 8, 4, 3);
                    }
                    if (actionTimer == 6 || actionTimer == 7)
                        drawSpriteColumn(g, 112);
                    if (actionTimer == 8 || actionTimer == 9) {
                        drawSpriteColumn(g, 111);
                        drawFace(g, 110, 26);
                    }
                    if (actionTimer == 10 || actionTimer == 11) {
                        drawSpriteColumn(g, 110);
                        drawFace(g, 109, 30);
                    }
                    if (actionTimer == 12 || actionTimer == 13) {
                        drawSpriteColumn(g, 111);
                        drawFace(g, 110, 29);
                    }
                    if (actionTimer == 14 || actionTimer == 15) {
                        drawSpriteColumn(g, 112);
                        drawFace(g, 111, 34);
                    }
                    if (actionTimer == 16 || actionTimer == 17) {
                        drawSpriteColumn(g, 110);
                        drawFace(g, 109, 36);
                    }
                    if (actionTimer == 18 || actionTimer == 19) {
                        drawSpriteColumn(g, 111);
                        drawFace(g, 110, 34);
                    }
                    if (actionTimer == 20 || actionTimer == 21) {
                        drawSpriteColumn(g, 112);
                        drawFace(g, 111, 34);
                    }
                    if (actionTimer == 22 || actionTimer == 23) {
                        drawSpriteColumn(g, 111);
                        drawFace(g, 110, 40);
                    }
                    if (actionTimer == 24 || actionTimer == 25) {
                        drawSpriteColumn(g, 110);
                        drawFace(g, 109, 44);
                    }
                    if (actionTimer == 26 || actionTimer == 27) {
                        drawSpriteColumn(g, 111);
                        drawFace(g, 110, 46);
                    }
                    if (actionTimer >= 28) {
                        drawSpriteColumn(g, 112);
                        drawFace(g, 111, 45);
                    }
                    if (actionTimer >= 30) {
                        g.setColor(16777011);
                        g.drawLine(137, 64, 122, 56);
                        g.drawLine(136, 64, 121, 56);
                        g.drawLine(151, 64, 157, 56);
                        g.drawLine(152, 64, 158, 56);
                        // The exclamation switches to the second line from 38. At 46 play moves to
                        // type 3 with the timer reset.
                        if (actionTimer <= 37)
                            g.drawString("啊！", 134, 48, 0);
                        else
                            g.drawString("不．", 134, 48, 0);
                    }
                    if (actionTimer >= 46) {
                        actionType = 3;
                        actionTimer = 0;
                        pendingAction = 1;
                    }
                } else if (actionType == 3 || actionType == 4 || actionType == 5 || actionType == 6 || actionType == 8) {
                    // A negative actionTimer is a lead-in before the main timeline starts at 0.
                    // Type 4 shows its two lines at -20 and -10 on black. Type 5 loads dialog 57
                    // at -30. The box is drawn only inside those windows.
                    if (actionTimer < 0) {
                        if (actionType == 4 || actionType == 5) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                            if (actionTimer >= -20 && actionType == 4) {
                                if (actionTimer == -20) {
                                    textBuffer = new StringBuffer("啊！");
                                    actionPending = true;
                                    choice = 5;
                                    frameCount = 2;
                                    inputStart = 0;
                                    dialogBold = true;
                                } else if (actionTimer == -10) {
                                    textBuffer = new StringBuffer("不．．．");
                                    frameCount = 4;
                                    inputStart = 0;
                                }
                                drawCommandBox(g);
                            } else if (actionTimer >= -30 && actionType == 5) {
                                if (actionTimer == -30) {
                                    loadDialog(57, false, 9, false);
                                }
                                drawCommandBox(g);
                            }
                        }
                    }
                    if (actionType == 3 && actionTimer == 30)
                        loadDialog(19, false, 5, false);
                    else if (actionType == 4 && actionTimer == 50)
                        loadDialog(39, false, 5, false);
                    else if (actionType == 5 && actionTimer == 60) {
                        textBuffer = new StringBuffer("啊．．啊．．");
                        frameCount = 6;
                        inputStart = 0;
                        choice = 6;
                        dialogBold = true;
                    } else if (actionType == 6 && actionTimer == 60)
                        loadDialog(75, false, 7, true);
                    else if (actionType == 8 && actionTimer == 30)
                        loadDialog(87, false, 8, false);

                    // drawIntro runs only for timer values 0–127. At exactly 128 each type
                    // branches once, and at 128 + 27 = 155 types 3 and 4 leave through startScene.
                    if (actionTimer < 128 && actionTimer >= 0) drawIntro(g);
                    if (actionTimer == 128) {
                        actionPending = false;
                        if (actionType == 3)
                            loadDialog(20, false, choice, dialogBold);
                        else if (actionType == 4)
                            loadDialog(56, false, choice, dialogBold);
                        else if (actionType == 5)
                            startScene(7, true);
                        else if (actionType == 6) {
                            scene = 10;
                            // 4 * 16 + 16 = 80, which falls in the 79/80 branch of the tile table.
                            // It is drawn from slot 13 with 80 - 79 = 1.
                            tileData[4][6][1] = 4 * 16 + 16;
                            tileData[4][6][3] = 11;
                            flags[2][1] = 2;
                            flags[6][1] = 1;
                            flags[7][1] = 1;
                            roleMapCoord[0] = 88;
                            roleMapCoord[1] = 88;
                            choice = 0;
                        } else if (actionType == 8)
                            loadDialog(88, false, 2, false);
                    }

                    // Type 8 pins actionTimer at 128 and returns early. The final box stays on
                    // screen and the rest of paint, including the hint block, is skipped.
                    if (actionType == 8 && actionTimer >= 128) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(11411763);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        drawCommandBox(g);
                        actionTimer = 128;
                        return;
                    }
                    if (actionTimer >= 128) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(1185095);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        g.setColor(16777215);
                        if (actionType == 3) {
                            // This screen reads 24 characters of textBuffer for type 3 and 31 for
                            // type 4. Shorter text makes substring throw.
                            g.drawString(textBuffer.toString().substring(0, 0 + 8), 18 * 2, 98 - 38, 0);
                            g.drawString(textBuffer.toString().substring(8, 8 + 8), 18 * 2, 98 - 8, 0);
                            g.drawString(textBuffer.toString().substring(16, 16 + 8), 18 * 2, 98 + 22, 0);
                        } else if (actionType == 4) {
                            g.drawString(textBuffer.toString().substring(0, 0 + 8), 18 * 2, 98 - 53, 0);
                            g.drawString(textBuffer.toString().substring(8, 8 + 8), 18 * 2, 98 - 23, 0);
                            g.drawString(textBuffer.toString().substring(16, 16 + 8), 18 * 2, 98 + 7, 0);
                            g.drawString(textBuffer.toString().substring(24, 24 + 7), 18 * 2, 98 + 37, 0);
                        }
                    }

                    if (actionTimer == 128 + 27) {
                        if (actionType == 3) startScene(3, true);
                        else if (actionType == 4) startScene(5, true);
                    }
                }
                break;
            }
            case 10: {
                // The first paint in phase 11 only loads the map and draws nothing. Drawing starts
                // on the next paint in phase 12.
                if (phase == 11) {
                    try { loadMap(); } catch (IOException e) { }
                    phase = 12;
                } else {
                    if (!finished) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        if (backBuffer != null)
                            g.drawImage(backBuffer, 0, 0, 0);

                        // Items already in the inventory remove their map object by setting layer
                        // 1 to -1. This is re-applied on every paint, so the object never
                        // reappears while the item is held.
                        if (chapter == 5 || chapter == 6) {
                            for (int i = 0; i < inventorySize; i++) {
                                if (area == 4) {
                                    if (inventory[i] == 13) {
                                        tileData[0][8][1] = -1;
                                        tileData[0][8][3] = 0;
                                    }
                                    if (inventory[i] == 18) {
                                        tileData[5][8][1] = -1;
                                        tileData[5][8][3] = 0;
                                    }
                                    if (inventory[i] == 17) {
                                        tileData[6][1][1] = -1;
                                        tileData[6][1][3] = 0;
                                    }
                                    if (inventory[i] == 2)
                                        tileData[5][2][1] = -1;
                                } else if (area == 5) {
                                    if (inventory[i] == 22) {
                                        tileData[4][4][1] = -1;
                                        tileData[4][4][2] = 0;
                                    }
                                }
                            }
                        } else if (chapter == 7) {
                            if (area == 4) {
                                for (int i = 0; i < inventorySize; i++) {
                                    if (inventory[i] == 22) {
                                        tileData[2][1][1] = -1;
                                        tileData[2][1][3] = 0;
                                    }
                                }
                            }
                        }

                        for (int row = 0; row < 10; row++) {
                            for (int col = 0; col < 9; col++) {
                                int offsetX = 0;
                                int offsetY = 0;

                                if (chapter < 3) {
                                    if (tileData[row][col][1] == 1) offsetX = 8;
                                    else if (tileData[row][col][1] == 0) offsetX = 5;
                                    else if (tileData[row][col][1] == 15) { offsetX = 5; offsetY = 3; }
                                    else if (tileData[row][col][1] == 30) offsetX = 5;
                                } else if (chapter == 3 || chapter == 4 || (chapter == 7 && (area == 1 || area == 2))) {
                                    if (tileData[row][col][1] == 3) offsetX = 4;
                                    else if (tileData[row][col][1] == 17) { offsetX = 3; offsetY = -2; }
                                } else if (chapter == 5 || chapter == 6 || (chapter == 7 && (area == 4 || area == 5))) {
                                    if (tileData[row][col][1] == 47) { offsetY = -10; offsetX = 1; }
                                    if (tileData[row][col][1] == 31) offsetX = -3;
                                    if (tileData[row][col][1] == 48) offsetX = -4;
                                    if (tileData[row][col][1] == 16) offsetX = -4;
                                } else if (chapter == 8) {
                                    if (tileData[row][col][1] == 55) offsetX = -3;
                                    if (tileData[row][col][1] == 71) offsetY = -6;
                                    // Tile 24 is drawn rotated 90 degrees through DirectGraphics,
                                    // clipped to the 16×16 cell at (64,96). continue skips the
                                    // normal tile draw for this cell.
                                    if (tileData[row][col][1] == 24 && flags[3][1] == 1) {
                                        g.setClip(64, 96, 16, 16);
                                        DirectUtils.getDirectGraphics(g).drawImage(images[5], 16, -16, Graphics.TOP | Graphics.LEFT, 90);
                                        continue;
                                    }
                                } else if (chapter == 10) {
                                    if (tileData[row][col][1] == 11) offsetX = 4;
                                    if (tileData[row][col][1] == 47) { offsetX = -3; offsetY = -3; }
                                } else if (chapter == 11) {
                                    if (tileData[row][col][1] == 78 && flags[2][1] == 1) continue;
                                }

                                // Tile values select the sheet: 0–29 go to slot 5 as is, 30–60 to
                                // slot 7 less 30, 61–65 to slot 20 less 61, 67–71, 72–74, 75 and
                                // 76 draw only from their top cell, and 77–80 use fixed slots. 66
                                // and any negative value, such as the -1 written when an item is
                                // taken, draw nothing.
                                if (tileData[row][col][1] >= 0 && tileData[row][col][1] < 30) {
                                    // offsetX is added to the vertical coordinate and offsetY to
                                    // the horizontal one. The fixed +16 puts map cell (0,0) at
                                    // pixel (16,16).
                                    drawTile(g, 5, col * 16 + offsetY + 16, row * 16 + offsetX + 16, 8, 4, tileData[row][col][1]);
                                } else if (tileData[row][col][1] > 29 && tileData[row][col][1] < 61) {
                                    drawTile(g, 7, col * 16 + offsetY + 16, row * 16 + offsetX + 16, 8, 4, tileData[row][col][1] - 30);
                                } else if (tileData[row][col][1] > 60 && tileData[row][col][1] < 66) {
                                    if (images[20] != null)
                                        drawTile(g, 20, col * 16 + offsetY + 16, row * 16 + offsetX + 16, 5, 1, tileData[row][col][1] - 61);
                                } else if (tileData[row][col][1] > 66 && tileData[row][col][1] < 72) {
                                    // Two-cell objects are drawn once, from the upper cell whose
                                    // lower neighbour holds the same value; the lower cell then
                                    // draws nothing. The row < 9 test keeps row + 1 inside the
                                    // 10-row grid.
                                    if (row < 9) {
                                        if (tileData[row][col][1] == tileData[row + 1][col][1])
                                            drawTile(g, 19, col * 16 + offsetY + 16, row * 16 + offsetX + 16, 5, 1, tileData[row][col][1] - 67);
                                    }
                                } else if (tileData[row][col][1] > 71 && tileData[row][col][1] < 75 & row < 9) {
                                    if (tileData[row][col][1] == tileData[row + 1][col][1])
                                        drawTile(g, 16, col * 16 + offsetY + 16, row * 16 + offsetX + 16, 3, 1, tileData[row][col][1] - 72);
                                } else if (tileData[row][col][1] == 75 && row < 9) {
                                    if (tileData[row][col][1] == tileData[row + 1][col][1]) {
                                        g.setClip(0, 0, canvasWidth, canvasHeight);
                                        g.drawImage(images[11], col * 16 + 16, row * 16 + 16, 0);
                                    }
                                } else if (tileData[row][col][1] == 76 && (row < 9 && col < 8)) {
                                    // This object spans a diagonal, so its lower-right neighbour
                                    // must match. The col < 8 test keeps col + 1 inside the 9
                                    // columns.
                                    if (tileData[row][col][1] == tileData[row + 1][col + 1][1]) {
                                        g.setClip(0, 0, canvasWidth, canvasHeight);
                                        g.drawImage(images[22], col * 16 + 16, row * 16 + 16, 0);
                                    }
                                } else if (tileData[row][col][1] == 77) {
                                    drawTile(g, 14, col * 16 + 16, row * 16 + 16, 2, 1, tileData[row][col][1] - 77);
                                } else if (tileData[row][col][1] == 78) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    g.drawImage(images[12], col * 16 + 16, row * 16 + 16, 0);
                                } else if (tileData[row][col][1] == 79 || tileData[row][col][1] == 80) {
                                    drawTile(g, 13, col * 16 + 16, row * 16 + 16, 2, 1, tileData[row][col][1] - 79);
                                }
                            }
                        }

                        if (chapter == 0) {
                            if (tileData[2][5][3] == 6)
                                drawTile(g, 6, 96, 48, 6, 1, 4);
                        } else if ((chapter != 1 && chapter != 2) || flags[2][1] != 1) {
                            if (chapter == 3 || chapter == 4) {
                                if (area == 1)
                                    drawTile(g, 5, 39, 25, 8, 4, 27);
                                if (tileData[4][7][3] == 2 && area == 1)
                                    drawTile(g, 7, 32 + 97, 70, 8, 4, 8);
                                if (tileData[3][2][3] == 24) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    if ((tick / 5) % 2 == 0) g.setColor(16777215);
                                    else g.setColor(11184810);
                                    g.fillRect(54, 70, 3, 3);
                                }
                                if (tileData[3][2][3] == 23) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    if ((tick / 5) % 3 == 0) g.setColor(16776960);
                                    else g.setColor(7829367);
                                    g.fillRect(55, 70, 1, 2);
                                }
                                if (flags[6][1] == 0 && area == 1) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    if ((tick / 5) % 2 == 0) g.setColor(15748914);
                                    else g.setColor(15641147);
                                    g.fillRect(136, 38, 16, 1);
                                    g.fillRect(135, 39, 18, 6);
                                    g.fillRect(135, 45, 5, 1);
                                    g.fillRect(135 + 13, 45, 5, 1);
                                }
                            } else if (chapter == 5 || chapter == 6) {
                                if (area == 4) {
                                    drawTile(g, 5, 32 + 32, 39, 8, 4, 13);
                                    if (flags[6][1] == 1)
                                        drawTile(g, 5, 32 + 16, 28, 8, 4, 16);
                                }
                            } else if (chapter == 7) {
                                if (area == 3) {
                                    drawTile(g, 5, 103, 22, 8, 4, 27);
                                    drawTile(g, 5, 103 + 32, 22 + 32, 8, 4, 27);
                                    if (tileData[7][2][1] != 23) {
                                        g.setClip(0, 0, canvasWidth, canvasHeight);
                                        drawTile(g, 5, 53, 112, 8, 4, 5 + 16);
                                        drawTile(g, 5, 55, 103, 8, 4, 30 + (tick / 2 % 2));
                                    }
                                }
                                if (area == 1)
                                    drawTile(g, 5, 39, 25, 8, 4, 27);
                                if (area == 4) {
                                    drawTile(g, 5, 32 + 32, 39, 8, 4, 13);
                                    if (flags[6][1] == 1)
                                        drawTile(g, 5, 32 + 16, 28, 8, 4, 16);
                                }
                            } else if (chapter == 8) {
                                if (flags[2][1] == 1) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    g.drawImage(images[27], 42 + (tick / 2 % 3) * 4 + 16, 66 - (tick / 2 % 3) * 1 + 16, 0);
                                    g.drawImage(images[27], 54 + (tick / 2 % 3) * 4 + 16, 63 - (tick / 2 % 3) * 1 + 16, 0);
                                    if (tick / 2 % 3 != 2)
                                        g.drawImage(images[27], 66 + (tick / 2 % 3) * 4 + 16, 60 - (tick / 2 % 3) * 1 + 16, 0);
                                }
                                if (flags[5][1] == 1 && tick % 10 < 5 && delay == 0) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    g.setColor(16777011);
                                    g.drawLine(139, 42 + 16, 135, 34 + 16);
                                    g.drawLine(138, 42 + 16, 134, 34 + 16);
                                    g.drawLine(154, 42 + 16, 158, 34 + 16);
                                    g.drawLine(155, 42 + 16, 159, 34 + 16);
                                    g.drawString("R...R", 139, 26 + 16, 0);
                                }
                                if (flags[4][1] > 0)
                                    drawTile(g, 26, 32 + 64, 16 + 16, 3, 1, 0);
                            } else if (chapter == 10) {
                                drawTile(g, 6, 26, 117, 6, 1, 2);
                                drawTile(g, 5, 48, 133, 8, 4, 4 * 3 + 1);
                                if (tileData[8][2][3] == 17) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    if ((tick / 4) % 2 == 0) g.setColor(16777215);
                                    else g.setColor(11184810);
                                    g.fillRect(53, 150, 4, 2);
                                }
                            }
                        } else {
                            drawTile(g, 5, 39, 25, 8, 4, 27);
                        }

                        if (hasKey && area == 2) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 2; j++)
                                    g.drawImage(images[24], 88 * i, 88 * j, 0);
                            }
                        }

                        // cutsceneFlag advances on even ticks and stops at 3; the value minus 1
                        // picks the drawn frame. At 3 the overlay image is tiled 2×2 at 88-pixel
                        // steps, covering 176×176.
                        if (cutsceneFlag > 0 && area == 6) {
                            drawTile(g, 26, 80, 32, 3, 1, cutsceneFlag - 1);
                            if (tick % 2 == 0) cutsceneFlag++;
                            if (cutsceneFlag > 3) cutsceneFlag = 3;
                            if (cutsceneFlag == 3) {
                                g.setClip(0, 0, canvasWidth, canvasHeight);
                                for (int i = 0; i < 2; i++) {
                                    for (int j = 0; j < 2; j++)
                                        g.drawImage(images[28], 88 * i, 88 * j, 0);
                                }
                            }
                        }

                        // The front row along the bottom of the room is drawn only while the
                        // character is above y = 128. It is also hidden in chapter 8 during the
                        // cutscene for ticks 101–159.
                        if (roleMapCoord[1] < 64 * 2 && (chapter != 8 || !cutsceneActive || tick <= 100 || tick >= 160)) {
                            if (area == 0 || area == 1 || area == 4 || area == 6) {
                                for (int i = 0; i < 11; i++) {
                                    if (i == 4) {
                                        drawTile(g, 4, i * 16, 144, 8, 5, 12 * 2);
                                        drawTile(g, 4, i * 16, 160, 8, 5, 12 * 2 + 3);
                                    } else if (i == 4 + 1) {
                                        drawTile(g, 4, i * 16, 144, 8, 5, 12 * 2 + 1);
                                        drawTile(g, 4, i * 16, 160, 8, 5, 12 * 2 + 3 + 1);
                                    } else if (i == 4 + 2) {
                                        drawTile(g, 4, i * 16, 144, 8, 5, 12 * 2 + 2);
                                        drawTile(g, 4, i * 16, 160, 8, 5, 12 * 2 + 3 + 2);
                                    } else {
                                        drawTile(g, 4, i * 16, 144, 8, 5, 0);
                                        drawTile(g, 4, i * 16, 160, 8, 5, 1);
                                    }
                                }
                                drawTile(g, 30, 0, 144, 2, 1, 0);
                                drawTile(g, 30, canvasWidth - 19, 144, 2, 1, 1);
                            } else if (area == 2) {
                                for (int i = 0; i < 11; i++) {
                                    if (i == 6) {
                                        drawTile(g, 15, i * 16, 64 * 2 + 16, 7, 2, 0);
                                        drawTile(g, 15, i * 16, 64 * 2 + 16 + 16, 7, 2, 1 + 1);
                                    } else if (i == 6 + 1) {
                                        drawTile(g, 15, i * 16, 64 * 2 + 16, 7, 2, 4);
                                        drawTile(g, 15, i * 16, 64 * 2 + 16 + 16, 7, 2, 2 + 3);
                                    } else {
                                        drawTile(g, 15, i * 16, 64 * 2 + 16, 7, 2, 7);
                                        drawTile(g, 15, i * 16, 64 * 2 + 16 + 16, 7, 2, 5 + 3);
                                    }
                                }
                            } else if (area == 7) {
                                for (int i = 0; i < 11; i++) {
                                    if (i == 6) {
                                        drawTile(g, 18, i * 16, 64 * 2 + 16, 7, 1, 0);
                                        drawTile(g, 18, i * 16, 64 * 2 + 16 + 16, 7, 1, 0 + 1);
                                    } else if (i == 6 + 1) {
                                        drawTile(g, 18, i * 16, 64 * 2 + 16, 7, 1, 0);
                                        drawTile(g, 18, i * 16, 64 * 2 + 16 + 16, 7, 1, 2 - 1);
                                    } else {
                                        drawTile(g, 18, i * 16, 64 * 2 + 16, 7, 1, 2);
                                        drawTile(g, 18, i * 16, 64 * 2 + 16 + 16, 7, 1, 3);
                                    }
                                }
                                drawTile(g, 30, 0, 144, 2, 1, 0);
                                drawTile(g, 30, canvasWidth - 19, 144, 2, 1, 1);
                            }
                        }

                        // The walking sprite is hidden while any overlay or cutscene is open.
                        if (!actionPending && !cutsceneActive && !choiceOpen && !actionMode && !dialogOpen && !byteFlag) {
                            // Indexing by pixel / 16 needs roleMapCoord inside the map: y 0–159
                            // for the 10 rows and x 0–143 for the 9 columns. Any other value
                            // throws ArrayIndexOutOfBoundsException. A cell with layer 2 at 0 or 1
                            // and layer 3 at 0 uses the plain pose; any other cell uses pose 1,
                            // bobbing one pixel every 5 ticks.
                            if ((tileData[roleMapCoord[1] / 16][roleMapCoord[0] / 16][2] == 0 || tileData[roleMapCoord[1] / 16][roleMapCoord[0] / 16][2] == 1)
                                    && tileData[roleMapCoord[1] / 16][roleMapCoord[0] / 16][3] == 0) {
                                drawTile(g, 0, roleMapCoord[0] - 7 + 16, roleMapCoord[1] - 7 + 16, 4, 1, 0);
                            } else {
                                drawTile(g, 0, roleMapCoord[0] - 7 + 16, roleMapCoord[1] - 7 + 16 - tick / 5 % 2, 4, 1, 1);
                            }
                        }
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.drawImage(images[34], 0, 176, 0);
                        if (chapter == 0) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            g.drawImage(images[21], 8, 183 + (tick / 5 % 2), 0);
                        } else if (chapter == 1 || chapter == 2 || chapter == 7 || chapter == 10 || chapter == 11 || chapter == 9) {
                            drawTile(g, 3, 1, 176, 8, 1, 6);
                        } else if (chapter == 3 || chapter == 4) {
                            drawTile(g, 3, 1, 176, 8, 1, 3);
                        } else if (chapter == 5 || chapter == 6) {
                            drawTile(g, 3, 1, 176, 8, 1, 4);
                        } else if (chapter == 8) {
                            if (flags[6][1] == 0)
                                drawTile(g, 3, 1, 176, 8, 1, 2);
                            else if (flags[6][1] > 0)
                                drawTile(g, 3, 1, 176, 8, 1, 0);
                        }

                        // Areas 0–7 have a name; any other area leaves areaName null.
                        String areaName = null;
                        if (area == 0) areaName = "博士的房间";
                        else if (area == 1) areaName = "海斯基的房间";
                        else if (area == 2) areaName = "桑 拿 房";
                        else if (area == 3) areaName = "室外雪地";
                        else if (area == 4) areaName = "艾黎萨的房间";
                        else if (area == 5) areaName = "阁  楼";
                        else if (area == 6) areaName = "基辅的房间";
                        else if (area == 7) areaName = "医  院";
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        drawOutlinedText(g, areaName, canvasWidth / 2, 185, 10410711, 680933, Graphics.HCENTER | Graphics.TOP);

                        // The overlays are drawn last, in this order, so a later one covers an
                        // earlier one when several are open.
                        if (choiceOpen)
                            drawActionMenu(g);
                        if (actionPending)
                            drawCommandBox(g);
                        if (actionMode)
                            drawMainMenu(g);
                        if (dialogOpen)
                            drawAreaPart(g, areaPartFlag);
                        if (byteFlag)
                            drawYesNoDialog(g);
                    }

                    if (cutsceneActive) {
                        if (chapter == 0) {
                            drawTile(g, 23, 67, 16 + 15, 7, 1, 4 + 1 + tick / 5 % 2);
                            if (tick > 15 && tick < 35)
                                drawTile(g, 23, 101, 38, 7, 1, 1);
                            // At tick 35 the two map cells are cleared and the dialog is loaded.
                            // After tick 46 the box is drawn and tick goes back to 35, holding the
                            // scene on the box.
                            if (tick == 35) {
                                tileData[2][5][3] = 0;
                                tileData[3][5][3] = 0;
                                health = 3;
                                loadDialog(health, true, 8, true);
                            }
                            if (tick > 46) {
                                drawCommandBox(g);
                                tick = 35;
                            }
                        } else if (chapter == 1 || chapter == 3 || chapter == 5 || chapter == 6) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            // The box doubles in size every two ticks: 5, 10, 20, 40 and 80
                            // pixels. For example, at ticks 4–5 it is 20×20 at (70,37).
                            if (tick == 0 || tick == 1) {
                                g.setColor(16777215);
                                g.fillRect(64 + 16, 26 + 16, 5, 5);
                                g.setColor(16763904);
                                g.fillRect(64 + 16, 26 + 16, 5, 1);
                                g.fillRect(64 + 16, 30 + 16, 5, 1);
                                g.fillRect(64 + 19, 26 + 16, 1, 5);
                            }
                            if (tick == 2 || tick == 3) {
                                g.setColor(16777215);
                                g.fillRect(60 + 16, 24 + 16, 10, 10);
                                g.setColor(16763904);
                                g.fillRect(60 + 16, 24 + 16, 10, 2);
                                g.fillRect(60 + 16, 24 + 8 + 16, 10, 2);
                                g.fillRect(60 + 16 + 6, 24 + 16, 2, 10);
                            }
                            if (tick == 4 || tick == 5) {
                                g.setColor(16777215);
                                g.fillRect(54 + 16, 21 + 16, 20, 20);
                                g.setColor(16763904);
                                g.fillRect(54 + 16, 21 + 16, 20, 3);
                                g.fillRect(54 + 16, 21 + 16 + 17, 20, 3);
                                g.fillRect(82, 21 + 16, 3, 20);
                            }
                            if (tick == 6 || tick == 7) {
                                textBuffer = null;
                                g.setColor(16777215);
                                g.fillRect(40 + 16, 14 + 16, 40, 40);
                                g.setColor(16763904);
                                g.fillRect(40 + 16, 14 + 16, 40, 5);
                                g.fillRect(40 + 16, 14 + 16 + 35, 40, 5);
                                g.fillRect(40 + 16 + 24, 14 + 16, 5, 40);
                            }
                            if (tick == 8 || tick == 9) {
                                textBuffer = null;
                                g.setColor(16777215);
                                g.fillRect(14 + 16, 2 + 16, 80, 80);
                                g.setColor(16763904);
                                g.fillRect(14 + 16, 2 + 16, 80, 10);
                                g.fillRect(14 + 16, 88, 80, 10);
                                g.fillRect(14 + 64, 2 + 16, 10, 80);
                            }
                            // From tick 10 finished is set, so the map redraw above is skipped.
                            // tick is wrapped from 51 back to 10 to keep drawFrame looping.
                            if (tick >= 10) {
                                finished = true;
                                drawFrame(g);
                            }
                            if (tick > 50) tick = 10;
                        } else if (chapter == 8) {
                            // Chapter 8 is scripted by exact tick values, so each line of dialog
                            // fires once as tick passes it. Changing how tick advances shifts or
                            // skips these events.
                            if (tick == 1) loadDialog(63, true, 4, true);
                            else if (tick == 26) loadDialog(64, true, 6, true);
                            else if (tick == 51) loadDialog(65, true, 4, true);
                            else if (tick == 76) loadDialog(66, true, 6, true);
                            if (tick == 100)
                                actionPending = false;
                            if (tick == 141) loadDialog(67, true, 4, true);
                            else if (tick == 166) loadDialog(68, true, 6, true);
                            else if (tick == 191) loadDialog(69, true, 6, true);
                            else if (tick == 220) loadDialog(70, true, 4, true);
                            else if (tick == 245) loadDialog(71, true, 6, true);

                            if (tick > 100 && tick < 130)
                                drawTile(g, 25, bounds[0] + 16, bounds[1] + 45, 3, 1, tick % 3);
                            else if (tick >= 130 && tick < 160)
                                drawTileDirect(g, 25, bounds[0] + 16, bounds[1] + 45, 3, 1, tick % 3);

                            if (tick < 230) drawTile(g, 6, 140, 61, 6, 1, 1);
                            else drawTile(g, 13, 138, 61 + 15, 2, 1, 0);
                            if (tick > 140 && tick < 175)
                                drawTile(g, 26, flyOffset[0] + 32, flyOffset[1] + 16, 3, 1, 1);
                            else if (tick >= 175 && tick < 230)
                                drawTile(g, 26, flyOffset[0] + 32, flyOffset[1] + 16, 3, 1, 2);

                            // bounds moves by fixed steps for each tick in a range: +2 x for ticks
                            // 101–119, +1 x and -3 y for 120–129, and -2 x for 130–159. bounds is
                            // a byte array, so the running totals must stay within -128..127.
                            if (tick > 100 && tick < 120) bounds[0] += 2;
                            else if (tick >= 120 && tick < 130) {
                                bounds[0] += 1;
                                bounds[1] -= 3;
                            } else if (tick >= 130 && tick < 160) bounds[0] -= 2;

                            if (tick == 112) {
                                tileData[9][1][1] = -1;
                                tileData[9][1][3] = 0;
                            } else if (tick == 130 && flags[3][1] == 0)
                                flags[3][1] = 1;

                            // flyOffset starts at (25,64). With one step per tick, ticks 141–174
                            // move it to (59,30). Ticks 175–229 then add 55 to x (114) and about
                            // 27 to y. These totals stay inside the byte range.
                            if (tick > 140 && tick < 175) {
                                flyOffset[0] += 1;
                                flyOffset[1] -= 1;
                            } else if (tick >= 175 && tick < 230) {
                                flyOffset[0] += 1;
                                if (tick % 2 == 0) flyOffset[1] += 1;
                            }
                            // tick is put back to 269, so this branch runs again on every
                            // following frame. A new fade starts only after the previous one has
                            // counted down to 0.
                            if (tick == 270) {
                                if (delay == 0) {
                                    delay = 10;
                                    fadeStep = 2;
                                }
                                tick = 269;
                            }
                            if (tick > 270) {
                                actionPending = false;
                                tick = 270;
                                g.setClip(0, 0, canvasWidth, canvasHeight);
                                g.setColor(0);
                                g.fillRect(0, 0, canvasWidth, canvasHeight);
                                drawCommandBox(g);
                            }
                        } else if (chapter == 9) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                            drawCommandBox(g);
                        } else if (chapter == 11) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            g.drawImage(images[12], 64 + 16 - tick * 2, 64 + 16 + tick % 2, 0);
                            if (tick == 30) {
                                delay = 10;
                                fadeStep = 8;
                            }
                        }
                    }

                    // Each paint draws a black overlay whose alpha follows the countdown: delay 10
                    // gives 34, 9 gives 68, and so on in steps of 34 up to 204 at delay 5. From 4
                    // down to 1 the overlay is fully opaque. delay falls by one per paint, and
                    // runStageAction runs once, on the frame it reaches 0.
                    if (delay > 0) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        int[] tx = {0, canvasWidth, canvasWidth, 0};
                        int[] ty = {0, 0, canvasHeight, canvasHeight};
                        int alpha = 0;
                        if (delay == 10) alpha = 34 << 24;
                        else if (delay == 9) alpha = 68 << 24;
                        else if (delay == 8) alpha = 102 << 24;
                        else if (delay == 7) alpha = 136 << 24;
                        else if (delay == 6) alpha = 170 << 24;
                        else if (delay == 5) alpha = 204 << 24;
                        else alpha = 255 << 24;
                        DirectUtils.getDirectGraphics(g).fillPolygon(tx, 0, ty, 0, 4, alpha);

                        // The exclamation is drawn over the fade, so it stays visible while the
                        // screen darkens.
                        if (chapter == 11 && endingStage == 2) {
                            g.setColor(16777011);
                            g.drawLine(105, 48, 90, 40);
                            g.drawLine(104, 48, 89, 40);
                            g.drawLine(119, 48, 125, 40);
                            g.drawLine(120, 48, 126, 40);
                            g.drawString("啊！", 102, 32, 0);
                        }
                        delay--;
                        if (delay == 0)
                            runStageAction();
                    }
                }
                break;
            }
            case 22: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                drawTextPage(g, 38, 54 + 16, 100, 100, fadeValue);
                break;
            }
            case 55: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                String endingText;
                if (endingStage == 3) {
                    endingText = "剧  终";
                } else {
                    endingText = "游戏结束";
                }
                // endingStage 3 shows the closing title and every other stage shows the game-over
                // text.
                drawOutlinedText(g, endingText, canvasWidth / 2, canvasHeight / 2 - 8, 15862271, 16777215, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 70: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(16777215);
                g.drawString("游戏暂停...", canvasWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
                g.drawString("按右软键返回", canvasWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            default:
                break;
        }
        if (hintMode != 0) {
            StringBuffer text = new StringBuffer();
            switch (hintMode) {
                case 1:
                    text.append("使用");
                    break;
                default:
                    break;
            }
            int x = 5;
            int y = 38;
            if (hintState != 0 && hintState != 2 && hintState == 1) {
            }
        }
    }

    /**
     * Releasing any key clears keyHeld, whichever key was pressed.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = 0;
    }

}
