/*
 * Starts the game reporting version 0.9.99 and waits for the main menu, status 2. It then checks
 * that no update is flagged, that every screen and the resource loader were created, and that the
 * game is the displayable on show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: splash, version check at the stand-in (an older version, 0.9.99, against the JAD's 1.0.0: no
 * offer), screens created, main menu (status 2). */
public class StartTest {
    @Test
    public void splashVersionCheckThenMainMenu() throws Exception {
        GameManager gm = GameHarness.start("0.9.99");
        GameHarness.waitStatus(gm, 2);
        assertFalse(GameManager.updateAvailable);
        assertNotNull(gm.menuScreen);
        assertNotNull(gm.tradeScreen);
        assertNotNull(gm.bankScreen);
        assertNotNull(gm.resourceLoader);
        assertNotNull(gm.eventScreen);
        assertNotNull(gm.sceneScreen);
        assertNotNull(gm.playerInfo);
        // Identity comparison, since the harness should return the same game object, not an equal
        // one.
        assertTrue(GameHarness.current() == gm);
        assertEquals(2, gm.status);
    }
}
