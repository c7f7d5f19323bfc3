import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Emulator.frames(10);
        assertEquals(1, GameFlow.state);
        for (int i = 1; i < digits.length(); i++) {
            Emulator.press(Emulator.digit(digits.charAt(i) - '0'));
            Emulator.frames(1);
        }
        Rounds.toNext(flow);
        assertEquals(hits + 1, flow.difficulty2);
    }
}
