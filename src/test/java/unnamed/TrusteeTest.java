/*
 * Tests a seat's trustee and its release, the countdown, the keep-alive and a dropped player. Each
 * test gets a fresh server and a MIDlet that joins as 小王 at seat 0. The tests act as the player
 * would, with keys, taps and dialog choices, and wait on GameTable and GameCanvas fields and on
 * the server console. Where timing or a branch must be forced, they call table methods on the
 * MIDlet's thread through Harness.serially. For the countdown, the MIDlet's own timer is cancelled
 * so that tickAt alone decides the time onTick sees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Trustee (托管) and its release, the countdown and its timeout, the keep-alive, and a player who
 * drops off.
 */
public class TrusteeTest {

    GameMIDlet midlet;

    GameTable table;

    @Before
    public void start() throws Exception {
        Harness.startServer();
        this.midlet = Harness.startClient();
        this.table = Harness.join(this.midlet, "小王");
        // Reads the canvas's private countdown and timerStopped through Harness.get, next to the
        // stage, the popup level and the console.
        Harness.dump = new Callable<String>() {
            public String call() throws Exception {
                return " stage " + table.stage + " popup " + midlet.canvas.popupLevel
                        + " countdown " + Harness.get(midlet.canvas, "countdown") + " stopped "
                        + Harness.get(midlet.canvas, "timerStopped") + " visible "
                        + midlet.canvas.timerVisible + " console " + Harness.console;
            }
        };
    }

    @After
    public void stop() {
        Harness.stopServer();
    }

    void until(Callable<Boolean> condition) throws Exception {
        Harness.waitFor(condition);
    }

    /**
     * KEY_NUM0 readies the player, and stage 4 means the cards have been dealt.
     */
    void readyAndDeal() throws Exception {
        Harness.press(this.midlet, Canvas.KEY_NUM0);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.stage == 4;
            }
        });
    }

    /** Ticks the table at a chosen time, with the MIDlet's own timer stopped. */
    void tickAt(final long now) throws Exception {
        Harness.serially(this.midlet, new Runnable() {
            public void run() {
                table.onTick(now);
            }
        });
    }

    @Test
    public void trusteeOnThenOff() throws Exception {
        readyAndDeal();
        final GameCanvas canvas = this.midlet.canvas;
        // commandButtons[9] is 托管. It must be shown and usable once the hand is dealt.
        assertTrue(canvas.commandButtons[9].visible);
        assertTrue(canvas.commandButtons[9].enabled);
        Harness.tap(this.midlet, canvas.commandButtons[9]);
        Harness.waitScreen(this.midlet, "您将进入服务器托管状态,继续吗?");
        Harness.choose(this.midlet, "确定");
        // Both change only when the server confirms: the canvas waits, and seat 0 shows trustee
        // status 32.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.waitingFlag && table.seats[0].status == 32;
            }
        });
        // On trustee, 托管 hides and commandButtons[10], 解除托管, takes its place.
        assertFalse(canvas.commandButtons[9].visible);
        assertTrue(canvas.commandButtons[10].visible);
        // The stand-in plays the seat's turns.
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The second condition covers a hand that ended before seat 0's count was seen to
                // drop.
                return table.seats[0].handCount < 13 || table.stage == 1;
            }
        });
        Harness.tap(this.midlet, canvas.commandButtons[10]);
        Harness.waitScreen(this.midlet, "您将解除服务器托管状态,继续吗?");
        Harness.choose(this.midlet, "确定");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !canvas.waitingFlag && canvas.commandButtons[9].visible;
            }
        });
        // Status 1 is the seated player's status again after the release.
        assertEquals(1, table.seats[0].status);
    }

    /** 解除托管 → 确定, then the player's next turn shows its buttons and key 1 or 2 plays it. */
    void releaseAndPlayFromTheKeys() throws Exception {
        Harness.tap(this.midlet, this.midlet.canvas.commandButtons[10]);
        Harness.waitScreen(this.midlet, "您将解除服务器托管状态,继续吗?");
        Harness.choose(this.midlet, "确定");
        Harness.waitLogged("seat 0 trustee off");
        // bidButtons[1] showing on seat 0's turn means the player's own controls are back, so
        // playTurn can play the turn with a key.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.currentSeat == 0 && midlet.canvas.bidButtons[1].visible;
            }
        });
        Harness.playTurn(this.midlet);
    }

    @Test
    public void trusteeOutlastsTheHandAndAReleaseOnTheTurnLeavesItToTheKeys() throws Exception {
        readyAndDeal();
        Harness.tap(this.midlet, this.midlet.canvas.commandButtons[9]);
        Harness.choose(this.midlet, "确定");
        // The hand ends on trustee; the stand-in readies the seat and plays on in the next one.
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Two deals logged, and the table in stage 4 again, mean trustee carried seat 0
                // through the end of one hand into the next.
                return Harness.logged("dealt") == 2 && table.stage == 4;
            }
        });
        Harness.command("status");
        // The server still reports status 32 for 小王 in the new hand, so trustee was not cleared
        // when the hand ended.
        Harness.waitLogged("0 小王 client status 32");
        assertTrue(this.midlet.canvas.waitingFlag);
        releaseAndPlayFromTheKeys();
        // On a slow table the release reaches the stand-in on a turn that began on trustee.
        Harness.stopServer();
        // The restart makes a new MIDlet and table, so both fields are replaced before the second
        // half of the test.
        Harness.startServer(500);
        this.midlet = Harness.startClient();
        this.table = Harness.join(this.midlet, "小王");
        readyAndDeal();
        Harness.tap(this.midlet, this.midlet.canvas.commandButtons[9]);
        Harness.choose(this.midlet, "确定");
        // Waiting for seat 3 and then seat 0 ensures that seat 0's turn began while trustee was
        // on, before the release is sent.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.currentSeat == 3;
            }
        });
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.currentSeat == 0;
            }
        });
        releaseAndPlayFromTheKeys();
    }

    @Test
    public void confirmTrusteeBranches() throws Exception {
        Harness.serially(this.midlet, new Runnable() {
            public void run() {
                // With trusteeCount at its start value, the release prompt shows; 取消 leaves the
                // table as it was.
                table.confirmTrustee(false);
            }
        });
        Harness.waitScreen(this.midlet, "您将解除服务器托管状态");
        Harness.choose(this.midlet, "取消");
        Harness.waitTable(this.midlet);
        // More than four times on in a hand: no release.
        java.lang.reflect.Field count = GameTable.class.getDeclaredField("trusteeCount");
        count.setAccessible(true);
        count.setInt(this.table, 5);
        Harness.serially(this.midlet, new Runnable() {
            public void run() {
                table.confirmTrustee(false);
            }
        });
        Harness.waitScreen(this.midlet, "不能再解除托管");
    }

    @Test
    public void countdownTimesOutOnceAndTheKeepAliveGoesOut() throws Exception {
        ((Timer) Harness.get(this.midlet, "timer")).cancel();
        long t0 = System.currentTimeMillis();
        // The first tick sets the base time. The countdown then drops one per whole second since
        // t0: 1300 ms gives 59 and 2000 ms gives 58.
        tickAt(t0);
        tickAt(t0 + 1300);
        assertEquals(59, Harness.get(this.midlet.canvas, "countdown"));
        tickAt(t0 + 2000);
        assertEquals(58, Harness.get(this.midlet.canvas, "countdown"));
        assertEquals(0, Harness.logged("keep-alive"));
        // A stall is caught up at once; the keep-alive is due after 59 s.
        tickAt(t0 + 59500);
        assertEquals(1, Harness.get(this.midlet.canvas, "countdown"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.logged("keep-alive from 小王") == 1;
            }
        });
        // The countdown has not yet reached 0, so the player has not been readied.
        assertEquals(0, Harness.logged("seat 0 ready"));
        // At 0 in stage 1 the player is readied again, once.
        tickAt(t0 + 60600);
        tickAt(t0 + 65000);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.stage == 4;
            }
        });
        assertEquals(1, Harness.logged("seat 0 ready"));
        // At 0 in stage 4, on the player's turn, the seat goes on trustee (mode 2).
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.currentSeat == 0 && midlet.canvas.bidButtons[1].visible;
            }
        });
        // A new base for the player's turn. 61000 ms later the countdown is past 0, which puts the
        // seat on trustee, and waitingFlag follows.
        long t1 = System.currentTimeMillis();
        tickAt(t1);
        tickAt(t1 + 61000);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.logged("trustee on (mode 2)") == 1
                        && midlet.canvas.waitingFlag;
            }
        });
    }

    @Test
    public void aPlayerWhoDropsOffShowsAsTrusteeUntilBack() throws Exception {
        readyAndDeal();
        // A raw client joins second and, as the log shows, watches seat 0, so it receives what the
        // server tells the others.
        Harness.RawClient watcher = new Harness.RawClient("旁观者");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.logged("旁观者 watches seat 0") == 1;
            }
        });
        // The stand-in tells the others when the player drops off mid-hand, and when back.
        Harness.serially(this.midlet, new Runnable() {
            public void run() {
                // Dropping the connection on the MIDlet's thread looks to the server like the
                // player leaving mid-hand.
                midlet.context.connection.disconnect();
            }
        });
        final Harness.RawClient w = watcher;
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The watcher must get a packet with id 553 that names 小王 at offset 8.
                for (Object p : w.received.toArray()) {
                    if (((Packet) p).readInt(0) == 553
                            && "小王".equals(((Packet) p).readName(8))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // A raw client logging in again as 小王 counts as the player coming back, and the watcher
        // must then get a packet with id 554.
        Harness.RawClient back = new Harness.RawClient("小王");
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (Object p : w.received.toArray()) {
                    if (((Packet) p).readInt(0) == 554) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Only the raw sockets are closed here; the server stops in stop after each test.
        back.socket.close();
        watcher.socket.close();
    }
}
