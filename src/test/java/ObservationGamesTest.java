import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The observation games (2, 7, 12, 14): a round with one right and one wrong answer. */
public class ObservationGamesTest {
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
    public void trail() {
        hitAndMiss(2);
    }

    @Test
    public void chemicals() {
        hitAndMiss(7);
    }

    @Test
    public void bouncingShapes() {
        hitAndMiss(12);
    }

    @Test
    public void faces() {
        hitAndMiss(14);
    }
}
