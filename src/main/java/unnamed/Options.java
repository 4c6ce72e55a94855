/*
 * Holds table settings as public flags that other code reads and sets; chat starts switched on.
 */
package unnamed;

/**
 * 游戏设置.
 */
public final class Options {

    public boolean chatEnabled = true;

    public boolean spectatorOk;

    public boolean autoBid;

    /** The table shows the player's hand to watchers. */
    public boolean hosted;
}
