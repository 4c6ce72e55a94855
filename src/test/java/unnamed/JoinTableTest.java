/*
 * Checks the client's first steps against a test server that Harness starts once for the whole
 * class: a blank name brings up an Alert and opens no connection, and a real name then joins the
 * table. The joined GameTable is read directly for its stage, its seats and its watch flag, and
 * the canvas is read for the ready button and the timer. The private countdown field is read
 * through Harness.get and polled until it drops below its first value, which proves the timer is
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: lobby, join through the stand-in, the table at stage 1 with the ready button and its
 * countdown.
 */
public class JoinTableTest {

    static GameMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startServer();
        midlet = Harness.startClient();
    }

    @AfterClass
    public static void stop() {
        Harness.stopServer();
    }

    @Test
    public void emptyNameIsRefusedThenANameSitsAtTheTable() throws Exception {
        // Two spaces count as an empty name, so it is refused before any connection is made and
        // context.connection stays null.
        Harness.enter(midlet, "  ");
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.display.getCurrent() instanceof Alert;
            }
        });
        assertEquals(null, midlet.context.connection);

        final GameTable table = Harness.join(midlet, "小明");
        assertEquals(1, table.stage);
        assertFalse(table.trueWatch);
        assertEquals("小明", table.seats[0].name);
        for (int i = 0; i < 4; i++) {
            assertEquals(i, table.seats[i].uid);
            assertFalse(table.seats[i].name.length() == 0);
        }
        assertTrue(midlet.canvas.bidButtons[0].visible);
        assertTrue(midlet.canvas.bidButtons[0].enabled);
        assertTrue(midlet.canvas.timerVisible);
        assertEquals(0, midlet.canvas.timerIndex);
        final int start = (Integer) Harness.get(midlet.canvas, "countdown");
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Harness.get(midlet.canvas, "countdown") < start;
            }
        });
    }
}
