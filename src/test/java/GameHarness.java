/*
 * Holds the setup that every test shares. start brings up GameServerStub and its World, routes the
 * JVM's HTTP proxy to the stub, and runs the game's MIDlet in MicroEmulator's Headless host on a
 * background thread. It returns the GameManager once the game has published it. The other helpers
 * drive the game only through that host: press queues a key on the display thread and waits for a
 * frame to consume it, type and login build on press, enterMap leads a fresh World player to the
 * map, and state and current read what the screens show.
 */
import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.GameServerStub;
import stub.World;

/**
 * Starts the stand-in server on 127.0.0.1 and the game in MicroEmulator's Headless host with the
 * properties of its JAD (classes on the test's own class path, so tests see the game's statics), with the HTTP proxy pointed at the stand-in. Each test class runs in its own
 * JVM (surefire reuseForks=false), so one game per class.
 */
public final class GameHarness {
    /**
     * Static, so the helpers and the tests reach the same server and world; every call to start
     * replaces both.
     */
    public static GameServerStub server;
    public static World world;

    private GameHarness() {
    }

    /** A condition polled by waitFor. */
    public interface Check {
        boolean holds() throws Exception;
    }

    public static GameManager start(String version) throws Exception {
        // The port given is 0, and the real port is read from port() once the server has started.
        server = new GameServerStub(0);
        world = new World(server);
        server.start();
        server.version = version;
        // With the proxy set, the game's HTTP connections reach the stub whatever host they name;
        // MapScene.post has to bypass the proxy explicitly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // A jad system property can name another JAD; the default path is relative to the working
        // directory.
        final String jad = new File(System.getProperty("jad", "target/Plutus.jad")).getAbsolutePath();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--appclassloader", "system", "GameMidlet", "--propertiesjad", jad });
            }
        });
        // A daemon thread, so the host never keeps the test JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        // GameUtil.manager being set is the sign that the MIDlet is running.
        waitFor(() -> GameUtil.manager != null, 20000);
        return GameUtil.manager;
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(Check condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            boolean ok;
            // A RuntimeException from the condition, such as a field read before its screen
            // exists, counts as not yet; checked exceptions still propagate.
            try {
                ok = condition.holds();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (ok) {
                return;
            }
            // The condition is polled every 20 ms until the deadline.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    public static void waitStatus(final GameManager gm, final int status) throws Exception {
        waitFor(() -> gm.status == status, 30000);
    }

    /** Presses a phone key (MIDP key code) as the host would, through the display's event queue
     * (so never in the middle of a frame), waits until a frame has taken it (keys are flags: two
     * presses in one frame would be one), and leaves the game a few frames. */
    public static void press(GameManager gm, int keyCode) throws Exception {
        // Set by the display thread and read by this one; a one-element array lets the lambda
        // write to it.
        final boolean[] sent = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            gm.keyPressed(keyCode);
            sent[0] = true;
        });
        // keyStates is private in GameManager; the array itself is read, so later changes to it
        // are seen by the poll.
        java.lang.reflect.Field f = GameManager.class.getDeclaredField("keyStates");
        f.setAccessible(true);
        final boolean[] keys = (boolean[]) f.get(gm);
        try {
            // Done once the queued call has run and no key flag is still set, which means a frame
            // has consumed the key.
            waitFor(() -> sent[0] && !java.util.Arrays.toString(keys).contains("true"), 3000);
        } catch (AssertionError e) {
            // a screen that keeps its keys (the splash) leaves them set
        }
        // At least 200 ms, longer when five frames take more; a frameDelay of 60 gives 300 ms.
        Thread.sleep(Math.max(200, gm.frameDelay * 5));
    }

    public static void pressTimes(GameManager gm, int keyCode, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(gm, keyCode);
        }
    }

    /** Presses a key until it shows: a key pressed while a frame ends (one that took in a long reply) is lost. */
    public static void pressUntil(GameManager gm, int keyCode, Check effect) throws Exception {
        // Up to ten presses, each given 3 s to show its effect.
        for (int i = 0; i < 10; i++) {
            press(gm, keyCode);
            try {
                waitFor(effect, 3000);
                return;
            } catch (AssertionError e) {
                // pressed again
            }
        }
        throw new AssertionError("key " + keyCode + " had no effect");
    }

    /** Types text into the game's TextInput by multi-tap, as a person would. */
    public static void type(GameManager gm, String text) throws Exception {
        // Multi-tap groups for the digits 0 to 9. A character's key is the first group that holds
        // it, and its position in that group gives the press count, so the text may use only these
        // characters.
        String[] keys = { "0_", "1", "abc2ABC", "def3DEF", "ghi4GHI", "jkl5JKL", "mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ" };
        int last = -1;
        for (char c : text.toCharArray()) {
            // For "123", the character 2 sits in group 2 at index 3, so key code 50 is pressed
            // four times.
            int key = 0;
            while (keys[key].indexOf(c) < 0) {
                key++;
            }
            // Two characters in a row on the same key would otherwise extend one multi-tap cycle;
            // "tester" never uses the same key twice in a row, so it needs no pause.
            if (key == last) {
                Thread.sleep(900); // the pending character commits when the keys rest
            }
            for (int i = 0; i <= keys[key].indexOf(c); i++) {
                // Key code 48 + key is the MIDP code of that digit.
                press(gm, 48 + key);
            }
            last = key;
        }
    }

    /** Logs in from the start menu with an account the stand-in knows; ends on GameMenu state 1. */
    public static void login(GameManager gm, String account, String password) throws Exception {
        waitStatus(gm, 2);
        Thread.sleep(1000);                 // the login screen's first frame sets the saved name
        type(gm, account);
        // Down moves from the account field to the password field.
        press(gm, -2);
        type(gm, password);
        press(gm, -5);
        waitFor(() -> state(gm) == 1, 20000);
    }

    /** A player with a character, logged in and entered into street 1 of district 1: the map (status 4). */
    public static World.Player enterMap(GameManager gm) throws Exception {
        return enterMap(gm, p -> { });
    }

    /** The same, with the player's state set up by the test before the login. */
    public static World.Player enterMap(GameManager gm, java.util.function.Consumer<World.Player> setup) throws Exception {
        // A new World player on every call; setup runs before the login, so the game's first
        // replies already carry the test's state.
        World.Player p = world.addPlayer("tester", "123", "小明");
        setup.accept(p);
        login(gm, "tester", "123");
        press(gm, -5);                      // first icon: choose district (state 7)
        // districts being set marks the district list as loaded before fire picks the first entry.
        waitFor(() -> gm.menuScreen.districts != null, 20000);
        press(gm, -5);                      // district 1, streets load (state 8)
        waitFor(() -> state(gm) == 8, 20000);
        press(gm, -5);                      // street 1: enter the game, then the download (status 3)
        // The download runs under status 3, and status 4 is reached only once the map is in.
        waitStatus(gm, 4);
        return p;
    }

    /** GameMenu's private state. */
    public static int state(GameManager gm) throws Exception {
        java.lang.reflect.Field f = GameMenu.class.getDeclaredField("state");
        f.setAccessible(true);
        // state is a byte field in GameMenu.
        return f.getByte(gm.menuScreen);
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** True once the game's MIDlet has ended and the host runs something else. */
    public static boolean gameEnded() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
