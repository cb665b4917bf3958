/*
 * Static helpers and shared state for a MIDP game. Images and MIDI sounds come either from packed
 * archives listed in an index that loadPackedResources reads, or from plain resources. Menus,
 * paged lists, wrapped text and a progress bar are drawn with fixed slots of uiImages. Strings and
 * arrays are split, joined and parsed, and there are helpers for HTTP POST exchanges and
 * record-store reads. loadPackedResources must run, with manager set, before loadImage or
 * loadMidi, and loadUiImages must run before any drawing that indexes uiImages. Menus share
 * menuCursor, wrapped text shares wrappedLines and scrollOffset, network calls share one
 * connection, and record reads share one open record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so each field below exists once for the whole program and is shared by
 * every caller.
 */
public final class GameUtil {
  private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL); //全局字体
  private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_MEDIUM); //全局字体

  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    String[] extraNames = { "009", "009a", "016aa", "016ba", "016ca",
        "016da", "fa12" };
  }

  public static boolean initialized = false;
  public static boolean loading = false;
  /**
   * Record store names indexed by the type byte that readRecordTable and readRecordFieldsBy take;
   * recordTable keeps one cached slot per name.
   */
  public static final String[] resourceKeys = { "RES_ST", "RES_FM", "RES_JK",
      "RES_MC", "RES_FN" }; //save位置
  /**
   * Per-type cache of the id list read from record 3, filled lazily by readRecordFieldsBy; once a
   * slot is set, that type's record 3 is not read again here.
   */
  public static String[][] recordTable;
  /**
   * drawWrappedText wraps its text only while this is null, so it must be set to null before new
   * text can be shown; scrollMenu moves scrollOffset within it.
   */
  public static String[] wrappedLines; //显示正文
  /**
   * Number of wrapped lines shown at once, used both for centring the block and for capping
   * scrollOffset.
   */
  public static int visibleLineCount = 8;
  /**
   * Index of the first wrapped line drawn; drawWrappedText resets it to 0 whenever it wraps new
   * text.
   */
  public static int scrollOffset = 0;
  /**
   * Work array shared by wrapChars and resizeStrings; resizeStrings stores its result here rather
   * than returning it.
   */
  public static String[] wrapBuffer;
  public static GameSyncThread syncThread;
  public static GameManager manager;
  public static GameState gameState;
  public static int screenWidth; //屏幕宽度
  public static int screenHeight; //屏幕高度
  public static String[] noticeTexts;
  public static short[] noticeWidths;
  public static short noticeIndex = 0;
  public static Image[] objectImages;
  public static short[] objectWidths;
  public static short[] objectHeights;
  public static short[][] billboards;
  public static short[][] mapObjects;
  public static short[][] tileTable;
  public static Image background;
  public static byte backgroundWidth;
  public static byte backgroundHeight;
  public static boolean saveDirty = false;
  public static boolean autoSave = true;
  public static int selectedItem = 0;
  public static String lastMessage = "";
  public static String[] textLines;
  public static boolean busy = false;
  public static boolean hasError = false;
  public static int selectedIndex = -1;
  public static int hoverIndex = -1;
  public static boolean exitRequested = false;
  public static boolean drawOverlay = false;
  public static boolean needsRefresh = false;
  public static String[][] optionRows;
  public static String[] modeNames = { "a", "e", "sc", "cr", "s", "p" };
  public static String[] professionNames = { "通用", "医生", "文人", "工匠", "掌柜",
      "衙差" };
  public static Image[] statusIcons;
  public static Image[] playerDirSprites;
  public static Image[] shadowImages;
  public static Image[][] otherPlayerSprites;
  public static int diceCount = 1;
  public static boolean unemployed = false;
  public static byte maxLevel = 3;
  public static byte minLevel = 0;
  public static boolean pressedFlag = false;
  public static boolean manualDice = false;
  public static int speed = 1;
  public static String playerName = "";
  public static String playerId = "0";
  public static int coins = 0;
  public static int score = 0;
  public static String lastError = "";
  public static byte tileType = -1;
  public static boolean connected = false;
  public static boolean loggedIn = false;
  public static int retryCount = 0;
  public static Image[] diceFaces;
  public static Image diceFrame;
  public static Image[] uiImages;
  public static String[] uiImageNames = { "011", "018a", "002a", "hd2", "hd5",
      "hd1", "hd7", "002b", "confirm", "back", "022", "004a", "004b", "004c",
      "004d", "010a", "010b", "010c", "010d", "004e", "004f", "004g", "004h",
      "002c", "002d", "014a", "014b", "023a", "023b", "003b", "003a", "003d",
      "003c", "biaoqing1", "biaoqing1x", "biaoqing2", "biaoqing2x",
      "biaoqing3", "biaoqing3x", "biaoqing4", "biaoqing4x" };
  /**
   * Seeded with the current time, so random sequences differ between runs.
   */
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * First visible row of the current menu page; -1 makes drawMenuItems and drawMenuRowsAt draw
   * nothing, and layoutMenu turns a negative value back into 0 when it next runs.
   */
  public static byte menuCursor = -1;
  /**
   * Index of the last lit slot in the progress bar; it advances by one on each drawProgress call
   * and wraps around.
   */
  private static int animFrame = 0;
  private static Image[] progressImages;
  private static String connectUrl;
  /**
   * One HTTP connection shared by openConnection, setRequestHeader and the post methods;
   * postRequest closes it and sets it to null, so every request needs a fresh openConnection.
   */
  private static HttpConnection connection = null;
  /**
   * Reply of the last postRequest, or a fallback message with the same colon-separated prefix when
   * sending or receiving fails; getResponseBody strips the first field.
   */
  private static String responseText;
  /**
   * At most one record store is open at a time, because openRecordStore closes the current one
   * before opening another.
   */
  private static RecordStore recordStore;
  public static Player[] soundPlayers = null;
  private static String[] soundNames = { "thm0" };
  /**
   * Remembered by playSound even while sound is off, so that setSoundOn can stop or restart the
   * same player.
   */
  private static byte lastSoundIndex = 0;
  public static boolean soundEnabled = false;
  /**
   * These five fields form the packed-resource index: entry i is named packedNames[i], and its
   * packedSizes[i] bytes start at packedOffsets[i] inside the package resource numbered
   * packedFileNumbers[i].
   */
  private static String[] packedNames;
  private static int[] packedSizes;
  private static int[] packedOffsets;
  private static byte[] packedFileNumbers;
  private static int packedCount;

  /* 载入各模式角色四个方向的图片 */
  public static final void loadPanelImages() {
    // vipFlag picks the mode name, so it must lie in 0..5; the group prefix becomes mode plus
    // "-m-" when grade is 1 and mode plus "-w-" for any other grade.
    String modeName = modeNames[GameUtil.gameState.vipFlag];
    String imageGroup;
    if (GameUtil.gameState.grade == 1)
      imageGroup = new StringBuffer(String.valueOf(modeName)).append("-m-")
          .toString();
    else {
      imageGroup = new StringBuffer(String.valueOf(modeName)).append("-w-")
          .toString();
    }
    // 24 shadow slots: 0..11 come from the z-m- images and 12..23 from the z-w- images, three
    // frames for each of four directions.
    if (shadowImages == null) {
      shadowImages = new Image[24];
    }
    if (playerDirSprites == null) {
      playerDirSprites = new Image[12];
    }
    String dirName = "";
    // Direction d and frame f map to slot d*3+f-1; for example sw (d=2) frame 3 goes to slot 8,
    // and its second shadow goes to 2*3+3+11 = 20.
    for (byte dirIndex = 0; dirIndex < 4; dirIndex++) {
      if (dirIndex == 0)
        dirName = "ne-";
      else if (dirIndex == 1)
        dirName = "se-";
      else if (dirIndex == 2)
        dirName = "sw-";
      else if (dirIndex == 3)
        dirName = "nw-";
      for (byte frame = 1; frame <= 3; frame++) {
        // Player sprites are reloaded on every call, so a changed vipFlag or grade takes effect,
        // while shadows are loaded only into slots that are still null.
        playerDirSprites[dirIndex * 3 + frame - 1] = loadImage(new StringBuffer("/")
            .append(imageGroup).append(dirName).append(frame).append(".png")
            .toString());
        if (shadowImages[dirIndex * 3 + frame - 1] == null)
          shadowImages[dirIndex * 3 + frame - 1] = loadImage(new StringBuffer(
              "/z-m-").append(dirName).append(frame).append(".png").toString());
        if (shadowImages[dirIndex * 3 + frame + 11] == null)
          shadowImages[dirIndex * 3 + frame + 11] = loadImage(new StringBuffer(
              "/z-w-").append(dirName).append(frame).append(".png").toString());
      }
    }
    if (otherPlayerSprites == null) {
      // Two rows per mode, so with six modes there are 12 rows of four direction images each.
      otherPlayerSprites = new Image[modeNames.length * 2][4]; //每种模式有m、w两种，各4个方向
    }
    // Even slots take the -m- group and odd slots the -w- group of mode slot/2; slot 7, for
    // example, is the -w- group of mode 3.
    for (int slot = 0; slot < modeNames.length * 2; slot++) {
      String baseName = modeNames[slot / 2];
      String groupName;
      if (slot % 2 == 0)
        groupName = new StringBuffer(String.valueOf(baseName)).append("-m-")
            .toString();
      else {
        groupName = new StringBuffer(String.valueOf(baseName)).append("-w-")
            .toString();
      }
      for (byte dir = 0; dir < 4; dir++) {
        if (dir == 0)
          dirName = "ne-";
        else if (dir == 1)
          dirName = "se-";
        else if (dir == 2)
          dirName = "sw-";
        else if (dir == 3)
          dirName = "nw-";
        // Only frame 1 of each direction is kept for other players, and each image is loaded once.
        if (otherPlayerSprites[slot][dir] == null)
          otherPlayerSprites[slot][dir] = loadImage(new StringBuffer("/")
              .append(groupName).append(dirName).append("1.png").toString());
      }
    }
  }

  /** 载入icon图片 */
  public static final void loadIconImages() {
    // All twelve faces load only when the array does not exist yet; once it is allocated, later
    // calls leave it as it is.
    if (diceFaces == null) {
      diceFaces = new Image[12];
      // Slots 0..4 take the images numbered 1002 to 1006.
      for (int i = 2; i <= 6; i++)
        if (diceFaces[i - 2] == null)
          diceFaces[i - 2] = loadImage(new StringBuffer("/100").append(i)
              .append(".png").toString());
      // Slots 5..11 take the images numbered 000 to 006.
      for (int i = 0; i < 7; i++)
        if (diceFaces[i + 5] == null)
          diceFaces[i + 5] = loadImage(new StringBuffer("/00").append(i)
              .append(".png").toString());
    }
    if (diceFrame == null)
      diceFrame = loadImage("/1007d.png");
  }

  /**
   * Joins two row arrays, dropping the first offset rows of second. For example, second with 5
   * rows, t with 3 and offset 2 give 6 rows: second[2..4] then t[0..2]. The row arrays are placed
   * in the result by reference, not copied.
   */
  public static final String[][] concatRows(String[][] second, String[][] t,
      int offset) {
    int len = 0;
    // A negative offset is treated as 0.
    offset = offset < 0 ? 0 : offset;
    if (second == null && t == null)
      return null;
    // When only one input is null, the other is returned as it is and the offset is not applied.
    if (second != null && t != null)
      len = second.length + t.length - offset;
    else if (t == null)
      return second;
    else if (second == null)
      return t;
    if (len > 0) {
      // Each slot starts as a two-element row, but every slot in range is then replaced by a row
      // reference from the inputs.
      String[][] temp = new String[len][2];
      try {
        for (int i = offset; i < second.length; i++)
          temp[i - offset] = second[i];
        for (int i = 0; i < t.length; i++)
          temp[i + second.length - offset] = t[i];
      } catch (Exception e) {
        System.out.println(new StringBuffer("arrayConcat err:").append(e)
            .toString());
      }
      System.gc();
      return temp;
    } else
      System.out.println("the length of the temp String array is negative or zero.");
    return null;
  }

  /**
   * String version of concatRows: the first n entries of t1 are dropped, then all of t2 follows;
   * for example t1 {a,b,c}, t2 {d} and n 1 give {b,c,d}. A total length of zero or less gives
   * null.
   */
  public static final String[] concatStrings(String[] t1, String[] t2, int n) {
    int len = 0;
    n = n < 0 ? 0 : n;
    if (t1 == null && t2 == null)
      return null;
    if (t1 != null && t2 != null)
      len = t1.length + t2.length - n;
    else if (t2 == null)
      return t1;
    else if (t1 == null) {
      return t2;
    }
    if (len > 0) {
      String[] temp = new String[len];
      for (int i = n; i < t1.length; i++)
        temp[i - n] = t1[i];
      for (int i = 0; i < t2.length; i++)
        temp[i + t1.length - n] = t2[i];
      return temp;
    } else
      return null;
  }

  /**
   * Returns a new array holding t1 followed by t2; when one side is null the other comes back
   * unchanged, and two empty arrays give null.
   */
  public static final byte[] concatBytes(byte[] t1, byte[] t2) {
    int len = 0;
    if (t1 == null && t2 == null)
      return null;
    if (t1 != null && t2 != null)
      len = t1.length + t2.length;
    else if (t2 == null)
      return t1;
    else if (t1 == null) {
      return t2;
    }
    if (len > 0) {
      byte[] temp = new byte[len];
      for (int i = 0; i < t1.length; i++)
        temp[i] = t1[i];
      for (int i = 0; i < t2.length; i++)
        temp[i + t1.length] = t2[i];
      System.gc();
      return temp;
    } else
      return null;
  }

  /**
   * Clears each slot so the images can be collected; the array itself stays allocated with the
   * same length.
   */
  public static final void releaseImages(Image[] imgArray) {
    if (imgArray == null)
      return;
    for (byte i = 0; i < imgArray.length; i++)
      imgArray[i] = null;
    System.gc();
  }

  /**
   * An interrupt or other exception during the sleep is ignored, so the call may end early without
   * notice.
   */
  public static final void sleep(long timeout) {
    try {
      Thread.sleep(timeout);
    } catch (Exception localException) {
    }
  }

  /**
   * Names are given without a leading slash or the .png extension; a name that fails to load
   * leaves null in its slot.
   */
  public static final Image[] loadImages(String[] filenames) {
    if (filenames == null)
      return null;
    Image[] images = new Image[filenames.length];
    for (int i = 0; i < filenames.length; i++)
      images[i] = loadImage(new StringBuffer("/").append(filenames[i])
          .append(".png").toString());
    return images;
  }

  public static final void loadUiImages() {
    // The slot numbers that the drawing code uses (uiImages[2], [11], [25] and so on) are
    // positions in uiImageNames, so reordering that list changes what every menu draws.
    uiImages = loadImages(uiImageNames);
  }

  /**
   * Result lies in 0..maxval-1 for a positive maxval; for example nextInt -17 with maxval 6 gives
   * -17 % 6 = -5, and abs makes it 5. A maxval of 0 throws ArithmeticException.
   */
  public static final int randomInt(int maxval) {
    return Math.abs(random.nextInt() % maxval);
  }

  /**
   * Keeps the sign of nextInt, so the result lies in -(maxval-1)..maxval-1.
   */
  public static final int randomSigned(int maxval) {
    return random.nextInt() % maxval;
  }

  /**
   * The single message is forwarded with no title, and the call ends in the String[]/title form
   * below with a page size of 4.
   */
  public static final void drawMenu(Graphics g, GameManager dCav, int style,
      int selMode, int arrowFlag, String message) {
    drawMenu(g, dCav, style, selMode, arrowFlag, message, null);
  }

  public static final void drawMenu(Graphics g, GameManager dCav, int style,
      int selMode, int arrowFlag, String[] msgs) {
    drawMenu(g, dCav, style, selMode, arrowFlag, msgs, null);
  }

  /**
   * Here the first string becomes the only menu line and subTitle becomes the header title.
   */
  public static final void drawMenu(Graphics g, GameManager dCav, int style,
      int selMode, int arrowFlag, String title, String subTitle) {
    drawMenu(g, dCav, style, selMode, arrowFlag, new String[] { title },
        subTitle);
  }

  public static final void drawMenu(Graphics g, GameManager dCav, int style,
      int selMode, int arrowFlag, String[] msgs, String title) {
    // layoutMenu draws the panel, handles the soft keys and paging, and returns the y of the first
    // text row; drawMenuItems then draws the page that starts at menuCursor.
    drawMenuItems(
        g,
        layoutMenu(g, dCav, style, selMode, arrowFlag, msgs.length, title,
            (byte) 4), msgs, (byte) 4);
  }

  public static final void drawMenu(Graphics g, GameManager dCav, int style,
      int selMode, int arrowFlag, String[] msgs, String title, byte count) {
    // The cursor is reset to 0 before layout, so these variants draw from the first row on each
    // call, and a page key pressed during this call moves that draw only.
    menuCursor = 0;
    drawMenuItems(
        g,
        layoutMenu(g, dCav, style, selMode, arrowFlag, msgs.length, title,
            count), msgs, count);
  }

  /**
   * Same flow as drawMenu, but each row holds two strings drawn as left and right columns.
   */
  public static final void drawMenuRows(Graphics g, GameManager dCav,
      int style, int selMode, int arrowFlag, String[][] rows, String title,
      byte count) {
    menuCursor = 0;
    drawMenuRowsAt(
        g,
        layoutMenu(g, dCav, style, selMode, arrowFlag, rows.length, title,
            count), rows, count);
  }

  /**
   * Draws a panel centred on the screen: a header, midCount copies of a middle tile, and a bottom
   * edge. It then draws the optional selection image and the corner soft keys, applies page keys
   * to menuCursor, and returns the y where text starts.
   */
  private static int layoutMenu(Graphics g, GameManager dCav, int style,
      int selMode, int arrowFlag, int count, String title, byte pageSize) {
    if (menuCursor < 0)
      menuCursor = 0;
    int rows = 0;
    int textY = 0;
    // Style 0 uses uiImages 11 to 14; any other style uses 19 to 22. The header variant also
    // depends on whether a title is given.
    Image bottomEdge = style == 0 ? uiImages[13] : uiImages[21];
    Image middleTile = style == 0 ? uiImages[12] : uiImages[20];
    Image header = style == 0 ? title == null ? uiImages[11] : uiImages[14]
        : title == null ? uiImages[19] : uiImages[22];
    g.setFont(smallFont);
    int fh = (byte) smallFont.getHeight();
    int midCount = 0;
    // Example: font height 12, pageSize 4, middle tile 10 px high, 6 items: 6*13 = 78 > 40, so
    // midCount = 13*4/10 + 2 = 7, which the next check lowers to 6.
    if (count * (fh + 1) > 4 * middleTile.getHeight()) {
      midCount = (fh + 1) * pageSize / middleTile.getHeight() + 2;
    } else
      midCount = 4;
    // Only one step is taken off, so 7 becomes 6 but 9 becomes 8.
    if (midCount > 6)
      midCount--;
    // The subtraction binds before the shift, so the whole free height is halved; for example a
    // screen 208 high with header 30, edge 10 and four tiles of 10 gives (208-30-10-40)>>1 = 64.
    int topY = screenHeight - header.getHeight() - bottomEdge.getHeight()
        - middleTile.getHeight() * midCount >> 1;
    // Larger panels are pushed down by 20 px and smaller ones by 40 px; the selection image below
    // uses the same shift, so it stays aligned with the panel.
    int offset = midCount > 4 ? 20 : 40;
    int midY = topY + offset;
    // Tiles and the bottom edge are drawn at the header's left x (anchor 20, TOP|LEFT), so they
    // line up with it on the left.
    int midX = screenWidth - header.getWidth() >> 1;
    g.drawImage(header, midX, midY, 20);
    g.setColor(0);
    // The title is centred horizontally (anchor 17, TOP|HCENTER) and vertically inside the header.
    if (title != null)
      g.drawString(title, screenWidth >> 1,
          midY + (header.getHeight() - fh) / 2, 17);
    midY += header.getHeight();
    for (int i = 0; i < midCount; i++) {
      g.drawImage(middleTile, midX, midY, 20);
      midY += middleTile.getHeight();
    }
    g.drawImage(bottomEdge, midX, midY, 20);
    // selMode 0 or 1 overlays uiImages 25 or 26 at the panel centre; any other value draws no
    // overlay.
    if (selMode == 0)
      g.drawImage(uiImages[25], screenWidth >> 1,
          (screenHeight - uiImages[25].getHeight()) / 2
              + (midCount > 4 ? 20 : 40), 17);
    else if (selMode == 1)
      g.drawImage(uiImages[26], screenWidth >> 1,
          (screenHeight - uiImages[26].getHeight()) / 2
              + (midCount > 4 ? 20 : 40), 17);
    // Flag 1 or 3 draws the left soft key at the bottom-left corner (anchor 36, BOTTOM|LEFT);
    // holding key 1 or key 0 sets the cursor to -1, which hides the rows.
    if (arrowFlag == 1 || arrowFlag == 3) {
      g.drawImage(style == 0 ? uiImages[23] : uiImages[24], midX + 4, midY
          + bottomEdge.getHeight() / 2 - 1, 36);
      g.drawImage(uiImages[8], midX + 7, midY + bottomEdge.getHeight() / 2 - 3, 36);
      if (dCav.isKeyDown(1) || dCav.isKeyDown(0))
        menuCursor = -1;
    }
    // Flag 2 or 3 draws the right soft key at the bottom-right corner (anchor 40, BOTTOM|RIGHT);
    // key 2 hides the rows in the same way.
    if (arrowFlag == 2 || arrowFlag == 3) {
      g.drawImage(style == 0 ? uiImages[23] : uiImages[24], midX
          + header.getWidth() - 5, midY + bottomEdge.getHeight() / 2 - 1, 40);
      g.drawImage(uiImages[9], midX + header.getWidth() - 9,
          midY + bottomEdge.getHeight() / 2 - 3, 40);
      if (dCav.isKeyDown(2))
        menuCursor = -1;
    }
    // 文字起始位置：标题栏下方
    textY = topY + offset + header.getHeight();
    // Paging moves the cursor by a whole page: key 16 goes back pageSize rows, key 15 forward. The
    // cursor is a byte, so it stays within byte range.
    if ((menuCursor >= pageSize) && (menuCursor >= 0)) {
      // The back arrow appears only once the cursor is at least one page in.
      g.drawImage(uiImages[17], screenWidth / 2, midY + bottomEdge.getHeight()
          / 2 - 3, 40);
      if (dCav.consumeKey(16))
        menuCursor = (byte) (menuCursor - pageSize);
    }
    // The forward arrow appears only while rows remain past the current page; for example 6 rows
    // with page size 4 show it at cursor 0, but not at cursor 4, since 8 is not less than 6. The
    // back test runs first, so after a forward step the back arrow first shows on the next call.
    if ((menuCursor + pageSize < count) && (menuCursor >= 0)) {
      g.drawImage(uiImages[18], screenWidth / 2, midY + bottomEdge.getHeight()
          / 2 - 3, 36);
      if (dCav.consumeKey(15))
        menuCursor = (byte) (menuCursor + pageSize);
    }
    // textY is the header bottom, topY + offset + header height, no matter how many tiles were
    // drawn.
    return textY;
  }

  /**
   * Draws up to pageSize strings centred on the screen, starting at msgs[menuCursor] and one
   * small-font line plus 1 px apart; nothing is drawn while menuCursor is negative.
   */
  private static void drawMenuItems(Graphics g, int textY, String[] msgs,
      byte pageSize) {
    int menuY = textY;
    // One- and two-item lists start 12 or 5 px lower so that short messages sit further down in
    // the panel.
    if (msgs.length == 1)
      menuY += 12;
    else if (msgs.length == 2)
      menuY += 5;
    for (byte i = 0; (msgs != null) && (menuCursor >= 0) && (i < pageSize)
        && (i + menuCursor < msgs.length); i = (byte) (i + 1)) {
        g.drawString(msgs[(i + menuCursor)], screenWidth >> 1, menuY, 17);
      menuY += smallFont.getHeight() + 1;
    }
  }

  /**
   * Draws the current page as two columns: cell 0 right-aligned to 15 px left of centre (anchor
   * 24, TOP|RIGHT) and cell 1 left-aligned from 10 px left of centre; null rows and null or
   * missing cells are skipped.
   */
  private static void drawMenuRowsAt(Graphics g, int textY,
      String[][] rows, byte pageSize) {
    if (rows == null)
      return;
    int menuY = textY;
    for (byte i = 0; (rows != null) && (menuCursor >= 0) && (i < pageSize)
        && (i + menuCursor < rows.length); i = (byte) (i + 1)) {
        if ((rows[(i + menuCursor)] != null)
            && (rows[(i + menuCursor)][0] != null)) {
          g.drawString(rows[(i + menuCursor)][0], screenWidth / 2 - 15, menuY
              + 2, 24);
        }
        if ((rows[(i + menuCursor)] != null)
            && (rows[(i + menuCursor)].length > 1)
            && (rows[(i + menuCursor)][1] != null)) {
          g.drawString(rows[(i + menuCursor)][1], screenWidth / 2 - 10, menuY
              + 2, 20);
        }
        menuY += smallFont.getHeight() + 1;
      }
  }

  /**
   * img5 is required and is tiled down the left edge; img2 is an optional banner with img6 tiled
   * behind it, img1 an optional title bar carrying str, and img3 and img4 optional labels over the
   * bottom-corner buttons uiImages[2] and [7]. img6 must not be null whenever img2 is given.
   */
  public static final void drawFrame(Graphics g, Image img1, String str,
      Image img2, Image img3, Image img4, Image img5, Image img6) {
    g.setFont(defaultFont);
    int b = 0;
    int h = img5.getHeight();
    // One extra tile covers the partial remainder; for example a height of 208 with tiles 50 high
    // draws 5 tiles covering 250 px.
    b = screenHeight / h + 1;
    for (int i = 0; i < b; i++)
      g.drawImage(img5, 0, i * h, 20);
    if (img2 != null) {
      int h1 = img2.getHeight();
      int h2 = img6.getHeight();
      b = h1 / h2 + 1;
      // The clip keeps the tiling 5 px above the banner's bottom, and it is restored to the full
      // screen before the banner itself is drawn.
      g.setClip(0, 0, screenWidth, h1 - 5);
      for (int i = 0; i < b; i++)
        g.drawImage(img6, screenWidth / 2, i * h2, 17);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(img2, screenWidth / 2, 0, 17);
    }
    if (img1 != null) {
      h = img1.getHeight();
      g.setFont(defaultFont);
      g.drawImage(img1, screenWidth / 2, 0, 17);
      drawShadowText(g, screenWidth / 2, (h - defaultFont.getHeight()) / 2,
          str, 17);
    }
    // Returning here leaves defaultFont selected; only the path that draws corner labels switches
    // back to smallFont.
    if ((img3 == null) && (img4 == null))
      return;
    // Both corners are placed with the width of uiImages[2], including the right corner, which
    // draws uiImages[7].
    int bw = uiImages[2].getWidth();
    int h2 = screenHeight - 2;
    if (img3 != null) {
      g.drawImage(uiImages[2], 2, h2, 36);
      g.drawImage(img3, 2 + bw / 2 + 2, h2 - 2, 33);
    }
    if (img4 != null) {
      g.drawImage(uiImages[7], screenWidth - 2 - bw, h2, 36);
      g.drawImage(img4, screenWidth - 2 - bw + bw / 2 - 2, h2 - 2, 33);
    }
    g.setFont(smallFont);
  }

  /**
   * Draws one copy of str in near-black, shifted one pixel right of x; that colour stays selected
   * on g afterwards.
   */
  public static final void drawShadowText(Graphics g, int x, int y,
      String str, int anchor) {
    if (str == null)
      return;
    g.setColor(20, 20, 20);
    g.drawString(str, x + 1, y, anchor);
  }

  /**
   * Moves the wrapped text by one line per key press: key 15 goes down and key 16 goes up, and
   * each key is cleared after use so a held key does not repeat. With 20 lines and 8 visible, the
   * offset stops at 12.
   */
  public static final void scrollMenu(GameManager dCav) {
    if ((dCav.consumeKey(15)) && (wrappedLines != null)) {
      dCav.setKey((byte) 15, false);
      scrollOffset += 1;
      // Caps the offset at wrappedLines.length - visibleLineCount, so the last page stays full;
      // a text of one page or less does not scroll.
      if (scrollOffset > wrappedLines.length - visibleLineCount) {
        scrollOffset = Math.max(wrappedLines.length - visibleLineCount, 0);
        return;
      }
    } else if ((dCav.consumeKey(16)) && (wrappedLines != null)) {
      dCav.setKey((byte) 16, false);
      scrollOffset -= 1;
      if (scrollOffset == -1)
        scrollOffset = 0;
    }
  }

  /**
   * Wraps str to 150 px only when wrappedLines is null and caches the result, so while a cached
   * wrap exists, a different str is not shown. The visible window then starts at scrollOffset.
   */
  public static final void drawWrappedText(Graphics g, String str,
      String wrapMode) {
    int fontHeight = 0;
    Font textFont = getSmallFont();
    int lineY = 0;
    g.setFont(textFont);
    // Null text returns after only the font is set, so no colour change or wrapping happens.
    if ((str == null) || (str == ""))
      return;
    // As an RGB value, 255 is pure blue (0x0000FF).
    g.setColor(255);
    if (wrappedLines == null) {
      wrappedLines = wrapChars(str.toCharArray(), textFont, 150, g, wrapMode);
      scrollOffset = 0;
    }
    // The text block is centred between 27 px from the top and 20 px from the bottom, then raised
    // by visibleLineCount px; for example a height of 208, font 12 and 8 of 20 lines give 27 +
    // ((161-96)/2 - 8) = 51.
    if (visibleLineCount < wrappedLines.length)
      lineY = 27
          + ((screenHeight - 20 - 27 - visibleLineCount
              * textFont.getHeight()) / 2 - visibleLineCount);
    else
      lineY = 27
          + ((screenHeight - 20 - 27 - wrappedLines.length
              * textFont.getHeight()) / 2 - visibleLineCount);
    fontHeight = textFont.getHeight() + 1;
    // Lines are drawn at x 10 (anchor 20, TOP|LEFT), one font height plus 1 px apart, and the loop
    // stops early at the end of the text.
    for (int i = 0; (i < visibleLineCount)
        && (i + scrollOffset < wrappedLines.length); i++) {
      g.setColor(255);
      if (wrappedLines[(i + scrollOffset)] != null)
        g.drawString(wrappedLines[(i + scrollOffset)], 10, lineY, 20);
      lineY += fontHeight;
    }
  }

  /**
   * A false flag resets the animation and drops the three bar images. A true flag loads them if
   * needed and draws image 0 centred at the bottom edge, a row of slot images across it, and image
   * 2 over slots 0..animFrame, so the bar fills up one slot per call and then starts again.
   */
  public static final void drawProgress(Graphics g, boolean flag) {
    if (!flag) {
      animFrame = 0;
      if (progressImages != null) {
        progressImages = null;
        System.gc();
      }
      return;
    }
    if (progressImages == null) {
      progressImages = new Image[3];
      for (byte b = 0; b < 3; b = (byte) (b + 1)) {
        progressImages[b] = loadImage(new StringBuffer("/300000")
            .append(b + 1).append(".png").toString());
      }
    }
    int unit = progressImages[1].getWidth() + 1;
    // Slots are the slot width plus 1 px, and the row is centred; for example a slot 9 wide on a
    // 176 px screen gives n = 17 and a start x of (176-170)/2 = 3.
    int n = screenWidth / unit;
    // With the centre anchor 3 (HCENTER|VCENTER), this y puts the bottom of image 0 on the bottom
    // edge of the screen.
    int barY = screenHeight - progressImages[0].getHeight() / 2;
    g.drawImage(progressImages[0], screenWidth / 2, barY, 3);
    int startX = (screenWidth - unit * n) / 2;
    for (int i = 0; i < n; i++) {
      g.drawImage(progressImages[1], startX, barY, 6);
      if (i <= animFrame)
        g.drawImage(progressImages[2], startX, barY, 6);
      startX += unit;
    }
    animFrame = (animFrame + 1) % n;
  }

  /**
   * Returns null for null or one-character input and the whole string when delim is absent.
   * Otherwise a first pass counts the fields and a second pass fills them; for example "a:b::c" on
   * ":" gives {a, b, "", c}, and a trailing delimiter adds no empty last field.
   */
  public static final String[] splitString(String str, String delim) {
    if ((str == null) || (str.length() < 2))
      return null;
    if (str.indexOf(delim) < 0)
      return new String[] { str };
    String[] strArray = null;
    int count = 0;
    int scanEnd = 0;
    // i jumps to the last character of the delimiter found, and the loop's i++ then steps past it,
    // so a multi-character delimiter is counted once.
    int delimIndex = delim.length() - 1;
    try {
      for (int i = 0; (i < str.length()) && (str.indexOf(delim, i) >= 0); i++) {
        int k = str.indexOf(delim, i);
        i = k + delimIndex;
        count++;
      }
      // Text after the last delimiter is one more field; "a:b:" counts only 2.
      if (!str.endsWith(delim))
        count++;
      strArray = new String[count];
      count = 0;
      // Each delimiter closes the field that began at scanEnd; when k does not exceed scanEnd, as
      // at the start or between two adjacent delimiters, an empty field is stored instead.
      for (int i = 0; i < str.length(); i++) {
        if (str.indexOf(delim, i) < 0)
          continue;
        int k = str.indexOf(delim, i);
        i = k;
        if (k > scanEnd) {
          strArray[count] = str.substring(scanEnd, k);
          if (strArray[count] == null)
            strArray[count] = "";
          count++;
          scanEnd = k + 1 + delimIndex;
          continue;
        }
        strArray[(count++)] = "";
        scanEnd = k + 1 + delimIndex;
      }
      if (!str.endsWith(delim))
        strArray[count] = str.substring(scanEnd);
      System.gc();
      return strArray;
    } catch (Exception e) {
      System.out.println(new StringBuffer("slip err:").append(e).toString());
    }
    return strArray;
  }

  /**
   * Rows split on rowDelim, then each on fieldDelim. A row shorter than two characters becomes a
   * null entry, because splitString returns null for it.
   */
  public static final String[][] splitTable(String str, String rowDelim,
      String fieldDelim) {
    String[] value = null;
    if ((value = splitString(str, rowDelim)) == null)
      return null;
    String[][] strArray = new String[value.length][];
    for (int i = 0; i < value.length; i++)
      strArray[i] = splitString(value[i], fieldDelim);
    System.gc();
    return strArray;
  }

  /**
   * Uses smallFont; text must not be null.
   */
  public static final String[] wrapText(String text, int length, Graphics g,
      String wrapMode) {
    return wrapChars(text.toCharArray(), smallFont, length, g, wrapMode);
  }

  /**
   * Breaks chars into lines narrower than length pixels. A character equal to the one-character
   * string wrapMode forces a break and is not kept, so two such characters in a row give an empty
   * line. The rows go into wrapBuffer, which is grown as needed and finally trimmed of blank tail
   * rows, and that array is returned.
   */
  public static final String[] wrapChars(char[] chars, Font sFont, int length,
      Graphics g, String wrapMode) {
    try {
      StringBuffer tStrBuf = null;
      int charLen = 0;
      int rowNum = 0;
      String rStr = "";
      if (chars.length <= 0)
        return null;
      // wrapBuffer is replaced with a new array, so arrays returned by earlier calls, such as
      // wrappedLines, keep their contents.
      wrapBuffer = null;
      System.gc();
      g.setFont(sFont);
      charLen = chars.length;
      // The initial size is only an estimate; rows beyond it are added one slot at a time through
      // resizeStrings.
      wrapBuffer = new String[charLen * 8 / length + 5];
      tStrBuf = null;
      for (int i = 0; i < charLen; i++) {
        sFont.stringWidth(charToString(chars[i]));
        if (rowNum >= wrapBuffer.length)
          resizeStrings(wrapBuffer, 1);
        // A new row holds "" while its line is built, so any slot left unused at the end can be
        // trimmed as blank.
        if (wrapBuffer[rowNum] == null)
          wrapBuffer[rowNum] = "";
        if (charToString(chars[i]).equals(wrapMode)) {
          if (charToString(chars[i]).equals(wrapMode)) {
            wrapBuffer[(rowNum++)] = rStr;
            rStr = "";
          }
        } else {
          char buf = chars[i];
          String bufS = charToString(buf);
          // A character is added only while the result stays strictly under length; for example
          // with length 150, a 140 px line plus a 12 px character gives 152, so the line is stored
          // and the character starts the next one.
          if (sFont.stringWidth(new StringBuffer(String.valueOf(bufS))
              .append(rStr).toString()) < length)
            rStr = new StringBuffer(String.valueOf(rStr)).append(bufS)
                .toString();
          else {
            wrapBuffer[(rowNum++)] = rStr;
            rStr = bufS;
          }
        }
      }
      // A line still being built when the input ends is stored in the current row.
      if (rStr != "") {
        if (rowNum >= wrapBuffer.length)
          resizeStrings(wrapBuffer, 1);
        wrapBuffer[rowNum] = rStr;
      }
      // An extra count larger than the array length selects the trimming mode of resizeStrings,
      // which drops the unused blank rows at the end.
      resizeStrings(wrapBuffer, wrapBuffer.length + 1);
    } catch (Exception e) {
      System.out.println(new StringBuffer("slip err:").append(e).toString());
    }
    System.gc();
    return wrapBuffer;
  }

  /**
   * Two modes chosen by extra: if extra <= origin.length the array grows by extra slots; otherwise
   * trailing empty entries are cut off. Either way the result is stored in wrapBuffer, not in
   * origin.
   */
  private static void resizeStrings(String[] origin, int extra) {
    try {
      int nullNum = 0;
      if (extra <= origin.length) {
        String[] temp = new String[origin.length + extra];
        for (int i = 0; i < origin.length; i++)
          temp[i] = origin[i];
        wrapBuffer = null;
        wrapBuffer = temp;
        System.gc();
        return;
      }
      // Counts trailing entries that are null or are the same object as the "" or " " literal; a
      // match goes by reference, not by equals.
      for (int i = origin.length - 1; (i >= 0) && ((origin[i] == null)
          || (origin[i] == "") || (origin[i] == " ")); i--) {
        nullNum++;
      }
      // With no blank tail, wrapBuffer is left as it is; in each call in this file origin is
      // wrapBuffer itself, so that keeps the input.
      if (nullNum > 0) {
        String[] temp = new String[origin.length - nullNum];
        for (int i = 0; i < temp.length; i++)
          temp[i] = origin[i];
        wrapBuffer = null;
        wrapBuffer = temp;
        System.gc();
        return;
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer("setArraySize err:").append(e)
          .toString());
    }
  }

  /**
   * Non-numeric text gives -1, and so does the text "-1". A digit string beyond int range passes
   * isNumeric, so Integer.parseInt throws NumberFormatException to the caller.
   */
  public static final int parseIntOrNeg(String str) {
    if (isNumeric(str))
      return Integer.parseInt(str);
    return -1;
  }

  public static final int parseIntOrZero(String str) {
    if (isNumeric(str))
      return Integer.parseInt(str);
    return 0;
  }

  /**
   * Same rules as parseIntOrNeg, but with long range.
   */
  public static final long parseLongOrNeg(String str) {
    if (isNumeric(str))
      return Long.parseLong(str);
    return -1L;
  }

  public static final String longToString(long l) {
    return Long.toString(l);
  }

  public static final String charToString(char c) {
    StringBuffer sBuf = new StringBuffer();
    sBuf.append(c);
    return sBuf.toString();
  }

  public static final String intToString(int i) {
    return Integer.toString(i);
  }

  /**
   * Parses the text before the first delimiter; for example "12,34" with "," gives 12. Null input,
   * missing delimiter or a non-numeric prefix gives -1.
   */
  public static final int parseIntBefore(String str, String delim) {
    if ((str != null) && (str != "") && (str.indexOf(delim) >= 0)) {
      str = str.substring(0, str.indexOf(delim));
      return parseIntOrNeg(str);
    }
    return -1;
  }

  /**
   * Returns the text that starts one character after the first delimiter; for example "3:abc:d"
   * with ":" gives "abc:d". When the delimiter is missing, str is returned as it is.
   */
  public static final String substringAfter(String str, String delim) {
    if ((str != null) && (str != "") && (str.indexOf(delim) >= 0)) {
      return str.substring(str.indexOf(delim) + 1);
    }
    return str;
  }

  /**
   * Returns the text before the first delimiter, or str as it is when the delimiter is missing.
   */
  public static final String substringBefore(String str, String delim) {
    if ((str != null) && (str != "") && (str.indexOf(delim) >= 0)) {
      return str.substring(0, str.indexOf(delim));
    }
    return str;
  }

  /**
   * Accepts digits with an optional leading minus sign; "-12" passes, while "-" alone, "1-2" and
   * "+5" fail. The length is not checked, so very long digit strings also pass.
   */
  public static final boolean isNumeric(String str) {
    if ((str == null) || (str == ""))
      return false;
    char[] chars = str.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = str.charAt(i);
      // A non-digit is allowed only at index 0, only when it is '-', and only when more characters
      // follow it.
      if (((c < '0') || (c > '9'))
          && ((i > 0) || (chars.length == 1) || ((i == 0) && (c != '-'))))
        return false;
    }
    return true;
  }

  public static final Font getSmallFont() {
    return smallFont;
  }

  /**
   * Returns defaultFont, which holds the medium-size system font.
   */
  public static final Font getLargeFont() {
    return defaultFont;
  }

  /**
   * Returns a new outer array with nRow added at the end; existing rows are shared, not copied. A
   * null nRow is added as a null row, and a null oRows gives a one-row array.
   */
  public static final String[][] appendRow(String[][] oRows, String[] nRow) {
    if ((oRows == null) && (nRow == null))
      return null;
    if (oRows == null)
      return new String[][] { nRow };
    String[][] newRows = new String[oRows.length + 1][];
    for (int i = 0; i < oRows.length; i++)
      newRows[i] = oRows[i];
    newRows[oRows.length] = nRow;
    System.gc();
    return newRows;
  }

  public static final short[][] appendShortRow(short[][] oRows, short[] nRow) {
    if ((oRows == null) && (nRow == null))
      return null;
    if (oRows == null)
      return new short[][] { nRow };
    short[][] newRows = new short[oRows.length + 1][];
    for (int i = 0; i < oRows.length; i++)
      newRows[i] = oRows[i];
    newRows[oRows.length] = nRow;
    System.gc();
    return newRows;
  }

  /**
   * Returns a new array one longer than a, with b last; a null a gives a one-element array.
   */
  public static final byte[] appendByte(byte[] a, byte b) {
    if (a == null)
      return new byte[] { b };
    byte[] newA = new byte[a.length + 1];
    for (int i = 0; i < a.length; i++)
      newA[i] = a[i];
    newA[a.length] = b;
    System.gc();
    return newA;
  }

  /**
   * Returns null when the array is null, has only one row, or idx is past the end, so removing the
   * last remaining row gives null rather than an empty array.
   */
  public static final String[][] removeRow(String[][] oRows, int idx) {
    if ((oRows == null) || (oRows.length - 1 <= 0)
        || (idx >= oRows.length))
      return null;
    String[][] nRows = new String[oRows.length - 1][];
    int x = 0;
    for (int i = 0; i < oRows.length; i++)
      if (i != idx)
        nRows[(x++)] = oRows[i];
    return nRows;
  }

  /**
   * Each row needs at least six columns; rowD is the row id in column 5. The last matching row is
   * dropped; with no match pRows comes back as it was.
   */
  public static final String[][] removeMatchingRow(String[][] pRows,
      String rowA, String rowB, String rowC, String rowD) {
    if (pRows == null)
      return null;
    int r = -1;
    for (int i = 0; i < pRows.length; i++)
      if ((pRows[i][0].equals(rowA)) && (pRows[i][1].equals(rowB))
          && (pRows[i][2].equals(rowC)) && (pRows[i][5].equals(rowD)))
        r = i;
    if (r < 0)
      return pRows;
    // The rows that are kept are shared with pRows, not copied.
    String[][] temp = new String[pRows.length - 1][];
    int a = 0;
    for (int i = 0; i < pRows.length; i++)
      if (i != r)
        temp[(a++)] = pRows[i];
    return temp;
  }

  /**
   * Strips the first colon-separated field of the last response; it gives null while no response
   * is stored.
   */
  public static final String getResponseBody() {
    return substringAfter(responseText, ":");
  }

  public static final void clearResponse() {
    responseText = null;
    System.gc();
  }

  public static final void connect() throws Exception {
    // Mode 3 is Connector.READ_WRITE (the request body is written), and true asks for timeout
    // exceptions.
    openConnection(connectUrl, 3);
  }

  /**
   * Must be called before connect, which opens this URL.
   */
  public static final void setConnectUrl(String url) {
    connectUrl = url;
  }

  public static final void setResponseText(String text) {
    responseText = text;
  }

  /**
   * The third argument of Connector.open asks for timeout exceptions; the connection replaces any
   * previous one without closing it here.
   */
  public static final void openConnection(String url, int flags)
      throws Exception {
    connection = (HttpConnection) Connector.open(url, flags, true);
  }

  /**
   * Reads one string in DataOutput.writeUTF form (a two-byte length and then modified UTF-8), so
   * the server must reply in that form.
   */
  private static String readResponseUtf() throws IOException {
    DataInputStream in = new DataInputStream(
        connection.openInputStream());
    String text = in.readUTF();
    in.close();
    return text;
  }

  /**
   * Sends the body in writeUTF form and closes the output stream, which finishes the request body.
   */
  private static void writeRequestUtf(String text) throws IOException {
    DataOutputStream out = connection
        .openDataOutputStream();
    out.writeUTF(text);
    out.close();
  }

  /**
   * Unlike postRequest, this leaves the connection open and returns the raw input stream, which
   * the caller must read and close.
   */
  public static final InputStream postAndOpenStream(String body)
      throws Exception {
    if ((connection == null) || (body == null))
      return null;
    connection.setRequestMethod("POST");
    writeRequestUtf(body);
    return connection.openDataInputStream();
  }

  /**
   * Posts text and stores the reply in responseText: the server's UTF string on status 200,
   * otherwise one of three fallback messages depending on which step failed. The connection is
   * then closed and cleared.
   */
  public static final void postRequest(String text) {
    if ((connection == null) || (text == null))
      return;
    try {
      connection.setRequestMethod("POST");
      try {
        writeRequestUtf(text);
        try {
          // Reading the response code is what collects the server's status after the body is
          // written.
          if (connection.getResponseCode() == 200)
            responseText = readResponseUtf();
          else {
            responseText = "1:-100:服务器没有回应!";
          }
        } catch (Exception e) {
          responseText = "1:-100:数据接收失败!";
        }
      } catch (Exception e) {
        responseText = "1:-100:数据发送失败!";
      }
      connection.close();
      connection = null;
    } catch (Exception localException3) {
    }
    System.gc();
  }

  /**
   * Only valid after openConnection and before the body is written, because HTTP headers can only
   * be set while the connection is still in its setup state.
   */
  public static final void setRequestHeader(String key, String val)
      throws Exception {
    connection.setRequestProperty(key, val);
  }

  /**
   * Reads one store laid out as: record 2 holds the row count as text, record 3 holds
   * colon-separated row ids, and each row comes from readRecordFields for the i-th id.
   */
  public static final String[][] readRecordTable(byte type, int xLen) {
    String[][] array = null;
    String[] value = null;
    int rows = 0;
    try {
      openRecordStore(resourceKeys[type]);
      // A missing record 2 leaves 0 rows and gives an empty array; a non-numeric record 2 gives
      // -1, the array allocation then throws, and null is returned.
      if (hasRecord(2))
        rows = parseIntOrNeg(readRecordString(2));
      value = splitString(readRecordString(3), ":");
      // The xLen-long rows allocated here are replaced by the parsed rows, whose length follows
      // the stored data.
      array = new String[rows][xLen];
      for (int i = 0; i < rows; i++)
        array[i] = readRecordFields(type, value[i]);
      closeRecordStore();
    } catch (Exception e) {
      closeRecordStore();
      System.out.println(new StringBuffer("Read RMS Error:").append(e)
          .toString());
    }
    System.gc();
    return array;
  }

  public static final String[] readRecordFields(byte type, String id) {
    return readRecordFieldsBy(type, id, ":");
  }

  /**
   * Finds id in the cached id list of record 3; its position i selects record i+4, which is read
   * as a UTF string and split on link. For example, the list "7:9:12" and id "9" read record 5. An
   * id that is not found gives null.
   */
  public static final String[] readRecordFieldsBy(byte type, String id,
      String link) {
    String[] result = null;
    String str = "";
    try {
      openRecordStore(resourceKeys[type]);
      if (hasRecord(3)) {
        // The cache holds one slot per store name and is created on first use.
        if (recordTable == null)
          recordTable = new String[resourceKeys.length][];
        if (recordTable[type] == null)
          recordTable[type] = splitString(readRecordString(3), ":");
        for (int i = 0; (recordTable[type] != null)
            && (i < recordTable[type].length); i++) {
          if ((recordTable[type][i] == null)
              || (!recordTable[type][i].equals(id))
              || (!hasRecord(4 + i)))
            continue;
          // Records 4 and up are stored in writeUTF form, while records 2 and 3 are read as plain
          // bytes.
          str = readRecordUtf(i + 4);
          result = splitString(str, link);
          closeRecordStore();
          return result;
        }
      }
      closeRecordStore();
    } catch (Exception e) {
      System.out.println(new StringBuffer("Read RMS Error:").append(e)
          .toString());
    }
    return result;
  }

  /**
   * The current store is closed first; passing true creates the named store if it does not exist
   * yet.
   */
  public static final void openRecordStore(String storeName) throws Exception {
    if (recordStore != null)
      recordStore.closeRecordStore();
    recordStore = RecordStore.openRecordStore(storeName, true);
  }

  public static final void closeRecordStore() {
    try {
      if (recordStore != null)
        recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception localException) {
    }
  }

  /**
   * Treats ids 1..getNumRecords as present, which holds while records are numbered without gaps;
   * false also comes back when no store is open.
   */
  public static final boolean hasRecord(int id) throws Exception {
    if (recordStore == null)
      return false;
    if ((id <= 0) || (id > recordStore.getNumRecords()))
      return false;
    return true;
  }

  /**
   * Updates the record when hasRecord(id) is true and otherwise appends; the appended record's id
   * comes from the store, not from this id.
   */
  public static final void saveRecord(int id, byte[] data) throws Exception {
    saveRecordRange(id, data, 0, data.length);
  }

  public static final void saveRecordRange(int id, byte[] data, int off,
      int len) throws Exception {
    if (hasRecord(id))
      updateRecordRange(id, data, off, len);
    else
      appendRecordRange(data, off, len);
  }

  public static final int appendRecord(byte[] data) throws Exception {
    return appendRecordRange(data, 0, data.length);
  }

  /**
   * Returns the record count before the add plus one, which is the new record's id while ids run
   * 1..n without gaps; -1 when no store is open.
   */
  public static final int appendRecordRange(byte[] data, int off, int len)
      throws Exception {
    if (recordStore == null)
      return -1;
    int rid = recordStore.getNumRecords();
    if (rid < 0)
      rid = 0;
    recordStore.addRecord(data, off, len);
    return rid + 1;
  }

  public static final boolean updateRecord(int id, byte[] data)
      throws Exception {
    return updateRecordRange(id, data, 0, data.length);
  }

  /**
   * Requires an open store; failures come out as exceptions, so a normal return is always true.
   */
  public static final boolean updateRecordRange(int id, byte[] data, int off,
      int len) throws Exception {
    recordStore.setRecord(id, data, off, len);
    return true;
  }

  /**
   * The record must begin with a writeUTF length prefix; null comes back for an id that hasRecord
   * rejects.
   */
  public static final String readRecordUtf(int id) throws Exception {
    String result = "";
    if (hasRecord(id)) {
      byte[] buf = recordStore.getRecord(id);
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DataInputStream dis = new DataInputStream(bais);
      result = dis.readUTF();
      dis.close();
      bais.close();
      return result;
    }
    return null;
  }

  public static final byte[] readRecordBytes(int id) throws Exception {
    if (hasRecord(id))
      return recordStore.getRecord(id);
    return null;
  }

  /**
   * The bytes are decoded with the platform's default character encoding.
   */
  public static final String readRecordString(int id) throws Exception {
    if (readRecordBytes(id) == null)
      return null;
    return new String(readRecordBytes(id));
  }

  public static final void drawRepeatedImages(Graphics g, Image img1,
      Image img2, int count, int selected, boolean drawAll, int len, int startY,
      int dY) {
    // With drawAll set, all len copies of img1 are drawn; otherwise only the first count, capped at
    // len. img2 marks slot selected % len.
    if (drawAll)
      for (int i = 0; i < len; i++)
        g.drawImage(img1, screenWidth >> 1, startY + i * dY, 17);
    for (int i = 0; i < count; i++)
      if (i < len)
        g.drawImage(img1, screenWidth >> 1, startY + i * dY, 17);
    // The marker slot wraps around; with len 4, selected 5 marks slot 1.
    if (selected >= 0)
      g.drawImage(img2, screenWidth >> 1, startY + selected % len * dY, 17);
  }

  /**
   * Draws page offset/count of items, starting at index pageNo*count (the loop's
   * pageNo*(count-1)+pageNo simplifies to that), one step apart. Page arrows are drawn at the
   * fixed point x 88, y 190.
   */
  public static final void drawPagedStrings(Graphics g, String[] items,
      int offset, int count, int x, int startY, int step, int flag) {
    int pageNo = offset / count;
    int end = 0;
    // Stops at the end of the list or after count items; for example 12 items with count 5 and
    // offset 7 draw items 5..9.
    for (int i = 0; pageNo * (count - 1) + i + pageNo < items.length; i++) {
      if (i >= count)
        break;
      g.drawString(items[(pageNo * (count - 1) + i + pageNo)], x, startY + i
          * step, flag);
    }
    pageNo++;
    // end is the page count rounded up, 3 for 12 items and count 5; pageNo is now 1-based, so the
    // forward arrow shows while a later page exists and the back arrow shows from the second page
    // on.
    end = items.length / count;
    if (items.length % count != 0)
      end++;
    if (end > pageNo)
      g.drawImage(uiImages[18],
          88 + uiImages[18].getWidth(),
          190, 20);
    if (pageNo > 1)
      g.drawImage(uiImages[17],
          88 - uiImages[17].getWidth(), 190, 24);
  }

  /**
   * Draws page offset/count of rows, with cells fromCol..toCol laid out xStep apart, so every row
   * on the page needs at least toCol+1 cells. A negative or out-of-range offset draws nothing.
   */
  public static final void drawPagedRows(Graphics g, String[][] rows,
      int offset, int count, int fromCol, int toCol, int x, int startY,
      int xStep, int yStep, int flag) {
    if ((rows == null) || (offset < 0) || (offset >= rows.length))
      return;
    int pageNo = offset / count;
    int colNo = 0;
    int end = 0;
    for (int i = 0; pageNo * count + i < rows.length; i++) {
      if (i >= count)
        break;
      colNo = 0;
      // colNo counts from 0 for each row, so the first drawn column is always at x.
      for (int k = fromCol; k <= toCol; k++) {
        g.drawString(rows[(pageNo * count + i)][k], x
            + xStep * colNo, startY + i * yStep, flag);
        colNo++;
      }
    }
    pageNo++;
    end = rows.length / count;
    if (rows.length % count != 0)
      end++;
    if (end > pageNo)
      g.drawImage(uiImages[18],
          88 + uiImages[18].getWidth(),
          190, 20);
    if (pageNo > 1)
      g.drawImage(uiImages[17],
          88 - uiImages[17].getWidth(), 190, 24);
  }

  /**
   * Draws only cells xA and xB of each row on the page, at x and x+xStep; a row too short for
   * either cell skips that cell.
   */
  public static final void drawPagedRowsColumns(Graphics g, String[][] rows,
      int offset, int count, int xA, int xB, int x, int startY,
      int xStep, int yStep, int flag) {
    if ((rows == null) || (offset < 0) || (offset >= rows.length))
      return;
    int pageNo = offset / count;
    int rowNo = 0;
    for (int i = 0; (pageNo * count + i >= 0)
        && (pageNo * count + i < rows.length); i++) {
      if (i >= count)
        break;
      rowNo = 0;
      if (rows[(pageNo * count + i)].length > xA)
        g.drawString(rows[(pageNo * count + i)][xA], x
            + xStep * 0, startY + i * yStep, flag);
      if (rows[(pageNo * count + i)].length > xB)
        g.drawString(rows[(pageNo * count + i)][xB], x
            + xStep * 1, startY + i * yStep, flag);
    }
    // The forward arrow shows while the last row's page, (length-1)/count, is after this one; for
    // example 10 rows with count 5 on page 0 give 9/5 = 1, so it shows.
    if ((rows.length > count) && ((rows.length - 1) / count > pageNo))
      g.drawImage(uiImages[18],
          88 + uiImages[18].getWidth(), 190, 20);
    if ((rows.length > count) && (pageNo > 0))
      g.drawImage(uiImages[17],
          88 - uiImages[17].getWidth(), 190, 24);
  }

  public static final int moveSelection(GameManager dCav, String[] rows,
      int idx) {
    return moveSelectionIndex(dCav, rows.length, idx);
  }

  public static final int moveSelection(GameManager dCav, String[][] rows,
      int idx) {
    return moveSelectionIndex(dCav, rows.length, idx);
  }

  /**
   * Key 16 moves up and key 15 moves down, with the index clamped to 0..len-1; key 16 is checked
   * first, so one call handles at most one key.
   */
  public static final int moveSelectionIndex(GameManager dCav, int len,
      int idx) {
    if (dCav.consumeKey(16)) {
      if (idx > 0)
        idx--;
      System.out.println(new StringBuffer("index=").append(idx)
          .append(",length=").append(len).toString());
    } else if (dCav.consumeKey(15)) {
      if (idx < len - 1)
        idx++;
      System.out.println(new StringBuffer("index=").append(idx)
          .append(",length=").append(len).toString());
    }
    return idx;
  }

  /**
   * An exception, including a null player from loadMidi failing to realize, stops the loop, so
   * later sounds stay unloaded.
   */
  public static final void loadAllSounds() {
    try {
      if (soundPlayers == null)
        soundPlayers = new Player[soundNames.length];
      for (byte i = 0; i < soundNames.length; i++) {
        soundPlayers[i] = loadMidi(new StringBuffer("/").append(soundNames[i])
            .append(".mid").toString());
        soundPlayers[i].realize();
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer("load all Sound err:").append(e)
          .toString());
    }
  }

  public static final void stopAllSounds() {
    try {
      for (byte i = 0; i < soundNames.length; i++)
        stopSound(i);
    } catch (Exception localException) {
    }
  }

  public static final void stopSound(int index) {
    try {
      if (soundPlayers[index] == null)
        return;
      soundPlayers[index].stop();
      System.gc();
    } catch (Exception localException) {
    }
  }

  /**
   * Sounds are loaded on first use. The index is remembered even while sound is off, so enabling
   * sound later starts this player.
   */
  public static final void playSound(int index) {
    try {
      if (soundPlayers == null)
        loadAllSounds();
      if (soundPlayers[index] == null)
        return;
      lastSoundIndex = (byte) index;
      if (isSoundOn()) {
        // State 100 is Player.UNREALIZED; such a player is realized before it is started.
        if (soundPlayers[index].getState() == 100)
          soundPlayers[index].realize();
        soundPlayers[index].start();
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer("playSound err:").append(e)
          .toString());
    }
  }

  public static final boolean isSoundOn() {
    return soundEnabled;
  }

  /**
   * Turning sound off stops the last played sound, and turning it on starts that sound again at
   * once.
   */
  public static final void setSoundOn(boolean sOn) {
    soundEnabled = sOn;
    if (!soundEnabled)
      stopSound(lastSoundIndex);
    else
      playSound(lastSoundIndex);
    System.out.println(new StringBuffer("setSoundOn issoundon=")
        .append(soundEnabled).toString());
  }

  /* 读取资源包索引：名字、长度、偏移、包号 */
  public static final void loadPackedResources() {
    // The index resource holds an int count, then for each entry a UTF name, an int size, an int
    // offset and a byte package number. The stream is opened through manager's class, so manager
    // must be set. A failure is only printed, and the arrays may be left partly filled.
    try {
      String filename = "Plutus_sony_K700_h";
      DataInputStream dis = new DataInputStream(manager.getClass()
          .getResourceAsStream(filename));
      packedCount = dis.readInt();
      packedNames = new String[packedCount];
      packedSizes = new int[packedCount];
      packedOffsets = new int[packedCount];
      packedFileNumbers = new byte[packedCount];
      for (int i = 0; i < packedCount; i++) {
        packedNames[i] = dis.readUTF();
        packedSizes[i] = dis.readInt();
        packedOffsets[i] = dis.readInt();
        packedFileNumbers[i] = dis.readByte();
      }
      dis.close();
    } catch (Exception e) {
      System.out.println(new StringBuffer("getFileUTF err:").append(e)
          .append(",filename=").append("Plutus_sony_K700_h").toString());
    }
  }

  /**
   * Exact-match linear search that returns the first hit, or -1; packedNames must already be
   * loaded.
   */
  private static int findPackedIndex(String name) {
    for (int i = 0; i < packedNames.length; i++) {
      if (packedNames[i].equals(name))
        return i;
    }
    return -1;
  }

  /**
   * Looks the name up in the packed index after dropping one leading slash or backslash. A hit
   * reads packedSizes bytes at packedOffsets from the numbered package; a miss loads the file as a
   * plain resource. Any failure prints a message and gives null.
   */
  public static final Image loadImage(String filename) {
    if ((filename.charAt(0) == '/') || (filename.charAt(0) == '\\')) {
      filename = filename.substring(1);
    }
    int idx = findPackedIndex(filename);
    try {
      // The package resource name is a fixed prefix followed by the entry's package number.
      if (idx >= 0) {
        String pkgName = new StringBuffer("Plutus_sony_K700.")
            .append(packedFileNumbers[idx]).toString();
        DataInputStream is = new DataInputStream(manager.getClass()
            .getResourceAsStream(pkgName));
        // skipBytes and readFully go on until all bytes are skipped or read; one skip or read
        // call may take fewer.
        is.skipBytes(packedOffsets[idx]);
        byte[] data = new byte[packedSizes[idx]];
        is.readFully(data);
        is.close();
        return Image.createImage(data, 0, data.length);
      }
      // A slash is added back because Image.createImage expects an absolute resource path.
      return Image.createImage(new StringBuffer("/").append(filename)
          .toString());
    } catch (Exception e) {
      System.out.println(new StringBuffer("getImage err:").append(e)
          .append(" filename=").append(filename).toString());
    }
    return null;
  }

  /**
   * Finds and reads the bytes the same way as loadImage and wraps them in a MIDI Player that has
   * not been realized; failures give null.
   */
  public static final Player loadMidi(String filename) {
    if ((filename.charAt(0) == '/') || (filename.charAt(0) == '\\')) {
      filename = filename.substring(1);
    }
    int idx = findPackedIndex(filename);
    try {
      if (idx >= 0) {
        String pkgName = new StringBuffer("Plutus_sony_K700.")
            .append(packedFileNumbers[idx]).toString();
        DataInputStream is = new DataInputStream(manager.getClass()
            .getResourceAsStream(pkgName));
        is.skipBytes(packedOffsets[idx]);
        byte[] data = new byte[packedSizes[idx]];
        is.readFully(data);
        is.close();
        ByteArrayInputStream pis = new ByteArrayInputStream(data);
        // The player is built from a copy of the entry held in memory, so the package stream is
        // already closed when it is used.
        return Manager.createPlayer(pis, "audio/midi");
      }
      // The fallback stream is handed to the player and is not closed here.
      InputStream is = manager.getClass().getResourceAsStream(
          new StringBuffer("/").append(filename).toString());
      return Manager.createPlayer(is, "audio/midi");
    } catch (Exception e) {
      System.out.println(new StringBuffer("getImage err:").append(e)
          .append(" filename=").append(filename).toString());
    }
    return null;
  }
}
