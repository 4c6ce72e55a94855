/*
 * Builds a Form for each call, shows it and remembers the screen it replaced. Every public show
 * method ends in open; ask adds a cancel command, and the others add only an OK command.
 * commandAction then either reports OK or CANCEL, with the caller's actionType, to the listener,
 * or restores the remembered screen when there is no listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 消息对话框. With a listener the result goes to onDialogResult, which picks the next screen;
 * without one the dialog returns to the screen it covered.
 */
public final class MessageDialog implements CommandListener {

    public static final int OK = 31;

    public static final int CANCEL = 30;

    private SettingsListener listener;

    private int actionType;

    private Displayable back;

    private Command okCommand;

    /**
     * 单按钮对话框: its button gives OK.
     */
    public final void show(String title, String message,
            SettingsListener listener, int actionType, String label, int priority) {
        open(title, message, listener, actionType, new Command(label,
                Command.OK, priority), null);
    }

    /**
     * 服务器的提示.
     */
    public final void show(String title, String message, GameContext context) {
        showInfo(title, message);
    }

    /**
     * 提示, 确定后回到给出的画面.
     */
    public final void showOn(String title, String message, Displayable screen) {
        // Set before open runs, so open's null check keeps this screen instead of the current one.
        this.back = screen;
        showInfo(title, message);
    }

    /**
     * 确定/取消对话框.
     */
    public final void ask(String title, String message,
            SettingsListener listener, int actionType) {
        open(title, message, listener, actionType, new Command("确定",
                Command.OK, 1), new Command("取消", Command.CANCEL, 1));
    }

    public final void showInfo(String title, String message) {
        open(title, message, null, 0, new Command("确定", Command.OK, 1), null);
    }

    public final void info(String title, String message) {
        showInfo(title, message);
    }

    private final void open(String title, String message,
            SettingsListener listener, int actionType, Command ok, Command cancel) {
        Display display = ImageUtil.app.display;
        Form form = new Form(title);
        form.append(message);
        this.listener = listener;
        this.actionType = actionType;
        this.okCommand = ok;
        form.addCommand(ok);
        if (cancel != null) {
            form.addCommand(cancel);
        }
        form.setCommandListener(this);
        if (this.back == null) {
            // Captured only when unset, so a dialog object reused for a second open still returns
            // to the first screen.
            this.back = display.getCurrent();
        }
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (this.listener != null) {
            // Commands are compared by identity, so any command other than this dialog's OK, the
            // cancel one included, counts as CANCEL. actionType lets one listener tell its dialogs
            // apart.
            this.listener.onDialogResult(c == this.okCommand ? OK : CANCEL,
                    this.actionType);
        } else {
            ImageUtil.app.display.setCurrent(this.back);
        }
    }
}
