/*
 * Links a seat number and a display name to the player's Profile record.
 */
package unnamed;

/**
 * 游戏桌上的一个玩家.
 */
public final class Player {

    /** The player's seat number. */
    public int uid;

    public String name;

    public Profile info;
}
