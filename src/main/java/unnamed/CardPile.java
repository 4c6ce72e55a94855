/*
 * Holds a hand of cards in slots 0 to count-1 and keeps one focus index over them. Keys move the
 * focus across usable cards without wrapping and raise or lower the focused card. Taps pick the
 * topmost usable card under the point. Raising goes through CardSprite.setSelected, so the raise
 * and lower events come from each card's own listener, while 1050 and 1051 come from the pile's
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 手牌: 左右键移动焦点, 确定键或点击抬起/放下一张牌, 上下键离开手牌 (事件 1050/1051).
 */
public final class CardPile extends ButtonState {

    public CardSprite[] cards;

    public int maxCards;

    public boolean fanned;

    private int count;

    private int focus = -1;

    public CardPile(Rect rc, int capacity) {
        setBounds(rc);
        // These placeholders fix the capacity; add overwrites them in order from slot 0, since
        // count starts at 0.
        this.cards = new CardSprite[capacity];
        for (int i = 0; i < capacity; i++) {
            this.cards[i] = new CardSprite(null);
        }
    }

    /**
     * 把一张牌放进下一个位置.
     */
    public final void add(CardSprite card) {
        this.cards[this.count++] = card;
    }

    /** A card takes part while it is dealt: visible and enabled. */
    private final boolean usable(int i) {
        return i >= 0 && i < this.count && this.cards[i].visible
                && this.cards[i].enabled;
    }

    private final void setFocus(int index) {
        this.focus = index;
        for (int i = 0; i < this.count; i++) {
            // Marks exactly one card as focused, or none when index is -1.
            this.cards[i].focused = i == index;
        }
    }

    /**
     * 把焦点移到第n张牌, 没有这张牌时移到最近的一张.
     */
    public final void scrollTo(int n) {
        int i = Math.min(n, this.count - 1);
        // The walk stops at 0 and checks that card afterwards. Example: with 5 cards where 3 and 4
        // are hidden, scrollTo(4) settles on 2. With no usable card, or with count 0 (i starts at
        // -1), the focus becomes -1.
        while (i > 0 && !usable(i)) {
            i--;
        }
        setFocus(usable(i) ? i : -1);
    }

    /**
     * 牌的位置或顺序变化以后, 重新确定焦点.
     */
    public final void layout() {
        scrollTo(this.focus < 0 ? 0 : this.focus);
    }

    public final boolean handleKey(int key) {
        // A disabled pile declines every key so that its container can handle it.
        if (!this.enabled) {
            return false;
        }
        switch (key) {
            case -3:
            case -4: {
                int step = key == -3 ? -1 : 1;
                // Stops at either end without wrapping; if no usable card lies in that direction,
                // the focus stays where it is.
                for (int i = this.focus + step; i >= 0 && i < this.count; i += step) {
                    if (usable(i)) {
                        setFocus(i);
                        break;
                    }
                }
                return true;
            }
            case -5:
                if (usable(this.focus)) {
                    this.cards[this.focus].setSelected(!this.cards[this.focus].selected);
                }
                return true;
            case -1:
                fire(this, 1050);
                return true;
            case -2:
                fire(this, 1051);
                return true;
        }
        return false;
    }

    public final boolean handlePointer(int x, int y) {
        if (!this.enabled) {
            return false;
        }
        // The last card drawn lies on top.
        for (int i = this.count - 1; i >= 0; i--) {
            if (usable(i) && this.cards[i].bounds.contains(x, y)) {
                setFocus(i);
                this.cards[i].setSelected(!this.cards[i].selected);
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g, boolean active) {
        for (int i = 0; i < this.count; i++) {
            if (usable(i)) {
                this.cards[i].draw(g);
            }
        }
        if (active && usable(this.focus)) {
            Rect rc = this.cards[this.focus].bounds;
            g.setColor(0xFF0000);
            // Subtracting one from the width and height keeps the outline inside the card's
            // bounds.
            g.drawRect(rc.x, rc.y, rc.width - 1, rc.height - 1);
        }
    }
}
