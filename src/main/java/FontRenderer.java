/*
 * Turns text into char arrays broken by '\n', measures them and draws them in one font and colour.
 * wrap() inserts the breaks, textHeight() counts lines times lineHeight, and draw() uses that
 * height to shift y for the vertical anchor before drawing each line at TOP|LEFT with its own
 * horizontal offset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour on a MIDP font. The anchors are the MIDP bits, handled here so that each
 * line of a wrapped text is aligned on its own.
 */
final class FontRenderer {
    private Font font;
    private int color;

    int lineHeight;
    int glyphHeight;
    int height;
    int maxWidth;

    FontRenderer(Font font, int color) {
        this.font = font;
        this.color = color;
        this.height = font.getHeight();
        this.glyphHeight = font.getHeight();
        // Two pixels of spacing between lines; textHeight() and draw() step by this value.
        this.lineHeight = font.getHeight() + 2;
        this.maxWidth = 300;
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can and at '\n'.
     */
    char[] wrap(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;

        for(int idx = 0; idx < text.length(); ++idx) {
            char c = text.charAt(idx);
            if(c == '\n') {
                out.append(c);
                lineStart = out.length();
                lastSpace = -1;
                continue;
            }

            out.append(c);
            if(c == ' ') {
                // The space's index in out, so a later overflow can turn it into the break.
                lastSpace = out.length() - 1;
            } else if(this.font.substringWidth(out.toString(), lineStart, out.length() - lineStart) > width && out.length() - lineStart > 1) {
                // A space sitting at lineStart is not used, as breaking there would leave an empty
                // line.
                if(lastSpace > lineStart) {
                    out.setCharAt(lastSpace, '\n');
                    lineStart = lastSpace + 1;
                } else {
                    // A word wider than the line is broken before this character.
                    out.insert(out.length() - 1, '\n');
                    // The new line starts at the character moved after the inserted break.
                    lineStart = out.length() - 1;
                }

                lastSpace = -1;
            }
        }

        return out.toString().toCharArray();
    }

    int textHeight(char[] chars) {
        // Starts at one, so text without breaks, even empty text, is one line; two '\n' give three
        // lines.
        int lines = 1;

        for(int idx = 0; idx < chars.length; ++idx) {
            if(chars[idx] == '\n') {
                ++lines;
            }
        }

        return lines * this.lineHeight;
    }

    void draw(Graphics g, String text, int x, int y, int anchor) {
        this.draw(g, text.toCharArray(), x, y, anchor);
    }

    void draw(Graphics g, char[] chars, int x, int y, int anchor) {
        g.setFont(this.font);
        g.setColor(this.color);
        if((anchor & Graphics.BOTTOM) != 0) {
            y -= this.textHeight(chars);
        } else if((anchor & Graphics.VCENTER) != 0) {
            // Two lines at lineHeight 16 measure 32, so y moves up 16.
            y -= this.textHeight(chars) >> 1;
        }

        int start = 0;

        // The <= lets the part after the last '\n', or an empty array, run once as a zero-length
        // line.
        while(start <= chars.length) {
            int end = start;
            while(end < chars.length && chars[end] != '\n') {
                ++end;
            }

            int lineX = x;
            int width = this.font.charsWidth(chars, start, end - start);
            if((anchor & Graphics.RIGHT) != 0) {
                lineX -= width;
            } else if((anchor & Graphics.HCENTER) != 0) {
                lineX -= width >> 1;
            }

            g.drawChars(chars, start, end - start, lineX, y, Graphics.TOP | Graphics.LEFT);
            y += this.lineHeight;
            // Skips the '\n' that ended this line.
            start = end + 1;
        }
    }

    /**
     * The width from start to the end of that line.
     */
    int measureChars(char[] chars, int start) {
        int end = start;
        while(end < chars.length && chars[end] != '\n') {
            ++end;
        }

        return this.font.charsWidth(chars, start, end - start);
    }

    int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    int measure(String text) {
        return this.font.stringWidth(text);
    }

    int glyph(char c) {
        // '\0' gives -1; any other character gives its own code.
        return c == '\0' ? -1 : c;
    }

    int advance(int glyph) {
        return this.font.charWidth((char)glyph);
    }
}
