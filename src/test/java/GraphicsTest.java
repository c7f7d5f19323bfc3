import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sprites and frame textures drawn onto an off-screen image, as a round draws them. */
public class GraphicsTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** A sprite with only a png (no .sg) plays its one frame and draws like the png itself. */
    @Test
    public void plainPngSpriteAnimatesAndDraws() throws Exception {
        AnimatedSprite sprite = new AnimatedSprite("topbar");
        sprite.advance(150);
        assertTrue(sprite.finished);
        Image drawn = Image.createImage(176, 220);
        sprite.draw(drawn.getGraphics(), 0, 30);
        Image expected = Image.createImage(176, 220);
        byte[] png = GameCanvas.readResource("topbar.png");
        expected.getGraphics().drawImage(Image.createImage(png, 0, png.length), 0, 30, Graphics.TOP | Graphics.LEFT);
        assertArrayEquals(pixels(expected), pixels(drawn));
    }

    /** A frame split from a sheet, drawn in the column, is centred on x 88 and the given y. */
    @Test
    public void splitFrameDrawsCentredInTheColumn() throws Exception {
        Texture frame = new Texture("cards.png").split(33, 30)[5];
        Image drawn = Image.createImage(176, 220);
        frame.drawInColumn(drawn.getGraphics(), 0, 110, 0);
        Image expected = Image.createImage(176, 220);
        frame.draw(expected.getGraphics(), 88 - 33 / 2, 110 - 30 / 2);
        assertArrayEquals(pixels(expected), pixels(drawn));
    }
}
