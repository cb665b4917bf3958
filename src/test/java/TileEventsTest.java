/*
 * Walks one player round the map in a single test, going through each tile's event with the
 * EventSteps helpers: roll, reach the event, press keys, close it. After each event the test
 * checks both the client's GameState and the server-side player. The order matters because later
 * tiles build on earlier ones: the new job changes the sprites, the task taken on tile 12 is
 * completed by the second quiz, and charity's extra die lasts three moves, ending on the bank.
 * sameCash compares the cash on both sides after each paid event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stub.World;

/** One walk round the map through the events of tiles 0 and 2-12, then the charity's extra die. */
public class TileEventsTest {
    /**
     * Copied from EventSteps so that GameHarness.press can be called here directly.
     */
    static GameManager gm;

    /** Fills the native Form the event opened and confirms it, as the phone would. */
    static void form(String text) throws Exception {
        // The event replaces the display with a native Form; waiting for it makes sure its text
        // field exists before it is filled.
        GameHarness.waitFor(() -> GameHarness.current() instanceof Form, 10000);
        Form f = (Form) GameHarness.current();
        ((TextField) f.get(0)).setString(text);
        // The command listener is called directly with an OK command, which needs the form's first
        // item to be a TextField.
        EventSteps.es().commandAction(new Command("确定", Command.OK, 1), f);
    }

    static String lines() {
        // Arrays.toString turns a null array into "null", so the result can always serve as an
        // assertion message.
        return Arrays.toString(EventSteps.es().messageLines);
    }

    @Test
    public void walkRoundTheEvents() throws Exception {
        World.Player p = EventSteps.enter(q -> {
            q.cash = 50000;
            q.job = 1;
            q.level = 1;
            q.chance = 3;
        });
        gm = EventSteps.gm;
        GameState player = GameUtil.gameState;
        // tile 0: a gift item goes into the bag
        EventSteps.roll(1, 1);
        EventSteps.at(25);
        EventSteps.close();
        assertEquals("3001", player.itemTable[0][0]);
        assertEquals(1, p.items.size());
        // tile 2: a gain of cash and endurance; endurance lowers the cost of a step
        EventSteps.roll(3, 2);
        EventSteps.at(2);
        EventSteps.close();
        // lapCount follows endurance, and cooldown is twice baseTime minus endurance, for example
        // 2 × 100 − 20 = 180.
        assertEquals(p.endurance, player.lapCount);
        assertEquals((player.baseTime << 1) - p.endurance, player.cooldown);
        EventSteps.sameCash(p);
        // tile 4: a family expense, its text from RES_FM
        EventSteps.roll(5, 2);
        EventSteps.at(4);
        // The pause lets the message lines fill before they are searched.
        Thread.sleep(300);
        assertTrue(lines(), lines().contains("家中老人生病"));
        EventSteps.close();
        EventSteps.sameCash(p);
        // tile 6: unemployment
        EventSteps.roll(7, 2);
        EventSteps.at(6);
        EventSteps.close();
        assertTrue(GameUtil.unemployed && p.unemployed);
        // tile 7: the health course (RES_JK kind 0)
        EventSteps.roll(9, 2);
        EventSteps.prompt(-5);
        EventSteps.at(7);
        EventSteps.key(-5, 17);
        EventSteps.key(-5, 15);
        EventSteps.close();
        assertEquals(p.endurance, player.lapCount);
        EventSteps.sameCash(p);
        // tile 8: a carriage (RES_MC); its icon shows on the map while GameUtil.loggedIn is set
        EventSteps.roll(10, 1);
        EventSteps.prompt(-5);
        EventSteps.at(8);
        EventSteps.key(-5, 15);
        EventSteps.close();
        assertTrue(GameUtil.loggedIn);
        assertEquals(30, p.carriage);
        EventSteps.sameCash(p);
        // tile 9: both rankings, the job already held, then a new job and its sprites
        EventSteps.roll(11, 1);
        EventSteps.prompt(-5);
        EventSteps.at(9);
        GameHarness.press(gm, -2);
        EventSteps.key(-5, 27);
        // The first row shows the job already held and its value.
        assertEquals("医生", EventSteps.es().friendRows[0][1]);
        assertEquals("1000", EventSteps.es().friendRows[0][2]);
        EventSteps.key(-7, 9);
        GameHarness.press(gm, -2);
        EventSteps.key(-5, 27);
        assertEquals("1", EventSteps.es().friendRows[0][2]);
        EventSteps.key(-7, 9);
        GameHarness.press(gm, -2);
        EventSteps.key(-5, 28);
        EventSteps.key(-5, 42);
        EventSteps.key(-7, 28);
        GameHarness.press(gm, -4);
        EventSteps.key(-5, 20);
        // The sprite is kept before the job change so that its replacement can be checked by
        // identity.
        Image sprite = GameUtil.playerDirSprites[0];
        EventSteps.key(-5, 19);
        EventSteps.close();
        // Waits until the new job's sprites have loaded without an error flag.
        GameHarness.waitFor(() -> !GameUtil.hasError, 10000);
        assertNotSame(sprite, GameUtil.playerDirSprites[0]);
        assertEquals(2, player.vipFlag);
        assertEquals(2, p.job);
        // tile 10: the quiz, answered right with fire
        EventSteps.roll(12, 1);
        EventSteps.prompt(-5);
        EventSteps.at(21);
        EventSteps.key(-5, 35);
        assertTrue(lines(), lines().contains("恭喜您回答正确"));
        EventSteps.close();
        assertEquals(2, player.skillPoints);
        // tile 11: an advert with a forbidden character, then a good one
        EventSteps.roll(13, 1);
        EventSteps.prompt(-5);
        EventSteps.at(11);
        EventSteps.key(-5, 13);
        // Digit 2, key 50, opens the text form for the advert; the text with the underscore is
        // refused and the form is opened again.
        GameHarness.press(gm, 50);
        form("开业_大吉");
        EventSteps.key(-5, -1);
        EventSteps.key(-5, 13);
        GameHarness.press(gm, 50);
        form("开业大吉");
        EventSteps.key(-5, 14);
        EventSteps.close();
        assertEquals("开业大吉", p.advert);
        EventSteps.sameCash(p);
        // tile 12: fetch and accept a task (answer a quiz)
        EventSteps.roll(14, 1);
        EventSteps.prompt(-5);
        EventSteps.at(33);
        EventSteps.close();
        assertEquals("1300_1303", p.taskBy);
        assertTrue(GameUtil.busy);
        // tile 5: charity adds a die for the next three moves
        EventSteps.roll(0, 2);
        EventSteps.roll(6, 6);
        EventSteps.at(5);
        EventSteps.key(-5, 16);
        EventSteps.close();
        EventSteps.sameCash(p);
        // Two dice are now in use, so the following rolls pass two values.
        assertEquals(2, GameUtil.diceCount);
        EventSteps.roll(8, 1, 1);
        // tile 10 again: a wrong answer (back) completes the task, and its reward is paid
        EventSteps.roll(12, 2, 2);
        EventSteps.prompt(-5);
        EventSteps.at(21);
        EventSteps.key(-7, 35);
        assertTrue(lines(), lines().contains("您回答错误") && lines().contains("完成任务获金额:500"));
        EventSteps.close();
        assertEquals(null, p.taskBy);
        EventSteps.sameCash(p);
        // the third move with two dice ends on the bank (tile 3) after passing tile 11: its event
        // closes at once
        EventSteps.es().done = false;
        EventSteps.roll(13, 4, 4);
        EventSteps.prompt(-7);
        EventSteps.waitFor(() -> EventSteps.scene().currentNode == 4 && EventSteps.scene().pendingTile < 0
                && gm.status == 4 && !EventSteps.walking());
        assertTrue(EventSteps.es().done);
        assertEquals(3, GameUtil.tileType);
        // After the third move the extra die is gone and a single die is used again.
        assertEquals(1, GameUtil.diceCount);
        // the asset ranking draws five rows; with one player its paint fails into the tip box
        GameHarness.press(gm, 53);
        EventSteps.at(43);
        EventSteps.close();
    }
}
