/*
 * Splits one image into side-by-side frames of equal width and draws any chosen frame through a
 * region copy with a transform and anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A horizontal strip of equal frames.
 */
final class AnimatedImage {
    private Image image;
    int frameWidth;
    int frameHeight;

    AnimatedImage(Image image, int frames) {
        this.image = image;
        // Integer division: a 100-pixel strip with 3 frames gives width 33.
        this.frameWidth = image.getWidth() / frames;
        this.frameHeight = image.getHeight();
    }

    void draw(Graphics g, int x, int y, int frame, int transform, int anchor) {
        g.drawRegion(this.image, frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, transform, x, y, anchor);
    }
}
