import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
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
     * Paints the game on a fresh 320x240 image and returns the image.
     */
    static Image paint() {
        Image image = Image.createImage(320, 240);
        game().paint(image.getGraphics());
        return image;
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

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
