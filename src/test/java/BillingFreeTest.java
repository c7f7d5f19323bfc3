import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A build whose JAD sets billing to anything but 1: the service lets the round start. */
public class BillingFreeTest {
    @Test
    public void roundStartsWhenBillingIsNotSet() throws Exception {
        Emulator.boot();
        assertEquals("0", GameCanvas.getAppProperty("billing"));
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertNotNull(GameCanvas.flow);
        assertEquals(0, GameCanvas.flow.phase);
        assertEquals(0, GameCanvas.clientState);
    }
}
