/*
 * Opens the game's paged lists and checks the page shown, the label and value built for each row,
 * and the per-row images that appear after the screen opens. Turning a page with LEFT or RIGHT
 * refills game.itemNames from the menu's pageData, seven rows to a page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ListsTest {
    /**
     * Polls up to 100 times, 20 ms apart, so about two seconds, checking under the game's lock
     * that imageLoadIndex has reached the array length and the last image exists.
     */
    private static boolean rowImagesMade(GameContext game) throws InterruptedException {
        for(int wait = 0; wait < 100; ++wait) {
            synchronized(game) {
                if(game.imageLoadIndex == game.itemImages.length && game.itemImages[game.itemImages.length - 1] != null) {
                    return true;
                }
            }

            Thread.sleep(20L);
        }

        return false;
    }

    @Test
    public void rankingMakesEachRowImageAndTurnsPages() throws Exception {
        GameContext game = Host.game();
        OptionMenu ranking = Host.open(20);
        assertEquals(7, game.itemImages.length);
        assertTrue(rowImagesMade(game));
        for(int row = 0; row < 7; ++row) {
            assertNotNull(game.itemImages[row]);
        }

        // Row 0's label is its rank, a ¶ separator, then the row's entry from pageData[3].
        assertEquals("#1.\u00b6" + ranking.pageData[3][0], ranking.itemLabels[0]);
        assertTrue(Host.record().text().contains("Page"));
        Host.press(Host.action(Canvas.RIGHT));
        assertEquals(1, ranking.pageIndex);
        // Page 1 holds whatever is left after the first seven rows, starting at pageData[4][7].
        assertEquals(ranking.pageData[0].length - 7, game.itemNames.length);
        assertEquals(ranking.pageData[4][7], game.itemNames[0]);
        // The last page stops right.
        Host.press(Host.action(Canvas.RIGHT));
        assertEquals(1, ranking.pageIndex);
        Host.press(Host.action(Canvas.LEFT));
        assertEquals(0, ranking.pageIndex);
        assertEquals(ranking.pageData[4][0], game.itemNames[0]);
    }

    @Test
    public void archiveMovesItsWindowOfFourPages() {
        GameContext game = Host.game();
        OptionMenu archive = Host.open(25);
        // Four RIGHT presses move the window on: pageOffset becomes 4 and pageIndex goes back to
        // 0, so the first name is pageData[4][28], four pages of seven rows in.
        Host.press(Host.action(Canvas.RIGHT), 4);
        assertEquals(0, archive.pageIndex);
        assertEquals(4, archive.pageOffset);
        assertEquals(archive.pageData[4][28], game.itemNames[0]);
        Host.record();
        // LEFT on the window's first page moves the window back to offset 0 and lands on its last
        // page, index 3.
        Host.press(Host.action(Canvas.LEFT));
        assertEquals(3, archive.pageIndex);
        assertEquals(0, archive.pageOffset);
    }

    @Test
    public void challengeLabelsFollowThePlayer() {
        GameContext game = Host.game();
        OptionMenu challenges = Host.open(21);
        // Row 0 was sent by player 1 to player 2.
        assertTrue(challenges.itemLabels[0].startsWith(game.strings[257]));
        assertEquals(2, challenges.itemValues[0]);
        // With playerId 2 and the list rebuilt by load, row 0 takes string 258 and names player 1
        // as the other side; finally restores player 1.
        GameContext.currentScreen.playerId = 2;
        try {
            challenges.load();
            assertTrue(challenges.itemLabels[0].startsWith(game.strings[258]));
            assertEquals(1, challenges.itemValues[0]);
        } finally {
            GameContext.currentScreen.playerId = 1;
        }
    }

    @Test
    public void labelListAndPrizeListWrapTheirCursor() {
        OptionMenu leagues = Host.open(12);
        // UP on the first row wraps to the last.
        Host.press(Host.action(Canvas.UP));
        assertEquals(leagues.itemLabels.length - 1, leagues.cursor);
        Host.press(Host.action(Canvas.DOWN));
        assertEquals(0, leagues.cursor);
        OptionMenu prizes = Host.open(56);
        Host.press(Host.action(Canvas.UP));
        // The prize list has five rows, and the last one is worth 250.
        assertEquals(4, prizes.cursor);
        assertEquals(250, prizes.itemValues[4]);
        Host.press(Host.action(Canvas.DOWN));
        assertEquals(0, prizes.cursor);
    }
}
