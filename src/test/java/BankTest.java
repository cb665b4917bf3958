/*
 * Tests the bank screen on one game and holds the helpers BankDebtTest also uses. toBank seeds the
 * player, rigs the dice and presses until the bank's menu, state 10, is up; open, enter and back
 * then move between pages by keys and read BankScreen's private fields by reflection. The tests
 * run in name order, each ending on state 10 with the cursor on the row it last used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.World;

/**
 * The bank (status 5), reached by walking onto the bank tile: deposit, withdraw, a loan whose
 * reply pays the task reward once, and leaving. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BankTest {
    static GameManager gm;
    static World.Player p;
    static GameState me;

    @BeforeClass
    public static void walkToTheBank() throws Exception {
        gm = GameHarness.start("1.0.0");
        p = toBank(gm, q -> {
            q.task = "贷款任务:500:801:人参:50:1:20:0:1:0:补充体力:0:0";
            // taskBy names the request whose reply completes the seeded task; in c the loan's
            // reply pays its reward of 500 and the item.
            q.taskBy = "600_603";
        });
        me = GameUtil.gameState;
    }

    /** Enters the map as GameHarness.enterMap, the player seeded before login, and walks to the bank. */
    static World.Player toBank(GameManager gm, Consumer<World.Player> seed) throws Exception {
        World.Player p = GameHarness.enterMap(gm, seed);
        // Only nextInt() is overridden, so every roll drawn from it gets 3 while other Random
        // methods are unchanged.
        GameUtil.random = new Random() {
            public int nextInt() {
                return 3; // every die shows 4: node 0 -> node 4, the bank tile
            }
        };
        GameScene map = gm.sceneScreen;
        // Each pass presses -5 and polls diceRolling for up to 2 s (10 × 200 ms) before pressing
        // again, for at most 30 s.
        GameHarness.waitFor(() -> { // roll (again if the key fell while an idle move reply was awaited)
            GameHarness.press(gm, -5);
            for (int i = 0; i < 10 && !map.diceRolling; i++) {
                Thread.sleep(200);
            }
            return map.diceRolling;
        }, 30000);
        GameHarness.waitFor(() -> map.dialogLines != null, 30000);
        GameHarness.waitFor(() -> {
            if (gm.status == 4 && map.dialogLines != null) {
                GameHarness.press(gm, -5); // accept the bank's prompt (a key made while a move reply is awaited is dropped)
            }
            return gm.status == 5;
        }, 30000);
        // Every test starts from state 10, the bank's menu.
        until(() -> bank("state").equals(10));
        return p;
    }

    static void until(GameHarness.Check condition) throws Exception {
        GameHarness.waitFor(condition, 30000);
    }

    /**
     * Reads a private BankScreen field of gm.bankScreen; callers from other classes must first set
     * BankTest.gm.
     */
    static Object bank(String name) throws Exception {
        Field f = BankScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(gm.bankScreen);
    }

    /** Picks menu row `row` (from the row the cursor is on, `at`) and waits for the page `state`. */
    static void open(int at, int row, int state) throws Exception {
        // Presses -2 row − at times: open(1, 3, 50) moves two rows, and open(2, 2, 40) only
        // confirms.
        for (int i = at; i < row; i++) {
            GameHarness.press(gm, -2);
        }
        GameHarness.press(gm, -5);
        until(() -> bank("state").equals(state));
    }

    /** Keys in the digits (the bank's box takes digits only), confirms, and returns the message shown, dismissed. */
    static String enter(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // 48 + digit is that digit key's code, so '5' gives 53.
            GameHarness.press(gm, 48 + c - '0');
        }
        GameHarness.press(gm, -5);
        until(() -> bank("messageVisible").equals(true));
        // Lines are joined with single spaces, so a message of several lines is compared as one
        // string.
        String text = String.join(" ", (String[]) bank("messageLines"));
        GameHarness.press(gm, -5);
        // Waiting for the message to close leaves the box ready for the next amount.
        until(() -> bank("messageVisible").equals(false));
        return text;
    }

    static void back(int state) throws Exception {
        GameHarness.press(gm, -7);
        until(() -> bank("state").equals(state));
    }

    @Test
    public void a_deposit() throws Exception {
        open(0, 0, 20);
        assertEquals("输入不能为零", enter("0"));
        // 20001 is one more than the seeded cash of 20000.
        assertEquals("您没那么多钱", enter("20001"));
        assertEquals(20000, p.cash);
        // A deposit of 5000 leaves 15000 cash, and totalCost follows the deposit.
        assertEquals("存款成功", enter("5000"));
        assertEquals(15000, me.credit);
        assertEquals(5000, me.totalCost);
        assertEquals(15000, p.cash);
        assertEquals(5000, p.deposit);
        back(10);
    }

    @Test
    public void b_withdraw() throws Exception {
        open(0, 1, 30);
        assertEquals("您没那么多存款", enter("5001"));
        assertEquals("输入不能为零", enter("0"));
        // Withdrawing 2000 of the 5000 deposit: cash 17000, deposit 3000.
        assertEquals("取款成功", enter("2000"));
        assertEquals(17000, me.credit);
        assertEquals(3000, me.totalCost);
        assertEquals(3000, p.deposit);
        back(10);
    }

    @Test
    public void c_loanPaysTheTaskRewardOnce() throws Exception {
        assertEquals(500, GameUtil.selectedItem);
        // The withdrawal left the cursor on row 1; two moves reach the loan page on row 3.
        open(1, 3, 50);
        assertEquals("个人贷款 最大金额为： 25000", enter("25001"));
        // The first loan pays the reward: 17000 + 1000 + 500 = 18500, with one item added.
        assertEquals("贷款成功 **[温馨提示]** 任务完成获金额:500 获道具:人参", enter("1000"));
        assertEquals(1000, me.debt);
        assertEquals(18500, me.credit);
        assertEquals(18500, p.cash);
        assertEquals(1, me.itemTable.length);
        assertEquals(1, p.items.size());
        assertEquals(0, GameUtil.selectedItem);
        assertNull(GameUtil.textLines);
        // A second loan pays no reward: 18500 + 1000 = 19500, debt 2000.
        assertEquals("贷款成功", enter("1000"));
        assertEquals(19500, me.credit);
        assertEquals(19500, p.cash);
        assertEquals(2000, p.debt);
        assertEquals(1, me.itemTable.length);
        back(10);
    }

    @Test
    public void d_leave() throws Exception {
        GameHarness.press(gm, -7);
        until(() -> gm.status == 4);
        assertEquals(19500, me.credit); // drawn by the map's HUD
        assertEquals(19500, me.lastCredit);
        // The withdrawal offer of an event or the trade centre opens the bank at its withdrawal
        // page, and backing out goes straight back to the screen that sent the player.
        GameUtil.retryCount = 2;
        gm.changeStatus(5);
        until(() -> bank("state").equals(30));
        GameHarness.press(gm, -7);
        until(() -> gm.status == 4);
        // Backing out of a bank opened this way returns to status 4 and resets retryCount to 0.
        assertEquals(0, GameUtil.retryCount);
    }
}
