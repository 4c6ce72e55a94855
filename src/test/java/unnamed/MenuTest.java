/*
 * Walks the menu of the table screen with one client and one server kept for the whole class, so
 * the tests run in name order and each starts where the one before it ended. Static helpers open
 * the menu, read the settings form, set its checks on the event thread, wait for console lines or
 * packets, and build raw packets for the extra client kept in watcher. The settings changed here
 * are global statics in Preferences and ImageUtil.options, which is why the class teardown sets
 * them back. Focus is checked through the table's private active field, read with Harness.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu from the table screen: its entries, the information dialogs, the settings form and the
 * small buttons, by tap and by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameMIDlet midlet;

    static GameCanvas canvas;

    static GameTable table;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        midlet = Harness.startClient();
        canvas = midlet.canvas;
        table = Harness.join(midlet, "小明");
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
        // The tests turn sound off and chat off, and auto-ready and watchers on; these statics
        // outlive the class, so they are reset for the tests that run after it.
        Preferences.sound = true;
        ImageUtil.options.chatEnabled = true;
        ImageUtil.options.autoBid = false;
        ImageUtil.options.spectatorOk = false;
    }

    /**
     * Entries 0 to 5 are the menu and 6 to 9 the small buttons, which show only while the menu is
     * closed; button 10 (解除托管) stays hidden until trustee play.
     */
    static void assertMenu(boolean open) {
        for (int i = 0; i < 6; i++) {
            assertEquals("entry " + i, open, canvas.commandButtons[i].visible);
        }
        for (int i = 6; i < 10; i++) {
            assertEquals("button " + i, !open, canvas.commandButtons[i].visible);
        }
        assertFalse("解除托管", canvas.commandButtons[10].visible);
    }

    static Object active() throws Exception {
        return Harness.get(canvas.table, "active");
    }

    static void tapAt(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Harness.settle(midlet);
    }

    /** Opens the menu and taps its entry i. */
    static void menu(int i) throws Exception {
        // Entry 0 shows only while the menu is open, so the left soft key is pressed only when the
        // menu is closed; a second press would close it again.
        if (!canvas.commandButtons[0].visible) {
            Harness.press(midlet, -6);
        }
        Harness.tap(midlet, canvas.commandButtons[i]);
    }

    /** The settings form's entries with their checks, as "+name" or "-name". */
    static String settings() {
        // Takes the first item of the current Form, so this fails with a ClassCastException if the
        // settings form is not on screen; checks true and false on entries A and B give +A -B.
        ChoiceGroup choices = (ChoiceGroup) ((Form) midlet.display.getCurrent()).get(0);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < choices.size(); i++) {
            text.append(choices.isSelected(i) ? " +" : " -").append(choices.getString(i));
        }
        return text.toString().trim();
    }

    static void check(boolean... flags) throws Exception {
        // The varargs array goes into a final local because the anonymous Runnable can use only
        // final locals; the caller must pass as many flags as the form has entries, three on a
        // watcher's form and four otherwise.
        final ChoiceGroup choices = (ChoiceGroup) ((Form) midlet.display.getCurrent()).get(0);
        final boolean[] copy = flags;
        Harness.serially(midlet, new Runnable() {
            public void run() {
                choices.setSelectedFlags(copy);
            }
        });
    }

    static void waitConsole(final String line) throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.console.contains(line);
            }
        });
    }

    /**
     * The extra client that joins as 小王 in e_ to watch seat 0; g_ uses it again to send chat, and
     * h_ closes it.
     */
    static Harness.RawClient watcher;

    static void closeMenu() throws Exception {
        if (canvas.commandButtons[0].visible) {
            Harness.tap(midlet, canvas.commandButtons[0]);
        }
    }

    /** Leaves the table by 退出 and the confirmation with this title. */
    static void leave(String title) throws Exception {
        menu(5);
        Harness.waitScreen(midlet, title);
        Harness.choose(midlet, "确定");
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.screenText(midlet).startsWith("游戏大厅");
            }
        });
    }

    static int count(String line) {
        int n = 0;
        // Counts only lines that are exactly equal, so a test can compare the count taken before a
        // step with the count after it.
        for (Object l : Harness.console.toArray()) {
            n += line.equals(l) ? 1 : 0;
        }
        return n;
    }

    /** Presses and releases these keys in one turn of the event thread. */
    static void keys(final int... codes) throws Exception {
        // Every press and release runs inside one Runnable on the event thread, so no turn
        // arriving in between can move the focus away from the keys' target.
        Harness.serially(midlet, new Runnable() {
            public void run() {
                for (int code : codes) {
                    canvas.keyPressed(code);
                    canvas.keyReleased(code);
                }
            }
        });
    }

    static Object status() throws Exception {
        // The status text counts only while messageTimer is positive, so this returns null once
        // the message has timed out.
        return (Integer) Harness.get(canvas, "messageTimer") > 0
                ? Harness.get(canvas, "statusText") : null;
    }

    static Packet chat(String name, String text) throws Exception {
        // The layout is the id at 0, at 4 the length of the rest (20 name bytes plus the text),
        // the name padded to 20 bytes at 8, and the text from 28; 大家好 is 9 UTF-8 bytes, which
        // makes a 37-byte packet with 29 at offset 4.
        byte[] bytes = text.getBytes("UTF-8");
        Packet p = new Packet(28 + bytes.length);
        p.writeInt(0, GameMIDlet.CHAT);
        p.writeInt(4, 20 + bytes.length);
        p.writeBytes(8, ImageUtil.nameBytes(name), 20);
        p.writeBytes(28, bytes, bytes.length);
        return p;
    }

    /** Waits for the first packet with this id that the bare client got. */
    static Packet received(final Harness.RawClient client, final int id) throws Exception {
        // A one-slot array carries the packet out of the anonymous Callable; the search stops at
        // the first match in the order the packets arrived.
        final Packet[] found = { null };
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Object p : client.received.toArray()) {
                    if (((Packet) p).readInt(0) == id) {
                        found[0] = (Packet) p;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void a_theMenuButtonShowsTheSixEntriesAndBackClosesIt() throws Exception {
        assertMenu(false);
        Harness.press(midlet, -6);
        assertMenu(true);
        assertSame(canvas.commandButtons[0], canvas.commandBar.getSelected());
        // -4 moves to entry 1, -3 goes back to entry 0 and -5 activates it; entry 0 closes the
        // menu, as the tap on it below does, and the selection falls on button 6.
        Harness.press(midlet, -4);
        assertSame(canvas.commandButtons[1], canvas.commandBar.getSelected());
        Harness.press(midlet, -3);
        Harness.press(midlet, -5);
        assertMenu(false);
        assertSame(canvas.commandButtons[6], canvas.commandBar.getSelected());
        Harness.tap(midlet, canvas.commandButtons[6]);
        assertMenu(true);
        Harness.tap(midlet, canvas.commandButtons[0]);
        assertMenu(false);
        // Up from the bar goes to the ready button, up from there back to the bar; down likewise.
        assertSame(canvas.commandBar, active());
        Harness.press(midlet, -1);
        assertSame(canvas.popupBar, active());
        assertSame(canvas.bidButtons[0], canvas.popupBar.getSelected());
        Harness.press(midlet, -1);
        assertSame(canvas.commandBar, active());
        Harness.press(midlet, -2);
        assertSame(canvas.popupBar, active());
        Harness.press(midlet, -2);
        assertSame(canvas.commandBar, active());
        assertSame(canvas.commandButtons[6], canvas.commandBar.getSelected());
    }

    @Test
    public void b_userShowsTheFourPlayers() throws Exception {
        menu(3);
        Harness.waitScreen(midlet, "用户信息");
        String text = Harness.screenText(midlet);
        // The seats are described as seen from seat 0: right, left and top for the other three,
        // and the player at the bottom, who alone shows a number.
        assertTrue(text, text.indexOf("右：\n昵称：电脑丙\n财富值:7000") >= 0);
        assertTrue(text, text.indexOf("左：\n昵称：电脑甲\n财富值:8000") >= 0);
        assertTrue(text, text.indexOf("上：\n昵称：电脑乙\n财富值:6000") >= 0);
        assertTrue(text, text.indexOf("下：\n昵称：小明\n编号：0\n财富值:1000") >= 0);
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
        // After 返回 the menu is still open, so one press of the left soft key closes it.
        Harness.press(midlet, -6);
        assertMenu(false);
    }

    @Test
    public void c_helpShowsTheRulesAndTheMenu() throws Exception {
        menu(4);
        Harness.waitScreen(midlet, "打法规则");
        String text = Harness.screenText(midlet);
        assertTrue(text.startsWith("帮助:"));
        assertTrue(text.indexOf("聊天室：可以同参与游戏的玩家聊天。") >= 0);
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
        Harness.tap(midlet, canvas.commandButtons[0]);
        assertMenu(false);
    }

    @Test
    public void d_aSeatsPictureShowsItsPlayer() throws Exception {
        // Seat picture 3 is tapped 8 pixels inside its corner; the dialog calls that player 上家 and
        // names 电脑丙, the same player that 用户信息 puts on the right.
        Rect seat = ((Rect[]) Harness.get(canvas, "playerSeats"))[3];
        tapAt(seat.x + 8, seat.y + 8);
        Harness.waitScreen(midlet, "上家：\n昵称：电脑丙");
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
        Harness.press(midlet, -6);
        assertMenu(true);
        Harness.press(midlet, -6);
        assertMenu(false);
    }

    @Test
    public void e_settingsAreSavedByOkAndKeptByCancel() throws Exception {
        // A watcher joins first so that the host mode set below has someone to be passed to.
        watcher = new Harness.RawClient("小王");
        waitConsole("小王 watches seat 0 (1 watching)");
        menu(2);
        assertEquals("游戏设置", midlet.display.getCurrent().getTitle());
        assertEquals("+开启声音提示 -屏蔽聊天消息 -匹配后自动举手 -允许旁观", settings());
        // The flags follow the form's order: sound, block chat, auto-ready and allow watchers; a
        // checked block-chat box shows as chatEnabled false.
        check(false, true, true, true);
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        assertFalse(Preferences.sound);
        assertFalse(ImageUtil.options.chatEnabled);
        assertTrue(ImageUtil.options.autoBid);
        assertTrue(ImageUtil.options.spectatorOk);
        // Allowing watchers sets seat 0's tabPic to 1, and the watcher receives a packet whose
        // short at 8 is the seat and whose int at 12 is that value.
        assertEquals(1, table.seats[0].tabPic);
        // The stand-in passes the host mode on to the watcher.
        waitConsole("seat 0 tabPic 1");
        Packet host = received(watcher, 110602);
        assertEquals(0, host.readShort(8));
        assertEquals(1, host.readInt(12));
        menu(2);
        assertEquals("-开启声音提示 +屏蔽聊天消息 +匹配后自动举手 +允许旁观", settings());
        check(true, false, false, false);
        // 取消 leaves every option as it was, even after all four boxes have changed.
        Harness.choose(midlet, "取消");
        Harness.waitTable(midlet);
        assertFalse(Preferences.sound);
        assertFalse(ImageUtil.options.chatEnabled);
        assertTrue(ImageUtil.options.autoBid);
        assertTrue(ImageUtil.options.spectatorOk);
        // Key * switches the sound.
        Harness.press(midlet, Canvas.KEY_STAR);
        assertTrue(Preferences.sound);
        menu(2);
        assertEquals("+开启声音提示 +屏蔽聊天消息 +匹配后自动举手 +允许旁观", settings());
        Harness.choose(midlet, "取消");
        Harness.waitTable(midlet);
    }

    @Test
    public void f_scoresShowTheScoreboardForASecond() throws Exception {
        closeMenu();
        // The tap is sent as a raw pointer event without Harness.settle, so the first wait can
        // still see scoreDirty while it is set; the scoreboard must stay for at least 1000 ms
        // before the flag clears.
        long start = System.currentTimeMillis();
        Rect button = canvas.commandButtons[8].bounds;
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(button.x + 1,
                button.y + 1);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.scoreDirty;
            }
        });
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !table.scoreDirty;
            }
        });
        assertTrue(System.currentTimeMillis() - start >= 1000);
        Harness.settle(midlet);
        assertSame(canvas, midlet.display.getCurrent());
        assertMenu(false);
        Harness.press(midlet, -6);
        assertMenu(true);
    }

    @Test
    public void g_saveSettingsClearsTheChatOnlyWhenChatIsSwitchedOff() throws Exception {
        menu(2);
        // Chat is turned back on first, so the watcher's line is stored in context.chat.
        check(true, false, true, true);
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        assertTrue(ImageUtil.options.chatEnabled);
        watcher.send(chat("小王", "大家好"));
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.context.chat.size() == 1;
            }
        });
        // 确定 with chat unchanged keeps the lines; switched off, they go.
        menu(2);
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        // Stored lines take the form name：text.
        assertEquals("小王：大家好", midlet.context.chat.elementAt(0));
        menu(2);
        check(true, true, true, true);
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        assertFalse(ImageUtil.options.chatEnabled);
        assertEquals(0, midlet.context.chat.size());
    }

    @Test
    public void h_aWatchersSettingsHaveNoWatcherBox() throws Exception {
        // Leaving now confirms with the plain 提示 dialog; the raw 小李 then takes seat 0, so the next
        // join makes 小明 a watcher.
        leave("提示");
        Harness.RawClient holder = new Harness.RawClient("小李");
        waitConsole("小李 takes seat 0");
        Harness.join(midlet, "小明");
        table = midlet.context.state;
        assertTrue(table.trueWatch);
        int tabPic = table.seats[0].tabPic;
        menu(2);
        // A watcher's form has no 允许旁观 entry, so it takes three flags; spectatorOk keeps its
        // earlier true value and seat 0's tabPic stays as it was.
        assertEquals("+开启声音提示 +屏蔽聊天消息 +匹配后自动举手", settings());
        check(false, true, true);
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        assertFalse(Preferences.sound);
        assertTrue(ImageUtil.options.spectatorOk);
        assertEquals(tabPic, table.seats[0].tabPic);
        leave("提示");
        // Both raw clients are closed, and the waits confirm that the server has dropped them, so
        // the next join gets seat 0 back.
        holder.socket.close();
        watcher.socket.close();
        waitConsole("小李 left seat 0");
        waitConsole("watcher 小王 left");
    }

    @Test
    public void i_autoReadyReadiesOnJoining() throws Exception {
        // Auto-ready is still on from the settings tests, so joining must ready exactly once; the
        // count taken first separates the new line from older ones.
        int readies = count("seat 0 ready");
        table = Harness.join(midlet, "小明");
        assertFalse(table.trueWatch);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.stage == 4;
            }
        });
        assertEquals(readies + 1, count("seat 0 ready"));
    }

    @Test
    public void j_theSelectedSmallButtonsNameShowsForTwoSeconds() throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the player's own turn, with the bid buttons shown and nothing pending,
                // when the hand holds the focus.
                return table.stage == 4 && table.currentSeat == 0 && !table.pending
                        && canvas.bidButtons[1].visible;
            }
        });
        // On the turn the hand has the focus; down goes to the bar.
        assertSame(canvas.handPile, active());
        Harness.press(midlet, -2);
        assertSame(canvas.commandBar, active());
        assertSame(canvas.commandButtons[6], canvas.commandBar.getSelected());
        assertEquals(null, status());
        long start = System.currentTimeMillis();
        // Moving onto button 7 shows its name 排序 as the status, which must clear no sooner than
        // 1000 ms after the press.
        Harness.press(midlet, -4);
        assertEquals("排序", status());
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return status() == null;
            }
        });
        assertTrue(System.currentTimeMillis() - start >= 1000);
        Harness.press(midlet, -4);
        assertEquals("查分", status());
        Harness.press(midlet, -4);
        assertEquals("托管", status());
        // -5 activates 托管, which asks for confirmation; waitingFlag on the canvas marks the
        // trustee state.
        Harness.press(midlet, -5);
        Harness.waitScreen(midlet, "您将进入服务器托管状态,继续吗?");
        Harness.choose(midlet, "确定");
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.waitingFlag;
            }
        });
        // The stand-in now plays the turns, and each turn gives the hand the focus: the menu
        // key twice and left in one go bring the bar back and move onto 解除托管.
        keys(-6, -6, -3);
        assertSame(canvas.commandButtons[10], canvas.commandBar.getSelected());
        assertEquals("解除托管", status());
    }
}
