/**
 * Text helpers for the resource files.
 */
public final class TextUtil {

    /**
     * An int16 count, then each string as an int16 byte length and its UTF-8 bytes.
     */
    public static final String[] readStringTable(DataReader reader) {
        // Counts and lengths are signed int16, so at most 32767. A larger value reads as negative
        // and the array allocation throws NegativeArraySizeException.
        String[] table = new String[reader.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = reader.readText(reader.readShort());
        }
        return table;
    }

    public static final String toRadixString(int value, int radix) {
        return Integer.toString(value, radix);
    }
}
