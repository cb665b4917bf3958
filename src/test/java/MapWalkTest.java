/*
 * Runs its tests in name order on one game, each starting where the last one left the player. They
 * cover a walk from node 0 to node 3, stamina refused first by the server and then by the client,
 * landings on nodes 4, 9 and 13, and a pass over node 14 to node 1. Two streets' maps follow, and
 * then the in-game menu's entries up to exit. Player fields are changed directly in the stub
 * world, and an idle sync carries them to the HUD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.World;

/** The map scene (status 4): rolling and walking, stamina, the landing prompts, a map without paths and the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest extends MapScene {
    @BeforeClass
    public static void start() throws Exception {
        enter();
    }

    @Test
    public void a_rollAndWalk() throws Exception {
        List<Integer> nodes = roll(3);
        assertEquals("[0, 1, 2, 3]", nodes.toString());
        assertEquals(3, p.node);                      // the move reported
        GameHarness.waitStatus(gm, 8);                // tile 2 (gain/loss) opens its event after the reply
        assertEquals(2, GameUtil.tileType);
        backToMap();
        p.cash = 12345;
        p.coins = 2;
        sync();
        assertEquals(12345, scene.player.credit);     // the HUD's cash, coins and stamina
        assertEquals(2, scene.player.coins);
        // minCapacity and maxCapacity hold the stamina and its maximum.
        assertEquals(p.stamina, scene.player.minCapacity);
        assertEquals(p.maxStamina, scene.player.maxCapacity);
    }

    @Test
    public void b_tooLittleStamina() throws Exception {
        p.stamina = 1;                                // the client still counts its old stamina:
        dice(2);                                      // the stand-in refuses with error 65
        fire();
        GameHarness.waitFor(() -> dialog().contains("体力又不够了"), 30000);
        GameHarness.press(gm, -5);                    // the dice stop, no walk follows
        waitDialog("体力又不够了");
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> scene.dialogLines == null && !walking(), 30000);
        // No walk followed the refusal, so the player still stands on node 3 from a_rollAndWalk.
        assertEquals(3, scene.currentNode);
        // The sync carries the stamina of 1 to the HUD, after which the client checks it before
        // sending a roll.
        sync();
        assertEquals(1, scene.player.minCapacity);
        fire();                                       // now the client itself finds too little
        waitDialog("体力不够");
        assertTrue(!scene.diceRolling && !scene.diceAnimating && !walking());
        assertEquals(3, scene.currentNode);
        GameHarness.press(gm, -7);
        // Restored and synced so that the later tests can roll.
        p.stamina = 400;
        sync();
    }

    @Test
    public void c_landing() throws Exception {
        roll(1);                                      // node 4, the bank: accept opens BankScreen
        waitDialog("盛世钱庄");
        // Here the left soft key accepts the prompt; status 5 is BankScreen.
        GameHarness.press(gm, -6);
        GameHarness.waitStatus(gm, 5);
        backToMap();
        // From node 4, five steps reach node 9.
        roll(5);                                      // node 9, training: back declines
        waitDialog("培训中心");
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> scene.dialogLines == null, 30000);
        // A second after declining, the map must still be shown, with no screen opened.
        Thread.sleep(1000);
        assertEquals(4, gm.status);
        roll(4);                                      // node 13, advert: accept opens its event
        waitDialog("打个广告");
        GameHarness.press(gm, -6);
        GameHarness.waitStatus(gm, 8);
        assertEquals(11, GameUtil.tileType);
        backToMap();
        // From node 13, four steps: node 14 is passed, and its prompt stops the walk on the way.
        dice(4);                                      // to node 1 (tile 0), passing node 14 (task)
        fire();
        // Fire stops the spinning dice.
        GameHarness.press(gm, -5);
        waitDialog("天道酬勤");
        // walking is still set, so the prompt interrupted the walk on node 14 rather than ending
        // it.
        assertTrue(scene.currentNode == 14 && walking());
        GameHarness.press(gm, -7);                    // declined: the walk goes on, then tile 0's event
        GameHarness.waitStatus(gm, 8);
        assertEquals(1, scene.currentNode);
        assertEquals(0, GameUtil.tileType);
        backToMap();
    }

    @Test
    public void c_streetWithoutPaths() throws Exception {
        // With mapNodes at 0, the second street loads an empty tile table.
        GameHarness.world.mapNodes = 0;               // street 2's map has no path rows: the loader ends
        toStreet(-2);
        assertEquals(0, GameUtil.tileTable.length);
        // Restored to the full TILES length before moving back, so street 1 loads its 16 tiles
        // again.
        GameHarness.world.mapNodes = World.TILES.length;
        toStreet(-1);                                 // back up to street 1 and its whole map
        assertEquals(16, GameUtil.tileTable.length);
    }

    /** From the map through the in-game menu and the main menu to the district's streets, key moves
     * the street cursor, fire enters that street's map. */
    static void toStreet(int key) throws Exception {
        // In-game menu, then entry 1 back to the main menu (state 1), the district (state 7) and
        // its streets (state 8).
        menu();
        pick(1);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 1, 30000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 7, 30000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 8, 30000);
        // A key of -2 moves the cursor down to street 2, and -1 moves it back up to street 1.
        GameHarness.press(gm, key);
        GameHarness.press(gm, -5);
        GameHarness.waitStatus(gm, 4);
    }

    @Test
    public void d_inGameMenu() throws Exception {
        menu();
        pick(0);                                      // continue
        GameHarness.waitStatus(gm, 4);
        menu();
        // Entry 2 is settings, GameMenu state 9.
        pick(2);                                      // settings, back returns to the menu
        GameHarness.waitFor(() -> GameHarness.state(gm) == 9, 30000);
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 12, 30000);
        // After the return from settings the cursor still sits on entry 2, so one down reaches
        // entry 3, the friend screen that FriendsTest reaches with three downs from the top.
        pick(1);                                      // friends: EventScreen
        GameHarness.waitStatus(gm, 8);
        // needsRefresh is set while the friend screen is open from the menu and cleared once the
        // map is back.
        assertTrue(GameUtil.needsRefresh);
        backToMap();
        assertTrue(!GameUtil.needsRefresh);           // later events open their own screens again
        menu();
        pick(1);                                      // back to the main menu: another street
        GameHarness.waitFor(() -> GameHarness.state(gm) == 1, 30000);
        GameHarness.press(gm, -5);                    // choose the district, then the second street
        GameHarness.waitFor(() -> GameHarness.state(gm) == 7, 30000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 8, 30000);
        // One down from the first street picks street 2, so the stub player's street then reads
        // "2".
        pick(1);
        GameHarness.waitStatus(gm, 4);
        assertEquals("2", p.street);
        menu();
        GameHarness.press(gm, -1);                    // up from the first entry: exit, confirmed
        GameHarness.press(gm, -5);
        // State 15 is the exit confirmation.
        GameHarness.waitFor(() -> GameHarness.state(gm) == 15, 30000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(GameHarness::gameEnded, 30000);
        // The last request the stub received is the exit request, which starts with 000 and the
        // player id.
        assertTrue(GameHarness.server.lastRequest.startsWith("000_" + p.id));
    }
}
