/*
 * Drives one game through its start menu by simulated key presses and checks each step against
 * GameMenu's private fields, the request list recorded by the harness server, the World accounts
 * and the RMS_land record store. The tests run in name order on the shared gm and log, and each
 * one begins in the menu state the previous one left, so none can run alone. Most steps press a
 * key, then poll until status is 2 and the menu reaches an expected state. The last test launches
 * the MIDlet again in a new headless emulator that is given the old record store manager, and
 * reaches that game only through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import stub.World;

/**
 * The start menu in one game run, job after job: introduction, register, log in, create a
 * character, enter and change street, exit; then the game started again on the same phone
 * (same record stores) enters with the map kept in map_data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountEntryTest {
    /**
     * Assigned only in startGame, so every test acts on the same running game.
     */
    static GameManager gm;
    /**
     * The server's own list, so it keeps growing; checks search either all of it or a sublist
     * taken from a size saved before the step.
     */
    static List<String> log;

    @BeforeClass
    public static void startGame() throws Exception {
        gm = GameHarness.start("1.0.0");
        log = GameHarness.server.requests;
        // Every test that begins on the start screen relies on this first wait for status 2 and
        // menu state 0.
        GameHarness.waitFor(() -> gm.status == 2 && GameHarness.state(gm) == 0, 30000);
    }

    /**
     * Reads a private GameMenu field of gm.menuScreen by name, so a renamed field fails with
     * NoSuchFieldException rather than giving a wrong value.
     */
    static Object menu(String name) throws Exception {
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(gm.menuScreen);
    }

    /**
     * Presses one key, then polls for up to 20 s until the menu is showing (status 2) in the given
     * state; pressTo(-7, 0), for example, waits for the start screen.
     */
    static void pressTo(int key, int state) throws Exception {
        GameHarness.press(gm, key);
        GameHarness.waitFor(() -> gm.status == 2 && GameHarness.state(gm) == state, 20000);
    }

    /**
     * Sends key -8 once per character; callers pass the length they typed, 12 or 3, to empty the
     * focused field.
     */
    static void clearField(int chars) throws Exception {
        for (int i = 0; i < chars; i++) {
            GameHarness.press(gm, -8);
        }
    }

    static String record(int id) throws Exception {
        // Opened with createIfNecessary false, so a missing store throws instead of being created
        // empty.
        RecordStore rs = RecordStore.openRecordStore("RMS_land", false);
        String s = new String(rs.getRecord(id));
        rs.closeRecordStore();
        return s;
    }

    /** True if the menu screen, painted now onto a blank image, has a dark pixel in this area. */
    static boolean darkIn(int x, int y, int w, int h) throws Exception {
        Image img = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
        boolean[] painted = new boolean[1];
        // paint runs through callSerially, on the display's thread like a normal repaint; the
        // one-element array lets the lambda report that it ran.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            gm.menuScreen.paint(img.getGraphics());
            painted[0] = true;
        });
        GameHarness.waitFor(() -> painted[0], 5000);
        int[] rgb = new int[w * h];
        // With scanlength w, the w by h rectangle at (x, y) lands row after row in rgb.
        img.getRGB(rgb, 0, w, x, y, w, h);
        for (int c : rgb) {
            // The mask keeps the top bit of red, green and blue, so a pixel counts as dark only
            // when all three are below 128: 0x7F7F7F counts, 0x807F7F does not, whatever the
            // alpha.
            if ((c & 0x808080) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Fills the nickname Form's TextField and answers its "确定" Command, as the phone would. */
    static void nickname(String nick) throws Exception {
        // Key code 49, the digit 1, opens the nickname Form; the wait makes sure that Form is
        // current before its field is set.
        GameHarness.press(gm, 49);
        GameHarness.waitFor(() -> GameHarness.current() == gm.menuScreen.chatNameForm, 20000);
        Displayable form = GameHarness.current();
        gm.menuScreen.chatNameField.setString(nick);
        // A Displayable's command list and listener are not public, so both are fetched by
        // reflection and opened with setAccessible.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getLabel().equals("确定")) {
                ((CommandListener) listener.invoke(form)).commandAction((Command) c, form);
            }
        }
        GameHarness.waitFor(() -> GameHarness.current() == gm, 20000);
    }

    /** From the map (status 4): the in-game menu (GameMenu state 12). */
    static void openGameMenu() throws Exception {
        // The check runs on every poll, so -6 is pressed again while the map is still up; a press
        // the map ignored is retried until state 12 shows or 30 s pass.
        GameHarness.waitFor(() -> {
            if (gm.status == 4) {
                GameHarness.press(gm, -6);
            }
            return gm.status == 2 && GameHarness.state(gm) == 12;
        }, 30000);
    }

    /** From the map: the in-game menu (state 12), its entry 1 back to the main menu, then district 1. */
    static void backToStreets() throws Exception {
        openGameMenu();
        // In state 12, -2 moves to entry 1; confirm reaches state 1, and two more confirms pass
        // state 7 to state 8, where a street is chosen.
        GameHarness.press(gm, -2);
        pressTo(-5, 1);
        pressTo(-5, 7);
        pressTo(-5, 8);
    }

    @Test
    public void a_introductionFromTheLoginScreen() throws Exception {
        GameHarness.press(gm, -1);                      // cursor 1
        // Confirm on cursor 1 opens the message state -1, whose title and text are read straight
        // from GameMenu; -7 returns to state 0.
        pressTo(-5, -1);
        assertEquals("游戏介绍", menu("messageTitle"));
        assertTrue(((String) menu("message")).startsWith("游戏介绍#在城中的街道上掷骰子行走"));
        pressTo(-7, 0);
    }

    @Test
    public void b_registerWithAgreementFormAndChecks() throws Exception {
        for (int i = 0; i < 3; i++) {
            GameHarness.press(gm, -2);                  // cursor 1 -> -2 -> -1 -> 0: register
        }
        // Confirm on the register entry shows the agreement in state 2; confirming it opens the
        // entry form, state 4.
        pressTo(-5, 2);
        assertTrue(((String) menu("message")).startsWith("用户协议#"));
        pressTo(-5, 4);
        GameHarness.type(gm, "adgj");
        GameHarness.press(gm, -2);
        // a password at the field's 12 characters: the name drawn after the field still shows
        GameHarness.type(gm, "adgjmptwadgj");
        // The wait follows the TextInput until all 12 characters are in, and the pause lets a
        // repaint happen before darkIn paints the screen itself.
        GameHarness.waitFor(() -> ((TextInput) menu("inputWidget")).text.length() == 12, 5000);
        Thread.sleep(300);
        assertTrue(darkIn(75, 36, 30, 14));
        clearField(12);
        GameHarness.type(gm, "adg");
        GameHarness.press(gm, -2);
        GameHarness.type(gm, "adm");                    // a confirmation that differs
        // Differing passwords stop at state 6, and no request beginning 100_ is logged, so the
        // comparison is made in the client before any send.
        pressTo(-5, 6);
        assertEquals("您的密码和重复密码不相等!!!", menu("message"));
        assertFalse(log.stream().anyMatch(r -> r.startsWith("100_")));
        // -7 returns to state 4 with the cursor on the confirmation, so three deletions and a
        // retype replace only that field.
        pressTo(-7, 4);
        clearField(3);
        GameHarness.type(gm, "adg");
        pressTo(-5, 5);
        assertEquals("恭喜您注册成功!", menu("message"));
        // The request carries account and password; the world keeps the password, and RMS_land
        // gets the account in record 1 and the password in record 2, which the restart in the last
        // test reads.
        assertTrue(log.contains("100_adgj_adg_4"));
        assertEquals("adg", GameHarness.world.accounts.get("adgj").password);
        assertEquals("adgj", record(1));
        assertEquals("adg", record(2));
        pressTo(-7, 0);
    }

    @Test
    public void c_loginRefusedThenAccepted() throws Exception {
        // The start form still holds the registered account and password, so -2 moves to the
        // password field and its three characters are replaced by a wrong one.
        GameHarness.press(gm, -2);                      // password field
        clearField(3);
        GameHarness.type(gm, "adm");
        pressTo(-5, -1);
        // A refused login shows its reason in state -1, and -7 returns to state 0 with the cursor
        // still on the password field.
        assertTrue(log.contains("200_adgj_adm"));
        assertEquals("帐号或密码错误", menu("message"));
        pressTo(-7, 0);
        clearField(3);
        GameHarness.type(gm, "adg");
        pressTo(-5, 1);
        // Accepted, the menu moves to state 1 with the icons of an account without a character,
        // compared with { 2, 6, 5, 14 } once one exists.
        assertArrayEquals(new int[] { 6, 5, 4 }, gm.menuScreen.iconIndices);  // no character yet
        assertEquals("adg", record(2));
    }

    @Test
    public void d_createCharacterWithNicknameCheck() throws Exception {
        GameHarness.press(gm, -2);
        GameHarness.press(gm, -2);                      // cursor 2: create
        pressTo(-5, 3);
        // A nickname with a space is refused by the client on -6 (state 6), and -7 returns to
        // state 3 for another try.
        nickname("小 红");
        pressTo(-6, 6);
        assertEquals("您的呢称不能包含空格以及_|:&<>/#@,.等特殊字符!请重新输入", menu("message"));
        pressTo(-7, 3);
        nickname("小红");
        GameHarness.press(gm, -2);                      // gender field
        GameHarness.press(gm, -4);                      // female -> male
        // With a valid nickname and gender 1, -6 sends 500_accountId_nick_sex and reaches state 5;
        // -7 then leaves to state 1, where the street test starts.
        pressTo(-6, 5);
        World.Player p = GameHarness.world.accounts.get("adgj");
        assertTrue(log.contains("500_" + p.accountId + "_小红_1"));
        assertEquals("小红", p.nick);
        assertEquals(1, p.sex);
        assertEquals(String.valueOf(p.id), GameUtil.gameState.scoreText);
        assertArrayEquals(new int[] { 2, 6, 5, 14 }, gm.menuScreen.iconIndices);
        pressTo(-7, 1);
    }

    @Test
    public void e_enterThenChangeStreet() throws Exception {
        World.Player p = GameHarness.world.accounts.get("adgj");
        // While this handler answers the map request with an empty body, entering a street must
        // fail in the loader.
        GameHarness.server.register("1100_1101", f -> new byte[0]);   // the map download breaks off
        pressTo(-5, 7);
        GameHarness.waitFor(() -> gm.menuScreen.districts != null, 20000);
        pressTo(-5, 8);
        GameHarness.press(gm, -5);
        GameHarness.waitFor(() -> gm.resourceLoader.failed, 20000);
        // The extra second shows that status stays at 3 instead of moving on to the map.
        Thread.sleep(1000);
        assertEquals(3, gm.status);                     // the loader shows its error, not the map
        // The map file handler is put back, and -7 from the loader error returns to state 1 for a
        // second try.
        GameHarness.server.register("1100_1101", GameHarness.world::mapFile);
        pressTo(-7, 1);
        pressTo(-5, 7);
        pressTo(-5, 8);
        GameHarness.press(gm, -5);                      // street 1, first entry
        GameHarness.waitStatus(gm, 4);
        // The first entry sends 700_701 with the account id and password, and the map fills 16
        // rows of tileTable.
        assertTrue(log.contains("700_701_" + p.accountId + "_adg_1_1_" + p.pin));
        assertEquals("1", p.street);
        assertEquals(16, GameUtil.tileTable.length);

        backToStreets();
        GameHarness.press(gm, -2);
        int before = log.size();
        GameHarness.press(gm, -5);                      // street 2: change of street, its map
        GameHarness.waitStatus(gm, 4);
        // A change of street sends 700_706 with the player id, not the account id, from street 1
        // to 2, and downloads that street's map.
        assertTrue(log.subList(before, log.size()).contains("700_706_" + p.id + "_1_2_" + p.pin));
        assertTrue(log.subList(before, log.size()).stream().anyMatch(r -> r.startsWith("1100_1101_")));
        assertEquals("2", p.street);

        backToStreets();
        before = log.size();
        GameHarness.press(gm, -5);                      // the same street: straight back to the map
        GameHarness.waitStatus(gm, 4);
        // Opening the game menu first lets the map settle, so a late request would already be in
        // the sublist checked.
        openGameMenu();
        assertFalse(log.subList(before, log.size()).stream().anyMatch(r -> r.startsWith("700_706") || r.startsWith("1100_")));

        // The game menu is already open in state 12, so the steps of backToStreets are repeated
        // without its openGameMenu call.
        GameHarness.press(gm, -2);
        pressTo(-5, 1);
        pressTo(-5, 7);
        pressTo(-5, 8);
        // The street cursor is still on street 2 from the earlier entry, so -1 moves it up to
        // street 1.
        GameHarness.press(gm, -1);
        GameHarness.press(gm, -5);                      // back to street 1
        // Waiting for the world's street to read 1 makes sure the change was handled before the
        // map appears.
        GameHarness.waitFor(() -> "1".equals(p.street), 20000);
        GameHarness.waitStatus(gm, 4);
    }

    @Test
    public void f_exitFromTheStartMenu() throws Exception {
        // From state 8, -7 steps back through 7 and 1 to the exit question, state 15.
        backToStreets();
        pressTo(-7, 7);
        pressTo(-7, 1);
        pressTo(-7, 15);
        pressTo(-7, 1);                                 // not yet
        pressTo(-7, 15);
        // Confirm in state 15 ends the game, which sends 000_ with the player id and pin.
        GameHarness.press(gm, -5);
        GameHarness.waitFor(GameHarness::gameEnded, 20000);
        World.Player p = GameHarness.world.accounts.get("adgj");
        assertTrue(log.contains("000_" + p.id + "_" + p.pin));
    }

    @Test
    public void g_secondEntryReadsTheMapFromTheRecordStore() throws Exception {
        // The game started again on the same phone: new classes, the same record stores.
        Object emulator = MIDletBridge.getMicroEmulator();
        // The old emulator and record store manager are kept, so the restart can be detected by
        // identity and handed the same stores.
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        String jad = System.getProperty("jad", "target/Plutus.jad");
        // The jad path comes from the system property jad, and the jar is expected in the same
        // directory.
        String jar = new java.io.File(new java.io.File(jad).getParentFile(), "Plutus.jar").getAbsolutePath();
        Thread host = new Thread(() -> Headless.main(new String[] { "--appclasspath", jar, "GameMidlet", "--propertiesjad", jad }));
        // A daemon thread, so the emulator it runs never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // The new emulator then gets the old record store manager, so the record stores of the
        // first run are visible to it.
        GameHarness.waitFor(() -> MIDletBridge.getMicroEmulator() != emulator, 20000);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        // the new MIDlet's own screen: a Display asked for here could race the MIDlet's own
        GameHarness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"), 20000);
        // The MIDlet waited for is named GameMidlet but is not an instance of the test's class, so
        // it came from another class loader and everything below reaches it by reflection.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Field screen = midlet.getClass().getDeclaredField("screen");
        screen.setAccessible(true);
        GameHarness.waitFor(() -> screen.get(midlet) != null, 20000);
        Object game = screen.get(midlet);
        Field status = game.getClass().getField("status");
        GameHarness.waitFor(() -> status.getInt(game) == 2, 30000);
        Object menu = game.getClass().getField("menuScreen").get(game);
        // state is private and a byte field, so it is read with getByte.
        Field state = menu.getClass().getDeclaredField("state");
        state.setAccessible(true);
        // keyPressed is invoked directly because GameHarness.press takes the test's own
        // GameManager type.
        Method key = game.getClass().getMethod("keyPressed", int.class);
        int before = log.size();
        World.Player p = GameHarness.world.accounts.get("adgj");
        GameHarness.waitFor(() -> state.getByte(menu) == 0, 30000);
        key.invoke(game, -5);                           // the account and password come from RMS_land
        GameHarness.waitFor(() -> state.getByte(menu) == 1, 30000);
        // The icons of an account with a character show that the login used the stored account and
        // password.
        assertArrayEquals(new int[] { 2, 6, 5, 14 }, (int[]) menu.getClass().getField("iconIndices").get(menu));
        key.invoke(game, -5);
        GameHarness.waitFor(() -> menu.getClass().getField("districts").get(menu) != null, 30000);
        key.invoke(game, -5);
        GameHarness.waitFor(() -> state.getByte(menu) == 8, 30000);
        key.invoke(game, -5);
        GameHarness.waitFor(() -> status.getInt(game) == 4, 30000);
        assertTrue(log.contains("700_701_" + p.accountId + "_adg_1_1_" + p.pin));
        // No map download among the second run's requests: the map was read from the record store.
        assertFalse(log.subList(before, log.size()).stream().anyMatch(r -> r.startsWith("1100_1101_")));
        // tileTable is read from GameUtil as loaded by the new game's class loader, since the
        // test's own GameUtil is a separate class.
        Object tiles = game.getClass().getClassLoader().loadClass("GameUtil").getField("tileTable").get(null);
        assertEquals(16, ((short[][]) tiles).length);
    }
}
