/*
 * Drives one game for the event tests through shared static state. enter starts the game with
 * Moves settings that leave only the events on the path, then installs DICE as the game's random
 * source. roll sets the faces and walks, prompt answers a landing dialog, at and key step through
 * the event screen's states, and close returns to the map. Every wait goes through waitFor, which
 * prints the scene's flags before it rethrows a timeout.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.function.Consumer;

import stub.Moves;
import stub.World;

/** Steps the event tests share: entering with a prepared player, rolling chosen dice, tile prompts. */
final class EventSteps {
    /** Dice that show the faces a test asks for: randomInt(6) + 1 = the next face (then 1s). */
    static final class Dice extends Random {
        private static final long serialVersionUID = 1L;
        int[] faces = new int[0];
        int next;

        /**
         * Returns the face minus one, so faces {6, 5, 5} are drawn as 5, 4, 4; past the end of
         * faces it returns 0, which is a face of 1.
         */
        public int nextInt() {
            return next < faces.length ? faces[next++] - 1 : 0;
        }
    }

    /**
     * Shared by every roll; roll rewrites faces and resets next before each one.
     */
    static final Dice DICE = new Dice();
    static GameManager gm;

    private EventSteps() {
    }

    /** Starts the game and enters the map as "tester", set up by the test before the login. */
    static World.Player enter(Consumer<World.Player> setup) throws Exception {
        gm = GameHarness.start("1.0.0");
        Moves.month = 1000; // the events on the way, not the month's settlement, NPCs, thieves
        Moves.levelStep = Long.MAX_VALUE; // or level changes
        World.Player p = GameHarness.enterMap(gm, setup);
        // Installed only after the map is entered, so the login and the street download draw from
        // the game's own source and only the tests' rolls use DICE.
        GameUtil.random = DICE;
        return p;
    }

    /** GameHarness.waitFor that prints where the scene and the event stand when it times out. */
    static void waitFor(GameHarness.Check c) throws Exception {
        try {
            GameHarness.waitFor(c, 30000);
        } catch (AssertionError e) {
            GameScene s = scene();
            // Printed before the error is rethrown, so the test still fails on the timeout.
            System.out.println("timed out: status=" + gm.status + " event state=" + es().state + " node=" + s.currentNode
                    + " walking=" + walking() + " dialog=" + (s.dialogLines != null) + " tile=" + GameUtil.tileType
                    + " message=" + es().message);
            throw e;
        }
    }

    static GameScene scene() {
        return gm.sceneScreen;
    }

    static boolean walking() throws Exception {
        // walking is private in GameScene, so it is read by reflection on every poll.
        java.lang.reflect.Field f = GameScene.class.getDeclaredField("walking");
        f.setAccessible(true);
        return f.getBoolean(scene());
    }

    /** Rolls these faces (one per die) from rest and waits until the player stands on node. */
    static void roll(int node, int... faces) throws Exception {
        final GameScene s = scene();
        // A roll only starts from rest: on the map, with no reply awaited, no dialog, no walk and
        // no dice animation.
        waitFor(() -> gm.status == 4 && !s.waitingNetwork && s.dialogLines == null && !walking()
                && !s.diceAnimating);
        Thread.sleep(100);
        for (int i = 0; i < 20 && s.popupActive; i++) {
            GameHarness.press(gm, -6); // the popup a move reply brought (a job's side income)
        }
        DICE.faces = faces;
        DICE.next = 0;
        // Fire starts the dice. A press can be lost, so fire is pressed again, at most 30 times,
        // until the dice visibly spin or a walk has begun.
        for (int i = 0; i < 30 && !s.diceRolling && !s.diceAnimating && !walking(); i++) {
            GameHarness.press(gm, -5);
        }
        // This last fire stops the spinning dice, and the walk follows.
        GameHarness.press(gm, -5);
        // The step counts as done when the walk has ended on node or a landing dialog has
        // interrupted it there.
        waitFor(() -> s.currentNode == node && (!walking() || s.dialogLines != null));
    }

    /** Answers the tile prompt shown on the map: fire accepts (the event opens), back declines. */
    static void prompt(int key) throws Exception {
        final GameScene s = scene();
        // the scene takes dialog keys only once the move reply is in
        waitFor(() -> s.dialogOpen && s.dialogLines != null && !s.waitingNetwork);
        Thread.sleep(100);
        // Stops as soon as the dialog closes, so no key reaches the screen that the answer opened.
        for (int i = 0; i < 10 && s.dialogOpen; i++) {
            GameHarness.press(gm, key); // again if the key fell in the frame that clears keys
        }
    }

    static EventScreen es() {
        return gm.eventScreen;
    }

    /**
     * Waits for the event screen to reach this state and, as a person would be slower, for the
     * move reply to be applied: a request sent before then meets its parse in GameSyncThread.
     */
    static void at(int state) throws Exception {
        waitFor(() -> gm.status == 8 && es().state == state && !scene().waitingNetwork);
        Thread.sleep(100); // lets the frame that changed the state end, so the next key is not cleared with it
    }

    /** Presses a key and waits for the event screen's next state. */
    static void key(int key, int state) throws Exception {
        // Each of up to three presses gets 5 s to reach the state; a timeout here is swallowed,
        // and the final at applies the full wait with diagnostics.
        for (int i = 0; i < 3 && !(gm.status == 8 && es().state == state); i++) {
            GameHarness.press(gm, key); // again if the key fell in the frame that clears keys
            try {
                GameHarness.waitFor(() -> gm.status == 8 && es().state == state, 5000);
            } catch (AssertionError e) {
                // pressed again below
            }
        }
        at(state);
    }

    /** Closes the event with fire and waits for the map. */
    static void close() throws Exception {
        // Same retry pattern as key: status 8 is the event screen and 4 is the map.
        for (int i = 0; i < 3 && gm.status == 8; i++) {
            GameHarness.press(gm, -5);
            try {
                GameHarness.waitFor(() -> gm.status != 8, 5000);
            } catch (AssertionError e) {
                // pressed again
            }
        }
        GameHarness.waitStatus(gm, 4);
    }

    /** The client's cash and the stand-in's agree. */
    static void sameCash(World.Player p) {
        assertEquals(p.cash, GameUtil.gameState.credit);
    }
}
