/*
 * Runs the game's one full-screen canvas, where an integer status picks which screen object gets
 * the logic and drawing for each frame. A background thread waits frameDelay milliseconds and then
 * repaints. Each paint first runs the current screen's logic through updateScreen and then draws
 * it. Status 1 is the start screen: it shows logos, asks the sync thread for the latest version,
 * may offer an update, and then builds the screens one per frame before moving to the menu. Key
 * presses are latched into a flag array that screens read through consumeKey, and the array is
 * cleared after each update.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameManager extends Canvas implements Runnable {
    /**
     * One latch per logical key, indexed 0-19 as produced by mapKeyCode. A flag is set on press
     * and is only reset by consumeKey, clearKeys or setKey, because keyReleased does nothing.
     */
    private boolean[] keyStates;
    public int status;
    public Image logo;
    public int tick;
    /**
     * Index of the current entry in stack. It stays at -1 until the first changeStatus, and
     * popStatus never lowers it below 0.
     */
    private byte stackTop;
    private int[] stack;
    private Thread thread;
    /**
     * Milliseconds the run loop waits before each repaint. The start screen sets it to 10 and then
     * to 40.
     */
    public long frameDelay;
    /**
     * Static so that showCanvas and showDisplayable can switch the display without holding a
     * GameManager reference.
     */
    private static GameMidlet midlet;
    private static GameManager instance;
    /**
     * Set once the logout message has been queued in status 9, so that the next frame exits
     * instead of sending the message again.
     */
    public static boolean logoutSent;
    public static boolean updateAvailable;
    public static boolean checkingUpdate;
    public GameMenu menuScreen;
    public TextInput textInput;
    public TradeScreen tradeScreen;
    public BankScreen bankScreen;
    public ResourceLoader resourceLoader;
    public EventScreen eventScreen;
    public GameScene sceneScreen;
    public PlayerInfo playerInfo;
    public String[] updateMessages;

    public GameManager(GameMidlet midlet) {
        this.keyStates = new boolean[20];
        this.tick = 0;
        this.stackTop = -1;
        this.stack = new int[16];
        this.frameDelay = 80L;
        try {
            GameManager.midlet = midlet;
            this.setFullScreenMode(true);
            GameManager.instance = this;
            GameUtil.manager = this;
            GameUtil.screenWidth = this.getWidth();
            GameUtil.screenHeight = this.getHeight();
            // GameUtil.manager and the screen size are assigned first, presumably because the
            // resource and UI loaders that follow may read them.
            GameUtil.loadPackedResources();
            GameUtil.loadUiImages();
            this.status = 1;
            this.logo = GameUtil.loadImage("/monternet.png");
            this.textInput = new TextInput(this);
            GameUtil.gameState = new GameState(this);
            GameUtil.syncThread = new GameSyncThread();
            GameUtil.syncThread.startThread();
            // The repaint thread starts last, after status, logo and game state exist, because its
            // first paint goes straight into drawStartScreen.
            this.startThread();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("GameManager init:").append(ex).toString());
        }
    }
    // Turns a dotted version string into a comparable number: first part * 10000 plus second part * 100
    // plus the third (each part of a MIDlet version is 0-99).
    private long parseVersion(String v) {
        final String[] parts = GameUtil.splitString(v, ".");
        long result = 0;
        // Parts past the third are added unweighted. For example "1.2.3" gives 10000 + 200 + 3 =
        // 10203.
        for (byte i = 0; i < parts.length; ++i) {
            if (i == 0) {
                result += GameUtil.parseIntOrNeg(parts[i]) * 10000;
            } else if (i == 1) {
                result += GameUtil.parseIntOrNeg(parts[i]) * 100;
            } else {
                result += GameUtil.parseIntOrNeg(parts[i]);
            }
        }
        return result;
    }
    /**
     * Every switch to a new screen goes through here, so the status stack holds the navigation
     * history that goBack relies on.
     */
    public final void changeStatus(final int nStatus) {
        this.status = nStatus;
        this.pushStatus(nStatus);
        showCanvas();
        // Clears the latched keys so that the press which triggered the switch is not seen again
        // by the new screen.
        this.clearKeys();
        System.gc();
    }

    /**
     * Returns to the previous pushed status. Call it only after at least one changeStatus. At the
     * bottom entry the status stays the same, for example a stack of [2, 4] goes to 2 and then
     * remains 2.
     */
    public final void goBack() {
        this.popStatus();
        this.status = this.stack[this.stackTop];
        showCanvas();
    }

    public static final void showDisplayable(final Displayable d) {
        Display.getDisplay(GameManager.midlet).setCurrent(d);
    }

    public static final void showCanvas() {
        Display.getDisplay(GameManager.midlet).setCurrent(GameManager.instance);
    }

    /**
     * Forces a synchronous paint, which also runs updateScreen, from the calling thread.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * tick works as the start-screen clock, and the steps are keyed to exact tick values. Tick 20
     * and tick 38 swap the logo, and 38 also speeds frames to 10 ms. Tick 40 starts the version
     * check. Ticks 45-100 build one screen each, and 140 moves to the menu.
     */
    public final void drawStartScreen(final Graphics g) {
        // tick stays frozen while the version check is pending or the update prompt is shown, so
        // the loading steps wait for both.
        if (!GameManager.updateAvailable && !GameManager.checkingUpdate) {
            ++this.tick;
        }
        if (this.tick == 20) {
            this.logo = GameUtil.loadImage("/logo.png");
        }
        else if (this.tick == 38) {
            this.logo = GameUtil.loadImage("/chnrlogo.png");
            this.frameDelay = 10L;
        }
        // At tick 40 the tick is bumped to 41 right away, so the request is scheduled only once.
        // After that this block runs on every frame until the response arrives.
        if (this.tick == 40 || GameManager.checkingUpdate) {
            if (!GameManager.checkingUpdate && this.tick == 40) {
                ++this.tick;
                GameUtil.syncThread.scheduleReceive();
                GameManager.checkingUpdate = true;
            }
            if (GameManager.checkingUpdate && GameUtil.syncThread.responseReady) {
                GameManager.checkingUpdate = false;
                final String latestVersion = GameUtil.syncThread.versionInfo;
                GameUtil.syncThread.versionInfo = null;
                System.out.println(new StringBuffer("str=").append(latestVersion).toString());
                // A missing reply leaves updateAvailable false. Otherwise both versions go through
                // parseVersion, so "1.3.0" beats "1.2.9" (10300 > 10209).
                if (latestVersion != null && this.parseVersion(latestVersion) > this.parseVersion(GameManager.midlet.getAppProperty("MIDlet-Version"))) {
                    GameManager.updateAvailable = true;
                } else {
                    GameManager.updateAvailable = false;
                }
            }
            if (GameManager.updateAvailable) {
                this.updateMessages = new String[] { "系统为您检测到最新", "版本，是否需要更新?", "按确定程序将自动更", "新版本，按返回将继续", "试玩当前版本." };
            }
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.drawImage(this.logo, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        // While waiting, or before tick 41, only the logo is drawn. The update prompt is drawn
        // only after the check finds a newer version.
        if (GameManager.updateAvailable || this.tick <= 40 || GameManager.checkingUpdate) {
            if (this.tick > 40 && GameManager.updateAvailable) {
                GameUtil.drawMenu(g, GameManager.instance, 0, -1, 3, this.updateMessages, null, (byte)this.updateMessages.length);
                // Keys 0 and 1 accept the update, open the download request through the platform
                // and then exit. Exit also happens if the request throws.
                if (this.consumeKey(0) || this.consumeKey(1)) {
                    try {
                        final String jadName = new StringBuffer("CHRSPlutus_SonyEri_K700_4").append("_4").toString();
                        final String url = new StringBuffer("http://203.0.113.10:88/download/sony/").append(jadName).append(".jad").toString();
                        GameManager.midlet.platformRequest(url);
                        this.exitGame();
                    } catch (Exception e2) {
                        this.exitGame();
                    }
                }
                else if (this.consumeKey(2)) {
                    GameManager.updateAvailable = false;
                }
            }
            return;
        }
        // The screen constructors are spread over separate frames so that the loading bar keeps
        // redrawing between them.
        if (this.tick > 40) {
            // Screens are created one per frame while the loading bar advances.
            if (this.tick == 45) {
                this.menuScreen = new GameMenu(this);
            }
            else if (this.tick == 50) {
                this.tradeScreen = new TradeScreen(this);
            }
            else if (this.tick == 60) {
                this.bankScreen = new BankScreen(this);
            }
            else if (this.tick == 70) {
                this.resourceLoader = new ResourceLoader(this);
            }
            else if (this.tick == 80) {
                this.eventScreen = new EventScreen(this);
            }
            else if (this.tick == 90) {
                this.sceneScreen = new GameScene(this);
            }
            else if (this.tick == 100) {
                this.playerInfo = new PlayerInfo(this);
            }
            else if (this.tick >= 140) {
                this.tick = 140;
                this.frameDelay = 40L;
                // tick is clamped at 140 and the frame delay is set to 40 ms before switching to
                // the menu (status 2).
                this.changeStatus(2);
            }
            g.setColor(0);
            g.drawRect((GameUtil.screenWidth - 82) / 2, GameUtil.screenHeight - 40, 82, 2);
            g.setColor(255, 0, 0);
            // The red fill grows from 1 pixel at tick 40 to 81 pixels at tick 140 inside the
            // 82-wide frame. For example, tick 90 gives (50 * 80 / 100) + 1 = 41.
            g.fillRect(GameUtil.screenWidth - 80 >> 1, GameUtil.screenHeight - 39, (this.tick - 40) * 80 / 100 + 1, 1);
        }
    }

    public final void paint(final Graphics g) {
        // Logic runs inside paint, so game state advances exactly once per drawn frame, whether
        // the paint came from the run loop or from repaintNow.
        this.updateScreen();
        try {
            switch (this.status) {
                case 1: {
                    this.drawStartScreen(g);
                    break;
                }
                case 2: {
                    // In the menu status, the scene is drawn underneath only when
                    // GameUtil.drawOverlay is set.
                    if (GameUtil.drawOverlay) {
                        this.sceneScreen.paint(g);
                    }
                    this.menuScreen.paint(g);
                    break;
                }
                case 3: {
                    this.resourceLoader.paint(g);
                    break;
                }
                case 4: {
                    this.sceneScreen.paint(g);
                    break;
                }
                case 5: {
                    this.bankScreen.paint(g);
                    break;
                }
                case 6: {
                    this.tradeScreen.paint(g);
                    break;
                }
                case 7: {
                    this.playerInfo.paint(g);
                    break;
                }
                case 8: {
                    this.sceneScreen.paint(g);
                    // The event screen is painted over the scene, which serves as its backdrop.
                    this.eventScreen.paint(g);
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("paint err:").append(e).append(",intStatus=").append(this.status).toString());
        }
    }

    /**
     * Frame pacing comes from a yield-spinning wait followed by a blocking serviceRepaints. Each
     * frame therefore lasts frameDelay plus the paint time. Exceptions are logged so that the loop
     * never ends.
     */
    public final void run() {
        while (true) {
            try {
                final long frameStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - frameStart < this.frameDelay) {
                    Thread.yield();
                    Thread.yield();
                }
                this.repaint();
                this.serviceRepaints();
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer("run err:").append(ex).append(",intStatus=").append(this.status).toString());
            }
        }
    }

    /**
     * Status 9 has logic here but no case in paint, so nothing new is drawn while it runs.
     */
    private void updateScreen() {
        switch (this.status) {
            case 1: {
                // Status 1 and status 3 do not clear keys here. The start screen reads its keys
                // through consumeKey instead.
                if (GameUtil.isSoundOn()) {
                    GameUtil.playSound(0);
                    break;
                }
                break;
            }
            case 2: {
                if (GameUtil.isSoundOn()) {
                    GameUtil.playSound(0);
                }
                this.menuScreen.update();
                this.clearKeys();
                break;
            }
            case 3: {
                if (GameUtil.isSoundOn()) {
                    GameUtil.stopAllSounds();
                }
                this.resourceLoader.update();
                break;
            }
            case 4: {
                this.sceneScreen.update();
                this.clearKeys();
                break;
            }
            case 5: {
                this.bankScreen.logicProcess();
                this.clearKeys();
                break;
            }
            case 6: {
                this.tradeScreen.update();
                this.clearKeys();
                break;
            }
            case 7: {
                this.playerInfo.update();
                this.clearKeys();
                break;
            }
            case 8: {
                // update returns true when the event is finished. The three GameUtil flags are
                // then reset before returning to the screen that opened the event.
                if (this.eventScreen.update(GameUtil.tileType)) {
                    GameUtil.connected = false;
                    GameUtil.exitRequested = false;
                    GameUtil.needsRefresh = false;
                    this.goBack();
                }
                this.clearKeys();
                break;
            }
            case 9: {
                if (!GameManager.logoutSent) {
                    // On its first frame, status 9 queues a message built from "000_", the score
                    // text and the pin code. It then sleeps 800 ms, and the next frame calls
                    // exitGame.
                    GameUtil.syncThread.submit(new StringBuffer("000_").append(GameUtil.gameState.scoreText).append("_").append(GameUtil.gameState.pinCode).toString());
                    GameManager.logoutSent = true;
                    GameUtil.sleep(800L);
                    break;
                }
                this.exitGame();
                break;
            }
        }
    }

    private void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
        }
        this.thread.start();
    }

    /**
     * Drops references to the screens and game state before asking the midlet to exit.
     */
    public final void exitGame() {
        this.bankScreen = null;
        this.eventScreen = null;
        this.sceneScreen = null;
        GameUtil.gameState = null;
        this.tradeScreen = null;
        this.playerInfo = null;
        this.menuScreen = null;
        this.textInput = null;
        System.gc();
        GameManager.midlet.exitGame();
    }

    /**
     * Reads a latched key once: a second call in the same frame returns false unless the key is
     * pressed again.
     */
    public final boolean consumeKey(final int key) {
        final boolean pressed = this.keyStates[key];
        this.keyStates[key] = false;
        return pressed;
    }

    public final boolean isKeyDown(final int key) {
        return this.keyStates[key];
    }

    public final void keyPressed(final int keyCode) {
        this.setKeyAt(this.keyStates, this.mapKeyCode(keyCode), true);
    }

    /**
     * Left empty on purpose: a key stays latched until it is consumed or cleared, so short taps
     * between frames are not lost.
     */
    public final void keyReleased(final int keyCode) {
    }

    private void setKeyAt(final boolean[] keys, final byte key, final boolean pressed) {
        // Unmapped keys come in as -1 and are ignored.
        if (key >= 0) keys[key] = pressed;
    }

    /**
     * Lets other code set or reset a logical key directly. key must be 0-19.
     */
    public final void setKey(final byte key, final boolean pressed) {
        this.keyStates[key] = pressed;
    }

    /**
     * Digits map to 0-9 → 3-12, # maps to 13 and * to 14. The negative device codes map to 0-2 and
     * 15-19, where 0 and 1 serve as accept and 2 as back on the update prompt. Any other code
     * returns -1, which setKeyAt ignores.
     */
    private byte mapKeyCode(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 3;
            case Canvas.KEY_NUM1:
                return 4;
            case Canvas.KEY_NUM2:
                return 5;
            case Canvas.KEY_NUM3:
                return 6;
            case Canvas.KEY_NUM4:
                return 7;
            case Canvas.KEY_NUM5:
                return 8;
            case Canvas.KEY_NUM6:
                return 9;
            case Canvas.KEY_NUM7:
                return 10;
            case Canvas.KEY_NUM8:
                return 11;
            case Canvas.KEY_NUM9:
                return 12;
            case Canvas.KEY_STAR:
                return 14;
            case Canvas.KEY_POUND:
                return 13;
            case -1:
                return 16;
            case -2:
                return 15;
            case -3:
                return 18;
            case -4:
                return 17;
            case -5:
                return 1;
            case -6:
                return 0;
            case -7:
                return 2;
            case -8:
                return 19;
            default:
                return -1;
        }
    }

    // When the status stack is full, the upper half is shifted down to make room.
    private void pushStatus(final int newStatus) {
        // With a full stack (top 15), entries 8-15 move down to 0-7 and top becomes 7, so the new
        // status lands at index 8. The oldest eight entries are dropped.
        if (this.stackTop == 15) {
            for (int i = 8; i < 16; ++i) {
                this.stack[i - 8] = this.stack[i];
            }
            this.stackTop -= 8;
        }
        this.stack[++this.stackTop] = newStatus;
    }

    private void popStatus() {
        // Index 0 is never removed, so goBack can always read a valid entry once something has
        // been pushed.
        if (this.stackTop > 0) {
            --this.stackTop;
        }
    }

    public final void clearKeys() {
        for (int i = 0; i < this.keyStates.length; ++i) {
            this.keyStates[i] = false;
        }
    }

    public final String readUtfLine(final String file, final int line) {
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(file);
            final DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < line; ++i) {
                dis.readUTF();
            }
            return dis.readUTF();
        }
        catch (Exception e) {
            // A missing resource makes getResourceAsStream return null, and a short file throws an
            // EOFException. Both land here, and the method then returns an empty string instead of
            // throwing.
            System.out.println(new StringBuffer("getFileUTF err:").append(e).toString());
            return "";
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception e) {
            }
        }
    }
    
}
