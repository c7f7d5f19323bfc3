import org.junit.Test;

public class ScratchTest {
    static void dump(String name) throws Exception {
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) GameCanvas.class.getDeclaredField("buffer").get(null);
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(176, 220, java.awt.image.BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, 176, 220, px, 0, 176);
        javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/" + name + ".png"));
    }

    @Test
    public void explore() throws Exception {
        Emulator.boot();
        int game = Integer.getInteger("game", 0);
        GameFlow flow = Rounds.start(game);
        Emulator.frames(90);
        System.out.println("TEXT0 " + game + " " + (flow.textLines == null ? "-" : String.join("|", flow.textLines)));
        Rounds.toAnswer(flow);
        Emulator.frames(3);
        System.out.println("TEXT1 " + game + " " + (flow.textLines == null ? "-" : String.join("|", flow.textLines)));
        dump("b" + game + "a");
        Rounds.answer(flow, true);
        Emulator.frames(3);
        dump("b" + game + "b");
        Rounds.toResults(flow);
        Emulator.frames(60);
        dump("b" + game + "c");
    }
}
