package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tile events for the stand-in game server (not the real one): the event arguments a move reply
 * carries for the tile the player landed on, and the event requests of EventScreen (purchases,
 * market sales, job agency and rankings, quiz, advert, courses, carriages, charity, tasks,
 * friends). Every reply is computed from the player's state kept in World.Player.
 */
public class Events {
    private final World world;
    private int nextRowId = 100;

    /** The street's stores: id:name:price:kind(1 house/2 company):loan:down:cashflow:periods:text:upgradeFrom:divisor. */
    static final String[] STORES = {
        "101:临街小屋:30000:1:27000:3000:300:100:临街小屋出售#地段不错:0:5",
        "102:四合院:60000:1:54000:6000:600:100:四合院出售#宽敞明亮:0:5",
        "201:杂货铺:1000:2:900:100:200:100:杂货铺转让#生意兴隆:0:5",
        "202:大商号:2000:2:1800:200:500:100:杂货铺可升级为大商号:201:5",
    };
    /** What the chance tile (0) offers, one after the other: a store id, "gift", "hidden" or "none". */
    static final String[] CHANCES = { "101", "201", "202", "gift", "hidden", "none" };
    /** Market offers (tile 1), one after the other: storeId:price. */
    static final String[] MARKET = { "101:25000", "102:70000", "201:1500", "202:3000" };
    /** Gift items, in the bag's row layout: id:name:price:count:effect:job:useLevel:flag:description:x:x. */
    static final String[] GIFTS = { "3001:人参:500:1:50:0:1:0:补充体力50:0:0" };
    /** Hidden roles by level: level:title:rolls. */
    static final String[] HIDDEN = { "1:福星:3", "2:飞毛腿:1", "3:财神:3", "4:巡街使:3", "5:骰王:3", "6:大富翁:3" };
    /** Quiz questions: id:text:skillPoints:answer (1 = yes/confirm, 2 = no/back). */
    static final String[] QUIZ = { "1:钱庄的存款会产生利息吗?#是按确定,否按返回:2:1", "2:钱庄可以办理贷款吗?#是按确定,否按返回:3:1" };
    /** Tasks: id:text:rewardMoney:the action that completes it. */
    static final String[] TASKS = { "1:回答一道竞猜题:500:1300_1303", "2:做一次慈善:800:1300_1307" };
    /** Fixed income and expense of jobs 1..5, as /vocation shows them. */
    static final int[][] VOCATIONS = { { 800, 200 }, { 600, 100 }, { 700, 150 }, { 1000, 400 }, { 900, 300 } };
    static final int CHARITY = 12000, ADVERT = 1000, UPGRADE_WISDOM = 10;

    public Events(World world, GameServerStub server) {
        this.world = world;
        server.register("1000_1001", f -> buy(f, false));
        server.register("1000_1002", f -> buy(f, true));
        server.register("1300_1301", this::sell);
        server.register("1300_1302", this::agency);
        server.register("1300_1303", this::quiz);
        server.register("1300_1304", this::advert);
        server.register("1300_1305", f -> course(f, 2));
        server.register("1300_1311", f -> course(f, 2));
        server.register("1300_1306", f -> course(f, 3));
        server.register("1300_1307", this::charity);
        server.register("1300_1308", this::fetchTask);
        server.register("1300_1309", this::acceptTask);
        server.register("1500_1505", this::friends);
        server.register("1500_1501", this::addFriend);
        server.register("1500_1502", this::deleteFriend);
    }

    /** Field 1 of a move reply: the arguments of the event of this tile type ("" = none). */
    static String args(World world, World.Player p, int tile) {
        switch (tile) {
            case 0: {
                String chance = CHANCES[p.chance++ % CHANCES.length];
                if (chance.equals("none")) {
                    return "";
                }
                if (chance.equals("gift")) {
                    String[] item = GIFTS[0].split(":");
                    if (p.items.size() < p.itemCapacity) {
                        p.items.add(GIFTS[0]); // a full bag drops it, as the client says
                    }
                    return pad(item[0] + ":" + item[1] + ":" + item[2], 11) + ":" + String.join(":",
                            Arrays.copyOfRange(item, 4, 11)) + ":0";
                }
                if (chance.equals("hidden")) {
                    p.hidden = p.hidden % HIDDEN.length + 1;
                    return pad(HIDDEN[p.hidden - 1], 18) + ":3";
                }
                String[] s = store(chance);
                return String.join(":", s[0], s[1], s[2], "0", s[4], s[5], s[6], s[7], s[8], s[9], s[10])
                        + ":0:0:0:0:0:0:0:" + s[3];
            }
            case 1: {
                String[] offer = MARKET[p.market++ % MARKET.length].split(":");
                String[] s = store(offer[0]);
                p.marketStore = offer[0];
                p.marketPrice = Long.parseLong(offer[1]);
                return s[0] + ":0:" + offer[1] + ":0:0:0:0:0:" + s[1] + "高价收购:" + World.name(World.DISTRICTS, p.district)
                        + ":" + World.name(World.STREETS, p.street) + ":0:" + s[3];
            }
            case 2: {
                boolean loss = p.fortune++ % 2 == 1;
                long amount = loss ? Math.min(800, p.cash) : 1500;
                int endurance = loss ? Math.min(2, p.endurance) : 5;
                p.cash += loss ? -amount : amount;
                p.endurance += loss ? -endurance : endurance;
                return (loss ? "1" : "0") + ":" + p.cash + ":" + p.coins + ":" + (loss ? "路上摔了一跤" : "路边捡到钱袋") + ":"
                        + amount + ":" + endurance;
            }
            case 4: {
                String[] family = World.TABLES[1][p.family++ % World.TABLES[1].length].split(":");
                long cost = 300L * Integer.parseInt(family[0]);
                if (p.cash >= cost) {
                    p.cash -= cost;
                } else {
                    p.money += cost - p.cash;
                    p.cash = 0;
                }
                return family[0] + ":0:" + cost;
            }
            case 5:
                return "城里遭了水灾#慈善会请您捐款:" + CHARITY;
            case 6:
                p.unemployed = true;
                return "";
            default:
                return "";
        }
    }

    static String pad(String fields, int count) {
        StringBuilder b = new StringBuilder(fields);
        for (int n = fields.split(":").length; n < count; n++) {
            b.append(":0");
        }
        return b.toString();
    }

    static String[] store(String id) {
        for (String s : STORES) {
            if (s.startsWith(id + ":")) {
                return s.split(":");
            }
        }
        throw new IllegalArgumentException("no store " + id);
    }

    private String row(World.Player p, String[] s, long mortgage, String periods) {
        return World.name(World.DISTRICTS, p.district) + ":" + World.name(World.STREETS, p.street) + ":" + s[0] + ":" + s[1]
                + ":" + s[6] + ":" + nextRowId++ + ":" + mortgage + ":" + periods + ":" + s[2];
    }

    // 1000_1001_<id>_<storeId>_<pay>_<pin> house, 1000_1002_<id>_<storeId>_<pay>[_<oldRowId>]_<pin> company
    Object buy(String[] f, boolean company) {
        World.Player p = world.session(f, 2);
        String[] s = store(f[3]);
        boolean instalments = f[4].equals("1");
        long pay = Long.parseLong(instalments ? s[5] : s[2]);
        List<String> rows = company ? p.companies : p.houses;
        String old = f.length > 6 ? f[5] : null;
        if (p.cash < pay) {
            return World.error(1, "您的现金不足");
        }
        if (old == null && p.houses.size() + p.companies.size() >= p.propertyLimit) {
            return World.error(2, "您的房产企业数目已达上限");
        }
        if (old != null) {
            // An upgrade pulls the old store down; with too little 财商 the new one is not built.
            rows.removeIf(r -> r.split(":")[5].equals(old) && r.split(":")[2].equals(s[9]));
            if (p.wisdom < UPGRADE_WISDOM) {
                return World.ok("1:" + p.cash + ":" + p.coins + ":0:0");
            }
        }
        p.cash -= pay;
        String r = row(p, s, instalments ? Long.parseLong(s[4]) : 0, instalments ? s[7] : "0");
        rows.add(r);
        String flag = World.completeTask(p, f[0] + "_" + f[1]);
        return World.ok((company ? "0:" : "") + p.cash + ":" + p.coins + ":" + r.split(":")[5] + ":" + flag);
    }

    // 1300_1301_<id>_<rowId>_<pin>: sells an owned store of the market offer's kind at its price
    Object sell(String[] f) {
        World.Player p = world.session(f, 2);
        for (List<String> rows : Arrays.asList(p.houses, p.companies)) {
            for (String r : rows) {
                String[] c = r.split(":");
                if (c[5].equals(f[3]) && c[2].equals(p.marketStore)) {
                    rows.remove(r);
                    p.cash += p.marketPrice - Long.parseLong(c[6]);
                    return World.ok(p.cash + ":" + p.coins);
                }
            }
        }
        return World.error(3, "您没有该店");
    }

    // 1300_1302_<id>_1_<job>_<pin> take a job; _2_ / _3_ income / headcount by job; _4_ assets
    Object agency(String[] f) {
        World.Player p = world.session(f, 2);
        List<String> rows = new ArrayList<String>();
        switch (f[3]) {
            case "1": {
                int job = Integer.parseInt(f[4]);
                if (job == p.job) {
                    return World.error(4, "您已经是该职业了");
                }
                p.job = job;
                p.level = 1;
                p.budget = VOCATIONS[job - 1][0];
                p.spent = VOCATIONS[job - 1][1];
                p.unemployed = false;
                return World.ok(p.budget + ":0:" + p.spent + ":" + (p.budget - p.spent) + ":" + p.maxStamina + ":60:"
                        + World.completeTask(p, "1300_1302"));
            }
            case "2":
            case "3":
                for (int job = 1; job <= 5; job++) {
                    long value = 0;
                    for (World.Player c : world.characters.values()) {
                        if (c.job == job) {
                            value += f[3].equals("2") ? c.budget : 1;
                        }
                    }
                    rows.add(job + ":" + value);
                }
                return World.ok(String.join("&", rows));
            default:
                for (World.Player c : ranking()) {
                    if (rows.size() < 5) {
                        rows.add(c.nick + ":" + c.job + ":" + assets(c));
                    }
                }
                return World.ok(String.join("&", rows));
        }
    }

    static long assets(World.Player p) {
        long total = p.cash + p.reserve + p.coins * 10000000L;
        for (String r : p.houses) {
            total += Long.parseLong(r.split(":")[8]);
        }
        for (String r : p.companies) {
            total += Long.parseLong(r.split(":")[8]);
        }
        return total;
    }

    List<World.Player> ranking() {
        List<World.Player> all = new ArrayList<World.Player>(world.characters.values());
        all.sort((a, b) -> Long.compare(assets(b), assets(a)));
        return all;
    }

    // 1300_1303_<id>_2_<pin> a question; 1300_1303_<id>_3_<questionId>_<answer>_<pin>
    Object quiz(String[] f) {
        World.Player p = world.session(f, 2);
        if (f[3].equals("2")) {
            String[] q = QUIZ[p.quiz++ % QUIZ.length].split(":");
            return World.ok(q[0] + ":" + q[1] + ":" + q[2]);
        }
        String[] q = QUIZ[Integer.parseInt(f[4]) - 1].split(":");
        boolean right = q[3].equals(f[5]);
        if (right) {
            p.skill += Integer.parseInt(q[2]);
        }
        return World.ok((right ? "1" : "0") + ":" + World.completeTask(p, "1300_1303"));
    }

    // 1300_1304_<id>_<text>_<pin>
    Object advert(String[] f) {
        World.Player p = world.session(f, 2);
        if (p.cash < ADVERT) {
            return World.error(5, "您的现金不足");
        }
        p.cash -= ADVERT;
        p.advert = String.join("_", Arrays.copyOfRange(f, 3, f.length - 1));
        return World.ok(p.cash + ":" + p.coins + ":0");
    }

    // 1300_1305 / 1300_1311 courses (RES_JK id:name:gain:price:kind), 1300_1306 carriages (RES_MC id:name:endurance:fee)
    Object course(String[] f, int table) {
        World.Player p = world.session(f, 2);
        for (String row : World.TABLES[table]) {
            String[] c = row.split(":");
            if (c[0].equals(f[3])) {
                long fee = Long.parseLong(c[3]);
                if (p.cash < fee) {
                    return World.error(5, "您的现金不足");
                }
                p.cash -= fee;
                if (table == 2 && c[4].equals("1")) {
                    p.wisdom += Integer.parseInt(c[2]);
                    return World.ok("0:" + p.cash + ":" + p.coins + ":" + p.wisdom);
                }
                p.endurance += Integer.parseInt(c[2]);
                if (table == 3) {
                    p.carriage = 30;
                }
                return World.ok(p.cash + ":" + p.coins + ":" + p.endurance);
            }
        }
        return World.error(6, "没有该项目");
    }

    // 1300_1307_<id>_<pin>
    Object charity(String[] f) {
        World.Player p = world.session(f, 2);
        if (p.cash < CHARITY) {
            return World.error(5, "您的现金不足");
        }
        p.cash -= CHARITY;
        String flag = World.completeTask(p, "1300_1307");
        return World.ok(p.cash + ":" + p.coins + ":" + flag);
    }

    // 1300_1308_<id>_<pin>: the next task, none while one is held
    Object fetchTask(String[] f) {
        World.Player p = world.session(f, 2);
        if (p.taskBy != null) {
            return World.error(158, "没有新任务");
        }
        String[] t = TASKS[p.tasksDone % TASKS.length].split(":");
        return World.ok(t[0] + ":" + t[1] + ":" + t[2] + ":0");
    }

    // 1300_1309_<id>_<taskId>_<pin>
    Object acceptTask(String[] f) {
        World.Player p = world.session(f, 2);
        String[] t = TASKS[Integer.parseInt(f[3]) - 1].split(":");
        p.taskBy = t[3];
        p.task = t[1] + ":" + t[2] + ":0";
        return World.ok("");
    }

    // 1500_1505_<id>_<pin>: id:nick:sex:job:level:cashflow:assets:rank
    Object friends(String[] f) {
        World.Player p = world.session(f, 2);
        List<World.Player> ranking = ranking();
        List<String> rows = new ArrayList<String>();
        for (Integer id : p.friends) {
            World.Player c = world.characters.get(id);
            long cashflow = 0;
            for (String r : c.houses) {
                cashflow += Long.parseLong(r.split(":")[4]);
            }
            for (String r : c.companies) {
                cashflow += Long.parseLong(r.split(":")[4]);
            }
            rows.add(c.id + ":" + c.nick + ":" + c.sex + ":" + c.job + ":" + c.level + ":" + cashflow + ":" + assets(c)
                    + ":" + (ranking.indexOf(c) + 1));
        }
        return World.ok(String.join("&", rows));
    }

    private World.Player byNick(String nick) {
        for (World.Player c : world.characters.values()) {
            if (nick.equals(c.nick)) {
                return c;
            }
        }
        return null;
    }

    // 1500_1501_<id>_<name>_<pin>: a friend request to that player
    Object addFriend(String[] f) {
        World.Player p = world.session(f, 2);
        World.Player c = byNick(String.join("_", Arrays.copyOfRange(f, 3, f.length - 1)));
        if (c == null || c == p) {
            return World.error(7, "没有这个玩家");
        }
        if (p.friends.contains(c.id)) {
            return World.error(8, "该玩家已经是您的好友");
        }
        if (!c.friendRequests.contains(p.id + ":" + p.nick)) {
            c.friendRequests.add(p.id + ":" + p.nick);
        }
        return World.ok("");
    }

    // 1500_1502_<id>_<friendId>_<pin>
    Object deleteFriend(String[] f) {
        World.Player p = world.session(f, 2);
        Integer id = Integer.valueOf(f[3]);
        if (!p.friends.remove(id)) {
            return World.error(9, "该玩家不是您的好友");
        }
        World.Player c = world.characters.get(id);
        c.friends.remove(Integer.valueOf(p.id));
        return World.ok("");
    }
}
