public final class GameState {

	public String nameText;
	public String codeText;
	public String accountId = "0";
	public String districtId = "1";
	public String streetId = "1";
	public String district = "东市西集";
	public String street = "人民路";
	public String pinCode = "1233";
	public String scoreText = "0";
	public String defaultName = "Girl";

	public byte grade = 2;
	public byte vipFlag = 0;
	public String[][] stockTable;
	public String[][] itemTable;
	public String[][] houseTable;
	public String[][] companyTable;

	public String remark;

	public int bonus = 0;
	public int streak = 0;
	public int pending = 0;
	public int tickCount;
	public int turnCount = 0;
	public int baseScore = 0;
	public int bonusScore = 0;
	public int extraScore = 0;
	public int rounds = 0;
	public int penaltyScore = 0;
	public int retryCost = 0;
	public int retries = 0;
	public int itemCapacity;
	public int maxEnergy;
	public int maxCapacity = 500;
	public int minCapacity = 200;
	public int cooldown = 1;
	public int timeLimit = 30;
	public int baseTime = 20;
	public int lapCount = 0;
	public int stepCount = 0;
	public int totalSteps;
	public int skillPoints;
	public int propertyLimit;

	public long lastTime;
	public long gainTotal = 0; // derived: money / 10
	public long money = 0;
	public long debt = 0;
	public long reserve = 0;
	public long budget = 0;
	public long spent = 0;
	public long remaining = 0;
	public long credit = 0;
	public long spareCoins = 0;
	public long stock = 0;
	public long totalCost = 0;
	public long accrued = 0;
	public long coins = 10;
	public long pendingCredit = -1;
	public long lastCredit;

	// =========================================================================
	// Constructor
	// =========================================================================

	public GameState(GameManager g) {
	}

	// =========================================================================
	// Data initialization
	// =========================================================================

	public final void reset() {
		money = 0;
		reserve = 0;
		debt = 0;
		bonusScore = 0;
		lastTime = 0;
		retries = 0;
		retryCost = 0;
		penaltyScore = 0;
		gainTotal = 0;
	}

	// =========================================================================
	// Stat computation
	// =========================================================================

	public final void initItemCapacity() {
		this.itemCapacity = 20;
		if (this.vipFlag > 0)
			this.itemCapacity += this.bonus << 1;
	}

	public final void initMaxEnergy() {
		this.maxEnergy = 10;
		if (this.vipFlag > 0)
			this.maxEnergy += this.bonus << 1;
	}

	// =========================================================================
	// Score/setter
	// =========================================================================

	public final boolean applyStat(int field, long val) {
		// A zero value changes nothing and returns false, so the setter fields are never stored as
		// 0 through this method.
		if (val == 0)
			return false;
		switch (field) {
			case 0:
				this.baseScore = (int) val;
				break;
			case 1:
				this.money += val;
				if (this.money < 0)
					this.money = 0;
				// Derived from money after the clamp at zero. For example, a money of 95 gives 9.
				this.gainTotal = this.money / 10;
				break;
			case 3:
				this.penaltyScore = (int) (this.penaltyScore + val);
				break;
			case 4:
				this.bonusScore = (int) val;
				break;
			case 5:
				this.extraScore = (int) val;
				break;
			default:
				return false;
		}
		// Totals are recomputed only after an accepted change. Unknown fields, including 2, return
		// before this point.
		this.spent = this.bonusScore + this.gainTotal + this.baseScore + this.extraScore + this.penaltyScore;
		this.remaining = this.budget - this.spent;
		return true;
	}

	// =========================================================================
	// Timing
	// =========================================================================

	public final void setCooldown(int enhance) {
		// Twice the base time minus the enhancement, never below 1. For example, a base time of 20
		// with enhance 15 gives 25, and enhance 40 gives 1.
		this.cooldown = (this.baseTime << 1) - enhance;
		if (this.cooldown <= 0)
			this.cooldown = 1;
	}

	// Timer
	public final void refreshTimeLimit() {
		setBaseTime(bonus);
	}

	public final void setBaseTime(int jobLevel) {
		if (this.vipFlag <= 0)
			this.baseTime = 20;
		else
			this.baseTime = 19 + jobLevel;
	}

	// Consume retry count
	public final boolean consumeRetry() {
		// At most three retries are allowed until reset clears the count.
		if (this.retries < 3) {
			this.retries++;
			// The retry cost goes through field 3, so it is added to penaltyScore. The retry is
			// still counted when the cost is 0.
			applyStat(3, this.retryCost);
			return true;
		}
		return false;
	}

	// =========================================================================
	// Credit/budget accounting
	// =========================================================================

	// Adds to credit and converts the surplus into coins.
	public final void addCredit(long amount) {
		this.credit += amount;
		this.credit = convertSurplus(this.credit);
	}

	// Moves whole 10000000-units of credit into coins and returns the remainder.
	public final long convertSurplus(long val) {
		// Only values strictly above one unit convert, so exactly 10000000 stays as credit.
		if (val > 10000000L && val > 10000000L) {
			this.coins += val / 10000000L;
			// Keeps only the remainder. For example, 25000003 adds 2 coins and returns 5000003.
			val = val - (val / 10000000L * 10000000L);
		}
		return val;
	}

	// Deduct credit.
	public final boolean spendCredit(long cost) {
		return trySpend(cost, false);
	}

	// Spends credit, breaking coins into credit when it does not cover the cost.
	// Returns false when there are not enough coins.
	public final boolean trySpend(long cost, boolean allowNegative) {
		if (this.credit >= cost) {
			// credit covers the cost
			this.credit -= cost;
		} else {
			// coins needed to cover the shortfall, rounded up
			long needed = (cost - this.credit) / 10000000L;
			long rem = (cost - this.credit) % 10000000L;
			if (rem != 0L)
				needed += 1L;

			if (needed > this.coins)
				return false;

			this.coins -= needed;
			// The coins broken cover the shortfall, and the excess stays as credit. For example,
			// with credit 3 and cost 25000005, 3 coins are taken and credit becomes 3 + 30000000 -
			// 25000005 = 4999998.
			this.credit = this.credit + needed * 10000000L - cost;
		}
		return true;
	}

	// =========================================================================
	// Table rows
	// =========================================================================

	// Adds val to the row keyed by row[0], or appends the row if absent.
	// mode 0 also adds val to the pending count.
	public final String[][] addToRow(String[][] table, String[] row, int val, int colIdx, int mode) {
		String key = row[0];
		int found = -1;
		for (int i = 0; table != null && i < table.length; i++) {
			if (table[i][0].equals(key)) {
				found = i;
				// Jumping i to the end stops the scan at the first matching row.
				i = table.length;
			}
		}
		// Pending grows even when the row is new and gets appended.
		if (mode == 0)
			pending += val;
		if (found == -1)
			return GameUtil.appendRow(table, row);
		table[found][colIdx] = new StringBuffer()
				.append(GameUtil.parseIntOrNeg(table[found][colIdx]) + val).toString();
		return table;
	}

	// Subtracts val from a cell, removing the row when it drops to zero or below.
	// mode 0 also lowers the pending count.
	public final String[][] subtractFromRow(String[][] table, int idx, int val, int colIdx, int mode) {
		if (idx < 0 || val < 1 || table == null)
			return table;
		table[idx][colIdx] = new StringBuffer()
				.append(GameUtil.parseIntOrNeg(table[idx][colIdx]) - val).toString();
		// The row is removed when its cell drops to zero or below. Pending is lowered afterwards,
		// and only for mode 0.
		if (GameUtil.parseIntOrNeg(table[idx][colIdx]) <= 0)
			table = GameUtil.removeRow(table, idx);
		if (mode == 0) {
			pending -= val;
			if (pending < 0)
				pending = 0;
		}
		return table;
	}

	// Appends a row and advances the turn counter
	public final String[][] advanceStep(String[][] table, String[] input, int val, int colIdx, int mode) {
		if (mode == 0) {
			turnCount++;
		} else if (mode == 1) {
			turnCount++;
		}
		return GameUtil.appendRow(table, input);
	}

	// Removes a row and steps the turn counter back
	public final String[][] retreatStep(String[][] table, int idx, int val, int colIdx, int mode) {
		if (idx < 0 || idx + 1 > table.length)
			return table;
		if (mode == 0) {
			turnCount--;
		} else if (mode == 1) {
			turnCount--;
		}
		return GameUtil.removeRow(table, idx);
	}

}
