/*
 * Wraps the Graphics of a real Image and forwards each overridden drawing call to it. Text draws,
 * region draws and filled rectangles are also logged, so tests can inspect a paint afterwards. The
 * logs only grow for the life of a recorder, and text() joins the logged strings with spaces for
 * contains checks.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that draws on a real image and notes the texts, image regions and filled rectangles.
 */
final class Recorder extends Graphics {
    /**
     * Strings are kept in draw order, so the last entry is the last string painted.
     */
    final List<String> texts = new ArrayList<>();
    // {image width, source x, frame width}
    final List<int[]> regions = new ArrayList<>();
    // {colour, x, y, width, height}
    final List<int[]> fills = new ArrayList<>();
    /**
     * The target image's Graphics; colours and clips are kept here, not in the wrapper.
     */
    private final Graphics g;

    Recorder(Image image) {
        this.g = image.getGraphics();
    }

    String text() {
        return String.join(" ", this.texts);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        // Only the drawn slice of data is kept.
        this.texts.add(new String(data, offset, length));
        this.g.drawChars(data, offset, length, x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        this.texts.add(text);
        this.g.drawString(text, x, y, anchor);
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // The source image's full width is recorded instead of the image itself, so tests tell
        // strips apart by image width plus frame width; source y and height are not kept.
        this.regions.add(new int[] {image.getWidth(), sx, w});
        this.g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public void fillRect(int x, int y, int w, int h) {
        // The colour is read from the wrapped Graphics and masked to its low 24 bits, so it
        // compares against plain RGB values such as 8048479.
        this.fills.add(new int[] {this.g.getColor() & 0xffffff, x, y, w, h});
        this.g.fillRect(x, y, w, h);
    }

    /**
     * Forwarded but not logged, so whole-image draws never appear in regions.
     */
    public void drawImage(Image image, int x, int y, int anchor) {
        this.g.drawImage(image, x, y, anchor);
    }

    public void setClip(int x, int y, int w, int h) {
        this.g.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        this.g.clipRect(x, y, w, h);
    }

    public void setColor(int color) {
        this.g.setColor(color);
    }

    public int getColor() {
        return this.g.getColor();
    }

    public void setFont(Font font) {
        this.g.setFont(font);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.g.drawRect(x, y, w, h);
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        this.g.drawRoundRect(x, y, w, h, aw, ah);
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        this.g.fillRoundRect(x, y, w, h, aw, ah);
    }
}
