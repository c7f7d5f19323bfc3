/*
 * Runs several board mini-games on a 176-pixel-wide screen: a card grid whose cards flip through
 * timed states and are checked against an answer, a block grid cleared row by row, filled polygons
 * that bounce inside an area, and a balance that tilts by the sums on two pans. Per-tick update
 * methods change the state fields and matching draw methods render from those same fields, so an
 * update must run before its draw shows the new state. The games share fields: positions holds
 * cursor indices for cards but 8.8 fixed-point coordinates for shapes, showTime bounds both the
 * card reveal and block clearing, and matchedValue carries a matched card's value to the balance.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {

	public static int mode = 1;

	public static final int[] pinDefine = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};

	public static final int[] imageNum = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 16, 17};
	public static final int[] theRest = {17, 16};

	/**
	 * Four by four table that holds each value from 0 to 15 exactly once.
	 */
	public static final int[][] pins = new int[][] {
			{15, 8, 5, 11},
			{4, 3, 9, 1},
			{10, 13, 6, 0},
			{14, 2, 7, 12}};

	public static String[] status;
	public static String[] gameTips;

	public SpriteImage cursorImg;
	public SpriteImage imgBack;
	public SpriteImage boardImg;
	public SpriteImage tipsImg;
	public int gameType;
	public int counter;
	public static int cursorMode;
	public String tips;
	private int areaHeight;
	private int areaWidth;
	private ActAnimation balanceAnim;
	private ActAnimation[] cardAnims;
	public int openCount;
	public SpriteImage[] weightImgs;
	private int panelY;
	private int bottomMargin;
	public int auxStart;
	public int auxEnd;
	public int auxStep;
	public int auxSpeed;
	public int auxDelay;
	public SpriteImage[] columnFrames;
	public int showTime;
	public int currentRow;
	public int auxSelection = -1;
	public static final String[] operators;
	public int[] operands;
	public int operatorIndex;
	public int answer;
	public int matchedValue;
	public int auxCounter;
	public int auxLimit;
	public int auxIndex;
	public int auxOffset;
	public int auxTotal;
	public int auxValue;
	public int tickCount = 0;
	public int cellWidth;
	public int cellHeight;
	public int columns;
	public int rows;
	/**
	 * Indexed [column][row]; a cell above zero holds a block and zero is empty.
	 */
	public int[][] blockGrid;
	/**
	 * Only entry 0 of each column is read, choosing frame blockTypes[i][0] from columnFrames, or
	 * that index plus 5 while the cell is being cleared.
	 */
	public int[][] blockTypes;
	public boolean stageDone;
	public int[] shapeIds;
	/**
	 * The card code writes the opened cursor into entries 0 and 1, while moveShapes reads x,y
	 * pairs in 8.8 fixed point, two entries per shape.
	 */
	public int[] positions;
	/**
	 * Beyond the states listed on updateCards, 0 is face down and openable and 1 is a correctly
	 * opened card that stays face up.
	 */
	public int[] cardStates;
	public int[] cardValues;
	public int cursor;
	public int[] rowLengths;
	public int answerStep;
	public int layoutMode = 0;
	public int phase;
	public int blockColumns;
	public SpriteImage[] blockImgs;
	public int blocksLeft;
	public int waitTime;
	public int blockRows;
	public boolean clearing;
	public int maxBlocks = 0;
	public int[] velocities;
	public int[] shapeColors;
	public int[][] shapePoints;
	/**
	 * Indexed [pan][slot]; slots above zero count toward a pan's sum, 0 is empty and -1 is a free
	 * slot that updateBalance fills for the moment and drawPanValues shows as the answer.
	 */
	public int[][] panValues;
	public int activePan;
	private int weightWidth;
	private int weightHeight;

	/**
	 * Advances the flip animations of the cards. State 2 is a card being turned
	 * face up, states 3 to 11 count down before a wrong card turns back, and
	 * state 12 is a card turning face down.
	 */
	private void updateCards() {
		for (int i = 0; i < rows * columns; i++) {
			switch (cardStates[i]) {
				case 2:
					cardAnims[i].advance(50);
					if (cardAnims[i].finished) {
						cardAnims[i].setAction(2);
						cardAnims[i].setFrame(cardValues[i]);
						// A card is correct only if it shows the current answer; in game type 9
						// the answer then moves on by answerStep, and openCount drops so another
						// card can be opened while this one stays up.
						if (cardValues[i] == answer) {
							cardStates[i] = 1;
							if (gameType == 9) {
								answer += answerStep;
								counter++;
								openCount--;
								break;
							}
							matchedValue = answer;
							tips = "" + operands[0] + operators[operatorIndex] + operands[1] + "=" + answer;
						} else {
							// A wrong card enters the countdown at 3 and is bumped to 4 by the
							// check below in the same pass, so it turns back after nine ticks in
							// all.
							cardStates[i] = 3;
							matchedValue = -1;
						}
					}
					break;
				case 12:
					cardAnims[i].advance(50);
					if (cardAnims[i].finished) {
						cardAnims[i].setAction(0);
						cardStates[i] = 0;
						openCount--;
					}
					break;
				default:
					break;
			}
			// States 3 to 11 count one per tick; reaching 12 starts the face-down animation, which
			// the case 12 branch finishes by returning the card to state 0 and freeing an open
			// slot.
			if (cardStates[i] >= 3 && cardStates[i] < 12) {
				cardStates[i]++;
				if (cardStates[i] == 12) {
					cardAnims[i].playAction(1, 1);
				}
			}
		}
	}

	/**
	 * Moves the cursor: 0 left, 1 up, 2 right, 3 down.
	 */
	private void moveCursor(int direction) {
		// Finds the cursor's row and its one-based place in that row by walking rowLengths, so
		// rows of unequal length are handled; for example rowLengths {3,4} with cursor 4 gives row
		// 1 and posInRow 2.
		int count = 0;
		int row = 0;
		int posInRow = 0;
		for (int r = 0; r < rowLengths.length; r++) {
			posInRow = 0;
			for (int c = 0; c < rowLengths[r]; c++) {
				count++;
				if (count == cursor + 1) {
					posInRow = c + 1;
					break;
				}
			}
			if (count == cursor + 1) {
				row = r;
				break;
			}
		}
		int next;
		switch (direction) {
			case 0:
				// In layout 1, stepping left from a row's first cell wraps to its last cell, and a
				// row of one cell leaves the cursor alone.
				if (layoutMode == 1) {
					if (rowLengths[row] > 1) {
						if (posInRow - 2 < 0) {
							next = cursor + (rowLengths[row] - 1);
							break;
						}
						next = cursor - 1;
						break;
					}
					return;
				}
				// The grid layout moves the cursor in place and returns, and only goes through
				// next when it passes the row start and wraps to the row's last column.
				if (--cursor < row * columns) {
					next = row * columns + (columns - 1);
					break;
				}
				return;
			case 1:
				if (layoutMode == 1) {
					if (row - 1 >= 0) {
						// Moving between rows of different length, cells in the first half of a
						// row step by the previous row's length and the rest by their own, so the
						// cursor lands near the same horizontal spot.
						if (posInRow <= rowLengths[row] >> 1) {
							next = cursor - rowLengths[row - 1];
							break;
						}
						next = cursor - rowLengths[row];
						break;
					}
					// From the top row the cursor wraps to the first cell of the last row.
					next = rows * columns - rowLengths[rowLengths.length - 1];
					break;
				}
				if (cursor - rowLengths[row] < 0) {
					next = rows * columns - rowLengths[row] + (posInRow - 1);
					break;
				}
				next = cursor - rowLengths[row];
				break;
			case 2:
				if (layoutMode == 1) {
					if (posInRow >= rowLengths[row]) {
						next = cursor - (rowLengths[row] - 1);
						break;
					}
					next = cursor + 1;
					break;
				}
				if (++cursor >= row * columns + columns) {
					next = row * columns;
					break;
				}
				return;
			case 3:
				if (layoutMode == 1) {
					if (row + 1 < rowLengths.length) {
						if (posInRow <= rowLengths[row] >> 1) {
							next = cursor + rowLengths[row];
							break;
						}
						next = cursor + rowLengths[row + 1];
						break;
					}
					next = 0;
					break;
				}
				// Stepping down past the last row wraps to the same column in row 0.
				if (cursor + rowLengths[row] >= columns * rows) {
					next = posInRow - 1;
					break;
				}
				next = cursor + rowLengths[row];
				break;
			default:
				return;
		}
		cursor = next;
	}

	private void drawCards(Graphics graphics) {
		for (int i = 0; i < rows * columns; i++) {
			cardAnims[i].draw(graphics, 0, 0, 20);
		}
		if (cursorMode == 1) {
			// The cursor image is drawn at the center of the selected card, from its animation
			// position plus half a cell.
			int x = cardAnims[cursor].x + (cellWidth >> 1);
			int y = cardAnims[cursor].y + (cellHeight >> 1);
			cursorImg.draw(graphics, x, y);
		}
	}

	private void drawFormula(Graphics graphics) {
		int x;
		if (tipsImg != null) {
			x = 60;
		} else {
			String text = "" + operands[0] + operators[operatorIndex] + operands[1] + "=" + answer;
			// Shift binds weaker than minus, so this is (176 - width) / 2; a 60-pixel text starts
			// at x 58.
			x = 176 - GameCanvas.stringWidth(13, text) >> 1;
		}
		GameCanvas.drawString(13, graphics, tips, x, panelY + 12, 6);
	}

	/**
	 * Turns the card under the cursor face up, at most two at a time.
	 */
	private void openCard() {
		// At most two cards can be moving or open and waiting at once; a card not in state 0
		// cannot be opened again.
		if (openCount >= 2) {
			return;
		}
		if (cardStates[cursor] == 0) {
			// Both entries get the same cursor, so they record only the latest card opened.
			positions[0] = cursor;
			positions[1] = cursor;
			cardStates[cursor] = 2;
			cardAnims[cursor].playAction(0, 1);
			openCount++;
		}
	}

	private void drawTips(Graphics graphics) {
		if (tipsImg != null) {
			tipsImg.draw(graphics, 0, 170);
		}
	}

	private void updatePhase() {
		switch (phase) {
			case 0:
				for (int i = 0; i < rows * columns; i++) {
					cardAnims[i].advance(50);
				}
				// Every card is stepped together, so the last card's animation finishing stands
				// for all of them.
				if (cardAnims[cardAnims.length - 1].finished) {
					for (int i = 0; i < rows * columns; i++) {
						cardAnims[i].setAction(2);
						cardAnims[i].setFrame(cardValues[i]);
					}
					counter++;
					// The counter only runs once the cards are face up, so showTime counts ticks
					// spent showing them.
					if (counter == showTime) {
						phase = 1;
						counter = 0;
					}
				}
				return;
			case 1:
				counter++;
				// Counter was reset on entering phase 1, so the cards turn back 16 ticks later.
				if (counter >= 16) {
					for (int i = 0; i < rows * columns; i++) {
						cardAnims[i].playAction(1, 1);
					}
					phase = 2;
				}
				return;
			case 2:
			case 4:
				for (int i = 0; i < rows * columns; i++) {
					cardAnims[i].advance(50);
				}
				if (cardAnims[cardAnims.length - 1].finished) {
					for (int i = 0; i < rows * columns; i++) {
						cardAnims[i].setAction(0);
					}
					counter = 0;
					// Phase 4 loops back to show the cards again, while phase 2 ends the stage.
					if (phase == 4) {
						phase = 0;
						return;
					}
					stageDone = true;
				}
				return;
			case 3:
				// reveal the formula piece by piece
				counter++;
				switch (counter) {
					case 10:
						tips = "" + operands[0];
						return;
					case 20:
						tips = "" + operands[0] + operators[operatorIndex];
						return;
					case 30:
						tips = "" + operands[0] + operators[operatorIndex] + operands[1];
						return;
					case 40:
						tips = "" + operands[0] + operators[operatorIndex] + operands[1] + "=";
						return;
					case 45:
						phase = 0;
						counter = 0;
						break;
					default:
						break;
				}
				return;
			// Counts on from counter's current value and moves to phase 4 when it reaches 8.
			case 5:
				counter++;
				if (counter >= 8) {
					phase = 4;
				}
				return;
			default:
				return;
		}
	}

	private void updateBlocks() {
		int filled = 0;
		for (int i = 0; i < blockColumns; i++) {
			// Counts blocks in the current row; if the row is empty and another row exists, the
			// current row moves down one after the last column is checked.
			if (blockGrid[i][currentRow] > 0) {
				filled++;
			}
			if (i == blockColumns - 1 && filled == 0 && currentRow + 1 < blockRows) {
				currentRow++;
			}
		}
		if (filled >= 0) {
			if (clearing) {
				// While clearing, the row stays highlighted until tickCount reaches showTime; the
				// row's blocks are then taken off blocksLeft, which is clamped at 0 and given a
				// 10-tick wait once none remain.
				if (tickCount >= showTime) {
					if (blocksLeft > 0) {
						for (int i = 0; i < blockColumns; i++) {
							if (blockGrid[i][currentRow] != 0) {
								blocksLeft--;
							}
						}
					}
					if (blocksLeft <= 0) {
						waitTime = 10;
						blocksLeft = 0;
					}
					currentRow++;
					// The row index never goes past the last row, so later ticks keep looking at
					// that row.
					if (currentRow >= blockRows) {
						currentRow = blockRows - 1;
					}
					tickCount = 0;
					clearing = false;
					return;
				}
			} else if (tickCount >= waitTime) {
				// Once every block is gone the grid is wiped and the stage ends; otherwise a new
				// clearing pass starts, with tickCount reset to time it.
				if (blocksLeft == 0) {
					for (int i = 0; i < blockColumns; i++) {
						for (int j = 0; j < blockRows; j++) {
							blockGrid[i][j] = 0;
						}
					}
					stageDone = true;
					return;
				}
				clearing = true;
				tickCount = 0;
			}
		}
	}

	private void drawBlocks(Graphics graphics) {
		// The cell size comes from slot 0's image as set in the previous pass, before this pass
		// picks new frames.
		cellWidth = blockImgs[0].width;
		cellHeight = blockImgs[0].height;
		// Four columns are centered on the 176-pixel width; 30-pixel cells give a left edge of
		// (176 - 120) / 2 = 28, and rows sit 5 pixels apart from y 54.
		int left = 176 - 4 * cellWidth >> 1;
		int column = 0;
		int line = 0;
		for (int i = 0; i < blockColumns; i++) {
			// blocks in the row being cleared use the highlighted frames
			if (blockGrid[i][currentRow] != 0 && clearing) {
				blockImgs[i] = columnFrames[blockTypes[i][0] + 5];
			} else {
				blockImgs[i] = columnFrames[blockTypes[i][0]];
			}
			blockImgs[i].draw(graphics, left + column * cellWidth, 54 + line * (cellHeight + 5));
			if (++column >= 4) {
				column = 0;
				line++;
			}
		}
	}

	private boolean addRandomBlock() {
		boolean added = false;
		boolean done = false;
		while (!done) {
			boolean found = false;
			int targetRow = -1;
			// Each try picks a random column and a random fill target, then looks for the first
			// row holding fewer blocks than the target.
			int column = GameCanvas.rand(blockColumns);
			int needed = 1 + GameCanvas.rand(maxBlocks);
			for (int r = 0; r < blockRows; r++) {
				int count = 0;
				for (int c = 0; c < blockColumns; c++) {
					if (blockGrid[c][r] > 0) {
						count++;
					}
				}
				if (count < needed) {
					found = true;
					targetRow = r;
					break;
				}
			}
			if (found) {
				for (int r = 0; r < blockRows; r++) {
					// A block is placed only if the chosen column is empty in that row; otherwise
					// the loop tries again with new random picks, so whenever it returns, added is
					// true.
					if (blockGrid[column][r] == 0 && r == targetRow) {
						blockGrid[column][r] = 1;
						done = true;
						added = true;
						break;
					}
				}
			}
		}
		return added;
	}

	/**
	 * Moves the shapes (8.8 fixed point) and bounces them off the area borders.
	 */
	private void moveShapes() {
		// The area is centered horizontally; each bounds check uses the position one more step
		// ahead, in whole pixels after the shift.
		int left = 176 - areaWidth >> 1;
		for (int i = 0; i < shapeIds.length; i++) {
			positions[i << 1] += velocities[i << 1];
			positions[(i << 1) + 1] += velocities[(i << 1) + 1];
			if ((positions[i << 1] + velocities[i << 1] >> 8) + cellWidth >= left + areaWidth) {
				positions[i << 1] = left + areaWidth - cellWidth - 1 << 8;
				velocities[i << 1] = -velocities[i << 1];
			} else if (positions[i << 1] - velocities[i << 1] >> 8 <= left) {
				positions[i << 1] = left + 1 << 8;
				velocities[i << 1] = -velocities[i << 1];
			}
			// Hitting the top clamps y to 25 << 8 (6400), one pixel inside the top at 24, which
			// matches the one-pixel inset used for the side edges.
			if (positions[(i << 1) + 1] - velocities[(i << 1) + 1] >> 8 <= 24) {
				positions[(i << 1) + 1] = 6400;
			} else {
				if ((positions[(i << 1) + 1] + velocities[(i << 1) + 1] >> 8) + cellHeight < 24 + areaHeight - bottomMargin) {
					// Inside the vertical bounds, continue skips the vertical bounce below.
					continue;
				}
				positions[(i << 1) + 1] = 24 + areaHeight - bottomMargin - cellHeight - 1 << 8;
			}
			velocities[(i << 1) + 1] = -velocities[(i << 1) + 1];
		}
	}

	private void drawShapes(Graphics graphics) {
		for (int i = 0; i < shapeIds.length; i++) {
			// shapePoints holds x,y offsets in pairs, placed at the shape's whole-pixel position.
			int[] xs = new int[shapePoints[i].length >> 1];
			int[] ys = new int[shapePoints[i].length >> 1];
			for (int p = 0; p < xs.length; p++) {
				xs[p] = shapePoints[i][p << 1] + (positions[i << 1] >> 8);
				ys[p] = shapePoints[i][(p << 1) + 1] + (positions[(i << 1) + 1] >> 8);
			}
			graphics.setColor(shapeColors[i]);
			GameCanvas.fillPolygon(graphics, xs, 0, ys, 0);
			// white outline, drawn three times slightly shifted
			int[] outline = new int[shapePoints[i].length];
			// The outline is drawn at offsets (-1,0), (0,0) and (-1,+1) to make it thicker than
			// one pixel.
			for (int p = 0; p < outline.length >> 1; p++) {
				outline[p << 1] = xs[p] - 1;
				outline[(p << 1) + 1] = ys[p];
			}
			drawOutline(graphics, outline, 16777215);
			for (int p = 0; p < outline.length >> 1; p++) {
				outline[p << 1] = xs[p];
				outline[(p << 1) + 1] = ys[p];
			}
			drawOutline(graphics, outline, 16777215);
			for (int p = 0; p < outline.length >> 1; p++) {
				outline[p << 1] = xs[p] - 1;
				outline[(p << 1) + 1] = ys[p] + 1;
			}
			drawOutline(graphics, outline, 16777215);
		}
	}

	/**
	 * Scales the point pairs from the cell size to the given size.
	 */
	private void scalePoints(int[] points, int width, int height) {
		// Points are shifted into 8.8 form, multiplied by a factor made from the target size over
		// the cell size, and shifted back, so fractions are cut off.
		int scaleX = GameCanvas.fixedDiv(width << 8, cellWidth << 8);
		int scaleY = GameCanvas.fixedDiv(height << 8, cellHeight << 8);
		for (int i = 0; i < points.length >> 1; i++) {
			int px = GameCanvas.fixedMul(scaleX, points[i << 1] << 8);
			int py = GameCanvas.fixedMul(scaleY, points[(i << 1) + 1] << 8);
			points[i << 1] = px >> 8;
			points[(i << 1) + 1] = py >> 8;
		}
	}

	/**
	 * Tilts the balance by the sums on both pans, counting the matched value
	 * on the active pan for the moment.
	 */
	private void updateBalance() {
		int leftSum = 0;
		int rightSum = 0;
		int slot = -1;
		// The matched value goes into the active pan's first free -1 slot only for these sums, and
		// the slot is set back to -1 at the end, so panValues is left as it was.
		if (matchedValue > 0) {
			for (int i = 0; i < panValues[activePan].length; i++) {
				if (panValues[activePan][i] == -1) {
					slot = i;
					panValues[activePan][i] = matchedValue;
					break;
				}
			}
		}
		for (int i = 0; i < panValues[0].length; i++) {
			if (panValues[0][i] > 0) {
				leftSum += panValues[0][i];
			}
		}
		for (int i = 0; i < panValues[1].length; i++) {
			if (panValues[1][i] > 0) {
				rightSum += panValues[1][i];
			}
		}
		// Frame 0 is level, 1 means pan 0 is heavier and 2 means pan 1 is; pans {3,4} and {5,-1}
		// with matchedValue 2 sum to 7 each and show frame 0.
		if (leftSum == rightSum) {
			balanceAnim.setFrame(0);
		} else if (leftSum > rightSum) {
			balanceAnim.setFrame(1);
		} else if (leftSum < rightSum) {
			balanceAnim.setFrame(2);
		}
		if (matchedValue > 0) {
			panValues[activePan][slot] = -1;
		}
	}

	/**
	 * Splits a total into random parts; the last part takes the rest.
	 */
	private static void splitValue(int total, int[] parts) {
		int rest = total;
		for (int i = 0; i < parts.length; i++) {
			if (i == parts.length - 1) {
				parts[i] = rest;
				rest -= rest;
			} else {
				// A part is kept only if it leaves a positive rest, otherwise that entry keeps
				// whatever it held before; total 10 in three parts, drawing 4 then 7, gives 4, the
				// old value and a last part of 6.
				int part = 1 + GameCanvas.rand(total - 1);
				if (rest - part > 0) {
					rest -= part;
					parts[i] = part;
				}
			}
		}
	}

	private void drawBalance(Graphics graphics) {
		balanceAnim.draw(graphics, 0, 0, 17);
	}

	private void drawScale(Graphics graphics) {
		drawBalance(graphics);
		// Each weight slot is three weight images wide.
		weightWidth = 3 * weightImgs[0].width;
		weightHeight = weightImgs[0].height;
		// Each pan's stack starts from that pan's vertical offset in the current tilt frame, so
		// the numbers move with the balance.
		drawPanValues(graphics, 0, balanceAnim.frameY[balanceAnim.currentFrame][3] + 80 + (balanceAnim.getHeight() >> 1) + (weightHeight >> 1) - 1, 3);
		drawPanValues(graphics, 1, balanceAnim.frameY[balanceAnim.currentFrame][1] + 80 + (balanceAnim.getHeight() >> 1) + (weightHeight >> 1) - 1, 1);
	}

	/**
	 * Draws the values of one pan stacked upwards; single digits go two to a
	 * row, a free slot (-1) shows the current answer.
	 */
	private void drawPanValues(Graphics graphics, int pan, int y, int offsetIndex) {
		int column = 0;
		int single = 0;
		for (int i = 0; i < panValues[pan].length; i++) {
			int value = panValues[pan][i];
			boolean pending = false;
			if (panValues[pan][i] == -1) {
				value = answer;
				pending = true;
			}
			if (value > 0) {
				// Once a value would sit alone in its pair (at the last slot, or before an empty
				// slot), single stays 1 for the rest of the pan and every later value is drawn
				// centered on its own row.
				if (i == panValues[pan].length - 1 && column == 0
						|| i + 1 < panValues[pan].length && column == 0 && value > 0 && panValues[pan][i + 1] == 0) {
					single = 1;
				}
				if (value < 10 && single == 0) {
					if (value <= 0 || value >= 10) {
						continue;
					}
					// Two single digits share a row: the pair is centered inside 59 pixels and the
					// row moves up only after its second digit.
					drawNumber(graphics, value, 88 + balanceAnim.frameX[balanceAnim.currentFrame][offsetIndex] + (59 - 2 * weightWidth >> 1) + (weightWidth >> 1) + column * weightWidth, y, pending);
					if (++column < 2) {
						continue;
					}
					column = 0;
				} else {
					drawNumber(graphics, value, 88 + balanceAnim.frameX[balanceAnim.currentFrame][offsetIndex] + 29, y, pending);
				}
				// Empty slots and a pending slot with a zero answer draw nothing and do not move
				// the stack up.
				y -= weightHeight;
			}
		}
	}
}
