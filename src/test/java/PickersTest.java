/*
 * Drives the game's menu screens through Host with key presses, then checks either menu fields or
 * what a Recorder caught during a paint. Screen 13 is a rank picker whose FIRE leads on to a perk
 * picker. openPerkPage walks into that picker and on to a given page, so the perk tests can
 * inspect its drawn frames and its filled level squares. Dialog.bitIndex is tested directly, and
 * screens 14 to 16 are checked only by their text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PickersTest {
    /**
     * Presses RIGHT once on rank screen 13 and FIRE to enter the perk picker, then presses RIGHT
     * page times to step through its pages.
     */
    private static OptionMenu openPerkPage(int page) {
        Host.open(13);
        Host.press(Host.action(Canvas.RIGHT));
        Host.press(Host.action(Canvas.FIRE));
        // The menu is read after FIRE and before the page presses, so the caller gets the perk
        // picker rather than the rank list.
        OptionMenu perks = Host.game().menu;
        Host.press(Host.action(Canvas.RIGHT), page);
        return perks;
    }

    @Test
    public void rankPickerStopsAtItsEndsAndOpensThePerkPicker() {
        GameContext game = Host.game();
        OptionMenu ranks = Host.open(13);
        Host.press(Host.action(Canvas.LEFT));
        // LEFT must leave the cursor at 0, the lower end.
        assertEquals(0, ranks.cursor);
        // With no progress two ranks are open.
        Host.press(Host.action(Canvas.RIGHT), 4);
        // Four RIGHT presses stop at index 1, the last open rank.
        assertEquals(1, ranks.cursor);
        Host.record();
        Host.press(Host.action(Canvas.FIRE));
        // FIRE on a rank switches to screen type 86 with dialog index 1, and that paint shows
        // string 500.
        assertEquals(86, game.menu.screenType);
        assertEquals(1, SettingsScreen.dialogIndex);
        assertTrue(Host.record().text().contains(game.strings[500]));
        // back() must return to rank screen 13.
        GameContext.screenManager.back();
        assertEquals(13, game.menu.screenType);
    }

    @Test
    public void pageWithBitsTwoAndTwelveDrawsThosePerks() {
        GameContext game = Host.game();
        openPerkPage(1);
        Recorder recorder = Host.record();
        List<Integer> perkFrames = new ArrayList<>();
        for(int[] region : recorder.regions) {
            // The perk strip 206.png is 320 px wide with 16 px frames.
            if(region[0] == 320 && region[2] == 16) {
                // Source x divided by the frame width gives the frame index; for example, x 192
                // gives frame 12.
                perkFrames.add(region[1] / 16);
            }
        }

        // Page 1 draws exactly frames 2 and 12, in that order, along with strings 399 and 409.
        assertEquals(java.util.Arrays.asList(2, 12), perkFrames);
        assertTrue(recorder.texts.contains(game.strings[399]));
        assertTrue(recorder.texts.contains(game.strings[409]));
    }

    @Test
    public void pageWithBitsZeroAndFourShowsLevelsOneAndTwo() {
        openPerkPage(2);
        List<Integer> filledRows = new ArrayList<>();
        for(int[] fill : Host.record().fills) {
            // A filled level square is 7 x 6 in this colour; groups 0 and 1 are left of x 202.
            if(fill[0] == 8048479 && fill[3] == 7) {
                assertTrue(fill[1] < 202);
                filledRows.add(fill[2]);
            }
        }

        // Three squares are expected: the first square's y occurs only once, and the next square
        // lies below it.
        assertEquals(3, filledRows.size());
        assertEquals(1, filledRows.stream().filter(y -> y.equals(filledRows.get(0))).count());
        assertTrue(filledRows.get(1) > filledRows.get(0));
    }

    @Test
    public void bitIndexMapsTheLevelThreeBits() {
        // Masks 4, 32, 256 and 2048 are bits 2, 5, 8 and 11, three bits apart, and they map to
        // groups 0 to 3.
        int[] masks = {4, 32, 256, 2048};
        for(int group = 0; group < 4; ++group) {
            assertEquals(group, Dialog.bitIndex(masks[group]));
        }

        // Bit 0 and bit 12 are not level-three bits, so both give -1.
        assertEquals(-1, Dialog.bitIndex(1));
        assertEquals(-1, Dialog.bitIndex(4096));
    }

    @Test
    public void teamShowsTheRankCodeOnlyForTheDefaultSelection() {
        GameContext game = Host.game();
        Host.open(14);
        String text = Host.record().text();
        // With the default selection, string 497 is followed by the code 12; after RIGHT, string
        // 498 shows and no code appears.
        assertTrue(text.contains(game.strings[497] + "12"));
        Host.press(Host.action(Canvas.RIGHT));
        text = Host.record().text();
        assertTrue(text.contains(game.strings[498]));
        assertFalse(text.contains(game.strings[497] + "7"));
        Host.open(15);
        assertTrue(Host.record().text().contains(game.strings[388]));
        Host.open(16);
        assertTrue(Host.record().text().contains("Thanks for playing!"));
    }
}
