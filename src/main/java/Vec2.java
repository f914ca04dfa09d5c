/**
 * A point on the screen.
 */
final class Vec2 {
    int x;
    int y;

    Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
