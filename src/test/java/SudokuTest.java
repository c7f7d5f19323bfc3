/*
 * Before each test, starts the sudoku round from the main menu and waits until it accepts input.
 * The tests then check that a board filled with the solution ends the round and stores a best
 * time, that a given cell ignores a typed digit, and that a wrong digit keeps the round running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The sudoku (game 16): fill the open cells of a board from the menu. */
public class SudokuTest {
    private GameFlow flow;

    @Before
    public void startFromMenu() throws Exception {
        Emulator.boot();
        Rounds.leave();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        // Two DOWN presses from the top, then one FIRE, must open phase 16 directly.
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        flow = GameCanvas.flow;
        assertEquals(16, flow.phase);
        for (int i = 0; i < 300 && GameFlow.state != 1; i++) {
            Emulator.frames(1);
        }
        assertEquals(1, GameFlow.state);
    }

    /** Moves the cursor to the cell and types the digit. */
    private void fill(int cell, int digit) {
        // The row is cell / 9 and the column is cell % 9, so cell 40 is row 4, column 4. Each loop
        // gives up after nine presses.
        for (int i = 0; i < 9 && flow.cursorRow != cell / 9; i++) {
            Emulator.press(flow.cursorRow < cell / 9 ? Emulator.DOWN : Emulator.UP);
        }
        for (int i = 0; i < 9 && flow.cursorCol != cell % 9; i++) {
            Emulator.press(flow.cursorCol < cell % 9 ? Emulator.RIGHT : Emulator.LEFT);
        }
        Emulator.press(Emulator.digit(digit));
        Emulator.frames(12);
    }

    /**
     * Returns the highest index whose flag isn't 2, or -1 if every cell has flag 2.
     */
    private int lastOpenCell() {
        int last = -1;
        for (int cell = 0; cell < 81; cell++) {
            if (flow.cellFlags[cell] != 2) {
                last = cell;
            }
        }
        return last;
    }

    @Test
    public void solvedBoardEndsTheRoundWithItsTimeKept() {
        for (int cell = 0; cell < 81; cell++) {
            if (flow.cellFlags[cell] != 2) {
                fill(cell, flow.solution[cell]);
            }
        }
        for (int i = 0; i < 200 && GameFlow.state != 3; i++) {
            Emulator.frames(1);
        }
        assertEquals(3, GameFlow.state);
        int time = flow.offsetX;
        assertTrue(time > 0);
        int kept = Profile.load().bestValues[16][0];
        // The stored best must exist and be no greater than this round's time.
        assertTrue(kept > 0 && kept <= time);
        for (int i = 0; i < 4 && GameCanvas.flow == flow; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertNull(GameCanvas.flow);
    }

    /** A given cell keeps its digit, and a board with a wrong digit is not taken as solved. */
    @Test
    public void givensStayAndWrongBoardIsNotAccepted() {
        int given = 0;
        while (flow.cellFlags[given] != 2) {
            given++;
        }
        // solution % 9 + 1 always differs from the solution digit: 9 becomes 1, and 4 becomes 5.
        int digit = flow.solution[given] % 9 + 1;
        fill(given, digit);
        assertEquals(flow.solution[given], flow.board[given]);
        int last = lastOpenCell();
        // Every open cell before the last gets its right digit, so the only wrong one is in the
        // last cell. State 1 must hold until that cell is corrected.
        for (int cell = 0; cell < last; cell++) {
            if (flow.cellFlags[cell] != 2) {
                fill(cell, flow.solution[cell]);
            }
        }
        fill(last, flow.solution[last] % 9 + 1);
        Emulator.frames(40);
        assertEquals(1, GameFlow.state);
        fill(last, flow.solution[last]);
        Emulator.frames(40);
        assertTrue(GameFlow.state != 1);
    }
}
