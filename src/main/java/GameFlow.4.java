/*
 * Sets up and finishes the rounds of a group of minigames, picked by `category` and `gameIndex`,
 * keeping every round's state in fields that other classes can reach. `setupGame` resets the
 * shared layout and input, then hands off by category to a setup method. `setupMathGame` builds a
 * different board for each of its four games: a keypad, groups of items to count, a grid of
 * numbers, or two rows of choices. `endRound` takes each new record in a call of its own before it
 * goes to the menu or the next round. `paintOverlay` draws a score and timer for game 16 only,
 * according to `displayMode`.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {
    public static int stage = 1;
    /**
     * The cells holding 2 sit at positions 0, 6, 10 and 13, the same `gameIndex` values that
     * `setupMathGame` handles. Values 0 to 3 match the cases of `setupGame`; 5 matches none of
     * them.
     */
    public static final int[] categoryTable = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    public static final int[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    public static String[] labels;
    public static String[] messages;
    public static String[] hints;
    private GameCanvas game;
    public SpriteImage titleImage;
    public SpriteImage frameImage;
    public SpriteImage panelImage;
    public SpriteImage iconImage;
    public int category;
    public int gameIndex;
    public int level;
    public static int displayMode;
    private int rowCount;
    private int panelWidth;
    public SpriteImage pointerImage;
    private AnimatedSprite templateSprite;
    private AnimatedSprite[] sprites;
    public int counter;
    private int bestScore;
    private boolean scoreRecorded;
    private boolean highRecorded;
    private int bestHigh;
    public int score;
    public int bonus;
    public SpriteImage[] digitImages;
    public SpriteImage[] itemImages;
    public int startX;
    public int remaining;
    /**
     * -1 marks that nothing is selected yet.
     */
    public int selection = -1;
    public int attempts;
    public int[] answerValues;
    public int answer;
    public int secondAnswer;
    public int topY;
    public int marginLeft;
    public int marginTop;
    public int lineCount;
    public int bottom;
    public int lastLine;
    public int phase = 0;
    public int cellWidth;
    public int cellHeight;
    public int progress;
    public int gridColumns;
    public int gridRows;
    public int variant;
    public int originalAnswer;
    public int selected;
    public int[] groupSizes;
    public int[][] grid;
    /**
     * Set to 1024 when game 6 is set up.
     */
    public int scale;
    public boolean finished;
    public int[] position;
    public boolean moving;
    public int currentGroup;
    public int hiddenGroup;
    public SpriteImage[] groupImages;
    public SpriteImage[] groupShadows;
    public int[] cellStates;
    public int[] cellValues;
    public int hits;
    public int lives;
    public int[][] choices;
    public int choiceRow;

    /**
     * Only game 16 draws anything here. Mode 0 draws the score alone, modes 1, 2 and 5 draw the
     * score and the timer, and any other mode draws nothing.
     */
    private void paintOverlay(Graphics graphics) {
        switch (displayMode) {
            case 0:
                if (gameIndex == 16) {
                    paintScore(graphics);
                }
                return;
            case 1:
            case 2:
            case 5:
                if (gameIndex == 16) {
                    paintScore(graphics);
                    paintTimer(graphics);
                }
                return;
            default:
                break;
        }
    }

    public final void endRound() {
        // Each new record is taken in a call of its own before the round really ends.
        if (!scoreRecorded && bestScore < score) {
            scoreRecorded = true;
            bestScore = score;
            return;
        }
        // The profile's high score counts only outside practice mode.
        if (!GameCanvas.practiceMode && !highRecorded && bestHigh < GameCanvas.profile.highScore) {
            highRecorded = true;
            bestHigh = GameCanvas.profile.highScore;
            return;
        }
        if (!GameCanvas.practiceMode) {
            // The tip needs a non-empty text 287 and no open dialog, and `gamesPlayed` must be a
            // multiple of 4 (0, 4, 8, ...). Each time it shows, `rewards` goes up by one.
            if (GameCanvas.texts[287].length() > 0 && GameCanvas.dialogId == -1 && GameCanvas.profile.gamesPlayed % 4 == 0) {
                GameCanvas.showTip = true;
                GameCanvas.profile.rewards++;
            }
            GameCanvas.setState(GameCanvas.menuState);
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
    public static int baseScore() {
        return 0;
    }

    public static int baseBonus() {
        return 0;
    }

    public static int baseTime() {
        return 0;
    }

    public static int basePenalty() {
        return 0;
    }

    private void setupGame() {
        // These layout values are fixed for every game. `lineCount` and `lastLine` are taken from
        // `rowCount` at this moment.
        marginTop = 24;
        lineCount = rowCount;
        lastLine = rowCount - 1;
        marginLeft = 20;
        bottom = 136;
        // Input and `phase` are reset before the category setup runs. An unknown category gets
        // only this common reset.
        GameCanvas.resetInput();
        GameCanvas.inputState = 0;
        phase = 0;
        selected = -1;
        switch (category) {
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
        switch (gameIndex) {
            case 0: {
                // Both answers start at `Integer.MIN_VALUE`. `answer` is saved as `originalAnswer`
                // right after `pickAnswer` runs.
                answer = Integer.MIN_VALUE;
                secondAnswer = Integer.MIN_VALUE;
                pickAnswer();
                originalAnswer = answer;
                // Variants 0 and 1 swap in `answerValues[0]` or `answerValues[1]` as the answer.
                // Variant 2 keeps the answer that was picked.
                variant = GameCanvas.random(3);
                if (variant == 0) {
                    answer = answerValues[0];
                } else if (variant == 1) {
                    answer = answerValues[1];
                }
                sprites = new AnimatedSprite[10];
                // Shift binds looser than minus, so this is (176 - panelWidth) / 2. For example, a
                // `panelWidth` of 120 gives 28.
                int left = 176 - panelWidth >> 1;
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = new AnimatedSprite(templateSprite);
                }
                sprites[0].setPosition(left + 27, 144);
                int top = sprites[0].y - 22;
                // 3x3 keypad above the first sprite
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // The keypad rises from sprite 0: each column is 25 px to the right and
                        // each row 22 px higher. For example, `sprites[9]` (row 2, col 2) lands at
                        // (left+77, top-44).
                        sprites[1 + row * 3 + col].setPosition(left + 27 + col * 25, top - row * 22);
                    }
                }
                selected = -1;
                return;
            }
            case 6: {
                resetState();
                answer = 0;
                secondAnswer = Integer.MIN_VALUE;
                cellWidth = itemImages[0].width;
                // One cell is tall enough to hold an item image stacked on its paired image.
                cellHeight = itemImages[0].height + itemImages[1].height;
                int total = 0;
                scale = 1024;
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
                currentGroup = 0;
                selectGroup(currentGroup);
                groupImages = new SpriteImage[groupSizes.length];
                groupShadows = new SpriteImage[groupSizes.length];
                for (int i = 0; i < groupSizes.length; i++) {
                    int kind = GameCanvas.random(3);
                    // `kind` picks a pair of images: image 2*kind and the one after it. For
                    // example, kind 1 gives images 2 and 3.
                    groupImages[i] = itemImages[kind << 1];
                    groupShadows[i] = itemImages[(kind << 1) + 1];
                }
                position = new int[2];
                // Starts one digit-height above `marginTop`.
                position[1] = marginTop - digitImages[0].height;
                moving = false;
                progress = 0;
                finished = false;
                showMessage(GameCanvas.texts[253]);
                return;
            }
            case 10: {
                answer = Integer.MIN_VALUE;
                secondAnswer = Integer.MIN_VALUE;
                pickAnswer();
                variant = 2;
                gridRows = 1;
                gridColumns = 3;
                // Difficulty 0 uses one row of 3 + level/4 columns, up to 7. Difficulty 1 uses two
                // rows of 2 + level/4, up to 5. Difficulty 2 uses two rows of 2 + level/2, up to
                // 6. For example, difficulty 2 at level 5 gives 2x4 = 8 cells.
                switch (GameCanvas.difficulty) {
                    case 0:
                        gridColumns += level >> 2;
                        gridColumns = Math.min(7, gridColumns);
                        break;
                    case 1:
                        gridRows = 2;
                        gridColumns = 2;
                        gridColumns += level >> 2;
                        gridColumns = Math.min(5, gridColumns);
                        break;
                    case 2:
                        gridRows = 2;
                        gridColumns = 2;
                        gridColumns += level >> 1;
                        gridColumns = Math.min(6, gridColumns);
                        break;
                    default:
                        break;
                }
                startX = 20;
                grid = new int[gridRows][gridColumns];
                cellStates = new int[gridRows * gridColumns];
                cellValues = new int[gridRows * gridColumns];
                // The numbers are kept as strings and parsed back for each compare. The answer
                // goes in first, so every later number must differ from it.
                Vector values = new Vector<>();
                values.addElement("" + answer);
                // Fill the other cells with distinct numbers close to the answer.
                for (int cell = 1; cell < gridRows * gridColumns; cell++) {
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
                            if (cell < (gridRows * gridColumns >> 1) + 1) {
                                candidate = answer - 10 + GameCanvas.random(3) * 10;
                                boolean taken = false;
                                for (int i = 0; i < values.size(); i++) {
                                    if (candidate == Integer.parseInt((String) values.elementAt(i))) {
                                        taken = true;
                                        break;
                                    }
                                }
                                if (taken) {
                                    candidate = answer - (gridRows * gridColumns >> 1) + GameCanvas.random(gridRows * gridColumns + 2);
                                }
                            } else {
                                // The window starts half the cell count below the answer and spans
                                // the cell count + 2. For example, 6 cells and answer 40 give 37
                                // to 44.
                                base = answer - (gridRows * gridColumns >> 1);
                                range = gridRows * gridColumns + 2;
                                candidate = base + GameCanvas.random(range);
                            }
                        } else {
                            // Small answers draw from 1 up to the cell count + 6. Answers of 90 or
                            // more draw from 80 to 99.
                            if (answer <= 10) {
                                base = 1;
                                range = gridRows * gridColumns + 6;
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
                for (int cell = 0; cell < gridRows * gridColumns; cell++) {
                    // Each pick is removed from the list, so every value lands in exactly one
                    // cell, the answer included, in a random place.
                    int pick = GameCanvas.random(values.size());
                    int value = Integer.parseInt((String) values.elementAt(pick));
                    cellValues[cell] = value;
                    values.removeElementAt(pick);
                    cellStates[cell] = 0;
                }
                sprites = new AnimatedSprite[gridRows * gridColumns];
                for (int cell = 0; cell < gridRows * gridColumns; cell++) {
                    sprites[cell] = new AnimatedSprite(templateSprite);
                    sprites[cell].setAnimation(0, 1);
                }
                // Every cell takes the first sprite's size before `layoutCells` places them.
                cellWidth = sprites[0].getWidth();
                cellHeight = sprites[0].getHeight();
                layoutCells();
                position = new int[2];
                position[0] = 0;
                position[1] = 0;
                hits = 0;
                finished = false;
                lives = 3;
                counter = 0;
                return;
            }
            case 13: {
                answer = Integer.MIN_VALUE;
                secondAnswer = Integer.MIN_VALUE;
                remaining = 0;
                int range = 0;
                int choiceCount = 2;
                resetState();
                choices = new int[2][];
                // One of the two rows is chosen. Difficulty 0 always forces row 0.
                choiceRow = GameCanvas.random(2);
                attempts = 4;
                int base = 1;
                switch (GameCanvas.difficulty) {
                    case 0:
                        range = 20;
                        // Difficulty 0 always gets 2 choices. Difficulty 1 gets 2 at levels 0 and
                        // 1 and 3 after that. Difficulty 2 always gets 3.
                        choiceCount = Math.min(2 + (level >> 1), 2);
                        choiceRow = 0;
                        attempts = 3;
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
                choices[0] = new int[choiceCount];
                fillChoices(half, choices[0]);
                GameCanvas.shuffle(choices[0]);
                choices[1] = new int[choiceCount];
                fillChoices(half, choices[1]);
                GameCanvas.shuffle(choices[1]);
                int picked;
                // The loop draws entries until one is nonzero. If that entry is positive, its
                // first match in the row is set to -1, and `remaining` counts the other entries.
                do {
                    picked = choices[choiceRow][GameCanvas.random(choices[choiceRow].length)];
                } while (picked == 0);
                if (picked > 0) {
                    for (int i = 0; i < choices[choiceRow].length; i++) {
                        if (choices[choiceRow][i] == picked) {
                            choices[choiceRow][i] = -1;
                            break;
                        }
                    }
                }
                remaining = choices[choiceRow].length - 1;
                // x 88 is half of the 176 width used to centre the keypad.
                templateSprite.setPosition(88, 80);
                answer = picked;
                templateSprite.setFrame(0);
                showMessage(GameCanvas.texts[264]);
                return;
            }
            default:
                return;
        }
    }
}
