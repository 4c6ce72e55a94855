/*
 * Declares the callbacks for server packets, clock ticks, idle time, timers and messages shown to
 * the user.
 */
package unnamed;

/**
 * 游戏桌收到服务器消息和定时的回调.
 */
public interface TableListener {

    boolean onTableEvent(int eventId, Packet packet);

    void onTick(long now);

    void onIdle();

    void onTimer(int id, long now);

    void showMessage(int type, String message);
}
