/*
 * Plays the path puzzle reached from section 107 on screen 13: a winning order of moves, losing
 * every attempt, and passing it with the star key. Each test continues from a save at 107, so it
 * does not depend on where earlier tests left the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J9 the path puzzle, level 1 from section 107. */
public class PuzzleTest {

    private final StoryCanvas game = GameDriver.start();

    /**
     * Saves at section 107 and continues from it; key 0 at the end of the section opens the
     * puzzle.
     */
    private void enterPuzzle() {
        GameDriver.continueAt(107);
        GameDriver.waitScreen(3);
        GameDriver.waitText();
        GameDriver.press('0');
        GameDriver.waitScreen(13);
    }

    /** Walks the piece at the cursor, moves counted from the cursor's place. */
    private void walk(int moves) {
        // Arrow presses move the cursor; the sign picks the direction and the count is the number
        // of steps.
        GameDriver.press(moves < 0 ? GameDriver.LEFT : GameDriver.RIGHT, Math.abs(moves));
        GameDriver.press(GameDriver.SELECT);
    }

    private void waitWalked() {
        GameDriver.waitFor("the walk", new GameDriver.Condition() {
            public boolean holds() {
                return !game.moving;
            }
        });
    }

    /**
     * Walking two places from the cursor loses, and the wait ends once the puzzle's attempt count
     * falls to the given number.
     */
    private void loseInTheHole(final int attemptsLeft) {
        walk(2);
        GameDriver.waitFor("the loss", new GameDriver.Condition() {
            public boolean holds() {
                return game.attempts[0] == attemptsLeft;
            }
        });
    }

    /**
     * Select is pressed repeatedly until the story reaches section 108, which counts as winning.
     */
    private void nextSection() {
        GameDriver.pressUntil("section 108", GameDriver.SELECT, new GameDriver.Condition() {
            public boolean holds() {
                return game.storyId == 108;
            }
        });
        GameDriver.waitScreen(3);
    }

    @Test
    public void piecesTwoThreeOneWinLevelOne() {
        enterPuzzle();
        GameDriver.press(GameDriver.SELECT); // the intro
        walk(1);
        waitWalked();
        walk(1);
        waitWalked();
        // The third move goes two places left, back from where the first two walks moved the
        // cursor.
        walk(-2);
        nextSection();
    }

    @Test
    public void eachLossTakesOneAttemptUntilOnlyThePaidPassIsLeft() throws Exception {
        enterPuzzle();
        GameDriver.press(GameDriver.SELECT);
        loseInTheHole(2);
        // Record 6 stores one attempt count per mini-game; only the puzzle's first count has
        // dropped from 3 to 2.
        assertArrayEquals(new byte[] { 2, 3, 3 }, GameDriver.record(6));
        for (int left = 1; left >= 0; left--) {
            GameDriver.press(GameDriver.SELECT); // replay, no intro
            assertEquals(13, game.screen);
            loseInTheHole(left);
        }
        // With no attempts left, select opens screen 15 instead of replaying; left soft goes back
        // to the puzzle, still at section 107.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(15, game.screen);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(13, game.screen);
        assertEquals(107, game.storyId);
    }

    @Test
    public void starSendsThePaidPass() {
        enterPuzzle();
        GameDriver.press(GameDriver.SELECT);
        // The star key opens screen 15 even while attempts remain.
        GameDriver.press('*');
        assertEquals(15, game.screen);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(13, game.screen);

        // With paid set, the send succeeds and the game moves on to section 108; finally clears
        // the flag so later tests in this JVM still fail to pay.
        GameMIDlet.app.network.paid = true;
        try {
            GameDriver.press('*');
            GameDriver.press(GameDriver.LEFT_SOFT);
        } finally {
            GameMIDlet.app.network.paid = false;
        }
        GameDriver.waitScreen(3);
        assertEquals(108, game.storyId);
    }
}
