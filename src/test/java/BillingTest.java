/*
 * Checks that when the JAD's billing property is 1, the three FIRE presses that would start a
 * round open the billing question instead, and that confirming its selected answer leaves no
 * round, puts the client back in state 0 and changes no unlock flag of game 0. Keys and frames go
 * through Emulator, and results are read from GameCanvas's static fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A build whose JAD sets billing to 1: a round asks to be paid for, and stays unpaid. */
public class BillingTest {
    @Test
    public void roundAsksTheBillingQuestionAndEndsUnpaid() throws Exception {
        Emulator.boot();
        assertEquals("1", GameCanvas.getAppProperty("billing"));
        // Cloned so that the comparison at the end sees the flags as they were before the
        // question.
        boolean[] unlocked = (boolean[]) GameCanvas.records.unlocked[0].clone();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertNull(GameCanvas.flow);
        Emulator.frames(2);
        assertEquals(2, GameCanvas.clientState);
        assertEquals(0, GameCanvas.pppGameType);
        assertEquals(GameCanvas.wrapText(GameCanvas.billingBody, 156, 0)[0], GameCanvas.currentMenu.options[0]);
        assertEquals(GameCanvas.texts[20], GameCanvas.currentMenu.options[GameCanvas.currentMenu.selected]);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals(GameCanvas.texts[19], GameCanvas.currentMenu.options[0]);
        assertNull(GameCanvas.flow);
        assertEquals(0, GameCanvas.clientState);
        assertArrayEquals(unlocked, GameCanvas.records.unlocked[0]);
    }
}
