import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet NetKill as the phone does, in MicroEmulator without a window (memory record
 * stores, the 176 x 208 device), and drives its GameCanvas with the phone's key codes. The
 * canvas's private state is read by reflection.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, NUM0 = 48, NUM2 = 50, NUM4 = 52, NUM6 = 54, NUM8 = 56;
    /** One frame of the game's loop is 100 ms. */
    static final int FRAME = 100;

    final NetKill midlet;
    final GameCanvas canvas;

    private Phone(NetKill midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** A new MIDlet, past its logos and loading screen, on the title screen (scene 2). */
    @SuppressWarnings("deprecation")
    static Phone start() throws Exception {
        NetKill old = NetKill.instance;
        if (old != null) {
            try {
                old.thread.stop();
            } catch (UnsupportedOperationException laterJava) {
                // Java 20 and later stop no threads; the old loop goes on drawing a canvas not shown.
            }
            NetKill.instance = null;
        }
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system", "NetKill"});
        long end = System.currentTimeMillis() + 20000;
        while (NetKill.instance == null || NetKill.instance == old) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        Phone phone = new Phone(NetKill.instance);
        try {
            // A new phone: no save left by an earlier MIDlet in this JVM's memory record stores.
            RecordStore.deleteRecordStore("shenfa_netkill");
        } catch (RecordStoreException none) {
        }
        phone.waitFor("the title screen", 30000, () -> phone.num("scene") == 2);
        // The last three images load just after the scene changes.
        Thread.sleep(2 * FRAME);
        return phone;
    }

    /** From the title screen to the title menu (scene 4). */
    static Phone atTitleMenu() throws Exception {
        Phone phone = start();
        phone.press(SELECT);
        phone.waitFor("the title menu", 2000, () -> phone.num("scene") == 4);
        return phone;
    }

    /**
     * A new MIDlet resumed through 继续游戏 from the record the game saves when chapter starts:
     * the chapter, the states of its obj.bin page, its bag (empty, or 24 and 21 in chapter 10)
     * and its area.
     */
    static Phone continueFrom(int chapter) throws Exception {
        return continueFrom(chapterStart(chapter));
    }

    /** A new MIDlet resumed through 继续游戏 from the given save record. */
    static Phone continueFrom(byte[] save) throws Exception {
        Phone phone = atTitleMenu();
        phone.writeSave(save);
        phone.continueGame(save[0]);
        return phone;
    }

    /** From the title menu, 继续游戏 to the saved chapter. */
    void continueGame(int chapter) throws Exception {
        press(DOWN);
        press(SELECT);
        waitForChapter(chapter, 2000);
    }

    /**
     * Waits for the chapter's start (scene 10), then for the game's loop to go on by a frame. The
     * step that set the chapter (startChapter, loadState) sets its area, page and bag after the
     * chapter, so only then has it finished.
     */
    void waitForChapter(int chapter, long millis) throws Exception {
        waitFor("chapter " + chapter, millis, () -> num("scene") == 10 && num("chapter") == chapter);
        int tick = num("tick");
        waitFor("a frame of chapter " + chapter, 2000, () -> num("tick") != tick);
    }

    /** The save record (loadState's layout) that startChapter(chapter, true) writes. */
    static byte[] chapterStart(int chapter) throws Exception {
        int[] page = {0, 0, 0, 1, 1, 2, 2, 3, 6, 6, 7, 8};
        int[] area = {0, 0, 0, 1, 1, 4, 4, 3, 7, 7, 6, 3};
        int[][] ranges = {{1, 20}, {21, 49}, {50, 83}, {84, 97}, {98, 130}, {131, 166}, {167, 177}, {178, 204}, {205, 206}};
        byte[] save = new byte[122];
        save[0] = (byte) chapter;
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/obj.bin"));
        int[] range = ranges[page[chapter]];
        in.skip((range[0] - 1) * 14);
        for (int row = 1; row <= range[1] - range[0] + 1; row++) {
            short[] record = new short[7];
            for (int j = 0; j < 7; j++) record[j] = in.readShort();
            save[1 + row] = (byte) record[1];
        }
        if (chapter == 1 || chapter == 2) save[1 + 3] = save[1 + 4] = save[1 + 9] = save[1 + 12] = 1;
        if (chapter == 10) {
            // startChapter(10) puts items 24 and 21 in the bag before it saves
            save[101] = 24;
            save[102] = 21;
        }
        save[121] = (byte) area[chapter];
        return save;
    }

    void writeSave(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("shenfa_netkill", true);
        if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
        else store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    byte[] readSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("shenfa_netkill", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    /** flags[row][1], the state of row row of the loaded object page. */
    int flag(int row) {
        return ((int[][]) get("flags"))[row][1];
    }

    byte[] inventory() {
        return (byte[]) get("inventory");
    }

    /** The ids on layers 2 and 3 of the cell the player stands on. */
    int[] cell() {
        short[] pos = (short[]) get("playerPos");
        byte[] c = ((byte[][][]) get("tileData"))[pos[1] / 16][pos[0] / 16];
        return new int[] {c[2], c[3]};
    }

    /**
     * Calls the canvas's key method on the emulator's event thread, as the phone does, so that it
     * never runs beside a paint; returns once it has.
     */
    private void key(String method, int code) throws Exception {
        // An ended MIDlet gets no more keys.
        if (MIDletBridge.getMIDletContext(midlet) == null) return;
        Method m = GameCanvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        Exception[] thrown = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                m.invoke(canvas, code);
            } catch (Exception e) {
                thrown[0] = e;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("key " + code + " not handled");
        if (thrown[0] != null) throw thrown[0];
    }

    /** Presses and releases a key, then lets two frames pass. */
    void press(int code) throws Exception {
        key("keyPressed", code);
        key("keyReleased", code);
        Thread.sleep(2 * FRAME);
    }

    void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) press(code);
    }

    /** Holds a direction key down for frames frames. */
    void hold(int code, int frames) throws Exception {
        key("keyPressed", code);
        Thread.sleep((long) frames * FRAME);
        key("keyReleased", code);
        Thread.sleep(FRAME);
    }

    /** Walks to the middle of cell [row][col], first across, then up or down. */
    void walkTo(int row, int col) throws Exception {
        walk(0, col * 16 + 8, LEFT, RIGHT);
        walk(1, row * 16 + 8, UP, DOWN);
    }

    private void walk(int axis, int target, int back, int forth) throws Exception {
        int from = ((short[]) get("playerPos"))[axis];
        if (from == target) return;
        int code = from > target ? back : forth;
        key("keyPressed", code);
        waitFor("the player at " + target, 20000, () -> {
            int at = ((short[]) get("playerPos"))[axis];
            return code == back ? at <= target : at >= target;
        });
        key("keyReleased", code);
        Thread.sleep(2 * FRAME);
    }

    /** Select on the player's cell, then 调查 in the menu that opens. */
    void examine() throws Exception {
        press(SELECT);
        if (!is("choiceOpen")) throw new AssertionError("nothing to examine at " + java.util.Arrays.toString(cell()));
        press(SELECT);
    }

    /** Select through the shown text until it closes: the chapter's checks run on the last press. */
    void close() throws Exception {
        while (is("actionPending") && num("textEnd") - num("textStart") > 16) press(SELECT);
        press(SELECT);
    }

    /** Marks the item in the open inventory, moving the cursor there from the first slot. */
    void mark(int item) throws Exception {
        if (!is("inventoryOpen")) press(STAR);
        // Up leaves the command row, and also clears both marks.
        if (is("inSubMenu")) press(UP);
        byte[] bag = inventory();
        int slot = 0;
        while (bag[slot] != item) {
            if (++slot == bag.length) throw new AssertionError("item " + item + " not held");
        }
        while (num("invCursor") + num("invScroll") > slot) press(LEFT);
        while (num("invCursor") + num("invScroll") < slot) press(RIGHT);
        int before = num("firstSlot") + num("secondSlot");
        press(SELECT);
        if (num("firstSlot") + num("secondSlot") == before) throw new AssertionError("item " + item + " not marked");
    }

    /** Runs command commandIndex of the inventory's row: 0 使用, 1 调查, 2 组合, 3 取消. */
    void command(int commandIndex) throws Exception {
        press(DOWN);
        while (num("commandIndex") != commandIndex) press(RIGHT);
        press(SELECT);
    }

    /** Uses the item on the cell the player stands on. */
    void use(int item) throws Exception {
        mark(item);
        command(0);
    }

    /** 调查 on an item; the chapter's item checks run on the next key. */
    void examineItem(int item) throws Exception {
        mark(item);
        command(1);
        press(NUM0);
    }

    void combine(int first, int second) throws Exception {
        mark(first);
        mark(second);
        command(2);
    }

    /** Answers 是 to the 是否 prompt that is up. */
    void yes() throws Exception {
        if (!is("confirmOpen")) throw new AssertionError("no 是否 prompt");
        press(SELECT);
    }

    /** Is the item in the bag. */
    boolean holds(int item) {
        for (byte b : inventory()) if (b == item) return true;
        return false;
    }

    /** Walks to cell [row][col], examines what is there and closes its text. */
    void examineAt(int row, int col) throws Exception {
        walkTo(row, col);
        examine();
        close();
    }

    /** Examines the object on [row][col], closes its text and then the banner of the item it gives. */
    void take(int row, int col, int item) throws Exception {
        examineAt(row, col);
        assertTrue("item " + item, holds(item));
        press(SELECT);
    }

    /** Examines the door or stairs on the player's cell, closes, answers 是 and waits for the other area's map. */
    void goThrough(int area) throws Exception {
        examine();
        close();
        yes();
        waitFor("area " + area, 30000, () -> num("area") == area && num("phase") == 12);
    }

    /**
     * Presses select through pages, dialogs and cutscenes until the check holds; while a fade
     * runs (delay > 0), when every key is ignored, it waits instead.
     */
    void selectUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " after 60 s of select");
            if (num("delay") == 0) press(SELECT);
            else Thread.sleep(FRAME);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
