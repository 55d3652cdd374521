/*
 * Runs a complete tile-based adventure game on one full-screen canvas. When run is executed on a
 * thread it loops forever: each pass advances the counters of the current scene, repaints
 * synchronously, then waits out the rest of a 100 ms frame. paint draws whichever scene is current
 * and also performs many timed story steps. keyPressed changes state in response to input. These
 * three share the fields below, chiefly scene, chapter, area, the flags object table, the tileData
 * room grid, inventory and the text window fields textBuffer, textStart and textEnd. Rooms come
 * from /map.bin, object rows from /obj.bin and text from /dialog.txt, /object.txt and /help.txt.
 * Story progress moves through startChapter, handleAction, triggerEvent and runStageAction.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One full-screen Nokia canvas holds the whole game state. scene selects what paint draws, and
 * chapter and area select the room and its extras. It also holds the intro drawing and the look,
 * use and combine handling.
 *
 * keyPressed routes each key by the value of scene. Inside scene 10 the overlays are checked in a
 * fixed order: confirm dialog, free movement, choice menu, pending action, dialog, inventory mode,
 * cutscene. Only the first matching overlay handles the key.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   // 确认键是否可用
   private boolean active = true;
   // 需要返回的状态
   private byte returnState = 0;
   /**
    * Sound index queued for the frame loop. In scenes 3 and 10, run plays it through playSound and
    * sets it back to -1, so -1 means nothing is queued. Code that starts a chapter or a cutscene
    * sets it to 0 or 1. The sound then starts on the loop thread at the beginning of the next
    * frame rather than inside the key or paint handler that asked for it.
    */
   private byte pendingSound = -1;
   /**
    * Frame counter of scene 0. At 0 paint loads /t0.png, at 10 it swaps in /t1.png, and at 20 the
    * scene moves on to loading. Nothing here sets it back to 0, so the opening plays only once for
    * each canvas object.
    */
   private byte introFrame = 0;
   // 对话计时器
   private byte dialogTimer = 0;	//滚动文字偏移
   /**
    * Chosen when banner 23 closes in chapter 10, from the states of objects 20 and 21: it becomes
    * 1, 2 or 3. Chapter 11 uses 2 and 3 to decide what using item 2 on cell 1 does. Scene 55 shows
    * a different caption for 3, and the fade overlay adds the exclamation lines only for 2.
    */
   private byte endingStage = 0;
   // 当前事件ID
   private int eventId = 0;
   /**
    * Offset of the sprite drawn in the chapter 8 cutscene between ticks 101 and 159, drawn at
    * spritePos plus (16, 45). Only that cutscene moves it and nothing restores the start values,
    * so a second run of the cutscene would begin where the first one stopped.
    */
   private byte[] spritePos = new byte[]{-5, 80};
   /**
    * Offset of the image 26 sprite in the chapter 8 cutscene, drawn at flyOffset plus (32, 16)
    * between ticks 141 and 229. If paint runs once for each tick value, ticks 141 to 174 add 34 to
    * x and take 34 from y, so (25, 64) becomes (59, 30) before the second range starts.
    */
   private byte[] flyOffset = new byte[]{25, 64};
   // 延迟计数器
   private byte delay = 0;
   /**
    * Step that runStageAction performs once the fade started through delay has counted down. Each
    * value from 1 to 13 matches one case of the switch in runStageAction; 0 and any other value do
    * nothing.
    */
   private byte stageAction = 0;
   /**
    * Milliseconds the last frame took, measured in run from before the scene update to after
    * serviceRepaints. The loop then waits only for what is left of its 100 ms budget, and skips
    * the wait when the frame took longer.
    */
   private long frameTime;
   /**
    * Besides the uses above, while this is true in area 2 paint covers the screen with image 24.
    * loadMap checks it before placing the marks on cell (3,2) in chapters 3 and 4. startChapter
    * and two triggerEvent or runStageAction cases clear it, and using item 16 on cell 23 or
    * loading chapter 7 area 2 sets it.
    */
   private boolean hasKey = false;	// 是否拥有钥匙
   /**
    * Animation step of the chapter 10 sequence started when banner 23 closes. It is set to 1,
    * drawn in area 6 as frame cutsceneFlag - 1 of sheet 26, and raised on even ticks until it
    * stops at 3. At 3 paint tiles image 28 over the whole screen in four quadrants.
    */
   private byte cutsceneFlag = 0;
   // 确认对话框是否打开
   private boolean confirmOpen = false;
   // 确认对话框的选项 (0: 确认, 1: 取消)
   //点玩家
   private byte dialogChoice = 0;	//是否选项
   /**
    * Text drawn after the fixed question prefix in drawYesNoDialog. showMessage sets it together
    * with messageKind, so the text and the action that runs on confirm always change together.
    */
   private String message;
   /**
    * Selects the case that triggerEvent runs when the yes/no box is confirmed. showMessage stores
    * values 1 to 19; any other value falls to the default case and does nothing.
    */
   private byte messageKind = 0;	//对话消息Id
   // 主应用引用
   private NetKill netKill;
   //保存文档
   private RecordStore recordStore;
   // 随机数生成器
   private Random random2 = new Random();
   /**
    * Slot count of images. loadImages loads slots 0 to 32 one per frame, while the cursor is also
    * below this value, and then loads 33, 34 and 35 together in the frame that ends loading.
    */
   private byte imageCount = 36;
   /**
    * The array size is taken from imageCount when the object is built. Changing imageCount later
    * does not resize it.
    */
   // 图片数组
   private Image[] images = new Image[imageCount];
   /**
    * The canvas size is read once at construction, and the back buffer is created at that size.
    */
   // 画布宽度
   private int canvasWidth;
   // 画布高度
   private int canvasHeight;
   /**
    * Off-screen picture of the current room. loadMap draws the black fill, the floor layer and the
    * walls into it, a few events draw extra floor tiles straight into it, and paint copies it to
    * the screen at the start of every room frame before objects, sprites and overlays.
    */
   private Image backBuffer;
   /**
    * Small plain system font. paint sets it on the Graphics object at the start of every frame,
    * and paginate measures with its glyph width and height.
    */
   private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Width of one wide glyph in font. paginate divides the page width by it to get the number of
    * characters per line, so every character counts as this wide when lines are broken.
    */
   private int cjkCharWidth;
   /**
    * Font height; paginate and drawTextPage add 2 px of spacing to it for each line.
    */
   private int fontHeight;
   // 音乐开关
   //声音开关
   private boolean musicOn;
   private int idleCounter;
   /**
    * While non-zero the frame loop only repaints and waits, and keyPressed sends every key to the
    * hint handler and returns. setHint sets it; the hint handler sets it back to 0.
    */
   private byte hintMode;
   private byte selectedIndex;
   /**
    * With 0, any key clears the hint unless hintMode is 13. With 1, keys never clear it: only left
    * and right change hintLeftSelected.
    */
   private byte hintState;
   private boolean hintLeftSelected;
   private byte holdFrames;
   private byte pausedState;
   /**
    * While true, the frame loop freezes like it does for a hint, and keyPressed ignores every key
    * except the right soft key, which only clears this flag.
    */
   private boolean busy;
   /**
    * Once true, keyPressed returns for every key after the confirm and busy checks, so no scene
    * handler runs.
    */
   private boolean finished;
   /**
    * Wraps at a limit chosen by scene: 100 on the splash screen, 12 in scenes 3 and 4, and 400 in
    * play. Several paint branches also set it back or hold it on a value to repeat a cutscene
    * frame, so cutscene timing depends on both run and paint.
    */
   private short tick;	// 游戏tick数
   // 当前章节
   private byte chapter;	//标识当前进度
   // 当前区域
   // 地区号码
   private byte area;	//区域
   /**
    * While phase has this value, the next scene 10 paint loads the map into tileData and
    * backBuffer, draws nothing else that frame, and switches to PHASE_MAP_READY. keyPressed
    * handles scene 10 keys only once the map is ready.
    */
   static final byte PHASE_LOAD_MAP = 11;
   static final byte PHASE_MAP_READY = 12;
   // 当前游戏阶段
   private byte phase;
   /**
    * Values of scene. paint and keyPressed both switch on them; a scene without a case in paint
    * leaves the screen as drawn before.
    */
   private static final byte SCENE_OPENING = 0;
   private static final byte SCENE_LOADING = 1;
   private static final byte SCENE_SPLASH = 2;
   private static final byte SCENE_CUTSCENE = 3;
   private static final byte SCENE_TITLE = 4;
   private static final byte SCENE_PLAY = 10;
   private static final byte SCENE_HELP = 22;
   private static final byte SCENE_DIALOG = 23;
   private static final byte SCENE_ENDING = 55;
   private static final byte SCENE_GAME_MENU = 60;
   private static final byte SCENE_PAUSE = 70;
   // 当前场景
   private byte scene;	//当前场景ID
   // 待切换场景
   private byte pendingScene;
   /**
    * Pictures of the opening and loading screens. Slot 0 holds the current /t0 or /t1 picture and
    * slot 1 the /t2 panel. loadImages sets the whole array to null when loading ends.
    */
   Image[] introImages = new Image[8];
   /**
    * Seeded from the clock in the constructor, so the star field and animations differ between
    * runs; randomBelow draws every random value from it.
    */
   Random random;
   /**
    * crossIdx is the countdown and loadAnimFrame the step number of advanceLoad; nothing else
    * reads them.
    */
   private int crossIdx;
   private int loadAnimFrame;
   /**
    * originY and originX are set to the offsets that would centre a 128 by 128 area on the screen.
    */
   private int originY;
   private int originX;
   /**
    * Loading progress. loadImages loads one image per frame at this index and then increments it,
    * and paintLoad draws one bar segment for each step and switches from the panel view to the
    * caption at 10. Past 32, loading ends and it goes back to 0.
    */
   private int loadBarCursor;
   /**
    * panelW and panelH are the size of one half of /t2.png, which holds two images of equal height
    * stacked vertically; paintLoad shows one through a clip.
    */
   private int panelW;
   private int panelH;
   /**
    * centerY is where the loading gradient starts, and the last four stars must lie at or below
    * it.
    */
   private int centerY;
   /**
    * Top of the loading panel, at one third of the screen height; the first twelve stars stay
    * above it.
    */
   private int panelY;
   private int panelX;
   /**
    * Wrap length of the moving highlight on the loading panel, 4 px less than the panel width, so
    * the highlight stays inside the panel.
    */
   private int shadowStep;
   /**
    * Sixteen star positions on the loading screen, filled once in the constructor and never moved.
    */
   private int[] starX;
   private int[] starY;
   /**
    * Column of the moving highlight inside the loading panel, relative to panelX.
    */
   private int shineX;
   /**
    * Distance of the progress bar frame from the bottom edge of the screen.
    */
   private int loadBarOffset;
   // 菜单项
   private String[] menuItems;
   /**
    * In-game menu labels, drawn in scene 60 in place of the title labels; entry 3 is again
    * replaced by the sound state.
    */
   private String[] menuItemsReturn;
   // 菜单索引
   private int menuIndex;
   // 子菜单索引
   private int subIndex;
   /**
    * Only when true does the right soft key on the title screen open the in-game menu. It starts
    * false and nothing shown here sets it.
    */
   private boolean canExit;
   private String backLabel;
   /**
    * Moved by up and down in scene 22 and kept within 0..lastHelpPage.
    */
   private byte helpPage;
   /**
    * Heading that drawTextPage draws centred near the top of the help page.
    */
   private String label;
   /**
    * Whole help text, read by loadHelpText. paginate splits it into page starts and drawTextPage
    * draws one page, and both use the same line breaking.
    */
   private String helpText;	//剧情
   /**
    * This is static, so every instance shares the same 10 entries.
    * At most 10 page starts fit. Text that paginates to more than 10 pages throws
    * ArrayIndexOutOfBoundsException.
    */
   private static short[] lineStarts = new short[10];
   private boolean dirty;
   /**
    * Upper bound for helpPage in scene 22.
    */
   private byte lastHelpPage;	//最后一页的序号
   private String[] itemNames;
   //声音输出
   private Sound[] sounds;
   private byte lastSound;
   /**
    * The map is [row][col][layer], 10 rows by 9 columns of 16-pixel cells. Layer 1 is the drawn
    * tile value, and layers 2 and 3 decide the character's pose.
    */
   // 地图格子数据 ([y][x][4])
   private byte[][][] tileData;
   /**
    * These are [x, y] pixel positions relative to the map origin, which is drawn at (16,16).
    */
   // 角色位置
   private short[] playerPos;
   // 交互菜单按钮索引
   //UI
   private byte actionMenuIndex;	//菜单选项
   /**
    * Start of the input window. A confirm press counts only while textEnd - textStart is at
    * most 16 (12 in text mode). Otherwise the press only moves this forward by the window size.
    */
   private byte textStart;	//语句位置
   /**
    * Compared with textStart for the input window, and equal to 7 in one chapter 7 check.
    */
   private byte textEnd;	//输入文字数量
   // 文本缓冲区
   private StringBuffer textBuffer;
   /**
    * Set from tick 10 of the framed cutscene in chapters 1, 3, 5 and 6. While it is true paint
    * skips the room and every overlay and only drawFrame shows, and confirm presses step that
    * cutscene's text 12 characters at a time.
    */
   private boolean textMode;
   // 交互菜单是否打开
   private boolean choiceOpen;	// 对话选项状态
   /**
    * True while a text box opened by loadDialog or by the look command waits for confirm. paint
    * draws it with drawCommandBox, and keyPressed handles it before banners, the inventory and
    * cutscenes.
    */
   private boolean actionPending;
   // 物品栏模式开关
   private boolean inventoryOpen;
   // 对话框状态
   private boolean dialogOpen;
   // 当前对话弹窗索引
   private byte bannerIndex;
   /**
    * Style argument passed to loadDialog. The parity of sequenceIndex chooses it during cutscene
    * text, for example 1 or 8 in chapter 0.
    */
   //选择题
   // 选择对话选项
   private byte choice;	//选项
   /**
    * Passed through to loadDialog and reset to false when a pending action resolves.
    */
   private boolean dialogBold;	//确定状态
   //所有游戏信息
   private byte objectCount;
   //first and last object record of each object page in /obj.bin
   private int[][] pageRanges;
   /**
    * Column 1 of each row is the progress state of the object whose id is the row index. States
    * used here run 0..3.
    * Seven ints per item. Column 1 is the only one saved, column 2 picks the icon and column 5
    * indexes itemLabels.
    * One row of 7 ints per object: [1] is its state, and [3] and [6] are char offsets into
    * object.txt.
    * One row per object record of the loaded page. Row i holds the i-th record of that page, and
    * row 0 is always zeroed after a load.
    */
   private int[][] flags;	//物品数据
   /**
    * Names looked up through column 5 of an object's flags row; drawInventory and drawItemObtained
    * both read them that way, never by item id directly.
    */
   private String[] itemLabels;
   // 物品栏大小
   private byte inventorySize;	// 背包默认为20格
   // 物品栏容器
   /**
    * Item ids in slot order, each indexing flags. Zero marks an empty slot.
    * Item ids, with 0 meaning an empty slot. Items are added at the first 0 and removed by
    * shifting later slots left.
    */
   // 背包
   private byte[] inventory;	//物品信息
   // 物品栏显示起始位置
   private byte invScroll;
   /**
    * Start of each dialog id in /dialog.txt, in characters. loadDialog skips 2 * (id + 1) bytes,
    * one character per earlier id plus one at the start, and then twice this value. For id 2 that
    * is 6 bytes and then 240 more.
    */
   private int[] dialogOffsets;
   // 物品栏中选中的位置 (0-3)
   private byte invCursor;	//(命令键盘)选项
   // 互动第一个物品
   private byte firstSlot;	//当前选择道具
   // 互动第二个物品
   private byte secondSlot;
   // 互动类型
   private byte commandIndex;	//子菜单命令选项
   /**
    * True while left and right cycle commandIndex instead of moving the inventory cursor. Down sets
    * it and up clears it.
    */
   private boolean inSubMenu;
   /**
    * Every chapter trigger in inventory mode requires this. Pressing up clears it.
    */
   //对话框里的项目
   private boolean confirmPressed;
   // 最后一次方向键
   private byte keyHeld;
   /**
    * Frame counter of scene 3 animations. It can start negative (-24 or -34) so that a black
    * lead-in runs before drawIntro. For actionType 3, 4, 5, 6 and 8, run adds a second step while
    * it is below 80, so it moves by 2 a frame there.
    */
   private short actionTimer;
   /**
    * Selects the scene 3 animation: 0 is the scrolling intro text, 1 the particle scene, 2 a timed
    * sprite sequence, 3 to 6 and 8 use drawIntro, and 7 and 9 are shorter scrolling texts.
    */
   private byte actionType;
   /**
    * Entries 0–9 are drifting particles and entry 10 is a single moving sprite.
    * Ten randomised positions followed by one fixed position at index 10.
    */
   private short[][] particlePos;
   /**
    * Frame of each image 17 column on the splash screen and in drawIntro. Values run 0 to 3, and 3
    * is drawn as a split frame.
    */
   private byte[] columnState;
   private boolean cutsceneActive;	// 过场动画
   /**
    * Used as the scene counter of scripted sequences: it steps by one per accepted press and
    * selects the next loadDialog id.
    */
   private byte sequenceIndex;
   /**
    * Item id last applied with the use command. The chapter checks in the text box handler compare
    * it, and the inventory confirm clears it before every command.
    */
   private byte usedItem;
   // 当前互动对象
   private byte actionCode;

   /**
    * Sets every field to its start value, measures the screen, builds the back buffer and star
    * field, loads the /t2.png panel and leaves scene at 0, so the opening plays first. Object
    * rows, the map and tones are loaded later, when a chapter starts and when the splash screen is
    * left.
    */
   public GameCanvas(NetKill midlet) {
      this.musicOn = true;
      this.idleCounter = 0;
      this.hintMode = 0;
      this.selectedIndex = 0;
      this.hintState = 0;
      this.hintLeftSelected = true;
      this.holdFrames = 0;
      this.pausedState = 0;
      this.busy = false;
      this.finished = false;
      this.chapter = 0;
      this.area = 0;
      this.phase = PHASE_LOAD_MAP;
      this.crossIdx = 0;
      this.loadAnimFrame = 0;
      this.loadBarCursor = 0;
      this.starX = new int[16];
      this.starY = new int[16];
      this.shineX = 0;
      this.loadBarOffset = 15;
      this.menuItems = new String[]{"开始游戏", "继续游戏", "帮助信息", "", "退出游戏"};
      this.menuItemsReturn = new String[]{"返回游戏", "保存游戏", "帮助信息", "", "系统菜单"};
      this.menuIndex = 0;
      this.subIndex = 0;
      this.canExit = false;
      this.backLabel = "返回";
      this.helpPage = 0;
      this.dirty = false;
      this.lastHelpPage = 0;
      this.sounds = new Sound[2];
      this.lastSound = -1;
      this.tileData = new byte[10][9][4];
      this.playerPos = new short[2];
      this.actionMenuIndex = 0;
      this.textStart = 0;
      this.textEnd = 0;
      this.textBuffer = new StringBuffer();
      this.textMode = false;
      this.choiceOpen = false;
      this.actionPending = false;
      this.inventoryOpen = false;
      this.dialogOpen = false;
      this.bannerIndex = 0;
      this.choice = 0;
      this.dialogBold = false;
      this.objectCount = 100;
      this.pageRanges = new int[][]{{1, 20}, {21, 49}, {50, 83}, {84, 97}, {98, 130}, {131, 166}, {167, 177}, {178, 204}, {205, 206}};
      // loadObjects overwrites only the rows of the page it reads, so rows past a page's record
      // count keep whatever an earlier page put there.
      this.flags = new int[this.objectCount][7];
      this.itemLabels = new String[]{"报纸", "手电筒", "野外生存手册", "小剪刀", "三眼接线板", "电池", "小石头", "绳索", "水壶", "小纸条", "脏衣服", "打火机气体", "工具箱钥匙", "手提电脑", "融锈剂", "扳手", "螺丝", "雪人的头部", "牛皮纸包", "神秘纸条", "电脑包钥匙", "围巾", "香烟", "病历卡", "木条", "画", "小钩子", "小说", "电脑", "阀门", "长柄铁钩", "斧头", "铁铲头", "铁箱子钥匙", "胡萝卜", "小钥匙", "房门钥匙", "助燃剂", "空的打火机", "完整的打火机", "柴火", "易燃的柴火", "空调保险丝", "医疗事故报告", "小凳子", "水泥粉", "粘稠的水泥", "热水瓶", "保险丝", "基辅的日记", "特殊口罩", "防毒口罩", "围巾", "小纸包", "气垫船钥匙", "剪刀", "活性炭", "基辅的钥匙", "工具箱钥匙"};
      this.inventorySize = 20;
      this.inventory = new byte[this.inventorySize];
      this.invScroll = 0;
      this.dialogOffsets = new int[]{0, 95, 120, 135, 150, 161, 171, 190, 291, 306, 315, 340, 353, 358, 388, 396, 426, 452, 472, 504, 601, 626, 663, 688, 699, 716, 731, 744, 760, 768, 776, 789, 793, 797, 825, 849, 872, 890, 914, 934, 969, 983, 1009, 1035, 1062, 1070, 1084, 1110, 1118, 1125, 1134, 1141, 1168, 1183, 1205, 1215, 1237, 1269, 1285, 1321, 1338, 1356, 1386, 1467, 1479, 1492, 1496, 1500, 1518, 1532, 1540, 1554, 1577, 1648, 1670, 1686, 1693, 1760, 1789, 1872, 1928, 1954, 1963, 1977, 1991, 2022, 2083, 2100, 2135, 2167, 2206, 2243, 2264, 2275, 2286, 2297, 2304};
      this.invCursor = 0;
      this.firstSlot = -1;
      this.secondSlot = -1;
      this.commandIndex = 0;
      this.inSubMenu = false;
      this.confirmPressed = false;
      this.keyHeld = 0;
      this.actionTimer = 0;
      this.actionType = 0;
      this.particlePos = new short[11][2];
      this.columnState = new byte[11];
      this.cutsceneActive = false;
      this.sequenceIndex = 0;
      this.usedItem = 0;
      this.actionCode = 0;
      this.netKill = midlet;
      // The canvas size is fixed from here on; nothing re-reads it if the screen size changes
      // later.
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      // With a 176 px wide screen this gives (176 - 128) / 2 = 24.
      this.originX = (this.canvasWidth - 128) / 2;
      this.originY = (this.canvasHeight - 128) / 2;
      this.cjkCharWidth = font.charWidth('国');
      this.fontHeight = font.getHeight();
      // The gradient on the loading screen starts at the middle row, and the panel sits at one
      // third of the height.
      this.centerY = this.canvasHeight / 2;
      this.panelY = this.canvasHeight / 3;
      this.random = new Random(System.currentTimeMillis());

      int i;
      // The first twelve stars lie anywhere across the width and in the top third of the screen.
      for(i = 0; i < 12; ++i) {
         this.starX[i] = this.randomBelow(this.canvasWidth);
         this.starY[i] = this.randomBelow(this.panelY);
      }

      // the last stars must lie below the middle of the screen; retry until they do
      for(i = 12; i < 16; ++i) {
         this.starX[i] = this.randomBelow(this.canvasWidth);
         // The range is 0 to 2*panelY-1. With a 208-pixel screen, panelY is 69 and centerY is 104,
         // so only draws of 104 to 137 are kept.
         this.starY[i] = this.randomBelow(this.panelY * 2);
         if (this.starY[i] < this.centerY) {
            --i;
         }
      }

      try {
         // Only the panel picture is loaded here; slot 0 is filled by paint during the opening. A
         // failed load is printed and the panel fields stay 0.
         this.introImages[1] = Image.createImage("/t2.png");
         this.panelW = this.introImages[1].getWidth();
         this.panelH = this.introImages[1].getHeight() / 2;
         this.panelX = (this.canvasWidth - this.panelW) / 2;
         this.shadowStep = this.panelW - 4;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.scene = SCENE_OPENING;

      // Columns 0 to 7 start on a random frame 0 to 2; columns 8 to 10 keep frame 0.
      for(i = 0; i < 8; ++i) {
         this.columnState[i] = (byte)this.randomBelow(3);
      }

      // Start position only; loadMap sets (64, 64) for every room it loads.
      this.playerPos[0] = 88;
      this.playerPos[1] = 88;
      this.chapter = 0;
   }

   /**
    * Frame loop. Each pass updates the current scene's counters, repaints and services the repaint
    * at once, then waits for the rest of a 100 ms frame. Any exception is printed and the loop
    * goes on, so the method never returns.
    */
   public void run() {
      long frameDelay = 100L;

      while(true) {
         try {
            long startTime = System.currentTimeMillis();
            // While busy or a hint is shown the game state is frozen: only repaint runs, followed
            // by a full 100 ms wait and a garbage collection hint.
            if (this.busy || this.hintMode != 0) {
               this.repaint();
               this.serviceRepaints();
               System.gc();

               synchronized(this) {
                  // The timed wait acts as a sleep; Object.wait needs this object's monitor, hence
                  // the synchronized block.
                  this.wait(frameDelay);
               }
               continue;
            }

            // Re-arms the confirm key for this frame, so keyPressed accepts at most one confirm
            // per frame.
            this.active = true;
            switch(this.scene) {
            case SCENE_LOADING:
               // Loads one image per frame, so the progress bar advances with each image.
               this.loadImages();
               break;
            case SCENE_SPLASH:
               ++this.tick;
               if (this.tick >= 100) {
                  this.tick = 0;
               }
               break;
            case SCENE_CUTSCENE:
               // Sounds queued by paint or keyPressed start here, on the loop thread.
               if (this.pendingSound >= 0) {
                  this.playSound(this.pendingSound);
                  this.pendingSound = -1;
               }

               ++this.tick;
               if (this.tick >= 12) {
                  this.tick = 0;
               }

               ++this.actionTimer;
               if (this.actionType == 3 || this.actionType == 4 || this.actionType == 5 || this.actionType == 6 || this.actionType == 8) {
                  if (this.actionTimer < 80) {
                     ++this.actionTimer;
                  }
               }
               break;
            case SCENE_TITLE:
               ++this.tick;
               if (this.tick >= 12) {
                  this.tick = 0;
               }
               break;
            case SCENE_PLAY:
               if (this.pendingSound >= 0) {
                  this.playSound(this.pendingSound);
                  this.pendingSound = -1;
               }

               ++this.tick;
               if (this.tick >= 400) {
                  this.tick = 0;
               }

               // In chapter 8, once objects 2, 4 and 8 are all at state 1, object 5 moves from 0
               // to 1. paint then draws the blinking "R...R" marks, and the cell with id 5 offers
               // the answer prompt.
               if (this.chapter == 8 && this.flags[2][1] == 1 && this.flags[4][1] == 1 && this.flags[8][1] == 1 && this.flags[5][1] == 0) {
                  this.flags[5][1] = 1;
               }

               // The player moves by the last held direction only while no menu, text box, banner
               // or inventory covers the room.
               if (!this.choiceOpen && !this.actionPending && !this.dialogOpen && !this.inventoryOpen) {
                  this.movePlayer(this.keyHeld);
               }
            }

            this.repaint();
            this.serviceRepaints();
            // If the frame took longer than 100 ms, no wait follows and the next frame starts at
            // once.
            this.frameTime = System.currentTimeMillis() - startTime;
            if (frameDelay > this.frameTime) {
               synchronized(this) {
                  this.wait(frameDelay - this.frameTime);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

    /**
     * Draws the current scene and also drives timed story steps: many branches change scene,
     * actionType, tick, tileData or flags when a counter reaches a set value, so the order of
     * checks inside a branch matters. Scenes with no case here leave the screen as it was.
     */
    protected void paint(Graphics g) {
        g.setFont(font);

        switch (scene) {
            case SCENE_OPENING:  // 动画片头
            {
                // The two opening pictures are loaded at frames 0 and 10, so only one is held at a
                // time; a failed load is ignored.
                try {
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
                // After 20 painted frames the picture is released and the loading scene begins.
                if (introFrame >= 20) {
                    introImages[0] = null;
                    scene = SCENE_LOADING;
                }
                break;
            }
            case SCENE_LOADING:
                paintLoad(g);
                break;
            case SCENE_TITLE:
            case SCENE_GAME_MENU: {
                {
                    // The title and in-game menus share one layout: five rows 20 px apart starting
                    // at y 68, with row 3 showing the current sound state.
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(6737049);
                    g.fillRect(canvasWidth / 2 - 40, 32, 80, 138);
                    g.setColor(0);
                    g.drawRect(canvasWidth / 2 - 40 + 1, 34, 77, 134);
                    g.setColor(16777062);
                    g.fillRect(canvasWidth / 2 - 40, 68 + 102, 80, 1);
                    // Two strips of images[1] are drawn through clips: its top 33 rows at y 23,
                    // and the 8 rows starting 33 px into the image at y 178.
                    g.setClip(31, 23, 114, 33);
                    g.drawImage(images[1], 31, 23, 0);
                    g.setClip(31, 178, 114, 8);
                    g.drawImage(images[1], 31, 145, 0);

                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(images[2], canvasWidth / 2, 45, Graphics.HCENTER | Graphics.TOP);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    String optionText = "";
                    for (int i = 0; i < menuItems.length; i++) {
                        if (i == 3) {
                            if (musicOn) optionText = "声音开启";
                            else optionText = "声音关闭";
                        } else if (scene == SCENE_TITLE) {
                            optionText = menuItems[i];
                        } else if (scene == SCENE_GAME_MENU) {
                            optionText = menuItemsReturn[i];
                        }
                        if (i == menuIndex)
                            g.setColor(13260);
                        else
                            g.setColor(16777215);

                        g.drawString(optionText, canvasWidth / 2, 68 + i * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setColor(0);
                    // Alternating dots, dark on even pixels and light on odd ones, form a 12 px
                    // tall edge on both sides of the highlighted row.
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
                    // The pointer at the left is two filled triangles in ARGB colours, a lighter
                    // upper one and a darker lower one.
                    dg.fillTriangle(25, 68 + 1 + menuIndex * 20, 25, 68 + 5 + 20 * menuIndex, 31, 68 + 5 + 20 * menuIndex, -1);
                    dg.fillTriangle(25, 68 + 6 + menuIndex * 20, 25, 68 + 10 + 20 * menuIndex, 31, 68 + 6 + 20 * menuIndex, -4144960);
                    // This break ends the switch, so the splash drawing below never runs for the
                    // menu scenes.
                    break;
                }
            }
            case SCENE_SPLASH: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // The splash background and its two title images are drawn unclipped, before the
                // animated column row.
                g.drawImage(images[31], 0, 0, 0);
                g.drawImage(images[33], canvasWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(images[32], canvasWidth / 2, 102 + 18, Graphics.HCENTER | Graphics.TOP);

                // Each of 11 columns of image 17 changes frame at random: a column at 3 restarts
                // at 0 or 1, and a 1 in 4 chance advances it. Frame 3 is drawn as two pieces, the
                // lower one dropped by up to 9 px.
                for (int column = 0; column < 11; column++) {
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
            case SCENE_CUTSCENE: {
                // Types 0, 7 and 9 scroll fixed 8-character lines of textBuffer up 2 px per timer
                // step between masked bands at the top and bottom.
                if (actionType == 0 || actionType == 7 || actionType == 9) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(1185095);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(16777215);
                    if (actionType == 0) {
                        // Type 0 needs at least 94 characters in textBuffer: eleven 8-character
                        // lines from offset 0 and six more from offset 88.
                        for (int line = 0; line < 11; line++)
                            g.drawString(textBuffer.toString().substring(8 * line, 8 + 8 * line), 18 * 2, 96 + 20 * line - actionTimer * 2, 0);
                        g.drawString(textBuffer.toString().substring(88, 88 + 6), 18 * 2, 316 - actionTimer * 2, 0);
                    } else if (actionType == 7) {
                        // Type 7 needs at least 28 characters: three 8-character lines and four
                        // more from offset 24.
                        for (int line = 0; line < 3; line++)
                            g.drawString(textBuffer.toString().substring(8 * line, 8 + 8 * line), 18 * 2, 96 + 25 * line - actionTimer * 2, 0);
                        g.drawString(textBuffer.toString().substring(24, 24 + 4), 18 * 2, 98 + 73 - actionTimer * 2, 0);
                    }
                    if (actionType == 9) {
                        // Type 9 needs at least 80 characters for its ten lines.
                        for (int line = 0; line < 10; line++)
                            g.drawString(textBuffer.toString().substring(8 * line, 8 + 8 * line), 18 * 2, 96 + 20 * line - actionTimer * 2, 0);
                    }

                    // Solid bands at the top and bottom, each with two translucent strips next to
                    // it, hide text as it enters and leaves the view.
                    g.setColor(1185095);
                    g.fillRect(0, 0, canvasWidth, 30);
                    g.fillRect(0, canvasHeight - 30, canvasWidth, 30);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    int[] tx = {0, canvasWidth, canvasWidth, 0};
                    int[] ty1 = {30, 30, 30 + 10, 30 + 10};
                    int[] ty2 = {30 + 10, 30 + 10, 30 + 20, 30 + 20};
                    int[] ty3 = {canvasHeight - 50, canvasHeight - 50, canvasHeight - 40, canvasHeight - 40};
                    int[] ty4 = {canvasHeight - 40, canvasHeight - 40, canvasHeight - 30, canvasHeight - 30};
                    dg.fillPolygon(tx, 0, ty1, 0, 4, -1609427641);
                    dg.fillPolygon(tx, 0, ty2, 0, 4, -1877863097);
                    dg.fillPolygon(tx, 0, ty3, 0, 4, -1877863097);
                    dg.fillPolygon(tx, 0, ty4, 0, 4, -1609427641);
                    if (actionType == 0)
                        g.drawImage(images[21], 10, 50 + ((tick / 5) % 2) * 2, 0);

                    // After 125 timer steps the intro ends itself the same way the left soft key
                    // skips it in keyPressed: it switches to type 1, loads area 3 into the back
                    // buffer and scatters the particles.
                    if (actionType == 0) {
                        if (actionTimer > 125) {
                            actionTimer = 0;
                            actionType = 1;
                            area = 3;
                            try { loadMap(); } catch (IOException e) { }
                            for (int particle = 0; particle < 10; particle++) {
                                particlePos[particle][0] = (short) randomBelow(canvasWidth);
                                particlePos[particle][1] = (short) randomBelow(canvasHeight / 2);
                            }
                            particlePos[10][0] = 70;
                            particlePos[10][1] = 48;
                            loadDialog(1, false, choice, dialogBold);
                        }
                    } else if (actionType == 7) {
                        // After 50 steps type 7 hands over to scene 10 as chapter 9 with dialog 80
                        // as a cutscene; chapter 9 then paints a black screen with the text box.
                        if (actionTimer > 50) {
                            cutsceneActive = true;
                            loadDialog(80, false, 8, false);
                            chapter = 9;
                            scene = SCENE_PLAY;
                        }
                    } else if (actionType == 9) {
                        // After 110 steps type 9 starts chapter 8 as a new chapter, which also
                        // saves.
                        if (actionTimer > 110) {
                            startChapter(8, true);
                        }
                    }
                } else if (actionType == 1) {
                    // Particles 0 to 9 drift: x moves by -2 to 2 and wraps across the width, and y
                    // falls 0 to 4 px and wraps within the top half of the screen.
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                    g.drawImage(images[11], 64, 80, 0);
                    for (int particle = 0; particle < 10; particle++) {
                        g.setColor(16777215);
                        g.fillRect(particlePos[particle][0], particlePos[particle][1], 2, 2);
                        particlePos[particle][0] += randomBelow(5) - 2;
                        if (particlePos[particle][0] < 0) particlePos[particle][0] += canvasWidth;
                        if (particlePos[particle][0] > canvasWidth) particlePos[particle][0] -= canvasWidth;
                        particlePos[particle][1] += randomBelow(5);
                        if (particlePos[particle][1] > canvasHeight / 2) particlePos[particle][1] -= canvasHeight / 2;
                    }
                    // Particle 10 is a three-frame sprite that rises 3 or 4 px a frame and drifts
                    // up to 4 px sideways, jumping back down 88 px once it passes the top.
                    drawTile(g, 10, particlePos[10][0], particlePos[10][1], 3, 1, tick % 3);
                    particlePos[10][0] += randomBelow(9) - 4;
                    particlePos[10][1] -= randomBelow(2) + 3;
                    if (particlePos[10][0] < 0) particlePos[10][0] += canvasWidth;
                    if (particlePos[10][0] > canvasWidth) particlePos[10][0] -= canvasWidth;
                    if (particlePos[10][1] < 0) particlePos[10][1] += 88;

                    // Between timer 21 and 49 the text box shows; at 35 its window moves on by 16
                    // characters, and after 60 chapter 0 begins.
                    if (actionTimer > 20 && actionTimer < 50) drawCommandBox(g);
                    if (actionTimer == 35) textStart += 16;
                    if (actionTimer > 60) startChapter(0, true);

                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    // The status bar image along the bottom, with the bobbing icon of chapter 0.
                    g.drawImage(images[34], 0, 176, 0);
                    if (chapter == 0) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.drawImage(images[21], 8, 183 + (tick / 5 % 2), 0);
                    }
                } else if (actionType == 2) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                    // Type 2 is a frame-by-frame sequence keyed to pairs of timer values, so each
                    // pose stays on screen for two frames.
                    drawTile(g, 5, 103, 22, 8, 4, 27);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(images[11], 64, 64, 0);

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
                    // From 28 on the last pose holds while the other steps finish.
                    if (actionTimer >= 28) {
                        drawSpriteColumn(g, 112);
                        drawFace(g, 111, 45);
                    }
                    // From 30 the exclamation lines show, with the first text up to 37 and the
                    // second one after.
                    if (actionTimer >= 30) {
                        g.setColor(16777011);
                        g.drawLine(137, 64, 122, 56);
                        g.drawLine(136, 64, 121, 56);
                        g.drawLine(151, 64, 157, 56);
                        g.drawLine(152, 64, 158, 56);
                        if (actionTimer <= 37)
                            g.drawString("啊！", 134, 48, 0);
                        else
                            g.drawString("不．", 134, 48, 0);
                    }
                    // At 46 it hands over to type 3 with the timer reset and sound 1 queued.
                    if (actionTimer >= 46) {
                        actionType = 3;
                        actionTimer = 0;
                        pendingSound = 1;
                    }
                } else if (actionType == 3 || actionType == 4 || actionType == 5 || actionType == 6 || actionType == 8) {
                    // Negative timer values give the black lead-in of types 4 and 5. Because the
                    // timer moves 2 a frame here, type 4 starting at -24 passes -20 and -10
                    // exactly, where its two short lines are set, and type 5 starting at -34
                    // passes -30, where dialog 57 loads.
                    if (actionTimer < 0) {
                        if (actionType == 4 || actionType == 5) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                            // textEnd is set to the full length of these short lines (2 and 4),
                            // while loadDialog stores one less than the characters read.
                            if (actionTimer >= -20 && actionType == 4) {
                                if (actionTimer == -20) {
                                    textBuffer = new StringBuffer("啊！");
                                    actionPending = true;
                                    choice = 5;
                                    textEnd = 2;
                                    textStart = 0;
                                    dialogBold = true;
                                } else if (actionTimer == -10) {
                                    textBuffer = new StringBuffer("不．．．");
                                    textEnd = 4;
                                    textStart = 0;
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
                    // Each type loads its dialog at a fixed timer value. Below 80 these timers
                    // move 2 a frame from even start values, so these even targets are met
                    // exactly.
                    if (actionType == 3 && actionTimer == 30)
                        loadDialog(19, false, 5, false);
                    else if (actionType == 4 && actionTimer == 50)
                        loadDialog(39, false, 5, false);
                    else if (actionType == 5 && actionTimer == 60) {
                        textBuffer = new StringBuffer("啊．．啊．．");
                        textEnd = 6;
                        textStart = 0;
                        choice = 6;
                        dialogBold = true;
                    } else if (actionType == 6 && actionTimer == 60)
                        loadDialog(75, false, 7, true);
                    else if (actionType == 8 && actionTimer == 30)
                        loadDialog(87, false, 8, false);

                    // drawIntro runs only for timer values 0–127. At exactly 128 each type
                    // branches once, and at 128 + 27 = 155 types 3 and 4 leave through startChapter.
                    if (actionTimer < 128 && actionTimer >= 0) drawIntro(g);
                    // At 128 the drawIntro phase ends and the text box closes. Each type then
                    // takes its next step: types 3 and 4 load their closing text, type 5 starts
                    // chapter 7, type 6 returns to play with one cell changed and objects 2, 6 and
                    // 7 updated, and type 8 loads dialog 88.
                    if (actionTimer == 128) {
                        actionPending = false;
                        if (actionType == 3)
                            loadDialog(20, false, choice, dialogBold);
                        else if (actionType == 4)
                            loadDialog(56, false, choice, dialogBold);
                        else if (actionType == 5)
                            startChapter(7, true);
                        else if (actionType == 6) {
                            scene = SCENE_PLAY;
                            tileData[4][6][1] = 4 * 16 + 16;
                            tileData[4][6][3] = 11;
                            flags[2][1] = 2;
                            flags[6][1] = 1;
                            flags[7][1] = 1;
                            playerPos[0] = 88;
                            playerPos[1] = 88;
                            choice = 0;
                        } else if (actionType == 8)
                            loadDialog(88, false, 2, false);
                    }

                    // Type 8 holds at 128 on a plain screen with the text box until a confirm
                    // press moves to scene 55; return skips the rest of paint.
                    if (actionType == 8 && actionTimer >= 128) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(11411763);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        drawCommandBox(g);
                        actionTimer = 128;
                        return;
                    }
                    // Types 3 and 4 show their closing text in fixed 8-character lines, 3 lines
                    // for type 3 and 4 for type 4 with a last line of 7, so those dialogs must
                    // hold at least 24 and 31 characters.
                    if (actionTimer >= 128) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(1185095);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        g.setColor(16777215);
                        if (actionType == 3) {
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

                    // 27 frames after 128, types 3 and 4 start chapters 3 and 5.
                    if (actionTimer == 128 + 27) {
                        if (actionType == 3) startChapter(3, true);
                        else if (actionType == 4) startChapter(5, true);
                    }
                }
                break;
            }
            case SCENE_PLAY: {
                // The first paint after a phase reset loads the map into tileData and backBuffer
                // and draws nothing else that frame.
                if (phase == PHASE_LOAD_MAP) {
                    try { loadMap(); } catch (IOException e) { }
                    phase = PHASE_MAP_READY;
                } else {
                    if (!textMode) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        if (backBuffer != null)
                            g.drawImage(backBuffer, 0, 0, 0);

                        // In chapters 5 to 7, items already held clear their pickup cells again on
                        // every frame, so a freshly loaded room does not show them.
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

                        // Layer 1 objects are drawn per cell from one sheet chosen by value range:
                        // 0 to 29 from sheet 5, 30 to 60 from sheet 7, 61 to 65 from sheet 20, 67
                        // to 71 from sheet 19, 72 to 74 from sheet 16, and single images for 75 to
                        // 80. shiftX and shiftY nudge certain values by chapter.
                        for (int row = 0; row < 10; row++) {
                            for (int col = 0; col < 9; col++) {
                                int shiftY = 0;
                                int shiftX = 0;

                                if (chapter < 3) {
                                    if (tileData[row][col][1] == 1) shiftY = 8;
                                    else if (tileData[row][col][1] == 0) shiftY = 5;
                                    else if (tileData[row][col][1] == 15) { shiftY = 5; shiftX = 3; }
                                    else if (tileData[row][col][1] == 30) shiftY = 5;
                                } else if (chapter == 3 || chapter == 4 || (chapter == 7 && (area == 1 || area == 2))) {
                                    if (tileData[row][col][1] == 3) shiftY = 4;
                                    else if (tileData[row][col][1] == 17) { shiftY = 3; shiftX = -2; }
                                } else if (chapter == 5 || chapter == 6 || (chapter == 7 && (area == 4 || area == 5))) {
                                    if (tileData[row][col][1] == 47) { shiftX = -10; shiftY = 1; }
                                    if (tileData[row][col][1] == 31) shiftY = -3;
                                    if (tileData[row][col][1] == 48) shiftY = -4;
                                    if (tileData[row][col][1] == 16) shiftY = -4;
                                } else if (chapter == 8) {
                                    if (tileData[row][col][1] == 55) shiftY = -3;
                                    if (tileData[row][col][1] == 71) shiftX = -6;
                                    // In chapter 8, value 24 with object 3 at state 1 is drawn
                                    // rotated through DirectGraphics at one fixed spot instead of
                                    // at its own cell.
                                    if (tileData[row][col][1] == 24 && flags[3][1] == 1) {
                                        g.setClip(64, 96, 16, 16);
                                        DirectUtils.getDirectGraphics(g).drawImage(images[5], 16, -16, Graphics.TOP | Graphics.LEFT, 90);
                                        continue;
                                    }
                                } else if (chapter == 10) {
                                    if (tileData[row][col][1] == 11) shiftY = 4;
                                    if (tileData[row][col][1] == 47) { shiftY = -3; shiftX = -3; }
                                } else if (chapter == 11) {
                                    // In chapter 11, value 78 disappears once object 2 reaches
                                    // state 1.
                                    if (tileData[row][col][1] == 78 && flags[2][1] == 1) continue;
                                }

                                if (tileData[row][col][1] >= 0 && tileData[row][col][1] < 30) {
                                    // shiftY is added to the vertical coordinate and shiftX to
                                    // the horizontal one. The fixed +16 puts map cell (0,0) at
                                    // pixel (16,16).
                                    drawTile(g, 5, col * 16 + shiftX + 16, row * 16 + shiftY + 16, 8, 4, tileData[row][col][1]);
                                } else if (tileData[row][col][1] > 29 && tileData[row][col][1] < 61) {
                                    drawTile(g, 7, col * 16 + shiftX + 16, row * 16 + shiftY + 16, 8, 4, tileData[row][col][1] - 30);
                                } else if (tileData[row][col][1] > 60 && tileData[row][col][1] < 66) {
                                    if (images[20] != null)
                                        drawTile(g, 20, col * 16 + shiftX + 16, row * 16 + shiftY + 16, 5, 1, tileData[row][col][1] - 61);
                                } else if (tileData[row][col][1] > 66 && tileData[row][col][1] < 72) {
                                    // Tall objects from 67 to 75 are drawn only from their upper
                                    // cell, where the cell below holds the same value; the lower
                                    // cell draws nothing itself.
                                    if (row < 9) {
                                        if (tileData[row][col][1] == tileData[row + 1][col][1])
                                            drawTile(g, 19, col * 16 + shiftX + 16, row * 16 + shiftY + 16, 5, 1, tileData[row][col][1] - 67);
                                    }
                                } else if (tileData[row][col][1] > 71 && tileData[row][col][1] < 75 & row < 9) {
                                    if (tileData[row][col][1] == tileData[row + 1][col][1])
                                        drawTile(g, 16, col * 16 + shiftX + 16, row * 16 + shiftY + 16, 3, 1, tileData[row][col][1] - 72);
                                } else if (tileData[row][col][1] == 75 && row < 9) {
                                    if (tileData[row][col][1] == tileData[row + 1][col][1]) {
                                        g.setClip(0, 0, canvasWidth, canvasHeight);
                                        g.drawImage(images[11], col * 16 + 16, row * 16 + 16, 0);
                                    }
                                } else if (tileData[row][col][1] == 76 && (row < 9 && col < 8)) {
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

                        // Per-chapter extras drawn over the objects, such as marks that blink
                        // between two colours every few ticks.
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
                                // While object 6 is at state 0 in area 1, a small patch alternates
                                // between two colours every 5 ticks.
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
                                // Once object 2 is at state 1, two or three copies of image 27
                                // step through three positions every 2 ticks.
                                if (flags[2][1] == 1) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    g.drawImage(images[27], 42 + (tick / 2 % 3) * 4 + 16, 66 - (tick / 2 % 3) * 1 + 16, 0);
                                    g.drawImage(images[27], 54 + (tick / 2 % 3) * 4 + 16, 63 - (tick / 2 % 3) * 1 + 16, 0);
                                    if (tick / 2 % 3 != 2)
                                        g.drawImage(images[27], 66 + (tick / 2 % 3) * 4 + 16, 60 - (tick / 2 % 3) * 1 + 16, 0);
                                }
                                // The ringing marks show only in the first half of every 10-tick
                                // cycle and never during a fade.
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

                        // With hasKey in area 2, four copies of image 24 at 88 px steps cover the
                        // screen.
                        if (hasKey && area == 2) {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 2; j++)
                                    g.drawImage(images[24], 88 * i, 88 * j, 0);
                            }
                        }

                        // The chapter 10 sequence advances here on even ticks until cutsceneFlag
                        // stops at 3.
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

                        // The foreground strip is drawn only while the player's y is below 128,
                        // and in chapter 8 it is left out during cutscene ticks 101 to 159. It is
                        // drawn before the player sprite.
                        if (playerPos[1] < 64 * 2 && (chapter != 8 || !cutsceneActive || tick <= 100 || tick >= 160)) {
                            // The strip's sheet depends on the area: sheet 4 for rooms 0, 1, 4 and
                            // 6, sheet 15 for area 2 and sheet 18 for area 7.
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

                        if (!actionPending && !cutsceneActive && !choiceOpen && !inventoryOpen && !dialogOpen && !confirmOpen) {
                            // Indexing by pixel / 16 needs playerPos inside the map: y 0–159
                            // for the 10 rows and x 0–143 for the 9 columns. Any other value
                            // throws ArrayIndexOutOfBoundsException. A cell with layer 2 at 0 or 1
                            // and layer 3 at 0 uses the plain pose; any other cell uses pose 1,
                            // bobbing one pixel every 5 ticks.
                            if ((tileData[playerPos[1] / 16][playerPos[0] / 16][2] == 0 || tileData[playerPos[1] / 16][playerPos[0] / 16][2] == 1)
                                    && tileData[playerPos[1] / 16][playerPos[0] / 16][3] == 0) {
                                drawTile(g, 0, playerPos[0] - 7 + 16, playerPos[1] - 7 + 16, 4, 1, 0);
                            } else {
                                drawTile(g, 0, playerPos[0] - 7 + 16, playerPos[1] - 7 + 16 - tick / 5 % 2, 4, 1, 1);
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

                        // The room name shown in the status bar; areas without a name here leave
                        // it null.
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

                        // Overlays are drawn in this order, so the yes/no box ends up on top of
                        // everything else.
                        if (choiceOpen)
                            drawActionMenu(g);
                        if (actionPending)
                            drawCommandBox(g);
                        if (inventoryOpen)
                            drawInventory(g);
                        if (dialogOpen)
                            drawItemObtained(g, bannerIndex);
                        if (confirmOpen)
                            drawYesNoDialog(g);
                    }

                    // Cutscene drawing runs after the room, and also while textMode skips the
                    // room; the chapter selects the script.
                    if (cutsceneActive) {
                        // Chapter 0 plays a short animation. At tick 35 two cells are cleared and
                        // dialog 3 opens, and past 46 tick is set back to 35 to repeat the end of
                        // the animation.
                        if (chapter == 0) {
                            drawTile(g, 23, 67, 16 + 15, 7, 1, 4 + 1 + tick / 5 % 2);
                            if (tick > 15 && tick < 35)
                                drawTile(g, 23, 101, 38, 7, 1, 1);
                            if (tick == 35) {
                                tileData[2][5][3] = 0;
                                tileData[3][5][3] = 0;
                                sequenceIndex = 3;
                                loadDialog(sequenceIndex, true, 8, true);
                            }
                            if (tick > 46) {
                                drawCommandBox(g);
                                tick = 35;
                            }
                        } else if (chapter == 1 || chapter == 3 || chapter == 5 || chapter == 6) {
                            // Chapters 1, 3, 5 and 6 grow a frame in five sizes over ticks 0 to 9
                            // before drawFrame takes over. textBuffer is cleared at ticks 6 to 9,
                            // so the first confirm loads the chapter's first scene.
                            g.setClip(0, 0, canvasWidth, canvasHeight);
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
                            // From tick 10 textMode is set, so the map redraw above is skipped.
                            // tick is wrapped from 51 back to 10 to keep drawFrame looping.
                            if (tick >= 10) {
                                // Once set, textMode stays on until a keyPressed branch or
                                // runStageAction ends the sequence.
                                textMode = true;
                                drawFrame(g);
                            }
                            if (tick > 50) tick = 10;
                        } else if (chapter == 8) {
                            // Chapter 8 script: dialogs 63 to 71 load at fixed ticks with styles 4
                            // and 6 alternating, and at tick 100 actionPending clears so the
                            // movement part plays without a box.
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

                            // The sprite shows between ticks 101 and 159, mirrored from tick 130
                            // on.
                            if (tick > 100 && tick < 130)
                                drawTile(g, 25, spritePos[0] + 16, spritePos[1] + 45, 3, 1, tick % 3);
                            else if (tick >= 130 && tick < 160)
                                drawTileDirect(g, 25, spritePos[0] + 16, spritePos[1] + 45, 3, 1, tick % 3);

                            // Before tick 230 one figure from sheet 6 is drawn; from 230 on a
                            // frame of sheet 13 replaces it.
                            if (tick < 230) drawTile(g, 6, 140, 61, 6, 1, 1);
                            else drawTile(g, 13, 138, 61 + 15, 2, 1, 0);
                            if (tick > 140 && tick < 175)
                                drawTile(g, 26, flyOffset[0] + 32, flyOffset[1] + 16, 3, 1, 1);
                            else if (tick >= 175 && tick < 230)
                                drawTile(g, 26, flyOffset[0] + 32, flyOffset[1] + 16, 3, 1, 2);

                            // spritePos moves by fixed steps for each tick in a range: +2 x for ticks
                            // 101–119, +1 x and -3 y for 120–129, and -2 x for 130–159. spritePos is
                            // a byte array, so the running totals must stay within -128..127.
                            if (tick > 100 && tick < 120) spritePos[0] += 2;
                            else if (tick >= 120 && tick < 130) {
                                spritePos[0] += 1;
                                spritePos[1] -= 3;
                            } else if (tick >= 130 && tick < 160) spritePos[0] -= 2;

                            // At tick 112 cell (9,1) is cleared, and at 130 object 3 reaches state
                            // 1, so the rotated tile appears.
                            if (tick == 112) {
                                tileData[9][1][1] = -1;
                                tileData[9][1][3] = 0;
                            } else if (tick == 130 && flags[3][1] == 0)
                                flags[3][1] = 1;

                            if (tick > 140 && tick < 175) {
                                flyOffset[0] += 1;
                                flyOffset[1] -= 1;
                            } else if (tick >= 175 && tick < 230) {
                                flyOffset[0] += 1;
                                if (tick % 2 == 0) flyOffset[1] += 1;
                            }
                            // At 270 the fade to stageAction 2 starts once, guarded by delay, and
                            // tick is set to 269 so it returns to 270 each frame. runStageAction
                            // later sets 271, which the next block turns into a black screen with
                            // the text box, pinned at 270.
                            if (tick == 270) {
                                if (delay == 0) {
                                    delay = 10;
                                    stageAction = 2;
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
                                stageAction = 8;
                            }
                        }
                    }

                    // Fade overlay: the alpha byte rises by 34 per step as delay falls from 10 to
                    // 5 and is opaque from 4 down. The colour bytes are 0, so the ARGB fill is
                    // black.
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

                        if (chapter == 11 && endingStage == 2) {
                            g.setColor(16777011);
                            g.drawLine(105, 48, 90, 40);
                            g.drawLine(104, 48, 89, 40);
                            g.drawLine(119, 48, 125, 40);
                            g.drawLine(120, 48, 126, 40);
                            g.drawString("啊！", 102, 32, 0);
                        }
                        // delay counts down here in paint, so the fade lasts ten painted frames,
                        // and runStageAction runs in the frame where it reaches 0.
                        delay--;
                        if (delay == 0)
                            runStageAction();
                    }
                }
                break;
            }
            case SCENE_HELP: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // The help page is drawn inside a 100 by 100 text area starting at (38, 70).
                drawTextPage(g, 38, 54 + 16, 100, 100, helpPage);
                break;
            }
            case SCENE_ENDING: {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                String endingText;
                // Ending stage 3 shows a different caption from the other stages.
                if (endingStage == 3) {
                    endingText = "剧  终";
                } else {
                    endingText = "游戏结束";
                }
                drawOutlinedText(g, endingText, canvasWidth / 2, canvasHeight / 2 - 8, 15862271, 16777215, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case SCENE_PAUSE: {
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
    }

    /**
     * Any key release stops continuous movement, whichever key was held.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = 0;
    }

    /**
     * Handles one key per call and only changes state; drawing follows in the next paint. Confirm
     * is the 5 key or key code -5.
     */
    protected final void keyPressed(int keyCode) {
        // A second confirm in the same frame is dropped until run re-arms active.
        if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5)) {
            if (!this.active) return;
            this.active = false;
        }
        // While busy, the right soft key only clears busy and is not handled further.
        if ((this.busy) && (keyCode == -7)) {
            this.busy = false;
            return;
        }
        if (this.finished) {
            return;
        }
        if (this.busy) {
            return;
        }
        // A hint takes every key; nothing below runs while one is shown.
        if (this.hintMode != 0) {
            if ((this.hintState == 0) && (this.hintMode != 13)) {
                this.hintMode = 0;
            } else if (this.hintState == 1) {
                if (keyCode == -4) {
                    this.hintLeftSelected = false;
                } else if (keyCode == -3) {
                    this.hintLeftSelected = true;
                }
            }
            return;
        }
        switch (this.scene) {
            case SCENE_SPLASH:
                // Any key leaves the splash for the title, loads the tones and drops the three
                // splash images.
                this.scene = SCENE_TITLE;
                this.tick = 0;

                loadMusic();

                this.images[31] = null;
                this.images[32] = null;
                this.images[33] = null;
                break;
            case SCENE_CUTSCENE:
                // The left soft key skips the intro text of type 0, or ends the particle scene of
                // type 1 by starting chapter 0.
                if (keyCode == -6) {
                    if (this.actionType == 0) {
                        this.actionTimer = 0;
                        this.actionType = 1;
                        this.area = 3;
                        try {
                            loadMap();
                        } catch (IOException e) {
                        }

                        // Particles 0 to 9 get random positions: x bounded by the full width, y by
                        // the top half. Index 10 is fixed at (70, 48).
                        for (int k = 0; k < 10; k++) {
                            this.particlePos[k][0] = ((short) randomBelow(this.canvasWidth));
                            this.particlePos[k][1] = ((short) randomBelow(this.canvasHeight / 2));
                        }
                        this.particlePos[10][0] = 70;
                        this.particlePos[10][1] = 48;
                        loadDialog(1, false, this.choice, this.dialogBold);
                    } else if ((this.actionType == 1) && (this.area != 0)) {
                        startChapter(0, true);
                    }
                }

                // Confirm counts only in types 3, 4, 5, 6 and 8, and only after each type's dialog
                // trigger (timer past 32, 52, 62 or 32), so earlier presses are ignored.
                if (((keyCode != Canvas.KEY_NUM5) && (keyCode != -5)) ||
                        (((this.actionType != 3) || (this.actionTimer <= 32)) && ((this.actionType != 4) || (this.actionTimer <= 52)) && (
                                ((this.actionType != 5) && (this.actionType != 6)) || (this.actionTimer <= 62)) && ((this.actionType != 8) || (this.actionTimer <= 32))))
                    break;
                // A press outside the 16-frame window only advances textStart. With textEnd 40
                // and textStart 20 the gap is 20, so textStart becomes 36 and the next press
                // (gap 4) is accepted.
                if (this.textEnd - this.textStart > 16) {
                    this.textStart = ((byte) (this.textStart + 16));
                    break;
                }
                // A press before 93 jumps the timer to 93, which ends the hold at 91 in drawIntro.
                if (this.actionTimer < 93) {
                    this.actionTimer = 93;
                    break;
                }
                // Type 8 at 93 or later goes to the ending scene; the other types wait for the
                // timer to reach 128.
                if (this.actionType == 8) {
                    this.scene = SCENE_ENDING;
                }
                break;
            case SCENE_TITLE:
                // Up and down wrap over the five title entries.
                if ((keyCode != -6) && (keyCode != -5)) {
                    if (keyCode == -2) {
                        this.menuIndex += 1;
                        if (this.menuIndex > this.menuItems.length - 1)
                            this.menuIndex = 0;
                    } else if (keyCode == -1) {
                        this.menuIndex -= 1;
                        if (this.menuIndex < 0)
                            this.menuIndex = (this.menuItems.length - 1);
                    } else if ((keyCode == -7) &&
                            (this.canExit)) {
                        this.scene = SCENE_GAME_MENU;
                        this.menuIndex = 0;
                        this.subIndex = 0;
                    }
                } else {
                    switch (this.menuIndex) {
                        case 0:
                            // A new game resets the chapter, inventory and scene 3 timers and
                            // opens the intro text with dialog 0 and sound 0. Object rows are
                            // loaded later, when the intro ends in startChapter(0).
                            this.chapter = 0;
                            this.actionType = 0;
                            for (int slot = 0; slot < this.inventorySize; slot++)
                                this.inventory[slot] = 0;
                            setScene(SCENE_OPENING);
                            this.scene = SCENE_CUTSCENE;
                            this.tick = 0;
                            this.actionTimer = 0;
                            loadDialog(0, false, this.choice, this.dialogBold);
                            this.pendingSound = 0;
                            break;

                        case 1:
                            // loadState either resumes the saved chapter or, with no save, starts
                            // a new game the same way entry 0 does.
                            loadState();
                            break;

                        case 2:
                            loadHelpText();
                            break;

                        case 3:
                            // Toggles sound; turning it off also stops both tones at once.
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

                    this.menuIndex = 0;
                }

                break;
            case SCENE_PLAY:
                // Scene 10 ignores keys until the map is loaded, and ignores them entirely during
                // a fade.
                if (this.phase == PHASE_MAP_READY) {
                    if (this.delay > 0) {
                        return;
                    }
                    // The right soft key pauses and remembers scene 10 for the pause screen to
                    // return to.
                    if (keyCode == -7) {
                        this.pendingScene = this.scene;
                        this.scene = SCENE_PAUSE;
                        stopSounds();
                        return;
                    }
                    // 确认对话框
                    if (this.confirmOpen) {
                        // Left, right, 4 and 6 flip between yes and no.
                        if ((keyCode == -3) || (keyCode == -4) || (keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6)) {
                            this.dialogChoice = (byte) (1 - this.dialogChoice);
                        }
                        if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5)) {
                            if (this.dialogChoice == 0) {
                                triggerEvent();
                                this.confirmOpen = false;
                            } else {
                                this.confirmOpen = false;
                            }
                        }
                        return;
                    }
                    // The star key toggles inventory mode only when no other overlay is open.
                    // Entering the mode resets the selection through resetSelection.
                    if ((!this.choiceOpen) && (!this.actionPending) && (!this.dialogOpen) && (!this.cutsceneActive) && (keyCode == Canvas.KEY_STAR)) {
                        this.inventoryOpen = (!this.inventoryOpen);
                        if (this.inventoryOpen)
                            resetSelection();
                    }
                    // 自由移动
                    if ((!this.choiceOpen) && (!this.actionPending) && (!this.dialogOpen) && (!this.inventoryOpen) && (!this.cutsceneActive)) {
                        // The left soft key opens the in-game menu while walking.
                        if (keyCode == -6) {
                            this.scene = SCENE_GAME_MENU;
                            return;
                        }
                        // keyHeld keeps the last direction, and movePlayer receives it on every
                        // key, including non-direction keys.
                        if ((keyCode == -3) || (keyCode == Canvas.KEY_NUM4)) {
                            this.keyHeld = 3;
                        }
                        if ((keyCode == -4) || (keyCode == Canvas.KEY_NUM6)) {
                            this.keyHeld = 4;
                        }
                        if ((keyCode == -1) || (keyCode == Canvas.KEY_NUM2)) {
                            this.keyHeld = 1;
                        }
                        if ((keyCode == -2) || (keyCode == Canvas.KEY_NUM8)) {
                            this.keyHeld = 2;
                        }
                        movePlayer(this.keyHeld);
                        // Confirm opens the three-command menu only on a cell whose layer 2 or 3
                        // holds an id; on an empty cell it does nothing more.
                        if (((keyCode != Canvas.KEY_NUM5) && (keyCode != -5)) ||
                                ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 0) &&
                                        (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 0))) {
                            break;
                        }
                        this.choiceOpen = true;
                        this.actionMenuIndex = 0;
                        break;
                    }
                    // 交互菜单
                    if (this.choiceOpen) {
                        // Left and right wrap actionMenuIndex over 0 to 2.
                        if ((keyCode == -3) || (keyCode == Canvas.KEY_NUM4)) {
                            this.actionMenuIndex = ((byte) (this.actionMenuIndex - 1));
                            if (this.actionMenuIndex < 0)
                                this.actionMenuIndex = 2;
                        }
                        if ((keyCode == -4) || (keyCode == Canvas.KEY_NUM6)) {
                            this.actionMenuIndex = ((byte) (this.actionMenuIndex + 1));
                            if (this.actionMenuIndex > 2)
                                this.actionMenuIndex = 0;
                        }
                        if ((keyCode != Canvas.KEY_NUM5) && (keyCode != -5))
                            break;

                        if (this.actionMenuIndex == 2) {
                            this.choiceOpen = false;
                            break;
                        }
                        // Investigate prefers layer 3, then layer 2, and stores the id in
                        // actionCode after handleAction, which may already have opened a text box.
                        if (this.actionMenuIndex == 0) {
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
                        // Items opens the inventory with a fresh selection and closes the command
                        // menu.
                        if (this.actionMenuIndex == 1) {
                            resetSelection();
                            this.inventoryOpen = true;
                            this.choiceOpen = false;
                        }
                        break;
                    }
                    // A text box is waiting: confirm either pages it by 16 characters or, once the
                    // rest fits, closes it and runs the chapter triggers below.
                    if (this.actionPending) {
                        if ((keyCode != Canvas.KEY_NUM5) && (keyCode != -5))
                            break;
                        if (this.textEnd - this.textStart <= 16) {
                            // Chapter 0 intro sequence: sequenceIndex steps 1 to 6 and leaves with scene
                            // 1 after 6. The style alternates, so sequenceIndex 3 uses choice 8 and
                            // sequenceIndex 4 uses choice 1.
                            if (this.cutsceneActive) {
                                if (this.chapter == 0) {
                                    if (this.sequenceIndex == 6) {
                                        startChapter(1, true);
                                        return;
                                    }
                                    this.sequenceIndex = ((byte) (this.sequenceIndex + 1));
                                    if (this.sequenceIndex % 2 == 0)
                                        this.choice = 1;
                                    else {
                                        this.choice = 8;
                                    }
                                    loadDialog(this.sequenceIndex, false, this.choice, this.dialogBold);
                                }
                                break;
                            }
                            // Closing a box resets the text style and then checks the chapter's
                            // triggers for the cell the player stands on. Most triggers that give
                            // an item put it in the first empty slot and return.
                            this.choice = 0;
                            this.dialogBold = false;
                            this.actionPending = false;
                            if (this.chapter == 0) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 9) && (this.flags[9][1] == 0)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 10;
                                    this.flags[9][1] = 1;
                                    // If every slot is full the item is not added and the checks
                                    // that follow still run.
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 10;
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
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
                                // While object 17 is at state 1 in chapters 1 and 2, closing any
                                // box starts the framed cutscene from tick 0.
                                if (this.flags[17][1] == 1) {
                                    this.cutsceneActive = true;
                                    this.tick = 0;
                                }
                                // The tile trigger also needs the item last used on a tile to be
                                // 14 (usedItem). It opens the four tiles in rows 8 and 9, columns 0
                                // and 1.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 5) && (this.flags[5][1] == 1) && (this.usedItem == 14)) {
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
                                // Layer 2 id 11 with object 11 at 1 loads dialog 18 and moves the
                                // object to 2, so this runs only once.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 11) && (this.flags[11][1] == 1)) {
                                    loadDialog(18, true, 8, this.dialogBold);
                                    this.flags[11][1] = 2;
                                }
                                break;
                            }
                            // Chapters 3 and 4 trigger on cell ids, on usedItem, on actionCode and
                            // on the id of the dialog just closed.
                            if ((this.chapter == 3) || (this.chapter == 4)) {
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 7) && (this.tileData[3][2][3] == 0)) {
                                    showMessage(1, "进入");
                                }
                                // The exit prompt needs item 18 held and item 26 not held: 18 adds
                                // 1 and 26 adds 2, so count is 1 only in that case.
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 28) {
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
                                // Layer 3 id 1 loads dialog 22 the first time only, since object 0
                                // moves to 1.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 1) && (this.flags[0][1] == 0)) {
                                    this.flags[0][1] = 1;
                                    loadDialog(22, true, 5, false);
                                }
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
                                // Requires usedItem 2. Closing banner 29 in chapters 3 and 4 then
                                // resets usedItem and starts scene 27.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 6) && (this.flags[6][1] == 1) && (this.usedItem == 2)) {
                                    this.dialogOpen = true;
                                    this.bannerIndex = 29;
                                    for (int slot = 0; slot < this.inventorySize; slot++) {
                                        if (this.inventory[slot] == 0) {
                                            this.inventory[slot] = 29;
                                            return;
                                        }
                                    }
                                }
                                // Uses usedItem 20 in chapter 3, area 1. actionCode is cleared so the
                                // checks for actionCode 24 and 23 below do not also fire.
                                if ((this.usedItem == 20) && (this.chapter == 3) && (this.area == 1)) {
                                    this.actionCode = 0;
                                    this.cutsceneActive = true;
                                    this.tick = 0;
                                }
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
                                        loadDialog(35, true, 0, false);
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
                                // Swapping item 24 for 26 needs dialog 38 as the box just closed,
                                // object 24 at state 2, and either cell id 9 or actionCode 24.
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
                            if ((this.chapter == 5) || (this.chapter == 6)) {
                                // Id 1 takes two closes: the first loads dialog 41 and the second
                                // gives item 2.
                                if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 1) {
                                    if (this.flags[1][1] == 0) {
                                        this.flags[1][1] = 1;
                                        loadDialog(41, true, 6, false);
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
                                    loadDialog(42, true, 6, false);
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
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 8) && (this.usedItem == 29) && (this.flags[8][1] == 1)) {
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
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] == 26) && (this.usedItem == 27) && (this.flags[26][1] == 1)) {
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
                                // Leaving needs items 2, 5 and 17 held; with one of each, count
                                // reaches 3.
                                if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 19) && (this.flags[19][1] == 2)) {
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
                            if (this.chapter == 7) {
                                if (this.area == 3) {
                                    // Entering needs the first slot empty. Items fill from slot 0
                                    // and removals shift left, so that means nothing is held.
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 4) && (this.inventory[0] == 0)) {
                                        showMessage(7, "进入");
                                    }
                                    // Id 5 needs two closes: the first sets object 5 to 1, the
                                    // next gives item 12, after which the banners chain 12 to 13
                                    // to 14 as each closes.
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
                                    // Closing dialog 61, which using item 12 here opens, fades to
                                    // stageAction 11.
                                    if (this.eventId == 61) {
                                        this.delay = 10;
                                        this.stageAction = 11;
                                    }
                                } else if ((this.area == 1) || (this.area == 2)) {
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 7) {
                                        showMessage(1, "进入");
                                    }
                                    if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 28) {
                                        showMessage(2, "出来");
                                    }
                                    if ((this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] == 10) &&
                                            (this.flags[10][1] == 1) && (this.textEnd == 7)) {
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
                            // Chapter 8 mostly opens yes/no prompts; triggerEvent cases 12 to 15
                            // then set the matching object states.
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
                                // With object 10 at 1 after examining item 10, scene 3 type 7
                                // starts with dialog 77.
                                if ((this.actionCode == 10) && (this.flags[10][1] == 1)) {
                                    this.scene = SCENE_CUTSCENE;
                                    this.actionType = 7;
                                    this.actionTimer = 0;
                                    loadDialog(77, false, 0, false);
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
                                // Id 5 with object 5 at 2 arms object 4, so a later close on id 4
                                // gives item 22 and clears cell (0,5).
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
                                // Dialog 83 comes from using item 22 in the inventory; closing it
                                // while actionCode is still 22 asks whether to open.
                                if (this.eventId == 83 && (this.actionCode == 22)) {
                                    showMessage(19, "打开");
                                }
                                // Dialogs 85, 86 and 89 are the three endings picked when banner
                                // 23 closes: closing 85 fades to scene 55, and closing 86 or 89
                                // fades into chapter 11.
                                if (this.eventId == 85) {
                                    this.delay = 10;
                                    this.stageAction = 6;
                                }
                                if (this.eventId == 86 || this.eventId == 89) {
                                    this.delay = 10;
                                    this.stageAction = 5;
                                }
                                break;
                            }
                            // In chapter 11 dialogs 90, 91 and 92 chain on each close, and closing
                            // 92 starts the cutscene with object 2 at 1.
                            if (this.chapter == 11) {
                                if (this.eventId == 90) {
                                    loadDialog(91, true, 1, true);
                                    break;
                                }
                                if (this.eventId == 91) {
                                    loadDialog(92, true, 8, true);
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
                        // More than 16 characters remain, so the press only shows the next two
                        // lines.
                        this.textStart = ((byte) (this.textStart + 16));
                        break;
                    }
                    // 对话框
                    if (this.dialogOpen) {
                        // Closing a banner can chain another banner or a dialog, depending on the
                        // chapter and bannerIndex.
                        if ((keyCode != Canvas.KEY_NUM5) && (keyCode != -5))
                            break;
                        this.dialogOpen = false;
                        // In chapters 0 to 2 only banner 10 leads on, to dialog 2.
                        if (this.chapter < 3) {
                            if (this.bannerIndex == 10) {
                                loadDialog(2, true, 1, false);
                            }
                            break;
                        }
                        if ((this.chapter == 3) || (this.chapter == 4)) {
                            if (this.bannerIndex == 29) {
                                this.usedItem = 0;
                                loadDialog(27, true, 5, false);
                            }
                        } else if ((this.chapter == 5) || (this.chapter == 6)) {
                            if (this.bannerIndex == 5) {
                                loadDialog(43, true, 6, false);
                            }
                            // Banner 27 is followed straight away by banner 24, with item 24 added
                            // and object 24 set to 1.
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
                            loadDialog(84, true, 0, false);
                            this.cutsceneFlag = 1;
                            if (this.flags[20][1] == 0) {
                                this.endingStage = 1;
                                loadDialog(85, true, 8, false);
                            } else if ((this.flags[20][1] == 1) && (this.flags[21][1] == 0)) {
                                this.endingStage = 2;
                                loadDialog(86, true, 8, false);
                            } else if ((this.flags[20][1] == 1) && (this.flags[21][1] == 1)) {
                                this.endingStage = 3;
                                loadDialog(89, true, 2, false);
                            }
                        }
                        break;
                    }
                    // 物品栏模式
                    if (this.inventoryOpen) {
                        // These chapter triggers run on every key while the inventory is open,
                        // before navigation. They need confirmPressed, which handleAction sets
                        // right after an item is examined.
                        if (this.chapter < 3) {
                            if ((this.actionCode == 10) && (this.confirmPressed) && (this.flags[10][1] == 0)) {
                                this.dialogOpen = true;
                                this.bannerIndex = 18;
                                this.flags[10][1] = 1;
                                this.inventoryOpen = false;
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 0) {
                                        this.inventory[slot] = 18;
                                        return;
                                    }
                                }
                            }
                        } else if ((this.chapter == 3) || (this.chapter == 4)) {
                            if ((this.actionCode == 15) && (this.confirmPressed)) {
                                this.dialogOpen = true;
                                this.bannerIndex = 18;
                                this.inventoryOpen = false;
                                for (int slot = 0; slot < this.inventorySize; slot++) {
                                    if (this.inventory[slot] == 15) {
                                        this.inventory[slot] = 18;
                                        return;
                                    }
                                }
                            }
                            if ((this.actionCode == 26) && (this.flags[26][1] == 0) && (this.confirmPressed)) {
                                this.inventoryOpen = false;
                                showMessage(3, "打开");
                            }
                        } else if ((this.chapter == 5) || (this.chapter == 6)) {
                            if ((this.actionCode == 13) && (this.confirmPressed) && (this.flags[13][1] == 1)) {
                                this.flags[13][1] = 2;
                                this.dialogOpen = true;
                                this.bannerIndex = 29;
                                this.inventoryOpen = false;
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
                                    this.inventoryOpen = false;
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
                                    resetSelection();
                                    this.flags[33][1] = 1;
                                    this.inventoryOpen = false;
                                    loadDialog(59, true, 8, false);
                                    this.flags[10][1] = 1;
                                }
                            } else if ((this.area == 3) && (this.actionCode == 12) && (this.confirmPressed)) {
                                resetSelection();
                                this.inventoryOpen = false;
                                loadDialog(61, true, 8, false);
                            }
                        } else if (this.chapter == 8) {
                            if ((this.actionCode == 10) && (this.confirmPressed) && (this.flags[10][1] == 0)) {
                                resetSelection();
                                this.flags[10][1] = 1;
                                this.inventoryOpen = false;
                                loadDialog(76, true, 2, false);
                            }
                        } else if ((this.chapter == 10) && (this.actionCode == 22) && (this.confirmPressed)) {
                            resetSelection();
                            this.inventoryOpen = false;
                            loadDialog(83, true, 8, false);
                        }
                        // Left moves the cursor only onto a filled slot, and at the first visible
                        // slot scrolls back by one.
                        if ((keyCode == -3) || (keyCode == Canvas.KEY_NUM4)) {
                            if (this.inSubMenu) {
                                this.commandIndex = ((byte) (this.commandIndex - 1));
                                if (this.commandIndex < 0)
                                    this.commandIndex = 3;
                            } else if (this.invCursor > 0) {
                                if (this.inventory[this.invScroll + this.invCursor - 1] > 0)
                                    this.invCursor = ((byte) (this.invCursor - 1));
                            } else if (this.invScroll > 0) {
                                this.invScroll = ((byte) (this.invScroll - 1));
                            }
                        }
                        // Right likewise needs the next slot filled; at the last visible slot it
                        // scrolls while slot invScroll + 4 holds an item.
                        if ((keyCode == -4) || (keyCode == Canvas.KEY_NUM6)) {
                            if (this.inSubMenu) {
                                this.commandIndex = ((byte) (this.commandIndex + 1));
                                if (this.commandIndex > 3)
                                    this.commandIndex = 0;
                            } else if (this.invCursor < 3) {
                                if (this.inventory[this.invScroll + this.invCursor + 1] > 0)
                                    this.invCursor = ((byte) (this.invCursor + 1));
                            } else if ((this.invScroll < this.inventorySize - 4) && (this.inventory[this.invScroll + 4] > 0)) {
                                this.invScroll = ((byte) (this.invScroll + 1));
                            }
                        }
                        // Up clears both marks and leaves the command row.
                        if ((keyCode == -1) || (keyCode == Canvas.KEY_NUM2)) {
                            this.firstSlot = -1;
                            this.secondSlot = -1;
                            this.inSubMenu = false;
                            this.confirmPressed = false;
                        }
                        // Down moves focus to the command row. Left and right then cycle commandIndex
                        // through 0..3: use on tile, examine, combine, close.
                        if ((keyCode == -2) || (keyCode == Canvas.KEY_NUM8)) {
                            this.inSubMenu = true;
                        }
                        if ((keyCode != Canvas.KEY_NUM5) && (keyCode != -5))
                            break;
                        // 选中或取消选中物品
                        if ((!this.inSubMenu) && (this.inventory[this.invCursor + this.invScroll] > 0)) {
                            // Confirm on a filled slot toggles its mark: a marked slot is
                            // unmarked, otherwise the first free mark is used, and with both marks
                            // taken nothing changes.
                            if (this.invCursor == this.firstSlot - this.invScroll) {
                                this.firstSlot = -1;
                                break;
                            }
                            if (this.invCursor == this.secondSlot - this.invScroll) {
                                this.secondSlot = -1;
                                break;
                            }
                            if (this.firstSlot == -1) {
                                this.firstSlot = (byte) (this.invCursor + this.invScroll);
                                break;
                            }
                            if (this.secondSlot == -1) {
                                this.secondSlot = (byte) (this.invCursor + this.invScroll);
                            }
                            break;
                        }
                        // usedItem and actionCode are cleared before every command, so a stale value
                        // cannot satisfy a trigger.
                        this.usedItem = 0;
                        this.actionCode = 0;
                        if (this.commandIndex == 3) {
                            this.inventoryOpen = false;
                            break;
                        }
                        // Examine uses firstSlot when it is set and falls back to secondSlot.
                        if ((this.commandIndex == 1) && (this.firstSlot >= 0)) {
                            handleAction(this.inventory[this.firstSlot], 0, 0);
                            this.actionCode = this.inventory[this.firstSlot];
                            break;
                        }
                        if ((this.commandIndex == 1) && (this.secondSlot >= 0)) {
                            handleAction(this.inventory[this.secondSlot], 0, 0);
                            this.actionCode = this.inventory[this.secondSlot];
                            break;
                        }
                        // Use on tile prefers tile layer 3, then layer 2, and passes 0 when both
                        // are empty. usedItem keeps the used item id for later chapter triggers.
                        if ((this.commandIndex == 0) && (this.firstSlot >= 0)) {
                            if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3], this.inventory[this.firstSlot], 1);
                            } else if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2], this.inventory[this.firstSlot], 1);
                            } else {
                                handleAction(0, this.inventory[this.firstSlot], 1);
                            }
                            this.usedItem = this.inventory[this.firstSlot];
                            break;
                        }
                        if ((this.commandIndex == 0) && (this.secondSlot >= 0)) {
                            if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][3], this.inventory[this.secondSlot], 1);
                            } else if (this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2] > 0) {
                                handleAction(this.tileData[this.playerPos[1] / 16][this.playerPos[0] / 16][2], this.inventory[this.secondSlot], 1);
                            } else {
                                handleAction(0, this.inventory[this.secondSlot], 1);
                            }
                            this.usedItem = this.inventory[this.secondSlot];
                            break;
                        }
                        // Combine needs both marks; otherwise the press does nothing.
                        if ((this.commandIndex == 2) && (this.firstSlot >= 0) && (this.secondSlot >= 0)) {
                            handleAction(this.inventory[this.firstSlot], this.inventory[this.secondSlot], 2);
                        }
                        break;
                    }
                    // 过场动画
                    if (this.cutsceneActive) {
                        // Chapters 8 and 9 step a dialog script here; chapters 1, 3, 5 and 6 use
                        // the framed text view handled below.
                        if ((this.chapter != 1) && (this.chapter != 3) && (this.chapter != 5) && (this.chapter != 6)) {
                            if (this.chapter == 8) {
                                if (this.textEnd - this.textStart <= 16) {
                                    // Chapter 8 sequence: sequenceIndex steps by one per accepted press.
                                    // Reaching 72 starts fade 3, and 74 switches to scene 3 with
                                    // actionType 6. The style is 2 + 5 * (sequenceIndex % 2), so odd
                                    // sequenceIndex 73 gives 7 and even sequenceIndex gives 2.
                                    if (this.sequenceIndex == 72) {
                                        this.delay = 10;
                                        this.stageAction = 3;
                                        break;
                                    }
                                    if (this.sequenceIndex == 74) {
                                        this.scene = SCENE_CUTSCENE;
                                        this.actionType = 6;
                                        this.pendingSound = 1;
                                        this.actionTimer = 30;
                                        this.cutsceneActive = false;
                                        break;
                                    }
                                    this.sequenceIndex = ((byte) (this.sequenceIndex + 1));
                                    loadDialog(this.sequenceIndex, false, 2 + 5 * (this.sequenceIndex % 2), true);
                                    break;
                                }
                                this.textStart = ((byte) (this.textStart + 16));
                                break;
                            }
                            if (this.chapter == 9) {
                                // Chapter 9: closing dialog 80 loads 78, closing 78 fades to
                                // dialog 79, and closing 79 starts chapter 10.
                                if (this.textEnd - this.textStart <= 16) {
                                    if (this.eventId == 80) {
                                        loadDialog(78, false, 6, false);
                                        break;
                                    }
                                    if (this.eventId == 78) {
                                        this.delay = 10;
                                        this.stageAction = 4;
                                        break;
                                    }
                                    if (this.eventId == 79) {
                                        startChapter(10, true);
                                    }
                                    break;
                                }
                                this.textStart = ((byte) (this.textStart + 16));
                            }
                            break;
                        }
                        if ((this.textMode) && ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5))) {
                            // With no text buffer the sequence restarts from the chapter's first
                            // scene: chapter 1 at 11, 3 at 30, 5 at 48 and 6 at 52. Other chapters
                            // restart at the current sequenceIndex.
                            if (this.textBuffer == null) {
                                if (this.chapter == 1) {
                                    this.sequenceIndex = 11;
                                } else if (this.chapter == 3) {
                                    this.sequenceIndex = 30;
                                    this.choice = 5;
                                } else if (this.chapter == 5) {
                                    this.sequenceIndex = 48;
                                    this.choice = 6;
                                } else if (this.chapter == 6) {
                                    this.sequenceIndex = 52;
                                    this.choice = 6;
                                }
                                loadDialog(this.sequenceIndex, false, this.choice, this.dialogBold);
                                break;
                            }
                            // The framed view shows 12 characters per page, so the limit here is
                            // 12 instead of 16.
                            if (this.textEnd - this.textStart <= 12) {
                                this.sequenceIndex = ((byte) (this.sequenceIndex + 1));
                                // Each chapter ends at a fixed sequenceIndex value: chapter 1 at 16
                                // (moving to chapter 2), chapter 3 at 34 (fade 10), chapter 5 at
                                // 52 and chapter 6 at 56. Only chapter 5 moves up one chapter when
                                // its sequence ends.
                                if ((this.sequenceIndex == 16) && (this.chapter == 1)) {
                                    this.flags[17][1] = 0;
                                    this.tileData[1][4][3] = 0;
                                    this.cutsceneActive = false;
                                    this.textMode = false;
                                    this.chapter = 2;
                                    this.flags[11][1] = 1;
                                    loadDialog(17, true, 8, false);
                                    return;
                                }
                                if ((this.sequenceIndex == 34) && (this.chapter == 3)) {
                                    this.delay = 10;
                                    this.stageAction = 10;
                                    return;
                                }
                                if (((this.sequenceIndex == 52) && (this.chapter == 5)) || ((this.sequenceIndex == 56) && (this.chapter == 6))) {
                                    this.cutsceneActive = false;
                                    this.textMode = false;
                                    this.choice = 0;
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
                                // The speaker style alternates with the parity of sequenceIndex.
                                if (this.chapter == 1) {
                                    if (this.sequenceIndex % 2 == 1) {
                                        this.choice = 0;
                                    } else this.choice = 1;
                                } else if (this.chapter == 3) {
                                    if (this.sequenceIndex % 2 == 1) {
                                        this.choice = 7;
                                    } else this.choice = 5;
                                } else if ((this.chapter == 5) || (this.chapter == 6)) {
                                    if (this.sequenceIndex % 2 == 0) {
                                        this.choice = 6;
                                    } else this.choice = 7;
                                }
                                loadDialog(this.sequenceIndex, false, this.choice, this.dialogBold);
                                break;
                            }
                            // More remains, so the press only shows the next 12 characters.
                            this.textStart = ((byte) (this.textStart + 12));
                        }
                    }
                }
                break;
            // The right soft key returns to returnState. Up and down move helpPage within
            // 0..lastHelpPage.
            case SCENE_HELP:
                if (keyCode == -7) {
                    this.scene = this.returnState;
                } else if (keyCode == -1) {
                    if (this.helpPage > 0) {
                        this.helpPage -= 1;
                    }
                } else if ((keyCode == -2) &&
                        (this.helpPage < this.lastHelpPage))
                    this.helpPage += 1;
                break;
            case SCENE_DIALOG:
                // The left soft key returns to the title.
                if (keyCode == -6) {
                    this.scene = SCENE_TITLE;
                }

                break;
            case SCENE_ENDING:
                // The left soft key returns to the title and stops sound.
                if (keyCode == -6) {
                    this.scene = SCENE_TITLE;
                    stopSounds();
                }

                break;
            // In-game menu with five fixed entries that wrap 0..4. The right soft key resumes scene
            // 10, and any activation resets the highlight to 0.
            case SCENE_GAME_MENU:
                if (keyCode == -7) {
                    this.menuIndex = 0;
                    this.scene = SCENE_PLAY;
                } else if ((keyCode != -6) && (keyCode != -5)) {
                    if (keyCode == -2) {
                        this.menuIndex += 1;
                        if (this.menuIndex > 4)
                            this.menuIndex = 0;
                    } else if (keyCode == -1) {
                        this.menuIndex -= 1;
                        if (this.menuIndex < 0)
                            this.menuIndex = 4;
                    }

                } else {
                    switch (this.menuIndex) {
                        case 0:
                            this.scene = SCENE_PLAY;
                            break;

                        case 1:
                            // Saves the chapter, object states, inventory and area.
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

                        case 4:
                            // Returns to the title with sound stopped; game state stays in memory.
                            this.scene = SCENE_TITLE;
                            stopSounds();
                            break;

                        default:
                            break;
                    }

                    this.menuIndex = 0;
                }
                break;
            case SCENE_PAUSE:
                // Only the right soft key leaves the pause screen.
                if (keyCode == -7) {
                    this.scene = this.pendingScene;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Box test with inclusive edges, so boxes that only touch count as overlapping. For
     * (0,0,10,10) and (10,0,5,5), 0 + 10 is not below 10, so the result is true.
     */
    private boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return !(ax > bx + bw || ax + aw < bx || ay > by + bh || ay + ah < by);
    }

    /**
     * Each call is one step. Frame 0 first resets a negative crossIdx to 5. Frames then last 5
     * steps each, except frame 7, which frame 6 starts at 10. When frame 8 runs out, intro slots 0
     * to 6 are dropped, scene becomes loading and images is replaced by a new empty array.
     */
    private void advanceLoad() {
        switch (loadAnimFrame) {
            case 0:
                if (--crossIdx < 0) { crossIdx = 5; break; }
                if (crossIdx == 0) {
                    crossIdx = 5;
                    loadAnimFrame++;
                }
                break;
            case 6:
                if (--crossIdx == 0) {
                    crossIdx = 10;
                    loadAnimFrame++;
                }
                break;
            default:
                if (--crossIdx == 0) {
                    if (loadAnimFrame == 8) {
                        for (int j = 0; j < 7; j++) introImages[j] = null;
                        System.gc();
                        scene = SCENE_LOADING;
                        images = new Image[imageCount];
                        break;
                    }
                    crossIdx = 5;
                    loadAnimFrame++;
                }
                break;
        }
    }

    /**
     * Called once per frame in scene 1. Slots 0 to 32 load from /<n>.png one per frame; the next
     * frame drops the intro images, moves to the splash and loads 33, 34 and 35 together.
     */
    private void loadImages() {
        if (loadBarCursor > 32) {
            loadBarCursor = 0;
            introImages = null;
            System.gc();
            scene = SCENE_SPLASH;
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

    /**
     * Draws the loading screen. For the first ten images it shows a gradient, the /t2 panel with a
     * moving highlight and a star field; after that a caption. The bar below adds one segment for
     * each image.
     */
    private void paintLoad(Graphics g) {
        /* background */
        g.setColor(0x0000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (loadBarCursor < 10) {
            /* colour gradient, two lines per step */
            for (int i = 0; i < centerY; i++) {
                // Step i draws two lines in colour (i, i, min(255, 5i)), going down from centerY.
                g.setColor(i, i, Math.min(255, i * 5));
                g.drawLine(0, i * 2 + centerY, canvasWidth, i * 2 + centerY);
                g.drawLine(0, i * 2 + centerY + 1, canvasWidth, i * 2 + centerY + 1);
            }
            // Inside a clip one half tall, the upper half of /t2.png is drawn, then the highlight
            // lines, then the lower half shifted up over them, so the lower half covers the
            // highlight where it is opaque.
            g.setClip(panelX, panelY, panelW, panelH);
            g.drawImage(introImages[1], panelX, panelY, 0);
            for (int i = 0; i < 2; i++) {
                g.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
                g.drawLine(shineX + i + panelX, panelY, shineX + i + panelX, panelY + panelH - 2 - 3);
                g.drawLine(shineX - i + panelX, panelY, shineX - i + panelX, panelY + panelH - 2 - 3);
            }
            g.drawImage(introImages[1], panelX, panelY - panelH, 0);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // The highlight moves 7 px a frame and wraps at panelW - 4. With a 100 px panel that
            // is 0, 7, ..., 91, then 2.
            shineX = (shineX + 7) % shadowStep;
            /* stars */
            g.setColor(255, 255, 255);
            for (int i = 0; i < 16; i++) {
                drawStar(g, starX[i], starY[i], 1);
            }
            // One random star each frame is drawn larger, which makes the field twinkle.
            int star = randomBelow(16);
            drawStar(g, starX[star], starY[star], 2);

        } else {
            /* loading text */
            final int outlineCol = 0xF209FF;
            final int fillCol = 0xFFFFFF;
            drawOutlinedText(g, "载入中", canvasWidth / 2, canvasHeight - 50, outlineCol, fillCol, Graphics.HCENTER | Graphics.TOP);

        }

        /* progress bar outer frame */
        final int barColor = 0xE4DC04;
        g.setColor(barColor);
        // The frame is 101 px wide, centred, and sits loadBarOffset pixels above the bottom.
        g.drawRoundRect((canvasWidth - 101) / 2, canvasHeight - loadBarOffset, 101, 6, 2, 2);

        /* progress bar inner */
        for (int i = 0; i < loadBarCursor; i++) {
            // Segment colours shift with i: red falls by 7 and green and blue rise by 3, so
            // segment 32 is (26, 246, 96).
            int red = 250 - i * 7;
            int blue = i * 3;
            int green = 150 + i * 3;
            g.setColor(red, green, blue);
            g.fillRect((canvasWidth - 101) / 2 + 3 * i + 2, canvasHeight - loadBarOffset + 2, 2, 3);
        }
    }

    /**
     * Clears the sign bit with a shift pair and takes the remainder, giving 0 to bound - 1 for a
     * positive bound. For example, -7 becomes 2147483641, which is 1 modulo 3. A bound of 0 throws
     * ArithmeticException.
     */
    private int randomBelow(int bound) {
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * Size 1 plots one pixel; size 2 draws a 5 px cross plus a 3 by 3 outline round the centre;
     * any other size draws nothing.
     */
    private void drawStar(Graphics g, int x, int y, int size) {
        if (size == 1) {
            g.drawLine(x, y, x, y);
        } else if (size == 2) {
            g.drawLine(x - size, y, x + size, y);
            g.drawLine(x, y - size, x, y + size);
            g.drawRect(x - 1, y - 1, size, size);
        }
    }


    /**
     * Loads /<index>.png; on any failure it prints the index and returns null, leaving that slot
     * empty.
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
     * Draws the text eight times offset by one pixel in every direction in the outline colour,
     * then once in the fill colour on top.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws one cell of a sheet with tilesInRow columns and tilesInCol rows: the clip is set to
     * the cell at (x, y) and the whole sheet is shifted so that cell lands there. Serial 10 on an
     * 8 by 4 sheet of 128 by 64 px is row 1, column 2, drawn at (x - 32, y - 16). Serial -1 shifts
     * the sheet outside the clip, so nothing shows. The clip is left set, so callers reset it
     * before plain drawing.
     */
    private void drawTile(Graphics g, int image, int x, int y, int tilesInRow, int tilesInCol, int serial){
        if (serial >= tilesInRow * tilesInCol){
            return;
        }

        int row = (serial / tilesInRow);
        int col = serial % tilesInRow;
        int tileSizeW = images[image].getWidth() / tilesInRow;
        int tileSizeH = images[image].getHeight() / tilesInCol;
        g.setClip(x, y, tileSizeW, tileSizeH);
        g.drawImage(images[image], x - tileSizeW * col, y - (tileSizeH) * row, 0);
    }

    /**
     * Same cell lookup as drawTile, drawn mirrored with FLIP_HORIZONTAL, so the column is counted
     * from the right: the x shift is tileSizeW * (col + 1 - tilesInRow). Column 0 of a 3-column
     * sheet shifts by -2 cells.
     */
    private void drawTileDirect(Graphics g, int image, int x, int y, int tilesInRow, int tilesInCol, int serial){
        int tileSizeW = images[image].getWidth() / tilesInRow;
        int tileSizeH = images[image].getHeight() / tilesInCol;
        if (serial > tilesInRow * tilesInCol){
            return;
        }
        g.setClip(x, y, tileSizeW, tileSizeH);
        DirectUtils.getDirectGraphics(g).drawImage(images[image], x + tileSizeW * (serial % tilesInRow + 1 - tilesInRow), y - tileSizeH * (serial / tilesInRow), 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Reads the current area's room from /map.bin into tileData, patches it for story progress,
     * redraws floor and walls into backBuffer and puts the player at (64, 64). Bytes are stored
     * layer by layer, then row by row, then by column.
     */
    private void loadMap() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map.bin"));
        // Each area is 4 layers of 10 by 9 cells, 360 bytes, so area 3 starts at byte 1080.
        in.skip(area * 10 * 9 * 4);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 9; k++) {
                    tileData[j][k][i] = in.readByte();
                }
            }
        }
        in.close();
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
            // In area 1 key counts items 24 and 23 held. With object 20 at 1 and hasKey false,
            // cell (3,2) gets id 24 if neither is held and 23 if one is.
            if (area == 1){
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
                // Object 3 at 1 rewrites the floor and layer 2 of column 8, rows 2 to 4, the same
                // change triggerEvent case 10 makes when the push happens.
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
                // Once object 10 is at 1, row 5 of flags gets fixed values and cell (7,2) gets
                // object 80 with id 5, the same as combining items 10 and 8.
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
            // Cell (8,2) gets id 17 only if item 17 is not held and object 3 is past 0; the test
            // runs on the last slot, after no 17 was found.
            for (int i = 0; i < inventorySize; i++){
                if (inventory[i] == 17){
                    break;
                }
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

        // backBuffer is redrawn from scratch: a black fill, then each cell's floor layer minus one
        // as the sheet frame, then the walls for the area.
        Graphics g = backBuffer.getGraphics();
        g.setColor(0x0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int image = 0;
        int tilesInRow = 0;
        int tilesInCol = 0;
        // tilesInRow and tilesInCol are the column and row counts of the chosen tile sheet.
        if (area == 0 || area == 1 || area == 4 || area == 5 || area == 6) {
            image = 4;
            tilesInRow = 8;
            tilesInCol = 5;
        } else if (area == 2) {
            image = 15;
            tilesInRow = 7;
            tilesInCol = 2;
        } else if (area == 3) {
            image = 9;
            tilesInRow = 8;
            tilesInCol = 2;
        }else if (area == 7){
            image = 18;
            tilesInRow = 7;
            tilesInCol = 1;
        }

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++) {
                // Floor value 0 becomes frame -1, which draws nothing.
                drawTile(g, image, j * 16 + 16 * 1, i * 16 + 16, tilesInRow, tilesInCol, tileData[i][j][0] - 1);
            }
        }
        // Rooms 0, 1, 4 and 6 share one wall layout: a top row from sheet 29, side columns and
        // corner pieces.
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
            drawTile(g, image, canvasWidth - 16, 16, tilesInRow, tilesInCol, 12);
            drawTile(g, image, canvasWidth - 16, 32, tilesInRow, tilesInCol, 11);
            drawTile(g, image, canvasWidth - 16, 48, tilesInRow, tilesInCol, 9);
            drawTile(g, 35, 0, 16, 4, 1, 0);
            drawTile(g, 35, 0, 32, 4, 1, 1);
            drawTile(g, 35, 0, 48, 4, 1, 3);
            for (int i = 0; i < 7; i++) {
                drawTile(g, image, canvasWidth - 16, i * 16 + 64, tilesInRow, tilesInCol, 10);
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
                drawTile(g, image, 0, 16 + i * 16, tilesInRow, tilesInCol, 13);
            }

            for (int i = 0; i < 6; i++) {
                drawTile(g, image, canvasWidth - 16, 80 + i * 16, tilesInRow, tilesInCol, 13);
            }
            drawTile(g, 29, 0, 16, 4, 4, 10);
            drawTile(g, 29, 0, 32, 4, 4, 14);
            drawTile(g, 29, 0, 48, 4, 4, 11);
            drawTile(g, 29, 0, 64, 4, 4, 11);
            drawTile(g, image, canvasWidth - 16, 16, tilesInRow, tilesInCol, 1);
            drawTile(g, image, canvasWidth - 16, 32, tilesInRow, tilesInCol, 3);
            drawTile(g, image, canvasWidth - 16, 48, tilesInRow, tilesInCol, 0);
            drawTile(g, image, canvasWidth - 16, 64, tilesInRow, tilesInCol, 0);

            for (int i = 0; i < 6; i++){
                drawTile(g, 29, i * 32, 16 *10, 4, 4, 15);
                drawTile(g, 29, i * 32 + 16, 16 *10, 4, 4, 8);
            }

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
        // Every room load puts the player at (64, 64), whichever way the room was entered.
        playerPos[0] = 64;
        playerPos[1] = 64;
        // choice is kept in chapters 1, 2, 3, 4 and 7 and reset to 0 in every other chapter.
        if (!(chapter == 7) && !(chapter == 1) && !(chapter == 2) && !(chapter == 3) && !(chapter == 4)){
            choice = 0;
        }
        if (chapter == 1 || chapter == 2){
            tileData[2][5][3] = 0;
            tileData[3][5][3] = 0;
        }
        // In chapter 7 area 3, item 6 or 8 in the first slot sets object 4 to 1.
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
        // Sets scene to 10, then puts phase back to 11.
        setScene(SCENE_PLAY);
        phase = PHASE_LOAD_MAP;
    }

    /**
     * Shows a hint: keys go to the hint handler and the frame loop freezes until hintMode returns
     * to 0. The left option starts selected, and state 2 also restarts holdFrames.
     */
    private void setHint(int mode, int state) {
        hintLeftSelected = true;
        hintMode = (byte)mode;
        hintState = (byte)state;
        selectedIndex = 0;
        if (state == 2){
            holdFrames = 0;
        }
    }


    /**
     * Draws a small red triangle at (x, y): dir 0 points up, 1 down and 2 right; other values draw
     * nothing. The clip is reset first.
     */
    private void drawArrow(Graphics g, int x, int y, int dir) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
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


    /**
     * Only assigns scene; nothing else is reset.
     */
    private void setScene(byte newScene) {
        scene = newScene;
    }
    /**
     * Like drawArrow with a colour argument, for up (0) and down (1) only.
     */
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

	/**
	 * Reads record 1 of the store. With no store or record it starts a new game like the title
	 * menu, with object page 0 loaded. Otherwise it starts the saved chapter without its opening
	 * text and then restores states, inventory and area. The byte layout matches saveState.
	 */
	private void loadState(){
		int canReadRecord = 1;
		// Sized like a saved record; getRecord replaces it with the stored bytes.
		byte saveData[] = new byte[2+objectCount+inventorySize];
		try {
			recordStore=RecordStore.openRecordStore("shenfa_netkill", false);
			saveData = recordStore.getRecord(1);
		} catch(Exception e) {
			// Any failure, including a missing store or record, counts as no save.
			canReadRecord = 0;
		}  finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch(RecordStoreException e) {
			}
			recordStore = null;
			if(canReadRecord==0){
				//没有读取到存档
				chapter = 0;
				actionType = 0;
				for (byte b=0;b<inventorySize;b++){
					inventory[b]=0;
				}
				loadObjects(0);
				scene=SCENE_CUTSCENE;
				tick=0;
				actionTimer=0;
				loadDialog(0, false, choice, dialogBold);
				pendingSound=0;
			}else{
				chapter = saveData[0];
				// Item flags, inventory and area are written after startChapter returns, so the
				// saved values take precedence over anything it sets.
				startChapter(chapter, false);
				for (byte b=0;b<objectCount;b++){
					// Only column 1 of each row is restored; the other columns come from the
					// object page startChapter loaded.
					flags[b][1]=saveData[1+b];
				}
				for (byte b=0;b<inventorySize;b++){
					inventory[b]=saveData[1+b+objectCount];
				}
				// Area is restored after startChapter set the chapter default; the map reloads on
				// the next paint because startChapter set phase to load.
				area = saveData[1+objectCount+inventorySize];
			}
		}
	}//读取存档和加载新游戏

    /**
     * Writes the chapter, column 1 of every flags row, the inventory and the area into one record
     * of 2 + objectCount + inventorySize bytes. It adds the record when the store is empty and
     * replaces record 1 otherwise.
     */
    private final void saveState()
    {
    	try {
      	    byte data[] = new byte[2+objectCount+inventorySize];
        	data[0] = chapter;
            for (int i = 0; i < objectCount; i++) {
                // The cast keeps the low 8 bits, so only states from -128 to 127 are stored
                // exactly.
                data[1+i] = (byte)flags[i][1];
            }
   			for (int i=0;i<inventorySize;i++) {
   				data[1+objectCount+i] = inventory[i];
   			}
        	data[1+objectCount+inventorySize] = area;

        	recordStore = RecordStore.openRecordStore("shenfa_netkill", true);
  		 	// The first record added to a new store gets id 1, which setRecord and loadState use.
  		 	if (recordStore.getNumRecords() == 0) {
  		 		recordStore.addRecord(data, 0, 2+objectCount+inventorySize);
  		 	} else {
  		 		recordStore.setRecord(1, data, 0, 2+objectCount+inventorySize);
  		 	}

        } catch(RecordStoreException e) {
        	//保存失败时不做处理
        } finally{
        	try {
        		if (recordStore != null) recordStore.closeRecordStore();
        	} catch(RecordStoreException e) {
        	}
        	recordStore = null;
    	}
    }

    //播放声音
    private void playSound(int sound)
    {
        // Does nothing when sound is off or the tone is already playing; otherwise it sets the
        // gain and plays the tone once. The index must be valid for the array loadMusic built.
        if(!musicOn)
            return;
        if(sounds[sound].getState() == Sound.SOUND_PLAYING)
            return;
        sounds[sound].setGain(180);
        sounds[sound].play(1);
    }

    private void stopSounds(){
    	// Stops tones 0 and 1 only.
    	sounds[0].stop();
    	sounds[1].stop();
    }

    protected final void hideNotify()
    {
        // The guard keeps a second hide from overwriting the remembered scene with SCENE_PAUSE
        // itself.
        if(scene != SCENE_PAUSE)
        {
            // The current scene is kept so the right soft key on the pause screen can return to
            // it.
            pendingScene = scene;
            scene=SCENE_PAUSE;
            stopSounds();
	    }
    }

    /**
     * Does nothing, so returning to the canvas keeps the pause screen until the right soft key.
     */
    protected final void showNotify()
    {
    }

    //对话文字分页，返回总字符数除以每页行数
    public int paginate(int pageWidth, int pageHeight) {
		// Requires pageHeight >= fontHeight+2, or linesPerPage is 0 and the final division fails.
		// Example: pageWidth=120 with 12 px glyphs gives 10 characters a line; pageHeight=120 with fontHeight
		// 13 gives 8 lines a page.
		int offset = 0,//取得第几字符
			pageCount = 0,//页数
			lineLen = 0,//得到一行某段字符用于分析处理
			charsPerLine = pageWidth / cjkCharWidth,//得到某行能显示的字符数
			linesPerPage = pageHeight / (fontHeight+2);//某页最多可以显示多少行

			// runStart is reset for each line before use, so its start value does not matter.
			int punct=0,ch=0,runStart=32;

			int lines=0;
	for (; offset < helpText.length();) {

		// Each line starts full. Unless it is near the end of the text, a punctuation mark right
		// after it is pulled onto the line through punct. With 10 characters per line and a comma
		// at offset 10, the first line takes 11.
		lineLen = charsPerLine;

		punct=0;
		if (offset + 1 + lineLen <helpText.length()) {
			//标点符号，判断
			ch = helpText.charAt(offset+lineLen);
			if (ch == 0x2c
					|| ch == 0xff0c
					|| ch == 0x3002//句号
					|| ch == 0x21
					|| ch == 0xff01//感叹号
					|| ch == 0x2026
					|| ch == 0x2d
					|| ch == 0xff0d
					){
				punct = 1;
	        }
		}else{
			lineLen = helpText.length() - offset;
		}

		runStart=0;
		//如果有'&',以'&'为界限换行
		for(int runLen=1;(runStart + runLen)<=(lineLen+punct);runLen++){
			// An '&' ends the line early and is counted in lineLen, so it is consumed rather than shown.
			if(helpText.charAt(offset+runLen+runStart-1)==38){
				lineLen=runStart+runLen;
				break;
			}
		}

		// A page starts every linesPerPage lines. Its first character offset is stored for
		// drawTextPage.
		if (lines >= linesPerPage * pageCount) {
			lineStarts[pageCount] = (short)offset;
			pageCount++;
		}

		offset+=lineLen+punct;

		lines++;
	}

	lastHelpPage = (byte)(pageCount - 1);

	// offset is the total characters consumed, so the result is that count divided by lines per page,
	// not a page count.
	return offset / linesPerPage;
	}

    /**
     * Draws page curPage of helpText in the frame, starting at the offset paginate stored in
     * lineStarts. It repeats paginate's line breaking with the font of g, then draws the label and
     * up or down arrows when more pages exist.
     */
    public void drawTextPage(Graphics g, int x, int y, int width, int height, int curPage) {//curPage表示第几页,width,height表示长宽边框
		// curPage must be below 10 and must be a page paginate filled.
		int dialogOffset = lineStarts[curPage];
		int line = 0;//当前行
		int glyphWidth = g.getFont().charWidth('是');
		int glyphHeight = g.getFont().getHeight();
		int charsPerLine = width / glyphWidth;//求一行能显示的字符数
		int linesPerPage = height / (glyphHeight+2);//求此对话框能显示多少行

		int lineLen = 0, punct = 0;
		char ch;

		g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);

      	g.setColor(0xffffff);
      	g.drawRect(28, 60, 120, 120);

		// This font matches the one paint set, so the widths paginate measured still hold.
		g.setFont(Font.getFont(Font.FACE_SYSTEM,
				   Font.STYLE_PLAIN,
				   Font.SIZE_SMALL));
	    g.drawString(label, canvasWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);

		//文字
		try{
		for (; dialogOffset < helpText.length()&&line<linesPerPage; dialogOffset+=lineLen+punct, line++) {

			punct=0;
			lineLen = charsPerLine;

			// The same punctuation rule as in paginate, so lines break where paginate counted
			// them.
			if (dialogOffset + 1 + lineLen <helpText.length()) {
				//标点符号，判断
				ch = helpText.charAt(dialogOffset+lineLen);
				if (ch == 0x2c
						|| ch == 0xff0c
						|| ch == 0x3002//句号
						|| ch == 0x21
						|| ch == 0xff01//感叹号
						|| ch == 0x2026
						|| ch == 0x2d
						|| ch == 0xff0d
						){
					punct = 1;
		        }
			}else{
				lineLen = helpText.length() - dialogOffset;
			}

			int runStart=0;
			int runLen=1;
			//如果有'&',以'&'为界限换行；小于176的字符逐段单独绘制
			while((runStart + runLen)<=(lineLen+punct)){
				ch=helpText.charAt(dialogOffset+runLen+runStart-1);
				if(ch=='&'){
					lineLen=runStart+runLen;
					break;
				}
				if(ch<176){
					g.drawSubstring(helpText, dialogOffset+runStart, runLen,
							x + runStart*glyphWidth,
							y + line * (glyphHeight+2),
							Graphics.LEFT | Graphics.TOP);

					runStart+=runLen;
					runLen=1;
					continue;
				}
				runLen++;
			}

			//绘制本行剩下的文字
			if((runStart!=0||runLen!=1) && runStart!=lineLen+punct){
				g.drawSubstring(helpText, dialogOffset+runStart, runLen-1,
						x + runStart*glyphWidth,
						y + line * (glyphHeight+2),
						Graphics.LEFT | Graphics.TOP);
			}
			}
		}catch(Exception ex){
		}

		//显示指示箭头
		if(curPage<lastHelpPage){
            // The down arrow shows on every page before the last, the up arrow on every page after
            // the first.
            drawSmallArrow(g, canvasWidth - 9, canvasHeight - 7, 1, 0xffff0000);//下
        }

		if(curPage!=0){
            drawSmallArrow(g, canvasWidth - 9, 16, 0, 0xffff0000);//上
        }

	}

    /**
     * Draws the yes/no box: the question is a fixed prefix plus message, and the marker sits 27 px
     * further right for dialogChoice 1.
     */
    private void drawYesNoDialog(Graphics g)//yes or no
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRoundRect(39, 70, 98, 47, 8, 8);
        g.setColor(0xffccff);
        g.drawRoundRect(40, 71, 95, 44, 8, 8);
        g.drawString("\u662F    \u5426", 49, 98, 0);//是 否
        g.setColor(0xffffff);
        g.drawString("\u662F\u5426" + message, 49, 78, 0);

        DirectUtils.getDirectGraphics(g).fillTriangle(
        		47 + dialogChoice * 27, 105,
        		43 + dialogChoice * 27, 101,
        		43 + dialogChoice * 27, 109,
        		0xffff0000
        		);
    }

    /**
     * Draws the three-command box opened by confirm on an active cell.
     */
    private void drawActionMenu(Graphics g)//命令箭头
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        g.setColor(0);
        g.fillRoundRect(36, 75, 103, 36, 8, 8);
        g.setColor(0xffccff);
        g.drawRoundRect(37, 76, 100, 33, 8, 8);
        g.drawString("调查  道具  取消", 46, 87, 0);

        // actionMenuIndex runs 0..2 over the three commands, 31 px apart.
        DirectUtils.getDirectGraphics(g).fillTriangle(44 + actionMenuIndex * 31, 94, 40 + actionMenuIndex * 31, 90, 40 + actionMenuIndex * 31, 98, 0xffff0000);//命令光标
    }

    /**
     * Draws a text box for drawIntro, higher on screen than drawCommandBox, with up to two
     * 8-character lines from textStart and a speaker icon from sheet 3. The colours depend on
     * dialogBold and whether choice is above 0.
     */
    private void drawInputBox(Graphics g)//输入界面
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        if(!dialogBold && choice != 0)
            g.setColor(0x2c3192);
        else
            g.setColor(0);

        g.fillRoundRect(17, 132, 125, 35, 8, 8);

        if(dialogBold && choice > 0)
            g.setColor(0x88f44e);
        else
        if(!dialogBold && choice > 0)
            g.setColor(0x00ffff);
        else
            g.setColor(0xffffff);

        //边框
        g.drawRoundRect(18, 133, 122, 32, 8, 8);

        if(choice >= 0)
        {
        	DirectGraphics dg=DirectUtils.getDirectGraphics(g);
            if(dialogBold && choice > 0)
            	dg.fillTriangle(56, 125, 65, 133, 74, 133, 0xff88f44e);
            else
            if(!dialogBold && choice > 0)
            	dg.fillTriangle(56, 125, 65, 133, 74, 133, 0xff00ffff);

            //文字颜色
            if(dialogBold && choice > 0)
                g.setColor(0x88f44e);
            else
            if(!dialogBold && choice > 0)
                g.setColor(0xcccccc);
            else
                g.setColor(0xffffff);

            //每行最多8个字，最多显示2行
            if(textEnd - textStart > 16)
            {
                g.drawString(textBuffer.toString().substring(textStart, textStart + 8), 31, 136, 0);
                g.drawString(textBuffer.toString().substring(textStart + 8, textStart + 16), 31, 151, 0);
            } else
            if(textEnd - textStart > 8)
            {
                g.drawString(textBuffer.toString().substring(textStart, textStart + 8), 31, 136, 0);
                g.drawString(textBuffer.toString().substring(textStart + 8, textEnd), 31, 151, 0);
            } else
            {
                g.drawString(textBuffer.toString().substring(textStart, textEnd), 31, 136, 0);
            }

            // A choice below 2 gives a negative serial, which shows no icon.
            drawTile(g, 3, 18, 103, 8, 1, choice - 2);
        }
    }

    /**
     * Draws the bottom text box for waiting text and cutscenes: colours from dialogBold and
     * choice, a pointer at left or right by chapter and choice, up to two 8-character lines, and a
     * face icon on the pointer's side.
     */
    private void drawCommandBox(Graphics g)//命令框
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        if (!dialogBold && choice != 0)
            g.setColor(0x2c3192);
        else
            g.setColor(0);
        g.fillRoundRect(25, 141, 125, 35, 8, 8);

        if(dialogBold && choice > 0)
            g.setColor(0x88f44e);
        else if (!dialogBold && choice > 0)
            g.setColor(0x00ffff);
        else
            g.setColor(0xffffff);

        //边框
        g.drawRoundRect(26, 142, 122, 32, 8, 8);

        if(choice >= 0)
        {
        	DirectGraphics dg=DirectUtils.getDirectGraphics(g);
            //这些章节和选项的对话框箭头画在左边，其余画在右边
            if(chapter==0 && choice == 1
            		|| chapter==1 && choice==8
            		|| (chapter == 1 || chapter == 2 || chapter == 7
                    || chapter == 10 || chapter == 11 || chapter == 9) && choice == 8
                    || (chapter == 3 || chapter == 4) && choice == 5
                    || (chapter == 5 || chapter == 6) && choice == 6
                    || chapter == 8 && (choice == 2 && flags[6][1] > 0
                    || flags[6][1] == 0 && choice == 4)
            		){
                if(dialogBold && choice > 0)
                	dg.fillTriangle(33, 190, 40, 176, 60, 176, 0xff88f44e);
                else if(!dialogBold && choice > 0)
                	dg.fillTriangle(33, 190, 40, 176, 60, 176, 0xff00ffff);
            }
            else
            if(dialogBold && choice > 0)
            	dg.fillTriangle(
            			canvasWidth - 33, 190,
            			canvasWidth - 40, 176,
            			canvasWidth - 60, 176,
            			0xff88f44e
            			);
            else if (!dialogBold && choice > 0)
            	dg.fillTriangle(
            			canvasWidth - 33, 190,
            			canvasWidth - 40, 176,
            			canvasWidth - 60, 176,
    					0xff00ffff
            			);

            //文字颜色
            if(dialogBold && choice > 0)
                g.setColor(0x88f44e);
            else
            	if (!dialogBold && choice > 0)
                    g.setColor(0xcccccc);
                else
                    g.setColor(0xffffff);

            //每行最多8个字，最多显示2行
            if(textEnd - textStart > 16)
            {
                g.drawString(textBuffer.toString().substring(textStart, textStart + 8), 39, 145, 0);
                g.drawString(textBuffer.toString().substring(textStart + 8, textStart + 16), 39, 160, 0);
            } else
            if(textEnd - textStart > 8)
            {
                g.drawString(textBuffer.toString().substring(textStart, textStart + 8), 39, 145, 0);
                g.drawString(textBuffer.toString().substring(textStart + 8, textEnd), 39, 160, 0);
            } else
            {
                g.drawString(textBuffer.toString().substring(textStart, textEnd), 39, 145, 0);
            }
            //如果选项为1
            if(choice == 1 )
            {
                if(chapter != 0)
                    g.drawImage(images[21], canvasWidth - 24, 182, 0);
            }
            else
            //如果选项大于1且箭头不在左边
            if(choice > 1
                    && (chapter != 0 || choice != 1)
                    && (chapter != 1 || choice != 8)
                    && (chapter != 1 && chapter != 2 && chapter != 7
                        && chapter != 10 && chapter != 11 || choice != 8)
                    && (chapter != 3 && chapter != 4 || choice != 5)
                    && (chapter != 5 && chapter != 6 || choice != 6)
                    && (chapter != 8
                        || (choice != 2 || flags[6][1] <= 0)
                        && (choice != 4 || flags[6][1] != 0)))
            {
	            // Chapter 9 with choice 8 puts frame 6 at the far left instead.
	            if(chapter == 9 && choice == 8)
	                drawTile(g, 3, 1, 176, 8, 1, 6);
	            else
	                drawTile(g, 3, canvasWidth - 33, 176, 8, 1, choice - 2);
            }
        }

    }

    /**
     * Draws the inventory: four visible slots from invScroll, marks for the cursor and both
     * selections, the four command buttons, scroll arrows, item icons from flags column 2, and
     * either the item label or, after an examine, the description.
     */
    private void drawInventory(Graphics g)//道具界面
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x191b4e);
        g.fillRect(0, 0, canvasWidth, canvasHeight - 32);//背景填充
        g.setColor(0x5480c7);
        g.fillRoundRect(10, 30, 156, 136, 10, 10);//底下矩形
        //道具格
        for(int i = 0; i < 4; i++)
            g.fillRoundRect(20 + 35 * i, 10, 30, 30, 8, 8);
        //当前光标所在格
        if(!inSubMenu)
        {
            g.setColor(0x50dd55);
            g.fillRoundRect(20 + 35 * invCursor, 10, 30, 30, 8, 8);
        }

        //已选中的道具格
        if(firstSlot >= 0 && firstSlot - invScroll >= 0 && firstSlot - invScroll < 4)
        {
            g.setColor(0xddb833);
            g.fillRoundRect(20 + 35 * (firstSlot - invScroll), 10, 30, 30, 8, 8);
        }
        if(secondSlot >= 0 && secondSlot - invScroll >= 0 && secondSlot - invScroll < 4)
        {
            g.setColor(0xddb833);
            g.fillRoundRect(20 + 35 * (secondSlot - invScroll), 10, 30, 30, 8, 8);
        }

        //命令按钮背景色
        g.setColor(0x335a98);
        for(int j = 0; j < 4; j++)
            g.fillRoundRect(20 + 35 * j, 140, 30, 20, 6, 6);

        if(inSubMenu)
        {
            g.setColor(0x34b753);
            g.fillRoundRect(20 + 35 * commandIndex, 140, 30, 20, 6, 6);//给选择了的命令上色
        }

        g.setColor(0);
        g.fillRect(20, 40, 136, 90);
        g.setColor(0xffffff);
        //命令名称
        g.drawString("\u4F7F\u7528", 23, 143, 0);	//使用
        g.drawString("\u8C03\u67E5", 58, 143, 0);	//调查
        g.drawString("\u7EC4\u5408", 93, 143, 0);	//组合
        g.drawString("\u53D6\u6D88", 128, 143, 0);	//取消

        //左箭头
        if(invScroll > 0)
            drawTile(g, 0, 3 + tick / 5 % 2, 14, 4, 1, 2);

        //右箭头
        if(inventory[invScroll + 4] > 0)
            drawTile(g, 0, canvasWidth - 18 - tick / 5 % 2, 14, 4, 1, 3);
        //显示道具图标
        for(int k = 0; k < 4; k++)
            if(inventory[(invScroll + k) % inventorySize] != 0)
            {
                // Icon values 0 to 29, 30 to 60 and 61 to 65 map to sheets 5, 7 and 20, the same
                // ranges room objects use.
                if(flags[inventory[(invScroll + k) % inventorySize]][2] >= 0
                		&& flags[inventory[(invScroll + k) % inventorySize]][2] < 30)
                    drawTile(g, 5, 26 + 35 * k, 14,
                    		8, 4, flags[inventory[(invScroll + k) % inventorySize]][2]);
                else
                if(flags[inventory[(invScroll + k) % inventorySize]][2] > 29
                		&& flags[inventory[(invScroll + k) % inventorySize]][2] < 61)
                    drawTile(g, 7, 26 + 35 * k, 14,
                    		8, 4, flags[inventory[(invScroll + k) % inventorySize]][2] - 30);
                else
                if(flags[inventory[(invScroll + k) % inventorySize]][2] > 60
                		&& flags[inventory[(invScroll + k) % inventorySize]][2] < 66){
                    drawTile(g, 20, 26 + 35 * k, 14,
                    		5, 1, flags[inventory[(invScroll + k) % inventorySize]][2] - 61);
                }
            }

        // Text is clipped to the black panel below the slots.
        g.setClip(20, 40, 136, 90);

        //显示内容
        if (inventory[invCursor + invScroll] > 0) {
			if(!confirmPressed//确认没有
					&&!inSubMenu){//没有进入子菜单
				g.drawString(itemLabels[flags[inventory[invCursor + invScroll]][5]],
								35,
								55, 0);
			}else if(!confirmPressed
					&& inSubMenu){//选中后进入子菜单
	            // In the submenu the label follows the item chosen first, firstSlot taking
	            // priority over secondSlot.
	            if( firstSlot>=0 ){
					g.drawString(itemLabels[flags[inventory[firstSlot]][5]],
									35,
									55, 0);
				}else if( secondSlot>=0 ){
					g.drawString(itemLabels[flags[inventory[secondSlot]][5]],
									35,
									55, 0);
				}

			}else if(confirmPressed){
				// Descriptions over 24 characters scroll up 1 px a frame in full 8-character lines
				// plus the remainder, restarting 46 px lower after 20 px per line. textEnd 30
				// gives three full lines and 6 characters on a fourth.
				if (
						//如果文字总数大于24，滚动显示
					textEnd > 24
			)
			{
					int lineCount=0;
					while (lineCount<(textEnd/8)){
						g.drawString(textBuffer.toString().substring(
								lineCount * 8,
								lineCount * 8+8),
								35,
								(55+(lineCount)*20)
									-dialogTimer, 0);
						lineCount++;
					}
					g.drawString(textBuffer.toString().substring(
							lineCount * 8,
							lineCount * 8+textEnd%8),
							35,
									(55+(lineCount)*20)
									-dialogTimer, 0);
					dialogTimer++;
					if(dialogTimer>20*lineCount){
						dialogTimer=-46;
					}
			}else if (
					//如果文字总数大于16
				textEnd > 16
		) {

				// 17 to 24 characters: three lines of 8, 8 and the rest.
				g.drawString(textBuffer.toString().substring(0, 8),
						35,
						55, 0);
				g.drawString(textBuffer.toString().substring(8, 16),
						35,
						75, 0);
				g.drawString(textBuffer.toString().substring(16, textEnd),
						35,
						95, 0);
			} else if (
					//如果文字总数大于8
				textEnd > 8
		) {

					g.drawString(textBuffer.toString().substring(0, 8),
							35,
							55, 0);
					g.drawString(textBuffer.toString().substring(8,
							textEnd),
							35,
							75, 0);
				} else {
					g.drawString(textBuffer.toString().substring(0,
							textEnd),
							35,
							55, 0);
				}

			}
        }
    }

    /**
     * Draws the obtained banner for object row item. The box is (label length + 2) * 12 + 10 px
     * wide, so a 3-character label gives 70 px, centred, with the icon above the text.
     */
    private void drawItemObtained(Graphics g, int item)//物品获得
    {
        int boxWidth = (itemLabels[flags[item][5]].length() + 2) * 12 + 10;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRoundRect(canvasWidth / 2 - boxWidth / 2, 70, boxWidth, 40, 8, 8);
        g.setColor(0xffccff);
        g.drawRoundRect(canvasWidth / 2 - boxWidth / 2 + 1, 71, boxWidth - 3, 37, 8, 8);
        g.drawString("\u83B7\u5F97" + itemLabels[flags[item][5]], canvasWidth / 2 - boxWidth / 2 + 5, 93, 0);//显示拿到什么物品
        if(flags[item][2] >= 0 && flags[item][2] < 30)
            drawTile(g, 5, canvasWidth / 2 - 8, 75, 8, 4, flags[item][2]);
        else
        if(flags[item][2] > 29 && flags[item][2] < 61)
            drawTile(g, 7, canvasWidth / 2 - 8, 75, 8, 4, flags[item][2] - 30);
        else
        if(flags[item][2] > 60 && flags[item][2] < 66)
            drawTile(g, 20, canvasWidth / 2 - 8, 75, 5, 1, flags[item][2] - 61);
    }

    /**
     * Draws the drawIntro sequence of scene 3 for timer values 0 to 127: bands grow down with
     * actionTimer, image 17 columns fall with them, and the input box appears after each type's
     * dialog trigger.
     */
    private void drawIntro(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(11411763);
        g.fillRect(0, 0, canvasWidth, 40);
        g.fillRect(0, canvasHeight - 40, canvasWidth, 40);
        if (actionTimer < 93) {
            g.fillRect(0, 40, 18, actionTimer);
            g.fillRect(32, 40, canvasWidth - 32, actionTimer);
        }

        g.fillRect(18, 40, 30, actionTimer);
        if (actionTimer > 30 && actionType == 3
            || actionTimer > 50 && actionType == 4
            || actionTimer > 60 && (actionType == 5 || actionType == 6)
            || actionTimer > 30 && actionType == 8) {
            drawInputBox(g);
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (actionTimer >= 93) {
            g.setColor(11411763);
            g.fillRect(0, 40, 18, actionTimer);
            g.fillRect(48, 40, canvasWidth - 48, actionTimer);
            g.fillRect(18, 40, 30, 63 + (actionTimer - 93) * 2);
        }

        // Columns 1 and 2 are hidden from 64 to 92 and column 4 at 91 to 92; from 93 columns 1 and
        // 2 move down 2 px a step from y 103.
        for (int i = 0; i < 11; i++) {
            if ((actionTimer <= 63 || actionTimer >= 93 || i != 2 && i != 1)
                && (actionTimer < 91 || actionTimer >= 93 || i != 4)) {
                if (actionTimer >= 93 && (i == 2 || i == 1)) {
                    drawTile(g, 17, i * 16, 103 + (actionTimer - 93) * 2, 4, 1, columnState[i]);
                } else {
                    drawTile(g, 17, i * 16, actionTimer + (columnState[i] / 3) * randomBelow(2) * 16 + 40, 4, 1, columnState[i]);
                }
            }

            // At 91 to 92 a 1 in 5 chance steps a column's frame, wrapping past 3; at other times
            // a 1 in 5 chance picks a new frame from 0 to 2.
            if (randomBelow(5) == 0 && actionTimer >= 91 && actionTimer < 93) {
                columnState[i] = (byte) (columnState[i] + 1);
                if (columnState[i] > 3) {
                    columnState[i] = 0;
                }
            } else if (randomBelow(5) == 0 && (actionTimer < 91 || actionTimer >= 93)) {
                columnState[i] = (byte) randomBelow(3);
            }
        }

        // 92 is set back to 91, so without a key the sequence waits here; keyPressed jumps the
        // timer to 93 to go on.
        if (actionTimer == 92) {
            actionTimer = 91;
        }
    }


    // 对话
    private void handleAction(int firstId, int secondId, int type) {
        // type 0 looks at object firstId, 1 uses firstId on secondId, and 2 combines items firstId
        // and secondId. Inventory slots hold item ids, with 0 for an empty slot. A branch that
        // changes the inventory returns early, which also skips the generic reply at the end.
        int handled = 0;
        // Starts true and is cleared only by the chapter 7 check for items 10 and 8.
        boolean combineValid = true;


        try {
            // 查看
            if (type == 0) {
                // For a look, chapter checks may change object states or show a fixed dialog
                // instead of the object's own text.
                if (chapter == 1 || chapter == 2) {
                    if (firstId == 13) {
                        flags[5][1] = 1;
                    }
                }
                else if (chapter == 3 || chapter == 4) {
                    if (firstId == 17 && flags[17][1] == 1 && flags[24][1] == 1) {
                        flags[24][1] = 2;
                    }
                    // Looking at 9 or 24 with object 24 at 2 resets object 9 and opens dialog 38,
                    // whose close swaps item 24 for 26.
                    if ((firstId == 9 || firstId == 24) && flags[24][1] == 2) {
                        flags[9][1] = 0;
                        // event38f
                        choiceOpen = false;
                        inventoryOpen = false;
                        loadDialog(38, true, 0, false);
                        return;
                        
                    }
                    if (firstId == 7 && tileData[3][2][3] != 0) {
                        // event40f
                        choiceOpen = false;
                        loadDialog(40, true, 0, false);
                        return;
                    }
                    // Looking at 28 shows dialog 40 unless item 18 is held and item 26 is not.
                    if (firstId == 28) {
                        int slot;
                        for (slot = 0; slot < inventorySize && inventory[slot] != 18; ++slot) {
                            if (slot == inventorySize - 1) {
                                // event40f
                                choiceOpen = false;
                                loadDialog(40, true, 0, false);
                                return;
                            }
                        }

                        for (slot = 0; slot < inventorySize; ++slot) {
                            if (inventory[slot] == 26) {
                                // event40f
                                choiceOpen = false;
                                loadDialog(40, true, 0, false);
                                return;
                            }
                        }
                    }
                }
                else if (chapter == 5 || chapter == 6) {
                    // Looking at 19 needs items 2, 5 and 17 together, a count of 3, or it shows
                    // dialog 40.
                    if (firstId == 19) {
                        int count = 0;

                        int slot;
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
                            loadDialog(40, true, 0, false);
                            return;
                        }
                    }
                }
                else if (chapter == 10) {
                    if (firstId == 18 && flags[18][1] == 0) {
                        flags[18][1] = 1;
                    }
                }

                // 读取文件信息
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/object.txt"));
                this.textBuffer = new StringBuffer();
                stream.skip(2 * flags[firstId][6]);
                stream.skip(2 * flags[firstId][3]);

                char readChar;
                for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                    this.textBuffer.append(readChar);
                }

                // flags[firstId][1] is the object's state. State 0 keeps the first segment, 1 moves
                // to the second, and 2 or more to the third. Each move happens only while the
                // previous segment ended at '/'.
                if (this.flags[firstId][1] >= 1 && readChar == 47) {
                    this.textBuffer = new StringBuffer();

                    for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                        this.textBuffer.append(readChar);
                    }
                }

                if (this.flags[firstId][1] >= 2 && readChar == 47) {
                    this.textBuffer = new StringBuffer();

                    for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                        this.textBuffer.append(readChar);
                    }
                }

                // A segment ending at '/' keeps its full length as textEnd, while one ending at
                // a newline counts one less. Five chars before '/' give 5; before a newline they
                // give 4.
                if (readChar == 47) {
                    this.textEnd = (byte) this.textBuffer.toString().length();
                } else {
                    this.textEnd = (byte) (this.textBuffer.toString().length() - 1);
                }
                stream.close();

                this.textStart = 0;
                // A look from the command menu becomes a text box; from the inventory it sets
                // confirmPressed, so drawInventory shows it in the panel.
                if (choiceOpen) {
                    actionPending = true;
                    choiceOpen = false;
                } else if (inventoryOpen) {
                    this.confirmPressed = true;
                    dialogTimer = 0;
                }
            }
            // 使用
            else if (type == 1) {
                // Use closes the inventory first. keyPressed passes the cell id, or 0, as firstId
                // and the item as secondId.
                inventoryOpen = false;
                handled = 0;

                if (chapter == 0) {
                    // Item 18 on cell id 12 starts the chapter 0 cutscene.
                    if (firstId == 12 && secondId == 18) {
                        tick = 0;
                        cutsceneActive = true;
                        handled = 1;
                    }
                }
                else if (chapter != 1 && chapter != 2) {
                    if (chapter != 3 && chapter != 4) {
                        if (chapter != 5 && chapter != 6) {
                            if (chapter == 7) {
                                if (firstId == 3 && secondId == 11 && flags[3][1] == 0) {
                                    flags[3][1] = 1;
                                    dialogOpen = true;
                                    bannerIndex = 9;
                                    handled = 1;

                                    for (int slot = 0; slot < inventorySize; ++slot) {
                                        if (inventory[slot] == 0) {
                                            inventory[slot] = 9;
                                            return;
                                        }
                                    }
                                }
                            } else if (chapter == 10) {
                                // Any firstId with secondId 11 matches. Tile value 60 is what lets
                                // 2 on 15 succeed below.
                                if (secondId == 11 && flags[11][1] == 0) {
                                    flags[11][1] = 1;
                                    tileData[2][6][1] = 60;
                                    handled = 1;
                                }

                                if (firstId == 1 && secondId == 17 && flags[1][1] == 0) {
                                    flags[1][1] = 1;
                                    // event96f
                                    loadDialog(96, true, 0, false);
                                    handled = 1;
                                    if (tileData[0][6][1] == 27) {
                                        flags[5][1] = 1;
                                    } else {
                                        flags[5][1] = 2;
                                    }
                                }

                                if (firstId == 12 && secondId == 26 && flags[12][1] == 0) {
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

                                if (firstId == 13 && secondId == 27 && flags[13][1] == 0) {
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

                                if (firstId == 2 && secondId == 15) {
                                    if (tileData[2][6][1] == 60) {
                                        flags[2][1] = 1;
                                        tileData[0][6][1] = -1;
                                        tileData[0][6][3] = 0;
                                        if (flags[5][1] == 1) {
                                            flags[5][1] = 2;
                                        }

                                        loadDialog(81, true, 0, false);
                                        handled = 1;
                                    } else {
                                        loadDialog(82, true, 0, false);
                                        handled = 1;
                                    }
                                }
                            // 结局
                            } else if (chapter == 11) {
                                if (firstId == 2 && secondId == 1) {
                                    if (endingStage == 2) {
                                        delay = 10;
                                        stageAction = 7;
                                        handled = 1;
                                    } else if (endingStage == 3) {
                                        loadDialog(90, true, 8, false);
                                        handled = 1;
                                    }
                                }
                            }
                        } else {
                            if (firstId == 12 && secondId == 21 && flags[12][1] == 0) {
                                flags[12][1] = 1;
                                dialogOpen = true;
                                bannerIndex = 30;
                                handled = 1;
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

                            if (firstId == 13 && secondId == 21) {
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

                            if (firstId == 8 && secondId == 29 && flags[8][1] == 0) {
                                flags[8][1] = 1;
                                loadDialog(44, true, 0, false);
                                handled = 1;
                            }

                            if (firstId == 7 && secondId == 20 && flags[7][1] == 0) {
                                flags[7][1] = 1;
                                flags[6][1] = 1;
                                loadDialog(45, true, 0, false);
                                handled = 1;
                            }

                            if (firstId == 25 && secondId == 22 && flags[25][1] == 0) {
                                flags[25][1] = 1;
                                loadDialog(46, true, 0, false);
                                handled = 1;
                            }

                            if (firstId == 26 && secondId == 27 && flags[26][1] == 0) {
                                flags[26][1] = 1;
                                loadDialog(47, true, 0, false);
                                handled = 1;
                            }

                            if (secondId == 18) {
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
                        if (firstId == 13 && secondId == 19 && flags[13][1] == 0) {
                            flags[13][1] = 1;
                            dialogOpen = true;
                            bannerIndex = 22;
                            handled = 1;

                            for (int slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 19) {
                                    inventory[slot] = 22;
                                    return;
                                }
                            }
                        }

                        if (firstId == 12 && secondId == 22 && flags[12][1] == 0) {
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

                        if (firstId == 8 && secondId == 22) {
                            if (flags[8][1] == 0) {
                                loadDialog(23, true, 0, false);
                                handled = 1;
                            } else if (flags[8][1] == 1) {
                                flags[8][1] = 2;
                                loadDialog(25, true, 0, false);
                                handled = 1;
                            }
                        }

                        if (firstId == 8 && secondId == 21 && flags[8][1] == 0) {
                            flags[8][1] = 1;
                            loadDialog(24, true, 0, false);
                            handled = 1;
                        }

                        if (firstId == 8 && secondId == 2 && flags[8][1] == 2) {
                            flags[8][1] = 3;
                            flags[2][1] = 1;
                            loadDialog(29, true, 0, false);
                            handled = 1;
                        }

                        if (firstId == 6 && secondId == 2 && flags[2][1] == 1 && flags[6][1] == 0) {
                            flags[6][1] = 1;
                            flags[2][1] = 0;
                            loadDialog(26, true, 0, false);
                            handled = 1;
                        }

                        if (firstId == 1 && secondId == 29 && flags[1][1] == 0 && flags[0][1] == 1) {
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

                        // Any firstId with secondId 20 matches, but only in area 1.
                        if (secondId == 20 && flags[20][1] == 0 && area == 1) {
                            flags[20][1] = 1;
                            loadDialog(28, true, 0, false);
                            handled = 1;
                        }

                        if (firstId == 16 && secondId == 23 && flags[16][1] == 0) {
                            hasKey = true;
                            flags[16][1] = 1;
                            flags[17][1] = 1;
                            loadDialog(36, true, 0, false);
                            handled = 1;

                            for (int slot = 0; slot < inventorySize; ++slot) {
                                if (inventory[slot] == 23) {
                                    // Item 23 is removed by shifting the later slots one place
                                    // left.
                                    for (int next = slot; next < inventorySize - 1; ++next) {
                                        inventory[next] = inventory[next + 1];
                                    }
                                }
                            }
                        }

                        if (firstId == 9 && secondId == 24 && flags[9][1] == 0 && flags[24][1] == 0) {
                            flags[9][1] = 1;
                            flags[24][1] = 1;
                            if (hasKey) {
                                flags[24][1] = 2;
                            }

                            loadDialog(37, true, 0, false);
                            handled = 1;
                        }
                    }
                } else {
                    if (firstId == 15 && secondId == 16) {
                        flags[16][1] = 1;
                        handleAction(16, 0, 0);
                        confirmPressed = false;
                        actionPending = true;
                        handled = 1;
                    }

                    if (firstId == 17 && secondId == 16) {
                        if (flags[16][1] == 0) {
                            loadDialog(9, true, 0, false);
                            handled = 1;
                        } else {
                            flags[17][1] = 1;
                            loadDialog(10, true, 8, false);
                            handled = 1;
                        }
                    }

                    if (firstId == 5 && secondId == 14 && flags[5][1] == 1) {
                        loadDialog(8, true, 0, false);
                        handled = 1;
                    }

                    if (firstId == 2 && secondId == 19) {
                        flags[2][1] = 1;
                        loadDialog(95, true, 0, false);
                        handled = 1;
                    }

                    if (firstId == 2 && secondId == 20 && flags[2][1] == 1 && chapter == 2) {
                        delay = 10;
                        stageAction = 9;
                        handled = 1;
                    }
                }

                // A use that no branch accepted shows the general reply, dialog 93.
                if (handled == 0) {
                    loadDialog(93, true, 0, false);
                }
            // 结合
            } else if (type == 2) {
                // event94f

                inventoryOpen = false;
                handled = 0;
                // Combine pairs match in either order. The result replaces the first item in
                // place, and the second is removed by shifting later slots left.
                if (chapter == 5 || chapter == 6) {
                    int slot;
                    if (firstId == 10 && secondId == 15 || firstId == 15 && secondId == 10) {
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
                    if (firstId == 6 && secondId == 7 || firstId == 7 && secondId == 6) {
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

                    if (firstId == 9 && secondId == 5 || firstId == 5 && secondId == 9) {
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

                    // combineValid stays true only for items 10 and 8, in either order, while
                    // object 10 is at 0.
                    if ((firstId != 10 || secondId != 8) && (firstId != 8 || secondId != 10) || flags[10][1] != 0) {
                        combineValid = false;
                    }

                    if (combineValid) {
                        handled = 1;
                        flags[10][1] = 1;
                        loadDialog(60, true, 0, false);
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
                    if (firstId == 14 && secondId == 16 || firstId == 16 && secondId == 14) {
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

                    if (firstId == 21 && secondId == 24 || firstId == 24 && secondId == 21) {
                        handled = 1;
                        dialogOpen = true;
                        bannerIndex = 25;
                        // If item 25 is already held, item 21 is only removed; otherwise 21 turns
                        // into 25.
                        boolean hasResult = false;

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

                    if (firstId == 19 && secondId == 25 || firstId == 25 && secondId == 19) {
                        // With object 18 at 0 the pair only shows a fixed hint; at 1 it turns 19
                        // into 20 and removes 25.
                        if (flags[18][1] == 0) {
                            handled = 1;
                            actionPending = true;
                            // The hint is set directly. textEnd 9 equals its nine chars,
                            // matching the count used for text ending at '/'.
                            textBuffer = new StringBuffer("似乎没有组合的必要");
                            textEnd = 9;
                            textStart = 0;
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

                // A combine no branch accepted shows the general reply, dialog 94.
                if (handled == 0) {
                    loadDialog(94, true, 0, false);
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
        // showPending makes the text a box that waits for confirm; without it the caller shows the
        // text itself, as cutscenes do.
        if (showPending) {
            this.actionPending = true;
        }

        this.choice = (byte) choiceValue;
        this.dialogBold = boldText;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/dialog.txt"));
            this.textBuffer = new StringBuffer();
            // 定位找到对应的对话id
            stream.skip(2 * id + 2);
            stream.skip(2 * dialogOffsets[id]);

            char readChar;
            for (readChar = stream.readChar(); readChar != 10 && readChar != 47; readChar = stream.readChar()) {
                this.textBuffer.append(readChar);
            }

            // textEnd is one less than the characters read, so the last one before the end mark
            // stays outside the window.
            this.textEnd = (byte) (this.textBuffer.toString().length() - 1);
            this.textStart = 0;
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * A value of -1 in firstSlot or secondSlot means no slot is marked.
     */
    private void resetSelection() {
        invCursor = 0;
        firstSlot = -1;
        secondSlot = -1;
        commandIndex = 0;
        inSubMenu = false;
        confirmPressed = false;
    }

    /**
     * Moves 4 px for direction 3 (left), 4 (right), 1 (up) or 2 (down) and clamps x to 4 to width
     * - 36 and y to 4 to height - 52. On a 176 by 208 screen that is x 4 to 140 and y 4 to 156.
     * Other values do nothing.
     */
    private void movePlayer(int direction) {
        if(direction==3) {
            playerPos[0] -= 4;
            if(playerPos[0] < 4) playerPos[0] = 4;
        }
        if(direction==4) {
            playerPos[0] += 4;
            if(playerPos[0] > canvasWidth-0x24) playerPos[0] = (short)(canvasWidth-0x24);
        }
        if(direction==1) {
            playerPos[1] -= 4;
            if(playerPos[1] < 4) playerPos[1] = 4;
        }
        if(direction==2) {
            playerPos[1] += 4;
            if(playerPos[1] > canvasHeight-0x34) playerPos[1] = (short)(canvasHeight-0x34);
        }
    }

    /**
     * Draws the framed view for cutscene text in chapters 1, 3, 5 and 6: a white area with a
     * frame, two picture slots, blinking dots, a column of portraits and up to two 6-character
     * lines. The blue style moves text 65 px down to the lower slot.
     */
    private void drawFrame(Graphics g) {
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
        // The dot colour toggles every 10 ticks.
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
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x222222);
                g.fillRect(canvasWidth-0x14, 0x21, 0xf, 1);
                g.fillRect(canvasWidth-5, 0x12, 1, 0xf);
            }
            DirectGraphics dG = DirectUtils.getDirectGraphics(g);
            // Each of the four portraits is dimmed by a translucent black polygon.
            for(int i = 0; i < 4; ++i) {
                drawTile(g, 8, canvasWidth-0x14, 0x24+0x12*i, 4, 1, i);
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
        // Text is skipped while textBuffer is null, as during the growing frame.
        if(textBuffer != null) {
            g.setClip(0, 0, canvasWidth, canvasHeight); //文章表示域
            int offset = 0;
            // In chapter 1 choice 0 is black text in the upper slot and any other choice blue text
            // in the lower one. Chapters 3, 5 and 6 use 7 for upper and 5 or 6 for lower; other
            // values leave the colour unchanged.
            if(chapter == 1) {
                if(choice == 0) g.setColor(0);
                else {
                    g.setColor(0x3333cc);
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

            // textStart and textEnd index into textBuffer, and textEnd must not exceed its
            // length. At most two lines of 6 chars are drawn. With textStart 0 and textEnd 9,
            // line one shows chars 0 to 5 and line two shows 6 to 8.
            if(textEnd-textStart > 12) {
                // Past 12 chars only the first 12 from textStart are shown, so textStart must
                // advance for later text to appear.
                g.drawString(textBuffer.toString().substring(textStart, textStart+6), 32, 40+offset, 0);
                g.drawString(textBuffer.toString().substring(textStart+6, textStart+12), 32, 60+offset, 0);
            }
            else if(textEnd-textStart > 6) {
                g.drawString(textBuffer.toString().substring(textStart, textStart+6), 32, 40+offset, 0);
                g.drawString(textBuffer.toString().substring(textStart+6, textEnd), 32, 60+offset, 0);
            }
            else {
                g.drawString(textBuffer.toString().substring(textStart, textEnd), 32, 40+offset, 0);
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

    /**
     * Draws frame 4 of sheet 6 at (x, y), then a small fixed pixel pattern 19 to 24 px below y.
     */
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
     * Draws frame 3 of sheet 7 four times at 8 px steps, cut from an 8-row grid, then once at y 64
     * from a 4-row grid.
     */
    private void drawSpriteColumn(Graphics g, int x) {
        drawTile(g, 7, x, 32, 8, 8, 3);
        drawTile(g, 7, x, 40, 8, 8, 3);
        drawTile(g, 7, x, 48, 8, 8, 3);
        drawTile(g, 7, x, 56, 8, 8, 3);
        drawTile(g, 7, x, 64, 8, 4, 3);
    }

    /**
     * Reads one object page from /obj.bin: records of 7 shorts starting at record
     * pageRanges[page][0], stored in rows 1 onward; row 0 is then zeroed. Page 1 skips 20 records,
     * 280 bytes, and fills rows 1 to 29.
     */
    private void loadObjects(int page) {
        try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/obj.bin"));
            din.skip((pageRanges[page][0]-1)*7*2);
            for(int i = 1; i < pageRanges[page][1]-pageRanges[page][0]+2; ++i) {
                for(int j = 0; j < 7; ++j) {
                    flags[i][j] = din.readShort();
                }
            }
            din.close();
            //row 0 stays empty
            for(int j = 0; j < 7; ++j) {
                flags[0][j] = 0;
            }
        } catch(IOException ioe) {}
    }

    /**
     * Opens the yes/no box with yes preselected; kind picks the triggerEvent case.
     */
    private void showMessage(int kind, String text) {
        confirmOpen = true;
        dialogChoice = 0;
        messageKind = (byte)kind;
        message = text;
    }

    /**
     * Runs the confirmed yes/no action. Room changes set area and make the next paint reload the
     * map. Other cases start a scene 3 animation or a fade with a stageAction, or push objects by
     * drawing floor tiles into backBuffer and moving layer 2 ids.
     */
    private void triggerEvent() {
        switch(messageKind) {
            case 1:
                area = 2;
                phase = PHASE_LOAD_MAP;
                break;
            case 2:
                area = 1;
                phase = PHASE_LOAD_MAP;
                break;
            case 3:
                // Opening starts scene 3 type 4 at timer -24, so the black lead-in comes first.
                flags[0x1a][1] = 1;
                hasKey = false;
                scene = SCENE_CUTSCENE;
                actionType = 4;
                pendingSound = 1;
                actionTimer = -24;
                break;
            case 4:
                area = 5;
                phase = PHASE_LOAD_MAP;
                break;
            case 5:
                area = 4;
                phase = PHASE_LOAD_MAP;
                break;
            case 6:
                scene = SCENE_CUTSCENE;
                actionType = 5;
                pendingSound = 1;
                actionTimer = -34;
                break;
            case 7:
                area = 1;
                phase = PHASE_LOAD_MAP;
                // Entering also switches to object page 4.
                loadObjects(4);
                break;
            case 8:
                delay = 10;
                stageAction = 12;
                break;
            case 9:
                delay = 10;
                stageAction = 13;
                break;
            case 10:
            {
                // The push is drawn into backBuffer at column 8, rows 2 to 4 (x 144, y 48 to 80),
                // the same floor change loadMap makes for object 3 at 1.
                flags[3][1] = 1;
                Graphics g = backBuffer.getGraphics();
                drawTile(g, 4, 0x90, 0x30, 8, 5, 0x13);
                drawTile(g, 4, 0x90, 0x40, 8, 5, 0x14);
                drawTile(g, 4, 0x90, 0x50, 8, 5, 3);
                tileData[2][8][2] = 3;
                tileData[4][8][2] = 0;
                dialogOpen = true;
                bannerIndex = 0x13;
                for(int i = 0; i < inventorySize; ++i) {
                    // Goes into the first empty slot, where 0 marks an empty slot. If all inventorySize
                    // slots are taken, the item is silently not added.
                    if(inventory[i] == 0) {
                        inventory[i] = 0x13;
                        break;
                    }
                }
                break;
            }
            case 11:
            {
                // Two floor tiles are drawn into backBuffer at column 1, rows 6 and 7, and cell
                // (6,1) loses its id.
                flags[0x1a][1] = 2;
                dialogOpen = true;
                bannerIndex = 0x1f;
                flags[34][1] = 1;
                Graphics g = backBuffer.getGraphics();
                drawTile(g, 4, 0x20, 0x70, 8, 5, 3);
                drawTile(g, 4, 0x20, 0x80, 8, 5, 0x27);
                tileData[6][1][3] = 0;
                for(int i = 0; i < inventorySize; ++i) {
                    if(inventory[i] == 0) {
                        inventory[i] = 0x1f;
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
                stageAction = 1;
                break;
            case 14:
                flags[8][1] = 1; 
                break;
            case 15:
                flags[5][1] = 2;
                cutsceneActive = true;
                tick = 0;
                break;
            case 16:
                flags[3][1] = 1;
                tileData[8][2][3] = 0x11;
                break;
            case 17:
            {
                // The same push at column 8, rows 4 to 6, matching loadMap's chapter 10 patch for
                // object 6.
                flags[6][1] = 1;
                Graphics g = backBuffer.getGraphics();
                drawTile(g, 4, 0x90, 0x50, 8, 5, 0x13);
                drawTile(g, 4, 0x90, 0x60, 8, 5, 0x14);
                drawTile(g, 4, 0x90, 0x70, 8, 5, 3);
                tileData[4][8][2] = 6;
                tileData[6][8][2] = 0;
                dialogOpen = true;
                bannerIndex = 0x10;
                for(int i = 0; i < inventorySize; ++i) {
                    if(inventory[i] == 0) {
                        inventory[i] = 0x10;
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
                for(int i = 0; i < inventorySize; ++i) {
                    if(inventory[i] == 0x15) return;
                }
                for(int i = 0; i < inventorySize; ++i) {
                    if(inventory[i] == 0) {
                        inventory[i] = 0x15;
                        break;
                    }
                }
                break;
            }
            case 19:
                dialogOpen = true;
                bannerIndex = 0x17;
                for(int i = 0; i < inventorySize; ++i) {
                    if(inventory[i] == 0) {
                        inventory[i] = 0x17;
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the step queued with the fade once delay reaches 0 in paint.
     */
    private void runStageAction() {
        switch(stageAction) {
            case 1:
                // Draws frame 3 of sheet 18 into backBuffer at (96, 32).
                drawTile(backBuffer.getGraphics(), 0x12, 0x60, 0x20, 7, 1, 3);
                break;
            case 2:
                // Starts the chapter 8 dialog at 72 and sets tick to 271, which paint holds as a
                // black screen with the box.
                sequenceIndex = 72;
                loadDialog(72, false, 2, false);
                tick = 271;
                break;
            case 3:
                // Steps the chapter 8 sequence from 72 to 73 with style 7, from 2 + 5 * 1.
                sequenceIndex++;
                loadDialog(sequenceIndex, false, 2 + 5 * (sequenceIndex % 2), true);
                break;
            case 4:
                loadDialog(79, false, 8, false);
                break;
            case 5:
                startChapter(11, true);
                break;
            case 6:
                scene = SCENE_ENDING;
                break;
            case 7:
                scene = SCENE_CUTSCENE;
                actionType = 8;
                pendingSound = 1;
                actionTimer = 0;
                break;
            case 8:
                scene = SCENE_ENDING;
                break;
            case 9:
                // Area 3 is loaded into tileData and backBuffer before scene 3 type 2 draws over
                // it.
                scene = SCENE_CUTSCENE;
                actionType = 2;
                actionTimer = 0;
                area = 3;
                try {
                    loadMap();
                } catch(IOException ioe) {}
                break;
            case 10:
            {
                tileData[3][2][3] = 24;
                cutsceneActive = false;
                textMode = false;
                chapter = 4;
                loadDialog(34, true, 0, false);
                break;
            }
            case 11:
                scene = SCENE_CUTSCENE;
                actionType = 9;
                actionTimer = 0;
                loadDialog(62, false, 0, false);
                break;
            case 12:
                // Moving on swaps items 18, 32 and 33 for 36, 28 and 30 and loads object page 5.
                hasKey = false;
                area = 4;
                phase = PHASE_LOAD_MAP;
                loadObjects(5);
                for(int j = 0; j < inventorySize; ++j) {
                    if(inventory[j] == 18) {
                        inventory[j] = 36;
                    }
                    if(inventory[j] == 32) {
                        inventory[j] = 28;
                    }
                    if(inventory[j] == 33) {
                        inventory[j] = 30;
                    }
                }
                break;
            case 13:
                // The inventory becomes items 6, 7, 11 and 5 in the first four slots, with page 3
                // loaded.
                area = 3;
                phase = PHASE_LOAD_MAP;
                loadObjects(3);
                for(int j = 0; j < inventorySize; ++j) inventory[j] = 0;
                inventory[0] = 6;
                inventory[1] = 7;
                inventory[2] = 0xb;
                inventory[3] = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a chapter: clears the inventory, selection and cutscene state, queues sound 0, loads
     * the object page and area, and makes the next paint load the map. With isNew it also shows
     * the opening dialog where there is one and saves.
     */
    private void startChapter(int newChapter, boolean isNew) {
        pendingSound = 0;
        eventId = -1;
        hasKey = false;
        cutsceneFlag = 0;
        chapter = (byte)newChapter;
        resetSelection();
        phase = PHASE_LOAD_MAP;
        scene = SCENE_PLAY;
        for(int i = 0; i < inventorySize; ++i) inventory[i] = 0;
        invScroll = 0;
        actionCode = 0;
        usedItem = 0;
        inventoryOpen = false;
        cutsceneActive = false;
        switch(newChapter) {
            case 0:
                area = 0;
                loadObjects(0);
                if(isNew) loadDialog(0, false, choice, dialogBold);
                break;
            case 1:
            case 2:
                loadObjects(0);
                // Chapters 1 and 2 start with objects 3, 4, 12 and 9 already at state 1.
                flags[3][1] = 1;
                flags[4][1] = 1;
                flags[0xc][1] = 1;
                flags[9][1] = 1;
                area = 0;
                if(isNew) loadDialog(7, true, 8, false);
                break;
            case 3:
            case 4:
                area = 1;
                loadObjects(1);
                if(isNew) loadDialog(0x15, true, 5, false);
                break;
            case 5:
            case 6:
                area = 4;
                loadObjects(2);
                break;
            case 7:
                if(isNew) loadDialog(0x3a, true, 8, false);
                area = 3;
                loadObjects(3);
                break;
            case 8:
            case 9:
                area = 7;
                loadObjects(6);
                break;
            case 0xa:
                // Chapter 10 starts holding items 24 and 21.
                inventory[0] = 0x18;
                inventory[1] = 0x15;
                area = 6;
                loadObjects(7);
                break;
            case 0xb:
                area = 3;
                loadObjects(8);
                inventory[0] = 1;
                break;
        }
        // Starting chapter 11 does not save.
        if(isNew && chapter != 0xb) saveState();
    }

    /**
     * Opens help from the current scene, which the right soft key returns to. It reads /help.txt
     * as characters after a 2-byte lead until end of file and paginates it into 100 by 100 pages.
     */
    private void loadHelpText() {
        helpPage = 0;
        returnState = scene;
        scene = SCENE_HELP;
        label = "惊声尖叫2";
        StringBuffer sb = new StringBuffer();
        try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/help.txt"));
            din.skip(2);
            try {
                while(true) {
                    sb.append(din.readChar());
                }
            } catch(EOFException eofe) {
                helpText = sb.toString();
            }
            din.close();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        // lineStarts and lastHelpPage, filled by paginate, are what the help scene uses.
        paginate(100, 100);
    }

    /**
     * Reads /music.bin: a count byte, then for each tone a short length and that many bytes of
     * tone data, each made into a Sound with gain 200. Any failure is printed and leaves the slots
     * not yet made empty.
     */
    private void loadMusic() {
        try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/music.bin"));
            byte count = din.readByte();
            sounds = new Sound[count];
            for(int i = 0; i < sounds.length; ++i) {
                short size = din.readShort();
                byte[] data = new byte[size];
                din.readFully(data);
                // Gain runs from 0 to 255.
                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
                sounds[i].setGain(200);
            }
            din.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
