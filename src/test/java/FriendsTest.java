/*
 * Plays one long scenario on a single game. Setup before the login adds five other players with
 * falling cash and jobs 1 to 5, two of them friends. Dice then land twice on tile 0 for the hidden
 * role and the tip box. The friend screen is driven through its side menu to view a profile, chat,
 * add by list, add by name and delete. Digit 5 opens the asset ranking, and two more passes check
 * an empty list and scrolling. Each step is checked against the stub world's Player records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stub.World;

/** The hidden role, the tip box and player info from an event, friends, and the asset ranking. */
public class FriendsTest {
    static GameManager gm;

    /**
     * Presses without waiting for any state; each GameHarness.press still waits until a frame has
     * taken its key.
     */
    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHarness.press(gm, key);
        }
    }

    @Test
    public void hiddenRoleTipsFriendsAndRanking() throws Exception {
        World.Player[] others = new World.Player[5];
        World.Player p = EventSteps.enter(q -> {
            String[] nicks = { "小红", "小刚", "小丽", "小华", "小强" };
            for (int i = 0; i < 5; i++) {
                others[i] = GameHarness.world.addPlayer("friend" + i, "123", nicks[i]);
                // Cash of 90000, 80000, 70000, 60000 and 50000, so others[0] heads the asset
                // ranking later on.
                others[i].cash = 90000 - 10000 * i;
                others[i].job = i + 1;
            }
            q.chance = 4;
            q.friends.addAll(Arrays.asList(others[0].id, others[1].id));
        });
        gm = EventSteps.gm;
        // tile 0: hidden role level 2 (/hide), two more dice for one roll
        EventSteps.roll(1, 1);
        EventSteps.at(26);
        assertTrue(Arrays.toString(EventSteps.es().messageLines).contains("二级"));
        EventSteps.close();
        // One die plus the two that the hidden role grants gives 3 for the next roll only; after
        // that roll the count is back to 1, as checked below.
        assertEquals(3, GameUtil.diceCount);
        // three dice walk round the map (16 steps) back to tile 0, with no event arguments this
        // time: the tip box (RES_FN); digit 1 opens player info and back returns to the event
        EventSteps.roll(1, 6, 5, 5);
        EventSteps.at(43);
        assertEquals(1, GameUtil.diceCount);
        Thread.sleep(300);
        assertTrue(Arrays.toString(EventSteps.es().messageLines).contains("小提示"));
        // Key code 49 is digit 1, and status 7 is player info.
        GameHarness.press(gm, 49);
        GameHarness.waitStatus(gm, 7);
        for (int i = 0; i < 20 && gm.status == 7; i++) {
            GameHarness.press(gm, -7); // player info clears the keys whenever its 700_705 reply comes
        }
        EventSteps.at(43);
        EventSteps.close();

        // friends, from the in-game menu's fourth entry
        openFriends();
        // friendRows arrives with a reply, so it is awaited before the two friends set up before
        // the login are counted.
        GameHarness.waitFor(() -> EventSteps.es().friendRows != null, 20000);
        assertEquals(2, EventSteps.es().friendRows.length);
        // the second friend's profile (side menu entry 3)
        press(-2, 1);
        press(-5, 1);
        press(-2, 3);
        EventSteps.key(-5, 40);
        assertEquals("小刚", EventSteps.es().friendRows[EventSteps.es().selectedIndex][1]);
        EventSteps.key(-7, 36);
        // chat to that friend (entry 0)
        press(-5, 1);
        // Fire reopens the side menu, and three ups from entry 3 reach entry 0.
        press(-1, 3);
        press(-5, 1);
        TileEventsTest.form("你好");
        // The submit flag clears once the chat has been sent; the receiver's inbox then holds the
        // sender's nick, a colon and the text.
        GameHarness.waitFor(() -> !EventSteps.es().inputSubmitted, 20000);
        assertTrue(others[1].inbox.contains("小明:你好"));
        // add a nearby player (entry 2) while the friend list's cursor is on row 2
        GameUtil.optionRows = new String[][] { { "5", "0", "小华", "1", "4", "1", "0", String.valueOf(others[3].id) } };
        press(-5, 1);
        press(-2, 2);
        EventSteps.key(-5, 39);
        EventSteps.key(-5, 38);
        assertTrue(others[3].friendRequests.contains(p.id + ":" + p.nick));
        EventSteps.key(-7, 36);
        // add by name, typed in the native Form
        press(-5, 1);
        // The side menu cursor is still on entry 2 from the previous add, so one fire reaches
        // state 39 again.
        EventSteps.key(-5, 39);
        GameHarness.press(gm, 50);
        TileEventsTest.form("小丽");
        EventSteps.key(-5, 38);
        assertTrue(others[2].friendRequests.contains(p.id + ":" + p.nick));
        EventSteps.key(-7, 36);
        // delete the friend under the cursor (entry 1)
        press(-5, 1);
        // One up from entry 2 lands on entry 1; state 38 is its confirm box, and the next fire
        // confirms it.
        press(-1, 1);
        EventSteps.key(-5, 38);
        press(-5, 1);
        GameHarness.waitFor(() -> p.friends.size() == 1, 20000);
        EventSteps.key(-7, 36);
        // Back twice: the friend screen returns to the in-game menu (status 2), then the menu
        // returns to the map.
        press(-7, 1);
        GameHarness.waitStatus(gm, 2);
        press(-7, 1);
        GameHarness.waitStatus(gm, 4);

        // digit 5 on the map: the asset ranking, not the friend list again
        GameHarness.press(gm, 53);
        EventSteps.at(44);
        GameHarness.waitFor(() -> EventSteps.es().friendRows != null, 20000);
        // Row 0 is others[0], the richest at 90000, shown with its job 1 column.
        assertEquals("小红", EventSteps.es().friendRows[0][0]);
        assertEquals("医生", EventSteps.es().friendRows[0][1]);
        EventSteps.close();

        // with no friends the delete box is a notice, and its confirm deletes nothing
        p.friends.clear();
        openFriends();
        GameHarness.waitFor(() -> EventSteps.es().listLoaded, 20000);
        press(-5, 1);
        press(-2, 1);
        EventSteps.key(-5, 38);
        press(-5, 1);
        Thread.sleep(500);
        // The state is still 38 half a second after the confirm press, so the box stayed and
        // nothing was deleted.
        assertEquals(38, EventSteps.es().state);
        EventSteps.key(-7, 36);
        press(-7, 1);
        GameHarness.waitStatus(gm, 2);
        press(-7, 1);
        GameHarness.waitStatus(gm, 4);
        // six friends: the sixth, reached with down, is among the five rows drawn
        for (World.Player o : others) {
            p.friends.add(o.id);
        }
        p.friends.add(GameHarness.world.addPlayer("friend5", "123", "小东").id);
        openFriends();
        GameHarness.waitFor(() -> EventSteps.es().friendRows != null, 20000);
        Thread.sleep(300);
        // Five downs from row 0 select row 5; with five rows drawn, the window has to start at row
        // 1 to show it, so scrollOffset is 5 - 5 + 1 = 1.
        press(-2, 5);
        assertEquals(5, EventSteps.es().selectedIndex);
        assertEquals(1, EventSteps.es().scrollOffset);
    }

    /** From the map: the friend screen, the in-game menu's fourth entry. */
    static void openFriends() throws Exception {
        // The left soft key opens the in-game menu, GameMenu state 12 under status 2; three downs
        // reach the fourth entry, and fire opens state 36, the friend list.
        GameHarness.press(gm, -6);
        GameHarness.waitFor(() -> gm.status == 2 && GameHarness.state(gm) == 12, 20000);
        Thread.sleep(200);
        press(-2, 3);
        EventSteps.key(-5, 36);
    }
}
