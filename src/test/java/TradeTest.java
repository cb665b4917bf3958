/*
 * Drives the game's trade screen end to end against server replies produced by the stub package's
 * Trade and World classes, asserting on both the server's player record and the client's
 * GameUtil.gameState. One class-level setup logs a single player in, and the tests run in name
 * order on that same session. Each test's cash, bag and property changes are therefore the next
 * test's starting point. Every test opens the screen from the map with a digit key, walks the
 * menus by waiting for TradeScreen.state numbers, and backs out to the map. Helpers read
 * TradeScreen's private fields by reflection and repeat each key press until a snapshot of those
 * fields changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Trade;
import stub.World;

/**
 * The trade centre through the real TradeScreen (status 6), replies from the stand-in: the shop,
 * the item market, using an item on oneself, cash short -> the bank and back, the house and
 * company markets and the stock hall. The tests follow each other in one game run; each starts
 * and ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {
    /**
     * Static and shared because the game is started and logged in only once, in enter().
     */
    static GameManager gm;
    /**
     * The server-side record of the logged-in player; tests read and change it directly, and
     * cash() compares its cash with what the client shows.
     */
    static World.Player p;

    /** GameHarness.enterMap, with the player set up before the login. */
    @BeforeClass
    public static void enter() throws Exception {
        gm = GameHarness.start("1.0.0");
        // The lambda edits the player before login, so the client's first replies already carry
        // these values. In the house and company rows, Bank reads field 6 as a mortgage amount and
        // field 7 as periods left; both are 0 here, so neither row is mortgaged.
        p = GameHarness.enterMap(gm, q -> {
            q.cash = 50000;
            q.stamina = 350;
            // One house plus one company already owned against a limit of 2 makes the first
            // purchase in propertyMarket refused.
            q.propertyLimit = 2;
            q.houses.add("1:1:3101:茅草屋:100:7001:0:0:4000");
            q.companies.add("2:2:4101:茶馆:300:7101:0:0:8000");
            q.stocks.add("600001:城东钱庄:100");
        });
    }

    /** Back to the map if an earlier test stopped on TradeScreen. */
    @Before
    public void map() throws Exception {
        // At most 20 back presses, after which waitStatus fails the test instead of looping; on
        // the normal path status is already 4 and no key is pressed.
        for (int i = 0; i < 20 && gm.status != 4; i++) {
            GameHarness.press(gm, -7);
        }
        GameHarness.waitStatus(gm, 4);
    }

    static Trade trade() {
        return Trade.current;
    }

    /** Presses a map key until TradeScreen (status 6) is up (a map request in flight drops keys). */
    static void open(int key) throws Exception {
        // Waiting for the map first keeps the key from landing on a screen that is still closing;
        // up to 50 presses cover keys dropped while a request is in flight.
        GameHarness.waitStatus(gm, 4);
        for (int i = 0; gm.status != 6 && i < 50; i++) {
            GameHarness.press(gm, key);
        }
        GameHarness.waitStatus(gm, 6);
    }

    /** TradeScreen's own state, its cursors and flags, the queue and the typed text (what a key changes). */
    static String snap() throws Exception {
        // The snapshot is the status, TradeScreen.state, every non-static int, byte or boolean
        // field in declaration order, the message count (-1 with no queue) and the typed text.
        // keys() treats any change as the key's effect. idleTicks is left out because it changes
        // without a key and would make every press look effective.
        StringBuilder b = new StringBuilder().append(gm.status).append(',').append(TradeScreen.state);
        for (java.lang.reflect.Field f : TradeScreen.class.getDeclaredFields()) {
            Class<?> t = f.getType();
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getName().equals("idleTicks")
                    && (t == int.class || t == byte.class || t == boolean.class)) {
                f.setAccessible(true);
                b.append(',').append(f.get(gm.tradeScreen));
            }
        }
        String[][] m = (String[][]) get("messages");
        return b.append(',').append(m == null ? -1 : m.length).append(',').append(typed()).toString();
    }

    /** The text typed so far, the character still pending included. */
    static String typed() throws Exception {
        // digits() expects the old text plus exactly one digit, so the uncommitted pending part
        // must be counted, or a typed digit would look lost and be pressed again.
        java.lang.reflect.Field f = TextInput.class.getDeclaredField("pending");
        f.setAccessible(true);
        return gm.tradeScreen.input.text + f.get(gm.tradeScreen.input);
    }

    /** Presses each key until the screen shows its effect (a key set while a frame ends is lost). */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            String before = snap();
            // Up to 5 presses per key, each followed by up to 1.5 s of polling every 20 ms. A key
            // is pressed again only while the snapshot is unchanged. If all 5 attempts fail, the
            // method returns quietly and the next wait or assertion reports the failure.
            for (int i = 0; i < 5 && snap().equals(before); i++) {
                gm.keyPressed(c);
                long end = System.currentTimeMillis() + 1500;
                while (System.currentTimeMillis() < end && snap().equals(before)) {
                    Thread.sleep(20);
                }
            }
            // The pause lets the screen settle before the next key's snapshot is taken.
            Thread.sleep(100);
        }
    }

    /** Types a number into the screen's digits-only TextInput, one key per digit. */
    static void digits(String number) throws Exception {
        // The key code is the character itself ('0' is 48). For example, with "3" typed, pressing
        // '1' succeeds once the text reads "31".
        for (char c : number.toCharArray()) {
            String want = typed() + c;
            for (int i = 0; i < 5 && !typed().equals(want); i++) {
                gm.keyPressed(c);
                long end = System.currentTimeMillis() + 1500;
                while (System.currentTimeMillis() < end && !typed().equals(want)) {
                    Thread.sleep(20);
                }
            }
        }
    }

    static Object get(String name) throws Exception {
        java.lang.reflect.Field f = TradeScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // A misspelt field name throws NoSuchFieldException and fails the calling test.
        return f.get(gm.tradeScreen);
    }

    static void waitState(int state) throws Exception {
        try {
            // Both the state number and a false waiting flag are required, so a state reached
            // while a request is still out does not count; the limit is 30 s.
            GameHarness.waitFor(() -> TradeScreen.state == state && !(Boolean) get("waiting"), 30000);
        } catch (AssertionError e) {
            // Rethrown so that the failure names the state and status actually reached.
            throw new AssertionError("state " + TradeScreen.state + ", status " + gm.status + ", not " + state);
        }
    }

    /** Waits for the message at the head of the queue to hold the text, then dismisses it with key. */
    static void message(String text, int key) throws Exception {
        GameHarness.waitFor(() -> {
            String[][] m = (String[][]) get("messages");
            // The rows of the message at msgIndex are joined, so a text broken across lines still
            // matches.
            return m != null && String.join("", m[(Byte) get("msgIndex")]).contains(text);
        }, 30000);
        // The tests pass -5 to close a notice and -6 where the message asks a question, such as
        // the bank offer in dCash or the sale confirm.
        keys(key);
    }

    /** The cursor moves down to the row whose column 0 is id. */
    static void pick(String rowsField, String id) throws Exception {
        String[][] rows = (String[][]) get(rowsField);
        // Counts from row 0 and presses down once per row before the match, so a match at row 2
        // takes two presses. This relies on the cursor being at row 0. An id that is absent runs
        // past the array and throws.
        for (int i = 0; !rows[i][0].equals(id); i++) {
            keys(-2);
        }
    }

    /** Leaves TradeScreen from any menu by the back key; ends on the map. */
    static void leave(int backs) throws Exception {
        // backs is the menu depth to climb: 3 from the sell list in aShop, 2 in most tests, 4 from
        // the quantity screen in dCash.
        for (int i = 0; i < backs; i++) {
            keys(-7);
        }
        GameHarness.waitStatus(gm, 4);
    }

    /**
     * Column 3 of a shop row is the stock left, asserted as "27" after 3 of the 30 are bought.
     */
    static String[] shopRow(String id) throws Exception {
        for (String[] row : trade().shop) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** The stand-in's cash and the cash TradeScreen and the HUD show (credit) agree. */
    static void cash(long expected) {
        // Only p.cash is compared. Bank.setCash moves whole units of 10,000,000 into coins, so
        // this check holds only while the total stays below that unit.
        assertEquals(expected, p.cash);
        assertEquals(expected, GameUtil.gameState.credit);
    }

    @Test
    public void aShopBuyAndSell() throws Exception {
        // Expected amounts are relative to the cash at the start, since earlier tests have already
        // changed it.
        long cash = p.cash;
        open(50);
        waitState(10);
        keys(-6);
        waitState(20);
        keys(-6);
        waitState(21);
        pick("shopRows", "101");            // 人参, 500, 30 in stock
        keys(-6);
        waitState(23);
        // Four quantities in turn: 0 is refused, 31 exceeds the 30 in stock, 21 exceeds the bag's
        // 20, and 3 is bought at 500 each, 1500 in all.
        digits("0");
        keys(-6);
        message("大于零的数值", -5);
        digits("31");
        keys(-6);
        message("大于剩余道具数量", -5);
        digits("21");                       // the bag holds 20
        keys(-6);
        message("您还能携带20个道具", -5);
        digits("3");
        keys(-6);
        message("共花费金额:1500", -5);
        waitState(21);
        cash(cash - 1500);
        assertEquals(3, Trade.count(p, "101"));
        assertEquals("27", shopRow("101")[3]);
        // gameState.pending reads 3 here, the number of items now in the bag.
        assertEquals(3, GameUtil.gameState.pending);

        // Back to the shop menu, down one row and select, which reaches the sell list, state 22.
        keys(-7, -2, -6);                   // 出售道具
        waitState(22);
        keys(-6);
        waitState(24);
        // 4 is more than the 3 owned. Selling 1 then pays 250, half the 500 price, so cash ends
        // 1500 - 250 = 1250 below the start.
        digits("4");
        keys(-6);
        message("实际拥有数量", -5);
        digits("1");
        keys(-6);
        message("并获得金额250", -5);
        waitState(22);
        cash(cash - 1250);
        assertEquals(2, Trade.count(p, "101"));
        // The client's count in its first bag row agrees with the server: 2.
        assertEquals("2", GameUtil.gameState.itemTable[0][3]);
        leave(3);
    }

    @Test
    public void bItemMarketBuyListRepriceWithdraw() throws Exception {
        long cash = p.cash;
        open(50);
        waitState(10);
        keys(-2, -6);                       // 道具交易
        waitState(30);
        keys(-6);                           // 购买道具: 王掌柜's 3 灵芝 at 600
        waitState(31);
        keys(-6);
        waitState(34);
        // 4 is more than the 3 listed by the seller; buying 2 at 600 costs 1200 and leaves 1 in
        // that listing.
        digits("4");
        keys(-6);
        message("购买数量", -5);
        digits("2");
        keys(-6);
        message("您已支付金额1200", -5);
        waitState(31);
        cash(cash - 1200);
        assertEquals(2, Trade.count(p, "102"));
        assertEquals(1, trade().items.get(0).qty);

        keys(-7, -2, -6);                   // 登记道具
        waitState(32);
        // Item 101 is down to 2 after aShop; listing 1 of them must leave 1 in the bag.
        pick("itemRows", "101");
        keys(-6);
        waitState(35);
        digits("1");                        // quantity, then down to the price
        keys(-2);
        digits("0");
        keys(-6);
        message("大于零的数值", -5);
        digits("700");
        Trade.lost = 1;                     // the reply is lost: nothing leaves the bag
        keys(-6);
        message("数据接收失败", -5);
        waitState(35);
        // 4 equals 2 of item 101 plus the 2 of item 102 just bought, so the lost reply took
        // nothing from the bag.
        assertEquals(4, GameUtil.gameState.pending);
        // digits() appends to whatever is already typed, so this step relies on the input being
        // empty after the failed reply.
        digits("700");
        keys(-6);
        message("人参到交易中心", -5);
        waitState(30);
        assertEquals(1, Trade.count(p, "101"));
        // The new listing comes second, after the one bought from. The reprice assertion reads
        // this same reference, so it relies on the server changing the listing in place.
        Trade.ItemListing mine = trade().items.get(1);
        assertEquals(p.id, mine.seller);
        assertEquals(700, mine.price);
        assertEquals(3, GameUtil.gameState.pending);

        keys(-2, -6);                       // 历史记录: my listings
        waitState(33);
        keys(-6);
        waitState(36);
        digits("0");
        keys(-6);
        message("大于零的数值", -5);
        digits("650");
        keys(-6);
        message("更改价格成功", -5);
        waitState(30);
        assertEquals(650, mine.price);

        // Back into my listings on the same row; the second entry of the action screen withdraws
        // the listing, giving back the 1 unit: bag 2, one listing left, pending 4.
        keys(-6);
        waitState(33);
        keys(-6);
        waitState(36);
        keys(-2, -6);                       // 撤消交易
        message("从交易中心取消登记", -5);
        waitState(30);
        assertEquals(1, trade().items.size());
        assertEquals(2, Trade.count(p, "101"));
        assertEquals(4, GameUtil.gameState.pending);
        leave(2);
    }

    @Test
    public void cUseItemOnOneself() throws Exception {
        // The client shows stamina in minCapacity. 350 + 100 would be 450, yet 400 is expected and
        // a second use is refused with the 最大上限 message, so stamina stops at 400 here.
        assertEquals(350, GameUtil.gameState.minCapacity);
        open(52);                           // digit 4: the item list to use an item
        waitState(70);
        pick("usableRows", "102");          // 灵芝, +100 stamina
        keys(-6);
        waitState(71);
        keys(-6);                           // on oneself (first target row)
        GameHarness.waitFor(() -> GameUtil.gameState.minCapacity == 400, 30000);
        assertEquals(400, p.stamina);
        // One of the two 102 items from bItem is used up; pending 3 is 2 of item 101 plus 1 of
        // item 102.
        assertEquals(1, Trade.count(p, "102"));
        assertEquals(3, GameUtil.gameState.pending);
        waitState(71);
        keys(-6);                           // stamina is full now
        message("最大上限", -5);
        assertEquals(1, Trade.count(p, "102"));
        // Checked again after leaving, to show the shown stamina survives the return to the map.
        leave(2);
        assertEquals(400, GameUtil.gameState.minCapacity);
    }

    @Test
    public void dCashShortGoesToTheBankAndBack() throws Exception {
        long cash = p.cash;
        open(50);
        waitState(10);
        keys(-6);
        waitState(20);
        keys(-6);
        waitState(21);
        pick("shopRows", "301");            // 宝马 at 90000, more than the cash
        keys(-6);
        waitState(23);
        digits("1");
        keys(-6);
        // Accepting the offer switches the client to status 5, where it shows BankScreen. That
        // screen's state is private and is read by reflection like TradeScreen's fields.
        message("是否转到钱庄", -6);
        GameHarness.waitStatus(gm, 5);
        java.lang.reflect.Field bank = BankScreen.class.getDeclaredField("state");
        bank.setAccessible(true);
        GameHarness.waitFor(() -> bank.getInt(gm.bankScreen) == 30, 20000); // the withdrawal page
        // Backing out of the bank returns to the same quantity screen, with the message queue
        // emptied and nothing bought or paid.
        keys(-7);
        GameHarness.waitStatus(gm, 6);
        assertEquals(23, TradeScreen.state);
        assertNull(get("messages"));
        cash(cash);
        assertTrue(Trade.count(p, "301") == 0);
        leave(4);
    }

    static Trade.PropertyListing listing(int type) {
        for (Trade.PropertyListing l : trade().properties) {
            if (l.type == type && l.seller == p.id) {
                return l;
            }
        }
        return null;
    }

    /**
     * One property market (menu entry 2 houses, 3 companies; tables houseTable / companyTable):
     * at the limit the purchase is refused, quick-sell after the confirm dialog, buy, list (a price
     * of 0 refused, a lost reply keeps the property), reprice, withdraw.
     */
    void propertyMarket(int entry, int type, String limitText, java.util.List<String> owned, int gain, String bought,
            int price) throws Exception {
        // Entry 2 gives base 40 and entry 3 gives base 50; the submenus the test walks are
        // numbered base+1 to base+8.
        int base = entry * 10 + 20;         // 40 houses, 50 companies
        long cash = p.cash;
        open(50);
        waitState(10);
        // The entry number is also the count of down presses from the first row of menu 10.
        for (int i = 0; i < entry; i++) {
            keys(-2);
        }
        keys(-6);
        waitState(base);
        // turnCount follows the total number of houses and companies owned in these steps: 2 here,
        // 1 after the quick sale, 2 again after buying.
        assertEquals(2, GameUtil.gameState.turnCount);
        keys(-6);                           // buy: the market
        waitState(base + 1);
        keys(-6);
        message(limitText, -5);          // owned 2, the limit is 2
        waitState(base + 1);
        // Shows that the refused purchase still sent a 1200_1207_ request to the server.
        assertTrue(GameHarness.server.lastRequest.startsWith("1200_1207_"));
        assertNull(get("messages"));

        // From the buy list: back, then down twice to the quick-sale entry.
        keys(-7, -2, -2, -6);               // quick sale of the one owned
        waitState(base + 3);
        keys(-6);
        waitState(base + 7);
        keys(-6);
        // -6 accepts the sale confirm, then the notice showing the gain is closed: 2000 for the
        // house, 4000 for the company.
        message("确定出售", -6);
        message("获得金额:" + gain, -5);
        waitState(base);
        // The local expected total is updated in place so that later steps stay relative to it.
        cash(cash += gain);
        assertTrue(owned.isEmpty());
        assertEquals(1, GameUtil.gameState.turnCount);

        // Two up presses return from the quick-sale row to the buy row.
        keys(-1, -1, -6);                   // buy again, now under the limit
        waitState(base + 1);
        keys(-6);
        waitState(base + 5);
        keys(-6);
        message("花费金额:" + price, -5);
        waitState(base);
        cash(cash -= price);
        assertEquals(1, owned.size());
        // owned is the server player's own list, so its size and content show the server's state,
        // not the client's.
        assertTrue(owned.get(0).contains(bought));
        assertEquals(2, GameUtil.gameState.turnCount);

        keys(-2, -6);                       // list it
        waitState(base + 2);
        keys(-6);
        waitState(base + 6);
        digits("0");
        keys(-6);
        message("大于零的数值", -5);
        digits("7000");
        Trade.lost = 1;                     // the reply is lost: the property stays
        keys(-6);
        message("数据接收失败", -5);
        waitState(base + 6);
        // One row still in the client's table after the lost reply means the property was not
        // listed.
        assertEquals(1, (type == 1 ? GameUtil.gameState.houseTable : GameUtil.gameState.companyTable).length);
        // As in the item market, the price is typed again into input that must be empty.
        digits("7000");
        keys(-6);
        message("您的登记价格是", -5);
        waitState(base);
        assertTrue(owned.isEmpty());
        // listing() matches by type and by this player as seller; it returns null when nothing
        // matches, which would throw here.
        assertEquals(7000, listing(type).price);

        // Down twice from the list entry reaches my listings; on its action screen (base+8) the
        // price comes first and withdraw is one row down.
        keys(-2, -2, -6);                   // my listings: reprice
        waitState(base + 4);
        keys(-6);
        waitState(base + 8);
        digits("6500");
        keys(-6);
        message("价格更改成功", -5);
        waitState(base);
        assertEquals(6500, listing(type).price);

        keys(-6);                           // my listings: withdraw
        waitState(base + 4);
        keys(-6);
        waitState(base + 8);
        keys(-2, -6);
        message("从交易中心取消登记", -5);
        waitState(base);
        assertNull(listing(type));
        assertEquals(1, owned.size());
        assertEquals(1, (type == 1 ? GameUtil.gameState.houseTable : GameUtil.gameState.companyTable).length);
        assertEquals(2, GameUtil.gameState.turnCount);
        leave(2);
    }

    @Test
    public void eHouseMarket() throws Exception {
        propertyMarket(2, 1, "房产数目达到上限", p.houses, 2000, "青砖瓦房", 6000);
    }

    @Test
    public void fCompanyMarket() throws Exception {
        propertyMarket(3, 2, "物业数目达到上限", p.companies, 4000, "米铺", 15000);
    }

    @Test
    public void gStockHall() throws Exception {
        long cash = p.cash;
        open(50);
        waitState(10);
        keys(-2, -2, -2, -2, -6);           // 股票大厅
        // Names and prices arrive separately, so the test waits for row 0's price column to read
        // "12" before checking any row.
        GameHarness.waitFor(() -> "12".equals(((String[][]) get("marketRows"))[0][2]), 30000);
        String[][] rows = (String[][]) get("marketRows");
        assertEquals("城东钱庄", rows[0][1]);   // names from RES_ST, prices from 900_902
        assertEquals("西域商行", rows[1][1]);
        // The server's price for 600002 is changed directly; key 5 is pressed again, up to 20
        // times, until row 1 shows 29.
        trade().stocks.get("600002").price = 29;
        for (int i = 0; i < 20 && !"29".equals(((String[][]) get("marketRows"))[1][2]); i++) {
            GameHarness.press(gm, 53);      // key 5 refreshes the prices
        }
        assertEquals("29", ((String[][]) get("marketRows"))[1][2]);

        keys(-2, -6, -6);                   // 西域商行: the curve of its last five prices
        waitState(62);
        // copyOfRange(…, 4, 9) takes columns 4 to 8 of hall row 1.
        assertEquals("30:28:26:27:25", String.join(":", java.util.Arrays.copyOfRange(((String[][]) get("marketRows"))[1], 4, 9)));
        keys(-7);
        waitState(60);
        keys(-6, -2, -6);                   // buy
        waitState(63);
        digits("0");
        keys(-6);
        message("大于零的数值", -5);
        // 100 shares at 29 cost 2900.
        digits("100");
        keys(-6);
        message("您的剩余现金是", -5);
        waitState(60);
        cash(cash -= 2900);
        assertTrue(p.stocks.contains("600002:西域商行:100"));

        keys(-6, -2, -6);                   // sell
        waitState(64);
        digits("0");
        keys(-6);
        message("大于零的数值", -5);
        // Selling 40 of the 100 at 29 gives 1160 and leaves 60.
        digits("40");
        keys(-6);
        message("获得现金：1160", -5);
        waitState(60);
        cash(cash += 1160);
        assertTrue(p.stocks.contains("600002:西域商行:60"));

        keys(-6, -2, -6);                   // my stocks
        waitState(61);
        String[][] mine = GameUtil.gameState.stockTable;
        assertEquals(2, mine.length);
        assertEquals("100", mine[0][2]);
        assertEquals("60", mine[1][2]);
        // buying 城东钱庄 here (hall row 0) updates its hall row, not the hall cursor's (row 1)
        String left = ((String[][]) get("marketRows"))[1][3];
        // 10 shares of 城东钱庄 at 12 cost 120, taking that holding from 100 to 110, while row 1's
        // column 3 must keep the value saved in left.
        keys(-6, -2, -6);
        waitState(63);
        digits("10");
        keys(-6);
        message("您的剩余现金是", -5);
        waitState(61);
        cash(cash -= 120);
        assertTrue(p.stocks.contains("600001:城东钱庄:110"));
        assertEquals(left, ((String[][]) get("marketRows"))[1][3]);
        leave(2);
    }
}
