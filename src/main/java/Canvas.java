import javax.microedition.lcdui.Graphics;

/**
 * The game's drawing surface. The one made with no argument draws on Platform.graphics, the back
 * buffer of the screen; a mutable image has one of its own.
 */
public final class Canvas {
    /**
     * Null for the screen canvas made with no argument.
     */
    private Graphics graphics;

    public Canvas() {
    }

    public Canvas(Graphics graphics) {
        this.graphics = graphics;
    }

    private Graphics target() {
        // Looked up on every call rather than stored in the constructor, so a no-argument Canvas
        // follows Platform.graphics even when it is set after this object is made.
        return graphics != null ? graphics : Platform.graphics;
    }

    public final void setColor(int rgb) {
        target().setColor(rgb);
    }

    public final void fillRect(int x, int y, int width, int height) {
        target().fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        target().drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        target().drawLine(x1, y1, x2, y2);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        target().fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void setClip(int x, int y, int width, int height) {
        target().setClip(x, y, width, height);
    }

    public final void drawImage(Image2 image, int x, int y, int anchor) {
        // Draws the wrapped lcdui image, so image.image must not be null.
        target().drawImage(image.image, x, y, anchor);
    }

    /**
     * Transforms are those of the MIDP Sprite class: 1 flips vertically, 2 mirrors and 3 turns
     * by 180 degrees.
     */
    public final void drawRegion(Image2 image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        target().drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
