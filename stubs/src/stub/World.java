package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's state (part of the stand-in game server, not the real one): accounts,
 * characters and sessions in memory, the districts and streets, and the small map it builds
 * itself. Replies are computed from the request and this state. Handlers of the start menu,
 * account and entry requests and of the data and map downloads live here; other areas register
 * their own handlers on the same World.
 */
public class World {
    /** Tile types along the closed path, one per node: every type 0-12 once, 13 = nothing. */
    public static final int[] TILES = { 13, 0, 1, 2, 3, 4, 5, 6, 13, 7, 8, 9, 10, 11, 12, 13 };
    public static final String[] DISTRICTS = { "1:东市:30:100", "2:西市:60:100" };
    public static final String[] STREETS = { "1:人民路:20:100", "2:长安街:50:100" };
    /** Version of the data tables and the map; the client keeps the map while it is unchanged. */
    public short mapVersion = 3;
    /** Path nodes the map file carries: TILES.length, or fewer for a test of the map loader. */
    public int mapNodes = TILES.length;

    /** One account, its character and its session. */
    public static class Player {
        public String account, password;
        public int accountId;
        public int id;              // character id (scoreText), 0 = no character yet
        public String pin;          // session key, new at every login
        public String nick;
        public int sex = 1, job = 0, level = 0;
        public String district = "0", street = "0";
        public int node = 0, facing = 0;
        public long cash = 20000, coins = 0, money = 0, debt = 0, reserve = 0;
        public int stamina = 400, maxStamina = 400, endurance = 30;
        public int itemCapacity = 20, propertyLimit = 5, children = 0, childCost = 100;
        public long budget = 1000, spent = 700;
        public List<String> items = new ArrayList<String>();      // one row per unit: id:name:price:effect:job:useLevel:flag:description:district:street (login merges them, count at [3])
        public List<String> stocks = new ArrayList<String>();     // code:name:shares
        public List<String> houses = new ArrayList<String>();     // 9-field store rows
        public List<String> companies = new ArrayList<String>();  // 9-field store rows
        public String task = "none:0:0";
        public long deposit = 0, depositCards = 0;  // the bank deposit: remainder + units of 10,000,000
        public String taskBy;       // the request code that completes the task (e.g. "600_601"), null = none
        public boolean taskDone;    // task completed by a private message, its reward not yet reported
        // tile events (Events): the next chance, market, family, fortune and quiz offers, the
        // last hidden role level, 财商, skill points, carriage moves left, and the task
        public int chance = 0, market = 0, family = 0, fortune = 0, quiz = 0, hidden = 1;
        public int wisdom = 10, skill = 0, carriage = 0, tasksDone = 0;
        public boolean unemployed = false;
        public String marketStore, advert;
        public long marketPrice;
        // the map (Moves): moves made, friends (ids), and what the next move reply or chat poll
        // brings: friend requests (id:name), private lines (speaker:text), tickers and messages
        public int moves = 0;
        public List<Integer> friends = new ArrayList<Integer>();
        public List<String> friendRequests = new ArrayList<String>(), inbox = new ArrayList<String>();
        public List<String> news = new ArrayList<String>(), messages = new ArrayList<String>();

        public String jobName() {
            return JOBS[job];
        }
    }

    public static final String[] JOBS = { "平民", "医生", "文人", "工匠", "掌柜", "衙差" };

    public final Map<String, Player> accounts = new LinkedHashMap<String, Player>();
    public final Map<Integer, Player> characters = new LinkedHashMap<Integer, Player>();
    private int nextAccountId = 1000, nextCharacterId = 1, nextPin = 4321;
    /** Notices shown after login and on the map. */
    public String notices = "欢迎来到城市生活&按中间键掷骰子行走";
    /** Public chat lines {district, street, "speaker:text"}; a line's index is the chat cursor. */
    public final List<String[]> chat = new ArrayList<String[]>();

    public World(GameServerStub server) {
        server.register("100", this::register);
        server.register("200", this::login);
        server.register("500", this::createCharacter);
        server.register("700_702", f -> rows(f, DISTRICTS));
        server.register("700_703", f -> rows(f, STREETS));
        server.register("700_701", this::enterGame);
        server.register("700_706", this::changeStreet);
        server.register("1100_1102", this::dataTables);
        server.register("1100_1101", this::mapFile);
        server.register("000", f -> ok(""));
        new Moves(this, server);
        new Events(this, server);
        new Info(this, server);
        new Trade(this, server);
        new Chat(this, server);
        new Bank(this, server);
    }

    /** The name of the district or street with this id. */
    public static String name(String[] rows, String id) {
        for (String row : rows) {
            if (row.startsWith(id + ":")) {
                return row.split(":")[1];
            }
        }
        return id;
    }

    /**
     * "1" when this request completes the player's task: its reward money goes to the cash and its
     * item (fields 2.. of the task, the bag keeping one row a piece without the count [3]) to the
     * bag while the bag has room; the task then ends, so it pays once. "0" otherwise. A reply's
     * cash is read before this, as the client adds the reward itself.
     */
    public static String completeTask(Player p, String code) {
        if (!code.equals(p.taskBy)) {
            return "0";
        }
        String[] t = p.task.split(":");
        Bank.setCash(p, Bank.cash(p) + Long.parseLong(t[1]));
        if (t.length > 3 && p.items.size() < p.itemCapacity) {
            List<String> item = new ArrayList<String>(java.util.Arrays.asList(t).subList(2, t.length));
            item.remove(3);
            p.items.add(String.join(":", item));
        }
        p.task = "none:0:0";
        p.taskBy = null;
        p.tasksDone++;
        return "1";
    }

    public static String ok(String payload) {
        return "0:0:" + payload;
    }

    public static String error(int code, String text) {
        return "0:1:" + code + ":" + text;
    }

    /** The player of a request whose character id is field idIndex and whose session key is last. */
    public Player session(String[] f, int idIndex) {
        Player p = characters.get(Integer.valueOf(f[idIndex]));
        if (p == null || !f[f.length - 1].equals(p.pin)) {
            throw new SessionException();
        }
        return p;
    }

    /** A request with an unknown character or an old session key: logged in elsewhere. */
    public static class SessionException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** An account that already has a character, as one made through register and create. */
    public Player addPlayer(String account, String password, String nick) {
        register(new String[] { "100", account, password, "4" });
        Player p = accounts.get(account);
        p.id = nextCharacterId++;
        p.nick = nick;
        characters.put(Integer.valueOf(p.id), p);
        return p;
    }

    // 100_<account>_<password>_4
    Object register(String[] f) {
        String account = f[1], password = f[2];
        if (account.length() < 3 || account.length() > 12 || password.length() < 3 || password.length() > 6) {
            return error(1, "帐号或密码长度不对");
        }
        if (accounts.containsKey(account)) {
            return error(2, "该帐号已经被注册");
        }
        Player p = new Player();
        p.account = account;
        p.password = password;
        p.accountId = nextAccountId++;
        accounts.put(account, p);
        return ok("");
    }

    // 200_<account>_<password>
    Object login(String[] f) {
        Player p = accounts.get(f[1]);
        if (p == null || !p.password.equals(f[2])) {
            return error(3, "帐号或密码错误");
        }
        p.pin = String.valueOf(nextPin++);
        return ok(notices + "|" + p.accountId + ":" + p.account + ":" + p.password + ":" + (p.id > 0 ? 1 : 0)
                + ":" + p.id + ":" + (p.nick == null ? "0" : p.nick) + ":0:0:0:" + p.pin);
    }

    private Player byAccountId(String accountId) {
        for (Player p : accounts.values()) {
            if (String.valueOf(p.accountId).equals(accountId)) {
                return p;
            }
        }
        throw new SessionException();
    }

    // 500_<accountId>_<nickname>_<grade>
    Object createCharacter(String[] f) {
        Player p = byAccountId(f[1]);
        String nick = f[2];
        for (Player other : characters.values()) {
            if (nick.equals(other.nick)) {
                return error(4, "该呢称已经被使用");
            }
        }
        if (p.id == 0) {
            p.id = nextCharacterId++;
            characters.put(Integer.valueOf(p.id), p);
        }
        p.nick = nick;
        p.sex = Integer.parseInt(f[3]);
        return ok(p.id + ":" + nick);
    }

    // 700_702_<id>_<pin> districts, 700_703_<id>_<districtId>_<pin> streets (every district has the same)
    Object rows(String[] f, String[] rows) {
        session(f, 2);
        return ok(String.join("&", rows));
    }

    // 700_701_<accountId>_<password>_<districtId>_<streetId>_<pin>
    Object enterGame(String[] f) {
        Player p = byAccountId(f[2]);
        if (!p.password.equals(f[3]) || !f[f.length - 1].equals(p.pin)) {
            throw new SessionException();
        }
        p.district = f[4];
        p.street = f[5];
        p.node = 0;
        String[] r0 = new String[36];
        java.util.Arrays.fill(r0, "0");
        r0[0] = String.valueOf(p.id);
        r0[1] = String.valueOf(p.accountId);
        r0[2] = p.nick;
        r0[3] = String.valueOf(p.sex);
        r0[4] = p.jobName();
        r0[5] = String.valueOf(p.job);
        r0[6] = String.valueOf(p.itemCapacity);
        r0[8] = String.valueOf(p.cash);
        r0[11] = String.valueOf(p.houses.size() + p.companies.size());
        r0[20] = String.valueOf(p.childCost);
        r0[21] = String.valueOf(p.coins);
        r0[23] = String.valueOf(p.money);
        r0[24] = String.valueOf(p.budget);
        r0[25] = String.valueOf(p.spent);
        r0[26] = String.valueOf(p.budget - p.spent);
        r0[28] = String.valueOf(p.children);
        r0[29] = String.valueOf(p.propertyLimit);
        r0[30] = String.valueOf(p.stamina);
        r0[31] = String.valueOf(p.maxStamina);
        r0[32] = String.valueOf(p.endurance);
        return ok(String.join(":", r0) + "|" + String.join("&", p.items) + "|" + String.join("&", p.stocks)
                + "|" + String.join("&", p.houses) + "|" + String.join("&", p.companies)
                + "|" + p.money + ":" + p.debt + ":" + p.reserve + "|0|" + notices + "|" + p.task);
    }

    // 700_706_<id>_<districtId>_<streetId>_<pin>
    Object changeStreet(String[] f) {
        Player p = session(f, 2);
        p.district = f[3];
        p.street = f[4];
        p.node = 0;
        return ok("");
    }

    /** Data tables, in the order RES_ST, RES_FM, RES_JK, RES_MC, RES_FN. */
    public static final String[][] TABLES = {
        { "600001:城东钱庄", "600002:西域商行", "600003:江南织造" },
        { "1:0:家中老人生病，支付医药费", "2:0:房屋漏雨，支付修缮费", "3:0:亲戚来访，支付招待费" },
        { "1:强身健体班:20:3000:0", "2:经营管理班:5:5000:1" },
        { "1:普通马车:5:1000", "2:豪华马车:10:3000" },
        { "小提示:体力不够时可以使用道具", "小提示:存款可以获得利息", "小提示:房产每月带来现金流",
          "小提示:股票价格每天变化", "小提示:完成任务可以获得奖励" },
    };

    // 1100_1102_<id>_<district>_<street>_<v1>_<v2>_<v3>_<v4>_<pin>: the versions the client keeps (0 at first); all tables are sent
    Object dataTables(String[] f) throws IOException {
        session(f, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("0:0");
        int total = 0;
        for (String[] table : TABLES) {
            total += 2 + table.length;
        }
        out.writeShort(total);
        for (int i = 0; i < TABLES.length; i++) {
            out.writeShort(i + 1);
            out.writeShort(TABLES[i].length);
            for (String row : TABLES[i]) {
                out.writeUTF(row);
            }
        }
        out.writeShort(mapVersion);
        return bytes.toByteArray();
    }

    /** Node n of the closed path: a diamond of 4 sides, 4 diagonal steps each. */
    public static int[] nodeXY(int n) {
        int[][] steps = { { 32, 16 }, { -32, 16 }, { -32, -16 }, { 32, -16 } };
        int x = 100, y = 60;
        for (int i = 0; i < n; i++) {
            x += steps[i / 4][0];
            y += steps[i / 4][1];
        }
        return new int[] { x, y };
    }

    /** Images the map names; each is a placeholder in the JAR. */
    static final String[] MAP_IMAGES = { "009.png", "016aa.png", "016ba.png" };

    // 1100_1101_<id>_<district>_<street>_<pin>: the map file, raw bytes
    public Object mapFile(String[] f) {
        session(f, 2);
        ByteBuffer images = ByteBuffer.allocate(4 + 16 * MAP_IMAGES.length).order(ByteOrder.LITTLE_ENDIAN);
        images.putInt(MAP_IMAGES.length);
        for (String name : MAP_IMAGES) {
            byte[] slot = new byte[16];
            byte[] n = name.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(n, 0, slot, 0, n.length);
            images.put(slot);
        }
        int sprites = MAP_IMAGES.length;
        int nodes = mapNodes;
        ByteBuffer map = ByteBuffer.allocate(36 + 4 + 12 * sprites + 8 + 4 + 8 * nodes + 4 + 16)
                .order(ByteOrder.LITTLE_ENDIAN);
        map.position(36);
        map.putInt(12 * sprites);
        for (int i = 0; i < sprites; i++) {
            int[] xy = nodeXY(i * 5 + 2);
            map.putShort((short) i).put((byte) (i == 0 ? 1 : 0)).put((byte) 0)
                    .putShort((short) (xy[0] + 40)).putShort((short) xy[1]).putShort((short) 0).putShort((short) 0);
        }
        map.position(map.position() + 8);
        map.putInt(8 * nodes);
        for (int n = 0; n < nodes; n++) {
            int[] xy = nodeXY(n);
            map.putShort((short) TILES[n]).putShort((short) xy[0]).putShort((short) xy[1]).putShort((short) 0);
        }
        map.position(map.position() + 4);
        map.put("a01.png".getBytes(StandardCharsets.US_ASCII));
        byte[] imageBlock = images.array();
        byte[] mapBlock = map.array();
        int body = imageBlock.length + mapBlock.length;
        String header = "";
        for (int total = body; ; ) {
            String h = "0:" + total + "|" + imageBlock.length + "|";
            if (h.length() + body == total) {
                header = h;
                break;
            }
            total = h.length() + body;
        }
        ByteBuffer all = ByteBuffer.allocate(header.length() + body);
        all.put(header.getBytes(StandardCharsets.US_ASCII)).put(imageBlock).put(mapBlock);
        return all.array();
    }
}
