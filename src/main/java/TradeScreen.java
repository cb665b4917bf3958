/*
 * Drives a trade-center screen as a state machine keyed by the static state field: update() reads
 * keys, moves cursors, builds request strings and applies server replies, and paint(Graphics)
 * draws the page for the same state. The tens of state pick a section (10 main menu, 20 item shop,
 * 30 player item market, 40 houses, 50 companies, 60 stocks, 70 item use, 80 cash shortfall) and
 * the units pick a list, detail or input page in it. A request handler is re-entered every frame
 * through the waiting flag until sendRequest returns a payload or reports failure through
 * netResult. Notices queue in parallel arrays, and while any remain update() handles only them.
 * The bag, house, company and stock tables live on the shared GameState and are replaced by the
 * tables its helpers return.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//交易中心界面
public final class TradeScreen {

    /**
     * Public and static, so it can be set from outside this class to open the item-use view: paint
     * switches to state 70 at once, and the next update builds targetRows and the two hint lines,
     * then clears the flag.
     */
    public static boolean refreshPending = false;
    /**
     * Whether state 60 has built marketRows and started refreshing them; reset clears it, and
     * while it is false paint shows the loading box and drawStockTablePanel draws only the frame.
     */
    public boolean marketLoaded;
    /**
     * The screen number that both update and paint switch on. Static, so every TradeScreen shares
     * one value; it starts on the main menu.
     */
    public static int state = 10;
    /**
     * Stock screen that the chart, buy and sell pages go back to: 60 when opened from the market
     * list, 61 when opened from the owned list. States 63 and 64 also read it to decide which
     * table supplies the stock code.
     */
    private int returnState;
    private int screenWidth;
    private int screenHeight;
    /**
     * Outcome of the last finished request: 0 on success, 1 after a server error, an exception
     * reply or the 20-second timeout, and -1 before any reply has arrived. Handlers test it right
     * after calling sendRequest.
     */
    private int netResult;
    /**
     * True from submission until the reply or the timeout. While it is set the input states treat
     * the frame as a confirm press, so the same handler runs again and sendRequest can poll, and
     * the handler skips rebuilding requestCode.
     */
    private boolean waiting;
    /**
     * False until update has configured the shared TextInput; reset clears it so the next visit
     * configures the input again.
     */
    private boolean initialized;
    /**
     * In the stock screens, false means the arrow keys move through the table and true means they
     * move through the action menu drawn by drawMenuButtons.
     */
    private boolean listFocused;
    /**
     * In registration state 35, true while the TextInput holds the price and false while it holds
     * the count.
     */
    private boolean editingSellPrice;
    private int sellPrice;
    private int sellCount;
    /**
     * Set when the quick-sale confirm dialog, queued with action 2, is accepted; states 47 and 57
     * then send the sale without waiting for a key press.
     */
    private boolean saleConfirmed;
    /**
     * Request text built on the first frame of a request and passed again unchanged on the polling
     * frames, which skip the rebuild while waiting is set.
     */
    private String requestCode;
    /**
     * Index of the queued notice that is drawn and handled now; the five queue arrays below are
     * parallel, so entry i of each one belongs to notice i.
     */
    private byte msgIndex;
    private String[] detailLines;
    private boolean hasMessage;
    private byte[] msgTypes;
    private byte[] msgButtons;
    private byte[] msgModes;
    private byte[] msgActions;
    private String[][] messages;
    /**
     * Column that drawRowMarkers compares with "1" to choose between its two marker images.
     */
    private byte markerColumn;
    private int marketRow;
    private String[][] marketRows;
    private int ownedRow;
    /**
     * Frame counter for the stock quotes; state 60 asks for fresh quotes once it passes 1500.
     */
    private int idleTicks;
    private String[][] estateRows;
    private int estateRow;
    private String[][] houseRows;
    private int houseRow;
    private int houseRecordRow;
    private String[][] houseRecordRows;
    private String[][] businessRows;
    private int businessIndex;
    private String[][] companyRows;
    private int companyRow;
    private int companyIndex;
    private String[][] companyRecordRows;
    private String[][] itemRows;
    private int itemRow;
    private int itemCursor;
    private String[][] shopRows;
    private int tradeRow;
    private String[][] tradeRows;
    private int tradeRecordRow;
    private String[][] tradeRecordRows;
    private String[][] usableRows;
    private String[][] targetRows;
    private Image headerImage;
    private Image headerRightImage;
    private Image leftButtonImage;
    private Image rightButtonImage;
    private Image scrollImage;
    private Image rowBackgroundImage;
    private Image[] uiImages;
    /**
     * Names handed to GameUtil.loadImages; its result is uiImages, which the list, menu and
     * highlight drawing code indexes by position.
     */
    private final String[] imageNames;
    private int mainMenuIndex;
    /**
     * Order matters: update enters state 20 + index * 10, so index 0 opens 20 (shop), 1 opens 30,
     * 2 opens 40, 3 opens 50 and 4 opens 60 (stocks).
     */
    private final String[] mainMenuItems = { "道具商店", "道具交易", "房产交易", "企业交易", "股票大厅" };
    private int shopMenuIndex;
    /**
     * Index 0 leads to state 21, the buy list, and index 1 to state 22, the sell list.
     */
    private final String[] shopMenuItems = { "购买道具", "出售道具" };
    private int tradeMenuIndex;
    /**
     * Indices map to states 31 (current listings), 32 (register an item from the bag) and 33 (the
     * player's own listings).
     */
    private final String[] tradeMenuItems = { "购买道具", "登记道具", "历史记录" };
    private int estateMenuIndex;
    /**
     * Indices map to states 41 to 44; indices 1 and 2 both list the player's houses but continue
     * to the register page 46 or the quick-sale page 47.
     */
    private final String[] estateMenuItems = { "购买房产", "出售房产", "快速变卖", "历史记录" };
    private int companyMenuIndex;
    /**
     * Same layout as the house menu, mapping to states 51 to 54, with pages 56 and 57 for
     * registering and quick sale.
     */
    private final String[] companyMenuItems = { "购买企业", "出售企业", "快速变卖", "历史记录" };
    private int actionIndex;
    /**
     * The two actions offered for an existing listing in states 36, 48 and 58: index 0 sends a new
     * price and index 1 withdraws the listing.
     */
    private final String[] priceActionItems = { "更改价格", "撤消交易" };
    private int marketMenuIndex;
    /**
     * Indices 0 to 2 open states 62 to 64 for the selected market row; index 3 opens the
     * owned-stock list 61.
     */
    private final String[] marketMenuItems = { "股票曲线", "购买股票", "抛售股票", "我的股票" };
    private int myStockMenuIndex;
    /**
     * Like the market menu, except that index 3 returns to the market list 60.
     */
    private final String[] myStockMenuItems = { "股票曲线", "购买股票", "抛售股票", "股票大厅" };
    /**
     * The first four labels pair with the four detailLines set in states 60 and 61; the fifth
     * captions the amount input.
     */
    private final String[] stockDetailLabels = { "股票名称", "股票价格", "剩余股份", "我的股份", "交易股份：" };
    /**
     * Six labels pair with the six detailLines built from an item row; the seventh captions the
     * amount input.
     */
    private final String[] itemDetailLabels = { "作用", "价格", "数量", "效果值", "使用职业", "使用等级", "输入数量：" };
    private String[] extraLines;
    private String[] tradeActionLines;
    private String[] recordLabels;
    /**
     * Labels for state 71, matching the four detailLines set in state 70: owned count, level,
     * effect value and effect.
     */
    private final String[] ownedLabels;
    /**
     * Labels for state 36: name, price and count of the listing, then the prompt for a new price.
     */
    private final String[] sellLabels;
    /**
     * Labels for states 48 and 58, matching the four detailLines built from a listing record, then
     * the price prompt.
     */
    private final String[] companyLabels;
    /**
     * Shared two-line notice shown when an amount or price of zero is entered.
     */
    private final String[] errorMessageLines;
    public GameManager game;
    public Font font;
    public int lineHeight;
    /**
     * Target rows per page in state 71; paint sets it to 2 when the hint lines are shown and to 4
     * otherwise, and buildTargetList and the paging math in update read it.
     */
    public static byte rowsPerPage = 2;
    /**
     * Index into targetRows in state 71; 0 is the player's own row that buildTargetList puts
     * first.
     */
    public byte selectedRow;
    /**
     * Page count and the 1-based current page of targetRows in state 71.
     */
    public byte pageCount;
    public byte pageIndex;
    public GameSyncThread net;
    public TextInput input;
    public GameState player;
    public Graphics graphics;
    /**
     * Market row that states 63 and 64 update after a trade; found by stock code when those states
     * were entered from the owned list.
     */
    public int selectedIndex;
    /**
     * Time of the last submission or timeout, from which sendRequest measures its 20-second limit.
     */
    public long lastRequestTime;

    /**
     * Takes the network thread, game state and screen size from GameUtil and the TextInput from
     * the game, loads this screen's own images, and picks the frame images from GameUtil.uiImages;
     * lineHeight is the small font height plus one pixel of spacing.
     */
    public TradeScreen(GameManager game) {
        this.returnState = 60;
        this.netResult = -1;
        this.waiting = false;
        this.initialized = false;
        this.listFocused = false;
        this.editingSellPrice = false;
        this.sellPrice = 0;
        this.sellCount = 0;
        this.saleConfirmed = false;
        this.msgIndex = 0;
        this.detailLines = null;
        this.hasMessage = false;
        this.msgTypes = null;
        this.msgButtons = null;
        this.msgModes = null;
        this.msgActions = null;
        this.messages = null;
        this.markerColumn = 0;
        this.marketRow = 0;
        this.marketRows = null;
        this.ownedRow = 0;
        this.idleTicks = 0;
        this.estateRows = null;
        this.estateRow = 0;
        this.houseRows = null;
        this.houseRow = 0;
        this.houseRecordRow = 0;
        this.houseRecordRows = null;
        this.businessRows = null;
        this.businessIndex = 0;
        this.companyRows = null;
        this.companyRow = 0;
        this.companyIndex = 0;
        this.companyRecordRows = null;
        this.itemRows = null;
        this.itemRow = 0;
        this.itemCursor = 0;
        this.shopRows = null;
        this.tradeRow = 0;
        this.tradeRows = null;
        this.tradeRecordRow = 0;
        this.tradeRecordRows = null;
        this.usableRows = null;
        this.targetRows = null;
        this.uiImages = null;
        this.imageNames = new String[] { "hd4", "hd5", "003a", "003b", "021a", "021c", "cai-d", "020a", "020b" };
        this.mainMenuIndex = 0;
        this.shopMenuIndex = 0;
        this.tradeMenuIndex = 0;
        this.estateMenuIndex = 0;
        this.companyMenuIndex = 0;
        this.actionIndex = 0;
        this.marketMenuIndex = 0;
        this.myStockMenuIndex = 0;
        this.ownedLabels = new String[] { "拥有数量", "使用等级", "效果值", "作用" };
        this.sellLabels = new String[] { "道具名称", "出售价格", "出售数量", "请输入价格:" };
        this.companyLabels = new String[] { "区段", "街段", "名称", "价格", "请输入价格:" };
        this.errorMessageLines = new String[] { "[抱歉]：请输入了", "大于零的数值!" };
        this.selectedRow = 0;
        this.pageCount = 0;
        this.pageIndex = 0;
        this.graphics = null;
        this.selectedIndex = 0;
        this.game = game;
        this.net = GameUtil.syncThread;
        this.input = this.game.textInput;
        this.player = GameUtil.gameState;
        this.screenWidth = GameUtil.screenWidth;
        this.screenHeight = GameUtil.screenHeight;
        // uiImages holds this screen's images; the frame pieces assigned just below come from the
        // separate GameUtil.uiImages array.
        this.uiImages = GameUtil.loadImages(this.imageNames);
        this.headerImage = GameUtil.uiImages[1];
        this.headerRightImage = GameUtil.uiImages[0];
        this.leftButtonImage = GameUtil.uiImages[8];
        this.rightButtonImage = GameUtil.uiImages[9];
        this.scrollImage = GameUtil.uiImages[3];
        this.rowBackgroundImage = GameUtil.uiImages[4];
        this.font = GameUtil.getSmallFont();
        this.lineHeight = (1 + this.font.getHeight());
    }

    /**
     * Draws the page for the current state, then the front queued notice, the stock loading box
     * and the progress indicator on top, in that order. Besides drawing it changes values that
     * update depends on: markerColumn, rowsPerPage, the TextInput position and, when
     * refreshPending is set, state. Any exception is printed together with the state and the rest
     * of that frame is skipped.
     */
    public final void paint(Graphics g) {
        try {
            // Switching before the switch statement makes the item list appear on the same frame
            // the flag is raised, ahead of the update that clears it.
            if (TradeScreen.refreshPending)
                TradeScreen.state = 70;
            // The first Graphics is kept so sendRequest can hand it to GameUtil.wrapText when it
            // lays out an error message.
            if (this.graphics == null)
                this.graphics = g;
            switch (TradeScreen.state) {
            case 10:
                drawMenuPanel(g, "交易中心", this.mainMenuItems, this.mainMenuIndex);
                break;
            case 20:
                drawMenuPanel(g, "道具商店", this.shopMenuItems, this.shopMenuIndex);
                break;
            case 30:
                drawMenuPanel(g, "交易中心", this.tradeMenuItems, this.tradeMenuIndex);
                break;
            case 40:
                drawMenuPanel(g, "房产交易", this.estateMenuItems, this.estateMenuIndex);
                break;
            case 50:
                drawMenuPanel(g, "企业交易", this.companyMenuItems, this.companyMenuIndex);
                break;
            case 21:
                // The marker column has to be set before drawing, because
                // drawTablePanelWithButtons ends with drawRowMarkers, which reads it.
                this.markerColumn = 7;
                drawTablePanelWithButtons(g, "道具购买", "名称", "价格", this.shopRows, this.itemCursor, 1, 2);
                break;
            case 22:
                this.markerColumn = 7;
                drawTablePanelWithButtons(g, "道具出售", "名称", "价格", this.itemRows, this.itemRow, 1, 2);
                break;
            case 23:
                GameUtil.drawFrame(g, this.headerImage, "道具购买", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                // drawLabels draws detailLines beside the labels and moves the TextInput below
                // them before painting it, so the amount field follows the block.
                drawLabels(g, this.itemDetailLabels);
                break;
            case 24:
                GameUtil.drawFrame(g, this.headerImage, "道具出售", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabelsWithValues(g, this.itemDetailLabels, this.extraLines);
                break;
            case 51:
                // Each listing record takes two lines: columns 1 and 2 on the first, columns 4 and
                // 5 on the second.
                drawRecordList(g, "企业交易", this.companyRows, this.companyRow, 4, 5, 1);
                break;
            case 52:
                // Owned company rows use columns 0 and 1 on the first line and columns 3 and 8 on
                // the second.
                drawRecordList(g, "企业登记", this.businessRows, this.businessIndex, 3, 8, 0);
                break;
            case 53:
                drawRecordList(g, "快速变卖", this.businessRows, this.businessIndex, 3, 8, 0);
                break;
            case 54:
                drawRecordList(g, "房产登记记录", this.companyRecordRows, this.companyIndex, 4, 5, 1);
                break;
            case 31:
                this.markerColumn = 7;
                drawTablePanelWithButtons(g, "道具交易", "名称", "价格", this.tradeRows, this.tradeRow, 4, 5);
                break;
            case 32:
                drawTablePanelWithButtons(g, "道具登记", "名称", "价格", this.itemRows, this.itemRow, 1, 2);
                break;
            case 33:
                drawTablePanelWithButtons(g, "道具登记列表", "名称", "价格", this.tradeRecordRows, this.tradeRecordRow, 4, 5);
                break;
            case 34:
                GameUtil.drawFrame(g, this.headerImage, "购买交易道具", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabels(g, this.tradeActionLines);
                break;
            case 35: {
                GameUtil.drawFrame(g, this.headerImage, "交易道具登记", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                // showInput is false here because the input must be painted after its position has
                // been moved below.
                drawLabelsWithCursor(g, this.itemDetailLabels, null, false);
                // drawDetailBlock has just placed the TextInput under the value lines; that y is
                // the count slot, and the price slot lies 25 pixels lower.
                int inputY = this.input.posY;
                g.drawString("登记价格：", 10, inputY + 25, 20);
                // The value not being edited is drawn as a static box. The live input is drawn in
                // the other slot: the first line while sellCount is edited, and the second line (25
                // pixels lower) while sellPrice is edited.
                if (!this.editingSellPrice)
                    drawPriceBox(g, inputY + 25, this.sellPrice);
                else {
                    this.input.posY = (inputY + 25);
                    drawPriceBox(g, inputY, this.sellCount);
                }
                this.input.paint(g);
                break;
            }
            case 36:
                GameUtil.drawFrame(g, this.headerImage, "修改/撤消", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                // The -45 offset lifts the block so the two action buttons fit from y 130 down.
                drawLabelsOffset(g, this.sellLabels, null, true, -45);
                // Two buttons 30 pixels apart starting at y 130, with actionIndex passed as the
                // selected one.
                GameUtil.drawRepeatedImages(g, this.uiImages[2], this.uiImages[3], 2, this.actionIndex, false, 8, 130, 30);
                GameUtil.drawPagedStrings(g, this.priceActionItems, this.actionIndex, 8, this.screenWidth >> 1, 130 + 2, 30, 17);
                break;
            case 48:
            case 58:
                GameUtil.drawFrame(g, this.headerImage, "修改/撤消", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabelsOffset(g, this.companyLabels, null, true, -45);
                GameUtil.drawRepeatedImages(g, this.uiImages[2], this.uiImages[3], 2, this.actionIndex, false, 8, 130, 30);
                GameUtil.drawPagedStrings(g, this.priceActionItems, this.actionIndex, 8, this.screenWidth >> 1, 130 + 2, 30, 17);
                break;
            case 47:
            case 57:
                GameUtil.drawFrame(g, this.headerImage, "快速变卖", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                // The quick-sale pages show the detail block plus the 50% hint set by openSellPage
                // or openCompanyPage, and no input field.
                drawDetailBlock(g, this.recordLabels, this.detailLines, this.extraLines, 0);
                break;
            case 46:
                GameUtil.drawFrame(g, this.headerImage, "房产登记", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabelsWithValues(g, this.recordLabels, this.extraLines);
                break;
            case 55:
                GameUtil.drawFrame(g, this.headerImage, "企业交易", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawDetailBlock(g, this.recordLabels, this.detailLines, null, 0);
                break;
            case 56:
                GameUtil.drawFrame(g, this.headerImage, "企业登记", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabelsWithValues(g, this.recordLabels, this.extraLines);
                break;
            case 41:
                drawRecordList(g, "房产交易", this.houseRows, this.houseRow, 4, 5, 1);
                break;
            case 42:
                drawRecordList(g, "房产登记", this.estateRows, this.estateRow, 3, 8, 0);
                break;
            case 43:
                drawRecordList(g, "快速变卖", this.estateRows, this.estateRow, 3, 8, 0);
                break;
            case 44:
                drawRecordList(g, "房产登记记录", this.houseRecordRows, this.houseRecordRow, 4, 5, 1);
                break;
            case 45:
                GameUtil.drawFrame(g, this.headerImage, "房产交易", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawDetailBlock(g, this.recordLabels, this.detailLines, null, 0);
                break;
            case 60:
                drawStockTablePanel(g, "股票大厅", "名称", "股价", this.marketRows, this.marketRow, 1, 2);
                drawMenuButtons(g, this.marketMenuItems, this.marketMenuIndex);
                break;
            case 61:
                // Returning here also skips the notice overlay, the loading box and the progress
                // drawing for this frame.
                if (this.player.stockTable == null) return;
                drawStockTablePanel(g, "我的股票", "名称", "股份", this.player.stockTable, this.ownedRow, 1, 2);
                drawMenuButtons(g, this.myStockMenuItems, this.myStockMenuIndex);
                break;
            case 64:
                GameUtil.drawFrame(g, this.headerImage, "抛售股票", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabels(g, this.stockDetailLabels);
                break;
            case 63:
                GameUtil.drawFrame(g, this.headerImage, "购买股票", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                drawLabels(g, this.stockDetailLabels);
                break;
            case 62:
                GameUtil.drawFrame(g, this.headerImage, "股票曲线", null, null, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                // The chart uses fixed pixel coordinates inside a 168 by 158 green panel placed
                // under the header.
                g.setColor(0, 140, 0);
                g.fillRoundRect(4, GameUtil.uiImages[1].getHeight(), 168, 158, 10, 10);
                g.setColor(1, 11, 111);
                // Axis labels 0, 25, 50, 75 and 100 are placed from y 160 up to y 60, 25 pixels
                // apart.
                for (int step = 5; step > 0; --step)
                    g.drawString(new StringBuffer().append((step - 1) * 25).toString(), 30, 160 - (step - 1) * 25, 40);
                g.drawLine(30, 160, 30, 40);
                g.drawLine(30, 160, 150, 160);
                g.fillTriangle(25, 40, 35, 40, 30, 35);
                g.fillTriangle(150, 155, 150, 165, 155, 160);
                // Four segments join columns 4 to 8 of the selected market row at x 30, 55, 80,
                // 105 and 130; each point is drawn at its value plus 60, so a value of 40 lands at
                // y 100 and larger values sit lower.
                for (int step = 8; step > 4; --step)
                    g.drawLine(30 + (step - 4) * 25, GameUtil.parseIntOrNeg(this.marketRows[this.marketRow][step]) + 60, 30 + (step - 5) * 25, GameUtil.parseIntOrNeg(this.marketRows[this.marketRow][(step - 1)]) + 60);
                break;
            case 71: {
                // Tiles the row background down the screen with screen height / tile height + 2
                // tiles, for example 208 / 16 + 2 = 15, so a partial last tile is still covered.
                int tileHeight = this.rowBackgroundImage.getHeight();
                int tileCount = this.screenHeight / tileHeight + 2;
                for (int tile = 0; tile < tileCount; ++tile)
                    g.drawImage(this.rowBackgroundImage, this.screenWidth >> 1, tile * tileHeight, 17);
                int headerHeight = this.headerImage.getHeight();
                g.setFont(this.font);
                g.drawImage(this.headerImage, this.screenWidth >> 1, 0, 17);
                GameUtil.drawShadowText(g, this.screenWidth >> 1, (headerHeight - GameUtil.getLargeFont().getHeight()) / 2, "道具使用", 17);
                int bottom = this.screenHeight - 2;
                int buttonWidth = GameUtil.uiImages[2].getWidth();
                // Each soft-key button is drawn only when its image exists, anchored to a bottom
                // corner two pixels from the edge.
                if (this.leftButtonImage != null) {
                    int left = 0 + 2;
                    g.drawImage(GameUtil.uiImages[2], left, bottom, 36);
                    g.drawImage(this.leftButtonImage, left + buttonWidth / 2 + 2, bottom - 2, 33);
                }
                if (this.rightButtonImage != null) {
                    int right = this.screenWidth - 2 - buttonWidth;
                    g.drawImage(GameUtil.uiImages[7], right, bottom, 36);
                    g.drawImage(this.rightButtonImage, right + buttonWidth / 2 - 2, bottom - 2, 33);
                }
                g.setFont(this.font);
                // Owned labels at x 10 and detail values at x 80 share rows; the TextInput is then
                // positioned under the last value line.
                int top = 15 + this.headerImage.getHeight();
                for (int line = 0; line < this.ownedLabels.length; ++line)
                    g.drawString(this.ownedLabels[line], 10, top + line * this.lineHeight, 20);
                for (int line = 0; line < this.detailLines.length; ++line)
                    g.drawString(this.detailLines[line], 80, top + line * this.lineHeight, 20);
                this.input.setPosition(10, top + this.detailLines.length * this.lineHeight);
                // The target list starts eight pixels below the label block, or further down when
                // the notes are drawn first.
                int rowY = top + 8 + this.ownedLabels.length * this.lineHeight;
                if (this.extraLines != null) {
                    TradeScreen.rowsPerPage = 2;
                    // The gap after each note grows: one line after the first, two lines after the
                    // second.
                    for (int line = 0; line < this.extraLines.length; ++line) {
                        g.drawString(this.extraLines[line], 10, rowY, 20);
                        rowY += this.lineHeight * (line + 1);
                    }
                } else {
                    TradeScreen.rowsPerPage = 4;
                }
                // firstRow is where the current page starts: with 2 rows per page, page 3 starts
                // at row 4. A page index of 0 would give -2, which is clamped to 0 below.
                int rowHeight = this.uiImages[1].getHeight();
                int firstRow = TradeScreen.rowsPerPage * (this.pageIndex - 1);
                g.setColor(255, 0, 0);
                int barWidth = this.uiImages[0].getWidth();
                int barX = this.screenWidth - barWidth >> 1;
                rowY -= 10;
                g.drawLine(barX, rowY - 1, barX + barWidth, rowY - 1);
                if (firstRow < 0) firstRow = 0;
                // Draws until the page is full or the list ends; the selected target gets
                // uiImages[0] and red text, the others uiImages[1] and black text, with a red rule
                // under each row.
                for (int row = 0; (row < TradeScreen.rowsPerPage) && (row + firstRow < this.targetRows.length); ++row) {
                    if (this.selectedRow == row + firstRow) {
                        g.drawImage(this.uiImages[0], this.screenWidth >> 1, rowY, 17);
                        g.setColor(255, 0, 0);
                    } else {
                        g.drawImage(this.uiImages[1], this.screenWidth >> 1, rowY, 17);
                        g.setColor(0);
                    }
                    // Column 2 is the shown name; for row 0 buildTargetList puts the player's
                    // defaultName there.
                    g.drawString(this.targetRows[(row + firstRow)][2], this.screenWidth >> 1, rowY + 2, 17);
                    rowY += rowHeight;
                    g.drawLine(barX, rowY + 1, barX + barWidth, rowY + 1);
                }
                g.setColor(0);
                // Page indicator in the form pageIndex/pageCount, centred one line above the
                // bottom edge.
                g.drawString(new StringBuffer(String.valueOf(this.pageIndex)).append("/").append(this.pageCount).toString(), this.screenWidth >> 1, this.screenHeight - this.lineHeight, 17);
                break;
            }
            case 70:
                this.markerColumn = 7;
                // The usable-item list shows columns 1 and 3, name and owned count, with markers
                // read from column 7.
                drawTablePanelWithButtons(g, "道具使用", "名称", "数量", this.usableRows, this.itemRow, 1, 3);
                break;
            case 80:
                GameUtil.drawFrame(g, this.headerImage, "现金不足", this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
                g.drawString("是否转到银行？", this.screenWidth >> 1, 100, 17);
                break;
            default:
                break;
            }

            // Drawn after the page so the notice covers it; only messages[msgIndex] is shown, with
            // its own type, button and mode bytes.
            if ((this.hasMessage) && (this.messages != null) && (this.msgIndex >= 0))
                GameUtil.drawMenu(g, this.game, this.msgTypes[this.msgIndex], this.msgButtons[this.msgIndex], this.msgModes[this.msgIndex], this.messages[this.msgIndex], null, (byte) this.messages[this.msgIndex].length);
            // Loading box sized to the text plus two pixels and centred at y 80, shown until state
            // 60 has loaded the market.
            if ((!this.marketLoaded) && (TradeScreen.state == 60)) {
                g.setFont(this.font);
                int boxWidth = 2 + this.font.stringWidth("数据加载中……");
                g.setColor(255, 255, 255);
                g.fillRect(this.screenWidth - boxWidth >> 1, 80, boxWidth, 20);
                g.setColor(0, 0, 0);
                g.drawString("数据加载中……", this.screenWidth >> 1, 84, 17);
            }
            if (this.waiting)
                GameUtil.drawProgress(g, this.waiting);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("trade paint err:").append(ex).append(",state=").append(TradeScreen.state).toString());
        }
    }

    /**
     * Runs one frame of logic. Order: one-time input setup, the refreshPending hand-off, then
     * queued notices, which take the keys and end the frame while any remain; otherwise the
     * handler for the current state runs. Handlers that talk to the server return early on every
     * polling frame and finish only when sendRequest yields a payload with netResult 0.
     */
    public final void update() {
        try {
            // Configures the shared TextInput once per visit: visible, editable, unmasked, input
            // mode 1, at most eight characters, 62 pixels wide at (80, 130), and empty.
            if (!this.initialized) {
                this.input.enabled = true;
                this.input.showCursor = true;
                this.input.editable = true;
                this.input.masked = false;
                this.input.inputMode = 1;
                this.input.maxLength = 8;
                this.input.width = 62;
                this.input.setPosition(80, 130);
                this.input.clear();
                this.initialized = true;
            }
            // This runs after paint has already switched to state 70 for the same flag, so the
            // list and its targets are ready together.
            if (TradeScreen.refreshPending) {
                buildTargetList();
                this.extraLines = new String[] { "请选择使用对象", "仅限于附近玩家" };
                TradeScreen.refreshPending = false;
            }
            // Notice handling. Modes 1 and 3 accept key 0 or 1 as a confirm that runs the notice's
            // action; for other modes, such as mode 2 from showMessage, key 0 is released so it
            // cannot confirm. Key 2 or 1 then dismisses the front notice.
            if ((this.hasMessage) && (this.messages != null)) {
                if (this.msgIndex < 0) this.msgIndex = 0;
                if ((this.msgModes[this.msgIndex] != 3) && (this.msgModes[this.msgIndex] != 1)) {
                    this.game.setKey((byte) 0, false);
                } else if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // The action byte queued with the message decides what confirming does. Action
                    // 3 switches the game to status 9. Action 1 sets the retry count to 2 and
                    // switches to status 5, the same status case 80 jumps to. Action 2 sets
                    // saleConfirmed, which lets the quick sale in states 47/57 proceed on the next
                    // frame.
                    if (this.msgActions[this.msgIndex] == 3) this.game.changeStatus(9);
                    else if (this.msgActions[this.msgIndex] == 1) {
                        GameUtil.retryCount = 2;
                        this.game.changeStatus(5);
                    } else if (this.msgActions[this.msgIndex] == 2) this.saleConfirmed = true;
                    this.messages[(this.msgIndex++)] = null;
                }
                if ((this.game.consumeKey(2)) || (this.game.consumeKey(1))) {
                    // When the last queued message is of type 0 and gets dismissed, the list
                    // cursors and the entered price and count are reset.
                    if ((this.msgTypes[this.msgIndex] == 0) && (this.msgIndex == this.messages.length - 1)) clearCounters();
                    // Dismissing a notice in state 70 leaves the trade screen, for example after
                    // the notice that no items have been bought.
                    if (TradeScreen.state == 70) reset();
                    this.messages[(this.msgIndex++)] = null;
                    System.gc();
                    this.input.clear();
                }
                // Once the index passes the end, the queue and all its parallel arrays are dropped
                // so the next showDialog starts fresh ones.
                if (this.msgIndex >= this.messages.length) {
                    this.messages = null;
                    this.msgIndex = 0;
                    this.msgModes = null;
                    this.msgActions = null;
                    this.msgButtons = null;
                    this.msgTypes = null;
                    this.hasMessage = false;
                }
                // The state handlers do not run while notices remain, so a queued notice pauses
                // every page.
                return;
            }
            // While a request is out, key presses are discarded; the waiting flag alone re-enters
            // the confirm branches.
            if (this.waiting) this.game.clearKeys();
            switch (TradeScreen.state) {
            case 10:
                this.mainMenuIndex = GameUtil.moveSelection(this.game, this.mainMenuItems, this.mainMenuIndex);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    // Example: index 3, company trade, gives 20 + 30 = 50. input.posY goes back to
                    // 130 for the pages in that section.
                    TradeScreen.state = (20 + this.mainMenuIndex * 10);
                    this.input.posY = 130;
                } else if (this.game.consumeKey(2))
                    reset();
                break;
            case 20:
                this.shopMenuIndex = GameUtil.moveSelection(this.game, this.shopMenuItems, this.shopMenuIndex);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    // loadShopItems may take many frames; returning keeps state 20, so the next
                    // frame, with waiting set, calls it again. With netResult 1 or no rows a
                    // notice is already queued and the menu stays.
                    if (this.shopMenuIndex == 0) {
                        loadShopItems();
                        if ((this.waiting) || (this.netResult == 1) || (this.shopRows == null)) return;
                    } else if (this.shopMenuIndex == 1) {
                        // Selling needs a bag; resetItemCursor sorts it and points itemRows at it
                        // before the list opens.
                        if (this.player.itemTable == null) {
                            showMessage(0, -1, new String[] { "对不起!", "您无道具可出售." });
                            return;
                        }
                        resetItemCursor();
                    }
                    TradeScreen.state = (21 + this.shopMenuIndex);
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 10;
                    this.shopMenuIndex = 0;
                }
                break;
            case 21:
                if (this.shopRows == null) TradeScreen.state = 20;

                this.itemCursor = GameUtil.moveSelection(this.game, this.shopRows, this.itemCursor);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // Values in the order of itemDetailLabels: effect (column 8), price (2),
                    // remaining count (3), effect value (4), the profession name looked up by
                    // column 5, and level (6).
                    this.detailLines = new String[] { this.shopRows[this.itemCursor][8], this.shopRows[this.itemCursor][2], this.shopRows[this.itemCursor][3], this.shopRows[this.itemCursor][4], GameUtil.professionNames[GameUtil.parseIntOrZero(this.shopRows[this.itemCursor][5])], this.shopRows[this.itemCursor][6] };
                    System.gc();
                    TradeScreen.state = 23;
                }
                if (this.game.consumeKey(2)) TradeScreen.state = 20;
                break;
            case 23:
                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.length() <= 0) return;
                    // The checks run in this order: more than the shop's remaining count, zero,
                    // bag room, then cash.
                    int amount = GameUtil.parseIntOrNeg(this.input.text);
                    if (amount > GameUtil.parseIntOrNeg(this.shopRows[this.itemCursor][3])) showMessage(1, 1, new String[] { "数据不对,无法购买!", "您输入的购买数量", "大于剩余道具数量." });
                    else if (amount == 0) showMessage(1, 1, this.errorMessageLines);
                    else {
                        if (checkCarryCapacity(amount)) return;
                        // Cost is the amount times the price in column 2. Example: 3 × 150 = 450
                        // against credit 400 queues the bank dialog with mode 3 and action 1,
                        // whose confirmation switches the game to status 5.
                        if (amount * GameUtil.parseIntOrNeg(this.shopRows[this.itemCursor][2]) > this.player.credit) {
                            showDialog(0, -1, 3, 1, new String[] { "抱歉!", "您的现金不足", "是否转到钱庄？" });
                            return;
                        }

                        // Fields after the prefix, joined by underscores: the player's scoreText,
                        // column 0 of the shop row, the amount and the pinCode.
                        if (!this.waiting) this.requestCode = new StringBuffer().append("800_803_").append(this.player.scoreText).append("_").append(this.shopRows[this.itemCursor][0]).append("_").append(amount).append("_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        // Either still waiting, or failed with the notice already queued by
                        // sendRequest.
                        if ((this.waiting) || (this.netResult == 1)) return;
                        String[] parts = GameUtil.splitString(response, ":");
                        // Reply fields are split on ':': field 0 becomes credit and field 1 coins;
                        // a third field other than "0" adds the task notices built from
                        // GameUtil.selectedItem and GameUtil.textLines.
                        if (parts.length <= 2 || parts[2].equals("0")) {
                            showMessage(0, 0, new String[] { "[购买成功]:", new StringBuffer().append(amount).append("个").append(this.shopRows[this.itemCursor][1]).toString(), new StringBuffer().append("共花费金额:").append(amount * GameUtil.parseIntOrNeg(this.shopRows[this.itemCursor][2])).append(".").toString() });
                        } else {
                            GameUtil.busy = false;
                            showMessage(0, 0, new String[] { "[购买成功]:", new StringBuffer().append(amount).append("个").append(this.shopRows[this.itemCursor][1]).toString(), new StringBuffer().append("共花费金额:").append(amount * GameUtil.parseIntOrNeg(this.shopRows[this.itemCursor][2])).append(".").toString() });
                            // The notice is chosen as money and item together, money alone, or
                            // item alone; textLines counts as an item only when it has more than
                            // eight entries.
                            if ((GameUtil.selectedItem > 0) && (GameUtil.textLines != null) && (GameUtil.textLines.length > 8)) {
                                showMessage(0, 0, new String[] { "**[温馨提示]**", "任务完成任务", "获得双重奖励", new StringBuffer().append("其中金额:").append(GameUtil.selectedItem).toString(), new StringBuffer().append("道具<").append(GameUtil.textLines[0]).append(">一个").toString() });
                            } else if (GameUtil.selectedItem > 0) {
                                showMessage(0, 0, new String[] { "**[温馨提示]**", "任务完成任务", new StringBuffer().append("获得金额:").append(GameUtil.selectedItem).toString() });
                            } else if ((GameUtil.textLines != null) && (GameUtil.textLines.length > 8)) {
                                showMessage(0, 0, new String[] { "**[温馨提示]**", "任务完成任务", new StringBuffer().append("获得道具<").append(GameUtil.textLines[0]).append(">").toString() });
                            }
                            if ((GameUtil.selectedItem > 0) && (GameUtil.textLines != null) && (GameUtil.textLines.length > 8)) {
                                // The room check subtracts the amount just bought, since those
                                // items now occupy the bag as well. Example: itemCapacity 20, pending 15,
                                // amount 4 gives 15 < 16, so the reward item fits.
                                if (this.player.pending < this.player.itemCapacity - amount) this.player.itemTable = this.player.addToRow(this.player.itemTable, GameUtil.textLines, 1, 3, 0);
                                else {
                                    showMessage(0, 0, new String[] { "[抱歉]:", "道具栏已满", "无法加入任务道具" });
                                }
                            }
                            // The reward globals are reset after use so the next reply starts from
                            // zero and null.
                            GameUtil.textLines = null;
                            GameUtil.selectedItem = 0;
                        }
                        // Balances are taken from the reply rather than computed here.
                        this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                        this.player.coins = GameUtil.parseIntOrZero(parts[1]);
                        this.input.setText("");
                        // The new shop count is worked out before column 3 is overwritten.
                        // Example: 10 left and 4 bought gives "6", which is put back after the bag
                        // row is built.
                        String remaining = new StringBuffer().append(GameUtil.parseIntOrNeg(this.shopRows[this.itemCursor][3]) - amount).toString();
                        // the row is added to the bag with the bought amount, then the shop count is restored
                        this.shopRows[this.itemCursor][3] = new StringBuffer().append(amount).toString();
                        // The bag row gets two extra columns (district and street). itemRows and
                        // itemTable end up as the same table.
                        this.itemRows = (this.player.itemTable = this.player.addToRow(this.player.itemTable, withExtraFields(this.shopRows[this.itemCursor]), amount, 3, 0));
                        // State is set before column 3 is restored, but both happen in this frame,
                        // so paint sees the restored count.
                        TradeScreen.state = 21;
                        this.shopRows[this.itemCursor][3] = remaining;
                        System.gc();
                    }
                }
                if (this.game.consumeKey(2)) TradeScreen.state = 21;
                break;
            case 22:
                // The bag can be emptied by other states, so the list is checked again on every
                // frame.
                if (this.player.itemTable == null) {
                    showMessage(0, -1, new String[] { "对不起!", "您无道具可出售." });
                    TradeScreen.state = 20;
                    return;
                }
                this.itemRow = GameUtil.moveSelection(this.game, this.itemRows, this.itemRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    this.detailLines = new String[] { this.itemRows[this.itemRow][8], this.itemRows[this.itemRow][2], this.itemRows[this.itemRow][3], this.itemRows[this.itemRow][4], GameUtil.professionNames[GameUtil.parseIntOrZero(this.itemRows[this.itemRow][5])], this.itemRows[this.itemRow][6] };
                    System.gc();
                    // The hint is created once and cleared when the list is left with key 2, so it
                    // is reused across several sales.
                    if (this.extraLines == null)
                        this.extraLines = new String[] { "[提示]:系统将按当", "前价格的50%回收." };
                    TradeScreen.state = 24;
                }
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = 20;
                    this.extraLines = null;
                }
                break;
            case 24:
                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.equals("")) return;
                    int amount = GameUtil.parseIntOrNeg(this.input.text);
                    if (amount > GameUtil.parseIntOrNeg(this.itemRows[this.itemRow][3]))
                        showMessage(1, 1, new String[] { "抱歉:您输入的", "出售数量大于", "实际拥有数量!" });
                    else if (amount == 0) showMessage(1, 1, this.errorMessageLines);
                    else {
                        if (!this.waiting) this.requestCode = new StringBuffer().append("800_804_").append(this.player.scoreText).append("_").append(this.itemRows[this.itemRow][0]).append("_").append(amount).append("_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult != 0)) { return; }
                        String[] parts = GameUtil.splitString(response, ":");
                        // Example of the adjustment: old credit 9,999,500 and new credit 300 give
                        // -9,999,200, and adding 10,000,000 makes 800.
                        long gained = GameUtil.parseLongOrNeg(parts[0]) - this.player.credit;
                        if (gained < 0L) gained += 10000000L;
                        this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                        this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                        showMessage(0, 0, new String[] { "您出售给系统", new StringBuffer().append(amount).append("个").append(this.itemRows[this.itemRow][1]).toString(), new StringBuffer().append("并获得金额").append(gained).append(".").toString() });
                        this.input.setText("");
                        // The reduced bag becomes both itemRows and itemTable; a null result leads
                        // back to the shop menu since nothing is left to sell.
                        this.itemRows = (this.player.itemTable = this.player.subtractFromRow(this.player.itemTable, this.itemRow, amount, 3, 0));
                        if (this.player.itemTable == null) TradeScreen.state = 20;
                        else {
                            // When the sold row vanished and the cursor was on the last row, it
                            // moves to the new last row. Example: 3 rows with cursor 2, one
                            // removed, leaves 2 rows and cursor 1.
                            if (this.itemRow >= this.itemRows.length) this.itemRow = (this.itemRows.length - 1);
                            TradeScreen.state = 22;
                        }
                    }
                }
                if (this.game.consumeKey(2)) TradeScreen.state = 22;
                break;
            case 30:
                this.tradeMenuIndex = GameUtil.moveSelection(this.game, this.tradeMenuItems, this.tradeMenuIndex);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    // Same wait-and-return pattern as the shop menu: the state changes only once
                    // the rows have arrived.
                    if (this.tradeMenuIndex == 0) {
                        loadTradeItems();
                        if ((this.waiting) || (this.netResult == 1) || (this.tradeRows == null)) return;
                    } else if (this.tradeMenuIndex == 1) {
                        if (this.player.itemTable == null) {
                            showMessage(0, -1, new String[] { "抱歉:您没有任何道具,", "无法进行交易登记!" });
                            return;
                        }
                        resetItemCursor();
                    } else if (this.tradeMenuIndex == 2) {
                        loadTradeRecords();
                        // The history pages draw their price input at y 106.
                        this.input.posY = 106;
                        if ((this.waiting) || (this.netResult == 1) || (this.tradeRecordRows == null)) return;
                    }
                    TradeScreen.state = (31 + this.tradeMenuIndex);
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 10;
                }
                break;
            case 31:
                if (this.tradeRows == null) TradeScreen.state = 30;
                this.tradeRow = GameUtil.moveSelection(this.game, this.tradeRows, this.tradeRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // The labels are made on first use and dropped when the list is left.
                    if (this.tradeActionLines == null) this.tradeActionLines = new String[] { "作用", "价格", "数量", "效果值", "使用职业", "使用等级", "购买数量" };
                    // Listing columns in label order: effect 11, price 5, count 6, effect value 8,
                    // profession looked up by 9, level 10.
                    this.detailLines = new String[] { this.tradeRows[this.tradeRow][11], this.tradeRows[this.tradeRow][5], this.tradeRows[this.tradeRow][6], this.tradeRows[this.tradeRow][8], GameUtil.professionNames[GameUtil.parseIntOrZero(this.tradeRows[this.tradeRow][9])], this.tradeRows[this.tradeRow][10] };
                    System.gc();
                    TradeScreen.state = 34;
                }
                else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 30;
                    this.tradeActionLines = null;
                }
                break;
            case 34:
                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.length() <= 0) return;
                    int amount = GameUtil.parseIntOrNeg(this.input.text);
                    // The amount may not exceed the listing's count in column 6.
                    if (amount > GameUtil.parseIntOrNeg(this.tradeRows[this.tradeRow][6])) showMessage(1, 1, new String[] { "[抱歉]：请输入正确的", "购买数量!" });
                    else if (amount == 0) showMessage(1, 1, this.errorMessageLines);
                    else {
                        // Here cash is checked before bag room, the reverse of the shop's order.
                        if (amount * GameUtil.parseIntOrNeg(this.tradeRows[this.tradeRow][5]) > this.player.credit) {
                            showDialog(0, 0, 3, 1, new String[] { "[抱歉]:", "您的现金不足", "是否转到钱庄？" });
                            return;
                        }
                        if (checkCarryCapacity(amount)) return;
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1205_").append(this.player.scoreText).append("_").append(this.tradeRows[this.tradeRow][0]).append("_").append(amount).append("_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        String[] parts = GameUtil.splitString(response, ":");
                        // paid is the old credit minus the new one, with the same 10,000,000
                        // adjustment as the shop sale when the difference is negative.
                        long paid = GameUtil.parseLongOrNeg(parts[0]);
                        paid = this.player.credit - paid;
                        if (paid < 0L) paid += 10000000L;
                        showMessage(0, 0, new String[] { new StringBuffer().append("您已支付金额").append(paid).toString(), new StringBuffer().append("成功购买").append(amount).append("个").toString(), new StringBuffer().append("道具:").append(this.tradeRows[this.tradeRow][4]).append(".").toString() });
                        this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                        this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                        // Listing columns rearranged into the bag's column order used elsewhere:
                        // the value sent in requests (3), name (4), price (5), the bought count,
                        // effect value (8), profession (9), level (10), marker (7), effect (11),
                        // then 12 and 13.
                        String[] boughtRow = { this.tradeRows[this.tradeRow][3], this.tradeRows[this.tradeRow][4], this.tradeRows[this.tradeRow][5], new StringBuffer().append(amount).toString(), this.tradeRows[this.tradeRow][8], this.tradeRows[this.tradeRow][9], this.tradeRows[this.tradeRow][10], this.tradeRows[this.tradeRow][7], this.tradeRows[this.tradeRow][11], this.tradeRows[this.tradeRow][12], this.tradeRows[this.tradeRow][13] };
                        this.player.itemTable = this.player.addToRow(this.player.itemTable, boughtRow, amount, 3, 0);
                        // The listing's count in column 6 drops by the amount; a null table sends
                        // the player back to the menu.
                        this.tradeRows = this.player.subtractFromRow(this.tradeRows, this.tradeRow, amount, 6, -1);
                        System.gc();
                        if (this.tradeRows != null) {
                            if (this.tradeRow >= this.tradeRows.length) this.tradeRow = (this.tradeRows.length - 1);
                            TradeScreen.state = 31;
                        } else {
                            TradeScreen.state = 30;
                        }
                    }
                } else if (this.game.consumeKey(2)) TradeScreen.state = 31;
                break;
            case 35:
                this.input.update();
                // One TextInput edits two values, and keys 16/15 swap which one it holds. Swapping
                // saves the current text into the value being left and loads the other value (or
                // clears the input when that value is not positive). sellCount is the value checked
                // against the owned count and removed from the bag. sellPrice is sent first in the
                // request.
                if (this.game.consumeKey(16) && this.editingSellPrice) {
                    if (this.input.text.length() <= 0) this.sellPrice = 0;
                    else this.sellPrice = GameUtil.parseIntOrNeg(this.input.text);
                    if (this.sellCount > 0)
                        this.input.setText(new StringBuffer().append(this.sellCount).toString());
                    else this.input.clear();
                    this.editingSellPrice = false;
                } else if (this.game.consumeKey(15) && !this.editingSellPrice) {
                    if (this.input.text.equals("")) this.sellCount = 0;
                    else this.sellCount = GameUtil.parseIntOrNeg(this.input.text);
                    if (this.sellPrice > 0)
                        this.input.setText(new StringBuffer().append(this.sellPrice).toString());
                    else this.input.clear();
                    this.editingSellPrice = true;
                }
                else if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.length() <= 0) return;
                    int amount = GameUtil.parseIntOrNeg(this.input.text);
                    if (this.editingSellPrice) this.sellPrice = amount;
                    else this.sellCount = amount;
                    // sellCount may not exceed the owned count in column 3 of the selected bag row.
                    // Both values must be positive before anything is sent.
                    if (this.sellCount > GameUtil.parseIntOrNeg(this.itemRows[this.itemRow][3]))
                        showMessage(1, 1, new String[] { "[抱歉]：请输入", "正确的登记数量!" });
                    else if ((this.sellCount <= 0) || (this.sellPrice <= 0)) showMessage(1, 1, this.errorMessageLines);
                    else {
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1206_").append(this.player.scoreText).append("_").append(this.itemRows[this.itemRow][0]).append("_").append(this.sellPrice).append("_").append(this.sellCount).append("_").append(this.player.pinCode).toString();
                        sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        // The bag loses the registered count from the selected row once the server
                        // has accepted the listing.
                        this.player.itemTable = this.player.subtractFromRow(this.player.itemTable, this.itemRow, this.sellCount, 3, 0);
                        TradeScreen.state = 30;
                        // Cleared so the next registration starts on the count field.
                        this.editingSellPrice = false;
                        showMessage(0, 0, new String[] { "[登记成功]:", new StringBuffer().append("您已登记").append(this.sellCount).append("个").toString(), new StringBuffer(String.valueOf(this.itemRows[this.itemRow][1])).append("到交易中心!").toString() });
                    }
                } else if (this.game.consumeKey(2)) TradeScreen.state = 32;
                break;
            case 32:
                if (this.itemRows == null) TradeScreen.state = 30;
                // Moving over player.itemTable reads the same table as itemRows after
                // resetItemCursor.
                this.itemRow = GameUtil.moveSelection(this.game, this.player.itemTable, this.itemRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    this.detailLines = new String[] { this.itemRows[this.itemRow][8], this.itemRows[this.itemRow][2], this.itemRows[this.itemRow][3], this.itemRows[this.itemRow][4], GameUtil.professionNames[GameUtil.parseIntOrZero(this.itemRows[this.itemRow][5])], this.itemRows[this.itemRow][6] };
                    System.gc();
                    TradeScreen.state = 35;
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 30;
                }
                break;
            case 33:
                if (this.tradeRecordRows == null) TradeScreen.state = 30;
                this.tradeRecordRow = GameUtil.moveSelection(this.game, this.tradeRecordRows, this.tradeRecordRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // Record columns 4, 5 and 6 fill the name, price and count lines of
                    // sellLabels.
                    this.detailLines = new String[] { this.tradeRecordRows[this.tradeRecordRow][4], this.tradeRecordRows[this.tradeRecordRow][5], this.tradeRecordRows[this.tradeRecordRow][6] };
                    System.gc();
                    // actionIndex goes back to 0 so the change-price action is preselected.
                    this.actionIndex = 0;
                    TradeScreen.state = 36;
                } else  if (this.game.consumeKey(2))
                    TradeScreen.state = 30;
                break;
            case 36:
                // The input is updated before moveSelection, so one frame handles both typing and
                // a change of action.
                this.input.update();
                this.actionIndex = GameUtil.moveSelection(this.game, this.priceActionItems, this.actionIndex);
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = 33;
                    this.input.clear();
                } else if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting))
                    if (this.actionIndex == 0) {
                        if (this.input.text.equals("")) return;
                        int price = GameUtil.parseIntOrNeg(this.input.text);
                        if (price == 0) {
                            showMessage(1, 1, this.errorMessageLines);
                            return;
                        }
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1211_").append(this.player.scoreText).append("_").append(this.tradeRecordRows[this.tradeRecordRow][0]).append("_").append(price).append("_").append(this.player.pinCode).toString();
                        sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        TradeScreen.state = 30;
                        showMessage(0, 0, new String[] { "更改价格成功!" });
                    } else if (this.actionIndex == 1) {
                        // Withdrawing puts the listed count from column 6 back into the bag, so it
                        // has to fit first.
                        if (checkCarryCapacity(GameUtil.parseIntOrNeg(this.tradeRecordRows[this.tradeRecordRow][6]))) return;
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1213_").append(this.player.scoreText).append("_").append(this.tradeRecordRows[this.tradeRecordRow][0]).append("_").append(this.player.pinCode).toString();
                        sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        // The same listing-to-bag column mapping as a purchase in state 34, with
                        // the listed count from column 6.
                        String[] returnedRow = { this.tradeRecordRows[this.tradeRecordRow][3], this.tradeRecordRows[this.tradeRecordRow][4], this.tradeRecordRows[this.tradeRecordRow][5], this.tradeRecordRows[this.tradeRecordRow][6], this.tradeRecordRows[this.tradeRecordRow][8], this.tradeRecordRows[this.tradeRecordRow][9], this.tradeRecordRows[this.tradeRecordRow][10], this.tradeRecordRows[this.tradeRecordRow][7], this.tradeRecordRows[this.tradeRecordRow][11], this.tradeRecordRows[this.tradeRecordRow][12], this.tradeRecordRows[this.tradeRecordRow][13] };
                        this.itemRows = (this.player.itemTable = this.player.addToRow(this.player.itemTable, returnedRow, GameUtil.parseIntOrNeg(this.tradeRecordRows[this.tradeRecordRow][6]), 3, 0));
                        // The withdrawn record is removed; with none left the menu reopens,
                        // otherwise the record list does.
                        this.tradeRecordRows = GameUtil.removeRow(this.tradeRecordRows, this.tradeRecordRow);
                        if (this.tradeRecordRows == null) TradeScreen.state = 30;
                        else TradeScreen.state = 33;
                        showMessage(0, 0, new String[] { "[操作成功]:", "您已将道具:", new StringBuffer().append(returnedRow[1]).toString(), "从交易中心取消登记!" });
                        System.gc();
                    }
                break;
            case 40:
                this.estateMenuIndex = GameUtil.moveSelection(this.game, this.estateMenuItems, this.estateMenuIndex);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.estateMenuIndex == 0) {
                        // The 1 after scoreText is where the company menu sends 2 with the same
                        // prefix.
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1207_").append(this.player.scoreText).append("_1_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        // Listings arrive as rows split by '&' with fields split by ':'; the
                        // record list under index 3 uses '|' between fields.
                        this.houseRows = GameUtil.splitTable(response, "&", ":");
                        if (this.houseRows == null) {
                            showMessage(0, -1, new String[] { "[抱歉]:", "交易中心的房", "产已经售空!" });
                            return;
                        }
                        this.recordLabels = new String[] { "区段", "街段", "名称", "月现金流", "登记价格" };
                    } else if ((this.estateMenuIndex == 1) || (this.estateMenuIndex == 2)) {
                        if (this.player.houseTable == null) {
                            showMessage(0, -1, new String[] { "[抱歉]:", "您的房产为空", "无法为您登记!" });
                            return;
                        }
                        // The register page gets a sixth label for the price input; the quick-sale
                        // page has none.
                        if (this.estateMenuIndex == 1)
                            this.recordLabels = new String[] { "区段", "街段", "名称", "月现金流", "成本", "登记价格" };
                        else this.recordLabels = new String[] { "区段", "街段", "名称", "月现金流", "成本" };
                        // estateRows points at houseTable; saleConfirmed is cleared so a quick
                        // sale needs a fresh confirmation.
                        this.estateRows = this.player.houseTable;
                        this.saleConfirmed = false;
                    } else if (this.estateMenuIndex == 3) {
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1210_").append(this.player.scoreText).append("_1_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        this.houseRecordRows = GameUtil.splitTable(response, "&", "|");
                        if (this.houseRecordRows == null) {
                            showMessage(0, -1, new String[] { "[抱歉]:", "您没有登记房产!" });
                            return;
                        }
                        this.recordLabels = new String[] { "区段", "街段", "名称", "价格", "输入价格" };
                    }
                    TradeScreen.state = (41 + this.estateMenuIndex);
                } else if (this.game.consumeKey(2)) { TradeScreen.state = 10; }
                break;
            case 41:
                if (this.houseRows == null) TradeScreen.state = 40;

                this.houseRow = GameUtil.moveSelection(this.game, this.houseRows, this.houseRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // Columns in label order: district 1, street 2, name 4, monthly cash flow 6,
                    // price 5.
                    this.detailLines = new String[] { this.houseRows[this.houseRow][1], this.houseRows[this.houseRow][2], this.houseRows[this.houseRow][4], this.houseRows[this.houseRow][6], this.houseRows[this.houseRow][5] };
                    System.gc();
                    TradeScreen.state = 45;
                }
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = 40;
                }
                break;
            case 42:
                openSellPage(46);
                break;
            case 43:
                openSellPage(47);
                break;
            case 44:
                if (this.houseRecordRows == null) TradeScreen.state = 40;

                this.houseRecordRow = GameUtil.moveSelection(this.game, this.houseRecordRows, this.houseRecordRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // Record columns for district, street, name and price; the fifth label
                    // captions the price input.
                    this.detailLines = new String[] { this.houseRecordRows[this.houseRecordRow][1], this.houseRecordRows[this.houseRecordRow][2], this.houseRecordRows[this.houseRecordRow][4], this.houseRecordRows[this.houseRecordRow][5] };
                    System.gc();
                    this.actionIndex = 0;
                    TradeScreen.state = 48;
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 40;
                }
                break;
            case 45:
                // At or above the property limit no purchase is attempted: the notice is queued once and the list returns.
                if (this.player.turnCount >= this.player.propertyLimit) {
                    showDialog(0, 0, 2, 0, new String[] { "[抱歉]:", "房产数目达到上限", "无法添加新的房产", new StringBuffer().append("当前级别上限值").append(this.player.propertyLimit).toString() });
                    TradeScreen.state = 41;
                    break;
                }
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    // The listing price in column 5 is compared with credit before anything is
                    // sent.
                    if (GameUtil.parseIntOrNeg(this.houseRows[this.houseRow][5]) > this.player.credit) {
                        showDialog(0, 0, 3, 1, new String[] { "[抱歉]:", "您的现金不足", "是否转到钱庄？" });
                        return;
                    }
                    if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1201_").append(this.player.scoreText).append("_").append(this.houseRows[this.houseRow][0]).append("_").append(this.player.pinCode).toString();
                    String response = sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) return;
                    String[] parts = GameUtil.splitString(response, ":");
                    // Same old-minus-new calculation and 10,000,000 adjustment as the item
                    // purchase.
                    long paid = this.player.credit - GameUtil.parseLongOrNeg(parts[0]);
                    if (paid < 0L) paid += 10000000L;
                    String ownedId = parts[2];
                    // The bought row in the owned-table layout read elsewhere: district, street,
                    // column 3, name, cash flow, the value from reply field 2 (later sent as
                    // column 5), zeros for columns 6 and 7, and the price as column 8, shown as
                    // cost on the sale pages.
                    String[] boughtRow = { this.houseRows[this.houseRow][1], this.houseRows[this.houseRow][2], this.houseRows[this.houseRow][3], this.houseRows[this.houseRow][4], this.houseRows[this.houseRow][6], ownedId, "0", "0", this.houseRows[this.houseRow][5] };
                    this.estateRows = (this.player.houseTable = this.player.advanceStep(this.player.houseTable, boughtRow, 4, 0, 0));
                    showMessage(0, 0, new String[] { "[交易成功]:", "您已购得房产", new StringBuffer(String.valueOf(this.houseRows[this.houseRow][4])).append(".").toString(), new StringBuffer().append("花费金额:").append(paid).toString() });
                    this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                    this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                    System.gc();
                    // The bought listing leaves the list; with none left the menu reopens.
                    this.houseRows = GameUtil.removeRow(this.houseRows, this.houseRow);
                    if (this.houseRows == null) TradeScreen.state = 40;
                    else TradeScreen.state = 41;
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 41;
                }
                break;
            case 48:
                this.input.update();
                this.actionIndex = GameUtil.moveSelection(this.game, this.priceActionItems, this.actionIndex);
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = 44;
                    this.input.clear();
                } else  if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.actionIndex == 0) {
                        if (this.input.text.equals("")) return;
                        int price = GameUtil.parseIntOrNeg(this.input.text);
                        // A new price may not be lower than column 6 of the listing, its
                        // mortgage.
                        if (price < GameUtil.parseIntOrNeg(this.houseRecordRows[this.houseRecordRow][6])) {
                            showMessage(1, 1, new String[] { "交易价格不得低于", "此房产的抵押贷款:", this.houseRecordRows[this.houseRecordRow][6] });
                            return;
                        }

                        // The price is sent as typed, followed by 1 where state 58 sends 2.
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1212_").append(this.player.scoreText).append("_").append(this.houseRecordRows[this.houseRecordRow][0]).append("_").append(this.input.text).append("_").append("1").append("_").append(this.player.pinCode).toString();
                        sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        TradeScreen.state = 40;
                        showMessage(0, 0, new String[] { "价格更改成功!" });
                        this.input.clear();
                    } else if (this.actionIndex == 1) {
                        // Withdrawing sends record columns 0 and 8; the reply fields form the row
                        // put back into houseTable, and fields 0, 1 and 3 fill the notice.
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1214_").append(this.player.scoreText).append("_").append(this.houseRecordRows[this.houseRecordRow][0]).append("_").append(this.houseRecordRows[this.houseRecordRow][8]).append("_").append("1").append("_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        String[] parts = GameUtil.splitString(response, ":");
                        this.estateRows = (this.player.houseTable = this.player.advanceStep(this.player.houseTable, parts, 4, 0, -1));
                        showMessage(0, 0, new String[] { "[操作成功]:", new StringBuffer().append("您已将").append(parts[0]).append(parts[1]).toString(), new StringBuffer().append("房产:").append(parts[3]).toString(), "从交易中心取消登记!" });
                        this.houseRecordRows = GameUtil.removeRow(this.houseRecordRows, this.houseRecordRow);
                        if (this.houseRecordRows == null) TradeScreen.state = 40;
                        else TradeScreen.state = 44;
                        System.gc();
                    }
                }
                break;
            case 47:
                // A quick sale takes two passes. The first key press only queues a confirm dialog
                // with action 2. Confirming it sets saleConfirmed, which re-enters this branch
                // without a key and sends the request. saleConfirmed stays set through the polling
                // frames.
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting) || (this.saleConfirmed)) {
                    if (!this.saleConfirmed) {
                        showDialog(0, 0, 3, 2, new String[] { "系统将以您已支付", "金额的50%收购", "确定出售？" });
                        return;
                    }
                    // Sends columns 2 and 5 of the selected owned house.
                    if (!this.waiting) this.requestCode = new StringBuffer().append("1000_1003_").append(this.player.scoreText).append("_").append(this.estateRows[this.estateRow][2]).append("_").append(this.estateRows[this.estateRow][5]).append("_").append(this.player.pinCode).toString();
                    String response = sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) {
                        // A failed sale clears saleConfirmed so the dialog must be confirmed again
                        // before the next attempt.
                        if (this.netResult == 1) this.saleConfirmed = false;
                        return;
                    }
                    String[] parts = GameUtil.splitString(response, ":");
                    // Reply field 2 is the amount received; it is shown in the notice and passed
                    // to retreatStep together with the cost from column 4.
                    int amount = GameUtil.parseIntOrNeg(parts[2]);
                    this.estateRows = (this.player.houseTable = this.player.retreatStep(this.player.houseTable, this.estateRow, GameUtil.parseIntOrNeg(this.estateRows[this.estateRow][4]), amount, 0));
                    this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                    this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                    TradeScreen.state = 40;
                    showMessage(0, 0, new String[] { "[卖出成功]:", new StringBuffer().append("获得金额:").append(amount).toString(), new StringBuffer().append("总现金额:").append(this.player.credit).append(".").toString() });
                    this.saleConfirmed = false;
                    System.gc();
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 40;
                }
                break;
            case 46:
                if (this.player.houseTable == null) TradeScreen.state = 40;

                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.equals("")) return;
                    // The price must be nonzero and not below the mortgage in column 6. Example: a
                    // mortgage of 5000 rejects 4800 and accepts 5000.
                    int price = GameUtil.parseIntOrNeg(this.input.text);
                    if (price == 0) {
                        showMessage(1, 1, this.errorMessageLines);
                        return;
                    }
                    if (price < GameUtil.parseIntOrNeg(this.player.houseTable[this.estateRow][6])) {
                        showMessage(1, 1, new String[] { "登记价格不得低于", "此房产抵押贷款:", this.player.houseTable[this.estateRow][6] });
                        return;
                    }
                    // Sends owned columns 2 and 5 and the price.
                    if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1202_").append(this.player.scoreText).append("_").append(this.estateRows[this.estateRow][2]).append("_").append(this.estateRows[this.estateRow][5]).append("_").append(price).append("_").append(this.player.pinCode).toString();
                    sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) return;
                    // retreatStep is given column 7 of the registered house; the cursor is then
                    // clamped as in state 24.
                    this.estateRows = (this.player.houseTable = this.player.retreatStep(this.player.houseTable, this.estateRow, GameUtil.parseIntOrNeg(this.estateRows[this.estateRow][7]), 0, -1));
                    showMessage(0, 0, new String[] { "[登记成功]:", "您的登记价格是", this.input.text });
                    this.input.clear();
                    if (this.estateRows == null) TradeScreen.state = 40;
                    else {
                        if (this.estateRow >= this.estateRows.length) this.estateRow = (this.estateRows.length - 1);
                        TradeScreen.state = 42;
                    }
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 42;
                }
                break;
            case 50:
                this.companyMenuIndex = GameUtil.moveSelection(this.game, this.companyMenuItems, this.companyMenuIndex);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.companyMenuIndex == 0) {
                        // Same listing request as the house menu, with 2 in place of 1.
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1207_").append(this.player.scoreText).append("_2_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        // Same row and field separators as the house listings.
                        this.companyRows = GameUtil.splitTable(response, "&", ":");
                        if (this.companyRows == null) {
                            showMessage(0, -1, new String[] { "[抱歉]:", "系统无交易的企业!" });
                            return;
                        }
                        this.recordLabels = new String[] { "区段", "街段", "名称", "月现金流", "登记价格" };
                    } else if ((this.companyMenuIndex == 1) || (this.companyMenuIndex == 2)) {
                        if (this.player.companyTable == null) {
                            showMessage(0, -1, new String[] { "[抱歉]:", "您无可交易的企业!" });
                            return;
                        }
                        if (this.companyMenuIndex == 1)
                            this.recordLabels = new String[] { "区段", "街段", "名称", "月现金流", "成本", "登记价格" };
                        else this.recordLabels = new String[] { "区段", "街段", "名称", "月现金流", "成本" };
                        // businessRows points at companyTable, as estateRows does at houseTable
                        // for houses; saleConfirmed is cleared for the same reason.
                        this.businessRows = this.player.companyTable;
                        this.saleConfirmed = false;
                    }
                    else if (this.companyMenuIndex == 3) {
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1210_").append(this.player.scoreText).append("_2_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        // Records use '|' between fields, like the house records.
                        this.companyRecordRows = GameUtil.splitTable(response, "&", "|");
                        if (this.companyRecordRows == null) {
                            showMessage(0, -1, new String[] { "[抱歉]:", "您无企业交易", "记录可查询!" });
                            return;
                        }
                        this.recordLabels = new String[] { "区段", "街段", "名称", "价格", "输入价格" };
                    }
                    TradeScreen.state = (51 + this.companyMenuIndex);
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 10;
                }
                break;
            case 51:
                if (this.companyRows == null) TradeScreen.state = 50;

                this.companyRow = GameUtil.moveSelection(this.game, this.companyRows, this.companyRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    // Same column mapping as the house listing in state 41.
                    this.detailLines = new String[] { this.companyRows[this.companyRow][1], this.companyRows[this.companyRow][2], this.companyRows[this.companyRow][4], this.companyRows[this.companyRow][6], this.companyRows[this.companyRow][5] };
                    System.gc();
                    TradeScreen.state = 55;
                }
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = 50;
                }
                break;
            case 52:
                openCompanyPage(56);
                break;
            case 53:
                openCompanyPage(57);
                break;
            case 54:
                if (this.companyRecordRows == null) TradeScreen.state = 50;

                this.companyIndex = GameUtil.moveSelection(this.game, this.companyRecordRows, this.companyIndex);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    this.detailLines = new String[] { this.companyRecordRows[this.companyIndex][1], this.companyRecordRows[this.companyIndex][2], this.companyRecordRows[this.companyIndex][4], this.companyRecordRows[this.companyIndex][5] };
                    this.actionIndex = 0;
                    System.gc();
                    TradeScreen.state = 58;
                }
                else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 50;
                }break;
            case 55:
                // The same limit test as for houses, against the same turnCount and propertyLimit.
                if (this.player.turnCount >= this.player.propertyLimit) {
                    showDialog(0, 0, 2, 0, new String[] { "[抱歉]:", "物业数目达到上限", "无法添加新的物业", new StringBuffer().append("当前级别上限值").append(this.player.propertyLimit).toString() });
                    TradeScreen.state = 51;
                    break;
                }
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    // The listing price in column 5 is compared with credit before anything is
                    // sent.
                    if (GameUtil.parseIntOrNeg(this.companyRows[this.companyRow][5]) > this.player.credit) {
                        showDialog(0, 0, 3, 1, new String[] { "[抱歉]:", "您的现金不足", "是否转到钱庄？" });
                        return;
                    }
                    if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1203_").append(this.player.scoreText).append("_").append(this.companyRows[this.companyRow][0]).append("_").append(this.player.pinCode).toString();
                    String response = sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) return;
                    String[] parts = GameUtil.splitString(response, ":");
                    long paid = this.player.credit - GameUtil.parseLongOrNeg(parts[0]);
                    if (paid < 0L) paid += 10000000L;
                    String ownedId = parts[2];
                    // Same owned-table layout as a bought house, with the reply's field 2 as
                    // column 5.
                    String[] boughtRow = { this.companyRows[this.companyRow][1], this.companyRows[this.companyRow][2], this.companyRows[this.companyRow][3], this.companyRows[this.companyRow][4], this.companyRows[this.companyRow][6], ownedId, "0", "0", this.companyRows[this.companyRow][5] };
                    this.estateRows = (this.player.companyTable = this.player.advanceStep(this.player.companyTable, boughtRow, 4, 0, 1));
                    System.gc();
                    showMessage(0, 0, new String[] { "[交易成功]:", "您已购得企业", new StringBuffer(String.valueOf(this.companyRows[this.companyRow][4])).append(".").toString(), new StringBuffer().append("花费金额:").append(paid).toString() });
                    this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                    this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                    this.companyRows = GameUtil.removeRow(this.companyRows, this.companyRow);
                    if (this.companyRows == null) TradeScreen.state = 50;
                    else TradeScreen.state = 51;
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 51;
                }
                break;
            case 58:
                this.input.update();
                this.actionIndex = GameUtil.moveSelection(this.game, this.priceActionItems, this.actionIndex);
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = 54;
                    this.input.clear();
                } else if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.actionIndex == 0) {
                        if (this.input.text.length() <= 0) return;
                        int price = GameUtil.parseIntOrNeg(this.input.text);
                        // The new price may not be below the mortgage in column 6 of the record.
                        if (price < GameUtil.parseIntOrNeg(this.companyRecordRows[this.companyIndex][6])) {
                            showMessage(1, 1, new String[] { "交易价格不得低于", "此企业的抵押贷款:", this.companyRecordRows[this.companyIndex][6] });
                            return;
                        }
                        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1212_").append(this.player.scoreText).append("_").append(this.companyRecordRows[this.companyIndex][0]).append("_").append(this.input.text).append("_").append("2").append("_").append(this.player.pinCode).toString();
                        sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        TradeScreen.state = 50;
                        showMessage(0, 0, new String[] { "价格更改成功!" });
                    } else
                        if (this.actionIndex == 1) {
                            // Withdrawal as in state 48 but with 2; the reply fields form the row
                            // put back into companyTable.
                            if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1214_").append(this.player.scoreText).append("_").append(this.companyRecordRows[this.companyIndex][0]).append("_").append(this.companyRecordRows[this.companyIndex][8]).append("_").append("2").append("_").append(this.player.pinCode).toString();
                            String response = sendRequest(this.requestCode);
                            if ((this.waiting) || (this.netResult == 1)) return;
                            String[] parts = GameUtil.splitString(response, ":");
                            this.businessRows = (this.player.companyTable = this.player.advanceStep(this.player.companyTable, parts, 4, 0, -1));
                            TradeScreen.state = 50;
                            showMessage(0, 0, new String[] { "[操作成功]:", new StringBuffer().append("您已将").append(parts[0]).append(parts[1]).toString(), new StringBuffer().append("企业:").append(parts[3]).toString(), "从交易中心取消登记!" });
                            this.companyRecordRows = GameUtil.removeRow(this.companyRecordRows, this.companyIndex);
                            System.out.println("3");
                            if (this.companyRecordRows == null) {
                                TradeScreen.state = 50;
                            } else TradeScreen.state = 54;
                            System.gc();
                        }
                }break;
            case 57:
                // Same two-pass confirm as state 47. saleConfirmed set by the dialog re-enters here
                // and sends the request.
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting) || (this.saleConfirmed)) {
                    if (!this.saleConfirmed) {
                        showDialog(0, 0, 3, 2, new String[] { "系统将以您已支付", "金额的50%收购", "确定出售？" });
                        return;
                    }
                    // Sends columns 2 and 5 of the selected owned company, as state 47 does for
                    // houses.
                    if (!this.waiting) this.requestCode = new StringBuffer().append("1000_1004_").append(this.player.scoreText).append("_").append(this.businessRows[this.businessIndex][2]).append("_").append(this.businessRows[this.businessIndex][5]).append("_").append(this.player.pinCode).toString();
                    String response = sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) {
                        if (this.netResult == 1) this.saleConfirmed = false;
                        return;
                    }
                    String[] parts = GameUtil.splitString(response, ":");
                    // Reply field 2 is the amount received, passed to retreatStep with the cost
                    // from column 4.
                    int amount = GameUtil.parseIntOrNeg(parts[2]);
                    this.businessRows = (this.player.companyTable = this.player.retreatStep(this.player.companyTable, this.businessIndex, GameUtil.parseIntOrNeg(this.businessRows[this.businessIndex][4]), amount, 1));
                    this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                    this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                    showMessage(0, 0, new String[] { "[企业卖出成功]:", new StringBuffer().append("卖出获得金额:").append(amount).toString(), new StringBuffer().append("总现金额:").append(this.player.credit).append(".").toString() });
                    this.saleConfirmed = false;
                    TradeScreen.state = 50;
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 50;
                }break;
            case 56:
                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.equals("")) return;
                    int price = GameUtil.parseIntOrNeg(this.input.text);
                    if (price == 0) {
                        showMessage(1, 1, this.errorMessageLines);
                        return;
                    }
                    // Same mortgage floor as the house register page, read from column 6.
                    if (price < GameUtil.parseIntOrNeg(this.businessRows[this.businessIndex][6])) {
                        showMessage(1, 1, new String[] { "登记价格不得低于", "此企业抵押贷款:", this.businessRows[this.businessIndex][6] });
                        return;
                    }
                    if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1204_").append(this.player.scoreText).append("_").append(this.businessRows[this.businessIndex][2]).append("_").append(this.businessRows[this.businessIndex][5]).append("_").append(price).append("_").append(this.player.pinCode).toString();
                    sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) return;
                    // retreatStep is given column 7; the cursor is then clamped to the new last
                    // row if needed.
                    this.businessRows = (this.player.companyTable = this.player.retreatStep(this.player.companyTable, this.businessIndex, GameUtil.parseIntOrNeg(this.businessRows[this.businessIndex][7]), 0, -1));
                    showMessage(0, 0, new String[] { "[企业登记成功]:", "您的登记价格是", this.input.text });
                    this.input.clear();
                    if (this.businessRows == null) TradeScreen.state = 50;
                    else {
                        if (this.businessIndex >= this.businessRows.length) this.businessIndex = (this.businessRows.length - 1);
                        TradeScreen.state = 52;
                    }
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 52;
                }break;
            case 60:
                // The first visit fills marketRows from the record store and sets idleTicks to
                // 1500, so the increment below makes it 1501 and quotes are requested on this same
                // frame.
                if (!this.marketLoaded) {
                    loadMarket();
                    this.marketLoaded = true;
                    this.idleTicks = 1500;
                }
                this.idleTicks += 1;
                // refresh quotes periodically, on key 8 or while a request is pending
                if ((this.idleTicks > 1500) || (this.game.isKeyDown(8)) || (this.waiting)) {
                    updateMarketRows(0, this.marketRows.length);
                    this.idleTicks = 0;
                }
                if (!this.listFocused) {
                    this.marketRow = GameUtil.moveSelection(this.game, this.marketRows, this.marketRow);
                    // Confirm on a row opens the action menu; back from the list returns to the
                    // main menu.
                    if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) this.listFocused = true;
                    if (this.game.consumeKey(2)) TradeScreen.state = 10;
                }
                else if (this.listFocused) {
                    this.marketMenuIndex = GameUtil.moveSelection(this.game, this.marketMenuItems, this.marketMenuIndex);
                    if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                        // The owned list needs at least one stock, otherwise a notice is queued
                        // and the menu stays.
                        if (this.marketMenuIndex == 3) {
                            if (this.player.stockTable == null) {
                                showMessage(1, 1, new String[] { "[抱歉]:", "您没有股票可操作!" });
                                return;
                            }
                            TradeScreen.state = 61;
                        } else {
                            // Values for stockDetailLabels: name (1), price (2), remaining shares
                            // (3) and the player's shares from countOwnedItem.
                            this.detailLines = new String[] { this.marketRows[this.marketRow][1], this.marketRows[this.marketRow][2], this.marketRows[this.marketRow][3], new StringBuffer().append(countOwnedItem()).toString() };
                            System.gc();
                            this.returnState = 60;
                            TradeScreen.state = (62 + this.marketMenuIndex);
                        }
                        this.listFocused = false;
                    }
                    // Leaving the menu gives up a pending request and sets idleTicks to 1500 so a
                    // refresh starts on the next frame.
                    if (this.game.consumeKey(2)) {
                        this.listFocused = false;
                        this.waiting = false;
                        this.idleTicks = 1500;
                    }
                }
                break;
            case 61:
                // The counter keeps running here, so a return to 60 after enough frames refreshes
                // at once.
                this.idleTicks += 1;
                if (!this.listFocused) {
                    this.ownedRow = GameUtil.moveSelection(this.game, this.player.stockTable, this.ownedRow);
                    if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) this.listFocused = true;
                    if (this.game.consumeKey(2)) {
                        TradeScreen.state = 10;
                    }
                }
                else if (this.listFocused) {
                    this.myStockMenuIndex = GameUtil.moveSelection(this.game, this.myStockMenuItems, this.myStockMenuIndex);
                    if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                        if (this.myStockMenuIndex != 3) {
                            int found = 0;
                            // Finds the market row with the same code; the last match wins, and
                            // row 0 is used when none matches.
                            for (int row = 0; row < this.marketRows.length; ++row) {
                                if (this.marketRows[row][0].equals(this.player.stockTable[this.ownedRow][0]))
                                    found = row;
                            }
                            // The owned count comes from column 2 of the owned row.
                            this.detailLines = new String[] { this.marketRows[found][1], this.marketRows[found][2], this.marketRows[found][3], this.player.stockTable[this.ownedRow][2] };
                            System.gc();
                            this.returnState = 61;
                            TradeScreen.state = (62 + this.myStockMenuIndex);
                        } else {
                            TradeScreen.state = 60;
                        }
                        this.listFocused = false;
                    } else if (this.game.consumeKey(2))
                        this.listFocused = false;
                }
                break;
            case 62:
                if (this.game.consumeKey(2)) TradeScreen.state = this.returnState;
                break;
            case 63:
                this.idleTicks += 1;
                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.input.text.equals("")) return;
                    int amount = GameUtil.parseIntOrNeg(this.input.text);
                    // Code and name come from the owned row when entered from state 61 and from
                    // the market row otherwise.
                    String stockCode = this.returnState == 61 ? this.player.stockTable[this.ownedRow][0] :
                            this.marketRows[this.marketRow][0];
                    String stockName = this.returnState == 61 ? this.player.stockTable[this.ownedRow][1] :
                            this.marketRows[this.marketRow][1];
                    // Set only on the first frame so the polling frames keep it; from the owned
                    // list it is remapped to the market row with the same code.
                    if (!this.waiting) this.selectedIndex = this.marketRow;
                    if ((this.returnState == 61) && (!this.waiting)) {
                        int row = 0;
                        while ((this.marketRows != null) && (row < this.marketRows.length)) {
                            if (this.marketRows[row][0].equals(stockCode)) {
                                this.selectedIndex = row;
                                // Setting row to the length ends the loop after the first match.
                                row = this.marketRows.length;
                            }
                            ++row;
                        }
                    }
                    if (amount == 0) {
                        showMessage(0, 0, this.errorMessageLines);
                        return;
                    }
                    // A price of 0 or less in column 2, as left by loadMarket's zeros before the
                    // first quote refresh, blocks the purchase.
                    if (GameUtil.parseIntOrNeg(this.marketRows[this.selectedIndex][2]) <= 0) {
                        showMessage(0, 0, new String[] { "[抱歉]:", "股票价格不正确,", "无法正常购买!" });
                        return;
                    }
                    if (!this.waiting) {
                        this.requestCode = new StringBuffer().append("900_904_").append(this.player.scoreText).append("_").append(stockCode).append("_").append(amount).append("_").append(this.player.pinCode).toString();
                    }
                    String response = sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) return;
                    String[] parts = GameUtil.splitString(response, ":");
                    this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                    this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                    if ((this.selectedIndex >= 0) && (this.selectedIndex < this.marketRows.length)) {
                        this.marketRows[this.selectedIndex][3] = parts[1];
                    }
                    String[] ownedRowData = { stockCode, stockName, new StringBuffer().append(amount).toString() };
                    // The owned row is code, name and count, and addToRow is given column 2 as the
                    // count column.
                    this.player.stockTable = this.player.addToRow(this.player.stockTable, ownedRowData, amount, 2, 1);
                    TradeScreen.state = this.returnState;
                    this.input.clear();
                    // The same reward notices as the shop purchase, driven by
                    // GameUtil.selectedItem and GameUtil.textLines.
                    if ((parts.length > 2) && (!parts[2].equals("0"))) {
                        GameUtil.busy = false;
                        showMessage(0, 0, new String[] { "[购买成功]:", "您的剩余现金:", new StringBuffer().append(this.player.credit).toString() });
                        if ((GameUtil.selectedItem > 0) && (GameUtil.textLines != null) && (GameUtil.textLines.length > 8)) {
                            showMessage(0, 0, new String[] { "**[温馨提示]**", "任务完成任务", "获得双重奖励", new StringBuffer().append("其中金额:").append(GameUtil.selectedItem).toString(), new StringBuffer().append("道具<").append(GameUtil.textLines[0]).append(">一个").toString() });
                        } else if (GameUtil.selectedItem > 0) {
                            showMessage(0, 0, new String[] { "**[温馨提示]**", "任务完成任务", new StringBuffer().append("获得金额:").append(GameUtil.selectedItem).toString() });
                        } else if ((GameUtil.textLines != null) && (GameUtil.textLines.length > 8)) {
                            showMessage(0, 0, new String[] { "**[温馨提示]**", "任务完成任务", new StringBuffer().append("获得道具<").append(GameUtil.textLines[0]).append(">").toString() });
                        }
                        if ((GameUtil.selectedItem > 0) && (GameUtil.textLines != null) && (GameUtil.textLines.length > 8)) {
                            // Stocks take no bag space, so here only the reward item itself is
                            // counted against itemCapacity.
                            if (this.player.pending < this.player.itemCapacity) this.player.itemTable = this.player.addToRow(this.player.itemTable, GameUtil.textLines, 1, 3, 0);
                            else {
                                showMessage(0, 0, new String[] { "[抱歉]:", "道具栏已满", "无法加入任务道具" });
                            }
                        }
                        GameUtil.textLines = null;
                        GameUtil.selectedItem = 0;
                    } else {
                        showMessage(0, 0, new String[] { "[购买成功]:", "您的剩余现金是", new StringBuffer().append(this.player.credit).toString() });
                    }
                    System.gc();
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = this.returnState;
                }
                break;
            case 64:
                this.idleTicks += 1;
                this.input.update();
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1)) || (this.waiting)) {
                    if (this.player.stockTable == null) return;
                    if (this.input.text.equals("")) return;
                    int amount = GameUtil.parseIntOrNeg(this.input.text);
                    String stockCode = this.returnState == 61 ? this.player.stockTable[this.ownedRow][0] :
                            this.marketRows[this.marketRow][0];
                    // ownedIndex is the last owned row with this code, or -1 when none matches.
                    int ownedIndex = -1;
                    for (int row = 0; row < this.player.stockTable.length; ++row) {
                        if (this.player.stockTable[row][0].equals(stockCode))
                            ownedIndex = row;
                    }
                    if (amount != 0) {
                        if (!this.waiting) this.requestCode = new StringBuffer().append("900_905_").append(this.player.scoreText).append("_").append(stockCode).append("_").append(amount).append("_").append(this.player.pinCode).toString();
                        String response = sendRequest(this.requestCode);
                        if ((this.waiting) || (this.netResult == 1)) return;
                        String[] parts = GameUtil.splitString(response, ":");
                        long gained = GameUtil.parseLongOrNeg(parts[0]) - this.player.credit;
                        this.player.stockTable = this.player.subtractFromRow(this.player.stockTable, ownedIndex, amount, 2, 1);
                        // When the last shares are sold the owned list is empty, so both the next
                        // state and returnState become 60.
                        if (this.player.stockTable == null) { this.returnState = 60; }
                        TradeScreen.state = this.returnState;
                        showMessage(0, 0, new String[] { "抛售成功!", new StringBuffer().append("获得现金：").append(gained).toString() });
                        this.player.credit = GameUtil.parseLongOrNeg(parts[0]);
                        this.player.coins = GameUtil.parseLongOrNeg(parts[1]);
                        System.gc();
                        // The market row to update is found the same way as in state 63.
                        this.selectedIndex = this.marketRow;
                        if (this.returnState == 61) {
                            int row = 0;
                            while ((this.marketRows != null) && (row < this.marketRows.length)) {
                                if (this.marketRows[row][0].equals(stockCode)) {
                                    this.selectedIndex = row;
                                    row = this.marketRows.length;
                                }
                                ++row;
                            }
                        }
                        if ((this.selectedIndex >= 0) && (this.selectedIndex < this.marketRows.length)) {
                            // Column 3 of that row takes the reply text after the first ':'.
                            this.marketRows[this.selectedIndex][3] = GameUtil.substringAfter(response, ":");
                        }
                    } else {
                        showMessage(0, 0, this.errorMessageLines);
                    }
                }
                if (this.game.consumeKey(2)) {
                    TradeScreen.state = this.returnState;
                }
                break;
            case 70:
                // Back leaves the trade screen entirely through reset.
                if (this.game.consumeKey(2)) reset();

                // usableRows mirrors the bag on every frame, so changes made by other states show
                // here.
                this.usableRows = this.player.itemTable;
                if (this.player.itemTable == null) {
                    showMessage(1, 1, new String[] { "[抱歉]：", "您还没有购买道具!" });
                    return;
                }
                this.itemRow = GameUtil.moveSelection(this.game, this.usableRows, this.itemRow);
                if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
                    if ((this.itemRow >= 0) && (this.itemRow < this.usableRows.length)) {
                        // Values for ownedLabels: owned count (3), level (6), effect value (4) and
                        // effect (8).
                        this.detailLines = new String[] { this.usableRows[this.itemRow][3], this.usableRows[this.itemRow][6], this.usableRows[this.itemRow][4], this.usableRows[this.itemRow][8] };
                        // The target cursor starts on the player's own row.
                        this.selectedRow = 0;
                        TradeScreen.state = 71;
                    }
                }
                break;
            case 71:
                // Keys 15 and 16 move down and up through the targets. pageIndex is the 1-based
                // page of the row: with 2 per page, row 2 gives 3 / 2 + 1 = 2 and row 3 gives 4 /
                // 2 + 0 = 2.
                if ((this.game.consumeKey(15)) && (this.selectedRow < this.targetRows.length - 1)) {
                    ++(this.selectedRow);
                    this.pageIndex = (byte)((this.selectedRow + 1) / TradeScreen.rowsPerPage + (((this.selectedRow + 1) % TradeScreen.rowsPerPage == 0) ? 0 : 1));
                    if (this.pageIndex == 0) this.pageIndex = 1;
                } else if ((this.game.consumeKey(16)) && (this.selectedRow > 0)) {
                    --(this.selectedRow);
                    this.pageIndex = (byte)((this.selectedRow + 1) / TradeScreen.rowsPerPage + (((this.selectedRow + 1) % TradeScreen.rowsPerPage == 0) ? 0 : 1));
                    if (this.pageIndex == 0) this.pageIndex = 1;
                } else if (this.game.consumeKey(2)) {
                    TradeScreen.state = 70;
                }
                // Nothing more happens unless confirm is pressed or a request is pending.
                if ((!this.game.consumeKey(0)) && (!this.game.consumeKey(1)) && (!this.waiting)) break;
                // The item applies when its column 7 is 1 or when a target other than the player's
                // own row is chosen.
                if ((this.usableRows[this.itemRow][7] != null) && ((GameUtil.parseIntOrNeg(this.usableRows[this.itemRow][7]) == 1) || (this.selectedRow != 0))) {
                    // Using the item on oneself is refused when minCapacity has reached
                    // maxCapacity.
                    if ((this.player.minCapacity >= this.player.maxCapacity) && (this.selectedRow == 0)) {
                        showMessage(1, -1, new String[] { "[抱歉]:", "您的体力已经达到", "最大上限,无法补充!" });
                        return;
                    }
                    // Sends column 0 of the item and column 7 of the target, which is "0" for the
                    // player's own row.
                    if (!this.waiting) this.requestCode = new StringBuffer().append("800_813_").append(this.player.scoreText).append("_").append(this.usableRows[this.itemRow][0]).append("_").append(this.targetRows[this.selectedRow][7]).append("_").append(this.player.pinCode).toString();
                    String response = sendRequest(this.requestCode);
                    if ((this.waiting) || (this.netResult == 1)) return;
                    this.usableRows = (this.player.itemTable = this.player.subtractFromRow(this.player.itemTable, this.itemRow, 1, 3, 0));
                    // The reply payload becomes minCapacity, capped at maxCapacity.
                    this.player.minCapacity = GameUtil.parseIntOrNeg(response);
                    if (this.player.minCapacity > this.player.maxCapacity) this.player.minCapacity = this.player.maxCapacity;
                    // detailLines[0] is the owned count on screen and drops by one per use; at
                    // zero the list reopens and the cursor steps back if it is past the end of the
                    // smaller bag.
                    int left = GameUtil.parseIntOrNeg(this.detailLines[0]) - 1;
                    if (left > 0) {
                        this.detailLines[0] = new StringBuffer(String.valueOf(left)).toString();
                    } else {
                        TradeScreen.state = 70;
                        if (this.itemRow >= this.player.itemTable.length) --(this.itemRow);
                    }
                    break;
                }
                // Reached when the item only works on others and the player's own row is chosen.
                showMessage(1, 1, new String[] { "[抱歉]:", "无法用此道具", "给您补充体力!" });
                break;
            case 80:
                // Hands over to game status 5, the same status that confirming the bank dialog
                // switches to.
                this.game.changeStatus(5);
                break;
            default:
                break;
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("trade logicProcess err:").append(ex).append(",state=").append(TradeScreen.state).toString());
        }
    }

    /**
     * Leaves the trade screen: clears the input setup flag, returns to state 10, drops the hint
     * lines and resets menu indices and counters before goBack. Clearing marketLoaded makes the
     * next visit to state 60 call loadMarket, which keeps existing marketRows because it builds
     * only when they are null, and refresh quotes at once.
     */
    private void reset() {
        this.initialized = false;
        TradeScreen.state = 10;
        this.marketLoaded = false;
        this.extraLines = null;
        this.mainMenuIndex = 0;
        this.shopMenuIndex = 0;
        this.tradeMenuIndex = 0;
        this.estateMenuIndex = 0;
        this.companyMenuIndex = 0;
        this.actionIndex = 0;
        this.marketMenuIndex = 0;
        this.myStockMenuIndex = 0;
        clearCounters();
        System.gc();
        this.game.goBack();
    }

    /**
     * Row cursors and the entered price and count go back to 0. Menu indices and itemRow/itemCursor/marketRow
     * keep their values.
     */
    private void clearCounters() {
        this.ownedRow = 0;
        this.estateRow = 0;
        this.houseRow = 0;
        this.houseRecordRow = 0;
        this.businessIndex = 0;
        this.companyRow = 0;
        this.companyIndex = 0;
        this.tradeRow = 0;
        this.tradeRecordRow = 0;
        this.sellPrice = 0;
        this.sellCount = 0;
    }

    /**
     * Queues a notice with mode 2 and action 0, which update dismisses with key 1 or 2 and does
     * not treat as a confirm.
     */
    private void showMessage(int type, int buttons, String[] lines) {
        showDialog(type, buttons, 2, 0, lines);
    }

    /**
     * Appends one entry to each of the five arrays, keeping them the same length; a call made
     * while a notice is on screen extends the queue behind it.
     */
    private void showDialog(int type, int buttons, int mode, int action, String[] lines) {
        this.msgTypes = GameUtil.appendByte(this.msgTypes, (byte) type);
        this.msgButtons = GameUtil.appendByte(this.msgButtons, (byte) buttons);
        this.msgModes = GameUtil.appendByte(this.msgModes, (byte) mode);
        this.msgActions = GameUtil.appendByte(this.msgActions, (byte) action);
        this.messages = GameUtil.appendRow(this.messages, lines);
        this.hasMessage = true;
    }

    /**
     * Returns true, after queuing a notice, when amount more items would exceed itemCapacity. Example:
     * itemCapacity 20, pending 18 and amount 5 give 23 > 20, so the notice reports 2 free places. Free
     * space is never shown below 0.
     */
    private boolean checkCarryCapacity(int amount) {
        if (this.player.pending + amount > this.player.itemCapacity) {
            int free = this.player.itemCapacity - this.player.pending;
            if (free < 0) free = 0;
            showMessage(1, 1, new String[] { new StringBuffer().append("道具栏已有").append(this.player.pending).append("个道具").toString(), new StringBuffer().append("您还能携带").append(free).append("个道具").toString() });
            return true;
        }
        return false;
    }

    // Sends the request on the first call and polls for the reply on later calls; returns the payload once it has arrived.
    private String sendRequest(String request) {
        try {
            // The 20-second limit counts from submission; on expiry waiting is cleared, netResult
            // becomes 1 and a mode-1 notice is queued.
            if (this.waiting) {
                if (System.currentTimeMillis() - this.lastRequestTime >= 20000L) {
                    this.lastRequestTime = System.currentTimeMillis();
                    this.waiting = false;
                    this.netResult = 1;
                    showDialog(1, -1, 1, 0, new String[] { "[抱歉]:", "网络繁忙连接失败." });
                    return null;
                }
            }
            // On the first call the time is recorded, waiting is set and the request submitted;
            // null comes back until the reply is ready.
            if (!this.waiting) {
                this.lastRequestTime = System.currentTimeMillis();
                this.waiting = true;
                this.net.submit(request);
            }
            else if ((this.waiting) && (this.net.responseReady)) {
                this.waiting = false;
                String reply = this.net.getResponse();
                // The reply has the form code:payload, where code 0 means success and the payload
                // is returned to the caller.
                this.netResult = GameUtil.parseIntBefore(reply, ":");
                String payload = GameUtil.substringAfter(reply, ":");
                if (this.netResult != 0) {
                    // Any failure, -100 from a lost connection too, is kept as 1 for the callers.
                    this.netResult = 1;
                    // A first payload field of 9999 queues a notice with action 3, whose
                    // confirmation switches the game to status 9; other failures show the payload
                    // wrapped to 140 pixels.
                    if (GameUtil.parseIntBefore(payload, ":") == 9999) {
                        showDialog(1, -1, 1, 3, new String[] { "您的帐号已延时或已", "在另一台机器登陆", "本机游戏无法继续", "请退出游戏!" });
                    }
                    else
                    {
                        showMessage(1, 1, GameUtil.wrapText(payload, 140, this.graphics, "#"));
                    }
                    return null;
                }
                // Pending key presses are cleared before the payload is returned, so a press made
                // during the wait does not act afterwards.
                this.game.clearKeys();
                return payload;
            }
        } catch (Exception ex) {
            // An exception is printed and shown as a notice, and null is returned.
            System.out.println(new StringBuffer("bank_send err:").append(ex).toString());
            showMessage(1, 1, GameUtil.wrapText(new StringBuffer().append(ex).toString(), 140, this.graphics, "#"));
        }
        return null;
    }

    /**
     * Opens the named record store, reads the row count from record 2 and one row from each record
     * starting at 4, split on ':', then closes the store. A count of zero or less gives null; the
     * rows come back sorted ascending on column 0.
     */
    private String[][] parseRows(String storeName, byte kind, String separator) {
        String[][] rows = null;
        try {
            int count;
            GameUtil.openRecordStore(storeName);
            if ((count = GameUtil.parseIntOrNeg(GameUtil.readRecordString(2))) <= 0) { GameUtil.closeRecordStore(); return null; }
            rows = new String[count][];
            for (int j = 0; j < count; ++j)
                rows[j] = GameUtil.splitString(GameUtil.readRecordUtf(j + 4), ":");
            GameUtil.closeRecordStore();
        }
        catch (Exception ex) {
            // an unreadable store leaves the rows read so far
            GameUtil.closeRecordStore();
        }
        return sortRows(rows, 1, 0);
    }

    // Bubble sort on a numeric column: order 1 ascending, order 0 descending.
    private String[][] sortRows(String[][] rows, int order, int column) {
        if (rows == null) return rows;
        // Each pass moves the extreme remaining value to the end, and equal values are not
        // swapped, so rows with the same key keep their order. Example ascending on 3, 1, 2: the
        // first pass gives 1, 2, 3.
        for (int i = 0; i < rows.length - 1; ++i)
            for (int j = 0; j < rows.length - i - 1; ++j)
                if (((order == 1) && (GameUtil.parseIntOrNeg(rows[j][column]) > GameUtil.parseIntOrNeg(rows[(j + 1)][column]))) || ((order == 0) && (GameUtil.parseIntOrNeg(rows[j][column]) < GameUtil.parseIntOrNeg(rows[(j + 1)][column])))) {
                    String[] swap = rows[j];
                    rows[j] = rows[(j + 1)];
                    rows[(j + 1)] = swap;
                }
        return rows;
    }

    /**
     * Returns a new row two entries longer with the player's district and street at the end; the
     * given row is not changed, and null gives null.
     */
    private String[] withExtraFields(String[] row) {
        if (row == null) return null;
        String[] extended = new String[row.length + 2];
        for (byte b = 0; b < row.length; b = (byte)(b+1))
            extended[b] = row[b];
        extended[(extended.length - 2)] = this.player.district;
        extended[(extended.length - 1)] = this.player.street;
        return extended;
    }

    /**
     * Column headers at x 40 and 120 on y 24, drawn in blue (RGB 0x0000FF), then the colour goes
     * back to black.
     */
    private void drawStockHeader(Graphics g, String leftHeader, String rightHeader) {
        g.setColor(255);
        g.drawString(leftHeader, 40, 24, 17);
        g.drawString(rightHeader, 120, 24, 17);
        g.setColor(0, 0, 0);
    }

    /**
     * Centres labels and notes vertically: y = (screenHeight - (labels + notes) * lineHeight) / 2
     * - 12 + offset, at least 30. Example: height 208, 5 labels, 3 notes, lineHeight 14 gives (208
     * - 112) / 2 - 12 = 36. Labels sit at x 10, values at x 70, and the TextInput is moved under
     * the last value line.
     */
    private int drawDetailBlock(Graphics g, String[] labels, String[] values, String[] notes, int offset) {
        if ((labels == null) || (values == null)) return 0;
        g.setFont(this.font);
        int y = ((this.screenHeight - (labels.length + ((notes == null) ? 0 : notes.length)) * this.lineHeight) / 2 - 12) + offset;
        if (y < 30) y = 30;
        for (int line = 0; line < labels.length; ++line)
            g.drawString(labels[line], 10, y + line * this.lineHeight, 20);
        for (int line = 0; line < values.length; ++line)
            g.drawString(values[line], 70, y + line * this.lineHeight, 20);
        this.input.setPosition(70, y + values.length * this.lineHeight + 2);
        if (notes != null) {
            // Notes start 10 pixels below the label block and the returned y points just past the
            // last note.
            y += labels.length * this.lineHeight + 10;
            for (int line = 0; line < notes.length; ++line) {
                g.drawString(notes[line], 10, y, 20);
                y += this.lineHeight;
            }
        }
        return y;
    }

    /**
     * Draws the detail block with the input field painted.
     */
    private void drawLabels(Graphics g, String[] labels) {
        drawLabelsWithCursor(g, labels, null, true);
    }

    /**
     * Draws the detail block with notes under it and the input field painted.
     */
    private void drawLabelsWithValues(Graphics g, String[] labels, String[] notes) {
        drawLabelsWithCursor(g, labels, notes, true);
    }

    private void drawLabelsWithCursor(Graphics g, String[] labels, String[] notes, boolean showInput) {
        drawLabelsOffset(g, labels, notes, showInput, 0);
    }

    /**
     * Values always come from detailLines, so callers set detailLines before switching to a page
     * that uses these helpers.
     */
    private void drawLabelsOffset(Graphics g, String[] labels, String[] notes, boolean showInput, int offset) {
        drawDetailBlock(g, labels, this.detailLines, notes, offset);
        if (showInput)
            this.input.paint(g);
    }

    /**
     * Draws the bottom-left button; while listFocused it also stacks one button per item from y
     * 134, overlays uiImages[5] on the selected one and writes the item names on top.
     */
    private void drawMenuButtons(Graphics g, String[] items, int selected) {
        g.drawImage(this.uiImages[4], 2, this.screenHeight - 4, 36);
        g.drawImage(this.uiImages[6], 16, this.screenHeight - 6, 36);
        if (this.listFocused) {
            for (int item = 0; item < items.length; ++item)
                g.drawImage(this.uiImages[4], 2, 134 + item * this.uiImages[4].getHeight(), 20);
            g.drawImage(this.uiImages[5], 2, 134 + selected * this.uiImages[4].getHeight(), 20);
            for (int item = 0; item < items.length; ++item)
                g.drawString(items[item], 5, 134 + item * this.uiImages[4].getHeight(), 20);
        }
    }

    /**
     * Draws the frame, then the item buttons starting at y 35 and 28 pixels apart with selected
     * passed as the highlighted one, and the labels centred 5 pixels lower.
     */
    private void drawMenuPanel(Graphics g, String title, String[] items, int selected) {
        GameUtil.drawFrame(g, this.headerImage, title, this.headerRightImage, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
        GameUtil.drawRepeatedImages(g, this.uiImages[2], this.uiImages[3], items.length, selected, false, 7, 35, 28);
        GameUtil.drawPagedStrings(g, items, selected, 7, this.screenWidth >> 1, 40, 28, 17);
    }

    /**
     * Shows 7 rows per page and marks each by whether its column markerColumn equals "1". The table
     * states set markerColumn to 7 before drawing.
     */
    private void drawRowMarkers(Graphics g, String[][] rows, int selected) {
        int page = selected / 7;
        for (int j = 0; (page * 7 + j < rows.length) && (j < 7); ++j)
            if (rows[(page * 7 + j)][this.markerColumn].equals("1"))
                g.drawImage(this.uiImages[7], 5, 44 + j * this.uiImages[0].getHeight(), 20);
            else g.drawImage(this.uiImages[8], 5, 44 + j * this.uiImages[0].getHeight(), 20);
    }

    /**
     * Draws a two-line-per-record list with three records per page. The selected record is
     * highlighted over two rows starting at 39 + (selected % 3) * 2 * row height; for example
     * selected 4 is on page 1, slot 1. stage records how far drawing got, for the error print.
     */
    private void drawRecordList(Graphics g, String title, String[][] rows, int selected, int firstColumn, int secondColumn, int labelColumn) {
        int stage = 2;
        try {
            GameUtil.drawFrame(g, this.headerImage, title, null, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
            g.drawString(title, this.screenWidth >> 1, 5, 17);
            if (rows == null) return;
            for (int j = 0; j < 9; ++j)
                g.drawImage(this.uiImages[1], this.screenWidth >> 1, this.headerImage.getHeight() + j * this.uiImages[1].getHeight(), 17);
            g.setColor(207, 87, 0);
            for (int j = 1; j < 8; j += 2)
                g.drawLine(4, 18 + j * this.uiImages[0].getHeight(), this.screenWidth - 4, 18 + j * this.uiImages[0].getHeight());
            stage = 3;
            g.drawImage(this.uiImages[0], this.screenWidth >> 1, 39 + selected % 3 * 2 * this.uiImages[0].getHeight(), 17);
            g.drawImage(this.uiImages[0], this.screenWidth >> 1, 39 + (selected % 3 * 2 + 1) * this.uiImages[0].getHeight(), 17);
            g.drawLine(4, 39 + selected % 3 * 2 * this.uiImages[0].getHeight(), this.screenWidth - 4, 39 + selected % 3 * 2 * this.uiImages[0].getHeight());
            g.setColor(0, 0, 0);
            g.drawImage(this.headerRightImage, 0, 0, 20);
            g.drawImage(this.headerImage, 0, 0, 20);
            g.setFont(GameUtil.getLargeFont());
            GameUtil.drawShadowText(g, this.screenWidth >> 1, 2, title, 17);
            g.setFont(GameUtil.getSmallFont());
            stage = 4;
            int page = selected / 3;
            // The first line of each record shows labelColumn and the column after it; the second
            // line, drawn by drawPagedRowsColumns, shows firstColumn and secondColumn.
            for (int m = 0; (page * 3 + m < rows.length) && (m < 3); ++m) {
                g.drawString(rows[(page * 3 + m)][labelColumn], 30, 46 + m * this.uiImages[0].getHeight() * 2, 20);
                g.drawString(rows[(page * 3 + m)][(labelColumn + 1)], 80, 46 + m * this.uiImages[0].getHeight() * 2, 20);
            }
            stage = 5;
            GameUtil.drawPagedRowsColumns(g, rows, selected, 3, firstColumn, secondColumn, 30, 44 + this.uiImages[0].getHeight(), 80, this.uiImages[0].getHeight() * 2, 20);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("drawlist_fcqy:").append(ex).append(",sin=").append(stage).toString());
        }
    }

    /**
     * Draws a seven-row table page: background rows, rules, the selected row's highlight at 39 +
     * (selected % 7) * row height, header, title and column headings. State 70 draws the cells
     * with drawPagedRowsColumns and other states with drawPagedRows.
     */
    private void drawTablePanel(Graphics g, String title, String leftHeader, String rightHeader, String[][] rows, int selected, int firstColumn, int secondColumn) {
        for (int i = 0; i < 9; ++i) {
            g.drawImage(this.uiImages[1], this.screenWidth >> 1, this.headerImage.getHeight() + i * this.uiImages[1].getHeight(), 17);
        }
        g.setColor(207, 87, 0);
        for (int i = 1; i < 8; ++i)
            g.drawLine(4, 18 + i * this.uiImages[0].getHeight(), this.screenWidth - 4, 18 + i * this.uiImages[0].getHeight());
        g.drawImage(this.uiImages[0], this.screenWidth >> 1, 39 + selected % 7 * this.uiImages[0].getHeight(), 17);
        g.drawLine(4, 39 + selected % 7 * this.uiImages[0].getHeight(), this.screenWidth - 4, 39 + selected % 7 * this.uiImages[0].getHeight());
        g.setColor(0, 0, 0);
        g.drawImage(this.headerRightImage, 0, 0, 20);
        g.drawImage(this.headerImage, 0, 0, 20);
        g.setFont(GameUtil.getLargeFont());
        GameUtil.drawShadowText(g, this.screenWidth >> 1, 2, title, 17);
        g.setFont(GameUtil.getSmallFont());
        drawStockHeader(g, leftHeader, rightHeader);
        if (TradeScreen.state == 70)
            GameUtil.drawPagedRowsColumns(g, rows, selected, 7, firstColumn, secondColumn, 25, 44, 86, this.uiImages[0].getHeight(), 20);
        else GameUtil.drawPagedRows(g, rows, selected, 7, firstColumn, secondColumn, 25, 44, 86, this.uiImages[0].getHeight(), 20);
    }

    /**
     * Draws the frame with both soft-key buttons; with no rows only the frame appears, otherwise
     * the table and its row markers follow.
     */
    private void drawTablePanelWithButtons(Graphics g, String title, String leftHeader, String rightHeader, String[][] rows, int selected, int firstColumn, int secondColumn) {
        GameUtil.drawFrame(g, this.headerImage, title, null, this.leftButtonImage, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
        if (rows == null) return;
        drawTablePanel(g, title, leftHeader, rightHeader, rows, selected, firstColumn, secondColumn);
        drawRowMarkers(g, rows, selected);
    }

    /**
     * Draws the frame without a left button; the table appears only when rows exist and the market
     * has been loaded.
     */
    private void drawStockTablePanel(Graphics g, String title, String leftHeader, String rightHeader, String[][] rows, int selected, int firstColumn, int secondColumn) {
        GameUtil.drawFrame(g, this.headerImage, title, null, null, this.rightButtonImage, this.scrollImage, this.rowBackgroundImage);
        if ((rows == null) || (!this.marketLoaded)) return;
        drawTablePanel(g, title, leftHeader, rightHeader, rows, selected, firstColumn, secondColumn);
    }

    /**
     * Draws a 62 by 16 white box at x 69, the same width as the TextInput set in update, holding
     * the value not being edited.
     */
    private void drawPriceBox(Graphics g, int y, int value) {
        g.setColor(255, 255, 255);
        g.fillRect(69, y, 62, 16);
        g.setColor(0, 0, 0);
        g.drawRect(69, y, 62, 16);
        g.drawString(new StringBuffer().append(value).toString(), 70, y + 2, 20);
    }

    /**
     * Requests quotes for count rows starting from the code in row start. While waiting it returns
     * and is called again by state 60; a failure sets idleTicks to 0, so the next automatic
     * attempt waits another 1500 frames. A reply replaces marketRows with the table it carries.
     */
    private void updateMarketRows(int start, int count) {
        if (!this.waiting) this.requestCode = new StringBuffer().append("900_902_").append(this.player.scoreText).append("_").append(this.marketRows[start][0]).append("_").append(count).append("_").append(this.player.pinCode).toString();
        String response = sendRequest(this.requestCode);
        if ((this.waiting) || (this.netResult == 1)) {
            if (this.netResult == 1) this.idleTicks = 0;
            return;
        }
        String[][] fresh = GameUtil.splitTable(response, "&", ":");
        if ((this.marketRows == null) || (count == this.marketRows.length)) this.marketRows = fresh;
        for (int i = 0; i < fresh.length; ++i)
            this.marketRows[(start + i)] = fresh[(start + i)];
        this.marketRows = fresh;
        System.gc();
    }

    /**
     * Handles the owned-house list for states 42 and 43: the cursor moves, confirm fills
     * detailLines from columns 0, 1, 3, 4 and 8 and picks the hint for the register page 46 or the
     * quick-sale page 47, and back returns to the house menu and drops the hint.
     */
    private void openSellPage(int nextState) {
        if (this.player.houseTable == null) return;
        this.estateRow = GameUtil.moveSelection(this.game, this.estateRows, this.estateRow);
        if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
            this.detailLines = new String[] { this.estateRows[this.estateRow][0], this.estateRows[this.estateRow][1], this.estateRows[this.estateRow][3], this.estateRows[this.estateRow][4], this.estateRows[this.estateRow][8] };
            if (nextState == 46) {
                this.extraLines = new String[] { "[提示]:", "您出售的金额将会先由", "钱庄扣除未支付现金." };
            } else {
                this.extraLines = new String[] { "[提示]:", "钱庄将以您已支付金额", "的50%收购,是否卖出？" };
            }
            System.gc();
            TradeScreen.state = nextState;
        } else if (this.game.consumeKey(2)) {
            TradeScreen.state = 40;
            this.extraLines = null;
        }
    }

    /**
     * The company twin of openSellPage, reading businessRows and choosing between pages 56 and 57,
     * with back returning to the company menu.
     */
    private void openCompanyPage(int nextState) {
        if (this.player.companyTable == null) return;
        this.businessIndex = GameUtil.moveSelection(this.game, this.businessRows, this.businessIndex);
        if ((this.game.consumeKey(0)) || (this.game.consumeKey(1))) {
            this.detailLines = new String[] { this.businessRows[this.businessIndex][0], this.businessRows[this.businessIndex][1], this.businessRows[this.businessIndex][3], this.businessRows[this.businessIndex][4], this.businessRows[this.businessIndex][8] };
            if (nextState == 56) {
                this.extraLines = new String[] { "[提示]:", "您出售的金额将会先由", "钱庄扣除未支付现金." };
            } else {
                this.extraLines = new String[] { "[提示]:", "钱庄将以您已支付金额", "的50%收购,是否卖出？" };
            }
            System.gc();
            TradeScreen.state = nextState;
        } else if (this.game.consumeKey(2)) {
            TradeScreen.state = 50;
            this.extraLines = null;
        }
    }

    /**
     * Builds marketRows only when it is null: code and name come from the record store named by
     * GameUtil.resourceKeys[0], and the other seven columns start as "0" until the first quote
     * refresh.
     */
    private void loadMarket() {
        if (this.marketRows == null) {
            String[][] stored = parseRows(GameUtil.resourceKeys[0], (byte)0, ":");
            String[][] rows = new String[stored.length][9];
            for (int i = 0; i < stored.length; ++i) {
                rows[i][0] = stored[i][0];
                rows[i][1] = stored[i][1];
                for (int j = 2; j < 9; ++j)
                    rows[i][j] = "0";
            }
            this.marketRows = rows;
        }
    }

    /**
     * Puts the player's own row first, with defaultName in column 2 and "0" in column 7, then
     * appends GameUtil.optionRows. The bag is sorted ascending on column 7. pageCount rounds up: 5
     * targets at 2 per page give 2 + 1 = 3.
     */
    private void buildTargetList() {
        this.targetRows = GameUtil.concatRows(new String[][] { { "0", "1", this.player.defaultName, new StringBuffer().append(this.player.grade).toString(), this.player.scoreText, new StringBuffer(String.valueOf(this.player.bonus)).toString(), "0", "0" } }, GameUtil.optionRows, 0);
        this.usableRows = (this.player.itemTable = sortRows(this.player.itemTable, 1, 7));
        this.pageCount = (byte)(this.targetRows.length / TradeScreen.rowsPerPage + ((this.targetRows.length % TradeScreen.rowsPerPage == 0) ? 0 : 1));
        this.pageIndex = 1;
    }

    /**
     * Returns the player's shares in the selected market stock from column 2 of the matching owned
     * row, the last match winning, or 0 when none matches or nothing is owned.
     */
    private int countOwnedItem() {
        int owned = 0;
        if (this.player.stockTable != null) {
            for (int j = 0; j < this.player.stockTable.length; ++j)
                if (this.player.stockTable[j][0].equals(this.marketRows[this.marketRow][0]))
                    owned = GameUtil.parseIntOrNeg(this.player.stockTable[j][2]);
            return owned;
        }
        return owned;
    }

    /**
     * Requests the shop list, which may take several frames; once it arrives the cursor goes to 0
     * and the rows are sorted ascending on column 7, or a notice is queued when the shop is empty.
     */
    private void loadShopItems() {
        if (!this.waiting) this.requestCode = new StringBuffer().append("800_801_").append(this.player.scoreText).append("_").append(this.player.pinCode).toString();
        String response = sendRequest(this.requestCode);
        if ((this.waiting) || (this.netResult == 1)) return;
        this.shopRows = GameUtil.splitTable(response, "&", ":");
        this.itemCursor = 0;
        if (this.shopRows == null) {
            showMessage(0, -1, new String[] { "[对不起]:系统当前", "无道具可出售!" });
            return;
        }
        this.shopRows = sortRows(this.shopRows, 1, 7);
    }

    /**
     * itemRows and itemTable become the same sorted table, so edits through either are seen
     * by both.
     */
    private void resetItemCursor() {
        this.itemRows = (this.player.itemTable = sortRows(this.player.itemTable, 1, 7));
        this.itemRow = 0;
    }

    /**
     * tradeRows is cleared on every call, so state 30 keeps returning until the reply fills it
     * again; a null table queues the no-listings notice.
     */
    private void loadTradeItems() { this.tradeRows = null;
        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1208_").append(this.player.scoreText).append("_").append(this.player.pinCode).toString();
        String response = sendRequest(this.requestCode);
        if ((this.waiting) || (this.netResult == 1)) return;
        this.tradeRows = GameUtil.splitTable(response, "&", ":");
        this.tradeRecordRow = 0;
        if (this.tradeRows == null)
            showMessage(0, -1, new String[] { "[抱歉]:当前无", "道具交易登记!" });
    }

    /**
     * Requests the player's own listings; on arrival the record cursor goes to 0, and a null table
     * queues the no-records notice.
     */
    private void loadTradeRecords() {
        if (!this.waiting) this.requestCode = new StringBuffer().append("1200_1209_").append(this.player.scoreText).append("_").append(this.player.pinCode).toString();
        String response = sendRequest(this.requestCode);
        if ((this.waiting) || (this.netResult == 1)) return;
        this.tradeRecordRows = GameUtil.splitTable(response, "&", ":");
        this.tradeRecordRow = 0;
        if (this.tradeRecordRows == null)
            showMessage(0, -1, new String[] { "[抱歉]：", "您没有任何", "道具交易记录!" });
    }
}
