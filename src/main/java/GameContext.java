import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game object: the canvas that every menu draws on, the strings, fonts and shared images, the
 * key map and the game loop.
 */
final class GameContext extends Canvas implements Runnable, CommandSink {
    static long now;
    // flags, qualityLevel and rankCap are game progress, raised only by game play.
    static int flags;
    static int qualityLevel;
    static int rankCap;
    static boolean introActive;
    static boolean showCredits;
    static boolean tutorialShown;
    static SettingsScreen currentScreen;
    static Image cursorImage;
    static Image cursorImageAlt;
    static ScreenManager screenManager;
    static NameChecker nameChecker;
    static byte[] saveBytes = new byte[1];

    String[] strings;
    CommandSink commandSink;
    Settings settings;
    OptionMenu menu;
    // The Graphics that paint() is drawing on, for Dialog.render().
    Graphics graphics;

    FontRenderer fontSmall;
    FontRenderer fontSmallHl;
    FontRenderer fontLarge;
    FontRenderer fontLargeHl;
    FontRenderer fontAlt;
    FontRenderer fontAltHl;
    FontRenderer titleFont;
    FontRenderer hudFont;
    Image titleImage;
    Image footerImage;
    AnimatedImage sprite;

    int tick;
    int mode;
    int tab;
    int selected;
    int selectedIconX;
    int[] displayed;
    int[] defaults;
    int[] current;

    int slotCount;
    boolean hasAudio;
    boolean hasSave;
    byte[][][] audioClips;

    // Multi-tap sets: index = number key, 10 = the # key. Entry 0 of sets 0-9 is the digit.
    char[][] charSets;
    StringBuffer inputText;
    int cursorPos;
    long blinkDeadline;
    volatile boolean threadDone;
    char[] saveMessage;
    Prefs pendingSave;

    // The row images of the paged list, made one a tick by run(). A null image is not made yet.
    Image[] itemImages;
    String[] itemNames;
    int imageLoadIndex;

    private int tapKey;
    private long tapTime;
    private Player player;

    GameContext() {
        this.setFullScreenMode(true);
        this.commandSink = this;
        this.strings = loadStrings();
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.fontSmall = new FontRenderer(small, 3840767);
        this.fontSmallHl = new FontRenderer(small, 16763904);
        this.fontLarge = new FontRenderer(large, 16777215);
        this.fontLargeHl = new FontRenderer(large, 16763904);
        this.fontAlt = new FontRenderer(bold, 13421772);
        this.fontAltHl = new FontRenderer(bold, 16763904);
        this.titleFont = new FontRenderer(bold, 16777215);
        this.hudFont = new FontRenderer(small, 16777215);
        this.titleImage = loadImage(200);
        this.footerImage = loadImage(201);
        this.sprite = new AnimatedImage(loadImage(202), 16);
        cursorImage = loadImage(203);
        cursorImageAlt = loadImage(204);
        this.charSets = new char[][] {"0 ".toCharArray(), "1.-_+".toCharArray(), "2ABCabc".toCharArray(), "3DEFdef".toCharArray(),
                "4GHIghi".toCharArray(), "5JKLjkl".toCharArray(), "6MNOmno".toCharArray(), "7PQRSpqrs".toCharArray(),
                "8TUVtuv".toCharArray(), "9WXYZwxyz".toCharArray(), "#*!?,;:'".toCharArray()};
        this.inputText = new StringBuffer();
        this.selected = -1;
        this.selectedIconX = 3;
        this.settings = new Settings();
        this.settings.apply(true);

        this.slotCount = 3;
        this.audioClips = new byte[this.slotCount][2][];
        for(int slot = 0; slot < this.slotCount; ++slot) {
            for(int clip = 0; clip < 2; ++clip) {
                this.audioClips[slot][clip] = readResource("/clip" + slot + "_" + clip + ".wav");
            }
        }

        // MMAPI is present when it makes a player of the first clip.
        try {
            Manager.createPlayer(new ByteArrayInputStream(this.audioClips[0][0]), "audio/x-wav").close();
            this.hasAudio = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            this.hasSave = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameChecker = new NameChecker();
        currentScreen = new SettingsScreen();
        screenManager = new ScreenManager(this);
        screenManager.show(0, false);
    }

    public void run() {
        while(true) {
            synchronized(this) {
                now = System.currentTimeMillis();
                ++this.tick;
                if(this.itemImages != null && this.imageLoadIndex < this.itemImages.length) {
                    this.makeRowImage(this.imageLoadIndex++);
                }
            }

            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void makeRowImage(int row) {
        Image image = Image.createImage(300, 46);
        Graphics g = image.getGraphics();
        g.setColor(1192522);
        g.fillRect(0, 0, 300, 46);
        this.fontSmallHl.draw(g, String.valueOf(this.itemNames[row]), 8, 4, 20);
        String label = this.menu.itemLabels != null && row < this.menu.itemLabels.length ? this.menu.itemLabels[row] : null;
        if(label != null) {
            // The label's first part goes right of the name and the rest on the second line.
            int split = label.indexOf('\u00b6');
            this.fontSmall.draw(g, split < 0 ? label : label.substring(0, split), 292, 4, 24);
            if(split >= 0) {
                this.fontSmall.draw(g, label.substring(split + 1), 8, 24, 20);
            }
        }

        this.itemImages[row] = image;
    }

    protected synchronized void paint(Graphics g) {
        this.graphics = g;
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        this.menu.paint(g);
        // The bars are drawn last: scrolled text passes under them, and the title is the one
        // that paint() chose for this frame.
        g.setClip(0, 0, 320, 240);
        g.drawImage(this.titleImage, 0, 0, 20);
        if(this.menu.drawMode != 0) {
            this.titleFont.draw(g, this.strings[this.menu.drawMode], 160, this.titleImage.getHeight() >> 1, 3);
        }

        int footerY = 240 - (this.footerImage.getHeight() >> 1);
        g.drawImage(this.footerImage, 0, 240, 36);
        this.sprite.draw(g, 4, footerY, this.menu.footerId, 0, 6);
        this.sprite.draw(g, 316, footerY, this.menu.footerAltId, 0, 10);
    }

    /**
     * Turns a MIDP key into the game's key bits and hands it to the current screen.
     */
    protected synchronized void keyPressed(int keyCode) {
        int key = 0;
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = 0x80 << keyCode - KEY_NUM0;
        } else if(keyCode == KEY_POUND) {
            key = 0x100000;
        } else if(keyCode == -6) {
            key = 0x20000;
        } else if(keyCode == -7 || keyCode == -8) {
            key = 0x40;
        } else {
            int action = 0;
            try {
                action = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return;
            }

            if(action == UP) {
                key = 0x2;
            } else if(action == DOWN) {
                key = 0x4;
            } else if(action == LEFT) {
                key = 0x8;
            } else if(action == RIGHT) {
                key = 0x10;
            } else if(action == FIRE) {
                key = 0x20;
            }
        }

        if(key == 0) {
            return;
        }

        OptionMenu m = this.menu;
        if((key & 0x20020) != 0 && (m.screenType == 0 || m.menuType == 13 && m.subType == 38)) {
            screenManager.select();
        } else if(m.menuType == 6 || m.menuType == 9) {
            if(key == 0x20000) {
                screenManager.back();
            } else {
                m.handleCharKey(key);
            }
        } else if(m.subType == 44 || m.subType == 43) {
            m.navigate(key);
        } else if(m.menuType == 11 && (key & 0x1e) != 0) {
            this.moveIcon(key);
        } else if(m.menuType == 4 && (key & 0x18) != 0) {
            this.tab = (key & 0x8) != 0 ? 0 : 1;
        } else if(m.subType == 40 && key == 0x20) {
            Prefs.bits ^= 1 << m.cursor + 1;
            this.settings.refresh();
        } else if((key & 0x20040) != 0) {
            screenManager.back();
        } else {
            m.navigate(key);
        }
    }

    /**
     * Moves the icon grid's selection: left and right by one, up and down by a row of four, inside
     * the icon count that OptionMenu.paint() shows. With five icons the fifth is qualityLevel.
     */
    private void moveIcon(int key) {
        int iconCap = 8;
        if(!checkFlag((byte)1)) {
            iconCap = qualityLevel >= 4 ? 5 : 4;
        }

        int position = Math.min(SettingsScreen.selectedRow, iconCap - 1);
        if((key & 0x8) != 0) {
            --position;
        } else if((key & 0x10) != 0) {
            ++position;
        } else if((key & 0x2) != 0) {
            position -= 4;
        } else {
            position += 4;
        }

        position = Math.max(0, Math.min(iconCap - 1, position));
        SettingsScreen.selectedRow = iconCap == 5 && position == 4 ? qualityLevel : position;
    }

    /**
     * Edits inputText at cursorPos. A number key types entry 1 of its set, the first after the
     * digit; the same key again within a second replaces it with the next entry.
     */
    void handleKey(int key) {
        if((key & 0x20000) != 0) {
            screenManager.back();
            return;
        }

        if((key & 0x40) != 0) {
            if(this.inputText.length() == 0) {
                screenManager.back();
            } else if(this.cursorPos > 0) {
                this.inputText.deleteCharAt(--this.cursorPos);
            }

            this.tapKey = 0;
            return;
        }

        if((key & 0x18) != 0) {
            if((key & 0x8) != 0 && this.cursorPos > 0) {
                --this.cursorPos;
            } else if((key & 0x10) != 0 && this.cursorPos < this.inputText.length()) {
                ++this.cursorPos;
            }

            this.tapKey = 0;
            return;
        }

        int set = key == 0x100000 ? 10 : -1;
        for(int digit = 0; digit < 10; ++digit) {
            if(key == 0x80 << digit) {
                set = digit;
            }
        }

        if(set < 0) {
            return;
        }

        char[] chars = this.charSets[set];
        long time = System.currentTimeMillis();
        if(key == this.tapKey && time - this.tapTime < 1000L && this.cursorPos > 0) {
            int step = new String(chars).indexOf(this.inputText.charAt(this.cursorPos - 1));
            this.inputText.setCharAt(this.cursorPos - 1, chars[(step + 1) % chars.length]);
        } else {
            this.inputText.insert(this.cursorPos++, chars[1 % chars.length]);
        }

        this.tapKey = key;
        this.tapTime = time;
    }

    public void send(int id) {
        this.send(id, false);
    }

    /**
     * Plays /<id>.wav while sound is on. A new command stops the clip before it.
     */
    public void send(int id, boolean loop) {
        try {
            if(this.player != null) {
                this.player.close();
                this.player = null;
            }

            if(this.settings.soundOn) {
                this.player = Manager.createPlayer(GameContext.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                this.player.setLoopCount(loop ? -1 : 1);
                this.player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean checkFlag(byte bit) {
        return (flags & 1 << bit) != 0;
    }

    static int scaled(int x) {
        return x >> 8;
    }

    static int fit(int x) {
        return x << 8;
    }

    /**
     * Replaces "%1", "%2"... with values[0], values[1]...
     */
    static String fill(String text, String[] values) {
        // The highest marker goes first, so "%1" does not eat the start of "%10".
        for(int idx = values.length - 1; idx >= 0; --idx) {
            text = replace(text, "%" + (idx + 1), values[idx]);
        }

        return text;
    }

    /**
     * pairs holds a key and its value, then the next key and value.
     */
    static String substitute(String text, String[] pairs) {
        for(int idx = 0; idx + 1 < pairs.length; idx += 2) {
            text = replace(text, pairs[idx], pairs[idx + 1]);
        }

        return text;
    }

    private static String replace(String text, String key, String value) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        while((found = text.indexOf(key, start)) >= 0) {
            out.append(text.substring(start, found)).append(value);
            start = found + key.length();
        }

        return out.append(text.substring(start)).toString();
    }

    static Image loadImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes bytes as record recordId of the record store "game", adding empty records before it
     * where the store is shorter.
     */
    static void saveSettings(byte[] bytes, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            while(store.getNextRecordID() <= recordId) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(recordId, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readResource(String name) {
        InputStream in = GameContext.class.getResourceAsStream(name);
        if(in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }

            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The lines of a UTF-8 resource, without the empty line after a last line break.
     */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        try {
            String text = new String(readResource(name), "UTF-8");
            int start = 0;
            while(start < text.length()) {
                int end = text.indexOf('\n', start);
                if(end < 0) {
                    end = text.length();
                }

                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Line N of /strings.txt is strings[N]; "\n" in a line is a line break.
     */
    private static String[] loadStrings() {
        Vector lines = readLines("/strings.txt");
        String[] strings = new String[lines.size()];
        for(int idx = 0; idx < strings.length; ++idx) {
            strings[idx] = replace((String)lines.elementAt(idx), "\\n", "\n");
        }

        return strings;
    }

    /**
     * Reads a '|' separated data file, one row a line, into [column][row].
     */
    static String[][] readTable(String name) {
        Vector lines = readLines(name);
        Vector rows = new Vector();
        int columns = 0;
        for(int row = 0; row < lines.size(); ++row) {
            String line = (String)lines.elementAt(row);
            Vector cells = new Vector();
            int cellStart = 0;
            for(int idx = 0; idx <= line.length(); ++idx) {
                if(idx == line.length() || line.charAt(idx) == '|') {
                    cells.addElement(line.substring(cellStart, idx));
                    cellStart = idx + 1;
                }
            }

            columns = Math.max(columns, cells.size());
            rows.addElement(cells);
        }

        String[][] table = new String[columns][rows.size()];
        for(int row = 0; row < rows.size(); ++row) {
            Vector cells = (Vector)rows.elementAt(row);
            for(int column = 0; column < columns; ++column) {
                table[column][row] = column < cells.size() ? (String)cells.elementAt(column) : "";
            }
        }

        return table;
    }

    /**
     * A translucent full-width strip.
     */
    void drawBar(Graphics g, int y, int h, int argb) {
        int[] pixels = new int[320 * h];
        for(int idx = pixels.length - 1; idx >= 0; --idx) {
            pixels[idx] = argb;
        }

        g.drawImage(Image.createRGBImage(pixels, 320, h, true), 0, y, 20);
    }

    /**
     * A framed panel across the screen.
     */
    void drawBox(Graphics g, int y, int h) {
        g.setColor(3767188);
        g.fillRect(10, y, 300, h);
        g.setColor(1819098);
        g.drawRect(9, y, 301, h);
        g.drawRect(10, y + 1, 299, h - 2);
    }

    /**
     * A 200 x 10 loading bar whose block moves with tick.
     */
    void drawCenterBar(Graphics g, int x, int y, int anchor) {
        int left = (anchor & Graphics.HCENTER) != 0 ? x - 100 : x;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - 5 : y;
        g.setColor(1819098);
        g.drawRect(left, top, 200, 10);
        g.setColor(16250624);
        g.fillRect(left + 2 + this.tick * 8 % 160, top + 2, 36, 7);
    }

    /**
     * The busy box with saveMessage, shown while a save runs.
     */
    void drawIntro(Graphics g) {
        int height = this.fontSmall.textHeight(this.saveMessage) + 20;
        this.drawBox(g, 120 - (height >> 1), height);
        this.fontSmall.draw(g, this.saveMessage, 160, 120, 3);
    }

    void drawCredits(Graphics g) {
        this.fontSmall.draw(g, this.fontSmall.wrap(this.strings[535], 300), 160, 120, 3);
    }

    /**
     * A frame around the icon centred at x, y: half is half the icon's size, margin the gap.
     */
    void drawSelectedIcon(Graphics g, int margin, int half, int x, int y) {
        g.setColor(16711680);
        g.drawRect(x - half - margin, y - half - margin, half + margin << 1, half + margin << 1);
        g.drawRect(x - half - margin - 1, y - half - margin - 1, half + margin + 1 << 1, half + margin + 1 << 1);
    }

    Image createPreview() {
        return loadImage(207);
    }

    /**
     * The code is the figure's flag bits.
     */
    void fillDialog(Dialog dialog, String code) {
        dialog.result = Integer.parseInt(code);
    }

    /**
     * "$1,250" for 1250.
     */
    String formatMoney(long amount) {
        String digits = Long.toString(amount);
        StringBuffer out = new StringBuffer();
        for(int idx = 0; idx < digits.length(); ++idx) {
            if(idx > 0 && (digits.length() - idx) % 3 == 0 && digits.charAt(idx - 1) != '-') {
                out.append(',');
            }

            out.append(digits.charAt(idx));
        }

        return "$" + out.toString();
    }

    /**
     * Drops the row images of the page being left.
     */
    void clearCache() {
        for(int idx = 0; idx < this.itemImages.length; ++idx) {
            this.itemImages[idx] = null;
        }
    }
}
