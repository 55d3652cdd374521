import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
	private byte pendingAction = -1;
	private byte dialogTimer = 0;	//滚动文字偏移
	private byte[] bounds = new byte[] {-5,80};
	private boolean byteFlag = false;
	//点玩家
	private byte dialogChoice = 0;	//是否选项
	private String message;
	//保存文档
	private RecordStore recordStore;

	private Image[] images = new Image[imageCount];
	private int canvasWidth = getWidth();
	private int canvasHeight = getHeight();

	private int CJK_CHAR_WIDTH = FONT.charWidth('\u56fd');
	private int height = FONT.getHeight();

	//声音开关
	private boolean musicOn = true;
	private boolean finished = false;
	private short tick;
	private byte chapter = 0;		//标识当前进度
	private byte area = 0;			//区域
	private byte scene;	//当前场景ID
	private byte pendingScene;

	private String label;
	private String helpText;	//剧情
	/**
	 * At most 10 page starts fit. Text that paginates to more than 10 pages throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static short[] lineStarts = new short[10];
	private byte cursor = 0;	//最后一页的序号

	//声音输出
	private Sound[] sounds = new Sound[2];

	//UI
	private byte menuIndex2 = 0;		//菜单选项
	private byte inputStart = 0;		//语句位置
	private byte frameCount = 0;	//输入文字数量
	private StringBuffer textBuffer = new StringBuffer();

	//选择题
	private byte choice = 0;		//选项
	private boolean selected = false;	//确定状态

	//所有游戏信息
	private byte ITEM_MAX = 100;
	/**
	 * Seven ints per item. Column 1 is the only one saved, column 2 picks the icon and column 5
	 * indexes itemLabels.
	 */
	private int[][] itemData = new int[ITEM_MAX][7];			//物品数据
	private byte RECORD_MAX = 20;
	/**
	 * Item ids in slot order, each indexing itemData. Zero marks an empty slot.
	 */
	private byte[] inventory = new byte[RECORD_MAX];			//物品信息
	private byte invScroll = 0;
	private byte choice2 = 0;				//(命令键盘)选项
	private byte intTarget = -1;			//当前选择道具
	private byte doTarget = -1;
	private byte counter = 0;				//子菜单命令选项
	private boolean inSubMenu = false;
	//对话框里的项目
	private boolean confirmPressed = false;
	private byte actionType = 0;

	private final static byte	SCENE_MAIN = 70;

	private void loadState(){
		int canReadRecord = 1;
		// Save layout, 122 bytes: [0] chapter, [1..100] column 1 of each item, [101..120]
		// inventory, [121] area. saveState writes the same offsets, so both must change together.
		byte saveData[] = new byte[2+ITEM_MAX+RECORD_MAX];
		try {
			// Only record 1 is read. Any failure (missing store, missing record) falls through to
			// the new-game branch below.
			recordStore=RecordStore.openRecordStore("shenfa_netkill", false);
			saveData = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch(Exception localRecordStoreNotFoundException) {
			canReadRecord = 0;
		}  finally {
			recordStore = null;
			if(canReadRecord==0){
				//没有读取到存档
				chapter = 0;
				actionType = 0;
				for (byte b=0;b<RECORD_MAX;b++){
					inventory[b]=0;
				}
				loadObjects(0);
				scene=3;
				tick=0;
				initScene(0, false, choice, selected);
				pendingAction=0;
			}else{
				chapter = saveData[0];
				// Item flags, inventory and area are written after startScene returns, so the
				// saved values take precedence over anything it sets.
				startScene(chapter, false);
				for (byte b=0;b<ITEM_MAX;b++){
					itemData[b][1]=saveData[1+b];
				}
				for (byte b=0;b<RECORD_MAX;b++){
					inventory[b]=saveData[1+b+ITEM_MAX];
				}
				area = saveData[1+ITEM_MAX+RECORD_MAX];
			}
		}
	}//读取存档和加载新游戏

    private final void saveState()
    {
    	try {
      	    byte data[] = new byte[2+ITEM_MAX+RECORD_MAX];
        	data[0] = chapter;
            for (int i = 0; i < ITEM_MAX; i++) {
                // Narrowed to a byte, so item flags outside -128..127 do not survive a save and
                // reload.
                data[1+i] = (byte)itemData[i][1];
            }
   			for (int i=0;i<RECORD_MAX;i++) {
   				data[1+ITEM_MAX+i] = inventory[i];
   			}
        	data[1+ITEM_MAX+RECORD_MAX] = area;

        	recordStore = RecordStore.openRecordStore("shenfa_netkill", true);
  		 	// In a fresh store the first addRecord gets id 1, which is the id loadState reads.
  		 	// Later saves overwrite that record.
  		 	if (recordStore.getNumRecords() == 0) {
  		 		recordStore.addRecord(data, 0, 2+ITEM_MAX+RECORD_MAX);
  		 	} else {
  		 		recordStore.setRecord(1, data, 0, 2+ITEM_MAX+RECORD_MAX);
  		 	}
   			recordStore.closeRecordStore();

        } catch(RecordStoreException e) {
        	//保存失败时不做处理
        } finally{
        	recordStore = null;
    	}
    }

    //播放声音
    private void playSound(int i)
    {
        if(!musicOn)
            return;
        if(sounds[i].getState() == 0)
            return;
        sounds[i].setGain(180);
        sounds[i].play(1);
    }

    private void stopSounds(){
    	sounds[0].stop();
    	sounds[1].stop();
    }

    protected final void hideNotify()
    {
        // The guard keeps a second hide from overwriting the remembered scene with SCENE_MAIN
        // itself.
        if(scene != SCENE_MAIN)
        {
            pendingScene = scene;
            scene=SCENE_MAIN;
            stopSounds();
	    }
    }

    protected final void showNotify()
    {
    }

    //对话文字分页，返回总字符数除以每页行数
    public int paginate(int i, int stringNum) {
		// Requires stringNum >= height+2, or lineNumAPage is 0 and the final division fails.
		// Example: i=120 with 12 px glyphs gives 10 characters a line; stringNum=120 with height
		// 13 gives 8 lines a page.
		int j = 0,//取得第几字符
			t1 = 0,//页数
			k = 0,//得到一行某段字符用于分析处理
			stryNumALine = i / CJK_CHAR_WIDTH,//得到某行能显示的字符数
			lineNumAPage = stringNum / (height+2);//某页最多可以显示多少行

			int j2=0,j3=0,j4=32;

			int t=0;
	for (; j < helpText.length();) {

		k = stryNumALine;

		j2=0;
		// The following character is only inspected when it exists. Otherwise the line simply
		// takes the rest of the text.
		if (j + 1 + k <helpText.length()) {
			//标点符号，判断
			j3 = helpText.charAt(j+k);
			// A comma, full stop, exclamation mark, ellipsis or hyphen right after a full line is
			// pulled onto that line, so no line starts with it.
			if (j3 == 0x2c
					|| j3 == 0xff0c
					|| j3 == 0x3002//句号
					|| j3 == 0x21
					|| j3 == 0xff01//感叹号
					|| j3 == 0x2026
					|| j3 == 0x2d
					|| j3 == 0xff0d
					){
				j2 = 1;
	        }
		}else{
			k = helpText.length() - j;
		}

		j4=0;
		//如果有'&',以'&'为界限换行
		for(int i2=1;(j4 + i2)<=(k+j2);i2++){
			// An '&' ends the line early and is counted in k, so it is consumed rather than shown.
			if(helpText.charAt(j+i2+j4-1)==38){
				k=j4+i2;
				break;
			}
		}

		// A page starts every lineNumAPage lines. Its first character offset is stored for
		// drawTextPage.
		if (t >= lineNumAPage * t1) {
			lineStarts[t1] = (short)j;
			t1++;
		}

		j+=k+j2;

		t++;
	}

	cursor = (byte)(t1 - 1);

	// j is the total characters consumed, so the result is that count divided by lines per page,
	// not a page count.
	return j / lineNumAPage;
	}

    public void drawTextPage(Graphics g, int i, int j, int w, int n, int curPage) {//curPage表示第几页,w,n表示长宽边框
		int dialogOffset = lineStarts[curPage];
		int l = 0;//当前行
		int j2 = g.getFont().charWidth('是');
		int k3 = g.getFont().getHeight();
		int m = w / j2;//求一行能显示的字符数
		int o = n / (k3+2);//求此对话框能显示多少行

		int k = 0, j5 = 0;
		char j3;

		g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);

      	g.setColor(0xffffff);
      	g.drawRect(28, 60, 120, 120);

		g.setFont(Font.getFont(Font.FACE_SYSTEM,
				   Font.STYLE_PLAIN,
				   Font.SIZE_SMALL));
	    g.drawString(label, canvasWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);

		//文字
		try{
		// This wrapping must match paginate exactly, or lineStarts offsets will not land on line
		// starts.
		for (; dialogOffset < helpText.length()&&l<o; dialogOffset+=k+j5, l++) {

			j5=0;
			k = m;

			if (dialogOffset + 1 + k <helpText.length()) {
				//标点符号，判断
				j3 = helpText.charAt(dialogOffset+k);
				if (j3 == 0x2c
						|| j3 == 0xff0c
						|| j3 == 0x3002//句号
						|| j3 == 0x21
						|| j3 == 0xff01//感叹号
						|| j3 == 0x2026
						|| j3 == 0x2d
						|| j3 == 0xff0d
						){
					j5 = 1;
		        }
			}else{
				k = helpText.length() - dialogOffset;
			}

			int j4=0;
			int i2=1;
			//如果有'&',以'&'为界限换行；小于176的字符逐段单独绘制
			while((j4 + i2)<=(k+j5)){
				j3=helpText.charAt(dialogOffset+i2+j4-1);
				if(j3=='&'){
					k=j4+i2;
					break;
				}
				// Characters below 176 are drawn one at a time on the same grid as wide glyphs, so
				// each takes a full CJK cell.
				if(j3<176){
					g.drawSubstring(helpText, dialogOffset+j4, i2,
							i + j4*j2,
							j + l * (k3+2),
							Graphics.LEFT | Graphics.TOP);

					j4+=i2;
					i2=1;
					continue;
				}
				i2++;
			}

			//绘制本行剩下的文字
			if((j4!=0||i2!=1) && j4!=k+j5){
				g.drawSubstring(helpText, dialogOffset+j4, i2==1 ? 2 : i2-1,
						i + j4*j2,
						j + l * (k3+1),
						Graphics.LEFT | Graphics.TOP);
			}
			}
		}catch(Exception ex){
		}

		//显示指示箭头
		if(curPage<cursor-1){
            drawSmallArrow(g, canvasWidth - 9, canvasHeight - 7, 1, 0xffff0000);//下
        }

		if(curPage!=0){
            drawSmallArrow(g, canvasWidth - 9, 16, 0, 0xffff0000);//上
        }

	}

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

        // dialogChoice 0 points at 是 and 1 at 否. Each step moves the pointer 27 px.
        DirectUtils.getDirectGraphics(g).fillTriangle(
        		47 + dialogChoice * 27, 105,
        		43 + dialogChoice * 27, 101,
        		43 + dialogChoice * 27, 109,
        		0xffff0000
        		);
    }

    private void drawActionMenu(Graphics g)//命令箭头
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        g.setColor(0);
        g.fillRoundRect(36, 75, 103, 36, 8, 8);
        g.setColor(0xffccff);
        g.drawRoundRect(37, 76, 100, 33, 8, 8);
        g.drawString("调查  道具  取消", 46, 87, 0);

        // menuIndex2 runs 0..2 over the three commands, 31 px apart.
        DirectUtils.getDirectGraphics(g).fillTriangle(44 + menuIndex2 * 31, 94, 40 + menuIndex2 * 31, 90, 40 + menuIndex2 * 31, 98, 0xffff0000);//命令光标
    }

    private void drawInputBox(Graphics g)//输入界面
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        if(!selected && choice != 0)
            g.setColor(0x2c3192);
        else
            g.setColor(0);

        g.fillRoundRect(17, 132, 125, 35, 8, 8);

        if(selected && choice > 0)
            g.setColor(0x88f44e);
        else
        if(!selected && choice > 0)
            g.setColor(0x00ffff);
        else
            g.setColor(0xffffff);

        //边框
        g.drawRoundRect(18, 133, 122, 32, 8, 8);

        if(choice >= 0)
        {
        	DirectGraphics dg=DirectUtils.getDirectGraphics(g);
            if(selected && choice > 0)
            	dg.fillTriangle(56, 125, 65, 133, 74, 133, 0xff88f44e);
            else
            if(!selected && choice > 0)
            	dg.fillTriangle(56, 125, 65, 133, 74, 133, 0xff00ffff);

            //文字颜色
            if(selected && choice > 0)
                g.setColor(0x88f44e);
            else
            if(!selected && choice > 0)
                g.setColor(0xcccccc);
            else
                g.setColor(0xffffff);

            //每行最多8个字，最多显示2行
            if(frameCount - inputStart > 16)
            {
                g.drawString(textBuffer.toString().substring(inputStart, inputStart + 8), 31, 136, 0);
                g.drawString(textBuffer.toString().substring(inputStart + 8, inputStart + 16), 31, 151, 0);
            } else
            if(frameCount - inputStart > 8)
            {
                g.drawString(textBuffer.toString().substring(inputStart, inputStart + 8), 31, 136, 0);
                g.drawString(textBuffer.toString().substring(inputStart + 8, frameCount), 31, 151, 0);
            } else
            {
                g.drawString(textBuffer.toString().substring(inputStart, frameCount), 31, 136, 0);
            }

            drawTile(g, 3, 18, 103, 8, 1, choice - 2);
        }
    }

    private void drawCommandBox(Graphics g)//命令框
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        if (!selected && choice != 0)
            g.setColor(0x2c3192);
        else
            g.setColor(0);
        g.fillRoundRect(25, 141, 125, 35, 8, 8);

        if(selected && choice > 0)
            g.setColor(0x88f44e);
        else if (!selected && choice > 0)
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
                    || chapter == 8 && (choice == 2 && itemData[6][1] > 0
                    || itemData[6][1] == 0 && choice == 4)
            		){
                if(selected && choice > 0)
                	dg.fillTriangle(33, 190, 40, 176, 60, 176, 0xff88f44e);
                else if(!selected && choice > 0)
                	dg.fillTriangle(33, 190, 40, 176, 60, 176, 0xff00ffff);
            }
            else
            if(selected && choice > 0)
            	dg.fillTriangle(
            			canvasWidth - 33, 190,
            			canvasWidth - 40, 176,
            			canvasWidth - 60, 176,
            			0xff88f44e
            			);
            else if (!selected && choice > 0)
            	dg.fillTriangle(
            			canvasWidth - 33, 190,
            			canvasWidth - 40, 176,
            			canvasWidth - 60, 176,
    					0xff00ffff
            			);

            //文字颜色
            if(selected && choice > 0)
                g.setColor(0x88f44e);
            else
            	if (!selected && choice > 0)
                    g.setColor(0xcccccc);
                else
                    g.setColor(0xffffff);

            //每行最多8个字，最多显示2行
            if(frameCount - inputStart > 16)
            {
                g.drawString(textBuffer.toString().substring(inputStart, inputStart + 8), 39, 145, 0);
                g.drawString(textBuffer.toString().substring(inputStart + 8, inputStart + 16), 39, 160, 0);
            } else
            if(frameCount - inputStart > 8)
            {
                g.drawString(textBuffer.toString().substring(inputStart, inputStart + 8), 39, 145, 0);
                g.drawString(textBuffer.toString().substring(inputStart + 8, frameCount), 39, 160, 0);
            } else
            {
                g.drawString(textBuffer.toString().substring(inputStart, frameCount), 39, 145, 0);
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
                        || (choice != 2 || itemData[6][1] <= 0)
                        && (choice != 4 || itemData[6][1] != 0)))
            {
	            if(chapter == 9 && choice == 8)
	                drawTile(g, 3, 1, 176, 8, 1, 6);
	            else
	                drawTile(g, 3, canvasWidth - 33, 176, 8, 1, choice - 2);
            }
        }

    }

    private void drawMainMenu(Graphics g)//道具界面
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
            g.fillRoundRect(20 + 35 * choice2, 10, 30, 30, 8, 8);
        }

        //已选中的道具格
        if(intTarget >= 0 && intTarget - invScroll >= 0 && intTarget - invScroll < 4)
        {
            g.setColor(0xddb833);
            g.fillRoundRect(20 + 35 * (intTarget - invScroll), 10, 30, 30, 8, 8);
        }
        if(doTarget >= 0 && doTarget - invScroll >= 0 && doTarget - invScroll < 4)
        {
            g.setColor(0xddb833);
            g.fillRoundRect(20 + 35 * (doTarget - invScroll), 10, 30, 30, 8, 8);
        }

        //命令按钮背景色
        g.setColor(0x335a98);
        for(int j = 0; j < 4; j++)
            g.fillRoundRect(20 + 35 * j, 140, 30, 20, 6, 6);

        if(inSubMenu)
        {
            g.setColor(0x34b753);
            g.fillRoundRect(20 + 35 * counter, 140, 30, 20, 6, 6);//给选择了的命令上色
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
            if(inventory[(invScroll + k) % RECORD_MAX] != 0)
            {
                // Icon id ranges pick the sheet: 0..29 sheet 5, 30..60 sheet 7 (minus 30), 61..65
                // sheet 20 (minus 61). For example, 42 is sheet 7 frame 12. Any other id draws
                // nothing.
                if(itemData[inventory[(invScroll + k) % RECORD_MAX]][2] >= 0
                		&& itemData[inventory[(invScroll + k) % RECORD_MAX]][2] < 30)
                    drawTile(g, 5, 26 + 35 * k, 14,
                    		8, 4, itemData[inventory[(invScroll + k) % RECORD_MAX]][2]);
                else
                if(itemData[inventory[(invScroll + k) % RECORD_MAX]][2] > 29
                		&& itemData[inventory[(invScroll + k) % RECORD_MAX]][2] < 61)
                    drawTile(g, 7, 26 + 35 * k, 14,
                    		8, 4, itemData[inventory[(invScroll + k) % RECORD_MAX]][2] - 30);
                else
                if(itemData[inventory[(invScroll + k) % RECORD_MAX]][2] > 60
                		&& itemData[inventory[(invScroll + k) % RECORD_MAX]][2] < 66){
                    drawTile(g, 20, 26 + 35 * k, 14,
                    		5, 1, itemData[inventory[(invScroll + k) % RECORD_MAX]][2] - 61);
                }
            }

        // Clipping keeps the scrolling text inside the black description panel.
        g.setClip(20, 40, 136, 90);

        //显示内容
        if (inventory[choice2 + invScroll] > 0) {
			if(!confirmPressed//确认没有
					&&!inSubMenu){//没有进入子菜单
				g.drawString(itemLabels[itemData[inventory[choice2 + invScroll]][5]],
								35,
								55, 0);
			}else if(!confirmPressed
					&& inSubMenu){//选中后进入子菜单
	            // In the submenu the label follows the item chosen first, intTarget taking
	            // priority over doTarget.
	            if( intTarget>=0 ){
					g.drawString(itemLabels[itemData[inventory[intTarget]][5]],
									35,
									55, 0);
				}else if( doTarget>=0 ){
					g.drawString(itemLabels[itemData[inventory[doTarget]][5]],
									35,
									55, 0);
				}

			}else if(confirmPressed){
				if (
						//如果文字总数大于24，滚动显示
					frameCount > 24
			)
			{
					int lineCount=0;
					// Full 8-character lines first, then the remainder. Example: 30 characters
					// give 3 full lines plus 6.
					while (lineCount<(frameCount/8)){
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
							lineCount * 8+frameCount%8),
							35,
									(55+(lineCount)*20)
									-dialogTimer, 0);
					// The text scrolls up 1 px a frame. Past 20 px per full line it restarts 46 px
					// below, so it re-enters from the bottom.
					dialogTimer++;
					// dialogTimer is a byte, so this reset is reached only while 20*lineCount
					// stays below 127, that is, at most 6 full lines.
					if(dialogTimer>20*lineCount){
						dialogTimer=-46;
					}
			}else if (
					//如果文字总数大于16
				frameCount > 16
		) {

				g.drawString(textBuffer.toString().substring(0, 8),
						35,
						55, 0);
				g.drawString(textBuffer.toString().substring(8, 16),
						35,
						75, 0);
				g.drawString(textBuffer.toString().substring(16, frameCount),
						35,
						95, 0);
			} else if (
					//如果文字总数大于8
				frameCount > 8
		) {

					g.drawString(textBuffer.toString().substring(0, 8),
							35,
							55, 0);
					g.drawString(textBuffer.toString().substring(8,
							frameCount),
							35,
							75, 0);
				} else {
					g.drawString(textBuffer.toString().substring(0,
							frameCount),
							35,
							55, 0);
				}

			}
        }
    }

    private void drawItemObtained(Graphics g, int i)//物品获得
    {
        // Box width allows the label plus the two-character 获得 prefix at 12 px each, plus 10 px
        // padding. Example: a 3-character label gives 70 px, centred on the canvas.
        int j = (itemLabels[itemData[i][5]].length() + 2) * 12 + 10;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRoundRect(canvasWidth / 2 - j / 2, 70, j, 40, 8, 8);
        g.setColor(0xffccff);
        g.drawRoundRect(canvasWidth / 2 - j / 2 + 1, 71, j - 3, 37, 8, 8);
        g.drawString("\u83B7\u5F97" + itemLabels[itemData[i][5]], canvasWidth / 2 - j / 2 + 5, 93, 0);//显示拿到什么物品
        if(itemData[i][2] >= 0 && itemData[i][2] < 30)
            drawTile(g, 5, canvasWidth / 2 - 8, 75, 8, 4, itemData[i][2]);
        else
        if(itemData[i][2] > 29 && itemData[i][2] < 61)
            drawTile(g, 7, canvasWidth / 2 - 8, 75, 8, 4, itemData[i][2] - 30);
        else
        if(itemData[i][2] > 60 && itemData[i][2] < 66)
            drawTile(g, 20, canvasWidth / 2 - 8, 75, 5, 1, itemData[i][2] - 61);
    }
}
