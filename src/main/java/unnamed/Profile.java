/*
 * Carries a player's name, id and wealth figures; SeatInfo.recalc rewrites wealth from
 * startWealth.
 */
package unnamed;

/**
 * 玩家资料.
 */
public final class Profile {

    public String name;

    public int uid;

    public int startWealth;

    public int wealth;
}
