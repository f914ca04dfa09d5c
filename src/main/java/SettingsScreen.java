/**
 * The game's current-screen state that the menus read: the icon grid, the perk icons and the
 * picker selections.
 */
final class SettingsScreen {
    static int selectedRow;
    // busy, showHelp and showBanner are raised only by game play.
    static boolean busy;
    static int dialogIndex;
    static boolean showHelp;
    static boolean showBanner;
    static String[][] selectedNames;
    static int[] rankCodes;
    static String[] defaultNames;
    static String[] defaultValues;

    int playerId;
    AnimatedImage sprites;
    Bounds metrics;
    AnimatedImage iconFont;
    Prefs prefs;
    int mode;
    boolean warningMisc;
    boolean notice1;
    boolean notice3;

    SettingsScreen() {
        // The icon grid holds 8 icons and the perk strip one icon per perk bit (0 to 19).
        this.sprites = new AnimatedImage(GameContext.loadImage(205), 8);
        this.metrics = new Bounds(this.sprites.frameWidth, this.sprites.frameHeight);
        this.iconFont = new AnimatedImage(GameContext.loadImage(206), 20);
        this.prefs = new Prefs();
        this.playerId = 1;
    }

    static void copyRows(String[][] from, String[][] to) {
        for(int idx = 0; idx < from.length; ++idx) {
            to[idx] = from[idx];
        }
    }
}
