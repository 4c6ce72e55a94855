/*
 * Base state shared by every control: visibility, enablement, focus, bounds and a single listener.
 * Subclasses override handleKey, handlePointer and paint. The defaults decline every key and tap
 * and draw nothing, so a container can offer input to each control and move on when it gets false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 所有控件的基类: 状态, 区域和事件.
 */
public class ButtonState {

    /** A container's focus leaves it upward. */
    public static final int PRESS = 1010;

    /** A container's focus leaves it downward. */
    public static final int CANCEL = 1011;

    /** A bar's selection moved to another button. */
    public static final int MOVED = 1003;

    public boolean visible = true;

    public boolean enabled = true;

    public boolean focusable = true;

    /** The selected control of its container; only the active container draws it focused. */
    protected boolean focused;

    public Rect bounds = new Rect(0, 0);

    protected GameEventListener listener;

    public final boolean isSelected() {
        return this.focused;
    }

    public final void setBounds(Rect rc) {
        this.bounds.setBounds(rc.x, rc.y, rc.width, rc.height);
    }

    public final void setListener(GameEventListener listener) {
        this.listener = listener;
    }

    /**
     * The sender can differ from this control; a bar reports its selected button through its own
     * listener. Without a listener the event is dropped.
     */
    protected final void fire(Object sender, int event) {
        if (this.listener != null) {
            this.listener.onEvent(sender, event);
        }
    }

    /**
     * 处理按键 (ImageUtil.keyAction 的值). 返回是否处理了.
     */
    public boolean handleKey(int key) {
        return false;
    }

    /**
     * 处理点击. 返回是否处理了.
     */
    public boolean handlePointer(int x, int y) {
        return false;
    }

    public void paint(Graphics g, boolean active) {
    }
}
