/*
 * Checks the main menu of the running game: moving down and opening an entry, coming back with -7
 * to the same menu object on the same row, and opening and painting every listed screen id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void downTwiceAndFireOpensTheThirdItemAndBackKeepsTheRow() {
        GameContext game = Host.game();
        Host.toMainMenu();
        OptionMenu main = game.menu;
        // The main menu keeps its row between visits, so the cursor is first brought back to 0.
        while(main.cursor != 0) {
            Host.press(Host.action(Canvas.DOWN));
        }

        Host.press(Host.action(Canvas.DOWN), 2);
        Host.press(Host.action(Canvas.FIRE));
        assertEquals(56, game.menu.screenType);
        Host.record();
        Host.press(-7);
        assertSame(main, game.menu);
        assertEquals(2, main.cursor);
    }

    @Test
    public void everyScreenOpensFromTheMainMenuAndPaints() {
        GameContext game = Host.game();
        // Host.open throws if no main-menu row leads to an id, and each of the 34 screens is
        // painted twice.
        int[] screens = {7, 3, 56, 2, 18, 19, 8, 78, 81, 26, 22, 17, 4, 5, 6, 9, 43, 44, 45, 48, 72, 27, 28, 20, 21, 25, 1, 10, 11, 12, 13, 14, 15, 16};
        for(int idx = 0; idx < screens.length; ++idx) {
            Host.open(screens[idx]);
            Host.record();
            Host.record();
        }
    }
}
