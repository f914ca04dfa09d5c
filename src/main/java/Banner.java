import javax.microedition.lcdui.Graphics;

/**
 * A strip across the middle of the screen with one text centred on it.
 */
final class Banner {
    private Banner() {
    }

    static void draw(Graphics g, FontRenderer font, String text) {
        char[] chars = font.wrap(text, 300);
        int height = font.textHeight(chars) + 8;
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 120 - (height >> 1), 320, height);
        g.setColor(16250624);
        g.drawRect(0, 120 - (height >> 1), 319, height - 1);
        font.draw(g, chars, 160, 120, 3);
    }
}
