/*
 * Drives end-to-end tests. It starts the TableServer class in a child JVM and captures its
 * console, launches the MIDlet headless in MicroEmulator pointed at that server, and gives the
 * tests input helpers. Every UI action is queued on the display's event thread and then waited for
 * with settle or serially, so later checks see its effects. waitFor is the single polling
 * primitive, and it fails after ten seconds with the optional dump text. The server must be
 * running before startClient, because the JAD file carries its port.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: the stand-in server as its own process, the MIDlet in MicroEmulator (headless, in this
 * JVM), and a bare socket client for a second player.
 */
final class Harness {

    static Process server;

    static int port;

    /** Lines the stand-in printed. */
    static final List<String> console = new Vector<String>();

    static void startServer() throws Exception {
        startServer(30);
    }

    /** Starts the stand-in with this delay (ms) before each of its moves. */
    static void startServer(int delay) throws Exception {
        // Clearing the console keeps lines from an earlier test class from satisfying later waits.
        console.clear();
        // Binding port 0 picks a free port. The port is closed again so that the child process can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // The child JVM uses this test run's classpath, so TableServer must be on it; its
        // arguments are the port and the move delay.
        ProcessBuilder builder = new ProcessBuilder("java", "-cp",
                System.getProperty("java.class.path"), "TableServer", "" + port, "" + delay);
        builder.redirectErrorStream(true);
        server = builder.start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(
                server.getInputStream(), "UTF-8"));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        // console is a Vector, so this thread can add to it while readers take
                        // snapshots with toArray.
                        console.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        // Polls up to 100 times at 100 ms intervals, about ten seconds in all, until the server
        // accepts a connection.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in server did not start");
    }

    static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** How many lines the stand-in printed that hold this text. */
    static int logged(String text) {
        int n = 0;
        for (Object line : console.toArray()) {
            // Matches the text anywhere in a line, so "seat 0 p" counts every line that contains
            // it.
            n += ((String) line).indexOf(text) >= 0 ? 1 : 0;
        }
        return n;
    }

    /** Waits until the stand-in printed a line holding this text. */
    static void waitLogged(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged(text) > 0;
            }
        });
    }

    /** Types a line into the stand-in's console. */
    static void command(String line) throws Exception {
        OutputStream in = server.getOutputStream();
        // The text goes to the child's standard input as one UTF-8 line.
        in.write((line + "\n").getBytes("UTF-8"));
        in.flush();
    }

    /** Starts the MIDlet as the README does, without a window, pointed at the stand-in. */
    static GameMIDlet startClient() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("Server-Host: 127.0.0.1\nServer-Port: " + port + "\n");
        writer.close();
        // app is cleared first, so the value read after launch is not one left over from an
        // earlier launch in this JVM.
        ImageUtil.app = null;
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                "--rms", "memory", "--device", "device/table208.xml", "--propertiesjad",
                jad.getAbsolutePath(), "unnamed.GameMIDlet" });
        final GameMIDlet midlet = ImageUtil.app;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The MIDlet counts as started once a Form, the lobby, is the current screen.
                return midlet.display.getCurrent() instanceof Form;
            }
        });
        return midlet;
    }

    /** Enters a name in the lobby and presses 进入. */
    static void enter(GameMIDlet midlet, String name) throws Exception {
        ((TextField) get(midlet, "nameField")).setString(name);
        // Calls the lobby's command handler directly with the private command and screen, which
        // are read by reflection.
        midlet.commandAction((Command) get(midlet, "enterCommand"),
                (Displayable) get(midlet, "lobby"));
    }

    /** Enters and waits for the table screen. */
    static GameTable join(final GameMIDlet midlet, String name) throws Exception {
        enter(midlet, name);
        waitTable(midlet);
        return midlet.context.state;
    }

    /**
     * Reads a possibly private field by walking up from the object's class. NoSuchFieldException
     * is thrown again only once Object's superclass is reached.
     */
    static Object get(Object target, String field) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static Callable<String> dump;

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms with a ten-second limit; the message on failure appends the dump when
        // one is set.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out" + (dump != null ? dump.call() : ""));
            }
            Thread.sleep(20);
        }
    }

    /** Runs on the event thread after what is queued there, and waits for it. */
    static void serially(GameMIDlet midlet, final Runnable action) throws Exception {
        // A one-element array lets the anonymous Runnable set a flag that the waiting thread can
        // see.
        final boolean[] done = { false };
        // callSerially runs the action after the events already queued, so waiting for done also
        // means those events were handled.
        midlet.display.callSerially(new Runnable() {
            public void run() {
                action.run();
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Presses and releases a key, as the device does. */
    static void press(GameMIDlet midlet, int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // Waits until the event thread has handled the key before returning.
        settle(midlet);
    }

    /** Waits until the event thread has handled what is queued. */
    static void settle(GameMIDlet midlet) throws Exception {
        serially(midlet, new Runnable() {
            public void run() {
            }
        });
    }

    /** Taps the middle of a control, as the device does. */
    static void tap(GameMIDlet midlet, ButtonState control) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Integer division picks the centre. Example: bounds (10, 20, 30, 15) give the point (25,
        // 27).
        display.pointerReleased(control.bounds.x + control.bounds.width / 2,
                control.bounds.y + control.bounds.height / 2);
        settle(midlet);
    }

    /** Presses the hint: cards are raised, or a dialog says none beats the last hand. */
    static void hint(final GameMIDlet midlet) throws Exception {
        press(midlet, Canvas.KEY_NUM3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.canvas.pendingCount > 0
                        || screenText(midlet).indexOf("没有大过上家的牌") >= 0;
            }
        });
    }

    /**
     * Plays seat 0's turn: on a free lead the lowest card, otherwise the hint or a pass. It waits
     * for the stand-in's line, as the turn can come back to seat 0 before a poll sees it leave.
     */
    static void playTurn(final GameMIDlet midlet) throws Exception {
        final GameTable table = midlet.context.state;
        // Counts the matching console lines before acting. A later count above this shows that the
        // server registered seat 0's move, even if the turn came back to seat 0 before a poll saw
        // it leave.
        final int acted = logged("seat 0 p");
        if (table.roundOver) {
            // On a free lead, cards that are already raised are played as they are; otherwise the
            // lowest card is raised.
            if (midlet.canvas.pendingCount == 0) {
                tap(midlet, table.handCards[table.seats[0].handCount - 1]);
            }
        } else {
            hint(midlet);
            // Nothing to beat the lead: the hint dialog is dismissed and seat 0 passes with
            // KEY_NUM1.
            if (midlet.canvas.pendingCount == 0) {
                choose(midlet, "确定");
                waitTable(midlet);
                press(midlet, Canvas.KEY_NUM1);
            }
        }
        if (midlet.canvas.pendingCount > 0) {
            press(midlet, Canvas.KEY_NUM2);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged("seat 0 p") > acted;
            }
        });
    }

    /** Plays seat 0's turns until the hand is settled. */
    static void playHand(final GameMIDlet midlet) throws Exception {
        final GameTable table = midlet.context.state;
        while (table.round == 0) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Stops waiting when the hand is settled or when it is seat 0's turn with the
                    // pass button shown, the same test waitTurn uses.
                    return table.round > 0 || table.stage == 4 && table.currentSeat == 0
                            && !table.pending && midlet.canvas.bidButtons[1].visible;
                }
            });
            if (table.round == 0) {
                playTurn(midlet);
            }
        }
    }

    /** Chooses the command with this label on the current screen, as its soft key would. */
    static void choose(GameMIDlet midlet, String label) throws Exception {
        Displayable d = midlet.display.getCurrent();
        // getCommands and getCommandListener are private methods of the Displayable class on the
        // classpath, reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Only the first command with the label is chosen; it runs on the event thread and is
        // waited for.
        for (final Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                final CommandListener l = (CommandListener) listener.invoke(d);
                final Displayable screen = d;
                serially(midlet, new Runnable() {
                    public void run() {
                        l.commandAction((Command) c, screen);
                    }
                });
                return;
            }
        }
        // Reached only when no command matches; the message includes the screen text to help
        // diagnose.
        fail("no command " + label + " on " + screenText(midlet));
    }

    /** Waits for a screen whose text holds this text. */
    static void waitScreen(final GameMIDlet midlet, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screenText(midlet).indexOf(text) >= 0;
            }
        });
    }

    /** Waits for the table screen. */
    static void waitTable(final GameMIDlet midlet) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.display.getCurrent() == midlet.canvas;
            }
        });
    }

    /** The current screen's text when it is a Form (a dialog). */
    static String screenText(GameMIDlet midlet) {
        Displayable d = midlet.display.getCurrent();
        if (!(d instanceof Form)) {
            // Any screen that is not a Form, such as the canvas, gives an empty string, so
            // waitScreen never matches it.
            return "";
        }
        StringBuffer text = new StringBuffer(d.getTitle() + ":");
        for (int i = 0; i < ((Form) d).size(); i++) {
            Object item = ((Form) d).get(i);
            // Only StringItem texts are appended, without separators, so text typed into a
            // TextField never appears.
            text.append(item instanceof javax.microedition.lcdui.StringItem
                    ? ((javax.microedition.lcdui.StringItem) item).getText() : "");
        }
        return text.toString();
    }

    /** A player at the table without the MIDlet: sends and reads raw packets. */
    static final class RawClient {

        final Socket socket;

        final DataOutputStream out;

        final List<Packet> received = new Vector<Packet>();

        /**
         * Joins the table as a second player over a plain socket and keeps every packet that
         * arrives.
         */
        RawClient(String name) throws Exception {
            this.socket = new Socket("127.0.0.1", port);
            this.out = new DataOutputStream(this.socket.getOutputStream());
            final DataInputStream in = new DataInputStream(this.socket.getInputStream());
            Thread reader = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            int id = in.readInt();
                            // Rebuilds each packet from its id and body length. Only the id is
                            // written back into the header, so bytes 4 to 7 of a received packet
                            // stay zero.
                            Packet p = new Packet(8 + in.readInt());
                            p.writeInt(0, id);
                            in.readFully(p.data, 8, p.data.length - 8);
                            // received is a Vector, so tests can read snapshots while this thread
                            // adds to it. The loop ends quietly once the socket closes.
                            received.add(p);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
            // A JOIN packet is the 8-byte header plus a 20-byte name.
            Packet join = new Packet(28);
            join.writeInt(0, GameMIDlet.JOIN);
            join.writeInt(4, 20);
            join.writeBytes(8, ImageUtil.nameBytes(name), 20);
            send(join);
        }

        void send(Packet p) throws Exception {
            // The whole array is written, so a packet must be sized exactly to its header plus
            // body.
            this.out.write(p.data);
            this.out.flush();
        }
    }
}
