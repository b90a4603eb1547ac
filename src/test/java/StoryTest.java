/*
 * Follows a story from a new game through choices, paid meanings, the chosen-answers list and
 * continuing a save. The expected texts are read from the q1, q2 and a1 data files, so the tests
 * follow the data rather than fixed strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 reading, J6 choices, J7 meanings, J8 the chosen-answers list, J12 save and continue. */
public class StoryTest {

    private final StoryCanvas game = GameDriver.start();

    /**
     * Joins the typed-out lines so they can be compared with the full section text.
     */
    private static String shown(StringBuffer[] lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]);
        }
        return all.toString();
    }

    @Test
    public void newGameReadsSectionOneHundred() throws Exception {
        GameDriver.newGame();
        assertEquals(100, game.storyId);
        // A new game shows field 0 of the first q1.dat entry, and once typing ends the lines hold
        // the same text.
        assertEquals(GameDriver.data("/q1.dat", 0)[0], game.text);
        assertEquals(game.text, shown(game.lines));
        assertTrue(game.pageImage != null);
    }

    @Test
    public void choicesLeadToTheirSections() throws Exception {
        GameDriver.newGame();
        // Option 2 at section 100 leads to section 200, the first entry of q2.dat.
        GameDriver.choose(2);
        GameDriver.waitScreen(3);
        assertEquals(200, game.storyId);
        assertEquals(GameDriver.data("/q2.dat", 0)[0], game.text);

        GameDriver.newGame();
        GameDriver.choose(1);
        GameDriver.choose(1);
        GameDriver.waitScreen(3);
        assertEquals(103, game.storyId);
        assertEquals(GameDriver.data("/q1.dat", 3)[0], game.text);
        // Record 3 holds the current section id in four bytes, high byte first, here 103.
        assertArrayEquals(new byte[] { 0, 0, 0, 103 }, GameDriver.record(3));
    }

    @Test
    public void meaningIsShownOnlyWhenPaid() throws Exception {
        GameDriver.newGame();
        GameDriver.pick(2);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(15, game.screen);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(10, game.screen);
        // Picking option 2 stores it as -2: chosen, but its meaning is not yet paid for.
        assertEquals(-2, game.answerFlags[0][0]);

        GameMIDlet.app.network.paid = true;
        try {
            // With paid set, select and left soft buy the meaning; the flag turns positive and
            // screen 12 shows field 1 of a1.dat's first entry.
            GameDriver.press(GameDriver.SELECT);
            GameDriver.press(GameDriver.LEFT_SOFT);
        } finally {
            GameMIDlet.app.network.paid = false;
        }
        assertEquals(12, game.screen);
        assertEquals(2, game.answerFlags[0][0]);
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < game.pageLines.length; i++) {
            page.append(game.pageLines[i]);
        }
        assertEquals(" " + GameDriver.data("/a1.dat", 0)[1], page.toString());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(10, game.screen);
        // already paid: the meaning at once
        GameDriver.press(GameDriver.SELECT);
        assertEquals(12, game.screen);
    }

    @Test
    public void answersListHoldsTheChoicesMade() {
        GameDriver.newGame();
        GameDriver.choose(1);
        GameDriver.waitScreen(3);
        GameDriver.waitText();
        GameDriver.pick(2);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(11, game.screen);
        // Each entry is the section, the option and its label; the cursor starts on the most
        // recent choice, index 1.
        assertArrayEquals(new String[] { "1001:'石门'寓意", "1012:'去阿里巴巴'寓意" }, game.answerOptions);
        assertEquals(1, game.optionCursor);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(10, game.screen);
    }

    @Test
    public void continueReopensTheSavedSection() throws Exception {
        GameDriver.newGame();
        GameDriver.choose(1);
        GameDriver.waitScreen(3);
        GameDriver.newGame();
        // A new game clears the answer flags, so the -1 seen after continuing can only come from
        // the save.
        assertEquals(0, game.answerFlags[0][0]);
        GameDriver.menu("继续游戏");
        GameDriver.waitScreen(3);
        assertEquals(101, game.storyId);
        assertEquals(-1, game.answerFlags[0][0]);
        assertEquals(GameDriver.data("/q1.dat", 1)[0], game.text);
    }
}
