/*
 * Base class of the map tests. It keeps one game, its GameScene and the stub player in statics
 * that all test methods of a class share. enter reaches the map once, and dice installs a random
 * source that makes the next roll reach a given total. fire and roll start and watch the walk, and
 * the remaining helpers wait for dialogs, idle syncs and menus, or post requests to the stub as
 * another phone.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stub.World;

/** Helpers of the map tests (status 4): one game on the map, its dice, walk, dialogs and idle sync. */
public class MapScene {
    static GameManager gm;
    static GameScene scene;
    static World.Player p;

    /** Starts the game and enters the map with the player the stand-in knows. */
    static void enter() throws Exception {
        enter(player -> { });
    }

    /** The same, with the player's state set before the login (as GameHarness.enterMap goes). */
    static void enter(java.util.function.Consumer<World.Player> setup) throws Exception {
        gm = GameHarness.start("1.0.0");
        p = GameHarness.enterMap(gm, setup);
        scene = gm.sceneScreen;
    }

    /** The next roll gives total: one die up to 6, two up to 12. */
    static void dice(final int total) {
        // The fewest dice that can reach total: (9 + 5) / 6 = 2 dice for 9, and (3 + 5) / 6 = 1
        // for 3.
        GameUtil.diceCount = (total + 5) / 6;
        // A new source on every call: its first draw is the low die and every other die draws 5.
        GameUtil.random = new Random() {
            private static final long serialVersionUID = 1L;
            private int drawn;

            public int nextInt() {
                // For a total of 9 on two dice, the first draw is 9 - 6 - 1 = 2, the second is 5,
                // and any later draw is 0, giving faces 3 + 6 = 9 when a face is the draw plus
                // one. drawn is incremented before the second test, so the second call sees drawn
                // as 2, which is still within diceCount.
                return drawn++ == 0 ? total - 6 * (GameUtil.diceCount - 1) - 1 : drawn <= GameUtil.diceCount ? 5 : 0;
            }
        };
    }

    /** Sends a request to the stand-in as another phone would. */
    static void post(String request) throws Exception {
        // NO_PROXY keeps this request off the proxy that the game uses; it goes straight to the
        // stub's port.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                + GameHarness.server.port() + "/gamedb/GameServer").openConnection(java.net.Proxy.NO_PROXY);
        c.setDoOutput(true);
        // The request body is one writeUTF string.
        new java.io.DataOutputStream(c.getOutputStream()).writeUTF(request);
        assertTrue(c.getResponseCode() == 200);
    }

    /** Presses fire on the map once no reply is awaited, until the dice spin (or too little stamina stops them). */
    static void fire() throws Exception {
        // exhausted covers a roll that the client refused for lack of stamina, so the loop can end
        // without spinning dice.
        for (int i = 0; i < 5 && !scene.diceRolling && !scene.exhausted; i++) {
            GameHarness.waitFor(() -> !scene.waitingNetwork, 30000);
            GameHarness.press(gm, -5);
        }
        assertTrue(scene.diceRolling || scene.exhausted);
    }

    /** Rolls n (the dice spin until the move reply is in, then fire stops them); returns the nodes walked
     * until the walk ends or a dialog stops it. */
    static List<Integer> roll(int n) throws Exception {
        // A roll needs the map at rest: no walk, no dialog and no event running.
        GameHarness.waitFor(() -> !walking() && scene.dialogLines == null && !scene.eventActive, 30000);
        // The map is a ring of 16 nodes: from node 13, four steps end on (13 + 4) % 16 = 1.
        final int dest = (scene.currentNode + n) % 16;
        dice(n);
        fire();
        // The move request names the player id and the destination; it must have been sent and its
        // reply applied before fire stops the dice.
        GameHarness.waitFor(() -> GameHarness.server.lastRequest.startsWith("700_704_" + p.id + "_" + dest + "_") && !scene.waitingNetwork, 30000);
        GameHarness.press(gm, -5);
        List<Integer> nodes = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        // Sampling goes on while the dice spin or animate, while the player walks with no dialog
        // open, and at least until the first node is recorded; a dialog that stops the walk ends
        // the sampling.
        while (System.currentTimeMillis() < end && (scene.diceRolling || scene.diceAnimating || walking() && scene.dialogLines == null || nodes.isEmpty())) {
            // Only changes of node are recorded, so a walk of 3 from node 0 gives [0, 1, 2, 3].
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
        // Empty when there is no dialog, when its index points past the pages, or when the page is
        // null.
        return lines == null || i >= lines.length || lines[i] == null ? "" : String.join("", lines[i]);
    }

    /** Waits until the dialog shows and takes keys. */
    static void waitDialog(final String text) throws Exception {
        // The text alone is not enough: keys are taken only once no event, reply or dice animation
        // is pending.
        GameHarness.waitFor(() -> dialog().contains(text) && !scene.eventActive && !scene.waitingNetwork && !scene.diceRolling
                && !scene.diceAnimating, 30000);
    }

    /** Leaves an event or the bank with back (fire if back is not enough) until the map shows again. */
    static void backToMap() throws Exception {
        for (int i = 0; i < 8 && gm.status != 4; i++) {
            // Five back presses first, then fire, at most eight presses in all.
            GameHarness.press(gm, i < 5 ? -7 : -5);
        }
        GameHarness.waitStatus(gm, 4);
    }

    /** Waits for the next idle sync (phase 2) to be applied. */
    static void sync() throws Exception {
        // A change of requestTime marks a new request; phase 2 with no reply pending means that
        // request was the idle sync and its reply has been applied.
        final long sent = scene.requestTime;
        GameHarness.waitFor(() -> scene.requestTime != sent && scene.network.phase == 2 && !scene.waitingNetwork, 30000);
    }

    /** Opens the in-game menu with the left soft key (GameMenu state 12 over the map). */
    static void menu() throws Exception {
        // Pressed again while the map still shows, each press after any pending reply.
        for (int i = 0; i < 5 && gm.status == 4; i++) {
            GameHarness.waitFor(() -> !scene.waitingNetwork, 30000);
            GameHarness.press(gm, -6);
        }
        // Status 2 with GameMenu state 12 is the in-game menu over the map.
        GameHarness.waitFor(() -> gm.status == 2 && GameHarness.state(gm) == 12, 30000);
    }

    static void pick(int downs) throws Exception {
        // Moves down by downs entries from wherever the cursor already stands, then presses fire;
        // the cursor is not reset first.
        for (int i = 0; i < downs; i++) {
            GameHarness.press(gm, -2);
        }
        GameHarness.press(gm, -5);
    }
}
