import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet once per test JVM in the headless emulator and hands out its game.
 */
final class Host {
    private Host() {
    }

    static synchronized GameContext game() {
        if(GameMidlet.game == null) {
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        }

        return GameMidlet.game;
    }

    static void press(int keyCode) {
        game().keyPressed(keyCode);
    }

    static void press(int keyCode, int times) {
        for(int idx = 0; idx < times; ++idx) {
            press(keyCode);
        }
    }

    static int action(int gameAction) {
        return game().getKeyCode(gameAction);
    }

    /**
     * Goes back to the main menu and opens screen id through the main-menu row that links to it.
     */
    static OptionMenu open(int screenId) {
        GameContext game = game();
        toMainMenu();
        for(int row = 0; row < 40; ++row) {
            press(action(Canvas.FIRE));
            if(game.menu.screenType == screenId) {
                return game.menu;
            }

            GameContext.screenManager.back();
            press(action(Canvas.DOWN));
        }

        throw new AssertionError("no main-menu row opens screen " + screenId);
    }

    static void toMainMenu() {
        while(game().menu.screenType != 0) {
            GameContext.screenManager.back();
        }
    }

    /**
     * Paints the game once and returns what was drawn.
     */
    static Recorder record() {
        Recorder recorder = new Recorder(Image.createImage(320, 240));
        game().paint(recorder);
        return recorder;
    }

    /**
     * Rebuilds the screens, as the game does at start, with a command sink that notes each
     * command in sent, and shows the main menu. A null list puts the game's own sink back.
     */
    static void recordCommands(final List<Integer> sent) {
        GameContext game = game();
        synchronized(game) {
            game.commandSink = sent == null ? game : new CommandSink() {
                public void send(int id) {
                    sent.add(id);
                }

                public void send(int id, boolean loop) {
                    sent.add(id);
                }
            };
            GameContext.screenManager = new ScreenManager(game);
            GameContext.screenManager.show(0, false);
        }
    }
}
