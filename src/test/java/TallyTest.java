/*
 * Tests tally screen 4, which counts its displayed values from zero up to the game's defaults over
 * successive paints and sends command 25 when finished. Score screen 5, the tab switch and
 * formatMoney are also covered. Host.recordCommands points the game's commands at sent, and
 * restoreCommandSink detaches it after each test. Tests that count paints hold the game's monitor,
 * so only their own paints advance the count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class TallyTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<Integer> sent = new ArrayList<>();

    /**
     * Opens the tally from zero with the commands noted in sent. The caller holds the game, which
     * keeps its loop from painting, so only the test's own paints count.
     */
    private void openWithRecorder() {
        GameContext game = Host.game();
        Host.recordCommands(this.sent);
        game.tab = 0;
        // A zeroed array the length of defaults gives every row a slot counting from zero.
        game.displayed = new int[game.defaults.length];
        Host.open(4);
    }

    @After
    public void restoreCommandSink() {
        Host.recordCommands(null);
    }

    @Test
    public void countUpReachesEveryTargetAndSignalsOnce() {
        GameContext game = Host.game();
        synchronized(game) {
            openWithRecorder();
            Host.record();
            // After one paint, row 2 is still below its target, which shows the count is gradual.
            assertTrue(game.displayed[2] < game.defaults[2]);
            // Forty more paints must be enough for every row to reach its target.
            for(int paint = 0; paint < 40; ++paint) {
                Host.record();
            }
        }

        assertArrayEquals(game.defaults, game.displayed);
        // Command 25 is sent exactly once, even though paints continue after the count finishes.
        assertEquals(java.util.Arrays.asList(25), this.sent);
    }

    @Test
    public void deadlineSnapsEveryRowAtOnce() {
        GameContext game = Host.game();
        synchronized(game) {
            openWithRecorder();
            // Moving the clock 9000 ms ahead before the first paint passes the deadline, so a
            // single paint sets every row.
            GameContext.now += 9000L;
            Host.record();
        }

        assertArrayEquals(game.defaults, game.displayed);
        assertEquals(java.util.Arrays.asList(25), this.sent);
    }

    @Test
    public void formatMoneyGroupsThousands() {
        GameContext game = Host.game();
        // A $ prefix with a comma every three digits; 999 stays ungrouped.
        assertEquals("$999", game.formatMoney(999));
        assertEquals("$1,250", game.formatMoney(1250));
        assertEquals("$1,234,567", game.formatMoney(1234567));
    }

    @Test
    public void rightShowsTheCurrentValuesUnderTitle73() {
        GameContext game = Host.game();
        OptionMenu tally = Host.open(4);
        Host.press(Host.action(Canvas.RIGHT));
        assertEquals(1, game.tab);
        String text = Host.record().text();
        // Tab 1 draws under title 73, and tab 0 under title 72.
        assertEquals(73, tally.drawMode);
        // Row 4 is money in mode 0.
        for(int row = 0; row < 4; ++row) {
            assertTrue(text.contains(Integer.toString(game.current[row])));
        }

        assertTrue(text.contains(game.formatMoney(game.current[4])));

        Host.press(Host.action(Canvas.LEFT));
        assertEquals(0, game.tab);
        Host.record();
        assertEquals(72, tally.drawMode);
    }

    @Test
    public void scoreTableShowsStoredScoresAndDotsForEmptyNames() {
        GameContext game = Host.game();
        Settings settings = game.settings;
        for(int slot = 0; slot < 10; ++slot) {
            // Three named slots score 900, 899 and 898; the rest have empty names and zero scores.
            settings.slotNames[slot] = slot < 3 ? "Player" + slot : "";
            settings.scores[slot] = slot < 3 ? 900 - slot : 0;
        }

        // The changes to slot 0 made after refresh must not show, since Player0 and 900 are still
        // expected.
        settings.refresh();
        settings.slotNames[0] = "changed";
        settings.scores[0] = 1;
        Host.open(5);
        String text = Host.record().text();
        assertTrue(text, text.contains("Player0") && text.contains("900") && text.contains("898"));
        assertTrue(text.contains("..."));
        // Opening the table wrote "..." into the empty name slots of settings itself.
        assertEquals("...", settings.slotNames[9]);
    }
}
