/*
 * Runs three tests in name order on one game left idle on the map. The first checks the sync
 * interval and the data it carries, the second a reply delayed until the client gives up and shows
 * its failure dialog, and the third a second login of the same account, which ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Moves;

/** The map at rest: the idle sync every 8 s, its timeout, and a login elsewhere ending the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapSyncTest extends MapScene {
    @BeforeClass
    public static void start() throws Exception {
        enter();
    }

    @Test
    public void a_idleSyncEvery8s() throws Exception {
        sync();
        long first = System.currentTimeMillis();
        p.cash = 777;
        sync();
        // 7.5 s instead of 8 leaves room for the polling and frame timing.
        assertTrue(System.currentTimeMillis() - first >= 7500);
        assertEquals(777, scene.player.credit);
        // The idle sync reports node 0, since the player has not moved.
        assertTrue(GameHarness.server.lastRequest.startsWith("700_704_" + p.id + "_0_"));
    }

    @Test
    public void b_timeout() throws Exception {
        // 22 s of delay, while the dialog is only required at least 18 s after the request.
        Moves.delay = 22000;                          // the stand-in answers too late
        final long sent = scene.requestTime;
        GameHarness.waitFor(() -> scene.requestTime != sent && scene.waitingNetwork, 30000);
        waitDialog("网络繁忙连接失败");
        assertTrue(System.currentTimeMillis() - scene.requestTime >= 18000);
        assertTrue(!scene.waitingNetwork);
        // Reset before the dialog is closed, so the next sync gets a prompt reply and the
        // following test starts from a working link.
        Moves.delay = 0;
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> scene.dialogLines == null, 30000);
        p.cash = 888;                                 // the next sync is answered again
        GameHarness.waitFor(() -> scene.player.credit == 888, 40000);
    }

    @Test
    public void c_loggedInElsewhere() throws Exception {
        post("200_tester_123");                       // the same account logs in on another phone
        GameHarness.waitFor(() -> scene.showPopup, 30000);
        assertTrue(String.join("", scene.popupLines).contains("在另一台机器登陆"));
        GameHarness.press(gm, -6);
        // The left soft key on this popup ends the MIDlet.
        GameHarness.waitFor(GameHarness::gameEnded, 30000);
    }
}
