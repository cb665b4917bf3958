/*
 * Runs a worker loop that sends queued text requests over HTTP through GameUtil, fetches a short
 * version text, and applies the server's '|'-separated reply to a GameScene. Callers queue work
 * only by setting flags: submit and submitWithVersion raise requestPending and may raise
 * processing, and scheduleReceive raises fetchPending. On each pass, run handles at most one task,
 * in the order send, then parse, then fetch. parseResponse applies the reply in steps 0 to 4, one
 * step per pass, and keeps its progress in step, response and fields between passes. game must be
 * assigned before the worker starts, because the parser and run's error path both use it.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background worker that posts game requests to the server and applies the
 * server's reply to the game state.
 */
public final class GameSyncThread implements Runnable {
    /**
     * Holds the text decoded from at most 32 bytes read by fetchVersionFile. A failed fetch leaves
     * the previous value in place.
     */
    public String          versionInfo;
    /**
     * Body for the next POST. Each submit overwrites it, so a second submit made before the worker
     * sends the first one replaces that first body.
     */
    private String         pendingRequest;
    public GameScene       game;
    /**
     * Raised when a POST or version fetch finishes, or by run's error handler. parseResponse
     * advances step only while this flag is true.
     */
    public boolean         responseReady;
    private boolean        running;
    /**
     * Set by submitRequest and cleared by run just before sendRequest.
     */
    private boolean        requestPending;
    /**
     * Stays at -1 until a reply step is applied. parseResponse increments it before use, so the
     * first ready pass handles step 0. It returns to -1 after step 4, and submitRequest also
     * resets it.
     */
    public byte        step;
    /**
     * Selects which reply parts are applied. Step 0 accepts only values below 3, and only 0 and 2
     * go on to apply fields. Fields 1 and 2 and the click effect need 0. This class never assigns
     * it after the constructor.
     */
    public int         phase;
    /**
     * While this is true and no request is waiting, run calls parseResponse on every pass.
     */
    public boolean         processing;
    /**
     * Set by scheduleReceive and cleared by run just before fetchVersionFile.
     */
    public boolean         fetchPending;
    /**
     * Reply text with the leading status removed. It carries the text from the step-0 check to the
     * split into fields on the same pass.
     */
    public String      response;
    /**
     * The reply split on '|'. Index n holds field n. Each handled field is set to null afterwards,
     * so later steps do not see it again and its text can be collected.
     */
    public String[] fields;

    /**
     * Starts with the loop enabled, nothing queued, and both phase and step at -1. game stays null
     * until a caller assigns it.
     */
    public GameSyncThread() {
        this.running = true;
        this.responseReady = false;
        this.requestPending = false;
        this.game = null;
        this.phase = -1;
        this.processing = false;
        this.fetchPending = false;
        this.step = -1;
    }

    public final void startThread() {
        // Each call starts another thread running this object's loop, and every such thread shares
        // the same flags.
        new Thread(this).start();
    }

    public final void submit(String request) {
        // "4" is not below 3, so a plain submit sends the request but does not queue its reply for
        // parsing.
        this.submitWithVersion(request, "4");
    }

    public final void submitWithVersion(String request, String requestPhase) {
        // Phases below 3 also queue the reply for parseResponse; submit passes "4", so a plain
        // submit only sends. A phase that is not a decimal number throws NumberFormatException
        // before anything is queued. processing is raised only once submitRequest has cleared the
        // previous reply, so the worker never parses a reply left by an earlier plain submit.
        boolean parse = Integer.parseInt(requestPhase) < 3;
        this.submitRequest(request);
        if (parse) {
            this.processing = true;
        }
    }

    private void submitRequest(String request) {
        try {
            this.notify();
        } catch (Exception ignored) {
        }

        // The body is stored before requestPending is raised at the end, so when the worker sees
        // the flag the new body is already in place.
        this.pendingRequest = request;

        // Clearing the stored reply and responseReady before raising requestPending keeps a queued
        // parse from taking the previous reply as the answer to this request.
        GameUtil.setResponseText(null);
        this.responseReady = false;
        this.requestPending = true;
        // Resetting step makes the next parse start at step 0, even if an earlier parse stopped
        // partway or failed.
        this.step = -1;
    }

    public final String getResponse() {
        // Returns whatever reply GameUtil holds right now. That is null from submitRequest until
        // postRequest stores a reply.
        return GameUtil.getResponseBody();
    }

    public final void run() {
        // This class never clears running, so the loop keeps polling. When there is no work it
        // only yields, with no wait between passes.
        while(this.running) {
            try {
                if (this.requestPending) {
                    // The flag is cleared before the send rather than after it. A submit that
                    // arrives during the POST raises it again and is sent on the next pass instead
                    // of being lost.
                    this.requestPending = false;
                    this.sendRequest();
                } else if (this.processing) {
                    this.parseResponse();
                } else if (this.fetchPending) {
                    // Cleared before fetching, so scheduleReceive can queue another fetch while
                    // this one runs.
                    this.fetchPending = false;
                    this.fetchVersionFile();
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                // Any exception from sending, parsing or fetching stops the current work and lets
                // waiters continue. The stored text uses the reply format status:code:message, so
                // a caller reading getResponse sees status 1 and code -100, the code that step 0
                // maps to the busy-network lines.
                this.responseReady = true;
                this.step = -1;
                this.requestPending = false;
                this.processing = false;
                this.game.waitingNetwork = false;
                GameUtil.setResponseText("1:-100:网络连接失败!");
            }
        }

    }

    public final void scheduleReceive() {
        // Does nothing while a fetch is already queued. Otherwise it queues one and lowers
        // responseReady until fetchVersionFile finishes.
        if (!this.fetchPending) {
            try {
                this.notify();
            } catch (Exception ignored) {
            }

            this.fetchPending = true;
            this.responseReady = false;
        }

    }

    private void fetchVersionFile() {
        HttpConnection connection = null;
        DataInputStream stream = null;
        try {
            // Opened with timeout exceptions enabled. The X-Online-Host header set next names the
            // host the request is meant for, while the connection itself goes to the fixed gateway
            // address.
            connection = (HttpConnection)Connector.open("http://10.0.0.172:80/download/sony/" + "k700" + "_version.txt", Connector.READ_WRITE, true);
            connection.setRequestProperty("X-Online-Host", "203.0.113.1:88");
            stream = new DataInputStream(connection.openInputStream());
            // A single read of at most 32 bytes, so a longer file is cut short. If the read
            // returns -1 at end of stream, the String constructor throws, the catch swallows it,
            // and versionInfo keeps its previous value.
            byte[] buffer = new byte[32];
            int length = stream.read(buffer);
            this.versionInfo = new String(buffer, 0, length);
        } catch (Exception ignored) {
        }

        // Runs after both success and failure. It closes the stream before the connection, and
        // each is closed only if it was opened.
        try {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
        }

        // Raised whether or not the fetch worked. Only versionInfo tells the two cases apart.
        this.responseReady = true;
    }

    private void sendRequest() throws Exception {
        // A null or empty body sends nothing and leaves responseReady false, as submitRequest set
        // it. A parse queued for that submit then waits until game.waitingNetwork turns false.
        if (this.pendingRequest != null && !this.pendingRequest.equals("")) {
            // Sets the URL, opens the connection, adds the header, then posts, in that order. A
            // failure at any point throws to run's handler.
            GameUtil.setConnectUrl("http://10.0.0.172:80/gamedb/GameServer");
            GameUtil.connect();
            GameUtil.setRequestHeader("X-Online-Host", "203.0.113.1:88");
            this.responseReady = false;
            GameUtil.setResponseText(null);
            GameUtil.postRequest(this.pendingRequest);
            // Raised only after postRequest returns. If it throws, this line is skipped and run's
            // handler raises the flag instead.
            this.responseReady = true;
        }

    }

    // The reply is applied over several calls, one step (0..4) per call.
    private void parseResponse() {
        try {
            // If the scene has stopped waiting for the network, the parse is dropped and the reply
            // is left as it is.
            if (!this.game.waitingNetwork) {
                this.processing = false;
            } else if (this.responseReady) {
                // One step per pass. For example, the first ready pass moves step from -1 to 0,
                // which checks and splits the reply, and the fifth pass reaches 4, which finishes.
                // A submit made between passes takes priority over the remaining steps.
                this.step ++;
                if (this.step == 0) {
                    // For example, the reply "0:a|b" gives status 0 and response "a|b", and
                    // parsing continues. The reply "1:65:text" gives status 1 and error code 65,
                    // which shows the stamina dialog and ends the parse.
                    if (this.phase < 3 && GameUtil.getResponseBody() != null && GameUtil.getResponseBody().length() > 0) {
                        this.response = GameUtil.getResponseBody();
                        GameUtil.clearResponse();
                        int status = GameUtil.parseIntBefore(this.response, ":");
                        this.response = GameUtil.substringAfter(this.response, ":");
                        if (status != 0) {
                            int errorCode = GameUtil.parseIntBefore(this.response, ":");
                            GameUtil.connected = false;
                            this.responseReady = false;
                            this.game.waitingNetwork = false;
                            this.processing = false;
                            // Code 9999 raises showPopup with a fixed message, and 65 marks the
                            // player exhausted and opens a dialog. -100 only replaces popupLines
                            // without raising showPopup. Any other nonzero status just ends the
                            // parse.
                            if (errorCode == 9999) {
                                this.game.showPopup = true;
                                this.game.popupLines = new String[]{"您的帐号已延时或已", "在另一台机器登陆", "本机游戏无法继续", "请退出游戏!"};
                            } else if (errorCode == 65) {
                                this.game.exhausted = true;
                                this.game.showDialog(new String[]{"走路好辛苦...", "体力又不够了.", "按-4-补充体力!", "按-2-购买道具!"}, 2, 4);
                            } else if (errorCode == -100) {
                                this.game.popupLines = new String[]{"[抱歉]:", "因网络繁忙", "数据发送失败!"};
                            }

                            return;
                        }
                    } else {
                        // An empty reply, or a phase of 3 or more, ends the parse. Nothing changes
                        // except the connection and wait flags.
                        GameUtil.connected = false;
                        this.responseReady = false;
                        this.game.waitingNetwork = false;
                        this.processing = false;
                        return;
                    }
                }

                // Only phases 0 and 2 apply fields, and only this block reaches the step-4 reset
                // at its end.
                if (this.phase == 0 || this.phase == 2) {
                    if (this.step == 0) {
                        if (this.phase == 0) {
                            GameUtil.connected = true;
                        }

                        // Cleared at step 0. Step 1 raises it again if field 3 carries an NPC
                        // event.
                        this.game.eventActive = false;
                        this.fields = GameUtil.splitString(this.response, "|");
                        this.response = null;
                        // Field 0 is a table with rows separated by '&' and columns by ':'. Column
                        // 0 identifies a row, column 4 is compared with "0", and column 5 is a
                        // number, so each row needs at least six columns.
                        if (this.fields.length > 0 && this.fields[0].length() > 2) {
                            // previousRows keeps the previous rows, so a player not among them counts as new.
                            String[][] previousRows = this.game.effectInfo;
                            // The same table becomes both the scene's effectInfo and
                            // GameUtil.optionRows.
                            this.game.effectInfo = GameUtil.optionRows = GameUtil.splitTable(this.fields[0], "&", ":");
                            if (this.game.effectInfo != null) {
                                // The arrays are rebuilt only when the row count changes. The
                                // loops below then overwrite every entry, so no stale values
                                // remain.
                                if (this.game.effectStates == null || this.game.effectInfo.length != this.game.effectStates.length) {
                                    this.game.effectStates = new byte[this.game.effectInfo.length][];
                                }

                                if (this.game.effectIds == null || this.game.effectInfo.length != this.game.effectIds.length) {
                                    this.game.effectIds = new byte[this.game.effectInfo.length];
                                    this.game.effectTimers = new byte[this.game.effectInfo.length];
                                }

                                // A row whose column 4 is "0" gets grades for 0. Any other row
                                // gets grades for its column-5 number.
                                for(int i = 0; i < this.game.effectStates.length; ++i) {
                                    if (this.game.effectInfo[i][4].equals("0")) {
                                        this.game.effectStates[i] = this.game.splitIntoGrades(0, null);
                                    } else {
                                        this.game.effectStates[i] = this.game.splitIntoGrades(GameUtil.parseIntOrZero(this.game.effectInfo[i][5]), null);
                                    }
                                }

                                // A row whose id was not in the previous table gets column 5 minus
                                // one as its id, for example "7" gives 6, and its timer restarts
                                // at 0. A row seen before gets -1.
                                for(int i = 0; this.game.effectIds != null && i < this.game.effectIds.length; ++i) {
                                    boolean found = false;

                                    for(int j = 0; !found && previousRows != null && j < previousRows.length; ++j) {
                                        if (this.game.effectInfo[i][0].equals(previousRows[j][0])) {
                                            found = true;
                                        }
                                    }

                                    if (!found) {
                                        this.game.effectIds[i] = (byte)(GameUtil.parseIntOrZero(this.game.effectInfo[i][5]) - 1);
                                        this.game.effectTimers[i] = 0;
                                    } else {
                                        this.game.effectIds[i] = -1;
                                    }
                                }
                            }
                        }
                    }

                    // In phase 0, field 1 is stored as GameUtil.lastError. A value shorter than
                    // two characters is stored as null, and a longer one marks the connection as
                    // up.
                    if (this.step == 1 && this.fields.length > 1 && this.phase == 0) {
                        if (this.fields[1] == null || this.fields[1].length() < 2) {
                            this.fields[1] = null;
                        }

                        if (this.fields.length > 0) {
                            GameUtil.lastError = this.fields[1];
                        }

                        if (GameUtil.lastError != null && GameUtil.lastError.length() > 1) {
                            GameUtil.connected = true;
                        }
                    }

                    // Field 2 starts with a tile number before ':'. Tile 2 is the bankruptcy case,
                    // and every other tile is a monthly settlement.
                    if (this.step == 1 && this.phase == 0 && this.fields.length > 2 && this.fields[2].length() > 1) {
                        this.game.treasureCount = 0;
                        this.game.currentTile = GameUtil.parseIntBefore(this.fields[2], ":");
                        if (this.game.currentTile == 2) {
                            this.game.autoRoll = true;
                            GameUtil.connected = false;
                            this.game.showDialog(new String[]{"市场不景气呀", "生意不好做啦", "一不小心就破产了", "哎，没钱只好当个", "普通老百姓了!"}, 1, 0);
                            // Skips four '/'-separated parts. The rest is ':' values 0 to 11,
                            // loaded into a freshly reset player. At least twelve values are
                            // required, and value 9 is not read.
                            this.fields[2] = GameUtil.substringAfter(this.fields[2], "/");
                            this.fields[2] = GameUtil.substringAfter(this.fields[2], "/");
                            this.fields[2] = GameUtil.substringAfter(this.fields[2], "/");
                            this.fields[2] = GameUtil.substringAfter(this.fields[2], "/");
                            if (this.fields[2] != null) {
                                String[] values = GameUtil.splitString(this.fields[2], ":");
                                this.game.player.reset();
                                if (values != null && values.length > 11) {
                                    this.game.player.tickCount = GameUtil.parseIntOrZero(values[0]);
                                    this.game.player.baseScore = GameUtil.parseIntOrZero(values[1]);
                                    this.game.player.extraScore = GameUtil.parseIntOrZero(values[2]);
                                    this.game.player.rounds = GameUtil.parseIntOrZero(values[3]);
                                    this.game.player.budget = GameUtil.parseIntOrZero(values[4]);
                                    this.game.player.spent = GameUtil.parseIntOrZero(values[5]);
                                    this.game.player.remaining = GameUtil.parseIntOrZero(values[6]);
                                    this.game.player.timeLimit = GameUtil.parseIntOrZero(values[7]);
                                    this.game.player.maxCapacity = GameUtil.parseIntOrZero(values[8]);
                                    // Keeps the current minimum capacity from going above the new
                                    // maximum.
                                    if (this.game.player.minCapacity > this.game.player.maxCapacity) {
                                        this.game.player.minCapacity = this.game.player.maxCapacity;
                                    }

                                    this.game.player.stepCount = GameUtil.parseIntOrZero(values[10]);
                                    this.game.player.streak = GameUtil.parseIntOrZero(values[11]);
                                }
                            }
                        } else {
                            // Only the first '/' part is split. Value 0 is the tile number already
                            // read, and values 1 to 12 are used, so a part with fewer than 13
                            // values throws and the handler below ends the parse.
                            byte tile = (byte)this.game.currentTile;
                            String[] values = GameUtil.splitString(GameUtil.substringBefore(this.fields[2], "/"), ":");
                            this.game.player.remaining = GameUtil.parseIntOrNeg(values[1]);
                            int loss = GameUtil.parseIntOrNeg(values[2]);
                            this.game.player.gainTotal = GameUtil.parseIntOrNeg(values[3]);
                            this.game.player.lastTime = GameUtil.parseIntOrNeg(values[4]);
                            this.game.player.bonusScore = GameUtil.parseIntOrNeg(values[5]);
                            GameUtil.parseIntOrNeg(values[6]);
                            this.game.rewardMoney = GameUtil.parseIntOrNeg(values[7]);
                            this.game.rewardPoints = GameUtil.parseIntOrNeg(values[8]);
                            this.game.player.totalCost = GameUtil.parseIntOrNeg(values[9]);
                            this.game.player.turnCount = GameUtil.parseIntOrNeg(values[10]);
                            this.game.player.money = GameUtil.parseIntOrNeg(values[11]);
                            // "1" marks the player unemployed without a message. "0" clears the
                            // flag and shows a dialog, but only if the player was unemployed
                            // before.
                            if (values[12].length() > 0 && values[12].equals("1") && !GameUtil.unemployed) {
                                GameUtil.unemployed = true;
                            } else if (values[12].length() > 0 && values[12].equals("0") && GameUtil.unemployed) {
                                GameUtil.unemployed = false;
                                this.game.showDialog(new String[]{"恭喜恭喜(~_~)", "终于摆脱失业困境", "再次上岗", "要好好干哟!"}, 1, 0);
                            }

                            // The dialog shows the raw value strings. For example, with loss 300
                            // the first amount line shows values[2] as a loss, and with loss 0 it
                            // shows values[1] as a gain.
                            this.game.showDialog(new String[]{"您已收到本月结算!", loss > 0 ? "月结亏损金额:" + values[2] : "月结赚取金额:" + values[1], "当前现金:" + values[7], "当前存款:" + values[8], "存款利息:" + values[4], "物业房产还款:" + values[6], "上交税金:" + values[5], "总贷款:" + values[9]}, 1, 8);
                            this.fields[2] = GameUtil.substringAfter(this.fields[2], "/");
                            // Bank handling for tile 1. A non-positive cash reward leads to either
                            // a deduction notice or the forced-sale details, and a positive reward
                            // gives only a low-funds warning.
                            if (tile == 1) {
                                if (this.game.rewardMoney <= 0L) {
                                    if (this.game.player.totalCost > 0L) {
                                        this.game.showDialog(new String[]{"钱庄提示:月结为负且现金", "不足,钱庄自动从您的", "存款中扣除所久金额!"}, 1, 0);
                                    } else if (this.fields[2] != null && this.fields[2].length() > 2) {
                                        // After one more "/", the rest splits into up to three "/"
                                        // parts. Part 0 is a table of houses and part 1 a table of
                                        // properties. Part 2 is "1" when stocks were sold, which
                                        // clears stockTable.
                                        this.fields[2] = GameUtil.substringAfter(this.fields[2], "/");
                                        String[] sales = GameUtil.splitString(this.fields[2], "/");
                                        this.fields[2] = null;
                                        // Each sold-house row is "key:value:amount". The loop
                                        // stops at the first row with fewer than three columns. A
                                        // match is removed from houseTable through retreatStep and
                                        // reported with its amount.
                                        if (sales != null && sales[0] != null && sales[0].length() > 2) {
                                            this.game.showDialog(new String[]{"[钱庄提示]:", "因资金不足钱庄自动", "变卖您的部分房产", "以偿还所久金额!"}, 1, 0);
                                            String[][] rows = GameUtil.splitTable(sales[0], "&", ":");

                                            for(int i = 0; rows != null && i < rows.length && rows[i].length > 2; ++i) {
                                                int index;
                                                if ((index = this.findMatchingRow(this.game.player.houseTable, rows[i][0], rows[i][1])) >= 0) {
                                                    this.game.showDialog(new String[]{"[钱庄提示]:", this.game.player.houseTable[index][0] + this.game.player.houseTable[index][1], "房产[" + this.game.player.houseTable[index][3] + "]", "被抵押折现:" + rows[i][2]}, 1, 0);
                                                    this.game.player.houseTable = this.game.player.retreatStep(this.game.player.houseTable, index, 0, 0, 0);
                                                }
                                            }

                                            System.gc();
                                        }

                                        // Same as the house case, but for companyTable.
                                        // retreatStep receives 1 as its last argument here instead
                                        // of 0.
                                        if (sales.length > 1 && sales[1] != null && sales[1].length() > 2) {
                                            this.game.showDialog(new String[]{"[钱庄提示]:", "因资金不足钱庄自动", "变卖您的部分物业", "以偿还所久金额!"}, 1, 0);
                                            String[][] rows = GameUtil.splitTable(sales[1], "&", ":");

                                            for(int i = 0; rows != null && i < rows.length && rows[i].length > 2; ++i) {
                                                int index;
                                                if ((index = this.findMatchingRow(this.game.player.companyTable, rows[i][0], rows[i][1])) >= 0) {
                                                    this.game.showDialog(new String[]{"[钱庄提示]:", this.game.player.companyTable[index][0] + this.game.player.companyTable[index][1], "物业[" + this.game.player.companyTable[index][3] + "]", "被抵押折现:" + rows[i][2]}, 1, 0);
                                                    this.game.player.companyTable = this.game.player.retreatStep(this.game.player.companyTable, index, 0, 0, 1);
                                                }
                                            }

                                            System.gc();
                                        }

                                        if (sales.length > 2 && sales[2] != null && sales[2].equals("1")) {
                                            this.game.player.stockTable = null;
                                            this.game.showDialog(new String[]{"[钱庄提示]:", "因资金不足钱庄自动", "抛售您的部分股票", "以偿还所久金额!"}, 1, 0);
                                            System.gc();
                                        }
                                    }
                                } else {
                                    this.game.showDialog(new String[]{"[钱庄提示]:", "流动资金不多滨临破产", "请妥善经营", "尽快解决资金危机!"}, 1, 0);
                                }
                            }

                            // The bank greeting opens for every settlement unless
                            // GameUtil.tileType is 3.
                            if (GameUtil.tileType != 3) {
                                this.game.showDialog(new String[]{"[盛世钱庄]:", "欢迎来到这里处理", "提款，存款贷款等业务"}, 3, 5);
                            }

                            // A remaining value of zero falls back to the negated loss. For
                            // example, a loss of 500 gives -500.
                            if (this.game.player.remaining == 0L) {
                                this.game.player.remaining = -loss;
                            }
                        }

                        this.fields[2] = null;
                    }

                    // Field 3 is "type:style:rest". For example, "2:1:300" gives type 2, style 1
                    // and rollCount 300. rollCount is not overwritten while it is 6.
                    if (this.step == 1 && this.fields.length > 3 && this.fields[3].length() > 1) {
                        System.out.println("NPC event happened! " + this.fields[3]);
                        this.game.bubbleType = (byte)GameUtil.parseIntBefore(this.fields[3], ":");
                        this.fields[3] = GameUtil.substringAfter(this.fields[3], ":");
                        this.game.bubbleStyle = (byte)GameUtil.parseIntBefore(this.fields[3], ":");
                        this.fields[3] = GameUtil.substringAfter(this.fields[3], ":");
                        if (this.game.rollCount != 6) {
                            this.game.rollCount = GameUtil.parseIntOrNeg(this.fields[3]);
                        }

                        this.game.bubbleType = this.game.bubbleType;
                        this.game.bubbleIndex = this.game.emoteIndex = -1;
                        // The emote icons are loaded once, from the first type name. The bubble
                        // images are reloaded for every event, using the event type as the index
                        // into npcTypeNames.
                        if (this.game.emoteIcons == null) {
                            this.game.emoteIcons = GameUtil.loadImages(this.game.npcTypeNames[0]);
                        }

                        this.game.emoteBubbles = GameUtil.loadImages(this.game.npcTypeNames[this.game.bubbleType]);
                        System.gc();
                        this.game.frameTimer = 0;
                        this.game.eventActive = true;
                        // The bubble is placed at the current path node plus the map and sprite
                        // offsets. Type 2 instead sits 5 pixels from the right edge and 30 pixels
                        // higher.
                        this.game.bubbleX = this.game.pathPoints[this.game.currentNode][1] + this.game.mapOffsetX + this.game.spriteOffsetX;
                        this.game.bubbleY = this.game.pathPoints[this.game.currentNode][2] + this.game.mapOffsetY + 12;
                        if (this.game.bubbleType == 2) {
                            this.game.bubbleX = this.game.screenWidth - 5;
                            this.game.bubbleY -= 30;
                        }

                        // Types 1, 2, 3 and 5 show an outcome dialog now and then leave eventLines
                        // holding the NPC's own lines. Type 4 only fills eventLines or shows the
                        // full-bar dialog, and type 6 wraps the field text.
                        if (this.game.bubbleType == 1) {
                            this.game.eventLines = new String[3];
                            this.game.eventLines[0] = "哎呀,您不小心被";
                            this.game.eventLines[1] = "芙蓉姑姑吓了一跳";
                            this.game.eventLines[2] = "体力值衰减:" + this.game.rollCount;
                            // The rolled amount is taken off the player's current capacity. For
                            // example, a roll of 3 lowers it by 3.
                            this.game.player.minCapacity -= this.game.rollCount;
                            this.game.showDialog(this.game.eventLines, 1, 10);
                            this.game.eventLines = null;
                            this.game.eventLines = new String[4];
                            this.game.eventLines[0] = "[芙蓉姑姑]:";
                            this.game.eventLines[1] = "我妖媚性感的身材";
                            this.game.eventLines[2] = "和冰清玉洁的气质";
                            this.game.eventLines[3] = "注定了我出名是必然的";
                        } else if (this.game.bubbleType == 2) {
                            this.game.eventLines = new String[3];
                            if (this.game.bubbleStyle == 1 && this.game.rollCount != 0) {
                                this.game.eventLines[0] = "世道乱了好人难做";
                                this.game.eventLines[1] = "又被飞马党抢劫";
                                this.game.eventLines[2] = "损失现金:" + this.game.rollCount + ".";
                            } else if (this.game.bubbleStyle == 2) {
                                this.game.eventLines[0] = "世道乱了好人难做";
                                this.game.eventLines[1] = "又被飞马党抢劫";
                                this.game.eventLines[2] = "丢失道具:";
                                int index;
                                // Style 2 removes one unit of the item whose column-0 id equals
                                // the rest of field 3. If no row matches, the line only names the
                                // loss.
                                if ((index = this.indexOfInColumn(this.game.player.itemTable, 0, this.fields[3])) >= 0) {
                                    this.game.eventLines[2] = this.game.eventLines[2] + this.game.player.itemTable[index][1];
                                    this.game.player.itemTable = this.game.player.subtractFromRow(this.game.player.itemTable, index, 1, 3, 0);
                                }
                            } else if (this.game.bubbleStyle == 3) {
                                this.game.eventLines[0] = "叫你偷叫你抢...";
                                this.game.eventLines[1] = "碰上我算你到霉";
                                this.game.eventLines[2] = "打到飞马党得现金" + this.game.rollCount + ".";
                            } else if (this.game.bubbleStyle == 4) {
                                this.game.eventLines[0] = "终于被我抓住了";
                                this.game.eventLines[1] = "哈哈,打到飞马党";
                                this.game.eventLines[2] = "获得道具:";
                                String[] prop = GameUtil.splitString(this.fields[3], ":");
                                System.out.println("get a prop");
                                if (prop.length > 1) {
                                    this.game.eventLines[2] = this.game.eventLines[2] + prop[1] + ".";
                                    // pending at or above itemCapacity means the item bar is full. The
                                    // item is then named but not added, and the full-bar notice
                                    // follows the dialog.
                                    if (this.game.player.pending < this.game.player.itemCapacity) {
                                        this.game.player.itemTable = this.game.player.addToRow(this.game.player.itemTable, prop, 1, 3, 0);
                                    }
                                }
                            }

                            this.game.showDialog(this.game.eventLines, 1, 10);
                            if (this.game.player.pending >= this.game.player.itemCapacity) {
                                this.game.showDialog(new String[]{"[抱歉]:", "道具栏已满无法接收"}, 1, 0);
                            }

                            this.game.eventLines = new String[4];
                            this.game.eventLines[0] = "[飞马党]:";
                            this.game.eventLines[1] = "安全生产第一";
                            this.game.eventLines[2] = "保证提前超额完";
                            this.game.eventLines[3] = "成本季度指标";
                        } else if (this.game.bubbleType == 3) {
                            this.game.eventLines = new String[3];
                            this.game.eventLines[0] = "为奖励您出色的";
                            this.game.eventLines[1] = "工作您的固定收入";
                            this.game.eventLines[2] = "本级内调整为:" + this.game.rollCount + ".";
                            this.game.showDialog(this.game.eventLines, 1, 10);
                            this.game.eventLines = new String[4];
                            this.game.eventLines[0] = "[白骨精]:";
                            this.game.eventLines[1] = "要继续加油哦！";
                            this.game.eventLines[2] = "努力认真的人";
                            this.game.eventLines[3] = "很可爱的呢";
                        } else if (this.game.bubbleType == 4) {
                            this.game.eventLines = new String[2];
                            // Styles 1 and 2 give an item described as "id:name:...". If the item
                            // bar is full, the item is named in a dialog but not added. Higher
                            // styles give or take the rolled cash amount, chosen by its sign.
                            if (this.game.bubbleStyle <= 2) {
                                String[] prop = GameUtil.splitString(this.fields[3], ":");
                                if (this.game.player.pending >= this.game.player.itemCapacity) {
                                    this.game.showDialog(new String[]{"拉灯送来道具" + prop[1], "道具栏已满无法接收"}, 1, 11);
                                } else {
                                    this.game.eventLines[0] = "运气不错,收到拉灯的";
                                    this.game.eventLines[1] = "道具:";
                                    if (prop.length > 1) {
                                        this.game.eventLines[1] = this.game.eventLines[1] + prop[1] + ".";
                                    }

                                    this.game.player.itemTable = this.game.player.addToRow(this.game.player.itemTable, prop, 1, 3, 0);
                                }
                            } else if (this.game.rollCount > 0) {
                                this.game.eventLines[0] = "拉灯大师真是大善人";
                                this.game.eventLines[1] = "无故送我" + this.game.rollCount + "现金.";
                            } else {
                                this.game.eventLines[0] = "拉灯大师怎么拉";
                                this.game.eventLines[1] = "无故拿我" + this.game.rollCount + "现金.";
                            }
                        } else if (this.game.bubbleType == 5) {
                            // consumeRetry runs before penaltyScore is shown, so the dialog
                            // reports the value after that call.
                            this.game.player.consumeRetry();
                            this.game.eventLines = new String[4];
                            this.game.eventLines[0] = "观音姐姐给您送";
                            this.game.eventLines[1] = "来了一个小孩子";
                            this.game.eventLines[2] = "请您好好爱护。";
                            this.game.eventLines[3] = "每月小孩支出" + this.game.player.penaltyScore;
                            this.game.showDialog(this.game.eventLines, 1, 10);
                            this.game.eventLines = new String[3];
                            this.game.eventLines[0] = "[送子观音]:";
                            this.game.eventLines[1] = "观音姐姐忠告市民";
                            this.game.eventLines[2] = "请注意计划生育";
                        } else if (this.game.bubbleType == 6) {
                            // The text is wrapped to a width of 150, and '#' marks a forced line
                            // break.
                            this.game.eventLines = GameUtil.wrapText("金牌线人:#信我者昌," + this.fields[3], 150, this.game.graphics, "#");
                        }

                        this.fields[3] = null;
                        System.gc();
                    }

                    // Field 4 begins with an event mode. In mode 1, a cash amount is followed by
                    // an optional item "id:name:?:count". Other modes parse the whole rest as the
                    // amount. For example, "3:-200" gives mode 3 and -200, which selects the loss
                    // lines.
                    if (this.step == 2 && this.fields.length > 4 && this.fields[4] != null && this.fields[4].length() > 1) {
                        this.game.popupActive = true;
                        this.game.eventMode = (byte)GameUtil.parseIntBefore(this.fields[4], ":");
                        this.fields[4] = GameUtil.substringAfter(this.fields[4], ":");
                        this.game.maxRolls = 0;
                        if (this.game.eventMode == 1) {
                            this.game.maxRolls = GameUtil.parseIntOrNeg(GameUtil.substringBefore(this.fields[4], ":"));
                            this.fields[4] = GameUtil.substringAfter(this.fields[4], ":");
                            if (this.game.maxRolls != 0) {
                                this.game.menuLines = new String[3];
                                if (this.game.maxRolls > 0) {
                                    this.game.menuLines[0] = "神偷又得得手了";
                                    this.game.menuLines[1] = "偷偷数数到手的";
                                } else {
                                    this.game.menuLines[0] = "神偷也有失手时";
                                    this.game.menuLines[1] = "因偷窃被抓损失";
                                }

                                this.game.menuLines[2] = "现金:" + this.game.maxRolls;
                            }

                            if (this.fields[4] != null && this.fields[4].length() > 0) {
                                String[] prop = GameUtil.splitString(this.fields[4], ":");
                                if (prop.length > 1) {
                                    // The item must have at least four parts, because part 3 is
                                    // both the count shown and the count added.
                                    this.game.showDialog(new String[]{"这次下手运气不错", "居然得到一个道具:", prop[3] + "个" + prop[1]}, 1, 0);
                                    if (this.game.player.pending >= this.game.player.itemCapacity) {
                                        this.game.showDialog(new String[]{"[抱歉]:", "道具栏已满无法接收"}, 1, 12);
                                    } else {
                                        this.game.player.itemTable = this.game.player.addToRow(this.game.player.itemTable, prop, GameUtil.parseIntOrZero(prop[3]), 3, 0);
                                    }
                                }
                            }
                        } else {
                            this.game.maxRolls = GameUtil.parseIntOrNeg(this.fields[4]);
                        }

                        if (this.game.eventMode == 2 && this.game.maxRolls != 0) {
                            this.game.menuLines = new String[3];
                            this.game.menuLines[0] = "您绝世的身手，";
                            this.game.menuLines[1] = "抓获了神偷，";
                            this.game.menuLines[2] = "获得现金:" + this.game.maxRolls;
                        } else if (this.game.eventMode == 3 && this.game.maxRolls != 0) {
                            if (this.game.maxRolls >= 0) {
                                this.game.menuLines = new String[2];
                                this.game.menuLines[0] = "对外发放高利贷";
                                this.game.menuLines[1] = "获得现金:" + this.game.maxRolls;
                            } else if (this.game.maxRolls < 0) {
                                this.game.menuLines = new String[3];
                                this.game.menuLines[0] = "对外发放高利贷";
                                this.game.menuLines[1] = "因官府打击金融犯罪";
                                this.game.menuLines[2] = "抓获损失现金:" + this.game.maxRolls;
                            }
                        } else if (this.game.eventMode == 4 && this.game.maxRolls != 0) {
                            this.game.menuLines = new String[3];
                            this.game.menuLines[0] = "您的作品字画被";
                            this.game.menuLines[1] = "前朝官员看中收购";
                            this.game.menuLines[2] = "得到现金:" + this.game.maxRolls;
                        }
                    }

                    // Field 5 is "index&public</>private". The old hoverIndex moves to
                    // selectedIndex. Each list is appended from the current read position with
                    // concatRows, and then that position resets to 0.
                    if (this.step == 2 && this.fields.length > 5 && this.fields[5].length() >= 5) {
                        GameUtil.selectedIndex = GameUtil.hoverIndex;
                        GameUtil.hoverIndex = GameUtil.parseIntBefore(this.fields[5], "&");
                        this.fields[5] = GameUtil.substringAfter(this.fields[5], "&");
                        String[] lists = null;
                        if (this.fields[5] != null && this.fields[5].length() > 3) {
                            lists = GameUtil.splitString(this.fields[5], "</>");
                        }

                        this.fields[5] = null;
                        if (lists != null && lists.length > 0 && lists[0].length() > 2) {
                            System.out.println("pub lt:");
                            this.game.storyLines = GameUtil.concatRows(this.game.storyLines, GameUtil.splitTable(lists[0], "&", ":"), this.game.storyIndex);
                            this.game.storyIndex = 0;
                        }

                        if (lists != null && lists.length > 1 && lists[1] != null && lists[1].length() > 2) {
                            System.out.println("pri lt:");
                            this.game.altStoryLines = GameUtil.concatRows(this.game.altStoryLines, GameUtil.splitTable(lists[1], "&", ":"), this.game.altStoryIndex);
                            this.game.altStoryIndex = 0;
                        }

                        System.gc();
                    }

                    if (this.step == 2 && this.fields.length > 6 && this.fields[6].length() > 0) {
                        String[] news = GameUtil.splitString(this.fields[6], "&");
                        this.fields[6] = null;
                        if (news != null) {
                            // Example: with 3 texts kept and 2 new ones, the total of 5 is over
                            // the limit. The list is rebuilt starting at offset 3-4+2=1, and
                            // tickerIndex drops by 1 but never below 0. Four or more new texts, or
                            // no old list, simply replace the list.
                            short count = 0;
                            if (this.game.tickerTexts != null) {
                                count = (short)this.game.tickerTexts.length;
                            }

                            // At most four ticker texts are kept
                            short total = (short)(count + (byte)news.length);
                            if (total <= 4) {
                                this.game.tickerTexts = GameUtil.concatStrings(this.game.tickerTexts, news, 0);
                            } else if (this.game.tickerTexts != null) {
                                if (news.length < 4) {
                                    this.game.tickerTexts = GameUtil.concatStrings(this.game.tickerTexts, news, this.game.tickerTexts.length - 4 + news.length);
                                    this.game.tickerIndex -= count - 4 + news.length;
                                    if (this.game.tickerIndex < 0) {
                                        this.game.tickerIndex = 0;
                                    }
                                } else {
                                    this.game.tickerTexts = news;
                                    this.game.tickerIndex = 0;
                                }
                            } else {
                                this.game.tickerTexts = news;
                                this.game.tickerIndex = 0;
                            }

                            // Text widths are recomputed on every change, so drawing always uses
                            // the current list.
                            this.game.prepareTextWidths(this.game.tickerTexts, this.game.graphics);
                            System.gc();
                        }
                    }

                    // Field 7 lists cash amounts separated by '&'. Each amount gets its own theft
                    // dialog, and field 9 below does the same for cash recovered from thieves.
                    if (this.step == 3 && this.fields.length > 7 && this.fields[7].length() > 0) {
                        this.game.pendingLines = GameUtil.splitString(this.fields[7], "&");
                        this.fields[7] = null;

                        for(int i = 0; this.game.pendingLines != null && i < this.game.pendingLines.length; ++i) {
                            this.game.showDialog(new String[]{"被小偷光顾失去现金:", this.game.pendingLines[i] + "元."}, 1, 0);
                            this.game.pendingLines[i] = null;
                        }

                        this.game.pendingLines = null;
                        System.gc();
                    }

                    if (this.step == 3 && this.fields.length > 8 && this.fields[8].length() > 2) {
                        // Field 8 rows are "id:name". An item loses one unit in itemTable
                        // when its id is found in column 0.
                        String[][] stolen = GameUtil.splitTable(this.fields[8], "&", ":");
                        this.fields[8] = null;

                        for(int i = 0; stolen != null && i < stolen.length; ++i) {
                            this.game.showDialog(new String[]{"被小偷光顾失去道具:", stolen[i][1] + "."}, 1, 0);
                            int index;
                            if ((index = this.indexOfInColumn(this.game.player.itemTable, 0, stolen[i][0])) >= 0) {
                                this.game.player.itemTable = this.game.player.subtractFromRow(this.game.player.itemTable, index, 1, 3, 0);
                            }

                            stolen[i] = null;
                        }

                        System.gc();
                    }

                    if (this.step == 3 && this.fields.length > 9 && this.fields[9].length() > 0) {
                        this.game.pendingLines = GameUtil.splitString(this.fields[9], "&");
                        this.fields[9] = null;

                        for(int i = 0; this.game.pendingLines != null && i < this.game.pendingLines.length; ++i) {
                            this.game.showDialog(new String[]{"抓住小偷得到现金:", this.game.pendingLines[i] + "元."}, 1, 0);
                            this.game.pendingLines[i] = null;
                        }

                        this.game.pendingLines = null;
                        System.gc();
                    }

                    // Field 10 rows are ':' tables with the other player's name in column 1. There
                    // is one confirm dialog per row, and rewardIndex restarts at the first
                    // request.
                    if (this.step == 4 && this.fields.length > 10 && this.fields[10].length() > 2) {
                        this.game.rewardList = GameUtil.splitTable(this.fields[10], "&", ":");
                        this.fields[10] = null;

                        for(int i = 0; i < this.game.rewardList.length; ++i) {
                            this.game.showDialog(new String[]{"玩家 " + this.game.rewardList[i][1], "想加您为好友.", "[确定]同意,", "[返回]拒绝."}, 3, 9);
                        }

                        this.game.rewardIndex = 0;
                    }

                    // Field 11 holds '&'-separated messages. Each one is wrapped to width 150 and
                    // shown as its own dialog.
                    if (this.step == 4 && this.fields.length > 11 && this.fields[11].length() > 1) {
                        this.game.pendingLines = GameUtil.splitString(this.fields[11], "&");
                        this.fields[11] = null;

                        for(int i = 0; i < this.game.pendingLines.length; ++i) {
                            this.game.showDialog(GameUtil.wrapText(this.game.pendingLines[i], 150, this.game.graphics, "#"), 1, 0);
                        }

                        this.game.pendingLines = null;
                        System.gc();
                    }

                    // Field 12 is a level report, applied only when its flag is "1" and the level
                    // differs. For example, an old level of 5 and a reported 4 give the downgrade
                    // text. The stored budget, spending, capacity and level values follow.
                    if (this.step == 4 && this.fields.length > 12 && this.fields[12].length() > 0) {
                        String[] report = GameUtil.splitString(this.fields[12], ":");
                        this.fields[12] = null;
                        if (report[0].equals("1") && GameUtil.parseIntOrNeg(report[1]) != this.game.player.bonus) {
                            this.game.showDialog(new String[]{"[温馨提示]：", GameUtil.parseIntOrNeg(report[1]) < this.game.player.bonus ? "您已降级到" + report[1] + "级." : "您已升级到" + report[1] + "级.", "当前总收入:" + report[2], "非工资收入:" + report[3], "当前总支出:" + report[4], "当前现金流:" + report[5]}, 1, 0);
                            this.game.showDialog(new String[]{"体力上限/耐力上限:" + report[6] + "/" + report[7], "固定收入:" + report[8], "税金:" + report[9], "房租:" + report[10], "交通费:" + report[13], "小孩支出:" + report[12], "其他支出:" + report[11]}, 1, 0);
                            this.game.player.budget = GameUtil.parseLongOrNeg(report[2]);
                            GameUtil.parseLongOrNeg(report[3]);
                            this.game.player.spent = GameUtil.parseLongOrNeg(report[4]);
                            this.game.player.remaining = GameUtil.parseLongOrNeg(report[5]);
                            this.game.player.maxCapacity = GameUtil.parseIntOrNeg(report[6]);
                            this.game.player.timeLimit = GameUtil.parseIntOrNeg(report[7]);
                            this.game.player.bonus = GameUtil.parseIntOrNeg(report[1]);
                            if (this.game.player.vipFlag != 0) {
                                // Grades are kept only while vipFlag is nonzero. Otherwise they
                                // are dropped.
                                this.game.grades = this.game.splitIntoGrades(this.game.player.bonus, this.game.grades);
                            } else {
                                this.game.grades = null;
                            }

                            // These calls come after the new level, capacity and time limit are
                            // stored, so they see the updated values.
                            this.game.player.initMaxEnergy();
                            this.game.player.initItemCapacity();
                            // Optional part 14 lists item ids separated by '&'. Each id is looked
                            // up in column 0 and passed to subtractFromRow.
                            if (report.length > 14 && report[14] != null && report[14].length() > 0) {
                                String[] removed = GameUtil.splitString(report[14], "&");

                                for(int i = 0; removed != null && i < removed.length; ++i) {
                                    this.game.player.itemTable = this.game.player.subtractFromRow(this.game.player.itemTable, this.indexOfInColumn(this.game.player.itemTable, 0, removed[i]), 3, 1, 0);
                                }
                            }

                            this.game.player.refreshTimeLimit();
                            System.gc();
                        }
                    }

                    // Field 13 needs at least eight ':' values. They are the current capacity,
                    // cooldown, reserve, stock, vehicle flag, click effect, turn count and pending
                    // count. Reserve and stock are copied into credit and coins only while
                    // GameUtil.connected is false.
                    if (this.step == 4 && this.fields.length > 13 && this.fields[13].length() > 0) {
                        String[] values = GameUtil.splitString(this.fields[13], ":");
                        this.game.player.minCapacity = GameUtil.parseIntOrNeg(values[0]);
                        this.game.player.setCooldown(GameUtil.parseIntOrNeg(values[1]));
                        this.game.player.reserve = GameUtil.parseLongOrNeg(values[2]);
                        this.game.player.stock = GameUtil.parseLongOrNeg(values[3]);
                        if (!GameUtil.connected) {
                            this.game.player.credit = this.game.player.reserve;
                            this.game.player.coins = this.game.player.stock;
                        }

                        if (values.length > 4 && values[4].equals("0") && GameUtil.loggedIn) {
                            GameUtil.loggedIn = false;
                            this.game.showDialog(new String[]{"您的马车已经到达", "期限，因车辆所增", "加的耐力将消失!"}, 1, 0);
                        }

                        this.game.clickTimer = 0;
                        this.game.clickEffect = -1;
                        // Only phase 0 sets a click effect. For example, "3" gives effect 2, and
                        // "0" leaves it at -1.
                        if (this.phase == 0 && values.length > 5 && !values[5].equals("0")) {
                            this.game.clickEffect = (byte)(GameUtil.parseIntOrZero(values[5]) - 1);
                        }

                        this.game.player.turnCount = GameUtil.parseIntOrZero(values[6]);
                        this.game.player.pending = GameUtil.parseIntOrZero(values[7]);
                    }

                    if (this.step == 4 && this.fields.length > 14 && this.fields[14].length() > 0) {
                        String[][] props = GameUtil.splitTable(this.fields[14], "&", ":");

                        // Each row's column 3 is the quantity added for that item.
                        for(int i = 0; props != null && i < props.length; ++i) {
                            this.game.player.itemTable = this.game.player.addToRow(this.game.player.itemTable, props[i], GameUtil.parseIntOrZero(props[i][3]), 3, 0);
                        }
                    }

                    // Step 4 always ends the parse and clears every flag, whether or not the last
                    // fields were present.
                    if (this.step == 4) {
                        this.responseReady = false;
                        this.game.waitingNetwork = false;
                        this.processing = false;
                        this.step = -1;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during a step ends the parse. responseReady and step are left as they
            // were until the next submitRequest resets them.
            GameUtil.connected = false;
            this.game.waitingNetwork = false;
            this.processing = false;
            System.out.println("logicReceive err:" + e + ",steps=" + this.step);
        }

    }

    /**
     * Returns the first row with at least six columns whose column 2 equals key and column 5
     * equals value. Shorter rows are skipped, and a null table or no match gives -1.
     */
    private int findMatchingRow(String[][] table, String key, String value) {
        if (table == null) {
            return -1;
        } else {
            for(int i = 0; i < table.length; ++i) {
                if (table[i].length > 5 && table[i][2].equals(key) && table[i][5].equals(value)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Returns the first row whose given column equals value, or -1 for a null table or no match. A
     * row with too few columns throws.
     */
    private int indexOfInColumn(String[][] table, int column, String value) {
        if (table == null) {
            return -1;
        } else {
            for(int i = 0; i < table.length; ++i) {
                if (table[i][column].equals(value)) {
                    return i;
                }
            }

            return -1;
        }
    }
}
