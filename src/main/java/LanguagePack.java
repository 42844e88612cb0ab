/**
 * An optional resource per language, /pack__<code>, taken before the language's title image is
 * loaded. No language ships one, and the game reads nothing from it.
 */
public final class LanguagePack {
    public static String packPath;

    public static final boolean hasPack(String language) {
        // Set even when no pack is found, so it holds the last path tried.
        packPath = "/pack__" + language;
        DataReader reader = Platform.openResource(packPath);
        if (reader == null) {
            return false;
        }
        // Only whether the pack exists matters; the reader is closed unread.
        reader.close();
        return true;
    }

    public static final void apply(DataReader reader, String language) {
    }
}
