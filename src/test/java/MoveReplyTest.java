import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Moves;
import stub.World;

/**
 * The parts of a move reply (GameSyncThread.parseResponse), each sent by the stand-in when the
 * player's state says so. The moves go from one empty tile (type 13: nodes 0, 8, 15) to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveReplyTest extends MapScene {
    /**
     * The second player, on node 5 of the same district and street as the tester; the tests drive
     * its moves, level and friendship.
     */
    static World.Player other;

    @BeforeClass
    public static void start() throws Exception {
        // Seeds the tester before login: job 1 at level 1, one house for the forced sale, and two
        // identical items, one of which the thieves take later.
        enter(player -> {
            player.job = 1;                           // a doctor (level 1) with a house and two items
            player.level = 1;
            player.houses.add("东市:人民路:301:小院:100:9001:0:0:20000");
            player.items.add("101:体力丸:200:50:0:0:0:补充体力:0:0");
            player.items.add("101:体力丸:200:50:0:0:0:补充体力:0:0");
        });
        // Added after the tester and placed on the same street so that it appears as a neighbour;
        // its pin "77" is repeated at the end of the post that moves it.
        other = GameHarness.world.addPlayer("other", "123", "小红");
        other.pin = "77";
        other.district = "1";
        other.street = "1";
        other.node = 5;
        other.sex = 2;
        other.job = 1;
        other.level = 3;
    }

    /** Waits until the text shows in the message box under the map. */
    static void waitMessage(final String text) throws Exception {
        // The lines are joined because a message may be wrapped across several of them; the 30 s
        // wait covers the gap between replies.
        GameHarness.waitFor(() -> scene.messageLines != null && String.join("", scene.messageLines).contains(text), 30000);
    }

    @Test
    public void a_streetPlayersChatAndTickers() throws Exception {
        // effectIds 2 is the icon for a player seen for the first time.
        GameHarness.waitFor(                          // field 0: the other player on node 5, new: its icon
                () -> scene.effectInfo != null && scene.effectIds[0] == 2, 30000);
        assertEquals("5", scene.effectInfo[0][0]);
        assertEquals("小红", scene.effectInfo[0][2]);
        // A public line and a private inbox line both end up in the message box in the form
        // "name说:text".
        Moves.say(GameHarness.world, other, "你好");   // field 5: a public line and a private one
        p.inbox.add("小红:悄悄话");
        // The higher cash raises the other player to level 4 on the next reply, which the ticker
        // announces.
        other.cash = 200000;                           // field 6: the other player moves and levels up
        // The move request, with its fields joined by underscores, puts the other player on node 6
        // and ends with its pin.
        post("700_704_" + other.id + "_6_1_0_0_0_77"); // on a node new to the map: its icon again
        GameHarness.waitFor(() -> scene.effectInfo[0][0].equals("6") && scene.effectIds[0] == 3, 30000);
        waitMessage("小红说:你好");
        waitMessage("小红说:悄悄话");
        assertEquals(1, GameUtil.hoverIndex);
        assertEquals("小红升到4级", scene.tickerTexts[0]);
    }

    @Test
    public void b_friendRequestsAndMessages() throws Exception {
        World.Player third = GameHarness.world.addPlayer("third", "123", "小刚");
        // Both requests are queued together and shown one after the other: the first is accepted
        // with the left soft key, the second refused with the right.
        p.friendRequests.add(other.id + ":小红");
        p.friendRequests.add(third.id + ":小刚");
        waitDialog("玩家 小红想加您为好友");
        GameHarness.press(gm, -6);                    // accept: 1500_1503
        waitDialog("玩家 小刚想加您为好友");
        GameHarness.press(gm, -7);                    // refuse: 1500_1504
        // The refusal reaches the third player as a message; waiting for it also means the
        // acceptance before it has been handled.
        GameHarness.waitFor(() -> third.messages.size() == 1, 30000);
        assertTrue(p.friends.contains(other.id) && other.friends.contains(p.id));
        assertEquals("玩家小明#拒绝加您为好友.", third.messages.get(0));
        // Sets the pin that the following post sends back, for the acceptance that arrives on the
        // tester's side.
        third.pin = "78";                             // field 11: the third player accepts the tester
        post("1500_1503_" + third.id + "_" + p.id + "_78");
        waitDialog("玩家小刚同意加您为好友.");
        GameHarness.press(gm, -5);
    }

    @Test
    public void c_settlementAndForcedSale() throws Exception {
        // One move short of the month end, so the next roll settles the month; with only 100 cash
        // and no deposit, the 5000 loss forces the house to be sold for 4900.
        p.moves = Moves.month - 1;                    // the month ends with this move: 5000 short,
        p.cash = 100;                                 // no deposit, so the bank sells the house
        p.spent = 6000;
        roll(8);
        waitDialog("您已收到本月结算!月结亏损金额:5000当前现金:0");
        GameHarness.press(gm, -5);
        waitDialog("变卖您的部分房产");
        GameHarness.press(gm, -5);
        waitDialog("[钱庄提示]:东市人民路房产[小院]被抵押折现:4900");
        GameHarness.press(gm, -5);
        waitDialog("盛世钱庄");                        // the bank's invitation, declined
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> scene.dialogLines == null, 30000);
        // After the sale and the declined bank offer, credit is 0 and the client holds no house
        // table.
        assertEquals(0, scene.player.credit);
        assertNull(scene.player.houseTable);
        assertTrue(p.houses.isEmpty());
        // Lowers spending again so that later month ends are not short by accident.
        p.spent = 700;
    }

    @Test
    public void d_npcChild() throws Exception {
        // Four and a half months in, minus one: with a hypothetical month of 30 moves this is 134,
        // so the roll lands on the move where this month's NPC appears.
        p.moves = 4 * Moves.month + Moves.month / 2 - 1;  // the NPC of this month brings a child
        roll(7);
        waitDialog("来了一个小孩子请您好好爱护。每月小孩支出100");  // once its NPC has passed
        // The child dialog leaves retries at 1, and the server counts one child.
        assertEquals(1, scene.player.retries);
        assertEquals(1, p.children);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> scene.dialogLines == null && !scene.eventActive, 30000);
    }

    @Test
    public void e_thieves() throws Exception {
        // On the ninth move of a month the thieves take a tenth of the cash, 500 of 5000, and one
        // item.
        p.moves = 8;                                  // the ninth move of a month: thieves
        p.cash = 5000;
        roll(1);
        waitDialog("被小偷光顾失去现金:500元.");
        GameHarness.press(gm, -5);
        waitDialog("被小偷光顾失去道具:体力丸.");
        GameHarness.press(gm, -5);
        // The two identical items share one row, whose count field drops from 2 to 1.
        assertEquals("1", scene.player.itemTable[0][3]);
        assertEquals(4500, p.cash);
    }

    @Test
    public void f_popup() throws Exception {
        p.job = 2;                                    // a scholar sells a painting on every third move
        p.moves = 0;
        // The cash is read before the roll because the popup adds its amount only when it is
        // closed.
        long cash = scene.player.credit;
        roll(8);
        GameHarness.waitFor(() -> scene.popupActive && !walking(), 30000);
        assertEquals("得到现金:200", scene.menuLines[2]);
        GameHarness.press(gm, -6);                    // closing it adds the amount to the cash
        GameHarness.waitFor(() -> !scene.popupActive, 30000);
        assertEquals(cash + 200, scene.player.credit);
        // Restores job 1 for the tests that follow.
        p.job = 1;
    }

    @Test
    public void g_levelUpWithGift() throws Exception {
        // There is no roll here: the next reply alone reports the level up once cash reaches
        // level-2 assets.
        p.cash = 100000;                              // assets of level 2
        waitDialog("您已升级到2级.");
        GameHarness.press(gm, -5);
        waitDialog("体力上限/耐力上限:500/40");
        GameHarness.press(gm, -5);
        assertEquals(2, scene.player.bonus);
        assertEquals(500, scene.player.maxCapacity);
        // After the gift, grades holds a single star.
        assertEquals(1, scene.grades.length);         // one star of value 2
        assertEquals(1, scene.grades[0]);
        assertEquals("升级礼包", scene.player.itemTable[1][1]);
    }

    @Test
    public void h_bankruptcy() throws Exception {
        // Two months minus one, so the roll settles the second month, again 5000 short, but the
        // house is already gone and nothing can be sold.
        p.moves = 2 * Moves.month - 1;                // the month ends 5000 short with nothing to sell
        p.cash = 100;
        p.spent = 6000;
        dice(7);
        fire();
        // autoRoll stays set while the bankruptcy notice waits for the left soft key.
        GameHarness.waitFor(() -> scene.autoRoll, 30000);
        GameHarness.press(gm, -6);                    // acknowledged: the job is gone, the scene runs on
        GameHarness.waitFor(() -> !scene.autoRoll, 30000);
        assertEquals(0, scene.player.vipFlag);
        assertEquals(0, scene.player.bonus);
        GameHarness.press(gm, -5);
        waitDialog("普通老百姓了!");
        GameHarness.press(gm, -5);
        // The walk ends on empty tile 15, with the job lost on both sides.
        GameHarness.waitFor(() -> scene.currentNode == 15 && scene.dialogLines == null, 30000);
        assertEquals(0, p.job);
        // One step from node 15 wraps round to empty tile 0, which shows the scene still moves
        // after bankruptcy.
        roll(1);                                      // and walks again
        assertEquals(0, scene.currentNode);
    }
}
