/*
 * Keeps a small stack of controls on a GameCanvas. Keys go to the single active control, and taps
 * go to the topmost visible control under the point. Controls are painted in the order they were
 * added, so later ones sit on top. That is why hit-testing walks the list backwards. Every handled
 * input asks the canvas to repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 控件容器: 把按键交给激活的控件, 把点击交给点中的控件, 并画出所有控件.
 */
public final class TableView {

    private GameCanvas canvas;

    private Rect bounds = new Rect(0, 0);

    /**
     * Room for four controls; count is the index of the next free slot.
     */
    private ButtonState[] controls = new ButtonState[4];

    private int count;

    private ButtonState active;

    public TableView(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.bounds.setBounds(x, y, width, height);
    }

    public final void add(ButtonState control) {
        this.controls[this.count++] = control;
        if (control instanceof ButtonBar) {
            ((ButtonBar) control).parent = this;
        }
    }

    /**
     * 激活一个控件, 它接收以后的按键. A control that is not focusable is refused.
     */
    public final void activate(ButtonState control) {
        if (control.focusable) {
            this.active = control;
            this.canvas.repaint();
        }
    }

    public final void handleKey(int key) {
        if (this.active != null && this.active.visible) {
            this.active.handleKey(key);
            this.canvas.repaint();
        }
    }

    /**
     * 处理点击, 返回是否有控件接收了.
     */
    public final boolean handlePointer(int x, int y) {
        if (!this.bounds.contains(x, y)) {
            return false;
        }
        // Walks from the last control added to the first, so the control painted on top gets the
        // tap first. The first control that accepts the tap ends the search.
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.controls[i].visible && this.controls[i].handlePointer(x, y)) {
                this.canvas.repaint();
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < this.count; i++) {
            if (this.controls[i].visible) {
                // The active flag lets a TableButton choose its focused image.
                this.controls[i].paint(g, this.controls[i] == this.active);
            }
        }
    }
}
