/*
 * Runs three kinds of timed round: repeating a sequence of directions, answering an arithmetic
 * question, and filling in a 9x9 grid of digits split into 3x3 blocks. Each kind has an init step,
 * an update step and a draw step. The update step reads GameCanvas key state once per tick and
 * advances the shared static `state`, while the instance `phase` selects the variant. `step`,
 * `tickCount` and `operation` are reused across kinds, so their meaning depends on which round is
 * active. initSudoku must run before any board update or draw, because it allocates the grid
 * arrays and the effect pool from `effectTemplate`.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {
    public static int mode = 1;
    public static final int[] shapeCodes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    public static final int[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    public static final int[][] grid = {{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
    private GameCanvas game;
    public SpriteImage questionImage;
    public SpriteImage backgroundImage;
    public SpriteImage padImage;
    public int phase;
    public int tickCount;
    public int roundNumber;
    public int level;
    public static int state;
    public String title;
    public static boolean demoMode;
    private int areaHeight;
    public SpriteImage overlayImage;
    public SpriteImage iconImage;
    public SpriteImage frameImage;
    private AnimatedSprite effectTemplate;
    private AnimatedSprite cursorSprite;
    private AnimatedSprite[] effects;
    public static int globalCounter;
    private int textY;
    public int roundScore;
    public int roundTarget;
    public int totalScore;
    public int hits;
    public int misses;
    /** Target sequence of directions */
    public int[] choices;
    /** Directions entered by the player */
    public int[] answers;
    public SpriteImage[] symbolImages;
    public SpriteImage[] arrowImages;
    public int timeLeft;
    /** Index of the current sequence step, -1 before the first one */
    public int step;
    public int pressedDirection = -1;
    public int choiceCount;
    public int[] operands;
    /** 0 add, 1 subtract, 2 multiply, 3 divide */
    public int operation;
    public int answer;
    public int guess;
    public int columns;
    public int rows;
    public int cellSize = 18;
    public int[] solution;
    /**
     * Player's grid values; -1 marks an empty cell, and drawBoard only prints values above 0.
     */
    public int[] board;
    /**
     * 2 marks a given or revealed cell that digit keys cannot change; 0 is set once the player
     * writes a digit.
     */
    public int[] cellFlags;
    /**
     * 0 empty, 1 filled and idle, 2 or 3 while a placement effect plays; the cell returns to 1
     * when its effect finishes.
     */
    public int[] cellStates;
    public int cursorCol;
    public int cursorRow;
    public boolean[] effectActive;
    /** Reveal animation progress in 1/256 pixel steps */
    private int revealProgress;
    private int revealStyle;
    public int boardX;
    public int boardY;
    public int inputValue;
    public int lastDigit;
    /**
     * Half of 256, so the reveal moves half a pixel per tick when revealStyle is 4.
     */
    public static final int revealSpeed = 128;
    public String[] textLines;

    /**
     * Sequence round: state 0 plays the intro, and state 1 collects one direction per key press
     * into answers[step].
     */
    private void updateSequence() {
        switch (state) {
            case 0:
                updateIntro();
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
                if (isSequenceCorrect()) {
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
                    } else if (GameCanvas.isKeyPressed(2) && choiceCount > 3) {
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
                        GameCanvas.resetKeys();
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
    private boolean isSequenceCorrect() {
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
    private void drawSequence(Graphics graphics) {
        int padHeight = padImage != null ? padImage.height : 0;
        switch (state) {
            case 0: {
                int centerY = 24 + (areaHeight >> 1);
                graphics.setColor(8421504);
                if (questionImage != null) {
                    // Subtraction binds before the shift, so an image 40 wide is placed at (176 -
                    // 40) >> 1 = 68, centred on the 176-pixel width.
                    questionImage.drawImage(graphics, 176 - questionImage.width >> 1, centerY - (questionImage.height >> 1));
                } else if (symbolImages != null) {
                    graphics.setColor(16777215);
                    // When there is no question image, the box is one and a half symbols wide, so
                    // a 32-pixel symbol gives a 48-pixel box.
                    int size = symbolImages[0].width + (symbolImages[0].width >> 1);
                    graphics.fillRoundRect(176 - size >> 1, centerY - (size >> 1), size, size, 8, 8);
                    graphics.setColor(8684164);
                    graphics.drawRoundRect(176 - size >> 1, centerY - (size >> 1), size, size, 8, 8);
                }
                if (step != -1) {
                    switch (phase) {
                        case 3: {
                            int half = symbolImages[choices[step]].width >> 1;
                            symbolImages[choices[step]].draw(graphics, 88 - half, centerY - half);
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
                padImage.draw(graphics, 176 - padImage.width >> 1, 39);
                for (int i = 0; i < choiceCount; i++) {
                    // Left and right arrows
                    if (i == 0 || i == 2) {
                        // Centres the left arrow in a 28-pixel strip at the pad's left edge; the
                        // right arrow is centred in the strip at the right edge.
                        int x = 88 - (padImage.width >> 1) + (28 - arrowImages[i].width >> 1) + 1;
                        if (i == 2) {
                            x = 88 + (padImage.width >> 1) - 14 - (arrowImages[i].width >> 1) - 1;
                        }
                        // The arrow just pressed is not drawn, so it disappears for one frame as
                        // press feedback.
                        if (pressedDirection != i) {
                            switch (phase) {
                                case 3:
                                    arrowImages[i].draw(graphics, x, 39 + (padHeight >> 1) - (arrowImages[i].height >> 1));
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
                        int y = 39 + (28 - arrowImages[i].width >> 1) + 1;
                        if (i == 3) {
                            y = 39 + padImage.height - 28 - 1;
                        }
                        if (pressedDirection != i) {
                            switch (phase) {
                                case 3:
                                    arrowImages[i].draw(graphics, 176 - arrowImages[i].width >> 1, y);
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
    private void initMath() {
        resetState();
        operands = new int[2];
        guess = Integer.MIN_VALUE;
        operation = GameCanvas.random(4);
        step = -1;
        timeLeft = 15 - level;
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
                range = 10 + roundNumber;
                base = roundNumber;
                limit = 50;
                break;
            case 1: {
                int wanted = 20 + (roundNumber << 1);
                operation = GameCanvas.random(4);
                base = 10;
                // 20 + 2 * round, capped at 35; round 10 gives 35 instead of 40.
                range = Math.min(wanted, 35);
                limit = 100;
                break;
            }
            case 2:
                range = 30 + (roundNumber << 1);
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

    private boolean isAnswerCorrect() {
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

    private void drawWrappedText(Graphics graphics, String suffix) {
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

    /**
     * Only phase 16 builds a grid. Any other phase leaves the arrays from an earlier round in
     * place.
     */
    private void initSudoku() {
        tickCount = 0;
        switch (phase) {
            case 16: {
                columns = 9;
                rows = 9;
                solution = new int[columns * columns];
                board = new int[solution.length];
                cellFlags = new int[solution.length];
                cellStates = new int[solution.length];
                revealProgress = 0;
                cursorCol = 0;
                cursorRow = 0;
                revealStyle = GameCanvas.random(5);
                // Centres the 9 x 18 = 162-pixel board: 88 - 81 gives boardX = 7. boardY ends at
                // 39.
                boardX = 88 - (18 * columns >> 1);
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
                    effects[i] = new AnimatedSprite(effectTemplate);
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
    private void updateSudoku() {
        switch (state) {
            case 0:
                switch (phase) {
                    case 16:
                        updateReveal();
                        return;
                    case 17:
                        tickCount = 0;
                        GameCanvas.resetKeys();
                        state = 1;
                        GameClock.startTime = System.currentTimeMillis();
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
            cursorCol = columns - 1;
        }
        if (cursorCol >= columns) {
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
            if (GameCanvas.keyCode > 48 && GameCanvas.keyCode < 58 && cellFlags[cursorCol + cursorRow * columns] != 2) {
                int digit = GameCanvas.keyCode - 48;
                if (board[cursorCol + cursorRow * columns] == digit) {
                    return;
                }
                boolean effectFree = false;
                for (int i = 0; i < effectActive.length; i++) {
                    if (!effectActive[i]) {
                        effectFree = true;
                        break;
                    }
                }
                lastDigit = digit;
                tickCount = 0;
                GameCanvas.releaseKeys();
                // A digit is only written when an effect slot is free; with both effects playing,
                // the press is consumed but dropped.
                if (effectFree) {
                    // Cells in state 2 or 3 are still animating, so they are not overwritten.
                    switch (cellStates[cursorCol + cursorRow * columns]) {
                        case 0:
                        case 1:
                            board[cursorCol + cursorRow * columns] = digit;
                            operation = 0;
                            cellFlags[cursorCol + cursorRow * columns] = 0;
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
            GameCanvas.releaseKeys();
        }
        wrapCursor();
        if (tickCount > 2) {
            lastDigit = -1;
        }
        // Each animating cell steps the active effects by 50. The first effect found finished
        // returns that cell to state 1 and frees its slot.
        for (int i = 0; i < cellStates.length; i++) {
            switch (cellStates[i]) {
                case 2:
                case 3:
                    for (int j = 0; j < effects.length; j++) {
                        if (effectActive[j]) {
                            effects[j].update(50);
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
        GameCanvas.releaseKeys();
    }

    /**
     * An empty cell (state 0) picks one of the four animations starting at 0 and moves to state 2.
     * A filled cell picks from those starting at 4 and moves to state 3.
     */
    private void spawnCellEffect() {
        int cell = cursorCol + cursorRow * columns;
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
                effects[i].setAnimation(firstAnimation + GameCanvas.random(4), 1);
                // Offset one pixel into the cell so the effect sits inside the grid lines.
                effects[i].setPosition(boardX + cursorCol * cellSize + 1, boardY + cursorRow * cellSize + 1);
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
        revealProgress += revealStyle == 4 ? revealSpeed : 256;
        if (revealProgress >> 8 >= 18) {
            tickCount = 0;
            state = 1;
            GameCanvas.releaseKeys();
        }
    }

    /**
     * Draws one 18-pixel square per cell, then the block outlines. States 4 and 6 hide both the
     * digits and the given-cell shading.
     */
    private void drawBoard(Graphics graphics, int[] values) {
        int startX = boardX;
        int startY = boardY;
        int x = startX;
        int y = startY;
        graphics.setColor(16777215);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int cell = row * columns + col;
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
            for (int blockCol = 0; blockCol < columns / 3; blockCol++) {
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
                    effects[i].paint(graphics, 0, 0);
                }
            }
            int x = boardX + cursorCol * cellSize;
            int y = boardY + cursorRow * cellSize;
            // Centres the cursor on the cell, so a 22-pixel-wide sprite starts 2 pixels left of
            // the cell.
            cursorSprite.setPosition(x - (cursorSprite.getWidth() - 18 >> 1), y - (cursorSprite.getHeight() - 18 >> 1));
            cursorSprite.paint(graphics, 0, 0);
        }
    }

    private void drawPlayerBoard(Graphics graphics) {
        drawBoard(graphics, board);
    }
}
