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

public final class GameFlow {
    public static int mode = 1;
    /**
     * Eighteen entries, one for each row of tilePalette and indexTable. It matches levelRanksHard
     * except for the last two entries, which are 5 here and 7 there.
     */
    public static final int[] cellValues = new int[]{2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Eighteen integer triples, one for each index from 0 to 17, the same length as cellValues and
     * indexTable.
     */
    public static final int[][] tilePalette = new int[][]{{11, 10, 4}, {12, 10, 10}, {14, 14, 14}, {11, 10, 7}, {15, 11, 8}, {10, 11, 12}, {10, 5, 3}, {15, 15, 10}, {12, 12, 12}, {8, 6, 6}, {7, 8, 6}, {8, 8, 7}, {15, 12, 8}, {8, 7, 5}, {10, 10, 10}, {18, 18, 18}, {7, 5, 5}, {3, 3, 3}};
    /**
     * Identity mapping: entry i holds i for every i from 0 to 17.
     */
    public static final int[] indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    public static final int[] levelRanksHard = new int[]{2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};
    /**
     * The two highest indexes of the eighteen-entry tables above, in descending order.
     */
    public static final int[] endIndices = new int[]{17, 16};
    public static String[] hintTexts;
    /**
     * A 4x4 layout that holds each value from 0 to 15 exactly once. For example, row 2 is 10, 13,
     * 6, 0.
     */
    public static final int[][] grid = new int[][]{{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
    public static String[] labels;
    public static String[] hints;
    public static String[] messages;
    private GameCanvas game;
    public static SpriteImage mainSprite;
    public SpriteImage hintImage;
    public SpriteImage[] ballImages;
    public SpriteImage cardImage;
    public SpriteImage boardImage;
    public SpriteImage footer;
    public SpriteImage background;
    public SpriteImage bannerImage;
    public SpriteImage[] digitImages;
    public SpriteImage[] animationFrames;
    public SpriteImage bgImage;
    public SpriteImage iconImage;
    public SpriteImage frame;
    public SpriteImage frame2;
    public SpriteImage[] indicators;
    public int gameType;
    public int phase;
    public int cursorX;
    public int attempts;
    public int difficulty2;
    public int missCount2;
    public int level;
    public boolean isPlayerTurn;
    /**
     * Static, so every GameFlow instance shares it. resetLevel sets it to 0, or to 6 on level 0,
     * and checkSolved sets it to 2.
     */
    public static int state;
    public int inputLength;
    public int progressValue;
    public int progressMax;
    public int moveCount;
    public String[] inputDigits;
    public String label;
    /**
     * Static flag read by checkSolved. When it is set, the normal answer checkers are skipped
     * entirely.
     */
    public static boolean demoMode;
    private int panelHeight;
    private int areaWidth;
    public SpriteImage[] iconFrames;
    public SpriteImage tileImage;
    public SpriteImage cursorFrame;
    public SpriteImage cursor2;
    public SpriteImage[] buttonIcons;
    public SpriteImage[] cornersBottom;
    public SpriteImage[] lineImages;
    public SpriteImage overlayImage;
    public SpriteImage label2;
    public int lineCount;
    public String codeText;
    private AnimatedSprite effect;
    private AnimatedSprite cursor;
    private AnimatedSprite secondaryTree;
    private AnimatedSprite[] animations;
    private AnimatedSprite[] overlays;
    private AnimatedSprite[] leafSprites;
    public int selection;
    public int fadeAlpha;
    public SpriteImage[] iconSprites;
    public SpriteImage[] digits;
    public SpriteImage[] mediumDigits;
    public SpriteImage[] largeDigits;
    /**
     * Static counter that the constructor resets to 0 and then lowers by the frame image height,
     * so it starts negative.
     */
    public static int counter;
    private int fixedCount;
    private int messageY;
    private int bannerHeight;
    private int contentY;
    private int startTime;
    private int stepCounter;
    private boolean toggled;
    private boolean locked;
    private int difficulty;
    public int offsetX;
    public int offsetY;
    public int gapX;
    public int errorCount;
    public boolean animating;
    public int gapY;
    public int offsetY2;
    public static String[] helpLines;
    public static String[] creditLines;
    public int[] choices;
    public int[] answers;
    public SpriteImage[] pieceImages;
    public SpriteImage[] colorImages;
    public SpriteImage[] cardImages;
    public SpriteImage[] shapeImages;
    public int targetX;
    public int targetY;
    /**
     * Starts at -1 rather than the default 0.
     */
    public int selectedIndex = -1;
    public int answerValue;
    /**
     * Assigned in the static initializer with the four arithmetic operator symbols, in the order
     * plus, minus, times, divide.
     */
    public static final String[] labelTexts;
    public int[] operands;
    public int firstValue;
    public int secondValue;
    public int operator;
    public int resultValue;
    public int shownValue;
    /**
     * Starts at 18, the length of cellValues, tilePalette and indexTable.
     */
    public int tileCount = 18;
    public SpriteImage[] photoImages;
    public int[] rowValues;
    public int[] colValues;
    public int[] rowTargets;
    public int[] colTargets;
    public int rows;
    public int cols;
    public boolean[] completedLevels;
    private int animTime;
    private int bestTime;
    public int firstWidth;
    public int firstHeight;
    public int figureCount;
    public int digitWidth;
    public int digitHeight;
    public int cursorIndex;
    public int cellIncrement;
    public int frameCounter = 0;
    public SpriteImage[] rowTopBorders;
    public SpriteImage[] bottomBorders;
    public SpriteImage[] boxFrames;
    public SpriteImage[] doorFrames;
    public SpriteImage[] bottomCards;
    public SpriteImage[] arrowFrames;
    public int rowGap;
    public int originY;
    public int cellWidth;
    public int cellHeight;
    public int hiddenCount;
    public int missCount;
    public int columnCount;
    public int columns;
    public int pointIndex;
    public int pointStep;
    public int pointCount;
    public int colSpacing;
    public int animStep;
    public int[] rowLengths;
    public int[] colLengths;
    public int[][] cellTargets;
    public int[][] gridIndices;
    public int[][] pathPoints;
    public int choiceRange;
    public int best;
    public int answerIndex;
    public int[] rowScores;
    public int guess;
    public int[] colScores;
    /**
     * The three tile lists together cover every number from 1 to 25 exactly once: ten easy, ten
     * medium and five hard.
     */
    public static final int[] easyTiles;
    public static final int[] mediumTiles;
    public static final int[] hardTiles;
    public int correctCount;
    public boolean finished;
    public int[] cardSequence;
    public int[] shapeIds;
    public int[] bouncerPos;
    public int[] colSums;
    public int[] digitSums;
    public SpriteImage bigShape;
    public boolean isDealt;
    public int bonusCount;
    public int cellSize;
    public SpriteImage[] boxImages;
    public SpriteImage[] cellImages;
    public SpriteImage[] ballFrames;
    public int[] codes;
    /**
     * This and the next two constants are fixed once in the static initializer using the
     * GameCanvas fixed-point helpers.
     */
    public static final int maxWidth;
    public static final int maxHeight;
    public static final int maxArea;
    public int playerX;
    public int maxValue;
    public int[] cellKinds;
    public int[] cellStates;
    public int cursorCol;
    public int[] angles;
    public int bonusState;
    public int dropIndex = 0;
    public int boardX;
    public int boardY;
    public SpriteImage[] gridSprites;
    public int leftMargin;
    public int goalValue;
    public int boardHeight;
    public boolean firstTickDone;
    public int dealIndex = 0;
    public String[] hintLines;
    public int[] ranks;
    public int[] bouncerSpeed;
    public int[][] grid2;
    /**
     * Assigned in the static initializer with seven packed integer values.
     */
    private static final int[] angleTable;
    public int[][] cellStatesGrid;
    public int bonusPoints;
    private int clipHeight;
    private int blinkPhase;
    public int[][] bouncerShapes;
    public int[] progress;
    public int[] animOffsets;
    public int[] animTimes;
    public int flipTime;
    public int flipDuration;
    public int activeRow = 0;
    public int cardBase;
    public int[] pairValues;
    public int[] pairStates;

    static {
        int[] colors = new int[]{12889432, 7512769, 13004677, 7387773};
        labelTexts = new String[]{"+", "-", "*", "/"};
        easyTiles = new int[]{1, 6, 8, 9, 11, 15, 18, 21, 22, 25};
        mediumTiles = new int[]{2, 3, 4, 5, 7, 13, 14, 19, 23, 24};
        hardTiles = new int[]{10, 12, 16, 17, 20};
        int[] order = new int[]{2, 0, 3, 1};
        // maxArea below reuses the quotient computed here for maxHeight and multiplies it by 768
        // with fixedMul.
        maxWidth = GameCanvas.fixedDiv(256, 512);
        maxHeight = GameCanvas.fixedDiv(256, 1024);
        maxArea = GameCanvas.fixedMul(GameCanvas.fixedDiv(256, 1024), 768);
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
        this.difficulty = GameCanvas.settings.difficulty;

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
            this.bannerImage = new SpriteImage(GameCanvas.resource(65815));
            this.bannerHeight = this.bannerImage.height;
        }

        // Each gameType has its own phase switch. Any pair not listed loads no board image, and
        // the size fallback further down handles that case.
        switch (gameType) {
        case 0:
            switch (phase) {
            case 5:
                this.boardImage = new SpriteImage(GameCanvas.resource(65750));
                this.pieceImages = new SpriteImage[1];
                // An unrecognized variant falls back to the same piece image as variant 0.
                switch (GameCanvas.variant) {
                case 0:
                    this.pieceImages[0] = new SpriteImage(GameCanvas.resource(65783));
                    break;
                case 1:
                    this.pieceImages[0] = new SpriteImage(GameCanvas.resource(65784));
                    break;
                case 2:
                    this.pieceImages[0] = new SpriteImage(GameCanvas.resource(65785));
                    break;
                default:
                    this.pieceImages[0] = new SpriteImage(GameCanvas.resource(65783));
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
                this.pieceImages = (new SpriteImage(GameCanvas.resource(65772))).splitColumns(4);

                // shuffle both image sets with the same permutation
                for (int i = 0; i < 4; ++i) {
                    // swapIndex is drawn from all four slots on every pass. Swapping both arrays
                    // at the same index keeps colorImages[i] paired with pieceImages[i].
                    int swapIndex = GameCanvas.randomInt(4);
                    SpriteImage color = this.colorImages[i];
                    SpriteImage piece = this.pieceImages[i];
                    this.colorImages[i] = this.colorImages[swapIndex];
                    this.pieceImages[i] = this.pieceImages[swapIndex];
                    this.colorImages[swapIndex] = color;
                    this.pieceImages[swapIndex] = piece;
                }

                // cardImages is the same array object as pieceImages, so both fields see the
                // shuffled order.
                this.cardImages = this.pieceImages;
                this.frame2 = new SpriteImage(GameCanvas.resource(65782));
                break;
            case 4:
                this.boardImage = new SpriteImage(GameCanvas.resource(65806));
                this.label2 = new SpriteImage(GameCanvas.resource(65803));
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

                this.cardImage = new SpriteImage(GameCanvas.resource(65775));
                break;
            default:
                break;
            }
            break;
        case 2:
            switch (phase) {
            case 0:
                this.boardImage = new SpriteImage(GameCanvas.resource(65761));
                this.overlayImage = new SpriteImage(GameCanvas.resource(65762));

                try {
                    this.effect = new AnimatedSprite("calculator");
                } catch (Exception ignored) {
                }
                break;
            case 6:
                this.boardImage = new SpriteImage(GameCanvas.resource(65823));
                this.pieceImages = (new SpriteImage(GameCanvas.resource(65824))).splitColumns(4);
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

                this.cardImage = new SpriteImage(GameCanvas.resource(65775));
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
                this.pieceImages = new SpriteImage[1];
                this.pieceImages[0] = new SpriteImage(GameCanvas.resource(65816));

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
                    this.cursor = new AnimatedSprite("sudoku_cursor");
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

        this.messageY = 182;
        // errorCount starts at -1, not 0.
        this.errorCount = -1;
        this.resetLevel();
    }

    /**
     * The label is rebuilt from the digits already stored before a new key is read. A digit typed
     * during this call therefore appears in the label on the next call.
     */
    private void updateInput() {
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
            this.startTime = GameCanvas.clock.time();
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

    private void checkSolved() {
        GameCanvas.clearKeys();
        this.attempts = 0;
        // In demo mode the checkers are skipped. Only phase 16 can move to state 2, and every
        // other phase returns with state unchanged.
        if (demoMode) {
            switch (this.phase) {
            case 16:
                // Any completed level makes this return early, leaving state and isPlayerTurn as
                // they were.
                for (int i = 0; i < this.completedLevels.length; ++i) {
                    if (this.completedLevels[i]) {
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
            this.isPlayerTurn = this.isSolved();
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
}
