/*
 * Runs the game's bank screen as a small state machine over the values in the state comment.
 * logicProcess drives it once per tick and paint draws it. logicProcess reads keys and the
 * TextInput and checks amounts against the shared GameState. It sends bank requests through
 * request, which polls the GameSyncThread across ticks, and writes the parsed reply back into
 * GameState. While busy is set, the confirm branches run again on every tick without a key press
 * until the reply arrives or 20 seconds pass. Messages from showMessage are drawn over the screen
 * by paint and closed by keys in logicProcess.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BankScreen{
    public GameManager game;
    public GameSyncThread connector;
    public TextInput inputBox;
    /**
     * Shared GameState. Cash is credit plus coins, deposit is totalCost plus accrued and the
     * personal loan is debt, going by the labels paint draws beside them.
     */
    public GameState account;
    private Font font;
    private int width;
    private int height;
    // 10 menu, 20 deposit, 30 withdraw, 40 repay menu, 41 personal repay, 42 mortgage list, 43 mortgage repay, 50 loan
    private int state=10;
    /**
     * -1 until the first reply, 0 after a successful reply, 1 after a failed reply or a timeout;
     * callers test it right after calling request.
     */
    private int netResult=-1;
    /**
     * True from the moment request submits until the reply arrives or times out; paint shows the
     * progress indicator and logicProcess drops key presses while it is set.
     */
    private boolean busy=false;
    /**
     * False until the first logicProcess tick sets up the input box and the start state; resetBank
     * clears it so the next visit repeats that setup.
     */
    private boolean initialized=false;
    private boolean messageVisible=false;
    /**
     * messageKind and messageAction are passed unchanged to GameUtil.drawMenu, and messageLines is
     * the text it shows.
     */
    private int messageKind=0;
    private int messageAction=-1;
    private String[] messageLines=null;
    /**
     * Entry n of depositMenu leads to state n*10+20, so 0 gives 20, 1 gives 30, 2 gives 40 and 3
     * gives 50.
     */
    private int menuIndex=0;
    /**
     * Entry n of repayMenu leads to state 41+n.
     */
    private int loanIndex=0;
    /**
     * One row per mortgage loan from the 604 query, six columns: 0 is the kind ("2" matched
     * against houseTable, "3" against companyTable), 1 and 2 are the keys matched in those tables,
     * 3 the amount per period, 4 the periods left. Null when the reply lists no loans.
     */
    private String[][] loanTable=null;
    /**
     * Selected row of loanTable in states 42 and 43.
     */
    private int tableIndex=0;
    private final String[] repayMenu={"个人还债","抵押还债"};
    private final String[] depositMenu={"存款","取款","还债","贷款"};
    /**
     * Loaded on the first paint, in the order of imageNames.
     */
    private Image[] images=null;
    private final String[] imageNames={"006a","007a","007b","hd3","hd4"};
    /**
     * Cycles 0 to 5 to pick statusIcons[3] through statusIcons[8] for the animated rows in
     * drawAccountInfo.
     */
    public int animFrame=0;
    /**
     * Time of the last submit, used by request for its 20 second timeout.
     */
    public long busyStartTime=0L;

    /**
     * Copies the references held in GameUtil and the manager at construction time, so a later
     * replacement in GameUtil is not seen by this screen.
     */
    public BankScreen(GameManager manager){
        game=manager;
        connector=GameUtil.syncThread;
        inputBox=game.textInput;
        account=GameUtil.gameState;
        font=GameUtil.getSmallFont();
        width=GameUtil.screenWidth;
        height=GameUtil.screenHeight;
    }

    /**
     * Draws the tiled background, the header image and the four corner images, then the body for
     * the current state, then any open message and the progress indicator. An exception is caught
     * and printed with the state, so one failed frame does not stop the game.
     */
    public final void paint(Graphics graphics){
        try{
            if(images==null){
                images=GameUtil.loadImages(imageNames);
            }
            // Thirteen copies of uiImages[5] are stacked from y 0, each one image height below the
            // previous, to cover the screen.
            for(int row=0;row<13;row++){
                graphics.drawImage(GameUtil.uiImages[5],width/2,row*GameUtil.uiImages[5].getHeight(),Graphics.TOP|Graphics.HCENTER);
            }
            graphics.drawImage(images[0],0,0,Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(GameUtil.uiImages[2],4,height-4,Graphics.BOTTOM|Graphics.LEFT);
            graphics.drawImage(GameUtil.uiImages[7],width-4,height-4,Graphics.BOTTOM|Graphics.RIGHT);
            graphics.drawImage(GameUtil.uiImages[8],12,height-6,Graphics.BOTTOM|Graphics.LEFT);
            graphics.drawImage(GameUtil.uiImages[9],width-12,height-6,Graphics.BOTTOM|Graphics.RIGHT);
            switch(state){
            case 10:
                graphics.drawString("盛世钱庄",width>>1,5,Graphics.TOP|Graphics.HCENTER);
                // The count 4 matches depositMenu.length, and the 2 in state 40 matches
                // repayMenu.length; changing a menu means changing these counts too.
                GameUtil.drawRepeatedImages(graphics,images[2],images[1],4,menuIndex,false,8,40,30);
                GameUtil.drawPagedStrings(graphics,depositMenu,menuIndex,8,width>>1,43,30,Graphics.TOP|Graphics.HCENTER);
                break;
            case 20:
                graphics.drawString(depositMenu[0],width>>1,5,Graphics.TOP|Graphics.HCENTER);
                // Deposit and withdraw show the same balances: cash as credit with coins, and
                // deposit as totalCost with accrued.
                drawAccountInfo(graphics,"您的现金为：",account.credit,"您的存款为：",account.totalCost,"请输入金额",account.coins,account.accrued);
                break;
            case 30:
                graphics.drawString(depositMenu[1],width>>1,5,Graphics.TOP|Graphics.HCENTER);
                drawAccountInfo(graphics,"您的现金为：",account.credit,"您的存款为：",account.totalCost,"请输入金额",account.coins,account.accrued);
                break;
            case 40:
                graphics.drawString(depositMenu[2],width>>1,5,Graphics.TOP|Graphics.HCENTER);
                GameUtil.drawRepeatedImages(graphics,images[2],images[1],2,loanIndex,false,8,40,30);
                GameUtil.drawPagedStrings(graphics,repayMenu,loanIndex,8,width>>1,43,30,Graphics.TOP|Graphics.HCENTER);
                break;
            case 41:
                graphics.drawString(repayMenu[0],width>>1,5,Graphics.TOP|Graphics.HCENTER);
                // Passing 0 as the last value hides the second animated row under the debt,
                // because drawAccountInfo skips zero values.
                drawAccountInfo(graphics,"您的现金为：",account.credit,"你的贷款为：",account.debt,"请输入金额",account.coins,0L);
                break;
            case 42:
                graphics.drawString(repayMenu[1],width>>1,5,Graphics.TOP|Graphics.HCENTER);
                // The clip keeps the loan rows 25 pixels in from each side while the table is
                // drawn; it is restored to the full screen right after.
                graphics.setClip(25,0,width-50,height);
                GameUtil.drawRepeatedImages(graphics,images[4],images[3],loanTable.length,tableIndex,false,5,40,30);
                GameUtil.drawPagedRows(graphics,loanTable,tableIndex,5,5,5,width>>1,45,100,30,17);
                graphics.setClip(0,0,width,height);
                break;
            case 43:
                graphics.drawString("抵押还债",width>>1,5,Graphics.TOP|Graphics.HCENTER);
                // Periods left and the per-period amount come from columns 4 and 3 of the selected
                // loan row; both extra values are 0, so no animated rows are drawn.
                drawAccountInfo(graphics,"剩余期数：",GameUtil.parseIntOrNeg(loanTable[tableIndex][4]),"每期金额：",GameUtil.parseIntOrNeg(loanTable[tableIndex][3]),"请输入金额",0L,0L);
                break;
            case 50:
                graphics.drawString(depositMenu[3],width>>1,5,Graphics.TOP|Graphics.HCENTER);
                drawAccountInfo(graphics,"您的现金为：",account.credit,"你的贷款为：",account.debt,"请输入金额",account.coins,0L);
                break;
            }
            // Drawn last, with the full clip, so the message covers the body.
            if(messageVisible){
                graphics.setClip(0,0,width,height);
                GameUtil.drawMenu(graphics,game,messageKind,messageAction,2,messageLines);
            }
            if(busy)
                GameUtil.drawProgress(graphics,busy);
        }catch(Exception exception){
            System.out.println("bank paint err:"+exception+",state="+state);
        }
    }

    /**
     * Called once per tick: does first-time setup, handles message dismissal, then runs the branch
     * for the current state. Request branches return early on every tick until request yields a
     * reply. Exceptions are caught and printed with the state.
     */
    public final void logicProcess(){
        try{
            if(!initialized){
                inputBox.enabled=true;
                inputBox.showCursor=true;
                inputBox.editable=true;
                inputBox.masked=false;
                inputBox.inputMode=1;
                inputBox.maxLength=8;
                // The box sits below the prompt that drawAccountInfo draws at y 130, and takes at
                // most eight characters.
                inputBox.setPosition(50,150);
                inputBox.setSize(84,16);
                inputBox.clear();
                // retryCount picks the entry point: 0 opens the menu, 1 the deposit screen and 2
                // the withdraw screen; other values keep the current state. For 1 and 2 the back
                // key in that screen leaves the bank at once through resetBank.
                if(GameUtil.retryCount==0)
                    state=10;
                else if(GameUtil.retryCount==1)
                    state=20;
                else if(GameUtil.retryCount==2)
                    state=30;
                initialized=true;
            }
            // Key 2 or key 1 closes the message and clears the input; short-circuit evaluation
            // means key 1 is only consumed when key 2 was not pressed. Key 0 during a message is
            // swallowed and ends the tick; with no key, the state logic below still runs under the
            // message.
            if(messageVisible&&(game.consumeKey(2)||game.consumeKey(1))){
                messageVisible=false;
                inputBox.clear();
            }else if(messageVisible&&game.consumeKey(0)){
                return;
            }
            // Presses made while a request waits are dropped so they cannot act once the reply has
            // arrived.
            if(busy){
                game.clearKeys();
            }
            switch(state){
            case 10:
                String reply;
                String[] parts;
                String[] fields;
                menuIndex=GameUtil.moveSelection(game,depositMenu,menuIndex);
                // busy keeps this branch running on the ticks after the confirm key was consumed,
                // until the reply arrives.
                if(game.consumeKey(0)||game.consumeKey(1)||busy){
                    // True only for menuIndex 2, the repay entry: before the repay menu opens, a
                    // 604 query with amount 0 fetches the personal debt and the mortgage list.
                    if(menuIndex*10+20==40){
                        reply=request("600_604_"+account.scoreText+"_"+0);
                        // Returns on every tick until the reply has arrived, and on a failure or timeout.
                        if(busy||netResult==1)
                            return;
                        // Parts are separated by "&", each of the form "kind:fields"; a single
                        // part carries only the debt and leaves loanTable null.
                        parts=GameUtil.splitString(reply,"&");
                        if(parts.length!=1){
                            // One row fewer than there are parts, because one part carries the
                            // debt; a loan part at position index goes into row index-1. For
                            // example, three parts give two rows, with parts 1 and 2 filling rows
                            // 0 and 1. Fields past the sixth are dropped.
                            loanTable=new String[parts.length-1][6];
                            for(int index=0;index<parts.length;index++){
                                int kind;
                                if((kind=GameUtil.parseIntBefore(parts[index],":"))==1){
                                    account.debt=GameUtil.parseLongOrNeg(GameUtil.substringAfter(parts[index],":"));
                                }else if(kind==2||kind==3){
                                    fields=GameUtil.splitString(parts[index],":");
                                    for(int col=0;col<6;col++){
                                        loanTable[index-1][col]=fields[col];
                                    }
                                }
                            }
                        }else{
                            account.debt=GameUtil.parseLongOrNeg(GameUtil.substringAfter(parts[0],":"));
                            loanTable=null;
                        }
                    }
                    // Reached after a successful query, or at once for the other entries; the
                    // state follows the selected entry.
                    state=menuIndex*10+20;
                }else if(game.consumeKey(2)){
                    resetBank();
                }
                break;
            case 20:
                inputBox.update();
                if(game.consumeKey(0)||game.consumeKey(1)||busy){
                    // An empty entry ignores the confirm key.
                    if(inputBox.text.equals("")){
                        return;
                    }
                    long amount;
                    // The limit is all cash, with each coin counted as 10,000,000: credit 500 and
                    // coins 2 allow up to 20,000,500.
                    if((amount=GameUtil.parseLongOrNeg(inputBox.text))>account.credit+account.coins*10000000L)
                        showMessage(1,1,new String[]{"您没那么多钱"});
                    else if(amount==0L){
                        showMessage(1,1,new String[]{"输入不能为零"});
                    }else{
                        // Deposit request 601; the reply holds credit, coins, totalCost, accrued
                        // and a reward flag, separated by colons.
                        String reply2=request("600_601_"+account.scoreText+"_"+amount);
                        if(busy||netResult==1)
                            return;
                        String[] fields2=GameUtil.splitString(reply2,":");
                        account.credit=GameUtil.parseLongOrNeg(fields2[0]);
                        account.coins=GameUtil.parseLongOrNeg(fields2[1]);
                        account.totalCost=GameUtil.parseLongOrNeg(fields2[2]);
                        account.accrued=GameUtil.parseLongOrNeg(fields2[3]);
                        // A flag other than "0" means a reward is waiting in GameUtil:
                        // selectedItem as an amount and textLines as an item row with its name at
                        // index 1. Both, either or neither may be present.
                        if(!fields2[4].equals("0")){
                            // The item is added only while pending is below itemCapacity. Otherwise the
                            // message reports that the item was discarded.
                            if(GameUtil.selectedItem>0&&GameUtil.textLines!=null&&GameUtil.textLines.length>8){
                                if(account.pending>=account.itemCapacity)
                                    showMessage(0,0,new String[]{"存款成功","**[温馨提示]**","任务完成获金额:"+GameUtil.selectedItem,"获道具:"+GameUtil.textLines[1],"由于您的道具已满","该道具已丢弃"});
                                else{
                                    showMessage(0,0,new String[]{"存款成功","**[温馨提示]**","任务完成获金额:"+GameUtil.selectedItem,"获道具:"+GameUtil.textLines[1]});
                                    account.itemTable=account.addToRow(account.itemTable,GameUtil.textLines,1,3,0);
                                }
                            }else if(GameUtil.selectedItem>0){
                                showMessage(0,0,new String[]{"存款成功","**[温馨提示]**","任务完成获金额:"+GameUtil.selectedItem});
                            }else if(GameUtil.textLines!=null&&GameUtil.textLines.length>8){
                                if(account.pending>=account.itemCapacity){
                                    showMessage(0,0,new String[]{"存款成功","**[温馨提示]**","任务完成获道具:",GameUtil.textLines[1],"由于您的道具已满","该道具已丢弃"});
                                }else{
                                    showMessage(0,0,new String[]{"存款成功","**[温馨提示]**","任务完成获道具:",GameUtil.textLines[1]});
                                    account.itemTable=account.addToRow(account.itemTable,GameUtil.textLines,1,3,0);
                                }
                            }
                            // Every flagged case credits selectedItem, which may be 0, then clears
                            // the shared reward state so it is paid only once.
                            account.addCredit(GameUtil.selectedItem);
                            GameUtil.busy=false;
                            GameUtil.selectedItem=0;
                            GameUtil.textLines=null;
                        }else{
                            showMessage(0,0,new String[]{"存款成功"});
                        }
                    }
                }else if(game.consumeKey(2)){
                    // Back returns to the menu, or leaves the bank when deposit was the entry
                    // point (retryCount 1).
                    state=10;
                    if(GameUtil.retryCount==1)
                        resetBank();
                }
                break;
            case 30:
                inputBox.update();
                if(game.consumeKey(0)||game.consumeKey(1)||busy){
                    if(inputBox.text.equals("")){
                        return;
                    }
                    long amount2;
                    // The limit is the whole deposit, with each unit of accrued counted as
                    // 10,000,000.
                    if((amount2=GameUtil.parseLongOrNeg(inputBox.text))>account.totalCost+account.accrued*10000000L)
                        showMessage(1,1,new String[]{"您没那么多存款"});
                    else if(amount2==0L)
                        showMessage(1,1,new String[]{"输入不能为零"});
                    else{
                        // Withdraw request 602; only the first four reply fields are read, the
                        // same balances a deposit returns.
                        String reply3=request("600_602_"+account.scoreText+"_"+amount2);
                        if(busy||netResult==1)
                            return;
                        String[] fields3=GameUtil.splitString(reply3,":");
                        account.credit=GameUtil.parseLongOrNeg(fields3[0]);
                        account.coins=GameUtil.parseLongOrNeg(fields3[1]);
                        account.totalCost=GameUtil.parseLongOrNeg(fields3[2]);
                        account.accrued=GameUtil.parseLongOrNeg(fields3[3]);
                        showMessage(0,0,new String[]{"取款成功"});
                    }
                }else if(game.consumeKey(2)){
                    state=10;
                    if(GameUtil.retryCount==2)
                        resetBank();
                }
                break;
            case 40:
                loanIndex=GameUtil.moveSelection(game,repayMenu,loanIndex);
                // No request is sent here, so busy is not part of the test.
                if(game.consumeKey(0)||game.consumeKey(1)){
                    // The mortgage entry opens only when the 604 query returned loan rows.
                    if(loanIndex==1&&loanTable==null){
                        showMessage(0,-1,new String[]{"您没有抵押贷款！"});
                    }else{
                        state=41+loanIndex;
                    }
                }else{
                    // On every other tick returnToMenu checks for the back key.
                    returnToMenu();
                }
                break;
            case 41:
                inputBox.update();
                if(game.consumeKey(0)||game.consumeKey(1)||busy){
                    if(inputBox.text.equals("")){
                        return;
                    }
                    long amount3;
                    // Personal repayment is capped at the known debt.
                    if((amount3=GameUtil.parseLongOrNeg(inputBox.text))>account.debt)
                        showMessage(1,1,new String[]{"您没有这么多贷款"});
                    else if(amount3==0L)
                        showMessage(1,1,new String[]{"输入不能为零"});
                    else{
                        // 604 in mode 1 repays personal debt; the reply gives new credit and
                        // coins, while debt is reduced locally by the amount rather than read
                        // back.
                        String reply4=request("600_604_"+account.scoreText+"_"+"1"+"_"+amount3);
                        if(busy||netResult==1)
                            return;
                        String[] fields4=GameUtil.splitString(reply4,":");
                        account.credit=GameUtil.parseLongOrNeg(fields4[0]);
                        account.coins=GameUtil.parseLongOrNeg(fields4[1]);
                        account.debt=account.debt-amount3;
                        showMessage(0,0,new String[]{"还款成功"});
                    }
                }else if(game.consumeKey(2)){
                    state=40;
                }
                break;
            case 42:
                tableIndex=GameUtil.moveSelection(game,loanTable,tableIndex);
                if(game.consumeKey(0)||game.consumeKey(1)){
                    state=43;
                }
                if(game.consumeKey(2)){
                    state=40;
                }
                break;
            case 43:
                inputBox.update();
                if(game.consumeKey(0)||game.consumeKey(1)||busy){
                    if(inputBox.text.equals("")){
                        return;
                    }
                    int periods;
                    // Periods are capped at 100 and at the periods left in the selected row.
                    if((periods=GameUtil.parseIntOrNeg(inputBox.text))>100||periods>GameUtil.parseIntOrNeg(loanTable[tableIndex][4])){
                        showMessage(1,1,new String[]{"输入超出上限"});
                    }else if(periods==0){
                        showMessage(1,1,new String[]{"输入不能为零"});
                    }else{
                        // 604 in mode 2 repays a mortgage by periods, naming the loan by columns 1
                        // and 2 of its row.
                        String reply5=request("600_604_"+account.scoreText+"_"+"2"+"_"+loanTable[tableIndex][1]+"_"+loanTable[tableIndex][2]+"_"+periods);
                        if(busy||netResult==1)
                            return;
                        String[] fields5=GameUtil.splitString(reply5,":");
                        account.credit=GameUtil.parseLongOrNeg(fields5[0]);
                        account.coins=GameUtil.parseLongOrNeg(fields5[1]);
                        // A house row has column 6 reset to the per-period amount times the
                        // periods left: 300 per period, 10 left and 4 paid give 300 × 6 = 1800.
                        // Column 7 of the house row and column 4 of the loan row both drop by the
                        // periods paid.
                        if(loanTable[tableIndex][0].equals("2")){
                            for(int index2=0;index2<account.houseTable.length;index2++){
                                if(loanTable[tableIndex][1].equals(account.houseTable[index2][2])&&loanTable[tableIndex][2].equals(account.houseTable[index2][5])){
                                    account.houseTable[index2][6]=new StringBuffer().append(GameUtil.parseIntOrNeg(loanTable[tableIndex][3])*(GameUtil.parseIntOrNeg(loanTable[tableIndex][4])-periods)).toString();
                                    account.houseTable[index2][7]=new StringBuffer().append(GameUtil.parseIntOrNeg(account.houseTable[index2][7])-periods).toString();
                                    loanTable[tableIndex][4]=new StringBuffer().append(GameUtil.parseIntOrNeg(loanTable[tableIndex][4])-periods).toString();
                                }
                            }
                        }else if(loanTable[tableIndex][0].equals("3")){
                            // A company row has column 6 reduced by amount times periods: 3000 −
                            // 300 × 4 = 2700. Columns 7 and 4 drop as for a house.
                            for(int index2=0;index2<account.companyTable.length;index2++){
                                if(loanTable[tableIndex][1].equals(account.companyTable[index2][2])&&loanTable[tableIndex][2].equals(account.companyTable[index2][5])){
                                    account.companyTable[index2][6]=new StringBuffer().append(GameUtil.parseIntOrNeg(account.companyTable[index2][6])-GameUtil.parseIntOrNeg(loanTable[tableIndex][3])*periods).toString();
                                    account.companyTable[index2][7]=new StringBuffer().append(GameUtil.parseIntOrNeg(account.companyTable[index2][7])-periods).toString();
                                    loanTable[tableIndex][4]=new StringBuffer().append(GameUtil.parseIntOrNeg(loanTable[tableIndex][4])-periods).toString();
                                }
                            }
                        }
                        // Goes back to the loan list so the updated periods show.
                        state=42;
                        showMessage(0,0,new String[]{"还款成功"});
                    }
                }
                // Back returns to the loan list without paying.
                if(game.consumeKey(2)){
                    state=42;
                }
                break;
            case 50:
                inputBox.update();
                if(game.consumeKey(0)||game.consumeKey(1)||busy){
                    if(inputBox.text.equals("")){
                        return;
                    }
                    int amount5;
                    // Zero is refused, and the total personal debt may not exceed 25,000: with a
                    // debt of 20,000 a loan of 5,000 passes and 5,001 is refused.
                    if((amount5=GameUtil.parseIntOrNeg(inputBox.text))==0)
                        showMessage(1,1,new String[]{"输入不能为零"});
                    else if(amount5+account.debt>25000L)
                        showMessage(1,1,new String[]{"个人贷款","最大金额为：","25000"});
                    else{
                        // Loan request 603; debt is raised locally, and the reply holds credit,
                        // coins and a reward flag.
                        String reply6=request("600_603_"+account.scoreText+"_"+amount5);
                        if(busy||netResult==1)
                            return;
                        account.debt=account.debt+amount5;
                        String[] fields6=GameUtil.splitString(reply6,":");
                        account.credit=GameUtil.parseLongOrNeg(fields6[0]);
                        account.coins=GameUtil.parseLongOrNeg(fields6[1]);
                        // Same reward handling as a deposit, except that here an item row counts
                        // when textLines has any element.
                        if(!fields6[2].equals("0")){
                            if(GameUtil.selectedItem>0&&GameUtil.textLines!=null&&GameUtil.textLines.length>0){
                                if(account.pending>=account.itemCapacity)
                                    showMessage(0,0,new String[]{"贷款成功","**[温馨提示]**","任务完成获金额:"+GameUtil.selectedItem,"获道具:"+GameUtil.textLines[1],"由于您的道具已满","该道具已丢弃"});
                                else{
                                    showMessage(0,0,new String[]{"贷款成功","**[温馨提示]**","任务完成获金额:"+GameUtil.selectedItem,"获道具:"+GameUtil.textLines[1]});
                                    account.itemTable=account.addToRow(account.itemTable,GameUtil.textLines,1,3,0);
                                }
                            }else if(GameUtil.selectedItem>0){
                                showMessage(0,0,new String[]{"贷款成功","**[温馨提示]**","任务完成获金额:"+GameUtil.selectedItem});
                            }else if(GameUtil.textLines!=null&&GameUtil.textLines.length>0){
                                if(account.pending>=account.itemCapacity){
                                    showMessage(0,0,new String[]{"贷款成功","**[温馨提示]**","任务完成获道具:",GameUtil.textLines[1],"由于您的道具已满","该道具已丢弃"});
                                }else{
                                    showMessage(0,0,new String[]{"贷款成功","**[温馨提示]**","任务完成获道具:",GameUtil.textLines[1]});
                                    account.itemTable=account.addToRow(account.itemTable,GameUtil.textLines,1,3,0);
                                }
                            }
                            account.addCredit(GameUtil.selectedItem);
                            GameUtil.busy=false;
                            GameUtil.selectedItem=0;
                            GameUtil.textLines=null;
                        }else{
                            showMessage(0,0,new String[]{"贷款成功"});
                        }
                    }
                }else{
                    returnToMenu();
                }
                break;
            }
        }catch(Exception exception){
            System.out.println("bank logicProcess err:"+exception+",state="+state);
        }
    }

    /**
     * Consumes key 2 if pressed; it then returns to the menu and clears the input so a half-typed
     * amount does not carry over.
     */
    private void returnToMenu(){
        if(game.consumeKey(2)){
            state=10;
            inputBox.clear();
        }
    }

    /**
     * Stores the current credit into lastCredit, resets the entry mode to the menu and leaves the
     * bank screen.
     */
    private void resetBank(){
        GameUtil.retryCount=0;
        account.lastCredit=account.credit;
        // Clearing initialized makes the next visit set up the input box again and pick the start
        // state from retryCount, now 0.
        initialized=false;
        System.gc();
        game.goBack();
    }

    /**
     * Lays out two labelled value rows at fixed y positions, each with an optional animated line
     * below, then the prompt at y 130 and the input box. An optional line (value3, value4) is
     * skipped when its value is 0. Each drawn optional line advances animFrame, so with both shown
     * it moves two steps per paint.
     */
    private void drawAccountInfo(Graphics graphics,String label1,long value1,String label2,long value2,String label3,long value3,long value4){
        graphics.setFont(font);
        graphics.drawString(label1,50,40,Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(GameUtil.statusIcons[0],50+GameUtil.statusIcons[2].getWidth(),55,Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(GameUtil.statusIcons[2],50,55,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(new StringBuffer().append(value1).toString(),50+GameUtil.statusIcons[2].getWidth()+2,55,Graphics.TOP|Graphics.LEFT);
        if(value3!=0L){
            graphics.drawImage(GameUtil.statusIcons[0],50+GameUtil.statusIcons[3].getWidth(),70,Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(GameUtil.statusIcons[3+animFrame],50,70,Graphics.TOP|Graphics.LEFT);
            // Modulo 6 keeps the icon index between 3 and 8.
            animFrame=(animFrame+1)%6;
            graphics.drawString(new StringBuffer().append(value3).toString(),50+GameUtil.statusIcons[3].getWidth()+2,70,Graphics.TOP|Graphics.LEFT);
        }
        graphics.drawString(label2,50,85,Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(GameUtil.statusIcons[0],50+GameUtil.statusIcons[2].getWidth(),100,Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(GameUtil.statusIcons[2],50,100,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(new StringBuffer().append(value2).toString(),50+GameUtil.statusIcons[2].getWidth()+2,100,Graphics.TOP|Graphics.LEFT);
        if(value4!=0L){
            graphics.drawImage(GameUtil.statusIcons[0],50+GameUtil.statusIcons[3].getWidth(),115,Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(GameUtil.statusIcons[3+animFrame],50,115,Graphics.TOP|Graphics.LEFT);
            animFrame=(animFrame+1)%6;
            graphics.drawString(new StringBuffer().append(value4).toString(),50+GameUtil.statusIcons[3].getWidth()+2,115,Graphics.TOP|Graphics.LEFT);
        }
        graphics.drawString(label3,50,130,Graphics.TOP|Graphics.LEFT);
        inputBox.paint(graphics);
    }

    /**
     * Only records the message; paint draws it and logicProcess closes it on key 1 or 2.
     */
    private void showMessage(int kind,int action,String[] lines){
        messageKind=kind;
        messageAction=action;
        messageLines=lines;
        messageVisible=true;
    }

    // Sends the request on the first call, then polls for the reply on later calls; gives up after 20 seconds.
    private String request(String text){
        String result=null;
        // The timeout is checked first: a request waiting 20,000 ms or more is dropped with
        // netResult 1 and a network-busy message.
        if(busy&&System.currentTimeMillis()-busyStartTime>=20000L){
            busy=false;
            netResult=1;
            showMessage(1,1,new String[]{"[抱歉],网络繁忙连接失败!"});
            return null;
        }
        if(!busy){
            busy=true;
            // The pin code goes after a "_", so "600_601_x_500" is sent as "600_601_x_500_"
            // followed by pinCode.
            connector.submit(new StringBuffer(String.valueOf(text)).append("_").append(account.pinCode).toString());
            busyStartTime=System.currentTimeMillis();
        }else if(busy&&connector.responseReady){
            busy=false;
            String response=connector.getResponse();
            // The reply has the form "code:rest". A code other than 0 marks a failure whose text
            // follows the next colon (1 from the server, -100 from a lost connection); it is kept
            // as 1, and callers return early when netResult is 1.
            netResult=GameUtil.parseIntBefore(response,":");
            result=GameUtil.substringAfter(response,":");
            if(netResult!=0){
                netResult=1;
                showMessage(1,1,new String[]{GameUtil.substringAfter(result,":")});
            }
            // Keys pressed during the wait are dropped once more as the reply arrives.
            game.clearKeys();
        }
        // Null on the submitting call, while waiting and on timeout; otherwise the text after the
        // reply's first colon.
        return result;
    }
}
