/*
 * Drives a started game through its start-menu extras with simulated key presses, reading the
 * shared statics in GameUtil and the game's state number to tell which screen is up. The single
 * test logs in, switches music in the settings screen, scrolls the help page to its end and back,
 * checks that the about page does not scroll, and then enters the map to switch music off from the
 * in-game menu. The steps depend on their order: the sound flag left on by the first settings
 * visit is what the in-game check expects, and the menu cursor stays where the last visit left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-menu extras: settings (music on and off) from the start menu and the in-game menu, help and about. */
public class MenuExtrasTest {
    /**
     * The running game, assigned at the start of the test; the helpers below read it, so it must
     * be set before any of them is called.
     */
    static GameManager gm;

    static void pressTimes(int keyCode, int n) throws Exception {
        GameHarness.pressTimes(gm, keyCode, n);
    }

    static void pressUntil(int keyCode, GameHarness.Check effect) throws Exception {
        GameHarness.pressUntil(gm, keyCode, effect);
    }

    /** Opens a text page of the start menu (cursor 2 help, 3 about) and waits for its wrapped lines. */
    static String[] openText(int cursor) throws Exception {
        // The presses are relative because the menu keeps its cursor between visits: after
        // settings at position 1, openText(1) steps to help, and after help the same call steps to
        // about.
        pressTimes(-2, cursor);
        GameHarness.press(gm, -5);
        // The text is wrapped after the page opens, so the wait needs both state -1 and the lines;
        // the wait gives up after 20 s.
        GameHarness.waitFor(() -> GameHarness.state(gm) == -1 && GameUtil.wrappedLines != null, 20000);
        // Returns the shared static array itself, which the next page replaces.
        return GameUtil.wrappedLines;
    }

    @Test
    public void settingsHelpAboutFromStartMenuThenSettingsInGame() throws Exception {
        gm = GameHarness.start("1.0.0");
        GameHarness.world.addPlayer("tester", "123", "小明");
        GameHarness.login(gm, "tester", "123");

        // Settings from the start menu (second icon): right / left switch the music; /thm0.mid is absent, so it stays silent.
        GameHarness.press(gm, -2);
        // Fire opens the icon under the cursor; state 9 is the settings screen, the same number
        // the in-game route reaches.
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 9, 20000);
        // A fresh game starts with sound off.
        assertFalse(GameUtil.soundEnabled);
        // Right turns the flag on, left off, and right on again, which leaves it on for the
        // in-game check at the end.
        pressUntil(-4, () -> GameUtil.soundEnabled);
        pressUntil(-3, () -> !GameUtil.soundEnabled);
        pressUntil(-4, () -> GameUtil.soundEnabled);
        // Holding the settings screen for a second with sound on shows that the missing tune file
        // leaves the state unchanged.
        Thread.sleep(1000);                   // the menus run on with the music on and nothing to play
        assertEquals(9, GameHarness.state(gm));
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 1, 20000);

        // Help: more than a page, scrolled down to its last page (and no further), then up.
        String[] help = openText(1);
        assertEquals("帮助", help[0]);
        assertTrue(String.join("", help).contains("3键：聊天室"));
        int last = help.length - GameUtil.visibleLineCount;
        assertTrue(last > 0);
        // Two presses beyond the end check that the offset stops at last.
        pressTimes(-2, last + 2);
        GameHarness.waitFor(() -> GameUtil.scrollOffset == last, 20000);
        // The pause lets any late presses be handled before the stop at last is asserted.
        Thread.sleep(500);
        assertEquals(last, GameUtil.scrollOffset);
        GameHarness.press(gm, -1);
        GameHarness.waitFor(() -> GameUtil.scrollOffset == last - 1, 20000);
        GameHarness.press(gm, -7);
        // Leaving the page clears wrappedLines, so the next openText cannot pass on the help
        // page's old lines.
        GameHarness.waitFor(() -> GameHarness.state(gm) == 1 && GameUtil.wrappedLines == null, 20000);

        // About: one page; down leaves it where it is (it used to scroll the lines away one by one).
        String[] about = openText(1);
        assertEquals("关于", about[0]);
        // The text fits in one page, so the largest offset is zero and down must leave it there.
        assertTrue(about.length <= GameUtil.visibleLineCount);
        pressTimes(-2, 2);
        Thread.sleep(500);
        assertEquals(0, GameUtil.scrollOffset);
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 1, 20000);

        // Into the game (first icon), then settings from the in-game menu (left soft key, third icon).
        GameHarness.press(gm, -2);
        GameHarness.press(gm, -5);
        // The first fire waits for the district list; the next fire picks from it (state 8), and
        // the one after enters the map, status 4.
        GameHarness.waitFor(() -> gm.menuScreen.districts != null, 20000);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 8, 20000);
        GameHarness.press(gm, -5);
        GameHarness.waitStatus(gm, 4);
        Thread.sleep(1000);
        // On the map the left soft key opens the in-game menu, shown as status 2 with state 12.
        GameHarness.press(gm, -6);
        GameHarness.waitFor(() -> gm.status == 2 && GameHarness.state(gm) == 12, 20000);
        pressTimes(-2, 2);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 9, 20000);
        // The flag set in the start-menu settings is a static, so it is still on inside the game.
        assertTrue(GameUtil.soundEnabled);
        pressUntil(-3, () -> !GameUtil.soundEnabled);
        GameHarness.press(gm, -7);
        GameHarness.waitFor(() -> GameHarness.state(gm) == 12, 20000);
        // Two backs: from settings to the menu, then from the menu to the map.
        GameHarness.press(gm, -7);
        GameHarness.waitStatus(gm, 4);
    }
}
