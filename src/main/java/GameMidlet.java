import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host calls startApp(), which makes the one GameContext and runs its loop.
 */
public final class GameMidlet extends MIDlet {
    static GameContext game;

    protected void startApp() {
        if(game == null) {
            game = new GameContext();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
