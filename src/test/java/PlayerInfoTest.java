/*
 * Tests player info, status 7, for a player whose items, houses, company, shares and task are
 * seeded on the server before login. Recorder is a Graphics that only collects the strings a paint
 * draws; shown() joins them with bars so that assertions can match exact cells. field() reads
 * private members through reflection, and pressUntil repeats a key until a status is reached. The
 * tests run in name order on one session: a opens the screen and checks the resend and error after
 * a held reply, b walks the seven tabs and their popups, c leaves and reopens the screen, and d
 * checks that an error reply is not sent again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Info;
import stub.World;

/**
 * Player info (status 7) opened with digit 1 on the map: the 700_705 load (re-sent after 20 s
 * without a reply, its error shown once), the seven tabs with their popups, and back to the map. The player owns items,
 * houses, a company, shares and a task, all seeded in the stand-in before entering the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerInfoTest {
    static GameManager gm;

    /** Records the strings a paint draws, in order; draws nothing else. */
    static class Recorder extends Graphics {
        /**
         * Every drawString call adds its string here in paint order.
         */
        final List<String> text = new ArrayList<String>();
        /**
         * getFont and setFont keep a real font, so paint code that measures text still gets one.
         */
        Font font = Font.getDefaultFont();

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.add(s);
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }
    }

    /** The strings player info draws now, joined by '|'. */
    static String shown(GameManager gm) {
        Recorder r = new Recorder();
        gm.playerInfo.paint(r);
        // The bars at both ends let every string, including the first and last, be matched as
        // "|text|", so "|锦囊|2|" cannot match "锦囊|20".
        return "|" + String.join("|", r.text) + "|";
    }

    static String shown() {
        return shown(gm);
    }

    /** A private field of o. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object field(String name) throws Exception {
        return field(gm.playerInfo, name);
    }

    /** Presses a key until the game reaches a status: the map reads no keys while it awaits a reply. */
    static void pressUntil(GameManager gm, int keyCode, int status) throws Exception {
        // Each poll presses only while the status still differs, then reports whether it matches;
        // waitFor repeats this for up to 30 s.
        GameHarness.waitFor(() -> {
            if (gm.status != status) {
                GameHarness.press(gm, keyCode);
            }
            return gm.status == status;
        }, 30000);
    }

    /** The player's state, seeded before the login. */
    static void seed(World.Player p) {
        // item rows: id:name:price:effect:job:useLevel:flag:description:district:street, one per item held
        p.items.add("12:锦囊:300:50:0:1:1:恢复体力五十点:1:1");
        p.items.add("15:草鞋:100:20:0:1:1:行走省力:1:1");
        p.items.add("12:锦囊:300:50:0:1:1:恢复体力五十点:1:1");
        // The last field is the cost: 20000 + 15000 + 30000 gives the 65000 total, and this row's
        // 6000 and 12 are the loan and its periods shown in the popup.
        p.houses.add("1:1:101:东街小院:300:5001:6000:12:20000");
        p.houses.add("1:2:102:西街瓦房:200:5002:0:0:15000");
        p.houses.add("2:1:103:南城楼阁:500:5003:0:0:30000");
        // Three houses plus this company make the 4 counted against the limit of 5 on both tabs.
        p.companies.add("1:1:201:城东酒楼:800:6001:0:0:50000");
        p.stocks.add("600001:城东钱庄:300");
        p.stocks.add("600002:西域商行:200");
        p.children = 1;
        // The task's name and reward of 800 come first, followed by an item row in the bag's
        // format, which supplies the reward item.
        p.task = "收购一处房产:800:12:锦囊:300:2:50:0:1:1:恢复体力五十点:1:1";
    }

    @BeforeClass
    public static void enter() throws Exception {
        gm = GameHarness.start("1.0.0");
        GameHarness.enterMap(gm, PlayerInfoTest::seed);
    }

    @Test
    public void a_digitOneOpensAndLoadsReSentAfter20sWithoutReply() throws Exception {
        // These statics appear in basic information as rows 8 and 9: gold deposit cards 2 and
        // deposit 3456.
        GameUtil.gameState.accrued = 2;          // deposit cards and deposit, as a bank reply sets them
        GameUtil.gameState.totalCost = 3456;
        // Holds back the first reply, so the client times out, shows its notice and sends again.
        Info.holdBack = 1;
        pressUntil(gm, 49, 7);
        // lastRequestTime is set when the request goes out, which fixes the start time for
        // measuring the resend.
        GameHarness.waitFor(() -> gm.playerInfo.lastRequestTime > 0, 5000);
        long first = gm.playerInfo.lastRequestTime;
        GameHarness.waitFor(() -> field("infoRows") != null, 40000);
        // the timeout showed its notice, which key 2 closes
        assertEquals("[抱歉],网络繁忙连接失败!", field("popupText"));
        assertTrue((Boolean) field("showDetail"));
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> !(Boolean) field("showDetail"), 5000);
        // sent again once, 20 s after the first, and the held reply (25 s) loads it
        long again = gm.playerInfo.lastRequestTime - first;
        // The resend is expected 20 s after the first send; the window up to 24 s allows for
        // polling delay.
        assertTrue("re-sent after " + again, again >= 20000 && again < 24000);
        String[][] rows = (String[][]) field("infoRows");
        // 24 rows, the values that basic information pages through.
        assertEquals(24, rows.length);
        assertEquals("存款金卡", rows[8][0]);
        assertEquals("2", rows[8][1]);
        assertEquals("存款", rows[9][0]);
        assertEquals("3456", rows[9][1]);
        assertEquals(7, gm.status);
    }

    @Test
    public void b_sevenTabsWithPopupsAndPages() throws Exception {
        // items (the first tab shown): the merged bag, held / capacity, detail popup on key 0
        String s = shown();
        // "3/20" is three items held against a capacity of 20.
        assertTrue(s, s.contains("|道具信息|") && s.contains("|锦囊|2|草鞋|1|") && s.contains("|3/20|"));
        GameHarness.press(gm, -6);
        s = shown();
        assertTrue(s, s.contains("|说明|恢复体力五十点|") && s.contains("|价格|300|"));
        // The right soft key closes only the popup; the status stays 7.
        GameHarness.press(gm, -7);               // closes the popup only
        assertEquals(7, gm.status);
        // houses: two a page, total value, count against the limit, popup
        GameHarness.press(gm, -4);
        s = shown();
        assertTrue(s, s.contains("|房产信息|") && s.contains("|总价值:65000|") && s.contains("|4/5|")
                && s.contains("东街小院") && s.contains("西街瓦房") && !s.contains("南城楼阁"));
        GameHarness.press(gm, -6);
        s = shown();
        assertTrue(s, s.contains("|抵押贷款|6000|抵押期数|12|") && s.contains("|成本|20000|"));
        GameHarness.press(gm, -5);
        // Houses are shown two a page, so two downs bring the third house into view and the first
        // one out.
        GameHarness.press(gm, -2);
        GameHarness.press(gm, -2);
        s = shown();
        assertTrue(s, s.contains("南城楼阁") && !s.contains("东街小院"));
        // companies
        GameHarness.press(gm, -4);
        s = shown();
        assertTrue(s, s.contains("|企业信息|") && s.contains("|总价值:50000|") && s.contains("城东酒楼") && s.contains("|4/5|"));
        GameHarness.press(gm, -6);
        assertTrue(shown().contains("|月现金流|800|"));
        GameHarness.press(gm, -7);
        // stocks
        GameHarness.press(gm, -4);
        s = shown();
        assertTrue(s, s.contains("|股票信息|") && s.contains("|城东钱庄|300|西域商行|200|"));
        // next level's requirements, at level 0, paged by five
        GameHarness.press(gm, -4);
        s = shown();
        assertTrue(s, s.contains("|升级条件|") && s.contains("|当前级别：|平民0级|下一级：|平民1级|资产：|50000|"));
        // The level requirements page by five, so down shows the rows after assets.
        GameHarness.press(gm, -2);
        s = shown();
        assertTrue(s, s.contains("|企业：|0|道具：|推荐信|道具：|地契|"));
        // the current task
        GameHarness.press(gm, -4);
        // The bars are removed because the task text can be wrapped across several draws.
        s = shown().replace("|", "");
        assertTrue(s, s.contains("当前任务") && s.contains("收购一处房产") && s.contains("奖励金额：800") && s.contains("奖励道具：锦囊"));
        // basic information: right wraps to it; 24 values paged by five
        GameHarness.press(gm, -4);
        s = shown();
        assertTrue(s, s.contains("|基本信息|") && s.contains("|职业|平民|体力状况|400/400|") && !s.contains("现金流"));
        GameHarness.press(gm, -2);
        GameHarness.press(gm, -2);
        s = shown();
        assertTrue(s, s.contains("|现金流|1240|固定收入|300|税金|210|"));
        GameHarness.press(gm, -2);
        GameHarness.press(gm, -2);
        s = shown();
        assertTrue(s, s.contains("|房企支出|500|房租|0|交通费|50|其他支出|50|") && !s.contains("小孩个数"));
        GameHarness.press(gm, -1);
        s = shown();
        assertTrue(s, s.contains("|负债|0|贷款利息|0|小孩个数|1|小孩支出|100|"));
        // left on the first tab wraps to the last
        GameHarness.press(gm, -3);
        // Left from basic information, the first tab in order, wraps round to the task tab.
        assertTrue(shown().contains("|当前任务|"));
    }

    @Test
    public void c_backLeavesForTheMap() throws Exception {
        GameHarness.press(gm, -7);
        GameHarness.waitStatus(gm, 4);
        assertTrue(GameHarness.current() == gm);
        // the next visit starts again on the items tab, loading afresh
        pressUntil(gm, 49, 7);
        // A new visit starts on the items tab again, and initialized turns true only after the
        // fresh load.
        assertTrue(shown().contains("|道具信息|"));
        GameHarness.waitFor(() -> (Boolean) field("initialized"), 20000);
        GameHarness.press(gm, -7);
        GameHarness.waitStatus(gm, 4);
    }

    @Test
    public void d_anErrorReplyShowsItsTextAndIsNotSentAgain() throws Exception {
        // The error reply lowers this counter; finding 1 after the 1.5 s pause means only one
        // request went out.
        Info.elsewhere = 2;
        pressUntil(gm, 49, 7);
        GameHarness.waitFor(() -> String.valueOf(field("popupText")).endsWith("您的帐号已在另一台机器登陆"), 20000);
        Thread.sleep(1500);
        assertEquals(1, Info.elsewhere);
        GameHarness.press(gm, -7);               // closes the notice
        GameHarness.waitFor(() -> !(Boolean) field("showDetail"), 5000);
        pressUntil(gm, -7, 4);
        // Cleared so that no later visit gets an error.
        Info.elsewhere = 0;
    }
}
