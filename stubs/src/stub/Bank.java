package stub;

import java.util.List;

/**
 * The bank of the stand-in game server (not the real one): 600_601 deposit, 600_602 withdraw,
 * 600_603 loan and 600_604 debts and repayments. Each reply is computed from the player's cash and
 * coins, deposit and deposit cards, personal debt and the mortgages on its houses and companies.
 * Cash and deposit are each counted as a remainder plus whole units of 10,000,000 (coins, cards).
 */
public class Bank {
    static final long UNIT = 10000000L;
    static final long LOAN_LIMIT = 25000L;
    private final World world;
    /** Debt fetches whose reply is lost (an empty body, as a dropped connection). */
    public static volatile int lost = 0;

    public Bank(World world, GameServerStub server) {
        this.world = world;
        server.register("600_601", this::deposit);
        server.register("600_602", this::withdraw);
        server.register("600_603", this::loan);
        server.register("600_604", this::debts);
    }

    static long cash(World.Player p) {
        return p.cash + p.coins * UNIT;
    }

    static void setCash(World.Player p, long total) {
        p.coins = total > UNIT ? total / UNIT : 0;
        p.cash = total - p.coins * UNIT;
    }

    static long deposit(World.Player p) {
        return p.deposit + p.depositCards * UNIT;
    }

    static void setDeposit(World.Player p, long total) {
        p.depositCards = total > UNIT ? total / UNIT : 0;
        p.deposit = total - p.depositCards * UNIT;
    }

    // 600_601_<id>_<amount>_<pin>: cash:coins:deposit:depositCards:taskFlag
    Object deposit(String[] f) {
        World.Player p = world.session(f, 2);
        long amount = Long.parseLong(f[3]);
        if (amount <= 0) {
            return World.error(1, "输入不能为零");
        }
        if (amount > cash(p)) {
            return World.error(2, "您没那么多钱");
        }
        setCash(p, cash(p) - amount);
        setDeposit(p, deposit(p) + amount);
        String reply = p.cash + ":" + p.coins + ":" + p.deposit + ":" + p.depositCards + ":";
        return World.ok(reply + World.completeTask(p, "600_601"));
    }

    // 600_602_<id>_<amount>_<pin>: cash:coins:deposit:depositCards
    Object withdraw(String[] f) {
        World.Player p = world.session(f, 2);
        long amount = Long.parseLong(f[3]);
        if (amount <= 0) {
            return World.error(1, "输入不能为零");
        }
        if (amount > deposit(p)) {
            return World.error(3, "您没那么多存款");
        }
        setDeposit(p, deposit(p) - amount);
        setCash(p, cash(p) + amount);
        return World.ok(p.cash + ":" + p.coins + ":" + p.deposit + ":" + p.depositCards);
    }

    // 600_603_<id>_<amount>_<pin>: cash:coins:taskFlag
    Object loan(String[] f) {
        World.Player p = world.session(f, 2);
        long amount = Long.parseLong(f[3]);
        if (amount <= 0) {
            return World.error(1, "输入不能为零");
        }
        if (p.debt + amount > LOAN_LIMIT) {
            return World.error(4, "个人贷款最大金额为" + LOAN_LIMIT);
        }
        p.debt += amount;
        setCash(p, cash(p) + amount);
        String reply = p.cash + ":" + p.coins + ":";
        return World.ok(reply + World.completeTask(p, "600_603"));
    }

    // 600_604_<id>_0_<pin>: 1:<debt> then &kind:storeId:rowId:perPeriod:periodsLeft:name rows;
    // 600_604_<id>_1_<amount>_<pin> and 600_604_<id>_2_<storeId>_<rowId>_<periods>_<pin>: cash:coins
    Object debts(String[] f) {
        World.Player p = world.session(f, 2);
        if (f[3].equals("0")) {
            if (lost > 0) {
                lost--;
                return new byte[0];
            }
            StringBuilder reply = new StringBuilder("1:" + p.debt);
            mortgages(reply, "2", p.houses);
            mortgages(reply, "3", p.companies);
            return World.ok(reply.toString());
        }
        long cost;
        if (f[3].equals("1")) {
            cost = Long.parseLong(f[4]);
            if (cost <= 0) {
                return World.error(1, "输入不能为零");
            }
            if (cost > p.debt) {
                return World.error(5, "您没有这么多贷款");
            }
            if (cost > cash(p)) {
                return World.error(2, "您没那么多钱");
            }
            p.debt -= cost;
        } else {
            List<String> rows = p.houses;
            int at = find(rows, f[4], f[5]);
            if (at < 0) {
                rows = p.companies;
                at = find(rows, f[4], f[5]);
            }
            if (at < 0) {
                return World.error(6, "没有这项抵押");
            }
            String[] r = rows.get(at).split(":", -1);
            int periods = Integer.parseInt(f[6]), left = Integer.parseInt(r[7]);
            long perPeriod = Long.parseLong(r[6]) / left;
            if (periods <= 0 || periods > left) {
                return World.error(7, "输入超出上限");
            }
            cost = perPeriod * periods;
            if (cost > cash(p)) {
                return World.error(2, "您没那么多钱");
            }
            r[6] = String.valueOf(perPeriod * (left - periods));
            r[7] = String.valueOf(left - periods);
            rows.set(at, String.join(":", r));
        }
        setCash(p, cash(p) - cost);
        return World.ok(p.cash + ":" + p.coins);
    }

    /** The rows still being paid off, as kind:storeId:rowId:perPeriod:periodsLeft:name. */
    private static void mortgages(StringBuilder reply, String kind, List<String> rows) {
        for (String row : rows) {
            String[] r = row.split(":", -1);
            int left = Integer.parseInt(r[7]);
            if (left > 0) {
                reply.append('&').append(kind).append(':').append(r[2]).append(':').append(r[5]).append(':')
                        .append(Long.parseLong(r[6]) / left).append(':').append(left).append(':').append(r[3]);
            }
        }
    }

    private static int find(List<String> rows, String storeId, String rowId) {
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i).split(":", -1);
            if (r[2].equals(storeId) && r[5].equals(rowId)) {
                return i;
            }
        }
        return -1;
    }
}
