import org.junit.Before;
import org.junit.Test;

/** The observation games (2, 7, 12, 14): a round with one right and one wrong answer. */
public class ObservationGamesTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    @Test
    public void trail() {
        Rounds.assertHitAndMiss(2);
    }

    @Test
    public void chemicals() {
        Rounds.assertHitAndMiss(7);
    }

    @Test
    public void bouncingShapes() {
        Rounds.assertHitAndMiss(12);
    }

    @Test
    public void faces() {
        Rounds.assertHitAndMiss(14);
    }
}
