/*
 * Draws and steps one round of a 176-pixel-wide screen: framed numbers, a row of slots whose
 * pieces advance through animated balls, swaying figures, a banner and a rounded panel.
 * updateStates moves each slot through a small state machine, advancing progress into pieceRows,
 * and sets finished once every slot has run out of pieces; drawProgress then renders each slot's
 * current piece from that progress. The static state decides which framed and indicator elements
 * are drawn, and guess chooses both the shown text and which indicators appear. updateSway must
 * run before drawFigures, since it sets the figure offsets that drawFigures uses.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {
    private static final int FONT_ALTERNATE = 4;
    private static final int FONT_UNDER_TEN = 7;
    private static final int FONT_TEENS = 8;
    private static final int FONT_TWENTIES = 9;
    private static final int FONT_HIGH = 10;

    public static final int[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    private static final int SLOT_AREA_X = 14;
    private static final int SLOT_AREA_Y = 63;
    private static final int SLOT_GAP = 27;

    private static final int PANEL_Y = 25;
    private static final int COMBO_DISPLAY_Y = 55;
    private static final int SCORE_Y = 39;

    private static final int STATE_INITIAL = 0;
    private static final int STATE_QUESTION = 1;
    private static final int STATE_ANSWER = 2;
    private static final int STATE_ROUND_START = 5;

    // Graphics.HCENTER | Graphics.VCENTER
    private static final int ANCHOR = 3;

    public SpriteImage background;
    public SpriteImage frame2;
    public static int mode = 1;

    public SpriteImage[] indicators;

    /**
     * Static, so every instance shares it; 0, 1, 2 and 5 are the only values this class tests.
     */
    public static int state;

    public String label;
    private int panelHeight;
    private int areaWidth;

    private AnimatedSprite[] cells;

    private AnimatedSprite[] ballData;
    public SpriteImage[] iconSprites;

    public SpriteImage[] digits;

    public SpriteImage[] mediumDigits;

    public SpriteImage[] largeDigits;

    public int[] choices;
    public int roundValue;

    public int best;

    public int answerIndex;

    public int guess;
    public SpriteImage[] extraShapes;
    public int bonusPoints;
    public int clipHeight;

    public int blinkPhase = 0;

    public int[] colLengths;

    public boolean finished;

    public int[] bouncerPos;

    public int[] bouncerSpeed;

    /**
     * pieceRows[i] lists the pieces of slot i in order: 0 draws nothing, a positive v draws frame
     * v-1 of cells[i], and a negative v draws extraShapes[-v-1].
     */
    public int[][] pieceRows;
    /**
     * Per-slot step: 0 start, 1 first animation, 3 one-frame hand-over, 2 second animation.
     */
    public int[] rowScore;

    public int[] rowCount;

    /**
     * Index of the current piece in pieceRows[i]; the slot is done once it reaches the row length.
     */
    public int[] progress;
    public int firstWidth;
    public int firstHeight;

    public int frameCounter = 0;
    public int figureCount;
    public int[] animTimes;


    /**
     * The frame width scales with the chosen set's first-piece width; for 25 the medium set uses 3
     * middle pieces, so with 10-pixel pieces topWidth is 50 and x moves 25 left.
     */
    private void drawNumber(Graphics g, int number, int x, int y, boolean showLabel){
		// number of middle pieces in the frame behind the number
		int imgIndex = 1;
		SpriteImage[] imgs = digits;
		int height = iconSprites[0].height;
		int textIndex = FONT_UNDER_TEN;
		if(number >= 10 && number < 20){
			imgs = iconSprites;
			imgIndex = 3;
			textIndex = FONT_TEENS;
		} else if (number >= 20 && number < 30) {
			imgs = mediumDigits;
			imgIndex = 3;
			textIndex = FONT_TWENTIES;
		} else if (number >= 30 && number < 100) {
			imgs = largeDigits;
			imgIndex = 4;
			textIndex = FONT_HIGH;
		}
		// A non-zero option 7 replaces every range font with the alternate font.
		if (Settings.options[7] != 0) {
			textIndex = FONT_ALTERNATE;
		}

		int topWidth = imgs[0].width * 2 + imgIndex * imgs[0].width;
		if(state == STATE_QUESTION || state == STATE_ANSWER || state == STATE_ROUND_START){
			x -= (topWidth >> 1);

			// The pieces are spaced by iconSprites[0].width, whatever set imgs is.
			imgs[0].drawAnchored(g, x+0*iconSprites[0].width, y);

			for (int i = 0; i < imgIndex; i++) {
				imgs[1].drawAnchored(g, x+(i+1)*iconSprites[0].width, y);
			}

			imgs[2].drawAnchored(g, x+(imgIndex+1)*iconSprites[0].width, y);
		}

		String str = ""+number;

		// With showLabel the number itself is never printed; the text is empty unless a guess
		// applies below.
		if (showLabel) {
			str = "";
		}
		if(state == STATE_ANSWER && showLabel){
			str = ""+guess;
		} else if (state == STATE_QUESTION && showLabel && guess > 0) {
			str = ""+guess;
		}

		// The text is centred on the frame's middle and placed vertically by half the spare height
		// between iconSprites[0] and the font.
		Engine.drawText(textIndex, g, str, x + (topWidth >> 1), y + ((height - Engine.fontHeights[textIndex]) >> 1), Graphics.TOP | Graphics.HCENTER);
	}


	private void updateStates() {

		boolean[] moveOut = new boolean[2];
		for (int i = 0; i < moveOut.length; i++) {
			moveOut[i] = false;
		}
		int vc = 0;
		switch (Engine.speedMode) {
		case 0:
			vc = 38144;
			break;
		case 1:
			vc = 43520;
			break;
		case 2:
			vc = 43520;
			break;
		default:
			break;
		}
		// 38144 >> 8 gives 149 and 43520 >> 8 gives 170 as the per-frame advance.
		vc = Math.min(vc, 51200);

		// frameCounter 2 steps every slot; 0 or 1 steps only that one slot.
		int lastIndex = (frameCounter == 2)?0:(frameCounter);

		// the upper bound is re-read each pass, since frameCounter can change inside the loop
		for (int i = lastIndex; i < ((frameCounter == 2)?rowScore.length:(frameCounter+1)); i++) {
			if (progress[i] >= pieceRows[i].length) {
				continue;
			}

			switch (rowScore[i]) {
			case 0:
				rowCount[i] = 0;
				rowScore[i] = 1;

				ballData[i].playSequence(0, 1);
				break;
			case 1:
				rowCount[i] += 256;
				ballData[i].advance(vc >> 8);
				if (ballData[i].finished) {
					ballData[i].playSequence(1, 1);
					rowScore[i] = 3;
				}
				break;
			case 2:
				ballData[i].advance(vc >> 8);
				if (ballData[i].finished) {
					rowScore[i] = 0;

					if (progress[i] < pieceRows[i].length) {
						progress[i]++;
					}
					// When a slot runs out, control passes to the other slot by flipping
					// frameCounter between 0 and 1; a value of 2 is left as it is.
					if (progress[i] >= pieceRows[i].length) {
						moveOut[i] = true;

						switch (frameCounter) {
						case 0:frameCounter = 1;break;
						case 1:frameCounter = 0;break;
						}
						rowScore[i] = 0;
					}

				}
				break;
			case 3:
				rowScore[i] = 2;
				rowCount[i] = 0;
				break;
			}
		}
		finished = false;
		int sum = 0;
		// finished is recomputed every call, so it turns false again if any slot still has pieces.
		for (int i = 0; i < rowScore.length; i++) {
			if (progress[i] >= pieceRows[i].length) {
				sum++;
			}
		}
		if (sum == pieceRows.length) {
			finished = true;
		}
	}

	private void drawProgress(Graphics g){
		int itemStartX;
		int itemStartY;
		for (int i = 0; i < pieceRows.length; i++) {
			if (progress[i] < pieceRows[i].length) {
				if (pieceRows[i][progress[i]] != 0) {
					if (pieceRows[i][progress[i]] < 0 && extraShapes != null) {
						int index = Math.abs(pieceRows[i][progress[i]]) - 1;
						// Extra shapes are drawn from the slot's top-left corner, not its centre.
						extraShapes[index].drawPixels(g, SLOT_AREA_X+i*(firstWidth+SLOT_GAP), SLOT_AREA_Y);
					} else {
						// Slot i begins at 14 + i*(firstWidth+27); with firstWidth 40, slot 1
						// begins at 81 and its centre is at 101.
						itemStartX = SLOT_AREA_X + i * (firstWidth + SLOT_GAP) + (firstWidth>>1);
						itemStartY = SLOT_AREA_Y + (firstHeight>>1);

						cells[i].setOffset(itemStartX, itemStartY);
						cells[i].drawAligned(g, pieceRows[i][progress[i]]-1, 0, 0, ANCHOR);
					}
				}
			}

			itemStartX = SLOT_AREA_X + i * (firstWidth + SLOT_GAP) + (firstWidth>>1);
			itemStartY = SLOT_AREA_Y + (firstHeight>>1);

			// The ball is drawn over every slot, even when its row is exhausted.
			ballData[i].setOffset(itemStartX, itemStartY);
			ballData[i].drawWithAnchor(g, 0, 0, ANCHOR);
		}

		int startX = SLOT_AREA_X+(firstWidth>>1)-(indicators[0].width>>1);
		int nextX = SLOT_AREA_X + firstWidth + SLOT_GAP + (firstWidth>>1) - (indicators[0].width>>1);
		int startY = SLOT_AREA_Y + firstHeight + indicators[0].height - 0;

		if (state != STATE_INITIAL) {
			// guess 1 shows only the first indicator, guess 2 only the second, and any other value
			// shows both.
			if (guess == 1) {
				indicators[0].drawAnchored(g, startX, startY);
			} else {
				if (guess != 2) {
					indicators[0].drawAnchored(g, startX, startY);
				}

				indicators[1].drawAnchored(g, nextX, startY);
			}
		}
	}

	private void updateSway(){
		int x;
		for (int i = 0; i < figureCount; i++) {
			// colLengths[2i] is the sway amplitude and the horizontal offset follows the wave of a
			// scaled blinkPhase; offsets carry 8 fractional bits.
			x = Engine.fixedMul(colLengths[i << 1], Engine.wave(Engine.fixedMul(blinkPhase<<8, 768)>>8)<<8);
			bouncerSpeed[i << 1] = x;

			// The vertical offset keeps growing by colLengths[2i+1] on every call.
			bouncerSpeed[(i<<1)+1] += colLengths[(i<<1)+1] + 0;

			// Every 30 phase values, an amplitude larger than fixedScale(3, 256) in magnitude
			// decays toward zero by fixedScale(1, 256).
			if(blinkPhase % 30 == 0){

				int r = 3;

				if (colLengths[i<<1] > Engine.fixedScale(r, 256)) {
					colLengths[i<<1] -= Engine.fixedScale(r-2, 256);
				} else if (colLengths[i<<1] < -Engine.fixedScale(r, 256)){
					colLengths[i<<1] += Engine.fixedScale(r-2, 256);
				}

			}

			cells[i].setOffset(bouncerPos[i<<1]+(bouncerSpeed[i<<1]>>8), bouncerPos[(i<<1)+1]+(bouncerSpeed[(i<<1)+1]>>8));
			cells[i].advance(50);
		}
	}

	private void drawFigures(Graphics g){
		// Shift binds looser than minus, so x is (176 - areaWidth) / 2. The clip is not reset
		// afterwards.
		g.setClip(176-areaWidth>>1, PANEL_Y, areaWidth, clipHeight);
		for (int i = 0; i < figureCount; i++) {

			cells[i].drawWithAnchor(g, 0, 0, ANCHOR);

		}
	}

	private void drawBanner(Graphics g){

		frame2.drawAnchored(g, 176 - frame2.width>>1, SCORE_Y);

		cells[0].setSequence(0);
		// Cells 0 and 1 sit 16 pixels inside the frame's left and right edges, 88 being the screen
		// centre.
		cells[0].setOffset(88 - (frame2.width>>1) + 14 + 2, SCORE_Y + (frame2.height>>1));
		cells[0].drawWithAnchor(g, 0, 0, ANCHOR);

		cells[1].setSequence(0);
		cells[1].setOffset(88 + (frame2.width>>1) - 14 - 2, SCORE_Y + (frame2.height>>1));
		cells[1].drawWithAnchor(g, 0, 0, ANCHOR);

		// Cells 2 and 3 are drawn only when animTimes has at least 3 or 4 entries.
		if(animTimes.length >=3)
		{
			cells[2].setSequence(0);
			cells[2].setOffset(88, COMBO_DISPLAY_Y);
			cells[2].drawWithAnchor(g, 0, 0, ANCHOR);
		}

		if (animTimes.length >= 4) {
			cells[3].setSequence(0);
			cells[3].setOffset(88, SCORE_Y + frame2.height - 14 - 2);
			cells[3].drawWithAnchor(g, 0, 0, ANCHOR);
		}
	}

	private void drawPanel(Graphics g){

		g.setColor(0x00ffffff);
		// A square whose side grows with the number of choices; 4 choices give 70, placed at x =
		// (176-70)/2 = 53 and centred vertically in panelHeight.
		int width = 50+choices.length*5;
		g.fillRoundRect(176-width>>1, PANEL_Y - 1 + (panelHeight-width>>1), width, width, 8, 8);
		g.setColor(0x00848284);
		g.drawRoundRect(176-width>>1, PANEL_Y - 1 + (panelHeight-width>>1), width, width, 8, 8);

	}
}
