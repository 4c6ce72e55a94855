/*
 * Describes an axis-aligned screen rectangle, which is used for hit-testing taps and placing
 * controls.
 */
package unnamed;

/**
 * 矩形区域.
 */
public final class Rect {

    public int x;

    public int y;

    public int width;

    public int height;

    public Rect(int x, int y) {
        this(x, y, 0, 0);
    }

    public Rect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The edges are half-open, so an empty rectangle contains nothing. Example: Rect(10, 10, 20,
     * 5) contains (29, 14) but not (30, 14).
     */
    public final boolean contains(int px, int py) {
        return px >= this.x && px < this.x + this.width && py >= this.y
                && py < this.y + this.height;
    }
}
