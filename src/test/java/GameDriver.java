import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the program starts (GameMIDlet in the headless emulator, memory record store)
 * and drives it with the emulator's key codes. One game a JVM: surefire forks one for each class.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private GameDriver() {
    }

    /** Starts the game once in this JVM, with the descriptor jad when not null, and waits for the title. */
    static StoryCanvas start(String jad) {
        if (Game.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(jad == null
                    ? new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" }
                    : new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "GameMIDlet" });
            waitFor("the title", new Condition() {
                public boolean holds() {
                    return Game.canvas != null && Game.canvas.screen == 1;
                }
            });
        }
        return Game.canvas;
    }

    static StoryCanvas start() {
        return start(null);
    }

    /** A key press, then time for the loop to see it. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(80);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Presses the key until the condition holds. */
    static void pressUntil(String what, int keyCode, Condition condition) {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            press(keyCode);
        }
        assertTrue(what, condition.holds());
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void waitScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return Game.canvas.screen == screen;
            }
        });
    }

    /** Waits until the typewriter text is shown whole. */
    static void waitText() {
        waitFor("the whole text", new Condition() {
            public boolean holds() {
                return !Game.canvas.typing;
            }
        });
    }

    /** Opens the menu: any key on the title, back from a meaning or a send, the right soft key elsewhere. */
    static void toMenu() {
        for (int i = 0; i < 6 && Game.canvas.screen != 5; i++) {
            waitText();
            int screen = Game.canvas.screen;
            press(screen == 1 ? '5' : screen == 12 || screen == 15 ? LEFT_SOFT : RIGHT_SOFT);
        }
        assertTrue("menu", Game.canvas.screen == 5);
    }

    /** Picks a menu item by its text. */
    static void menu(String item) {
        toMenu();
        int index = java.util.Arrays.asList(Game.canvas.menuItems).indexOf(item);
        assertTrue(item + " in the menu", index >= 0);
        press(UP, Game.canvas.menuItems.length);
        press(DOWN, index);
        press(SELECT);
    }

    /** A new game, read to the end of section 100. */
    static void newGame() {
        menu("新游戏");
        waitScreen(3);
        waitText();
    }

    /** Saves the game at storyId and continues it from the menu. */
    static void continueAt(int storyId) {
        newGame();
        Game.canvas.storyId = storyId;
        GameMIDlet.app.saveData.saveState();
        menu("继续游戏");
    }

    /** At a story section: picks the option with the digit key and goes on with key 0. */
    static void choose(int option) {
        waitScreen(3);
        waitText();
        pick(option);
        press('0');
    }

    /** On a read story page: picks the option with the digit key and reads "你选择了…". */
    static void pick(int option) {
        press('0' + option);
        waitScreen(10);
        waitText();
    }

    /** The entry-th string of a data file, split into its '|' fields. */
    static String[] data(String resource, int entry) throws Exception {
        DataInputStream in = new DataInputStream(GameDriver.class.getResourceAsStream(resource));
        for (int i = 0; i < entry; i++) {
            in.readUTF();
        }
        return in.readUTF().split("\\|");
    }

    /** A record of the game's record store as saved. */
    static byte[] record(int id) throws Exception {
        return RecordStore.openRecordStore("rwyljnsamsara", false).getRecord(id);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
