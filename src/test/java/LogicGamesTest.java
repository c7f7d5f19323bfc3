import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The logic games (5, 8, 11, 15): a round with one right and one wrong answer. */
public class LogicGamesTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    @Test
    public void windowWalk() {
        Rounds.assertHitAndMiss(5);
    }

    @Test
    public void ufos() {
        Rounds.assertHitAndMiss(8);
    }

    @Test
    public void blocks() {
        Rounds.assertHitAndMiss(11);
    }

    @Test
    public void leaves() {
        Rounds.assertHitAndMiss(15);
    }

    /** A choice key beyond the number of options on screen is no answer. */
    @Test
    public void keyBeyondTheOptionsIsIgnored() {
        GameFlow flow = Rounds.start(15);
        Rounds.toAnswer(flow);
        assertTrue(flow.gamePhase < 4);
        Emulator.press(Emulator.DOWN);
        Emulator.frames(5);
        assertEquals(1, GameFlow.state);
        assertEquals(0, flow.difficulty2 + flow.missCount2);
    }
}
