/*
 * Wraps an LCDUI Image so that one loaded sheet can serve many frame textures, each a rectangle
 * given by an offset and a size and drawn through a temporary clip. A second mode keeps the
 * image's ARGB pixels: setScale() resamples them into a buffer by nearest neighbour, and
 * drawScaled() rewrites that buffer's alpha and draws it with drawRGB. Frames share the source
 * Image. Only the byte-scaling constructor fills pixels and scaledPixels, so setScale and
 * drawScaled need a texture built that way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an image<br>
 * The primary feature is the ability to split a large texture containing many
 * smaller frames
 */
public final class Texture
{
	/** x offset of the frame in the source image */
	private int offsetX;
	/** y offset of the frame in the source image */
	private int offsetY;
	/** width of the texture */
	public int width;
	/** height of the texture */
	public int height;
	/** source image */
	private Image image;
	/**
	 * True when the frame covers less than the whole source, so drawing must clip to it.
	 */
	private boolean clipped;

	/**
	 * Source ARGB pixels, row-major, with a row stride equal to width.
	 */
	private int[] pixels;
	/**
	 * Sized for 150 percent in each direction, which is why setScale caps the factor at 150.
	 */
	private int[] scaledPixels;
	public int scaledWidth;
	public int scaledHeight;
	/**
	 * Size of the last resample; the constructor sets it to -1 so that the first setScale always
	 * resamples.
	 */
	private int lastScaledWidth;
	private int lastScaledHeight;

	/**
	 * @param data
	 */
	public Texture(byte[] data)
	{
		loadImage(data);
	}

	/**
	 * Creates a texture sharing the image of another one; orientations from 4
	 * on swap width and height
	 * 
	 * @param s
	 * @param orientation
	 */
	public Texture(Texture s, int orientation)
	{
		image = s.image;
		offsetX = s.offsetX;
		offsetY = s.offsetY;
		clipped = s.clipped;

		// Orientations 4 and up swap width and height; the offsets are copied unchanged.
		if (orientation >= 4)
		{
			width = s.height;
			height = s.width;
		}
		else
		{
			width = s.width;
			height = s.height;
		}
	}

	public Texture(String path)
	{
		loadImage(GameCanvas.readResource(path));
	}

	/**
	 * Loads a texture and checks for failures
	 * 
	 * @param imageData
	 */
	private void loadImage(byte[] imageData)
	{
		// A failed decode is swallowed, leaving image null and both sizes 0.
		try
		{
			image = Image.createImage( imageData, 0, imageData.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Creates a frame from a region of another texture
	 * 
	 * @param img
	 * @param _offsetX
	 * @param _offsetY
	 * @param w
	 * @param h
	 */
	public Texture(Texture img, int _offsetX, int _offsetY, int w, int h)
	{
		width = (short) w;
		height = (short) h;
		image = img.image;

		offsetX = _offsetX;
		offsetY = _offsetY;

		// A frame equal to the whole image, e.g. split(width, height), is not clipped and draws
		// without changing the clip.
		if (offsetX != 0 || offsetY != 0 || width != img.width
			|| height != img.height)
		{
			clipped = true;
		}
	}

	public Texture(byte[] imgData, boolean useByteScaling)
	{
		try
		{
			image = Image.createImage( imgData, 0, imgData.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
			pixels = new int[width * height];
			// Example: a 40 by 20 image gets 60 * 30 = 1800 slots.
			scaledPixels = new int[width * 150 / 100 * (height * 150 / 100)];
			image.getRGB( pixels, 0, width, 0, 0, width, height);

			lastScaledHeight = -1;
			lastScaledWidth = -1;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Splits the texture into smaller textures
	 * 
	 * @param nb
	 * @return Texture[]
	 */
	public final Texture[] splitColumns(int nb)
	{
		// Integer division drops leftover columns; e.g. width 100 split into 3 gives cells 33 wide
		// and leaves one pixel column uncovered.
		int cellWidth = (width / nb);
		int cellHeight = height;
		return split(cellWidth, cellHeight);
	}

	/**
	 * Splits the texture
	 * 
	 * @param w
	 * @param h
	 * 
	 * @return Texture[]
	 */
	public final Texture[] split(int w, int h)
	{
		int nbW = width / w;
		int nbH = height / h;
		Texture[] frames = new Texture[nbW * nbH];

		int index = 0;
		// Frames are numbered row by row, so index = j * nbW + i.
		for (int j = 0; j < nbH; j++)
		{
			for (int i = 0; i < nbW; i++)
			{
				int oX = i * w;
				int oY = j * h;
				frames[index++] = new Texture(this, oX, oY, w, h);
			}
		}
		return frames;
	}

	/**
	 * Draws the current texture centred on x = 88
	 * 
	 * @param g
	 * @param index
	 * @param FOP
	 * @param HOP
	 */
	public final void drawInColumn(Graphics g, int index, int FOP, int HOP)
	{
		if (clipped)
		{
			// The previous clip is saved and restored so this frame's clip does not carry over
			// into later drawing.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.clipRect(88 - (width >> 1), FOP - (height >> 1), width,
				height);
			g.drawImage( image, 88 - (width >> 1) - offsetX, FOP - (height >> 1) - offsetY, 20);
			g.setClip(clipX, clipY, clipW, clipH);
		}
		else
		{
			g.drawImage( image, 88, FOP, 3);
		}
	}

	/**
	 * Draws the current texture
	 * 
	 * @param g
	 * @param _x
	 * @param _y
	 */
	public final void draw(Graphics g, int _x, int _y)
	{
		// clipRect only narrows the current clip, so the old clip is restored afterwards for later
		// drawing.
		if (clipped)
		{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.clipRect( _x, _y, width, height);
			g.drawImage( image, _x - offsetX, _y - offsetY, 20);
			g.setClip(clipX, clipY, clipW, clipH);
		}
		else
		{
			g.drawImage( image, _x, _y, 0);
		}
	}

	public final void drawAnchored(Graphics g, int _x, int _y)
	{
		// Draws the whole source shifted by the frame offset without clipping, so neighbouring
		// frames in the sheet can show.
		g.drawImage( image, _x - offsetX, _y - offsetY, 20);
	}

	public final void drawScaled(Graphics g, int _x, int _y, int alpha)
	{

		int[] filtered = new int[scaledPixels.length];

		// Each pixel keeps its RGB; white and black become fully transparent, and any other colour
		// takes the given alpha when it is positive, else 0.
		for (int i = 0; i < filtered.length; i++)
		{
			filtered[i] = scaledPixels[i];
			int newAlpha = 0;
			int colour = filtered[i] & 0xffffff;
			if (0xffffff == colour)
			{
				newAlpha = 0;
			}
			else if (0xffffffff == colour)
			{
				newAlpha = 0xFF;
			}
			else if (colour == 0x000000)
			{
				newAlpha = 0x00;
			}
			else if (alpha > 0)
			{
				newAlpha = alpha;
			}

			filtered[i] = colour + (newAlpha << 24);
		}


		// The scan length equals scaledWidth, so the buffer must hold the packed rows from the
		// last setScale.
		g.drawRGB( filtered, 0, (scaledWidth), _x, _y, (scaledWidth), (scaledHeight), true);
	}

	public final void setScale(int i)
	{
		// Clamped to 150 because scaledPixels was sized for that; e.g. scale 100 on a 40 by 20
		// image gives 40 by 20 and copies the pixels one to one.
		if(i > 150)
		{
			i = 150;
		}
		

		scaledWidth = width * i / 100;
		scaledHeight = height * i / 100;

		if (lastScaledWidth == scaledWidth && lastScaledHeight == scaledHeight)
		{
			return;
		}
		else
		{
			lastScaledWidth = scaledWidth;
			lastScaledHeight = scaledHeight;

			// Nearest-neighbour scaling of pixels into scaledPixels using
			// 16.16 fixed point steps
			int iSrcWidth = width;
			int iSrcHeight = height;
			int iDstWidth = scaledWidth;
			int iDstHeight = scaledHeight;
			int iDstScan = scaledWidth;
			int iYFraction = 0;
			int iRowSkip = 0;

			if ((iDstWidth != 0) && (iDstHeight != 0))
			{
				int iDstWidthABS = Math.abs(iDstWidth);
				int iDstHeightABS = Math.abs(iDstHeight);
				// Source step per destination pixel in 16.16 fixed point; e.g. a 40-pixel source
				// scaled to 60 gives 40 * 65536 / 60 = 43690, so each source pixel repeats about
				// 1.5 times.
				int iXIncrement = (iSrcWidth << 16) / iDstWidthABS;
				int iYIncrement = (iSrcHeight << 16) / iDstHeightABS;

				if (iDstWidth > 0 && iDstHeight > 0)
				{
					// With positive sizes and a scan equal to the width, the skip is 0 and
					// destination rows stay packed.
					iRowSkip = iDstScan - iDstWidthABS;
				}
				else if (iDstWidth > 0 && iDstHeight < 0)
				{
					iRowSkip = -iDstScan - iDstWidthABS;
				}
				else if (iDstWidth < 0 && iDstHeight > 0)
				{
					iRowSkip = iDstScan + iDstWidthABS;
				}
				else if (iDstWidth < 0 && iDstHeight < 0)
				{
					iRowSkip = -iDstScan + iDstWidthABS;
				}

				int iSrcRow = 0;
				int iDstOff = 0;
				for (int iDstY = 0; iDstY < iDstHeightABS; iDstY++)
				{
					int iSrcX = 0;
					for (int iDstX = 0; iDstX < iDstWidthABS; iDstX++)
					{
						scaledPixels[iDstOff] = pixels[(iSrcX >> 16) + iSrcRow];
						iDstOff++;
						iSrcX += iXIncrement;
					}
					iDstOff += iRowSkip;
					// The vertical fraction carries from row to row, so the source row advances
					// only when the accumulator passes 65536.
					int iYAccum = iYFraction + iYIncrement;
					iSrcRow += (iYAccum >> 16) * iSrcWidth;
					iYFraction = iYAccum & 0xffff;
				}
			}
		}
	}

}
