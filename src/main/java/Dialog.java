import javax.microedition.lcdui.Graphics;

/**
 * An animated figure: /<imageId>.png is a strip of four frames, drawn centred on position.x with
 * its top at position.y.
 */
final class Dialog {
    private static final int FRAMES = 4;

    private GameContext game;
    private AnimatedImage image;
    int frameIndex;

    Vec2 position;
    Bounds frame;
    int maxWidth;
    int maxHeight;
    // The figure's flag bits, set by GameContext.fillDialog().
    int result;

    Dialog(GameContext game, int imageId, int x, int y) {
        this.game = game;
        this.image = new AnimatedImage(GameContext.loadImage(imageId), FRAMES);
        this.frame = new Bounds(this.image.frameWidth, this.image.frameHeight);
        this.position = new Vec2(x, y);
        this.maxWidth = 320;
        this.maxHeight = 240;
    }

    void update() {
        this.frameIndex = (this.frameIndex + 1) % FRAMES;
    }

    /**
     * Draws on the screen that GameContext.paint() is drawing.
     */
    void render() {
        this.image.draw(this.game.graphics, this.position.x, this.position.y, this.frameIndex, 0, 17);
    }

    void paint(Graphics g, Vec2 offset) {
        int x = this.position.x + offset.x;
        int y = this.position.y + offset.y;
        g.setClip(x - (this.maxWidth >> 1), y, this.maxWidth, this.maxHeight);
        this.image.draw(g, x, y, this.frameIndex, 0, 17);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Bits 2, 5, 8 and 11 are the level-3 bits of stat groups 0 to 3.
     */
    static int bitIndex(int mask) {
        switch(mask) {
            case 4:
                return 0;
            case 32:
                return 1;
            case 256:
                return 2;
            case 2048:
                return 3;
            default:
                return -1;
        }
    }
}
