/*
 * Shows a seven-tab player information screen: basic figures, items, houses, enterprises, stocks,
 * promotion requirements and the current task. Each update call first runs loadData, which submits
 * one request through the shared sync thread, polls for the reply, and then parses its
 * colon-separated fields into infoLabels, asset and the promotion rows. After that, update handles
 * keys: back, tab changes, per-tab scrolling and popups. paint draws the frame and tab strip, the
 * current tab's table, and any popup on top. The state, scroll offsets and popup fields shared by
 * update and paint decide what is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerInfo
{
  public GameManager input;
  public GameSyncThread conn;
  public GameState data;
  /**
   * Graphics from the most recent paint call; loadData passes it to wrapText when it builds the
   * task lines.
   */
  public Graphics g;
  private int width;
  private int height;
  /**
   * Status code of the last reply, read as the integer before the first ":". It stays -1 until a
   * reply arrives, and loadData treats any value other than 0 as a failed load.
   */
  private int replyCode = -1;

  /**
   * True from the moment a request is submitted until its reply is read or loadData's 20 second
   * timeout clears it; while it is true, requestInfo only polls the connection.
   */
  private boolean requesting = false;
  /**
   * Set once a reply has been handled, whether it succeeded or failed; the back key clears it, so
   * reopening the screen requests fresh data.
   */
  private boolean initialized = false;
  /**
   * Slot 0 holds the house total and slot 1 the enterprise total printed above tabs 2 and 3. Slot
   * 2 comes from reply field 14. Slot 3 is the sum of the first three plus credit and accrued.
   */
  private long[] asset = null;
  /**
   * Scroll position on tab 0, counted in rows of infoRows; it moves in steps of five and is
   * clamped to 0..23.
   */
  private int infoOffset = 0;
  /**
   * Holds 24 values parallel to infoLabelNames. It is null until a reply is parsed, which is what
   * makes tab 0 show the connecting box.
   */
  private String[] infoLabels;
  private String[][] infoRows;
  private int detailOffset = 0;
  /**
   * Values parallel to promoteLabels for tab 5; paint also passes it to drawWaiting, so a null
   * value shows the connecting box there.
   */
  private String[] detailLine = null;
  private String[][] detailRows;
  /**
   * Column order used for item rows. drawTable reads entries 0..1 and the popup reads all seven
   * against itemLabels.
   */
  private int[] itemColumns = { 1, 3, 8, 4, 2, 9, 10 };
  /**
   * Selected row of itemTable; roleOffset, roleOffset2 and stockOffset do the same for the house,
   * company and stock tables.
   */
  private int itemOffset = 0;
  /**
   * Stock rows show columns 1 and 2.
   */
  private int[] stockColumns = { 1, 2 };
  private int roleOffset = 0;
  /**
   * Column map for house and company rows. Slot 0 keeps the default 0, and the constructor sets
   * slots 1..6 to 1, 3, 8, 4, 6 and 7, lined up with the seven remoteLabels for the popup.
   */
  private int[] districtItem = new int[7];
  private int roleOffset2 = 0;
  private int stockOffset = 0;
  /**
   * While this is true, update only watches for the keys that close the popup.
   */
  private boolean showDetail = false;
  /**
   * showPopup sets only one of popupText and popup at a time, and paint checks popup first.
   */
  private String popupText = null;
  private String[][] popup = null;
  /**
   * Current tab, 0..6, used as an index into roleButtonLabels and the tab outline. It starts on
   * the item tab and returns to it after back.
   */
  private int state = 1;
  private String[] taskLines = null;
  private int firstButton = 0;
  /**
   * A single image loaded on the first paint; its height sets the row pitch of every table, and it
   * is drawn as the selection bar.
   */
  private Image[] roleLines = null;
  private final String[] roleLineResources = {
    "hd3" };

  private Image[] roleButtons = null;
  private final String[] roleButtonResources = {
    "017a", "017b", "017d", "017e", "017c", "017f", "017g" };

  private String[] roleButtonLabels = { "基本信息", "道具信息", "房产信息", "企业信息", "股票信息", "升级条件", "当前任务" };

  /**
   * Index order matches infoLabels as loadData fills it: for example, 11 is fixed income, 16 debt
   * and 20 the house and enterprise costs.
   */
  private String[] infoLabelNames = { 
    "职业", "体力状况", "耐力状况", "财商", 
    "技能点", "排名", "现金金卡", "现金", 
    "存款金卡", "存款", "现金流", "固定收入",
    "税金", "存款利息", "房产收入", "企业收入", 
    "负债", "贷款利息", "小孩个数", "小孩支出", 
    "房企支出", "房租", "交通费", "其他支出" };

  private String[] itemLabels = { 
    "名称", "数量", "说明", "效果值", 
    "价格", "区段", "街道" };

  private String[] remoteLabels = { "区段", "街道", "名称", "成本", 
    "月现金流", "抵押贷款", "抵押期数" };

  private String[] roleNamePrefixes = { "平民", "医生", "文人", "工匠", 
    "掌柜", "衙差" };

  private String[] promoteLabels = null;

  /**
   * Time of the last submit; loadData compares it with the clock for its 20 second timeout.
   */
  public long lastRequestTime = 0L;
  /**
   * The data.bonus value that the promotion rows were last built for. Back does not reset it, so
   * those rows survive leaving and reopening the screen.
   */
  public int lastLevel = -1;

  /**
   * Copies the shared connection, game state and screen size from GameUtil, and fills the house
   * and company column map.
   */
  public PlayerInfo(GameManager game) {
    this.input = game;
    this.conn = GameUtil.syncThread;
    this.data = GameUtil.gameState;
    this.width = GameUtil.screenWidth;
    this.height = GameUtil.screenHeight;
    this.asset = new long[4];
    this.districtItem[1] = 1;
    this.districtItem[2] = 3;
    this.districtItem[3] = 8;
    this.districtItem[4] = 4;
    this.districtItem[5] = 6;
    this.districtItem[6] = 7;
  }

  public final void paint(Graphics g) {
    this.g = g;
    try {
      // Images load on the first paint, before any drawing helper reads roleLines[0] for its
      // height.
      if (this.roleLines == null) {
        this.roleLines = GameUtil.loadImages(this.roleLineResources);
      }
      if (this.roleButtons == null) {
        this.roleButtons = GameUtil.loadImages(this.roleButtonResources);
      }
      drawBackground(g);
    
      switch (this.state) {
      case 0:
        // Tab 0 draws five label/value rows per page, at x 15 and x 105. drawWaiting is called
        // afterwards so its box covers the empty rows until infoLabels exist.
        drawRows(g, this.infoRows, this.infoOffset, 0, 1, 5, 15, 32, 90, this.roleLines[0].getHeight(), 20, null);
    
        drawWaiting(g, this.infoLabels);
        break;
      case 1:
        if (this.data.itemTable == null) break;
        drawTable(g, this.data.itemTable, this.itemOffset, this.itemColumns);
    
        // Under the item list, pending/itemCapacity is centered at y 193.
        g.drawString(String.valueOf(this.data.pending) + "/" + 
          this.data.itemCapacity, this.width / 2, 

          193, 17);
    
        break;
      case 2:
        if (this.data.houseTable == null) break;
        drawSummaryTable(g, this.data.houseTable, this.roleOffset, GameUtil.longToString(this.asset[0]), this.districtItem);
    
        g.drawString(String.valueOf(this.data.turnCount) + "/" + this.data.propertyLimit, this.width / 2, 193, 17);
        break;
      case 3:
        if (this.data.companyTable == null) break;
        drawSummaryTable(g, this.data.companyTable, this.roleOffset2, GameUtil.longToString(this.asset[1]), this.districtItem);
    
        g.drawString(String.valueOf(this.data.turnCount) + "/" + this.data.propertyLimit, this.width / 2, 193, 17);
        break;
      case 4:
        if (this.data.stockTable == null) break;
        drawTable(g, this.data.stockTable, this.stockOffset, this.stockColumns);
        break;
      case 5:
        drawWaiting(g, this.detailLine);
        drawRows(g, this.detailRows, this.detailOffset, 0, 1, 5, 15, 32, 80, this.roleLines[0].getHeight(), 20, null);
    
        break;
      case 6:
        // A task is shown only while GameUtil.busy is set. If busy is set but taskLines is null or
        // empty, the tab stays blank.
        if (GameUtil.busy) {
          if ((this.taskLines == null) || (this.taskLines.length <= 0)) break;
          for (int i = 0; i < this.taskLines.length; i++) {
            g.drawString(this.taskLines[i], this.width / 2, 40 + i * 20, 17);
          }
        }
        else {
          g.drawString("您当前没有任务!", this.width / 2, 80, 17); }
        break;
      }

      // The popup is drawn last so it overlays the tab content, and the row popup takes priority
      // over the text one.
      if (this.showDetail) {
        if (this.popup != null) {
          GameUtil.drawMenuRows(g, this.input, 0, -1, 2, this.popup, null, (byte) 7);
        }
        else if (this.popupText != null)
          GameUtil.drawMenu(g, this.input, 1, 1, 2, this.popupText);
      }
    }
    catch (Exception e)
    {
      // An exception is printed together with the tab number, and the rest of that frame is
      // skipped.
      System.out.println("PlayerInfo paint err:" + e + ",state=" + this.state);
    }
  }

  /**
   * Draws a white box with a connecting message only when the given array is null or empty;
   * otherwise it draws nothing.
   */
  private void drawWaiting(Graphics g, String[] wait) {
    if ((wait == null) || (wait.length <= 0)) {
      g.setColor(255, 255, 255);
      g.fillRect(40, 80, 100, 20);
      g.setColor(0, 0, 0);
      g.drawString("网络连接中....", this.width >> 1, 82, 17);
    }
  }

  public final void update()
  {
    try {
      // This runs on every call until initialized is set, so polling for the reply happens from
      // here.
      loadData();

      // While the popup is open, only keys 2 and 1 close it; every other key is discarded by
      // clearKeys so it cannot reach the tab below.
      if (this.showDetail) {
        if ((this.input.consumeKey(2)) || (this.input.consumeKey(1)))
        {
          this.showDetail = false;
        }
        this.input.clearKeys();
        return;
      }

      // The back key clears every scroll position and initialized, then leaves the screen. The
      // promotion rows and lastLevel are kept.
      if (this.input.consumeKey(2)) {
        this.infoOffset = 0;
        this.detailOffset = 0;
        this.itemOffset = 0;
        this.roleOffset = 0;
        this.roleOffset2 = 0;
        this.stockOffset = 0;
        this.initialized = false;
        this.infoLabels = null;
        this.state = 1;
        System.gc();
        this.input.goBack();
      } else if (this.input.consumeKey(18)) {
        // Seven tabs share six button slots, so firstButton is 0 or 1 and marks the first visible
        // button. Pressing left on tab 0 wraps to tab 6, so the strip shifts to show buttons 1..6.
        if (this.state == 0) this.firstButton = 1;
        this.state = ((this.state <= 0) ? 6 : this.state - 1);
        if (this.state < this.firstButton) this.firstButton = this.state;
      } else if (this.input.consumeKey(17)) {
        if (this.state == 6) this.firstButton = 0;
        this.state = ((this.state >= 6) ? 0 : this.state + 1);
        // Keeps the tab in the last visible slot. For example, state 6 with firstButton 0 gives
        // firstButton 6 - 6 + 1 = 1.
        if (this.state - this.firstButton >= 6) this.firstButton = (this.state - 6 + 1);
      }

      switch (this.state) {
      case 0:
        if (this.input.consumeKey(16)) {
          // Pages move by five. For example, offset 20 moving forward gives 25, clamped to 23, and
          // drawRows then shows page 4, which holds rows 20..23.
          this.infoOffset = (this.infoOffset - 5 <= 0 ? 0 : this.infoOffset - 5);
        }
        else if (this.input.consumeKey(15)) {
          this.infoOffset = (this.infoOffset + 5 >= this.infoLabelNames.length - 1 ? this.infoLabelNames.length - 1 : this.infoOffset + 5);
        }

        break;
      case 1:
        if (this.data.itemTable == null) return;
        // moveSelection returns the new selected row index for the table.
        this.itemOffset = GameUtil.moveSelection(this.input, this.data.itemTable, this.itemOffset);

        // showPopup with a row acts only when key 0 is pressed. It then shows the selected row,
        // labelled through itemColumns.
        showPopup(null, this.itemLabels, this.data.itemTable[this.itemOffset], this.itemColumns);
        break;
      case 2:
        if (this.data.houseTable == null) return;
        this.roleOffset = GameUtil.moveSelection(this.input, this.data.houseTable, this.roleOffset);

        // House rows are labelled with remoteLabels, and each value is picked through
        // districtItem.
        showPopup(null, this.remoteLabels, this.data.houseTable[this.roleOffset], this.districtItem);
        break;
      case 3:
        if (this.data.companyTable == null) return;
        this.roleOffset2 = GameUtil.moveSelection(this.input, this.data.companyTable, this.roleOffset2);

        showPopup(null, this.remoteLabels, this.data.companyTable[this.roleOffset2], this.districtItem);
        break;
      case 4:
        if (this.data.stockTable == null) return;
        this.stockOffset = GameUtil.moveSelection(this.input, this.data.stockTable, this.stockOffset);
        break;
      case 5:
        if (this.input.consumeKey(16)) {
          this.detailOffset = (this.detailOffset - 5 <= 0 ? 0 : this.detailOffset - 5);
        }
        else if (this.input.consumeKey(15)) {
          // The same paging as tab 0, applied to the promotion rows and clamped to
          // promoteLabels.length - 1.
          this.detailOffset = (this.detailOffset + 5 >= this.promoteLabels.length - 1 ? this.promoteLabels.length - 1 : this.detailOffset + 5);
        }
        break;
      }
    }
    catch (Exception e) {
      System.out.println("PlayerInfo logicProcess err:" + e + ",state=" + this.state);
    }
  }

  // First call sends the request; later calls return the reply once the connection has one.
  private String requestInfo(String protocol) {
    // Returns null on the call that submits and on every call while the reply is pending.
    String result = null;
    if (!this.requesting) {
      this.requesting = true;
      // The request text is the protocol string, "_", and the player's pinCode.
      this.conn.submit(protocol + "_" + this.data.pinCode);

      this.lastRequestTime = System.currentTimeMillis();
    } else if ((this.requesting) && 
      (this.conn.responseReady)) {
      this.requesting = false;

      String recv = this.conn.getResponse();
      // A status other than 0 (1 from the server, -100 from a lost connection) shows the text
      // after the error code's ":" as a popup message.
      this.replyCode = GameUtil.parseIntBefore(recv, ":");
      // result keeps everything after the first ":", and loadData splits it into fields.
      result = GameUtil.substringAfter(recv, ":");

      if (this.replyCode != 0) showPopup(GameUtil.substringAfter(result, ":"), null, null, null);

      // Keys pressed while waiting for the reply are dropped once it arrives.
      this.input.clearKeys();
    }

    return result;
  }

  /**
   * A non-null text shows at once. Without text, the row popup opens only when key 0 is consumed,
   * which lets update call this on every frame.
   */
  private void showPopup(String text, String[] labels, String[] data, int[] indices)
  {
    if ((text != null) || (this.input.consumeKey(0))) {
      if (text != null) {
        this.popupText = text;
        this.popup = null;
      } else {
        this.popupText = null;
        this.popup = buildRows(labels, data, indices);
      }
      this.showDetail = true;
    }
  }

  /**
   * Pairs each label with a value, stopping at the shorter array, and returns null if either array
   * is null. With indices, value i comes from data[indices[i]]; for example, itemColumns maps
   * label 2 to column 8.
   */
  private String[][] buildRows(String[] labels, String[] data, int[] indices)
  {
    if ((labels == null) || (data == null)) return null;

    int count = labels.length > data.length ? data.length : 
      labels.length;
    String[][] rows = new String[count][2];
    for (int i = 0; i < count; i++) {
      rows[i][0] = labels[i];

      if (indices == null) rows[i][1] = data[i]; else
        rows[i][1] = data[indices[i]];
    }

    return rows;
  }

  /**
   * Draws a five-row list: separators one row height apart from y 22, the selection bar at offset
   * % 5 within the page, two column headings, then the values of indices[0] and indices[1].
   */
  private void drawTable(Graphics g, String[][] data, int offset, int[] indices)
  {
    if (data == null) return;

    g.setColor(207, 87, 0);
    for (int j = 1; j <= 5; j++) {
      g.drawLine(4, 22 + j * this.roleLines[0].getHeight(), this.width - 4, 22 + 
        j * this.roleLines[0].getHeight());
    }

    g.drawImage(this.roleLines[0], this.width >> 1, 43 + 
      offset % 5 * this.roleLines[0].getHeight(), 
      17);
    g.drawLine(4, 43 + offset % 5 * this.roleLines[0].getHeight(), this.width - 4, 43 + 
      offset % 5 * this.roleLines[0].getHeight());

    g.setColor(0, 0, 0);
    g.drawString("名称", 40, 28, 17);
    g.drawString("数量", 120, 28, 17);

    drawRows(g, data, offset, 0, 1, 5, 20, 50, 95, this.roleLines[0].getHeight(), 20, indices);
  }

  /**
   * Each entry takes two lines, so a page holds two entries. Columns 0 and 1 go on the first line
   * and column 2 on the second, each read through indices; with districtItem these are row fields
   * 0, 1 and 3.
   */
  private void drawSummaryTable(Graphics g, String[][] data, int offset, String total, int[] indices)
  {
    if (data == null) return;

    g.setColor(207, 87, 0);
    for (int j = 1; j < 6; j += 2) {
      g.drawLine(4, 40 + j * this.roleLines[0].getHeight(), this.width - 4, 40 + 
        j * this.roleLines[0].getHeight());
    }

    // Two bars highlight both lines of the selected entry, and offset % 2 picks the upper or lower
    // pair.
    g.drawImage(this.roleLines[0], this.width >> 1, 61 + 
      offset % 2 * 2 * this.roleLines[0].getHeight(), 
      17);
    g.drawImage(this.roleLines[0], this.width >> 1, 61 + 
      (offset % 2 * 2 + 1) * this.roleLines[0].getHeight(), 
      17);
    g.drawLine(4, 61 + offset % 2 * 2 * this.roleLines[0].getHeight(), this.width - 4, 
      61 + offset % 2 * 2 * this.roleLines[0].getHeight());

    g.setColor(0, 0, 0);
    g.drawString(new StringBuffer().append("总价值:").append(total).toString(), this.width / 
      2, 40, 17);

    drawRows(g, data, offset, 0, 1, 2, 20, 68, 80, this.roleLines[0].getHeight() * 2, 20, indices);

    drawRows(g, data, offset, 2, 2, 2, 20, 66 + 
      this.roleLines[0].getHeight(), 80, this.roleLines[0].getHeight() * 2, 20, indices);
  }

  // Draws the page of rows containing offset, columns startColumn..endColumn, plus page arrows.
  private void drawRows(Graphics g, String[][] data, int offset, int startColumn, int endColumn, int rowCount, int x, int y, int xGap, int yGap, int anchor, int[] indices)
  {
    // Offsets outside the table draw nothing, and so does an empty table.
    if ((data == null) || (offset < 0) || (offset >= data.length)) return;

    // row is the page index. For example, 12 rows at 5 per page with offset 7 gives page 1 and
    // draws rows 5..9.
    int row = offset / rowCount;
    for (int i = 0; (row * rowCount + i < data.length) && (i < rowCount); i++) {
      for (int j = startColumn; j <= endColumn; j++) {
        if (indices == null) {
          // The x position uses j - startColumn, while indices is read with j itself.
          g.drawString(data[(i + row * rowCount)][j], x + xGap * (j - startColumn), y + yGap * i, anchor);
        }
        else
        {
          g.drawString(data[(i + row * rowCount)][indices[j]], x + xGap * (j - startColumn), y + yGap * i, anchor);
        }
      }
    }

    // The up arrow appears whenever an earlier page exists.
    if ((data.length > rowCount) && (row > 0)) {
      g.drawImage(GameUtil.uiImages[17], this.width >> 1, 152, 20);
    }

    // For the down arrow, 12 rows on page 1 compare 12/5 = 2 > 1 and show it, while page 2 does
    // not. When the length divides evenly, row is raised by one, so 10 rows show the arrow only on
    // page 0.
    if (data.length % rowCount == 0) row++;
    if ((data.length > rowCount) && (data.length / rowCount > row)) {
      g.drawImage(GameUtil.uiImages[18], this.width >> 1, 152, 24);
    }
  }

  /**
   * Uses the frame with the extra image only for tabs 1..3, and only once their table has loaded.
   * It then tiles the background, draws the title, and draws the six-slot tab strip with end
   * arrows and an outline around the current tab.
   */
  private void drawBackground(Graphics g)
  {
    if ((this.state != 0) && (this.state != 4) && (this.state != 5) && (this.state != 6) && (((this.state != 1) || 
      (this.data.itemTable != null))) && (((this.state != 2) || 
      (this.data.houseTable != null))) && ((
      (this.state != 3) || (this.data.companyTable != null))))
    {
      GameUtil.drawFrame(g, null, null, null, GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[5], null);
    }
    else GameUtil.drawFrame(g, null, null, null, null, GameUtil.uiImages[9], GameUtil.uiImages[5], null);

    // This clip keeps the ten tiles within y 4..148, and the next one limits the two header images
    // to the top 152 pixels.
    g.setClip(0, 4, this.width, 144);
    for (int i = 0; i < 10; i++) {
      g.drawImage(GameUtil.uiImages[6], this.width >> 1, 
        i * GameUtil.uiImages[6].getHeight(), 17);
    }
    g.setClip(0, 0, this.width, 152);
    g.drawImage(GameUtil.uiImages[0], 0, 0, 20);
    g.drawImage(GameUtil.uiImages[0], this.width >> 1, -36, 17);
    g.setClip(0, 0, this.width, this.height);

    g.drawImage(GameUtil.uiImages[10], this.width >> 1, 0, 17);
    g.drawString(this.roleButtonLabels[this.state], this.width >> 1, 5, 17);
    g.setColor(100, 100, 100);
    g.fillRect(0, 162, this.width, this.roleButtons[0].getHeight() + 4);
    g.setColor(0, 0, 0);

    for (int i = 0; i < 6; i++) {
      // i + firstButton stays within 0..6 because firstButton is at most 1.
      g.drawImage(this.roleButtons[(i + this.firstButton)], 12 + 26 * i, 
        164, 20);
    }
    // The arrows are hidden at the ends: the left one on tab 0 and the right one on tab 6.
    if (this.state != 0) {
      g.drawImage(GameUtil.uiImages[16], 2, 168, 20);
    }
    if (this.state != 6) {
      g.drawImage(GameUtil.uiImages[15], this.width - 2, 168, 24);
    }
    g.setColor(255, 255, 255);
    // Outlines the slot of the current tab, state - firstButton, which is always 0..5. The second
    // pass draws one pixel larger.
    for (int i = 0; i < 2; i++)
      g.drawRect(12 + 26 * (this.state - this.firstButton) - i, 164 - i, this.roleButtons[0].getWidth() + 2 * i, 
        this.roleButtons[0].getHeight() + 2 * i);
    g.setColor(0, 0, 0);
  }

  private void loadData()
  {
    try {
      if (this.initialized) {
        return;
      }

      // requestInfo appends "_" and the pin to this protocol string, and the score text is part of
      // the string itself.
      String info = requestInfo("700_705_" + this.data.scoreText);

      if (this.requesting) {
        // After 20 seconds without a reply, a popup is shown; clearing requesting makes the next
        // call submit the request again.
        if (System.currentTimeMillis() - this.lastRequestTime >= 20000L)
        {
          showPopup("[抱歉],网络繁忙连接失败!", null, null, null);

          this.requesting = false;
        }
        return;
      }

      // A failed reply has shown its popup and is not parsed; the next visit loads again.
      if (this.replyCode != 0) {
        this.initialized = true;
        return;
      }

      this.infoLabels = new String[24];

      // The reply fields are split on ":". t[0]..t[16] fill the info labels and assets, and
      // t[17]..t[23] fill the promotion rows.
      String[] t = GameUtil.splitString(info, ":");
      int fixedIncome = GameUtil.parseIntOrNeg(t[0]);
      this.infoLabels[11] = new StringBuffer().append(fixedIncome).toString();
      long depositInterest = GameUtil.parseLongOrNeg(t[1]);
      this.infoLabels[13] = new StringBuffer().append(depositInterest).toString();
      long otherIncome = GameUtil.parseLongOrNeg(t[2]);
      // House and enterprise income, t[3] and t[4], are added together for the cash flow but shown
      // as separate rows.
      long assetIncome = (GameUtil.parseLongOrNeg(t[3]) + GameUtil.parseLongOrNeg(t[4]));
      this.infoLabels[14] = t[3];
      this.infoLabels[15] = t[4];
      int tax = GameUtil.parseIntOrNeg(t[5]);
      this.infoLabels[12] = new StringBuffer().append(tax).toString();
      int rent = GameUtil.parseIntOrNeg(t[6]);
      this.infoLabels[21] = new StringBuffer().append(rent).toString();
      int transport = GameUtil.parseIntOrNeg(t[7]);
      this.infoLabels[22] = new StringBuffer().append(transport).toString();
      int otherExpenses = GameUtil.parseIntOrNeg(t[8]);
      this.infoLabels[23] = new StringBuffer().append(otherExpenses).toString();
      long loanInterest = GameUtil.parseLongOrNeg(t[9]);
      this.infoLabels[17] = new StringBuffer().append(loanInterest).toString();
      int childExpenses = GameUtil.parseIntOrNeg(t[10]);
      this.infoLabels[19] = new StringBuffer().append(childExpenses).toString();
      this.infoLabels[20] = t[11];

      // t[12]..t[14] go into asset[0..2].
      for (int i = 0; i < 3; i++) {
        this.asset[i] = GameUtil.parseLongOrNeg(t[(i + 12)]);
      }

      this.asset[3] = (this.asset[0] + this.asset[1] + this.asset[2] + this.data.credit + this.data.accrued);

      this.infoLabels[5] = t[15];

      long assets = GameUtil.parseLongOrNeg(t[16]);
      // Cash flow: the incomes minus tax, loan interest, rent, transport, child and other expenses
      // and the house and enterprise costs in t[11].
      this.infoLabels[10] = new StringBuffer().append(fixedIncome + depositInterest + otherIncome + assetIncome - tax - loanInterest - rent - transport - childExpenses - otherExpenses - GameUtil.parseLongOrNeg(t[11])).toString();

      // Promotion rows are rebuilt only when level differs from lastLevel, which starts at -1 so
      // the first load builds them. Otherwise promoteLabels and detailLine keep their previous
      // contents.
      if (this.data.bonus != this.lastLevel) {
        this.lastLevel = this.data.bonus;
        // vipFlag 0 at level 9 shows a fixed current level and dashes in every other row.
        if ((this.data.vipFlag == 0) && (this.data.bonus == 9)) {
          this.promoteLabels = new String[] { "当前级别：", "下一级：", "资产：", "现金流：", "技能点：", "股票数量：", "企业：", "道具：" };

          this.detailLine = new String[this.promoteLabels.length];
          this.detailLine[0] = "平民9级";

          for (int i = 1; i < this.promoteLabels.length; i++) {
            this.detailLine[i] = "---";
          }
        }
        else if ((t != null) && (!t[23].equals("0"))) {
          String[] sSpecials = GameUtil.splitString(t[23], "&");
          this.promoteLabels = new String[7 + sSpecials.length];
          this.promoteLabels[0] = "当前级别：";
          this.promoteLabels[1] = "下一级：";
          this.promoteLabels[2] = "资产：";
          this.promoteLabels[3] = "现金流：";
          this.promoteLabels[4] = "技能点：";
          this.promoteLabels[5] = "股票数量：";
          this.promoteLabels[6] = "企业：";
          for (int i = 0; i < sSpecials.length; i++) {
            this.promoteLabels[(7 + i)] = "道具：";
          }
          this.detailLine = new String[7 + sSpecials.length];
          // Level names join roleNamePrefixes[vipFlag] with the level and 级, and the next level
          // adds one. roleNamePrefixes has six entries, so vipFlag must be 0..5.
          this.detailLine[0] = new StringBuffer().append(this.roleNamePrefixes[this.data.vipFlag]).append(this.data.bonus).append("级").toString();

          this.detailLine[1] = new StringBuffer().append(this.roleNamePrefixes[this.data.vipFlag]).append(this.data.bonus + 1).append("级").toString();

          this.detailLine[2] = t[17];
          this.detailLine[3] = t[18];
          this.detailLine[4] = t[19];
          this.detailLine[5] = t[20];
          // The enterprise row reads t[21] * t[22] when t[22] is not "0", and otherwise just
          // t[22].
          if (!t[22].equals("0")) {
            this.detailLine[6] = new StringBuffer().append(t[21]).append(" *").append(t[22]).toString();
          }
          else {
            this.detailLine[6] = t[22];
          }
          for (int i = 0; i < sSpecials.length; i++)
            this.detailLine[(7 + i)] = sSpecials[i];
        }
        else {
          // Otherwise there are eight rows, with t[23] as the single item value.
          this.promoteLabels = new String[] { "当前级别：", "下一级：", "资产：", "现金流：", "技能点：", "股票数量：", "企业：", "道具：" };

          if (t[22].equals("0")) {
            this.detailLine = new String[] {
              new StringBuffer().append(this.roleNamePrefixes[this.data.vipFlag]).append(this.data.bonus).append("级").toString(), 

              new StringBuffer().append(this.roleNamePrefixes[this.data.vipFlag]).append(this.data.bonus + 1).append("级").toString(), 

              t[17], t[18], t[19], t[20], t[22], t[23] };
          }
          else
          {
            this.detailLine = new String[] {
              new StringBuffer().append(this.roleNamePrefixes[this.data.vipFlag]).append(this.data.bonus).append("级").toString(), 

              new StringBuffer().append(this.roleNamePrefixes[this.data.vipFlag]).append(this.data.bonus + 1).append("级").toString(), 

              t[17], t[18], t[19], t[20], new StringBuffer().append(t[21]).append("*").append(t[22]).toString(), t[23] };
          }
        }

      }

      System.gc();

      // The remaining labels come from GameState rather than from the reply.
      this.infoLabels[0] = this.data.remark;
      this.infoLabels[1] = 
        new StringBuffer().append(this.data.minCapacity).append("/").append(this.data.maxCapacity).toString();
      this.infoLabels[2] = 
        new StringBuffer().append(this.data.lapCount).append("/").append(this.data.timeLimit).toString();
      this.infoLabels[3] = new StringBuffer().append(this.data.maxEnergy).toString();
      this.infoLabels[4] = new StringBuffer().append(this.data.skillPoints).toString();
      this.infoLabels[6] = new StringBuffer().append(this.data.coins).toString();
      this.infoLabels[7] = new StringBuffer().append(this.data.credit).toString();
      this.infoLabels[8] = new StringBuffer().append(this.data.accrued).toString();
      this.infoLabels[9] = new StringBuffer().append(this.data.totalCost).toString();
      // The debt row is the sum of money, debt and reserve.
      this.infoLabels[16] = new StringBuffer().append(this.data.money + this.data.debt + this.data.reserve).toString();
      this.infoLabels[18] = 
        new StringBuffer().append(this.data.retries).toString();

      // Task text separates its lines with "#" and is wrapped to width 130, and the reward item is
      // textLines[1]. If busy is set but there is no reward, taskLines keeps its earlier value.
      if (GameUtil.busy) {
        if ((GameUtil.selectedItem > 0) && (GameUtil.textLines != null) && 
          (GameUtil.textLines.length > 0))
        {
          this.taskLines = GameUtil.wrapText(new StringBuffer().append("您当前的任务是：").append(GameUtil.lastMessage).append("#奖励金额：").append(GameUtil.selectedItem).append("#奖励道具：").append(GameUtil.textLines[1]).toString(), 130, this.g, "#");
        }
        else if (GameUtil.selectedItem > 0) {
          this.taskLines = GameUtil.wrapText(new StringBuffer().append("您当前的任务是：").append(GameUtil.lastMessage).append("#奖励金额：").append(GameUtil.selectedItem).toString(), 130, this.g, "#");
        }
        else if ((GameUtil.textLines != null) && (GameUtil.textLines.length > 0))
        {
          this.taskLines = GameUtil.wrapText(new StringBuffer().append("您当前的任务是：").append(GameUtil.lastMessage).append("#奖励道具：").append(GameUtil.textLines[1]).toString(), 130, this.g, "#");
        }
      }

      // Both row sets are rebuilt on every load. detailRows pairs whatever promoteLabels and
      // detailLine hold, including rows kept from an earlier level.
      this.infoRows = buildRows(this.infoLabelNames, this.infoLabels, null);

      this.detailRows = buildRows(this.promoteLabels, this.detailLine, null);

      this.initialized = true;
    }
    catch (Exception e)
    {
      // An exception here leaves initialized false, so the next update submits the request again.
      System.out.println("PlayerInfo rmsinit err:" + e);
    }
  }
}
