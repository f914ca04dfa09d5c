import java.util.Vector;

/**
 * Holds every screen of the game, index = screen id = the menu's screenType, and moves between
 * them.
 */
final class ScreenManager {
    // The main menu's rows: the label string ids (help is the string after each) and the screen
    // each one opens.
    private static final short[] MENU_IDS = {10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 54,
            56, 74, 76, 78, 80, 82, 84, 86, 88, 94, 92};
    private static final int[] LINKS = {7, 3, 56, 2, 18, 19, 8, 78, 81, 26, 22, 17, 4, 5, 6, 9, 43, 44, 45, 48, 72, 27, 28,
            20, 21, 25, 1, 10, 11, 12, 13, 14, 15, 16};

    OptionMenu[] entries = new OptionMenu[87];

    private GameContext game;
    private Vector history = new Vector();

    ScreenManager(GameContext game) {
        this.game = game;
        Settings settings = game.settings;
        this.add(0, new OptionMenu(game, (short)0, MENU_IDS, (short)3, (short)4, 0, 22));

        OptionMenu options = this.add(7, new OptionMenu(game, (short)10, new short[] {3, 118, 330, 333}, (short)6, (short)4, 0));
        options.itemSubIds = new short[][] {{470, 520}, {520, 470}, {470, 520}, {334, 335, 336}};
        // Vibrate is stored as 0 when on, as OptionMenu.navigate() writes it.
        options.itemValues = new int[] {settings.soundOn ? 1 : 0, settings.vibrateOn ? 0 : 1, settings.musicOn ? 1 : 0, settings.difficulty};
        this.add(3, new OptionMenu(game, (short)12, new short[] {140, 141, 142, 143, 144}, (short)3, (short)4, 0, 40));
        OptionMenu values = this.add(56, new OptionMenu(game, (short)14, new short[0], (short)3, (short)4, 0, 20));
        values.pageData = GameContext.readTable("/list56.txt");

        // Text pages.
        this.add(2, new OptionMenu(game, (short)16, (short)120, (short)3, (short)4, 2));
        this.add(18, new OptionMenu(game, (short)18, new short[] {121, 122, 0, 124, 125}, (short)3, (short)4, 3, 41));
        this.add(19, new OptionMenu(game, (short)20, new short[] {126}, (short)3, (short)4, 3, 42));
        this.add(8, new OptionMenu(game, (short)22, (short)340, (short)3, (short)4, 3));
        this.add(78, new OptionMenu(game, (short)24, (short)127, (short)3, (short)4, 3));
        this.add(81, new OptionMenu(game, (short)26, (short)128, (short)3, (short)4, 3));
        this.add(26, new OptionMenu(game, (short)28, new short[] {129}, (short)3, (short)4, 3, 45));
        this.add(23, new OptionMenu(game, (short)30, (short)130, (short)3, (short)4, 3));
        this.add(24, new OptionMenu(game, (short)30, (short)131, (short)3, (short)4, 3));

        // Text input.
        this.add(22, new OptionMenu(game, (short)30, new short[] {132}, (short)6, (short)4, 3, 44));
        OptionMenu input = this.add(17, new OptionMenu(game, (short)32, new short[0], (short)6, (short)4, 13, 43));

        // The tally and the score table.
        String[][] tally = GameContext.readTable("/list4.txt");
        short[] tallyIds = new short[tally[0].length];
        game.defaults = new int[tallyIds.length];
        game.current = new int[tallyIds.length];
        game.displayed = new int[tallyIds.length];
        for(int row = 0; row < tallyIds.length; ++row) {
            game.defaults[row] = Integer.parseInt(tally[0][row]);
            game.current[row] = Integer.parseInt(tally[1][row]);
            tallyIds[row] = Short.parseShort(tally[2][row]);
        }

        this.add(4, new OptionMenu(game, (short)72, tallyIds, (short)3, (short)4, 4)).pageData = tally;
        this.add(5, new OptionMenu(game, (short)36, new short[10], (short)3, (short)4, 7));

        // The code grid: background and cursor cell.
        this.add(6, new OptionMenu(game, (short)38, new short[0], (short)3, (short)4, 6, 2)).imageSpecs = new short[][] {{211, 1}, {212, 1}};

        // Forms: a label before each field (0 holds 16 characters, -1 holds 64).
        this.add(9, new OptionMenu(game, (short)40, new short[] {167, 0, 171, 0}, (short)3, (short)4, 9)).setMessages(new String[] {game.strings[167], "", "", ""});
        OptionMenu hints43 = this.add(43, new OptionMenu(game, (short)42, new short[] {172, 0, 173, -1, 307}, (short)3, (short)4, 9));
        this.add(44, new OptionMenu(game, (short)44, new short[] {174, 0}, (short)3, (short)4, 9));
        OptionMenu hints45 = this.add(45, new OptionMenu(game, (short)46, new short[] {175, 0, 176, 0, 177, 0, 178, 0, 179, 0, 307}, (short)3, (short)4, 9));
        OptionMenu[] hintForms = {hints43, hints45};
        for(int idx = 0; idx < hintForms.length; ++idx) {
            hintForms[idx].emptyFlag = hintForms[idx].itemIds.length - 1;
            hintForms[idx].itemSubIds[hintForms[idx].emptyFlag] = new short[] {470, 520};
        }

        this.add(48, new OptionMenu(game, (short)48, new short[] {180, 0, 181, 0}, (short)3, (short)4, 9, -4));
        this.add(72, new OptionMenu(game, (short)50, new short[] {182, 0}, (short)3, (short)4, 9));
        this.add(27, new OptionMenu(game, (short)52, new short[] {0, 0, 0, 0, 0}, (short)3, (short)4, 9, 15));
        this.add(28, new OptionMenu(game, (short)54, new short[] {183, 0, 184, 0, 185, 0}, (short)3, (short)4, 9, 16));

        // Paged lists.
        this.add(20, new OptionMenu(game, (short)56, new short[0], (short)3, (short)4, 8, 7)).pageData = GameContext.readTable("/list20.txt");
        this.add(21, new OptionMenu(game, (short)74, new short[0], (short)3, (short)4, 8, 8)).pageData = GameContext.readTable("/list21.txt");
        this.add(25, new OptionMenu(game, (short)76, new short[0], (short)3, (short)4, 8, 3)).pageData = GameContext.readTable("/list25.txt");

        // Carousels, the icon grid and the label list.
        this.add(1, new OptionMenu(game, (short)78, (short)3, (short)4, 1)).imageSpecs = new short[][] {{213, 1}, {214, 1}, {215, 1}, {216, 1}, {217, 1}};
        short[] slotIds = new short[3 * game.slotCount];
        short[][] slotImages = new short[game.slotCount][];
        for(int slot = 0; slot < game.slotCount; ++slot) {
            slotIds[3 * slot + 1] = (short)(186 + 2 * slot);
            slotIds[3 * slot + 2] = (short)(187 + 2 * slot);
            slotImages[slot] = new short[] {(short)(218 + slot), 1};
        }

        this.add(10, new OptionMenu(game, (short)80, slotIds, (short)3, (short)4, 10)).imageSpecs = slotImages;
        this.add(11, new OptionMenu(game, (short)82, (short)3, (short)4, 11));
        this.add(12, new OptionMenu(game, (short)84, new short[0], (short)3, (short)4, 12)).pageData = GameContext.readTable("/list12.txt");

        // Pickers and credits. The team list also feeds the input dialog, whose load() builds
        // the same thumbnails.
        String[][] team = GameContext.readTable("/listteam.txt");
        int teamSize = team[0].length;
        SettingsScreen.selectedNames = new String[teamSize][2];
        SettingsScreen.defaultNames = team[4];
        SettingsScreen.defaultValues = team[5];
        SettingsScreen.rankCodes = new int[teamSize];
        for(int row = 0; row < teamSize; ++row) {
            SettingsScreen.selectedNames[row][0] = team[2][row].length() > 0 ? team[2][row] : null;
            SettingsScreen.selectedNames[row][1] = team[3][row].length() > 0 ? team[3][row] : null;
            SettingsScreen.rankCodes[row] = team[6][row].length() > 0 ? Integer.parseInt(team[6][row]) : -1;
        }

        input.pageData = team;
        this.add(13, new OptionMenu(game, (short)86, new short[0], (short)3, (short)4, 13, 38));
        this.add(86, new OptionMenu(game, (short)86, new short[0], (short)3, (short)4, 13, 36)).pageData = team;
        this.add(14, new OptionMenu(game, (short)88, new short[0], (short)3, (short)4, 13, 34)).pageData = team;
        this.add(15, new OptionMenu(game, (short)94, new short[0], (short)3, (short)4, 13, 35)).pageData = team;
        this.add(16, new OptionMenu(game, (short)92, new short[0], (short)3, (short)4, 13, 39));
    }

    private OptionMenu add(int id, OptionMenu menu) {
        menu.screenType = id;
        this.entries[id] = menu;
        return menu;
    }

    /**
     * Leaves the current screen, releasing its images, and loads screen id. When remember is
     * true, back() returns to the screen left.
     */
    void show(int id, boolean remember) {
        OptionMenu leaving = this.game.menu;
        if(leaving != null) {
            leaving.unloadImages();
            leaving.releaseArrows();
            leaving.releaseDialogResources();
            if(remember) {
                this.history.addElement(leaving);
            }

            // The hints row of forms 43 and 45 changes hintsOn, which refresh() keeps and shows.
            if(leaving.screenType == 43 || leaving.screenType == 45) {
                this.game.settings.refresh();
            }
        }

        this.game.menu = this.entries[id];
        this.game.menu.load();
        // The hints row shows the setting, which the other form may have changed.
        if(id == 43 || id == 45) {
            this.game.menu.itemValues[this.game.menu.emptyFlag] = this.game.settings.hintsOn ? 1 : 0;
        }
    }

    void back() {
        if(this.history.isEmpty()) {
            return;
        }

        OptionMenu previous = (OptionMenu)this.history.lastElement();
        this.history.removeElementAt(this.history.size() - 1);
        // load() lays the screen out anew, which puts the cursor on row 0, so the row is kept.
        int cursor = previous.cursor;
        int scrollOffset = previous.scrollOffset;
        this.show(previous.screenType, false);
        previous.cursor = cursor;
        previous.scrollOffset = scrollOffset;
    }

    /**
     * Opens the link of the cursor row: a main-menu item, or the perk picker for the chosen rank.
     */
    void select() {
        OptionMenu menu = this.game.menu;
        if(menu.screenType == 0) {
            this.show(LINKS[menu.cursor], true);
            return;
        }

        // With three rank icons, slot 2 stands for rankCap, as OptionMenu.paint() shows.
        int iconCount = GameContext.checkFlag((byte)2) ? 5 : 2;
        if(GameContext.rankCap >= 2) {
            iconCount = 3;
        }

        SettingsScreen.dialogIndex = iconCount == 3 && menu.cursor == 2 ? GameContext.rankCap : menu.cursor;
        this.show(86, true);
    }
}
