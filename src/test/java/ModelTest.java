/*
 * Starts the game with a phone descriptor and checks the screen size, help lines per page and
 * story page rows it sets.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J13 the phone model from the descriptor. */
public class ModelTest {

    @Test
    public void sek700cDescriptorGivesTheTallerScreen() {
        GameDriver.start("src/main/jad/SEK700c.jad");
        assertEquals(176, Game.screenWidth);
        assertEquals(220, Game.screenHeight);
        assertEquals(9, Game.linesPerPage);
        assertEquals(8, StoryCanvas.pageRows);
    }
}
