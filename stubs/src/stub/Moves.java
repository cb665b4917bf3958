package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map moves for the stand-in game server (not the real one): 700_704, sent after each roll
 * (node = the destination) and every 8 s when idle (node = the current one), and the answers to
 * friend requests (1500_1503 accept, 1500_1504 refuse). The reply's 15 fields are computed from
 * the player's state: a move costs stamina (error 65 when too little is left); every month-th
 * move brings the monthly settlement, with the bank's help, forced sales and bankruptcy when the
 * cash runs out; the move half a month later an NPC event, the ninth of a month the thieves; a
 * job with side income (scholar, merchant, constable) a popup on every third move. Any reply
 * carries the other players on the street, new chat lines, ticker texts, friend requests,
 * messages, a level change when the player's assets reach another level (with a gift item),
 * and stamina, endurance, cash and coins.
 */
public class Moves {
    /** Moves in a month: the settlement comes with every month-th move (a setting of the server). */
    public static int month = 12;
    /** Assets needed for each level. */
    public static long levelStep = 50000;
    /** The gift item of a level change (an 11-field item row, [3] = count). */
    public static final String GIFT = "105:升级礼包:0:1:100:0:0:0:升级赠送的体力丸:0:0";
    /** A slow server for tests: each 700_704 reply waits this many ms. */
    public static volatile long delay = 0;

    private final World world;

    public Moves(World world, GameServerStub server) {
        this.world = world;
        server.register("700_704", this::move);
        server.register("1500_1503", f -> answerFriend(f, true));
        server.register("1500_1504", f -> answerFriend(f, false));
    }

    // 700_704_<id>_<node>_<tileType>_<facing>_<banks>_<cursor>_<pin>
    Object move(String[] f) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        World.Player p = world.session(f, 2);
        int node = Integer.parseInt(f[3]);
        int tile = Integer.parseInt(f[4]);
        int steps = (node - p.node + World.TILES.length) % World.TILES.length;
        String[] fields = new String[15];
        java.util.Arrays.fill(fields, "");
        if (steps > 0) {
            int cost = steps * (cooldown(p) + 15);
            if (p.stamina * 10 < cost) {
                return World.error(65, "体力不够");
            }
            p.stamina -= cost / 10;
            p.node = node;
            p.moves++;
            if (p.carriage > 0) {
                p.carriage--;
            }
            fields[1] = Events.args(world, p, tile);
            if (p.moves % month == 0) {
                fields[2] = settle(p);
            } else if (p.moves % month == month / 2) {
                fields[3] = npc(p);
            } else if (p.moves % month == month * 3 / 4) {
                thieves(p, fields);
            }
            if (p.moves % 3 == 1) {
                fields[4] = sideIncome(p);
            }
        }
        p.facing = Integer.parseInt(f[5]);
        fields[0] = others(p);
        fields[5] = chat(p, Integer.parseInt(f[7]));
        fields[6] = String.join("&", p.news);
        p.news.clear();
        fields[10] = String.join("&", p.friendRequests);
        p.friendRequests.clear();
        fields[11] = String.join("&", p.messages);
        p.messages.clear();
        int level = level(p);
        if (level != p.level) {
            fields[12] = levelReport(p, level);
            if (level > p.level) {
                addItem(p, GIFT.split(":"), 1);
                fields[14] = GIFT;
                for (World.Player o : street(p)) {
                    o.news.add(p.nick + "升到" + level + "级");
                }
            }
            p.level = level;
        }
        fields[13] = p.stamina + ":" + p.endurance + ":" + p.cash + ":" + p.coins + ":" + p.carriage + ":0:"
                + (p.houses.size() + p.companies.size()) + ":" + itemCount(p);
        return World.ok(String.join("|", fields));
    }

    /** Per step a move costs cooldown + 15 tenths of stamina, as the client counts it. */
    static int cooldown(World.Player p) {
        int baseTime = p.job > 0 ? 19 + p.level : 20;
        return Math.max(1, 2 * baseTime - p.endurance);
    }

    /** The other logged-in players on the same street: node:facing:name:sex:job:level:0:id. */
    String others(World.Player p) {
        List<String> rows = new ArrayList<String>();
        for (World.Player o : street(p)) {
            rows.add(o.node + ":" + o.facing + ":" + o.nick + ":" + o.sex + ":" + o.job + ":" + o.level + ":0:" + o.id);
        }
        return String.join("&", rows);
    }

    List<World.Player> street(World.Player p) {
        List<World.Player> list = new ArrayList<World.Player>();
        for (World.Player o : world.characters.values()) {
            if (o != p && o.pin != null && o.district.equals(p.district) && o.street.equals(p.street)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Field 5: the street's public lines from the cursor on, and the private lines waiting. */
    String chat(World.Player p, int cursor) {
        List<String> pub = new ArrayList<String>();
        for (int i = Math.max(0, cursor); i < world.chat.size(); i++) {
            String[] line = world.chat.get(i);
            if (line[0].equals(p.district) && line[1].equals(p.street)) {
                pub.add(line[2]);
            }
        }
        if (pub.isEmpty() && p.inbox.isEmpty()) {
            return "";
        }
        String reply = world.chat.size() + "&" + String.join("&", pub) + "</>" + String.join("&", p.inbox);
        p.inbox.clear();
        return reply;
    }

    /** Says a line on the player's street (what a group chat message does). */
    public static void say(World world, World.Player p, String text) {
        world.chat.add(new String[] { p.district, p.street, p.nick + ":" + text });
    }

    /**
     * Field 2: the month's result (income less expenses, plus the deposit's interest) goes to the
     * cash. Cash below the month's expenses makes kind 1: the bank takes a shortfall from the
     * deposit, then sells houses and companies (at most half their cost each), then the shares;
     * still short is bankruptcy (kind 2): the job and level are lost and the cash starts again
     * from 0.
     */
    String settle(World.Player p) {
        long interest = p.deposit / 100;
        long tax = p.budget / 10;
        long net = p.budget - p.spent + interest;
        p.cash += net;
        int kind = p.cash < p.spent ? 1 : 0;
        if (p.cash < 0) {
            long take = Math.min(p.deposit, -p.cash);
            p.deposit -= take;
            p.cash += take;
        }
        List<String> houses = new ArrayList<String>(), companies = new ArrayList<String>();
        boolean stocksSold = false;
        if (p.cash < 0) {
            sell(p, p.houses, houses);
            sell(p, p.companies, companies);
            if (p.cash < 0 && !p.stocks.isEmpty()) {
                p.cash = Math.min(0, p.cash + 1000L * p.stocks.size());
                p.stocks.clear();
                stocksSold = true;
            }
        }
        if (p.cash < 0) {
            p.cash = 0;
            p.deposit = 0;
            p.job = 0;
            p.level = 0;
            p.budget = 1000;
            p.spent = 700;
            int stores = p.houses.size() + p.companies.size();
            return "2:0/0/0/0/0:0:0:0:" + p.budget + ":" + p.spent + ":" + (p.budget - p.spent) + ":" + p.endurance
                    + ":" + p.maxStamina + ":0:0:" + stores;
        }
        String list = kind + ":" + Math.max(net, 0) + ":" + Math.max(-net, 0) + ":0:" + interest + ":" + tax + ":0:"
                + p.cash + ":" + p.coins + ":" + p.deposit + ":" + (p.houses.size() + p.companies.size()) + ":" + p.money + ":0";
        if (houses.isEmpty() && companies.isEmpty() && !stocksSold) {
            return list;
        }
        return list + "/0/" + (houses.isEmpty() ? "0" : String.join("&", houses)) + "/"
                + (companies.isEmpty() ? "0" : String.join("&", companies)) + "/" + (stocksSold ? "1" : "0");
    }

    /** Sells stores (9-field rows, [8] = cost) while the cash is short: each brings at most half its cost, the shortfall. */
    static void sell(World.Player p, List<String> stores, List<String> sold) {
        while (p.cash < 0 && !stores.isEmpty()) {
            String[] row = stores.remove(0).split(":");
            long amount = Math.min(Long.parseLong(row[8]) / 2, -p.cash);
            p.cash += amount;
            sold.add(row[2] + ":" + row[5] + ":" + amount);
        }
    }

    /**
     * Field 3, half a month after the settlement: the NPC of the month (type 1 + months % 6),
     * its effect computed from the player's state.
     */
    String npc(World.Player p) {
        int type = 1 + (p.moves / month) % 6;
        switch (type) {
            case 1: // a fright: a tenth of the stamina
                int loss = p.stamina / 10;
                p.stamina -= loss;
                return "1:1:" + loss;
            case 2: // the gang: a constable beats it, else it takes an item or a twentieth of the cash
                if (p.job == 5) {
                    p.cash += 500;
                    return "2:3:500";
                }
                if (!p.items.isEmpty()) {
                    String id = p.items.get(0).split(":")[0];
                    takeItem(p, id);
                    return "2:2:" + id;
                }
                long cash = p.cash / 20;
                p.cash -= cash;
                return "2:1:" + cash;
            case 3: // a raise of the fixed income within the level
                p.budget += 100;
                return "3:1:" + p.budget;
            case 4: // a gift: an item while the bag has room, else cash
                if (itemCount(p) < p.itemCapacity) {
                    addItem(p, GIFT.split(":"), 1);
                    return "4:1:" + GIFT;
                }
                p.cash += 200;
                return "4:3:200";
            case 5: // a child, at most three
                if (p.children < 3) {
                    p.children++;
                    p.spent += p.childCost;
                    return "5:1:" + p.childCost;
                }
                return "";
            default: // a tip on the first stock
                return "6:1:" + World.TABLES[0][0].split(":")[1] + "下月看涨";
        }
    }

    /** Fields 7-9, on the ninth move of a month: thieves take cash or an item; a constable catches them. */
    void thieves(World.Player p, String[] fields) {
        if (p.job == 5) {
            p.cash += 300;
            fields[9] = "300";
            return;
        }
        if (!p.items.isEmpty()) {
            String[] row = p.items.get(0).split(":");
            takeItem(p, row[0]);
            fields[8] = row[0] + ":" + row[1];
        }
        if (p.cash >= 1000) {
            long loss = p.cash / 10;
            p.cash -= loss;
            fields[7] = String.valueOf(loss);
        }
    }

    /** Field 4, every third move: a scholar sells a painting, a merchant lends, a constable catches a thief. */
    String sideIncome(World.Player p) {
        long amount = 100L * (p.level + 1);
        int mode;
        if (p.job == 2) {
            mode = 4;
        } else if (p.job == 4) {
            mode = 3;
            if (p.moves % 2 == 0) {
                amount = -amount;
            }
        } else if (p.job == 5) {
            mode = 2;
        } else {
            return "";
        }
        p.cash += amount;
        return mode + ":" + amount;
    }

    /** The level the player's assets reach: every levelStep of cash, coins, deposit and stores one, at most 9. */
    static int level(World.Player p) {
        long assets = p.cash + p.coins * 10000000L + p.deposit;
        for (String row : p.houses) {
            assets += Long.parseLong(row.split(":")[8]);
        }
        for (String row : p.companies) {
            assets += Long.parseLong(row.split(":")[8]);
        }
        int level = (int) Math.min(9, assets / levelStep);
        return p.job > 0 ? Math.max(1, level) : level;
    }

    /** Field 12: 1:level:income:non-salary:expenses:cashflow:maxStamina:maxEndurance:salary:tax:rent:other:child:transport. */
    static String levelReport(World.Player p, int level) {
        p.budget += 200L * (level - p.level);
        p.maxStamina = 400 + 50 * level;
        long stores = 0;
        for (String row : p.houses) {
            stores += Long.parseLong(row.split(":")[4]);
        }
        for (String row : p.companies) {
            stores += Long.parseLong(row.split(":")[4]);
        }
        long tax = p.budget / 10, child = (long) p.children * p.childCost;
        return "1:" + level + ":" + p.budget + ":" + stores + ":" + p.spent + ":" + (p.budget - p.spent) + ":" + p.maxStamina
                + ":" + (30 + 5 * level) + ":" + (p.budget - stores) + ":" + tax + ":0:" + Math.max(0, p.spent - tax - child)
                + ":" + child + ":0";
    }

    static int itemCount(World.Player p) {
        return p.items.size();
    }

    /** Adds count pieces of an 11-field item row ([3] = count): the bag keeps one row a piece, without [3]. */
    static void addItem(World.Player p, String[] row, int count) {
        List<String> piece = new ArrayList<String>(Arrays.asList(row));
        piece.remove(3);
        for (int i = 0; i < count; i++) {
            p.items.add(String.join(":", piece));
        }
    }

    static void takeItem(World.Player p, String id) {
        for (int i = 0; i < p.items.size(); i++) {
            if (p.items.get(i).split(":")[0].equals(id)) {
                p.items.remove(i);
                return;
            }
        }
    }

    // 1500_1503_<id>_<requesterId>_<pin> accept, 1500_1504_... refuse a friend request
    Object answerFriend(String[] f, boolean accept) {
        World.Player p = world.session(f, 2);
        World.Player requester = world.characters.get(Integer.valueOf(f[3]));
        if (requester == null) {
            return World.error(1, "没有这个玩家");
        }
        if (accept) {
            if (!p.friends.contains(requester.id)) {
                p.friends.add(requester.id);
                requester.friends.add(p.id);
            }
            requester.messages.add("玩家" + p.nick + "#同意加您为好友.");
        } else {
            requester.messages.add("玩家" + p.nick + "#拒绝加您为好友.");
        }
        return World.ok("");
    }
}
