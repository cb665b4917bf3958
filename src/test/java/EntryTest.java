/*
 * Drives the whole entry path once through GameHarness and checks the downloaded table of 16 tiles
 * and the saved nickname. It then has MicroEmulator pause and resume the MIDlet, after which the
 * same GameManager must still be both GameUtil.manager and the displayed screen, still on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Log in, choose district and street, download the data and the map, and show the map scene; a pause
 * and resume by the host (an incoming call) goes on with the same game. */
public class EntryTest {
    @Test
    public void loginChooseStreetDownloadAndShowTheMap() throws Exception {
        GameManager gm = GameHarness.start("1.0.0");
        GameHarness.enterMap(gm);
        assertNotNull(GameUtil.tileTable);
        assertEquals(16, GameUtil.tileTable.length);
        assertEquals("小明", GameUtil.gameState.defaultName);
        // A second's wait shows that the map keeps status 4 rather than only passing through it.
        Thread.sleep(1000);
        assertEquals(4, gm.status);

        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        host.startApp();
        Thread.sleep(1000);
        assertSame(gm, GameUtil.manager);
        assertSame(gm, GameHarness.current());
        assertEquals(4, gm.status);
        assertEquals("小明", GameUtil.gameState.defaultName);
    }
}
