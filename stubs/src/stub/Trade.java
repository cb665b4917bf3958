package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trade centre of the stand-in game server (not the real one): the item shop (800_801/803/804),
 * item use (800_813), the item market (1200_1205/1206/1208/1209/1211/1213), the house and company
 * markets (1200_1201..1204, 1207, 1210, 1212, 1214), quick sales to the system (1000_1003/1004) and
 * the stock hall (900_902/904/905). It keeps the shop's stock, the listed items and properties and
 * the stock prices; the players' cash, coins, items, properties and shares live in World.Player.
 * Every reply is computed from the request and that state.
 */
public class Trade {
    public static final long COIN = 10000000L;
    private final World world;
    /** Shop rows: itemId:name:price:stock:effect:job:useLevel:flag:description. */
    public final List<String[]> shop = new ArrayList<String[]>();
    /** Listed items: id, sellerId, sellerNick, then the 10-field bag unit, then price and quantity. */
    public final List<ItemListing> items = new ArrayList<ItemListing>();
    /** Listed houses (type 1) and companies (type 2). */
    public final List<PropertyListing> properties = new ArrayList<PropertyListing>();
    /** Stocks by code: name, price, shares left and the last five prices of the curve. */
    public final Map<String, Stock> stocks = new LinkedHashMap<String, Stock>();
    private int nextListing = 1, nextRowId = 8000;
    /** The trade centre of the last World made (one World per test run), for tests to look at. */
    public static Trade current;
    /** Listing requests whose reply is lost (an empty body, as a dropped connection), not acted on. */
    public static volatile int lost = 0;

    public static class ItemListing {
        public int id, seller;
        public String sellerNick;
        public String[] unit;   // id:name:price:effect:job:useLevel:flag:description:district:street
        public long price;
        public int qty;
    }

    public static class PropertyListing {
        public int id, type, seller;
        public String[] row;    // district:street:storeId:name:cashflow:rowId:mortgage:periods:cost
        public long price;
    }

    public static class Stock {
        public String code, name;
        public long price, left;
        public int[] curve;
    }

    public Trade(World world, GameServerStub server) {
        this.world = world;
        current = this;
        shop.add("101:人参:500:30:50:0:0:1:补充体力50点".split(":"));
        shop.add("102:灵芝:800:10:100:0:0:1:补充体力100点".split(":"));
        shop.add("201:绣球:300:20:0:0:0:0:送给附近的玩家".split(":"));
        shop.add("301:宝马:90000:5:0:0:0:0:名贵的坐骑".split(":"));
        ItemListing l = new ItemListing();
        l.id = nextListing++;
        l.sellerNick = "王掌柜";
        l.unit = "102:灵芝:800:100:0:0:1:补充体力100点:1:1".split(":");
        l.price = 600;
        l.qty = 3;
        items.add(l);
        list(1, "2:1:3001:青砖瓦房:300:9001:0:0:6000", 6000);
        list(2, "1:2:4001:米铺:800:9101:0:0:15000", 15000);
        int[][] curves = { { 10, 11, 13, 12, 12 }, { 30, 28, 26, 27, 25 }, { 5, 6, 8, 7, 8 } };
        for (int i = 0; i < World.TABLES[0].length; i++) {
            String[] st = World.TABLES[0][i].split(":");
            Stock s = new Stock();
            s.code = st[0];
            s.name = st[1];
            s.curve = curves[i % curves.length];
            s.price = s.curve[4];
            s.left = 10000;
            stocks.put(s.code, s);
        }
        server.register("800_801", this::shopList);
        server.register("800_803", this::shopBuy);
        server.register("800_804", this::shopSell);
        server.register("800_813", this::use);
        server.register("1200_1208", f -> itemRows(world.session(f, 2), false));
        server.register("1200_1209", f -> itemRows(world.session(f, 2), true));
        server.register("1200_1205", this::itemBuy);
        server.register("1200_1206", this::itemList);
        server.register("1200_1211", this::itemReprice);
        server.register("1200_1213", this::itemWithdraw);
        server.register("1200_1207", this::propertyMarket);
        server.register("1200_1201", this::propertyBuy);
        server.register("1200_1203", this::propertyBuy);
        server.register("1200_1202", this::propertyList);
        server.register("1200_1204", this::propertyList);
        server.register("1000_1003", this::quickSell);
        server.register("1000_1004", this::quickSell);
        server.register("1200_1210", this::propertyRecords);
        server.register("1200_1212", this::propertyReprice);
        server.register("1200_1214", this::propertyWithdraw);
        server.register("900_902", this::prices);
        server.register("900_904", this::stockBuy);
        server.register("900_905", this::stockSell);
    }

    /** Lists a property of the system's seller ("王掌柜", id 0) on the market. */
    public PropertyListing list(int type, String row, long price) {
        PropertyListing l = new PropertyListing();
        l.id = nextListing++;
        l.type = type;
        l.row = row.split(":");
        l.price = price;
        properties.add(l);
        return l;
    }

    /** Takes cost from cash, breaking coins of 10,000,000 when cash is short; false if all is short. */
    static boolean pay(World.Player p, long cost) {
        long total = p.coins * COIN + p.cash - cost;
        if (total < 0) {
            return false;
        }
        p.coins = total / COIN;
        p.cash = total % COIN;
        return true;
    }

    static String cash(World.Player p) {
        return p.cash + ":" + p.coins;
    }

    public static int count(World.Player p, String itemId) {
        int n = 0;
        for (String row : p.items) {
            if (row.startsWith(itemId + ":")) {
                n++;
            }
        }
        return n;
    }

    /** Removes qty units of the item from the bag; returns one of them. */
    static String[] take(World.Player p, String itemId, int qty) {
        String[] unit = null;
        for (int i = p.items.size() - 1; i >= 0 && qty > 0; i--) {
            if (p.items.get(i).startsWith(itemId + ":")) {
                unit = p.items.remove(i).split(":");
                qty--;
            }
        }
        return unit;
    }

    static void give(World.Player p, String[] unit, int qty) {
        for (int i = 0; i < qty; i++) {
            p.items.add(String.join(":", unit));
        }
    }

    private String[] shopRow(String itemId) {
        for (String[] row : shop) {
            if (row[0].equals(itemId)) {
                return row;
            }
        }
        return null;
    }

    // 800_801_<id>_<pin>
    Object shopList(String[] f) {
        world.session(f, 2);
        List<String> rows = new ArrayList<String>();
        for (String[] row : shop) {
            rows.add(String.join(":", row));
        }
        return World.ok(String.join("&", rows));
    }

    // 800_803_<id>_<itemId>_<qty>_<pin>
    Object shopBuy(String[] f) {
        World.Player p = world.session(f, 2);
        String[] row = shopRow(f[3]);
        int qty = Integer.parseInt(f[4]);
        if (row == null || qty <= 0 || qty > Integer.parseInt(row[3])) {
            return World.error(801, "道具数量不足");
        }
        if (p.items.size() + qty > p.itemCapacity) {
            return World.error(802, "道具栏已满");
        }
        if (!pay(p, qty * Long.parseLong(row[2]))) {
            return World.error(803, "您的现金不足");
        }
        row[3] = String.valueOf(Integer.parseInt(row[3]) - qty);
        give(p, new String[] { row[0], row[1], row[2], row[4], row[5], row[6], row[7], row[8], p.district, p.street }, qty);
        return World.ok(cash(p) + ":0");
    }

    // 800_804_<id>_<itemId>_<qty>_<pin>: the shop takes items back at half their price
    Object shopSell(String[] f) {
        World.Player p = world.session(f, 2);
        int qty = Integer.parseInt(f[4]);
        if (qty <= 0 || count(p, f[3]) < qty) {
            return World.error(804, "您没有这么多道具");
        }
        String[] unit = take(p, f[3], qty);
        pay(p, -qty * Long.parseLong(unit[2]) / 2);
        String[] row = shopRow(f[3]);
        if (row != null) {
            row[3] = String.valueOf(Integer.parseInt(row[3]) + qty);
        }
        return World.ok(cash(p) + ":0");
    }

    // 800_813_<id>_<itemId>_<targetId 0 = self>_<pin>: the target's new stamina
    Object use(String[] f) {
        World.Player p = world.session(f, 2);
        World.Player target = "0".equals(f[4]) ? p : world.characters.get(Integer.valueOf(f[4]));
        if (count(p, f[3]) == 0 || target == null) {
            return World.error(805, "无法使用此道具");
        }
        String[] unit = p.items.get(p.items.size() - 1).split(":");
        for (String row : p.items) {
            if (row.startsWith(f[3] + ":")) {
                unit = row.split(":");
            }
        }
        if (target == p && !"1".equals(unit[6])) {
            return World.error(806, "此道具不能给自己使用");
        }
        take(p, f[3], 1);
        target.stamina = Math.min(target.maxStamina, target.stamina + Integer.parseInt(unit[3]));
        return World.ok(String.valueOf(target.stamina));
    }

    // 1200_1208_<id>_<pin> all listings of other players / 1200_1209 the player's own
    Object itemRows(World.Player p, boolean own) {
        List<String> rows = new ArrayList<String>();
        for (ItemListing l : items) {
            if ((l.seller == p.id) == own) {
                String[] u = l.unit;
                rows.add(l.id + ":" + l.seller + ":" + l.sellerNick + ":" + u[0] + ":" + u[1] + ":" + l.price + ":" + l.qty
                        + ":" + u[6] + ":" + u[3] + ":" + u[4] + ":" + u[5] + ":" + u[7] + ":" + u[8] + ":" + u[9]);
            }
        }
        return World.ok(String.join("&", rows));
    }

    private ItemListing itemListing(String id) {
        for (ItemListing l : items) {
            if (String.valueOf(l.id).equals(id)) {
                return l;
            }
        }
        return null;
    }

    // 1200_1205_<id>_<listingId>_<qty>_<pin>
    Object itemBuy(String[] f) {
        World.Player p = world.session(f, 2);
        ItemListing l = itemListing(f[3]);
        int qty = Integer.parseInt(f[4]);
        if (l == null || qty <= 0 || qty > l.qty) {
            return World.error(811, "交易道具数量不足");
        }
        if (p.items.size() + qty > p.itemCapacity) {
            return World.error(802, "道具栏已满");
        }
        if (!pay(p, qty * l.price)) {
            return World.error(803, "您的现金不足");
        }
        World.Player seller = world.characters.get(Integer.valueOf(l.seller));
        if (seller != null) {
            pay(seller, -qty * l.price);
        }
        l.qty -= qty;
        if (l.qty == 0) {
            items.remove(l);
        }
        give(p, l.unit, qty);
        return World.ok(cash(p));
    }

    // 1200_1206_<id>_<itemId>_<price>_<qty>_<pin>
    Object itemList(String[] f) {
        World.Player p = world.session(f, 2);
        if (lost > 0) {
            lost--;
            return new byte[0];
        }
        long price = Long.parseLong(f[4]);
        int qty = Integer.parseInt(f[5]);
        if (price <= 0 || qty <= 0 || count(p, f[3]) < qty) {
            return World.error(812, "您没有这么多道具");
        }
        ItemListing l = new ItemListing();
        l.id = nextListing++;
        l.seller = p.id;
        l.sellerNick = p.nick;
        l.unit = take(p, f[3], qty);
        l.price = price;
        l.qty = qty;
        items.add(l);
        return World.ok("");
    }

    private ItemListing own(World.Player p, String id) {
        ItemListing l = itemListing(id);
        return l != null && l.seller == p.id ? l : null;
    }

    // 1200_1211_<id>_<listingId>_<price>_<pin>
    Object itemReprice(String[] f) {
        ItemListing l = own(world.session(f, 2), f[3]);
        long price = Long.parseLong(f[4]);
        if (l == null || price <= 0) {
            return World.error(813, "无此交易登记");
        }
        l.price = price;
        return World.ok("");
    }

    // 1200_1213_<id>_<listingId>_<pin>
    Object itemWithdraw(String[] f) {
        World.Player p = world.session(f, 2);
        ItemListing l = own(p, f[3]);
        if (l == null) {
            return World.error(813, "无此交易登记");
        }
        if (p.items.size() + l.qty > p.itemCapacity) {
            return World.error(802, "道具栏已满");
        }
        items.remove(l);
        give(p, l.unit, l.qty);
        return World.ok("");
    }

    static List<String> owned(World.Player p, int type) {
        return type == 1 ? p.houses : p.companies;
    }

    private PropertyListing propertyListing(String id) {
        for (PropertyListing l : properties) {
            if (String.valueOf(l.id).equals(id)) {
                return l;
            }
        }
        return null;
    }

    /** Houses and companies owned, listed ones included (they stay the player's until sold). */
    int propertyCount(World.Player p) {
        int n = p.houses.size() + p.companies.size();
        for (PropertyListing l : properties) {
            if (l.seller == p.id) {
                n++;
            }
        }
        return n;
    }

    // 1200_1207_<id>_<type>_<pin>: listingId:district:street:storeId:name:price:cashflow
    Object propertyMarket(String[] f) {
        World.Player p = world.session(f, 2);
        List<String> rows = new ArrayList<String>();
        for (PropertyListing l : properties) {
            if (String.valueOf(l.type).equals(f[3]) && l.seller != p.id) {
                rows.add(l.id + ":" + l.row[0] + ":" + l.row[1] + ":" + l.row[2] + ":" + l.row[3] + ":" + l.price + ":" + l.row[4]);
            }
        }
        return World.ok(String.join("&", rows));
    }

    // 1200_1201_<id>_<listingId>_<pin> house / 1200_1203 company: cash:coins:newRowId
    Object propertyBuy(String[] f) {
        World.Player p = world.session(f, 2);
        int type = "1200_1201".equals(f[0] + "_" + f[1]) ? 1 : 2;
        PropertyListing l = propertyListing(f[3]);
        if (l == null || l.type != type || l.seller == p.id) {
            return World.error(821, "此物业已经售出");
        }
        if (propertyCount(p) >= p.propertyLimit) {
            return World.error(822, "物业数目达到上限");
        }
        if (!pay(p, l.price)) {
            return World.error(803, "您的现金不足");
        }
        World.Player seller = world.characters.get(Integer.valueOf(l.seller));
        if (seller != null) {
            pay(seller, -(l.price - Long.parseLong(l.row[6])));
        }
        properties.remove(l);
        String rowId = String.valueOf(nextRowId++);
        String[] r = l.row;
        owned(p, type).add(r[0] + ":" + r[1] + ":" + r[2] + ":" + r[3] + ":" + r[4] + ":" + rowId + ":0:0:" + l.price);
        return World.ok(cash(p) + ":" + rowId);
    }

    private static int ownedIndex(List<String> rows, String rowId) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).split(":")[5].equals(rowId)) {
                return i;
            }
        }
        return -1;
    }

    // 1200_1202_<id>_<storeId>_<rowId>_<price>_<pin> house / 1200_1204 company
    Object propertyList(String[] f) {
        World.Player p = world.session(f, 2);
        if (lost > 0) {
            lost--;
            return new byte[0];
        }
        int type = "1200_1202".equals(f[0] + "_" + f[1]) ? 1 : 2;
        List<String> rows = owned(p, type);
        int i = ownedIndex(rows, f[4]);
        long price = Long.parseLong(f[5]);
        if (i < 0) {
            return World.error(823, "您没有此物业");
        }
        String[] row = rows.get(i).split(":");
        if (price < Long.parseLong(row[6]) || price <= 0) {
            return World.error(824, "登记价格不得低于抵押贷款");
        }
        rows.remove(i);
        PropertyListing l = list(type, String.join(":", row), price);
        l.seller = p.id;
        return World.ok("");
    }

    // 1000_1003_<id>_<storeId>_<rowId>_<pin> house / 1000_1004 company: half of what was paid
    Object quickSell(String[] f) {
        World.Player p = world.session(f, 2);
        List<String> rows = owned(p, "1000_1003".equals(f[0] + "_" + f[1]) ? 1 : 2);
        int i = ownedIndex(rows, f[4]);
        if (i < 0) {
            return World.error(823, "您没有此物业");
        }
        String[] row = rows.remove(i).split(":");
        long amount = (Long.parseLong(row[8]) - Long.parseLong(row[6])) / 2;
        pay(p, -amount);
        return World.ok(cash(p) + ":" + amount);
    }

    // 1200_1210_<id>_<type>_<pin>: listingId|district|street|storeId|name|price|mortgage|periods|rowId
    Object propertyRecords(String[] f) {
        World.Player p = world.session(f, 2);
        List<String> rows = new ArrayList<String>();
        for (PropertyListing l : properties) {
            if (String.valueOf(l.type).equals(f[3]) && l.seller == p.id) {
                String[] r = l.row;
                rows.add(l.id + "|" + r[0] + "|" + r[1] + "|" + r[2] + "|" + r[3] + "|" + l.price + "|" + r[6] + "|" + r[7] + "|" + r[5]);
            }
        }
        return World.ok(String.join("&", rows));
    }

    // 1200_1212_<id>_<listingId>_<price>_<type>_<pin>
    Object propertyReprice(String[] f) {
        World.Player p = world.session(f, 2);
        PropertyListing l = propertyListing(f[3]);
        long price = Long.parseLong(f[4]);
        if (l == null || l.seller != p.id) {
            return World.error(825, "无此交易登记");
        }
        if (price < Long.parseLong(l.row[6]) || price <= 0) {
            return World.error(824, "登记价格不得低于抵押贷款");
        }
        l.price = price;
        return World.ok("");
    }

    // 1200_1214_<id>_<listingId>_<rowId>_<type>_<pin>: the owned row back
    Object propertyWithdraw(String[] f) {
        World.Player p = world.session(f, 2);
        PropertyListing l = propertyListing(f[3]);
        if (l == null || l.seller != p.id || !l.row[5].equals(f[4])) {
            return World.error(825, "无此交易登记");
        }
        properties.remove(l);
        String row = String.join(":", l.row);
        owned(p, l.type).add(row);
        return World.ok(row);
    }

    // 900_902_<id>_<firstCode>_<count>_<pin>: code:name:price:sharesLeft:p1:p2:p3:p4:p5
    Object prices(String[] f) {
        world.session(f, 2);
        List<String> codes = new ArrayList<String>(stocks.keySet());
        int first = Math.max(0, codes.indexOf(f[3]));
        int n = Integer.parseInt(f[4]);
        List<String> rows = new ArrayList<String>();
        for (int i = first; i < codes.size() && i < first + n; i++) {
            Stock s = stocks.get(codes.get(i));
            String curve = Arrays.toString(s.curve).replaceAll("[\\[\\] ]", "").replace(',', ':');
            rows.add(s.code + ":" + s.name + ":" + s.price + ":" + s.left + ":" + curve);
        }
        return World.ok(String.join("&", rows));
    }

    private static int shareIndex(World.Player p, String code) {
        for (int i = 0; i < p.stocks.size(); i++) {
            if (p.stocks.get(i).startsWith(code + ":")) {
                return i;
            }
        }
        return -1;
    }

    // 900_904_<id>_<code>_<qty>_<pin>
    Object stockBuy(String[] f) {
        World.Player p = world.session(f, 2);
        Stock s = stocks.get(f[3]);
        int qty = Integer.parseInt(f[4]);
        if (s == null || qty <= 0 || qty > s.left) {
            return World.error(901, "剩余股份不足");
        }
        if (!pay(p, qty * s.price)) {
            return World.error(803, "您的现金不足");
        }
        s.left -= qty;
        int i = shareIndex(p, s.code);
        long held = i < 0 ? 0 : Long.parseLong(p.stocks.get(i).split(":")[2]);
        String row = s.code + ":" + s.name + ":" + (held + qty);
        if (i < 0) {
            p.stocks.add(row);
        } else {
            p.stocks.set(i, row);
        }
        return World.ok(cash(p) + ":0");
    }

    // 900_905_<id>_<code>_<qty>_<pin>
    Object stockSell(String[] f) {
        World.Player p = world.session(f, 2);
        Stock s = stocks.get(f[3]);
        int qty = Integer.parseInt(f[4]);
        int i = shareIndex(p, f[3]);
        long held = i < 0 ? 0 : Long.parseLong(p.stocks.get(i).split(":")[2]);
        if (s == null || qty <= 0 || qty > held) {
            return World.error(902, "您的股份不足");
        }
        pay(p, -qty * s.price);
        s.left += qty;
        if (held == qty) {
            p.stocks.remove(i);
        } else {
            p.stocks.set(i, s.code + ":" + s.name + ":" + (held - qty));
        }
        return World.ok(cash(p) + ":0");
    }
}
