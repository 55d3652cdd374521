import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private byte returnState = 0;
    private byte pendingAction = -1;
    private int eventId = 0;
    private byte[] bounds = {-5, 80};
    private byte delay = 0;
    private byte fadeStep = 0;
    private boolean hasKey = false;
    private byte cutsceneFlag = 0;
    private boolean byteFlag = false;
    private byte dialogChoice = 0;
    private String message;
    private byte messageKind = 0; //对话消息Id
    private Random random = new Random();
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();
    private Image backBuffer = Image.createImage(canvasWidth, canvasHeight);
    private boolean finished = false;
    private short tick;
    private byte chapter = 0;
    private byte area = 0;
    private byte phase = 0xb;
    private final static byte CHAPTER_LIMIT = 0xf;
    private final static byte SCENE_EVENT = 0x28;
    private byte scene;
    private byte switchPage = 0;
    private String label;
    private String helpText;
    private Sound[] sounds = new Sound[2];
    private byte[][][] tileData = new byte[0xa][0x9][4];
    private short[] playerPos = new short[2];
    private byte inputStart = 0;
    private byte frameCount = 0;
    private StringBuffer textBuffer = new StringBuffer();
    private boolean stageDone = false;
    private boolean interrupted = false;
    private boolean dialogOpen = false;
    private byte bannerIndex = 0;
    private byte choice = 0;
    private boolean showHelp = false;
    //first and last object record of each object page in /obj.bin
    private int[][] pageRanges = {{1, 20}, {21, 49}, {50, 83}, {84, 97}, {98, 130}, {131, 166}, {167, 177}, {178, 204},
            {205, 206}};
    /**
     * One row per object record of the loaded page. Row i holds the i-th record of that page, and
     * row 0 is always zeroed after a load.
     */
    private int[][] flags = new int[objectCount][7];
    private byte bagSize = 20;
    private byte[] bag = new byte[bagSize];
    private byte bagScroll = 0;
    private byte gridSize = 0;
    private byte gridColumn = -1;
    private byte selectedIndex = -1;
    private byte selectedCount = 0;
    private boolean inputMode = false;
    private boolean inputConfirmed = false;
    private short actionTimer = 0;
    private byte actionType = 0;
    private boolean cutsceneActive = false;
    private byte sequenceIndex = 0;
    private byte cycle = 0;
    private byte actionCode = 0;

    /**
     * A value of -1 means no grid column or item is selected.
     */
    private void resetFlags() {
        gridSize = 0;
        gridColumn = -1;
        selectedIndex = -1;
        selectedCount = 0;
        inputMode = false;
        inputConfirmed = false;
    }

    /**
     * Codes 1 to 4 move up, down, left and right by 4 px. The position is clamped afterwards to x
     * 4 to width-36 and y 4 to height-52.
     */
    private void moveCursor(int c) {
        if(c==3) {
            playerPos[0] -= 4;
            if(playerPos[0] < 4) playerPos[0] = 4;
        }
        if(c==4) {
            playerPos[0] += 4;
            if(playerPos[0] > canvasWidth-0x24) playerPos[0] = (short)(canvasWidth-0x24);
        }
        if(c==1) {
            playerPos[1] -= 4;
            if(playerPos[1] < 4) playerPos[1] = 4;
        }
        if(c==2) {
            playerPos[1] += 4;
            if(playerPos[1] > canvasHeight-0x34) playerPos[1] = (short)(canvasHeight-0x34);
        }
    }

    private void drawFrame(Graphics g) {
        // The clip leaves out the bottom 32 px, so nothing in the frame drawing reaches that strip
        // until the clip is widened again.
        g.setClip(0, 0, canvasWidth, canvasHeight-0x20);
        g.setColor(0xffffff); //dialog絵表示域
        g.fillRect(0, 0, canvasWidth, canvasHeight-0x20);
        g.setColor(0xffcc00); //dialog枠
        g.fillRect(10, 0, canvasWidth-48, 0xf);
        g.fillRect(canvasWidth-28, 0, 28, 0xf);
        g.fillRect(0, canvasHeight-0x20-0xf, canvasWidth, 0xf);
        g.fillRect(canvasWidth-38, 0xf, 13, canvasHeight-0x20-0xf);
        //絵表示域の枠
        g.fillRect(15, 30, 108, 1);
        g.fillRect(15, 30, 1, 25);
        g.fillRect(123, 30, 1, 25);
        g.fillRect(15, 95, 108, 1);
        g.fillRect(15, 95, 1, 25);
        g.fillRect(123, 95, 1, 25);
        
        g.setColor(0xff9933);
        g.fillRect(15, 55, 1, 20);
        g.fillRect(123, 55, 1, 20);
        g.drawLine(15, 75, 20, 80);
        g.drawLine(123, 75, 118, 80);
        g.fillRect(20, 80, 98, 1);
        g.fillRect(15, 120, 1, 20);
        g.fillRect(123, 120, 1, 20);
        g.drawLine(15, 140, 20, 145);
        g.drawLine(123, 140, 118, 145);
        g.fillRect(20, 145, 98, 1);
        
        g.setColor(0xffd055); //dialogアクセント
        g.fillRect(8, 0, 2, 0xf);
        g.fillRect(canvasWidth-30, 0, 2, 0xf);
        g.setColor(0xffe099); //dialogアクセント
        g.fillRect(6, 0, 2, 0xf);
        g.fillRect(canvasWidth-32, 0, 2, 0xf);
        g.setColor(0xfff0cc); //dialogアクセント
        g.fillRect(4, 0, 2, 0xf);
        g.fillRect(canvasWidth-34, 0, 2, 0xf);
        g.setColor(0); //dialog枠線
        g.drawRect(0, 0, canvasWidth-1, canvasHeight-1);
        g.fillRect(0, 0xf, canvasWidth, 1);
        g.fillRect(canvasWidth-38, 0, 1, canvasHeight);
        //小さい装飾円
        for(int i = 1; i < 4; ++i) {
            g.drawArc(canvasWidth-6*i-4, 5, 5, 5, 0, 360);
        }
        g.drawArc(0x79, 0x91, 7, 7, 0, 360);
        // tick/10 makes the buttons change colour every 10 ticks. tick/3 elsewhere toggles the
        // animation frame every 3 ticks.
        if((tick/10)%2 == 0) {
            g.setColor(0x66cc33); //dialog右上装飾ボタン
        }
        else {
            g.setColor(0xff00); //dialog右上装飾ボタン
        }
        for(int i = 1; i < 4; ++i) {
            g.fillArc(canvasWidth-6*i-3, 6, 4, 4, 0, 360);
        }
        g.fillArc(0x7b, 0x93, 4, 4, 0, 360);
        
        if(chapter == 1) {
            drawTile(g, 0x17, canvasWidth-0x11, 0x15, 7, 1, (tick/3)%2);
            if((tick/3)%2 == 1) {
                // The clip is reset to the whole canvas so these lines are not cut by the clip set
                // earlier.
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x222222);
                g.fillRect(canvasWidth-0x14, 0x21, 0xf, 1);
                g.fillRect(canvasWidth-5, 0x12, 1, 0xf);
            }
            DirectGraphics dG = DirectUtils.getDirectGraphics(g);
            for(int i = 0; i < 4; ++i) {
                drawTile(g, 8, canvasWidth-0x14, 0x24+0x12*i, 4, 1, i);
                // The colour is ARGB, so alpha 0x66 (about 40% opaque) lays a translucent black
                // shade over each tile.
                dG.fillPolygon(new int[]{canvasWidth-0x14, canvasWidth-0x4, canvasWidth-0x4, canvasWidth-0x14}, 0,
                    new int[]{0x24+0x12*i, 0x24+0x12*i, 0x34+0x12*i, 0x34+0x12*i}, 0, 4, 0x66000000);
            }
        }
        else if(chapter == 3 || chapter == 5 || chapter == 6) {
            drawTile(g, 8, canvasWidth-0x14-(tick/3)%2, 0x15-(tick/3)%2, 4, 1, 0);
            if((tick/3)%2 == 1) {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x222222);
                g.fillRect(canvasWidth-0x14, 0x25, 0xf, 1);
                g.fillRect(canvasWidth-5, 0x15, 1, 0x10);
            }
            DirectGraphics dG = DirectUtils.getDirectGraphics(g);
            for(int i = 1; i < 4; ++i) {
                drawTile(g, 8, canvasWidth-0x14, 0x15+0x12*i, 4, 1, i);
                dG.fillPolygon(new int[]{canvasWidth-0x14, canvasWidth-0x4, canvasWidth-0x4, canvasWidth-0x14}, 0,
                    new int[]{0x15+0x12*i, 0x15+0x12*i, 0x25+0x12*i, 0x25+0x12*i}, 0, 4, 0x66000000);
            }
        }
        if(textBuffer != null) {
            g.setClip(0, 0, canvasWidth, canvasHeight); //文章表示域
            int offset = 0;
            if(chapter == 1) {
                if(choice == 0) g.setColor(0);
                else {
                    g.setColor(0x3333cc);
                    // 0x41 (65) is the distance between the two picture frames at y 30 and y 95,
                    // so the text moves to the lower frame (40+65 = 105).
                    offset = 0x41;
                }
            }
            else if(chapter == 3) {
                if(choice == 7) g.setColor(0);
                else if(choice == 5){
                    g.setColor(0x3333cc);
                    offset = 0x41;
                }
            }
            else if(chapter == 5 || chapter == 6) {
                if(choice == 7) g.setColor(0);
                else if(choice == 6){
                    g.setColor(0x3333cc);
                    offset = 0x41;
                }
            }

            // inputStart and frameCount index into textBuffer, and frameCount must not exceed its
            // length. At most two lines of 6 chars are drawn. With inputStart 0 and frameCount 9,
            // line one shows chars 0 to 5 and line two shows 6 to 8.
            if(frameCount-inputStart > 12) {
                // Past 12 chars only the first 12 from inputStart are shown, so inputStart must
                // advance for later text to appear.
                g.drawString(textBuffer.toString().substring(inputStart, inputStart+6), 32, 40+offset, 0);
                g.drawString(textBuffer.toString().substring(inputStart+6, inputStart+12), 32, 60+offset, 0);
            }
            else if(frameCount-inputStart > 6) {
                g.drawString(textBuffer.toString().substring(inputStart, inputStart+6), 32, 40+offset, 0);
                g.drawString(textBuffer.toString().substring(inputStart+6, frameCount), 32, 60+offset, 0);
            }
            else {
                g.drawString(textBuffer.toString().substring(inputStart, frameCount), 32, 40+offset, 0);
            }
            if(chapter == 1) {
                drawTile(g, 0x17, 10, 25, 7, 1, (tick/3)%2);
                drawTile(g, 6, 9, 90, 6, 2, 5);
            }
            if(chapter == 3) {
                drawTile(g, 8, 9, 25, 4, 1, 0);
                drawTile(g, 8, 9, 90, 4, 1, 2);
            }
            if(chapter == 5 || chapter == 6) {
                drawTile(g, 8, 9, 25, 4, 1, 0);
                drawTile(g, 8, 9, 90, 4, 1, 3);
            }
        }
    }

    private void drawFace(Graphics g, int x, int y) {
        drawTile(g, 6, x, y, 6, 1, 4);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x7bac10);
        g.fillRect(x+5, y+0x14, 2, 2);
        g.fillRect(x+9, y+0x14, 2, 2);
        g.setColor(0x7b2910);
        g.fillRect(x+5, y+0x16, 2, 2);
        g.fillRect(x+9, y+0x16, 2, 2);
        g.setColor(0);
        g.fillRect(x+4, y+0x13, 1, 5);
        g.fillRect(x+4, y+0x18, 3, 1);
        g.fillRect(x+7, y+0x14, 2, 4);
        g.fillRect(x+0xb, y+0x13, 1, 5);
        g.fillRect(x+9, y+0x18, 3, 1);
    }

    /**
     * Draws five tiles stacked every 8 px, from y 32 to y 64.
     */
    private void drawSpriteColumn(Graphics g, int x) {
        drawTile(g, 7, x, 32, 8, 8, 3);
        drawTile(g, 7, x, 40, 8, 8, 3);
        drawTile(g, 7, x, 48, 8, 8, 3);
        drawTile(g, 7, x, 56, 8, 8, 3);
        drawTile(g, 7, x, 64, 8, 4, 3);
    }

    private void loadObjects(int n) {
        try {
            InputStream in = getClass().getResourceAsStream("/obj.bin");
            DataInputStream din = new DataInputStream(in);
            // Each record in /obj.bin is 7 big-endian shorts (14 bytes), and page ranges count
            // records from 1. For page 1 (records 21 to 49), this skips 20*14 = 280 bytes.
            din.skip((pageRanges[n][0]-1)*7*2);
            // Fills rows 1 to last-first+1. Page 1 fills rows 1 to 29. Rows above that keep
            // whatever an earlier page left, and a read failure leaves a partly loaded page with
            // no error.
            for(int i = 1; i < pageRanges[n][1]-pageRanges[n][0]+2; ++i) {
                for(int j = 0; j < 7; ++j) {
                    flags[i][j] = din.readShort();
                }
            }
            //row 0 stays empty
            for(int j = 0; j < 7; ++j) {
                flags[0][j] = 0;
            }
        } catch(IOException ioe) {}
    }

    private void showMessage(int id, String s) {
        // dialogChoice restarts at 0 for every message. messageKind is what triggerEvent
        // dispatches on later.
        byteFlag = true;
        dialogChoice = 0;
        messageKind = (byte)id;
        message = s;
    }

    private void triggerEvent() {
        switch(messageKind) {
            case 1:
                area = 2;
                phase = 11;
                break;
            case 2:
                area = 1;
                phase = 11;
                break;
            case 3:
                flags[0x1a][1] = 1;
                hasKey = false;
                scene = 3;
                actionType = 4;
                pendingAction = 1;
                actionTimer = -24;
                break;
            case 4:
                area = 5;
                phase = 11;
                break;
            case 5:
                area = 4;
                phase = 11;
                break;
            case 6:
                scene = 3;
                actionType = 5;
                pendingAction = 1;
                actionTimer = -34;
                break;
            case 7:
                area = 1;
                phase = 11;
                loadObjects(4);
                break;
            case 8:
                delay = 10;
                fadeStep = 12;
                break;
            case 9:
                delay = 10;
                fadeStep = 13;
                break;
            case 10:
            {
                flags[3][1] = 1;
                // These tiles are drawn straight into the back buffer, so the change persists
                // without a full redraw.
                Graphics g = backBuffer.getGraphics();
                drawTile(g, 4, 0x90, 0x30, 8, 5, 0x13);
                drawTile(g, 4, 0x90, 0x40, 8, 5, 0x14);
                drawTile(g, 4, 0x90, 0x50, 8, 5, 3);
                tileData[2][8][2] = 3;
                tileData[4][8][2] = 0;
                dialogOpen = true;
                bannerIndex = 0x13;
                for(int i = 0; i < bagSize; ++i) {
                    // Goes into the first empty slot, where 0 marks an empty slot. If all bagSize
                    // slots are taken, the item is silently not added.
                    if(bag[i] == 0) {
                        bag[i] = 0x13;
                        break;
                    }
                }
                break;
            }
            case 11:
            {
                flags[0x1a][1] = 2;
                dialogOpen = true;
                bannerIndex = 0x1f;
                flags[34][1] = 1;
                Graphics g = backBuffer.getGraphics();
                drawTile(g, 4, 0x20, 0x70, 8, 5, 3);
                drawTile(g, 4, 0x20, 0x80, 8, 5, 0x27);
                tileData[6][1][3] = 0;
                for(int i = 0; i < bagSize; ++i) {
                    if(bag[i] == 0) {
                        bag[i] = 0x1f;
                        break;
                    }
                }
                break;
            }
            case 12:
                flags[2][1] = 1;
                break;
            case 13:
                flags[4][1] = 1;
                delay = 10;
                fadeStep = 1;
                break;
            case 14:
                flags[8][1] = 1; 
                break;
            case 15:
                flags[5][1] = 2;
                cutsceneActive = true;
                tick = 0;
                // tick is restarted so the cutscene counts from zero.
                break;
            case 16:
                flags[3][1] = 1;
                tileData[8][2][3] = 0x11;
                break;
            case 17:
            {
                flags[6][1] = 1;
                Graphics g = backBuffer.getGraphics();
                drawTile(g, 4, 0x90, 0x50, 8, 5, 0x13);
                drawTile(g, 4, 0x90, 0x60, 8, 5, 0x14);
                drawTile(g, 4, 0x90, 0x70, 8, 5, 3);
                tileData[4][8][2] = 6;
                tileData[6][8][2] = 0;
                dialogOpen = true;
                bannerIndex = 0x10;
                for(int i = 0; i < bagSize; ++i) {
                    if(bag[i] == 0) {
                        bag[i] = 0x10;
                        break;
                    }
                }
                break;
            }
            case 18:
            {
                flags[9][1] = 2;
                dialogOpen = true;
                bannerIndex = 0x15;
                flags[0x15][1] = 1;
                tileData[7][1][1] = -1;
                //the item is added only if the bag does not hold it yet
                for(int i = 0; i < bagSize; ++i) {
                    // The return leaves triggerEvent outright. The flags, banner and tile changes
                    // above are already applied even when the item is not added again.
                    if(bag[i] == 0x15) return;
                }
                for(int i = 0; i < bagSize; ++i) {
                    if(bag[i] == 0) {
                        bag[i] = 0x15;
                        break;
                    }
                }
                break;
            }
            case 19:
                dialogOpen = true;
                bannerIndex = 0x17;
                for(int i = 0; i < bagSize; ++i) {
                    if(bag[i] == 0) {
                        bag[i] = 0x17;
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void runStageAction() {
        switch(fadeStep) {
            case 1:
                drawTile(backBuffer.getGraphics(), 0x12, 0x60, 0x20, 7, 1, 3);
                break;
            case 2:
                sequenceIndex = 72;
                switchEvent(72, false, 2, false);
                tick = 271;
                break;
            case 3:
                sequenceIndex++;
                // The third argument alternates with the index: odd gives 7, even gives 2.
                // Starting from 72, the first call uses 73 and 7.
                switchEvent(sequenceIndex, false, 2 + 5 * (sequenceIndex % 2), true);
                break;
            case 4:
                switchEvent(79, false, 8, false);
                break;
            case 5:
                changeScene(11, true);
                break;
            case 6:
                scene = 55;
                break;
            case 7:
                scene = 3;
                actionType = 8;
                pendingAction = 1;
                break;
            case 8:
                scene = 55;
                break;
            case 9:
                scene = 3;
                actionType = 2;
                actionTimer = 0;
                area = 3;
                // A failed area load is ignored, so the scene continues with the previous area
                // data.
                try {
                    loadArea();
                } catch(IOException ioe) {}
                break;
            case 10:
            {
                tileData[3][2][3] = 24;
                cutsceneActive = false;
                stageDone = false;
                chapter = 4;
                switchEvent(34, true, 0, false);
                break;
            }
            case 11:
                scene = 3;
                actionType = 9;
                actionTimer = 0;
                switchEvent(62, false, 0, false);
                break;
            case 12:
                hasKey = false;
                area = 4;
                phase = 11;
                loadObjects(5);
                for(int j = 0; j < bagSize; ++j) {
                    // Each slot is rewritten at most once, because the new values (36, 28, 30)
                    // match none of the later checks.
                    if(bag[j] == 18) {
                        bag[j] = 0x24;
                    }
                    if(bag[j] == 32) {
                        bag[j] = 0x1c;
                    }
                    if(bag[j] == 33) {
                        bag[j] = 0x1e;
                    }
                }
                break;
            case 13:
                area = 3;
                phase = 11;
                loadObjects(3);
                // The bag is emptied first, so only these four items remain afterwards.
                for(int j = 0; j < bagSize; ++j) bag[j] = 0;
                bag[0] = 6;
                bag[1] = 7;
                bag[2] = 0xb;
                bag[3] = 5;
                break;
            default:
                break;
        }
    }

    private void changeScene(int newScene, boolean isNew) {
        // Every per-chapter state is reset, and the bag is emptied, before the chapter's own
        // objects and items are set below. This way nothing carries over from the previous
        // chapter.
        pendingAction = 0;
        eventId = -1;
        hasKey = false;
        cutsceneFlag = 0;
        chapter = (byte)newScene;
        resetFlags();
        phase = 11;
        scene = 0xa;
        for(int i = 0; i < bagSize; ++i) bag[i] = 0;
        bagScroll = 0;
        actionCode = 0;
        cycle = 0;
        interrupted = false;
        cutsceneActive = false;
        switch(newScene) {
            case 0:
                area = 0;
                loadObjects(0);
                if(isNew) switchEvent(0, false, choice, showHelp);
                break;
            case 1:
            case 2:
                loadObjects(0);
                // These object flags are only set after loadObjects, because loading overwrites
                // the rows.
                flags[3][1] = 1;
                flags[4][1] = 1;
                flags[0xc][1] = 1;
                flags[9][1] = 1;
                area = 0;
                if(isNew) switchEvent(7, true, 8, false);
                break;
            case 3:
            case 4:
                area = 1;
                loadObjects(1);
                if(isNew) switchEvent(0x15, true, 5, false);
                break;
            case 5:
            case 6:
                area = 4;
                loadObjects(2);
                break;
            case 7:
                if(isNew) switchEvent(0x3a, true, 8, false);
                area = 3;
                loadObjects(3);
                break;
            case 8:
            case 9:
                area = 7;
                loadObjects(6);
                break;
            case 0xa:
                bag[0] = 0x18;
                bag[1] = 0x15;
                area = 6;
                loadObjects(7);
                break;
            case 0xb:
                area = 3;
                loadObjects(8);
                bag[0] = 1;
                break;
        }
        // A new chapter is saved right after setup, except chapter 0xb.
        if(isNew && chapter != 0xb) saveState();
    }

    private void loadHelpText() {
        switchPage = 0;
        // The current scene is saved so it can be restored when help is left.
        returnState = scene;
        scene = 0x16;
        label = "惊声尖叫2";
        StringBuffer sb = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream("/help.txt");
            DataInputStream din = new DataInputStream(in);
            // The first two bytes are skipped. The rest is read as big-endian 16-bit chars until
            // end of file, and a trailing odd byte is dropped.
            din.skip(2);
            try {
                while(true) {
                    sb.append(din.readChar());
                }
            } catch(EOFException eofe) {
                // helpText is set only here, on reaching end of file. Any other IOException leaves
                // the previous text in place.
                helpText = sb.toString();
            }

        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        paginate(100, 100);
    }

    private void loadMusic() {
        try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/music.bin"));
            // Format is a signed count byte, then for each tune a short length followed by that
            // many bytes. This allows at most 127 tunes of at most 32767 bytes each.
            byte count = din.readByte();
            // The old array is replaced before reading, so a failure part way leaves the remaining
            // entries null.
            sounds = new Sound[count];
            for(int i = 0; i < sounds.length; ++i) {
                short size = din.readShort();
                byte[] data = new byte[size];
                din.readFully(data);
                // Type 1 is Sound.FORMAT_TONE. Gain runs from 0 to 255.
                sounds[i] = new Sound(data, 1);
                sounds[i].setGain(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
