import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text on the screen in the game's three fonts: 0 highlighted, 1 normal and 2 small. Each
 * font has its own colour, and the colour set before is kept.
 */
public final class ActionRunner {
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
    /**
     * Parallel to fonts, so fontId must be 0 to 2 for both.
     */
    private static final int[] colors = {0xFFD800, 0xFFFFFF, 0xFFFFFF};

    public static final int getFontHeight(int fontId) {
        return fonts[fontId].getHeight();
    }

    public static final int getTextWidth(int fontId, String text) {
        return fonts[fontId].stringWidth(text);
    }

    public static final void drawText(int fontId, String text, int x, int y, int anchor) {
        // Always draws on the back buffer, never on a mutable image's Canvas.
        Graphics graphics = Platform.graphics;
        // Only the colour is put back; the font stays set to this one after the call.
        int color = graphics.getColor();
        graphics.setFont(fonts[fontId]);
        graphics.setColor(colors[fontId]);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }
}
