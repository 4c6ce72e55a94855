/*
 * Drives a joined client through each way of leaving a table. Before each test a fresh server and
 * client are set up, with 小李 at seat 0. The helpers wrap the Harness waits: dealt readies with key
 * 0 and waits for the dealt stage, and exit opens the menu when needed and taps its 退出 entry. Each
 * test then answers the dialogs and checks the screen it lands on and the line the server logs.
 * Harness.command switches how the server answers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Leaving the table: 退出 with and without a match running, 托管退出, exit requests between
 * players, and the lobby after it.
 */
public class LeaveTest {

    GameMIDlet midlet;

    GameTable table;

    @Before
    public void start() throws Exception {
        Harness.startServer();
        this.midlet = Harness.startClient();
        this.table = Harness.join(this.midlet, "小李");
    }

    @After
    public void stop() {
        Harness.stopServer();
    }

    void until(Callable<Boolean> condition) throws Exception {
        Harness.waitFor(condition);
    }

    void lobby() throws Exception {
        Harness.waitScreen(this.midlet, "游戏大厅");
    }

    /**
     * Stage 4 with the turn closed is taken as a dealt match, and every test that needs a running
     * match calls this first.
     */
    void dealt() throws Exception {
        Harness.press(this.midlet, Canvas.KEY_NUM0);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return table.stage == 4 && !table.turnOpen;
            }
        });
    }

    /** 退出 from the menu. */
    void exit() throws Exception {
        // The left soft key opens the menu, or closes it when it is open.
        if (!this.midlet.canvas.commandButtons[5].visible) {
            Harness.press(this.midlet, -6);
        }
        // Entry 5 must be visible before the tap, which is why a menu that is already open is not
        // pressed again and closed.
        assertTrue(this.midlet.canvas.commandButtons[5].visible);
        Harness.tap(this.midlet, this.midlet.canvas.commandButtons[5]);
    }

    @Test
    public void exitWithoutAMatchLeavesForTheLobbyAndEnterSitsAgain() throws Exception {
        // turnOpen holds right after joining, before any match, so 退出 here brings the plain
        // confirmation and not the in-match one.
        assertTrue(this.table.turnOpen);
        new Harness.RawClient("小王");
        Harness.waitLogged("小王 watches seat 0");
        exit();
        Harness.waitScreen(this.midlet, "您一定要退出本游戏吗？");
        // 取消 returns to the table without leaving; only the later 确定 takes the player to the lobby
        // and frees seat 0 on the server.
        Harness.choose(this.midlet, "取消");
        Harness.waitTable(this.midlet);
        exit();
        Harness.waitScreen(this.midlet, "您一定要退出本游戏吗？");
        Harness.choose(this.midlet, "确定");
        lobby();
        Harness.waitLogged("小李 left seat 0");
        // 进入 sits at the table again, from stage 1, and key 0 readies though someone watches.
        this.table = Harness.join(this.midlet, "小李");
        assertEquals(1, this.table.stage);
        assertTrue(this.midlet.canvas.bidButtons[0].visible);
        dealt();
        // 退出 in the lobby ends the MIDlet.
        this.midlet.canvas.refresh(true);
        lobby();
        Harness.choose(this.midlet, "退出");
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The MIDlet has ended once MIDletBridge no longer reports this instance as the
                // current one.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    @Test
    public void trusteeExitDuringAMatch() throws Exception {
        dealt();
        exit();
        Harness.waitScreen(this.midlet, "游戏正在进行中，为了不影响其他人游戏");
        Harness.choose(this.midlet, "取消");
        Harness.waitTable(this.midlet);
        // Refused: the player stays.
        Harness.command("refuse on");
        exit();
        Harness.waitScreen(this.midlet, "退出提示");
        Harness.choose(this.midlet, "托管退出");
        Harness.waitScreen(this.midlet, "托管退出失败");
        Harness.choose(this.midlet, "确定");
        Harness.waitTable(this.midlet);
        // Accepted: back to the lobby, and the stand-in plays on for the seat.
        Harness.command("refuse off");
        exit();
        Harness.waitScreen(this.midlet, "退出提示");
        Harness.choose(this.midlet, "托管退出");
        lobby();
        Harness.waitLogged("the stand-in plays seat 0");
    }

    @Test
    public void exitRequestsBetweenPlayers() throws Exception {
        dealt();
        // Another seat asks to leave: the answer goes back.
        Harness.command("ask 1");
        // The request from seat 1 opens a yes/no dialog; 确定 sends the reply that the server logs
        // with answer 1.
        Harness.waitScreen(this.midlet, "请求退出游戏，您是否同意?");
        Harness.choose(this.midlet, "确定");
        Harness.waitTable(this.midlet);
        Harness.waitLogged("EXIT REPLY from 小李: seat 0 code 1 answer 1");
        // A refusal from another seat is shown.
        Harness.command("reply 1 0");
        Harness.waitScreen(this.midlet, "不同意!");
        Harness.choose(this.midlet, "确定");
        Harness.waitTable(this.midlet);
        // The player's own request accepted: OK sends the exit and leaves.
        Harness.command("reply 0 1");
        Harness.waitScreen(this.midlet, "确定退出游戏");
        Harness.choose(this.midlet, "确定");
        lobby();
        Harness.waitLogged("EXIT from 小李: code 1 flag 0");
    }
}
