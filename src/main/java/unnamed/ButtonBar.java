/*
 * Keeps an ordered row of buttons with one of them selected, and turns keys and taps into
 * selection changes and events. Left and right step through the visible, enabled buttons and wrap
 * at the ends. Fire and taps send event 1001 with the chosen button as sender, while up and down
 * send PRESS or CANCEL with the bar itself as sender. Every change of selection runs through
 * select, which moves the focused flag and asks parent to make this bar the active control.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 按钮条: 左右键移动选中的按钮, 确定键按下它, 上下键离开按钮条.
 */
public final class ButtonBar extends ButtonState {

    public boolean expanded;

    /** Set by TableView.add: selecting a button makes this bar the active control. */
    TableView parent;

    /**
     * Fixed capacity of 12; only the first count entries are searched, stepped through or drawn.
     */
    private ButtonState[] buttons = new ButtonState[12];

    private int count;

    private ButtonState selected;

    public ButtonBar(Rect rc) {
        setBounds(rc);
    }

    public final void add(ButtonState button) {
        this.buttons[this.count++] = button;
    }

    /**
     * 选中一个按钮并激活按钮条. A button of another bar is ignored.
     */
    public final void select(ButtonState button) {
        // A button that was never added here gives -1, so the selection never moves to another
        // bar's button.
        if (indexOf(button) < 0) {
            return;
        }
        if (this.selected != null) {
            this.selected.focused = false;
        }
        this.selected = button;
        button.focused = true;
        if (this.parent != null) {
            this.parent.activate(this);
        }
    }

    public final ButtonState getSelected() {
        return this.selected;
    }

    /**
     * 重新排列: the selection moves off a hidden or disabled button.
     */
    public final void layout() {
        if (this.selected != null && this.selected.visible
                && this.selected.enabled) {
            return;
        }
        // With no selection, indexOf gives -1, and stepping forward from -1 starts the search at
        // index 0.
        int next = nextUsable(indexOf(this.selected), 1);
        if (next >= 0) {
            select(this.buttons[next]);
        }
    }

    private final int indexOf(ButtonState button) {
        for (int i = 0; i < this.count; i++) {
            if (this.buttons[i] == button) {
                return i;
            }
        }
        return -1;
    }

    /** The next visible and enabled button from index from in direction step, wrapping. */
    private final int nextUsable(int from, int step) {
        for (int n = 1; n <= this.count; n++) {
            // Java's % keeps the sign of the dividend, so count is added before the second %.
            // Example: with 4 buttons, stepping left from index 0 gives ((-1 % 4) + 4) % 4 = 3,
            // the last button. With count 0 the loop never runs, so the modulo is never reached.
            int i = ((from + step * n) % this.count + this.count) % this.count;
            if (this.buttons[i].visible && this.buttons[i].enabled) {
                return i;
            }
        }
        return -1;
    }

    public final boolean handleKey(int key) {
        switch (key) {
            case -3:
            case -4: {
                int next = nextUsable(indexOf(this.selected), key == -3 ? -1 : 1);
                if (next >= 0) {
                    select(this.buttons[next]);
                    fire(this, MOVED);
                }
                return true;
            }
            // The event is fired through this bar's listener but names the selected button as
            // sender.
            case -5:
                if (this.selected != null && this.selected.visible
                        && this.selected.enabled) {
                    fire(this.selected, 1001);
                }
                return true;
            case -1:
                fire(this, PRESS);
                return true;
            case -2:
                fire(this, CANCEL);
                return true;
        }
        return false;
    }

    public final boolean handlePointer(int x, int y) {
        for (int i = 0; i < this.count; i++) {
            ButtonState button = this.buttons[i];
            // The first button in add order that claims the point wins. A hit on a disabled button
            // is still consumed, but nothing is selected or fired.
            if (button.handlePointer(x, y)) {
                if (button.enabled) {
                    select(button);
                    fire(button, 1001);
                }
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g, boolean active) {
        for (int i = 0; i < this.count; i++) {
            if (this.buttons[i].visible) {
                this.buttons[i].paint(g, active);
            }
        }
    }
}
