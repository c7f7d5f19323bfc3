/*
 * Drives the demo build's main-menu entries and the demo menus shown before a round, on resume and
 * after time runs out, and checks how the demo URL is chosen from the JAD. URL requests are seen
 * through MicroEmulator's message log: a listener copies each logged text into a shared buffer,
 * and assertRequested polls that buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.jar.Attributes;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** A demo build (demo.jad): its main-menu entries, the demo menu before a round, the pause and time dialogs. */
public class DemoTest {
    /**
     * Its leading space marks the listener as registered, so later boots in the same run add no
     * second one.
     */
    private static final StringBuffer requests = new StringBuffer();

    private static void boot() throws Exception {
        Emulator.boot();
        synchronized (requests) {
            if (requests.length() == 0) {
                requests.append(' ');
                Message.addListener(new MessageListener() {
                    public void showMessage(int level, String title, String text, Throwable t) {
                        synchronized (requests) {
                            requests.append(text).append('\n');
                        }
                    }
                });
            }
        }
    }

    /** Waits for MicroEmulator to log the MIDlet's request to open the URL. */
    private static void assertRequested(String url) throws Exception {
        String line = "handle the following URL: " + url + "\n";
        // Polls up to 100 times at 20 ms, about two seconds, because the request may be logged
        // after the key press returns; on failure the message is the whole log.
        for (int i = 0; i < 100 && requests.toString().indexOf(line) < 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(requests.toString(), requests.toString().indexOf(line) >= 0);
    }

    @Test
    public void demoMenuBeforeTheRoundAndTimeDialogAfter() throws Exception {
        boot();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        // The first two main-menu entries are demo items 0 and 101, and pressing each one asks the
        // host to open a page.
        assertEquals(DemoConfig.getItem(0), GameCanvas.mainMenu.options[0]);
        assertEquals(DemoConfig.getItem(101), GameCanvas.mainMenu.options[1]);
        Emulator.press(Emulator.FIRE);
        assertRequested("http://localhost/buy");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertRequested("http://localhost/more");
        // Practice, game 0, Easy: the demo menu comes first and holds the round back
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertNull(GameCanvas.flow);
        assertSame(DemoConfig.getItem(2), GameCanvas.currentMenu);
        // playCount rises by one only once the right soft key lets the held-back round start.
        int plays = GameCanvas.playCount;
        Emulator.frames(30);
        Emulator.press(Emulator.SOFT_RIGHT);
        GameFlow flow = GameCanvas.flow;
        assertNotNull(flow);
        assertEquals(plays + 1, GameCanvas.playCount);
        // paused by the host, the round waits behind the pause dialog; its right soft key resumes it
        ((GameMIDlet) GameCanvas.midlet).pauseApp();
        ((GameMIDlet) GameCanvas.midlet).startApp();
        // Calls GameCanvas.stop again, so the test still drives every frame after the MIDlet is
        // resumed.
        Emulator.boot();
        assertSame(DemoConfig.getItem(3), GameCanvas.currentMenu);
        Emulator.frames(30);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(flow, GameCanvas.flow);
        assertNull(GameCanvas.currentMenu);
        // the round runs out of time; its results confirmed, the time dialog shows
        for (int i = 0; i < 3000 && GameFlow.state != 3; i++) {
            Emulator.frames(1);
        }
        for (int i = 0; i < 5 && GameCanvas.flow != null; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertNull(GameCanvas.flow);
        assertSame(DemoConfig.getItem(3), GameCanvas.currentMenu);
        // The time dialog's first line is text 295 filled with text 290, wrapped at 156.
        String text = GameCanvas.formatText(295, new String[] {GameCanvas.texts[290]});
        assertEquals(GameCanvas.wrapText(text, 156, 0)[0], GameCanvas.currentMenu.options[0]);
        Emulator.frames(30);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }

    /** The demo URL: ms-demoUrl, else Glu-Demo-URL, else the default page. */
    @Test
    public void demoUrlFallsBackThroughTheJad() throws Exception {
        boot();
        // Reaches MicroEmulator's Common instance and its private jad field by reflection, so the
        // test can edit the JAD attributes the MIDlet reads.
        java.lang.reflect.Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        java.lang.reflect.Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        instance.setAccessible(true);
        jad.setAccessible(true);
        Attributes properties = ((java.util.jar.Manifest) jad.get(instance.get(null))).getMainAttributes();
        String own = properties.getValue("ms-demoUrl");
        try {
            // Each request starts from state 1 with command 0. First the own demo URL wins over
            // the second attribute; with it removed, the second attribute is used; with that set
            // to a non-http value, the default page is used.
            properties.putValue("Glu-Demo-URL", "http://localhost/glu");
            DemoConfig.setState(1);
            DemoConfig.onCommand(0, null);
            assertRequested(own);
            properties.remove(new Attributes.Name("ms-demoUrl"));
            DemoConfig.setState(1);
            DemoConfig.onCommand(0, null);
            assertRequested("http://localhost/glu");
            properties.putValue("Glu-Demo-URL", "ftp://localhost/glu");
            DemoConfig.setState(1);
            DemoConfig.onCommand(0, null);
            assertRequested("http://www.games.example");
        } finally {
            // Puts the JAD and the state back, since the emulator stays booted for later tests.
            properties.putValue("ms-demoUrl", own);
            properties.remove(new Attributes.Name("Glu-Demo-URL"));
            DemoConfig.setState(1);
        }
    }
}
