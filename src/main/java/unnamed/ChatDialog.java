/*
 * Shows the table's chat as one text block above an input field on a separate Form. setVisible
 * switches the Display between this form and the canvas and tells the canvas whether chat is
 * showing. refresh rebuilds the text from context.chat, which the MIDlet appends to as lines
 * arrive. Sending builds a chat packet and writes it on the session's connection.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 聊天室: the lines said at the table, a field and the commands 发送 and 返回.
 */
public final class ChatDialog implements CommandListener {

    private GameCanvas canvas;

    private Display display;

    private GameContext context;

    private Form form;

    private StringItem lines;

    private TextField field;

    private Command sendCommand = new Command("发送", Command.OK, 1);

    private Command backCommand = new Command("返回", Command.BACK, 1);

    public ChatDialog(GameCanvas canvas, Display display, GameContext context) {
        this.canvas = canvas;
        this.display = display;
        this.context = context;
        this.form = new Form("聊天室");
        this.lines = new StringItem(null, "");
        this.field = new TextField("发言", "", 60, TextField.ANY);
        this.form.append(this.lines);
        this.form.append(this.field);
        this.form.addCommand(this.sendCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    public final void setVisible(boolean visible) {
        this.canvas.setChatEnabled(visible);
        if (visible) {
            refresh();
            this.display.setCurrent(this.form);
        } else {
            this.display.setCurrent(this.canvas);
        }
    }

    /**
     * 重新显示会话中的聊天记录.
     */
    public final void refresh() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.context.chat.size(); i++) {
            text.append(this.context.chat.elementAt(i)).append("\n");
        }
        this.lines.setText(text.toString());
    }

    public final void commandAction(Command c, Displayable d) {
        // Any command other than back is treated as send.
        if (c == this.backCommand) {
            setVisible(false);
            return;
        }
        String line = this.field.getString().trim();
        // An empty line, or no connection, sends nothing and leaves the field as typed.
        if (line.length() == 0 || this.context.connection == null) {
            return;
        }
        byte[] text;
        try {
            text = line.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support, the platform's default encoding is used.
            text = line.getBytes();
        }
        // Chat packet: the name at 8, the text from 28.
        Packet packet = new Packet(28 + text.length);
        packet.writeInt(0, GameMIDlet.CHAT);
        // The length field counts the bytes after the 8-byte header: 20 for the name plus the
        // text. Example: "hi" is 2 bytes, so the packet is 30 bytes and this field is 22.
        packet.writeInt(4, 20 + text.length);
        packet.writeBytes(8, ImageUtil.nameBytes(ImageUtil.app.name), 20);
        packet.writeBytes(28, text, text.length);
        this.context.connection.sendPacket(packet, -1);
        this.field.setString("");
    }
}
