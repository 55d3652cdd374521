import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapters 3 and 4: 海斯基的房间 (area 1) and 桑拿房 (area 2), object page 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryChapters3And4Test {
    static Phone phone;

    @Test
    public void chapter3() throws Exception {
        phone = Phone.continueFrom(3);
        assertEquals(1, phone.num("area"));
        // push the cabinet (object 3): +19; 19 on 13: 22; 22 on 12: +21
        phone.examineAt(4, 8);
        phone.yes();
        phone.close();
        assertTrue("cabinet pushed: +19", phone.holds(19));
        phone.walkTo(5, 6);
        phone.use(19);
        phone.close();
        phone.walkTo(7, 7);
        phone.use(22);
        phone.close();
        // 21, then 22 on 8; take 2 at [4][7]; 2 on 8
        phone.walkTo(1, 2);
        phone.use(21);
        phone.close();
        phone.use(22);
        phone.close();
        phone.examineAt(4, 7);
        phone.close();
        phone.walkTo(1, 2);
        phone.use(2);
        phone.close();
        assertEquals(3, phone.flag(8));
        // 2 on the fire (6): +29; look at 1, then 29 on 1: +20; use 20: the text cutscene
        phone.walkTo(1, 7);
        phone.use(2);
        phone.close();
        phone.close();
        phone.close();
        assertTrue("fire put out: +29", phone.holds(29));
        phone.examineAt(6, 5);
        phone.close();
        phone.use(29);
        phone.close();
        assertTrue(phone.holds(20));
        phone.use(20);
        phone.close();
        assertEquals(1, phone.flag(20));
        phone.waitFor("the text cutscene", 10000, () -> phone.is("textMode"));
        phone.selectUntil("the cutscene's end", () -> phone.num("sequenceIndex") == 34);
        phone.waitForChapter(4, 10000);
        assertEquals(24, ((byte[][][]) phone.get("tileData"))[3][2][3]);
    }

    @Test
    public void chapter4() throws Exception {
        phone.close();
        // take 24 at [3][2], then 23 (look once, take it on the second close)
        phone.examineAt(3, 2);
        phone.close();
        phone.examine();
        phone.close();
        phone.close();
        phone.close();
        assertTrue("+23, door free", phone.holds(23) && phone.cell()[1] == 0);
        // into the sauna: 14 gives 15, which becomes 18 (needed to leave); 23 on 16
        phone.walkTo(3, 1);
        phone.goThrough(2);
        phone.examineAt(6, 6);
        phone.close();
        phone.examineItem(15);
        phone.close();
        assertTrue(phone.holds(18));
        phone.walkTo(2, 2);
        phone.use(23);
        phone.close();
        assertTrue(phone.is("hasKey"));
        // out through 28; 24 on 9, look at 9: 24 becomes 26; open 26
        phone.walkTo(1, 8);
        phone.goThrough(1);
        phone.walkTo(6, 2);
        phone.use(24);
        phone.close();
        assertEquals(2, phone.flag(24));
        phone.examine();
        phone.close();
        phone.close();
        assertTrue("24 became 26", phone.holds(26) && !phone.holds(24));
        phone.examineItem(26);
        phone.yes();
        // the cutscene holds at actionTimer 91 until dialog 39 is selected away
        phone.waitFor("dialog 39", 20000, () -> phone.num("actionTimer") > 52);
        phone.selectUntil("dialog 39 closed", () -> phone.num("actionTimer") >= 93);
        phone.waitForChapter(5, 30000);
        assertEquals(4, phone.num("area"));
    }
}
