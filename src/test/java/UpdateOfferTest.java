/*
 * Starts with client version 1.0.1 and waits for the update offer. It checks that the game stays
 * at status 1 after half a second, then presses back and expects status 2, with the offer flag
 * cleared and the game still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Update offer, back: a newer version at the stand-in shows the offer; key 2 goes on to the menu. */
public class UpdateOfferTest {
    @Test
    public void backGoesOnToTheMainMenu() throws Exception {
        final GameManager gm = GameHarness.start("1.0.1");
        GameHarness.waitFor(() -> GameManager.updateAvailable && gm.updateMessages != null, 20000);
        assertEquals("系统为您检测到最新", gm.updateMessages[0]);
        Thread.sleep(500);
        assertEquals("the offer waits for an answer", 1, gm.status);
        GameHarness.press(gm, -7);
        GameHarness.waitStatus(gm, 2);
        assertFalse(GameManager.updateAvailable);
        assertFalse(GameHarness.gameEnded());
    }
}
