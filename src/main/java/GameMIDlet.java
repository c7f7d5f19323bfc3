/*
 * The MIDlet: puts the engine's canvas on the display and runs or stops its frame loop.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        GameCanvas.start(this);
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }
}
