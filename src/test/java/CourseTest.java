/*
 * Checks a course started from the main menu's second entry: its four games are played in order to
 * their results, and the last results screen holds the wrapped rank text. The course then ends
 * with no unlock flag changed and its results saved to the Profile. A second test checks where
 * saveCourseResults puts a total in the rank table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A course: one game of each category in turn, its results kept and ranked. */
public class CourseTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    @Test
    public void courseFromMenuPlaysEachCategoryAndKeepsItsResults() {
        Rounds.leave();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.courseMode);
        assertEquals(4, GameCanvas.courseGames.length);
        // Flag 1 of each of the 16 games is kept so the end can show that the course changed none
        // of them.
        boolean[] wasUnlocked = new boolean[16];
        for (int g = 0; g < 16; g++) {
            wasUnlocked[g] = GameCanvas.records.unlocked[g][1];
        }
        for (int step = 0; step < 4; step++) {
            int game = GameCanvas.courseGames[step];
            // cellValues gives each course game its step, so the game played at step 2 holds 2.
            assertEquals(step, GameFlow.cellValues[game]);
            GameFlow flow = GameCanvas.flow;
            assertEquals(game, flow.phase);
            Rounds.toResults(flow);
            assertEquals(3, GameFlow.state);
            if (step == 3) {
                String rank = GameCanvas.getRankPosition() == 0 ? GameCanvas.getText(152)
                        : GameCanvas.formatText(153, new String[] {GameCanvas.getEntryName(), "" + GameCanvas.getRankPosition()});
                // Rank position 0 means unranked and shows text 152; either text is wrapped at 114
                // minus 10, and the screen must hold exactly that many lines.
                assertEquals(GameCanvas.wrapText(rank, 114 - 10, 0).length, flow.textLines.length);
            }
            for (int i = 0; i < 4 && GameCanvas.flow == flow; i++) {
                Emulator.press(Emulator.FIRE);
            }
        }
        assertNull(GameCanvas.flow);
        assertFalse(GameCanvas.courseMode);
        for (int g = 0; g < 16; g++) {
            assertEquals(wasUnlocked[g], GameCanvas.records.unlocked[g][1]);
        }
        Profile again = Profile.load();
        assertArrayEquals(GameCanvas.courseResults, again.courseResults);
        assertTrue(again.rankTotals[0] > 0);
    }

    /** A course places by its total above every lower one; below the last place it is not ranked. */
    @Test
    public void courseRankingPlacesByTotal() {
        Profile records = GameCanvas.records;
        // Totals fall by 100 per place, and for the asserts to hold RANKS is 5, so the table reads
        // 500, 400, 300, 200, 100. A total of 240 goes in at index 3, 4th place, pushing 200 down
        // and dropping 100. A total of 40 is below the last place, so its position is 0 and the
        // table stays as it is.
        for (int i = 0; i < Profile.RANKS; i++) {
            records.rankTotals[i] = 100 * (Profile.RANKS - i);
        }
        records.saveCourseResults(new int[] {60, 60, 60, 60, 0, 0, 0, 0});
        assertEquals(4, GameCanvas.getRankPosition());
        assertSame(records.profileName, GameCanvas.getEntryName());
        assertEquals(240, records.rankTotals[3]);
        assertEquals(200, records.rankTotals[4]);
        records.saveCourseResults(new int[] {10, 10, 10, 10, 0, 0, 0, 0});
        assertEquals(0, GameCanvas.getRankPosition());
        assertEquals(200, records.rankTotals[Profile.RANKS - 1]);
    }
}
