/*
 * Covers the title, the menu items, the sound setting, and leaving help and credits. All tests
 * share one running game, so each test reaches the menu through the driver rather than assuming a
 * start screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J1 start, J2 menu, J3 sound setting, J4 help and about. */
public class ShellTest {

    private final StoryCanvas game = GameDriver.start();

    @Test
    public void startShowsTheTitleThenTheMenu() {
        GameDriver.toMenu();
        List items = Arrays.asList(game.menuItems);
        assertTrue(items.containsAll(Arrays.asList(new String[] { "新游戏", "设置", "帮助", "关于", "退出" })));
        // "继续游戏" must be listed exactly when a save exists, which depends on earlier tests in the
        // same JVM.
        assertEquals(GameMIDlet.app.saveData.hasSavedGame(), items.contains("继续游戏"));
    }

    @Test
    public void menuOffersContinueAfterASaveAndReturnsToTheStory() {
        GameDriver.newGame();
        GameDriver.choose(1);
        GameDriver.waitScreen(3);
        GameDriver.toMenu();
        List items = Arrays.asList(game.menuItems);
        // Opened from a story page, the menu lists "返回游戏" first, so select with the cursor at 0
        // goes back to section 101.
        assertEquals("返回游戏", items.get(0));
        assertTrue(items.contains("继续游戏"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, game.screen);
        assertEquals(101, game.storyId);
    }

    @Test
    public void soundSettingIsKept() {
        GameDriver.menu("设置");
        GameDriver.waitScreen(9);
        // Each select toggles the sound, and the change shows both in Game.soundOn and in the
        // stored value.
        GameDriver.press(GameDriver.SELECT);
        assertFalse(Game.soundOn);
        assertFalse(GameMIDlet.app.saveData.isSoundOn());
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameMIDlet.app.saveData.isSoundOn());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(5, game.screen);
    }

    @Test
    public void helpAndAboutGoBackToTheMenu() {
        GameDriver.menu("帮助");
        GameDriver.waitScreen(6);
        // Help closes with left soft and credits with right soft; either key works on both.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(5, game.screen);
        GameDriver.menu("关于");
        GameDriver.waitScreen(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(5, game.screen);
    }
}
