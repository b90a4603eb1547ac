/*
 * Checks the result page on screen 16, which continuing a save at section 300 opens. The test
 * expects each nonzero answer flag n to add field |n| - 1 of that question's entry in r1.dat or
 * r2.dat, and a zero flag to add nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J11 the result page, and the menu it opens (J2). */
public class ResultTest {

    private final StoryCanvas game = GameDriver.start();

    /** Saves a finished game with these answers and continues it, which opens the result. */
    private void finish(byte[] chapterOne, byte[] chapterTwo) {
        // The new game gives the answer arrays a known start, then the given flags, section 300
        // and a save make the next continue open the result.
        GameDriver.newGame();
        System.arraycopy(chapterOne, 0, game.answerFlags[0], 0, chapterOne.length);
        System.arraycopy(chapterTwo, 0, game.answerFlags[1], 0, chapterTwo.length);
        game.storyId = 300;
        GameMIDlet.app.saveData.saveState();
        GameDriver.menu("继续游戏");
        GameDriver.waitScreen(16);
        GameDriver.waitText();
    }

    @Test
    public void resultJoinsTheChosenFragmentsAndStartsAgain() throws Exception {
        // Flags -1, 2 and -3 select field 0 of entry 0, field 1 of entry 1 and field 2 of entry 3;
        // entry 2, whose flag is 0, must not appear.
        finish(new byte[] { -1, 2, 0, -3 }, new byte[0]);
        assertTrue(game.text.startsWith(GameDriver.data("/r1.dat", 0)[0]));
        assertTrue(game.text.indexOf(" " + GameDriver.data("/r1.dat", 1)[1]) > 0);
        assertTrue(game.text.indexOf(" " + GameDriver.data("/r1.dat", 3)[2]) > 0);
        assertTrue(game.text.indexOf(GameDriver.data("/r1.dat", 2)[0]) < 0);

        // Right soft on the result page opens a menu without "返回游戏".
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(5, game.screen);
        assertFalse(Arrays.asList(game.menuItems).contains("返回游戏"));

        GameDriver.menu("继续游戏");
        GameDriver.waitScreen(16);
        GameDriver.waitText();
        // Left soft on the result page starts over at section 100 with cleared answers.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitScreen(3);
        assertEquals(100, game.storyId);
        assertEquals(0, game.answerFlags[0][0]);
    }

    @Test
    public void chapterTwoResultReadsItsOwnFile() throws Exception {
        // Chapter two's flags read r2.dat: -2 gives field 1 of entry 1 and 1 gives field 0 of
        // entry 15.
        finish(new byte[] { 2 }, new byte[] { 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
        String[] door = GameDriver.data("/r1.dat", 0);
        assertTrue(game.text.startsWith(" " + door[1]));
        assertTrue(game.text.indexOf(" " + GameDriver.data("/r2.dat", 1)[1]) > 0);
        assertTrue(game.text.indexOf(GameDriver.data("/r2.dat", 15)[0]) > 0);
        assertTrue(game.text.indexOf(GameDriver.data("/r1.dat", 1)[0]) < 0);
    }
}
