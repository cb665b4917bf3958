/*
 * Checks that player info opened over an event goes back to that same event. The test presses
 * digit 5 on the map until status 8, waits for the ranking request 1300_1302 to finish, and saves
 * the event screen's private state. It then opens player info with digit 1, goes left twice to the
 * task tab, and reads the drawn strings. Back must return to status 8 with that state unchanged. A
 * second visit with Info.elsewhere set must draw the load-error notice even though the bag is
 * empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Info;

/**
 * Player info opened with digit 1 over an event (the asset ranking that digit 5 opens on the
 * map): a player without a task sees "no task", and back returns to the event underneath; with an
 * empty bag, a failed load's notice is drawn.
 */
public class PlayerInfoEventTest {
    @Test
    public void openedFromAnEventShowsNoTaskAndBackReturnsToTheEvent() throws Exception {
        final GameManager gm = GameHarness.start("1.0.0");
        GameHarness.enterMap(gm);
        // 53 is digit 5; pressUntil repeats the press because the map ignores keys while it waits
        // for a reply.
        PlayerInfoTest.pressUntil(gm, 53, 8);
        GameHarness.waitFor(() -> GameHarness.server.lastRequest.startsWith("1300_1302")
                && !(Boolean) PlayerInfoTest.field(gm.eventScreen, "requesting"), 20000);
        // Saved so that the assertion after back can show that player info did not reset the
        // event.
        Object eventState = PlayerInfoTest.field(gm.eventScreen, "state");
        PlayerInfoTest.pressUntil(gm, 49, 7);
        GameHarness.waitFor(() -> PlayerInfoTest.field(gm.playerInfo, "infoRows") != null, 20000);
        // From the items tab, left goes to basic information, and a second left wraps to the last
        // tab, the task.
        GameHarness.press(gm, -3);
        GameHarness.press(gm, -3);
        String s = PlayerInfoTest.shown(gm);
        assertTrue(s, s.contains("|当前任务|") && s.contains("|您当前没有任务!|"));
        GameHarness.press(gm, -7);
        GameHarness.waitStatus(gm, 8);
        assertEquals(eventState, PlayerInfoTest.field(gm.eventScreen, "state"));
        GameHarness.press(gm, -7);
        GameHarness.waitStatus(gm, 4);
        // with an empty bag, the first tab still draws a failed load's notice
        Info.elsewhere = 1;
        PlayerInfoTest.pressUntil(gm, 49, 7);
        GameHarness.waitFor(() -> (Boolean) PlayerInfoTest.field(gm.playerInfo, "showDetail"), 20000);
        s = PlayerInfoTest.shown(gm);
        assertTrue(s, s.contains("|您的帐号已在另一台机器登陆|"));
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> !(Boolean) PlayerInfoTest.field(gm.playerInfo, "showDetail"), 5000);
        // Back is pressed until the map, status 4, is reached, in case a press arrives while a
        // reply is pending.
        PlayerInfoTest.pressUntil(gm, -7, 4);
    }
}
