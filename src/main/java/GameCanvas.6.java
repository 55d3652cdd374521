import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen Nokia canvas holding the game state, the intro drawing and the look, use and combine
 * handling.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /** 事件id */
    private int eventId = 0;
    private boolean gamePaused = false;
    private boolean cutsceneActive = false;                                                                                                                         // 过场动画
    private boolean hasKey = false;                                                                                                 // 是否拥有钥匙
    private boolean needsRepaint = true;

    private byte dialogTimer = 0;                                                                                 // 对话计时器
    private byte inputStart = 0;
    private byte frameCount = 0;
    private byte bannerIndex = 0;
    private boolean confirmPressed = false;
    private StringBuffer textBuffer = new StringBuffer();
    private byte[] bounds = new byte[]{
        -5,
        80};

    private boolean choiceOpen = false;                                                                                 // 对话选项状态
    private byte choice = 0;                                                                                                            // 选择对话选项
    private boolean confirmWait = false;
    private boolean dialogOpen = false;
    private boolean dialogBold = false;

    private byte inventorySize = 20;                                                                                           // 背包默认为20格
    /**
     * Item ids, with 0 meaning an empty slot. Items are added at the first 0 and removed by
     * shifting later slots left.
     */
    private byte[] inventory = new byte[inventorySize];                                                                                          // 背包
    private short tick;                                                                                           // 游戏tick数
    private byte chapter = 0;
    private byte endingStage = 0;
    private byte area = 0;                                                                                                        // 地区号码

    private boolean actionPending = false;
    private byte actionType = 0;
    private short actionTimer = 0;
    private byte fadeStep = 0;
    private byte delay = 0;
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();

    private byte[][][] tileData = new byte[10][9][4];
    /**
     * One row of 7 ints per object: [1] is its state, and [3] and [6] are char offsets into
     * object.txt.
     */
    private int[][] flags = new int[objectCount][7];
    private byte selectedSlot = -1;
    private byte[] columnState = new byte[11];








    private void drawIntro(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(11411763);
        g.fillRect(0, 0, canvasWidth, (byte) 40);
        g.fillRect(0, canvasHeight - 40, canvasWidth, (byte) 40);
        if (actionTimer < 93) {
            g.fillRect(0, (byte) 40, 18, actionTimer);
            g.fillRect(32, 40, canvasWidth - 32, actionTimer);
        }

        g.fillRect(18, (byte) 40, 30, actionTimer);
        // Each actionType has its own timer threshold before the input box is drawn.
        if (actionTimer > 30 && actionType == 3
            || actionTimer > 50 && actionType == 4
            || actionTimer > 60 && (actionType == 5 || actionType == 6)
            || actionTimer > 30 && actionType == 8) {
            drawInputBox(g);
        }

        // The clip is reset so the bars below cover the whole canvas whatever clip the input box
        // drawing left.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        // From 93 the right strip starts at 48 instead of 32, and the middle bar grows two pixels
        // per timer step beyond a height of 63.
        if (actionTimer >= 93) {
            g.setColor(11411763);
            g.fillRect(0, 40, 18, actionTimer);
            g.fillRect(48, 40, canvasWidth - 48, actionTimer);
            g.fillRect(18, 40, 30, 63 + (actionTimer - 93) * 2);
        }

        for (int i = 0; i < 11; i++) {
            // Columns 1 and 2 are hidden while the timer is between 64 and 92, and column 4 while
            // it is 91 or 92.
            if ((actionTimer <= 63 || actionTimer >= 93 || i != 2 && i != 1)
                && (actionTimer < 91 || actionTimer >= 93 || i != 4)) {
                // From 93 on, columns 1 and 2 sit on the lower edge of the growing middle bar. At
                // 100 the bar spans 40 to 117 and the tiles are drawn at 117.
                if (actionTimer >= 93 && (i == 2 || i == 1)) {
                    drawTile(g, 17, i * 16, 103 + (actionTimer - 93) * 2, 4, 1, columnState[i]);
                } else {
                    // columnState/3 is 1 only for state 3, so only that state can add a 16-pixel
                    // offset; states 0 to 2 draw at the timer's row.
                    drawTile(g, 17, i * 16, actionTimer + (columnState[i] / 3) * randomBelow(2) * 16 + 40, 4, 1, columnState[i]);
                }
            }

            // In the 91–92 window a column steps to its next state, wrapping from 3 to 0.
            // Elsewhere it may jump to a new random state.
            if (randomBelow(5) == 0 && actionTimer >= 91 && actionTimer < 93) {
                columnState[i] = (byte) (columnState[i] + 1);
                if (columnState[i] > 3) {
                    columnState[i] = 0;
                }
            } else if (randomBelow(5) == 0 && (actionTimer < 91 || actionTimer >= 93)) {
                columnState[i] = (byte) randomBelow(3);
            }
        }

        // 92 is turned back into 91, holding the timer inside the 91–92 window where columns cycle
        // their states instead of taking new random ones.
        if (actionTimer == 92) {
            actionTimer = 91;
        }
    }


    // 对话
    private void handleAction(int x, int y, int type) {
        // type 0 looks at object x, 1 uses x on y, and 2 combines items x and y. Inventory slots
        // hold item ids, with 0 for an empty slot. A branch that changes the inventory returns
        // early, which also skips the generic reply at the end.
        int handled = 0;
        boolean combineValid = true;


        // IOException is swallowed below, so any flag or inventory change made before a failed
        // read stays.
        try {
            // 查看
            if (type == 0) {
                if (chapter == 1 || chapter == 2) {
                    if (x == 13) {
                        // This state is what the use of 5 on 14 requires.
                        flags[5][1] = 1;
                    }
                }
                else if (chapter == 3 || chapter == 4) {
                    // Once flags[17][1] and flags[24][1] are both 1, looking at 17 raises 24 to
                    // state 2, which the next check turns into event 38.
                    if (x == 17 && flags[17][1] == 1 && flags[24][1] == 1) {
                        flags[24][1] = 2;
                    }
                    if ((x == 9 || x == 24) && flags[24][1] == 2) {
                        flags[9][1] = 0;
                        // event38f
                        choiceOpen = false;
                        confirmWait = false;
                        loadDialog((byte) 38, true, 0, false);
                        // Returning here shows the event instead of the object's own text.
                        return;
                        
                    }
                    if (x == 7 && tileData[3][2][3] != 0) {
                        // event40f
                        choiceOpen = false;
                        loadDialog((byte) 40, true, 0, false);
                        return;
                    }
                    if (x == 28) {
                        int slot;
                        // Event 40 fires only when item 18 is in no slot. The check at the last
                        // index runs only if that slot does not hold 18 either.
                        for (slot = 0; slot < inventorySize && inventory[slot] != 18; ++slot) {
                            if (slot == inventorySize - 1) {
                                // event40f
                                choiceOpen = false;
                                loadDialog((byte) 40, true, 0, false);
                                return;
                            }
                        }

                        // Holding item 26 also gives event 40, even with item 18 present.
                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 26) {
                                // event40f
                                choiceOpen = false;
                                loadDialog((byte) 40, true, 0, false);
                                return;
                            }
                        }
                    }
                }
                else if (chapter == 5 || chapter == 6) {
                    if (x == 19) {
                        int count = 0;

                        int slot;
                        // This counts slots, not distinct items, so repeated copies of one id also
                        // add up toward 3.
                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 2) {
                                ++count;
                            }

                            if (inventory[slot] == 5) {
                                ++count;
                            }

                            if (inventory[slot] == 17) {
                                ++count;
                            }
                        }

                        if (count < 3) {
                            // event40f
                            choiceOpen = false;
                            loadDialog((byte) 40, true, 0, false);
                            return;
                        }
                    }
                }
                else if (chapter == 10) {
                    // State 1 of object 18 is what lets items 19 and 25 be combined below.
                    if (x == 18 && flags[18][1] == 0) {
                        flags[18][1] = 1;
                    }
                }

                // 读取文件信息
                InputStream resourceAsStream = this.getClass().getResourceAsStream("/object.txt");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                this.textBuffer = null;
                this.textBuffer = new StringBuffer();
                // Both offsets count two-byte chars, so they are doubled into bytes. For [6] = 88
                // and [3] = 1680 the read starts 3536 bytes in.
                stream.skip(2 * flags[x][6]);
                stream.skip(2 * flags[x][3]);

                char readChar;
                // Chars are read as two-byte values until a newline (10) or '/' (47). '/'
                // separates the text variants of one object.
                for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                    this.textBuffer.append(readChar);
                }

                // flags[x][1] is the object's state. State 0 keeps the first segment, 1 moves to
                // the second, and 2 or more to the third. Each move happens only while the
                // previous segment ended at '/'.
                if (this.flags[x][1] >= 1 && readChar == 47) {
                    this.textBuffer = null;
                    this.textBuffer = new StringBuffer();

                    for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                        this.textBuffer.append(readChar);
                    }
                }

                if (this.flags[x][1] >= 2 && readChar == 47) {
                    this.textBuffer = null;
                    this.textBuffer = new StringBuffer();

                    for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                        this.textBuffer.append(readChar);
                    }
                }

                // A segment ending at '/' keeps its full length as frameCount, while one ending at
                // a newline counts one less. Five chars before '/' give 5; before a newline they
                // give 4.
                if (readChar == 47) {
                    this.frameCount = (byte) this.textBuffer.toString().length();
                } else {
                    this.frameCount = (byte) (this.textBuffer.toString().length() - 1);
                }

                this.inputStart = 0;
                // A text opened from the choice menu closes the menu and becomes pending;
                // otherwise a waiting confirm is marked pressed and its timer restarts.
                if (choiceOpen) {
                    actionPending = true;
                    choiceOpen = false;
                } else if (confirmWait) {
                    this.confirmPressed = true;
                    dialogTimer = 0;
                }
            }
            // 使用
            else if (type == 1) {
                confirmWait = false;
                handled = 0;

                if (chapter == 0) {
                    if (x == 12 && y == 18) {
                        tick = 0;
                        cutsceneActive = true;
                        handled = 1;
                    }
                }
                else if (chapter != 1 && chapter != 2) {
                    if (chapter != 3 && chapter != 4) {
                        if (chapter != 5 && chapter != 6) {
                            if (chapter == 7) {
                                if (x == 3 && y == 11 && flags[3][1] == 0) {
                                    flags[3][1] = 1;
                                    dialogOpen = true;
                                    bannerIndex = 9;
                                    handled = 1;

                                    // Item 9 goes into the first empty slot. With no empty slot
                                    // nothing is added, but the flag and banner stay set.
                                    for (int slot = 0; slot < inventorySize; ++slot) {
                                        if (inventory[slot] == 0) {
                                            inventory[slot] = 9;
                                            return;
                                        }
                                    }
                                }
                            } else if (chapter == 10) {
                                // Any x with y 11 matches. Tile value 60 is what lets 2 on 15
                                // succeed below.
                                if (y == 11 && flags[11][1] == 0) {
                                    flags[11][1] = 1;
                                    tileData[2][6][1] = 60;
                                    handled = 1;
                                }

                                if (x == 1 && y == 17 && flags[1][1] == 0) {
                                    flags[1][1] = 1;
                                    // event96f
                                    loadDialog((byte) 96, true, 0, false);
                                    handled = 1;
                                    // The tile value at the moment of this use decides whether
                                    // flags[5][1] becomes 1 or 2.
                                    if (tileData[0][6][1] == 27) {
                                        flags[5][1] = 1;
                                    } else {
                                        flags[5][1] = 2;
                                    }
                                }

                                if (x == 12 && y == 26 && flags[12][1] == 0) {
                                    flags[12][1] = 1;
                                    dialogOpen = true;
                                    bannerIndex = 18;
                                    handled = 1;

                                    for (int slot = 0; slot < inventorySize; ++slot) {
                                        if (inventory[slot] == 0) {
                                            inventory[slot] = 18;
                                            return;
                                        }
                                    }
                                }

                                if (x == 13 && y == 27 && flags[13][1] == 0) {
                                    flags[13][1] = 1;
                                    dialogOpen = true;
                                    bannerIndex = 19;
                                    handled = 1;

                                    for (int slot = 0; slot < inventorySize; ++slot) {
                                        if (inventory[slot] == 0) {
                                            inventory[slot] = 19;
                                            return;
                                        }
                                    }
                                }

                                if (x == 2 && y == 15) {
                                    if (tileData[2][6][1] == 60) {
                                        flags[2][1] = 1;
                                        tileData[0][6][1] = -1;
                                        tileData[0][6][3] = 0;
                                        if (flags[5][1] == 1) {
                                            flags[5][1] = 2;
                                        }

                                        loadDialog((byte) 81, true, 0, false);
                                        handled = 1;
                                    } else {
                                        loadDialog((byte) 82, true, 0, false);
                                        handled = 1;
                                    }
                                }
                            // 结局
                            } else if (chapter == 11) {
                                if (x == 2 && y == 1) {
                                    // endingStage 2 starts a fade with delay 10 and step 7, and
                                    // stage 3 shows event 90 with choice 8. Other stages fall
                                    // through to the generic reply.
                                    if (endingStage == 2) {
                                        delay = 10;
                                        fadeStep = 7;
                                        handled = 1;
                                    } else if (endingStage == 3) {
                                        loadDialog((byte) 90, true, 8, false);
                                        handled = 1;
                                    }
                                }
                            }
                        } else {
                            if (x == 12 && y == 21 && flags[12][1] == 0) {
                                flags[12][1] = 1;
                                dialogOpen = true;
                                bannerIndex = 30;
                                handled = 1;
                                // Object 30's state 0 or 1 becomes state 1 or 2 of object 19. Any
                                // other state leaves 19 unchanged.
                                if (flags[30][1] == 0) {
                                    flags[19][1] = 1;
                                } else if (flags[30][1] == 1) {
                                    flags[19][1] = 2;
                                }

                                for (int slot = 0; slot < inventorySize; ++slot) {
                                    if (inventory[slot] == 0) {
                                        inventory[slot] = 30;
                                        return;
                                    }
                                }
                            }

                            // There is no state guard here, so item 13 can be handed out more than
                            // once.
                            if (x == 13 && y == 21) {
                                flags[13][1] = 1;
                                dialogOpen = true;
                                bannerIndex = 13;
                                handled = 1;

                                for (int slot = 0; slot < inventorySize; ++slot) {
                                    if (inventory[slot] == 0) {
                                        inventory[slot] = 13;
                                        return;
                                    }
                                }
                            }

                            if (x == 8 && y == 29 && flags[8][1] == 0) {
                                flags[8][1] = 1;
                                loadDialog((byte) 44, true, 0, false);
                                handled = 1;
                            }

                            if (x == 7 && y == 20 && flags[7][1] == 0) {
                                flags[7][1] = 1;
                                flags[6][1] = 1;
                                loadDialog((byte) 45, true, 0, false);
                                handled = 1;
                            }

                            if (x == 25 && y == 22 && flags[25][1] == 0) {
                                flags[25][1] = 1;
                                loadDialog((byte) 46, true, 0, false);
                                handled = 1;
                            }

                            if (x == 26 && y == 27 && flags[26][1] == 0) {
                                flags[26][1] = 1;
                                loadDialog((byte) 47, true, 0, false);
                                handled = 1;
                            }

                            // Object 18 goes from 1 to 2 on the first use, and from 2 to 3 only
                            // once 24 and 28 are both at state 1. Each step restarts the cutscene
                            // at tick 0.
                            if (y == 18) {
                                if (flags[18][1] == 1) {
                                    flags[18][1] = 2;
                                    cutsceneActive = true;
                                    tick = 0;
                                    handled = 1;
                                } else if (flags[18][1] == 2 && flags[24][1] == 1 && flags[28][1] == 1) {
                                    flags[18][1] = 3;
                                    cutsceneActive = true;
                                    tick = 0;
                                    handled = 1;
                                }
                            }
                        }
                    } else {
                        if (x == 13 && y == 19 && flags[13][1] == 0) {
                            flags[13][1] = 1;
                            dialogOpen = true;
                            bannerIndex = 22;
                            handled = 1;

                            for (int slot = 0; slot < inventorySize; ++slot) {
                                // Item 19 is turned into 22 rather than a new item being added.
                                // Without 19 nothing is given, although the flag is still set.
                                if (inventory[slot] == 19) {
                                    inventory[slot] = 22;
                                    return;
                                }
                            }
                        }

                        if (x == 12 && y == 22 && flags[12][1] == 0) {
                            flags[12][1] = 1;
                            dialogOpen = true;
                            bannerIndex = 21;
                            handled = 1;

                            for (int slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 0) {
                                    inventory[slot] = 21;
                                    return;
                                }
                            }
                        }

                        // Object 8 advances in a chain. Use on 22 first gives event 23, use on 21
                        // moves it to state 1, and use on 22 again gives event 25 and state 2. Use
                        // on 2 then gives state 3 and sets flags[2][1], which 6 on 2 consumes.
                        if (x == 8 && y == 22) {
                            if (flags[8][1] == 0) {
                                loadDialog((byte) 23, true, 0, false);
                                handled = 1;
                            } else if (flags[8][1] == 1) {
                                flags[8][1] = 2;
                                loadDialog((byte) 25, true, 0, false);
                                handled = 1;
                            }
                        }

                        if (x == 8 && y == 21 && flags[8][1] == 0) {
                            flags[8][1] = 1;
                            loadDialog((byte) 24, true, 0, false);
                            handled = 1;
                        }

                        if (x == 8 && y == 2 && flags[8][1] == 2) {
                            flags[8][1] = 3;
                            flags[2][1] = 1;
                            loadDialog((byte) 29, true, 0, false);
                            handled = 1;
                        }

                        if (x == 6 && y == 2 && flags[2][1] == 1 && flags[6][1] == 0) {
                            flags[6][1] = 1;
                            flags[2][1] = 0;
                            loadDialog((byte) 26, true, 0, false);
                            handled = 1;
                        }

                        if (x == 1 && y == 29 && flags[1][1] == 0 && flags[0][1] == 1) {
                            flags[1][1] = 1;
                            dialogOpen = true;
                            bannerIndex = 20;
                            handled = 1;

                            for (int slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 0) {
                                    inventory[slot] = 20;
                                    return;
                                }
                            }
                        }

                        // Any x with y 20 matches, but only in area 1.
                        if (y == 20 && flags[20][1] == 0 && area == 1) {
                            flags[20][1] = 1;
                            loadDialog((byte) 28, true, 0, false);
                            handled = 1;
                        }

                        if (x == 16 && y == 23 && flags[16][1] == 0) {
                            // hasKey lets 9 on 24 go straight to state 2.
                            hasKey = true;
                            flags[16][1] = 1;
                            flags[17][1] = 1;
                            loadDialog((byte) 36, true, 0, false);
                            handled = 1;

                            // Item 23 is removed by shifting the later slots one place left.
                            for (int slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 23) {
                                    for (int next = slot; next < inventorySize - 1; ++next) {
                                        inventory[next] = inventory[next + 1];
                                    }
                                }
                            }
                        }

                        if (x == 9 && y == 24 && flags[9][1] == 0 && flags[24][1] == 0) {
                            flags[9][1] = 1;
                            flags[24][1] = 1;
                            if (hasKey) {
                                flags[24][1] = 2;
                            }

                            loadDialog((byte) 37, true, 0, false);
                            handled = 1;
                        }
                    }
                } else {
                    if (x == 15 && y == 16) {
                        flags[16][1] = 1;
                        // Shows object 16's text with its new state, then marks the action pending
                        // with confirmPressed cleared.
                        handleAction(16, 0, 0);
                        confirmPressed = false;
                        actionPending = true;
                        handled = 1;
                    }

                    if (x == 17 && y == 16) {
                        // 17 on 16 only succeeds after 15 has been used on 16.
                        if (flags[16][1] == 0) {
                            loadDialog((byte) 9, true, 0, false);
                            handled = 1;
                        } else {
                            flags[17][1] = 1;
                            loadDialog((byte) 10, true, 8, false);
                            handled = 1;
                        }
                    }

                    if (x == 5 && y == 14 && flags[5][1] == 1) {
                        loadDialog((byte) 8, true, 0, false);
                        handled = 1;
                    }

                    if (x == 2 && y == 19) {
                        flags[2][1] = 1;
                        loadDialog((byte) 95, true, 0, false);
                        handled = 1;
                    }

                    // Only in chapter 2, and only after 2 has been used on 19.
                    if (x == 2 && y == 20 && flags[2][1] == 1 && chapter == 2) {
                        delay = 10;
                        fadeStep = 9;
                        handled = 1;
                    }
                }

                // Generic reply when no branch matched.
                if (handled == 0) {
                    loadDialog((byte) 93, true, 0, false);
                }
            // 结合
            } else if (type == 2) {
                // event94f

                confirmWait = false;
                handled = 0;
                if (chapter == 5 || chapter == 6) {
                    int slot;
                    // Either order of the two items is accepted. The first item becomes the result
                    // in place, and the first slot holding the second item is removed by shifting.
                    if (x == 10 && y == 15 || x == 15 && y == 10) {
                        dialogOpen = true;
                        bannerIndex = 21;
                        handled = 1;

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 10) {
                                inventory[slot] = 21;
                            }
                        }

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 15) {
                                for (int next = slot; next < inventorySize - 1; ++next) {
                                    inventory[next] = inventory[next + 1];
                                }
                                return;
                            }
                        }
                    }
                } else if (chapter == 7) {
                    int slot;
                    if (x == 6 && y == 7 || x == 7 && y == 6) {
                        dialogOpen = true;
                        bannerIndex = 8;
                        handled = 1;

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 6) {
                                inventory[slot] = 8;
                            }
                        }

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 7) {
                                for (int next = slot; next < inventorySize - 1; ++next) {
                                    inventory[next] = inventory[next + 1];
                                }
                                return;
                            }
                        }
                    }

                    if (x == 9 && y == 5 || x == 5 && y == 9) {
                        dialogOpen = true;
                        bannerIndex = 10;
                        handled = 1;

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 9) {
                                inventory[slot] = 10;
                            }
                        }

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 5) {
                                for (int next = slot; next < inventorySize - 1; ++next) {
                                    inventory[next] = inventory[next + 1];
                                }
                                return;
                            }
                        }
                    }

                    // Only the pair 10 and 8, in either order, is accepted, and only while
                    // flags[10][1] is 0, so this combination runs once.
                    if ((x != 10 || y != 8) && (x != 8 || y != 10) || flags[10][1] != 0) {
                        combineValid = false;
                    }

                    if (combineValid) {
                        handled = 1;
                        flags[10][1] = 1;
                        loadDialog((byte) 60, true, 0, false);
                        // Rewrites object 5's record. Looking at it later skips 2*(88+1680) = 3536
                        // bytes, and its state 0 takes the first segment there.
                        flags[5][0] = 0;
                        flags[5][1] = 0;
                        flags[5][2] = 0;
                        flags[5][3] = 1680;
                        flags[5][4] = 49;
                        flags[5][5] = 0;
                        flags[5][6] = 88;
                        tileData[7][2][1] = 80;
                        tileData[7][2][3] = 5;
                    }
                } else if (chapter == 10) {
                    int slot;
                    if (x == 14 && y == 16 || x == 16 && y == 14) {
                        handled = 1;
                        dialogOpen = true;
                        bannerIndex = 15;

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 14) {
                                inventory[slot] = 15;
                            }
                        }

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 16) {
                                for (int next = slot; next < inventorySize - 1; ++next) {
                                    inventory[next] = inventory[next + 1];
                                }
                                return;
                            }
                        }
                    }

                    if (x == 21 && y == 24 || x == 24 && y == 21) {
                        handled = 1;
                        dialogOpen = true;
                        bannerIndex = 25;
                        boolean hasResult = false;

                        // If 25 is already held, 21 is only removed, so this pair never yields a
                        // second 25. Item 24 is kept either way.
                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 25) {
                                hasResult = true;
                                break;
                            }
                        }

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 21) {
                                if (hasResult) {
                                    for (int next = slot; next < inventorySize - 1; ++next) {
                                        inventory[next] = inventory[next + 1];
                                    }
                                } else {
                                    inventory[slot] = 25;
                                }
                                return;
                            }
                        }
                    }

                    if (x == 19 && y == 25 || x == 25 && y == 19) {
                        if (flags[18][1] == 0) {
                            handled = 1;
                            actionPending = true;
                            // The hint is set directly. frameCount 9 equals its nine chars,
                            // matching the count used for text ending at '/'.
                            textBuffer = new StringBuffer("似乎没有组合的必要");
                            frameCount = 9;
                            inputStart = 0;
                        } else if (flags[18][1] == 1) {
                            handled = 1;
                            dialogOpen = true;
                            bannerIndex = 20;
                            flags[20][1] = 1;

                            for (slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 19) {
                                    inventory[slot] = 20;
                                }
                            }

                            for (slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 25) {
                                    for (int next = slot; next < inventorySize - 1; ++next) {
                                        inventory[next] = inventory[next + 1];
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }

                // Generic reply when no combination matched.
                if (handled == 0) {
                    loadDialog((byte) 94, true, 0, false);
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * @param id 对话id
     * @param showPending 是否显示选项
     * @param choiceValue 选项跳转
     * @param boldText 是否加粗
     */
    private void loadDialog(int id, boolean showPending, int choiceValue, boolean boldText) {
        this.eventId = id;
        if (showPending) {
            // false only leaves actionPending as it was; it never clears it.
            this.actionPending = true;
        }

        this.choice = (byte) choiceValue;
        this.dialogBold = boldText;

        // Read errors, including reaching the end of the file without a terminator, are swallowed
        // and leave the text collected so far.
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/dialog.txt");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            this.textBuffer = null;
            this.textBuffer = new StringBuffer();
            // 定位找到对应的对话id
            stream.skip(2 * id + 2);
            // Together with the preceding skip this passes 2*id+2 bytes plus the entry's offset in
            // two-byte chars. For id 40 the first skip alone is 82 bytes.
            stream.skip(2 * frameOffsets[id]);

            char readChar;
            for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                this.textBuffer.append(readChar);
            }

            // Unlike object text, dialog text always counts one less than its length, whatever
            // ended it.
            this.frameCount = (byte) (this.textBuffer.toString().length() - 1);
            this.inputStart = 0;
        } catch (IOException ignored) {
        }
    }


}
