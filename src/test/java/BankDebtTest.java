/*
 * Checks the bank's repayment pages on one game: the player is seeded before login with a personal
 * debt of 3000, a mortgaged house and a mortgaged company, then walked to the bank with
 * BankTest.toBank. The tests run in name order and use BankTest's helpers, which all act on
 * BankTest.gm.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Bank;
import stub.World;

/** The bank's repayments: the personal debt, and mortgages on a house and a company by periods. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BankDebtTest {
    static World.Player p;
    static GameState me;

    @BeforeClass
    public static void walkToTheBank() throws Exception {
        // BankTest's helpers read BankTest.gm, so the game started here must be stored there.
        BankTest.gm = GameHarness.start("1.0.0");
        p = BankTest.toBank(BankTest.gm, q -> {
            q.debt = 3000;
            // Going by the checks below, field 6 is the mortgage left and field 7 its periods:
            // 1200 over 4 periods is 300 a period, and the company's 2000 over 5 is 400.
            q.houses.add("1:1:101:东市小宅:200:7:1200:4:5000");
            q.companies.add("1:1:201:西市布庄:300:9:2000:5:8000");
        });
        me = GameUtil.gameState;
    }

    @Test
    public void a0_aLostDebtFetchStaysOnTheMenu() throws Exception {
        Bank.lost = 1;
        GameHarness.press(BankTest.gm, -2);
        GameHarness.press(BankTest.gm, -2);
        GameHarness.press(BankTest.gm, -5);
        BankTest.until(() -> BankTest.bank("messageVisible").equals(true));
        assertArrayEquals(new String[] { "数据接收失败!" }, (String[]) BankTest.bank("messageLines"));
        GameHarness.press(BankTest.gm, -5);
        BankTest.until(() -> BankTest.bank("messageVisible").equals(false));
        // The failed fetch leaves the bank on its menu, state 10, with the debt unchanged.
        assertEquals(10, BankTest.bank("state"));
        assertEquals(3000, me.debt);
    }

    @Test
    public void a_repayThePersonalDebt() throws Exception {
        // The cursor is still on row 2 from the previous test, so open only confirms.
        BankTest.open(2, 2, 40); // fetches the debts
        assertEquals(3000, me.debt);
        BankTest.open(0, 0, 41);
        assertEquals("您没有这么多贷款", BankTest.enter("3001"));
        assertEquals("输入不能为零", BankTest.enter("0"));
        // Repaying 1000 of 3000 leaves 2000 owed and takes the cash from 20000 to 19000.
        assertEquals("还款成功", BankTest.enter("1000"));
        assertEquals(2000, me.debt);
        assertEquals(2000, p.debt);
        assertEquals(19000, me.credit);
        assertEquals(19000, p.cash);
        BankTest.back(40);
        BankTest.back(10);
    }

    @Test
    public void b_repayMortgagesByPeriods() throws Exception {
        BankTest.open(2, 2, 40);
        BankTest.open(0, 1, 42);
        String[][] list = (String[][]) BankTest.bank("loanTable");
        assertArrayEquals(new String[] { "2", "101", "7", "300", "4", "东市小宅" }, list[0]);
        assertArrayEquals(new String[] { "3", "201", "9", "400", "5", "西市布庄" }, list[1]);
        BankTest.open(0, 0, 43);
        assertEquals("输入超出上限", BankTest.enter("5"));
        assertEquals("输入不能为零", BankTest.enter("0"));
        assertEquals("还款成功", BankTest.enter("1"));
        // One period of 300 takes the house to 900 over 3 periods; the page stays on the list, and
        // list, the array read earlier, now shows 3.
        assertEquals(42, BankTest.bank("state"));
        assertEquals("3", list[0][4]);
        assertEquals("900", me.houseTable[0][6]);
        assertEquals("3", me.houseTable[0][7]);
        assertEquals("1:1:101:东市小宅:200:7:900:3:5000", p.houses.get(0));
        BankTest.open(0, 0, 43);
        assertEquals("还款成功", BankTest.enter("3"));
        BankTest.open(0, 1, 43); // the company
        // The company's 5 periods cost 5 × 400 = 2000, which clears it.
        assertEquals("还款成功", BankTest.enter("5"));
        assertEquals("0", me.companyTable[0][6]);
        assertEquals("0", me.companyTable[0][7]);
        assertEquals("1:1:201:西市布庄:300:9:0:0:8000", p.companies.get(0));
        // 19000 − 1200 for the house − 2000 for the company = 15800, the same in client and world.
        assertEquals(19000 - 1200 - 2000, me.credit);
        assertEquals(me.credit, p.cash);
        // Paid off, the next fetch lists no mortgage, and the old list is not offered again.
        BankTest.back(40);
        BankTest.back(10);
        BankTest.open(2, 2, 40);
        GameHarness.press(BankTest.gm, -5);
        BankTest.until(() -> BankTest.bank("messageVisible").equals(true));
        assertArrayEquals(new String[] { "您没有抵押贷款！" }, (String[]) BankTest.bank("messageLines"));
        assertEquals(40, BankTest.bank("state"));
    }
}
