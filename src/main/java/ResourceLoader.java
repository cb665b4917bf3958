/*
 * Shows a loading screen while a background thread refreshes game data from a server and loads the
 * current map into GameUtil's shared static arrays and images. The UI side calls update and paint;
 * update starts the thread through startLoading, and run performs the stages in a fixed order:
 * read stored versions, download data tables, check the stored map, download the map if needed,
 * then parse it. The thread and the UI share only this object's fields: the thread writes
 * progress, totalSize, stage, messages, failed and loadDone, and paint and update read them. Any
 * stage that fails sets failed and errorMessage, and the remaining stages are then skipped or do
 * nothing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The UI calls paint and update; run is the body of the loader thread that startLoading creates.
 */
public final class ResourceLoader implements Runnable
{

    /**
     * Set at the end of run only when no stage failed; update consumes it once and switches the
     * game status.
     */
    private boolean loadDone;
    /**
     * Set by loadStage step 1 when map_data record 1 matches the current district, street and
     * mapVersion, so downloadMap returns at once.
     */
    private boolean mapUpToDate;
    /**
     * True from startLoading until update handles completion or a dismissed failure, so update
     * never starts a second thread while one is running.
     */
    private boolean loading;
    /**
     * Any stage can set this; run checks it between stages and paint then draws errorMessage as a
     * menu.
     */
    public boolean failed;
    public String errorMessage;
    /**
     * Underscore-separated request body, built by loadStage step 0 for the data request and
     * rebuilt by downloadMap for the map request.
     */
    public String requestText;
    public GameManager game;
    public int screenWidth;
    public int screenHeight;
    /**
     * Denominator of the progress bar; zero hides the bar. Its unit changes by stage: counted
     * lines in downloadData, response bytes and then 100 in downloadMap, stored map length in
     * loadMapData.
     */
    public int totalSize;
    public int progress;
    /**
     * Read from the end of the data response; loadStage step 1 compares it with the stored map
     * marker, and downloadMap writes it into that marker.
     */
    public short mapVersion;
    public String messages[];
    /**
     * frames[0] is always drawn as a base and one of frames[1..3] is drawn over it in turn.
     */
    public Image frames[];
    /**
     * Number of paint calls per animation step; run lowers it in later stages so the animation
     * speeds up.
     */
    public int frameDelay;
    public byte frameIndex;
    public int frameTick;
    /**
     * Selects the fill colour of the bar: 1 blue, 2 red, any other value green.
     */
    public int stage;
    // Connection retry counter; loadMapData also uses it as its parsing step.
    public static int retryCount = 0;

    /**
     * Screen size is copied once here, so later changes to GameUtil's values are not seen by this
     * loader.
     */
    public ResourceLoader(GameManager gameManager)
    {
        totalSize = 0;
        progress = 0;
        mapVersion = 0;
        stage = 0;
        messages = null;
        requestText = "";
        loadDone = false;
        mapUpToDate = false;
        loading = false;
        failed = false;
        frameIndex = 0;
        frameTick = 0;
        frameDelay = 10;
        game = gameManager;
        screenWidth = GameUtil.screenWidth;
        screenHeight = GameUtil.screenHeight;
    }

    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(60, 60, 60);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(messages != null)
        {
            Font font = GameUtil.getSmallFont();
            graphics.setFont(font);
            // Places the text block so it ends 20 px above the vertical centre; for example a 320
            // px screen, a 16 px font and two lines give 160 - 32 - 20 = 108, so the lines are
            // drawn at 108 and 124.
            int textTop = (screenHeight / 2 - font.getHeight() * messages.length) - 20;
            graphics.setColor(255, 255, 255);
            for(int line = 0; line < messages.length; line++)
                graphics.drawString(messages[line], screenWidth / 2 - font.stringWidth(messages[line]) / 2, textTop + line * font.getHeight(), Graphics.TOP | Graphics.LEFT);

        }
        // The bar sits 40 px above the bottom edge; the animation is bottom-anchored 15 px above
        // the bar.
        int barY = screenHeight - 40;
        if(frames != null)
        {
            graphics.drawImage(frames[0], screenWidth >> 1, barY - 15, Graphics.BOTTOM | Graphics.HCENTER);
            // The animation advances once per frameDelay paint calls: with frameDelay 10,
            // frameIndex steps on every tenth paint and cycles 0, 1, 2, so the overlay shows
            // frames[1], frames[2] and frames[3].
            frameTick++;
            if(frameTick >= frameDelay)
                frameTick = 0;
            if(frameTick == 0)
                frameIndex++;
            if(frameIndex >= 3)
                frameIndex = 0;
            graphics.drawImage(frames[frameIndex + 1], screenWidth >> 1, barY - 15, Graphics.BOTTOM | Graphics.HCENTER);
        }
        int total = totalSize;
        if(total > 0)
        {
            // Two-thirds width starting one-sixth in keeps the bar centred; a 240 px screen gives
            // width 160 from x 40 to 200.
            int barWidth = (screenWidth << 1) / 3;
            int barX = screenWidth / 6;
            graphics.setColor(230, 230, 230);
            graphics.drawRect(barX, barY, barWidth, 3);
            graphics.setColor(245, 255, 245);
            graphics.drawRect(barX - 1, barY + 1, barWidth + 2, 1);
            if(stage == 1)
                graphics.setColor(0, 0, 255);
            else
			if(stage == 2)
                graphics.setColor(255, 0, 0);
            else
                graphics.setColor(0, 255, 0);
            // Clamps the shared field itself so the fill never runs past the outline.
            if(progress > total)
                progress = total;
            // Multiplying before dividing keeps integer precision; barWidth 160, progress 30 and
            // total 120 give a 40 px fill.
            graphics.fillRect(barX, barY + 1, barWidth * progress / total, 2);
        }
        if(failed)
        {
            // The error text is wrapped to 150 px with "#" passed to wrapText; downloadMap's
            // read-failure message contains that character.
            String lines[] = GameUtil.wrapText(errorMessage, 150, graphics, "#");
            GameUtil.drawMenu(graphics, game, 1, 1, 2, lines);
        }
    }

    public final void update()
    {
        // loading stays true until completion or dismissal, so only the first update after a reset
        // starts a thread.
        if(!loading)
            startLoading();
        // Key 2 dismisses the error. Clearing loading makes the next update start a fresh load,
        // and dropping frames makes startLoading reload them.
        if(failed && game.consumeKey(2))
        {
            game.goBack();
            loading = false;
            frames = null;
            System.gc();
        }
        // The completion branch clears keys so that a press held during loading does not carry
        // into status 4.
        if(loadDone)
        {
            loading = false;
            loadDone = false;
            GameUtil.autoSave = true;
            frames = null;
            game.changeStatus(4);
            game.clearKeys();
        }
    }

    /**
     * The order matters: loadStage step 1 compares the stored map with the mapVersion that
     * downloadData has just read, and loadMapData parses the records that downloadMap writes. The
     * yields let the UI thread repaint between stages.
     */
    public final void run()
    {
        frameDelay = 10;
        loadStage(0, "res_vs");
        if(failed)
            return;
        Thread.yield();
        stage = 1;
        frameDelay = 3;
        downloadData();
        Thread.yield();
        if(failed)
        {
            return;
        } else
        {
            loadStage(1, "map_data");
            stage = 2;
            frameDelay = 2;
            downloadMap();
            GameUtil.sleep(40L);
            stage = 3;
            frameDelay = 5;
            loadMapData();
            // update polls this flag from the UI thread; a failure in any stage leaves it false.
            loadDone = !failed;
            return;
        }
    }

    /**
     * Resets all shared state before the thread starts. retryCount is zeroed here because
     * openStream counts attempts across the whole load, not per request.
     */
    public final void startLoading()
    {
        loadDone = false;
        mapUpToDate = false;
        failed = false;
        retryCount = 0;
        progress = 0;
        totalSize = 0;
        messages = (new String[] {
            "\u6B63\u5728\u66F4\u65B0\u6570\u636E", "\u8BF7\u8010\u5FC3\u7B49\u5F85..."
        });
        loading = true;
        // Animation images /0000001.png to /0000004.png are loaded only once and kept until
        // completion or dismissal clears frames.
        if(frames == null)
        {
            frames = new Image[4];
            for(byte index = 1; index <= 4; index++)
                frames[index - 1] = GameUtil.loadImage((new StringBuffer()).append("/000000").append(index).append(".png").toString());

        }
        frameIndex = 0;
        frameTick = 0;
        new Thread(this).start();
    }


    /**
     * Step 0 reads the table versions from record 1 of res_vs and builds the data request. Step 1
     * checks record 1 of map_data against the current district, street and mapVersion. The caller
     * passes the store name that matches each step.
     */
    private void loadStage(int step, String rsName) {
        // mapVersion is read into a local before the store is opened, and the comparison uses that
        // value.
        short version = mapVersion;
        try {
            GameUtil.openRecordStore(rsName);
            
            if(step == 0){
                // Prefix of the data request: fixed codes, then the score text, district id and
                // street id.
                this.requestText ="1100_1102_"+GameUtil.gameState.scoreText+"_"+GameUtil.gameState.districtId+"_"+GameUtil.gameState.streetId;
            }
                                    
            // With no stored versions, step 0 writes a placeholder of zero versions and sends
            // zeros; step 1 writes "fail" so the map is treated as stale.
            if (!GameUtil.hasRecord(1)) {
                if(step == 0){
                    GameUtil.appendRecord("_0_0_0_0".getBytes());
                    this.requestText =  this.requestText + "_0_0_0_0_" + GameUtil.gameState.pinCode;
                }else{
                    GameUtil.saveRecord(1,"fail".getBytes());
                }
            }else{
                if(step == 0){
                    // Stored versions begin with "_" (as downloadData builds them, e.g.
                    // "_3_5_2_7"), so they join the prefix directly before the pin code is
                    // appended.
                    this.requestText = this.requestText + GameUtil.readRecordString(1) + "_" + GameUtil.gameState.pinCode;
                }else{
                    // The static map arrays and images are released before the comparison so their
                    // memory is free for a possible download.
                    GameUtil.tileTable = null;
                    GameUtil.mapObjects = null;
                    GameUtil.background = null;
                    GameUtil.objectImages = null;
                    GameUtil.billboards = null;
                    GameUtil.objectWidths = null;
                    GameUtil.objectHeights = null;
                    System.gc();
                    String storedVersion = GameUtil.readRecordString(1);
                    
                    System.out.println("temp="+storedVersion);
                    // indexOf > 0 requires text before "_OK"; for example a stored "12_3_7_OK"
                    // matches district 12, street 3 and mapVersion 7.
                    if (storedVersion.indexOf("_OK") > 0 && storedVersion.substring(0, storedVersion.indexOf("_OK"))
                                .equals(String.valueOf(GameUtil.gameState.districtId)
                                    + "_"
                                    + GameUtil.gameState.streetId
                                    + "_"
                                    + version)) {
                        this.mapUpToDate = true;
                    } else {
                        // A mismatch overwrites the marker with "fail", so it matches again only
                        // after downloadMap writes a complete marker.
                        GameUtil.saveRecord(1,"fail".getBytes());
                    }
                }
            }
            GameUtil.closeRecordStore();
        }
        catch (Exception exception) {
            GameUtil.closeRecordStore();
            failed = true;
            errorMessage = (new StringBuffer()).append(exception).toString();
        }
    }

    /**
     * Returns null when it fails; callers test failed rather than the returned value.
     */
    private DataInputStream openStream(String request)
    {
        DataInputStream stream = null;
        try
        {
            GameUtil.setConnectUrl("http://10.0.0.172:80/gamedb/GameServer");
            GameUtil.connect();
            GameUtil.setRequestHeader("X-Online-Host","203.0.113.10:88");
            game.repaintNow();
            game.repaintNow();
            stream = new DataInputStream(GameUtil.postAndOpenStream(request));
            return stream;
        }
        catch(Exception exception)
        {
            // Retries recursively while retryCount is below 3. Because the counter is shared for
            // the whole load and reset only in startLoading, three failed attempts in total end
            // the load, even if some attempts belong to the earlier data request.
            retryCount++;
            if(retryCount < 3)
            {
                game.repaintNow();
                return openStream(request);
            }
            failed = true;
            errorMessage = (new StringBuffer()).append(exception).toString();
        }
        return stream;
    }

    /**
     * Response layout: a status string whose number after ":" must be 0, a short total line count,
     * then for each table a short version, a short entry count and that many UTF strings, and
     * finally a short map version.
     */
    private void downloadData()
    {
        int tableVersion = 0;
        short lineCount = 0;
        int keyIndex = 0;
        String tableVersions = "_";
        // A failed connection returns before any stream use, so stream is non-null from here on.
        DataInputStream stream = openStream(requestText);
        if(failed)
            return;
        try
        {
            String respMsg = stream.readUTF();
            int resultCode = GameUtil.parseIntOrNeg(GameUtil.substringAfter(respMsg, ":"));
            if(resultCode != 0) {
                failed = true;
                errorMessage = "\u65E0\u6CD5\u4ECE\u670D\u52A1\u5668\u83B7\u53D6\u6570\u636E!";
                stream.close();
                return;
            }
            game.repaintNow();
            totalSize = stream.readShort();
            progress = 0;
            game.repaintNow();
            // lineCount counts every short and string read, the same unit as totalSize. For
            // example, a table with 3 entries (1 + 1 + 3) and an empty table (1 + 1) make 7.
            for(lineCount = 0; lineCount < totalSize; ) {
                
                tableVersion = stream.readShort();
                lineCount++;
                // The table at key index 4 is stored but its version is left out of the version
                // list written to res_vs.
                if(keyIndex != 4) {
                    tableVersions =
                            (new StringBuffer()).append(tableVersions).append(tableVersion).append("_").toString();
                }
                int entryCount;
                entries: {
                    entryCount = stream.readShort();
                    
                    lineCount++;
                    byte entryBytes[] = null;
                    // Tables with zero entries leave their record store untouched, so previously
                    // saved data remains. break entries skips the repaint below for non-empty
                    // tables.
                    if(entryCount > 0)
                    {
                        // Store layout: record 1 version, record 2 entry count, record 3 a
                        // placeholder later replaced by the id list, records 4 and up one entry
                        // each.
                        GameUtil.openRecordStore(GameUtil.resourceKeys[keyIndex]);
                        GameUtil.saveRecord(1, (new StringBuffer()).append(tableVersion).toString().getBytes());
                        GameUtil.saveRecord(2, (new StringBuffer()).append(entryCount).toString().getBytes());
                        GameUtil.saveRecord(3, " ".getBytes());
                        int ids[] = new int[entryCount];
                        for(int entry = 0; entry < entryCount; entry++)
                        {
                            lineCount++;
                            entryBytes = null;
                            String line = stream.readUTF();
                            // Each entry's id is the number before ":" in its text; the ids are
                            // joined as "id:id:" into record 3 after all entries are saved.
                            ids[entry] = GameUtil.parseIntBefore(line, ":");
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            DataOutputStream dataStream;
                            (dataStream = new DataOutputStream(byteStream)).writeUTF(line);
                            entryBytes = byteStream.toByteArray();
                            GameUtil.saveRecord(4 + entry, entryBytes);
                            dataStream.close();
                            byteStream.close();
                            progress = lineCount;
                            game.repaintNow();
                        }

                        String idList = "";
                        for(int index = 0; index < ids.length; index++)
                            idList = (new StringBuffer()).append(idList).append(ids[index]).append(":").toString();

                        GameUtil.updateRecord(3, idList.getBytes());
                        GameUtil.closeRecordStore();
                        System.gc();
                        break entries;
                    }
                    game.repaintNow();
                }
                keyIndex++;
                game.repaintNow();
            }

            mapVersion = stream.readShort();
            // Drops the trailing underscore: "_", "3_" and "5_" become "_3_5", keeping the leading
            // "_" that loadStage step 0 relies on.
            tableVersions = tableVersions.substring(0, tableVersions.length() - 1);
            GameUtil.openRecordStore("res_vs");
            // loadStage step 0 has already created record 1, so normally the new versions replace
            // it here.
            if(!GameUtil.hasRecord(1)) {
                GameUtil.appendRecord("_0_0_0_0".getBytes());
            }else{
                GameUtil.updateRecord(1,tableVersions.getBytes());
            }
            GameUtil.closeRecordStore();
            game.repaintNow();
            stream.close();
            System.gc();
            // Zero hides the progress bar until the next stage sets a new total.
            totalSize = 0;
            messages = (new String[] {
                "\u6570\u636E\u66F4\u65B0\u5B8C\u6210!"
            });
            System.out.println((new StringBuffer()).append("DownResources finished!").append("lines=").append(lineCount).toString());
            return;
        }
        catch(Exception exception)
        {
            GameUtil.closeRecordStore();
            try
            {
                stream.close();
            }
            catch(Exception ignored) { }
            failed = true;
            errorMessage = (new StringBuffer()).append(exception).toString();
            System.out.println((new StringBuffer()).append("downDataRes ").append(exception).toString());
        }
    }

    /**
     * Downloads the map as a text header followed by binary data, then splits it into map_data
     * records for loadMapData.
     */
    private void downloadMap()
    {
        DataInputStream stream = null;
        try {
            int headerSize = 0;
            if(mapUpToDate)
                return;
            messages = (new String[] {
                "\u5F00\u59CB\u4E0B\u8F7D\u5730\u56FE", "\u8BF7\u8010\u5FC3\u7B49\u5F85..."
            });
            requestText = (new StringBuffer()).append("1100_1101_").append(GameUtil.gameState.scoreText).append("_").append(GameUtil.gameState.districtId).append("_").append(GameUtil.gameState.streetId).append("_").append(GameUtil.gameState.pinCode).toString();
            stream = openStream(requestText);
            if(failed)
                return;

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            int received = 0;
            progress = 0;
            // A negative total makes the first chunk size negative, which is replaced by 512, and
            // keeps the loop running until the header supplies the real total.
            totalSize = -1;
            byte buffer[] = new byte[512];
            boolean headerParsed = false;
            int mapSize;
            int dataOffset = mapSize = 0;

            // The loop ends once the received bytes reach the total from the header. The total
            // counts the whole response, header text included.
            while((received < totalSize || !headerParsed) && stream != null)  {
                int chunk = Math.min(512, totalSize - received);
                if(chunk <= 0)
                    chunk = 512;
                int read = stream.read(buffer, 0, chunk);
                received += read;
                // received has already been changed by -1 here, but the method returns without
                // using it.
                if(read == -1) {
                    stream.close();
                    errorMessage = "\u65E0\u6CD5\u4E0B\u8F7D#\u6570\u636E\u6D41\u8BFB\u53D6\u5931\u8D25!";
                    failed = true;
                    return;
                }
                dataStream.write(buffer, 0, read);
                if(!headerParsed)
                {
                    // Header: "...:total|headerSize|" fields separated by '|'
                    for(int pos = 0; pos < 512; pos++)
                        if(buffer[pos] == 124)
                        {
                            headerParsed = true;
                            dataOffset = pos + 1;
                            String header = new String(buffer, 0, dataOffset - 1);

                            totalSize = GameUtil.parseIntOrNeg(GameUtil.substringAfter(header, ":"));
                            for(int next = dataOffset; next < 512; next++)
                                if(buffer[next] == 124) {
                                    String sizeStr = new String(buffer, dataOffset, next - dataOffset);
                                    dataOffset = next + 1;
                                    headerSize = GameUtil.parseIntOrNeg(sizeStr);
                                    progress += dataOffset;
                                    next = 512;
                                }
                            pos = 512;

                        }
                }
                // Replaces the header-based value added above with the raw byte count.
                progress = received;
                game.repaintNow();
            }
            game.repaintNow();
            stream.close();
            System.gc();
            mapSize = totalSize;
            messages = (new String[] {
                "\u5730\u56FE\u4E0B\u8F7D\u6210\u529F", "\u4FDD\u5B58\u4E2D...."
            });
            // From here progress is shown in fixed steps out of 100.
            totalSize = 100;
            // Map data length, excluding the header text and the header block; the header block is
            // stored separately in record 3.
            int mapLength = mapSize - dataOffset - headerSize;
            // Rounds up to 25600-byte records: a length of 60000 gives 2 full records plus 8800
            // bytes, so 3 records.
            int recordCount = mapLength % 25600 != 0 ? 1 + mapLength / 25600 : mapLength / 25600;
            progress = 10;
            game.repaintNow();
            GameUtil.openRecordStore("map_data");
            // The marker that loadStage step 1 compares; it is written before the data records.
            GameUtil.saveRecord(1, (new StringBuffer()).append(GameUtil.gameState.districtId).append("_").append(GameUtil.gameState.streetId).append("_").append(mapVersion).append("_OK").toString().getBytes());
            progress = 20;
            game.repaintNow();
            System.gc();
            // Record 2 holds "recordCount:length", where length covers map data plus header block;
            // loadMapData uses it for record count and progress total.
            GameUtil.saveRecord(2, (new StringBuffer()).append(recordCount).append(":").append(mapLength + headerSize).toString().getBytes());
            progress = 40;
            game.repaintNow();
            System.gc();
            int mapStart = dataOffset + headerSize;
            int record = 0;
            GameUtil.saveRecordRange(3, byteStream.toByteArray(), dataOffset, headerSize);
            progress = 70;
            game.repaintNow();
            System.gc();

            for(; record < recordCount; record++) {
                int length = Math.min(25600, mapLength - 25600 * record);
                GameUtil.saveRecordRange(4 + record, byteStream.toByteArray(), mapStart + 25600 * record, length);
                /**
                 * Adds 10 per record only while progress is at most 90, so from 70 it stops at 100
                 * however many records there are.
                 */
                if(progress <= 90)
                {
                    progress += 10;
                }
                game.repaintNow();
            }


            progress = 100;
            game.repaintNow();
            GameUtil.closeRecordStore();
            byteStream.close();
            dataStream.close();
            System.gc();
            System.out.println("down and save finished!");
            return;
        }
        catch(Exception exception)
        {
            GameUtil.closeRecordStore();
            try
            {
                stream.close();
            }
            catch(Exception ignored) { }
            failed = true;
            errorMessage = (new StringBuffer()).append(exception).toString();
            System.out.println((new StringBuffer()).append("downMapRes ").append(exception).toString());
        }

    }


 /**
  * Rebuilds map state from the map_data records in phases, one row per loop pass with a repaint
  * each pass, so the bar moves during the long parse.
  */
 private void loadMapData()
 {
        // Records the parse phase reached, printed with any exception to locate the failure.
        int section = 1;
        try {
            if(failed)
                return;
            messages = (new String[] {
                "\u6B63\u5728\u52A0\u8F7D\u5730\u56FE\u6570\u636E", "\u8BF7\u8010\u5FC3\u7B49\u5F85..."
            });
            totalSize = 0;
            GameUtil.openRecordStore("map_data");
            String mapInfo = GameUtil.readRecordString(2);
            int recordCount = GameUtil.parseIntBefore(mapInfo, ":");

            totalSize = Integer.parseInt(GameUtil.substringAfter(mapInfo, ":"));
            progress = 0;
            System.gc();
            byte imageData[] = null;
            // Record 3 starts with a 4-byte little-endian image count followed by 16-byte slots
            // holding image names.
            if(GameUtil.hasRecord(3))
            {
                imageData = GameUtil.readRecordBytes(3);
                if(imageData != null)
                {
                    int imageCount = readInt(imageData, 0);
                    // The count must fit the record: a 52-byte record allows (52 + 11) / 16 = 3
                    // slots at offsets 4, 20 and 36.
                    if(imageCount < 0 || imageCount > (imageData.length + 11) / 16)
                        throw new IllegalArgumentException("image count " + imageCount);
                    GameUtil.objectImages = new Image[imageCount];
                    GameUtil.objectHeights = new short[imageCount];
                    GameUtil.objectWidths = new short[imageCount];
                    int index = 0;
                    // Image names are stored in 16-byte slots after a 4-byte count
                    for(int offset = 4; offset < imageData.length && index < GameUtil.objectImages.length;)
                    {
                        int nameLength = 0;
                        // The name length is the number of positive bytes among the first 15 of
                        // the slot, so names are taken as ASCII starting at the slot's first byte.
                        for(int pos = offset; pos < imageData.length && pos - offset < 15; pos++)
                            if(imageData[pos] > 0)
                                nameLength++;

                        GameUtil.objectImages[index] = GameUtil.loadImage((new StringBuffer()).append("/").append(new String(imageData, offset, nameLength)).toString());
                        // Sizes are cached in parallel arrays indexed like objectImages.
                        GameUtil.objectHeights[index] = (short)GameUtil.objectImages[index].getHeight();
                        GameUtil.objectWidths[index] = (short)GameUtil.objectImages[index].getWidth();
                        index++;
                        offset += 16;
                        progress = offset;
                    }

                    game.repaintNow();
                }
            }
            section = 2;
            byte mapData[] = null;
            System.gc();
            int rowCount = 0;

            // Joins data records 4 and up in order into one array; missing records are skipped.
            for(int record = 0; record < recordCount; record++) {
                if(GameUtil.hasRecord(4 + record)) {
                    mapData = GameUtil.concatBytes(mapData, GameUtil.readRecordBytes(4 + record));
                }
            }
            GameUtil.closeRecordStore();

            retryCount = 0;
            // With no data records the method returns without parsing, and run still reports
            // success.
            if(mapData != null) {
                int row = 0;
                int offset = 0;
                while(offset < mapData.length)
                {
                    // Phase 0 reads the fixed header: the object block's byte length is at offset
                    // 36, and object rows start at offset 40.
                    if(retryCount == 0)
                    {
                        int titleLength = 0;
                        for(int pos = 12; pos < mapData.length && pos < 32; pos++)
                            if(mapData[pos] > 0)
                                titleLength++;

                        // The title string is built but not kept.
                        new String(mapData, 8, titleLength);
                        progress += 32;
                        offset = 32;
                        offset += 4;
                        // The object block length is in bytes and each row takes 12, so a length
                        // of 120 gives 10 rows.
                        rowCount = readInt(mapData, 36) / 12;
                        if(rowCount < 0 || rowCount > (mapData.length - 40) / 12)
                            throw new IllegalArgumentException("sprite count " + rowCount);
                        GameUtil.mapObjects = new short[rowCount][7];
                        offset += 4;
                        progress += 8;
                        retryCount++;
                        messages = (new String[] {
                            "\u6B63\u5728\u52A0\u8F7D\u5730\u56FE\u7D20\u6750..."
                        });
                        row = 0;
                        System.gc();
                    }
                    section = 3;
                    if(retryCount == 1)
                    {
                        if(row < rowCount)
                        {
                            // Row layout: col 0 short at +0, cols 1 and 2 unsigned bytes at +2 and
                            // +3, cols 3 to 6 shorts at +4, +6, +8 and +10.
                            for(int col = 0; col < 7; col++)
                                if(col == 0)
                                    GameUtil.mapObjects[row][col] = readShort(mapData, offset);
                                else
                                if(col == 1 || col == 2)
                                    GameUtil.mapObjects[row][col] = readByte(mapData, offset + col + 1);
                                else
                                    GameUtil.mapObjects[row][col] = readShort(mapData, offset + 2 * col - 2);

                            // A row whose col 1 is 1 adds its (col 3, col 4) pair to billboards.
                            if(GameUtil.mapObjects[row][1] == 1)
                                GameUtil.billboards = GameUtil.appendShortRow(GameUtil.billboards, new short[] {
                                    GameUtil.mapObjects[row][3], GameUtil.mapObjects[row][4]
                                });
                            offset += 12;
                            progress += 12;
                            row++;
                        } else
                        {
                            // After the object rows, 8 bytes are skipped, then a byte length of
                            // the path block is read; each path row takes 8 bytes.
                            section = 4;
                            offset += 8;
                            // rowCount is reused here for the path row count.
                            rowCount = readInt(mapData, offset) / 8;
                            if(rowCount < 0 || rowCount > (mapData.length - offset - 4) / 8)
                                throw new IllegalArgumentException("path count " + rowCount);
                            System.out.println((new StringBuffer()).append("k=").append(offset).append(",pathinfo lenght=").append(rowCount).toString());
                            GameUtil.tileTable = new short[rowCount][4];
                            progress += 8;
                            retryCount++;
                            offset += 4;
                            messages[0] = "\u6B63\u5728\u52A0\u8F7D\u8DEF\u5F84\u6570\u636E...";
                            row = 0;
                            System.gc();
                        }
                    }
                    section = 5;
                    if(retryCount == 2 && row < rowCount)
                    {
                        for(int col = 0; col < 4; col++)
                        {
                            // Each path row holds four little-endian shorts at +0, +2, +4 and +6.
                            GameUtil.tileTable[row][col] = readShort(mapData, offset + 2 * col);
                        }

                        offset += 8;
                        progress += 8;
                        row++;
                    }
                    // After the last path row, the background name is read from offset + 4 as
                    // every positive byte up to the end of the data.
                    if(retryCount == 2 && row >= rowCount)
                    {
                        game.repaintNow();
                        row = 0;
                        // The background is read only when none is loaded; loadStage step 1 clears
                        // it beforehand when map_data has a record 1.
                        if(GameUtil.background == null)
                        {
                            for(int pos = offset + 4; pos < mapData.length; pos++)
                                if(mapData[pos] > 0)
                                    row++;

                            String backgroundName = new String(mapData, offset + 4, row);
                            if(backgroundName.length() > 0)
                            {
                                GameUtil.background = GameUtil.loadImage((new StringBuffer()).append("/").append(backgroundName).toString());
                                GameUtil.backgroundWidth = (byte)GameUtil.background.getWidth();
                                GameUtil.backgroundHeight = (byte)GameUtil.background.getHeight();
                            }
                        }
                        retryCount++;
                        // Releases the joined map bytes before the images are loaded.
                        mapData = null;
                        messages[0] = "\u6B63\u5728\u52A0\u8F7D\u4EBA\u7269\u56FE\u50CF...";
                        System.out.println((new StringBuffer()).append("load finished!").append(",k=").append(offset).append(",counttry=").append(retryCount).toString());
                        System.gc();
                    }
                    // The last two phases load panel and icon images, and phase 4 returns without
                    // passing back through the loop test.
                    if (retryCount == 3) {
                        GameUtil.loadPanelImages();
                        retryCount++;
                        game.repaintNow();
                    }
                    if (retryCount == 4) {
                        GameUtil.loadIconImages();
                        retryCount++;
                        return;
                    } 
                    game.repaintNow();

                }
                return;
            }
            return;
        }
        catch(Exception exception)
        {
            GameUtil.closeRecordStore();
            failed = true;
            errorMessage = (new StringBuffer()).append(exception).toString();
            System.out.println((new StringBuffer()).append("loadRecource err:").append(exception).append(",sin=").append(section).toString());
        }
         }

    // Little-endian 32-bit integer
    private int readInt(byte bytes[], int offset)
    {
        // Negative bytes are shifted into the 0 to 255 range before combining; bytes 0x10, 0x27,
        // 0x00, 0x00 give 10000.
        return (bytes[offset + 3] >= 0 ? bytes[offset + 3] : bytes[offset + 3] + 256) << 24 | (bytes[offset + 2] >= 0 ? bytes[offset + 2] : bytes[offset + 2] + 256) << 16 | (bytes[offset + 1] >= 0 ? bytes[offset + 1] : bytes[offset + 1] + 256) << 8 | (bytes[offset + 0] >= 0 ? bytes[offset + 0] : bytes[offset + 0] + 256);
    }

    // Little-endian 16-bit integer
    private short readShort(byte bytes[], int offset)
    {
        // The mask keeps 16 bits and the cast restores the sign, so bytes 0xFF, 0xFF give -1 and
        // bytes 0x34, 0x12 give 0x1234.
        int value = ((bytes[offset + 1] >= 0 ? bytes[offset + 1] : bytes[offset + 1] + 256) << 8 | (bytes[offset + 0] >= 0 ? bytes[offset + 0] : bytes[offset + 0] + 256)) & 0xffff;


        return (short)value;
    }

    /**
     * Returns the byte unsigned in a short: a stored -1 becomes 255.
     */
    private short readByte(byte bytes[], int offset)
    {
        return (short)(bytes[offset + 0] >= 0 ? bytes[offset + 0] : bytes[offset + 0] + 256);
    }
}
