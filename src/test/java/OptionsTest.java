/*
 * Changes the options screens with LEFT, RIGHT and FIRE and checks each change in three places:
 * the Settings or Prefs field, the value and text the menu paints, and what a new Settings reads
 * back through apply(false). apply reads record 1 of the store "game", so a match there shows the
 * change was written, not only held in memory. One test swaps the command sink through
 * Host.recordCommands to see which commands are sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    /**
     * These key codes are fetched once when the class loads, which already starts the game through
     * Host.
     */
    private static final int LEFT = Host.action(Canvas.LEFT);
    private static final int RIGHT = Host.action(Canvas.RIGHT);

    private static OptionMenu openRow(int row) {
        OptionMenu options = Host.open(7);
        // The options screen keeps its row from the last visit.
        while(options.cursor != row) {
            Host.press(Host.action(Canvas.DOWN));
        }

        return options;
    }

    @Test
    public void rightChangesEachOptionItsShownValueAndItIsKept() {
        GameContext game = Host.game();
        Settings settings = game.settings;
        String[] labels = {"Sound", "Vibrate", "Music"};
        for(int row = 0; row < 3; ++row) {
            OptionMenu options = openRow(row);
            boolean[] before = {settings.soundOn, settings.vibrateOn, settings.musicOn};
            Host.press(RIGHT);
            boolean[] after = {settings.soundOn, settings.vibrateOn, settings.musicOn};
            assertEquals(!before[row], after[row]);
            // Vibrate is mirrored as 0 when on.
            assertEquals(after[row] != (row == 1) ? 1 : 0, options.itemValues[row]);
            assertTrue(Host.record().text().contains(labels[row] + ": " + (after[row] ? "ON" : "OFF")));

            Settings fresh = new Settings();
            fresh.apply(false);
            boolean[] stored = {fresh.soundOn, fresh.vibrateOn, fresh.musicOn};
            assertEquals(after[row], stored[row]);
        }
    }

    @Test
    public void difficultyWrapsBothWaysAndIsKept() {
        GameContext game = Host.game();
        OptionMenu options = openRow(3);
        // RIGHT is pressed until difficulty is 0, so the test starts from a known level whatever
        // an earlier test left.
        while(game.settings.difficulty != 0) {
            Host.press(RIGHT);
        }

        // LEFT from 0 wraps to 2, painted as Hard; RIGHT from 2 wraps back to 0.
        Host.press(LEFT);
        assertEquals(2, game.settings.difficulty);
        assertEquals(2, options.itemValues[3]);
        assertTrue(Host.record().text().contains("Difficulty: Hard"));
        Settings fresh = new Settings();
        fresh.apply(false);
        assertEquals(2, fresh.difficulty);
        Host.press(RIGHT);
        assertEquals(0, game.settings.difficulty);
    }

    @Test
    public void turningSoundOnSendsCommandFive() {
        GameContext game = Host.game();
        List<Integer> sent = new ArrayList<>();
        // The screens are rebuilt with a sink that adds each command id to sent; the game's own
        // sink goes back in finally.
        Host.recordCommands(sent);
        try {
            openRow(0);
            // Sound is first turned off if needed, and sent is cleared so only the commands from
            // switching it on are compared.
            if(game.settings.soundOn) {
                Host.press(RIGHT);
            }

            sent.clear();
            Host.press(RIGHT);
            assertTrue(game.settings.soundOn);
            assertEquals(java.util.Arrays.asList(5), sent);
        } finally {
            Host.recordCommands(null);
        }
    }

    @Test
    public void fireOnAToggleFlipsOnlyItsBitAndShowsOn() {
        OptionMenu toggles = Host.open(3);
        while(toggles.cursor != 2) {
            Host.press(Host.action(Canvas.DOWN));
        }

        int before = Prefs.bits;
        Host.press(Host.action(Canvas.FIRE));
        // FIRE on row 2 XORs 1 << 3, that is 8, into Prefs.bits: from 0 it gives 8, from 8 it
        // gives 0, and no other bit changes.
        assertEquals(before ^ 1 << 3, Prefs.bits);

        int on = 0;
        // Bits 1 to 5 each paint one ON or OFF, so the painted counts must match the set bits.
        for(int bit = 1; bit <= 5; ++bit) {
            on += Prefs.isSet(bit) ? 1 : 0;
        }

        List<String> texts = Host.record().texts;
        assertEquals(on, texts.stream().filter("ON"::equals).count());
        assertEquals(5 - on, texts.stream().filter("OFF"::equals).count());
        // Prefs.bits is zeroed so that apply, which reloads it from the record, proves the flipped
        // value was stored.
        Prefs.bits = 0;
        new Settings().apply(false);
        assertEquals(before ^ 1 << 3, Prefs.bits);
    }

    @Test
    public void hintsRowOfAFormTogglesHintsAndLeavingKeepsAndShowsIt() {
        GameContext game = Host.game();
        OptionMenu details = Host.open(45);
        // Down past the fifth field reaches the hints row.
        Host.press(Host.action(Canvas.DOWN), 5);
        assertEquals(details.itemIds.length - 1, details.cursor);
        boolean before = game.settings.hintsOn;
        Host.press(RIGHT);
        assertEquals(!before, game.settings.hintsOn);
        // The hints value sits at itemValues[emptyFlag] and reads 1 when hints are turned on.
        assertEquals(before ? 0 : 1, details.itemValues[details.emptyFlag]);
        assertTrue(Host.record().text().contains("Hints: " + (before ? "OFF" : "ON")));
        Host.press(-7);
        assertEquals(0, game.menu.screenType);
        // The other form shows the setting that this one changed.
        OptionMenu profile = Host.open(43);
        while(profile.cursor != profile.itemIds.length - 1) {
            Host.press(Host.action(Canvas.DOWN));
        }

        assertTrue(Host.record().text().contains("Hints: " + (before ? "OFF" : "ON")));
        Host.press(-7);
        // Leaving the form sets Prefs.showHints, and the record now holds the new hintsOn.
        assertEquals(!before, Prefs.showHints);
        Settings fresh = new Settings();
        fresh.apply(false);
        assertEquals(!before, fresh.hintsOn);
    }
}
