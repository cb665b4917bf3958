/*
 * Runs the in-game event screens as one state machine driven by the byte field state. update reads
 * keys, sends network requests and moves between states, and paint draws what the current state
 * shows, so both switches must agree on every state number. An event begins in state 30, where
 * update picks the first screen from GameUtil flags and GameUtil.tileType and loads images. It
 * ends in closeEvent, which returns to state 30, commits staged cash and coin values to the player
 * and makes update return true on that tick. Server calls go through sendRequest, which is polled
 * once per update tick until a reply arrives or 20 seconds pass. Dialog text is mostly built in
 * paint while the static needsInit flag is set, and an exception in either switch diverts to state
 * 43.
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
 * Also acts as the CommandListener of the text-entry Form built by openTextForm, so typed text
 * reaches the state machine through commandAction rather than through the key checks in update.
 */
public final class EventScreen implements CommandListener
{

    /** 主游戏对像 */
    public GameManager game;

    /**
     * 交互事件的完成标志
     */
    public boolean done = false;

    /** 初始化标志,为true时当前画面需要重新生成显示内容 */
    public static boolean needsInit = true;

    /** 事件开始标志,为true时下次进入事件处理将重新初始化事件 */
    public static boolean started = true;

    /** <code>imageNames</code>图片对应的实际图片资源对像 */
    public Image[] icons;

    /** 所有图片的名字列表 */
    public String[] imageNames =
    {
        "yes12", "no12", "012", "hd3", "zu5", "006b", "013a", "013b",
        "hd2", "zu8","zu9","019a","019b","hd10","021a","021c",
        "1025z1","1025z2","1025z3","1025z4",
        "cai-d","zuanshi1"
    };

    /** 当前竞猜题目的ID */
    public String questionId;

    /** 答对竞猜后增加的技能点 */
    public String skillGain;

    /** 从记录库读取的记录(车辆或课程) */
    public String[][] recordRows;

    /** 可供选择的店铺列表 */
    public String[][] storeRows;

    /** 文本框中的输入文本 */
    public String inputText = "";

    /** 课程列表表头 */
    public String[] courseHeaders;

    /** 好友资料项名称 */
    public String[] profileLabels =
    {
        "呢称", "性别", "职业", "等级", "现金流", "总资产", "总排名"
    };

    /** 车行内容列表表头 */
    public String[] carHeaders =
    {
        "名称", "耐力", "费用"
    };

    /** 店铺列表表头 */
    public String[] storeHeaders =
    {
        "成本", "现金流", "贷款"
    };

    /** 好友列表表头 */
    public String[] friendHeaders =
    {
        "昵称", "职业"
    };

    /**
     * Labels drawn in state 28 beside columns 0 to 2 of the selected vocationRows row, one label
     * per line.
     */
    public String[] jobHeaders =
    {
        "职业", "固定收入", "固定支出"
    };

    /**
     * Looked up by job number in mapJobNames and buildRanking, so a number parsed from server data
     * is used directly as an index from 0 to 5.
     */
    public String[] jobNames =
    {
        "平民", "医生", "文人", "工匠", "掌柜", "衙差"
    };

    /** 存放健康中心的记录，包括课程名称，耐力和费用 */
    public String[][] healthCourses;

    /** 存放管理培训的记录，包括课程名称，提高值和费用 */
    public String[][] managementCourses;

    /** 当前表格显示的记录(车辆或好友) */
    public String[][] tableRows;

    /** 存放职业信息 */
    public String[][] vocationRows;

    /** 存放好友或排行信息 */
    public String[][] friendRows;

    /** 删除好友确认框的左键图片 */
    public Image friendIcon;

    /** 对话框的顶部,中部和底部图片 */
    public Image[] dialogIcons;

    /** 事件内部状态,30表示事件开始 */
    public byte state = 30;

    /** 出错或提示之后要返回的状态 */
    public byte returnState = 30;

    /** 当前显示项的顶端显示位置索引 */
    public int scrollOffset = 0;

    /** 当前选中项索引 */
    public int selectedIndex = 0;

    /** 当前店铺列表对应的ID */
    public String[] itemIds;

    /** 可见字幕行数 */
    private int visibleLines = 3;

    /** 字幕滚动位置 */
    private int textScroll = 0;

    /** 职业形象的动画帧 */
    private byte frameIndex = 1;

    /** 职业形象图片的起始偏移 */
    private byte animOffset = -1;

    /** 动画计时 */
    private short animTimer = 0;

    /** 排行榜金币动画帧 */
    private int animFrame = 0;

    /** 屏幕宽度 */
    private int screenWidth;

    /** 屏幕高度 */
    private int screenHeight;

    /** 当前选中的按钮或侧边菜单项 */
    private int choice = 0;

    /** 当前选中的菜单项 */
    private int menuIndex = 0;

    /** 游戏使用的字体 */
    private Font font;

    /** 文本输入框 */
    private TextInput textBox;

    /** 玩家数据 */
    private GameState player;

    /** 循环显示的Tips索引 */
    private int tipIndex = 0;

    /** 网络连接 */
    public GameSyncThread connection;

    /** 服务器返回的数据字段 */
    public String[] response;

    /** 主游戏传来的事件参数 */
    public String[] eventArgs;

    /** 当前任务的ID */
    public String taskId;

    /** 当前请求内容 */
    public String requestUrl;

    /**
     * Entries drawn by drawMenuList. States 7 and 9 set them on their first paint, and the key
     * handling of state 9 wraps menuIndex over this array's length.
     */
    public String[] menuLabels;

    /**
     * Text lines of the current dialog. update usually sets them before switching to a notice
     * state, and several paint cases build them lazily while needsInit is set; closeEvent clears
     * them.
     */
    public String[] messageLines;

    /** 家庭事件记录 */
    public String[] familyData;

    /**
     * Holds the raw reply text after sendRequest receives one, then the error text that the state
     * -1 box wraps. List replies are cut after their first ':' before splitTable parses them.
     */
    public String message;

    /** 请求已发出,正在等待回应 */
    public boolean requesting = false;

    /** 正在处理确认操作,防止重复请求 */
    public boolean busy = false;

    /** 好友侧边菜单是否打开 */
    public boolean sideMenuOpen = false;

    /**
     * Once a delete or add-friend request has been answered, makes confirm in state 38 do nothing.
     * Key 2 clears it on the way back to state 36.
     */
    public boolean requestSent = false;

    /**
     * In state 39, false makes the input box mirror the selected nearby player, and true makes it
     * show inputText typed in the Form. Moving through the list sets it false again.
     */
    public boolean nameSubmitted = false;

    /**
     * Set by commandAction in state 36 so the next update sends inputText as chat to the selected
     * friend. It is cleared when that reply arrives.
     */
    public boolean inputSubmitted = false;

    /** 列表数据是否已读取 */
    public boolean listLoaded = false;

    /**
     * Makes the state -1 box return to returnState instead of closing the event. The input checks
     * of states 13 and 39 set it so the player can try again.
     */
    public boolean errorShown = false;

    /**
     * Set by sendRequest for status 9999. The state -1 box then calls game.changeStatus(9) instead
     * of closing the event.
     */
    public boolean forcedLogout = false;

    /**
     * The field of the Form shown by openTextForm. commandAction reads its text, rewrites it and
     * copies the result into inputText.
     */
    public TextField textField;

    /**
     * Replaced by a new Form on every openTextForm call, so it only refers to the most recent
     * text-entry screen.
     */
    public Form form;

    /**
     * Last Graphics passed to paint. update reuses it for wrapText in states 0 and 10, so it holds
     * whatever the latest paint received.
     */
    public Graphics graphics;

    /** 上次发送请求的时间,超过20秒未回应则放弃 */
    public long lastRequestTime = 0L;

    /** 健康中心课程ID */
    public String[] courseIds;

    /** 管理培训课程ID */
    public String[] managementIds;

    /**
     * 构造函数,初始化必要的资源与数据
     * @param game 主游戏对象
     */
    public EventScreen(GameManager game)
    {
        this.game = game;
        // Screen size is copied once here, so all later layout math uses the size GameUtil held
        // when this object was built.
        screenWidth = GameUtil.screenWidth;
        screenHeight = GameUtil.screenHeight;
        // connection and player are shared GameUtil objects. textBox is the GameManager's
        // textInput instance, so the font set here applies wherever that object is drawn.
        connection = GameUtil.syncThread;
        player = GameUtil.gameState;
        font = GameUtil.getSmallFont();
        textBox = this.game.textInput;
        textBox.font = font;
    }

    /**
     * 绘制事件画面
     */
    public final void paint(Graphics g)
    {
        // Kept so that update can wrap text with the same Graphics that paint uses.
        this.graphics = g;
        g.setColor(0, 0, 0);
        try
        {
            // Each case draws the screen of one state. needsInit is static, so it is shared by all
            // instances; cases that test it clear it before building messageLines, and update sets
            // it whenever text must be rebuilt.
            switch (state)
            {
                case -1: //错误提示
                    // The reply or error text is wrapped once at width 100 into response, which
                    // then serves as the display lines while state -1 is shown.
                    if (needsInit)
                    {
                        needsInit = false;
                        response = GameUtil.wrapText(message, 100, g, "#");
                    }
                    GameUtil.drawMenu(g, game, 1, -1, 2, response);
                    break;
                case 1: //市场风云
                    if (needsInit)
                    {
                        needsInit = false;
                        // Fields 8, 9, 10 and 2 of eventArgs are joined with '#', the separator
                        // also passed to wrapText, and wrapped at width 150.
                        messageLines = GameUtil.wrapText(eventArgs[8] + "#区:"
                                + eventArgs[9] + "#街:"
                                + eventArgs[10] + "#收购价格:" + eventArgs[2], 150, g, "#");
                    }
                    drawDialog(g, messageLines.length, 1, GameUtil.uiImages[8], GameUtil.uiImages[9],
                            messageLines, "市场风云");
                    break;
                case 2: //额外事件
                    if (needsInit)
                    {
                        needsInit = false;
                        // Same test as update case 2. "1" builds the cost text with frame set "5",
                        // and any other value builds the gain text with set "6". loadInfoIcons
                        // must run before drawDialog reads dialogIcons.
                        if (eventArgs[0].equals("1"))
                        {
                            loadInfoIcons("5");
                            messageLines = GameUtil.wrapText(eventArgs[3] + "#" + "需要支付现金:" + eventArgs[4] + "#耐力值下降:" + eventArgs[5],
                                    150, g, "#");
                        }
                        else
                        {
                            loadInfoIcons("6");
                            messageLines = GameUtil.wrapText(eventArgs[3] + "#" + "得到现金:" + eventArgs[4] + "#得到耐力值:" + eventArgs[5],
                                    150, g, "#");
                        }
                    }
                    drawDialog(g, messageLines.length, 1, GameUtil.uiImages[8], null, messageLines,
                            "额外事件");
                    break;
                case 4: //家庭事件
                    if (needsInit)
                    {
                        needsInit = false;
                        // readRecordFields reads from store 1 with eventArgs[0] as its key
                        // argument. Field 2 is the shown text, and eventArgs[2] is the cost that
                        // update case 4 charges later.
                        familyData = GameUtil.readRecordFields((byte) 1, eventArgs[0]);
                        messageLines = GameUtil.wrapText(familyData[2] + "#花费:" + eventArgs[2], 150, g, "#");
                    }
                    drawDialog(g, messageLines.length, 1, GameUtil.uiImages[8], null, messageLines,
                            "家庭事件");
                    break;
                case 5: //慈善事业画面
                    if (needsInit)
                    {
                        needsInit = false;
                        messageLines = GameUtil.wrapText(eventArgs[0]
                                + "#您将付出现金:" + eventArgs[1] + "#是否支付?", 150, g, "#");
                    }
                    drawDialog(g, messageLines.length, 0, GameUtil.uiImages[8], GameUtil.uiImages[9],
                            messageLines, "慈善事业");
                    break;
                case 6: //失业画面
                    if (needsInit)
                    {
                        needsInit = false;
                        // Fixed text, so only the first paint after needsInit builds it.
                        messageLines = new String[]
                        {
                            "公司裁员,您已经",
                            "下岗了。在失业期",
                            "间您将失去固定工",
                            "资收入,离重新上",
                            "岗还有一次结算日"
                        };
                    }
                    drawDialog(g, messageLines.length, 1, GameUtil.uiImages[8], null, messageLines,
                            "失业");
                    break;
                case 7: //MBA培训画面
                    if (needsInit)
                    {
                        needsInit = false;
                        menuLabels = new String[]
                        {
                            "健康中心", "管理培训"
                        };
                    }
                    // GameUtil.drawFrame draws the full-screen frame with both soft-key labels.
                    // Type 0 buttons make their arrows alternate.
                    GameUtil.drawFrame(g, GameUtil.uiImages[1], "MBA培训中心", GameUtil.uiImages[0],
                            GameUtil.uiImages[8], GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
                    drawChoiceButtons(g, 60, 50, 0);
                    break;
                case 8: //车行画面
                    if (needsInit)
                    {
                        needsInit = false;
                        //读取到的记录包含索引,名称,耐力和费用,只将后三项提取出来
                        recordRows = GameUtil.readRecordTable((byte) 3, 5);
                        if (recordRows != null)
                        {
                            // tableRows keeps recordRows' order, so one selectedIndex addresses both.
                            tableRows = new String[recordRows.length][3];
                            for (int i = 0; i < recordRows.length; i++)
                            {
                                tableRows[i][0] = recordRows[i][1];
                                tableRows[i][1] = recordRows[i][2];
                                tableRows[i][2] = recordRows[i][3];
                            }
                        }
                    }
                    // Rows start at y 47 with columns 55 px apart. drawTable shows at most five
                    // rows, starting at scrollOffset.
                    drawTable(g, "车行", carHeaders, tableRows, 47, GameUtil.uiImages[8], 55, 55);
                    break;
                case 9: //职业介绍所
                    if (needsInit)
                    {
                        needsInit = false;
                        menuLabels = new String[]
                        {
                            "职业选择", "收入排行", "从业人数排行"
                        };
                    }
                    // icons[8] tiles the background, and both soft-key labels come from uiImages.
                    // Type 1 buttons use fixed arrow images.
                    drawScreenFrame(g, icons[8], GameUtil.uiImages[8], GameUtil.uiImages[9], "职业介绍所");
                    drawChoiceButtons(g, 45, 45, 1);
                    break;
                case 11: //广告位画面
                    if (needsInit)
                    {
                        needsInit = false;
                        messageLines = new String[]
                        {
                            "广告位收费:1000", "是否发布?"
                        };
                    }
                    // Uses the frame loaded as set "4" by state 30, with icons[0] and icons[1] as
                    // the soft-key labels.
                    drawDialog(g, messageLines.length, 1, icons[0], icons[1], messageLines, "广告位");
                    break;
                case 13: //广告内容输入画面
                    // len is fixed at 8 so the frame fits the prompt, the input box and the hint
                    // lines. messageLines holds the hint set when state 11 was confirmed, drawn
                    // below the box with a spacing of font height plus 2.
                    drawDialog(g, 8, 0, icons[0], icons[1], null, "广告位");
                    g.setFont(font);
                    g.drawString("请输入您的广告内容:", 20, 45, Graphics.TOP | Graphics.LEFT);
                    textBox.paint(g);
                    for (int i = 0; i < messageLines.length; i++)
                    {
                        g.drawString(messageLines[i], 20,
                                45 + font.getHeight() + 10 + icons[2].getHeight() + i * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 14: //广告提交结果
                    // No left label is given, so only the back label is drawn. update closes the
                    // event on key 1 or 2.
                    drawDialog(g, messageLines.length, 1, null, GameUtil.uiImages[9], messageLines, "广告位");
                    break;
                // Shared notice states. They pass frame images 11 to 13 explicitly, so they do not
                // depend on dialogIcons, and only the back label is drawn.
                case 15:
                case 16:
                case 19:
                case 22:
                case 24:
                case 25:
                case 35:
                case 41:
                case 42:
                    drawDialog(g, messageLines.length, 0, null, GameUtil.uiImages[9], messageLines,
                            null, GameUtil.uiImages[11], GameUtil.uiImages[12], GameUtil.uiImages[13]);
                    break;
                case 17: //健康中心画面
                    // courseHeaders and both course lists are prepared by state 7 before it
                    // switches here.
                    drawTable(g, "健康中心", courseHeaders, healthCourses, 47, GameUtil.uiImages[8], 55, 55);
                    break;
                case 18: //管理培训画面
                    // Column gaps 75 and 35 put the three columns at x 10, 85 and 120.
                    drawTable(g, "管理培训", courseHeaders, managementCourses, 47, GameUtil.uiImages[8], 75, 35);
                    break;
                case 20: //确定要放弃原来的职业？
                    drawDialog(g, messageLines.length, 0, GameUtil.uiImages[8], GameUtil.uiImages[9], messageLines,
                            null, GameUtil.uiImages[11], GameUtil.uiImages[12], GameUtil.uiImages[13]);
                    break;
                case 21: //智力竞猜画面
                    // A null tile makes drawScreenFrame fill the green background. Question lines
                    // start at y 30, with font height plus 5 between them.
                    drawScreenFrame(g, null, icons[9], icons[10], "职业培训");
                    if (messageLines != null)
                    {
                        g.setFont(font);
                        for (int i = 0; i < messageLines.length; i++)
                        {
                            g.drawString(messageLines[i], 20, 30 + i * (font.getHeight() + 5), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 23: //市场风云画面 出售店铺
                    // Rows start lower, at 71, so the prompt fits at y 27. drawTable places the
                    // headers 24 px above the first row, at 47.
                    drawTable(g, "市场风云", storeHeaders, storeRows, 71, GameUtil.uiImages[8], 55, 55);
                    g.drawString("请选择您要卖的店", 10, 27, Graphics.TOP | Graphics.LEFT);
                    break;
                case 26: //隐藏事件
                    drawDialog(g, messageLines.length, 0, null, GameUtil.uiImages[9], messageLines,
                            "机会事件");
                    break;
                case 27: //排行画面
                    drawScreenFrame(g, icons[8], null, GameUtil.uiImages[9], inputText);
                    g.setColor(0xcf5700);
                    for (int i = 0; i < 5; i++)
                    {
                        g.drawLine(10, 45 + 25 * i, screenWidth - 10, 45 + 25 * i);
                    }
                    g.setColor(0x000000);
                    g.setFont(font);
                    for (int i = 0; i < messageLines.length; i++)
                    {
                        // The three columns start at 15 + i * (screenWidth - 20) / 3. On a 176 px
                        // wide screen that is x 15, 67 and 119.
                        g.drawString(messageLines[i], 15 + i * (screenWidth - 20) / 3, 25, Graphics.TOP | Graphics.LEFT);
                    }
                    if (friendRows != null)
                    {
                        // Draws exactly the first five rows, three fields each, from the table
                        // sorted by buildRanking.
                        for (int i = 0; i < 5; i++)
                        {
                            for (int j = 0; j < 3; j++)
                            {
                                g.drawString(friendRows[i][j], 15 + j * (screenWidth - 20) / 3, 50 + i * 25, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 28: //职业选择画面
                    drawScreenFrame(g, icons[8], GameUtil.uiImages[8], GameUtil.uiImages[9], "职业选择");
                    g.drawImage(icons[13], screenWidth / 2, 190, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(0xbf8956);
                    g.fillRect(10, 132, screenWidth - 20, 10);
                    g.setColor(0x000000);
                    g.drawImage(icons[11], 2, 179, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(icons[12], screenWidth - 2, 179, Graphics.BOTTOM | Graphics.RIGHT);
                    // animOffset is -1 until this first state 28 paint, which sets it to
                    // (player.grade - 1) * 12, for example 12 for grade 2. After that it is kept.
                    if (animOffset < 0)
                    {
                        animOffset = (byte) ((player.grade - 1) * 12);
                    }

                    // Five job slots 30 px apart, centred at x 25 + 30i. Unselected slots use
                    // sprite frame 1 and shadow 3 + animOffset. The selected slot uses frameIndex
                    // and shadow 3 * frameIndex + animOffset, so grade 2 with frameIndex 2 draws
                    // shadowImages[18] while the others draw 15.
                    for (int i = 0; i < 5; i++)
                    {
                        if (i != selectedIndex - scrollOffset)
                        {
                            g.drawImage(GameUtil.shadowImages[3 + animOffset], 25 + i * 30, 166, Graphics.HCENTER | Graphics.VCENTER);
                            // The sprite row is (slot + 1 + scrollOffset) * 2 + grade - 1. Slot 0
                            // at grade 1 uses row 2, and each further job moves two rows on.
                            g.drawImage(GameUtil.otherPlayerSprites[(i + 1 + scrollOffset) * 2 + player.grade - 1][1], 25 + i * 30, 166, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else
                        {
                            g.drawImage(GameUtil.shadowImages[3 * frameIndex + animOffset], 25 + i * 30, 166, Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(GameUtil.otherPlayerSprites[(i + 1 + scrollOffset) * 2 + player.grade - 1][frameIndex], 25 + i * 30, 166, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }

                    g.setColor(0xff0000);
                    // The red box is 30 px wide and starts 15 px left of the selected slot's
                    // centre, so it frames that sprite.
                    g.drawRect(10 + (selectedIndex - scrollOffset) * 30, 144, 30, 44);

                    g.setColor(0x000000);
                    g.setFont(font);
                    for (int i = 0; i < 3; i++)
                    {
                        // Row i sits at 23 + i * font height + 1. Values from the selected job row
                        // start at x 100.
                        g.drawString(jobHeaders[i], 20, 23 + i * font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString(vocationRows[selectedIndex][i], 100, 23 + i * font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    // The description (column 3) is rewrapped only when update sets needsInit
                    // after a selection change. Its lines are drawn on the grid rows after the
                    // three header rows.
                    if (needsInit)
                    {
                        needsInit = false;
                        messageLines = GameUtil.wrapText(vocationRows[selectedIndex][3], 150, g, "#");
                    }
                    // Draws at most visibleLines lines starting at textScroll, and stops early at
                    // the end of the text.
                    for (int i = 0; i < visibleLines && i + textScroll < messageLines.length; i++)
                    {
                        g.drawString(messageLines[i + textScroll], 13, 23 + (3 + i) * font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 29: //现金不足,是否进入银行
                    drawDialog(g, messageLines.length, 0, GameUtil.uiImages[8], GameUtil.uiImages[9], messageLines, null, GameUtil.uiImages[11], GameUtil.uiImages[12], GameUtil.uiImages[13]);
                    break;
                case 31: //分期付款确认
                    drawDialog(g, messageLines.length, 0, GameUtil.uiImages[8], GameUtil.uiImages[9], messageLines, "机会事件");
                    break;
                case 32: //选择要升级的店
                    drawTable(g, "机会事件", storeHeaders, storeRows, 71, GameUtil.uiImages[8], 55, 55);
                    g.drawString("请选择您要升级的店", 10, 27, Graphics.TOP | Graphics.LEFT);
                    break;
                case 33: //任务
                    // Waits until state 12 has set GameUtil.lastMessage; textLines[1] is the item
                    // name. When there is neither money nor an item, messageLines is not rebuilt,
                    // and the dialog is drawn only if it is non-null.
                    if (needsInit && GameUtil.lastMessage != null)
                    {
                        needsInit = false;

                        if (GameUtil.selectedItem > 0 && GameUtil.textLines != null && GameUtil.textLines.length > 0)
                        {
                            messageLines = GameUtil.wrapText(GameUtil.lastMessage + "#奖励金额:" + GameUtil.selectedItem + "#奖励道具:" + GameUtil.textLines[1], 150, g, "#");
                        }
                        else
                        {
                            if (GameUtil.selectedItem > 0)
                            {
                                messageLines = GameUtil.wrapText(GameUtil.lastMessage + "#奖励金额:" + GameUtil.selectedItem, 150, g, "#");
                            }
                            else
                            {
                                if (GameUtil.textLines != null && GameUtil.textLines.length > 0)
                                {
                                    messageLines = GameUtil.wrapText(GameUtil.lastMessage + "#奖励道具:" + GameUtil.textLines[1], 150, g, "#");
                                }
                            }
                        }
                    }
                    if (messageLines != null)
                    {
                        drawDialog(g, messageLines.length, 0, GameUtil.uiImages[8], null, messageLines, "任务");
                    }
                    break;
                case 34: //选择付款方式
                    if (needsInit)
                    {
                        needsInit = false;
                        messageLines = GameUtil.wrapText("" + eventArgs[8] + "#总价格:" + eventArgs[2] + "#月现金流:" + eventArgs[6] + "#请选择付款方式", 150, g, "#");
                    }
                    // The frame is sized for three extra rows, and both option rows are shifted by
                    // (len - (len + 3) / 2) * 17. With 4 text lines that is (4 - 3) * 17 = 17,
                    // which puts the rows at y 127 and 147.
                    drawDialog(g, messageLines.length + 3, 0, GameUtil.uiImages[8], GameUtil.uiImages[9], messageLines, "机会事件");
                    g.drawImage(icons[2], 15, 110 + (messageLines.length - (messageLines.length + 3) / 2) * 17, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(icons[2], 15, 130 + (messageLines.length - (messageLines.length + 3) / 2) * 17, Graphics.TOP | Graphics.LEFT);
                    // icons[6 + choice] and icons[7 - choice] trade places when choice flips, so
                    // the marker image follows the selected payment row.
                    g.drawImage(icons[6 + choice], 130, 110 + (messageLines.length - (messageLines.length + 3) / 2) * 17, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(icons[7 - choice], 130, 130 + (messageLines.length - (messageLines.length + 3) / 2) * 17, Graphics.TOP | Graphics.LEFT);
                    g.drawString("一次性购买", 70, 110 + (messageLines.length - (messageLines.length + 3) / 2) * 17, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("分期付款", 70, 130 + (messageLines.length - (messageLines.length + 3) / 2) * 17, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 36: //好友画面
                    if (needsInit)
                    {
                        needsInit = false;
                        // Friend column 1 (nickname) and column 3 (the job name set by
                        // mapJobNames) become the two display columns. A null list clears
                        // tableRows, so drawTable draws only the frame and headers.
                        if (friendRows != null)
                        {
                            tableRows = new String[friendRows.length][2];
                            for (int i = 0; i < friendRows.length; i++)
                            {
                                tableRows[i][0] = friendRows[i][1];
                                tableRows[i][1] = friendRows[i][3];
                            }
                        }
                        else
                        {
                            tableRows = null;
                        }
                    }
                    drawTable(g, "好友", friendHeaders, tableRows, 47, null, 70, 55);
                    // The closed menu button: icons[14] as background with icons[20] centred on
                    // it, in the bottom-left corner.
                    g.drawImage(icons[14], 10, 206, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(icons[20], 10 + icons[14].getWidth() / 2, 205, Graphics.BOTTOM | Graphics.HCENTER);

                    if (sideMenuOpen)
                    {
                        //绘制侧边按钮列表
                        for (int i = 0; i < 4; i++)
                        {
                            // Buttons stack upward from y 192, with i counted from the bottom.
                            // choice c highlights button 3 - c, so choice 0 is the top button and
                            // choice 3 the bottom one; the labels are icons[16] to icons[19] from
                            // the bottom up.
                            if (i == 3 - choice)
                            {
                                g.drawImage(icons[15], 10, 192 - icons[15].getHeight() * i, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            else
                            {
                                g.drawImage(icons[14], 10, 192 - icons[14].getHeight() * i, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            g.drawImage(icons[16 + i], 10 + icons[14].getWidth() / 2, 191 - icons[14].getHeight() * i, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    break;
                case 38: //删除好友确认
                    drawDialog(g, messageLines.length, 1, friendIcon, GameUtil.uiImages[9], messageLines, null, GameUtil.uiImages[19], GameUtil.uiImages[20], GameUtil.uiImages[21]);
                    break;
                case 39: //添加好友画面
                    // A frame of len 8 holds the name prompt, the input box and up to three nearby
                    // players listed 24 px apart from y 109.
                    drawDialog(g, 8, 0, GameUtil.uiImages[8], GameUtil.uiImages[9], null, "好友", GameUtil.uiImages[14], GameUtil.uiImages[12], GameUtil.uiImages[13]);
                    g.setFont(font);
                    g.drawString("请输入您要添加好友的名字:", 20, 50, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(icons[2], screenWidth / 2, 50 + font.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("请选择您要添加的附近玩家:", 20, 85, Graphics.TOP | Graphics.LEFT);
                    if (GameUtil.optionRows != null)
                    {
                        // The highlight sits at 105 + (selectedIndex - scrollOffset) * 24. Names
                        // come from column 2 of GameUtil.optionRows, starting at scrollOffset.
                        g.drawImage(icons[3], screenWidth / 2, 105 + (selectedIndex - scrollOffset) * 24, Graphics.TOP | Graphics.HCENTER);
                        int len = GameUtil.optionRows.length > 3 ? 3 : GameUtil.optionRows.length;
                        for (int i = 0; i < len; i++)
                        {
                            g.drawString(GameUtil.optionRows[i + scrollOffset][2], 10, 109 + i * 24, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    textBox.paint(g);
                    break;
                case 40: //好友信息画面
                    GameUtil.drawFrame(g, GameUtil.uiImages[1], "好友资料", GameUtil.uiImages[0], null, GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
                    // Label i is paired with field i + 1 of the selected friend row. Field 2 is
                    // shown as a gender glyph instead of its raw value.
                    for (int i = 0; i < profileLabels.length; i++)
                    {
                        g.drawString(profileLabels[i], 10, 22 + i * 15, Graphics.TOP | Graphics.LEFT);
                        if (i == 1) //性别显示,根据内容替换为汉字
                        {
                            if (friendRows[selectedIndex][i + 1].equals("1"))
                            {
                                g.drawString("男", 100, 22 + i * 15, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                g.drawString("女", 100, 22 + i * 15, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else
                        {
                            g.drawString(friendRows[selectedIndex][i + 1], 100, 22 + i * 15, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 43: //Tips
                    if (needsInit)
                    {
                        needsInit = false;
                        // Opens the store named by resourceKeys[4], reads record 4 + tipIndex and
                        // closes it again. tipIndex wraps after 4, so records 4 to 8 rotate on
                        // successive visits.
                        GameUtil.openRecordStore(GameUtil.resourceKeys[4]);
                        messageLines = GameUtil.wrapText(GameUtil.readRecordUtf(4 + tipIndex), 130, g, "#");
                        tipIndex++;
                        if (tipIndex > 4)
                        {
                            tipIndex = 0;
                        }
                        GameUtil.closeRecordStore();
                    }
                    // Drawn only once a tip has been read, using frame images 14, 12 and 13
                    // directly rather than dialogIcons.
                    if (messageLines != null)
                    {
                        drawDialog(g, messageLines.length, 0, null, GameUtil.uiImages[9], messageLines, "开心一笑", GameUtil.uiImages[14], GameUtil.uiImages[12], GameUtil.uiImages[13]);
                    }
                    break;
                case 44: //资产排行榜
                    drawScreenFrame(g, icons[8], null, GameUtil.uiImages[9], "资产排行榜");
                    g.setColor(0xcf5700);
                    for (int i = 0; i < 4; i++)
                    {
                        g.drawLine(10, 55 + 32 * i, screenWidth - 10, 55 + 32 * i);
                    }
                    g.setColor(0x000000);
                    g.setFont(font);
                    if (friendRows != null)
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            g.drawString("昵称:" + friendRows[i][0], 15, 25 + i * 32, Graphics.TOP | Graphics.LEFT);
                            g.drawString("职业:" + friendRows[i][1], 95, 25 + i * 32, Graphics.TOP | Graphics.LEFT);
                            g.drawString("总资产:", 15, 41 + i * 32, Graphics.TOP | Graphics.LEFT);
                            // statusIcons[0] sits to the right of the coin, whose width is taken
                            // from statusIcons[3]. The value text starts at 70 plus that width
                            // plus 2.
                            g.drawImage(GameUtil.statusIcons[0], 65 + GameUtil.statusIcons[3].getWidth(), 43 + i * 32, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(GameUtil.statusIcons[3 + animFrame], 65, 41 + i * 32, Graphics.TOP | Graphics.LEFT);
                            // The frame advances per drawn row, so neighbouring rows and
                            // successive paints show different coin frames.
                            animFrame = (animFrame + 1) % 6;
                            g.drawString(friendRows[i][2], 70 + GameUtil.statusIcons[3].getWidth() + 2, 41 + i * 32, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Drawn after every state, so a pending request always shows the progress indicator.
            GameUtil.drawProgress(g, requesting);
        }
        catch (Exception e)
        {
            // A drawing exception stores the error in message and moves to state 43. That state's
            // paint rebuilds messageLines from the tip records, and key 1 or 2 there closes the
            // event.
            System.out.println("event paint error:" + e + ",status=" + state);
            message = "event paint error:" + e + ",status=" + state + ",eventstr.length=" + (eventArgs == null ? 0 : eventArgs.length);
            needsInit = true;
            state = 43;
        }
    }

    /**
     * 游戏主要卡片背景
     * @param g
     * @param tileImage 背景平铺图片,为null时填充绿色背景
     * @param imageYes 左软键图片
     * @param imageNo 右软键图片
     * @param title 标题
     */
    private void drawScreenFrame(Graphics g, Image tileImage, Image imageYes,
            Image imageNo,
            String title)
    {
        // With a tile image, 16 px tiles are stacked down the centre line; without one the screen
        // is filled plain green.
        if (tileImage != null)
        {
            // 14 tiles of 16 px cover 224 px.
            for (int i = 0; i < 14; i++)
            {
                g.drawImage(tileImage, screenWidth / 2, 16 * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else
        {
            g.setColor(0x2d8407);
            // Covers the whole screen, then resets the colour to black for the text drawn
            // afterwards.
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
        }
        // icons[5] is drawn at the top centre over the background as the title bar.
        g.drawImage(icons[5], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (imageYes != null)
        {
            // The left key background uiImages[2] is drawn only when a left label is given. The
            // label is centred at x 23, 2 px above the background's bottom edge.
            g.drawImage(GameUtil.uiImages[2], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(imageYes, 23, screenHeight - 2 - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.drawImage(GameUtil.uiImages[7], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // The right label is centred at screenWidth - 24, over the right background anchored 2 px
        // from the screen edge.
        g.drawImage(imageNo, screenWidth - 41 + 19 - 2, screenHeight - 2 - 2, Graphics.BOTTOM | Graphics.HCENTER);

        // The large font stays set after return, which is why callers that draw body text call
        // g.setFont(font) again.
        g.setFont(GameUtil.getLargeFont());
        g.drawString(title, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 显示包含表头的列表内容
     * @param g Graphics对象
     * @param title 标题
     * @param headers 表头内容数组
     * @param rows 以数组形式保存的分类内容
     * @param top 第一行的顶端位置
     * @param leftIcon 左软键图片
     * @param xOffset2 第一列与第二列的间距
     * @param xOffset3 第二列与第三列的间距
     */
    private void drawTable(Graphics g, String title, String[] headers, String[][] rows,
            int top, Image leftIcon, int xOffset2, int xOffset3)
    {
        // Draws the common frame with uiImages[9] as the back label. leftIcon may be null, which
        // leaves only the back label.
        GameUtil.drawFrame(g, GameUtil.uiImages[1], title, GameUtil.uiImages[0], leftIcon, GameUtil.uiImages[9], GameUtil.uiImages[5], GameUtil.uiImages[6]);
        g.setColor(0xff0000);
        // Six red separator lines at y 46 to 166, 24 px apart, spanning the fixed x range 5 to 171
        // whatever the screen width.
        for (int i = 0; i < 6; i++)
        {
            g.drawLine(5, 46 + 24 * i, 171, 46 + 24 * i);
        }
        g.setColor(0x000000);

        if (headers != null)
        {
            //显示水平排列的表头
            for (int i = 0; i < headers.length; i++)
            {
                // Headers share the width evenly: x = 10 + i * ((screenWidth - 10) / count). Three
                // headers on a 176 px screen land at 10, 65 and 120, 24 px above the first row.
                g.drawString(headers[i], 10 + i * ((screenWidth - 10) / headers.length), top - 24, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (rows != null)
        {
            //显示选中框
            g.drawImage(icons[3], screenWidth / 2, top + (selectedIndex - scrollOffset) * 24, Graphics.TOP | Graphics.HCENTER);
            //最多显示5行
            int count = rows.length > 5 ? 5 : rows.length;
            // Only columns 0 to 2 are drawn, at x 10, 10 + xOffset2 and 10 + xOffset2 + xOffset3,
            // with the text 4 px below each row top. The column count comes from the first row.
            for (int i = 0; i < count; i++)
            {
                for (int j = 0; j < rows[0].length; j++)
                {
                    if (j == 0)
                    {
                        g.drawString(rows[i + scrollOffset][j], 10, top + 4 + i * 24, Graphics.TOP | Graphics.LEFT);
                    }
                    if (j == 1)
                    {
                        g.drawString(rows[i + scrollOffset][j], 10 + xOffset2, top + 4 + i * 24, Graphics.TOP | Graphics.LEFT);
                    }
                    if (j == 2)
                    {
                        g.drawString(rows[i + scrollOffset][j], 10 + xOffset2 + xOffset3, top + 4 + i * 24, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * 绘制菜单按钮列表,选中项两边显示箭头
     */
    private void drawMenuList(Graphics g, int space, int offset, Image leftIco, Image rightIco,
            Image selectIcon, Image normalIcon)
    {
        // Nothing is drawn until a state has set menuLabels.
        if (menuLabels == null)
        {
            return;
        }
        for (int i = 0; i < menuLabels.length; i++)
        {
            if (i == menuIndex)
            {
                // The selected entry gets selectIcon with an arrow on each side, 2 px outside it
                // and 8 px below its top. The left arrow's x is (screenWidth - selectWidth) / 2 -
                // arrowWidth - 2.
                g.drawImage(selectIcon, screenWidth / 2, space + i * offset, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(leftIco, (screenWidth - selectIcon.getWidth()) / 2 - leftIco.getWidth() - 2, space + 8 + i * offset, Graphics.TOP | Graphics.LEFT);
                g.drawImage(rightIco, (screenWidth - selectIcon.getWidth()) / 2 + selectIcon.getWidth() + 2, space + 8 + i * offset, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(normalIcon, screenWidth / 2, space + i * offset, Graphics.TOP | Graphics.HCENTER);
            }
            // Each label is drawn 4 px below its button's top; buttons start at space and are
            // offset px apart.
            g.drawString(menuLabels[i], screenWidth / 2, space + i * offset + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 按两种类型绘制按钮
     * @param g Graphics对像
     * @param space 第一个按钮顶端与屏幕顶部的间隔
     * @param offset 第一个按钮顶端于第二个按钮顶端间隔
     * @param type 选择类型,0为箭头随时间交替变换,1为固定箭头
     */
    private void drawChoiceButtons(Graphics g, int space, int offset, int type)
    {
        if (type == 0)
        {
            // The parity of the millisecond clock at paint time picks between arrow images 31 and
            // 32, so the arrows change depending on which millisecond a frame is drawn in.
            if (System.currentTimeMillis() % 2 == 0)
            {
                drawMenuList(g, space, offset, GameUtil.uiImages[31], GameUtil.uiImages[31], GameUtil.uiImages[29], GameUtil.uiImages[30]);
            }
            else
            {
                drawMenuList(g, space, offset, GameUtil.uiImages[32], GameUtil.uiImages[32], GameUtil.uiImages[29], GameUtil.uiImages[30]);
            }
        }
        else
        {
            drawMenuList(g, space, offset, GameUtil.uiImages[15], GameUtil.uiImages[16], GameUtil.uiImages[27], GameUtil.uiImages[28]);
        }
    }

    /**
     * 绘制对话框
     */
    private void drawDialog(Graphics g, int len, int choiceIndex, Image choiceYes, Image choiceNo,
            String[] messages, String title, Image topIco, Image midIco, Image bottomIco)
    {
        // choiceIndex 0 puts uiImages[23] behind both soft-key labels, and any other value puts
        // uiImages[24].
        Image bottomChoice = choiceIndex == 0 ? GameUtil.uiImages[23] : GameUtil.uiImages[24];
        // Centres the box vertically. The height left after the top strip, the bottom strip, 16 px
        // per line and 20 px more is split evenly above and below.
        int topOfFrame = (screenHeight - topIco.getHeight() - bottomIco.getHeight() - 16 * len - 20) / 2;
        g.drawImage(topIco, screenWidth / 2, topOfFrame, Graphics.TOP | Graphics.HCENTER);
        if (title != null)
        {
            g.drawString(title, screenWidth / 2, topOfFrame + 5, Graphics.TOP | Graphics.HCENTER);
        }
        // The middle is tiled 16 * len / midHeight + 2 times. For len 3 and a 16 px middle image
        // that is 5 tiles, 80 px.
        for (int i = 0; i < (16 * len / midIco.getHeight()) + 2; i++)
        {
            g.drawImage(midIco, screenWidth / 2, topOfFrame + topIco.getHeight() + i * midIco.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        g.drawImage(bottomIco, screenWidth / 2, topOfFrame + topIco.getHeight() + ((16 * len / midIco.getHeight()) + 2) * midIco.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (choiceYes != null)
        {
            // Key backgrounds are anchored by their bottom edge to the top of the bottom strip,
            // and their labels sit 2 px higher, so both overlap the last middle tiles.
            g.drawImage(bottomChoice, 10, topOfFrame + topIco.getHeight() + ((16 * len / midIco.getHeight()) + 2) * midIco.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(choiceYes, 10 + bottomChoice.getWidth() / 2, topOfFrame + topIco.getHeight() + ((16 * len / midIco.getHeight()) + 2) * midIco.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (choiceNo != null)
        {
            g.drawImage(bottomChoice, screenWidth - 10, topOfFrame + topIco.getHeight() + ((16 * len / midIco.getHeight()) + 2) * midIco.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(choiceNo, screenWidth - 10 - bottomChoice.getWidth() / 2, topOfFrame + topIco.getHeight() + ((16 * len / midIco.getHeight()) + 2) * midIco.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setFont(font);
        if (messages != null)
        {
            for (int i = 0; i < messages.length; i++)
            {
                // Message lines start right under the top strip, 15 px apart, whatever len is; len
                // only sizes the frame.
                g.drawString(messages[i], 10, topOfFrame + topIco.getHeight() + i * 15, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 绘制对话框,使用当前加载的三幅对话框图片
     */
    private void drawDialog(Graphics g, int len, int choiceIndex, Image choiceYes, Image choiceNo,
            String[] messages, String title)
    {
        // Relies on loadInfoIcons having filled dialogIcons for the current event.
        drawDialog(g, len, choiceIndex, choiceYes, choiceNo, messages, title, dialogIcons[0],
                dialogIcons[1], dialogIcons[2]);
    }

    /**
     * 事件逻辑处理,对方向键和功能键进行响应
     * @return 事件是否已结束
     */
    public final boolean update(byte eventCode)
    {
        // Called once per tick. Each branch either waits for keys, advances a request poll or
        // changes state, and the method returns done.
        try
        {
            switch (state)
            {
                case -1: //错误提示
                    // Only key 1 or 2 dismisses the box. errorShown is checked before
                    // forcedLogout, so an input error returns to its screen for another try.
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    if (errorShown)
                    {
                        errorShown = false;
                        state = returnState;
                        break;
                    }
                    if (forcedLogout)
                    {
                        forcedLogout = false;
                        game.changeStatus(9);
                        break;
                    }
                    // message is cleared before closing, so the next event starts without stale
                    // error text.
                    message = null;
                    closeEvent();
                    break;
                case 0: //交互事件
                    // Field 18 of eventArgs picks the kind: "3" is a hidden event, "0" a gift
                    // item, and anything else goes to the payment choice in state 34. This state
                    // waits for no key.
                    if (eventArgs[18].equals("3"))
                    {
                        // Field 0 equal to "0", or equal to the current GameUtil.speed, shows a
                        // tip instead. Any other value replaces GameUtil.speed and resets name,
                        // id, score and coins using fields 1 and 2.
                        if (!eventArgs[0].equals("0"))
                        {
                            if (GameUtil.parseIntOrNeg(eventArgs[0]) == GameUtil.speed)
                            {
                                needsInit = true;
                                state = 43;
                                break;
                            }
                            GameUtil.speed = GameUtil.parseIntOrNeg(eventArgs[0]);
                            GameUtil.playerName = eventArgs[1];
                            GameUtil.playerId = "1";
                            GameUtil.score = GameUtil.parseIntOrNeg(eventArgs[2]);
                            GameUtil.coins = 0;
                            // Speed 2 adds two dice and speed 5 sets manualDice; any other speed
                            // changes only GameUtil.speed.
                            if (GameUtil.speed == 2)
                            {
                                GameUtil.diceCount += 2;
                            }
                            else if (GameUtil.speed == 5)
                            {
                                GameUtil.manualDice = true;
                            }
                            // The text is line speed - 1 of the "/hide" resource, so speed 1 reads
                            // the first line. graphics comes from the last paint.
                            messageLines = GameUtil.wrapText(game.readUtfLine("/hide", GameUtil.speed - 1),
                                    150, graphics, "#");
                            state = 26;
                            break;
                        }
                        needsInit = true;
                        state = 43;
                        break;
                    }
                    if (eventArgs[18].equals("0"))
                    {
                        // The gift is kept only when the carried count pending is below itemCapacity.
                        // Otherwise the text says it was dropped and itemTable is unchanged.
                        if (player.pending >= player.itemCapacity)
                        {
                            messageLines = new String[]
                            {
                                "系统送您一个道具:" + eventArgs[1], "但由于您的道具个数已超",
                                "过您所能携带的道具最大", "数目，该道具已被丢弃"
                            };
                        }
                        else
                        {
                            //显示道具获得画面
                            messageLines = new String[]
                            {
                                "恭喜您!", "系统送您一个道具:", eventArgs[1]
                            };
                            // The needsInit guard adds the item at most once, because state 30 set
                            // the flag and this branch clears it.
                            if (needsInit)
                            {
                                needsInit = false;
                                // The item row has eleven fields: eventArgs 0 to 2, a fixed "1",
                                // then eventArgs 11 to 17.
                                String[] item =
                                {
                                    eventArgs[0], eventArgs[1], eventArgs[2], "1", eventArgs[11], eventArgs[12],
                                    eventArgs[13], eventArgs[14], eventArgs[15], eventArgs[16], eventArgs[17]
                                };
                                player.itemTable = player.addToRow(player.itemTable, item, 1, 3, 0);
                            }
                        }
                        state = 25;
                        break;
                    }
                    // Purchases go through state 34, whose frame set "2" was already loaded by
                    // state 30.
                    state = 34;
                    break;
                case 1: //市场风云
                    // Key 0 or 1 starts a sale; key 2 on its own closes the event.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        break;
                    }
                    // eventArgs[12] "2" sells from companyTable and anything else from
                    // houseTable, the same two tables buyProperty fills.
                    if (eventArgs != null && eventArgs[12] != null)
                    {
                        if (eventArgs[12].equals("2"))
                        {
                            // The type id in eventArgs[0] is compared with column 2 of the chosen
                            // table. loadStoreList moves to state 23 when a match exists and to
                            // notice 22 otherwise.
                            loadStoreList(player.companyTable, eventArgs[0], (byte) 23);
                            break;
                        }
                        loadStoreList(player.houseTable, eventArgs[0], (byte) 23);
                    }
                    break;
                case 2: //额外事件
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    if (eventArgs[0].equals("1"))
                    {
                        // eventArgs[0] "1" is a loss and anything else a gain. eventArgs[5]
                        // changes lapCount, and the new total goes to setCooldown. Cash from
                        // eventArgs[1] and eventArgs[2] is only staged, and closeEvent commits it.
                        player.lapCount -= GameUtil.parseIntOrNeg(eventArgs[5]);
                        player.setCooldown(player.lapCount);
                    }
                    else
                    {
                        player.lapCount += GameUtil.parseIntOrNeg(eventArgs[5]);
                        player.setCooldown(player.lapCount);
                    }
                    player.pendingCredit = GameUtil.parseLongOrNeg(eventArgs[1]);
                    player.stock = GameUtil.parseLongOrNeg(eventArgs[2]);
                    closeEvent();
                    break;
                case 4: //家庭事件
                    // Waits for key 0 or 1, then charges the cost in eventArgs[2].
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    // When spendCredit returns false, the shortfall goes to applyStat(1, ...) and
                    // credit drops to 0. A cost of 500 with a credit of 300 passes 200.
                    if (!player.spendCredit(GameUtil.parseIntOrNeg(eventArgs[2])))
                    {
                        player.applyStat(1, GameUtil.parseLongOrNeg(eventArgs[2]) - player.credit);
                        player.credit = 0L;
                    }
                    closeEvent();
                    break;
                case 5: //慈善事业
                    // Key 0 or 1 starts the payment and key 2 closes. Once busy is set this idle
                    // branch is skipped, so later ticks fall through and keep polling the request.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        break;
                    }
                    // With less credit than the donation in eventArgs[1], the bank offer in state
                    // 29 is shown, with state 5 as the way back.
                    if (player.credit < GameUtil.parseLongOrNeg(eventArgs[1]))
                    {
                        needsInit = true;
                        state = 29;
                        messageLines = new String[]
                        {
                            "对不起!", "您的现金不足,", "是否进入银行取钱?"
                        };
                        returnState = 5;
                        break;
                    }
                    // This pattern recurs for every request: busy keeps the handler running
                    // without further key presses until sendRequest clears it on reply or timeout.
                    if (!busy)
                    {
                        busy = true;
                    }
                    // The request string is built only while nothing is in flight; on later ticks
                    // the kept requestUrl is passed to sendRequest unchanged.
                    if (!requesting)
                    {
                        requestUrl = new StringBuffer().append("1300").append("_").append("1307").
                                append("_").append(player.scoreText).
                                append("_").append(player.pinCode).toString();
                    }
                    sendRequest(requestUrl);
                    // A reply stages cash and coins for closeEvent. response[3] "0" shows plain
                    // thanks, and any other value shows the task reward text.
                    if (response != null)
                    {
                        player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                        player.stock = GameUtil.parseLongOrNeg(response[2]);

                        if (response[3].equals("0"))
                        {
                            messageLines = new String[]
                            {
                                "感谢您的支持！", "接下来的3次移动中", "您的骰子数将加一个."
                            };
                        }
                        else
                        {
                            showTaskReward("感谢您的支持!", "您骰子数将增加一个");
                            GameUtil.busy = false;
                        }

                        // These GameUtil values are set on every successful donation, whichever
                        // message is shown; notice state 16 then waits for key 1 or 2.
                        GameUtil.maxLevel = 3;
                        GameUtil.diceCount++;
                        GameUtil.pressedFlag = true;
                        state = 16;
                    }
                    break;
                case 6: //失业
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    // Sets the GameUtil flag and ends the event; the flag is all this confirm
                    // changes in this state.
                    GameUtil.unemployed = true;
                    closeEvent();
                    break;
                case 7: //MBA培训画面
                    // Keys 15 and 16 both toggle menuIndex between the two entries; key 2 resets
                    // it and closes.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        if (game.isKeyDown(2))
                        {
                            menuIndex = 0;
                            closeEvent();
                            break;
                        }
                        if (!game.isKeyDown(15) && !game.isKeyDown(16))
                        {
                            break;
                        }
                        menuIndex = menuIndex == 0 ? 1 : 0;
                        break;
                    }
                    // The course lists are reread from the record store on every confirm. The list
                    // starts at the top because closeEvent and the back keys of states 17 and 18
                    // reset selectedIndex.
                    loadCourseLists();
                    if (menuIndex == 0)
                    {
                        courseHeaders = new String[]
                        {
                            "课程", "耐力", "价格"
                        };
                        state = 17;
                        break;
                    }
                    courseHeaders = new String[]
                    {
                        "课程", "提高值", "价格"
                    };
                    state = 18;
                    break;
                case 8: //车行画面
                    // Key 2 closes, keys 15 and 16 move through tableRows, and key 0 or 1 rents
                    // the selected car.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        else if (game.isKeyDown(15))
                        {
                            // tableRows is built by paint in state 8, so this relies on a paint
                            // having run before the first key press. selectedIndex stays within
                            // 0..length-1.
                            if (selectedIndex < tableRows.length - 1)
                            {
                                selectedIndex++;
                            }
                            // List scrolling rule: once the selection is 5 or more rows below
                            // scrollOffset, the window moves so the selection becomes its fifth
                            // (last drawn) row. For example, selectedIndex 5 with scrollOffset 0
                            // gives scrollOffset 1. Moving above the window makes the selection
                            // the top row.
                            if (selectedIndex - scrollOffset >= 5)
                            {
                                scrollOffset = selectedIndex - 5 + 1;
                            }
                        }
                        else if (game.isKeyDown(16))
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        break;
                    }
                    if (!busy)
                    {
                        busy = true;
                    }
                    if (!requesting)
                    {
                        // recordRows[selectedIndex][0] is the record id. tableRows keeps only the
                        // displayed columns in the same order, so one index addresses both.
                        requestUrl = new StringBuffer().append("1300").
                                append("_").append("1306").append("_").append(player.scoreText).
                                append("_").append(recordRows[selectedIndex][0]).
                                append("_").append(player.pinCode).toString();
                    }
                    sendRequest(requestUrl);
                    // Stages cash and coins, and passes lapCount from response[3] through
                    // setCooldown, as case 2 does.
                    if (response != null)
                    {
                        player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                        player.stock = GameUtil.parseLongOrNeg(response[2]);
                        player.lapCount = GameUtil.parseIntOrNeg(response[3]);
                        player.setCooldown(player.lapCount);
                        // The message fields come from tableRows, which has the same row order as
                        // recordRows.
                        messageLines = new String[]
                        {
                            "恭喜您租了一辆" + tableRows[selectedIndex][0], "30次行走内将增加耐力:" + tableRows[selectedIndex][1], "费用为" + tableRows[selectedIndex][2]
                        };
                        GameUtil.loggedIn = true;
                        state = 15;
                    }
                    break;
                case 9: //职业介绍所
                    // Keys 16 and 15 move through the menu with wrap-around, so key 16 on entry 0
                    // jumps to the last entry. Key 2 also drops any ranking rows before closing.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(16))
                        {
                            menuIndex = menuIndex == 0 ? menuLabels.length - 1 : menuIndex - 1;
                        }
                        else if (game.isKeyDown(15))
                        {
                            menuIndex = menuIndex == menuLabels.length - 1 ? 0 : menuIndex + 1;
                        }
                        else if (game.isKeyDown(2))
                        {
                            menuIndex = 0;
                            friendRows = null;
                            closeEvent();
                        }
                        break;
                    }
                    if (menuIndex == 0)
                    {
                        // The job list opens for a player who already has a job (vipFlag above 0)
                        // or whose bonus is 9 or more. vipFlag 0 with bonus 8 gets notice 41.
                        if (player.vipFlag <= 0 && player.bonus < 9)
                        {
                            state = 41;
                            messageLines = new String[]
                            {
                                "对不起!", "您现在还是平民", "必须达到九级才能进入."
                            };
                            break;
                        }
                        vocationRows = new String[5][];
                        for (int i = 0; i < 5; i++)
                        {
                            vocationRows[i] = GameUtil.splitString(game.readUtfLine("/vocation", i), ":");
                        }
                        needsInit = true;
                        state = 28;
                        break;
                    }
                    if (menuIndex == 1)
                    {
                        // The two ranking pages differ only in the fourth request field, "2" or
                        // "3", and in title and column labels. showInfoPage is called again on
                        // later ticks because busy skips the idle branch.
                        showInfoPage(new StringBuffer().append("1300").
                                append("_").append("1302").append("_").append(player.scoreText).
                                append("_").append("2").append("_").
                                append(player.pinCode).toString(),
                                "职业平均收入排行",
                                new String[]
                                {
                                    "排名", "职业", "总收入"
                                });
                        break;
                    }
                    if (menuIndex == 2)
                    {
                        showInfoPage(new StringBuffer().append("1300").
                                append("_").append("1302").append("_").append(player.scoreText).
                                append("_").append("3").append("_").append(player.pinCode).
                                toString(),
                                "各职业从业人数排行",
                                new String[]
                                {
                                    "排名", "职业", "人数"
                                });
                    }
                    break;
                case 10: //读取竞猜题目
                    // No key is needed: the question request is polled every tick until a reply
                    // arrives.
                    if (!requesting)
                    {
                        requestUrl = new StringBuffer().append("1300").append("_").append("1303").
                                append("_").append(player.scoreText).append("_").append("2").append("_").
                                append(player.pinCode).toString();
                    }
                    sendRequest(requestUrl);
                    if (response != null)
                    {
                        questionId = response[1];
                        skillGain = response[3];
                        // Wraps at width 130 using the Graphics from the last paint.
                        messageLines = GameUtil.wrapText(response[2], 130, graphics, "#");
                        state = 21;
                    }
                    break;
                case 11: //广告位画面
                    // Confirm prepares textBox and the hint lines for the ad; key 2 closes.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        break;
                    }
                    textBox.setPosition(15, 65);
                    textBox.setSize(145, 17);
                    textBox.masked = false;
                    textBox.setText("");
                    // The box allows 24 characters, while promptText limits the Form to 12.
                    textBox.maxLength = 24;
                    textBox.editable = false;
                    //显示消费提示
                    messageLines = new String[]
                    {
                        "提示：", "您的广告不能超过12", "字,广告将存在12小时", "是否发布？"
                    };
                    inputText = "";
                    state = 13;
                    break;
                case 12: //读取任务
                    // When GameUtil.busy is already set, the fetch is skipped and state 33 shows
                    // the reward values GameUtil already holds.
                    if (!GameUtil.busy)
                    {
                        if (!requesting)
                        {
                            requestUrl = new StringBuffer().append("1300").append("_").append("1308").
                                    append("_").append(player.scoreText).append("_").append(player.pinCode).toString();
                        }
                        sendRequest(requestUrl);
                        if (response != null)
                        {
                            loadInfoIcons("1");
                            taskId = response[1];
                            GameUtil.lastMessage = response[2];
                            GameUtil.selectedItem = GameUtil.parseIntOrNeg(response[3]);
                            // A field 4 other than "0" makes the eleven fields response[4] to
                            // response[14] the reward item in GameUtil.textLines, which
                            // showTaskReward adds later.
                            if (!response[4].equals("0"))
                            {
                                GameUtil.textLines = new String[11];
                                for (int i = 0; i < 11; i++)
                                {
                                    GameUtil.textLines[i] = response[i + 4];
                                }
                            }
                            state = 33;
                            needsInit = true;
                        }
                        break;
                    }
                    loadInfoIcons("1");
                    state = 33;
                    needsInit = true;
                    break;
                case 13: //广告内容输入
                    // Each tick refreshes the box and resets it to inputText, so it shows the last
                    // text confirmed in the Form. promptText opens the Form on keys 3 to 12 with a
                    // 12-character limit.
                    textBox.update();
                    textBox.setText(inputText);
                    promptText("请输入广告内容：", 12, textBox.text);

                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        break;
                    }
                    // Any listed character sends the player to the state -1 box; errorShown and
                    // returnState 13 bring them back to this input.
                    if (inputText.indexOf(" ") >= 0 || inputText.indexOf("　") >= 0
                            || inputText.indexOf("_") >= 0
                            || inputText.indexOf("|") >= 0
                            || inputText.indexOf(":") >= 0
                            || inputText.indexOf("：") >= 0
                            || inputText.indexOf("&") >= 0
                            || inputText.indexOf("<") >= 0
                            || inputText.indexOf("</>") >= 0
                            || inputText.indexOf("/") >= 0
                            || inputText.indexOf("#") >= 0
                            || inputText.indexOf("@") >= 0
                            || inputText.indexOf(">") >= 0
                            || inputText.indexOf("-") >= 0)
                    {
                        //包含特殊字符,要求重新输入
                        message =
                                "您的广告内容不能包含空格以及_|:&<>/#@等特殊字符!请重新输入";
                        errorShown = true;
                        needsInit = true;
                        state = -1;
                        returnState = 13;
                    }
                    else
                    {
                        // Empty text leaves the state unchanged; a request is sent only for
                        // non-empty text.
                        if (textBox.text != null && textBox.text.length() > 0)
                        {
                            if (!busy)
                            {
                                busy = true;
                            }
                            if (!requesting)
                            {
                                requestUrl = new StringBuffer().append("1300").
                                        append("_").append("1304").
                                        append("_").append(player.scoreText).append("_").append(inputText).
                                        append("_").append(player.pinCode).toString();
                            }
                            sendRequest(requestUrl);
                            // response[3] "0" shows the immediate-posting text. Any other value is
                            // placed into the message as the posting time.
                            if (response != null)
                            {
                                player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                                player.stock = GameUtil.parseLongOrNeg(response[2]);
                                if (response[3].equals("0"))
                                {
                                    messageLines = new String[]
                                    {
                                        "恭喜您提交成功", "您的信息将马上发布"
                                    };
                                }
                                else
                                {
                                    messageLines = new String[]
                                    {
                                        "恭喜您提交成功", "您的信息将于", response[3] + "发布"
                                    };
                                }
                                state = 14;
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                case 16:
                case 19:
                case 22:
                case 24:
                case 25:
                case 26:
                case 35:
                case 43:
                    // Notice states: key 1 or 2 ends the event through closeEvent.
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    closeEvent();
                    break;
                case 17: //健康中心
                    // Key 2 returns to the MBA menu and resets the list position, keys 15 and 16
                    // move the selection, and key 0 or 1 books the course.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            selectedIndex = 0;
                            scrollOffset = 0;
                            state = 7;
                        }
                        else if (game.isKeyDown(15))
                        {
                            if (selectedIndex < healthCourses.length - 1)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex - scrollOffset >= 5)
                            {
                                scrollOffset = selectedIndex - 5 + 1;
                            }
                        }
                        else if (game.isKeyDown(16))
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        break;
                    }
                    if (!busy)
                    {
                        busy = true;
                    }
                    if (!requesting)
                    {
                        requestUrl = new StringBuffer().append("1300").
                                append("_").append("1305").
                                append("_").append(player.scoreText).append("_").
                                append(courseIds[selectedIndex]).
                                append("_").append(player.pinCode).
                                toString();
                    }
                    sendRequest(requestUrl);
                    // Reply fields 1 to 3 are cash, coins and lapCount, the same layout as a car
                    // rental reply.
                    if (response != null)
                    {
                        player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                        player.stock = GameUtil.parseLongOrNeg(response[2]);
                        player.lapCount = GameUtil.parseIntOrNeg(response[3]);
                        player.setCooldown(player.lapCount);

                        messageLines = new String[]
                        {
                            "您成功学习了" + healthCourses[selectedIndex][0],
                            "耐力增加" + healthCourses[selectedIndex][1],
                            "欢迎继续使用"
                        };
                        state = 15;
                    }
                    break;
                case 18: //管理培训画面
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            selectedIndex = 0;
                            scrollOffset = 0;
                            state = 7;
                        }
                        else if (game.isKeyDown(15))
                        {
                            if (selectedIndex < managementCourses.length - 1)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex - scrollOffset >= 5)
                            {
                                scrollOffset = selectedIndex - 5 + 1;
                            }
                        }
                        else if (game.isKeyDown(16))
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        break;
                    }
                    if (!busy)
                    {
                        busy = true;
                    }
                    if (!requesting)
                    {
                        requestUrl = new StringBuffer().append("1300").
                                append("_").append("1311").
                                append("_").append(player.scoreText).append("_").
                                append(managementIds[selectedIndex]).
                                append("_").append(player.pinCode).
                                toString();
                    }
                    sendRequest(requestUrl);
                    // This reply has another layout: field 1 is the result flag, 2 and 3 are cash
                    // and coins, and 4 is the new player.maxEnergy. Flag "0" shows success and any
                    // other value the penalty text.
                    if (response != null)
                    {
                        player.pendingCredit = GameUtil.parseLongOrNeg(response[2]);
                        player.stock = GameUtil.parseLongOrNeg(response[3]);
                        player.maxEnergy = GameUtil.parseIntOrNeg(response[4]);
                        if (response[1].equals("0"))
                        {
                            messageLines = new String[]
                            {
                                "您成功学习了" + managementCourses[selectedIndex][0],
                                "财商指数值增加" + managementCourses[selectedIndex][1]
                            };
                        }
                        else
                        {
                            messageLines = new String[]
                            {
                                "抱歉!", "由于您在参加培训的时候", "没有认真听讲,泡MM被抓到", "财商指数值减2"
                            };
                        }
                        state = 15;
                    }
                    break;
                case 20: //确定要放弃原来的职业？
                    // Key 2 goes back to job selection. Confirm calls applyJob, which is called
                    // again on later ticks while busy.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            state = 28;
                        }
                        break;
                    }
                    applyJob();
                    break;
                case 21: //智力竞猜
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        // Key 2 answers with flag "2" and key 0 or 1 with flag "1". Once busy,
                        // later ticks reach the second call, but sendRequest submits only when
                        // nothing is in flight, so the answer sent first stands.
                        if (!game.isKeyDown(2) && !busy)
                        {
                            break;
                        }
                        handleQuiz(new StringBuffer().append("1300").append("_").append("1303").
                                append("_").append(player.scoreText).append("_").append("3").
                                append("_").append(questionId).append("_").append("2").
                                append("_").append(player.pinCode).toString());
                        break;
                    }
                    handleQuiz(new StringBuffer().append("1300").append("_").append("1303").
                            append("_").append(player.scoreText).append("_").append("3").
                            append("_").append(questionId).append("_").append("1").
                            append("_").append(player.pinCode).toString());
                    break;
                case 23: //市场风云画面 出售店铺
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        else if (game.isKeyDown(15))
                        {
                            if (selectedIndex < storeRows.length - 1)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex - scrollOffset >= 5)
                            {
                                scrollOffset = selectedIndex - 5 + 1;
                            }
                        }
                        else if (game.isKeyDown(16))
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        break;
                    }
                    if (!busy)
                    {
                        busy = true;
                    }
                    if (!requesting)
                    {
                        requestUrl = new StringBuffer().append("1300").
                                append("_").append("1301").
                                append("_").append(player.scoreText).append("_").
                                append(itemIds[selectedIndex]).
                                append("_").append(player.pinCode).
                                toString();
                    }
                    sendRequest(requestUrl);
                    if (response != null)
                    {
                        // The sold row is removed from the table selected by eventArgs[12].
                        // eventArgs 9, 10 and 0 and the store's id are passed to
                        // GameUtil.removeMatchingRow, and streak drops by one.
                        if (eventArgs[12].equals("2"))
                        {
                            player.companyTable = GameUtil.removeMatchingRow(player.companyTable,
                                    eventArgs[9], eventArgs[10],
                                    eventArgs[0], itemIds[selectedIndex]);
                            player.streak--;
                        }
                        else
                        {
                            player.houseTable = GameUtil.removeMatchingRow(player.houseTable,
                                    eventArgs[9], eventArgs[10],
                                    eventArgs[0], itemIds[selectedIndex]);
                            player.streak--;
                        }
                        messageLines = new String[]
                        {
                            "恭喜!", "您成功出售该店!"
                        };
                        // The sold store's cash flow, column 1 of storeRows, is subtracted from
                        // player.remaining, and cash and coins are staged for closeEvent.
                        player.remaining -= GameUtil.parseLongOrNeg(storeRows[selectedIndex][1]);
                        player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                        player.stock = GameUtil.parseLongOrNeg(response[2]);
                        state = 24;
                    }
                    break;
                case 27: //排行画面
                    // Key 1 or 2 returns to the job office menu.
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    state = 9;
                    break;
                case 28: //职业选择画面
                    // animTimer adds game.frameDelay per tick. At 120 the frame advances, and
                    // frames run 0 to 3 and then wrap to 0.
                    animTimer = (short) (int) (animTimer + game.frameDelay);
                    if (animTimer >= 120)
                    {
                        frameIndex++;
                        animTimer = 0;
                    }
                    if (frameIndex > 3)
                    {
                        frameIndex = 0;
                    }

                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        // Key 18 moves left and wraps from the first job to the last: 0 becomes 5,
                        // then the decrement gives 4. Each move resets the frame and description
                        // scroll and sets needsInit, so paint rewraps the text.
                        if (game.isKeyDown(18))
                        {
                            frameIndex = 1;
                            needsInit = true;
                            textScroll = 0;
                            if (selectedIndex == 0)
                            {
                                selectedIndex = 5;
                            }
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        else if (game.isKeyDown(17))
                        {
                            // Key 17 moves right and wraps from 4 back to 0 by passing through -1
                            // before the increment.
                            frameIndex = 1;
                            needsInit = true;
                            textScroll = 0;
                            if (selectedIndex == 4)
                            {
                                selectedIndex = -1;
                            }
                            if (selectedIndex < 4)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex - scrollOffset >= 5)
                            {
                                scrollOffset = selectedIndex - 5 + 1;
                            }
                        }
                        else if (game.isKeyDown(2))
                        {
                            // Key 2 resets list and scroll positions and returns to the job office
                            // menu.
                            scrollOffset = 0;
                            selectedIndex = 0;
                            textScroll = 0;
                            state = 9;
                        }
                    }
                    else if (player.vipFlag != 0)
                    {
                        // vipFlag holds the current job as selectedIndex + 1, as set by applyJob.
                        // A different job asks for confirmation in state 20, the same job shows
                        // notice 42, and a player without a job is hired directly.
                        if (player.vipFlag != selectedIndex + 1)
                        {
                            messageLines = new String[]
                            {
                                "您的等级和属性将会", "回到该职业初级水平.", "是否确定?"
                            };
                            state = 20;
                        }
                        else
                        {
                            messageLines = new String[]
                            {
                                "您已经是该职业了!"
                            };
                            state = 42;
                        }
                    }
                    else
                    {
                        applyJob();
                    }
                    // Runs on every tick of this state, so keys 15 and 16 page the description
                    // whatever branch ran above.
                    scrollList();
                    break;
                case 29: //现金不足,是否进入银行
                    // returnState, set by the state that offered the bank, serves both as the back
                    // target and as the return point after the bank.
                    handleBankOffer(returnState);
                    break;
                case 30: //事件开始
                    // Runs once per event because started is cleared here and set again only by
                    // closeEvent. It picks the first state from GameUtil flags and
                    // GameUtil.tileType, then loads dialog frames for that state.
                    if (started)
                    {
                        // Setup runs once per event; the image array is loaded on the first event
                        // only and kept for later ones.
                        System.out.println("event start!");
                        started = false;
                        done = false;
                        needsInit = true;
                        //加载图片资源
                        if (icons == null)
                        {
                            // Entry n of icons is the image for imageNames[n], so every fixed
                            // icons index in paint depends on the order of that array.
                            icons = GameUtil.loadImages(imageNames);
                        }
                        // needsRefresh opens the friend screen and exitRequested opens the asset
                        // ranking, both checked before tileType.
                        if (GameUtil.needsRefresh)
                        {
                            state = 36;
                        }
                        else if (GameUtil.exitRequested)
                        {
                            state = 44;
                        }
                        else
                        {
                            state = GameUtil.tileType;
                            // Tile types 0, 1, 2, 4 and 5 need event data in GameUtil.lastError,
                            // and without it a tip is shown. Type 3 closes at once, and any other
                            // type is used as the state directly.
                            if (state != 0 && state != 1 && state != 2 && state != 4 && state != 5)
                            {
                                if (state == 3)
                                {
                                    closeEvent();
                                }
                            }
                            else if (GameUtil.lastError != null && GameUtil.lastError.length() > 0)
                            {
                                // lastError is consumed here, so the same data cannot start a
                                // second event.
                                eventArgs = GameUtil.splitString(GameUtil.lastError, ":");
                                GameUtil.lastError = null;
                            }
                            else
                            {
                                needsInit = true;
                                state = 43;
                            }
                        }
                        // Frame set per first state: "2" for 0 and 5, "3" for 1, "4" for 11, and
                        // "5" for 4 and 6. State 2 loads its own set in paint; other states load
                        // none here.
                        if (state != 0 && state != 5)
                        {
                            if (state == 1)
                            {
                                loadInfoIcons("3");
                            }
                            else if (state == 11)
                            {
                                loadInfoIcons("4");
                            }
                            else if (state == 4 || state == 6)
                            {
                                loadInfoIcons("5");
                            }
                        }
                        else
                        {
                            loadInfoIcons("2");
                        }
                    }
                    break;
                case 31: //分期付款确认
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        break;
                    }
                    // eventArgs[5] is the first installment. Too little credit offers the bank,
                    // with the payment choice 34 as the way back.
                    if (player.credit < GameUtil.parseLongOrNeg(eventArgs[5]))
                    {
                        messageLines = new String[]
                        {
                            "对不起!", "您的现金不能够支付首期,", "是否进入银行取钱?"
                        };
                        state = 29;
                        returnState = 34;
                        break;
                    }
                    if (!busy)
                    {
                        busy = true;
                    }
                    // For kind "2", buyProperty already stored requestUrl with the chosen payment
                    // flag, and it is sent unchanged. Kind "1" builds its own request with flag
                    // "1".
                    if (eventArgs[18].equals("2"))
                    {
                        sendRequest(requestUrl);
                        if (response != null)
                        {
                            // response[5] "0" shows a plain message and any other value the task
                            // reward text. For an upgrade (eventArgs[9] not "0"), response[1] "1"
                            // selects the failure text.
                            if (response[5].equals("0"))
                            {
                                if (response[1].equals("1") && !eventArgs[9].equals("0"))
                                {
                                    messageLines = new String[]
                                    {
                                        "抱歉!", "您的财商指数太低", "企业升级失败!"
                                    };
                                }
                                else
                                {
                                    messageLines = new String[]
                                    {
                                        "恭喜您!", "购买成功"
                                    };
                                }
                            }
                            else
                            {
                                showTaskReward("恭喜您!", "购买成功");
                                GameUtil.busy = false;
                            }

                            // This path adds eventArgs[4] to player.spent here, and to
                            // player.reserve for kind "1". The one-time path in buyProperty adds
                            // only the cash flow to remaining.
                            player.remaining += GameUtil.parseLongOrNeg(eventArgs[6]);
                            player.spent += GameUtil.parseLongOrNeg(eventArgs[4]);
                            player.pendingCredit = GameUtil.parseLongOrNeg(response[2]);
                            player.stock = GameUtil.parseLongOrNeg(response[3]);
                            // A row is added for a new purchase (eventArgs[9] "0") or a successful
                            // upgrade (response[1] "0"). Fields 6 and 7 carry eventArgs[4] and
                            // eventArgs[7], where the one-time path stores "0".
                            if (eventArgs[9].equals("0") || (response[1].equals("0") && !eventArgs[9].equals("0")))
                            {
                                String[] item = new String[9];
                                item[0] = player.district;
                                item[1] = player.street;
                                item[2] = eventArgs[0]; //ID
                                item[3] = eventArgs[1]; //name
                                item[4] = eventArgs[6];
                                item[5] = response[4];
                                item[6] = eventArgs[4];
                                item[7] = eventArgs[7];
                                item[8] = eventArgs[2];
                                player.companyTable = GameUtil.appendRow(player.companyTable, item);
                                player.streak++;
                            }
                            // For an upgrade, the store picked in state 32 is then removed, so
                            // after a successful upgrade the new row replaces it and streak is
                            // unchanged overall.
                            if (!eventArgs[9].equals("0"))
                            {
                                player.companyTable = GameUtil.removeMatchingRow(player.companyTable,
                                        player.district, player.street, eventArgs[9],
                                        itemIds[selectedIndex]);
                                player.streak--;
                            }
                            state = 25;
                        }
                        break;
                    }
                    // Kind "1" sends request 1001 with payment flag "1" and records the purchase
                    // in houseTable.
                    if (eventArgs[18].equals("1"))
                    {
                        if (!requesting)
                        {
                            requestUrl = new StringBuffer().append("1000").append("_").append("1001").
                                    append("_").append(player.scoreText).append("_").append(eventArgs[0]).
                                    append("_").append("1").append("_").append(player.pinCode).
                                    toString();
                        }
                        sendRequest(requestUrl);
                        if (response != null)
                        {
                            if (response[4].equals("0"))
                            {
                                messageLines = new String[]
                                {
                                    "恭喜您!", "购买成功"
                                };
                            }
                            else
                            {
                                showTaskReward("恭喜您!", "购买成功");
                                GameUtil.busy = false;
                            }
                            player.remaining += GameUtil.parseLongOrNeg(eventArgs[6]);
                            player.reserve += GameUtil.parseLongOrNeg(eventArgs[4]);
                            player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                            player.stock = GameUtil.parseLongOrNeg(response[2]);

                            player.streak++;
                            String[] item = new String[9];
                            item[0] = player.district;
                            item[1] = player.street;
                            item[2] = eventArgs[0]; //ID
                            item[3] = eventArgs[1]; //name
                            item[4] = eventArgs[6];
                            item[5] = response[3];
                            item[6] = eventArgs[4];
                            item[7] = eventArgs[7];
                            item[8] = eventArgs[2];
                            player.houseTable = GameUtil.appendRow(player.houseTable, item);
                            state = 25;
                        }
                    }
                    break;
                case 32: //选择要升级的店
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            closeEvent();
                        }
                        else if (game.isKeyDown(15))
                        {
                            if (selectedIndex < storeRows.length - 1)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex - scrollOffset >= 5)
                            {
                                scrollOffset = selectedIndex - 5 + 1;
                            }
                        }
                        else if (game.isKeyDown(16))
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        break;
                    }
                    // The upgrade request adds the chosen store's id after the payment choice.
                    // buyProperty handles the cash check and the installment branch.
                    buyProperty(new StringBuffer().append("1000").
                            append("_").append("1002").append("_").append(player.scoreText).append("_").
                            append(eventArgs[0]).append("_").append(choice).append("_").
                            append(itemIds[selectedIndex]).append("_").append(player.pinCode).toString());
                    needsInit = true;
                    break;
                case 33: //任务奖励领取
                    // The reward is claimed only on key 0 or 1, or while a claim request is in
                    // flight.
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        break;
                    }
                    // When GameUtil.busy is already true, the claim request is skipped and the
                    // event just closes; a successful claim sets it true.
                    if (!GameUtil.busy)
                    {
                        if (!busy)
                        {
                            busy = true;
                        }
                        if (!requesting)
                        {
                            requestUrl = new StringBuffer().append("1300").
                                    append("_").append("1309").
                                    append("_").append(player.scoreText).append("_").
                                    append(taskId).
                                    append("_").append(player.pinCode).
                                    toString();
                        }
                        sendRequest(requestUrl);

                        if (response != null)
                        {
                            GameUtil.busy = true;
                            closeEvent();
                        }
                        break;
                    }
                    closeEvent();
                    break;
                case 34: //选择付款方式
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            choice = 0;
                            closeEvent();
                            break;
                        }
                        if (!game.isKeyDown(15) && !game.isKeyDown(16))
                        {
                            break;
                        }
                        // choice 0 is one-time payment and 1 is installments; paint swaps the
                        // markers to show which is selected.
                        choice = choice == 0 ? 1 : 0;
                        break;
                    }
                    needsInit = true;
                    // streak counts owned stores across both tables. At propertyLimit no purchase is
                    // attempted.
                    if (player.streak + 0 >= player.propertyLimit)
                    {
                        // streak 3 with propertyLimit 3 already reaches the limit, so the purchase
                        // is refused.
                        messageLines = new String[]
                        {
                            "对不起!", "您的房产企业数", "目已超过您所能", "管理的房产企业", "最大数目！"
                        };
                        state = 25;
                        break;
                    }
                    // eventArgs[9] "0" is a new purchase. Otherwise a company upgrade first lists
                    // the stores of that type for state 32.
                    if (eventArgs[9].equals("0"))
                    {
                        buyProperty(new StringBuffer().append("1000").
                                append("_").append("1002").append("_").
                                append(player.scoreText).append("_").append(eventArgs[0]).
                                append("_").append(choice).append("_").
                                append(player.pinCode).
                                toString());
                        break;
                    }
                    //升级企业时需要先选择用来升级的店
                    if (eventArgs[18].equals("2"))
                    {
                        loadStoreList(player.companyTable, eventArgs[9], (byte) 32);
                    }
                    break;
                case 36: //好友画面
                    //提取好友资料
                    if (!listLoaded)
                    {
                        // The list is requested once per visit. The reply after its first ':' is
                        // split into rows on '&' and fields on ':', and column 3 is mapped to job
                        // names.
                        if (!requesting)
                        {
                            requestUrl = new StringBuffer().append("1500").append("_").append("1505").
                                    append("_").append(player.scoreText).append("_").append(player.pinCode).toString();
                        }
                        sendRequest(requestUrl);
                        if (response != null)
                        {
                            listLoaded = true;
                            message = GameUtil.substringAfter(message, ":");
                            friendRows = GameUtil.splitTable(message, "&", ":");
                            if (friendRows != null)
                            {
                                friendRows = mapJobNames(friendRows, 3);
                                needsInit = true;
                            }
                        }
                        break;
                    }
                    //发送聊天内容
                    if (inputSubmitted)
                    {
                        // Chat is sent before any key is handled, using friend column 1 and
                        // inputText. The flag is cleared when the reply arrives, and no message is
                        // shown.
                        if (!requesting)
                        {
                            requestUrl = new StringBuffer().append("700").append("_").append("709").
                                    append("_").append(player.scoreText).append("_").append(friendRows[selectedIndex][1]).
                                    append("_").append(inputText).append("_").append(player.pinCode).toString();
                        }
                        sendRequest(requestUrl);
                        if (response != null)
                        {
                            inputSubmitted = false;
                        }
                        break;
                    }
                    if (!game.isKeyDown(0) && !game.isKeyDown(1))
                    {
                        // Key 2 first closes the side menu; only a second press leaves the friend
                        // screen and drops the list.
                        if (game.isKeyDown(2))
                        {
                            if (sideMenuOpen)
                            {
                                sideMenuOpen = false;
                                break;
                            }
                            listLoaded = false;
                            friendRows = null;
                            closeEvent();
                            break;
                        }
                        if (game.isKeyDown(15))
                        {
                            // With the menu open, keys 15 and 16 move choice within 0 to 3;
                            // otherwise they move through the list when one is loaded.
                            if (sideMenuOpen)
                            {
                                choice++;
                                if (choice == 4)
                                {
                                    choice = 3;
                                }
                                break;
                            }
                            if (friendRows != null)
                            {
                                // The bound is tableRows, which paint builds from friendRows with
                                // the same row count.
                                if (selectedIndex < tableRows.length - 1)
                                {
                                    selectedIndex++;
                                }
                                if (selectedIndex - scrollOffset >= 5)
                                {
                                    scrollOffset = selectedIndex - 5 + 1;
                                }
                            }
                            break;
                        }
                        if (game.isKeyDown(16))
                        {
                            if (sideMenuOpen)
                            {
                                choice--;
                                if (choice == -1)
                                {
                                    choice = 0;
                                }
                                break;
                            }
                            if (friendRows != null)
                            {
                                if (selectedIndex > 0)
                                {
                                    selectedIndex--;
                                }
                                if (selectedIndex < scrollOffset)
                                {
                                    scrollOffset = selectedIndex;
                                }
                            }
                        }
                        break;
                    }
                    // The first confirm opens the side menu; the next confirm closes it and runs
                    // the action at choice.
                    if (!sideMenuOpen)
                    {
                        //打开侧边按钮列表
                        sideMenuOpen = true;
                        break;
                    }
                    sideMenuOpen = false;
                    if (choice == 0)
                    {
                        if (friendRows != null)
                        {
                            // In state 36, promptText opens the Form at once with a 120-character
                            // limit; commandAction then sets inputSubmitted.
                            promptText("请输入您要说的话：", 120, "");
                        }
                        break;
                    }
                    if (choice == 1)
                    {
                        state = 38;
                        // With friends, the box asks for confirmation. Without any, it shows a
                        // notice and friendIcon null leaves the confirm label undrawn.
                        if (friendRows != null)
                        {
                            friendIcon = GameUtil.uiImages[8];
                            messageLines = new String[]
                            {
                                "您确定要将您的好友删除吗?"
                            };
                            break;
                        }
                        friendIcon = null;
                        messageLines = new String[]
                        {
                            "对不起!", "您没有好友可删除", ""
                        };
                        break;
                    }
                    if (choice == 2)
                    {
                        // Prepares the add-friend screen: the list position is reset for
                        // GameUtil.optionRows, and the input box is placed under the prompt.
                        state = 39;
                        busy = false;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        textBox.setPosition(34, 60);
                        textBox.setSize(107, 14);
                        textBox.masked = false;
                        textBox.setText("");
                        textBox.editable = false;
                        break;
                    }
                    if (choice == 3 && friendRows != null)
                    {
                        state = 40;
                    }
                    break;
                case 38: //删除好友确认
                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            state = 36;
                            requestSent = false;
                        }
                        break;
                    }
                    //已经删除或没有好友则确认点击不再处理
                    if (!requestSent && friendRows != null)
                    {
                        if (!busy)
                        {
                            busy = true;
                        }
                        if (!requesting)
                        {
                            // The selected friend's column 0 is sent as the id to delete.
                            requestUrl = new StringBuffer().append("1500").append("_").append("1502").
                                    append("_").append(player.scoreText).append("_").append(friendRows[selectedIndex][0]).
                                    append("_").append(player.pinCode).toString();
                        }
                        sendRequest(requestUrl);
                        if (response != null)
                        {
                            friendIcon = null;
                            messageLines = new String[]
                            {
                                "您已经将该玩家删除"
                            };
                            // requestSent makes further confirms do nothing. Key 2 clears it on the
                            // way back.
                            requestSent = true;
                        }
                    }
                    break;
                case 39: //添加好友画面
                    textBox.update();
                    //未手动输入时显示列表中选中玩家的名字
                    if (!nameSubmitted)
                    {
                        // Each tick the box is refilled, from the selected nearby player until a
                        // name is typed in the Form, and from inputText after that.
                        if (GameUtil.optionRows == null)
                        {
                            textBox.setText("");
                        }
                        else
                        {
                            textBox.setText(GameUtil.optionRows[selectedIndex][2]);
                        }
                    }
                    else
                    {
                        textBox.setText(inputText);
                    }
                    // Opens the Form on keys 3 to 12 with an 8-character limit and empty starting
                    // text.
                    promptText("请输入您要添加好友的名字：", 8, "");

                    if (!game.isKeyDown(0) && !game.isKeyDown(1) && !busy)
                    {
                        if (game.isKeyDown(2))
                        {
                            nameSubmitted = false;
                            selectedIndex = 0;
                            scrollOffset = 0;
                            state = 36;
                        }
                        else if (game.isKeyDown(15) && GameUtil.optionRows != null)
                        {
                            nameSubmitted = false;
                            if (selectedIndex < GameUtil.optionRows.length - 1)
                            {
                                selectedIndex++;
                            }
                            // This list shows three rows, so the window moves once the selection
                            // is 3 below scrollOffset: selectedIndex 3 with offset 0 gives offset
                            // 1.
                            if (selectedIndex - scrollOffset >= 3)
                            {
                                scrollOffset = selectedIndex - 3 + 1;
                            }
                        }
                        else if (game.isKeyDown(16) && GameUtil.optionRows != null)
                        {
                            nameSubmitted = false;
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            if (selectedIndex < scrollOffset)
                            {
                                scrollOffset = selectedIndex;
                            }
                        }
                        break;
                    }
                    // The same character check as for the ad text, plus ',' and '.'. A match shows
                    // the error and comes back here through errorShown and returnState 39.
                    if (textBox.text.indexOf(" ") >= 0 || textBox.text.indexOf("　") >= 0
                            || textBox.text.indexOf("_") >= 0
                            || textBox.text.indexOf("|") >= 0
                            || textBox.text.indexOf(":") >= 0
                            || textBox.text.indexOf("：") >= 0
                            || textBox.text.indexOf("&") >= 0
                            || textBox.text.indexOf("<") >= 0
                            || textBox.text.indexOf("</>") >= 0
                            || textBox.text.indexOf("/") >= 0
                            || textBox.text.indexOf("#") >= 0
                            || textBox.text.indexOf("@") >= 0
                            || textBox.text.indexOf(">") >= 0
                            || textBox.text.indexOf("-") >= 0
                            || textBox.text.indexOf(",") >= 0
                            || textBox.text.indexOf(".") >= 0)
                    {
                        //包含特殊字符,要求重新输入
                        message = "您的好友名字不能包含空格以及_|:&<>/#@等特殊字符!请重新输入";
                        errorShown = true;
                        needsInit = true;
                        state = -1;
                        returnState = 39;
                    }
                    else
                    {
                        if (textBox.text == null || textBox.text.length() <= 0)
                        {
                            break;
                        }
                        if (!busy)
                        {
                            busy = true;
                        }
                        // The request is built anew each tick from textBox.text. While one is in
                        // flight, sendRequest only polls and does not submit the new string.
                        sendRequest(new StringBuffer().append("1500").append("_").append("1501").
                                append("_").append(player.scoreText).append("_").append(
                                textBox.text).
                                append("_").append(player.pinCode).toString());
                        if (response != null)
                        {
                            friendIcon = null;
                            messageLines = new String[]
                            {
                                "您的请求已经发出,", "请等待对方回复"
                            };
                            // requestSent turns the delete box into a notice: confirm does nothing,
                            // and key 2 returns to the friend list.
                            requestSent = true;
                            state = 38;
                        }
                    }
                    break;
                case 40: //好友信息画面
                    // Key 1 or 2 returns to the friend list.
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    state = 36;
                    break;
                case 41:
                    // Notice after the job office refusal; key 1 or 2 returns to the job office
                    // menu.
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    state = 9;
                    break;
                case 42:
                    // Notice for choosing the current job; key 1 or 2 returns to job selection.
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    state = 28;
                    break;
                case 44: //资产排行榜
                    // Fetched once while GameUtil.exitRequested is set. An error reply clears that
                    // flag in sendRequest, so the fetch is not repeated.
                    if (!listLoaded && GameUtil.exitRequested)
                    {
                        if (!requesting)
                        {
                            requestUrl = new StringBuffer().append("1300").
                                    append("_").append("1302").append("_").append(player.scoreText).
                                    append("_").append("4").append("_").
                                    append(player.pinCode).toString();
                        }
                        sendRequest(requestUrl);

                        if (response != null)
                        {
                            message = GameUtil.substringAfter(message, ":");
                            listLoaded = true;
                            // Rows are sorted by column 2, highest first, and column 1 is mapped
                            // to job names (mode 1 of buildRanking).
                            friendRows = GameUtil.splitTable(message, "&", ":");
                            friendRows = buildRanking(friendRows, 2, 1);
                        }
                    }
                    if (!game.isKeyDown(2) && !game.isKeyDown(1))
                    {
                        break;
                    }
                    // Leaving clears the flag, so the next event does not open the ranking again.
                    GameUtil.exitRequested = false;
                    listLoaded = false;
                    friendRows = null;
                    closeEvent();
                    break;
                default:
                    break;
            }
            // Checked after every state: key 4 switches the game status to 7 and leaves this
            // object's state as it is.
            if (game.isKeyDown(4))
            {
                game.changeStatus(7);
            }
            return done;
        }
        catch (Exception e)
        {
            // Logic errors divert to the tip screen like paint errors, and the caller gets false
            // for this tick.
            System.out.println("event logic error:" + e + ",status=" + state);
            message = "event logic error:" + e + ",status=" + state + ",eventstr.length=" + (eventArgs == null ? 0 : eventArgs.length);
            state = 43;
            needsInit = true;
            return false;
        }
    }

    /**
     * 生成包含任务奖励提示的信息,并发放奖励道具
     */
    private void showTaskReward(String returnMessage, String operation)
    {
        // Reward money is GameUtil.selectedItem, and the item fields are GameUtil.textLines, with
        // index 1 as the shown text. An item needs more than 8 fields, and it is dropped when
        // pending has reached itemCapacity.
        if (GameUtil.selectedItem > 0 && GameUtil.textLines != null && GameUtil.textLines.length > 8)
        {
            if (!(player.pending < player.itemCapacity))
            {
                messageLines = new String[]
                {
                    returnMessage, operation, "**[温馨提示]**", "完成任务获金额:" + GameUtil.selectedItem, "获道具:" + GameUtil.textLines[1], "但由于您的道具已满", "该道具已丢弃"
                };
            }
            else
            {
                messageLines = new String[]
                {
                    returnMessage, operation, "**[温馨提示]**", "完成任务获金额:" + GameUtil.selectedItem, "获道具:" + GameUtil.textLines[1]
                };
                // The whole GameUtil.textLines array, the eleven fields from state 12, is added as
                // the item row.
                player.itemTable = player.addToRow(player.itemTable, GameUtil.textLines, 1, 3, 0);
            }
        }
        else
        {
            if (GameUtil.selectedItem > 0)
            {
                messageLines = new String[]
                {
                    returnMessage, operation, "**[温馨提示]**", "完成任务获金额:" + GameUtil.selectedItem
                };
            }
            else
            {
                if (GameUtil.textLines != null && GameUtil.textLines.length > 8)
                {
                    if (!(player.pending < player.itemCapacity))
                    {
                        messageLines = new String[]
                        {
                            returnMessage, operation, "**[温馨提示]**", "完成任务获道具:", GameUtil.textLines[1], "但由于您的道具已满", "该道具已丢弃"
                        };
                    }
                    else
                    {
                        messageLines = new String[]
                        {
                            returnMessage, operation, "**[温馨提示]**", "完成任务获道具:", GameUtil.textLines[1]
                        };
                        player.itemTable = player.addToRow(player.itemTable, GameUtil.textLines, 1, 3, 0);
                    }
                }
            }
        }
        // Clearing both values means a reward is shown and given only once. Callers that add
        // GameUtil.selectedItem to credit must do so before calling.
        GameUtil.selectedItem = 0;
        GameUtil.textLines = null;
    }

    /**
     * 将表中指定列的职业编号替换为职业名称
     */
    private String[][] mapJobNames(String[][] table, int index)
    {
        // Works in place: column index of every row is replaced by jobNames[number], and the same
        // array is returned.
        if (table == null)
        {
            return null;
        }
        for (int i = 0; i < table.length; i++)
        {
            // A job number outside 0 to 5 throws, and the exception reaches the catch in update.
            table[i][index] = jobNames[GameUtil.parseIntOrNeg(table[i][index])];
        }
        System.gc();
        return table;
    }

    /**
     * 请求排行数据并进入排行画面
     */
    private void showInfoPage(String info, String title, String[] labels)
    {
        // Runs again each tick while busy. On the reply it stores the title and labels for state
        // 27, parses rows ('&' between rows, ':' between fields) and ranks them by column 1 in
        // mode 0.
        if (!busy)
        {
            busy = true;
        }
        sendRequest(info);
        if (response != null)
        {
            inputText = title;
            messageLines = labels;
            message = GameUtil.substringAfter(message, ":");
            friendRows = GameUtil.splitTable(message, "&", ":");
            friendRows = buildRanking(friendRows, 1, 0);
            state = 27;
        }
    }

    /**
     * 提交竞猜答案并显示结果
     * @param info 发送请求
     */
    private void handleQuiz(String info)
    {
        if (!busy)
        {
            busy = true;
        }
        sendRequest(info);
        if (response != null)
        {
            // response[1] "1" is a correct answer, and only then is skillGain added to
            // skillPoints. response[2] "0" shows a plain message; otherwise credit gains
            // GameUtil.selectedItem before showTaskReward clears it.
            if (response[1].equals("1"))
            {
                if (response[2].equals("0"))
                {
                    messageLines = new String[]
                    {
                        "恭喜您回答正确", "增加技能点" + skillGain
                    };
                }
                else
                {
                    player.credit += GameUtil.selectedItem;
                    showTaskReward("恭喜您回答正确", ("增加技能点" + skillGain));
                    GameUtil.busy = false;
                }
                player.skillPoints += GameUtil.parseIntOrNeg(skillGain);
            }
            else
            {
                if (response[2].equals("0"))
                {
                    //提示回答错误
                    messageLines = new String[]
                    {
                        "抱歉!", "您回答错误"
                    };
                }
                else
                {
                    player.credit += GameUtil.selectedItem;
                    showTaskReward("抱歉!", "您回答错误.");
                    GameUtil.busy = false;
                }
            }
            state = 35;
        }
    }

    /**
     * 按指定列从大到小排序,并生成排行表
     * @param mode 0为生成名次,职业,数值三列;1为替换职业名称后的原表
     */
    private String[][] buildRanking(String[][] table, int valueIndex, int mode)
    {
        if (table == null)
        {
            return table;
        }
        String[] temp = null;
        String[][] result = new String[table.length][3];
        // Bubble sort, highest parsed value at valueIndex first. It swaps only on a strictly
        // smaller value, so equal values keep their order; values 5, 9, 7 become 9, 7, 5.
        for (int i = 0; i < table.length - 1; i++)
        {
            for (int j = 0; j < table.length - i - 1; j++)
            {
                if (GameUtil.parseLongOrNeg(table[j][valueIndex]) < GameUtil.parseLongOrNeg(table[j + 1][valueIndex]))
                {
                    temp = table[j];
                    table[j] = table[j + 1];
                    table[j + 1] = temp;
                }
            }
        }

        // Mode 0 builds the rank, the job name from column 0 and the value from column 1. The
        // sorted rows 9, 7, 5 get ranks "1", "2" and "3".
        if (mode == 0)
        {
            for (int i = 0; i < table.length; i++)
            {
                result[i][0] = GameUtil.intToString(i + 1);
                result[i][1] = jobNames[GameUtil.parseIntOrNeg(table[i][0])];
                result[i][2] = table[i][1];
            }
        }
        else if (mode == 1)
        {
            // Mode 1 returns the sorted input with column 1 mapped to job names. Any other mode
            // returns the three-column array, whose entries are all null.
            result = mapJobNames(table, 1);
        }
        System.gc();
        return result;
    }

    /**
     * 现金不足提示:确认则进入银行,返回则回到backState所指的画面(付款选择或慈善)
     */
    private void handleBankOffer(byte backState)
    {
        // Called every tick of state 29: key 2 returns to backState, key 0 or 1 opens the bank,
        // and on other ticks nothing happens.
        if (!game.isKeyDown(0) && !game.isKeyDown(1))
        {
            if (game.isKeyDown(2))
            {
                state = backState;
            }
            return;
        }
        // Confirm enters the bank status. needsInit and backState bring the player back to the offer
        // state afterwards.
        game.changeStatus(5);
        GameUtil.retryCount = 2;
        needsInit = true;
        state = backState;
    }

    /**
     * 结束事件,重置内部状态变量,为下次进入作好准备
     */
    private void closeEvent()
    {
        // Resets the state machine for the next event: done tells update's caller the event is
        // over, and started lets state 30 begin a new one.
        done = true;
        started = true;
        state = 30;
        choice = 0;
        // States that read inputText set it again first, as state 11 and commandAction do.
        inputText = null;
        inputSubmitted = false;
        response = null;
        messageLines = null;
        eventArgs = null;
        // The dialogIcons array itself is kept, and loadInfoIcons refills it for the next event
        // that needs frames.
        GameUtil.releaseImages(dialogIcons);
        // Every list screen shares these two positions, so the next event's lists start at the
        // top.
        selectedIndex = 0;
        scrollOffset = 0;
        // pendingCredit and stock use -1 to mean nothing is staged. A staged value replaces credit
        // or coins now; pendingCredit 1200 sets credit to 1200 and returns pendingCredit to -1.
        if (player.pendingCredit >= 0)
        {
            player.credit = player.pendingCredit;
            player.pendingCredit = -1;
        }
        if (player.stock >= 0)
        {
            player.coins = player.stock;
            player.stock = -1;
        }
        System.out.println("event over!");
        System.gc();
    }

    /**
     * 从玩家的店铺表中筛选指定类型的店,有则进入下一状态,没有则给出提示
     */
    private void loadStoreList(String[][] fullList, String idStr, byte nextState)
    {
        // Two passes: the first counts rows whose column 2 equals idStr to size storeRows and
        // itemIds, and the second copies those rows in table order.
        boolean found = false;
        int count = 0;
        if (fullList != null)
        {
            for (int i = 0; i < fullList.length; i++)
            {
                if (fullList[i][2].equals(idStr))
                {
                    count++;
                    found = true;
                }
            }
        }
        if (found)
        {
            storeRows = new String[count][3];
            itemIds = new String[count];
            for (int i = 0, j = 0; i < fullList.length; i++)
            {
                if (fullList[i][2].equals(idStr))
                {
                    // Columns used: 5 row id, 8 price, 4 cash flow and 6 loan, as laid out by the
                    // rows buyProperty builds.
                    itemIds[j] = fullList[i][5];
                    storeRows[j][0] = fullList[i][8];
                    storeRows[j][1] = fullList[i][4];
                    storeRows[j][2] = fullList[i][6];
                    j++;
                }
            }
            state = nextState;
        }
        else
        {
            // With no match, notice 22 is shown, with text chosen by the calling state: 1 for a
            // sale or 34 for an upgrade.
            needsInit = true;
            if (state == 1)
            {
                messageLines = new String[]
                {
                    "抱歉！", "您没有该店,", "无法出售!"
                };
            }
            else if (state == 34)
            {
                messageLines = new String[]
                {
                    "抱歉！", "您没有用来升级的店,", "无法购买!"
                };
            }
            state = 22;
        }
    }

    /**
     * 发送请求并检查回应,成功时<code>response</code>为拆分后的数据
     */
    private void sendRequest(String info)
    {
        // response is cleared on every call, so callers see it non-null only on the tick a reply
        // is parsed.
        response = null;
        // Submits only when nothing is in flight, and stamps the time for the 20 second limit.
        if (!requesting)
        {
            requesting = true;
            connection.submit(info);
            lastRequestTime = System.currentTimeMillis();
        }
        if (requesting)
        {
            if (!connection.responseReady)
            {
                // After 20000 ms without a reply the request is dropped: both flags are cleared
                // and the state -1 box shows a network message.
                if (System.currentTimeMillis() - lastRequestTime >= 20000)
                {
                    message = "[抱歉],网络繁忙连接失败!";
                    requesting = false;
                    busy = false;
                    state = -1;
                    needsInit = true;
                }
                return;
            }
            requesting = false;
            busy = false;
            message = connection.getResponse();
        }

        // A status of 0 before the first ':' is success. The whole reply is split on ':', so
        // response[0] is the status and callers read data from index 1.
        if (GameUtil.parseIntBefore(message, ":") == 0)
        {
            response = GameUtil.splitString(message, ":");
            return;
        }
        // Any error reply clears GameUtil.exitRequested.
        if (GameUtil.exitRequested)
        {
            GameUtil.exitRequested = false;
        }
        //服务器返回的错误
        message = GameUtil.substringAfter(message, ":");
        // After the status is removed, the next field is checked as an error code; a reply
        // "3:158:x" becomes "158:x" and shows the no-task text. 9999 also sets forcedLogout, -100
        // shows the network text, and any other code shows the text after it.
        if (GameUtil.parseIntBefore(message, ":") == 158)
        {
            message = "您当前没有新的任务";
        }
        else if (GameUtil.parseIntBefore(message, ":") == 9999)
        {
            message = "您的帐号已在另一台机器登陆，本机游戏无法继续，请退出游戏!";
            forcedLogout = true;
        }
        else if (GameUtil.parseIntBefore(message, ":") == -100)
        {
            message = "抱歉,网络繁忙连接失败!";
        }
        else
        {
            message = GameUtil.substringAfter(message, ":");
        }
        state = -1;
        needsInit = true;
    }

    /**
     * 就职为当前选中的职业
     */
    private void applyJob()
    {
        // Polled while busy like the other requests. The job number sent is selectedIndex + 1.
        if (!busy)
        {
            busy = true;
        }
        if (!requesting)
        {
            requestUrl = new StringBuffer().append("1300").
                    append("_").append("1302").append("_").append(player.scoreText).append("_").
                    append("1").append("_").append(selectedIndex + 1).append("_").
                    append(player.pinCode).toString();
        }
        sendRequest(requestUrl);
        if (response != null)
        {
            // response[7] "0" shows only the hiring text. Any other value adds
            // GameUtil.selectedItem to credit before showTaskReward clears it.
            if (response[7].equals("0"))
            {
                messageLines = new String[]
                {
                    "恭喜您成功就职为" + vocationRows[selectedIndex][0]
                };
            }
            else
            {
                player.credit += GameUtil.selectedItem;
                showTaskReward("恭喜您成功就职为", vocationRows[selectedIndex][0]);
                GameUtil.busy = false;
            }
            // A reply resets the player to the new job. vipFlag and remark come from the selection
            // and bonus goes back to 1; budget, spent, remaining, maxCapacity and timeLimit come
            // from reply fields 1, 3, 4, 5 and 6.
            GameUtil.hasError = true;
            player.vipFlag = (byte) (selectedIndex + 1);
            player.remark = vocationRows[selectedIndex][0];
            player.bonus = 1;
            player.budget = GameUtil.parseLongOrNeg(response[1]);
            player.spent = GameUtil.parseLongOrNeg(response[3]);
            player.remaining = GameUtil.parseLongOrNeg(response[4]);
            player.maxCapacity = GameUtil.parseIntOrNeg(response[5]);
            player.timeLimit = GameUtil.parseIntOrNeg(response[6]);
            state = 19;
        }
    }

    /**
     * 购买房产企业,一次性付款或分期付款
     */
    private void buyProperty(String request)
    {
        // One-time payment needs credit of at least the price in eventArgs[2]; otherwise the bank
        // offer is shown, returning to the payment choice.
        if (choice == 0 && player.credit < GameUtil.parseLongOrNeg(eventArgs[2]))
        {
            state = 29;
            returnState = 34;
            messageLines = new String[]
            {
                "对不起!", "您的现金不足,", "是否进入银行取钱?"
            };
            return;
        }
        if (choice == 0)
        {
            if (!busy)
            {
                busy = true;
            }
            // Kind "2" sends the request built by the caller. Its reply has the result flag in
            // field 1, cash and coins in 2 and 3, the id stored in row column 5 in field 4, and
            // the task flag in field 5.
            if (eventArgs[18].equals("2"))
            {
                sendRequest(request);
                if (response != null)
                {
                    if (response[5].equals("0"))
                    {
                        if (response[1].equals("1") && !eventArgs[9].equals("0"))
                        {
                            messageLines = new String[]
                            {
                                "抱歉!", "您的财商指数太低", "企业升级失败!"
                            };
                        }
                        else
                        {
                            messageLines = new String[]
                            {
                                "恭喜您购买了" + eventArgs[1], "购买价格:" + eventArgs[2]
                            };
                        }
                    }
                    else
                    {
                        showTaskReward("恭喜您购买了" + eventArgs[1], "购买价格:" + eventArgs[2]);
                        GameUtil.busy = false;
                    }
                    player.pendingCredit = GameUtil.parseLongOrNeg(response[2]);
                    player.stock = GameUtil.parseLongOrNeg(response[3]);
                    player.remaining += GameUtil.parseLongOrNeg(eventArgs[6]);

                    if (eventArgs[9].equals("0") || (response[1].equals("0") && !eventArgs[9].equals("0")))
                    {
                        String[] item = new String[9];
                        item[0] = player.district;
                        item[1] = player.street;
                        item[2] = eventArgs[0]; //ID
                        item[3] = eventArgs[1]; //name
                        item[4] = eventArgs[6];
                        item[5] = response[4];
                        item[6] = "0";
                        item[7] = "0";
                        item[8] = eventArgs[2];
                        player.companyTable = GameUtil.appendRow(player.companyTable, item);
                        player.streak++;
                    }
                    if (!eventArgs[9].equals("0"))
                    {
                        player.companyTable = GameUtil.removeMatchingRow(player.companyTable,
                                player.district, player.street,
                                eventArgs[9],
                                itemIds[selectedIndex]);
                        player.streak--;
                    }

                    state = 25;
                }
            }
            else if (eventArgs[18].equals("1"))
            {
                // Kind "1" sends its own request 1001 with payment flag "0" in place of the given
                // one. Its reply has cash and coins in fields 1 and 2, the row id in 3 and the
                // task flag in 4.
                sendRequest(new StringBuffer().append("1000").append("_").append("1001").
                        append("_").append(player.scoreText).append("_").append(eventArgs[0]).
                        append("_").append("0").append("_").append(player.pinCode).
                        toString());
                if (response != null)
                {
                    if (response[4].equals("0"))
                    {
                        messageLines = new String[]
                        {
                            "恭喜您购买了" + eventArgs[1], "购买价格:" + eventArgs[2]
                        };
                    }
                    else
                    {
                        showTaskReward("恭喜您购买了" + eventArgs[1], "购买价格:" + eventArgs[2]);
                        GameUtil.busy = false;
                    }
                    player.remaining += GameUtil.parseLongOrNeg(eventArgs[6]);
                    player.pendingCredit = GameUtil.parseLongOrNeg(response[1]);
                    player.stock = GameUtil.parseLongOrNeg(response[2]);

                    player.streak++;
                    String[] item = new String[9];
                    item[0] = player.district;
                    item[1] = player.street;
                    item[2] = eventArgs[0]; //ID
                    item[3] = eventArgs[1]; //name
                    item[4] = eventArgs[6];
                    item[5] = response[3];
                    item[6] = "0";
                    item[7] = "0";
                    item[8] = eventArgs[2];
                    player.houseTable = GameUtil.appendRow(player.houseTable, item);
                    state = 25;
                }
            }
        }
        else
        {
            //如果选择了分期付款选项
            messageLines = new String[]
            {
                "您选择了分期付款", "共需付100期", "首期付款金额为:" + eventArgs[5],
                "每期付款为:" + GameUtil.parseIntOrNeg(eventArgs[4]) / 100,
                "每期欠款的利息为:" + (GameUtil.parseIntOrNeg(eventArgs[4]) /
                (GameUtil.parseIntOrNeg(eventArgs[10]) * 100)), "利息将于月结算中扣除", "是否购买?"
            };
            // The request is kept for state 31, which sends it unchanged for kind "2". The shown
            // terms are eventArgs[4] / 100 per period and eventArgs[4] / (eventArgs[10] * 100)
            // interest, so 100000 and 5 give 1000 and 200.
            requestUrl = request;
            state = 31;
        }
    }

    /**
     * 读取课程记录,按第五列分为健康中心课程和管理培训课程
     */
    private void loadCourseLists()
    {
        // Reads record table 2 and splits it by column 4 in two passes. Records with "0" fill the
        // health lists and all others the management lists, each in record order; column values
        // "0", "1", "0", "0", "1" give three health rows and two management rows.
        recordRows = GameUtil.readRecordTable((byte) 2, 4);
        int healthCount = 0;
        int managementIndex = 0;
        for (int i = 0; i < recordRows.length; i++)
        {
            if (recordRows[i][4].equals("0"))
            {
                healthCount++;
            }
        }

        healthCourses = new String[healthCount][3];
        courseIds = new String[healthCount];
        //剩下的是管理培训课程
        managementCourses = new String[recordRows.length - healthCount][3];
        managementIds = new String[recordRows.length - healthCount];
        int healthIndex = 0;
        for (int i = 0; i < recordRows.length; i++)
        {
            if (recordRows[i][4].equals("0"))
            {
                courseIds[healthIndex] = recordRows[i][0];
                healthCourses[healthIndex][0] = recordRows[i][1];
                healthCourses[healthIndex][1] = recordRows[i][2];
                healthCourses[healthIndex][2] = recordRows[i][3];
                healthIndex++;
            }
            else
            {
                managementIds[managementIndex] = recordRows[i][0];
                managementCourses[managementIndex][0] = recordRows[i][1];
                managementCourses[managementIndex][1] = recordRows[i][2];
                managementCourses[managementIndex][2] = recordRows[i][3];
                managementIndex++;
            }
        }
    }

    /**
     * 处理文字滚动
     */
    private void scrollList()
    {
        // Pages only when there are more lines than visibleLines. With 7 lines and 3 visible, key
        // 15 moves 0, 3, 6 and then stays at 6, because 9 is past the end.
        if (game.isKeyDown(15) && messageLines != null
                && visibleLines < messageLines.length)
        {
            textScroll += visibleLines;
            if (textScroll >= messageLines.length)
            {
                textScroll -= visibleLines;
            }
        }
        else if (game.isKeyDown(16) && messageLines != null
                && visibleLines < messageLines.length)
        {
            // Key 16 pages back. Stepping above the top lands on exactly -visibleLines, which
            // resets to 0, so the sequence is 6, 3, 0, then -3 becomes 0.
            textScroll -= visibleLines;
            if (textScroll == -visibleLines)
            {
                textScroll = 0;
            }
        }
    }

    /**
     * 在好友画面直接打开输入框,其它画面在按下数字键时打开
     */
    private void promptText(String info, int maxLength, String initial)
    {
        // In state 36 the Form opens on the call itself. In other states it opens only while one
        // of keys 3 to 12 is down, since states 13 and 39 call this every tick.
        if (state == 36)
        {
            openTextForm(info, maxLength, initial);
            return;
        }
        for (byte i = 3; i <= 12; i++)
        {
            if (game.isKeyDown(i))
            {
                openTextForm(info, maxLength, initial);
            }
        }
    }

    /**
     * Fills dialogIcons. Sets "2" and "3" reuse uiImages 14, 12, 13 and 22, 20, 21; any other
     * prefix loads three PNGs named "/xinxikuang" + prefix + "_01" to "_03", for example
     * "/xinxikuang5_02.png" for the middle of set "5".
     */
    private void loadInfoIcons(String filePrefix)
    {
        if (dialogIcons == null)
        {
            dialogIcons = new Image[3];
        }
        if (filePrefix.equals("2"))
        {
            dialogIcons[0] = GameUtil.uiImages[14];
            dialogIcons[1] = GameUtil.uiImages[12];
            dialogIcons[2] = GameUtil.uiImages[13];
        }
        else if (filePrefix.equals("3"))
        {
            dialogIcons[0] = GameUtil.uiImages[22];
            dialogIcons[1] = GameUtil.uiImages[20];
            dialogIcons[2] = GameUtil.uiImages[21];
        }
        else
        {
            for (int i = 0; i < 3; i++)
            {
                dialogIcons[i] = GameUtil.loadImage("/xinxikuang" + filePrefix + "_0" + (i + 1) + ".png");
            }
        }
    }

    /**
     * Shows a Form with one TextField over the game canvas. commandAction on this object returns
     * to the canvas and tells the two commands apart by label, so the labels here and there must
     * stay the same.
     */
    private void openTextForm(String prompt, int maxLength, String initial)
    {
        form = new Form("");
        // Every call builds a new Form.
        textField = new TextField(prompt, initial, maxLength, TextField.ANY);
        form.append(textField);

        Command command = new Command("确定", Command.OK, 1);
        form.addCommand(command);
        command = new Command("返回", Command.BACK, 1);
        form.addCommand(command);
        form.setCommandListener(this);
        // From here key input reaches the Form, and update keeps running with the state unchanged
        // until a command returns to the canvas.
        GameManager.showDisplayable(form);
    }

    /**
     * 文字输入窗口的命令处理,确认时保存输入的文字并返回游戏画布
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands are matched by label text, not by type or priority.
        String label = command.getLabel();
        if (label.equals("确定"))
        {
            GameManager.showCanvas();

            // The current state decides what the text is for: in 36 it is sent as chat, in 39 it
            // becomes the friend name, and state 13 reads inputText on its next tick.
            if (state == 36)
            {
                inputSubmitted = true;
            }
            else if (state == 39)
            {
                nameSubmitted = true;
            }

            // '&', '_' and ':' become spaces so the text cannot carry the row, request or field
            // separators.
            textField.setString(textField.getString().replace('&', ' ').replace('_', ' ').replace(':', ' '));
            inputText = textField.getString();
        }
        else if (label.equals("返回"))
        {
            // Back returns to the canvas and leaves inputText as it was.
            GameManager.showCanvas();
        }
    }
}
