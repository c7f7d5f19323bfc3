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

    private static void hitAndMiss(int game) {
        int[] counts = Rounds.playHitAndMiss(game);
        assertEquals(game, counts[0]);
        assertEquals(1, counts[1]);
        assertEquals(1, counts[2]);
        assertEquals(3, GameFlow.state);
        assertTrue(GameCanvas.flow.offsetY > 0);
    }

    @Test
    public void windowWalk() {
        hitAndMiss(5);
    }

    @Test
    public void ufos() {
        hitAndMiss(8);
    }

    @Test
    public void blocks() {
        hitAndMiss(11);
    }

    @Test
    public void leaves() {
        hitAndMiss(15);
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
