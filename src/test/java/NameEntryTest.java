/*
 * Types a name on screen 22 with multi-tap number keys and checks the text buffer, the caret, and
 * which screen the done key (-6) and the -7 key lead to. openEmpty clears game.inputText and
 * cursorPos first, since the game keeps both between visits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameEntryTest {
    private static OptionMenu openEmpty() {
        GameContext game = Host.game();
        game.inputText.setLength(0);
        game.cursorPos = 0;
        return Host.open(22);
    }

    @Test
    public void numberKeysTypeByMultiTap() {
        GameContext game = Host.game();
        openEmpty();
        // 2 twice within a second gives the next letter of its set; another key starts a letter.
        Host.press(Canvas.KEY_NUM2, 2);
        Host.press(Canvas.KEY_NUM3);
        Host.press(Canvas.KEY_NUM6, 2);
        assertEquals("BDN", game.inputText.toString());
        // LEFT puts the caret before N, and -7 deletes the D to its left, leaving the caret at 1.
        Host.press(Host.action(Canvas.LEFT));
        Host.press(-7);
        assertEquals("BN", game.inputText.toString());
        assertEquals(1, game.cursorPos);
        game.inputText.setLength(0);
        game.cursorPos = 0;
    }

    @Test
    public void aValidNameIsSavedAndAccepted() throws Exception {
        GameContext game = Host.game();
        openEmpty();
        Host.press(Canvas.KEY_NUM5);
        Host.press(Canvas.KEY_NUM2);
        // Four presses of 9 step through W, X, Y and Z.
        Host.press(Canvas.KEY_NUM9, 4);
        Host.press(-6);
        assertEquals(23, game.menu.screenType);
        RecordStore store = RecordStore.openRecordStore("game", false);
        // The accepted name is stored as UTF-8 bytes in record 9 of the "game" store.
        assertEquals("JAZ", new String(store.getRecord(9), "UTF-8"));
        store.closeRecordStore();
        assertEquals(false, GameContext.introActive);
    }

    @Test
    public void aNameWithAnUnlistedCharacterIsRejected() {
        GameContext game = Host.game();
        openEmpty();
        Host.press(Canvas.KEY_NUM2);
        // 1 types '.', which the name check refuses, so done leads to screen 24.
        Host.press(Canvas.KEY_NUM1);
        assertEquals("A.", game.inputText.toString());
        Host.press(-6);
        assertEquals(24, game.menu.screenType);
    }

    @Test
    public void doneOnEmptyInputStaysWithFooterSix() {
        GameContext game = Host.game();
        OptionMenu entry = openEmpty();
        Host.press(-6);
        assertEquals(22, game.menu.screenType);
        Host.record();
        // The footer is read after a paint, which shows that done on empty input set footer 6.
        assertEquals(6, entry.footerId);
        Host.press(-7);
        assertEquals(0, game.menu.screenType);
    }
}
