import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.GameServerStub;

/**
 * Starts the stand-in server on 127.0.0.1 and the game in MicroEmulator's Headless host with the
 * properties of its JAD (classes on the test's own class path, so tests see the game's statics), with the HTTP proxy pointed at the stand-in. Each test class runs in its own
 * JVM (surefire reuseForks=false), so one game per class.
 */
public final class GameHarness {
    public static GameServerStub server;

    private GameHarness() {
    }

    public static GameManager start(String version) throws Exception {
        server = new GameServerStub(0).start();
        server.version = version;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        final String jad = new File("target/Plutus.jad").getAbsolutePath();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--appclassloader", "system", "GameMidlet", "--propertiesjad", jad });
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameUtil.midlet != null;
            }
        }, 20000);
        return GameUtil.midlet;
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = Boolean.FALSE;
            }
            if (ok != null && ok.booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    public static void waitStatus(final GameManager gm, final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gm.status == status;
            }
        }, 30000);
    }

    /** Presses a phone key (MIDP key code) as the host would, and leaves the game a few frames. */
    public static void press(GameManager gm, int keyCode) throws Exception {
        gm.keyPressed(keyCode);
        Thread.sleep(Math.max(200, gm.frameDelay * 5));
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** True once the game's MIDlet has ended and the host runs something else. */
    public static boolean gameEnded() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
