/*
 * Represents one card. setId derives the suit and rank from the id, setSelected raises or lowers
 * the card by moving its bounds, and draw paints a plain face with Graphics. Two static settings
 * steer sortRange, an insertion sort over a slice of cards, through compare, so every sort uses
 * the mode and direction current at the time of the call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 一张牌. Id = suit * 13 + rank, rank 0 is the 3 and rank 12 the 2; 52 and 53 are the jokers, 52
 * also the blank (face down) card. No card art exists, so the face is drawn with Graphics.
 */
public final class CardSprite extends ButtonState {

    /** 0: rank descending; 1: cards whose rank is held most often (group) first. */
    public static int sortMode;

    /**
     * Reverses the whole comparison, including the suit tie-break.
     */
    public static boolean sortAscending;

    private static final String[] RANKS = { "3", "4", "5", "6", "7", "8",
            "9", "10", "J", "Q", "K", "A", "2" };

    private static final String SUITS = "\u2666\u2663\u2665\u2660";

    public int id;

    public int index;

    public int suit;

    public int rank;

    /**
     * Read only by compare in sortMode 1; no method here assigns it.
     */
    public int group;

    /** Raised in the hand, chosen to be played. */
    public boolean selected;

    /** Marked by the hint search. */
    public boolean hover;

    public CardSprite(GameCanvas canvas) {
    }

    public final void init(int id, Rect rc, boolean focusable) {
        setBounds(rc);
        this.focusable = focusable;
        setId(id);
    }

    public final void reset(int id) {
        setId(id);
        // Clears the flags without moving the bounds or firing events, unlike setSelected.
        this.selected = false;
        this.hover = false;
    }

    public final void setId(int id) {
        this.id = id;
        this.visible = true;
        // Ids wrap every 54, so 54 to 107 give the same suit and rank as 0 to 53. Example: id 30
        // gives suit 2 and rank 4, drawn as "7"; id 53 gives suit 53 and rank 14.
        int n = id % 54;
        this.suit = n < 52 ? n / 13 : n;
        this.rank = n < 52 ? n % 13 : n - 52 + 13;
    }

    /** 提示: 标记这张牌. */
    public final void select() {
        this.hover = true;
    }

    /** 清除提示的标记. */
    public final void restore() {
        this.hover = false;
    }

    /**
     * 抬起或放下, 有变化时通知 2001 (抬起) 或 2002 (放下). A raised card sits 6 px higher.
     */
    public final void setSelected(boolean selected) {
        // Returning when nothing changes keeps the 6 px shift from adding up over repeated calls,
        // and fires no event.
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        setPosition(this.bounds.x, this.bounds.y + (selected ? -6 : 6));
        fire(this, selected ? 2001 : 2002);
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    public final void moveTo(int x, int y) {
        setPosition(x, y);
    }

    public final void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        int x = this.bounds.x;
        int y = this.bounds.y;
        int w = this.bounds.width;
        int h = this.bounds.height;
        // Id 52 is filled as a card back and returns after its border, so no rank or suit is drawn
        // on it.
        g.setColor(this.id == 52 ? 0x3050A0 : 0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        if (this.id == 52) {
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(this.suit == 0 || this.suit == 2 || this.id == 53 ? 0xD00000 : 0);
        g.drawString(this.id == 53 ? "\u738B" : RANKS[this.rank], x + 1, y,
                Graphics.TOP | Graphics.LEFT);
        if (this.id < 52) {
            g.drawString(SUITS.substring(this.suit, this.suit + 1), x + 1, y + h / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Puts Fonts.main back, because the Graphics is shared with later painting.
        g.setFont(Fonts.main);
    }

    /**
     * 排序 array[from..to]: in sortMode 0 by rank, in mode 1 by group, then rank; descending unless
     * sortAscending. Equal cards keep suit order.
     */
    public static final void sortRange(CardSprite[] array, int from, int to) {
        for (int i = from + 1; i <= to; i++) {
            CardSprite card = array[i];
            int j = i - 1;
            // Each earlier card that sorts after card is shifted one slot right. The loop stops on
            // ties, so equal cards keep their order. Example in mode 0, descending: rank 0
            // followed by rank 12 gives compare = -12, so the rank-12 card moves ahead.
            while (j >= from && compare(array[j], card) < 0) {
                array[j + 1] = array[j];
                j--;
            }
            array[j + 1] = card;
        }
    }

    /** Positive when a sorts before b. */
    private static final int compare(CardSprite a, CardSprite b) {
        int c = 0;
        if (sortMode == 1) {
            c = a.group - b.group;
        }
        if (c == 0) {
            c = a.rank - b.rank;
        }
        if (c == 0) {
            c = a.suit - b.suit;
        }
        return sortAscending ? -c : c;
    }
}
