/*
 * Plays a chat between the game's player and a second player, 小红, whose requests the test posts
 * itself over HTTP to the harness server, and checks GameMenu's chat lists, tabs, receiver and
 * states. One test walks through it in order: entering and leaving, polling, tabs and the popup,
 * an empty message, private and street replies, the task reward, a friend as receiver, scrolling,
 * and leaving while a send is held up. Screens are driven by key presses repeated until an effect
 * is seen, the native Form by calling its CommandListener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stub.World;

/**
 * The chat room (digit 3 on the map): 小明 in the game talks with 小红, a second player on the same
 * street whose requests the test sends to the stand-in itself.
 */
public class ChatRoomTest {
    static GameManager gm;

    /** One request of another player, sent straight to the stand-in; returns the reply. */
    static String send(String request) throws Exception {
        // NO_PROXY keeps the local request away from any system proxy; the body is one writeUTF
        // string, and the reply is read back the same way.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + GameHarness.server.port() + "/gamedb/GameServer").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        new DataOutputStream(c.getOutputStream()).writeUTF(request);
        return new DataInputStream(c.getInputStream()).readUTF();
    }

    static void says(World.Player p, String text) throws Exception {
        // 700_707 with a 0 field posts a street line from p; tells uses 700_709 to send a private
        // line to a nickname.
        send("700_707_" + p.id + "_0_" + text + "_" + p.pin);
    }

    static void tells(World.Player p, String nick, String text) throws Exception {
        send("700_709_" + p.id + "_" + nick + "_" + text + "_" + p.pin);
    }

    static void pressTimes(int keyCode, int n) throws Exception {
        GameHarness.pressTimes(gm, keyCode, n);
    }

    static void key(int keyCode, GameHarness.Check effect) throws Exception {
        GameHarness.pressUntil(gm, keyCode, effect);
    }

    /** Invokes the Form's CommandListener with its command of this label, as the phone does. */
    static void command(Displayable d, String label) throws Exception {
        // Commands and the listener are not public on Displayable, so they are reached by
        // reflection; every command with the label is fired.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
            }
        }
    }

    /** Confirm in the chat room opens the native Form; the text is written there and sent. */
    static Form write(String text) throws Exception {
        // Pressing repeats until a Form is current; its first item is the TextField.
        key(-5, () -> GameHarness.current() instanceof Form);
        Form form = (Form) GameHarness.current();
        ((TextField) form.get(0)).setString(text);
        command(form, "发送");
        return form;
    }

    static String[] last(String[][] rows) {
        return rows[rows.length - 1];
    }

    /**
     * Tolerates a missing list and empty rows; column 0 is the speaker, column 1 the text.
     */
    static boolean has(String[][] rows, String speaker, String text) {
        if (rows != null) {
            for (String[] r : rows) {
                if (r != null && r[0].equals(speaker) && r[1].equals(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void talkOnTheStreetAndInPrivate() throws Exception {
        gm = GameHarness.start("1.0.0");
        World world = GameHarness.world;
        World.Player red = world.addPlayer("lisi", "123", "小红");
        // 小红 logs in and enters street 1 by direct requests, so she is on the street before 小明
        // arrives.
        send("200_lisi_123");
        send("700_701_" + red.accountId + "_123_1_1_" + red.pin);
        World.Player me = GameHarness.enterMap(gm, q -> {
            // taskBy 700_709 makes a private message the act that completes this task.
            q.task = "给小红发一条私信:500:7:人参:300:1:20:0:1:0:补充体力:0:0";
            q.taskBy = "700_709";
        });
        Thread.sleep(1000);
        GameMenu menu = gm.menuScreen;

        // Into the chat room and straight out again (nothing waiting to be sent).
        key(51, () -> gm.status == 2);
        // Digit 3 (key 51) opens the chat room, state 13, and its receiver list, at first only 群聊.
        GameHarness.waitFor(() -> GameHarness.state(gm) == 13 && menu.recipients != null && menu.chatPollTimer == 1, 30000);
        assertEquals(Arrays.asList("群聊"), Arrays.asList(menu.recipients));
        Thread.sleep(1000);                 // the second friend-list request is answered
        key(-7, () -> gm.status == 4);

        // 小红 (not a friend) talks; the periodic poll brings the street's and the private lines.
        says(red, "大家好");
        // This line is wider than the screen and later opens the detail popup.
        says(red, "今天集市上的货物很便宜大家快去城东钱庄看看吧机会难得");
        tells(red, "小明", "你好小明");
        key(51, () -> gm.status == 2);
        GameHarness.waitFor(() -> has(menu.channelMessages, "小红", "大家好") && has(menu.privateMessages, "小红", "你好小明"), 60000);
        // Two street lines and one private line, with no copies added by repeated polls.
        assertEquals(2, menu.channelMessages.length);
        assertEquals(1, menu.privateMessages.length);

        // '*' switches between the private list (tab 0) and the street's (tab 1).
        assertEquals(0, menu.chatTab);
        key(42, () -> menu.chatTab == 1);

        // A line wider than the screen opens in a popup while it is selected.
        key(-2, () -> menu.showChannelDetail);
        assertTrue(menu.response.length > 1);
        key(-1, () -> !menu.showChannelDetail);

        // An empty message sends nothing: the Form stays until "返回".
        Form form = write("");
        Thread.sleep(500);
        // Half a second later the Form is still current, so the empty text was not sent.
        assertSame(form, GameHarness.current());
        command(form, "返回");
        GameHarness.waitFor(() -> GameHarness.current() == gm, 20000);
        assertEquals(13, GameHarness.state(gm));

        // Replying on the private list to 小红, who is not in the friend list: she is the receiver (700_709).
        key(42, () -> menu.chatTab == 0);
        write("你好小红");
        // State 14 shows the receiver; on the private tab it is the sender of the selected line.
        GameHarness.waitFor(() -> GameHarness.state(gm) == 14, 20000);
        assertEquals("小红", menu.chatTarget);
        // -5 sends, and 小红's inbox gets the line as nick:text.
        key(-5, () -> red.inbox.contains("小明:你好小红"));
        GameHarness.waitFor(() -> has(menu.privateMessages, "小明", "你好小红"), 20000);

        // That private message completed the task: the next poll reply carries the reward popup (money and an item).
        long cash = GameUtil.gameState.credit;
        // State 18 is the reward popup; the credit was read before it so the extra 500 can be
        // checked.
        GameHarness.waitFor(() -> GameHarness.state(gm) == 18, 60000);
        assertEquals(500, GameUtil.selectedItem);
        Thread.sleep(1000);                 // the popup is read for a while
        key(-5, () -> GameHarness.state(gm) == 13);
        assertEquals(cash + 500, GameUtil.gameState.credit);
        // The world's cash goes from the seeded 20000 to 20500.
        assertEquals(20500, me.cash);
        assertEquals(1, GameUtil.gameState.pending);           // the item, once, into the bag
        assertEquals("1", GameUtil.gameState.itemTable[0][3]);
        assertEquals(Arrays.asList("7:人参:300:20:0:1:0:补充体力:0:0"), me.items);

        // A reply begun and dropped ("返回") chooses no receiver: the friend list comes back without her,
        // and a message from the street tab goes to 群聊 (700_707).
        key(-5, () -> GameHarness.current() instanceof Form);
        command(GameHarness.current(), "返回");
        GameHarness.waitFor(() -> GameHarness.current() == gm, 20000);
        // The receiver list is polled again; with 小红 still not a friend it holds only 群聊.
        GameHarness.waitFor(() -> menu.recipients.length == 1, 60000);
        key(42, () -> menu.chatTab == 1);
        write("我来了");
        GameHarness.waitFor(() -> GameHarness.state(gm) == 14 && "群聊".equals(menu.chatTarget), 20000);
        key(-5, () -> has(menu.channelMessages, "小明", "我来了"));
        // A request from 小红 with a 2 field returns both of 小明's lines.
        assertTrue(send("700_707_" + red.id + "_2__" + red.pin).contains("&小明:我来了</>小明:你好小红</>0"));

        // Now a friend (700_708): chosen below 群聊 as the receiver of a private message.
        me.friends.add(red.id);
        GameHarness.waitFor(() -> menu.recipients.length == 2, 60000);
        write("晚上见");
        GameHarness.waitFor(() -> GameHarness.state(gm) == 14, 20000);
        // 群聊 is offered first even on the private tab, and -2 picks 小红.
        assertEquals("群聊", menu.chatTarget);
        key(-2, () -> "小红".equals(menu.chatTarget));
        key(-5, () -> red.inbox.contains("小明:晚上见"));
        GameHarness.waitFor(() -> has(menu.privateMessages, "小明", "晚上见"), 20000);

        // Long lists scrolled to their ends keep the selected line when a poll brings more lines.
        for (int i = 4; i <= 16; i++) {
            says(red, "第" + i + "条");
        }
        for (int i = 4; i <= 15; i++) {
            tells(red, "小明", "私" + i);
        }
        GameHarness.waitFor(() -> menu.channelMessages.length == 16 && menu.privateMessages.length == 15, 60000);
        key(42, () -> menu.chatTab == 0);
        // Twenty presses are more than either list holds, so the private selection stops on its
        // last row, 14 of 15, with the scroll at 10; the street list stops on 15 of 16 with scroll
        // 11.
        pressTimes(-2, 20);
        GameHarness.waitFor(() -> GameMenu.privateIndex == 14 && GameMenu.privateScroll == 10, 20000);
        key(42, () -> menu.chatTab == 1);
        pressTimes(-2, 20);
        GameHarness.waitFor(() -> GameMenu.contactIndex == 15 && GameMenu.contactScroll == 11, 20000);
        // The selected row arrays are kept so assertSame can show the selection still points at
        // the very same rows after a poll rebuilt the lists.
        String[] street = menu.channelMessages[GameMenu.contactIndex];
        String[] mine = menu.privateMessages[GameMenu.privateIndex];
        says(red, "最后一条");
        GameHarness.waitFor(() -> has(menu.channelMessages, "小红", "最后一条"), 60000);
        Thread.sleep(500);                  // the rest of that frame places the selection
        assertSame(street, menu.channelMessages[GameMenu.contactIndex]);
        assertSame(mine, menu.privateMessages[GameMenu.privateIndex]);

        // Leaving while a message waits for the (stalled) server asks first (state 19).
        Socket stall = new Socket("127.0.0.1", GameHarness.server.port());
        OutputStream out = stall.getOutputStream();
        out.write("POST /gamedb/GameServer HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 5\r\n\r\n\0".getBytes("ISO-8859-1"));
        out.flush();
        Thread.sleep(500);
        write("还在吗");
        GameHarness.waitFor(() -> GameHarness.state(gm) == 14, 20000);
        // -5 queues the message and returns to state 13; -7 asks in state 19, -7 again cancels,
        // and -5 on the second question leaves to the map.
        key(-5, () -> GameHarness.state(gm) == 13);
        key(-7, () -> GameHarness.state(gm) == 19);
        key(-7, () -> GameHarness.state(gm) == 13);
        key(-7, () -> GameHarness.state(gm) == 19);
        key(-5, () -> gm.status == 4);
        // The four missing bytes complete the body: after the first zero byte they give a writeUTF
        // length of 3 and then the three characters 000.
        out.write(new byte[] { 3, '0', '0', '0' });
        out.flush();
        // Reading one byte of the reply makes sure the server has answered before the socket
        // closes.
        stall.getInputStream().read();
        stall.close();
        // With the server free again, the message sent before leaving reaches the street.
        GameHarness.waitFor(() -> send("700_707_" + red.id + "_0__" + red.pin).contains("小明:还在吗"), 20000);
    }
}
