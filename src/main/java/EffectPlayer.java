/*
 * Sound and vibration: each sound id plays as a short tone through MMAPI, and vibration goes to
 * the display. A host that cannot play stays silent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

public final class EffectPlayer {
    /** Note and length (ms) of each sound: 1 low result, 4 hit, 5 miss, 6 success. */
    private static final int[][] TONES = {{}, {55, 400}, {}, {}, {84, 120}, {48, 200}, {79, 300}};
    private static int volume = 100;
    /** Set once the host has failed to play a tone. */
    private static boolean silent;

    /** Sets up the player: the number of sounds and the volume level from 0 to 4. */
    public static void init(int sounds, int level) {
        volume = Math.min(100, level * 25);
    }

    /** Plays sound id on the channel (every caller uses channel 3). */
    public static void playSound(int channel, int id) {
        if (silent || id <= 0 || id >= TONES.length || TONES[id].length == 0 || volume == 0) {
            return;
        }
        try {
            Manager.playTone(TONES[id][0], TONES[id][1], volume);
        } catch (Throwable e) {
            // This host cannot play tones: stay silent from now on.
            silent = true;
        }
    }

    public static void vibrate(int ms) {
        try {
            Display.getDisplay(GameCanvas.midlet).vibrate(ms);
        } catch (Throwable e) {
            GameCanvas.log("no vibration " + e);
        }
    }
}
