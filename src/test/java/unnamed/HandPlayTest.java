/*
 * Plays a hand from the local seat against the server's automated seats, running in name order
 * over one continuing game. Each step acts as the device would, through keys, taps and dialog
 * commands, and then polls GameTable fields. waitTurn gates every action on seat 0 being free to
 * act. The dump installed in start prints the table state if a wait times out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A hand played from the table screen against the stand-in: ready, deal, turn, select, play, the
 * play errors, pass, hint, sort, hand end and the next ready.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandPlayTest {

    static GameMIDlet midlet;

    static GameTable table;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        midlet = Harness.startClient();
        table = Harness.join(midlet, "小红");
        Harness.dump = new Callable<String>() {
            public String call() {
                // Selected cards are marked with "*" after their rank, so a timeout message shows
                // what was raised.
                StringBuffer text = new StringBuffer(" stage " + table.stage + ", turn "
                        + table.currentSeat + ", free " + table.roundOver + ", screen "
                        + Harness.screenText(midlet) + ", hand");
                for (int i = 0; i < table.seats[0].handCount; i++) {
                    text.append(" " + table.handCards[i].rank
                            + (table.handCards[i].selected ? "*" : ""));
                }
                return text.toString();
            }
        };
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
    }

    static void waitTurn() throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Stage 4 is play, pending must be clear so that no earlier play is still
                // outstanding, and the visible pass button confirms that the canvas has caught up.
                return table.stage == 4 && table.currentSeat == 0 && !table.pending
                        && midlet.canvas.bidButtons[1].visible;
            }
        });
    }

    @Test
    public void a_readyDealsAndTheTurnShowsPassPlayAndHint() throws Exception {
        // KEY_NUM0 is the ready key; once both the client and the server are ready, the cards are
        // dealt.
        Harness.press(midlet, Canvas.KEY_NUM0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.stage == 4;
            }
        });
        assertFalse(midlet.canvas.bidButtons[0].visible);
        assertEquals(13, table.seats[0].handCount);
        for (int i = 0; i < 13; i++) {
            // Card ids must lie below 52.
            assertTrue(table.handCards[i].id < 52);
        }
        waitTurn();
        assertTrue(midlet.canvas.bidButtons[1].visible);
        assertTrue(midlet.canvas.bidButtons[2].visible);
        assertTrue(midlet.canvas.bidButtons[3].visible);
        assertEquals(0, midlet.canvas.timerIndex);
    }

    @Test
    public void b_selectPlayErrorsAndPass() throws Exception {
        // Play the lowest card on free leads until a turn has a single to beat.
        while (true) {
            waitTurn();
            if (!table.roundOver) {
                break;
            }
            // The play button stays disabled while no card is raised; its press still checks.
            assertFalse(midlet.canvas.bidButtons[2].enabled);
            Harness.serially(midlet, new Runnable() {
                public void run() {
                    // The disabled button cannot be tapped, so onEvent is called on the event
                    // thread with code 1001 to show the "choose a card" dialog.
                    midlet.canvas.onEvent(midlet.canvas.bidButtons[2], 1001);
                }
            });
            Harness.waitScreen(midlet, "请选择要出的牌.");
            Harness.choose(midlet, "确定");
            Harness.waitTable(midlet);
            final int count = table.seats[0].handCount;
            // The hand is kept in descending rank order in sort mode 0, so the last card is the
            // lowest.
            CardSprite lowest = table.handCards[count - 1];
            Harness.tap(midlet, lowest);
            assertTrue(lowest.selected);
            assertEquals(1, midlet.canvas.pendingCount);
            assertTrue(midlet.canvas.bidButtons[2].enabled);
            Harness.press(midlet, Canvas.KEY_NUM2);
            Harness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return table.seats[0].handCount == count - 1;
                }
            });
            assertTrue(table.lastLeader == 0 || table.roundOver);
        }
        int leader = table.lastLeader;
        // The loop left because another seat led. That seat's single card on the table is the one
        // to beat.
        assertTrue(leader != 0);
        assertEquals(1, table.seats[leader].playedCount);
        int count = table.seats[0].handCount;
        // Two cards of different ranks form no type.
        int a = count - 1;
        int b = 0;
        // Scans from the highest card for one whose rank differs from the lowest, so the pair
        // forms no valid type.
        while (table.handCards[b].rank == table.handCards[a].rank) {
            b++;
        }
        Harness.tap(midlet, table.handCards[a]);
        Harness.tap(midlet, table.handCards[b]);
        Harness.press(midlet, Canvas.KEY_NUM2);
        Harness.waitScreen(midlet, "请到星云网站阅读出牌规则");
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        // A single no higher than the leader's does not beat it.
        int low = count - 1;
        // This case runs only when the lowest card cannot beat the lead; otherwise it would be a
        // legal play and the hand would change.
        if (table.handCards[low].rank <= table.seatCards[leader][0].rank) {
            Harness.tap(midlet, table.handCards[low]);
            Harness.press(midlet, Canvas.KEY_NUM2);
            Harness.waitScreen(midlet, "您必须出比上家更大的牌");
            Harness.choose(midlet, "确定");
            Harness.waitTable(midlet);
        }
        // Neither rejected play may remove a card or leave a play pending.
        assertEquals(count, table.seats[0].handCount);
        assertFalse(table.pending);
        // Pass: the mark shows at the seat.
        Harness.press(midlet, Canvas.KEY_NUM1);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The round can end at once when this pass is the last one needed, so roundOver is
                // accepted as well.
                return table.passed[0] || table.roundOver;
            }
        });
    }

    /**
     * The hint answers a single with a higher single; past the last of those it raises the K-10-5
     * set (ranks 10, 7, 2) or four or more of one rank.
     */
    static void raisedBeats(int leaderRank) {
        // held counts raised cards per rank, and most is the largest count for any one rank.
        // Example: four raised cards of rank 5 give held[5] = 4 and most = 4, which equals raised.
        int[] held = new int[13];
        int most = 0;
        int rank = -1;
        for (int i = 0; i < table.seats[0].handCount; i++) {
            if (table.handCards[i].selected) {
                rank = table.handCards[i].rank;
                most = Math.max(most, ++held[rank]);
            }
        }
        int raised = midlet.canvas.pendingCount;
        assertTrue("raised " + raised + ", rank " + rank + " on " + leaderRank,
                raised == 1 && rank > leaderRank
                || raised == 3 && held[10] == 1 && held[7] == 1 && held[2] == 1
                || raised >= 4 && most == raised);
    }

    @Test
    public void c_hintRaisesABeatingSetAndSortSwitchesTheMode() throws Exception {
        while (true) {
            waitTurn();
            if (!table.roundOver) {
                break;
            }
            // playTurn plays the lowest card on free leads until a turn has a lead to beat.
            Harness.playTurn(midlet);
        }
        int leaderRank = table.seatCards[table.lastLeader][0].rank;
        Harness.hint(midlet);
        // When no card is raised, the hint showed its "nothing beats it" dialog. Every card must
        // then be no higher than the lead.
        if (midlet.canvas.pendingCount == 0) {
            for (int i = 0; i < table.seats[0].handCount; i++) {
                assertTrue(table.handCards[i].rank <= leaderRank);
            }
            Harness.choose(midlet, "确定");
            Harness.waitTable(midlet);
        } else {
            raisedBeats(leaderRank);
            // Pressed again: the next higher card, else on to the K-10-5 set or four or more of a
            // rank, or the first again when there is none.
            Harness.press(midlet, Canvas.KEY_NUM3);
            raisedBeats(leaderRank);
        }
        // Sort: mode 1 puts the ranks held most often first.
        Harness.press(midlet, Canvas.KEY_POUND);
        // sortMode is static, so it is switched back to 0 below, leaving later tests in the
        // descending-rank order they assume.
        assertEquals(1, CardSprite.sortMode);
        for (int i = 1; i < table.seats[0].handCount; i++) {
            assertTrue(table.handCards[i - 1].group >= table.handCards[i].group);
            // Cards are laid out left to right in hand order, so the x positions must strictly
            // increase.
            assertTrue(table.handCards[i - 1].bounds.x < table.handCards[i].bounds.x);
        }
        Harness.press(midlet, Canvas.KEY_POUND);
        assertEquals(0, CardSprite.sortMode);
        for (int i = 1; i < table.seats[0].handCount; i++) {
            assertTrue(table.handCards[i - 1].rank >= table.handCards[i].rank);
        }
        // Passes so that the rest of the hand can go on in the next test.
        Harness.press(midlet, Canvas.KEY_NUM1);
    }

    @Test
    public void d_theHandEndsWithTheScoreboardAndTheNextReady() throws Exception {
        // Plays until round turns positive, which marks the hand as settled.
        Harness.playHand(midlet);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.canvas.bidButtons[0].visible;
            }
        });
        assertEquals(1, table.stage);
        assertTrue(table.scoreDirty);
        // Seats 0 and 2 share one delta and seat 1 gets its opposite, so the two teams' scores sum
        // to zero.
        assertEquals(0, table.scoreDelta[0] + table.scoreDelta[1]);
        assertEquals(table.scoreDelta[0], table.scoreDelta[2]);
        // The team ahead on points gains, the other loses; equal points give 0.
        assertEquals(Integer.signum(table.seatTotals[0] - table.seatTotals[1]),
                Integer.signum(table.scoreDelta[0]));
        Harness.press(midlet, Canvas.KEY_NUM0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.stage == 4 && table.seats[0].handCount == 13;
            }
        });
    }
}
