/*
 * Runs one server and one MIDlet client through a fixed chain of table messages, with tests
 * ordered by name so that each starts from the state the previous one left in the static fields. A
 * raw socket client takes seat 0 and goes on trustee before the MIDlet joins as a watcher. Later
 * tests drive the server through Harness.command, read its console with consoleLine, and compare
 * the result with the MIDlet's GameTable: the leave notice, a seated player's timeout dialog, the
 * levels, flags and totals after a settled hand, and a bidLevel that only applies from the next
 * deal.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server's other table messages: the status list on joining, a notice when a client leaves,
 * a seat's timeout, the scores after a settlement and the bidLevel of the next deal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerMessagesTest {

    /**
     * Set once in start and shared by every test; the tests rely on their name order to find it in
     * the state they expect.
     */
    static GameMIDlet midlet;

    static GameTable table;

    /**
     * Holds seat 0 in test a; test b closes its socket, and that close is what makes the server
     * send the leave notice.
     */
    static Harness.RawClient seated;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        midlet = Harness.startClient();
        // Set after the client starts because it reads the MIDlet's screen; it returns the screen
        // text and the console log as one string.
        Harness.dump = new Callable<String>() {
            public String call() {
                return " screen " + Harness.screenText(midlet) + " console " + Harness.console;
            }
        };
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
    }

    /**
     * Returns the first console line, in log order, in which the pattern finds a match, with
     * find() already called so group() can be read at once. It walks a copy taken by toArray
     * rather than the live console. If no line matches, it throws an AssertionError that carries
     * the whole console, which fails the test.
     */
    static Matcher consoleLine(String pattern) {
        Pattern p = Pattern.compile(pattern);
        for (Object l : Harness.console.toArray()) {
            Matcher m = p.matcher((String) l);
            if (m.find()) {
                return m;
            }
        }
        throw new AssertionError("no line " + pattern + " in " + Harness.console);
    }

    @Test
    public void a_theStatusListShowsATrusteeAtOnce() throws Exception {
        // 小李 holds seat 0 and has asked for trustee; 小明 comes in and watches.
        seated = new Harness.RawClient("小李");
        // A 32-byte packet: id 539 at offset 0, 24 at offset 4 (the 32 bytes less the 8-byte
        // header, as act in WatchTest also computes), 1 at offset 8, and the name in 20 bytes from
        // offset 12, which ends exactly at 32.
        Packet trustee = new Packet(32);
        trustee.writeInt(0, 539);
        trustee.writeInt(4, 24);
        trustee.writeInt(8, 1);
        trustee.writeBytes(12, ImageUtil.nameBytes("小李"), 20);
        seated.send(trustee);
        // Waiting for this log line before the MIDlet joins ensures that the status list it
        // receives on joining already carries seat 0's trustee status.
        Harness.waitLogged("seat 0 trustee on");
        table = Harness.join(midlet, "小明");
        // watchMsg stays true while the watcher still waits for the table's history, so the seats
        // are only checked once it clears.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !table.watchMsg;
            }
        });
        assertTrue(table.trueWatch);
        // 32 is the status a seat shows on trustee, which TrusteeTest also expects after a
        // confirmed 托管. The empty seats must read 0.
        assertEquals(32, table.seats[0].status);
        for (int i = 1; i < 4; i++) {
            assertEquals(0, table.seats[i].status);
        }
    }

    @Test
    public void b_aNoticeShowsWhenAClientLeavesAndNoTimeoutShowsToAWatcher() throws Exception {
        // The timeout is sent first, while 小明 is still only watching, so the later waitTable can
        // show that no timeout dialog came up.
        Harness.command("timeout 0");
        Harness.waitLogged("sent TIMEOUT of seat 0");
        seated.socket.close();
        Harness.waitScreen(midlet, "[小李] 离开了游戏桌");
        Harness.choose(midlet, "确定");
        // Back at the table, not at a timeout dialog: 由于...超时 is for seated players.
        Harness.waitTable(midlet);
        // 小明 leaves the watch and comes back to the now empty table, seated.
        Harness.serially(midlet, new Runnable() {
            public void run() {
                // commandButtons[5] is the exit from watching (WatchTest d selects it). Event 1001
                // fires it directly, on the MIDlet's thread through serially.
                midlet.canvas.onEvent(midlet.canvas.commandButtons[5], 1001);
            }
        });
        Harness.choose(midlet, "确定");
        // Rejoining only after the server logs the empty table ensures 小明 takes a seat this time,
        // so trueWatch is false.
        Harness.waitLogged("table empty");
        table = Harness.join(midlet, "小明");
        assertFalse(table.trueWatch);
    }

    @Test
    public void c_aSeatsTimeoutEndsTheHandForSeatedPlayers() throws Exception {
        // Now that the MIDlet is seated, a timeout of seat 1 brings up the 由于…超时 dialog that test
        // b showed a watcher never gets.
        Harness.command("timeout 1");
        Harness.waitScreen(midlet, "由于[ 电脑甲] 超时，本局游戏提前结束！");
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
    }

    @Test
    public void d_theScoresFollowEachSettlement() throws Exception {
        // KEY_NUM0 readies the seated player, which starts the deal that playHand then plays out.
        Harness.press(midlet, Canvas.KEY_NUM0);
        Harness.playHand(midlet);
        Harness.waitLogged("hand 1:");
        Matcher ranks = consoleLine("ends the hand: ranks (\\d)(\\d)(\\d)(\\d)");
        // Group 3 is seat 0's team result. Seats 0 and 2 share it and seats 1 and 3 take its
        // negative, so a win of 3 gives {3, -3, 3, -3}.
        Matcher hand = consoleLine("hand 1: .*totals (-?\\d+)/(-?\\d+), seat 0 team \\+?(-?\\d+)");
        final int win = Integer.parseInt(hand.group(3));
        final int[] levels = { win, -win, win, -win };
        // The levels arrive with the settlement, so they are awaited before Harness.settle
        // dismisses the settlement screen.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.seatLevels[1] == levels[1] && table.seatLevels[0] == levels[0];
            }
        });
        Harness.settle(midlet);
        assertArrayEquals(levels, table.seatLevels);
        int[] flags = new int[4];
        int[] points = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each digit of the logged ranks is one seat's flag, in seat order.
            flags[i] = Integer.parseInt(ranks.group(i + 1));
            points[i] = table.seats[i].points;
        }
        assertArrayEquals(flags, table.seatFlags);
        // The scoreboard's totals row shows the seats' points.
        assertTrue(table.scoreDirty);
        // After the first hand, each seat's points equal that hand's levels, and the round count
        // is 1.
        assertArrayEquals(levels, points);
        assertEquals(1, table.round);
        assertArrayEquals(new int[] { Integer.parseInt(hand.group(1)),
                Integer.parseInt(hand.group(2)) }, table.seatTotals);
    }

    @Test
    public void e_aBidOf250ReachesTheNextDeal() throws Exception {
        // The server only logs the new bid; the table keeps bidLevel 0 until the next deal reaches
        // it.
        Harness.command("bid 250");
        Harness.waitLogged("bidLevel 250 from the next deal");
        assertEquals(0, table.bidLevel);
        Harness.press(midlet, Canvas.KEY_NUM0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Stage 4 is reached once cards are dealt, and the new bidLevel, with unit 1,
                // comes with that deal.
                return table.stage == 4;
            }
        });
        assertEquals(250, table.bidLevel);
        assertEquals(1, table.unit);
    }
}
