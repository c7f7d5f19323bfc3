import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Boots the real MIDlet once in MicroEmulator's Headless mode, then stops the engine's own
 * loop so that a test drives the frames and the keys itself.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
    private static boolean booted;

    static synchronized void boot() throws Exception {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", System.getProperty("jad", "game.jad")});
            long until = System.currentTimeMillis() + 20000;
            while ((GameCanvas.canvas == null || Display.getDisplay(GameCanvas.midlet).getCurrent() != GameCanvas.canvas)
                    && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            booted = true;
        }
        GameCanvas.stop();
    }

    /** Presses and releases a key around one frame, as a player's short press does. */
    static void press(int keyCode) {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(1);
        GameCanvas.canvas.keyReleased(keyCode);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.step();
        }
    }

    static int digit(int d) {
        return Canvas.KEY_NUM0 + d;
    }
}
