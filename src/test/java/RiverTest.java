import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10 the river crossing from section 119: men 0 to 2, ghosts 3 to 5. */
public class RiverTest {

    private final StoryCanvas game = GameDriver.start();
    private Sprite[] crew;

    private void enterRiver() {
        GameDriver.continueAt(119);
        GameDriver.waitScreen(3);
        GameDriver.waitText();
        GameDriver.press('0');
        GameDriver.waitScreen(14);
        crew = (Sprite[]) game.rightBank.clone();
        GameDriver.press(GameDriver.SELECT); // the intro
        assertEquals(0, game.shipState);
    }

    /** The place of a sprite in the cursor's order: left bank, boat, right bank. */
    private int place(Sprite sprite) {
        Sprite[][] sides = { game.leftBank, game.boat, game.rightBank };
        int place = 0;
        for (int side = 0; side < sides.length; side++) {
            for (int i = 0; i < sides[side].length; i++) {
                if (sides[side][i] == sprite) {
                    return place;
                }
                if (sides[side][i] != null) {
                    place++;
                }
            }
        }
        throw new AssertionError("not found");
    }

    /** Selects a sprite with the arrows, then boards or lands it with select. */
    private void move(final int n) {
        for (int i = 0; i < 12 && game.selectedPassenger != crew[n]; i++) {
            int place = place(crew[n]);
            GameDriver.press(place > game.crewCursor || place == 0 && game.crewCursor == 0 ? GameDriver.RIGHT : GameDriver.LEFT);
        }
        final int state = crew[n].state;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("sprite " + n + " boarded or landed", new GameDriver.Condition() {
            public boolean holds() {
                return crew[n].state == (state == 0 ? 2 : 0);
            }
        });
    }

    private void sail() {
        GameDriver.press('0');
        GameDriver.waitFor("the crossing", new GameDriver.Condition() {
            public boolean holds() {
                return !game.moving;
            }
        });
    }

    @Test
    public void elevenCrossingsWin() {
        enterRiver();
        // the ghost 4 rows back and forth while ghosts 3 and 5 stay over
        move(3); move(4); sail(); move(3);
        sail(); move(5); sail(); move(5);
        sail(); move(4);
        // two men over, a man and a ghost back, two men over
        move(0); move(1); sail(); move(0); move(3);
        sail(); move(3); move(2); sail(); move(1); move(2);
        // the ghost 5 fetches the other two
        move(5); sail(); move(3); sail(); move(3);
        sail(); move(4); sail(); move(4); move(5);
        assertEquals(1, game.shipState);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitScreen(16);
    }

    @Test
    public void ghostsLeftWithAManEatHimForOneAttempt() throws Exception {
        enterRiver();
        move(0);
        move(1);
        GameDriver.press('0');
        GameDriver.waitFor("the loss", new GameDriver.Condition() {
            public boolean holds() {
                return game.shipState == 1;
            }
        });
        assertEquals(2, game.attempts[2]);
        assertArrayEquals(new byte[] { 3, 3, 2 }, GameDriver.record(6));
        assertTrue(game.rightBank[2] == null);
    }
}
