/*
 * Gathers static helpers used across the program: reading packed PNGs and cutting them into tiles,
 * mapping key codes, encoding names, building profile text and opening dialogs. It also holds the
 * MIDlet references that startApp sets, and one Options instance that is reachable under two
 * names.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 图片, 按键, 文字和对话框的工具, 以及程序共用的对象.
 */
public final class ImageUtil {

    /** The MIDlet. */
    public static GameMIDlet app;

    /** Leaves the table for the lobby. */
    public static GameMIDlet handler;

    public static final Options options = new Options();

    public static final Options screenState = options;

    /** Top left corner of the close box of a hint. */
    public static final int[] closeButton = { 89, 200 };

    /**
     * 读出图片包: a short count, then each PNG as an int length and its bytes.
     */
    public static final Image[] readSheet(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Example layout: a short 2, then an int length followed by that many PNG bytes, twice.
        // Closing the DataInputStream also closes the wrapped stream.
        Image[] images = new Image[data.readShort()];
        for (int i = 0; i < images.length; i++) {
            byte[] png = new byte[data.readInt()];
            data.readFully(png);
            images[i] = Image.createImage(png, 0, png.length);
        }
        data.close();
        return images;
    }

    /**
     * 切出一行n个w x h的图.
     */
    public static final Image[] splitRow(Image image, int w, int h, int n, int y) {
        Image[] tiles = new Image[n];
        for (int i = 0; i < n; i++) {
            // Tile i starts at x = i * w on row y. Example: with w 16 and n 4, the tiles start at
            // 0, 16, 32 and 48.
            tiles[i] = Image.createImage(image, i * w, y, w, h, Sprite.TRANS_NONE);
        }
        return tiles;
    }

    /**
     * 切出cols x rows个图, indexed [col][row].
     */
    public static final Image[][] splitGrid(Image image, int w, int h, int cols,
            int rows) {
        Image[][] tiles = new Image[cols][];
        for (int i = 0; i < cols; i++) {
            tiles[i] = new Image[rows];
            for (int j = 0; j < rows; j++) {
                // Tile [i][j] is cut at (i * w, j * h), so the first index walks across the
                // columns.
                tiles[i][j] = Image.createImage(image, i * w, j * h, w, h,
                        Sprite.TRANS_NONE);
            }
        }
        return tiles;
    }

    /**
     * 按键码转成动作: -1 to -4 up, down, left, right, -5 fire, -6 the left soft key; digits, * and
     * # keep the Canvas key codes. The emulated device already sends these codes.
     */
    public static final int keyAction(int code) {
        // An identity map: every code passes through unchanged.
        return code;
    }

    /**
     * 玩家资料的说明文字; detail adds the player's number.
     */
    public static final String describe(Profile info, boolean detail) {
        StringBuffer text = new StringBuffer("昵称：").append(info.name).append("\n");
        if (detail) {
            text.append("编号：").append(info.uid).append("\n");
        }
        return text.toString();
    }

    /**
     * 用户名的20个字节, UTF-8, zero-padded.
     */
    public static final byte[] nameBytes(String name) {
        byte[] bytes = new byte[20];
        byte[] text;
        try {
            text = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = name.getBytes();
        }
        // Names longer than 20 bytes are cut at 20; shorter names leave trailing zero bytes.
        System.arraycopy(text, 0, bytes, 0, Math.min(text.length, 20));
        return bytes;
    }

    public static final String indexOfName(byte[] bytes) {
        return indexOfNameAt(bytes, 0);
    }

    /**
     * 从off开始的20字节用户名.
     */
    public static final String indexOfNameAt(byte[] bytes, int off) {
        Packet packet = new Packet(0);
        // The array is assigned rather than copied, so readName reads the caller's bytes directly.
        packet.data = bytes;
        return packet.readName(off);
    }

    /**
     * Asks the client to wait n seconds for the player; the client keeps no idle timer, so there
     * is nothing to reset.
     */
    public static final void requestWait(int seconds) {
    }

    public static final void showDialog(String title, String message,
            SettingsListener listener, int actionType) {
        new MessageDialog().ask(title, message, listener, actionType);
    }

    public static final void confirm(String title, String message,
            SettingsListener listener, int actionType) {
        // Opens the same dialog as showDialog: both offer OK and cancel.
        new MessageDialog().ask(title, message, listener, actionType);
    }

    public static final void alert(String title, String message) {
        new MessageDialog().showInfo(title, message);
    }

    /**
     * 等待服务器时的提示, 没有按钮.
     */
    public static final void showNotice(String message) {
        Form form = new Form("提示");
        form.append(message);
        // The form has no commands, so it stays until other code sets another screen.
        app.display.setCurrent(form);
    }
}
