import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Image together with a source region, a Sprite transform and optional ARGB buffers
 * for software scaling. Copies and regions share the same Image instead of duplicating its pixels.
 */
public final class SpriteImage {

    private Image image;
    private int transform;
    private int regionX;
    private int regionY;
    public int width;
    public int height;
    public boolean transformed;
    private int[] pixels;
    public int[] scaledPixels;
    public int scaledWidth;
    public int scaledHeight;
    private int cachedScaledWidth;
    private int cachedScaledHeight;

    /*
     * Makes an image out of raw data
     */
    public SpriteImage(byte[] data) {
        transform = 0; // Trans_NONE

        loadImage(data);
    }

    /*
     * Loads resource
     */
    public SpriteImage(String path) throws Exception {
        transform = 0; // Trans_NONE

        loadImage(GameCanvas.readResource(path));
    }

    /*
     * Create transformed copy of an image
     */
    public SpriteImage(SpriteImage other, int transform) {
        image = other.image;
        this.transform = transform;
        regionX = other.regionX;
        regionY = other.regionY;
        transformed = other.transformed;

        // MIDP transforms 4 to 7 are the quarter-turn variants, so width and height are stored as
        // the on-screen size and are swapped back when the source region is drawn.
        if (transform >= 4) { // Trans_ROT90
            width = other.height;
            height = other.width;
        } else {
            width = other.width;
            height = other.height;
        }
    }

    /*
     * Loads raw data into a suitable format
     */
    private void loadImage(byte[] data) {
        try {
            // If decoding fails, image stays null and width and height stay 0. The error is only
            // printed.
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
            System.out.println("DeviceImage :: Error loading " + data);
            System.out.println(e);
        }
    }

    /*
     * Splits existing image into smaller images using a rectangle
     */
    public SpriteImage(SpriteImage other, int x, int y, int w, int h) {
        width = (short) w;
        height = (short) h;

        image = other.image;
        regionX = x;
        regionY = y;

        // A rectangle that covers the whole source leaves transformed false, so drawing keeps the
        // plain drawImage path.
        if (regionX != 0 || regionY != 0 || width != other.width || height != other.height) {
            transformed = true;
        }
    }

    public SpriteImage[] splitColumns(int columns) {
        // Leftover pixels are dropped. For example, width 100 with 3 columns gives three 33-pixel
        // pieces and ignores the last pixel.
        return splitGrid(width / columns, height);
    }

    /*
     * Splits existing image into smaller sections
     */
    public SpriteImage[] splitGrid(int w, int h) {
        // A w or h of 0 throws ArithmeticException. Pieces are produced row by row, left to right.
        int columns = width / w;
        int rows = height / h;

        SpriteImage[] spriteImages = new SpriteImage[columns * rows];
        int k = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                spriteImages[k++] = new SpriteImage(this, x * w, y * h, w, h);
            }
        }

        return spriteImages;
    }

    /*
     * Draws the image in its correct co-ordinates
     */
    public final void drawTransformed(Graphics g, int x, int y, int anchor) {
        if (!transformed && transform == 0) {
            // General image drawing
            g.drawImage(image, x, y, anchor);
        } else {
            // The source rectangle is given in the image's own orientation, so a rotated sprite
            // passes height and width swapped.
            if (transform >= 4) {
                // Rotated image
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, anchor);
            } else {
                // Partial image
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
            }
        }
    }

    public final void drawAnchored(Graphics g, int x, int y) {
        // MIDP treats anchor 0 as TOP|LEFT.
        if (!transformed && transform == 0) {
            // General image drawing
            g.drawImage(image, x, y, 0);
        } else {
            if (transform >= 4) {
                // Rotated image
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // Partial image
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawAtRegion(Graphics g, int x, int y) {
        // Draws the whole shared image shifted so the region's top-left corner lands at (x, y). No
        // clip is set here.
        g.drawImage(image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * prerArgb - whether or not to keep an ARGB copy of the image
     */
    public SpriteImage(byte[] data, boolean prerArgb) {
        try {
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();

            if (prerArgb) {
                pixels = new int[width * height];

                // 1 32-bit integer per pixel, room for up to 150% scale
                scaledPixels = new int[(width * 150 / 100) * (height * 150 / 100)];
                // A scanlength of width fills pixels row by row, one ARGB int per pixel. For
                // example, a 40x30 image gives 1200 ints, and the scaled buffer is sized for
                // 60x45, which is 2700 ints.
                image.getRGB(pixels, 0, width, 0, 0, width, height);

                // A cached size of -1 never matches, so the first setScale always scales.
                cachedScaledWidth = cachedScaledHeight = -1;
            }
        } catch (Exception e) {
        }
    }

    public SpriteImage(byte[] data, boolean prerArgb, int preScaleX, int preScaleY) {
        try {
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();

            if (prerArgb) {
                pixels = new int[width * height];

                // 1 32-bit integer per pixel
                scaledPixels = new int[42 * 42];
                image.getRGB(pixels, 0, width, 0, 0, width, height);

                cachedScaledWidth = cachedScaledHeight = -1;
                // scaleTo writes preScaleX*preScaleY ints into a buffer of 42*42 = 1764. A larger
                // product throws inside the empty catch and leaves the sprite partly built.
                scaleTo(preScaleX, preScaleY);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 
     * @param data source pixels of a 42x42 image
     * @param preScaleX scaledWidth
     * @param preScaleY scaledHeight
     */
    public SpriteImage(int[] data, int preScaleX, int preScaleY) {
        // The size is fixed at 42x42, so data must hold at least 1764 pixels for scaling to read
        // from.
        pixels = new int[data.length];
        cachedScaledWidth = cachedScaledHeight = -1;
        width = height = 42;

        System.arraycopy(data, 0, pixels, 0, pixels.length);

        // 1 32-bit integer per pixel
        scaledPixels = new int[preScaleX * preScaleY];
        scaleTo(preScaleX, preScaleY);
    }

    public final void drawPixels(Graphics g, int x, int y) {
        g.drawRGB(scaledPixels, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
    }

    /*
     * Like drawPixels but manipulates the alpha values to achieve a "see-through" effect
     */
    public final void drawPixelsKeyed(Graphics g, int x, int y, int alpha) {
        int[] result = new int[scaledPixels.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = scaledPixels[i];

            // Split off the colour and pick an alpha for it
            int rgb = result[i] & 0xffffff;
            int a = 0;

            // Pure white and pure black become fully transparent. Every other colour gets the
            // given alpha, or 0 when alpha is 0 or less.
            if (0xffffff == rgb) {
                a = 0;
            } else if (0xffffffff == rgb) {
                a = 255;
            } else if (0 == rgb) {
                a = 0;
            } else if (alpha > 0) {
                a = alpha;
            }
            // For example, colour 0x336699 with alpha 128 gives 0x80336699. Alpha is expected to
            // be in the range 0 to 255.
            result[i] = rgb + (a << 24);
        }
        g.drawRGB(result, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
    }

    /*
     * Keyed scaling routine that allows easy scaling during game
     */
    private void scaleTo(int scaleX, int scaleY) {
        scaledWidth = scaleX;
        scaledHeight = scaleY;

        scalePixels(pixels, width, height, scaledPixels, scaledWidth, scaledHeight, scaledWidth, 0, 0);
    }

    /**
     * pos is a percentage, capped at 150 to match the scaled buffer sized for 150%. For example,
     * width 40 at 125 gives 50. This needs the ARGB copy, and the buffer must hold the scaled
     * width times the scaled height.
     */
    public final void setScale(int pos) {
        if (pos > 150) {
            pos = 150;
        }

        scaledWidth = width * pos / 100;
        scaledHeight = height * pos / 100;

        // The image is rescaled only when the size actually changes, so repeated calls with the
        // same percentage cost nothing.
        if (cachedScaledWidth != scaledWidth || cachedScaledHeight != scaledHeight) {
            // only scale on change
            cachedScaledWidth = scaledWidth;
            cachedScaledHeight = scaledHeight;

            scaleTo(scaledWidth, scaledHeight);
        }
    }

    /*
     * Scales an image in a given format
     * The algorithm used is a basic bitmap stretch blit.
     */
    private static void scalePixels(int[] src, int srcW, int srcH, int[] dest, int destW, int destH, int destOfScanSize, int destX, int destY) {
        // A zero width or height would divide by zero in the step computation, so nothing is drawn
        // in that case.
        if (destW != 0 && destH != 0) {
            int destIndex = 0;
            int yFraction = 0;

            int absDestW = Math.abs(destW);
            int absDestH = Math.abs(destH);

            // obtain scale ratio using fixed point arithmetic
            int xStep = (srcW << 16) / absDestW;
            int yStep = (srcH << 16) / absDestH;

            int rowSkip = 0;
            // The signs of the destination size choose how far destIndex jumps between rows.
            // Negative sizes walk the destination rows in reverse.
            if (destW > 0 && destH > 0) {
                rowSkip = destOfScanSize - absDestW;
            } else if (destW > 0 && destH < 0) {
                rowSkip = -destOfScanSize - absDestW;
            } else if (destW < 0 && destH > 0) {
                rowSkip = destOfScanSize + absDestW;
            } else if (destW < 0 && destH < 0) {
                rowSkip = -destOfScanSize + absDestW;
            }

            // copy row by row, advancing the source row in fixed point
            int start = 0;
            destIndex = destX + destY * destOfScanSize;
            for (int i = 0; i < absDestH; destIndex += rowSkip, yFraction += yStep, i++, start += (yFraction >> 16) * srcW) {
                int xPos = 0;
                for (int j = 0; j < absDestW; j++) {
                    dest[destIndex++] = src[start + (xPos >> 16)];
                    xPos += xStep;
                }
                // Whole source rows carried out of yFraction have already advanced start, so only
                // the fractional part is kept for the next row.
                yFraction &= 65535;
            }

        }
    }
}
