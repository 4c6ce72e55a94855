/*
 * Holds one table session shared by the canvas, dialogs and MIDlet: the table, the seated players,
 * the connection and the chat lines.
 */
package unnamed;

import java.util.Vector;

/**
 * 用户在游戏桌的会话: 玩家, 连接和聊天.
 */
public final class GameContext {

    public GameTable state;

    /** Seat order from the local (or watched) seat. */
    public Player[] players = new Player[4];

    public int localUid;

    /** A watcher: no turns and no trustee. */
    public boolean readOnly;

    public boolean lockedTrustee;

    public Connection connection;

    /** The lines said at the table. */
    public Vector chat = new Vector();

    /**
     * 回到大厅.
     */
    public final void resetTable() {
        // With state null, ticks and table packets no longer reach the old table.
        this.state = null;
        this.chat.removeAllElements();
        ImageUtil.app.showLobby();
    }

    /**
     * 开启或屏蔽聊天: muted chat drops what was said.
     */
    public final void setChatOn(boolean on) {
        if (!on) {
            this.chat.removeAllElements();
        }
    }
}
