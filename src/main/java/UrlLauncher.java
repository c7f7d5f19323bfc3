/*
 * Opens a web page for the player: asks the host, through the engine's MIDlet, to handle the URL.
 */
public final class UrlLauncher {
    /** Throws when there is no URL or the host can't take the request. */
    public static void open(int mode, String url) throws Exception {
        if (url == null) {
            throw new IllegalArgumentException("no URL to open");
        }
        GameCanvas.midlet.platformRequest(url);
    }
}
