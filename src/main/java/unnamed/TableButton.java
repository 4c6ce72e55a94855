/*
 * Draws a ButtonState with the image that matches its current state. One image is picked from the
 * enabled, focused and active flags, the image is drawn at the top-left of the bounds, and taps
 * are hit-tested against those same bounds. The container decides which button is active and
 * passes that into paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片按钮: 按状态画出对应的图片.
 */
public final class TableButton extends ButtonState {

    private Image normalImage;

    private Image focusedImage;

    private Image disabledImage;

    public TableButton() {
    }

    public TableButton(Rect rc) {
        setBounds(rc);
    }

    /**
     * 设置各状态的图片, 任何一个都可以是null. The pressed image is drawn as the focused one.
     */
    public final void setImages(Image normal, Image focused, Image pressed,
            Image disabled) {
        this.normalImage = normal;
        // There is no separate pressed image, so the pressed image fills in only when no focused
        // image is given.
        this.focusedImage = focused != null ? focused : pressed;
        this.disabledImage = disabled;
    }

    /**
     * 刷新状态: a hidden button gives up its focus.
     */
    public final void refresh() {
        if (!this.visible) {
            this.focused = false;
        }
    }

    public final void paint(Graphics g, boolean active) {
        Image image = this.normalImage;
        // The disabled image takes priority over focus. The focused image is shown only when the
        // container marks this button active. Any missing image falls back to the normal one, and
        // if that is null as well, nothing is drawn.
        if (!this.enabled && this.disabledImage != null) {
            image = this.disabledImage;
        } else if (active && this.focused && this.focusedImage != null) {
            image = this.focusedImage;
        }
        if (image != null) {
            g.drawImage(image, this.bounds.x, this.bounds.y, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    /**
     * Only reports a hit and changes no state; the caller acts on a true result.
     */
    public final boolean handlePointer(int x, int y) {
        return this.visible && this.bounds.contains(x, y);
    }
}
