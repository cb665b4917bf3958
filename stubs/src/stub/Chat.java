package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat room for the stand-in game server (not the real one): 700_707 (a poll with an empty
 * message, or a message to everyone on the street), 700_708 (the friends' names) and 700_709 (a
 * private message). The street's public lines are World.chat's, and a poll's cursor counts
 * those already read; each player keeps its friends and the private messages not yet polled.
 */
public class Chat {
    private final World world;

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
        int cursor = Math.max(0, Math.min(Integer.parseInt(f[3]), world.chat.size()));
        List<String> rows = new ArrayList<String>();
        for (String[] line : world.chat.subList(cursor, world.chat.size())) {
            if (line[0].equals(p.district) && line[1].equals(p.street)) {
                rows.add(line[2]);
            }
        }
        if (!msg.isEmpty()) {
            Moves.say(world, p, msg);    // the sender shows its own message itself
        }
        if (p.taskDone) {
            // The reward alone: the client shows it and reads no rows, so the cursor stays.
            p.taskDone = false;
            return World.ok(cursor + "&</></>" + World.completeTask(p, "700_709"));
        }
        String mine = String.join("&", p.inbox);
        p.inbox.clear();
        return World.ok(world.chat.size() + "&" + String.join("&", rows) + "</>" + mine + "</>0");
    }

    // 700_708_<id>_<pin>: names joined by &
    Object friends(String[] f) {
        List<String> names = new ArrayList<String>();
        for (Integer id : world.session(f, 2).friends) {
            names.add(world.characters.get(id).nick);
        }
        return World.ok(String.join("&", names));
    }

    // 700_709_<id>_<nick>_<msg>_<pin>
    Object privateMessage(String[] f) {
        World.Player p = world.session(f, 2);
        for (World.Player to : world.characters.values()) {
            if (f[3].equals(to.nick)) {
                to.inbox.add(p.nick + ":" + text(f, 4));
                p.taskDone |= "700_709".equals(p.taskBy);
                return World.ok("");
            }
        }
        return World.error(5, "没有这个玩家");
    }
}
