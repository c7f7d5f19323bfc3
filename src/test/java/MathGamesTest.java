/*
 * Plays each math game through Rounds.assertHitAndMiss. It then checks that a typed two-digit
 * answer is judged only after its last digit. It also checks that game 13 draws two weights of one
 * pan on different rows, by calling GameFlow's private drawCountingObjects with a Graphics that
 * records each string's y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The math games (0, 6, 10, 13): a round with one right and one wrong answer. */
public class MathGamesTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    @Test
    public void missingNumber() {
        Rounds.assertHitAndMiss(0);
    }

    @Test
    public void vanishingBoxes() {
        Rounds.assertHitAndMiss(6);
    }

    @Test
    public void formulaCards() {
        Rounds.assertHitAndMiss(10);
    }

    @Test
    public void balance() {
        Rounds.assertHitAndMiss(13);
    }

    /** A typed number is judged only once it is complete; a wrong first digit ends it at once. */
    @Test
    public void typedAnswerWaitsForItsLastDigit() {
        GameFlow flow = Rounds.start(0);
        Rounds.toAnswer(flow);
        int answer = flow.answer;
        // Answers right and moves on until an item has a two-digit answer, for at most 40 items;
        // the assert after the loop fails if none came.
        for (int item = 0; answer < 10 && item < 40; item++) {
            // only a two-digit answer shows the rule; take the next item
            Rounds.answer(flow, true);
            Rounds.toNext(flow);
            Rounds.toAnswer(flow);
            answer = flow.answer;
        }
        assertTrue(answer >= 10);
        int hits = flow.difficulty2;
        String digits = "" + answer;
        Emulator.press(Emulator.digit(digits.charAt(0) - '0'));
        // Ten frames after a right first digit GameFlow.state is still 1, so no answer has been
        // judged yet.
        Emulator.frames(10);
        assertEquals(1, GameFlow.state);
        for (int i = 1; i < digits.length(); i++) {
            Emulator.press(Emulator.digit(digits.charAt(i) - '0'));
            Emulator.frames(1);
        }
        Rounds.toNext(flow);
        // difficulty2, read before typing, counts right answers, so one complete right answer adds
        // exactly one.
        assertEquals(hits + 1, flow.difficulty2);
    }

    /** Game 13: a one-digit weight followed by a two-digit one in a pan are drawn apart. */
    @Test
    public void balanceDrawsEachWeightOfAPanInItsOwnPlace() throws Exception {
        GameFlow flow = Rounds.start(13);
        Rounds.toAnswer(flow);
        // Pan 1's zero weights draw no string, since only two strings are expected, one for 4 and
        // one for 15.
        flow.panValues[0] = new int[] {4, 15};
        flow.panValues[1] = new int[] {0, 0};
        final java.util.Vector rows = new java.util.Vector();
        // Each overridden method except drawString does nothing; drawString only records the y it
        // was given.
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                rows.addElement(new Integer(y));
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }
        };
        java.lang.reflect.Method draw = GameFlow.class.getDeclaredMethod("drawCountingObjects", Graphics.class);
        draw.setAccessible(true);
        draw.invoke(flow, g);
        assertEquals(2, rows.size());
        assertTrue(!rows.elementAt(0).equals(rows.elementAt(1)));
    }
}
