/*
 * Creates the save data, billing object and story canvas the first time the application starts,
 * then shows the canvas each time it starts or resumes. The sound setting is copied from the save
 * data before the canvas is built.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口
 */
public final class GameMIDlet extends MIDlet {

    /** 运行中的程序，创建游戏画面前设置 */
    static GameMIDlet app;
    /** 存档 */
    SaveData saveData;
    /** 付费请求 */
    Billing network;

    public GameMIDlet() {
        // app is set first because the code built in startApp reaches saveData and network through
        // GameMIDlet.app.
        app = this;
    }

    /** 第一次启动时创建存档、付费请求与游戏画面 */
    protected void startApp() {
        // startApp also runs again after a pause, so the null check keeps the first objects and
        // saved state.
        if (saveData == null) {
            saveData = new SaveData();
            network = new Billing();
            Game.soundOn = saveData.isSoundOn();
            Game.canvas = new StoryCanvas();
        }
        Display.getDisplay(this).setCurrent(Game.canvas);
    }

    protected void pauseApp() {
        // Pausing stops the music; returning to the game does not restart it here.
        if (Game.canvas.music != null) {
            Game.canvas.music.stopMusic();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
