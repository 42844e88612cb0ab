import javax.microedition.lcdui.Image;

/**
 * An lcdui image as the game keeps it. Only images made by Platform.createMutableImage are
 * marked mutable, and only those can be drawn on through getGraphics.
 */
public final class Image2 {
    public Image image;
    /**
     * False from this constructor; only Platform.createMutableImage sets it.
     */
    public boolean mutable;

    public Image2(Image image) {
        this.image = image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    /**
     * lcdui throws IllegalStateException for an immutable image, so call this only when mutable is
     * true.
     */
    public final Canvas getGraphics() {
        return new Canvas(image.getGraphics());
    }
}
