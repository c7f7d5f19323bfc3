import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The memory games (1, 3, 4, 9): a round with one right and one wrong answer. */
public class MemoryGamesTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    @Test
    public void boxCount() {
        Rounds.assertHitAndMiss(1);
    }

    @Test
    public void sequence() {
        Rounds.assertHitAndMiss(3);
    }

    @Test
    public void digits() {
        Rounds.assertHitAndMiss(4);
    }

    /**
     * Card order (9) counts an item once every card is open in order; a wrong card turns back
     * face down and costs only time.
     */
    @Test
    public void cardOrder() {
        GameFlow flow = Rounds.start(9);
        Rounds.toAnswer(flow);
        Rounds.answer(flow, true);
        Rounds.toNext(flow);
        assertEquals(1, flow.difficulty2);
        Rounds.toAnswer(flow);
        Rounds.answer(flow, false);
        int opened = -1;
        for (int i = 0; i < flow.cardStates.length; i++) {
            if (flow.cardStates[i] != 0) {
                opened = i;
            }
        }
        assertTrue(opened >= 0);
        Emulator.frames(40);
        assertEquals(0, flow.cardStates[opened]);
        assertEquals(1, flow.difficulty2);
        assertEquals(0, flow.missCount2);
        Rounds.toResults(flow);
        assertEquals(3, GameFlow.state);
        assertTrue(flow.offsetY > 0);
    }

    /**
     * Digits (4) draws a digit again when it repeats the one before, and the code text gets one
     * digit per choice.
     */
    @Test
    public void digitsRedrawRepeats() {
        GameFlow flow = Rounds.start(4);
        Rounds.toAnswer(flow);
        Rounds.answer(flow, true);
        String before = flow.codeText;
        GameCanvas.random = new java.util.Random() {
            int n;

            public int nextInt() {
                return n++ / 2;
            }
        };
        Rounds.toNext(flow);
        StringBuffer digits = new StringBuffer(before);
        for (int i = 0; i < flow.choices.length; i++) {
            digits.append(flow.choices[i]);
        }
        assertEquals(digits.toString(), flow.codeText);
    }
}
