/*
 * Runs one nonogram puzzle screen on a MIDP canvas. It loads a level's solution, derives the clue
 * runs, takes key input, and draws the board with clue strips and a mini picture. It also plays
 * the solved and failed sequences. The host calls update() each frame, which runs updateScreen,
 * and render(), which runs renderScreen; both switch on screenState and share nearly all of this
 * class's static state. selectLevel must come first: loadLevel fills solution and cellStates,
 * computeLayout sizes the clue strips and viewport, and screenState 0 then hands over to play in
 * state 2. Correct taps fill cells; wrong taps cross cells and spend moves until abandonLevel
 * runs, while a solved board steps animStep through the reveal to state 4.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field and method is static, so only one puzzle can be active at a time; an instance
 * carries only the host and its startup phase.
 */
public final class PicrossScreen {
    /**
     * Used only on the failure screen, where leaveLevel is called before switching to the menu
     * screen.
     */
    private GameCanvas host;
    /**
     * Starts at -1; the first update() only sets it to 0 and returns, so the first frame after
     * construction does no game work.
     */
    private int startupPhase;
    /**
     * Captured from the first render call and then used by every drawing helper; later Graphics
     * arguments reach only drawPanel.
     */
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set in screenState 0: the view is one pixel narrower than the 176-pixel screen and excludes
     * the bottom bar sprite height plus 2 pixels.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * With isPreview, selects the stages on which canInteract hides the cursor and isHintMode
     * hides the backdrop.
     */
    public static int stageIndex = 0;
    /**
     * Preview play counts no wrong moves, never starts the solved reveal on its own, and skips
     * loading tile sheets and building preview pictures.
     */
    public static boolean isPreview = false;
    public static boolean hasPendingInput = false;
    /**
     * When non-null, the clue band whose index appears here pulses: markedRows is matched against
     * column indices in the top strip, markedCols against row indices in the left strip.
     */
    public static byte[] markedRows;
    public static byte[] markedCols;
    /**
     * Stays 0 during normal play; the reveal runs steps 1, 2, 3, 5 and then 4, and any non-zero
     * value blocks input through isTransitioning.
     */
    private static int animStep = 0;
    /**
     * Ranges 0 to 100 and is passed to blendColor to fade the light, dark and cursor colours
     * toward black during the reveal.
     */
    private static int blendLevel = 0;
    /**
     * Height of the preview picture shown so far; step 5 grows it by one cell height per frame so
     * the picture wipes in from the top.
     */
    private static int clipHeight = 0;
    /**
     * Pixels still to slide in reveal step 3, starting as the distance between boardX and the
     * centred board position.
     */
    private static int slideOffset = 0;
    private static boolean isBlending = false;
    public static boolean isRevealing = false;
    public static boolean isOutOfMoves = false;
    /**
     * 0 sets up the screen size, 2 is play, 4 the solved result and 5 the failed result; 6, 7 and
     * 8 take no input, with 7 and 8 drawing the board and 8 also a dialog.
     */
    public static int screenState = 0;
    /**
     * cellSize and cellHeight are always changed together, so cells stay square; cellSize also
     * indexes tileImages.
     */
    public static int cellSize = 0;
    public static int cellHeight = 0;
    /**
     * Zoom bounds for the current puzzle type, read from levelCellSizes at puzzleType*2 (minimum)
     * and puzzleType*2+1 (maximum).
     */
    private static int maxCellSize = 0;
    private static int minCellSize = 0;
    /**
     * Tables indexed by puzzle type: cellSizes holds min/max pairs, viewScales the mini-picture
     * pixel scale, targetSizes the cell size the reveal ends at.
     */
    private static int[] levelCellSizes = GameCanvas.cellSizes;
    private static int[] levelViewScales = GameCanvas.viewScales;
    private static int[] levelTargetSizes = GameCanvas.targetSizes;
    /**
     * Top-left pixel of the cell grid; the left clue strip ends at boardX and the top clue strip
     * ends at boardY.
     */
    public static int boardX = 0;
    public static int boardY = 0;
    /**
     * Part of the view right of boardX and above the bottom bar that shows cells; computeLayout
     * recomputes it, so 180 only holds until the first layout.
     */
    private static int viewportWidth = 180;
    private static int viewportHeight = 180;
    /**
     * Cells needed to cover the viewport, with a partial cell counting as a whole one, capped at
     * the board size.
     */
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Scroll offsets that would put the cursor cell in the middle of the viewport.
     */
    private static int scrollMarginX;
    private static int scrollMarginY;
    /**
     * Largest scroll that still keeps the board's far edge at the viewport edge; computeLayout
     * never leaves it below 0.
     */
    private static int maxScrollX;
    private static int maxScrollY;
    /**
     * Cursor position in board pixels, moved in whole cells so it stays a multiple of the cell
     * size; after each zoom step it is rebuilt from cursorCol and cursorRow.
     */
    public static int cursorPixelX = 0;
    public static int cursorPixelY = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    /**
     * Current scroll, eased toward computeScrollX/computeScrollY by scrollStep each frame and then
     * clamped so the cursor cell stays visible.
     */
    public static int scrollX;
    public static int scrollY = 0;
    /**
     * Pixels scrolled per frame: a quarter of a cell while the cursor is well inside the viewport,
     * half a cell near its edges.
     */
    private static int scrollStep = 2;
    /**
     * Width of the left clue strip; computeLayout keeps it at least 6 pixels wider than the mini
     * picture.
     */
    private static int clueWidth = 0;
    /**
     * Board dimensions; every load allocates a square size-by-size array, so colCount and rowCount
     * end up equal.
     */
    public static int colCount;
    public static int rowCount;
    /**
     * rowClues[c] lists column c's filled runs from bottom to top, colClues[r] lists row r's runs
     * from left to right; each list has size/2+1 slots and ends at its first 0.
     */
    private static int[][] rowClues;
    private static int[][] colClues;
    /**
     * rowDone is indexed by column and colDone by row, matching rowClues and colClues; a done line
     * draws all its clues in the marked font and skips hint updates.
     */
    private static boolean[] rowDone;
    private static boolean[] colDone;
    /**
     * Bit 2<<i is set while clue i of that column (rowClueMarks) or row (colClueMarks) is matched
     * at a line end; drawGrid draws such clues in font 14.
     */
    private static byte[] rowClueMarks;
    private static byte[] colClueMarks;
    // Cell states: 0 empty, 1 filled, 2 crossed.
    public static int[][] cellStates;
    /**
     * Indexed [col][row] like cellStates; 1 marks a cell that belongs to the picture.
     */
    private static int[][] solution;
    /**
     * Play start in milliseconds; both the counter and the recorded solve time are measured from
     * it.
     */
    public static long startTime;
    /**
     * Wrong taps still allowed: 9 on level 0, 8 on levels 1 and 2, 6 on the rest; reaching 0 sets
     * isOutOfMoves.
     */
    private static int movesRemaining = 0;
    /**
     * Resource id the solution came from; currentTileIndex subtracts the puzzle type's base id
     * from it.
     */
    private static int currentLevelId = 0;
    /**
     * Column into the per-type tables; -1 until a level has been selected.
     */
    public static int puzzleType = -1;
    public static int levelIndex = -1;
    /**
     * Argument of the last loadTiles call; loadTiles returns early when this equals levelIndex.
     */
    public static int loadedTileSetId = -2;
    public static int levelSubIndex = 0;
    // Pairs of puzzle type and resource block for each level.
    public static int[] levelTable = {2, 0, 1, 0, 0, 0, 1, 1, 3, 0, 0, 1, 0, 2, 0, 3, 3, 1, 0, 4, 0, 5, 0, 6, 3, 2, 0, 7,
            0, 8, 0, 9, 3, 3, 0, 10};
    /**
     * Pictures for the current puzzle type, indexed by currentTileIndex; a null entry makes
     * buildPreview draw the solution pattern instead.
     */
    private static SpriteImage[] tileSheets;
    private static Image previewImage;
    private static Graphics previewGraphics;
    /**
     * Filled-cell images indexed by cell size in pixels, so every size the zoom can reach needs an
     * entry.
     */
    public static Image[] tileImages;
    /**
     * Rectangle that drawDialog paints white with a black outline in screenState 8 when showDialog
     * is set.
     */
    public static int dialogTop;
    public static int dialogLeft;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean showDialog;
    /**
     * Result text; setStatusText keeps statusLines as its version wrapped at width 100 for
     * drawStatus.
     */
    public static String statusText;
    public static String[] statusLines;
    /**
     * Padding between clue text and the board: clueMarginY above the board, clueMarginX left of
     * it.
     */
    private static int clueMarginY;
    private static int clueMarginX;
    /**
     * touchMode holds touchIdle, touchMark or touchClear while key 16 is held; the mode is chosen
     * from the cell under the cursor when the hold begins.
     */
    public static int touchIdle;
    public static int touchMark;
    public static int touchClear;
    public static int touchMode;
    /**
     * Frames since the last wrong tap, counting up to 5; highlightCell stays true until it reaches
     * 5.
     */
    private static int dragCooldown;
    public static boolean highlightCell;
    /**
     * Set by a wrong tap; blocks further taps and cursor movement until every key of the hold mask
     * is released.
     */
    public static boolean keyNavLocked;
    /**
     * Signed number of pixels added to cellSize each frame while it differs from targetCellSize.
     */
    private static int zoomStep;
    private static int targetCellSize;
    /**
     * Added to clue font ids 4 and 14; it is 0 throughout this class.
     */
    private static int fontOffset;
    /**
     * Last cell that started a mark effect during a drag, so holding on one cell starts it once;
     * -1 means none yet.
     */
    private static int lastTouchX;
    private static int lastTouchY;
    /**
     * Pixels reserved at the top of the screen; set to 29 in screenState 0 and added above the
     * clue strips.
     */
    private static int headerHeight;
    /**
     * Mini picture of the filled cells at pixelScale pixels per cell, drawn in the corner above
     * the left clue strip.
     */
    private static Image cluesBuffer;
    private static Graphics cluesGraphics;
    private static int pixelScale;
    /**
     * Blend amount for pulsing clue bands; pulse() moves it by a fixed step and reverses direction
     * outside 0 to 100.
     */
    public static int pulseLevel;
    public static int pulseDirection;
    /**
     * Session counters: loads, solves, failures (not counted for type 2) and wrong moves, plus the
     * total and last solve times in milliseconds.
     */
    public static int loadCount;
    public static int solvedCount;
    public static int failCount;
    public static int totalWrongMoves;
    public static int roundWrongMoves;
    public static long totalSolveTime;
    public static long lastSolveTime;
    /**
     * True when this sub-level's solved bit was already set before the current solve; the result
     * step then stores a record only when it is faster.
     */
    public static boolean isNewBest;
    /**
     * One entry per level; bit 2<<sub is set once sub-level sub has been solved.
     */
    public static short[] solvedFlags;
    /**
     * Ten slots per level at level*10+sub: best solve time in milliseconds and the moves left when
     * it was set.
     */
    public static int[] bestTimes;
    public static int[] bestMoves;
    /**
     * 0 shows the cursor frame and the mini-picture cursor dot; any other value hides both.
     */
    public static int cursorState;
    /**
     * Row of paletteTable in use; the *Index fields below pick a column within that row.
     */
    public static int themeIndex;
    public static int gridLineColor;
    public static int gridColor;
    public static int cursorColor;
    public static int cursorShadowColor;
    public static int markColor;
    public static int lightCellIndex;
    public static int darkCellIndex;
    public static int backgroundIndex;
    public static int filledCellIndex;
    public static int boardFillIndex;
    /**
     * Nine themes of nine RGB colours; columns are reached through lightCellIndex, darkCellIndex,
     * backgroundIndex, filledCellIndex and boardFillIndex.
     */
    public static int[][] paletteTable;
    public static int paletteSlot0;
    public static int paletteSlot1;
    public static int paletteSlot2;
    public static int paletteSlot3;
    public static int paletteSlot4;
    public static int paletteSlot5;
    public static int paletteSlot6;
    public static int paletteSlot7;
    public static int paletteSlot8;
    /**
     * One tint per level (18, the number of pairs in levelTable), used as the background of the
     * flat preview picture.
     */
    public static int[] levelTints;
    /**
     * Per-row masks read with isBitSet when no level data is loaded: column c is bit c+1.
     */
    public static short[] lockedRowMasks;
    /**
     * Lets screenState 0 move into play outside game mode 2; cleared again once it does.
     */
    public static boolean stageReady;
    private static boolean noPuzzleData;

    static {
        int[] stageList = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15};
        int[] stageMilestones = {4, 8, 12, 16};
        int[] levelRatings = {2, 2, 2, 3, 3, 3, 3, 3, 4, 3, 3, 4, 4, 4, 4, 4, 4, 2};
        dialogTop = 0;
        dialogLeft = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        showDialog = false;
        clueMarginY = 2;
        clueMarginX = 1;
        touchIdle = 0;
        // touchIdle, touchMark and touchClear only need to be distinct, since touchMode is
        // compared to them by value.
        touchMark = 2;
        touchClear = 3;
        touchMode = touchIdle;
        dragCooldown = 5;
        highlightCell = false;
        keyNavLocked = false;
        zoomStep = 1;
        // cellSize is still 0 here; loadLevel sets the real sizes.
        targetCellSize = cellSize;
        fontOffset = 0;
        lastTouchX = -1;
        lastTouchY = -1;
        headerHeight = 0;
        pulseLevel = 0;
        pulseDirection = 1;
        loadCount = 0;
        solvedCount = 0;
        failCount = 0;
        totalWrongMoves = 0;
        roundWrongMoves = 0;
        totalSolveTime = 0L;
        // levelTable holds pairs, so half its length is the level count, 18.
        solvedFlags = new short[levelTable.length / 2];
        // Ten record slots per level, matching the level*10+sub index used in the result step.
        bestTimes = new int[levelTable.length / 2 * 10];
        bestMoves = new int[levelTable.length / 2 * 10];
        cursorState = 0;
        themeIndex = 0;
        gridLineColor = 0;
        gridColor = 13092807;
        cursorColor = 16776960;
        cursorShadowColor = 0;
        markColor = 16711680;
        lightCellIndex = 0;
        darkCellIndex = 1;
        backgroundIndex = 3;
        filledCellIndex = 4;
        boardFillIndex = 8;
        paletteTable = new int[][]{
                {8502229, 16777215, 1722984, 16777215, 8502229, 9850463, 8861529, 3045888, 16777215},
                {12910502, 16777215, 5555355, 5555355, 2577415, 5555355, 2792596, 2577415, 16777215},
                {16757983, 16777215, 14510765, 15749761, 7671652, 16740800, 15749761, 7671652, 16777215},
                {12058619, 16777215, 218826, 5495534, 218826, 5495534, 689873, 218826, 16777215},
                {15719167, 16777215, 12288486, 12288486, 7222894, 12288486, 9854145, 7222894, 16777215},
                {15197890, 16777215, 8815969, 12159832, 7356745, 12171412, 8815969, 7356745, 16777215},
                {14804629, 16777215, 8101698, 12174948, 23387, 12174948, 8101698, 23387, 16777215},
                {11727359, 16777215, 161986, 11727359, 16729495, 8901631, 7059711, 16729495, 16777215},
                {14079702, 16777215, 4342338, 11382189, 0, 11382189, 7566195, 8421504, 16777215}};
        paletteSlot0 = 0;
        paletteSlot1 = 1;
        paletteSlot2 = 2;
        paletteSlot3 = 3;
        paletteSlot4 = 4;
        paletteSlot5 = 5;
        paletteSlot6 = 6;
        paletteSlot7 = 7;
        paletteSlot8 = 8;
        int[] levelThemes = {paletteSlot7, paletteSlot6, paletteSlot6, paletteSlot4, paletteSlot4, paletteSlot2,
                paletteSlot0, paletteSlot2, paletteSlot1, paletteSlot1, paletteSlot5, paletteSlot0, paletteSlot3,
                paletteSlot3, paletteSlot8, paletteSlot8, paletteSlot5, paletteSlot5};
        levelTints = new int[]{10395294, 8176212, 16553591, 8476346, 16777113, 3581415, 4508791, 16777215, 16777113,
                7570856, 5941325, 4437996, 16777113, 1597622, 7570856, 12809727, 16777113, 16777113};
        stageReady = false;
        noPuzzleData = false;
    }

    /**
     * Runs updateScreen once so that, in screenState 0, screen size and header height are set
     * before the first render; pending keys are cleared so the screen does not react to a key
     * pressed earlier.
     */
    public PicrossScreen(GameCanvas host) {
        this.host = host;
        updateScreen();
        GameCanvas.clearKeys();
        startupPhase = -1;
    }

    /**
     * Static entry for the host's paint pass; all drawing happens in renderScreen.
     */
    public static void render(Graphics graphics) {
        renderScreen(graphics);
    }

    /**
     * Skips game work on the first call after construction and then runs updateScreen every frame.
     */
    public final void update() {
        if (startupPhase != 0) {
            if (startupPhase == -1) {
                startupPhase = 0;
                return;
            }
            GameCanvas.frameWait = 40;
            return;
        }
        updateScreen();
    }

    /**
     * In play (state 2) each frame runs input, one zoom step, the solve key, one reveal step,
     * scroll easing, effect ticks and the out-of-moves check, in that order, so a tap's results
     * show in the same frame.
     */
    private void updateScreen() {
        switch (screenState) {
        case 0:
            screenWidth = 176;
            screenHeight = 220;
            viewWidth = 175;
            // The drawable height excludes the bottom bar sprite plus a 2-pixel gap, e.g. a
            // 20-pixel bar leaves 198.
            viewHeight = 220 - GameCanvas.barSprites[0].height - 2;
            headerHeight = 29;
            return;
        case 2: {
            // Restores a full-screen clip, since the drawing helpers leave narrower clips on the
            // shared Graphics.
            resetClip();
            handleInput();
            // Zoom runs one step per frame until cellSize reaches the target; layout, cursor
            // pixels and scroll are redone each step so the cursor stays on the same cell.
            if (targetCellSize != cellSize) {
                // Stops a shrink that would pass the target: with target 10 and step -2, cellSize
                // 11 is below 12, so the size snaps to minCellSize and zooming ends.
                if (zoomStep < 0 && cellSize < targetCellSize - zoomStep) {
                    zoomStep = 0;
                    cellSize = minCellSize;
                    cellHeight = minCellSize;
                    targetCellSize = cellSize;
                }
                cellSize += zoomStep;
                cellHeight += zoomStep;
                computeLayout();
                cursorPixelX = cursorCol * cellSize;
                cursorPixelY = cursorRow * cellHeight;
                clampScroll();
            } else if (GameCanvas.isDown(4096)) {
                int newTarget;
                if (targetCellSize >= minCellSize && targetCellSize < maxCellSize - 1) {
                    zoomStep = 1;
                    newTarget = targetCellSize + 5;
                } else {
                    zoomStep = -2;
                    newTarget = minCellSize;
                }
                targetCellSize = newTarget;
            }
            // Key 0 reveals the solution: the mini picture is redrawn from the player's cells and
            // the reveal starts at step 1 outside preview.
            if (!isPreview && GameCanvas.wasPressed(0)) {
                drawBoardBuffer(false);
                animStep = 1;
                isRevealing = true;
                // Moving the start back 1800000 ms adds 30 minutes to the solve time that step 1
                // records.
                startTime -= 1800000L;
                return;
            }
            if (isRevealing) {
                // The reveal runs one step per frame: 1 zooms down and records the solve, 2 copies
                // the solution, 3 slides and fades, 5 wipes in the picture, and 4 zooms to the
                // final size and shows the result.
                switch (animStep) {
                case 1:
                    zoomStep = -1;
                    // Shrinks to the type's minimum cell size one pixel per frame; the solve is
                    // recorded once it is reached.
                    targetCellSize = levelCellSizes[puzzleType << 1];
                    if (cellSize <= targetCellSize) {
                        animStep = 2;
                        if (isRevealing) {
                            recordSolve();
                        }
                    }
                    break;
                case 2:
                    // Fresh done arrays clear the clue strikes, and the board is overwritten with
                    // the solution so every picture cell shows as filled.
                    rowDone = new boolean[colCount];
                    colDone = new boolean[rowCount];
                    for (int row = 0; row < rowCount; row++) {
                        for (int col = 0; col < colCount; col++) {
                            cellStates[col][row] = solution[col][row];
                        }
                    }
                    isBlending = true;
                    // Distance to a board centred without its clue strip, e.g. boardX 57, screen
                    // 176 and 10 cells of 10 pixels give 57 - 38 = 19.
                    slideOffset = boardX - (screenWidth - colCount * cellSize >> 1);
                    cursorPixelX = 0;
                    cursorPixelY = 0;
                    animStep = 3;
                    break;
                case 3:
                    // Moves 3 pixels and 4 blend points per frame until the offset goes negative;
                    // 19 takes six moves (18 pixels) and ends at blend 24.
                    slideOffset -= 3;
                    if (slideOffset >= 0) {
                        boardX -= 3;
                        blendLevel += 4;
                        break;
                    }
                    // Resets the wipe height so step 5 starts the picture from nothing; blend 100
                    // takes the colours fully to black.
                    clipHeight = 0;
                    blendLevel = 100;
                    if (!isPreview) {
                        buildPreview(tileSheets[currentTileIndex()], cellSize);
                    }
                    // Step 5 runs before step 4; step 5 moves on to 4 once the wipe covers the
                    // board.
                    animStep = 5;
                    break;
                case 4:
                    // Zooms toward the type's final size one pixel per frame, rebuilding the
                    // preview at each size so the picture matches the board.
                    zoomStep = -1;
                    targetCellSize = levelTargetSizes[puzzleType];
                    previewImage = null;
                    if (!isPreview) {
                        buildPreview(tileSheets[currentTileIndex()], cellSize);
                    }
                    if (cellSize == targetCellSize) {
                        if (puzzleType != 2 && puzzleType != 3) {
                            String timeLabel = GameCanvas.messages[306] + " ";
                            String movesLabel = GameCanvas.messages[307] + " ";
                            // Record slot for this sub-level, e.g. level 3 sub 2 is slot 32.
                            int bestIndex = levelIndex * 10 + levelSubIndex;
                            // A first solve always stores a record; a repeat solve stores one only
                            // when strictly faster, e.g. 85000 ms beats 90000 but 95000 does not.
                            boolean newRecord = !(isNewBest && lastSolveTime >= bestTimes[bestIndex]);
                            if (newRecord) {
                                bestTimes[bestIndex] = (int) lastSolveTime;
                                bestMoves[bestIndex] = movesRemaining;
                            }
                            // Result text: the level title (if any), the solved message, then time
                            // and moves left on their own lines.
                            setStatusText(levelTitle(levelIndex, levelSubIndex) + GameCanvas.messages[303] + "\n"
                                    + timeLabel + formatTime(lastSolveTime) + "\n" + movesLabel + movesRemaining);
                            GameCanvas.gameMode = 0;
                        } else {
                            setStatusText(GameCanvas.messages[303]);
                        }
                        GameCanvas.endFrame();
                        // Hands over to the result screen, which waits for key 16 or 64.
                        screenState = 4;
                        GameFlow.state = 3;
                        GameCanvas.endFrame();
                    }
                    break;
                case 5:
                    // Reveals one more row of the picture per frame; the extra pixel in the test
                    // ensures the last row is fully shown before step 4.
                    clipHeight += cellHeight;
                    if (clipHeight > rowCount * cellHeight + 1) {
                        animStep = 4;
                    }
                    break;
                default:
                    break;
                }
            }
            // The cursor cell is derived from pixels after any zoom so that later drawing uses the
            // current size.
            cursorCol = cursorPixelX / cellSize;
            cursorRow = cursorPixelY / cellHeight;
            // Eases the scroll toward the centred target by scrollStep; with a step of half or a
            // quarter of a cell it can move past the target and come back on the next frame.
            if (scrollX < computeScrollX()) {
                scrollX += scrollStep;
            }
            if (scrollX > computeScrollX()) {
                scrollX -= scrollStep;
            }
            if (scrollY < computeScrollY()) {
                scrollY += scrollStep;
            }
            if (scrollY > computeScrollY()) {
                scrollY -= scrollStep;
            }
            // Scroll slower while the cursor is well inside the viewport.
            int divisor;
            // Well inside means at least two cells from the left and top edges of the visible area
            // and room for three cells toward the right and bottom.
            if (cursorPixelX - viewportWidth + cellSize * 3 <= scrollX
                    && cursorPixelY - viewportHeight + cellHeight * 3 <= scrollY
                    && cursorPixelX - cellSize * 2 >= scrollX
                    && cursorPixelY - cellHeight * 2 >= scrollY) {
                divisor = 4;
            } else {
                divisor = 2;
            }
            scrollStep = cellSize / divisor;
            // Hard limits after easing keep the whole cursor cell inside the viewport.
            if (cursorPixelX - viewportWidth + cellSize > scrollX) {
                scrollX = cursorPixelX - viewportWidth + cellSize;
            }
            if (cursorPixelX < scrollX) {
                scrollX = cursorPixelX;
            }
            if (cursorPixelY - viewportHeight + cellHeight > scrollY) {
                scrollY = cursorPixelY - viewportHeight + cellHeight;
            }
            if (cursorPixelY < scrollY) {
                scrollY = cursorPixelY;
            }
            // Keeps the scroll from going negative after the cursor limits are applied.
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            // All 150 effect slots advance every frame; during the reveal or after running out of
            // moves, any effect in state 1 is set to state 0.
            for (int effectIndex = 0; effectIndex < 150; effectIndex++) {
                GameCanvas.effects[effectIndex].tick();
                if ((isRevealing || isOutOfMoves) && GameCanvas.effects[effectIndex].state == 1) {
                    GameCanvas.effects[effectIndex].state = 0;
                }
            }
            // Runs after the effect pass so the failure sequence starts on the same frame the last
            // move was spent.
            if (isOutOfMoves) {
                abandonLevel();
                return;
            }
            break;
        }
        case 4:
            // On the result screen keys 16 and 64 clear the end flags and return to the menu
            // screen.
            if (GameCanvas.isDown(16) || GameCanvas.isDown(64)) {
                isRevealing = false;
                isOutOfMoves = false;
                GameCanvas.setScreen(GameCanvas.menuScreen);
            }
            GameCanvas.endFrame();
            return;
        case 5:
            // On the failure screen the host leaves the level before the menu screen is shown.
            if (GameCanvas.isDown(16) || GameCanvas.isDown(64)) {
                host.leaveLevel();
                GameCanvas.setScreen(GameCanvas.menuScreen);
            }
            GameCanvas.endFrame();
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

    /**
     * Titles use five message slots per level starting at 308, e.g. level 2 sub 1 reads message
     * 319; a found title gets a newline so the next text starts on its own line, and when the slot
     * holds the "" literal an empty string is returned.
     */
    private static String levelTitle(int levelId, int subId) {
        String title;
        if ((title = GameCanvas.messages[levelId * 5 + 308 + subId]) != "") {
            return title + "\n";
        }
        return "";
    }

    /**
     * Drawing is dispatched on screenState; states 4 and 5 break out of the switch to draw the
     * status text, all other cases return early.
     */
    private static void renderScreen(Graphics graphics) {
        if (screenGraphics == null) {
            screenGraphics = graphics;
        }
        switch (screenState) {
        case 0:
            // The first render after loadLevel resets input flags and moves into play, or to the
            // idle state 6 when no stage is ready outside game mode 2.
            resetInput();
            if (!stageReady && GameCanvas.gameMode != 2) {
                screenState = 6;
                return;
            }
            screenState = 2;
            stageReady = false;
            return;
        case 2:
            drawBoard();
            // During reveal steps 4 and 5 the preview picture is drawn over the board, clipped to
            // the rows wiped in so far.
            if (isRevealing) {
                switch (animStep) {
                case 4:
                    screenGraphics.setClip(boardX, boardY, cellSize * colCount, clipHeight);
                    screenGraphics.drawImage(previewImage, boardX + 1, boardY, 20);
                    break;
                case 5:
                    screenGraphics.setClip(boardX, boardY, cellSize * colCount, clipHeight);
                    screenGraphics.drawImage(previewImage, boardX + 1, boardY, 20);
                    break;
                default:
                    break;
                }
                resetClip();
                // The bottom bar area is repainted in the light colour faded toward black by the
                // same blend level as the board.
                screenGraphics.setColor(blendColor(paletteTable[themeIndex][lightCellIndex], 0, blendLevel));
                screenGraphics.fillRect(0, screenHeight - GameCanvas.barSprites[0].height, screenWidth,
                        GameCanvas.barSprites[0].height + 1);
                return;
            }
            return;
        case 4: {
            resetClip();
            GameCanvas.drawPanel(graphics, 5, 5, 166, 210, false, 16777215);
            // The result picture's top is two sevenths of the screen height: 220/7 = 31, so 62.
            int imageY = screenHeight / 7 * 2;
            previewImage.getWidth();
            previewImage.getWidth();
            previewImage.getHeight();
            resetClip();
            // Centres the picture horizontally; anchor 20 is TOP|LEFT.
            screenGraphics.drawImage(previewImage, screenWidth - previewImage.getWidth() >> 1, imageY, 20);
            break;
        }
        case 5:
            GameCanvas.drawPanel(graphics, 5, 5, 166, 210, false, 16777215);
            break;
        case 6:
            return;
        case 7:
            drawBoard();
            return;
        case 8:
            drawBoard();
            if (showDialog) {
                drawDialog();
                GameCanvas.drawFrame(screenGraphics);
                return;
            }
            return;
        default:
            return;
        }
        drawStatus();
    }

    /**
     * Clears preview, dialog and marked lines so a new play session starts without them.
     */
    private static void resetInput() {
        isPreview = false;
        showDialog = false;
        hasPendingInput = false;
        markedRows = null;
        markedCols = null;
    }

    /**
     * Marks the sub-level solved, adds to the session totals, stores progress and plays the solve
     * sound; the elapsed time includes any penalty added to startTime.
     */
    private static void recordSolve() {
        // The previous solved state must be read before the bit is set, e.g. sub 2 tests and then
        // sets bit 8.
        isNewBest = (solvedFlags[levelIndex] & 2 << levelSubIndex) != 0;
        solvedFlags[levelIndex] |= 2 << levelSubIndex;
        solvedCount++;
        totalWrongMoves += roundWrongMoves;
        lastSolveTime = System.currentTimeMillis() - startTime;
        totalSolveTime += lastSolveTime;
        GameFlow.saveProgress((int) lastSolveTime);
        GameCanvas.clearKeys();
        EffectPlayer.playSound(3, 6);
        GameCanvas.lastInput = -1;
    }

    /**
     * Plays the failure sound, counts a failure except for type 2, zooms out to the minimum 2
     * pixels per frame, and switches to the failure screen.
     */
    private static void abandonLevel() {
        EffectPlayer.playSound(3, 6);
        if (puzzleType != 2) {
            failCount++;
        }
        zoomStep = -2;
        targetCellSize = minCellSize;
        setStatusText(GameCanvas.messages[304]);
        screenState = 5;
        EffectPlayer.playSound(3, 1);
        GameCanvas.lastInput = -1;
        GameFlow.state = 3;
        GameCanvas.endFrame();
    }

    /**
     * Every drawing step starts from this full-screen clip because each helper narrows the clip
     * for its own region.
     */
    private static void resetClip() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws in layers: board and cells, grid lines and clue strips (not in game mode 2), backdrop,
     * the corner with the mini picture, outline, cursor, mini-picture markers, effects, and the
     * counters last.
     */
    private static void drawBoard() {
        resetClip();
        screenGraphics.setColor(paletteTable[themeIndex][lightCellIndex]);
        if (isBlending) {
            screenGraphics.setColor(blendColor(paletteTable[themeIndex][lightCellIndex], 0, blendLevel));
        }
        // Only the reveal clears the whole screen first, because the board then slides and leaves
        // uncovered areas.
        if (isRevealing) {
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Cells are clipped above the bottom bar so scrolled rows never draw over it.
        screenGraphics.setClip(0, 0, screenWidth, viewHeight);
        drawCells(screenGraphics, scrollX, scrollY);
        if (GameCanvas.gameMode != 2) {
            drawGrid(screenGraphics, scrollX, scrollY);
        }
        resetClip();
        drawBackdropIfNeeded();
        resetClip();
        // Centres the mini picture in the top-left corner: horizontally within the clue strip,
        // vertically between the header and boardY; the vertical half is added back to
        // headerHeight when drawn.
        int textX = boardX - clueWidth + (clueWidth - colCount * pixelScale >> 1);
        int textY = boardY - headerHeight - cluesBuffer.getHeight() >> 1;
        screenGraphics.setClip(boardX - clueWidth, headerHeight + 0, colCount * cellSize + clueWidth,
                rowCount * cellHeight + boardY - headerHeight - 0);
        screenGraphics.setColor(paletteTable[themeIndex][darkCellIndex]);
        if (isBlending) {
            screenGraphics.setColor(blendColor(paletteTable[themeIndex][darkCellIndex], 0, blendLevel));
        }
        // The corner over the left clue strip is filled from the top of the screen down to the
        // board.
        screenGraphics.fillRect(boardX - clueWidth, 0, clueWidth, boardY);
        // The mini picture is hidden while the board fades during the reveal.
        if (!isBlending) {
            screenGraphics.drawImage(cluesBuffer, textX, textY + headerHeight, 20);
        }
        screenGraphics.setClip(0, 0, screenWidth, viewHeight);
        screenGraphics.setColor(0);
        // A black outline around the clue strips and board together, drawn with the view clip so
        // it stops at the bottom bar.
        screenGraphics.drawRect(boardX - clueWidth, headerHeight + 0, colCount * cellSize + clueWidth,
                rowCount * cellHeight + boardY - headerHeight - 0);
        resetClip();
        drawCursor();
        screenGraphics.setColor(cursorColor);
        if (isBlending) {
            screenGraphics.setColor(blendColor(cursorColor, 0, blendLevel));
        }
        // Marks the visible part of the board on the mini picture, e.g. scrollX 32 with 10-pixel
        // cells and scale 3 starts the frame at pixel 9.
        int selX = scrollX / cellSize * pixelScale;
        int selY = scrollY / cellHeight * pixelScale;
        screenGraphics.drawRect(textX + selX - 1, textY + selY + headerHeight - 1, visibleCols * pixelScale + 1,
                visibleRows * pixelScale + 1);
        // A cursor-colour square on the mini picture shows the cursor cell.
        if (cursorState == 0 && canInteract()) {
            screenGraphics.setColor(cursorColor);
            if (isBlending) {
                screenGraphics.setColor(blendColor(cursorColor, 0, blendLevel));
            }
            screenGraphics.fillRect(textX + cursorCol * pixelScale, textY + cursorRow * pixelScale + headerHeight,
                    pixelScale, pixelScale);
        }
        // Effects are drawn over the board and its markers but under the counters.
        for (int effectIndex = 0; effectIndex < 150; effectIndex++) {
            GameCanvas.effects[effectIndex].render(screenGraphics);
        }
        drawCounters();
    }

    /**
     * Resolves a level number to its puzzle type and solution resource, then loads it; type 3
     * matches no case and leaves resourceId at 0.
     */
    public static void selectLevel(int levelId, int subId) {
        levelIndex = levelId;
        levelSubIndex = subId;
        themeIndex = 0;
        // levelTable stores two entries per level: the type at 2*level and the resource block
        // after it.
        int doubled = levelId + levelId;
        puzzleType = levelTable[doubled];
        // Clearing the sheets makes selectTileSheet load them again for the new level.
        tileSheets = null;
        int resourceId = 0;
        int baseId;
        switch (puzzleType) {
        case 0:
            baseId = 65964;
            // Resource id is the type's base plus ten per block plus the sub-level, e.g. level 6
            // has type 0, block 2, so sub 1 gives base + 21.
            resourceId = baseId + levelTable[doubled + 1] * 10 + subId;
            break;
        case 1:
            baseId = 65959;
            resourceId = baseId + levelTable[doubled + 1] * 10 + subId;
            break;
        case 2:
            baseId = 65969;
            resourceId = baseId + levelTable[doubled + 1] * 10 + subId;
            break;
        default:
            break;
        }
        loadLevel(resourceId);
    }

    /**
     * Builds one filled-cell image per cell size for the current zoom range; yieldFrame runs
     * between images.
     */
    private static void loadTiles(int tileSetId) {
        // Called with levelIndex, so loading another sub-level of the same level reuses the images
        // already built.
        if (levelIndex == loadedTileSetId) {
            return;
        }
        loadedTileSetId = tileSetId;
        // The array is indexed directly by cell size, so it allows sizes up to twice the maximum
        // plus 2.
        int tileCount = maxCellSize * 2 + 3;
        GameCanvas.yieldFrame();
        int tilesResource = 65955;
        try {
            tileImages = new Image[tileCount];
            SpriteImage tiles = new SpriteImage(GameCanvas.loadBytes(tilesResource));
            // Starts two sizes below the minimum; smaller slots stay null because zoom never goes
            // below minCellSize.
            for (int tile = minCellSize - 2; tile < tileImages.length; tile++) {
                switch (tile) {
                case 9:
                case 13:
                case 14:
                case 17:
                case 19:
                    // These sizes come from their own resources below.
                    break;
                default:
                    // Scales the whole tile sprite to a square of the slot's size over colour 0.
                    tileImages[tile] = createScaledTile(tiles, tile, tile, 0);
                    break;
                }
                GameCanvas.yieldFrame();
            }
            // Sizes 9, 13, 14, 17 and 19 use their own sprites at native size, taken from the four
            // resource ids below tilesResource and tilesResource itself. Writing slot 19 needs an
            // array longer than 19; otherwise the exception is caught and printed and the later
            // slots stay null.
            tileImages[9] = createSolidTile(new SpriteImage(GameCanvas.loadBytes(tilesResource - 4)), 0);
            GameCanvas.yieldFrame();
            tileImages[13] = createSolidTile(new SpriteImage(GameCanvas.loadBytes(tilesResource - 3)), 0);
            GameCanvas.yieldFrame();
            tileImages[14] = createSolidTile(new SpriteImage(GameCanvas.loadBytes(tilesResource - 2)), 0);
            GameCanvas.yieldFrame();
            tileImages[17] = createSolidTile(new SpriteImage(GameCanvas.loadBytes(tilesResource - 1)), 0);
            GameCanvas.yieldFrame();
            tileImages[19] = createSolidTile(new SpriteImage(GameCanvas.loadBytes(tilesResource - 0)), 0);
            GameCanvas.yieldFrame();
            return;
        } catch (Exception e) {
            System.out.println("LoadTiles error " + e);
            return;
        }
    }

    /**
     * Loads or builds the solution, resets all per-round state, sets sizes and layout, crosses out
     * empty lines, sets the move allowance, and returns to screenState 0 so the next render enters
     * play.
     */
    private static void loadLevel(int levelId) {
        currentLevelId = levelId;
        loadCount++;
        roundWrongMoves = 0;
        if (GameCanvas.gameMode == 0 && !noPuzzleData) {
            try {
                // The data is a short board size, then one short per row whose bit c marks column
                // c as filled, ending with -1.
                byte[] data = GameCanvas.loadBytes(levelId);
                DataInputStream boardData = new DataInputStream(new ByteArrayInputStream(data));
                short size = boardData.readShort();
                cellStates = new int[size][size];
                solution = new int[size][size];
                colCount = cellStates.length;
                rowCount = cellStates[0].length;
                int rowNum = 0;
                short cellId;
                // Each row is a bit mask of filled columns; -1 ends the data.
                while ((cellId = boardData.readShort()) != -1) {
                    for (int colNum = 0; colNum < colCount; colNum++) {
                        // A row mask of 5 fills columns 0 and 2 of that row.
                        if ((cellId & 1 << colNum) == 1 << colNum) {
                            solution[colNum][rowNum] = 1;
                        }
                    }
                    rowNum++;
                }
                boardData.close();
            } catch (Exception e) {
                System.out.println("LoadPuzzle error " + e);
            }
        } else {
            // Without level data the board is square at the default size, and the solution comes
            // from lockedRowMasks only when built-in levels are on.
            byte size = GameCanvas.defaultSize;
            cellStates = new int[size][size];
            solution = new int[size][size];
            colCount = cellStates.length;
            rowCount = cellStates[0].length;
            if (GameCanvas.builtinLevels) {
                // Here every cell is part of the solution and the masked cells start already
                // filled.
                if (GameCanvas.gameMode != 1 && !noPuzzleData) {
                    for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                        for (int colIndex = 0; colIndex < colCount; colIndex++) {
                            solution[colIndex][rowIndex] = 1;
                            if (isBitSet(lockedRowMasks[rowIndex], colIndex)) {
                                cellStates[colIndex][rowIndex] = 1;
                            }
                        }
                    }
                } else {
                    // Here the masked cells form the solution and the board starts empty.
                    for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                        for (int colIndex = 0; colIndex < colCount; colIndex++) {
                            if (isBitSet(lockedRowMasks[rowIndex], colIndex)) {
                                solution[colIndex][rowIndex] = 1;
                            }
                        }
                    }
                }
            }
        }
        isRevealing = false;
        isBlending = false;
        animStep = 0;
        slideOffset = 0;
        clipHeight = 0;
        blendLevel = 0;
        // The board starts at the smallest zoom for the puzzle type.
        minCellSize = levelCellSizes[puzzleType << 1];
        maxCellSize = levelCellSizes[(puzzleType << 1) + 1];
        cellSize = minCellSize;
        cellHeight = minCellSize;
        targetCellSize = cellSize;
        // Tiles need minCellSize and maxCellSize, so they are loaded after those are set.
        loadTiles(levelIndex);
        // The mini picture must exist before computeLayout, which reads pixelScale for the clue
        // strip width and board top.
        createBoardBuffer(colCount, rowCount, levelViewScales[puzzleType]);
        // computeLayout also derives rowClues and colClues, which the crossing loops below read.
        computeLayout();
        // The cursor starts on the middle cell, e.g. 15 columns of 10 pixels put it at pixel 70,
        // column 7.
        cursorPixelX = colCount / 2 * cellSize;
        cursorPixelY = rowCount / 2 * cellHeight;
        cursorCol = cursorPixelX / cellSize;
        cursorRow = cursorPixelY / cellHeight;
        clampScroll();
        // Done flags and clue marks are recreated per load, indexed by column (rowDone,
        // rowClueMarks) and by row (colDone, colClueMarks).
        rowDone = new boolean[colCount];
        colDone = new boolean[rowCount];
        rowClueMarks = new byte[colCount];
        colClueMarks = new byte[rowCount];
        // Lines without any filled cell are crossed out from the start.
        for (int rowIndex = 0; rowIndex < rowClues.length; rowIndex++) {
            // rowClues is indexed by column, so this pass crosses every cell of an empty column;
            // the next loop does the same for empty rows using colClues.
            if (rowClues[rowIndex][0] == 0) {
                rowDone[rowIndex] = true;
                for (int colIndex = 0; colIndex < rowCount; colIndex++) {
                    cellStates[rowIndex][colIndex] = 2;
                }
            }
        }
        for (int colIndex = 0; colIndex < colClues.length; colIndex++) {
            if (colClues[colIndex][0] == 0) {
                colDone[colIndex] = true;
                for (int rowIndex = 0; rowIndex < colCount; rowIndex++) {
                    cellStates[rowIndex][colIndex] = 2;
                }
            }
        }
        // Move allowance per level: 9 on level 0, 8 on levels 1 and 2, 6 on the rest.
        switch (levelIndex) {
        case 0:
            movesRemaining = 9;
            break;
        case 1:
        case 2:
            movesRemaining = 8;
            break;
        default:
            movesRemaining = 6;
            break;
        }
        cursorState = 0;
        highlightCell = false;
        isRevealing = false;
        isOutOfMoves = false;
        // Every existing effect slot is reset to frame 0 so nothing from the previous round stays
        // on screen.
        for (int effectIndex = 0; effectIndex < 150; effectIndex++) {
            if (GameCanvas.effects[effectIndex] != null) {
                GameCanvas.effects[effectIndex].reset();
                GameCanvas.effects[effectIndex].frame = 0;
            }
        }
        previewImage = null;
        previewGraphics = null;
        // Preview rounds skip the tile sheets; buildPreview is also skipped for them.
        if (!isPreview) {
            selectTileSheet(levelIndex);
        }
        screenState = 0;
    }

    /**
     * Loads the picture sheet for the level's type when the type changed or the sheets were
     * cleared, then sets puzzleType to that type.
     */
    private static void selectTileSheet(int levelId) {
        int sheetType;
        if ((sheetType = levelTable[levelId * 2]) != puzzleType || tileSheets == null) {
            switch (sheetType) {
            case 0:
                tileSheets = new SpriteImage(GameCanvas.loadBytes(65957)).splitGrid(15, 15);
                break;
            case 1:
                tileSheets = new SpriteImage(GameCanvas.loadBytes(65956)).splitGrid(10, 10);
                break;
            case 2:
                tileSheets = new SpriteImage(GameCanvas.loadBytes(65958)).splitGrid(5, 5);
                break;
            default:
                // Type 3 has no picture sheet: one empty slot per sub-level, for which
                // buildPreview draws the solution.
                tileSheets = new SpriteImage[5];
                break;
            }
        }
        puzzleType = sheetType;
    }

    /**
     * Finds which picture belongs to the current level: the resource offset from the type's base,
     * e.g. type 0 block 2 sub 3 gives 23; type 3 uses the sub-level directly.
     */
    private static int currentTileIndex() {
        int index = 0;
        switch (puzzleType) {
        case 0:
            index = currentLevelId - 65964;
            break;
        case 1:
            index = currentLevelId - 65959;
            break;
        case 2:
            index = currentLevelId - 65969;
            break;
        case 3:
            index = levelSubIndex;
            break;
        default:
            break;
        }
        // Game mode 1 always uses the first picture.
        if (GameCanvas.gameMode == 1) {
            index = 0;
        }
        return index;
    }

    /**
     * Recomputes clues, clue strip size, board origin, viewport and scroll limits for the current
     * cell size; called on load and on every zoom step.
     */
    private static void computeLayout() {
        rowClues = computeRowClues();
        colClues = computeColClues();
        // The clue strip fits the widest row clue text plus margins on both sides.
        clueWidth = maxClueWidth() + (clueMarginX << 1);
        clueWidth = Math.max(clueWidth, colCount * pixelScale + 6);
        int boardRight = clueWidth + colCount * cellSize;
        // Centres the board and its clue strip together when they fit, e.g. view 175, strip 40 and
        // 100 pixels of cells give boardX 17 + 40 = 57; otherwise the board starts right after the
        // strip.
        boardX = boardRight < viewWidth ? (viewWidth - boardRight >> 1) + clueWidth : clueWidth;
        // In the last reveal step the clue strip is gone, so the board alone is centred.
        if (animStep == 4) {
            boardX = viewWidth - colCount * cellSize >> 1;
        }
        // The board top leaves room for the tallest column clue stack or the mini picture,
        // whichever is larger, below the header.
        boardY = Math.max(maxClueHeight() + clueMarginY * 2 + headerHeight, rowCount * pixelScale + headerHeight + 6);
        viewportWidth = viewWidth - boardX;
        viewportHeight = viewHeight - boardY;
        // Rounds up to cover partial cells, e.g. a 118-pixel viewport with 10-pixel cells needs 12
        // columns, then the cap cuts that to the board's 10.
        visibleCols = viewportWidth / cellSize + (viewportWidth % cellSize > 0 ? 1 : 0);
        visibleRows = viewportHeight / cellHeight + (viewportHeight % cellHeight > 0 ? 1 : 0);
        if (visibleCols >= colCount) {
            visibleCols = colCount;
        }
        if (visibleRows >= rowCount) {
            visibleRows = rowCount;
        }
        scrollMarginX = (viewportWidth >> 1) - (cellSize >> 1);
        scrollMarginY = (viewportHeight >> 1) - (cellHeight >> 1);
        maxScrollX = colCount * cellSize - viewportWidth;
        maxScrollY = rowCount * cellHeight - viewportHeight;
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
    }

    /**
     * Scroll that centres the cursor, limited to 0..maxScrollX, e.g. margin 54 and maxScrollX 32:
     * cursor pixel 60 gives 6, cursor 90 gives 32; a board narrower than the viewport gives 0.
     */
    private static int computeScrollX() {
        int delta = cursorPixelX - scrollMarginX;
        return delta <= 0 ? 0 : (delta < maxScrollX ? delta
                                                    : (colCount * cellSize < viewportWidth ? 0 : maxScrollX));
    }

    private static int computeScrollY() {
        int delta = cursorPixelY - scrollMarginY;
        return delta <= 0 ? 0 : (delta < maxScrollY ? delta
                                                    : (rowCount * cellHeight < viewportHeight ? 0 : maxScrollY));
    }

    /**
     * Jumps straight to the centred and clamped scroll instead of easing; used after a load or a
     * zoom step, when easing would show the jump.
     */
    private static void clampScroll() {
        scrollX = cursorPixelX - scrollMarginX;
        scrollY = cursorPixelY - scrollMarginY;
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

    /**
     * Wraps the text once so that each frame only draws the stored lines.
     */
    private static void setStatusText(String text) {
        statusText = text;
        statusLines = GameCanvas.wrapText(statusText, 100, 0);
    }

    /**
     * Draws the wrapped result lines centred at x 88; on the failure screen they start at 110,
     * otherwise 20 pixels below the result picture.
     */
    private static void drawStatus() {
        resetClip();
        resetClip();
        int lineHeight = GameCanvas.fontHeights[0];
        // Reads previewImage, so on the result screen the reveal must have built it first.
        int y = screenState == 5 ? 110 : screenHeight / 7 * 2 + previewImage.getHeight() + 20;
        for (int line = 0; line < statusLines.length; line++) {
            GameCanvas.drawText(0, screenGraphics, statusLines[line], 88, y, 17);
            y += lineHeight;
        }
        GameCanvas.drawBackdrop(screenGraphics, 2);
    }

    private static void drawDialog() {
        resetClip();
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
    }

    /**
     * Draws the left clue strip row by row and then the top strip column by column, each band in
     * alternating light and dark colours, with the cursor's line highlighted and marked lines
     * pulsing.
     */
    private static void drawGrid(Graphics graphics, int pixelX, int pixelY) {
        int firstCol = pixelX / cellSize;
        int firstRow = pixelY / cellHeight;
        int subX = pixelX % cellSize;
        int subY = pixelY % cellHeight;
        int stringHeight = GameCanvas.fontHeights[4 + fontOffset] + 1;
        int clueFont = 4 + fontOffset;
        // The left strip is clipped to the rows area so scrolled clue rows never cover the header
        // or the top strip.
        graphics.setClip(0, boardY, boardX, viewportHeight);
        // The pulse advances once per frame while any line is marked.
        if (markedRows != null || markedCols != null) {
            pulse(7);
        }
        // One extra row covers the partly scrolled row at the bottom of the viewport.
        for (int row = 0; row < visibleRows + 1; row++) {
            int clueRow;
            if ((clueRow = row + firstRow) > -1 && clueRow < colClues.length) {
                int cellY = boardY + row * cellHeight - subY;
                // Band colour follows the board row number, not the screen position, so stripes
                // scroll with the board.
                if ((row + firstRow) % 2 == 0) {
                    graphics.setColor(paletteTable[themeIndex][lightCellIndex]);
                    if (isBlending) {
                        graphics.setColor(blendColor(paletteTable[themeIndex][lightCellIndex], 0, blendLevel));
                    }
                } else {
                    graphics.setColor(paletteTable[themeIndex][darkCellIndex]);
                    if (isBlending) {
                        graphics.setColor(blendColor(paletteTable[themeIndex][darkCellIndex], 0, blendLevel));
                    }
                }
                // The cursor's row band uses markColor for the five frames after a wrong tap and
                // cursorColor otherwise.
                if (canInteract() && cursorRow == row + firstRow) {
                    graphics.setColor(highlightCell ? markColor : cursorColor);
                }
                if (markedCols != null) {
                    for (int x = 0; x < markedCols.length; x++) {
                        if (markedCols[x] == row + firstRow) {
                            graphics.setColor(blendColor(12008822, 16751285, pulseLevel));
                        }
                    }
                }
                // The band fills the whole clue strip width for the row's height.
                graphics.fillRect(boardX - clueWidth, cellY, clueWidth, cellHeight);
                // A finished row draws every clue in font 14; otherwise each clue uses 14 only
                // when its mark bit is set, and the reveal forces font 4.
                if (colDone[clueRow]) {
                    clueFont = 14 + fontOffset;
                }
                if (!isBlending && row < rowCount) {
                    int x = 0;
                    // Clues are drawn from the last one leftward, each shifted by the running text
                    // width, so the last run sits next to the board.
                    for (int col = colClues[row].length - 1; col > -1; col--) {
                        if (!colDone[clueRow]) {
                            clueFont = (isBitSet(colClueMarks[clueRow], col) ? 14 : 4) + fontOffset;
                            if (isRevealing) {
                                clueFont = 4 + fontOffset;
                            }
                        }
                        if (colClues[clueRow][col] != 0) {
                            String str = colClues[clueRow][col] + " ";
                            x += GameCanvas.textWidth(clueFont, str);
                            GameCanvas.drawText(clueFont, graphics, str, boardX - clueMarginX - x,
                                    cellY + (cellHeight - stringHeight >> 1), 20);
                        } else {
                            // Unused 0 slots are skipped; only a 0 in the first slot, meaning an
                            // empty row, is drawn as "0 " right-aligned (anchor 24 is TOP|RIGHT).
                            if (col != 0) {
                                continue;
                            }
                            GameCanvas.drawText(clueFont, graphics, "0 ", boardX - clueMarginX,
                                    cellY + (cellHeight - stringHeight >> 1), 24);
                        }
                    }
                }
            }
        }
        // The top strip uses the strip-and-board clip, which allows drawing above boardY.
        graphics.setClip(boardX - clueWidth, headerHeight + 0, colCount * cellSize + clueWidth,
                rowCount * cellHeight + boardY - headerHeight - 0);
        for (int col = 0; col < visibleCols + 1; col++) {
            int clueCol;
            if ((clueCol = col + firstCol) > -1 && clueCol < rowClues.length) {
                int cellX = boardX + col * cellSize - subX;
                if ((col + firstCol) % 2 == 0) {
                    graphics.setColor(paletteTable[themeIndex][lightCellIndex]);
                    if (isBlending) {
                        graphics.setColor(blendColor(paletteTable[themeIndex][lightCellIndex], 0, blendLevel));
                    }
                } else {
                    graphics.setColor(paletteTable[themeIndex][darkCellIndex]);
                    if (isBlending) {
                        graphics.setColor(blendColor(paletteTable[themeIndex][darkCellIndex], 0, blendLevel));
                    }
                }
                if (canInteract() && cursorCol == col + firstCol) {
                    graphics.setColor(highlightCell ? markColor : cursorColor);
                }
                if (markedRows != null) {
                    for (int x = 0; x < markedRows.length; x++) {
                        if (markedRows[x] == col + firstCol) {
                            graphics.setColor(blendColor(12008822, 16751285, pulseLevel));
                        }
                    }
                }
                // Each column band runs from the top of the screen to the board.
                graphics.fillRect(cellX, 0, cellSize, boardY);
                if (rowDone[clueCol]) {
                    clueFont = 14 + fontOffset;
                }
                if (!isBlending && col < colCount) {
                    int row = 0;
                    while (row < rowClues[col].length) {
                        if (!rowDone[clueCol]) {
                            clueFont = (isBitSet(rowClueMarks[clueCol], row) ? 14 : 4) + fontOffset;
                            if (isRevealing) {
                                clueFont = 4 + fontOffset;
                            }
                        }
                        // Centres the number in the column using the width in font 4, even when it
                        // is drawn in font 14.
                        int padLeft = cellSize - GameCanvas.textWidth(4 + fontOffset, "" + rowClues[clueCol][row]) >> 1;
                        if (rowClues[clueCol][row] != 0) {
                            GameCanvas.drawText(clueFont, screenGraphics, "" + rowClues[clueCol][row], cellX + padLeft,
                                    boardY - stringHeight - row * stringHeight - clueMarginY, 20);
                            row++;
                            continue;
                        }
                        int zeroPad = cellSize - GameCanvas.textWidth(4 + fontOffset, "0") >> 1;
                        // Clue lists end at the first 0; a 0 in the first slot means an empty
                        // column and is drawn as "0".
                        if (row == 0) {
                            GameCanvas.drawText(clueFont, graphics, "0", cellX + zeroPad,
                                    boardY - stringHeight - clueMarginY, 20);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the board fill, filled-cell tiles, crosses and grid lines for the visible window, then
     * every fifth line again in gridLineColor.
     */
    private static void drawCells(Graphics graphics, int pixelX, int pixelY) {
        int firstCol = pixelX / cellSize;
        int firstRow = pixelY / cellHeight;
        int subX = pixelX % cellSize;
        int subY = pixelY % cellHeight;
        // The extra pixel keeps the closing grid line of the last visible cell inside the clip.
        graphics.setClip(boardX, boardY, viewportWidth + 1, viewportHeight + 1);
        if (isRevealing) {
            graphics.setClip(boardX, boardY, cellSize * colCount, cellHeight * rowCount);
        }
        graphics.setColor(paletteTable[themeIndex][boardFillIndex]);
        graphics.fillRect(boardX, boardY, cellSize * colCount, cellHeight * rowCount);
        int cellY = 0;
        int rowLimit = visibleRows + 1;
        // During the reveal the loop covers every board row regardless of scroll; cells past the
        // board read -1 and draw nothing, and their grid lines fall outside the clip.
        if (isRevealing) {
            rowLimit = cellHeight * rowCount;
        }
        for (int row = 0; row < rowLimit; row++) {
            for (int col = 0; col < visibleCols + 1; col++) {
                int state = getCellState(col + firstCol, row + firstRow);
                int cellX = boardX + col * cellSize - subX;
                cellY = boardY + row * cellHeight - subY;
                switch (state) {
                case 1:
                    // In the final reveal step the preview picture replaces the tiles.
                    if (animStep != 4) {
                        graphics.drawImage(tileImages[cellSize], cellX + 1, cellY + 1, 20);
                    }
                    break;
                case 2: {
                    // A cross is two diagonals, each drawn three times one pixel apart to make a
                    // thick stroke, inset 2 pixels from the cell edges.
                    graphics.setColor(markColor);
                    int x1 = cellX + 2;
                    int y1 = cellY + 2;
                    int x2 = cellX + cellSize - 2;
                    int y2 = cellY + cellHeight - 2;
                    int x3 = cellX + cellSize - 2;
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x1 + 1, y1, x2, y2 - 1);
                    graphics.drawLine(x1, y1 + 1, x2 - 1, y2);
                    graphics.drawLine(x3, y1, x1, y2);
                    graphics.drawLine(x3 - 1, y1, x1, y2 - 1);
                    graphics.drawLine(x3, y1 + 1, x1 + 1, y2);
                    break;
                }
                default:
                    break;
                }
                // Each cell draws its left grid line over the full board height; the row loop adds
                // the top line of each row.
                graphics.setColor(gridColor);
                graphics.drawLine(cellX, boardY, cellX, boardY + cellHeight * rowCount);
            }
            graphics.setColor(gridColor);
            graphics.drawLine(boardX, cellY, boardX + cellSize * colCount, cellY);
        }
        // Thicker guide lines every five cells.
        graphics.setColor(gridLineColor);
        for (int row = 0; row < visibleRows + 1; row++) {
            for (int col = 0; col < visibleCols + 1; col++) {
                if ((col + firstCol) % 5 == 0) {
                    int cellX = boardX + col * cellSize - subX;
                    graphics.drawLine(cellX, boardY, cellX, boardY + cellHeight * rowCount);
                }
            }
            if ((row + firstRow) % 5 == 0) {
                int lineY = boardY + row * cellHeight - subY;
                graphics.drawLine(boardX, lineY, boardX + cellSize * colCount, lineY);
            }
        }
    }

    /**
     * The cursor and highlights are hidden during the reveal and on the listed preview stages.
     */
    private static boolean canInteract() {
        if (isRevealing) {
            return false;
        }
        if (isPreview && (stageIndex == 0 || stageIndex == 1 || stageIndex == 2 || stageIndex == 3
                || stageIndex == 5 || stageIndex == 7 || stageIndex == 8 || stageIndex == 10
                || stageIndex == 11 || stageIndex == 13)) {
            return false;
        }
        return true;
    }

    /**
     * Draws a frame one fifth of a cell thick around the cursor cell, overlapping its edges, over
     * a shadow shifted down-right. With 10-pixel cells the frame is 2 pixels thick and 14 across,
     * and the shadow is offset by 2; below 5 pixels the thickness is 0 and nothing shows.
     */
    private static void drawCursor() {
        if (cursorState == 0 && canInteract()) {
            int originX = boardX + cursorPixelX - scrollX - cellSize / 5;
            int originY = boardY + cursorPixelY - scrollY - cellHeight / 5;
            int thickness = cellSize / 5;
            int inset = 2;
            if (thickness == 1) {
                inset = 1;
            }
            int span = cellSize + cellSize / 5 * 2;
            int height = cellHeight + cellHeight / 5 * 2;
            screenGraphics.setColor(cursorShadowColor);
            screenGraphics.fillRect(inset + originX, inset + originY, thickness, height);
            screenGraphics.fillRect(inset + originX + span - thickness, inset + originY, thickness, height);
            screenGraphics.fillRect(inset + originX + thickness, inset + originY, span - (thickness << 1), thickness);
            screenGraphics.fillRect(inset + originX + thickness, inset + originY + height - thickness,
                    span - (thickness << 1), thickness);
            screenGraphics.setColor(cursorColor);
            screenGraphics.fillRect(originX, originY, thickness, height);
            screenGraphics.fillRect(originX + span - thickness, originY, thickness, height);
            screenGraphics.fillRect(originX + thickness, originY, span - (thickness << 1), thickness);
            screenGraphics.fillRect(originX + thickness, originY + height - thickness, span - (thickness << 1),
                    thickness);
        }
    }

    /**
     * True in preview except on stages 4, 6 and 12; the backdrop is then left off.
     */
    private static boolean isHintMode() {
        return isPreview && stageIndex != 4 && stageIndex != 6 && stageIndex != 12;
    }

    /**
     * The backdrop sits at y 2 on the failure screen and at 36 otherwise.
     */
    private static void drawBackdropIfNeeded() {
        if (screenState != 6 && screenState != 7 && !isRevealing && !isHintMode()) {
            int backdropY = screenState == 5 ? 2 : 36;
            GameCanvas.drawBackdrop(screenGraphics, backdropY);
        }
    }

    /**
     * Returns -1 outside the board, so drawing loops can run past the edges without bounds checks.
     */
    private static int getCellState(int col, int row) {
        if (col >= 0 && row >= 0 && col <= colCount - 1 && row <= rowCount - 1) {
            return cellStates[col][row];
        }
        return -1;
    }

    private static int getSolution(int col, int row) {
        if (col >= 0 && row >= 0 && col <= colCount - 1 && row <= rowCount - 1) {
            return solution[col][row];
        }
        return -1;
    }

    /**
     * Writes without a bounds check; callers pass the cursor cell, which the movement code keeps
     * on the board.
     */
    private static void setCellState(int col, int row, int state) {
        cellStates[col][row] = state;
    }

    /**
     * For each column, scans from the bottom row up to one past the top and stores each run's
     * length when a non-filled cell follows it. A column filled at rows 0-1 and 3 of five gives
     * [1, 2, 0]. The pass at col equal to the width only sees -1 and writes nothing.
     */
    private static int[][] computeRowClues() {
        int[][] clues = new int[solution.length][];
        for (int col = 0; col < solution.length; col++) {
            clues[col] = new int[solution.length / 2 + 1];
        }
        for (int col = 0; col < solution.length + 1; col++) {
            int count = 0;
            int clueIndex = 0;
            for (int row = solution[0].length - 1; row > -2; row--) {
                if (getSolution(col, row) == 1) {
                    count++;
                } else if (getSolution(col, row + 1) == 1) {
                    clues[col][clueIndex] = count;
                    count = 0;
                    clueIndex++;
                }
            }
        }
        return clues;
    }

    /**
     * For each row, scans left to right one past the edge and stores each run when a non-filled
     * cell follows it; filled columns 0, 2 and 3 give [1, 2, 0].
     */
    private static int[][] computeColClues() {
        int[][] clues = new int[solution.length][];
        for (int col = 0; col < solution.length; col++) {
            clues[col] = new int[solution.length / 2 + 1];
        }
        for (int row = 0; row < solution[0].length + 1; row++) {
            int count = 0;
            int clueIndex = 0;
            for (int col = 0; col < solution.length + 1; col++) {
                if (getSolution(col, row) == 1) {
                    count++;
                } else if (getSolution(col - 1, row) == 1) {
                    clues[row][clueIndex] = count;
                    count = 0;
                    clueIndex++;
                }
            }
        }
        return clues;
    }

    /**
     * Height of the tallest column clue stack, counting a line as font height plus 1, e.g. three
     * runs with 9-pixel text need 30.
     */
    private static int maxClueHeight() {
        int max = 0;
        int stringHeight = GameCanvas.fontHeights[4 + fontOffset] + 1;
        for (int row = 0; row < rowClues.length; row++) {
            for (int col = 0; col < rowClues[row].length && rowClues[row][col] != 0; col++) {
                if (stringHeight * (col + 1) > max) {
                    max = stringHeight * (col + 1);
                }
            }
        }
        return max;
    }

    /**
     * Width of the widest row clue as drawn, such as "3 1 2 ", or "0 " for an empty row.
     */
    private static int maxClueWidth() {
        int max = 0;
        for (int col = 0; col < colClues.length; col++) {
            String line = "";
            int row = 0;
            while (row < colClues[col].length) {
                if (colClues[col][row] != 0) {
                    line = line + colClues[col][row] + " ";
                    row++;
                    continue;
                }
                if (row == 0) {
                    line = "0 ";
                }
                break;
            }
            if (GameCanvas.textWidth(4 + fontOffset, line) > max) {
                max = GameCanvas.textWidth(4 + fontOffset, line);
            }
        }
        return max;
    }

    /**
     * isRow true checks column index (cells [index][*]), false checks row index; only picture
     * cells are compared, so extra crosses do not prevent completion.
     */
    private static boolean isLineComplete(int index, boolean isRow) {
        for (int i = 0; i < (isRow ? rowCount : colCount); i++) {
            if (isRow) {
                if (solution[index][i] == 1 && cellStates[index][i] != solution[index][i]) {
                    return false;
                }
            } else if (solution[i][index] == 1 && cellStates[i][index] != solution[i][index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Solved when every picture cell is filled; crossed or empty non-picture cells do not matter.
     */
    private static boolean isSolved() {
        for (int colNum = 0; colNum < colCount; colNum++) {
            for (int rowNum = 0; rowNum < rowCount; rowNum++) {
                if (solution[colNum][rowNum] == 1 && cellStates[colNum][rowNum] != solution[colNum][rowNum]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Input is ignored while a dialog, pending input, reveal, failure or any animation step is
     * active.
     */
    private static boolean isTransitioning() {
        if (!showDialog && !hasPendingInput && !isRevealing && !isOutOfMoves && animStep == 0) {
            return false;
        }
        return true;
    }

    /**
     * Handles one frame of play input: fill taps from the hold mask, mark or clear dragging on key
     * 16, then at most one cursor move.
     */
    private static void handleInput() {
        if (isTransitioning()) {
            return;
        }
        int cellStep = cellSize;
        int MODE_HOLD = 16448;
        // Each frame with a key of the mask held taps the cursor cell; applyTap ignores cells that
        // are not empty, so holding while moving fills a trail until a wrong tap locks it.
        if (!keyNavLocked && GameCanvas.isHeld(MODE_HOLD)) {
            applyTap(cursorCol, cursorRow);
        }
        // highlightCell stays on for five frames after a wrong tap because applyTap sets
        // dragCooldown to 0.
        highlightCell = dragCooldown < 5;
        if (dragCooldown < 5) {
            dragCooldown++;
        }
        if (keyNavLocked && !GameCanvas.isHeld(MODE_HOLD)) {
            keyNavLocked = false;
        }
        // In game mode 2 key 16 empties the cell and redraws the mini picture; otherwise it drives
        // drag marking.
        if (GameCanvas.isHeld(16)) {
            if (GameCanvas.gameMode == 2) {
                setCellState(cursorCol, cursorRow, 0);
                drawBoardBuffer(false);
            } else if (touchMode == touchIdle) {
                if (getCellState(cursorCol, cursorRow) == 0) {
                    touchMode = touchMark;
                }
                if (getCellState(cursorCol, cursorRow) == 2) {
                    touchMode = touchClear;
                }
            } else {
                applyMarkDrag();
            }
        }
        // Releasing key 16 ends the drag.
        if (!GameCanvas.isHeld(16)) {
            touchMode = touchIdle;
        }
        // After a wrong tap no movement happens until the hold keys are released.
        if (keyNavLocked) {
            return;
        }
        // Moves by one cell on a press or tap; the first matching direction returns, so one move
        // happens per frame, and each side stops at the board edge.
        if (GameCanvas.isDown(4) || GameCanvas.isTapped(4)) {
            if (cursorPixelX > 0) {
                cursorPixelX -= cellStep;
            }
            return;
        }
        if (GameCanvas.isDown(8) || GameCanvas.isTapped(8)) {
            if (cursorPixelX < (colCount - 1) * cellSize) {
                cursorPixelX += cellStep;
            }
            return;
        }
        if (GameCanvas.isDown(1) || GameCanvas.isTapped(1)) {
            if (cursorPixelY > 0) {
                cursorPixelY -= cellStep;
            }
            return;
        }
        if (GameCanvas.isDown(2) || GameCanvas.isTapped(2)) {
            if (cursorPixelY < (rowCount - 1) * cellHeight) {
                cursorPixelY += cellStep;
            }
            return;
        }
        // Keys 256, 512, 1024 and 2048 move diagonally, each axis checked against its own edge.
        if (GameCanvas.isDown(256) || GameCanvas.isTapped(256)) {
            if (cursorPixelX > 0) {
                cursorPixelX -= cellStep;
            }
            if (cursorPixelY > 0) {
                cursorPixelY -= cellStep;
            }
            return;
        }
        if (GameCanvas.isDown(512) || GameCanvas.isTapped(512)) {
            if (cursorPixelX < (colCount - 1) * cellSize) {
                cursorPixelX += cellStep;
            }
            if (cursorPixelY > 0) {
                cursorPixelY -= cellStep;
            }
            return;
        }
        if (GameCanvas.isDown(1024) || GameCanvas.isTapped(1024)) {
            if (cursorPixelX > 0) {
                cursorPixelX -= cellStep;
            }
            if (cursorPixelY < (rowCount - 1) * cellHeight) {
                cursorPixelY += cellStep;
            }
            return;
        }
        if (GameCanvas.isDown(2048) || GameCanvas.isTapped(2048)) {
            if (cursorPixelX < (colCount - 1) * cellSize) {
                cursorPixelX += cellStep;
            }
            if (cursorPixelY < (rowCount - 1) * cellHeight) {
                cursorPixelY += cellStep;
            }
        }
    }

    /**
     * Taps one cell; only empty cells react, so a tap never changes a filled or crossed cell.
     */
    private static void applyTap(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        if (getCellState(cursorCol, cursorRow) == 0) {
            if (solution[cursorCol][cursorRow] == 1) {
                setCellState(cursorCol, cursorRow, 1);
                // The column's done flag is stored in rowDone and the row's in colDone.
                if (isLineComplete(cursorCol, true)) {
                    rowDone[cursorCol] = true;
                }
                if (isLineComplete(cursorRow, false)) {
                    colDone[cursorRow] = true;
                }
                drawBoardBuffer(false);
                // A completed board starts the reveal, except in preview and game mode 2.
                if (!isPreview && isSolved() && GameCanvas.gameMode != 2) {
                    animStep = 1;
                    isRevealing = true;
                }
                GameCanvas.effects[GameCanvas.nextEffectSlot()].start(cursorCol, cursorRow, (byte) 1, 10, 2);
            } else {
                // A wrong tap crosses the cell, vibrates for 500 ms and locks input until the keys
                // are released.
                GameCanvas.effects[GameCanvas.nextEffectSlot()].start(cursorCol, cursorRow, (byte) 0, cellSize,
                        cellSize / 5);
                setCellState(cursorCol, cursorRow, 2);
                EffectPlayer.vibrate(500);
                keyNavLocked = true;
                dragCooldown = 0;
                // Outside preview each wrong tap costs a move; when fewer than one is left the
                // count is held at 0 and the failure runs at the end of the frame.
                if (!isPreview) {
                    roundWrongMoves++;
                    movesRemaining--;
                    if (movesRemaining < 1) {
                        movesRemaining = 0;
                        isOutOfMoves = true;
                    }
                }
            }
            // Clue marks are refreshed for the cursor's row and column after either outcome.
            refreshClues();
        }
    }

    /**
     * Applies the drag mode to the cursor cell, leaving filled cells untouched: marking crosses
     * it, clearing empties it.
     */
    private static void applyMarkDrag() {
        if (getCellState(cursorCol, cursorRow) != 1) {
            if (touchMode == touchMark) {
                setCellState(cursorCol, cursorRow, 2);
                // The mark effect starts only when the cursor reaches a new cell, so holding on
                // one cell starts it once.
                if (cursorCol != lastTouchX || cursorRow != lastTouchY) {
                    GameCanvas.effects[GameCanvas.nextEffectSlot()].start(cursorCol, cursorRow, (byte) 4, 10, 2);
                    lastTouchX = cursorCol;
                    lastTouchY = cursorRow;
                }
            }
            if (touchMode == touchClear) {
                setCellState(cursorCol, cursorRow, 0);
            }
            refreshClues();
        }
    }

    /**
     * Shows "time - moves" centred at x 88 below GameFlow.counter (anchor 3 is HCENTER|VCENTER).
     * The timer runs only in GameFlow state 1, shows zeros in preview or idle states, and is blank
     * during the reveal or failure.
     */
    public static void drawCounters() {
        String label = "";
        if (GameCanvas.gameMode == 2) {
            return;
        }
        String timePart;
        if (!isPreview && screenState != 7 && screenState != 6 && GameFlow.state != 4) {
            if (!isRevealing && !isOutOfMoves) {
                if (GameFlow.state == 1) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    timePart = GameCanvas.messages[306] + " " + formatTime(elapsed);
                } else {
                    timePart = GameCanvas.messages[306] + " " + "0:00:00";
                }
                label = timePart + " - " + GameCanvas.messages[307] + " " + movesRemaining;
            }
        } else {
            timePart = GameCanvas.messages[306] + " " + "0:00:00";
            label = timePart + " - " + GameCanvas.messages[307] + " " + movesRemaining;
        }
        GameCanvas.drawText(0, screenGraphics, label, 88, GameFlow.counter + 8, 3);
    }

    /**
     * Pads minutes and seconds to two digits but not hours, e.g. 1:02:05.
     */
    private static String formatClock(int h, int m, int s) {
        String ss = s < 10 ? "0" + s : "" + s;
        String mm = m < 10 ? "0" + m : "" + m;
        return h + ":" + mm + ":" + ss;
    }

    /**
     * 3725000 ms is 3725 seconds: 1 hour, 2 minutes, 5 seconds.
     */
    private static String formatTime(long ms) {
        long totalSec = ms / 1000L;
        return formatClock((int) (totalSec / 3600L), (int) (totalSec % 3600L / 60L), (int) (totalSec % 3600L % 60L));
    }

    /**
     * Creates the mini picture at scale pixels per cell and fills it with the theme background;
     * drawBoardBuffer draws the cells later.
     */
    private static void createBoardBuffer(int cols, int rows, int scale) {
        pixelScale = scale;
        cluesBuffer = Image.createImage(cols * pixelScale, rows * pixelScale);
        cluesGraphics = cluesBuffer.getGraphics();
        cluesGraphics.setColor(paletteTable[themeIndex][backgroundIndex]);
        cluesGraphics.fillRect(0, 0, cols * pixelScale, rows * pixelScale);
    }

    /**
     * Redraws the mini picture from the player's filled cells, or with showSolution true from the
     * solution in colour 65280.
     */
    private static void drawBoardBuffer(boolean showSolution) {
        cluesGraphics.setColor(paletteTable[themeIndex][backgroundIndex]);
        cluesGraphics.fillRect(0, 0, pixelScale * colCount, pixelScale * rowCount);
        cluesGraphics.setColor(paletteTable[themeIndex][filledCellIndex]);
        for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                if (showSolution) {
                    cluesGraphics.setColor(65280);
                    if (getSolution(col, row) != 1) {
                        continue;
                    }
                } else if (getCellState(col, row) != 1) {
                    continue;
                }
                cluesGraphics.fillRect(col * pixelScale, row * pixelScale, pixelScale, pixelScale);
            }
        }
    }

    /**
     * Builds the preview from the solution in flat colours at scale pixels per cell.
     */
    private static void renderPreview(int cellColor, int backgroundColor, int scale) {
        previewImage = Image.createImage(colCount * scale, rowCount * scale);
        previewGraphics = previewImage.getGraphics();
        previewGraphics.setColor(backgroundColor);
        previewGraphics.fillRect(0, 0, colCount * scale, rowCount * scale);
        for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                previewGraphics.setColor(cellColor);
                if (getSolution(col, row) == 1) {
                    previewGraphics.fillRect(col * scale, row * scale, scale, scale);
                }
            }
        }
    }

    /**
     * Flattens a sprite onto a solid background so it can be drawn and scaled as a plain Image.
     */
    private static Image createSolidTile(SpriteImage tile, int fillColor) {
        Image image = Image.createImage(tile.width, tile.height);
        Graphics imageGraphics = image.getGraphics();
        imageGraphics.setColor(fillColor);
        imageGraphics.fillRect(0, 0, tile.width, tile.height);
        tile.drawAnchored(imageGraphics, 0, 0);
        return image;
    }

    // Nearest-neighbour scaling in 16.16 fixed point, one column and then one row at a time.
    private static Image createScaledTile(SpriteImage tile, int scaledWidth, int scaledHeight, int fillColor) {
        // The source is flattened first so that its empty pixels take fillColor before scaling.
        Image source = createSolidTile(tile, fillColor);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Image stretched = Image.createImage(scaledWidth, sourceHeight);
        Graphics stretchedGraphics = stretched.getGraphics();
        // Source pixels per output pixel in 16.16, starting half a step in to sample cell centres:
        // 10 to 15 columns gives step 43690 and source columns 0, 0, 1, 2, ...
        int step = (sourceWidth << 16) / scaledWidth;
        int position = step / 2;
        for (int x = 0; x < scaledWidth; x++) {
            stretchedGraphics.setClip(x, 0, 1, sourceHeight);
            // Draws the whole source shifted so the sampled column lands at x, clipped to that
            // single column.
            stretchedGraphics.drawImage(source, x - (position >> 16), 0, 20);
            position += step;
        }
        Image scaled = Image.createImage(scaledWidth, scaledHeight);
        Graphics scaledGraphics = scaled.getGraphics();
        // Rows are scaled the same way from the horizontally stretched image.
        int rowStep = (sourceHeight << 16) / scaledHeight;
        int rowPosition = rowStep / 2;
        for (int y = 0; y < scaledHeight; y++) {
            scaledGraphics.setClip(0, y, scaledWidth, 1);
            scaledGraphics.drawImage(stretched, 0, y - (rowPosition >> 16), 20);
            rowPosition += rowStep;
        }
        return scaled;
    }

    /**
     * Game mode 1 draws the solution pattern in flat colours on the level tint. Other modes scale
     * the level's tile picture to the board size over white.
     * A type 3 level has no tile picture, so it gets the solution pattern too.
     */
    private static void buildPreview(SpriteImage tile, int size) {
        if (GameCanvas.gameMode == 1 || tile == null) {
            renderPreview(4210752, levelTints[levelIndex], size);
            return;
        }
        // The picture is scaled to the board's pixel size at the current cell size.
        previewImage = createScaledTile(tile, colCount * size, rowCount * size, 16777215);
    }

    /**
     * Bounces pulseLevel by strength per call; with 7 it runs 0, 7, ... 105, then down to -7, and
     * blendColor treats values past the ends as 0 or 100.
     */
    private static void pulse(int strength) {
        if (pulseLevel > 100) {
            pulseDirection = -1;
        }
        if (pulseLevel < 0) {
            pulseDirection = 1;
        }
        pulseLevel += strength * pulseDirection;
    }

    /**
     * Mixes two RGB colours channel by channel, with blend 0 giving color1 and 100 giving color2.
     */
    private static int blendColor(int color1, int color2, int blend) {
        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;
        int r2 = color2 >> 16 & 0xff;
        int g2 = color2 >> 8 & 0xff;
        int b2 = color2 & 0xff;
        int r;
        int g;
        int b;
        if (blend >= 100) {
            r = r2;
            g = g2;
            b = b2;
        } else if (blend <= 0) {
            r = r1;
            g = g1;
            b = b1;
        } else {
            // Integer division of 1000 by blend approximates the fraction, e.g. blend 50 moves a
            // red of 200 toward 0 by 2000/20, giving 100; blend 30 uses 10/33.
            r = r1 + (r2 - r1) * 10 / (1000 / blend);
            g = g1 + (g2 - g1) * 10 / (1000 / blend);
            b = b1 + (b2 - b1) * 10 / (1000 / blend);
        }
        return r << 16 | g << 8 | b;
    }

    /**
     * Tests bit bit+1, so bit 0 checks value 2 and bit 3 checks 16; the clue marks use the same
     * 2<<i layout.
     */
    private static boolean isBitSet(int mask, int bit) {
        return (mask & 2 << bit) == 2 << bit;
    }

    /**
     * Game mode 2 keeps no clue marks; otherwise only the cursor's row and column can have
     * changed.
     */
    private static void refreshClues() {
        if (GameCanvas.gameMode == 2) {
            return;
        }
        updateRowHints(cursorRow);
        updateColumnHints(cursorCol);
    }

    /**
     * Recomputes the clue marks of one row from both ends unless the row is done. Clues [2,1] on
     * cells "1 1 2 1 2 0" mark both from the left; marks 6 equal (2<<2)-2, so with the row
     * incomplete they are cleared again.
     */
    private static void updateRowHints(int row) {
        if (colDone[row]) {
            return;
        }
        int runLength = 0;
        int completedGroups = 0;
        int groupIndex = 0;
        colClueMarks[row] = 0;
        // Counts the leading cells that are not empty; the steps below shorten this so the forward
        // scan stops before the last resolved cell.
        for (int col = 0; col < colCount && cellStates[col][row] != 0; col++) {
            runLength++;
        }
        if (runLength > 0) {
            runLength--;
            for (int col = runLength; col > -1 && cellStates[col][row] == 1
                    && cellStates[col + (col != colCount - 1 ? 1 : 0)][row] == 2; col--) {
                runLength--;
            }
        }
        // Counts filled cells since the last matched clue and marks the next clue when the count
        // equals it and a cross or the line end follows.
        for (int x = 0; x < runLength; x++) {
            if (cellStates[x][row] == 1) {
                completedGroups++;
            }
            if (completedGroups == colClues[row][groupIndex] && completedGroups == colClues[row][groupIndex]
                    && (x + 1 >= colCount || cellStates[x + 1][row] == 2)) {
                colClueMarks[row] |= 2 << groupIndex;
                groupIndex++;
                completedGroups = 0;
            }
        }
        // A row that became complete keeps its marks and skips the backward scan.
        if (isLineComplete(row, false)) {
            colDone[row] = true;
        }
        // Mirrors the left pass from the right end, matching from the last clue backward; here a
        // match needs no following cross.
        if (!colDone[row]) {
            int backRun = 0;
            int backGroups = 0;
            for (int x = 0; x < colCount && cellStates[colCount - 1 - x][row] != 0; x++) {
                backRun++;
            }
            if (backRun > 0) {
                backRun--;
                for (int x = backRun; x > -1 && cellStates[colCount - 1 - x][row] == 1
                        && cellStates[colCount - 1 - x - (colCount - 1 - x != 0 ? 1 : 0)][row] == 2; x--) {
                    backRun--;
                }
            }
            int backGroupIndex = countClues(colClues[row]) - 1;
            for (int x = 0; x < backRun; x++) {
                if (cellStates[colCount - 1 - x][row] == 1) {
                    backGroups++;
                }
                if (backGroups == colClues[row][backGroupIndex]) {
                    colClueMarks[row] |= 2 << backGroupIndex;
                    backGroupIndex--;
                    backGroups = 0;
                }
            }
        }
        int clueCount = countClues(colClues[row]);
        // All clues marked on a row that is not complete means the ends contradict, so the marks
        // are dropped.
        if (colClueMarks[row] == (2 << clueCount) - 2 && !isLineComplete(row, false)) {
            colClueMarks[row] = 0;
        }
        int filledCount = 0;
        for (int col = 0; col < colCount; col++) {
            if (cellStates[col][row] != 0) {
                filledCount++;
            }
        }
        // A row with no empty cell shows no partial marks.
        if (filledCount == colCount) {
            colClueMarks[row] = 0;
        }
    }

    /**
     * Same scan for one column, starting at the top; the clue list is stored bottom first, so the
     * forward pass counts down from the last clue and the backward pass up from clue 0.
     */
    private static void updateColumnHints(int col) {
        if (rowDone[col]) {
            return;
        }
        int runLength = 0;
        int completedGroups = 0;
        int groupIndex = 0;
        // Index of the top run's clue, e.g. clues [3, 1, 0] give 1.
        int lastClue = countClues(rowClues[col]) - 1;
        rowClueMarks[col] = 0;
        // Counts the leading non-empty cells from the top; the same shortening as in
        // updateRowHints follows.
        for (int row = 0; row < rowCount && cellStates[col][row] != 0; row++) {
            runLength++;
        }
        if (runLength > 0) {
            runLength--;
            for (int row = runLength; row > -1 && cellStates[col][row] == 1
                    && cellStates[col][row + (row != rowCount - 1 ? 1 : 0)] == 2; row--) {
                runLength--;
            }
        }
        // Column clues are stored from the bottom up, so the top run matches the last clue.
        for (int row = 0; row < runLength; row++) {
            if (cellStates[col][row] == 1) {
                completedGroups++;
            }
            if (completedGroups == rowClues[col][lastClue - groupIndex]
                    && (row + 1 >= rowCount || cellStates[col][row + 1] == 2)) {
                rowClueMarks[col] |= 2 << lastClue - groupIndex;
                groupIndex++;
                completedGroups = 0;
            }
        }
        if (isLineComplete(col, true)) {
            rowDone[col] = true;
        }
        if (!rowDone[col]) {
            int backRun = 0;
            int backGroups = 0;
            // The backward pass starts at the bottom, which is clue 0 because the clues are stored
            // bottom first.
            int backGroupIndex = 0;
            for (int row = 0; row < rowCount && cellStates[col][rowCount - 1 - row] != 0; row++) {
                backRun++;
            }
            if (backRun > 0) {
                backRun--;
                for (int row = backRun; row > -1 && cellStates[col][rowCount - 1 - row] == 1
                        && cellStates[col][rowCount - 1 - row - (rowCount - 1 - row != 0 ? 1 : 0)] == 2; row--) {
                    backRun--;
                }
            }
            for (int row = 0; row < backRun; row++) {
                if (cellStates[col][rowCount - 1 - row] == 1) {
                    backGroups++;
                }
                if (backGroups == rowClues[col][backGroupIndex]) {
                    rowClueMarks[col] |= 2 << backGroupIndex;
                    backGroupIndex++;
                    backGroups = 0;
                }
            }
        }
        int clueCount = countClues(rowClues[col]);
        // As for rows, a fully marked but incomplete column loses its marks.
        if (rowClueMarks[col] == (2 << clueCount) - 2 && !isLineComplete(col, true)) {
            rowClueMarks[col] = 0;
        }
        int filledCount = 0;
        for (int row = 0; row < rowCount; row++) {
            if (cellStates[col][row] != 0) {
                filledCount++;
            }
        }
        if (filledCount == rowCount) {
            rowClueMarks[col] = 0;
        }
    }

    /**
     * Counts entries before the first 0, e.g. [3, 1, 0, 0] gives 2; a list with no 0 counts its
     * full length.
     */
    private static int countClues(int[] clues) {
        int count = 0;
        for (int i = 0; i < clues.length; i++) {
            if (clues[i] == 0) {
                return count;
            }
            count++;
        }
        return count;
    }
}
