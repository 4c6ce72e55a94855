/*
 * Runs the application. startApp builds the lobby form, canvas and context once and starts a 250
 * ms timer. The enter command connects on a new thread and sends a join request. Packets from the
 * reader thread and timer ticks are both posted with callSerially, so handle, onTick and key input
 * run one at a time on the event thread. handle routes each packet by id: the join reply seats the
 * players and shows the canvas, chat and notice packets update their views, and every other id
 * goes to the current table.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的MIDlet: 大厅表单, 连接服务器, 入座, 然后显示游戏桌.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {

    /** Packet ids of the session (the table's own ids go to GameTable.onTableEvent). */
    public static final int JOIN = 1, JOINED = 2, CHAT = 4, NOTICE = 5;

    public Display display;

    /** The player's name from the lobby. */
    public String name;

    public GameContext context;

    public GameCanvas canvas;

    private Form lobby;

    private TextField nameField;

    private Command enterCommand = new Command("进入", Command.OK, 1);

    private Command exitCommand = new Command("退出", Command.EXIT, 1);

    private Timer timer;

    /** Ticks the table on the event thread, in turn with keys and packets. */
    private Runnable ticker = new Runnable() {
        public void run() {
            // The table is read on each tick, so ticks are skipped between tables while state is
            // null.
            GameTable table = GameMIDlet.this.context.state;
            if (table != null) {
                table.onTick(System.currentTimeMillis());
            }
        }
    };

    protected final void startApp() {
        // startApp runs again after a pause; the null check limits the setup to the first call.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            // These are set before the canvas is built, since other classes reach the MIDlet
            // through these statics.
            ImageUtil.app = this;
            ImageUtil.handler = this;
            this.context = new GameContext();
            this.canvas = new GameCanvas(this, this.context);
            this.lobby = new Form("游戏大厅");
            this.nameField = new TextField("昵称", "", 20, TextField.ANY);
            this.lobby.append(this.nameField);
            this.lobby.addCommand(this.enterCommand);
            this.lobby.addCommand(this.exitCommand);
            this.lobby.setCommandListener(this);
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                public void run() {
                    // The timer thread only posts the ticker, which keeps table code off that
                    // thread.
                    GameMIDlet.this.display.callSerially(GameMIDlet.this.ticker);
                }
            }, 250, 250);
            showLobby();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.timer.cancel();
        if (this.context.connection != null) {
            this.context.connection.disconnect();
        }
    }

    public final void showLobby() {
        this.display.setCurrent(this.lobby);
    }

    /**
     * 离开游戏桌, 回到大厅.
     */
    public final void leave() {
        this.canvas.refresh(true);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.exitCommand) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        // Any command other than exit is the enter command.
        this.name = this.nameField.getString().trim();
        if (this.name.length() == 0) {
            this.display.setCurrent(new Alert("提示", "请输入昵称。", null,
                    AlertType.WARNING), this.lobby);
            return;
        }
        // Connecting blocks, so it runs off the event thread.
        new Thread() {
            public void run() {
                enter();
            }
        }.start();
    }

    /**
     * 连接JAD中的服务器地址, 请求入座.
     */
    private final void enter() {
        // Host and port come from the JAD properties Server-Host and Server-Port.
        String url = "socket://" + getAppProperty("Server-Host") + ":"
                + getAppProperty("Server-Port");
        try {
            this.context.connection = new Connection(url, this);
        } catch (IOException e) {
            this.display.setCurrent(new Alert("提示", "无法连接服务器。", null,
                    AlertType.ERROR), this.lobby);
            return;
        }
        Packet packet = new Packet(28);
        packet.writeInt(0, JOIN);
        // Payload length is 20, because only the zero-padded name follows the header.
        packet.writeInt(4, 20);
        packet.writeBytes(8, ImageUtil.nameBytes(this.name), 20);
        this.context.connection.sendPacket(packet, -1);
    }

    /**
     * 读线程收到的包, handled on the event thread in turn with keys and ticks.
     */
    public final void onPacket(final Packet packet) {
        this.display.callSerially(new Runnable() {
            public void run() {
                handle(packet);
            }
        });
    }

    private final void handle(Packet packet) {
        int id = packet.readInt(0);
        if (id == JOINED) {
            join(packet);
        } else if (id == CHAT) {
            // Lines arriving while chat is muted are not shown.
            if (ImageUtil.options.chatEnabled) {
                this.context.chat.addElement(packet.readName(8) + "："
                        + packet.readString(28, packet.data.length - 28));
                this.canvas.onChatAction(1);
                if (this.canvas.chatDialog != null) {
                    this.canvas.chatDialog.refresh();
                }
            }
        } else if (id == NOTICE && this.context.state != null) {
            this.context.state.showMessage(0, packet.readString(8,
                    packet.data.length - 8));
        } else if (this.context.state != null) {
            this.context.state.onTableEvent(id, packet);
        }
    }

    /**
     * 入座: the seat at 8, the watchers at 12, then the four players (uid, name, wealth) from 16.
     */
    private final void join(Packet packet) {
        TableInfo table = new TableInfo();
        table.seat = packet.readInt(8);
        table.watchers = packet.readInt(12);
        for (int i = 0; i < 4; i++) {
            // Each player record is 28 bytes: the uid, a 20-byte name, then the wealth. Example:
            // player 2 starts at 72, with the name at 76 and the wealth at 96.
            int off = 16 + i * 28;
            Player player = new Player();
            player.uid = packet.readInt(off);
            player.name = packet.readName(off + 4);
            player.info = new Profile();
            player.info.uid = player.uid;
            player.info.name = player.name;
            player.info.startWealth = packet.readInt(off + 24);
            this.context.players[i] = player;
        }
        // Seat order starts from the local or watched seat, so index 0 is this user.
        this.context.localUid = this.context.players[0].uid;
        // Seats 0 to 3 play; any higher seat number makes this user a watcher.
        this.context.readOnly = table.seat > 3;
        if (this.canvas.joinTable(table)) {
            this.display.setCurrent(this.canvas);
            if (ImageUtil.options.autoBid) {
                // With the autoBid option, the round restarts as soon as the table is shown.
                this.context.state.restart();
            }
        }
    }
}
