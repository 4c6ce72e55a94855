/*
 * Runs the client against a real server process and a raw socket client watching the table. The
 * tests run in name order and share that state, so the chat lines from earlier tests are still
 * there later. The raw client's lines are confirmed through the server's console, and the MIDlet's
 * side is confirmed through screen text and canvas fields. Settings are changed through the real
 * settings dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Chat at the table (聊天室): opening it, sending, lines arriving while it is closed, chat switched
 * off, and leaving the table. A bare client watching the table says the other player's lines.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    static GameMIDlet midlet;

    static GameCanvas canvas;

    static Harness.RawClient other;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        midlet = Harness.startClient();
        canvas = midlet.canvas;
        Harness.join(midlet, "小红");
        other = new Harness.RawClient("小王");
        waitLogged("小王 watches seat 0 (1 watching)");
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
        // chatEnabled is static and shared with other test classes in this JVM, so it is put back
        // even if a test stopped while chat was muted.
        ImageUtil.options.chatEnabled = true;
    }

    /**
     * Counts console lines that start with the text, unlike Harness.logged, which matches the text
     * anywhere in a line.
     */
    static int logged(String line) {
        int n = 0;
        for (Object l : Harness.console.toArray()) {
            n += ((String) l).startsWith(line) ? 1 : 0;
        }
        return n;
    }

    static void waitLogged(final String line) throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged(line) > 0;
            }
        });
    }

    /** The other player says a line. */
    static void say(String text) throws Exception {
        // Builds a CHAT packet: an 8-byte header, then a 20-byte name, then the text. Example:
        // "大家好" is 9 UTF-8 bytes, so the packet is 37 bytes with a body length of 29.
        byte[] bytes = text.getBytes("UTF-8");
        Packet p = new Packet(28 + bytes.length);
        p.writeInt(0, GameMIDlet.CHAT);
        p.writeInt(4, 20 + bytes.length);
        p.writeBytes(8, ImageUtil.nameBytes("小王"), 20);
        p.writeBytes(28, bytes, bytes.length);
        other.send(p);
        waitLogged("chat 小王: " + text);
    }

    /** Types into the chat screen's field and chooses 发送. */
    static void send(final String text) throws Exception {
        // Item 1 of the chat form is the input field, and it is changed on the event thread so it
        // does not race the UI.
        final TextField field = (TextField) ((Form) midlet.display.getCurrent()).get(1);
        Harness.serially(midlet, new Runnable() {
            public void run() {
                field.setString(text);
            }
        });
        Harness.choose(midlet, "发送");
    }

    static void chatRoom() throws Exception {
        Harness.press(midlet, Canvas.KEY_NUM6);
    }

    /** 设置: 屏蔽聊天消息 checked or not, then 确定. */
    static void muteChat(final boolean mute) throws Exception {
        // Key code -6 is pressed first only when the settings button is hidden, and it is pressed
        // again after the dialog closes.
        if (!canvas.commandButtons[2].visible) {
            Harness.press(midlet, -6);
        }
        Harness.tap(midlet, canvas.commandButtons[2]);
        final ChoiceGroup choices = (ChoiceGroup) ((Form) midlet.display.getCurrent()).get(0);
        Harness.serially(midlet, new Runnable() {
            public void run() {
                // Choice 1 of the settings ChoiceGroup is the option that blocks chat messages.
                choices.setSelectedIndex(1, mute);
            }
        });
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        Harness.press(midlet, -6);
    }

    @Test
    public void a_theChatRoomShowsTheLinesSoFarAndGoesBack() throws Exception {
        say("大家好");
        Harness.press(midlet, -6);
        Harness.tap(midlet, canvas.commandButtons[1]);
        // screenText joins the title, a colon and the StringItem texts, so the line appears right
        // after "聊天室:".
        Harness.waitScreen(midlet, "聊天室:小王：大家好\n");
        assertTrue(((Form) midlet.display.getCurrent()).get(1) instanceof TextField);
        // chatEnabled is expected to be true while the chat screen is open and false again once it
        // returns to the table.
        assertTrue(canvas.chatEnabled);
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
        assertFalse(canvas.chatEnabled);
        Harness.press(midlet, -6);
        // Key 6 opens it too.
        chatRoom();
        Harness.waitScreen(midlet, "聊天室:小王：大家好\n");
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
        // Switched off in the settings, it says so instead.
        muteChat(true);
        chatRoom();
        Harness.waitScreen(midlet, "聊天功能已被屏蔽");
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        muteChat(false);
    }

    @Test
    public void b_aLineSentGoesToEveryoneAndAnEmptyOneIsNotSent() throws Exception {
        chatRoom();
        Harness.waitScreen(midlet, "聊天室:");
        send("你好");
        Harness.waitScreen(midlet, "小红：你好\n");
        // After a send, the input field is expected to be cleared.
        assertEquals("", ((TextField) ((Form) midlet.display.getCurrent()).get(1)).getString());
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Object p : other.received.toArray()) {
                    if (((Packet) p).readInt(0) == GameMIDlet.CHAT
                            && ((Packet) p).readName(8).equals("小红")
                            && ((Packet) p).readString(28, 6).equals("你好")) {
                        return true;
                    }
                }
                return false;
            }
        });
        send("  ");
        send("再见");
        Harness.waitScreen(midlet, "小红：你好\n小红：再见\n");
        // Only two lines reached the server, which shows that the blank "  " line was never sent.
        assertEquals(2, logged("chat 小红: "));
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
    }

    @Test
    public void c_aLineWhileClosedBlinksTheIconUntilItIsTapped() throws Exception {
        say("在吗");
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.chatPending;
            }
        });
        // The incoming line must not take the user away from the table screen.
        assertEquals(canvas, midlet.display.getCurrent());
        // tick shows the icon every other second.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // blinkTick is private and read by reflection; seeing 1 and then 0 shows that the
                // icon toggles.
                return (Integer) Harness.get(canvas, "blinkTick") == 1;
            }
        });
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Harness.get(canvas, "blinkTick") == 0;
            }
        });
        // Releasing the pointer at (32, 13) taps the blinking icon, which opens the chat screen
        // and clears chatPending.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(32, 13);
        Harness.waitScreen(midlet, "小王：在吗\n");
        assertFalse(canvas.chatPending);
        Harness.choose(midlet, "返回");
        Harness.waitTable(midlet);
        assertFalse(canvas.chatPending);
    }

    @Test
    public void d_whileChatIsOffArrivingLinesAreNotShown() throws Exception {
        muteChat(true);
        // context.chat holds the received lines; it is expected to stay empty while chat is
        // blocked.
        assertEquals(0, midlet.context.chat.size());
        say("听得到吗");
        // The notice comes after the line on the same connection.
        Harness.command("notice 测试");
        // The notice arrives after the chat line on the same connection, so by the time it shows,
        // the line has already been handled and dropped.
        Harness.waitScreen(midlet, "测试");
        assertEquals(0, midlet.context.chat.size());
        assertFalse(canvas.chatPending);
        Harness.choose(midlet, "确定");
        Harness.waitTable(midlet);
        muteChat(false);
    }

    @Test
    public void e_leavingTheTableClearsTheChat() throws Exception {
        say("再会");
        // Closing the raw socket takes the watcher away before the local player leaves the table.
        other.socket.close();
        waitLogged("watcher 小王 left");
        Harness.press(midlet, -6);
        Harness.tap(midlet, canvas.commandButtons[5]);
        Harness.waitScreen(midlet, "您一定要退出本游戏吗？");
        Harness.choose(midlet, "确定");
        Harness.waitScreen(midlet, "游戏大厅");
        // The chat dialog's lines field is private and read by reflection; it must be empty once
        // the lobby is reached.
        assertEquals("", ((StringItem) Harness.get(canvas.chatDialog, "lines")).getText());
        Harness.join(midlet, "小红");
        chatRoom();
        Harness.waitScreen(midlet, "聊天室:");
        assertEquals("聊天室:", Harness.screenText(midlet));
    }
}
