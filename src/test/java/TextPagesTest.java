/*
 * Checks the string helpers fill, where %n takes argument n-1, and substitute, which takes
 * alternating marker and value pairs. It then checks the paged text screens: scroll limits and
 * title order on help screen 2, the filled text on message screen 18, and the frame stepping of
 * animated dialog 19 across successive paints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextPagesTest {
    @Test
    public void fillAndSubstituteReplaceEveryMarker() {
        assertEquals("a 1 b 2 c 1", GameContext.fill("a %1 b %2 c %1", new String[] {"1", "2"}));
        // %10 is read as marker 10, not as %1 followed by 0, so the result is "a j".
        assertEquals("a j", GameContext.fill("%1 %10", new String[] {"a", "", "", "", "", "", "", "", "", "j"}));
        assertEquals("no markers", GameContext.fill("no markers", new String[] {"1"}));
        assertEquals("level 3 of 5", GameContext.substitute("level %1 of %2", new String[] {"%1", "3", "%2", "5"}));
        // Text without markers comes back unchanged.
        assertEquals("plain", GameContext.substitute("plain", new String[] {"%1", "3"}));
    }

    @Test
    public void helpPageScrollsToItsEndAndBack() {
        OptionMenu help = Host.open(2);
        assertTrue(help.maxScroll > 0);
        int down = Host.action(Canvas.DOWN);
        // maxScroll - 1 presses land one step short of the end; three more presses clamp at
        // maxScroll.
        Host.press(down, help.maxScroll - 1);
        assertEquals(help.maxScroll - 1, help.scrollOffset);
        Host.press(down, 3);
        assertEquals(help.maxScroll, help.scrollOffset);
        // The title is drawn after the scrolled text, so the text passes under the title bar.
        List<String> texts = Host.record().texts;
        assertEquals(Host.game().strings[help.drawMode], texts.get(texts.size() - 1));
        // maxScroll + 2 UP presses clamp at offset 0.
        Host.press(Host.action(Canvas.UP), help.maxScroll + 2);
        assertEquals(0, help.scrollOffset);
    }

    @Test
    public void messagePagePaintsItsFilledText() {
        Host.open(18);
        Host.record();
        assertTrue(Host.record().text().contains("You have reached level three of five."));
    }

    @Test
    public void animatedDialogAdvancesOnEachPaint() {
        Host.open(19);
        List<Integer> frames = new ArrayList<>();
        // The game's own loop paints too; holding the game keeps it out between these paints.
        synchronized(Host.game()) {
            for(int idx = 0; idx < 3; ++idx) {
                for(int[] region : Host.record().regions) {
                    // The dialog strip 14.png is the only 160 x 40 strip.
                    if(region[0] == 160 && region[2] == 40) {
                        // The frame index is source x divided by the 40 px frame width.
                        frames.add(region[1] / region[2]);
                    }
                }
            }
        }

        assertEquals(3, frames.size());
        // Each paint advances the frame by one and wraps after four frames; for example, frame 3
        // is followed by frame 0.
        assertEquals((frames.get(0) + 1) % 4, (int)frames.get(1));
        assertEquals((frames.get(1) + 1) % 4, (int)frames.get(2));
        assertNotEquals(frames.get(0), frames.get(1));
    }
}
