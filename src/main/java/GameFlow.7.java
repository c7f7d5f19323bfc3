/*
 * Runs a set of numbered mini-games. updateGame advances the pair of phase (which game) and state
 * (which stage) by one step, and drawGame renders the same pair. In state 0 a phase shows its
 * task, using phaseTick timers, animations or key selection; when it ends it moves to state 1,
 * clears keys and zeroes phaseTick. In state 1 the answer is read from keys or typed digits and
 * checked against correctAnswer or sequence, and finishRound closes the round. Both passes share
 * label (typed digits), guess and answer (choice and feedback frame) and finished; shape games
 * load point lists from binary .shp resources through readShapeFile.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {
    public static int level = 1;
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
    public static String[] hintTexts;
    /**
     * A 4x4 grid that holds each value from 0 to 15 exactly once.
     */
    public static final int[][] puzzleLayout = {{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
    public static String[] messages;
    public SpriteImage[] ballImages;
    public SpriteImage background;
    public SpriteImage frameImage;
    public SpriteImage panelImage;
    public SpriteImage resultImage;
    // current mini-game
    public int phase;
    /**
     * Incremented on every state-1 tick of the typed-number phases, not per key press. A mismatch
     * ends the round only on the tick where it equals 2, and from the third tick on the feedback
     * frame is forced off.
     */
    public int attempts;
    // 0 = showing the task, 1 = waiting for the answer, 2/4/5 = other screens
    public static int state;
    /**
     * Sampled before and after readDigits; if it grew, a digit arrived on that tick and the
     * feedback in answer is cleared for that tick.
     */
    public int inputLength;
    public String[] inputDigits;
    // digits typed by the player
    public String label;
    /**
     * Height of the play area below y 24; the area's vertical centre is 24 + areaHeight / 2, used
     * for the effect, the typed digits and the picture in phase 4.
     */
    private int areaHeight;
    public SpriteImage hintImage;
    public SpriteImage equationImage;
    public SpriteImage pictureImage;
    /**
     * Started at the centre of the play area when the phase 8 timer runs out; its cycle is set to
     * 50 on every state-1 tick of that phase.
     */
    private AnimatedSprite effect;
    /**
     * Indexed by answer, so any non-negative answer must be a valid index here.
     */
    private AnimatedSprite[] feedbackSprites;
    public static int mode;
    public int rowCount;
    public int columnCount;
    public int cellWidth;
    public int cellHeight;
    public int originX;
    public int originY;
    /**
     * Digits shown in phase 4; the state-1 check joins them into one string, so every element is
     * expected to be a single digit.
     */
    public int[] sequence;
    /**
     * Phase 4 writes each typed digit at index label.length() - 1, so the array must be at least
     * as long as the longest typed entry.
     */
    public int[] enteredDigits;
    public SpriteImage[] pictures;
    /**
     * Tick limit for phases 1 and 8; phase 7 passes it to advanceSequence on every answer tick.
     */
    public int timeLimit;
    public int shapeIndex;
    public int selectedIndex = -1;
    /**
     * Gates the higher keys: in the choice phases key 1 needs at least 3 options and key 2 needs
     * exactly 4, while in phase 3 key 2 needs more than 3.
     */
    public int optionCount;
    public static final String[] operators;
    /**
     * Only elements 0 and 1 are read: the left and right operand of the equation.
     */
    public int[] operands;
    public int operatorIndex;
    /**
     * Checked digit by digit against the typed label as a decimal string. Phase 9 ends when it
     * equals sequenceStart + 1, and phase 10 ends when it equals guess.
     */
    public int correctAnswer;
    /**
     * Holds the whole typed number, or a chosen option index, or Integer.MIN_VALUE when nothing is
     * typed; in phase 10 a value of -1 also ends the round.
     */
    public int guess;
    public int startX;
    public int startY;
    public int gameCount = 18;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public int moveCount;
    public int hitCount;
    public int missCount;
    public int bonusScore;
    /**
     * Frame counter for the current stage; every switch from state 0 to state 1 resets it to 0.
     */
    public int phaseTick = 0;
    /**
     * Selects the entry of pictures framed on the phase 1 answer screen.
     */
    public int pictureIndex;
    // which part of the equation is left blank: 0 = left operand, 1 = right operand, 2 = result
    public int blankPosition;
    /**
     * Right-hand side of the equation; drawEquation replaces it with the typed text when
     * blankPosition is 2.
     */
    public int result;
    // feedback to show: -1 = none
    public int answer;
    public int effectAnimation;
    /**
     * Set by the task animations or by the fire key; in phases 2, 5 and 15 it switches the answer
     * screen to the result view.
     */
    public boolean finished;
    public int[] shapeIds;
    /**
     * Element 0 is added to every x and element 1 to every y of the loaded shape points.
     */
    public int[] shapeOffset;
    /**
     * Flat x, y pairs, already scaled by 4 and offset by shapeOffset.
     */
    public int[] shapePoints;
    public SpriteImage shapeImage;
    /**
     * Phase 9 finishes when correctAnswer reaches sequenceStart + 1.
     */
    public int sequenceStart;

    /**
     * Advances the current phase and state by one step. Every state-0 branch that ends the task
     * sets state 1, clears keys and zeroes phaseTick before returning. The answer stage therefore
     * starts with a fresh counter and no key carried over from the task.
     */
    private void updateGame() {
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
                        if (phaseTick > timeLimit) {
                            playSound(GameCanvas.soundIds[260]);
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
                            playSound(GameCanvas.soundIds[262]);
                            finished = true;
                            state = 1;
                            GameCanvas.clearKeys();
                            phaseTick = 0;
                            return;
                        }
                        break;
                    case 3:
                        // This branch never changes state here.
                        updateDirectionChoice();
                        return;
                    case 4:
                        updateSelectionKeys();
                        readDigits();
                        // The first typed digit is stored and the answer stage begins at once, so
                        // typing itself ends the task screen.
                        if (label.length() > 0) {
                            String digit = label.charAt(label.length() - 1) + "";
                            enteredDigits[label.length() - 1] = Integer.parseInt(digit);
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
                            playSound(GameCanvas.soundIds[262]);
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
                        if (phaseTick > timeLimit) {
                            playSound(GameCanvas.soundIds[260]);
                            // The effect starts only when the timer expires, centred horizontally
                            // at 88 and vertically in the play area.
                            effect.playSequence(effectAnimation, 0);
                            effect.setPosition(88, 24 + (areaHeight >> 1));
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
                        updateReveal();
                        if (finished) {
                            playSound(GameCanvas.soundIds[259]);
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
                            playSound(GameCanvas.soundIds[263]);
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
                            playSound(GameCanvas.soundIds[266]);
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
                        String expected = correctAnswer + "";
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
                        if (isAnswerComplete()) {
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
                                answer = Integer.parseInt("" + label.charAt(label.length() - 1));
                            } else {
                                guess = Integer.MIN_VALUE;
                                answer = -1;
                            }
                            // If a digit arrived on this tick, no feedback is shown for it.
                            if (previousLength < inputLength && inputLength > 0) {
                                answer = -1;
                            }
                        }
                        // From the third answer tick onward, answer stays -1 and drawFeedback
                        // draws nothing.
                        if (attempts > 2) {
                            answer = -1;
                        }
                        // Phase 8 returns here, so only phase 7 reaches the sequence step below.
                        if (phase == 8) {
                            effect.setCycle(50);
                            return;
                        }
                        if (phase == 7) {
                            advanceSequence(timeLimit);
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
                        if (GameCanvas.isKeyPressed(1) && optionCount >= 3) {
                            guess = 2;
                            chosen = true;
                        } else if (GameCanvas.isKeyPressed(2) && optionCount == 4) {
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
                            if (isAnswerComplete()) {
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
                        } else if (GameCanvas.isKeyPressed(2) && optionCount > 3) {
                            choice = 3;
                        } else if (GameCanvas.isKeyPressed(4)) {
                            choice = 0;
                        } else if (GameCanvas.isKeyPressed(8)) {
                            choice = 2;
                        }
                        if (choice != -1) {
                            guess = choice;
                            if (isAnswerComplete()) {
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
                        for (int i = 0; i < sequence.length; i++) {
                            expected = expected + sequence[i] + "";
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
                        if (isSequenceComplete()) {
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
                                enteredDigits[label.length() - 1] = Integer.parseInt(digit);
                                answer = enteredDigits[label.length() - 1];
                            } else {
                                answer = -1;
                            }
                            if (previousLength < inputLength && inputLength > 0) {
                                answer = -1;
                            }
                        }
                        if (attempts > 2) {
                            answer = -1;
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
                            if (correctAnswer == sequenceStart + 1) {
                                guess = correctAnswer;
                                finishRound();
                            }
                            return;
                        }
                        // Phase 10 ends on a match, or when guess is -1.
                        if (correctAnswer == guess || guess == -1) {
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
    private void drawGame(Graphics graphics) {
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
                        int top = 24 + (areaHeight - (pictureImage == null ? 0 : pictureImage.height) >> 1);
                        if (pictureImage != null) {
                            pictureImage.draw(graphics, (176 - pictureImage.width >> 1) - 2, top);
                        } else {
                            drawPicturePlaceholder(graphics);
                        }
                        drawStatusBar(graphics, "");
                        int lineHeight = GameCanvas.fontLineHeights[6];
                        // Centres the digit row on the 176-pixel width; for example, a character
                        // width of 10 and 4 digits start at (176 - 40) / 2 = 68.
                        int x = 176 - GameCanvas.fontCharWidths[6] * sequence.length >> 1;
                        // Starts below the picture centre, lowered by sequence.length * lineHeight
                        // / 8, and each digit is then raised by lineHeight / 4. With lineHeight 16
                        // and 4 digits, the start is 8 pixels low and the digits sit at offsets 0,
                        // -4, -8 and -12.
                        int y = top + (pictureImage != null ? pictureImage.height >> 1 : 0)
                                + sequence.length * (lineHeight >> 3);
                        // digits are laid out on a rising diagonal
                        for (int i = 0; i < sequence.length; i++) {
                            GameCanvas.drawText(6, graphics, sequence[i] + "",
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
                        SpriteImage picture = pictures[pictureIndex];
                        graphics.setColor(0xFFFFFF);
                        // A white rounded box 1.5 times the picture width, centred on the screen;
                        // for a width of 40 the size is 60 and the box starts at (58, 80). The
                        // picture is then centred vertically inside it.
                        int size = picture.width + (picture.width >> 1);
                        graphics.fillRoundRect(176 - size >> 1, 220 - size >> 1, size, size, 8, 8);
                        graphics.setColor(0x848284);
                        graphics.drawRoundRect(176 - size >> 1, 220 - size >> 1, size, size, 8, 8);
                        picture.draw(graphics, 176 - picture.width >> 1,
                                (220 - size >> 1) + (size >> 1) - (picture.height >> 1));
                        drawStatusBar(graphics, " " + label);
                        return;
                    }
                    case 2:
                    case 5:
                        if (finished) {
                            resultImage.draw(graphics, 176 - resultImage.width >> 1, 39);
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
                        int y = 24 + (areaHeight >> 1);
                        GameCanvas.drawText(13, graphics, label, 88, y, 3);
                        // blinking text cursor
                        if (GameCanvas.frameCounter % 10 < 5) {
                            graphics.setColor(0);
                            graphics.fillRect(88
                                    + (label.length() <= 0 ? 0
                                            : label.length() * GameCanvas.fontCharWidths[13]
                                                    + GameCanvas.fontCharWidths[13] >> 1),
                                    y - (GameCanvas.fontCharHeights[13] >> 1), 1, GameCanvas.fontCharHeights[13]);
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
                        effect.draw(graphics, 0, 0, 1);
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
                        resultImage.draw(graphics, 176 - resultImage.width >> 1, 39);
                        drawStatusBar(graphics, "");
                        drawResultText(graphics);
                        return;
                    case 13:
                        drawCountingResult(graphics);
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
        switch (blankPosition) {
            case 0:
                if (label.length() > 0) {
                    blank = label;
                }
                text = blank + operators[operatorIndex] + "" + operands[1] + "=" + result;
                GameCanvas.drawText(3, graphics, text, 88, 55, 3);
                break;
            case 1:
                if (label.length() > 0) {
                    blank = label;
                }
                text = operands[0] + operators[operatorIndex] + "" + blank + "=" + result;
                GameCanvas.drawText(3, graphics, text, 88, 55, 3);
                break;
            case 2:
                if (label.length() > 0) {
                    blank = label;
                }
                text = operands[0] + operators[operatorIndex] + "" + operands[1] + "=" + blank;
                GameCanvas.drawText(3, graphics, text, 88, 55, 3);
                break;
            default:
                break;
        }
        // The overlay image is drawn after the text, centred on x 88 at y 41.
        if (equationImage != null) {
            equationImage.draw(graphics, 88 - (equationImage.width >> 1) + 1, 41);
        }
    }

    private void drawFeedback(Graphics graphics) {
        // The same value selects both the sprite and the frame drawn from it.
        if (answer >= 0) {
            feedbackSprites[answer].drawFrame(graphics, answer, 0, 0, 20);
        }
    }

    /**
     * Reads the shape file for shapeIds[shapeIndex] and then loads its large image. Phase 12 skips
     * the points and only loads the image.
     */
    private void loadShape() {
        Vector values = readShapeFile("shape" + shapeIds[shapeIndex] + ".shp");
        if (phase != 12) {
            // The last value read is not turned into a point, so the file must hold at least one
            // value.
            shapePoints = new int[values.size() - 1];
            for (int i = 0; i < shapePoints.length; i++) {
                // Scales each stored coordinate by 4; a stored pair (3, 5) with shapeOffset (10,
                // 20) becomes (22, 40).
                shapePoints[i] = Integer.parseInt((String) values.elementAt(i)) * 4;
            }
            // points are stored as x, y pairs
            for (int i = 0; i < shapePoints.length >> 1; i++) {
                shapePoints[i * 2] += shapeOffset[0];
                shapePoints[i * 2 + 1] += shapeOffset[1];
            }
        }
        String number = "" + shapeIds[shapeIndex];
        // Zero-pads ids below 10 to two digits: id 7 loads shape_big_07.png, while id 12 stays 12.
        if (shapeIds[shapeIndex] < 10) {
            number = "0" + shapeIds[shapeIndex];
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
}
