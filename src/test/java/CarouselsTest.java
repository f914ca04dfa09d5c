/*
 * Drives three screens browsed left and right in the running game, pressing key codes through Host
 * and checking the menu cursor, the footer fields and the static SettingsScreen.selectedRow. Each
 * test reopens its screen from the main menu. Tests that change shared state (hasSave,
 * GameContext.flags, selectedRow) put it back in a finally block, so later tests start from the
 * same state.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CarouselsTest {
    @Test
    public void picturesAndSlotsWrapBothWays() {
        GameContext game = Host.game();
        OptionMenu gallery = Host.open(1);
        // LEFT on the first entry wraps to the last: a cursor of 4 means five entries, and RIGHT
        // from there wraps back to 0.
        Host.press(Host.action(Canvas.LEFT));
        assertEquals(4, gallery.cursor);
        Host.record();
        Host.press(Host.action(Canvas.RIGHT));
        assertEquals(0, gallery.cursor);
        OptionMenu slots = Host.open(10);
        Host.press(Host.action(Canvas.LEFT));
        assertEquals(game.slotCount - 1, slots.cursor);
        Host.press(Host.action(Canvas.RIGHT));
        assertEquals(0, slots.cursor);
    }

    @Test
    public void slotFooterFollowsItsClips() {
        GameContext game = Host.game();
        boolean hasSave = game.hasSave;
        // hasSave is turned off so the footer depends only on the slot's own clip; the saved value
        // goes back in finally.
        game.hasSave = false;
        try {
            OptionMenu slots = Host.open(10);
            while(slots.cursor != 1) {
                Host.press(Host.action(Canvas.RIGHT));
            }

            // Slot 1 has no clip, slot 0 has one.
            assertEquals(6, slots.footerId);
            assertEquals(1, slots.emptyFlag);
            Host.press(Host.action(Canvas.LEFT));
            assertEquals(3, slots.footerId);
            assertEquals(0, slots.emptyFlag);
            Host.record();
        } finally {
            game.hasSave = hasSave;
        }
    }

    @Test
    public void iconSelectionStopsAtTheIconCount() {
        Host.open(11);
        Host.press(Host.action(Canvas.LEFT));
        assertEquals(0, SettingsScreen.selectedRow);
        // Ten presses are more than enough to reach the limit: without flag bit 2 the row stops at
        // 3.
        Host.press(Host.action(Canvas.RIGHT), 10);
        assertEquals(3, SettingsScreen.selectedRow);
        Host.record();
        GameContext.flags |= 2;
        try {
            Host.press(Host.action(Canvas.RIGHT), 10);
            assertEquals(7, SettingsScreen.selectedRow);
            // UP moves back four rows, from 7 to 3.
            Host.press(Host.action(Canvas.UP));
            assertEquals(3, SettingsScreen.selectedRow);
            Host.record();
        } finally {
            GameContext.flags &= ~2;
            // selectedRow is static and outlives the test, so it is reset for the next one.
            SettingsScreen.selectedRow = 0;
        }
    }
}
