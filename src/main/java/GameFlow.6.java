/*
 * Builds the randomized starting state for one round of a mini-game, picked by the phase field (2,
 * 7, 12 or 14) and scaled by GameCanvas.gameNum as a level from 0 to 2 and by difficulty2.
 * setupPhase fills shared public arrays such as moves, pathPoints, slots, shapeTypes, shapes,
 * positions, velocities, shapeAngles and hands, which other code reads afterwards. Each branch
 * hides one correct answer among random decoys and records where it went in chose. Each branch
 * then passes a text from GameCanvas.messages to wrapText. Phases 2 and 12 call loadShape before
 * they use its results, and column and difficulty2 carry over between calls.
 */
import java.util.Vector;

/**
 * Keeps the round state mostly in public fields so that other game code can read the arrays
 * setupPhase builds without accessors.
 */
public final class GameFlow {

    public static int mode = 1;

    /**
     * Eighteen entries, the same length as indexTable, with values from 0 to 5.
     */
    public static final int[] shapeIndexValues = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    public static final int[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    public static final int[] endIndices = {17, 16};

    public static String[] hintTexts;

    public static SpriteImage mainSprite;

    /**
     * Chooses the setupPhase branch: 2, 7, 12 and 14 build a round, and any other value leaves
     * every field as it was.
     */
    public int phase;

    /**
     * Scales counts, speeds and spacing in phases 7 and 12; for example phase 12 spaces shapes by
     * 32 - 2 * difficulty2, so a value of 5 gives 22.
     */
    public int difficulty2;

    /**
     * Phase 12 uses the gap between this and m_boardOriginY, minus the card height, as the random
     * vertical range for placing shapes, starting 25 pixels down.
     */
    private int m_boardOriginYShape2;
    /**
     * Width of the phase 12 placement area; half of (176 - m_dimWidth) is added as a left margin,
     * so the area sits in the middle of a 176-pixel span.
     */
    private int m_dimWidth;

    /**
     * Template that every AnimatedSprite in phases 7 and 14 is copied from; in phase 14 its
     * sequence count also limits the card ids.
     */
    private AnimatedSprite m_mainShape;
    /**
     * Template for the shapes2 sprites in phase 14, which start on sequence 0.
     */
    private AnimatedSprite m_shapeB;

    /**
     * One sprite per drawn type in phase 7, or exactly two in phase 14.
     */
    private AnimatedSprite[] shapes;
    private AnimatedSprite[] shapes2;

    /**
     * In phase 14, when images2 is set and this is positive, the first stsCount drawn card ids are
     * replaced by -1, -2 and so on.
     */
    private int stsCount;

    private int m_boardOriginY;

    public int counter;

    public SpriteImage[] images;

    /**
     * Phase 7 sets this to 15 - min(20, difficulty2 + 10): difficulty2 of 2 gives 3, and any value
     * from 10 up gives -5.
     */
    public int baseOffset;

    /**
     * Phase 2 advances this before reading shapeIndices, so it wraps from the last index back to
     * 0; phase 14 resets it to 0.
     */
    public int column;

    /**
     * Number of answer choices, which is the length of moves, in phases 2 and 12; phase 12 caps it
     * at 4.
     */
    public int gamePhase;

    /**
     * After setup this holds the index of the correct entry in moves in phases 2 and 12, the
     * budget in whole units in phase 7, and 1 plus the chosen hand in phase 14; Integer.MIN_VALUE
     * marks it as not yet set.
     */
    public int chose;

    public int selectedIndex;

    public SpriteImage[] images2;

    /**
     * Phase 12 first reads the size of images[0] to set the spacing, then switches to 32 by 32 for
     * placement.
     */
    public int g_cardWidth, g_cardHeight;

    /**
     * Highest shape type phase 7 may draw at random; it is capped at 4 because the type switch
     * stops at 4.
     */
    public int maxDraftPerHand;

    /**
     * lowIndex is drawn with a bound of pointCount - 1, so highIndex, always one more, still names
     * a point on the path.
     */
    public int lowIndex;
    public int highIndex;
    /**
     * Number of x/y pairs in pathPoints, which is half the array length.
     */
    public int pointCount;

    public int progress;

    /**
     * Two entries per unit of the per-level count (20, 10 or 2), so 40, 20 or 4 entries; -1 marks
     * an empty slot.
     */
    public int[] slots;

    public int points;

    public boolean canGo;

    /**
     * Answer choices; all are distinct ids, and exactly one is replaced by the target.
     */
    public int[] moves;
    /**
     * Phase 12 fills this with distinct shape ids from 2 up; phase 2 reads one entry per round
     * through column.
     */
    public int[] shapeIndices;
    /**
     * Phase 2 allocates a single pair; phase 12 allocates one pair per shape and treats an x of 0
     * as an unfilled slot while placing.
     */
    public int[] positions; // x/y pairs in fixed point (<< 8)
    /**
     * Phase 2 always sets this to the pixel point (40, 62).
     */
    public int[] startPoint;
    /**
     * Filled by loadShape; phase 2 may reverse the order of its pairs in place.
     */
    public int[] pathPoints; // x/y pairs
    /**
     * Phase 7 type for each shape, from 0 to 4; the type picks the animation sequence and its
     * weight in the budget.
     */
    public int[] shapeTypes;

    /**
     * Budget weights of types 2, 3 and 4 in phase 7, in 1/256 units; type 1 weighs 256 and type 0
     * weighs nothing.
     */
    public static final int stepOne;
    public static final int stepTwo;
    public static final int stepThree;

    /**
     * Only the first movingCount shapes get nonzero speeds; the rest keep the zeros from
     * allocation.
     */
    public int[] velocities; // x/y pairs in fixed point (<< 8)
    /**
     * Angles drawn from angleTable; at level 0 every shape shares one angle.
     */
    public int[] shapeAngles;
    /**
     * For each shape, the list read from "shape<id>.shp" without its last entry, scaled by
     * scaleShape to 32 by 32.
     */
    public int[][] shapeWaypoints;
    private static final int[] angleTable;
    /**
     * Two rows of handSize card ids; a value of 0 or a negative id comes from finalCards[0] or
     * from the stsCount substitution.
     */
    public int[][] hands;
    /**
     * handCounters, handOffsets and handStates keep one entry per hand, and phase 14 resets all of
     * them to zero.
     */
    public int[] handCounters;
    public int[] handOffsets;
    public int[] handStates;
    /**
     * spriteWidth and spriteHeight are copied from the first phase 14 sprite once it is built.
     */
    public int spriteWidth;
    public int spriteHeight;
    public int maxResponses = 0;

    /**
     * Rebuilds the round for the current phase; GameCanvas.gameNum values other than 0, 1 and 2
     * keep the default values declared at the top of each branch.
     */
    private void setupPhase() {
        int count;
        switch (phase) {
            case 2: // '\002'
                progress = 0;
                points = 0;
                g_cardWidth = 0;
                g_cardHeight = 0;
                chose = Integer.MIN_VALUE;
                selectedIndex = Integer.MIN_VALUE;
                gamePhase = 4;
                count = 0;
                // For levels 0, 1 and 2 the switch below overwrites this draw: levels 0 and 1 keep
                // the path order and level 2 always reverses it.
                int reversed = GameCanvas.randomInt(2);

                switch (GameCanvas.gameNum) {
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
                if (++column >= shapeIndices.length) column = 0;
                int targetShape = shapeIndices[column];
                canGo = false;
                moves = new int[gamePhase];
                positions = new int[2];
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
                chose = targetSlot;
                startPoint = new int[2];
                startPoint[0] = 40;
                startPoint[1] = 62;
                // loadShape must run here, because both the reversal and pointCount read the
                // pathPoints it leaves.
                loadShape();
                if (reversed == 1) {
                    // Reverse the order of the x/y pairs of the path
                    int reversedPoints[] = new int[pathPoints.length];
                    // src starts at the last pair; with 4 pairs (8 ints) it copies pair 3 to 0, 2
                    // to 1, 1 to 2 and 0 to 3, then stops when src drops below 0.
                    int src = (reversedPoints.length >> 1) - 1;
                    int dst = 0;
                    do {
                        if (src < 0) break;
                        reversedPoints[dst << 1] = pathPoints[src << 1];
                        reversedPoints[(dst << 1) + 1] = pathPoints[(src << 1) + 1];
                        src--;
                        dst++;
                    } while (true);
                    // Copying back into the same array keeps any other reference to pathPoints
                    // valid.
                    for (int p = 0; p < reversedPoints.length >> 1; p++) {
                        pathPoints[p << 1] = reversedPoints[p << 1];
                        pathPoints[(p << 1) + 1] = reversedPoints[(p << 1) + 1];
                    }

                }
                slots = new int[count * 2];
                for (int j = 0; j < slots.length; j++) slots[j] = -1;

                pointCount = pathPoints.length >> 1;
                // The bound of pointCount - 1 leaves room for highIndex to be the next pair.
                lowIndex = GameCanvas.randomInt(pointCount - 1);
                highIndex = lowIndex + 1;

                wrapText(GameCanvas.messages[250]);
                break;

            case 7: // '\007'
                // Draws a list of shape types whose weights add up to a budget of cappedSubs whole
                // units, then builds one randomly framed sprite per type in random order.
                chose = 0;
                selectedIndex = Integer.MIN_VALUE;
                clearInput();
                count = 0;
                Vector vector3 = new Vector();
                int filled = 0;
                int firstcards = 3;

                switch (GameCanvas.gameNum) {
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

                baseOffset = 15 - Math.min(20, difficulty2 + 10);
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
                shapes = new AnimatedSprite[vector3.size()];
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
            shapes[t] = new AnimatedSprite(m_mainShape);
            shapes[t].playSequence(4, 0);
            break;

                        case 1: // '\001'
                            shapes[t] = new AnimatedSprite(m_mainShape);
                            shapes[t].playSequence(0, 0);
                            break;

                        case 2: // '\002'
                            shapes[t] = new AnimatedSprite(m_mainShape);
                            shapes[t].playSequence(2, 0);
                            break;

                        case 3: // '\003'
                            shapes[t] = new AnimatedSprite(m_mainShape);
                            shapes[t].playSequence(3, 0);
                            break;

        case 4: // '\004'
            shapes[t] = new AnimatedSprite(m_mainShape);
            shapes[t].playSequence(1, 0);
            break;
                    }

                    // A random starting frame keeps sprites of the same type from animating in
                    // step.
                    shapes[t].setFrame(GameCanvas.randomInt(shapes[t].getFrameCount()));
                }
                g_cardWidth = m_mainShape.getWidth();
                // Stores the budget in whole units that the chosen types add up to.
                chose = cappedSubs;
                wrapText(GameCanvas.messages[254]);
                break;

            case 12: // '\f'
                // Places distinct shapes apart from each other, sets some of them moving, and
                // hides one id that is not on the board among the answer choices.
                chose = Integer.MIN_VALUE;
                selectedIndex = Integer.MIN_VALUE;
                int shapeLimit = 3;
                int speedRange = 0;
                gamePhase = 3;
                g_cardWidth = images[0].width;
                g_cardHeight = images[0].height;
                int minDistance = 32;
                int angleCount = 1;
                int movingCount = 0;

                switch (GameCanvas.gameNum) {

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
                        speedRange = Math.min(512, GameCanvas.randomRange(stepTwo, (difficulty2 << 2) << 8));
                        gamePhase += difficulty2 >> 1;
                        minDistance = 32 - (difficulty2 * 2);
                        angleCount = angleTable.length;
                        movingCount = 2;
                        break;

                    case 2: // '\002'
                        shapeLimit = 4 + (difficulty2 >> 1);
                        // At level 2 every shape moves, because movingCount equals shapeLimit.
                        speedRange = Math.min(768, GameCanvas.randomRange(stepTwo, (difficulty2 << 2) << 8));
                        gamePhase = 4;
                        minDistance = 32 - (difficulty2 * 2);
                        angleCount = angleTable.length;
                        movingCount = shapeLimit;
                        break;
                }

                gamePhase = Math.min(4, gamePhase);
                // Spacing is at least half the card width; for example minDistance 22 and width 48
                // give max(22, 24) = 24.
                int iMinCartDist = Math.max(minDistance, g_cardWidth >> 1);
                int shapeTotal = Math.min(shapeLimit, 12);
                // Shape ids run from 2 to 10 + difficulty2, and never above 24.
                int maxShapeId = Math.min(10 + difficulty2, 24);
                moves = new int[gamePhase];
                shapeIndices = new int[shapeTotal];
                positions = new int[shapeIndices.length << 1];
                velocities = new int[shapeIndices.length << 1];
                shapeAngles = new int[shapeIndices.length];
                // The target id starts at 2 + difficulty2 and is capped at 23. It is left out of
                // the pool, so it never appears among the placed shapes.
                chose = 2 + difficulty2 + GameCanvas.randomInt(maxShapeId - difficulty2);
                chose = Math.min(chose, 23);
                Vector vector2 = new Vector();
                Vector vector5 = new Vector();
                for (int i = 2; i <= maxShapeId; i++)
                    if (i != chose) vector2.addElement(i + "");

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
                moves[targetMove] = chose;
                // chose turns from the target id into its index in moves.
                chose = targetMove;
                loadShape();
                shapeWaypoints = new int[shapeIndices.length][];
                Vector vector8 = new Vector();
                for (int i = 0; i < shapeIndices.length; i++) {
                    vector8.removeAllElements();
                    // Each placed shape id names its own list; the entries are read as numbers and
                    // the last entry is dropped.
                    vector8 = readIntList("shape" + shapeIndices[i] + ".shp");
                    shapeWaypoints[i] = new int[vector8.size() - 1];
                    for (int j = 0; j < shapeWaypoints[i].length; j++)
                        shapeWaypoints[i][j] = Integer.parseInt((String) vector8.elementAt(j)) - 0;

                    scaleShape(shapeWaypoints[i], 32, 32);
                }

                // Placement and collision now use 32 by 32 boxes, while iMinCartDist stays based
                // on the image width.
                g_cardWidth = 32;
                g_cardHeight = 32;
                new Vector();
                // Place the shapes at random, keeping them apart from each other
                for (int i = 0; i < shapeIndices.length; i++) {
                    boolean flag3 = false;
                    while (!flag3) {
                        // For example, with m_dimWidth of 160 the margin is 2 + 8 = 10 and the
                        // random bound is 160 - 32 - 2 = 126.
                        int px = 2 + ((176 - m_dimWidth) >> 1) + GameCanvas.randomInt(m_dimWidth - g_cardWidth - 2);
                        int py = 25 + GameCanvas.randomInt(m_boardOriginYShape2 - m_boardOriginY - g_cardHeight);
                        // The first shape is accepted right away, since there is nothing to keep
                        // it away from.
                        if (i == 0) {
                            positions[i << 1] = px << 8;
                            positions[(i << 1) + 1] = py << 8;
                            flag3 = true;
                            break;
                        }
                        boolean flag5 = true;
                        // A candidate is rejected when it lies within iMinCartDist of another
                        // position on both axes; unfilled slots still hold 0 and take part in the
                        // test as a point at the origin.
                        for (int k = 0; k < shapeIndices.length; k++) {
                            int ox = positions[k << 1] >> 8;
                            int oy = positions[(k << 1) + 1] >> 8;
                            if (px <= ox + iMinCartDist && px + iMinCartDist >= ox && py <= oy + iMinCartDist && py + iMinCartDist >= oy) {
                                flag5 = false;
                                break;
                            }
                        }

                        if (flag5) {
                            // The accepted point goes into the first slot whose x is still 0.
                            for (int k = 0; k < shapeIndices.length; k++) {
                                if (positions[k << 1] == 0) {
                                    positions[k << 1] = px << 8;
                                    positions[(k << 1) + 1] = py << 8;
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
                        velocities[i << 1] = GameCanvas.randomRange(256, GameCanvas.randomInt(speedRange >> 8) << 8);
                        if (GameCanvas.randomInt(2) == 1) velocities[i << 1] = -velocities[i << 1];
                        velocities[(i << 1) + 1] = GameCanvas.randomRange(256, GameCanvas.randomInt(speedRange >> 8) << 8);
                        if (GameCanvas.randomInt(2) == 1) velocities[(i << 1) + 1] = -velocities[(i << 1) + 1];
                    }
                    if (GameCanvas.gameNum == 0) shapeAngles[i] = degreeAngle;
                    else shapeAngles[i] = angleTable[GameCanvas.randomInt(angleCount)];
                    cart_dir++;
                }

                wrapText(GameCanvas.messages[257]);
                break;

            case 14: // '\016'
                // Deals two hands of card ids from a shuffled set of distinct ids: one hand takes
                // a shuffled tail of the set, and the other takes its head plus repeated cards.
                chose = Integer.MIN_VALUE;
                selectedIndex = Integer.MIN_VALUE;
                shapes = new AnimatedSprite[2];
                shapes2 = new AnimatedSprite[2];
                for (int i = 0; i < shapes.length; i++) {
                    shapes[i] = new AnimatedSprite(m_mainShape);
                    shapes2[i] = new AnimatedSprite(m_shapeB);
                    shapes2[i].playSequence(0, 1);
                }

                handCounters = new int[2];
                handOffsets = new int[2];
                handStates = new int[2];


                int ball_count = 4;
                int real_count = 4;

                // After the +2 below this is 6, 7 or 8 for levels 0, 1 and 2, and sightCount is 4,
                // 5 or 6.
                int handTotal = 4;
                boolean useShape2 = false;
                int sightCount = 4;
                switch (GameCanvas.gameNum) {
                    case 0: // '\0'
                        ball_count = 4;
                        real_count = 4;
                        sightCount = Math.min(ball_count, real_count);
                        maxResponses = 2;
                        break;

                    case 1: // '\001'
                        handTotal = 5;
                        ball_count = 5;
                        real_count = 5;
                        sightCount = Math.min(ball_count, real_count);
                        maxResponses = 2;
                        break;

                    case 2: // '\002'
                        handTotal = 6;
                        ball_count = 6;
                        real_count = 6;
                        sightCount = Math.min(ball_count, real_count);
                        maxResponses = 2;
                        break;
                }

                handTotal += 2;
                if (images2 != null && stsCount > 0)
                    useShape2 = true;
                // Both the hand size and the number of drawn ids are limited to half the sequence
                // count of m_mainShape.
                int handSize = Math.min(sightCount, m_mainShape.sequences.length >> 1);
                int sequenceCount = m_mainShape.sequences.length;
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
                    for (int r = 0; r < stsCount; r++)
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
                        else if (GameCanvas.gameNum != 0)
                            hands[side][slot] = finalCards[1 + GameCanvas.randomInt(handSize - 1)];
                        else
                            hands[side][slot] = finalCards[GameCanvas.randomInt(handSize)];
                    }
                    handCounters[side] = 0;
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

                spriteWidth = shapes[0].getWidth();
                spriteHeight = shapes[0].getHeight();
                column = 0;
                canGo = false;
                // Gives 1 or 2, naming the hand that holds the shuffled tail.
                chose = 1 + leftRightIndex;
                wrapText(GameCanvas.messages[265]);
                break;
        }
    }


}
