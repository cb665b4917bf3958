/*
 * Plays one game through a series of rolls with EventSteps, answering the event screens by key
 * and, after each event, checking the world's cash and lists against the client's GameState
 * tables. The cases depend on each other: cash, owned houses and companies and the position carry
 * over from one roll to the next. ids lets the order of owned entries be compared between both
 * forms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stub.World;

/** Tile 0 purchases, tile 1 market sales, charity short of cash and the management course. */
public class ChanceTest {
    /**
     * Column 5 of each client row, so the order of owned entries can be compared with the world's
     * list.
     */
    static List<String> ids(String[][] rows) {
        List<String> ids = new ArrayList<String>();
        for (String[] r : rows) {
            ids.add(r[5]);
        }
        return ids;
    }

    /**
     * Field 5 of each colon-separated entry: "东市:人民路:101:临街小屋:300:11:0:0:30000" gives "11".
     */
    static List<String> ids(List<String> rows) {
        List<String> ids = new ArrayList<String>();
        for (String r : rows) {
            ids.add(r.split(":")[5]);
        }
        return ids;
    }

    @Test
    public void buySellUpgradeAndCashShort() throws Exception {
        World.Player p = EventSteps.enter(q -> {
            q.cash = 10000;
            q.houses.add("东市:人民路:101:临街小屋:300:11:0:0:30000");
            q.houses.add("东市:人民路:101:临街小屋:300:12:0:0:30000");
            q.companies.add("东市:人民路:201:杂货铺:200:21:0:0:1000");
            q.companies.add("东市:人民路:201:杂货铺:200:22:0:0:1000");
        });
        GameState player = GameUtil.gameState;
        // tile 0, a house of 30000 with 10000 cash: paid at once it offers the bank, back returns
        // to the offer, and in instalments the first payment of 3000 buys it
        EventSteps.roll(1, 1);
        EventSteps.at(34);
        EventSteps.key(-5, 29);
        EventSteps.key(-7, 34);
        GameHarness.press(EventSteps.gm, -2);
        EventSteps.key(-5, 31);
        EventSteps.key(-5, 25);
        EventSteps.close();
        // 10000 − 3000 = 7000 cash; the bought house is the third row, with 30000 − 3000 = 27000
        // left in column 6.
        assertEquals(7000, p.cash);
        EventSteps.sameCash(p);
        assertEquals(ids(p.houses), ids(player.houseTable));
        assertEquals("27000", player.houseTable[2][6]);

        // tile 5, charity of 12000 with 7000 cash: the bank offer's back returns to the charity;
        // its confirm opens the bank at withdrawal, whose back returns to the charity too
        EventSteps.roll(6, 5);
        EventSteps.at(5);
        EventSteps.key(-5, 29);
        EventSteps.key(-7, 5);
        EventSteps.key(-5, 29);
        GameHarness.press(EventSteps.gm, -5);
        GameHarness.waitStatus(EventSteps.gm, 5);
        Thread.sleep(300);
        GameHarness.press(EventSteps.gm, -7);
        EventSteps.at(5);
        GameHarness.press(EventSteps.gm, -7);
        GameHarness.waitStatus(EventSteps.gm, 4);
        // Backing out of the charity and the bank spends nothing.
        assertEquals(7000, p.cash);

        // tile 7, the management course (RES_JK kind 1) raises 财商
        EventSteps.roll(8, 2);
        EventSteps.roll(9, 1);
        EventSteps.prompt(-5);
        EventSteps.at(7);
        GameHarness.press(EventSteps.gm, -2);
        EventSteps.key(-5, 18);
        EventSteps.key(-5, 15);
        EventSteps.close();
        assertEquals(15, player.maxEnergy);
        EventSteps.sameCash(p);

        // tile 1, the market buys house 101: the second of the three rows is sold
        EventSteps.roll(14, 5);
        EventSteps.prompt(-7);
        EventSteps.roll(2, 4);
        EventSteps.at(1);
        EventSteps.key(-5, 23);
        // Three rows: the two seeded houses 101 and the one bought on tile 0.
        assertEquals(3, EventSteps.es().storeRows.length);
        GameHarness.press(EventSteps.gm, -2);
        EventSteps.key(-5, 24);
        EventSteps.close();
        // Choosing the second row sells the one with id 12, and both lists keep the same order.
        assertEquals(2, p.houses.size());
        assertTrue(!ids(p.houses).contains("12"));
        assertEquals(ids(p.houses), ids(player.houseTable));
        EventSteps.sameCash(p);

        // tile 0, company 201 upgraded to 202, paid at once: the second 201 is replaced
        p.chance = 2;
        EventSteps.roll(8, 6);
        EventSteps.roll(14, 6);
        EventSteps.prompt(-7);
        EventSteps.roll(1, 3);
        EventSteps.at(34);
        EventSteps.key(-5, 32);
        GameHarness.press(EventSteps.gm, -2);
        EventSteps.key(-5, 25);
        EventSteps.close();
        assertEquals(ids(p.companies), ids(player.companyTable));
        // The first company keeps id 21, while the second row now reads 202 in column 2.
        assertEquals("21", player.companyTable[0][5]);
        assertEquals("202", player.companyTable[1][2]);
        EventSteps.sameCash(p);

        // tile 1, the market buys house 102, which the player does not own
        EventSteps.roll(2, 1);
        EventSteps.at(1);
        // Without a house 102, the market goes to state 22 and closes, selling nothing.
        EventSteps.key(-5, 22);
        EventSteps.close();
        assertEquals(2, p.houses.size());
    }
}
