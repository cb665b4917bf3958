package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat room for the stand-in game server (not the real one): 700_707 (a poll with an empty
 * message, or a message to everyone on the street), 700_708 (the friends' names) and 700_709 (a
 * private message). Each street keeps its public messages in order, and a poll's cursor counts
 * those already read; each player keeps its friends and the private messages not yet polled.
 */
public class Chat {
    private final World world;
    /** Public messages "speaker:text" of each street ("district:street"). */
    private final Map<String, List<String>> streets = new HashMap<String, List<String>>();

    public Chat(World world, GameServerStub server) {
        this.world = world;
        server.register("700_707", this::poll);
        server.register("700_708", this::friends);
        server.register("700_709", this::privateMessage);
    }

    /** The free text from field i to the pin: the text itself may hold "_". */
    private static String text(String[] f, int i) {
        return String.join("_", Arrays.copyOfRange(f, i, f.length - 1));
    }

    // 700_707_<id>_<cursor>_<msg>_<pin>: <newCursor>&<groupRows></><privateRows></><flag>
    Object poll(String[] f) {
        World.Player p = world.session(f, 2);
        String msg = text(f, 4);
        List<String> street = streets.computeIfAbsent(p.district + ":" + p.street, k -> new ArrayList<String>());
        int cursor = Math.max(0, Math.min(Integer.parseInt(f[3]), street.size()));
        String rows = String.join("&", street.subList(cursor, street.size()));
        if (!msg.isEmpty()) {
            street.add(p.nick + ":" + msg);    // the sender shows its own message itself
        }
        if (p.taskDone) {
            // The reward alone: the client shows it and reads no rows, so the cursor stays.
            return World.ok(cursor + "&</></>" + reward(p));
        }
        String mine = String.join("&", p.inbox);
        p.inbox.clear();
        return World.ok(street.size() + "&" + rows + "</>" + mine + "</>0");
    }

    /** Pays the reward of the completed task (money, and the item if it has one) and ends it. */
    private static String reward(World.Player p) {
        String[] t = p.task.split(":");
        p.cash += Long.parseLong(t[1]);
        if (t.length > 3) {    // 11 item fields; the bag keeps one row a piece, without the count [3]
            List<String> item = new ArrayList<String>(Arrays.asList(t).subList(2, t.length));
            item.remove(3);
            p.items.add(String.join(":", item));
        }
        p.task = "none:0:0";
        p.taskCode = "";
        p.taskDone = false;
        return "1";
    }

    // 700_708_<id>_<pin>: names joined by &
    Object friends(String[] f) {
        return World.ok(String.join("&", world.session(f, 2).friends));
    }

    // 700_709_<id>_<nick>_<msg>_<pin>
    Object privateMessage(String[] f) {
        World.Player p = world.session(f, 2);
        for (World.Player to : world.characters.values()) {
            if (f[3].equals(to.nick)) {
                to.inbox.add(p.nick + ":" + text(f, 4));
                p.taskDone |= p.taskCode.equals("700_709");
                return World.ok("");
            }
        }
        return World.error(5, "没有这个玩家");
    }
}
