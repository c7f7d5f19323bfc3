import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The life of a practice round, its scoring and the unlocking of difficulties. */
public class RoundTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    @After
    public void debugOff() {
        GameCanvas.debugMode = false;
    }

    private static void framesUntilState(int state) {
        for (int i = 0; i < 2000 && GameFlow.state != state; i++) {
            Emulator.frames(1);
        }
        assertEquals(state, GameFlow.state);
    }

    @Test
    public void practiceRoundFromIntroToResultsAndNextRound() {
        GameFlow flow = Rounds.start(0);
        assertTrue(GameCanvas.practiceMode);
        assertEquals(6, GameFlow.state);
        framesUntilState(4);
        framesUntilState(1);
        Rounds.answer(flow, true);
        Rounds.toNext(flow);
        Rounds.toAnswer(flow);
        Rounds.answer(flow, false);
        Rounds.toNext(flow);
        assertEquals(1, flow.difficulty2);
        assertEquals(1, flow.missCount2);
        int pointsBefore = GameCanvas.records.totalPoints;
        int played = GameCanvas.profile.gamesPlayed;
        // no more answers: the round's time runs out, the end banner shows, then the results
        framesUntilState(5);
        framesUntilState(3);
        Emulator.frames(1);
        assertEquals(3, flow.offsetY2);
        assertEquals(-1, flow.gapY);
        assertEquals(pointsBefore + flow.offsetY, GameCanvas.records.totalPoints);
        assertEquals(played + 1, GameCanvas.profile.gamesPlayed);
        int round = GameCanvas.roundIndex;
        for (int i = 0; i < 3 && GameCanvas.flow == flow; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertNotSame(flow, GameCanvas.flow);
        assertEquals(round + 1, GameCanvas.roundIndex);
        assertEquals(6, GameFlow.state);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(GameCanvas.flow);
        assertEquals(GameCanvas.texts[120], GameCanvas.currentMenu.options[GameCanvas.currentMenu.selected]);
    }

    /** Hits over par, less 1/(1.5 par) for each miss, give the percentage, grade and points. */
    @Test
    public void scoringCountsMissesAgainstPar() {
        GameCanvas.debugMode = true;
        GameFlow flow = Rounds.start(0);
        GameCanvas.records.unlocked[0][1] = false;
        Rounds.toAnswer(flow);
        Rounds.answer(flow, false);
        Rounds.toNext(flow);
        Rounds.toAnswer(flow);
        Rounds.answer(flow, false);
        Rounds.toNext(flow);
        Rounds.toAnswer(flow);
        // the debug key scores the round as if every item of par (11) had been right
        Emulator.press(Emulator.POUND);
        assertEquals(11, flow.difficulty2);
        assertEquals(2, flow.missCount2);
        assertEquals(87, flow.offsetY2);
        assertEquals(1, flow.gapY);
        assertEquals(878, flow.offsetY);
        assertFalse(GameCanvas.records.unlocked[0][1]);
    }

    /** Only a perfect round opens the next difficulty, listed on return; the record store keeps it. */
    @Test
    public void perfectRoundUnlocksNextDifficultyForGood() {
        GameCanvas.debugMode = true;
        GameFlow flow = Rounds.start(1);
        GameCanvas.records.unlocked[1][1] = false;
        Rounds.toAnswer(flow);
        Emulator.press(Emulator.POUND);
        assertEquals(100, flow.offsetY2);
        assertEquals(2, flow.gapY);
        assertEquals(1, GameCanvas.newDifficulty);
        assertTrue(Profile.load().unlocked[1][1]);
        // the difficulty menu the round returns to lists it
        Rounds.leave();
        assertEquals(2, GameCanvas.currentMenu.getOptionCount());
        assertSame(GameCanvas.texts[121], GameCanvas.currentMenu.options[1]);
    }

    /** The options menu switches the settings the games read, and the record store keeps them. */
    @Test
    public void optionsSwitchAndAreKept() {
        Rounds.leave();
        boolean photos = GameCanvas.settings.photosEnabled;
        int numbers = GameCanvas.settings.options[7];
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        Emulator.press(Emulator.UP, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.texts[4], GameCanvas.currentMenu.label);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(!photos, GameCanvas.settings.photosEnabled);
        assertEquals(numbers == 0 ? 1 : 0, GameCanvas.settings.options[7]);
        assertEquals(GameCanvas.formatText(8, new String[] {GameCanvas.texts[numbers == 0 ? 9 : 10]}),
                GameCanvas.currentMenu.options[1]);
        Profile kept = Profile.load();
        assertEquals(!photos, kept.photosEnabled);
        assertEquals(numbers == 0 ? 1 : 0, kept.options[7]);
    }
}
