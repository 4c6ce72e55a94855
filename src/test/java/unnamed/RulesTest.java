/*
 * Checks GameTable's hand rules without a server. cards builds card arrays from ids, and type and
 * compare call the private getCardType and compareHands by reflection. deal sets up a fresh table
 * so that playSelected, the hint, can be pressed again and again. Each playSelected call marks the
 * cards of its next proposal as hover and returns false once there is none left, and marked reads
 * those ranks back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the hand rests on: the hand types, their comparison and the hint's stages. Ranks: 0 is
 * the 3, 7 the 10, 10 the K, 11 the A, 12 the 2.
 */
public class RulesTest {

    private GameTable table = new GameTable(null);

    /** Cards of the given ranks, suit 0 unless a rank is given as rank + 13 * suit. */
    static CardSprite[] cards(int... ids) {
        // There are always 26 slots, and the ones past the given ids get id 52, so the rule
        // methods must rely on the count passed with the array and not on its length.
        CardSprite[] cards = new CardSprite[26];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new CardSprite(null);
            cards[i].setId(i < ids.length ? ids[i] : 52);
        }
        return cards;
    }

    private int type(int... ids) throws Exception {
        Method m = GameTable.class.getDeclaredMethod("getCardType", CardSprite[].class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(this.table, cards(ids), ids.length);
    }

    private int compare(int[] mine, int[] leader) throws Exception {
        Method m = GameTable.class.getDeclaredMethod("compareHands", CardSprite[].class,
                int.class, CardSprite[].class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(this.table, cards(mine), mine.length, cards(leader),
                leader.length);
    }

    @Test
    public void handTypes() throws Exception {
        // A card id is rank + 13 * suit: 5 and 18 share rank 5 and give type 2, while 5 and 6 are
        // different ranks and give 0, no hand.
        assertEquals(1, type(5));
        assertEquals(2, type(5, 18));
        assertEquals(0, type(5, 6));
        assertEquals(3, type(5, 18, 31));
        // K, 10 and 2 of any suits give type 12, while K, 10 and rank 3 give nothing.
        assertEquals(12, type(10, 7, 2 + 13));
        assertEquals(0, type(10, 7, 3));
        // Four of one rank gives 6, three with an odd card gives 4, two pairs give 7 and three
        // with a pair gives 5.
        assertEquals(6, type(4, 17, 30, 43));
        assertEquals(4, type(4, 17, 30, 1));
        assertEquals(7, type(4, 17, 3, 16));
        assertEquals(5, type(4, 17, 30, 1, 14));
        assertEquals(8, type(4, 17, 30, 3, 16, 29));
        assertEquals(7, type(4, 17, 3, 16, 2, 15));
        // Straights: 10 J Q K A holds, A 2 3 4 5 wraps round, J Q K A 2 does not.
        assertEquals(10, type(7, 8, 9, 10, 11 + 13));
        assertEquals(10, type(11, 12 + 13, 0, 1, 2));
        assertEquals(0, type(8, 9, 10, 11, 12 + 13));
        // Five ranks in a row in one suit give 11, one more than a mixed straight.
        assertEquals(11, type(3, 4, 5, 6, 7));
        assertEquals(9, type(4, 17, 30, 3, 16, 29, 1, 0));
    }

    @Test
    public void comparisons() throws Exception {
        // Same type: the top rank decides, and sizes must match.
        assertTrue(compare(new int[] { 6 }, new int[] { 5 }) > 0);
        assertTrue(compare(new int[] { 5 }, new int[] { 18 }) <= 0);
        assertTrue(compare(new int[] { 4, 5, 6, 7, 8 }, new int[] { 3, 4 + 13, 5, 6, 7 }) > 0);
        assertTrue(compare(new int[] { 4, 5, 6, 7, 8, 9 }, new int[] { 3, 17, 5, 6, 7 }) < 0);
        // Four of a kind: more cards win, else the rank; it beats every other type.
        assertTrue(compare(new int[] { 1, 14, 27, 40 }, new int[] { 0, 13, 26, 39 }) > 0);
        assertTrue(compare(new int[] { 1, 14, 27, 40 }, new int[] { 10, 7, 2 }) > 0);
        assertTrue(compare(new int[] { 1, 14, 27, 40 }, new int[] { 12 }) > 0);
        // 10-7-2 beats anything but four of a kind; a one-suit set beats a mixed one.
        assertTrue(compare(new int[] { 10, 7, 2 + 13 }, new int[] { 11, 24, 37 }) > 0);
        assertTrue(compare(new int[] { 10, 7, 2 + 13 }, new int[] { 0, 13, 26, 39 }) < 0);
        // With the same three ranks, a one-suit set beats the set whose K is in suit 1, but a
        // mixed set does not beat another mixed one.
        assertTrue(compare(new int[] { 10, 7, 2 }, new int[] { 10 + 13, 7, 2 }) > 0);
        assertTrue(compare(new int[] { 10, 7, 2 + 13 }, new int[] { 10 + 13, 7, 2 }) <= 0);
        // A straight flush beats a straight of its length; other types do not cross.
        assertTrue(compare(new int[] { 0, 1, 2, 3, 4 }, new int[] { 5, 6 + 13, 7, 8, 9 }) > 0);
        assertTrue(compare(new int[] { 5, 18 }, new int[] { 4 }) < 0);
    }

    /** A new turn: the hand of the given ids (13 slots, as the canvas has) and the leader (seat 1). */
    private void deal(int[] hand, int[] leader) {
        this.table = new GameTable(null);
        // copyOf cuts the 26 slots down to 13, and handCount, not the array, bounds the hand;
        // sorting before the hint fixes the order in which the hint walks it.
        this.table.handCards = Arrays.copyOf(cards(hand), 13);
        this.table.seats[0].handCount = hand.length;
        this.table.sortCardsBy(this.table.handCards, hand.length);
        // Only seat 1 has played, and lastLeader points at it, so the hint compares against those
        // cards.
        this.table.seatCards = new CardSprite[][] { cards(), cards(leader), cards(), cards() };
        this.table.seats[1].playedCount = leader.length;
        this.table.lastLeader = 1;
    }

    private String marked() {
        StringBuffer ranks = new StringBuffer();
        for (int i = 0; i < this.table.seats[0].handCount; i++) {
            if (this.table.handCards[i].hover) {
                ranks.append(this.table.handCards[i].rank).append(' ');
            }
        }
        return ranks.toString().trim();
    }

    @Test
    public void hintStages() throws Exception {
        // Singles above the leader's, lowest first, one rank up each press.
        deal(new int[] { 9, 3, 6, 1 }, new int[] { 2 });
        assertTrue(this.table.playSelected());
        // The leader played rank 2 and the sorted hand holds 1, 3, 6 and 9, so the first hint is 3
        // and the next one 6.
        assertEquals("3", marked());
        assertTrue(this.table.playSelected());
        assertEquals("6", marked());
        // No single beats a 2: the 10-7-2 stage, then four of a kind.
        deal(new int[] { 10, 7, 2 + 13, 4, 17, 30, 43, 0 }, new int[] { 12 });
        assertTrue(this.table.playSelected());
        // Against rank 12 no single wins, so the hint moves to the 10-7-2 hand and then to the
        // four 4s.
        assertEquals("10 7 2", marked());
        assertTrue(this.table.playSelected());
        assertEquals("4 4 4 4", marked());
        // Nothing at all: the search ends without a mark.
        deal(new int[] { 0, 1 }, new int[] { 12 });
        assertFalse(this.table.playSelected());
        assertEquals("", marked());
        // A pair needs a higher pair.
        deal(new int[] { 5, 18, 9, 3, 16 }, new int[] { 4, 17 });
        assertTrue(this.table.playSelected());
        assertEquals("5 5", marked());
        // Triple and one: the single may sit above the triple; no second triple, no more hints.
        deal(new int[] { 9, 4, 17, 30 }, new int[] { 1, 14, 27, 0 });
        assertTrue(this.table.playSelected());
        assertEquals("9 4 4 4", marked());
        // The 9 with three 4s beats three 1s with a 0; the hand has no other triple, so the second
        // press returns false.
        assertFalse(this.table.playSelected());
        // A full hand whose last two cards pair up: with one card, then with the pair.
        int[] full = { 5, 18, 31, 12, 11, 10, 9, 8, 7, 6, 4, 2, 15 };
        deal(full, new int[] { 1, 14, 27, 0 });
        assertTrue(this.table.playSelected());
        // The full hand ends with ids 2 and 15, a pair of rank 2; against a four-card lead the
        // hint adds one 2 to the 5s, and against a five-card lead it adds the pair.
        assertEquals("5 5 5 2", marked());
        deal(full, new int[] { 1, 14, 27, 0, 13 });
        assertTrue(this.table.playSelected());
        assertEquals("5 5 5 2 2", marked());
    }
}
