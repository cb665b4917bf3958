import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.World;

/** The map scene (status 4): rolling and walking, stamina, the landing prompts and the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest {
    static GameManager gm;
    static GameScene scene;
    static World.Player p;

    @BeforeClass
    public static void enter() throws Exception {
        gm = GameHarness.start("1.0.0");
        p = GameHarness.enterMap(gm);
        scene = gm.sceneScreen;
    }

    /** The next rolls give n with one die. */
    static void dice(final int n) {
        GameUtil.random = new Random() {
            private static final long serialVersionUID = 1L;

            public int nextInt() {
                return n - 1;
            }
        };
    }

    /** Presses fire on the map once no reply is awaited, until the dice spin (or too little stamina stops them). */
    static void fire() throws Exception {
        for (int i = 0; i < 5 && !scene.diceRolling && !scene.exhausted; i++) {
            GameHarness.waitFor(() -> !scene.waitingNetwork, 30000);
            GameHarness.press(gm, -5);
        }
        assertTrue(scene.diceRolling || scene.exhausted);
    }

    /** Rolls n (the dice spin until the move reply is in, then fire stops them); returns the nodes walked
     * until the walk ends or a dialog stops it. */
    static List<Integer> roll(int n) throws Exception {
        final int dest = (scene.currentNode + n) % 16;
        dice(n);
        fire();
        GameHarness.waitFor(() -> GameHarness.server.lastRequest.startsWith("700_704_" + p.id + "_" + dest + "_") && !scene.waitingNetwork, 30000);
        GameHarness.press(gm, -5);
        List<Integer> nodes = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (scene.diceRolling || scene.diceAnimating || walking() && scene.dialogLines == null || nodes.isEmpty())) {
            if (nodes.isEmpty() || nodes.get(nodes.size() - 1) != scene.currentNode) {
                nodes.add(scene.currentNode);
            }
            Thread.sleep(5);
        }
        return nodes;
    }

    static boolean walking() throws Exception {
        java.lang.reflect.Field f = GameScene.class.getDeclaredField("walking");
        f.setAccessible(true);
        return f.getBoolean(scene);
    }

    /** The lines of the dialog on the map, "" when none. */
    static String dialog() {
        String[][] lines = scene.dialogLines;
        int i = scene.dialogIndex;
        return lines == null || i >= lines.length || lines[i] == null ? "" : String.join("", lines[i]);
    }

    static void waitDialog(final String text) throws Exception {
        GameHarness.waitFor(() -> dialog().contains(text), 30000);
    }

    /** Leaves an event or the bank with back (fire if back is not enough) until the map shows again. */
    static void backToMap() throws Exception {
        for (int i = 0; i < 8 && gm.status != 4; i++) {
            GameHarness.press(gm, i < 5 ? -7 : -5);
        }
        GameHarness.waitStatus(gm, 4);
    }

    /** Waits for the next idle sync (phase 2) to be applied. */
    static void sync() throws Exception {
        final long sent = scene.requestTime;
        GameHarness.waitFor(() -> scene.requestTime != sent && scene.network.phase == 2 && !scene.waitingNetwork, 30000);
    }

    @Test
    public void a_rollAndWalk() throws Exception {
        List<Integer> nodes = roll(3);
        assertEquals("[0, 1, 2, 3]", nodes.toString());
        assertEquals(3, p.node);                      // the move reported
        GameHarness.waitStatus(gm, 8);                // tile 2 (gain/loss) opens its event after the reply
        assertEquals(2, GameUtil.currentSound);
        backToMap();
        p.cash = 12345;
        p.coins = 2;
        sync();
        assertEquals(12345, scene.player.credit);     // the HUD's cash, coins and stamina
        assertEquals(2, scene.player.coins);
        assertEquals(p.stamina, scene.player.minCapacity);
        assertEquals(p.maxStamina, scene.player.maxCapacity);
    }

    @Test
    public void b_tooLittleStamina() throws Exception {
        p.stamina = 1;                                // the client still counts its old stamina:
        dice(2);                                      // the stand-in refuses with error 65
        fire();
        waitDialog("体力又不够了");
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> !scene.diceRolling && !scene.diceAnimating, 30000);
        assertEquals(3, scene.currentNode);
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> scene.dialogLines == null, 30000);
        sync();
        assertEquals(1, scene.player.minCapacity);
        fire();                                       // now the client itself finds too little
        waitDialog("体力不够");
        assertTrue(!scene.diceRolling && !scene.diceAnimating && !walking());
        assertEquals(3, scene.currentNode);
        GameHarness.press(gm, -7);
        p.stamina = 400;
        sync();
    }

    @Test
    public void c_landing() throws Exception {
        roll(1);                                      // node 4, the bank: accept opens BankScreen
        waitDialog("盛世钱庄");
        GameHarness.press(gm, -6);
        GameHarness.waitStatus(gm, 5);
        backToMap();
        roll(5);                                      // node 9, training: back declines
        waitDialog("培训中心");
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> scene.dialogLines == null, 30000);
        Thread.sleep(1000);
        assertEquals(4, gm.status);
        roll(4);                                      // node 13, advert: accept opens its event
        waitDialog("打个广告");
        GameHarness.press(gm, -6);
        GameHarness.waitStatus(gm, 8);
        assertEquals(11, GameUtil.currentSound);
        backToMap();
        dice(4);                                      // to node 1 (tile 0), passing node 14 (task)
        fire();
        GameHarness.press(gm, -5);
        waitDialog("天道酬勤");
        assertTrue(scene.currentNode == 14 && walking());
        GameHarness.press(gm, -7);                    // declined: the walk goes on, then tile 0's event
        GameHarness.waitStatus(gm, 8);
        assertEquals(1, scene.currentNode);
        assertEquals(0, GameUtil.currentSound);
        backToMap();
    }

    /** Opens the in-game menu with the left soft key (GameMenu state 12 over the map). */
    static void menu() throws Exception {
        for (int i = 0; i < 5 && gm.status == 4; i++) {
            GameHarness.waitFor(() -> !scene.waitingNetwork, 30000);
            GameHarness.press(gm, -6);
        }
        GameHarness.waitFor(() -> gm.status == 2 && GameHarness.state(gm) == 12, 30000);
    }

    static void pick(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            GameHarness.press(gm, -2);
        }
        GameHarness.press(gm, -5);
    }

    @Test
    public void d_inGameMenu() throws Exception {
        menu();
        pick(0);                                      // continue
        GameHarness.waitStatus(gm, 4);
        menu();
        pick(2);                                      // settings, back returns to the menu
        GameHarness.waitFor(() -> GameHarness.state(gm) == 9, 30000);
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 12, 30000);
        pick(1);                                      // friends: EventScreen
        GameHarness.waitStatus(gm, 8);
        assertTrue(GameUtil.needsRefresh);
        backToMap();
        menu();
        pick(1);                                      // back to the main menu: another street
        GameHarness.waitFor(() -> GameHarness.state(gm) == 1, 30000);
        GameHarness.press(gm, -5);                    // choose the district, then the second street
        GameHarness.waitFor(() -> GameHarness.state(gm) == 7, 30000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 8, 30000);
        pick(1);
        GameHarness.waitStatus(gm, 4);
        assertEquals("2", p.street);
        menu();
        GameHarness.press(gm, -1);                    // up from the first entry: exit, confirmed
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 15, 30000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(GameHarness::gameEnded, 30000);
        assertTrue(GameHarness.server.lastRequest.startsWith("000_" + p.id));
    }
}
