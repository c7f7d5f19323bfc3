/*
 * Runs one square nonogram puzzle screen. It loads the solution from a resource or from the
 * engine's row masks, derives run-length hints for every row and column, and lets the player fill
 * or cross cells with a cursor, keys or touch. Almost all state is static and shared with
 * GameEngine. tick drives updateState for logic and paint drives paintState for drawing, and both
 * switch on the same state number: 0 sets up, 2 is play, 4 is solved and 5 is failed. A wrong fill
 * crosses the cell and uses up a move, and running out sets lost. Filling every solution cell
 * starts a phased win sequence that zooms, slides, fades and reveals the picture before the result
 * panel. loadLevel, reached through selectLevel, builds the grid, hints, layout and images before
 * a level is drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NonogramBoard {

	/**
	 * The engine instance is used only on the failure screen, where a confirm key calls its
	 * retryLevel before the menu is shown.
	 */
	private GameEngine engine;

	// -1 until the first tick has passed, 0 while running
	private int loadStep;

	/**
	 * Captured from the first Graphics passed to paintState and reused by every drawing helper, so
	 * no helper may run before the first paint.
	 */
	private static Graphics graphics;

	private static int clipWidth;

	private static int clipHeight;

	/**
	 * Right edge that layoutBoard centres the board against and that bounds the viewport width.
	 */
	private static int boardRight;

	/**
	 * Bottom of the board viewport; state 0 of updateState places it two pixels above the icon
	 * bar.
	 */
	private static int viewBottom;

	/**
	 * Read only by canShowCursor, which hides the cursor while paused in one of the listed mode
	 * values.
	 */
	public static int mode = 0;

	/**
	 * While set, misses are not counted, a full grid does not start the win sequence, and solved
	 * pictures and sprites are not rendered.
	 */
	public static boolean paused = false;

	/**
	 * One of the flags that makes isBusy true and so blocks handleInput.
	 */
	public static boolean busy = false;

	/**
	 * drawNumbers compares values in this array with column indices and values in markedCols with
	 * row indices; while either array is non-null, each frame advances the bounce pulse.
	 */
	public static byte[] markedRows;

	public static byte[] markedCols;

	/**
	 * Win sequence step: 0 while playing, then 1 zoom out, 2 copy solution, 3 slide and fade, 5
	 * reveal, 4 final zoom; any non-zero value makes isBusy true.
	 */
	private static int phase = 0;

	/**
	 * Percentage towards black passed to blendColor; it grows by 4 per tick while the board slides
	 * and is forced to 100 when the slide ends.
	 */
	private static int fadeLevel = 0;

	/**
	 * Height in pixels of the clip through which the solved picture is drawn; it grows one cell
	 * per tick in phase 5.
	 */
	private static int revealHeight = 0;

	/**
	 * Pixels the board still has to slide left before it is centred in phase 3.
	 */
	private static int countdown = 0;

	/**
	 * Set from phase 2 on; it switches strip, cursor and background colours to their blended forms
	 * and hides the hint numbers and the preview image.
	 */
	private static boolean fading = false;

	public static boolean winning = false;

	public static boolean lost = false;

	/**
	 * Screen state shared by updateState and paintState: 0 sets up, 2 is play, 4 solved, 5 failed;
	 * 6, 7 and 8 run no logic here.
	 */
	public static int state = 0;

	/**
	 * cellW and cellH always change together, so cells stay square, and cellW also indexes the
	 * tiles array in drawGrid.
	 */
	public static int cellW = 0;				//TILE SIZE

	public static int cellH = 0;

	/**
	 * Zoom bounds taken from the size table for the current gameMode; maxCells also sets how many
	 * scaled tiles loadTiles builds.
	 */
	private static int maxCells = 0;

	private static int minCells = 0;

	// minimum and maximum cell size per puzzle type
	private static int size[] = GameEngine.cellSizeTable;

	/**
	 * Pixel size of one cell in the preview image, per gameMode.
	 */
	private static int hintScales[] = GameEngine.hintScaleTable;

	/**
	 * Cell size per gameMode that the last win phase zooms to.
	 */
	private static int finishSizes[] = GameEngine.finishSizeTable;

	/**
	 * Screen position of the top-left cell, right of the row-hint strip and below the column-hint
	 * band.
	 */
	public static int boardX = 0;

	public static int boardY = 0;

	/**
	 * Viewport size in pixels; layoutBoard recomputes it, so 180 holds only until the first
	 * layout.
	 */
	private static int viewW = 180;

	private static int viewH = 180;

	/**
	 * Cells that fit in the viewport, counting a partial cell as one and capped at the grid size.
	 */
	private static int visCols;

	private static int visRows;

	/**
	 * Offsets that put the cursor cell in the middle of the viewport; the scroll targets subtract
	 * them from targetX and targetY.
	 */
	private static int centerOffX;

	private static int centerOffY;

	/**
	 * Largest scroll that keeps the board's far edge inside the viewport; zero when the board
	 * fits.
	 */
	private static int maxScrollX;

	private static int maxScrollY;

	/**
	 * Cursor position in board pixels; keys move it a whole cell at a time, and each zoom step
	 * recomputes it from cursorCol and cursorRow.
	 */
	public static int targetX = 0;

	public static int targetY = 0;

	/**
	 * Cursor cell, derived from targetX and targetY on each play tick and set directly by fillCell
	 * and touchCell.
	 */
	private static int cursorCol = 0;

	private static int cursorRow = 0;

	/**
	 * Viewport scroll in board pixels; it eases towards clampScrollX and clampScrollY but is
	 * hard-clamped so the cursor cell stays visible.
	 */
	public static int scrollX;

	public static int scrollY = 0;

	/**
	 * Easing step per tick: a quarter cell when the cursor is well inside the view, half a cell
	 * otherwise.
	 */
	private static int scrollStep = 2;

	/**
	 * Width of the row-hint strip left of the board, never narrower than the preview image plus
	 * six pixels.
	 */
	private static int hintW = 0;

	public static int cols;

	public static int rows;

	/**
	 * Run lengths per line, padded with zeros; a zero at index 0 means the line has no filled
	 * cell.
	 */
	private static int[][] colHints;

	private static int[][] rowHints;

	/**
	 * Lines whose every solution cell is filled; their hints use the second font set, and
	 * updateRow and updateCol skip them.
	 */
	private static boolean colDone[];

	private static boolean rowDone[];

	/**
	 * Hint i of a line is marked as met by bit 2 << i, the same bit hasBit tests, so only hints 0
	 * to 6 fit in a byte.
	 */
	private static byte colMarks[];

	private static byte rowMarks[];

	/**
	 * Player board indexed [x][y]: 0 empty, 1 filled, 2 crossed; cells become 1 only where the
	 * solution has 1.
	 */
	public static int grid[][];

	/**
	 * Holds 1 where the picture has a filled cell and 0 elsewhere, indexed like grid.
	 */
	private static int solution[][];

	/**
	 * Time base for the elapsed-time display and for lastTime in onSolved.
	 */
	public static long startTime;

	/**
	 * Misses the player may still make; it starts at 9, 8 or 6 by level group, and reaching 0
	 * loses the level.
	 */
	private static int movesLeft = 0;

	/**
	 * Resource id passed to loadLevel, which levelSlot turns back into a sprite index.
	 */
	private static int loadedRes = 0;

	/**
	 * Puzzle type from levelTable; it indexes the size, hint-scale and finish-size tables, so it
	 * must be set before loadLevel runs.
	 */
	public static int gameMode = -1;

	public static int levelGroup = -1;

	/**
	 * Level group for which tiles were last built; loadTiles skips the work when the group is
	 * unchanged, and -2 matches no group at first.
	 */
	public static int pendingLevel = -2;

	public static int levelNo = 0;

	// pairs of puzzle type and set index, one pair per level group
	public static int levelTable[] = {
		2, 0,	1, 0,	0, 0,	1, 1,	3, 0, 
		0, 1,	0, 2,	0, 3,	3, 1,	0, 4, 
		0, 5,	0, 6,	3, 2, 	0, 7, 	0, 8, 
		0,	9,	3, 3,	0,	10
	};

	/**
	 * Pictures for the current puzzle type, indexed by levelSlot; type 3 gets an array of empty
	 * slots.
	 */
	private static ImageRegion tileSprites[];

	/**
	 * Solved picture drawn over the board at the end and on the result screen; renderSolved
	 * rebuilds it.
	 */
	private static Image boardImage;

	private static Graphics boardGraphics;
	
	/**
	 * Indexed by cell size: slot n holds the fill tile scaled to n by n, except slots 9, 13, 14,
	 * 17 and 19, which hold other resources at their own size.
	 */
	public static Image tiles[];

	/**
	 * Popup rectangle, drawn by drawPopup only in state 8 while showPopup is set.
	 */
	public static int popupY = 0;

	public static int popupX = 0;

	public static int popupW = 0;

	public static int popupH = 0;

	public static boolean showPopup = false;

	public static String message;

	/**
	 * The message text wrapped into lines by setMessage for drawMessage.
	 */
	public static String messageLines[];

	/**
	 * Gap in pixels between the column hints and the board.
	 */
	private static int padding; 

	/**
	 * Gap in pixels between the row hints and the board.
	 */
	private static int hintMargin;

	/**
	 * Action kind chosen when a press starts: touchMark crosses cells and touchClear empties them,
	 * so a drag repeats one action across cells.
	 */
	public static int touchIdle;

	public static int touchMark; 

	public static int touchClear; 

	public static int touchState; 

	/**
	 * Ticks since the last miss; while it is under 5, flashOn colours the cursor's hint strips
	 * with errorColor.
	 */
	private static int flashTicks;

	public static boolean flashOn;

	/**
	 * Set after a miss, so a held fill key stops filling and cursor keys are ignored until both
	 * the key and the pointer are released.
	 */
	public static boolean dragging;

	/**
	 * Pixels added to cellW per tick while zooming; negative when zooming out.
	 */
	private static int scrollDir;

	/**
	 * Cell size the zoom is heading for; zooming stops when cellW equals it.
	 */
	private static int scrollTarget;

	/**
	 * Offset into the font tables: fonts from 4 are used for open hints and fonts from 14 for done
	 * or marked ones.
	 */
	private static int sizeIndex;

	/**
	 * Last cell a cross was placed on, so dragging over the same cell spawns only one effect; -1
	 * means none.
	 */
	private static int lastMarkCol;

	private static int lastMarkRow;

	/**
	 * Height of the band above the column hints where the preview sits.
	 */
	private static int hudHeight;

	/**
	 * Miniature of the board at hintScale pixels per cell, redrawn by renderSolution.
	 */
	private static Image hintImage;

	private static Graphics hintGraphics;

	private static int hintScale;

	/**
	 * Pulse value moved by bounce and used as the blend percentage for marked hint strips.
	 */
	public static int shakeOffset; 

	public static int shakeDir;

	/**
	 * Counts loadLevel calls.
	 */
	public static int attempts;

	public static int solvedCount; 

	public static int failCount; 

	public static int totalMisses; 

	public static int levelMisses;

    public static long totalTime; 

	public static long lastTime; 

	/**
	 * Whether the level was already solved before this win; a first win always stores its time and
	 * moves.
	 */
	public static boolean wasSolved;

	/**
	 * One bitmask per level group; level n is bit 2 << n.
	 */
	public static short solvedFlags[];

	/**
	 * Records per level at index group * 10 + level.
	 */
	public static int bestTimes[];

	public static int bestMoves[];

	/**
	 * The cursor and its preview marker are shown only while this is 0.
	 */
	public static int hintState;

	/**
	 * Row of palettes used for every themed colour.
	 */
	public static int themeIndex;

	public static int gridColor;

	public static int borderColor;

	public static int cursorColor;

	public static int crossColor;

	public static int errorColor;

	/**
	 * Column indices into a palettes row.
	 */
	public static int stripeA;
	public static int stripeB;

	public static int frameIdx;

	public static int dotIdx;

	public static int panelIdx;

	public static int palettes[][];

	public static int cellEmpty;
	public static int cellFill;
	public static int cellDot;
	public static int cellCross;
	public static int cellMark;
	public static int cellHint;
	public static int cellWall;
	public static int cellEdge;
	public static int cellLabel;

	/**
	 * Background colour per level group for the plain solved picture; one entry per levelTable
	 * pair.
	 */
	public static int levelColors[];

	/**
	 * Row bit masks for generated puzzles; cell x is set when bit 2 << x is, unlike resource
	 * puzzles, which use bit 1 << x.
	 */
	public static short[] rowMasks;

	/**
	 * When false and playMode is not 2, state 0 leads to state 6 instead of play; it is cleared
	 * after use.
	 */
	public static boolean skipIntro = false;

	/**
	 * When set, loadLevel builds the grid from engine data even in playMode 0.
	 */
	private static boolean cacheDisabled;

	static {
		int[] primaryCells = { 0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15 };

		int[] dividerCells = { 4, 8, 12, 16 };

		int[] cellCounts  = { 2,2,2,3,3,3,3,3,4,3,3,4,4,4,4,4,4,2 };

		popupY = 0;
		popupX = 0;
		popupW = 0;
		popupH = 0;
		showPopup = false;

	    padding = 2;
	    hintMargin = 1;
		
		// Touch action values; no constant here uses 1.
		touchIdle = 0;
		touchMark = 2;
		touchClear = 3;
		touchState = touchIdle;
		// Starting at 5 keeps flashOn off until the first miss.
		flashTicks = 5;
		flashOn = false;
		dragging = false;
		scrollDir = 1;
		scrollTarget = cellW;
		sizeIndex = 0;
		lastMarkCol = -1;
		lastMarkRow = -1;
		hudHeight = 0;

		shakeOffset = 0;
		shakeDir = 1;
		attempts = 0;
		solvedCount = 0;
		failCount = 0; 
		totalMisses = 0;
		levelMisses = 0;

		totalTime = 0;
		// Sized from levelTable: one flag word per group and ten record slots per group.
		solvedFlags = new short[levelTable.length / 2];
		bestTimes = new int[(levelTable.length / 2) * 10];
		bestMoves = new int[(levelTable.length / 2) * 10];

		hintState = 0;
		themeIndex = 0;

		gridColor = 0;
		borderColor = 13092807;
		cursorColor = 16776960;
		crossColor = 0;
		errorColor = 16711680;
		stripeA = 0;
		stripeB = 1;
		frameIdx = 3;
		dotIdx = 4;
		panelIdx = 8;

		// each theme has 9 colour entries, indexed by stripeA .. panelIdx
		palettes =
		new int[][] 
			{
				{	8502229, 	16777215, 	1722984, 	16777215, 	8502229, 	9850463, 	8861529, 	3045888, 	16777215	},
				{	12910502, 	16777215, 	5555355, 	5555355, 	2577415, 	5555355, 	2792596, 	2577415, 	16777215	},
				{	16757983, 	16777215, 	14510765, 	15749761, 	7671652, 	16740800, 	15749761, 	7671652, 	16777215	},
				{	12058619, 	16777215, 	218826, 	5495534, 	218826, 	5495534, 	689873, 	218826, 	16777215	},
				{	15719167, 	16777215, 	12288486, 	12288486, 	7222894, 	12288486, 	9854145, 	7222894, 	16777215	},
				{	15197890, 	16777215, 	8815969, 	12159832, 	7356745, 	12171412, 	8815969, 	7356745, 	16777215	},
				{	14804629, 	16777215, 	8101698, 	12174948, 	23387, 		12174948, 	8101698, 	23387, 		16777215	},
				{	11727359, 	16777215, 	161986, 	11727359, 	16729495, 	8901631, 	7059711, 	16729495, 	16777215	},
				{	14079702, 	16777215, 	4342338, 	11382189, 	0, 			11382189, 	7566195, 	8421504, 	16777215	}
			};

		cellEmpty = 0;
		cellFill = 1;
		cellDot = 2;
		cellCross = 3;
		cellMark = 4;
		cellHint = 5;
		cellWall = 6;
		cellEdge = 7;
		cellLabel = 8;

		int[] cellTypes = { cellEdge, cellWall, cellWall, cellMark, cellMark, cellDot, cellEmpty, cellDot, cellFill, cellFill, cellHint, cellEmpty, cellCross, cellCross, cellLabel, cellLabel, cellHint, cellHint };

		levelColors = new int[] {
			10395294,
			8176212,
			16553591,
			8476346,
			16777113,
			3581415,
			4508791,
			16777215,
			16777113,
			7570856,
			5941325,
			4437996,
			16777113,
			1597622,
			7570856,
			12809727,
			16777113,
			16777113
		};

		skipIntro = false;
		cacheDisabled = false;
	}

	/**
	 * Stores the engine, runs updateState once so that state 0 sets the screen metrics, and makes
	 * the first tick do nothing.
	 */
	public NonogramBoard(GameEngine inst) {
		this.engine = inst;
		updateState();
		GameEngine.resetFrame();
		loadStep = -1;
	}

	/**
	 * Static entry point for drawing; all the work happens in paintState.
	 */
	public static void paint(Graphics g) {
		paintState(g);
	}

	/**
	 * The first tick after construction only clears loadStep; after that every tick runs
	 * updateState.
	 */
	public final void tick() {
		if (loadStep != 0) {
			if (loadStep == -1) {
				loadStep = 0;
				return;
			}
			GameEngine.tickDelay = 40;
			return;
		}

		updateState();
	}

	private void updateState() {
		// Game logic per screen state; paintState draws the same states and moves state 0 on to 2
		// or 6.
		switch (state) {
			case 0:
				// Fixed screen metrics; the viewport ends two pixels above the icon bar.
				clipWidth = 240;
				clipHeight = 298;
				boardRight = 239;
				viewBottom = 298 - GameEngine.icons[0].height - 2;
				hudHeight = 63;
				return;

			case 2:
				// Needs graphics from an earlier paint.
				clipBoard();
				handleInput();

				// animate the zoom towards scrollTarget
				if (scrollTarget != cellW) {

					// Example, zooming out by 2 towards 10: at cellW 11 the test 11 < 12 holds, so
					// the zoom stops and cellW snaps to minCells instead of stepping past the
					// target.
					if (scrollDir < 0 && cellW < scrollTarget - scrollDir) {
						scrollDir = 0;
						cellW = minCells;
						cellH = minCells;
						scrollTarget = cellW;
					}

					// layoutBoard runs on every zoom step because the hint strip, viewport and
					// scroll limits all depend on cell size; the cursor is then put back on the
					// same cell.
					cellW += scrollDir;
					cellH += scrollDir;
					layoutBoard();

					targetX = cursorCol * cellW;
					targetY = cursorRow * cellH;
					centerScroll();

				} else if (GameEngine.isKeyPressed(4096)) {

					// Each press raises the zoom target by 5 until it reaches maxCells - 1 or
					// more, then returns to minCells in steps of 2; with minCells 10 and maxCells
					// 20 the targets go 10, 15, 20, 10.
					if (scrollTarget >= minCells && scrollTarget < maxCells - 1) {
						scrollDir = 1;
						scrollTarget += 5;

					} else {
						scrollDir = -2;
						scrollTarget = minCells;
					}
				}

				// The debug shortcut starts the win sequence directly and moves startTime back
				// 1800000 ms, which is 30 minutes, and that shows in the recorded time.
				if (!paused && GameEngine.isCheatKey(0)) {
					renderSolution(false); //DEBUG MODE - SHOW SOLUTION
					phase = 1;
					winning = true;
					startTime -= 1800000L;
					return;
				}

				if (winning) {
					switch (phase) {
						case 1: {  		//ZOOM BACK TO MINIMUM CELL SIZE
							scrollDir = -1;
							// size[gameMode << 1] is the minimum cell size; onSolved runs once
							// because phase leaves 1 in the same step.
							scrollTarget = size[gameMode << 1];

							if (cellW <= scrollTarget) {
								phase = 2;

								if (winning) { 
									onSolved();
								}
							}

							break;
						}

						case 2: {					//SHOW THE SOLUTION ON THE GRID

							// Copying the solution clears every cross, so the board shows only the
							// picture cells.
							colDone = new boolean[cols];
							rowDone = new boolean[rows];

							for (int y = 0; y < rows; y++) {
								for (int x = 0; x < cols; x++) {
									grid[x][y] = solution[x][y];
								}
							}

							fading = true;
							// Distance from the current boardX to a centred board; with clipWidth
							// 240, 10 columns and cellW 10 the centre is 70, so a boardX of 120
							// gives 50 pixels.
							countdown = boardX - (clipWidth - (cols * cellW) >> 1);
							targetX = 0;
							targetY = 0;
							phase = 3;
							break;
						}

						case 3: {					//SHIFT BOARD TO THE CENTRE AND FADE

							// The board moves 3 pixels and darkens 4 percent per tick until the
							// countdown goes negative.
							countdown -= 3;

							if (countdown >= 0) {
								boardX -= 3;
								fadeLevel += 4;
								break;
							}

							revealHeight = 0;
							fadeLevel = 100;
							if (!paused) {
								// The picture is rendered at the current cell size; phase 5 then
								// reveals it before phase 4 runs.
								renderSolved(tileSprites[levelSlot()], cellW);
							}
							phase = 5;
							break;
						}

						case 4: { 				//ZOOM OUT PUZZLE GRID

							scrollDir = -1;
							scrollTarget = finishSizes[gameMode];
							// Clearing boardImage before rendering means it is rebuilt at the cell
							// size of each zoom step.
							boardImage = null;

							if (!paused) {
								renderSolved(tileSprites[levelSlot()], cellW);
							}

							if (cellW == scrollTarget) {

								// Times and moves are recorded only in modes other than 2 and 3,
								// and only on a first solve or a faster time.
								if (gameMode != 2 && gameMode != 3) {

									String s1 = GameEngine.texts[306] + " ";
									String s2 = GameEngine.texts[307] + " ";
									// Index into bestTimes and bestMoves, with ten slots per
									// group.
									int i = levelGroup * 10 + levelNo;

									if (!wasSolved || lastTime < bestTimes[i]) {
										bestTimes[i] = (int) lastTime;
										bestMoves[i] = movesLeft;
									}

									setMessage(levelName(levelGroup, levelNo) + GameEngine.texts[303] + "\n" + s1 + (formatElapsed(lastTime)) + "\n" + s2 + movesLeft);
									GameEngine.playMode = 0;

								} else {
									setMessage(GameEngine.texts[303]);
								}

								GameEngine.clearInput();
								// State 4 shows the result panel until a confirm key returns to
								// the menu.
								state = 4;

								Jitter.timerState = 3;
								GameEngine.clearInput();
								GameEngine.setDirty(1);
							}

							break;
						}

						case 5: {					//REVEAL PUZZLE IMAGE

							// One row of picture per tick; once the reveal passes the board
							// height, the final zoom begins.
							revealHeight += cellH;

							if (revealHeight > (rows * cellH + 1)) {
								phase = 4;
							}
							break;
						}

						default:
							break;
					}
				}

				// Integer division gives the cursor cell from its pixel position.
				cursorCol = targetX / cellW;
				cursorRow = targetY / cellH;

				// Scroll eases towards the centred position by scrollStep per tick.
				if (scrollX < clampScrollX()) {
					scrollX += scrollStep;
				}

				if (scrollX > clampScrollX()) {
					scrollX -= scrollStep;
				}

				if (scrollY < clampScrollY()) {
					scrollY += scrollStep;
				}

				if (scrollY > clampScrollY()) {
					scrollY -= scrollStep;
				}

				// A quarter-cell step when the cursor lies at least two cells from the left and
				// top and three from the right and bottom of the view, half a cell otherwise.
				if (targetX - viewW + cellW * 3 <= scrollX && targetY - viewH + cellH * 3 <= scrollY
						&& targetX - cellW * 2 >= scrollX && targetY - cellH * 2 >= scrollY) {
					scrollStep = cellW / 4;
				} else {
					scrollStep = cellW / 2;
				}

				// Hard limits that keep the whole cursor cell inside the view, whatever the easing
				// did.
				if (targetX - viewW + cellW > scrollX) {
					scrollX = targetX - viewW + cellW;
				}

				if (targetX < scrollX) {
					scrollX = targetX;
				}

				if (targetY - viewH + cellH > scrollY) {
					scrollY = targetY - viewH + cellH;
				}

				if (targetY < scrollY) {
					scrollY = targetY;
				}

				if (scrollX < 0) {
					scrollX = 0;
				}

				if (scrollY < 0) {
					scrollY = 0;
				}

				// Effects run on every play tick; once the level is won or lost, kind 1 effects
				// are switched to kind 0.
				for (int i = 0; i < 150; i++) { 

					GameEngine.effects[i].update();

					if ((winning || lost) && GameEngine.effects[i].kind == 1) {
						GameEngine.effects[i].kind = 0;
					}
				} 

				// onFailed moves to state 5, so the loss is handled only once.
				if (lost) {
					onFailed();
					return;
				}
				break;

			case 4:
				// Either confirm key clears the result flags and returns to the menu.
				if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(64)) {
					winning = false;
					lost = false;
					GameEngine.changeScreen(GameEngine.menuScreen);
				}
				GameEngine.clearInput();
				return;

			case 5:
				if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(64)) {
					// The engine is asked to retry before the menu screen is shown.
					engine.retryLevel();
					GameEngine.changeScreen(GameEngine.menuScreen);
				}
				GameEngine.clearInput();
				break;

			case 6:
				return;

			case 7:
				return;

			case 8:
				return;

			default:
				break;
		}
	}

	private static String levelName(int group, int level) {
		// Five text slots per group start at 308, so group 2 level 1 reads text 319.
		String name = GameEngine.texts[group * 5 + 308 + level];

		// This compares the length, so an empty text entry matches whether or not it is the same
		// interned empty literal.
		if (name.length() != 0) {
			// The newline puts the name on its own line in the result message; with no name, no
			// line is added.
			return name + "\n";
		}

		return "";
	}

	private static void paintState(Graphics g) {
		// Only the first Graphics is kept; later arguments are used only where g is passed on
		// directly.
		if (graphics == null) {
			graphics = g;
		}

		switch (state) {
			case 0:
				// Entering a level clears pause, popup and marked lines before choosing between
				// the intro state and play.
				resetFlags();

				if (!skipIntro && GameEngine.playMode != 2) {
					state = 6;
					return;
				}

				state = 2;
				skipIntro = false;
				return;

			case 2: {				//Game Screen
				drawBoard();

				if (winning) {
					switch (phase) {
						case 4:
							// During the reveal and the final zoom, the picture is clipped to
							// revealHeight; the +1 matches the offset of the tiles in drawGrid.
							graphics.setClip(boardX, boardY, cellW * cols, revealHeight);
							graphics.drawImage(boardImage, boardX + 1, boardY, 20);
							break;

						case 5:
							graphics.setClip(boardX, boardY, cellW * cols, revealHeight);
							graphics.drawImage(boardImage, boardX + 1, boardY, 20);
							break;

						default:
							break;
					}

					clipBoard();
					// Repaints the icon bar area in the faded background.
					graphics.setColor(blendColor(palettes[themeIndex][stripeA], 0x000000, fadeLevel));
					graphics.fillRect(0, clipHeight - GameEngine.icons[0].height, clipWidth, GameEngine.icons[0].height + 1);
					return;
				}  
				break;
			}

			case 4: { 		//Level solved

				clipBoard();
				GameEngine.drawPanel(g, 7, 50, 226, 240, false, 0xffffff);

				// Two sevenths of the screen height, 84 pixels at height 298, the same top
				// drawMessage measures from.
				int n3 = (clipHeight / 7) * 2;

				boardImage.getWidth();
				boardImage.getWidth();
				boardImage.getHeight();

				clipBoard();
				graphics.drawImage(boardImage, (clipWidth - boardImage.getWidth()) >> 1, n3, 20);

				drawMessage();

				return;
			}

			case 5: {  	//Level failed
				// The failure panel has no picture, so drawMessage places its text at a fixed
				// height.
				GameEngine.drawPanel(g, 7, 50, 226, 240, false, 0xffffff); 

				drawMessage();

				break;
			}

			case 6:
				return;

			case 7:
				drawBoard();
				return;

			case 8:
				drawBoard();

				if (showPopup) {
					// The popup and overlay are drawn on top of the board only while showPopup is
					// set.
					drawPopup();
					GameEngine.paintOverlay(graphics);
					return;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Called when a level starts.
	 */
	private static void resetFlags() {
		paused = false;
		showPopup = false;
		busy = false;
		markedRows = null;
		markedCols = null;
	}

	private static void onSolved() {

		// The old flag is read before it is set, so wasSolved tells a first solve from a repeat.
		wasSolved = (solvedFlags[levelGroup] & (2 << levelNo)) != 0;

		solvedFlags[levelGroup] = (short)(solvedFlags[levelGroup] | (2 << levelNo));

		solvedCount++;
		totalMisses += levelMisses;
		// Elapsed milliseconds since startTime, also added to the running total.
		lastTime = System.currentTimeMillis() - startTime;
		totalTime += lastTime;

		GameEngine.setDirty(1);
		Jitter.submitTime((int) lastTime);

		GameEngine.resetFrame();
	
		SoundFx.play(3, 6);
		GameEngine.pendingAction = -1;
	}

	private static void onFailed() {
		SoundFx.play(3, 6);

		// Losses in mode 2 are not counted.
		if (gameMode != 2) {
			failCount++;
		}

		// Zooms back to the smallest cell size behind the failure panel.
		scrollDir = -2;
		scrollTarget = minCells;

		setMessage(GameEngine.texts[304]);
		state = 5;

		SoundFx.play(3, 1);
		GameEngine.pendingAction = -1;

		Jitter.timerState = 3;

		GameEngine.setDirty(1);
		GameEngine.clearInput();
	}

	private static void clipBoard() {
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Draw order: background while winning, cells, board touch area, hints, icon bar, preview
	 * corner, frame, cursor, preview markers, effects, status line.
	 */
	private static void drawBoard() {
		clipBoard();
		graphics.setColor(palettes[themeIndex][stripeA]); 
		if (fading) {
			graphics.setColor(blendColor(palettes[themeIndex][stripeA], 0x000000, fadeLevel));
		}

		if (winning) {
			graphics.fillRect(0, 0, clipWidth, clipHeight);  //FILL BG
		}

		graphics.setClip(0, 0, clipWidth, viewBottom); 
		
		drawGrid(graphics, scrollX, scrollY);
			
		// The board touch area is registered again every frame, so it follows layout and zoom
		// changes.
		GameEngine.removeTouchArea(-9);
		GameEngine.addTouchArea(boardX, boardY, viewW, viewH, -9, 1);

		if (GameEngine.playMode != 2) {
			drawNumbers(graphics, scrollX, scrollY);
		}

		clipBoard();
		drawHud();
		clipBoard();

		// position of the miniature preview inside the hint corner
		int mapX = boardX - hintW + ((hintW - cols * hintScale) >> 1);
		// mapX centres the preview in the hint corner, so hintW 60, 10 columns and hintScale 4
		// give an inset of 10 pixels; mapY centres it between the top band and the board, and
		// hudHeight is added when drawing.
		int mapY = (boardY - hudHeight - hintImage.getHeight()) >> 1;

		// The clip covers the hint corner and the column-hint band plus the board height.
		graphics.setClip(boardX - hintW, hudHeight, cols * cellW + hintW, rows * cellH + boardY - hudHeight);
		graphics.setColor(palettes[themeIndex][stripeB]);
		if (fading) {
			graphics.setColor(blendColor(palettes[themeIndex][stripeB], 0x000000, fadeLevel));
		}

		graphics.fillRect(boardX - hintW, 0, hintW, boardY);

		if (!fading) {
			graphics.drawImage(hintImage, mapX, mapY + hudHeight, 20);
		}

		graphics.setClip(0, 0, clipWidth, viewBottom);

		graphics.setColor(0x000000); 
		graphics.drawRect(boardX - hintW, hudHeight, cols * cellW + hintW, rows * cellH + boardY - hudHeight);

		clipBoard();

		drawCursor();
		graphics.setColor(cursorColor);
		if (fading) {
			graphics.setColor(blendColor(cursorColor, 0x000000, fadeLevel));
		}

		// Scroll in whole cells times the preview scale places the viewport rectangle on the
		// preview.
		int viewMapX = scrollX / cellW * hintScale;
		int viewMapY = scrollY / cellH * hintScale;

		// visible part of the board on the preview
		graphics.drawRect(mapX + viewMapX - 1, mapY + viewMapY + hudHeight - 1, visCols * hintScale + 1, visRows * hintScale + 1);

		if (hintState == 0 && canShowCursor()) {
			graphics.setColor(cursorColor);
			if (fading) {
				graphics.setColor(blendColor(cursorColor, 0x000000, fadeLevel));
			}
			graphics.fillRect(mapX + cursorCol * hintScale, mapY + cursorRow * hintScale + hudHeight, hintScale, hintScale);
		}

		for (int i = 0; i < 150; i++) { 
			GameEngine.effects[i].draw(graphics);
		}

		drawStatus();
	}

	/**
	 * Each group uses the pair at index group * 2 of levelTable; resource ids start at 41, 36 or
	 * 46 by type, plus 10 per set, plus the level number.
	 */
	public static void selectLevel(int group, int level) {
		levelGroup = group;
		levelNo = level;

		themeIndex = 0;

		int index = group + group;

		gameMode = levelTable[index];
		tileSprites = null;
		int slot = 0;

		switch (gameMode) {
			case 0:
				// Example: group 5 is type 0, set 1, so its level 3 loads resource 41 + 10 + 3 =
				// 54.
				slot = 41 + levelTable[index + 1] * 10 + level;
				break;

			case 1:
				slot = 36 + levelTable[index + 1] * 10 + level;
				break;

			case 2:
				slot = 46 + levelTable[index + 1] * 10 + level;
				break;

			// Type 3 leaves slot 0 for loadLevel.
			default:
				break;
		}

		loadLevel(slot);
	}

	private static void loadTiles(int pending) {
		// Tiles are rebuilt only when the level group changes; pendingLevel remembers the last
		// group.
		if (levelGroup == pendingLevel) {
			return;
		}

		pendingLevel = pending;
		// One slot per cell size, up to twice maxCells plus two.
		int needed = maxCells * 2 + 3;

		GameEngine.loadingStep();
		try {
			tiles = new Image[needed];
			ImageRegion tile = new ImageRegion(GameEngine.loadResource(32));
			// Sizes below minCells - 2 are not built; the listed slots are filled from their own
			// resources below.
			for (int x = minCells - 2; x < tiles.length; x++) {
				switch (x) {
				case 9:
				case 13:
				case 14:
				case 17:
				case 19:
					break;

				default:
					tiles[x] = renderScaled(tile, x, x, 0);
					break;
				}
				GameEngine.loadingStep();
			}

			tiles[9] = renderSprite(new ImageRegion(GameEngine.loadResource(28)), 0);
			GameEngine.loadingStep();
			tiles[13] = renderSprite(new ImageRegion(GameEngine.loadResource(29)), 0);
			GameEngine.loadingStep();
			tiles[14] = renderSprite(new ImageRegion(GameEngine.loadResource(30)), 0);
			GameEngine.loadingStep();
			tiles[17] = renderSprite(new ImageRegion(GameEngine.loadResource(31)), 0);
			GameEngine.loadingStep();
			tiles[19] = renderSprite(new ImageRegion(GameEngine.loadResource(32)), 0);
			GameEngine.loadingStep();

		} catch (Exception ex) {
			// On failure the error is printed, and tiles keeps whatever was built.
			System.out.println("LoadTiles error " + ex);
		}
	}

	/**
	 * Loads the solution and resets all per-level state; it needs gameMode set, and it leaves
	 * state 0 so the next paint starts the level.
	 */
	private static void loadLevel(int resId) {
		loadedRes = resId;
		attempts++;
		levelMisses = 0;

		if (GameEngine.playMode == 0 && !cacheDisabled) {

			try {
				byte[] data = GameEngine.loadResource(resId);
				DataInputStream puzDis = new DataInputStream(new ByteArrayInputStream(data));

				// puzzles are square, a single dimension is stored
				short gridWidth = puzDis.readShort();
				short gridHeight = gridWidth;

				grid = new int[gridWidth][gridHeight];
				solution = new int[gridWidth][gridHeight];

				cols = grid.length;
				rows = grid[0].length;

				int counter = 0;
				short num;

				// one bit mask per row, terminated by -1
				while ((num = puzDis.readShort()) != -1) {
					for (int x = 0; x < cols; x++) {
						// Bit x of each row mask marks column x, so a mask of 5 fills columns 0
						// and 2; rows after the terminator stay empty.
						if ((num & (1 << x)) == (1 << x)) {
							solution[x][counter] = 1;
						}
					}

					counter++;
				}

				puzDis.close();

			} catch (Exception ex) {
				// A read error is printed, and loading goes on with what was read.
				System.out.println("LoadPuzzle error " + ex);
			}
			
		} else {

			// Generated puzzles use the engine's size and row masks.
			byte gridSize = GameEngine.gridSize;
			grid = new int[gridSize][gridSize];
			solution = new int[gridSize][gridSize];
			cols = grid.length;
			rows = grid[0].length;

			if (GameEngine.gridReady) {
				// In this branch the solution is all ones and the masks prefill the grid; in the
				// other, the masks become the solution. Without gridReady both stay empty.
				if (GameEngine.playMode != 1 && !cacheDisabled) {

					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < cols; x++) {
							solution[x][y] = 1;
							if (hasBit(rowMasks[y], x)) {
								grid[x][y] = 1;
							}
						}
					}
				} else {

					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < cols; x++) {
							if (hasBit(rowMasks[y], x)) {
								solution[x][y] = 1;
							}
						}
					}
				}
			}
		}

		// Animation state is reset before layoutBoard, which reads phase.
		winning = false;
		fading = false;
		phase = 0;
		countdown = 0;
		revealHeight = 0;
		fadeLevel = 0;
		minCells = size[gameMode << 1];
		maxCells = size[(gameMode << 1) + 1];
		cellW = minCells;
		cellH = minCells;
		scrollTarget = cellW;
		// Highlights the third icon in drawHud.
		GameEngine.lastAction = 2;

		// Order matters: loadTiles needs maxCells, and createBoardImage sets hintScale before
		// layoutBoard uses it.
		loadTiles(levelGroup);
		createBoardImage(cols, rows, hintScales[gameMode]);
		layoutBoard();

		// The cursor starts at the middle cell, column 7 for a grid 15 wide.
		targetX = (cols / 2) * cellW;
		targetY = (rows / 2) * cellH;
		cursorCol = targetX / cellW;
		cursorRow = targetY / cellH;

		centerScroll();

		colDone = new boolean[cols];
		rowDone = new boolean[rows];
		colMarks = new byte[cols];
		rowMarks = new byte[rows];

		// lines without any filled cell are crossed out from the start
		for (int x = 0; x < colHints.length; x++) {
			// The hint arrays have cols entries, so these loops cover every line.
			if (colHints[x][0] == 0) {
				colDone[x] = true;
				for (int y = 0; y < rows; y++) {
					grid[x][y] = 2;
				}
			}
		}

		for (int y = 0; y < rowHints.length; y++) {
			if (rowHints[y][0] == 0) {
				rowDone[y] = true;
				for (int x = 0; x < cols; x++) {
					grid[x][y] = 2;
				}
			}
		}

		// Groups 0, 1 and 2 allow more misses than the rest.
		switch (levelGroup) {

			case 0:
				movesLeft = 9;
				break;
			
			case 1:
			case 2:
				movesLeft = 8;
				break;

			default:
				movesLeft = 6;
				break;
		}

		hintState = 0;

		flashOn = false;
		winning = false;
		lost = false;

		for (int i = 0; i < 150; i++) { 
			// Effects that exist are reset and their count cleared.
			if (GameEngine.effects[i] != null) {
				GameEngine.effects[i].reset();
				GameEngine.effects[i].count = 0;
			}
		} 

		boardImage = null;
		boardGraphics = null;

		if (!paused) {
			loadSprites(levelGroup);
		}

		state = 0;
	}

	private static void loadSprites(int group) {
		// The type is read from levelTable, so the sprites follow the group's type.
		int type = levelTable[group * 2];

		// selectLevel clears tileSprites, so after it the sheet is always loaded again.
		if (type != gameMode || tileSprites == null) {
			switch (type) {

				case 0:
					tileSprites = new ImageRegion(GameEngine.loadResource(34)).split(15, 15);
					break;

				case 1:
					tileSprites = new ImageRegion(GameEngine.loadResource(33)).split(10, 10);
					break;

				case 2:
					tileSprites = new ImageRegion(GameEngine.loadResource(35)).split(5, 5);
					break;

				default:
					// Type 3 has no picture sheet: one empty slot per level number, for which
					// renderSolved draws the solution.
					tileSprites = new ImageRegion[5];
					break;
			}
		}

		// Keeps gameMode in step with the loaded sprites.
		gameMode = type;
	}

 	/**
 	 * Inverts the resource-id formula of selectLevel; type 3 uses the level number, and playMode 1
 	 * always gets slot 0.
 	 */
 	private static int levelSlot() {
		int slot = 0;

		switch (gameMode) {

			case 0:
				slot = loadedRes - 41;
				break;

			case 1:
				slot = loadedRes - 36;
				break;

			case 2:
				slot = loadedRes - 46;
				break;

			case 3:
				slot = levelNo;
				break;

			default:
				break;
		}

		if (GameEngine.playMode == 1) {
			slot = 0;
		}

		return slot;
	}

	private static void layoutBoard() {
		// Hints are rebuilt on every call, including each zoom step.
		colHints = buildColHints();
		rowHints = buildRowHints();
		hintW = (maxRowHintWidth() + (hintMargin << 1));
		// The strip is at least wide enough for the preview image.
		hintW = Math.max(hintW, cols * hintScale + 6);

		int margin = hintW + cols * cellW;
		// Centres hints and board together: with boardRight 239, hintW 40 and 10 cells of 15,
		// margin is 190, so boardX is 24 + 40 = 64.
		if (margin < boardRight) {
			boardX = ((boardRight - margin) >> 1) + hintW;
		} else {
			boardX = hintW;
		}

		// In the final zoom the board alone is centred, without the hint strip.
		if (phase == 4) {
			 boardX = (boardRight - (cols * cellW)) >> 1;
		}	

		// The column band must fit both the tallest hint stack and the preview image.
		boardY = Math.max(maxColHintHeight() + padding * 2 + hudHeight, (rows * hintScale) + hudHeight + 6);

		viewW = boardRight - boardX;
		viewH = viewBottom - boardY;

		// Example: a 175-pixel view with 15-pixel cells holds 11 whole cells plus part of one, so
		// visCols is 12.
		visCols = (viewW / cellW) + ((viewW % cellW > 0) ? 1 : 0);
		visRows = (viewH / cellH) + ((viewH % cellH > 0) ? 1 : 0);

		if (visCols >= cols) {
			visCols = cols;
		}

		if (visRows >= rows) {
			visRows = rows;
		}

		centerOffX = (viewW >> 1) - (cellW >> 1);
		centerOffY = (viewH >> 1) - (cellH >> 1);
		maxScrollX = cols * cellW - viewW;
		maxScrollY = rows * cellH - viewH;

		if (maxScrollX < 0) {
			maxScrollX = 0;
		}

		if (maxScrollY < 0) {
			maxScrollY = 0;
		}
	}

	private static int clampScrollX() {
		int x;
			// Ideal scroll that centres the cursor, pinned at 0 near the top-left and at
			// maxScrollX near the far edge; a board narrower than the view is not scrolled.
			if ((x = targetX - centerOffX) <= 0) {
				x = 0;

			} else if (x >= maxScrollX) {
				if (cols * cellW < viewW) {
					x = 0;

				} else {
					x = maxScrollX;
				}
			}

				return x;
			}

	/**
	 * Same as clampScrollX, for the vertical axis.
	 */
	private static int clampScrollY() {
		int y;

			if ((y = targetY - centerOffY) <= 0) {
				y = 0;

			} else if (y >= maxScrollY) {
				if (rows * cellH < viewH) {
					y = 0;

				} else {
					y = maxScrollY;
				}
			}

				return y;
			}

	/**
	 * Jumps straight to the centred position; used after loading and on each zoom step.
	 */
	private static void centerScroll() {
		scrollX = targetX - centerOffX;
		scrollY = targetY - centerOffY;

		if (scrollX <= 0) {
			scrollX = 0;

		} else if (scrollX >= maxScrollX) {
			scrollX = maxScrollX;
		}

		if (scrollY <= 0) {
			scrollY = 0;

		} else if (scrollY >= maxScrollY) {
			scrollY = maxScrollY;
		}
	}

	private static void setMessage(String message) {
		NonogramBoard.message = message;
		// Wraps the text once, so drawing only walks the stored lines.
		messageLines = GameEngine.wrapText(NonogramBoard.message, 100, 0);
	}

	private static void drawMessage() {
		clipBoard();

		clipBoard();
		int size = GameEngine.fontHeights[0];
		int y0;
		// The failure text sits at a fixed height; the success text goes 20 pixels below the
		// picture, which must exist.
		if (state == 5) {
			y0 = 149;
		} else {
			y0 = ((clipHeight / 7) * 2) + boardImage.getHeight() + 20;
		}
		// One line per wrapped text line, spaced by the height of font 0.
		for (int line = 0; line < messageLines.length; line++) {
			GameEngine.drawText(0, graphics, messageLines[line], 120, y0, 17);
			y0 += size;
		}
		GameEngine.drawSoftKeys(graphics, 2);
	}

	private static void drawPopup() {

		clipBoard();
		graphics.setColor(0xffffff);
		graphics.fillRect(popupX, popupY, popupW, popupH);
		graphics.setColor(0x0);
		graphics.drawRect(popupX, popupY, popupW, popupH);
	}

	private static void drawNumbers(Graphics gx, int startX, int startY) {
		// First visible cell and the pixel offset into it, so partly scrolled cells are drawn
		// shifted.
		int sx = startX / cellW;
		int sy = startY / cellH;
		int ofx = startX % cellW;
		int y1 = startY % cellH;
		int yh = GameEngine.fontHeights[4 + sizeIndex] + 1;
		int font = 4 + sizeIndex;

		// row hints, left of the board
		gx.setClip(0, boardY, boardX, viewH);

		// Any marked lines keep the pulse moving while the hints are drawn.
		if (markedRows != null || markedCols != null) {
			bounce(7);
		} 

		// One extra row covers a partly visible row at the bottom.
		for (int y = 0; y < (visRows + 1); y++) {
			int row;
			if ((row = y + sy) > -1 && row < rowHints.length) {

				int y0 = boardY + y * cellH - y1;
				// Stripe colour follows the absolute row index, so stripes stay with their rows
				// while scrolling.
				if ((y + sy) % 2 == 0) {
					gx.setColor(palettes[themeIndex][stripeA]);
					if (fading) {
						gx.setColor(blendColor(palettes[themeIndex][stripeA], 0x000000, fadeLevel));
					}
				} else {
					gx.setColor(palettes[themeIndex][stripeB]);
					if (fading) {
						gx.setColor(blendColor(palettes[themeIndex][stripeB], 0x000000, fadeLevel));
					}
				}

				// The cursor row's strip turns errorColor while flashOn is set after a miss.
				if (canShowCursor() && cursorRow == y + sy) {
					if (flashOn) {
						gx.setColor(errorColor);
					} else {
						gx.setColor(cursorColor);
					}
				}

				if (markedCols != null) {
					for (int i = 0; i < markedCols.length; i++) {
						if (markedCols[i] == y + sy) {
							gx.setColor(blendColor(12008822, 16751285, shakeOffset));
						}
					}
				}

				gx.fillRect(boardX - hintW, y0, hintW, cellH);
				// A done row uses the second font set for all its hints, because the per-hint
				// choice below runs only for unfinished rows.
				if (rowDone[row]) {
					font = 14 + sizeIndex;
				}

				if (!fading && y < rows) {
					int width = 0;
					// Drawn from the last entry back, the width grows leftward, so the hints end
					// right-aligned at the board; zero padding is skipped, and a row with no runs
					// shows 0.
					for (int i0 = rowHints[y].length - 1; i0 > -1; i0--) {
						// Each hint of an unfinished row takes the done font when its mark bit is
						// set; during the win sequence all use the normal font.
						if (!rowDone[row]) {
							if (hasBit(rowMarks[row], i0)) {
								font = 14 + sizeIndex;
							} else {
								font = 4 + sizeIndex;
							}
							if (winning) {
								font = 4 + sizeIndex;
							}
						}

						if (rowHints[row][i0] != 0) {
							String hint = rowHints[row][i0] + " ";
							width += GameEngine.textWidth(font, hint);
							GameEngine.drawText(font, gx, hint, boardX - hintMargin - width, y0 + ((cellH - yh) >> 1), 20);
						} else if (i0 == 0) {
							GameEngine.drawText(font, gx, "0 ", boardX - hintMargin, y0 + ((cellH - yh) >> 1), 24);
						}
					}
				}
			}
		}

		// column hints, above the board
		gx.setClip(boardX - hintW, hudHeight, cols * cellW + hintW, rows * cellH + boardY - hudHeight);
		// Same walk as for rows, with one extra column for a partial cell at the right.
		for (int x = 0; x < (visCols + 1); x++) {
			int col;
			if ((col = x + sx) > -1 && col < colHints.length) {

				int x0 = boardX + x * cellW - ofx;
				if ((x + sx) % 2 == 0) {
					gx.setColor(palettes[themeIndex][stripeA]);
					if (fading) {
						gx.setColor(blendColor(palettes[themeIndex][stripeA], 0x000000, fadeLevel));
					}
				} else {
					gx.setColor(palettes[themeIndex][stripeB]);
					if (fading) {
						gx.setColor(blendColor(palettes[themeIndex][stripeB], 0x000000, fadeLevel));
					}
				}

				if (canShowCursor() && cursorCol == x + sx) {
					if (flashOn) {
						gx.setColor(errorColor);
					} else {
						gx.setColor(cursorColor);
					}
				} 

				if (markedRows != null) {
					for (int i = 0; i < markedRows.length; i++) {
						if (markedRows[i] == x + sx) {
							gx.setColor(blendColor(12008822, 16751285, shakeOffset));
						}
					}
				}

				// Each column strip runs from the top of the screen down to the board.
				gx.fillRect(x0, 0, cellW, boardY);
				if (colDone[col]) {
					font = 14 + sizeIndex;
				}

				if (!fading && x < cols) {
					int i0 = 0;
					// Entry 0 is the bottom-most run and is drawn nearest the board, so the stack
					// reads top to bottom in board order.
					while (i0 < colHints[x].length) {
						if (!colDone[col]) { 
							if (hasBit(colMarks[col], i0)) {
								font = 14 + sizeIndex;
							} else {
								font = 4 + sizeIndex;
							}
							if (winning) {
								font = 4 + sizeIndex;
							}
						}

						// Centring uses the normal font's width, whichever font draws the number.
						int centerX = (cellW - GameEngine.textWidth(4 + sizeIndex, "" + colHints[col][i0])) >> 1;

						if (colHints[col][i0] != 0) {
							GameEngine.drawText(font, graphics, "" + colHints[col][i0], x0 + centerX, boardY - yh - i0 * yh - padding, 20);
							i0++;
							continue;
						}

						int zeroX = (cellW - GameEngine.textWidth(4 + sizeIndex, "0")) >> 1;

						// A column with no runs shows a single 0; the first zero ends the stack.
						if (i0 == 0) {
							GameEngine.drawText(font, gx, "0", x0 + zeroX, boardY - yh - padding, 20);
						}
						break;
					}
				}
			}
		}
	}

	private static void drawGrid(Graphics graphics, int startX, int startY) {
		int sx = startX / cellW;
		int sy = startY / cellH;
		int ofx = startX % cellW;
		int y1 = startY % cellH;

		// clip to visible puzzle board
		graphics.setClip(boardX, boardY, viewW + 1, viewH + 1);

		// winning mode expands view
		if (winning) {
			graphics.setClip(boardX, boardY, cellW * cols, cellH * rows);
		}

		// Board background in the panel colour.
		graphics.setColor(palettes[themeIndex][panelIdx]);
		graphics.fillRect(boardX, boardY, cellW * cols, cellH * rows);

		int y2 = 0;
		int rowCount = visRows + 1;
		if (winning) {
			// While winning, rows are drawn far past the grid; cellAt returns -1 there, so those
			// rows get only lines.
			rowCount = cellH * rows;
		}

		// draw board cells
		for (int y = 0; y < rowCount; y++) {
			// One extra column covers a partial cell at the right edge.
			for (int x = 0; x < visCols + 1; x++) {
				int cellValue = cellAt(x + sx, y + sy);
				int x0 = boardX + x * cellW - ofx;
				y2 = boardY + y * cellH - y1;
				switch (cellValue) {

					// filled tile image
					case 1:
						// Filled tiles sit one pixel inside the cell lines; in phase 4 the picture
						// is drawn instead.
						if (phase != 4) {
							graphics.drawImage(tiles[cellW], x0 + 1, y2 + 1, 20);
						}
						break;

					// crossed out cell
					case 2: {
						// A cross is two diagonals, each drawn three times one pixel apart for
						// thickness, inset 2 pixels from the cell edge.
						graphics.setColor(errorColor);
						int x1 = x0 + 2;
						int top = y2 + 2;
						int x2 = x0 + cellW - 2;
						int bottom = y2 + cellH - 2;
						int x3 = x0 + cellW - 2;

						graphics.drawLine(x1, top, x2, bottom);
						graphics.drawLine(x1 + 1, top, x2, bottom - 1); 
						graphics.drawLine(x1, top + 1, x2 - 1, bottom); 
						graphics.drawLine(x3, top, x1, bottom);
						graphics.drawLine(x3 - 1, top, x1, bottom - 1);		
						graphics.drawLine(x3, top + 1, x1 + 1, bottom);
						break;
					}

					default:
						break;
				}

				graphics.setColor(borderColor);
				// A vertical cell line spans the full board height and is drawn for each visible
				// column on every row pass.
				graphics.drawLine(x0, boardY, x0, boardY + cellH * rows);
			}

			graphics.setColor(borderColor);
			graphics.drawLine(boardX, y2, boardX + cellW * cols, y2);
		}

		// draw a divider line every 5 cells
		graphics.setColor(gridColor);
		for (int y = 0; y < visRows + 1; y++) {
			for (int x = 0; x < (visCols + 1); x++) {
				// Divider lines go on every fifth absolute column and row, so they stay in place
				// while scrolling.
				if ((x + sx) % 5 == 0) {
					int x0 = boardX + x * cellW - ofx;
					graphics.drawLine(x0, boardY, x0, boardY + cellH * rows);
				}
			}

			if ((y + sy) % 5 == 0) {
				int y0 = boardY + y * cellH - y1;
				graphics.drawLine(boardX, y0, boardX + cellW * cols, y0);
			}
		}   
	}

	private static boolean canShowCursor() {
		if (winning) {
			return false;
		}

		// Paused with any listed mode value hides the cursor.
		if (paused && (mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 5 || mode == 7 || mode == 8 || mode == 10
				|| mode == 11 || mode == 13)) { 
			return false;
		}

		return true;
	}

	private static void drawCursor() {
		if (hintState == 0 && canShowCursor()) {
			// The frame extends a fifth of a cell past each side and uses targetX, not cursorCol;
			// with cellW 15 the bars are 3 pixels wide and the frame is 21 pixels square.
			int x0 = boardX + targetX - scrollX - cellW / 5;
			int y0 = boardY + targetY - scrollY - cellH / 5;
			int w0 = cellW / 5;
			// Shadow offset, one pixel when the bars are only one pixel thick.
			int s1 = 2;
			if (w0 == 1) {
				s1 = 1;
			}
			int w1 = cellW + cellW / 5 * 2;
			int h = cellH + cellH / 5 * 2;

			// shadow
			graphics.setColor(crossColor);
			graphics.fillRect(s1 + x0, s1 + y0, w0, h);
			graphics.fillRect(s1 + x0 + w1 - w0, s1 + y0, w0, h);
			graphics.fillRect(s1 + x0 + w0, s1 + y0, w1 - (w0 << 1), w0);
			graphics.fillRect(s1 + x0 + w0, s1 + y0 + h - w0, w1 - (w0 << 1), w0);

			graphics.setColor(cursorColor); //CURSOR
			graphics.fillRect(x0, y0, w0, h);
			graphics.fillRect(x0 + w1 - w0, y0, w0, h);
			graphics.fillRect(x0 + w0, y0, w1 - (w0 << 1), w0);
			graphics.fillRect(x0 + w0, y0 + h - w0, w1 - (w0 << 1), w0);
		}
	}

	private static void drawHud() {
		// No icons in states 6 and 7 or while winning.
		if (state != 6 && state != 7 && !winning) {

			int y = clipWidth - GameEngine.icons[0].width - 1;
			int n2 = clipHeight - GameEngine.icons[0].height;
			// The mirrored layout starts at the right edge and steps left.
			int n4 = GameEngine.iconsMirrored ? y : 1;

			if (!isBusy()) {

				// Icon spacing, negative when mirrored.
				final int n6 = (GameEngine.icons[0].width + 8) * (GameEngine.iconsMirrored ? -1 : 1);
				final int n9 = GameEngine.icons[0].width;
				final int n10 = GameEngine.icons[0].height;

				// highlight behind the icon of the last action
				graphics.setColor(cursorColor);
				// lastAction 0, 1 or 2 picks which icon gets the highlight.
				graphics.fillRect(n4 + GameEngine.lastAction * n6 - 1, n2 - 2, n9 + 1, n10 + 2);

				GameEngine.icons[9].draw(graphics, n4, n2);
				// The icons register touch ids -5 to -8.
				GameEngine.addTouchArea(n4, n2, n9, n10, -5, 1);
				final int n11 = n4 + n6;
				GameEngine.icons[10].draw(graphics, n11, n2);
				GameEngine.addTouchArea(n11, n2, n9, n10, -6, 1);
				final int n12 = n11 + n6;
				GameEngine.icons[11].draw(graphics, n12, n2);
				GameEngine.addTouchArea(n12, n2, n9, n10, -7, 1);
				final int n13 = n12 + n6;
				GameEngine.icons[12].draw(graphics, n13, n2);
				GameEngine.addTouchArea(n13, n2, n9, n10, -8, 1);

				GameEngine.drawSoftKeys(graphics, 4);
				return;
			}

			// While busy, the icon bar is covered with the background and the frame is marked
			// dirty.
			graphics.setColor(palettes[themeIndex][stripeA]);
			graphics.fillRect(0, clipHeight - GameEngine.icons[0].height, clipWidth, GameEngine.icons[0].height);
			GameEngine.setDirty(1);
		}
	}

	/**
	 * Returns -1 outside the grid, which lets callers read one step past an edge.
	 */
	private static int cellAt(int x, int y) {
		if ((x >= 0) && (y >= 0) && (x <= cols - 1) && (y <= rows - 1)) {
			return grid[x][y];
		} 
		return -1;
	}

	/**
	 * Same bounds rule as cellAt, for the solution.
	 */
	private static int solutionAt(int x, int y) {
		if ((x >= 0) && (y >= 0) && (x <= cols - 1) && (y <= rows - 1)) {
			return solution[x][y];
		}
		return -1;
	}

	/**
	 * No bounds check; callers pass the cursor cell.
	 */
	private static void setCell(int x, int y, int value) {
		grid[x][y] = value;
	}

	// run lengths per column, counted from the bottom up
	private static int[][] buildColHints() {
		
		// A line of n cells holds at most n/2 rounded up runs, so n / 2 + 1 entries always fit.
		int[][] indices = new int[solution.length][];
		for (int n = 0; n < solution.length; n++) {
			indices[n] = new int[solution.length / 2 + 1];
		}

		for (int col = 0; col < solution.length+1; col++) {
			int ccount = 0;
			int countc = 0;
			// Scanning bottom up to -1 lets the out-of-grid value close a run at the top edge; a
			// column reading 1, 1, 0, 1 from the bottom gives 2, 1, 0.
			for (int y0 = (solution[0].length - 1); y0 > -2; y0--) {
				if (solutionAt(col, y0) == 1) {
					countc++;
				} else if (solutionAt(col, y0 + 1) == 1) {
					indices[col][ccount] = countc;
					countc = 0;
					ccount++;
				}
			}
		}

		return indices;
	}

	// run lengths per row, counted from the left
	private static int[][] buildRowHints() {
		// The row count comes from solution.length, the column count, which is the same because
		// puzzles are square.
		int[][] indices = new int[solution.length][];
		for (int n = 0; n < solution.length; n++) {
			indices[n] = new int[solution.length / 2 + 1];
		}

		for (int row0 = 0; row0 < solution[0].length+1; row0++) {

			int count = 0;
			int ccount = 0;

			// Running one past the last column closes a run that touches the right edge; 1, 0, 1,
			// 1 gives 1, 2.
			for (int col = 0; col < solution.length+1; col++) {
				if (solutionAt(col, row0) == 1) {
					count++;
				} else if (solutionAt(col - 1, row0) == 1) {
					indices[row0][ccount] = count;
					count = 0;
					ccount++;
				}
			}
		}

		return indices;
	}

	private static int maxColHintHeight() {
		int maxHeight = 0;
		// Each stacked number takes the font height plus one pixel.
		int yh = GameEngine.fontHeights[4 + sizeIndex] + 1;

		// Loops run over every column or row, so layout also counts the last line's
		// hints when sizing the hint area.
		for (int col = 0; col < colHints.length; col++) {
			for (int row0 = 0; row0 < colHints[col].length; row0++) {
				if (colHints[col][row0] != 0) {
					if (yh * (row0 + 1) > maxHeight) {
						maxHeight = yh * (row0 + 1);
					}
				} else {
					break;
				}
			}
		}

		return maxHeight;
	}

	private static int maxRowHintWidth() {
		int maxWidth = 0;

		for (int row = 0; row < rowHints.length; row++) {
			// Builds the same text drawNumbers draws, such as "3 1 2 ", and measures it in the
			// normal font.
			String hint1 = "";

			for (int hintStr = 0; hintStr < rowHints[row].length; hintStr++) {
				if (rowHints[row][hintStr] != 0) {
					hint1 = hint1 + rowHints[row][hintStr] + " ";
				} else if (hintStr == 0) {
					hint1 = "0 ";
					break;
				} else {
					break;
				}
			}

			if (GameEngine.textWidth(4 + sizeIndex, hint1) > maxWidth) {
				maxWidth = GameEngine.textWidth(4 + sizeIndex, hint1);
			}
		}

		return maxWidth;
	}

	/**
	 * Only cells the solution fills are checked, so empty or crossed cells elsewhere never stop a
	 * line from being done.
	 */
	private static boolean isLineDone(int line, boolean isCol) {

		for (int pos = 0; pos < (isCol ? rows : cols); pos++) {
			if (isCol) {
				if (solution[line][pos] == 1 && grid[line][pos] != solution[line][pos]) {
					return false;
				}
			} else if (solution[pos][line] == 1 && grid[pos][line] != solution[pos][line]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Done when every solution cell is filled; crosses do not matter.
	 */
	private static boolean isSolved() {

		for (int col0 = 0; col0 < cols; col0++){
			for (int row0 = 0; row0 < rows; row0++) {
				if (solution[col0][row0] == 1 && grid[col0][row0] != solution[col0][row0]) {
					return false;

				}
			}
		}

		return true;
	}

	public static boolean isBusy() {
		// Any popup, busy flag, result or win phase blocks input and hides the icons.
		return (showPopup || busy || winning || lost || phase != 0);
	}

	private static void handleInput() {

		if (isBusy()) { 
			return;
		}

		// Cursor keys move one whole cell.
		int dpad = cellW;

		// Holding the fill key fills the cursor cell on every tick, which stops after a miss sets
		// dragging.
		if (!dragging && GameEngine.isKeyDown(16448)) {
			fillCell(cursorCol, cursorRow);
		}

		if (flashTicks < 5) {
			flashTicks++;
			flashOn = true;
		} else {
			flashOn = false;
		}

		if (dragging && (!GameEngine.isKeyDown(16448) && GameEngine.pointer == null)) {
			dragging = false;
		}

		// On the first tick with this key down, the action is picked from the cell: cross an empty
		// cell or clear a crossed one. Later ticks apply it, so moving while holding repeats it;
		// filled cells pick nothing.
		if (GameEngine.isKeyDown(16)) {
			if (GameEngine.playMode != 2) {
				if (touchState == touchIdle) {

					if (cellAt(cursorCol, cursorRow) == 0) {
						touchState = touchMark;
					}

					if (cellAt(cursorCol, cursorRow) == 2) {
						touchState = touchClear;
					}

				} else {
					applyTouch();
				}
			} else {
				// In playMode 2 the key empties the cell and redraws the preview instead.
				setCell(cursorCol, cursorRow, 0);
				renderSolution(false);
			}
		}

		// Releasing both key and pointer ends the action.
		if (GameEngine.pointer == null && !GameEngine.isKeyDown(16)) {
			touchState = touchIdle;
		}

		if (dragging) {
			return;
		}

		// Only one direction key is handled per tick; each move is skipped at the grid edge, and
		// diagonals check both axes.
		if (GameEngine.isKeyPressed(4) || GameEngine.isKeyRepeated(4)) {
			if (targetX > 0) {
				targetX -= dpad;
			}

		} else if (GameEngine.isKeyPressed(8) || GameEngine.isKeyRepeated(8)) {
			if (targetX < (cols - 1) * cellW) {
				targetX += dpad;
			}

		} else if (GameEngine.isKeyPressed(1) || GameEngine.isKeyRepeated(1)) {
			if (targetY > 0) {
				targetY -= dpad;
			}

		} else if (GameEngine.isKeyPressed(2) || GameEngine.isKeyRepeated(2)) {
			if (targetY < (rows - 1) * cellH) {
				targetY += dpad;
			}

		} else if (GameEngine.isKeyPressed(256) || GameEngine.isKeyRepeated(256)) {
			if (targetX > 0) {
				targetX -= dpad;
			}
			if (targetY > 0) {
				targetY -= dpad;
			}

		} else if (GameEngine.isKeyPressed(512) || GameEngine.isKeyRepeated(512)) {
			if (targetX < (cols - 1) * cellW) {
				targetX += dpad;
			}
			if (targetY > 0) {
				targetY -= dpad;
			}

		} else if (GameEngine.isKeyPressed(1024) || GameEngine.isKeyRepeated(1024)) {
			if (targetX > 0) {
				targetX -= dpad;
			}
			if (targetY < (rows - 1) * cellH) {
				targetY += dpad;
			}

		} else if (GameEngine.isKeyPressed(2048) || GameEngine.isKeyRepeated(2048)) {
			if (targetX < (cols - 1) * cellW) {
				targetX += dpad;
			}
			if (targetY < (rows - 1) * cellH) {
				targetY += dpad;
			}
		}
	}

	/**
	 * Only empty cells react: a correct cell is filled, a wrong one is crossed and counted as a
	 * miss.
	 */
	public static void fillCell(int x, int y) {
		GameEngine.lastAction = 0;
		cursorCol = x;
		cursorRow = y;

		if (cellAt(cursorCol, cursorRow) == 0) {
			if (solution[cursorCol][cursorRow] == 1) {
				setCell(cursorCol, cursorRow, 1);

				// Finishing a line here marks it done at once.
				if (isLineDone(cursorCol, true)) {
					colDone[cursorCol] = true;
				}
				if (isLineDone(cursorRow, false)) {
					rowDone[cursorRow] = true;
				}

				renderSolution(false);
				// The win check runs only after a correct fill, and never in playMode 2 or while
				// paused.
				if (!paused && isSolved() && GameEngine.playMode != 2) {  //win
					phase = 1;
					winning = true;
				}

				GameEngine.effects[GameEngine.nextEffect()].spawn(cursorCol, cursorRow, (byte) 1, 10, 2);
			} else {
				// wrong cell: mark it and count a miss
				GameEngine.effects[GameEngine.nextEffect()].spawn(cursorCol, cursorRow, (byte) 0, cellW, cellW / 5);
				setCell(cursorCol, cursorRow, 2);
				SoundFx.vibrate(500);
				// dragging stops a held fill key from filling more cells after a miss.
				dragging = true;
				flashTicks = 0;

				if (!paused) {
					levelMisses++;
					movesLeft--;
		
					// At zero moves the level is lost, and movesLeft is held at 0.
					if (movesLeft < 1) {
						movesLeft = 0; 
						lost = true;
					}
				}
			}
			// Hint marks are refreshed for both the row and the column of the cell.
			updateLines();
		}
	}

	/**
	 * A true state starts a press and picks the action from the cell; false continues the current
	 * action on the new cell.
	 */
	public static void touchCell(int x, int y, boolean state) {
		cursorCol = x;
		cursorRow = y;

		if (GameEngine.playMode != 2) {

			if (!state) {
				applyTouch();
				return;
			}

			if (cellAt(cursorCol, cursorRow) == 0) { //Empty
				touchState = touchMark;
				applyTouch();
				return;
			}

			if (cellAt(cursorCol, cursorRow) == 2) { //Mark
				touchState = touchClear;
				applyTouch();
				return;
			}

		} else {
			setCell(cursorCol, cursorRow, 0);
			renderSolution(false);
		}
	}

	private static void applyTouch() {

		GameEngine.lastAction = 1;

		// Touch never changes filled cells.
		if (cellAt(cursorCol, cursorRow) != 1) {
			if (touchState == touchMark) {
				setCell(cursorCol, cursorRow, 2);

				// The effect spawns only when the cross lands on a new cell.
				if (cursorCol != lastMarkCol || cursorRow != lastMarkRow) {
					GameEngine.effects[GameEngine.nextEffect()].spawn(cursorCol, cursorRow, (byte) 4, 10, 2);
					lastMarkCol = cursorCol;
					lastMarkRow = cursorRow;
				}
			}
			if (touchState == touchClear) {
				setCell(cursorCol, cursorRow, 0);
			}

			updateLines();
		}
	}

	private static void updateLines() {
		// Mode 2 has no hint marks to update.
		if (GameEngine.playMode == 2) {
			return;
		}
		updateRow(cursorRow);
		updateCol(cursorCol);
	}

	// time and remaining misses in the status line
	public static void drawStatus() {
		String oldText;
		String newText = "";	

		if (GameEngine.playMode == 2) {
			return;
		}

		// The running time shows only in timerState 1; paused, the intro states and timerState 4
		// show zero time, and while won or lost the text stays empty.
		if (!paused && state != 7 && state != 6 && Jitter.timerState != 4) {
			if (!winning && !lost) {
				if (Jitter.timerState == 1) {
					long elapsed = System.currentTimeMillis() - startTime;

					oldText = GameEngine.texts[306] + " " + formatElapsed(elapsed);
					newText = oldText + " - " + GameEngine.texts[307] + " " + movesLeft;
				} else {
					oldText = GameEngine.texts[306] + " " + "0:00:00";
					newText = oldText + " - " + GameEngine.texts[307] + " " + movesLeft;
				}
			}
		} else {
			oldText = GameEngine.texts[306] + " " + "0:00:00";
			newText = oldText + " - " + GameEngine.texts[307] + " " + movesLeft;
		}

		GameEngine.drawText(0, graphics, newText, 120, Jitter.statusY + 9, 3);
	}

	private static String formatTime(int hours, int minutes, int seconds) {
		// Minutes and seconds get two digits, hours are not padded.
		String secondsText = seconds < 10 ? "0" + seconds : "" + seconds;
		String minutesText = minutes < 10 ? "0" + minutes : "" + minutes;
		return hours + ":" + minutesText + ":" + secondsText;
	}

	private static String formatElapsed(long len) {
		// 3725000 ms is 3725 s, which formats as 1:02:05.
		long elapsed = len / 1000;
		int hours = (int) (elapsed / 3600);
		int minutes = (int) ((elapsed % 3600) / 60);
		int seconds = (int) ((elapsed % 3600) % 60);
		return formatTime(hours, minutes, seconds);
	}

	/**
	 * Sets hintScale and creates the preview image filled with the frame colour; later drawing
	 * goes through hintGraphics.
	 */
	private static void createBoardImage(int rows0, int rows1, int width) {
		hintScale = width;
		hintImage = Image.createImage(rows0 * hintScale, rows1 * hintScale);
		hintGraphics = hintImage.getGraphics();
		hintGraphics.setColor(palettes[themeIndex][frameIdx]);
		hintGraphics.fillRect(0, 0, rows0 * hintScale, rows1 * hintScale);
	}

	/**
	 * Clears the preview and paints each filled grid cell; with g true it paints the solution
	 * instead, in a fixed colour.
	 */
	private static void renderSolution(boolean g) {
		hintGraphics.setColor(palettes[themeIndex][frameIdx]);
		hintGraphics.fillRect(0, 0, hintScale * cols, hintScale * rows);
		hintGraphics.setColor(palettes[themeIndex][dotIdx]);

		for (int x = 0; x < cols; x++) {
			for (int x0 = 0; x0 < rows; x0++) {
				if (g) {
					hintGraphics.setColor(65280);
					if (solutionAt(x, x0) == 1) {
						hintGraphics.fillRect(x * hintScale, x0 * hintScale,
								hintScale, hintScale);
					}
				} else if (cellAt(x, x0) == 1) {
					hintGraphics.fillRect(x * hintScale, x0 * hintScale,
							hintScale, hintScale);
				}
			}
		}
	}

	/**
	 * A flat picture: background g, with solution cells in color at tileSize pixels each.
	 */
	private static void renderBoardImage(int color, int g, int tileSize) {
		boardImage = Image.createImage(cols * tileSize, rows * tileSize);
		boardGraphics = boardImage.getGraphics();
		boardGraphics.setColor(g);
		boardGraphics.fillRect(0, 0, cols * tileSize, rows * tileSize);

		for (int x0 = 0; x0 < cols; x0++) {
			for (int y0 = 0; y0 < rows; y0++) {
				boardGraphics.setColor(color);
				if (solutionAt(x0, y0) == 1) {
					boardGraphics.fillRect(x0 * tileSize, y0 * tileSize,
							tileSize, tileSize);
				}
			}
		}
	}

	/**
	 * Copies the region onto a new opaque image that is first filled with fill.
	 */
	private static Image renderSprite(ImageRegion r, int fill) {
		Image dst = Image.createImage(r.width, r.height);
		Graphics g = dst.getGraphics();
		g.setColor(fill);
		g.fillRect(0, 0, r.width, r.height);
		r.draw(g, 0, 0);
		return dst;
	}

	// nearest-neighbour scaling, first horizontally then vertically
	private static Image renderScaled(ImageRegion region, int w, int h, int fill) {
		Image source = renderSprite(region, fill);
		int fromW = source.getWidth();
		int fromH = source.getHeight();

		Image horiz = Image.createImage(w, fromH);
		Graphics g1 = horiz.getGraphics();
		// A 16.16 fixed-point step from destination to source pixels, starting half a step in;
		// scaling 15 to 30 gives a step of 32768, so the columns map to source 0, 0, 1, 1 and so
		// on.
		int dx = (fromW << 16) / w;
		int x0 = dx / 2;

		for (int i0 = 0; i0 < w; i0++) {
			// Each destination column is clipped to one pixel, and the source is drawn shifted so
			// the chosen source column lands in it.
			g1.setClip(i0, 0, 1, fromH);
			g1.drawImage(source, i0 - (x0 >> 16), 0, 20);
			x0 += dx;
		}

		Image out = Image.createImage(w, h);
		Graphics g2 = out.getGraphics();
		dx = (fromH << 16) / h;
		x0 = dx / 2;

		for (int i1 = 0; i1 < h; i1++) {
			// Same method for rows, reading the horizontally scaled image.
			g2.setClip(0, i1, w, 1);
			g2.drawImage(horiz, 0, i1 - (x0 >> 16), 20);
			x0 += dx;
		}

		return out;
	}

	private static void renderSolved(ImageRegion r, int tileSize) {
		// With playMode 1 or no sprite, as for type 3, a flat picture in the group colour is drawn
		// instead.
		if (GameEngine.playMode == 1 || r == null) {
			renderBoardImage(0x404040, levelColors[levelGroup], tileSize);
			return;
		}

		boardImage = renderScaled(r, cols * tileSize, rows * tileSize, 0xffffff);
	}

	// ping-pong shakeOffset between 0 and 100
	private static void bounce(int x) {
		// The direction flips only after a bound is passed, so with step 7 the value runs 98, 105,
		// 98 and can go one step past 0 or 100.
		if (shakeOffset > 100) {
			shakeDir = -1;
		}
		if (shakeOffset < 0) {
			shakeDir = 1;
		}
		shakeOffset += x * shakeDir;
	}

	// blends src towards dest, t in percent
	private static int blendColor(int src, int dest, int t) {
		int r0 = (src >> 16) & 0xFF;
		int g0 = (src >> 8) & 0xFF;
		int b0 = src & 0xFF;
		int r1 = (dest >> 16) & 0xFF;
		int g1 = (dest >> 8) & 0xFF;
		int b1 = dest & 0xFF;
		
		int r;
		int g;
		int b;

		// t of 100 or more gives dest, and 0 or less gives src.
		if (t >= 100) {
			r = r1;
			g = g1;
			b = b1;
		} else if (t <= 0) {
			r = r0;
			g = g0;
			b = b0;
		} else {
			// 1000 / t is integer division: t 40 gives 25, so red 200 towards 0 becomes 200 - 80 =
			// 120; t 30 gives 33, and -2000 / 33 truncates to -60.
			r = r0 + (r1 - r0) * 10 / (1000 / t);
			g = g0 + (g1 - g0) * 10 / (1000 / t);
			b = b0 + (b1 - b0) * 10 / (1000 / t);
		}

		return (r << 16) | (g << 8) | b;
	}

	private static boolean hasBit(int value, int bit) {
		// Bit numbers are offset by one: hasBit(v, 0) tests 2, matching the mark bits set with 2
		// << i.
		if ((value & (2 << bit)) == (2 << bit)) {
			return true;
		} else {
			return false;
		}
	}

	// marks the row hints already satisfied from the left and from the right
	private static void updateRow(int row) {
		// Done rows keep their marks and are skipped.
		if (rowDone[row]) {
			return;
		}

		int filled = 0;
		int run = 0;
		int hintIndex = 0;
		// Marks are recomputed from scratch on each call.
		rowMarks[row] = 0;

		// Counts the unbroken non-empty cells from the left edge. The scan below stops one short
		// of that count, so a run not yet closed by a cross is not marked: 1, 1, 0 marks nothing,
		// while 1, 1, 2 marks a hint of 2.
		for (int x = 0; x < cols && grid[x][row] != 0; x++) {
			filled++;
		}

		if (filled > 0) {
			filled--;

			for (int x = filled; (x > -1) && (grid[x][row] == 1) && (grid[x + (x != cols - 1 ? 1 : 0)][row] == 2); x--) {
				filled--;
			}
		}

		for (int x = 0; x < filled; x++) {
			if (grid[x][row] == 1) {
				run++;
			}

			// A hint is met when the filled count equals it and the next cell is crossed or is the
			// edge; the count restarts after each match.
			if (run == rowHints[row][hintIndex] && (x + 1 >= cols || grid[x + 1][row] == 2)) {
				rowMarks[row] = (byte) (rowMarks[row] | (2 << hintIndex));
				hintIndex++;
				run = 0;
			}
		}

		if (isLineDone(row, false)) {
			rowDone[row] = true;
		}

		// From the right edge the same scan marks hints from the last one backwards, without the
		// crossed-neighbour test.
		if (!rowDone[row]) {
			int filledRight = 0;
			int runRight = 0;

			for (int i = 0; i < cols && grid[cols - 1 - i][row] != 0; i++) {
				filledRight++;
			}

			if (filledRight > 0) {
				filledRight--;

				for (int i = filledRight; (i > -1) && (grid[cols - 1 - i][row] == 1)
						&& (grid[cols - 1 - i - ((cols - 1 - i) != 0 ? 1 : 0)][row] == 2); i--) {
					filledRight--;
				}
			}

			// leadingRun gives the hint count, so hintRight starts at the last real hint.
			int hintRight = leadingRun(rowHints[row]) - 1;
			for (int i = 0; i < filledRight; i++) {
				if (grid[cols - 1 - i][row] == 1) {
					runRight++;
				}

				if (runRight == rowHints[row][hintRight]) {
					rowMarks[row] = (byte) (rowMarks[row] | (2 << hintRight));
					hintRight--;
					runRight = 0;
				}
			}
		}

		int hintCount = leadingRun(rowHints[row]);
		// With 3 hints, (2 << 3) - 2 is 14, which is bits 1 to 3; when every hint is marked on an
		// unfinished row, the marks are cleared.
		if (rowMarks[row] == (2 << hintCount) - 2 && !isLineDone(row, false)) {
			rowMarks[row] = 0;
		}

		int nonEmpty = 0;
		for (int x = 0; x < cols; x++) {
			if (grid[x][row] != 0) {
				nonEmpty++;
			}
		}

		// A row with no empty cell shows no partial marks.
		if (nonEmpty == cols) {
			rowMarks[row] = 0;
		}
	}

	// column hints are stored bottom-up, so the top-down scan walks them backwards
	private static void updateCol(int col) {
		if (colDone[col]) {
			return;
		}

		int length = 0;
		int count = 0;
		int index0 = 0;
		// index1 - index0 walks the bottom-up hint array from its top entry, so the top-down scan
		// meets hints in board order; with hints 2, 1 stored bottom first, the first run met is
		// compared with 1.
		int index1 = leadingRun(colHints[col]) - 1;
		colMarks[col] = 0;

		for (int row0 = 0; (row0 < rows) && (grid[col][row0] != 0); row0++) {
			length++;
		}

		if (length > 0) {
			length--;
			for (int row10 = length; (row10 > -1) && (grid[col][row10] == 1) && (grid[col][row10 + (row10 != rows - 1 ? 1 : 0)] == 2); row10--) {
				length--;
			}
		}

		// Same closing rule as updateRow: a hint counts only when the next cell is crossed or is
		// the bottom edge.
		for (int row2 = 0; row2 < length; row2++) {
			if (grid[col][row2] == 1) {
				count++;
			}
			if (count == colHints[col][index1 - index0] && (row2 + 1 >= rows || grid[col][row2 + 1] == 2)) {
				colMarks[col] = (byte) (colMarks[col] | (2 << (index1 - index0)));
				index0++;
				count = 0;
			}
		}

		if (isLineDone(col, true)) {
			colDone[col] = true;
		}

		// From the bottom edge the stored order already matches, so cmarks0 counts up from 0.
		if (!colDone[col]) {
			int r6 = 0;
			int row0 = 0;
			int cmarks0 = 0;

			for (int row1 = 0; row1 < rows && grid[col][rows - 1 - row1] != 0; row1++) {
				r6++;
			}

			if (r6 > 0) {
				r6--;
				for (int row3 = r6; (row3 > -1) && (grid[col][rows - 1 - row3] == 1)
						&& (grid[col][rows - 1 - row3 - (rows - 1 - row3 != 0 ? 1 : 0)] == 2); row3--) {
					r6--;
				}
			}

			for (int r7 = 0; r7 < r6; r7++) {
				if (grid[col][rows - 1 - r7] == 1) {
					row0++;
				}

				if (row0 == colHints[col][cmarks0]) {
					colMarks[col] = (byte) (colMarks[col] | (2 << cmarks0));
					cmarks0++;
					row0 = 0;
				}
			}
		}

		int colCompleted = leadingRun(colHints[col]);
		// Same all-marked reset as in updateRow.
		if (colMarks[col] == (2 << colCompleted) - 2 && !isLineDone(col, true)) {
			colMarks[col] = 0;
		}

		int run = 0;
		for (int r8 = 0; r8 < rows; r8++) {
			if (grid[col][r8] != 0) {
				run++;
			}
		}

		if (run == rows) {
			colMarks[col] = 0;
		}
	}

	// number of entries before the first zero
	private static int leadingRun(int[] counters) {
		// Example: 3, 1, 0 gives 2; an array with no zero gives its length.
		int run = 0;
		for (int x0 = 0; x0 < counters.length; x0++) {
			if (counters[x0] == 0) {
				return run;
			}
			run++;
		}
		return run;
	}
}
