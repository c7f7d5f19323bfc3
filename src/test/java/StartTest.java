/*
 * Boots the emulator, shows the main menu and checks that the display holds the canvas at 176 by
 * 220 pixels, the MIDlet-Name property, and that the first entry is the practice command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainMenuShowsAndKeysMoveItsSelection() throws Exception {
        Emulator.boot();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        assertSame(GameCanvas.canvas, Display.getDisplay(GameCanvas.midlet).getCurrent());
        assertEquals(176, GameCanvas.canvas.getWidth());
        assertEquals(220, GameCanvas.canvas.getHeight());
        assertEquals("Brain Games", GameCanvas.midlet.getAppProperty("MIDlet-Name"));
        // a full build: no demo entries, Practice comes first
        assertEquals(GameCanvas.texts[GameCanvas.CMD_PRACTICE], GameCanvas.mainMenu.options[0]);
        // DOWN must raise the selection by one and UP must bring it back, so the start position
        // isn't hard-coded.
        int first = GameCanvas.mainMenu.selected;
        Emulator.press(Emulator.DOWN);
        assertEquals(first + 1, GameCanvas.mainMenu.selected);
        Emulator.press(Emulator.UP);
        assertEquals(first, GameCanvas.mainMenu.selected);
    }
}
