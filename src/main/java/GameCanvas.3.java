import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas whose keyPressed routes each key by the value of scene. Inside scene 10
 * the overlays are checked in a fixed order: confirm dialog, free movement, choice menu, pending
 * action, dialog, inventory mode, cutscene. Only the first matching overlay handles the key.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // 确认键是否可用
    private boolean active = true;

    // 需要返回的状态
    private byte returnState = 0;

    /**
     * Set to 0 when a new game starts and to 1 when the chapter 8 cutscene hands over to
     * actionType 6.
     */
    private byte pendingAction = -1;

    /**
     * Set to 1, 2 or 3 when the chapter 10 banner 23 dialog closes, chosen from flags 20 and 21.
     */
    private byte endingStage = 0;

    // 当前事件ID
    private int eventId = 0;

    // 延迟计数器
    private byte delay = 0;

    /**
     * Paired with delay = 10 wherever it is set; each value (3, 4, 5, 6, 10, 11) is tied to one
     * ending of a cutscene or event.
     */
    private byte fadeStep = 0;

    /**
     * Set to 1 together with the scene 84 start after banner 23 closes in chapter 10.
     */
    private byte cutsceneFlag = 0;

    // 确认对话框是否打开
    private boolean confirmDialog = false;

    // 确认对话框的选项 (0: 确认, 1: 取消)
    private byte dialogChoice = 0;

    // 主应用引用
    private NetKill netKill;

    // 随机数生成器
    private Random random2 = new Random();

    // 图片数组
    private Image[] images = new Image[imageCount];

    // 画布宽度
    private int canvasWidth = getWidth();

    // 画布高度
    private int canvasHeight = getHeight();

    // 音乐开关
    private boolean musicOn = true;

    /**
     * While non-zero, every key goes to the hint handling in keyPressed and nothing else runs.
     */
    private byte hintMode = 0;

    private byte hintState = 0;

    /**
     * In hint state 1, right sets this to false and left sets it to true.
     */
    private boolean needsRepaint = true;

    /**
     * While true, every key except the right soft key is swallowed; the right soft key only clears
     * it.
     */
    private boolean busy = false;

    /**
     * Once true, keyPressed ignores all keys except the right soft key that clears busy.
     */
    private boolean finished = false;

    /**
     * Reset to 0 at each scene or cutscene start handled here.
     */
    private short tick;

    // 当前章节
    private byte chapter = 0;

    // 当前区域
    private byte area = 0;

    // 当前游戏阶段
    private byte phase = 11;

    /**
     * Not read in keyPressed.
     */
    private static final byte CHAPTER_LIMIT = 15;

    /**
     * Not read in keyPressed.
     */
    private static final byte SCENE_EVENT = 40;

    // 当前场景
    private byte scene;

    // 待切换场景
    private byte pendingScene;

    // 菜单项
    private String[] menuItems = {"开始游戏", "继续游戏", "帮助信息", "", "退出游戏"};

    // 菜单索引
    private int menuIndex = 0;

    // 子菜单索引
    private int subIndex = 0;

    /**
     * Gates the right soft key exit from the title menu (scene 4) to scene 60.
     */
    private boolean canExit = false;

    /**
     * Moved by up and down in scene 22 and kept within 0..cursor.
     */
    private byte fadeValue = 0;

    /**
     * Upper bound for fadeValue in scene 22.
     */
    private byte cursor = 0;

    // 地图格子数据 ([y][x][4])
    private byte[][][] tileData = new byte[10][9][4];

    // 角色位置
    private short[] playerPos = new short[2];

    // 交互菜单按钮索引
    private byte menuIndex2 = 0;

    /**
     * Start of the input window. A confirm press counts only while frameCount - inputStart is at
     * most 16 (12 in text mode). Otherwise the press only moves this forward by the window size.
     */
    private byte inputStart = 0;

    /**
     * Compared with inputStart for the input window, and equal to 7 in one chapter 7 check.
     */
    private byte frameCount = 0;

    // 文本缓冲区
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Only checked together with the cutscene branch of chapters 1, 3, 5 and 6. It is cleared when
     * those text sequences end.
     */
    private boolean textMode = false;

    // 交互菜单是否打开
    private boolean choiceOpen = false;

    /**
     * While true, a confirm press resolves the tile under the player and the other overlays are
     * skipped.
     */
    private boolean actionPending = false;

    // 物品栏模式开关
    private boolean actionMode = false;

    // 对话框状态
    private boolean dialogOpen = false;

    // 当前对话弹窗索引
    private byte bannerIndex = 0;

    /**
     * Style argument passed to startScene. The parity of health chooses it during cutscene text,
     * for example 1 or 8 in chapter 0.
     */
    private byte choice = 0;

    /**
     * Passed through to startScene and reset to false when a pending action resolves.
     */
    private boolean dialogBold = false;

    /**
     * Column 1 of each row is the progress state of the object whose id is the row index. States
     * used here run 0..3.
     */
    private int[][] flags = new int[gridSize][7];

    // 物品栏大小
    private byte inventorySize = 20;

    // 物品栏容器
    private byte[] inventory = new byte[inventorySize];

    // 物品栏显示起始位置
    private byte invScroll = 0;

    // 物品栏中选中的位置 (0-3)
    private byte choice2 = 0;

    // 互动第一个物品
    private byte intTarget = -1;

    // 互动第二个物品
    private byte doTarget = -1;

    // 互动类型
    private byte counter = 0;

    /**
     * True while left and right cycle counter instead of moving the inventory cursor. Down sets it
     * and up clears it.
     */
    private boolean inSubMenu = false;

    /**
     * Every chapter trigger in inventory mode requires this. Pressing up clears it.
     */
    private boolean confirmPressed = false;

    // 最后一次方向键
    private byte keyHeld = 0;

    /**
     * Compared with per-type thresholds in scene 3 before a confirm press is accepted.
     */
    private short actionTimer = 0;

    /**
     * Mode of scene 3. 0 starts the intro on the left soft key, 1 leaves it, and 3 to 8 take
     * confirm presses once actionTimer passes a threshold.
     */
    private byte actionType = 0;

    /**
     * Ten randomised positions followed by one fixed position at index 10.
     */
    private short[][] enemyPos = new short[11][2];

    /**
     * While true, free movement and the star key are blocked and keys drive the scripted sequence.
     */
    private boolean cutsceneActive = false;

    /**
     * Used as the scene counter of scripted sequences: it steps by one per accepted press and
     * selects the next startScene id.
     */
    private byte health = 0;

    /**
     * Holds the id of the last item used on a tile; some chapter triggers require a specific
     * value. It is reset to 0 before each inventory command.
     */
    private byte cycle = 0;

    // 当前互动对象
    private byte actionCode = 0;

    /**
     * Global gates run in order before the scene switch. The first 5/select press is consumed by
     * clearing active. The right soft key may then clear busy, and finished or busy stop
     * everything. An open hint eats the key. The busy check must come before finished so that busy
     * can still be cleared.
     */
    protected final void keyPressed(int i) {
        // 53 is KEY_NUM5 and -5 is the FullCanvas select key (KEY_SOFTKEY3). After the first such
        // press turns active off, later ones are dropped while it stays false.
        if ((i == 53) || (i == -5)) {
            if (!this.active) return;
            this.active = false;
        }
        if ((this.busy) && (i == -7)) {
            this.busy = false;
            return;
        }
        if (this.finished) {
            return;
        }
        if (this.busy) {
            return;
        }
        if (this.hintMode != 0) {
            // Hint mode 13 in state 0 cannot be dismissed by a key. Any other mode in state 0
            // closes on any key.
            if ((this.hintState == 0) && (this.hintMode != 13)) {
                this.hintMode = 0;
            } else if (this.hintState == 1) {
                if (i == -4) {
                    this.needsRepaint = false;
                } else if (i == -3) {
                    this.needsRepaint = true;
                }
            }
            return;
        }
        // Soft keys are -6 (left) and -7 (right); arrows are -1 up, -2 down, -3 left, -4 right.
        // Digits 2, 4, 6 and 8 (50, 52, 54, 56) mirror the arrows, and 42 is the star key.
        switch (this.scene) {
            // Any key leaves this scene for the title menu (4). Images 31 to 33 are released
            // because this scene no longer draws them.
            case 2:
                this.scene = 4;
                this.tick = 0;

                loadMusic();

                this.images[31] = null;
                this.images[32] = null;
                this.images[33] = null;
                break;
            case 3:
                if (i == -6) {
                    if (this.actionType == 0) {
                        this.actionTimer = 0;
                        this.actionType = 1;
                        this.area = 3;
                        // A failed map load is ignored and the intro starts with whatever map data
                        // is already held.
                        try {
                            loadMap();
                        } catch (IOException e) {
                        }

                        // Enemies 0 to 9 get random positions: x bounded by the full width, y by
                        // the top half. Index 10 is fixed at (70, 48).
                        for (int k = 0; k < 10; k++) {
                            this.enemyPos[k][0] = ((short) randomBelow(this.canvasWidth));
                            this.enemyPos[k][1] = ((short) randomBelow(this.canvasHeight / 2));
                        }
                        this.enemyPos[10][0] = 70;
                        this.enemyPos[10][1] = 48;
                        startScene(1, false, this.choice, this.dialogBold);
                    } else if ((this.actionType == 1) && (this.area != 0)) {
                        startScene(0, true);
                    }
                }

                // Continue only for a confirm press whose actionTimer has passed the limit for its
                // actionType: 3 and 8 need more than 32, 4 more than 52, 5 and 6 more than 62. Any
                // other actionType always breaks here.
                if (((i != 53) && (i != -5)) ||
                        (((this.actionType != 3) || (this.actionTimer <= 32)) && ((this.actionType != 4) || (this.actionTimer <= 52)) && (
                                ((this.actionType != 5) && (this.actionType != 6)) || (this.actionTimer <= 62)) && ((this.actionType != 8) || (this.actionTimer <= 32))))
                    break;
                // A press outside the 16-frame window only advances inputStart. With frameCount 40
                // and inputStart 20 the gap is 20, so inputStart becomes 36 and the next press
                // (gap 4) is accepted.
                if (this.frameCount - this.inputStart > 16) {
                    this.inputStart = ((byte) (this.inputStart + 16));
                    break;
                }
                // The first accepted press skips the timer to 93. Only a later press, and only for
                // actionType 8, moves on to scene 55.
                if (this.actionTimer < 93) {
                    this.actionTimer = 93;
                    break;
                }
                if (this.actionType == 8) {
                    this.scene = 55;
                }
                break;
            case 4:
                // Anything but the left soft key or select navigates. Either of those two
                // activates the highlighted entry.
                if ((i != -6) && (i != -5)) {
                    if (i == -2) {
                        this.menuIndex += 1;
                        // Wraps over all five entries of menuItems, so the last entry follows the
                        // first when moving up.
                        if (this.menuIndex > this.menuItems.length - 1)
                            this.menuIndex = 0;
                    } else if (i == -1) {
                        this.menuIndex -= 1;
                        if (this.menuIndex < 0)
                            this.menuIndex = (this.menuItems.length - 1);
                    } else if ((i == -7) &&
                            (this.canExit)) {
                        this.scene = 60;
                        this.menuIndex = 0;
                        this.subIndex = 0;
                    }
                } else {
                    // Entry 3 toggles music. Turning it off also stops any sound that is playing.
                    switch (this.menuIndex) {
                        case 0:
                            // New game: chapter, actionType and every inventory slot are zeroed
                            // before the load phase and the first scene start.
                            this.chapter = 0;
                            this.actionType = 0;
                            for (int slot = 0; slot < this.inventorySize; slot++)
                                this.inventory[slot] = 0;
                            setLoadPhase(0);
                            this.scene = 3;
                            this.tick = 0;
                            startScene(0, false, this.choice, this.dialogBold);
                            this.pendingAction = 0;
                            break;

                        case 1:
                            loadState();
                            break;

                        case 2:
                            loadHelpText();
                            break;

                        case 3:
                            this.musicOn = (!this.musicOn);
                            if (!this.musicOn)
                                stopSounds();
                            break;

                        case 4:
                            stopSounds();

                            this.netKill.exit();
                            break;

                        default:
                            break;
                    }

                    // Every activation returns the highlight to the first entry.
                    this.menuIndex = 0;
                }

                break;
            case 10:
                // Input in scene 10 is handled only in phase 12.
                if (this.phase == 12) {
                    // While a fade delay counts down, every key is ignored.
                    if (this.delay > 0) {
                        return;
                    }
                    // The right soft key remembers the current scene; scene 70 restores it on the
                    // next right soft key press.
                    if (i == -7) {
                        this.pendingScene = this.scene;
                        this.scene = 70;
                        stopSounds();
                        return;
                    }
                    // 确认对话框
                    if (this.confirmDialog) {
                        if ((i == -3) || (i == -4) || (i == 52) || (i == 54)) {
                            this.dialogChoice = (byte) (1 - this.dialogChoice);
                        }
                        if ((i == 53) || (i == -5)) {
                            if (this.dialogChoice == 0) {
                                triggerEvent();
                                this.confirmDialog = false;
                            } else {
                                this.confirmDialog = false;
                            }
                        }
                        return;
                    }
                    // The star key toggles inventory mode only when no other overlay is open.
                    // Entering the mode resets the flags through resetFlags.
                    if ((!this.choiceOpen) && (!this.actionPending) && (!this.dialogOpen) && (!this.cutsceneActive) && (i == 42)) {
                        this.actionMode = (!this.actionMode);
                        if (this.actionMode)
                            resetFlags();
                    }
                    // 自由移动
                    if ((!this.choiceOpen) && (!this.actionPending) && (!this.dialogOpen) && (!this.actionMode) && (!this.cutsceneActive)) {
                        if (i == -6) {
                            this.scene = 60;
                            return;
                        }
                        // keyHeld keeps the last direction, and moveCursor receives it on every
                        // key, including non-direction keys.
                        if ((i == -3) || (i == 52)) {
                            this.keyHeld = 3;
                        }
                        if ((i == -4) || (i == 54)) {
                            this.keyHeld = 4;
                        }
                        if ((i == -1) || (i == 50)) {
                            this.keyHeld = 1;
                        }
                        if ((i == -2) || (i == 56)) {
                            this.keyHeld = 2;
                        }
                        moveCursor((int) this.keyHeld);
                        // Tile index is the pixel position divided by 16. Position (40, 70) maps
                        // to tileData[4][2]. Indices stay inside the [10][9] grid only for x
                        // 0..143 and y 0..159. Confirm opens the choice menu only when layer 2 or
                        // layer 3 of that tile is non-zero.
                        if (((i != 53) && (i != -5)) ||
                                ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 0) &&
                                        (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 0))) {
                            break;
                        }
                        this.choiceOpen = true;
                        this.menuIndex2 = 0;
                        break;
                    }
                    // 交互菜单
                    if (this.choiceOpen) {
                        if ((i == -3) || (i == 52)) {
                            this.menuIndex2 = ((byte) (this.menuIndex2 - 1));
                            if (this.menuIndex2 < 0)
                                this.menuIndex2 = 2;
                        }
                        if ((i == -4) || (i == 54)) {
                            this.menuIndex2 = ((byte) (this.menuIndex2 + 1));
                            if (this.menuIndex2 > 2)
                                this.menuIndex2 = 0;
                        }
                        if ((i != 53) && (i != -5))
                            break;

                        if (this.menuIndex2 == 2) {
                            this.choiceOpen = false;
                            break;
                        }
                        // Layer 3 takes priority over layer 2. actionCode records which id was
                        // examined so the pending-action checks can match it.
                        if (this.menuIndex2 == 0) {
                            this.actionCode = 0;
                            if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] != 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3], 0, 0);
                                this.actionCode = this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3];
                                break;
                            }
                            if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] != 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2], 0, 0);
                                this.actionCode = this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2];
                            }
                            break;
                        }
                        if (this.menuIndex2 == 1) {
                            resetFlags();
                            this.actionMode = true;
                            this.choiceOpen = false;
                        }
                        break;
                    }
                    // Confirm resolves the action for the current chapter. After an item is
                    // stored, the slot loop returns, so at most one pickup happens per press. If
                    // the inventory has no empty slot, the loop ends without storing and the
                    // following checks in the same chapter still run.
                    if (this.actionPending) {
                        if ((i != 53) && (i != -5))
                            break;
                        if (this.frameCount - this.inputStart <= 16) {
                            // Chapter 0 intro sequence: health steps 1 to 6 and leaves with scene
                            // 1 after 6. The style alternates, so health 3 uses choice 8 and
                            // health 4 uses choice 1.
                            if (this.cutsceneActive) {
                                if (this.chapter == 0) {
                                    if (this.health == 6) {
                                        startScene(1, true);
                                        return;
                                    }
                                    this.health = ((byte) (this.health + 1));
                                    if (this.health % 2 == 0)
                                        this.choice = 1;
                                    else {
                                        this.choice = 8;
                                    }
                                    startScene(this.health, false, this.choice, this.dialogBold);
                                }
                                break;
                            }
                            // Style, bold and pending state are reset before the chapter checks,
                            // so those checks start from a closed action.
                            this.choice = 0;
                            this.dialogBold = false;
                            this.actionPending = false;
                            // Each pickup pattern sets a flag row to mark the object used, opens a
                            // banner, then puts the item id in the first empty slot. The flag is
                            // written before the slot search.
                            if (this.chapter == 0) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 9) && (this.flags[9][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 10;
                                    this.flags[9][1] = 1;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 10;
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            // Chapters 1 and 2 share one set of tile triggers.
                            if ((this.chapter == 1) || (this.chapter == 2)) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 7) && (this.flags[7][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 19;
                                    this.flags[7][1] = 1;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 19;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 8) && (this.flags[8][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 14;
                                    this.flags[8][1] = 1;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 14;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 4) && (this.flags[4][1] == 1)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 13;
                                    this.flags[4][1] = 2;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 13;
                                            return;
                                        }
                                    }
                                }
                                // Taking item 16 clears the tile's object and also changes tile
                                // [2][1], setting layer 1 to -1 and layer 3 to 0.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 16) && (this.flags[16][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 16;
                                    this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] = 0;
                                    this.tileData[2][1][1] = -1;
                                    this.tileData[2][1][3] = 0;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 16;
                                            return;
                                        }
                                    }
                                }
                                // This check does not depend on the tile: once flag 17 is 1, any
                                // resolved press in chapter 1 or 2 starts the cutscene.
                                if (this.flags[17][1] == 1) {
                                    this.cutsceneActive = true;
                                    this.tick = 0;
                                }
                                // The tile trigger also needs the item last used on a tile to be
                                // 14 (cycle). It opens the four tiles in rows 8 and 9, columns 0
                                // and 1.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 5) && (this.flags[5][1] == 1) && (this.cycle == 14)) {
                                    this.tileData[8][0][1] = -1;
                                    this.tileData[9][0][1] = -1;
                                    this.tileData[8][1][1] = -1;
                                    this.tileData[9][1][1] = -1;
                                    this.tileData[8][0][3] = 0;
                                    this.tileData[9][0][3] = 0;
                                    this.tileData[8][1][3] = 0;
                                    this.tileData[9][1][3] = 0;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 20;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 20;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 11) && (this.flags[11][1] == 1)) {
                                    startScene(18, true, 8, this.dialogBold);
                                    this.flags[11][1] = 2;
                                }
                                break;
                            }
                            // Chapters 3 and 4 share one set of tile triggers.
                            if ((this.chapter == 3) || (this.chapter == 4)) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 7) && (this.tileData[3][2][3] == 0)) {
                                    showMessage(1, "进入");
                                }
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 28) {
                                    // Item 18 adds 1 and item 26 adds 2, each counted at most
                                    // once. The message shows only for count 1, which means 18 is
                                    // held without 26; holding both gives 3.
                                    byte count = 0;

                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 18) {
                                            count++;
                                            break;
                                        }
                                    }

                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 26) {
                                            count += 2;
                                            break;
                                        }
                                    }

                                    if (count == 1) {
                                        showMessage(2, "出去");
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 1) && (this.flags[0][1] == 0)) {
                                    this.flags[0][1] = 1;
                                    startScene(22, true, 5, false);
                                }
                                // Unlike the flagged pickups, item 2 is removed from the tile
                                // itself, so it can be taken only once.
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 2) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 2;
                                    this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] = 0;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 2;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 14) && (this.flags[14][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 15;
                                    this.flags[14][1] = 1;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 15;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 3) && (this.flags[3][1] == 0)) {
                                    showMessage(10, "推动");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 10) && (this.flags[10][1] == 0)) {
                                    this.flags[10][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 11;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 11;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 14) && (this.flags[14][1] == 0)) {
                                    this.flags[14][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 15;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 15;
                                            return;
                                        }
                                    }
                                }
                                // Requires cycle 2. Closing banner 29 in chapters 3 and 4 then
                                // resets cycle and starts scene 27.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 6) && (this.flags[6][1] == 1) && (this.cycle == 2)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 29;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 29;
                                            return;
                                        }
                                    }
                                }
                                // Uses cycle 20 in chapter 3, area 1. actionCode is cleared so the
                                // checks for actionCode 24 and 23 below do not also fire.
                                if ((this.cycle == 20) && (this.chapter == 3) && (this.area == 1)) {
                                    this.actionCode = 0;
                                    this.cutsceneActive = true;
                                    this.tick = 0;
                                }
                                // After item 24 is taken, the tile becomes object 23. Examining 23
                                // first plays scene 35, and a second time gives item 23 and
                                // empties the tile.
                                if ((this.actionCode == 24) && (this.flags[24][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 24;
                                    this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] = 23;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 24;
                                            return;
                                        }
                                    }
                                } else if (this.actionCode == 23) {
                                    if (this.flags[23][1] == 0) {
                                        startScene(35, true, 0, false);
                                        this.flags[23][1] = 1;
                                    } else if (this.flags[23][1] == 1) {
                                        this.dialogOpen = true;
                                        this.bannerIndex = 23;
                                        this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] = 0;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 23;
                                                return;
                                            }
                                        }
                                    }
                                }
                                // The swap needs event 38 and flag 24 in state 2, plus either tile
                                // object 9 or a last examined id of 24.
                                if (((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] != 9) && (this.actionCode != 24))
                                        || (this.flags[24][1] != 2) || (this.eventId != 38))
                                    break;
                                this.flags[24][1] = 3;
                                this.dialogOpen = true;
                                this.bannerIndex = 26;
                                // 用新物品替换旧物品
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 24) {
                                        this.inventory[slot] = 26;
                                        return;
                                    }
                                }
                                break;
                            }
                            // Chapters 5 and 6 share one set of tile triggers.
                            if ((this.chapter == 5) || (this.chapter == 6)) {
                                // Object 1 has two stages: the first confirm plays scene 41 and
                                // the second gives item 2.
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 1) {
                                    if (this.flags[1][1] == 0) {
                                        this.flags[1][1] = 1;
                                        startScene(41, true, 6, false);
                                    } else if (this.flags[1][1] == 1) {
                                        this.flags[1][1] = 2;
                                        this.dialogOpen = true;
                                        this.bannerIndex = 2;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 2;
                                                return;
                                            }
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 3) && (this.flags[3][1] == 0)) {
                                    this.flags[3][1] = 1;
                                    startScene(42, true, 6, false);
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 4) && (this.flags[4][1] == 0)) {
                                    this.flags[4][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 5;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 5;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 9) && (this.flags[9][1] == 0)) {
                                    this.flags[9][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 10;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 10;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 14) && (this.flags[14][1] == 0)) {
                                    this.flags[14][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 15;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 15;
                                            return;
                                        }
                                    }
                                }
                                // No flag guards object 17 here. Each resolved press on it sets
                                // flag 17 and adds another item 17 while a slot is free.
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 17) {
                                    this.flags[17][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 17;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 17;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 18) && (this.flags[18][1] == 0)) {
                                    this.flags[18][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 18;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 18;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 8) && (this.cycle == 29) && (this.flags[8][1] == 1)) {
                                    this.flags[8][1] = 2;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 20;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 20;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 6) && (this.flags[6][1] == 1)) {
                                    showMessage(4, "上楼");
                                }
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 33) {
                                    showMessage(5, "下楼");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 32) && (this.flags[32][1] == 0)) {
                                    this.flags[32][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 22;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 22;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 25) && (this.flags[25][1] == 1)) {
                                    this.flags[25][1] = 2;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 27;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 27;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 26) && (this.cycle == 27) && (this.flags[26][1] == 1)) {
                                    this.flags[26][1] = 2;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 28;
                                    this.flags[28][1] = 1;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 28;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 19) && (this.flags[19][1] == 2)) {
                                    // Every slot is counted with no early exit, so duplicates
                                    // count as well. Items 2, 5 and 17 once each give 3, but two
                                    // item 2 plus one item 5 also give 3. The message needs
                                    // exactly 3.
                                    byte count = 0;

                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 2) {
                                            count++;
                                        }
                                        if (this.inventory[slot] == 5) {
                                            count++;
                                        }
                                        if (this.inventory[slot] == 17) {
                                            count++;
                                        }
                                    }

                                    if (count == 3) {
                                        showMessage(6, "离开");
                                    }
                                }
                                break;
                            }
                            // In chapter 7 the triggers depend on area: 3, 1 or 2, and 4 or 5.
                            if (this.chapter == 7) {
                                if (this.area == 3) {
                                    // Requires the first inventory slot to be empty.
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 4) && (this.inventory[0] == 0)) {
                                        showMessage(7, "进入");
                                    }
                                    // Object 5 takes two confirms: the first only moves flag 5 to
                                    // 1, the second gives item 12. Closing banner 12 then chains
                                    // to banner 13 and banner 14, and each banner adds its item.
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 5) {
                                        if (this.flags[5][1] == 0) {
                                            this.flags[5][1] = 1;
                                        } else if (this.flags[5][1] == 1) {
                                            this.flags[5][1] = 2;
                                            this.dialogOpen = true;
                                            this.bannerIndex = 12;
                                            for (int slot = 0; slot < this.inventorySize; slot++) {
                                                if (this.inventory[slot] == 0) {
                                                    this.inventory[slot] = 12;
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    if (this.eventId == 61) {
                                        this.delay = 10;
                                        this.fadeStep = 11;
                                    }
                                } else if ((this.area == 1) || (this.area == 2)) {
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 7) {
                                        showMessage(1, "进入");
                                    }
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 28) {
                                        showMessage(2, "出来");
                                    }
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 10) &&
                                            (this.flags[10][1] == 1) && (this.frameCount == 7)) {
                                        showMessage(8, "过去");
                                    }
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 9) && (this.flags[9][1] == 0)) {
                                        this.flags[9][1] = 1;
                                        this.dialogOpen = true;
                                        this.bannerIndex = 32;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 32;
                                                return;
                                            }
                                        }
                                    }
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 30) && (this.flags[30][1] == 0)) {
                                        this.flags[30][1] = 1;
                                        this.dialogOpen = true;
                                        this.bannerIndex = 18;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 18;
                                                return;
                                            }
                                        }
                                    }
                                } else if ((this.area == 4) || (this.area == 5)) {
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 6) {
                                        showMessage(4, "上楼");
                                    }
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 33) {
                                        showMessage(5, "下楼");
                                    }
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 19) && (this.flags[19][1] == 2)) {
                                        showMessage(9, "离开");
                                    }
                                    // No flag guards object 22, so each resolved press adds
                                    // another item 22 while a slot is free.
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 22) {
                                        this.dialogOpen = true;
                                        this.bannerIndex = 22;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 22;
                                                return;
                                            }
                                        }
                                    }
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 26) && (this.flags[26][1] == 1)) {
                                        showMessage(11, "推动");
                                    }
                                    // Taking item 35 also sets flag 19 to 2, which enables the
                                    // area 4/5 exit message on object 19.
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 34) && (this.flags[34][1] == 1)) {
                                        this.flags[34][1] = 2;
                                        this.dialogOpen = true;
                                        this.bannerIndex = 35;
                                        this.flags[19][1] = 2;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 35;
                                                return;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            if (this.chapter == 8) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 2) && (this.flags[2][1] == 0)) {
                                    showMessage(12, "打开");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 4) && (this.flags[4][1] == 0)) {
                                    showMessage(13, "叫人清除");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 8) && (this.flags[8][1] == 0)) {
                                    showMessage(14, "叫人送信");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 5) && (this.flags[5][1] == 1)) {
                                    showMessage(15, "接听电话");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 6) && (this.flags[6][1] == 1)) {
                                    this.flags[6][1] = 2;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 9;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 9;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 7) && (this.flags[7][1] == 1)) {
                                    this.flags[7][1] = 2;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 10;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 10;
                                            return;
                                        }
                                    }
                                }
                                // actionCode 10 with flag 10 in state 1 leaves scene 10 for scene
                                // 3 with actionType 7, starting at scene 77.
                                if ((this.actionCode == 10) && (this.flags[10][1] == 1)) {
                                    this.scene = 3;
                                    this.actionType = 7;
                                    this.actionTimer = 0;
                                    startScene(77, false, 0, false);
                                }
                                break;
                            }
                            if (this.chapter == 10) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 3) && (this.flags[3][1] == 0)) {
                                    showMessage(16, "打开台灯");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 6) && (this.flags[6][1] == 0)) {
                                    showMessage(17, "推动");
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 7) && (this.flags[7][1] == 0)) {
                                    this.flags[7][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 14;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 14;
                                            return;
                                        }
                                    }
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 8) && (this.flags[8][1] == 0)) {
                                    this.flags[8][1] = 1;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 26;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 26;
                                            return;
                                        }
                                    }
                                }
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 9) {
                                    if (this.flags[9][1] == 0) {
                                        this.flags[9][1] = 1;
                                        this.dialogOpen = true;
                                        this.bannerIndex = 27;
                                        for (int slot = 0; slot < this.inventorySize; slot++) {
                                            if (this.inventory[slot] == 0) {
                                                this.inventory[slot] = 27;
                                                return;
                                            }
                                        }
                                    } else if (this.flags[9][1] == 1) {
                                        showMessage(18, "拿走围巾");
                                    }
                                }
                                // Object 11 also opens tile [9][8], setting layer 1 to -1 and
                                // layer 3 to 0. No flag guards it, so the item can be added again
                                // while the object stays.
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 11) {
                                    this.tileData[9][8][1] = -1;
                                    this.tileData[9][8][3] = 0;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 11;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 11;
                                            return;
                                        }
                                    }
                                }
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 17) {
                                    this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] = 0;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 17;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 17;
                                            return;
                                        }
                                    }
                                }
                                // Flag 4 can move to 1 only while flag 5 is in state 2. On object
                                // 4, state 1 then gives item 22 and opens tile [0][5].
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 5) && (this.flags[5][1] == 2) && (this.flags[4][1] == 0)) {
                                    this.flags[4][1] = 1;
                                }
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 4) && (this.flags[4][1] == 1)) {
                                    this.flags[4][1] = 2;
                                    this.tileData[0][5][1] = -1;
                                    this.tileData[0][5][3] = 0;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 22;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 22;
                                            return;
                                        }
                                    }
                                }
                                if (this.eventId == 83 && (this.actionCode == 22)) {
                                    showMessage(19, "打开");
                                }
                                if (this.eventId == 85) {
                                    this.delay = 10;
                                    this.fadeStep = 6;
                                }
                                if (this.eventId == 86 || this.eventId == 89) {
                                    this.delay = 10;
                                    this.fadeStep = 5;
                                }
                                break;
                            }
                            // Chapter 11 walks event 90, then 91, then 92 on successive confirms.
                            // Event 92 starts the closing cutscene with flag 2 set to 1.
                            if (this.chapter == 11) {
                                if (this.eventId == 90) {
                                    startScene(91, true, 1, true);
                                    break;
                                }
                                if (this.eventId == 91) {
                                    startScene(92, true, 8, true);
                                    break;
                                }
                                if (this.eventId == 92) {
                                    this.tick = 0;
                                    this.flags[2][1] = 1;
                                    this.cutsceneActive = true;
                                }
                            }
                            break;
                        }
                        // A press outside the window only moves the window forward by 16.
                        this.inputStart = ((byte) (this.inputStart + 16));
                        break;
                    }
                    // 对话框
                    if (this.dialogOpen) {
                        if ((i != 53) && (i != -5))
                            break;
                        this.dialogOpen = false;
                        if (this.chapter < 3) {
                            if (this.bannerIndex == 10) {
                                startScene(2, true, 1, false);
                            }
                            break;
                        }
                        if ((this.chapter == 3) || (this.chapter == 4)) {
                            if (this.bannerIndex == 29) {
                                this.cycle = 0;
                                startScene(27, true, 5, false);
                            }
                        } else if ((this.chapter == 5) || (this.chapter == 6)) {
                            if (this.bannerIndex == 5) {
                                startScene(43, true, 6, false);
                            }
                            // Closing banner 27 opens banner 24 at once and adds item 24, with
                            // flag 24 set to 1.
                            if (this.bannerIndex == 27) {
                                this.dialogOpen = true;
                                this.bannerIndex = 24;
                                this.flags[24][1] = 1;
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 0) {
                                        this.inventory[slot] = 24;
                                        return;
                                    }
                                }
                            }
                        } else if (this.chapter == 7) {
                            if (this.area == 3) {
                                if (this.bannerIndex == 12) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 13;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 13;
                                            return;
                                        }
                                    }
                                } else if (this.bannerIndex == 13) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 14;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 14;
                                            return;
                                        }
                                    }
                                }
                            }
                        } else if ((this.chapter == 10) && (this.bannerIndex == 23)) {
                            startScene(84, true, 0, false);
                            this.cutsceneFlag = 1;
                            if (this.flags[20][1] == 0) {
                                this.endingStage = 1;
                                startScene(85, true, 8, false);
                            } else if ((this.flags[20][1] == 1) && (this.flags[21][1] == 0)) {
                                this.endingStage = 2;
                                startScene(86, true, 8, false);
                            } else if ((this.flags[20][1] == 1) && (this.flags[21][1] == 1)) {
                                this.endingStage = 3;
                                startScene(89, true, 2, false);
                            }
                        }
                        break;
                    }
                    // 物品栏模式
                    if (this.actionMode) {
                        if (this.chapter < 3) {
                            if ((this.actionCode == 10) && (this.confirmPressed) && (this.flags[10][1] == 0)) {
                                this.dialogOpen = true;
                                this.bannerIndex = 18;
                                this.flags[10][1] = 1;
                                this.actionMode = false;
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 0) {
                                        this.inventory[slot] = 18;
                                        return;
                                    }
                                }
                            }
                        } else if ((this.chapter == 3) || (this.chapter == 4)) {
                            // Item 15 is converted into 18 in the same slot. Without a 15 in the
                            // inventory, only the banner opens.
                            if ((this.actionCode == 15) && (this.confirmPressed)) {
                                this.dialogOpen = true;
                                this.bannerIndex = 18;
                                this.actionMode = false;
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 15) {
                                        this.inventory[slot] = 18;
                                        return;
                                    }
                                }
                            }
                            if ((this.actionCode == 26) && (this.flags[26][1] == 0) && (this.confirmPressed)) {
                                this.actionMode = false;
                                showMessage(3, "打开");
                            }
                        } else if ((this.chapter == 5) || (this.chapter == 6)) {
                            if ((this.actionCode == 13) && (this.confirmPressed) && (this.flags[13][1] == 1)) {
                                this.flags[13][1] = 2;
                                this.dialogOpen = true;
                                this.bannerIndex = 29;
                                this.actionMode = false;
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 0) {
                                        this.inventory[slot] = 29;
                                        return;
                                    }
                                }
                            }
                        } else if (this.chapter == 7) {
                            if ((this.area == 1) || (this.area == 2)) {
                                if ((this.actionCode == 32) && (this.confirmPressed) && (this.flags[32][1] == 0)) {
                                    this.flags[32][1] = 1;
                                    this.actionMode = false;
                                    this.dialogOpen = true;
                                    this.bannerIndex = 33;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 33;
                                            return;
                                        }
                                    }
                                }
                                if ((this.actionCode == 33) && (this.confirmPressed) && (this.flags[33][1] == 0)) {
                                    resetFlags();
                                    this.flags[33][1] = 1;
                                    this.actionMode = false;
                                    startScene(59, true, 8, false);
                                    this.flags[10][1] = 1;
                                }
                            } else if ((this.area == 3) && (this.actionCode == 12) && (this.confirmPressed)) {
                                resetFlags();
                                this.actionMode = false;
                                startScene(61, true, 8, false);
                            }
                        } else if (this.chapter == 8) {
                            if ((this.actionCode == 10) && (this.confirmPressed) && (this.flags[10][1] == 0)) {
                                resetFlags();
                                this.flags[10][1] = 1;
                                this.actionMode = false;
                                startScene(76, true, 2, false);
                            }
                        } else if ((this.chapter == 10) && (this.actionCode == 22) && (this.confirmPressed)) {
                            resetFlags();
                            this.actionMode = false;
                            startScene(83, true, 8, false);
                        }
                        // The cursor covers a window of four slots starting at invScroll. It moves
                        // only onto slots that are not empty. Moving left past the first position
                        // scrolls back without checking the slot.
                        if ((i == -3) || (i == 52)) {
                            if (this.inSubMenu) {
                                this.counter = ((byte) (this.counter - 1));
                                if (this.counter < 0)
                                    this.counter = 3;
                            } else if (this.choice2 > 0) {
                                if (this.inventory[this.invScroll + this.choice2 - 1] > 0)
                                    this.choice2 = ((byte) (this.choice2 - 1));
                            } else if (this.invScroll > 0) {
                                this.invScroll = ((byte) (this.invScroll - 1));
                            }
                        }
                        if ((i == -4) || (i == 54)) {
                            if (this.inSubMenu) {
                                this.counter = ((byte) (this.counter + 1));
                                if (this.counter > 3)
                                    this.counter = 0;
                            } else if (this.choice2 < 3) {
                                if (this.inventory[this.invScroll + this.choice2 + 1] > 0)
                                    this.choice2 = ((byte) (this.choice2 + 1));
                            } else if ((this.invScroll < this.inventorySize - 4) && (this.inventory[this.invScroll + 4] > 0)) {
                                this.invScroll = ((byte) (this.invScroll + 1));
                            }
                        }
                        // Up clears both selections, leaves the command row and drops
                        // confirmPressed.
                        if ((i == -1) || (i == 50)) {
                            this.intTarget = -1;
                            this.doTarget = -1;
                            this.inSubMenu = false;
                            this.confirmPressed = false;
                        }
                        // Down moves focus to the command row. Left and right then cycle counter
                        // through 0..3: use on tile, examine, combine, close.
                        if ((i == -2) || (i == 56)) {
                            this.inSubMenu = true;
                        }
                        if ((i != 53) && (i != -5))
                            break;
                        // 选中或取消选中物品
                        if ((!this.inSubMenu) && (this.inventory[this.choice2 + this.invScroll] > 0)) {
                            if (this.choice2 == this.intTarget - this.invScroll) {
                                this.intTarget = -1;
                                break;
                            }
                            if (this.choice2 == this.doTarget - this.invScroll) {
                                this.doTarget = -1;
                                break;
                            }
                            if (this.intTarget == -1) {
                                this.intTarget = (byte) (this.choice2 + this.invScroll);
                                break;
                            }
                            if (this.doTarget == -1) {
                                this.doTarget = (byte) (this.choice2 + this.invScroll);
                            }
                            break;
                        }
                        // cycle and actionCode are cleared before every command, so a stale value
                        // cannot satisfy a trigger.
                        this.cycle = 0;
                        this.actionCode = 0;
                        if (this.counter == 3) {
                            this.actionMode = false;
                            break;
                        }
                        // Examine uses intTarget when it is set and falls back to doTarget.
                        if ((this.counter == 1) && (this.intTarget >= 0)) {
                            handleAction(this.inventory[this.intTarget], 0, 0);
                            this.actionCode = this.inventory[this.intTarget];
                            break;
                        }
                        if ((this.counter == 1) && (this.doTarget >= 0)) {
                            handleAction(this.inventory[this.doTarget], 0, 0);
                            this.actionCode = this.inventory[this.doTarget];
                            break;
                        }
                        // Use on tile prefers tile layer 3, then layer 2, and passes 0 when both
                        // are empty. cycle keeps the used item id for later chapter triggers.
                        if ((this.counter == 0) && (this.intTarget >= 0)) {
                            if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3], this.inventory[this.intTarget], 1);
                            } else if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2], this.inventory[this.intTarget], 1);
                            } else {
                                handleAction(0, this.inventory[this.intTarget], 1);
                            }
                            this.cycle = this.inventory[this.intTarget];
                            break;
                        }
                        if ((this.counter == 0) && (this.doTarget >= 0)) {
                            if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3], this.inventory[this.doTarget], 1);
                            } else if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2], this.inventory[this.doTarget], 1);
                            } else {
                                handleAction(0, this.inventory[this.doTarget], 1);
                            }
                            this.cycle = this.inventory[this.doTarget];
                            break;
                        }
                        // Combine runs only when both targets are selected.
                        if ((this.counter == 2) && (this.intTarget >= 0) && (this.doTarget >= 0)) {
                            handleAction(this.inventory[this.intTarget], this.inventory[this.doTarget], 2);
                        }
                        break;
                    }
                    // 过场动画
                    if (this.cutsceneActive) {
                        // Chapters 1, 3, 5 and 6 use the text-mode sequence further down. Among
                        // the rest, only chapters 8 and 9 react here.
                        if ((this.chapter != 1) && (this.chapter != 3) && (this.chapter != 5) && (this.chapter != 6)) {
                            if (this.chapter == 8) {
                                if (this.frameCount - this.inputStart <= 16) {
                                    // Chapter 8 sequence: health steps by one per accepted press.
                                    // Reaching 72 starts fade 3, and 74 switches to scene 3 with
                                    // actionType 6. The style is 2 + 5 * (health % 2), so odd
                                    // health 73 gives 7 and even health gives 2.
                                    if (this.health == 72) {
                                        this.delay = 10;
                                        this.fadeStep = 3;
                                        break;
                                    }
                                    if (this.health == 74) {
                                        this.scene = 3;
                                        this.actionType = 6;
                                        this.pendingAction = 1;
                                        this.actionTimer = 30;
                                        this.cutsceneActive = false;
                                        break;
                                    }
                                    this.health = ((byte) (this.health + 1));
                                    startScene(this.health, false, 2 + 5 * (this.health % 2), true);
                                    break;
                                }
                                this.inputStart = ((byte) (this.inputStart + 16));
                                break;
                            }
                            if (this.chapter == 9) {
                                if (this.frameCount - this.inputStart <= 16) {
                                    // Chapter 9 walks event 80, then 78, then a fade. Event 79
                                    // starts scene 10.
                                    if (this.eventId == 80) {
                                        startScene(78, false, 6, false);
                                        break;
                                    }
                                    if (this.eventId == 78) {
                                        this.delay = 10;
                                        this.fadeStep = 4;
                                        break;
                                    }
                                    if (this.eventId == 79) {
                                        startScene(10, true);
                                    }
                                    break;
                                }
                                this.inputStart = ((byte) (this.inputStart + 16));
                            }
                            break;
                        }
                        if ((this.textMode) && ((i == 53) || (i == -5))) {
                            // With no text buffer the sequence restarts from the chapter's first
                            // scene: chapter 1 at 11, 3 at 30, 5 at 48 and 6 at 52. Other chapters
                            // restart at the current health.
                            if (this.textBuffer == null) {
                                if (this.chapter == 1) {
                                    this.health = 11;
                                } else if (this.chapter == 3) {
                                    this.health = 30;
                                    this.choice = 5;
                                } else if (this.chapter == 5) {
                                    this.health = 48;
                                    this.choice = 6;
                                } else if (this.chapter == 6) {
                                    this.health = 52;
                                    this.choice = 6;
                                }
                                startScene(this.health, false, this.choice, this.dialogBold);
                                break;
                            }
                            // The text sequences use a 12-frame window, not 16.
                            if (this.frameCount - this.inputStart <= 12) {
                                this.health = ((byte) (this.health + 1));
                                // Each chapter ends at a fixed health value: chapter 1 at 16
                                // (moving to chapter 2), chapter 3 at 34 (fade 10), chapter 5 at
                                // 52 and chapter 6 at 56. Only chapter 5 moves up one chapter when
                                // its sequence ends.
                                if ((this.health == 16) && (this.chapter == 1)) {
                                    this.flags[17][1] = 0;
                                    this.tileData[1][4][3] = 0;
                                    this.cutsceneActive = false;
                                    this.textMode = false;
                                    this.chapter = 2;
                                    this.flags[11][1] = 1;
                                    startScene(17, true, 8, false);
                                    return;
                                }
                                if ((this.health == 34) && (this.chapter == 3)) {
                                    this.delay = 10;
                                    this.fadeStep = 10;
                                    return;
                                }
                                if (((this.health == 52) && (this.chapter == 5)) || ((this.health == 56) && (this.chapter == 6))) {
                                    this.cutsceneActive = false;
                                    this.textMode = false;
                                    this.choice = 0;
                                    // At the end of chapter 6, flag 19 decides the outcome: state
                                    // 0 enables object 30 by setting flag 30, and state 1 moves to
                                    // 2.
                                    if (this.chapter == 6) {
                                        if (this.flags[19][1] == 0) {
                                            this.flags[30][1] = 1;
                                        } else if (this.flags[19][1] == 1) {
                                            this.flags[19][1] = 2;
                                        }
                                    }
                                    if (this.chapter == 5) {
                                        this.chapter = ((byte) (this.chapter + 1));
                                    }
                                    return;
                                }
                                // The style alternates with parity: chapter 1 gives 0 for odd and
                                // 1 for even, chapter 3 gives 7 for odd and 5 for even, chapters 5
                                // and 6 give 6 for even and 7 for odd.
                                if (this.chapter == 1) {
                                    if (this.health % 2 == 1) {
                                        this.choice = 0;
                                    } else this.choice = 1;
                                } else if (this.chapter == 3) {
                                    if (this.health % 2 == 1) {
                                        this.choice = 7;
                                    } else this.choice = 5;
                                } else if ((this.chapter == 5) || (this.chapter == 6)) {
                                    if (this.health % 2 == 0) {
                                        this.choice = 6;
                                    } else this.choice = 7;
                                }
                                startScene(this.health, false, this.choice, this.dialogBold);
                                break;
                            }
                            this.inputStart = ((byte) (this.inputStart + 12));
                        }
                    }
                }
                break;
            // The right soft key returns to returnState. Up and down move fadeValue within
            // 0..cursor.
            case 22:
                if (i == -7) {
                    this.scene = this.returnState;
                } else if (i == -1) {
                    if (this.fadeValue > 0) {
                        this.fadeValue -= 1;
                    }
                } else if ((i == -2) &&
                        (this.fadeValue < this.cursor))
                    this.fadeValue += 1;
                break;
            case 23:
                if (i == -6) {
                    this.scene = 4;
                }

                break;
            case 55:
                if (i == -6) {
                    this.scene = 4;
                    stopSounds();
                }

                break;
            // Pause menu with five fixed entries that wrap 0..4. The right soft key resumes scene
            // 10, and any activation resets the highlight to 0.
            case 60:
                if (i == -7) {
                    this.menuIndex = 0;
                    this.scene = 10;
                } else if ((i != -6) && (i != -5)) {
                    if (i == -2) {
                        this.menuIndex += 1;
                        if (this.menuIndex > 4)
                            this.menuIndex = 0;
                    } else if (i == -1) {
                        this.menuIndex -= 1;
                        if (this.menuIndex < 0)
                            this.menuIndex = 4;
                    }

                } else {
                    switch (this.menuIndex) {
                        case 0:
                            this.scene = 10;
                            break;

                        case 1:
                            saveState();
                            break;

                        case 2:
                            loadHelpText();
                            break;

                        case 3:
                            this.musicOn = (!this.musicOn);
                            if (!this.musicOn) {
                                stopSounds();
                            }
                            break;

                        // Returning to the title menu stops all sounds.
                        case 4:
                            this.scene = 4;
                            stopSounds();
                            break;

                        default:
                            break;
                    }

                    this.menuIndex = 0;
                }
                break;
            case 70:
                if (i == -7) {
                    this.scene = this.pendingScene;
                }
                break;
            default:
                break;
        }
    }
}
