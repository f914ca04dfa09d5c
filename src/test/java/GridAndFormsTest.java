/*
 * Types into the game's text screens with number keys, arrows and the -7 key, then reads back
 * OptionMenu.charGrid, the caret index and what a paint records. It covers multi-tap letters in a
 * grid cell and in form fields, a date field, a masked field, word wrap in a message area, delete
 * on an empty field, and scrolling of a list form built directly with the OptionMenu constructor.
 * Tests that replace game.menu or hold the game's lock do so only around the steps that need it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GridAndFormsTest {
    /**
     * charGrid rows are fixed-size char arrays, so unused cells hold '\0' and are dropped to
     * compare only the typed text.
     */
    private static String row(OptionMenu form, int row) {
        return new String(form.charGrid[row]).replace("\0", "");
    }

    @Test
    public void gridCellIsTypedAndCommittedAfterTwoSeconds() {
        GameContext game = Host.game();
        OptionMenu grid = Host.open(6);
        synchronized(game) {
            // Grid mode starts on the digit and skips lowercase back to it.
            Host.press(Canvas.KEY_NUM2, 2);
            assertEquals('A', grid.charGrid[0][0]);
            Host.press(Canvas.KEY_NUM2, 3);
            assertEquals('2', grid.charGrid[0][0]);
            assertEquals(0, grid.charIndex);
            // Moving the shared clock 2.5 seconds ahead passes the two-second delay, and the paint
            // in record is where the cell is committed and charIndex moves on.
            GameContext.now += 2500L;
            Host.record();
            assertEquals(1, grid.charIndex);
        }

        Host.press(Canvas.KEY_NUM3);
        assertEquals("23", new String(grid.charGrid[0], 0, 2));
        // -7 sets both cells back to '0'.
        Host.press(-7);
        assertEquals("00", new String(grid.charGrid[0], 0, 2));
        GameContext.screenManager.back();
    }

    @Test
    public void aWordIsTypedIntoAFieldByMultiTap() {
        OptionMenu form = Host.open(43);
        // In a form field the first press of 4 gives G, so two presses give 'H'; RIGHT commits it,
        // three presses give 'I', and 1 types '1' straight away.
        Host.press(Canvas.KEY_NUM4, 2);
        Host.press(Host.action(Canvas.RIGHT));
        Host.press(Canvas.KEY_NUM4, 3);
        Host.press(Canvas.KEY_NUM1);
        assertEquals("HI1", row(form, 0));
        // Down goes to the next field, left deletes before the caret.
        Host.press(Host.action(Canvas.DOWN));
        Host.press(Canvas.KEY_NUM3);
        assertEquals("D", row(form, 1));
        Host.press(Host.action(Canvas.LEFT));
        assertEquals("", row(form, 1));
    }

    @Test
    public void dateFieldPutsInSlashes() {
        OptionMenu form = Host.open(44);
        // Eight digits fill the field, and slashes are added after the fourth and sixth, giving
        // "2026/12/17".
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM7};
        for(int idx = 0; idx < keys.length; ++idx) {
            Host.press(keys[idx]);
        }

        assertEquals("2026/12/17", row(form, 0));
        // Delete drops only the last digit and keeps the slash before it.
        Host.press(-7);
        assertEquals("2026/12/1", row(form, 0));
    }

    @Test
    public void maskedFieldPaintsStarsButKeepsItsText() {
        OptionMenu form = Host.open(28);
        // Two DOWN presses reach row 2, the masked field; RIGHT after each key commits that
        // letter.
        Host.press(Host.action(Canvas.DOWN), 2);
        Host.press(Canvas.KEY_NUM2);
        Host.press(Host.action(Canvas.RIGHT));
        Host.press(Canvas.KEY_NUM3);
        Host.press(Host.action(Canvas.RIGHT));
        assertEquals("AD", row(form, 2));
        List<String> texts = Host.record().texts;
        // Each stored letter is painted as '*', so two stars appear and neither letter does.
        assertEquals(2, texts.stream().filter("*"::equals).count());
        assertFalse(texts.contains("A") || texts.contains("D"));
        // The domain field shows the '@' before it.
        assertTrue(texts.contains("@"));
    }

    @Test
    public void messageAreaMovesAWordThatDoesNotFitToTheNextRow() {
        OptionMenu area = Host.open(27);
        // The text is 16 characters and fills row 0, so the letter typed on row 1 makes the
        // unfinished word "tomorrow" move down with it.
        area.setTextAt(0, "see you tomorrow", 16);
        area.load();
        // The caret sits on the last character of the full row; right moves on to row 1.
        Host.press(Host.action(Canvas.RIGHT));
        Host.press(Canvas.KEY_NUM2);
        assertEquals("see you ", row(area, 0));
        assertEquals("tomorrowA", row(area, 1));
    }

    @Test
    public void deleteOnAnEmptyFieldGoesBack() {
        GameContext game = Host.game();
        Host.open(72);
        Host.press(-7);
        assertEquals(0, game.menu.screenType);
    }

    @Test
    public void aListFormThatOverflowsScrollsByUpAndDown() {
        GameContext game = Host.game();
        short[] ids = new short[24];
        // Only even positions get id 175 and odd ones stay zero; twelve entries are enough for
        // maxScroll to be above zero.
        for(int idx = 0; idx < ids.length; idx += 2) {
            ids[idx] = 175;
        }

        OptionMenu form = new OptionMenu(game, (short)46, ids, (short)3, (short)4, 9, 30);
        OptionMenu shown = game.menu;
        // The form is installed as game.menu and loaded under the game's lock, and the menu shown
        // before goes back in finally.
        synchronized(game) {
            form.screenType = 30;
            game.menu = form;
            form.load();
        }

        try {
            assertTrue(form.maxScroll > 0);
            // One press more than maxScroll checks that scrollOffset stops at maxScroll; the UP
            // presses check that it stops at 0.
            Host.press(Host.action(Canvas.DOWN), form.maxScroll + 1);
            assertEquals(form.maxScroll, form.scrollOffset);
            Host.press(Host.action(Canvas.UP), form.maxScroll + 1);
            assertEquals(0, form.scrollOffset);
            Host.record();
        } finally {
            game.menu = shown;
        }
    }

    @Test
    public void aSubType25MenuIsBuiltWithARowPerItem() {
        OptionMenu menu = new OptionMenu(Host.game(), (short)0, new short[] {140, 141}, (short)3, (short)4, 0, 25);
        // Two ids give two item values.
        assertEquals(2, menu.itemValues.length);
    }
}
