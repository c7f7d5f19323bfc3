import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Picross (game 17): a 5x5 puzzle of level 1 chosen from the menu, won or lost. */
public class PicrossTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    /** Picross, the menu's level + 1, puzzle sub + 1, from the main menu, until the board takes keys. */
    private static void startPuzzle(int level, int sub) {
        Rounds.leave();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, level);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, sub);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, GameCanvas.flow.phase);
        for (int i = 0; i < 200 && GameFlow.state != 1; i++) {
            Emulator.frames(1);
        }
        assertEquals(1, GameFlow.state);
        assertEquals(2, PicrossScreen.screenState);
    }

    private static Object board(String name) throws Exception {
        Field f = PicrossScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int moves() throws Exception {
        return ((Integer) board("movesRemaining")).intValue();
    }

    /** Moves the cursor to the cell and fills it with the left soft key. */
    private static void fill(int col, int row) throws Exception {
        moveTo(col, row);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.frames(2);
    }

    private static void moveTo(int col, int row) throws Exception {
        for (int i = 0; i < 20 && ((Integer) board("cursorCol")).intValue() != col; i++) {
            Emulator.press(((Integer) board("cursorCol")).intValue() < col ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int i = 0; i < 20 && ((Integer) board("cursorRow")).intValue() != row; i++) {
            Emulator.press(((Integer) board("cursorRow")).intValue() < row ? Emulator.DOWN : Emulator.UP);
        }
    }

    /** Fills every cell of the solution, then lets the reveal run to the won screen. */
    private static void solve() throws Exception {
        int[][] solution = (int[][]) board("solution");
        for (int col = 0; col < solution.length; col++) {
            for (int row = 0; row < solution[0].length; row++) {
                if (solution[col][row] == 1) {
                    fill(col, row);
                }
            }
        }
        for (int i = 0; i < 1000 && PicrossScreen.screenState != 4; i++) {
            Emulator.frames(1);
        }
        assertEquals(4, PicrossScreen.screenState);
    }

    private static void confirmToMenu() {
        for (int i = 0; i < 4 && GameCanvas.flow != null; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertNull(GameCanvas.flow);
        assertEquals(GameCanvas.texts[308], GameCanvas.currentMenu.options[0]);
    }

    @Test
    public void solvingShowsTheWonScreenAndKeepsTheRecord() throws Exception {
        startPuzzle(0, 0);
        int solved = PicrossScreen.solvedCount;
        solve();
        assertEquals(3, GameFlow.state);
        assertEquals(solved + 1, PicrossScreen.solvedCount);
        assertTrue((PicrossScreen.solvedFlags[0] & 2) != 0);
        confirmToMenu();
        PicrossScreen.solvedFlags[0] = 0;
        PicrossScreen.solvedCount = 0;
        Profile.load();
        assertTrue((PicrossScreen.solvedFlags[0] & 2) != 0);
        assertEquals(solved + 1, PicrossScreen.solvedCount);
    }

    /** The won screen of a 15x15 puzzle: the picture, then its lines, all above the soft-key bar. */
    @Test
    public void wonScreenOfALargePuzzleEndsAboveTheSoftKeyBar() throws Exception {
        startPuzzle(2, 0);
        assertEquals(15, ((int[][]) board("solution")).length);
        solve();
        int pictureHeight = ((javax.microedition.lcdui.Image) board("previewImage")).getHeight();
        int lastLineEnd = 220 / 7 * 2 + pictureHeight + 20 + PicrossScreen.statusLines.length * GameCanvas.fontHeights[0];
        assertTrue(PicrossScreen.statusLines.length >= 4);
        assertTrue(lastLineEnd <= 220 - GameCanvas.barSprites[0].height);
    }

    @Test
    public void wrongFillsUseUpTheMovesAndFail() throws Exception {
        startPuzzle(0, 0);
        int[][] solution = (int[][]) board("solution");
        int failed = PicrossScreen.failCount;
        int left = moves();
        // the zoom key enlarges the cells, and a cross held on an empty cell costs no move
        int size = ((Integer) board("cellSize")).intValue();
        Emulator.press(Emulator.STAR);
        Emulator.frames(20);
        assertTrue(((Integer) board("cellSize")).intValue() > size);
        int emptyCol = 0;
        while (solution[emptyCol][0] == 1) {
            emptyCol++;
        }
        moveTo(emptyCol, 0);
        GameCanvas.canvas.keyPressed(Emulator.FIRE);
        Emulator.frames(3);
        GameCanvas.canvas.keyReleased(Emulator.FIRE);
        assertEquals(2, ((int[][]) board("cellStates"))[emptyCol][0]);
        assertEquals(left, moves());
        for (int col = 0; col < 5 && PicrossScreen.screenState == 2; col++) {
            for (int row = 0; row < 5 && PicrossScreen.screenState == 2; row++) {
                if (solution[col][row] == 0 && !(col == emptyCol && row == 0)) {
                    fill(col, row);
                    if (PicrossScreen.screenState == 2) {
                        assertEquals(--left, moves());
                    }
                }
            }
        }
        assertEquals(5, PicrossScreen.screenState);
        assertEquals(3, GameFlow.state);
        assertEquals(failed, PicrossScreen.failCount);
        confirmToMenu();
        assertNull(GameCanvas.miniGame);
    }

    /** The runs of filled cells along a line, in order. */
    private static int[] runs(int[] line) {
        int[] runs = new int[line.length / 2 + 1];
        int count = 0;
        int n = 0;
        for (int i = 0; i <= line.length; i++) {
            if (i < line.length && line[i] == 1) {
                count++;
            } else if (count > 0) {
                runs[n++] = count;
                count = 0;
            }
        }
        return runs;
    }

    /**
     * The clues of a column are its runs from the bottom up, those of a row its runs from the
     * left; a line whose runs are all filled is done, one still open is not.
     */
    @Test
    public void cluesCountRunsAndFilledLinesAreDone() throws Exception {
        startPuzzle(0, 4);
        int[][] solution = (int[][]) board("solution");
        int[][] rowClues = (int[][]) board("rowClues");
        int[][] colClues = (int[][]) board("colClues");
        for (int i = 0; i < 5; i++) {
            int[] column = new int[5];
            int[] row = new int[5];
            for (int j = 0; j < 5; j++) {
                column[j] = solution[i][4 - j];
                row[j] = solution[j][i];
            }
            assertArrayEquals(runs(column), rowClues[i]);
            assertArrayEquals(runs(row), colClues[i]);
        }
        int line = 0;
        while (colClues[line][0] == 0) {
            line++;
        }
        for (int col = 0; col < 5; col++) {
            if (solution[col][line] == 1) {
                fill(col, line);
            }
        }
        boolean[] colDone = (boolean[]) board("colDone");
        assertTrue(colDone[line]);
        for (int other = 0; other < 5; other++) {
            if (other != line && colClues[other][0] != 0) {
                assertTrue(!colDone[other]);
            }
        }
    }

    /** A cross held on an empty cell runs to its end, leaving its slot at frame 0 for the next effect. */
    @Test
    public void crossEffectEndsAtFrameZero() throws Exception {
        startPuzzle(0, 0);
        int[][] solution = (int[][]) board("solution");
        int emptyCol = 0;
        while (solution[emptyCol][0] == 1) {
            emptyCol++;
        }
        moveTo(emptyCol, 0);
        Effect cross = GameCanvas.effects[GameCanvas.nextEffectSlot()];
        GameCanvas.canvas.keyPressed(Emulator.FIRE);
        Emulator.frames(3);
        GameCanvas.canvas.keyReleased(Emulator.FIRE);
        assertEquals(1, cross.state);
        Emulator.frames(30);
        assertEquals(0, cross.state);
        assertEquals(0, cross.frame);
    }

    /** The top clue strip holds every column's clue stack, the last column's six runs too. */
    @Test
    public void topClueStripHoldsTheLastColumnsStack() throws Exception {
        startPuzzle(12, 3);
        int[][] rowClues = (int[][]) board("rowClues");
        int runs = 0;
        while (runs < rowClues[14].length && rowClues[14][runs] != 0) {
            runs++;
        }
        assertEquals(6, runs);
        int lineHeight = GameCanvas.fontHeights[4 + ((Integer) board("fontOffset")).intValue()] + 1;
        int stripBottom = ((Integer) board("boardY")).intValue() - ((Integer) board("clueMarginY")).intValue() * 2;
        assertTrue(stripBottom - ((Integer) board("headerHeight")).intValue() >= runs * lineHeight);
    }
}
