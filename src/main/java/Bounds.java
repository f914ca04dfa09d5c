/**
 * The size of one frame or cell.
 */
final class Bounds {
    int width;
    int height;

    Bounds(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
