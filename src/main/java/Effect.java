/*
 * Runs one short animation on the tile map. start() stores a tile position, type, duration and
 * per-tick step, and tick() moves frame until the effect ends. render() converts the tile to
 * screen pixels through Layout's scroll and origin values and draws the shape for the type. state
 * is the shared switch: tick() and render() do nothing while it is 0, and both reset() and the
 * cross animation clear it.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
	// 0 = none, 1 = live
	public byte state = 0;
	/**
	 * Stage of the cross animation; start() resets it to 0.
	 */
	private byte phase = 0;

	/**
	 * Frames per animation; render divides by it, so it must not be 0.
	 */
	private int duration = 50;
	/**
	 * Added to frame each tick, or subtracted for type 5.
	 */
	private int step = 1;
	private int centerX;
	private int centerY;
	// 0 = ring, 1 = teleport, 2 and 3 = nothing drawn, 4 = cross, 5 = inverted ring
	private byte type = 0;
	private int effectX;
	private int effectY;
	/**
	 * start() does not reset it. Types 0 to 4 zero it when they finish so the next run begins at
	 * 0, while type 5 counts down from whatever value it holds.
	 */
	public int frame = 0;

	/**
	 * Reset the state of the effect
	 */
	public final void reset()
	{
		state = 0;
	}

	/**
	 * Start a visual effect
	 * 
	 * @param ex
	 * @param ey
	 * @param t
	 * @param d
	 * @param s
	 */
	public final void start(int ex, int ey, byte t, int d, int s)
	{
		centerX = ex;
		centerY = ey;
		type = t;
		duration = d;
		step = s;
		phase = 0;
		state = 1;
	}

	/**
	 * Converts the tile position (centerX, centerY) of the effect to a pixel
	 * position on screen
	 */
	private void computePosition()
	{
		// Example: tile width 16, scrollX 40 and centerX 5 give tileX 2 and px 8, so effectX =
		// originX + 48 - 8 = originX + 40, the same as originX + 5 * 16 - 40.
		int tileX = PicrossScreen.scrollX / PicrossScreen.cellSize;
		int tileY = PicrossScreen.scrollY / PicrossScreen.cellHeight;

		int px = PicrossScreen.scrollX % PicrossScreen.cellSize;
		int py = PicrossScreen.scrollY % PicrossScreen.cellHeight;

		effectX = PicrossScreen.boardX + (centerX - tileX) * PicrossScreen.cellSize - px;
		effectY = PicrossScreen.boardY + (centerY - tileY) * PicrossScreen.cellHeight - py;
	}

	/**
	 * Update the state of the current effect
	 */
	public final void tick()
	{
		switch (state)
		{
		case 0:
			break;
		case 1:

			switch (type)
			{
			case 1:
			case 2:
			case 3:
			case 0:
			case 4:
				frame += step;
				// The end test adds one step, so the last rendered frame reaches duration; e.g.
				// duration 50 and step 5 render frames up to 50, then 55 ends the effect.
				if (frame >= (duration + step))
				{
					frame = 0;
					reset();
				}
				break;
			case 5:
				frame -= step;
				if (frame <= 0)
				{
					reset();
				}
				break;
			}
			break;

		}

	}

	/**
	 * Render the current effect
	 * 
	 * @param g
	 *            Graphics
	 */
	public final void render(Graphics g)
	{
		int xl[], xr[], xt[], xb[];
		int yl[], yr[], yt[], yb[];
		switch (state)
		{
		case 0:
			break;
		case 1:

			switch (type)
			{
			case 0:

				computePosition();

				// The ring shrinks from 3 tiles across to 1, and radius is the per-frame shrink in
				// 8.8 fixed point; e.g. tile 16, duration 32: (48 - 16) * 256 / 32 = 256, so the
				// size drops one pixel per frame from 48 to 16.
				int radius = (((PicrossScreen.cellSize * 3) - PicrossScreen.cellSize) << 8)
					/ duration;
				int baseX = ((PicrossScreen.cellSize * 3) << 8) - (radius * frame);
				int baseY = baseX;
				baseX = baseX >> 8;
				baseY = baseY >> 8;

				int ey = PicrossScreen.cellSize / 3;
				xl = new int[]
				{ ey, baseX, baseX - ey, 0 };
				yl = new int[]
				{ 0, baseY - ey, baseY, ey };

				xr = new int[]
				{ baseX - ey, 0, ey, baseX };
				yr = new int[]
				{ 0, baseY - ey, baseY, ey };

				// outline, one pixel larger than the ring
				xt = new int[]
				{ ey, baseX + 1, baseX - ey, -1 };
				yt = new int[]
				{ -1, baseY - ey, baseY + 1, ey };

				xb = new int[]
				{ baseX - ey, -1, ey, baseX + 1 };
				yb = new int[]
				{ -1, baseY - ey, baseY + 1, ey };
				// Subtracting half the shape's size centres it on the tile's centre.
				int newPositionX = effectX - (baseX >> 1)
					+ (PicrossScreen.cellSize >> 1);
				int newPositionY = effectY - (baseY >> 1)
					+ (PicrossScreen.cellHeight >> 1);
				// The black outline polygons go first, so the coloured ring covers all but their
				// one-pixel rim.
				g.setColor( 0x000000);

				GameCanvas.fillPolygon(g, xt, newPositionX, yt, newPositionY);
				GameCanvas.fillPolygon(g, xb, newPositionX, yb, newPositionY);
				g.setColor( PicrossScreen.markColor);
				GameCanvas.fillPolygon(g, xl, newPositionX, yl, newPositionY);
				GameCanvas.fillPolygon(g, xr, newPositionX, yr, newPositionY);

				break;

			case 1:

				computePosition();
				// Same scheme, from 2 tiles down to 1. The resulting size indexes teleportFrames,
				// so that array needs an entry for every size from tileWidth to 2 * tileWidth.
				radius = (((PicrossScreen.cellSize << 1) - PicrossScreen.cellSize) << 8)
					/ duration;
				baseX = ((PicrossScreen.cellSize << 1) << 8) - (radius * frame);
				baseY = baseX;

				baseX = baseX >> 8;
				baseY = baseY >> 8;
			
				// This overwrites effectX and effectY, but computePosition runs first on every
				// render, so nothing carries over.
				effectX = effectX - (baseX >> 1) + (PicrossScreen.cellSize >> 1);
				effectY = effectY - (baseY >> 1) + (PicrossScreen.cellHeight >> 1);
				g.drawImage( PicrossScreen.tileImages[ baseX], effectX + 1, effectY + 1, 20);

				break;
			case 2:
				break;
			case 4:

				computePosition();
				int left = effectX + 2;
				int top = effectY + 2;
				int right = effectX + PicrossScreen.cellSize - 2;
				g.setColor( PicrossScreen.paletteTable[0][PicrossScreen.boardFillIndex]);
				g.fillRect(left, top, PicrossScreen.cellSize - 2, PicrossScreen.cellHeight - 2);

				// Line length in 8.8 fixed point grows with frame and reaches the full tile width
				// when frame equals duration.
				int lengthX = (((PicrossScreen.cellSize << 8) / duration) * frame) >> 8;
				int lengthY = lengthX;

				// first the falling diagonal grows, then the rising one
				switch (phase)
				{
				// When the first diagonal reaches tileWidth - 4, frame restarts at 0 so that the
				// second diagonal grows over another full duration.
				case 0:
					if (lengthX >= PicrossScreen.cellSize - 4)
					{
						lengthX = lengthY = PicrossScreen.cellSize - 4;
						frame = 0;
						phase = 1;
					}
					g.setColor( PicrossScreen.markColor);
					g.drawLine(left, top, left + lengthX, top + lengthY);
					g.drawLine(left + 1, top, left + lengthX, top + lengthY - 1);
					g.drawLine(left, top + 1, left + lengthX - 1, top + lengthY);
					break;
				case 1:
					// Completing the second diagonal sets state to 0 here in render, and phase
					// returns to 0 for the next start.
					if (lengthX >= PicrossScreen.cellSize - 4)
					{
						lengthX = lengthY = PicrossScreen.cellSize - 4;
						phase = 0;
						state = 0;
						frame = 0;
					}
					g.setColor( PicrossScreen.markColor);
					g.drawLine(left, top, left + PicrossScreen.cellSize - 4, top + PicrossScreen.cellHeight - 4);
					g.drawLine(left + 1, top, left + PicrossScreen.cellSize - 4, top + PicrossScreen.cellHeight - 4 - 1);
					g.drawLine(left, top + 1, left + PicrossScreen.cellSize - 4 - 1, top + PicrossScreen.cellHeight - 4);
					g.drawLine(right, top, right - lengthX, top + lengthY);
					g.drawLine(right - 1, top, right - lengthX, top + lengthY - 1);
					g.drawLine(right, top + 1, right - lengthX + 1, top + lengthY);
					break;
				}
				break;
			case 5:
				g.setColor( 0x000000);
				// Draws a black square of side frame centred on centerX and centerY, used as pixel
				// values without computePosition; it shrinks as tick lowers frame.
				g.fillRect(centerX - frame / 2, centerY - frame / 2, frame, frame);
				break;

			}

			break;

		}
	}
}
