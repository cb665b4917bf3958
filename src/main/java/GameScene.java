/*
 * Runs the board screen of a MIDP game: update() runs one logic tick and paint() draws one frame,
 * and both branch on phase, on a set of shared flags and on the manager's status. A press of key 1
 * starts a roll in updateDice, either random or set by hand with arrow keys. resolveRoll then
 * checks the player's energy against the roll, picks the destination tile and queues a move
 * request; after a ten-tick dice animation, updateMovement walks node by node along pathPoints,
 * scrolling the map in four sub-steps per tile. Tile prompts, bank offers and errors are appended
 * with showDialog and consumed by key handling in updateLogic, which skips all later steps while a
 * dialog is pending and no card event runs. Requests wait in an eight-slot ring and go to the
 * shared GameSyncThread one at a time, and waitingNetwork stalls logic until it is cleared or 18
 * seconds pass. Map drawing and walking rely on loadMap, which runs when GameUtil.autoSave is set
 * and fills pathPoints, mapObjects and the sprite arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game scene: map rendering, player movement, dice, popups, network sync, and status panels.
 */
public final class GameScene {
    // Reference to GameManager
    public GameManager game;
    // Current player state
    public GameState player;
    // Default font
    public Font font;
    // Font line height
    public byte fontHeight;
    // Screen width
    public int screenWidth;
    // Screen height
    public int screenHeight;
    // Per-step map scroll in X
    private int stepX = 0;
    // Per-step map scroll in Y
    private int stepY = 0;
    // Current movement sub-step (4 when a new tile starts)
    private int moveStep;
    // Remaining X distance to move
    private int remainX;
    // Remaining Y distance to move
    private int remainY;
    // Whether player is moving
    private boolean walking = false;
    // Player screen X position
    private int playerScreenX;
    // Player screen Y position
    private int playerScreenY;
    // Map horizontal offset
    public int mapOffsetX;
    // Map vertical offset
    public int mapOffsetY;
    // Background horizontal offset
    public int bgOffsetX;
    // Background vertical offset
    public int bgOffsetY;
    // Background tile width
    public int bgTileWidth;
    // Background tile height
    public int bgTileHeight;
    // Map objects: [image, ?, ?, x, y]
    private short[][] mapObjects;
    // Path points: [tile type, x, y]
    public short[][] pathPoints;
    // HUD panel icons
    public Image[] hudImages;
    // HUD icon animation frame
    private int iconFrame = 0;
    // Text display widths
    private short[] textWidths;
    // Text scroll offsets
    private short[] textScrollOffsets;
    // Billboard ticker texts
    public String[] tickerTexts;
    // Billboard ticker index
    public byte tickerIndex = 0;
    // Primary message queue: [speaker, text]
    public String[][] storyLines;
    // Primary message index
    public short storyIndex = 0;
    // Secondary message index
    public short altStoryIndex = 0;
    // Message timer
    private short messageTimer = 0;
    // Secondary message queue: [speaker, text]
    public String[][] altStoryLines;
    // Current message text
    public String[] messageLines;
    // Message scroll state
    private byte messageScroll = -1;
    // Dialog box background
    private Image messageRowImage;
    // Message box state (0 primary queue, 1 secondary queue)
    private byte messageSource;
    // Notice bar text scroll X
    private short noticeScroll = 0;
    // Notice bar image
    public Image noticeImage;
    // Overlay icon drawn above the player
    public Image effectImage;
    // Current path node index
    public int currentNode = 0;
    // Sprite Y offset
    public byte spriteOffsetY = 0;
    // Sprite X offset
    public byte spriteOffsetX = 0;
    // Player facing direction
    private byte facing = 0;
    // Walk animation frame offsets
    private static final byte[] frameOffsets = { 0, 1, 0, 2 };
    // Animation frame index (0-3)
    private byte animIndex = 0;
    // Avatar image width
    private short bodyWidth;
    // Avatar image height
    private short bodyHeight;
    // Player sprites (three frames per direction)
    public static Image[] playerDirSprites;
    // Sprite sets for other players
    public static Image[][] otherPlayerSprites;
    // Shadow frames by direction
    private Image[] shadowImages;
    // Emote icons
    public Image[] emoteIcons;
    // Emote bubble
    public Image[] emoteBubbles;
    // Emote icon index
    public int emoteIndex = 0;
    // Emote bubble index
    public int bubbleIndex = 0;
    // Emote draw X
    public int bubbleX = 0;
    // Emote draw Y
    public int bubbleY = 0;
    // NPC image names
    public String[][] npcTypeNames = {
        { "NPC-f1", "NPC-f2", "NPC-f3", "NPC-f4" },
        { "NPC-fr1", "NPC-fr2", "NPC-fr3", "NPC-fr4" },
        { "NPC-fm1", "NPC-fm2" },
        { "NPC-bg1", "NPC-bg2" },
        { "NPC-ld1", "NPC-ld2" },
        { "NPC-gy1", "NPC-gy2", "NPC-gy3" },
        { "NPC-jp1", "NPC-jp2" }
    };
    // Dice rolling state
    public boolean diceRolling = false;
    // Dice animation state
    public boolean diceAnimating = false;
    // Dice face frames
    public Image[] diceFaces = null;
    // Dice border frame
    public Image diceFrame;
    // Dice values buffer
    private byte[] diceValues = new byte[GameUtil.diceCount];
    // Dice roll timer
    private int rollTimer = 0;
    // Current roll total (steps left to walk)
    private byte diceTotal = 0;
    // Selected die index (manual mode)
    private byte selectedDie = 0;
    // Current die face (manual mode)
    private byte dieFace = 0;
    // Waiting for network flag
    public boolean waitingNetwork = false;
    // Request timestamp
    public long requestTime = 0L;
    // Network sync thread
    public GameSyncThread network;
    // Card event active
    public boolean eventActive = false;
    // Event popup open
    public boolean popupActive = false;
    // Event confirm pressed
    public boolean actionPressed = false;
    // Resource exhausted flag (stops walking/turn)
    public boolean exhausted = false;
    // Tile prompt open
    public boolean dialogOpen = false;
    // Event box timer
    public byte eventTimer = -1;
    // Show popup menu
    public boolean showPopup = false;
    // Auto-roll flag
    public boolean autoRoll;
    // Emote bubble type (0-5)
    public byte bubbleType = -1;
    // Event bubble type (mapped from card type)
    public byte bubbleStyle;
    // Event mode applied on confirm
    public byte eventMode = -1;
    // Event input roll count
    public int rollCount = 0;
    // Credit added when the event popup closes
    public int maxRolls = 0;
    // Bank tiles passed
    public int treasureCount = 0;
    // Current tile
    public int currentTile = 0;
    // Card type 8 reward value
    public long rewardMoney = 0L;
    // Card type 8 reward value
    public long rewardPoints = 0L;
    // Card type 8 info text
    public String[] pendingLines;
    // Popup text lines
    public String[] popupLines;
    // Popup text lines
    public String[] eventLines;
    // Menu options
    public String[] menuLines;
    // Reward table index
    public int rewardIndex = 0;
    // Reward table
    public String[][] rewardList;
    // NPC dialog text blocks
    public String[][] dialogLines;
    // Dialog commands
    public byte[] dialogCommands;
    // Dialog types
    public byte[] dialogTypes;
    // Dialog block index
    public byte dialogIndex = 0;
    // Render context
    public Graphics graphics = null;
    
    // Pending target tile id
    public byte pendingTile = -1;
    // Frame counter for waiting
    public int frameTimer = 0;
    // Other players' info rows
    public String[][] effectInfo;
    // Other players' grade stars
    public byte[][] effectStates;
    // Other players' emote icon ids
    public byte[] effectIds;
    // Other players' emote timers
    public byte[] effectTimers;
    // Click effect id
    public byte clickEffect;
    // Click effect timer
    public byte clickTimer;
    // Map object images
    private Image[] objectImages;
    
    // Error label
    public String errorLog;
    // Phase: 1 gameplay, 2 error screen
    public int phase = 1;

    
    // Network request queue
    private int queueHead = -1;
    // Network request queue
    private int queueTail = -1;
    // Current network step
    public byte netStep = -1;
    // Network request queue
    public String[][] netQueue;
    // Network wait timer
    private int waitTimer;
    // Grade star icons
    public Image[] starImages;
    // Grade star assignment
    public byte[] grades;
    // Star icon names
    public String[] starImageNames = { "xingxing1", "xingxing2", "xingxing3", "xingxing4", "xingxing5", "xingxing6" };
    // Star thresholds
    public short[] gradeValues = { 1, 2, 4, 8, 16, 32 };
    
    /**
     * Copies screen size, sync thread and player state from GameUtil, so those must be set before
     * the scene is built. The font height is cast to a byte.
     */
    public GameScene(GameManager game) {
        this.game = game;
        this.screenWidth = GameUtil.screenWidth;
        this.screenHeight = GameUtil.screenHeight;
        this.network = GameUtil.syncThread;
        this.player = GameUtil.gameState;
        this.font = GameUtil.getSmallFont();
        this.fontHeight = (byte)this.font.getHeight();
        // Hands this scene to the shared sync thread through its game field. A null
        // GameUtil.syncThread would throw here.
        this.network.game = this;
    }
    // Splits a grade total into star icon indices (at most five stars)
    public final byte[] splitIntoGrades(int total, byte[] result) {
        // A zero or negative total returns the given array untouched, which may be null or hold
        // stale grades.
        if (total <= 0) return result;
        // An existing result of five or more entries is returned unchanged when every entry is
        // already the top grade.
        if (result != null && result.length >= 5) {
            byte maxGrade = (byte) (this.gradeValues.length - 1);
            byte index;
            for (index = 0; index < result.length; index++) {
                if (result[index] != maxGrade) {
                    // Jumping past the end both stops the loop and makes the equality check below
                    // fail, so a single lower entry forces a recount.
                    index = (byte) (result.length + 2);
                }
            }
            if (index == result.length) {
                return result;
            }
        }
        
        // Caps the total at 5 × 32 = 160, the most that five top-grade stars can show.
        if (total > 5 * this.gradeValues[this.gradeValues.length - 1]) {
            total = 5 * this.gradeValues[this.gradeValues.length - 1];
        }
        
        if (this.starImages == null) {
            this.starImages = GameUtil.loadImages(this.starImageNames);
        }
        
        int remaining = total;
        int starCount = 0;
        System.out.println(new StringBuffer("grades=").append(total).toString());
        
        // The first pass counts stars greedily from the largest threshold down. For 45 that is 32,
        // 8, 4 and 1, so starCount is 4 and the remainder ends at 0.
        for (byte grade = (byte) (this.gradeValues.length - 1); grade >= 0; grade--) {
            int count;
            if ((count = remaining / this.gradeValues[grade]) > 0) {
                starCount += count;
            }
            
            remaining -= count * this.gradeValues[grade];
        }
        
        // Six distinct stars are possible: 63 = 32+16+8+4+2+1. It is cut to five here, and the
        // second pass then runs out of slots before the smallest grade, so 63 shows grades
        // {5,4,3,2,1}.
        if (starCount > 5) {
            starCount = 5;
        }
        
        if (starCount == 0) {
            return null;
        }
        // A caller's array of the right length is reused and overwritten in place, so the returned
        // array may be the one passed in.
        if (result == null || result.length != starCount) {
            result = new byte[starCount];
        }
        
        int rest = total;
        byte slot = 0;
        // The second pass fills slots from the top grade down to grade 0. For 45 the array ends as
        // {5, 3, 2, 0}.
        for (byte grade = (byte) (this.gradeValues.length - 1); grade >= 0; grade--) {
            int count;
            if ((count = rest / this.gradeValues[grade]) > 0) {
                // The slot bound stops filling once the array is full, dropping the lowest grades
                // that did not fit.
                for (byte n = 0; n < count && slot <= result.length - 1; n++) {
                    result[slot++] = grade;
                }
            }
            
            rest -= count * this.gradeValues[grade];
        }
        
        return result;
    }

    /**
     * Phase 2 draws errorLog split at '#'. update() sets phase back to 1 on its next tick, and
     * other phase values draw nothing.
     */
    public final void paint(Graphics g) {
        switch (this.phase) {
            case 1:
                this.paintGaming(g);
                return;
            case 2:
                GameUtil.drawWrappedText(g, this.errorLog, "#");
                break;
            default:
                break;
        }

    }
    // Gameplay paint

    private void paintGaming(Graphics graphics) {
        // Records the last section reached, so the catch at the end can log where an exception was
        // thrown.
        int logicIndex = 0;
        
        try {
            graphics.setFont(this.font);
            // The popup menu replaces the whole frame; nothing else is drawn beneath it.
            if (this.showPopup) {
                GameUtil.drawMenu(graphics, this.game, 1, -1, 1, this.popupLines, null, (byte)this.popupLines.length);

                return;
            }

            // During a roll and the short animation after it, only the dice are drawn, without map
            // or HUD.
            if (this.diceRolling || this.diceAnimating) {
                this.paintDice(graphics, this.diceFaces);
                return;
            }
            // Keeps the first Graphics handed in. updateLogic later passes this field to
            // GameUtil.wrapText when it builds message lines, so message text needs at least one
            // frame painted first.
            if (this.graphics == null) {
                this.graphics = graphics;
            }


            // While autoSave is set the map is still waiting for loadMap, so no background is
            // drawn. If hasError is also set, a gray screen with a centered notice replaces the
            // frame.
            if (GameUtil.autoSave || this.diceRolling) {
                if (GameUtil.hasError) {
                    graphics.setColor(60, 60, 60);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(255, 255, 255);
                    if (GameUtil.hasError) {
                        graphics.drawString("\u804c\u4e1a\u66f4\u6539,\u52a0\u8f7d\u65b0\u7684\u4eba\u7269\u56fe\u50cf...", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    }

                    return;
                }
            }
            else {
                // Draws the tiled background and then the map objects. The second argument is not
                // read by paintBackground.
                this.paintBackground(graphics, 4);
            }

            logicIndex = 1;
            if (!this.diceRolling) {
                graphics.setColor(255, 0, 0);
                if (GameUtil.billboards != null && this.tickerTexts != null) {
                    if (this.tickerIndex < 0 || this.tickerIndex >= this.tickerTexts.length) {
                        this.tickerIndex = 0;
                    }
                    
                    // Every billboard shows the same text and shares one scroll offset, which
                    // moves 2 px for each billboard drawn in a frame. A billboard counts as
                    // visible with a 20 to 30 px margin around the screen.
                    for(byte i = 0; i < GameUtil.billboards.length; ++i) {
                        // Billboard positions are map coordinates; adding mapOffsetX/Y turns them
                        // into screen coordinates. The +1 shifts the text box one pixel right.
                        int x = GameUtil.billboards[i][0] + 1 + this.mapOffsetX;
                        int y = GameUtil.billboards[i][1] + this.mapOffsetY;
                        // Each billboard is a 56 × 17 px text window, and the clip keeps the
                        // scrolling text inside it.
                        if (x > -20 && x + 56 < this.screenWidth + 30 && y > -20 && y + 17 < this.screenHeight + 30) {
                            graphics.setClip(x, y, 56, 17);
                            graphics.drawString(this.tickerTexts[this.tickerIndex], x + this.textScrollOffsets[this.tickerIndex], y + (17 - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                            // Moves the text 2 px left. textScrollOffsets and textWidths come from
                            // prepareTextWidths and must have one entry per ticker text.
                            this.textScrollOffsets[this.tickerIndex] -= 2;
                            // When the text's right end has passed the window's left edge, the
                            // offset resets to 56 (the window width, so the next text enters from
                            // the right) and the ticker moves to the next text, wrapping to 0.
                            if (this.textScrollOffsets[this.tickerIndex] + this.textWidths[this.tickerIndex] < 0) {
                                this.textScrollOffsets[this.tickerIndex] = 56;
                                ++this.tickerIndex;
                                if (this.tickerIndex >= this.tickerTexts.length) {
                                    this.tickerIndex = 0;
                                }
                            }
                            
                            // Restores the full-screen clip so later drawing is not confined to
                            // the last billboard.
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                    }
                }
                // Draws other players, the local sprite and the corner panels over the map.
                this.paintPlayerHud(graphics);
            }


            if (!this.diceRolling && GameUtil.noticeTexts != null) {
                if (this.noticeImage == null) {
                    // The notice bar image is loaded and faded once, then cached for later frames.
                    this.noticeImage = this.fadeImage(GameUtil.loadImage("/notice.png"), 2);
                }
                
                // The notice bar is anchored at the screen's top-left. The right-hand HUD panel is
                // shifted below it while notices exist.
                graphics.drawImage(this.noticeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0, 0, 0);
                short noticeIndex;
                // GameUtil.noticeIndex selects the notice item, and noticeWidths holds the width used as
                // each item's scroll span.
                if ((noticeIndex = GameUtil.noticeIndex) < GameUtil.noticeTexts.length) {
                    // Draws the current notice at noticeScroll, vertically centered in the bar,
                    // and scrolls it 2 px per frame.
                    graphics.drawString(GameUtil.noticeTexts[noticeIndex], this.noticeScroll, (this.noticeImage.getHeight() - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    this.noticeScroll -= 2;
                    // Once the current item's right end passes screenWidth - 50, the following
                    // item is drawn 50 px behind it, so two items can share the bar.
                    if (this.noticeScroll + GameUtil.noticeWidths[noticeIndex] < this.screenWidth - 50 && noticeIndex + 1 < GameUtil.noticeTexts.length) {
                        graphics.drawString(GameUtil.noticeTexts[noticeIndex + 1], this.noticeScroll + GameUtil.noticeWidths[noticeIndex] + 50, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    // After the current item has left the screen, the index advances and the
                    // scroll jumps forward by width + 50, so the next item continues from where it
                    // was just drawn. For width 120 and scroll -121, the new scroll is -121 + 170
                    // = 49, the same x the follower had.
                    if (this.noticeScroll + GameUtil.noticeWidths[noticeIndex] < 0) {
                        GameUtil.noticeIndex++;
                        this.noticeScroll += GameUtil.noticeWidths[noticeIndex] + 50;
                    }
                }
                
                // After the last item, the index wraps to the first and scrolling restarts at the
                // right screen edge.
                if (GameUtil.noticeIndex >= GameUtil.noticeTexts.length) {
                    GameUtil.noticeIndex = 0;
                    this.noticeScroll = (short)this.screenWidth;
                }
            }
            logicIndex = 2;
            if (!this.diceRolling && this.messageLines != null && this.messageSource >= 0) {
                int boxHeight;
                // The box is sized for at most three rows of the row image plus 1 px gaps. With a
                // 20 px row image, three or more lines give 62 px, two lines give 41 and one line
                // gives 20 after the decrement below.
                if (this.messageLines.length >= 3) {
                    boxHeight = this.messageRowImage.getHeight() * 3 + 2;
                }
                else {
                    boxHeight = this.messageRowImage.getHeight() * this.messageLines.length + 1;
                }
                if (this.messageLines.length == 1)
                    boxHeight--;

                int boxY = this.screenHeight - boxHeight;
                // Four row images are drawn, but the clip to the box height hides the rows that do
                // not fit.
                graphics.setClip(0, boxY, this.screenWidth, boxHeight);

                byte row = 0;
                while (row <= 3) {
                    graphics.drawImage(this.messageRowImage, 0, boxY + (this.messageRowImage.getHeight() + 1) * row, Graphics.TOP | Graphics.LEFT);
                    row++;
                }

                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Text is dark red for the primary queue and dark blue for the secondary one.
                if (this.messageSource == 0) {
                    graphics.setColor(100, 0, 0);
                }
                else {
                    graphics.setColor(0, 20, 70);
                }

                // One pixel down, so the text sits inside the first row image, below the box top.
                boxY++;
                row = 0;
                // Shows up to three wrapped lines starting at messageScroll. updateLogic advances
                // messageScroll as the message ages.
                while (row < 3 && row + this.messageScroll < this.messageLines.length) {
                    graphics.drawString(this.messageLines[this.messageScroll + row], 10,
                                        boxY + (this.messageRowImage.getHeight() - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    boxY += this.messageRowImage.getHeight() + 1;
                    row++;
                }
            }

            logicIndex = 21;
            // While a request is outstanding and the player stands still, a centered box with a
            // waiting message is drawn and the rest of the frame is skipped.
            if (this.waitingNetwork && !this.walking && !this.diceRolling) {
                this.paintDialogBox(graphics, this.screenHeight - 20 >> 1, this.screenWidth - 60, 20);
                graphics.setColor(50, 50, 50);
                graphics.drawString("\u7f51\u7edc\u8fde\u63a5\u4e2d...", this.screenWidth >> 1, this.screenHeight - 14 >> 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            logicIndex = 22;
            // The dialog queue is drawn only in status 4, with no card event, no wait and a
            // non-null current block; the block's dialog type is passed to drawMenu.
            if (!this.eventActive && this.game.status == 4 && !this.waitingNetwork && this.dialogLines != null && !this.diceRolling
                && this.dialogIndex < this.dialogLines.length && this.dialogLines[this.dialogIndex] != null) {
                if (this.dialogIndex < 0) {
                    this.dialogIndex = 0;
                }
                GameUtil.drawMenu(graphics, this.game, 0, -1, this.dialogTypes[this.dialogIndex], this.dialogLines[this.dialogIndex], null, (byte)this.dialogLines[this.dialogIndex].length);
                return;
            }
            // While the player is out of energy, the menu overlay is skipped; the energy dialog
            // queued by resolveRoll is what the frame shows.
            if (this.exhausted) {
                return;
            }

            logicIndex = 34;
            // Draws the card event bubble and text, or the reward popup menu.
            this.paintMenuOverlay(graphics);
        } catch (Exception ex) {
            // Drawing errors are only logged. The frame is left as drawn so far, and the next
            // paint starts over.
            System.out.println(new StringBuffer("drawGaming err:").append(ex).append(",sin=").append(logicIndex).toString());
        }

    }
    // Draw background tiles
    private void paintBackground(Graphics graphics, int index) {
        // Resets the clip, since earlier drawing may have narrowed it.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int row;
        int col;
        // Covers the screen with a 3 × 3 grid of background tiles starting 40 px above and left of
        // the origin, shifted by bgOffsetX/Y so the ground appears to move with the map.
        if (!this.diceAnimating && !this.diceRolling && GameUtil.background != null) {
            row = 0;
            while (row < 3) {
                col = 0;
                while (col < 3) {
                    graphics.drawImage(GameUtil.background, GameUtil.backgroundWidth * col + this.bgOffsetX - 40, GameUtil.backgroundHeight * row + this.bgOffsetY - 40, Graphics.TOP | Graphics.LEFT);
                    col++;
                }
                row++;
            }
        }
        // Map objects are drawn even when the background image is missing.
        this.paintSprites(graphics);
    }
    // Draw visible map objects
    private void paintSprites(Graphics graphics) {
        int startX;
        int startY;
        for(int i = 0; i < this.mapObjects.length; ++i) {
            // Object coordinates are map coordinates. Fields 3 and 4 give the object's top-left
            // corner, and field 0 indexes both objectImages and the size tables.
            startX = this.mapObjects[i][3] + this.mapOffsetX;
            startY = this.mapObjects[i][4] + this.mapOffsetY;
            // Culls objects wholly off screen. GameUtil.objectWidths and objectHeights, indexed by
            // image id, act as the width and height in this test.
            if (startX <= this.screenWidth && startY <= this.screenHeight && startX + GameUtil.objectWidths[this.mapObjects[i][0]] >= 0 && startY + GameUtil.objectHeights[this.mapObjects[i][0]] >= 0) {
                graphics.drawImage(this.objectImages[this.mapObjects[i][0]], startX, startY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    // Event popup

    private void paintPopup(Graphics g, String[] lines) {
        if (lines == null) return;
        g.setFont(this.font);
        // Each line takes the font height plus 2 px.
        int height = (this.fontHeight + 2) * lines.length;
        // The box sits 8 px above the bottom edge and rises half a pixel per frameTimer tick, so
        // at frameTimer 40 it is 20 px higher.
        int startY = this.screenHeight - height - 8 - this.frameTimer / 2;
        // The box is 24 px narrower than the screen and 4 px taller than the text, with lines
        // centered horizontally.
        this.paintDialogBox(g, startY, this.screenWidth - 24, height + 4);
        g.setColor(255, 0, 0);
        int lineY = startY + 2;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], this.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += this.fontHeight + 2;
        }
    }
    
    // Dice HUD
    private void paintDice(Graphics graphics, Image[] diceFaces) {
        // In automatic mode nothing is drawn until a total exists; during the first roll tick
        // resolveRoll has not yet set one.
        if (diceFaces == null ||
            (!GameUtil.manualDice && this.diceTotal <= 0)) {
            return;
        }
        // Each die takes the frame width plus 3 px. The row is centered horizontally and placed 35
        // px below the vertical center.
        int spacing = this.diceFrame.getWidth() + 3;
        int x = (this.screenWidth - this.diceValues.length * spacing) / 2;
        int y = this.screenHeight - diceFaces[0].getHeight() >> 1;
        y += 35;
        for(int i = 0; i < this.diceValues.length; ++i) {
            // Values 0–4 are spinning frames and 6–11 are final faces. In manual mode the selected
            // die blinks: it is drawn on 3 of every 5 frameTimer ticks, while the other dice are
            // always drawn.
            if (diceFaces[this.diceValues[i]] != null && (!GameUtil.manualDice || this.frameTimer % 5 < 3 && this.selectedDie == i || this.selectedDie != i)) {
                graphics.drawImage(this.diceFrame, x - 4, y - 4, Graphics.TOP | Graphics.LEFT);
                // A final face (value above 5) is drawn over image 5, which serves as its base.
                if (this.diceValues[i] > 5) {
                    graphics.drawImage(diceFaces[5], x, y, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(diceFaces[this.diceValues[i]], x, y, Graphics.TOP | Graphics.LEFT);
                x += spacing;
            }
        }
    }
    // Emote bubbles
    private void paintEmote(Graphics graphics) {
        int shake = 0;
        // Every bubble type but 2 jitters sideways by a random amount each frame.
        if (this.bubbleType != 2)
            shake = GameUtil.randomSigned(3);
        
        if (this.bubbleIndex >= 0) {
            // Type 5 draws bubble 0 under the current bubble frame. All parts are anchored 60 px
            // above bubbleY.
            if (this.bubbleType == 5) {
                graphics.drawImage(this.emoteBubbles[0], this.bubbleX + shake, this.bubbleY - 60, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawImage(this.emoteBubbles[this.bubbleIndex], this.bubbleX + shake, this.bubbleY - 60, Graphics.TOP | Graphics.HCENTER);
        }
        // Negative indices hide the bubble or the icon; updateBubble and updateEvent set -1 to
        // clear them.
        if (this.emoteIndex >= 0 && this.bubbleType != 2) {
            graphics.drawImage(this.emoteIcons[this.emoteIndex], this.bubbleX + shake, this.bubbleY - 60, Graphics.TOP | Graphics.HCENTER);
        }
    }
    // Player HUD, other players and own sprite
    private void paintPlayerHud(Graphics graphics) {
        // Marks which section failed when the outer catch logs an exception.
        int logicIndex = 1;

        try {
            if (this.effectInfo != null) {
                try {
                    // A row holds node, facing, name and two numbers used for sprite choice, and
                    // at least six fields are needed. A malformed row throws to the inner catch,
                    // which skips the remaining rows for this frame.
                    for(int i = 0; i < this.effectInfo.length; ++i) {
                        if (this.effectInfo[i].length >= 6) {
                            int node = Integer.parseInt(this.effectInfo[i][0]);
                            int otherFacing = Integer.parseInt(this.effectInfo[i][1]);
                            int spriteSet;
                            // The sprite set is field 4 × 2 + field 3 - 1; for fields 3 = 2 and 4
                            // = 1 that is set 3. Rows whose set falls outside otherPlayerSprites
                            // are not drawn.
                            if ((spriteSet = Integer.parseInt(this.effectInfo[i][4]) * 2 + Integer.parseInt(this.effectInfo[i][3]) - 1) >= 0 && spriteSet < otherPlayerSprites.length) {
                                // Rewrites the shared spriteOffsetX/Y fields for this player's
                                // facing; the local player's are set back after the loop.
                                this.setSpriteOffsets((byte)otherFacing, otherPlayerSprites[spriteSet][0].getWidth(), otherPlayerSprites[spriteSet][0].getHeight());
                                // Other players stand on their node's map position, adjusted by
                                // the anchor offsets just computed for their facing.
                                int baseX = this.pathPoints[node][1] + this.mapOffsetX + this.spriteOffsetX;
                                int baseY = this.pathPoints[node][2] + this.mapOffsetY + this.spriteOffsetY;
                                int drawX;
                                int drawY;
                                // Players sharing a spot are spread by their row index. Row 3 is
                                // shifted by -4 px when on a node behind the local player and by
                                // -10 px otherwise.
                                if (node < this.currentNode) {
                                    drawX = baseX + (i % 10 - 7);
                                    drawY = baseY + (i % 10 - 7);
                                } else {
                                    drawX = baseX - (i % 10 + 7);
                                    drawY = baseY - (i % 10 + 7);
                                }

                                // Shadows come in blocks of 12, three per facing, one block per
                                // value of field [3].
                                int gradeOffset = (Integer.parseInt(this.effectInfo[i][3]) - 1) * 12;
                                // Other players always use the first shadow frame of their facing.
                                if (this.shadowImages[otherFacing * 3 + gradeOffset] != null) {
                                    graphics.drawImage(this.shadowImages[otherFacing * 3 + gradeOffset], drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                }

                                this.drawFrame(graphics, otherPlayerSprites[spriteSet], drawX, drawY, otherFacing);
                                // The stars above another player come from effectStates for that
                                // row.
                                this.paintNameTag(graphics, this.effectInfo[i][2], drawX, drawY, otherPlayerSprites[spriteSet][0].getHeight(), this.effectStates[i]);
                                // Emote icons over other players appear only in status 4.
                                if (this.game.status == 4) {
                                    this.paintEffectIcon(graphics, i, drawX, drawY - otherPlayerSprites[spriteSet][0].getHeight() / 2 - 16);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Restores the local player's anchor offsets, which the loop above overwrote.
                this.setSpriteOffsets(this.facing, this.bodyWidth, this.bodyHeight);
            }

            logicIndex = 2;
            if (this.shadowImages != null) {
                try {
                    // The shadow index combines facing, walk frame and grade block. Facing 2,
                    // animIndex 1 (frame 1) and grade 2 give 6 + 1 + 12 = 19.
                    if (this.shadowImages[this.facing * 3 + frameOffsets[this.animIndex] + (this.player.grade - 1) * 12] != null) {
                        graphics.drawImage(this.shadowImages[this.facing * 3 + frameOffsets[this.animIndex] + (this.player.grade - 1) * 12], this.playerScreenX, this.playerScreenY, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    // Sprite frames are facing × 3 plus 0, 1, 0, 2 in turn as animIndex cycles, so
                    // the standing frame alternates with two stride frames.
                    this.drawFrame(graphics, playerDirSprites, this.playerScreenX, this.playerScreenY, this.facing * 3 + frameOffsets[this.animIndex]);
                    // The local player's stars come from grades, set by splitIntoGrades.
                    this.paintNameTag(graphics, this.player.defaultName, this.playerScreenX, this.playerScreenY, bodyHeight, this.grades);

                    // The click icon is shown only while idle, disconnected, on net step 0 and in
                    // status 4.
                    if (!GameUtil.connected && this.netStep == 0 && this.clickEffect >= 0 && !this.walking && this.game.status == 4) {
                        // Alternates between two images on each tick; clickEffect 1 uses uiImages
                        // 35 and 36. After nine ticks clickEffect is set to -1 and the icon
                        // disappears.
                        if (this.clickTimer % 2 < 1) {
                            // The icon's bottom is placed 16 px above
                            // the sprite's top.
                            graphics.drawImage(GameUtil.uiImages[33 + this.clickEffect * 2], this.playerScreenX, this.playerScreenY - bodyHeight / 2 - 16, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            graphics.drawImage(GameUtil.uiImages[33 + this.clickEffect * 2 + 1], this.playerScreenX, this.playerScreenY - bodyHeight / 2 - 16, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        ++this.clickTimer;
                        if (this.clickTimer >= 9) {
                            this.clickEffect = -1;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            if (GameUtil.loggedIn) {
                if (this.effectImage == null) {
                    // The overlay icon is faded and cached on first use, then drawn 16 px above
                    // the sprite top while GameUtil.loggedIn holds.
                    this.effectImage = this.fadeImage(GameUtil.loadImage("/020c.png"), 2);
                }

                graphics.drawImage(this.effectImage, this.playerScreenX, this.playerScreenY - bodyHeight / 2 - 16, Graphics.BOTTOM | Graphics.HCENTER);
            }

            logicIndex = 3;
            if (this.hudImages != null) {
                // Two panels share the hudImages[0] background. The right one shows an energy bar,
                // and the left one shows credit and, when positive, coins.
                int width = this.hudImages[0].getWidth();
                int rowHeight = this.hudImages[0].getHeight() + 2;
                // The right panel is 2 px from the right edge; when notices are shown, both panels
                // move down below the notice bar.
                int panelX = this.screenWidth - width - 2;
                int panelY = 0;
                if (GameUtil.noticeTexts != null && this.noticeImage != null) {
                    panelY += this.noticeImage.getHeight() + 1;
                }

                graphics.drawImage(this.hudImages[0], panelX, panelY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.hudImages[1], panelX + 5, panelY, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(125, 125, 125);
                // A gray track is drawn first, then a red fill in proportion to minCapacity over
                // maxCapacity. With width 60, min 30 and max 100, the fill is 30 × 50 / 100 = 15
                // px.
                graphics.fillRect(panelX + 7, panelY + 4, width - 12, 4);
                graphics.fillRect(panelX + 6, panelY + 5, width - 10, 2);
                graphics.setColor(255, 0, 0);
                if (this.player.maxCapacity > 0) {
                    // Clamps the player's stored minCapacity to the maximum, changing game state
                    // while drawing.
                    if (this.player.minCapacity > this.player.maxCapacity) {
                        this.player.minCapacity = this.player.maxCapacity;
                    }

                    graphics.fillRect(panelX + 6, panelY + 5, (this.player.minCapacity > 0 ? this.player.minCapacity : 0) * (width - 10) / this.player.maxCapacity, 2);
                }

                graphics.drawImage(this.hudImages[0], 10, panelY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.hudImages[2], 14, panelY, Graphics.TOP | Graphics.RIGHT);
                if (this.player.coins > 0L) {
                    graphics.drawImage(this.hudImages[0], 10, panelY + rowHeight, Graphics.TOP | Graphics.LEFT);
                    // The coin icon cycles through hudImages[3..8], advancing one frame per
                    // painted frame.
                    graphics.drawImage(this.hudImages[3 + this.iconFrame], 14, panelY + rowHeight, Graphics.TOP | Graphics.RIGHT);
                    this.iconFrame = (this.iconFrame + 1) % 6;
                }

                graphics.setColor(0, 0, 255);
                // Values are drawn left-aligned at x = 14, next to the icon, which is
                // right-aligned at the same x.
                graphics.drawString((new StringBuffer()).append(this.player.credit).toString(), 14, panelY, Graphics.TOP | Graphics.LEFT);
                if (this.player.coins > 0L) {
                    graphics.drawString((new StringBuffer()).append(this.player.coins).toString(), 14, panelY + rowHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception ex) {
            // Errors from the HUD are logged with the section number, and the rest of the frame
            // carries on.
            System.out.println(new StringBuffer("drawPlayer err:").append(ex).append(",sin=").append(logicIndex).toString());
        }

    }
    // Draw single sprite frame

    private void drawFrame(Graphics graphics, Image[] sprite, int x, int y, int num) {
        // Missing frames are skipped silently, so a sparse sprite array only loses those poses.
        if (sprite[num] != null) {
            graphics.drawImage(sprite[num], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    // Name badge
    private void paintNameTag(Graphics graphics, String name, int x, int y, int spriteHeight, byte[] grades) {
        // The tag is two pixels taller than the font and sits directly above the sprite's top
        // edge.
        int tagHeight = this.font.getHeight() + 2;
        int tagY = y - spriteHeight / 2 - tagHeight;
        if (name == null) {
            name = "";
        }

        // A null name was turned into an empty string above, so the tag is then just a 4 px wide
        // box.
        int tagWidth = this.font.stringWidth(name) + 4;
        int centerX = x;
        // x now marks the tag's left edge, while centerX keeps the center for the text and stars.
        x -= tagWidth >> 1;
        graphics.setColor(150, 150, 150);
        graphics.drawRoundRect(x, tagY, tagWidth, tagHeight, 5, 5);
        graphics.setColor(254, 247, 206);
        // A light fill inside a gray rounded outline, with red text centered in it.
        graphics.fillRoundRect(x + 1, tagY + 1, tagWidth - 1, tagHeight - 1, 5, 5);
        graphics.setColor(255, 0, 0);
        graphics.drawString(name, centerX, tagY + ((tagHeight - this.fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
        // Stars need starImages, which are loaded on the first call to splitIntoGrades with a
        // positive total.
        if (this.starImages != null && grades != null) {
            // Stars are 12 px apart and centered on the sprite. For three stars, starX starts at
            // center - 18, with their bottoms 16 px above the sprite top.
            int starX = centerX - grades.length * 6;
            int starY = y - spriteHeight / 2 - 16;

            for(int i = 0; i < grades.length; ++i) {
                graphics.drawImage(this.starImages[grades[i]], starX, starY, Graphics.BOTTOM | Graphics.LEFT);
                starX += 12;
            }
            
        }
    }
    // Emote icon above another player
    private void paintEffectIcon(Graphics graphics, int index, int x, int y) {
        // Ids of zero or below draw nothing here, while clickEffect 0 is still drawn for the local
        // player.
        if (this.effectIds[index] <= 0) {
            return;
        }
        // Shows the first image on two of every three ticks and the second on the third. Id 2 uses
        // uiImages 37 and 38.
        if (this.effectTimers[index] % 3 < 2) {
            graphics.drawImage(GameUtil.uiImages[33 + this.effectIds[index] * 2], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            graphics.drawImage(GameUtil.uiImages[33 + this.effectIds[index] * 2 + 1], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        this.effectTimers[index]++;
        // After nine ticks the id is set to -1 so the icon stops.
        if (this.effectTimers[index] >= 9) {
            this.effectIds[index] = -1;
        }
    }

    private void paintMenuOverlay(Graphics graphics) {
        // Overlays appear only in status 4, while standing still, connected and not rolling.
        if (this.game.status != 4) return;
        if (this.walking || !GameUtil.connected || this.diceRolling) return;
        if (this.eventActive) {
            if (this.eventTimer > 0) {
                this.paintEmote(graphics);
            }
            // updateBubble sets frameTimer to -1 while the bubble is within 80 px of the bottom,
            // which hides the event text until it rises.
            if (this.frameTimer >= 0) {
                this.paintPopup(graphics, this.eventLines);
            }
        }
        else if (this.popupActive && this.menuLines != null) {
            // The reward menu is drawn while popupActive holds; updateEvent closes it on confirm.
            GameUtil.drawMenu(graphics, this.game, 0, -1, 1, this.menuLines, null, (byte)this.menuLines.length);
        }
    }

    // Tile event message
    private void showTilePrompt(int tile) {
        String[] lines = null;
        // Assumes a prompt will be shown; unknown tiles and a tile 10 without vipFlag clear the
        // flag again, so nothing is queued for them.
        this.dialogOpen = true;
        switch (tile) {
            case 7:
                lines = new String[] { "\u57f9\u8bad\u4e2d\u5fc3", "\u4e3a\u60a8\u63d0\u4f9b\u5404\u79cd\u8bfe\u7a0b\u7684", "\u5b66\u4e60\uff0c\u4ee5\u63d0\u9ad8\u60a8\u7684", "\u4e00\u4e9b\u5c5e\u6027,\u662f\u5426\u8fdb\u5165?" };
                break;
            case 8:
                lines = new String[] { "\u566b,\u8fd9\u91cc\u6709\u9a6c\u8f66\u884c", "\u539f\u6765\u79df\u7528\u9a6c\u8f66", "\u53ef\u8282\u7701\u4e0d\u5c11\u4f53\u529b", "\u4e0d\u5982\u8bd5\u8bd5\u770b?" };
                break;
            case 9:
                lines = new String[] { "\u804c\u4e1a\u4ecb\u7ecd\u6240", "\u60a8\u53ef\u4ee5\u5728\u8fd9\u91cc", "\u9009\u62e9\u5c31\u804c\u548c\u804c\u4e1a", "\u4ee5\u53ca\u6392\u884c\u67e5\u770b", "\u662f\u5426\u8fdb\u5165?" };
                break;
            case 10:
                // Tile 10 queues its prompt only for a nonzero vipFlag. Otherwise
                // GameUtil.connected is cleared, which lets the next roll start, and no dialog is
                // queued.
                if (this.player.vipFlag > 0) {
                    lines = new String[] { "\u804c\u4e1a\u534f\u4f1a", "21\u4e16\u7eaa\u77e5\u8bc6\u5f88\u91cd\u8981", "\u53c2\u52a0\u7b54\u9898\u53ef\u63d0\u5347", "\u6280\u80fd\u70b9,\u662f\u5426\u8fdb\u5165?" };
                    break;
                }
                lines = new String[] { "\u804c\u4e1a\u534f\u4f1a", "\u5e73\u6c11\u5148\u89e3\u51b3\u6e29\u9971\u95ee\u9898\u5427", "\u7b49\u6709\u4e86\u6b63\u5f0f\u804c\u4e1a\u518d\u6765", "\u8fd9\u91cc\u5b66\u4e60\u6280\u80fd\u54df" };
                GameUtil.connected = false;
                this.dialogOpen = false;
                break;
            case 11:
                lines = new String[] { "\u9e70\u8fc7\u7559\u58f0\u4eba\u8fc7\u7559\u540d", "\u6253\u4e2a\u5e7f\u544a\u5f88\u7b80\u5355", "\u60a8\u60f3\u8bd5\u8bd5\u5417?" };
                break;
            case 12:
                lines = new String[] { "\u5929\u9053\u916c\u52e4", "\u505a\u4efb\u52a1\u53ef\u5f97\u4e30\u539a\u56de\u62a5", "\u662f\u5426\u63a5\u4efb\u52a1?" };
                break;
            default:
                this.dialogOpen = false;
                break;
        }
        if (this.dialogOpen) {
            // Normally type 3 with command 6: confirm keys switch to status 8 and key 2 just
            // closes the prompt. With vipFlag 0 and tileType 10, type 2 with command 0 is used,
            // which any of keys 1 or 2 dismisses.
            if (this.player.vipFlag == 0 && GameUtil.tileType == 10) {
                this.showDialog(lines, 2, 0);
            } else {
                this.showDialog(lines, 3, 6);
            }
        }
        // Prompt arrays are short-lived, so a collection is requested after building them.
        System.gc();
    }
    // Gameplay loop
    public final void update() {
        // Phase 1 runs gameplay, and phase 2 returns to phase 1 after one tick of the error
        // screen.
        switch (this.phase) {
            case 1:
                this.updateLogic();
                return;
            case 2:
                this.phase = 1;
                break;
            default:
                break;
        }
    }
    // Logic tick
    private void updateLogic() {
        // Tracks which block ran last; the catch stores it in errorLog.
        int logicIndex = 1;

        try {
            // Sound 0 is asked for on every tick while sound is on.
            if (GameUtil.isSoundOn()) {
                GameUtil.playSound(0);
            }

            // While the popup or autoRoll is up, every other step is skipped and only key 0 is
            // read.
            if (this.showPopup || this.autoRoll) {
                if (this.game.consumeKey(0)) {
                    if (this.showPopup) {
                        // Leaving through the popup goes to status 9 and drops the dice faces and
                        // both static sprite arrays, so loadImages must run again before sprites
                        // are drawn.
                        this.game.changeStatus(9);
                        GameUtil.diceFaces = null;
                        playerDirSprites = null;
                        otherPlayerSprites = null;
                    }
                    else {
                        // hasError makes the next gameplay tick reload panel images and recompute
                        // grades from the now zero bonus and vipFlag; the scene then runs again.
                        this.autoRoll = false;
                        GameUtil.hasError = true;
                        this.player.bonus = 0;
                        this.player.vipFlag = 0;
                    }

                    // Clears autoSave so the next gameplay tick does not reload the map.
                    GameUtil.autoSave = false;
                    System.gc();
                }

                return;
            }

            // After a roll the dice stay on screen for ten ticks. On the eleventh, walking starts
            // with the total resolveRoll set.
            if (this.diceAnimating) {
                ++this.frameTimer;
                if (this.frameTimer <= 10) {
                    return;
                }

                this.frameTimer = 0;
                this.diceAnimating = false;
                this.walking = true;
            }
            // Waits until the passed tile's prompt is closed and the walk is over, then restores
            // the destination type and hands over to status 8.
            if (this.pendingTile >= 0 && !this.dialogOpen && !this.walking) {
                GameUtil.tileType = this.pendingTile;
                this.pendingTile = -1;
                this.game.changeStatus(8);
                return;
            }
            // Sampled without consuming the key, so other handlers below still see the press.
            this.actionPressed = this.game.isKeyDown(0);

            logicIndex = 2;
            if (GameUtil.autoSave) {
                GameUtil.autoSave = false;
                // A pending autoSave reloads the whole map and resets position, queues and HUD
                // art.
                this.loadMap();
            }
            else if (GameUtil.hasError) {
                System.gc();
                // hasError reloads panel and sprite art and recomputes grades, which are kept only
                // with a nonzero vipFlag.
                GameUtil.loadPanelImages();
                this.loadImages();
                if (this.player.vipFlag != 0) {
                    this.grades = this.splitIntoGrades(this.player.bonus, this.grades);
                }
                else {
                    this.grades = null;
                }

                this.player.refreshTimeLimit();
                GameUtil.hasError = false;
            }

            logicIndex = 3;
            // Only one request is outstanding at a time, and none are sent while the energy
            // warning is active.
            if (!this.waitingNetwork && !this.exhausted) {
                // Head and tail grow without wrapping, so their difference is the number queued
                // and % 8 picks the slot.
                if (this.queueTail - this.queueHead > 0) {
                    this.waitingNetwork = true;
                    this.network.submitWithVersion(this.netQueue[this.queueHead % 8][0], this.netQueue[this.queueHead % 8][1]);
                    // The flag string becomes netStep and the sync thread's phase. Flags are "0"
                    // for a move, "2" for the idle sync and "3" for reward claims.
                    this.netStep = (byte)Integer.parseInt(this.netQueue[this.queueHead % 8][1]);
                    this.network.phase = this.netStep;
                    ++this.queueHead;
                    this.waitTimer = 0;
                    this.requestTime = System.currentTimeMillis();
                    // Snapshots credit and coins before the request goes out.
                    this.player.lastCredit = this.player.credit;
                    this.player.stock = this.player.coins;

                    // Steps of 3 or more do not set the waiting state, so reward claims send
                    // without the wait screen or its timeout.
                    if (this.netStep >= 3) {
                        this.waitingNetwork = false;
                    }
                }
                else if (!GameUtil.connected && !this.diceRolling && !this.walking) {
                    // While idle and disconnected, frame delays add up as milliseconds. At 8000 ms
                    // (320 ticks at 25 ms), queued requests are discarded and a status request
                    // with flag "2" is queued instead.
                    this.waitTimer = (int)(this.waitTimer + this.game.frameDelay);

                    if (this.waitTimer >= 8000) {
                        this.queueTail = this.queueHead;
                        this.waitTimer = 0;
                        // The fields are joined with '_' after a fixed prefix: scoreText, node,
                        // tile type, facing, bank count, hoverIndex and pinCode.
                        this.enqueueNetRequest((new StringBuffer("700_704_")).append(this.player.scoreText).append("_").append(this.currentNode).append("_").append(GameUtil.tileType).append("_").append(this.facing).append("_").append(this.treasureCount).append("_").append(GameUtil.hoverIndex).append("_").append(this.player.pinCode).toString(), "2");
                    }
                }
            }

            logicIndex = 11;
            // Returns on every tick while waiting, so no keys, dice or movement are handled until
            // waitingNetwork clears.
            if (this.waitingNetwork && !this.walking && !this.diceRolling) {
                // After 18 s the wait is abandoned: the flags are cleared, the sync thread is told
                // to stop processing and a failure dialog is queued.
                if (System.currentTimeMillis() - this.requestTime >= 18000L) {
                    this.waitingNetwork = false;
                    GameUtil.connected = false;
                    this.network.processing = false;
                    this.showDialog(new String[] { "[\u62b1\u6b49]:", "\u7f51\u7edc\u7e41\u5fd9\u8fde\u63a5\u5931\u8d25." }, 1, 0);
                }

                return;
            }
            // Menu keys work only when no reply is awaited (or energy ran out) and no roll is
            // running.
            if ((!this.waitingNetwork || this.exhausted) && !this.diceRolling) {
                // Key 0 leaves for status 2 only when no dialog, prompt or popup would take the
                // press.
                if (this.game.isKeyDown(0) && this.dialogLines == null && !this.dialogOpen && !this.popupActive) {
                    GameUtil.initialized = true;
                    GameUtil.loading = false;
                    this.game.consumeKey(0);
                    this.game.changeStatus(2);
                }
                // Key 5 goes to status 6 without consuming the key. If energy ran out, the energy
                // dialog is also dropped.
                if (this.game.isKeyDown(5)) {
                    this.game.changeStatus(6);
                    if (this.exhausted) {
                        this.advanceDialog();
                    }
                    return;
                }
                // Key 6 also goes to status 2, but with the opposite GameUtil.loading and
                // initialized flags from key 0, and copies selectedIndex into hoverIndex.
                if (this.game.consumeKey(6)) {
                    GameUtil.loading = true;
                    GameUtil.initialized = false;
                    GameUtil.hoverIndex = GameUtil.selectedIndex;
                    this.game.changeStatus(2);
                    return;
                }
                if (this.game.isKeyDown(7)) {
                    // Key 7 acts like key 5 but first marks the trade screen for a refresh.
                    TradeScreen.refreshPending = true;
                    this.game.changeStatus(6);
                    if (this.exhausted) {
                        this.advanceDialog();
                    }
                    return;
                }
                if (this.game.consumeKey(4)) {
                    this.game.changeStatus(7);
                    return;
                }
                // Key 8 sets exitRequested before switching to status 8.
                if (this.game.consumeKey(8)) {
                    GameUtil.exitRequested = true;
                    this.game.changeStatus(8);
                    return;
                }
            }
            logicIndex = 12;
            // While a dialog is queued, the rest of the tick is skipped, so dice, movement and
            // message rotation pause until the queue empties.
            if (!this.waitingNetwork && !this.diceRolling && this.dialogLines != null && !this.eventActive) {
                if (this.dialogIndex < 0) {
                    this.dialogIndex = 0;
                }

                // Key 2 dismisses types below 0, 2 and 3, and key 1 dismisses type 2 too. Types 1
                // and 3 with keys 0 or 1 fall to the branch below.
                if (this.dialogIndex < this.dialogLines.length
                        && ((this.dialogTypes[this.dialogIndex] < 0 || this.dialogTypes[this.dialogIndex] == 3 || this.dialogTypes[this.dialogIndex] == 2) && this.game.isKeyDown(2)
                        || this.dialogTypes[this.dialogIndex] == 2 && this.game.isKeyDown(1))) {
                    this.actionPressed = false;
                    // In this branch command 6 only closes the tile prompt, so the walk carries on
                    // without a status change.
                    switch(this.dialogCommands[this.dialogIndex]) {
                        case 6:
                            if (this.dialogOpen) {
                                this.dialogOpen = false;
                            }
                            break;
                        case 9:
                            if (this.rewardList != null && this.rewardIndex < this.rewardList.length) {
                                // Reward claims use prefix 1500_1504_ here and 1500_1503_ on
                                // confirm. rewardIndex advances with each claim, and an exhausted
                                // list is dropped.
                                this.waitTimer = 8000;
                                this.enqueueNetRequest((new StringBuffer("1500_1504_")).append(this.player.scoreText).append("_").append(this.rewardList[this.rewardIndex++][0]).append("_").append(this.player.pinCode).toString(), "3");
                            }
                            else {
                                this.rewardList = null;
                            }
                            break;
                        default:
                            break;
                    }

                    this.advanceDialog();
                }
                else if (this.dialogIndex < this.dialogLines.length
                        && (this.dialogTypes[this.dialogIndex] == 1 || this.dialogTypes[this.dialogIndex] == 3)
                        && (this.game.isKeyDown(0) || this.game.isKeyDown(1))) {
                    // The current block is nulled before its command runs; advanceDialog then
                    // moves past it.
                    this.game.consumeKey(0);
                    this.dialogLines[this.dialogIndex] = null;
                    switch(this.dialogCommands[this.dialogIndex]) {
                        // Command 5 is queued by the bank tile and confirming it goes to status 5.
                        case 5:
                            this.game.changeStatus(5);
                            GameUtil.retryCount = 0;
                            break;
                        // Confirming a tile prompt closes it, goes to status 8 and returns at
                        // once, skipping the shared advance below.
                        case 6:
                            if (this.dialogOpen) {
                                this.dialogOpen = false;
                                this.game.changeStatus(8);
                                this.advanceDialog();
                                return;
                            }
                            break;
                        // Command 8 replaces credit and coins with the values stored for a type 8
                        // card.
                        case 8:
                            this.player.credit = this.rewardMoney;
                            this.player.coins = this.rewardPoints;
                            break;
                        case 9:
                            if (this.rewardList != null && this.rewardIndex < this.rewardList.length) {
                                this.waitTimer = 8000;
                                this.enqueueNetRequest((new StringBuffer("1500_1503_")).append(this.player.scoreText).append("_").append(this.rewardList[this.rewardIndex++][0]).append("_").append(this.player.pinCode).toString(), "3");
                            }
                            else {
                                this.rewardList = null;
                            }
                            break;
                        // Command 10 starts the card event bubble and text, which updateEvent then
                        // runs.
                        case 10:
                            this.eventActive = true;
                            break;
                        default:
                            break;
                    }

                    this.advanceDialog();
                }
                // Key 1 is consumed so the press that closed a dialog cannot also start a roll.
                this.game.consumeKey(1);
                return;
            }
            // Keys 7 and 5 are read with isKeyDown above, so they are consumed here so a press is
            // not carried into the next tick.
            this.game.consumeKey(7);
            this.game.consumeKey(5);
            // After the energy dialog is gone, the turn is reset: no steps, not walking and
            // disconnected, so a new roll can start.
            if (this.exhausted) {
                GameUtil.connected = false;
                this.walking = false;
                this.exhausted = false;
                this.diceTotal = 0;
                return;
            }

            logicIndex = 121;
            // Messages rotate on elapsed time: every 900 ms the window scrolls one line, and when
            // the last three lines are showing the next message is taken.
            if (!this.diceRolling && (this.storyLines != null || this.altStoryLines != null)) {
                this.messageTimer = (short)(this.messageTimer + this.game.frameDelay);

                if (this.messageTimer >= 900) {
                    // For a five-line message the scroll goes 0, 1, 2, and at 3 the check 3 + 2 ≥
                    // 5 moves on. Messages of up to three lines stay for one period.
                    ++this.messageScroll;
                    this.messageTimer = 0;
                    if (this.messageLines == null || this.messageScroll + 3 - 1 >= this.messageLines.length) {
                        this.messageLines = null;
                        this.messageScroll = 0;
                        // Sources alternate: -1 or 1 becomes 0 (primary) and 0 becomes 1
                        // (secondary).
                        this.messageSource = (byte)(++this.messageSource % 2);

                        if (this.messageSource == 0) { // primary queue
                            if (this.storyIndex < 0) {
                                this.storyIndex = 0;
                            }

                            if (this.storyLines != null && this.storyIndex < this.storyLines.length) {
                                // Entries need both a speaker and a text. The joined string is
                                // wrapped at 150 px with '#' breaks, and malformed entries are
                                // skipped.
                                if (this.storyLines[this.storyIndex] != null && this.storyLines[this.storyIndex].length > 1) {
                                    this.messageLines = GameUtil.wrapText((new StringBuffer(String.valueOf(this.storyLines[this.storyIndex][0]))).append("\u8bf4:").append(this.storyLines[this.storyIndex][1]).toString(), 150, graphics, "#");
                                }
                                ++this.storyIndex;
                            }
                            else {
                                // When the primary queue is used up, it is dropped and the
                                // secondary queue is tried in the same tick.
                                this.storyLines = null;
                                this.storyIndex = 0;
                                this.messageSource = 1;
                            }

                            System.gc();
                        }

                        logicIndex = 122;
                        if (this.messageSource == 1) { // secondary queue
                            if (this.altStoryIndex < 0) {
                                this.altStoryIndex = 0;
                            }

                            if (this.altStoryLines != null && this.altStoryIndex < this.altStoryLines.length) {
                                if (this.altStoryLines[this.altStoryIndex] != null && this.altStoryLines[this.altStoryIndex].length > 1) {
                                    this.messageLines = GameUtil.wrapText((new StringBuffer(String.valueOf(this.altStoryLines[this.altStoryIndex][0]))).append("\u8bf4:").append(this.altStoryLines[this.altStoryIndex][1]).toString(), 150, graphics, "#");
                                    ++this.altStoryIndex;
                                }
                            }
                            else {
                                this.altStoryLines = null;
                                this.altStoryIndex = 0;
                                // When the secondary queue is used up, the source is set to -1 and
                                // the next rotation starts again from the primary queue.
                                this.messageSource = -1;
                            }

                            System.gc();
                        }
                    }
                }
            }
            logicIndex = 13;
            // The order matters: a roll sets diceTotal before movement reads it, facing is chosen
            // at a tile start, and the event runs only once the player is idle.
            this.updateDice();
            logicIndex = 92;
            this.updateMovement();
            logicIndex = 93;
            this.updateFacing();
            logicIndex = 95;
            this.updateEvent();
            return;
        } catch (Exception ex) {
            // Any failure stops the roll and the walk, so the scene cannot stay stuck mid-move,
            // and records the section in errorLog.
            this.diceRolling = false;
            this.walking = false;
            this.errorLog = new StringBuffer("logicGaming sin=").append(logicIndex).append(" err:").append(ex).toString();
            System.out.println(new StringBuffer("logicGaming sin=").append(logicIndex).append(" err:").append(ex).toString());
            return;
        }

    }
    // Reset indices
    private void resetIndex() {
        currentNode = 0;
    }
    // Load map data
    private void loadMap() {
        // The map tables are taken from GameUtil and shared, not copied, so they must be loaded
        // there first.
        this.mapObjects = GameUtil.mapObjects;
        this.pathPoints = GameUtil.tileTable;
        this.dialogIndex = 0;
        this.altStoryIndex = 0;
        this.storyIndex = 0;
        GameUtil.noticeIndex = 0;
        this.noticeScroll = 0;
        // Starting at 900 makes the first message appear on the first eligible tick instead of
        // after a delay.
        this.messageTimer = 900;
        // Resets the tick delay to the normal 25 ms in case a roll had shortened it.
        this.game.frameDelay = 25L;
        this.dialogLines = null;
        this.dialogCommands = null;
        this.dialogTypes = null;
        this.altStoryLines = null;
        this.storyLines = null;
        this.pendingTile = -1;
        this.messageSource = -1;
        this.messageScroll = -1;
        this.objectImages = GameUtil.objectImages;
        this.dialogIndex = 0;
        this.currentNode = 0;
        GameUtil.saveDirty = true;
        this.waitingNetwork = false;
        this.autoRoll = false;
        // Energy, item capacity and time limit are recomputed for the loaded map.
        this.player.initMaxEnergy();
        this.player.initItemCapacity();
        this.player.refreshTimeLimit();
        loadDiceImages();
        System.gc();
        resetIndex();
        // loadImages must run before initPosition, which reads playerDirSprites to size the
        // sprite.
        loadImages();
        
        // Starts the player on node 0, centered on screen, with facing taken from the path.
        initPosition();
        
        // There are nine HUD slots: 0 is the faded panel background, 1 and 2 are icons for energy
        // and credit, and 3–8 are the six coin frames.
        if (this.hudImages == null) {
            this.hudImages = new Image[9];
        }
        this.hudImages[0] = this.fadeImage(GameUtil.loadImage("/015a.png"), 2);
        this.hudImages[1] = GameUtil.loadImage("/015b.png");
        this.hudImages[2] = GameUtil.loadImage("/015c.png");
        for(byte i = 1; i <= 6; ++i) {
            this.hudImages[2 + i] = GameUtil.loadImage((new StringBuffer("/zuanshi")).append(i).append(".png").toString());
        }
        // The same array is shared with GameUtil.statusIcons.
        GameUtil.statusIcons = this.hudImages;
        // The ticker texts and their width arrays are cleared together. Code that sets tickerTexts
        // again must also call prepareTextWidths, since paint indexes both arrays by ticker index.
        this.tickerTexts = null;
        this.textWidths = null;
        this.textScrollOffsets = null;
        this.grades = null;
        // Stars are shown only with a nonzero vipFlag, based on the player's bonus.
        if (this.player.vipFlag != 0) {
            this.grades = splitIntoGrades(this.player.bonus, this.grades);
        }
        else {
            this.grades = null;
        }
        GameUtil.optionRows = null;
        this.effectInfo = null;
        System.gc();
    }
    // Load gameplay art
    private void loadImages() {
        // Sprite and shadow arrays are shared from GameUtil; the player sprite arrays are static,
        // so all scenes see the same art.
        this.shadowImages = GameUtil.shadowImages;
        playerDirSprites = GameUtil.playerDirSprites;
        otherPlayerSprites = GameUtil.otherPlayerSprites;
        if (this.messageRowImage == null) {
            // The message row image is faded once and kept across map loads.
            this.messageRowImage = this.fadeImage(GameUtil.loadImage("/hd11.png"), 2);
        }
    }
    // Load dice assets
    private void loadDiceImages() {
        this.diceFrame = GameUtil.diceFrame;
        this.diceFaces = GameUtil.diceFaces;
    }
    // Dialog panel renderer
    private void paintDialogBox(Graphics graphics, int y, int width, int height) {
        graphics.setColor(254, 247, 206);
        // Centers the box horizontally. Two gray outlines make a 2 px border on the left side.
        int boxX = this.screenWidth - width >> 1;
        graphics.fillRect(boxX, y, width + 2, height);
        graphics.setColor(150, 150, 150);
        graphics.drawRect(boxX - 2, y, width + 4, height);
        graphics.drawRect(boxX - 1, y, width + 2, height);
        // Leaves dark gray set so callers can draw their text straight after.
        graphics.setColor(50, 50, 50);
    }
    // Dice roll logic
    private void updateDice() {
        // A new roll can start only when idle and while GameUtil.connected is false, which
        // updateEvent or a failed request clears.
        if (!this.diceRolling && !this.walking && !GameUtil.connected && !this.diceAnimating) {
            if (this.game.consumeKey(1)) {
                this.diceRolling = true;
                // A shorter tick delay speeds up the spin. The roll's end restores 25 ms.
                this.game.frameDelay = 10L;
                // The roll timer restarts; in automatic mode the total is rolled on the first
                // tick.
                this.rollTimer = 0;
                // The number of dice always equals GameUtil.diceCount. The buffer is
                // reallocated when that count changed since the last roll.
                if (this.diceValues.length != GameUtil.diceCount) {
                    this.diceValues = new byte[GameUtil.diceCount];
                    System.gc();
                }
                // Cancels any click icon so it does not show during the roll.
                this.clickEffect = -1;
                this.clickTimer = 0;
                // While playerId is "1", GameUtil.coins counts rolls. The first roll with speed 5
                // queues a help dialog, and after score rolls playerId returns to "0", with
                // diceCount cut by two when speed is 2.
                if (GameUtil.playerId.equals("1")) {
                    if (GameUtil.coins == 0 && GameUtil.speed == 5) {
                        this.showDialog(new String[] { new StringBuffer("\u60a8\u5df2\u7ecf\u6210\u4e3a\u4e86").append(GameUtil.playerName).toString(), "\u6295\u9ab0\u5b50\u65f6\u53ef\u4ee5\u4f7f\u7528", "\u4e0a\u4e0b\u5de6\u53f3\u65b9\u5411\u952e\u6765", "\u63a7\u5236\u9ab0\u5b50\u70b9\u6570\u3002", "\u4e2d\u95f4\u952e\u786e\u5b9a\u4e14\u884c\u8d70!" }, 1, 2);
                    }
                    GameUtil.coins++;
                    if (GameUtil.coins >= GameUtil.score) {
                        GameUtil.coins = 0;
                        GameUtil.playerId = "0";
                        if (GameUtil.speed == 2) {
                            GameUtil.diceCount -= 2;
                        }
                    }
                }
                // While pressedFlag is set, maxLevel counts down one per roll; at zero a die is
                // removed and the flag cleared.
                if (GameUtil.pressedFlag) {
                    GameUtil.maxLevel--;
                    if (GameUtil.maxLevel <= 0) {
                        GameUtil.diceCount--;
                        GameUtil.pressedFlag = false;
                    }
                }
                this.frameTimer = 0;
                this.selectedDie = 0;
                this.dieFace = 0;
                // In manual mode all dice start at value 0 and wait for the player to set them.
                if (GameUtil.manualDice) {
                    int i = 0;
                    while (i < this.diceValues.length) {
                        this.diceValues[i] = 0;
                        i++;
                    }
                    return;
                }
            }
        } else if (this.diceRolling) {
            if (GameUtil.manualDice) {
                // Drives the blink of the selected die in paintDice.
                this.frameTimer++;
                if (GameUtil.diceCount > 1) {
                    if (this.game.consumeKey(18)) {
                        // Keys 18 and 17 move the selection left and right with wraparound. With
                        // three dice, 0 moves left to 2.
                        this.selectedDie = (byte) ((this.selectedDie + GameUtil.diceCount - 1) % GameUtil.diceCount);
                    } else if (this.game.consumeKey(17)) {
                        this.selectedDie = (byte) (++this.selectedDie % GameUtil.diceCount);
                    }
                }
                // Keys 15 and 16 step one face index backward or forward through 0–5 and store it
                // as a final value 6–11. From 0, key 15 gives 5 and value 11. The index is shared
                // by all dice, so a newly selected die continues from it.
                if (this.game.consumeKey(15)) {
                    this.dieFace = (byte) ((this.dieFace + 6 - 1) % 6);
                    this.diceValues[this.selectedDie] = (byte) (this.dieFace + 6);
                } else if (this.game.consumeKey(16)) {
                    this.dieFace = (byte) ((this.dieFace + 1) % 6);
                    this.diceValues[this.selectedDie] = (byte) (this.dieFace + 6);
                } else if (this.game.consumeKey(1)) {
                    this.diceRolling = false;
                }
            } else {
                // Frame delays add up as milliseconds. The roll ends on key 1 or after 8000 ms.
                this.rollTimer = (int) (this.rollTimer + this.game.frameDelay);
                if (this.game.consumeKey(1)) {
                    this.diceRolling = false;
                }
                if (this.rollTimer > 8000) {
                    this.rollTimer = 0;
                    this.diceRolling = false;
                }
                // On the first tick rollTimer equals one frame delay (10 ms), so the total is
                // rolled here and resolveRoll runs. Bumping the timer to 20 stops it from matching
                // again; the spinning afterwards only shows frames.
                if (this.rollTimer == this.game.frameDelay) {
                    this.rollTimer = (int) (this.rollTimer + this.game.frameDelay);
                    this.diceTotal = 0;
                    for (int i = 0; i < this.diceValues.length; i++) {
                        this.diceTotal += (byte) (GameUtil.randomInt(6) + 1);
                    }
                    this.resolveRoll();
                }
            }
            // When the roll ends, the total becomes shown faces and the after-roll animation
            // starts.
            if (!this.diceRolling) {
                if (!GameUtil.manualDice) {
                    // Split the rolled total into individual die faces
                    int remaining = this.diceTotal;
                    // Faces are assigned from the last die backward. Each face is at least the
                    // least value that still lets the remaining dice reach the total, plus a
                    // random amount, and capped so each remaining die can still get at least 1.
                    for (int diceLeft = this.diceValues.length; diceLeft > 0; diceLeft--) {
                        int face;
                        // For two dice and total 9, the last die's least value is 6 × (1 - 2) + 9
                        // = 3. If GameUtil.randomInt(3) returns 2 it shows 5, leaving 4; the first
                        // die then starts at 4 and, after the cap 4 - 1 + 1 = 4, shows 4.
                        if ((face = 6 * (1 - diceLeft) + remaining) <= 0) {
                            face = 1;
                        }
                        int slot = diceLeft - 1;
                        this.diceValues[slot] = (byte) face;
                        if (6 - face > 0) {
                            this.diceValues[slot] += (byte) GameUtil.randomInt(6 - face);
                        }
                        if (this.diceValues[slot] > remaining - diceLeft + 1) {
                            this.diceValues[slot] = (byte) (remaining - slot);
                        }
                        if (this.diceValues[slot] > 6) {
                            this.diceValues[slot] = 6;
                        }
                        remaining -= this.diceValues[slot];
                        // A face of 1–6 is stored as 6–11, the final face images in paintDice.
                        this.diceValues[slot]--;
                        this.diceValues[slot] += 6;
                        if (this.diceValues[slot] >= 12) {
                            this.diceValues[slot] = 11;
                        }
                        this.game.frameDelay = 25L;
                    }
                } else {
                    // Untouched manual dice (still 0) count as value 6, face one. Each value 6–11
                    // adds value - 5, so 11 adds 6.
                    this.game.frameDelay = 25L;
                    for (int i = 0; i < this.diceValues.length; i++) {
                        if (this.diceValues[i] <= 0) {
                            this.diceValues[i] = 6;
                        }
                        this.diceTotal += (byte) (this.diceValues[i] - 5);
                    }
                    this.resolveRoll();
                }
                // The after-roll animation runs only if resolveRoll found enough energy.
                if (!this.exhausted) {
                    this.diceAnimating = true;
                }
            } else if (!GameUtil.manualDice) {
                // While the automatic roll spins, each die cycles through spinning frames 0–4.
                for (int i = 0; i < this.diceValues.length; i++) {
                    this.diceValues[i] = (byte) ((this.diceValues[i] + 1) % 5);
                }
            }
        }
    }
    // Compute movement after roll
    private void resolveRoll() {
        // A roll costs diceTotal × (cooldown + 15) against minCapacity × 10. A total of 8 with
        // cooldown 5 costs 160, so with minCapacity 15 (150) the roll is cancelled and the energy
        // dialog is queued.
        if (!this.exhausted && (this.diceTotal * (this.player.cooldown + 15) > this.player.minCapacity * 10 || this.player.minCapacity <= 0)) {
            this.exhausted = true;
            this.diceTotal = 0;
            this.walking = false;
            this.diceRolling = false;
            this.showDialog(new String[]{"\u4f53\u529b\u4e0d\u591f\uff0c\u8bf7\u4f7f\u7528", "\u9053\u5177\u8865\u5145\u4f53\u529b\uff01", "\u6309-4-\u4f7f\u7528\u9053\u5177!", "\u6309-2-\u8d2d\u4e70\u9053\u5177!"}, 2, 4);
        }
        // Clears any old pending tile so the detour logic in updateMovement starts fresh.
        this.frameTimer = 0;
        this.pendingTile = -1;
        if (!this.exhausted) {
            // GameUtil.tileType takes the tile type of the destination node, wrapping past the
            // end of the path. updateMovement and updateEvent read it later.
            GameUtil.tileType = (byte) this.pathPoints[(this.currentNode + this.diceTotal) % this.pathPoints.length][0];
            // Counts bank tiles (type 3) among the nodes to be passed, including the destination
            // and wrapping around the path. updateMovement compares this count with 3 on arrival.
            for (byte i = 1; i <= this.diceTotal; i = (byte) (i + 1)) {
                if (this.pathPoints[(this.currentNode + i) % this.pathPoints.length][0] == 3) {
                    this.treasureCount++;
                }
            }
            // Queues the move request with flag "0": destination node, its tile type and the
            // facing when leaving it, joined with '_' as in the idle sync.
            this.enqueueNetRequest(new StringBuffer("700_704_").append(this.player.scoreText).append("_").append((this.currentNode + this.diceTotal) % this.pathPoints.length).append("_").append(GameUtil.tileType).append("_").append(getFacing((this.currentNode + this.diceTotal) % this.pathPoints.length)).append("_").append(this.treasureCount).append("_").append(GameUtil.hoverIndex).append("_").append(this.player.pinCode).toString(), "0");
        }
    }
    // Advance dialog
    private void advanceDialog() {
        // Nulls the current block and moves to the next; the byte index limits the queue to 127
        // blocks.
        if (this.dialogLines != null && this.dialogIndex < this.dialogLines.length) {
            int row = this.dialogIndex;
            this.dialogIndex = (byte) (row + 1);
            this.dialogLines[row] = null;
        }
        // After the last block, all three parallel arrays are dropped so the dialog branch in
        // updateLogic stops running.
        if (this.dialogLines != null && this.dialogIndex >= this.dialogLines.length) {
            this.dialogIndex = 0;
            this.dialogLines = null;
            this.dialogCommands = null;
            this.dialogTypes = null;
            System.gc();
        }
    }
    // Append dialog data
    public final void showDialog(String[] lines, int dialogType, int command) {
        // Lines, types and commands are appended in parallel and must stay the same length, since
        // dialogIndex indexes all three. updateLogic interprets the type as the keys that close
        // the block and the command as what happens then.
        this.dialogLines = GameUtil.appendRow(this.dialogLines, lines);
        this.dialogTypes = GameUtil.appendByte(this.dialogTypes, (byte) dialogType);
        this.dialogCommands = GameUtil.appendByte(this.dialogCommands, (byte) command);
        System.gc();
    }
    // Event tick
    private void updateEvent() {
        // Events are handled only after the walk and the dice are over and while connected.
        if (this.walking || !GameUtil.connected || this.diceAnimating || this.diceRolling) {
            return;
        }
        if (this.eventActive) {
            // The bubble animates only while eventTimer is positive.
            if (this.eventTimer > 0) {
                updateBubble();
            }
            // A negative frameTimer, set by updateBubble while the bubble is near the bottom,
            // pauses the countdown.
            if (this.frameTimer < 0) {
                return;
            }
            this.frameTimer++;
            // The event lasts 45 ticks of frameTimer, after which the bubble, icon and text are
            // cleared.
            if (this.frameTimer <= 45) {
                return;
            }
            this.frameTimer = 0;
            this.eventTimer = -1;
            this.bubbleIndex = -1;
            this.emoteIndex = -1;
            if (this.eventActive) {
                this.eventActive = false;
                this.eventLines = null;
            }
            System.gc();
        } else if (this.popupActive) {
            if (this.actionPressed || this.menuLines == null) {
                this.actionPressed = false;
                this.popupActive = false;
                // Closing the popup adds maxRolls to credit, also when no menu was given.
                this.player.credit += this.maxRolls;
            }
        } else if (GameUtil.tileType <= 6 && GameUtil.tileType != 3) {
            // Landing on types 0–6 other than 3 goes to status 8. Bank tiles and types of 7 or
            // more were handled by the walk's own prompts.
            this.game.changeStatus(8);
        } else {
            // Clearing connected here is what allows updateDice to start the next roll.
            GameUtil.connected = false;
        }
    }
    // Bubble animation tick
    private void updateBubble() {
        // Type 2 slides left 5 px per tick without rising. Other types rise 1 px per tick and
        // drift right for facings 0 and 2, left otherwise.
        if (this.bubbleType == 2) {
            this.bubbleX -= 5;
        } else {
            // While the bubble is within 80 px of the bottom, frameTimer is held at -1, which
            // pauses the event countdown and hides its text.
            if (this.screenHeight - this.bubbleY < 80) {
                this.frameTimer = -1;
            } else if (this.frameTimer < 0) {
                this.frameTimer = 0;
            }
            this.bubbleY--;
            if (this.facing == 2 || this.facing == 0) {
                this.bubbleX++;
            } else {
                this.bubbleX--;
            }
        }
        // This shares frameTimer with updateEvent, which advances it after this call. At tick 3
        // the first bubble frame appears.
        if (this.frameTimer >= 0 && this.frameTimer == 3) {
            this.bubbleIndex = 0;
            return;
        }
        // After tick 6 the bubble animates, and the emote icon is cleared after tick 10.
        if (this.frameTimer >= 0 && this.frameTimer > 6) {
            if (this.frameTimer > 10) {
                this.emoteIndex = -1;
            }
            // Type 5 alternates bubbles 1 and 2 every two ticks: tick 7 gives 2 and tick 8 gives
            // 1.
            if (this.bubbleType == 5) {
                this.bubbleIndex = (this.frameTimer >> 1) % 2 + 1;
                return;
            }
            // Type 1 flips between 0 and 1 up to tick 22, shows 3 for ticks 23–25 and 2 for ticks
            // 26–30, then alternates 2 and 3 every two ticks.
            if (this.bubbleType == 1) {
                if (this.frameTimer > 30) {
                    this.bubbleIndex = (this.frameTimer >> 1) % 2 + 2;
                    return;
                }
                if (this.frameTimer > 25) {
                    this.bubbleIndex = 2;
                    return;
                } else if (this.frameTimer > 22) {
                    this.bubbleIndex = 3;
                    return;
                } else {
                    this.bubbleIndex = this.frameTimer % 2;
                    return;
                }
            }
            // Other types step through all bubble frames, one per tick.
            this.bubbleIndex = (this.bubbleIndex + 1) % this.emoteBubbles.length;
            return;
        }
        // Before the bubble appears, the emote icon cycles through four frames, except on tick 3.
        if (this.frameTimer >= 0) {
            this.emoteIndex = (this.emoteIndex + 1) % 4;
        }
    }
    // Movement animation tick
    private void updateMovement() {
        // moveStep 4 marks the start of a new tile; initPosition and the stop below both leave it
        // there.
        if (!this.walking) return;
        // With no steps left, the walk stops and leaves moveStep ready for the next walk.
        if (this.diceTotal <= 0) {
            this.moveStep = 4;
            this.frameTimer = 0;
            this.walking = false;
            return;
        }
        if (this.moveStep == 4) {
            int nextNode;
            // The next node wraps to 0 after the last one, so the path is a loop.
            if ((nextNode = this.currentNode + 1) >= this.pathPoints.length) {
                nextNode = 0;
            }
            this.moveStep = 0;
            // The distance to the next node is split into four sub-steps starting at a quarter.
            this.remainX = this.pathPoints[nextNode][1] - this.pathPoints[this.currentNode][1];
            this.remainY = this.pathPoints[nextNode][2] - this.pathPoints[this.currentNode][2];
            this.stepX = this.remainX / 4;
            this.stepY = this.remainY / 4;
        }
        // Sub-steps 0–2 scroll the map by the current step and spread what remains over the steps
        // left. For dx 30 the moves are 7, then 23/4 = 5, then 18/3 = 6, and the last step takes
        // the remaining 12.
        if (this.moveStep < 3) {
            this.mapOffsetX -= this.stepX;
            this.mapOffsetY -= this.stepY;
            // The background offsets wrap within a 30 px tile, and x takes an extra -5 on each
            // step.
            this.bgOffsetX = (this.bgOffsetX - this.stepX) % this.bgTileWidth - 5;
            this.bgOffsetY = (this.bgOffsetY - this.stepY) % this.bgTileHeight;
            this.remainX -= this.stepX;
            this.remainY -= this.stepY;
            // Dividing by the steps left, including this one, keeps the integer remainder from
            // piling up.
            this.stepX = this.remainX / (4 - this.moveStep);
            this.stepY = this.remainY / (4 - this.moveStep);
            this.animIndex = (byte) (this.animIndex + 1);
            if (this.animIndex >= frameOffsets.length) {
                this.animIndex = 0;
            }
        } else {
            // Sub-step 3 arrives: the map moves by whatever is left and the player snaps to the
            // new node.
            this.currentNode++;
            if (this.currentNode >= this.pathPoints.length) {
                this.currentNode = 0;
            }
            this.mapOffsetX -= this.remainX;
            this.mapOffsetY -= this.remainY;
            this.bgOffsetX = (this.bgOffsetX - this.remainX) % this.bgTileWidth - 5;
            this.bgOffsetY = (this.bgOffsetY - this.remainY) % this.bgTileHeight;
            // Recomputed from the arrival node using the local player's spriteOffsetX/Y.
            this.playerScreenX = this.pathPoints[this.currentNode][1] + this.mapOffsetX + this.spriteOffsetX;
            this.playerScreenY = this.pathPoints[this.currentNode][2] + this.mapOffsetY + this.spriteOffsetY;
            // One step of the roll is used up per tile reached.
            this.diceTotal--;
            // Ending on a bank tile with fewer than three banks passed this roll offers the bank;
            // confirming its command 5 goes to status 5.
            if (this.pathPoints[this.currentNode][0] == 3 && this.treasureCount < 3 && this.diceTotal <= 0) {
                this.showDialog(new String[]{"\u8fd9\u91cc\u662f\u76db\u4e16\u94b1\u5e84", "\u60a8\u53ef\u4ee5\u5728\u8fd9\u91cc\u64cd\u4f5c", "\u63d0\u6b3e\uff0c\u5b58\u6b3e\u8d37\u6b3e\u7b49\u4e1a\u52a1\uff01", "\u8fdb\u5165\u8bf7\u6309\u786e\u5b9a\uff1f"}, 3, 5);
            }
            // A tile of type 7 or more passed mid-walk is offered only when the destination type
            // is below 7. The destination type is parked in pendingTile, tileType switches to
            // the passed tile, and its prompt pauses walking. Once walking ends and the prompt is
            // closed, updateLogic restores tileType from pendingTile and switches to status 8.
            // A destination of type 7 or more is prompted on arrival instead, unless a tile is
            // already pending.
            if (this.diceTotal <= 0 || this.pathPoints[this.currentNode][0] < 7 || GameUtil.tileType >= 7) {
                // Arrival on a destination of type 7 or more opens its prompt, unless a passed
                // tile is still pending.
                if (this.diceTotal == 0 && GameUtil.tileType >= 7 && this.pendingTile < 0) {
                    showTilePrompt(GameUtil.tileType);
                }
            } else {
                // The type is read back by updateLogic after the prompt closes.
                this.pendingTile = GameUtil.tileType;
                GameUtil.tileType = (byte) this.pathPoints[this.currentNode][0];
                showTilePrompt(this.pathPoints[this.currentNode][0]);
            }
            this.animIndex = (byte) (this.animIndex + 1);
            if (this.animIndex >= frameOffsets.length) {
                this.animIndex = 0;
            }
        }
        // Arrival happens at moveStep 3, and this increment makes it 4, so each tile takes four
        // ticks.
        this.moveStep++;
    }
    // Determine facing from position delta
    private byte getFacing(int nextNode) {
        // Returns the facing for leaving nextNode toward the node after it: down-right 1, up-right
        // 0, up-left 3, down-left 2, with y growing down the screen. Straight horizontal or
        // vertical moves keep the current facing.
        int next = (nextNode + 1) % this.pathPoints.length;
        byte direction = this.facing;
        if (this.pathPoints[next][1] > this.pathPoints[nextNode][1] && this.pathPoints[nextNode][2] < this.pathPoints[next][2]) {
            direction = 1;
        } else if (this.pathPoints[next][1] > this.pathPoints[nextNode][1] && this.pathPoints[next][2] < this.pathPoints[nextNode][2]) {
            direction = 0;
        } else if (this.pathPoints[next][1] < this.pathPoints[nextNode][1] && this.pathPoints[next][2] < this.pathPoints[nextNode][2]) {
            direction = 3;
        } else if (this.pathPoints[next][1] < this.pathPoints[nextNode][1] && this.pathPoints[next][2] > this.pathPoints[nextNode][2]) {
            direction = 2;
        }
        return direction;
    }
    // Facing update based on path corners
    private void updateFacing() {
        // Facing is decided only at a tile start. While standing, the walk frame resets to the
        // standing pose.
        if (!this.walking || this.moveStep != 4 || this.exhausted) {
            if (!this.walking) {
                this.animIndex = 0;
                return;
            }
            return;
        }
        // Uses the previous, current and next nodes, wrapping around the path, to detect a turn at
        // the current node.
        int prevNode = (this.currentNode + this.pathPoints.length - 1) % this.pathPoints.length;
        int nextNode = (1 + this.currentNode) % this.pathPoints.length;
        short prevX = this.pathPoints[prevNode][1];
        short prevY = this.pathPoints[prevNode][2];
        short curX = this.pathPoints[this.currentNode][1];
        short curY = this.pathPoints[this.currentNode][2];
        short nextX = this.pathPoints[nextNode][1];
        short nextY = this.pathPoints[nextNode][2];
        this.bodyWidth = (short) playerDirSprites[this.facing * 3].getWidth();
        this.bodyHeight = (short) playerDirSprites[this.facing * 3].getHeight();
        // Each test pairs two node layouts. Previous (0,0), current (10,10) and next (20,0), a
        // move down-right then up-right, give facing 0. Straight diagonal runs match no test and
        // keep the old facing.
        if ((nextX > curX && curX > prevX && nextY < curY && curY > prevY) || (curX < nextX && curX < prevX && prevY > curY && curY > nextY)) {
            this.facing = 0;
        } else if ((nextY < curY && curY < prevY && nextX < curX && curX > prevX) || (nextX < curX && curX < prevX && curY > prevY && curY > nextY)) {
            this.facing = 3;
        } else if ((nextX < curX && curX < prevX && nextY > curY && curY < prevY) || (prevY < curY && curY < nextY && curX > prevX && curX > nextX)) {
            this.facing = 2;
        } else if ((nextY > curY && curY > prevY && nextX > curX && curX < prevX) || (curY < prevY && curY < nextY && nextX > curX && curX > prevX)) {
            this.facing = 1;
        }
        // Anchor offsets follow the facing; updateMovement uses them when it places the player on
        // arrival.
        setSpriteOffsets(this.facing, this.bodyWidth, this.bodyHeight);
    }
    // Position sprite anchor based on facing
    private void setSpriteOffsets(byte direction, int bodyWidth, int bodyHeight) {
        // Offsets are stored as bytes, so sprite sizes must keep them within -128..127. Any other
        // direction value leaves the old offsets in place. These fields are shared: drawing other
        // players rewrites them and then sets the local player's back.
        if (direction == 0) {
            // Width 40 and height 60 facing 0 give offsets x = -10 + 8 = -2 and y = -30.
            this.spriteOffsetY = (byte) (-bodyHeight / 2);
            this.spriteOffsetX = (byte) ((-bodyWidth / 4) + 8);
        } else if (direction == 3) {
            this.spriteOffsetY = (byte) ((-bodyHeight / 2) + 3);
            this.spriteOffsetX = (byte) ((-bodyWidth / 4) + 5);
        } else if (direction == 2) {
            this.spriteOffsetY = (byte) (-bodyHeight / 2);
            this.spriteOffsetX = 5;
        } else if (direction == 1) {
            this.spriteOffsetY = (byte) (-bodyHeight / 2);
            this.spriteOffsetX = (byte) (-bodyWidth / 4);
        }
    }
    // Queue network request (ring buffer of 8)
    private void enqueueNetRequest(String url, String flag) {
        // Eight slots, allocated on first use.
        if (this.netQueue == null) this.netQueue = new String[8][2];
        // A head or tail of -1 means the queue was never used; it starts at 0 with this request.
        if (this.queueHead == -1 || this.queueTail == -1) {
            this.queueHead = 0;
            this.queueTail = 0;
            this.netQueue[this.queueTail % 8][0] = url;
            this.netQueue[this.queueTail % 8][1] = flag;
            this.queueTail++;
        } else if (this.queueTail - this.queueHead == 7) {
            // With seven waiting, the oldest unsent request is dropped to make room, so at most
            // seven wait at once.
            this.queueHead++;
            this.netQueue[this.queueTail % 8][0] = url;
            this.netQueue[this.queueTail % 8][1] = flag;
            this.queueTail++;
        } else if (this.queueTail - this.queueHead < 7) {
            this.netQueue[this.queueTail % 8][0] = url;
            this.netQueue[this.queueTail % 8][1] = flag;
            this.queueTail++;
        }
    }
    // Init player start position and screen offsets
    private void initPosition() {
        // Uses the same direction rules as getFacing, but for the current node.
        int next = (this.currentNode + 1) % this.pathPoints.length;
        if (this.pathPoints[next][1] > this.pathPoints[this.currentNode][1] && this.pathPoints[this.currentNode][2] < this.pathPoints[next][2]) {
            this.facing = 1;
        } else if (this.pathPoints[next][1] > this.pathPoints[this.currentNode][1] && this.pathPoints[next][2] < this.pathPoints[this.currentNode][2]) {
            this.facing = 0;
        } else if (this.pathPoints[next][1] < this.pathPoints[this.currentNode][1] && this.pathPoints[next][2] < this.pathPoints[this.currentNode][2]) {
            this.facing = 3;
        } else if (this.pathPoints[next][1] < this.pathPoints[this.currentNode][1] && this.pathPoints[next][2] > this.pathPoints[this.currentNode][2]) {
            this.facing = 2;
        }
        this.animIndex = 0;
        // Makes the first walk tick compute a fresh tile split.
        this.moveStep = 4;
        this.bodyWidth = (short) playerDirSprites[this.facing * 3].getWidth();
        this.bodyHeight = (short) playerDirSprites[this.facing * 3].getHeight();
        setSpriteOffsets(this.facing, this.bodyWidth, this.bodyHeight);
        // Shifts the map so the current node sits at the screen center, then 25 px lower.
        this.mapOffsetX = (-this.pathPoints[this.currentNode][1]) + (this.screenWidth / 2);
        this.mapOffsetY = (-this.pathPoints[this.currentNode][2]) + (this.screenHeight / 2);
        this.mapOffsetY += 25;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        // Background offsets start at zero and wrap within 30 × 30 px, as updateMovement expects.
        this.bgTileWidth = 30;
        this.bgTileHeight = 30;
        // The player's screen spot is the node's screen position plus the facing's anchor offsets.
        this.playerScreenX = this.pathPoints[this.currentNode][1] + this.mapOffsetX + this.spriteOffsetX;
        this.playerScreenY = this.pathPoints[this.currentNode][2] + this.mapOffsetY + this.spriteOffsetY;
        System.out.println(new StringBuffer("pos=").append(this.currentNode).append(",mapX=").append(this.mapOffsetX).append(",mapY=").append(this.mapOffsetY).toString());
    }
    // Cache text widths for scrolling
    public final void prepareTextWidths(String[] lines, Graphics graphics) {
        // Without lines or a Graphics, both arrays are cleared.
        if (lines == null || graphics == null) {
            this.textWidths = null;
            this.textScrollOffsets = null;
            return;
        }
        this.textScrollOffsets = new short[lines.length];
        this.textWidths = new short[lines.length];
        graphics.setFont(this.font);
        for (byte i = 0; i < lines.length; i = (byte) (i + 1)) {
            // Null entries are replaced with "" in the caller's array.
            if (lines[i] == null) {
                lines[i] = "";
            }
            // Offsets start at 0, so the first text starts at the billboard's left edge and
            // scrolls left from there.
            this.textScrollOffsets[i] = 0;
            this.textWidths[i] = (short) this.font.stringWidth(lines[i]);
        }
    }
    // Scale image alpha by 3 / divisor
    public final Image fadeImage(Image source, int divisor) {
        // Reads all pixels as ARGB ints, one per pixel, row by row.
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        for(int i = 0; i < pixels.length; ++i) {
            int alpha = pixels[i] >>> 24;
            // Alpha is multiplied by 3 and divided by the divisor, then shifted back into the top
            // byte, and the colour bits are kept. Alpha 100 with divisor 2 becomes 150.
            pixels[i] = alpha * 3 / divisor << 24 | pixels[i] & 0xFFFFFF;
        }

        // Builds a new image with alpha honoured; the source image is left unchanged.
        return Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
    }
}
