/*
 * GameFlow holds the setup and per-level state for one puzzle session, chosen by a gameType and a
 * phase. The constructor loads the shared images and then the board, piece and animation assets
 * for that (gameType, phase) pair. It sizes the play area from the board image and ends by calling
 * resetLevel, which hands off to a per-type initializer and sets the static state. Digit entry
 * works in two steps: clearInput allocates the buffer and updateInput fills it one key at a time.
 * setTimeLimit and tick run the countdown that leads to scoreAnswer, and checkSolved picks the
 * checker for the current type and moves state to 2.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class GameFlow {
    public static int mode = 1;
    /**
     * Eighteen entries, one for each row of tilePalette and indexTable. It matches levelRanksHard
     * except for the last two entries, which are 5 here and 7 there.
     */
        public static final int[] shapeCodes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Eighteen integer triples, one for each index from 0 to 17, the same length as cellValues and
     * indexTable.
     */
    public static final int[][] tilePalette = new int[][]{{11, 10, 4}, {12, 10, 10}, {14, 14, 14}, {11, 10, 7}, {15, 11, 8}, {10, 11, 12}, {10, 5, 3}, {15, 15, 10}, {12, 12, 12}, {8, 6, 6}, {7, 8, 6}, {8, 8, 7}, {15, 12, 8}, {8, 7, 5}, {10, 10, 10}, {18, 18, 18}, {7, 5, 5}, {3, 3, 3}};

    /**
     * Holds the identity mapping 0..17, so each entry equals its own index.
     */
    
    /**
     * Identity mapping: entry i holds i for every i from 0 to 17.
     */
    public static final int[] indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
   /**
    * Maps gameIndex to a slot in GameCanvas.courseResults when a course round is scored. Several
    * games share slots 0 to 3, and games 16 and 17 share slot 7.
    */
   
    public static final int[] levelRanksHard = new int[]{2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};
    /**
     * The two highest indexes of the eighteen-entry tables above, in descending order.
     */
    	public static final int[] theRest = {17, 16};
    public static String[] hintTexts;
    /**
     * A 4x4 layout that holds each value from 0 to 15 exactly once. For example, row 2 is 10, 13,
     * 6, 0.
     */
    public static final int[][] grid = new int[][]{{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
    public static String[] labels;
    public static String[] hints;
    public static String[] messages;

		/**
		 * Written by no method here, so it can only be set by other code.
		 */
		
    private GameCanvas game;
    public static SpriteImage mainSprite;
    public SpriteImage hintImage;
    public SpriteImage[] ballImages;
    public SpriteImage questionImage;
    public SpriteImage boardImage;
    public SpriteImage footer;
    public SpriteImage background;
	public SpriteImage tipsImg;
    public SpriteImage[] digitImages;
    public SpriteImage[] animationFrames;
    public SpriteImage bgImage;
    public SpriteImage iconImage;
    public SpriteImage frame;
    public SpriteImage frame2;
    public SpriteImage[] indicators;
    public int gameType;

		/**
		 * Selects which game prepareBoard or preparePuzzle builds; phases with no case leave every
		 * field as it was.
		 */
		

    /**
     * Chooses the setupPhase branch: 2, 7, 12 and 14 build a round, and any other value leaves
     * every field as it was.
     */
    
    // current mini-game
    
    public int phase;
    public int cursorX;
    /**
     * Incremented on every state-1 tick of the typed-number phases, not per key press. A mismatch
     * ends the round only on the tick where it equals 2, and from the third tick on the feedback
     * frame is forced off.
     */
    
    public int attempts;

		/**
		 * Difficulty step within a level: most sizes and counts grow with it in halves or quarters
		 * (difficulty2 >> 1, >> 2) and are then clamped.
		 */
		

    /**
     * Scales counts, speeds and spacing in phases 7 and 12; for example phase 12 spaces shapes by
     * 32 - 2 * difficulty2, so a value of 5 gives 22.
     */
    
    public int difficulty2;
    public int missCount2;
    public int level;
    public boolean isPlayerTurn;
   /**
    * Screen state shared by update2 and paint. 0 is play, 1 is the timed phase, 2 is the
    * per-answer flash, 3 is results, 4 is the countdown, 5 is the end-of-round banner and 6 is the
    * slide-in.
    */
   
    // 0 = showing the task, 1 = waiting for the answer, 2/4/5 = other screens
    

    /**
     * Static, so every instance shares it; 0, 1, 2 and 5 are the only values this class tests.
     */
    
    /**
     * Static, so every GameFlow instance shares it. resetLevel sets it to 0, or to 6 on level 0,
     * and checkSolved sets it to 2.
     */
    public static int state;
    /**
     * Sampled before and after readDigits; if it grew, a digit arrived on that tick and the
     * feedback in answer is cleared for that tick.
     */
    
    public int inputLength;
    public int progressValue;
    public int progressMax;
    public int moveCount;
    public String[] inputDigits;
    // digits typed by the player
    
    public String label;
    /**
     * Static flag read by checkSolved. When it is set, the normal answer checkers are skipped
     * entirely.
     */
    public static boolean demoMode;

    /**
     * Phase 12 uses the gap between this and m_boardOriginY, minus the card height, as the random
     * vertical range for placing shapes, starting 25 pixels down.
     */
    
    /**
     * Height of the play area below y 24; the area's vertical centre is 24 + areaHeight / 2, used
     * for the effect, the typed digits and the picture in phase 4.
     */
    
    private int panelHeight;
    /**
     * Width of the phase 12 placement area; half of (176 - m_dimWidth) is added as a left margin,
     * so the area sits in the middle of a 176-pixel span.
     */
    
    private int areaWidth;
    public SpriteImage[] iconFrames;
    public SpriteImage tileImage;
    public SpriteImage cursorFrame;
    public SpriteImage cursor2;
    public SpriteImage[] buttonIcons;
    public SpriteImage[] cornersBottom;
    public SpriteImage[] lineImages;
    public SpriteImage equationImage;
    public SpriteImage pictureImage;
    public int lineCount;
    public String codeText;

    /**
     * Template that every AnimatedSprite in phases 7 and 14 is copied from; in phase 14 its
     * sequence count also limits the card ids.
     */
    
    /**
     * Started at the centre of the play area when the phase 8 timer runs out; its cycle is set to
     * 50 on every state-1 tick of that phase.
     */
    
    private AnimatedSprite effect;
    private AnimatedSprite cursorSprite;
    /**
     * Template for the shapes2 sprites in phase 14, which start on sequence 0.
     */
    
    private AnimatedSprite secondaryTree;
    private AnimatedSprite[] animations;
		/**
		 * Per-piece sprites; phases 8 and 9 copy them from effect, phase 15 copies them from
		 * leafSprites.
		 */
		

    /**
     * One sprite per drawn type in phase 7, or exactly two in phase 14.
     */
    
    /**
     * Indexed by answer, so any non-negative answer must be a valid index here.
     */
    
   private AnimatedSprite[] cells;
    private AnimatedSprite[] overlays;

    private AnimatedSprite[] ballData;
    private AnimatedSprite[] leafSprites;
	public int openCount;
    public int fadeAlpha;
    public SpriteImage[] iconSprites;
    public SpriteImage[] digits;
    public SpriteImage[] mediumDigits;
    public SpriteImage[] largeDigits;
   /**
    * Vertical position of the demo title frame. update2 raises it by 2 per state-6 frame and stops
    * it at 0, so it must start at or below 0.
    */
   
    /**
     * Static counter that the constructor resets to 0 and then lowers by the frame image height,
     * so it starts negative.
     */
    public static int counter;

    /**
     * In phase 14, when images2 is set and this is positive, the first stsCount drawn card ids are
     * replaced by -1, -2 and so on.
     */
    
    private int fixedCount;
    private int textY;
    private int bannerHeight;
    private int contentY;
   /**
    * Horizontal position of the fade image in state 6. update2 shrinks it by moveCount/2 each
    * frame, so the slide speeds up.
    */
   private int initialDelay;
    private int startTime;
    private int stepCounter;
   /**
    * Score shown on the results bar. It counts up as the bar fills, then snaps to offsetY.
    */
   private int frameCounter2;
    private boolean toggled;
   /**
    * Set once the results bar has filled. From then on the bar stays full and the points counter
    * in difficulty climbs.
    */
   private boolean firstTickDone;
    private boolean locked;
    private boolean highRecorded;
   /**
    * Points value shown on the results screen. It climbs by 121 per painted frame until it reaches
    * records.totalPoints.
    */
   
    private int difficulty;
    public int offsetX;
    public int offsetY;
    public int gapX;
   public int gapY;
    public boolean animating;
   public int errorCount;
    public int offsetY2;
    public static String[] helpLines;
    public static String[] creditLines;
    /** Target sequence of directions */
    

		/**
		 * Filled by initChoices; phase 3 takes its answer from a random entry of it.
		 */
		
    /**
     * Digits shown in phase 4; the state-1 check joins them into one string, so every element is
     * expected to be a single digit.
     */
    
    public int[] choices;
    /** Directions entered by the player */
    
    /**
     * Phase 4 writes each typed digit at index label.length() - 1, so the array must be at least
     * as long as the longest typed entry.
     */
    
    public int[] answers;
		public SpriteImage[] frameSet;
    public SpriteImage[] colorImages;
    public SpriteImage[] cardImages;
    public SpriteImage[] shapeImages;
   public SpriteImage[] downImages;

    /**
     * Phase 7 sets this to 15 - min(20, difficulty2 + 10): difficulty2 of 2 gives 3, and any value
     * from 10 up gives -5.
     */
    
    /**
     * Tick limit for phases 1 and 8; phase 7 passes it to advanceSequence on every answer tick.
     */
    

		public int cellSize2;

    /**
     * Phase 2 advances this before reading shapeIndices, so it wraps from the last index back to
     * 0; phase 14 resets it to 0.
     */
    
    /** Index of the current sequence step, -1 before the first one */
    public int step;
    /**
     * Starts at -1 rather than the default 0.
     */
    
		/**
		 * -1 means nothing is selected yet.
		 */
		
    public int pressedDirection = -1;
    public int answerValue;
    /**
     * Gates the higher keys: in the choice phases key 1 needs at least 3 options and key 2 needs
     * exactly 4, while in phase 3 key 2 needs more than 3.
     */
    

    /**
     * Number of answer choices, which is the length of moves, in phases 2 and 12; phase 12 caps it
     * at 4.
     */
    /**
     * choiceRange decides whether drawNumbers draws a fourth number; it does so only when the
     * value is 4.
     */
    public int gamePhase;
    /**
     * Assigned in the static initializer with the four arithmetic operator symbols, in the order
     * plus, minus, times, divide.
     */
    public static final String[] labelTexts;
    /**
     * Only elements 0 and 1 are read: the left and right operand of the equation.
     */
    
    public int[] operands;
    public int firstValue;
    /** 0 add, 1 subtract, 2 multiply, 3 divide */
    public int operation;
    public int secondValue;
		/**
		 * Integer.MIN_VALUE is the not-yet-computed marker; every phase that sets it overwrites it
		 * with the real answer before returning, except phase 4, which leaves it at the marker.
		 */
		

    /**
     * After setup this holds the index of the correct entry in moves in phases 2 and 12, the
     * budget in whole units in phase 7, and 1 plus the chosen hand in phase 14; Integer.MIN_VALUE
     * marks it as not yet set.
     */
    
    /**
     * Checked digit by digit against the typed label as a decimal string. Phase 9 ends when it
     * equals sequenceStart + 1, and phase 10 ends when it equals guess.
     */
    
    public int answer;
    public int operator;
    /**
     * Holds the whole typed number, or a chosen option index, or Integer.MIN_VALUE when nothing is
     * typed; in phase 10 a value of -1 also ends the round.
     */
    
    public int guess;
    public int resultValue;
    public int shownValue;
    public int rows;
    /**
     * Starts at 18, the length of cellValues, tilePalette and indexTable.
     */
    public int tileCount = 18;
    public int cellSize = 18;
    public SpriteImage[] photoImages;
    public int[] rowValues;
    public int[] solution;
    public int[] colValues;
    /**
     * Player's grid values; -1 marks an empty cell, and drawBoard only prints values above 0.
     */
    public int[] board;
    public int[] rowTargets;
    /**
     * 2 marks a given or revealed cell that digit keys cannot change; 0 is set once the player
     * writes a digit.
     */
    public int[] cellFlags;
    public int[] colTargets;
    /**
     * 0 empty, 1 filled and idle, 2 or 3 while a placement effect plays; the cell returns to 1
     * when its effect finishes.
     */
    public int[] cellStates;
    public int cursorCol;
    public int cols;
    public int cursorRow;
    public boolean[] effectActive;
    private int animTime;
    /** Reveal animation progress in 1/256 pixel steps */
    private int revealProgress;
    private int bestTime;
    private int revealStyle;
    public int stepX;
    public int boardY;

		public int leftMargin;
    public int digitWidth;
    /**
     * Top edge of the backdrop fill; updateReveal also restarts each dropping stack just above
     * this line.
     */
    
		public int goalValue;
    public int digitHeight;
		public int boardHeight;
    public int cursorIndex;
		public int bonusPoints;
    public int clipHeight;

    /**
     * Animation time that drives the spread and sway of the pieces in drawPieces.
     */
    
    /**
     * Frame counter for the current stage; every switch from state 0 to state 1 resets it to 0.
     */
    public int phaseTick = 0;

        public SpriteImage ballFrames[];
        public SpriteImage arrowFrames[];

        public SpriteImage rowTopBorders[];
        public SpriteImage bottomBorders[];
    public SpriteImage[] bottomCards;
        public SpriteImage boxImages[];
        public SpriteImage cellImages[];
    public int rowGap;
    public int gridLeft;
    public int originY;

    /**
     * Phase 12 first reads the size of images[0] to set the spacing, then switches to 32 by 32 for
     * placement.
     */
    
    public int cellWidth;
    public int cellHeight;
    /**
     * Selects the entry of pictures framed on the phase 1 answer screen.
     */
    
   public int index;

    /**
     * Number of dropping frames that have passed below the box bottom; drawCards rebuilds it on
     * every draw.
     */
    
    public int hiddenCount;
    public int missCount;
    public int columnCount;
    /**
     * columns is used as the row count (first index of grid2 and gridIndices) and columnCount as
     * the column count.
     */
    
    public int columns;
    public int pointIndex;
    // which part of the equation is left blank: 0 = left operand, 1 = right operand, 2 = result
    
    public int variant;
    public int pointStep;
    /**
     * Right-hand side of the equation; drawEquation replaces it with the typed text when
     * blankPosition is 2.
     */
    
    public int originalAnswer;
    public int pointCount;
    // feedback to show: -1 = none
    
    public int selected;
    public int colSpacing;
    public int effectAnimation;
    public int animStep;

    /**
     * Highest shape type phase 7 may draw at random; it is capped at 4 because the type switch
     * stops at 4.
     */
    public int maxDraftPerHand;
    /**
     * The length of this array is the number of box columns and also the number of frame choices;
     * the entry for a column is how many frames drop into it.
     */
    
    public int[] groupSizes;
    public int[] colLengths;
    public int[][] cellTargets;
    /**
     * A negative entry marks an empty cell; placePiece writes the same value here and into
     * gridIndices.
     */
    
	/**
	 * Indexed [column][row]; a cell above zero holds a block and zero is empty.
	 */
	

		/**
		 * In phase 8, Integer.MIN_VALUE marks an empty cell; in phase 11 it is a flipDuration by
		 * cardGap board that starts all zero.
		 */
		public int[][] grid2;
		/**
		 * In phase 8 a value of 0 or more is the kind of piece in that cell, and only those cells
		 * become sprites; in phase 11 each row holds a single card type.
		 */
		
	/**
	 * Only entry 0 of each column is read, choosing frame blockTypes[i][0] from columnFrames, or
	 * that index plus 5 while the cell is being cleared.
	 */
	
    public int[][] gridIndices;

    /**
     * Path for advanceWalker as [point][x, y], already shifted so that the sprite is centred on
     * each point.
     */
    
    public int[][] pathPoints;
    public int choiceRange;

    /**
     * lowIndex is drawn with a bound of pointCount - 1, so highIndex, always one more, still names
     * a point on the path.
     */
    

    /**
     * Start and end point of the current path segment; both advance together and wrap to zero
     * independently.
     */
    
		public int lowIndex;
		public int highIndex;
    /**
     * Number of x/y pairs in pathPoints, which is half the array length.
     */
    
    public int pairCount;
    public int[] rowScores;

		public int[] cardValues;

    /**
     * hintCount is progress along the current segment, from 0 up to PHASE_DONE. revealIndex is the
     * column whose stack is currently dropping.
     */
    
    public int hintCount;
    public int[] colScores;

    /**
     * Two entries per unit of the per-level count (20, 10 or 2), so 40, 20 or 4 entries; -1 marks
     * an empty slot.
     */
    
    /**
     * Trail history as flat x,y pairs with the newest point at index 0; a pair whose x is -1 is
     * skipped when the trail is drawn.
     */
    public int[] cardFaces;
    /**
     * The three tile lists together cover every number from 1 to 25 exactly once: ten easy, ten
     * medium and five hard.
     */
    public static final int[] easyTiles;
    public static final int[] mediumTiles;
    public static final int[] hardTiles;
    public int correctCount;
    /**
     * Set to 1024 when game 6 is set up.
     */
    

    /**
     * cardBase is a speed scaled by 256: advanceWalker ramps it up, and updateReveal moves the
     * stack down by cardBase >> 8 pixels per tick. pairCount is the number of segments
     * advanceTrail still has to travel.
     */
    

		public int cardBase;
    /**
     * Set by the task animations or by the fire key; in phases 2, 5 and 15 it switches the answer
     * screen to the result view.
     */
    
    public boolean finished;
    public int[] cardSequence;
    /**
     * One-based indices into colorImages, read by drawNumbers.
     */
    

    /**
     * Answer choices; all are distinct ids, and exactly one is replaced by the target.
     */
    public int[] moves;
    public int[] shapeIds;
    /**
     * Phase 12 fills this with distinct shape ids from 2 up; phase 2 reads one entry per round
     * through column.
     */
    public int[] shapeIndices;

		/**
		 * Used as an (x, y) pair in phases 5, 1 and 9, and as interleaved x and y for every figure
		 * in phase 15 (x at 2i, y at 2i+1).
		 */
		
    /**
     * Phase 2 allocates a single pair; phase 12 allocates one pair per shape and treats an x of 0
     * as an unfilled slot while placing.
     */
    

    /* Current position of the moving sprite. */
    
	/**
	 * The card code writes the opened cursor into entries 0 and 1, while moveShapes reads x,y
	 * pairs in 8.8 fixed point, two entries per shape.
	 */
	
    public int[] bouncerPos;
 // x/y pairs in fixed point (<< 8)
    /**
     * Phase 2 always sets this to the pixel point (40, 62).
     */
    
    /**
     * Element 0 is added to every x and element 1 to every y of the loaded shape points.
     */
    
    /**
     * Top-left position where drawBackdrop draws bigShape.
     */
    
    public int[] colSums;
    /**
     * Filled by loadShape; phase 2 may reverse the order of its pairs in place.
     */
    
    /**
     * Flat x, y pairs, already scaled by 4 and offset by shapeOffset.
     */
    
    /**
     * Path points stored as flat x,y pairs, so the point count is length >> 1.
     */
    
    public int[] digitSums;
    public SpriteImage bigShape;
    public SpriteImage shapeImage;
    public boolean isDealt;
    public boolean isDone;
    public int revealIndex;
    /**
     * Index of the box column that the finishing effect replaces once isDone is set.
     */
    
    public int hiddenGroup;
    public SpriteImage[] boxFrames;
    public SpriteImage[] groupShadows;
    public SpriteImage[] doorFrames;
    public int[] codes;
 // x/y pairs
    /**
     * Phase 7 type for each shape, from 0 to 4; the type picks the animation sequence and its
     * weight in the budget.
     */
    public int[] shapeTypes;
    /**
     * This and the next two constants are fixed once in the static initializer using the
     * GameCanvas fixed-point helpers.
     */
        /**
     * Half of 256, so the reveal moves half a pixel per tick when revealStyle is 4.
     */
    

    /**
     * Budget weights of types 2, 3 and 4 in phase 7, in 1/256 units; type 1 weighs 256 and type 0
     * weighs nothing.
     */
    public static final int stepOne;
    public static final int stepTwo;
    public static final int stepThree;
    public int playerX;
    /**
     * Phase 9 finishes when correctAnswer reaches sequenceStart + 1.
     */
    
    public int maxValue;
    public int[] cellKinds;
	/**
	 * Beyond the states listed on updateCards, 0 is face down and openable and 1 is a correctly
	 * opened card that stays face up.
	 */
	public int[] cardStates;
	public int cursor;
    public int[] angles;
    /**
     * Number of cells in each row of the last layout built by layoutPieces.
     */
    
	public int[] rowLengths;
    public int bonusState;
		public int cellIncrement;
    public int dropIndex = 0;
    /**
     * Set to 1 when layoutPieces chose the triangle layout and to 0 for the rectangular grid.
     */
    
	public int layoutMode = 0;
    public int boardX;
    public int lives;
		public int flipDuration;
    public SpriteImage[] gridSprites;
	public SpriteImage[] blockImgs;
	public int blocksLeft;
	public int waitTime;
        public int cardGap;
	public boolean clearing;
    public int dealIndex = 0;
    public String[] hintLines;
    public String[] textLines;
    public int[] ranks;

    /**
     * Only the first movingCount shapes get nonzero speeds; the rest keep the zeros from
     * allocation.
     */
    public int[] velocities; // x/y pairs in fixed point (<< 8)
    /**
     * Angles drawn from angleTable; at level 0 every shape shares one angle.
     */
    
    public int[] bouncerSpeed;
    /**
     * For each shape, the list read from "shape<id>.shp" without its last entry, scaled by
     * scaleShape to 32 by 32.
     */
    public int[][] shapeWaypoints;
    /**
     * Assigned in the static initializer with seven packed integer values.
     */
    private static final int[] angleTable;
    public int[][] cellStatesGrid;
	/**
	 * Indexed [pan][slot]; slots above zero count toward a pan's sum, 0 is empty and -1 is a free
	 * slot that updateBalance fills for the moment and drawPanValues shows as the answer.
	 */
	public int[][] panValues;
	public int activePan;
	private int weightWidth;
    private int blinkPhase;
	private int weightHeight;
    public int[][] bouncerShapes;

    /**
     * pieceRows[i] lists the pieces of slot i in order: 0 draws nothing, a positive v draws frame
     * v-1 of cells[i], and a negative v draws extraShapes[-v-1].
     */
    
    /**
     * Two rows of handSize card ids; a value of 0 or a negative id comes from finalCards[0] or
     * from the stsCount substitution.
     */
    public int[][] hands;
    public int[] progress;
    /**
     * handCounters, handOffsets and handStates keep one entry per hand, and phase 14 resets all of
     * them to zero.
     */
    
    /**
     * Per-slot step: 0 start, 1 first animation, 3 one-frame hand-over, 2 second animation.
     */
    public int[] rowScore;
    public int[] handOffsets;

    /**
     * Index of the current piece in pieceRows[i]; the slot is done once it reaches the row length.
     */
    
    public int[] handStates;
    public int flipTime;
    /**
     * spriteWidth and spriteHeight are copied from the first phase 14 sprite once it is built.
     */
    
    public int firstWidth;
    public int firstHeight;
    public int activeRow = 0;

    public int frameCounter = 0;

		public int figureCount;
    public int[] pairValues;

		public int[] animOffsets;
    public int[] pairStates;
		public int[] animTimes;

    static {
        int[] colors = new int[]{12889432, 7512769, 13004677, 7387773};
        labelTexts = new String[]{"+", "-", "*", "/"};
        easyTiles = new int[]{1, 6, 8, 9, 11, 15, 18, 21, 22, 25};
        mediumTiles = new int[]{2, 3, 4, 5, 7, 13, 14, 19, 23, 24};
        hardTiles = new int[]{10, 12, 16, 17, 20};
        int[] order = new int[]{2, 0, 3, 1};
        // maxArea below reuses the quotient computed here for maxHeight and multiplies it by 768
        // with fixedMul.
        stepOne = GameCanvas.fixedDiv(256, 512);
        stepTwo = GameCanvas.fixedDiv(256, 1024);
        stepThree = GameCanvas.fixedMul(GameCanvas.fixedDiv(256, 1024), 768);
        angleTable = new int[]{16744576, 16770688, 11075456, 8454016, 8442111, 9797887, 16744703};
    }

    public GameFlow() {
    }

    /**
     * The order matters: shared images load first, then the per-mode assets, then the board size
     * is measured, and resetLevel runs last because it reads gameType and level.
     */
    public GameFlow(GameCanvas game, int gameType, int phase) {
        this.game = game;
        EffectPlayer.init(4, 4);
        // A fresh Random is stored in the static GameCanvas.random, so every new GameFlow replaces
        // the shared generator.
        GameCanvas.random = new Random();
        this.gameType = gameType;
        this.phase = phase;
        counter = 0;
        // The difficulty is copied as an int at construction time. Later changes to the settings
        // do not reach this instance.
        this.difficulty = GameCanvas.records.totalPoints;

        // If a resource fails here, the exception is swallowed and the remaining animationFrames
        // slots stay null.
        try {
            this.animationFrames = new SpriteImage[3];
            this.animationFrames[0] = new SpriteImage(GameCanvas.resource(65581), true);
            this.animationFrames[1] = new SpriteImage(GameCanvas.resource(65582), true);
            this.animationFrames[2] = new SpriteImage(GameCanvas.resource(65583), true);
        } catch (Exception ignored) {
        }

        this.bgImage = new SpriteImage(GameCanvas.resource(65763));
        this.fadeAlpha = 0;
        this.frame = new SpriteImage(GameCanvas.resource(65810));
        // This makes counter negative by exactly the frame height, for example -20 for a
        // 20-pixel-tall frame.
        counter -= this.frame.height;
        // Phase 17 skips the footer, icon, hint, digit and banner images, so those fields stay
        // null and bannerHeight stays 0.
        if (phase != 17) {
            this.footer = new SpriteImage(GameCanvas.resource(65834));
            this.iconImage = new SpriteImage(GameCanvas.resource(65835));
            this.hintImage = new SpriteImage(GameCanvas.resource(65819));
            this.digitImages = (new SpriteImage(GameCanvas.resource(65774))).splitColumns(2);
            this.tipsImg = new SpriteImage(GameCanvas.resource(65815));
            this.bannerHeight = this.tipsImg.height;
        }

        // Each gameType has its own phase switch. Any pair not listed loads no board image, and
        // the size fallback further down handles that case.
        switch (gameType) {
        case 0:
            switch (phase) {
            case 5:
                this.boardImage = new SpriteImage(GameCanvas.resource(65750));
                this.frameSet = new SpriteImage[1];
                // An unrecognized variant falls back to the same piece image as variant 0.
                switch (GameCanvas.variant) {
                case 0:
                    this.frameSet[0] = new SpriteImage(GameCanvas.resource(65783));
                    break;
                case 1:
                    this.frameSet[0] = new SpriteImage(GameCanvas.resource(65784));
                    break;
                case 2:
                    this.frameSet[0] = new SpriteImage(GameCanvas.resource(65785));
                    break;
                default:
                    this.frameSet[0] = new SpriteImage(GameCanvas.resource(65783));
                    break;
                }

                try {
                    this.colorImages = AnimatedSprite.loadFrames("shapes");
                } catch (Exception ignored) {
                }

                // pickRandomValues is called only after the piece images and shape frames have
                // been loaded.
                this.pickRandomValues();
                this.frame2 = new SpriteImage(GameCanvas.resource(65782));
                break;
            case 8:
                this.boardImage = new SpriteImage(GameCanvas.resource(65817));

                try {
                    this.effect = new AnimatedSprite("ufos");
                } catch (Exception ignored) {
                }
                break;
            case 11:
                this.boardImage = new SpriteImage(GameCanvas.resource(65808));
                this.cardImages = (new SpriteImage(GameCanvas.resource(65827))).splitColumns(10);
                break;
            case 15:
                this.boardImage = new SpriteImage(GameCanvas.resource(65744));

                try {
                    // Four leaf sprites share the name "leaf". The last three also take an extra
                    // resource argument, and each sprite has release called right after it is
                    // built.
                    this.leafSprites = new AnimatedSprite[4];
                    this.leafSprites[0] = new AnimatedSprite("leaf");
                    this.leafSprites[0].release();
                    this.leafSprites[1] = new AnimatedSprite("leaf", 65948);
                    this.leafSprites[1].release();
                    this.leafSprites[2] = new AnimatedSprite("leaf", 65950);
                    this.leafSprites[2].release();
                    this.leafSprites[3] = new AnimatedSprite("leaf", 65949);
                    this.leafSprites[3].release();
                } catch (Exception ignored) {
                }

                this.frame2 = new SpriteImage(GameCanvas.resource(65782));
                break;
            default:
                break;
            }
            break;
        case 1:
            switch (phase) {
            case 1:
                this.boardImage = new SpriteImage(GameCanvas.resource(65746));
                this.iconFrames = (new SpriteImage(GameCanvas.resource(65812))).splitColumns(4);
                this.colorImages = (new SpriteImage(GameCanvas.resource(65811))).splitColumns(4);
                this.tileImage = new SpriteImage(GameCanvas.resource(65766));
                this.cursorFrame = new SpriteImage(GameCanvas.resource(65821));
                this.cursor2 = new SpriteImage(GameCanvas.resource(65753));
                this.buttonIcons = (new SpriteImage(GameCanvas.resource(65822))).splitColumns(2);
                this.cornersBottom = (new SpriteImage(GameCanvas.resource(65754))).splitColumns(2);
                this.lineImages = (new SpriteImage(GameCanvas.resource(65813))).splitColumns(2);
                break;
            case 3:
                this.boardImage = new SpriteImage(GameCanvas.resource(65745));
                this.colorImages = (new SpriteImage(GameCanvas.resource(65771))).splitColumns(4);
                this.frameSet = (new SpriteImage(GameCanvas.resource(65772))).splitColumns(4);

                // shuffle both image sets with the same permutation
                for (int i = 0; i < 4; ++i) {
                    // swapIndex is drawn from all four slots on every pass. Swapping both arrays
                    // at the same index keeps colorImages[i] paired with pieceImages[i].
                    int swapIndex = GameCanvas.randomInt(4);
                    SpriteImage color = this.colorImages[i];
                    SpriteImage piece = this.frameSet[i];
                    this.colorImages[i] = this.colorImages[swapIndex];
                    this.frameSet[i] = this.frameSet[swapIndex];
                    this.colorImages[swapIndex] = color;
                    this.frameSet[swapIndex] = piece;
                }

                // cardImages is the same array object as pieceImages, so both fields see the
                // shuffled order.
                this.cardImages = this.frameSet;
                this.frame2 = new SpriteImage(GameCanvas.resource(65782));
                break;
            case 4:
                this.boardImage = new SpriteImage(GameCanvas.resource(65806));
                this.pictureImage = new SpriteImage(GameCanvas.resource(65803));
                // Phase 4 starts with lineCount 2 and an empty codeText.
                this.lineCount = 2;
                this.codeText = "";
                break;
            case 9:
                this.boardImage = new SpriteImage(GameCanvas.resource(65749));

                try {
                    this.effect = new AnimatedSprite("cards");
                } catch (Exception ignored) {
                }

                this.questionImage = new SpriteImage(GameCanvas.resource(65775));
                break;
            default:
                break;
            }
            break;
        case 2:
            switch (phase) {
            case 0:
                this.boardImage = new SpriteImage(GameCanvas.resource(65761));
                this.equationImage = new SpriteImage(GameCanvas.resource(65762));

                try {
                    this.effect = new AnimatedSprite("calculator");
                } catch (Exception ignored) {
                }
                break;
            case 6:
                this.boardImage = new SpriteImage(GameCanvas.resource(65823));
                this.frameSet = (new SpriteImage(GameCanvas.resource(65824))).splitColumns(4);
                // Six images in an alternating pattern. Even indexes start from the first base
                // resource and odd indexes from the second, and slots 2 to 5 join each base with
                // one of two extra resources.
                this.colorImages = new SpriteImage[6];
                this.colorImages[0] = new SpriteImage(GameCanvas.resource(65765));
                this.colorImages[1] = new SpriteImage(GameCanvas.resource(65764));
                this.colorImages[2] = new SpriteImage(GameCanvas.join(GameCanvas.resource(65765), GameCanvas.resource(65942)));
                this.colorImages[3] = new SpriteImage(GameCanvas.join(GameCanvas.resource(65764), GameCanvas.resource(65942)));
                this.colorImages[4] = new SpriteImage(GameCanvas.join(GameCanvas.resource(65765), GameCanvas.resource(65943)));
                this.colorImages[5] = new SpriteImage(GameCanvas.join(GameCanvas.resource(65764), GameCanvas.resource(65943)));

                try {
                    this.effect = new AnimatedSprite("box_disappear");
                } catch (Exception ignored) {
                }
                break;
            case 10:
                this.boardImage = new SpriteImage(GameCanvas.resource(65742));

                try {
                    this.effect = new AnimatedSprite("cards");
                } catch (Exception ignored) {
                }

                this.questionImage = new SpriteImage(GameCanvas.resource(65775));
                break;
            case 13:
                this.boardImage = new SpriteImage(GameCanvas.resource(65751));

                try {
                    this.effect = new AnimatedSprite("scales");
                } catch (Exception ignored) {
                }

                this.iconSprites = (new SpriteImage(GameCanvas.resource(65778))).splitColumns(3);
                // The plain icon strip and three joined variants are each cut into three columns,
                // so matching indexes line up across all four arrays.
                this.digits = (new SpriteImage(GameCanvas.join(GameCanvas.resource(65778), GameCanvas.resource(65946)))).splitColumns(3);
                this.mediumDigits = (new SpriteImage(GameCanvas.join(GameCanvas.resource(65778), GameCanvas.resource(65947)))).splitColumns(3);
                this.largeDigits = (new SpriteImage(GameCanvas.join(GameCanvas.resource(65778), GameCanvas.resource(65945)))).splitColumns(3);
                break;
            default:
                break;
            }
            break;
        case 3:
            switch (phase) {
            case 2:
                this.boardImage = new SpriteImage(GameCanvas.resource(65817));
                this.frameSet = new SpriteImage[1];
                this.frameSet[0] = new SpriteImage(GameCanvas.resource(65816));

                try {
                    this.colorImages = AnimatedSprite.loadFrames("shapes");
                } catch (Exception ignored) {
                }

                this.pickRandomValues();
                this.frame2 = new SpriteImage(GameCanvas.resource(65782));
                break;
            case 7:
                this.boardImage = new SpriteImage(GameCanvas.resource(65743));

                try {
                    this.effect = new AnimatedSprite("chemicals");
                } catch (Exception ignored) {
                }
                break;
            case 12:
                this.boardImage = new SpriteImage(GameCanvas.resource(65750));

                try {
                    this.colorImages = AnimatedSprite.loadFrames("shapes");
                } catch (Exception ignored) {
                }

                this.frame2 = new SpriteImage(GameCanvas.resource(65782));
                break;
            case 14:
                this.boardImage = new SpriteImage(GameCanvas.resource(65747));

                try {
                    this.effect = new AnimatedSprite("faces");
                    this.secondaryTree = new AnimatedSprite("window");
                } catch (Exception ignored) {
                }

                if (GameCanvas.settings.photosEnabled) {
                    // build one image per profile that has a photo, sized like the face sprite
                    this.fixedCount = 0;

                    // The first pass only counts profiles that have a photo, so the array created
                    // next is exactly the right size.
                    for (int i = 0; i < Profile.profiles.length; ++i) {
                        if (Profile.profiles[i].hasPhoto) {
                            ++this.fixedCount;
                        }
                    }

                    this.photoImages = new SpriteImage[this.fixedCount];
                    int photoIndex = 0;

                    // The second pass fills the array in profile order and scales each photo to
                    // the face sprite's width and height. photoIndex ends equal to fixedCount.
                    for (int i = 0; i < Profile.profiles.length; ++i) {
                        if (Profile.profiles[i].hasPhoto) {
                            this.photoImages[photoIndex] = new SpriteImage(Profile.profiles[i].photo, this.effect.getWidth(), this.effect.getHeight());
                            ++photoIndex;
                        }
                    }
                } else {
                    // With photos disabled, photoImages is null rather than an empty array.
                    this.photoImages = null;
                }

                this.indicators = (new SpriteImage(GameCanvas.resource(65805))).splitColumns(2);
                break;
            default:
                break;
            }
            break;
        case 5:
            switch (phase) {
            case 16:
                try {
                    this.effect = new AnimatedSprite("sudoku");
                    this.cursorSprite = new AnimatedSprite("sudoku_cursor");
                } catch (Exception ignored) {
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // Without a board image, for example for gameType 5 phase 16, the area falls back to 176
        // wide by 146 high.
        if (this.boardImage != null) {
            this.panelHeight = this.boardImage.height;
            this.areaWidth = this.boardImage.width;
        } else {
            this.panelHeight = 146;
            this.areaWidth = 176;
        }

        if (phase != 17) {
            // contentY is 24 plus half the panel height. For the 146-pixel fallback that gives 24
            // + 73 = 97.
            this.contentY = 24 + (this.panelHeight >> 1);
        } else if (this.boardImage != null) {
            this.contentY = 110;
        }

        this.textY = 182;
        // errorCount starts at -1, not 0.
        this.gapY = -1;
        this.resetLevel();
    }

    /**
     * The label is rebuilt from the digits already stored before a new key is read. A digit typed
     * during this call therefore appears in the label on the next call.
     */
    private void readDigits() {
        this.label = "";

        for (int i = 0; i < this.inputLength; ++i) {
            this.label = (new StringBuffer()).append(this.label).append(this.inputDigits[i]).toString();
        }

        // accept a digit key ('0'..'9') while there is room left
        if (GameCanvas.lastKey > 47 && GameCanvas.lastKey < 58 && this.inputLength < this.inputDigits.length) {
            this.attempts = 0;
            // The digit value is the key code minus 48. For example, key 55 gives 7.
            int digit = GameCanvas.lastKey - 48;
            // Clearing keys here stops the same key press from being stored again on the next
            // call.
            GameCanvas.clearKeys();
            // Because of the guard above, inputLength is always below the buffer length here, so
            // the digit is written at index inputLength.
            this.inputDigits[Math.min(this.inputDigits.length, this.inputLength)] = (new StringBuffer()).append("").append(digit).toString();
            if (this.inputLength < this.inputDigits.length) {
                ++this.inputLength;
            }
        }

    }

    /**
     * updateInput expects this to have run first, because it reads inputDigits.length.
     */
    private void clearInput() {
        this.inputLength = 0;
        this.label = "";
        // Phase 13 gets a three-slot buffer and every other phase gets twelve slots.
        this.inputDigits = phase == 13 ? new String[3] : new String[12];

        // Every slot is filled with an empty string, so concatenation in updateInput never meets a
        // null slot.
        for (int i = 0; i < this.inputDigits.length; ++i) {
            this.inputDigits[i] = "";
        }

    }

    /**
     * Keys and attempts are reset before the per-type initializer runs. gameTypes 0 to 3 use
     * initMode, 5 uses initGrid and 8 uses initChoices, while any other type initializes nothing.
     */
    private void resetLevel() {
        GameCanvas.clearKeys();
        this.attempts = 0;
        switch (this.gameType) {
        case 0:
        case 1:
        case 2:
        case 3:
            this.initMode();
            break;
        case 5:
            this.initGrid();
            break;
        case 8:
            this.initChoices();
            break;
        default:
            break;
        }

        GameFlow.state = 0;
        // The first level records its start time from the clock and uses state 6 instead of 0.
        if (this.level == 0) {
            this.startTime = GameCanvas.canvas.time();
            // The fade image starts at the right edge of the screen.
            this.initialDelay = 176;
            GameFlow.state = 6;
        }

    }

    public static void drawMessage(Graphics graphics, String text) {
        // The x position 88 is half of the 176-pixel fallback area width, and the text is drawn at
        // y 10.
        GameCanvas.drawText(1, graphics, text, 88, 10, 3);
    }

    /**
     * offsetX is reset along with the limit. Phases 16 and 17 have no case here, so progressMax
     * keeps its previous value for them.
     */
    private void setTimeLimit() {
        this.offsetX = 0;
        switch (this.phase) {
        case 0:
            this.progressMax = 500;
            break;
        case 1:
            this.progressMax = 300;
            break;
        case 2:
            this.progressMax = 960;
            break;
        case 3:
            this.progressMax = 300;
            break;
        case 4:
            this.progressMax = 900;
            break;
        case 5:
            this.progressMax = 675;
            break;
        case 6:
            this.progressMax = 100;
            break;
        case 7:
            this.progressMax = 500;
            break;
        case 8:
            this.progressMax = 300;
            break;
        case 9:
            this.progressMax = 900;
            break;
        case 10:
            this.progressMax = 100;
            break;
        case 11:
            this.progressMax = 675;
            break;
        case 12:
            this.progressMax = 800;
            break;
        case 13:
            this.progressMax = 800;
            break;
        case 14:
            this.progressMax = 105;
            break;
        case 15:
            this.progressMax = 450;
            break;
        default:
            break;
        }

        // The countdown starts full. For example, phase 6 gives 100 ticks and phase 14 gives 105.
        this.progressValue = this.progressMax;
    }

    private void tick() {
        // Each call removes one unit. With progressMax 300, the 300th call brings the value to 0
        // and calls scoreAnswer.
        --this.progressValue;
        // The test is <= 0, so a value that is already exhausted still reaches scoreAnswer on
        // every call.
        if (this.progressValue <= 0) {
            this.scoreAnswer();
        }

    }

    private void finishRound() {
        GameCanvas.clearKeys();
        this.attempts = 0;
        // In demo mode the checkers are skipped. Only phase 16 can move to state 2, and every
        // other phase returns with state unchanged.
        if (demoMode) {
            switch (this.phase) {
            case 16:
                // Any completed level makes this return early, leaving state and isPlayerTurn as
                // they were.
                for (int i = 0; i < this.effectActive.length; ++i) {
                    if (this.effectActive[i]) {
                        return;
                    }
                }

                this.isPlayerTurn = true;
                GameFlow.state = 2;
                break;
            default:
                break;
            }
            return;
        }

        switch (this.gameType) {
        case 0:
        case 2:
            this.isPlayerTurn = this.isGuessCorrect();
            break;
        case 1:
            // Within gameType 1, only phase 4 uses matchesPattern. Phase 3 and all other phases
            // use isGuessCorrect.
            switch (this.phase) {
            case 3:
                this.isPlayerTurn = this.isGuessCorrect();
                break;
            case 4:
                this.isPlayerTurn = this.matchesPattern();
                break;
            default:
                this.isPlayerTurn = this.isGuessCorrect();
                break;
            }
            break;
        case 3:
            this.isPlayerTurn = this.isGuessCorrect();
            break;
        case 5:
            this.isPlayerTurn = this.isBoardSolved();
            break;
        case 8:
            this.isPlayerTurn = this.matchesPattern();
            break;
        default:
            // Unlisted game types always count as solved.
            this.isPlayerTurn = true;
            break;
        }

        // state becomes 2 once the chosen checker has returned, whether the answer was right or
        // wrong.
        GameFlow.state = 2;
    }
   /**
    * Values for indices 0 to 17; the code here never reads them.
    */
   public static final int[] cellValues = new int[]{2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
   public static final int[] endIndices = new int[]{17, 16};
   public SpriteImage bannerImage;
   public int best;
   public boolean[] completedLevels;
    public SpriteImage backgroundImage;
    public int tickCount;
    public String title;
    public SpriteImage overlayImage;
    public SpriteImage frameImage;
    private AnimatedSprite[] effects;
    public static int globalCounter;
    public int roundScore;
    public int roundTarget;
    public int totalScore;
    public int hits;
    public int misses;
    public int inputValue;

    public static int stage = 1;
    /**
     * The cells holding 2 sit at positions 0, 6, 10 and 13, the same `gameIndex` values that
     * `setupMathGame` handles. Values 0 to 3 match the cases of `setupGame`; 5 matches none of
     * them.
     */
    public static final int[] categoryTable = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    public SpriteImage titleImage;
    public SpriteImage panelImage;
    public SpriteImage pointerImage;
    public int bonus;
    /**
     * -1 marks that nothing is selected yet.
     */
    public int selection = -1;
    public int topY;

    public static final int[] GAME_GROUPS = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Lists 0 to 17 in ascending order and has the same length as GAME_GROUPS.
     */
    public static final int[] GAME_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    /**
     * Eighteen entries, the same length as indexTable, with values from 0 to 5.
     */
    public static final int[] shapeIndexValues = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Holds one category per game, 18 entries in all, which matches gameCount; gameOrder lists the
     * indices 0 to 17 in their natural order.
     */
    public static final int[] gameCategories = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    public static final int[] gameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Both indices listed here are the two games whose entry in gameCategories is 5.
     */
    public static final int[] specialGames = {17, 16};
    /**
     * A 4x4 grid that holds each value from 0 to 15 exactly once.
     */
    public static final int[][] puzzleLayout = {{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
    public int rowCount;
    public int originX;
    public int selectedIndex = -1;
    public int startX;
    public int startY;
    public int gameCount = 18;
    public int targetX;
    public int targetY;
    public int stepY;
    public int hitCount;
    public int bonusScore;

	/** Progress at which the moving sprite reaches the next point. */
	private static final int PHASE_DONE = 100;

	public static final int[] pinDefine = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};

	public static final int[] imageNum = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 16, 17};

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
	public SpriteImage imgBack;
	public SpriteImage boardImg;
	public int auxStart;
	public int auxEnd;
	public int auxStep;
	public int auxSpeed;
	public int auxDelay;
	public int auxSelection = -1;
	public int auxCounter;
	public int auxLimit;
	public int auxIndex;
	public int auxOffset;
	public int auxTotal;
	public int auxValue;

    private static final int FONT_ALTERNATE = 4;
    private static final int FONT_UNDER_TEN = 7;
    private static final int FONT_TEENS = 8;
    private static final int FONT_TWENTIES = 9;
    private static final int FONT_HIGH = 10;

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
    public int roundValue;

    public int answerIndex;

    /*
     * Runs the frame-by-frame flow of one mini-game round on a 176x220 screen. update2 advances a
     * shared static state machine (state 0 to 6), and paint draws whatever the current state shows;
     * both hand the game-specific part to methods chosen by gameType. During play, hits are counted in
     * difficulty2 and misses in missCount2. scoreAnswer compares them with the round's tilePalette par
     * to produce points, a percentage and a grade, records them and sets state 5. After 40 frames in
     * state 5, loadLevel opens the results screen (state 3). States 4 and 6 are timed intro
     * animations, and demoMode follows its own path, saving offsetX as progress instead of grading.
     */

   /**
    * Turns the hit and miss counts into scores, using 8-bit fixed point as the <<8 shifts show.
    * errorCount becomes the hit ratio minus miss and gapX penalties. offsetY is that ratio times
    * 1000, 2000 or 3000 depending on difficulty, offsetY2 is it as a percentage, and gapY is the
    * grade from -1 to 2. In demo mode all of this is skipped, and gapY and offsetY keep whatever
    * values they had.
    */
   private void scoreAnswer() {
      GameCanvas.clearKeys();
      if (!demoMode) {
         // Hit ratio difficulty2/par. For example, with par 8 and 6 hits this gives 192, which is
         // 0.75.
         this.errorCount = GameCanvas.fixedDiv(this.difficulty2 << 8, tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel] << 8);
         // 384 is 1.5 in this fixed-point form, so each miss costs 1/(1.5*par). With par 8 and 3
         // misses the penalty is 64, which is 0.25, and errorCount drops to 128.
         int penalty = GameCanvas.fixedMul(tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel] << 8, 384);
         penalty = GameCanvas.fixedDiv(this.missCount2 << 8, penalty);
         this.errorCount -= penalty;
         // gapX is taken off as a percentage, since 256*gapX/100 equals gapX/100 in fixed point.
         penalty = 256 * this.gapX / 100;
         this.errorCount -= penalty;
         this.errorCount = Math.max(0, this.errorCount);
         switch(GameCanvas.difficultyLevel) {
         case 0:
            // 256000 is 1000<<8, so an errorCount of 128 (0.5) gives 500 points at level 0, 1000
            // at level 1 and 1500 at level 2.
            this.offsetY = GameCanvas.fixedMul(this.errorCount, 256000) >> 8;
            break;
         case 1:
            this.offsetY = GameCanvas.fixedMul(this.errorCount, 512000) >> 8;
            break;
         case 2:
            this.offsetY = GameCanvas.fixedMul(this.errorCount, 768000) >> 8;
         }

         // 25600 is 100<<8, so offsetY2 is the whole percentage; 0.5 gives 50.
         this.offsetY2 = GameCanvas.fixedMul(this.errorCount, 25600) >> 8;
      }

      if (!demoMode) {
         int sound;
         // Any result of 4% or more plays the success sound (6). Lower results play sound 1.
         if (this.offsetY2 >= 4) {
            EffectPlayer.playSound(3, 6);
            sound = 6;
         } else {
            EffectPlayer.playSound(3, 1);
            sound = 1;
         }

         GameCanvas.lastSound = sound;
         int par = tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel];
         // percentage limits for the two middle grades, derived from the par value
         int goodLimit = GameCanvas.fixedMul(GameCanvas.fixedDiv(par - (par < 4 ? 1 : 2) << 8, par << 8), 25600) >> 8;
         int fairLimit = GameCanvas.fixedMul(GameCanvas.fixedDiv(par - (par < 4 ? 2 : 4) << 8, par << 8), 25600) >> 8;
         if (this.offsetY2 >= 100) {
            // A perfect score unlocks the next difficulty, outside course mode, below the top
            // level and only the first time. newDifficulty records which difficulty was just
            // opened.
            if (GameCanvas.difficultyLevel < 2 && !GameCanvas.courseMode && !GameCanvas.records.unlocked[GameCanvas.gameIndex][GameCanvas.difficultyLevel + 1]) {
               GameCanvas.newDifficulty = GameCanvas.difficultyLevel + 1;
               GameCanvas.records.unlocked[GameCanvas.gameIndex][GameCanvas.difficultyLevel + 1] = true;
            }

            this.gapY = 2;
         } else if (this.offsetY2 >= goodLimit) {
            this.gapY = 1;
         } else if (this.offsetY2 >= fairLimit) {
            this.gapY = 0;
         } else {
            this.gapY = -1;
         }
      }

      if (!GameCanvas.courseMode) {
         if (demoMode) {
            saveProgress(this.offsetX);
            this.loadLevel();
            EffectPlayer.playSound(3, 6);
            GameCanvas.lastSound = 6;
         } else {
            // animating marks a new record. On the results screen it replaces the grade heading
            // with text 225.
            if (GameCanvas.isNewRecord(this.offsetY)) {
               this.animating = true;
            }

            GameCanvas.records.setGrade(GameCanvas.gameIndex, this.gapY);
            GameCanvas.records.setScore(GameCanvas.gameIndex, GameCanvas.difficultyLevel, this.offsetY);
            state = 5;
         }
      } else if (GameCanvas.courseMode) {
         GameCanvas.courseScore += this.offsetY;
         // The course slot keeps the percentage, capped at 100, and the results are saved after
         // the last course game.
         GameCanvas.courseResults[levelRanksHard[GameCanvas.gameIndex]] = Math.min(100, this.offsetY2);
         if (GameCanvas.courseStep == GameCanvas.courseGames.length - 1) {
            GameCanvas.records.saveCourseResults(GameCanvas.courseResults);
         }

         state = 5;
      }

      // attempts is a shared frame counter, reset here so the next state starts counting from 0.
      this.attempts = 0;
   }

   /**
    * Starts a new round in state 0. animationFrames is dropped here, so state 4 must have new
    * frames loaded before it paints again.
    */
   public final void reset() {
      this.animationFrames = null;
      this.setTimeLimit();
      this.cursorX = 4;
      state = 0;
   }

   /**
    * Per-frame update. moveCount rises on every call and drives the state 4 and 6 animations.
    * States 1 to 5 fall through to the gameType update, while state 6 and the demo paths that
    * score a round return before it.
    */
   public final void update2() {
      ++this.moveCount;
      this.cursorX = 4;
      // Two shortcut keys end the round early. 4096 scores the current counts, and 16384 first
      // sets the hits to par so the round scores as a full result.
      if (state != 3 && GameCanvas.skipKeysEnabled() && this.phase != 17) {
         if (GameCanvas.isKeyPressed(4096)) {
            GameCanvas.clearKeys();
            this.scoreAnswer();
         } else if (GameCanvas.isKeyPressed(16384)) {
            GameCanvas.clearKeys();
            this.difficulty2 = tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel];
            this.scoreAnswer();
         }
      }

      switch(state) {
      case 1:
         if (!demoMode) {
            this.tick();
         } else {
            this.offsetX += 50;
         }
         break;
      case 2:
         // On the first flash frame, plays the hit sound (4) or the miss sound (5) with a 500 ms
         // vibration, and clears answer.
         if (this.attempts == 1 && !demoMode) {
            if (this.isPlayerTurn) {
               EffectPlayer.playSound(3, 4);
               GameCanvas.lastSound = 4;
            } else {
               EffectPlayer.playSound(3, 5);
               GameCanvas.lastSound = 5;
               EffectPlayer.vibrate(500);
            }

            this.selected = -1;
         }

         ++this.attempts;
         boolean finished = false;
         // The flash lasts 21 frames, or 4 frames for game 16. After that the answer is counted,
         // level advances and resetLevel starts the next item.
         if (this.attempts > 20 || GameCanvas.gameIndex == 16 && this.attempts > 3) {
            finished = true;
         }

         if (finished) {
            this.attempts = 0;
            GameCanvas.clearKeys();
            if (demoMode && this.phase == 16) {
               this.scoreAnswer();
               return;
            }

            if (this.isPlayerTurn) {
               ++this.difficulty2;
            } else {
               ++this.missCount2;
            }

            ++this.level;
            this.resetLevel();
         }
         break;
      case 3:
         this.cursorX = 2;
         ++this.attempts;
         break;
      case 4:
         this.cursorX = 12;
         // The countdown lasts 50 frames before reset returns to play. paint picks countdown
         // frames from the same moveCount.
         if (this.moveCount == 50) {
            this.reset();
         }

         GameCanvas.setMode(3);
         GameCanvas.refresh();
         break;
      case 5:
         ++this.attempts;
         this.cursorX = 0;
         // The end-of-round banner stays for 40 frames before the results screen loads.
         if (this.attempts >= 40) {
            this.attempts = 0;
            GameCanvas.clearKeys();
            this.loadLevel();
         }
         break;
      case 6:
         // Slides by moveCount/2, which grows each frame. Once the next step would reach 0 or
         // below, the position is pinned at 0 and moveCount is zeroed so the countdown in state 4
         // starts fresh.
         if (this.initialDelay - (this.moveCount >> 1) > 0) {
            this.initialDelay -= this.moveCount >> 1;
            counter += 2;
            if (counter >= 0) {
               counter = 0;
            }
            return;
         }

         this.initialDelay = 0;
         this.moveCount = 0;
         if (demoMode) {
            this.reset();
            return;
         }

         state = 4;
         return;
      }

      switch(this.gameType) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.update();
         break;
      case 5:
         this.updateState();
         break;
      case 8:
         this.updateSequence();
      }

   }

   /**
    * Switches to the results screen. It frees the play images and loads the grade icons, three
    * columns indexed by gapY, and the empty and filled bar images, two columns. It then passes
    * either the grade message or the rank message to wrapText.
    */
   private void loadLevel() {
      state = 3;
      GameCanvas.freeResources();
      this.boardImage = null;
      this.cardImages = null;
      this.colorImages = null;
      this.digitImages = null;
      this.effect = null;
      this.cells = null;
      this.ballImages = (new SpriteImage(GameCanvas.loadResource(65786))).splitColumns(3);
      this.downImages = (new SpriteImage(GameCanvas.loadResource(65838))).splitColumns(2);
      // A grade message needs a grade of 0 or more outside course mode. Otherwise the ranking text
      // is used, with text 152 when getRankPosition() is 0.
      boolean showGrade = !GameCanvas.courseMode && this.gapY >= 0;
      if (showGrade) {
         this.wrapText(GameCanvas.formatText(233, new String[]{GameCanvas.records.profileName, creditLines[this.gapY]}));
      }

      if (!showGrade) {
         this.wrapText(GameCanvas.getRankPosition() == 0 ? GameCanvas.getText(152) : GameCanvas.formatText(153, new String[]{GameCanvas.getEntryName(), (new StringBuffer()).append("").append(GameCanvas.getRankPosition()).toString()}));
      }

   }

   public static void saveProgress(int value) {
      GameCanvas.records.saveValue(GameCanvas.gameIndex, GameCanvas.difficultyLevel, value);
   }

   /**
    * Draws the header. The icon is clipped to a width proportional to progressValue/progressMax
    * over 148 px, so 50 of 200 shows 37 px. The full-screen clip is then restored for later
    * drawing.
    */
   private void drawHeader(Graphics g) {
      this.footer.drawAtRegion(g, 0, 0);
      g.setClip(20, 7, GameCanvas.fixedMul(GameCanvas.fixedDiv(this.progressValue << 8, this.progressMax << 8), 148 << 8) >> 8, 11);
      this.iconImage.drawAnchored(g, 20, 7);
      g.setClip(0, 0, 176, 220);
   }

   private void drawScreen(Graphics g) {
      switch(this.gameType) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.paintScene(g);
         break;
      case 5:
         this.paintState(g);
         break;
      case 8:
         this.drawDirectionGame(g);
      }

   }

   /**
    * Three centered lines around y 110: a heading, the formatted offsetX value and a closing line,
    * spaced one font height plus 10 apart.
    */
   private void drawScoreLines(Graphics g) {
      int y = 110 - GameCanvas.fontHeights[3] - 10;
      GameCanvas.drawText(0, g, GameCanvas.texts[221], 88, y, 3);
      y += GameCanvas.fontHeights[3] + 10;
      GameCanvas.drawText(3, g, GameCanvas.formatNumber(this.offsetX, true, true), 88, y, 3);
      y += GameCanvas.fontHeights[3] + 10;
      GameCanvas.drawText(0, g, GameCanvas.texts[222], 88, y, 3);
   }

   /**
    * Draws the frame for the current state. In demo phase 17 with state 1 it also sets cursorX to
    * 0, so painting changes state as well as drawing it.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, 176, 220);
      if (!demoMode && state != 3) {
         GameCanvas.fillBackground(g, 1722984);
      } else {
         GameCanvas.drawBackdrop(g);
      }

      if (demoMode && this.phase == 17 && state != 3) {
         PicrossScreen.render(g);
         if (state == 1) {
            this.cursorX = 0;
         }
      }

      if (state != 3) {
         // The play area is centered horizontally, using areaWidth, 24 px below the top.
         this.drawBackground(g, 176 - this.areaWidth >> 1, 24);
         if (!demoMode) {
            this.drawHeader(g);
         }

         if (demoMode) {
            if (this.frame != null) {
               this.frame.drawAtRegion(g, 176 - this.frame.width >> 1, counter);
            }

            // The demo title is the difficulty name, text 223 and level+1. Phase 16 shows the
            // offsetX value instead, and phase 17 shows an empty title plus the Picross counters.
            String title = (new StringBuffer()).append(helpLines[GameCanvas.difficultyLevel]).append(" - ").append(GameCanvas.texts[223]).append(" ").append(this.level + 1).toString();
            if (demoMode && this.phase == 16) {
               title = GameCanvas.formatNumber(this.offsetX, true, true);
            } else if (demoMode && this.phase == 17) {
               title = "";
               PicrossScreen.drawCounters();
            }

            GameCanvas.drawText(0, g, title, 88, counter + 8, 3);
            if (state == 4 || state == 6) {
               g.setClip(0, 0, 176, 0);
               GameCanvas.topBar.drawAtRegion(g, 0, 0);
               g.setClip(0, 0, 176, 220);
            }
         }
      }

      if (state == 3 && GameCanvas.courseMode) {
         GameCanvas.formatText(234, new String[]{(new StringBuffer()).append("").append(GameCanvas.courseStep + 1).toString()});
      }

      switch(state) {
      case 0:
         this.drawScreen(g);
         break;
      case 1:
      case 2:
      case 5:
         this.drawScreen(g);
         if (state == 2 && !demoMode) {
            int imageIndex = 0;
            if (!this.isPlayerTurn) {
               imageIndex = 1;
            }

            // The answer image is centered. Image 0 is shown on the player's turn and image 1
            // otherwise, and it is visible for 3 of every 6 frames, which makes it blink.
            int imageX = 176 - this.digitImages[imageIndex].width >> 1;
            int imageY = 220 - this.digitImages[imageIndex].height >> 1;
            if (this.attempts % 6 < 3) {
               this.digitImages[imageIndex].drawAnchored(g, imageX, imageY);
            }
         } else if (state == 5) {
            // The banner shakes by randomOffset(3) on each axis, except in game 16.
            int shakeX = GameCanvas.randomOffset(3);
            int shakeY = GameCanvas.randomOffset(3);
            if (GameCanvas.gameIndex == 16) {
               shakeX = 0;
               shakeY = 0;
            }

            this.hintImage.drawAnchored(g, (176 - this.hintImage.width >> 1) + shakeX, (220 - this.hintImage.height >> 1) + shakeY);
            // outline drawn by offsetting the text one pixel each way
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88, 120, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88 + 1, 120, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88, 120 + 1, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88, 120 - 1, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88 - 1, 120, 3);
            GameCanvas.drawText(2, g, GameCanvas.texts[249], 88, 120, 3);
         }
         break;
      case 3:
         GameCanvas.drawPanel(g, 5, 5, 166, 210, false, 16777215);
         if (demoMode) {
            if (this.phase == 16) {
               this.drawScoreLines(g);
               return;
            }

            PicrossScreen.render(g);
            return;
         }

         // Results screen. The heading comes from text 225 for a new record outside course mode,
         // and otherwise from texts 226 to 229 for grades 2, 1, 0 and -1.
         boolean showGrade = !GameCanvas.courseMode && this.gapY >= 0;
         int lineHeight = GameCanvas.fontHeights[0] - 0;
         int textY = 17 + lineHeight;
         String[] textTable;
         int textIndex;
         if (!this.animating || GameCanvas.courseMode) {
            if (this.gapY == 2) {
               textTable = GameCanvas.texts;
               textIndex = 226;
            } else if (this.gapY == 1) {
               textTable = GameCanvas.texts;
               textIndex = 227;
            } else if (this.gapY == 0) {
               textTable = GameCanvas.texts;
               textIndex = 228;
            } else {
               textTable = GameCanvas.texts;
               textIndex = 229;
            }
         } else {
            textTable = GameCanvas.texts;
            textIndex = 225;
         }

         GameCanvas.drawText(0, g, textTable[textIndex], 88, textY, 17);
         textY += lineHeight;
         int barY = textY + (lineHeight >> 1);
         GameCanvas.textWidth(3, (new StringBuffer()).append("").append(this.offsetY).toString());
         this.downImages[0].drawAnchored(g, (176 - this.downImages[0].width >> 1) - 0, barY);
         // The full fill height is errorCount times the bar image height minus 20, in fixed point.
         // For errorCount 128 and a 120 px image that is 50 px.
         int barHeight = GameCanvas.fixedMul(this.errorCount, this.downImages[0].height - 20 << 8);
         // 10240 is 40<<8, so the fill reaches full height after 40 frames of attempts. At 20
         // frames the 50 px bar shows 25 px.
         int fillHeight = GameCanvas.fixedMul(GameCanvas.fixedDiv(Math.min(40, this.attempts) << 8, 10240), barHeight) >> 8;
         if (this.firstTickDone) {
            fillHeight = GameCanvas.fixedMul(GameCanvas.fixedDiv(10240, 10240), barHeight) >> 8;
            if (!GameCanvas.courseMode) {
               this.difficulty = this.difficulty + 121 < GameCanvas.records.totalPoints ? this.difficulty + 121 : GameCanvas.records.totalPoints;
            }
         }

         // The clip reveals the filled bar image from the bottom up, leaving 10 px below the fill.
         g.setClip(0, barY + this.downImages[0].height - fillHeight - 10, 176, fillHeight);
         this.downImages[1].drawAnchored(g, (176 - this.downImages[0].width >> 1) - 0, barY);
         int fillPercent = GameCanvas.fixedMul(GameCanvas.fixedDiv(fillHeight << 8, barHeight), 25600) >> 8;
         if (!this.firstTickDone) {
            // offsetY/100 uses integer division. For 550 points the shown count is 5 times the
            // fill percentage, 250 at half fill, until the bar is full and the exact value is
            // shown.
            this.frameCounter2 = this.offsetY / 100 * fillPercent;
            if (fillHeight >= barHeight >> 8) {
               this.frameCounter2 = this.offsetY;
               this.firstTickDone = true;
            }
         }

         g.setClip(0, 0, 176, 220);
         GameCanvas.drawText(12, g, (new StringBuffer()).append(this.frameCounter2).append("").toString(), 88, barY + (this.downImages[0].height >> 1), 3);
         int boxY = barY + ((lineHeight >> 1) + this.downImages[1].height);
         g.setColor(14737632);
         // The box holds four text lines plus 3 px: hits, misses, points and a gap. Course mode
         // drops the points line.
         int boxHeight = lineHeight * 4 - -3;
         if (GameCanvas.courseMode) {
            boxHeight = lineHeight * 3 - -3;
         }

         g.fillRect(10, boxY, 156, boxHeight);
         g.setColor(16777215);
         g.fillRect(10, boxY + 1, 156, 1);
         g.fillRect(10, boxY + boxHeight - 2, 156, 1);
         int rowY = boxY + ((lineHeight >> 1) - 0);
         GameCanvas.drawText(0, g, GameCanvas.formatText(230, new String[]{(new StringBuffer()).append("").append(this.difficulty2).toString()}), 88, rowY, 17);
         rowY += lineHeight;
         GameCanvas.drawText(0, g, GameCanvas.formatText(231, new String[]{(new StringBuffer()).append("").append(this.missCount2).toString()}), 88, rowY, 17);
         if (!GameCanvas.courseMode) {
            String pointsText = GameCanvas.formatText(232, new String[]{(new StringBuffer()).append("").append(this.difficulty).toString()});
            rowY += lineHeight;
            // The points text is left-aligned at the position that centers the final total, so the
            // line does not shift as the counter climbs.
            int pointsWidth = GameCanvas.textWidth(0, GameCanvas.formatText(232, new String[]{(new StringBuffer()).append("").append(GameCanvas.records.totalPoints).toString()}));
            GameCanvas.drawText(0, g, pointsText, 176 - pointsWidth >> 1, rowY, 20);
         }

         rowY += lineHeight + 3;
         rowY += lineHeight;
         if (showGrade) {
            this.ballImages[this.gapY].drawAnchored(g, 176 - this.ballImages[0].width >> 1, rowY);
            rowY += (lineHeight >> 1) + this.ballImages[0].height;

            for(int line = 0; line < this.textLines.length; ++line) {
               GameCanvas.drawText(0, g, this.textLines[line], 88, rowY + line * GameCanvas.fontHeights[0], 17);
            }
         }

         if (!showGrade) {
            rowY += lineHeight;

            for(int line = 0; line < this.textLines.length; ++line) {
               GameCanvas.drawText(0, g, this.textLines[line], 88, rowY + line * GameCanvas.fontHeights[0], 17);
            }
         }
         break;
      case 4:
         // The countdown frame goes 3, 2, 1 in steps of 16 frames, with moveCount 0 to 15 showing
         // frame 3, and stays at 1 from frame 32 on.
         int frameIndex = Math.max(1, 3 - this.moveCount / 16);
         if (this.phase == 13) {
            this.drawScreen(g);
         } else if (demoMode && this.phase == 16) {
            this.drawBoard(g);
         }

         GameCanvas.fadeImage.drawAnchored(g, 0, 0);
         this.bgImage.drawAtRegion(g, 176 - this.bgImage.width >> 1, 25);
         if (this.moveCount < 48) {
            // For each frame, fadeAlpha restarts at 0 and grows by 19 per paint, capped at 250 and
            // frozen from moveCount 48. At moveCount 20 it is 76, which gives scale 100 and alpha
            // 179, so the number shrinks in and fades out.
            this.fadeAlpha = this.moveCount % 16 == 0 ? 0 : this.fadeAlpha + 19;
            this.fadeAlpha = Math.min(250, this.fadeAlpha);
         }

         this.animationFrames[frameIndex - 1].setScale(50 + Math.min(50, this.fadeAlpha));
         this.animationFrames[frameIndex - 1].drawPixelsKeyed(g, 88 - (this.animationFrames[frameIndex - 1].scaledWidth >> 1), 60 - (this.animationFrames[frameIndex - 1].scaledHeight >> 1), 255 - this.fadeAlpha);
         break;
      case 6:
         if (this.phase == 13) {
            this.drawScreen(g);
         } else if (demoMode && this.phase == 16) {
            this.drawBoard(g);
         }

         if (demoMode) {
            return;
         }

         // The fade image slides in from the right as initialDelay drops toward 0.
         GameCanvas.fadeImage.drawAnchored(g, this.initialDelay, 0);
      }

   }

   private static void fillScreen(Graphics g, int color, int x, int y) {
      g.setColor(color);
      g.fillRect(x, y, 176, 146);
   }

   /**
    * Uses boardImage when it is loaded. Otherwise, outside demo mode, it clears to white and fills
    * a 176x146 area: black for games 2 and 11, and the usual background color for the rest.
    */
   private void drawBackground(Graphics g, int x, int y) {
      if (this.boardImage != null) {
         g.setColor(16777215);
         g.fillRect(x, y, 176, 220);
         this.boardImage.drawAnchored(g, x, y);
      } else if (!demoMode) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 220);
         switch(GameCanvas.gameIndex) {
         case 2:
            fillScreen(g, 0, x, y);
            break;
         case 11:
            fillScreen(g, 0, x, y);
            break;
         default:
            fillScreen(g, 1722984, x, y);
         }
      }

      if (!demoMode) {
         this.drawOverlay(g);
      }

   }

   /**
    * The border is drawn one pixel outside the fill. drawRect covers x-1 to x+width, so the fill
    * never hides it.
    */
   public static void drawBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
      g.setColor(borderColor);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
   }

   /**
    * Builds the sequence for a round. Length and timeLimit grow with difficulty and hits. For
    * example, at difficulty 1 with 4 hits on level 3, count is min(6, 5), which is 5, and
    * timeLimit is 15+5-2-3, which is 15, never below 14. cycleIndex starts at -1 so the first step
    * of advanceTick shows entry 0.
    */
   private void initChoices() {
      this.step = -1;
      int count = 2;
      switch(GameCanvas.difficultyLevel) {
      case 0:
         this.gamePhase = 3;
         count = Math.min(4, 2 + (this.difficulty2 >> 1));
         this.cellSize2 = 15 + count - (this.difficulty2 >> 1) - this.level;
         break;
      case 1:
         count = Math.min(6, 3 + (this.difficulty2 >> 1));
         this.cellSize2 = 15 + count - (this.difficulty2 >> 1) - this.level;
         this.gamePhase = 4;
         break;
      case 2:
         count = Math.min(8, 5 + (this.difficulty2 >> 2));
         this.cellSize2 = 15 + count - (this.difficulty2 >> 1) - this.level;
         this.gamePhase = 4;
      }

      this.cellSize2 = Math.max(14, this.cellSize2);
      this.choices = new int[count];
      this.attempts = 0;
      int i;
      // Phase 4 ignores count and draws lineCount digits from randomInt(10) into codeText.
      if (this.phase == 4) {
         this.choices = new int[this.lineCount];

         for(i = 0; i < this.choices.length; ++i) {
            this.choices[i] = GameCanvas.randomInt(10);
            // redraw the value when it repeats the previous one
            if (i > 0 && this.choices[i] == this.choices[i - 1]) {
               --i;
               continue;
            }

            this.codeText = (new StringBuffer()).append(this.codeText).append("").append(this.choices[i]).toString();
         }
      } else {
         for(i = 0; i < this.choices.length; ++i) {
            this.choices[i] = GameCanvas.randomInt(this.gamePhase);
            // Equal neighbours are redrawn by stepping i back. This needs a range of at least 2 to
            // end.
            if (i > 0 && this.choices[i] == this.choices[i - 1]) {
               --i;
            }
         }
      }

      // answers holds one -1 per choice until the player fills it.
      this.answers = new int[this.choices.length];

      for(i = 0; i < this.choices.length; ++i) {
         this.answers[i] = -1;
      }

   }

   /**
    * Counts frames in attempts. Every timeLimit frames it moves cycleIndex on, and after the last
    * choice it wraps to 0, shows message 255 for index+1 and enters state 1.
    */
   private void advanceTick() {
      ++this.attempts;
      if (this.attempts == this.cellSize2) {
         this.attempts = 0;
         ++this.step;
         if (this.step == this.choices.length) {
            this.step = 0;
            GameCanvas.clearKeys();
            this.wrapText(GameCanvas.formatText(255, new String[]{GameCanvas.numberText(this.index + 1)}));
            state = 1;
         }
      }

   }

    /*
     * Runs three kinds of timed round: repeating a sequence of directions, answering an arithmetic
     * question, and filling in a 9x9 grid of digits split into 3x3 blocks. Each kind has an init step,
     * an update step and a draw step. The update step reads GameCanvas key state once per tick and
     * advances the shared static `state`, while the instance `phase` selects the variant. `step`,
     * `tickCount` and `operation` are reused across kinds, so their meaning depends on which round is
     * active. initSudoku must run before any board update or draw, because it allocates the grid
     * arrays and the effect pool from `effectTemplate`.
     */

    /**
     * Sequence round: state 0 plays the intro, and state 1 collects one direction per key press
     * into answers[step].
     */
    private void updateSequence() {
        switch (state) {
            case 0:
                advanceTick();
                return;
            case 1: {
                // Only the entries already typed are compared, so one wrong press stops further
                // input before the sequence is complete.
                boolean mismatch = false;
                for (int i = 0; i < step; i++) {
                    if (answers[i] != choices[i]) {
                        mismatch = true;
                    }
                }
                if (matchesPattern()) {
                    step = answers.length;
                    finishRound();
                    return;
                }
                if (step != answers.length && !mismatch) {
                    int direction = -1;
                    // Key bits 1, 2, 4 and 8 map to up, down, left and right; down only counts
                    // when more than three directions are in play.
                    if (GameCanvas.isKeyPressed(1)) {
                        direction = 1;
                    } else if (GameCanvas.isKeyPressed(2) && gamePhase > 3) {
                        direction = 3;
                    } else if (GameCanvas.isKeyPressed(4)) {
                        direction = 0;
                    } else if (GameCanvas.isKeyPressed(8)) {
                        direction = 2;
                    }
                    if (direction != -1) {
                        pressedDirection = direction;
                        if (step < answers.length) {
                            answers[step] = direction;
                        }
                        // Keys are cleared so that a held key cannot fill several steps.
                        GameCanvas.clearKeys();
                        step++;
                        if (step == answers.length) {
                            tickCount = 0;
                        }
                    }
                    break;
                }
                // Reached once the sequence is complete or wrong; tickCount was reset to 0 on the
                // last entry, so the round finishes on this tick.
                tickCount++;
                if (tickCount > 0) {
                    tickCount = 0;
                    finishRound();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the whole answers array, so entries the player has not typed yet must differ from
     * choices for the result to be false.
     */
    private boolean matchesPattern() {
        boolean correct = true;
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != choices[i]) {
                correct = false;
                break;
            }
        }
        return correct;
    }

    /**
     * Uses the same state values as updateSequence: state 0 shows the prompt box and the current
     * target symbol, and states 1, 2 and 5 show the direction pad.
     */
    private void drawDirectionGame(Graphics graphics) {
        int padHeight = frame2 != null ? frame2.height : 0;
        switch (state) {
            case 0: {
                int centerY = 24 + (panelHeight >> 1);
                graphics.setColor(8421504);
                if (questionImage != null) {
                    // Subtraction binds before the shift, so an image 40 wide is placed at (176 -
                    // 40) >> 1 = 68, centred on the 176-pixel width.
                    questionImage.drawAnchored(graphics, 176 - questionImage.width >> 1, centerY - (questionImage.height >> 1));
                } else if (frameSet != null) {
                    graphics.setColor(16777215);
                    // When there is no question image, the box is one and a half symbols wide, so
                    // a 32-pixel symbol gives a 48-pixel box.
                    int size = frameSet[0].width + (frameSet[0].width >> 1);
                    graphics.fillRoundRect(176 - size >> 1, centerY - (size >> 1), size, size, 8, 8);
                    graphics.setColor(8684164);
                    graphics.drawRoundRect(176 - size >> 1, centerY - (size >> 1), size, size, 8, 8);
                }
                if (step != -1) {
                    switch (phase) {
                        case 3: {
                            int half = frameSet[choices[step]].width >> 1;
                            frameSet[choices[step]].drawAnchored(graphics, 88 - half, centerY - half);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 1:
            case 2:
            case 5:
                frame2.drawAnchored(graphics, 176 - frame2.width >> 1, 39);
                for (int i = 0; i < gamePhase; i++) {
                    // Left and right arrows
                    if (i == 0 || i == 2) {
                        // Centres the left arrow in a 28-pixel strip at the pad's left edge; the
                        // right arrow is centred in the strip at the right edge.
                        int x = 88 - (frame2.width >> 1) + (28 - colorImages[i].width >> 1) + 1;
                        if (i == 2) {
                            x = 88 + (frame2.width >> 1) - 14 - (colorImages[i].width >> 1) - 1;
                        }
                        // The arrow just pressed is not drawn, so it disappears for one frame as
                        // press feedback.
                        if (pressedDirection != i) {
                            switch (phase) {
                                case 3:
                                    colorImages[i].drawAnchored(graphics, x, 39 + (padHeight >> 1) - (colorImages[i].height >> 1));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Up and down arrows
                    if (i == 1 || i == 3) {
                        // The up arrow sits in the top 28-pixel band of the pad, and the down
                        // arrow sits in the bottom band.
                        int y = 39 + (28 - colorImages[i].width >> 1) + 1;
                        if (i == 3) {
                            y = 39 + frame2.height - 28 - 1;
                        }
                        if (pressedDirection != i) {
                            switch (phase) {
                                case 3:
                                    colorImages[i].drawAnchored(graphics, 176 - colorImages[i].width >> 1, y);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Cleared after drawing, so each press hides its arrow for only a single frame.
                pressedDirection = -1;
                break;
            default:
                break;
        }
    }

    /**
     * guess starts at Integer.MIN_VALUE so isAnswerCorrect stays false until a guess is stored. At
     * level 3 the time allowed is 15 - 3 = 12.
     */
    private void pickAnswer() {
        clearInput();
        operands = new int[2];
        guess = Integer.MIN_VALUE;
        operation = GameCanvas.random(4);
        step = -1;
        cellSize2 = 15 - level;
        // Only phases 0 and 10 generate operands; in other phases both operands stay 0 and the
        // answer is 0.
        switch (phase) {
            case 0:
            case 10:
                generateOperands();
                break;
            default:
                break;
        }
        answer = computeAnswer();
    }

    /**
     * range sets the spread of random offsets, base the smallest first operand, and limit the
     * largest product allowed in multiplication.
     */
    private void generateOperands() {
        int range = 0;
        int base = 0;
        int limit = 0;
        switch (GameCanvas.difficulty) {
            case 0:
                // The easiest difficulty redraws operation to allow only addition or subtraction.
                operation = GameCanvas.random(2);
                range = 10 + difficulty2;
                base = difficulty2;
                limit = 50;
                break;
            case 1: {
                int wanted = 20 + (difficulty2 << 1);
                operation = GameCanvas.random(4);
                base = 10;
                // 20 + 2 * round, capped at 35; round 10 gives 35 instead of 40.
                range = Math.min(wanted, 35);
                limit = 100;
                break;
            }
            case 2:
                range = 30 + (difficulty2 << 1);
                base = 100;
                operation = GameCanvas.random(4);
                limit = 999;
                break;
            default:
                break;
        }
        // Phase 10 keeps the numbers to two digits. For example, difficulty 2 round 4 gives range
        // 38, which becomes 38 / 3 = 12 for multiplication or division.
        if (phase == 10) {
            base = 10;
            limit = 99;
            if (operation >= 2) {
                range = Math.min(range / (1 + GameCanvas.difficulty), 98);
            }
        }
        switch (operation) {
            case 0: {
                int max = Math.min(range, 20);
                operands[0] = base + GameCanvas.random(max);
                operands[1] = base + GameCanvas.random(max);
                // The caps are applied after drawing, and phase 10 tightens them further to 49.
                operands[0] = Math.min(operands[0], 499);
                operands[1] = Math.min(operands[1], 499);
                if (phase == 10) {
                    operands[0] = Math.min(operands[0], 49);
                    operands[1] = Math.min(operands[1], 49);
                }
                break;
            }
            case 1: {
                int max = Math.min(range, 60);
                operands[0] = base + GameCanvas.random(max * (1 + GameCanvas.difficulty));
                // The second operand is drawn with bound operands[0] - 1, so it is tied to the
                // first operand before any cap is applied.
                operands[1] = GameCanvas.random(operands[0] - 1);
                operands[0] = Math.min(operands[0], 999);
                operands[1] = Math.min(operands[1], 999);
                if (phase == 10) {
                    operands[0] = Math.min(operands[0], 99);
                    operands[1] = Math.min(operands[1], 99);
                }
                break;
            }
            case 2:
                // Both factors are redrawn until their product fits; at limit 100, 12 * 9 = 108 is
                // rejected.
                do {
                    operands[0] = 1 + GameCanvas.random(range);
                    operands[1] = 1 + GameCanvas.random(range);
                } while (operands[0] * operands[1] > limit);
                break;
            case 3:
                operands[0] = 1;
                operands[1] = 1;
                // Redraws until the divisor is neither 1 nor equal to the dividend.
                while (operands[1] == 1 || operands[1] == operands[0]) {
                    operands[0] = base + GameCanvas.random(range * (1 + GameCanvas.difficulty));
                    do {
                        operands[1] = GameCanvas.random(range * (1 + GameCanvas.difficulty)) + 1;
                    } while (operands[0] % operands[1] != 0 && operands[0] % operands[1] < limit);
                }
                break;
            default:
                break;
        }
    }

    private int computeAnswer() {
        switch (phase) {
            case 0:
            case 10:
                switch (operation) {
                    case 0:
                        return operands[0] + operands[1];
                    case 1:
                        return operands[0] - operands[1];
                    case 2:
                        return operands[0] * operands[1];
                    case 3:
                        // Integer division truncates, so 17 / 5 gives 3.
                        return operands[0] / operands[1];
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    private boolean isGuessCorrect() {
        return answer == guess;
    }

    /**
     * Lines are wrapped to 114 pixels, or 104 in state 3 to leave a 10-pixel margin.
     */
    private void wrapText(String s) {
        int margin = 0;
        if (state == 3) {
            margin = 10;
        }
        textLines = GameCanvas.wrapText(s, 114 - margin, 0);
    }

    private void drawStatusBar(Graphics graphics, String suffix) {
        if (textLines == null) {
            return;
        }
        drawTextBox(graphics);
        String tail = "";
        // A single line is drawn with a different anchor and offset from multi-line text, which
        // steps down one font height per line.
        if (textLines.length <= 1) {
            GameCanvas.drawString(0, graphics, textLines[0] + suffix, 59, textY + GameCanvas.fontHeights[0] - 1, 6);
            return;
        }
        for (int i = 0; i < textLines.length; i++) {
            // Suffix goes after the last line only
            if (i == textLines.length - 1) {
                tail = suffix;
            }
            GameCanvas.drawString(0, graphics, textLines[i] + tail, 59, textY + i * GameCanvas.fontHeights[0], 20);
        }
    }

    /** The panel behind the message lines: from x 55 to the right edge, one line per row. */
    private void drawTextBox(Graphics graphics) {
        int rows = Math.max(1, textLines.length);
        drawBox(graphics, 55, textY - 2, 117, rows * GameCanvas.fontHeights[0] + 4, 0xFFFFFF, 0x404040);
    }


    /**
     * Only phase 16 builds a grid. Any other phase leaves the arrays from an earlier round in
     * place.
     */
    private void initGrid() {
        tickCount = 0;
        switch (phase) {
            case 16: {
                resultValue = 9;
                rows = 9;
                solution = new int[resultValue * resultValue];
                board = new int[solution.length];
                cellFlags = new int[solution.length];
                cellStates = new int[solution.length];
                revealProgress = 0;
                cursorCol = 0;
                cursorRow = 0;
                revealStyle = GameCanvas.random(5);
                // Centres the 9 x 18 = 162-pixel board: 88 - 81 gives boardX = 7. boardY ends at
                // 39.
                stepX = 88 - (18 * resultValue >> 1);
                boardY = 29;
                boardY += 10;
                // The puzzle bytes come from one of 50 consecutive resources, with 81 bytes read
                // in row order.
                byte[] data = GameCanvas.loadResource(65889 + GameCanvas.random(50));
                int hidden = 0;
                for (int i = 0; i < 81; i++) {
                    // Low nibble is the digit, high bit marks a given cell
                    int value = data[i] & 0xf;
                    int given = (data[i] & 0xff) >> 7;
                    solution[i] = value;
                    if (given == 1) {
                        board[i] = value;
                        cellFlags[i] = 2;
                        cellStates[i] = 1;
                    } else {
                        hidden++;
                        board[i] = -1;
                        cellStates[i] = 0;
                    }
                }
                // In normal play, difficulty 0 at level 6 allows 3 + min(4, 2) = 5 empty cells.
                // Demo mode allows 15 or 30, and difficulty 2 keeps the 10 set here.
                int maxHidden = 10;
                if (!demoMode) {
                    switch (GameCanvas.difficulty) {
                        case 0:
                            maxHidden = 3 + Math.min(4, level / 3);
                            break;
                        case 1:
                            maxHidden = 5 + Math.min(5, level / 2);
                            break;
                        case 2:
                            maxHidden = 7 + Math.min(7, level);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (GameCanvas.difficulty) {
                        case 0:
                            maxHidden = 15;
                            break;
                        case 1:
                            maxHidden = 30;
                            break;
                        default:
                            break;
                    }
                }
                // Skipped for difficulty 2 in demo mode, so every empty cell from the resource
                // stays empty.
                if (GameCanvas.difficulty != 2 || !demoMode) {
                    // Reveal random cells until few enough remain hidden
                    while (hidden > maxHidden) {
                        int cell = GameCanvas.random(board.length);
                        if (board[cell] == -1) {
                            cellFlags[cell] = 2;
                            board[cell] = solution[cell];
                            cellStates[cell] = 1;
                        }
                        // The empty cells are recounted after every try, because a random pick can
                        // land on a cell that is already filled.
                        hidden = 0;
                        for (int i = 0; i < board.length; i++) {
                            if (board[i] == -1) {
                                hidden++;
                            }
                        }
                    }
                }
                // At most two placement effects can play at once; each slot is a copy of
                // effectTemplate.
                effects = new AnimatedSprite[2];
                effectActive = new boolean[2];
                for (int i = 0; i < effectActive.length; i++) {
                    effects[i] = new AnimatedSprite(effect);
                    effectActive[i] = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empty cells hold -1, which never equals a low-nibble value from 0 to 15, so any blank cell
     * makes the result false.
     */
    private boolean isBoardSolved() {
        for (int i = 0; i < solution.length; i++) {
            if (solution[i] != board[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Phase 16 first runs the reveal animation in state 0, then takes grid input in state 1. Phase
     * 17 starts play at once and hands each update to game.miniGame.
     */
    private void updateState() {
        switch (state) {
            case 0:
                switch (phase) {
                    case 16:
                        updateReveal();
                        return;
                    case 17:
                        tickCount = 0;
                        GameCanvas.clearKeys();
                        state = 1;
                        PicrossScreen.startTime = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (phase) {
                    case 16:
                        // Input is still handled on the tick the board is found solved, after
                        // finishRound runs.
                        if (isBoardSolved()) {
                            finishRound();
                        }
                        handleBoardInput();
                        return;
                    case 17:
                        game.miniGame.update();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                handleBoardInput();
                break;
            default:
                break;
        }
    }

    /**
     * Wraps both axes, so moving left from column 0 lands on column 8.
     */
    private void wrapCursor() {
        if (cursorCol < 0) {
            cursorCol = resultValue - 1;
        }
        if (cursorCol >= resultValue) {
            cursorCol = 0;
        }
        if (cursorRow < 0) {
            cursorRow = rows - 1;
        }
        if (cursorRow >= rows) {
            cursorRow = 0;
        }
    }

    /**
     * tickCount counts ticks since the last accepted digit, and lastDigit is cleared once it
     * passes 2.
     */
    private void handleBoardInput() {
        tickCount++;
        // Key codes 49..57 are the digits 1..9
        if (phase == 16 && (operation == 1 || mode == 1 && GameCanvas.keyCode > 48 && GameCanvas.keyCode < 58)) {
            // Given cells (flag 2) ignore digits, and typing the digit already in the cell does
            // nothing.
            if (GameCanvas.keyCode > 48 && GameCanvas.keyCode < 58 && cellFlags[cursorCol + cursorRow * resultValue] != 2) {
                int digit = GameCanvas.keyCode - 48;
                if (board[cursorCol + cursorRow * resultValue] == digit) {
                    return;
                }
                boolean effectFree = false;
                for (int i = 0; i < effectActive.length; i++) {
                    if (!effectActive[i]) {
                        effectFree = true;
                        break;
                    }
                }
                goalValue = digit;
                tickCount = 0;
                GameCanvas.clearKeys();
                // A digit is only written when an effect slot is free; with both effects playing,
                // the press is consumed but dropped.
                if (effectFree) {
                    // Cells in state 2 or 3 are still animating, so they are not overwritten.
                    switch (cellStates[cursorCol + cursorRow * resultValue]) {
                        case 0:
                        case 1:
                            board[cursorCol + cursorRow * resultValue] = digit;
                            operation = 0;
                            cellFlags[cursorCol + cursorRow * resultValue] = 0;
                            spawnCellEffect();
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (mode != 1 || GameCanvas.keyCode <= 48 || GameCanvas.keyCode >= 58) {
            if (GameCanvas.isKeyPressed(1)) {
                cursorRow--;
            } else if (GameCanvas.isKeyPressed(2)) {
                cursorRow++;
            } else if (GameCanvas.isKeyPressed(8)) {
                cursorCol++;
            } else if (GameCanvas.isKeyPressed(4)) {
                cursorCol--;
            }
            GameCanvas.clearKeys();
        }
        wrapCursor();
        if (tickCount > 2) {
            goalValue = -1;
        }
        // Each animating cell steps the active effects by 50. The first effect found finished
        // returns that cell to state 1 and frees its slot.
        for (int i = 0; i < cellStates.length; i++) {
            switch (cellStates[i]) {
                case 2:
                case 3:
                    for (int j = 0; j < effects.length; j++) {
                        if (effectActive[j]) {
                            effects[j].advance(50);
                            if (effects[j].finished) {
                                cellStates[i] = 1;
                                effectActive[j] = false;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        GameCanvas.clearKeys();
    }

    /**
     * An empty cell (state 0) picks one of the four animations starting at 0 and moves to state 2.
     * A filled cell picks from those starting at 4 and moves to state 3.
     */
    private void spawnCellEffect() {
        int cell = cursorCol + cursorRow * resultValue;
        int firstAnimation;
        int newState;
        switch (cellStates[cell]) {
            case 0:
                firstAnimation = 0;
                newState = 2;
                break;
            case 1:
                firstAnimation = 4;
                newState = 3;
                break;
            default:
                return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (!effectActive[i]) {
                effects[i].playSequence(firstAnimation + GameCanvas.random(4), 1);
                // Offset one pixel into the cell so the effect sits inside the grid lines.
                effects[i].setOffset(stepX + cursorCol * cellSize + 1, boardY + cursorRow * cellSize + 1);
                effectActive[i] = true;
                break;
            }
        }
        cellStates[cell] = newState;
    }

    /**
     * Style 4 advances 128 per tick and needs 144 ticks to reach 18 * 256 = 4608; the other styles
     * need 18 ticks.
     */
    private void updateReveal() {
        revealProgress += revealStyle == 4 ? stepOne : 256;
        if (revealProgress >> 8 >= 18) {
            tickCount = 0;
            state = 1;
            GameCanvas.clearKeys();
        }
    }

    /**
     * Draws one 18-pixel square per cell, then the block outlines. States 4 and 6 hide both the
     * digits and the given-cell shading.
     */
    private void drawBoard(Graphics graphics, int[] values) {
        int startX = stepX;
        int startY = boardY;
        int x = startX;
        int y = startY;
        graphics.setColor(16777215);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < resultValue; col++) {
                int cell = row * resultValue + col;
                if (cellFlags[cell] != 0 && state != 4 && state != 6) {
                    graphics.setColor(12968956);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(x, y, 18, 18);
                if (values[cell] > 0 && state != 4 && state != 6) {
                    GameCanvas.drawString(11, graphics, "" + values[cell], x + 9, y + 9, 3);
                }
                // While the reveal runs, a white cover shrinks by shift pixels over given cells.
                // Style 0 uncovers from the left, 1 from the right, 2 from the top, 3 from the
                // bottom, and 4 from the edges inward.
                if (state == 0 && cellFlags[cell] == 2) {
                    // Cover given cells while they are being revealed
                    graphics.setColor(16777215);
                    int shift = revealProgress >> 8;
                    switch (revealStyle) {
                        case 0:
                            graphics.fillRect(x + shift, y, 18 - shift, 18);
                            break;
                        case 1:
                            graphics.fillRect(x, y, 18 - shift, 18);
                            break;
                        case 2:
                            graphics.fillRect(x, y + shift, 18, 18 - shift);
                            break;
                        case 3:
                            graphics.fillRect(x, y, 18, 18 - shift);
                            break;
                        case 4:
                            graphics.fillRect(x + shift, y + shift, 18 - (shift << 1), 18 - (shift << 1));
                            break;
                        default:
                            break;
                    }
                }
                graphics.setColor(8502229);
                graphics.drawRect(x, y, 18, 18);
                x += 18;
            }
            x = startX;
            y += 18;
        }
        // Outline the 3x3 blocks
        int blockX = startX;
        int blockY = startY;
        for (int blockRow = 0; blockRow < rows / 3; blockRow++) {
            for (int blockCol = 0; blockCol < resultValue / 3; blockCol++) {
                graphics.setColor(0);
                // Each block is 3 * 18 = 54 pixels. The second, inset rectangle thickens the
                // outline, trimmed after the first column and on the last row.
                graphics.drawRect(blockX, blockY, 54, 54);
                graphics.setColor(0);
                graphics.drawRect(blockX + 1 + (blockCol > 0 ? -1 : 0), blockY + 1, 54 + (blockCol > 0 ? -1 : 0), 54 + (blockRow == 2 ? -2 : -1));
                blockX += 54;
            }
            blockX = startX;
            blockY += 54;
        }
    }

    /**
     * Only during play: active effects are drawn first, then the cursor on top.
     */
    private void drawBoardOverlay(Graphics graphics) {
        if (state == 1) {
            for (int i = 0; i < effects.length; i++) {
                if (effectActive[i]) {
                    effects[i].draw(graphics, 0, 0);
                }
            }
            int x = stepX + cursorCol * cellSize;
            int y = boardY + cursorRow * cellSize;
            // Centres the cursor on the cell, so a 22-pixel-wide sprite starts 2 pixels left of
            // the cell.
            cursorSprite.setOffset(x - (cursorSprite.getWidth() - 18 >> 1), y - (cursorSprite.getHeight() - 18 >> 1));
            cursorSprite.draw(graphics, 0, 0);
        }
    }

    /**
     * The board of game 16 with its cover while it is revealed, then the effects and the cursor;
     * game 17 draws itself through PicrossScreen.
     */
    private void paintState(Graphics graphics) {
        if (phase == 16) {
            drawBoard(graphics);
            drawBoardOverlay(graphics);
        }
    }


    private void drawBoard(Graphics graphics) {
        drawBoard(graphics, board);
    }

    /*
     * Sets up and finishes the rounds of a group of minigames, picked by `category` and `gameIndex`,
     * keeping every round's state in fields that other classes can reach. `setupGame` resets the
     * shared layout and input, then hands off by category to a setup method. `setupMathGame` builds a
     * different board for each of its four games: a keypad, groups of items to count, a grid of
     * numbers, or two rows of choices. `endRound` takes each new record in a call of its own before it
     * goes to the menu or the next round. `paintOverlay` draws a score and timer for game 16 only,
     * according to `displayMode`.
     */

    /**
     * Only game 16 draws anything here. Mode 0 draws the score alone, modes 1, 2 and 5 draw the
     * score and the timer, and any other mode draws nothing.
     */
    private void drawOverlay(Graphics graphics) {
        switch (state) {
            case 0:
                if (phase == 16) {
                    paintScore(graphics);
                }
                return;
            case 1:
            case 2:
            case 5:
                if (phase == 16) {
                    paintScore(graphics);
                    paintTimer(graphics);
                }
                return;
            default:
                break;
        }
    }

    /** The hits so far, at the top right of the play area. */
    private void paintScore(Graphics graphics) {
        GameCanvas.drawText(0, graphics, "" + difficulty2, 172, 26, 24);
    }

    /** The time left in whole seconds, at the top left of the play area. */
    private void paintTimer(Graphics graphics) {
        GameCanvas.drawText(0, graphics, "" + progressValue / 20, 4, 26, 20);
    }


    public final void endRound() {
        // Each new record is taken in a call of its own before the round really ends.
        if (!firstTickDone && frameCounter2 < offsetY) {
            firstTickDone = true;
            frameCounter2 = offsetY;
            return;
        }
        // The profile's high score counts only outside practice mode.
        if (!GameCanvas.practiceMode && !highRecorded && difficulty < GameCanvas.records.totalPoints) {
            highRecorded = true;
            difficulty = GameCanvas.records.totalPoints;
            return;
        }
        if (!GameCanvas.practiceMode) {
            // The tip needs a non-empty text 287 and no open dialog, and `gamesPlayed` must be a
            // multiple of 4 (0, 4, 8, ...). Each time it shows, `rewards` goes up by one.
            if (GameCanvas.texts[287].length() > 0 && GameCanvas.dialogId == -1 && GameCanvas.profile.gamesPlayed % 4 == 0) {
                GameCanvas.showTip = true;
                GameCanvas.profile.rewards++;
            }
            GameCanvas.setScreen(GameCanvas.menuScreen);
            return;
        }
        // In practice mode the round count moves on and the next round starts right away, with no
        // trip to the menu.
        GameCanvas.roundIndex++;
        game.nextRound();
    }

    /**
     * This and the three methods below always return the constant 0.
     */
    public static int horizontalExtent() {
        return 0;
    }

    public static int verticalExtent() {
        return 0;
    }

    public static int horizontalShift() {
        return 0;
    }

    public static int verticalShift() {
        return 0;
    }

    private void initMode() {
        // These layout values are fixed for every game. `lineCount` and `lastLine` are taken from
        // `rowCount` at this moment.
        goalValue = 24;
        boardHeight = panelHeight;
        clipHeight = panelHeight - 1;
        leftMargin = 20;
        bonusPoints = 136;
        // Input and `phase` are reset before the category setup runs. An unknown category gets
        // only this common reset.
        GameCanvas.clearKeys();
        GameCanvas.inputState = 0;
        phaseTick = 0;
        selected = -1;
        switch (gameType) {
            case 0:
                setupLogicGame();
                return;
            case 1:
                setupMemoryGame();
                return;
            case 2:
                setupMathGame();
                return;
            case 3:
                setupObservationGame();
                break;
            default:
                break;
        }
    }

    /**
     * Only `gameIndex` 0, 6, 10 and 13 build a board; any other index returns with nothing set up.
     */
    private void setupMathGame() {
        switch (phase) {
            case 0: {
                // Both answers start at `Integer.MIN_VALUE`. `answer` is saved as `originalAnswer`
                // right after `pickAnswer` runs.
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                pickAnswer();
                originalAnswer = answer;
                // Variants 0 and 1 swap in `answerValues[0]` or `answerValues[1]` as the answer.
                // Variant 2 keeps the answer that was picked.
                variant = GameCanvas.random(3);
                if (variant == 0) {
                    answer = operands[0];
                } else if (variant == 1) {
                    answer = operands[1];
                }
                cells = new AnimatedSprite[10];
                // Shift binds looser than minus, so this is (176 - panelWidth) / 2. For example, a
                // `panelWidth` of 120 gives 28.
                int left = 176 - areaWidth >> 1;
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = new AnimatedSprite(effect);
                }
                cells[0].setOffset(left + 27, 144);
                int top = cells[0].offsetY - 22;
                // 3x3 keypad above the first sprite
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // The keypad rises from sprite 0: each column is 25 px to the right and
                        // each row 22 px higher. For example, `sprites[9]` (row 2, col 2) lands at
                        // (left+77, top-44).
                        cells[1 + row * 3 + col].setOffset(left + 27 + col * 25, top - row * 22);
                    }
                }
                selected = -1;
                return;
            }
            case 6: {
                clearInput();
                answer = 0;
                guess = Integer.MIN_VALUE;
                cellWidth = colorImages[0].width;
                // One cell is tall enough to hold an item image stacked on its paired image.
                cellHeight = colorImages[0].height + colorImages[1].height;
                int total = 0;
                cardBase = 1024;
                int maxPerGroup = 4;
                int count;
                switch (GameCanvas.difficulty) {
                    case 0: {
                        groupSizes = new int[2];
                        // Two groups. Count is 3 + random(5), capped at 8, which is 4 per group.
                        count = 3 + GameCanvas.random(4 * groupSizes.length - 3);
                        total = Math.min(count, 4 * groupSizes.length);
                        break;
                    }
                    case 1: {
                        groupSizes = new int[3];
                        maxPerGroup = 5;
                        // `limit` grows with level up to 15. Once it reaches 11, 4 is taken off
                        // the random range. For example, level 7 gives limit 12 and count 4 +
                        // random(8), and the total is capped at 15.
                        int limit = Math.min(5 + level, 5 * groupSizes.length);
                        int reserve = 0;
                        if (limit >= 5 * groupSizes.length - 4) {
                            reserve = 4;
                        }
                        count = 4 + GameCanvas.random(limit - reserve);
                        total = Math.min(count, 5 * groupSizes.length);
                        break;
                    }
                    case 2: {
                        groupSizes = new int[4];
                        maxPerGroup = 6;
                        // Four groups of up to 6 each. `limit` is at most 24, and the reserve of 4
                        // starts only at level 10, when `limit` reaches 20.
                        int limit = Math.min(10 + level, 6 * groupSizes.length);
                        int reserve = 0;
                        if (limit >= 6 * groupSizes.length - 4) {
                            reserve = 4;
                        }
                        count = 5 + GameCanvas.random(limit - reserve);
                        total = Math.min(count, 6 * groupSizes.length);
                        break;
                    }
                    default:
                        break;
                }
                // Spread the total over the groups; the last one takes what is left.
                int left = total;
                for (int i = 0; i < groupSizes.length; i++) {
                    if (i == groupSizes.length - 1) {
                        groupSizes[i] = left;
                    } else {
                        // The share is always total / group count, not divided by the groups still
                        // to fill, and it is capped at `maxPerGroup`. For example, a total of 8
                        // over 2 groups gives min(4 + random(4), 4) = 4 and leaves 4 for the last
                        // group.
                        int size = Math.min(left / groupSizes.length + GameCanvas.random(left / groupSizes.length), maxPerGroup);
                        groupSizes[i] = size;
                        left = left - size >= 0 ? left - size : 0;
                    }
                    answer += groupSizes[i];
                }
                // If the last group is over the cap, one item moves to the first group that has
                // room. The answer is then summed again so it matches the sizes.
                if (groupSizes[groupSizes.length - 1] > maxPerGroup) {
                    groupSizes[groupSizes.length - 1]--;
                    for (int i = 0; i < groupSizes.length - 1; i++) {
                        if (groupSizes[i] < maxPerGroup) {
                            groupSizes[i]++;
                            break;
                        }
                    }
                    answer = 0;
                    for (int i = 0; i < groupSizes.length; i++) {
                        answer += groupSizes[i];
                    }
                }
                hiddenGroup = GameCanvas.random(groupSizes.length);
                // The answer becomes the total of every group except `hiddenGroup`.
                answer -= groupSizes[hiddenGroup];
                revealIndex = 0;
                loadColumn(revealIndex);
                boxFrames = new SpriteImage[groupSizes.length];
                groupShadows = new SpriteImage[groupSizes.length];
                for (int i = 0; i < groupSizes.length; i++) {
                    int kind = GameCanvas.random(3);
                    // `kind` picks a pair of images: image 2*kind and the one after it. For
                    // example, kind 1 gives images 2 and 3.
                    boxFrames[i] = colorImages[kind << 1];
                    groupShadows[i] = colorImages[(kind << 1) + 1];
                }
                bouncerPos = new int[2];
                // Starts one digit-height above `marginTop`.
                bouncerPos[1] = goalValue - frameSet[0].height;
                isDone = false;
                hiddenCount = 0;
                finished = false;
                wrapText(GameCanvas.texts[253]);
                return;
            }
            case 10: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                pickAnswer();
                variant = 2;
                columns = 1;
                columnCount = 3;
                // Difficulty 0 uses one row of 3 + level/4 columns, up to 7. Difficulty 1 uses two
                // rows of 2 + level/4, up to 5. Difficulty 2 uses two rows of 2 + level/2, up to
                // 6. For example, difficulty 2 at level 5 gives 2x4 = 8 cells.
                switch (GameCanvas.difficulty) {
                    case 0:
                        columnCount += level >> 2;
                        columnCount = Math.min(7, columnCount);
                        break;
                    case 1:
                        columns = 2;
                        columnCount = 2;
                        columnCount += level >> 2;
                        columnCount = Math.min(5, columnCount);
                        break;
                    case 2:
                        columns = 2;
                        columnCount = 2;
                        columnCount += level >> 1;
                        columnCount = Math.min(6, columnCount);
                        break;
                    default:
                        break;
                }
                cellSize2 = 20;
                grid2 = new int[columns][columnCount];
                cardStates = new int[columns * columnCount];
                cellKinds = new int[columns * columnCount];
                // The numbers are kept as strings and parsed back for each compare. The answer
                // goes in first, so every later number must differ from it.
                Vector values = new Vector<>();
                values.addElement("" + answer);
                // Fill the other cells with distinct numbers close to the answer.
                for (int cell = 1; cell < columns * columnCount; cell++) {
                    boolean searching = true;
                    while (searching) {
                        GameCanvas.random(100);
                        int candidate;
                        int base;
                        int range;
                        if (answer > 10 && answer < 90) {
                            // For answers from 11 to 89, the first half of the cells plus one try
                            // answer-10, answer or answer+10. A value already taken falls back to
                            // the wider window.
                            if (cell < (columns * columnCount >> 1) + 1) {
                                candidate = answer - 10 + GameCanvas.random(3) * 10;
                                boolean taken = false;
                                for (int i = 0; i < values.size(); i++) {
                                    if (candidate == Integer.parseInt((String) values.elementAt(i))) {
                                        taken = true;
                                        break;
                                    }
                                }
                                if (taken) {
                                    candidate = answer - (columns * columnCount >> 1) + GameCanvas.random(columns * columnCount + 2);
                                }
                            } else {
                                // The window starts half the cell count below the answer and spans
                                // the cell count + 2. For example, 6 cells and answer 40 give 37
                                // to 44.
                                base = answer - (columns * columnCount >> 1);
                                range = columns * columnCount + 2;
                                candidate = base + GameCanvas.random(range);
                            }
                        } else {
                            // Small answers draw from 1 up to the cell count + 6. Answers of 90 or
                            // more draw from 80 to 99.
                            if (answer <= 10) {
                                base = 1;
                                range = columns * columnCount + 6;
                            } else {
                                base = 80;
                                range = 20;
                            }
                            candidate = base + GameCanvas.random(range);
                        }
                        int value;
                        // The value is capped at 99 and rejected if it equals the answer or is
                        // already listed. The loop keeps drawing until it finds a new value.
                        if ((value = Math.min(99, candidate)) != answer) {
                            boolean taken = false;
                            for (int i = 0; i < values.size(); i++) {
                                if (value == Integer.parseInt((String) values.elementAt(i))) {
                                    taken = true;
                                    break;
                                }
                            }
                            if (!taken) {
                                values.addElement("" + value);
                                searching = false;
                            }
                        }
                    }
                }
                // Deal the numbers to the cells in random order.
                for (int cell = 0; cell < columns * columnCount; cell++) {
                    // Each pick is removed from the list, so every value lands in exactly one
                    // cell, the answer included, in a random place.
                    int pick = GameCanvas.random(values.size());
                    int value = Integer.parseInt((String) values.elementAt(pick));
                    cellKinds[cell] = value;
                    values.removeElementAt(pick);
                    cardStates[cell] = 0;
                }
                cells = new AnimatedSprite[columns * columnCount];
                for (int cell = 0; cell < columns * columnCount; cell++) {
                    cells[cell] = new AnimatedSprite(effect);
                    cells[cell].playSequence(0, 1);
                }
                // Every cell takes the first sprite's size before `layoutCells` places them.
                cellWidth = cells[0].getWidth();
                cellHeight = cells[0].getHeight();
                layoutPieces();
                bouncerPos = new int[2];
                bouncerPos[0] = 0;
                bouncerPos[1] = 0;
                cursor = 0;
                finished = false;
                lives = 3;
                openCount = 0;
                return;
            }
            case 13: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                step = 0;
                int range = 0;
                int choiceCount = 2;
                clearInput();
                panValues = new int[2][];
                // One of the two rows is chosen. Difficulty 0 always forces row 0.
                activePan = GameCanvas.random(2);
                gamePhase = 4;
                int base = 1;
                switch (GameCanvas.difficulty) {
                    case 0:
                        range = 20;
                        // Difficulty 0 always gets 2 choices. Difficulty 1 gets 2 at levels 0 and
                        // 1 and 3 after that. Difficulty 2 always gets 3.
                        choiceCount = Math.min(2 + (level >> 1), 2);
                        activePan = 0;
                        gamePhase = 3;
                        base = 1 + level;
                        break;
                    case 1:
                        range = 50;
                        choiceCount = Math.min(2 + (level >> 1), 3);
                        base = 20;
                        break;
                    case 2:
                        base = 40;
                        range = 100;
                        choiceCount = Math.min(4 + (level >> 1), 3);
                        break;
                    default:
                        break;
                }
                // `half` is capped at 98, so `answer` (2*half) stays at or below 196 while both
                // rows are filled from `half`. `answer` is overwritten by the picked choice
                // further on.
                int half = Math.min(base + GameCanvas.random(Math.min(range, 49)), 98);
                answer = half << 1;
                panValues[0] = new int[choiceCount];
                fillChoices(half, panValues[0]);
                GameCanvas.shuffle(panValues[0]);
                panValues[1] = new int[choiceCount];
                fillChoices(half, panValues[1]);
                GameCanvas.shuffle(panValues[1]);
                int picked;
                // The loop draws entries until one is nonzero. If that entry is positive, its
                // first match in the row is set to -1, and `remaining` counts the other entries.
                do {
                    picked = panValues[activePan][GameCanvas.random(panValues[activePan].length)];
                } while (picked == 0);
                if (picked > 0) {
                    for (int i = 0; i < panValues[activePan].length; i++) {
                        if (panValues[activePan][i] == picked) {
                            panValues[activePan][i] = -1;
                            break;
                        }
                    }
                }
                step = panValues[activePan].length - 1;
                // x 88 is half of the 176 width used to centre the keypad.
                effect.setOffset(88, 80);
                answer = picked;
                effect.setFrame(0);
                wrapText(GameCanvas.texts[264]);
                return;
            }
            default:
                return;
        }
    }

    /*
     * Sets up rounds for a group of small puzzle games: prepareBoard and preparePuzzle switch on phase
     * and fill the shared public fields from GameCanvas.difficulty and difficulty2, and other code
     * reads those fields afterwards. In each round guess is reset to Integer.MIN_VALUE and answerIndex
     * ends up holding the expected answer, for example a count, a slot index or a smallest value. The
     * same arrays (bouncerPos, colLengths, cells, grid2, gridIndices) are reused with a different
     * layout in each phase, so their meaning depends on which phase built them last. Some phases
     * finish by calling saveProgress with an entry from GameCanvas.resourceIds.
     */

		/**
		 * Builds one round of phase 5, 8, 11 or 15. Phases 5 and 15 break out of the switch so
		 * they reach the shared tail that clears finished and calls saveProgress. Phases 8 and 11
		 * return early and skip it, and any other phase returns without changing anything.
		 */
		private void setupLogicGame() {
    	switch (phase) {
	    		case 5: {
		    				answer = Integer.MIN_VALUE;
							guess = Integer.MIN_VALUE;

		    				bouncerPos = new int[2];
		    				colSums = new int[2];

		    				lowIndex = 0;
		    				highIndex = 1;

		    				// The random offset is the area width minus the sprite width, so the
		    				// sprite's right edge stays within leftMargin + bonusPoints. The y
		    				// offset is bounded the same way using boardHeight and goalValue.
		    				bouncerPos[lowIndex] = leftMargin + GameCanvas.random(bonusPoints - frameSet[0].width);
			                bouncerPos[highIndex] = goalValue + GameCanvas.random(boardHeight - frameSet[0].height);

		    				setPosition(bouncerPos[lowIndex], bouncerPos[highIndex]);

		    				finished = false;

		    				// Steps cyclically through shapeIds: after the last entry column wraps
		    				// to 0, so rounds go through the shapes in order.
		    				step++;

		    				if (step >= shapeIndices.length)
		    					step = 0;
		    				int index = shapeIndices[step];

		    				cellWidth = 96;
		    				cellHeight = 96;

		    				colSums[0] = leftMargin + GameCanvas.random(bonusPoints - cellWidth - frameSet[0].width);
			                // The y range leaves one frame height above and one below the 96-pixel
			                // area, which is why the frame height is added and twice it is
			                // subtracted from boardHeight.
			                colSums[1] = goalValue + frameSet[0].height + GameCanvas.random(boardHeight - cellHeight - (frameSet[0].height << 1));

			                missCount = 4;
			                moves = new int[missCount];

			                	// The candidates are the numbers 1 to 25 except the current shape,
			                	// stored as strings. That leaves 24, so four draws without
			                	// replacement give four distinct wrong choices.
			                	Vector choicesvec = new Vector();

			                	// every shape number except the current one may be a wrong choice
			                	int k = 1;

			                	while (k <= 25) {

			                		if (k != index) {
			                			choicesvec.addElement(k + "");
			                		}

			                		k++;

			                	}

			                	int p = 0;

			                	// Removing each drawn element stops the same wrong choice from
			                	// being drawn twice.
			                	while (p < 4) {
			                		int j = GameCanvas.random(choicesvec.size());
			                		moves[p++] = Integer.parseInt((String)choicesvec.elementAt(j));
			                		choicesvec.removeElementAt(j);

			                	}
			                	int i = GameCanvas.random(4);

			                	// One random slot is overwritten with the correct shape. For
			                	// example, with index 7 and i = 2, cardSequence[2] becomes 7 and
			                	// answerIndex is 2.
			                	moves[i] = index;

			                answer = i;

			                gamePhase = 4;
			                // loadShape runs before digitSums is read, and the length of digitSums
			                // decides how many points are built below.
			                loadShape();

			                // digitSums holds x, y pairs one after another, so half its length is
			                // the number of points. Each point is moved up and left by half a
			                // frame so the sprite is centred on it.
			                pathPoints = new int[digitSums.length >> 1][2];

			                cardValues = new int[digitSums.length >> 1];

			                shuffleOrder(cardValues);

			                switch (GameCanvas.difficulty) {
				                case 0:

								for (int j = 0; j < pathPoints.length; j++) {
									pathPoints[j][0] = digitSums[j << 1] - (frameSet[0].width >> 1);
									pathPoints[j][1] = digitSums[(j << 1) + 1] - (frameSet[0].height >> 1);
								}
					            break;

				            case 1:
				            case 2: {
				            	// On the two higher levels the points are visited in the order
				            	// given by cardValues, not in their stored order.
				            	shuffleOrder(cardValues);
				            	for (int j = 0; j < pathPoints.length; j++) {
				            		int n2 = cardValues[j];

				            		pathPoints[j][0] = digitSums[n2 << 1] - (frameSet[0].width >> 1);
				            		pathPoints[j][1] = digitSums[(n2 << 1) + 1] - (frameSet[0].height >> 1);
				            	}
				            }
				            break;
		            }

		    				gamePhase = 4;
		    				break;
	    		}
		    		case 8: {
		    				clearInput();

		    				columns = 4;
		    				columnCount = 4;

		    		        // Makes a 4 by 4 board with every cell at Integer.MIN_VALUE, so any
		    		        // cell placePiece does not fill stays below zero and is skipped when
		    		        // the sprites are built.
		    		        grid2 = new int[columns][columnCount];
		    		        gridIndices = new int[columns][columnCount];

		    				answer = Integer.MIN_VALUE;
							guess = Integer.MIN_VALUE;

							for (int i = 0; i < columns; i++) {
		                        for (int j = 0; j < columnCount; j++) {
		                        	grid2[i][j] = Integer.MIN_VALUE;
		                        	gridIndices[i][j] = Integer.MIN_VALUE;
		                        }
		                    }

			        		int num2 = 0;
			        		switch (GameCanvas.difficulty) {
				    			case 0:
				    				// Example: level 0 with difficulty2 = 5 gives 2 + 2 = 4 pieces
				    				// of a single kind (num2 = 1). Level 1 with difficulty2 = 4
				    				// gives 3 + 2 = 5 pieces and num2 = min(1 + 1, 2) = 2.
				    				missCount = 2 + (difficulty2 >> 1);
				    				num2 = 1;
				    				missCount = Math.min(6, missCount);
				    				break;
				    			case 1:
				    				missCount = 3 + (difficulty2 >> 1);
				    				num2 = Math.min(1 + (difficulty2 >> 2), 2);
				    				missCount = Math.min(8, missCount);
				    				break;
				    			case 2:
				    				missCount = 3 + (difficulty2 >> 1);
				    				num2 = 1 + (difficulty2 >> 1);
				    				missCount = Math.min(8, missCount);
				    				break;
			        		}

			        		// Grows by 5 for each piece after the first: 5 pieces give 20 + (4 *
			        		// 250) / 50 = 40.
			        		cellSize2 = 20 + (((missCount - 1) * 250) / 50);

			        		num2 = Math.min(3, num2);

			        		int num = 0;

			        		// Each attempt asks for a kind from GameCanvas.random(num2 + 1) and
			        		// counts only the attempts where placePiece returns true. missCount
			        		// then becomes the number placed, so the arrays below are sized by
			        		// successes and not by attempts.
			        		for (int i = 0; i < missCount; i++) {
			        			if (placePiece(GameCanvas.random(num2 + 1)))
			        				num++;
			        		}

			        		missCount = num;

                		groupSizes = new int[missCount];
                		cells = new AnimatedSprite[missCount];
                		colLengths = new int[missCount];

                		int n = 0;

                		// number of edge pieces given a delay on the middle level
                		int down = 0;

                		// Scans rows and then columns, so the pieces are numbered in row order.
                		// The kind of each piece is saved in rowLengths and used as the sprite's
                		// sequence, starting on a random frame.
                		for (int i = 0; i < columns; i++) {
                			for (int j = 0; j < columnCount; j++) {
                				if (gridIndices[i][j] >= 0) {

                					groupSizes[n] = gridIndices[i][j];
                					cells[n] = new AnimatedSprite(effect);
                					cells[n].playSequence(groupSizes[n], 0);
                					cells[n].setFrame(GameCanvas.random(cells[n].getFrameCount()));

                                    switch (GameCanvas.difficulty) {

	                                    case 0:

	                                    	colLengths[n] = 0;
	                                        break;

                                    	case 1:
                                    	// On the middle level only the first two pieces found in
                                    	// the first or last column (index j) get a delay of 60 +
                                    	// random(100); all other pieces start at once.
                                    	if (j == 0 || j == columnCount - 1) {
                                    		if (down < 2) {
                        						colLengths[n] = 60 + GameCanvas.random(100);
                        						down++;
                                    		} else
                                    			colLengths[n] = 0;
	                                    } else{

		                                    colLengths[n] = 0;
	                                    }

	                                    break;
                                    case 2:
                                    	// On the hardest level every piece gets a delay: edge
                                    	// pieces 60 + random(100), inner pieces 60 + random(15).
                                    	if (j == 0 || j == columnCount - 1) {

	                                    	colLengths[n] = 60 + GameCanvas.random(100);
	                                    }

                                    	else {
                                    		colLengths[n] = 60 + GameCanvas.random(15);
                                    	}

	                                    break;
                                    }

                    				n++;
                				}
                			}
                		}

                		// Picks the kind of a random placed piece, so the asked-for kind always
                		// occurs at least once. The answer is how many pieces share it: kinds {0,
                		// 2, 0, 1} with boardOffset 0 give answerIndex 2.
                		effectAnimation = groupSizes[GameCanvas.random(groupSizes.length)];

                		int k = 0;

                		for (int i = 0; i < groupSizes.length; i++) {
                			if (groupSizes[i] == effectAnimation)
                				k++;
                		}

                		answer = k;

		    			return;
		    		}

		            case 11: {
		            	clearInput();

		            	int typeCount = 2;
		            	waitTime = 6;
		                int delta = 4;
		                cardGap = 4;

		                int value = 0;

		                switch (GameCanvas.difficulty) {
		                    case 0:
		                        typeCount = 2;
			                    // Level 0: 12 rows of 9 cells, 2 card types, delta from 4 upward.
			                    // Level 1 uses 16 rows and 3 types, level 2 uses 20 rows of 7
			                    // cells and 5 types.
			                    flipDuration = 6 * 2;
			                    cellSize2 = 22 - (difficulty2 >> 1);
			                    delta = 4 + GameCanvas.random(flipDuration);
			                    dealIndex = 10 >> 1;
			                    cardGap = 9;

			                    break;

		                    case 1:
		                        typeCount = 3;
			                    flipDuration = 4 * 4;
			                    cellSize2 = 20 - (difficulty2 >> 1);
			                    delta = 4 + (1 + GameCanvas.random(difficulty2 + 6));
			                    cardGap = 9;
			                    dealIndex = 16 >> 1;

			                    break;

		                    case 2:
		                        typeCount = 5;
			                    flipDuration = 5 * 4;
			                    cellSize2 = 19 - (difficulty2 >> 1);
			                    delta = 4 + (3 + GameCanvas.random(difficulty2 + 6));
			                    cardGap = 7;
			                    dealIndex = 20 >> 1;

			                    break;
		                }

		                // The number of cells to place is delta, capped at dealIndex * cardGap.
		                // For example, level 0 gives min(5 * 9, delta) = min(45, delta), so delta
		                // 10 places 10 cells.
		                value = Math.min(dealIndex * cardGap, delta);

		                typeCount = Math.min(typeCount, 5);

		                // Whatever the level and difficulty2 give, cellSize2 never falls below 15.
		                cellSize2 = Math.max(15, cellSize2);

		                step = 0;

		                blockImgs = new SpriteImage[flipDuration];
		                grid2 = new int[flipDuration][cardGap];
		                gridIndices = new int[flipDuration][1];

		                // Every row gets one random card type, and its sprite in gridSprites is
		                // the card image for that type.
		                for (int i = 0; i < flipDuration; i++) {
		                    for (int j = 0; j < cardGap; j++) {
		                        grid2[i][j] = 0;
		                    }

		                    gridIndices[i][0] = GameCanvas.random(typeCount);

		                    blockImgs[i] = cardImages[gridIndices[i][0]];
		                }

			                // retry until each cell has been placed
			                for (int i = 0; i < value; i++) {

			                	boolean isOk = false;
			                	while (!isOk) {
			                		GameCanvas.random(flipDuration);
			                		isOk = placeRandomCell();

			                	}

			                }

		                clearing = false;

		                phaseTick = 0;

		                finished = false;

		              // Both the expected answer and cardWidth are the number of cells placed.
		              answer = value;

		                blocksLeft = value;

		                guess = Integer.MIN_VALUE;

		                return;
		            }

		            case 15: {
	    				answer = Integer.MIN_VALUE;
						guess = Integer.MIN_VALUE;

						int kindCount = 2;
						figureCount = 5;
						int speedBonus = 0;

		        		switch (GameCanvas.difficulty) {
			    			case 0:
			    				// figureCount starts at 5. For example, level 0 with difficulty2 =
			    				// 3 gives 5 + 2 = 7, and level 2 with difficulty2 = 4 gives 10 + 8
			    				// = 18, then 18 + 4 + 2 = 24, with speedBonus 4 * 2 = 8.
			    				figureCount += (difficulty2 >> 1) << 1;
			    				figureCount = Math.min(14, figureCount);
			    				break;
			    			case 1:
			    				figureCount = 7 + ((difficulty2 >> 1) << 1);
			    				speedBonus = 0 + difficulty2;
			    				kindCount = 3;
			    				figureCount = Math.min(37, figureCount);
			    				break;
			    			case 2:
			    				figureCount = 10 + difficulty2 * 2;
			    				speedBonus = 0 + difficulty2 * GameCanvas.difficulty;
			    				kindCount = 4;

			    				if (difficulty2 > 0)
			    					figureCount = figureCount + difficulty2 + (difficulty2 >> 1);
			    				break;
		        		}

		        		// Clamps: speed bonus at most 30, at most 4 kinds, at most 42 figures. The
		        		// per-figure arrays below are sized after these clamps.
		        		int bonus = Math.min(speedBonus, 30);
		        		int kinds = Math.min(kindCount, 4);
		        		figureCount = Math.min(figureCount, 42);

		        		gamePhase = kinds;

		        		animOffsets = new int[figureCount];

		        		animTimes = new int[kinds];

		        		int[] animCounts = new int[kinds];

		        		// These three arrays are interleaved: entry 2i holds figure i's x value
		        		// and entry 2i + 1 its y value. colLengths holds the two speeds.
		        		bouncerPos = new int[figureCount << 1];
		        		colLengths = new int[figureCount << 1];

		        		bouncerSpeed = new int[figureCount << 1];

		        		// animTimes is the identity list of kinds; animCounts tracks how many
		        		// figures of each kind have been dealt so far.
		        		for (int i = 0; i < animTimes.length; i++) {
		        			animTimes[i] = i;
		        		}

		        		// The figures' x and y limits come from panelWidth and panelHeight.
		        		// maxPositionX takes the sprite height and minPositionY the sprite width.
		        		int minPositionX = 88 - (areaWidth >> 1) + 20;
		                int maxPositionX = leafSprites[0].getHeight();
		                int minPositionY = 24 + leafSprites[0].getWidth();
		                int maxPositionY = panelHeight;

		        		int maxRenderPass = 0;
		        		cells = new AnimatedSprite[figureCount];

		        		int nc = GameCanvas.random(kinds);

		           	 for (int i = 0; i < figureCount; i++) {
		           		int j;

		        		int shakePuzzleShake1 = 3 + GameCanvas.random(20) + bonus;
		        		// horizontal and vertical speeds in fixed point
		        		colLengths[i << 1] = GameCanvas.fixedDiv(shakePuzzleShake1 << 8, 1 << 16);
		        		j = GameCanvas.random(2);

		        		if (j == 1) {
		        			colLengths[i << 1] = -colLengths[i << 1];
		        		}

		        		colLengths[(i << 1) + 1] = GameCanvas.fixedDiv((30 + GameCanvas.random(40)) << 8, 1 << 16);

		        		// The random x range removes the speed value, the bonus, 20 and the sprite
		        		// size from the panel width. The y position falls within the upper half of
		        		// panelHeight, measured from minPositionY.
		        		bouncerPos[i << 1] = minPositionX + bonus + GameCanvas.random(areaWidth - shakePuzzleShake1 - bonus - 20 - maxPositionX);
		        		bouncerPos[(i << 1) + 1] = minPositionY + GameCanvas.random(maxPositionY >> 1);

		        				// Kind for the last figure: w is the first kind with the highest
		        				// count u. If some kind has exactly u - 1, the last figure goes to
		        				// w to widen the lead, as with counts {3, 2, 3}, which become {4,
		        				// 2, 3}. Otherwise the kind is random.
		        				if (i == figureCount - 1) {
		        					int k = 0;

		        					int u = 0, w = 0;

		        					for (j = 0; j < animCounts.length; j++) {
		        						u = Math.max(animCounts[j], u);
		        					}

		        					for (j = 0; j < animCounts.length; j++) {
		        						if (animCounts[j] == u) {
		        							w = j;
		        							break;
		        						}
		        					}

		        					for (j = 0; j < animCounts.length; j++) {
		        						if (animCounts[j] == u - 1) {

		    		        				animOffsets[i] = animTimes[w];
		    		        				k = 1;
		    		        				break;
		        						}
		        					}

		        					if (k == 0) {
		        						animOffsets[i] = animTimes[GameCanvas.random(kinds)];
		        					}
		        				} else {

		        					// The first `kinds` figures take kinds 0, 1, 2 and so on in
		        					// order, so every kind appears at least once.
		        					if (i < animTimes.length) {
		        						animOffsets[i] = animTimes[i];
		        					} else {
		        						int k = 0;
		        						// With more than 10 figures, a middle figure goes to the
		        						// preferred kind nc whenever some other kind's count is
		        						// within 2 of nc's count; otherwise it gets a random kind.
		        						if (figureCount > 10) {
		        							for (j = 0; j < kinds; j++) {
		        								if (j == nc)
		        									continue;
		        								if (Math.abs(animCounts[nc] - animCounts[j]) < 3) {
		        									k = 1;
		        									animOffsets[i] = nc;

		        									break;
		        								}
		        							}
		        						}

		        						if (k == 0)
		        							animOffsets[i] = animTimes[GameCanvas.random(kinds)];
		        						}
		        					}

		        					// Adds the chosen kind to the running count before the next
		        					// figure decides its kind.
		        					for (j = 0; j < animTimes.length; j++) {

		        						if (animOffsets[i] == animTimes[j]) {

		        							animCounts[j]++;
		        							break;
		        						}
		        					}

		        					// Each figure's sprite is copied from the leaf sprite of its
		        					// kind, with one of two sequences chosen at random and a
		        					// random starting frame.
		        					cells[i] = new AnimatedSprite(leafSprites[animOffsets[i]]);
			            			cells[i].playSequence(GameCanvas.random(2), 0);
			            			cells[i].setFrame(GameCanvas.random(cells[i].getFrameCount()));

		        					// After the last figure, maxRenderPass becomes the first kind
		        					// with the highest count; that kind is the round's answer.
		        					if (i == figureCount - 1) {
		        						shakePuzzleShake1 = 0;

		        						for (j = 0; j < animCounts.length; j++) {
		        							shakePuzzleShake1 = Math.max(animCounts[j], shakePuzzleShake1);
		        						}

		        						for (j = 0; j < animCounts.length; j++) {
		        							if (animCounts[j] == shakePuzzleShake1) {
		        								maxRenderPass = j;
		        								break;
		        							}
		        						}
		        					}
		        				}

		           	 answer = maxRenderPass;
		           	 break;
		            }

		            default:
		                return;
		        }

				finished = false;

				// Reached only by phases 5 and 15, after their round is fully built.
				wrapText(GameCanvas.texts[257]);
			}

		/**
		 * Builds one round of phase 1, 3, 4 or 9 into the shared fields. Phases 1, 3 and 4 end
		 * with saveProgress; phase 9 instead sets up its sprites and layout.
		 */
		private void setupMemoryGame() {
    	switch (phase) {
	    	case 1: {
	    		clearInput();

	    		cellWidth = iconFrames[0].width;
	    		cellHeight = iconFrames[0].height;

	    	    missCount = 2;

	            bouncerPos = new int[2];

	            // Sets a random direction of +1 or -1 in bouncerPos[0] and a zero second value.
	            bouncerPos[0] = (GameCanvas.random(2) == 0) ? 1 : -1;
	            bouncerPos[1] = 0;

	            switch (GameCanvas.difficulty) {
		    			case 0:

		    				missCount = 2;
		                    // Example: level 1 with difficulty2 = 4 gives 3 icon kinds, 5 columns
		                    // (columnCount) and 3 rows (columns), with at most 6 columns and 3
		                    // rows.
		                    columnCount = 2 + (difficulty2 >> 1);
		                    columns = 2;
		                    columnCount = Math.min(6, columnCount);
		                    columns = Math.min(3, columns);

		                    break;

		    			case 1:
		        			missCount = 3;
		                    columnCount = 3 + (difficulty2 >> 1);
		                    columns = 3 + difficulty2 / 8;
		                    columnCount = Math.min(6, columnCount);
		                    columns = Math.min(3, columns);

		                    break;

		    			case 2:

		        			missCount = 3 + (difficulty2 >> 2);
		                    columnCount = 4 + (difficulty2 >> 1);
		                    columns = 3 + difficulty2 / 8;
		                    columnCount = Math.min(6, columnCount);
		                    columns = Math.min(4, columns);

		                    break;
	            }

					int k = 0;
					int l = Math.max(6, 10 - (difficulty2 >> 2));
					// Here l = max(6, 10 - 1) = 9, so cellSize2 = (15 >> 1) * 9 - 4 = 59. The
					// result never falls below 20.
					cellSize2 = ((columnCount * columns) >> 1) * l - difficulty2;

					missCount = Math.min(4, missCount);
					cellSize2 = Math.max(20, cellSize2);

					// Centres the grid across a width of 176 and vertically around contentY.
					gridLeft = (176 - (cellWidth * columnCount)) >> 1;

					originY = contentY - ((cellHeight * columns) >> 1);

					ballFrames = new SpriteImage[columnCount * columns];
					arrowFrames = new SpriteImage[columnCount * columns];

					rowTopBorders = new SpriteImage[columnCount];
		        	bottomBorders = new SpriteImage[columnCount];

		    		boxImages = new SpriteImage[columns];
		    		cellImages = new SpriteImage[columns];

		          // index is the icon to find. Every cell gets a random icon, and if none of the
		          // earlier cells used it, the last cell is forced to it, so the answer is at
		          // least 1.
		          index = GameCanvas.random(missCount);

		          hiddenCount = 0;
		          answer = Integer.MIN_VALUE;
				  guess = Integer.MIN_VALUE;

	            for (int i = 0; i < (columnCount * columns); i++) {
	            	k = GameCanvas.random(missCount);

	            	// make sure the sought icon appears at least once
	            	if ((i == (columnCount * columns) - 1) && (hiddenCount == 0)) {
	            		k = index;
	            	}

	                ballFrames[i] = iconFrames[k];

	                arrowFrames[i] = tileImage;

		            if (k == index) {
		            	hiddenCount++;
		            }
	            }

	            for (int i = 0; i < columnCount; i++) {
	            	 rowTopBorders[i] = cursorFrame;
	                 bottomBorders[i] = cursor2;
	            }

	            for (int i = 0; i < columns; i++) {
	            	boxImages[i] = lineImages[0];
	            	cellImages[i] = lineImages[1];
	            }

	            cardBase = 0;
				finished = false;
				phaseTick = 0;

				// The expected answer is how many cells show the sought icon.
				answer = hiddenCount;

				wrapText(GameCanvas.texts[267]);
				break;
	    	}

		    		case 3:
		    			initChoices();

						answer = Integer.MIN_VALUE;
						guess = Integer.MIN_VALUE;

						// Picks a random entry of choices after initChoices has filled it; that
						// entry is the answer.
						index = GameCanvas.random(choices.length);

						hiddenCount = 0;

						answer = choices[index];

		    			wrapText(GameCanvas.texts[251]);

		    			break;

		    		case 4:

		    			answer = Integer.MIN_VALUE;
						guess = Integer.MIN_VALUE;

		    			switch (GameCanvas.difficulty) {
			    			case 0:
			    				// Example: level 1 with difficulty2 = 5 gives 3 + 2 = 5 lines. The
			    				// levels are capped at 4, 6 and 8 lines.
			    				lineCount = 2 + (difficulty2 >> 1);

			    				lineCount = Math.min(lineCount, 4);
			    				break;
			    			case 1:
			    				lineCount = 3 + (difficulty2 >> 1);

			    				lineCount = Math.min(lineCount, 6);
			    				break;
			    			case 2:
			    				lineCount = 4 + (difficulty2 >> 1);

			    				lineCount = Math.min(lineCount, 8);
			    				break;
		    			}

		    			// lineCount is set before initChoices and clearInput run.
		    			initChoices();

		    			clearInput();

		    			wrapText(GameCanvas.texts[261]);

		    			break;

		            case 9: {
		                answer = Integer.MIN_VALUE;

		                guess = Integer.MIN_VALUE;

		                columns = 2;
		                columnCount = 2;

		                int i = 0, j = 0;

		                cellIncrement = 1;

		                switch (GameCanvas.difficulty) {
		                    case 0:
		                        columns = 2;
		                        columnCount = 2 + (difficulty2 >> 1);
		                        columns = Math.min(2, columns);
		                        columnCount = Math.min(3, columnCount);
		                        cellSize2 = 8 + (columnCount * columns);

		                        break;

		                    case 1:
		                        columns = 2 + (difficulty2 / 6);
		                        columnCount = 3 + (difficulty2 >> 2);
		                        columns = Math.min(2, columns);
		                        columnCount = Math.min(4, columnCount);
		                        cellSize2 = 8 + (columnCount * columns);

		                        break;

		                    case 2:
		                        columns = 2;
		                        // Example: level 2 with difficulty2 = 3 gives 2 rows of 4, so 8
		                        // cells and cellSize2 = 8 + 8 = 16.
		                        columnCount = 3 + (difficulty2 / 3);
		                        columns = Math.min(2, columns);
		                        columnCount = Math.min(4, columnCount);
		                        cellSize2 = 8 + (columnCount * columns);

		                        break;
		                }

		                grid2 = new int[columns][columnCount];
		                cellKinds = new int[columns * columnCount];
		                cardStates = new int[columns * columnCount];

		                Vector v = new Vector();

		                // Math.min(1, 50) is 1, so with cellIncrement 1 the cells get the numbers
		                // 1 to rows times columns.
		                final int maxInt = Math.min(1, 50);
		                for (i = 0; i < columns * columnCount; i++) {
		                    v.addElement((maxInt + i) * cellIncrement + "");
		                }

		                // The first and last list entries are read before the list is emptied
		                // below: for 8 cells playerX is 1 and maxValue is 8.
		                playerX = Integer.parseInt((String) v.firstElement());

		                maxValue = Integer.parseInt((String) v.lastElement());

		                // deal the numbers to the cells in random order
		                for (i = 0; i < columns * columnCount; i++) {
		                    j = GameCanvas.random(v.size());

		                    cellKinds[i] = Integer.parseInt((String) v.elementAt(j));

		                    v.removeElementAt(j);

		                    cardStates[i] = 0;
		                }

		                // The expected first pick is the smallest number.
		                answer = playerX;

		                bouncerPos = new int[2];

		                bouncerPos[0] = 0;
		                bouncerPos[1] = 0;

		                cursor = 0;

		                cells = new AnimatedSprite[columns * columnCount];

		                for (i = 0; i < columns * columnCount; i++) {
		                	cells[i] = new AnimatedSprite(effect);
		                }

		                // The cell size comes from the first effect sprite, and layoutPieces runs
		                // only after the sizes and grid dimensions are known.
		                cellWidth = cells[0].getWidth();
		                cellHeight = cells[0].getHeight();

		                layoutPieces();

		                finished = false;
		                lives = 500 / 100;
		                openCount = 0;
		                break;
		            }

		            default:
		                break;
		        }
			}

    /*
     * Builds the randomized starting state for one round of a mini-game, picked by the phase field (2,
     * 7, 12 or 14) and scaled by GameCanvas.difficulty as a level from 0 to 2 and by difficulty2.
     * setupPhase fills shared public arrays such as moves, pathPoints, slots, shapeTypes, shapes,
     * positions, velocities, shapeAngles and hands, which other code reads afterwards. Each branch
     * hides one correct answer among random decoys and records where it went in chose. Each branch
     * then passes a text from GameCanvas.messages to wrapText. Phases 2 and 12 call loadShape before
     * they use its results, and column and difficulty2 carry over between calls.
     * Keeps the round state mostly in public fields so that other game code can read the arrays
     * setupPhase builds without accessors.
     */

    /**
     * Rebuilds the round for the current phase; GameCanvas.difficulty values other than 0, 1 and 2
     * keep the default values declared at the top of each branch.
     */
    private void setupObservationGame() {
        int count;
        switch (phase) {
            case 2: // '\002'
                hintCount = 0;
                cardBase = 0;
                cellWidth = 0;
                cellHeight = 0;
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                gamePhase = 4;
                count = 0;
                // For levels 0, 1 and 2 the switch below overwrites this draw: levels 0 and 1 keep
                // the path order and level 2 always reverses it.
                int reversed = GameCanvas.randomInt(2);

                switch (GameCanvas.difficulty) {
                    case 0: // '\0'
                        gamePhase = 3;
                        reversed = 0;
                        count = 20;
                        break;
                    case 1: // '\001'
                        gamePhase = 4;
                        reversed = 0;
                        count = 10;
                        break;
                    case 2: // '\002'
                        gamePhase = 4;
                        reversed = 1;
                        count = 2;
                        break;
                }
                // Incrementing before the read means a round that starts with column 0 uses
                // shapeIndices[1]; with three entries, column 2 becomes 3 and wraps to 0.
                if (++step >= shapeIndices.length) step = 0;
                int targetShape = shapeIndices[step];
                finished = false;
                moves = new int[gamePhase];
                bouncerPos = new int[2];
                // The pool holds ids 1 to 25 without the target, stored as strings; removing each
                // pick keeps the decoys distinct.
                Vector vector1 = new Vector();
                for (int h = 1; h <= 25; h++)
                    if (h != targetShape) vector1.addElement(h + "");
                for (int g = 0; g < moves.length; g++) {
                    int pick = GameCanvas.randomInt(vector1.size());
                    moves[g] = Integer.parseInt((String) vector1.elementAt(pick));
                    vector1.removeElementAt(pick);
                }

                // Overwriting one decoy puts the target in moves exactly once, because the pool
                // never held it, and chose records its slot.
                int targetSlot = GameCanvas.randomInt(moves.length);
                moves[targetSlot] = targetShape;
                answer = targetSlot;
                colSums = new int[2];
                colSums[0] = 40;
                colSums[1] = 62;
                // loadShape must run here, because both the reversal and pointCount read the
                // pathPoints it leaves.
                loadShape();
                if (reversed == 1) {
                    // Reverse the order of the x/y pairs of the path
                    int reversedPoints[] = new int[digitSums.length];
                    // src starts at the last pair; with 4 pairs (8 ints) it copies pair 3 to 0, 2
                    // to 1, 1 to 2 and 0 to 3, then stops when src drops below 0.
                    int src = (reversedPoints.length >> 1) - 1;
                    int dst = 0;
                    do {
                        if (src < 0) break;
                        reversedPoints[dst << 1] = digitSums[src << 1];
                        reversedPoints[(dst << 1) + 1] = digitSums[(src << 1) + 1];
                        src--;
                        dst++;
                    } while (true);
                    // Copying back into the same array keeps any other reference to pathPoints
                    // valid.
                    for (int p = 0; p < reversedPoints.length >> 1; p++) {
                        digitSums[p << 1] = reversedPoints[p << 1];
                        digitSums[(p << 1) + 1] = reversedPoints[(p << 1) + 1];
                    }

                }
                cardFaces = new int[count * 2];
                for (int j = 0; j < cardFaces.length; j++) cardFaces[j] = -1;

                pairCount = digitSums.length >> 1;
                // The bound of pointCount - 1 leaves room for highIndex to be the next pair.
                lowIndex = GameCanvas.randomInt(pairCount - 1);
                highIndex = lowIndex + 1;

                wrapText(GameCanvas.messages[250]);
                break;

            case 7: // '\007'
                // Draws a list of shape types whose weights add up to a budget of cappedSubs whole
                // units, then builds one randomly framed sprite per type in random order.
                answer = 0;
                guess = Integer.MIN_VALUE;
                clearInput();
                count = 0;
                Vector vector3 = new Vector();
                int filled = 0;
                int firstcards = 3;

                switch (GameCanvas.difficulty) {
                    case 0: // '\0'
                        // Level 0 with difficulty2 of 3 gives 4 + 1 = 5 shapes to place.
                        firstcards = 4 + (difficulty2 >> 1);
                        maxDraftPerHand = 1;
                        break;

                    case 1: // '\001'
                        firstcards = 4 + (difficulty2 >> 1);
                        maxDraftPerHand = 2;
                        break;

                    case 2: // '\002'
                        firstcards = 5 + (difficulty2 >> 1);
                        maxDraftPerHand = 4;
                        break;
                }

                cellSize2 = 15 - Math.min(20, difficulty2 + 10);
                // At most 12 positions are filled, whatever the level and difficulty.
                int run = Math.min(12, firstcards);

                // Budget in whole units; with the min below it never exceeds 12.
                int subsets = 1 + GameCanvas.randomInt(run - 1);
                maxDraftPerHand = Math.min(maxDraftPerHand, 4);
                int cappedSubs = Math.min(12, subsets);

                int nextType = -1;
                // Remaining budget in 1/256 units
                int hold1 = cappedSubs << 8;
                for (int spriteIndex = 0; spriteIndex < run; spriteIndex++) {

                    int randomSubsets = GameCanvas.randomInt(maxDraftPerHand);

                    // A nextType set at the second-to-last position forces the last shape to use
                    // exactly the remaining budget.
                    if (nextType < 0) randomSubsets = 1 + GameCanvas.randomInt(maxDraftPerHand);
                    else randomSubsets = nextType;


                    // When the budget equals the number of positions, every shape is type 1 and
                    // weighs 256, so the budget logic below is skipped through filled.
                    if (cappedSubs == run)
                    {
                        randomSubsets = 1;
                        vector3.addElement(randomSubsets + "");
                        filled = 1;
                        hold1 = 0;
                    } else if (hold1 <= 0) {

                        randomSubsets = 0;
                        vector3.addElement(randomSubsets + "");
                        filled = 1;
                        hold1 = 0;
                    }

                    // Turns the type into its weight in 1/256 units.
                    switch (randomSubsets) {

                        case 0: // '\0'
                            count = 0;
                            break;

                        case 1: // '\001'
                            count = 256;
                            break;

                        case 2: // '\002'
                            count = stepOne;
                            break;

                        case 3: // '\003'
                            count = stepTwo;
                            break;

                        case 4: // '\004'
                            count = stepThree;
                            break;
                    }

                    // Only draws not forced by the two cases above go through the budget check.
                    if (filled == 0) {

                        // A draw is kept only if it fits the remaining budget; otherwise
                        // spriteIndex is stepped back and the same position is drawn again.
                        if (hold1 - count >= 0) {
                            // At the second-to-last position a draw is kept only if at most one
                            // unit (256) remains after it, and nextType becomes the type whose
                            // weight equals that remainder. For example, hold1 of 512 and a type 1
                            // draw leave 256, so nextType is 1.
                            if (spriteIndex == run - 2) {

                                GameCanvas.logMessage("Last 2 loop " + spriteIndex);

                                if (hold1 - count <= 256) {

                                    hold1 -= count;
                                    vector3.addElement(randomSubsets + "");
                                    if (hold1 == 256)
                                        nextType = 1;
                                    else if (hold1 == stepOne)
                                        nextType = 2;
                                    else if (hold1 == 0)
                                        nextType = 0;
                                    else if (hold1 == stepTwo)
                                        nextType = 3;
                                    else if (hold1 == stepThree)
                                        nextType = 4;
                                    // Skips the general append below, because this branch has
                                    // already added the type.
                                    continue;
                                }
                            }

                            if (filled == 0)
                            {
                                // Clearing nextType makes the next position draw at random again.
                                nextType = -1;
                                hold1 -= count;
                                vector3.addElement(randomSubsets + "");
                            }
                        } else {
                            spriteIndex--;
                        }
                        count = 0;
                    }
                }

                // Budget left over after every position is spent by walking the list repeatedly
                // and replacing types with lower ones (2 to 1, 3 to 2, 4 to 1) while the cost
                // fits. The loop ends only when hold1 reaches exactly 0.
                if (hold1 > 0) {
                    boolean flag = false;
                    while (!flag) {
                        for (int k = 0; k < vector3.size(); k++) {
                            int type = Integer.parseInt((String) vector3.elementAt(k));
                            if (type == 2) {
                                if (hold1 - stepOne >= 0) {
                                    hold1 -= stepOne;
                                    vector3.setElementAt("1", k);
                                }
                            } else
                            if (type == 3) {
                                if (hold1 - stepTwo >= 0) {
                                    hold1 -= stepTwo;
                                    vector3.setElementAt("2", k);
                                }
                            } else if (type == 4 && hold1 - stepTwo >= 0) {
                                hold1 -= stepTwo;
                                vector3.setElementAt("1", k);
                            }
                            if (hold1 == 0) {
                                flag = true;
                                break;
                            }
                        }

                    }
                }
                // Picking and removing random entries from the list shuffles the types into
                // shapeTypes.
                shapeTypes = new int[vector3.size()];
                cells = new AnimatedSprite[vector3.size()];
                for (int t = 0; t < shapeTypes.length; t++) {
                    if (!vector3.isEmpty()) {
                        int pick = GameCanvas.randomInt(vector3.size());
                        shapeTypes[t] = Integer.parseInt((String) vector3.elementAt(pick));
                        vector3.removeElementAt(pick);
                    }
                    // Type to sequence: 0 plays 4, 1 plays 0, 2 plays 2, 3 plays 3 and 4 plays 1;
                    // all are copies of m_mainShape.
                    switch (shapeTypes[t]) {

        case 0: // '\0'
            cells[t] = new AnimatedSprite(effect);
            cells[t].playSequence(4, 0);
            break;

                        case 1: // '\001'
                            cells[t] = new AnimatedSprite(effect);
                            cells[t].playSequence(0, 0);
                            break;

                        case 2: // '\002'
                            cells[t] = new AnimatedSprite(effect);
                            cells[t].playSequence(2, 0);
                            break;

                        case 3: // '\003'
                            cells[t] = new AnimatedSprite(effect);
                            cells[t].playSequence(3, 0);
                            break;

        case 4: // '\004'
            cells[t] = new AnimatedSprite(effect);
            cells[t].playSequence(1, 0);
            break;
                    }

                    // A random starting frame keeps sprites of the same type from animating in
                    // step.
                    cells[t].setFrame(GameCanvas.randomInt(cells[t].getFrameCount()));
                }
                cellWidth = effect.getWidth();
                // Stores the budget in whole units that the chosen types add up to.
                answer = cappedSubs;
                wrapText(GameCanvas.messages[254]);
                break;

            case 12: // '\f'
                // Places distinct shapes apart from each other, sets some of them moving, and
                // hides one id that is not on the board among the answer choices.
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                int shapeLimit = 3;
                int speedRange = 0;
                gamePhase = 3;
                cellWidth = colorImages[0].width;
                cellHeight = colorImages[0].height;
                int minDistance = 32;
                int angleCount = 1;
                int movingCount = 0;

                switch (GameCanvas.difficulty) {

                    case 0: // '\0'
                        // Because of the min below, level 0 always uses 3 shapes whatever the
                        // difficulty.
                        int easyLimit = 3 + (difficulty2 >> 2);
                        minDistance = 32 - (difficulty2 * 2);
                        shapeLimit = Math.min(easyLimit, 3);
                        angleCount = angleTable.length;
                        break;

                    case 1: // '\001'
                        shapeLimit = 3 + (difficulty2 >> 1);
                        // speedRange is capped at 512, which is 2 pixels in fixed point, and each
                        // two steps of difficulty2 add one answer choice before the cap of 4.
                        speedRange = Math.min(512, GameCanvas.fixedMul(stepTwo, (difficulty2 << 2) << 8));
                        gamePhase += difficulty2 >> 1;
                        minDistance = 32 - (difficulty2 * 2);
                        angleCount = angleTable.length;
                        movingCount = 2;
                        break;

                    case 2: // '\002'
                        shapeLimit = 4 + (difficulty2 >> 1);
                        // At level 2 every shape moves, because movingCount equals shapeLimit.
                        speedRange = Math.min(768, GameCanvas.fixedMul(stepTwo, (difficulty2 << 2) << 8));
                        gamePhase = 4;
                        minDistance = 32 - (difficulty2 * 2);
                        angleCount = angleTable.length;
                        movingCount = shapeLimit;
                        break;
                }

                gamePhase = Math.min(4, gamePhase);
                // Spacing is at least half the card width; for example minDistance 22 and width 48
                // give max(22, 24) = 24.
                int iMinCartDist = Math.max(minDistance, cellWidth >> 1);
                int shapeTotal = Math.min(shapeLimit, 12);
                // Shape ids run from 2 to 10 + difficulty2, and never above 24.
                int maxShapeId = Math.min(10 + difficulty2, 24);
                moves = new int[gamePhase];
                shapeIndices = new int[shapeTotal];
                bouncerPos = new int[shapeIndices.length << 1];
                velocities = new int[shapeIndices.length << 1];
                bouncerSpeed = new int[shapeIndices.length];
                // The target id starts at 2 + difficulty2 and is capped at 23. It is left out of
                // the pool, so it never appears among the placed shapes.
                answer = 2 + difficulty2 + GameCanvas.randomInt(maxShapeId - difficulty2);
                answer = Math.min(answer, 23);
                Vector vector2 = new Vector();
                Vector vector5 = new Vector();
                for (int i = 2; i <= maxShapeId; i++)
                    if (i != answer) vector2.addElement(i + "");

                // vector5 keeps a copy of the placed ids, so every decoy in moves is a shape that
                // is on the board, and no id repeats.
                for (int i = 0; i < shapeIndices.length; i++) {
                    int pick = GameCanvas.randomInt(vector2.size());
                    shapeIndices[i] = Integer.parseInt((String) vector2.elementAt(pick));
                    vector5.addElement(shapeIndices[i] + "");
                    vector2.removeElementAt(pick);
                }

                for (int i = 0; i < moves.length; i++) {
                    int pick = GameCanvas.randomInt(vector5.size());
                    moves[i] = Integer.parseInt((String) vector5.elementAt(pick));
                    vector5.removeElementAt(pick);
                }

                int targetMove = GameCanvas.randomInt(gamePhase);
                moves[targetMove] = answer;
                // chose turns from the target id into its index in moves.
                answer = targetMove;
                loadShape();
                shapeWaypoints = new int[shapeIndices.length][];
                Vector vector8 = new Vector();
                for (int i = 0; i < shapeIndices.length; i++) {
                    vector8.removeAllElements();
                    // Each placed shape id names its own list; the entries are read as numbers and
                    // the last entry is dropped.
                    vector8 = readShapeFile("shape" + shapeIndices[i] + ".shp");
                    shapeWaypoints[i] = new int[vector8.size() - 1];
                    for (int j = 0; j < shapeWaypoints[i].length; j++)
                        shapeWaypoints[i][j] = Integer.parseInt((String) vector8.elementAt(j)) - 0;

                    scaleShape(shapeWaypoints[i], 32, 32);
                }

                // Placement and collision now use 32 by 32 boxes, while iMinCartDist stays based
                // on the image width.
                cellWidth = 32;
                cellHeight = 32;
                new Vector();
                // Place the shapes at random, keeping them apart from each other
                for (int i = 0; i < shapeIndices.length; i++) {
                    boolean flag3 = false;
                    while (!flag3) {
                        // For example, with m_dimWidth of 160 the margin is 2 + 8 = 10 and the
                        // random bound is 160 - 32 - 2 = 126.
                        int px = 2 + ((176 - areaWidth) >> 1) + GameCanvas.randomInt(areaWidth - cellWidth - 2);
                        int py = 25 + GameCanvas.randomInt(panelHeight - bannerHeight - cellHeight);
                        // The first shape is accepted right away, since there is nothing to keep
                        // it away from.
                        if (i == 0) {
                            bouncerPos[i << 1] = px << 8;
                            bouncerPos[(i << 1) + 1] = py << 8;
                            flag3 = true;
                            break;
                        }
                        boolean flag5 = true;
                        // A candidate is rejected when it lies within iMinCartDist of another
                        // position on both axes; unfilled slots still hold 0 and take part in the
                        // test as a point at the origin.
                        for (int k = 0; k < shapeIndices.length; k++) {
                            int ox = bouncerPos[k << 1] >> 8;
                            int oy = bouncerPos[(k << 1) + 1] >> 8;
                            if (px <= ox + iMinCartDist && px + iMinCartDist >= ox && py <= oy + iMinCartDist && py + iMinCartDist >= oy) {
                                flag5 = false;
                                break;
                            }
                        }

                        if (flag5) {
                            // The accepted point goes into the first slot whose x is still 0.
                            for (int k = 0; k < shapeIndices.length; k++) {
                                if (bouncerPos[k << 1] == 0) {
                                    bouncerPos[k << 1] = px << 8;
                                    bouncerPos[(k << 1) + 1] = py << 8;
                                    flag3 = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Counts the shapes so that only the first movingCount get a velocity; at level 0
                // movingCount is 0, so nothing moves.
                int cart_dir = 0;
                int degreeAngle = angleTable[GameCanvas.randomInt(angleCount)];
                for (int i = 0; i < shapeIndices.length; i++) {
                    if (cart_dir < movingCount) {
                        // Each axis gets a speed from randomRange, scaled in whole pixels by
                        // speedRange >> 8, with a random sign.
                        velocities[i << 1] = GameCanvas.fixedMul(256, GameCanvas.randomInt(speedRange >> 8) << 8);
                        if (GameCanvas.randomInt(2) == 1) velocities[i << 1] = -velocities[i << 1];
                        velocities[(i << 1) + 1] = GameCanvas.fixedMul(256, GameCanvas.randomInt(speedRange >> 8) << 8);
                        if (GameCanvas.randomInt(2) == 1) velocities[(i << 1) + 1] = -velocities[(i << 1) + 1];
                    }
                    if (GameCanvas.difficulty == 0) bouncerSpeed[i] = degreeAngle;
                    else bouncerSpeed[i] = angleTable[GameCanvas.randomInt(angleCount)];
                    cart_dir++;
                }

                wrapText(GameCanvas.messages[257]);
                break;

            case 14: // '\016'
                // Deals two hands of card ids from a shuffled set of distinct ids: one hand takes
                // a shuffled tail of the set, and the other takes its head plus repeated cards.
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                cells = new AnimatedSprite[2];
                ballData = new AnimatedSprite[2];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = new AnimatedSprite(effect);
                    ballData[i] = new AnimatedSprite(secondaryTree);
                    ballData[i].playSequence(0, 1);
                }

                rowScore = new int[2];
                handOffsets = new int[2];
                handStates = new int[2];


                int ball_count = 4;
                int real_count = 4;

                // After the +2 below this is 6, 7 or 8 for levels 0, 1 and 2, and sightCount is 4,
                // 5 or 6.
                int handTotal = 4;
                boolean useShape2 = false;
                int sightCount = 4;
                switch (GameCanvas.difficulty) {
                    case 0: // '\0'
                        ball_count = 4;
                        real_count = 4;
                        sightCount = Math.min(ball_count, real_count);
                        frameCounter = 2;
                        break;

                    case 1: // '\001'
                        handTotal = 5;
                        ball_count = 5;
                        real_count = 5;
                        sightCount = Math.min(ball_count, real_count);
                        frameCounter = 2;
                        break;

                    case 2: // '\002'
                        handTotal = 6;
                        ball_count = 6;
                        real_count = 6;
                        sightCount = Math.min(ball_count, real_count);
                        frameCounter = 2;
                        break;
                }

                handTotal += 2;
                if (photoImages != null && fixedCount > 0)
                    useShape2 = true;
                // Both the hand size and the number of drawn ids are limited to half the sequence
                // count of m_mainShape.
                int handSize = Math.min(sightCount, effect.sequences.length >> 1);
                int sequenceCount = effect.sequences.length;
                int nblatts = Math.min(handTotal, sequenceCount >> 1);
                Vector vector4 = new Vector();
                int[] finalCards = new int[nblatts * 2];
                // Slot 0 always holds 0 and is never shuffled; only slots from 1 up receive drawn
                // ids.
                finalCards[0] = 0;
                // Pick distinct random card ids
                for (int c = 1; c < finalCards.length; c++) {
                    boolean flag2 = true;
                    int candidate = 0;
                    while (flag2) {
                        // Each candidate is checked by a linear scan of vector4, and the loop
                        // draws again until the id has not been used.
                        candidate = 1 + GameCanvas.randomInt(sequenceCount);

                        if (vector4.isEmpty()) {
                            vector4.addElement(candidate + "");
                            flag2 = false;
                            continue;
                        }
                        boolean flag6 = false;
                        for (int k = 0; k < vector4.size(); k++)
                            if (candidate == Integer.parseInt((String) vector4.elementAt(k))) {
                                flag6 = true;
                                break;
                            }

                        if (!flag6) {
                            vector4.addElement(candidate + "");
                            flag2 = false;
                        }
                    }
                }


                // setElementAt needs stsCount to be no larger than the number of drawn ids.
                if (useShape2) {
                    for (int r = 0; r < fixedCount; r++)
                        vector4.setElementAt((-(1 + r)) + "", r);

                }
                // Picking and removing random entries shuffles the drawn ids into finalCards from
                // index 1.
                for (int c = 1; c < finalCards.length; c++) {
                    int pick = GameCanvas.randomInt(vector4.size());
                    finalCards[c] = Integer.parseInt((String) vector4.elementAt(pick));
                    vector4.removeElementAt(pick);
                }
                int leftRightIndex = GameCanvas.randomInt(2);
                hands = new int[2][];
                for (int side = 0; side < 2; side++)
                    hands[side] = new int[handSize];

                vector4.removeAllElements();
                // The last seeDist slots of the other hand get repeated cards instead of its own
                // run.
                int seeDist = 1 + GameCanvas.randomInt(2);
                for (int side = 0; side < 2; side++) {
                    for (int slot = 0; slot < hands[side].length; slot++) {
                        // The chosen hand collects finalCards[handSize + slot] for a later shuffle
                        // instead of filling in order.
                        if (side == leftRightIndex) {
                            vector4.addElement(finalCards[handSize + slot] + "");
                            continue;
                        }
                        // The first slots copy finalCards[1 + slot] in order. The last slots
                        // repeat a random earlier card, and at level 0 that can be finalCards[0],
                        // which is 0.
                        if (slot < handSize - seeDist)
                            hands[side][slot] = finalCards[1 + slot];
                        else if (GameCanvas.difficulty != 0)
                            hands[side][slot] = finalCards[1 + GameCanvas.randomInt(handSize - 1)];
                        else
                            hands[side][slot] = finalCards[GameCanvas.randomInt(handSize)];
                    }
                    rowScore[side] = 0;
                    handOffsets[side] = 0;
                    handStates[side] = 0;
                }

                // Shuffles the collected tail into the chosen hand.
                for (int slot = 0; slot < hands[leftRightIndex].length; slot++) {
                    int pick = GameCanvas.randomInt(vector4.size());
                    hands[leftRightIndex][slot] = Integer.parseInt((String) vector4.elementAt(pick));
                    vector4.removeElementAt(pick);
                }

                boolean flag4 = true;

                            int otherHand = leftRightIndex != 0 ? 0 : 1;

                            for (int slot = 0; slot < hands[otherHand].length; slot++) {
                                if (hands[otherHand][slot] <= 0) {
                                    continue;
                                }
                                flag4 = false;
                                break;
                            }

                            // The other hand needs at least one positive card
                            if (flag4) {
                                // If the other hand holds only zero or negative ids, one random
                                // slot is given finalCards[1].
                                hands[otherHand][GameCanvas.randomInt(hands[otherHand].length)] = finalCards[1];
                            }

                firstWidth = cells[0].getWidth();
                firstHeight = cells[0].getHeight();
                step = 0;
                finished = false;
                // Gives 1 or 2, naming the hand that holds the shuffled tail.
                answer = 1 + leftRightIndex;
                wrapText(GameCanvas.messages[265]);
                break;
        }
    }

    /*
     * Runs a set of numbered mini-games. updateGame advances the pair of phase (which game) and state
     * (which stage) by one step, and drawGame renders the same pair. In state 0 a phase shows its
     * task, using phaseTick timers, animations or key selection; when it ends it moves to state 1,
     * clears keys and zeroes phaseTick. In state 1 the answer is read from keys or typed digits and
     * checked against correctAnswer or sequence, and finishRound closes the round. Both passes share
     * label (typed digits), guess and answer (choice and feedback frame) and finished; shape games
     * load point lists from binary .shp resources through readShapeFile.
     */

    /**
     * Advances the current phase and state by one step. Every state-0 branch that ends the task
     * sets state 1, clears keys and zeroes phaseTick before returning. The answer stage therefore
     * starts with a fresh counter and no key carried over from the task.
     */
    /**
     * While a task is shown nothing but fire and the digits acts, and those the callers read
     * themselves, so the task screen has no selection of its own to move.
     */
    private void updateSelectionKeys() {
    }

    private void update() {
        switch (state) {
            case 0:
                switch (phase) {
                    case 0:
                        phaseTick++;
                        // Because phaseTick starts at 0, the task ends on the sixth call.
                        if (phaseTick > 5) {
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 1:
                        phaseTick++;
                        // Ends on the tick after timeLimit is passed; for example, a timeLimit of
                        // 40 switches on the 41st tick.
                        if (phaseTick > cellSize2) {
                            wrapText(GameCanvas.texts[260]);
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 2:
                        updateChoiceAnimation();
                        updateSelectionKeys();
                        // finished is forced to true so that the answer screen for this phase
                        // draws the result image, not an empty screen.
                        if (finished || GameCanvas.isFirePressed()) {
                            wrapText(GameCanvas.texts[262]);
                            finished = true;
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 3:
                        // This branch never changes state here.
                        updateSequence();
                        return;
                    case 4:
                        updateSelectionKeys();
                        readDigits();
                        // The first typed digit is stored and the answer stage begins at once, so
                        // typing itself ends the task screen.
                        if (label.length() > 0) {
                            String digit = label.charAt(label.length() - 1) + "";
                            answers[label.length() - 1] = Integer.parseInt(digit);
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 5:
                        updateNodeAnimation();
                        updateSelectionKeys();
                        if (GameCanvas.isFirePressed()) {
                            finished = true;
                            state = 1;
                            wrapText(GameCanvas.texts[262]);
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 6:
                        updateShapeGame();
                        if (finished) {
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 7:
                        // Switches on the first tick, so this phase has no timed presentation.
                        state = 1;
                        GameCanvas.clearKeys();
                        phaseTick = 0;
                        return;
                    case 8:
                        phaseTick++;
                        // Steps the sequence by 0 on each task tick; the answer stage steps it by
                        // timeLimit instead.
                        advanceSequence(0);
                        if (phaseTick > cellSize2) {
                            wrapText(GameCanvas.texts[260]);
                            // The effect starts only when the timer expires, centred horizontally
                            // at 88 and vertically in the play area.
                            effect.playSequence(effectAnimation, 0);
                            effect.setOffset(88, 24 + (panelHeight >> 1));
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 9:
                        updateGridAnimation();
                        if (finished) {
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 10:
                        phaseTick++;
                        updateGridAnimation();
                        if (finished) {
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 11:
                        phaseTick++;
                        updateBlocks();
                        if (finished) {
                            wrapText(GameCanvas.texts[259]);
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 12:
                        updatePatternGame();
                        updateSelectionKeys();
                        if (GameCanvas.isFirePressed()) {
                            wrapText(GameCanvas.texts[263]);
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 13:
                        // prepareCounting runs once here before the immediate switch, and again in
                        // state 1 just before finishRound.
                        prepareCounting();
                        state = 1;
                        GameCanvas.clearKeys();
                        phaseTick = 0;
                        return;
                    case 14:
                        phaseTick++;
                        updateComparison();
                        if (finished) {
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 15:
                        phaseTick++;
                        updateTimedChoice();
                        updateSelectionKeys();
                        // Ends on fire or on the 201st tick, and sets finished so that drawGame
                        // shows the timed result.
                        if (GameCanvas.isFirePressed() || phaseTick > 200) {
                            state = 1;
                            wrapText(GameCanvas.texts[266]);
                            finished = true;
                            phaseTick = 0;
                            return;
                        }
                        break;
                    default:
                        // Any other phase shows its task for 51 ticks and then switches.
                        phaseTick++;
                        if (phaseTick > 50) {
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                }
                break;
            case 1:
                phaseTick++;
                switch (phase) {
                    case 0:
                    case 1:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 13: {
                        // Shared check for the phases answered by typing a number.
                        attempts++;
                        // Compares only the typed prefix; for example, with correctAnswer 12 the
                        // label "1" has no mismatch yet, while "13" mismatches at index 1.
                        String expected = answer + "";
                        boolean mismatch = false;
                        if (label.length() > 0) {
                            int min = Math.min(expected.length(), label.length());
                            for (int i = 0; i < min; i++) {
                                if (label.charAt(i) != expected.charAt(i)) {
                                    mismatch = true;
                                }
                            }
                        }
                        // A complete answer ends the round first; a wrong prefix ends it only on
                        // the tick where attempts is exactly 2.
                        if (isGuessCorrect()) {
                            if (phase == 13) {
                                prepareCounting();
                            }
                            finishRound();
                        } else if (mismatch && attempts == 2) {
                            if (phase == 13) {
                                prepareCounting();
                            }
                            finishRound();
                        } else {
                            // Otherwise more digits are read: guess gets the whole typed number
                            // and answer gets its last digit, which drawFeedback uses as a sprite
                            // index.
                            int previousLength = inputLength;
                            readDigits();
                            if (label.length() > 0) {
                                guess = Integer.parseInt(label);
                                selected = Integer.parseInt("" + label.charAt(label.length() - 1));
                            } else {
                                guess = Integer.MIN_VALUE;
                                selected = -1;
                            }
                            // If a digit arrived on this tick, no feedback is shown for it.
                            if (previousLength < inputLength && inputLength > 0) {
                                selected = -1;
                            }
                        }
                        // From the third answer tick onward, answer stays -1 and drawFeedback
                        // draws nothing.
                        if (attempts > 2) {
                            selected = -1;
                        }
                        // Phase 8 returns here, so only phase 7 reaches the sequence step below.
                        if (phase == 8) {
                            effect.advance(50);
                            return;
                        }
                        if (phase == 7) {
                            advanceSequence(cellSize2);
                        }
                        return;
                    }
                    case 2:
                    case 5:
                    case 12:
                    case 15: {
                        // Maps keys to option indices: 4 gives 0, 8 gives 1, 1 gives 2 and 2 gives
                        // 3. They are tested in the order 1, 2, 8, 4, so if several keys are down
                        // the first one in that order wins.
                        boolean chosen = false;
                        if (GameCanvas.isKeyPressed(1) && gamePhase >= 3) {
                            guess = 2;
                            chosen = true;
                        } else if (GameCanvas.isKeyPressed(2) && gamePhase == 4) {
                            guess = 3;
                            chosen = true;
                        } else if (GameCanvas.isKeyPressed(8)) {
                            guess = 1;
                            chosen = true;
                        } else if (GameCanvas.isKeyPressed(4)) {
                            guess = 0;
                            chosen = true;
                        }
                        GameCanvas.clearKeys();
                        if (chosen) {
                            // finishRound runs whether or not isAnswerComplete returns true; the
                            // completeness call is always made first.
                            if (isGuessCorrect()) {
                                finishRound();
                                return;
                            }
                            finishRound();
                        }
                        return;
                    }
                    case 3: {
                        // This phase uses a different mapping: 4 gives 0, 1 gives 1, 8 gives 2,
                        // and 2 gives 3 only with more than 3 options. Keys are not cleared here.
                        int choice = -1;
                        if (GameCanvas.isKeyPressed(1)) {
                            choice = 1;
                        } else if (GameCanvas.isKeyPressed(2) && gamePhase > 3) {
                            choice = 3;
                        } else if (GameCanvas.isKeyPressed(4)) {
                            choice = 0;
                        } else if (GameCanvas.isKeyPressed(8)) {
                            choice = 2;
                        }
                        if (choice != -1) {
                            guess = choice;
                            if (isGuessCorrect()) {
                                finishRound();
                                return;
                            }
                            finishRound();
                        }
                        return;
                    }
                    case 4: {
                        // The expected text joins the digits of sequence; for example, {3,1,4}
                        // gives "314". A typed "32" mismatches at index 1 and ends the round at
                        // once, with no wait for a second attempt.
                        attempts++;
                        String expected = "";
                        for (int i = 0; i < choices.length; i++) {
                            expected = expected + choices[i] + "";
                        }
                        boolean mismatch = false;
                        if (label.length() > 0) {
                            int min = Math.min(expected.length(), label.length());
                            for (int i = 0; i < min; i++) {
                                if (expected.charAt(i) != label.charAt(i)) {
                                    mismatch = true;
                                }
                            }
                        }
                        if (matchesPattern()) {
                            finishRound();
                        } else if (mismatch && label.length() > 0) {
                            finishRound();
                        } else {
                            int previousLength = inputLength;
                            readDigits();
                            if (label.length() > 0) {
                                String digit = label.charAt(label.length() - 1) + "";
                                // The newest digit is stored at its position and shown as
                                // feedback.
                                answers[label.length() - 1] = Integer.parseInt(digit);
                                selected = answers[label.length() - 1];
                            } else {
                                selected = -1;
                            }
                            if (previousLength < inputLength && inputLength > 0) {
                                selected = -1;
                            }
                        }
                        if (attempts > 2) {
                            selected = -1;
                        }
                        return;
                    }
                    case 9:
                    case 10: {
                        // Keys 4, 1, 8 and 2 give move directions 0 to 3, and key 16 gives 4.
                        int direction = -1;
                        if (GameCanvas.isKeyPressed(1)) {
                            direction = 1;
                        } else if (GameCanvas.isKeyPressed(2)) {
                            direction = 3;
                        } else if (GameCanvas.isKeyPressed(4)) {
                            direction = 0;
                        } else if (GameCanvas.isKeyPressed(8)) {
                            direction = 2;
                        } else if (GameCanvas.isKeyPressed(16)) {
                            direction = 4;
                        }
                        GameCanvas.clearKeys();
                        if (direction != -1) {
                            // 0..3 move the cursor, 4 acts on the selected cell
                            if (direction == 4) {
                                toggleSelectedCell();
                            } else {
                                moveCursor(direction);
                            }
                        }
                        // Runs on every answer tick, even when no key was pressed.
                        updateGridValue();
                        if (phase == 9) {
                            // The target value is copied into guess so that the round finishes as
                            // matched.
                            if (answer == maxValue + 1) {
                                guess = answer;
                                finishRound();
                            }
                            return;
                        }
                        // Phase 10 ends on a match, or when guess is -1.
                        if (answer == guess || guess == -1) {
                            finishRound();
                        }
                        return;
                    }
                    case 14: {
                        // Only two keys count here: key 4 sets guess to 1 and key 8 sets guess to
                        // 2.
                        int choice = -1;
                        if (GameCanvas.isKeyPressed(4)) {
                            choice = 0;
                        } else if (GameCanvas.isKeyPressed(8)) {
                            choice = 2;
                        }
                        GameCanvas.clearKeys();
                        if (choice != -1) {
                            if (choice == 0) {
                                guess = 1;
                            } else if (choice == 2) {
                                guess = 2;
                            }
                            finishRound();
                        }
                        return;
                    }
                    default:
                        return;
                }
            case 2:
                // In state 2 only phase 10 keeps updating its grid value; every other phase does
                // nothing.
                if (phase == 10) {
                    updateGridValue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * States 0 and 4 draw the task view and states 1, 2 and 5 draw the answer view; any other
     * state draws nothing.
     */
    private void paintScene(Graphics graphics) {
        switch (state) {
            case 0:
            case 4:
                switch (phase) {
                    case 0:
                        drawEquation(graphics);
                        return;
                    case 1:
                        drawCountingScene(graphics);
                        drawStatusBar(graphics, "");
                        return;
                    case 2:
                        drawStatusBar(graphics, "");
                        drawChoices(graphics);
                        return;
                    case 3:
                        drawStatusBar(graphics, "");
                        drawDirectionGame(graphics);
                        return;
                    case 4: {
                        // Subtraction binds before the shift, so the picture is centred in the
                        // play area: an areaHeight of 150 and a picture height of 60 give 24 + 45
                        // = 69.
                        int top = 24 + (panelHeight - (pictureImage == null ? 0 : pictureImage.height) >> 1);
                        if (pictureImage != null) {
                            pictureImage.drawAnchored(graphics, (176 - pictureImage.width >> 1) - 2, top);
                        } else {
                            drawPicturePlaceholder(graphics);
                        }
                        drawStatusBar(graphics, "");
                        int lineHeight = GameCanvas.fontHeights[6];
                        // Centres the digit row on the 176-pixel width; for example, a character
                        // width of 10 and 4 digits start at (176 - 40) / 2 = 68.
                        int x = 176 - GameCanvas.fontCharWidths[6] * choices.length >> 1;
                        // Starts below the picture centre, lowered by sequence.length * lineHeight
                        // / 8, and each digit is then raised by lineHeight / 4. With lineHeight 16
                        // and 4 digits, the start is 8 pixels low and the digits sit at offsets 0,
                        // -4, -8 and -12.
                        int y = top + (pictureImage != null ? pictureImage.height >> 1 : 0)
                                + choices.length * (lineHeight >> 3);
                        // digits are laid out on a rising diagonal
                        for (int i = 0; i < choices.length; i++) {
                            GameCanvas.drawText(6, graphics, choices[i] + "",
                                    x + i * GameCanvas.fontCharWidths[6], y - i * (lineHeight / 4), 3);
                        }
                        return;
                    }
                    case 5:
                        drawNodes(graphics);
                        drawStatusBar(graphics, "");
                        return;
                    case 6:
                        drawShapeOutline(graphics);
                        drawStatusBar(graphics, "");
                        return;
                    case 7:
                        drawMovingObjects(graphics);
                        return;
                    case 8:
                        drawEffectIntro(graphics);
                        return;
                    case 9:
                        drawGrid(graphics);
                        return;
                    case 10:
                        drawGridBackground(graphics);
                        drawGridCursor(graphics);
                        drawGrid(graphics);
                        return;
                    case 11:
                        drawMemoryCards(graphics);
                        return;
                    case 12:
                        drawPattern(graphics);
                        drawStatusBar(graphics, "");
                        return;
                    case 13:
                        // In state 0 this phase draws nothing; its objects appear only in state 4.
                        if (state == 4) {
                            drawCountingObjects(graphics);
                        }
                        return;
                    case 14:
                        drawComparison(graphics);
                        return;
                    case 15:
                        drawStatusBar(graphics, "");
                        drawTimedChoice(graphics);
                        // Resets the clip to the whole 176x220 area after drawTimedChoice.
                        graphics.setClip(0, 0, 176, 220);
                        return;
                    default:
                        return;
                }
            case 1:
            case 2:
            case 5:
                switch (phase) {
                    case 0:
                        drawEquation(graphics);
                        drawFeedback(graphics);
                        return;
                    case 1: {
                        SpriteImage picture = colorImages[index];
                        graphics.setColor(0xFFFFFF);
                        // A white rounded box 1.5 times the picture width, centred on the screen;
                        // for a width of 40 the size is 60 and the box starts at (58, 80). The
                        // picture is then centred vertically inside it.
                        int size = picture.width + (picture.width >> 1);
                        graphics.fillRoundRect(176 - size >> 1, 220 - size >> 1, size, size, 8, 8);
                        graphics.setColor(0x848284);
                        graphics.drawRoundRect(176 - size >> 1, 220 - size >> 1, size, size, 8, 8);
                        picture.drawAnchored(graphics, 176 - picture.width >> 1,
                                (220 - size >> 1) + (size >> 1) - (picture.height >> 1));
                        drawStatusBar(graphics, " " + label);
                        return;
                    }
                    case 2:
                    case 5:
                        if (finished) {
                            frame2.drawAnchored(graphics, 176 - frame2.width >> 1, 39);
                            drawStatusBar(graphics, "");
                            drawResultText(graphics);
                            return;
                        }
                        // An unfinished phase 5 draws its nodes only in state 5; states 1 and 2
                        // draw nothing for unfinished phases 2 and 5.
                        if (state == 5 && !finished && phase == 5) {
                            drawNodes(graphics);
                            drawStatusBar(graphics, "");
                        }
                        return;
                    case 3:
                        drawStatusBar(graphics, "");
                        drawDirectionGame(graphics);
                        return;
                    case 4: {
                        // The typed digits are centred at x 88 on the play-area centre line.
                        int y = 24 + (panelHeight >> 1);
                        GameCanvas.drawText(13, graphics, label, 88, y, 3);
                        // blinking text cursor
                        if (GameCanvas.frameCounter % 10 < 5) {
                            graphics.setColor(0);
                            graphics.fillRect(88
                                    + (label.length() <= 0 ? 0
                                            : label.length() * GameCanvas.fontCharWidths[13]
                                                    + GameCanvas.fontCharWidths[13] >> 1),
                                    y - (GameCanvas.fontHeights[13] >> 1), 1, GameCanvas.fontHeights[13]);
                        }
                        return;
                    }
                    case 6:
                        drawShapeInput(graphics);
                        drawStatusBar(graphics, " " + label);
                        return;
                    case 7:
                        drawMovingObjects(graphics);
                        drawStatusBar(graphics, " " + label);
                        return;
                    case 8:
                        effect.drawWithAnchor(graphics, 0, 0, 1);
                        drawStatusBar(graphics, " " + label);
                        return;
                    case 9:
                        drawGrid(graphics);
                        return;
                    case 10:
                        drawGridBackground(graphics);
                        drawGridCursor(graphics);
                        drawGrid(graphics);
                        return;
                    case 11:
                        drawMemoryCards(graphics);
                        drawStatusBar(graphics, " " + label);
                        return;
                    case 12:
                        frame2.drawAnchored(graphics, 176 - frame2.width >> 1, 39);
                        drawStatusBar(graphics, "");
                        drawResultText(graphics);
                        return;
                    case 13:
                        drawCountingObjects(graphics);
                        drawStatusBar(graphics, " " + label);
                        return;
                    case 14:
                        drawComparison(graphics);
                        drawStatusBar(graphics, "");
                        return;
                    case 15:
                        if (finished) {
                            drawTimedResult(graphics);
                            drawStatusBar(graphics, "");
                            return;
                        }
                        drawStatusBar(graphics, "");
                        drawTimedChoice(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Draws the equation centred at (88, 55), with the blank part replaced by the typed label, or
     * by two spaces while nothing is typed. For example, operands {3, 4}, result 7, blankPosition
     * 1 and an empty label give 3, the operator, two spaces, "=7".
     */
    private void drawEquation(Graphics graphics) {
        String blank = "  ";
        String text;
        switch (variant) {
            case 0:
                if (label.length() > 0) {
                    blank = label;
                }
                text = blank + labelTexts[operation] + "" + operands[1] + "=" + originalAnswer;
                GameCanvas.drawText(3, graphics, text, 88, 55, 3);
                break;
            case 1:
                if (label.length() > 0) {
                    blank = label;
                }
                text = operands[0] + labelTexts[operation] + "" + blank + "=" + originalAnswer;
                GameCanvas.drawText(3, graphics, text, 88, 55, 3);
                break;
            case 2:
                if (label.length() > 0) {
                    blank = label;
                }
                text = operands[0] + labelTexts[operation] + "" + operands[1] + "=" + blank;
                GameCanvas.drawText(3, graphics, text, 88, 55, 3);
                break;
            default:
                break;
        }
        // The overlay image is drawn after the text, centred on x 88 at y 41.
        if (equationImage != null) {
            equationImage.drawAnchored(graphics, 88 - (equationImage.width >> 1) + 1, 41);
        }
    }

    private void drawFeedback(Graphics graphics) {
        // The same value selects both the sprite and the frame drawn from it.
        if (selected >= 0) {
            cells[selected].drawAligned(graphics, selected, 0, 0, 20);
        }
    }

    /**
     * Reads the shape file for shapeIds[shapeIndex] and then loads its large image. Phase 12 skips
     * the points and only loads the image.
     */
    private void loadShape() {
        Vector values = readShapeFile("shape" + shapeIndices[step] + ".shp");
        if (phase != 12) {
            // The last value read is not turned into a point, so the file must hold at least one
            // value.
            digitSums = new int[values.size() - 1];
            for (int i = 0; i < digitSums.length; i++) {
                // Scales each stored coordinate by 4; a stored pair (3, 5) with shapeOffset (10,
                // 20) becomes (22, 40).
                digitSums[i] = Integer.parseInt((String) values.elementAt(i)) * 4;
            }
            // points are stored as x, y pairs
            for (int i = 0; i < digitSums.length >> 1; i++) {
                digitSums[i * 2] += colSums[0];
                digitSums[i * 2 + 1] += colSums[1];
            }
        }
        String number = "" + shapeIndices[step];
        // Zero-pads ids below 10 to two digits: id 7 loads shape_big_07.png, while id 12 stays 12.
        if (shapeIndices[step] < 10) {
            number = "0" + shapeIndices[step];
        }
        try {
            shapeImage = new SpriteImage("shape_big_" + number + ".png");
        } catch (Exception e) {
            // a missing image keeps the previous one
        }
    }

    /**
     * Returns every big-endian int in the resource as a decimal string, in file order; loadShape
     * parses them back to ints.
     */
    private static Vector readShapeFile(String name) {
        Vector values = new Vector();
        byte[] data = GameCanvas.loadResource(name);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // reads ints until the end of the data ends the loop with an exception
            while (true) {
                // Reaching the end of the data throws EOFException, which ends the loop through
                // the catch below.
                int value = in.readInt();
                values.addElement("" + value);
            }
        } catch (Exception e) {
            // The log line is written on every call, including a normal end of data, and whatever
            // was read up to that point is returned.
            GameCanvas.log("Error init shapes:: " + e);
            return values;
        }
    }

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

    /**
     * The function generates and shuffles the card values based on the difficulty level. 
     * 
     */
    private void pickRandomValues()
	{
		step = 0;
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
		shapeIndices = new int[picked.size()];
		for (int i = 0; i < shapeIndices.length; i++)
		{
			shapeIndices[i] = Integer.parseInt((String) picked.elementAt(i));
		}
	}

	/**
	 * The function is used for advancing and updating the path for the walker entity in the game.
	 * 
	 */
	private void updateChoiceAnimation()
	{
		int dx = digitSums[highIndex * 2] - digitSums[lowIndex * 2];
		int dy = digitSums[highIndex * 2 + 1] - digitSums[lowIndex * 2 + 1];
		// Both steps are scaled by 256, and 25600 is PHASE_DONE scaled by 256. The results are
		// later multiplied by the progress and shifted back down by 8.
		int stepX = dx != 0 ? GameCanvas.fixedDiv(dx << 8, 25600) : 0;
		int stepY = dy != 0 ? GameCanvas.fixedDiv(dy << 8, 25600) : 0;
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
	private void drawChoices(Graphics graphics)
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
    private static void drawOutline(final Graphics graphics, final int[] points, final int color)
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
	private void drawEffectIntro(final Graphics graphics)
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
					int nudge = GameCanvas.mulFixed(scaled, phaseTick << 8);
					int scaled2 = GameCanvas.divFixed(colLengths[spriteIndex] << 2 << 8, 65536);
					int phaseFix = GameCanvas.mulFixed(scaled2, phaseTick << 3 << 8);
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
	private void advanceSequence(final int shift)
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
	private void drawNodes(final Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(16777215);
		// Paints the play area from goalValue down to the top of the footer before the shape is
		// laid over it.
		graphics.fillRect(0, goalValue, 176, 220 - footer.height - goalValue);
		shapeImage.drawAnchored(graphics, colSums[0], colSums[1]);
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
	private void updateNodeAnimation()
	{
		int unusedA = 0;
		int unusedB = 0;
		int dx = pathPoints[highIndex][0] - pathPoints[lowIndex][0];
		int dy = pathPoints[highIndex][1] - pathPoints[lowIndex][1];
		int stepX = dx != 0 ? GameCanvas.fixedDiv(dx << 8, 25600) : 0;
		int stepY = dy != 0 ? GameCanvas.fixedDiv(dy << 8, 25600) : 0;
		// The speed grows by 153 (0.6 scaled) each tick until it reaches 1792 (7 scaled by 256), so
		// the walker speeds up along each segment. Progress then rises by the whole-pixel part of
		// the speed.
		if (cardBase < 1792)
		{
			cardBase += GameCanvas.fixedDiv(1536, 2560);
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
	private void drawResultText(final Graphics graphics)
	{
		// The values are one-based, so 1 selects colorImages[0]. Going by the panel centred on x
		// 88 with its top at y 39, the numbers sit at the left edge, at the right edge, at the top
		// centre and, when choiceRange is 4, at the bottom centre.
		colorImages[moves[0] - 1].drawAnchored(graphics, 88 - (frame2.width >> 1) + (28 - colorImages[0].width >> 1) + 2, 39 + (frame2.height - colorImages[0].height >> 1));
		colorImages[moves[1] - 1].drawAnchored(graphics, 88 + (frame2.width >> 1) - 28, 39 + (frame2.height - colorImages[0].height >> 1));
		colorImages[moves[2] - 1].drawAnchored(graphics, 88 - (colorImages[1].width >> 1), 39 + (28 - colorImages[1].height >> 1) + 2);
		if (gamePhase == 4)
		{
			colorImages[moves[3] - 1].drawAnchored(graphics, 88 - (colorImages[1].width >> 1), 39 + frame2.height - 28);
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
		doorFrames = new SpriteImage[groupSizes[col]];
		int[] picks = new int[doorFrames.length];
		for (int i = 0; i < picks.length; i++)
		{
			// Picks come from the first rowLengths.length entries of frameSet.
			int index = GameCanvas.nextInt(groupSizes.length);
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
						index = GameCanvas.nextInt(groupSizes.length);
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
	private void updateShapeGame()
	{
		if (!isDone)
		{
			// Centres column revealIndex in a row of boxes with a 2 pixel gap, (176 - n * w - n *
			// 2) >> 1 plus revealIndex * (w + 2) + w / 2. The stack then falls by the whole-pixel
			// part of cardBase on each tick.
			bouncerPos[0] = 176 - groupSizes.length * cellWidth - groupSizes.length * 2 >> 1;
			bouncerPos[0] += revealIndex * cellWidth + revealIndex * 2 + (cellWidth >> 1);
			bouncerPos[1] += cardBase >> 8;
		}
		// hiddenCount comes from the last drawCards call. Once every frame of the column has sunk
		// into its box, the next column starts, or the finishing effect plays after the last one.
		if (hiddenCount >= doorFrames.length && !isDone)
		{
			revealIndex += 1;
			if (revealIndex >= groupSizes.length)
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
	private void drawShapeOutline(final Graphics graphics)
	{
		// Centres the row of boxes with a 2 pixel gap and places it 20 pixels below the vertical
		// centre.
		int startX = 176 - groupSizes.length * (cellWidth + 2) >> 1;
		int y = (220 - cellHeight >> 1) + 20;
		graphics.setClip(0, 24, 176, 220 - footer.height);
		hiddenCount = 0;
		for (int i = 0; i < groupSizes.length; i++)
		{
			if (!isDone)
			{
				boxFrames[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y);
			}
			else
			{
				if (i != hiddenGroup)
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
					doorFrames[i].drawAnchored(graphics, bouncerPos[0] - (doorFrames[i].width >> 1), bouncerPos[1] - i * (doorFrames[i].height + 3));
				}
				else
				{
					hiddenCount++;
				}
			}
		}
		// Box fronts are drawn after the falling frames so that they cover the frames' lower
		// parts.
		for (int i = 0; i < groupSizes.length; i++)
		{
			if (!isDone || i != hiddenGroup)
			{
				groupShadows[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y + boxFrames[0].height);
			}
		}
	}

	/**
	 * The function "drawHiddenCards" draws hidden cards on the screen at specified positions.
	 * 
	 * @param graphics The graphics object used for drawing.
	 */
	private void drawShapeInput(final Graphics graphics)
	{
		int startX = 176 - groupSizes.length * cellWidth - groupSizes.length * 2 >> 1;
		int y = (220 - cellHeight >> 1) + 20;
		for (int i = 0; i < groupSizes.length; i++)
		{
			// Draws both halves of every box except column colSpacing, with the same layout as
			// drawCards.
			if (i != hiddenGroup)
			{
				boxFrames[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y);
				groupShadows[i].drawAnchored(graphics, startX + i * cellWidth + i * 2, y + boxFrames[0].height);
			}
		}
	}

	/**
     * The function "drawGrid" is responsible for drawing a grid on a graphical interface using the
     * provided graphics object.
     * 
     * @param graphics The graphics object used for drawing.
     */
    private void drawCountingScene(final Graphics graphics)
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
	private void drawMovingObjects(final Graphics graphics)
	{
		int x = 23;
		int y = 40;
		for (int i = 0; i < shapeTypes.length; i++)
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
		layoutMode = 1;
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
		rowLengths = new int[rowsNeeded];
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
			rowLengths[r] = rowWidth;
			rowWidth++;
		}
	}
	else
	{
		layoutMode = 0;
		// Falls back to a rectangular grid centred in the panel, where every row holds columnCount
		// cells taken in row-major order.
		rowLengths = new int[columns];
		for (int row = 0; row < columns; row++)
		{
			rowLengths[row] = columnCount;
			for (int col = 0; col < columnCount; col++)
			{
				cells[row * columnCount + col].setOffset(startX + col * (cellWidth + 2), startY + row * (cellHeight + 2));
			}
		}
	}
}

    /*
     * Runs several board mini-games on a 176-pixel-wide screen: a card grid whose cards flip through
     * timed states and are checked against an answer, a block grid cleared row by row, filled polygons
     * that bounce inside an area, and a balance that tilts by the sums on two pans. Per-tick update
     * methods change the state fields and matching draw methods render from those same fields, so an
     * update must run before its draw shows the new state. The games share fields: positions holds
     * cursor indices for cards but 8.8 fixed-point coordinates for shapes, showTime bounds both the
     * card reveal and block clearing, and matchedValue carries a matched card's value to the balance.
     */

	/**
	 * Advances the flip animations of the cards. State 2 is a card being turned
	 * face up, states 3 to 11 count down before a wrong card turns back, and
	 * state 12 is a card turning face down.
	 */
	private void updateGridValue() {
		for (int i = 0; i < columns * columnCount; i++) {
			switch (cardStates[i]) {
				case 2:
					cells[i].advance(50);
					if (cells[i].finished) {
						cells[i].setSequence(2);
						cells[i].setFrame(cellKinds[i]);
						// A card is correct only if it shows the current answer; in game type 9
						// the answer then moves on by answerStep, and openCount drops so another
						// card can be opened while this one stays up.
						if (cellKinds[i] == answer) {
							cardStates[i] = 1;
							if (phase == 9) {
								answer += cellIncrement;
								attempts++;
								openCount--;
								break;
							}
							guess = answer;
							label = "" + operands[0] + labelTexts[operation] + operands[1] + "=" + answer;
						} else {
							// A wrong card enters the countdown at 3 and is bumped to 4 by the
							// check below in the same pass, so it turns back after nine ticks in
							// all.
							cardStates[i] = 3;
							guess = -1;
						}
					}
					break;
				case 12:
					cells[i].advance(50);
					if (cells[i].finished) {
						cells[i].setSequence(0);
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
					cells[i].playSequence(1, 1);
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
				if (--cursor < row * columnCount) {
					next = row * columnCount + (columnCount - 1);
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
					next = columns * columnCount - rowLengths[rowLengths.length - 1];
					break;
				}
				if (cursor - rowLengths[row] < 0) {
					next = columns * columnCount - rowLengths[row] + (posInRow - 1);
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
				if (++cursor >= row * columnCount + columnCount) {
					next = row * columnCount;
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
				if (cursor + rowLengths[row] >= columnCount * columns) {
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

	private void drawGrid(Graphics graphics) {
		for (int i = 0; i < columns * columnCount; i++) {
			cells[i].drawWithAnchor(graphics, 0, 0, 20);
		}
		if (state == 1) {
			// The cursor image is drawn at the center of the selected card, from its animation
			// position plus half a cell.
			int x = cells[cursor].offsetX + (cellWidth >> 1);
			int y = cells[cursor].offsetY + (cellHeight >> 1);
			questionImage.drawAnchored(graphics, x, y);
		}
	}

	private void drawGridCursor(Graphics graphics) {
		int x;
		if (tipsImg != null) {
			x = 60;
		} else {
			String text = "" + operands[0] + labelTexts[operation] + operands[1] + "=" + answer;
			// Shift binds weaker than minus, so this is (176 - width) / 2; a 60-pixel text starts
			// at x 58.
			x = 176 - GameCanvas.textWidth(13, text) >> 1;
		}
		GameCanvas.drawString(13, graphics, label, x, textY + 12, 6);
	}

	/**
	 * Turns the card under the cursor face up, at most two at a time.
	 */
	private void toggleSelectedCell() {
		// At most two cards can be moving or open and waiting at once; a card not in state 0
		// cannot be opened again.
		if (openCount >= 2) {
			return;
		}
		if (cardStates[cursor] == 0) {
			// Both entries get the same cursor, so they record only the latest card opened.
			bouncerPos[0] = cursor;
			bouncerPos[1] = cursor;
			cardStates[cursor] = 2;
			cells[cursor].playSequence(0, 1);
			openCount++;
		}
	}

	private void drawGridBackground(Graphics graphics) {
		if (tipsImg != null) {
			tipsImg.drawAnchored(graphics, 0, 170);
		}
	}

	private void updateGridAnimation() {
		switch (lives) {
			case 0:
				for (int i = 0; i < columns * columnCount; i++) {
					cells[i].advance(50);
				}
				// Every card is stepped together, so the last card's animation finishing stands
				// for all of them.
				if (cells[cells.length - 1].finished) {
					for (int i = 0; i < columns * columnCount; i++) {
						cells[i].setSequence(2);
						cells[i].setFrame(cellKinds[i]);
					}
					attempts++;
					// The counter only runs once the cards are face up, so showTime counts ticks
					// spent showing them.
					if (attempts == cellSize2) {
						lives = 1;
						attempts = 0;
					}
				}
				return;
			case 1:
				attempts++;
				// Counter was reset on entering phase 1, so the cards turn back 16 ticks later.
				if (attempts >= 16) {
					for (int i = 0; i < columns * columnCount; i++) {
						cells[i].playSequence(1, 1);
					}
					lives = 2;
				}
				return;
			case 2:
			case 4:
				for (int i = 0; i < columns * columnCount; i++) {
					cells[i].advance(50);
				}
				if (cells[cells.length - 1].finished) {
					for (int i = 0; i < columns * columnCount; i++) {
						cells[i].setSequence(0);
					}
					attempts = 0;
					// Phase 4 loops back to show the cards again, while phase 2 ends the stage.
					if (lives == 4) {
						lives = 0;
						return;
					}
					finished = true;
				}
				return;
			case 3:
				// reveal the formula piece by piece
				attempts++;
				switch (attempts) {
					case 10:
						label = "" + operands[0];
						return;
					case 20:
						label = "" + operands[0] + labelTexts[operation];
						return;
					case 30:
						label = "" + operands[0] + labelTexts[operation] + operands[1];
						return;
					case 40:
						label = "" + operands[0] + labelTexts[operation] + operands[1] + "=";
						return;
					case 45:
						lives = 0;
						attempts = 0;
						break;
					default:
						break;
				}
				return;
			// Counts on from counter's current value and moves to phase 4 when it reaches 8.
			case 5:
				attempts++;
				if (attempts >= 8) {
					lives = 4;
				}
				return;
			default:
				return;
		}
	}

	private void updateBlocks() {
		int filled = 0;
		for (int i = 0; i < flipDuration; i++) {
			// Counts blocks in the current row; if the row is empty and another row exists, the
			// current row moves down one after the last column is checked.
			if (grid2[i][step] > 0) {
				filled++;
			}
			if (i == flipDuration - 1 && filled == 0 && step + 1 < cardGap) {
				step++;
			}
		}
		if (filled >= 0) {
			if (clearing) {
				// While clearing, the row stays highlighted until tickCount reaches showTime; the
				// row's blocks are then taken off blocksLeft, which is clamped at 0 and given a
				// 10-tick wait once none remain.
				if (phaseTick >= cellSize2) {
					if (blocksLeft > 0) {
						for (int i = 0; i < flipDuration; i++) {
							if (grid2[i][step] != 0) {
								blocksLeft--;
							}
						}
					}
					if (blocksLeft <= 0) {
						waitTime = 10;
						blocksLeft = 0;
					}
					step++;
					// The row index never goes past the last row, so later ticks keep looking at
					// that row.
					if (step >= cardGap) {
						step = cardGap - 1;
					}
					phaseTick = 0;
					clearing = false;
					return;
				}
			} else if (phaseTick >= waitTime) {
				// Once every block is gone the grid is wiped and the stage ends; otherwise a new
				// clearing pass starts, with tickCount reset to time it.
				if (blocksLeft == 0) {
					for (int i = 0; i < flipDuration; i++) {
						for (int j = 0; j < cardGap; j++) {
							grid2[i][j] = 0;
						}
					}
					finished = true;
					return;
				}
				clearing = true;
				phaseTick = 0;
			}
		}
	}

	private void drawMemoryCards(Graphics graphics) {
		// The cell size comes from slot 0's image as set in the previous pass, before this pass
		// picks new frames.
		cellWidth = blockImgs[0].width;
		cellHeight = blockImgs[0].height;
		// Four columns are centered on the 176-pixel width; 30-pixel cells give a left edge of
		// (176 - 120) / 2 = 28, and rows sit 5 pixels apart from y 54.
		int left = 176 - 4 * cellWidth >> 1;
		int column = 0;
		int line = 0;
		for (int i = 0; i < flipDuration; i++) {
			// blocks in the row being cleared use the highlighted frames
			if (grid2[i][step] != 0 && clearing) {
				blockImgs[i] = cardImages[gridIndices[i][0] + 5];
			} else {
				blockImgs[i] = cardImages[gridIndices[i][0]];
			}
			blockImgs[i].drawAnchored(graphics, left + column * cellWidth, 54 + line * (cellHeight + 5));
			if (++column >= 4) {
				column = 0;
				line++;
			}
		}
	}

	private boolean placeRandomCell() {
		boolean added = false;
		boolean done = false;
		while (!done) {
			boolean found = false;
			int targetRow = -1;
			// Each try picks a random column and a random fill target, then looks for the first
			// row holding fewer blocks than the target.
			int column = GameCanvas.random(flipDuration);
			int needed = 1 + GameCanvas.random(dealIndex);
			for (int r = 0; r < cardGap; r++) {
				int count = 0;
				for (int c = 0; c < flipDuration; c++) {
					if (grid2[c][r] > 0) {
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
				for (int r = 0; r < cardGap; r++) {
					// A block is placed only if the chosen column is empty in that row; otherwise
					// the loop tries again with new random picks, so whenever it returns, added is
					// true.
					if (grid2[column][r] == 0 && r == targetRow) {
						grid2[column][r] = 1;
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
	private void updatePatternGame() {
		// The area is centered horizontally; each bounds check uses the position one more step
		// ahead, in whole pixels after the shift.
		int left = 176 - areaWidth >> 1;
		for (int i = 0; i < shapeIndices.length; i++) {
			bouncerPos[i << 1] += velocities[i << 1];
			bouncerPos[(i << 1) + 1] += velocities[(i << 1) + 1];
			if ((bouncerPos[i << 1] + velocities[i << 1] >> 8) + cellWidth >= left + areaWidth) {
				bouncerPos[i << 1] = left + areaWidth - cellWidth - 1 << 8;
				velocities[i << 1] = -velocities[i << 1];
			} else if (bouncerPos[i << 1] - velocities[i << 1] >> 8 <= left) {
				bouncerPos[i << 1] = left + 1 << 8;
				velocities[i << 1] = -velocities[i << 1];
			}
			// Hitting the top clamps y to 25 << 8 (6400), one pixel inside the top at 24, which
			// matches the one-pixel inset used for the side edges.
			if (bouncerPos[(i << 1) + 1] - velocities[(i << 1) + 1] >> 8 <= 24) {
				bouncerPos[(i << 1) + 1] = 6400;
			} else {
				if ((bouncerPos[(i << 1) + 1] + velocities[(i << 1) + 1] >> 8) + cellHeight < 24 + panelHeight - bannerHeight) {
					// Inside the vertical bounds, continue skips the vertical bounce below.
					continue;
				}
				bouncerPos[(i << 1) + 1] = 24 + panelHeight - bannerHeight - cellHeight - 1 << 8;
			}
			velocities[(i << 1) + 1] = -velocities[(i << 1) + 1];
		}
	}

	private void drawPattern(Graphics graphics) {
		for (int i = 0; i < shapeIndices.length; i++) {
			// shapePoints holds x,y offsets in pairs, placed at the shape's whole-pixel position.
			int[] xs = new int[shapeWaypoints[i].length >> 1];
			int[] ys = new int[shapeWaypoints[i].length >> 1];
			for (int p = 0; p < xs.length; p++) {
				xs[p] = shapeWaypoints[i][p << 1] + (bouncerPos[i << 1] >> 8);
				ys[p] = shapeWaypoints[i][(p << 1) + 1] + (bouncerPos[(i << 1) + 1] >> 8);
			}
			graphics.setColor(bouncerSpeed[i]);
			GameCanvas.fillPolygon(graphics, xs, 0, ys, 0);
			// white outline, drawn three times slightly shifted
			int[] outline = new int[shapeWaypoints[i].length];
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
	private void scaleShape(int[] points, int width, int height) {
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
	private void prepareCounting() {
		int leftSum = 0;
		int rightSum = 0;
		int slot = -1;
		// The matched value goes into the active pan's first free -1 slot only for these sums, and
		// the slot is set back to -1 at the end, so panValues is left as it was.
		if (guess > 0) {
			for (int i = 0; i < panValues[activePan].length; i++) {
				if (panValues[activePan][i] == -1) {
					slot = i;
					panValues[activePan][i] = guess;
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
			effect.setFrame(0);
		} else if (leftSum > rightSum) {
			effect.setFrame(1);
		} else if (leftSum < rightSum) {
			effect.setFrame(2);
		}
		if (guess > 0) {
			panValues[activePan][slot] = -1;
		}
	}

	/**
	 * Splits a total into random parts; the last part takes the rest.
	 */
	private static void fillChoices(int total, int[] parts) {
		int rest = total;
		for (int i = 0; i < parts.length; i++) {
			if (i == parts.length - 1) {
				parts[i] = rest;
				rest -= rest;
			} else {
				// A part is kept only if it leaves a positive rest, otherwise that entry keeps
				// whatever it held before; total 10 in three parts, drawing 4 then 7, gives 4, the
				// old value and a last part of 6.
				int part = 1 + GameCanvas.random(total - 1);
				if (rest - part > 0) {
					rest -= part;
					parts[i] = part;
				}
			}
		}
	}

	private void drawBalance(Graphics graphics) {
		effect.drawWithAnchor(graphics, 0, 0, 17);
	}

	private void drawCountingObjects(Graphics graphics) {
		drawBalance(graphics);
		// Each weight slot is three weight images wide.
		weightWidth = 3 * iconSprites[0].width;
		weightHeight = iconSprites[0].height;
		// Each pan's stack starts from that pan's vertical offset in the current tilt frame, so
		// the numbers move with the balance.
		drawPanValues(graphics, 0, effect.partOffsetY[effect.currentFrame][3] + 80 + (effect.getHeight() >> 1) + (weightHeight >> 1) - 1, 3);
		drawPanValues(graphics, 1, effect.partOffsetY[effect.currentFrame][1] + 80 + (effect.getHeight() >> 1) + (weightHeight >> 1) - 1, 1);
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
					drawNumber(graphics, value, 88 + effect.partOffsetX[effect.currentFrame][offsetIndex] + (59 - 2 * weightWidth >> 1) + (weightWidth >> 1) + column * weightWidth, y, pending);
					if (++column < 2) {
						continue;
					}
					column = 0;
				} else {
					// a single digit left alone in its pair keeps that row to itself
					y -= column * weightHeight;
					column = 0;
					drawNumber(graphics, value, 88 + effect.partOffsetX[effect.currentFrame][offsetIndex] + 29, y, pending);
				}
				// Empty slots and a pending slot with a zero answer draw nothing and do not move
				// the stack up.
				y -= weightHeight;
			}
		}
	}

    /*
     * Draws and steps one round of a 176-pixel-wide screen: framed numbers, a row of slots whose
     * pieces advance through animated balls, swaying figures, a banner and a rounded panel.
     * updateStates moves each slot through a small state machine, advancing progress into pieceRows,
     * and sets finished once every slot has run out of pieces; drawProgress then renders each slot's
     * current piece from that progress. The static state decides which framed and indicator elements
     * are drawn, and guess chooses both the shown text and which indicators appear. updateSway must
     * run before drawFigures, since it sets the figure offsets that drawFigures uses.
     */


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
		if (GameCanvas.settings.options[7] != 0) {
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
		GameCanvas.drawText(textIndex, g, str, x + (topWidth >> 1), y + ((height - GameCanvas.fontHeights[textIndex]) >> 1), Graphics.TOP | Graphics.HCENTER);
	}


	private void updateComparison() {

		boolean[] moveOut = new boolean[2];
		for (int i = 0; i < moveOut.length; i++) {
			moveOut[i] = false;
		}
		int vc = 0;
		switch (GameCanvas.difficulty) {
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
			if (handStates[i] >= hands[i].length) {
				continue;
			}

			switch (rowScore[i]) {
			case 0:
				handOffsets[i] = 0;
				rowScore[i] = 1;

				ballData[i].playSequence(0, 1);
				break;
			case 1:
				handOffsets[i] += 256;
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

					if (handStates[i] < hands[i].length) {
						handStates[i]++;
					}
					// When a slot runs out, control passes to the other slot by flipping
					// frameCounter between 0 and 1; a value of 2 is left as it is.
					if (handStates[i] >= hands[i].length) {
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
				handOffsets[i] = 0;
				break;
			}
		}
		finished = false;
		int sum = 0;
		// finished is recomputed every call, so it turns false again if any slot still has pieces.
		for (int i = 0; i < rowScore.length; i++) {
			if (handStates[i] >= hands[i].length) {
				sum++;
			}
		}
		if (sum == hands.length) {
			finished = true;
		}
	}

	private void drawComparison(Graphics g){
		int itemStartX;
		int itemStartY;
		for (int i = 0; i < hands.length; i++) {
			if (handStates[i] < hands[i].length) {
				if (hands[i][handStates[i]] != 0) {
					if (hands[i][handStates[i]] < 0 && photoImages != null) {
						int index = Math.abs(hands[i][handStates[i]]) - 1;
						// Extra shapes are drawn from the slot's top-left corner, not its centre.
						photoImages[index].drawPixels(g, SLOT_AREA_X+i*(firstWidth+SLOT_GAP), SLOT_AREA_Y);
					} else {
						// Slot i begins at 14 + i*(firstWidth+27); with firstWidth 40, slot 1
						// begins at 81 and its centre is at 101.
						itemStartX = SLOT_AREA_X + i * (firstWidth + SLOT_GAP) + (firstWidth>>1);
						itemStartY = SLOT_AREA_Y + (firstHeight>>1);

						cells[i].setOffset(itemStartX, itemStartY);
						cells[i].drawAligned(g, hands[i][handStates[i]]-1, 0, 0, ANCHOR);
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

	private void updateTimedChoice(){
		int x;
		for (int i = 0; i < figureCount; i++) {
			// colLengths[2i] is the sway amplitude and the horizontal offset follows the wave of a
			// scaled blinkPhase; offsets carry 8 fractional bits.
			x = GameCanvas.fixedMul(colLengths[i << 1], GameCanvas.sin(GameCanvas.fixedMul(phaseTick<<8, 768)>>8)<<8);
			bouncerSpeed[i << 1] = x;

			// The vertical offset keeps growing by colLengths[2i+1] on every call.
			bouncerSpeed[(i<<1)+1] += colLengths[(i<<1)+1] + 0;

			// Every 30 phase values, an amplitude larger than fixedScale(3, 256) in magnitude
			// decays toward zero by fixedScale(1, 256).
			if(phaseTick % 30 == 0){

				int r = 3;

				if (colLengths[i<<1] > GameCanvas.fixedMul(r, 256)) {
					colLengths[i<<1] -= GameCanvas.fixedMul(r-2, 256);
				} else if (colLengths[i<<1] < -GameCanvas.fixedMul(r, 256)){
					colLengths[i<<1] += GameCanvas.fixedMul(r-2, 256);
				}

			}

			cells[i].setOffset(bouncerPos[i<<1]+(bouncerSpeed[i<<1]>>8), bouncerPos[(i<<1)+1]+(bouncerSpeed[(i<<1)+1]>>8));
			cells[i].advance(50);
		}
	}

	private void drawTimedChoice(Graphics g){
		// Shift binds looser than minus, so x is (176 - areaWidth) / 2. The clip is not reset
		// afterwards.
		g.setClip(176-areaWidth>>1, PANEL_Y, areaWidth, clipHeight);
		for (int i = 0; i < figureCount; i++) {

			cells[i].drawWithAnchor(g, 0, 0, ANCHOR);

		}
	}

	private void drawTimedResult(Graphics g){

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

	private void drawPicturePlaceholder(Graphics g){

		g.setColor(0x00ffffff);
		// A square whose side grows with the number of choices; 4 choices give 70, placed at x =
		// (176-70)/2 = 53 and centred vertically in panelHeight.
		int width = 50+choices.length*5;
		g.fillRoundRect(176-width>>1, PANEL_Y - 1 + (panelHeight-width>>1), width, width, 8, 8);
		g.setColor(0x00848284);
		g.drawRoundRect(176-width>>1, PANEL_Y - 1 + (panelHeight-width>>1), width, width, 8, 8);

	}
}
