/*
 * Wraps text to a pixel width and draws it in uppercase with an ActionRunner font. Call init first
 * to choose the font and the vertical shift, then setOffset to set the line pitch that textHeight
 * and drawWrapped use. wrapLines breaks lines at spaces when the next word would not fit, and at
 * every '^', which forces a break. drawWrapped draws each line through drawLine, one pitch below
 * the line before it.
 */
import java.util.Vector;

public final class TextRenderer {

    private int fontHeight;
    /**
     * Line pitch, which is the font height plus extra spacing. It stays 0 until setOffset runs,
     * and at 0 every wrapped line is drawn at the same y.
     */
    public int offset;
    private int y;
    private int fontId;

    public final void init(int fontId, int y, Image2 image) {
        this.fontId = fontId;
        this.fontHeight = ActionRunner.getFontHeight(this.fontId);
        this.y = y;
    }

    /**
     * Number of wrapped lines times the pitch, so 3 lines at a pitch of 12 give 36.
     */
    public final int textHeight(String text, int maxWidth) {
        String[] lines = wrapLines(text, maxWidth);
        return lines.length * this.offset;
    }

    public final int textWidth(String text) {
        return this.measureWidth(text);
    }

    public final void setOffset(int line) {
        this.offset = this.fontHeight + line;
    }

    public final int charHeight() {
        return this.fontHeight;
    }

    public final int getOffset() {
        return this.offset - this.fontHeight;
    }

    public final void drawWrapped(Canvas canvas, String text, int x, int y, int width, int pad, int align) {
        String[] lines = wrapLines(text, width);
        for (int i = 0; i < lines.length; ++i) {
            drawLine(canvas, lines[i], x, (this.offset * i) + y, width, pad + y, align);
        }
    }

    /**
     * The text is uppercased first, so widths are measured on the same characters that drawLine
     * draws. Empty text or text of only spaces gives an empty array. Two '^' in a row give an
     * empty line, so "A^^B" becomes "A", "" and "B".
     */
    public final String[] wrapLines(String text, int maxWidth) {
        String upperText = text.toUpperCase();
        Vector linesVector = new Vector();
        int index = 0;
        while (index < upperText.length()) {
            int beginIndex = index;
            // skip leading spaces, and a '^' that directly follows one
            while (beginIndex < upperText.length() && upperText.charAt(beginIndex) == ' ') {
                ++beginIndex;
                if (beginIndex > upperText.length() - 1) {
                    break;
                }
                if (upperText.charAt(beginIndex) == '^') {
                    ++beginIndex;
                }
            }
            if (beginIndex > upperText.length() - 1) {
                break;
            }
            int endIndex = findBreak(upperText, beginIndex, maxWidth);
            String ts = upperText.substring(beginIndex, endIndex);
            linesVector.addElement(ts);
            index = endIndex;
            // Consumes the '^' that ended this line. A space that ended the line is skipped at the
            // top of the loop.
            if (index < upperText.length() && upperText.charAt(index) == '^') {
                ++index;
            }
        }
        String[] strings = new String[linesVector.size()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = (String)linesVector.elementAt(i);
        }
        return strings;
    }

    /**
     * Returns the exclusive end of a line that begins at start. A '^' before the first space ends
     * the line there, and with neither a space nor a '^' the rest of the text is one line.
     * Otherwise the line grows one word at a time. For "AB CD EF", where "AB CD" fits but the
     * whole text does not, the result is 5. The first word is always taken, even if it is wider
     * than maxWidth.
     */
    private int findBreak(String text, int start, int maxWidth) {
        int end = 0;
        int firstSeg = text.indexOf('^', start);
        int firstSpc = text.indexOf(' ', start);
        if (firstSeg == -1 || firstSeg >= firstSpc && firstSpc != -1) {
            if (firstSpc != -1) {
                do {
                    end = firstSpc;
                    if (firstSpc == firstSeg || firstSpc == text.length()) {
                        return end;
                    }
                    firstSpc = text.indexOf(' ', firstSpc + 1);
                    // The next candidate end is the next space, or the text end if there is no
                    // space, or the '^' if it comes first. Once the candidate is the '^', the next
                    // pass returns it.
                    firstSpc = firstSeg == -1 || firstSeg >= firstSpc && firstSpc != -1 ? (firstSpc != -1 ? firstSpc : text.length()) : firstSeg;
                } while (this.measureWidth(text.substring(start, firstSpc)) < maxWidth);
                return end;
            }
            end = text.length();
        } else {
            end = firstSeg;
        }
        return end;
    }

    public final int measureWidth(String text) {
        return ActionRunner.getTextWidth(this.fontId, text);
    }

    public final void drawLine(Canvas canvas, String text, int x, int y, int width, int pad, int align) {
        int posX = x;
        text = text.toUpperCase();
        // Bit 2 centres the text within width. Bit 4 right-aligns it, treating x as a margin from
        // the right edge.
        if ((align & 2) != 0) {
            posX += (width - this.measureWidth(text)) >> 1;
        } else if ((align & 4) != 0) {
            posX = width - this.measureWidth(text) - posX;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        ActionRunner.drawText(this.fontId, text, posX, y + this.y, 20);
        canvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
