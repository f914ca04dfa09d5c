/*
 * Holds the state of one menu or text screen and draws it. Every constructor funnels into setup(),
 * which picks the fonts, allocates per-type buffers and runs layout() to work out the list
 * geometry; load() then loads images and per-type data. After that, paint() draws a frame,
 * navigate() handles cursor and scroll keys, and handleCharKey() handles typing into charGrid.
 * menuType picks the branch in each of these, subType and screenType refine it, and cursor,
 * scrollOffset, charRow and charIndex are the shared state they all move. The static dialog,
 * dialogImage, toggleLabels and toggleIcons are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class OptionMenu implements ResourceHolder {
    GameContext game;
    private CommandSink commandSink;

    /**
     * Never assigned in this class; paint(), navigate() and handleCharKey() compare it with fixed
     * screen numbers to choose text sources, footers and input rules.
     */
    int screenType;
    /**
     * Selects the font pair in setup(), the buffers allocated there, and the branch taken in
     * paint(), load(), navigate() and handleCharKey().
     */
    int menuType;
    /**
     * Refines the behaviour inside one menuType; the constructors that take no subType pass -1.
     */
    int subType;
    /**
     * In menuType 10 it is 1 when the current slot has no first audio clip and 0 otherwise, and
     * paint() draws the clip label highlighted only for 0; handleCharKey() also uses it as the
     * itemValues index of the hint toggle.
     */
    int emptyFlag;

    /**
     * Index of the selected row; in menuType 9 it indexes itemIds, which mixes input fields and
     * plain rows.
     */
    int cursor;

    /**
     * Index into charGrid of the field being edited in menuType 9; -1 means the trailing non-field
     * row at the end of itemIds is selected instead.
     */
    private int charRow;
    /**
     * Number of logical rows that scrolling works over; for menuTypes 2 and 3 layout() replaces it
     * with the number of wrapped text lines.
     */
    int itemCount;
    /**
     * Index of the first visible row; paint() shifts the list up by rowStep per step.
     */
    int scrollOffset;

    /**
     * Column (0 to 4) and row (0 to 6) of the selected cell in the menuType 6 grid; each cell
     * holds two characters of charGrid.
     */
    private int gridCol;
    private int gridRow;

    /**
     * Key that produced the pending character; -1 means no character is pending, so the next key
     * press types at the current position without moving on first.
     */
    private int lastKey;
    /**
     * Position reached in the current character set by repeated presses of one key; -1 in the grid
     * and 0 in text fields so the first increment gives the right start.
     */
    private int lastCharStep;
    /**
     * Column within the current charGrid row where the next character goes.
     */
    int charIndex;

    /**
     * pageIndex is the page among those shown in the header (0 to 3); pageOffset counts hidden
     * earlier pages in steps of 4 and is only moved for subTypes 3 and 11.
     */
    int pageIndex;
    int pageOffset;

    /**
     * Number of entries in pageData[0], refreshed by reloadPage(); pages hold 7 entries each.
     */
    private int totalItems;

    /**
     * Colour used for the scrollbar frame and thumb.
     */
    private int scrollColor;
    /**
     * Horizontal shift applied to the scrollbar and to some centred texts.
     */
    private int listOffsetX;
    /**
     * Subtracted from font.maxWidth whenever text pages and dialogs are wrapped.
     */
    private int textPad;

    /**
     * listTop to listY are all computed by layout(): listTop and listBottom bound the row area,
     * listY is where the first row is drawn, and listHeight covers the rows actually shown.
     */
    private int listTop;
    private int listBottom;
    private int thumbHeight;
    private int visibleRows;
    int maxScroll;
    private int rowStep;
    private int listHeight;
    private int listY;

    /**
     * When set and menuType is not 10, layout() pushes the list down by 37 px and paint() draws
     * the image just above the list inside a two-rectangle frame.
     */
    private Image previewImage;

    /**
     * Deadline of the menuType 4 count-up; once GameContext.now passes it every value jumps to its
     * target.
     */
    private long introEnd;
    /**
     * When GameContext.now passes this while a key is pending, paint() commits the pending
     * character; each key press pushes it 2000 ms ahead.
     */
    private long autoClearTime;
    /**
     * Next time the text cursor blink flips; blinkOn lasts 150 ms and the off phase 300 ms.
     */
    private long blinkTime;
    /**
     * Next 100 ms marquee tick; paint() sets ticking for the single frame in which it falls due.
     */
    private long scrollTime;

    boolean blinkOn;
    private boolean introDone;
    private boolean ticking;

    /**
     * Footer ids are read by other classes; this class switches footerId between 3 and 6 depending
     * on whether there is input or content to confirm.
     */
    short footerId;
    short footerAltId;
    short drawMode;
    /**
     * String id of the title drawn above the list; 0 means no title. Change it through
     * setTitleId() so the layout follows.
     */
    private short titleId;

    /**
     * Per-row marquee state: scrollTimers counts pause ticks (reset to 5) and scrollOffsets holds
     * the pixel shift; layout() swaps in one-element arrays when the title has to scroll.
     */
    byte[] scrollTimers;
    int[] scrollOffsets;
    /**
     * String ids, one per row; in menuType 9 the ids 0 and -1 mark 16-character and 64-character
     * input fields instead.
     */
    short[] itemIds;
    /**
     * Texts used instead of string ids for some screens and also as fill values for
     * GameContext.fill in titles and dialogs.
     */
    String[] itemLabels;
    /**
     * Columns of strings indexed as pageData[column][entry]; reloadPage(), load() and
     * buildDialog() read different columns depending on subType.
     */
    String[][] pageData;
    /**
     * For a row with choices, the index into that row's itemSubIds of the chosen value.
     */
    int[] itemValues;
    private int[] gridRowY;
    private int[] gridColX;
    /**
     * Per row, the string ids of the values it can take; a non-null entry is what makes a row
     * adjustable with left and right and adds the value to its text.
     */
    short[][] itemSubIds;
    /**
     * Each entry is an image id followed by a frame count; load() turns it into itemImages and,
     * for more than one frame, an AnimatedImage. An id of -1 leaves the slot empty.
     */
    short[][] imageSpecs;
    /**
     * Typed text: seven rows of ten characters in menuType 6, one array per input field in
     * menuType 9; '\0' marks an empty position.
     */
    char[][] charGrid;
    private Image[] itemImages;
    private AnimatedImage[] animations;

    FontRenderer font;
    private FontRenderer highlightFont;

    /**
     * String id of the tip drawn on screenType 78; static so it can be chosen before the screen is
     * built.
     */
    static int tipId;
    /**
     * Vertical scroll of the perk list in subType 36, advanced one pixel per frame from -40 up to
     * 89 and then wrapped back to -40.
     */
    private int scrollTick = 0;
    /**
     * Images and positions for the subType 38 rank carousel, created in load() and dropped by
     * releaseArrows(); rankPage is where the selected icon sits among the three shown.
     */
    private Image[] rankIcons = null;
    private Image rankArrow = null;
    private Image dimmedRankImage = null;
    private int iconGap = 0;
    private int iconWidth = 0;
    private int titleY = 0;
    private int subtitleY = 0;
    private int rankPage = 0;
    /**
     * Image ids of the rank icons, indexed by rank; also used by buildDialog() for the big icon.
     */
    public static final int[] iconIds = { 62, 58, 61, 60, 59 };
    /**
     * Thumbnails, overlays and arrow for the subType 34, 35 and 36 page pickers, built by
     * buildDialog() and dropped by releaseDialogResources().
     */
    private Image checkImage = null;
    private Image[] pageImages = null;
    private Image dimmedImage = null;
    /**
     * Static dialog for subType 42 and static preview image for subType 41; both are created
     * lazily in paint() and cleared by load() for menuType 0, subType 22.
     */
    private static Dialog dialog = null;
    public static Image dialogImage = null;
    private Image bigIcon = null;
    private Image pageArrow = null;
    /**
     * One result value per page thumbnail, taken from the Dialog that painted it; subType 36 reads
     * its bits to list perks and fill the stat bars.
     */
    int[] pageFlags = null;
    private int dialogWidth = 0;
    private int dialogX = 0;
    private int dialogHeight = 0;
    public int dialogY = 0;
    /**
     * Position of the selected thumbnail among the three drawn, kept between 0 and 2 by
     * navigate().
     */
    public int pickPage = 0;
    /**
     * False while buildDialog() runs or after it throws; the dialog branches of paint() draw
     * nothing until it is true.
     */
    private boolean dialogReady = false;
    /**
     * Per-perk description text and its wrapped form for subType 36.
     */
    private String[] dialogLabels = null;
    private char[][] dialogChars = null;
    /**
     * Number of rows of four icons drawn by menuType 11, computed in setup().
     */
    private int iconRows;
    /**
     * Wrapped labels for the subType 40 settings list, built at the first paint and then shared by
     * every instance, so they come from the itemIds of the first instance that paints them.
     */
    private static char[][] toggleLabels;

    /**
     * Five icons for the subType 40 settings rows, picked in the static initialiser from
     * GameContext.flags.
     */
    public static Image[] toggleIcons = new Image[5];

    /**
     * Defaults to drawMode 0, no rows, menuType 5 and subType -1.
     */
    OptionMenu(GameContext game, short footerId, short footerAltId) {
        setup(game, (short)0, new short[0], footerId, footerAltId, 5, -1);
    }

    OptionMenu(GameContext game, short drawMode, short footerId, short footerAltId, int menuType) {
        setup(game, drawMode, new short[0], footerId, footerAltId, menuType, -1);
    }

    OptionMenu(GameContext game, short drawMode, short[] itemIds, short footerId, short footerAltId, int menuType) {
        setup(game, drawMode, itemIds, footerId, footerAltId, menuType, -1);
    }

    OptionMenu(GameContext game, short drawMode, short[] itemIds, short footerId, short footerAltId, int menuType, int subType) {
        setup(game, drawMode, itemIds, footerId, footerAltId, menuType, subType);
    }

    /**
     * Wraps a single string id in a one-element itemIds array.
     */
    OptionMenu(GameContext game, short drawMode, short itemId, short footerId, short footerAltId, int menuType) {
        setup(game, drawMode, new short[]{itemId}, footerId, footerAltId, menuType, -1);
    }

    /**
     * Common body of all constructors. It stores the arguments, sizes itemSubIds and itemValues to
     * the row count, chooses the font pair from menuType, allocates the per-type buffers for
     * menuTypes 6, 7 and 9, and finishes with layout(). itemSubIds rows start null, so no row
     * offers choices until the caller fills them in.
     */
    private void setup(GameContext game, short drawMode, short[] itemIds, short footerId, short footerAltId, int menuType, int subType) {
        this.game = game;
        this.commandSink = game.commandSink;
        this.drawMode = drawMode;
        this.itemIds = itemIds;
        this.menuType = menuType;
        this.subType = subType;

        int size = this.itemIds.length;
        this.itemSubIds = new short[size][];
        this.itemValues = new int[size];
        // Starts empty so load() creates empty image arrays unless the caller sets imageSpecs
        // first.
        this.imageSpecs = new short[0][];

        this.footerId = footerId;
        this.footerAltId = footerAltId;

        // iconRows is the number of rows of four icons that case 11 paints: 8 icons give 2
        // rows, 4 give 1, and 5 give 2. The iconCap rule here must match the one in paint().
        if(menuType == 11 || menuType == 13) {
            // Icon cap: 8 when flag 1 is set, otherwise 4, or 5 when qualityLevel is at least 4;
            // for example a cap of 5 gives (5 + 3) / 4 = 2 rows.
            if(menuType == 11) {
                int iconCap = 8;
                if(!GameContext.checkFlag((byte)1)) {
                    iconCap = 4;
                    if(GameContext.qualityLevel >= 4) {
                        iconCap = 5;
                    }
                }

                iconRows = (iconCap + 3) / 4;
            }

            // Types 11 and 13 use the small font with the large highlight; a menuType outside all
            // three lists leaves font null, and layout() needs font.lineHeight.
            this.font = game.fontSmall;
            this.highlightFont = game.fontLargeHl;
        } else if(menuType == 0 || menuType == 2 || menuType == 5 || menuType == 10 || menuType == 12) {
            this.font = game.fontLarge;
            this.highlightFont = game.fontLargeHl;
        } else if(menuType == 6 || menuType == 7 || menuType == 4 || menuType == 9 || menuType == 1 || menuType == 3 || menuType == 8) {
            this.font = game.fontSmall;
            this.highlightFont = game.fontSmallHl;
        }

        // Menu type 7 scrolls long slot names sideways, so each row gets its own marquee offset
        // and pause timer.
        if(menuType == 7) {
            this.scrollOffsets = new int[size];
            this.scrollTimers = new byte[size];
        }

        // The grid has 5 columns at x = 57 + 38 * c (57 to 209) and 7 rows at y = 50 + 28 * r (50
        // to 218); each grid row holds 10 characters, two per column, starting as '0'.
        if(menuType == 6) {
            this.gridColX = new int[5];
            this.gridRowY = new int[7];

            for(int colIdx = 0; colIdx < 5; ++colIdx) {
                this.gridColX[colIdx] = 57 + colIdx * 38;
            }

            for(int rowIdx = 0; rowIdx < 7; ++rowIdx) {
                this.gridRowY[rowIdx] = 50 + rowIdx * 28;
            }

            this.charGrid = new char[7][];

            for(int rowIdx = 0; rowIdx < 7; ++rowIdx) {
                this.charGrid[rowIdx] = new char[10];

                for(int colIdx = 0; colIdx < 10; ++colIdx) {
                    this.charGrid[rowIdx][colIdx] = '0';
                }
            }

            // lastCharStep starts at -1 so the first increment in handleCharKey() selects step 0
            // of a character set.
            this.lastKey = -1;
            this.lastCharStep = -1;
        } else if(menuType == 9) {
            // Only rows with id 0 or -1 are input fields; for example itemIds {0, 55, -1} give two
            // fields, charGrid[0] with 16 slots and charGrid[1] with 64.
            int fieldCount = 0;
            int[] fieldIds = new int[size];

            for(int rowIdx = 0; rowIdx < size; ++rowIdx) {
                if(this.itemIds[rowIdx] == 0 || this.itemIds[rowIdx] == -1) {
                    fieldIds[fieldCount++] = this.itemIds[rowIdx];
                }
            }

            this.charGrid = new char[fieldCount][];

            for(int rowIdx = 0; rowIdx < fieldCount; ++rowIdx) {
                if(fieldIds[rowIdx] == -1) {
                    this.charGrid[rowIdx] = new char[64];
                } else {
                    this.charGrid[rowIdx] = new char[16];
                }
            }

            this.lastKey = -1;
            this.lastCharStep = 0;
        }

        // layout() runs here with no title or preview yet; setTitleId() and setPreview() lay out
        // again later.
        this.scrollColor = 16777215;
        this.layout(size);
    }

    /**
     * Draws one frame. It first runs the timers (auto-commit, cursor blink, marquee tick), then
     * the scrollbar and preview, then the branch for menuType, and last the global banner. Besides
     * drawing it changes state: blink and marquee offsets, the menuType 4 count-up and footerId in
     * the input dialogs. The screenType 22 intro branch returns early and skips the banner.
     */
    final void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if(this.menuType == 6 || this.menuType == 9) {
            // A character typed by repeated key presses stays pending until 2000 ms pass without a
            // press; advancing the cursor then commits it.
            if(this.autoClearTime < GameContext.now && this.lastKey != -1) {
                this.advanceCharCursor(0);
                this.autoClearTime = GameContext.now + 2000L;
            }

            if(this.blinkTime < GameContext.now) {
                this.blinkOn = !this.blinkOn;
                this.blinkTime = GameContext.now + (this.blinkOn ? 150 : 300);
            }
        }

        // scrollOffsets exists for menuType 7 or when layout() found the title too tall, and only
        // then is the marquee clock run.
        if(this.scrollOffsets != null) {
            if(this.scrollTime < GameContext.now) {
                this.ticking = true;
                this.scrollTime = GameContext.now + 100L;
            } else {
                this.ticking = false;
            }
        }

        // Base y such that row r lands at scrollOffsetY + rowStep * r; with listY 60, rowStep 20
        // and scrollOffset 2, the base is 20 and row 2 appears at y 60.
        int scrollOffsetY = this.maxScroll > 0 ? this.listY - this.rowStep * this.scrollOffset : this.listY;
        if(this.menuType != 10) {
            if(this.maxScroll > 0) {
                // The 4 px wide track sits at x 312, shifted by listOffsetX, and is clipped to the
                // list area.
                int barX = 312 + this.listOffsetX;
                g.clipRect(0, this.listTop, 320, this.listBottom - this.listTop + 1);
                g.setColor(this.scrollColor);
                g.drawRect(barX, this.listTop, 4, this.listBottom - this.listTop);
                int thumbY;
                // At the last scroll position the thumb is pinned to the bottom so rounding cannot
                // leave a gap; otherwise the track length is split into maxScroll + 1 steps
                // through GameContext.fit and GameContext.scaled and the thumb sits scrollOffset
                // steps down.
                if(this.maxScroll == this.scrollOffset) {
                    thumbY = this.listBottom - this.thumbHeight;
                } else {
                    thumbY = this.listTop + GameContext.scaled(this.scrollOffset * (GameContext.fit(this.listBottom - this.listTop) / (this.maxScroll + 1)));
                }

                g.fillRect(barX, thumbY, 4, this.thumbHeight);
                g.setClip(0, 0, 320, 240);
            }
        }

        if(this.previewImage != null && this.menuType != 10) {
            // The preview is centred at x 160 and ends 6 px above the list; the two rectangles
            // offset by one pixel form a frame two pixels thick.
            int previewY = this.listY - this.previewImage.getHeight() - 6;
            g.drawImage(this.previewImage, 160, previewY, 17);
            g.setColor(16250624);
            g.drawRect(160 - (this.previewImage.getWidth() >> 1) - 2, previewY - 1, this.previewImage.getWidth() + 3, this.previewImage.getHeight() + 1);
            g.drawRect(160 - (this.previewImage.getWidth() >> 1) - 1, previewY - 2, this.previewImage.getWidth() + 1, this.previewImage.getHeight() + 3);
        }

        switch(this.menuType) {
            case 0:
            case 9: {
                // The settings toggle list: each row has an icon, a wrapped label and an on or off
                // word.
                if(this.subType == 40) {
                    if(toggleLabels == null) {
                        // Labels are wrapped to 262 px once, counting down from the last item.
                        toggleLabels = new char[this.itemIds.length][];

                        for(int idx = this.itemIds.length - 1; idx >= 0; --idx) {
                            toggleLabels[idx] = this.font.wrap(this.game.strings[this.itemIds[idx]], 262);
                        }
                    }

                    // Rows start at y 26, are 33 px tall and 39 px apart; the selected row gets a
                    // different frame colour.
                    int settingRowY = 26;

                    for(int settingIdx = 0; settingIdx < toggleLabels.length; ++settingIdx) {
                        g.setClip(8, settingRowY, 304, 33);
                        this.game.drawBar(g, settingRowY, 33, -1627389952);
                        g.setClip(0, 0, 320, 240);
                        if(settingIdx == this.cursor) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(5592405);
                        }

                        g.drawRoundRect(6, settingRowY - 2, 307, 36, 8, 8);
                        g.drawRoundRect(7, settingRowY - 1, 305, 34, 7, 7);
                        this.font.draw(g, toggleLabels[settingIdx], 48, settingRowY + 16, 6);
                        // Row i uses toggleIcons[i] and preference bit i + 1, so the list lines up
                        // with the five icons loaded statically.
                        g.drawImage(toggleIcons[settingIdx], 28, settingRowY + 16, 3);
                        if(Prefs.isSet(settingIdx + 1)) {
                            // Anchor 40 is BOTTOM|RIGHT, so the word sits at the row's
                            // bottom-right corner.
                            this.highlightFont.draw(g, this.game.strings[520], 308, settingRowY + 33 - 1, 40);
                        } else {
                            this.highlightFont.draw(g, this.game.strings[470], 308, settingRowY + 33 - 1, 40);
                        }

                        settingRowY += 39;
                    }
                    break;
                }

                int fieldRow = 0;
                // availableTextHeight is the space left under the title image once the footer, 3
                // px and all rows are taken out; layout() uses the same sum to decide whether the
                // title scrolls.
                int titleHeight = this.font.textHeight(this.font.wrap(this.game.strings[this.titleId], this.font.maxWidth));
                int availableTextHeight = 240 - this.game.titleImage.getHeight() - this.game.footerImage.getHeight() - 3 - this.rowStep * this.itemIds.length;
                if(this.titleId != 0) {
                    String titleText = this.titleId != 0 ? this.game.strings[this.titleId] : null;
                    if(this.itemLabels != null) {
                        titleText = GameContext.fill(titleText, this.itemLabels);
                    }

                    // A title taller than the space is clipped to it and scrolled up one pixel per
                    // tick through scrollOffsets[0]; layout() allocated that one-element array for
                    // exactly this case.
                    if(titleHeight > availableTextHeight) {
                        g.setClip(0, this.game.titleImage.getHeight(), 320, availableTextHeight);
                        this.font.draw(g, this.font.wrap(titleText, this.font.maxWidth), 157, this.game.titleImage.getHeight() - this.scrollOffsets[0], 17);
                        // While a pause runs the timer counts down; when it ends with the text
                        // scrolled, the offset jumps back to 0 and a new 5-tick pause starts, and
                        // when it ends at offset 0 scrolling resumes.
                        if(this.ticking) {
                            if(this.scrollTimers[0] > 0) {
                                if(--this.scrollTimers[0] == 0 && this.scrollOffsets[0] != 0) {
                                    this.scrollOffsets[0] = 0;
                                    this.scrollTimers[0] = 5;
                                }
                            } else {
                                ++this.scrollOffsets[0];
                            }
                        }

                        // Once the bottom of the title is inside the space, a 5-tick pause starts,
                        // giving the cycle pause, scroll, pause at the end, jump back.
                        if(this.scrollTimers[0] == 0 && titleHeight - this.scrollOffsets[0] < availableTextHeight) {
                            this.scrollTimers[0] = 5;
                        }
                    } else {
                        // Anchor 33 is HCENTER|BOTTOM, so a fitting title sits directly above the
                        // first row.
                        this.font.draw(g, this.font.wrap(titleText, this.font.maxWidth), 160, this.listY, 33);
                    }
                }

                g.setClip(0, this.listY, 320, this.listHeight);
                if(this.menuType == 9) {
                    // fieldRow counts the fields above the first visible row, so it starts as the
                    // charGrid index of the first visible field.
                    for(int rowIdx = 0; rowIdx < this.scrollOffset; ++rowIdx) {
                        if(this.itemIds[rowIdx] == 0 || this.itemIds[rowIdx] == -1) {
                            ++fieldRow;
                        }
                    }
                }

                // fieldRow steps in step with the rows below, so each input row draws
                // charGrid[fieldRow].
                for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                    int rowY = scrollOffsetY + this.rowStep * row;
                    if(this.menuType == 9 && (this.itemIds[row] == 0 || this.itemIds[row] == -1)) {
                        String charText = "";
                        // The active field and the inactive ones get different fill colours;
                        // subType 15 uses a third colour for inactive fields.
                        if(this.subType != 15 && fieldRow != this.charRow) {
                            g.setColor(16777215);
                        } else if(fieldRow == this.charRow) {
                            g.setColor(2898508);
                        } else {
                            g.setColor(16776192);
                        }

                        // With a scrollbar the field is 13 px narrower and moves 6 px right to
                        // clear it.
                        int fieldWidth = 314;
                        int fieldX = 3;
                        if(this.maxScroll > 0) {
                            fieldWidth -= 13;
                            fieldX += 6;
                        }

                        g.fillRect(fieldX, rowY - 1, fieldWidth, this.rowStep);
                        // 16 slots for id 0 and 64 for id -1, matching the arrays setup()
                        // allocated.
                        int maxCharLen = this.itemIds[row] == 0 ? 16 : 64;

                        // charText collects only the non-empty positions and is used just to
                        // measure the text.
                        for(int charPos = 0; charPos < maxCharLen; ++charPos) {
                            if(this.charGrid[fieldRow][charPos] != '\0') {
                                charText = new StringBuffer().append(charText).append(new Character(this.charGrid[fieldRow][charPos]).toString()).toString();
                            }
                        }

                        // In subTypes 16 and 17 the second field shows an '@' in front of its
                        // text, so the measured string includes it.
                        if(this.subType == 16 && fieldRow == 1 || this.subType == 17 && fieldRow == 1) {
                            charText = new StringBuffer().append(charText).append("@").toString();
                        }

                        int textWidth;
                        // The third field of subTypes 16 and 17 and every field of subType 18 are
                        // masked, so they are measured as a run of asterisks of the same length.
                        if(this.subType == 16 && fieldRow == 2 || this.subType == 17 && fieldRow == 2 || this.subType == 18) {
                            char[] maskedChars = new char[charText.trim().length()];

                            for(int charPos = 0; charPos < maskedChars.length; ++charPos) {
                                maskedChars[charPos] = '*';
                            }

                            textWidth = this.font.measureChars(maskedChars, 0);
                        } else {
                            textWidth = this.font.stringWidth(charText.trim());
                        }

                        boolean atDrawn = false;
                        int glyphOffset = 0;
                        int drawX;
                        // Text wider than the field is right-aligned so its end stays visible:
                        // with fieldWidth 301 and textWidth 350, drawX = 9 + 301 - 350 = -40 and
                        // the text ends at x 310.
                        if(textWidth > fieldWidth) {
                            drawX = (320 - fieldWidth >> 1) + fieldWidth - textWidth;
                        } else {
                            drawX = 320 - textWidth >> 1;
                        }

                        if(this.menuType == 0 && this.subType == 25) {
                            g.setClip(0, 0, 320, 240);
                        } else {
                            g.setClip(320 - fieldWidth >> 1, rowY, fieldWidth, this.rowStep);
                        }

                        // glyph holds the glyph index used to advance x; '@' is looked up first
                        // for the prefix case.
                        int glyph = this.font.glyph('@');

                        for(int currentChar = 0; currentChar < maxCharLen; ++currentChar) {
                            boolean masked = false;
                            // The '@' prefix is drawn before character 0, and currentChar is
                            // stepped back so character 0 is still drawn on the next pass.
                            if(!atDrawn && currentChar == 0 && (this.subType == 16 && fieldRow == 1 || this.subType == 17 && fieldRow == 1)) {
                                this.font.draw(g, "@", drawX + glyphOffset, rowY, 20);
                                glyphOffset += this.font.advance(glyph);
                                atDrawn = true;
                                --currentChar;
                            } else {
                                // On blink-on frames the character under the cursor is skipped,
                                // which makes it flash.
                                if(!this.blinkOn || currentChar != this.charIndex || fieldRow != this.charRow) {
                                    char c = this.charGrid[fieldRow][currentChar];
                                    // Masking spares the character at the cursor so the one being
                                    // typed stays readable.
                                    if((this.subType == 16 && fieldRow == 2 || this.subType == 17 && fieldRow == 2 || this.subType == 18) && c != '\0' && (currentChar != this.charIndex || fieldRow != this.charRow)) {
                                        c = '*';
                                        masked = true;
                                    }

                                    this.font.draw(g, new StringBuffer().append("").append(c).toString(), drawX + glyphOffset, rowY, 20);
                                }

                                // When the font has no glyph for the character, and glyph returns
                                // -1, the width of a space is used so empty slots still take room.
                                glyph = masked ? this.font.glyph('*') : this.font.glyph(this.charGrid[fieldRow][currentChar]);
                                glyphOffset += glyph == -1 ? this.font.measure(" ") : this.font.advance(glyph);
                            }
                        }

                        g.setClip(0, 0, 320, 240);
                        // The border is drawn under a clip one pixel shorter than the list, then
                        // the list clip is restored for the next row.
                        if(this.subType != 15) {
                            g.setClip(0, this.listY, 320, this.listHeight - 1);
                            g.setColor(0);
                            g.drawRect(fieldX, rowY - 1, fieldWidth, this.rowStep);
                            g.setClip(0, this.listY, 320, this.listHeight);
                        }

                        ++fieldRow;
                    } else {
                        String itemText;
                        // Screens 0 and 56, and rows 167 and 0 on screen 9, take their text from
                        // itemLabels; the others use the string table plus, for rows with choices,
                        // the separator strings[169] and the chosen value.
                        if(this.screenType == 0 || this.screenType == 56 || this.screenType == 9 && (this.itemIds[row] == 167 || this.itemIds[row] == 0)) {
                            itemText = this.itemLabels[row];
                        } else {
                            itemText = this.game.strings[this.itemIds[row]];
                            if(this.itemSubIds[row] != null && this.itemSubIds[row].length > 0) {
                                itemText = new StringBuffer().append(itemText).append(this.game.strings[169]).append(this.game.strings[this.itemSubIds[row][this.itemValues[row]]]).toString();
                            }
                        }

                        if(row == this.cursor) {
                            int leftArrowFrame;
                            int rightArrowFrame;
                            int cursorOffsetX;
                            // Rows with choices get outward arrow frames 4 and 12 that jitter by
                            // tick % 4; other rows get the frames swapped and no movement.
                            if(this.screenType != 56 && this.itemSubIds[row] != null && this.itemSubIds[row].length > 0) {
                                leftArrowFrame = 4;
                                rightArrowFrame = 12;
                                cursorOffsetX = this.game.tick % 4;
                            } else {
                                leftArrowFrame = 12;
                                rightArrowFrame = 4;
                                cursorOffsetX = 0;
                            }

                            // Subtype 25 rows are two lines at x 40, matching the doubled rowStep
                            // that layout() sets for it.
                            if(this.menuType == 0 && this.subType == 25) {
                                this.highlightFont.draw(g, (String)null, 40, rowY, 20);
                                this.highlightFont.draw(g, (String)null, 40, rowY + this.highlightFont.lineHeight, 20);
                            } else {
                                // The arrows sit 10 px beyond each end of the centred text, level
                                // with its middle less 3 px.
                                char[] itemChars = itemText.toCharArray();
                                int textWidth = this.font.measureChars(itemChars, 0);
                                int arrowY = rowY + (this.font.textHeight(itemChars) >> 1);
                                arrowY -= 3;
                                // The row whose text equals strings[471] is drawn in titleFont
                                // whether or not it is selected.
                                if(itemText.equals(this.game.strings[471])) {
                                    this.game.titleFont.draw(g, itemText, 160, rowY, 17);
                                } else {
                                    this.highlightFont.draw(g, itemText, 160, rowY, 17);
                                }

                                this.game.sprite.draw(g, (320 - textWidth >> 1) - 10 - cursorOffsetX, arrowY, leftArrowFrame, 0, 3);
                                this.game.sprite.draw(g, (320 + textWidth >> 1) + 10 + cursorOffsetX, arrowY, rightArrowFrame, 0, 3);
                            }
                        } else if(this.menuType == 0 && this.subType == 25) {
                            this.font.draw(g, (String)null, 40, rowY, 20);
                            this.font.draw(g, (String)null, 40, rowY + this.font.lineHeight, 20);
                        } else if(itemText.equals(this.game.strings[471])) {
                            this.game.titleFont.draw(g, itemText, 160, rowY, 17);
                        } else {
                            this.font.draw(g, itemText, 160, rowY, 17);
                        }
                    }
                }

                g.setClip(0, 0, 320, 240);
                // On screen 0 a help text for the selected item is shown under the list; by
                // default it is the next string id after the item's own, and the listed ids map to
                // other strings or to empty text.
                if(this.screenType == 0) {
                    char[] defaultHelpText;
                    switch(this.itemIds[this.cursor]) {
                        case 11:
                        case 53:
                        case 90:
                        case 553:
                            defaultHelpText = this.game.fontSmall.wrap("", this.game.fontSmall.maxWidth);
                            break;
                        case 45:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[46], this.game.fontSmall.maxWidth);
                            break;
                        case 198:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[391], this.game.fontSmall.maxWidth);
                            break;
                        case 214:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[392], this.game.fontSmall.maxWidth);
                            break;
                        case 311:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[312], this.game.fontSmall.maxWidth);
                            break;
                        case 337:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[393], this.game.fontSmall.maxWidth);
                            break;
                        case 471:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[472], this.game.fontSmall.maxWidth);
                            break;
                        case 511:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[512], this.game.fontSmall.maxWidth);
                            break;
                        default:
                            defaultHelpText = this.game.fontSmall.wrap(this.game.strings[this.itemIds[this.cursor] + 1], this.game.fontSmall.maxWidth);
                    }

                    int helpHeight = this.game.fontSmall.textHeight(defaultHelpText);
                    // The help starts one row below the last item but is pushed up so it ends
                    // above the bottom HUD line.
                    int helpY = this.listY + this.rowStep * (this.itemCount + 1);
                    int helpMaxY = 240 - this.game.hudFont.height - 3;
                    if(helpY + helpHeight >= helpMaxY) {
                        helpY = helpMaxY - helpHeight;
                    }

                    this.game.fontSmall.draw(g, defaultHelpText, 160, helpY, 17);
                }
                break;
            }
            case 1: {
                // A single-image carousel: the current image with jittering arrows on both sides
                // and a caption of up to two lines from strings[59 + cursor].
                int imageWidth = this.itemImages[this.cursor].getWidth();
                int blockHeight = this.itemImages[this.cursor].getHeight() + (this.font.lineHeight << 1) + 3;
                int arrowShift = this.game.tick % 4;
                // The block of image, 3 px and two lines is centred between listTop and listBottom
                // + lineHeight.
                int blockY = this.listTop + (this.listBottom + this.font.lineHeight - this.listTop - blockHeight >> 1);
                this.game.sprite.draw(g, (320 - imageWidth >> 1) - 10 - arrowShift, blockY + (this.itemImages[this.cursor].getHeight() >> 1), 4, 0, 17);
                g.drawImage(this.itemImages[this.cursor], 160, blockY, 17);
                this.game.sprite.draw(g, (320 + imageWidth >> 1) + 10 + arrowShift, blockY + (this.itemImages[this.cursor].getHeight() >> 1), 12, 0, 17);
                int textY = blockY + (this.itemImages[this.cursor].getHeight() + 3);
                g.setClip(0, textY, 320, this.font.lineHeight << 1);
                this.font.draw(g, this.game.strings[59 + this.cursor], 160, textY, 1);
                break;
            }
            case 2:
            case 3: {
                // On screen 22 the intro takes over the whole frame while it is active, and the
                // banner below is skipped by the return.
                if(this.screenType == 22 && GameContext.introActive) {
                    this.game.drawIntro(g);
                    return;
                }

                if(this.subType == 43 && GameContext.showCredits) {
                    // Credits text wrapped to 300 px inside a box centred vertically on the
                    // screen.
                    char[] creditChars = this.font.wrap(this.game.strings[534], 300);
                    int boxHeight = this.font.textHeight(creditChars) + 20;
                    this.game.drawBox(g, 240 - boxHeight >> 1, boxHeight);
                    this.font.draw(g, creditChars, 160, 120, 3);
                    break;
                }

                // A message dialog assembled from several string ids: itemIds[1] goes into
                // itemIds[0], itemIds[3] and itemIds[4] go into itemIds[1], and itemIds[2] is
                // appended. Placeholders are strings[448] followed by 1 or 2.
                if(this.subType == 41) {
                    String messageText = this.game.strings[this.itemIds[0]];
                    int textY = 120;
                    char[] messageChars = null;
                    if(this.itemIds.length > 1 && this.itemIds[1] != 0) {
                        String innerText = this.game.strings[this.itemIds[1]];
                        if(this.itemIds.length > 3) {
                            innerText = GameContext.substitute(innerText, new String[]{new StringBuffer().append(this.game.strings[448]).append(1).toString(), this.game.strings[this.itemIds[3]], new StringBuffer().append(this.game.strings[448]).append(2).toString(), this.game.strings[this.itemIds[4]]});
                        }

                        messageText = GameContext.substitute(messageText, new String[]{new StringBuffer().append(this.game.strings[448]).append(1).toString(), innerText});
                        messageChars = this.font.wrap(messageText, this.font.maxWidth - this.textPad);
                        // The preview image is created on the first frame and used from the next,
                        // so the first frame draws only the centred text at y 120.
                        if(dialogImage == null) {
                            dialogImage = this.game.createPreview();
                        } else {
                            int boxHeight = dialogImage.getHeight() + 20 + this.font.textHeight(messageChars);
                            int boxY = 240 - boxHeight >> 1;
                            this.game.drawBox(g, boxY - 10, boxHeight + 20);
                            g.drawImage(dialogImage, 160, boxY, 17);
                            // The text is centred in the space below the image: (240 + image
                            // height + 20) / 2.
                            textY = 240 + dialogImage.getHeight() + 20 >> 1;
                        }
                    }

                    if(this.itemIds.length > 2 && this.itemIds[2] != 0) {
                        messageText = new StringBuffer().append(messageText).append(this.game.strings[this.itemIds[2]]).toString();
                    }

                    // messageChars is wrapped here only when the itemIds[1] branch has not wrapped
                    // it already.
                    if(messageChars == null) {
                        messageChars = this.font.wrap(messageText, this.font.maxWidth - this.textPad);
                    }

                    this.font.draw(g, messageChars, 160 + this.listOffsetX, textY, 3);
                    break;
                }

                if(this.subType == 42) {
                    // The dialog is created once and shared statically; it is centred vertically
                    // using its frame height.
                    if(dialog == null) {
                        dialog = new Dialog(this.game, 14, 160, 120);
                        dialog.position = new Vec2(160, 240 - dialog.frame.height >> 1);
                    }

                    this.game.drawBar(g, 60, 120, -1358954496);
                    dialog.update();
                    dialog.render();
                    char[] messageChars = this.font.wrap(this.game.strings[this.itemIds[0]], this.font.maxWidth - this.textPad);
                    this.font.draw(g, messageChars, 160, 150, 3);
                    break;
                }

                // Name entry: a 216 x 60 box at (52, 150) holds a centred label and the game's
                // input text with a blinking caret.
                if(this.subType == 44) {
                    g.setColor(3767188);
                    g.fillRect(52, 150, 216, 60);
                    g.setClip(52, 150, 216, 60);
                    g.setClip(0, 0, 320, 240);
                    g.setColor(1819098);
                    g.drawRect(51, 150, 218, 60);
                    g.drawRect(52, 151, 216, 58);
                    this.dialogLabels = new String[2];
                    this.dialogChars = new char[2][];
                    String dialogText = this.game.strings[this.itemIds[0]];
                    if(this.itemLabels != null) {
                        dialogText = GameContext.fill(dialogText, this.itemLabels);
                    }

                    // Ids 340 and 341 get from 0 to 5 dots, one more every 5 ticks, cycling.
                    if(this.itemIds[0] == 340 || this.itemIds[0] == 341) {
                        for(int dot = 0; dot < this.game.tick / 5 % 6; ++dot) {
                            dialogText = new StringBuffer().append(dialogText).append(".").toString();
                        }
                    }

                    char[] dialogWrappedText = this.font.wrap(dialogText, this.font.maxWidth - this.textPad);
                    this.font.draw(g, dialogWrappedText, 160 + this.listOffsetX, 60, 17);
                    int labelY = 150 + this.game.fontLarge.glyphHeight;
                    // The input starts four 'w' widths left of the label's centre at x 144.
                    int inputX = 144 - this.game.fontLarge.stringWidth("wwww");
                    this.game.fontLarge.draw(g, this.game.strings[513], 144, labelY, 17);
                    int inputY = labelY + (this.game.fontLarge.glyphHeight + (this.game.fontLarge.glyphHeight >> 1));
                    this.game.fontLarge.draw(g, this.game.inputText.toString(), inputX, inputY, 20);
                    // An empty input shows footer 6 and a non-empty one footer 3.
                    if(this.game.inputText.toString().equals("")) {
                        this.footerId = 6;
                    } else {
                        this.footerId = 3;
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // A deadline more than 300 ms old is moved 300 ms ahead, so the caret is
                    // hidden for 300 ms and then shown for 300 ms.
                    if(currentTimeMillis - this.game.blinkDeadline >= 300L) {
                        this.game.blinkDeadline = currentTimeMillis + 300L;
                    }

                    if(this.game.blinkDeadline <= currentTimeMillis) {
                        int caretX = inputX;
                        if(this.game.cursorPos > 0) {
                            // The caret goes after the characters before cursorPos.
                            caretX += this.game.fontLarge.stringWidth(this.game.inputText.toString().substring(0, this.game.cursorPos));
                        }

                        this.game.fontLarge.draw(g, "_", caretX, inputY, 20);
                    }
                    break;
                }

                // Default text page: itemIds[0] with itemLabels filled in, drawn from
                // scrollOffsetY so scrolling moves it.
                String dialogText = this.game.strings[this.itemIds[0]];
                if(this.itemLabels != null) {
                    dialogText = GameContext.fill(dialogText, this.itemLabels);
                }

                boolean showBar = false;
                // Ids 340 and 341 also get animated dots and a progress bar, and the text is
                // raised 30 px to make room for it.
                if(this.itemIds[0] == 340 || this.itemIds[0] == 341) {
                    for(int dot = 0; dot < this.game.tick / 5 % 6; ++dot) {
                        dialogText = new StringBuffer().append(dialogText).append(".").toString();
                    }

                    showBar = true;
                    scrollOffsetY -= 30;
                }

                char[] wrappedText = this.font.wrap(dialogText, this.font.maxWidth - this.textPad);
                // Subtype 45 is left-aligned at x 5; the others are centred, shifted by
                // listOffsetX.
                if(this.subType == 45) {
                    this.font.draw(g, wrappedText, 5, scrollOffsetY, 20);
                } else {
                    this.font.draw(g, wrappedText, 160 + this.listOffsetX, scrollOffsetY, 17);
                }

                if(showBar) {
                    this.game.drawCenterBar(g, 160, scrollOffsetY + 40, 3);
                }

                // Screen 81 adds a hint 80 px below the text; screen 78 shows the static tip at
                // the bottom edge.
                if(this.screenType == 81) {
                    char[] hintChars = this.font.wrap(this.game.strings[394], this.font.maxWidth - this.textPad);
                    this.font.draw(g, hintChars, 160 + this.listOffsetX, scrollOffsetY + 80, 17);
                } else if(this.screenType == 78) {
                    char[] hintChars = this.font.wrap(this.game.strings[tipId], this.font.maxWidth - this.textPad);
                    this.font.draw(g, hintChars, 160, 240 - this.game.hudFont.height - 3, 33);
                }

                // paint() toggles blinkOn only for menuTypes 6 and 9, so on text pages
                // strings[119] appears while blinkOn is set by other code.
                if(this.blinkOn) {
                    g.setClip(0, this.listY, 320, 240);
                    this.font.draw(g, this.game.strings[119], 160, 234, 33);
                }
                break;
            }
            case 4:
            case 7: {
                // Menu type 4 counts displayed values up to their targets, starting from defaults
                // in mode 0 and from current otherwise, until done or until introEnd.
                if(this.menuType == 4 && !this.introDone) {
                    int displayedSum = 0;
                    int targetSum = 0;
                    boolean instant = false;
                    if(GameContext.now >= this.introEnd) {
                        instant = true;
                    }

                    for(int rowIdx = 0; rowIdx < this.itemIds.length; ++rowIdx) {
                        int target = this.game.mode == 0 ? this.game.defaults[rowIdx] : this.game.current[rowIdx];
                        // In mode 0 row 4 jumps straight to its target; paint() formats that row
                        // as money further down.
                        if(this.game.mode == 0 && rowIdx == 4) {
                            this.game.displayed[rowIdx] = target;
                        } else if(this.game.displayed[rowIdx] < target) {
                            if(instant) {
                                this.game.displayed[rowIdx] = target;
                                continue;
                            }

                            // Each frame adds 1 and then the largest of 100, 10 or 1 that does not
                            // overshoot: from 0 toward 250 the value goes 101, 202, 213, 224 and
                            // so on, finishing with steps of 2 or 1.
                            ++this.game.displayed[rowIdx];

                            for(int step = 100; step >= 1; step /= 10) {
                                if(this.game.displayed[rowIdx] + step <= target) {
                                    this.game.displayed[rowIdx] += step;
                                    break;
                                }
                            }
                        }

                        targetSum += target;
                        displayedSum += this.game.displayed[rowIdx];
                    }

                    // introDone stops the count-up and ensures command 25 is sent only once; rows
                    // finished instantly skip the sums, but instant ends the count-up anyway.
                    if(targetSum == displayedSum || instant) {
                        this.introDone = true;
                        this.commandSink.send(25);
                    }
                }

                int[] values;
                // Menu type 7 shows saved scores; menuType 4 shows tab 0 or tab 1, and any other
                // tab draws no rows.
                if(this.menuType == 7) {
                    values = this.game.settings.scores;
                } else if(this.game.tab == 0) {
                    this.drawMode = 72;
                    values = this.game.displayed;
                } else {
                    if(this.game.tab != 1) {
                        break;
                    }

                    this.drawMode = 73;
                    if(this.game.mode == 0) {
                        values = this.game.current;
                    } else {
                        values = this.game.displayed;
                    }
                }

                for(int row = 0; row < this.itemIds.length; ++row) {
                    g.setClip(0, this.listY, 320, this.listHeight);
                    int rowY = scrollOffsetY + this.rowStep * row;
                    if(this.menuType == 4) {
                        this.font.draw(g, this.game.strings[this.itemIds[row]], 40, rowY, 20);
                    } else {
                        if(this.game.selected == row) {
                            // Ranks are numbered from 1, and the selected slot is highlighted in
                            // both number and name.
                            this.highlightFont.draw(g, new StringBuffer().append(Integer.toString(row + 1)).append(". ").toString(), 40, rowY, 20);
                        } else {
                            this.font.draw(g, new StringBuffer().append(Integer.toString(row + 1)).append(". ").toString(), 40, rowY, 20);
                        }

                        String slotName = this.game.settings.slotNames[row];
                        // The name clip ends where a five-digit score plus 3 px would start, and
                        // names begin after the width of "00. ".
                        int rightEdge = 280 - this.font.stringWidth("00000") - 3;
                        int nameX = 40 + this.font.stringWidth("00. ");
                        int nameWidth = this.font.stringWidth(slotName);
                        g.setClip(nameX, this.listY, rightEdge - nameX, this.listHeight);
                        // On each tick a running pause counts down and resets the offset when it
                        // ends; otherwise the offset grows by one pixel.
                        if(this.ticking) {
                            if(this.scrollTimers[row] > 0) {
                                if(--this.scrollTimers[row] == 0) {
                                    this.scrollOffsets[row] = 0;
                                }
                            } else {
                                ++this.scrollOffsets[row];
                            }
                        }

                        // Only names wider than their clip are shifted, and a 5-tick pause starts
                        // once the end of the name reaches the right edge.
                        if(nameWidth > rightEdge - nameX) {
                            if(this.scrollTimers[row] == 0 && nameX - this.scrollOffsets[row] + nameWidth < rightEdge) {
                                this.scrollTimers[row] = 5;
                            }

                            nameX -= this.scrollOffsets[row];
                        }

                        if(this.game.selected == row) {
                            this.highlightFont.draw(g, slotName, nameX, rowY, 20);
                        } else {
                            this.font.draw(g, slotName, nameX, rowY, 20);
                        }
                    }

                    g.setClip(0, this.listY, 320, this.listHeight);
                    // Values are drawn with anchor 24, TOP|RIGHT, ending at x 280.
                    if(this.menuType == 4 && this.game.mode == 0 && row == 4) {
                        this.font.draw(g, this.game.formatMoney(values[row]), 280, rowY, 24);
                    } else if(this.menuType == 7 && this.game.selected == row) {
                        this.highlightFont.draw(g, Integer.toString(values[row]), 280, rowY, 24);
                    } else {
                        this.font.draw(g, Integer.toString(values[row]), 280, rowY, 24);
                    }

                    g.setClip(0, 0, 320, 240);
                }
                break;
            }
            case 6:
                // The whole screen is filled, itemImages[0] is the background, and every grid cell
                // shows its two characters either side of the cell point using VCENTER|RIGHT and
                // VCENTER|LEFT anchors.
                g.setColor(2898508);
                g.fillRect(0, 0, 320, 240);
                g.drawImage(this.itemImages[0], 0, 0, 20);

                for(int gridRowIdx = 0; gridRowIdx < 7; ++gridRowIdx) {
                    for(int col = 0; col < 5; ++col) {
                        char firstCh = this.charGrid[gridRowIdx][col << 1];
                        char secondCh = this.charGrid[gridRowIdx][(col << 1) + 1];
                        String firstChar = new Character(firstCh).toString();
                        String secondChar = new Character(secondCh).toString();
                        // In subType 2 the selected cell blinks the character at charIndex, whose
                        // parity says left or right, and draws itemImages[1] over the cell as a
                        // cursor.
                        if(this.subType == 2 && gridRowIdx == this.gridRow && col == this.gridCol) {
                            if(!this.blinkOn || this.charIndex % 2 != 0) {
                                this.font.draw(g, firstChar, this.gridColX[col], this.gridRowY[gridRowIdx], 10);
                            }

                            if(!this.blinkOn || this.charIndex % 2 != 1) {
                                this.font.draw(g, secondChar, this.gridColX[col], this.gridRowY[gridRowIdx], 6);
                            }

                            g.drawImage(this.itemImages[1], this.gridColX[col], this.gridRowY[gridRowIdx], 3);
                        } else if(firstCh == '0' && secondCh == '0') {
                            this.font.draw(g, ".", this.gridColX[col], this.gridRowY[gridRowIdx], 10);
                            this.font.draw(g, ".", this.gridColX[col], this.gridRowY[gridRowIdx], 6);
                        } else {
                            this.font.draw(g, firstChar, this.gridColX[col], this.gridRowY[gridRowIdx], 10);
                            this.font.draw(g, secondChar, this.gridColX[col], this.gridRowY[gridRowIdx], 6);
                        }
                    }
                }

                if(this.subType == 1) {
                    // The label is centred between the last grid row plus 14 and the bottom: (240
                    // + 218 + 14) / 2 = 236.
                    this.font.draw(g, this.itemLabels[0], 160, 240 + this.gridRowY[6] + 14 >> 1, 3);
                }
                break;
            case 8: {
                // The header is the title followed by up to four page numbers, the current one
                // highlighted with arrows at the ends when more pages exist either way.
                if(this.titleId != 0 && this.titleId != -1) {
                    String headerWithPage = this.game.strings[this.titleId];
                    char[] headerChars = headerWithPage.toCharArray();
                    int pageCount;
                    if(this.subType != 11 && this.subType != 3) {
                        // Pages are ceil(totalItems / 7) capped at 4; for subTypes 3 and 11 pages
                        // before pageOffset are left out, so 30 items with pageOffset 4 show (36 /
                        // 7) - 4 = 1 page number.
                        pageCount = Math.min((this.totalItems + 6) / 7, 4);
                    } else {
                        pageCount = Math.min((this.totalItems + 6) / 7 - this.pageOffset, 4);
                    }

                    for(int pageIdx = 0; pageIdx < pageCount; ++pageIdx) {
                        // headerWithPage is built only to measure the whole header so it can be
                        // centred.
                        headerWithPage = new StringBuffer().append(headerWithPage).append(" ").append(Integer.toString(pageIdx + this.pageOffset + 1)).toString();
                    }

                    int headerWidth = this.font.stringWidth(headerWithPage);
                    int headerY = this.game.titleImage.getHeight() + 2;
                    this.font.draw(g, headerChars, 320 - headerWidth >> 1, headerY, 20);
                    int headerTextX = this.font.measureChars(headerChars, 0);
                    int nextPageY = headerY + (this.font.textHeight(headerChars) >> 1);

                    for(int pageIdx = 0; pageIdx < pageCount; ++pageIdx) {
                        String pageLabel = new StringBuffer().append(" ").append(Integer.toString(pageIdx + this.pageOffset + 1)).toString();
                        if(this.pageIndex == pageIdx) {
                            this.highlightFont.draw(g, pageLabel, (320 - headerWidth >> 1) + headerTextX, headerY, 20);
                            // The left arrow is hidden only on the very first page overall.
                            if(pageIdx + this.pageOffset != 0) {
                                this.game.sprite.draw(g, (320 - headerWidth >> 1) - 2, nextPageY, 4, 0, 10);
                            }

                            boolean showNextPageArrow = false;
                            if(this.subType != 11 && this.subType != 3) {
                                // For the other subtypes the right arrow shows unless the last
                                // page is selected, or when totalItems is 28; for subTypes 3 and
                                // 11 it also shows on the fourth page while more items follow.
                                if(this.pageIndex != pageCount - 1 || this.totalItems == 28) {
                                    showNextPageArrow = true;
                                }
                            } else if(this.pageIndex != pageCount - 1 || this.pageIndex == 3 && (this.pageIndex + this.pageOffset + 1) * 7 < this.totalItems) {
                                showNextPageArrow = true;
                            }

                            if(showNextPageArrow) {
                                this.game.sprite.draw(g, (320 + headerWidth >> 1) + 2, nextPageY, 12, 0, 6);
                            }
                        } else {
                            this.font.draw(g, pageLabel, (320 - headerWidth >> 1) + headerTextX, headerY, 20);
                        }

                        // headerTextX moves along so each page number follows the previous one.
                        headerTextX += this.font.stringWidth(pageLabel);
                    }
                }

                g.setClip(0, this.listY, 320, this.listHeight);

                for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                    // game.itemImages is rebuilt by reloadPage(); when row 0 has no image,
                    // strings[2] is centred on the screen instead.
                    if(this.game.itemImages[row] == null) {
                        if(row == 0) {
                            this.font.draw(g, this.game.strings[2], 160, 120, 3);
                        }
                    } else {
                        int width = this.game.itemImages[row].getWidth();
                        int height = this.game.itemImages[row].getHeight();
                        // Images are centred 25 px below the row's top, and rows other than the
                        // cursor get a thin frame.
                        int imageY = scrollOffsetY + this.rowStep * row + 25;
                        g.drawImage(this.game.itemImages[row], 160, imageY, 3);
                        if(row != this.cursor) {
                            g.setColor(6530493);
                            g.drawRect(160 - (width >> 1) + 1, imageY - (height >> 1), width - 2, height);
                            g.drawRect(160 - (width >> 1), imageY - (height >> 1) + 1, width, height - 2);
                        }
                    }
                }

                g.setClip(0, 0, 320, 240);
                // The selection frame is drawn after the clip is reset so it can overlap the list
                // edges.
                if(this.game.itemImages[this.cursor] != null) {
                    g.setColor(16250624);
                    g.drawRect(160 - (this.game.itemImages[this.cursor].getWidth() >> 1) - 2, scrollOffsetY + this.rowStep * this.cursor + 1, this.game.itemImages[this.cursor].getWidth() + 3, this.game.itemImages[this.cursor].getHeight() + 1);
                    g.drawRect(160 - (this.game.itemImages[this.cursor].getWidth() >> 1) - 1, scrollOffsetY + this.rowStep * this.cursor, this.game.itemImages[this.cursor].getWidth() + 1, this.game.itemImages[this.cursor].getHeight() + 3);
                }
                break;
            }
            case 10: {
                Vector lines = new Vector();
                // itemIds holds three ids per slot; entry 3 * cursor + 1 is the title and 3 *
                // cursor + 2 the description shown when there is no audio.
                int contentHeight = this.itemImages[this.cursor].getHeight();
                lines.addElement(this.font.wrap(this.game.strings[this.itemIds[3 * this.cursor + 1]], 310));
                if(this.game.hasAudio) {
                    if(this.game.audioClips[this.cursor][0] != null) {
                        // With audio the second line is strings[517 + cursor], added only when the
                        // slot has a first clip.
                        lines.addElement(this.font.wrap(this.game.strings[517 + this.cursor], 298));
                    }
                } else {
                    lines.addElement(this.font.wrap(this.game.strings[this.itemIds[3 * this.cursor + 2]], 298));
                }

                for(int lineIdx = 0; lineIdx < lines.size(); ++lineIdx) {
                    contentHeight += this.font.textHeight((char[])lines.elementAt(lineIdx));
                }

                // The image and text block is centred between listTop and listBottom but never
                // starts above listTop.
                int imageY = Math.max(this.listTop, this.listTop + this.listBottom - contentHeight >> 1);
                int arrowShift = this.game.tick % 4;
                g.drawImage(this.itemImages[this.cursor], 160, imageY, 17);
                int height = this.itemImages[this.cursor].getHeight();
                // Side arrows are drawn only when there is more than one slot to switch to.
                if(this.game.slotCount > 1) {
                    int width = this.itemImages[this.cursor].getWidth();
                    this.game.sprite.draw(g, (320 - width >> 1) - 10 - arrowShift, imageY + (height >> 1), 4, 0, 3);
                    this.game.sprite.draw(g, (320 + width >> 1) + 10 + arrowShift, imageY + (height >> 1), 12, 0, 3);
                }

                int textY = imageY + height;
                char[] titleChars = (char[])lines.elementAt(0);
                this.font.draw(g, titleChars, 160, textY, 17);
                textY += this.font.textHeight(titleChars);
                if(this.game.hasAudio) {
                    if(this.game.audioClips[this.cursor][0] != null) {
                        char[] clipChars = (char[])lines.elementAt(1);
                        if(this.emptyFlag == 0) {
                            this.highlightFont.draw(g, clipChars, 160, textY, 17);
                        } else {
                            this.font.draw(g, clipChars, 160, textY, 17);
                        }
                    }
                    break;
                }

                // Without audio the description is highlighted and framed by arrows pointing
                // inward, frames 12 on the left and 4 on the right.
                char[] descChars = (char[])lines.elementAt(1);
                this.highlightFont.draw(g, descChars, 160, textY, 17);
                int textWidth = this.highlightFont.measureChars(descChars, 0);
                int arrowY = textY + (this.highlightFont.textHeight(descChars) >> 1);
                this.game.sprite.draw(g, (320 - textWidth >> 1) - 10, arrowY, 12, 0, 3);
                this.game.sprite.draw(g, (320 + textWidth >> 1) + 10, arrowY, 4, 0, 3);
                break;
            }
            case 11: {
                SettingsScreen screen = GameContext.currentScreen;
                // Icons sit in rows 90 / (iconRows + 1) apart starting below y 30, four per row at
                // x 40, 120, 200 and 280.
                int rowGap = 90 / (this.iconRows + 1);
                // The cap is worked out the same way as in setup(), so the row count and the icons
                // drawn agree.
                int iconCap = 8;
                if(!GameContext.checkFlag((byte)1)) {
                    iconCap = 4;
                    if(GameContext.qualityLevel >= 4) {
                        iconCap = 5;
                    }
                }

                int iconRow = 0;
                int iconY = 30 + rowGap;
                int iconIdx = 0;

                while(iconRow < this.iconRows) {
                    int iconsInRow = 0;
                    int iconX = 40;

                    for(; iconsInRow < 4 && iconIdx < iconCap; ++iconIdx) {
                        // With a cap of 5 the fifth icon is the frame for qualityLevel (4 or
                        // more); after it iconIdx is at least 5 and the loop ends.
                        if(iconCap == 5 && iconIdx == 4) {
                            iconIdx = GameContext.qualityLevel;
                        }

                        screen.sprites.draw(g, iconX, iconY, iconIdx, 0, 3);
                        if(iconIdx == SettingsScreen.selectedRow) {
                            this.game.drawSelectedIcon(g, this.game.selectedIconX, screen.metrics.width + 1 >> 1, iconX, iconY);
                        }

                        // With hints on, a marker is drawn on every icon except the first and the
                        // one for qualityLevel.
                        if(Prefs.showHints && iconIdx > 0 && iconIdx != GameContext.qualityLevel) {
                            g.drawImage(GameContext.cursorImage, iconX + (screen.sprites.frameWidth >> 1), iconY - (screen.sprites.frameHeight >> 1), 20);
                        }

                        ++iconsInRow;
                        iconX += 80;
                    }

                    ++iconRow;
                    iconY += rowGap;
                }

                // The box below shows title strings[349 + selectedRow] and description strings[357
                // + selectedRow] over three nested rounded rectangles.
                String dialogText = this.game.strings[357 + SettingsScreen.selectedRow];
                g.setColor(2507088);
                g.fillRoundRect(28, 118, 264, 100, 8, 8);
                g.setColor(1819098);
                g.fillRoundRect(29, 119, 262, 98, 8, 8);
                g.setColor(3767188);
                g.fillRoundRect(30, 120, 260, 96, 8, 8);
                char[] dialogChars = this.font.wrap(dialogText, 256);
                this.font.draw(g, dialogChars, 160, 168, 3);
                this.highlightFont.draw(g, this.game.strings[349 + SettingsScreen.selectedRow], 160, 125, 17);
                break;
            }
            case 12: {
                // Labels are centred vertically around y 160: three labels with glyphHeight 12 and
                // lineHeight 14 start at 160 - 26 = 134 and continue at 160 and 186.
                int labelY = 160 - (this.itemLabels.length - 1) * (this.font.glyphHeight + this.font.lineHeight) / 2;

                for(int row = 0; row < this.itemLabels.length; ++row) {
                    if(row == this.cursor) {
                        this.highlightFont.draw(g, this.itemLabels[row], 160, labelY, 17);
                    } else {
                        this.font.draw(g, this.itemLabels[row], 160, labelY, 17);
                    }

                    labelY += this.font.glyphHeight + this.font.lineHeight;
                }
                break;
            }
            case 13:
                if(this.subType == 38) {
                    // 5 rank icons, or 2 when flag 2 is unset; a rankCap of 2 or more gives 3
                    // whatever the flag, the same rule as in load().
                    int iconCount = 5;
                    if(!GameContext.checkFlag((byte)2)) {
                        iconCount = 2;
                    }

                    if(GameContext.rankCap >= 2) {
                        iconCount = 3;
                    }

                    // The first drawn icon is cursor - rankPage. navigate() keeps rankPage
                    // between 0 and 2.
                    int iconIdx = this.cursor - this.rankPage;
                    int shown = 0;
                    // Up to three icons are drawn with HCENTER|TOP anchors, the middle one at x
                    // 160.
                    int iconX = 160 - this.iconWidth - this.iconGap;

                    while(shown < 3 && iconIdx < iconCount) {
                        g.drawImage(this.rankIcons[iconIdx], iconX, 40, 17);
                        // Hint markers skip the first icon, the one for rankCap and, with three
                        // icons, the third.
                        if(Prefs.showHints && iconIdx != 0 && iconIdx != GameContext.rankCap && (iconCount != 3 || iconIdx != 2)) {
                            g.drawImage(GameContext.cursorImageAlt, iconX, 40 + (this.rankIcons[iconIdx].getHeight() >> 1), 3);
                        }

                        // Icons other than the selected one are covered by the dimming overlay
                        // made in load().
                        if(iconIdx != this.cursor) {
                            g.drawImage(this.dimmedRankImage, iconX, 40, 17);
                        }

                        ++iconIdx;
                        ++shown;
                        iconX += this.iconWidth + this.iconGap;
                    }

                    if(this.cursor > 0) {
                        // Mirrored, the same arrow image points left. Anchor 6 is VCENTER|LEFT.
                        g.drawRegion(this.rankArrow, 0, 0, this.rankArrow.getWidth(), this.rankArrow.getHeight(), Sprite.TRANS_MIRROR, this.iconGap >> 1, 40 + (this.rankIcons[0].getHeight() >> 1), 6);
                    }

                    // The right arrow is anchored VCENTER|RIGHT, half an iconGap from the right
                    // edge.
                    if(this.cursor < iconCount - 1) {
                        g.drawImage(this.rankArrow, 320 - (this.iconGap >> 1), 40 + (this.rankIcons[0].getHeight() >> 1), 10);
                    }

                    int rank = this.cursor;
                    // With three icons the third stands for rankCap, so its title and description
                    // use rankCap's strings.
                    if(iconCount == 3 && this.cursor == 2) {
                        rank = GameContext.rankCap;
                    }

                    this.highlightFont.draw(g, this.game.strings[373 + rank], 160, this.titleY, 17);
                    char[] rankChars = this.font.wrap(this.game.strings[378 + rank], 240);
                    this.font.draw(g, rankChars, 160, this.subtitleY, 17);
                    break;
                }

                // While the settings screen is busy, the big icon and the texts for
                // SettingsScreen.dialogIndex replace the rest of the menu.
                if(SettingsScreen.busy) {
                    if(this.dialogReady) {
                        g.drawImage(this.bigIcon, 160, 40, 17);
                        this.highlightFont.draw(g, this.game.strings[373 + SettingsScreen.dialogIndex], 160, this.titleY, 17);
                        char[] rankChars = this.font.wrap(this.game.strings[378 + SettingsScreen.dialogIndex], 240);
                        this.font.draw(g, rankChars, 160, this.subtitleY, 17);
                    }
                    break;
                }

                // Perk page: the selected thumbnail's pageFlags value gives up to two perks and
                // four stat levels, shown in a box over the thumbnail strip.
                if(this.subType == 36) {
                    if(this.dialogReady) {
                        int[] perkBits = new int[2];
                        int[] perkTexts = new int[2];
                        int perkCount = 0;
                        int[] levels = new int[4];

                        // The extra += 2 below bit 10 means bits 2, 5, 8, 11 and 12 to 19 are
                        // examined, exactly the bits with a text in the switch.
                        for(int bit = 2; perkCount < 2 && bit < 20; ++bit) {
                            if((this.pageFlags[this.cursor] & 1 << bit) != 0) {
                                perkBits[perkCount] = bit;
                                // Bits that Dialog.bitIndex maps to a stat group set that group's
                                // level to the full 3.
                                int group = Dialog.bitIndex(1 << bit);
                                if(group >= 0) {
                                    levels[group] = 3;
                                }

                                switch(1 << bit) {
                                    case 4:
                                        perkTexts[perkCount] = 485;
                                        break;
                                    case 32:
                                        perkTexts[perkCount] = 486;
                                        break;
                                    case 256:
                                        perkTexts[perkCount] = 487;
                                        break;
                                    case 2048:
                                        perkTexts[perkCount] = 488;
                                        break;
                                    case 4096:
                                        perkTexts[perkCount] = 489;
                                        break;
                                    case 8192:
                                        perkTexts[perkCount] = 490;
                                        break;
                                    case 16384:
                                        perkTexts[perkCount] = 491;
                                        break;
                                    case 32768:
                                        perkTexts[perkCount] = 492;
                                        break;
                                    case 65536:
                                        perkTexts[perkCount] = 493;
                                        break;
                                    case 131072:
                                        perkTexts[perkCount] = 494;
                                        break;
                                    case 262144:
                                        perkTexts[perkCount] = 495;
                                        break;
                                    case 524288:
                                        perkTexts[perkCount] = 496;
                                        break;
                                    default:
                                        break;
                                }

                                ++perkCount;
                            }

                            if(bit < 10) {
                                bit += 2;
                            }
                        }

                        // With fewer than two perks, bits 0 to 11 are read as four groups of three
                        // levels and the highest set level wins; bit 7 gives group 2, level 2.
                        if(perkCount < 2) {
                            for(int bit = 0; bit < 12; ++bit) {
                                if((this.pageFlags[this.cursor] & 1 << bit) != 0) {
                                    int group = bit / 3;
                                    int level = bit % 3 + 1;
                                    if(levels[group] < level) {
                                        levels[group] = level;
                                    }
                                }
                            }
                        }

                        g.setColor(3767188);
                        g.fillRect(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
                        g.setClip(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
                        g.setClip(0, 0, 320, 240);
                        g.setColor(1819098);
                        g.drawRect(this.dialogX - 1, this.dialogY, this.dialogWidth + 2, this.dialogHeight);
                        g.drawRect(this.dialogX, this.dialogY + 1, this.dialogWidth, this.dialogHeight - 2);
                        this.dialogLabels = new String[2];
                        this.dialogChars = new char[2][];
                        int textY = this.dialogY + 4;
                        textY += 6;
                        // On screen 86 the first thumbnail shows strings[500] instead of perks.
                        if(this.screenType == 86 && this.cursor == 0) {
                            int messageY = textY + this.game.fontSmallHl.glyphHeight;
                            char[] messageChars = this.game.fontLarge.wrap(this.game.strings[500], this.font.maxWidth - this.textPad);
                            this.game.fontLarge.draw(g, messageChars, 159, messageY, 3);
                        } else {
                            g.setClip(this.dialogX, this.dialogY + 1, this.dialogWidth, this.dialogHeight - 2);
                            // With at most one perk the text is raised 5 px; with two it scrolls
                            // up one pixel per frame from 40 px below through 89 px above, then
                            // wraps.
                            if(perkCount <= 1) {
                                textY -= 5;
                            } else {
                                textY -= this.scrollTick;
                                ++this.scrollTick;
                                if(this.scrollTick >= 90) {
                                    this.scrollTick = -40;
                                }
                            }

                            boolean anyPerk = false;

                            for(int perkIdx = 0; perkIdx < perkCount; ++perkIdx) {
                                anyPerk = true;
                                // Each perk shows its name strings[397 + bit], its icon frame and
                                // its description wrapped to dialogWidth - 40, and the next perk
                                // starts at least 40 px lower.
                                this.game.fontSmallHl.draw(g, this.game.strings[397 + perkBits[perkIdx]], this.dialogX + 10, textY, 20);
                                int descY = textY + this.game.fontSmallHl.glyphHeight;
                                GameContext.currentScreen.iconFont.draw(g, this.dialogX + 20, descY + 4, perkBits[perkIdx], 0, 17);
                                if(this.dialogLabels[perkIdx] == null || !this.dialogLabels[perkIdx].equals(this.game.strings[perkTexts[perkIdx]])) {
                                    this.dialogLabels[perkIdx] = this.game.strings[perkTexts[perkIdx]];
                                    this.dialogChars[perkIdx] = this.game.fontSmall.wrap(this.dialogLabels[perkIdx], this.dialogWidth - 40);
                                }

                                this.game.fontSmall.draw(g, this.dialogChars[perkIdx], this.dialogX + 40, descY, 20);
                                textY = descY + Math.max(40, this.game.fontSmall.textHeight(this.dialogChars[perkIdx]));
                            }

                            if(!anyPerk) {
                                int noneY = textY + (this.game.fontSmallHl.glyphHeight << 1);
                                this.game.fontSmallHl.draw(g, this.game.strings[527], this.dialogX + 40, noneY, 20);
                            }
                        }

                        g.setClip(0, 0, 320, 240);
                        // Up to three 50 px thumbnails are drawn spacing = 320 / (count + 1) apart
                        // starting at spacing - 25, so with three they centre on 80, 160 and 240.
                        int shownCount = Math.min(3, this.pageImages.length);
                        int spacing = 320 / (shownCount + 1);
                        // The first drawn thumbnail is cursor - pickPage, which navigate() keeps
                        // inside the array.
                        int pageIdx = this.cursor - this.pickPage;
                        int shown = 0;
                        int pageX = spacing - 25;

                        while(shown < shownCount) {
                            g.drawImage(this.pageImages[pageIdx], pageX, 34, 20);
                            if(pageIdx != this.cursor) {
                                g.drawImage(this.dimmedImage, pageX, 34, 20);
                            }

                            ++pageIdx;
                            ++shown;
                            pageX += spacing;
                        }

                        // The arrows sit in the middle of the margin left of the first thumbnail,
                        // (spacing - 25) / 2, and mirrored at the right.
                        int arrowX = spacing - 25 >> 1;
                        if(this.cursor > 0) {
                            g.drawRegion(this.pageArrow, 0, 0, this.pageArrow.getWidth(), this.pageArrow.getHeight(), Sprite.TRANS_MIRROR, arrowX, 74, 6);
                        }

                        if(this.cursor < this.pageImages.length - 1) {
                            g.drawImage(this.pageArrow, 320 - arrowX, 74, 10);
                        }

                        if(this.screenType != 86 || this.cursor > 0) {
                            this.highlightFont.draw(g, this.pageData[0][this.cursor], 160, 129, 17);
                        }

                        // Four stats in a 2 x 2 layout: labels right-aligned at x 110 and 202,
                        // each followed by three 7 x 6 blocks 8 px apart, filled while the level
                        // is above the block index.
                        int statY = 129 + (this.highlightFont.glyphHeight + 2);
                        int barX = 110;
                        int barY = statY + this.font.glyphHeight - 6;
                        if(this.screenType != 86 || this.cursor > 0) {
                            int lineGap = this.font.glyphHeight + 4;
                            this.font.draw(g, this.game.strings[477], 110, statY, 24);
                            this.font.draw(g, this.game.strings[478], 110, statY + lineGap, 24);
                            barX += 4;

                            for(int level = 0; level < 3; ++level) {
                                if(levels[0] > level) {
                                    g.setColor(8048479);
                                    g.fillRect(barX, barY, 7, 6);
                                    g.setColor(1200896);
                                    g.fillRect(barX + 1, barY + 1, 5, 4);
                                } else {
                                    g.setColor(11053224);
                                    g.fillRect(barX, barY, 7, 6);
                                    g.setColor(7303023);
                                    g.fillRect(barX + 1, barY + 1, 5, 4);
                                }

                                if(levels[1] > level) {
                                    g.setColor(8048479);
                                    g.fillRect(barX, barY + lineGap, 7, 6);
                                    g.setColor(1200896);
                                    g.fillRect(barX + 1, barY + lineGap + 1, 5, 4);
                                } else {
                                    g.setColor(11053224);
                                    g.fillRect(barX, barY + lineGap, 7, 6);
                                    g.setColor(7303023);
                                    g.fillRect(barX + 1, barY + lineGap + 1, 5, 4);
                                }

                                barX += 8;
                            }

                            int rightBarX = 202;
                            this.font.draw(g, this.game.strings[479], 202, statY, 24);
                            this.font.draw(g, this.game.strings[480], 202, statY + lineGap, 24);
                            rightBarX += 4;

                            for(int level = 0; level < 3; ++level) {
                                if(levels[2] > level) {
                                    g.setColor(8048479);
                                    g.fillRect(rightBarX, barY, 7, 6);
                                    g.setColor(1200896);
                                    g.fillRect(rightBarX + 1, barY + 1, 5, 4);
                                } else {
                                    g.setColor(11053224);
                                    g.fillRect(rightBarX, barY, 7, 6);
                                    g.setColor(7303023);
                                    g.fillRect(rightBarX + 1, barY + 1, 5, 4);
                                }

                                if(levels[3] > level) {
                                    g.setColor(8048479);
                                    g.fillRect(rightBarX, barY + lineGap, 7, 6);
                                    g.setColor(1200896);
                                    g.fillRect(rightBarX + 1, barY + lineGap + 1, 5, 4);
                                } else {
                                    g.setColor(11053224);
                                    g.fillRect(rightBarX, barY + lineGap, 7, 6);
                                    g.setColor(7303023);
                                    g.fillRect(rightBarX + 1, barY + lineGap + 1, 5, 4);
                                }

                                rightBarX += 8;
                            }
                        }

                        // The box is always confirmable here, so footer 3 is set every frame.
                        this.footerId = 3;
                        if(SettingsScreen.showHelp) {
                            Banner.draw(g, this.font, this.game.strings[533]);
                        }
                    }
                    break;
                }

                // Second name entry: like subType 44 but inside the dialog box at dialogX, with
                // strings[501] above and label strings[502] centred at x 131.
                if(this.subType == 43) {
                    if(this.dialogReady) {
                        g.setColor(3767188);
                        g.fillRect(this.dialogX, 150, 216, 60);
                        g.setClip(this.dialogX, 150, 216, 60);
                        g.setClip(0, 0, 320, 240);
                        g.setColor(1819098);
                        g.drawRect(this.dialogX - 1, 150, 218, 60);
                        g.drawRect(this.dialogX, 151, 216, 58);
                        this.dialogLabels = new String[2];
                        this.dialogChars = new char[2][];
                        String dialogText = this.game.strings[501];
                        if(this.itemLabels != null) {
                            dialogText = GameContext.fill(dialogText, this.itemLabels);
                        }

                        char[] dialogWrappedText = this.game.fontLarge.wrap(dialogText, this.font.maxWidth - this.textPad);
                        this.game.fontLarge.draw(g, dialogWrappedText, 160 + this.listOffsetX, 60, 17);
                        int labelY = 150 + this.game.fontLarge.glyphHeight;
                        int inputX = 131 - this.game.fontLarge.stringWidth("wwww");
                        this.game.fontLarge.draw(g, this.game.strings[502], 131, labelY, 17);
                        int inputY = labelY + (this.game.fontLarge.glyphHeight + (this.game.fontLarge.glyphHeight >> 1));
                        this.game.fontLarge.draw(g, this.game.inputText.toString(), inputX, inputY, 20);
                        if(this.game.inputText.toString().equals("")) {
                            this.footerId = 6;
                        } else {
                            this.footerId = 3;
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        if(currentTimeMillis - this.game.blinkDeadline >= 300L) {
                            this.game.blinkDeadline = currentTimeMillis + 300L;
                        }

                        if(this.game.blinkDeadline <= currentTimeMillis) {
                            int caretX = inputX;
                            if(this.game.cursorPos > 0) {
                                caretX += this.game.fontLarge.stringWidth(this.game.inputText.toString().substring(0, this.game.cursorPos));
                            }

                            this.game.fontLarge.draw(g, "_", caretX, inputY, 20);
                        }
                    }
                    break;
                }

                // Subtype 39 draws the credits; any subtype without a branch here draws nothing in
                // menuType 13.
                if(this.subType != 34 && this.subType != 35) {
                    if(this.subType == 39) {
                        this.game.drawCredits(g);
                    }
                    break;
                }

                if(this.dialogReady) {
                    int pageY;
                    // Subtype 35 adds a prompt at a third of dialogY and puts the strip at three
                    // quarters of dialogY; subType 34 puts it at half.
                    if(this.subType == 35) {
                        int promptY = this.dialogY / 3;
                        char[] promptChars = this.highlightFont.wrap(this.game.strings[388], 240);
                        this.highlightFont.draw(g, promptChars, 160, promptY, 17);
                        pageY = this.dialogY - (this.dialogY >> 2);
                    } else {
                        pageY = this.dialogY >> 1;
                    }

                    int shownCount = Math.min(3, this.pageImages.length);
                    int spacing = 320 / (shownCount + 1);
                    int pageIdx = this.cursor - this.pickPage;
                    int shown = 0;
                    int pageX = spacing - 25;

                    while(shown < shownCount) {
                        g.drawImage(this.pageImages[pageIdx], pageX, pageY, 20);
                        if(pageIdx != this.cursor) {
                            g.drawImage(this.dimmedImage, pageX, pageY, 20);
                        }

                        ++pageIdx;
                        ++shown;
                        pageX += spacing;
                    }

                    int arrowX = spacing - 25 >> 1;
                    if(this.cursor > 0) {
                        g.drawRegion(this.pageArrow, 0, 0, this.pageArrow.getWidth(), this.pageArrow.getHeight(), Sprite.TRANS_MIRROR, arrowX, pageY + 40, 6);
                    }

                    if(this.cursor < this.pageImages.length - 1) {
                        g.drawImage(this.pageArrow, 320 - arrowX, pageY + 40, 10);
                    }

                    // The selected page's name goes 90 px below the strip top.
                    pageY += 90;
                    this.highlightFont.draw(g, this.pageData[0][this.cursor], 160, pageY, 17);
                    int nameHeight = this.highlightFont.glyphHeight;
                    if(SettingsScreen.selectedNames[this.cursor][0] != null && SettingsScreen.selectedNames[this.cursor][1] != null) {
                        // When the selected names equal the defaults and a rank code exists,
                        // strings[497] and the code are shown; otherwise strings[498], placed
                        // lower for subType 34 than for 35.
                        if(SettingsScreen.rankCodes[this.cursor] != -1 && SettingsScreen.selectedNames[this.cursor][0].equals(SettingsScreen.defaultNames[this.cursor]) && SettingsScreen.selectedNames[this.cursor][1].equals(SettingsScreen.defaultValues[this.cursor])) {
                            this.font.draw(g, new StringBuffer().append(this.game.strings[497]).append(SettingsScreen.rankCodes[this.cursor]).toString(), 160, pageY + this.highlightFont.glyphHeight, 17);
                            pageY += 10 + 3 * nameHeight;
                        } else {
                            if(this.subType == 35) {
                                pageY += 10 + nameHeight;
                            } else {
                                pageY += 10 + 3 * nameHeight;
                            }

                            this.font.draw(g, this.game.strings[498], 160, pageY + this.highlightFont.glyphHeight, 17);
                        }
                    }

                    int hintY = pageY + (10 + (this.font.glyphHeight << 1));
                    if(SettingsScreen.selectedNames[this.cursor][0] != null) {
                        this.font.draw(g, this.game.strings[387], 160, hintY, 17);
                    }

                    SettingsScreen screen = GameContext.currentScreen;
                    // Only one notice banner shows, in the order notice1, warningMisc, notice3.
                    if(screen.warningMisc || screen.notice1 || screen.notice3) {
                        if(screen.notice1) {
                            Banner.draw(g, this.highlightFont, this.game.strings[390]);
                        } else if(screen.warningMisc) {
                            Banner.draw(g, this.highlightFont, this.game.strings[383]);
                        } else if(screen.notice3) {
                            Banner.draw(g, this.highlightFont, this.game.strings[389]);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The global banner is drawn on top of every branch that did not return early.
        if(SettingsScreen.showBanner) {
            Banner.draw(g, this.highlightFont, this.game.strings[372]);
        }
    }

    /**
     * Works out the list geometry from the fonts, title, preview, footer and itemCount, and resets
     * cursor and scroll. Every title, preview or item-count change reruns it through setTitleId(),
     * setPreview(), load() and reloadPage(). Menu type 10 keeps its cursor and its previous list
     * fields.
     */
    final void layout(int itemCount) {
        if(this.menuType != 10) {
            this.cursor = 0;
        }

        this.scrollOffset = 0;
        this.itemCount = itemCount;
        // Image rows in menuType 8 are two lines or 50 px, whichever is taller; subType 25 rows
        // are two lines of text.
        this.rowStep = this.menuType == 8 ? Math.max(50, this.font.lineHeight << 1) : this.font.lineHeight;
        if(this.menuType == 0 && this.subType == 25) {
            this.rowStep <<= 1;
        }

        // The list starts 2 px below the title image, and 37 px lower when a preview is shown
        // above it.
        this.listTop = this.game.titleImage.getHeight() + 2;
        if(this.previewImage != null && this.menuType != 10) {
            this.listTop += 37;
        }

        if(this.titleId != 0 && this.menuType != 10) {
            // A title too tall for the space left by the rows takes that whole space and gets
            // one-element marquee arrays; paint() then scrolls it.
            if(this.font.textHeight(this.font.wrap(this.game.strings[this.titleId], this.font.maxWidth)) > 240 - this.game.titleImage.getHeight() - this.game.footerImage.getHeight() - 3 - this.rowStep * this.itemIds.length) {
                this.listTop += 240 - this.game.titleImage.getHeight() - this.game.footerImage.getHeight() - 3 - this.rowStep * this.itemIds.length;
                this.scrollOffsets = new int[1];
                this.scrollTimers = new byte[1];
            } else if(this.menuType == 8) {
                // Menu type 8 leaves half a title height extra below the title for the page
                // header.
                this.listTop += this.font.textHeight(this.font.wrap(this.game.strings[this.titleId], this.font.maxWidth)) * 3 >> 1;
            } else {
                this.listTop += this.font.textHeight(this.font.wrap(this.game.strings[this.titleId], this.font.maxWidth));
            }
        }

        this.listBottom = 240 - this.game.footerImage.getHeight();
        // Subtype 22 keeps room at the bottom for the tallest help text of any item.
        if(this.menuType == 0 && this.subType == 22) {
            int maxHelpHeight = 0;

            for(int idx = 0; idx < this.itemIds.length; ++idx) {
                int helpHeight = this.game.fontLarge.textHeight(this.game.fontLarge.wrap(this.game.strings[this.itemIds[idx] + 1], this.game.fontLarge.maxWidth));
                if(helpHeight > maxHelpHeight) {
                    maxHelpHeight = helpHeight;
                }
            }

            this.listBottom -= maxHelpHeight;
        }

        if(this.menuType == 2 || this.menuType == 3) {
            String text = this.game.strings[this.itemIds[0]];
            if(this.itemLabels != null) {
                text = GameContext.fill(text, this.itemLabels);
            }

            // Text pages scroll by lines, so itemCount becomes the number of rowStep-high lines in
            // the wrapped text.
            this.itemCount = this.font.textHeight(this.font.wrap(text, this.font.maxWidth - this.textPad)) / this.rowStep;
        }

        if(this.menuType != 10) {
            // With listTop 40, listBottom 205 and rowStep 20: 8 rows fit, the 5 spare pixels move
            // listTop to 42 and listBottom to 202, and 12 items give maxScroll 4 and a thumb of
            // 160 / 5 = 32 px.
            this.visibleRows = (this.listBottom - this.listTop) / this.rowStep;
            this.maxScroll = this.itemCount - this.visibleRows > 0 ? this.itemCount - this.visibleRows : 0;
            this.listTop += (this.listBottom - this.listTop) % this.rowStep >> 1;
            this.listBottom = this.listTop + this.visibleRows * this.rowStep;
            this.thumbHeight = Math.max(1, (this.listBottom - this.listTop) / (this.maxScroll + 1));
            // visibleRows is capped to the item count only after the thumb is sized, so a short
            // list draws only its own rows.
            this.visibleRows = Math.min(this.visibleRows, this.itemCount);
            this.listHeight = this.visibleRows * this.rowStep;
        }

        // A list shorter than the area is centred vertically inside it.
        this.listY = this.listTop + (this.listBottom - this.listTop - this.listHeight >> 1);
    }

    /**
     * Prepares the menu for display. It loads images from imageSpecs, rearms the marquee pauses,
     * fills per-type data (labels from pageData, the count-up, grid footers, slot names, the first
     * page, the text cursor, rank images or the dialog thumbnails), and finally resets scrolling.
     * Several branches relayout because they change fonts or the item count.
     */
    final void load() {
        this.itemImages = new Image[this.imageSpecs.length];
        this.animations = new AnimatedImage[this.imageSpecs.length];

        for(int idx = 0; idx < this.imageSpecs.length; ++idx) {
            // A null spec or an id of -1 leaves that image slot null.
            if(this.imageSpecs[idx] != null && this.imageSpecs[idx][0] != -1) {
                this.itemImages[idx] = GameContext.loadImage(this.imageSpecs[idx][0]);
                if(this.imageSpecs[idx][1] > 1) {
                    this.animations[idx] = new AnimatedImage(this.itemImages[idx], this.imageSpecs[idx][1]);
                }
            }
        }

        // Every marquee starts with a 5-tick pause before it moves.
        if(this.scrollTimers != null) {
            for(int idx = 0; idx < this.scrollTimers.length; ++idx) {
                this.scrollTimers[idx] = 5;
            }
        }

        switch(this.menuType) {
            case 0:
                // Subtype 22 shows its items in the alt fonts as upper-case labels and drops the
                // shared subType 41 and 42 dialog objects so they are rebuilt next time.
                if(this.subType == 22) {
                    int localItemCount = this.itemIds.length;
                    this.font = this.game.fontAlt;
                    this.highlightFont = this.game.fontAltHl;
                    this.itemLabels = new String[localItemCount];

                    for(int idx = 0; idx < localItemCount; ++idx) {
                        this.itemLabels[idx] = this.game.strings[this.itemIds[idx]].toUpperCase();
                    }

                    this.layout(localItemCount);
                    if(dialog != null) {
                        dialog = null;
                    }

                    if(dialogImage != null) {
                        dialogImage = null;
                    }
                } else if(this.subType == 20 || this.subType == 21) {
                    int localItemCount = this.pageData[0].length;
                    this.itemLabels = new String[localItemCount];
                    this.itemValues = new int[localItemCount];

                    for(int idx = 0; idx < localItemCount; ++idx) {
                        this.itemLabels[idx] = this.pageData[1][idx];
                        this.itemValues[idx] = Integer.parseInt(this.pageData[0][idx]);
                    }

                    this.layout(localItemCount);
                }

                // The title marquee starts from the top again.
                if(this.scrollOffsets != null) {
                    for(int idx = 0; idx < this.scrollOffsets.length; ++idx) {
                        this.scrollOffsets[idx] = 0;
                    }
                }
                break;
            case 1:
                this.itemCount = this.imageSpecs.length;
                break;
            case 2:
            case 3:
                // A new layout picks up the current text, so itemCount matches its wrapped lines.
                this.layout(this.itemCount);
                break;
            case 4:
                this.introDone = false;
                // The count-up runs for at most 8000 ms.
                this.introEnd = GameContext.now + 8000L;
                break;
            case 6:
                this.charIndex = 0;
                this.gridCol = 0;
                this.gridRow = 0;
                // Subtypes 0 and 1 use footers 5 and 6 in mode 0 and 6 and 4 otherwise; other
                // subtypes use footer 3, with alternate footer 4 outside mode 0.
                if(this.subType != 0 && this.subType != 1) {
                    this.footerId = 3;
                    if(this.game.mode != 0) {
                        this.footerAltId = 4;
                    }
                } else if(this.game.mode == 0) {
                    this.footerId = 5;
                    this.footerAltId = 6;
                } else {
                    this.footerId = 6;
                    this.footerAltId = 4;
                }
                break;
            case 7:
                // Empty slot names are shown as "..."; mode 0 fills slotNames and other modes
                // altSlotNames, ten slots each.
                this.game.settings.apply(true);

                for(int slot = 0; slot < 10; ++slot) {
                    if(this.game.mode == 0) {
                        if(this.game.settings.slotNames[slot].equals("")) {
                            this.game.settings.slotNames[slot] = "...";
                        }
                    } else if(this.game.settings.altSlotNames[slot].equals("")) {
                        this.game.settings.altSlotNames[slot] = "...";
                    }
                }
                break;
            case 8:
                this.pageIndex = 0;
                this.pageOffset = 0;
                this.reloadPage();
                break;
            case 9:
                this.cursor = 0;
                this.charRow = 0;
                this.resetCharCursor();
                if(this.subType == 15) {
                    for(int idx = 0; idx < this.charGrid.length; ++idx) {
                        if((new String(this.charGrid[idx])).trim().length() > 0) {
                            ++this.charRow;
                            if(this.charRow >= this.charGrid.length) {
                                --this.charRow;
                                break;
                            }
                        } else if(this.charRow > 0) {
                            --this.charRow;
                            break;
                        }
                    }

                    this.charIndex = (new String(this.charGrid[this.charRow])).trim().length();
                    // A cursor of 15 or more is pulled back by one so it stays inside the 16-slot
                    // line.
                    if(this.charIndex >= 15) {
                        --this.charIndex;
                    }
                }
                break;
            case 10:
                this.itemCount = this.game.slotCount;
                // setPreview() relays out, and menuType 10 keeps its cursor through layout().
                this.setPreview(this.itemImages[this.cursor]);
                break;
            case 12: {
                int localItemCount = this.pageData[0].length;
                this.font = this.game.fontAlt;
                this.highlightFont = this.game.fontAltHl;
                this.itemLabels = new String[localItemCount];

                for(int idx = 0; idx < localItemCount; ++idx) {
                    this.itemLabels[idx] = this.pageData[0][idx];
                }

                this.layout(localItemCount);
                break;
            }
            case 13:
                // Rank carousel setup: the icon count follows the same rule as paint(), and with
                // three icons the third uses the icon for rankCap.
                if(this.subType == 38) {
                    this.font = this.game.fontSmall;
                    this.highlightFont = this.game.fontAltHl;
                    int iconCount = 5;
                    if(!GameContext.checkFlag((byte)2)) {
                        iconCount = 2;
                    }

                    if(GameContext.rankCap >= 2) {
                        iconCount = 3;
                    }

                    this.rankIcons = new Image[iconCount];

                    for(int i = 0; i < iconCount; ++i) {
                        if(iconCount != 3 || i != 2) {
                            this.rankIcons[i] = GameContext.loadImage(iconIds[i]);
                        } else {
                            this.rankIcons[i] = GameContext.loadImage(iconIds[GameContext.rankCap]);
                        }
                    }

                    this.rankArrow = GameContext.loadImage(209);
                    // Every pixel gets the same ARGB value, making a translucent overlay the size
                    // of the first icon.
                    int[] transparentPixels = new int[this.rankIcons[0].getWidth() * this.rankIcons[0].getHeight()];

                    for(int i = transparentPixels.length - 1; i >= 0; --i) {
                        transparentPixels[i] = 1610612736;
                    }

                    this.dimmedRankImage = Image.createRGBImage(transparentPixels, this.rankIcons[0].getWidth(), this.rankIcons[0].getHeight(), true);
                    this.iconWidth = this.rankIcons[0].getWidth();
                    // iconGap is a quarter of what remains after three icons and two arrows: with
                    // 60 px icons and 16 px arrows, (320 - 180 - 32) / 4 = 27.
                    this.iconGap = 320 - this.iconWidth * 3 - (this.rankArrow.getWidth() << 1) >> 2;
                    this.titleY = 40 + this.rankIcons[0].getHeight() + 5;
                    this.subtitleY = this.titleY + this.highlightFont.glyphHeight + 5;
                    this.rankPage = 0;
                    this.cursor = 0;
                } else if(this.subType != 36 && this.subType != 43) {
                    if(this.subType == 34 || this.subType == 35) {
                        this.pageIndex = 0;
                        this.pageOffset = 0;
                        this.buildDialog();
                    }
                } else {
                    this.font = this.game.fontSmall;
                    this.highlightFont = this.game.fontAltHl;
                    this.buildDialog();
                }
                break;
            default:
                break;
        }

        this.scrollOffset = 0;
        // clampScroll() with scrollOffset 0 brings the cursor into view.
        this.clampScroll();
    }

    /**
     * Clears the image slots but keeps the arrays, so load() can fill them again.
     */
    final void unloadImages() {
        for(int idx = 0; idx < this.imageSpecs.length; ++idx) {
            this.itemImages[idx] = null;
            this.animations[idx] = null;
        }

    }

    /**
     * Scrolls at most one row per call, enough because navigate() moves the cursor one row at a
     * time. The first and last rows snap the list to the top or bottom; otherwise one row of
     * margin is kept: with 5 visible rows and scrollOffset 0, moving to row 4 gives 4 > 3 and
     * scrollOffset 1.
     */
    private void clampScroll() {
        if(this.visibleRows < this.itemCount) {
            if(this.cursor == 0) {
                this.scrollOffset = 0;
            } else if(this.cursor == this.itemCount - 1) {
                this.scrollOffset = this.cursor - (this.visibleRows - 1);
            } else if(this.cursor - this.scrollOffset > this.visibleRows - 2) {
                ++this.scrollOffset;
            } else if(this.scrollOffset > this.cursor - 1) {
                --this.scrollOffset;
            }
        }
    }

    /**
     * Handles movement keys for menuType. Keys are bit masks: in lists 0x202 moves back and 0x8004
     * forward, while 0x808 and 0x2010 move back and forward in carousels and change values. Menu
     * type 0 also applies setting changes, and subType 44 runs the blocking save. Only menuTypes 8
     * and 12 leave the switch with break and reach the shared cursor code at the end.
     */
    final void navigate(int key) {
        switch(this.menuType) {
            case 0:
                if((key & 0x202) != 0) {
                    --this.cursor;
                    if(this.cursor < 0) {
                        // Cursor moves wrap around from first to last row and back.
                        this.cursor = this.itemCount - 1;
                    }

                    this.clampScroll();
                } else if((key & 0x8004) != 0) {
                    this.cursor = ++this.cursor % this.itemCount;
                    this.clampScroll();
                } else if(((key & 0x2010) != 0 || (key & 0x808) != 0) && this.menuType == 0 && this.itemSubIds.length > this.cursor && this.itemSubIds[this.cursor] != null) {
                    switch(this.itemIds[this.cursor]) {
                        case 3:
                            this.game.settings.soundOn = !this.game.settings.soundOn;
                            if(this.game.settings.soundOn) {
                                // Turning sound on sends command 27 in mode 3 and command 5
                                // otherwise; turning it off sends 27 only in mode 3.
                                this.commandSink.send(this.game.mode == 3 ? 27 : 5, this.game.mode == 3);
                                GameContext.screenManager.entries[7].itemValues[0] = 1;
                            } else {
                                if(this.game.mode == 3) {
                                    this.commandSink.send(27);
                                }

                                GameContext.screenManager.entries[7].itemValues[0] = 0;
                            }

                            this.game.settings.refresh();
                            break;
                        case 118:
                            this.game.settings.vibrateOn = !this.game.settings.vibrateOn;
                            // Vibration is stored inverted: value 0 when on.
                            GameContext.screenManager.entries[7].itemValues[1] = this.game.settings.vibrateOn ? 0 : 1;
                            this.game.settings.refresh();
                            break;
                        case 330:
                            this.game.settings.musicOn = !this.game.settings.musicOn;
                            GameContext.screenManager.entries[7].itemValues[2] = this.game.settings.musicOn ? 1 : 0;
                            this.game.settings.refresh();
                            // In mode 1 the music change goes to the current screen's prefs, and
                            // is saved at once when that screen is in mode 1; in mode 0 it goes to
                            // the pending save.
                            if(this.game.mode == 1 && GameContext.currentScreen != null) {
                                SettingsScreen screen = GameContext.currentScreen;
                                screen.prefs.enabled = this.game.settings.musicOn;
                                screen.prefs.dirty = true;
                                if(screen.mode == 1) {
                                    GameContext.saveBytes[0] = (byte)(this.game.settings.musicOn ? 1 : 0);
                                    GameContext.saveSettings(GameContext.saveBytes, 8);
                                }
                                break;
                            }

                            if(this.game.mode == 0 && this.game.pendingSave != null) {
                                this.game.pendingSave.enabled = this.game.settings.musicOn;
                                this.game.pendingSave.dirty = true;
                            }
                            break;
                        case 333:
                            if((key & 0x2010) != 0) {
                                // Difficulty cycles through 0 to 2; adding 2 modulo 3 steps back,
                                // so 0 goes to 2.
                                this.game.settings.difficulty = (this.game.settings.difficulty + 1) % 3;
                            } else {
                                this.game.settings.difficulty = (this.game.settings.difficulty + 2) % 3;
                            }

                            GameContext.screenManager.entries[7].itemValues[3] = this.game.settings.difficulty;
                            this.game.settings.refresh();
                            break;
                        default:
                            break;
                    }
                }

                // On screen 7 the first two rows show footer 6 and the rest footer 3.
                if(this.screenType == 7) {
                    if(this.cursor != 0 && this.cursor != 1) {
                        this.footerId = 3;
                    } else {
                        this.footerId = 6;
                    }
                }
                return;
            case 1:
            case 10:
                if((key & 0x808) != 0 || (key & 0x2010) != 0) {
                    if((key & 0x808) != 0) {
                        --this.cursor;
                        if(this.cursor < 0) {
                            this.cursor = this.itemCount - 1;
                        }

                        this.clampScroll();
                    } else if((key & 0x2010) != 0) {
                        this.cursor = ++this.cursor % this.itemCount;
                        this.clampScroll();
                    }

                    int selectedIdx = this.cursor;
                    // Changing slot updates the preview, which relays out, restores the cursor,
                    // sets emptyFlag from the slot's first clip and updates the footer.
                    if(this.menuType == 10 && this.game.slotCount > 1) {
                        this.setPreview(this.itemImages[this.cursor]);
                        this.cursor = selectedIdx;
                        if(this.game.audioClips[this.cursor][0] == null) {
                            this.emptyFlag = 1;
                        } else {
                            this.emptyFlag = 0;
                        }

                        this.updateButtons();
                    }
                }
                return;
            case 2:
            case 3:
            case 4:
            case 7:
                if(this.subType == 44) {
                    // Confirming a non-empty name starts SaveThread and polls every 100 ms until
                    // it sets game.threadDone, so this call blocks until then; the name check
                    // decides between screens 23 and 24.
                    if((key & 0x20000) != 0) {
                        if(!this.game.inputText.toString().equals("")) {
                            this.game.saveMessage = this.game.fontSmall.wrap(this.game.strings[457], 310);
                            GameContext.introActive = true;
                            this.game.threadDone = false;
                            (new SaveThread(this)).start();

                            while(!this.game.threadDone) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if(GameContext.nameChecker.check(this.game.inputText.toString(), this.game.strings[516])) {
                                GameContext.screenManager.show(23, false);
                            } else {
                                GameContext.screenManager.show(24, false);
                            }

                            GameContext.introActive = false;
                        }
                        return;
                    }

                    // Other keys edit the input text through the game.
                    this.game.handleKey(key);
                    return;
                }

                // Text pages scroll one line per key, clamped between 0 and maxScroll.
                if((key & 0x202) != 0) {
                    --this.scrollOffset;
                    if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if((key & 0x8004) != 0) {
                    ++this.scrollOffset;
                    if(this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                    }
                }
                return;
            case 8:
                // Pages hold 7 items. For subTypes 3 and 11 the header shows four pages at a time:
                // with 40 items, forward from pageIndex 3 at pageOffset 0 goes to pageIndex 0 at
                // pageOffset 4, and back from there returns to pageIndex 3 at pageOffset 0.
                if((key & 0x808) != 0) {
                    if(this.subType != 3 && this.subType != 11) {
                        if(this.pageIndex > 0) {
                            --this.pageIndex;
                            this.reloadPage();
                        }
                    } else if(this.pageIndex > 0) {
                        --this.pageIndex;
                        this.reloadPage();
                    } else if(this.pageOffset > 0) {
                        this.pageIndex = 3;
                        this.pageOffset -= 4;
                        this.reloadPage();
                    }
                } else if((key & 0x2010) != 0) {
                    if(this.subType != 3 && this.subType != 11) {
                        // The last page index is (totalItems - 1) / 7, so 40 items end at page 5.
                        if(this.pageIndex < (this.totalItems - 1) / 7) {
                            ++this.pageIndex;
                            this.reloadPage();
                        }
                    } else if(this.pageIndex + this.pageOffset < (this.totalItems - 1) / 7) {
                        if(this.pageIndex < 3) {
                            ++this.pageIndex;
                        } else {
                            this.pageIndex = 0;
                            this.pageOffset += 4;
                        }

                        this.reloadPage();
                    }
                }
                break;
            case 12:
                break;
            case 13:
                // The rank carousel stops at both ends instead of wrapping, and rankPage follows
                // the cursor's place among the three icons shown, between 0 and 2.
                if(this.subType == 38) {
                    if((key & 0x808) != 0) {
                        if(--this.cursor < 0) {
                            this.cursor = 0;
                            return;
                        }

                        if(this.rankPage > 0) {
                            --this.rankPage;
                        }
                        return;
                    }

                    if((key & 0x2010) != 0) {
                        int iconCount = 5;
                        if(!GameContext.checkFlag((byte)2)) {
                            iconCount = 2;
                        }

                        if(GameContext.rankCap >= 2) {
                            iconCount = 3;
                        }

                        if(++this.cursor >= iconCount) {
                            this.cursor = iconCount - 1;
                            return;
                        }

                        if(this.rankPage < 2) {
                            ++this.rankPage;
                        }
                    }
                    return;
                }

                // Subtype 43 passes keys to the game's text input; other subtypes without a picker
                // ignore them.
                if(this.subType != 36 && this.subType != 34 && this.subType != 35) {
                    if(this.subType == 43) {
                        this.game.handleKey(key);
                    }
                    return;
                }

                // The perk picker ignores keys while the settings screen is busy or showing help.
                if(this.subType == 36 && (SettingsScreen.busy || SettingsScreen.showHelp)) {
                    return;
                }

                // The thumbnail picker stops at both ends and keeps pickPage between 0 and 2 like
                // the rank carousel.
                if((key & 0x808) != 0) {
                    if(--this.cursor < 0) {
                        this.cursor = 0;
                        return;
                    }

                    if(this.pickPage > 0) {
                        --this.pickPage;
                    }
                    return;
                }

                if((key & 0x2010) != 0) {
                    if(++this.cursor >= this.pageImages.length) {
                        this.cursor = this.pageImages.length - 1;
                        return;
                    }

                    if(this.pickPage < 2) {
                        ++this.pickPage;
                    }
                }
                return;
            default:
                return;
        }

        // Shared cursor step for menuTypes 8 and 12, wrapping at both ends.
        if((key & 0x202) != 0) {
            if(--this.cursor < 0) {
                this.cursor = this.itemCount - 1;
            }
        } else if((key & 0x8004) != 0) {
            this.cursor = ++this.cursor % this.itemCount;
        }
    }

    /**
     * Handles editing keys and number keys typed into charGrid. In the grid (menuType 6) the
     * direction keys move between cells and 0x40 clears one; in the text fields up and down switch
     * fields or scroll, 0x10 moves right and 8 or 0x40 delete. Number keys pick a character set,
     * and repeated presses of one key cycle through it at the same position until another key or
     * the timeout commits it through advanceCharCursor().
     */
    final void handleCharKey(int key) {
        if(this.menuType == 6) {
            if((key & 2) != 0) {
                --this.gridRow;
                // Grid moves wrap at the edges; left and right also carry on to the previous or
                // next row.
                if(this.gridRow < 0) {
                    this.gridRow = 6;
                }

                this.resetCharCursor();
                return;
            }

            if((key & 4) != 0) {
                this.gridRow = ++this.gridRow % 7;
                this.resetCharCursor();
                return;
            }

            if((key & 8) != 0) {
                --this.gridCol;
                if(this.gridCol < 0) {
                    this.gridCol = 4;
                    --this.gridRow;
                    if(this.gridRow < 0) {
                        this.gridRow = 6;
                    }
                }

                this.resetCharCursor();
                return;
            }

            if((key & 0x10) != 0) {
                ++this.gridCol;
                if(this.gridCol == 5) {
                    this.gridCol = 0;
                    ++this.gridRow;
                    if(this.gridRow == 7) {
                        this.gridRow = 0;
                    }
                }

                this.resetCharCursor();
                return;
            }

            // Clearing a cell puts "00" back in both positions and moves the cursor to its first
            // character.
            if((key & 0x40) != 0) {
                this.charIndex = this.gridCol << 1;
                this.charGrid[this.gridRow][this.charIndex] = '0';
                this.charGrid[this.gridRow][this.charIndex + 1] = '0';
                this.lastCharStep = -1;
                this.lastKey = -1;
                this.autoClearTime = GameContext.now + 2000L;
                return;
            }
        } else {
            if((key & 2) != 0) {
                // Subtype 15 is one running text, so up and down do nothing.
                if(this.subType == 15) {
                    return;
                }

                // Subtypes 30 and 31 with a scrollable list use up and down to scroll rather than
                // to change field.
                if(this.subType != 31 && this.subType != 30 || this.maxScroll <= 0) {
                    --this.charRow;
                    if(this.charRow < 0) {
                        // Going up from the first field selects the trailing row at the end of
                        // itemIds when it offers choices and is not a field; otherwise it wraps to
                        // the last field.
                        if(this.charRow == -1 && this.itemSubIds[this.itemIds.length - 1] != null && this.itemIds[this.itemIds.length - 1] != 0 && this.itemIds[this.itemIds.length - 1] != -1) {
                            this.cursor = this.itemIds.length - 1;
                            this.clampScroll();
                            return;
                        }

                        this.charRow = this.charGrid.length - 1;
                    }

                    this.cursor = 0;

                    // The walk stops just after the charRow-th field is passed, and the loop below
                    // steps back onto a non-field row, normally the field's label, so
                    // clampScroll() keeps the label in view.
                    for(int fields = 0; fields < this.charRow; ++this.cursor) {
                        if(this.itemIds[this.cursor] == 0 || this.itemIds[this.cursor] == -1) {
                            ++fields;
                        }
                    }

                    while(this.cursor >= this.itemIds.length || this.itemIds[this.cursor] == 0 || this.itemIds[this.cursor] == -1) {
                        --this.cursor;
                    }

                    this.clampScroll();
                    this.resetCharCursor();
                    return;
                }

                // In scroll mode the list moves one row, never above the top.
                --this.scrollOffset;
                if(this.scrollOffset < 0) {
                    ++this.scrollOffset;
                }
                return;
            }

            if((key & 4) != 0) {
                if(this.subType == 15) {
                    return;
                }

                if(this.subType != 31 && this.subType != 30 || this.maxScroll <= 0) {
                    // Going down past the last field selects the trailing row when it qualifies,
                    // or wraps to the first field.
                    ++this.charRow;
                    if(this.charRow <= this.charGrid.length - 1) {
                        this.cursor = 0;

                        for(int fields = 0; fields < this.charRow; ++this.cursor) {
                            if(this.itemIds[this.cursor] == 0 || this.itemIds[this.cursor] == -1) {
                                ++fields;
                            }
                        }

                        while(this.cursor >= this.itemIds.length || this.itemIds[this.cursor] == 0 || this.itemIds[this.cursor] == -1) {
                            --this.cursor;
                        }
                    } else if(this.itemSubIds[this.itemIds.length - 1] != null && this.itemIds[this.itemIds.length - 1] != 0 && this.itemIds[this.itemIds.length - 1] != -1) {
                        this.charRow = -1;
                        this.cursor = this.itemIds.length - 1;
                    } else {
                        this.charRow = 0;
                        this.cursor = 0;
                    }

                    this.clampScroll();
                    this.resetCharCursor();
                    return;
                }

                // In scroll mode the list moves one row, never beyond itemCount - visibleRows.
                ++this.scrollOffset;
                if(this.scrollOffset == this.itemCount - this.visibleRows + 1) {
                    --this.scrollOffset;
                }
                return;
            }

            // On the trailing row, left and right toggle hints for item 307 on screens 43 and 45,
            // and 0x40 leaves the screen.
            if(this.charRow == -1) {
                if((key & 0x10) == 0 && (key & 8) == 0) {
                    if((key & 0x40) != 0) {
                        GameContext.screenManager.back();
                    }
                } else if((this.screenType == 43 || this.screenType == 45) && this.itemIds[this.cursor] == 307) {
                    this.game.settings.hintsOn = !this.game.settings.hintsOn;
                    this.itemValues[this.emptyFlag] = this.game.settings.hintsOn ? 1 : 0;
                    return;
                }
                return;
            }

            if((key & 0x10) != 0) {
                // The cursor moves right only over existing text, so it cannot leave a gap.
                if(this.charGrid[this.charRow][this.charIndex] != '\0') {
                    this.advanceCharCursor(0);
                }
                return;
            }

            if((key & 8) != 0 || (key & 0x40) != 0) {
                // Fixed-length fields first pull the cursor back inside their limit: index 9 on
                // screen 44, and 15 on screen 45 row 4 and screen 9 row 0.
                if(this.screenType == 44 && this.charIndex >= 9) {
                    this.charIndex = 9;
                } else if(this.screenType == 45 && this.charRow == 4 && this.charIndex >= 15 || this.screenType == 9 && this.charRow == 0 && this.charIndex >= 15) {
                    this.charIndex = 15;
                }

                // On an empty position the cursor first steps back; stepping back from the start
                // moves to the end of the previous line in subType 15, and otherwise 0x40 on an
                // empty field leaves the screen.
                if(this.charGrid[this.charRow][this.charIndex] == '\0' && --this.charIndex < 0) {
                    boolean backSpace = true;
                    if(this.menuType == 9 && this.subType == 15) {
                        --this.charRow;
                        if(this.charRow < 0) {
                            this.charRow = 0;
                        } else {
                            backSpace = false;
                            this.charIndex = 15;
                            this.resetCharCursor();
                        }
                    }

                    if(backSpace) {
                        this.charIndex = 0;
                        if((key & 0x40) != 0) {
                            GameContext.screenManager.back();
                            return;
                        }
                    }
                }

                this.charGrid[this.charRow][this.charIndex] = '\0';
                // After a deletion in subType 15 the line is merged into the previous one when it
                // fits after a space: "hello" followed by "world" becomes "hello world" on the
                // previous line.
                if(this.menuType == 9 && this.subType == 15 && this.charRow > 0) {
                    String previousLine = (new String(this.charGrid[this.charRow - 1])).trim();
                    String currentLine = (new String(this.charGrid[this.charRow])).trim();
                    if(16 - previousLine.length() > currentLine.length()) {
                        this.charGrid[this.charRow - 1][previousLine.length()] = ' ';
                        System.arraycopy(currentLine.toCharArray(), 0, this.charGrid[this.charRow - 1], previousLine.length() + 1, currentLine.length());
                        this.charGrid[this.charRow] = new char[16];
                        this.resetCharCursor();
                    }
                }

                // advanceCharCursor() puts a '/' at index 4 and 7 on screen 44, so deleting the
                // character after one clears the '/' and the character before it together.
                if(this.screenType == 44 && (this.charIndex == 4 || this.charIndex == 7)) {
                    this.charGrid[this.charRow][--this.charIndex] = '\0';
                }

                this.lastCharStep = 0;
                this.lastKey = -1;
                return;
            }
        }

        // The pressed number key selects the character set.
        int charSet = -1;
        switch(key) {
            case 128:
                break;
            case 256:
                ++charSet;
                break;
            case 512:
                ++charSet;
                ++charSet;
                break;
            case 1024:
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 2048:
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 4096:
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 8192:
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 16384:
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 32768:
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 65536:
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                ++charSet;
                break;
            case 1048576:
                if(this.subType == 15) {
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    ++charSet;
                    break;
                }
                return;
            default:
                return;
        }

        // charSet is now 0 to 10. A different key, set 0, or set 1 in the grid commits any pending
        // character first, so only repeats of the same key cycle at one position.
        if((++charSet == 0 || this.menuType == 6 && charSet == 1 || key != this.lastKey) && this.lastKey != -1) {
            this.advanceCharCursor(0);
        }

        this.autoClearTime = GameContext.now + 2000L;
        // Each press moves one step through the chosen set; the grid takes no lower-case letters
        // and goes back to step 0 when it reaches one.
        this.lastCharStep = ++this.lastCharStep % this.game.charSets[charSet].length;
        if(this.menuType == 6 && this.game.charSets[charSet][this.lastCharStep] >= 'a' && this.game.charSets[charSet][this.lastCharStep] <= 'z') {
            this.lastCharStep = 0;
        }

        String previousLine;
        int lastSpace;
        // Subtype 15 word wrap: typing at the start of a line whose previous line is full moves
        // that line's last word down, leaving the cursor after it.
        if(this.menuType == 9 && this.subType == 15 && charSet < 10 && this.charRow > 0 && this.charIndex == 0 && this.charGrid[this.charRow][this.charIndex] != ' ' && this.charGrid[this.charRow - 1][15] != ' '
                && (lastSpace = (previousLine = new String(this.charGrid[this.charRow - 1])).lastIndexOf(32)) > -1 && lastSpace < 15) {
            String movedWord = previousLine.substring(lastSpace + 1, 16);
            String keptText = previousLine.substring(0, lastSpace + 1);
            char[] movedChars = movedWord.toCharArray();
            char[] keptChars = keptText.toCharArray();
            this.charGrid[this.charRow - 1] = new char[16];
            this.charGrid[this.charRow] = new char[16];
            System.arraycopy(keptChars, 0, this.charGrid[this.charRow - 1], 0, keptChars.length);
            System.arraycopy(movedChars, 0, this.charGrid[this.charRow], 0, movedChars.length);

            this.charIndex = this.charGrid[this.charRow].length - 1;
            while(this.charIndex > 0 && this.charGrid[this.charRow][this.charIndex - 1] == '\0') {
                --this.charIndex;
            }
        }

        // The grid writes at gridRow; the text fields write at charRow in the branches below.
        if(this.menuType == 6) {
            this.charGrid[this.gridRow][this.charIndex] = this.game.charSets[charSet][this.lastCharStep];
        } else {
            // Screen 44 takes the first character of each set and moves on by itself, with a limit
            // of 10 positions.
            if(this.screenType == 44) {
                if(this.charIndex != 10) {
                    this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][0];
                    this.advanceCharCursor(10);
                }
                return;
            }

            // On these fields each key types the first character of its set and moves on, with no
            // cycling.
            if(charSet >= 0 && this.screenType == 45 && this.charRow == 4 || this.screenType == 9 && this.charRow == 0) {
                this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][0];
                this.advanceCharCursor(0);
                return;
            }

            if(charSet >= 0 && this.screenType == 48 && (this.subType == -4 && this.charRow == 0 || this.subType == -5 && this.charRow == 1)) {
                this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][0];
                this.advanceCharCursor(0);
                return;
            }

            // Screen 72 works like screen 44 with the same 10-position limit.
            if(charSet >= 0 && (this.screenType == 9 && this.charRow == 0 || this.screenType == 72)) {
                if(this.screenType == 72) {
                    if(this.charIndex != 10) {
                        this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][0];
                        this.advanceCharCursor(10);
                        return;
                    }
                } else {
                    this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][0];
                    this.advanceCharCursor(0);
                }
                return;
            }

            if(charSet == 1) {
                int step;
                // In the first two fields of subTypes 16 and 17 set 1 is limited to ".-_+1" by
                // skipping the other characters.
                if(charSet == 1 && (this.subType == 17 && (this.charRow == 0 || this.charRow == 1) || this.subType == 16 && (this.charRow == 0 || this.charRow == 1))) {
                    String allowed = ".-_+1";

                    while(allowed.indexOf(this.game.charSets[1][this.lastCharStep]) == -1) {
                        this.lastCharStep = ++this.lastCharStep % this.game.charSets[1].length;
                    }

                    step = this.lastCharStep;
                } else {
                    // Otherwise set 1 uses the step one behind lastCharStep, so the first press
                    // after a reset (lastCharStep 1) gives the set's first character.
                    step = (this.lastCharStep - 1 + this.game.charSets[charSet].length) % this.game.charSets[charSet].length;
                }

                this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][step];
            } else {
                this.charGrid[this.charRow][this.charIndex] = this.game.charSets[charSet][this.lastCharStep];
            }
        }

        this.lastKey = key;
    }

    /**
     * Moves the text cursor one position on and clears the pending key. It finds the itemIds index
     * of the current field to learn its length, inserts the '/' separators on screen 44, and
     * handles running off the end: the grid wraps to the next row, subType 15 moves to the next
     * line, and other fields stay on their last position. lim is the field length, or 0 to use the
     * field's own length.
     */
    private void advanceCharCursor(int lim) {
        ++this.charIndex;
        int fieldIndex = -1;

        // fieldIndex counts fields until it reaches charRow and is then replaced by that field's
        // position in itemIds.
        for(int idx = 0; idx < this.itemIds.length; ++idx) {
            if(this.itemIds[idx] == 0 || this.itemIds[idx] == -1) {
                ++fieldIndex;
                if(fieldIndex == this.charRow) {
                    fieldIndex = idx;
                    break;
                }
            }
        }

        if(this.screenType == 44 && (this.charIndex == 4 || this.charIndex == 7)) {
            this.charGrid[this.charRow][this.charIndex++] = '/';
        }

        // lim 10 gives a last index of 9; the grid has 10 characters per row, and with lim 0
        // fields with id 0 end at 15 and others at 63.
        int maxIndex = lim - 1;
        if(this.menuType == 6) {
            maxIndex = 9;
        } else if(lim == 0) {
            maxIndex = this.itemIds[fieldIndex] == 0 ? 15 : 63;
        }

        if(this.charIndex > maxIndex) {
            if(this.menuType == 6) {
                this.charIndex = 0;
                this.gridRow = ++this.gridRow % 7;
            } else if(this.subType == 15) {
                ++this.charRow;
                if(this.charRow > this.charGrid.length - 1) {
                    this.charRow = this.charGrid.length - 1;
                    this.charIndex = this.charGrid[this.charRow].length - 1;
                } else {
                    this.resetCharCursor();
                }
            } else {
                // Staying on the last position means further typing overwrites the final
                // character.
                this.charIndex = maxIndex;
            }
        }

        // In the grid two characters share each cell, so the cell column is half of charIndex.
        this.gridCol = this.charIndex >> 1;
        this.lastCharStep = this.menuType == 6 ? -1 : 0;
        this.lastKey = -1;
    }

    /**
     * Puts the cursor at the start of the current grid cell, or just after the text of the current
     * field, and restarts the blink and the auto-commit timer. Nothing changes while the trailing
     * row (charRow -1) is selected.
     */
    private void resetCharCursor() {
        if(this.charRow == -1) {
            return;
        }

        if(this.menuType == 6) {
            this.charIndex = this.gridCol << 1;
            this.lastCharStep = -1;
        } else {
            // Scans back from the last slot over empty ones: "ab" in 16 slots gives 2, and a full
            // line gives 15.
            this.charIndex = this.charGrid[this.charRow].length - 1;
            while(this.charIndex > 0 && this.charGrid[this.charRow][this.charIndex - 1] == '\0') {
                --this.charIndex;
            }

            this.lastCharStep = 0;
        }

        this.blinkOn = false;
        this.blinkTime = GameContext.now + 300L;
        this.lastKey = -1;
        this.autoClearTime = GameContext.now + 2000L;
    }

    /**
     * Changes the image above the list and lays out again, since layout() reserves room for it.
     */
    final void setPreview(Image icon) {
        this.previewImage = icon;
        this.layout(this.itemCount);
    }

    /**
     * titleId is the string id of the title above the list. Setting it triggers a new layout.
     */
    final void setTitleId(short titleId) {
        this.titleId = titleId;
        this.layout(this.itemCount);
    }

    final void setMessage(String message) {
        this.setMessages(new String[]{message});
    }

    /**
     * Stored as itemLabels for titles, dialogs and labels; a null entry becomes the text "null".
     * The layout is not recomputed.
     */
    final void setMessages(String[] messages) {
        this.itemLabels = new String[messages.length];

        for(int idx = 0; idx < messages.length; ++idx) {
            if(messages[idx] != null) {
                this.itemLabels[idx] = messages[idx];
            } else {
                this.itemLabels[idx] = "null";
            }
        }
    }

    /**
     * Replaces field idx with a new array of maxLen slots; text must not be longer than maxLen,
     * and null leaves the field unchanged.
     */
    final void setTextAt(int idx, String text, int maxLen) {
        if(text != null) {
            this.charGrid[idx] = new char[maxLen];
            System.arraycopy(text.toCharArray(), 0, this.charGrid[idx], 0, text.length());
        }
    }

    /**
     * Loads the 7 items of the current page from pageData into the game's name and image arrays
     * and into the labels, then sets the page title, which relays out and puts the cursor on the
     * first item.
     */
    final void reloadPage() {
        if(this.game.itemImages != null) {
            this.game.clearCache();
        }

        // More than 999 pages are cut to the first 6993 entries, 999 pages of 7, in every column.
        if(this.pageData[0].length / 7 > 999) {
            String[][] arrangedRows = new String[this.pageData.length][];

            for(int rowIdx = 0; rowIdx < this.pageData.length; ++rowIdx) {
                arrangedRows[rowIdx] = new String[6993];
                System.arraycopy(this.pageData[rowIdx], 0, arrangedRows[rowIdx], 0, 6993);
            }

            this.pageData = new String[arrangedRows.length][];
            SettingsScreen.copyRows(arrangedRows, this.pageData);
        }

        this.totalItems = this.pageData[0].length;
        int start;
        // Start index: with totalItems 30 and page 4 it is 28, leaving Math.min(7, 2) = 2 items.
        if(this.subType != 11 && this.subType != 3) {
            start = this.pageIndex * 7;
        } else {
            start = (this.pageIndex + this.pageOffset) * 7;
        }

        this.itemCount = Math.min(7, this.totalItems - start);
        this.game.itemNames = new String[this.itemCount];
        this.itemLabels = new String[this.itemCount];
        this.game.itemImages = new Image[this.itemCount];
        // The image arrays start empty and imageLoadIndex restarts at 0 for the new page.
        this.game.imageLoadIndex = 0;
        // Names come from column 1 for subTypes 34, 36 and 43 and from column 4 for subTypes 3 to
        // 7 and 9 to 11; subTypes 7 and 8 also build labels.
        if(this.subType != 34 && this.subType != 36 && this.subType != 43) {
            if(this.subType != 3 && this.subType != 6 && this.subType != 5 && this.subType != 4 && this.subType != 9 && this.subType != 10 && this.subType != 11) {
                if(this.subType == 7) {
                    System.arraycopy(this.pageData[4], start, this.game.itemNames, 0, this.itemCount);

                    for(int idx = 0; idx < this.itemCount; ++idx) {
                        int source = start + idx;
                        // Label: "#", column 8, ".", then a pilcrow and column 3.
                        this.itemLabels[idx] = (new StringBuffer()).append("#").append(this.pageData[8][source]).append(".").append("\u00b6").append(this.pageData[3][source]).toString();
                    }
                } else if(this.subType == 8) {
                    this.itemValues = new int[this.itemCount];
                    this.itemSubIds = new short[this.itemCount][];

                    for(int idx = 0; idx < this.itemCount; ++idx) {
                        int source = start + idx;
                        // Columns 3 to 5 hold numeric ids compared with the current player's id:
                        // the value is the other player's id, the label is strings[257] or [258]
                        // plus column 0, and each entry of the sub-id pair is 198 or 0.
                        int firstId = Integer.parseInt(this.pageData[3][source]);
                        int secondId = Integer.parseInt(this.pageData[4][source]);
                        int thirdId = Integer.parseInt(this.pageData[5][source]);
                        this.itemValues[idx] = GameContext.currentScreen.playerId == firstId ? secondId : firstId;
                        this.game.itemNames[idx] = this.pageData[2][source];
                        this.itemLabels[idx] = this.game.strings[GameContext.currentScreen.playerId == firstId ? 257 : 258];
                        this.itemLabels[idx] = (new StringBuffer()).append(this.itemLabels[idx]).append("\u00b6").append(this.pageData[0][source]).toString();
                        this.itemSubIds[idx] = new short[2];
                        this.itemSubIds[idx][0] = GameContext.currentScreen.playerId == thirdId ? (short)198 : (short)0;
                        this.itemSubIds[idx][1] = GameContext.currentScreen.playerId == firstId ? (short)198 : (short)0;
                    }
                }
            } else {
                System.arraycopy(this.pageData[4], start, this.game.itemNames, 0, this.itemCount);
            }
        } else {
            System.arraycopy(this.pageData[1], start, this.game.itemNames, 0, this.itemCount);
        }

        // A title appears only when there is more than one page. setTitleId() lays out again, which
        // resets cursor and scroll.
        if(this.totalItems <= 7 && this.pageOffset <= 0) {
            this.setTitleId((short)0);
        } else {
            this.setTitleId((short)228);
        }
    }

    /**
     * Footer 3 appears when there is a save or the current slot has either audio clip; otherwise
     * footer 6.
     */
    final void updateButtons() {
        if(this.game.hasSave || this.game.audioClips[this.cursor][0] != null || this.game.audioClips[this.cursor][1] != null) {
            this.footerId = 3;
        } else {
            this.footerId = 6;
        }
    }

    final void setScrollColor(int color) {
        this.scrollColor = color;
    }

    final void setOffsetX(int x) {
        this.listOffsetX = x;
    }

    final void setTextPad(int pad) {
        this.textPad = pad;
    }

    /**
     * Drops the rank carousel images; load() must run again before paint() draws subType 38.
     */
    public final void releaseArrows() {
        if(this.rankIcons != null) {
            for(int idx = this.rankIcons.length - 1; idx >= 0; --idx) {
                this.rankIcons[idx] = null;
            }

            this.rankIcons = null;
        }

        this.rankArrow = null;
        this.dimmedRankImage = null;
    }

    /**
     * Builds the page picker: the big icon, box geometry and one 50 x 80 thumbnail per entry of
     * pageData[1], each painted by its own Dialog whose result goes into pageFlags. dialogReady is
     * false while this runs and stays false if anything throws, and the exception is only printed.
     */
    public final void buildDialog() {
        this.dialogReady = false;

        try {
            this.checkImage = GameContext.loadImage(224);
            this.bigIcon = GameContext.loadImage(iconIds[SettingsScreen.dialogIndex]);
            this.dialogWidth = 300;
            this.dialogX = 10;
            this.dialogHeight = this.bigIcon.getHeight();
            this.titleY = 40 + this.bigIcon.getHeight() + 20;
            this.subtitleY = this.titleY + this.highlightFont.glyphHeight + 20;
            // With a 60 px icon, dialogY is 50 + 60 + 10 + 40 = 160, plus 16 for subType 36 or the
            // tutorial, and the 40 taken off below leaves 120 or 136.
            this.dialogY = 50 + this.dialogHeight + 10 + 40;
            if(this.subType == 36 || GameContext.tutorialShown) {
                this.dialogY += 16;
            }

            this.pageImages = new Image[this.pageData[1].length];
            this.pageFlags = new int[this.pageImages.length];

            for(int i = 0; i < this.pageImages.length; ++i) {
                Dialog preview = new Dialog(this.game, 0, 25, 40);
                preview.maxWidth = 65;
                preview.maxHeight = 192;
                this.game.fillDialog(preview, this.pageData[1][i]);
                this.pageFlags[i] = preview.result;
                this.pageImages[i] = Image.createImage(50, 80);
                Graphics g = this.pageImages[i].getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 50, 80);
                g.setColor(1819098);
                g.drawRect(0, 0, 49, 79);
                // The first thumbnail shows the check image in place of its preview once, since
                // the tutorial flag is cleared here.
                if(GameContext.tutorialShown && i == 0) {
                    g.drawImage(this.checkImage, 50 - this.checkImage.getWidth() >> 1, 80 - this.checkImage.getHeight() >> 1, 0);
                    GameContext.tutorialShown = false;
                } else {
                    preview.paint(g, new Vec2(0, 0));
                }
            }

            if(this.dialogLabels == null) {
                this.dialogLabels = new String[2];
                this.dialogChars = new char[2][];
            }

            this.dialogLabels[0] = "";
            this.dialogLabels[1] = "";
            this.dialogY -= 40;
            if(this.pageImages.length > 1) {
                // 4000 pixels is exactly 50 x 80, one translucent overlay per thumbnail size; it
                // is made only when there is more than one thumbnail to dim.
                int[] dimmedImageRGB = new int[4000];
                for(int idx = dimmedImageRGB.length - 1; idx >= 0; --idx) {
                    dimmedImageRGB[idx] = -1879048192;
                }

                this.dimmedImage = Image.createRGBImage(dimmedImageRGB, 50, 80, true);
            }

            this.pageArrow = GameContext.loadImage(209);
            // A rebuilt picker always starts at the first thumbnail.
            this.cursor = 0;
            this.pickPage = 0;
            this.font.wrap(this.game.strings[378 + SettingsScreen.dialogIndex], this.dialogWidth - 4);
            this.dialogReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the picker images and flags; buildDialog() must run again before the picker branches
     * of paint() use them.
     */
    public final void releaseDialogResources() {
        this.pageImages = null;
        this.dimmedImage = null;
        this.bigIcon = null;
        this.pageFlags = null;
        this.pageArrow = null;
        this.checkImage = null;
    }

    static {
        // Runs when the class loads, so GameContext.flags must be set by then: for each of the
        // five bits an icon from 230 + i is used when the bit is set and from 225 + i when it is
        // not.
        toggleLabels = null;

        for(int idx = 0; idx < 5; ++idx) {
            if((GameContext.flags & 1 << idx) != 0) {
                toggleIcons[idx] = GameContext.loadImage(230 + idx);
            } else {
                toggleIcons[idx] = GameContext.loadImage(225 + idx);
            }
        }

    }
}
