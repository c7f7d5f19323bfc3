/*
 * Runs the per-frame logic and drawing for several small timed puzzle scenes on a 176x220 area,
 * with the scene and difficulty chosen through GameCanvas. One path moves a sprite along a loop of
 * points: progress in hintCount climbs towards PHASE_DONE, then lowIndex and highIndex step to the
 * next segment and wrap to zero. Another path fills grids or rows of sprites and lays them out,
 * either as a rectangle or as a triangle of growing rows. A third path drops stacks of frames
 * column by column into a row of boxes. In that third path drawCards recomputes hiddenCount, which
 * updateReveal then reads, so each frame must draw before it updates for a column to finish. Every
 * path signals its end by setting finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameFlow
{
    private GameCanvas game;

    /**
     * Holds the identity mapping 0..17, so each entry equals its own index.
     */
    public static final int[] indexTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };

    public SpriteImage[] frameSet;

    public int cellSize = 18;

    public SpriteImage[] boxImages, doorFrames;

    public static int mode = 1;

    /**
     * Start and end point of the current path segment; both advance together and wrap to zero
     * independently.
     */
    public int lowIndex, highIndex;

    /**
     * choiceRange decides whether drawNumbers draws a fourth number; it does so only when the
     * value is 4.
     */
    public int valueA, valueB, correctCount, choiceRange, selectionIndex;

    public int phase;

    public SpriteImage cursor2, label2, frame2, highlight;
    public SpriteImage footer, numberPanel;

    public int offsetX, offsetY;
    public static int counter;

    public int[] shapeIds;

    public static final int[] easyTiles;
    public static final int[] mediumTiles;
    public static final int[] hardTiles;

    /* Current position of the moving sprite. */
    public int[] bouncerPos;
    /**
     * Top-left position where drawBackdrop draws bigShape.
     */
    public int[] colSums;

    public int boardHeight;
    /**
     * Top edge of the backdrop fill; updateReveal also restarts each dropping stack just above
     * this line.
     */
    public int goalValue;
    public int clipHeight;
    public int column;
    public SpriteImage bigShape;
    public SpriteImage[] cellImages, buttonIcons, boxFrames;
    public int gridLeft;
    public int originY;
    /**
     * columns is used as the row count (first index of grid2 and gridIndices) and columnCount as
     * the column count.
     */
    public int columns, columnCount;
    private int areaWidth;
    private int panelHeight;

    /**
     * cardBase is a speed scaled by 256: advanceWalker ramps it up, and updateReveal moves the
     * stack down by cardBase >> 8 pixels per tick. pairCount is the number of segments
     * advanceTrail still has to travel.
     */
    public int cardBase, pairCount;
    /**
     * Trail history as flat x,y pairs with the newest point at index 0; a pair whose x is -1 is
     * skipped when the trail is drawn.
     */
    public int[] cardFaces;
    private AnimatedSprite effect;

    /**
     * hintCount is progress along the current segment, from 0 up to PHASE_DONE. revealIndex is the
     * column whose stack is currently dropping.
     */
    public int hintCount, revealIndex;

    private AnimatedSprite[] cells;
    public SpriteImage[] colorImages;
    /**
     * Index of the box column that the finishing effect replaces once isDone is set.
     */
    public int colSpacing;
    public boolean isDone;
    public SpriteImage[] cornersBottom;
    /**
     * One-based indices into colorImages, read by drawNumbers.
     */
    public int[] cardSequence;
    public SpriteImage[] rowTopBorders;
    public SpriteImage[] bottomCards;
    public SpriteImage[] bottomBorders;
    public SpriteImage[] arrowFrames;
    public SpriteImage[] ballFrames;
    /**
     * Number of cells in each row of the last layout built by layoutPieces.
     */
    public int[] ranks;
    public int[] codes;
    /**
     * Set to 1 when layoutPieces chose the triangle layout and to 0 for the rectangular grid.
     */
    public int dropIndex = 0;

    /**
     * Animation time that drives the spread and sway of the pieces in drawPieces.
     */
    public int blinkPhase = 0;
    /**
     * Path points stored as flat x,y pairs, so the point count is length >> 1.
     */
    public int[] digitSums;
    /**
     * A negative entry marks an empty cell; placePiece writes the same value here and into
     * gridIndices.
     */
    public int[][] grid2;
    public int[][] gridIndices;

    /**
     * Number of dropping frames that have passed below the box bottom; drawCards rebuilds it on
     * every draw.
     */
    public int hiddenCount;
    /**
     * The length of this array is the number of box columns and also the number of frame choices;
     * the entry for a column is how many frames drop into it.
     */
    public int[] rowLengths;
    public int[] colLengths;

    /**
     * Path for advanceWalker as [point][x, y], already shifted so that the sprite is centred on
     * each point.
     */
    public int[][] pathPoints;

    public int cellWidth, cellHeight;

    public int[] cardValues;

    public boolean finished;

    /**
     * The function generates and shuffles the card values based on the difficulty level. 
     * 
     */
    private void pickRandomValues()
	{
		column = 0;
		// The values are copied into Vectors as strings so that each pick can be removed, which
		// means no value is drawn twice within one call.
		Vector easyValues = new Vector();
		Vector mediumValues = new Vector();
		Vector hardValues = new Vector();
		Vector picked = new Vector();
		for (int i = 0; i < easyTiles.length; i++)
		{
			easyValues.addElement("" + easyTiles[i]);
		}
		for (int i = 0; i < mediumTiles.length; i++)
		{
			mediumValues.addElement("" + mediumTiles[i]);
		}
		for (int i = 0; i < hardTiles.length; i++)
		{
			hardValues.addElement("" + hardTiles[i]);
		}
		// Difficulty 0 draws 3 easy, 2 medium and 2 hard values. Difficulty 1 draws 2 easy, all
		// medium and 2 hard. Difficulty 2 draws 2 easy, all medium and all hard. Each tile array
		// must hold at least as many values as are drawn from it. Any other difficulty leaves
		// shapeIds empty.
		switch (GameCanvas.difficulty)
		{
			case 0:
				for (int i = 0; i < 3; i++)
				{
					int index = GameCanvas.nextInt(easyValues.size());
					int value = Integer.parseInt((String) easyValues.elementAt(index));
					picked.addElement("" + value);
					easyValues.removeElementAt(index);
				}
				for (int i = 0; i < 2; i++)
				{
					int index = GameCanvas.nextInt(mediumValues.size());
					int value = Integer.parseInt((String) mediumValues.elementAt(index));
					picked.addElement("" + value);
					mediumValues.removeElementAt(index);
				}
				for (int i = 0; i < 2; i++)
				{
					int index = GameCanvas.nextInt(hardValues.size());
					int value = Integer.parseInt((String) hardValues.elementAt(index));
					picked.addElement("" + value);
					hardValues.removeElementAt(index);
				}
				break;
			case 1:
				for (int i = 0; i < 2; i++)
				{
					int index = GameCanvas.nextInt(easyValues.size());
					int value = Integer.parseInt((String) easyValues.elementAt(index));
					picked.addElement("" + value);
					easyValues.removeElementAt(index);
				}
				for (int i = 0; i < mediumTiles.length; i++)
				{
					int index = GameCanvas.nextInt(mediumValues.size());
					int value = Integer.parseInt((String) mediumValues.elementAt(index));
					picked.addElement("" + value);
					mediumValues.removeElementAt(index);
				}
				for (int i = 0; i < 2; i++)
				{
					int index = GameCanvas.nextInt(hardValues.size());
					int value = Integer.parseInt((String) hardValues.elementAt(index));
					picked.addElement("" + value);
					hardValues.removeElementAt(index);
				}
				break;
			case 2:
				for (int i = 0; i < 2; i++)
				{
					int index = GameCanvas.nextInt(easyValues.size());
					int value = Integer.parseInt((String) easyValues.elementAt(index));
					picked.addElement("" + value);
					easyValues.removeElementAt(index);
				}
				for (int i = 0; i < mediumTiles.length; i++)
				{
					int index = GameCanvas.nextInt(mediumValues.size());
					int value = Integer.parseInt((String) mediumValues.elementAt(index));
					picked.addElement("" + value);
					mediumValues.removeElementAt(index);
				}
				for (int i = 0; i < hardTiles.length; i++)
				{
					int index = GameCanvas.nextInt(hardValues.size());
					int value = Integer.parseInt((String) hardValues.elementAt(index));
					picked.addElement("" + value);
					hardValues.removeElementAt(index);
				}
				break;
		}
		// shapeIds keeps the groups in the order easy, medium, hard, and the order is random only
		// within each group.
		shapeIds = new int[picked.size()];
		for (int i = 0; i < shapeIds.length; i++)
		{
			shapeIds[i] = Integer.parseInt((String) picked.elementAt(i));
		}
	}

	/** Progress at which the moving sprite reaches the next point. */
	private static final int PHASE_DONE = 100;

	/**
	 * The function is used for advancing and updating the path for the walker entity in the game.
	 * 
	 */
	private void advanceTrail()
	{
		int dx = digitSums[highIndex * 2] - digitSums[lowIndex * 2];
		int dy = digitSums[highIndex * 2 + 1] - digitSums[lowIndex * 2 + 1];
		// Both steps are scaled by 256, and 25600 is PHASE_DONE scaled by 256. The results are
		// later multiplied by the progress and shifted back down by 8.
		int stepX = dx != 0 ? GameCanvas.randomRange(dx << 8, 25600) : 0;
		int stepY = dy != 0 ? GameCanvas.randomRange(dy << 8, 25600) : 0;
		int speedStep = 0;
		// Progress per tick is 4, 6 or 8, so a segment takes 25, 17 or 13 ticks. An unknown
		// difficulty leaves the step at 0, and the sprite then never advances.
		switch (GameCanvas.difficulty)
		{
			case 0:
				speedStep = 4;
				break;
			case 1:
				speedStep = 6;
				break;
			case 2:
				speedStep = 8;
				break;
		}
		hintCount += speedStep;
		int zeroA = 0;
		int zeroB = 0;
		// On reaching the next point, the segment moves on by one and one segment is used up. When
		// none remain, the method sets finished and returns before the position or the trail are
		// updated.
		if (hintCount >= PHASE_DONE)
		{
			highIndex += 1;
			lowIndex += 1;
			pairCount--;
			if (highIndex >= digitSums.length >> 1)
			{
				highIndex = 0;
			}
			if (lowIndex >= digitSums.length >> 1)
			{
				lowIndex = 0;
			}
			if (pairCount <= 0)
			{
				finished = true;
				return;
			}
			// Resetting progress places the sprite exactly on the start of the new segment on this
			// tick, even though the step was computed for the old segment.
			hintCount = 0;
		}
		int fixX = GameCanvas.mulFixed(stepX, hintCount << 8);
		int nextX = digitSums[lowIndex << 1] + (fixX >> 8);
		int fixY = GameCanvas.mulFixed(stepY, hintCount << 8);
		int nextY = digitSums[(lowIndex << 1) + 1] + (fixY >> 8);
		bouncerPos[0] = nextX;
		bouncerPos[1] = nextY;
		// Shifts every trail pair one slot back, dropping the oldest pair, so that the new
		// position can go into slot 0.
		for (int j = (cardFaces.length >> 1) - 1; j > 0; j--)
		{
			cardFaces[j << 1] = cardFaces[j - 1 << 1];
			cardFaces[(j << 1) + 1] = cardFaces[(j - 1 << 1) + 1];
		}
		cardFaces[0] = nextX;
		cardFaces[1] = nextY;
	}

	/**
	 * The function is used for drawing the path taken by the walker entity in the game.
	 * 
	 * @param graphics
	 */
	private void drawTrail(Graphics graphics)
	{
		graphics.setColor(16777215);
		// Joins each history point to the next, older one; a segment is drawn only when neither
		// end has x equal to -1.
		for (int i = 0; i < cardFaces.length >> 1; i++)
		{
			if (i + 1 < cardFaces.length >> 1)
			{
				if (cardFaces[i << 1] != -1 && cardFaces[i + 1 << 1] != -1)
				{
					graphics.drawLine(cardFaces[i << 1], cardFaces[(i << 1) + 1] + 0, cardFaces[i + 1 << 1], cardFaces[(i + 1 << 1) + 1] + 0);
				}
			}
		}
		// The sprite is centred on bouncerPos here, whereas drawBackdrop treats bouncerPos as a
		// top-left corner.
		frameSet[0].drawAnchored(graphics, bouncerPos[0] - (frameSet[0].width >> 1), bouncerPos[1] - (frameSet[0].height >> 1) + 0);
	}

    /**
     * The function draws a closed polyline using the given graphics object, points, and color.
     * 
     * @param graphics The "graphics" parameter is an object that represents the graphics context used
     * for drawing on the screen. It is used to draw shapes, lines, and text.
     * @param points An array of integers representing the coordinates of the points that define the
     * polyline. The points are specified in pairs, with the x-coordinate first followed by the
     * y-coordinate.
     * @param color The color parameter is used to specify the color of the polyline. It is an integer
     * value that represents the color in the RGB color model.
     */
    private static void drawPolyline(final Graphics graphics, final int[] points, final int color)
    {
		int next = 0;
        graphics.setColor(color);
        // Closes the shape: with three points the lines are 0-1, 1-2 and 2-0. A single point gives
        // a zero-length line, and an empty array draws nothing.
        for (int i = 0; i < points.length >> 1; i++)
        {
            if (i == (points.length >> 1) - 1)
            {
				next = 0;
            }
            else
            {
                next++;
            }
            graphics.drawLine(points[i * 2], points[i * 2 + 1], points[next * 2], points[next * 2 + 1]);
        }
    }

    /**
     * The function "placePiece" places a piece in a random empty position on a grid.
     * 
     * @param value The value of the cell to be placed in the level.
     * 
     * @return True if the piece was successfully placed in the level, and false otherwise.
     */
	private boolean placePiece(final int value)
	{
		boolean placed = false;
		int col = GameCanvas.nextInt(columnCount - 1);
		int r;
		int unusedCount = 0;
		int state = 0;
		loop0: 
		while (true)
		{
			// Tries random cells until one with a negative entry is found. The loop ends only
			// after a placement, so callers must leave at least one empty cell, and a returning
			// call reports true.
			switch (state)
			{
				case 0:
					col = GameCanvas.nextInt(columnCount);
					r = GameCanvas.nextInt(columns);
					if (grid2[r][col] < 0)
					{
						grid2[r][col] = value;
						placed = true;
						gridIndices[r][col] = value;
						state = 1;
					}
					continue loop0;
				case 1:
					break loop0;
				default:
					break loop0;
			}
		}
		if (!placed)
		{
			for (r = columns - 1; r > 0; r--)
			{
				if (grid2[r][col] < 0)
				{
					grid2[r][col] = value;
					placed = true;
					gridIndices[r][col] = value;
				}
				if (placed)
				{
					return placed;
				}
			}
			return placed;
		}
		return placed;
	}

	/**
	 * The function is used to draw pieces on the canvas and update their positions and animation
	 * based on the given cells and other parameters.
	 * 
	 * @param graphics
	 */
	private void drawPieces(final Graphics graphics)
	{
		// The spans cover the distance between the first and last cell with a 3 pixel gap. Halving
		// the spare space centres the grid horizontally across 176 and vertically within the panel
		// below y 24; for example 4 columns of width 30 give spanX 99 and left (176 - 99) >> 1 =
		// 38.
		int spanY = (columns - 1) * (cells[0].getHeight() + 3);
		int spanX = (columnCount - 1) * (cells[0].getWidth() + 3);
		int top = 24 + (panelHeight - spanY >> 1);
		int left = 176 - spanX >> 1;
		int zeroA = 0;
		int zeroB = 0;
		int shiftX = 0;
		int spriteIndex = 0;
		graphics.setClip(176 - areaWidth >> 1, 25, areaWidth, panelHeight);
		for (int row = 0; row < columns; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				// Only occupied grid cells are drawn, and spriteIndex advances only for those.
				// cells are therefore used in row-major order of occupied cells, and there must be
				// at least that many of them.
				if (gridIndices[row][col] >= 0)
				{
					int magnitude = 512;
					// Each sprite's colLengths entry scales how far it spreads sideways with
					// blinkPhase and how fast it sways vertically through the sine.
					int scaled = GameCanvas.divFixed(colLengths[spriteIndex] << 8, 65536);
					int nudge = GameCanvas.mulFixed(scaled, blinkPhase << 8);
					int scaled2 = GameCanvas.divFixed(colLengths[spriteIndex] << 2 << 8, 65536);
					int phaseFix = GameCanvas.mulFixed(scaled2, blinkPhase << 3 << 8);
					int phaseRad = GameCanvas.sin(phaseFix >> 8);
					int sway = GameCanvas.mulFixed(phaseRad, magnitude);
					switch (GameCanvas.difficulty)
					{
						case 0:
						case 1:
							// Pieces in the left half of the grid move left and the rest move
							// right, so the grid spreads apart from its middle.
							shiftX = col < columnCount >> 1 ? -nudge : nudge;
							break;
						case 2:
							shiftX = col < columnCount >> 1 ? -nudge : nudge;
							break;
					}
					cells[spriteIndex].setOffset(left + col * (cells[spriteIndex].getWidth() + 3) + (cells[spriteIndex].getWidth() + 3 >> 1) - (cells[spriteIndex].getWidth() >> 1) + (shiftX >> 8),
							top + row * (cells[spriteIndex].getHeight() + 3) + (sway >> 8));
					cells[spriteIndex].draw(graphics, 0, 0);
					spriteIndex++;
				}
			}
		}
		// Restores the full 176x220 clip that was narrowed to the panel above.
		graphics.setClip(0, 0, 176, 220);
	}

	/**
	 * The function iterates through an array of cells and calls a method to advance or slide each cell.
	 * 
	 * @param shift
	 */
	private void slidePieces(final int shift)
	{
		for (int i = 0; i < cells.length; i++)
		{
			// A shift of 0 advances each sprite by 50, and larger shifts advance it by less.
			cells[i].advance(50 - shift);
		}
	}

	/**
	 * The function sets the position of a point.
	 * 
	 * @param x
	 * @param y
	 */
	private void setPosition(final int x, final int y)
	{
		bouncerPos[0] = x;
		bouncerPos[1] = y;
	}

	/**
	 * The function draws a backdrop with a shape and updates the clip area accordingly.
	 * 
	 * @param graphics
	 */
	private void drawBackdrop(final Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(16777215);
		// Paints the play area from goalValue down to the top of the footer before the shape is
		// laid over it.
		graphics.fillRect(0, goalValue, 176, 220 - footer.height - goalValue);
		bigShape.drawAnchored(graphics, colSums[0], colSums[1]);
		graphics.setColor(0);
		// The four black rectangles cover everything above, left of, right of and below a window
		// the size of frameSet[0] at bouncerPos, so the shape shows only through that window. For
		// example, a 20x20 frame at (50, 80) leaves x 50..69 and y 80..99 uncovered.
		graphics.setClip(0, goalValue, 176, boardHeight);
		graphics.fillRect(0, goalValue, 176, bouncerPos[1] - goalValue);
		graphics.fillRect(0, bouncerPos[1], bouncerPos[0], frameSet[0].height);
		graphics.fillRect(bouncerPos[0] + frameSet[0].width, bouncerPos[1], 176 - (bouncerPos[0] + frameSet[0].width), frameSet[0].height);
		graphics.fillRect(0, bouncerPos[1] + frameSet[0].height, 176, 220 - footer.height - (bouncerPos[1] + frameSet[0].height));
		frameSet[0].drawAnchored(graphics, bouncerPos[0], bouncerPos[1]);
		graphics.setClip(0, 0, 176, 220);
	}

	/**
	 * The function advances a walker along a path, updating its position and handling transitions
	 * between segments.
	 */
	private void advanceWalker()
	{
		int unusedA = 0;
		int unusedB = 0;
		int dx = pathPoints[highIndex][0] - pathPoints[lowIndex][0];
		int dy = pathPoints[highIndex][1] - pathPoints[lowIndex][1];
		int stepX = dx != 0 ? GameCanvas.randomRange(dx << 8, 25600) : 0;
		int stepY = dy != 0 ? GameCanvas.randomRange(dy << 8, 25600) : 0;
		// The speed grows by a random amount each tick until it reaches 1792 (7 scaled by 256), so
		// the walker speeds up along each segment. Progress then rises by the whole-pixel part of
		// the speed.
		if (cardBase < 1792)
		{
			cardBase += GameCanvas.randomRange(1536, 2560);
		}
		hintCount += cardBase >> 8;
		if (hintCount >= PHASE_DONE)
		{
			highIndex += 1;
			lowIndex += 1;
			// With highIndex one ahead of lowIndex, the last segment runs from the last point back
			// to the first.
			if (highIndex >= pathPoints.length)
			{
				highIndex = 0;
			}
			if (lowIndex >= pathPoints.length)
			{
				lowIndex = 0;
				// At the end of each full loop, difficulties 1 and 2 rebuild the path from a new
				// random point order, while difficulty 0 repeats the same loop. cardValues must be
				// at least as long as pathPoints.
				switch (GameCanvas.difficulty)
				{
					case 0:
						break;
					case 1:
					case 2:
						{
							shuffleOrder(cardValues);
							for (int index = 0; index < pathPoints.length; index++)
							{
								int faceIndex = cardValues[index];
								// Subtracting half the frame size makes bouncerPos, which
								// drawBackdrop uses as a top-left corner, centre the sprite on the
								// chosen point.
								pathPoints[index][0] = digitSums[faceIndex << 1] - (frameSet[0].width >> 1);
								pathPoints[index][1] = digitSums[(faceIndex << 1) + 1] - (frameSet[0].height >> 1);
							}
							break;
						}
				}
			}
			hintCount = 0;
			// Clearing the speed makes the walker start every new segment slowly.
			cardBase = 0;
		}
		int fixX = GameCanvas.mulFixed(stepX, hintCount << 8);
		int nextX = pathPoints[lowIndex][0] + (fixX >> 8);
		int fixY = GameCanvas.mulFixed(stepY, hintCount << 8);
		int nextY = pathPoints[lowIndex][1] + (fixY >> 8);
		setPosition(nextX, nextY);
	}

	/**
	 * The function fills the array from index 1 with random point indices, each differing from the
	 * one before it.
	 * 
	 * @param order
	 */
	private void shuffleOrder(final int[] order)
	{
		// Entry 0 is left unchanged and serves as the first comparison. A new pick is drawn again
		// while it equals the previous entry, so no two neighbouring entries are equal; this needs
		// at least two points, or the retry never ends.
		for (int i = 1; i < order.length; i++)
		{
			int pick = GameCanvas.nextInt(digitSums.length >> 1);
			if (i > 0)
			{
				while (pick == order[i - 1])
				{
					pick = GameCanvas.nextInt(digitSums.length >> 1);
				}
			}
			order[i] = pick;
		}
	}

	/**
	 * The function "drawNumbers" draws three or four numbers on a graphics object at specific positions.
	 * 
	 * @param graphics The "graphics" parameter is an object of the Graphics class, which is used for
	 * drawing on a graphical user interface (GUI) component.
	 */
	private void drawNumbers(final Graphics graphics)
	{
		// The values are one-based, so 1 selects colorImages[0]. Going by the panel centred on x
		// 88 with its top at y 39, the numbers sit at the left edge, at the right edge, at the top
		// centre and, when choiceRange is 4, at the bottom centre.
		colorImages[cardSequence[0] - 1].drawAnchored(graphics, 88 - (numberPanel.width >> 1) + (28 - colorImages[0].width >> 1) + 2, 39 + (numberPanel.height - colorImages[0].height >> 1));
		colorImages[cardSequence[1] - 1].drawAnchored(graphics, 88 + (numberPanel.width >> 1) - 28, 39 + (numberPanel.height - colorImages[0].height >> 1));
		colorImages[cardSequence[2] - 1].drawAnchored(graphics, 88 - (colorImages[1].width >> 1), 39 + (28 - colorImages[1].height >> 1) + 2);
		if (choiceRange == 4)
		{
			colorImages[cardSequence[3] - 1].drawAnchored(graphics, 88 - (colorImages[1].width >> 1), 39 + numberPanel.height - 28);
		}
	}

	/**
	 * The function "loadColumn" generates an array of door frames for a given column, ensuring that no
	 * more than three consecutive doors have the same frame.
	 * 
	 * @param col The given column.
	 */
	private void loadColumn(final int col)
	{
		doorFrames = new SpriteImage[rowLengths[col]];
		int[] picks = new int[doorFrames.length];
		for (int i = 0; i < picks.length; i++)
		{
			// Picks come from the first rowLengths.length entries of frameSet.
			int index = GameCanvas.nextInt(rowLengths.length);
			if (i >= 3)
			{
				// Counts how many of the last three picks match the oldest of them, stopping at
				// the first mismatch. If all three match, the new pick is redrawn until it
				// differs: after 2, 2, 2 the next pick cannot be 2. No four picks in a row are
				// therefore equal.
				int run = 0;
				for (int k = i - 3; k < i; k++)
				{
					if (picks[k] == picks[i - 3])
					{
						run++;
					}
					else
					{
						break;
					}
				}
				if (run == 3)
				{
					while (index == picks[i - 3])
					{
						index = GameCanvas.nextInt(rowLengths.length);
					}
				}
			}
			picks[i] = index;
			doorFrames[i] = frameSet[picks[i]];
		}
	}

	/**
	 * The function updates the position of a reveal element and checks if all doors have been revealed.
	 */
	private void updateReveal()
	{
		if (!isDone)
		{
			// Centres column revealIndex in a row of boxes with a 2 pixel gap, (176 - n * w - n *
			// 2) >> 1 plus revealIndex * (w + 2) + w / 2. The stack then falls by the whole-pixel
			// part of cardBase on each tick.
			bouncerPos[0] = 176 - rowLengths.length * cellWidth - rowLengths.length * 2 >> 1;
			bouncerPos[0] += revealIndex * cellWidth + revealIndex * 2 + (cellWidth >> 1);
			bouncerPos[1] += cardBase >> 8;
		}
		// hiddenCount comes from the last drawCards call. Once every frame of the column has sunk
		// into its box, the next column starts, or the finishing effect plays after the last one.
		if (hiddenCount >= doorFrames.length && !isDone)
		{
			revealIndex += 1;
			if (revealIndex >= rowLengths.length)
			{
				isDone = true;
				effect.playSequence(0, 1);
			}
			else
			{
				bouncerPos[1] = goalValue - frameSet[0].height;
				loadColumn(revealIndex);
			}
		}
		// After the last column, the effect advances every tick, and finished is set when its
		// sequence ends.
		if (isDone)
		{
			effect.advance(50);
			if (effect.finished)
			{
				finished = true;
			}
		}
	}

	/**
	 * The function "drawCards" draws a row of cards on the screen, with each card being revealed one by
	 * one.
	 * 
	 * @param graphics The "graphics" parameter is an object of the Graphics class, which is used for
	 * drawing on the screen. It allows you to draw shapes, lines, text, and images on the screen.
	 */
	private void drawCards(final Graphics graphics)
	{
		// Centres the row of boxes with a 2 pixel gap and places it 20 pixels below the vertical
		// centre.
		int startX = 176 - rowLengths.length * (cellWidth + 2) >> 1;
		int y = (220 - cellHeight >> 1) + 20;
		graphics.setClip(0, 24, 176, 220 - footer.height);
		hiddenCount = 0;
		for (int i = 0; i < rowLengths.length; i++)
		{
			if (!isDone)
			{
				boxFrames[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y);
			}
			else
			{
				if (i != colSpacing)
				{
					boxFrames[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y);
				}
				else
				{
					effect.drawWithAnchor(graphics, startX + i * cellWidth + i * 2, y, 20);
				}
			}
		}
		if (!isDone)
		{
			// Frames stack upward from bouncerPos[1] with a 3 pixel gap. A frame whose top is at
			// or below the box bottom is counted as hidden and not drawn; for example, with a box
			// bottom at 140, a stack at 150 and 20 pixel frames, frame 0 is hidden and frame 1 at
			// 127 is drawn.
			for (int i = 0; i < doorFrames.length; i++)
			{
				if (bouncerPos[1] - i * (doorFrames[i].height + 3) < y + boxFrames[0].height)
				{
					doorFrames[i].drawAnchored(graphics, bouncerPos[0] - (doorFrames[i].height >> 1), bouncerPos[1] - i * (doorFrames[i].height + 3));
				}
				else
				{
					hiddenCount++;
				}
			}
		}
		// Box fronts are drawn after the falling frames so that they cover the frames' lower
		// parts.
		for (int i = 0; i < rowLengths.length; i++)
		{
			if (!isDone || i != colSpacing)
			{
				bottomCards[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y + boxFrames[0].height);
			}
		}
	}

	/**
	 * The function "drawHiddenCards" draws hidden cards on the screen at specified positions.
	 * 
	 * @param graphics The graphics object used for drawing.
	 */
	private void drawHiddenCards(final Graphics graphics)
	{
		int startX = 176 - rowLengths.length * cellWidth - rowLengths.length * 2 >> 1;
		int y = (220 - cellHeight >> 1) + 20;
		for (int i = 0; i < rowLengths.length; i++)
		{
			// Draws both halves of every box except column colSpacing, with the same layout as
			// drawCards.
			if (i != colSpacing)
			{
				boxFrames[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y);
				bottomCards[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y + boxFrames[0].height);
			}
		}
	}

	/**
     * The function "drawGrid" is responsible for drawing a grid on a graphical interface using the
     * provided graphics object.
     * 
     * @param graphics The graphics object used for drawing.
     */
    private void drawGrid(final Graphics graphics)
    {
        graphics.setClip(176 - areaWidth >> 1, 24, areaWidth, clipHeight);
        for (int row = 0; row < columns; row++)
        {
            for (int col = 0; col < columnCount; col++)
            {
                int resetY = 0;
				int resetX = 0;
                // Layout uses arrowFrames[0] size as the cell pitch. The top border row sits one
                // border height above originY. The first and last columns also get the side icons
                // and bottom corners.
                rowTopBorders[col].drawAnchored(graphics, gridLeft + col * arrowFrames[0].width, originY + resetY * arrowFrames[0].height - rowTopBorders[0].height);
                if (col == 0)
                {
                    buttonIcons[0].drawAnchored(graphics, gridLeft + col * arrowFrames[0].width - buttonIcons[0].width, originY + resetY * arrowFrames[0].height - (rowTopBorders[0].height << 1) + (rowTopBorders[0].height >> 1));
                    cornersBottom[0].drawAnchored(graphics, gridLeft + col * arrowFrames[0].width - cornersBottom[0].width, originY + (columns - 1) * arrowFrames[0].height);
                }
                if (col == columnCount - 1)
                {
                    buttonIcons[1].drawAnchored(graphics, gridLeft + columnCount * arrowFrames[0].width, originY + resetY * arrowFrames[0].height - (rowTopBorders[0].height << 1) + (rowTopBorders[0].height >> 1));
                    cornersBottom[1].drawAnchored(graphics, gridLeft + columnCount * arrowFrames[0].width, originY + (columns - 1) * arrowFrames[0].height);
                }
                // Side pieces appear only beside rows between the first and the last.
                if (row > 0 && row < columns - 1)
                {
                    boxImages[row].drawAnchored(graphics, gridLeft + resetX * arrowFrames[0].width - boxImages[0].width, originY + row * arrowFrames[0].height);
                    cellImages[row].drawAnchored(graphics, gridLeft + columnCount * arrowFrames[0].width, originY + row * arrowFrames[0].height);
                }
                // arrowFrames and ballFrames are indexed row-major as row * columnCount + col, so
                // each needs columns * columnCount entries. The ball images use the cellWidth and
                // cellHeight pitch instead.
                arrowFrames[row * columnCount + col].drawAnchored(graphics, gridLeft + col * arrowFrames[0].width, originY + row * arrowFrames[0].height);
                bottomBorders[col].drawAnchored(graphics, gridLeft + col * arrowFrames[0].width, originY + columns * arrowFrames[0].height);
                ballFrames[row * columnCount + col].drawAnchored(graphics, gridLeft + col * cellWidth, originY + row * cellHeight);
            }
        }
        graphics.setClip(0, 0, 176, 220);
    }

	/**
	 * The function draws a preview on a graphics object by setting the offset and drawing a sequence
	 * based on certain conditions.
	 * 
	 * @param graphics The "graphics" parameter is an object that represents the graphics context used
	 * for drawing on the screen. It provides methods for drawing shapes, text, and images.
	 */
	private void drawPreview(final Graphics graphics)
	{
		int x = 23;
		int y = 40;
		for (int i = 0; i < codes.length; i++)
		{
			cells[i].setOffset(x, y);
			cells[i].drawWithAnchor(graphics, 0, 0, 20);
			x += cellWidth + 4;
			// The first row holds six cells from x 23 at y 40; the rest continue on a second row
			// at y 85, stepping cellWidth + 4 each.
			if (i == 5)
			{
				y = 85;
				x = 23;
			}
		}
	}

    /**
     * The function layoutPieces is responsible for positioning the pieces in a grid layout, or in a
     * triangle of growing rows for 6 or 10 pieces.
     */
private void layoutPieces()
{
	int count = columns * columnCount;
	int startX = 176 - columnCount * (cellWidth + 2) >> 1;
	int startY = 24 + (panelHeight - columns * (cellHeight + 2) >> 1) - 0;
	// 6 and 10 are the triangular counts 1+2+3 and 1+2+3+4. So at difficulty 1 or 2 in phase 9
	// those counts become 3 or 4 centred rows of growing width.
	if ((count == 6 || count == 10) && GameCanvas.difficulty != 0 && phase == 9)
	{
		dropIndex = 1;
		int width = 1;
		int placedCount = 0;
		int rowsNeeded = 0;
		// Adds rows of growing width until the running total hits count exactly; 10 gives 4 rows.
		for (int r = 0; r < count; r++)
		{
			for (int c = 0; c < width; c++)
			{
				placedCount++;
			}
			width++;
			if (placedCount == count)
			{
				rowsNeeded = r + 1;
				break;
			}
		}
		ranks = new int[rowsNeeded];
		int rowWidth = 1;
		int cellIndex = 0;
		startY = 24 + (panelHeight - rowsNeeded * (cellHeight + 2) >> 1);
		for (int r = 0; r < rowsNeeded; r++)
		{
			// Each row is centred on its own: a row of 3 cells 30 wide gives startX (176 - 96) >>
			// 1 = 40.
			startX = 176 - rowWidth * (cellWidth + 2) >> 1;
			for (int c = 0; c < rowWidth; c++)
			{
				cells[cellIndex].setOffset(startX + c * (cellWidth + 2), startY + r * (cellHeight + 2));
				cellIndex++;
			}
			ranks[r] = rowWidth;
			rowWidth++;
		}
	}
	else
	{
		dropIndex = 0;
		// Falls back to a rectangular grid centred in the panel, where every row holds columnCount
		// cells taken in row-major order.
		ranks = new int[columns];
		for (int row = 0; row < columns; row++)
		{
			ranks[row] = columnCount;
			for (int col = 0; col < columnCount; col++)
			{
				cells[row * columnCount + col].setOffset(startX + col * (cellWidth + 2), startY + row * (cellHeight + 2));
			}
		}
	}
}
}
