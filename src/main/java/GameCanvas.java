import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
   private boolean active = true;
   private byte inSubMenu = 0;
   private byte pendingAction = -1;
   private byte introFrame = 0;
   private byte dialogTimer = 0;
   private byte endingStage = 0;
   private int eventId = 0;
   private byte[] bounds = new byte[]{-5, 80};
   private byte[] flyOffset = new byte[]{25, 64};
   private byte delay = 0;
   private byte fadeStep = 0;
   private long frameTime;
   private boolean hasKey = false;
   private byte cutsceneFlag = 0;
   private boolean byteFlag = false;
   private byte dialogChoice = 0;
   private String message;
   private byte messageKind = 0;
   private NetKill netKill;
   private RecordStore recordStore;
   private Random random2 = new Random();
   private byte imageCount = 36;
   /**
    * The array size is taken from imageCount when the object is built. Changing imageCount later
    * does not resize it.
    */
   private Image[] images = new Image[imageCount];
   private int canvasWidth;
   private int canvasHeight;
   private Image backBuffer;
   /**
    * This uses the system face, plain style and small size.
    */
   private static final Font font = Font.getFont(0, 0, 8);
   private int cjkCharWidth;
   private int fontHeight;
   private boolean musicOn;
   private int idleCounter;
   private byte hintMode;
   private byte selectedIndex;
   private byte hintState;
   private boolean needsRepaint;
   private byte holdFrames;
   private byte pausedState;
   private boolean busy;
   private boolean finished;
   private short tick;
   private byte chapter;
   private byte area;
   static final byte STATE_MENU_OPEN = 11;
   static final byte STATE_MENU_CLOSE = 12;
   private byte phase;
   private static final byte SCENE_TITLE = 0;
   private static final byte SCENE_NEW_GAME = 1;
   private static final byte SCENE_LOAD_GAME = 2;
   private static final byte SCENE_HELP = 3;
   private static final byte SCENE_EXIT = 4;
   private static final byte SCENE_PLAY = 10;
   private static final byte CHAPTER_LIMIT = 15;
   private static final byte SCENE_MAP = 20;
   private static final byte SCENE_INVENTORY = 21;
   private static final byte SCENE_CRAFT = 22;
   private static final byte SCENE_DIALOG = 23;
   private static final byte SCENE_SAVE = 24;
   private static final byte SCENE_COMBAT = 30;
   private static final byte SCENE_EVENT = 40;
   private static final byte SCENE_ENDING = 50;
   private static final byte SCENE_PAUSE = 52;
   private static final byte SCENE_OPTIONS = 55;
   private static final byte SCENE_GAME_OVER = 60;
   private static final byte SCENE_CREDITS = 70;
   private byte scene;
   private byte pendingScene;
   Image[] introImages = new Image[8];
   Random random;
   private int frameCounter;
   private int cursorX;
   private int offsetX;
   private int originX;
   private int loadIndex;
   private int clipWidth;
   private int clipHeight;
   private int centerY;
   private int clipY;
   private int clipX;
   private int logoSpan;
   private int[] starX;
   private int[] starY;
   private int scrollOffset;
   private int itemCount;
   private String[] menuItems;
   private String[] menuItemsReturn;
   private int menuIndex;
   private int subIndex;
   private boolean canExit;
   private String backLabel;
   private byte fadeValue;
   private String label;
   private String helpText;
   /**
    * This is static, so every instance shares the same 10 entries.
    */
   private static short[] lineStarts = new short[10];
   private boolean dirty;
   private byte cursor;
   private String[] itemNames;
   private Sound[] sounds;
   private byte lastSound;
   private byte[][][] tileData;
   private short[] playerPos;
   private byte menuIndex2;
   private byte inputStart;
   private byte frameCount;
   private StringBuffer textBuffer;
   private boolean menuOpen;
   private boolean choiceOpen;
   private boolean actionPending;
   private boolean actionMode;
   private boolean dialogOpen;
   private byte bannerIndex;
   private byte choice;
   private boolean dialogBold;
   private byte gridSize;
   private int[][] pageRanges;
   private int[][] flags;
   private String[] itemLabels;
   private byte inventorySize;
   private byte[] inventory;
   private byte invScroll;
   private int[] frameOffsets;
   private byte choice2;
   private byte intTarget;
   private byte doTarget;
   private byte counter;
   private boolean showHelp;
   private boolean confirmPressed;
   private byte keyHeld;
   private short actionTimer;
   private byte actionType;
   private short[][] enemyPos;
   private byte[] spriteFlags;
   private boolean cutsceneActive;
   private byte health;
   private byte flagBits;
   private byte actionCode;

   public GameCanvas(NetKill kill) {
      this.musicOn = true;
      this.idleCounter = 0;
      this.hintMode = 0;
      this.selectedIndex = 0;
      this.hintState = 0;
      this.needsRepaint = true;
      this.holdFrames = 0;
      this.pausedState = 0;
      this.busy = false;
      this.finished = false;
      this.chapter = 0;
      this.area = 0;
      this.phase = 11;
      this.frameCounter = 0;
      this.cursorX = 0;
      this.loadIndex = 0;
      this.starX = new int[16];
      this.starY = new int[16];
      this.scrollOffset = 0;
      this.itemCount = 15;
      // Both menus keep 5 entries with an empty one at index 3, so the same index means the same
      // slot in either.
      this.menuItems = new String[]{"开始游戏", "继续游戏", "帮助信息", "", "退出游戏"};
      this.menuItemsReturn = new String[]{"返回游戏", "保存游戏", "帮助信息", "", "系统菜单"};
      this.menuIndex = 0;
      this.subIndex = 0;
      this.canExit = false;
      this.backLabel = "返回";
      this.fadeValue = 0;
      this.dirty = false;
      this.cursor = 0;
      this.sounds = new Sound[2];
      this.lastSound = -1;
      this.tileData = new byte[10][9][4];
      this.playerPos = new short[2];
      this.menuIndex2 = 0;
      this.inputStart = 0;
      this.frameCount = 0;
      this.textBuffer = new StringBuffer();
      this.menuOpen = false;
      this.choiceOpen = false;
      this.actionPending = false;
      this.actionMode = false;
      this.dialogOpen = false;
      this.bannerIndex = 0;
      this.choice = 0;
      this.dialogBold = false;
      this.gridSize = 100;
      // These are inclusive pairs that run without gaps from 1 to 206, each starting one past the
      // previous end.
      this.pageRanges = new int[][]{{1, 20}, {21, 49}, {50, 83}, {84, 97}, {98, 130}, {131, 166}, {167, 177}, {178, 204}, {205, 206}};
      this.flags = new int[this.gridSize][7];
      this.itemLabels = new String[]{"报纸", "手电筒", "野外生存手册", "小剪刀", "三眼接线板", "电池", "小石头", "绳索", "水壶", "小纸条", "脏衣服", "打火机气体", "工具箱钥匙", "手提电脑", "融锈剂", "扳手", "螺丝", "雪人的头部", "牛皮纸包", "神秘纸条", "电脑包钥匙", "围巾", "香烟", "病历卡", "木条", "画", "小钩子", "小说", "电脑", "阀门", "长柄铁钩", "斧头", "铁铲头", "铁箱子钥匙", "胡萝卜", "小钥匙", "房门钥匙", "助燃剂", "空的打火机", "完整的打火机", "柴火", "易燃的柴火", "空调保险丝", "医疗事故报告", "小凳子", "水泥粉", "粘稠的水泥", "热水瓶", "保险丝", "基辅的日记", "特殊口罩", "防毒口罩", "围巾", "小纸包", "气垫船钥匙", "剪刀", "活性炭", "基辅的钥匙", "工具箱钥匙"};
      this.inventorySize = 20;
      this.inventory = new byte[this.inventorySize];
      this.invScroll = 0;
      // These are ascending offsets, so an entry's length is the next value minus its own, e.g. 95
      // - 0 = 95.
      this.frameOffsets = new int[]{0, 95, 120, 135, 150, 161, 171, 190, 291, 306, 315, 340, 353, 358, 388, 396, 426, 452, 472, 504, 601, 626, 663, 688, 699, 716, 731, 744, 760, 768, 776, 789, 793, 797, 825, 849, 872, 890, 914, 934, 969, 983, 1009, 1035, 1062, 1070, 1084, 1110, 1118, 1125, 1134, 1141, 1168, 1183, 1205, 1215, 1237, 1269, 1285, 1321, 1338, 1356, 1386, 1467, 1479, 1492, 1496, 1500, 1518, 1532, 1540, 1554, 1577, 1648, 1670, 1686, 1693, 1760, 1789, 1872, 1928, 1954, 1963, 1977, 1991, 2022, 2083, 2100, 2135, 2167, 2206, 2243, 2264, 2275, 2286, 2297, 2304};
      this.choice2 = 0;
      this.intTarget = -1;
      this.doTarget = -1;
      this.counter = 0;
      this.showHelp = false;
      this.confirmPressed = false;
      this.keyHeld = 0;
      this.actionTimer = 0;
      this.actionType = 0;
      this.enemyPos = new short[11][2];
      this.spriteFlags = new byte[11];
      this.cutsceneActive = false;
      this.health = 0;
      this.flagBits = 0;
      this.actionCode = 0;
      this.netKill = kill;
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      // This centres a 128-pixel field, e.g. a 176-pixel width gives 24. The next line does the
      // same with the height.
      this.originX = (this.canvasWidth - 128) / 2;
      this.offsetX = (this.canvasHeight - 128) / 2;
      // A CJK glyph's width serves as the per-character width when laying out Chinese text.
      this.cjkCharWidth = font.charWidth('国');
      this.fontHeight = font.getHeight();
      this.centerY = this.canvasHeight / 2;
      this.clipY = this.canvasHeight / 3;
      this.random = new Random(System.currentTimeMillis());

      int i;
      // The first 12 stars fall only in the top third of the screen.
      for(i = 0; i < 12; ++i) {
         this.starX[i] = (short)this.randomBelow(this.canvasWidth);
         this.starY[i] = (short)this.randomBelow(this.clipY);
      }

      // the last stars must lie below the middle of the screen; retry until they do
      for(i = 12; i < 16; ++i) {
         this.starX[i] = (short)this.randomBelow(this.canvasWidth);
         // The range is 0 to 2*clipY-1. With a 208-pixel screen, clipY is 69 and centerY is 104,
         // so only draws of 104 to 137 are kept.
         this.starY[i] = (short)this.randomBelow(this.clipY * 2);
         if (this.starY[i] < this.centerY) {
            --i;
         }
      }

      try {
         this.introImages[1] = Image.createImage("/t2.png");
         this.clipWidth = this.introImages[1].getWidth();
         // The source image is used at half its height. If loading fails, the clip fields stay 0.
         this.clipHeight = this.introImages[1].getHeight() / 2;
         this.clipX = (this.canvasWidth - this.clipWidth) / 2;
         this.logoSpan = this.clipWidth - 4;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.scene = 0;

      // Only the first 8 of the 11 entries get a random value of 0 to 2. The rest stay 0.
      for(i = 0; i < 8; ++i) {
         this.spriteFlags[i] = (byte)this.randomBelow(3);
      }

      this.playerPos[0] = 88;
      this.playerPos[1] = 88;
      this.chapter = 0;
   }

   public void run() {
      long frameDelay = 100L;

      while(true) {
         try {
            long startTime = System.currentTimeMillis();
            // While busy or a hint is up, scene logic is skipped and only repainting and garbage
            // collection run. The wait is on this, so a notify can end it early.
            if (this.busy || this.hintMode != 0) {
               this.repaint();
               this.serviceRepaints();
               System.gc();

               synchronized(this) {
                  this.wait(frameDelay);
               }
               continue;
            }

            this.active = true;
            switch(this.scene) {
            case 1:
               this.loadImages();
               break;
            case 2:
               ++this.tick;
               if (this.tick >= 100) {
                  this.tick = 0;
               }
               break;
            case 3:
               if (this.pendingAction >= 0) {
                  this.playSound(this.pendingAction);
                  this.pendingAction = -1;
               }

               ++this.tick;
               if (this.tick >= 12) {
                  this.tick = 0;
               }

               // Every frame adds one; for action types 3, 4, 5, 6 and 8 a second step is added
               // while below 80, so those types reach 80 twice as fast.
               ++this.actionTimer;
               if (this.actionType == 3 || this.actionType == 4 || this.actionType == 5 || this.actionType == 6 || this.actionType == 8) {
                  if (this.actionTimer < 80) {
                     ++this.actionTimer;
                  }
               }
               break;
            case 4:
               ++this.tick;
               if (this.tick >= 12) {
                  this.tick = 0;
               }
               break;
            case 10:
               if (this.pendingAction >= 0) {
                  this.playSound(this.pendingAction);
                  this.pendingAction = -1;
               }

               ++this.tick;
               // tick is a short, so the 400 wrap fits. Scenes 2, 3 and 4 wrap it at 100, 12 and
               // 12.
               if (this.tick >= 400) {
                  this.tick = 0;
               }

               // This is one-shot. In chapter 8, once column 1 of rows 2, 4 and 8 is set, row 5 is
               // set, and the ==0 test stops it being set again.
               if (this.chapter == 8 && this.flags[2][1] == 1 && this.flags[4][1] == 1 && this.flags[8][1] == 1 && this.flags[5][1] == 0) {
                  this.flags[5][1] = 1;
               }

               // The held key moves the cursor only when no choice, action or dialog overlay is
               // open.
               if (!this.choiceOpen && !this.actionPending && !this.dialogOpen && !this.actionMode) {
                  this.moveCursor(this.keyHeld);
               }
            }

            this.repaint();
            this.serviceRepaints();
            this.frameTime = System.currentTimeMillis() - startTime;
            // This waits out the rest of the 100 ms frame, e.g. 30 ms of work gives a 70 ms wait.
            // A frame that took 100 ms or more gets no wait.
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

}
