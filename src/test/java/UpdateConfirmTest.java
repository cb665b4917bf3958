/*
 * Starts the game with client version 2.0.0, which draws the update offer, then accepts it. A
 * microemu Message listener catches the text the host receives, and the test checks that it ends
 * in the expected download address and that the game ended at status 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Update offer, confirm: the download address goes to the host and the game exits. */
public class UpdateConfirmTest {
    /**
     * Volatile because the waitFor poll reads it while the listener writes it, possibly from
     * another thread.
     */
    private static volatile String hostMessage;

    @Test
    public void confirmHandsTheAddressToTheHostAndExits() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                hostMessage = text;
            }
        });
        final GameManager gm = GameHarness.start("2.0.0");
        GameHarness.waitFor(() -> GameManager.updateAvailable && gm.updateMessages != null, 20000);
        GameHarness.press(gm, -6);
        GameHarness.waitFor(() -> hostMessage != null && GameHarness.gameEnded(), 10000);
        assertTrue(hostMessage, hostMessage.endsWith("http://203.0.113.10:88/download/sony/CHRSPlutus_SonyEri_K700_4_4.jad"));
        assertEquals(1, gm.status);
    }
}
