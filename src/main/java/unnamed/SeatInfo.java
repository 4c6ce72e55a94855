/*
 * Holds one seat's live state at the table: who sits there, its points, status bits and card
 * counts. recalc keeps the linked Profile's wealth in step with the points earned here.
 */
package unnamed;

/**
 * 一个座位的状态.
 */
public final class SeatInfo {

    public int uid;

    public String name = "";

    public Player player;

    public Profile info;

    /** The seat's total points at this table. */
    public int points;

    /** 2 ready, 4 trustee bit (dropped off), 32 hosted by the server, 64 left. */
    public int status;

    /** Cards in the seat's hand. */
    public int handCount;

    /** The seat's cards on the table. */
    public int playedCount;

    /** Non-zero when the player lets watchers see the hand. */
    public int tabPic;

    /**
     * 重新计算财富值: the wealth at joining plus the points won at this table.
     */
    public final void recalc() {
        // Does nothing when the seat has no Profile. Example: startWealth 1000 and points -30 give
        // a wealth of 970.
        if (this.info != null) {
            this.info.wealth = this.info.startWealth + this.points;
        }
    }
}
