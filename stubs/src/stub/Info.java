package stub;

/**
 * Player information for the stand-in game server (not the real one): 700_705, the 24 values the
 * player info screen shows (incomes, expenses, asset totals, rank and the next level's
 * requirements), each computed from the player's state in World.Player.
 */
public class Info {
    /** Fixed monthly income and fixed expense of jobs 0..5 (平民 and the five jobs of /vocation). */
    static final int[] JOB_INCOME = { 300, 800, 600, 700, 1000, 900 };
    static final int[] JOB_EXPENSE = { 50, 200, 100, 150, 400, 300 };
    /** Rent when the player owns no house, the monthly transport fee, a share's book value. */
    static final int RENT = 200, TRANSPORT = 50, SHARE_VALUE = 10;
    /** Items each next level asks for ("0" = none), by current level; 9 and above ask for none. */
    static final String[] LEVEL_ITEMS = { "推荐信&地契", "0", "0", "营业执照" };

    private final World world;
    /** Replies to hold back (each for holdMillis) before answering: a slow network. */
    public static volatile int holdBack = 0;
    public static long holdMillis = 25000;
    /** Requests to answer as from a session logged in elsewhere. */
    public static volatile int elsewhere = 0;

    public Info(World world, GameServerStub server) {
        this.world = world;
        server.register("700_705", this::info);
    }

    /** Column col of each row, added up. */
    static long sum(java.util.List<String> rows, int col) {
        long total = 0;
        for (String row : rows) {
            total += Long.parseLong(row.split(":")[col]);
        }
        return total;
    }

    /** Cash, coins, deposit, houses, companies and shares less debts. */
    static long assets(World.Player p) {
        return p.cash + p.coins * 10000000L + p.deposit + p.depositCards * 10000000L + sum(p.houses, 8)
                + sum(p.companies, 8) + sum(p.stocks, 2) * SHARE_VALUE - p.money - p.debt - p.reserve;
    }

    // 700_705_<id>_<pin>
    Object info(String[] f) {
        World.Player p = world.session(f, 2);
        if (elsewhere > 0) {
            elsewhere--;
            throw new World.SessionException();
        }
        if (holdBack > 0) {
            holdBack--;
            try {
                Thread.sleep(holdMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long deposit = p.deposit + p.depositCards * 10000000L;
        long mortgages = 0;
        for (String row : p.houses) {
            String[] c = row.split(":");
            mortgages += Long.parseLong(c[7]) > 0 ? Long.parseLong(c[6]) / Long.parseLong(c[7]) : 0;
        }
        for (String row : p.companies) {
            String[] c = row.split(":");
            mortgages += Long.parseLong(c[7]) > 0 ? Long.parseLong(c[6]) / Long.parseLong(c[7]) : 0;
        }
        long houseIncome = sum(p.houses, 4), companyIncome = sum(p.companies, 4);
        int rank = 1;
        for (World.Player other : world.characters.values()) {
            if (other != p && assets(other) > assets(p)) {
                rank++;
            }
        }
        int next = p.level + 1;
        Object[] v = {
            JOB_INCOME[p.job],                                  // 0 fixed income
            deposit / 100,                                      // 1 deposit interest
            sum(p.stocks, 2) * SHARE_VALUE / 100,               // 2 dividends
            houseIncome,                                        // 3 house income
            companyIncome,                                      // 4 company income
            (JOB_INCOME[p.job] + houseIncome + companyIncome) / 10, // 5 tax
            p.houses.isEmpty() ? RENT : 0,                      // 6 rent
            TRANSPORT,                                          // 7 transport
            JOB_EXPENSE[p.job],                                 // 8 other expenses
            (p.money + p.debt + p.reserve) / 100,               // 9 loan interest
            p.children * p.childCost,                           // 10 children
            mortgages,                                          // 11 store mortgages
            sum(p.houses, 8),                                   // 12 houses' total value
            sum(p.companies, 8),                                // 13 companies' total value
            sum(p.stocks, 2) * SHARE_VALUE,                     // 14 shares' value
            rank,                                               // 15 rank by assets
            assets(p),                                          // 16 assets
            50000L * next,                                      // 17 next level: assets
            500 * next,                                         // 18 cash flow
            10 * next,                                          // 19 skill points
            100 * p.level,                                      // 20 shares
            "酒楼",                                             // 21 company kind
            next > 3 ? next - 3 : 0,                            // 22 companies of that kind
            p.level < LEVEL_ITEMS.length ? LEVEL_ITEMS[p.level] : "0", // 23 items
        };
        StringBuilder s = new StringBuilder();
        for (Object o : v) {
            s.append(s.length() == 0 ? "" : ":").append(o);
        }
        return World.ok(s.toString());
    }
}
