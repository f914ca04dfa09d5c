/**
 * Game preferences. bits holds the toggles of the subType 40 list, one bit each from bit 1.
 */
final class Prefs {
    static int bits;
    static boolean showHints;

    boolean enabled;
    boolean dirty;

    static boolean isSet(int i) {
        return (bits & 1 << i) != 0;
    }
}
