/*
 * Provides the frame loop, key input and the loading, title, menu, settings, help and credits
 * screens, leaving each frame's drawing and logic to the abstract paintScreen and tickScreen.
 * keyPressed runs on the event thread and ORs one bit per key into pressedKeys. run copies those
 * bits into keys under the class lock once per frame, so every isKeyDown call in one tick sees the
 * same set. The current screen is a number plus a frame counter, which setScreen resets.
 * leaveScreen rebuilds the menu items before the menu update code reads them.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面基类：主循环、按键、菜单、设置、帮助与关于画面
 */
public abstract class Game extends Canvas {

    /** 屏幕宽度 */
    public static int screenWidth = 176;
    /** 屏幕高度 */
    public static int screenHeight = 208;
    /** 机型 */
    public static int profile;
    /** 列表每页行数，由机型确定 */
    public static int linesPerPage = 10;
    /** 行高 */
    public static int lineHeight;
    /** 字体 */
    public static Font font;
    /** 运行中的游戏画面 */
    public static StoryCanvas canvas;
    /** 当前画面 */
    public static Game current;
    /** 声音开关 */
    public static boolean soundOn = true;

    /** 每帧毫秒数 */
    private static final int FRAME_TIME = 25;
    /** 按键栏文字：0确定，1返回，2故事页(左键已选答案，右键菜单) */
    private static final String[][] BAR_LABELS = { { "确定", "" }, { "返回", "" }, { "答案", "菜单" } };
    /** 本帧处理的按键 */
    private static int keys;
    /** 等待下一帧处理的按键 */
    private static int pressedKeys;

    /** 画面编号 */
    int screen;
    /** 画面帧计数 */
    int frame;
    /** 从菜单返回的画面 */
    int nextScreen;
    /** 画面切换计数 */
    int transition;
    /** 背景图 */
    Image backBuffer;
    /** 读取中 */
    boolean busy;
    /** 为true时载入画面读取剧情 */
    boolean loading;
    /** 安全请求 */
    boolean secure;
    /** 音乐 */
    MusicPlayer music;

    /** 菜单项 */
    String[] menuItems;
    /** 菜单光标 */
    private int menuCursor;
    /** 帮助文字 */
    private String[] noticeLines;
    /** 帮助当前页 */
    private int noticePage;

    /**
     * 设置字体，从载入画面开始
     */
    final void init() {
        // lineHeight comes from this font and spaces the menu, help and credits rows, so it has to
        // be set before any of them are drawn; with loading still false, screen 0 moves to screen
        // 1 after its waiting frames.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        setScreen(0);
    }

    /**
     * 主循环：每帧处理一次按键和画面
     */
    public void run() {
        // Never returns, so it has to run on its own thread.
        while (true) {
            long start = System.currentTimeMillis();
            // Taking and clearing the bits in one locked step means a press that arrives during
            // the tick waits for the next frame instead of being lost.
            synchronized (Game.class) {
                keys = pressedKeys;
                pressedKeys = 0;
            }
            tickScreen();
            // Clearing keys after the tick stops the same press from acting again in paint or in a
            // later frame.
            keys = 0;
            repaint();
            // Blocks until paint has finished, so the frame time measured below includes drawing.
            serviceRepaints();
            // The frame budget is 25 ms: a 10 ms frame sleeps 15 ms, while a 40 ms frame still
            // sleeps 1 ms so other threads get to run.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // Resets the clip to the whole canvas and clears it to black, so each frame is drawn from
        // scratch.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        paintScreen(g);
    }

    /**
     * 记录按键，数字键只设数字位
     */
    protected void keyPressed(int keyCode) {
        int key = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit d sets bit d+1: '0' gives 2, '2' gives 8, '5' gives 64, '8' gives 512 and '9'
            // gives 1024, leaving bits 11 to 19 for the other keys.
            key = 1 << (keyCode - KEY_NUM0 + 1);
        } else if (keyCode == KEY_STAR) {
            // The star key takes bit 16, key code -6 bit 18 (262144) and -7 bit 19 (524288); the
            // test driver sends these two codes as its left and right soft keys.
            key = 65536;
        } else if (keyCode == -6) {
            key = 262144;
        } else if (keyCode == -7) {
            key = 524288;
        } else {
            // Arrow and fire keys map through the device's game actions to bits 11 to 15; a key
            // with no mapping adds 0 and has no effect, not even on the title screen.
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 2048;
                    break;
                case DOWN:
                    key = 4096;
                    break;
                case LEFT:
                    key = 8192;
                    break;
                case RIGHT:
                    key = 16384;
                    break;
                case FIRE:
                    key = 32768;
                    break;
                default:
                    break;
            }
        }
        // OR-ing lets several keys pressed inside one frame all count, but the same key pressed
        // twice in a frame counts once.
        synchronized (Game.class) {
            pressedKeys |= key;
        }
    }

    /** 本帧是否按下该键 */
    static boolean isKeyDown(int key) {
        return (keys & key) != 0;
    }

    /** 本帧按下的数字1~9，没有时为0 */
    static byte pickChoice() {
        // Checks the same bits that keyPressed sets for digits, e.g. '3' is 1 << 4; when several
        // digits are down, the lowest one wins.
        for (byte digit = 1; digit <= 9; digit++) {
            if (isKeyDown(1 << (digit + 1))) {
                return digit;
            }
        }
        return 0;
    }

    /** 读取图片，名称不含".png" */
    static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (IOException e) {
            // Returns null when the resource is missing, so callers have to cope with a null
            // image.
            return null;
        }
    }

    /**
     * 按宽度折行，'|'为换行
     */
    static String[] wrapText(String text, int width) {
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            // A '|' always ends the row, so "||" produces an empty row, which the help text uses
            // as a blank line between paragraphs.
            if (ch == '|') {
                rows.addElement(row.toString());
                row.setLength(0);
                continue;
            }
            // Breaks before a character that would overflow the width, but only if the row already
            // holds something, so a single character wider than the width still gets its own row.
            if (row.length() > 0 && font.stringWidth(row.toString()) + font.charWidth(ch) > width) {
                rows.addElement(row.toString());
                row.setLength(0);
            }
            row.append(ch);
        }
        // The last row is always added, so empty text gives one empty row and text ending in '|'
        // gives a trailing empty row.
        rows.addElement(row.toString());
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    /** 带描边的文字 */
    static void drawCenteredText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        // The outline colour is drawn one pixel off in each of the four directions first, then the
        // text colour on top; reversing the order would hide the text under its outline.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 左右软键文字 */
    static void drawButtons(Graphics g, String left, String right) {
        // Places the labels at the bottom corners using the static screen size rather than
        // getWidth and getHeight.
        g.drawString(left, 2, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, screenWidth - 2, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** 按键栏，center不为空时显示在中间 */
    final void drawBar(Graphics g, byte type, String center) {
        // Uses both labels in row type: row 2 puts "答案" on the left and "菜单" on the right, while
        // rows 0 and 1 leave the right empty.
        drawButtons(g, BAR_LABELS[type][0], BAR_LABELS[type][1]);
        if (center != null) {
            g.drawString(center, screenWidth >> 1, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** 按键栏，左右各取一个文字 */
    final void drawBar(Graphics g, byte left, byte right) {
        // Takes the first label of each row, e.g. (0, 1) gives "确定" on the left and "返回" on the
        // right, as the settings screen uses.
        drawButtons(g, BAR_LABELS[left][0], BAR_LABELS[right][0]);
    }

    final void setScreen(int newScreen) {
        // Resetting frame lets each screen count its own ticks from zero.
        screen = newScreen;
        frame = 0;
    }

    /** 进入载入画面读取剧情 */
    final void resetScreen() {
        // With loading set, screen 0 opens the story through updateLoading instead of moving on to
        // the title.
        loading = true;
        setScreen(0);
    }

    /**
     * 停止音乐进入菜单
     * 
     * @param resume
     *            菜单中可返回nextScreen
     */
    final void leaveScreen(boolean resume) {
        // The music is stopped here; "返回游戏" resumes it later.
        if (music != null) {
            music.stopMusic();
        }
        Vector items = new Vector();
        // Only a caller that passes resume gets "返回游戏", and it is always first, so the cursor,
        // reset to 0 below, starts on it.
        if (resume) {
            items.addElement("返回游戏");
        }
        items.addElement("新游戏");
        // "继续游戏" appears only when a saved game exists, so item positions change and updateMenu
        // matches on the text, not the index.
        if (GameMIDlet.app.saveData.hasSavedGame()) {
            items.addElement("继续游戏");
        }
        items.addElement("设置");
        items.addElement("帮助");
        items.addElement("关于");
        items.addElement("退出");
        menuItems = new String[items.size()];
        items.copyInto(menuItems);
        menuCursor = 0;
        setScreen(5);
    }

    final void drawLoading(Graphics g) {
        g.setGrayScale(255);
        g.drawString("载入中...", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** 启动时停留片刻进入标题，读剧情时打开剧情 */
    final void updateLoading() {
        // Calls openStory on every tick while loading is set; exceptions are printed and
        // swallowed, and this method never clears loading itself.
        if (loading) {
            try {
                canvas.openStory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (frame++ > 20) {
            // Because frame++ is compared before it is incremented, values 0 to 20 fail and the
            // 22nd tick switches, about 550 ms at 25 ms per frame.
            setScreen(1);
        }
    }

    final void drawTitle(Graphics g) {
        drawCenteredText(g, "前世之谜", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE, 16771590, 255);
        g.setGrayScale(255);
        g.drawString("按任意键继续", screenWidth >> 1, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
    }

    final void updateTitle() {
        // Any mapped key opens the menu without "返回游戏", since there is no game to return to yet.
        if (keys != 0) {
            leaveScreen(false);
        }
    }

    final void drawMenu(Graphics g) {
        g.setGrayScale(255);
        g.drawString("菜单", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
        for (int index = 0; index < menuItems.length; index++) {
            // Every item is drawn from y 40, one lineHeight apart, with no scrolling; the item
            // under the cursor gets the highlight colour.
            g.setColor(index == menuCursor ? 16771590 : 0xffffff);
            g.drawString(menuItems[index], screenWidth >> 1, 40 + index * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.setGrayScale(255);
        drawBar(g, (byte) 0, null);
    }

    final void updateMenu() {
        // Up or '2' moves up and down or '8' moves down, each clamped at the ends; the else-if
        // chain handles only one action per frame, with up taking priority.
        if (isKeyDown(2048) || isKeyDown(8)) {
            if (menuCursor > 0) {
                menuCursor--;
            }
        } else if (isKeyDown(4096) || isKeyDown(512)) {
            if (menuCursor < menuItems.length - 1) {
                menuCursor++;
            }
        } else if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
            // Confirmation is key code -6, fire or '5'.
            String item = menuItems[menuCursor];
            if (item.equals("返回游戏")) {
                // Goes back to the screen stored in nextScreen and resumes its music.
                setScreen(nextScreen);
                music.resumeMusic();
            } else if (item.equals("新游戏")) {
                // resetGame is followed by the loading screen, which then reads the story from the
                // start.
                canvas.resetGame();
                resetScreen();
            } else if (item.equals("继续游戏")) {
                // 从存档的剧情重新读起
                canvas.storyStream = null;
                // With storyStream cleared, loadState restores the saved position, and the loading
                // screen rereads the saved section.
                GameMIDlet.app.saveData.loadState();
                resetScreen();
            } else if (item.equals("设置")) {
                setScreen(9);
            } else if (item.equals("帮助")) {
                // Wrapped to screenWidth - 16, which matches the 8-pixel left margin used in
                // drawNotice plus an equal margin on the right; the '|' marks become line breaks.
                noticeLines = wrapText("数字键选择剧情的选项，0键继续行程，5键或方向中键查看所选选项的寓意。||左软键查看已选答案，右软键打开菜单，上下键翻看文字。||小游戏中按*键可付费过关。", screenWidth - 16);
                noticePage = 0;
                setScreen(6);
            } else if (item.equals("关于")) {
                setScreen(2);
            } else if (item.equals("退出")) {
                GameMIDlet.app.notifyDestroyed();
            }
        }
    }

    final void drawSettings(Graphics g) {
        g.setGrayScale(255);
        g.drawString("设置", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("声音 " + (soundOn ? "开" : "关"), screenWidth >> 1, 40, Graphics.HCENTER | Graphics.TOP);
        drawBar(g, (byte) 0, (byte) 1);
    }

    /** 确定切换声音，返回到菜单 */
    final void updateSettings() {
        // Confirmation toggles the sound and stores it at once, so the setting survives a restart.
        if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
            soundOn = !soundOn;
            GameMIDlet.app.saveData.setSoundOn(soundOn);
            // Turning sound on does not start any music here; that is left to whatever plays next.
            if (!soundOn && music != null) {
                music.stopMusic();
            }
        } else if (isKeyDown(524288)) {
            // Only key code -6 toggles and only -7 goes back, matching the "确定"/"返回" bar.
            setScreen(5);
        }
    }

    final void drawNotice(Graphics g) {
        g.setGrayScale(255);
        g.drawString("帮助", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
        // The first line shown is page times linesPerPage, and the loop stops early on a short
        // last page.
        int line = noticePage * linesPerPage;
        for (int index = 0; index < linesPerPage && line < noticeLines.length; index++, line++) {
            g.drawString(noticeLines[line], 8, 25 + index * lineHeight, 0);
        }
        // The page count is rounded up: 23 lines at 10 per page gives (23 + 9) / 10 = 3, shown as
        // "1/3" to "3/3".
        drawBar(g, (byte) 1, (noticePage + 1) + "/" + ((noticeLines.length + linesPerPage - 1) / linesPerPage));
    }

    /** 上下翻页，软键返回菜单 */
    final void updateNotice() {
        if (isKeyDown(4096)) {
            // Moves down only while the next page starts inside the text: with 23 lines, page 1
            // goes to 2 because 20 < 23, and page 2 stays because 30 is not below 23.
            if ((noticePage + 1) * linesPerPage < noticeLines.length) {
                noticePage++;
            }
        } else if (isKeyDown(2048)) {
            if (noticePage > 0) {
                noticePage--;
            }
        } else if (isKeyDown(262144) || isKeyDown(524288)) {
            // Dropping the lines means the help text is wrapped again the next time it is opened.
            noticeLines = null;
            setScreen(5);
        }
    }

    final void drawCredits(Graphics g) {
        g.setGrayScale(255);
        g.drawString("关于", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
        String[] names = { "MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version" };
        for (int index = 0; index < names.length; index++) {
            // Reads the descriptor attributes at run time; any that are missing are shown as empty
            // lines.
            String value = GameMIDlet.app.getAppProperty(names[index]);
            g.drawString(value == null ? "" : value, 8, 40 + index * lineHeight, 0);
        }
        drawBar(g, (byte) 1, null);
    }

    final void updateCredits() {
        // Either soft key goes back to the menu, which is screen 5.
        if (isKeyDown(262144) || isKeyDown(524288)) {
            setScreen(5);
        }
    }

    /** 绘制当前画面 */
    public abstract void paintScreen(Graphics g);

    /** 处理当前画面一帧 */
    public abstract void tickScreen();
}
