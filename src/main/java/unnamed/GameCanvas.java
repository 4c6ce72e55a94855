/*
 * Draws a four-seat card table on a fixed 208x254 canvas and turns key and pointer input into
 * calls on a GameTable that holds the game state. The constructor fixes the static layout values
 * and creates the GameTable and TableView; joinTable has GameTable update the seats and then calls
 * initLayout, which on its first run loads the sprite sheet and builds the hand pile, the bottom
 * command bar, the popup bar of four action buttons and the per-seat rectangles. Key and pointer
 * events go to TableView first, and control callbacks arrive in onEvent, which drives GameTable
 * actions, menus, dialogs and forms. onTick turns elapsed milliseconds into whole seconds under
 * timerLock, and tick counts the countdown down and calls autoAction when it reaches zero. Most
 * drawing and input paths first check GameTable's trueWatch and watchMsg flags and skip work for a
 * watcher or while history is loading.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画面的控制类(主要控制游戏逻辑画面显示)
 * 
 */
public final class GameCanvas extends Canvas implements GameEventListener,
        SettingsListener, CommandListener {

    // 用户的数据的应用对象.
    public GameContext context;

    // GUI相关呈现:
    private MIDlet midlet;

    /**
     * Taken from the MIDlet in the constructor; only showExitForm uses it, while the other forms
     * and dialogs go through ImageUtil.app.display.
     */
    private Display display;

    /**
     * Created in the constructor with this canvas; joinTable also hands it to the context, so both
     * share one GameTable.
     */
    private GameTable state;

    /**
     * Static, but the constructor clears it, so a newly built canvas loads images and builds its
     * controls again on its first initLayout call.
     */
    private static boolean initialized = false;

    /**
     * Four tiles cut from images[6]; drawPlayerCards uses only tiles 0 and 1.
     */
    public Image[] cardImages;

    /**
     * A 6x2 grid cut from images[5]; the six menu buttons, commandButtons 0 to 5, take their two
     * states from [i][0] and [i][1].
     */
    private Image[][] cardFaceImages;

    /**
     * A 4x3 grid cut from images[3]; each action button i takes [i][0], [i][1] and [i][2] as its
     * images.
     */
    private Image[][] actionImages;

    /**
     * Four tiles cut from images[11]; drawRankIcons chooses one from the seat status.
     */
    private Image[] rankImages;

    /**
     * Ten digit tiles cut from images[14], used only for the countdown at the player's own seat.
     */
    private Image[] numberImages;

    /**
     * Five tiles cut from images[16]; other seats' countdowns pick one by countdown % 5.
     */
    private Image[] smallNumberImages;

    /**
     * Twelve tiles cut from images[8]: 0 to 9 are digits and 10 and 11 frame the hand counts.
     */
    private Image[] digitImages;

    /**
     * Two tiles for the menu button, commandButtons[6].
     */
    private Image[] bigButtonImages;

    /**
     * A 4x3 grid for commandButtons 7 to 10, each using tiles [i][0], [i][1] and [i][2].
     */
    private Image[][] menuIconImages;

    // GUI控件(Controls):
    public TableView table;

    /**
     * Holds 13 card slots; GameTable.handCards points at this pile's cards array, so both work on
     * the same sprites.
     */
    public CardPile handPile;

    /**
     * Bottom bar that holds all eleven commandButtons and reports PRESS and CANCEL to onEvent.
     */
    public ButtonBar commandBar;

    /**
     * Holds the four bidButtons; onEvent moves focus between this bar, the hand pile and the
     * command bar.
     */
    public ButtonBar popupBar;

    /**
     * Buttons 0 to 5 form the open menu (0 closes it, 1 chat, 2 settings, 3 player info, 4 help, 5
     * exit), 6 opens the menu, and 7 to 10 are sort, score peek, trustee on and trustee off, with
     * 9 and 10 sharing one slot.
     */
    public TableButton[] commandButtons;

    /**
     * Button 0 restarts, 1 passes, 2 plays the selected cards and 3 submits the hand; number keys
     * 0 to 3 fire them as well.
     */
    public TableButton[] bidButtons;

    /**
     * Top-left corner of each seat icon, indexed by seat; the other per-seat rectangles are
     * derived from it.
     */
    private Rect[] playerSeats;

    /**
     * Where drawHandCounts puts each seat's framed two-digit card count.
     */
    private Rect[] handCountRects;

    /**
     * Where drawScores draws each seat's score; seat 3 is shifted left from here by its digit
     * count.
     */
    private Rect[] scoreRects;

    /**
     * Countdown position per seat; seats 1 and 3 also use it to anchor their table cards and pass
     * marks.
     */
    private Rect[] timerRects;

    /**
     * Areas that repaintRegion refreshes for regions 0 to 3, padded by 2 pixels on each side.
     */
    private Rect[] hintRects;

    /**
     * Created lazily by joinTable or by the chat button, and refreshed when the table is left.
     */
    public ChatDialog chatDialog;

    /**
     * Number of selected hand cards; countSelected recounts it, and CardSprite events 2001 and
     * 2002 add or remove one.
     */
    public int pendingCount;

    /**
     * While true, chat action 1 does not start the blinking chat icon; opening chat sets it and
     * action 2 clears it.
     */
    public boolean chatEnabled;

    /**
     * Makes the chat icon blink, and sends pointer taps on the icon area to the chat button
     * instead of the seat info popups.
     */
    public boolean chatPending;

    /**
     * Flips between 0 and 1 on each tick while chatPending, and the icon is drawn only on 0.
     */
    private int blinkTick;

    /**
     * Guards lastTickTime, tickRemainder, countdown, timerStopped and timerIndex between onTick
     * and the timer setters.
     */
    private Object timerLock;

    /**
     * Seconds that statusText stays on screen: set to 2 on a command bar event and counted down by
     * tick.
     */
    private int messageTimer;

    /**
     * While it is above -1, keys and taps only close an overlay and reach nothing else; onTick
     * counts it down, and joinTable sets it to -1.
     */
    private byte hintTimer;

    /**
     * Picks between trustee-on button 9 (shown when false) and trustee-off button 10 (shown when
     * true), and while true handleCommand leaves the turn buttons alone.
     */
    public boolean waitingFlag;

    /**
     * Non-zero while a dialog or form covers the canvas, or while it waits for the server after an
     * exit vote. autoAction holds back then.
     */
    public int popupLevel;

    // 其他状态和数据:
    private byte layoutMode;

    /**
     * initConstants sets this to 0, so scoreRects[0] takes its seat-relative branch and
     * timerRects[0] has no extra y offset.
     */
    private static byte layoutModeValue;

    /**
     * Static tiles from gameres.png; loadImages drops each sheet it has split and also drops tiles
     * 7 and 15, while tiles 1, 2, 4, 9 and 13 stay and are drawn directly.
     */
    public static Image[] images;

    /**
     * Trustee buttons 9 and 10 can be enabled only while this is true; joinTable clears it.
     */
    public boolean gameStarted;

    // 对话框:
    private StringBuffer exitWarning = new StringBuffer(
            "游戏正在进行中，为了不影响其他人游戏请玩完这局再退出，如果你确实有急事要离开请选择[托管退出]，系统将为您自动出牌。");

    /**
     * Both go on exitForm: exitCommand sends the exit vote and cancelCommand returns to the
     * canvas.
     */
    private Command cancelCommand = new Command("取消", Command.EXIT, 1),
            exitCommand = new Command("托管退出", Command.OK, 1);

    /**
     * Built on first use by showExitForm and reused after that.
     */
    private Form exitForm;

    /**
     * Built on first use by showSettings and reused after that.
     */
    private Form settingsForm;

    /**
     * Multiple-choice list: 0 sound, 1 block chat (the reverse of chatEnabled), 2 auto-bid, and 3
     * allow watchers, which only a seated player gets.
     */
    private ChoiceGroup settingsChoices;

    /**
     * Created in initLayout, so the settings form needs initLayout to have run before it is shown.
     */
    private Command okCommand, cancelSettingsCommand;

    // 计时
    private long lastTickTime;

    /**
     * Milliseconds below a full second, carried over from one onTick call to the next.
     */
    private long tickRemainder;

    /**
     * Seat whose countdown is drawn and repainted; anything outside 0 to 3 makes drawTimer and
     * region 15 do nothing.
     */
    public int timerIndex;

    /**
     * While true, tick leaves countdown alone; it is set after autoAction fires and by pauseTimer.
     */
    private boolean timerStopped;

    /**
     * drawTimer draws nothing while this is false; selectTimer keeps its value when it moves the
     * timer.
     */
    public boolean timerVisible;

    /**
     * Seconds left on the countdown; drawTimer shows a negative value as 0.
     */
    private int countdown;

    // 常量:
    public static int backgroundColor = 0x66C473;

    /**
     * initConstants ends by setting this to true, so initLayout gives popupBar the full 208x254
     * bounds.
     */
    public static boolean smallLayout;

    /**
     * Horizontal step between neighbouring cards in the hand and on the table: 13 cards take 169
     * pixels.
     */
    public static int cardWidth;

    /**
     * Card height; it also sets the height of the rows that clearSide and repositionHand repaint.
     */
    public static int cardHeight;

    /**
     * Height of the bottom command bar, which spans y 239 to 254.
     */
    public static int bottomBarHeight;

    /**
     * Top of the three-button action row, which is also the top of repaint region 11 (117 to 136).
     */
    public static int row1Y;

    /**
     * y of action button 0, which sits below region 11, so setReadyButton has to repaint the whole
     * screen.
     */
    public static int centerY;

    /**
     * Height of every action button and of the region 11 band.
     */
    public static int panelHeight;

    /**
     * Width of each action button; the row of three is 90 wide and starts at x 59.
     */
    public static int buttonRowWidth;

    /**
     * Width of menu buttons 7 to 10, each placed 17 pixels after the one before.
     */
    public static int buttonWidth;

    public static int buttonHeight;

    /**
     * Row of unselected hand cards; selected cards sit 6 pixels higher, at 149.
     */
    public static int handY;

    /**
     * Row for seat 0's played cards and pass mark.
     */
    public static int topY;

    /**
     * Width of a seat icon's hit box, and the gap between a seat and its score.
     */
    public static int seatSpacing;

    /**
     * Height of a seat icon's hit box; the top seat's cards start 2 pixels below it.
     */
    public static int seatHeight;

    public static int topSeatX;

    public static int topSeatY;

    public static int bottomSeatX;

    public static int bottomSeatY;

    public static int leftSeatX;

    public static int leftSeatY;

    public static int rightSeatX;

    public static int rightSeatY;

    /**
     * Lifts the hand-count labels for seats 1 and 3 above their seat icons.
     */
    public static int labelOffset;

    /**
     * Set to 20 together with timerHeight; region 15 repaints 24x24 around the timer.
     */
    public static int timerWidth;

    /**
     * Round counter icon position; its digits start at x 188, 15 pixels lower.
     */
    public static int roundX;

    public static int roundY;

    /**
     * Step between digit tiles for hand counts, scores and the round counter.
     */
    public static int digitSpacing;

    public static int timerHeight;

    /**
     * Step between the countdown digits at the player's own seat.
     */
    public static int timerDigitSpacing;

    /**
     * 构造器, 初始化Canvas
     * 
     * @param midlet
     *            Canvas所在的游戏MIDlet.
     */
    public GameCanvas(MIDlet midlet,
            GameContext context) {
        // The static layout values are set before GameTable and TableView are built, and clearing
        // initialized makes the next initLayout load images and build the controls again.
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        initConstants();
        this.context = context;
        this.state = new GameTable(this);
        this.timerLock = new Object();
        initialized = false;
        this.table = new TableView(this);
    }

    /**
     * 载入游戏图像.
     */
    private final void loadImages() throws IOException {
        // Each block below divides a sheet by its tile count: a digit sheet 84 pixels wide, for
        // example, gives twelve tiles 7 pixels wide.
        images = ImageUtil.readSheet(getClass().getResourceAsStream(
                "/gameres.png"));
        int cardBackIconW = images[6].getWidth() / 4;
        int cardBackIconH = images[6].getHeight();
        this.cardImages = ImageUtil.splitRow(images[6], cardBackIconW,
                cardBackIconH, 4, 0);
        int cardFaceIconW = images[5].getWidth() / 6;
        int cardFaceIconH = images[5].getHeight() / 2;
        this.cardFaceImages = ImageUtil.splitGrid(images[5], cardFaceIconW,
                cardFaceIconH, 6, 2);
        int bidIconW = images[3].getWidth() / 4;
        int bidIconH = images[3].getHeight() / 3;
        this.actionImages = ImageUtil.splitGrid(images[3], bidIconW, bidIconH,
                4, 3);
        int rankIconW = images[11].getWidth() / 4;
        int rankIconH = images[11].getHeight();
        this.rankImages = ImageUtil.splitRow(images[11], rankIconW, rankIconH,
                4, 0);
        int numberIconW = images[14].getWidth() / 10;
        int numberIconH = images[14].getHeight();
        this.numberImages = ImageUtil.splitRow(images[14], numberIconW,
                numberIconH, 10, 0);
        int smallNumberIconW = images[16].getWidth() / 5;
        int smallNumberIconH = images[16].getHeight();
        this.smallNumberImages = ImageUtil.splitRow(images[16], smallNumberIconW,
                smallNumberIconH, 5, 0);
        int digitIconW = images[8].getWidth() / 12;
        int digitIconH = images[8].getHeight();
        this.digitImages = ImageUtil.splitRow(images[8], digitIconW,
                digitIconH, 12, 0);
        int bigBtnIconW = images[10].getWidth() / 2;
        int bigBtnIconH = images[10].getHeight();
        this.bigButtonImages = ImageUtil.splitRow(images[10], bigBtnIconW,
                bigBtnIconH, 2, 0);
        int freeMenuIconW = images[12].getWidth() / 4;
        int freeMenuIconH = images[12].getHeight() / 3;
        this.menuIconImages = ImageUtil.splitGrid(images[12], freeMenuIconW,
                freeMenuIconH, 4, 3);
        // Sheets that have been split are dropped so that only their tiles stay in memory, and
        // System.gc asks the VM to reclaim them.
        images[6] = null;
        images[5] = null;
        images[3] = null;
        images[11] = null;
        images[8] = null;
        images[10] = null;
        images[14] = null;
        images[7] = null;
        images[15] = null;
        images[16] = null;
        System.gc();
    }

    /**
     * 初始化界面布局.
     */
    public final boolean initLayout() {
        // The controls are built once per canvas, but waitingFlag is reset on every call and the
        // method always returns true.
        if (!initialized) {
            // 在第一次的时候,将图片装载仅需要的位置中:
            try {
                // Any exception from loadImages is discarded here, and the arrays it would have
                // filled stay as they were.
                loadImages();
            } catch (Exception Ex) {
            }
            // 创建手牌:
            Rect rc = new Rect(0, 0);
            rc.setBounds(0, 0, 208, 254);
            // The pile holds 13 cards; handCards is its cards array, so selecting or moving a
            // sprite through either one affects both.
            this.handPile = new CardPile(rc, 13);
            this.handPile.maxCards = 13;
            this.handPile.fanned = false;
            this.handPile.setListener(this);
            this.state.handCards = this.handPile.cards;
            // Each slot starts in a row at i * cardWidth, initialised with 52 and hidden until the
            // hand is dealt.
            for (int x = 0, i = 0; i < this.state.handCards.length; i++) {
                rc.setBounds(x, 0, cardWidth, cardHeight);
                this.state.handCards[i].init(52, rc, true);
                this.state.handCards[i].visible = false;
                this.state.handCards[i].setListener(this);
                this.handPile.add(this.state.handCards[i]);
                x += cardWidth;
            }
            // The selected and previous card arrays get sprites of their own, not added to any
            // pile.
            for (int i = 0; i < this.state.selectedCards.length; i++) {
                this.state.selectedCards[i] = new CardSprite(this);
                this.state.selectedCards[i].init(52, new Rect(0, 0, cardWidth,
                        cardHeight), false);
            }
            for (int i = 0; i < this.state.prevCards.length; i++) {
                this.state.prevCards[i] = new CardSprite(this);
                this.state.prevCards[i].init(52, new Rect(0, 0, cardWidth,
                        cardHeight), false);
            }
            table.setBounds(0, 0, 208, 254);
            // 状态条:
            final int BAR_WIDTH = 34;
            Rect rcButtons = new Rect(0, 0, 0, 0);
            rcButtons.setBounds(0, 254 - bottomBarHeight, 208, bottomBarHeight);
            // 主命令条:
            this.commandBar = new ButtonBar(rcButtons);
            this.commandBar.expanded = false;
            this.commandBar.setListener(this);
            rc.setBounds(0, 254 - bottomBarHeight, 208, bottomBarHeight);
            this.commandBar = new ButtonBar(rc);
            this.commandBar.expanded = false;
            this.commandBar.setListener(this);
            // Menu buttons 0 to 5 sit in 34-pixel steps across the bottom bar and stay hidden
            // until the menu is opened.
            this.commandButtons = new TableButton[11];
            for (int i = 0; i < 6; i++) {
                rc.x = i * BAR_WIDTH;
                rc.y = 254 - bottomBarHeight;
                rc.width = BAR_WIDTH;
                rc.height = bottomBarHeight;
                this.commandButtons[i] = new TableButton(rc);
                this.commandButtons[i].setImages(this.cardFaceImages[i][0],
                        this.cardFaceImages[i][1], null, null);
                this.commandButtons[i].visible = false;
                this.commandBar.add(this.commandButtons[i]);
            }
            // 主菜单按钮:
            rc.setBounds(2, 254 - bigButtonImages[0].getHeight() - 2,
                    bigButtonImages[0].getWidth(),
                    bigButtonImages[0].getHeight());
            this.commandButtons[6] = new TableButton(rc);
            this.commandButtons[6].setImages(bigButtonImages[1],
                    bigButtonImages[0], bigButtonImages[1], null);
            this.commandButtons[6].visible = true;
            this.commandButtons[6].enabled = true;
            this.commandBar.add(this.commandButtons[6]);
            // 菜单选择按钮:
            for (int i = 0; i < 4; i++) {
                // With 15-pixel buttons the x values are 157, 174, 191 and, because i == 3 maps to
                // slot 2, 191 again; trustee on and trustee off share one slot at y 238.
                rc
                        .setBounds(
                                208 - (buttonWidth + 2) * 3
                                        + (i == 3 ? 2 : i)
                                        * (buttonWidth + 2), 254 - buttonHeight
                                        - 1, buttonWidth, buttonHeight);
                this.commandButtons[7 + i] = new TableButton(rc);
                this.commandButtons[7 + i].setImages(this.menuIconImages[i][0],
                        this.menuIconImages[i][1], null,
                        this.menuIconImages[i][2]);
                this.commandButtons[7 + i].enabled = true;
                // Only buttons 7 to 9 start visible; button 10 appears when setMenuEnabled or
                // refreshButtons shows it.
                this.commandButtons[7 + i].visible = i < 3;
                this.commandBar.add(this.commandButtons[7 + i]);
            }
            // 弹出菜单:
            if (smallLayout) {
                rc.setBounds(0, 0, 208, 254);
            }
            this.popupBar = new ButtonBar(rc);
            this.popupBar.expanded = false;
            this.popupBar.setListener(this);
            this.bidButtons = new TableButton[4];
            for (int i = 0; i < this.bidButtons.length; i++) {
                this.bidButtons[i] = new TableButton();
                this.bidButtons[i].setImages(this.actionImages[i][0],
                        this.actionImages[i][1], null, this.actionImages[i][2]);
                this.bidButtons[i].visible = false;
                this.popupBar.add(this.bidButtons[i]);
            }
            // 第一个按钮单独放在中间, 其余三个排成一行
            rc.setBounds(((208 - buttonRowWidth) / 2), centerY,
                    buttonRowWidth, panelHeight);
            this.bidButtons[0].setBounds(rc);
            int bx = (208 - buttonRowWidth * 3) / 2;
            int by = row1Y;
            int bw = buttonRowWidth;
            int bh = panelHeight;
            rc.setBounds(bx, by, bw, bh);
            for (int i = 1; i <= 3; i++) {
                rc.setBounds(bx, by, bw, bh);
                this.bidButtons[i].setBounds(rc);
                bx += bw;
            }
            // 控件容器
            this.table.add(this.popupBar);
            this.table.add(this.handPile);
            this.table.add(this.commandBar);
            // 初始化四家
            this.playerSeats = new Rect[4];
            // Seat order used everywhere: 0 at bottom centre (96, 233), 1 at left (5, 50), 2 at
            // top centre (96, 5), 3 at right (187, 75).
            this.playerSeats[2] = new Rect(topSeatX, topSeatY);
            this.playerSeats[0] = new Rect(bottomSeatX, bottomSeatY);
            this.playerSeats[1] = new Rect(leftSeatX, leftSeatY);
            this.playerSeats[3] = new Rect(rightSeatX, rightSeatY);
            // 初始化手牌张数的显示位置
            this.handCountRects = new Rect[4];
            this.handCountRects[1] = new Rect(0, this.playerSeats[1].y - 2
                    - labelOffset);
            this.handCountRects[0] = new Rect(this.playerSeats[0].x - 2 - 4
                    * digitSpacing, this.playerSeats[0].y - 4);
            this.handCountRects[3] = new Rect(this.playerSeats[3].x - 6,
                    this.playerSeats[3].y - 2 - labelOffset);
            this.handCountRects[2] = new Rect(this.playerSeats[2].x - 2 - 4
                    * digitSpacing, this.playerSeats[2].y - 2);
            // 初始化各家数字的显示位置
            this.scoreRects = new Rect[4];
            this.scoreRects[1] = new Rect(this.playerSeats[1].x + seatSpacing
                    + 2, this.playerSeats[1].y + 2);
            this.scoreRects[0] = new Rect(layoutModeValue != 0 ? this.handCountRects[0].x
                    : this.playerSeats[0].x + seatSpacing + 2,
                    layoutModeValue != 0 ? 254 - labelOffset - 2
                            : this.playerSeats[0].y - 4);
            this.scoreRects[3] = new Rect(this.playerSeats[3].x - 4,
                    this.playerSeats[3].y + 2);
            this.scoreRects[2] = new Rect(this.playerSeats[2].x + seatSpacing
                    + 2, this.playerSeats[2].y + 2);
            // 初始化计时起始位置
            this.timerRects = new Rect[4];
            this.timerRects[1] = new Rect(this.playerSeats[1].x - 2,
                    this.playerSeats[1].y + 2 + seatHeight);
            this.timerRects[0] = new Rect(this.playerSeats[0].x + 50,
                    this.playerSeats[0].y - 4 - (layoutModeValue / 2));
            this.timerRects[3] = new Rect(this.playerSeats[3].x - 2,
                    this.playerSeats[3].y + 2 + seatHeight);
            this.timerRects[2] = new Rect(this.playerSeats[2].x, this.playerSeats[2].y
                    + seatHeight + 2);
            // 初始化提示区域
            this.hintRects = new Rect[4];
            this.hintRects[0] = new Rect(54, bottomSeatY - 10, 100, 50);
            this.hintRects[1] = new Rect(0, leftSeatY - 30, 80, 80);
            this.hintRects[2] = new Rect(54, topSeatY - 10, 100, 50);
            this.hintRects[3] = new Rect(128, rightSeatY - 30, 80, 80);
            // 初始化各家打出的牌
            this.state.seatCards = new CardSprite[4][26];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 26; j++) {
                    this.state.seatCards[i][j] = new CardSprite(this);
                    this.state.seatCards[i][j].init(52, new Rect(0, 0,
                            cardWidth, cardHeight), false);
                }
            }
            // 设置表单的命令:
            this.okCommand = new Command("确定", Command.OK, 1);
            this.cancelSettingsCommand = new Command("取消", Command.OK, 2);
            initialized = true;
        }
        this.waitingFlag = false;
        return true;
    }

    /**
     * 处理游戏命令.
     */
    public final void handleCommand(int command) {
        // Command 1 starts a hand, command 4 passes the turn to state.currentSeat, and other codes
        // do nothing.
        switch (command) {
            case 1: {
                // A seated player gets the ready button, with focus on it unless history is
                // loading; the countdown moves to seat 0 and trustee mode is set with 60.
                if (!this.state.trueWatch) {
                    setReadyButton(true, true);
                    if (!state.watchMsg) {
                        this.table.activate(this.popupBar);
                        this.popupBar.select(this.bidButtons[0]);
                    }
                    selectTimer(0);
                    this.state.setTrustee(true, 60);
                }
            }
                break;
            case 2: {
                break;
            }
            case 4: {
                // An out-of-range seat ends the command before any array is indexed.
                int seatIndex = this.state.currentSeat;
                if (seatIndex < 0 || seatIndex > 3)
                    break;
                // The new seat's old cards are cleared from the table, or, if it had none, its
                // pass mark is cleared; a negative playedCount does neither.
                if (this.state.seats[seatIndex].playedCount > 0) {
                    clearSide(seatIndex);
                    this.state.seats[seatIndex].playedCount = 0;
                } else if (this.state.seats[seatIndex].playedCount == 0) {
                    this.state.passed[seatIndex] = false;
                    invalidateSide(seatIndex);
                }

                // The countdown moves only to a seat that still holds cards.
                if (this.state.seats[seatIndex].handCount > 0) {
                    selectTimer(seatIndex);
                    this.state.setTrustee(true, 60);
                }

                // On the player's own turn: pass is enabled only while roundOver is false, play
                // starts disabled, and hint is shown only when rulesOn.
                if (seatIndex == 0 && !this.state.trueWatch
                        && this.state.seats[0].handCount > 0) {
                    if (!this.waitingFlag) {
                        setPassButton(true, !this.state.roundOver);
                        setPlayButton(true, false);
                        setHintButton(this.state.rulesOn,
                                this.state.rulesOn && !this.state.roundOver);
                    }
                    this.table.activate(this.handPile);
                    // This passes automatically when roundOver is false, hasPlayed is true, the
                    // player is seated and canSubmit() is false; otherwise it keeps any cards
                    // already selected and enables play for them.
                    if (!(this.state.roundOver || !this.state.hasPlayed
                            || this.state.trueWatch || this.state.canSubmit())) {
                        passTurn();
                        break;
                    }
                    countSelected();
                    if (pendingCount > 0) {
                        setPlayButton(true, true);
                    }
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * 过牌的操作.
     */
    public final void passTurn() {
        // A watcher cannot pass; for a seated player the three turn buttons are hidden before
        // GameTable.pass runs.
        if (this.state.trueWatch) {
            return;
        }
        setTurnButtons(false, false);
        this.state.pass();
    }

    /**
     * 计算选择的牌.
     */
    private final void countSelected() {
        // Only the first handCount hand slots are counted. Slots past it hold cards that are out
        // of the hand.
        this.pendingCount = 0;
        for (int i = 0; i < this.state.seats[0].handCount; i++) {
            if (this.state.handCards[i].selected) {
                this.pendingCount++;
            }
        }
    }

    /**
     * 设置第一个操作按钮.
     */
    public final void setReadyButton(boolean visible, boolean enabled) {
        // A watcher's buttons are never changed; region 10 is the whole screen, because button 0
        // sits below the region 11 band.
        if (this.state.trueWatch) {
            return;
        }
        this.bidButtons[0].visible = visible;
        this.bidButtons[0].enabled = enabled;
        if (!state.watchMsg) {
            repaintRegion(10);
        }
    }

    /**
     * 设置第二个操作按钮.
     */
    public final void setPassButton(boolean visible, boolean enabled) {
        // Buttons 1 to 3 lie in the region 11 band, so only that band is repainted.
        if (this.state.trueWatch) {
            return;
        }
        this.bidButtons[1].visible = visible;
        this.bidButtons[1].enabled = enabled;
        if (!state.watchMsg) {
            repaintRegion(11);
        }
    }

    /**
     * 设置第三个操作按钮.
     */
    public final void setPlayButton(boolean visible, boolean enabled) {
        if (this.state.trueWatch) {
            return;
        }
        if (this.bidButtons[2].visible != visible) {
            this.bidButtons[2].visible = visible;
        }
        this.bidButtons[2].enabled = enabled;
        if (!state.watchMsg) {
            repaintRegion(11);
        }
    }

    /**
     * 设置第四个操作按钮.
     */
    public final void setHintButton(boolean visible, boolean enabled) {
        if (this.state.trueWatch) {
            return;
        }
        this.bidButtons[3].visible = visible;
        this.bidButtons[3].enabled = enabled;
        if (!state.watchMsg) {
            repaintRegion(11);
        }
    }

    /**
     * 设置后三个操作按钮.
     */
    public final void setTurnButtons(boolean visible, boolean enabled) {
        // Sets buttons 1 to 3 together with a single repaint.
        if (this.state.trueWatch) {
            return;
        }
        this.bidButtons[1].visible = visible;
        this.bidButtons[1].enabled = enabled;
        this.bidButtons[2].visible = visible;
        this.bidButtons[2].enabled = enabled;
        this.bidButtons[3].visible = visible;
        this.bidButtons[3].enabled = enabled;
        if (!state.watchMsg) {
            repaintRegion(11);
        }
    }

    /**
     * 重新绘制给出的区域
     */
    public final void repaintRegion(int region) {
        // Nothing is repainted while history is loading; each region code maps to a fixed
        // rectangle, and an unknown code gives an empty one.
        if (this.state.watchMsg) {
            return;
        }
        int lX;
        int lY;
        int lWidth;
        int lHeight;
        switch (region) {
            // Region 10 is the whole 208x254 canvas.
            case 10: {
                lX = 0;
                lY = 0;
                lWidth = 208;
                lHeight = 254;
            }
                break;
            case 0:
            case 1:
            case 2:
            case 3: {
                // Regions 0 to 3 are the seat's hint rectangle with 2 pixels added on every side,
                // so seat 0 gives (52, 221, 104, 54).
                lX = this.hintRects[region].x - 2;
                lY = this.hintRects[region].y - 2;
                lWidth = this.hintRects[region].width + 4;
                lHeight = this.hintRects[region].height + 4;
            }
                break;
            case 11: {
                // Region 11 is the action-button row, y 117 to 136 across the full width.
                lX = 0;
                lY = row1Y - 2;
                lWidth = 208;
                lHeight = panelHeight + 4;
            }
                break;
            case 12: {
                // Region 12 is the bottom command bar with 4 pixels above it.
                lX = 0;
                lY = 254 - bottomBarHeight - 4;
                lWidth = 208;
                lHeight = bottomBarHeight + 4;
            }
                break;
            case 13: {
                lX = 158;
                lY = 0;
                lWidth = 60;
                lHeight = 50;
            }
                break;
            case 14: {
                // Region 14 is the chat icon area, which drawChatBlink draws at (22, 3).
                lX = 20 - 2;
                lY = 3 - 2;
                lWidth = 34;
                lHeight = 34;
            }
                break;
            case 15: {
                // Region 15 follows timerIndex, so callers must set it before asking for this
                // region.
                if (this.timerIndex < 0 || this.timerIndex > 3) {
                    System.out.println((new StringBuffer(
                            "!Error Timer m_nTimerIndex =")).append(
                            this.timerIndex).toString());
                    return;
                }
                lX = this.timerRects[this.timerIndex].x - 2;
                lY = this.timerRects[this.timerIndex].y - 2;
                lWidth = timerWidth + 4;
                lHeight = timerHeight + 4;
            }
                break;
            case 16: {
                // Region 16 is the bottom-right corner, repainted each second while messageTimer
                // runs.
                lX = 158;
                lY = 204;
                lWidth = 50;
                lHeight = 50;
            }
                break;
            case 17: {
                lY = topY - 2;
                lX = 84;
                lWidth = 39;
                lHeight = 19;
            }
                break;
            default: {
                lX = 0;
                lY = 0;
                lWidth = 0;
                lHeight = 0;
            }
                break;
        }
        repaint(lX, lY, lWidth, lHeight);
    }

    public final void pointerReleased(int x, int y) {
        // While the overlay is up, only a tap in the 30x16 close box at ImageUtil.closeButton
        // counts; it clears hintTimer and repaints everything, and any other tap is ignored.
        if (this.hintTimer > -1) {
            if (x >= ImageUtil.closeButton[0]
                    && x <= ImageUtil.closeButton[0] + 30
                    && y >= ImageUtil.closeButton[1]
                    && y <= ImageUtil.closeButton[1] + 16) {
                this.hintTimer = -1;
                repaintRegion(10);
            }
            return;
        }
        // TableView gets the tap first; only when it returns false does the canvas test its own
        // hot spots.
        boolean spoke = this.table.handlePointer(x, y);
        if (!spoke) {
            if (this.chatPending) {
                // A tap in x 20 to 44, y 3 to 23 fires the chat button's 1001 event while a
                // message is waiting; at that time seat icons do not open info popups.
                if (x >= 20 && x <= 20 + 24 && y >= 3 && y <= 3 + 20) {
                    onEvent(this.commandButtons[1], 1001);
                }
            } else {
                // The labels follow seat order, so a tap on a seat's 16x16 icon shows that seat's
                // info in a help dialog whose close goes through onDialogResult.
                String[] seats = new String[] { "本家", "下家", "对家", "上家" };
                for (int i = 0; i < 4; i++) {
                    if (x >= this.playerSeats[i].x
                            && x <= this.playerSeats[i].x + seatSpacing
                            && y >= this.playerSeats[i].y
                            && y <= this.playerSeats[i].y + seatHeight) {
                        MessageDialog dialog = new MessageDialog();
                        dialog.show(
                                "帮助",
                                (new StringBuffer()).append(seats[i]).append(
                                        "：\n").append(
                                        ImageUtil
                                                .describe(
                                                        this.state.seats[i].info,
                                                        false)).append("\n ")
                                        .toString(), this,
                                20060814, "返回", 1);
                        return;
                    }
                }
            }
        }
    }

    public final void keyPressed(int code) {
        // The raw code is mapped through ImageUtil.keyAction before any comparison.
        int key = ImageUtil.keyAction(code);
        // While the overlay is up, only key -5 or 5 closes it; every other key is ignored.
        if (this.hintTimer > -1) {
            if (key == -5 || key == KEY_NUM5) {
                this.hintTimer = -1;
                repaintRegion(10);
            }
            return;
        }
        // TableView gets the key first, and key -6 also toggles the menu: close (button 0) when it
        // is open, open (button 6) when it is closed.
        this.table.handleKey(key);
        if (key == -6) {
            if (this.commandButtons[0].visible) {
                onEvent(this.commandButtons[0], 1001);
            } else {
                onEvent(this.commandButtons[6], 1001);
            }
        }
    }

    /**
     * 处理游戏按键.
     */
    public final void keyReleased(int code) {
        // The same overlay rule as keyPressed applies, so overlay keys never reach the game
        // actions below.
        int key = ImageUtil.keyAction(code);
        if (this.hintTimer > -1) {
            if (key == -5 || key == KEY_NUM5) {
                this.hintTimer = -1;
                repaintRegion(10);
            }
            return;
        }

        switch (key) {
            case KEY_STAR:
                // The * key toggles sound and calls setWaitTime(0), as onEvent does for a control
                // event.
                Preferences.sound = !Preferences.sound;
                this.state.setWaitTime(0);
                break;
            case KEY_POUND:
                // 排序
                CardSprite.sortMode++;
                if (CardSprite.sortMode == 2) {
                    CardSprite.sortMode = 0;
                }
                this.state.sortCards(this.state.handCards,
                        this.state.seats[0].handCount, false,
                        CardSprite.sortMode);
                repositionHand();
                break;
            case KEY_NUM6:
                // Key 6 opens chat the same way as the chat button.
                this.commandBar.select(this.commandButtons[1]);
                // 聊天
                onEvent(this.commandButtons[1], 1001);
                break;
        }

        // The keys above work for watchers too; number keys 0 to 3 work only for a seated player
        // whose history has loaded.
        if (this.state.trueWatch || this.state.watchMsg) {
            return;
        }

        switch (key) {
            case KEY_NUM0:
                // Each number key fires its action button only when that button is visible and
                // enabled, with the same event a press would send.
                if (this.bidButtons[0].visible && this.bidButtons[0].enabled) {
                    this.commandBar.select(this.bidButtons[0]);
                    onEvent(this.bidButtons[0], 1001);
                }
                break;
            case KEY_NUM1:
                if (this.bidButtons[1].visible && this.bidButtons[1].enabled) {
                    this.commandBar.select(this.bidButtons[1]);
                    onEvent(this.bidButtons[1], 1001);
                }
                break;
            case KEY_NUM2:
                if (this.bidButtons[2].visible && this.bidButtons[2].enabled) {
                    this.commandBar.select(this.bidButtons[2]);
                    onEvent(this.bidButtons[2], 1001);
                }
                break;
            case KEY_NUM3:
                if (this.bidButtons[3].visible && this.bidButtons[3].enabled) {
                    this.commandBar.select(this.bidButtons[3]);
                    onEvent(this.bidButtons[3], 1001);
                }
                break;
        }
    }

    /**
     * 呈现游戏画面.
     */
    public final void paint(Graphics g) {
        // The canvas is filled with the background colour, then drawn in layers from back to
        // front; while history is loading only the seats and the loading notice are drawn.
        g.setFont(Fonts.main);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 208, 254);
        drawBackground(g);
        drawPlayerCards(g);
        drawLoadingText(g);
        if (this.state.watchMsg) {
            return;
        }
        // Controls are painted after the scores, so the rank icons, table cards, counters, timer,
        // status text and pass marks drawn later appear above them.
        drawScores(g);
        // 绘制系统Controls:
        if (this.table != null) {
            this.table.paint(g);
        }
        drawRankIcons(g);
        drawTableCards(g);
        drawHandCounts(g);
        drawLevelCounter(g);
        drawChatBlink(g);
        drawTimer(g);
        drawStatusText(g);
        drawPassMarks(g);
        // 积分牌
        if (this.state.scoreDirty) {
            drawScoreboard(g);
        }
    }

    private final void drawPassMarks(Graphics g) {
        // Seats 1 and 3 use their timer rectangle, with seat 3 shifted 15 pixels left, while seats
        // 0 and 2 use x 86 at y 119 and y 23.
        for (int i = 0; i < 4; i++) {
            if (this.state.passed[i]) {
                if (i == 1 || i == 3) {
                    g.drawImage(images[9], i == 3 ? this.timerRects[i].x - 15
                            : this.timerRects[i].x, this.timerRects[i].y,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(images[9], 86, i == 0 ? topY
                            : this.playerSeats[2].y + seatHeight + 2,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * 绘制背景
     */
    public final void drawBackground(Graphics g) {
        // Uses the colour that is current when it is called, which is backgroundColor when paint
        // calls it.
        g.fillRect(0, 0, 208, 254);
        g.drawImage(images[2], 78, 101, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制正在接收历史数据的提示.
     */
    private final void drawLoadingText(Graphics g) {
        // The notice box is centred horizontally at y 127 and padded 2 pixels; the colour is set
        // back to backgroundColor afterwards.
        if (this.state.watchMsg) {
            g.setColor(0xE0E0F0);
            int msgWidth = Fonts.main.stringWidth("正在接收历史数据...") + 4;
            g.fillRect((208 - msgWidth) / 2, 127, msgWidth,
                    10 + Fonts.lineHeight);
            g.setColor(0);
            g.drawString("正在接收历史数据...", (208 - msgWidth) / 2 + 2, 129,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(backgroundColor);
        }
    }

    /**
     * 绘制四家的座位图标
     */
    private final void drawPlayerCards(Graphics g) {
        for (int i = 0; i < 4; i++) {
            // tabPic % 2 picks one of the first two seat images.
            g.drawImage(this.cardImages[this.state.seats[i].tabPic % 2],
                    this.playerSeats[i].x, this.playerSeats[i].y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawRankIcons(Graphics g) {
        for (int i = 0; i < 4; i++) {
            // The icon is drawn 8 pixels right of the seat's corner.
            if (this.state.seats[i].status > 1) {
                // status 2 uses icon 0, 4 uses icon 1, 64 uses icon 3 and any other value above
                // 1 uses icon 2. Values 0 and 1 draw nothing.
                int iconIndex = this.state.seats[i].status == 2 ? 0
                        : this.state.seats[i].status == 4 ? 1
                                : this.state.seats[i].status == 64 ? 3 : 2;
                g.drawImage(this.rankImages[iconIndex],
                        this.playerSeats[i].x + 8, this.playerSeats[i].y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private final void drawHandCounts(Graphics g) {
        // A count of 13, for example, draws tiles 10, 1, 3 and 11 at x, x+7, x+14 and x+21; for
        // seat 0 that is 66 to 87.
        int i = 0;
        while (i < 4) {
            // Tiles 10 and 11 frame two digits of handCount. Only counts from 0 to 99 map onto the
            // ten digit tiles.
            g.drawImage(this.digitImages[10],
                     this.handCountRects[i].x, this.handCountRects[i].y, Graphics.TOP
                            | Graphics.LEFT);
            g.drawImage(this.digitImages[this.state.seats[i].handCount / 10],
                     this.handCountRects[i].x + digitSpacing,
                    this.handCountRects[i].y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.digitImages[this.state.seats[i].handCount % 10],
                     this.handCountRects[i].x + digitSpacing * 2,
                    this.handCountRects[i].y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.digitImages[11],
                     this.handCountRects[i].x + digitSpacing * 3,
                    this.handCountRects[i].y, Graphics.TOP | Graphics.LEFT);
            i++;
        }
    }

    private final void drawScores(Graphics g) {
        // Seats are drawn in order 0 to 3, and scores up to 999 map onto the digit tiles.
        for (int i = 0; i < 4; i++) {
            int score = this.state.scores[i];
            // A negative score for a seat stops drawing for that seat and every later seat.
            if (score < 0) {
                return;
            }
            int dX = this.scoreRects[i].x;
            // Seat 3 is on the right edge, so its number is shifted left by its digit count. A
            // score of 25 starts at scoreRects[3].x - 23, which keeps the label clear of the
            // screen edge.
            if (i == 3) {
                if (score >= 100) {
                    dX = this.scoreRects[i].x - 3 * digitSpacing - 2
                            - digitSpacing;
                } else if (score >= 10) {
                    dX = this.scoreRects[i].x - 2 * digitSpacing - 2
                            - digitSpacing;
                } else {
                    dX = this.scoreRects[i].x - digitSpacing - 2 - digitSpacing;
                }
            }
            // Hundreds and then tens are peeled off from the left, so 125 draws 1, 2 and 5 in
            // steps of digitSpacing.
            if (score >= 100) {
                g.drawImage(this.digitImages[score / 100], dX,
                        this.scoreRects[i].y, Graphics.TOP | Graphics.LEFT);
                score %= 100;
                dX += digitSpacing;
            }
            if (score >= 10) {
                g.drawImage(this.digitImages[score / 10], dX,
                        this.scoreRects[i].y, Graphics.TOP | Graphics.LEFT);
                score %= 10;
                dX += digitSpacing;
            }
            g.drawImage(this.digitImages[score], dX, this.scoreRects[i].y,
                    Graphics.TOP | Graphics.LEFT);
            // The score label is drawn one digit step after the last digit, 2 pixels further for
            // seat 3; for seat 3 with 25 it lands at scoreRects[3].x - 7.
            if (i != 3) {
                g.drawImage(images[4], dX + digitSpacing,
                        this.scoreRects[i].y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(images[4], dX + 2 + digitSpacing,
                        this.scoreRects[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private final void drawLevelCounter(Graphics g) {
        // The round count is drawn with up to three digits from x 188, so 12 puts 1 at 188 and 2
        // at 195, 15 pixels below the icon.
        g.drawImage(images[13], roundX, roundY, Graphics.TOP | Graphics.LEFT);
        int xx = 188;
        int s = this.state.roundFlag;
        if (s >= 100) {
            g.drawImage(this.digitImages[s / 100], 188, roundY + 15,
                    Graphics.TOP | Graphics.LEFT);
            s %= 100;
            xx += digitSpacing;
        }
        if (s >= 10) {
            g.drawImage(this.digitImages[s / 10], xx, roundY + 15,
                    Graphics.TOP | Graphics.LEFT);
            s %= 10;
            xx += digitSpacing;
        }
        g.drawImage(this.digitImages[s], xx, roundY + 15, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * 实现Controls的回调.
     */
    public final void onEvent(Object sender, int event) {
        // Event 1002 is ignored; every other event calls setWaitTime(0) before it is routed by
        // sender.
        if (1002 == event) {
            return;
        }
        this.state.setWaitTime(0);
        // Command bar events do nothing for a watcher; on PRESS, if any hand card is selected the
        // menu closes and the hand gets focus, otherwise autoPlay passes focus to the selected
        // action button.
        if (sender == this.commandBar) {
            if (this.state.trueWatch) {
                return;
            }
            int k = 0;
            for (int i = 0; i < this.state.handCards.length; i++) {
                if (this.state.handCards[i].isSelected()) {
                    k = 1;
                    break;
                }
            }
            if (event == ButtonState.PRESS) {
                if (k != 0) {
                    setMenuEnabled(false);
                    this.table.activate(this.handPile);
                } else {
                    autoPlay();
                }
            } else if (ButtonState.CANCEL == event) {
                // On CANCEL the check is on the action buttons: if one is selected, autoPlay
                // refocuses it, otherwise the hand gets focus.
                int i;
                k = 0;
                for (i = 0; i < this.bidButtons.length; i++) {
                    if (this.bidButtons[i].isSelected()) {
                        k = 1;
                        break;
                    }
                }
                if (k != 0) {
                    autoPlay();
                } else {
                    this.table.activate(this.handPile);
                }
            }
            // The selected tool button's label shows as status text for messageTimer's two ticks;
            // any other selection clears it.
            if (this.commandBar.getSelected() == this.commandButtons[7]) {
                this.statusText = "排序";
            } else if (this.commandBar.getSelected() == this.commandButtons[8]) {
               this.statusText = "查分";
            } else if (this.commandBar.getSelected() == this.commandButtons[9]) {
                this.statusText = "托管";
            } else if (this.commandBar.getSelected() == this.commandButtons[10]) {
                this.statusText = "解除托管";
            } else {
                this.statusText = null;
            }
            this.messageTimer = 2;
        } else if (sender == this.popupBar) {
            // In the popup bar, CANCEL goes back to the hand if cards are selected, otherwise to
            // the command bar; PRESS always goes to the command bar, picking button 6 or 0,
            // whichever is visible.
            int j;
            int i = 0;
            for (j = 0; j < this.state.handCards.length; j++) {
                if (this.state.handCards[j].isSelected()) {
                    i = 1;
                    break;
                }
            }
            if (event == ButtonState.CANCEL) {
                if (i != 0) {
                    this.table.activate(this.handPile);
                } else if (this.commandButtons[6].visible) {
                    this.commandBar.select(this.commandButtons[6]);
                } else {
                    this.commandBar.select(this.commandButtons[0]);
                }
            } else if (ButtonState.PRESS == event) {
                if (this.commandButtons[6].visible) {
                    this.commandBar.select(this.commandButtons[6]);
                } else {
                    this.commandBar.select(this.commandButtons[0]);
                }
            }
        } else if (sender == this.handPile) {
            // From the hand, event 1050 tries autoPlay and falls back to the command bar; 1051
            // goes straight to the command bar.
            if (1050 == event) {
                if (!autoPlay()) {
                    if (this.commandButtons[0].visible) {
                        this.commandBar.select(this.commandButtons[0]);
                    } else {
                        this.commandBar.select(this.commandButtons[6]);
                    }
                }
            } else if (1051 == event) {
                if (this.commandButtons[0].visible) {
                    this.commandBar.select(this.commandButtons[0]);
                } else {
                    this.commandBar.select(this.commandButtons[6]);
                }
            }
        } else if (sender instanceof TableButton) {
            // Bid button 0 calls restart, 1 pass, 2 playCards and 3 submitHand. Each
            // works only for a seated player whose history has finished loading.
            if (sender == this.bidButtons[0]) {
                // If this check fails (watcher or loading), the button press does nothing, because
                // none of these branches has an else.
                if (!(this.state.trueWatch || this.state.watchMsg)) {
                    this.state.restart();
                    return;
                }
            } else if (sender == this.bidButtons[2]) {
                if (!(this.state.trueWatch || this.state.watchMsg)
                        && this.state.currentSeat == 0) {
                    this.state.playCards();
                    return;
                }
            } else if (sender == this.bidButtons[1]) {
                if (!(this.state.trueWatch || this.state.watchMsg)) {
                    this.state.pass();
                    return;
                }
            } else if (sender == this.bidButtons[3]) {
                if (!(this.state.trueWatch || this.state.watchMsg)) {
                    this.state.submitHand();
                    return;
                }
            } else if (sender == this.commandButtons[6]) {
                // Button 6 opens the menu and button 0 closes it; setMenuEnabled swaps their
                // visibility.
                setMenuEnabled(true);
                return;
            } else if (sender == this.commandButtons[0]) {
                setMenuEnabled(false);
                return;
            } else if (sender == this.commandButtons[1]) {
                // When chat is allowed in the options, the dialog is created on first use and
                // shown, and the waiting flag is cleared; otherwise an info dialog explains that
                // chat is blocked.
                if (ImageUtil.options.chatEnabled) {
                    this.chatEnabled = true;
                    this.chatPending = false;
                    if (null == this.chatDialog) {
                        this.chatDialog = new ChatDialog(this, ImageUtil.app.display,
                                this.context);
                    }
                    this.chatDialog.setVisible(true);
                    return;
                }
                MessageDialog dialog = new MessageDialog();
                dialog.info("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
            } else if (sender == this.commandButtons[2]) {
                showSettings();
            } else if (sender == this.commandButtons[3]) {
                showScoreDetails();
            } else if (sender == this.commandButtons[4]) {
                MessageDialog dialog = new MessageDialog();
                dialog
                        .show(
                                "帮助",
                                (new StringBuffer())
                                        .append(
                                                "打法规则：\n1、第一局游戏都由首先拿到黑桃 3 的游戏者先出牌，第二局开始由上局的第一名出牌。\n2、游戏者依次轮流出牌，后一家打出的牌必须比前一家打出的牌大，如没有可以过牌。\n3、如果其他游戏者都过牌，则最后出牌的一方可以抓到前面出现的分数，并继续出牌。\n4、重复2、3直到某一对用户全部出完手中牌,此时游戏结束。\n\n功能选项:\n\n返回：关闭系统菜单，返回游戏界面。 \n聊天室：可以同参与游戏的玩家聊天。\n设置： 游戏的功能设置。\n用户：查看玩家详细信息。\n帮助：游戏的使用方法。\n退出：退出到游戏大厅，游戏将会退出。 \n\n星游客服电话：\n000-00000000。\n\n星游客服信箱：\nsupport@mail.example。\n\n星游手机游戏主页：\nhttp://mobile.example。")
                                        .append(" ").toString(), this,
                                20060814, "返回",
                                1);
            } else if (sender == this.commandButtons[5]) {
                // A watcher is asked to confirm leaving with action 20060726, whose OK runs
                // refresh(true); a seated player goes to confirmExit while turnOpen, and otherwise
                // sees the exit form.
                if (this.state.trueWatch) {
                    ImageUtil.showDialog("提示", "您是否要退出旁观返回大厅？", this,
                            20060726);
                    return;
                }
                if (this.state.turnOpen) {
                    this.state.confirmExit();
                    return;
                } else {
                    showExitForm();
                    return;
                }

            } else if (sender == this.commandButtons[7]) {
                // Same sort cycle as the # key.
                CardSprite.sortMode++;
                if (CardSprite.sortMode == 2) {
                    CardSprite.sortMode = 0;
                }
                this.state.sortCards(this.state.handCards,
                        this.state.seats[0].handCount, false,
                        CardSprite.sortMode);
                repositionHand();
                return;
            } else if (sender == this.commandButtons[8]) {
                // scoreDirty makes paint draw the scoreboard; serviceRepaints draws it at once,
                // the calling thread sleeps a second, and then the board is cleared and repainted.
                this.state.scoreDirty = true;
                repaintRegion(10);
                serviceRepaints();
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.state.scoreDirty = false;
                repaintRegion(10);
                return;
            } else if (sender == this.commandButtons[9]) {
                // Buttons 9 and 10 make the same call; waitingFlag decides the direction.
                this.state.trusteeAction(!this.waitingFlag);
                return;
            } else if (sender == this.commandButtons[10]) {
                this.state.trusteeAction(!this.waitingFlag);
                return;
            }
        } else if (sender instanceof CardSprite) {
            if (2001 == event) {
                this.pendingCount++;
            } else if (2002 == event) {
                this.pendingCount--;
            }
            // The submit button follows the selection only in stage 4, on the player's own turn,
            // and while it is visible. A status with bit 32 set leaves it unchanged.
            if (this.state.stage != 4 || this.state.trueWatch) {
                return;
            }
            if (this.state.currentSeat == 0 && this.bidButtons[2].visible) {
                if ((this.state.seats[0].status & 32) == 32) {
                    return;
                }
                setPlayButton(true, this.pendingCount > 0);
            }
        }
    }

    public final void showScoreDetails() {
        // Seats are listed right, left, top, bottom (3, 1, 2, 0), and only seat 0's description
        // gets true as its second argument, and only for a seated player.
        String details = (new StringBuffer())
                .append("右：\n")
                .append(ImageUtil.describe(this.state.seats[3].info, false))
                .append("财富值:").append(this.state.seats[3].info.wealth)
                .append("\n").append("\n左：\n").append(
                        ImageUtil.describe(this.state.seats[1].info, false))
                .append("财富值:").append(this.state.seats[1].info.wealth)
                .append("\n").append("\n上：\n").append(
                        ImageUtil.describe(this.state.seats[2].info, false))
                .append("财富值:").append(this.state.seats[2].info.wealth)
                .append("\n").append("\n下：\n").append(
                        ImageUtil.describe(this.state.seats[0].info,
                                !this.state.trueWatch)).append("财富值:").append(
                        this.state.seats[0].info.wealth).append("\n").append(
                        " ").append("\n").toString();

        MessageDialog dialog = new MessageDialog();
        dialog.show("用户信息", (new StringBuffer()).append(details).append(" ")
                .toString(), this, 20060814, "返回",
                1);
    }

    /**
     * 显示退出提示表单
     */
    private final void showExitForm() {
        // The form and its commands are built once and reused; commandAction handles both
        // commands.
        if (this.exitForm == null) {
            this.exitForm = new Form("退出提示");
            this.exitForm.append(this.exitWarning.toString());
            this.exitForm.addCommand(this.exitCommand);
            this.exitForm.addCommand(this.cancelCommand);
            this.exitForm.setCommandListener(this);
        }
        this.display.setCurrent(this.exitForm);
    }

    private final void showSettings() {
        // The array is used only when the form is first built, and the last entry is managed by
        // the lines below.
        String[] options = new String[] { "开启声音提示", "屏蔽聊天消息", "匹配后自动举手",
                "允许旁观" };
        if (null == this.settingsForm) {
            this.settingsForm = new Form("游戏设置");
            this.settingsChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    options, null);
            this.settingsForm.append(this.settingsChoices);
            this.settingsForm.addCommand(this.okCommand);
            this.settingsForm.addCommand(this.cancelSettingsCommand);
            this.settingsForm.setCommandListener(this);
        }
        // The fourth choice is removed whenever present and added back only for a seated player,
        // so a watcher sees three choices and a seated player four.
        if (this.settingsChoices.size() > options.length - 1) {
            this.settingsChoices.delete(options.length - 1);
        }
        if (!this.state.trueWatch) {
            this.settingsChoices.append("允许旁观", null);
            this.settingsChoices.setSelectedIndex(options.length - 1,
                    ImageUtil.options.spectatorOk);
        }
        // The check marks are loaded from the current preferences each time; choice 1 is checked
        // when chat is off.
        this.settingsChoices.setSelectedIndex(0, Preferences.sound);
        this.settingsChoices.setSelectedIndex(1, !ImageUtil.options.chatEnabled);
        this.settingsChoices.setSelectedIndex(2, ImageUtil.options.autoBid);
        ImageUtil.app.display.setCurrent(this.settingsForm);
    }    
    /**
     * true opens the menu (buttons 0 to 5 shown, 6 to 10 hidden) and false closes it; the swap
     * happens only when button 0's visibility does not match flag.
     */
    public final void setMenuEnabled(boolean flag) {
        this.statusText = null;
        if (this.commandButtons[0].visible != flag) {
            // 设置菜单按钮：
            for (int i = 0; i < 6; i++) {
                this.commandButtons[i].visible = flag;
                this.commandButtons[i].refresh();
            }

            for (int i = 6; i < 11; i++) {
            	this.commandButtons[i].visible = !flag;
                this.commandButtons[i].refresh();
            }
            if (!flag) {
            	// On close, button 9 or 10 is shown depending on waitingFlag; the enabled values
            	// set here are set again just below.
            	this.commandButtons[9].visible = !this.waitingFlag;
                this.commandButtons[9].enabled = (this.context.lockedTrustee) ? false
                        : !this.waitingFlag;
                this.commandButtons[10].visible = this.waitingFlag;
                this.commandButtons[10].enabled = (this.context.lockedTrustee) ? false
                        : this.waitingFlag;
            }
            repaintRegion(12);
        }
        // Trustee buttons need gameStarted, and they are disabled while the ready button is
        // visible or trustee mode is locked.
        this.commandButtons[9].enabled = this.gameStarted;
        this.commandButtons[10].enabled = this.gameStarted;
        // 第一个操作按钮显示或托管被锁定时, 托管按钮不可用
        if (this.bidButtons[0].visible || this.context.lockedTrustee) {
            this.commandButtons[9].enabled = false;
            this.commandButtons[10].enabled = false;
        }
        // Focus goes to the button that reopens or closes the menu: button 6 after closing, button
        // 0 after opening.
        if (!flag) {
            this.commandBar.select(this.commandButtons[6]);
        } else {
            this.commandBar.select(this.commandButtons[0]);
        }
        this.commandButtons[6].visible = !flag;
    }

    private final boolean autoPlay() {
        // Closes the menu, then looks for a selected action button in the order 2, 1, 3, 0 and
        // refocuses the popup bar on it; returns false when none is selected.
        setMenuEnabled(false);
        int index = -1;
        if (this.bidButtons[2].isSelected()) {
            index = 2;
        } else if (this.bidButtons[1].isSelected()) {
            index = 1;
        } else if (this.bidButtons[3].isSelected()) {
            index = 3;
        } else if (this.bidButtons[0].isSelected()) {
            index = 0;
        }
        if (index == -1) {
            return false;
        }
        this.popupBar.select(this.bidButtons[index]);
        return true;
    }

    /**
     * 空的回调.
     * @see unnamed.GameEventListener
     */
    public final void onNotify(Object sender, boolean flag) {
    }

    /**
     * 呈现对话框的结果的回调.
     */
    public final void onDialogResult(int resultCode, int actionType) {
        // Results are sorted by the action type given when the dialog was opened; branches that do
        // not return bring this canvas back to the screen.
        if (actionType == 0) {
            if (resultCode == MessageDialog.OK) {
                state.replyExit(true);
            } else if (resultCode == MessageDialog.CANCEL) {
                state.replyExit(false);
            }
        } else if (actionType == 1) {
            // After OK, the pending packet is sent and the table is left through refresh, without
            // showing the canvas again here.
            if (resultCode == MessageDialog.OK) {
                this.state.sendPendingPacket();
                refresh(true);
                return;
            } else if (resultCode == MessageDialog.CANCEL) {
            }
        } else if (actionType == 3) {
            // OK leaves the table only while turnOpen; otherwise the canvas is shown again.
            if (resultCode == MessageDialog.OK) {
                if (this.state.turnOpen) {
                    refresh(true);
                    return;
                }
            } else if (resultCode == MessageDialog.CANCEL) {
            }
        } else if (actionType == 20060726) {
            if (resultCode == MessageDialog.OK) {
                refresh(true);
                return;
            }
        } else if (actionType == 31) {
            // Actions 31 and 30 ask the server to turn trustee mode on (1) or off (0) when
            // confirmed.
            if (resultCode == MessageDialog.OK) {
                this.state.sendTrustRequest(1);
            }
        } else if (actionType == 30) {
            if (resultCode == MessageDialog.OK) {
                this.state.sendTrustRequest(0);
            }
        } else if (actionType == 20060814) {
            // Info dialogs opened by this class use 20060814; only result 31 brings the canvas
            // back, and the method returns either way.
            if (resultCode == 31) {
                ImageUtil.app.display.setCurrent(this);
            }
            return;
        }
        ImageUtil.app.display.setCurrent(this);
    }

    /**
     * 菜单的回调. 处理点击的事件: 如果是确定, 则保存用户的设置; 如果不是则保持不动.
     */
    public final void commandAction(Command c, Displayable d) {
        // Settings OK saves before returning to the canvas; exit OK sends the vote and shows a
        // notice but does not switch back to the canvas here.
        if (d == this.settingsForm) {
            if (c == this.okCommand) {
                saveSettings();
                ImageUtil.app.display.setCurrent(this);
            } else if (c == this.cancelSettingsCommand) {
                ImageUtil.app.display.setCurrent(this);
            }
        } else if (d == this.exitForm) {
            if (c == this.exitCommand) {
                this.state.sendExitVote(true);
                ImageUtil.showNotice("正在发送托管退出消息。");
            } else if (c == this.cancelCommand) {
                ImageUtil.app.display.setCurrent(this);
            }
        }
        return;
    }

    private final void saveSettings() {
        // Choice 1 is read inverted into chatEnabled, and the context is told only when the value
        // actually changes.
        Preferences.sound = this.settingsChoices.isSelected(0);
        boolean aflag = !this.settingsChoices.isSelected(1);
        if (ImageUtil.options.chatEnabled != aflag) {
            ImageUtil.options.chatEnabled = aflag;
            this.context.setChatOn(aflag);
        }
        // Watcher permission is read only for a seated player with more than two choices, and it
        // is sent through setHostMode only when it changed.
        if (!this.state.trueWatch) {
            if (this.settingsChoices.size() > 2) {
                boolean allowed = this.settingsChoices.isSelected(3);
                if (allowed != ImageUtil.options.spectatorOk) {
                    ImageUtil.options.spectatorOk = allowed;
                    if (!this.state.trueWatch) {
                        this.state.setHostMode( allowed ? 1 : 0);
                    }
                }
            }
        }
        ImageUtil.options.autoBid = this.settingsChoices.isSelected(2);
    }

    /**
     * 加入游戏桌的操作.
     * 
     * @param table
     *            游戏桌
     * @return 是否成功
     */
    public final boolean joinTable(TableInfo table) {
        // Seats are updated while holding the state lock; a count outside 1 to 4 makes joining
        // fail before any control is built.
        synchronized (this.state) {
            int seatCount = this.state.updateSeats(table);
            if (seatCount > 0 && seatCount <= 4) {
                if (!initLayout()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        // begin runs outside the lock, after the layout exists; the context then points at the
        // same GameTable.
        this.state.begin();
        this.context.state = this.state;
        if (ImageUtil.options.chatEnabled && this.chatDialog == null) {
            this.chatDialog = new ChatDialog(this, ImageUtil.app.display,
                    this.context);
        }
        // A fresh table starts with the trustee buttons blocked until gameStarted is set again.
        this.gameStarted = false;

        // Closing the menu selects button 6; if the ready button is visible, the popup bar then
        // selects it.
        setMenuEnabled(false);
        if (this.bidButtons[0].visible) {
            this.popupBar.select(this.bidButtons[0]);
        }
        this.hintTimer = -1;
        return true;
    }

    public final void setChatEnabled(boolean flag) {
        // Opening chat clears any waiting blink; closing it leaves the blink state unchanged.
        this.chatEnabled = flag;
        if (flag) {
            this.chatPending = false;
        }
    }

    public final void onChatAction(int action) {
        // Action 1 starts the blink and repaints the icon only while chat is closed; action 2
        // marks chat as closed.
        switch (action) {
            case 1: {
                if (!this.chatEnabled) {
                    this.chatPending = true;
                    repaintRegion(14);
                }
            }
                break;
            case 2: {
                this.chatEnabled = false;
            }
                break;
            default: {
            }
                break;
        }
    }

    /**
     * 重新调整卡牌的位置
     */
    public final void repositionCard(int side, int count) {
        // count must be between 1 and 26; 0 returns at once, and any larger value would index past
        // a seat's 26 sprites.
        if (side < 0 || side > 3) {
            System.out.println("reposeTableCard nSide error nSide =" + side);
            return;
        }
        if (count == 0) {
            return;
        }
        int sX = 0;
        int sY = 0;
        int vW = 0;
        int vH = 0;
        switch (side) {
            // Seats 0 and 2 are centred, seat 1 starts at its timer rectangle and seat 3 is
            // right-aligned 2 pixels from the edge.
            case 0: {
                vW = count * cardWidth;
                sX = (208 - vW) / 2;
                sY = topY;
                vH = cardHeight;
            }
                break;
            case 1: {
                vW = count * cardWidth;
                sX = this.timerRects[1].x;
                sY = this.timerRects[1].y;
                vH = cardHeight;
            }
                break;
            case 2: {
                vW = count * cardWidth;
                sX = (208 - vW) / 2;
                sY = this.playerSeats[2].y + seatHeight + 2;
                vH = cardHeight;
            }
                break;
            case 3: {
                // Five cards for seat 3, for example, give vW 65 and sX = 208 - 65 - 2 = 141, so
                // cards sit at 141, 154 through 193 on y 93.
                vW = count * cardWidth;
                sX = 208 - vW - 2;
                sY = this.timerRects[3].y;
                vH = cardHeight;
            }
                break;
        }
        int startX = sX;
        for (int i = 0; i < count; i++) {
            this.state.seatCards[side][i].setPosition(sX, sY);
            sX += cardWidth;
        }
        if (!state.watchMsg) {
            // The repaint covers the row with 2 pixels added on every side.
            repaint(startX - 2, sY - 2, vW + 4, vH + 4);
        }
    }

    /**
     * 重绘某一家的出牌标记区域.
     */
    public final void invalidateSide(int side) {
        // A side outside 0 to 3 keeps (0, 0), so the repaint lands in the top-left corner.
        int lX = 0;
        int lY = 0;
        switch (side) {
            case 0: {
                lY = topY;
                lX = 86;
            }
                break;
            case 1: {
                lX = this.timerRects[1].x;
                lY = this.timerRects[1].y;
            }
                break;
            case 2: {
                lY = this.playerSeats[2].y + seatHeight + 2;
                lX = 86;
            }
                break;
            case 3: {
                lX = 171;
                lY = this.timerRects[3].y;
            }
                break;
        }
        if (!state.watchMsg) {
            // The 39x25 area matches where drawPassMarks draws for this side (x = 86 for seats 0
            // and 2).
            repaint(lX - 2, lY - 2, 39, 25);
        }
    }

    /**
     * 绘制桌上的牌
     */
    private final void drawTableCards(Graphics g) {
        for (int k = 0; k < 4; k++) {
            // Only the first playedCount sprites of each seat are drawn; playedCount counts that seat's cards
            // on the table.
            for (int i = 0; i < this.state.seats[k].playedCount; i++) {
                this.state.seatCards[k][i].draw(g);
            }
        }
    }

    /**
     * 重新调整手牌的位置
     */
    public final void repositionHand() {
        // 13 cards give vW 169 and sX 19, so the hand runs from 19 to 188, with selected cards
        // drawn 6 pixels higher.
        int count = this.state.seats[0].handCount;
        int vW = count * cardWidth;
        int sX = (208 - vW) / 2;
        int x = sX;
        int sY = handY;
        for (int i = 0; i < count; i++) {
            if (this.state.handCards[i].selected) {
                this.state.handCards[i].setPosition(x, sY - 6);
            } else {
                this.state.handCards[i].setPosition(x, sY);
            }
            x += cardWidth;
        }
        // The pile's layout runs after every card has its new position.
        this.handPile.layout();
        if (!state.watchMsg) {
            repaint(sX - 2, sY - 2, vW + 4, cardHeight + 4);
        }
    }

    public final void clearSide(int side) {
        // Shown sprites are reset to 52 and hidden; playedCount is not changed here, so the caller
        // has to reset it, as handCommand case 4 does.
        if (this.state.seats[side].playedCount <= 0) {
            return;
        }
        for (int i = 0; i < this.state.seats[side].playedCount; i++) {
            this.state.seatCards[side][i].reset(52);
            this.state.seatCards[side][i].visible = false;
        }
        if (!state.watchMsg) {
            int sY = 0;
            switch (side) {
                case 0: {
                    sY = topY;
                }
                    break;
                case 1: {
                    sY = this.timerRects[1].y;
                }
                    break;
                case 2: {
                    sY = this.playerSeats[2].y + seatHeight + 2;
                }
                    break;
                case 3: {
                    sY = this.timerRects[3].y;
                }
                    break;
            }
            // The full width of that side's card row is repainted, since a row's width depends on
            // how many cards were in it.
            repaint(0, sY - 2, 208, cardHeight + 4);
        }
    }

    private final void drawTimer(Graphics g) {
        if (this.timerVisible) {
            if (this.timerIndex < 0 || this.timerIndex > 3) {
                return;
            }
            int xx = this.timerRects[this.timerIndex].x;
            // A negative countdown is shown as 0.
            int v = this.countdown >= 0 ? this.countdown : 0;
            // The player's own seat gets two or three large digits: 15 draws 1 and 5 seven pixels
            // apart, and 120 draws 1, then 2 and 0.
            if (this.timerIndex == 0 && !this.state.trueWatch) {
            	if(this.countdown > 99){
            		g.drawImage(this.numberImages[v / 100], xx,
            				this.timerRects[this.timerIndex].y,
            				Graphics.TOP | Graphics.LEFT);
            		
            		v %= 100;
            		xx += timerDigitSpacing;
            	}
            	
                g.drawImage(this.numberImages[v / 10], xx,
                        this.timerRects[this.timerIndex].y,
                        Graphics.TOP | Graphics.LEFT);
               
                	
                g.drawImage(this.numberImages[v % 10], xx + timerDigitSpacing,
                        this.timerRects[this.timerIndex].y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Other seats, and a watcher's own seat, show a single small tile chosen by
                // countdown % 5.
                g.drawImage(this.smallNumberImages[v % 5], this.timerRects[this.timerIndex].x,
                        this.timerRects[this.timerIndex].y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 重置操作按钮和手牌的状态.
     */
    public final void refreshState() {
        // All four action buttons are hidden and disabled, each with its own repaint.
        setReadyButton(false, false);
        setPassButton(false, false);
        setTurnButtons(false, false);
        setHintButton(false, false);
        setPlayButton(false, false);
        boolean viewing = !this.state.trueWatch;
        // Only a seated player's hand can take focus and input.
        this.handPile.focusable = viewing;
        this.handPile.enabled = viewing;
        // The cards still in the hand are enabled, as GameTable keeps them (slots past handCount
        // hold played cards); a watcher sees the hand, but its pile above takes no input.
        for (int i = 0; i < this.state.seats[0].handCount; i++) {
            this.state.handCards[i].enabled = true;
        }
        if (!viewing) {
            this.commandBar.layout();
        }
        // The command bar ends up enabled only for a watcher, and only a watcher's bar is laid out
        // again; the hand is hidden while history loads.
        this.commandBar.enabled = !viewing;
        this.handPile.visible = !state.watchMsg;
    }

    private static final void initConstants() {
        // 布局参数设置:
        layoutModeValue = 0;
        smallLayout = false;
        // 手牌尺寸:
        cardWidth = 13;
        cardHeight = 20;
        // 固定值:
        bottomBarHeight = 15;
        row1Y = 119;
        centerY = 137;
        panelHeight = 15;
        buttonRowWidth = 30;
        buttonWidth = 15;
        buttonHeight = 15;
        handY = 155;
        topY = 119;
        seatSpacing = 16;
        seatHeight = 16;
        // Worked values: topSeatX = bottomSeatX = (208 - 16) / 2 = 96, bottomSeatY = 254 - 16 - 5
        // = 233, rightSeatX = 208 - 16 - 5 = 187.
        topSeatX = (208 - seatSpacing) / 2;
        topSeatY = 5;
        bottomSeatX = (208 - seatSpacing) / 2;
        bottomSeatY = 254 - seatHeight - 5;
        leftSeatX = 5;
        leftSeatY = 50;
        rightSeatX = 208 - seatSpacing - 5;
        rightSeatY = 75;
        labelOffset = 11;
        digitSpacing = 7;
        timerHeight = (timerWidth = 20);
        roundX = 161;
        roundY = 3;
        timerDigitSpacing = 7;
        smallLayout = true;
    }

    public final void refreshButtons() {
        // A locked trustee disables both trustee buttons and skips the visibility update and the
        // repaint.
        if (this.context.lockedTrustee) {
            this.commandButtons[9].enabled = false;
            this.commandButtons[10].enabled = false;
            return;
        }
        // They are enabled only while turnOpen is false and gameStarted is true; visibility
        // follows waitingFlag unless the ready button is visible, and an open menu hides both.
        this.commandButtons[9].enabled = !this.state.turnOpen;
        this.commandButtons[10].enabled = !this.state.turnOpen;
        // 更新toolbar的按钮状态
        this.commandButtons[9].enabled &= this.gameStarted;
        this.commandButtons[10].enabled &= this.gameStarted;
        if (!this.bidButtons[0].visible)
        {
            this.commandButtons[9].visible = !this.waitingFlag;
            this.commandButtons[10].visible = this.waitingFlag;
        }
        if (this.commandButtons[0].visible) {
            this.commandButtons[9].visible = false;
            this.commandButtons[10].visible = false;
        }
        repaintRegion(12);
    }

    /**
     * 等待服务器的回应.
     */
    public final void setBusy(boolean busy) {
        // Only the values 1 and 0 are used; hideNotify and showNotify call this when the platform
        // takes the canvas off the screen or puts it back.
        this.popupLevel = busy ? 1 : 0;
    }

    protected final void hideNotify() {
        setBusy(true);
    }

    protected final void showNotify() {
        setBusy(false);
    }

    /**
     * 提示没有可以出的牌.
     */
    public final void showNoPlay() {
        MessageDialog dialog = new MessageDialog();
        dialog.showInfo("提示", "没有大过上家的牌。");
    }

    public final void refresh(boolean lobby) {
        refresh(lobby, false);
    }

    /**
     * 回到大厅的清理工作.
     */
    public final void refresh(boolean relogin, boolean hostFell) {
        // Leaving the table: the context table is reset, trustee mode is turned off, the game is
        // reset, the buttons and hand are reset, chat is refreshed, and the whole screen is
        // repainted.
        this.context.resetTable();
        this.state.setTrustee(false, 0);
        this.state.resetAfterGame(relogin);
        refreshState();
        if (this.chatDialog != null) {
            this.chatDialog.refresh();
        }
        repaintRegion(10);
        System.gc();
    }

    /**
     * 定时回调, 按经过的整秒数推进计时.
     * 
     * @param timeNow
     *            当前时间.
     */
    public final void onTick(long timeNow) {
        synchronized (this.timerLock) {
            // The first call after startTimer only records the baseline, so that call adds no
            // time.
            if (this.lastTickTime == 0) {
                this.lastTickTime = timeNow;
            }
            // Calls at 0, 600 and 1300 ms leave 600 ms after the second call; the third gives 700
            // + 600 = 1300, which runs one tick and carries 300.
            long t = timeNow - this.lastTickTime + this.tickRemainder;
            this.lastTickTime = timeNow;
            if (t < 1000) {
                this.tickRemainder = t;
                return;
            } else {
                int c = (int) (t / 1000);
                this.tickRemainder = t % 1000;
                for (int i = 0; i < c; i++) {
                    tick();
                }
                // hintTimer moves once per call that covers a second, not once per second: 3
                // becomes 1 and then -1, and every later such call at -1 repaints the whole
                // screen.
                if (hintTimer > -1) {
                    hintTimer--;
                }
                if (hintTimer == -1) {
                    repaintRegion(10);
                } else if (hintTimer > -2) {
                    hintTimer--;
                }
            }
        }
    }

    private final void tick() {
        // The blink and message timers keep running even while the countdown is stopped.
        if (this.chatPending) {
            this.blinkTick++;
            if (this.blinkTick == 2) {
                this.blinkTick = 0;
            }
            repaintRegion(14);
        }
        if (this.messageTimer > 0) {
            this.messageTimer--;
            repaintRegion(16);
        }
        if (this.timerStopped) {
            return;
        }
        // startTimer(3) counts down 2, 1, 0 over three ticks and calls autoAction on the third.
        this.countdown--;
        if (this.timerVisible) {
            repaintRegion(15);
        }
        // The countdown fires autoAction exactly once. timerStopped then blocks further
        // decrements until startTimer or pauseTimer sets the timer again.
        if (this.countdown == 0) {
            this.state.autoAction();
            this.countdown = 0;
            this.timerStopped = true;
        }
    }

    /**
     * 开始计时.
     * 
     * @param countdown
     *            计时器 秒数
     */
    public final void startTimer(int countdown) {
        synchronized (this.timerLock) {
            // Clearing lastTickTime and tickRemainder means time from before this call never
            // counts toward the new countdown.
            this.lastTickTime = 0;
            this.tickRemainder = 0;
            this.countdown = countdown;
            this.timerStopped = false;
        }
    }

    public final void pauseTimer(int countdown) {
        synchronized (this.timerLock) {
            // Sets the value that drawTimer shows but keeps tick from counting it down.
            this.countdown = countdown;
            this.timerStopped = true;
        }
    }

    /**
     * 选择参与倒计时的椅
     * 
     * @param seatIndex
     *            椅子的下标: 0-3
     */
    public final void selectTimer(int seatIndex) {
        // Out-of-range seats, watchers and loading history leave the timer seat unchanged.
        if (seatIndex < 0 || seatIndex > 3) {
            return;
        }
        if (this.state.trueWatch || this.state.watchMsg) {
            return;
        }
        // When the timer is shown, the old spot is repainted hidden before timerIndex changes and
        // the new spot afterwards, because region 15 follows timerIndex.
        boolean active = this.timerVisible;
        synchronized (this.timerLock) {
            if (active) {
                this.timerVisible = false;
                repaintRegion(15);
            }
            this.timerIndex = seatIndex;
            if (active) {
                this.timerVisible = true;
                repaintRegion(15);
            }
        }
    }

    private final void drawStatusText(Graphics g) {
        if (this.statusText == null) {
            return;
        }
        if (this.messageTimer <= 0) {
            return;
        }
        // The text is drawn in a small system font in a rounded box 10 pixels from the right and
        // 15 above the bottom; anchor 20 is TOP | LEFT, and the main font is restored afterwards.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        int fontHeight = font.getHeight();
        int strWidth = font.stringWidth(this.statusText) + 5;
        int statusHeight = fontHeight + 4;
        int y = 254 - statusHeight - 15;
        int x = 208 - strWidth - 10;
        g.setFont(font);
        g.setColor(0);
        g.fillRoundRect(x, y, strWidth, statusHeight, 5, 20);
        g.setColor(0x69EA);
        g.fillRoundRect(x + 1, y + 1, strWidth - 2, statusHeight - 2, 5, 20);
        g.setColor(0xFFFFFF);
        g.drawString(this.statusText, x + 3, y + 1, 20);
        g.setFont(Fonts.main);
    }

    private final void drawChatBlink(Graphics g) {
        if (this.chatPending) {
            // The icon is drawn only on even blinkTick values, so it turns on and off with each
            // tick.
            if (this.blinkTick % 2 == 0) {
                g.drawImage(images[1], 22, 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Set from the selected tool button in onEvent and cleared by setMenuEnabled; drawn only while
     * messageTimer is positive.
     */
    private String statusText;

    /**
     * 绘制计分牌.
     */
    private final void drawScoreboard(Graphics g) {
        // The panel starts at y 50 and is four text lines tall; the first row holds this round's
        // deltas and the second the totals.
        int y = leftSeatY;
        int h = Fonts.lineHeight * 4;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawPanel(1, y, 208 - 2, h, 4, "计分", g);
        g.setColor(0x00FF);
        g.drawString("本轮", 6, y + Fonts.lineHeight + 5, 20);
        g.drawString("累计", 6, y + 2 * (Fonts.lineHeight + 2), 20);
        g.drawString("下", 47, y + 5, 20);
        g.drawString("左", 88, y + 5, 20);
        g.drawString("上", 129, y + 5, 20);
        g.drawString("右", 170, y + 5, 20);
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0xFF0000);
        g.drawLine(6, y + Fonts.lineHeight + 7 - 3, 208 - 11, y
                + Fonts.lineHeight + 7 - 3);
        g.drawLine(47 - 5, y + 5, 47 - 5, y + h - 5);
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0xFF0000);
        // Columns sit at 47 + i * 206 / 5 with integer division, which gives 47, 88, 129 and 170,
        // the same x values as the seat headings.
        for (int i = 0; i < 4; i++) {
            g.drawString((new StringBuffer()).append(
                    this.state.scoreDelta[i]).append("").toString(),
                    47 + i * (208 - 2) / 5, y + Fonts.lineHeight
                            + 5, 20);
            g.drawString((new StringBuffer()).append(
                    this.state.seats[i].points).append("").toString(),
                    47 + i * (208 - 2) / 5, y + 2
                            * (Fonts.lineHeight + 2), 20);
        }
        g.setFont(Fonts.main);
    }

    private final void drawPanel(int x, int y, int w, int h, int margin,
            String text, Graphics g) {
        // Draws an outer frame and fill, then an inner frame and fill inset by margin, and finally
        // the title 5 pixels in from the corner.
        g.setColor(0x6D6558);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(0x6699FF);
        g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 10, 10);
        g.setColor(0x524A40);
        g.drawRoundRect(x + margin, y + margin, w - 2 * margin,
                h - 2 * margin, 10, 10);
        g.setColor(0xF8F1DB);
        g.fillRoundRect(x + 1 + margin, y + 1 + margin, w - (2 * margin + 1),
                h - (2 * margin + 1), 10, 10);
        g.setColor(0x00FF);
        g.drawString(text, x + 5, y + 5, 20);
    }

}
