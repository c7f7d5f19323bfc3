/**
 * Plays a practice round of a timed game through the keys, answering each item right or wrong
 * the way a player would for that game.
 */
final class Rounds {
    /** Starts game at difficulty 0 from the practice menu and runs to the first answer screen. */
    static GameFlow start(int game) {
        leave();
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, game);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        return GameCanvas.flow;
    }

    /**
     * Plays a round of the game from the menu: one right answer, one wrong, then on to the
     * results screen when the round's time runs out; the counts and the points must follow.
     */
    static void assertHitAndMiss(int game) {
        int[] counts = playHitAndMiss(game);
        org.junit.Assert.assertEquals(game, counts[0]);
        org.junit.Assert.assertEquals(1, counts[1]);
        org.junit.Assert.assertEquals(1, counts[2]);
        org.junit.Assert.assertEquals(3, GameFlow.state);
        org.junit.Assert.assertTrue(GameCanvas.flow.offsetY > 0);
    }

    static int[] playHitAndMiss(int game) {
        GameFlow flow = start(game);
        toAnswer(flow);
        answer(flow, true);
        toNext(flow);
        toAnswer(flow);
        answer(flow, false);
        toNext(flow);
        int[] counts = {flow.phase, flow.difficulty2, flow.missCount2};
        toResults(flow);
        return counts;
    }

    /** Keeps answering right until the round's time is up and the results show. */
    static void toResults(GameFlow flow) {
        for (int i = 0; i < 1000 && GameFlow.state != 3 && toAnswer(flow); i++) {
            answer(flow, true);
            toNext(flow);
        }
    }

    /** Leaves a running round for the menu: the back key, or confirming results first. */
    static void leave() {
        for (int i = 0; i < 10 && GameCanvas.flow != null; i++) {
            Emulator.press(GameFlow.state == 3 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
        }
    }

    /** Runs frames until the round waits for an answer (state 1) or shows its results (3). */
    static boolean toAnswer(GameFlow flow) {
        for (int i = 0; i < 3000; i++) {
            if (GameFlow.state == 3 || GameCanvas.flow != flow) {
                return false;
            }
            if (GameFlow.state == 1 && flow.phaseTick > 2) {
                return true;
            }
            if (GameFlow.state == 0 && (flow.phase == 4)) {
                return true;
            }
            if (GameFlow.state == 0 && (flow.phase == 2 || flow.phase == 5 || flow.phase == 12 || flow.phase == 15) && i % 40 == 39) {
                Emulator.press(Emulator.FIRE);
            }
            Emulator.frames(1);
        }
        return false;
    }

    /** Runs frames until the item's flash is over (the next item or the results). */
    static void toNext(GameFlow flow) {
        int items = flow.difficulty2 + flow.missCount2;
        for (int i = 0; i < 3000 && GameFlow.state != 3 && flow.difficulty2 + flow.missCount2 == items; i++) {
            Emulator.frames(1);
        }
    }

    static void type(int n) {
        String s = "" + n;
        for (int i = 0; i < s.length(); i++) {
            Emulator.press(Emulator.digit(s.charAt(i) - '0'));
            Emulator.frames(1);
        }
    }

    private static final int[] CHOICE_KEYS = {Emulator.LEFT, Emulator.RIGHT, Emulator.UP, Emulator.DOWN};
    private static final int[] SEQUENCE_KEYS = {Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN};

    /** Answers the item on screen, right or wrong. */
    static void answer(GameFlow flow, boolean right) {
        switch (flow.phase) {
            case 2:
            case 5:
            case 12:
            case 15:
                Emulator.press(CHOICE_KEYS[right ? flow.answer : (flow.answer + 1) % flow.gamePhase]);
                break;
            case 3:
                Emulator.press(SEQUENCE_KEYS[right ? flow.answer : (flow.answer + 1) % flow.gamePhase]);
                break;
            case 4: {
                StringBuffer digits = new StringBuffer();
                for (int i = 0; i < flow.choices.length; i++) {
                    digits.append(flow.choices[i]);
                }
                if (!right) {
                    digits.setCharAt(0, (char) ('0' + (digits.charAt(0) - '0' + 1) % 10));
                }
                for (int i = 0; i < digits.length(); i++) {
                    Emulator.press(Emulator.digit(digits.charAt(i) - '0'));
                    Emulator.frames(2);
                }
                break;
            }
            case 9:
            case 10:
                openCards(flow, right);
                break;
            case 14:
                Emulator.press(right == (flow.answer == 1) ? Emulator.LEFT : Emulator.RIGHT);
                break;
            default: {
                String s = "" + flow.answer;
                int first = s.charAt(0) - '0';
                type(right ? flow.answer : (first + 1) % 10);
                break;
            }
        }
    }

    /** Opens the cards whose values are asked for, in order (or a wrong one). */
    private static void openCards(GameFlow flow, boolean right) {
        for (int guard = 0; guard < 40 && GameFlow.state == 1; guard++) {
            int target = -1;
            for (int i = 0; i < flow.cellKinds.length && i < flow.cardStates.length; i++) {
                if (flow.cardStates[i] == 0 && (flow.cellKinds[i] == flow.answer) == right) {
                    target = i;
                    break;
                }
            }
            if (target < 0) {
                return;
            }
            for (int moves = 0; moves < 60 && flow.cursor != target; moves++) {
                Emulator.press(moves % 8 == 7 ? Emulator.DOWN : Emulator.RIGHT);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.frames(12);
            if (!right) {
                return;
            }
        }
    }
}
