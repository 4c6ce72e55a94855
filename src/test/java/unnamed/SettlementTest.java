/*
 * Calls GameTable.onTableEvent directly with the packet that ends a hand, and checks the per-seat
 * deltas it computes for bidLevel 0, 250 and 500. The MIDlet joins once and then drops its
 * connection, so the table lives on with no server behind it. settle sets the inputs of each case
 * on the MIDlet's thread before raising the event. Totals, drawFlag, tie and extraCount are
 * whatever the last settlement left, which the 250 and 500 cases read in sequence.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * onDealRound's settlement at the end of a hand, for bidLevel 0, 250 and 500, on a joined table.
 */
public class SettlementTest {

    static GameMIDlet midlet;

    static GameTable table;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        midlet = Harness.startClient();
        table = Harness.join(midlet, "小刚");
        // The table goes on alone: what it would send is dropped.
        midlet.context.connection.disconnect();
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
    }

    /** Ends a hand with these team totals so far and this hand's points of seats 0 and 1. */
    static int[] settle(final int bidLevel, final int total0, final int total1,
            final int points0, final int points1) throws Exception {
        // Runs on the MIDlet's thread through serially, so the preset fields and the event are not
        // interleaved with the table's own work.
        Harness.serially(midlet, new Runnable() {
            public void run() {
                table.unit = 1;
                table.bidLevel = bidLevel;
                table.seatTotals[0] = total0;
                table.seatTotals[1] = total1;
                table.scores[0] = points0;
                table.scores[1] = points1;
                // Id 110598 at offset 0 and 4 at offset 4, which is the 12 bytes less the 8-byte
                // header.
                Packet packet = new Packet(12);
                packet.writeInt(0, 110598);
                packet.writeInt(4, 4);
                table.onTableEvent(110598, packet);
            }
        });
        // Every settlement returns the table to stage 1 and marks the scoreboard for repainting.
        // scoreDelta holds one entry per seat.
        assertEquals(1, table.stage);
        assertTrue(table.scoreDirty);
        return table.scoreDelta;
    }

    @Test
    public void bidLevelZeroSettlesByTheMargin() throws Exception {
        // Seat 0's team is seats 0 and 2. 160 to 40 gives it 3 levels, 60 to 40 gives 1, 50 to 50
        // gives 0, and 40 to 80 gives it -2.
        assertArrayEquals(new int[] { 3, -3, 3, -3 }, settle(0, 0, 0, 160, 40));
        assertArrayEquals(new int[] { -2, 2, -2, 2 }, settle(0, 20, 40, 40, 80));
        assertArrayEquals(new int[] { 1, -1, 1, -1 }, settle(0, 0, 0, 60, 40));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, settle(0, 0, 0, 50, 50));
        assertTrue(table.turnOpen);
    }

    @Test
    public void bidLevel250And500AddUpUntilATeamPassesTheTotal() throws Exception {
        int extra = table.extraCount;
        // Team totals become 200 and 100, and neither reaches 250: the deltas are 0 and drawFlag
        // is set. Next, 150 against 260 passes 250 for seats 1 and 3, which take 10 each, and
        // extraCount rises by one. With 300 against 300 both pass, so the deltas are 0 and tie is
        // set.
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, settle(250, 100, 50, 100, 50));
        assertTrue(table.drawFlag);
        assertEquals(200, table.seatTotals[0]);
        assertArrayEquals(new int[] { -10, 10, -10, 10 }, settle(250, 100, 200, 50, 60));
        assertFalse(table.drawFlag);
        assertEquals(extra + 1, table.extraCount);
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, settle(250, 200, 200, 100, 100));
        assertTrue(table.tie);
        // At 500, 550 against 300 gives seat 0's team 20. Then 400 against 300 reaches neither, so
        // the deltas are 0 and drawFlag is set again.
        assertArrayEquals(new int[] { 20, -20, 20, -20 }, settle(500, 450, 300, 100, 0));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, settle(500, 300, 300, 100, 0));
        assertTrue(table.drawFlag);
    }
}
