/*
 * Runs the login, registration, character creation, district and street choice, settings, in-game
 * menu and chat room screens as one state machine keyed on the byte field state. The host calls
 * update() to read keys and advance the logic, and paint(Graphics) to draw whatever the current
 * state shows. Network calls go through GameSyncThread without blocking: a request is submitted
 * once, then each later update polls responseReady, while networkBusy and requestSent carry the
 * request across frames. Replies are delimited text with a numeric status before the first colon.
 * Reply fields are copied into the shared GameState and GameUtil fields. Popup and error states
 * remember returnState so the back key lands where the user came from.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Registered as the CommandListener of both native Forms it builds (nickname entry and chat
 * message entry), so commandAction receives their soft-key commands and switches the display back
 * to the canvas.
 */
public final class GameMenu implements CommandListener {

    /**
     * Every key check goes through host.consumeKey or clearKeys; the host also supplies the shared
     * TextInput, frameDelay, status changes, goBack and resource text reading.
     */
    public GameManager host;
    public Image[] menuImages;
    /**
     * Positions matter: [0] and [1] are drawn near the top of the login and main screens, [2] is
     * the strip behind the scrolling notice, and [5] is the frame drawn behind each input box.
     */
    public String[] menuImageFiles = { "b02", "b03", "notice", "014a", "014b", "016a" };
    public Image[] commonImages;
    /**
     * Loaded into commonImages in this order; iconIndices and the draw calls refer to these
     * positions, so reordering the list changes which picture each menu row shows.
     */
    public String[] commonImageFiles = { "zhu12", "you-xi-j12", "kai12", "liao12", "chuang12", "you-xi-b12", "you-xi12", "zhang12", "mi12", "mi-ma12", "shen12", "t-chu", "ju", "tong", "kai2", "xing12a", "xing-bie12", "nan", "nu", "zu2", "zu1", "zu3", "1025z6", "zu4" };
    public Image[] optionImages;
    /**
     * Only loaded when the settings state (9) is entered; drawToggle uses indices 0, 2, 3, 4 and
     * 5.
     */
    public String[] optionImageFiles = { "kai-guan-b", "kai-guan-y", "kai-guan-k", "kai-guan-g", "013a", "013b" };
    public Image[] mapImages;
    /**
     * These files land in mapImages from index 10 on, after ten numbered images (see
     * loadChatImages); 10 and 11 are the progress-bar fill and track, 12 to 14 the list-row parts,
     * and 15 is drawn as a chat-room frame button.
     */
    public String[] mapTileFiles = { "009", "009a", "016aa", "016ba", "016ca", "fa12" };
    private Image backgroundImage;
    private Image titleImage;
    /**
     * Each entry indexes commonImages and yields one row of the vertical icon menu; a non-negative
     * cursor indexes this array. It is replaced per screen: {0,1} on login, {6,5,4} or {2,6,5,14}
     * on the main menu, {19,20,6,22,21} on the in-game menu.
     */
    public int[] iconIndices = { 0, 1 };
    /**
     * Filled when the registration form opens from the agreement screen and drawn under its
     * fields; paint state 4 reads its length, so that state must not be reached before it is set.
     */
    public static String[] tipLines;
    /**
     * adIndex picks the notice being scrolled and adOffsetX is its current left edge; each paint
     * moves it one pixel left, starting 88 pixels in on the first notice.
     */
    public int adIndex = 0;
    public int adOffsetX = 88;
    /**
     * Top of the notice strip: 75 on the main menu without a character, 20 with one.
     */
    public int adY;
    /**
     * districtsLoaded stops the district list being fetched again; streetLoaded lets a repeat pick
     * of the same district reuse the street list; networkBusy spans submit to consumed reply;
     * requestSent makes a confirm branch run again on later frames without another key press until
     * its request ends.
     */
    private boolean districtsLoaded = false, streetLoaded = false, networkBusy = false, requestSent = false;
    /**
     * Makes state 0 read the saved name and password from the record store once.
     */
    private boolean firstRun = true;
    /**
     * One-shot guard for the state-16 setup of the in-game menu; set back to true whenever that
     * menu is left so the next entry builds it again.
     */
    private boolean titleAnimPending = true;
    /**
     * True while the settings screen was reached from the in-game menu, so leaving settings
     * returns to state 12 instead of the main menu.
     */
    private boolean returnPending = false;
    /**
     * Lets paint state 1 reload images released by the profile load just once after they were
     * freed.
     */
    private boolean imagesLoaded = false;
    private int screenWidth, screenHeight;
    private String lastDistrictCode;
    private String lastStreetCode;
    /**
     * state picks the branch in both paint and update; returnState is where the popup, error and
     * confirm states go back to. setState writes both at once, while a direct assignment to state
     * leaves returnState as it was.
     */
    private byte state = 0, returnState = 0;
    /**
     * Registration form values, kept here while the single TextInput edits another field; all
     * three are cleared after a successful registration.
     */
    private String passwordConfirm = null;
    private String accountName = null;
    private String password = null;
    /**
     * Holds, depending on the step, an outgoing request, the raw reply from sendRequest, or text
     * to show on a popup, so read it only at the step that set it.
     */
    private String message;
    private String messageTitle;
    /**
     * Set by sendRequest to the colon-split reply, or null while a request is still waiting;
     * popups also reuse it for wrapped text lines, so each state decides which meaning it holds.
     */
    public String[] response;
    /**
     * Rows parsed from the district reply, sorted by the number in column 0; drawListItems reads
     * columns 1 to 3 of each row.
     */
    public String[][] districts = null;
    public int districtIndex = 0;
    public int districtScroll = 0;
    public String[][] streets;
    /**
     * friendIndex and friendScroll are the selection and first visible row of the recipient list,
     * moved by scrollList with six rows visible.
     */
    public int streetIndex = 0, streetScroll = 0, friendIndex = 0, friendScroll = 0;
    /**
     * Head and tail counters of the chatQueue ring: the slot is counter % 16 and the number queued
     * is chatLast - chatFirst. Both -1 means the queue is unused or was reset.
     */
    private int chatFirst = -1, chatLast = -1;
    /**
     * Each row holds the request string, the chat mode as text, and the message text the user
     * typed.
     */
    public String[][] chatQueue;                       // 消息队列缓冲
    public String pendingMessage = "";                 // 待显示的消息文本
    public String chatPayload = null;                  // 解析响应后的数据负载
    /**
     * Rows of [sender, text] for the private tab (chatTab 0); privateMessageWidths holds each
     * row's drawn width in the same order.
     */
    public String[][] privateMessages;
    public String chatTarget = "";                    // 当前聊天对象文本
    public int[] privateMessageWidths;
    /**
     * Static, so the selection outlives this instance; state 17 sets them back to 0 whenever the
     * chat room opens.
     */
    public static int privateIndex = 0, privateScroll = 0;
    /**
     * Rows of [sender, text] for the group tab (chatTab 1), with channelWidths measured alongside.
     */
    public String[][] channelMessages;
    public int[] channelWidths;
    public static int contactIndex = 0, contactScroll = 0;
    /**
     * recipients always starts with 群聊 once filled; chatNoticeParts is the last group reply split
     * on "</>", with [0] group rows, [1] private rows and [2] a reward flag.
     */
    public String[] recipients, chatNoticeParts;
    /**
     * chatPollTimer counts idle polls to alternate request kinds; chatMode is the mode of the
     * request in flight (0 private send, 1 group poll or send, 2 recipient list); menuTop shifts
     * both tab lists down.
     */
    public int chatPollTimer, chatMode, menuTop = 24;
    /**
     * Milliseconds since the last idle poll, summed from host.frameDelay in updateChat.
     */
    public int chatIdleTimer = 0;
    public boolean showPrivateDetail = false, showChannelDetail = false;
    /**
     * Cached on the first paint call; update uses it for wrapping and measuring text, so those
     * update paths need paint to have run at least once.
     */
    public Graphics screenGraphics;
    /**
     * 0 shows the private list as active, 1 the group list; key 14 toggles it.
     */
    public int chatTab = 0;
    /**
     * Either tab's list is skipped in paint when its flag is false.
     */
    public boolean showPrivateTab = true, showChannelTab = true;
    public TextField chatNameField;
    public Form chatNameForm;
    public TextField chatMsgField = null;
    public Form chatMsgForm = null;
    /**
     * Which field the shared TextInput edits: 0 to 2 on the registration form, 0 (nickname) or 1
     * (gender) on character creation.
     */
    public int inputField = 0;
    /**
     * 1 once the account has a character, from the login reply or after creation; it picks the
     * main menu's icons, layout and actions.
     */
    private int characterStatus = 0;
    private TextInput inputWidget;
    public Font font;
    private GameState player;
    public GameSyncThread network;
    /**
     * Negative values mean a login text field has focus (-2 name, -1 password); 0 and up index
     * iconIndices.
     */
    public int cursor = -2;
    /**
     * Time of the last submit by sendRequest; compared with TIMEOUT_20SEC to give up on a reply.
     */
    public long requestStartTime = 0;
    private static final long TIMEOUT_20SEC = 20000L;

    public GameMenu(GameManager host) {
        // Takes screen size, player, network thread and font from GameUtil, so GameUtil must be
        // set up before construction. An exception is only printed and may leave image arrays
        // null; paint state 1 reloads menuImages and the background if they are null.
        try {
            this.host = host;
            screenWidth = GameUtil.screenWidth;
            screenHeight = GameUtil.screenHeight;
            this.player = GameUtil.gameState;
            this.network = GameUtil.syncThread;
            this.font = GameUtil.getSmallFont();
            this.inputWidget = this.host.textInput;
            this.inputWidget.font = this.font;
            this.inputWidget.height = 16;
            this.inputWidget.width = 84;
            // Starts on the login name field: x 56, y 80, editable, unmasked, at most 12
            // characters.
            configureInput(56, 80, true, false, 12);
            inputWidget.setClearKey(19);
            menuImages = GameUtil.loadImages(menuImageFiles);
            commonImages = GameUtil.loadImages(commonImageFiles);
            backgroundImage = GameUtil.loadImage("/a01.png");
        } catch (Exception e) {
            System.out.println("Menu error:" + e);
        }
    }

    // 绘制菜单界面
    public final void paint(Graphics g) {
        // The whole body is guarded: any exception while drawing switches to the error page (state
        // -1) with the failing state as its return target.
        try {
            // Two GameUtil flags can force a screen: initialized opens the in-game menu through
            // state 16, loading opens the chat room through state 17. Each is cleared as it is
            // read, so each triggers once.
            if (GameUtil.initialized) {
                GameUtil.initialized = false;
                GameUtil.drawOverlay = true;
                this.titleAnimPending = true;
                this.state = 16;
                this.returnPending = true;
            } else if (GameUtil.loading) {
                GameUtil.loading = false;
                this.state = 17;
            }
            // Only the first Graphics is kept; update relies on it for wrapText and measureRows.
            if (screenGraphics == null) {
                screenGraphics = g;
            }
            switch (this.state) {
                case -1:
                    GameUtil.drawFrame(g, GameUtil.uiImages[10], this.messageTitle, GameUtil.uiImages[0], null, GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
                    GameUtil.drawWrappedText(g, this.message, "#");
                    break;
                case 0:
                    drawLoginScreen(g);
                    g.setFont(this.font);
                    // The name is drawn here only when its field lacks focus, since the focused
                    // TextInput paints its own text; the password stars follow the same rule for
                    // cursor -1.
                    if (this.player.nameText != null && this.cursor != -2) {
                        g.drawString(this.player.nameText, 56, 82, 20);
                    }
                    if (this.player.codeText != null && this.cursor != -1) {
                        // One star per character, stepped by the star's width: with star width 6,
                        // a four-character password puts stars at x 56, 62, 68 and 74.
                        for (int i = 0; i < this.player.codeText.length(); i++) {
                            g.drawString("*", 56 + i * this.font.charWidth('*'), 102, 20);
                        }
                    }
                    if (this.cursor < 0) {
                        this.inputWidget.paint(g);
                    }
                    GameUtil.drawProgress(g, this.networkBusy);
                    break;
                case 1:
                    // The profile load in state 11 frees menuImages, mapImages and the background;
                    // this block reloads them once per visit, guarded by imagesLoaded.
                    if (!this.imagesLoaded) {
                        this.imagesLoaded = true;
                        if (this.menuImages == null) {
                            this.menuImages = GameUtil.loadImages(this.menuImageFiles);
                        }
                        if (this.backgroundImage == null) {
                            this.backgroundImage = GameUtil.loadImage("/a01.png");
                        }
                        loadChatImages();
                    }
                    drawBackground(g);
                    g.drawImage(this.menuImages[2], screenWidth / 2, this.adY, Graphics.TOP | Graphics.HCENTER);
                    // With a character, four icons start at y 50 spaced 35; without, three start
                    // at y 100 spaced 30 and the logo image is drawn above them.
                    if (this.characterStatus == 1) {
                        drawBlinkingCursor(g, 50, 35);
                    } else {
                        drawBlinkingCursor(g, 100, 30);
                        g.drawImage(this.menuImages[0], screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (GameUtil.noticeTexts != null) {
                        drawScrollingNotice(g);
                    }
                    break;
                case 2:
                    // Agreement text page; the text in message comes from the resource read in
                    // handleLogin.
                    GameUtil.drawFrame(g, GameUtil.uiImages[10], "注册协议", GameUtil.uiImages[0], commonImages[13], commonImages[12], GameUtil.uiImages[3], GameUtil.uiImages[4]);
                    GameUtil.drawWrappedText(g, this.message, "#");
                    break;
                case 3:
                    GameUtil.drawFrame(g, GameUtil.uiImages[10], "创建人物", GameUtil.uiImages[0], GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[3], GameUtil.uiImages[4]);
                    g.drawImage(commonImages[15], 10, 40, 20);
                    g.drawImage(menuImages[5], 70, 38, 20);
                    g.drawImage(commonImages[16], 10, 80, 20);
                    g.drawImage(menuImages[5], 70, 78, 20);
                    inputWidget.paint(g);
                    g.setFont(this.font);
                    g.drawString("呢称最长五个中文字符", 10, 60, 20);
                    g.drawString("固定收入: 1000", 10, 100, 20);
                    g.drawString("固定支出: 700", 10, 120, 20);
                    g.drawString("   体力: 400", 10, 140, 20);
                    g.drawString("   耐力: 30", 10, 160, 20);
                    // grade 1 draws commonImages[17], any other value commonImages[18], in the
                    // gender box.
                    if (this.player.grade == 1) {
                        g.drawImage(commonImages[17], 75, 80, 20);
                    } else {
                        g.drawImage(commonImages[18], 75, 80, 20);
                    }
                    // defaultName is filled by the native nickname form through commandAction.
                    if (this.player.defaultName != null) {
                        g.drawString(this.player.defaultName, 75, 40, 20);
                    }
                    GameUtil.drawProgress(g, this.networkBusy);
                    break;
                case 4:
                    GameUtil.drawFrame(g, GameUtil.uiImages[10], "填写资料", GameUtil.uiImages[0], GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[3], GameUtil.uiImages[4]);
                    g.drawImage(commonImages[7], 65, 40, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(commonImages[8], 65, 65, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(commonImages[9], 65, 90, Graphics.TOP | Graphics.RIGHT);
                    for (int i = 0; i < 3; i++) {
                        g.drawImage(menuImages[5], 70, 36 + i * 25, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setFont(this.font);
                    // Tip lines are stacked one font height plus one pixel apart, starting at y
                    // 110.
                    for (int i = 0; i < tipLines.length; i++) {
                        g.drawString(tipLines[i], 10, 110 + i * (this.font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
                    }
                    inputWidget.paint(g);
                    g.setFont(this.font);
                    // Each stored value is drawn only when its field lacks focus, so the widget's
                    // own text is not drawn twice; passwords show one star per character.
                    if (this.accountName != null && this.inputField != 0) {
                        g.drawString(this.accountName, 75, 36, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.password != null && this.inputField != 1) {
                        for (int i = 0; i < this.password.length(); i++) {
                            g.drawString("*", 75 + i * this.font.charWidth('*'), 61, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.passwordConfirm != null && this.inputField != 2) {
                        for (int i = 0; i < this.passwordConfirm.length(); i++) {
                            g.drawString("*", 75 + i * this.font.charWidth('*'), 87, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    GameUtil.drawProgress(g, this.networkBusy);
                    break;
                case 5:
                    // States 5 and 6 wrap message to width 100 on every paint and differ only in
                    // the second and third arguments passed to drawMenu.
                    this.response = GameUtil.wrapText(this.message, 100, g, "#");
                    GameUtil.drawMenu(g, this.host, 0, 0, 2, this.response);
                    break;
                case 6:
                    this.response = GameUtil.wrapText(this.message, 100, g, "#");
                    GameUtil.drawMenu(g, this.host, 1, 1, 2, this.response);
                    break;
                case 7:
                    GameUtil.drawFrame(g, GameUtil.uiImages[1], "选择区", null, GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
                    // Both lists show six rows; the progress indicator stays visible while a
                    // street request is in flight.
                    drawListItems(g, this.districtIndex, this.districtScroll, 6, this.mapImages, this.districts);
                    GameUtil.drawProgress(g, this.networkBusy);
                    break;
                case 8:
                    GameUtil.drawFrame(g, GameUtil.uiImages[1], "选择街道", null, GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
                    drawListItems(g, this.streetIndex, this.streetScroll, 6, this.mapImages, this.streets);
                    GameUtil.drawProgress(g, this.networkBusy);
                    break;
                case 9:
                    GameUtil.drawFrame(g, GameUtil.uiImages[10], "游戏设置", GameUtil.uiImages[0], GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
                    // Sound switch drawn at y 106, showing the current GameUtil.soundEnabled.
                    drawToggle(g, 106, GameUtil.soundEnabled);
                    break;
                case 11:
                    GameUtil.drawProgress(g, true);
                    break;
                case 12:
                    // In-game menu: the title image centred on screen with five icon rows from y
                    // 40, spaced 25.
                    g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawBlinkingCursor(g, 40, 25);
                    break;
                case 13:
                    GameUtil.drawFrame(g, GameUtil.uiImages[1], "聊天室", null, this.mapImages[15], GameUtil.uiImages[9], GameUtil.uiImages[3], GameUtil.uiImages[4]);
                    g.drawImage(this.menuImages[2], screenWidth / 2, 22, Graphics.TOP | Graphics.HCENTER);
                    // The group list sits at 22 + menuTop and the private list 71 pixels lower
                    // (70-pixel tab plus a 1-pixel gap): with menuTop 24 they start at y 46 and y
                    // 117.
                    drawTabList(g, this.showChannelTab, (byte)1, 70, 0, 22 + this.menuTop, this.channelMessages, contactIndex, contactScroll, 5);
                    drawTabList(g, this.showPrivateTab,  (byte)0, 70, 0, 22 + this.menuTop + 70 + 1, this.privateMessages, privateIndex, privateScroll, 5);
                    // The detail popup holds the wrapped text of a row too wide for the screen; it
                    // is drawn over the lists.
                    if (this.showPrivateDetail) {
                        GameUtil.drawMenu(g, this.host, 0, -1, -1, this.response);
                    } else if (this.showChannelDetail) {
                        GameUtil.drawMenu(g, this.host, 0, -1, -1, this.response);
                    }
                    if (GameUtil.noticeTexts != null) {
                        drawScrollingNotice(g);
                    }
                    break;
                case 14:
                    GameUtil.drawFrame(g, GameUtil.uiImages[1], "请选择接收对象", null, GameUtil.uiImages[8], null, GameUtil.uiImages[3], GameUtil.uiImages[4]);
                    drawRecipientBar(g);
                    break;
                case 15:
                    // Exit confirmation; the wrapped question text was put in response before
                    // entering state 15.
                    GameUtil.drawMenu(g, this.host, 0, -1, 3, this.response);
                    break;
                case 18:
                    // A reward has an amount (selectedItem > 0), an item (textLines with more than
                    // 8 entries, named by textLines[1]), or both; when pending has reached
                    // itemCapacity the text adds that the item was discarded, matching update
                    // state 18, which then skips adding it.
                    if (GameUtil.selectedItem > 0 && GameUtil.textLines != null && GameUtil.textLines.length > 8) {
                        if (this.player.pending >= this.player.itemCapacity) {
                            GameUtil.drawMenu(g, this.host, 0, -1, 1, new String[] { "**[温馨提示]**", "任务完成获金额:" + GameUtil.selectedItem, "获道具:" + GameUtil.textLines[1], "由于您的道具已满", "该道具已丢弃" });
                        } else {
                            GameUtil.drawMenu(g, this.host, 0, -1, 1, new String[] { "**[温馨提示]**", "任务完成获金额:" + GameUtil.selectedItem, "获道具:" + GameUtil.textLines[1] });
                        }
                    } else if (GameUtil.selectedItem > 0) {
                        GameUtil.drawMenu(g, this.host, 0, -1, 1, new String[] { "**[温馨提示]**", "任务完成获金额:" + GameUtil.selectedItem });
                    } else if (GameUtil.textLines != null && GameUtil.textLines.length > 8) {
                        if (this.player.pending >= this.player.itemCapacity) {
                            GameUtil.drawMenu(g, this.host, 0, -1, 1, new String[] { "**[温馨提示]**", "任务完成获道具:", GameUtil.textLines[1], "由于您的道具已满", "该道具已丢弃" });
                        } else {
                            GameUtil.drawMenu(g, this.host, 0, -1, 1, new String[] { "**[温馨提示]**", "任务完成获道具:", GameUtil.textLines[1] });
                        }
                    }
                    break;
                case 19:
                    // Shown when back is pressed in chat while requests are still queued.
                    GameUtil.drawMenu(g, this.host, 0, -1, 3, new String[] { "**[温馨提示]**", "您的聊天信息还没发出", "是否确定退出聊天室?" });
                    break;
            }
        } catch (Exception e) {
            // The error text is also put on the error page; since returnState becomes the failing
            // state, leaving the page paints that state again.
            System.out.println("Menu paint error:" + e + ",status=" + this.state);
            this.message = "程序异常#Menu paint error:" + e + ",status=" + this.state;
            this.messageTitle = "异常报告";
            setState((byte) -1, this.state);
        }
    }

    // 绘制接收对象选择列表
    private void drawRecipientBar(Graphics g) {
        // Draws a grey header band at y 22 with a label and a 100-pixel box holding chatTarget,
        // then up to six recipient rows below. The label plus box are centred: screen 176 and
        // label width 36 give rx = (176 - 36 - 100) / 2 = 20, so the box spans x 56 to 156.
        final int barH = 22, boxW = 100;
        g.setColor(230, 230, 230);
        g.fillRect(0, barH, screenWidth, barH);
        g.setFont(this.font);
        int rx = (screenWidth - this.font.stringWidth("\u63A5\u6536\u8005") - boxW) / 2;
        g.setColor(0);
        g.drawString("\u63A5\u6536\u8005", rx, barH + barH / 2 - this.font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        rx += this.font.stringWidth("\u63A5\u6536\u8005");
        g.drawRect(rx, barH, boxW, barH);
        g.drawString(this.chatTarget, rx + boxW / 2, barH + barH / 2 - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        int fy = barH * 2;
        // Row height comes from the highlight image, and textDy centres the font within that
        // height.
        int rowH = GameUtil.uiImages[27].getHeight();
        int textDy = rowH / 2 - this.font.getHeight() / 2;
        if (this.recipients != null) {
            g.setColor(255, 0, 255);
            // Draws at most six rows starting from friendScroll; the row equal to friendIndex uses
            // the highlight image.
            for (int i = 0; i < 6 && i + this.friendScroll < this.recipients.length; i++) {
                if (i + this.friendScroll == this.friendIndex) {
                    g.drawImage(GameUtil.uiImages[27], screenWidth / 2, fy, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(GameUtil.uiImages[28], screenWidth / 2, fy, Graphics.TOP | Graphics.HCENTER);
                }
                if (this.recipients[i + this.friendScroll] != null) {
                    g.drawString(this.recipients[i + this.friendScroll], screenWidth / 2, fy + textDy, Graphics.TOP | Graphics.HCENTER);
                }
                fy += rowH;
            }
        }
    }

    // 选择接收对象并发送聊天消息
    private void updateRecipientSelect() {
        // Confirm queues the typed message to chatTarget, then returns to the chat room with the
        // recipient selection reset. An empty target does nothing.
        if (this.host.consumeKey(1) || this.host.consumeKey(0)) {
            if (this.chatTarget.equals("") || this.chatTarget == null) {
                return;
            }
            // 群聊 sends a group request with GameUtil.hoverIndex and mode "1"; any other name sends
            // a private request to that name with mode "0". The message text is queued as the
            // third item so it becomes pendingMessage when sent.
            if (this.chatTarget.equals("群聊")) {
                addChatMessage("700_707_" + this.player.scoreText + "_" + GameUtil.hoverIndex + "_" + this.chatMsgField.getString() + "_" + this.player.pinCode, "1", this.chatMsgField.getString());
            } else {
                addChatMessage("700_709_" + this.player.scoreText + "_" + this.chatTarget + "_" + this.chatMsgField.getString() + "_" + this.player.pinCode, "0", this.chatMsgField.getString());
            }
            this.state = 13;
            this.friendIndex = 0;
            this.friendScroll = 0;
        } else if (this.host.consumeKey(2)) {
            // Back returns to the chat room without queuing anything.
            this.state = 13;
            this.friendIndex = 0;
            this.friendScroll = 0;
            this.networkBusy = false;
        }
        // chatTarget follows the selection on each frame; this runs after the confirm check, so a
        // confirm sends to the target chosen on an earlier frame.
        if (this.recipients != null) {
            this.chatTarget = this.recipients[this.friendIndex];
            scrollList(this.recipients.length, 6);
        }
    }

    // 绘制页签列表（公共/私聊切换）
    private void drawTabList(Graphics g, boolean show, byte tabType, int h, int offsetX, int top, String[][] data, int selectedIdx, int scroll, int maxLines) {
        // Skipped entirely when show is false. The band is lighter when tabType matches chatTab,
        // marking the active tab.
        if (!show) return;
        int fy = top;
        if (this.chatTab == tabType) {
            g.setColor(255, 238, 204);
            g.fillRect(0, fy, screenWidth, h);
        } else {
            g.setColor(255, 220, 160);
            g.fillRect(0, fy, screenWidth, h);
        }
        if (data != null) {
            g.setFont(this.font);
            // Rows are 14 pixels tall, so maxLines 5 fills the 70-pixel band; drawing starts at
            // the scroll offset.
            for (int i = 0; i < maxLines && i + scroll < data.length; i++) {
                // The selected row is highlighted only on the active tab; on the other tab the
                // same index draws as a normal row.
                if (i + scroll == selectedIdx && this.chatTab == tabType) {
                    g.setColor(225, 225, 225);
                    g.fillRect(0, fy, screenWidth, 14);
                    g.setColor(225);
                    // Rows with fewer than two fields draw no text but still take a row's height.
                    if (data[i + scroll] != null && data[i + scroll].length > 1) {
                        drawLabelValue(g, offsetX, fy + 1, data[i + scroll][0], data[i + scroll][1]);
                    }
                } else {
                    g.setColor(255, 0, 0);
                    if (data[i + scroll] != null && data[i + scroll].length > 1) {
                        drawLabeledText(g, fy + 1, data[i + scroll][0], data[i + scroll][1]);
                    }
                }
                fy += 14;
            }
        }
    }

    // 绘制带标签的文本（无偏移）
    private void drawLabeledText(Graphics g, int y, String label, String text) {
        drawLabelValue(g, 0, y, label, text);
    }

    // 绘制标签+值文本（如 "标签说:值"）
    private void drawLabelValue(Graphics g, int offsetX, int y, String label, String text) {
        // Writes the label followed by 说 and a full-width colon, then the value right after the
        // prefix; nothing is drawn if either part is null.
        int x = offsetX + 1;
        if (label == null || text == null) return;
        g.drawString(label + "说\uff1a", x, y, Graphics.TOP | Graphics.LEFT);
        x += this.font.stringWidth(label + "说\uff1a");
        if (text != null) {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 绘制列表项（带进度条）
    private void drawListItems(Graphics g, int selectedIdx, int scrollStart, int maxVisible, Image[] imgs, String[][] data) {
        // Rows start at y 22 below the title bar and step by the height of imgs[14]. Each data row
        // must have at least four columns: [1] name, [2] load, [3] capacity.
        int fy = 22;
        int rowH = imgs[14].getHeight();
        if (data != null) {
            for (int i = 0; i < maxVisible && i + scrollStart < data.length; i++) {
                if (i + scrollStart == selectedIdx) {
                    // The selected row uses imgs[13] as its background, the rest imgs[14]. The
                    // icon is imgs[row + 1], so the first list row gets mapImages[1].
                    drawListRow(g, 0, fy, imgs[12], imgs[i + 1 + scrollStart], imgs[13], data[i + scrollStart][1], data[i + scrollStart][2], data[i + scrollStart][3]);
                } else if (i % 2 == 0) {
                    drawListRow(g, 0, fy, imgs[12], imgs[i + 1 + scrollStart], imgs[14], data[i + scrollStart][1], data[i + scrollStart][2], data[i + scrollStart][3]);
                } else {
                    drawListRow(g, 0, fy, imgs[12], imgs[i + 1 + scrollStart], imgs[14], data[i + scrollStart][1], data[i + scrollStart][2], data[i + scrollStart][3]);
                }
                fy += rowH;
            }
        }
    }

    // 绘制列表行（含进度条）
    private void drawListRow(Graphics g, int x, int y, Image bg, Image icon, Image rowImage, String name, String load, String capacity) {
        // Draws the left image with the icon centred on it, then the row image, the name, and a
        // three-segment bar whose filled share is load / capacity.
        g.setFont(GameUtil.getSmallFont());
        int bgW = bg.getWidth(), rowW = rowImage.getWidth(), segmentW = this.mapImages[10].getWidth(), h = rowImage.getHeight();
        g.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(icon, x + bgW / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(rowImage, x + bgW, y, Graphics.TOP | Graphics.LEFT);
        // The name is centred in the part of the row image left of the bar: x + bgW + (rowW - 3 *
        // segmentW) / 2.
        if (name != null) {
            GameUtil.drawShadowText(g, x + bgW + (rowW - segmentW * 3) / 2, y + 5, name, Graphics.TOP | Graphics.HCENTER);
        }
        // A capacity of zero or less returns before any division, so no bar is drawn; a load of
        // zero or less draws only the empty track.
        if (load != null && capacity != null && capacity != "" && load != "") {
            int cur = GameUtil.parseIntOrNeg(load), total;
            if ((total = GameUtil.parseIntOrNeg(capacity)) <= 0) return;
            // The bar ends one pixel from the right screen edge: segment width 10 on a 176-pixel
            // screen gives px = 145.
            int px = screenWidth - segmentW * 3 - 1;
            for (int i = 0; i < 3; i++) {
                g.drawImage(this.mapImages[11], px + i * segmentW - 2, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (cur <= 0) return;
            // The fill is clipped to the loaded share of three segments: segment width 10, load 1,
            // capacity 4 gives a clip width of 1 * 3 * 10 / 4 = 7 pixels by integer division.
            g.setClip(px, y, cur * 3 * segmentW / total, h);
            for (int i = 0; i < 3; i++) {
                g.drawImage(this.mapImages[10], px + i * segmentW - 2, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            // Restores the full-screen clip so later drawing is not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // 绘制开关
    private void drawToggle(Graphics g, int y, boolean isOn) {
        // Images 2 and 3 sit on either side of x 88; images 4 and 5 swap sides to show whether
        // isOn is true.
        g.drawImage(this.optionImages[0], screenWidth / 2, y - 30, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.optionImages[2], 83, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(this.optionImages[3], 93, y, Graphics.TOP | Graphics.LEFT);
        if (isOn) {
            g.drawImage(this.optionImages[4], 83 - this.optionImages[2].getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.optionImages[5], 93 + this.optionImages[2].getWidth() + 2, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.optionImages[5], 83 - this.optionImages[2].getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.optionImages[4], 93 + this.optionImages[2].getWidth() + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 绘制登录界面
    private void drawLoginScreen(Graphics g) {
        // Login screen: tiled background, logo, the two input frames at y 80 and y 100, and the
        // icon menu from y 130.
        drawBackground(g);
        g.drawImage(this.menuImages[0], screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[1], screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[5], screenWidth / 2 + 10, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[5], screenWidth / 2 + 10, 100, Graphics.TOP | Graphics.HCENTER);
        drawBlinkingCursor(g, 130, 25);
    }

    // 绘制背景
    private void drawBackground(Graphics g) {
        // Tiles uiImages[5] down the screen; one extra row covers the remainder, so height 208
        // with a 20-pixel tile draws 11 rows reaching y 220.
        int barH = GameUtil.uiImages[5].getHeight(), y;
        int rows = screenHeight / barH + 1;
        int r;
        for (r = 0; r < rows; r++) {
            y = r * barH;
            g.drawImage(GameUtil.uiImages[5], 0, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(GameUtil.uiImages[0], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.backgroundImage, screenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);
        int btnW = GameUtil.uiImages[2].getWidth();
        g.drawImage(GameUtil.uiImages[2], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        // While a login text field has focus (cursor -2 or -1) the left soft key shows
        // commonImages[23], otherwise uiImages[8].
        if (this.cursor != -2 && this.cursor != -1) {
            g.drawImage(GameUtil.uiImages[8], 4 + btnW / 2, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage(this.commonImages[23], 4 + btnW / 2, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.drawImage(GameUtil.uiImages[7], screenWidth - 2 - btnW, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.commonImages[11], (screenWidth - 2 - btnW) + btnW / 2 - 2, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // 绘制菜单选中图标
    private void drawSelectionIcons(Graphics g, int baseY, int spacing, Image marker) {
        // Draws one row per iconIndices entry at baseY + i * spacing; the row equal to cursor gets
        // the highlight image and a marker on each side, at x 30 and x 140.
        if (this.iconIndices == null) return;
        for (int i = 0; i < this.iconIndices.length; i++) {
            if (i == this.cursor) {
                g.drawImage(GameUtil.uiImages[29], screenWidth / 2, baseY + i * spacing, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(marker, 30, baseY + 8 + i * spacing, Graphics.TOP | Graphics.LEFT);
                g.drawImage(marker, 140, baseY + 8 + i * spacing, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(GameUtil.uiImages[30], screenWidth / 2, baseY + i * spacing, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawImage(this.commonImages[this.iconIndices[i]], screenWidth / 2, baseY + i * spacing + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 绘制闪烁光标
    private void drawBlinkingCursor(Graphics g, int baseY, int spacing) {
        // Picks one of two marker images by whether the current millisecond count is even, so the
        // choice can change on each paint.
        if (System.currentTimeMillis() % 2 == 0) {
            drawSelectionIcons(g, baseY, spacing, GameUtil.uiImages[31]);
        } else {
            drawSelectionIcons(g, baseY, spacing, GameUtil.uiImages[32]);
        }
    }

    // 更新菜单逻辑
    public final void update() {
        // Like paint, any exception switches to the error page, returning to the state that
        // failed.
        try {
            switch (this.state) {
                // Error or text page: scrolls the wrapped text, and back clears
                // GameUtil.wrappedLines and returns to returnState.
                case -1:
                    GameUtil.scrollMenu(this.host);
                    if (this.host.consumeKey(2)) {
                        GameUtil.wrappedLines = null;
                        this.state = this.returnState;
                    }
                    break;
                case 0:
                    // Name and password are read from records 1 and 2 of RMS_land, the records
                    // saveAccount writes, once per menu instance; the name is put into the focused
                    // name field.
                    this.inputWidget.inputMode = 0;
                    this.inputWidget.update();
                    if (this.firstRun) {
                        GameUtil.openRecordStore("RMS_land");
                        this.player.nameText = GameUtil.readRecordString(1);
                        this.player.codeText = GameUtil.readRecordString(2);
                        this.inputWidget.setText(this.player.nameText);
                        GameUtil.closeRecordStore();
                        this.firstRun = false;
                    }
                    handleLogin();
                    break;
                case 1:
                    // Back asks for exit confirmation (state 15) with the main menu as return
                    // target.
                    if (this.host.consumeKey(2)) {
                        this.response = GameUtil.wrapText("您是否确定退出游戏?", 100, this.screenGraphics, "#");
                        setState((byte) 15, (byte) 1);
                        break;
                    } else if (this.host.consumeKey(15)) {
                        // The cursor wraps both ways: with four icons, moving on from 3 gives 0,
                        // and moving back from 0 gives 3.
                        this.cursor = this.cursor == this.iconIndices.length - 1 ? 0 : this.cursor + 1;
                    } else if (this.host.consumeKey(16)) {
                        this.cursor = this.cursor == 0 ? this.iconIndices.length - 1 : this.cursor - 1;
                    } else if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
                        // With a character: 0 opens district choice, 1 settings, 2 help text, 3
                        // about text. Without one: 0 settings, 1 help, 2 character creation.
                        if (this.characterStatus == 1) {
                            if (this.cursor == 0) {
                                // Clearing mapImages makes loadChatImages load them again, since
                                // it only loads when the array is null.
                                this.mapImages = null;
                                loadChatImages();
                                this.state = 7;
                            } else if (this.cursor == 1) {
                                this.state = 9;
                                this.optionImages = GameUtil.loadImages(this.optionImageFiles);
                            } else if (this.cursor == 2) {
                                setState((byte) -1, (byte) 1);
                                this.messageTitle = "游戏帮助";
                                this.message = this.host.readUtfLine("/help", 0);
                            } else if (this.cursor == 3) {
                                setState((byte) -1, (byte) 1);
                                this.messageTitle = "游戏关于";
                                this.message = this.host.readUtfLine("/about", 0);
                            }
                        } else if (this.cursor == 0) {
                            // Settings images are loaded only on entry, as drawToggle needs them.
                            this.state = 9;
                            this.optionImages = GameUtil.loadImages(this.optionImageFiles);
                        } else if (this.cursor == 1) {
                            setState((byte) -1, (byte) 1);
                            this.messageTitle = "游戏帮助";
                            this.message = this.host.readUtfLine("/help", 0);
                        } else if (this.cursor == 2) {
                            // The nickname box is not editable: the name comes from the native
                            // form opened by showTextInput, with at most 10 characters shown.
                            this.state = 3;
                            this.inputWidget.clear();
                            configureInput(70, 38, false, false, 10);
                        }
                    }
                    break;
                case 2:
                    // Agreement page: back goes to login, confirm opens the registration form on
                    // the account field and sets the tip lines.
                    GameUtil.scrollMenu(this.host);
                    if (this.host.consumeKey(2)) {
                        GameUtil.wrappedLines = null;
                        this.state = 0;
                        System.gc();
                    } else if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
                        GameUtil.wrappedLines = null;
                        configureInput(70, 36, true, false, 12);
                        this.inputWidget.clear();
                        this.state = 4;
                        tipLines = new String[] { "填写规范:帐号为3-12个", "字节不能使用乱码符号，", "只能使用英文或数字,", "密码为3-6位输入" };
                        System.gc();
                    }
                    break;
                case 3:
                    // The widget is reconfigured every frame to the focused field's box; on the
                    // nickname field, key codes 3 to 12 open the native nickname form.
                    this.inputWidget.update();
                    if (this.inputField == 0) {
                        configureInput(70, 38, false, false, 10);
                        showTextInput("请输入您的呢称");
                    } else {
                        configureInput(70, 78, false, false, 10);
                    }
                    // With two fields, key 15 and key 16 both just toggle between them.
                    if (this.host.consumeKey(15) || this.host.consumeKey(16)) {
                        this.inputField = this.inputField == 0 ? 1 : 0;
                    } else if (this.host.consumeKey(18) || this.host.consumeKey(17)) {
                        // Left or right only changes gender, flipping grade between 1 and 2, when
                        // the gender field has focus.
                        if (this.inputField == 1) {
                            this.player.grade = this.player.grade == 1 ? (byte) 2 : (byte) 1;
                        }
                    } else if (this.host.consumeKey(0) || this.requestSent) {
                        // The nickname may not contain spaces or any of the listed separator-like
                        // characters, several of which (_, :, &, |) are used by the request and
                        // reply formats; a rejected name shows error popup 6 returning here.
                        if (this.player.defaultName.indexOf(" ") < 0 && this.player.defaultName.indexOf("\u3000") < 0 && this.player.defaultName.indexOf("_") < 0 && this.player.defaultName.indexOf("|") < 0 && this.player.defaultName.indexOf(":") < 0 && this.player.defaultName.indexOf("\uff1a") < 0 && this.player.defaultName.indexOf("&") < 0 && this.player.defaultName.indexOf("<") < 0 && this.player.defaultName.indexOf("</>") < 0 && this.player.defaultName.indexOf("/") < 0 && this.player.defaultName.indexOf("#") < 0 && this.player.defaultName.indexOf("@") < 0 && this.player.defaultName.indexOf(">") < 0 && this.player.defaultName.indexOf("-") < 0 && this.player.defaultName.indexOf(",") < 0 && this.player.defaultName.indexOf(".") < 0) {
                            if (this.player.defaultName == null || this.player.defaultName.equals("")) {
                                this.message = "您的呢称为空!请重新输入";
                                setState((byte) 6, (byte) 3);
                                return;
                            }
                            if (!this.requestSent) {
                                this.requestSent = true;
                            }
                            // Rebuilt each frame while waiting; sendRequest only submits when
                            // nothing is in flight, so the later copies are not sent.
                            this.message = "500_" + this.player.accountId + "_" + this.player.defaultName + "_" + this.player.grade;
                            sendRequest(this.message, (byte) 3);
                            // Success stores score text and name from reply fields 1 and 2,
                            // switches the main menu to its four-icon layout, and shows a success
                            // popup that returns to the main menu.
                            if (this.response != null) {
                                this.player.scoreText = this.response[1];
                                this.player.defaultName = this.response[2];
                                this.message = "恭喜您!您的人物创建成功";
                                this.characterStatus = 1;
                                this.adY = 20;
                                this.iconIndices = new int[] { 2, 6, 5, 14 };
                                this.cursor = 0;
                                setState((byte) 5, (byte) 1);
                                this.inputField = 0;
                            }
                        } else {
                            this.message = "您的呢称不能包含空格以及_|:&<>/#@,.等特殊字符!请重新输入";
                            setState((byte) 6, (byte) 3);
                            return;
                        }
                    } else if (this.host.consumeKey(2)) {
                        // Back leaves creation for the main menu without a request.
                        this.state = 1;
                    }
                    break;
                case 4:
                    this.inputWidget.update();
                    // While a request is in flight, pending keys are dropped and the widget is
                    // locked so the fields cannot change under it.
                    if (this.networkBusy) {
                        this.host.clearKeys();
                        this.inputWidget.editable = false;
                    } else {
                        this.inputWidget.editable = true;
                    }
                    if (this.host.consumeKey(0) || this.host.consumeKey(1) || this.requestSent) {
                        // The focused field's text is captured only on the first pass; later
                        // frames that run on requestSent keep the stored values.
                        if (!this.requestSent) {
                            if (this.inputField == 0) {
                                this.accountName = this.inputWidget.text;
                            }
                            if (this.inputField == 1) {
                                this.password = this.inputWidget.text;
                            }
                            if (this.inputField == 2) {
                                this.passwordConfirm = this.inputWidget.text;
                            }
                            this.requestSent = true;
                        }
                        // Checks run in this order: no spaces in the account, both passwords
                        // non-empty, account non-empty, account 3 to 12 characters, password 3 to
                        // 6 characters, passwords equal. For example, account "ab" fails the
                        // length check, showing error popup 6 that returns here.
                        if (this.accountName.indexOf(" ") < 0 && this.accountName.indexOf("\u3000") < 0) {
                            if (this.password == null || this.passwordConfirm == null || this.password.equals("") || this.passwordConfirm.equals("")) {
                                showErrorAndReturn("您的密码不能为空!!!");
                                return;
                            } else if (this.accountName == null || this.accountName.equals("")) {
                                showErrorAndReturn("您的帐号不能为空!!!");
                                return;
                            } else if (this.accountName.length() < 3 || this.accountName.length() > 12) {
                                showErrorAndReturn("您的帐号必须在3\u2014-12位!!!");
                                return;
                            } else if (this.password.length() < 3 || this.password.length() > 6) {
                                showErrorAndReturn("您的密码必须在3\u2014-6位!!!");
                                return;
                            } else if (!this.password.equals(this.passwordConfirm)) {
                                showErrorAndReturn("您的密码和重复密码不相等!!!");
                                return;
                            } else {
                                // The registration request joins account and password with a
                                // trailing constant 4, all separated by underscores.
                                this.message = "100_" + this.accountName + "_" + this.password + "_" + 4;
                                sendRequest(this.message, (byte) 4);
                                // Success stores the account as the saved login, writes it to the
                                // record store, and shows a success popup that returns to login
                                // with focus on the name field and the form fields cleared.
                                if (this.response != null) {
                                    this.message = "恭喜您注册成功!";
                                    this.iconIndices = new int[] { 0, 1 };
                                    setState((byte) 5, (byte) 0);
                                    this.cursor = -2;
                                    this.player.codeText = this.password;
                                    this.player.nameText = this.accountName;
                                    this.inputWidget.setText(this.player.nameText);
                                    saveAccount();
                                    configureInput(55, 85, true, false, 12);
                                    this.inputField = 0;
                                    this.accountName = null;
                                    this.password = null;
                                    this.passwordConfirm = null;
                                }
                            }
                        } else {
                            showErrorAndReturn("您的帐号不能包含空格!!!");
                            return;
                        }
                    } else if (this.host.consumeKey(15)) {
                        // Key 15 moves 0 → 1 → 2 → 0: the widget's text is saved to the field
                        // being left, and the widget is moved to the next box (y 36, 61 or 86,
                        // masked for both passwords) and filled with that field's value.
                        if (this.inputField == 0) {
                            this.accountName = this.inputWidget.text;
                            this.inputWidget.clear();
                            configureInput(70, 61, true, true, 12);
                            this.inputWidget.setText(this.password);
                        } else if (this.inputField == 1) {
                            this.password = this.inputWidget.text;
                            this.inputWidget.clear();
                            configureInput(70, 86, true, true, 12);
                            this.inputWidget.setText(this.passwordConfirm);
                        } else if (this.inputField == 2) {
                            this.passwordConfirm = this.inputWidget.text;
                            this.inputWidget.clear();
                            configureInput(70, 36, true, false, 12);
                            this.inputWidget.setText(this.accountName);
                        }
                        this.inputField = this.inputField == 2 ? 0 : this.inputField + 1;
                    } else if (this.host.consumeKey(16)) {
                        // Key 16 moves the other way, 0 → 2 → 1 → 0, with the same save and
                        // reload.
                        if (this.inputField == 0) {
                            this.accountName = this.inputWidget.text;
                            configureInput(70, 86, true, true, 12);
                            this.inputWidget.setText(this.passwordConfirm);
                        } else if (this.inputField == 1) {
                            this.password = this.inputWidget.text;
                            configureInput(70, 36, true, false, 12);
                            this.inputWidget.setText(this.accountName);
                        } else if (this.inputField == 2) {
                            this.passwordConfirm = this.inputWidget.text;
                            configureInput(70, 61, true, true, 12);
                            this.inputWidget.setText(this.password);
                        }
                        this.inputField = this.inputField == 0 ? 2 : this.inputField - 1;
                    } else if (this.host.consumeKey(2)) {
                        this.state = 0;
                    }
                    break;
                case 5:
                case 6:
                    // Success and error popups close only on the back key, returning to
                    // returnState.
                    if (this.host.consumeKey(2)) {
                        this.state = this.returnState;
                    }
                    break;
                case 7:
                    updateDistrictSelect();
                    break;
                case 8:
                    updateStreetSelect();
                    break;
                case 9:
                    // Left or right toggles sound; confirm or back leaves to the in-game menu if
                    // settings was opened from there, else to the main menu.
                    if (this.host.consumeKey(18) || this.host.consumeKey(17)) {
                        if (GameUtil.soundEnabled) {
                            GameUtil.setSoundOn(false);
                        } else {
                            GameUtil.setSoundOn(true);
                        }
                    } else if (this.host.consumeKey(0) || this.host.consumeKey(1) || this.host.consumeKey(2)) {
                        if (this.returnPending) {
                            this.state = 12;
                        } else {
                            this.state = 1;
                        }
                    }
                    break;
                case 11:
                    // With GameUtil.saveDirty set, an unchanged district and street skips the
                    // network and calls changeStatus(4); a changed location sends a move request
                    // first, remembers the new location and turns on autoSave before
                    // changeStatus(3).
                    if (GameUtil.saveDirty) {
                        if (this.player.districtId.equals(this.lastDistrictCode) && this.player.streetId.equals(this.lastStreetCode)) {
                            this.state = 8;
                            this.host.changeStatus(4);
                        } else {
                            sendRequest("700_706_" + this.player.scoreText + "_" + this.player.districtId + "_" + this.player.streetId + "_" + this.player.pinCode, (byte) 8);
                            if (this.response != null) {
                                this.state = 8;
                                this.lastDistrictCode = this.player.districtId;
                                this.lastStreetCode = this.player.streetId;
                                GameUtil.autoSave = true;
                                this.host.changeStatus(3);
                            }
                        }
                    } else {
                        // Otherwise the full profile is requested for the chosen district and
                        // street. On success the status code is stripped from message, and the
                        // status change and repaint happen before any of the reply is parsed.
                        sendRequest("700_701_" + this.player.accountId + "_" + this.player.codeText + "_" + this.player.districtId + "_" + this.player.streetId + "_" + this.player.pinCode, (byte) 8);
                        if (this.response != null) {
                            this.message = GameUtil.substringAfter(this.message, ":");
                            this.host.changeStatus(3);
                            this.host.repaintNow();
                            if (this.message != null) {
                                // The reply has "|"-separated sections: 0 profile, 1 items, 2
                                // stock table, 3 houses, 4 companies, 5 money, 6 hover index, 7
                                // notices, 8 reward.
                                this.response = GameUtil.splitString(this.message, "|");
                            }
                            if (this.response != null && this.response[0] != null) {
                                // Profile fields are read by fixed position, so section 0 needs at
                                // least 36 colon-separated fields. lapCount and setCooldown both
                                // take field 32, and penaltyScore is retries × retryCost: 3 × 50
                                // gives 150.
                                String[] temp = GameUtil.splitString(this.response[0], ":");
                                this.player.accountId = temp[1];
                                this.player.scoreText = temp[0];
                                this.player.defaultName = temp[2];
                                this.player.grade = (byte) GameUtil.parseIntOrNeg(temp[3]);
                                this.player.remark = temp[4];
                                this.player.vipFlag = (byte) GameUtil.parseIntOrNeg(temp[5]);
                                this.player.itemCapacity = GameUtil.parseIntOrNeg(temp[6]);
                                this.player.credit = GameUtil.parseIntOrNeg(temp[8]);
                                this.player.cooldown = GameUtil.parseIntOrNeg(temp[9]);
                                this.player.baseScore = GameUtil.parseIntOrNeg(temp[10]);
                                this.player.turnCount = GameUtil.parseIntOrNeg(temp[11]);
                                this.player.tickCount = GameUtil.parseIntOrNeg(temp[12]);
                                GameUtil.parseIntOrNeg(temp[13]);
                                this.player.bonusScore = GameUtil.parseIntOrNeg(temp[16]);
                                this.player.extraScore = GameUtil.parseIntOrNeg(temp[17]);
                                this.player.stock = GameUtil.parseIntOrNeg(temp[18]);
                                this.player.rounds = GameUtil.parseIntOrNeg(temp[19]);
                                this.player.retryCost = GameUtil.parseIntOrNeg(temp[20]);
                                this.player.coins = GameUtil.parseIntOrNeg(temp[21]);
                                this.player.money = GameUtil.parseLongOrNeg(temp[23]);
                                this.player.budget = GameUtil.parseLongOrNeg(temp[24]);
                                this.player.spent = GameUtil.parseLongOrNeg(temp[25]);
                                this.player.remaining = GameUtil.parseLongOrNeg(temp[26]);
                                this.player.retries = GameUtil.parseIntOrNeg(temp[28]);
                                this.player.propertyLimit = GameUtil.parseIntOrNeg(temp[29]);
                                this.player.minCapacity = GameUtil.parseIntOrNeg(temp[30]);
                                this.player.maxCapacity = GameUtil.parseIntOrNeg(temp[31]);
                                this.player.lapCount = GameUtil.parseIntOrNeg(temp[32]);
                                this.player.setCooldown(GameUtil.parseIntOrNeg(temp[32]));
                                this.player.stepCount = GameUtil.parseIntOrNeg(temp[33]);
                                this.player.totalSteps = GameUtil.parseIntOrNeg(temp[35]);
                                this.player.penaltyScore = this.player.retries * this.player.retryCost;
                                System.gc();
                            }
                            if (this.response != null && this.response[1].length() > 0) {
                                // pending counts raw item rows before duplicates are merged, so
                                // each copy of an item counts against itemCapacity; itemTable
                                // holds the merged rows.
                                String[] temp = GameUtil.splitString(this.response[1], "&");
                                this.player.pending = temp.length;
                                this.player.itemTable = mergeDuplicateRows(parseAndSortRows(temp));
                                System.gc();
                            }
                            if (this.response != null && this.response[2].length() > 0) {
                                this.player.stockTable = GameUtil.splitTable(this.response[2], "&", ":");
                            }
                            if (this.response != null && this.response[3].length() > 0) {
                                this.player.houseTable = GameUtil.splitTable(this.response[3], "&", ":");
                                // streak counts the houses and then adds the companies, so it only
                                // includes companies when section 3 is non-empty.
                                this.player.streak = this.player.houseTable.length;
                            }
                            if (this.response != null && this.response[4].length() > 0) {
                                this.player.companyTable = GameUtil.splitTable(this.response[4], "&", ":");
                                this.player.streak += this.player.companyTable.length;
                            }
                            if (this.response != null && this.response[5].length() > 0) {
                                String[] temp = GameUtil.splitString(this.response[5], ":");
                                // Section 5 overwrites the money read from section 0 and adds debt
                                // and reserve.
                                this.player.money = GameUtil.parseLongOrNeg(temp[0]);
                                this.player.debt = GameUtil.parseLongOrNeg(temp[1]);
                                this.player.reserve = GameUtil.parseLongOrNeg(temp[2]);
                                System.gc();
                            }
                            GameUtil.hoverIndex = GameUtil.parseIntOrNeg(this.response[6]);
                            if (this.response != null && this.response[7].length() > 0) {
                                // Notices are split on "&" and each width is measured once here so
                                // drawScrollingNotice can tell when a notice has left the screen.
                                GameUtil.noticeTexts = GameUtil.splitString(this.response[7], "&");
                                if (GameUtil.noticeTexts != null) {
                                    GameUtil.noticeWidths = new short[GameUtil.noticeTexts.length];
                                    for (short j = 0; j < GameUtil.noticeTexts.length; j = (short) (j + 1)) {
                                        GameUtil.noticeWidths[j] = (short) this.font.stringWidth(GameUtil.noticeTexts[j] + "");
                                    }
                                    GameUtil.noticeIndex = 0;
                                }
                            }
                            if (this.response != null && this.response[8].length() > 0) {
                                // Reward section: [0] is a text, [1] an amount; a non-empty,
                                // non-"0" [2] means an item whose eleven fields [2] to [12] are
                                // copied into textLines. Either part sets GameUtil.busy.
                                String[] temp = GameUtil.splitString(this.response[8], ":");
                                GameUtil.lastMessage = temp[0];
                                GameUtil.selectedItem = GameUtil.parseIntOrNeg(temp[1]);
                                if (GameUtil.selectedItem > 0) {
                                    GameUtil.busy = true;
                                }
                                if (temp[2].length() > 0 && !temp[2].equals("0")) {
                                    GameUtil.textLines = new String[11];
                                    for (int k = 0; k < 11; k++) {
                                        GameUtil.textLines[k] = temp[k + 2];
                                    }
                                    GameUtil.busy = true;
                                }
                            }
                            // Large images are released before the main menu; state 1 with
                            // imagesLoaded false reloads them on its next paint.
                            this.response = null;
                            this.lastDistrictCode = this.player.districtId;
                            this.lastStreetCode = this.player.streetId;
                            this.menuImages = null;
                            this.mapImages = null;
                            this.backgroundImage = null;
                            System.gc();
                            this.state = 1;
                            this.imagesLoaded = false;
                        }
                    }
                    return;
                case 12:
                    // In-game menu: five icons with the same wrap-around cursor as the main menu.
                    if (this.host.consumeKey(15)) {
                        this.cursor = this.cursor == this.iconIndices.length - 1 ? 0 : this.cursor + 1;
                    } else if (this.host.consumeKey(16)) {
                        this.cursor = this.cursor == 0 ? this.iconIndices.length - 1 : this.cursor - 1;
                    } else if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
                        // 0 resumes through goBack, 1 returns to the main menu with its images
                        // reloaded, 2 opens settings, 3 calls changeStatus(8) and sets
                        // needsRefresh, 4 asks for exit confirmation returning here.
                        if (this.cursor == 0) {
                            this.returnPending = false;
                            GameUtil.drawOverlay = false;
                            this.titleAnimPending = true;
                            this.host.goBack();
                        } else if (this.cursor == 1) {
                            GameUtil.drawOverlay = false;
                            this.state = 1;
                            this.returnPending = false;
                            this.backgroundImage = GameUtil.loadImage("/a01.png");
                            this.menuImages = GameUtil.loadImages(this.menuImageFiles);
                            this.characterStatus = 1;
                            this.adY = 20;
                            this.iconIndices = new int[] { 2, 6, 5, 14 };
                            this.cursor = 0;
                        } else if (this.cursor == 2) {
                            this.state = 9;
                            this.optionImages = GameUtil.loadImages(this.optionImageFiles);
                        } else if (this.cursor == 3) {
                            this.host.changeStatus(8);
                            GameUtil.needsRefresh = true;
                        } else if (this.cursor == 4) {
                            this.response = GameUtil.wrapText("您是否确定退出游戏?", 100, this.screenGraphics, "#");
                            setState((byte) 15, (byte) 12);
                        }
                    } else if (this.host.consumeKey(2)) {
                        // Back does the same as resuming: clears the overlay and re-arms the
                        // state-16 setup for the next entry.
                        this.returnPending = false;
                        GameUtil.drawOverlay = false;
                        this.titleAnimPending = true;
                        this.host.goBack();
                    }
                    break;

                case 13:
                    updateChat();
                    break;
                case 14:
                    updateRecipientSelect();
                    break;
                case 15:
                    // Confirm calls changeStatus(9); the back check is separate, so it is also
                    // tested on the same frame.
                    if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
                        this.host.changeStatus(9);
                    }
                    if (this.host.consumeKey(2)) {
                        this.state = this.returnState;
                    }
                    break;
                case 16:
                    // One-shot setup for the in-game menu: first icon selected, five icons, title
                    // image loaded, then state 12.
                    if (this.titleAnimPending) {
                        this.titleAnimPending = false;
                        this.cursor = 0;
                        this.iconIndices = new int[] { 19, 20, 6, 22, 21 };
                        this.titleImage = GameUtil.loadImage("/006c.png");
                        this.state = 12;
                    }
                    break;
                case 17:
                    // Presets the idle timer and queues a recipient-list request (mode 2) as the
                    // first chat request; the tab selections are reset and the chat images loaded
                    // before entering the chat room.
                    this.chatIdleTimer = 5000;
                    addChatMessage("700_708_" + this.player.scoreText + "_" + this.player.pinCode, "2", "");
                    this.chatMode = 2;
                    privateIndex = 0;
                    privateScroll = 0;
                    contactIndex = 0;
                    contactScroll = 0;
                    this.mapImages = null;
                    loadChatImages();
                    this.menuImages = GameUtil.loadImages(this.menuImageFiles);
                    this.state = 13;
                    break;
                case 18:
                    if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
                        // Accepting the reward adds the amount to credit and adds the item only
                        // while pending is below itemCapacity, as the paint text said; the reward
                        // data is then cleared.
                        this.player.credit += GameUtil.selectedItem;
                        if (GameUtil.textLines != null && GameUtil.textLines.length > 8 && this.player.pending < this.player.itemCapacity) {
                            this.player.itemTable = this.player.addToRow(this.player.itemTable, GameUtil.textLines, 1, 3, 0);
                        }
                        GameUtil.busy = false;
                        GameUtil.selectedItem = 0;
                        GameUtil.textLines = null;
                        this.state = 13;
                    }
                    break;
                case 19:
                    // Confirm leaves the chat room, dropping the queued messages; back stays.
                    if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
                        resetChat();
                    } else if (this.host.consumeKey(2)) {
                        this.state = 13;
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("Menu logic error:" + e + ",status=" + this.state);
            this.message = "程序异常#Menu logic error:" + e + ",status=" + this.state;
            this.messageTitle = "异常报告";
            setState((byte) -1, this.state);
        }
    }

    // 归并重复
    private String[][] mergeDuplicateRows(String[][] data) {
        // Merges rows that share column 0 into one row per key, with the key's row count written
        // into column 3. Input must be sorted so equal keys are adjacent, as parseAndSortRows
        // leaves it, and each source row needs at least ten fields.
        if (data == null) return null;
        // First pass counts groups of equal keys: keys [1, 1, 2] jump from index 0 to 2 (one
        // group), then the last-row check adds the second, giving 2.
        int count = 0;
        int k = 0;
        int j;
        while (k < data.length) {
            for (j = k + 1; j < data.length; j++) {
                if (!data[j][0].equals(data[k][0])) {
                    k = j;
                    count++;
                    break;
                } else if (data[data.length - 1][0].equals(data[k][0])) {
                    count++;
                    k = data.length;
                    break;
                }
            }
            if (k == data.length - 1) {
                count++;
                k++;
            }
        }
        // Output rows have 11 columns: 0 to 2 copied, 3 the count, 4 to 10 from source columns 3
        // to 9, so each original field after column 2 shifts right by one.
        String[][] merged = new String[count][11];
        int index = 0;
        int i = 0;
        int dupCount = 1;
        k = 0;
        while (k < data.length) {
            // Counts every other row in the whole array with the same key, so for [1, 1, 2] the
            // first merged row gets "2" and the second "1".
            for (j = 0; j < data.length; j++) {
                if (data[j][0].equals(data[k][0]) && j != k) {
                    dupCount++;
                }
            }
            merged[index][3] = dupCount + "";
            for (int col = 0; col < merged[index].length; col++) {
                if (col < 3) {
                    merged[index][col] = data[k][col];
                } else if (col > 3) {
                    merged[index][col] = data[k][col - 1];
                }
            }
            dupCount = 1;
            index++;
            // Moves k to the first row whose key differs from the current merged row; once the
            // current key is the last row's key, every group is done and merged is returned.
            for (j = k; j < data.length; j++) {
                if (!data[j][0].equals(merged[i][0])) {
                    k = j;
                    i++;
                    break;
                } else if (data[data.length - 1][0].equals(merged[i][0])) {
                    return merged;
                }
            }
        }
        System.gc();
        return merged;
    }

    // 解析并按首列数字排序
    private String[][] parseAndSortRows(String[] rows) {
        // Splits each row on ":" and bubble-sorts ascending by the number in field 0; only a
        // strictly larger key swaps, so rows with equal keys keep their input order.
        if (rows == null) return null;
        String[][] parsed = null;
        parsed = new String[rows.length][7];
        for (int i = 0; i < rows.length; i++) {
            parsed[i] = GameUtil.splitString(rows[i], ":");
        }
        for (int i = 0; i < parsed.length - 1; i++) {
            for (int j = 0; j < parsed.length - i - 1; j++) {
                if (GameUtil.parseIntOrNeg(parsed[j][0]) > GameUtil.parseIntOrNeg(parsed[j + 1][0])) {
                    String[] temp = parsed[j];
                    parsed[j] = parsed[j + 1];
                    parsed[j + 1] = temp;
                }
            }
        }
        return parsed;
    }

    // 处理登录界面输入
    private void handleLogin() {
        // While a request is in flight, pending keys are dropped and the widget is locked.
        if (this.networkBusy) {
            this.host.clearKeys();
            this.inputWidget.editable = false;
        } else {
            this.inputWidget.editable = true;
        }
        // Key 15 moves -2 → -1 → 0 → 1 → -2: the field being left stores the widget text, and
        // entering a field moves the widget there and fills it. Leaving the password field
        // disables the widget, as the icons then have focus.
        if (this.host.consumeKey(15)) {
            if (this.cursor == -2) {
                this.player.nameText = this.inputWidget.text;
                configureInput(56, 100, true, true, 12);
                this.inputWidget.setText(this.player.codeText);
            } else if (this.cursor == -1) {
                this.player.codeText = this.inputWidget.text;
                this.inputWidget.enabled = false;
            } else if (this.cursor == 1) {
                configureInput(56, 80, true, false, 12);
                this.inputWidget.setText(this.player.nameText);
            }
            this.cursor = this.cursor == 1 ? -2 : this.cursor + 1;
        } else if (this.host.consumeKey(16)) {
            // Key 16 moves the opposite way with the same save and reload; leaving the name field
            // backward disables the widget.
            if (this.cursor == -2) {
                this.inputWidget.enabled = false;
                this.player.nameText = this.inputWidget.text;
            } else if (this.cursor == -1) {
                this.player.codeText = this.inputWidget.text;
                configureInput(56, 80, true, false, 12);
                this.inputWidget.setText(this.player.nameText);
            } else if (this.cursor == 0) {
                configureInput(56, 100, true, true, 12);
                this.inputWidget.setText(this.player.codeText);
            }
            this.cursor = this.cursor == -2 ? 1 : this.cursor - 1;
        } else if (this.host.consumeKey(0) || this.host.consumeKey(1) || this.requestSent) {
            // On a text field, confirm stores the focused text and saves name and password to the
            // record store before the request, so they are kept even if login fails.
            if (this.cursor == -2 || this.cursor == -1) {
                if (!this.requestSent) {
                    if (this.cursor == -2) {
                        this.player.nameText = this.inputWidget.text;
                    }
                    if (this.cursor == -1) {
                        this.player.codeText = this.inputWidget.text;
                    }
                    saveAccount();
                }
                // An empty name or password stops the login and shows error popup 6 returning to
                // login.
                if (this.player.nameText == null || this.player.codeText == null || this.player.nameText.equals("") || this.player.codeText.equals("")) {
                    this.requestSent = false;
                    setState((byte) 6, (byte) 0);
                    this.message = "用户名或密码为空";
                    return;
                }
                // The login request is built only once; on later frames message already holds it
                // until sendRequest replaces it with the reply.
                if (!this.requestSent) {
                    this.message = "200_" + this.player.nameText + "_" + this.player.codeText;
                    this.requestSent = true;
                }
                sendRequest(this.message, (byte) 0);
                // After the status is stripped, the reply is two "|" parts: [0] "&"-separated
                // notices, [1] colon fields where 0 is the account id, 1 the name, 2 the password,
                // 3 the character flag, 4 the score text, 5 the nickname and 9 the pin code.
                if (this.response != null) {
                    this.message = GameUtil.substringAfter(this.message, ":");
                    String[] parts = GameUtil.splitString(this.message, "|");
                    this.response = GameUtil.splitString(parts[1], ":");
                    this.player.accountId = this.response[0];
                    this.player.nameText = this.response[1];
                    this.player.codeText = this.response[2];
                    this.characterStatus = GameUtil.parseIntOrNeg(this.response[3]);
                    this.player.scoreText = this.response[4];
                    this.player.defaultName = this.response[5];
                    this.player.pinCode = this.response[9];
                    GameUtil.noticeTexts = GameUtil.splitString(parts[0], "&");
                    if (GameUtil.noticeTexts != null) {
                        GameUtil.noticeWidths = new short[GameUtil.noticeTexts.length];
                        for (short i = 0; i < GameUtil.noticeTexts.length; i++) {
                            GameUtil.noticeWidths[i] = (short) this.font.stringWidth(GameUtil.noticeTexts[i] + "");
                        }
                    }
                    // Picks the main-menu layout: four icons with the notice strip at y 20 when a
                    // character exists, otherwise three icons with the strip at y 75.
                    if (this.characterStatus == 1) {
                        this.adY = 20;
                        this.iconIndices = new int[] { 2, 6, 5, 14 };
                    } else {
                        this.adY = 75;
                        this.iconIndices = new int[] { 6, 5, 4 };
                    }
                    this.cursor = 0;
                    System.gc();
                    this.state = 1;
                }
            } else if (this.cursor == 0) {
                // Icon 0 opens the agreement page, icon 1 shows the introduction text on the text
                // page returning to login.
                this.message = this.host.readUtfLine("/xieyi", 0);
                this.state = 2;
            } else if (this.cursor == 1) {
                this.messageTitle = "游戏介绍";
                this.message = this.host.readUtfLine("/introduce", 0);
                setState((byte) -1, (byte) 0);
            }
        } else if (this.host.consumeKey(2)) {
            // Back asks for exit confirmation, returning to login.
            this.response = GameUtil.wrapText("您是否确定退出游戏?", 100, this.screenGraphics, "#");
            setState((byte) 15, (byte) 0);
        }
    }

    // 加载列表与聊天室图片（未加载时）
    private void loadChatImages() {
        // Only loads when mapImages is null: slots 0 to 9 from "/0" + i + ".png", slots 10 onward
        // from mapTileFiles, so clearing the array first forces a reload.
        if (this.mapImages == null) {
            this.mapImages = new Image[this.mapTileFiles.length + 10];
            for (int i = 0; i < 10; i++) {
                this.mapImages[i] = GameUtil.loadImage("/0" + i + ".png");
            }
            for (int i = 0; i < this.mapTileFiles.length; i++) {
                this.mapImages[10 + i] = GameUtil.loadImage("/" + this.mapTileFiles[i] + ".png");
            }
        }
    }

    // 保存帐号密码到 RMS
    private void saveAccount() {
        // Writes the name and password as records 1 and 2 of RMS_land using the platform's default
        // string encoding; a failure is only printed, leaving any previous records in place.
        try {
            GameUtil.openRecordStore("RMS_land");
            GameUtil.saveRecord(1, this.player.nameText.getBytes());
            GameUtil.saveRecord(2, this.player.codeText.getBytes());
            GameUtil.closeRecordStore();
        } catch (Exception e) {
            System.out.println("writeRms error:" + e);
        }
    }

    // 判断是否切换到第二个页签
    public final boolean isGroupTabActive() { return !(this.chatTab == 0); }

    // 重置聊天室
    private void resetChat() {
        // Leaves the chat room and drops its data: images released, queue counters back to -1,
        // lists and popups cleared. hoverIndex is restored from selectedIndex, where each group
        // reply saved the previous value.
        this.host.goBack();
        this.host.clearKeys();
        GameUtil.releaseImages(this.mapImages);
        GameUtil.hoverIndex = GameUtil.selectedIndex;
        this.chatFirst = -1;
        this.chatLast = -1;
        this.showChannelDetail = false;
        this.showPrivateDetail = false;
        this.chatQueue = null;
        this.recipients = null;
        this.chatNoticeParts = null;
        this.privateMessages = null;
        this.channelMessages = null;
        this.channelWidths = null;
        this.friendIndex = 0;
        this.friendScroll = 0;
        System.gc();
    }

    // 更新聊天室（含按键处理、数据加载、轮询）
    private void updateChat() {
        // Key 14 toggles chatTab between 0 and 1 and closes any detail popup.
        if (this.host.consumeKey(14)) {
            this.chatTab = ++this.chatTab % 2;
            this.showChannelDetail = false;
            this.showPrivateDetail = false;
        } else if (this.host.consumeKey(0) || this.host.consumeKey(1)) {
            // The condition reduces to: private tab active, recipients loaded and a selected
            // private row. The sender of that row becomes the target and is moved to slot 1 of
            // recipients, which friendIndex 1 then selects.
            if ((isGroupTabActive() || !isGroupTabActive() && this.recipients != null) && !isGroupTabActive() && this.privateMessages != null && this.privateMessages[privateIndex] != null) {
                this.chatTarget = this.privateMessages[privateIndex][0];
                this.friendIndex = 1;
                this.recipients = moveRecipientToFront(this.recipients, this.chatTarget);
            }
            // The message form is built once and reused; its field allows 140 characters and is
            // emptied before each showing.
            if (this.chatMsgForm == null && this.chatMsgField == null) {
                this.chatMsgForm = new Form("");
                this.chatMsgField = new TextField("请输入您要发表的内容:", "", 140, TextField.ANY);
                this.chatMsgForm.append(this.chatMsgField);
                this.chatMsgForm.addCommand(new Command("发送", Command.OK, 1));
                this.chatMsgForm.addCommand(new Command("返回", Command.BACK, 1));
                this.chatMsgForm.setCommandListener(this);
            }
            this.chatMsgField.setString("");
            this.showChannelDetail = false;
            this.showPrivateDetail = false;
            GameManager.showDisplayable(this.chatMsgForm);
        } else if (this.host.consumeKey(2)) {
            // With nothing queued, back leaves at once; otherwise state 19 asks before the queued
            // messages are dropped.
            if (this.chatLast - this.chatFirst <= 0) {
                resetChat();
            } else {
                this.state = 19;
            }
        } else if (this.chatTab == 0 && this.privateMessages != null) {
            // Moving through a list closes its detail popup and keeps the selection within a
            // five-row window: index 5 with scroll 0 makes scroll 1.
            if (this.host.consumeKey(15)) {
                this.showPrivateDetail = false;
                GameUtil.menuCursor = -1;
                if (privateIndex < this.privateMessages.length - 1) {
                    privateIndex++;
                }
                if (privateIndex - privateScroll >= 5) {
                    privateScroll = privateIndex - 5 + 1;
                }
            } else if (this.host.consumeKey(16)) {
                this.showPrivateDetail = false;
                GameUtil.menuCursor = -1;
                if (privateIndex > 0) {
                    privateIndex--;
                }
                if (privateIndex < privateScroll) {
                    privateScroll = privateIndex;
                }
            }
            // When the selected row is wider than the screen, its text is wrapped into the detail
            // popup; this check runs on every frame, so the popup reopens as long as such a row
            // stays selected.
            if (this.privateMessageWidths != null && this.privateMessageWidths[privateIndex] > screenWidth) {
                this.response = GameUtil.wrapText(this.privateMessages[privateIndex][1], 100, this.screenGraphics, "#");
                this.showPrivateDetail = true;
            }
        } else if (this.chatTab == 1 && this.channelMessages != null) {
            if (this.host.consumeKey(15)) {
                this.showChannelDetail = false;
                GameUtil.menuCursor = -1;
                if (contactIndex < this.channelMessages.length - 1) {
                    contactIndex++;
                }
                if (contactIndex - contactScroll >= 5) {
                    contactScroll = contactIndex - 5 + 1;
                }
            } else if (this.host.consumeKey(16)) {
                this.showChannelDetail = false;
                GameUtil.menuCursor = -1;
                if (contactIndex > 0) {
                    contactIndex--;
                }
                if (contactIndex < contactScroll) {
                    contactScroll = contactIndex;
                }
            }
            if (this.channelWidths != null && this.channelWidths[contactIndex] > screenWidth) {
                this.response = GameUtil.wrapText(this.channelMessages[contactIndex][1], 100, this.screenGraphics, "#");
                this.showChannelDetail = true;
            }
        }
        // Idle polling only runs with an empty queue: every 5000 ms the counters are aligned and
        // the poll count picks the request, 0 recipients, 2 group messages, 4 recipients again,
        // with odd counts sending nothing.
        this.chatIdleTimer += this.host.frameDelay;
        if (this.chatIdleTimer >= 5000 && this.chatLast - this.chatFirst <= 0) {
            this.chatLast = this.chatFirst;
            this.chatIdleTimer = 0;
            if (this.chatPollTimer % 4 == 0) {
                addChatMessage("700_708_" + this.player.scoreText + "_" + this.player.pinCode, "2", "");
            } else if (this.chatPollTimer % 2 == 0) {
                // The group poll leaves the message field empty and queues an empty text, so its
                // reply adds no own line.
                addChatMessage("700_707_" + this.player.scoreText + "_" + GameUtil.hoverIndex + "_" + "_" + this.player.pinCode, "1", "");
            }
            this.chatPollTimer++;
        }
        // Sends the oldest queued request when idle and copies its text and mode; the entry stays
        // counted in the queue until its reply arrives.
        if (!this.networkBusy && this.chatLast - this.chatFirst > 0) {
            this.networkBusy = true;
            this.pendingMessage = this.chatQueue[this.chatFirst % 16][2];
            this.network.submit(this.chatQueue[this.chatFirst % 16][0]);
            this.chatMode = Integer.parseInt(this.chatQueue[this.chatFirst % 16][1]);
        }
        // The local response shadows the field of the same name. Without a ready reply this
        // returns; with one, the head entry is dequeued by chatFirst++ before the reply is parsed.
        if (this.networkBusy) {
            String response = "";
            if (this.networkBusy) {
                if (!this.network.responseReady) return;
                this.networkBusy = false;
                this.requestSent = false;
                response = this.network.getResponse();
                this.chatFirst++;
            }
            int result = GameUtil.parseIntBefore(response, ":");
            // code 0: success, non-zero: error
            response = GameUtil.substringAfter(response, ":");
            // A non-zero status shows the rest of the reply on the error page, returning to the
            // chat room.
            if (result != 0) {
                showMessage(response, (byte) -1, (byte) 13);
                return;
            }
            // Group replies start with a new hover index before the first "&"; the old one is kept
            // in GameUtil.selectedIndex and the rest becomes chatPayload.
            if (this.chatMode == 1) {
                GameUtil.selectedIndex = GameUtil.hoverIndex;
                GameUtil.hoverIndex = GameUtil.parseIntBefore(response, "&");
                this.chatPayload = GameUtil.substringAfter(response, "&");
            } else {
                this.chatPayload = response;
            }
            if (this.chatPayload != null || this.chatMode == 0) {
                // Recipient replies are "&"-separated names; 群聊 is put in front so slot 0 is
                // always the group target.
                if (this.chatMode == 2) {
                    this.chatPayload = "群聊&" + this.chatPayload;
                    this.recipients = GameUtil.splitString(this.chatPayload, "&");
                    return;
                } else if (this.chatMode == 1) {
                    this.chatNoticeParts = GameUtil.splitString(this.chatPayload, "</>");
                    this.chatPayload = null;
                    // A reward flag other than "0" in part [2] opens the reward notice (state 18)
                    // before any rows are merged.
                    if (!this.chatNoticeParts[2].equals("0")) {
                        this.state = 18;
                        return;
                    }
                    // When the group list has scrolled to row 10 or beyond, rows are joined with a
                    // drop count of contactScroll + 1 - 10 and the window is rebased to scroll 9
                    // keeping the same offset: scroll 12 with index 14 passes 3 and becomes scroll
                    // 9, index 11.
                    if (contactScroll + 1 > 10 && this.chatNoticeParts != null && this.chatNoticeParts[0].length() > 2) {
                        if (this.pendingMessage != null && this.pendingMessage != "") {
                            // The user's own sent line is appended as "name:text&", with an "&"
                            // first when the server part does not already end with one, so it
                            // splits into its own row.
                            if (this.chatNoticeParts[0].endsWith("&")) {
                                this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.chatNoticeParts[0] + this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), contactScroll + 1 - 10);
                            } else {
                                this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.chatNoticeParts[0] + "&" + this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), contactScroll + 1 - 10);
                            }
                            this.pendingMessage = null;
                        } else {
                            this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.chatNoticeParts[0], "&", ":"), contactScroll + 1 - 10);
                        }
                        if (this.channelMessages != null) {
                            contactIndex = 9 + contactIndex - contactScroll;
                            contactScroll = 9;
                        } else {
                            contactScroll = 0;
                            contactIndex = 0;
                        }
                    } else if (this.chatNoticeParts != null && this.chatNoticeParts[0].length() > 2) {
                        // Without deep scrolling, new group rows and the own line are appended
                        // with a drop count of 0.
                        if (this.pendingMessage != null && this.pendingMessage != "") {
                            if (this.chatNoticeParts[0].endsWith("&")) {
                                this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.chatNoticeParts[0] + this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), 0);
                            } else {
                                this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.chatNoticeParts[0] + "&" + this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), 0);
                            }
                            this.pendingMessage = null;
                        } else {
                            this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.chatNoticeParts[0], "&", ":"), contactScroll + 1 - 10);
                        }
                    } else {
                        // With no new server rows, only the user's own line is added, if any.
                        if (this.pendingMessage != null && this.pendingMessage != "") {
                            this.channelMessages = GameUtil.concatRows(this.channelMessages, GameUtil.splitTable(this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), 0);
                            this.pendingMessage = null;
                        }
                    }
                    // Private rows in part [1] are merged the same way, rebasing to scroll 9 when
                    // the private list had scrolled to row 10 or beyond.
                    if (privateScroll + 1 > 10 && this.chatNoticeParts.length > 1 && this.chatNoticeParts[1] != null && this.chatNoticeParts[1].length() > 2) {
                        this.privateMessages = GameUtil.concatRows(this.privateMessages, GameUtil.splitTable(this.chatNoticeParts[1], "&", ":"), privateScroll + 1 - 10);
                        if (this.privateMessages != null) {
                            privateIndex = 9 + privateIndex - privateScroll;
                            privateScroll = 9;
                        } else {
                            privateIndex = 0;
                            privateScroll = 0;
                        }
                    } else if (this.chatNoticeParts.length > 1 && this.chatNoticeParts[1] != null) {
                        this.privateMessages = GameUtil.concatRows(this.privateMessages, GameUtil.splitTable(this.chatNoticeParts[1], "&", ":"), 0);
                    }
                    // Widths are remeasured after every merge so the wide-row popup check in this
                    // method matches the current rows.
                    this.privateMessageWidths = measureRows(this.screenGraphics, this.privateMessages);
                    this.channelWidths = measureRows(this.screenGraphics, this.channelMessages);
                    System.gc();
                } else if (this.chatMode == 0) {
                    // A private send reply adds the user's own line to the private list, with the
                    // same trimming and rebase when scrolled past row 10.
                    this.chatPayload = null;
                    if (privateScroll + 1 > 10) {
                        if (this.pendingMessage != null && this.pendingMessage != "") {
                            this.privateMessages = GameUtil.concatRows(this.privateMessages, GameUtil.splitTable(this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), privateScroll + 1 - 10);
                            this.pendingMessage = null;
                        }
                        if (this.privateMessages != null) {
                            privateIndex = 9 + privateIndex - privateScroll;
                            privateScroll = 9;
                        } else {
                            privateIndex = 0;
                            privateScroll = 0;
                        }
                    } else if (this.pendingMessage != null && this.pendingMessage != "") {
                        this.privateMessages = GameUtil.concatRows(this.privateMessages, GameUtil.splitTable(this.player.defaultName + ":" + this.pendingMessage + "&", "&", ":"), 0);
                        this.pendingMessage = null;
                    }
                    this.privateMessageWidths = measureRows(this.screenGraphics, this.privateMessages);
                    System.gc();
                }
            }
        }
    }

    // 把收件人移到群聊之后的第一位（不在列表中时加入）
    private String[] moveRecipientToFront(String[] list, String newEntry) {
        // Moves newEntry to index 1, shifting entries between down by one and leaving index 0 in
        // place. ["群聊", "A", "B", "C"] with "C" becomes ["群聊", "C", "A", "B"]. A missing name
        // grows the array by one first; a match at index 0 changes nothing.
        if (list == null || newEntry == null || newEntry == "") return list;
        int foundIdx = -1;
        for (int i = 0; i < list.length && foundIdx < 0; i++) {
            if (list[i] != null && list[i].equals(newEntry)) {
                foundIdx = i;
            }
        }
        if (foundIdx < 0) {
            String[] grown = new String[list.length + 1];
            System.arraycopy(list, 0, grown, 0, list.length);
            list = grown;
            foundIdx = list.length - 1;
        }
        if (foundIdx > 0) {
            for (int i = foundIdx; i > 1; i--) {
                list[i] = list[i - 1];
            }
            list[1] = newEntry;
            return list;
        }
        return list;
    }

    // 绘制滚动公告
    private void drawScrollingNotice(Graphics g) {
        // Draws the current notice inside a 176 by 24 clip at adY, centred in 22 pixels: a
        // 12-pixel font gives an offset of (22 - 12) >> 1 = 5.
        g.setFont(this.font);
        if (this.adIndex >= 0 && this.adIndex < GameUtil.noticeTexts.length) {
            // When the text has moved fully off the left edge, it restarts at the right edge and
            // the next notice is taken, wrapping to 0 after the last.
            if (this.adOffsetX <= -GameUtil.noticeWidths[this.adIndex]) {
                this.adOffsetX = screenWidth;
                this.adIndex++;
                if (this.adIndex >= GameUtil.noticeTexts.length) {
                    this.adIndex = 0;
                }
            }
            g.setClip(0, this.adY, 176, 24);
            g.setColor(0);
            g.drawString(GameUtil.noticeTexts[this.adIndex], this.adOffsetX, this.adY + (22 - this.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            this.adOffsetX--;
        } else {
            this.adIndex = 0;
        }
    }

    // 测量文本行宽度（标签+值的显示宽度）
    private int[] measureRows(Graphics g, String[][] data) {
        // Each width is the label with its "说" prefix plus the value, as drawLabelValue draws
        // them; null rows get 0.
        if (data == null) return null;
        g.setFont(this.font);
        int[] widths = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null) {
                if (data[i][0] != null) {
                    widths[i] = this.font.stringWidth(data[i][0] + "说\uff1a");
                }
                if (data[i] != null && data[i].length > 1 && data[i][1] != null) {
                    widths[i] = widths[i] + this.font.stringWidth(data[i][1]);
                }
            } else {
                widths[i] = 0;
            }
        }
        return widths;
    }

    // 加入聊天消息队列
    private void addChatMessage(String encodedMsg, String modeStr, String text) {
        // Appends to the 16-slot ring, allocated on first use. A queue of 15 drops its oldest
        // entry first, so at most 15 are kept: with first 0 and last 15, first becomes 1 and the
        // new entry goes into slot 15.
        if (this.chatQueue == null) this.chatQueue = new String[16][3];
        boolean accepted = false;
        if (this.chatFirst == -1 || this.chatLast == -1) {
            this.chatFirst = 0;
            this.chatLast = 0;
            accepted = true;
        } else if (this.chatLast - this.chatFirst == 15) {
            this.chatFirst++;
            accepted = true;
        } else if (this.chatLast - this.chatFirst < 15) {
            accepted = true;
        }
        if (accepted) {
            this.chatQueue[this.chatLast % 16][0] = encodedMsg;
            this.chatQueue[this.chatLast % 16][1] = modeStr;
            this.chatQueue[this.chatLast % 16][2] = text;
            this.chatLast++;
        }
    }

    // 显示错误消息
    private void showMessage(String msg, byte errState, byte returnTarget) {
        // Resets both request flags so the next action can send again, and shows the message on
        // the error page returning to returnTarget.
        this.messageTitle = "异常报告";
        this.message = msg;
        this.networkBusy = false;
        this.requestSent = false;
        setState(errState, returnTarget);
    }

    // 滚动列表
    private void scrollList(int total, int maxVisible) {
        // Keeps friendIndex within total and the window of maxVisible rows: with 6 visible, moving
        // from 5 to 6 at scroll 0 sets scroll to 1.
        if (this.host.consumeKey(15)) {
            if (this.friendIndex < total - 1) {
                this.friendIndex++;
            }
            if (this.friendIndex - this.friendScroll >= maxVisible) {
                this.friendScroll = this.friendIndex - maxVisible + 1;
            }
        } else if (this.host.consumeKey(16)) {
            if (this.friendIndex > 0) {
                this.friendIndex--;
            }
            if (this.friendIndex < this.friendScroll) {
                this.friendScroll = this.friendIndex;
            }
        }
    }

    // 更新街道选择
    private void updateStreetSelect() {
        // Confirm takes the selected street's id and name into the player and opens the loading
        // state 11.
        if (this.host.consumeKey(1) || this.host.consumeKey(0)) {
            this.player.streetId = this.streets[this.streetIndex][0];
            this.player.street = this.streets[this.streetIndex][1];
            this.state = 11;
        } else if (this.host.consumeKey(2)) {
            // Back marks the streets as loaded, so picking the same district again shows this list
            // without a new request.
            this.state = 7;
            this.streetLoaded = true;
            this.networkBusy = false;
        } else if (this.host.consumeKey(15)) {
            // Down and up keep a six-row window, like scrollList does for recipients.
            if (this.streetIndex < this.streets.length - 1) {
                this.streetIndex++;
            }
            if (this.streetIndex - this.streetScroll >= 6) {
                this.streetScroll = this.streetIndex - 6 + 1;
            }
        } else if (this.host.consumeKey(16)) {
            if (this.streetIndex > 0) {
                this.streetIndex--;
            }
            if (this.streetIndex < this.streetScroll) {
                this.streetScroll = this.streetIndex;
            }
        }
    }

    // 按首列数字排序（用于区 / 街道列表）
    private String[][] sortRowsByNumber(String[][] data) {
        // Sorts the rows in place, ascending by Integer.parseInt of column 0; a non-numeric key
        // throws to the caller.
        if (data == null) return data;
        String[] temp = null;
        for (int i = 0; i < data.length - 1; i++) {
            for (int j = 0; j < data.length - i - 1; j++) {
                if (Integer.parseInt(data[j][0]) > Integer.parseInt(data[j + 1][0])) {
                    temp = data[j];
                    data[j] = data[j + 1];
                    data[j + 1] = temp;
                }
            }
        }
        return data;
    }

    // 更新区选择
    private void updateDistrictSelect() {
        // The district list is fetched on first entry only. While waiting, this returns each
        // frame; an error reply shows popup 6 returning to the main menu and clears
        // districtsLoaded, so the next visit fetches again.
        String response = "";
        if (!this.districtsLoaded) {
            try {
                if (!this.networkBusy) {
                    response = "700_702_" + this.player.scoreText + "_" + this.player.pinCode;
                    this.networkBusy = true;
                    this.network.submit(response);
                }
                if (this.networkBusy) {
                    if (!this.network.responseReady) return;
                    this.networkBusy = false;
                    this.districtsLoaded = true;
                    response = this.network.getResponse();
                }
                int result = GameUtil.parseIntBefore(response, ":");
                response = GameUtil.substringAfter(response, ":");
                if (result != 0) {
                    this.message = response;
                    this.districtsLoaded = false;
                    setState((byte) 6, (byte) 1);
                    return;
                } else if (result == 0) {
                    this.districts = GameUtil.splitTable(response, "&", ":");
                    this.districts = sortRowsByNumber(this.districts);
                }
            } catch (Exception e) {
                // Any failure while fetching or sorting clears both flags, so the request is sent
                // again on the next update.
                this.networkBusy = false;
                this.districtsLoaded = false;
                return;
            }
            System.gc();
        }
        if (this.host.consumeKey(2)) {
            // Back keeps the loaded districts, so coming back from the main menu reuses them, and
            // resets the selection.
            this.districtsLoaded = true;
            this.networkBusy = false;
            this.state = 1;
            this.districtIndex = 0;
            this.districtScroll = 0;
            System.gc();
            return;
        }
        if (this.districts != null && (this.host.consumeKey(1) || this.host.consumeKey(0) || this.requestSent)) {
            // Choosing a district other than the player's current one marks the streets stale; an
            // unchanged choice with streets already loaded goes straight to the street list.
            if (!this.districts[this.districtIndex][0].equals(this.player.districtId)) {
                this.streetLoaded = false;
            }
            if (this.streetLoaded) {
                this.state = 8;
                return;
            }
            if (!this.requestSent) {
                this.requestSent = true;
            }
            try {
                if (!this.networkBusy) {
                    // The player's district is set before the street request is sent, so it
                    // changes even if that request fails.
                    this.player.districtId = this.districts[this.districtIndex][0];
                    this.player.district = this.districts[this.districtIndex][1];
                    response = "700_703_" + this.player.scoreText + "_" + this.player.districtId + "_" + this.player.pinCode;
                    this.networkBusy = true;
                    this.network.submit(response);
                }
                if (this.networkBusy) {
                    if (!this.network.responseReady) return;
                    this.networkBusy = false;
                    this.requestSent = false;
                    this.streetLoaded = true;
                    response = this.network.getResponse();
                }
                int result = GameUtil.parseIntBefore(response, ":");
                response = GameUtil.substringAfter(response, ":");
                if (result != 0) {
                    this.message = response;
                    setState((byte) 6, (byte) 1);
                    return;
                }
                if (result == 0) {
                    // Street rows are sorted like districts and the street selection restarts at
                    // the top.
                    this.streets = GameUtil.splitTable(response, "&", ":");
                    this.streets = sortRowsByNumber(this.streets);
                    this.state = 8;
                    this.streetScroll = 0;
                    this.streetIndex = 0;
                    return;
                }
            } catch (Exception e) {
                System.out.println("choice street Error:" + e);
                this.message = "选择街道异常#" + e;
                setState((byte) -1, (byte) 1);
                return;
            }
        } else if (this.districts != null && this.host.consumeKey(15)) {
            // Down and up keep a six-row window over the districts.
            if (this.districtIndex < this.districts.length - 1) {
                this.districtIndex++;
            }
            if (this.districtIndex - this.districtScroll >= 6) {
                this.districtScroll = this.districtIndex - 6 + 1;
            }

        } else if (this.districts != null && this.host.consumeKey(16)) {
            if (this.districtIndex > 0) {
                this.districtIndex--;
            }
            if (this.districtIndex < this.districtScroll) {
                this.districtScroll = this.districtIndex;
            }
        }
    }

    // 显示错误消息并返回注册界面
    private void showErrorAndReturn(String errorMsg) {
        // Shows popup 6 returning to the registration form and clears requestSent so the next
        // confirm captures the fields again.
        this.requestSent = false;
        setState((byte) 6, (byte) 4);
        this.message = errorMsg;
    }

    // 按下数字键时弹出昵称输入框
    private void showTextInput(String prompt) {
        // Checks key codes 3 to 12 in turn; each one consumed builds and shows a new nickname form
        // limited to 5 characters, whose OK command stores the name in commandAction.
        byte key = 3;
        while (true) {
            if (key <= 12) {
                if (this.host.consumeKey(key)) {
                    this.chatNameForm = new Form("");
                    this.chatNameField = new TextField(prompt, "", 5, TextField.ANY);
                    this.chatNameForm.append(this.chatNameField);
                    this.chatNameForm.addCommand(new Command("确定", Command.OK, 1));
                    this.chatNameForm.addCommand(new Command("返回", Command.BACK, 1));
                    this.chatNameForm.setCommandListener(this);
                    GameManager.showDisplayable(this.chatNameForm);
                }
                key = (byte)(key + 1);
            } else {
                break;
            }
        }
    }

    // 发送网络请求
    private void sendRequest(String request, byte errState) {
        // Called on every frame of a waiting flow: the first call submits, later calls poll.
        // response stays null until a reply arrives, which is how callers know to keep waiting.
        // After 20000 ms without a reply the error page opens and both flags are cleared.
        this.response = null;
        if (!this.networkBusy) {
            this.networkBusy = true;
            this.network.submit(request);
            this.requestStartTime = System.currentTimeMillis();
        }
        if (this.networkBusy) {
            if (!this.network.responseReady) {
                if (System.currentTimeMillis() - this.requestStartTime >= TIMEOUT_20SEC) {
                    this.message = "[抱歉],网络繁忙连接失败!";
                    setState((byte) -1, errState);
                    this.networkBusy = false;
                    this.requestSent = false;
                }
                return;
            } else {
                this.networkBusy = false;
                this.requestSent = false;
                this.message = this.network.getResponse();
            }
        }
        // Status 0 splits the whole reply on ":" into response. Otherwise the status is stripped,
        // and a next field of 9999 or -100 is replaced by fixed text; any other error has one more
        // field stripped before the error page returning to errState shows it.
        if (GameUtil.parseIntBefore(this.message, ":") == 0) {
            this.response = GameUtil.splitString(this.message, ":"); // 请求成功，解析响应
        } else {
            this.message = GameUtil.substringAfter(this.message, ":");
            if (GameUtil.parseIntBefore(this.message, ":") == 9999) {
                this.message = "您的帐号已在另一台机器登陆，本机游戏无法继续，请退出游戏!";
            } else if (GameUtil.parseIntBefore(this.message, ":") == -100) {
                this.message = "[抱歉],网络繁忙连接失败!";
            } else {
                this.message = GameUtil.substringAfter(this.message, ":");
            }
            setState((byte) -1, errState);
        }
    }

    /**
     * Sets the state and where popup or error states return on back.
     */
    private void setState(byte newState, byte viewState) {
        this.state = newState;
        this.returnState = viewState;
    }

    // 统一配置输入框参数
    private void configureInput(int posX, int posY, boolean editable, boolean masked, int maxLength) {
        // Every call re-enables the widget and resets its input mode, so a widget disabled on
        // leaving a text field is usable again after the next configure.
        this.inputWidget.posX = posX;
        this.inputWidget.posY = posY;
        this.inputWidget.inputMode = 0;
        this.inputWidget.editable = editable;
        this.inputWidget.masked = masked;
        this.inputWidget.maxLength = maxLength;
        this.inputWidget.enabled = true;
    }

    // 处理 Form 命令（发送/确定/取消）
    public final void commandAction(Command command, Displayable form) {
        // OK on the nickname form stores the typed name. Send replaces ':', '&', '/' and '_' with
        // a full-width colon, spaces and a full-width low line so the text cannot break the
        // delimited request, then opens recipient choice. An empty message keeps the form shown.
        String cmdLabel;
        if ((cmdLabel = command.getLabel()).equals("确定")) {
            GameManager.showCanvas();
            this.player.defaultName = this.chatNameField.getString();
        } else if (cmdLabel.equals("发送")) {
            if (this.chatMsgField.getString() != null && !this.chatMsgField.getString().equals("")) {
                this.chatMsgField.setString(this.chatMsgField.getString().replace(':', '\uff1a'));
                this.chatMsgField.setString(this.chatMsgField.getString().replace('&', ' '));
                this.chatMsgField.setString(this.chatMsgField.getString().replace('/', ' '));
                this.chatMsgField.setString(this.chatMsgField.getString().replace('_', '\uff3f'));
                this.state = 14;
                if (this.recipients == null) {
                    // Without a loaded recipient list, only the group target is offered.
                    this.recipients = new String[]{"群聊"};
                }
                GameManager.showCanvas();
            }
        } else if (cmdLabel.equals("返回")) {
            // Back from either form returns to the canvas and resets the recipient selection.
            this.friendIndex = 0;
            GameManager.showCanvas();
        }
    }

}
