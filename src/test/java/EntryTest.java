import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Log in, choose district and street, download the data and the map, and show the map scene. */
public class EntryTest {
    @Test
    public void loginChooseStreetDownloadAndShowTheMap() throws Exception {
        GameManager gm = GameHarness.start("1.0.0");
        GameHarness.enterMap(gm);
        assertNotNull(GameUtil.tileTable);
        assertEquals(16, GameUtil.tileTable.length);
        assertEquals("小明", GameUtil.pageState.defaultName);
        Thread.sleep(1000);
        assertEquals(4, gm.status);
    }
}
