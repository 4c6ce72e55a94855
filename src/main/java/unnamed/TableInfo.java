/*
 * Records the local seat at the joined table and the number of watchers.
 */
package unnamed;

/**
 * 加入的游戏桌.
 */
public final class TableInfo {

    /** The local seat; above 3 a watcher of seat - 4. */
    public int seat;

    public int watchers;
}
