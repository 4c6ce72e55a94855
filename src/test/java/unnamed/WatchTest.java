/*
 * Has a MIDlet join as a watcher of a hand in progress and checks what it shows. A proxy between
 * the MIDlet and the server holds back one packet until the history latch opens, so the loading
 * box can be seen first. A raw client, 小李, holds seat 0 and plays singles through act. plays, hand
 * and waitTurn rebuild the hand from the packets 小李 receives, and waitFollows compares that with
 * the MIDlet's GameTable. The tests run by name order and share state: watch, ignored input, an
 * allowed view of the hand, and leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Watching a table: the stand-in's seat 0 is held by a bare socket client (小李) in a hand, and the
 * MIDlet (小王) comes in second and watches it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WatchTest {

    static GameMIDlet midlet;

    static GameTable table;

    static Harness.RawClient seated;

    /** Opened to let the stand-in's HISTORY END through to the MIDlet. */
    static final CountDownLatch history = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        int port = Harness.port;
        // Harness.port is swapped only while the MIDlet starts, so the MIDlet connects through the
        // proxy. Restoring it lets the RawClient created next connect to the server directly.
        Harness.port = proxy(port);
        midlet = Harness.startClient();
        Harness.port = port;
        seated = new Harness.RawClient("小李");
        Packet ready = new Packet(64);
        // A 64-byte packet whose offset 4 holds 56, the body length after the 8-byte header.
        ready.writeInt(0, -2147373055);
        ready.writeInt(4, 56);
        seated.send(ready);
        // 小李 plays until seat 3 has just played a card: a trick lies open at 小李's turn.
        while (true) {
            waitTurn();
            Packet last = plays().isEmpty() ? null : plays().get(plays().size() - 1);
            if (last != null && last.readInt(16) > 0) {
                break;
            }
            act();
        }
        Harness.dump = new Callable<String>() {
            public String call() {
                return " stage " + table.stage + " turn " + table.currentSeat + " screen "
                        + Harness.screenText(midlet) + " console " + Harness.console;
            }
        };
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
    }

    /**
     * A port that passes bytes between the MIDlet and the stand-in, holding the stand-in's
     * HISTORY END (and what follows it) until history opens.
     */
    static int proxy(final int port) throws Exception {
        // Port 0 lets the system pick a free port. Only one accept is made, so only the MIDlet
        // goes through the proxy.
        final ServerSocket listener = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    final Socket client = listener.accept();
                    final Socket server = new Socket("127.0.0.1", port);
                    // The upstream direction is copied byte by byte with no parsing, and the
                    // server socket is closed when the MIDlet's side ends or fails.
                    new Thread() {
                        public void run() {
                            try {
                                InputStream in = client.getInputStream();
                                OutputStream out = server.getOutputStream();
                                for (int b; (b = in.read()) >= 0;) {
                                    out.write(b);
                                }
                            } catch (Exception e) {
                            }
                            try {
                                server.close();
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                    // The downstream direction is read frame by frame: an int id, an int length,
                    // then that many body bytes, each written back out unchanged. Blocking on
                    // await for the one held id also holds every frame after it, which keeps their
                    // order. Any exception, such as a socket closed at the end, ends the thread
                    // silently.
                    DataInputStream in = new DataInputStream(server.getInputStream());
                    DataOutputStream out = new DataOutputStream(client.getOutputStream());
                    while (true) {
                        int id = in.readInt();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        if (id == -2147373045) {
                            history.await();
                        }
                        out.writeInt(id);
                        out.writeInt(body.length);
                        out.write(body);
                        out.flush();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        return listener.getLocalPort();
    }

    /** The PLAY/PASS packets 小李 got since the deal. */
    static List<Packet> plays() {
        // Packet 110593 begins a hand, so each one clears the list and only the current hand's
        // 110595 packets remain.
        List<Packet> plays = new ArrayList<Packet>();
        for (Packet p : seated.received.toArray(new Packet[0])) {
            if (p.readInt(0) == 110593) {
                plays.clear();
            } else if (p.readInt(0) == 110595) {
                plays.add(p);
            }
        }
        return plays;
    }

    /** 小李's cards: the deal less what seat 0 played. */
    static List<Integer> hand() {
        // The 110593 packet carries 13 card bytes from offset 52. Each 110595 packet from seat 0
        // (offset 8) removes as many cards as offset 16 counts, read from offset 52 in steps of 4.
        List<Integer> hand = new ArrayList<Integer>();
        for (Packet p : seated.received.toArray(new Packet[0])) {
            if (p.readInt(0) == 110593) {
                hand.clear();
                for (int i = 0; i < 13; i++) {
                    hand.add((int) p.readByte(52 + i));
                }
            } else if (p.readInt(0) == 110595 && p.readInt(8) == 0) {
                for (int i = 0; i < p.readInt(16); i++) {
                    // Integer.valueOf makes remove drop the card by value rather than by index.
                    hand.remove(Integer.valueOf(p.readInt(52 + 4 * i)));
                }
            }
        }
        Collections.sort(hand);
        return hand;
    }

    /** Waits until the stand-in waits for seat 0. */
    static void waitTurn() throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The newest deal or play packet decides the turn: a deal with 0 at offset 44, or
                // a play with 0 at offset 12, means seat 0 moves next.
                for (int i = seated.received.size() - 1; i >= 0; i--) {
                    Packet p = seated.received.get(i);
                    if (p.readInt(0) == 110593) {
                        return p.readInt(44) == 0;
                    } else if (p.readInt(0) == 110595) {
                        return p.readInt(12) == 0;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 小李's turn: the lowest single that beats the trick's single (any on a free lead), else a
     * pass. Returns the card played, or -1; waits for the turn to come back.
     */
    static int act() throws Exception {
        int top = -1;
        int leader = -1;
        // A card play sets the leader to its seat and top to its rank, c % 13. When a pass hands
        // the turn (offset 12) back to the leader, everyone else has passed, so the trick is
        // cleared and the next play is a free lead.
        for (Packet p : plays()) {
            if (p.readInt(16) > 0) {
                leader = p.readInt(8);
                top = p.readInt(52) % 13;
            } else if (p.readInt(12) == leader) {
                leader = -1;
                top = -1;
            }
        }
        int card = -1;
        // Takes the lowest rank above top. With top 5 and ranks 3, 7 and 9 in hand, 7 is played;
        // with top -1, any card qualifies and the lowest is played.
        for (int c : hand()) {
            if (c % 13 > top && (card < 0 || c % 13 < card % 13)) {
                card = c;
            }
        }
        final int count = plays().size();
        // A pass is 52 bytes and a play 56, with the card at offset 52. Offset 4 holds the size
        // less the 8-byte header, and offsets 24 to 36 are set to -1.
        Packet p = new Packet(card < 0 ? 52 : 56);
        p.writeInt(0, 110595);
        p.writeInt(4, p.data.length - 8);
        p.writeInt(12, -1);
        p.writeInt(16, card < 0 ? 0 : 1);
        for (int k = 24; k < 40; k += 4) {
            p.writeInt(k, -1);
        }
        p.writeInt(44, card < 0 ? 0 : 1);
        if (card >= 0) {
            p.writeInt(52, card);
        }
        seated.send(p);
        // The play counts as done once the server sends it back, and act only returns once it is
        // seat 0's turn again.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return plays().size() > count;
            }
        });
        waitTurn();
        return card;
    }

    /**
     * Waits until the watcher shows the table as 小李's packets give it at 小李's turn: the hand
     * counts, the turn, and what seat 3 has just done (its card, or the pass mark).
     */
    static void waitFollows() throws Exception {
        // Each seat starts with 13 cards and loses as many as its plays in this hand count.
        final int[] left = { 13, 13, 13, 13 };
        List<Packet> plays = plays();
        for (Packet p : plays) {
            left[p.readInt(8)] -= p.readInt(16);
        }
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int s = 0; s < 4; s++) {
                    if (table.seats[s].handCount != left[s]) {
                        return false;
                    }
                }
                // The turn must be seat 0's and the history wait must be over, so the checks below
                // see a settled table.
                return table.currentSeat == 0 && !table.watchMsg;
            }
        });
        Packet last = plays.get(plays.size() - 1);
        assertEquals(3, last.readInt(8));
        if (last.readInt(16) > 0) {
            assertEquals(1, table.seats[3].playedCount);
            assertEquals(last.readInt(52), table.seatCards[3][0].id);
        } else {
            assertTrue(table.passed[3]);
        }
    }

    /** Pixels of the box behind 正在接收历史数据... on the painted table screen. */
    static int loadingPixels() throws Exception {
        // Paints the canvas into a 208 by 254 offscreen image on the MIDlet's thread, then counts
        // the pixels whose RGB, alpha ignored, equals the box's colour.
        final Image image = Image.createImage(208, 254);
        Harness.serially(midlet, new Runnable() {
            public void run() {
                midlet.canvas.paint(image.getGraphics());
            }
        });
        int[] rgb = new int[208 * 254];
        image.getRGB(rgb, 0, 208, 0, 0, 208, 254);
        int n = 0;
        for (int c : rgb) {
            n += (c & 0xFFFFFF) == 0xE0E0F0 ? 1 : 0;
        }
        return n;
    }

    /** The watcher's hand as drawn: the ids of the hand cards the pile paints (CardPile.paint). */
    static List<Integer> shownHand() {
        List<Integer> ids = new ArrayList<Integer>();
        // Only the first handCount slots are in use, and a slot is counted only if it is both
        // visible and enabled.
        for (int i = 0; i < table.seats[0].handCount; i++) {
            if (table.handCards[i].visible && table.handCards[i].enabled) {
                ids.add(table.handCards[i].id);
            }
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void a_theSecondClientWatchesAndGetsTheTableAfterTheHistory() throws Exception {
        Harness.enter(midlet, "小王");
        Harness.waitTable(midlet);
        // The table is only known after the join, so it is taken from the context here rather than
        // in start.
        table = midlet.context.state;
        assertTrue(table.trueWatch);
        assertEquals(0, table.mySeat);
        assertTrue(table.watchMsg);
        // The box is painted while the latch holds the history back, and is gone once waitFollows
        // has seen the table catch up.
        assertTrue(loadingPixels() > 0);
        history.countDown();
        waitFollows();
        assertEquals(1, table.seats[3].playedCount);
        assertEquals(0, loadingPixels());
        assertEquals(4, table.stage);
        assertEquals("小李", table.seats[0].name);
        assertEquals("电脑甲", table.seats[1].name);
        assertEquals("电脑丙", table.seats[3].name);
        // The watched hand lies face down.
        assertEquals(Collections.nCopies(table.seats[0].handCount, 52), shownHand());
        // No countdown shows to a watcher: selectTimer and setTrustee leave watchers out.
        assertFalse(midlet.canvas.timerVisible);
    }

    @Test
    public void b_theWatcherFollowsThePlayWithoutButtonsHandInputOrTrustee() throws Exception {
        // act returns -1 on a pass, so 小李 keeps acting until a card has actually been played.
        while (act() < 0) {
        }
        waitFollows();
        assertEquals(hand().size(), table.seats[0].handCount);
        GameCanvas canvas = midlet.canvas;
        // Keys 0 to 3 must not show the turn buttons or leave a pending play for a watcher.
        for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM3; key++) {
            Harness.press(midlet, key);
        }
        for (int i = 0; i < 4; i++) {
            assertFalse(canvas.bidButtons[i].visible);
        }
        assertFalse(table.pending);
        // A tapped hand card stays unselected, and the disabled 托管 button opens no dialog, so the
        // canvas stays the current screen.
        Harness.tap(midlet, table.handCards[0]);
        assertFalse(table.handCards[0].selected);
        assertEquals(0, canvas.pendingCount);
        assertFalse(canvas.commandButtons[9].enabled);
        Harness.tap(midlet, canvas.commandButtons[9]);
        assertSame(canvas, midlet.display.getCurrent());
        assertEquals(hand().size(), table.seats[0].handCount);
    }

    @Test
    public void c_whenThePlayerAllowsWatchingTheWatcherSeesTheHand() throws Exception {
        // Id 110602 with 1 at offset 12, sent by the seated player. The watcher shows the change
        // as tabPic 1 on seat 0.
        Packet host = new Packet(20);
        host.writeInt(0, 110602);
        host.writeInt(4, 12);
        host.writeInt(12, 1);
        seated.send(host);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.seats[0].tabPic == 1;
            }
        });
        // The watcher shows the real hand from here on, and still does after 小李's next card.
        Harness.settle(midlet);
        assertEquals(hand(), shownHand());
        while (act() < 0) {
        }
        waitFollows();
        assertEquals(hand(), shownHand());
    }

    @Test
    public void d_theWatchersExitAsksAndBringsTheLobbyBack() throws Exception {
        GameCanvas canvas = midlet.canvas;
        // Key -6 shows the command buttons, five presses of -4 move the selection to
        // commandButtons[5], and -5 fires it.
        Harness.press(midlet, -6);
        assertTrue(canvas.commandButtons[5].visible);
        for (int i = 0; i < 5; i++) {
            Harness.press(midlet, -4);
        }
        assertTrue(canvas.commandButtons[5].isSelected());
        Harness.press(midlet, -5);
        Harness.waitScreen(midlet, "您是否要退出旁观返回大厅？");
        Harness.choose(midlet, "确定");
        Harness.waitScreen(midlet, "游戏大厅");
        // Leaving the watch clears the context's table state, and the server logs that the watcher
        // left.
        assertEquals(null, midlet.context.state);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.console.contains("watcher 小王 left");
            }
        });
    }
}
